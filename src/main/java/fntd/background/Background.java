package fntd.background;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;

/**
 * Background estimate after the MOSAIC background subtractor, plane by plane: the most frequent
 * intensity in a sliding window.
 */
public class Background
 {
  private static final int BINS = 255;

  /**
   * A new 32-bit image with imp's dimensions holding each plane's background: at each point the
   * most frequent intensity (a histogram of the plane's range in 255 bins) in the square window of
   * side 2L+1 centred on it, edge pixels repeated outside the image. It is computed on a grid every
   * L/2 pixels and at the last row and column, interpolated linearly in between, and smoothed with
   * a Gaussian of sigma L/2.
   */
  public ImagePlus getBackground(ImagePlus imp, int slidingWindowLength)
   {
    ImageStack stack = imp.getStack();
    ImageStack result = new ImageStack(imp.getWidth(), imp.getHeight());
    for(int n = 1; n <= stack.getSize(); n++)
      result.addSlice(stack.getSliceLabel(n), this.getBackground(stack.getProcessor(n), slidingWindowLength));
    ImagePlus bkgImp = new ImagePlus("Background (" + slidingWindowLength + ") " + imp.getTitle(), result);
    bkgImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
    bkgImp.setCalibration(imp.getCalibration());
    return bkgImp;
   }

  private FloatProcessor getBackground(ImageProcessor ip, int L)
   {
    int nX = ip.getWidth();
    int nY = ip.getHeight();
    // Converting to float lets all bit depths share one path; a pixel (x, y) is at x + y*nX.
    float[] pixels = (float[]) ip.convertToFloat().getPixels();
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for(float v : pixels)
     {
      min = Math.min(min, v);
      max = Math.max(max, v);
     }
    // A flat plane gets bin width 1, so every pixel falls in bin 0 and the background is min +
    // 0.5.
    double binWidth = max > min ? (max - min)/BINS : 1.0;
    int[] gridX = grid(nX, L);
    int[] gridY = grid(nY, L);
    double[][] mode = new double[gridY.length][gridX.length];
    int[] histogram = new int[BINS];
    for(int gy = 0; gy < gridY.length; gy++)
      for(int gx = 0; gx < gridX.length; gx++)
       {
        Arrays.fill(histogram, 0);
        for(int y = gridY[gy] - L; y <= gridY[gy] + L; y++)
          for(int x = gridX[gx] - L; x <= gridX[gx] + L; x++)
           {
            float v = pixels[clamp(x, nX) + clamp(y, nY)*nX];
            // The maximum gives (max - min)/binWidth = 255, one past the last bin, hence the clamp
            // to bin 254.
            histogram[Math.min(BINS - 1, (int) ((v - min)/binWidth))]++;
           }
        int most = 0;
        // On a tie the lowest bin wins.
        for(int b = 1; b < BINS; b++)
          if(histogram[b] > histogram[most])
            most = b;
        // The mode is reported at the centre of its bin.
        mode[gy][gx] = min + (most + 0.5)*binWidth;
       }
    FloatProcessor background = new FloatProcessor(nX, nY);
    for(int y = 0; y < nY; y++)
     {
      int gy = cell(gridY, y);
      // A grid of one position has no interval to interpolate over, so the fraction is 0.
      double fy = gridY.length > 1 ? (y - gridY[gy])/(double) (gridY[gy+1] - gridY[gy]) : 0;
      for(int x = 0; x < nX; x++)
       {
        int gx = cell(gridX, x);
        double fx = gridX.length > 1 ? (x - gridX[gx])/(double) (gridX[gx+1] - gridX[gx]) : 0;
        // For a grid of one position both neighbours are that position.
        int gx1 = Math.min(gx + 1, gridX.length - 1);
        int gy1 = Math.min(gy + 1, gridY.length - 1);
        double top = mode[gy][gx]*(1 - fx) + mode[gy][gx1]*fx;
        double bottom = mode[gy1][gx]*(1 - fx) + mode[gy1][gx1]*fx;
        background.setf(x, y, (float) (top*(1 - fy) + bottom*fy));
       }
     }
    // 0.002 is the accuracy passed to blurGaussian.
    new GaussianBlur().blurGaussian(background, L/2.0, L/2.0, 0.002);
    return background;
   }

  /** Grid positions every L/2 pixels and the last one. */
  private static int[] grid(int n, int L)
   {
    // The step is at least 1, so an L of 0 or 1 still gives a grid. n 11, L 6: step 3, positions
    // 0, 3, 6, 9 and the last, 10.
    int step = Math.max(1, L/2);
    int count = (n - 1)/step + 1;
    boolean last = (n - 1) % step != 0;
    int[] g = new int[count + (last ? 1 : 0)];
    for(int i = 0; i < count; i++)
      g[i] = i*step;
    if(last)
      g[count] = n - 1;
    return g;
   }

  /** The grid interval that holds position p. */
  private static int cell(int[] grid, int p)
   {
    int i = 0;
    // Stops at the next-to-last interval, so grid[i+1] always exists and the last position falls
    // in the last interval.
    while(i < grid.length - 2 && grid[i+1] <= p)
      i++;
    return i;
   }

  private static int clamp(int p, int n)
   {
    return Math.max(0, Math.min(n - 1, p));
   }
 }
