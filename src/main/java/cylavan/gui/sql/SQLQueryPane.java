/*
 * A window where a user types any SQL query and runs it over the shared connection of
 * ConnectionManager, the returned rows shown in a table. The constructor lays out the text area
 * and Run button above the result table in a split, with a status label below; Run calls runQuery,
 * which on success swaps in a new table model and on failure puts the error text in the status
 * label.
 */
package cylavan.gui.sql;

import cylavan.db.ConnectionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

/** This GUI allows for entering any sql query in its input pane; the query is executed as
 * written and the rows it returns are shown in a table.
 */
public class SQLQueryPane extends JFrame {
	static Logger log = Logger.getLogger("cylavan.gui.sql.SQLQueryPane");

	private static final long serialVersionUID = -3184502207742981593L;
	JTextArea queryField;
	JTable resultTable;
	JLabel statusBar;

	/** Constructor **/
	public SQLQueryPane(){
		super("Database Query Pane: enter/paste your sql query and hit run.");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(350, 200);

		JPanel p1 = new JPanel();
		p1.setLayout(new BorderLayout());
		// Ten rows high; width 0 leaves the width to the layout.
		queryField = new JTextArea(10, 0);
		queryField.setText("");
		Font font = new Font("Courier New", Font.BOLD, 12);
		queryField.setFont(font);
		queryField.setForeground(Color.BLUE);

		JButton jbRun = new JButton("Run");
		jbRun.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				runQuery();
			}
		});

		JPanel toolbar = new JPanel();
		toolbar.setLayout(new FlowLayout());
		toolbar.add(jbRun);

		JPanel queryPanel = new JPanel(new BorderLayout());
		queryPanel.add(new JScrollPane(queryField), BorderLayout.CENTER);
		queryPanel.add(toolbar, BorderLayout.SOUTH);

		resultTable = new JTable();
		// Vertical split: query and Run button above, results below.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, queryPanel, new JScrollPane(resultTable));
		p1.add(split, BorderLayout.CENTER);
		getContentPane().add(p1, BorderLayout.CENTER);

		getContentPane().add(statusBar = new JLabel("Ready."), BorderLayout.SOUTH);

		// OR-ing with the current state maximizes both ways while keeping its other bits; the
		// setSize above then only shows when the window is restored.
		this.setExtendedState(Frame.MAXIMIZED_BOTH | this.getExtendedState());
	}

	/** Run the sql query entered and show its rows **/
	private void runQuery() {
		Connection conn = ConnectionManager.getConnection();
		// The text runs as typed; a statement that returns no result set, such as an update, makes
		// executeQuery throw SQLException, and the message lands in the status bar.
		try (PreparedStatement stat = conn.prepareStatement(queryField.getText());
				ResultSet rs = stat.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			// A fresh model on each run, so columns of the previous query do not linger; the old
			// rows stay shown until this one is complete.
			DefaultTableModel model = new DefaultTableModel();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Column labels honour aliases, so select x as y shows y; JDBC columns count from
				// 1, hence row[i - 1] below.
				model.addColumn(md.getColumnLabel(i));
			}
			while (rs.next()) {
				Object[] row = new Object[md.getColumnCount()];
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row[i - 1] = rs.getObject(i);
				}
				model.addRow(row);
			}
			resultTable.setModel(model);
			// An empty result shows the headers only and "Query returned 0 row(s)."
			statusBar.setText("Query returned " + model.getRowCount() + " row(s).");
		} catch (SQLException e) {
			log.error("Error in query", e);
			e.printStackTrace();
			statusBar.setText("Error executing query:" + e.getMessage());
		}
	}
}
