/*
 * Modal dialog listing the properties of a dyno connection: server IP address and port and the
 * producer registered on it. Without a connection it says so. showProperties builds the small
 * name / value dialog that the server properties dialog uses as well.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DlgDynoProperties {

	private DlgDynoProperties() {
	}

	public static void createDynoPropertiesDlg(MainFrame owner, DynoServerConnection svrCon) {
		String[][] rows;
		if (svrCon == null) {
			rows = new String[][] { { "Connection", "Not connected" } };
		} else {
			PktProducerData producer = svrCon.getRegisteredProducer();
			rows = new String[][] {
				{ "Server IP address", svrCon.getIpAddress() },
				{ "Port", Integer.toString(svrCon.getPortNo()) },
				{ "Producer", producer != null ? producer.getIDasString() : "None registered" },
				{ "Producer type", producer != null ? String.valueOf(producer.getProducerType()) : "" } };
		}
		showProperties(owner, "Dyno Properties", rows);
	}

	/**
	 * Shows the name / value pairs with an OK button and returns when the dialog is closed.
	 */
	static void showProperties(MainFrame owner, String title, String[][] rows) {
		final JDialog dlg = new JDialog(owner, title, true);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 6dlu, left:pref:grow"));
		builder.setDefaultDialogBorder();
		for (String[] row : rows)
			builder.append(row[0] + ":", new JLabel(row[1]));

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});
		JPanel okBar = ButtonBarFactory.buildOKBar(ok);
		okBar.setBorder(Borders.DIALOG_BORDER);

		dlg.getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
		dlg.getContentPane().add(okBar, BorderLayout.SOUTH);
		dlg.getRootPane().setDefaultButton(ok);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.pack();
		dlg.setResizable(false);
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
	}
}
