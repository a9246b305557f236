/*
 * Fits a straight line y = a*x + b to image data. init flattens each probed pixel's row and column
 * into one x index, pairs it with the probed value, and wraps both in an LsqFitter that
 * getEstimator exposes. compute evaluates a*x+b at those x values for a candidate parameter array,
 * while bounds and the initial guess come from the LinearModelParams passed to init. init must
 * therefore run before the bounds, guess, compute and fit-image methods, which read the fields it
 * sets.
 */
package cylavan.algorithms.models.linear;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.LsqFitter;
import cylavan.algorithms.MatrixAndAxis;
import cylavan.algorithms.Probe;
import cylavan.gui.ControlPanel;
import cylavan.gui.IMessageListener;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.log4j.Logger;

/**
 * Linear model implementation. To be used for debugging 
 *
 */
public class LinearModel implements ICylavanModel {
	static Logger log = Logger.getLogger("cylavan.algorithms.models.linear.LinearModel");

	/**
	 * Set by init from the caller's parameter object; read for the bounds and the initial guess.
	 */
	private LinearModelParams _params;
	private IMessageListener _listener;
	private MultivariateFunction _estimator;
	/**
	 * Flattened pixel positions, one per probed point, filled in init.
	 */
	private Vector _xFit;
	/**
	 * getFitImage takes the bottom-right element of this image as its scaling target.
	 */
	private Matrix _orig;

	@Override
	public double[] getUBounds() {
		// The order a then b matches the parameter arrays used by compute and getInitialGuesses.
		return new double[]{_params.ub("a"), _params.ub("b")};
	}

	@Override
	public double[] getLBounds() {
		return new double[]{_params.lb("a"), _params.lb("b")};
	}

	@Override
	public LinkedList<double[]> getInitialGuesses() {
		// The single starting point is the current a and b held by the parameter object.
		double[] P = new double[] {_params.a, _params.b};
		LinkedList<double[]> guesses = new LinkedList<>();
		guesses.add(P);
		return guesses;
	}

	@Override
	public void setListener(IMessageListener l) {
		_listener = l;
	}

	/**
	 * Gives the same a*x+b as compute, but reads a and b straight from the array without building
	 * a parameter object.
	 */
	public double[] oldCompute(double[] params){
		double a = params[0],
				b = params[1];
		return _xFit.times(a).plus(b).toArray();
	}

	/**
	 * Position i of a fit vector is written to the field named at position i here.
	 */
	private static String[] _fitParamNames = new String[] {"a", "b"}; // must match fields to be used in fitting exactly

	
	
	@Override
	public double[] compute(double[] params) {
		// The array is first turned into a LinearModelParams, so the formula reads the named
		// fields a and b.
		LinearModelParams pObj = fitVectorToParamObject(params);
		
		// Just replace the code below with whatever you need to compute your model!
		return _xFit.times(pObj.a).plus(pObj.b).toArray();
	}

	/**
	 * Each p[i] goes to the field named _fitParamNames[i] through setDoubleValue. A missing or
	 * inaccessible field is printed and left at its default, while a non-double field throws an
	 * unchecked RuntimeException that escapes the loop.
	 */
	public static LinearModelParams fitVectorToParamObject(double[] p) {
		LinearModelParams obj = new LinearModelParams();
		for (int i = 0; i < p.length; i++) {
			try {
				Field f = obj.getClass().getField(_fitParamNames[i]);
				if (f.getType().getName() == "double") { // TODO Generalize
					obj.setDoubleValue(_fitParamNames[i], p[i]);
				}
				else throw new RuntimeException("Type "+f.getType().getName() + " not supported for fitting.");
			} catch (NoSuchFieldException | SecurityException
					| IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	@Override
	public MatrixAndAxis getFitImage(int resolution, double[] params) {
		double a = params[0],
				b = params[1];
				
		// Filled row by row with a*val+b for val = 1 to resolution²; for example resolution 2, a=2
		// and b=1 give 3, 5 in row 0 and 7, 9 in row 1.
		Matrix m = new Matrix(resolution, resolution);
		int val = 0;
		
		for(int x = 0; x < resolution; x++)
			for(int y = 0; y < resolution; y++)
				m.setQuick(x, y,a*(++val)+b);
		log.debug("BEFORE SCALING: getFitImage for a = "+a+" b = "+b+" is: \n"+m);

		// rescale to orig
		double maxValue = _orig.getQuick(_orig.rows()-1, _orig.columns()-1);
		double maxValueGen = m.getQuick(resolution-1,resolution-1);
		// Scales so the bottom-right element equals the original's bottom-right; with 9 generated
		// and 18 original, the factor 2 turns 3, 5, 7, 9 into 6, 10, 14, 18.
		double scaleFactor = maxValue/maxValueGen;
		m = m.times(scaleFactor);
		
		log.debug("AFTER SCALING (maxValue = "+maxValue+" maxValueGen = "+maxValueGen+"scale: "+scaleFactor+"): getFitImage for a = "+a+" b = "+b+" is: \n"+m);
		
		MatrixAndAxis rv = new MatrixAndAxis(m, new Vector(1,resolution).toArray(), new Vector(1,resolution).toArray());
		return rv;
	}

	@Override
	public Matrix getOrigImage() {
		return _orig;
	}

	@Override
	public AbstractCylavanParam getNewParamsInstance(int rasterSize, int y0, int sp) {
		return new LinearModelParams(rasterSize, y0, sp);
	}

	@Override
	public void init(AbstractCylavanParam params, Matrix orig, Matrix rastermat) {
		_orig = orig.clone();
		// The cast requires params to be a LinearModelParams, such as one from this model's
		// getNewParamsInstance; any other type throws ClassCastException.
		_params = (LinearModelParams) params;
		
		Probe probe = new Probe(orig.zScalarMult(rastermat));
		
		_xFit = new Vector((int) probe.getValues().size());
		Vector yFit = probe.getValues(); 

		// transforming xFit to 1-vector with values
		for(int i = 0; i < probe.getValues().size(); i++) {
			// For example, with 10 columns a point at row 2, column 3 gets x = 23.
			_xFit.setQuick(i, probe.getRowIndexValues().get(i)*orig.columns() + probe.getColumnIndexValues().get(i));
		}
		
		
		LsqFitter fitter = new LsqFitter(this, _xFit, yFit);
		// These messages are sent during init, so a listener has to be set beforehand to receive
		// them.
		notify("Fit x and y:");
		notify(_xFit.toString());
		notify(yFit.toString());
		fitter.resetCounter();
		_estimator = fitter;
	}
	
	@Override
	public MultivariateFunction getEstimator() {
		return _estimator;
	}

	private void notify(String msg) {
		// Without a listener the message still reaches the control panel status, preceded by a
		// fixed marker line.
		if(_listener != null)
			_listener.notify(msg);
		ControlPanel.addStatusMessage("FW from notif:");
		ControlPanel.addStatusMessage(msg);
	}

	@Override
	public String getModelName() {
		return "Linear model (debug)";
	}

	@Override
	public String[] getFitParamNames() {
		return new String[] { "a", "b" }; // TODO Move "a", "b" into static constants
	}

	@Override
	public int getModelType() {
		// Type 1 identifies this model; the empty model uses 0.
		return 1;
	}

	@Override
	public double getFitParamByName(Vector p, String name) {
		return 0;
	}

}
