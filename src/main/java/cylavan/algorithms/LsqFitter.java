/*
 * Gives an optimizer the scalar error between a model's computed values and the measured y values.
 * Each call to value runs the model, sums the squared relative differences and takes the root. The
 * lowest error seen so far and a copy of its parameters are kept until resetCounter clears them.
 * InvertedLsqFitter reuses yValues, getFitYValues and counter but computes its own error.
 */
package cylavan.algorithms;

import cylavan.gui.IMessageListener;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.log4j.Logger;

public class LsqFitter implements MultivariateFunction {
	static Logger log = Logger.getLogger("cylavan.algorithms.LsqFitter");
	protected Vector yValues;
	protected Vector xValues;
	protected ICylavanModel model;
	/**
	 * Counts value calls since construction or the last resetCounter.
	 */
	int counter;
	double[] bestParams;
	double bestErr = Double.MAX_VALUE;

	public LsqFitter(ICylavanModel model, Vector xValues, Vector yValues) {
		this.yValues = yValues;
		this.xValues = xValues;
		this.model = model;
		counter = 0;
	}

	/**
	 * Copy constructor.
	 */
	public LsqFitter(LsqFitter fitter) {
		this.yValues = fitter.yValues;
		this.xValues = fitter.xValues;
		this.model = fitter.model;
		counter = 0;
	}

	public synchronized void resetCounter() {
		counter = 0;
		bestErr = Double.MAX_VALUE;
		bestParams = null;
	}

	public double[] getXValues() {
		return xValues.toArray();
	}

	public double[] getCorrectYValues() {
		return yValues.toArray();
	}

	/**
	 * Computes the model values for the given parameters.
	 */
	public double[] getFitYValues(double[] params) {
		return model.compute(params);
	}

	/**
	 * Only the first yValues.size() entries of the model output are compared, so the model must
	 * return at least that many. A zero y value makes its term infinite or NaN. Example: y = [1,
	 * 2] and model = [1.5, 2] give sqrt(0.25 + 0) = 0.5.
	 */
	public synchronized double value(double[] params) {
		double[] modelyValues = getFitYValues(params);
		int len = (int) yValues.size();
		double diff = 0;
		for (int i = 0; i < len; i++) {
			/*
			 * Fitting target is the error between an image of given params and the given
			 * data. The idea is to compare these 2 relative fidelity maps: e(x,y,params) =
			 * image(x,y,params) - dat(x,y).
			 */
			diff += Math.pow((yValues.get(i) - modelyValues[i]) / yValues.get(i), 2); // relative squared error
		}
		diff = Math.sqrt(diff);

		// The parameters are cloned because an optimizer may reuse and overwrite the array it
		// passes in.
		if (diff < bestErr) {
			bestErr = diff;
			bestParams = params.clone();
		}

		counter++;
		return diff;

	}

	/**
	 * Examples for testing.
	 */
	public static void main(String[] args) {
		// A stub model for trying the fitter by hand, with x and y both 1..5.
		ICylavanModel model = new ICylavanModel() {

			public Vector compute(Vector params, Vector xdata) {
				return xdata.plus(1);
			}

			@Override
			public String[] getFitParamNames() {
				return new String[] { "c_wh", "a1", "a2", "c0", "phi", "sigLL", "sigLV", "Rlx", "Rv", "em", "sigma",
						"sigVLx", "sigVV", "Nx", "sigVLy", "bckg", "Rly" };
			}

			@Override
			public MultivariateFunction getEstimator() {
				return null;
			}

			@Override
			public double[] getUBounds() {
				return null;
			}

			@Override
			public double[] getLBounds() {
				return null;
			}

			@Override
			public LinkedList<double[]> getInitialGuesses() {
				return null;
			}

			@Override
			public double[] compute(double[] params) {
				return null;
			}

			@Override
			public void setListener(IMessageListener listener) {
			}

			@Override
			public MatrixAndAxis getFitImage(int scaleFactor, double[] fittedParameters) {
				return null;
			}

			@Override
			public AbstractCylavanParam getNewParamsInstance(int rastersize, int y0, int sp) {
				return null;
			}

			@Override
			public void init(AbstractCylavanParam cylavanParams, Matrix origImage, Matrix maskDat) {
			}

			@Override
			public Matrix getOrigImage() {
				return null;
			}

			@Override
			public String getModelName() {
				return null;
			}

			@Override
			public int getModelType() {
				return 0;
			}

			@Override
			public double getFitParamByName(Vector params, String name) {
				return 0;
			}
		};
		LsqFitter fitter = new LsqFitter(model, new Vector(new double[] { 1, 2, 3, 4, 5 }),
				new Vector(new double[] { 1, 2, 3, 4, 5 }));
		S.out(fitter.value(new double[] {}));

	}
}
