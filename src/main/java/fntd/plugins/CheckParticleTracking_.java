/*
 * Offers a non-blocking dialog for choosing an image file and a tracks file and for switching a
 * tracks overlay on and off. The button listeners load the chosen file into the dialog's public
 * fields, and the checkbox listener copies its state into showOverlay. Each of them then calls
 * upDateComponents, which refreshes the fields and shows either the plain image or a new
 * FNTDimagePlus built from the image and the tracks. The slice and frame being viewed carry over
 * from the hidden window to the shown one. run opens the dialog and, once it is closed, stores the
 * image path in ImageJ preferences for the next run.
 */
package fntd.plugins;

import fntd.FNTDexception;
import fntd.FNTDimagePlus;
import fntd.io.OpenImage;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckParticleTracking_ implements PlugIn 
{
    ImagePlus imp = null;
    FNTDtracks ft = null;
    
    /**
     * Being non-blocking, the dialog lets the user work in the image windows while it is open, and
     * showDialog in run returns only after it closes. The public fields hold the state, and the
     * AWT components mirror them.
     */
    public final class MainDialog extends NonBlockingGenericDialog {
        
        public String imageFile;
        public String tracksFile;
        public ImagePlus imp = null;
        public FNTDtracks ft = null;
        public FNTDimagePlus fimp = null;
        public boolean showOverlay = true;
        
        TextField tfImageFile = new TextField("");
        TextField tfTracksFile = new TextField("");
        Checkbox cbShowOverlay = new Checkbox("Show overlay", showOverlay);

        /**
         * The last viewed position, starting at slice 1 and frame 1, is passed to whichever window
         * is shown next.
         */
        int curFrame = 1;
        int curSlice = 1;
 
        
        public MainDialog(String arg) throws FNTDexception
        {
            super(arg);
            setOKLabel("Exit");
            setCancelLabel("Exit without saving");
            setResizable(false);
            // Keeps the dialog above the image windows that upDateComponents hides and shows.
            setAlwaysOnTop(true);
            
            // The preference key starts with a dot here because Prefs.set, used in run(), adds it.
            imageFile = Prefs.getString(".FNTD.checkTrackingResults.imageFile",imageFile);
            
            tfImageFile.setColumns(40);
            tfTracksFile.setColumns(40);

            Panel pMainDialog = new Panel();
            pMainDialog.setComponentOrientation( ComponentOrientation.LEFT_TO_RIGHT );
            pMainDialog.setLayout( new GridBagLayout() );
            
            Button btImageFile = new Button("...");
            Button btTracksFile = new Button("...");

            // Both buttons share one listener class, and the type string picks which file the
            // chosen path is for.
            btImageFile.addActionListener(new MainDialogActionListener(this, "ImageFile"));
            btTracksFile.addActionListener(new MainDialogActionListener(this, "TracksFile"));
            cbShowOverlay.addItemListener(new MainDialogItemListener(this));

            GridBagConstraints c = new GridBagConstraints();
            
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 0.5;
            c.gridx = 0;
            c.gridy = 0;
            
            Label laImageFile = new Label("Image file:");
            pMainDialog.add(laImageFile,c);

            c.gridx = 1;
            c.gridy = 0;
            pMainDialog.add(tfImageFile,c);
            c.gridx = 2;
            c.gridy = 0;
            pMainDialog.add(btImageFile,c);

            c.gridx = 0;
            c.gridy = 1;
            Label laTracksFile = new Label("Tracks file:");
            pMainDialog.add(laTracksFile,c);

            c.gridx = 1;
            c.gridy = 1;
            pMainDialog.add(tfTracksFile,c);
            c.gridx = 2;
            c.gridy = 1;
            pMainDialog.add(btTracksFile,c);

            c.gridx = 0;
            c.gridy = 2;
            c.gridwidth = 2;
            pMainDialog.add(cbShowOverlay,c);
                        
            addPanel( pMainDialog );
            // At construction imp is still null, so this call only fills the fields, including the
            // image path read from preferences.
            upDateComponents();
       }
 
        /**
         * Fields are copied into the components first, then the windows are swapped. Nothing is
         * shown until an image has been opened.
         */
        public void upDateComponents() throws FNTDexception
        {
            tfImageFile.setText(imageFile);
            tfTracksFile.setText(tracksFile);
            cbShowOverlay.setState(showOverlay);
                        
            if (imp != null) {
                // The overlay is used only when tracks are loaded and the box is ticked. Otherwise
                // the plain image is shown, even with the box ticked and no tracks.
                if ((ft != null) && showOverlay) {
                    if (imp.isVisible()) {
                        curSlice = imp.getSlice();
                        curFrame = imp.getFrame();
                        imp.hide();
                    }
                    // A new overlay image is built on each call, so tracks loaded later are picked
                    // up. Any earlier overlay window is hidden and its object dropped.
                    if (fimp != null && fimp.isVisible()) {
                        curSlice = fimp.getSlice();
                        curFrame = fimp.getFrame();
                        fimp.hide();
                    }
                    fimp = new FNTDimagePlus(imp,ft);
                    fimp.show();
                    // Channel is fixed at 1. For example, with imp viewed at slice 5, frame 2,
                    // ticking the box hides imp and opens the overlay at slice 5, frame 2.
                    fimp.setPosition(1,curSlice,curFrame);
                    fimp.updateAndRepaintWindow();
                } else {
                    // The overlay window is hidden but fimp is kept, so the next switch back reads
                    // its position only while it is still visible.
                    if (fimp != null && fimp.isVisible()) {
                        curSlice = fimp.getSlice();
                        curFrame = fimp.getFrame();
                        fimp.hide();
                    }
                    imp.show();
                    imp.setPosition(1,curSlice,curFrame);
                    imp.updateAndRepaintWindow();
                } 
            }
        }
        
        public class MainDialogItemListener implements ItemListener {
			
            private final MainDialog parent;
            
            public MainDialogItemListener(MainDialog parent)
            {
                this.parent = parent;
            }
            
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // The state is read into the field before the update, because upDateComponents
                // writes the field back into the checkbox.
                parent.showOverlay = parent.cbShowOverlay.getState();
                try {
                    parent.upDateComponents();
                } catch (FNTDexception ex) {
                    Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
		}
 
		public class MainDialogActionListener implements ActionListener {
			
            private final String type;
            private final MainDialog parent;
            
            public MainDialogActionListener(MainDialog parent, String type)
            {
                this.parent = parent;
                this.type = type;
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                OpenDialog od = new OpenDialog("Choose file...");
                String path = od.getPath();
                // A cancelled chooser keeps the file chosen before.
                if (path == null)
                    return;
            
                // Any type other than "ImageFile", in any letter case, is treated as a tracks
                // file.
                if (type.equalsIgnoreCase("ImageFile")) {
                    // The path is recorded even when opening fails. Then imp is null and
                    // upDateComponents changes no windows.
                    parent.imageFile = path;
                    parent.imp = OpenImage.open(path);
                    if (parent.imp != null) {
                       // If tracks are loaded and the overlay is on, the following
                       // upDateComponents hides this window again and shows an overlay built from
                       // the new image.
                       parent.imp.show();
                    }
                } else {
                    try {
                        // The path is stored after loading. If the load throws, the user is told,
                        // and the field and ft keep the file loaded before.
                        parent.ft = new FNTDtracks(path);
                        parent.tracksFile = path;
                    } catch (IOException ex) {
                        Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
                        IJ.error("Check tracking results", "Could not load the tracks file " + path + ":\n" + ex);
                    } catch (ClassNotFoundException ex) {
                        Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
                        IJ.error("Check tracking results", "Could not load the tracks file " + path + ":\n" + ex);
                    }
                } 
                
                try {
                    // Runs after either branch, including a failed tracks load, so the fields
                    // always reflect the current state.
                    parent.upDateComponents();
                } catch (FNTDexception ex) {
                    Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
		}
        
    }//====> end of class MainDialog
    
    @Override
    public void run(String arg)
    {
        try {
            MainDialog mainDialog = new MainDialog("Check tracking results");
            mainDialog.showDialog();
            System.out.println("--> "+mainDialog.imageFile);
            // The key is written without the leading dot that the constructor's lookup uses.
            Prefs.set("FNTD.checkTrackingResults.imageFile", mainDialog.imageFile);
        } catch (FNTDexception ex) {
            Logger.getLogger(CheckParticleTracking_.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}//====> end of class CheckParticleTracking_
