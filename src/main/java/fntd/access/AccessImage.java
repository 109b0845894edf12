package fntd.access;

import ij.ImagePlus;
import ij.plugin.ImageCalculator;

public final class AccessImage
 {
  /**
   * A new 32-bit image a - b, plane by plane, with a's dimensions; negative values are kept.
   */
  public static ImagePlus subtract(ImagePlus a, ImagePlus b)
   {
    ImagePlus result = new ImageCalculator().run("subtract create 32-bit stack", a, b);
    // The result gets a's channel, slice and frame layout, so a and b are expected to have the
    // same number of planes.
    result.setDimensions(a.getNChannels(), a.getNSlices(), a.getNFrames());
    return result;
   }
 }
