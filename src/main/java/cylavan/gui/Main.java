/*
 * Shows an undecorated modal splash dialog on which the user picks a project type by clicking one
 * of two text labels drawn over a splash image. main first runs an update check and then, on the
 * Swing event thread, builds a black frame that only serves as the dialog's owner. A click stores
 * an experiment type id, opens the control panel and disposes the dialog.
 */
package cylavan.gui;

import cylavan.datamodel.CurrentExperiment;
import cylavan.gui.frametree.FrameNode;
import cylavan.util.update.Updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Main extends JDialog {

	private static final long serialVersionUID = -8735726482606819119L;

	public Main(JFrame parent, boolean modal){
		super(parent, modal);
		// The splash image label becomes the content pane; its BorderLayout lets the overlay panel
		// fill it.
		JLabel background = new JLabel(createImage());
		background.setLayout(new BorderLayout());
		setContentPane(background);
		
		JPanel panel = new JPanel();
	    // With no layout manager the labels are placed by absolute pixel positions, which must
	    // line up with the splash image.
	    panel.setLayout(null);
	    panel.setVisible(true);
	    // The panel is not opaque, so the image shows behind the labels.
	    panel.setOpaque(false);
	    panel.setBackground(new Color(0, 0, 0, 150));
	    
	    JLabel lblHeader = new JLabel("Please, select the project type:");
	    lblHeader.setFont(lblHeader.getFont().deriveFont(18f));
	    
	    JLabel lblType1 = new JLabel("3dLattice (3D lattices of nanoparticles)");
	    // Derived from the header's font, so both type labels share its family at 16 points.
	    lblType1.setFont(lblHeader.getFont().deriveFont(16f));
	    
	    JLabel lblType2 = new JLabel("iBeam (ion beam modified materials)");
	    lblType2.setFont(lblHeader.getFont().deriveFont(16f));
	    
	    Insets insets = panel.getInsets();
        Dimension size = lblHeader.getPreferredSize();
        lblHeader.setBounds(350 + insets.left, 200 + insets.top,
                     size.width, size.height);
        
        size = lblType1.getPreferredSize();
        lblType1.setBounds(400 + insets.left, 250 + insets.top,
                     size.width, size.height);
        
        size = lblType2.getPreferredSize();
        // This label gets 50 extra pixels of width and 20 of height beyond its preferred size,
        // enlarging its click area.
        lblType2.setBounds(400 + insets.left, 270 + insets.top,
                     size.width + 50, size.height + 20);
        
        panel.add(lblHeader);
        panel.add(lblType1);
        panel.add(lblType2);

        background.add(panel);
        
        lblType1.addMouseListener( new MouseAdapter(){
        	@Override
            public void mouseClicked(MouseEvent e) {
        		// The 3dLattice label sets id 2 and the iBeam label sets id 1.
        		CurrentExperiment.setIdExperimentType(2);
        		ControlPanel.createAndShowGUI();
        		Main.this.dispose();
            }
        });
        
        lblType2.addMouseListener( new MouseAdapter(){
        	@Override
            public void mouseClicked(MouseEvent e) {
        		CurrentExperiment.setIdExperimentType(1);
        		ControlPanel.createAndShowGUI();
        		Main.this.dispose();
            }
        });
        
        // Must come before pack, since Swing refuses to change decoration once the dialog is
        // displayable.
        setUndecorated(true);
        pack();
        setLocationRelativeTo(parent);    
        // The dialog is modal, so this call blocks until the dialog is closed.
        setVisible(true);
	}
	
	private ImageIcon createImage() {
        // The absolute resource path is resolved from the classpath root.
        return new ImageIcon(FrameNode.class.getResource("/cylavan/gui/images/splash.png"));
    }
	
	    public static void main(String[] args) {

        Updater.checkForUpdates();
        
        SwingUtilities.invokeLater( new Runnable() {
        	public void run() {
            JPanel panel = new JPanel() {
				private static final long serialVersionUID = -5440957510760913598L;

				@Override
                public Dimension getPreferredSize() {
                    return new Dimension(400, 400);
                }
            };
            panel.setBackground(Color.BLACK); 

            JFrame frame = new JFrame();
            frame.add(panel);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setBackground(Color.BLACK);        
            frame.pack();
            frame.setLocationRelativeTo(null);    
            // The frame is never shown here; it is the modal owner and centring reference, and
            // closing it exits the program.
            new Main(frame, true);
        	}
        });	
    }
	    	    
}
