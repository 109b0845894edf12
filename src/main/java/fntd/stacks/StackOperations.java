package fntd.stacks;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

public final class StackOperations
 {
  /**
   * Compensates intensity variation with depth: within each channel and frame, every slice is
   * multiplied by (reference mean / slice mean), the reference being slice refSliceIndex
   * (1-based) or, with 0, the whole z-stack. Returns a new 32-bit image.
   */
  public static ImagePlus stackWiseNormalization(ImagePlus imp, int refSliceIndex)
   {
    int nSlices = imp.getNSlices();
    ImageStack source = imp.getStack();
    // The stack is sized in advance so setProcessor can fill planes by index in channel and frame
    // order.
    ImageStack result = new ImageStack(imp.getWidth(), imp.getHeight(), imp.getStackSize());
    for(int c = 1; c <= imp.getNChannels(); c++)
      for(int t = 1; t <= imp.getNFrames(); t++)
       {
        double[] means = new double[nSlices];
        double stackMean = 0;
        for(int z = 1; z <= nSlices; z++)
         {
          means[z-1] = source.getProcessor(imp.getStackIndex(c, z, t)).getStats().mean;
          // Summing means divided by nSlices gives the mean over the z-stack, since every slice
          // has the same number of pixels.
          stackMean += means[z-1]/nSlices;
         }
        // A negative refSliceIndex acts as 0; one above nSlices throws.
        double refMean = refSliceIndex > 0 ? means[refSliceIndex-1] : stackMean;
        for(int z = 1; z <= nSlices; z++)
         {
          int n = imp.getStackIndex(c, z, t);
          // The duplicate keeps the multiplication out of the source stack.
          ImageProcessor ip = source.getProcessor(n).convertToFloat().duplicate();
          // A reference mean of 100 and a slice mean of 80 give factor 1.25; a slice of mean 0
          // gets an infinite or NaN factor.
          ip.multiply(refMean/means[z-1]);
          result.setProcessor(ip, n);
          result.setSliceLabel(source.getSliceLabel(n), n);
         }
       }
    ImagePlus resImp = new ImagePlus("Normalized " + imp.getTitle(), result);
    resImp.setDimensions(imp.getNChannels(), nSlices, imp.getNFrames());
    resImp.setCalibration(imp.getCalibration());
    return resImp;
   }
 }
