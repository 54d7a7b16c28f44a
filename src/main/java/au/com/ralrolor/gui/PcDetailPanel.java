/*
 * PC detail panel: a table of the 7-byte output records of a PC (CalcOutputStream) producer, with
 * receive time and the bytes in hex, newest last. It is itself the PC packet listener; batches
 * arrive on the reader thread and are added on the event thread.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.PktPc;
import au.com.ralrolor.model.PcPacketListener;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class PcDetailPanel extends JPanel implements PcPacketListener {

	private static final long serialVersionUID = 1L;
	private static final int MAX_ROWS = 1000;
	private static final String[] COLUMNS = { "Time", "Record" };

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/** Oldest first, at most MAX_ROWS; touched on the event thread only. */
	private final ArrayList<String[]> rows = new ArrayList<String[]>();

	private final AbstractTableModel tableModel = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int row, int column) {
			return rows.get(row)[column];
		}
	};

	public PcDetailPanel() {
		super(new BorderLayout());
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);
		JScrollPane scrollPane = new JScrollPane(new JTable(tableModel));
		scrollPane.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
		add(scrollPane, BorderLayout.CENTER);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable o, Object arg) {
		final ArrayList<PktPc> packets = new ArrayList<PktPc>((ArrayList<PktPc>) arg);
		final String time = timeFormat.format(new Date());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (PktPc pkt : packets) {
					if (rows.size() == MAX_ROWS) {
						rows.remove(0);
						tableModel.fireTableRowsDeleted(0, 0);
					}
					rows.add(new String[] { time, PropertiesModel.hex(pkt.toStream()) });
					tableModel.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
				}
			}
		});
	}
}
