/*
 * Shows release notes as HTML in a modal window that offers to update or cancel. The constructor
 * builds the widgets through getGui and then fills the pane. Update starts a separate updater
 * process and ends this program, while Cancel only disposes the window.
 */
package cylavan.util.update;

import cylavan.util.S;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UpdateInfoDialog extends JDialog {
	private static final long	serialVersionUID	= -5414189104606043717L;
	
	private JEditorPane			infoPane;
	private JScrollPane			scp;
	private JButton				ok, cancel;
	private JPanel				pan1, pan2;
	
	public UpdateInfoDialog(String info) {
		// A null owner with application modality blocks every other window of the program until
		// this one closes.
		super(null, "New update found", Dialog.ModalityType.APPLICATION_MODAL);
		
		Container cp = this.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(getGui(), BorderLayout.CENTER);
		
		// infoPane exists only after getGui has run, so this call must follow it.
		infoPane.setText(info);
	}
	
	public void showDialog() {
		this.setSize(400, 300);
		this.setLocationRelativeTo(null);
		// Because the dialog is modal, this call returns only after the window is disposed.
		this.setVisible(true);
	}
	
	private JPanel getGui() {
		pan1 = new JPanel();
		pan1.setLayout(new BorderLayout());
		
		infoPane = new JEditorPane();
		infoPane.setContentType("text/html");
		scp = new JScrollPane();
		scp.setViewportView(infoPane);
		
		pan2 = new JPanel();
		pan2.setLayout(new FlowLayout());
		ok = new JButton("Update");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pan2.add(ok);
		pan2.add(cancel);
		
		pan1.add(pan2, BorderLayout.SOUTH);
		pan1.add(scp, BorderLayout.CENTER);
		return pan1;
	}
	
	private void update() {
		// Runs updater.jar in a new JVM, with ./lib under the current working directory as its
		// working directory.
		String[] run = { "java", "-jar", "updater.jar" };
		File f = new File("./lib/");
		
		try {
			S.out(f.getCanonicalPath());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			Runtime.getRuntime().exec(run, null, f);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// If the process cannot start, the dialog stays open so the user can retry or cancel.
			JOptionPane.showMessageDialog(this, "Could not start the updater: " + ex.getMessage(), "Update", JOptionPane.ERROR_MESSAGE);
			return;
		}
		System.exit(0);
	}
	
}
