/*
 * Minimizes the Rosenbrock function with the commons-math BOBYQA optimizer, starting from a given
 * point and with or without box bounds. Each evaluation is printed, and then the final point and
 * value. main runs one unbounded two-dimensional minimization starting from (7, 7).
 */
package cylavan.test;

import cylavan.util.S;

import java.util.Arrays;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;

public class TestDiff {
	public static double EPSILON = 1.0e-6;

	/**
	 * Sums 100*(x[i]^2 - x[i+1])^2 + (x[i] - 1)^2 over consecutive pairs, so the minimum is 0 at
	 * the all-ones point; for (7, 7) that gives 100*42^2 + 6^2 = 176436.
	 */
	private static class Rosen implements MultivariateFunction {
		@Override
		public double value(double[] x) {
			S.out("Rosen called for point " + Arrays.toString(x)) ;
			double f = 0.0;
			for (int i = 0; i < x.length - 1; i++) {
				f += 100.0 * (x[i] * x[i] - x[i + 1]) * (x[i] * x[i] - x[i + 1])
						+ (x[i] - 1.0) * (x[i] - 1.0);
			}
			return f;
		}
	}

	/**
	 * The number of interpolation points is 2*dim + 1 plus the extra count, so a two-dimensional
	 * start with 0 extra points asks BOBYQA for 5.
	 */
	private static void doTest(MultivariateFunction func, double[] startPoint,
			double[][] boundaries, GoalType goal, double fTol, int maxEvaluations,
			int additionalInterpolationPoints) {
		final int dim = startPoint.length;
		int numIterpolationPoints = 2 * dim + 1 + additionalInterpolationPoints;

		BOBYQAOptimizer optim = new BOBYQAOptimizer(numIterpolationPoints);
		// A null boundaries array means unbounded search; otherwise row 0 holds the lower bounds
		// and row 1 the upper bounds, one entry per dimension.
		PointValuePair result = boundaries == null ? optim.optimize(new MaxEval(maxEvaluations),
				new ObjectiveFunction(func), goal,
				SimpleBounds.unbounded(dim),
				new InitialGuess(startPoint)) : optim.optimize(new MaxEval(
				maxEvaluations), new ObjectiveFunction(func), goal,
				new InitialGuess(startPoint), new SimpleBounds(boundaries[0],
						boundaries[1]));

		for (double x: result.getPoint()) {
			System.out.print("r.point = " + x + " ");
		}
		System.out.println("\nresult = " + result.getValue());
	}

	private static double[] point(int n, double value) {
		double[] ds = new double[n];
		Arrays.fill(ds, value);
		return ds;
	}

	public static void main(String[] args) {
		double[] point = {1, 2};
		double [][] boundaries = {
				{-100, -200},
				{10, 20}
		};
		double[] cost = {3, 2};
		
		final MultivariateFunction goalFunction = new MultivariateFunction() {
			@Override
			public double value(double[] point) {
				S.out("f called for point " + point[0] + ", " + point[1]);
				return point[0]*point[1];
			}
		};
		
		// A start point of length 2 with both coordinates set to 7.
		double[] point5 = point(2, 7);
		doTest(new Rosen(), point5, null, GoalType.MINIMIZE, 1e-8, 10000, 0);
		BOBYQAOptimizer optim = new BOBYQAOptimizer(5);
	}
}
