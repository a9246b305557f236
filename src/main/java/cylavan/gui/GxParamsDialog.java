package cylavan.gui;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.GxParam;
import cylavan.datamodel.AlgorithmDesc;
import cylavan.datamodel.CurrentExperiment;
import cylavan.util.Pair;
import cylavan.util.S;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.util.Precision;
import org.apache.log4j.Logger;

/**
 * Dialog window for setting values of all parameters that 
 * are declared with GxParam annotation.
 * 
 * Groups parameters into a tab-layout GUI by their tab and group.
 * 
 **/
public class GxParamsDialog extends JDialog implements ActionListener{

	static Logger log = Logger.getLogger("cylavan.gui.GxParamsDialog");
	private static final long serialVersionUID = -6004285704030364474L;

	protected static int PWIDTH = 800;

	private HashMap<String, ParamGroup> groups;
	private AbstractCylavanParam paramBagValueObject;
	private boolean useDefaults;
	JButton btnRun;
	
	/**
	 * 
	 * @param params 			parameter bag to set
	 * @param useDefaults		use defaults as specified with annotation
	 * @param pickAlgorithms	show a tab for picking the algorithms to run
	 */
	public GxParamsDialog(AbstractCylavanParam params, boolean useDefaults, boolean pickAlgorithms) {
		// Application modal, so showDialog blocks until Run disposes the dialog.
		super(null, "Set parameter values", Dialog.ModalityType.APPLICATION_MODAL);
		paramBagValueObject = params;
		this.useDefaults = useDefaults;
		
		btnRun = new JButton("Run");
		btnRun.addActionListener(this);
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		
		cp.add(getGuiForParams(pickAlgorithms), BorderLayout.CENTER);
		cp.add(btnRun,  BorderLayout.SOUTH);
	}
	
	/**
	 * @return returns all the GxParams grouped by their group name
	 */
	protected HashMap<String, ParamGroup> getParamGroups() {
		return groups;
	}
	
	protected JTabbedPane tabbedPane = null; 

	/**
	 * 
	 * Dialog GUI has tab layout. Each tab is a panel
	 * to hold one or more of the parameters (<GxParam> annotated objects).
	 * 
	 * @param pickAlgorithms 	user gets to pick one or more algorithms to run
	 * @return 		returns the panel ready to add to parent/dialog window
	 */
	protected JPanel getGuiForParams(boolean pickAlgorithms) {
		JPanel rv = new JPanel();
		// main content panel has only a tabbed pane
		rv.setLayout(new BoxLayout(rv, BoxLayout.Y_AXIS));
		JPanel currPanel = null;
		tabbedPane = new JTabbedPane();
		rv.add(tabbedPane);
		
		algAndBoxes = new LinkedList<Pair<AlgorithmDesc, JCheckBox>>(); 
		
		if (pickAlgorithms) {
			// first - one tab holds all algorithms
			currPanel = new JPanel();
			currPanel.setLayout(new BoxLayout(currPanel, BoxLayout.Y_AXIS));
			currPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Algorithms"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			for (AlgorithmDesc alg : CurrentExperiment.getAllAlgorithms()) {
				JCheckBox chk = new JCheckBox(alg.getName());
				currPanel.add(chk);
				if (paramBagValueObject.getAlgorithms() != null) {
					for (AlgorithmDesc savedAlg : paramBagValueObject.getAlgorithms()) {
						if (alg.getCanonicalName().equals(savedAlg.getCanonicalName())) {
							chk.setSelected(true);
						}
					}
				}
				algAndBoxes.add(new Pair<AlgorithmDesc, JCheckBox>(alg, chk));
			}
			tabbedPane.addTab("Algorithms", new JScrollPane(currPanel));
		}

		groups = new HashMap<String, ParamGroup>();
		// Only fields declared directly on the bag's own class are read; annotated fields
		// inherited from a superclass get no row.
		for (Field f : paramBagValueObject.getClass().getDeclaredFields()) {
			if (f.isAnnotationPresent(GxParam.class)) {
				GxParam annotation = f.getAnnotation(GxParam.class);
				// Fields in group "Internal" never get a row, so bagIt never writes them and they
				// keep whatever value the bag already had.
				if (annotation.group().equals("Internal")) {
					// internal parameters are not shown to the user
					continue;
				}
				ParamGroup group = groups.get(annotation.group());
				if (group == null) {
					group = new ParamGroup(annotation.group());
					groups.put(group.groupName, group);
				}
				group.addParam(new GxParamImpl(annotation, f.getName(), f));
			}
		}
		
