/*
 * Finds which dyno modules are present. execute attaches a module monitor for each upgradable
 * module to the model (the weather station with the DynoModuleMonitorWE rule), listens for a few
 * seconds and leaves every module in the state map: connected, disconnected or error (in its
 * bootloader). The monitors keep running until comms stop and go on updating the modules still
 * in the map, so a caller can wait in the map for a module to come back; a module removed from
 * the map by the caller is not added again.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoModule;

import java.util.Hashtable;

public class CmdDiscoverDynoModules implements Command, ModuleStateObserver {
	/**
	 * Monitor period: modules send every 500 ms while talking, a module in its bootloader sends
	 * its 0x75 frame every second, so each period holds at least one frame of a present module.
	 */
	private static final int MONITOR_TIMEOUT = 1500;
	/** How long execute listens: two monitor periods and a margin. */
	private static final long LISTEN_TIME = 3500;
	private static final DynoModule[] MODULES = { DynoModule.CommsBox, DynoModule.PitMaster, DynoModule.PitSlave,
			DynoModule.CmdModule, DynoModule.EDM, DynoModule.WeatherStation, DynoModule.BedController };

	private DiagModel model;
	private Hashtable<DynoModule, ModuleStateObserver.State> moduleStates = new Hashtable<DynoModule, ModuleStateObserver.State>();
	private volatile boolean discovering;

	public CmdDiscoverDynoModules(DiagModel model) {
		this.model = model;
	}

	@Override
	public boolean execute() throws Exception {
		discovering = true;
		try {
			for (DynoModule module : MODULES) {
				moduleStates.put(module, ModuleStateObserver.State.disconnected);
				if (module == DynoModule.WeatherStation)
					model.addDynoModuleMonitor(new DynoModuleMonitorWE(module, MONITOR_TIMEOUT, null, this));
				else
					model.addDynoModuleMonitor(new DynoModuleMonitor(module, MONITOR_TIMEOUT, null, this));
			}
			Thread.sleep(LISTEN_TIME);
		}
		finally {
			discovering = false;
		}
		return true;
	}

	/**
	 * The live state map; it holds every module checked, until the caller removes some.
	 */
	public Hashtable<DynoModule, ModuleStateObserver.State> getModuleConnectionState() {
		return moduleStates;
	}

	@Override
	public void stateChanged(State state, DynoModule dynoModule, Object nodeData) {
		synchronized (moduleStates) {
			if (discovering || moduleStates.containsKey(dynoModule))
				moduleStates.put(dynoModule, state);
		}
	}
}
