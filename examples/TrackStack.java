import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;

/**
 * The FNTD library from a program: find trackspots in a stack, link them into tracks, filter,
 * save and load again, print the counts and the first rows of toArray().
 * Usage: TrackStack <image stack> [<tracks file>]
 */
public class TrackStack
 {
  public static void main(String[] args) throws Exception
   {
    // args[0] is required; without a second argument the tracks go to tracks.fntd in the working
    // directory.
    ImagePlus imp = IJ.openImage(args[0]);
    String tracksFile = args.length > 1 ? args[1] : "tracks.fntd";
    // radius 3, cutoff 0, percentile 1 %, no absolute threshold, critical distance 5
    FNTDtracks ft = new FNTDtracks(imp, 3, 0, 1, 0, 5);
    // link range 2, displacement 20, radius 3, all weights 1, max. angle 20, angle history 3,
    // relinking with cost factor 1 and distance 40
    ft = FNTDtracks.linkParticles(ft, 2, 20, 3, 1, 1, 1, 1, 20, 3, true, 1, 40);
    ft = FNTDtracks.filterTrackLength(ft, 4, 0);
    FNTDtracks.save(ft, tracksFile);
    // The counts and rows come from the reloaded file, so they show what save wrote and the
    // constructor read back.
    FNTDtracks loaded = new FNTDtracks(tracksFile);
    System.out.println("trackspots: " + loaded.getTotalNumberOfParticles()
                       + ", tracks: " + loaded.getTotalNumberOfTracks()
                       + ", below critical distance: " + loaded.getTotalNumberBelowCriticalDistance());
    double[][] rows = loaded.toArray();
    System.out.println("slice\tframe\tchannel\ttrack\tx\ty");
    // Rows are 0 slice, 1 frame, 2 channel, 3 track, 6 x, 7 y, as the header says; at most the
    // first five trackspots are printed.
    for(int l = 0; l < Math.min(5, rows[0].length); l++)
      System.out.println((int) rows[0][l] + "\t" + (int) rows[1][l] + "\t" + (int) rows[2][l] + "\t" + (int) rows[3][l] + "\t" + rows[6][l] + "\t" + rows[7][l]);
    // ImageJ's filters leave a thread pool running
    System.exit(0);
   }
 }
