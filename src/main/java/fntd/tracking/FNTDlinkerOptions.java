package fntd.tracking;

/**
 * Parameters of FNTDParticleLinker, filled by FNTDtracks.linkParticles.
 */
public class FNTDlinkerOptions
 {
  public int linkrange;               // slices a link may span
  public int displacement;            // pixels per slice of gap a link may span
  /**
   * The angle test applies only where both the new step and the history direction exceed it.
   */
  public float radius;                // steps no longer than this have no reliable direction
  public float l_d;                   // weight of the squared distance
  public float l_i;                   // weight of the squared intensity (m0) difference
  public float l_v;                   // weight of the squared change of the step
  public float l_a;                   // weight of the squared angle (degrees)
  public float max_angle;             // degrees
  /**
   * 0 leaves no history direction, so no angle is tested.
   */
  public int angle_history;           // links over which the direction is taken
  /**
   * A gap of one slice adds no cost.
   */
  public float relink_cost_factor;    // cost per slice of a gap between relinked trajectories
  public float relink_distance;       // pixels
 }
