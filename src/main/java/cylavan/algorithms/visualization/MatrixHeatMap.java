/*
 * Turns a matrix into a JFreeChart block heat map inside a Swing panel, coloured from the
 * experiment's default palette. The constructor optionally dampens cells by a mask and builds a
 * LookupPaintScale over [min, max] with linear or log spacing. It then clamps each cell into that
 * range with trimIntensity, fills a MatrixSeries and hands it to createXYZChart. The paint scale
 * and range are kept in fields because createXYZChart reads them, both for the embedded chart and
 * for the larger chart a double-click opens later.
 */
package cylavan.algorithms.visualization;

import cylavan.algorithms.MatrixAndAxis;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.PaletteColor;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jfree.chart.ChartFrame;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.xy.MatrixSeries;
import org.jfree.data.xy.MatrixSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * This class renders a data matrix (Matrix) as a heat map chart
 * It uses a list of colors and makes the differences graphically visible to the human eye
 */
public class MatrixHeatMap extends JPanel {
	private static final long serialVersionUID = -1530637226437720588L;
	
	/**
	 * Static, so every heat map shares one list; each constructor call reloads it from the current
	 * default palette, which lets a newly chosen palette take effect on the next redraw.
	 */
	private static ArrayList<PaletteColor> _palette;
	
	public enum Mode {LIN, LOG};
	
	/**
	 * Built once per instance in the constructor and reused by every chart createXYZChart makes,
	 * including the double-click copy, so both show the same colours.
	 */
	private LookupPaintScale paintScale;
	double _min;
	double _max;
	
	/**
	 * 
	 * @param m The matrix with information to be rendered
	 * @param mode enum   This is used to pick log or linear scaling. 
	 */
	public MatrixHeatMap(MatrixAndAxis m, Mode mode, double min, double max, String title, int crossRow, int crossCol, Matrix matrixMask, int dampenPower) {
		_palette = CurrentExperiment.getDefaultPalette();		
		_min = min;
		_max = max;
		Matrix heatMatrix = m.matrix;
		// Each cell is divided by 1 + (10^dampenPower − 1) times the flipped mask value: with
		// dampenPower 2, a flipped value of 1 gives a divisor of 100 and a value of 0 leaves the
		// cell unchanged.
		if (dampenPower > 0) {
			Matrix divMatrix = matrixMask.flip().times(Math.pow(10, dampenPower)-1).plus(1);
			heatMatrix = heatMatrix.div(divMatrix);
		}
		
		
		// Values that match no added entry fall back to the first palette colour.
		paintScale = new LookupPaintScale(min, max, new Color(_palette.get(0).getRed(), _palette.get(0).getGreen(), _palette.get(0).getBlue()));
		if (mode == Mode.LIN) {
			for(int i=0; i<_palette.size(); i++) {
				// Colours are spaced evenly from min to max, e.g. min 0, max 100 and 5 colours
				// give entries at 0, 25, 50, 75 and 100.
				double val = i * (max-min)/(_palette.size()-1) + min;
				paintScale.add(val, new Color(_palette.get(i).getRed(), _palette.get(i).getGreen(), _palette.get(i).getBlue())) ; 
			}
		} else if (mode == Mode.LOG) { 
			double logmin = Math.log10(min+1), logmax = Math.log10(max); //using log(min+1) for min to avoid getting -infinity at 0 
			for(int i=0; i<_palette.size(); i++) {
				// Steps are even in log space and then mapped back with 10^v − 1, e.g. min 0, max
				// 1000 and 4 colours give logmin 0, logmax 3 and entries at 0, 9, 99 and 999, so
				// the top entry sits at max − 1.
				double val = i * (logmax-logmin)/(_palette.size()-1) + logmin;
				val = Math.pow(10, val)-1; //use pow to determine where to insert the value in the palette, not log
				paintScale.add(val, new Color(_palette.get(i).getRed(), _palette.get(i).getGreen(), _palette.get(i).getBlue())); 
			}
		}
		
		MatrixSeries mxSeries = new MatrixSeries(title, heatMatrix.rows(), heatMatrix.columns());
		
//update series used for XY chart
		for (int r = 0; r < heatMatrix.rows(); r++) {
			for (int c = 0; c < heatMatrix.columns(); c++) {
				// crossRow and crossCol are 1-based, so the chosen row and column are drawn as 0
				// to mark a cross; a value of 0 matches no index and leaves the map unmarked. All
				// other cells are clamped into [_min, _max].
				double val = (r==crossRow-1 || c==crossCol-1) ? 0 : trimIntensity(heatMatrix.getQuick(r, c));
				mxSeries.update(r, c, val);
			}
		}						
				
		XYZDataset ds = new MatrixSeriesCollection(mxSeries);
		ChartPanel cp = new ChartPanel(createXYZChart(ds, title + " (double-click to export)", m));
		
	    int w = Toolkit.getDefaultToolkit().getScreenSize().width;
	    // The panel is a square a little under a third of the screen width, e.g. 600 pixels on a
	    // 1920-pixel-wide screen.
	    w = (int)(w/3.2);
	    cp.setPreferredSize(new Dimension(w, w));
	    
		// The anonymous listener needs an effectively final reference to the dampened matrix;
		// heatMatrix is reassigned above.
		final Matrix heatMatrixExport = heatMatrix;
		cp.addChartMouseListener(new ChartMouseListener() {
			public void chartMouseClicked(ChartMouseEvent cme) { 
				if (cme.getTrigger().getClickCount() == 2) {
		    		// The export copy is rebuilt without the cross row and column, so the exported
		    		// chart shows only clamped data, and it is titled without the double-click
		    		// hint.
		    		MatrixSeries mxSeries = new MatrixSeries(title, heatMatrixExport.rows(), heatMatrixExport.columns());
					for (int r = 0; r < heatMatrixExport.rows(); r++) {
						for (int c = 0; c < heatMatrixExport.columns(); c++) {
							mxSeries.update(r, c, trimIntensity(heatMatrixExport.getQuick(r, c)));
						}
					}						
					
					ChartFrame frame = new ChartFrame("Right click to export", createXYZChart(new MatrixSeriesCollection(mxSeries), title, m));
					frame.pack();
					frame.setVisible(true);
				}
			}
			public void chartMouseMoved(ChartMouseEvent event) {
			}		
		});
		add(cp);
	}
			
