/*
 * Pairs an image matrix with the coordinate arrays of its x and y axes, as returned by
 * getFitImage.
 */
package cylavan.algorithms;

import cylavan.matlib.Matrix;

public class MatrixAndAxis {
	public Matrix matrix;
	public double[] xAxisScale;
	public double[] yAxisScale;

	public MatrixAndAxis(Matrix matrix, double[] xAxisScale, double[] yAxisScale) {
		this.matrix = matrix;
		this.xAxisScale = xAxisScale;
		this.yAxisScale = yAxisScale;
	}
}
