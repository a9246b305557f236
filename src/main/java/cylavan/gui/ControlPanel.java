/*
 * Builds the application's main Swing window: a single panel with a tabbed work area above a
 * scrolling status log, a menu of project, report and help actions, and image views for the
 * current experiment's frames. The constructor calls ConnectionManager.init and begins the first
 * stored experiment. If that experiment has frames, it fills the setup tab through loadStrips,
 * then shows frame 1's original image and its to-fit overlay. loadStrips must run before the image
 * and tree methods, because it creates _frameTree, _toFitImagePanel and _intermResultsImageStrip.
 * Frame selections arrive through FrameManager as frameSelected calls, and status text reaches the
 * log through addStatusMessage, which queues each append on the event dispatch thread.
 */
package cylavan.gui;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.ConnectionManager;
import cylavan.db.DALService;
import cylavan.db.beans.Experiment;
import cylavan.gui.events.FrameManager;
import cylavan.gui.events.IFrameListener;
import cylavan.gui.frametree.FrameNode;
import cylavan.gui.frametree.FrameTree;
import cylavan.gui.sql.SQLQueryPane;
import cylavan.gui.sql.SqlUpdatePane;
import cylavan.util.S;
import cylavan.util.update.Updater;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Acts as the listener for every menu item (actionPerformed), as a message sink whose notify
 * forwards text to the status log, and as a frame listener that rebuilds the image views when a
 * frame is chosen.
 */
public class ControlPanel extends JPanel implements ActionListener, IMessageListener, IFrameListener
{
    private static final long serialVersionUID = -1873388061037128863L;
    /**
     * Used in the window title and in the first status line.
     */
    private static String NAME = "GisaxStudio";
    public static final String VERSION = "0.6.0.";
    static Logger log = Logger.getLogger(ControlPanel.class.getName());
    /**
     * Only read here to print its value in the status log.
     */
    public static boolean debug = false;
    /**
     * Static so that the static addStatusMessage can reach it, and reassigned by each constructor
     * call. A queued append needs a ControlPanel to have been constructed before the job runs.
     */
    private static JTextArea txtStatus;
    private JPanel jpStrips;
    private JPanel _originalImagePanel;
    private JPanel _toFitImagePanel;
    private ImageStrip _intermResultsImageStrip;
    JTabbedPane _tabbedPane;
    JSplitPane _origFitPanel;
    private FrameTree _frameTree;
    JSplitPane _splitPane;
    /**
     * getInstance creates this lazily, but createAndShowGUI replaces it with the panel it actually
     * shows.
     */
    private static ControlPanel _instance; 
    private static JFrame _frame;
    
    /**
     * Returns the stored panel, building one on the first call. The check and assignment are not
     * synchronized, so the first call should come from one thread.
     */
    public static ControlPanel getInstance() 
    { 
    	if (_instance == null)
    		_instance = new ControlPanel();
	    return _instance; 
     } 	
    

