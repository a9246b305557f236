package cylavan.algorithms;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation defines parameters used in simulation.
 * 
 * Used in AbstractCylavanParam class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GxParam {

	/**
	 * Adding a constant also needs a branch in AbstractCylavanParam#parseValue, or it throws there.
	 */
	public static enum GxType {
		Real, ListOfValues, Int, Complex // parsed in AbstractCylavanParam#parseValue
	};

	/**
	 * Needs two entries when set; when both limit arrays are given this one takes precedence in
	 * AbstractCylavanParam.
	 */
	public double[] absLimits() default {}; // absolute bounds of parameter: [lower, upper]

	/**
	 * Stored as factors and multiplied by the current value when the absolute bound is requested,
	 * e.g. {0.5, 2}.
	 */
	public double[] relLimits() default {}; // bounds of parameter relative to its value: [lower, upper]

	public String[] values() default ""; // list of values for enumeration

	public double defval() default 0.0; // default value (e.g. for length - it's 1.0, for deviation - 0.0)

	public double real() default 0.0;

	public double imaginary() default 0.0;

	public String name() default ""; // human-readable name

	public String group() default ""; // just a group, that allows to distinguish basic and extended fields

	public String tab() default ""; // which tab the value will be presented in

	public int ordinal() default 0; // the order number in the list, 0 - means non-ordinal

	public GxType type() default GxType.Real;

	public boolean fit() default false; // marks a parameter that can be fitted
}
