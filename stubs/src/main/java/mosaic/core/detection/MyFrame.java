// Stand-in for the MOSAIC suite's mosaic.core.detection.MyFrame, which no registry reachable
// here serves. Holds only what the FNTD code calls. Leave this out where the real suite is
// installed.
package mosaic.core.detection;

import ij.ImageStack;

import java.util.Vector;

/**
 * The particles detected in one frame (here: one slice) of an image.
 */
public class MyFrame
 {
  public final ImageStack stack;
  public final int frameNumber;
  public final int linkrange;
  private Vector<Particle> particles = new Vector<Particle>();

  public MyFrame(ImageStack stack, int frameNumber, int linkrange)
   {
    this.stack = stack;
    this.frameNumber = frameNumber;
    this.linkrange = linkrange;
   }

  public void setParticles(Vector<Particle> particles)
   {
    this.particles = particles;
   }

  public Vector<Particle> getParticles()
   {
    return this.particles;
   }
 }
