package fntd.tracking;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;

import org.junit.Test;

public class CellHitStatisticsTest
 {
  @Test
  public void countsTheCellsThatTheTracksHit() throws Exception
   {
    // cells 1 and 2: discs of radius 8 in slices 4 to 8 of the cell stack
    ImageStack cells = new ImageStack(64, 64);
    for(int k = 1; k <= 10; k++)
     {
      ByteProcessor bp = new ByteProcessor(64, 64);
      if(k >= 4 && k <= 8)
       {
        bp.setValue(1);
        // The ovals span 12 to 28 and 36 to 52, discs about 20, 20 and 44, 44; the fill values 1
        // and 2 label the cells.
        bp.fill(new OvalRoi(12, 12, 17, 17));
        bp.setValue(2);
        bp.fill(new OvalRoi(36, 36, 17, 17));
       }
      cells.addSlice(bp);
     }
    // tracks 1 to 3 perpendicular under cell 1, cell 2 and no cell; track 4 starts at 30, 30 and
    // runs back by 2 px per slice, so that, carried on into the cell layer, it enters cell 2
    double[][] xy = {{20, 20}, {44, 44}, {5, 5}};
    int n = 20;
    int[] slice = new int[n], one = new int[n], trackNo = new int[n];
    double[] x = new double[n], y = new double[n];
    for(int l = 0; l < n; l++)
     {
      // Four tracks of five trackspots; l = 7 is slice 3 of track 2.
      slice[l] = l % 5 + 1;
      one[l] = 1;
      trackNo[l] = l/5 + 1;
      // Track 4 goes from 30, 30 in slice 1 to 22, 22 in slice 5.
      x[l] = trackNo[l] < 4 ? xy[trackNo[l] - 1][0] : 30 - 2*(slice[l] - 1);
      y[l] = trackNo[l] < 4 ? xy[trackNo[l] - 1][1] : 30 - 2*(slice[l] - 1);
     }
    FNTDtracks ft = new FNTDtracks(slice, one, one, trackNo, trackNo, new boolean[n], x, y, new double[n], new double[n]);
    // the detector surface is slice 1 of the detector stack and slice 10 of the cell stack
    CellHitStatistics chs = FNTDtracks.CalculateHitStatistics(ft, new ImagePlus("cells", cells), ft.toArray(), new double[] {1, 1, 1}, new double[] {0, 0, 0}, new double[] {9, 0, 0}, 1, 1, false);
    // cellHits is indexed by cell label; cell 2 is hit by tracks 2 and 4.
    assertEquals(1, chs.cellHits[1]);
    assertEquals(2, chs.cellHits[2]);
    // One entry per track, 0 where the track hits no cell, as track 3.
    assertEquals("[1, 2, 0, 2]", java.util.Arrays.toString(chs.firstCellHit));
    // Track 4's position at the detector surface is its slice 1 position, 30.
    assertEquals(30, chs.surfaceX[3], 1e-9);
   }
 }
