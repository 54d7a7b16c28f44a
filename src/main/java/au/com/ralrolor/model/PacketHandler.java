/*
 * Base of the packet handlers behind the Overview properties table and the Trace tab. It listens to
 * the CAN batches of the current connection, keeps the frames of its module (or every frame when
 * no module is given) and hands them to handlePacket on the Swing event thread, since subclasses
 * update a table model there. The module's Status frames also feed a DebugInfo: the number of
 * Status frames seen and the six debug counters of the latest one, cleared by DebugInfo.reset.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktCAN;

import java.util.ArrayList;
import java.util.Observable;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public abstract class PacketHandler extends CanPacketListener {

	/**
	 * Debug counters of a module, taken from its Status frames. Written by the reader thread and
	 * read or reset from the event thread, hence synchronized.
	 */
	public static class DebugInfo {
		public static final int COUNTERS = 6;

		private int statusFrames;
		private int[] counters = new int[COUNTERS];

		synchronized void update(PktCAN pkt) {
			statusFrames++;
			for (int i = 0; i < COUNTERS; i++)
				counters[i] = pkt.getPayloadByIndex(i);
		}

		public synchronized void reset() {
			statusFrames = 0;
			counters = new int[COUNTERS];
		}

		public synchronized int getStatusFrames() {
			return statusFrames;
		}

		public synchronized int getCounter(int index) {
			return counters[index];
		}
	}

	protected final AbstractTableModel tableModel;
	private final DynoModule module;
	private final DebugInfo debugInfo = new DebugInfo();

	/**
	 * A null module means every frame is handled.
	 */
	protected PacketHandler(AbstractTableModel tableModel, DynoModule module) {
		this.tableModel = tableModel;
		this.module = module;
	}

	public DynoModule getModule() {
		return module;
	}

	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable o, Object arg) {
		final ArrayList<PktCAN> packets = new ArrayList<PktCAN>();
		for (PktCAN pkt : (ArrayList<PktCAN>) arg) {
			if (module != null && pkt.getSource() != module)
				continue;
			if (pkt.getCommand() == DynoCmd.Status)
				debugInfo.update(pkt);
			packets.add(pkt);
		}
		if (packets.isEmpty())
			return;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (PktCAN pkt : packets)
					handlePacket(pkt);
			}
		});
	}

	/**
	 * Called on the event thread for each frame kept by update, in arrival order.
	 */
	protected abstract void handlePacket(PktCAN pkt);

	/**
	 * Clears what the table shows, for instance when a module changes state.
	 */
	public abstract void resetData();
}
