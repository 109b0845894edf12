// Stand-in for the MOSAIC suite's mosaic.core.detection.FeaturePointDetector, which no registry
// reachable here serves. Written from the FNTD code's calls, with only the members it calls.
// Leave this out where the real suite is installed.
package mosaic.core.detection;

import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Finds bright spots in one image slice: normalises it with the global minimum and maximum,
 * restores it (small Gaussian minus the local mean over the radius), takes the local maxima above
 * a threshold, refines them to their intensity centroid and rates them by their moments.
 */
public class FeaturePointDetector
 {
  private static final double NOISE_SIGMA = 1.0;     // Gaussian of the restoration, pixels
  private static final double KERNEL_WIDTH = 0.1;    // of the score, relative to the largest moment

  private final float globalMax;
  private final float globalMin;
  private float cutoff = 0;
  private float percentile = 0.001f;
  private int radius = 3;
  private float absIntensityThreshold = 0;
  private boolean absolute = false;

  public FeaturePointDetector(float globalMax, float globalMin)
   {
    this.globalMax = globalMax;
    this.globalMin = globalMin;
   }

  /**
   * @param percentile              fraction of the brightest restored pixels above the threshold
   * @param absIntensityThreshold   threshold on the restored, normalised intensity (absolute mode)
   */
  public void setDetectionParameters(float cutoff, float percentile, int radius, float absIntensityThreshold, boolean absolute)
   {
    this.cutoff = cutoff;
    this.percentile = percentile;
    this.radius = radius;
    this.absIntensityThreshold = absIntensityThreshold;
    this.absolute = absolute;
   }

  /**
   * Detects the spots in the first slice of the stack.
   */
  public Vector<Particle> featurePointDetection(ImageStack stack)
   {
    // In this stub only slice 1 is read, unlike MOSAIC's detector, which works on the whole stack
    // as a 3D volume.
    FloatProcessor restored = this.restore(stack.getProcessor(1));
    float[] pixels = (float[]) restored.getPixels();
    float threshold = this.absolute ? this.absIntensityThreshold : percentileThreshold(pixels, this.percentile);
    FloatProcessor dilated = (FloatProcessor) restored.duplicate();
    new RankFilters().rank(dilated, this.radius, RankFilters.MAX);
    float[] maxima = (float[]) dilated.getPixels();
    int nX = restored.getWidth();
    int nY = restored.getHeight();
    Vector<Particle> particles = new Vector<Particle>();
    for(int y = 0; y < nY; y++)
      for(int x = 0; x < nX; x++)
       {
        float v = pixels[x + y*nX];
        if(v > threshold && v == maxima[x + y*nX] && !this.nearAny(particles, x, y))
          particles.add(this.refine(restored, x, y));
       }
    this.score(particles);
    Vector<Particle> kept = new Vector<Particle>();
    for(Particle p : particles)
      if(p.score >= this.cutoff)
        kept.add(p);
    return kept;
   }

  private FloatProcessor restore(ImageProcessor ip)
   {
    FloatProcessor normalised = (FloatProcessor) ip.convertToFloat().duplicate();
    float range = this.globalMax > this.globalMin ? this.globalMax - this.globalMin : 1f;
    float[] pixels = (float[]) normalised.getPixels();
    for(int i = 0; i < pixels.length; i++)
      pixels[i] = (pixels[i] - this.globalMin)/range;
    FloatProcessor smoothed = (FloatProcessor) normalised.duplicate();
    new GaussianBlur().blurGaussian(smoothed, NOISE_SIGMA, NOISE_SIGMA, 0.002);
    new RankFilters().rank(normalised, this.radius, RankFilters.MEAN);
    float[] smooth = (float[]) smoothed.getPixels();
    for(int i = 0; i < pixels.length; i++)
      pixels[i] = Math.max(smooth[i] - pixels[i], 0f);
    return normalised;
   }

  /** The value above which the given fraction of the pixels lie. */
  private static float percentileThreshold(float[] pixels, float fraction)
   {
    float[] sorted = pixels.clone();
    Arrays.sort(sorted);
    int above = (int) (fraction*sorted.length);
    return sorted[Math.max(0, sorted.length - above - 1)];
   }

  private boolean nearAny(Vector<Particle> particles, int x, int y)
   {
    for(Particle p : particles)
      if((p.x - x)*(p.x - x) + (p.y - y)*(p.y - y) <= this.radius*this.radius)
        return true;
    return false;
   }

  /**
   * The intensity centroid within the radius around (x0, y0), with its moments: m0 the summed
   * intensity, m1 to m4 the intensity-weighted mean distance to the centroid to the powers 1 to 4.
   */
  private Particle refine(FloatProcessor ip, int x0, int y0)
   {
    double sum = 0;
    double sx = 0;
    double sy = 0;
    int r = this.radius;
    for(int dy = -r; dy <= r; dy++)
      for(int dx = -r; dx <= r; dx++)
       {
        float v = ip.getPixelValue(x0 + dx, y0 + dy);      // NaN outside the image
        if(dx*dx + dy*dy <= r*r && !Float.isNaN(v))
         {
          sum += v;
          sx += v*dx;
          sy += v*dy;
         }
       }
    Particle p = new Particle((float) (x0 + sx/sum), (float) (y0 + sy/sum));
    double[] m = new double[5];
    for(int dy = -r; dy <= r; dy++)
      for(int dx = -r; dx <= r; dx++)
       {
        float v = ip.getPixelValue(x0 + dx, y0 + dy);
        if(dx*dx + dy*dy <= r*r && !Float.isNaN(v))
         {
          double d = Math.hypot(x0 + dx - p.x, y0 + dy - p.y);
          for(int k = 1; k < 5; k++)
            m[k] += v*Math.pow(d, k);
         }
       }
    p.m0 = (float) sum;
    p.m1 = (float) (m[1]/sum);
    p.m2 = (float) (m[2]/sum);
    p.m3 = (float) (m[3]/sum);
    p.m4 = (float) (m[4]/sum);
    return p;
   }

  /**
   * Non-particle discrimination: each spot's score is the mean Gaussian kernel of its distance to
   * the other spots of the slice in the (m0, m2) plane, so spots unlike all others score low.
   */
  private void score(Vector<Particle> particles)
   {
    float maxM0 = Float.MIN_VALUE;
    float maxM2 = Float.MIN_VALUE;
    for(Particle p : particles)
     {
      maxM0 = Math.max(maxM0, p.m0);
      maxM2 = Math.max(maxM2, p.m2);
     }
    double w0 = KERNEL_WIDTH*maxM0;
    double w2 = KERNEL_WIDTH*maxM2;
    for(Particle p : particles)
     {
      double s = 0;
      for(Particle q : particles)
        if(q != p)
          s += Math.exp(-(p.m0 - q.m0)*(p.m0 - q.m0)/(2*w0*w0) - (p.m2 - q.m2)*(p.m2 - q.m2)/(2*w2*w2));
      p.score = (float) (particles.size() > 1 ? s/(particles.size() - 1) : 0);
     }
   }
 }
