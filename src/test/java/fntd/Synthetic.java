package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * Synthetic FNTD stacks for the tests: Gaussian spots on a noisy flat background.
 */
public final class Synthetic
 {
  public static final double BACKGROUND = 20;
  public static final double AMPLITUDE = 100;
  public static final double SIGMA = 1.5;

  /**
   * A 32-bit stack; spots[i] = {slice (1-based), x, y}, x the column, in pixels.
   */
  public static ImagePlus stack(int size, int nSlices, double[][] spots)
   {
    // The fixed seed gives the same noise in every run, so the tolerances of the tests hold from
    // run to run.
    Random random = new Random(42);
    ImageStack stack = new ImageStack(size, size);
    for(int k = 1; k <= nSlices; k++)
     {
      FloatProcessor fp = new FloatProcessor(size, size);
      // Background noise has a standard deviation of 2 around BACKGROUND, drawn anew for every
      // pixel of every slice.
      for(int y = 0; y < size; y++)
        for(int x = 0; x < size; x++)
          fp.setf(x, y, (float) (BACKGROUND + 2*random.nextGaussian()));
      // A spot whose slice number is 0 or above nSlices matches no slice and is left out.
      for(double[] s : spots)
        if(s[0] == k)
          addSpot(fp, s[1], s[2], AMPLITUDE);
      stack.addSlice(fp);
     }
    return new ImagePlus("synthetic", stack);
   }

  /**
   * Adds the Gaussian over the whole image with no cut-off, so overlapping spots add up; a spot
   * centred on integer x, y peaks at amplitude there.
   */
  public static void addSpot(FloatProcessor fp, double cx, double cy, double amplitude)
   {
    for(int y = 0; y < fp.getHeight(); y++)
      for(int x = 0; x < fp.getWidth(); x++)
        fp.setf(x, y, fp.getf(x, y) + (float) (amplitude*Math.exp(-((x - cx)*(x - cx) + (y - cy)*(y - cy))/(2*SIGMA*SIGMA))));
   }

  /** Spots of straight tracks: track t at start[t] + k*step[t] in slice k+1, for the given slices. */
  public static double[][] tracks(double[][] start, double[][] step, int nSlices)
   {
    // Track t's spot for slice k+1 is at index t*nSlices + k; with 10 slices, track 1 in slice 5
    // is index 14.
    double[][] spots = new double[start.length*nSlices][];
    for(int t = 0; t < start.length; t++)
      for(int k = 0; k < nSlices; k++)
        spots[t*nSlices + k] = new double[] {k + 1, start[t][0] + k*step[t][0], start[t][1] + k*step[t][1]};
    return spots;
   }
 
  /**
   * Runs a plugin on imp as a macro would, its dialog answered by the options, and returns the
   * images it shows (batch mode: no windows).
   */
  public static Vector<ImagePlus> runPlugin(PlugIn plugin, ImagePlus imp, String options) throws InterruptedException
   {
    // In batch mode, images the plugin shows are listed by the interpreter instead of opening
    // windows, which is what the ID comparison below collects.
    Interpreter.batchMode = true;
    int[] before = Interpreter.getBatchModeImageIDs();
    // ImageJ's Macro keeps options per thread and hands them out only on threads whose name starts
    // with "Run$_", so the plugin runs on such a thread; join waits for it to end.
    Thread thread = new Thread(() ->
     {
      WindowManager.setTempCurrentImage(imp);
      Macro.setOptions(options);
      plugin.run("");
     }, "Run$_test");
    thread.start();
    thread.join();
    Vector<ImagePlus> shown = new Vector<ImagePlus>();
    // Only images whose IDs were not there before the run count as shown by the plugin.
    for(int id : Interpreter.getBatchModeImageIDs())
      if(Arrays.stream(before).noneMatch(b -> b == id))
        shown.add(Interpreter.getBatchModeImage(id));
    return shown;
   }
 }
