/*
 * Declares an example parameter set whose public fields are annotated with GxParam. It shows one
 * field each of the double, Int, Complex and ListOfValues kinds, spread over named groups and two
 * tabs, plus a constructor that hands raster size, y0 and sp to the base class.
 */
package cylavan.algorithms.models.emptymodel;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.CommonShapeArguments;
import cylavan.algorithms.GxParam;

import org.apache.commons.math3.complex.Complex;

public class EmptyModelParams extends AbstractCylavanParam {

	/**
	 * Plain fields without a GxParam annotation, placed beside the annotated ones.
	 */
	double x, y,z;
	
	// GxParam annotation is defined in cylavan.algorithms.GxParam 

	@GxParam(name="Length of something",  defval=1.001, group="Group One", tab="First tab", ordinal=1)
	public double length;

	/**
	 * type=Int marks an integer parameter, and its default is still given through defval.
	 */
	@GxParam(name="Number of something",  type=GxParam.GxType.Int, defval=100, group="Group One", tab="First tab", ordinal=2)
	public int number;
	
	
	/**
	 * A complex default is given by its real and imaginary parts instead of by defval.
	 */
	@GxParam(  name="Complex number", type=GxParam.GxType.Complex, real=Math.PI, imaginary=-2.309E-07, group="Group Two", tab="First tab", ordinal=3  )
	public Complex complex;

	
	/**
	 * sigma and sigma2 share the default 10 but are bounded in the two forms the annotation
	 * offers, relLimits and absLimits.
	 */
	@GxParam(name = "sigma", relLimits={0.998,1.005}, defval = 10, group="Group Alpha", tab="Second tab", ordinal=1)
	public double sigma;

	@GxParam(name = "sigma2", absLimits={9.998 ,10.05}, defval = 10, group="Group Alpha", tab="Second tab", ordinal=2)
	public double sigma2;
	

	/**
	 * These three constants are the choices listed in the saveOption annotation, so code can
	 * compare saveOption against them.
	 */
	public static final String Save_Option_Save = "Save result";
	public static final String Save_Option_DontSave = "Do not save";
	public static final String Save_Option_Whatever = "Do what you have to do.";
	

	@GxParam( name="Should I save?", type = GxParam.GxType.ListOfValues, 
			values={	Save_Option_Save, Save_Option_DontSave, Save_Option_Whatever},
			group = "Save results", tab="Second tab", ordinal=3
	)
	public String saveOption;
	
	
	
// ------------------ ordinary methods -----------	

	
	public EmptyModelParams(int rasterSize, int y0, int sp) {
		super(rasterSize, y0, sp);
	}


	@Override
	public String getName() {
		return "Empty model params v0.1.";
	}
	
	
	@Override
	public CommonShapeArguments getCommonShapeArguments() {
		return null;
	}
	
}
