/*
 * Watches the CAN packet batches for one dyno module and reports its connection state to a
 * ModuleStateObserver. A packet of one of the module's own types marks it connected, and a
 * FirmwareCtrl packet with first payload byte 117 (bootloader active) marks it in error. A
 * daemon timer runs every timeout period: it reports the state if it differs from the one last
 * reported, then sets it back to disconnected, so a module silent for a whole period is reported
 * disconnected. The initial state counts as reported disconnected. The CommunicationControler
 * starts the timer when it attaches the monitor and stops it when comms stop (a stopped monitor
 * reports its module disconnected), and it gives the
 * monitor the DiagModel whose firmware mode isUpgrading reports.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktCAN;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class DynoModuleMonitor implements Observer {
	protected DynoModule dynoModuleMonitored;
	/**
	 * Set by update on the reader thread and cleared by the timer thread, hence volatile.
	 */
	protected volatile ModuleStateObserver.State moduleState;
	private ModuleStateObserver.State reportedState;
	private int timeout;
	private Object nodeData;
	private ModuleStateObserver moduleStateObserver;
	private Timer timer;
	private DiagModel diagModel;

	public DynoModuleMonitor(DynoModule dynoModule, int timeout, Object nodeData, ModuleStateObserver moduleStateObserver) {
		this.dynoModuleMonitored = dynoModule;
		this.timeout = timeout > 0 ? timeout : 1000;
		this.nodeData = nodeData;
		this.moduleStateObserver = moduleStateObserver;
		moduleState = ModuleStateObserver.State.disconnected;
		reportedState = ModuleStateObserver.State.disconnected;
	}

	/**
	 * arg is the ArrayList of PktCAN sent by a CanPacketMonitor; within a batch the last packet
	 * from the module decides.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable o, Object arg) {
		if (arg == null)
			return;
		Iterator<PktCAN> it = ((ArrayList<PktCAN>) arg).iterator();
		while (it.hasNext()) {
			PktCAN pkt = it.next();
			if (pkt.getSource() != dynoModuleMonitored)
				continue;
			if (dynoModuleMonitored.hasPacketType(pkt))
				moduleState = ModuleStateObserver.State.connected;
			else if (pkt.getCommand() == DynoCmd.FirmwareCtrl && pkt.getPayloadByIndex(0) == 117)
				moduleState = ModuleStateObserver.State.error;
		}
	}

	/**
	 * The object asked whether a firmware upgrade is running: this monitor itself.
	 */
	public DynoModuleMonitor getMonitor() {
		return this;
	}

	/**
	 * True while the DiagModel given by the CommunicationControler is in firmware mode.
	 */
	public boolean isUpgrading() {
		DiagModel model = diagModel;
		return model != null && model.isInFirmwareMode();
	}

	void setDiagModel(DiagModel diagModel) {
		this.diagModel = diagModel;
	}

	synchronized void start() {
		if (timer != null)
			return;
		timer = new Timer(true);	// daemon, so it does not keep the application alive
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkState();
			}
		}, timeout, timeout);
	}

	synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			moduleState = ModuleStateObserver.State.disconnected;
			checkState();
		}
	}

	synchronized boolean isStarted() {
		return timer != null;
	}

	private void checkState() {
		ModuleStateObserver.State state = moduleState;
		moduleState = ModuleStateObserver.State.disconnected;
		if (state != reportedState) {
			reportedState = state;
			if (moduleStateObserver != null)
				moduleStateObserver.stateChanged(state, dynoModuleMonitored, nodeData);
		}
	}
}
