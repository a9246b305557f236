/*
 * Collects the outcomes of several optimisation workers that fit one model to a frame's data, and
 * reports on them once the last one finishes. The constructor plots the data to fit as a reference
 * series. start records each worker by name, and done adds that worker's fitted curve, keeps the
 * lowest-error result and saves it to the experiment store. When the set of running workers
 * empties, control passes either to a batch runner or to a chart of the original against the best
 * fit plus a QyQz view, each added as a tab. Every worker's start must come before its done for
 * the count to work.
 */
package cylavan.gui.frametree;

import cern.colt.Arrays;

import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.LsqFitter;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.algorithms.optim.IOptimAlgorithmListener;
import cylavan.algorithms.visualization.QyQzVisualization;
import cylavan.datamodel.AppParams;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.FitParams;
import cylavan.gui.ControlPanel;
import cylavan.gui.IMessageListener;
import cylavan.matlib.Matrix;

import ij.ImagePlus;
import ij.gui.ShapeRoi;

import java.util.Hashtable;

import javax.swing.JPanel;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class OptimListener implements IOptimAlgorithmListener, IMessageListener {

	/**
	 * Starts at the largest double, so the first non-null result with any smaller error becomes
	 * best; a NaN error never does, as comparisons with NaN are false.
	 */
	double bestErr = Double.MAX_VALUE;
	double[] bestSolution;
	String bestName;

	XYSeriesCollection dataset;

	private LsqFitter _fitter;
	private ICylavanModel _model;
	int _rasterSize;
	int _frameNo;
	ImagePlus _origImage;
	ShapeRoi _unionRoi;
	private double[] xs;
	/**
	 * Running worker names used as a set; two workers sharing a name count once, so the first of
	 * them to finish removes the entry.
	 */
	Hashtable<String, String> workers;
	IMessageListener _listener;

	private static String ORIG_SERIES_NAME = "orig (to fit)";

	private String _fitName;

	private FitParams _fitParams;

	private BatchRunner _batchRunner;

	public OptimListener(final ICylavanModel model, Matrix orig, Matrix raster, int rasterSize, ImagePlus origImage,
			ShapeRoi unionRoi, IMessageListener listener, String fitName, FitParams fitParams, BatchRunner batchRunner,
			int frameNo) {
		_fitParams = fitParams;
		_batchRunner = batchRunner;
		_fitName = fitName;
		_listener = listener;
		_model = model;
		_rasterSize = rasterSize;
		// Requires the model's estimator to be an LsqFitter, else a ClassCastException is thrown
		// here.
		_fitter = (LsqFitter) _model.getEstimator();

		_origImage = origImage;
		_unionRoi = unionRoi;
		_frameNo = frameNo;

		dataset = new XYSeriesCollection();
		workers = new Hashtable<String, String>();

		// draw the original x, y
		XYSeries series = new XYSeries(ORIG_SERIES_NAME);
		xs = _fitter.getXValues();
		final double[] ys = _fitter.getCorrectYValues();
		for (int i = 0; i < xs.length; i++) {
			series.add(xs[i], ys[i]);
		}
		dataset.addSeries(series);

		_listener.notify("Starting with:\n"
				+ _model.getFormattedBoundsAndParams(_model.getInitialGuesses().getFirst(), null));

	}

	public void notify(String msg) {
		// for now, we'll wait until the end.
	}

	public void tick(int percent) {
	}

	@Override
	/*
	 * Call back function. Will save result to table, then plot it...
	 */
	public synchronized void done(IOptimAlgorithm worker, double[] result, double err) {
		// A null result means the worker was stopped from outside: no curve, no best check and
		// nothing saved.
		if (result != null) {// not killed externally
			// check best
			if (err < bestErr) {
				bestErr = err;
				bestSolution = result;
				bestName = worker.getName();
			}

			// plot solution for comparing all results
			XYSeries series = new XYSeries(worker.getName());
			double[] ys = _fitter.getFitYValues(result);
			for (int i = 0; i < xs.length; i++) {
				series.add(xs[i], ys[i]);
			}
			dataset.addSeries(series);

		}
		// Removed even when killed, so the count still reaches zero.
		workers.remove(worker.getName());
		_listener.notify(worker.getName() + " done: workers.size = " + workers.size());
		if (result != null) {
			_listener.notify("Saving " + worker.getName() + "'s result to DB..." + "(paramId = " + _fitParams.getIdParams() + ")");
			CurrentExperiment.saveResults(result, worker.getName(), err, _fitParams.getIdParams());
			_listener.notify("Saved.");
		} else {
			_listener.notify("No results (killed?).  Nothing to save.");
		}

		// Runs on the done that empties the set; if another worker's start has not yet been
		// called, this fires early.
		if (workers.size() == 0) {// if last worker

			// all algorithms are done, plot the result
			_listener.notify("All algorithms done, best solution = \n\t" + Arrays.toString(bestSolution));

			if (_batchRunner != null) {
				_batchRunner.allDone();
			} else {

				// plotting results
				_listener.notify("Plotting fits...");
				ControlPanel.getInstance().reloadTree();
				XYSeriesCollection selectedDataset = new XYSeriesCollection();
				for (Object seriesObj : dataset.getSeries()) {
					XYSeries s = (XYSeries) seriesObj;
					// Only the original and the bestName curve are kept; if no worker returned a
					// result, bestName is null and only the original remains.
					if (s.getKey().equals(ORIG_SERIES_NAME)) {
						selectedDataset.addSeries(s);
					} else if (s.getKey().equals(bestName)) {
						selectedDataset.addSeries(s);
					}
				}

				XYItemRenderer renderer = new StandardXYItemRenderer();

				NumberAxis rangeAxis = new NumberAxis("Orig vs best fit(" + bestName + ")");

				XYPlot subplot = new XYPlot(selectedDataset, null, rangeAxis, renderer);
				subplot.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);
				// The original was added first in the constructor and the loop keeps order, so its
				// index is 0.
				renderer.setSeriesPaint(selectedDataset.getSeriesIndex(ORIG_SERIES_NAME), ChartColor.DARK_GREEN);

				CombinedDomainXYPlot plot = new CombinedDomainXYPlot(new NumberAxis("Domain"));
				plot.setGap(10.0);
				plot.add(subplot, 1);
				plot.setOrientation(PlotOrientation.VERTICAL);
				ChartPanel cp = new ChartPanel(new JFreeChart("Best fit vs Original (dark green)",
						JFreeChart.DEFAULT_TITLE_FONT, plot, true));

				ControlPanel.getInstance().addTab("Results: " + _fitName, cp);

				// The resolution below comes from a stored setting; for example "Original" on an
				// 800 by 600 image gives 800, "400" gives 400, and other non-numeric text makes
				// parseInt throw.
				String last = CurrentExperiment.getSettingValue(AppParams.FRAMETREE_VIS_GUESS_SIZE);
				// Defaults to a 600 resolution when the setting is absent; "Original" is the larger of
				// the image's width and height.
				int res = last == null ? 600 : last.equals("Original")
						? Math.max(_origImage.getWidth(), _origImage.getHeight()) : Integer.parseInt(last);
				JPanel visQyQz = new QyQzVisualization(_model, bestSolution, "QyQz for the best solution.", _frameNo,
						res);
				ControlPanel.getInstance().addTab("QyQz: " + _fitName, visQyQz);
			}

		}
	}

	@Override
	public synchronized void start(IOptimAlgorithm worker) {
		// Must precede the same worker's done, whose removal by name brings the count back down.
		workers.put(worker.getName(), worker.getName());
		_listener.notify("start, added " + worker.getName() + " workers.size = " + workers.size());
	}

}
