/*
 * Table model of name/value rows shown in the Overview properties table. A row is added the first
 * time its name is set and updated in place afterwards. packetReceived takes the frames of the
 * selected module: this base shows the replies every module gives (firmware version, debug reset
 * acknowledge), subclasses add the rows of their own frames. showDebugInfo shows the counters kept from Status frames.
 * Used on the event thread only.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.PacketHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public abstract class PropertiesModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "Property", "Value" };
	private static final int FIRMWARE_VERSION_REPLY = 0x20;
	private static final int DEBUG_RESET_REPLY = 0x70;

	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> values = new ArrayList<String>();

	@Override
	public int getRowCount() {
		return names.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return column == 0 ? names.get(row) : values.get(row);
	}

	protected void setValue(String name, Object value) {
		int row = names.indexOf(name);
		if (row < 0) {
			names.add(name);
			values.add(String.valueOf(value));
			fireTableRowsInserted(names.size() - 1, names.size() - 1);
		} else {
			values.set(row, String.valueOf(value));
			fireTableRowsUpdated(row, row);
		}
	}

	public void clear() {
		names.clear();
		values.clear();
		fireTableDataChanged();
	}

	public void packetReceived(PktCAN pkt) {
		if (pkt.getCommand() == DynoCmd.FirmwareCtrl && pkt.getPayloadByIndex(0) == FIRMWARE_VERSION_REPLY)
			setValue("Firmware version", pkt.getPayloadByIndex(1) + "." + pkt.getPayloadByIndex(2) + "."
					+ pkt.getPayloadByIndex(3));
		else if (pkt.getCommand() == DynoCmd.ControlState && pkt.getPayloadByIndex(0) == DEBUG_RESET_REPLY)
			setValue("Debug counters reset", new SimpleDateFormat("HH:mm:ss").format(new Date()));
	}

	public void showDebugInfo(PacketHandler.DebugInfo info) {
		setValue("Status frames", info.getStatusFrames());
		for (int i = 0; i < PacketHandler.DebugInfo.COUNTERS; i++)
			setValue("Debug counter " + (i + 1), info.getCounter(i));
	}

	/**
	 * Payload bytes as space-separated hex pairs.
	 */
	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
