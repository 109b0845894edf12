package fntd;

import fntd.tracking.FNTDParticle;
import fntd.tracking.FNTDtracks;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

/**
 * An image with the stack, dimensions and title of another that carries tracks as its overlay:
 * each trackspot a small circle at (iX, iY) in its own channel, slice and frame, coloured by its
 * track.
 */
public class FNTDimagePlus extends ImagePlus
 {
  public static final double CIRCLE_RADIUS = 3.0;
  public static final Color NO_TRACK_COLOR = Color.WHITE;

  public FNTDimagePlus(ImagePlus imp, FNTDtracks ft) throws FNTDexception
   {
    // The dimensions are set after the stack so the overlay positions below address imp's
    // hyperstack layout.
    super(imp.getTitle(), imp.getImageStack());
    this.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
    this.setCalibration(imp.getCalibration());
    // Only more planes in the tracks are refused; an image with more channels, frames or slices
    // than the tracks is accepted.
    if(ft.getNChannels() > imp.getNChannels() || ft.getNFrames() > imp.getNFrames() || ft.getNSlices() > imp.getNSlices())
      throw new FNTDexception("The tracks have more channels, frames or slices than the image " + imp.getTitle());
    Overlay overlay = new Overlay();
    for(int i = 0; i < ft.getNChannels(); i++)
      for(int j = 0; j < ft.getNFrames(); j++)
        for(int k = 0; k < ft.getNSlices(); k++)
          for(FNTDParticle p : ft.fntdParticles[i][j][k])
           {
            // OvalRoi takes the top-left corner, so the radius is subtracted to centre the circle;
            // a spot at (10, 12) gives bounds (7, 9, 6, 6).
            Roi circle = new OvalRoi(p.iX - CIRCLE_RADIUS, p.iY - CIRCLE_RADIUS, 2*CIRCLE_RADIUS, 2*CIRCLE_RADIUS);
            // The arrays are [channel][frame][slice] and 0-based; setPosition takes channel,
            // slice, frame, 1-based.
            circle.setPosition(i + 1, k + 1, j + 1);
            circle.setStrokeColor(p.trackNo > 0 ? trackColor(p.trackNo) : NO_TRACK_COLOR);
            overlay.add(circle);
           }
    this.setOverlay(overlay);
   }

  /** Neighbouring track numbers get well separated hues. */
  private static Color trackColor(int trackNo)
   {
    // Hue is the fractional part of trackNo times 0.618034: track 1 gives 0.618, track 2 gives
    // 0.236, track 3 gives 0.854.
    return Color.getHSBColor((float) ((trackNo*0.618034) % 1.0), 1f, 1f);
   }
 }
