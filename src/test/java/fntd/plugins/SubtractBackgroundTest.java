/*
 * Puts a column ramp under the noisy background of a three-slice stack and runs the background
 * subtraction plugin with "show". The test expects two new images: the background first, then the
 * 32-bit result. The background must follow the ramp, and the result must sit about zero with the
 * spot keeping its full height. The source stack must stay untouched.
 */
package fntd.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Synthetic;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Vector;

import org.junit.Test;

public class SubtractBackgroundTest
 {
  @Test
  public void subtractsTheSlidingWindowBackground() throws Exception
   {
    // a ramp of 0.1 per column over the flat noisy background, with bright spots
    ImagePlus imp = Synthetic.stack(128, 3, new double[][] {{1, 40, 40}, {2, 90, 60}, {3, 60, 100}});
    // The ramp adds 0 at column 0 up to 12.7 at column 127.
    for(int k = 1; k <= 3; k++)
     {
      FloatProcessor fp = (FloatProcessor) imp.getStack().getProcessor(k);
      for(int y = 0; y < 128; y++)
        for(int x = 0; x < 128; x++)
          fp.setf(x, y, fp.getf(x, y) + 0.1f*x);
     }
    float[] source = ((float[]) imp.getStack().getPixels(2)).clone();
    Vector<ImagePlus> shown = Synthetic.runPlugin(new SubtractBackground_(), imp, "show");
    // The shown images are taken in order: the background first, then the subtracted stack.
    assertEquals(2, shown.size());
    ImagePlus background = shown.get(0);
    ImagePlus result = shown.get(1);
    assertEquals("Background subtracted (50) synthetic", result.getTitle());
    assertEquals(32, result.getBitDepth());
    assertEquals(3, result.getNSlices());
    // the background follows the ramp
    ImageProcessor bp = background.getStack().getProcessor(2);
    // x = 24, 60 and 96 in row 20, well away from slice 2's spot at (90, 60). Expected values are
    // 22.4, 26 and 29.6.
    for(int x = 24; x < 100; x += 36)
      assertEquals(Synthetic.BACKGROUND + 0.1*x, bp.getPixelValue(x, 20), 2.5);
    // the result: background about zero, some pixels below it, the spot standing out by its height
    ImageProcessor rp = result.getStack().getProcessor(2);
    // The left half holds no spot of slice 2, so its mean measures the background alone.
    rp.setRoi(0, 0, 64, 128);
    assertEquals(0, rp.getStats().mean, 1.5);
    assertTrue(rp.getStats().min < 0);
    // The spot sits on a pixel centre, so after subtraction its peak is the full amplitude of 100.
    assertEquals(Synthetic.AMPLITUDE, rp.getPixelValue(90, 60), 6);
    assertArrayEquals(source, (float[]) imp.getStack().getPixels(2), 0f);
   }
 }
