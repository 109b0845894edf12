package fntd.tracking;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.util.Comparator;
import java.util.Vector;

/**
 * Links the trackspots of one channel and frame (one vector per slice) into tracks, joins broken
 * tracks and carries tracks on through the stack.
 */
public class FNTDParticleLinker
 {
  /**
   * Links each particle to at most one successor in one of the next linkrange slices, within
   * displacement pixels per slice of gap. For every slice in ascending order, links from the
   * previous slice are taken before those from farther ones, each set cheapest first.
   */
  public void linkParticles(Vector<FNTDParticle>[] slices, FNTDlinkerOptions lo)
   {
    // Clearing every trackspot first drops links from any earlier run, so the result depends only
    // on the positions.
    for(Vector<FNTDParticle> slice : slices)
      for(FNTDParticle p : slice)
        p.toDefault();
    for(int t = 1; t < slices.length; t++)
      for(int gap = 1; gap <= lo.linkrange && gap <= t; gap++)
       {
        int s = t - gap;
        Vector<double[]> candidates = new Vector<double[]>();     // {cost, index in s, index in t}
        for(int l = 0; l < slices[s].size(); l++)
          for(int m = 0; m < slices[t].size(); m++)
           {
            FNTDParticle p = slices[s].get(l);
            FNTDParticle q = slices[t].get(m);
            // Trackspots already linked by a smaller gap for this slice are skipped.
            if(p.next_index > -1 || q.prev_index > -1)
              continue;
            double cost = linkCost(slices, p, q, gap, lo);
            if(!Double.isNaN(cost))
              candidates.add(new double[] {cost, l, m});
           }
        // Cheapest first: a pair is linked only if neither trackspot was claimed by a cheaper
        // pair.
        candidates.sort(Comparator.comparingDouble(c -> c[0]));
        for(double[] c : candidates)
         {
          FNTDParticle p = slices[s].get((int) c[1]);
          FNTDParticle q = slices[t].get((int) c[2]);
          // Checked again because an earlier, cheaper candidate in this loop may have taken p or
          // q.
          if(p.next_index > -1 || q.prev_index > -1)
            continue;
          link(p, s, (int) c[1], q, t, (int) c[2]);
         }
       }
   }

  /**
   * Cost of linking p to q, gap slices further on, or NaN where the link is not allowed.
   */
  private static double linkCost(Vector<FNTDParticle>[] slices, FNTDParticle p, FNTDParticle q, int gap, FNTDlinkerOptions lo)
   {
    double dx = q.iX - p.iX;
    double dy = q.iY - p.iY;
    double d = Math.hypot(dx, dy);
    // The allowed distance grows with the gap: displacement 20 and gap 2 allow 40 pixels.
    if(d > lo.displacement*gap)
      return Double.NaN;
    double cost = lo.l_d*d*d + lo.l_i*(q.m0 - p.m0)*(q.m0 - p.m0);
    // The step term applies only where p has a predecessor, since lx and ly are 0 otherwise.
    if(p.prev_index > -1)
      cost += lo.l_v*((dx/gap - p.lx)*(dx/gap - p.lx) + (dy/gap - p.ly)*(dy/gap - p.ly));
    // the direction over the last angle_history links, where it is longer than the radius
    FNTDParticle a = p;
    // With no predecessor, or angle_history 0, a stays p, the history direction is 0 long and no
    // angle is tested.
    for(int i = 0; i < lo.angle_history && a.prev_index > -1; i++)
      a = slices[a.prev_slice].get(a.prev_index);
    double hx = p.iX - a.iX;
    double hy = p.iY - a.iY;
    // Both the new step and the history direction must be longer than the radius for the angle to
    // count.
    if(d > lo.radius && Math.hypot(hx, hy) > lo.radius)
     {
      // atan2 of cross and dot product gives the turn between the two directions, 0 to 180
      // degrees: (1, 0) then (1, 1) gives 45.
      double angle = Math.toDegrees(Math.abs(Math.atan2(hx*dy - hy*dx, hx*dx + hy*dy)));
      if(angle > lo.max_angle)
        return Double.NaN;
      cost += lo.l_a*angle*angle;
     }
    return cost;
   }

  private static void link(FNTDParticle p, int pSlice, int pIndex, FNTDParticle q, int qSlice, int qIndex)
   {
    p.next_slice = qSlice;
    p.next_index = qIndex;
    q.prev_slice = pSlice;
    q.prev_index = pIndex;
    // The step is per slice of gap: 6 pixels over 2 slices gives 3.
    q.lx = (q.iX - p.iX)/(qSlice - pSlice);
    q.ly = (q.iY - p.iY)/(qSlice - pSlice);
   }

  /**
   * Joins the end of one trajectory to the start of one that starts after it ends, where that
   * start lies within relink_distance of the end carried on along the first trajectory's slope.
   * Cost: that distance plus relink_cost_factor times the slices missing in between; cheapest
   * first, each end and each start used once.
   */
  public static void reLinkTrajectories(Vector<FNTDtracks.Trajectory> trajectories, Vector<FNTDParticle>[] slices, FNTDlinkerOptions lo)
   {
    int n = trajectories.size();
    Vector<double[]> joins = new Vector<double[]>();     // {cost, index of the ending, of the starting one}
    for(int a = 0; a < n; a++)
      for(int b = 0; b < n; b++)
       {
        FNTDtracks.Trajectory ta = trajectories.get(a);
        FNTDtracks.Trajectory tb = trajectories.get(b);
        // Only trajectories that start after this one ends are joined.
        if(tb.start_slice <= ta.stop_slice)
          continue;
        FNTDParticle end = ta.existing_particles.lastElement();
        FNTDParticle start = tb.existing_particles.firstElement();
        int gap = start.slice - end.slice;
        // End at x 10 with a slope of 2 per slice and a gap of 3 predicts x 16.
        double d = Math.hypot(start.iX - (end.iX + ta.lx*gap), start.iY - (end.iY + ta.ly*gap));
        if(d <= lo.relink_distance)
          joins.add(new double[] {d + lo.relink_cost_factor*(gap - 1), a, b});
       }
    joins.sort(Comparator.comparingDouble(c -> c[0]));
    boolean[] endUsed = new boolean[n];
    boolean[] startUsed = new boolean[n];
    for(double[] c : joins)
     {
      int a = (int) c[1];
      int b = (int) c[2];
      if(endUsed[a] || startUsed[b])
        continue;
      endUsed[a] = true;
      startUsed[b] = true;
      FNTDParticle end = trajectories.get(a).existing_particles.lastElement();
      FNTDParticle start = trajectories.get(b).existing_particles.firstElement();
      // indexOf matches by identity, as FNTDParticle does not override equals; end and start need
      // their slice set by setIndex.
      link(end, end.slice, slices[end.slice].indexOf(end), start, start.slice, slices[start.slice].indexOf(start));
     }
   }

  /**
   * Carries each trajectory on through every slice before its first and after its last trackspot:
   * along its slope from the nearest trackspot, then to the intensity centroid within radius in
   * that slice of imp. Stops where the position leaves the image.
   */
  public static void expandTrackLength(ImagePlus imp, Vector<FNTDtracks.Trajectory> trajectories, Vector<FNTDParticle>[] slices, int radius)
   {
    for(FNTDtracks.Trajectory t : trajectories)
     {
      FNTDParticle n = t.existing_particles.firstElement();
      FNTDParticle p;
      // Walks backwards along the negated slope until the first slice or the image edge.
      while(n.slice > 0 && (p = carryOn(imp, n, -t.lx, -t.ly, n.slice - 1, radius)) != null)
       {
        // Added before linking, so p's index is its place in the vector.
        add(slices, p, n.channel, n.frame, n.slice - 1);
        link(p, p.slice, p.index, n, n.slice, slices[n.slice].indexOf(n));
        n = p;
       }
      n = t.existing_particles.lastElement();
      while(n.slice < slices.length - 1 && (p = carryOn(imp, n, t.lx, t.ly, n.slice + 1, radius)) != null)
       {
        add(slices, p, n.channel, n.frame, n.slice + 1);
        link(n, n.slice, slices[n.slice].indexOf(n), p, p.slice, p.index);
        n = p;
       }
     }
   }

  private static void add(Vector<FNTDParticle>[] slices, FNTDParticle p, int channel, int frame, int slice)
   {
    slices[slice].add(p);
    // The trackspot was appended, so its index is the last position.
    p.setIndex(channel, frame, slice, slices[slice].size() - 1);
   }

  /**
   * A new trackspot of n's track in the given slice, at n's position moved by (sx, sy) and then
   * to the centroid of the intensity above the minimum within radius; null outside the image.
   */
  private static FNTDParticle carryOn(ImagePlus imp, FNTDParticle n, double sx, double sy, int slice, int radius)
   {
    double x = n.iX + sx;
    double y = n.iY + sy;
    // Positions are kept within the outermost pixel centres.
    if(x < 0 || y < 0 || x > imp.getWidth() - 1 || y > imp.getHeight() - 1)
      return null;
    // Stack positions are 1-based; the trackspot fields are 0-based.
    ImageProcessor ip = imp.getStack().getProcessor(imp.getStackIndex(n.channel + 1, slice + 1, n.frame + 1));
    Vector<double[]> pixels = new Vector<double[]>();     // {x, y, value}
    double min = Double.MAX_VALUE;
    for(int j = (int) Math.floor(y - radius); j <= y + radius; j++)
      for(int i = (int) Math.floor(x - radius); i <= x + radius; i++)
        if((i - x)*(i - x) + (j - y)*(j - y) <= radius*radius && i >= 0 && j >= 0 && i < imp.getWidth() && j < imp.getHeight())
         {
          double v = ip.getPixelValue(i, j);
          pixels.add(new double[] {i, j, v});
          min = Math.min(min, v);
         }
    double sum = 0;
    double cx = 0;
    double cy = 0;
    for(double[] v : pixels)
     {
      // Subtracting the minimum gives the lowest pixel zero weight; where all pixels are equal,
      // sum is 0 and the predicted position is kept.
      sum += v[2] - min;
      cx += v[0]*(v[2] - min);
      cy += v[1]*(v[2] - min);
     }
    if(sum > 0)
     {
      x = cx/sum;
      y = cy/sum;
     }
    // A carried-on trackspot has zero moments and score and inherits n's track.
    return new FNTDParticle(0, n.trackNo, false, x, y, 0, 0, 0, 0, 0, 0, 0, 0);
   }
 }
