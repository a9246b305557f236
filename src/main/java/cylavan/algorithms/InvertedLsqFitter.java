package cylavan.algorithms;

import cylavan.gui.IMessageListener;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.log4j.Logger;

/**
 * This class acts like LsqFitter to be used as fitting target but calculates
 * the error differently: instead of the root of the sum of relative err^2 it
 * takes the inverse of the root of the sum of absolute err^2:
 * 1 / sqrt(sum(err_i^2)), i=1..n
 */
public class InvertedLsqFitter extends LsqFitter {
	static Logger log = Logger.getLogger("cylavan.algorithms.InvertedLsqFitter");

	public InvertedLsqFitter(LsqFitter fitter) {
		super(fitter);
	}

	/**
	 * Not synchronized and does not track bestErr or bestParams, unlike the parent; only counter
	 * is updated.
	 */
	public double value(double[] params) {
		double[] modelyValues = getFitYValues(params);
		// Assumes the model returns at least as many values as yValues holds.
		int len = (int) yValues.size();
		double diff = 0;
		for (int i = 0; i < len; i++) {
			/*
			 * Fitting target is the error between an image of given params and the given
			 * data: e(x,y,params) = image(x,y,params) - dat(x,y).
			 */
			diff += Math.pow((yValues.get(i) - modelyValues[i]), 2);
		}
		// An exact fit gives a sum of 0 and so a result of positive infinity; larger errors give
		// smaller values, so maximize this target.
		diff = 1 / Math.sqrt(diff);

		counter++;
		return diff;

	}

	/**
	 * Some testing examples.
	 */
	public static void main(String[] args) {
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
		// The stub model's compute(double[]) returns null, so value would throw a
		// NullPointerException here.
		LsqFitter fitter = new LsqFitter(model, new Vector(new double[] { 1, 2, 3, 4, 5 }),
				new Vector(new double[] { 1, 2, 3, 4, 5 }));
		InvertedLsqFitter ifitter = new InvertedLsqFitter(fitter);
		S.out("fitter = " + fitter.value(new double[] {}));
		S.out("inverted fitter = " + ifitter.value(new double[] {}));

	}
}
