package cylavan.algorithms.optim;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;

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
