/*
 * Disconnects the model from a server connection: stops comms in the model, closes the
 * connection's socket and tells the model that comms were lost, as a closed connection does, so
 * the application that created the model cleans up. A null connection only stops the model's
 * comms and tells the model.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoServerConnection;

public class CmdDisconnect implements Command {
	private DiagModel model;
	private DynoServerConnection serverConnection;

	public CmdDisconnect(DiagModel model, DynoServerConnection serverConnection) {
		this.model = model;
		this.serverConnection = serverConnection;
	}

	@Override
	public boolean execute() throws Exception {
		boolean result = model.disconnectServer(serverConnection);
		if (serverConnection != null)
			serverConnection.disconnect();
		model.commsLost(serverConnection);
		return result;
	}
}
