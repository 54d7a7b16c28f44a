/*
 * Modal dialog that lets the user pick one producer (dyno) of a list, used by the command-line
 * upgrade when several dynos exist. createDlgSelectProducer returns once the user has pressed OK
 * or Cancel.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.PktProducerData;

import com.jgoodies.forms.factories.Borders;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class DlgSelectProducer extends JDialog {

	private final JList producerList;
	private boolean ok = false;

	private DlgSelectProducer(Frame owner, List<PktProducerData> producers) {
		super(owner, "Select Dyno", true);
		String[] ids = new String[producers.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = producers.get(i).getIDasString();
		producerList = new JList(ids);
		producerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		producerList.setSelectedIndex(0);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = producerList.getSelectedValue() != null;
				setVisible(false);
			}
		});
		JScrollPane scrollPane = new JScrollPane(producerList);
		scrollPane.setBorder(Borders.DIALOG_BORDER);
		Factory.layoutDialog(this, scrollPane, okButton, true);
	}

	public static DlgSelectProducer createDlgSelectProducer(Frame owner, List<PktProducerData> producers) {
		DlgSelectProducer dlg = new DlgSelectProducer(owner, producers);
		dlg.setVisible(true);
		dlg.dispose();
		return dlg;
	}

	public boolean isOk() {
		return ok;
	}

	/** The ID of the selected producer as PktProducerData.getIDasString() gives it. */
	public String getProducerID() {
		return (String) producerList.getSelectedValue();
	}
}
