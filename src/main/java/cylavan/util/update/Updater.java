/*
 * Downloads a remote versions page, compares its first h2 text with a fixed current version, and
 * opens UpdateInfoDialog with the history section if the remote version is newer. getLatestVersion
 * always refetches into the shared _data field, which getWhatsNew then reuses. Any failure is
 * printed and otherwise ignored.
 */
package cylavan.util.update;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class Updater {
	static Logger log = Logger.getLogger("cylavan.util.update");
	
	private static final String	versionURL	= System.getProperty("cylavan.versionURL", "http://releases.example/g_releases/versions.html");
	private static String		_data;
	
	public static String getLatestVersion() throws Exception {
		_data = getData(versionURL);
		// A missing tag makes indexOf return -1 and substring throw, which checkForUpdates
		// catches.
		return _data.substring(_data.indexOf("<h2>") + 4, _data.indexOf("</h2>"));
	}
	
	public static String getWhatsNew() throws Exception {
		if (_data == null) {
			_data = getData(versionURL);
		}
		String token1 = "<div type=\"history\">", token2 = "</div>";
		// The end is the first </div> anywhere in the page.
		return _data.substring(_data.indexOf(token1) + token1.length(), _data.indexOf(token2));
	}
	
	private static String getData(String address) throws Exception {
		URL url = new URL(address);
		try (InputStreamReader html = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			int c = 0;
			StringBuffer buffer = new StringBuffer("");
			while (c != -1) {
				c = html.read();
				if (c != -1) {
					buffer.append((char) c);
				}
			}
			return buffer.toString();
		}
	}
	
	public static void checkForUpdates() {
		try {
			log.debug("Checking for updates...");
			
			String latest = getLatestVersion();
			
			String[] latestParts = latest.split("\\.");
			// split drops the trailing empty string, giving the parts 0, 6 and 0.
			String[] currParts = "0.6.0.".split("\\.");
			long currVer = 0, latestVer = 0;
			
			// each version part occupies three decimal digits of the combined number; a part that
			// the shorter version lacks counts as 0
			int parts = Math.max(latestParts.length, currParts.length);
			for (int i = 0; i < parts; i++) {
				// For example, latest 0.7.1 gives 7*10^3 + 1 = 7001, which beats 6000, so the
				// dialog is offered.
				currVer += (i < currParts.length ? Integer.parseInt(currParts[i]) : 0) * Math.pow(10, (parts - i - 1) * 3);
				latestVer += (i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0) * Math.pow(10, (parts - i - 1) * 3);
			}
			
			log.debug("curr = " + currVer + " latest = " + latestVer);
			
			if (latestVer > currVer) {
				log.debug("Offering download");
				new UpdateInfoDialog(getWhatsNew()).showDialog();
			}
			else {
				log.debug("App is up to date.");
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		checkForUpdates();
	}
}
