/*
 * Tests that tracks are carried on into slices where detection missed their spots. Two straight
 * tracks are drawn faint in slices 1, 2 and 10, so detection and linking find only 7 spots per
 * track. Expanding must add the 6 missing spots, leaving each trajectory 10 spots long and each
 * spot within 0.5 px of its line.
 */
package fntd.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Synthetic;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExpandTest
 {
  @Test
  public void carriesTracksOnThroughTheWholeStack() throws Exception
   {
    double[][] start = {{15, 15}, {45, 40}};
    double[][] step = {{1.2, 0.6}, {-0.9, 1.1}};
    double[][] spots = Synthetic.tracks(start, step, 10);
    ImagePlus imp = Synthetic.stack(64, 10, new double[0][]);
    for(double[] s : spots)
     {
      // faint in slices 1, 2 and 10, so that the detection threshold leaves them out there
      boolean faint = s[0] < 3 || s[0] == 10;
      Synthetic.addSpot((FloatProcessor) imp.getStack().getProcessor((int) s[0]), s[1], s[2], faint ? 40 : 100);
     }
    FNTDtracks ft = new FNTDtracks(imp, 3, 0, 1, 20, 5);
    ft = FNTDtracks.linkParticles(ft, 1, 20, 3, 1, 1, 1, 1, 20, 3, false, 1, 40);
    // 14 = 2 tracks × 7 bright slices.
    assertEquals(14, ft.getTotalNumberOfParticles());
    // Standard output is captured to read the count that the expansion prints. The finally block
    // restores it even if the expansion throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try
     {
      ft = FNTDtracks.expandTrackLength(imp, ft, 3);
     }
    finally
     {
      System.setOut(out);
     }
    // 6 = 2 tracks × 3 faint slices.
    assertTrue(printed.toString().contains("Particles added: 6"));
    for(FNTDtracks.Trajectory t : ft.toTrajectories(0, 0))
     {
      assertEquals(10, t.existing_particles.size());
      // At slice index 5, track 0 lies near x = 21 and track 1 near x = 40.5, so x < 30 tells them
      // apart.
      int track = t.existing_particles.get(5).iX < 30 ? 0 : 1;
      for(FNTDParticle p : t.existing_particles)
       {
        // p.slice counts from 0 here, like k in Synthetic.tracks, so this is the drawn position.
        double x = start[track][0] + p.slice*step[track][0];
        double y = start[track][1] + p.slice*step[track][1];
        assertEquals(0, Math.hypot(p.iX - x, p.iY - y), 0.5);
       }
     }
   }
 }
