/*
 * Disconnects the model from a server connection: stops comms in the model and closes the
 * connection's socket. A null connection only stops the model's comms.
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
		return result;
	}
}
