/*
 * Titled panel that pairs two ValueNavigator controls for the lower and upper ends of a range,
 * both bounded by the given min and max. The panel listens to both and re-broadcasts any change to
 * its own listeners with itself as the source, and listeners then read the values through the
 * getters.
 */
package cylavan.gui;

import java.awt.FlowLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RangeNavigator extends JPanel implements ChangeListener {
	private static final long serialVersionUID = 1443537080437965298L;
	private ValueNavigator _min;
	private ValueNavigator _max;
	private LinkedList<ChangeListener> _listeners;
	
	public RangeNavigator(String title, double min, double max, boolean roundToInt) {

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	
		// The two controls start at the two ends of the range and share the same bounds.
		_min = new ValueNavigator(min, min, max, roundToInt, this);
		_max = new ValueNavigator(max, min, max, roundToInt, this);
		
		row.add(_min);
		row.add(new JLabel(" - "));
		row.add(_max);
		
		add(row);
		
		setBorder(BorderFactory.createTitledBorder(title));
		_listeners = new LinkedList<ChangeListener>();	
	}
	
	public void setMinMaxValue(double min, double max) {
		_min.setValue(min);
		_max.setValue(max);
	}
	
	public void setMinMaxThresholds(double lower, double lowerMin, double lowerMax, 
			double upper, double upperMin, double upperMax) {
		_min.setMinMax(lower, lowerMin, lowerMax);
		_max.setMinMax(upper, upperMin, upperMax);
	}
	
	public double[] getMinMaxValue() {
		// Order is [lower, upper].
		return new double[]{_min.getValue(), _max.getValue()};
	}
	
	public double getMinValue() {
		return _min.getValue();
	}
	
	public double getMaxValue() {
		return _max.getValue();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		for( ChangeListener l : _listeners) {
			// The event's source is this panel, so listeners cannot tell which end changed.
			l.stateChanged(new ChangeEvent(this));
		}
	}
	
	public void addChangeListener(ChangeListener l) {
		// Duplicates are kept, so a listener added twice is notified twice.
		_listeners.addLast(l);
	}	
}
