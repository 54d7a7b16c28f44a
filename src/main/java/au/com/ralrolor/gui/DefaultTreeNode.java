/*
 * A plain tree node with a text and an icon, used for the root of each selection tree.
 */
package au.com.ralrolor.gui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DefaultTreeNode extends DefaultMutableTreeNode implements DynoTreeNodeType {

	private static final long serialVersionUID = 1L;

	private final ImageIcon icon;

	public DefaultTreeNode(String text, ImageIcon icon) {
		super(text);
		this.icon = icon;
	}

	public NodeType nodeType() {
		return NodeType.DEFAULT_NODE;
	}

	public Icon getIcon() {
		return icon;
	}
}
