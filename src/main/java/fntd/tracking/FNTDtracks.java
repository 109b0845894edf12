/*
 * Holds the spots found in a multi-channel, multi-frame image stack as a [channel][frame][slice]
 * array of particle vectors, and runs a pipeline on them. The steps are detection per image plane,
 * flagging of close neighbours, linking of spots across slices into tracks, optional relinking and
 * track extension, numbering, filtering by track length, measurement against the image, and export
 * as row arrays, masks or a serialized file. When vectors are built from detections, data arrays
 * or a file, setIndex records each particle's position, and the link fields that updateTracks
 * reads refer to those positions within the same channel and frame. Track numbers start at 1 and 0
 * means no track; updateTracks assigns them and sets the counter returned by getNTracks. The
 * static wrappers work on an object made by the copy constructor, which shares the particle array
 * with its source, so their changes also reach the object passed in.
 */
package fntd.tracking;

import fntd.FNTDexception;
import fntd.access.FNTDprogress;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.NewImage;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.plugin.Duplicator;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackStatistics;

import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Vector;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;
import mosaic.core.detection.Particle;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

public final class FNTDtracks
 {
  /**
   * Indexed [channel][frame][slice]; each Vector holds the particles of one image plane in
   * detection order, and a particle's position in it is the index that link fields and setIndex
   * refer to. Null until a constructor or load fills it.
   */
  public Vector<FNTDParticle> [][][] fntdParticles;
  public ImagePlus draw_stack = null;

//
// Constructors
////

 private int nextTrackNo = 0;

 /**
  * Leaves the array null; the count getters then report 0 and the per-plane getters return null,
  * while methods that index the array directly, such as save, throw until the array is filled, as
  * combineFrames does.
  */
 public FNTDtracks()
  {
   this.fntdParticles = null;
  }

 /**
  * Shares the source's particle array instead of copying it, so changes made through either object
  * are seen by both; nextTrackNo starts at 0 here instead of being taken from the source.
  */
 public FNTDtracks(FNTDtracks ft)
  {
   this.fntdParticles = ft.fntdParticles;
  }

 /**
  * Sizes the array from the image's channel, frame and slice counts, but every cell stays null, so
  * getters return null and methods that walk all cells throw NullPointerException until the cells
  * are filled.
  */
 public FNTDtracks(ImagePlus imp)
  {
   this.fntdParticles = new Vector[imp.getNChannels()][imp.getNFrames()][imp.getNSlices()];
  }

 /**
  * Reads the array written by save; see load for the file layout and the checks made on it.
  */
 public FNTDtracks(String filename) throws IOException, FileNotFoundException, ClassNotFoundException
  {
   this.fntdParticles = load(filename);
  }

 /**
   * Detect particles in a given image stack and return FNTDtracks object
   * @param imp                              input image
   * @param rad                              radius
   * @param cut                              cutoff
   * @param per                              percentile
   * @param threshold                        absolute threshold value
   * @param criticalDistance                 distance below which neighbouring particles are flagged
   */
 public FNTDtracks(ImagePlus imp, int rad, double cut, double per, double threshold, int criticalDistance) throws FNTDexception
  {
   // Console messages and per-plane progress are produced only when IJ has no running instance.
   if(IJ.getInstance() == null)
     System.out.println("FINDING TRACKSPOTS");
   int nSlices = imp.getNSlices();
   int nFrames = imp.getNFrames();
   int nChannels = imp.getNChannels();
   // Intensity range over the whole hyperstack, so a single detector with the same scaling serves
   // every plane.
   StackStatistics stack_stats = new StackStatistics(imp);
   FeaturePointDetector fpd = new FeaturePointDetector((float) stack_stats.max, (float) stack_stats.min);
   // A positive threshold is passed as a fraction of the stack maximum with percentile 0
   // (threshold 500 with maximum 2000 gives 0.25). Otherwise the percentile is turned from percent
   // into a fraction (0.5 becomes 0.005) with threshold 0. The final flag is true only in the
   // threshold branch.
   if(threshold > 0)
     fpd.setDetectionParameters((float) cut, 0, rad, (float) (threshold/stack_stats.max), true);
   else
     fpd.setDetectionParameters((float) cut, (float) per/100, rad, 0, false);
   // Number of planes, used as the denominator of the progress fraction.
   int total = nSlices*nFrames*nChannels;
   int particles = 0;
   double prog = 0;
   MyFrame myFrames[][][] = new MyFrame[nChannels][nFrames][nSlices];
   int nX = imp.getWidth();
   int nY = imp.getHeight();
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
      {
       // Restarts for every channel and frame pair, so the MyFrame numbers run from 1 to nSlices
       // within each stack of slices.
       int stackIndex = 1;
       for(int k = 0; k < nSlices; k++)
        {
         IJ.showStatus("Detecting slice " + (k+1));
         // ImagePlus.setPosition takes (channel, slice, frame) while the loops run channel i,
         // frame j, slice k, hence this argument order.
         imp.setPosition(i + 1, k + 1, j + 1);
         // Each plane is detected on its own, wrapped in a one-slice float stack of the image
         // size.
         ImageStack ims = new ImageStack(nX, nY);
         ims.addSlice(imp.getProcessor());
         ims.convertToFloat();
         myFrames[i][j][k] = new MyFrame(ims, stackIndex++, 0);
         myFrames[i][j][k].setParticles(fpd.featurePointDetection(ims));
         // Running count used only for the headless summary below.
         particles += myFrames[i][j][k].getParticles().size();
         if(IJ.getInstance() == null)
           FNTDprogress.updateProgress(prog/total);
         prog++;
        }
      }
   // Converts the detections into this object's array; this must run before checkCriticalDistance,
   // which reads that array.
   this.fromMyFrames(myFrames);
   FNTDprogress.updateProgress(1.0);
   this.checkCriticalDistance(criticalDistance);
   if(IJ.getInstance() == null)
    {
     System.out.println("\n - Total spots found: " + particles + "\n");
     System.out.println("\n   of which " + this.getTotalNumberBelowCriticalDistance() + " were below critical distance\n");
     System.out.println();
    }
  }

 public FNTDtracks(MyFrame[][][] myFrames)
  {
   this.fromMyFrames(myFrames);
  }

 /**
  * Takes the dimensions from the first channel and frame, so the input must be rectangular with at
  * least one channel and frame. Each Particle becomes an FNTDParticle appended in the order
  * MyFrame lists it, and setIndex gets its 0-based channel, frame, slice and position.
  */
 private void fromMyFrames(MyFrame[][][] myFrames)
  {
   int nChannels = myFrames.length;
   int nFrames = myFrames[0].length;
   int nSlices = myFrames[0][0].length;
   this.fntdParticles = new Vector[nChannels][nFrames][nSlices];
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
        {
         this.fntdParticles[i][j][k] = new Vector<FNTDParticle>();
         for(Particle p : myFrames[i][j][k].getParticles())
          {
           this.fntdParticles[i][j][k].add(new FNTDParticle(p));
           this.fntdParticles[i][j][k].lastElement().setIndex(i, j, k, this.fntdParticles[i][j][k].size()-1);
          }
        }
  }

 public FNTDtracks(int[] slice, int[] frame, int[] channel, int[] trackNo, int[] particleNo, boolean[] belowCriticalDistance, double[] x, double[] y, double[] lx, double[] ly) throws FNTDexception
  {
   // A single zero-filled array is passed for m0 to m4 and the score, so those fields are 0 for
   // every particle.
   double[] dummy = new double[trackNo.length];
   Arrays.fill(dummy, 0);
   this.fromData(slice, frame, channel, trackNo, particleNo, belowCriticalDistance, x, y, lx, ly, dummy, dummy, dummy, dummy, dummy, dummy);
  }

 /**
  * Lists belowCriticalDistance before trackNo and particleNo, unlike the other data constructor,
  * but forwards all of them to fromData in fromData's own order.
  */
 public FNTDtracks(int[] slice, int[] frame, int[] channel, boolean[] belowCriticalDistance, int[] trackNo, int[] particleNo, double[] x, double[] y, double[] lx, double[] ly, double[] m0, double[] m1, double[] m2, double[] m3, double[] m4, double[] nonParticleDiscriminationScore) throws FNTDexception
  {
   this.fromData(slice, frame, channel, trackNo, particleNo, belowCriticalDistance, x, y, lx, ly, m0, m1, m2, m3, m4, nonParticleDiscriminationScore);
  }

 /**
  * Builds the array from parallel per-particle arrays holding 1-based slice, frame and channel
  * numbers; each dimension is the largest number seen. Example: slice {1,2,2}, frame {1,1,1},
  * channel {1,1,1} gives one channel, one frame and two slices, with entry 0 alone in slice 1 and
  * entries 1 and 2 at positions 0 and 1 of slice 2. Entries with a number below 1 match no cell
  * and are dropped.
  */
 private void fromData(int[] slice, int[] frame, int[] channel, int[] trackNo, int[] particleNo, boolean[] belowCriticalDistance, double[] x, double[] y, double[] lx, double[] ly, double[] m0, double[] m1, double[] m2, double[] m3, double[] m4, double[] nonParticleDiscriminationScore) throws FNTDexception
  {
   int nChannels = 0;
   int nFrames = 0;
   int nSlices = 0;
   int n = slice.length;
   // Empty input is rejected because it would give a zero-sized array.
   if(n == 0)
     throw new FNTDexception("No input data for FNTDtracks constructor routine...");
   // Only these seven lengths are compared; the remaining arrays must also be at least n long, or
   // indexing them throws.
   if(n != trackNo.length || n != x.length || n != y.length || n != lx.length || n != ly.length || n != channel.length || n != frame.length)
     throw new FNTDexception("Input array length mismatch in FNTDtracks constructor routine...");
   for(int i = 0; i < n; i++)
    {
     nSlices = Math.max(slice[i], nSlices);
     nFrames = Math.max(frame[i], nFrames);
     nChannels = Math.max(channel[i], nChannels);
    }
   this.fntdParticles = new Vector[nChannels][nFrames][nSlices];
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
        {
         this.fntdParticles[i][j][k] = new Vector<FNTDParticle>();
         // Every cell scans all n entries, so the cost is cells times n; matching entries keep
         // their input order.
         for(int l = 0; l < n; l++)
          {
           if(slice[l] == (k+1) && frame[l] == (j+1) && channel[l] == (i+1))
            {
             this.fntdParticles[i][j][k].add(new FNTDParticle(particleNo[l], trackNo[l], belowCriticalDistance[l], x[l], y[l], lx[l], ly[l], m0[l], m1[l], m2[l], m3[l], m4[l], nonParticleDiscriminationScore[l]));
             this.fntdParticles[i][j][k].lastElement().setIndex(i, j, k, this.fntdParticles[i][j][k].size()-1);
            }
          }
        }
  }

 /**
  * Returns an object that shares ft's particle array (see the copy constructor), not an
  * independent copy.
  */
 public static FNTDtracks duplicate(FNTDtracks ft) throws FNTDexception
  {
   return new FNTDtracks(ft);
  }

 /**
  * With no particles this returns 16 rows of one zero each, while the instance method returns 24
  * rows, so callers cannot rely on the row count in that case.
  */
 public static double[][] getProperties(ImagePlus imp, FNTDtracks ft, double radius, boolean noGauss, boolean gaussWithOffset)
  {
   if(ft.getTotalNumberOfParticles() == 0)
    {
     System.out.println("No tracks left...");
     return new double[16][1];
    }
   return ft.getProperties(imp, radius, noGauss, gaussWithOffset);
  }

 /**
  * Returns 24 parallel rows with one column per measured particle, planes appended in channel,
  * frame, slice order. Rows 0 to 7 hold channel, frame, slice, track number, particle number, flag
  * and stored x and y. Rows 8 to 12 hold ROI area, summed intensity, max, centre pixel and min.
  * Rows 13 and 14 hold the intensity-weighted centroid relative to the box centre, 15 to 17 the
  * square roots of the second central moments, and 18 to 23 the Gaussian amplitude, x and y shift,
  * x and y width and offset.
  */
 public double[][] getProperties(ImagePlus orgImp, double radius, boolean noGauss, boolean gaussWithOffset)
  {
   System.out.println("CALCULATING TRACKSPOT PROPERTIES");
   int nX = orgImp.getWidth();
   int nY = orgImp.getHeight();
   int nSlices = orgImp.getNSlices();
   int nFrames = orgImp.getNFrames();
   int nChannels = orgImp.getNChannels();
   // Measurements read a duplicate of the stack, so ROIs set on its processors do not touch the
   // input image.
   ImageStack is = orgImp.duplicate().getImageStack();
   // One ROI per particle in vector order, so ROI l lines up with entry l of the per-plane getters
   // used below.
   Vector [][][] rois = this.toROIs(radius);
   int nData = 24;
   double[][] allResults = new double[nData][];
   double[][] tmpResults = new double[nData][];
   double progressCurrent = 0.0;
   double progressTotal = nChannels*nFrames*nSlices;
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
        {
         // Planes of the image beyond the particle array's dimensions are skipped, and so is their
         // progress update.
         if(i >= rois.length || j >= rois[0].length || k >= rois[0][0].length)
           continue;
         int nFits = 0;
         int nFitFails = 0;
         // Planes without particles add no columns; if no plane has any, every row of the result
         // stays null.
         if(!rois[i][j][k].isEmpty())
          {
           // This converts 0-based channel/frame/slice into the 1-based stack index in ImageJ's
           // order, with channels varying fastest, then slices, then frames.
           int sliceIndex = orgImp.getStackIndex(i+1, k+1, j+1);
           ImageProcessor ip = is.getProcessor(sliceIndex);
           // Getters take (slice, frame, channel), hence k, j, i.
           double[] x = this.getX(k, j, i);
           double[] y = this.getY(k, j, i);
           int[] trackNo = this.getTrackNo(k, j, i);
           int[] particleNo = this.getParticleNo(k, j, i);
           double[] belowCriticalDistance = this.getBelowCriticalDistanceAsDouble(k, j, i);
           double[][] newResults = new double[nData][rois[i][j][k].size()];
           for(int l = 0; l < rois[i][j][k].size(); l++)
            {
             newResults[0][l] = i + 1.0;                                 // = Channel
             newResults[1][l] = j + 1.0;                                 // = Frame
             newResults[2][l] = k + 1.0;                                 // = Slice
             newResults[3][l] = trackNo[l];                              // = Track No
             newResults[4][l] = particleNo[l];                           // = Particle No
             newResults[5][l] = belowCriticalDistance[l];                // = Below critical distance flag
             newResults[6][l] = x[l];                                    // = x (coordinate from tracks)
             newResults[7][l] = y[l];                                    // = y (coordinate from tracks)
             ip.setRoi((Roi) rois[i][j][k].get(l));
             ImageStatistics imageStatistics = ip.getStatistics();
             newResults[9][l] = imageStatistics.mean;
             newResults[10][l] = imageStatistics.max;
             newResults[12][l] = imageStatistics.min;
             Rectangle r = ((Roi) rois[i][j][k].get(l)).getBounds();
             int[] center = {
                             (int) Math.round(r.getCenterX()),
                             (int) Math.round(r.getCenterY())
                            };
             // Pixel at the rounded centre of the ROI's bounding box, e.g. a box at x 10 with
             // width 6 gives x 13.
             newResults[11][l] = ip.getPixelValue(center[0], center[1]);
             newResults[8][l] = imageStatistics.area;
             // Mean times area gives the summed intensity over the ROI; mean 10 over area 28
             // stores 280.
             newResults[9][l] *= newResults[8][l];
             ImageProcessor mask = ((Roi) rois[i][j][k].get(l)).getMask();
             // Sized for the whole bounding box; only the first nValues entries are filled, one
             // per mask pixel inside the image.
             double[] xFit = new double[r.height*r.width];
             double[] yFit = new double[r.height*r.width];
             double[] valueFit = new double[r.height*r.width];
             int nValues = 0;
             double M00 = 0.0;
             double M10 = 0.0;
             double M01 = 0.0;
             double m11 = 0.0;
             double m20 = 0.0;
             double m02 = 0.0;
             // Box centre measured from the box corner, e.g. 3 for a width of 6.
             double rel_center_x = r.getCenterX() - r.x;
             double rel_center_y = r.getCenterY() - r.y;
             // Visits each box pixel whose mask value is non-zero and whose image coordinates fall
             // inside the image; pixels outside the image are left out of the moments and the fit.
             for(int m = 0; m < r.height; m++)
               for(int n = 0; n < r.width; n++)
                 if(mask.getPixel(m, n) != 0)
                   if(m + r.x >= 0 && m + r.x < nX && n + r.y >= 0 && n + r.y < nY)
                    {
                     // Coordinates relative to the box centre, taken at the middle of the pixel:
                     // with width 6, m = 0 gives -2.5 and m = 5 gives 2.5.
                     xFit[nValues] = ((m-rel_center_x)+0.5);
                     yFit[nValues] = ((n-rel_center_y)+0.5);
                     valueFit[nValues] = (ip.getPixelValue(m+r.x, n+r.y));
                     M00 = M00 + valueFit[nValues];
                     M10 = M10 + xFit[nValues] * valueFit[nValues];
                     M01 = M01 + yFit[nValues] * valueFit[nValues];
                     nValues = nValues + 1;
                    }
             // Dividing by the total intensity M00 yields the intensity-weighted centroid; a total
             // of zero gives non-finite values by floating-point division.
             M10 /= M00;
             M01 /= M00;
             newResults[13][l] = M10;
             newResults[14][l] = M01;
             // Second moments about that centroid, weighted by intensity and normalised by M00
             // below.
             for(int m = 0; m < nValues; m++)
              {
               m11 = m11 + (xFit[m]-M10) * (yFit[m]-M01) * valueFit[m];
               m20 = m20 + (xFit[m]-M10) * (xFit[m]-M10) * valueFit[m];
               m02 = m02 + (yFit[m]-M01) * (yFit[m]-M01) * valueFit[m];
              }
             m20 /= M00;
             m02 /= M00;
             m11 /= M00;
             // Rows 15 to 17 hold square roots, so a negative mixed moment m11 gives NaN in row
             // 17.
             newResults[15][l] = Math.sqrt(m20);
             newResults[16][l] = Math.sqrt(m02);
             newResults[17][l] = Math.sqrt(m11);
             // Six samples are required because the fit has up to six parameters; with fewer
             // samples, or with noGauss, the fit rows are zeroed.
             if(nValues < 6 || noGauss)
              {
               newResults[18][l] = 0;
               newResults[19][l] = 0;
               newResults[20][l] = 0;
               newResults[21][l] = 0;
               newResults[22][l] = 0;
               newResults[23][l] = 0;
              }
             else
              {
               // Start values: amplitude from the ROI maximum, centre from the centroid, widths
               // from the moment widths, and offset from the ROI minimum.
               double start_I = newResults[10][l]; // max
               double start_shift_x = newResults[13][l]; // x
               double start_shift_y = newResults[14][l]; // y
               double start_s_x = newResults[15][l]; // sx
               double start_s_y = newResults[16][l]; // sy
               double start_offset = newResults[12][l]; // min
               double[] start;
               // With an offset the parameter vector has six entries, otherwise five; the result
               // is read back in the same order.
               if(gaussWithOffset)
                 start = new double[]
                 {
                  start_I,
                  start_shift_x,
                  start_shift_y,
                  start_s_x,
                  start_s_y,
                  start_offset
                 };
               else
                 start = new double[]
                 {
                  start_I,
                  start_shift_x,
                  start_shift_y,
                  start_s_x,
                  start_s_y
                 };
               // Only the first nValues entries of the fit arrays are filled.
               TwoDGaussProblem tdgp = new TwoDGaussProblem(Arrays.copyOf(xFit, nValues), Arrays.copyOf(yFit, nValues), Arrays.copyOf(valueFit, nValues), start, new int[]
                 {
                  100,
                  1000
                 }, gaussWithOffset);
               try
                {
                 // Counted before fitting, so nFits includes failed attempts.
                 nFits++;
                 LeastSquaresOptimizer.Optimum opt = tdgp.fit2dGauss();
                 double[] optimalValues = opt.getPoint().toArray();
                 newResults[18][l] = optimalValues[0];
                 newResults[19][l] = optimalValues[1];
                 newResults[20][l] = optimalValues[2];
                 // Widths are stored as magnitudes; without an offset, row 23 is 0.
                 newResults[21][l] = Math.abs(optimalValues[3]);
                 newResults[22][l] = Math.abs(optimalValues[4]);
                 newResults[23][l] = (gaussWithOffset ? optimalValues[5] : 0);
                }
               catch(Exception e)
                {
                 // Any exception from the fit zeroes this particle's fit rows and is counted, so
                 // one failure does not stop the plane.
                 nFitFails++;
                 newResults[18][l] = 0;
                 newResults[19][l] = 0;
                 newResults[20][l] = 0;
                 newResults[21][l] = 0;
                 newResults[22][l] = 0;
                 newResults[23][l] = 0;
                }
              }
            }
           // Printed once per plane, and only when at least one fit failed.
           if(nFits > 0 && nFitFails > 0)
             System.out.println("Warning: " + nFitFails + " out of " + nFits + " Gaussian fit failed for frame.");
           // Appends this plane's columns to each row by copying into a new array, so every append
           // copies all earlier columns again.
           for(int l = 0; l < nData; l++)
             if(allResults[l] != null)
              {
               tmpResults[l] = new double[allResults[l].length + newResults[l].length];
               System.arraycopy(allResults[l], 0, tmpResults[l], 0, allResults[l].length);
               System.arraycopy(newResults[l], 0, tmpResults[l], allResults[l].length, newResults[l].length);
               allResults[l] = tmpResults[l];
              }
             else
               allResults[l] = newResults[l];
          }
         FNTDprogress.updateProgress(progressCurrent/progressTotal);
         progressCurrent++;
        }
   FNTDprogress.updateProgress(1.0);
   System.out.println("");
   return allResults;
  }
//
// Linking
////

 public static FNTDtracks linkParticles(FNTDtracks ft, int linkrange, int displacement, double radius, double WeightDistance, double WeightIntensity, double WeightVelocity, double WeightAngle, double max_angle, int angle_history, boolean relink, double relink_cost, double relink_distance) throws FNTDexception
  {
   // Links an object that shares ft's particle array, so ft's particles are relinked and
   // renumbered too.
   FNTDtracks ftNew = FNTDtracks.duplicate(ft);
   ftNew.linkParticles(linkrange, displacement, radius, WeightDistance, WeightIntensity, WeightVelocity, WeightAngle, max_angle, angle_history, relink, relink_cost, relink_distance);
   return ftNew;
  }

 /**
  * Returns true on both paths.
  */
 public boolean linkParticles(int linkrange, int displacement, double radius, double WeightDistance, double WeightIntensity, double WeightVelocity, double WeightAngle, double max_angle, int angle_history, boolean relink, double relink_cost, double relink_distance)
  {
   if(IJ.getInstance() == null)
     System.out.println("LINKING PARTICLES");
   // With a single slice there is nothing to link across, so each particle gets its own track
   // number, counting up from 1 in channel, frame and position order; nextTrackNo is left
   // unchanged.
   if(this.isSingleSlice())
    {
     System.out.println("\n Single slice data found - interpreting all trackspots as tracks.\n");
     int nChannels = this.getNChannels();
     int nFrames = this.getNFrames();
     int nSlices = this.getNSlices();
     int trackNo = 1;
     for(int i = 0; i < nChannels; i++)
       for(int j = 0; j < nFrames; j++)
         for(int k = 0; k < nSlices; k++)
           for(FNTDParticle p : this.fntdParticles[i][j][k])
             p.trackNo = trackNo++;
     return (true);
    }
   FNTDlinkerOptions lo = new FNTDlinkerOptions();
   lo.linkrange = linkrange;
   lo.radius = (float) radius;
   lo.displacement = displacement;
   lo.relink_cost_factor = (float) relink_cost;
   lo.relink_distance = (float) relink_distance;
   lo.l_d = (float) WeightDistance;
   lo.l_i = (float) WeightIntensity;
   lo.l_v = (float) WeightVelocity;
   lo.l_a = (float) WeightAngle;
   lo.max_angle = (float) max_angle;
   lo.angle_history = angle_history;
   // fntdParticles[channel][frame] is the slice array of one stack, so each stack is linked
   // separately by a new linker and links never cross frames or channels.
   for(Vector<FNTDParticle> [][] f : this.fntdParticles)
     for(Vector<FNTDParticle> [] n : f)
       new FNTDParticleLinker().linkParticles(n, lo);
   // Renumbers tracks from the link fields set by the linker; this also sets the count printed
   // next.
   this.updateTracks();
   if(IJ.getInstance() == null)
     System.out.println("\n - Total tracks found: " + (this.getNTracks() - 1) + "\n");
   if(relink)
    {
     System.out.println("RELINKING TRACKS");
     IJ.showStatus("Relinking Tracks");
     int nChannels = this.getNChannels();
     int nFrames = this.getNFrames();
     // Track counter before relinking; its difference from the count after the second updateTracks
     // is the number of tracks merged.
     int old_length = this.getNTracks();
     double prog = 0;
     for(int i = 0; i < nChannels; i++)
       for(int j = 0; j < nFrames; j++)
        {
         // The progress fraction is divided by the frame count of the first channel.
         FNTDprogress.updateProgress(prog/this.fntdParticles[0].length);
         prog++;
         // Trajectories are rebuilt from the current track numbers of this stack and relinked
         // within its slice array.
         FNTDParticleLinker.reLinkTrajectories(this.toTrajectories(i, j), this.fntdParticles[i][j], lo);
        }
     FNTDprogress.updateProgress(1);
     this.updateTracks();
     System.out.println("\n - Tracks combined: " + (old_length - this.getNTracks()) + "\n");
     // Diagnostic output: dividing by 1048576 (2^20) converts bytes to mebibytes.
     long heapSize = Runtime.getRuntime().totalMemory();           // Get current size of heap in bytes
     String PID = ManagementFactory.getRuntimeMXBean().getName();
     long heapMaxSize = Runtime.getRuntime().maxMemory();          // Get maximum size of heap in bytes
     long heapFreeSize = Runtime.getRuntime().freeMemory();        // Get amount of free memory within the heap in bytes
     System.out.println("PID: " + PID + " | Mem: " + heapSize/1048576 + " MB total heap, " + heapMaxSize/1048576 + " MB max heap, " + heapFreeSize/1048576 + " MB free heap");
     System.out.println();
    }
   return (true);
  }

 public static FNTDtracks expandTrackLength(ImagePlus imp, FNTDtracks ft, double radius) throws FNTDexception
  {
   // Works on an object that shares ft's particle array, so particles added here also appear in
   // ft.
   FNTDtracks ftNew = FNTDtracks.duplicate(ft);
   ftNew.expandTrackLength(imp, radius);
   return ftNew;
  }

 /**
  * Counts the particles in each stack before and after the linker adds new ones and prints the
  * difference; radius is truncated to an int, so 2.7 becomes 2.
  */
 private void expandTrackLength(ImagePlus imp, double radius)
  {
   int nChannels = this.getNChannels();
   int nFrames = this.getNFrames();
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
      {
       int length0 = 0;
       int length1 = 0;
       for(Vector<FNTDParticle> sliceParticles : this.fntdParticles[i][j])
         length0 += sliceParticles.size();
       FNTDParticleLinker.expandTrackLength(imp, this.toTrajectories(i, j), this.fntdParticles[i][j], (int) radius);
       for(Vector<FNTDParticle> sliceParticles : this.fntdParticles[i][j])
         length1 += sliceParticles.size();
       System.out.println("Particles added: " + (length1-length0));
      }
  }

 public static CellHitStatistics CalculateHitStatistics(FNTDtracks ft,
                                                        ImagePlus cell_stack,
                                                        double [][] tracks,
                                                        double[] voxel_dim,
                                                        double [] FNTD_surface,
                                                        double [] FNTD_cell_surface,
                                                        int channel,
                                                        int frame,
                                                        boolean Draw) throws FNTDexception
  {
   // The copy is used only to call the instance method; the statistics come from cell_stack and
   // the tracks array, not from the particles.
   FNTDtracks ftNew = FNTDtracks.duplicate(ft);
   return ftNew.CalculateHitStatistics(cell_stack, tracks, voxel_dim, FNTD_surface, FNTD_cell_surface, channel, frame, Draw);
  }

 private CellHitStatistics CalculateHitStatistics(ImagePlus cell_stack,
                                                 double [][] tracks,
                                                 double[] voxel_dim,
                                                 double [] FNTD_surface,
                                                 double [] FNTD_cell_surface,
                                                 int channel,
                                                 int frame,
                                                 boolean Draw) throws FNTDexception
 {
  if(IJ.getInstance() == null)
    System.out.println("CELL HIT STATISTICS");
  // Builds the statistics object and runs it for one channel and frame, drawing only when Draw is
  // set.
  CellHitStatistics CHS = new CellHitStatistics(cell_stack,
                                                tracks,
                                                voxel_dim,
                                                FNTD_surface,
                                                FNTD_cell_surface);
  CHS.CalculateHitStatistics(channel, frame, Draw);
  return CHS;
 }

 /**
  * Numbers all particles from 1 across the whole object in channel, frame, slice and position
  * order, and derives track numbers from the link fields.
  */
 public void updateTracks()
  {
   int nChannels = this.getNChannels();
   int nFrames = this.getNFrames();
   int nSlices = this.getNSlices();
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
         for(FNTDParticle p : this.fntdParticles[i][j][k])
          {
           // Both numbers are cleared first, so a predecessor that has not yet been visited reads
           // as 0 instead of a stale number.
           p.trackNo = 0;
           p.particleNo = 0;
          }
   // Track numbers start at 1, and 0 means unassigned. After this method nextTrackNo is one more
   // than the last track number assigned.
   this.nextTrackNo = 1;
   int index = 1;
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
         for(FNTDParticle p : this.fntdParticles[i][j][k])
          {
           p.particleNo = (index++);
           // A particle with a predecessor takes that particle's track number, looked up in the
           // same channel and frame; this works because slices are walked upward, so a predecessor
           // in a lower slice is already numbered. Example: A in slice 0 linked to B in slice 1
           // linked to C in slice 2 gives A the new number 1, since it has only a successor, and B
           // and C then inherit 1.
           if(p.prev_index > -1 && p.prev_slice > -1)
             p.trackNo = this.fntdParticles[i][j][p.prev_slice].elementAt(p.prev_index).trackNo;
           else
            if(p.next_index > -1 && p.next_slice > -1)
            {p.trackNo = this.nextTrackNo;
             this.nextTrackNo++;
            }
            else
              p.trackNo = 0;
          }
  }

 /**
  * Applies toDefault to every particle; every cell must be non-null.
  */
 public void resetTracks()
  {
   int nChannels = this.getNChannels();
   int nFrames = this.getNFrames();
   int nSlices = this.getNSlices();
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
         for(FNTDParticle p : this.fntdParticles[i][j][k])
          {
           p.toDefault();
          }
  }

 private boolean arrayInitilized()
  {
   return (this.fntdParticles != null);
  }

 /**
  * Arguments come in (slice, frame, channel) order, the reverse of the array's index order.
  */
 private boolean memberInitilized(int iSlice, int jFrame, int kChannel)
  {
   if(this.withinBounds(iSlice, jFrame, kChannel))
     return (this.fntdParticles[kChannel][jFrame][iSlice] != null);
   else
     return (false);
  }

 /**
  * Checks against the dimensions of the first channel and frame for every cell.
  */
 private boolean withinBounds(int iSlice, int jFrame, int kChannel)
  {
   int nSlices = this.getNSlices();
   int nFrames = this.getNFrames();
   int nChannels = this.getNChannels();
   return (iSlice >= 0 && iSlice < nSlices && jFrame >= 0 && jFrame < nFrames && kChannel >= 0 && kChannel < nChannels);
  }

 /**
  * Returns the live vector, not a copy, so edits to it change this object; null when the array or
  * cell is missing or an index is out of range.
  */
 public Vector<FNTDParticle> getTracks(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   return this.fntdParticles[kChannel][jFrame][iSlice];
  }

 /**
  * Like the other per-plane getters, this returns one entry per particle in vector order, or null
  * under the same conditions as getTracks.
  */
 public int[] getTrackNo(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   int[] res = new int[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).trackNo;
   return res;
  }

 public int[] getParticleNo(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   int[] res = new int[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).particleNo;
   return res;
  }

 public double[] getX(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).iX;
   return res;
  }

 public double[] getY(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).iY;
   return res;
  }

 public double[] getLx(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).lx;
   return res;
  }

 public double[] getLy(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).ly;
   return res;
  }

 public double[] getM0(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m0;
   return res;
  }

 public double[] getM1(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m1;
   return res;
  }

 public double[] getM2(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m2;
   return res;
  }

 public double[] getM3(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m3;
   return res;
  }

 public double[] getM4(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).m4;
   return res;
  }

 public double[] getScore(int iSlice, int jFrame, int kChannel)
  {
   if
    (
     !this.arrayInitilized()
     ||
     !this.memberInitilized(iSlice, jFrame, kChannel)
     ||
     !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   double[] res = new double[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).nonParticleDiscriminationScore;
   return res;
  }

 public boolean[] getBelowCriticalDistance(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (null);
   boolean[] res = new boolean[this.fntdParticles[kChannel][jFrame][iSlice].size()];
   for(int i = 0; i < this.fntdParticles[kChannel][jFrame][iSlice].size(); i++)
     res[i] = this.fntdParticles[kChannel][jFrame][iSlice].elementAt(i).belowCriticalDistance;
   return res;
  }

 /**
  * Needs an existing cell: when the boolean getter returns null, reading its length throws.
  */
 public double[] getBelowCriticalDistanceAsDouble(int iSlice, int jFrame, int kChannel)
  {
   boolean[] belowCriticalDistance = this.getBelowCriticalDistance(iSlice, jFrame, kChannel);
   double[] bCDasDouble = new double[belowCriticalDistance.length];
   for(int i = 0; i < belowCriticalDistance.length; i++)
     bCDasDouble[i] = belowCriticalDistance[i] ? 1.0 : 0.0;
   return bCDasDouble;
  }

 /**
  * 0 before updateTracks has run; afterwards one more than the highest track number it assigned,
  * so getNTracks() - 1 counts the tracks.
  */
 public int getNTracks()
  {
   return this.nextTrackNo;
  }

 /**
  * Taken from the first channel's first frame, so at least one channel and one frame must exist.
  */
 public int getNSlices()
  {
   if(this.arrayInitilized())
     return this.fntdParticles[0][0].length;
   else
     return 0;
  }

 public int getNFrames()
  {
   if(this.arrayInitilized())
     return this.fntdParticles[0].length;
   else
     return 0;
  }

 public int getNChannels()
  {
   if(this.arrayInitilized())
     return this.fntdParticles.length;
   else
     return 0;
  }

 public int getNumberOfParticles(int iSlice, int jFrame, int kChannel)
  {
   if
   (
    !this.arrayInitilized()
    ||
    !this.memberInitilized(iSlice, jFrame, kChannel)
    ||
    !this.withinBounds(iSlice, jFrame, kChannel)
   )
     return (0);
   return (this.fntdParticles[kChannel][jFrame][iSlice].size());
  }

 /**
  * Walks every cell, so all cells must be non-null.
  */
 public int getTotalNumberOfParticles()
  {
   if(this.arrayInitilized())
    {
     int totalNumberOfParticles = 0;
     for(int i = 0; i < this.getNSlices(); i++)
       for(int j = 0; j < this.getNFrames(); j++)
         for(int k = 0; k < this.getNChannels(); k++)
           totalNumberOfParticles += this.fntdParticles[k][j][i].size();
     return totalNumberOfParticles;
    }
   else
     return 0;
  }

 public int getTotalNumberBelowCriticalDistance()
  {
   if(this.arrayInitilized())
    {
     int totalNumberBelowCriticalDistance = 0;
     for(int i = 0; i < this.getNSlices(); i++)
       for(int j = 0; j < this.getNFrames(); j++)
         for(int k = 0; k < this.getNChannels(); k++)
           for(FNTDParticle p : this.fntdParticles[k][j][i])
             if(p.belowCriticalDistance)
               totalNumberBelowCriticalDistance++;
     return totalNumberBelowCriticalDistance;
    }
   else
     return 0;
  }

 public boolean isSingleSlice()
  {
   return this.getNSlices() == 1;
  }

 /**
  * Flags both particles of any pair in the same plane whose distance is at most criticalDistance.
  * Example: (0,0) and (3,4) are 5 apart, so both are flagged for criticalDistance 5 but not for
  * 4.9. This method only sets flags, so flags from earlier calls or input data stay, and every
  * pair is compared, at n(n-1)/2 checks per plane.
  */
 public void checkCriticalDistance(double criticalDistance)
  {
   for(int i = 0; i < this.getNChannels(); i++)
     for(int j = 0; j < this.getNFrames(); j++)
       for(int k = 0; k < this.getNSlices(); k++)
        {
         // Getters take (slice, frame, channel), hence k, j, i, while the writes below index
         // [i][j][k].
         int n = this.getNumberOfParticles(k, j, i);
         if(n > 0)
          {
           double[] x = this.getX(k, j, i);
           double[] y = this.getY(k, j, i);
           for(int l = 0; l < x.length-1; l++)
             for(int m = l+1; m < x.length; m++)
               if(Math.sqrt((x[l] - x[m]) * (x[l] - x[m]) + (y[l] - y[m]) * (y[l] - y[m])) <= criticalDistance)
                {
                 this.fntdParticles[i][j][k].get(l).belowCriticalDistance = true;
                 this.fntdParticles[i][j][k].get(m).belowCriticalDistance = true;
                }
          }
        }
  }

 public static double[][] toArray(FNTDtracks ft)
  {
   return ft.toArray();
  }

 /**
  * Rows 0 to 15 are slice, frame, channel (1-based), track number, particle number, flag as 0 or
  * 1, x, y, lx, ly, m0 to m4 and score, the parameter order of fromData. getProperties puts
  * channel first instead, and the public 16-argument constructor lists the flag before the track
  * and particle numbers.
  */
 public double[][] toArray()
  {
   int nSlices = this.getNSlices();
   int nFrames = this.getNFrames();
   int nChannels = this.getNChannels();
   double[][] array = new double[16][this.getTotalNumberOfParticles()];
   int index = 0;
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
         for(FNTDParticle p : this.fntdParticles[i][j][k])
          {
           array[0][index] = (k + 1.0);
           array[1][index] = (j + 1.0);
           array[2][index] = (i + 1.0);
           array[3][index] = (p.trackNo);
           array[4][index] = (p.particleNo);
           array[5][index] = (p.belowCriticalDistance ? 1.0 : 0.0);
           array[6][index] = p.iX;
           array[7][index] = p.iY;
           array[8][index] = p.lx;
           array[9][index] = p.ly;
           array[10][index] = p.m0;
           array[11][index] = p.m1;
           array[12][index] = p.m2;
           array[13][index] = p.m3;
           array[14][index] = p.m4;
           array[15][index] = p.nonParticleDiscriminationScore;
           index++;
          }
   return array;
  }

 /**
  * Builds an oval of diameter 2·radius centred on each particle, e.g. radius 3 at (20,15) gives a
  * box at (17,12) of size 6. A particle with x or y equal to 0 gets an empty ROI instead, which
  * keeps ROI l aligned with particle l. Cells without particles get empty vectors.
  */
 private Vector [][][] toROIs(double radius)
  {
   if(!this.arrayInitilized())
     return null;
   int nSlices = this.getNSlices();
   int nFrames = this.getNFrames();
   int nChannels = this.getNChannels();
   Vector rois[][][] = new Vector[nChannels][nFrames][nSlices];
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
        {
         rois[i][j][k] = new Vector<Roi>();
         double[] x = this.getX(k, j, i);
         double[] y = this.getY(k, j, i);
         // x is null only for a null cell, which then keeps an empty ROI vector.
         if(x != null)
           for(int l = 0; l < x.length; l++)
            {
             if(x[l] != 0 && y[l] != 0)
               rois[i][j][k].add(new OvalRoi(x[l]-radius, y[l]-radius, 2.0*radius, 2.0*radius));
             else
               rois[i][j][k].add(new OvalRoi(0, 0, 0, 0));
            }
        }
   return rois;
  }

 /**
  * Groups the particles of one channel and frame that have a track number above 0 by that number.
  * Trajectories appear in the order their first particle is met, slice upward, and each one
  * collects its particles in that order; untracked particles are left out.
  */
 public Vector<Trajectory> toTrajectories(int kChannel, int jFrame)
  {
   Vector<Trajectory> trajectories = new Vector<Trajectory>();
   Vector<Integer> trackNos = new Vector<Integer>();
   for(int i = 0; i < this.getNSlices(); i++)
     for(FNTDParticle p : this.fntdParticles[kChannel][jFrame][i])
       if(p.trackNo > 0)
       {
         // trackNos mirrors trajectories by position, so indexOf finds the matching trajectory.
         if(!trackNos.contains(p.trackNo))
          {
           trackNos.add(p.trackNo);
           trajectories.add(new Trajectory(p.trackNo));
          }
         trajectories.elementAt(trackNos.indexOf(p.trackNo)).addParticle(p);
       }
   return trajectories;
  }

 /**
  * Returns a duplicate of the mask built by the instance method.
  */
 public static ImagePlus toMask(ImagePlus imp, FNTDtracks ft, double radius, double criticalDistance)
  {
   return new Duplicator().run(ft.toMask(imp, radius, criticalDistance));
  }

 private ImagePlus toMask(ImagePlus imp, double radius, double criticalDistance)
  {
   Vector rois[][][] = this.toROIs(radius);
   // The mask has one 8-bit slice per image plane of the input, in the input's channels, slices
   // and frames. Plane selection below is 1-based.
   ImagePlus resImp = NewImage.createByteImage("Mask", imp.getWidth(), imp.getHeight(), imp.getImageStackSize(), 1);
   // Gives the mask the input's channel, slice and frame layout, so setZ, setT and setC select the
   // matching plane.
   resImp.setDimensions(imp.getNChannels(), imp.getNSlices(), imp.getNFrames());
   // Loops over the particle array's dimensions, which must not exceed the image's.
   for(int i = 0; i < rois.length; i++)
     for(int j = 0; j < rois[0].length; j++)
       for(int k = 0; k < rois[0][0].length; k++)
        {
         if(rois[i][j][k].size() != 0)
          {
           resImp.setZ(k+1);
           resImp.setT(j+1);
           resImp.setC(i+1);
           ImageProcessor ip = resImp.getProcessor();
           ip.setValue(255);
           // Only particles not flagged as below the critical distance are filled with 255;
           // flagged ones stay unmarked.
           for(int l = 0; l < rois[i][j][k].size(); l++)
             if(!this.fntdParticles[i][j][k].get(l).belowCriticalDistance)
              {
               Roi curRoi = (Roi) rois[i][j][k].get(l);
               // The fill uses a new oval built from the ROI's integer bounding box.
               OvalRoi or = new OvalRoi(curRoi.getBounds().x, curRoi.getBounds().y, curRoi.getBounds().width, curRoi.getBounds().height);
               ip.setRoi(or);
               ip.fill(or);
              }
           // Writes the filled processor back to the currently selected plane.
           resImp.setProcessor(ip);
          }
         System.out.println("Did slice " + Integer.toString(k+1) + ", frame " + Integer.toString(j+1) + ", channel " + Integer.toString(i+1)+ ".");
        }
   return resImp;
  }

 /**
  * Collects the particles of one track, with running means of m0, m2, lx and ly and the range of
  * slices it covers.
  */
 public static class Trajectory
  {
   /**
    * Sentinels: start is above and stop below any slice, so the first added particle sets both.
    */
   public int start_slice = Integer.MAX_VALUE;
   public int stop_slice = -1;
   public Vector<FNTDParticle> existing_particles;
   public double lx = 0.0;
   public double ly = 0.0;
   public double m0 = 0.0;
   public double m2 = 0.0;

   int length = 0;
   int serial_number;

   /**
    * Keeps the given vector as its particle list and needs it non-empty, since lastElement and
    * firstElement throw otherwise. length is last slice minus first slice, without the +1 used in
    * addParticle, and the slice range and serial_number keep their defaults. m0 and m2 are
    * averaged over all particles, while lx and ly are summed over all of them and divided by one
    * less than the count; a single particle keeps its own values.
    */
   public Trajectory(Vector <FNTDParticle> particles)
    {
     existing_particles = particles;
     length = existing_particles.lastElement().slice - existing_particles.firstElement().slice;
     for(FNTDParticle p : particles)
      {
       m0 += p.m0;
       m2 += p.m2;
       lx += p.lx;
       ly += p.ly;
      }
     if(particles.size() > 1)
      {
       m0 /= particles.size();
       m2 /= particles.size();
       lx /= (particles.size() - 1);
       ly /= (particles.size() - 1);
      }
    }

   public Trajectory(int serial_number)
    {
     this.existing_particles = new Vector<FNTDParticle>();
     this.length = 0;
     this.serial_number = serial_number;
    }

   /**
    * Updates the means incrementally: m0 and m2 average over all particles, so values 2 then 4
    * give 2 then 3. lx and ly are set to 0 for the first particle and then averaged over the later
    * ones only, so lx values 5, 7 and 9 give 0, 7 and then 8. length is the inclusive slice span.
    */
   public void addParticle(FNTDParticle p)
    {
     this.existing_particles.add(p);
     m0 = (m0 * (existing_particles.size() - 1) + p.m0) / (existing_particles.size());
     m2 = (m2 * (existing_particles.size() - 1) + p.m2) / (existing_particles.size());
     if(existing_particles.size() == 1)
      {
       lx = 0;
       ly = 0;
      }
     else
      {
       lx = (lx * (existing_particles.size() - 2) + p.lx) / (existing_particles.size() - 1);
       ly = (ly * (existing_particles.size() - 2) + p.ly) / (existing_particles.size() - 1);
      }
     if(p.slice > stop_slice)
       stop_slice = p.slice;
     if(p.slice < start_slice)
       start_slice = p.slice;
     this.length = this.stop_slice - this.start_slice + 1;
    }
  }

 //
 // Saving/loading object
 ////

 public static void save(FNTDtracks ft, String filename) throws FileNotFoundException, IOException
  {
   ft.save(filename);
  }

 /**
  * Writes the channel, frame and slice counts, then for every cell, with slice outermost and
  * channel innermost, the particle count followed by each particle object; load reads in the same
  * order. The array must be non-empty and every cell non-null.
  */
 public void save(String filename) throws FileNotFoundException, IOException
  {
   FileOutputStream fout = new FileOutputStream(filename);
   try
    {
     ObjectOutputStream oos = new ObjectOutputStream(fout);
     int nK = this.fntdParticles[0][0].length;
     int nJ = this.fntdParticles[0].length;
     int nI = this.fntdParticles.length;
     oos.writeInt(nI);
     oos.writeInt(nJ);
     oos.writeInt(nK);
     for(int k = 0; k < nK; k++)
       for(int j = 0; j < nJ; j++)
         for(int i = 0; i < nI; i++)
          {
           int nL = this.fntdParticles[i][j][k].size();
           oos.writeInt(nL);
           for(int l = 0; l < nL; l++)
            {
             oos.writeObject(this.fntdParticles[i][j][k].get(l));
            }
          }
     // Closing the object stream also closes fout; the close in finally covers the case where
     // writing threw.
     oos.close();
    }
   finally
    {
     fout.close();
    }
  }

 /**
  * Reads the layout written by save and restores each particle's index with setIndex, since that
  * position follows from where the particle is placed.
  */
 public Vector<FNTDParticle> [][][] load(String filename) throws FileNotFoundException, IOException, ClassNotFoundException
  {
   FileInputStream fin = new FileInputStream(filename);
   try
    {
     ObjectInputStream ois = new ObjectInputStream(fin);
     // Deserialization is limited to classes in the fntd and mosaic packages and their
     // subpackages, plus classes directly in java.lang and java.util; any other class is rejected.
     ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("fntd.**;mosaic.**;java.lang.*;java.util.*;!*"));
     int nI = ois.readInt();
     int nJ = ois.readInt();
     int nK = ois.readInt();
     long cells = (long) nI * nJ;
     // Rejects negative counts and sizes the file cannot hold: every cell stores at least a 4-byte
     // count, so a 1000-byte file allows at most 250 cells. The products are taken as long so they
     // cannot overflow int.
     if(nI < 0 || nJ < 0 || nK < 0 || cells > Integer.MAX_VALUE || cells * nK > fin.getChannel().size() / 4)
      {
       ois.close();
       fin.close();
       throw new StreamCorruptedException("Invalid dimensions in track file " + filename);
      }
     // Allocated only after the check, so corrupt counts cannot request an oversized array.
     Vector<FNTDParticle> ft[][][] = new Vector[nI][nJ][nK];
     for(int k = 0; k < nK; k++)
       for(int j = 0; j < nJ; j++)
         for(int i = 0; i < nI; i++)
          {
           int nL = ois.readInt();
           ft[i][j][k] = new Vector<FNTDParticle>();
           for(int l = 0; l < nL; l++)
            {
             ft[i][j][k].add((FNTDParticle) ois.readObject());
             ft[i][j][k].lastElement().setIndex(i, j, k, ft[i][j][k].size()-1);
            }
          }
     ois.close();
     fin.close();
     return ft;
    }
   finally
    {
     fin.close();
    }
  }

 //
 // Merging routine (for single-frame inputs)
 ////

 public static FNTDtracks combineFrames(int nX, int nY, Object[] fts)
  {
   // Each element must be an FNTDtracks, or the cast throws ClassCastException.
   FNTDtracks[] ftsConv = new FNTDtracks[fts.length];
   for(int i = 0; i < fts.length; i++)
     ftsConv[i] = (FNTDtracks) fts[i];
   return combineFrames(nX, nY, ftsConv);
  }

 /**
  * Merge single-frame, single-channel FNTDtracks objects into one object with one frame per input.
  * @param nX          number of frames in x-direction
  * @param nY          number of frames in y-direction
  * @param fts         frames (sorted in detection order)
  */
 public static FNTDtracks combineFrames(int nX, int nY, FNTDtracks[] fts)
  {
   // Each input's first channel and frame becomes one frame of a new one-channel object, in input
   // order, and the slice arrays are shared with the inputs rather than copied. nX and nY only
   // gate the input count, which must be a multiple of nX*nY: with 2 by 3, 12 inputs pass and 8
   // return null, and a zero product makes the modulo throw.
   int nZ_org = fts.length;
   if(nZ_org%(nX*nY) != 0)
    {
     System.out.println("Combine frames: dimensions do not match!");
     return null;
    }
   for(FNTDtracks ft : fts)
    {
     if(ft.getNFrames() > 1)
      {
       System.out.println("Combine frames: multi-frame input given, aborting!");
       return null;
      }
     if(ft.getNChannels() > 1)
      {
       System.out.println("Combine frames: multi-channel input not supported, aborting!");
       return null;
      }
    }
   FNTDtracks resft = new FNTDtracks();
   // Frames may end up with different slice counts; getNSlices reports the first frame's count.
   resft.fntdParticles = new Vector[1][nZ_org][];
   for(int i = 0; i < nZ_org; i++)
     resft.fntdParticles[0][i] = fts[i].fntdParticles[0][0];
   return resft;
  }

 //
 // Tracklength filter
 ////

 public int getTotalNumberOfTracks()
  {
   int nSlices = this.getNSlices();
   int nFrames = this.getNFrames();
   int nChannels = this.getNChannels();
   // Counts distinct non-zero track numbers, with a linear contains check per particle.
   Vector<Integer> trackNos = new Vector<Integer>();
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
         for(FNTDParticle p : this.fntdParticles[i][j][k])
           if(p.trackNo != 0 && !trackNos.contains(p.trackNo))
             trackNos.add(p.trackNo);
   return trackNos.size();
  }

 /**
  * Largest track number, or 0 when nothing is tracked; filterTrackLength sizes its tables from it.
  */
 public int getMaxTracksNo()
  {
   int nSlices = this.getNSlices();
   int nFrames = this.getNFrames();
   int nChannels = this.getNChannels();
   int maxTrackNo = 0;
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
         for(FNTDParticle p : this.fntdParticles[i][j][k])
           maxTrackNo = Math.max(maxTrackNo, p.trackNo);
   return maxTrackNo;
  }

 public static FNTDtracks filterTrackLength(FNTDtracks ft, int minParticles, int minSlices)
  {
   // The copy constructor shares the particle array, so filtering also removes particles from ft.
   FNTDtracks resft = new FNTDtracks(ft);
   resft.filterTrackLength(minParticles, minSlices);
   return resft;
  }

 /**
  * Remove tracks with too few particles / slices.
  * @param minParticles       minimum number (0 = none)
  * @param minSlices          minimum number (0 = none)
  */
 public void filterTrackLength(int minParticles, int minSlices)
  {
   // Track numbers are taken to run from 1 up to this maximum, so track t uses table slot t - 1.
   int noTracks = this.getMaxTracksNo();
   int nSlices = this.getNSlices();
   int nFrames = this.getNFrames();
   int nChannels = this.getNChannels();
   // When either minimum is set, untracked particles (number 0) are dropped first; with both at 0
   // they are kept.
   if(minParticles > 0 | minSlices > 0)
    {
     for(int i = 0; i < nChannels; i++)
       for(int j = 0; j < nFrames; j++)
         for(int k = 0; k < nSlices; k++)
          {
           int nParticles = this.fntdParticles[i][j][k].size();
           Vector<FNTDParticle> noTrackAssigned = new Vector<FNTDParticle>();
           for(int l = 0; l < nParticles; l++)
           {
             if(this.fntdParticles[i][j][k].get(l).trackNo == 0)
               noTrackAssigned.add(this.fntdParticles[i][j][k].get(l));
           }
           // Removal happens after the scan, so the index loop does not skip elements while the
           // vector shrinks.
           this.fntdParticles[i][j][k].removeAll(noTrackAssigned);
          }
    }
   Vector<Integer> particleNoByTrack = new Vector<Integer>(noTracks);
   Vector<Integer> minSliceByTrack = new Vector<Integer>(noTracks);
   Vector<Integer> maxSliceByTrack = new Vector<Integer>(noTracks);
   for(int i = 0; i < noTracks; i++)
    {
     particleNoByTrack.add(0);
     // Initial minimum, replaced by the first smaller slice value; the maximum starts at 0.
     minSliceByTrack.add(10000);
     maxSliceByTrack.add(0);
    }
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
        {
         int nParticles = this.fntdParticles[i][j][k].size();
         for(int l = 0; l < nParticles; l++)
          {
           FNTDParticle p = this.fntdParticles[i][j][k].get(l);
           int trackNo = p.trackNo;
           if(trackNo > 0)
            {
             trackNo--;
             particleNoByTrack.set(trackNo, particleNoByTrack.get(trackNo) + 1);
             minSliceByTrack.set(trackNo, Math.min(p.slice, minSliceByTrack.get(trackNo)));
             maxSliceByTrack.set(trackNo, Math.max(p.slice, maxSliceByTrack.get(trackNo)));
            }
          }
         }
   Vector<Integer> remove = new Vector<Integer>();
   for(int i = 0; i < noTracks; i++)
     if(particleNoByTrack.get(i) < minParticles || maxSliceByTrack.get(i) - minSliceByTrack.get(i) + 1 < minSlices)
       remove.add(i+1);
   for(int i = 0; i < nChannels; i++)
     for(int j = 0; j < nFrames; j++)
       for(int k = 0; k < nSlices; k++)
        {
         int nParticles = this.fntdParticles[i][j][k].size();
         Vector<FNTDParticle> failed = new Vector<FNTDParticle>();
         for(int l = 0; l < nParticles; l++)
           if(remove.contains(this.fntdParticles[i][j][k].get(l).trackNo))
             failed.add(this.fntdParticles[i][j][k].get(l));
         // Collected first and removed together, for the same reason as the earlier pass.
         this.fntdParticles[i][j][k].removeAll(failed);
        }
   // Reports how many track numbers were marked, out of the highest track number.
   System.out.println("Removed " + remove.size() + " tracks out of " + noTracks);
  }
}
