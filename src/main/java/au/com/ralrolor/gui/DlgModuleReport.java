/*
 * Modal dialog showing the status report that ModuleStatusReportBuilder has written, and the file
 * it was written to. createReportDlg returns when the dialog is closed.
 */
package au.com.ralrolor.gui;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the report text of a ModuleStatusReportBuilder read-only in a scrolling area, under a line
 * giving the absolute path of the file it was written to. OK hides the dialog, which ends the
 * blocking setVisible call in createReportDlg.
 */
public class DlgModuleReport extends JDialog {

	private DlgModuleReport(MainFrame owner, ModuleStatusReportBuilder builder) {
		super(owner, "Status Report", true);
		JLabel fileLabel = new JLabel("Written to " + builder.getFile().getAbsolutePath());
		fileLabel.setBorder(Borders.DIALOG_BORDER);
		// The report text is taken once here, so the dialog shows the report as it was when
		// opened.
		JTextArea text = new JTextArea(builder.getReport(), 20, 50);
		text.setEditable(false);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		getContentPane().add(fileLabel, BorderLayout.NORTH);
		Factory.layoutDialog(this, new JScrollPane(text), ok, false);
	}

	public static DlgModuleReport createReportDlg(MainFrame owner, ModuleStatusReportBuilder builder) {
		DlgModuleReport dlg = new DlgModuleReport(owner, builder);
		// The dialog is modal, so this call blocks until OK hides it.
		dlg.setVisible(true);
		return dlg;
	}
}
