package fntd.tracking;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.StackStatistics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Which cells of a cell layer, imaged above the detector, the tracks found in the detector hit.
 * The cell stack holds in each voxel the label of the cell it belongs to, 0 outside cells.
 * Positions: x, y in pixels, slices 1-based; z = (slice - 1) times the voxel depth. Surfaces are
 * planes z = a + b x + c y, all in micrometres.
 */
public class CellHitStatistics
 {
  private final ImagePlus cell_stack;
  private final double[][] tracks;
  private final double[] voxel_dim;
  private final double[] FNTD_surface;
  private final double[] FNTD_cell_surface;

  // Results of CalculateHitStatistics, one entry per track
  public int[] trackNo = new int[0];
  public int[] firstCellHit = new int[0];
  public double[] surfaceX = new double[0];     // where the track crosses the surface in the cell stack, pixels
  public double[] surfaceY = new double[0];
  // hits per cell label (index 0 unused)
  public int[] cellHits = new int[0];

  /**
   * @param tracks      trackspots in the row layout of FNTDtracks.toArray()
   * @param voxel_dim   {x, y, z} in micrometres per voxel
   */
  public CellHitStatistics(ImagePlus cell_stack, double[][] tracks, double[] voxel_dim, double[] FNTD_surface, double[] FNTD_cell_surface)
   {
    this.cell_stack = cell_stack;
    this.tracks = tracks;
    this.voxel_dim = voxel_dim;
    this.FNTD_surface = FNTD_surface;
    this.FNTD_cell_surface = FNTD_cell_surface;
   }

  /**
   * Fits each track of the channel and frame (1-based) a straight line, moves it into the cell
   * stack and follows it through every slice there, counting each cell it meets once per track.
   */
  public void CalculateHitStatistics(int channel, int frame, boolean Draw)
   {
    // Insertion order keeps the result arrays in the order tracks first appear in the rows.
    Map<Integer, Vector<Integer>> rows = new LinkedHashMap<Integer, Vector<Integer>>();
    for(int l = 0; l < this.tracks[0].length; l++)
      if(this.tracks[1][l] == frame && this.tracks[2][l] == channel && this.tracks[3][l] > 0)
        rows.computeIfAbsent((int) this.tracks[3][l], k -> new Vector<Integer>()).add(l);
    int nTracks = rows.size();
    this.trackNo = new int[nTracks];
    this.firstCellHit = new int[nTracks];
    this.surfaceX = new double[nTracks];
    this.surfaceY = new double[nTracks];
    // cellHits is indexed by label, so it needs the largest label plus one entries.
    this.cellHits = new int[(int) new StackStatistics(this.cell_stack).max + 1];
    ImageStack cells = this.cell_stack.getStack();
    // Drawing goes to a copy, so the cell stack is never changed.
    ImageStack draw = Draw ? this.cell_stack.duplicate().getStack() : null;
    double[] vd = this.voxel_dim;
    int t = 0;
    int tracksHitting = 0;
    for(Map.Entry<Integer, Vector<Integer>> track : rows.entrySet())
     {
      // least-squares line x = ax + bx z, y = ay + by z, in micrometres
      double n = track.getValue().size();
      double sz = 0, szz = 0, sx = 0, sxz = 0, sy = 0, syz = 0;
      for(int l : track.getValue())
       {
        // Slice 1 is z = 0.
        double z = (this.tracks[0][l] - 1)*vd[2];
        double x = this.tracks[6][l]*vd[0];
        double y = this.tracks[7][l]*vd[1];
        sz += z;
        szz += z*z;
        sx += x;
        sxz += x*z;
        sy += y;
        syz += y*z;
       }
      // det is n times the sum of squared z deviations: 0 when all trackspots share one slice, and
      // the slopes are then 0. Slices 1 and 2 at x 10 and 12 pixels, voxel {0.5, 0.5, 2}, give x =
      // 5 + 0.5 z.
      double det = n*szz - sz*sz;
      double bx = det > 0 ? (n*sxz - sz*sx)/det : 0;     // a track within one slice is perpendicular
      double by = det > 0 ? (n*syz - sz*sy)/det : 0;
      double ax = (sx - bx*sz)/n;
      double ay = (sy - by*sz)/n;
      // where the line crosses the detector surface, and the shift into the cell stack there
      double[] s = this.FNTD_surface;
      // Solves z = s0 + s1 (ax + bx z) + s2 (ay + by z) for z; the denominator is 0 where the line
      // runs parallel to the surface.
      double zc = (s[0] + s[1]*ax + s[2]*ay)/(1 - s[1]*bx - s[2]*by);
      double xc = ax + bx*zc;
      double yc = ay + by*zc;
      double dz = plane(this.FNTD_cell_surface, xc, yc) - plane(s, xc, yc);
      this.trackNo[t] = track.getKey();
      this.surfaceX[t] = xc/vd[0];
      this.surfaceY[t] = yc/vd[1];
      TreeSet<Integer> hit = new TreeSet<Integer>();
      for(int k = 1; k <= cells.getSize(); k++)
       {
        // Each cell-stack slice is moved back by dz into the track's coordinates before the line
        // is evaluated.
        double z = (k - 1)*vd[2] - dz;
        int ix = (int) Math.round((ax + bx*z)/vd[0]);
        int iy = (int) Math.round((ay + by*z)/vd[1]);
        if(ix < 0 || iy < 0 || ix >= cells.getWidth() || iy >= cells.getHeight())
          continue;
        int label = (int) cells.getProcessor(k).getPixelValue(ix, iy);
        // The per-track set counts a cell once per track even where the line crosses it in several
        // slices.
        if(label > 0 && hit.add(label))
         {
          this.cellHits[label]++;
          // Labels are above 0, so 0 still means no hit; firstCellHit keeps the label met in the
          // lowest slice.
          if(this.firstCellHit[t] == 0)
            this.firstCellHit[t] = label;
         }
        if(draw != null)
         {
          ImageProcessor ip = draw.getProcessor(k);
          // The drawn value is the largest label plus one, above every label, and is written
          // whether or not a cell is there.
          ip.putPixelValue(ix, iy, this.cellHits.length);
         }
       }
      if(!hit.isEmpty())
        tracksHitting++;
      t++;
     }
    int cellsHit = 0;
    for(int hits : this.cellHits)
      if(hits > 0)
        cellsHit++;
    System.out.println(" - Tracks: " + nTracks + ", tracks hitting a cell: " + tracksHitting + ", cells hit: " + cellsHit);
    if(draw != null)
      new ImagePlus("Cell hits " + this.cell_stack.getTitle(), draw).show();
   }

  private static double plane(double[] p, double x, double y)
   {
    return p[0] + p[1]*x + p[2]*y;
   }
 }
