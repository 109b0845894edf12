/*
 * Runs spot detection on a five-slice stack with three spots at subpixel positions in every slice.
 * It checks that each spot is found within 0.5 px in each slice. It also checks which spots get
 * flagged as closer together than the critical distance given as the constructor's last argument.
 */
package fntd.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Synthetic;

import ij.ImagePlus;

import org.junit.Test;

public class DetectionTest
 {
  /**
   * Fractional positions test the subpixel refinement, not just the pixel of the maximum.
   */
  private static final double[][] SPOTS = {{15.3, 20.7}, {40.6, 18.2}, {30.2, 45.5}};

  private static ImagePlus image()
   {
    // 15 = 5 slices × 3 spots.
    double[][] spots = new double[15][];
    for(int k = 0; k < 5; k++)
      for(int s = 0; s < 3; s++)
        spots[3*k + s] = new double[] {k + 1, SPOTS[s][0], SPOTS[s][1]};
    return Synthetic.stack(64, 5, spots);
   }

  @Test
  public void findsEverySpotInEverySlice() throws Exception
   {
    // the dialog's defaults: radius 3, cutoff 0, percentile 1
    FNTDtracks ft = new FNTDtracks(image(), 3, 0, 1, 0, 5);
    assertEquals(15, ft.getTotalNumberOfParticles());
    for(int k = 0; k < 5; k++)
     {
      // k counts slices from 0.
      double[] x = ft.getX(k, 0, 0);
      double[] y = ft.getY(k, 0, 0);
      assertEquals(3, x.length);
      for(double[] s : SPOTS)
       {
        boolean found = false;
        for(int l = 0; l < 3; l++)
          found |= Math.hypot(x[l] - s[0], y[l] - s[1]) < 0.5;
        assertTrue("spot at " + s[0] + ", " + s[1] + " in slice " + (k + 1), found);
       }
     }
    assertEquals(0, ft.getTotalNumberBelowCriticalDistance());
   }

  @Test
  public void flagsTheTwoSpotsBelowTheCriticalDistance() throws Exception
   {
    // spots 1 and 2 are 25.4 px apart, the others more than 28
    FNTDtracks ft = new FNTDtracks(image(), 3, 0, 1, 0, 27);
    // At 27, spots 1 and 2 (25.4 px apart) are flagged in each of the 5 slices, giving 10. Spot 3
    // lies about 28.9 and 29.2 px from them.
    assertEquals(10, ft.getTotalNumberBelowCriticalDistance());
    // Spots 1 and 2 have y below 30 and spot 3 has y 45.5, so y splits flagged from unflagged.
    for(FNTDParticle p : ft.fntdParticles[0][0][2])
      assertEquals(p.iY < 30, p.belowCriticalDistance);
   }
 }
