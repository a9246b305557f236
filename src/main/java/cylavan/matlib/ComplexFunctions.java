/*
 * Provides Colt ObjectFunction instances that apply one commons-math Complex operation to a single
 * element. The fixed operations are shared constants. The methods that take an operand build a new
 * lambda each call, with the operand captured in it. Every function casts its argument to Complex,
 * so a non-Complex element throws ClassCastException.
 */
package cylavan.matlib;

import cern.colt.function.tobject.ObjectFunction;

import org.apache.commons.math3.complex.Complex;

/**
 * Element functions for CMatrix and CVector assign calls. Elements are commons-math Complex
 * values; abs is the only function that yields a Double (the modulus).
 */
public class ComplexFunctions {

	/**
	 * Its Double results can't be fed back into any function here, since each one casts its input
	 * to Complex.
	 */
	public static final ObjectFunction abs = x -> ((Complex) x).abs();

	public static final ObjectFunction atan = x -> ((Complex) x).atan();

	public static final ObjectFunction conj = x -> ((Complex) x).conjugate();

	public static final ObjectFunction cos = x -> ((Complex) x).cos();

	public static final ObjectFunction exp = x -> ((Complex) x).exp();

	public static final ObjectFunction rcp = x -> ((Complex) x).reciprocal();

	public static final ObjectFunction sin = x -> ((Complex) x).sin();

	public static final ObjectFunction sqrt = x -> ((Complex) x).sqrt();

	/**
	 * For example, (1+2i) becomes (1+2i)(1+2i) = -3+4i.
	 */
	public static final ObjectFunction square = x -> ((Complex) x).multiply((Complex) x);

	public static ObjectFunction plus(final double d) {
		return x -> ((Complex) x).add(d);
	}

	public static ObjectFunction plus(final Complex c) {
		return x -> ((Complex) x).add(c);
	}

	public static ObjectFunction times(final double d) {
		return x -> ((Complex) x).multiply(d);
	}

	public static ObjectFunction times(final Complex c) {
		return x -> ((Complex) x).multiply(c);
	}

	public static ObjectFunction div(final double d) {
		return x -> ((Complex) x).divide(d);
	}

	public static ObjectFunction div(final Complex c) {
		return x -> ((Complex) x).divide(c);
	}

	public static ObjectFunction pow(final double d) {
		return x -> ((Complex) x).pow(d);
	}
}
