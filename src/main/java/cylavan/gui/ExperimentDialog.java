/*
 * Modal dialog that creates a new project or updates the current one from a name and a set of TIF
 * images. The images are picked in a file chooser and kept in _images until Save is pressed. Save
 * copies them into the project's images folder, which is new and timestamped for an insert and the
 * existing folder for an update. It then starts or updates CurrentExperiment and reloads the
 * strips in ControlPanel. In insert mode the chooser opens during construction, while in update
 * mode an Add button opens it.
 */
package cylavan.gui;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.beans.Experiment;
import cylavan.util.S;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

public class ExperimentDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	static Logger log = Logger.getLogger("cylavan.gui.ExperimentDialog");

	private JTextField txtExpName;
	private JPanel panel;
	/**
	 * Holds the files chosen in the chooser or passed to the constructor, and is null after a
	 * cancelled selection.
	 */
	private File [] _images;
	private int _actionType;
	public static int ACTION_TYPE_INSERT = 1;
	public static int ACTION_TYPE_UPDATE = 2;

	public ExperimentDialog(int actionType)
	{
		// With no owner and application modality, other windows stay blocked until the dialog is
		// disposed.
		super(null, "Set project settings", Dialog.ModalityType.APPLICATION_MODAL);
		_actionType = actionType;

		txtExpName = new JTextField("My project");

		// Zero rows lets the grid grow as label and field pairs are added.
		panel = new JPanel(new GridLayout(0,2));
		panel.add(new JLabel("Project name"));
		panel.add(txtExpName);

		if(actionType == ACTION_TYPE_UPDATE)
		{
			final JButton btnAddMoreImages = new JButton("Add");
			btnAddMoreImages.addActionListener(
				new ActionListener()
				{
                	public void actionPerformed(ActionEvent e)
					{
						selectImageFiles();						
					}
				}
			);
            panel.add(new JLabel("Add more images"));
			panel.add(btnAddMoreImages);
		}
		else //case when inserting an entity, so make a user select at least one image -- we don't want experiments with no
		{	//images associated with them
			// Any action type other than UPDATE opens the chooser here, before the dialog is
			// shown, but only INSERT takes the insert path on Save.
			selectImageFiles();
		}

		JButton btnNewExp = new JButton("Save");

		btnNewExp.addActionListener(this);

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(panel, BorderLayout.CENTER);
		cp.add(btnNewExp, BorderLayout.SOUTH);
	}


	private void selectImageFiles()
	{
		JFileChooser fileChooser = new JFileChooser();

		fileChooser.setCurrentDirectory(new File(S.getAppFolder()));

		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle("Please select project images (one or multiple)");

		javax.swing.filechooser.FileFilter tifFilter = new javax.swing.filechooser.FileFilter()
		{
			public String getDescription()
			{
				return "TIF files";
			}

			public boolean accept(File pathname)
			{
				if(pathname.isDirectory())
					return true;

				// The suffix test ignores case, and directories are accepted so the user can
				// browse into them.
				if(pathname.getName().toLowerCase().endsWith(".tif"))
					return true;

				return false;
			}
		};

		// Removing the accept-all filter leaves the TIF filter as the only choice.
		fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
		fileChooser.setFileFilter(tifFilter);

		int retval = fileChooser.showOpenDialog(this);

		if(retval == JFileChooser.APPROVE_OPTION)
			_images = fileChooser.getSelectedFiles();
		else
        {   _images = null;
            S.reportError("No images chosen :(.");
        }
	}




	private String makeProjectImagesFolderName(String projName)
	{
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
		LocalDateTime now = LocalDateTime.now();
		// The regex removes whitespace, '|' and non-breaking spaces, so "My project" becomes the
		// folder Myproject_yyyy_MM_dd_HH_mm_ss/images under the projects folder.
		return S.getRelativeProjectsFolder() + File.separator + projName.replaceAll("[\\s|\\u00A0]+", "") + "_"
				+ dtf.format(now) + File.separator + "images";
	}



	public void actionPerformed(ActionEvent e)
	{
		// The dialog closes first, and its field values stay readable for the rest of the handler.
		dispose();

		String projectImagesFolderName;

		if(_actionType == ACTION_TYPE_INSERT)
			projectImagesFolderName = makeProjectImagesFolderName(txtExpName.getText());
		else //update
			projectImagesFolderName = CurrentExperiment.getExperiment().getImagesFolderName(); //TODO: what if project images weren't originally set?!


		try
		{
			// With no images, copying is skipped but the experiment is still started or updated.
			if(_images != null && _images.length > 0)
			{
				File theDir = new File(projectImagesFolderName);
				if (!theDir.exists())
				{
					// If the folder cannot be created, the whole save stops before the experiment
					// is touched.
					boolean result = theDir.mkdirs();
					if (!result)
					{
						JOptionPane.showMessageDialog(null, "Cannot create project images folder: " + projectImagesFolderName,
								"Error",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					else
						ControlPanel.addStatusMessage("Created project images folder: " + projectImagesFolderName);
				}

				for (int i = 0; i < _images.length; i++)
				{
					//copy every file with the original file name
					File dest = new File(projectImagesFolderName + File.separator + _images[i].getName());

					ControlPanel.addStatusMessage("Copying " + _images[i].getAbsolutePath() + " to " + dest.getAbsolutePath() + " ...");
					// A failed copy only leaves out the success message, and the loop goes on with
					// the next file.
					if (S.copyFileUsingStream(_images[i], dest))
						ControlPanel.addStatusMessage("Success!");
				}
			}

		} catch (Exception exc)
		{
			log.error(exc);
			S.reportError(exc);
			return;
		}

		if(_actionType == ACTION_TYPE_INSERT)
		{
			ControlPanel.addStatusMessage("Setting up, please wait...");
			try
			{
				CurrentExperiment.beginExperiment(txtExpName.getText(), projectImagesFolderName);
			}
			catch(Exception exc)
			{
				log.error(exc);
				S.reportError(exc);
				return;
			}

		}
		else
		{
			ControlPanel.addStatusMessage("Updating existing project, please wait...");
			try
			{
				CurrentExperiment.updateCurrentExperiment(txtExpName.getText(), _images);
			}
			catch(Exception exc)
			{
				log.error(exc);
				S.reportError(exc);
				return;
			}
		}

		// Runs only when creating or updating the experiment succeeded.
		ControlPanel.getInstance().loadStrips();
		ControlPanel.getInstance().pushOrigImage(1); //load orig image of first strip
	}



	private void setupFormValues(String expName, String imagesFolder)
	{
		txtExpName.setText(expName);
	}


	public ExperimentDialog(Experiment experiment)
	{
		// Delegating to the update constructor adds the Add button without opening the chooser,
		// and the name field is then filled from the experiment.
		this(ACTION_TYPE_UPDATE);

		setupFormValues(experiment.getExperimentName(), experiment.getImagesFolderName());
	}


	public ExperimentDialog(File[] images, int actionType)
	{
		// In insert mode this opens the chooser first, and the images passed in then replace
		// whatever was picked there.
		this(actionType);

		_images = images;
	}


	public void showDialog()
	{
		// The size is fixed and the dialog is centred on screen, and because it is modal,
		// setVisible returns only after it is disposed.
		setSize(400,150);
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
