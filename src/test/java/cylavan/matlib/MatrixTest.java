/*
 * Tests the matrix library: how images map to matrices, flipping, element-wise and in-place
 * operators, inclusive range assignment, filtering and selection of vectors, and complex vectors
 * and matrices. Each worked value is given in the comments so a change in convention shows up as a
 * concrete mismatch.
 */
package cylavan.matlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ij.process.FloatProcessor;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class MatrixTest {

	@Test
	public void imageOrientationAndFlip() {
		// 3 pixels wide, 2 high; pixel (x, y) holds 10*y + x
		FloatProcessor ip = new FloatProcessor(3, 2);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				ip.setf(x, y, 10 * y + x);
		// Rows follow the image height and columns its width, and get takes row then column:
		// get(1, 2) is pixel x 2, y 1, which holds 12.
		Matrix m = new Matrix(ip);
		assertEquals(2, m.rows());
		assertEquals(3, m.columns());
		assertEquals(12, m.get(1, 2), 0);

		// flip puts the bottom image row first and leaves m as it was
		Matrix f = m.flip();
		assertArrayEquals(new double[] { 10, 11, 12 }, f.rowToVector(0), 0);
		assertArrayEquals(new double[] { 0, 1, 2 }, m.rowToVector(0), 0);
		// Column 2 of the flipped matrix reads 12 from image row 1, then 2 from image row 0.
		assertArrayEquals(new double[] { 12, 2 }, f.colToVector(2), 0);
	}

	@Test
	public void elementWiseOperators() {
		// toVector reads column by column
		Matrix m = new Matrix(new double[][] { { -2, 0 }, { 3, 4 } });
		Matrix mask = new Matrix(new double[][] { { 1, 0 }, { 0, 2 } });
		// Columns are (−2, 3) and (0, 4); multiplied by the mask columns (1, 0) and (0, 2) they
		// give −2, 0, 0, 8.
		assertArrayEquals(new double[] { -2, 0, 0, 8 }, m.zScalarMult(mask).toVector(), 0);
		assertArrayEquals(new double[] { -1, 1, 0, 1 }, m.signum().toVector(), 0);
		assertArrayEquals(new double[] { 4, 9, 0, 16 }, m.square().toVector(), 0);
		assertArrayEquals(new double[] { -1, 1.5, 0, 2 }, m.div(2).toVector(), 0);

		// out-of-place operators and clone leave m alone; underscore forms change and return it
		Matrix c = m.clone();
		c._times(10);
		assertEquals(-2, m.get(0, 0), 0);
		assertSame(m, m._plus(mask));
		// −2 + 1 = −1, written into m itself.
		assertEquals(-1, m.get(0, 0), 0);

		// ranges include both ends
		Matrix r = new Matrix(3, 3);
		// Rows 0..1 and columns 1..2 are set to 5, then column 0 is set to 1; read column by
		// column this gives (1, 1, 1), (5, 5, 0), (5, 5, 0).
		r.assignRange(0, 1, 1, 2, 5);
		r.assignColumns(0, 0, 1);
		assertArrayEquals(new double[] { 1, 1, 1, 5, 5, 0, 5, 5, 0 }, r.toVector(), 0);
	}

	@Test
	public void filterAndSelect() {
		Vector v = new Vector(new double[] { 5, 1, 7, 4.99 });
		// 5 and 7 pass the filter, while 4.99 fails it.
		int[] idxs = v.getFilterIndexes(VectorFilterFunctions.greaterOrEqualTo(5));
		assertArrayEquals(new int[] { 0, 2 }, idxs);
		Vector sel = v.viewSelection(idxs);
		sel.setQuick(0, -1);
		// Writing into the selection leaves v unchanged.
		assertEquals(5, v.get(0), 0);
		assertArrayEquals(new double[] { 3 }, new Matrix(new Vector(2, 4)).viewSelection(new int[] { 1 }).toVector(), 0);
	}

	@Test
	public void complexFunctions() {
		CVector cv = new CVector(new Complex[] { new Complex(3, 4), new Complex(-4, 0) });
		// |3 + 4i| = 5 and |−4| = 4.
		assertArrayEquals(new double[] { 5, 4 }, cv.abs().toArray(), 0);
		assertEquals(new Complex(0, 2), cv.sqrt().getQuick(1));
		// 1/(3 + 4i) = (3 − 4i)/25 = 0.12 − 0.16i.
		assertEquals(new Complex(0.12, -0.16), cv.rcp().getQuick(0));

		CVector scaled = new Vector(new double[] { 1, 2 }).times(new Complex(0, 1));
		assertEquals(new Complex(0, 2), scaled.getQuick(1));

		CMatrix cm = new CMatrix(new Matrix(new double[][] { { -1, 2 } }));
		// √−1 = i gives imaginary part 1, and √2 is real, so its imaginary part is 0.
		assertArrayEquals(new double[] { 1, 0 }, cm.sqrt().getImaginary().toVector(), 1e-15);
		// Squaring gives 1 and 4; the tolerance allows for rounding in complex powers.
		assertArrayEquals(new double[] { 1, 4 }, cm.pow(2).getReal().toVector(), 1e-12);
		assertArrayEquals(new double[] { 1, 2 }, cm.abs().toVector(), 0);
	}
}
