/*
 * Modal dialog that lists each stored palette as a button beside a preview of its colours;
 * clicking a button sets that palette as the experiment default and closes the dialog. Palettes
 * are read once, when it is constructed.
 */
package cylavan.gui;

import cylavan.algorithms.visualization.PaletteVisualization;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.DALService;
import cylavan.db.beans.Palette;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class PaletteChooserDialog extends JDialog {
	
	private static final long serialVersionUID = -2200896230844979133L;
	static Logger log = Logger.getLogger( "cylavan.gui.PaletteChooserDialog" );
	/**
	 * Number of palettes listed, used by showDialog for the height.
	 */
	private int _cnt = 0;

	public PaletteChooserDialog() {
		super(null, "Set default palette", Dialog.ModalityType.APPLICATION_MODAL);
		LinkedList<Palette> palettes = DALService.getPalettes();
		// Two columns, giving one row per palette: button, then preview.
		JPanel panel = new JPanel(new GridLayout(0, 2));		
		for( final Palette palette : palettes ) {
			JPanel palettePanel = new PaletteVisualization(DALService.getPaletteColors(palette.getPaletteName()));
			JButton btnSetDefault = new JButton("Set default: " + palette.getPaletteName());
			btnSetDefault.addActionListener(new ActionListener() {						
				@Override
				public void actionPerformed(ActionEvent e) {
					CurrentExperiment.setDefaultPalette(palette.getPaletteName());
					dispose();							
				}
			});
			panel.add(btnSetDefault);
			panel.add(palettePanel);
			_cnt++;
		}
		
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(panel, BorderLayout.CENTER);
	}
	
	public void showDialog() {
		// 80 pixels per palette: three palettes give 400 by 240.
		setSize(400, 80*_cnt);
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
