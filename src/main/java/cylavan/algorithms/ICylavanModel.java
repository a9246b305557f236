/*
 * Contract for a fit model: it gives fit parameter names, bounds and initial guesses, computes
 * model values from a parameter array, and renders the fitted image. Two default methods print
 * parameter tables, with columns matched by index to getFitParamNames.
 */
package cylavan.algorithms;

import cylavan.gui.IMessageListener;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import java.util.Formatter;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.math3.analysis.MultivariateFunction;

public interface ICylavanModel {
	public static final int MODEL_TYPE_IBEAM = 1;
	public static final int MODEL_TYPE_3DLATTICE = 2;

	public MultivariateFunction getEstimator();

	public String[] getFitParamNames();

	public double getFitParamByName(Vector params, String name);

	/**
	 * Prints one 12-character column per name, truncated or padded by %12.12s, then a dash rule as
	 * long as the header, then the values in %12g. The Formatter appends to the same buffer, so
	 * the direct appends and the formatted text interleave in call order.
	 */
	default String getFormattedParams(double[] params) {
		StringBuffer sb = new StringBuffer("|");
		Formatter formatter = new Formatter(sb, Locale.US);
		for (String s : getFitParamNames())
			formatter.format("%12.12s|", s);
		sb.append("\n" + S.rep('-', sb.length()) + "\n|");
		for (Double d : params)
			formatter.format("%12g|", d);
		formatter.close();
		return sb.toString();
	}

	/**
	 * Prints rows LB, optional P0, P and UB. Every array must have at least as many entries as
	 * there are names. For 3 names the header is 4 + 3 * 13 = 43 characters, and each dash rule is
	 * 43 long.
	 */
	default String getFormattedBoundsAndParams(double[] params, double[] initialParams) {
		String[] paramNames = getFitParamNames();
		// Identity order for now. Every row indexes through it, so reordering columns only means
		// permuting this array.
		int orderIdxs[] = new int[paramNames.length];
		for (int i = 0; i < orderIdxs.length; i++) {
			orderIdxs[i] = i;
		}

		double[] lbounds = getLBounds();
		double[] ubounds = getUBounds();

		StringBuffer sb = new StringBuffer("   |");
		Formatter formatter = new Formatter(sb, Locale.US);
		for (int i = 0; i < orderIdxs.length; i++)
			formatter.format("%12.12s|", paramNames[orderIdxs[i]]);
		int len = sb.length();
		sb.append("\n" + S.rep('-', len) + "\nLB |");
		for (int i = 0; i < orderIdxs.length; i++)
			formatter.format("%12g|", lbounds[orderIdxs[i]]);
		// A null initialParams simply drops the P0 row.
		if (initialParams != null) {
			sb.append("\n" + S.rep('-', len) + "\nP0 |");
			for (int i = 0; i < orderIdxs.length; i++)
				formatter.format("%12g|", initialParams[orderIdxs[i]]);
		}
		sb.append("\n" + S.rep('-', len) + "\nP  |");
		for (int i = 0; i < orderIdxs.length; i++)
			formatter.format("%12g|", params[orderIdxs[i]]);
		sb.append("\n" + S.rep('-', len) + "\nUB |");
		for (int i = 0; i < orderIdxs.length; i++)
			formatter.format("%12g|", ubounds[orderIdxs[i]]);
		formatter.close();

		return sb.toString();
	}

	public double[] getUBounds();

	public double[] getLBounds();

	public LinkedList<double[]> getInitialGuesses();

	public void setListener(IMessageListener listener);

	public double[] compute(double[] params);

	/**
	 * Generates the fitted image for the given parameters.
	 */
	public MatrixAndAxis getFitImage(int scaleFactor, double[] fittedParameters);

	public Matrix getOrigImage();

	public AbstractCylavanParam getNewParamsInstance(int rastersize, int y0, int sp);

	public void init(AbstractCylavanParam cylavanParams, Matrix origImage, Matrix maskDat);

	public String getModelName();

	public int getModelType();

}
