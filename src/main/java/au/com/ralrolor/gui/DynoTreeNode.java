/*
 * Tree node for one producer (a dyno, ECU or PC). It shows the producer's name and keeps whether
 * it is connected and the server connection opened for it.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DynoTreeNode extends DefaultMutableTreeNode implements DynoTreeNodeType {

	private static final long serialVersionUID = 1L;

	private final PktProducerData producer;
	private final ImageIcon icon;
	private boolean connected = false;
	private DynoServerConnection serverConnection = null;

	/** The producer is the user object, so toString gives the producer's display name. */
	public DynoTreeNode(PktProducerData producer, ImageIcon icon) {
		super(producer);
		this.producer = producer;
		this.icon = icon;
	}

	public NodeType nodeType() {
		return NodeType.DYNO;
	}

	public Icon getIcon() {
		return icon;
	}

	public PktProducerData getProducerData() {
		return producer;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public DynoServerConnection getServerConnection() {
		return serverConnection;
	}

	public void setServerConnection(DynoServerConnection serverConnection) {
		this.serverConnection = serverConnection;
	}
}
