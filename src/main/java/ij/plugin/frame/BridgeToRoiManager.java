package ij.plugin.frame;

import ij.gui.Roi;

import java.util.List;

/**
 * Hands ROIs from the program to ImageJ's ROI Manager.
 */
public class BridgeToRoiManager {

	/**
	 * Adds every ROI to the ROI Manager, which is opened if it is not already.
	 */
	public static void addRoisToAll(List<Roi> rois) {
		// ROIs are added in list order; an empty list only opens the manager.
		RoiManager manager = RoiManager.getRoiManager();
		for (Roi roi : rois) {
			manager.addRoi(roi);
		}
	}
}
