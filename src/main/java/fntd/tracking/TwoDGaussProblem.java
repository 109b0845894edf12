/*
 * Fits a two-dimensional Gaussian, with an optional constant offset, to sampled values by
 * Levenberg–Marquardt. The constructor keeps the sample coordinates, values, start parameters and
 * limits. fit2dGauss hands them to the optimizer, which calls model again and again for the
 * predicted values and their Jacobian at each trial parameter vector.
 */
package fntd.tracking;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

/**
 * Least-squares fit of value = A exp(-(x-x0)^2/(2 sx^2) - (y-y0)^2/(2 sy^2)) [+ offset], with the
 * parameters in the order A, x0, y0, sx, sy [, offset].
 */
public class TwoDGaussProblem
 {
  private final double[] x;
  private final double[] y;
  private final double[] value;
  private final double[] start;
  private final int maxEvaluations;
  private final int maxIterations;
  private final boolean withOffset;

  /**
   * @param limits     {maximum number of evaluations, maximum number of iterations}
   */
  public TwoDGaussProblem(double[] x, double[] y, double[] value, double[] start, int[] limits, boolean withOffset)
   {
    this.x = x;
    this.y = y;
    this.value = value;
    this.start = start;
    this.maxEvaluations = limits[0];
    this.maxIterations = limits[1];
    this.withOffset = withOffset;
   }

  /**
   * Throws where the fit does not converge within the limits.
   */
  public LeastSquaresOptimizer.Optimum fit2dGauss()
   {
    // The optimizer minimises the sum of squared differences between value and model's output, and
    // the start vector's length sets how many parameters it varies.
    return new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
      .start(this.start)
      .target(this.value)
      .model(this::model)
      .maxEvaluations(this.maxEvaluations)
      .maxIterations(this.maxIterations)
      .build());
   }

  private Pair<RealVector, RealMatrix> model(RealVector point)
   {
    double[] p = point.toArray();
    double[] f = new double[this.x.length];
    // The Jacobian has one row per sample and one column per parameter, so start needs six entries
    // when withOffset is set and five otherwise.
    double[][] jacobian = new double[this.x.length][p.length];
    for(int i = 0; i < this.x.length; i++)
     {
      double dx = this.x[i] - p[1];
      double dy = this.y[i] - p[2];
      double e = Math.exp(-dx*dx/(2*p[3]*p[3]) - dy*dy/(2*p[4]*p[4]));
      f[i] = p[0]*e + (this.withOffset ? p[5] : 0);
      jacobian[i][0] = e;
      // These are the partial derivatives: with respect to x0 it is A e dx/sx^2, and with respect
      // to sx it is A e dx^2/sx^3. For example, A=2, dx=1, sx=1 gives 2e for both.
      jacobian[i][1] = p[0]*e*dx/(p[3]*p[3]);
      jacobian[i][2] = p[0]*e*dy/(p[4]*p[4]);
      jacobian[i][3] = p[0]*e*dx*dx/(p[3]*p[3]*p[3]);
      jacobian[i][4] = p[0]*e*dy*dy/(p[4]*p[4]*p[4]);
      if(this.withOffset)
        jacobian[i][5] = 1;
     }
    return new Pair<RealVector, RealMatrix>(new ArrayRealVector(f, false), new Array2DRowRealMatrix(jacobian, false));
   }
 }
