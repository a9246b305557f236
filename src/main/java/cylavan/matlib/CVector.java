package cylavan.matlib;

import au.com.bytecode.opencsv.CSVWriter;

import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tobject.ObjectMatrix1D;
import cern.colt.matrix.tobject.impl.DenseObjectMatrix1D;

import cylavan.util.S;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.math3.complex.Complex;

/**
 * Matrix vector with complex entries
 * 
 */
public class CVector extends DenseObjectMatrix1D
{
	/**
	 * A complex vector on top of Colt's dense object vector. Every cell must hold a Complex for
	 * the casts to work; after _abs it holds Doubles instead.
	 */
	private static final long serialVersionUID = -4750369031789364191L;


	/**
	 * Convert a Vector into an CVector
	 * @param realMatrix DVector
	 */
	public CVector(DenseDoubleMatrix1D realMatrix)
	{
		// Each real value v becomes Complex(v, 0).
		super((int) realMatrix.size());
		for (int i = 0; i < realMatrix.size(); i++)
			setQuick(i, new Complex(realMatrix.getQuick(i) ,0));
	}

	/**
	 * Copies references from objArr into new storage; the array can be changed afterwards without
	 * affecting this vector.
	 */
	public CVector(Object[] objArr)
	{
		super(objArr.length);
		for (int i = 0; i < objArr.length; i++)
			setQuick(i, objArr[i]);
	}
	
	public CVector(int size)
	{
		super(size);
	}

	/**
	 * Copies any ObjectMatrix1D, including Colt views, into fresh dense storage.
	 */
	public CVector(ObjectMatrix1D v)
	{
		super((int) v.size());
		for (int i = 0; i < v.size(); i++)
		{
			this.setQuick(i, v.getQuick(i));
		}
	
	}

	@Override
	public CVector clone()
	{
		// The cell array is new and the immutable Complex values are shared, so out-of-place
		// operators leave this vector unchanged.
		return new CVector(this.toArray());
	}

	/**
	 * Get real part of this CVector
	 */
	public Vector getReal()
	{
		int size = (int) size();
		Vector rv = new Vector(size);
		for (int i = 0; i < size; i++)
			rv.setQuick(i, ((Complex) getQuick(i)).getReal());
		return rv;
	}

	/**
	 * Get imaginary part of this CVector
	 */
	public Vector getImaginary()
	{
		int size = (int) size();
		Vector rv = new Vector(size);
		for (int i = 0; i < size; i++)
			rv.setQuick(i, ((Complex) getQuick(i)).getImaginary());
		return rv;
	}

	public CVector viewSelection( int[] idxs )
	{
		// Colt's viewSelection returns a view, and it is copied here, so later writes to the
		// result do not reach this vector. Indices keep their order and may repeat.
		return new CVector(super.viewSelection(idxs));
	}
	
