// Stand-in for the MOSAIC suite's mosaic.core.detection.Particle, which no registry reachable
// here serves. Holds only what the FNTD code reads. Leave this out where the real suite is
// installed.
package mosaic.core.detection;

/**
 * A detected spot: x (the column) and y (the row) in pixels, its intensity moments and its
 * non-particle discrimination score.
 */
public class Particle
 {
  public float x;
  public float y;
  public float m0;
  public float m1;
  public float m2;
  public float m3;
  public float m4;
  public float score;

  public Particle(float x, float y)
   {
    this.x = x;
    this.y = y;
   }
 }
