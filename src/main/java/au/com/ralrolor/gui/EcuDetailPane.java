/*
 * ECU detail pane: which connection feeds it and a table of the ECU's CAN frames (time, source,
 * destination, command, payload hex), newest last. A new packet handler (a new connection) starts
 * an empty table; removing the handler keeps the rows for inspection.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktCAN;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class EcuDetailPane extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows of received frames, oldest first, at most MAX_ROWS (the oldest are dropped). Used on
	 * the event thread only.
	 */
	public static class EcuTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private static final int MAX_ROWS = 1000;
		private static final String[] COLUMNS = { "Time", "Source", "Destination", "Command", "Payload" };

		private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		private final ArrayList<String[]> rows = new ArrayList<String[]>();

		void addPacket(PktCAN pkt) {
			if (rows.size() == MAX_ROWS) {
				rows.remove(0);
				fireTableRowsDeleted(0, 0);
			}
			rows.add(new String[] { timeFormat.format(new Date()), String.valueOf(pkt.getSource()),
					String.valueOf(pkt.getDestination()),
					pkt.getCommand() + String.format(" (0x%02X)", pkt.getCmd()),
					PropertiesModel.hex(pkt.getPayload()) });
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}

		void clear() {
			rows.clear();
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows.size();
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
			return rows.get(row)[column];
		}
	}

	private final EcuTableModel tableModel = new EcuTableModel();
	private final JLabel status = new JLabel();
	private PacketHandlerEcu packetHandler;

	public EcuDetailPane() {
		super(new BorderLayout(0, 4));
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);
		add(status, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(new JTable(tableModel));
		scrollPane.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
		add(scrollPane, BorderLayout.CENTER);
		setPacketHandlerEcu(null);
	}

	public EcuTableModel getModel() {
		return tableModel;
	}

	/**
	 * Null means disconnected.
	 */
	public void setPacketHandlerEcu(PacketHandlerEcu handler) {
		if (handler != null && handler != packetHandler)
			tableModel.clear();
		packetHandler = handler;
		DynoServerConnection con = handler != null ? handler.getServerConnection() : null;
		if (con != null)
			status.setText("Connected to " + con.getIpAddress() + ":" + con.getPortNo());
		else if (handler != null)
			status.setText("Connected");
		else
			status.setText("Not connected");
	}
}