		for (ParamGroup group : groups.values()) {
			// Parameters inside a group are ordered by tab, then ordinal, then display name, so
			// rows appear in ordinal order with name as a tie-break.
			Collections.sort(group.params, new Comparator<GxParamImpl>() {
				@Override
				public int compare(GxParamsDialog.GxParamImpl o1, GxParamsDialog.GxParamImpl o2) {
					return o1.compare(o2);
				}});
		}
		
		LinkedList<ParamGroup> allGroups = new LinkedList<ParamGroup>();
		for (ParamGroup group : groups.values()) allGroups.add(group);
		Collections.sort(allGroups, new Comparator<ParamGroup>() {
			@Override
			public int compare(ParamGroup o1, ParamGroup o2) {
				return o1.compare(o2);
			}
		});

		String currTabName = null;
		for (ParamGroup group : allGroups) {
			// Tabs are opened in the order groups were sorted, tab name first, so all groups of
			// one tab are consecutive and a tab is added only when the tab name changes. The tab
			// is taken from a group's first parameter, which always exists because a group is
			// created only when a parameter is added to it.
			if (!group.params.get(0).ann.tab().equals(currTabName)) {
				currTabName = group.params.get(0).ann.tab();
				currPanel = new JPanel();
				currPanel.setLayout(new BoxLayout(currPanel, BoxLayout.Y_AXIS));
				tabbedPane.addTab(currTabName, null, new JScrollPane(currPanel));
			}
			JPanel groupPanel = new JPanel();
			groupPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(group.groupName),
	                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
			for (GxParamImpl p : group.params) {
				content.add(p.getGui());
			}
			groupPanel.add(content, BorderLayout.CENTER);
			currPanel.add(groupPanel);
		}
		return rv;
	}
	
	private LinkedList<Pair<AlgorithmDesc, JCheckBox>> algAndBoxes;

	protected static int P_ROW_HEIGHT = 30;
	
	/**
	 * Sets edited values to our parameter bag
	 */
	protected void bagIt() {
		// algAndBoxes is empty when the algorithm tab was not requested, and the bag's algorithm
		// list is then left untouched.
		if (algAndBoxes!=null && algAndBoxes.size() > 0) {
			ArrayList<AlgorithmDesc> algs = new ArrayList<AlgorithmDesc>();
			
			for (Pair<AlgorithmDesc, JCheckBox> alg : algAndBoxes) {
				if (alg.getValue().isSelected()) {
					algs.add(alg.getKey());
				}
			}
			if (algs.size() > 0) {
				paramBagValueObject.setAlgorithms(algs.toArray(new AlgorithmDesc[0]));				
			} else {
				// An empty selection is not rejected; the first listed algorithm is stored
				// instead, so the bag always ends up with at least one algorithm when the tab is
				// shown.
				JOptionPane.showMessageDialog(null, "Zero algorithms selected. Will use the first on the list: " 
						+ algAndBoxes.get(0).getKey().getName());
				paramBagValueObject.setAlgorithms(new AlgorithmDesc[] {algAndBoxes.get(0).getKey()});				
			}
		}
		try {
			for (ParamGroup group : groups.values()) {
				for (GxParamImpl p : group.params) {
					try {
						Field f = paramBagValueObject.getClass().getDeclaredField(p.fieldName);
						// getValue returns null when the text does not parse; the field and its
						// bounds then keep the bag's values.
						Object value = p.getValue();
						if (value == null) {
							ControlPanel.addStatusMessage("Not a number: " + p.ann.name() + " keeps its value " + f.get(paramBagValueObject));
							continue;
						}
						f.set(paramBagValueObject, value);
						
						// set bounds!
						if (p.ann.absLimits().length + p.ann.relLimits().length > 0) {
							// A non-numeric bound throws NumberFormatException, caught below, so
							// that parameter keeps its bounds and the others are still set.
							double lbound = Double.parseDouble(p.txtLBound.getText());
							double ubound = Double.parseDouble(p.txtUBound.getText());
							paramBagValueObject.setBounds(p.fieldName, lbound, ubound);
						}
						
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						ControlPanel.addStatusMessage("Not a number in the limits of " + p.ann.name() + ", they are left as they were.");
					} catch (SecurityException e) {
						e.printStackTrace();
					}

				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * Names says it all: group name, which helps bunch up params into
	 * several GUI elements
	 *
	 */
	public class ParamGroup {
		public ArrayList<GxParamImpl> params;
		String groupName;

		public ParamGroup(String name) {
			groupName = name;
			params = new ArrayList<GxParamImpl>();
		}

		public void addParam(GxParamImpl p) {
			params.add(p);
		}

		public int compare(ParamGroup other) {
			if (params.size() > 0 && other.params.size() > 0)
			{
				if (!params.get(0).ann.tab().equals(other.params.get(0).ann.tab())) {
					return params.get(0).ann.tab().compareTo(other.params.get(0).ann.tab());
				} else {
					return groupName.compareTo(other.groupName);					
				}
			} else {
				// Groups without parameters sort before non-empty ones.
				return params.size() - other.params.size();
			}
		}
	}

	/**
	 * 
	 * GUI representation of annotated GxParams
	 * Can handle lists of options, real and integer numbers and complex numbers 
	 *
	 */
	public class GxParamImpl {
		
		JComboBox combo;
		private JTextField txtVal, txtImVal;
		private JTextField txtLBound;
		private JTextField txtUBound;
		GxParam ann;
		String fieldName;
		Field field;

		/**
		 * construct a new GUI object
		 * @param annotation 		field declared with user information
		 * @param fieldName		name of annotated field
		 * @param field			annotated field object
		 */
		public GxParamImpl(GxParam annotation, String fieldName, Field field) {
			ann = annotation;
			this.fieldName = fieldName;
			this.field = field;
		}
		
		public boolean isNumericalNonComplex() {
			return ann.type() == GxParam.GxType.Real || ann.type() == GxParam.GxType.Int;
		}
		public boolean isNumericalOrComplexNumerical() {
			return ann.type() == GxParam.GxType.Real || ann.type() == GxParam.GxType.Int || ann.type() == GxParam.GxType.Complex;
		}
		public boolean isComplex() {
			return ann.type() == GxParam.GxType.Real || ann.type() == GxParam.GxType.Int || ann.type() == GxParam.GxType.Complex;
		}
		
		public Object getValue() {
			Object rv = null;
			try {
				if (ann.type() == GxParam.GxType.Real) {
					rv = Double.parseDouble(txtVal.getText());
				} else if (ann.type() == GxParam.GxType.ListOfValues) {
					rv = combo.getSelectedItem();
				} else
					if (ann.type() == GxParam.GxType.Int) {									
						// Rounds half up. For example, 2.5 gives 3, -2.5 gives -2 and -2.7 gives -3.
						rv = (int) Math.round(Double.parseDouble(txtVal.getText()));
				} else {
					if (ann.type() == GxParam.GxType.Complex) {
						double re = Double.parseDouble(txtVal.getText());
						double im = Double.parseDouble(txtImVal.getText());
						rv = new Complex(re, im);
					} else {
						throw new RuntimeException("Only int, double, complex and string are supported (so far, you should add more!).");
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			return rv;
		}

		/**
		 * order Cylavan parameters by TAB first, priority next
		 * @param other
		 * @return
		 */
		public int compare(GxParamImpl other) {
			if (!ann.tab().equals(other.ann.tab())) {
				return ann.tab().compareTo(other.ann.tab());
			}
			if (ann.ordinal() == other.ann.ordinal()) {
				return ann.name().compareTo(other.ann.name());
			} else {
				// Ordinals are subtracted directly, which assumes they are small enough not to
				// overflow int.
				return ann.ordinal() - other.ann.ordinal();
			}
		}

		@Override
		public String toString() {
			return ann.name() + " default = " + ann.defval() + " value = " + getValue();
		}

		/**
		 * 
		 * @return UI widget representing a row in settings window
		 */
		public JPanel getGui() {
			JPanel rv = new JPanel(new FlowLayout());
			
			JLabel caption = new JLabel(ann.name().trim());
			rv.add(caption);

			if (isNumericalNonComplex()) {
				// value and bounds
				
				try {
					// With defaults, defval is parsed as a double even for Int, so the field shows
					// e.g. "3.0". On any failure the raw defval text is shown.
					txtVal = new JTextField(
							""+ (useDefaults ? Double.valueOf(ann.defval()) : field.get(paramBagValueObject)));
				} catch (Exception e) {
					log.error(e);
					e.printStackTrace();
					txtVal = new JTextField(""+ ann.defval());
				}
				txtVal.setPreferredSize(new Dimension(100, P_ROW_HEIGHT));
				rv.add(txtVal);
				
				// bounds
				if (ann.absLimits().length + ann.relLimits().length > 0) {
					double lbound, ubound;
					if (ann.absLimits().length > 0) {
						if (useDefaults) {
							// absLimits and relLimits are read as a two-element pair of lower and
							// upper bound.
							lbound = ann.absLimits()[0];
							ubound = ann.absLimits()[1];
						} else {
							lbound = paramBagValueObject.lb(fieldName);
							ubound = paramBagValueObject.ub(fieldName);
						}
						rv.add(new JLabel("Abs limits:"));						
					} else {
						if (useDefaults) {
							lbound = ann.relLimits()[0];
							ubound = ann.relLimits()[1];							
						} else {
							try {
								Double v = (Double) field.get(paramBagValueObject);
								// Stored bounds are absolute, so relative limits are shown as the
								// bound divided by the current value, rounded to 6 decimals, which
								// keeps limits such as 0.995 - 1.001 apart. For example, a value of
								// 4.0 with lb 2.0 and ub 6.0 shows 0.5 and 1.5. A null value or
								// division issue falls back to the annotation's limits.
								lbound = Precision.round(paramBagValueObject.lb(fieldName) / v, 6);
								ubound = Precision.round(paramBagValueObject.ub(fieldName) / v, 6);
							} catch (Exception e) {
								log.error(e);
								e.printStackTrace();
								lbound = ann.relLimits()[0];
								ubound = ann.relLimits()[1];							
							}
						}
						rv.add(new JLabel("Rel limits:"));
					}
					txtLBound = new JTextField(""+ lbound);
					txtLBound.setPreferredSize(new Dimension(50, P_ROW_HEIGHT));
					rv.add(txtLBound);
					rv.add(new JLabel("-"));
					txtUBound = new JTextField("" + ubound);
					txtUBound.setPreferredSize(new Dimension(50, P_ROW_HEIGHT));
					rv.add(txtUBound);			
				}
			} else if (ann.type() == GxParam.GxType.ListOfValues) {
				// enum or string
				combo = new JComboBox(ann.values());
				combo.setSelectedIndex(0);
				if (!useDefaults) {
					try {
						Object objVal = field.get(paramBagValueObject);
						// A null field value falls back to the first option; a value not among the
						// options leaves index 0 selected.
						if (objVal == null) {
							objVal = ann.values()[0];
						}
						String val = objVal.toString();
						for (int i=0; i<ann.values().length; i++) {
							if (val.equals(ann.values()[i])) {
								combo.setSelectedIndex(i);
								break;
							}
						}
					} catch (IllegalArgumentException | IllegalAccessException e) {
						log.error(e);
						e.printStackTrace();
					}
				}
				combo.setPreferredSize(new Dimension((int) (0.6 * (PWIDTH - 10)), P_ROW_HEIGHT));
				rv.add(combo);
			} else if (isComplex()) {
				// complex number; without defaults the bag's value is shown, or the annotation's
				// when the bag holds none
				Complex value = null;
				try {
					value = useDefaults ? null : (Complex) field.get(paramBagValueObject);
				} catch (Exception e) {
					log.error(e);
					e.printStackTrace();
				}

				txtVal = new JTextField(""+ (value != null ? value.getReal() : ann.real()));
				txtVal.setPreferredSize(new Dimension(100, P_ROW_HEIGHT));
				rv.add(txtVal);
				
				txtImVal = new JTextField(""+ (value != null ? value.getImaginary() : ann.imaginary()));
				txtImVal.setPreferredSize(new Dimension(100, P_ROW_HEIGHT));
				rv.add(txtImVal);
			} else {
				throw new RuntimeException("Unknown Cylavan parametar type");
			}
			
			return rv;
		}
	}
	
	public class GxParamSliderListener implements ChangeListener
	{
		private JTextField val;
		double lbound;
		double ubound;
		int range;
		
		public GxParamSliderListener(JTextField val, double lbound, double ubound, int range)
		{
			this.val = val;
			this.range = range;
			this.ubound = ubound;
			this.lbound = lbound;
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			JSlider source = (JSlider) e.getSource();
			if (!source.getValueIsAdjusting()) {
				int value = source.getValue();
				// Maps slider position 0..range linearly onto lbound..ubound. For example, with
				// range 100, bounds 1 and 3, and position 50, the value is 2.0. Text is updated
				// only once dragging ends.
				double newValue = (((ubound-lbound)/range)*value)+lbound;
				this.val.setText(S.formatNumber(newValue, 4));
			}
		}
	}
	
	/**
	 * When the 'Run' button is pressed, all the values from the dialog will be parsed&bound to the GxParamsDialog paramBagValueObject object
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Values are copied into the bag before the dialog closes, so getValue after a modal
		// showDialog returns the edited bag.
		bagIt();
		// close the dialog
		this.dispose();
	}
	
	public AbstractCylavanParam getValue() {
		return this.paramBagValueObject;
	}

	public void showDialog() {
		int screenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		// Width is fixed at PWIDTH and height is 80% of the screen height.
		setSize(PWIDTH, (int) (screenHeight * 0.8));
		setLocationRelativeTo(null);
		this.setVisible(true);
	}
	
	public static void main(String[] args) {
	}
}
