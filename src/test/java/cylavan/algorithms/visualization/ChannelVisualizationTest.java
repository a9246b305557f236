/*
 * Checks that ChannelVisualization gives every column the same error value when a LinearModel is
 * fitted to a uniform, non-square frame with no ROI. The test saves the frame as TIFFs in a
 * temporary folder and gives the static status pane a fresh text area. It then starts an
 * experiment on that folder and builds the model from the to-fit frame. A finally block removes
 * the experiment row and the files.
 */
package cylavan.algorithms.visualization;

import static org.junit.Assert.assertEquals;

import cylavan.algorithms.models.linear.LinearModel;
import cylavan.datamodel.CurrentExperiment;
import cylavan.db.ConnectionManager;
import cylavan.gui.ControlPanel;
import cylavan.matlib.Matrix;
import cylavan.util.S;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.process.ShortProcessor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.PreparedStatement;

import javax.swing.JTextArea;

import org.junit.Test;

public class ChannelVisualizationTest {

	@Test
	public void withoutRoiEveryColumnOfANonSquareImageWeighsTheSame() throws Exception {
		// a 320x240 frame of 4s, saved as the image and its to-fit copy
		File folder = Files.createTempDirectory("channel").toFile();
		ShortProcessor sp = new ShortProcessor(320, 240);
		sp.set(4);
		for (String name : new String[] { "a.tif", "fit_a.tif" })
			new FileSaver(new ImagePlus(name, sp)).saveAsTiff(new File(folder, name).getPath());
		// Status messages go to ControlPanel's static txtStatus, so it is set by reflection and no
		// control panel has to be built.
		Field status = ControlPanel.class.getDeclaredField("txtStatus");
		status.setAccessible(true);
		status.set(null, new JTextArea());
		CurrentExperiment.setIdExperimentType(1);
		CurrentExperiment.beginExperiment("channel test", folder.getPath());
		try {
			// as the result node's "Channel vis" item does; a = 0 draws the fit flat at the last pixel
			ImagePlus ip = new Opener().openImage(CurrentExperiment.getFrameToFitAbsFilename(1));
			LinearModel model = new LinearModel();
			model.init(model.getNewParamsInstance(3, 0, 0), new Matrix(ip.getProcessor()), S.getProbeMatrixForImage(ip, 3, null));
			// Each column is expected to hold sqrt(800 * 2) = 40, within 1e-6.
			ChannelVisualization vis = new ChannelVisualization(model, new double[] { 0, 1 }, "test", 1);

			// |sqrt(4) - 4| on each of 800 rows
			for (int col = 0; col < vis.errCols.size(); col++)
				assertEquals("column " + col, Math.sqrt(800 * 2), vis.errCols.getQuick(col), 1e-6);
		} finally {
			// Because this runs in finally, the experiment row is deleted even when an assertion
			// fails.
			PreparedStatement delete = ConnectionManager.getConnection().prepareStatement("delete from experiment where id_experiment = ?");
			delete.setInt(1, CurrentExperiment.getIdExperiment());
			delete.executeUpdate();
			// The files go first because File.delete removes a directory only when it is empty.
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
		}
	}
}
