package cylavan.algorithms.models.threedlattice;

import cylavan.matlib.CMatrix;
import cylavan.matlib.Matrix;

/**
 * Holder for pre-computed inner matrices being part of model formula.
 *
 */

public class ThreeDLatticeInternalParams {
	/*
	 * "QX", "QY", "QZ", "TF", "K_TIL" - holders for values pre-calculated from the input rasters, so they are
	 * not recalculated for every step of parameters
	 */
	public Matrix QX;
	public Matrix QY;
	/**
	 * Complex because the z components and transmission depend on the complex cds.
	 */
	public CMatrix QZ;
	public CMatrix TF;
	public CMatrix K_TIL;
	
	
	/**
	 * Null matrices print "(null)" so a partly filled holder can still be logged.
	 */
	@Override 
	public String  toString() {
		return
				"ModelOneInteralParams:\n"
				+ "\tQX:\n\t\t" + (QX == null ? "(null)" : QX.toString()) + "\n"
				+ "\tQY:\n\t\t" + (QY == null ? "(null)" : QY.toString()) + "\n"
				+ "\tQZ:\n\t\t" + (QZ == null ? "(null)" : QZ.toString()) + "\n"
				+ "\tTF:\n\t\t" + (TF == null ? "(null)" : TF.toString()) + "\n"
				+ "\tK_TIL:\n\t\t" + (K_TIL == null ? "(null)" : K_TIL.toString()) + "\n"
				+ "//-- CylavanGlobals"
				;
	
	}
}
