/*
 * A Swing window with a text area and a Run button; pressing Run sends the whole text as one
 * prepared statement over the connection from ConnectionManager, inside a manual transaction. The
 * constructor must create queryField and statusBar first, because runUpdateQuery reads the first
 * and writes its outcome to the second. A failure is logged, rolled back, and its message is shown
 * in the status bar.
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
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

/** This GUI allows for entering any sql statement in its input pane and the statement 
 * is then directly executed.
 */
public class SqlUpdatePane extends JFrame {
	static Logger log = Logger.getLogger("cylavan.gui.sql.SqlUpdatePane");

	private static final long serialVersionUID = 8615052258516395164L;
    JTextArea queryField;
    JLabel statusBar;
    
	/** Constructor **/
    public SqlUpdatePane(){
        super("Database Update Pane: enter/paste your sql update script and hit run.");
        // Closing disposes only this window, so a host application keeps running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(350, 200);

        JPanel p1 = new JPanel();
        p1.setLayout(new BorderLayout());
        // Fifty rows and zero columns only set the preferred size; the CENTER region stretches the
        // area to fill the panel.
        p1.add(queryField = new JTextArea(50 , 0),BorderLayout.CENTER);
        queryField.setText("");
        Font font = new Font("Courier New", Font.BOLD, 12);
        queryField.setFont(font);
        queryField.setForeground(Color.BLUE);

        JButton jbRun = new JButton("Run");
        jbRun.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                runUpdateQuery();
            }
        });
        
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new FlowLayout());
        toolbar.add(jbRun);

        p1.add(toolbar,BorderLayout.SOUTH);
        getContentPane().add(p1,BorderLayout.CENTER);

        getContentPane().add(statusBar = new JLabel("Ready."),BorderLayout.SOUTH);

    	// OR-ing with the current state adds maximization without clearing other state bits; the
    	// size set earlier applies when the window is restored.
    	this.setExtendedState(Frame.MAXIMIZED_BOTH | this.getExtendedState());
    }

    /** Run the sql statement entered **/
    private void runUpdateQuery() {
    	Connection conn = ConnectionManager.getConnection();
		PreparedStatement stat = null;
        try {
        	// With auto-commit off, the commit or rollback below decides the statement's effect as
        	// a unit.
        	conn.setAutoCommit(false);
			stat = conn.prepareStatement(queryField.getText());
			// The update count is ignored; JDBC throws SQLException if the text produces a result
			// set, such as a SELECT.
			stat.executeUpdate();
			conn.commit();
			conn.setAutoCommit(true);
			statusBar.setText("Script succesfully executed!");
        } catch (SQLException e) {
			log.error("Error in update script", e);
			e.printStackTrace();
			statusBar.setText("Error executing script:" + e.getMessage());
			try {
				conn.rollback();
				// Auto-commit is restored here too, so other users of the connection do not stay
				// in manual-commit mode after a failure.
				conn.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			// The connection is shared by the whole program and stays open; the statement is closed.
			try { if (stat != null) stat.close(); } catch (SQLException e) { e.printStackTrace(); }
		}
	}
    
    public static void main(String[] args) {
		SqlUpdatePane pane = new SqlUpdatePane();
		pane.setVisible(true);
	}
}
