package cylavan.gui.frametree;

import static org.junit.Assert.assertEquals;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.ConnectionManager;
import cylavan.gui.ControlPanel;
import cylavan.gui.Main;
import cylavan.gui.events.FrameManager;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
	static LinkedList<Object[]> settings = new LinkedList<>();
	static FrameTree frameTree;

	@BeforeClass
	public static void startProgram() throws Exception {
		folder = Files.createTempDirectory("frames").toFile();
		for (int i = 1; i <= 2; i++) {
			ShortProcessor sp = new ShortProcessor(60, 40);
			sp.set(3, 3, 100 * i);
			new FileSaver(new ImagePlus("f", sp)).saveAsTiff(new File(folder, "f" + i + ".tif").getPath());
		}
		CurrentExperiment.setIdExperimentType(2);
		CurrentExperiment.beginExperiment("frame tree test", folder.getPath());
		idExperiment = CurrentExperiment.getIdExperiment();
		// the window saves its split pane positions; the settings are put back as they were
		ResultSet rs = ConnectionManager.getConnection().createStatement().executeQuery("select * from setting");
		while (rs.next())
			settings.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3) });
		CurrentExperiment.setIdExperimentType(0);
		SwingUtilities.invokeLater(() -> new Main(new JFrame(), true));
		JLabel type = (JLabel) waitFor(FrameTreeTest::lattice);
		SwingUtilities.invokeAndWait(() -> type.dispatchEvent(new MouseEvent(type, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
		frameTree = (FrameTree) waitFor(() -> find(ControlPanel.getInstance(), FrameTree.class));
	}

	@AfterClass
	public static void removeProject() throws Exception {
		Connection conn = ConnectionManager.getConnection();
		conn.createStatement().execute("delete from setting");
		PreparedStatement insert = conn.prepareStatement("insert into setting values (?, ?, ?)");
		for (Object[] row : settings) {
			for (int i = 0; i < 3; i++)
				insert.setObject(i + 1, row[i]);
			insert.executeUpdate();
		}
		CurrentExperiment.deleteExperiment(idExperiment);
		for (File f : folder.listFiles())
			f.delete();
		folder.delete();
	}

	@Test
	public void aFrameChosenElsewhereIsTheOneTheIntensityRangeActsOn() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			FrameManager.fireFrameSelected("image strip", 2, null);
			assertEquals(2, frameTree.getCurrentFrameNo());
			assertEquals(200, frameTree.getRangeNavigator().getMaxValue(), 0);

			// with the frame's Rois node selected, the range still goes to the current frame
			frameTree.tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) frameNode(2).getChildAt(0)).getPath()));
			frameTree.getRangeNavigator().setMinMaxValue(5, 150);
		});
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
			int frameNo = frameTree.getCurrentFrameNo();
			frameTree.tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) frameNode(frameNo).getChildAt(0)).getPath()));
			ImagePlus drawn = new ImagePlus("drawn", new ShortProcessor(60, 40));
			drawn.setRoi(new Roi(5, 5, 10, 10));
			WindowManager.setTempCurrentImage(drawn);
			frameTree.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "save roi"));
			WindowManager.setTempCurrentImage(null);
			assertEquals(1, CurrentExperiment.getRoisForFrame(frameNo).size());
			assertEquals(1, frameNode(frameNo).getChildAt(0).getChildCount());
		});
	}

	private static DefaultMutableTreeNode frameNode(int frameNo) {
		return (DefaultMutableTreeNode) frameTree.rootNode.getChildAt(frameNo - 1);
	}

	private static Component lattice() {
		for (Window w : Window.getWindows())
			if (w instanceof Main && w.isShowing())
				for (Component c : all(w))
					if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).startsWith("3dLattice"))
						return c;
		return null;
	}

	private static Component find(Component c, Class<?> type) {
		for (Component found : all(c))
			if (type.isInstance(found))
				return found;
		return null;
	}

	private static LinkedList<Component> all(Component c) {
		LinkedList<Component> rv = new LinkedList<>();
		if (c == null)
			return rv;
		rv.add(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				rv.addAll(all(child));
		return rv;
	}

	private static Component waitFor(java.util.function.Supplier<Component> lookup) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Component c = lookup.get();
			if (c != null)
				return c;
			Thread.sleep(100);
		}
		throw new AssertionError("not shown in 30 s");
	}
}
