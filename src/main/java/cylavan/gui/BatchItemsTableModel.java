/*
 * Swing table model that keeps batch items in a list and shows each one as a row with four
 * columns: its 1-based order, model class name, algorithm names and parameter description. Adding
 * or removing an item fires a whole-table change event so attached views redraw. getRows hands
 * back the live list, so changes made through it fire no event.
 */
package cylavan.gui;

import cylavan.algorithms.optim.IOptimAlgorithm;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Model IOC for batch items panel table display
 *
 */
public class BatchItemsTableModel extends AbstractTableModel
{
	static Logger log = Logger.getLogger("cylavan.gui.BatchItemsTableModel");
	private static final long serialVersionUID = -595109696755513337L;
	ArrayList<BatchItem> _items = new ArrayList<BatchItem>();

	public void addBatchItem(BatchItem item)
	{
		_items.add(item);
		log.debug("added: " + item.paramsDesc + " name = " + item.params.getFullHashName() + "\n" +
		          item.params.toString());
		fireTableChanged(new TableModelEvent(this));
	}

	public void removeItem(int row)
	{
		// The row index comes from the view, and an index outside the list makes ArrayList throw
		// IndexOutOfBoundsException.
		_items.remove(row);
		fireTableChanged(new TableModelEvent(this));
	}

	public String getColumnName(int column)
	{
		String[] colNames = {"Ord", "Model", "Algorithm(s)", "Params"};
		return colNames[column];
	}

	public int getColumnCount() { return 4; }
	public int getRowCount() { return _items.size(); }

	public Object getValueAt(int row, int col)
	{
        BatchItem item = _items.get(row);
		// The order column is derived from the position, so row 0 shows 1.
		if(col == 0) return row+1;
		if(col == 1) return item.modelClassName;
		if(col == 2)
		{
			 String s = "";
			 for(Class<? extends IOptimAlgorithm> alg : item.algorithms)
			 {
				try {
					// Each algorithm class is instantiated through its no-argument constructor
					// just to read its name, and each name is followed by a space, so two
					// algorithms "A" and "B" give "A B ". If an instantiation fails, its stack
					// trace is printed and that name is left out.
					s += alg.newInstance().getName() + " ";
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			 }
			 return s;
		}
		else
		if(col == 3) return item.paramsDesc;
		
		// Any column outside 0 to 3 shows "?".
		return "?";
    }

	public ArrayList<BatchItem> getRows()
	{
		return _items;
	}
	
}
