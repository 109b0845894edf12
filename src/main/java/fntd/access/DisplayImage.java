package fntd.access;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;

public final class DisplayImage
 {
  /**
   * Shows imp again with the tracks of ft as its overlay.
   */
  public static void show(ImagePlus imp, FNTDtracks ft) throws FNTDexception
   {
    // Only the overlay is kept; this throws where ft has more channels, frames or slices than imp.
    imp.setOverlay(new FNTDimagePlus(imp, ft).getOverlay());
    imp.show();
   }
 }
