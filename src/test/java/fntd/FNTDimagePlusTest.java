/*
 * Checks three things about FNTDimagePlus: it draws one overlay circle per trackspot, centred on
 * its x, y and placed in its channel, slice and frame; it keeps the image's title and stack; and
 * it refuses tracks with more slices than the image.
 */
package fntd;

import static org.junit.Assert.assertEquals;

import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

import org.junit.Test;

public class FNTDimagePlusTest
 {
  private static final double[][] SPOTS = {{10, 12}, {20.5, 7}};    // x, y

  private static FNTDtracks tracks()
   throws FNTDexception
   {
    // the first in channel 1, slice 1, frame 1 on track 1; the second in channel 2, slice 3, frame 2 on no track
    return new FNTDtracks(new int[] {1, 3}, new int[] {1, 2}, new int[] {1, 2}, new int[] {1, 0}, new int[] {1, 2}, new boolean[2], new double[] {SPOTS[0][0], SPOTS[1][0]}, new double[] {SPOTS[0][1], SPOTS[1][1]}, new double[2], new double[2]);
   }

  @Test
  public void overlayHasACirclePerTrackspotAtItsPositionAndPlane() throws Exception
   {
    // The image has 2 channels, 3 slices and 2 frames, which gives the 12 planes checked below.
    ImagePlus imp = IJ.createHyperStack("tracks", 32, 32, 2, 3, 2, 32);
    FNTDimagePlus fimp = new FNTDimagePlus(imp, tracks());
    assertEquals("tracks", fimp.getTitle());
    assertEquals(12, fimp.getStackSize());
    Overlay overlay = fimp.getOverlay();
    assertEquals(2, overlay.size());
    int[][] planes = {{1, 1, 1}, {2, 3, 2}};
    for(int l = 0; l < 2; l++)
     {
      Roi circle = overlay.get(l);
      assertEquals(SPOTS[l][0], circle.getFloatBounds().getCenterX(), 1e-6);
      assertEquals(SPOTS[l][1], circle.getFloatBounds().getCenterY(), 1e-6);
      assertEquals(planes[l][0], circle.getCPosition());
      assertEquals(planes[l][1], circle.getZPosition());
      assertEquals(planes[l][2], circle.getTPosition());
     }
   }

  @Test(expected = FNTDexception.class)
  public void tracksWithMoreSlicesThanTheImageAreRefused() throws Exception
   {
    // This image has only 2 slices, while the second trackspot lies in slice 3.
    new FNTDimagePlus(IJ.createHyperStack("tracks", 32, 32, 2, 2, 2, 32), tracks());
   }
 }
