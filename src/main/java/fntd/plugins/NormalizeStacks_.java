/*
 * Asks for a reference slice and shows a new image produced by
 * StackOperations.stackWiseNormalization from the current image.
 */
package fntd.plugins;

import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * Simple wrapper to expose stackWiseNormalization().
*/
public class NormalizeStacks_ implements PlugIn
{
    @Override
    public void run(String arg)
    {
        ImagePlus imp = IJ.getImage();
        int refSliceIndex = 0;

        GenericDialog gd = new GenericDialog("Normalize stacks");
        gd.addMessage("Compensates inensity variation with depth by normalization.");
        // Zero decimal places. Per the label, 0 means no reference slice.
        gd.addNumericField("Reference slice (0 for none)",refSliceIndex,0);
        gd.showDialog();

        if (gd.wasCanceled()) return;

        // The cast truncates, so an entry of 3.7 becomes slice 3.
        refSliceIndex = (int) gd.getNextNumber();

        ImagePlus resImp = StackOperations.stackWiseNormalization(imp,refSliceIndex);
        resImp.show();
    }
}
