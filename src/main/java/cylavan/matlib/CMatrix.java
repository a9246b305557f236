package cylavan.matlib;

import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tobject.impl.DenseObjectMatrix2D;

import cylavan.util.S;

import org.apache.commons.math3.complex.Complex;

/**
 * Complex Matrix using Apache Commons Complex objects
 * 
 */
public class CMatrix extends DenseObjectMatrix2D
{
	/**
	 * A complex matrix on top of Colt's dense object matrix. Every cell is expected to hold an
	 * org.apache.commons.math3 Complex; the casts throughout fail on any other content.
	 */
	private static final long serialVersionUID = -5595191307717339751L;

	/**
	 * Formats one cell as "(re; im)" with one decimal, e.g. 1.25-2i gives "(1.3; -2.0)" (rounding
	 * may vary at exact halves). String.format uses the default locale, so the decimal separator
	 * can be a comma.
	 */
	public String getFormatted( int row , int column )
	{
		return "(" + String.format("%3.1f", ((Complex)
				this.getQuick(row, column)).getReal()) + "; " + String.format("%3.1f" , ((Complex)
				this.getQuick(row, column)).getImaginary()) + ")";
	}

	/**
	 * convert real DMatrix into CMatrix
	 */
	public CMatrix(DenseDoubleMatrix2D realMatrix)
	{
		// Each real value v becomes Complex(v, 0), so the shape and the real parts stay the same.
		super(realMatrix.rows(), realMatrix.columns());
		for (int row = 0; row < rows; row ++)
			for (int column = 0; column < columns; column++) {
				setQuick(row, column, new Complex(realMatrix.getQuick(row, column), 0) );
			}
	}
	
	
	
	/**
	 * convert CVector into 1xN CMatrix
	 */
	public CMatrix(CVector cvector)
	{
		// A vector of length n becomes one row with n columns. The Complex cells are shared, which
		// is harmless because Complex is immutable.
		super(1, (int) cvector.size());
		for (int i = 0; i < cvector.size(); i++) 
			setQuick(0, i, cvector.getQuick(i));
	}

	
	public CMatrix(int rows , int columns)
	{
		super(rows , columns);
	}

	/**
	 * Wraps a rectangular Object[][] of Complex values, with the row count taken from
	 * objArr.length.
	 */
	public CMatrix(Object[][] objArr)
	{
		super(objArr);
	}

	@Override
	public CMatrix clone()
	{
		// Copies through toArray. The cell grid is new, and the Complex objects may be shared
		// because they are immutable, so the out-of-place operators below never change this
		// matrix.
		return new CMatrix(toArray());
	}

