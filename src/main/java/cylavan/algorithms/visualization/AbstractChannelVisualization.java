/*
 * Base Swing panel with a row slider, a column slider and two line charts that compare an
 * experimental profile with a model profile. initSliders builds both sliders. Each slider move
 * stores the old index in prevrow or prevcol and the new one in currrow or currcol, then calls the
 * subclass's refreshRowCharts or refreshColCharts. Subclasses set currrow and currcol and create
 * rowchart and colchart with getEmptyChart, then pass data through updateLineChartData.
 */
package cylavan.algorithms.visualization;

import cylavan.matlib.Vector;
import cylavan.util.S;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public abstract class AbstractChannelVisualization extends JPanel {
	private static final long serialVersionUID = 593148446663545462L;

	JSlider sliderRows;
	JSlider sliderCols;
	JFreeChart rowchart;
	JFreeChart colchart;
	/**
	 * Selected row and column. They are also the sliders' starting positions, so they must be set
	 * before initSliders runs.
	 */
	int currrow;
	int currcol;
	/**
	 * Index held before the latest slider move, kept so refresh code can see both the old and the
	 * new selection.
	 */
	int prevrow;
	int prevcol;

	protected abstract void refreshRowCharts();

	protected abstract void refreshColCharts();

	/**
	 * Both sliders span 0 to maxSize inclusive, so maxSize must be the last valid index, not a
	 * count; for example, 800 rows need maxSize 799.
	 */
	protected void initSliders(int maxSize) {
		sliderRows = new JSlider(JSlider.HORIZONTAL, 0, maxSize, currrow);

		sliderRows.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// The old value is saved before the new one is read; reversing these two lines
				// would make prevrow equal currrow.
				prevrow = currrow;
				currrow = sliderRows.getValue();
				refreshRowCharts();
			}
		});

		sliderRows.setMajorTickSpacing(50);
		sliderRows.setMinorTickSpacing(10);
		sliderRows.setPaintTicks(true);
		sliderRows.setPaintLabels(true);
		sliderRows.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		Font font = new Font("Serif", Font.PLAIN, 8);
		sliderRows.setFont(font);

		sliderCols = new JSlider(JSlider.HORIZONTAL, 0, maxSize, currcol);
		sliderCols.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				prevcol = currcol;
				currcol = sliderCols.getValue();
				refreshColCharts();
			}
		});
		sliderCols.setMajorTickSpacing(50);
		sliderCols.setMinorTickSpacing(10);
		sliderCols.setPaintTicks(true);
		sliderCols.setPaintLabels(true);
		sliderCols.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		sliderCols.setFont(font);
	}

	/**
	 * Series 0 is the experiment and series 1 the model, and updateLineChartData relies on that
	 * order. The custom renderer draws both as plain lines without point markers.
	 */
	protected JFreeChart getEmptyChart() {
		XYSeries seriesOriginal = new org.jfree.data.xy.XYSeries("experiment");
		XYSeries seriesModel = new org.jfree.data.xy.XYSeries("model");
		XYSeriesCollection dataset = new XYSeriesCollection();
		dataset.addSeries(seriesOriginal);
		dataset.addSeries(seriesModel);

		JFreeChart chart = ChartFactory.createXYLineChart("Experiment vs model", // chart
																					// title
				"", // x axis label
				"Q", // y axis label
				dataset, // data
				PlotOrientation.VERTICAL, true, // include legend
				false, // tooltips
				false // urls
				);
		XYPlot plot = (XYPlot) chart.getPlot();
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		renderer.setSeriesLinesVisible(0, true);
		renderer.setSeriesShapesVisible(0, false);
		renderer.setSeriesLinesVisible(1, true);
		renderer.setSeriesShapesVisible(1, false);
		plot.setRenderer(renderer);
		S.setJFreeChartFont(chart);
		return chart;
	}

	protected void updateLineChartData(JFreeChart chart, Vector orig, Vector model) {
		// Only the shorter vector's length is plotted, so the longer one's tail is dropped; sizes
		// 800 and 790 give 790 points.
		int len = (int) Math.min(orig.size(), model.size());
		chart.setTitle("Experiment vs model (row = " + currrow + ", col = " + currcol + ")");
		XYSeriesCollection dataset = ((XYSeriesCollection) chart.getXYPlot().getDataset());
		XYSeries experimentSeries = dataset.getSeries(0);
		XYSeries modelSeries = dataset.getSeries(1);
		// The series are cleared and refilled in place, so the chart keeps its dataset and
		// renderer settings.
		experimentSeries.clear();
		modelSeries.clear();
		for (int i = 0; i < len; i++) {
			experimentSeries.add(i, orig.getQuick(i));
			modelSeries.add(i, model.getQuick(i));
		}
	}

}
