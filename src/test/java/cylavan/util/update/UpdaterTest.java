package cylavan.util.update;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.junit.Test;

public class UpdaterTest {

	@Test
	public void offersTheHistoryOnlyForANewerVersion() throws Exception {
		File page = File.createTempFile("versions", ".html");
		page.deleteOnExit();
		// Read when Updater is loaded, so it is set before the first use of the class.
		System.setProperty("cylavan.versionURL", page.toURI().toString());

		Files.writeString(page.toPath(), "<h2>0.6.0</h2><div type=\"history\">same</div>");
		// A page whose version is not newer opens no dialog.
		assertNull(historyShownByCheck());

		Files.writeString(page.toPath(), "<h2>0.6.1</h2><div type=\"history\">newer fixes</div>");
		String shown = historyShownByCheck();
		assertTrue(shown != null && shown.contains("newer fixes"));
	}

	/** Runs the check, closing the update dialog it opens; returns the text the dialog showed, or null. */
	private static String historyShownByCheck() {
		final String[] shown = new String[1];
		// A Swing timer checks every 100 ms on the event thread, reads the dialog's text and
		// closes the dialog.
		Timer closer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof UpdateInfoDialog && w.isVisible()) {
					// Content pane child 0, then its child 1, is the scroll pane holding the
					// history text.
					Container pane = (Container) ((Container) ((UpdateInfoDialog) w).getContentPane().getComponent(0)).getComponent(1);
					shown[0] = ((JEditorPane) ((JScrollPane) pane).getViewport().getView()).getText();
					w.dispose();
				}
		});
		closer.start();
		Updater.checkForUpdates();
		// Stopped so it cannot close a dialog opened by a later check.
		closer.stop();
		return shown[0];
	}
}
