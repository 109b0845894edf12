/*
 * Detects three straight tracks over 10 slices, plus a two-spot track, with the first track's spot
 * missing in slice 5. It then links them with link range 1 or 2, with and without relinking, and
 * checks the track counts, lengths and slope. The last test links hand-made particles directly to
 * check that the angle limit blocks a sharp turn.
 */
package fntd.tracking;

import static org.junit.Assert.assertEquals;

import fntd.Synthetic;

import ij.ImagePlus;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class LinkingTest
 {
  private static final double[][] START = {{10, 10}, {45, 12}, {15, 50}};
  private static final double[][] STEP = {{1, 0.5}, {-0.8, 1}, {1, -0.7}};

  /** Three tracks through 10 slices, the first without its spot in slice 5, and a track of two spots. */
  private static FNTDtracks detect() throws Exception
   {
    double[][] spots = Synthetic.tracks(START, STEP, 10);
    // Entry 4 is track 1 at slice 5. Slice 0 matches no slice of the stack, so this spot is never
    // drawn.
    spots[4] = new double[] {0, 0, 0};
    // Adds two entries, filled next, for a two-spot track in slices 1 and 2.
    spots = Arrays.copyOf(spots, spots.length + 2);
    spots[30] = new double[] {1, 50, 50};
    spots[31] = new double[] {2, 50.5, 50.5};
    ImagePlus imp = Synthetic.stack(64, 10, spots);
    return new FNTDtracks(imp, 3, 0, 1, 0, 5);
   }

  private static FNTDtracks link(int linkrange, boolean relink) throws Exception
   {
    // Only the link range and relinking vary between tests. The other parameters stay fixed.
    return FNTDtracks.linkParticles(detect(), linkrange, 20, 3, 1, 1, 1, 1, 20, 3, relink, 1, 40);
   }

  @Test
  public void linksTracksAcrossAGapWithinTheLinkRange() throws Exception
   {
    // A link range of 2 lets slice 4 link straight to slice 6 across the gap.
    FNTDtracks ft = link(2, false);
    assertEquals(4, ft.getTotalNumberOfTracks());
    Vector<FNTDtracks.Trajectory> trajectories = ft.toTrajectories(0, 0);
    int[] sizes = new int[trajectories.size()];
    for(int t = 0; t < sizes.length; t++)
      sizes[t] = trajectories.get(t).existing_particles.size();
    Arrays.sort(sizes);
    // 9 for the broken track, 10 for the two whole ones and 2 for the short track.
    assertEquals("[2, 9, 10, 10]", Arrays.toString(sizes));
    // the slope is the mean step per slice, also over the gap
    FNTDtracks.Trajectory first = trajectories.get(0);
    assertEquals(1.0, first.lx, 0.2);
    assertEquals(0.5, first.ly, 0.2);
   }

  @Test
  public void relinkingJoinsTheBrokenTrack() throws Exception
   {
    // With a link range of 1, the gap splits track 1 into slices 1 to 4 and 6 to 10, giving 5
    // tracks.
    assertEquals(5, link(1, false).getTotalNumberOfTracks());
    FNTDtracks ft = link(1, true);
    assertEquals(4, ft.getTotalNumberOfTracks());
    // This drops the two-spot track and leaves 9 + 10 + 10 = 29 trackspots.
    ft.filterTrackLength(4, 0);
    assertEquals(3, ft.getTotalNumberOfTracks());
    assertEquals(29, ft.getTotalNumberOfParticles());
   }

  @Test
  public void aLinkTurningMoreThanTheMaximumAngleIsNotMade()
   {
    // a straight track of steps of 5 px that turns by 90 degrees in its last step
    double[][] xy = {{10, 10}, {15, 10}, {20, 10}, {25, 10}, {25, 15}};
    Vector<FNTDParticle>[] slices = new Vector[xy.length];
    for(int k = 0; k < xy.length; k++)
     {
      slices[k] = new Vector<FNTDParticle>();
      slices[k].add(new FNTDParticle(0, 0, false, xy[k][0], xy[k][1], 0, 0, 1, 0, 0, 0, 0, 0));
      slices[k].get(0).setIndex(0, 0, k, 0);
     }
    FNTDlinkerOptions lo = new FNTDlinkerOptions();
    lo.linkrange = 1;
    // A displacement of 10 exceeds every 5 px step, so only the angle rule can refuse the last
    // link.
    lo.displacement = 10;
    lo.radius = 3;
    lo.l_d = lo.l_i = lo.l_v = lo.l_a = 1;
    // The last step turns by 90 degrees, well over the 20 allowed.
    lo.max_angle = 20;
    lo.angle_history = 3;
    new FNTDParticleLinker().linkParticles(slices, lo);
    // The particle in slice index 3 keeps its link back to slice index 2 but gets none forward
    // (-1). Its x slope stays at the 5 px step.
    assertEquals(3, slices[3].get(0).prev_slice + 1);
    assertEquals(-1, slices[3].get(0).next_slice);
    assertEquals(5.0, slices[3].get(0).lx, 1e-9);
   }
 }
