/*
 * Feeds the CAN frames of an ECU connection into the ECU detail pane's table. Filtering by module
 * and the hand-over to the event thread come from PacketHandler.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.PacketHandler;

public class PacketHandlerEcu extends PacketHandler {
	private final DynoServerConnection serverConnection;

	/**
	 * A null module keeps every frame. The connection is the one the frames come from; the pane
	 * shows its address.
	 */
	public PacketHandlerEcu(DynoModule module, DynoServerConnection serverConnection,
			EcuDetailPane.EcuTableModel tableModel) {
		super(tableModel, module);
		this.serverConnection = serverConnection;
	}

	public DynoServerConnection getServerConnection() {
		return serverConnection;
	}

	@Override
	protected void handlePacket(PktCAN pkt) {
		((EcuDetailPane.EcuTableModel) tableModel).addPacket(pkt);
	}

	@Override
	public void resetData() {
		((EcuDetailPane.EcuTableModel) tableModel).clear();
	}
}
