/*
 * Dims the slices of a five-slice stack step by step and runs the normalisation plugin in batch
 * mode twice. With reference=1, every output slice must get slice 1's mean. With reference=0,
 * every output slice must get the mean of the five slice means. The input stack must stay
 * unchanged.
 */
package fntd.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fntd.Synthetic;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import org.junit.Test;

public class NormalizeStacksTest
 {
  @Test
  public void everySliceGetsTheReferenceMean() throws Exception
   {
    // brightness falls by 20 % per slice
    ImagePlus imp = Synthetic.stack(64, 5, new double[][] {{1, 32, 32}, {2, 32, 32}, {3, 32, 32}, {4, 32, 32}, {5, 32, 32}});
    // Factors 1, 0.8, 0.64, 0.512 and 0.4096 for slices 1 to 5.
    for(int k = 1; k <= 5; k++)
      imp.getStack().getProcessor(k).multiply(Math.pow(0.8, k - 1));
    // A copy taken before any run, so the last assertion can show that neither run wrote into the
    // source stack.
    float[] source = ((float[]) imp.getStack().getPixels(5)).clone();
    double[] means = new double[5];
    for(int k = 1; k <= 5; k++)
      means[k-1] = imp.getStack().getProcessor(k).getStats().mean;
    // Target of the reference=0 run: the plain mean of the five slice means.
    double stackMean = (means[0] + means[1] + means[2] + means[3] + means[4])/5;

    // The first image that the plugin showed in batch mode is its result.
    ImagePlus result = Synthetic.runPlugin(new NormalizeStacks_(), imp, "reference=1").get(0);
    assertEquals(5, result.getNSlices());
    for(int k = 1; k <= 5; k++)
     {
      ImageProcessor ip = result.getStack().getProcessor(k);
      assertEquals(means[0], ip.getStats().mean, 1e-3);
      // the spot keeps its contrast to the background
      assertEquals((Synthetic.BACKGROUND + Synthetic.AMPLITUDE)/Synthetic.BACKGROUND, ip.getPixelValue(32, 32)/ip.getStats().mean, 0.5);
     }
    result = Synthetic.runPlugin(new NormalizeStacks_(), imp, "reference=0").get(0);
    for(int k = 1; k <= 5; k++)
      assertEquals(stackMean, result.getStack().getProcessor(k).getStats().mean, 1e-3);
    assertArrayEquals(source, (float[]) imp.getStack().getPixels(5), 0f);
   }
 }
