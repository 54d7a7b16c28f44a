/*
 * Modal dialog asking which firmware file to upgrade a module with. It offers the module's latest
 * file in the firmware folder (UpgraderFile) and a Browse button; createFirmwareUpdateDlg returns
 * once the user has pressed Upgrade or Cancel.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.firmware.UpgraderFile;
import au.com.ralrolor.model.AppConfig;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DlgFirmwareUpdate extends JDialog {

	private final JTextField fileField = new JTextField(30);
	private boolean upgradeSelected = false;

	private DlgFirmwareUpdate(MainFrame owner, DynoModule module) {
		super(owner, "Firmware Upgrade", true);
		fileField.setText(UpgraderFile.getLatestFirmwareFile(module));

		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(AppConfig.getFirmwareFirmwarePath());
				if (chooser.showOpenDialog(DlgFirmwareUpdate.this) == JFileChooser.APPROVE_OPTION)
					fileField.setText(chooser.getSelectedFile().getPath());
			}
		});
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 6dlu, fill:pref:grow, 4dlu, pref"));
		builder.setDefaultDialogBorder();
		builder.append("Module:", new JLabel(module.toString()));
		builder.nextLine();
		builder.append("Firmware file:", fileField, browseButton);

		JButton upgradeButton = new JButton("Upgrade");
		upgradeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				upgradeSelected = !getSelectedFilename().isEmpty();
				setVisible(false);
			}
		});
		Factory.layoutDialog(this, builder.getPanel(), upgradeButton, true);
	}

	public static DlgFirmwareUpdate createFirmwareUpdateDlg(MainFrame owner, DynoModule module) {
		DlgFirmwareUpdate dlg = new DlgFirmwareUpdate(owner, module);
		dlg.setVisible(true);
		dlg.dispose();
		return dlg;
	}

	public boolean isUpgradeSelected() {
		return upgradeSelected;
	}

	/** The file chosen: a name in the firmware folder or a path picked with Browse. */
	public String getSelectedFilename() {
		return fileField.getText().trim();
	}
}
