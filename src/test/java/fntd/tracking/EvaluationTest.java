package fntd.tracking;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;

import org.junit.Test;

public class EvaluationTest
 {
  @Test
  public void gaussFitGivesTheSpotsCentreAndWidth() throws Exception
   {
    // a spot of amplitude 100 and width 1.5 px, its centre at 16.3, 15.8 in pixel-centre
    // coordinates (pixel x covers x to x + 1)
    FloatProcessor fp = new FloatProcessor(32, 32);
    for(int y = 0; y < 32; y++)
      for(int x = 0; x < 32; x++)
        fp.setf(x, y, (float) (100*Math.exp(-(Math.pow(x + 0.5 - 16.3, 2) + Math.pow(y + 0.5 - 15.8, 2))/(2*1.5*1.5))));
    // One trackspot at 16, 16 in slice 1; the fit below is taken around it.
    FNTDtracks ft = new FNTDtracks(new int[] {1}, new int[] {1}, new int[] {1}, new int[] {1}, new int[] {1}, new boolean[] {false}, new double[] {16}, new double[] {16}, new double[] {0}, new double[] {0});
    double[][] res = FNTDtracks.getProperties(new ImagePlus("spot", fp), ft, 6, false, false);
    // Rows 18 to 22 hold the amplitude, x and y offsets from the trackspot and the two widths; row
    // 23 holds the fitted background.
    assertEquals(24, res.length);
    assertEquals(100, res[18][0], 1);
    // The fitted centre is an offset from the trackspot's 16, so 0.3 stands for 16.3.
    assertEquals(16.3, 16 + res[19][0], 0.1);
    assertEquals(15.8, 16 + res[20][0], 0.1);
    assertEquals(1.5, res[21][0], 0.1);
    assertEquals(1.5, res[22][0], 0.1);
    // with an offset: the background is fitted, not taken into the amplitude
    fp.add(10);
    res = FNTDtracks.getProperties(new ImagePlus("spot", fp), ft, 6, false, true);
    assertEquals(100, res[18][0], 1);
    assertEquals(16.3, 16 + res[19][0], 0.1);
    assertEquals(1.5, res[21][0], 0.1);
    assertEquals(10, res[23][0], 0.5);
   }

  @Test
  public void propertiesComeFromTheTrackspotsChannelAndSlice() throws Exception
   {
    // a spot only in channel 1, slice 2 of an image with 2 channels and 2 slices
    ImagePlus imp = IJ.createHyperStack("spots", 32, 32, 2, 2, 1, 32);
    // Channel 1, slice 2, frame 1 is plane 3 of the 2 by 2 hyperstack.
    FloatProcessor fp = (FloatProcessor) imp.getStack().getProcessor(imp.getStackIndex(1, 2, 1));
    fp.setf(16, 16, 100);
    FNTDtracks ft = new FNTDtracks(new int[] {2}, new int[] {1}, new int[] {1}, new int[] {1}, new int[] {1}, new boolean[] {false}, new double[] {16}, new double[] {16}, new double[] {0}, new double[] {0});
    double[][] res = FNTDtracks.getProperties(imp, ft, 3, true, false);
    // Row 10 holds the spot's 100 only if the trackspot's own channel and slice are read.
    assertEquals(100, res[10][0], 0);
   }
 }
