/*
 * Told when the connection to a dyno server drops: the packet reader thread calls the model, which
 * passes the call on to the application that created it.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoServerConnection;

public interface CommsLostNotify {
	void commsLost(DynoServerConnection dynoServerConnection);
}
