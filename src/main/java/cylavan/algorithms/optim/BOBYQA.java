/*
 * Minimizes the fitter inside box bounds with the Apache Commons Math BOBYQA optimizer, starting
 * from the first initial guess only; any further guesses are ignored.
 */
package cylavan.algorithms.optim;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;

public class BOBYQA extends AbstractOptimAlgorithm{

	@Override
	public double[] optimImpl(MultivariateFunction fitter, double[] lbounds,
			double[] ubounds, LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener){
		int dim = lbounds.length;
		//Param :
		//Number of interpolation points.
		//Initial trust region radius.
		//Stopping trust region radius.
		int numIterpolationPoints = 2 * dim + 1;
		double DEFAULT_INITIAL_RADIUS = 1.0;
		double DEFAULT_STOPPING_RADIUS = 1.0e-12;
		// Uses 2*dim+1 interpolation points, e.g. 5 for two parameters, and lets the trust region
		// shrink from radius 1.0 down to 1e-12 before stopping.
		BOBYQAOptimizer optim = new BOBYQAOptimizer(numIterpolationPoints,DEFAULT_INITIAL_RADIUS, DEFAULT_STOPPING_RADIUS);
		// An empty guess list makes getFirst throw, and needing more than 1000 evaluations makes
		// the library throw; in both cases optim reports the error through the listener instead of
		// a result.
		PointValuePair result = optim.optimize(
				new MaxEval(1000), new ObjectiveFunction(fitter), GoalType.MINIMIZE,
				new SimpleBounds(lbounds, ubounds),
				new InitialGuess(initialGuesses.getFirst()));
		return result.getPoint();
	}
	
	@Override
	public String getName() {
		return "BOBYQA";
	}
}
