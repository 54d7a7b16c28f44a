/*
 * The ECU side of the client: its own DiagModel, so connecting to an ECU producer does not touch
 * the dyno connection. The ECU packet handlers are registered with that model; stopProcessing
 * detaches them and stops the model's comms, status polling and logging.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.gui.PacketHandlerEcu;

import java.util.ArrayList;

public class EcuModel {
	private final DiagModel model = new DiagModel(null);
	private final ArrayList<PacketHandlerEcu> handlers = new ArrayList<PacketHandlerEcu>();

	public DiagModel getModel() {
		return model;
	}

	public DynoServerConnection getCurDynoServerConnection() {
		return model.getCurDynoServerConnection();
	}

	public void addEcuPacketHandler(PacketHandlerEcu handler) {
		handlers.add(handler);
		model.addCanPacketListener(handler);
	}

	/**
	 * Handlers are removed, so a later connection does not feed the handlers of this one.
	 */
	public void stopProcessing() {
		for (PacketHandlerEcu handler : handlers)
			model.removeCanPacketListener(handler);
		handlers.clear();
		model.doShutdownTask();
	}
}
