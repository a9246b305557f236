/*
 * Entry point the optimizers here share: optim runs a bounded search that reports to a listener,
 * and stop works only where canStop is true.
 */
package cylavan.algorithms.optim;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;

public interface IOptimAlgorithm {

	void optim(MultivariateFunction fitter, double[] lbounds, double[] ubounds, LinkedList<double[]> initialGuesses,
			IOptimAlgorithmListener listener
			);

	String getName();
	
	boolean canStop();
	
	void stop();

}