    /**
     * Reads the whole file into one string with the platform default charset. If the file cannot
     * be opened or read, the IOException is printed and null is returned.
     */
    public String readFile(String filename) 
    {
        String content = null;
        File file = new File(filename);
        try (FileReader reader = new FileReader(file))
        {
            char[] chars = new char[(int) file.length()];
            // The buffer is sized in bytes, so only the chars read are kept.
            content = new String(chars, 0, reader.read(chars));
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
        return content;
    }
    
    /**
     * Builds the layout top to bottom, restores the saved vertical divider position, then loads
     * the first experiment returned by DALService, if any.
     */
    private ControlPanel() 
    {
    	super(new BorderLayout());
    	Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();

        setLayout(new BorderLayout(0, 0));

        txtStatus = new JTextArea();
        txtStatus.setFont(new Font("Consolas", Font.PLAIN, 11));
        txtStatus.setEditable(true);

        // These lines are queued on the event dispatch thread, so they appear in the log after the
        // constructor has built txtStatus.
        addStatusMessage(NAME + " v" + VERSION);        
        addStatusMessage("Debug is:" + debug);
        addStatusMessage("Database version is:" + CurrentExperiment.getDbVersion());        
        addStatusMessage("Database definition file is: " + S.getDbPropertiesAbsFileName());
        addStatusMessage("Resolution is: " + screensize.width + "x" + screensize.height);
        
        ConnectionManager.init();

        JScrollPane scrollPane = new JScrollPane(txtStatus);
        jpStrips = new JPanel();
        jpStrips.setBackground(SystemColor.info);
        jpStrips.setMinimumSize(new Dimension(100, 300));
        
        _tabbedPane = new JTabbedPane();
        ImageIcon icon = new ImageIcon("cylavan/gui/icons/computer.png");
        _tabbedPane.addTab("1: setup", icon, jpStrips, "Prepare for fit");
        // Alt+1 selects the setup tab, which stays at index 0.
        _tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

        // Horizontal scrolling is disabled, so wide tab content is squeezed to the viewport width
        // rather than scrolled.
        JScrollPane tabScrollPane = new JScrollPane(_tabbedPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        _tabbedPane.setMaximumSize(new Dimension(screensize.width, screensize.height));
        _splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabScrollPane, scrollPane);
        _splitPane.setOneTouchExpandable(true);
        // Default divider position of 600 pixels, overridden below when a saved value exists.
        _splitPane.setDividerLocation(600);

        // A stored value that is not an integer makes parseInt throw here.
        String lastValue = CurrentExperiment.getSettingValue("Control Panel V split pane");
        if (lastValue != null)
        	_splitPane.setDividerLocation(Integer.parseInt(lastValue));
        
        // Registered after the restore, so restoring the saved position does not write it back.
        // Every later move, by the user or by code, is saved.
        _splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() 
        {
			@Override
			public void propertyChange(PropertyChangeEvent pce) {
				
				CurrentExperiment.saveSetting("Control Panel V split pane", _splitPane.getDividerLocation());
			}
        });
        
        add(_splitPane, BorderLayout.CENTER);
        
        // 90% of screen width by 90% of the divider height; for a 1920-pixel-wide screen with the
        // divider at 600 this gives 1728 by 540.
        _tabbedPane.setPreferredSize(new Dimension((int)(0.9 * screensize.width), (int)(0.9 * _splitPane.getDividerLocation())));
        Experiment[] exps = DALService.getAllExperiments();
        if (exps!= null && exps.length > 0)
        {
    	    // Startup always opens the first experiment in the returned array.
    	    Experiment selected = exps[0];
    	    
    	    try 
    	    {
				// A failure is only printed; the frame count check below then decides whether any
				// images are shown.
				CurrentExperiment.beginExperiment(selected.getExperimentName(), selected.getImagesFolderName());
			} catch (Exception e2) {
				
				e2.printStackTrace();
			}
    	    
    	    if (CurrentExperiment.getFrameCount() > 0)
    	    {
	    	    loadStrips();
	    	    // Frames are numbered from 1 here.
	    	    int frameNo = 1;
	    	    pushOrigImage(frameNo);
	    	    redrawToFitImage();
    	    }
        }

        // Registers this panel so frameSelected is called when a frame is chosen in the tree.
        FrameManager.addFrameListener(this);
    }
    
    public int getTabCount()
    {
    	return _tabbedPane.getTabCount();
    }
    
    /**
     * Tab 0 is the setup tab and is never removed. When other tabs exist, index 1 holds the
     * earliest one added after setup, so that one is dropped.
     */
    public void removeOldestTab()
    {
        if (_tabbedPane.getTabCount() > 1)
        {
        	addStatusMessage("Removing oldest tab.");
        	_tabbedPane.removeTabAt(1);
        }
    }
    
    /**
     * Adds a tab whose header is a label plus a close button. The work is queued on the event
     * dispatch thread, so the tab may not exist yet when this method returns.
     */
    public void addTab(final String name, final JComponent content) 
    {
   	S.executeInEDTThread(new Runnable() 
    	{
			@Override
			public void run() 
			{				
				_tabbedPane.addTab(name, content);

			    // indexOfTab returns the first tab with this title, so if two tabs share a name
			    // the custom header is set on the earlier one.
			    int index = _tabbedPane.indexOfTab(name);
		    
			    JPanel pnlTab = new JPanel(new GridBagLayout());
			    pnlTab.setOpaque(false);
			    JLabel lblTitle = new JLabel(name);
			    JButton btnClose = new JButton();
			    btnClose.setBorder(null);
			    // Loaded from the classpath relative to FrameNode, unlike the file-relative icon
			    // path used in the constructor.
			    ImageIcon icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/close.png"));
			    btnClose.setIcon(icon);

			    GridBagConstraints gbc = new GridBagConstraints();
			    gbc.gridx = 0;
			    gbc.gridy = 0;
			    // The label gets all spare width and the button none, which keeps the button at
			    // the right edge.
			    gbc.weightx = 1;
			    pnlTab.add(lblTitle, gbc);

			    gbc.gridx++;
			    gbc.weightx = 0;
			    pnlTab.add(btnClose, gbc);

			    _tabbedPane.setTabComponentAt(index, pnlTab);

			    // The handler is given the tab's name rather than its index, since indices shift
			    // as other tabs are removed.
			    btnClose.addActionListener(new TabCloseActionHandler(name, _tabbedPane));
			}});
 	}
  
