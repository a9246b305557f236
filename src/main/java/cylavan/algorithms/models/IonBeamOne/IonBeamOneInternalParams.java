/*
 * Holds the per-point results of IonBeamOne.transformRaster: the real QX, QY and transmission
 * factor TF, and the complex QZ and K_TIL. The fields are public and filled in after construction,
 * and toString prints "(null)" for any left unset.
 */
package cylavan.algorithms.models.IonBeamOne;

import cylavan.matlib.CMatrix;
import cylavan.matlib.Matrix;

public class IonBeamOneInternalParams
{
	public Matrix QX;
	public Matrix QY;
	public CMatrix QZ;
	public Matrix TF;
	public CMatrix K_TIL;
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		 sb.append("ModelOneInteralParams:")
		   .append("\n\tQX:")
		   .append("\n\t\t" + (QX == null ? "(null)" : QX.toString()))
		   .append("\n\tQY:")
		   .append("\n\t\t" + (QY == null ? "(null)" : QY.toString()))
		   .append("\n\tQZ:")
		   .append("\n\t\t" + (QZ == null ? "(null)" : QZ.toString()))
		   .append("\n\tTF:")
		   .append("\n\t\t" + (TF == null ? "(null)" : TF.toString()))
		   .append("\n\tK_TIL:")
		   .append("\n\t\t" + (K_TIL == null ? "(null)" : K_TIL.toString()))
		   .append("\n//-- CylavanGlobals");

		return sb.toString();
	}
}
