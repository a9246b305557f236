package cylavan.db;

import cylavan.util.S;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds the one database connection the program shares, opened with the url, user and password of
 * the settings file (db.properties in the program folder).
 */
public class ConnectionManager {

	static Logger log = Logger.getLogger("cylavan.db.ConnectionManager");

	/**
	 * Shared by every caller and reused across calls; null until init succeeds.
	 */
	private static Connection conn;

	/**
	 * Reads the settings file and connects, closing any connection opened before.
	 */
	public static void init() {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(S.getDbPropertiesAbsFileName())) {
			props.load(in);
			if (conn != null)
				conn.close();
			// conn is cleared before reconnecting, so a failed getConnection leaves null rather
			// than the closed connection, and getConnection will try init again on its next call.
			conn = null;
			conn = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
		} catch (IOException | SQLException e) {
			log.error("Cannot connect to the database of " + S.getDbPropertiesAbsFileName(), e);
		}
	}

	/**
	 * Connects first when not connected yet; null when the database cannot be reached.
	 */
	public static Connection getConnection() {
		if (conn == null)
			init();
		return conn;
	}
}
