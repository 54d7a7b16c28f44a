/*
 * The PC side of the client: its own DiagModel, so connecting to a PC (CalcOutputStream) producer
 * does not touch the dyno connection. The PC panel is registered as listener of that model, which
 * keeps it across connections; stopProcessing stops the model's comms, status polling and logging.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.gui.PcDetailPanel;

public class PcModel {
	private final DiagModel model = new DiagModel(null);

	public DiagModel getModel() {
		return model;
	}

	public void addPcPacketHandler(PcDetailPanel panel) {
		model.addPcPacketListener(panel);
	}

	public void stopProcessing() {
		model.doShutdownTask();
	}
}
