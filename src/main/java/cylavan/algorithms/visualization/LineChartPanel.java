/*
 * Panel with two line charts, one for a row and one for a column, each comparing the original
 * matrix with the fitted one, and each with a ValueNavigator and a log/linear toggle.
 * setCurrentMatrices divides both matrices by a factor built from the flipped mask when
 * dampenPower is positive, and the charts read only these results. A navigator change stores the
 * new row or column, redraws that chart and forwards a ChangeEvent, with this panel as its source,
 * to the caller's listener. refreshChart lets the caller change the dampening and the intensity
 * window and redraws both charts. Values outside the intensity window are plotted as 0.
 */
package cylavan.algorithms.visualization;

import cylavan.gui.ValueNavigator;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class LineChartPanel extends JPanel {

    private static final long serialVersionUID = 2227531528460188634L;

    static Logger log = Logger.getLogger("cylavan.algorithms.visualization.LineChartPanel");

    private Matrix _fit;
    private Matrix _original;
    private Matrix _matrixMask;
	/**
	 * Copies of _fit and _original after dampening; every chart reads these, never the raw
	 * matrices.
	 */
	private Matrix _currFit;
	private Matrix _currOriginal;

    private int _dampenPower;

    private ValueNavigator sliderRows;
    private ValueNavigator sliderCols;
	private JFreeChart rowchart;
	private JFreeChart colchart;
    private int currrow;
	private int currcol;
	/**
	 * Intensity window: values below the minimum or above the maximum are drawn as 0.
	 */
	private double _minIntensity;
	private double _maxIntensity;
	private ChangeListener _sliderListener;
	/**
	 * Each chart has its own scale, and both start in log mode.
	 */
	private MatrixHeatMap.Mode _rowMode = MatrixHeatMap.Mode.LOG;
	private MatrixHeatMap.Mode _colMode = MatrixHeatMap.Mode.LOG;

    public LineChartPanel(Matrix orig, Matrix fit, Matrix matrixMask, int dampenPower, ChangeListener sliderListener, double minIntensity, double maxIntensity) {
        super();
        _original = orig;
        _fit = fit;
        _matrixMask = matrixMask.flip();
        _dampenPower = dampenPower;
        _minIntensity = minIntensity;
        _maxIntensity = maxIntensity;
        // This must run before the middle row and column are computed, because those read
        // _currOriginal.
        setCurrentMatrices();
        _sliderListener = sliderListener;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
		// Positions are 1-based, so with 800 rows the start value 400 shows row index 399.
		currrow = (int) (_currOriginal.rows()/2);
		currcol = (int) (_currOriginal.columns()/2);
		
		rowchart = getEmptyChart();
		colchart = getEmptyChart();
        
    	// Both charts already exist, so the first data can be drawn before the navigators are
    	// built.
    	refreshRowChart();
    	refreshColChart();
    	
        sliderRows = new ValueNavigator(currrow, 1, _currOriginal.rows(), true, new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				currrow = (int) sliderRows.getValue();
		        refreshRowChart();
				_sliderListener.stateChanged(new ChangeEvent(LineChartPanel.this));
			}
		});

        sliderCols = new ValueNavigator(currcol, 1, _currOriginal.columns(), true, new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				currcol = (int) sliderCols.getValue();
		        refreshColChart();
				_sliderListener.stateChanged(new ChangeEvent(LineChartPanel.this));
			}
		});

        JButton btnToggleLogLinRows = new JButton("Toggle log/lin");
        btnToggleLogLinRows.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only LIN switches to LOG; any other mode switches to LIN. Only the row chart is
				// redrawn.
				_rowMode = (_rowMode == MatrixHeatMap.Mode.LIN)?MatrixHeatMap.Mode.LOG:MatrixHeatMap.Mode.LIN;
				refreshRowChart();
			}
		});
        
        JButton btnToggleLogLinCols = new JButton("Toggle log/lin");
        btnToggleLogLinCols.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_colMode = (_colMode == MatrixHeatMap.Mode.LIN)?MatrixHeatMap.Mode.LOG:MatrixHeatMap.Mode.LIN;
				refreshColChart();
			}
		});

        add(new ChartPanel(rowchart));
        JPanel p1 = new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        p1.add(sliderRows);
        p1.add(btnToggleLogLinRows);
        add(p1);
        add(new ChartPanel(colchart));
        JPanel p2 = new JPanel();
        p2.setLayout(new FlowLayout(FlowLayout.LEFT));
        p2.add(sliderCols);
        p2.add(btnToggleLogLinCols);
        p2.setAlignmentX(CENTER_ALIGNMENT);
        add(p2);
    }

    private void setCurrentMatrices() {
		if (_dampenPower > 0) {
		 	// The factor is mask * (10^p - 1) + 1. With p = 3, a mask entry of 1 gives 1000 and an
		 	// entry of 0 gives 1, so only the masked pixels are scaled down.
		 	Matrix dampenFactorMatrix = _matrixMask.times(Math.pow(10, _dampenPower)-1).plus(1);
			_currFit = _fit.div(dampenFactorMatrix);
			_currOriginal = _original.div(dampenFactorMatrix);
		} else {
			_currFit = _fit;
			_currOriginal = _original;
		}
	}

	/**
     * @param dampenPower the dampenPower to set
     */
    public void refreshChart(int dampenPower, double minIntensity, double maxIntensity) {
        _dampenPower = dampenPower;
        _minIntensity = minIntensity;
        _maxIntensity = maxIntensity;
		// The dampened matrices must be rebuilt before redrawing, since the refresh methods read
		// only those. The current row and column are kept as they are.
		setCurrentMatrices();
    	refreshRowChart();
    	refreshColChart();
    }

    
    protected int getCurrentRow() {
    	return currrow;
    }
    protected int getCurrentCol() {
    	return currcol;
    }

    private void refreshRowChart() {
    	// The navigator value is 1-based and the matrix index 0-based, hence the minus one.
    	Vector vOrigRow = new Vector(_currOriginal.rowToVector(currrow-1));
    	Vector vResultRow = new Vector(_currFit.rowToVector(currrow-1));
    	updateChartData(rowchart, vOrigRow, vResultRow, _rowMode);
    }

    private void refreshColChart() {
    	Vector vOrigCol = new Vector(_currOriginal.colToVector(currcol-1));
    	Vector vResultCol = new Vector(_currFit.colToVector(currcol-1));
    	updateChartData(colchart, vOrigCol, vResultCol, _colMode);
    }
    
    private JFreeChart getEmptyChart() {
	    XYSeries seriesOriginal = new org.jfree.data.xy.XYSeries("original");
	    XYSeries seriesModel = new org.jfree.data.xy.XYSeries("model");
	    XYSeriesCollection dataset = new XYSeriesCollection();
	    dataset.addSeries(seriesOriginal);
	    dataset.addSeries(seriesModel);
	  
	    JFreeChart chart = ChartFactory.createXYLineChart("Original vs model", // chart title
	                                                    "X", // x axis label
	                                                    "Y", // y axis label
	                                                    dataset, // data
	                                                    PlotOrientation.VERTICAL,
	                                                    true, // include legend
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

    
    private void updateChartData(JFreeChart chart, Vector orig, Vector model, MatrixHeatMap.Mode mode) {
        XYSeries seriesOriginal = new org.jfree.data.xy.XYSeries("original");
        XYSeries seriesModel = new org.jfree.data.xy.XYSeries("model");
        // Only the shorter vector's length is plotted.
        int len = (int) Math.min(orig.size(), model.size());
        for (int i = 0; i<len; i++) {
        	double val = orig.getQuick(i);
        	// Out-of-window values become 0. In log mode 0 stays 0 instead of going to log10(0).
        	// With a window of 1 to 1e5, a value of 1000 plots as 3 and a value of 1e6 plots as 0.
        	if ((val < _minIntensity) || (val > _maxIntensity)) {
        		val = 0;
        	}
            seriesOriginal.add(i, (mode == MatrixHeatMap.Mode.LIN)?(val):(val==0)?0:Math.log10(val));
            val = model.getQuick(i);
        	if ((val < _minIntensity) || (val > _maxIntensity)) {
        		val = 0;
        	}
            seriesModel.add(i, (mode == MatrixHeatMap.Mode.LIN)?(val):(val==0)?0:Math.log10(val));
        }
        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(seriesOriginal);
        dataset.addSeries(seriesModel);
        // A fresh dataset replaces the old one, while the line-only renderer from getEmptyChart
        // stays in place.
        chart.getXYPlot().setDataset(dataset);
    }

}