    /**
     * Starts a new unpooled thread for every job.
     */
    public static void executeInThread(Runnable job)
	{
		Thread myThread = new Thread(job);
		myThread.start();
	}
    
    /**
     * Needs loadStrips to have run first, since that creates the intermediate strip.
     */
    public void pushImage(ImagePlus imp, String caption)
    {
    	_intermResultsImageStrip.pushImage(imp, caption);
	
		invalidate();
		revalidate();
		repaint();
    }
    
    public void popImage()
    {
    	_intermResultsImageStrip.popImage();
	
		invalidate();
		revalidate();
		repaint();
    }
    
    /**
     * Uses the range navigator's current min and max as the intensity window.
     */
    public void redrawToFitImage()
    {
    	redrawToFitImage(_frameTree.getRangeNavigator().getMinValue(),  _frameTree.getRangeNavigator().getMaxValue() );
    }
    
    /**
     * Rebuilds the to-fit panel for the tree's current frame. It masks intensities to the given
     * range, overlays the frame's ROIs on a raster, then draws a thick yellow column at y0 and a
     * row at sp.
     */
    private void redrawToFitImage(double minIntensity, double maxIntensity)
    {
    	
    	int frameNo = _frameTree.getCurrentFrameNo();
    	
    	int rasterSize = CurrentExperiment.getFrame(frameNo).getRasterSize();
        
    	UnionRoiWithLabels 	rois = CurrentExperiment.getUnionRoiForFrame(frameNo);
        int y0 = CurrentExperiment.getFrame(frameNo).getY0();
        int sp = CurrentExperiment.getFrame(frameNo).getSp();
        
        ImagePlus orig = CurrentExperiment.getNewToFitColorImagePlus(frameNo);
        
        // Returns before removeAll, so the panel keeps its previous image when no to-fit image
        // exists.
        if (orig == null)
        {
        	addStatusMessage("Cannot redraw to-fit-image,  it is probably not set? ");
        	return;
        }
        
        // Taken before the intensity mask is applied, so the caption's range is that of the image
        // as loaded.
        ImageStatistics stats = ImageStatistics.getStatistics(orig.getProcessor(), ImageStatistics.MIN_MAX, null);
        S.setMinMaxIntensityMask(orig, minIntensity, maxIntensity);

        ImagePlus imp = S.getToFitOverlayImage(orig, rasterSize, rois);
        // Mark the y0 column and the sp row (measured from the bottom) on the overlay
        y0 = y0 >= imp.getProcessor().getWidth() ? imp.getProcessor().getWidth() - 1 : y0;
        // sp is measured from the bottom edge. Height 1000 and sp 200 give a row at 800 from the
        // top. An sp of 1200 is clamped to 999 and drawn at row 1.
        sp = sp > imp.getProcessor().getHeight() ? imp.getProcessor().getHeight() - 1 : sp;
        imp.getProcessor().setColor(Color.YELLOW);
        imp.getProcessor().setLineWidth(10);
        // Three adjacent one-column lines, plus the line width of 10, make the y0 marker stand
        // out. Line width is reset to 1 afterwards.
        imp.getProcessor().drawLine(y0 - 1, 0, y0 - 1, imp.getProcessor().getHeight()-1);
        imp.getProcessor().drawLine(y0, 0, y0, imp.getProcessor().getHeight()-1);
        imp.getProcessor().drawLine(y0 + 1, 0, y0 + 1,  imp.getProcessor().getHeight()-1);

        int spDraw = imp.getProcessor().getHeight() - sp;

        imp.getProcessor().drawLine(0, spDraw - 1, imp.getProcessor().getWidth()-1, spDraw - 1);
        imp.getProcessor().drawLine(0, spDraw, imp.getProcessor().getWidth()-1, spDraw);
        imp.getProcessor().drawLine(0, spDraw + 1, imp.getProcessor().getWidth()-1, spDraw + 1);
        imp.getProcessor().setLineWidth(1);
        
        imp.getProcessor().setFont(new Font("Times New Roman",Font.PLAIN,26));
        // The y0 label sits 10 pixels right of its column at height 100; the sp label sits 20
        // pixels below its row.
        imp.getProcessor().drawString("y0", y0 + 10, 100);
        imp.getProcessor().drawString("sp", 10, spDraw + 20);

        // The panel holds only this one ImageControl, which getToFitImage reads back as component
        // 0.
        _toFitImagePanel.removeAll();
        _toFitImagePanel.add(new ImageControl(imp, new StringBuilder().append("To fit (f=").append(frameNo).append(") Int.range=[")
                .append(Math.round(stats.min)).append(", ").append(Math.round(stats.max)).append("] ")
                .append(LocalDateTime.now().toLocalTime().format(DateTimeFormatter.ofPattern("hh:mm:ss"))).toString(), Color.YELLOW, false, false));

        invalidate();
		revalidate();
		repaint();
    }
    
