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
    return new Opener().openImage(path);
   }
 }
