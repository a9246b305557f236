/*
 * Shows the fitted model and the experimental image side by side as MatrixHeatMap panels, next to
 * a LineChartPanel of one row or column. The constructor builds an outside-ROI mask, resizes both
 * images to the requested resolution and records their intensity ranges. It lays out the controls:
 * scale mode, min/max slider, dampen and palette buttons. Every control and the chart panel end in
 * redrawImages, which picks the ranges for the chosen mode, rebuilds both heat maps and refreshes
 * the line chart. The heat maps read the chart's current row and column and the shared mask and
 * dampen power, so those must exist before any redraw.
 */
package cylavan.algorithms.visualization;

import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.MatrixAndAxis;
import cylavan.algorithms.visualization.MatrixHeatMap.Mode;
import cylavan.datamodel.CurrentExperiment;
import cylavan.gui.ControlPanel;
import cylavan.gui.PaletteChooserDialog;
import cylavan.gui.RangeNavigator;
import cylavan.gui.UnionRoiWithLabels;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import ij.ImagePlus;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Compares the fitted model and the experimental image as heat maps, next to a row/column line chart
 *
 */
public class QyQzVisualization extends JPanel implements ChangeListener {

	private static final long serialVersionUID = 6488831207322680074L;
	static Logger log = Logger.getLogger("cylavan.algorithms.visualization.QyQzVisualization");	
	
	private JComboBox<?> _cboVisModel;
	private JPanel _visCenter;
	private LineChartPanel _chartPanel;
	double _min, _max;
	/**
	 * The *Orig fields hold the experiment's range, and the _draw* fields hold the ranges
	 * redrawImages last chose for each heat map.
	 */
	double _minOrig, _maxOrig, _drawMinOrig, _drawMaxOrig, _drawMinFit, _drawMaxFit;
	private RangeNavigator _minMaxIntensityNavigator;
	
	private MatrixAndAxis _mOrig, _mFit;
	private Matrix _matrixMask ; 
	
	ImageStatistics _statsFit, _statsOrig;
	/**
	 * Each increment divides masked cells by a further factor of 10 in the heat maps; 0 means no
	 * dampening.
	 */
	private int _dampenPower = 0; 
	
	private JPanel _origPalette;
	private JPanel _fitPalette;
	
	private Mode _mode;
	
