/*
 * Reacts to frame selections: when the control panel has no last image it pushes the selected
 * frame's original, and any ROIs given are handed to the ROI manager bridge.
 */
package cylavan.gui;

import cylavan.gui.events.FrameManager;
import cylavan.gui.events.IFrameListener;

import ij.gui.Roi;
import ij.plugin.frame.BridgeToRoiManager;

import java.util.List;

import org.apache.log4j.Logger;

public class SelectedFrameStrip implements IFrameListener {

	static Logger log = Logger.getLogger("cylavan.gui.SelectedFrameStrip");
	
	public SelectedFrameStrip(ImageStrip imageStrip) {
		FrameManager.addFrameListener(this);
	}

	public void frameSelected(int frameNo) {
		if( ControlPanel.getInstance().getLastImage() == null ) {
			// Only the first selection pushes an image; later ones leave the shown image alone.
			ControlPanel.getInstance().pushOrigImage(frameNo);
		}
	}

	@Override
	public void frameSelected(Object source, int frameNo, List<Roi> rois) {
		frameSelected(frameNo);
		if( rois != null) {
			BridgeToRoiManager.addRoisToAll(rois);
		}
	}
}
