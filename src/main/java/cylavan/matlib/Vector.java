package cylavan.matlib;

import cern.colt.function.tdouble.DoubleDoubleFunction;
import cern.colt.function.tdouble.DoubleFunction;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.jet.math.tdouble.DoubleFunctions;

import java.util.ArrayList;

import org.apache.commons.math3.complex.Complex;

/**
 * Real vector on top of Colt's dense vector. Operators return a new Vector; operations on two
 * vectors are element-wise and need equal sizes.
 */
public class Vector extends DenseDoubleMatrix1D
{
	private static final long serialVersionUID = 1L;

	public Vector(int size)
	{
		super(size);
	}

	public Vector(double[] values)
	{
		super(values);
	}

	/**
	 * Values from an array of Doubles, e.g. the moduli left by CVector.abs.
	 */
	public Vector(Object[] values)
	{
		// Each element must be a Double. Another type throws ClassCastException, and null throws
		// NullPointerException on unboxing.
		super(values.length);
		for (int i = 0; i < values.length; i++)
			setQuick(i, (Double) values[i]);
	}

	/**
	 * The integers from, from+1, ..., to.
	 */
	public Vector(int from, int to)
	{
		// Both ends are included, so Vector(2, 5) holds 2, 3, 4 and 5, a size of 4.
		super(to - from + 1);
		for (int i = 0; i < size; i++)
			setQuick(i, from + i);
	}

	/**
	 * Deep copy; as with Matrix, Colt views of a Vector are therefore copies.
	 */
	@Override
	public Vector clone()
	{
		return new Vector(toArray());
	}

	/**
	 * Copy of the elements at idxs, in that order.
	 */
	@Override
	public Vector viewSelection( int[] idxs )
	{
		// The elements are copied out of the selection view, so writes to the result leave this
		// vector unchanged.
		return new Vector(super.viewSelection(idxs).toArray());
	}

	private Vector map( DoubleFunction f )
	{
		Vector rv = clone();
		rv.assign(f);
		return rv;
	}

	private Vector map( Vector v , DoubleDoubleFunction f )
	{
		Vector rv = clone();
		rv.assign(v, f);
		return rv;
	}

	public Vector plus( double d ) { return map(DoubleFunctions.plus(d)); }

	public Vector minus( double d ) { return map(DoubleFunctions.minus(d)); }

	public Vector minus( Vector v ) { return map(v, DoubleFunctions.minus); }

	public Vector plus( Vector v ) { return map(v, DoubleFunctions.plus); }

	public Vector times( double d ) { return map(DoubleFunctions.mult(d)); }

	public Vector times( Vector v ) { return map(v, DoubleFunctions.mult); }

	/**
	 * The result is complex, so it is built as a CVector rather than through map.
	 */
	public CVector times( Complex c ) { return new CVector(this)._times(c); }

	/**
	 * This is IEEE division: dividing by 0 gives Infinity or NaN, not an exception.
	 */
	public Vector div( double d ) { return map(x -> x / d); }

	public Vector div( Vector v ) { return map(v, DoubleFunctions.div); }

	public Vector pow( double d ) { return map(x -> Math.pow(x, d)); }

	public Vector square() { return map(DoubleFunctions.square); }

	public Vector sqrt() { return map(DoubleFunctions.sqrt); }

	public Vector exp() { return map(DoubleFunctions.exp); }

	public Vector sin() { return map(DoubleFunctions.sin); }

	public Vector cos() { return map(DoubleFunctions.cos); }

	public double sum()
	{
		return zSum();
	}

	/**
	 * Indexes of the elements that pass filter, in ascending order.
	 */
	public int[] getFilterIndexes( IVectorFilterFunction filter )
	{
		ArrayList<Integer> idxs = new ArrayList<Integer>();
		// The matches are counted only during the scan, so the array is sized afterwards. No match
		// gives an empty array.
		for (int i = 0; i < size; i++)
			if (filter.isOk(getQuick(i)))
				idxs.add(i);
		int[] rv = new int[idxs.size()];
		for (int i = 0; i < rv.length; i++)
			rv[i] = idxs.get(i);
		return rv;
	}
}
