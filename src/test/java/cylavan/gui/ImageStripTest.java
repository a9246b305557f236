/*
 * Builds a project of two frames, each with a fit-prefixed copy, and checks that the first image
 * in the to-fit strip is the first frame, told apart by its width. The project and its temporary
 * files are removed in finally.
 */
package cylavan.gui;

import static org.junit.Assert.assertEquals;

import cylavan.datamodel.CurrentExperiment;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Test;

public class ImageStripTest {

	@Test
	public void toFitStripShowsTheFirstFrameOnItsOwnImage() throws Exception {
		File folder = Files.createTempDirectory("frames").toFile();
		for (int i = 1; i <= 2; i++) {
			// Widths 40 × i make frame 1 40 pixels wide and frame 2 80 wide, so the shown width
			// tells which frame is displayed.
			ImagePlus imp = new ImagePlus("f", new ShortProcessor(40 * i, 30));
			new FileSaver(imp).saveAsTiff(new File(folder, "f" + i + ".tif").getPath());
			new FileSaver(imp).saveAsTiff(new File(folder, "fit_f" + i + ".tif").getPath());
		}
		CurrentExperiment.setIdExperimentType(2);
		CurrentExperiment.beginExperiment("to-fit strip test", folder.getPath());
		int idExperiment = CurrentExperiment.getIdExperiment();
		try {
			JScrollPane strip = (JScrollPane) new ImageStrip(ImageStrip.ImageStripType.TO_FIT).getImageStrip();
			// The strip's view is a panel whose first child is the control for the first frame.
			ImageControl shown = (ImageControl) ((JPanel) strip.getViewport().getView()).getComponent(0);
			assertEquals(40, shown.getOriginal().getWidth());
		} finally {
			CurrentExperiment.deleteExperiment(idExperiment);
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
		}
	}
}
