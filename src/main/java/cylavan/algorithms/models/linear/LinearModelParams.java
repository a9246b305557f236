package cylavan.algorithms.models.linear;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.CommonShapeArguments;
import cylavan.algorithms.GxParam;

/**
 * Parameters of the linear model ( y = a*x + b )
 *
 */
public class LinearModelParams extends AbstractCylavanParam {
	
	// GxParam annotation is defined in cylavan.algorithms.GxParam 
	@GxParam(name="Slope (a)", defval=1, fit=true, group="Slope and intercept", tab="First tab", ordinal=1,
			absLimits={-100000, 1.0E+30}
			)
	public double a;

	
	/**
	 * Bounds come from absLimits and are read by ub("b") and lb("b") in LinearModel.
	 */
	@GxParam(name="y-intercept (b)", defval=0, fit=true,  group="Slope and intercept", tab="First tab", ordinal=2 ,
			absLimits={-1.0E+30, 100000}
			)		
	public double b;

	public LinearModelParams(int rasterSize,	int y0, int sp) {
		super(rasterSize, y0, sp);
		
	}

	/**
	 * Used when rebuilding a params object from a fit vector, where raster values are not needed.
	 */
	public LinearModelParams() {}

	@Override
	public String getName() {
		return "Linear model params ( y = a*x + b )";
	}

	@Override
	public CommonShapeArguments getCommonShapeArguments() {
		// No real shapes and, hence, no shape-specific arguments needed!
		return null;
	}
}
