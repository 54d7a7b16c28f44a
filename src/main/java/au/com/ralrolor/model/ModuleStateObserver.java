/*
 * Receives the connection state of one dyno module from its DynoModuleMonitor. nodeData is the
 * object given to the monitor when it was made, so the observer can find what to update.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoModule;

public interface ModuleStateObserver {
	/**
	 * connected: the module sends its normal packets; error: it is in its bootloader;
	 * disconnected: nothing heard from it within the monitor's timeout.
	 */
	enum State { connected, disconnected, error }

	void stateChanged(State state, DynoModule dynoModule, Object nodeData);
}
