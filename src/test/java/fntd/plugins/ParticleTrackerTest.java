/*
 * Drives the tracker plugin end to end on three straight synthetic tracks. The plugin runs on its
 * own thread, while the test finds each dialog by its run number and presses its buttons on the
 * event thread. After Run, it checks the overlay on the run's image and the one-row summary table.
 * It then shows the trackspot table and checks its track numbers. Exit must end the plugin thread
 * and close the run's image.
 */
package fntd.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fntd.Synthetic;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;

import org.junit.Test;

/**
 * Drives the Particle Tracker dialog as a user would (needs a display, e.g. Xvfb).
 */
public class ParticleTrackerTest
 {
  /**
   * Polls all windows every 100 ms, up to 600 times (60 s), for a showing TrackingDialog with this
   * run number. fail throws, so the return null only satisfies the compiler.
   */
  private static ParticleTracker.TrackingDialog dialog(int runNo) throws InterruptedException
   {
    for(int i = 0; i < 600; i++)
     {
      for(Window w : Window.getWindows())
        if(w instanceof ParticleTracker.TrackingDialog && w.isShowing() && ((ParticleTracker.TrackingDialog) w).runNo == runNo)
          return (ParticleTracker.TrackingDialog) w;
      Thread.sleep(100);
     }
    fail("no dialog for run " + runNo);
    return null;
   }

  /**
   * Depth-first search through nested containers in component order, so the first button with
   * exactly this label wins. Returns null if none matches.
   */
  static Button button(Container container, String label)
   {
    for(Component c : container.getComponents())
     {
      if(c instanceof Button && label.equals(((Button) c).getLabel()))
        return (Button) c;
      if(c instanceof Container && button((Container) c, label) != null)
        return button((Container) c, label);
     }
    return null;
   }

  /**
   * invokeAndWait, so the button's handler has finished before the test reads windows or tables.
   */
  private static void press(Button b) throws Exception
   {
    EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
   }

  @Test
  public void runShowTrackingResultsAndExit() throws Exception
   {
    // Three tracks over 10 slices give 30 spots, moving by about 1.1 to 1.3 px per slice.
    double[][] spots = Synthetic.tracks(new double[][] {{10, 10}, {45, 12}, {15, 50}}, new double[][] {{1, 0.5}, {-0.8, 1}, {1, -0.7}}, 10);
    ImagePlus imp = Synthetic.stack(64, 10, spots);
    // run blocks while its dialog is open, so it gets its own thread and the test thread drives
    // the dialog.
    Thread plugin = new Thread(() ->
     {
      WindowManager.setTempCurrentImage(imp);
      new ParticleTracker().run("");
     });
    plugin.start();
    press(dialog(0).getButtons()[0]);     // Run
    // The dialog for run 1 appears once the first run has finished, so its image and tables exist
    // from here on.
    ParticleTracker.TrackingDialog second = dialog(1);
    assertNotNull(WindowManager.getImage("Run no. 1 for synthetic").getOverlay());
    ResultsTable summary = ResultsTable.getResultsTable("Run parameters and results");
    assertEquals(1, summary.size());
    // 30 = 3 tracks × 10 slices, every spot found and linked.
    assertEquals(30, summary.getValue("trackspots found", 0), 0);
    assertEquals(3, summary.getValue("tracks found", 0), 0);
    press(button(second, "Show tracking results"));
    ResultsTable trackspots = ResultsTable.getResultsTable("Run no. 1 trackspot results");
    assertEquals(30, trackspots.size());
    HashSet<Double> tracks = new HashSet<Double>();
    // The set of track.no values counts the distinct tracks among the 30 rows.
    for(int row = 0; row < 30; row++)
      tracks.add(trackspots.getValue("track.no", row));
    assertEquals(3, tracks.size());
    press(second.getButtons()[1]);     // Exit
    // Waits at most 10 s. The isAlive check then shows that Exit ended the plugin.
    plugin.join(10000);
    assertFalse(plugin.isAlive());
    assertNull(WindowManager.getImage("Run no. 1 for synthetic"));
   }
 }
