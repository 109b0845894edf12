package fntd.io;

import ij.ImagePlus;
import ij.io.Opener;

public final class OpenImage
 {
  /**
   * Opens an image file; null where the path is null or the file is no image.
   */
  public static ImagePlus open(String path)
   {
    if(path == null)
      return null;
    // A text file without numbers opens as an image with no rows.
    ImagePlus imp = new Opener().openImage(path);
    // A file that opens with no rows or columns is treated like one that does not open.
    return (imp == null || imp.getWidth() == 0 || imp.getHeight() == 0) ? null : imp;
   }
 }
