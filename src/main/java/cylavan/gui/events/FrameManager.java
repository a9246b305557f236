package cylavan.gui.events;

import ij.gui.Roi;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Passes a frame selection to every registered listener, the source included (FrameTree relies on
 * hearing its own selections), in the order the listeners registered.
 */
public class FrameManager {

	static Logger log = Logger.getLogger("cylavan.gui.events.FrameManager");

	/**
	 * Static, so listeners stay registered for the life of the program. Nothing removes them, and
	 * a listener added twice hears each selection twice.
	 */
	private static List<IFrameListener> _listeners = new ArrayList<IFrameListener>();

	public static void addFrameListener(IFrameListener listener) {
		_listeners.add(listener);
	}

	public static void fireFrameSelected(Object source, int frameNo, List<Roi> rois) {
		log.debug("Frame " + frameNo + " selected by " + source);
		for (IFrameListener listener : _listeners) {
			listener.frameSelected(source, frameNo, rois);
		}
	}
}
