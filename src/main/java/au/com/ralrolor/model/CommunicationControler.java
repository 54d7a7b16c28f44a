/*
 * Runs the packet traffic from one dyno server connection. startDynoComms attaches the listeners
 * and module monitors registered so far, plus the connection's DeviceStatus, to the given packet
 * monitor and starts a reader thread. The thread reads data packets, logs them and passes them to
 * the monitor; silence on the socket is waited through, while end of stream or a read error tells
 * the model that comms were lost and ends the thread. CAN listeners, module monitors and the
 * DeviceStatus are attached only to a CanPacketMonitor, PC listeners only to a PcPacketMonitor.
 * Listeners stay registered across runs until removed; module monitors belong to the run they
 * were attached to and are stopped and dropped when comms stop (those registered while no comms
 * run wait for the next start).
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PacketParser;
import au.com.ralrolor.comms.PktData;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;

public class CommunicationControler {
	private DiagModel diagModel;
	private ArrayList<CanPacketListener> canPacketListeners = new ArrayList<CanPacketListener>();
	private ArrayList<PcPacketListener> pcPacketListeners = new ArrayList<PcPacketListener>();
	private ArrayList<DynoModuleMonitor> moduleMonitors = new ArrayList<DynoModuleMonitor>();
	/**
	 * Null while no comms run.
	 */
	private PacketMonitor packetMonitor;
	private ReaderThread readerThread;

	/**
	 * Reads data packets until stopped or the connection fails.
	 */
	private class ReaderThread extends Thread {
		private volatile boolean running = true;
		private DynoServerConnection svrCon;
		private DiagModel model;
		private PacketMonitor monitor;

		ReaderThread(DynoServerConnection svrCon, DiagModel model, PacketMonitor monitor) {
			super("DynoPacketReader");
			setDaemon(true);
			this.svrCon = svrCon;
			this.model = model;
			this.monitor = monitor;
		}

		void halt() {
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			DataInputStream in = svrCon.getInputStream();
			while (running) {
				PktData pkt = null;
				try {
					// Wait for the first byte here, so that a read timeout (silence) can be told
					// apart from a failure; PacketParser turns every IOException into null.
					in.mark(1);
					if (in.read() < 0)
						break;
					in.reset();
					pkt = PacketParser.getDataPacket(in);
				} catch (SocketTimeoutException e) {
					continue;
				} catch (IOException e) {
					break;
				}
				if (pkt == null || !running)
					break;

				PacketLogger logger = model != null ? model.getPacketLogger() : null;
				if (logger != null && logger.isLogging())
					logger.logReceived(pkt);
				try {
					monitor.processPacket(pkt);
				} catch (RuntimeException e) {
					// A failing observer must not end the comms.
					e.printStackTrace();
				}
			}
			if (running && model != null)
				model.commsLost(svrCon);
		}
	}

	public CommunicationControler(DiagModel diagModel) {
		this.diagModel = diagModel;
	}

	/**
	 * Stops any previous run first. Returns false, starting nothing, when the connection, its
	 * input stream or the monitor is missing. A previous reader of the same connection is waited
	 * for (at most one read timeout), so two threads never read one stream.
	 */
	public synchronized boolean startDynoComms(DynoServerConnection svrCon, DiagModel model, PacketMonitor monitor) {
		ReaderThread previous = readerThread;
		stopComms();
		if (previous != null && previous.svrCon == svrCon) {
			try {
				previous.join(6000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (svrCon == null || svrCon.getInputStream() == null || monitor == null)
			return false;
		if (model != null)
			diagModel = model;

		packetMonitor = monitor;
		if (monitor instanceof CanPacketMonitor) {
			for (CanPacketListener listener : canPacketListeners)
				monitor.addObserver(listener);
			if (svrCon.getDeviceStatus() != null)
				monitor.addObserver(svrCon.getDeviceStatus());
			for (DynoModuleMonitor moduleMonitor : moduleMonitors)
				attachModuleMonitor(moduleMonitor);
		} else if (monitor instanceof PcPacketMonitor) {
			for (PcPacketListener listener : pcPacketListeners)
				monitor.addObserver(listener);
		}

		readerThread = new ReaderThread(svrCon, diagModel, monitor);
		readerThread.start();
		return true;
	}

	/**
	 * Ends the reader thread without reporting comms loss, detaches everything from the packet
	 * monitor and stops and drops the module monitors of this run.
	 */
	public synchronized void stopComms() {
		if (readerThread != null) {
			readerThread.halt();
			readerThread = null;
		}
		if (packetMonitor != null) {
			packetMonitor.deleteObservers();
			packetMonitor = null;
		}
		Iterator<DynoModuleMonitor> it = moduleMonitors.iterator();
		while (it.hasNext()) {
			DynoModuleMonitor moduleMonitor = it.next();
			if (moduleMonitor.isStarted()) {
				moduleMonitor.stop();
				it.remove();
			}
		}
	}

	public synchronized void addCanPacketListener(CanPacketListener listener) {
		if (listener == null)
			return;
		if (!canPacketListeners.contains(listener))
			canPacketListeners.add(listener);
		if (packetMonitor instanceof CanPacketMonitor)
			packetMonitor.addObserver(listener);
	}

	public synchronized void removeCanPacketListener(Observer listener) {
		if (listener == null)
			return;
		canPacketListeners.remove(listener);
		if (packetMonitor != null)
			packetMonitor.deleteObserver(listener);
	}

	public synchronized void addPcPacketListener(PcPacketListener listener) {
		if (listener == null)
			return;
		if (!pcPacketListeners.contains(listener))
			pcPacketListeners.add(listener);
		if (packetMonitor instanceof PcPacketMonitor)
			packetMonitor.addObserver(listener);
	}

	public synchronized void addDynoModuleMonitor(DynoModuleMonitor monitor) {
		if (monitor == null || moduleMonitors.contains(monitor))
			return;
		moduleMonitors.add(monitor);
		if (packetMonitor instanceof CanPacketMonitor)
			attachModuleMonitor(monitor);
	}

	private void attachModuleMonitor(DynoModuleMonitor moduleMonitor) {
		moduleMonitor.setDiagModel(diagModel);
		packetMonitor.addObserver(moduleMonitor);
		moduleMonitor.start();
	}
}
