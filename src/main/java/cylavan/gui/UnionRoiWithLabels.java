package cylavan.gui;

import ij.gui.Roi;
import ij.gui.ShapeRoi;

import java.util.LinkedList;

/* Union of all the ROIs in the provided list, so that they can be passed as one argument,
 * together with the label position of each ROI.*/ 
public class UnionRoiWithLabels {
	
	public LinkedList<LabelPosition> labels;
	public ShapeRoi unionRoi = null;	

	/**
	 * With an empty list, unionRoi stays null. Each label is placed at the top left corner of its
	 * ROI's bounds.
	 */
	public UnionRoiWithLabels(LinkedList<Roi> rois) {
		labels = new LinkedList<LabelPosition>();
		for( Roi r: rois ) {
			unionRoi = unionRoi==null ? new ShapeRoi(r) : unionRoi.or(new ShapeRoi(r));
			labels.add(new LabelPosition(r.getBounds().x, r.getBounds().y, r.getName()));
		}
	}
	
	public class LabelPosition {
		public int x;
		public int y;
		public String label;
		
		public LabelPosition(int x, int y, String label) {
			this.x = x;
			this.y = y;
			this.label = label;
		}
	}
}