	/**
	 * Get real part of this CMatrix
	 */
	public Matrix getReal()
	{
		// The result has the same shape, and rv(r,c) = Re(this(r,c)); e.g. 3+4i gives 3.
		Matrix rv = new Matrix(rows, columns);
		for (int row = 0; row < rows; row++)
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column, ((Complex) getQuick(row, column)).getReal());
		return rv;
	}

	/**
	 * Get imaginary part of this CMatrix
	 */
	public Matrix getImaginary()
	{
		Matrix rv = new Matrix(rows, columns);
		for (int row = 0; row < rows; row++)
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column, ((Complex) getQuick(row, column))
						.getImaginary());
		return rv;
	}

	/**
	 * Overwrites one row with rowVector. The row must lie in 0..rows-1 and the vector length must
	 * equal columns, otherwise IllegalArgumentException is thrown and nothing is written.
	 */
	public void assignRow( int row,
			CVector rowVector )
	{
		if (row < 0 || row >= rows)
		{
			throw new IllegalArgumentException("Row " + row
					+ "is out of bounds [0, " + rows + "]");
		} else
		{
			if (rowVector.size() != columns)
				throw new IllegalArgumentException("Incompatible size: "
						+ rowVector.size() + " <> " + columns);
			for (int j = 0; j < rowVector.size(); j++)
				this.setQuick(row, j, rowVector.getQuick(j));
		}
	}


	/**
	 * Add a scalar to this CMatrix
	 */
	public CMatrix plus( double d )
	{
		// Scalar operators come in pairs. The plain name works on a clone and returns it. The
		// underscore name changes this matrix and returns this, so calls can be chained.
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.plus(d));
		return rv;
	}

	/**
	 * Add a scalar to this CMatrix (in-place)
	 */
	public CMatrix _plus( double d )
	{
		this.assign(ComplexFunctions.plus(d));
		return this;
	}

	/**
	 * Add a complex scalar to this CMatrix
	 */
	public CMatrix plus( Complex c )
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.plus(c));
		return rv;
	}

	/**
	 * Add a complex scalar to this CMatrix (in-place)
	 */
	public CMatrix _plus( Complex c )
	{
		this.assign(ComplexFunctions.plus(c));
		return this;
	}

	/**
	 * Subtract a scalar from this CMatrix
	 */
	public CMatrix minus( double d )
	{
		CMatrix rv = this.clone();
		// Subtraction reuses plus with the negated scalar: x - 2 is computed as x + (-2).
		rv.assign(ComplexFunctions.plus(-d));
		return rv;
	}

	/**
	 * Subtract a scalar from this CMatrix (in-place)
	 */
	public CMatrix _minus( double d )
	{
		this.assign(ComplexFunctions.plus(-d));
		return this;
	}

	/**
	 * Subtract a complex scalar from this CMatrix
	 */
	public CMatrix minus( Complex c )
	{
		CMatrix rv = this.clone();
		// Complex subtraction reuses plus as well: x - c is computed as x + (-c).
		rv.assign(ComplexFunctions.plus(c.negate()));
		return rv;
	}

	/**
	 * Subtract a complex scalar from this CMatrix (in-place)
	 */
	public CMatrix _minus( Complex c )
	{
		this.assign(ComplexFunctions.plus(c.negate()));
		return this;
	}


	/**
	 * Calculate the element-wise square root of this CMatrix
	 */
	public CMatrix sqrt()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.sqrt);
		return rv;
	}	

	/**
	 * Calculate the element-wise square root of this CMatrix (in-place)
	 */
	public CMatrix _sqrt()
	{
		this.assign(ComplexFunctions.sqrt);
		return this;
	}	

	/**
	 * Calculate the element-wise square of this CMatrix
	 */
	public CMatrix square()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.square);
		return rv;

	}

	/**
	 * Calculate the element-wise square of this CMatrix (in-place)
	 */
	public CMatrix _square()
	{
		this.assign(ComplexFunctions.square);
		return this;
	}
	
	/**
	 * Calculate the element-wise e^x of this CMatrix
	 */
	public CMatrix exp()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.exp);
		return rv;
	}


	/**
	 * Calculate the element-wise e^x of this CMatrix (in-place)
	 */
	public CMatrix _exp()
	{
		this.assign(ComplexFunctions.exp);
		return this;
	}

	/**
	 * Calculate the element-wise 1/this of this CMatrix
	 */
	public CMatrix rcp()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.rcp);
		return rv;
	}

	/**
	 * Calculate the element-wise 1/this of this CMatrix (in-place)
	 */
	public CMatrix _rcp()
	{
		this.assign(ComplexFunctions.rcp);
		return this;
	}

	/**
	 * Calculate the element-wise x^y of this CMatrix
	 */
	public CMatrix pow( double d )
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.pow(d));
		return rv;
	}

	/**
	 * Calculate the element-wise ( x^y ) of this CMatrix (in-place)
	 */
	public CMatrix _pow( double d )
	{
		this.assign(ComplexFunctions.pow(d));
		return this;
	}

	/**
	 * Conjugate of elements of this CMatrix
	 */
	public CMatrix conj()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.conj);
		return rv;
	}

	/**
	 * Sin of elements of this CMatrix
	 */
	public CMatrix sin()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.sin);
		return rv;
	}
	
	/**
	 * Cos of elements of this CMatrix
	 */
	public CMatrix cos()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.cos);
		return rv;
	}
	
	/**
	 * arctan of elements of this CMatrix
	 */
	public CMatrix atan()
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.atan);
		return rv;
	}
	
	/**
	 * Multiply this CMatrix with a scalar
	 */
	public CMatrix times( double d )
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.times(d));
		return rv;
	}

	/**
	 * Multiply this CMatrix with a scalar (in-place)
	 */
	public CMatrix _times( double d )
	{
		this.assign(ComplexFunctions.times(d));
		return this;
	}

	/**
	 * Multiply this CMatrix with a complex scalar
	 */
	public CMatrix times( Complex c )
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.times(c));
		return rv;
	}

	/**
	 * Multiply this CMatrix with a complex scalar (in-place)
	 */
	public CMatrix _times( Complex c )
	{
		this.assign(ComplexFunctions.times(c));
		return this;
	}

	/**
	 * Element-wise divide this CMatrix with a scalar
	 */
	public CMatrix div( double d )
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.div(d));
		return rv;
	}

	/**
	 * Element-wise divide this CMatrix with a scalar (in-place)
	 */
	public CMatrix _div( double d )
	{
		this.assign(ComplexFunctions.div(d));
		return this;
	}

	/**
	 * Element-wise divide this CMatrix with a complex scalar
	 */
	public CMatrix div( Complex c )
	{
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.div(c));
		return rv;
	}

	/**
	 * Element-wise divide this CMatrix with a complex scalar (in-place)
	 */
	public CMatrix _div( Complex c )
	{
		this.assign(ComplexFunctions.div(c));
		return this;
	}

	// ///////////////////////////////
	// Matrix-Matrix operations //
	// ///////////////////////////////
	
	/**
	 * Element-wise addition in the complex domain of two CMatrices.
	 * 
	 * @param mat
	 *            Matrix to add to 'this'
	 * @return sum of the two CMatrices
	 */
	public CMatrix plus( CMatrix mat )
	{
		// Element-wise ops on two matrices loop over this matrix's shape. mat must have at least
		// as many rows and columns; any extra cells in mat are ignored.
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 	
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column,
						((Complex) getQuick(row, column)).add((Complex) mat.getQuick(row,
								column)));
		return rv;
	}

	/**
	 * Element-wise addition in the complex domain of two CMatrices (in-place). Result stored in 'this'.
	 * 
	 * @param mat
	 *            Matrix to add to 'this'
	 * @return sum of the two matrices
	 */
	public CMatrix _plus( CMatrix mat )
	{
		// In-place form: each cell is read before it is replaced, so passing this as mat doubles
		// every cell.
		for (int row = 0; row < rows; row++) 
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column,
						((Complex) this.getQuick(row, column)).add((Complex) mat.getQuick(row,
								column)));
		return this;
	}

	/**
	 * Element-wise addition in the complex domain of a CMatrix and a Matrix.
	 * 
	 * @param mat
	 *            Matrix to add to 'this'
	 * @return sum of the two CMatrices
	 */
	public CMatrix plus( Matrix mat )
	{
		// The Matrix overload adds real values: Complex.add(double) changes only the real part,
		// e.g. (1+2i) + 3 = 4+2i.
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column,
						((Complex) getQuick(row, column)).add(mat
								.getQuick(row, column)));
		return rv;
	}

	/**
	 * Element-wise addition in the complex domain of a CMatrix and a Matrix (in-place) Result stored in 'this'
	 * 
	 * @param mat
	 *            Matrix to add to 'this'
	 * @return sum of the two CMatrices
	 */
	public CMatrix _plus( Matrix mat )
	{
		for (int row = 0; row < rows; row++) 	
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column,
						((Complex) this.getQuick(row, column)).add(mat
								.getQuick(row, column)));
		return this;
	}

	/**
	 * Element-wise subtraction in the complex domain of two CMatrices.
	 * 
	 * @param mat
	 *            Matrix to subtract from 'this'
	 * @return difference of the two CMatrices
	 */
	public CMatrix minus( CMatrix mat )
	{
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 	
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column,
						((Complex) getQuick(row, column)).subtract((Complex) mat
								.getQuick(row, column)));
		return rv;
	}

	/**
	 * Element-wise subtraction in the complex domain of two CMatrices.
	 * (in-place)
	 * 
	 * @param mat
	 *            Matrix to subtract from 'this'
	 * @return difference of the two CMatrices
	 */
	public CMatrix _minus( CMatrix mat )
	{
		for (int row = 0; row < rows; row++) 
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column,
						((Complex) this.getQuick(row, column)).subtract((Complex) mat
								.getQuick(row, column)));
		return this;
	}

	/**
	 * Subtract a Matrix from a CMatrix (in the complex domain) and store the
	 * result in a new CMatrix 'rv' which is returned by the method.
	 * 
	 * @param mat
	 *            Matrix to subtract from 'this'
	 * @return difference of the two CMatrices
	 */
	public CMatrix minus( Matrix mat )
	{
		// Subtracting a real value changes only the real part, e.g. (1+2i) - 3 = -2+2i.
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 	
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column,
						((Complex) getQuick(row, column)).subtract(mat
								.getQuick(row, column)));
		return rv;
	}

	/**
	 * Subtract a Matrix from a CMatrix (in the complex domain) (in-place)
	 * 
	 * @param mat
	 *            Matrix to subtract from 'this'
	 * @return difference of the two CMatrices
	 */
	public CMatrix _minus( Matrix mat )
	{
		for (int row = 0; row < rows; row++) 	
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column,
						((Complex) this.getQuick(row, column)).subtract(mat
								.getQuick(row, column)));
		return this;
	}

	

	/**
	 * Absolute value of elements of this CMatrix
	 */
	public Matrix abs()
	{
		// After ComplexFunctions.abs is applied, every cell of the clone must hold a Double (the
		// modulus, e.g. |3+4i| = 5); the cast below depends on that. This matrix is left
		// unchanged.
		CMatrix rv = this.clone();
		rv.assign(ComplexFunctions.abs);
		double[][] darr = new double[rows][columns];
		for (int row = 0; row < rows; row++)
			for (int column = 0; column < columns; column++)
				darr[row][column] = (Double) rv.getQuick(row, column);
		// Returns a real Matrix of moduli with the same shape.
		return new Matrix(darr);
	}

	
	
	/**
	 * Element-wise multiplication of elements of two CMatrices, store the result in a new CMatrix.
	 * 
	 * @param mat
	 *            Complex Matrix to be multiplied with 'this'
	 * @return The new Complex Matrix with elements of 'this' multiplied with 'mat'
	 */
	public CMatrix times( CMatrix mat )
	{
		// The product is element-wise, not a matrix product: rv(r,c) = this(r,c) * mat(r,c).
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column,
						((Complex) getQuick(row, column)).multiply((Complex) mat
								.getQuick(row, column)));
		return rv;
	}

	/**
	 * Element-wise multiplication of elements of two CMatrices (in-place)
	 * 
	 * @param mat
	 *            Complex Matrix to be multiplied with 'this'
	 * @return The new Complex Matrix with elements of 'this' multiplied with 'mat'
	 */
	public CMatrix _times( CMatrix mat )
	{
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column,
						((Complex) this.getQuick(row, column)).multiply((Complex) mat
								.getQuick(row, column)));
		return this;
	}

	/**
	 * Element-wise multiplication of elements of a CMatrix with a Matrix
	 * 
	 * @param mat
	 *            Matrix to be multiplied with 'this'
	 * @return The product of 'this' with 'mat'
	 */
	public CMatrix times( Matrix mat )
	{
		// Multiplying by a real value scales both parts, e.g. (1+2i) * 3 = 3+6i.
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column, ((Complex) getQuick(row, column))
						.multiply(mat.getQuick(row, column)));
		return rv;
	}

	/**
	 * Element-wise multiplication of elements of a CMatrix with a Matrix (in-place)
	 * 
	 * @param mat
	 *            Matrix to be multiplied with 'this'
	 * @return The product of 'this' with 'mat'
	 */
	public CMatrix _times( Matrix mat )
	{
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column, ((Complex) this.getQuick(row, column))
						.multiply(mat.getQuick(row, column)));
		return this;
	}
	
	
	/**
	 * Element-wise complex division. A zero divisor follows Complex.divide, which returns NaN
	 * rather than throwing.
	 */
	public CMatrix div( CMatrix mat )
	{
		CMatrix rv = new CMatrix(rows, columns);
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				rv.setQuick(row, column,
						((Complex) getQuick(row, column)).divide((Complex) mat.getQuick(row, column)));
		return rv;
	}

	/**
	 * In-place element-wise division; the quotients replace this matrix's cells and this is
	 * returned.
	 */
	public CMatrix _div( CMatrix mat )
	{
		for (int row = 0; row < rows; row++) 		
			for (int column = 0; column < columns; column++)
				this.setQuick(row, column,
						((Complex) this.getQuick(row, column)).divide((Complex) mat.getQuick(row, column)));
		return this;
	}

	/**
	 * @see Colt documentation of class AbstractMatrix2D/viewSelection
	 */
	public CMatrix viewSelection( int[] idxs )
	{
		// Only a single-row matrix is accepted, because the indices select columns of row 0.
		if (this.rows() != 1)
			throw new IllegalArgumentException(
					"this method is for 2D(1D) matrices only (rowcount=1)");
		// Unlike Colt's view, this builds an independent copy. Indices keep their order and may
		// repeat, e.g. idxs {2,0,2} on (a,b,c) gives (c,a,c).
		CMatrix rv = new CMatrix(1, idxs.length);
		for (int i = 0; i < idxs.length; i++)
			rv.setQuick(0, i, this.getQuick(0, idxs[i]));
		return rv;
	}
	
	public static void main( String[] args )
	{
		Matrix test = new Matrix(2,2);
		
		// Fills the 2x2 test matrix by rows, then overwrites column 0, so the result is
		// [[0,2],[1,2]]; this assumes Colt's row-major assign semantics.
		test.assignRows(0, 1, 2);
		test.assignColumns(0, 0, 1);
		
		CMatrix cm = new CMatrix( test);
		
		S.out(cm);
		
		S.out(test);
		
		S.out(cm.sin());
		
		S.out(test.sin());
		
		S.out(test.sin().plus(test.sin()));
		
		// Should print the same values as the real sin sum above, each with an imaginary part of
		// 0.
		S.out(cm.sin().plus(cm.sin()));
	}
	
}