    public int getCurrentFrameNo()
    {
    	return _frameTree.getCurrentFrameNo();
    }
    
    /**
     * Queued on the event dispatch thread because it changes the Swing tree.
     */
    public void reloadTree()
    {
    	S.executeInEDTThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
		    	addStatusMessage("Reloading tree...");
		        _frameTree.reloadTree();
	    	}
    	});
    }

    /**
     * Overwrites the selected frame's to-fit file with the newest image in the intermediate strip.
     * A selected frame number of -1 means nothing is selected, and then nothing is saved.
     */
    public void replaceToFitImage()
    {
    	if (_frameTree.getSelectedFrameNo() != -1)
    	{
	        final String path = CurrentExperiment.getFrameToFitAbsFilename(_frameTree.getSelectedFrameNo());
	        // Taken now, not inside the job, so images pushed while the save is pending do not
	        // change what is written.
	        final ImagePlus toSave = _intermResultsImageStrip.getLastImage();
	        
	        final FileSaver fs = new FileSaver(toSave);
	        
	        Runnable job = new Runnable() 
	        {
		
				@Override
				public void run() 
				{
					fs.saveAsTiff(path);
			        addStatusMessage("Image saved to: " + path);
			        // The panels are redrawn on the EDT.
		        	S.executeInEDTThread(ControlPanel.this::redrawToFitImage);
				}
	        };
	        	
	        // Saving runs off the EDT. The redraw is queued after the save inside the job so it
	        // reads the newly written file.
	        S.executeInCThread(job);
    	}
        
		// Runs whether or not a save was started, before the queued redraw.
		invalidate();
		revalidate();
		repaint();
    }
    
    /**
     * Pushes the frame's original image onto the intermediate strip with a caption such as "Orig
     * F=3".
     */
    public void pushOrigImage(int frameNo)
    {
    	ImagePlus activeImage = CurrentExperiment.getOrigImageImagePlus(frameNo, null);
        
        pushImage(activeImage, "Orig F=" + frameNo);
    }

    public ImagePlus getLastImage()
    {
    	return _intermResultsImageStrip.getLastImage();
    }
    
    /**
     * Needs a prior successful redraw; with an empty panel getComponent(0) throws.
     */
    public ImagePlus getToFitImage()
    {
    	return ((ImageControl)_toFitImagePanel.getComponent(0)).getOriginal();
    }
    
    /**
     * Rebuilds the setup tab for the current experiment and waits until the rebuild has run on the
     * event dispatch thread. Callers can therefore use the new panels and tree as soon as it
     * returns. _frame must already be set for the title update.
     */
    protected void loadStrips()
    {
    	
        this._frame.setTitle(NAME + " " + VERSION + "  |  Project type: " + CurrentExperiment.getIdExperimentTypeDesc()
                + "  |  Project: " + CurrentExperiment.getExperiment().getExperimentName() + "(id="
                + CurrentExperiment.getExperiment().getIdExperiment() + ")");
        
    	addStatusMessage("Loading images, please wait...");
    	
    	Runnable job = new Runnable() 
    	{

			@Override
			public void run() 
			{
		    	
		    	JPanel strips = new JPanel();
		        strips.setLayout(new BoxLayout(strips, BoxLayout.Y_AXIS));
		    	
		        _originalImagePanel = new JPanel();
		
		        try 
		        {
					// Always shows frame 1 here. If loading fails the error is logged and the
					// panel stays empty.
					_originalImagePanel.add(new ImageControl(CurrentExperiment.getNewColorImagePlusWindow(1), "Original (f=1)", false, Color.WHITE));
				} catch (Exception e)
		        {
					log.error(e);
					e.printStackTrace();
				}
			
		        _toFitImagePanel = new JPanel();
		     
		        _intermResultsImageStrip = new ImageStrip(ImageStrip.ImageStripType.INTERMEDIATE_RESULTS);
		   
		    	_origFitPanel =  new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,_originalImagePanel, _toFitImagePanel);
		    	_origFitPanel.setOneTouchExpandable(true);
		    	_origFitPanel.setDividerLocation(0.5);
		    
		        strips.add(_origFitPanel);
		        
		        strips.add(_intermResultsImageStrip.getImageStrip());
		        
		        _frameTree = new FrameTree();
		        
		        int screenWidth = (int)java.awt.Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		        // Half the screen width by 750 pixels, e.g. 960 by 750 on a 1920-pixel-wide
		        // screen.
		        strips.setPreferredSize(new Dimension((int) Math.round(0.5 * screenWidth), 750));
		        
		        final JSplitPane stripsAndFrameTreeSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, strips, _frameTree);

		        String lastValue = CurrentExperiment.getSettingValue("Control Panel H split pane");
		        
		        if (lastValue != null)
		        	stripsAndFrameTreeSplitPane.setDividerLocation(Integer.parseInt(lastValue));
		        
		        // Added after the restore, so only later moves are saved.
		        stripsAndFrameTreeSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() 
		        {
					@Override
					public void propertyChange(PropertyChangeEvent pce) 
					{
		    			CurrentExperiment.saveSetting("Control Panel H split pane", stripsAndFrameTreeSplitPane.getDividerLocation());
					}
		        });
		        
		        // Swaps the placeholder or previous setup content at index 0 and leaves every
		        // other tab at its index. The mnemonic is set again because it belongs to the
		        // removed tab.
		        _tabbedPane.remove(0);
		        _tabbedPane.insertTab("1: setup",  null, stripsAndFrameTreeSplitPane, "Prepare for fit", 0);
		        _tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
		        
		        invalidate();
		        revalidate();
		        repaint();
			}
    	};
    	
    	S.executeInEDTAndWait(job);
    }
    
    /**
     * Appends a line to the log and moves the caret to the end so the log scrolls to the newest
     * message. Safe to call from any thread because the append is queued on the event dispatch
     * thread.
     */
    public static void addStatusMessage(final String msg)
    {
    	S.executeInEDTThread(new Runnable() 
    	{
    		public void run()
    		{
    				log.debug("addStatusMessage" + msg);

    				txtStatus.append(msg + "\n");
    	            txtStatus.setCaretPosition(txtStatus.getDocument().getLength());
    		}
    	});

    }
    
    /**
     * Action commands set on the menu items in setupMenu and compared with equals in
     * actionPerformed.
     */
    private static String MENU_ACTION_NEW_EXPERIMENT = "new exp"; 
    private static String MENU_ACTION_LOAD_EXPERIMENT = "load exp"; 
    private static String MENU_ACTION_DELETE_EXPERIMENT = "del"; 
    private static String MENU_ACTION_EDIT_EXPERIMENT = "edit"; 
    private static String MENU_ACTION_DUMP_CSV = "dump csv"; 
    private static String MENU_ACTION_SQL_PANE = "sql pane";
    private static String MENU_ACTION_SQL_UPDATE_PANE = "sql update pane";
    private static String MENU_ACTION_OPEN_HELP = "open help"; 
    
    /**
     * Builds the Project, Reports and Help menus. Every item uses this panel as its listener, so
     * all menu actions end up in actionPerformed.
     */
    private void setupMenu(JFrame frame)
    {
		JMenuBar menuBar = new JMenuBar();
		
		JMenu menu = new JMenu("Project");
		menu.setMnemonic(KeyEvent.VK_E);
		menu.getAccessibleContext().setAccessibleDescription("Project menu");
		menuBar.add(menu);
		
		JMenuItem menuItem = new JMenuItem("New project",
	                         KeyEvent.VK_N);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_1, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription(
		        "Setup a new project");
		menuItem.setActionCommand(MENU_ACTION_NEW_EXPERIMENT);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menuItem = new JMenuItem("Load project", KeyEvent.VK_L);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_2, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription(
		        "Loads an existing experiment from the database");
		menuItem.setActionCommand(MENU_ACTION_LOAD_EXPERIMENT);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menuItem = new JMenuItem("Delete project", KeyEvent.VK_D);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_3, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription(
		        "Deletes an existing experiment from the database");
		menuItem.setActionCommand(MENU_ACTION_DELETE_EXPERIMENT);
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menuItem = new JMenuItem("Edit current project", KeyEvent.VK_D);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_4, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription(
		        "Edits the current experiment settings");
		menuItem.setActionCommand(MENU_ACTION_EDIT_EXPERIMENT);
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu = new JMenu("Reports");
		menu.setMnemonic(KeyEvent.VK_R);
		menu.getAccessibleContext().setAccessibleDescription("This menu shows various predefined reports");
		menuBar.add(menu);

		menuItem = new JMenuItem("Dump CSV", KeyEvent.VK_D);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
				        KeyEvent.VK_D, ActionEvent.ALT_MASK));
				menuItem.getAccessibleContext().setAccessibleDescription(
				        "Dump CSV file");
				menuItem.setActionCommand(MENU_ACTION_DUMP_CSV);
				menuItem.addActionListener(this);
				menu.add(menuItem);
		
		menuItem = new JMenuItem("SQL pane", KeyEvent.VK_S);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_S, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription(
		        "Execute user generated SQL.");
		menuItem.setActionCommand(MENU_ACTION_SQL_PANE);
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menuItem = new JMenuItem("SQL update pane", KeyEvent.VK_U);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_U, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription("Execute SQL update script.");
		menuItem.setActionCommand(MENU_ACTION_SQL_UPDATE_PANE);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		menu.getAccessibleContext().setAccessibleDescription("This menu shows help options");
		menuBar.add(menu);
		
		menuItem = new JMenuItem("Help on the web", KeyEvent.VK_H);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_H, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription("Start default browser with BacTrack's wiki page");				
		menuItem.setActionCommand(MENU_ACTION_OPEN_HELP);
		menuItem.addActionListener(this);
		menu.add(menuItem);

		frame.setJMenuBar(menuBar);
    }

    @Override
	public void actionPerformed(ActionEvent e) 
    {
		// The cast holds because this listener is only added to menu items.
		JMenuItem source = (JMenuItem)(e.getSource());
		
        if (source.getActionCommand().equals(MENU_ACTION_NEW_EXPERIMENT))
        {
        	ExperimentDialog d = new ExperimentDialog(ExperimentDialog.ACTION_TYPE_INSERT);
        	d.showDialog();
        }
    	else if (source.getActionCommand().equals(MENU_ACTION_LOAD_EXPERIMENT))
        {
    		Experiment[] exps = DALService.getAllExperiments();
    		
    		// Passing the array shows a selection list; cancelling returns null and nothing
    		// happens.
    		Experiment selected = (Experiment) JOptionPane.showInputDialog(null, "Choose the project:",
    			    "Project", JOptionPane.PLAIN_MESSAGE, null, exps, "");
    		
    	    if (selected != null)
    	    {
    	    	try 
    	    	{
					CurrentExperiment.beginExperiment(selected.getExperimentName(), selected.getImagesFolderName());
				} catch (Exception e1) 
    	    	{
					// Nothing is rebuilt from a project that did not begin.
					S.reportError(e1);
					return;
				}
    	    	
    	    	// Same sequence as the constructor: rebuild the setup tab, push frame 1's
    	    	// original, then redraw the overlay.
    	    	loadStrips();
    	    	pushOrigImage(1);
    	    	redrawToFitImage();
    	    }
        }
    	else if (source.getActionCommand().equals(MENU_ACTION_DELETE_EXPERIMENT))
        {
    		Experiment[] exps = DALService.getAllExperiments();
    		
    		Experiment selected = (Experiment) JOptionPane.showInputDialog(null, "Choose the project to DELETE:",
    			    "Project", JOptionPane.PLAIN_MESSAGE, null, exps, "");
    		// Deletion needs both a chosen project and an explicit Yes.
    		if (selected != null && JOptionPane.showConfirmDialog(null, "Are you sure you want to delete " + selected.toString(), "Delete experiment", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
    		{
    			boolean deleted = CurrentExperiment.deleteExperiment(selected.getIdExperiment());
    			addStatusMessage("Project IS " + (deleted ? "" : "NOT ") + "deleted." + (deleted ? "" : "You must delete all fit results first, right click the  model in the tree and select 'Delete all params'."));
    		}
    	
        }
    	else if (source.getActionCommand().equals(MENU_ACTION_EDIT_EXPERIMENT))
        {
	    	if (CurrentExperiment.getExperiment() != null)
	    	{
	    	
	            	ExperimentDialog d = new ExperimentDialog(CurrentExperiment.getExperiment());
	            	d.showDialog();
	    	}
	    	else
    		{
	    		// A yes/no dialog used as a notice; the answer is ignored.
	    		JOptionPane.showConfirmDialog(null, "You must load the project first", "Edit project", JOptionPane.YES_NO_OPTION);
    		}
        }
    	else if (source.getActionCommand().equals(MENU_ACTION_SQL_PANE))
        {
        	SQLQueryPane f = new SQLQueryPane();
        	
        	f.setVisible(true);
        }
      	else if (source.getActionCommand().equals(MENU_ACTION_SQL_UPDATE_PANE))
        {
        	SqlUpdatePane f = new SqlUpdatePane();
        	
        	f.setVisible(true);
        }
    	else if (source.getActionCommand().equals(MENU_ACTION_OPEN_HELP))
        {
    		try 
    		{
				Desktop.getDesktop().browse(new URI("http://help.example/gisaxstudio/doku.php?id=usermanual"));
			} catch (Exception ex) 
    		{
				// Failures to open the browser are only printed.
				ex.printStackTrace();
			}
        }
        
    }  
    
    /**
     * Builds the window on the event dispatch thread. The frame is assigned before the panel is
     * constructed because loadStrips, called from the constructor, sets the frame's title.
     */
    public static void createAndShowGUI() 
    {

    	S.executeInEDTThread(new Runnable() 
    	{
    		public void run()
    		{
		        _frame = new JFrame(NAME + " " + VERSION + " type: " + CurrentExperiment.getIdExperimentTypeDesc());
		        _frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		 
		        _instance = new ControlPanel();
		        _instance.setOpaque(true);
		        _frame.setContentPane(_instance);
		        _instance.setupMenu(_frame);
		 
		        // The minimum size and maximized state are applied after the frame is made
		        // visible.
		        _frame.setVisible(true);
		        
		        _frame.setMinimumSize(new Dimension(800, 600));
		 
		        _frame.setExtendedState(_frame.getExtendedState()|JFrame.MAXIMIZED_BOTH );
    		}
    	});
    }
 
    /**
     * Calls Updater.checkForUpdates before any GUI work is queued, then starts the window on the
     * event dispatch thread.
     */
    public static void main(String[] args) 
    {
		Updater.checkForUpdates();
    	
        javax.swing.SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                createAndShowGUI();
            }
        });
     }		

	/**
	 * Forwards message-listener text to the status log.
	 */
	@Override
	public synchronized void notify(String msg)
	{
		ControlPanel.addStatusMessage(msg);
	}

	/**
	 * Replaces the original-image panel with the chosen frame, captioned with its own min and max
	 * intensity. It then clears the intermediate strip, pushes the frame's original image and
	 * redraws the to-fit overlay.
	 */
	@Override
	public void frameSelected(Object object, int frameNo, List<Roi> rois)
	{
        _originalImagePanel.removeAll();
        
        ImagePlus orig = CurrentExperiment.getNewColorImagePlusWindow(frameNo);
        
        ImageStatistics stats = ImageStatistics.getStatistics(orig.getProcessor(), ImageStatistics.MIN_MAX, null);
        _originalImagePanel.add(new ImageControl(orig, "Original (f=" + frameNo +")" + " Int.range=[" + Math.round(stats.min) + ", " + Math.round(stats.max) + "]", false, Color.WHITE));
        _intermResultsImageStrip.clear();
        pushOrigImage(frameNo);
        redrawToFitImage();
        
        invalidate();
        revalidate();
        repaint();
	}

}
