/*
 * Checks that cancelling the image file chooser leaves the dialog's image and file name as they
 * were. The test presses the image file's "..." button on the event thread, finds the chooser that
 * opens by polling all windows, and hides it as a Cancel would. It then waits for the button
 * handler to return and compares the dialog's fields with the values set beforehand. It needs a
 * display.
 */
package fntd.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Drives the Check Particle Tracking dialog's file buttons (needs a display, e.g. Xvfb).
 */
public class CheckParticleTrackingTest
 {
  @Test
  public void cancelledFileChooserKeepsTheImageChosenBefore() throws Exception
   {
    CheckParticleTracking_.MainDialog dialog = new CheckParticleTracking_().new MainDialog("Check tracking results");
    ImagePlus imp = IJ.createImage("image", "8-bit black", 16, 16, 2);
    dialog.imp = imp;
    dialog.imageFile = "image.tif";
    // the first of the two "..." buttons is the image file's
    Button imageButton = ParticleTrackerTest.button(dialog, "...");
    // Set only after dispatchEvent returns, which cannot happen while the chooser is open, so it
    // shows that the handler has finished.
    AtomicBoolean done = new AtomicBoolean(false);
    // invokeLater, not invokeAndWait: the handler blocks while the chooser is open, and the test
    // thread must stay free to find and close it.
    EventQueue.invokeLater(() ->
     {
      imageButton.dispatchEvent(new ActionEvent(imageButton, ActionEvent.ACTION_PERFORMED, "..."));
      done.set(true);
     });
    FileDialog chooser = null;
    // Polls every 100 ms for at most 300 rounds, about 30 s.
    for(int i = 0; i < 300 && chooser == null; i++)
     {
      for(Window w : Window.getWindows())
        if(w instanceof FileDialog && w.isShowing())
          chooser = (FileDialog) w;
      Thread.sleep(100);
     }
    if(chooser == null)
      fail("no file chooser");
    chooser.setVisible(false);     // Cancel
    for(int i = 0; i < 300 && !done.get(); i++)
      Thread.sleep(100);
    // False here means the handler was still blocked after another 30 s.
    assertTrue(done.get());
    assertSame(imp, dialog.imp);
    assertEquals("image.tif", dialog.imageFile);
    dialog.dispose();
   }
 }
