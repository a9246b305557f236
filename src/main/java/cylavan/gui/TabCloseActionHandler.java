package cylavan.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTabbedPane;

/**
 * Close button of a tab: removes the tab by its title, since indexes shift as tabs are removed.
 */
public class TabCloseActionHandler implements ActionListener {

	private String _tabName;
	private JTabbedPane _tabbedPane;

	public TabCloseActionHandler(String tabName, JTabbedPane tabbedPane) {
		_tabName = tabName;
		_tabbedPane = tabbedPane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// -1 when no tab has this title, as on a repeated click. With duplicate titles, the first
		// one closes.
		int index = _tabbedPane.indexOfTab(_tabName);
		if (index >= 0) {
			_tabbedPane.removeTabAt(index);
		}
	}
}
