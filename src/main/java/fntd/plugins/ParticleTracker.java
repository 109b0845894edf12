/*
 * Runs an interactive tracking loop on the current ImageJ image. Each pass duplicates the original
 * and shows a non-blocking dialog prefilled from saved preferences. On 'Run' it reads the fields
 * back in dialog order, saves them, detects trackspots, links and filters them through FNTDtracks,
 * displays the result and adds a row to a summary table. The outer fields carry the entered values
 * and the latest tracks into the next pass, whose dialog buttons export those results. 'Exit'
 * closes every duplicate and ends the loop.
 */
package fntd.plugins;

import fntd.FNTDexception;
import fntd.access.DisplayImage;
import fntd.tracking.FNTDtracks;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.NonBlockingGenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.PlugIn;
import ij.text.TextPanel;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class ParticleTracker implements PlugIn {
	
	/**
	 * Dialog of the current pass, replaced on every iteration of the loop in run().
	 */
	TrackingDialog gd;
	boolean first_run = true;
	ImagePlus imp;
	/**
	 * Tracks of the most recent run, or null before the first one; run() hands them to the next
	 * dialog so its result buttons work on them.
	 */
	FNTDtracks ft;
	
	boolean absolute;
	int rad;
	double cut;
	double threshold;
	/**
	 * Percentile handed to FNTDtracks; it is filled from the Percentile field whenever absolute is
	 * false.
	 */
	double per;
	int linkrange;
	int displacement;
	double radius;
	double WeightDistance;
	double WeightIntensity;
	double WeightVelocity;
	double WeightAngle;
	double max_angle;
	int angle_history;
	boolean relink;
	double relink_cost;
	double relink_distance;
	int minSlices;
	int minParticles;
	int evaluationRadius;
	int criticalDistance;
	
	/**
	 * Fills rtParticles with one row per trackspot of the dialog's tracks; it does nothing while
	 * no run has produced tracks (ft null).
	 */
	public class ShowDataActionListener implements ActionListener {
	
		private final TrackingDialog parent;
		
		public ShowDataActionListener(final TrackingDialog pOb) {
			parent = pOb;
		}
		
		//implement listener interfaces
		public void actionPerformed(ActionEvent e){
			
			String[] colNames = {"slice.no", "frame.no", "channel.no", "track.no", "particle.no", "below.critical.distance", "x", "y", "lx", "ly", "m0", "m1", "m2", "m3", "m4", "nP.score"};
			// Row k of toArray() is always labelled colNames[k]; order only changes insertion, so
			// the table starts with channel.no, frame.no, slice.no (rows 2, 1, 0) and then rows 3
			// to 15 in place. res may have at most 16 rows.
			int[] order = {2, 1, 0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
			
			if (parent.ft != null) {
				// res is column-major, res[column][row], so res[0].length is the number of
				// trackspots.
				double[][] res = parent.ft.toArray();
				// Resetting first makes repeated clicks replace the table instead of appending
				// duplicate rows.
				parent.rtParticles.reset();
				for (int i = 0; i < res[0].length; i++) {
					parent.rtParticles.incrementCounter();
					for (int j = 0; j < res.length; j++) {
						parent.rtParticles.addValue(colNames[order[j]], res[order[j]][i]);
					}
				}
				parent.rtParticles.show("Run no. " + parent.runNo + " trackspot results");
			}
		}
	}

	/**
	 * Fills rtEvaluation with per-trackspot properties measured within evaluationRadius.
	 */
	public class EvalDataActionListener implements ActionListener {
	
		private final TrackingDialog parent;
		
		public EvalDataActionListener(final TrackingDialog pOb) {
			parent = pOb;
		}
		
		//implement listener interfaces
		public void actionPerformed(ActionEvent e){
			
			String[] colNames = {"channel.no", "frame.no", "slice.no", "track.no", "particle.no", "below.critical.distance", "x", "y", "area", "sum", "max", "center", "min", "shift.x", "shift.y", "width.x", "width.y", "cov.xy", "Gauss.amplitude", "Gauss.shift.x", "Gauss.shift.y", "Gauss.sigma.x", "Gauss.sigma.y", "Gauss.offset"};
			
			if (parent.ft != null) {
				// evaluationRadius is the dialog's field loaded from preferences at construction,
				// i.e. the last run's value, not an unsaved edit in the text box.
				double[][] res = parent.ft.getProperties(parent.imp, parent.evaluationRadius, false, false);
				parent.rtEvaluation.reset();
				for (int i = 0; i < res[0].length; i++) {
					parent.rtEvaluation.incrementCounter();
					for (int j = 0; j < res.length; j++) {
						// Columns are named by position, so getProperties must return at most 24
						// rows in the order of colNames.
						parent.rtEvaluation.addValue(colNames[j], res[j][i]);
					}
				}
				parent.rtEvaluation.show("Run no. " + parent.runNo + " evaluation results ( = df.trackspots)");
			}
		}
	}

	/**
	 * Puts one tab-separated line of parameters on the system clipboard, in the same 20 columns as
	 * the header line of the other button. Values come from the dialog's fields, i.e. the last
	 * saved run, not from unsaved edits.
	 */
	public class CopyDataActionListener implements ActionListener {
	
		private final TrackingDialog parent;
		
		public CopyDataActionListener(final TrackingDialog pOb) {
			parent = pOb;
		}
		
		//implement listener interfaces
		public void actionPerformed(ActionEvent e) {
			String str = "ENTER_ID_HERE"
						+ "\t" + Integer.toString(parent.rad)
						+ "\t" + Double.toString(parent.cut)
						+ "\t" + Double.toString(parent.threshold)
						+ "\t" + Integer.toString(parent.linkrange)
						+ "\t" + Integer.toString(parent.displacement)
						+ "\t" + Double.toString(parent.radius)
						+ "\t" + Double.toString(parent.WeightDistance)
						+ "\t" + Double.toString(parent.WeightIntensity)
						+ "\t" + Double.toString(parent.WeightVelocity)
						+ "\t" + Double.toString(parent.WeightAngle)
						+ "\t" + Double.toString(parent.max_angle)
						+ "\t" + Integer.toString(parent.angle_history)
						+ "\t" + Boolean.toString(parent.relink).toUpperCase() // "TRUE" / "FALSE" instead of "true" / "false"
						+ "\t" + Double.toString(parent.relink_cost)
						+ "\t" + Double.toString(parent.relink_distance)
						+ "\t" + Double.toString(parent.minParticles)
						+ "\t" + Double.toString(parent.minSlices)
						+ "\t" + Double.toString(parent.evaluationRadius)
						+ "\t" + Double.toString(parent.criticalDistance);
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			StringSelection strSel = new StringSelection(str);
			clipboard.setContents(strSel, null);
		}
	}

	/**
	 * Its fields shadow the outer class's fields of the same name: they hold the saved preferences
	 * used to prefill the form and read by the button listeners.
	 */
	public class TrackingDialog extends NonBlockingGenericDialog {
		Panel about_panel;
		
		/**
		 * imp is the duplicate made for this pass, ft the tracks of the previous run and runNo the
		 * count of runs already started.
		 */
		public ImagePlus imp = null;
		public FNTDtracks ft = null;
		public TextPanel tp = null;
		/**
		 * Each dialog owns its tables, so repeated clicks reset and reshow the same table.
		 */
		public ResultsTable rtParticles = new ResultsTable();
		public ResultsTable rtEvaluation = new ResultsTable();
		public int runNo = 0;
		
		boolean absolute = false;
		int rad = 3; 
		double cut = 0;
		double threshold = 1;
		double per = 0;
		int linkrange = 2;
		int displacement = 20;
		double radius = 3;
		double WeightDistance = 1;
		double WeightIntensity = 1;
		double WeightVelocity = 1;
		double WeightAngle = 1;
		double max_angle = 20;
		int angle_history = 3;
		boolean relink = true;
		double relink_cost = 1;
		double relink_distance = 40;
		int minParticles = 0;
		int minSlices = 0;
		int evaluationRadius = 6;
		int criticalDistance = 13;
	
			
		public TrackingDialog(String title, ImagePlus imp, FNTDtracks ft, int runNo) {

			super(title);
			this.imp = imp;
			this.ft = ft;
			this.runNo = runNo;
			
			//MOSAIC Particle Detector defaults
			rad = Prefs.getInt(".FNTD.rad", rad);
			cut = Prefs.getDouble(".FNTD.cut", cut);
			threshold = Prefs.getDouble(".FNTD.threshold", threshold);

			//MOSAIC Particle Linker defaults
			linkrange = Prefs.getInt(".FNTD.linkrange", linkrange);
			displacement = Prefs.getInt(".FNTD.displacement", displacement);
			radius = Prefs.getDouble(".FNTD.radius", radius);
			WeightDistance = Prefs.getDouble(".FNTD.WeightDistance", WeightDistance);
			WeightIntensity = Prefs.getDouble(".FNTD.WeightIntensity", WeightIntensity);
			WeightVelocity = Prefs.getDouble(".FNTD.WeightVelocity", WeightVelocity);
			WeightAngle = Prefs.getDouble(".FNTD.WeightAngle", WeightAngle);
			max_angle = Prefs.getDouble(".FNTD.max_angle", max_angle);
			angle_history = Prefs.getInt(".FNTD.angle_history", angle_history);
			
			//FNTD Link Trajectories defaults
			relink = Prefs.getBoolean(".FNTD.relink", relink);
			relink_cost = Prefs.getDouble(".FNTD.relink_cost", relink_cost);
			relink_distance = Prefs.getDouble(".FNTD.relink_distance", relink_distance);
			
			//FNTD track-filtering defaults
			minParticles = Prefs.getInt(".FNTD.minParticles", minParticles);
			minSlices = Prefs.getInt(".FNTD.minSlices", minSlices);
			evaluationRadius = Prefs.getInt(".FNTD.evaluationRadius", evaluationRadius);
			criticalDistance = Prefs.getInt(".FNTD.criticalDistance", criticalDistance);
			
			// Particle Detector
			this.addMessage("MOSAIC Feature Point Detection parameters", new Font("SansSerif", Font.BOLD, 15));
			this.addNumericField("Particle radius", rad, 0);
			this.addNumericField("Cut-off", cut, 2);
			this.addNumericField("Percentile", threshold, 2);

			// Particle Linker
			this.addMessage("FNTD Feature Point Linking parameters", new Font("SansSerif", Font.BOLD, 15));
			this.addNumericField("Link range", linkrange, 0);
			this.addNumericField("Displacement", displacement, 0);
			// Shown with 0 decimals, so a fractional saved radius such as 2.6 appears, and is read
			// back, as 3.
			this.addNumericField("Radius", radius, 0);
			this.addNumericField("Distance weight", WeightDistance, 2);
			this.addNumericField("Intensity weight", WeightIntensity, 2);
			this.addNumericField("Velocity weight", WeightVelocity, 2);
			this.addNumericField("Angle weight", WeightAngle, 2);
			this.addNumericField("Max. angle", max_angle, 0);
			this.addNumericField("Angle history", angle_history, 0);
			
			// Trajectory Linker
			this.setInsets(-3, 40, 0);
			this.addCheckbox("Trajectory relinking", relink);
			this.addNumericField("Relink cost factor", relink_cost, 2);
			this.addNumericField("Relink displacement", relink_distance, 0);
			
			// track-filtering
			this.addMessage("Track filtering", new Font("SansSerif", Font.BOLD, 15));
			this.addNumericField("Minimum number of trackspots in track", minParticles, 0);
			this.addNumericField("Minimum number of slices covered by track", minSlices, 0);
			this.addNumericField("Radius for trackspot evaluation", evaluationRadius, 0);
			this.addNumericField("Minimum (critical) distance between trackspots", criticalDistance, 0);
		
			// Buttons
			this.addMessage("Operations", new Font("SansSerif", Font.BOLD, 15));
			
			Panel p1 = new Panel();
			Button copyHeaders = new Button("Copy parameter names to clipboard");
			p1.add(copyHeaders);
			Button copyData = new Button("Copy parameters to clipboard");
			p1.add(copyData);
			// Header names follow the same order and count (20) as CopyDataActionListener, so
			// pasting the header line and then data lines gives aligned columns.
			copyHeaders.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					String str = "id"
						+ "\t" + "radius"
						+ "\t" + "cutoff"
						+ "\t" + "percentile"
						+ "\t" + "link.range"
						+ "\t" + "displacement"
						+ "\t" + "radius.link"
						+ "\t" + "weight.distance"
						+ "\t" + "weight.intensity"
						+ "\t" + "weight.velocity"
						+ "\t" + "weight.angle"
						+ "\t" + "max_angle"
						+ "\t" + "angle_history"
						+ "\t" + "relink"
						+ "\t" + "relink.cost_factor"
						+ "\t" + "relink.distance"
						+ "\t" + "min.no.trackspots"
						+ "\t" + "min.no.slices"
						+ "\t" + "evaluation.radius"
						+ "\t" + "critical.distance";
					Toolkit toolkit = Toolkit.getDefaultToolkit();
					Clipboard clipboard = toolkit.getSystemClipboard();
					StringSelection strSel = new StringSelection(str);
					clipboard.setContents(strSel, null);
				}
			});
			copyData.addActionListener(new CopyDataActionListener(this));
			this.addPanel(p1);

			Panel p2 = new Panel();
			Button showData = new Button("Show tracking results");
			showData.addActionListener(new ShowDataActionListener(this));
			Button evalData = new Button("Show evaluation results");
			evalData.addActionListener(new EvalDataActionListener(this));
			p2.add(showData);
			p2.add(evalData);
			this.addPanel(p2);
			
			Panel p3 = new Panel();
			Button about = new Button("Terms of use");
			p3.add(about);
			about.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					TermsOfUseDialog();
			}});
			this.addPanel(p3);
        
			// Added last on purpose: run() takes gd.getMessage(), which returns the last message
			// label, and reuses this red line for progress text.
			if(runNo == 0)
				this.addMessage("Set values and press 'Run' to start", new Font("SansSerif", Font.BOLD, 12), Color.RED);
			else
				this.addMessage("Run no. " + runNo + ": check/export results, adjust values and press 'Run' to re-start / 'Exit' to quit", new Font("SansSerif", Font.BOLD, 12), Color.RED);
			
			// Exit maps to the cancel button, so wasCanceled() ends the loop in run().
			this.setOKLabel("Run");
			this.setCancelLabel("Exit");
		}
	}
	
	public void run(String arg) {

		// Number of runs started; before the increment it also indexes the duplicate made for the
		// coming pass, after it runNo - 1 does.
		int runNo = 0;
		String orgTitle = IJ.getImage().getTitle();
		ImagePlus orgImage = IJ.getImage();
		ResultsTable tbSummary = new ResultsTable();
		Vector<ImagePlus> images = new Vector<ImagePlus>();
		Vector<FNTDtracks> fts   = new Vector<FNTDtracks>();
		
		while (true) {
			// Each pass works on a fresh copy of the unchanged original, so images.get(i) belongs
			// to run i + 1.
			images.add((new Duplicator()).run(orgImage));
			// ft here is still the previous run's result, null on the first pass, so the dialog's
			// buttons export that run.
			gd = new TrackingDialog("Particle Tracker", images.get(runNo), ft, runNo);
			gd.setLocation(100, 100);
			// Returns once Run or Exit is pressed, even for the non-blocking dialog.
			gd.showDialog();
			if (gd.wasCanceled()) {
				for (ImagePlus curImp : images) {
					curImp.close(); // close all image windows from restarts
				}
				return;
			}
		
			// show progress in the dialog's message label and keep the dialog visible while running
			Label progressLabel = (Label) gd.getMessage();
		    progressLabel.setText("Preparing images for processing...");
		    gd.setVisible(true);

		    // Incremented only after the cancel check: the first Run makes runNo 1, titles the
		    // image "Run no. 1", and the next dialog gets runNo 1 and images.get(1).
		    runNo++;
			images.get(runNo - 1).setTitle("Run no. " + runNo + " for " + orgTitle);
			images.get(runNo - 1).show();
			
		    // Particle detector parameters
		    rad = (int) gd.getNextNumber();
		    cut = gd.getNextNumber();
		    threshold = gd.getNextNumber();
		    
		    //  Particle linker parameters
		    linkrange = (int) gd.getNextNumber();
		    displacement = (int) gd.getNextNumber();
		    radius = gd.getNextNumber();
		    WeightDistance = gd.getNextNumber();
		    WeightIntensity = gd.getNextNumber();
		    WeightVelocity = gd.getNextNumber();
		    WeightAngle = gd.getNextNumber();
		    max_angle = gd.getNextNumber();
		    angle_history = (int) gd.getNextNumber();
		    
		    // relink parameters
		    relink = gd.getNextBoolean();
		    relink_cost = gd.getNextNumber();
		    relink_distance = gd.getNextNumber();

		    // track-filtering
			minParticles = (int) gd.getNextNumber();
			minSlices = (int) gd.getNextNumber();
			evaluationRadius = (int) gd.getNextNumber();
			criticalDistance = (int) gd.getNextNumber();
			
			//set preferences
			Prefs.set("FNTD.absolute", absolute);
			Prefs.set("FNTD.rad", rad);                  
			Prefs.set("FNTD.cut", cut);                  
			Prefs.set("FNTD.threshold", threshold);
			Prefs.set("FNTD.linkrange", linkrange);
			Prefs.set("FNTD.displacement", displacement);
			Prefs.set("FNTD.radius", radius);         
			Prefs.set("FNTD.WeightDistance", WeightDistance);     
			Prefs.set("FNTD.WeightIntensity", WeightIntensity);
			Prefs.set("FNTD.WeightVelocity", WeightVelocity);
			Prefs.set("FNTD.WeightAngle", WeightAngle);    
			Prefs.set("FNTD.max_angle", max_angle);       
			Prefs.set("FNTD.angle_history", angle_history);     
			Prefs.set("FNTD.relink", relink);	
			Prefs.set("FNTD.relink_cost", relink_cost);
			Prefs.set("FNTD.relink_distance", relink_distance);
			Prefs.set("FNTD.minParticles", minParticles);
			Prefs.set("FNTD.minSlices", minSlices);	
			Prefs.set("FNTD.evaluationRadius", evaluationRadius);
			Prefs.set("FNTD.criticalDistance", criticalDistance);
			Prefs.savePreferences();
			
			// unless an absolute cutoff is used, the entered value is taken as percentile
			if (!absolute) {
				per = threshold;
				threshold = 0.0;
			}
			
			try {
				progressLabel.setText("Finding trackspots (this might take a while)...");
				// Detection, linking and filtering must run in this order on the same ft, each
				// step working on the previous step's result.
				ft = new FNTDtracks(images.get(runNo - 1), rad, cut, per, threshold, criticalDistance);
			
			    //------------- Linking
				progressLabel.setText("Linking trackspots...");
			    ft.linkParticles(linkrange, displacement, radius, WeightDistance, WeightIntensity, WeightVelocity, WeightAngle, max_angle, angle_history, relink, relink_cost, relink_distance);

				// Particle Filtering
				progressLabel.setText("Filtering trackspots...");
				ft.filterTrackLength( minParticles, minSlices);
				fts.add(ft);
				
				// The plain window opened above is hidden before DisplayImage.show is given the
				// same image together with the tracks.
				images.get(runNo - 1).hide();
				
				DisplayImage.show(images.get(runNo - 1), ft);

				// Add summary
				tbSummary.incrementCounter();
				tbSummary.addValue("file", orgTitle);
				tbSummary.addValue("run.no", runNo);
				tbSummary.addValue("trackspots found", ft.getTotalNumberOfParticles());
				tbSummary.addValue("tracks found", ft.getTotalNumberOfTracks());
				tbSummary.addValue("cutoff", cut);
				tbSummary.addValue("percentile", per);
				tbSummary.addValue("link.range", linkrange);
				tbSummary.addValue("displacement", displacement);
				tbSummary.addValue("radius.link", radius);
				tbSummary.addValue("weight.distance", WeightDistance);
				tbSummary.addValue("weight.intensity", WeightIntensity);
				tbSummary.addValue("weight.velocity", WeightVelocity);
				tbSummary.addValue("weight.angle", WeightAngle);
				tbSummary.addValue("max_angle", max_angle);
				tbSummary.addValue("angle_history", angle_history);
				tbSummary.addValue("relink", Boolean.toString(relink).toUpperCase()); // "TRUE" / "FALSE" instead of "true" / "false"
				tbSummary.addValue("relink.cost_factor", relink_cost);
				tbSummary.addValue("relink.distance", relink_distance);
				tbSummary.addValue("min trackspots", minParticles);
				tbSummary.addValue("min slices", minSlices);
				tbSummary.addValue("evaluation radius", evaluationRadius);
				tbSummary.addValue("critical distance", criticalDistance);

				tbSummary.show("Run parameters and results");

				// runNo has already advanced, so the next dialog carries the next number, also after
				// an FNTDexception, whose message is shown once the status dialog is closed.
				gd.dispose();
			} catch (FNTDexception ex) {
				// The loop continues after the message, so a failed run still counts and the next
				// dialog offers a new attempt.
				gd.dispose();
				IJ.error("Particle Tracker", ex.getMessage());
			}
			
		}
	}
	
	/**
	 * Static so the dialog's anonymous listener can call it; hideCancelButton leaves only OK.
	 */
	public static void TermsOfUseDialog(){
		GenericDialog tou = new GenericDialog("Terms of Use");
		tou.hideCancelButton();
		tou.addMessage(
				"Copyright 2016 Alex Example, Sam Sample\n" +
				"This software is released under GNU General Public License and free to use.\n" +
				"\n" +
				"Requires citation of the following papers for scientific publications:\n" +
				" - Sample, S. et al, 2015, 3D Feature Point Tracking Method for Ion Radiation"
		);
		tou.showDialog();
	 }

}