	/**
	 * Add a scalar to this cvector
	 */
	public CVector plus( double d )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.plus(d));
		return rv;
	}

	/**
	 * Add a complex scalar to this CVector
	 */
	public CVector plus( Complex c )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.plus(c));
		return rv;
	}
	
	/**
	 * Element-wise addition in the complex domain of two CVector.
	 * 
	 * @param mat
	 *            Vector to add to 'this'
	 * @return new vector: sum of the two vectors
	 */
	public CVector plus( CVector mat )
	{
		// Two-vector ops loop over this vector's length. mat must be at least that long; extra
		// entries in mat are ignored.
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++)
			rv.setQuick(row,
						((Complex) getQuick(row)).add((Complex) mat.getQuick(row)));
		return rv;
	}

	
	/**
	 * Element-wise addition in the complex domain of a CVector and a real Vector.
	 * 
	 * @param mat
	 *            Vector to add to 'this'
	 * @return new vector: sum of the two vectors
	 */
	public CVector plus( Vector mat )
	{
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++)
			rv.setQuick(row,
						((Complex) getQuick(row)).add(mat.getQuick(row)));
		return rv;
	}

	
	/**
	 * Subtract a scalar from this CVector
	 */
	public CVector minus( double d )
	{
		CVector rv = this.clone();
		// Subtraction is done as addition of -d.
		rv.assign(ComplexFunctions.plus(-d));
		return rv;
	}

	/**
	 * Subtract a complex scalar from this CVector
	 */
	public CVector minus( Complex c )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.plus(c.negate()));
		return rv;
	}

	/**
	 * Element-wise subtraction in the complex domain of two CVectors.
	 * 
	 * @param mat
	 *            Vector to subtract from 'this'
	 * @return difference of the two vectors
	 */
	public CVector minus( CVector mat )
	{
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++) 	
			rv.setQuick(row,
						((Complex) getQuick(row)).subtract((Complex) mat
								.getQuick(row)));
		return rv;
	}


	/**
	 * Element-wise subtraction in the complex domain of a CVector and a real Vector.
	 * 
	 * @param mat
	 *            Vector to subtract from 'this'
	 * @return difference of the two vectors
	 */
	public CVector minus( Vector mat )
	{
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++) 	
			rv.setQuick(row,
						((Complex) getQuick(row)).subtract(mat
								.getQuick(row)));
		return rv;
	}

	/**
	 * Calculate the element-wise square root of this CVector
	 */
	public CVector sqrt()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.sqrt);
		return rv;
	}

	/**
	 * Calculate the element-wise square of this CVector
	 */
	public CVector square()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.square);
		return rv;
	}

	/**
	 * Calculate the element-wise e^x of this CVector
	 */
	public CVector exp()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.exp);
		return rv;
	}

	/**
	 * Calculate the element-wise 1/this of this CVector
	 */
	public CVector rcp()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.rcp);
		return rv;
	}

	/**
	 * Calculate the element-wise x^y of this CVector
	 */
	public CVector pow( double d )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.pow(d));
		return rv;
	}

	/**
	 * Element-wise conjugate of this CVector
	 */
	public CVector conj()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.conj);
		return rv;
	}

	/**
	 * Sin of elements of this vector
	 */
	public CVector sin()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.sin);
		return rv;
	}

	/**
	 * Cos of elements of this CVector
	 */
	public CVector cos()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.cos);
		return rv;
	}
	
	/**
	 * arctan of elements of this vector
	 */
	public CVector atan()
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.atan);
		return rv;
	}
	
	/**
	 * Absolute value of elements of this vector
	 */
	public Vector abs()
	{
		CVector rv = this.clone();
		// ComplexFunctions.abs must leave a Double (the modulus) in every cell of the clone,
		// because the Vector is built from those values, e.g. 3+4i gives 5.
		rv.assign(ComplexFunctions.abs);
		return new Vector(rv.toArray());
	}

	/**
	 * Multiply this CVector with a scalar
	 */
	public CVector times( double d )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.times(d));
		return rv;
	}

	/**
	 * Multiply this CVector with a complex scalar
	 */
	public CVector times( Complex c )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.times(c));
		return rv;
	}

	/**
	 * Element-wise multiplication of elements of two CVectors
	 * 
	 * @param mat
	 *            Vector to be multiplied with 'this'
	 * @return The product of 'this' with 'mat'
	 */
	public CVector times( CVector mat )
	{
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++) 		
			rv.setQuick(row,
						((Complex) getQuick(row)).multiply((Complex) mat
								.getQuick(row)));
		return rv;
	}

	
	/**
	 * Element-wise multiplication of elements of a complex Vector with a real Vector
	 * 
	 * @param mat
	 *            Vector to be multiplied with 'this'
	 * @return The product of 'this' with 'mat'
	 */
	public CVector times( Vector mat )
	{
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++) 		
			rv.setQuick(row,
						((Complex) getQuick(row)).multiply(mat
								.getQuick(row)));
		return rv;
	}


	
	/**
	 * Element-wise divide this complex Vector with a scalar
	 */
	public CVector div( double d )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.div(d));
		return rv;
	}

	/**
	 * Element-wise divide this complex Vector with a complex scalar
	 */
	
	public CVector div( Complex c )
	{
		CVector rv = this.clone();
		rv.assign(ComplexFunctions.div(c));
		return rv;
	}

	public CVector div( CVector mat )
	{
		int rows = (int) this.size();
		CVector rv = new CVector(rows);
		for (int row = 0; row < rows; row++) 		
			rv.setQuick(row,
						((Complex) getQuick(row)).divide((Complex) mat.getQuick(row)));
		return rv;
	}
	
	/** (in-place) operators **/
	
	/**
	 * Add a scalar to this CVector
	 */
	public CVector _plus( double d )
	{
		// In-place operators change this vector and return it, so calls can be chained.
		this.assign(ComplexFunctions.plus(d));
		return this;
	}

	/**
	 * Add a complex scalar to this CVector (in-place)
	 */
	public CVector _plus( Complex c )
	{
		this.assign(ComplexFunctions.plus(c));
		return this;
	}

	// ///////////////////////////////
	// Vector-Vector operations //
	// ///////////////////////////////
	
	/**
	 * Element-wise addition in the complex domain of two CVector.
	 * 
	 * @param mat
	 *            Vector to add to 'this'
	 * @return sum of the two vectors
	 */
	public CVector _plus( CVector mat )
	{
		int rows = (int) this.size();
		for (int row = 0; row < rows; row++) 		
			this.setQuick(row,
						((Complex) this.getQuick(row)).add((Complex) mat.getQuick(row)));
		return this;
	}

	/**
	 * Subtract a scalar from this CVector
	 */
	public CVector _minus( double d )
	{
		this.assign(ComplexFunctions.plus(-d));
		return this;
	}

	/**
	 * Subtract a complex scalar from this CVector
	 */
	public CVector _minus( Complex c )
	{
		this.assign(ComplexFunctions.plus(c.negate()));
		return this;
	}
	
	/**
	 * Element-wise subtraction in the complex domain of two CVectors.
	 * 
	 * @param mat
	 *            Vector to subtract from 'this'
	 * @return difference of the two vectors
	 */
	public CVector _minus( CVector mat )
	{
		int rows = (int) this.size();
		for (int row = 0; row < rows; row++) 	
			this.setQuick(row,
						((Complex) this.getQuick(row)).subtract((Complex) mat
								.getQuick(row)));
		return this;
	}
	
	/**
	 * Element-wise subtraction in the complex domain of a CVector and a real Vector.
	 * 
	 * @param mat
	 *            Vector to subtract from 'this'
	 * @return difference of the two vectors
	 */
	public CVector _minus( Vector mat )
	{
		int rows = (int) this.size();
		for (int row = 0; row < rows; row++) 	
			this.setQuick(row,
						((Complex) getQuick(row)).subtract(mat
								.getQuick(row)));
		return this;
	}

	/**
	 * Calculate the element-wise square root of this CVector (in-place)
	 */
	public CVector _sqrt()
	{
		this.assign(ComplexFunctions.sqrt);
		return this;
	}

	/**
	 * Calculate the element-wise square of this CVector (in-place)
	 */
	public CVector _square()
	{
		this.assign(ComplexFunctions.square);
		return this;

	}

	/**
	 * Absolute value of elements of this CVector (in-place)
	 */
	public Vector _abs()
	{
		// After this call the vector holds Double moduli instead of Complex values, so any later
		// complex operator on it fails on the cast. The returned Vector is a separate copy.
		this.assign(ComplexFunctions.abs);
		return new Vector(this.toArray());
	}

	/**
	 * Multiply this CVector with a scalar (in-place)
	 */
	public CVector _times( double d )
	{
		this.assign(ComplexFunctions.times(d));
		return this;
	}

	/**
	 * Multiply this CVector with a complex scalar (in-place)
	 */
	public CVector _times( Complex c )
	{
		this.assign(ComplexFunctions.times(c));
		return this;
	}

	/**
	 * Element-wise divide this CVector with a scalar (in-place)
	 */
	public CVector _div( double d )
	{
		this.assign(ComplexFunctions.div(d));
		return this;
	}


	/**
	 * Element-wise divide this CVector with a complex scalar (in-place)
	 */
	public CVector _div( Complex c )
	{
		this.assign(ComplexFunctions.div(c));
		return this;
	}


	
	public CVector _div( CVector mat )
	{
		int rows = (int) this.size();
		for (int row = 0; row < rows; row++) 		
			this.setQuick(row,
						((Complex) getQuick(row)).divide((Complex) mat.getQuick(row)));
		return this;
	}

	
	/**
	 * dump this CVector to a CSV file, delimiter: ";"
	 * 
	 * @param csvFileName
	 */
	public void dumpCSV( String csvFileName )
	{
		// This overload uses ";" as the delimiter, while the File overload below uses ",".
		dumpCSV(new File(csvFileName), ";");
	}

	/**
	 * dump this CVector to a CSV file, default delimited: ","
	 * 
	 */
	public void dumpCSV( File csvFile )
	{
		dumpCSV(csvFile, ",");
	}

	/**
	 * @param csvFile
	 * @param delimiter
	 */
	public void dumpCSV( File csvFile , String delimiter )
	{
		S.out("Dumping CSV file: " + csvFile.getAbsolutePath() + " with delimiter \"" + delimiter + "\"");
		try
		{
			// Only the first character of delimiter is used, and an empty string throws
			// StringIndexOutOfBoundsException. An existing file is overwritten.
			CSVWriter writer = new CSVWriter(new FileWriter(csvFile) , delimiter.charAt(0));
			

			int rowcnt = (int) this.size();
			String[] entries = new String[rowcnt];
			for (int i = 0; i < entries.length; i++)
				entries[i] = this.getQuick(i) + "";
			
			// The whole vector is written as a single CSV line with one field per element.
			writer.writeNext(entries);

			writer.close();
		} catch (IOException e)
		{
			// I/O errors are only printed and the caller is not told. A failure after the writer
			// is opened leaves it unclosed.
			e.printStackTrace();
		}
	}

	
	public static void main( String[] args )
	{

		CVector v1 = new CVector(new Complex[] {new Complex(1,2), new Complex(2,3), new Complex(3,4), new Complex(8,9)});
		
		S.out(v1);
		
		int[] s = new int[] {1,2};
		
		// Indices {1,2} select 2+3i and 3+4i into a new two-element vector.
		CVector v2 = v1.viewSelection(s);
		
		S.out(v2);
	}
	
	

}
