/*
 * Tree node for one dyno server as the ServerMonitor lists it. It shows the server's IP address,
 * and an enabled server is drawn with the enabled icon.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.PktServerData;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DynoServerTreeNode extends DefaultMutableTreeNode implements DynoTreeNodeType {

	private static final long serialVersionUID = 1L;

	private final PktServerData server;
	private final ImageIcon icon;
	private final ImageIcon enabledIcon;

	public DynoServerTreeNode(PktServerData server, ImageIcon icon, ImageIcon enabledIcon) {
		super(server.getIPAddress());
		this.server = server;
		this.icon = icon;
		this.enabledIcon = enabledIcon;
	}

	/** Servers share the DYNO type, which offers the Properties and torpedo actions. */
	public NodeType nodeType() {
		return NodeType.DYNO;
	}

	public Icon getIcon() {
		return isEnabled() ? enabledIcon : icon;
	}

	public PktServerData getServerData() {
		return server;
	}

	public boolean isEnabled() {
		return server.getEnabled() == PktServerData.IsEnabled.Enabled;
	}
}
