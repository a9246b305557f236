/*
 * Builds a dialog that turns one set of fit parameters into a batch of fit runs and saves it to
 * the experiment database. The upper half holds the inherited param tabs plus a "Script params"
 * tab. That tab offers algorithm checkboxes and a ParsedExpressions panel, which parses value
 * lists for numeric params into ParamVals. Add to batch expands the cartesian product of those
 * lists into BatchItem rows in the table and skips any param combination already present. Commit
 * saves all rows under a name for the current frame and reloads the tree. _parsedExpressions and
 * algAndBoxes are created during construction, before either button can fire.
 */
package cylavan.gui;

import cylavan.algorithms.AbstractCylavanParam;
import cylavan.algorithms.ICylavanModel;
import cylavan.algorithms.optim.IOptimAlgorithm;
import cylavan.datamodel.CurrentExperiment;
import cylavan.util.Pair;
import cylavan.util.S;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.commons.math3.complex.Complex;
import org.apache.log4j.Logger;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;

public class BatchFitDialog extends GxParamsDialog implements ActionListener{

	private static final long serialVersionUID = 1L;
	
	static Logger log = Logger.getLogger(BatchFitDialog.class.getName());
	/**
	 * Varied-param lists; created in getBatchGuiForParams and read on every add to batch.
	 */
	ParsedExpressions _parsedExpressions;
	/**
	 * Preferred dialog width in pixels; showDialog caps it at 90% of the screen width.
	 */
	private static int PWIDTH = 900;
	
	/**
	 * Action commands that actionPerformed compares to tell the two buttons apart.
	 */
	private String ADD_TO_BATCH = "add to batch";
	private String COMMIT_BATCH = "commit batch";
	
	BatchItemsTableModel _bitm;
	private ICylavanModel _model;
	JTextField txtBatchName;
	
	final JTable table;
	/**
	 * Pairs each concrete algorithm class with its checkbox; filled once in getBatchGuiForParams
	 * and read on each add to collect the checked classes.
	 */
	private LinkedList<Pair<Class<? extends IOptimAlgorithm>, JCheckBox>> algAndBoxes;
	private JLabel lblModel;
	
