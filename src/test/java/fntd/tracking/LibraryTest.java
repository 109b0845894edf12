/*
 * Exercises the trackspot container with small hand-built data: building from arrays, toArray, and
 * a save and load round trip. It also checks mask images at the trackspots and combining several
 * track sets into frames. Each column of DATA is one trackspot, so the set holds five.
 */
package fntd.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.ImageProcessor;

import java.io.File;

import org.junit.Test;

public class LibraryTest
 {
  // rows in the layout of toArray: slice, frame, channel, track, particle, flag, x, y, lx, ly, m0 to m4, score
  private static final double[][] DATA = {
    {1, 2, 2, 1, 2}, {1, 1, 1, 2, 1}, {1, 1, 1, 1, 2}, {1, 1, 2, 2, 0}, {1, 2, 3, 4, 5}, {0, 1, 0, 0, 1},
    {10, 11.5, 30, 31, 50}, {12, 13, 40, 40.5, 50}, {0, 1.5, 0, 1, 0}, {0, 1, 0, 0.5, 0},
    {5, 6, 7, 8, 9}, {1, 2, 3, 4, 5}, {2, 3, 4, 5, 6}, {3, 4, 5, 6, 7}, {4, 5, 6, 7, 8}, {0.5, 0.6, 0.7, 0.8, 0.9}};

  private static int[] ints(double[] row)
   {
    // Casts truncate toward zero. The index rows of DATA hold whole numbers, so they convert
    // exactly.
    return java.util.Arrays.stream(row).mapToInt(v -> (int) v).toArray();
   }

  private static FNTDtracks fromData() throws Exception
   {
    boolean[] flag = new boolean[5];
    for(int l = 0; l < 5; l++)
      flag[l] = DATA[5][l] != 0;
    // The constructor takes the flag fourth, before track and particle, while toArray puts it in
    // row 5 after them.
    return new FNTDtracks(ints(DATA[0]), ints(DATA[1]), ints(DATA[2]), flag, ints(DATA[3]), ints(DATA[4]), DATA[6], DATA[7], DATA[8], DATA[9], DATA[10], DATA[11], DATA[12], DATA[13], DATA[14], DATA[15]);
   }

  @Test
  public void dataConstructorToArrayAndSaveLoadKeepEveryTrackspot() throws Exception
   {
    FNTDtracks ft = fromData();
    assertEquals(5, ft.getTotalNumberOfParticles());
    assertEquals(2, ft.getTotalNumberOfTracks());
    assertEquals(2, ft.getTotalNumberBelowCriticalDistance());
    double[][] array = ft.toArray();
    // Every row must come back in the given column order, to within 1e-12.
    for(int r = 0; r < 16; r++)
      assertArrayEquals("row " + r, DATA[r], array[r], 1e-12);
    // A temporary file, deleted when the JVM exits.
    File file = File.createTempFile("tracks", ".fntd");
    file.deleteOnExit();
    FNTDtracks.save(ft, file.getPath());
    // The path constructor loads the saved file, and its array must match the saved one row for
    // row.
    double[][] loaded = new FNTDtracks(file.getPath()).toArray();
    for(int r = 0; r < 16; r++)
      assertArrayEquals("row " + r, array[r], loaded[r], 1e-12);
   }

  @Test
  public void maskMarksTheTrackspotsNotBelowTheCriticalDistance() throws Exception
   {
    ImagePlus imp = NewImage.createByteImage("image", 64, 64, 1, NewImage.FILL_BLACK);
    // Two trackspots: an unflagged one at (10, 10) and a flagged one at (40, 40).
    FNTDtracks ft = new FNTDtracks(new int[] {1, 1}, new int[] {1, 1}, new int[] {1, 1}, new int[] {1, 2}, new int[] {1, 2}, new boolean[] {false, true}, new double[] {10, 40}, new double[] {10, 40}, new double[2], new double[2]);
    ImageProcessor mask = FNTDtracks.toMask(imp, ft, 3, 5).getProcessor();
    // Only the unflagged trackspot is marked. (20, 20) lies away from both.
    assertEquals(255, mask.getPixel(10, 10));
    assertEquals(0, mask.getPixel(40, 40));
    assertEquals(0, mask.getPixel(20, 20));
   }

  @Test
  public void maskKeepsTheImagesChannelsSlicesAndFrames() throws Exception
   {
    ImagePlus imp = IJ.createHyperStack("image", 64, 64, 2, 2, 2, 8);
    // channel 1, slice 2, frame 1 at (10, 10); channel 2, slice 1, frame 2 at (40, 40)
    FNTDtracks ft = new FNTDtracks(new int[] {2, 1}, new int[] {1, 2}, new int[] {1, 2}, new int[] {1, 2}, new int[] {1, 2}, new boolean[2], new double[] {10, 40}, new double[] {10, 40}, new double[2], new double[2]);
    ImagePlus mask = FNTDtracks.toMask(imp, ft, 3, 5);
    // 8 = 2 channels × 2 slices × 2 frames, like the input.
    assertEquals(8, mask.getStackSize());
    // getStackIndex takes channel, slice and frame, so each plane must hold only the trackspot
    // placed in it.
    ImageProcessor first = mask.getStack().getProcessor(imp.getStackIndex(1, 2, 1));
    ImageProcessor second = mask.getStack().getProcessor(imp.getStackIndex(2, 1, 2));
    assertEquals(255, first.getPixel(10, 10));
    assertEquals(0, first.getPixel(40, 40));
    assertEquals(255, second.getPixel(40, 40));
    assertEquals(0, second.getPixel(10, 10));
   }

  @Test
  public void combineFramesMakesOneFramePerInput() throws Exception
   {
    FNTDtracks a = new FNTDtracks(new int[] {1, 2}, new int[] {1, 1}, new int[] {1, 1}, new int[] {1, 1}, new int[] {1, 2}, new boolean[2], new double[] {5, 6}, new double[] {5, 6}, new double[2], new double[2]);
    FNTDtracks b = new FNTDtracks(new int[] {2}, new int[] {1}, new int[] {1}, new int[] {1}, new int[] {1}, new boolean[1], new double[] {9}, new double[] {9}, new double[1], new double[1]);
    // Set a has trackspots in slices 1 and 2, and set b one in slice 2. Slice index 1 then holds
    // one trackspot in each of the two frames, 3 in all.
    FNTDtracks combined = FNTDtracks.combineFrames(2, 1, new Object[] {a, b});
    assertEquals(2, combined.getNFrames());
    assertEquals(1, combined.getNumberOfParticles(1, 0, 0));
    assertEquals(1, combined.getNumberOfParticles(1, 1, 0));
    assertEquals(3, combined.getTotalNumberOfParticles());
    // A single input where two frames are asked for gives null.
    assertNull(FNTDtracks.combineFrames(2, 1, new FNTDtracks[] {a}));
   }
 }
