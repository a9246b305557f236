package cylavan.matlib;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * Two-dimensional Rosenbrock function (1-x)^2 + 100(y-x^2)^2, a test target for the optimizers.
 * Its minimum is 0 at (1, 1).
 */
public class Rosenbrock implements MultivariateFunction {
	@Override
	public double value(double[] x) {
		// Only x[0] and x[1] are read. For example, (0, 0) gives 1 + 0 = 1.
		double a = 1.0 - x[0];
		double b = x[1] - x[0] * x[0];
		return a * a + 100.0 * b * b;
	}
}
