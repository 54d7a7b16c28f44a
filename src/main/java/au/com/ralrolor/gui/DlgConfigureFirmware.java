/*
 * Opens the configuration dialog that fits a module: the command module has its own dialog
 * (DlgConfigureFirmwareCommandModulePDA); for other modules there is nothing to configure.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoModule;

import javax.swing.JOptionPane;

public class DlgConfigureFirmware {

	private final MainFrame owner;
	private final DynoModule module;

	public DlgConfigureFirmware(MainFrame owner, DynoModule module) {
		this.owner = owner;
		this.module = module;
	}

	/** Returns when the module's configuration dialog is closed. */
	public void openModal() {
		if (module == DynoModule.CmdModule)
			DlgConfigureFirmwareCommandModulePDA.open(owner);
		else
			JOptionPane.showMessageDialog(owner, "The " + module + " has no settings to configure.",
					"Configure Module", JOptionPane.INFORMATION_MESSAGE);
	}
}
