/*
 * Trace tab: a table of the CAN frames of the connected dyno (time, source, destination, command,
 * payload hex), filled by the trace packet handler while tracing runs. Start and Stop switch
 * tracing, Clear empties the table. The buttons are enabled only when logged on (service mode);
 * disabling them also stops tracing. A new trace handler (a new connection) starts an empty trace.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.PacketHandler;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class TabTrace extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows of traced frames, oldest first, at most MAX_ROWS (the oldest are dropped). Frames are
	 * kept only while running. Used on the event thread only.
	 */
	public static class TraceTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private static final int MAX_ROWS = 5000;
		private static final String[] COLUMNS = { "Time", "Source", "Destination", "Command", "Payload" };

		private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		private final ArrayList<String[]> rows = new ArrayList<String[]>();
		private boolean running;

		void addPacket(PktCAN pkt) {
			if (!running)
				return;
			if (rows.size() == MAX_ROWS) {
				rows.remove(0);
				fireTableRowsDeleted(0, 0);
			}
			rows.add(new String[] { timeFormat.format(new Date()), pkt.getSource().toString(),
					pkt.getDestination().toString(),
					pkt.getCommand() + String.format(" (0x%02X)", pkt.getCmd()),
					PropertiesModel.hex(pkt.getPayload()) });
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}

		void clear() {
			rows.clear();
			fireTableDataChanged();
		}

		void setRunning(boolean running) {
			this.running = running;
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

	private final TraceTableModel traceTableModel = new TraceTableModel();
	private final JButton buttonStart = new JButton("Start");
	private final JButton buttonStop = new JButton("Stop");
	private final JButton buttonClear = new JButton("Clear");
	private PacketHandler traceHandler;

	public TabTrace(MainFrame mainFrame) {
		super(new BorderLayout());
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);

		JTable table = new JTable(traceTableModel);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
		add(scrollPane, BorderLayout.CENTER);

		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == buttonStart)
					setRunning(true);
				else if (e.getSource() == buttonStop)
					setRunning(false);
				else
					traceTableModel.clear();
			}
		};
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.setOpaque(false);
		for (JButton b : new JButton[] { buttonStart, buttonStop, buttonClear }) {
			b.addActionListener(listener);
			buttons.add(b);
		}
		add(buttons, BorderLayout.SOUTH);
		setEnableButtons(false);
	}

	public TraceTableModel getTraceTableModel() {
		return traceTableModel;
	}

	public void setCanPacketTraceHander(PacketHandler handler) {
		if (handler != traceHandler)
			traceTableModel.clear();
		traceHandler = handler;
	}

	public void setEnableButtons(boolean enable) {
		buttonClear.setEnabled(enable);
		if (enable) {
			buttonStart.setEnabled(true);
			buttonStop.setEnabled(false);
		} else {
			setRunning(false);
			buttonStart.setEnabled(false);
			buttonStop.setEnabled(false);
		}
	}

	private void setRunning(boolean running) {
		traceTableModel.setRunning(running);
		buttonStart.setEnabled(!running);
		buttonStop.setEnabled(running);
	}
}
