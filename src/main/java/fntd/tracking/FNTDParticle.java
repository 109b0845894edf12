package fntd.tracking;

import java.io.Serializable;

import mosaic.core.detection.Particle;

/**
 * One trackspot: its position (iX the column, iY the row, in pixels), its step lx, ly from its
 * predecessor per slice of gap (0 for the first of a track), its intensity moments, its track and
 * its links to the predecessor and successor in the track (slice and index in that slice's
 * vector, -1 for none).
 */
public class FNTDParticle implements Serializable
 {
  /**
   * A fixed serialVersionUID keeps earlier serialised trackspots readable only while the fields
   * stay compatible.
   */
  private static final long serialVersionUID = 1L;

  public double iX;
  public double iY;
  public double lx = 0.0;
  public double ly = 0.0;
  public double m0;
  public double m1;
  public double m2;
  public double m3;
  public double m4;
  public double nonParticleDiscriminationScore;
  /**
   * 0 means the trackspot belongs to no track.
   */
  public int trackNo = 0;
  public int particleNo = 0;
  public boolean belowCriticalDistance = false;

  // Where the particle stands, set by setIndex (0-based)
  public int channel;
  public int frame;
  public int slice;
  public int index;

  /**
   * -1 means no link; the linker tests for values above -1.
   */
  public int prev_slice = -1;
  public int prev_index = -1;
  public int next_slice = -1;
  public int next_index = -1;

  /**
   * Track, links and step start cleared; channel, frame, slice and index stay unset until
   * setIndex.
   */
  public FNTDParticle(Particle p)
   {
    this.iX = p.x;
    this.iY = p.y;
    this.m0 = p.m0;
    this.m1 = p.m1;
    this.m2 = p.m2;
    this.m3 = p.m3;
    this.m4 = p.m4;
    this.nonParticleDiscriminationScore = p.score;
   }

  public FNTDParticle(int particleNo, int trackNo, boolean belowCriticalDistance, double x, double y, double lx, double ly, double m0, double m1, double m2, double m3, double m4, double nonParticleDiscriminationScore)
   {
    this.particleNo = particleNo;
    this.trackNo = trackNo;
    this.belowCriticalDistance = belowCriticalDistance;
    this.iX = x;
    this.iY = y;
    this.lx = lx;
    this.ly = ly;
    this.m0 = m0;
    this.m1 = m1;
    this.m2 = m2;
    this.m3 = m3;
    this.m4 = m4;
    this.nonParticleDiscriminationScore = nonParticleDiscriminationScore;
   }

  public void setIndex(int channel, int frame, int slice, int index)
   {
    this.channel = channel;
    this.frame = frame;
    this.slice = slice;
    this.index = index;
   }

  /**
   * Clears track number, particle number, links and step.
   */
  public void toDefault()
   {
    this.trackNo = 0;
    this.particleNo = 0;
    this.prev_slice = -1;
    this.prev_index = -1;
    this.next_slice = -1;
    this.next_index = -1;
    this.lx = 0.0;
    this.ly = 0.0;
   }
 }
