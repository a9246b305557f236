/*
 * Shows the current experiment as a Swing tree beside a column of image-processing, ROI, probe and
 * model-fitting controls, and turns clicks and commands into calls on CurrentExperiment,
 * ControlPanel and ImageJ. Frames sit under the experiment node, each with a Rois folder as its
 * first child and then model, params and result nodes; batch jobs sit under a second top-level
 * node. Mouse presses and releases record the clicked node, make a clicked frame the current frame
 * and build right-click popups from each node's own action list. Every button and popup item is
 * routed into one actionPerformed that dispatches on the command string. Most commands act on the
 * current frame held in _lastSelectedFrameNode, while per-frame intensity ranges are cached in
 * _rangeValidatorValuesMap and params loaded from the tree wait in a static per-model map until
 * the next params dialog uses them.
 */
package cylavan.gui.frametree;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.algorithms.optim.IOptimAlgorithmListener;
import cylavan.algorithms.visualization.ChannelVisualization;
import cylavan.algorithms.visualization.QyQzVisualization;
import cylavan.datamodel.AlgorithmDesc;
import cylavan.datamodel.AppParams;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.Batch;
import cylavan.db.beans.BatchFitParam;
import cylavan.db.beans.FitParams;
import cylavan.db.beans.Frame;
import cylavan.db.beans.Result;
import cylavan.db.beans.ResultDetails;
import cylavan.gui.BatchFitDialog;
import cylavan.gui.ControlPanel;
import cylavan.gui.GxParamsDialog;
import cylavan.gui.OptimizerPanel;
import cylavan.gui.PaletteChooserDialog;
import cylavan.gui.RangeNavigator;
import cylavan.gui.UnionRoiWithLabels;
import cylavan.gui.events.FrameManager;
import cylavan.gui.events.IFrameListener;
import cylavan.matlib.Matrix;
import cylavan.util.Pair;
import cylavan.util.S;
import cylavan.util.Triplet;

import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.io.Opener;
import ij.measure.Measurements;
import ij.plugin.ContrastEnhancer;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * One instance serves as the ActionListener for all its buttons and popup items, as the
 * IFrameListener that mirrors frame selections made elsewhere, and as the ChangeListener for the
 * raster, y0 and specular sliders.
 */
