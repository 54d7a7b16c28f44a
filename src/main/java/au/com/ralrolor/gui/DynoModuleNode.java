/*
 * Tree node for one module of a connected dyno. Its module monitor sets whether the module
 * answers (available) or sits in its bootloader; the firmware and configuration menus and the
 * overview tabs read these flags.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoModule;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DynoModuleNode extends DefaultMutableTreeNode implements DynoTreeNodeType {

	private static final long serialVersionUID = 1L;

	private final ImageIcon icon;
	private final DynoModule module;
	private boolean available = false;
	private boolean bootloader = false;

	/** The module is the user object, so toString gives the module's name. */
	public DynoModuleNode(ImageIcon icon, DynoModule module) {
		super(module);
		this.icon = icon;
		this.module = module;
	}

	public NodeType nodeType() {
		return NodeType.DYNO_MODULE;
	}

	public Icon getIcon() {
		return icon;
	}

	public DynoModule getModule() {
		return module;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isBootloader() {
		return bootloader;
	}

	public void setBootloader(boolean bootloader) {
		this.bootloader = bootloader;
	}
}
