package fntd.access;

import ij.IJ;

/**
 * Progress of a long step, 0 to 1: on ImageJ's progress bar when an ImageJ instance is running,
 * otherwise (headless) as a line on the console that 1.0 ends.
 */
public final class FNTDprogress
 {
  private static final int WIDTH = 40;

  public static void updateProgress(double fraction)
   {
    if(IJ.getInstance() != null)
     {
      IJ.showProgress(fraction);
      return;
     }
    // The clamp keeps the bar within its width: 0.5 gives 20 '#' and 50%.
    double f = Math.max(0.0, Math.min(1.0, fraction));
    int done = (int) Math.round(f*WIDTH);
    // The leading carriage return makes each call overwrite the previous bar.
    StringBuilder bar = new StringBuilder("\r[");
    for(int i = 0; i < WIDTH; i++)
      bar.append(i < done ? '#' : ' ');
    bar.append("] ").append((int) Math.round(f*100)).append('%');
    System.out.print(bar);
    // The unclamped fraction is tested, so any value of 1 or more ends the line.
    if(fraction >= 1.0)
      System.out.println();
   }
 }