	/**
	 * Clamps into [_min, _max], e.g. with range [10, 500] an intensity of 3 becomes 10 and 800
	 * becomes 500, so no cell falls outside the paint scale.
	 */
	private double trimIntensity(double intensity) {
		if (intensity < _min) return _min;
		if (intensity > _max) return _max;
		return intensity;					
	}
	
	private JFreeChart createXYZChart(XYZDataset xyzset, String title, MatrixAndAxis m) {
	    
	    // set up the axes
	    Font font = new Font("Times New Roman", Font.PLAIN, 10);
	    
	    // The axes are SymbolAxis instances whose labels are the matrix's axis scale values,
	    // formatted to two decimals, one per row or column index.
	    String[] labelsx = new String[m.xAxisScale.length];
	    int i=0;
	    for (double value : m.xAxisScale) {
	    	labelsx[i++] = ""+S.formatNumber(value, 2);	    	
	    }
	    SymbolAxis xAxis = new SymbolAxis("Qy(nm)", labelsx);
	    // A tick unit of 50 shows only every 50th symbol label, keeping dense axes readable.
	    xAxis.setTickUnit(new NumberTickUnit(50));
	    xAxis.setTickLabelFont(font);
	    xAxis.setLabelFont(font);
	    
	    
	    String[] labelsy = new String[m.yAxisScale.length];
	    i=0;
	    for (double value : m.yAxisScale) {
	    	labelsy[i++] = ""+S.formatNumber(value, 2);	    	
	    }
	    
	    
	    SymbolAxis yAxis = new SymbolAxis("Qz(nm)", labelsy);
	    yAxis.setTickUnit(new NumberTickUnit(50));
	    
	    yAxis.setTickLabelFont(font);
	    yAxis.setLabelFont(font);
	    
	    

	    // Neither axis nor the dataset is shared between charts, so the export chart gets fresh
	    // axes built from the same MatrixAndAxis.
	    XYPlot plot = new XYPlot(xyzset, xAxis, yAxis, null);

	    XYBlockRenderer renderer = new XYBlockRenderer();
	    
	    
	    
	    renderer.setPaintScale(paintScale);

	    
	    plot.setRenderer(renderer);
	    JFreeChart chart = new JFreeChart(title, new Font("Times New Roman", Font.BOLD, 16), plot, false);
	    
	    NumberAxis scaleAxis = new NumberAxis();
	    // The legend axis spans the paint scale's range, so its colours and numbers match the map.
	    scaleAxis.setRange(_min, _max);
	    scaleAxis.setAxisLinePaint(Color.white);
	    scaleAxis.setTickMarkPaint(Color.white);
	    scaleAxis.setTickLabelFont(new Font("Times New Roman", Font.PLAIN, 10));
	    
	    PaintScaleLegend legend = new PaintScaleLegend(paintScale, scaleAxis);
	    legend.setAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
	    legend.setPadding(new RectangleInsets(5, 5, 5, 5));
	    legend.setStripWidth(25);
	    legend.setPosition(RectangleEdge.BOTTOM);
	    legend.setBackgroundPaint(Color.WHITE);

	    chart.addSubtitle(legend);
	    chart.setBackgroundPaint(Color.white);
	    return chart;

	}

}
