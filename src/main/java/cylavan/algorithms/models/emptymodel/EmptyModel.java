/*
 * Implements every ICylavanModel method with an empty body or a null, zero or fixed result, so it
 * can serve as a starting template for a new model. The only working link to other code is
 * getNewParamsInstance, which returns an EmptyModelParams built from the raster size, y0 and sp it
 * is given.
 */
package cylavan.algorithms.models.emptymodel;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.MatrixAndAxis;
import cylavan.gui.IMessageListener;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;

import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;

/**
 * Empty model. Doesn't do anything except show how to implement {@link ICylavanModel} interface. Can be useful for someone creating a new model class
 *
 */
public class EmptyModel implements ICylavanModel {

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
	public void setListener(IMessageListener l) {
	}

	@Override
	public double[] compute(double[] params) {
		return null;
	}

	@Override
	public MatrixAndAxis getFitImage(int resolution, double[] params) {
		return null;
	}

	@Override
	public Matrix getOrigImage() {
		return null;
	}

	@Override
	public AbstractCylavanParam getNewParamsInstance(int rasterSize, int y0,	int sp) {
		// The parameter object built here is the one a caller later passes back into init.
		return new EmptyModelParams(rasterSize, y0, sp);
	}

	@Override
	public void init(AbstractCylavanParam params, Matrix orig, Matrix rastermat) {
	}

	@Override
	public String getModelName() {
		return "Empty model, change name (will break)";
	}

	@Override
	public String[] getFitParamNames() {
		return null;
	}

	@Override
	public int getModelType() {
		// Returns type 0, which differs from the 1 returned by the linear model.
		return 0;
	}

	@Override
	public double getFitParamByName(Vector p, String name) {
		return 0;
	}

}