	public BatchFitDialog(AbstractCylavanParam params, ICylavanModel model){
		super(params, true, false);
		
		this._model = model;
		
		JButton btnAddToBatch = new JButton("Add to batch");
		btnAddToBatch.setActionCommand(ADD_TO_BATCH);
		btnAddToBatch.addActionListener(this);

		
		JButton btnCommitBatch = new JButton("Commit batch");
		btnCommitBatch.setActionCommand(COMMIT_BATCH);
		btnCommitBatch.addActionListener(this);
		
	
		
		Container cp = getContentPane();
		// Drops whatever the superclass placed in the content pane, so the layout is rebuilt as
		// two stacked rows: params on top, batch table below.
		cp.removeAll();
		cp.setLayout(new GridLayout(2,1));
		
		JPanel rv = super.getGuiForParams(false);
		
		// Inserted at index 0, so the script tab comes before the inherited tabs and is shown
		// selected; building it also creates algAndBoxes and _parsedExpressions.
		tabbedPane.insertTab("Script params", null, new JScrollPane( this.getBatchGuiForParams() ), "Here you can define which params to vary (programmaticaly)", 0);
		tabbedPane.setSelectedIndex(0);
		
		
		cp.add(rv);
		
		_bitm = new BatchItemsTableModel();
		table = new JTable(_bitm);
		JScrollPane scrollpane = new JScrollPane(table);
		// These widths index columns 0 to 3, so the table model must have at least four columns.
		table.getColumnModel().getColumn(0).setMaxWidth(20);
		table.getColumnModel().getColumn(1).setMaxWidth(150);
		table.getColumnModel().getColumn(2).setMaxWidth(200);
		table.getColumnModel().getColumn(3).setPreferredWidth(400);

		// double click removes the batch item
		table.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent me) {
		        JTable table =(JTable) me.getSource();
		        Point p = me.getPoint();
		        int row = table.rowAtPoint(p);
		        // mousePressed fires on each press, and a click count of 2 marks the second press
		        // of a double click, so the row under the pointer is removed only then.
		        if (me.getClickCount() == 2) {
		        	((BatchItemsTableModel) table.getModel()).removeItem(row);
		        }
		    }
		});

		
		JPanel jp = new JPanel(new BorderLayout());
		jp.add(btnAddToBatch, BorderLayout.NORTH);
		jp.add(scrollpane, BorderLayout.CENTER);
		
		
		txtBatchName = new JTextField();
		txtBatchName.setPreferredSize(new Dimension(300, P_ROW_HEIGHT));
		
		
		JPanel jpCommit = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jpCommit.add(new JLabel("Batch name:"));
		jpCommit.add(txtBatchName);
		jpCommit.add(btnCommitBatch);
		
		jp.add(jpCommit, BorderLayout.SOUTH);
		
		cp.add(jp);
	}

	/**
	 * Add unique param combinations only.
	 */
	private void addBatchItem(BatchItem item){
		// Two items count as equal when their params give the same full hash name. On the first
		// match both param strings go to the status panel, a message is shown, and the new item is
		// dropped.
		for(BatchItem bi: _bitm.getRows()){
			if(bi.params.getFullHashName().equals(item.params.getFullHashName())){
				ControlPanel.addStatusMessage("------------ existing:" + bi.params.toString());
				ControlPanel.addStatusMessage("-------------     new:" + item.params.toString());
				
				JOptionPane.showMessageDialog(null, "There is already a param in the list with the same combination of values.");
				return;
			}
		}
		_bitm.addBatchItem(item);
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		if(ADD_TO_BATCH.equals(e.getActionCommand())){
			super.bagIt();
	
			//collect the selected algorithms
			LinkedList<Class<? extends IOptimAlgorithm>> algs = new LinkedList<Class<? extends IOptimAlgorithm>>();
			for(Pair<Class<? extends IOptimAlgorithm>, JCheckBox> p: algAndBoxes){
				if(p.getValue().isSelected()){
					algs.add(p.getKey());
				}
			}
			
			AbstractCylavanParam params = null;
			try{
				// Works on a clone of the dialog's current value; if cloning fails, nothing is
				// added for this click.
				params = (AbstractCylavanParam) super.getValue().clone();
			}catch(CloneNotSupportedException cloneError){
				this.log.error(cloneError);
				cloneError.printStackTrace();
				return;
			}
			
			
			// With no varied params, the current param set becomes a single item, described by its
			// toString.
			if(_parsedExpressions.listOfValues.size()==0){
				addBatchItem(new BatchItem(algs, params, params.toString(), _model.getClass().getCanonicalName()) );
				return;
			}
			
			//else: one batch item for each combination of the varied param values
			int[] mod = new int[ _parsedExpressions.listOfValues.size() ];
			int[] div = new int[ _parsedExpressions.listOfValues.size() ];
			
			int i = 0; int max = 1; int prev = 1;
			
			for(ParamVals pv: _parsedExpressions.listOfValues){ max = max * pv.values.size(); }
			for(ParamVals pv: _parsedExpressions.listOfValues){
				mod[i] = max / prev;
				div[i] = max / (prev * pv.values.size());
				
				prev = prev * pv.values.size();
				i++;
			}
			
			// The label lets a param that cannot be set abandon the whole combination and go on
			// with the next i.
			combinations:
			for(i=0; i<max; i++){
				
				String desc = "";
				AbstractCylavanParam curr = null;
				// Each combination starts from a fresh clone of the base params, so values set for
				// one combination do not carry into the next.
				try{ curr = (AbstractCylavanParam) params.clone(); }
				catch(CloneNotSupportedException cloneError){ this.log.error(cloneError); cloneError.printStackTrace(); }
				
				for(int j=0; j < _parsedExpressions.listOfValues.size(); j++){
					try{
						ParamVals toChange = _parsedExpressions.listOfValues.get(j);
						curr.parseAndSetFieldValue(toChange.param.fieldName, toChange.values.get( (i % mod[j])/div[j] ).toString());
					
						// When bounds exist, ParsedExpressions has already checked that both bound
						// lists have the same size as values, so the same index picks the matching
						// bounds.
						if(toChange.lbounds!=null){
							curr.parseAndSetBounds(toChange.param.fieldName, 
									toChange.lbounds.get( (i % mod[j])/div[j] ).toString(),
									toChange.ubounds.get( (i % mod[j])/div[j] ).toString());
						}
						
						// desc collects "name value, " for each param set so far; it is also used
						// in the failure message below.
						desc += toChange.param.ann.name() + " " + toChange.values.get( (i % mod[j])/div[j] ).toString() + ", ";
						
					}catch(SecurityException | IllegalArgumentException paramError){
						this.log.error(paramError);
						
						paramError.printStackTrace();
						// A combination whose values cannot all be set is not added.
						ControlPanel.addStatusMessage("Not added to batch: " + desc + _parsedExpressions.listOfValues.get(j).param.ann.name() + " - " + paramError);
						continue combinations;
					}
				}

				// Every item created by this click shares the same algs list object.
				addBatchItem(new BatchItem(algs, curr, desc + "+ other params as seta by GUI...", _model.getClass().getCanonicalName()) );
			}
			
		}else if(COMMIT_BATCH.equals(e.getActionCommand()) ){
			// A blank name stops the save; otherwise the name is trimmed before use.
			if(txtBatchName.getText().trim().length()==0){
				JOptionPane.showConfirmDialog(null, "Enter batch name.");
				return;
			}else{
				ControlPanel.addStatusMessage("Saving batch to database, please wait...");
				// Saves every row now in the table under the id of the frame currently selected in
				// the control panel; the rows stay in the table afterwards.
				CurrentExperiment.saveBatch(txtBatchName.getText().trim(),	((BatchItemsTableModel) table.getModel()).getRows(), CurrentExperiment.getFrame(ControlPanel.getInstance().getCurrentFrameNo()).getIdFrame());
				ControlPanel.addStatusMessage("Batch saved. You may close the dialog now (unless you want to define more batches).");
				ControlPanel.addStatusMessage("Reloding tree...");
				ControlPanel.getInstance().reloadTree();
				ControlPanel.addStatusMessage("You can run the batch from the tree's batch node.");
				JOptionPane.showMessageDialog(null, "Batch is saved to the database. You can now close the batch dialog (if you don't wont to define another batch) and run the batch from the experiment tree | batches node.");
			}
		}
	}
	
	/**
	 * Builds the script tab from top to bottom: model name, one checkbox per concrete algorithm, a
	 * param picker with value and bound fields, a Parse/Add button, and the ParsedExpressions
	 * panel that the button drives.
	 */
	private JPanel getBatchGuiForParams(){
		JPanel rv = new JPanel();
		rv.setLayout(new BoxLayout(rv, BoxLayout.Y_AXIS));
		
		algAndBoxes = new LinkedList<Pair<Class<? extends IOptimAlgorithm>, JCheckBox>>();
		JCheckBox chk;
		JLabel label;
		
		
		JPanel currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		currPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Model"),
                BorderFactory.createEmptyBorder(5,5,5,5)));
		
		lblModel = new JLabel(_model.getModelName());
		label = new JLabel("Model:");
		label.setPreferredSize(new Dimension(100, 30));
		currPanel.add(label);
		currPanel.add(lblModel);
		rv.add(currPanel);
		
		
		currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		currPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Algorithms"),
                BorderFactory.createEmptyBorder(5,5,5,5)));
		
		// Offers every concrete IOptimAlgorithm found on the classpath under
		// cylavan.algorithms.optim. Each one is checked by default.
		Reflections reflections = new Reflections(
			      ClasspathHelper.forPackage("cylavan.algorithms.optim"),
			      new SubTypesScanner());
		// The subtype set can include interfaces and abstract classes; both carry the abstract
		// modifier, so the check below skips them.
		Set<Class<? extends IOptimAlgorithm>> classes = reflections.getSubTypesOf(IOptimAlgorithm.class);

		for(Class<? extends IOptimAlgorithm> c: classes){
			if(!Modifier.isAbstract(c.getModifiers())){
				try{
					// The label comes from a getName declared on the class itself, invoked on a
					// new instance made through the no-arg constructor. Any failure, such as an
					// inherited getName or no usable constructor, falls back to the fully
					// qualified class name.
					Method method = c.getDeclaredMethod("getName", null);
					String name = (String) method.invoke(c.newInstance(), null);
					chk = new JCheckBox(name);
				}catch(Exception e){
					e.printStackTrace();
					chk = new JCheckBox(c.getName());
				}
				
				chk.setSelected(true);
				currPanel.add(chk);
				algAndBoxes.add(new Pair<Class<? extends IOptimAlgorithm>, JCheckBox>(c, chk));
			}
		}
		rv.add(currPanel);
		
		
		
		JPanel paramsPanel = new JPanel();
		paramsPanel.setLayout(new BoxLayout(paramsPanel, BoxLayout.Y_AXIS));
		paramsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Params to vary"),
                BorderFactory.createEmptyBorder(5,5,5,5)));
		
		
		JComboBox<GxParamImpl> comboParam = new JComboBox<GxParamImpl>();
		
		// Only params reporting numerical or complex numerical values are offered. Their order
		// follows HashMap iteration over the groups, so it is not fixed.
		HashMap<String,ParamGroup> paramGroups = getParamGroups();
		for(ParamGroup group: paramGroups.values()){
			for(GxParamImpl p: group.params){
				if(p.isNumericalOrComplexNumerical()){
					comboParam.addItem(p);
				}
			}
		}
		JTextField txtVal = new JTextField("");
		txtVal.setPreferredSize(new Dimension(650, P_ROW_HEIGHT));
		
		JTextField txtLBound = new JTextField("");
		txtLBound.setPreferredSize(new Dimension(650, P_ROW_HEIGHT));
		
		JTextField txtUBound = new JTextField("");
		txtUBound.setPreferredSize(new Dimension(650, P_ROW_HEIGHT));
		
		
		
		
		currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("Param:");
		label.setPreferredSize(new Dimension(100, 30));
		currPanel.add(label);
		currPanel.add(comboParam);
		paramsPanel.add(currPanel);
		
		currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("Values:");
		label.setPreferredSize(new Dimension(100, 30));
		currPanel.add(label);
		currPanel.add(txtVal);
		paramsPanel.add(currPanel);
		
		currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("Lower bounds:");
		label.setPreferredSize(new Dimension(100, 30));
		currPanel.add(label);
		currPanel.add(txtLBound);
		paramsPanel.add(currPanel);
		
		currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		label = new JLabel("Upper bounds:");
		label.setPreferredSize(new Dimension(100, 30));
		currPanel.add(label);
		currPanel.add(txtUBound);
		paramsPanel.add(currPanel);
		
		
		
		currPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnAdd = new JButton("Parse/Add");
		currPanel.add(btnAdd);
		paramsPanel.add(currPanel);
		
		
		// ParsedExpressions keeps the combo and the three text fields and reads them each time
		// Parse/Add is pressed.
		_parsedExpressions = new ParsedExpressions(comboParam, txtVal, txtLBound, txtUBound);
		btnAdd.addActionListener(_parsedExpressions);
		
	
		paramsPanel.add(_parsedExpressions);
		
		rv.add(paramsPanel);
		
		return rv;
	}

	
	/**
	 * One varied param with its candidate values. lbounds and ubounds are null with the first
	 * constructor; when built by ParsedExpressions, they have the same size as values.
	 */
	public class ParamVals{
		GxParamImpl param;
		ArrayList<Serializable> values;
		ArrayList<Serializable> lbounds;
		ArrayList<Serializable> ubounds;
		
		
		
		public ParamVals(GxParamImpl param, ArrayList<Serializable> values) {
			super();
			this.param = param;
			this.values = values;
		}
		
		public ParamVals(GxParamImpl param, ArrayList<Serializable> values,
				ArrayList<Serializable> lbounds, ArrayList<Serializable> ubounds) {
			this(param, values);
			this.lbounds = lbounds;
			this.ubounds = ubounds;
		}
		
	}
	
	/**
	 * Parses the value and bound fields into ParamVals and keeps them in listOfValues. It also
	 * shows each entry with a remove button and the total run count. The list order is the order
	 * in which the outer add loop combines the params.
	 */
	public class ParsedExpressions extends JPanel implements ActionListener{

		private static final long serialVersionUID = 1L;

		JComboBox<GxParamImpl> _comboParam;
		JTextField _txtVal;
		JTextField _txtLBound;
		JTextField _txtUBound;
		
		
		JLabel _lblMessage;
		
		/**
		 * Read directly by the outer class when adding to batch.
		 */
		protected ArrayList<ParamVals> listOfValues;
		private JPanel gui;

		
		public ParsedExpressions(JComboBox<GxParamImpl> comboParam, JTextField txtVal, JTextField txtLBound, JTextField txtUBound){
			this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
			JPanel msg = new JPanel(new FlowLayout(FlowLayout.LEFT));
			_lblMessage = new JLabel("-- no parsed expressions so far --");
			msg.add(_lblMessage);
			this.add(msg);
			
			
			
			this._comboParam = comboParam;
			this._txtVal = txtVal;
			this._txtLBound = txtLBound;
			this._txtUBound = txtUBound;
			
			listOfValues = new ArrayList<ParamVals>();
			
			gui = new JPanel(); 
			gui.setLayout(new BoxLayout(gui, BoxLayout.Y_AXIS));

			this.add(gui);

		}
		
		
		/**
		 * Rebuilds one row per ParamVals from scratch and totals the runs as the product of the
		 * list sizes; for lists of 3 and 4 values that is 12. With an empty list the total stays
		 * 0.
		 */
		protected void refreshGui(){	
			gui.removeAll();


			int i=0;
			int totalRuns=0;
			for(ParamVals pv: listOfValues){
				JPanel rowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				
				JButton btnRemove = new JButton("x");
				btnRemove.setPreferredSize(new Dimension(50, P_ROW_HEIGHT));
				rowPanel.add(btnRemove);
				
				String lblText;
				
				
				
				// Rows with bounds show all three lists side by side.
				if(pv.lbounds!=null){
					lblText = ++i + "." + pv.param.ann.name()  + " = " + S.arrayListToString(pv.values, 3) + 
							"| LBounds:" + S.arrayListToString(pv.lbounds, 3) +
							"| UBounds:" + S.arrayListToString(pv.ubounds, 3);
				}else{
					lblText = ++i + "." + pv.param.ann.name()  + " = " + S.arrayListToString(pv.values, 5);
				}
				
				
				JLabel l = new JLabel(lblText);
				l.setPreferredSize(new Dimension(500, P_ROW_HEIGHT));
				rowPanel.add(l);
				rowPanel.add(new JLabel(" runs:" + pv.values.size()));
				// A total of 0 means no list has been counted yet. Stored lists always hold more
				// than one value, so the product itself never becomes 0.
				totalRuns = (totalRuns==0) ? pv.values.size() : totalRuns * pv.values.size();
				
				// the action command holds the 1-based row number
				btnRemove.setActionCommand(""+i);
				btnRemove.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// The index comes from the button's command. refreshGui rebuilds every
						// button after a removal, so the numbers stay in step with listOfValues.
						int idx = Integer.parseInt(e.getActionCommand()) - 1;
						listOfValues.remove(idx);
						
						refreshGui();
					}
				});
				
				gui.add(rowPanel);
			}
			
			_lblMessage.setText("Total runs: " + totalRuns +".");
			
			// The rows were replaced after the panel was shown, so layout must be redone and the
			// panel repainted.
			this.invalidate();
			this.revalidate();
			this.repaint();
		}
		
		/**
		 * Accepts three forms after removing all whitespace: "for(first;last;step)", a range of
		 * reals or of complex numbers when first begins with "("; "(a),(b),..." for complex
		 * values; otherwise a comma list of reals. Pieces that fail are listed in the message, and
		 * whatever did parse is returned.
		 */
		private ArrayList<Serializable> parse(String expression){
			String val = expression.replaceAll("\\s+","");
			String err = "";
			ArrayList<Serializable> parsedValues = new ArrayList<Serializable>();
			
			if(val.startsWith("for(") && val.endsWith(")")){
				val = val.substring("for(".length(), val.length()-1);
				String[] values = val.split(";");
				
				// Complex range: adds the step until the modulus of the current value passes that
				// of last, so only size is compared, not direction. Missing parts raise an index
				// error, which ends up in the message.
				if(values[0].startsWith("(")){
					try{
						Complex first = S.tryParse(values[0]);
						Complex last = S.tryParse(values[1]);
						Complex step = S.tryParse(values[2]);
						// A zero step would never leave the range.
						if(step.abs() == 0) throw new IllegalArgumentException("zero step");
						
						Complex curr = first;
						while(curr.abs() <= last.abs()){
							parsedValues.add(curr);
							curr = curr.add(step);
						}
						
					}catch(Exception e){
						err += "could not parse: " + val;
					}
					
				}else{
					try{
						double first = Double.parseDouble(values[0]);
						double last = Double.parseDouble(values[1]);
						double step = Double.parseDouble(values[2]);
						// The range counts up only, so a zero or negative step would never end it.
						if(step <= 0) throw new IllegalArgumentException("step not positive");
						
						double curr = first;
						// Example: for(0;1;0.25) gives 0.0, 0.25, 0.5, 0.75, 1.0.
						while(curr <= last){
							parsedValues.add(curr);
							curr += step;
						}
						
					}catch(Exception e){
						err += "could not parse: " + val;
					}
				}
				
			}else if(val.startsWith("(")){
				// Strips the outer parentheses, then splits on "),(", so "(a),(b)" becomes the
				// pieces a and b.
				val = val.substring(1, val.length()-1);
				String[] values = val.split("\\)\\,\\(");
				for(String v: values){
					try{
						parsedValues.add(S.tryParse(v));
					}catch(Exception e){
						err += "could not parse: " + v;
					}
				}
				
				
			}else{

				// Reals are kept as their original strings and later set via toString. Empty input
				// splits to one empty piece, which fails parseDouble, so nothing is returned.
				String[] values = val.split(",");
				for(String v: values){
					try{ 
						// only checks that the value is numerical
						Double.parseDouble(v);
						parsedValues.add(v);
					}catch(Exception e){
						err += "could not parse: " + v;
					}
				}
			}
			
			// Every call overwrites this label, so after bounds are parsed it shows the last
			// parse, the upper bounds.
			_lblMessage.setText("<html>Parsed " + parsedValues.size() + " items:<br>"+  S.arrayListToString(parsedValues, 5) + "  <br>" + err + "</html>");
			
			return parsedValues;
		}
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			ArrayList<Serializable> parsedValues = parse(_txtVal.getText());//parses from text field, updates parse panel and returns the parsed values
			
			// Fewer than two values adds nothing and leaves the parse message on screen.
			if (parsedValues.size() > 1 ){
			

				// Bounds are parsed only when either field has text. If just one is filled, the
				// other parses to no items and the size check below fails.
				if((_txtLBound.getText().trim().length()>0) || (_txtUBound.getText().trim().length()>0) ){
					
					ArrayList<Serializable> parsedLBounds = parse(_txtLBound.getText());
					ArrayList<Serializable> parsedUBounds = parse(_txtUBound.getText());
					
					if(parsedValues.size() == parsedLBounds.size() && parsedValues.size() == parsedUBounds.size()){
						listOfValues.add(new ParamVals((GxParamImpl) _comboParam.getSelectedItem(), parsedValues, parsedLBounds, parsedUBounds));
					}else{
						// Nothing is added, but refreshGui below still runs and replaces the parse
						// message with the run total.
						JOptionPane.showConfirmDialog(null, "Values (" + parsedValues.size() + "), ubounds (" + parsedUBounds.size() + ") and lbounds (" + parsedLBounds.size() + ") must be of the same size/cardinality");
					}
				}else{
					listOfValues.add(new ParamVals((GxParamImpl) _comboParam.getSelectedItem(), parsedValues)); 
				}
			
				refreshGui(); 
			}
			
		}
		
	}
	
	@Override
	public void showDialog(){
		Dimension screenSize  = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Width is PWIDTH unless that exceeds 90% of the screen width; on an 800-pixel-wide screen
		// it becomes 720. Height is always 90% of the screen height.
		setSize(PWIDTH < screenSize.getWidth() * 0.9 ? PWIDTH : (int) (screenSize.getWidth() * 0.9), (int) (screenSize.getHeight() * 0.9));
		setLocationRelativeTo(null);
	    setVisible(true);
	}
	
	
	public static void main(String[] args){
		S.out("TODO");
	}
	
	/**
	 * Prints every combination of four arrays with the same mod/div scheme as the add loop. Sizes
	 * 3,2,2,3 give max=36, mod={36,12,6,3} and div={12,6,3,1}, so i=3 selects 1, A, y, 0.0.
	 */
	public static void main2(String[] args) {
        ArrayList<Object[]> arrays = new ArrayList<Object[]>();
        
        arrays.add(new Integer[] { 1,2,3 });
        arrays.add(new String[] {"A", "B"});
        arrays.add(new String[] {"x", "y"});
        arrays.add(new Double[] {0.0, 3.14, 2.71});
        
        
        int [] mod = new int[arrays.size()];
        int [] div = new int[arrays.size()];
        
        int i=0;
        int max = 1;
        int prev = 1;
        for(Object[] arr: arrays){
        	max *= arr.length;		
        }
        
        for(Object[] arr: arrays){
       	 mod[i] = max / prev;
       	 div[i] = max / (prev * arr.length);
       	 
       	 prev *= arr.length;
       	 i++;
        }
        
        for(i=0; i<max; i++){
       	 
       	 String s = "";
       	 for(int j=0; j<arrays.size(); j++){
       		 s+= " " + arrays.get(j)[(i % mod[j])/div[j]].toString();
       	 }
       	 S.out(i + ". --> " + s);
        }
    }

}
