package cylavan.algorithms.optim;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;

public abstract class AbstractOptimAlgorithm implements IOptimAlgorithm {

	@Override
	public void optim(MultivariateFunction fitter, double[] lbounds,
			double[] ubounds, LinkedList<double[]> initialGuesses,
			IOptimAlgorithmListener listener) {
		// The listener always hears start first, then exactly one of done or an error notice;
		// exceptions never propagate to the caller.
		listener.start(this);
		try {
			double[] result = optimImpl(fitter, lbounds, ubounds,
					initialGuesses, listener);
			// The reported error is the fitter evaluated again at the returned point, costing one
			// extra function call.
			listener.done(this, result, fitter.value(result));
		} catch (Exception e) {
			listener.notify("Error occured, optimizer crashed: "+e.getMessage());
		}
	}
	
	/**
	 * Maps a guess into the adapter's unbounded space. A value on or outside its bounds would map
	 * to an infinity or throw, so it starts a thousandth of its range inside them instead.
	 */
	static double[] guessToUnbounded(MultivariateFunctionMappingAdapter adapter, double[] guess,
			double[] lbounds, double[] ubounds) {
		double[] x = guess.clone();
		for (int i = 0; i < x.length; i++) {
			if (x[i] <= lbounds[i]) {
				x[i] = lbounds[i] + 0.001 * (ubounds[i] - lbounds[i]);
			} else if (x[i] >= ubounds[i]) {
				x[i] = ubounds[i] - 0.001 * (ubounds[i] - lbounds[i]);
			}
		}
		return adapter.boundedToUnbounded(x);
	}

	public abstract double[] optimImpl(MultivariateFunction fitter,
			double[] lbounds, double[] ubounds,
			LinkedList<double[]> initialGuesses, IOptimAlgorithmListener listener);
	
	@Override
	abstract public String getName() ;

	@Override
	public boolean canStop() {
		return false;
	}

	@Override
	public void stop() {
		throw new RuntimeException("Can't stop");
	}

}
