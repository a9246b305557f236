/*
 * Tests the utility class: parsing complex numbers from plain, stored and range forms, building
 * probe grids on an image with optional ROIs, converting between matrices and images, clamping
 * intensities, capping list text, and MD5 hex output.
 */
package cylavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cylavan.matlib.Matrix;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class STest {

	@Test
	public void tryParseReadsRealComplexAndStoredForms() {
		assertEquals(new Complex(2.5, 0), S.tryParse("2.5"));
		assertEquals(new Complex(1, 2), S.tryParse("1 + 2i"));
		assertEquals(new Complex(0, -3), S.tryParse("-3i"));
		assertEquals(new Complex(1e-5, -2e-7), S.tryParse("1e-5-2E-7i"));
		// params store Complex fields by toString, and batch ranges are written "(re,im)"
		Complex stored = new Complex(9.655E-6, -1.13E-7);
		// Commons Math writes a Complex as "(re, im)", so the params' stored form has to parse
		// back to the same value.
		assertEquals(stored, S.tryParse(stored.toString()));
		assertEquals(new Complex(0, 2), S.tryParse("(0,2)"));
		// Text that is not a number throws instead of returning null.
		assertThrows(NumberFormatException.class, () -> S.tryParse("abc"));
	}

	@Test
	public void probeMatrixTakesEveryRasterthPixelInsideTheRois() {
		ImagePlus imp = new ImagePlus("t", new FloatProcessor(10, 7));

		// A null ROI probes the whole 10 × 7 image.
		Matrix all = S.getProbeMatrixForImage(imp, 3, null);
		assertEquals(7, all.rows());
		assertEquals(10, all.columns());
		// rows 0, 3, 6 times columns 0, 3, 6, 9
		assertEquals(12, all.zSum(), 0);
		// getQuick takes row (y) then column (x), so this is pixel x 9, y 6.
		assertEquals(1, all.getQuick(6, 9), 0);
		assertEquals(0, all.getQuick(1, 0), 0);

		// x 2..7, y 2..4 holds the grid points (x 3 or 6, y 3)
		Matrix inRoi = S.getProbeMatrixForImage(imp, 3, new ShapeRoi(new Roi(2, 2, 6, 3)));
		assertEquals(2, inRoi.zSum(), 0);
		assertEquals(1, inRoi.getQuick(3, 3), 0);
		assertEquals(1, inRoi.getQuick(3, 6), 0);
	}

	@Test
	public void imageFromMatrixInvertsMatrixFromImageAndMaskClampsPixels() {
		FloatProcessor fp = new FloatProcessor(3, 2, new float[] { 1, 2, 3, 4, 5, 6.5f });
		ImageProcessor back = S.getImageFromMatrix(new Matrix(fp), "m").getProcessor();
		assertEquals(3, back.getWidth());
		assertEquals(2, back.getHeight());
		// Comparing the pixel arrays as text checks every float exactly, 6.5f included.
		assertEquals(Arrays.toString((float[]) fp.getPixels()), Arrays.toString((float[]) back.getPixels()));

		ImagePlus imp = new ImagePlus("16 bit", new ShortProcessor(3, 1, new short[] { 10, 500, 3000 }, null));
		// 10 is raised to 100, 3000 is lowered to 1000, and 500 is left as it was.
		S.setMinMaxIntensityMask(imp, 100, 1000);
		assertEquals(100, imp.getProcessor().getPixelValue(0, 0), 0);
		assertEquals(500, imp.getProcessor().getPixelValue(1, 0), 0);
		assertEquals(1000, imp.getProcessor().getPixelValue(2, 0), 0);
	}

	@Test
	public void listsAreCappedAndHashIsHex() {
		ArrayList<Integer> list = new ArrayList<>(Arrays.asList(1, 2, 3, 4));
		// A cap of 2 keeps the first two items and adds "...", while 0 prints the whole list.
		assertEquals("[1, 2, ...]", S.arrayListToString(list, 2));
		assertEquals("[1, 2, 3, 4]", S.arrayListToString(list, 0));

		// The digest comes out as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", S.getMD5Hex("abc"));
	}
}
