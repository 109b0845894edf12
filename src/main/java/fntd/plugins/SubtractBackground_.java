/*
 * Subtracts a sliding-window background from the active image stack. A dialog asks for the window
 * length and whether to show the background; Background.getBackground builds the background image,
 * and AccessImage.subtract yields a new result image titled with the window length and the source
 * title.
 */
package fntd.plugins;

import fntd.access.AccessImage;
import fntd.background.Background;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

public class SubtractBackground_ implements PlugIn {

	public void run(String arg) {

	    ImagePlus imp = IJ.getImage();
		
		int slidingWindowLength = 50;
		boolean showBackground = false;
		
		GenericDialog gd = new GenericDialog("Background subtraction");
		gd.addMessage("Applies MOSAIC background subtractor stackwise (but allows negative values).");
		gd.addNumericField("Sliding window legth", slidingWindowLength, 0);
		gd.addCheckbox("Show background image", showBackground);
		gd.showDialog();
		
		if (gd.wasCanceled()) 
		    return;

	    // Read in the order the fields were added; the cast truncates, e.g. 50.9 gives 50.
	    slidingWindowLength = (int) gd.getNextNumber();
	    showBackground = gd.getNextBoolean();

	    Background bk = new Background();
	    ImagePlus bkgImp = bk.getBackground(imp, slidingWindowLength);
	    ImagePlus resImp = AccessImage.subtract(imp, bkgImp);
	    resImp.setTitle("Background subtracted (" + slidingWindowLength + ") " + imp.getTitle());
	    
	    // The background image is only displayed on request; the result is shown in either case.
	    if (showBackground)
	    	bkgImp.show();
	    
	    resImp.show();

	}
}
