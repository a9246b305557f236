/*
 * Represents one named region of interest under a frame node, labelled by its name; the Roi itself
 * is not held but fetched from the current experiment by that name and the parent's frame number
 * on each getRoi call.
 */
package cylavan.gui.frametree;

import cylavan.datamodel.CurrentExperiment;

import ij.gui.Roi;

import javax.swing.ImageIcon;

public class RoiNode2 implements ITooltip, ICanRender {

	/*
	 * The icon, common to all.
	 */
	private static ImageIcon _icon = new ImageIcon(FrameNode.class.getResource("/cylavan/gui/icons/rois.png"));
	FrameNode _parent;
	String _name;

	public RoiNode2(FrameNode parent, String name) {
		_parent = parent;
		_name = name;
	}

	@Override
	public String getTooltip() {
		return "to do... something clever here...";
	}

	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public Roi getRoi() {
		return CurrentExperiment.getRoiForFrame(_name, _parent.getFrameNo());
	}

	@Override
	public String getRenderString() {
		return this.toString();
	}

	@Override
	public ImageIcon getIcon() {
		return _icon;
	}

}
