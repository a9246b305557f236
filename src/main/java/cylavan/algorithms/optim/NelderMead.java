/*
 * Minimizes the fitter with the Commons Math Nelder-Mead simplex, run in the unbounded space of a
 * mapping adapter so that the optimizer needs no constraints. Only the first guess is used: it is
 * mapped in, and the optimum is mapped back and checked against the bounds.
 */
package cylavan.algorithms.optim;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.log4j.Logger;

public class NelderMead extends AbstractOptimAlgorithm{
	
	static Logger log = Logger.getLogger("cylavan.algorithms.optim.NelderMead");
	
	/**
	 * Throws on the first coordinate outside [lb[i], ub[i]], testing the lower bound before the
	 * upper; a value equal to a bound passes.
	 */
	public static void checkBounds(double[] x, double[] lb, double[] ub) throws BoundsBreachedException{
		for (int i = 0; i < x.length; i++) {
			if(x[i] < lb[i]){
				throw new BoundsBreachedException("Lower bound breached: x["+i+"] = "+x[i]+" < "+lb[i]);
			}
			if(x[i] > ub[i]){
				throw new BoundsBreachedException("Upper bound breached: x["+i+"] = "+x[i]+" > "+ub[i]);
			}
		} 
	}
	
	@Override
	public double[] optimImpl(MultivariateFunction fitter, double[] lbounds,
			double[] ubounds, LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener){
		
		// A negative relative threshold leaves only the absolute one, so convergence is judged on
		// a change in value of at most 1e-8.
		SimplexOptimizer optimizer = new SimplexOptimizer(-1, 1e-8);
        MultivariateFunctionMappingAdapter boundedFitter = new MultivariateFunctionMappingAdapter(fitter , lbounds, ubounds);
		// The first guess is converted from bounded coordinates into the mapped ones.
		PointValuePair optimum = optimizer.optimize(new MaxEval(10000),
                new ObjectiveFunction(boundedFitter),
                GoalType.MINIMIZE,
                new InitialGuess(guessToUnbounded(boundedFitter, initialGuesses.getFirst(), lbounds, ubounds)) ,
                new NelderMeadSimplex(initialGuesses.getFirst().length)
        );
        double[] result = boundedFitter.unboundedToBounded(optimum.getPoint()); 
        // A breach is only printed and logged; the mapped-back result is returned in either case.
        try {
			checkBounds(result, lbounds, ubounds);
		} catch (BoundsBreachedException e) {
			e.printStackTrace();
			log.error(e);
		}
        return result;
	}
	
	@Override
	public String getName() {
		return "Nelder-Mead";
	}
	
}
