/*
 * Builds a view that compares a model's fitted image with the experimental image for one frame.
 * The constructor builds a mask that is 1 inside the frame's union ROI and DAMPEN_FACTOR outside
 * it. It divides the square-rooted original by that mask and resizes it to RES by RES, divides the
 * fit by the resized mask, and keeps their difference, squared and then square-rooted, in diff2.
 * initGUI turns diff2 into one error per row and per column, which is shown in bar charts with the
 * selected index highlighted. Slider moves then redraw the line charts and the bar charts through
 * the refresh methods.
 */
package cylavan.algorithms.visualization;

import cylavan.algorithms.ICylavanModel;
import cylavan.datamodel.CurrentExperiment;
import cylavan.gui.UnionRoiWithLabels;
import cylavan.matlib.Matrix;
import cylavan.matlib.Vector;
import cylavan.util.S;

import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.XYBarDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ChannelVisualization extends AbstractChannelVisualization {

    private static final long serialVersionUID = 2227531528460188634L;
    
	static Logger log = Logger.getLogger("cylavan.algorithms.visualization.ChannelVisualization");
    /**
     * Side length that both the fit image and the resized original are brought to, so their
     * entries line up.
     */
    private static int RES = 800;
	/**
	 * Divisor for pixels outside the union ROI, which flattens them in the plots.
	 */
	private static int DAMPEN_FACTOR = 1000000;

    private Matrix result;
    private Matrix original;
    private Matrix diff2;

    JFreeChart errBarRowChart;
    JFreeChart errBarColChart;
    Vector errRows;
    Vector errCols;

    public ChannelVisualization(ICylavanModel model, double[] params, String desc, int frameNo) {
    	ImagePlus mask  = CurrentExperiment.getNewToFitColorImagePlus(frameNo);
    	// Every pixel is first set to 1. Only pixels outside a non-null union ROI get
    	// DAMPEN_FACTOR, so a null ROI leaves the whole mask at 1 and nothing is dampened.
    	UnionRoiWithLabels unionRois = CurrentExperiment.getUnionRoiForFrame(frameNo);
    	// putPixelValue and contains take x (the column) first.
    	for (int row=0; row<mask.getProcessor().getHeight();row++) {
    		for (int col=0; col<mask.getProcessor().getWidth(); col++) {
    			mask.getProcessor().putPixelValue(col, row, 1);
    			if (unionRois.unionRoi!=null && !unionRois.unionRoi.contains(col, row)) {
    				mask.getProcessor().putPixelValue(col, row, DAMPEN_FACTOR);
    			}
    		}
    	}
    	// This mask has the original image's size and is used only to divide the original before
    	// the resize.
    	Matrix matrixMask = new Matrix(mask.getProcessor());

        result = model.getFitImage(RES,params).matrix;
        original = model.getOrigImage();
    	// The square root is taken before masking, so outside the ROI the plotted value is
    	// sqrt(intensity) / DAMPEN_FACTOR.
    	original = original.sqrt();
    	original = original.div(matrixMask);
    	// The matrix goes through an ImagePlus so the ImageJ processor can resize it to RES by
    	// RES, matching the fit image requested at RES.
    	ImagePlus origImp = S.getImageFromMatrix(original, "orig/exp");
    	original = new Matrix(origImp.getProcessor().resize(RES, RES));
    	// The mask is resized and rebuilt as a matrix so it can divide the RES-sized fit image as
    	// well.
    	mask.setProcessor(mask.getProcessor().resize(RES, RES));
    	matrixMask = new Matrix(mask.getProcessor());
        result = result.div(matrixMask);
        // Each row and each column error in initGUI comes from this matrix.
        diff2 =  original.minus(result).square().sqrt();
        initGUI();
    }

    @Override
    protected void refreshRowCharts() {
        Vector vOrigRow = new Vector(original.rowToVector(currrow));
        Vector vResultRow = new Vector(result.rowToVector(currrow));
        updateLineChartData(rowchart, vOrigRow, vResultRow);
        updateBarChartData(errBarRowChart, prevrow, currrow, errRows);
    }

    @Override
    protected void refreshColCharts() {
        Vector vOrigCol = new Vector(original.colToVector(currcol));
        Vector vResultCol = new Vector(result.colToVector(currcol));
        updateLineChartData(colchart, vOrigCol, vResultCol);
        updateBarChartData(errBarColChart, prevcol, currcol, errCols);
    }

    private void initGUI() {
        //Calculate length of error accross each row
        errRows = new Vector(diff2.rows());
        // Each row's error is the square root of the sum of its diff2 entries; a row whose entries
        // sum to 16 gets 4.
        for (int i =0; i<diff2.rows(); i++) {
            errRows.setQuick(i, Math.sqrt(new Vector(diff2.rowToVector(i)).sum()));
        }
        //Calculate length of error accross each column
        errCols = new Vector(diff2.columns());
        for (int j =0; j<diff2.columns(); j++) {
            errCols.setQuick(j, Math.sqrt(new Vector(diff2.colToVector(j)).sum()));
        }
        
        // Start at the middle; with RES at 800 this is row 400 and column 400. This must happen
        // before initSliders, which uses these values as slider positions.
        currrow = (int) (errRows.size()/2);
        currcol = (int) (errCols.size()/2);
        rowchart = getEmptyChart();
        colchart = getEmptyChart();
        
        // Both sliders get the row count minus one as their maximum. The column slider can share
        // it only because the original was resized to a square RES by RES.
        initSliders((int) (errRows.size()-1));
        
        errBarRowChart = getErrBarChart(errRows, currrow, "err Qy");
        JPanel errRowsPanel = new JPanel(new BorderLayout());
        errRowsPanel.add(new ChartPanel(errBarRowChart), BorderLayout.CENTER);
        errRowsPanel.add(sliderRows, BorderLayout.SOUTH);
        errRowsPanel.setPreferredSize(new Dimension( 0,200));
        
        errBarColChart = getErrBarChart(errCols, currcol, "err Qz");
        JPanel errColsPanel = new JPanel(new BorderLayout());
        errColsPanel.add(new ChartPanel(errBarColChart), BorderLayout.CENTER);
        errColsPanel.add(sliderCols, BorderLayout.SOUTH);
        errColsPanel.setPreferredSize(new Dimension( 0, 200));

        JPanel errPanels = new JPanel(new GridLayout(0,2));
        errPanels.add(errRowsPanel);
        errPanels.add(errColsPanel);

        JPanel chartPanels = new JPanel();
        chartPanels.add(new ChartPanel(rowchart));
        chartPanels.add(new ChartPanel(colchart));
        JPanel allPanels = new JPanel();
        allPanels.setLayout(new BoxLayout(allPanels, BoxLayout.Y_AXIS));
        allPanels.add(errPanels);
        allPanels.add(chartPanels);
        this.add(allPanels);
        
        // The sliders have not fired yet, so these calls fill the line charts and bar charts for
        // the first time.
        refreshRowCharts();
        refreshColCharts();
    }

    private JFreeChart getErrBarChart(Vector diff, int curr, String title) {
      XYSeries series = new org.jfree.data.xy.XYSeries("Q");
      XYSeries seriesSelected = new org.jfree.data.xy.XYSeries("selected");
      for (int i = 0; i<diff.size(); i++) {
          if (i==curr) {
              seriesSelected.add(i, diff.getQuick(i));
          } else {
              series.add(i, diff.getQuick(i));
          }
      }
      XYSeriesCollection collection = new XYSeriesCollection();
      collection.addSeries(series);
      collection.addSeries(seriesSelected);
      // XYBarDataset gives each bar a width of 0.8 x units, leaving gaps between neighbouring
      // indices.
      JFreeChart chart = ChartFactory.createXYBarChart(title, // chart
                                                      "Q", // x axis label
                                                      false,
                                                      "err", // y axis label
                                                      new XYBarDataset(collection, 0.8),
                                                      PlotOrientation.VERTICAL, 
                                                      false, // include legend
                                                      false, // tooltips
                                                      false // urls
      );
     XYBarRenderer r = (XYBarRenderer) chart.getXYPlot().getRenderer();
	 r.setSeriesPaint(1, Color.YELLOW);
     return chart;     
    }
    
    /**
     * The dataset is rebuilt rather than edited, so the highlighted bar moves to curr. The bar
     * colours stay because they are set on the renderer.
     */
    private void updateBarChartData(JFreeChart errBarChart, int prev, int curr, Vector errVector) {
        XYSeries series = new org.jfree.data.xy.XYSeries("Q");
        XYSeries seriesSelected = new org.jfree.data.xy.XYSeries("selected");
        for (int i = 0; i<errVector.size(); i++) {
            if (i==curr) {
                seriesSelected.add(i, errVector.getQuick(i));
            } else {
                series.add(i, errVector.getQuick(i));
            }
        }
        XYSeriesCollection collection = new XYSeriesCollection();
        collection.addSeries(series);
        collection.addSeries(seriesSelected);
        errBarChart.getXYPlot().setDataset(collection);
    }

}