	public QyQzVisualization(ICylavanModel model, double[] params, String desc, int frameNo, int resolution) {
		ImagePlus mask = CurrentExperiment.getNewToFitColorImagePlus(frameNo);
		UnionRoiWithLabels unionRois = CurrentExperiment.getUnionRoiForFrame(frameNo);
		//create a matrix mask that is 1 = outside the union roi
		for (int row = 0; row < mask.getProcessor().getHeight(); row++) {
			for (int col = 0; col < mask.getProcessor().getWidth(); col++) {
				mask.getProcessor().putPixelValue(col, row, 0);
				// Pixels outside the union ROI become 1 and the rest stay 0; with no union ROI the
				// whole mask is 0.
				if (unionRois.unionRoi != null && !unionRois.unionRoi.contains(col, row)) mask.getProcessor().putPixelValue(col, row, 1);
			}
		}
		
		_mFit = model.getFitImage(resolution, params);
		
		Matrix orig = model.getOrigImage();
		
		if (resolution > 0) mask.setProcessor(mask.getProcessor().resize(resolution, resolution));
		_matrixMask = new Matrix(mask.getProcessor());
		
		ControlPanel.addStatusMessage("Orig image size = "+orig.rows()+" x "+orig.columns());
		ImagePlus origImage = S.getImageFromMatrix(orig, "orig/exp");
		ImageStatistics origBeforeStats = ImageStatistics.getStatistics(origImage.getProcessor(), ImageStatistics.MIN_MAX, null);
		if (resolution > 0) origImage.setProcessor(origImage.getProcessor().resize(resolution, resolution));
		// The original image is given the fit's axis scales, so both heat maps share axis labels
		// after resizing.
		_mOrig = new MatrixAndAxis(new Matrix(origImage.getProcessor()), _mFit.xAxisScale, _mFit.yAxisScale);
		ImagePlus fitImage = S.getImageFromMatrix(_mFit.matrix, "fit"); 
		ImageStatistics fitBeforeStats = ImageStatistics.getStatistics(fitImage.getProcessor(), ImageStatistics.MIN_MAX, null);
	
		// These statistics are taken after resizing, so the ranges used for drawing can differ
		// from the pre-resize ranges reported below.
		_statsFit = ImageStatistics.getStatistics(fitImage.getProcessor(), ImageStatistics.MIN_MAX, null);
		_statsOrig = ImageStatistics.getStatistics(origImage.getProcessor(), ImageStatistics.MIN_MAX, null);
		
		// _min and _max span both images, e.g. fit [2, 900] and orig [5, 700] give [2, 900].
		_min = _statsFit.min < _statsOrig.min ? _statsFit.min : _statsOrig.min;
		_max = _statsFit.max > _statsOrig.max ? _statsFit.max : _statsOrig.max;
		
		_minOrig = _statsOrig.min;
		_maxOrig = _statsOrig.max;		

		ControlPanel.addStatusMessage("Original intensity range = Before resize: ["+origBeforeStats.min+","+origBeforeStats.max+"]" +
					", After resize: ["+_statsOrig.min+","+_statsOrig.max+"]" +
					", Fit intensity range = Before resize: ["+fitBeforeStats.min+","+fitBeforeStats.max+"]" +
					", After resize: ["+_statsFit.min+", "+_statsFit.max+"]");		

		// The chart panel is created before any redraw because addImageLegend reads its current
		// row and column.
		_chartPanel = new LineChartPanel(_mOrig.matrix, _mFit.matrix, _matrixMask,  _dampenPower, this, _minOrig, _maxOrig);
		
		setLayout(new BorderLayout());		
		JPanel vis = new JPanel();
		vis.setLayout(new BorderLayout());		
		vis.add(Box.createRigidArea(new Dimension(20, 20)), BorderLayout.NORTH);


		// The two placeholder panels reserve the first two grid cells; redrawImages removes them
		// and inserts the heat maps in front of the chart.
		_visCenter = new JPanel(new GridLayout(0, 3)); //3 columns
		_visCenter.add(new JPanel());
		_visCenter.add(new JPanel());
		_visCenter.add(_chartPanel);
		
		
		String[] visModels = {
				"Log - shared scale using custom value (default = original) (possible cut-off for fit)",
				"Lin - shared scale using custom value (default = original) (possible cut-off for fit)",
				"Log - shared scale using [min(fit, orig), max(fit, orig)]",
				"Lin - shared scale using [min(fit, orig), max(fit, orig)]",
				"Log - scaled separately",
				"Lin - scaled separately"
			};		
		
		_cboVisModel = new JComboBox<>(visModels);
		_cboVisModel.addActionListener ( new ActionListener () {
		    public void actionPerformed(ActionEvent e) {		    	
		    	redrawImages();
		    }
		} );
		// Selecting the first mode runs the listener and draws the first heat maps before the
		// navigator is created, which is why redrawImages checks the navigator for null.
		_cboVisModel.setSelectedIndex(0);		
		
		JPanel flow = new JPanel();
		flow.setLayout(new FlowLayout(FlowLayout.LEFT));
		flow.add(new JLabel("Pick scale & vis mode:"));
		flow.add(_cboVisModel);
		
		// The slider covers only the experiment's intensity range, so in the custom modes it can
		// narrow but not extend that range.
		_minMaxIntensityNavigator = new RangeNavigator("Min/max intenstiy", _minOrig, _maxOrig, true);
		_minMaxIntensityNavigator.setMinMaxValue(_minOrig, _maxOrig);
		_minMaxIntensityNavigator.addChangeListener(this);
		flow.add(_minMaxIntensityNavigator);
		
		JButton btnDampenMore = new JButton("Dampen 10x");
		btnDampenMore.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				_dampenPower ++;
				redrawImages();
			}});		
		
		JButton btnResetDampen = new JButton("Reset dampen");
		btnResetDampen.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				_dampenPower = 0;				
				redrawImages();
			}});		
		
		JPanel dampenPanel = new JPanel();
		dampenPanel.setLayout(new BoxLayout(dampenPanel, BoxLayout.Y_AXIS));		
		dampenPanel.add(btnDampenMore);		
		dampenPanel.add(btnResetDampen);
		flow.add(dampenPanel);
		
		JButton btnSetPalette = new JButton("Set palette");		 
		btnSetPalette.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The palette is reloaded by each new MatrixHeatMap, so redrawing after the dialog
				// applies the chosen colours.
				new PaletteChooserDialog().showDialog();
				ControlPanel.addStatusMessage("redrawing images"); 
				redrawImages();
				
				invalidate();
				revalidate();
				repaint();
			}});
		flow.add(btnSetPalette);
		
		vis.add(_visCenter, BorderLayout.CENTER);
		
		add(flow, BorderLayout.NORTH);		
		add(vis, BorderLayout.CENTER);
		
		ControlPanel.addStatusMessage(model.getFormattedBoundsAndParams(params, model.getInitialGuesses().getFirst()));
		
		invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Redraw images after changes have been made to the GUI
	 */
	private void redrawImages() {
		// Fallback range for the line chart when the navigator does not exist yet.
		double minIntensity = _minOrig;
		double maxIntensity = _maxOrig;
		
		// Even indices use log scaling and odd ones linear; 0–1 use the experiment's range, 2–3
		// the union of both ranges, 4–5 each image's own range.
		if (_cboVisModel.getSelectedIndex() == 0) {
			_mode = Mode.LOG;
			_drawMinOrig = _drawMinFit = _minOrig;
			_drawMaxOrig = _drawMaxFit = _maxOrig;
		} else if (_cboVisModel.getSelectedIndex() == 1) {
			_mode = Mode.LIN;
			_drawMinOrig = _drawMinFit = _minOrig;
			_drawMaxOrig = _drawMaxFit = _maxOrig;
		} else if (_cboVisModel.getSelectedIndex() == 2) {
			_mode = Mode.LOG;
			_drawMinOrig = _drawMinFit = _min;
			_drawMaxOrig = _drawMaxFit = _max;
		} else if (_cboVisModel.getSelectedIndex() == 3) {
			_mode = Mode.LIN;
			_drawMinOrig = _drawMinFit = _min;
			_drawMaxOrig = _drawMaxFit = _max;
		} else if (_cboVisModel.getSelectedIndex() == 4) {
			_mode = Mode.LOG;
			_drawMinFit = _statsFit.min;
			_drawMinOrig = _statsOrig.min;
			_drawMaxFit = _statsFit.max;
			_drawMaxOrig = _statsOrig.max;
		} else if (_cboVisModel.getSelectedIndex() == 5) {
			_mode = Mode.LIN;
			_drawMinFit = _statsFit.min;
			_drawMinOrig = _statsOrig.min;
			_drawMaxFit = _statsFit.max;
			_drawMaxOrig = _statsOrig.max;
		}
		
		if (_minMaxIntensityNavigator != null) {
			minIntensity = _minMaxIntensityNavigator.getMinValue(); //use min/max from slider
			maxIntensity = _minMaxIntensityNavigator.getMaxValue();
			
			// In the custom-value modes (0 and 1) slider values only narrow the chosen range,
			// never widen it; the other modes keep their own range.
			if (_cboVisModel.getSelectedIndex() < 2) {
				if (_drawMinFit < minIntensity) _drawMinFit = minIntensity;
				if (_drawMaxFit > maxIntensity) _drawMaxFit = maxIntensity;
				if (_drawMinOrig < minIntensity) _drawMinOrig = minIntensity;
				if (_drawMaxOrig > maxIntensity) _drawMaxOrig = maxIntensity;
			}
		}		
		
		String msg = "Scaled using "+(_mode==Mode.LOG?"LOG":"LIN");
		// One range is reported when both maps share it, otherwise each map's range separately.
		if (_drawMinFit == _drawMinOrig && _drawMaxFit == _drawMaxOrig) {
			msg += " ["+_drawMinFit+", "+_drawMaxFit+"]";
		} else {
			msg += " orig: ["+_drawMinOrig+", "+_drawMaxOrig+"] AND "+" model: ["+_drawMinFit+", "+_drawMaxFit+"] ";
		}
		
		ControlPanel.addStatusMessage(msg + " -> [1.."+CurrentExperiment.getDefaultPalette().size()+"] colors.");

		// Two removals at index 0 drop the two heat maps, or the placeholders on the first draw,
		// leaving only the chart panel.
		_visCenter.remove(0);
		_visCenter.remove(0);
		addImageLegend(_mFit, _fitPalette, _drawMinFit, _drawMaxFit, "model");
		// Each call inserts at index 0, so after the fit is added the experiment is pushed in
		// front of it, giving the order experiment, model, chart.
		addImageLegend(_mOrig, _origPalette, _drawMinOrig, _drawMaxOrig, "experiment");
		_visCenter.invalidate();
		_visCenter.revalidate();
		_visCenter.repaint();

		
		// The line chart always gets the slider's range, even in modes 2–5 where the heat maps
		// ignore it.
		_chartPanel.refreshChart(_dampenPower, minIntensity, maxIntensity);				
	}
	

	private void addImageLegend(MatrixAndAxis ma, JPanel pvis, double min, double max, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		// The mask and dampen power are passed on each redraw, so every heat map is rebuilt from
		// the unmodified matrix rather than dampened twice.
		MatrixHeatMap mhm = new MatrixHeatMap(ma, _mode, min, max, title, _chartPanel.getCurrentRow(), _chartPanel.getCurrentCol(), _matrixMask, _dampenPower);
		panel.add(mhm, BorderLayout.CENTER);
		
		_visCenter.add(panel, 0);
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() instanceof RangeNavigator) {
			RangeNavigator source = (RangeNavigator)e.getSource();
			double min = source.getMinValue(), max = source.getMaxValue();
			// An inverted range is not drawn; instead the minimum is pushed below the maximum,
			// e.g. min 50 and max 40.7 set min to 39.
			if (min > max) {
				source.setMinMaxValue((int)(max-1), max);
			} else {			
				redrawImages();
			}			
		} else if (e.getSource() instanceof LineChartPanel) {
			redrawImages();
		}		
	}
}
