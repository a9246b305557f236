/*
 * Minimizes the fitter inside box bounds with the Commons Math CMA-ES optimizer from the first
 * initial guess, deriving per-coordinate step sizes from the bounds and the population size from
 * the dimension.
 */
package cylavan.algorithms.optim;

import cern.colt.Arrays;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.CMAESOptimizer;
import org.apache.commons.math3.random.MersenneTwister;
import org.apache.commons.math3.util.FastMath;

public class CMAES extends AbstractOptimAlgorithm{

	@Override
	public double[] optimImpl(MultivariateFunction fitter, double[] lbounds,
			double[] ubounds, LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener){
		int dim = lbounds.length;
		double[] inSigma = new double[dim];
		for (int i = 0; i < dim; i++) {
			// Each sigma is the bound range capped at 1: bounds [0,100] give 1, bounds [0,0.2]
			// give 0.2.
			inSigma[i] = ubounds[i] - lbounds[i] < 1 ? ubounds[i] - lbounds[i] : 1;
		}
		listener.notify("sigma = "+Arrays.toString(inSigma));
        // The population grows slowly with dimension: two parameters give 24 + (int)(3 ln 2) = 24
        // + 2 = 26.
        int LAMBDA = 24+(int)(3.0 * FastMath.log(dim));
        listener.notify("LAMBDA = "+LAMBDA);
		// The random source gets no fixed seed, so repeated runs on the same input can return
		// different points.
		CMAESOptimizer optim = new CMAESOptimizer(50000, 1e-13, true, 0, 0,
                new MersenneTwister(), false, null);
		// Capped at 10000 evaluations; exceeding them throws, and optim then reports the error
		// through the listener.
		PointValuePair result = optim.optimize(
				new MaxEval(10000), new ObjectiveFunction(fitter), GoalType.MINIMIZE,
				new SimpleBounds(lbounds, ubounds),
				new InitialGuess(initialGuesses.getFirst()),
                new CMAESOptimizer.Sigma(inSigma),
                new CMAESOptimizer.PopulationSize(LAMBDA));
		return result.getPoint();
	}

	@Override
	public String getName() {
		return "CMA-ES";
	}

}
