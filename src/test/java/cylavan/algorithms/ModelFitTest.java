package cylavan.algorithms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cylavan.algorithms.models.linear.LinearModel;
import cylavan.algorithms.optim.HookeJeeves;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.algorithms.optim.IOptimAlgorithmListener;
import cylavan.algorithms.optim.NelderMead;
import cylavan.algorithms.optim.Powell;
import cylavan.gui.ControlPanel;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import ij.ImagePlus;
import ij.process.FloatProcessor;

import java.lang.reflect.Field;
import java.util.LinkedList;

import javax.swing.JTextArea;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.junit.Test;

public class ModelFitTest {

	@Test
	public void fitFromDefaultGuessLowersTheError() throws Exception {
		// a 30x30 image the linear model fits exactly: pixel = 2*(row*30 + column) + 5
		FloatProcessor fp = new FloatProcessor(30, 30);
		for (int r = 0; r < 30; r++)
			for (int c = 0; c < 30; c++)
				fp.setf(c, r, 2f * (r * 30 + c) + 5);
		ImagePlus ip = new ImagePlus("linear", fp);
		int rasterSize = 3;
		// the model reports to the status pane, which the program makes with its ControlPanel
		Field status = ControlPanel.class.getDeclaredField("txtStatus");
		// The field is private, so it is made accessible before the static value is set.
		status.setAccessible(true);
		status.set(null, new JTextArea());

		// as the FIT command does, with the params dialog's @GxParam defaults
		ICylavanModel model = new LinearModel();
		AbstractCylavanParam guess = model.getNewParamsInstance(rasterSize, 0, 0);
		// Only double fields are copied here; other params keep the values the new instance has.
		for (Field f : guess.getClass().getFields())
			if (f.isAnnotationPresent(GxParam.class) && f.getType() == double.class)
				guess.setDoubleValue(f.getName(), f.getAnnotation(GxParam.class).defval());
		Matrix orig = new Matrix(ip.getProcessor());
		Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, null);
		model.init(guess, orig, raster);

		// then the optimizer is run as OptimizerPanel runs it
		model.setListener(msg -> {});
		MultivariateFunction estimator = model.getEstimator();
		LinkedList<double[]> guesses = model.getInitialGuesses();
		double errGuess = estimator.value(guesses.getFirst());
		// A non-finite starting error would make the comparison at the end meaningless.
		assertTrue("initial error " + errGuess, Double.isFinite(errGuess));

		// One-element arrays let the anonymous listener, which can capture only effectively final
		// locals, hand back its values.
		double[] err = new double[1];
		double[][] result = new double[1][];
		IOptimAlgorithm alg = new Powell();
		alg.optim(estimator, model.getLBounds(), model.getUBounds(), guesses, new IOptimAlgorithmListener() {
			public void start(IOptimAlgorithm worker) {}
			public void notify(String msg) {}
			public void tick(int percent) {}
			public void done(IOptimAlgorithm worker, double[] res, double e) {
				result[0] = res;
				err[0] = e;
			}
		});
		// This checks that done ran before optim returned.
		assertNotNull("optimizer gave no result", result[0]);
		assertTrue("error " + errGuess + " -> " + err[0], err[0] < errGuess);
	}

	@Test
	public void fitStartsFromTheGuessInParameterUnits() throws Exception {
		// pixel = 2*(row*30 + column): a = 2, b = 0 is the best fit
		FloatProcessor fp = new FloatProcessor(30, 30);
		for (int r = 0; r < 30; r++)
			for (int c = 0; c < 30; c++)
				fp.setf(c, r, 2f * (r * 30 + c));
		ImagePlus ip = new ImagePlus("linear", fp);
		Field status = ControlPanel.class.getDeclaredField("txtStatus");
		status.setAccessible(true);
		status.set(null, new JTextArea());

		// a guess at the best fit, one well inside the bounds away from it and one on a lower bound
		for (double a : new double[] { 2, 40, -100000 }) {
			for (IOptimAlgorithm alg : new IOptimAlgorithm[] { new Powell(), new HookeJeeves(), new NelderMead() }) {
				// A fresh model and guess are made for each run, so no run starts from state left
				// by another.
				ICylavanModel model = new LinearModel();
				AbstractCylavanParam guess = model.getNewParamsInstance(3, 0, 0);
				guess.setDoubleValue("a", a);
				guess.setDoubleValue("b", 0);
				model.init(guess, new Matrix(ip.getProcessor()), S.getProbeMatrixForImage(ip, 3, null));
				model.setListener(msg -> {});
				MultivariateFunction estimator = model.getEstimator();
				double errGuess = estimator.value(model.getInitialGuesses().getFirst());

				// run as OptimizerPanel runs it; a search begun at the guess ends no worse than it
				double[] err = { Double.NaN };
				alg.optim(estimator, model.getLBounds(), model.getUBounds(), model.getInitialGuesses(), new IOptimAlgorithmListener() {
					public void start(IOptimAlgorithm worker) {}
					public void notify(String msg) {}
					public void tick(int percent) {}
					public void done(IOptimAlgorithm worker, double[] res, double e) {
						err[0] = e;
					}
				});
				// The 1e-6 slack allows for rounding when the guess already is the best fit.
				assertTrue(alg.getName() + " from a = " + a + ": error " + errGuess + " -> " + err[0], err[0] <= errGuess + 1e-6);
			}
		}
	}
}
