/*
 * Common view of the objects held in the selection tree nodes: the node type decides which
 * popup menu and actions MainFrame offers, and the icon is what TreeNodeRenderer draws.
 */
package au.com.ralrolor.gui;

import javax.swing.Icon;

public interface DynoTreeNodeType {

	enum NodeType {
		DEFAULT_NODE,
		DYNO,
		DYNO_MODULE
	}

	NodeType nodeType();

	Icon getIcon();
}
