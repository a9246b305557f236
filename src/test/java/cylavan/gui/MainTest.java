/*
 * Starts the program from its splash window and checks that choosing a type opens the project most
 * recently made for that type. It also provides helpers that other GUI tests share: saving and
 * restoring the setting table, finding the type label, searching component trees, and polling
 * until a component appears. The window is built on the Swing event thread while the test thread
 * polls for it.
 */
package cylavan.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cylavan.datamodel.CurrentExperiment;
import cylavan.db.ConnectionManager;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainTest {

	@Test
	public void pickingATypeOnTheSplashOpensTheLastProject() throws Exception {
		File folder = Files.createTempDirectory("frames").toFile();
		for (int i = 1; i <= 2; i++)
			new FileSaver(new ImagePlus("f", new ShortProcessor(60, 40))).saveAsTiff(new File(folder, "f" + i + ".tif").getPath());
		CurrentExperiment.setIdExperimentType(2);
		CurrentExperiment.beginExperiment("start test", folder.getPath());
		int idExperiment = CurrentExperiment.getIdExperiment();
		// The setting table is copied before the window opens, because the window writes its own
		// settings.
		LinkedList<Object[]> settings = saveSettings();
		try {
			// Set to 0 so the type has to come from the click; the check at the end expects 2, the
			// type of the project made above.
			CurrentExperiment.setIdExperimentType(0);
			SwingUtilities.invokeLater(() -> new Main(new JFrame(), true));
			JLabel type = (JLabel) waitFor(MainTest::lattice);
			// A single synthetic click at (5, 5), dispatched on the event thread.
			SwingUtilities.invokeAndWait(() -> type.dispatchEvent(new MouseEvent(type, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
			// The status area and the frame tree appearing show that the project has been loaded.
			JTextArea status = (JTextArea) waitFor(() -> find(ControlPanel.getInstance(), JTextArea.class, null));
			waitFor(() -> find(ControlPanel.getInstance(), cylavan.gui.frametree.FrameTree.class, null));

			assertEquals(2, CurrentExperiment.getIdExperimentType());
			assertEquals(idExperiment, CurrentExperiment.getIdExperiment());
			assertEquals(2, CurrentExperiment.getFrameCount());
			assertTrue(status.getText(), status.getText().contains("Database version is:1"));
			assertTrue(((JFrame) SwingUtilities.getWindowAncestor(ControlPanel.getInstance())).getTitle().contains("Project: start test"));
		} finally {
			restoreSettings(settings);
			CurrentExperiment.deleteExperiment(idExperiment);
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
		}
	}

	/** The window saves its split pane positions; the settings are put back as they were. */
	public static LinkedList<Object[]> saveSettings() throws SQLException {
		LinkedList<Object[]> settings = new LinkedList<>();
		// Copies every row of the setting table as its first three columns.
		ResultSet rs = ConnectionManager.getConnection().createStatement().executeQuery("select * from setting");
		while (rs.next())
			settings.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3) });
		return settings;
	}

	public static void restoreSettings(LinkedList<Object[]> settings) throws SQLException {
		Connection conn = ConnectionManager.getConnection();
		// Clears the table and then reinserts each saved row, so settings the window added or
		// changed are dropped.
		conn.createStatement().execute("delete from setting");
		PreparedStatement insert = conn.prepareStatement("insert into setting values (?, ?, ?)");
		for (Object[] row : settings) {
			for (int i = 0; i < 3; i++)
				insert.setObject(i + 1, row[i]);
			insert.executeUpdate();
		}
	}

	public static Component lattice() {
		for (Window w : Window.getWindows())
			if (w instanceof Main && w.isShowing())
				return find(w, JLabel.class, "3dLattice");
		return null;
	}

	public static Component find(Component c, Class<?> type, String textStart) {
		if (c == null)
			return null;
		// A non-null textStart casts the component to JLabel, so it may only be passed with a
		// label type; null text reads as "null".
		if (type.isInstance(c) && (textStart == null || String.valueOf(((JLabel) c).getText()).startsWith(textStart)))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, type, textStart);
				if (found != null)
					return found;
			}
		return null;
	}

	public static Component waitFor(java.util.function.Supplier<Component> lookup) throws InterruptedException {
		// 300 tries, 100 ms apart, gives up after 30 s.
		for (int i = 0; i < 300; i++) {
			Component c = lookup.get();
			if (c != null)
				return c;
			Thread.sleep(100);
		}
		throw new AssertionError("not shown in 30 s");
	}
}
