package cylavan.gui.frametree;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders tree nodes by their user objects: label and icon from ICanRender, tooltip from ITooltip.
 * Other user objects (e.g. the "Batch jobs" string) keep the default rendering.
 */
public class FrameTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 4781254196381470052L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// super runs first, so selection colours and the default text are in place. The lines
		// below override only what the user object provides.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
		if (userObject instanceof ICanRender) {
			setText(((ICanRender) userObject).getRenderString());
			setIcon(((ICanRender) userObject).getIcon());
		}
		// The tooltip is set on every call, and cleared otherwise, because this one component is
		// reused for every row and would keep the previous row's tooltip.
		setToolTipText(userObject instanceof ITooltip ? ((ITooltip) userObject).getTooltip() : null);
		return this;
	}
}
