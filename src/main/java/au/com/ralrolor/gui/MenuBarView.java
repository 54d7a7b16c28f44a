/*
 * Builds the main window's menu bar: File, View, Mode, Tools and Help. The items are wired to the
 * action listeners MainFrame creates. MainFrame.refreshViewMenu expects the View menu at index 1
 * and disables its components 4 and 5.
 */
package au.com.ralrolor.gui;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class MenuBarView {

	/** The settings are not used yet; the look and feel is already applied by MainFrame. */
	JMenuBar buildMenuBar(Settings settings, MainFrame frame) {
		JMenuBar bar = new JMenuBar();
		bar.add(buildFileMenu(frame));
		bar.add(buildViewMenu(frame));
		bar.add(buildModeMenu(frame));
		bar.add(buildToolsMenu(frame));
		bar.add(buildHelpMenu(frame));
		return bar;
	}

	private JMenu buildFileMenu(MainFrame frame) {
		JMenu menu = new JMenu("File");
		menu.setMnemonic('F');
		JMenuItem item = new JMenuItem("Exit", 'x');
		item.addActionListener(frame.createExitActionListener());
		menu.add(item);
		return menu;
	}

	/**
	 * Components 0 to 2 select the dynamometer tabs by their titles, 3 is a separator, 4 and 5
	 * are the Connect and Properties items (refreshViewMenu disables both), then a separator and
	 * Refresh.
	 */
	private JMenu buildViewMenu(MainFrame frame) {
		JMenu menu = new JMenu("View");
		menu.setMnemonic('V');
		ActionListener viewChange = frame.createViewChangeListener();
		String[] tabs = { "Overview", "Details", "Trace" };
		for (int i = 0; i < tabs.length; i++) {
			JMenuItem item = new JMenuItem(tabs[i]);
			item.setActionCommand(tabs[i]);
			item.addActionListener(viewChange);
			menu.add(item);
		}
		menu.addSeparator();

		JMenuItem item = new JMenuItem("Connect");
		item.addActionListener(frame.createConnectionActionListener());
		menu.add(item);

		item = new JMenuItem("Properties...");
		item.addActionListener(frame.createDynoPropertiesActionListener());
		menu.add(item);
		menu.addSeparator();

		item = new JMenuItem("Refresh");
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		item.addActionListener(frame.createRefreshActionListener());
		menu.add(item);
		return menu;
	}

	/** Customer is selected at start, matching MainFrame, which starts out of service mode. */
	private JMenu buildModeMenu(MainFrame frame) {
		JMenu menu = new JMenu("Mode");
		menu.setMnemonic('M');
		ActionListener modeListener = frame.createModeActionListener();
		ButtonGroup group = new ButtonGroup();

		JRadioButtonMenuItem customer = new JRadioButtonMenuItem("Customer", true);
		customer.setActionCommand("Customer");
		customer.addActionListener(modeListener);
		group.add(customer);
		menu.add(customer);

		JRadioButtonMenuItem service = new JRadioButtonMenuItem("Service");
		service.setActionCommand("Service");
		service.addActionListener(modeListener);
		group.add(service);
		menu.add(service);
		return menu;
	}

	private JMenu buildToolsMenu(MainFrame frame) {
		JMenu menu = new JMenu("Tools");
		menu.setMnemonic('T');
		JMenuItem item = new JMenuItem("PDA Firmware Upgrade...");
		item.addActionListener(frame.createToolsActionListener());
		menu.add(item);
		return menu;
	}

	private JMenu buildHelpMenu(MainFrame frame) {
		JMenu menu = new JMenu("Help");
		menu.setMnemonic('H');
		JMenuItem item = new JMenuItem("About...");
		item.addActionListener(frame.createAboutActionListener());
		menu.add(item);
		return menu;
	}
}
