/*
 * Starts the program once for the whole class, on a two-frame project, and works its frame tree
 * through Swing calls. The static fields hold the project, the saved settings and the tree, and
 * the tests share them. Which frame is current depends on the tests that ran before, so the second
 * test uses whatever frame is current. removeProject restores the settings and deletes the project
 * and its files.
 */
package cylavan.gui.frametree;

import static org.junit.Assert.assertEquals;

import cylavan.datamodel.CurrentExperiment;
import cylavan.gui.ControlPanel;
import cylavan.gui.Main;
import cylavan.gui.MainTest;
import cylavan.gui.events.FrameManager;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program from the splash on a project of two frames and works the frame tree.
 */
public class FrameTreeTest {

	static File folder;
	static int idExperiment;
	static LinkedList<Object[]> settings;
	static FrameTree frameTree;

	@BeforeClass
	public static void startProgram() throws Exception {
		folder = Files.createTempDirectory("frames").toFile();
		for (int i = 1; i <= 2; i++) {
			ShortProcessor sp = new ShortProcessor(60, 40);
			// Pixel (3, 3) is 100 × i, so frame 1 has maximum intensity 100 and frame 2 has 200.
			sp.set(3, 3, 100 * i);
			new FileSaver(new ImagePlus("f", sp)).saveAsTiff(new File(folder, "f" + i + ".tif").getPath());
		}
		CurrentExperiment.setIdExperimentType(2);
		CurrentExperiment.beginExperiment("frame tree test", folder.getPath());
		idExperiment = CurrentExperiment.getIdExperiment();
		// Saved before the window opens, because the window writes its own settings.
		settings = MainTest.saveSettings();
		CurrentExperiment.setIdExperimentType(0);
		SwingUtilities.invokeLater(() -> new Main(new JFrame(), true));
		JLabel type = (JLabel) MainTest.waitFor(MainTest::lattice);
		SwingUtilities.invokeAndWait(() -> type.dispatchEvent(new MouseEvent(type, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		frameTree = (FrameTree) MainTest.waitFor(() -> MainTest.find(ControlPanel.getInstance(), FrameTree.class, null));
	}

	@AfterClass
	public static void removeProject() throws Exception {
		MainTest.restoreSettings(settings);
		CurrentExperiment.deleteExperiment(idExperiment);
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
	}

	@Test
	public void aFrameChosenElsewhereIsTheOneTheIntensityRangeActsOn() throws Exception {
		// The tree and its listeners are Swing objects, so the selection and the range change run
		// on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			// The selection comes from a source other than the tree, and the tree must still
			// follow it to frame 2.
			FrameManager.fireFrameSelected("image strip", 2, null);
			assertEquals(2, frameTree.getCurrentFrameNo());
			// 200 is frame 2's brightest pixel.
			assertEquals(200, frameTree.getRangeNavigator().getMaxValue(), 0);

			// with the frame's Rois node selected, the range still goes to the current frame
			frameTree.tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) frameNode(2).getChildAt(0)).getPath()));
			frameTree.getRangeNavigator().setMinMaxValue(5, 150);
		});
		// The range reaches frame 2 even with the Rois node selected, and frame 1 keeps its own
		// maximum of 100.
		assertEquals(5, CurrentExperiment.getFrame(2).getMinIntensity());
		assertEquals(150, CurrentExperiment.getFrame(2).getMaxIntensity());
		assertEquals(100, CurrentExperiment.getFrame(1).getMaxIntensity());

		// a finished fit reloads the tree; the frame stays current
		SwingUtilities.invokeAndWait(() -> frameTree.reloadTree());
		assertEquals(2, frameTree.getCurrentFrameNo());
	}

	@Test
	public void aRoiSavedWithTheRoisNodeSelectedGoesToTheCurrentFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The current frame is whichever one the earlier test left selected.
			int frameNo = frameTree.getCurrentFrameNo();
			frameTree.tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) frameNode(frameNo).getChildAt(0)).getPath()));
			ImagePlus drawn = new ImagePlus("drawn", new ShortProcessor(60, 40));
			drawn.setRoi(new Roi(5, 5, 10, 10));
			// The save action takes its ROI from ImageJ's current image, so the drawn image is
			// made current for the call and cleared after it.
			WindowManager.setTempCurrentImage(drawn);
			frameTree.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "save roi"));
			WindowManager.setTempCurrentImage(null);
			assertEquals(1, CurrentExperiment.getRoisForFrame(frameNo).size());
			// The Rois node gets a child for the new ROI without a tree reload.
			assertEquals(1, frameNode(frameNo).getChildAt(0).getChildCount());
		});
	}

	private static DefaultMutableTreeNode frameNode(int frameNo) {
		// Frame nodes are children of the root in frame order, so frame n is at index n − 1.
		return (DefaultMutableTreeNode) frameTree.rootNode.getChildAt(frameNo - 1);
	}
}
