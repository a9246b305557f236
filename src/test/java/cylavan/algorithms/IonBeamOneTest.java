package cylavan.algorithms;

import static org.junit.Assert.assertArrayEquals;

import cylavan.algorithms.models.IonBeamOne.IonBeamOne;
import cylavan.gui.GxParamsDialog;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import org.junit.Test;

public class IonBeamOneTest {

	/** The model as the FIT command sets it up, with the params dialog run on its defaults. */
	private static double[] intensities(double startDeg, double endDeg, double stepDeg) throws Exception {
		FloatProcessor fp = new FloatProcessor(40, 40);
		for (int r = 0; r < 40; r++)
			for (int c = 0; c < 40; c++)
				fp.setf(c, r, 100 + r + c);
		ImagePlus ip = new ImagePlus("frame", fp);
		IonBeamOne model = new IonBeamOne();
		AbstractCylavanParam params = model.getNewParamsInstance(4, 20, 30);
		new GxParamsDialog(params, true, false).actionPerformed(null);
		params.setDoubleValue("kut_poc", startDeg);
		params.setDoubleValue("kut_kraj", endDeg);
		params.setDoubleValue("step_angle", stepDeg);
		// The probe uses raster 4 over the whole image, matching the 4 passed to
		// getNewParamsInstance.
		model.init(params, new Matrix(ip.getProcessor()), S.getProbeMatrixForImage(ip, 4, null));
		// This is the model output at its first initial guess, computed the same way for both
		// ranges.
		return model.compute(model.getInitialGuesses().getFirst());
	}

	@Test
	public void rotationRangeEndingOnAWholeStepKeepsItsLastAngle() throws Exception {
		// 0..41 deg in 1 deg steps and 0..41.5 deg in 1 deg steps both average the 42 angles 0, 1, .., 41
		assertArrayEquals(intensities(0, 41.5, 1), intensities(0, 41, 1), 1e-9);
	}
}
