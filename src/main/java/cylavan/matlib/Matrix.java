package cylavan.matlib;

import cern.colt.function.tdouble.DoubleDoubleFunction;
import cern.colt.function.tdouble.DoubleFunction;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.jet.math.tdouble.DoubleFunctions;

import ij.process.ImageProcessor;

/**
 * Real matrix on top of Colt's dense matrix. Operators without underscore return a new Matrix,
 * the underscore forms change this matrix and return it. Products and quotients of two matrices
 * are element-wise and need equal shapes.
 */
public class Matrix extends DenseDoubleMatrix2D
{
	private static final long serialVersionUID = 1L;

	public Matrix(int rows, int columns)
	{
		super(rows, columns);
	}

	public Matrix(double[][] values)
	{
		super(values);
	}

	/**
	 * Image to matrix: rows are the image height, columns its width, cell (r, c) holds the pixel
	 * value at x = c, y = r.
	 */
	public Matrix(ImageProcessor ip)
	{
		// Colt takes (rows, columns), so the height comes first. ImageJ reads pixels as (x, y), so
		// x is the column.
		super(ip.getHeight(), ip.getWidth());
		for (int row = 0; row < rows; row++)
			for (int column = 0; column < columns; column++)
				setQuick(row, column, ip.getPixelValue(column, row));
	}

	/**
	 * Vector of length n as a 1xn matrix.
	 */
	public Matrix(Vector v)
	{
		// Colt's size() is a long; the cast needs the length to fit in an int.
		super(1, (int) v.size());
		for (int i = 0; i < columns; i++)
			setQuick(0, i, v.getQuick(i));
	}

	/**
	 * Deep copy, so in-place operators on the copy leave this matrix alone. Colt's views are
	 * made through clone() too, so here they are copies: write through setQuick, not views.
	 */
	@Override
	public Matrix clone()
	{
		return new Matrix(toArray());
	}

	/**
	 * Copy of the columns at idxs, in that order (all rows), e.g. filtering a 1xn probe matrix.
	 */
	public Matrix viewSelection( int[] idxs )
	{
		// A null row selection means every row. toArray copies, so the result shares no storage
		// with this matrix.
		return new Matrix(super.viewSelection(null, idxs).toArray());
	}

	/**
	 * All elements column by column; a 1xn matrix gives its row.
	 */
	public double[] toVector()
	{
		// The columns are stacked in order, so [[1, 2], [3, 4]] gives 1, 3, 2, 4.
		return vectorize().toArray();
	}

	/**
	 * Working on a clone leaves this matrix unchanged; assign then rewrites every cell of the
	 * copy.
	 */
	private Matrix map( DoubleFunction f )
	{
		Matrix rv = clone();
		rv.assign(f);
		return rv;
	}

	/**
	 * Colt's assign rejects a mat whose shape differs from this matrix.
	 */
	private Matrix map( Matrix mat , DoubleDoubleFunction f )
	{
		Matrix rv = clone();
		rv.assign(mat, f);
		return rv;
	}

	public Matrix plus( double d ) { return map(DoubleFunctions.plus(d)); }

	public Matrix plus( Matrix mat ) { return map(mat, DoubleFunctions.plus); }

	public Matrix minus( double d ) { return map(DoubleFunctions.minus(d)); }

	public Matrix minus( Matrix mat ) { return map(mat, DoubleFunctions.minus); }

	public Matrix times( double d ) { return map(DoubleFunctions.mult(d)); }

	public Matrix times( Matrix mat ) { return map(mat, DoubleFunctions.mult); }

	/**
	 * This is plain IEEE division, so 1/0 gives Infinity and 0/0 gives NaN, with no exception.
	 */
	public Matrix div( double d ) { return map(x -> x / d); }

	public Matrix div( Matrix mat ) { return map(mat, DoubleFunctions.div); }

	public Matrix pow( double d ) { return map(x -> Math.pow(x, d)); }

	public Matrix square() { return map(DoubleFunctions.square); }

	public Matrix sqrt() { return map(DoubleFunctions.sqrt); }

	public Matrix exp() { return map(DoubleFunctions.exp); }

	public Matrix sin() { return map(DoubleFunctions.sin); }

	public Matrix cos() { return map(DoubleFunctions.cos); }

	public Matrix atan() { return map(DoubleFunctions.atan); }

	/**
	 * -1, 0 or 1 by the sign of each element.
	 */
	public Matrix signum() { return map(x -> Math.signum(x)); }

	/**
	 * Element-wise product, e.g. an image times its raster mask.
	 */
	public Matrix zScalarMult( Matrix mat ) { return times(mat); }

	/**
	 * The in-place forms are seen through every reference to this matrix. Returning this allows
	 * chaining.
	 */
	public Matrix _plus( double d )
	{
		assign(DoubleFunctions.plus(d));
		return this;
	}

	public Matrix _plus( Matrix mat )
	{
		assign(mat, DoubleFunctions.plus);
		return this;
	}

	public Matrix _minus( Matrix mat )
	{
		assign(mat, DoubleFunctions.minus);
		return this;
	}

	public Matrix _times( double d )
	{
		assign(DoubleFunctions.mult(d));
		return this;
	}

	public Matrix _times( Matrix mat )
	{
		assign(mat, DoubleFunctions.mult);
		return this;
	}

	public Matrix _div( double d )
	{
		assign(x -> x / d);
		return this;
	}

	public Matrix _div( Matrix mat )
	{
		assign(mat, DoubleFunctions.div);
		return this;
	}

	public Matrix _square()
	{
		assign(DoubleFunctions.square);
		return this;
	}

	public Matrix _sqrt()
	{
		assign(DoubleFunctions.sqrt);
		return this;
	}

	public Matrix _exp()
	{
		assign(DoubleFunctions.exp);
		return this;
	}

	public Matrix _sin()
	{
		assign(DoubleFunctions.sin);
		return this;
	}

	public Matrix _cos()
	{
		assign(DoubleFunctions.cos);
		return this;
	}

	public Matrix _atan()
	{
		assign(DoubleFunctions.atan);
		return this;
	}

	/**
	 * New matrix with the rows in reverse order (upside down), so image rows counted from the top
	 * become rows counted from the bottom.
	 */
	public Matrix flip()
	{
		// The result is copied out of the row-flip view, so later writes to either matrix do not
		// reach the other.
		return new Matrix(viewRowFlip().toArray());
	}

	/**
	 * Sets rows rowFrom..rowTo and columns colFrom..colTo, both ends included, to value.
	 */
	public void assignRange( int rowFrom , int rowTo , int colFrom , int colTo , double value )
	{
		// setQuick does no bounds check, so callers keep the ranges inside the matrix. When from
		// is greater than to, nothing is set.
		for (int row = rowFrom; row <= rowTo; row++)
			for (int column = colFrom; column <= colTo; column++)
				setQuick(row, column, value);
	}

	/**
	 * Sets rows from..to, both included, to value.
	 */
	public void assignRows( int from , int to , double value )
	{
		// The end is inclusive, so columns - 1 is the last column; with 5 columns this fills 0..4.
		assignRange(from, to, 0, columns - 1, value);
	}

	/**
	 * Sets columns from..to, both included, to value.
	 */
	public void assignColumns( int from , int to , double value )
	{
		assignRange(0, rows - 1, from, to, value);
	}

	public double[] rowToVector( int row )
	{
		return viewRow(row).toArray();
	}

	public double[] colToVector( int column )
	{
		return viewColumn(column).toArray();
	}
}
