/*
 * Modal logon dialog asking for the service mode password. createLogonDlg returns once the user
 * has pressed OK or Cancel (or closed the window, which counts as Cancel).
 */
package au.com.ralrolor.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;

public class DlgLogon extends JDialog {

	private final JPasswordField passwordField = new JPasswordField(16);
	private boolean ok = false;

	private DlgLogon(MainFrame owner) {
		super(owner, "Service Mode Logon", true);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 6dlu, left:pref:grow"));
		builder.setDefaultDialogBorder();
		builder.append("Password:", passwordField);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = true;
				setVisible(false);
			}
		});
		setResizable(false);
		Factory.layoutDialog(this, builder.getPanel(), okButton, true);
	}

	public static DlgLogon createLogonDlg(MainFrame owner) {
		DlgLogon dlg = new DlgLogon(owner);
		dlg.setVisible(true);
		dlg.dispose();
		return dlg;
	}

	public boolean isOk() {
		return ok;
	}

	public String getPassword() {
		return new String(passwordField.getPassword());
	}
}
