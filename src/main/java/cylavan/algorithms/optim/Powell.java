/*
 * Minimizes the fitter with Apache Commons Math's Powell optimizer inside the box given by lbounds
 * and ubounds, starting from the first initial guess only. The Powell optimizer takes no bounds,
 * so the problem is wrapped in a MultivariateFunctionMappingAdapter and solved in unbounded
 * coordinates, and the optimum is then mapped back into the box. A breach found by
 * NelderMead.checkBounds is only printed and logged, so the point is returned either way.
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
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.PowellOptimizer;
import org.apache.commons.math3.util.FastMath;
import org.apache.log4j.Logger;

public class Powell extends AbstractOptimAlgorithm {

    static Logger log = Logger.getLogger("cylavan.algorithms.optim.Powell");

    @Override
    public double[] optimImpl(MultivariateFunction fitter, double[] lbounds, double[] ubounds, LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener) {
		// Relative threshold of two units in the last place of 1.0. The absolute threshold of
		// 1E-100 on the next line adds almost nothing, so convergence rests on this relative test.
		double relTol = 2 * FastMath.ulp(1.0); 
        PowellOptimizer optim = new PowellOptimizer(relTol, 1E-100);
		// The adapter maps the bounded box onto an unbounded space, because the Powell optimizer
		// itself takes no bounds; the guess is mapped into that space as well.
		MultivariateFunctionMappingAdapter boundedFitter = new MultivariateFunctionMappingAdapter(fitter, lbounds, ubounds);
        // Capped at 50000 evaluations; reaching the cap makes the library throw rather than return
        // a point.
        PointValuePair optimum = optim.optimize(new MaxEval(50000), 
                                                new ObjectiveFunction(boundedFitter), GoalType.MINIMIZE, new InitialGuess(guessToUnbounded(boundedFitter, initialGuesses.getFirst(), lbounds, ubounds)));
		
        // The optimizer's point is in unbounded coordinates and must be mapped back before it is
        // checked or returned.
        double[] result = boundedFitter.unboundedToBounded(optimum.getPoint());
        try {
            NelderMead.checkBounds(result, lbounds, ubounds);
        } catch (BoundsBreachedException e) {
            e.printStackTrace();
            log.error(e);
        }
        return result;
    }
    
    @Override
    public String getName() {
        return "Powell";
    }
}
