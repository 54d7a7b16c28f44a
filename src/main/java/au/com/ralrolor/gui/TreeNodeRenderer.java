/*
 * Draws a selection tree node with the icon of the DynoTreeNodeType it holds. A module node whose
 * module does not answer is drawn disabled (greyed).
 */
package au.com.ralrolor.gui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeNodeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object userObject = value instanceof DefaultMutableTreeNode
				? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (userObject instanceof DynoTreeNodeType) {
			DynoTreeNodeType node = (DynoTreeNodeType) userObject;
			if (node.getIcon() != null) {
				setIcon(node.getIcon());
				setDisabledIcon(null);
			}
			if (userObject instanceof DynoModuleNode)
				setEnabled(tree.isEnabled() && ((DynoModuleNode) userObject).isAvailable());
		}
		return this;
	}
}