public class FrameTree extends JPanel implements ActionListener,
		IFrameListener, ChangeListener {
	private static final long serialVersionUID = 9166734113852714762L;
	static Logger log = Logger.getLogger("cylavan.gui.FrameTree");
	/**
	 * The experiment node; every child it gets is a frame node, and getFrameNode and frameSelected
	 * cast each child's user object to FrameNode, so adding any other kind of child here would
	 * make those casts fail.
	 */
	protected DefaultMutableTreeNode rootNode;
	/**
	 * Sibling of rootNode under the hidden root; clear() leaves it alone and initNodes empties and
	 * refills it on every build.
	 */
	protected DefaultMutableTreeNode batchesNode;

	/**
	 * Set on each right-click that opens a popup; popup commands later cast it to ParamsNode or
	 * ResultNode depending on which command arrives.
	 */
	private ICanPopUp _srcPopUpNode; // node which is first right clicked for
										// popup (not necessariy selected one)

	private DefaultMutableTreeNode _clickedNode;

	/**
	 * The same model the JTree shows, so inserts and removals made through it update the view
	 * without a separate reload.
	 */
	protected DefaultTreeModel treeModel;

	protected JTree tree;

	private Toolkit toolkit = Toolkit.getDefaultToolkit();

	/**
	 * actionPerformed compares these strings with equals. Popup items get no explicit command, so
	 * a JMenuItem's command is its label text; node classes must therefore supply action labels
	 * that match the constants checked in actionPerformed.
	 */
	private static String PREPROCESS = "fix everything";
	private static String FLIPUD = "flipud";
	private static String TRANSP = "transp";
	private static String POP = "pop";
	private static String REPLACE_FIT = "replace to fit";
	private static String FIT = "fit";
	private static String BATCH_FIT = "batch fit";
	private static String SET_ROI = "set roi";
	private static String SAVE_ROI = "save roi";
	private static String DELETE_ROI = "del roi";
	private static String SEE_PROBE = "see probe";
	private static String CHOOSE_PALETTE = "choose palette";
	private static String VIS_GUESS = "visualize guess";
	private static String SMOOTHEN = "smoothen";

	/**
	 * The three sliders write their values for the current frame in stateChanged, and only once a
	 * drag has ended.
	 */
	private JSlider _rasterSize;
	private JSlider _y0Slider;
	private JSlider _spSlider;
	private RangeNavigator _rangeNavigator;

	/**
	 * Each item pairs a model class with its display name; the model is created afresh from the
	 * class whenever a command needs one.
	 */
	private JComboBox<Pair<Class<? extends ICylavanModel>, String>> _comboModel;

	/**
	 * Holds either "Original" or a pixel size as text; the QyQz drawing commands parse it into the
	 * resolution they pass to the visualization.
	 */
	JComboBox<String> _cboVisGuessSize;

	/**
	 * Incremented for each fit and each guess visualization so that their tab titles are numbered
	 * in the order they were opened, for example "3. f=2, params:...".
	 */
	private int tabOrdinal = 0;// TODO: put this in DB as content of fits and
								// link here

	/*
	 * For each frameNo: (lower value, min, max) and (upper value, min, max) of
	 * the intensity range (see RangeNavigator)
	 */
	private HashMap<Integer, Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>>> _rangeValidatorValuesMap;

	/**
	 * The current frame. singleClick, frameSelected and initNodes set it, and getCurrentFrameNo
	 * reads it for nearly every command.
	 */
	private FrameNode _lastSelectedFrameNode;

	/**
	 * Needs frame 1 to exist, since the raster slider and the intensity range start from it. The
	 * range navigator is created before restoreRange(1), and initNodes runs last so it can pick
	 * the initial current frame.
	 */
	public FrameTree() {
		super(new BorderLayout());

		JPanel masterPanel = new JPanel();
		BoxLayout bl = new BoxLayout(masterPanel, BoxLayout.X_AXIS);
		masterPanel.setLayout(bl);
		add(masterPanel, BorderLayout.CENTER);

		// The experiment node's user object carries the experiment name and supplies the
		// experiment-level popup actions such as refresh, expand, collapse and add frame.
		rootNode = new DefaultMutableTreeNode(new ExperimentNode(CurrentExperiment.getExperiment().getExperimentName()));

		batchesNode = new DefaultMutableTreeNode("Batch jobs");
		// The hidden root is never drawn because setRootVisible(false) is set, so the experiment
		// node and "Batch jobs" appear as two top-level entries with handles.
		DefaultMutableTreeNode hiddenRootNode = new DefaultMutableTreeNode(
				"root");
		hiddenRootNode.add(rootNode);
		hiddenRootNode.add(batchesNode);

		treeModel = new DefaultTreeModel(hiddenRootNode);
		tree = new JTree(treeModel);
		tree.setEditable(true);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		tree.setCellRenderer(new FrameTreeCellRenderer());
		// Registration lets the tooltips supplied by FrameTreeCellRenderer appear on hover.
		ToolTipManager.sharedInstance().registerComponent(tree);

		_rangeValidatorValuesMap = new HashMap<Integer, Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>>>();

		// Both press and release are handled because isPopupTrigger is true on press on some
		// platforms and on release on others. A plain single click therefore reaches singleClick
		// twice, once for each event.
		MouseListener ml = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			public void maybeShowPopup(MouseEvent e) {
				int selRow = tree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
				// -1 means the pointer is not over a row, so nothing is recorded and no action
				// runs.
				if (selRow != -1) {
					// Recorded before dispatching so that popup commands chosen later can still
					// find the node that was clicked.
					_clickedNode = (DefaultMutableTreeNode) selPath
							.getLastPathComponent();
					if (e.isPopupTrigger()) {
						rightClick(selPath, e);
					} else if (e.getClickCount() == 2) {
						doubleClick(selPath);
					} else if (e.getClickCount() == 1) {
						singleClick(selPath);
					}
				}
			}
		};

		tree.addMouseListener(ml);

		JButton btnPreprocess = new JButton("Preprocess");
		btnPreprocess.setActionCommand(PREPROCESS);
		btnPreprocess.addActionListener(this);

		JButton btnReplaceToFit = new JButton("Replace to fit");
		btnReplaceToFit.setActionCommand(REPLACE_FIT);
		btnReplaceToFit.addActionListener(this);

		JButton btnSmoothen = new JButton("Smooth");
		btnSmoothen.setActionCommand(SMOOTHEN);
		btnSmoothen.addActionListener(this);

		JButton btnFit = new JButton("Fit");
		btnFit.setActionCommand(FIT);
		btnFit.addActionListener(this);

		JButton btnBatchFit = new JButton("Batch fit");
		btnBatchFit.setActionCommand(BATCH_FIT);
		btnBatchFit.addActionListener(this);

		JButton btnSaveRoi = new JButton("Save ROI");
		btnSaveRoi.setActionCommand(SAVE_ROI);
		btnSaveRoi.addActionListener(this);

		JButton btnSetRoi = new JButton("Set ROIs");
		btnSetRoi.setActionCommand(SET_ROI);
		btnSetRoi.addActionListener(this);

		JButton btnDelRoi = new JButton("Delete ROI");
		btnDelRoi.setActionCommand(DELETE_ROI);
		btnDelRoi.addActionListener(this);

		JButton btnSeeProbe = new JButton("See probe");
		btnSeeProbe.setActionCommand(SEE_PROBE);
		btnSeeProbe.addActionListener(this);

		JButton btnChoosePalette = new JButton("Set palette");
		btnChoosePalette.setActionCommand(CHOOSE_PALETTE);
		btnChoosePalette.addActionListener(this);

		// "Original" means the image's own larger dimension; the other entries are resolutions in
		// pixels.
		_cboVisGuessSize = new JComboBox<String>(new String[] { "Original",
				"50", "100", "200", "300", "400", "500", "600", "700", "900",
				"1000", "1100" });
		// Restores the choice from the previous session by matching its stored text against each
		// item's toString.
		setLastSetting(_cboVisGuessSize, AppParams.FRAMETREE_VIS_GUESS_SIZE, 0);

		// Every change is saved at once, so the next session's setLastSetting finds it.
		_cboVisGuessSize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CurrentExperiment.saveSetting(AppParams.FRAMETREE_VIS_GUESS_SIZE,
						_cboVisGuessSize.getSelectedItem());
			}
		});

		JButton btnVisualizeGuess = new JButton("Vis. guess");
		btnVisualizeGuess.setActionCommand(VIS_GUESS);
		btnVisualizeGuess.addActionListener(this);

		// models

		_comboModel = new JComboBox<Pair<Class<? extends ICylavanModel>, String>>();
		LinkedList<Pair<Class<? extends ICylavanModel>, String>> models = CurrentExperiment.getModels();
		for (Pair<Class<? extends ICylavanModel>, String> model : models) {
			// The anonymous subclass overrides toString to give the display name; the combo shows
			// that name, and setLastSetting matches saved values against it.
			_comboModel.addItem(new Pair<Class<? extends ICylavanModel>, String>(
					model.getKey(), model.getValue()) {
				@Override
				public String toString() {
					return getValue();
				}
			});
		}

		// JComboBox throws IllegalArgumentException for index 0 when it has no items, so at least
		// one model must be registered.
		_comboModel.setSelectedIndex(0);
		setLastSetting(_comboModel, AppParams.FRAMETREE_MODEL, 0);
		// The listener is added only after the saved selection is restored, so restoring it does
		// not write the same setting back.
		_comboModel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CurrentExperiment.saveSetting(AppParams.FRAMETREE_MODEL,
						_comboModel.getSelectedItem());
			}
		});

		// probe settings

		int rs = CurrentExperiment.getFrame(1).getRasterSize();
		rs = rs > 100 ? 100 : rs;
		_rasterSize = new JSlider(SwingConstants.HORIZONTAL, 1, 100, rs);
		_rasterSize.addChangeListener(this);
		_rasterSize.setMajorTickSpacing(10);
		_rasterSize.setMinorTickSpacing(1);
		_rasterSize.setPaintTicks(true);
		_rasterSize.setPaintLabels(true);

		// Both the y0 and specular sliders start at 100 rather than at the frame's stored values.
		// A frame's y0 or sp is written only when the user moves the slider.
		_y0Slider = new JSlider(SwingConstants.HORIZONTAL, 1, 1024, 100);
		_y0Slider.addChangeListener(this);
		_y0Slider.setMajorTickSpacing(100);
		_y0Slider.setMinorTickSpacing(50);
		_y0Slider.setPaintTicks(true);
		_y0Slider.setPaintLabels(false);

		_spSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 1024, 100);
		_spSlider.addChangeListener(this);
		_spSlider.setMajorTickSpacing(100);
		_spSlider.setMinorTickSpacing(50);
		_spSlider.setPaintTicks(true);
		_spSlider.setPaintLabels(false);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel panelGroup = new JPanel(new GridLayout(0, 3));

		panelGroup.add(btnPreprocess);
		panelGroup.add(btnSmoothen);
		panelGroup.add(btnReplaceToFit);
		panelGroup.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Image processing"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.add(panelGroup);

		panelGroup = new JPanel(new GridLayout(0, 3));
		panelGroup.add(btnSetRoi);
		panelGroup.add(btnSaveRoi);
		panelGroup.add(btnDelRoi);
		panelGroup.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Region of interest(s)"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.add(panelGroup);

		JPanel tmp = new JPanel();
		tmp.setLayout(new BoxLayout(tmp, BoxLayout.Y_AXIS));
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		row.add(new JLabel("Raster size:"));
		row.add(_rasterSize);
		tmp.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		row.add(btnSeeProbe);
		row.add(btnChoosePalette);
		tmp.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		row.add(new JLabel("y0:"));
		row.add(_y0Slider);
		tmp.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		row.add(new JLabel("Specular:"));
		row.add(_spSlider);
		tmp.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));

		// The min/max of frame 1 set the navigator's first bounds; restoreRange(1) then replaces
		// them with cached or stored values.
		ImagePlus orig = CurrentExperiment.getNewColorImagePlusWindow(1);

		ImageStatistics stats = ImageStatistics.getStatistics(
				orig.getProcessor(), Measurements.MIN_MAX, null);

		_rangeNavigator = new RangeNavigator("min/max intensity", stats.min,
				stats.max, true);
		restoreRange(1);
		// Added after restoreRange(1), so the initial thresholds are not written back through this
		// listener.
		_rangeNavigator.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// The range belongs to the current frame, which restoreRange has already cached; only
				// the current values change, and the slider limits are kept.
				Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>> oldRange = _rangeValidatorValuesMap
						.get(getCurrentFrameNo());

				Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>> range = new Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>>(
						new Triplet<Double, Double, Double>(_rangeNavigator
								.getMinValue(), oldRange.getKey().getSecond(),
								oldRange.getKey().getThird()),
						new Triplet<Double, Double, Double>(_rangeNavigator
								.getMaxValue(), oldRange.getValue().getSecond(),
								oldRange.getValue().getThird()));

				_rangeValidatorValuesMap.put(getCurrentFrameNo(), range);

				// Stored as long, so fractions are dropped: a lower value of 12.7 is saved as 12.
				CurrentExperiment.updateIntensityRange(getCurrentFrameNo(),
						(long) _rangeNavigator.getMinValue(),
						(long) _rangeNavigator.getMaxValue());

				// Redraws the fit image so the new intensity window is visible at once.
				ControlPanel.getInstance().redrawToFitImage();
			}
		});
		row.add(_rangeNavigator);
		tmp.add(row);
		tmp.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Probe and y0/sp"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.add(tmp);

		panelGroup = new JPanel();
		panelGroup.setLayout(new BoxLayout(panelGroup, BoxLayout.Y_AXIS));
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		JLabel l = new JLabel("Model:");
		l.setPreferredSize(new Dimension(50, 30));
		row.add(l);
		row.add(_comboModel);
		panelGroup.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		row.add(_cboVisGuessSize);
		row.add(btnVisualizeGuess);
		panelGroup.add(row);
		row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
		row.add(btnFit);
		row.add(btnBatchFit);
		panelGroup.add(row);
		panelGroup.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Model fitting"),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.add(panelGroup);

		masterPanel.add(panel);

		// Create the scroll pane and add the tree to it.
		JScrollPane scrollPane = new JScrollPane(tree);
		masterPanel.add(scrollPane);

		// After this, frameSelected receives every frame-selection event, including those this
		// tree fires itself from singleClick.
		FrameManager.addFrameListener(this);

		// Builds the frame and batch nodes and makes the first frame current, so getCurrentFrameNo
		// is non-zero from here on whenever frames exist.
		initNodes();

		scrollPane.getVerticalScrollBar().setValue(0);

		setMinimumSize(new Dimension(450, 600));
	}

	/**
	 * Values are applied only once getValueIsAdjusting is false, so a drag produces one update at
	 * release rather than one per pixel. Each value goes to the current frame, and then the fit
	 * image is redrawn.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		if (!source.getValueIsAdjusting()) {
			int val = source.getValue();
			if (source == _rasterSize) {
				ControlPanel.addStatusMessage(new StringBuilder(
						"raster size is: ").append(val).toString());
				CurrentExperiment.updateRasterSize(getCurrentFrameNo(), val);
			} else if (source == _y0Slider) {
				ControlPanel.addStatusMessage(new StringBuilder("y0 is: ")
						.append(val).toString());
				CurrentExperiment.updateY0(getCurrentFrameNo(), val);
			} else if (source == _spSlider) {
				ControlPanel.addStatusMessage(new StringBuilder("sp is: ")
						.append(val).toString());
				CurrentExperiment.updateSp(getCurrentFrameNo(), val);
			}
			ControlPanel.getInstance().redrawToFitImage();
		}
	}

	/**
	 * Matching goes by toString. When a saved value matches no item, the loop ends without
	 * changing the selection and defaultIndex is not applied; defaultIndex is used only when
	 * nothing was saved.
	 */
	private void setLastSetting(JComboBox cb, String key, int defaultIndex) {
		String lastValue = CurrentExperiment.getSettingValue(key);
		if (lastValue != null) {
			for (int i = 0; i < cb.getItemCount(); i++)
				if (cb.getItemAt(i).toString().equals(lastValue)) {
					cb.setSelectedIndex(i);
					return;
				}
		} else {
			cb.setSelectedIndex(defaultIndex);
		}
	}

	public RangeNavigator getRangeNavigator() {
		return _rangeNavigator;
	}

	/**
	 * Only frame nodes change the current frame and notify FrameManager. Clicking a ROI, model or
	 * result node keeps the previous frame current.
	 */
	private void singleClick(TreePath tp) {
		final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp
				.getLastPathComponent();
		if (selectedNode.getUserObject() instanceof FrameNode) {
			_lastSelectedFrameNode = (FrameNode) selectedNode.getUserObject();
			FrameManager.fireFrameSelected(this,
					_lastSelectedFrameNode.getFrameNo(), null);
		}
	}

	/**
	 * Builds a new menu on each right-click from the node's action labels. Each item reports to
	 * this listener with its label as the command, and a null action list gives an empty menu.
	 */
	private void rightClick(TreePath tp, MouseEvent e) {
		final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tp
				.getLastPathComponent();

		if (selectedNode.getUserObject() instanceof ICanPopUp) {
			JPopupMenu popup = new JPopupMenu();
			_srcPopUpNode = (ICanPopUp) selectedNode.getUserObject();
			String[] al = _srcPopUpNode.getPopUpActions();
			for (int i = 0; al != null && i < al.length; i++) {
				JMenuItem menuItem = new JMenuItem(al[i]);
				menuItem.addActionListener(this);
				popup.add(menuItem);
			}
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	private void doubleClick(TreePath tp) {
		S.out("TODO: implement doubleclick.");
	}

	/**
	 * Swaps row y with row height-1-y in place, using raw pixel values. For height 5, rows 0 and 4
	 * and rows 1 and 3 trade places, and row 2 stays where it is.
	 */
	private void flip(ImagePlus imp) {
		int height = imp.getHeight();
		int width = imp.getWidth();

		ImageProcessor ip = imp.getProcessor();
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height / 2; y++) {
				int p = ip.getPixel(x, y);
				ip.putPixel(x, y, ip.getPixel(x, height - 1 - y));
				ip.putPixel(x, height - 1 - y, p);
			}
		}
		ControlPanel.addStatusMessage("Image flipped vertically.");
	}

	/**
	 * Clamps each negative calibrated value to 0 and counts how many were changed, for the log and
	 * the status line.
	 */
	private void fixNegativeIntensityValues(ImagePlus imp) {
		int height = imp.getHeight();
		int width = imp.getWidth();
		int fixed = 0;

		ImageProcessor ip = imp.getProcessor();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (ip.getPixelValue(x, y) < 0) {
					ip.putPixelValue(x, y, 0);
					fixed++;
				}
			}
		}
		log.debug("Fixed " + fixed + " negative intensity values.");
		ControlPanel.addStatusMessage("Fixed " + fixed
				+ " negative intensity values.");
	}

	/**
	 * ImageJ's stretchHistogram with 0.35 lets that percentage of pixels saturate and spreads the
	 * remaining range over the display range.
	 */
	private void autoContrast(ImagePlus imp) {
		ContrastEnhancer enh = new ContrastEnhancer();
		enh.stretchHistogram(imp.getProcessor(), 0.35); // 0.35% auto threshold
		ControlPanel.addStatusMessage("Enhanced contrast with saturation = 0.35 ");
	}

	/**
	 * Finds runs of adjacent all-zero columns and all-zero rows and stores each run as an
	 * inclusive [from, to] index pair. It then fills every run by linear interpolation between the
	 * average of the three pixels before it and the three after it, doing rows first and columns
	 * second. The stripe lists are built before any filling, so a column found to be all zero is
	 * still treated as a stripe after the row pass has written values into it.
	 */
	private void fixStripes(ImagePlus orig) {
		ArrayList<int[]> hStripes = new ArrayList<int[]>(); // horizontal (from,
															// to) indices
		ArrayList<int[]> vStripes = new ArrayList<int[]>(); // vertical (from,
															// to) indices

		ImageProcessor imp = orig.getProcessor();

		int i, j, k, l;
		double from, to;
		double d;
		int h = imp.getHeight();
		int w = imp.getWidth();

		// finding vertical stripes
		for (i = 0; i < w; i++) {
			// for each column we go down the y 'till the first non-zero value
			for (j = 0; j < h && imp.getPixelValue(i, j) == 0; j++) {
			}
			if (j == h) {// if we end up in the "for-accident", than we have a
							// column of 0's
				if (vStripes.size() > 0
						&& vStripes.get(vStripes.size() - 1)[1] == i - 1) {
					// "closing" hole
					vStripes.set(vStripes.size() - 1, new int[] {
							vStripes.get(vStripes.size() - 1)[0], i });
				} else
					// "opening" hole
					vStripes.add(new int[] { i, i });
			}
		}
		// finding horizontal stripes
		for (j = 0; j < h; j++) {
			// Same scan as for columns, across each row. For example, zero rows 10, 11 and 12 open
			// [10,10], which then extends to [10,11] and [10,12] because each new row follows the
			// run's end.
			for (i = 0; i < w && imp.getPixelValue(i, j) == 0; i++) {
			}
			if (i == w) {
				if (hStripes.size() > 0
						&& hStripes.get(hStripes.size() - 1)[1] == j - 1)
					hStripes.set(hStripes.size() - 1, new int[] {
							hStripes.get(hStripes.size() - 1)[0], j });
				else
					hStripes.add(new int[] { j, j });
			}
		}

		ControlPanel.addStatusMessage("Fixing stripes for " + w + " x " + h
				+ " image");

		// horizontal smoothing
		for (i = 0; i < hStripes.size(); i++) {
			ControlPanel.addStatusMessage("Fixing horizonzal stripe from "
					+ hStripes.get(i)[0] + " to " + hStripes.get(i)[1]);
			// Run length plus one, so the weights l/d stay strictly between 0 and 1. For rows 10
			// to 12, d is 4, and the three rows get from*0.75+to*0.25, from*0.5+to*0.5 and
			// from*0.25+to*0.75.
			d = hStripes.get(i)[1] - hStripes.get(i)[0] + 2;
			for (j = 0; j < w; j++) {
				// negTo0 clamps indices at the top edge; a run starting at row 0 therefore reads
				// row 0, which lies in the run itself, for all three samples.
				from = (imp.getPixelValue(j, negTo0(hStripes.get(i)[0] - 1))
						+ imp.getPixelValue(j, negTo0(hStripes.get(i)[0] - 2)) + imp
						.getPixelValue(j, negTo0(hStripes.get(i)[0] - 3))) / 3.0;
				// trunc2Max clamps at the bottom edge in the same way, to row h-1.
				to = (imp.getPixelValue(j,
						trunc2Max(hStripes.get(i)[1] + 1, h - 1)) + imp
						.getPixelValue(j,
								trunc2Max(hStripes.get(i)[1] + 2, h - 1)) + imp
						.getPixelValue(j,
								trunc2Max(hStripes.get(i)[1] + 3, h - 1))) / 3.0;
				for (k = hStripes.get(i)[0], l = 1; k <= hStripes.get(i)[1]; k++, l++) {
					imp.putPixelValue(j, k, from * (1 - l / d) + to * l / d);
				}
			}
		}
		// vertical smoothing
		for (i = 0; i < vStripes.size(); i++) {
			ControlPanel.addStatusMessage("Vertical stripe from "
					+ vStripes.get(i)[0] + " to " + vStripes.get(i)[1]);
			// Column-run length plus one, the same weighting as for rows.
			d = vStripes.get(i)[1] - vStripes.get(i)[0] + 2;
			for (j = 0; j < h; j++) {
				from = (imp.getPixelValue(negTo0(vStripes.get(i)[0] - 1), j)
						+ imp.getPixelValue(negTo0(vStripes.get(i)[0] - 2), j) + imp
						.getPixelValue(negTo0(vStripes.get(i)[0] - 3), j)) / 3.0;
				to = (imp.getPixelValue(trunc2Max(vStripes.get(i)[1] + 1, w - 1), j)
						+ imp.getPixelValue(trunc2Max(vStripes.get(i)[1] + 2, w - 1), j) + imp
						.getPixelValue(trunc2Max(vStripes.get(i)[1] + 3, w - 1), j)) / 3.0;
				for (k = vStripes.get(i)[0], l = 1; k <= vStripes.get(i)[1]; k++, l++) {
					imp.putPixelValue(k, j, from * (1 - l / d) + to * l / d);
				}
			}
		}
	}

	/**
	 * Clamps an index below 0 to 0.
	 */
	private int negTo0(int i) {
		return i < 0 ? 0 : i;
	}

	/**
	 * Clamps an index above max down to max.
	 */
	private int trunc2Max(int i, int max) {
		return i < max ? i : max;
	}

	/**
	 * Creates a processor with width and height swapped and copies old (y,x) into new (x,y), then
	 * sets it on the same ImagePlus, so a 300x200 image becomes 200x300.
	 */
	private void transpose(ImagePlus imp) {

		ImageProcessor oldImp = imp.getProcessor();
		ImageProcessor newImp = oldImp
				.createProcessor(imp.getHeight(), imp.getWidth());

		for (int y = 0; y < newImp.getHeight(); y++) {
			for (int x = 0; x < newImp.getWidth(); x++) {
				newImp.putPixelValue(x, y, oldImp.getPixelValue(y, x));
			}
		}

		imp.setProcessor(newImp);
		ControlPanel.addStatusMessage("Transposed.");

	}

	/**
	 * Creates a new instance through the no-argument constructor of the class chosen in the combo.
	 * If instantiation fails, it logs the error, posts a status message and returns null.
	 */
	private ICylavanModel getSelectedModelNewInstance() {
		Pair<Class<? extends ICylavanModel>, String> item = _comboModel
				.getItemAt(_comboModel.getSelectedIndex());
		ICylavanModel model = null;
		try {
			model = item.getKey().newInstance();
		} catch (InstantiationException | IllegalAccessException e1) {
			log.error(e1);
			e1.printStackTrace();
			ControlPanel.addStatusMessage("Could not instantiate: "
					+ item.getKey().getCanonicalName());
		}
		return model;
	}

	/**
	 * Builds a params object from the current frame's raster size, y0 and sp, fills it from the
	 * stored FitParams, and then restores those three frame values. On success the same object is
	 * cached under the model's canonical name, where the next getUserDefinedParams call picks it
	 * up as the dialog's starting values. On failure the undeserialized instance is returned and
	 * nothing is cached.
	 */
	private AbstractCylavanParam deserializeAndSetDefaultParams(FitParams fp) {
		int rasterSize = CurrentExperiment.getFrame(getCurrentFrameNo())
				.getRasterSize();
		int y0 = CurrentExperiment.getFrame(getCurrentFrameNo()).getY0();
		int sp = CurrentExperiment.getFrame(getCurrentFrameNo()).getSp();
		ICylavanModel model = getSelectedModelNewInstance();
		AbstractCylavanParam loadedParams = model.getNewParamsInstance(
				rasterSize, y0, sp);

		try {
			loadedParams.deserialize(fp);
			ControlPanel.addStatusMessage("Loaded params (except rasterSize, y0 and sp, "
					+ "using currently set values: raster="
					+ rasterSize
					+ " y0="
					+ y0 + " sp=" + sp + " ).");
			loadedParams.rasterSize = rasterSize;
			loadedParams.y0 = y0;
			loadedParams.sp = sp;
			// Stores the object itself, so LOAD_FIT_PARAMS can change the returned params
			// afterwards and those changes still reach the next dialog.
			lastParamsForModelMap.put(model.getClass()
					.getCanonicalName(), loadedParams);
		} catch (Exception e1) {
			log.error(e1);
			e1.printStackTrace();
			ControlPanel.addStatusMessage("Failed to load the params :(. See log for details.");
		}
		return loadedParams;
	}

	/**
	 * Every command, popup commands included, first requires some tree selection; without one it
	 * only posts a status message. After that, the command string is compared against each
	 * constant in turn and only the first match runs.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (tree.getSelectionPath() == null) {
			ControlPanel.addStatusMessage("Select the node (frame).");
			return;
		}
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree
				.getSelectionPath().getLastPathComponent();

		// Runs the negative-value fix, auto contrast and stripe filling on the last image in
		// order, pushing that ImagePlus to ControlPanel before the first step and after each one
		// with a label.
		if (PREPROCESS.equals(command)) {
			if (selectedNode.getUserObject() instanceof FrameNode) {
				ImagePlus orig = ControlPanel.getInstance().getLastImage();
				ControlPanel.getInstance().pushImage(orig, "before preprocess");
				fixNegativeIntensityValues(orig);
				ControlPanel.getInstance().pushImage(orig, "fix neg");
				autoContrast(orig);
				ControlPanel.getInstance().pushImage(orig, "fix contrast");
				fixStripes(orig);
				ControlPanel.getInstance().pushImage(orig, "fix stripes");
			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to preprocess.");
		} else if (FLIPUD.equals(command)) {
			if (selectedNode.getUserObject() instanceof FrameNode) {
				ImagePlus orig = ControlPanel.getInstance().getLastImage();
				flip(orig);
				ControlPanel.getInstance().pushImage(orig, "flipped");
			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to preprocess.");
		} else if (TRANSP.equals(command)) {
			if (selectedNode.getUserObject() instanceof FrameNode) {
				ImagePlus orig = ControlPanel.getInstance().getLastImage();
				transpose(orig);
				ControlPanel.getInstance().pushImage(orig, "transposed");
			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to preprocess.");
		} else if (POP.equals(command)) {
			if (selectedNode.getUserObject() instanceof FrameNode)
				ControlPanel.getInstance().popImage();
			else
				ControlPanel.addStatusMessage("Select the frame (image) you want to pop.");
		} else if (REPLACE_FIT.equals(command)) {
			if (selectedNode.getUserObject() instanceof FrameNode)
				ControlPanel.getInstance().replaceToFitImage();
			else
				ControlPanel.addStatusMessage("Select the frame (image) you want to pop.");
		} else if (FIT.equals(command)) {
			// The image is opened for the selected frame node, while raster size and ROIs come
			// from the current frame; a click on a frame node sets both to the same frame.
			if (selectedNode.getUserObject() instanceof FrameNode) {
				ImagePlus ip = new Opener()
						.openImage(CurrentExperiment
								.getFrameToFitAbsFilename(((FrameNode) selectedNode
										.getUserObject()).getFrameNo()));
				int rasterSize = CurrentExperiment.getFrame(getCurrentFrameNo())
						.getRasterSize();
				ShapeRoi rois = CurrentExperiment.getUnionRoiForFrame(getCurrentFrameNo()).unionRoi;
				ICylavanModel model = getSelectedModelNewInstance();
				// A second instance is created only to read the class name, which is the same
				// class as model.
				String cannonicalName = getSelectedModelNewInstance().getClass()
						.getCanonicalName();
				// Opens the params dialog with algorithm picking enabled; the result serves both
				// as the DB record and as the initial guess for every fitter.
				AbstractCylavanParam guess = getUserDefinedParams(model,
						rasterSize, cannonicalName, true);

				S.HourGlassOn();
				ControlPanel.addStatusMessage("Saving params to DB...");
				// A false result means this combination of values is already stored, as the
				// message below says; fp is looked up by hash name either way.
				boolean refresh = CurrentExperiment.checkSave(guess,
						cannonicalName, getCurrentFrameNo(), false);

				FitParams fp = CurrentExperiment.getParamsForFrameAndParamName(
						getCurrentFrameNo(), guess.getFullHashName());

				if (refresh) {
					// Add the new param node to the tree:
					DefaultMutableTreeNode frameNode = getFrameNode(getCurrentFrameNo());
					DefaultMutableTreeNode modelNode = null;
					ModelNode mn;
					// Every child after the Rois node is cast to ModelNode, so only model nodes
					// may follow it under a frame.
					for (int i = 1; i < frameNode.getChildCount(); i++) { // 0th
																			// is
																			// the Rois node
						mn = (ModelNode) ((DefaultMutableTreeNode) frameNode
								.getChildAt(i)).getUserObject();
						if (cannonicalName.equals(mn.getModelCannonicalName())) {
							modelNode = (DefaultMutableTreeNode) frameNode
									.getChildAt(i);
							break;
						}
					}
					// The first params saved for a model on this frame creates its model node.
					if (modelNode == null)
						modelNode = addObject(frameNode, new ModelNode(
								cannonicalName));
					ParamsNode pn = new ParamsNode(fp);
					addObject(modelNode, pn, true);

					refreshBranch(frameNode);
				} else {
					ControlPanel.addStatusMessage("This combination of param values already exists in the DB.");
				}

				ControlPanel.addStatusMessage("Initializing model(s)...");
				// For example, the third tab on frame 2 becomes "3. f=2, params:" followed by the
				// abbreviated hash name.
				String fitName = (++tabOrdinal) + ". f=" + getCurrentFrameNo()
						+ ", params:" + guess.getAbbrHashName();
				Matrix orig = new Matrix(ip.getProcessor());
				Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, rois);

				// This instance and these matrices go only to the shared OptimListener; each
				// fitter below gets its own.
				model.init(guess, orig, raster);

				ControlPanel.addStatusMessage("Spawning fitters, please wait...");

				// Saves the chosen algorithm list on the frame, so getUserDefinedParams preselects
				// it next time.
				CurrentExperiment.updateAlgorithmsForFrame(getCurrentFrameNo(),
						guess.getAlgorithms());

				LinkedList<IOptimAlgorithm> algorithms = new LinkedList<>();

				// An algorithm that cannot be instantiated is reported and skipped, and the fit
				// goes on with the rest. If none can be created, the tab opens with no fitter
				// panels.
				for (AlgorithmDesc a : guess.getAlgorithms()) {
					try {
						algorithms.add(a.getClassRef()
								.newInstance());
					} catch (InstantiationException e1) {
						ControlPanel.addStatusMessage("Failed to instantiate (InstantiationException) "
								+ a.getCanonicalName());
						e1.printStackTrace();
					} catch (IllegalAccessException e1) {
						ControlPanel.addStatusMessage("Failed to instantiate (IllegalAccessException) "
								+ a.getCanonicalName());
						e1.printStackTrace();
					}
				}

				JPanel optimPanel = new JPanel(new GridLayout(0, 2));
				LinkedList<OptimizerPanel> optPanels = new LinkedList<>();
				// One listener is shared by all fitter panels; it gets the fit name, params record
				// and frame number used to handle the finished fits.
				IOptimAlgorithmListener allDoneListener = new OptimListener(
						model, orig, raster, rasterSize, ip, rois,
						ControlPanel.getInstance(), fitName, fp, null, getCurrentFrameNo());
				for (IOptimAlgorithm alg : algorithms) {
					// Each algorithm gets newly built matrices and a new model instance rather
					// than the ones held by the listener.
					orig = new Matrix(ip.getProcessor());
					raster = S.getProbeMatrixForImage(ip, rasterSize, rois);
					ControlPanel.addStatusMessage("Init model for: "
							+ alg.getName());
					ICylavanModel model2 = getSelectedModelNewInstance();
					model2.init(guess, orig, raster);
					OptimizerPanel op = new OptimizerPanel(alg, model2, orig,
							raster, allDoneListener);
					optimPanel.add(op);
					optPanels.add(op);
				}
				ControlPanel.getInstance().addTab("Fit: " + fitName, optimPanel);

				ControlPanel.addStatusMessage("Running workers in threads");

				// The busy cursor is cleared before the workers start, so it does not stay on
				// while they run.
				S.HourGlassOff();
				for (OptimizerPanel worker : optPanels)
					worker.run();

			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to fit.");
		} else if (SMOOTHEN.equals(command)) {
			// ImageJ's smooth applies a 3x3 mean filter; the image is pushed before and after so
			// both states are kept in ControlPanel.
			if (selectedNode.getUserObject() instanceof FrameNode) {
				ImagePlus orig = ControlPanel.getInstance().getLastImage();
				ControlPanel.getInstance().pushImage(orig, "before smooth");
				orig.getProcessor().smooth();
				ControlPanel.getInstance().pushImage(orig, "after smooth");
			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to preprocess.");
		} else if (SET_ROI.equals(command)) {
			// Shows the to-fit image with raster and ROIs overlaid as an ImageJ window, with the
			// time in its title. It then opens an embedded ImageJ instance for drawing, and the
			// ROI is read back later by SAVE_ROI. No frame-node check is made; the current frame
			// is used.
			int rasterSize = CurrentExperiment.getFrame(getCurrentFrameNo())
					.getRasterSize();
			UnionRoiWithLabels rois = CurrentExperiment
					.getUnionRoiForFrame(getCurrentFrameNo());
			ImagePlus imp = S.getToFitOverlayImage(ControlPanel.getInstance()
					.getToFitImage(), rasterSize, rois);

			imp.show("Set ROI" + LocalDateTime.now());

			imp.setActivated();

			System.out.println("isVisible: " + imp.isVisible());
			System.out.println("getWindow: " + imp.getWindow());

			// When show left the image without a window, a window is assigned and shown
			// explicitly, and a second ImagePlus on the same processor is also shown.
			if (imp.getWindow() == null) {

				System.out.println("imp.getHeight(): " + imp.getHeight());
				imp.setWindow(new ImageWindow("Set ROI" + LocalDateTime.now()));
				System.out.println("getWindow: " + imp.getWindow());

				imp.show("Set ROI" + LocalDateTime.now());

				ImagePlus imp2 = new ImagePlus("My new image", imp.getProcessor());
				imp2.show();
			}
			new ImageJ(null, ImageJ.EMBEDDED);

			ControlPanel.addStatusMessage("Set ROI using imageJ and click Save ROI...");
		} else if (SAVE_ROI.equals(command)) {
			// Takes the ROI from whatever image ImageJ considers active and stores it on the
			// current frame, whichever window it was drawn in.
			ImagePlus ip = WindowManager.getCurrentImage();
			if (ip != null) {
				Roi roi = ip.getRoi();
				if (roi != null) {
					addRoi(getFrameNode(getCurrentFrameNo()), roi);
					ControlPanel.getInstance().redrawToFitImage();
				} else
					JOptionPane
							.showConfirmDialog(
									null,
									"Cannot set ROI, ROI not set (for current window).",
									"Info", JOptionPane.YES_NO_OPTION);
			} else
				JOptionPane.showConfirmDialog(null,
						"Cannot set ROI, no active window.", "Info",
						JOptionPane.YES_NO_OPTION);
		} else if (DELETE_ROI.equals(command)) {
			// The ROI is removed from the tree only after the DB delete succeeds. The delete is
			// keyed on the current frame number and the ROI's name.
			if (selectedNode.getUserObject() instanceof RoiNode2) {
				RoiNode2 rn = (RoiNode2) selectedNode.getUserObject();
				if (CurrentExperiment.deleteRoi(getCurrentFrameNo(),
						rn.getName())) {
					removeCurrentNode();
					ControlPanel.getInstance().redrawToFitImage();
				} else
					ControlPanel.addStatusMessage("Could not delete roi.");
			} else
				ControlPanel.addStatusMessage("Select the roi (in the tree) you want to delete.");
		} else if (SEE_PROBE.equals(command)) {
			// Plots the image flattened to one series, with x = row * width + col. A pixel at row
			// 2, col 5 of a 100-wide image lands at x 205. Probe points are pixels where the
			// raster is positive.
			ImagePlus ip = new Opener().openImage(CurrentExperiment
					.getFrameToFitAbsFilename(getCurrentFrameNo()));
			int rasterSize = CurrentExperiment.getFrame(getCurrentFrameNo())
					.getRasterSize();
			ShapeRoi rois = CurrentExperiment.getUnionRoiForFrame(getCurrentFrameNo()).unionRoi;

			Matrix orig = new Matrix(ip.getProcessor());

			Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, rois);

			XYSeries series1 = new XYSeries("Image");
			XYSeries series2 = new XYSeries("Probe");

			int idx = 0;
			for (int row = 0; row < orig.rows(); row++)
				for (int col = 0; col < orig.columns(); col++) {
					series1.add(idx, orig.getQuick(row, col));
					if (raster.getQuick(row, col) > 0)
						series2.add(idx, orig.getQuick(row, col));
					idx++;
				}

			XYSeriesCollection dataset = new XYSeriesCollection();
			dataset.addSeries(series1);
			dataset.addSeries(series2);
			S.out(series1.getItemCount());

			JFreeChart chart = ChartFactory.createXYLineChart(
					"Image and probe", "X", "Y", dataset,
					PlotOrientation.VERTICAL, true, false, false);
			// The top subplot draws the whole image as a line (series 0) and the probe pixels as
			// markers only (series 1).
			XYPlot plot = (XYPlot) chart.getPlot();

			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
			renderer.setSeriesLinesVisible(0, true);
			renderer.setSeriesShapesVisible(0, false);
			renderer.setSeriesLinesVisible(1, false);
			renderer.setSeriesShapesVisible(1, true);
			plot.setRenderer(renderer);

			XYSeriesCollection dataset2 = new XYSeriesCollection();
			dataset2.addSeries(series2);
			try {
				// The clone gets its own key, so the bottom subplot can draw the same probe values
				// twice: as a line and as markers.
				XYSeries series3 = (XYSeries) series2.clone();
				series3.setKey("probe points");
				dataset2.addSeries(series3);

			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
			XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();
			renderer2.setSeriesLinesVisible(0, true);
			renderer2.setSeriesShapesVisible(0, false);
			renderer2.setSeriesLinesVisible(1, false);
			renderer2.setSeriesShapesVisible(1, true);

			NumberAxis rangeAxis2 = new NumberAxis("Probe");
			XYPlot subplot2 = new XYPlot(dataset2, null, rangeAxis2, renderer2);
			subplot2.setRangeAxisLocation(AxisLocation.TOP_OR_LEFT);

			// parent plot...
			CombinedDomainXYPlot plot2 = new CombinedDomainXYPlot(
					new NumberAxis("Domain"));
			plot2.setGap(10.0);

			// add the subplots...
			plot2.add(plot, 1);
			plot2.add(subplot2, 1);

			plot.setOrientation(PlotOrientation.VERTICAL);

			ChartFrame frame = new ChartFrame("Image and probe",
					new JFreeChart(
							"Image (top) and probe (bottom). x axis = row * width + col",
							JFreeChart.DEFAULT_TITLE_FONT, plot2, true));

			frame.pack();
			frame.setVisible(true);
		} else if (CHOOSE_PALETTE.equals(command)) {
			PaletteChooserDialog dlg = new PaletteChooserDialog();
			dlg.showDialog();

		} else if (ParamsNode.DUMP_PARAMS.equals(command))
			ControlPanel.addStatusMessage(String.valueOf(_srcPopUpNode));
		else if (ParamsNode.LOAD_PARAMS.equals(command))
			deserializeAndSetDefaultParams(((ParamsNode) _srcPopUpNode)
					.getFitParams());
		else if (ResultNode.LOAD_FIT_PARAMS.equals(command)) {
			// The clicked result's parent node holds the params that produced it; those are loaded
			// first and then overwritten with the fitted values.
			FitParams fp = ((ParamsNode) (((DefaultMutableTreeNode) _clickedNode
					.getParent()).getUserObject())).getFitParams();
			AbstractCylavanParam loadedParams = deserializeAndSetDefaultParams(fp);

			ResultDetails[] rd = ((ResultNode) _srcPopUpNode).getResult()
					.getDetails();

			String newValue;
			String[] fittedParams = getSelectedModelNewInstance().getFitParamNames();

			// Pairs the i-th fitted param name with the i-th result detail, so the details must be
			// stored in getFitParamNames order.
			for (int i = 0; i < fittedParams.length; i++) {
				Object valueBefore = loadedParams.getValue(fittedParams[i]);
				newValue = rd[i].getValue() + "";
				// Drops a trailing ".0" so that integer-typed fields can parse the text; 5.0
				// becomes "5" while 5.25 stays as it is.
				if (newValue.endsWith(".0"))
					newValue = newValue.substring(0, newValue.length() - 2);
				loadedParams.parseAndSetFieldValue(fittedParams[i], newValue);
				ControlPanel
						.addStatusMessage("Fitted param "
								+ fittedParams[i]
								+ " set from "
								+ valueBefore
								+ "(guess) to "
								+ newValue
								+ "(fitted)."
								+ (valueBefore.toString().compareTo(
										rd[i].getValue() + "") != 0 ? "    DIFF"
										: ""));
			}
		} else if (ExperimentNode.REFRESH.equals(command))
			reloadTree();
		else if (ExperimentNode.EXPAND_ALL.equals(command)) {
			// getRowCount is read again on each pass, and expanding a row adds its children as
			// later rows, so the loop reaches and expands every level.
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
		} else if (ExperimentNode.COLLAPSE_ALL.equals(command)) {
			// Collapsing a row hides its descendants, so the rows after it are the next siblings;
			// in practice the top-level rows are what end up collapsed.
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.collapseRow(i);
		} else if (ModelNode.SORT_MSE_ASC.equals(command)) {
			ArrayList<DefaultMutableTreeNode> sorted = new ArrayList<DefaultMutableTreeNode>();
			for (int i = 0; i < _clickedNode.getChildCount(); i++)
				sorted.add((DefaultMutableTreeNode) _clickedNode.getChildAt(i));

			for (int i = 0; i < sorted.size() - 1; i++) {
				for (int j = i + 1; j < sorted.size(); j++) {
					double ii = sorted.get(i).getChildCount() == 0 ? Double.MAX_VALUE
							: ((ResultNode) ((DefaultMutableTreeNode) sorted
									.get(i).getChildAt(0)).getUserObject())._result
									.getMse(),
							jj = sorted.get(j).getChildCount() == 0 ? Double.MAX_VALUE
									: ((ResultNode) ((DefaultMutableTreeNode) sorted
											.get(j).getChildAt(0))
											.getUserObject())._result.getMse();
					if (ii > jj) {
						DefaultMutableTreeNode temp = sorted.get(i);
						sorted.set(i, sorted.get(j));
						sorted.set(j, temp);
					}
				}
			}
			// The children are changed directly rather than through the model, so refreshBranch is
			// needed to make the view show the new order.
			_clickedNode.removeAllChildren();
			for (int i = 0; i < sorted.size(); i++)
				_clickedNode.add(sorted.get(i));
			refreshBranch(_clickedNode);
		} else if (ParamsNode.DELETE_PARAMS.equals(command)) {
			ParamsNode pn = (ParamsNode) _srcPopUpNode;
			if (JOptionPane
					.showConfirmDialog(
							null,
							"Are you sure? This will delete the param and, if existing, the fit results for this params instance?",
							"Delete params", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// On success the whole tree is rebuilt rather than the one node removed, so result
				// nodes and other views of the same params disappear as well.
				if (CurrentExperiment.deleteFitParams(pn.getFitParams().getIdParams())) {
					ControlPanel.addStatusMessage("Param "
							+ pn.getFitParams().getParamsName() + " deleted.");
					reloadTree();
				} else
					ControlPanel.addStatusMessage("Param is NOT deleted (Is it still referenced, eg via batch node? See log for error).");

			}
		} else if (ModelNode.DELETE_ALL_PARAMS.equals(command)
				|| ModelNode.DELETE_ALL_EMPTY_PARAMS.equals(command)) {
			if (JOptionPane
					.showConfirmDialog(
							null,
							"Are you sure? This will delete ALL children params and, if existing, their fit results?",
							"Delete ALL params", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Iterates a snapshot of the children; every child is cast to ParamsNode. The
				// empty-only variant deletes just params that have no result nodes, and the tree
				// is rebuilt once after all deletions.
				for (TreeNode nn : Collections.list(_clickedNode.children())) {
					DefaultMutableTreeNode n = (DefaultMutableTreeNode) nn;
					ParamsNode pn = (ParamsNode) n.getUserObject();
					if (ModelNode.DELETE_ALL_PARAMS.equals(command)
							|| n.getChildCount() == 0) {
						if (CurrentExperiment.deleteFitParams(pn.getFitParams()
								.getIdParams())) {
							ControlPanel.addStatusMessage("Param "
									+ pn.getFitParams().getParamsName()
									+ " deleted.");
							continue;
						} else
							ControlPanel.addStatusMessage("Param is NOT deleted (Is it still referenced, eg via batch node? See log for error).");
					}
				}
				reloadTree();
			}
		} else if (ResultNode.DUMP_RESULT.equals(command))
			ControlPanel.addStatusMessage(String.valueOf(_srcPopUpNode));
		else if (ResultNode.DRAW_QYQZ.equals(command)) {
			// The result's values go into dd in detail order. The enclosing frame and params are
			// found by walking up from the clicked node.
			ResultNode rn = (ResultNode) _srcPopUpNode;
			ControlPanel.addStatusMessage("Plotting QyQz for: " + rn);

			ControlPanel.addStatusMessage("TODO: pick a model on visualization...");
			double dd[] = new double[rn.getResult().getDetails().length];
			int i = 0;
			for (ResultDetails rd : rn.getResult().getDetails()) {
				dd[i++] = rd.getValue();
			}
			FrameNode fn = (FrameNode) getUserObjectParentOfType(_clickedNode,
					FrameNode.class);
			ParamsNode pn = (ParamsNode) getUserObjectParentOfType(_clickedNode,
					ParamsNode.class);

			// The model class comes from the combo box, not from the model node this result sits
			// under, so the combo must show the matching model.
			ICylavanModel model = getSelectedModelNewInstance();
			// Zero raster, y0 and sp are placeholders; deserialize fills the stored values. Only
			// SecurityException from deserialize is handled here.
			AbstractCylavanParam params = model.getNewParamsInstance(0, 0, 0);
			try {
				params.deserialize(pn.getFitParams());
			} catch (SecurityException exc) {
				ControlPanel.addStatusMessage("Cannot find deserialize the params class from the DB. Have you changed params class field names (see log)?");
				log.error(exc);
				exc.printStackTrace();
				return;
			}

			ControlPanel.addStatusMessage("Params:" + params);

			ImagePlus ip = new Opener().openImage(CurrentExperiment
					.getFrameToFitAbsFilename(fn.getFrameNo()));
			int rasterSize = CurrentExperiment.getFrame(fn.getFrameNo())
					.getRasterSize();
			ShapeRoi rois = CurrentExperiment.getUnionRoiForFrame(fn.getFrameNo()).unionRoi;

			Matrix orig = new Matrix(ip.getProcessor());
			Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, rois);

			model.init(params, orig, raster);
			int res;
			// "Original" uses the larger image dimension, so a 512x256 image draws at 512; any
			// other entry is parsed as the resolution.
			if (_cboVisGuessSize.getSelectedItem().toString().equals("Original"))
				res = Math.max(ip.getProcessor().getWidth(), ip.getProcessor()
						.getHeight());
			else
				res = Integer.parseInt(_cboVisGuessSize.getSelectedItem()
						.toString());

			JPanel vis = new QyQzVisualization(model, dd, rn.toString(), fn.getFrameNo(), res);
			ControlPanel.getInstance().addTab("QyQz ", vis);

		} else if (ResultNode.DRAW_CHANNEL.equals(command)) {
			// Same preparation as the QyQz drawing, passing no resolution to the channel view.
			ResultNode rn = (ResultNode) _srcPopUpNode;
			ControlPanel.addStatusMessage("Plotting Channel for: " + rn);

			ControlPanel.addStatusMessage("TODO: pick a model on visualization...");
			double dd[] = new double[rn.getResult().getDetails().length];
			int i = 0;
			for (ResultDetails rd : rn.getResult().getDetails()) {
				dd[i++] = rd.getValue();
			}
			FrameNode fn = (FrameNode) getUserObjectParentOfType(_clickedNode,
					FrameNode.class);
			ParamsNode pn = (ParamsNode) getUserObjectParentOfType(_clickedNode,
					ParamsNode.class);

			ICylavanModel model = getSelectedModelNewInstance();
			AbstractCylavanParam params = model.getNewParamsInstance(0, 0, 0);
			try {
				params.deserialize(pn.getFitParams());
			} catch (SecurityException exc) {
				ControlPanel.addStatusMessage("Cannot find deserialize the params class from the DB. Have you changed params class field names (see log)?");
				log.error(exc);
				exc.printStackTrace();
				return;
			}

			ControlPanel.addStatusMessage("Params:" + params);

			ImagePlus ip = new Opener().openImage(CurrentExperiment
					.getFrameToFitAbsFilename(fn.getFrameNo()));
			int rasterSize = CurrentExperiment.getFrame(fn.getFrameNo())
					.getRasterSize();
			ShapeRoi rois = CurrentExperiment.getUnionRoiForFrame(fn.getFrameNo()).unionRoi;
			
			Matrix orig = new Matrix(ip.getProcessor());
			Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, rois);

			model.init(params, orig, raster);

			JPanel vis2 = new ChannelVisualization(model, dd, rn.toString(), fn.getFrameNo());
			ControlPanel.getInstance().addTab("Channel vis", vis2);

		} else if (VIS_GUESS.equals(command)) {
			// The busy cursor is turned on before the frame check and off after either branch.
			S.HourGlassOn();

			if (selectedNode.getUserObject() instanceof FrameNode) {
				ControlPanel
						.addStatusMessage("Pokušavam otvoriti:"
								+ CurrentExperiment
										.getFrameToFitAbsFilename(((FrameNode) selectedNode
												.getUserObject()).getFrameNo()));
				ImagePlus ip = new Opener()
						.openImage(CurrentExperiment
								.getFrameToFitAbsFilename(((FrameNode) selectedNode
										.getUserObject()).getFrameNo()));
				int rasterSize = CurrentExperiment.getFrame(getCurrentFrameNo())
						.getRasterSize();
				ShapeRoi rois = CurrentExperiment.getUnionRoiForFrame(getCurrentFrameNo()).unionRoi;
				ICylavanModel model = getSelectedModelNewInstance();
				String cannonicalName = model.getClass().getCanonicalName();
				// Same params flow as Fit but without algorithm picking and with true as the last
				// checkSave argument; nothing is optimized.
				AbstractCylavanParam guess = getUserDefinedParams(model,
						rasterSize, cannonicalName, false);

				boolean refresh = CurrentExperiment.checkSave(guess,
						cannonicalName, getCurrentFrameNo(), true);

				FitParams fp = CurrentExperiment.getParamsForFrameAndParamName(
						getCurrentFrameNo(), guess.getFullHashName());

				if (refresh) {
					// Add the new param node to the tree:
					DefaultMutableTreeNode frameNode = getFrameNode(getCurrentFrameNo());
					DefaultMutableTreeNode modelNode = null;
					for (int i = 1; i < frameNode.getChildCount(); i++) { // 0th
																			// is
																			// the Rois node
						ModelNode mn = (ModelNode) ((DefaultMutableTreeNode) frameNode
								.getChildAt(i)).getUserObject();
						if (cannonicalName.equals(mn.getModelCannonicalName())) {
							modelNode = (DefaultMutableTreeNode) frameNode
									.getChildAt(i);
							break;
						}
					}
					if (modelNode == null)
						modelNode = addObject(frameNode, new ModelNode(
								cannonicalName));
					ParamsNode pn = new ParamsNode(fp);
					addObject(modelNode, pn, true);

					refreshBranch(frameNode);
				} else {
					ControlPanel.addStatusMessage("This combination of param values already exists in the DB.");
				}

				ControlPanel.addStatusMessage("Initializing model(s)...");
				Matrix orig = new Matrix(ip.getProcessor());
				Matrix raster = S.getProbeMatrixForImage(ip, rasterSize, rois);

				model.init(guess, orig, raster);

				// Draws the model's own initial guesses derived from the entered params, not
				// values from any fit result.
				double[] dd = model.getInitialGuesses().getFirst();

				int res;
				// "Original" fails the integer parse, and the fallback uses the larger image
				// dimension.
				try {
					res = Integer.parseInt(_cboVisGuessSize.getSelectedItem()
							.toString());
				} catch (NumberFormatException numexc) {
					res = Math.max(ip.getProcessor().getWidth(), ip
							.getProcessor().getHeight());
				}

				JPanel vis = new QyQzVisualization(model, dd, "Guess/params visualization", getCurrentFrameNo(),
						res);
				ControlPanel.getInstance().addTab(
						(++tabOrdinal) + ". Guess:QyQz:"
								+ guess.getAbbrHashName(), vis);
			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to use.");
			S.HourGlassOff();
		} else if (BATCH_FIT.equals(command)) {
			if (selectedNode.getUserObject() instanceof FrameNode) {
				ICylavanModel model = getSelectedModelNewInstance();
				// The dialog starts from a fresh params instance built with the current frame's
				// raster size, y0 and sp.
				BatchFitDialog dialog = new BatchFitDialog(
						model.getNewParamsInstance(CurrentExperiment.getFrame(
								getCurrentFrameNo()).getRasterSize(),
								CurrentExperiment.getFrame(getCurrentFrameNo())
										.getY0(), CurrentExperiment.getFrame(
										getCurrentFrameNo()).getSp()),
						model);
				dialog.showDialog();
			} else
				ControlPanel.addStatusMessage("Select the frame (image) you want to fit.");
		} else if (BatchNode.DELETE_BATCH.equals(command)) {
			// Acts on the right-clicked node, and the selection guard above must also pass. The
			// tree is rebuilt only when the DB delete succeeds.
			if (_clickedNode.getUserObject() instanceof BatchNode) {
				if (JOptionPane
						.showConfirmDialog(
								null,
								"Are you sure? This will delete the batch definition (any already executed steps/results are kept).",
								"Batch delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					if (CurrentExperiment.deleteBatch(((BatchNode) _clickedNode.getUserObject())
							.getBatch().getIdBatch())) {
						ControlPanel.addStatusMessage("Batch deleted.");
						reloadTree();
					} else
						ControlPanel.addStatusMessage("Batch is NOT deleted (see log for error).");
				}
			} else
				ControlPanel.addStatusMessage("Select the batch node you want to delete.");
		} else if (BatchNode.RUN_BATCH.equals(command)) {
			if (_clickedNode.getUserObject() instanceof BatchNode) {
				// The batch runs off the event thread so the UI stays responsive; the runner is
				// started from the right-clicked batch node.
				final BatchRunner br = new BatchRunner(_clickedNode);
				S.executeInCThread(new Runnable() {
					@Override
					public void run() {
						br.runNext();
					}
				});
			} else
				ControlPanel.addStatusMessage("Select the batch node you want to run.");
		} else if (FrameNode.DELETE_FRAME.equals(command)) {

			// Acts on the right-clicked frame node; after a successful delete, the rebuild
			// renumbers the tree from the frames CurrentExperiment still reports.
			if (_clickedNode.getUserObject() instanceof FrameNode) {
				if (JOptionPane
						.showConfirmDialog(
								null,
								"Are you sure? This will delete the frame (there is no undelete)?.",
								"Delete frame", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					if (CurrentExperiment.deleteFrame(((FrameNode) _clickedNode.getUserObject())
							.getFrameNo())) {
						ControlPanel.addStatusMessage("Frame deleted.");
						reloadTree();
					} else
						ControlPanel.addStatusMessage("Frame is NOT deleted (see log for error).");
				}
			} else
				ControlPanel.addStatusMessage("Select the frame node you want to delete.");

		} else if (ExperimentNode.ADD_FRAME.equals(command)) {
			// Referenced from the anonymous FileView, which Java allows because it is never
			// reassigned.
			File dirToLock = new File(S.getAppFolder() + File.separator
					+ CurrentExperiment.getExperiment()
							.getImagesFolderName());

			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(dirToLock);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle("Choose the image.");
			fileChooser.setFileView(new FileView() {
				@Override
				public Boolean isTraversable(File f) {
					// Only the images folder counts as traversable, so the chooser cannot open
					// other directories, and files outside that folder cannot be selected.
					return dirToLock.equals(f);
				}
			});
			int retval = fileChooser.showOpenDialog(this);
			if (retval != JFileChooser.APPROVE_OPTION)
				return;
			File f = fileChooser.getSelectedFile();
			CurrentExperiment.addFrame(f);
			ControlPanel.addStatusMessage("Frame added. Reloading tree.");
			reloadTree();
		}
	}

	/**
	 * Static, so it is shared by every FrameTree. It maps a model's canonical name to params
	 * loaded from the tree, and each entry is used once and removed by getUserDefinedParams.
	 */
	private static HashMap<String, AbstractCylavanParam> lastParamsForModelMap = new HashMap<String, AbstractCylavanParam>();

	/**
	 * Picks the dialog's starting params by priority: params cached by a load command, then the
	 * last params saved in the DB for this model, then fresh defaults. useDefaults is false for
	 * the first two sources, and stays true when DB deserialization fails and defaults are
	 * rebuilt.
	 */
	private AbstractCylavanParam getUserDefinedParams(ICylavanModel model,
			int rasterSize, String cannonicalName, boolean pickAlgorithms) {
		GxParamsDialog dialog = null;
		AbstractCylavanParam lastParams = null;
		boolean useDefaults = !lastParamsForModelMap.containsKey(cannonicalName);

		if (lastParamsForModelMap.containsKey(cannonicalName))
			lastParams = lastParamsForModelMap.get(cannonicalName);

		if (lastParams == null) {
			int y0 = CurrentExperiment.getFrame(getCurrentFrameNo()).getY0();
			int sp = CurrentExperiment.getFrame(getCurrentFrameNo()).getSp();
			lastParams = model.getNewParamsInstance(rasterSize, y0, sp);
			// Preselects the algorithms saved for the current frame; a cached entry keeps its own
			// list instead.
			lastParams.setAlgorithms(CurrentExperiment
					.getSavedFrameAlgorithms(getCurrentFrameNo()));

			FitParams fp = CurrentExperiment
					.getLastParamsForModel(cannonicalName);

			if (fp != null) {
				try {
					lastParams.deserialize(fp);
					ControlPanel.addStatusMessage("Loaded last saved params.");
					// NOTE: currently we make raster size/y0/sp fixed for all
					// models/params during this CurrentExperiment run:
					lastParams.rasterSize = rasterSize;
					lastParams.y0 = y0;
					lastParams.sp = sp;
					useDefaults = false;
				} catch (Exception e1) {
					log.error(e1);
					e1.printStackTrace();
					ControlPanel.addStatusMessage("Failed to deserialize the saved params from the DB. Reverting to deafult.");

					lastParams = model.getNewParamsInstance(
							rasterSize,
							CurrentExperiment.getFrame(getCurrentFrameNo())
									.getY0(),
							CurrentExperiment.getFrame(getCurrentFrameNo())
									.getSp());
				}
			} else
				ControlPanel.addStatusMessage("No previous fit params to restore, using defaults...");
		}
		dialog = new GxParamsDialog(lastParams, useDefaults, pickAlgorithms);

		dialog.showDialog();
		AbstractCylavanParam guess = dialog.getValue();
		ControlPanel.addStatusMessage("Assigned params:\n" + guess);
		// Removes the cached entry once the dialog has used it, so later dialogs go back to DB or
		// default params.
		lastParamsForModelMap.remove(cannonicalName);
		return guess;
	}

	/**
	 * Reloads the model below this node so that changes made directly to its children, without
	 * going through the model, appear in the view.
	 */
	private void refreshBranch(DefaultMutableTreeNode branchParent) {
		((DefaultTreeModel) tree.getModel()).reload(branchParent);
	}

	/**
	 * Starts at n's parent and never tests n itself, matching exact classes only, so subclasses
	 * are not found. Returns null once the top node is passed without a match; a node along the
	 * way with a null user object would throw.
	 */
	private <T> Object getUserObjectParentOfType(DefaultMutableTreeNode n,
			Class<T> parentUserObjectClass) {
		do {
			if (n.getParent() == null)
				return null;
			else
				n = (DefaultMutableTreeNode) n.getParent();
		} while (!n.getUserObject().getClass()
				.equals(parentUserObjectClass));

		return (T) n.getUserObject();
	}

	/**
	 * Names the ROI with 7 random lowercase letters, giving 26^7 = 8,031,810,176 possible names;
	 * the name is not checked against existing ones. The node goes under child 0 of the frame,
	 * which initNodes always creates as the Rois folder.
	 */
	private void addRoi(DefaultMutableTreeNode f, Roi roi) {
		Random r = new Random();
		String name = "";
		String alphabet = "qwertzuiopasdfghjklyxcvbnm";
		for (int i = 0; i < 7; i++)
			name += alphabet.charAt(r.nextInt(alphabet.length()));
		CurrentExperiment.saveROI(roi,
				((FrameNode) f.getUserObject()).getFrameNo(),
				name);
		RoiNode2 rn = new RoiNode2((FrameNode) f.getUserObject(), name);
		addObject((DefaultMutableTreeNode) f.getChildAt(0), rn, true);
		((DefaultTreeModel) tree.getModel()).nodeChanged(f);
		ControlPanel.getInstance().redrawToFitImage();
		
	}

	/**
	 * Callers must ensure something is selected, since getSelectionPath is null otherwise.
	 */
	public DefaultMutableTreeNode getSelectedNode() {
		return ((DefaultMutableTreeNode) tree.getSelectionPath()
				.getLastPathComponent());
	}

	/**
	 * Returns -1 and posts a status message when the selection is not a frame. This is unlike
	 * getCurrentFrameNo, which keeps the last chosen frame even when another node is selected.
	 */
	public int getSelectedFrameNo() {
		if (tree.getSelectionPath() != null) {
			if (((DefaultMutableTreeNode) tree.getSelectionPath()
					.getLastPathComponent()).getUserObject() instanceof FrameNode)
				return ((FrameNode) ((DefaultMutableTreeNode) tree
						.getSelectionPath().getLastPathComponent())
						.getUserObject()).getFrameNo();
		}
		ControlPanel.addStatusMessage("Select the node (frame).");
		return -1;
	}

	/**
	 * Recurses from the model's root and expands or collapses every path below it.
	 */
	public void expandAll(JTree tree, boolean expand) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();

		// Traverse tree from root
		expandAll(tree, new TreePath(root), expand);
	}

	private void expandAll(JTree tree, TreePath parent, boolean expand) {
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand);
			}
		}

		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * The frame nodes are rebuilt from scratch, so the old path refers to nodes no longer in the
	 * model. Any exception while reselecting it is ignored, leaving the selection initNodes made.
	 */
	public void reloadTree() {
		TreePath old = tree.getSelectionPath();
		clear();
		initNodes();
		try {
			tree.setSelectionPath(old);
		} catch (Exception e) {
		}
	}

	/**
	 * 0 means no frame is current, which happens only when the experiment has no frames.
	 */
	public int getCurrentFrameNo() {
		return _lastSelectedFrameNode == null ? 0 : _lastSelectedFrameNode
				.getFrameNo();
	}

	/**
	 * Frames are numbered 1 to getFrameCount with no gaps. Each frame gets its Rois folder as
	 * child 0, then one node per model with its params and their results. Any exception is only
	 * logged, and the tree keeps whatever was built up to that point.
	 */
	private void initNodes() {
		try {
			boolean isEmpty = true;
			int currentFrameNo = getCurrentFrameNo();
			// frames
			for (int frameNo = 1; frameNo <= CurrentExperiment.getFrameCount(); frameNo++) {
				DefaultMutableTreeNode frameNode = addObject(rootNode,
						new FrameNode(CurrentExperiment.getFrame(frameNo)));
				// The first frame added becomes the current frame, so getCurrentFrameNo() returns
				// a real frame number even before the user clicks anything; on a reload the frame
				// that was current stays current.
				if (isEmpty || frameNo == currentFrameNo) {
					_lastSelectedFrameNode = (FrameNode) frameNode
							.getUserObject();
					isEmpty = false;
				}
				// rois
				DefaultMutableTreeNode roisNode = addObject(frameNode,
						new DefaultMutableTreeNode("Rois"));
				LinkedList<cylavan.db.beans.Roi> rois = CurrentExperiment.getRoisForFrame(frameNo);
				for (cylavan.db.beans.Roi r : rois) {
					RoiNode2 rn = new RoiNode2((FrameNode) frameNode
							.getUserObject(), r.getRoiName());
					addObject(roisNode, rn, true);
				}
				// models
				LinkedList<String> models = CurrentExperiment.getModelsForFrame(frameNo);
				for (String modelName : models) {
					DefaultMutableTreeNode modelNode = addObject(frameNode,
							new ModelNode(modelName));
					// params
					LinkedList<FitParams> params = CurrentExperiment.getParamsForFrame(
							frameNo, modelName);
					for (FitParams f : params) {
						ParamsNode pn = new ParamsNode(f);
						DefaultMutableTreeNode pNode = addObject(modelNode, pn,
								true);

						LinkedList<Result> results = CurrentExperiment.getResultsForParam(f
								.getIdParams());
						for (Result r : results) {
							ResultNode rn = new ResultNode(r);
							addObject(pNode, rn, true);
						}
					}
				}
			}

			// batches:
			batchesNode.removeAllChildren();
			Batch[] batches = CurrentExperiment.getAllBatchJobs();
			BatchNode bn;
			for (int i = 0; i < batches.length; i++) {
				DefaultMutableTreeNode batchNode;
				bn = new BatchNode(batches[i]);
				batchNode = addObject(batchesNode, bn);
				for (BatchFitParam param : batches[i].getItems())
					addObject(batchNode, new BatchItemNode(param), true);
			}

			((DefaultTreeModel) tree.getModel()).reload();

			// Row 0 is the experiment node, because the real root is hidden. Row 1 is then the
			// first frame, which gets selected without firing any frame event.
			tree.expandRow(0);
			if (!isEmpty)
				tree.setSelectionRow(1);

		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
	}

	/**
	 * Linear search over the frame nodes; returns null when no frame has this number.
	 */
	private DefaultMutableTreeNode getFrameNode(int frameNo) {
		DefaultMutableTreeNode n;
		FrameNode curr;
		for (Iterator iterator = Collections.list(rootNode.children())
				.iterator(); iterator.hasNext();) {
			n = (DefaultMutableTreeNode) iterator.next();
			curr = (FrameNode) n.getUserObject();
			if (curr.getFrameNo() == frameNo)
				return n;
		}
		return null;
	}

	/** Remove all nodes under the experiment node. */
	public void clear() {
		// Uses the model's reload because the children are removed directly from the node.
		rootNode.removeAllChildren();
		treeModel.reload();
	}

	/** Remove the currently selected node. */
	public void removeCurrentNode() {
		// Removes through the model so the view updates at once. It beeps instead when nothing is
		// selected or the selected node has no parent.
		TreePath currentSelection = tree.getSelectionPath();
		if (currentSelection != null) {
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection
					.getLastPathComponent());
			MutableTreeNode parent = (MutableTreeNode) (currentNode.getParent());
			if ((parent != null)) {
				treeModel.removeNodeFromParent(currentNode);
				return;
			}
		}

		// Either there was no selection, or the root was selected.
		toolkit.beep();
	}

	/** Add child to the given parent node (the root node if null). */
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
			Object child) {
		// Adds without scrolling; the new node appears only when its parent is already expanded.
		return addObject(parent, child, false);
	}

	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
			Object child, boolean shouldBeVisible) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

		if (parent == null) {
			parent = rootNode;
		}

		// Always appends, so children keep their insertion order; sorting has to rebuild the
		// children list.
		treeModel.insertNodeInto(childNode, parent, parent.getChildCount());

		// Make sure the user can see the new node.
		if (shouldBeVisible) {
			// scrollPathToVisible also expands the ancestors of the new node.
			tree.scrollPathToVisible(new TreePath(childNode.getPath()));
		}
		return childNode;
	}

	/**
	 * Caches the lower and upper thresholds, each with its slider limits, for the frame, and saves
	 * the two current values to the frame as longs.
	 */
	private Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>> rememberRange(
			int frameNo, double lower, double lowerMin, double lowerMax,
			double upper, double upperMin, double upperMax) {
		Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>> range = new Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>>(
				new Triplet<Double, Double, Double>(lower, lowerMin, lowerMax),
				new Triplet<Double, Double, Double>(upper, upperMin, upperMax));
		_rangeValidatorValuesMap.put(frameNo, range);
		CurrentExperiment.updateIntensityRange(frameNo, (long) lower, (long) upper);
		ControlPanel.addStatusMessage("remembering frame " + frameNo);
		return range;
	}

	/**
	 * On a cache miss, it reads the frame's image min/max and uses them as limits for both
	 * thresholds. A stored min or max of 0 counts as unset and falls back to the image value:
	 * stored 0 and 4000 with an image range of 3 to 65000 give lower 3 and upper 4000, both within
	 * 3 to 65000.
	 */
	private void restoreRange(int frameNo) {
		Pair<Triplet<Double, Double, Double>, Triplet<Double, Double, Double>> range = _rangeValidatorValuesMap
				.get(frameNo);
		if (range == null) {
			Frame currFrame = CurrentExperiment.getFrame(frameNo);
			ImagePlus orig = CurrentExperiment.getNewColorImagePlusWindow(frameNo);
			ImageStatistics stats = ImageStatistics.getStatistics(
					orig.getProcessor(), Measurements.MIN_MAX, null);

			double min = currFrame.getMinIntensity() == 0 ? stats.min
					: currFrame.getMinIntensity();
			double max = currFrame.getMaxIntensity() == 0 ? stats.max
					: currFrame.getMaxIntensity();

			range = rememberRange(frameNo, min, stats.min, stats.max, max,
					stats.min, stats.max);
		}
		Triplet<Double, Double, Double> lower = range.getKey();
		Triplet<Double, Double, Double> upper = range.getValue();

		// Pushes the cached values and limits into the navigator, so the sliders show this frame's
		// range.
		_rangeNavigator.setMinMaxThresholds(lower.getFirst(),
				lower.getSecond(), lower.getThird(), upper.getFirst(),
				upper.getSecond(), upper.getThird());
	}

	/**
	 * Selections made elsewhere are mirrored into the tree and make that frame the current one. A
	 * selection made here reaches this method as well and only restores that frame's intensity
	 * range, which avoids a select-and-notify loop.
	 */
	@Override
	public void frameSelected(Object source, int frameNo, List<Roi> rois) {
		if (source != this) {
			DefaultMutableTreeNode n;
			FrameNode curr;
			// Searches only the frame nodes; an unknown frame number leaves the selection, the
			// current frame and the range unchanged.
			for (Iterator iterator = Collections.list(rootNode.children())
					.iterator(); iterator.hasNext();) {
				n = (DefaultMutableTreeNode) iterator.next();
				curr = (FrameNode) n.getUserObject();
				if (curr.getFrameNo() == frameNo) {
					tree.setSelectionPath(new TreePath(n.getPath()));
					_lastSelectedFrameNode = curr;
					restoreRange(frameNo);
					break;
				}
			}
		} else {
			// The tree itself fired this event from singleClick, where the current frame is
			// already set, so only the range needs restoring.
			restoreRange(frameNo);
		}
	}
}
