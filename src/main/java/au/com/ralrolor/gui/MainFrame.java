/*
 * Builds and runs the main Swing window of the dyno diagnostic client. The window has a toolbar, a
 * tabbed set of selection trees on the left and a detail pane on the right that follows the
 * selected tab. The constructor starts a ServerMonitor, creates the DiagModel and applies the look
 * and feel before building the trees, which are filled from producer lists fetched through the
 * DiagModel and from the monitor's server list. Mouse listeners on the trees open popup menus
 * whose items run connect, disconnect, firmware, configuration and report commands on the selected
 * node. Module monitors report back through stateChanged and a dropped connection arrives through
 * commsLost, while the static logged-on flag decides which service-only items appear.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.authorisation.LogonHandler;
import au.com.ralrolor.authorisation.UserCredential;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.comms.PktServerData;
import au.com.ralrolor.comms.ServerMonitor;
import au.com.ralrolor.firmware.DeviceStatus;
import au.com.ralrolor.firmware.FirmwareConfigurator;
import au.com.ralrolor.firmware.FirmwarePDA;
import au.com.ralrolor.firmware.PacketInterface;
import au.com.ralrolor.model.AppConfig;
import au.com.ralrolor.model.CmdConnectProducer;
import au.com.ralrolor.model.CmdDisconnect;
import au.com.ralrolor.model.CmdFirmwareUpgrade;
import au.com.ralrolor.model.CmdResetDebugInfo;
import au.com.ralrolor.model.CmdRetreiveProducers;
import au.com.ralrolor.model.CommsLostNotify;
import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.DynoModuleMonitor;
import au.com.ralrolor.model.DynoModuleMonitorWE;
import au.com.ralrolor.model.EcuModel;
import au.com.ralrolor.model.ModuleStateObserver;
import au.com.ralrolor.model.PacketHandler;
import au.com.ralrolor.model.PcModel;
import au.com.ralrolor.model.Version;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.looks.LookUtils;
import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The GUI's main window.
 * The main frame consists of the menubar, a toolbar, a tabbed pane of
 * selection trees and a detail pane for the selected tree.
 */
public class MainFrame extends JFrame
					   implements ExitApplicationProducer, ModuleStateObserver, CommsLostNotify {

	private static final long serialVersionUID = 1L;
	
	/** The preferred size of this component. */
	protected static final Dimension PREFERRED_SIZE = LookUtils.IS_LOW_RESOLUTION
			? new Dimension(1000, 700)
			: new Dimension(730, 560);

    private final Settings settings;
    /**
     * The one model instance created in initializeModel. The dyno tree, its listeners, the tree
     * model builders and commsLost all act on it, so it must exist before build runs.
     */
    private DiagModel theApp;
	private EcuModel ecuModel;
	private PcModel pcModel;
	/**
	 * The five trees are assigned in buildMainLeftPanel. Listeners and refresh methods read these
	 * fields, so they stay null until the constructor has called build.
	 */
	private JTree dynoTree = null;
	private JTree ecuTree = null;
	private JTree pcTree = null;
	private JTree serverTree = null;
	private JTree ServiceTree = null;
	
	private JComponent rightPaneDynamometer = null;
	private JComponent rightPaneECU = null;
	private JComponent rightPaneServices = null;
	/**
	 * Set by buildRightPaneECU; the ECU listener gives it a packet handler on connect and clears
	 * it on disconnect.
	 */
	private EcuDetailPane ecuDetailPane = null;
	private JComponent rightPanePC = null;
	private PcDetailPanel pcDetailPane = null;	
	private JComponent rightPaneServers = null;

	private JSplitPane mainSplitPane = null;
	/**
	 * Created with the dynamometer detail pane. SetLoggedOn toggles its buttons and the dyno
	 * Connect gives it a trace handler.
	 */
	private TabTrace tabTrace = null;
	private TabOverview tabOverview = null;
	private JTabbedPane tabbedDynamometerPane = null;
	/**
	 * Holds the five tree tabs. Their component names, such as DynoTree and ServerTree, are what
	 * TabMouseListener and DynoPropertiesActionListener compare against.
	 */
	private JTabbedPane tabbedPaneLeft = null;
	
	/**
	 * Notified in insertion order by exitApplication when the window closes; initializeModel
	 * registers the DiagModel here.
	 */
	ArrayList<ExitApplicationListener> exitListeners = new ArrayList<ExitApplicationListener>();
	
	/**
	 * Every tree click sets this button's enabled state: only a clicked node of type DYNO enables
	 * it, and any other node type disables it.
	 */
	private AbstractButton buttonProperties;

	private AbstractButton buttonRefresh;

	/**
	 * Decides whether commsLost shows its warning dialog. Disconnect and window closing set it to
	 * false so that a drop they cause stays silent, and commsLost sets it back to true near its
	 * end.
	 */
	private boolean displayErrorMsg = true;

	/**
	 * Static service-mode flag read everywhere through GetLoggedOn. It gates the firmware, module
	 * configuration and torpedo menu items.
	 */
	private static boolean loggedOn;

	private static int MAX_CONNECTION_TYPES = 30;
	
	/**
	 * Static flags indexed by a producer type code, so each code used must be below
	 * MAX_CONNECTION_TYPES (30). The constructor clears every entry, and populateServicesTree sets
	 * the WSTN entry when a weather station producer is found.
	 */
	public static boolean ConnType [] = new boolean[MAX_CONNECTION_TYPES];
	
	/**
	 * Each commsLost call is forwarded to these listeners before the frame handles the drop
	 * itself.
	 */
	Vector<CommsLostNotify> commsLostNotifierList;
	
	public static boolean GetLoggedOn()
	{
		return loggedOn;
	}
	/**
	 * With a null frame only the static flag changes. With a frame, the trace tab buttons follow
	 * the new state too, which needs tabTrace, so the frame must already be built.
	 */
	public static void SetLoggedOn(boolean state, MainFrame mainFrame)
	{
		if (mainFrame != null)
			mainFrame.tabTrace.setEnableButtons(state);
		loggedOn = state;
	}
	
	public ServerMonitor serverMonitor;
		

	/**
	 * The order of steps matters. The login config property is set before anything that
	 * authenticates. The ServerMonitor starts before build because the server tree reads its list.
	 * The model is created before build because the trees query it. configureUI runs before build
	 * so that new components get the chosen look and feel.
	 */
	protected MainFrame(Settings settings) {
        // Initialize security config.
		System.setProperty("java.security.auth.login.config",
			AppConfig.getSecurityConfig());
		
		this.settings = settings;
		
		// The array is static, so each construction clears every entry; entries are set again as
		// service producers are found.
		for (int i=0; i<MAX_CONNECTION_TYPES; i++)
		{
			ConnType[i] = false;
		}
		
		serverMonitor = new ServerMonitor();
		serverMonitor.start();
		
		initializeModel();
		configureUI();
		build();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		// Runs after build because it needs tabTrace, and starts every session in customer mode
		// rather than service mode.
		SetLoggedOn(false, this);
		
		// The list is created only after build, so addCommsLostNotifier and commsLost work only
		// once the constructor has passed this point.
		commsLostNotifierList = new Vector<CommsLostNotify>();
		
        addWindowListener(new WindowAdapter() {
            // Silences the connection-lost warning first, stops the server monitor, lets every
            // exit listener run its handler, and then ends the JVM.
            public void windowClosing(WindowEvent e) {
            	displayErrorMsg = false;
            	serverMonitor.stop();
            	exitApplication();
                System.exit(0);
            }
        });
	}
	
	/**
	 * Calls handleApplicationExiting on each registered listener in the order added; with no
	 * listeners it does nothing.
	 */
	private void exitApplication() {
		if (exitListeners.size() > 0) {
			Iterator<ExitApplicationListener> it = exitListeners.iterator(); 
			while (it.hasNext()) {
				ExitApplicationListener l = it.next();
				l.handleApplicationExiting();
			}
		}
	}
	
	/**
	 * Creates the DiagModel with this frame and registers it so that its handleApplicationExiting
	 * runs when the window closes.
	 */
	private void initializeModel() {	
		theApp = new DiagModel(this);
		addExitApplicationListener(theApp);
	}
	
	public DiagModel getDiagModel() {
		return theApp;
	}

    /**
     * Builds the default settings, may override the look and feel from AppConfig, then creates,
     * sizes, centres and shows the frame. The size is set before locateOnScreen because centring
     * uses the current size.
     */
    public static void main(String[] args) {
        Settings settings = createDefaultSettings();
        
		// Check if there's any look&feel property override.
		String lafShortName = AppConfig.getWindowTheme();
		if (lafShortName != null && !lafShortName.isEmpty()) {
			// Translate short name to full class name.
			String lafClassName;
			// Short names are compared ignoring case, so "plasticxp" selects PlasticXPLookAndFeel.
			// Any other non-empty value is used as a full class name exactly as given.
			if ("Windows".equalsIgnoreCase(lafShortName))
				lafClassName = "com.jgoodies.looks.windows.WindowsLookAndFeel";
			else if ("Plastic".equalsIgnoreCase(lafShortName))
				lafClassName = "com.jgoodies.looks.plastic.PlasticLookAndFeel";
			else if ("Plastic3D".equalsIgnoreCase(lafShortName))
				lafClassName = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";
			else if ("PlasticXP".equalsIgnoreCase(lafShortName))
				lafClassName = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";
			else
				lafClassName = lafShortName;				
			
			// Override the L&F selection through the settings.
			System.out.println("L&f chosen: " + lafClassName);
			settings.setSelectedLookAndFeel(lafClassName);
		}

		// Instantiate and configure and open this main frame.
		MainFrame instance = new MainFrame(settings);
		instance.setSize(PREFERRED_SIZE);
		instance.locateOnScreen(instance);
		instance.setVisible(true);
    }
    
    /** Create and intialize default settings. */
	private static Settings createDefaultSettings() {
		return Settings.createDefault();
	}
    
	/**
	 * Configures the UI before the L&f is initialized.
	 * Sets the default L&f and some related hints; applies the selected
	 * Plastic theme and options.
	 */
	private void configureUI() {
		// Every JGoodies option and theme below is set before the setLookAndFeel call at the end,
		// so the look and feel is installed with them in place.
		Options.setDefaultIconSize(new Dimension(18, 18));
		
		Options.setUseNarrowButtons(settings.isUseNarrowButtons());
		
		// Global options
		Options.setTabIconsEnabled(settings.isTabIconsEnabled());
		UIManager.put(Options.POPUP_DROP_SHADOW_ENABLED_KEY, settings
				.isPopupDropShadowEnabled());

		// Sets the current L&f theme
		LookAndFeel selectedLaf = settings.getSelectedLookAndFeel();
		
		// Configure the Plastic themes and options
		if (selectedLaf instanceof PlasticLookAndFeel) {
			PlasticLookAndFeel.setPlasticTheme(settings.getSelectedTheme());
			PlasticLookAndFeel.setTabStyle(settings.getPlasticTabStyle());
			PlasticLookAndFeel.setHighContrastFocusColorsEnabled(settings
					.isPlasticHighContrastFocusEnabled());
		} 
		else if (selectedLaf.getClass() == MetalLookAndFeel.class) {
			MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
		}
		
        // Uninstall the current radio button and check box UIs before switching the L&f.
		JRadioButton radio = new JRadioButton();
		radio.getUI().uninstallUI(radio);
		JCheckBox checkBox = new JCheckBox();
		checkBox.getUI().uninstallUI(checkBox);
			
		// A failed switch is only printed, and the frame is then built with whatever look and feel
		// is current.
		try { 
			UIManager.setLookAndFeel(selectedLaf);
		} catch (Exception e) { 
			System.out.println("Can't change L&F: " + e); 
		}
	}
	
    /**
	 * Builds the visible main frame. This default implementation builds
	 * the content pane using the template methods.
	 */
	private void build() {
		// The content pane is built first, which creates the trees, the detail panes and the
		// toolbar buttons. Title, menu bar and window icon follow, and the menu builder receives
		// both the settings and this frame.
		setContentPane(buildContentPane());
		setTitle(getWindowTitle());
		invalidate();
		setJMenuBar(createMenuBuilder().buildMenuBar(settings,this));
		setIconImage(readImageIcon("eye_16x16.gif").getImage());
	}
    
	ActionListener createModeActionListener() {
		return new ModeActionListener();
	}

	/**
	 * Handles the mode radio items of the menu. The item whose command is "Customer" leaves
	 * service mode. Any other item asks for a password, and when logon does not succeed the
	 * selection is put back on Customer.
	 */
	private final class ModeActionListener implements ActionListener {

		/**
		 * Finds the item labelled "Customer" in the same ButtonGroup as the given item and selects
		 * it; if the group has no such item, the selection is left unchanged.
		 */
		private void resetModeSelection(JRadioButtonMenuItem item) {
			ButtonGroup group = ((JToggleButton.ToggleButtonModel) item.getModel()).getGroup();
			Enumeration<AbstractButton> btns = group.getElements();
			while (btns.hasMoreElements()) {
				JRadioButtonMenuItem btn = (JRadioButtonMenuItem)btns.nextElement();
				if (btn.getText().equals("Customer")) {
					btn.setSelected(true);
					break;
				}
			}
		}

		/**
		 * Shows the logon dialog and, once the user confirms, checks a credential made from a
		 * fixed user name and the typed password. The outcome sets the logged-on flag and is
		 * reported in a dialog. A cancelled dialog or a missing LogonHandler leaves the flag
		 * unchanged, so the method then returns the state that held before.
		 */
		private boolean logon() {
			DlgLogon dlg = DlgLogon.createLogonDlg(MainFrame.this);
			if (dlg != null && dlg.isOk()) {
			    UserCredential userCredential = new UserCredential("DD_DEFAULT_USER", dlg.getPassword());
				LogonHandler logonHandler = theApp.getLogonHandler();
				if (logonHandler != null) {
					// Update the GUI on the security action outcome.
					JOptionPane pane = null;
					if (logonHandler.logon(userCredential)) {
						String message = "Service mode enabled";
						pane = new JOptionPane (message, JOptionPane.INFORMATION_MESSAGE);
						SetLoggedOn(true, MainFrame.this);
					} else {
						String message = "Authentication failed. Please try again";
						pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
						SetLoggedOn(false, MainFrame.this);
					}
					JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
					dialog.setVisible(true);
				}
			}
			
			return GetLoggedOn();
		}
		
		/**
		 * Leaving service mode first detaches the current packet interface handler from the model
		 * and stops it, then clears the flag and disables the trace buttons. Any other command
		 * goes through logon.
		 */
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("Customer")) {
				if (PacketInterface.currentHandler() != null) {
					theApp.removeCanPacketListener(PacketInterface.currentHandler());
					PacketInterface.currentHandler().stop();
				}
				SetLoggedOn(false, MainFrame.this);
			}
			else if (!logon())
				resetModeSelection((JRadioButtonMenuItem)e.getSource());
		}
	}
    
	/**
	 * Mouse and menu handler for the dyno tree. mouseReleased builds a popup for the selected node
	 * and keeps each created item in a field; actionPerformed finds the chosen command by
	 * comparing the event source with those fields, so they always refer to the most recently
	 * shown menu.
	 */
	private final class ChassisTreeSelectionListener extends MouseAdapter 
															implements ActionListener {

		JMenuItem menuConnect, menuDisconnect, menuFirmware, menuModuleFirmware, 
			      menuProperties, menuRefresh, menuStatus, menuConfiguration, menuResetDebugInfo;

		/**
		 * Connect is offered only for a disconnected dyno and is disabled while the DiagModel
		 * already holds a server connection, so only one dyno is connected at a time. Firmware
		 * upgrade needs both service mode and a connection, the status report needs a connection,
		 * and Properties is always present.
		 */
		private void showMenu(MouseEvent e, DynoTreeNode dynoNode) {
			JPopupMenu popupMenu = new JPopupMenu("ServerConnection");
			if (!dynoNode.isConnected()) {
				menuConnect = new JMenuItem("Connect", readImageIcon("connect.gif"));
				menuConnect.addActionListener(this);
				popupMenu.add(menuConnect);
				if (theApp.getCurDynoServerConnection() != null)
					menuConnect.setEnabled(false);
			}else {
				menuDisconnect = new JMenuItem("Disconnect", readImageIcon("disconnect.gif"));
				menuDisconnect.addActionListener(this);
				popupMenu.add(menuDisconnect);
			}
			if (GetLoggedOn()) {
				if (dynoNode.isConnected()) {
					menuFirmware = new JMenuItem("Upgrade Firmware...", readImageIcon("firmwareUpgrade.gif"));
					menuFirmware.addActionListener(this);
					popupMenu.add(menuFirmware);
				}
			}
			
			popupMenu.addSeparator();
			
			if (dynoNode.isConnected()) {
				menuStatus = new JMenuItem("Create Status and Configuration File...", readImageIcon("reportAll.GIF"));
				menuStatus.addActionListener(this);
				popupMenu.add(menuStatus);
			}
			menuProperties = new JMenuItem("Properties...");
			menuProperties.addActionListener(this);
			popupMenu.add(menuProperties);

			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * Shown only for the root node; its Refresh item reloads the dyno producer list through
		 * refreshDynoTree.
		 */
		private void showRefreshMenu(MouseEvent e, DefaultTreeNode node) {
			JPopupMenu popupMenu = new JPopupMenu("ServerConnection");
			menuRefresh = new JMenuItem("Refresh", readImageIcon("refresh.gif"));
			menuRefresh.addActionListener(this);
			popupMenu.add(menuRefresh);
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * Runs the connect command including services. On success the node is marked connected and
		 * keeps the returned connection. Only when that connection is non-null are the module
		 * nodes added and monitored, the overview tab given its monitors and the trace tab given a
		 * trace handler. A failed command shows an error naming the producer.
		 */
		void Connect(DynoTreeNode dynoNode, DefaultMutableTreeNode node) throws HeadlessException, Exception {
			CmdConnectProducer cmd = new CmdConnectProducer(theApp, dynoNode.getProducerData());

			if (cmd.executeWithServices()) {
				dynoNode.setConnected(true);
				dynoNode.setServerConnection(cmd.getServerConnenction());
				
				if (dynoNode.getServerConnection() != null) {
					populateDynoTreeModule(node, dynoNode);
					tabOverview.addDynoModuleMonitor(theApp);					
					tabOverview.invalidate();
					tabTrace.setCanPacketTraceHander(PacketHandlerFactory.getTraceHander(
												tabTrace.getTraceTableModel(),theApp));
				}
			}
			else {
				JOptionPane.showMessageDialog(MainFrame.this,
					"Error connecting to dyno producer " + dynoNode.getProducerData().toString());
			}
		}

		/**
		 * Silences the connection-lost warning before the command runs, so the drop it causes is
		 * not reported as lost. On success the module children are removed and the shared packet
		 * handlers are reset; the flag stays false until commsLost sets it back.
		 */
		void Disconnect(DynoTreeNode dynoNode, DefaultMutableTreeNode node) throws HeadlessException, Exception {
			CmdDisconnect cmd = new CmdDisconnect(theApp, dynoNode.getServerConnection());
			setDisplayErrorMsg(false);
			if (cmd.execute()) {
				dynoNode.setConnected(false);
				removeChildNodes(node);
				PacketHandlerFactory.reset();
			}
		}

		/** On Linux the press, not the release, is the popup trigger. */
		public void mousePressed(MouseEvent e) {
			mouseReleased(e);
		}

		/**
		 * getRowForLocation returns -1 for a release outside every row, and such releases are
		 * ignored. The code then acts on the last selected node, not on the row under the pointer,
		 * and opens a popup only when this release is the platform's popup trigger.
		 */
		public void mouseReleased(MouseEvent e) {

			int selRow = dynoTree.getRowForLocation(e.getX(), e.getY());
			if (selRow == -1)
				return;

			if (e.getClickCount() == 1) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) dynoTree.getLastSelectedPathComponent();
				if (node == null)
					return;
				DynoTreeNodeType Node = (DynoTreeNodeType) node.getUserObject();
				if (Node.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					buttonProperties.setEnabled(true);
				}
				else {
					buttonProperties.setEnabled(false);
				}

				if (e.isPopupTrigger()) {
					if (Node.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
						DynoTreeNode dynoNode = (DynoTreeNode) Node;
						if (node != null) {
							// A dyno node gets a menu when it is a leaf, meaning no module nodes
							// are listed under it yet, or when it is connected.
							if (node.isLeaf() || dynoNode.isConnected()) { 
								showMenu(e, dynoNode);
							}
						}
					}
					else if (Node.nodeType() == DynoTreeNodeType.NodeType.DEFAULT_NODE) {
						DefaultTreeNode dynoNode = (DefaultTreeNode) Node;
						if (node != null )  {
							// Among default nodes only the root offers the refresh menu.
							if (node.isRoot())
								showRefreshMenu(e, dynoNode);
						}
					}	
					else if (Node.nodeType() == DynoTreeNodeType.NodeType.DYNO_MODULE) {
						DynoModuleNode dynoNode = (DynoModuleNode) Node;
						showModuleMenu(e, dynoNode);
					}	
				}
			}
		}

		private void showModuleMenu(MouseEvent e, DynoModuleNode dynoNode) {
			JPopupMenu popupMenu = new JPopupMenu("ServerConnection");
			
			if (GetLoggedOn()) {
				menuModuleFirmware = new JMenuItem("Upgrade Firmware...", readImageIcon("firmwareUpgrade.gif"));
				menuModuleFirmware.addActionListener(this);
				popupMenu.add(menuModuleFirmware);

				menuConfiguration = new JMenuItem("Configure module...", readImageIcon("firmwareConfig.GIF"));
				menuConfiguration.addActionListener(this);
				popupMenu.add(menuConfiguration);
				if (!dynoNode.isAvailable()) {
					menuConfiguration.setEnabled(false);
				}
			}
			menuStatus = new JMenuItem("Create Status and Configuration File...", readImageIcon("report.gif"));
			menuStatus.addActionListener(this);
			popupMenu.add(menuStatus);
			
			menuResetDebugInfo = new JMenuItem("Reset Debug Info", readImageIcon("clearDbg.gif"));
			menuResetDebugInfo.addActionListener(this);
			popupMenu.add(menuResetDebugInfo);
			
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * The selected node's type decides which menu items can apply, and the event source then
		 * picks the command. Connect and Disconnect check the node's connected state again before
		 * running.
		 */
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) dynoTree.getLastSelectedPathComponent();
			if (node == null)
				return;
			Object nodeInfo = node.getUserObject();

			DynoTreeNodeType treeNode = (DynoTreeNodeType) nodeInfo;

			try {
				if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					DynoTreeNode dynoNode = (DynoTreeNode) nodeInfo;
					if (e.getSource() == menuConnect) {
						if (!dynoNode.isConnected()) {
							Connect(dynoNode, node);
						}
					}
					else if (e.getSource() == menuDisconnect) {
						if (dynoNode.isConnected()) {
							Disconnect(dynoNode, node);
						}
						
					}
					else if (e.getSource() == menuProperties) {
						DlgDynoProperties.createDynoPropertiesDlg(MainFrame.this, dynoNode.getServerConnection());
					
					}
					else if (e.getSource() == menuStatus) {
						createStatusAndConfigFile(null);
					 }
				}
				else if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO_MODULE) {
					DynoModuleNode moduleNode = (DynoModuleNode) nodeInfo;
					if (e.getSource() == menuModuleFirmware) {
						// The command module has its own upgrade path chosen from its firmware
						// version; every other module uses the generic firmware command.
						if (moduleNode.getModule() == DynoModule.CmdModule)
							upgradeCommandModuleFirmware(moduleNode);
						else
							upgradeModuleFirmware(moduleNode.getModule());		
					}
					else if (e.getSource() == menuStatus) {
						createStatusAndConfigFile(moduleNode.getModule());
					}
					else if (e.getSource() == menuConfiguration) {
						configureModule(moduleNode.getModule());
					}
					else if (e.getSource() == menuResetDebugInfo) {
						resetDebugInfo(moduleNode.getModule());
					}
				}
				else if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DEFAULT_NODE) {
					if (e.getSource() == menuRefresh) {
						refreshTree();
					}
				}
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(MainFrame.this, e1.toString());
			}
		}

		/**
		 * Reads the command module properties from the current connection before any check, so a
		 * current connection is required. Example: an available module reporting major version 1
		 * goes to the PDA wizard, and one reporting 2 goes to CmdFirmwareUpgrade. A module in
		 * bootloader state uses CmdFirmwareUpgrade, and one that is neither available nor in
		 * bootloader state gets nothing.
		 */
		private void upgradeCommandModuleFirmware(DynoModuleNode moduleNode) {
			// Command modules with major firmware version 1 are upgraded through the PDA wizard
			DeviceStatus.Properties cmdModuleProperties = getDiagModel().
					getCurDynoServerConnection().getDeviceProperties(DynoModule.CmdModule);
			
			if (moduleNode.isAvailable()) {
				int majorFirmwareVersion = cmdModuleProperties.firmwareVersion.versionMajor;
				if (majorFirmwareVersion == 1) {
					upgradePDAFirmware();
				}
				else
				{
					upgradeModuleFirmware(moduleNode.getModule());	
				}
			} else if (moduleNode.isBootloader()) {
				upgradeModuleFirmware(moduleNode.getModule());
			}
		}

		/**
		 * When the user selects a file, starts a FirmwarePDA worker named after it and shows the
		 * progress dialog for that worker, disposing the dialog once createUpgradeProgressDlg
		 * returns.
		 */
		private void upgradePDAFirmware() {
			DlgFirmwareUpdate dlg = DlgFirmwareUpdate.createFirmwareUpdateDlg(MainFrame.this, 
										DynoModule.PDA_COMMAND_MODULE);
			if (dlg.isUpgradeSelected()) {
				// perform firmware upgrade
				FirmwarePDA firmwarePDA = new FirmwarePDA("PDA "+dlg.getSelectedFilename());
				firmwarePDA.start();
				DlgUpgradeProgress progress = DlgUpgradeProgress.createUpgradeProgressDlg(MainFrame.this, firmwarePDA);
				progress.dispose();
			}
		}

		/**
		 * Failures of the upgrade command are printed to the error stream and do not reach the
		 * menu handler.
		 */
		private void upgradeModuleFirmware(DynoModule module) {
			CmdFirmwareUpgrade cmd = new CmdFirmwareUpgrade(module, theApp, MainFrame.this, null);
			if (cmd != null) {
				try {
					cmd.execute();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * A null module requests the dyno-level report and a module requests that module's report.
		 * The report dialog is shown only when building succeeds, and it is disposed once
		 * createReportDlg returns.
		 */
		private void createStatusAndConfigFile(DynoModule module) {
			ModuleStatusReportBuilder builder = new ModuleStatusReportBuilder(module, getDiagModel(), MainFrame.this);
			
			if (builder.buildReport()) {
				// show the report details
				DlgModuleReport dlg = DlgModuleReport.createReportDlg(MainFrame.this, builder);
				dlg.dispose();
			}
		}

		/**
		 * Puts the model in firmware mode and attaches a FirmwareConfigurator, wrapped in a
		 * PacketInterface, as packet listener for as long as the modal dialog is open. The command
		 * module's major firmware version goes to the configurator. After openModal returns, the
		 * steps are undone in reverse order: stop the handler, detach it, leave firmware mode.
		 */
		private void configureModule(DynoModule module) {
			
			// register a FirmwareConfigurator as packet listener while the dialog is open
			int majorFirmwareVersion = getDiagModel().
							getCurDynoServerConnection().getDeviceProperties(DynoModule.CmdModule).firmwareVersion.versionMajor;
			
			theApp.setFirmwareMode(true);
			FirmwareConfigurator firmwareConfigurator = new FirmwareConfigurator(module, theApp.getCurDynoServerConnection().getOutputStream(), majorFirmwareVersion);
			PacketInterface hnd=PacketInterface.getPacketInterface(firmwareConfigurator);
			theApp.addCanPacketListener(hnd);
			
			DlgConfigureFirmware dlg = new DlgConfigureFirmware(MainFrame.this, module);
			dlg.openModal();
			
			// de-register FirmwareConfigurator
			hnd.stop();
			theApp.removeCanPacketListener(hnd);
			theApp.setFirmwareMode(false);
		}
		 
		private void refreshTree() {
			refreshDynoTree();
		}
		
		/**
		 * Only when the reset command succeeds are the current packet handler's debug counters
		 * cleared as well; with no current handler only the command runs.
		 */
		private void resetDebugInfo(DynoModule module) {
			
			CmdResetDebugInfo cmd = new CmdResetDebugInfo(theApp, module);
			try {
				if (cmd.execute()) {
					PacketHandler packetHandler = PacketHandlerFactory.getCurrentHandler();
					if (packetHandler != null) {
						packetHandler.getDebugInfo().reset();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shared popup handling for the ECU and PC trees: a Connect or Disconnect item for DYNO nodes.
	 * The model given here only decides whether Connect is disabled. Subclasses override
	 * actionPerformed, which does nothing in this class.
	 */
	private class TreeSelectionListenerBase extends MouseAdapter 
			implements ActionListener {
	
		JTree tree;
		DiagModel model;
		JMenuItem menuConnect;
		JMenuItem menuDisconnect;
		
		protected TreeSelectionListenerBase(JTree tree, DiagModel model) {
			this.tree = tree;
			this.model = model;
		}

		protected void showMenu(MouseEvent e, DynoTreeNode dynoNode) {
			JPopupMenu popupMenu = new JPopupMenu();
			
			if (!dynoNode.isConnected()) {
				menuConnect = new JMenuItem("Connect", readImageIcon("connect.gif"));
				menuConnect.addActionListener(this);
				popupMenu.add(menuConnect);
				if (model.getCurDynoServerConnection() != null)
					menuConnect.setEnabled(false);
			}else {
				menuDisconnect = new JMenuItem("Disconnect", readImageIcon("disconnect.gif"));
				menuDisconnect.addActionListener(this);
				popupMenu.add(menuDisconnect);
			}
			
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}

		/** On Linux the press, not the release, is the popup trigger. */
		public void mousePressed(MouseEvent e) {
			mouseReleased(e);
		}

		/**
		 * Same rules as the dyno tree: ignore releases off every row, act on the last selected
		 * node, and on a popup trigger offer a menu for a leaf or connected DYNO node.
		 */
		public void mouseReleased(MouseEvent e) {

			int selRow = tree.getRowForLocation(e.getX(), e.getY());
			if (selRow == -1) {
				return;
			}

			if (e.getClickCount() == 1) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				if (node == null)
					return;
				DynoTreeNodeType Node = (DynoTreeNodeType) node.getUserObject();
				
				if (Node.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					buttonProperties.setEnabled(true);
				}
				else {
					buttonProperties.setEnabled(false);
				}

				if (e.isPopupTrigger()) {
					if (Node.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
						DynoTreeNode dynoNode = (DynoTreeNode) Node;
						if (node != null) {
							if (node.isLeaf() || dynoNode.isConnected()) { 
								showMenu(e, dynoNode);
							}
						}
					}
						
				}
			}
		}

		public void actionPerformed(ActionEvent e) {
		}
	}
	
	/**
	 * Connects and disconnects ECU producers through the separate EcuModel and routes their
	 * packets into the ECU detail pane.
	 */
	private final class EcuTreeSelectionListener extends TreeSelectionListenerBase {
		
		public EcuTreeSelectionListener(JTree tree, DiagModel model) {
			super(tree, model);
		}

		/**
		 * Connects through the ECU model's own DiagModel. With a connection, it builds a
		 * PacketHandlerEcu that feeds the detail pane's model, registers the handler with the ECU
		 * model and hands it to the pane.
		 */
		void Connect(DynoTreeNode dynoNode, DefaultMutableTreeNode node) throws HeadlessException, Exception {
			CmdConnectProducer cmd = 
					new CmdConnectProducer(ecuModel.getModel(), dynoNode.getProducerData());

			if (cmd.execute()) {
				dynoNode.setConnected(true);
				dynoNode.setServerConnection(cmd.getServerConnenction());
				
				if (dynoNode.getServerConnection() != null) {
					PacketHandlerEcu handler = 
						new PacketHandlerEcu(null, 
								ecuModel.getCurDynoServerConnection(), ecuDetailPane.getModel());
					ecuModel.addEcuPacketHandler(handler);
					ecuDetailPane.setPacketHandlerEcu(handler);
				}
			}
			else {
				JOptionPane.showMessageDialog(MainFrame.this,"Error connecting to the ECU");
			}
		}

		/**
		 * Once the command succeeds, the ECU model stops processing and the detail pane loses its
		 * handler.
		 */
		void Disconnect(DynoTreeNode dynoNode, DefaultMutableTreeNode node) throws HeadlessException, Exception {
			CmdDisconnect cmd = new CmdDisconnect(ecuModel.getModel(), dynoNode.getServerConnection());
			setDisplayErrorMsg(false);
			if (cmd.execute()) {
				dynoNode.setConnected(false);
				ecuModel.stopProcessing();
				ecuDetailPane.setPacketHandlerEcu(null);
			}
		}

		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) ecuTree.getLastSelectedPathComponent();
			if (node == null)
				return;
			Object nodeInfo = node.getUserObject();

			DynoTreeNodeType treeNode = (DynoTreeNodeType) nodeInfo;

			try {
				if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					DynoTreeNode dynoNode = (DynoTreeNode) nodeInfo;

					if (e.getSource() == menuConnect) {
						if (!dynoNode.isConnected()) {
							Connect(dynoNode, node);
						}
					}
					else if (e.getSource() == menuDisconnect) {
						if (dynoNode.isConnected()) {
							Disconnect(dynoNode, node);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Connects and disconnects PC producers through the separate PcModel.
	 */
	private final class PcTreeSelectionListener extends TreeSelectionListenerBase {
		
		public PcTreeSelectionListener(JTree tree, DiagModel model) {
			super(tree, model);
		}

		/**
		 * With a connection, the PC detail panel itself is registered with the PC model as packet
		 * handler, and Disconnect later stops that processing.
		 */
		void Connect(DynoTreeNode dynoNode, DefaultMutableTreeNode node) throws HeadlessException, Exception {
			CmdConnectProducer cmd = 
					new CmdConnectProducer(pcModel.getModel(), dynoNode.getProducerData());

			if (cmd.execute()) {
				dynoNode.setConnected(true);
				dynoNode.setServerConnection(cmd.getServerConnenction());
				
				if (dynoNode.getServerConnection() != null) {	
					pcModel.addPcPacketHandler(pcDetailPane);
				}
			}
			else {
				JOptionPane.showMessageDialog(MainFrame.this,"Error connecting to the PC");
			}
		}

		void Disconnect(DynoTreeNode dynoNode, DefaultMutableTreeNode node) throws HeadlessException, Exception {
			CmdDisconnect cmd = new CmdDisconnect(pcModel.getModel(), dynoNode.getServerConnection());
			setDisplayErrorMsg(false);
			if (cmd.execute()) {
				dynoNode.setConnected(false);
				pcModel.stopProcessing();
			}
		}

		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) pcTree.getLastSelectedPathComponent();
			if (node == null)
				return;
			Object nodeInfo = node.getUserObject();

			DynoTreeNodeType treeNode = (DynoTreeNodeType) nodeInfo;

			try {
				if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					DynoTreeNode dynoNode = (DynoTreeNode) nodeInfo;

					if (e.getSource() == menuConnect) {
						if (!dynoNode.isConnected()) {
							Connect(dynoNode, node);
						}
					}
					else if (e.getSource() == menuDisconnect) {
						if (dynoNode.isConnected()) {
							Disconnect(dynoNode, node);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Popup handling for the server tree. Refresh and Properties are always offered; the torpedo
	 * item is added for a DYNO node only in service mode and only when that server is enabled.
	 */
	private final class ServerTreeSelectionListener extends MouseAdapter 
		implements ActionListener {
		
		JMenuItem menuTorpedo;
		JMenuItem menuProperties;
		JMenuItem menuRefresh;
			
		  private void showMenu(MouseEvent e, DynoTreeNodeType dynoNode) {
			    JPopupMenu popupMenu = new JPopupMenu("ServerConnection");
			    menuRefresh = new JMenuItem("Refresh", readImageIcon("refresh.gif"));
			    menuRefresh.addActionListener(this);
			    popupMenu.add(menuRefresh);
				menuProperties = new JMenuItem("Properties...");
				menuProperties.addActionListener(this);
				popupMenu.add(menuProperties);
				
				if (dynoNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					// only in service mode and for enabled servers
					if (GetLoggedOn() && ((DynoServerTreeNode)dynoNode).isEnabled()) {
				        menuTorpedo = new JMenuItem(">>>Torpedo<<<", readImageIcon("forward.gif"));
				        menuTorpedo.addActionListener(this);
				        popupMenu.addSeparator();
				        popupMenu.add(menuTorpedo);
					}
				}
			    
			    popupMenu.show(e.getComponent(), e.getX(), e.getY());
			  }

			  
	 /** On Linux the press, not the release, is the popup trigger. */
	 public void mousePressed(MouseEvent e) {
		 mouseReleased(e);
	 }

	 /**
	  * After any single click on a row, the server detail pane is redrawn with updateUI, whether
	  * or not a popup opened.
	  */
	 public void mouseReleased(MouseEvent e) {
		     int selRow = serverTree.getRowForLocation(e.getX(), e.getY());
		    		    
		     if (selRow == -1)
		    	 return;
		     if (e.getClickCount() == 1) {
		       DefaultMutableTreeNode node = (DefaultMutableTreeNode)
		       	serverTree.getLastSelectedPathComponent();
		       if (node == null)
		         return;
		       DynoTreeNodeType Node = (DynoTreeNodeType) node.getUserObject();
		       
		       if (Node.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					buttonProperties.setEnabled(true);
				}
				else {
					buttonProperties.setEnabled(false);
				}

		       if (e.isPopupTrigger() && Node != null) {
		    	   showMenu(e, Node);
		       }

		    	// Refresh the server detail pane
		    	rightPaneServers.updateUI();
		    }
		  }

	 /**
	  * The three tests are separate ifs, but each compares the source with a different menu item,
	  * so at most one of them matches. Refresh works on any node, the root included; Properties and
	  * Torpedo need a server node, and torpedo is sent through ServerMonitor to its IP address.
	  */
	 public void actionPerformed(ActionEvent e) {
	  	   DefaultMutableTreeNode node = (DefaultMutableTreeNode) serverTree.getLastSelectedPathComponent();
		   if (node == null)
		       return;
		   Object nodeInfo = node.getUserObject();
		   
		   DynoTreeNodeType treeNode = (DynoTreeNodeType)nodeInfo;
		   
		   try {
	    	  if (e.getSource() == menuRefresh) {
	    		  refreshDynoServerTree();
	    	  }
	    	  if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
	    		  DynoServerTreeNode dynoNode = (DynoServerTreeNode)nodeInfo;
	    		  if (e.getSource() == menuProperties) {
		    		  DlgServerProperties.createServerPropertiesDlg(MainFrame.this,dynoNode.getServerData().getIPAddress());
	    		  }
	    		  if (e.getSource() == menuTorpedo) {
	    			  ServerMonitor.torpedoServer(dynoNode.getServerData().getIPAddress());
	    		  }
	    	  }
		   }catch (Exception e1) {
			   JOptionPane.showMessageDialog(MainFrame.this, e1.toString());
		   } 
	 }
	}
	
	protected MenuBarView createMenuBuilder() {
		return new MenuBarView();
	}
	
    /**
     * Toolbar to the north, trees and detail panes in the centre, status line to the south.
     */
    private JComponent buildContentPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildToolBar(), BorderLayout.NORTH);
		panel.add(buildMainPanel(), BorderLayout.CENTER);
		panel.add(buildStatusBar(), BorderLayout.SOUTH);
		panel.invalidate();
		return panel;
	}
    
	private Component buildToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(true);
		toolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		toolBar.putClientProperty(Options.HEADER_STYLE_KEY, settings
				.getToolBarHeaderStyle());
		toolBar.putClientProperty(PlasticLookAndFeel.BORDER_STYLE_KEY,
				settings.getToolBarPlasticBorderStyle());
		toolBar.putClientProperty(com.jgoodies.looks.windows.WindowsLookAndFeel.BORDER_STYLE_KEY, settings
				.getToolBarWindowsBorderStyle());
		toolBar.putClientProperty(PlasticLookAndFeel.IS_3D_KEY, settings
				.getToolBar3DHint());
		// Add actions and components
		ActionListener refreshAction = new RefreshActionListener();
		// The refresh action is bound to Ctrl+R and also added as a click listener, each time as a
		// separate RefreshActionListener; both refresh the dyno, server and services trees.
		buttonRefresh = createToolBarButton("refresh.gif", "Refresh Dyno Tree", refreshAction, 
					KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK));
		
		buttonRefresh.addActionListener(new RefreshActionListener());
		toolBar.add(buttonRefresh);
		toolBar.addSeparator();

		// Stays disabled until a tree click on a DYNO node enables it.
		buttonProperties = createToolBarButton("table_mode.png", "Properties");
		buttonProperties.setSelectedIcon(readImageIcon("table_mode_selected.gif"));
		buttonProperties.addActionListener(createDynoPropertiesActionListener());
		buttonProperties.setEnabled(false);
		toolBar.add(buttonProperties);
		toolBar.addSeparator();

		AbstractButton button = createToolBarButton("help.gif", "Open Help");
		button.addActionListener(createHelpActionListener());
		toolBar.add(button);

		return toolBar;
	}    
    
	private Component buildStatusBar() {
		JLabel label = new JLabel("Copyright (c) 2010-2013 Example Instruments");
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setBorder(new EmptyBorder(3, 3, 3, 3));
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(label);
		return statusBar;
	}
	
	protected AbstractButton createToolBarButton(String iconName, String toolTipText) {
		JButton button = new JButton(readImageIcon(iconName));
		button.setToolTipText(toolTipText);
		button.setFocusable(false);
		return button;
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW makes the shortcut work anywhere in the window, even though the
	 * button itself never takes focus.
	 */
	private AbstractButton createToolBarButton(String iconName, String toolTipText, 
				ActionListener action, KeyStroke keyStroke) {
		AbstractButton button = createToolBarButton(iconName, toolTipText);
		button.registerKeyboardAction(action, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	    return button;
	}
	
	protected AbstractButton createToolBarRadioButton(String iconName, String toolTipText) {
		JToggleButton button = new JToggleButton(readImageIcon(iconName));
		button.setToolTipText(toolTipText);
		button.setFocusable(false);
		return button;
	}
	
	private Component buildMainPanel() {
		JPanel panel = new JPanel(new BorderLayout());  
		panel.setOpaque(false);
		panel.setBorder(Borders.DIALOG_BORDER);
		panel.add(buildHorizontalSplit());
		panel.invalidate();
		return panel;
	}

	/**
	 * The split pane is created while rightPaneDynamometer is still unset. The detail panes are
	 * built afterwards and the dynamometer pane is then installed with setRightComponent. The
	 * other panes are kept in fields for TreeTabListener to swap in.
	 */
	private JComponent buildHorizontalSplit() {
		mainSplitPane = Factory.createStrippedSplitPane(
				JSplitPane.HORIZONTAL_SPLIT, 
				buildMainLeftPanel(), rightPaneDynamometer, 0.20f);
		
		// Create the detail panes
		rightPaneDynamometer = buildRightDynamometerPanel();	
		rightPaneServers = buildRightPaneServers();

		rightPaneECU = buildRightPaneECU();	
		rightPanePC = buildRightPanePC();
			
		rightPaneDynamometer.invalidate();
		mainSplitPane.setRightComponent(rightPaneDynamometer);
		mainSplitPane.setOpaque(false);
		mainSplitPane.invalidate();
		return mainSplitPane;
	}

	/**
	 * Resets the DiagModel, then asks for the dyno producers and, on success, adds one node per
	 * producer. Any exception is shown as an error dialog and the root is still returned, so the
	 * tree is always created, empty if need be.
	 */
	private TreeModel createDynosTreeModel() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				new DefaultTreeNode("Dynamometers", readImageIcon("treeroot.gif")));

		// Now create or refresh the Dyno Producers
		try {
			CmdRetreiveProducers cmd = new CmdRetreiveProducers(theApp);   
			theApp.reset();
			
			if (cmd.execute()) {
				populateDynoTree(root, theApp.getDynoProducers());
			}
		}
		catch (Exception e1) {
			String message = e1.getMessage();
            JOptionPane pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}
		return new DefaultTreeModel(root);	
	}

	/**
	 * Uses the producer list the DiagModel already holds; a null list leaves the root without
	 * children.
	 */
	private TreeModel createServiceTreeModel() {
		// Create parent - Services
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				new DefaultTreeNode("Services modules", readImageIcon("treeroot.gif")));

		// Now add the service producers
		try {
			if (theApp.getProducers() != null) {
				populateServicesTabTree(root, theApp.getProducers());
			} 		
		}
		catch (Exception e1) {
			String message = e1.getMessage();
            JOptionPane pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}
		return new DefaultTreeModel(root);	
	}
	
	/**
	 * Only producers of type ECU are listed; a null list leaves the root empty.
	 */
	private TreeModel createEcuTreeModel() {
		// Create parent - ECUs
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				new DefaultTreeNode("Ecu modules", readImageIcon("treeroot.gif")));

		// Now add the ECU producers
		try {
			List<PktProducerData> producers = theApp.
					getProducers(PktProducerData.ProducerType.ECU);
			if (producers != null) {
				populateDynoTree(root, producers);
			} 		
		}
		catch (Exception e1) {
			String message = e1.getMessage();
            JOptionPane pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}
		return new DefaultTreeModel(root);	
	}
	
	/**
	 * Only producers of type CalcOutputStream are listed; a null list leaves the root empty.
	 */
	private TreeModel createPcTreeModel() {
		// Create parent - PCs
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				new DefaultTreeNode("Pc modules", readImageIcon("treeroot.gif")));

		// Now create or refresh the Pc producers
		try {
			List<PktProducerData> producers = theApp.
					getProducers(PktProducerData.ProducerType.CalcOutputStream);
			if (producers != null) {
				populateDynoTree(root, producers);
			} 		
		}
		catch (Exception e1) {
			String message = e1.getMessage();
            JOptionPane pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}
		return new DefaultTreeModel(root);	
	}
	
	/**
	 * Filled from the ServerMonitor's server list; a failure is shown as an error dialog and the
	 * root is still returned.
	 */
	private TreeModel createDynoServerTreeModel() {
		// Create parent - Servers
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				new DefaultTreeNode("Servers", readImageIcon("treeroot.gif")));

		// Now add the known servers
		try {
			populateDynoServerTree(root);
		}
		catch (Exception e1) {
			String message = e1.getMessage();
            JOptionPane pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}
		return new DefaultTreeModel(root);	
	}
	
	/**
	 * Adds the module nodes under a newly connected dyno node and creates one DynoModuleMonitor
	 * per node. The same timeout value goes to each monitor.
	 */
	public void populateDynoTreeModule(DefaultMutableTreeNode parent, DynoTreeNode dynoNode) {
		final int DYNO_TYPE_INDEX = 10;
		final int iTimeOut = 1000;
		
		// Add the dyno Device Module
		DefaultMutableTreeNode treeNode = null;
		Vector<DynoModuleMonitor> moduleMonitors = new Vector<DynoModuleMonitor>();
		
		// The producer ID byte at index 10 picks the layout: if it is not 10, the dyno gets the
		// full module set plus service nodes; if it is 10, only a single DOS node is added.
		if (dynoNode.getProducerData().getID()[DYNO_TYPE_INDEX] != PktProducerData.ProducerType.CalcOutputStream.code)
		{
			// Dyno modules
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeDynoNode.gif"), DynoModule.CommsBox));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.CommsBox, iTimeOut, treeNode, MainFrame.this));
		
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeDynoNode.gif"), DynoModule.PitMaster));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.PitMaster, iTimeOut, treeNode, MainFrame.this));
		
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeDynoNode.gif"), DynoModule.PitSlave));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.PitSlave, iTimeOut, treeNode, MainFrame.this));
		
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treePC.gif"), DynoModule.BenchtopPC));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.BenchtopPC, iTimeOut, treeNode, MainFrame.this));
			
			// dyno services
			populateServicesTree(parent, treeNode, theApp.getProducers(),moduleMonitors);
			
			// treeNode still refers to the BenchtopPC node in the services call above, so a found
			// weather station appears under that node, while the fallback weather node goes under
			// the dyno node itself.
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeCommandModule.gif"), DynoModule.CmdModule));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.CmdModule, iTimeOut, treeNode, MainFrame.this));
		
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeDynoNode.gif"), DynoModule.BedController));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.BedController, iTimeOut, treeNode, MainFrame.this));
		
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeEDM.gif"), DynoModule.EDM));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.EDM, iTimeOut, treeNode, MainFrame.this));
			
		}
		else
		{
			treeNode = new DefaultMutableTreeNode(
					new DynoModuleNode(readImageIcon("treeDOS.gif"), DynoModule.DOS));
			parent.add(treeNode);
			moduleMonitors.add(new DynoModuleMonitor(DynoModule.DOS, iTimeOut, treeNode, MainFrame.this));
		}
		// Expands the first selected path, so a node must be selected in the dyno tree when this
		// runs; Connect is reached from the selected node's popup, which meets this.
		TreePath[] path = dynoTree.getSelectionPaths();
		dynoTree.expandPath(path[0]);
		
		// Add the dyno modules to the DiagModel for monitoring of module activity.
		Iterator<DynoModuleMonitor> it = moduleMonitors.iterator();
		// Each monitor is registered with the DiagModel only after every module node has been
		// added to the tree.
		while (it.hasNext()) {
			theApp.addDynoModuleMonitor(it.next());
		}
	}

	/**
	 * Adds weather station nodes under root for service producers and appends their monitors,
	 * which use a 2000 timeout, to the given list. If no weather station producer is found, a
	 * weather node and monitor are still added under base. Always returns true.
	 */
	public boolean populateServicesTree(DefaultMutableTreeNode base, 
			DefaultMutableTreeNode root, ArrayList<PktProducerData> producers, Vector<DynoModuleMonitor> moduleMonitors) {
		
		final int iTimeOut = 2000;
		
		Iterator<PktProducerData> itPro = producers.iterator();
		boolean bWeatherStationConnectionFound = false;
		DefaultMutableTreeNode nodeTree;
		
		while(itPro.hasNext()) {
			PktProducerData producer = itPro.next();
			// Of the service producers, only type WSTN creates a node; other types fall through
			// the switch. A producer whose toString already names a child of root is skipped.
			if (producer.getProducerType().IsService()) { 		
				DefaultMutableTreeNode node = findNode(root, producer.toString());
				if (node == null) {
					switch (producer.getProducerType() ) { 
						case WSTN:
							nodeTree = new DefaultMutableTreeNode(new DynoModuleNode(readImageIcon("treeWeather.gif"), DynoModule.WeatherStation));
							root.add(nodeTree);
							bWeatherStationConnectionFound=true;
							MainFrame.ConnType[PktProducerData.ProducerType.WSTN.code]=true;
							moduleMonitors.add(new DynoModuleMonitorWE(DynoModule.WeatherStation, iTimeOut, nodeTree, MainFrame.this));
							break;
					}
				}
			}
		}
        if (!bWeatherStationConnectionFound) {
        	// Add a weather station node anyway; it is monitored in case
        	// the station starts working later.
        	nodeTree = new DefaultMutableTreeNode(new DynoModuleNode(readImageIcon("treeWeather.gif"), DynoModule.WeatherStation));
			base.add(nodeTree);

			moduleMonitors.add(new DynoModuleMonitorWE(DynoModule.WeatherStation, iTimeOut, nodeTree, MainFrame.this));
        }	
		
		return true;
	}

	
	/**
	 * Adds a node for each producer whose toString does not already name a child of root, so
	 * existing nodes keep their connected state. Always returns true.
	 */
	public boolean populateDynoTree(DefaultMutableTreeNode root, List<PktProducerData> producers) {
		
		Iterator<PktProducerData> itPro = producers.iterator();

		while (itPro.hasNext()) {
			PktProducerData producer = itPro.next();
			DefaultMutableTreeNode node = findNode(root, producer.toString());
			
			if ( node == null) {
				DefaultMutableTreeNode parent = new DefaultMutableTreeNode(
					new DynoTreeNode(producer, readImageIcon("treeDyno.gif")));
				root.add(parent);
			}
		}
		return true;
	}
	
	/**
	 * Adds service-type producers not already listed. Returns false for a null or empty list,
	 * leaving root unchanged, and true otherwise.
	 */
	public boolean populateServicesTabTree(DefaultMutableTreeNode root, ArrayList<PktProducerData> producers) {
		
		if (producers != null && producers.size() != 0) {
			Iterator<PktProducerData> itPro = producers.iterator();
			while(itPro.hasNext()) {
				PktProducerData producer = itPro.next();
				if (producer.getProducerType().IsService()) { 
					
					DefaultMutableTreeNode node = findNode(root, producer.toString());
					if (node == null) {
						DefaultMutableTreeNode parent = new DefaultMutableTreeNode(
								new DynoTreeNode(producer, readImageIcon("treeDyno.gif")));
						root.add(parent);
					}
				}
			}
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Rebuilds every child from a sorted copy of the monitor's server list, so the order follows
	 * the ServerMonitorData ordering. Connections and runtime are turned into strings for
	 * PktServerData. With no monitor or a null list, the root is left empty. Always returns true.
	 */
	public boolean populateDynoServerTree(DefaultMutableTreeNode root) {	
		root.removeAllChildren();

		//	for every server on the list add a new server to the JTree with the ip address and version number
		if (serverMonitor != null) {
			ArrayList<ServerMonitor.ServerMonitorData> serverList = serverMonitor.getServerListCopy();
			if (serverList != null) {
				Collections.sort(serverList);
				Iterator<ServerMonitor.ServerMonitorData> itServerList = serverList.iterator();
				while(itServerList.hasNext()) {
					ServerMonitor.ServerMonitorData serverListData = itServerList.next();
					PktServerData.IsEnabled enabledFlag;
					// The monitor's boolean enabled state maps to Enabled or Disabled; the torpedo
					// menu item is offered only for Enabled servers.
					if (serverListData.serverEnabled) {
						enabledFlag = PktServerData.IsEnabled.Enabled;
					}
					else { 
						enabledFlag = PktServerData.IsEnabled.Disabled;
					}
					PktServerData server = new PktServerData(PktServerData.ServerType.SERVER,
						serverListData.serverIdentifier,serverListData.serverIPAddress, serverListData.serverVersion, 
						Integer.toString(serverListData.serverConnections),Integer.toString(serverListData.serverRuntime),						
						enabledFlag);

					DefaultMutableTreeNode parent = new DefaultMutableTreeNode(
							new DynoServerTreeNode(server, readImageIcon("treeDyno.gif"),
										readImageIcon("serverenabled.gif")));
							root.add(parent);
				}
			}
		}
		return true;
	}
	
	/**
	 * Also refreshes the server tree. Menu index 1 must be titled "View" for the change to apply;
	 * its components at positions 4 and 5 are then disabled, so these positions must follow the
	 * menu bar's layout.
	 */
	protected void refreshViewMenu() {
		refreshDynoServerTree();
		JMenu m = getJMenuBar().getMenu(1);
		if (m.getText().equals("View")) {
			m.getMenuComponent(4).setEnabled(false);
			m.getMenuComponent(5).setEnabled(false);
		}
	}
	
	/**
	 * Refreshes the View menu and the server tree, fetches the current dyno producers, removes the
	 * tree nodes whose producer is gone and appends nodes for new ones. A fetch failure is
	 * reported in an error dialog.
	 */
	public void refreshDynoTree() {
		refreshViewMenu();
		
		try {
			CmdRetreiveProducers cmd = new CmdRetreiveProducers(theApp);
			if (cmd.execute()) {
				// Iterate through the Dyno nodes and remove old Dyno nodes from tree
				List<PktProducerData> producers = theApp.getDynoProducers();
				
				TreeNode rootNode = (TreeNode)dynoTree.getModel().getRoot();
				if (rootNode.getChildCount() > 0) {
					Enumeration<DefaultMutableTreeNode> e = rootNode.children();
					List<DefaultMutableTreeNode> staleNodes = new ArrayList<DefaultMutableTreeNode>();
					while (e.hasMoreElements()) {
						DefaultMutableTreeNode treeNode = e.nextElement(); 
						DynoTreeNode nodeData = (DynoTreeNode)treeNode.getUserObject();
						// A child stays when DiagModel.findProducer finds its producer in the new
						// list. Every child is cast to DynoTreeNode, so the root may hold only
						// dyno nodes here.
						if (!DiagModel.findProducer(producers, nodeData.getProducerData()))
							staleNodes.add(treeNode);
					}
					// Remove after the enumeration so that no sibling is skipped
					for (DefaultMutableTreeNode staleNode : staleNodes)
						((DefaultTreeModel)dynoTree.getModel()).removeNodeFromParent(staleNode);
				}
				
				// populateDynoTree appends new producers, skipping names still present; the reload
				// shows them.
				populateDynoTree((DefaultMutableTreeNode)rootNode, producers);
				((DefaultTreeModel)dynoTree.getModel()).reload();
				
				// The selection may now point at a removed node, so Properties stays disabled
				// until the next click on a DYNO node.
				buttonProperties.setEnabled(false);
			}
		}
		catch (Exception e1) {
			String message = e1.getMessage();
            JOptionPane pane = new JOptionPane (message, JOptionPane.ERROR_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}	
	}

	/**
	 * populateDynoServerTree edits the nodes directly, so reload is needed to make the tree show
	 * the new children.
	 */
	public void refreshDynoServerTree() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)serverTree.getModel().getRoot();
		
		populateDynoServerTree(node);
		((DefaultTreeModel)serverTree.getModel()).reload();
	}
	
	/**
	 * Clears and rebuilds the services tab from the model's producer list; an empty or null list
	 * leaves just the root.
	 */
	public void refreshServicesTree() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)ServiceTree.getModel().getRoot();
		int nCount = node.getChildCount();
		if (nCount > 0 ) {
			node.removeAllChildren();
		}
		populateServicesTabTree(node,theApp.getProducers());
		((DefaultTreeModel)ServiceTree.getModel()).reload();
	}
	
	/**
	 * Collapses the first selected path, if there is one, before the children of parent are
	 * removed.
	 */
	public void removeChildNodes(DefaultMutableTreeNode parent) {
		TreePath[] path = dynoTree.getSelectionPaths();
		if (path != null )
			dynoTree.collapsePath(path[0]);
		parent.removeAllChildren();
	}
	
	/**
	 * Only this tree gets the chassis listener, so only dyno nodes offer the connect, firmware,
	 * configuration and report actions.
	 */
	private JTree buildDynoTree() {
		JTree tree = new JTree(createDynosTreeModel());
        tree.setLargeModel(true);
        tree.putClientProperty("JTree.lineStyle", "None");
        tree.addMouseListener(new ChassisTreeSelectionListener());
        tree.setCellRenderer(new TreeNodeRenderer());
        return tree;
	}

	private JTree buildServiceTree() {
		JTree tree = new JTree(createServiceTreeModel());
        tree.setLargeModel(true);
        tree.putClientProperty("JTree.lineStyle", "None");
        tree.setCellRenderer(new TreeNodeRenderer());
        return tree;
	}
	
	/**
	 * The EcuModel is created here, so ecuModel exists only after buildEcuTree; the listener
	 * connects through that model's own DiagModel.
	 */
	private JTree buildEcuTree() {
		JTree tree = new JTree(createEcuTreeModel());
        tree.setLargeModel(true);
        tree.putClientProperty("JTree.lineStyle", "None");  
        ecuModel = new EcuModel();
        tree.addMouseListener(new EcuTreeSelectionListener(tree, ecuModel.getModel()));
        tree.setCellRenderer(new TreeNodeRenderer());
        return tree;
	}
	
	/**
	 * The PcModel is created here, so pcModel exists only after buildPcTree.
	 */
	private JTree buildPcTree() {
		JTree tree = new JTree(createPcTreeModel());
        tree.setLargeModel(true);
        tree.putClientProperty("JTree.lineStyle", "None");  
        pcModel = new PcModel();
        tree.addMouseListener(new PcTreeSelectionListener(tree, pcModel.getModel()));
        tree.setCellRenderer(new TreeNodeRenderer());
        return tree;
	}
	
	private JTree buildServerTree() {
		JTree tree = new JTree(createDynoServerTreeModel());
        tree.setLargeModel(true);
        tree.putClientProperty("JTree.lineStyle", "None");  
		tree.addMouseListener(new ServerTreeSelectionListener());
        tree.setCellRenderer(new TreeNodeRenderer());
        return tree;
    }

	public class TabMouseListener implements MouseListener {

		public void mousePressed(MouseEvent e) {
			
		}

		public void mouseReleased(MouseEvent e) {
			
		}

		public void mouseEntered(MouseEvent e) {
			
		}

		public void mouseExited(MouseEvent e) {
			
		}

		/**
		 * The tab's component name decides the outcome. On the server tab the server tree is
		 * refreshed and Properties is disabled. On any other tab, Properties depends on the dyno
		 * tree's selection, whatever tree the tab shows.
		 */
		public void mouseClicked(MouseEvent e) {
			JTabbedPane c = (JTabbedPane) e.getSource();
			String name = c.getSelectedComponent().getName();
			if (name.equals("ServerTree")) {
				refreshDynoServerTree();
				buttonProperties.setEnabled(false);
			} else {
				TreePath selectionPath = dynoTree.getSelectionPath();
				// A selection path with a parent path means a node below the root is selected.
				if (selectionPath != null && selectionPath.getParentPath() != null) {
					buttonProperties.setEnabled(true);
				} else {
					buttonProperties.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Listens to tab changes of the selection trees and shows
	 * the matching detail pane on the right.
	 */
	public class TreeTabListener implements ChangeListener {
		
		/**
		 * These indices follow the addTab order in buildMainLeftPanel, so reordering the tabs
		 * requires changing these constants.
		 */
		private static final int DYNAMOMETERS = 0;
		private static final int ECUS = 1;
		private static final int PCS = 2;
		private static final int SERVERS = 3;
		private static final int SERVICES = 4;
		
		public void stateChanged(ChangeEvent evt) {
			JTabbedPane pane = (JTabbedPane) evt.getSource();
			switch (pane.getSelectedIndex()) {
			case DYNAMOMETERS:
				// The dynamometer pane is the only one checked for null before it is installed.
				if (rightPaneDynamometer != null) {
					mainSplitPane.setRightComponent(rightPaneDynamometer);
					mainSplitPane.invalidate();
				}
				break;
			case PCS:
				mainSplitPane.setRightComponent(rightPanePC);
				mainSplitPane.invalidate();
				break;
			case ECUS:
				mainSplitPane.setRightComponent(rightPaneECU);
				mainSplitPane.invalidate();
				break;
			case SERVERS:
				mainSplitPane.setRightComponent(rightPaneServers);
				mainSplitPane.invalidate();
				break;
			case SERVICES:
				mainSplitPane.setRightComponent(rightPaneServices);
				mainSplitPane.invalidate();
				break;
			// Any index without a case, including -1 when no tab is selected, empties the right
			// side.
			default:
				mainSplitPane.setRightComponent(null);
				mainSplitPane.invalidate();
				break;
			}
		}
	}
    
    /**
     * Builds all five trees and wraps each in a scroll pane named for lookup. The change listener
     * swaps the detail pane and the mouse listener handles tab clicks.
     */
    private JComponent buildMainLeftPanel() {
    	tabbedPaneLeft = new JTabbedPane(JTabbedPane.BOTTOM);
		tabbedPaneLeft.putClientProperty(Options.EMBEDDED_TABS_KEY, Boolean.TRUE);
		tabbedPaneLeft.addChangeListener(new TreeTabListener());
	
		dynoTree = buildDynoTree();
		ecuTree = buildEcuTree();
		pcTree = buildPcTree();
		serverTree = buildServerTree();
		ServiceTree = buildServiceTree();
		Component component = Factory.createStrippedScrollPane(dynoTree);
		// The names given to these scroll panes are compared as strings by the tab and properties
		// listeners, so they must stay in step.
		component.setName("DynoTree");
		tabbedPaneLeft.addTab("Dynos", component);
		
		component = Factory.createStrippedScrollPane(ecuTree);
		component.setName("EcuTree");
		tabbedPaneLeft.addTab("ECUs", component);
		
		component = Factory.createStrippedScrollPane(pcTree);
		component.setName("PcTree");
		tabbedPaneLeft.addTab("PCs", component);
		
		component = Factory.createStrippedScrollPane(serverTree);	
		component.setName("ServerTree");
		tabbedPaneLeft.addTab("Servers", component);
			
		component = Factory.createStrippedScrollPane(ServiceTree);	
		component.setName("ServiceTree");
		tabbedPaneLeft.addTab("Services", component);
		
		MouseListener mouseListener = new TabMouseListener();
		tabbedPaneLeft.addMouseListener(mouseListener);
		
        SimpleInternalFrame sif = new SimpleInternalFrame("Selection tree");
        sif.setPreferredSize(new Dimension(80, 100));
        sif.add(tabbedPaneLeft);
        return sif;
    }
    
	/**
	 * Creates tabOverview and tabTrace, which the dyno Connect and SetLoggedOn later use. The tab
	 * titles are what ChangeViewActionListener matches against.
	 */
	private JComponent buildRightDynamometerPanel() {
		tabbedDynamometerPane = new JTabbedPane();
		tabbedDynamometerPane.putClientProperty(Options.NO_CONTENT_BORDER_KEY, Boolean.TRUE);
		tabOverview = new TabOverview(MainFrame.this); 
		tabTrace = new TabTrace(MainFrame.this);
		tabbedDynamometerPane.addTab("Overview", tabOverview);
		tabbedDynamometerPane.addTab("Details", new TabDetails(MainFrame.this));
		tabbedDynamometerPane.addTab("Trace", tabTrace);
		tabbedDynamometerPane.invalidate();
        SimpleInternalFrame sif = new SimpleInternalFrame("Dynamometer Details");
        sif.setPreferredSize(new Dimension(300, 100));
        sif.add(tabbedDynamometerPane);
        sif.invalidate();
        return sif;
	}
	
	private JComponent buildRightPaneECU() {

		// The ECU listener later attaches and detaches a packet handler on this pane.
		ecuDetailPane = new EcuDetailPane();
        SimpleInternalFrame sif = new SimpleInternalFrame("ECU Details");
        sif.setPreferredSize(new Dimension(300, 100));
        sif.add(ecuDetailPane);
        return sif;
	}
	
	private JComponent buildRightPanePC() {

		// The PC listener registers this panel as the PC model's packet handler.
		pcDetailPane = new PcDetailPanel();
        SimpleInternalFrame sif = new SimpleInternalFrame("PC Details");
        sif.setPreferredSize(new Dimension(300, 100));
        sif.add(pcDetailPane);
        return sif;
	}
	
	private JComponent buildRightPaneServers() {
        SimpleInternalFrame sif = new SimpleInternalFrame("Dyno Server Details");
        sif.setPreferredSize(new Dimension(300, 100));
        sif.add(new ServerDetailPane(MainFrame.this));
        return sif;
	}
	
    protected String getWindowTitle() {
        return "Digital Dyno Diagnostic";
    }
	
	/**
	 * Resolves the name inside the images folder next to this class on the class path.
	 */
	protected static ImageIcon readImageIcon(String filename) {
		URL url = MainFrame.class.getResource("images/"+ filename);
		return new ImageIcon(url);
	}

	/**
	 * Same lookup, but decoded with ImageIO into a BufferedImage; read errors are thrown to the
	 * caller.
	 */
	protected static BufferedImage readBufferedImageIcon(String filename) throws IOException {
		URL url = MainFrame.class.getResource("images/"+ filename);
		return ImageIO.read(url);
	}

	/**
	 * Centres using the component's current size, so the size must be set first. Example: a
	 * 1920x1080 screen and a 730x560 window give the location ((1920-730)/2, (1080-560)/2) = (595,
	 * 260).
	 */
	protected void locateOnScreen(Component component) {
		Dimension paneSize = component.getSize();
		Dimension screenSize = component.getToolkit().getScreenSize();
		component.setLocation(
			(screenSize.width - paneSize.width) / 2,
			(screenSize.height - paneSize.height) / 2);
	}
	
	protected ActionListener createHelpActionListener() {
		return null;
	}
	
	protected ActionListener createAboutActionListener() {
		return new AboutActionListener();
	}
	
	private final class AboutActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Shows the HTML text from Version.getAboutHTML in a message dialog.
			JOptionPane.showMessageDialog(MainFrame.this, 
					Version.getAboutHTML());
		}
	}
	
	protected ActionListener createToolsActionListener() {
		return new ToolsActionListener();
	}
	
	private final class ToolsActionListener implements ActionListener {
		/**
		 * Refreshes the server tree on every call; only in service mode does it go on to the PDA
		 * firmware wizard, the same path as upgradePDAFirmware.
		 */
		public void actionPerformed(ActionEvent e) {
			// refresh the server tree
			refreshDynoServerTree();
			if ( GetLoggedOn()) {
				DlgFirmwareUpdate dlg = DlgFirmwareUpdate.createFirmwareUpdateDlg(MainFrame.this, DynoModule.PDA_COMMAND_MODULE);
				if ( dlg.isUpgradeSelected() ) {
					// perform firmware upgrade
					FirmwarePDA firmwarePDA = new FirmwarePDA("PDA "+dlg.getSelectedFilename());
					firmwarePDA.start();
					DlgUpgradeProgress progress = DlgUpgradeProgress.createUpgradeProgressDlg(MainFrame.this, firmwarePDA);
					progress.dispose();
				}
			}
		}
	}
	
	private final class ChangeViewActionListener implements ActionListener {
		/**
		 * Selects the first dynamometer tab whose title equals the action command, such as
		 * "Trace"; with no match the selection stays as it was.
		 */
		public void actionPerformed(ActionEvent e) {
			for (int i = 0; i < tabbedDynamometerPane.getTabCount(); i++) {
				if (tabbedDynamometerPane.getTitleAt(i).equals(e.getActionCommand())) {
					tabbedDynamometerPane.setSelectedIndex(i);
					break;
				}
			}
		}
	}
	
	public ActionListener createViewChangeListener() {
		return new ChangeViewActionListener();
	}
	
	private final class DynoPropertiesActionListener implements ActionListener {
		
		/**
		 * The name of the selected left tab picks the tree to read: on ServerTree it shows the
		 * server properties for the selected server's IP address, and on any other tab it shows
		 * the dyno properties for the node selected in the dyno tree. Nodes of other types do
		 * nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			
			// Retrieves the selected server or dyno
			if (tabbedPaneLeft.getSelectedComponent().getName().equals("ServerTree")) {
				DefaultMutableTreeNode node =
					(DefaultMutableTreeNode) serverTree.getLastSelectedPathComponent();
				if (node == null)
					return;
				Object nodeInfo = node.getUserObject();
				DynoTreeNodeType treeNode = (DynoTreeNodeType) nodeInfo;
				if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					DynoServerTreeNode dynoNode = (DynoServerTreeNode) nodeInfo;
					DlgServerProperties.createServerPropertiesDlg(MainFrame.this, 
															dynoNode.getServerData().getIPAddress());
				}				
			}
			else {
				DefaultMutableTreeNode node =
					(DefaultMutableTreeNode) dynoTree.getLastSelectedPathComponent();
				if (node == null)
					return;
				Object nodeInfo = node.getUserObject();
				DynoTreeNodeType treeNode = (DynoTreeNodeType) nodeInfo;
				if (treeNode.nodeType() == DynoTreeNodeType.NodeType.DYNO) {
					DynoTreeNode dynoNode = (DynoTreeNode) nodeInfo;
					DlgDynoProperties.createDynoPropertiesDlg(MainFrame.this, dynoNode.getServerConnection());
				 }
			}
		}
	}	
	
	public ActionListener createDynoPropertiesActionListener() {
		return new DynoPropertiesActionListener();
	}
	
	private final class ExitActionListener implements ActionListener {
		/**
		 * Ends the JVM directly; the exit listeners are called only from the window-closing path.
		 */
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}
	
	public ActionListener createExitActionListener() {
		return new ExitActionListener();
	}
	
	public ActionListener createConnectionActionListener() {
		return new ConnectionActionListener();
	}
	
	private final class ConnectionActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
		}
	}
		
	public final class RefreshActionListener implements ActionListener {
		/**
		 * Refreshes the dyno tree, which also refreshes the server tree through refreshViewMenu,
		 * then the server and services trees.
		 */
		public void actionPerformed(ActionEvent e) {
			refreshDynoTree();
			refreshDynoServerTree();
			refreshServicesTree();
		}
	}
	
	public ActionListener createRefreshActionListener() {
		return new RefreshActionListener();
	}

	
	public void addExitApplicationListener(ExitApplicationListener listener) {
		exitListeners.add(listener);
	}
	
	public JTree getDynoTree() {
		return dynoTree;
	}

	public JTree getServerTree() {
		return serverTree;
	}

	/**
	 * Returns the first direct child of the dyno root that is marked connected, or null when none
	 * is. Every child is cast to DynoTreeNode.
	 */
	public DefaultMutableTreeNode getConnectedTreeNode() {
		DefaultMutableTreeNode treeNode = null;
		
		TreeNode rootNode = (TreeNode)dynoTree.getModel().getRoot();
		
		Enumeration<DefaultMutableTreeNode> e = rootNode.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = e.nextElement();
			DynoTreeNode dynoTreeNode = (DynoTreeNode)node.getUserObject();
			if (dynoTreeNode.isConnected()) {
				treeNode = node;
				break;
			}
		}
		return treeNode;
	}
	
	/**
	 * Returns the first direct child of rootNode whose toString equals nodeName, or null. Only
	 * direct children are returned as matches; the recursive call's result is not used.
	 */
	private DefaultMutableTreeNode findNode(TreeNode rootNode, String nodeName) {
		DefaultMutableTreeNode treeNode = null;
		Enumeration<DefaultMutableTreeNode> e = rootNode.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = e.nextElement();
			if (node.getChildCount() != 0)
				findNode(node.getChildAt(0), nodeName);
			if (nodeName.equals(node.toString())) {
				treeNode = node;
				break;
			}
		}
		return treeNode;
	}

	/**
	 * Called by a module monitor with the tree node it watches. The node is updated, the tree is
	 * told to redraw it, and the current packet handler's data is reset.
	 */
	@Override
	public void stateChanged(State state, DynoModule dynoModule, Object nodeData) {
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodeData;
		DynoModuleNode dynoModuleNode = (DynoModuleNode)node.getUserObject();
		
		// update the state of the node in the model
		if (dynoModuleNode != null) {
			// connected gives available=true and bootloader=false, error gives available=false and
			// bootloader=true, and any other state clears both flags; the firmware and
			// configuration menus read these flags.
			dynoModuleNode.setAvailable(state == ModuleStateObserver.State.connected);
			dynoModuleNode.setBootloader(state == ModuleStateObserver.State.error);
			
			((DefaultTreeModel)dynoTree.getModel()).nodeChanged(node);	
			
			// refresh the packet handlers
	        PacketHandler handler = PacketHandlerFactory.getCurrentHandler();
	        if (handler != null) {
	        	handler.resetData();
	        }
		}
	}

	/**
	 * Forwards the drop to each registered notifier, shows the warning unless it was silenced,
	 * removes every dyno node after marking it disconnected, resets the model and packet handlers,
	 * re-enables the warning and reloads the dyno and server trees.
	 */
	@Override
	public void commsLost(DynoServerConnection dynoServerConnection) {
		
		for (CommsLostNotify n : commsLostNotifierList) {
			n.commsLost(dynoServerConnection);
		}

		if (isDisplayErrorMsg()) {
			String message = "Connection lost";
            JOptionPane pane = new JOptionPane (message, JOptionPane.WARNING_MESSAGE); 
            JDialog dialog = pane.createDialog(MainFrame.this, "Example Instruments");
            dialog.setVisible(true);
		}
		
		DefaultTreeModel treeModel = (DefaultTreeModel) dynoTree.getModel();
        TreeNode rootNode = (TreeNode) treeModel.getRoot();

        // Always takes child 0 and removes it through the model, so the loop ends when the root is
        // empty and each removal updates the view.
        while (treeModel.getChildCount(rootNode) != 0) {
        	DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeModel.getChild(rootNode, 0);
            DynoTreeNode tn = (DynoTreeNode) node.getUserObject();
            tn.setConnected(false);
        	treeModel.removeNodeFromParent(node);
        }   
        
        theApp.reset();
		PacketHandlerFactory.reset();
		PacketHandlerFactory.reset();   
		
		// Set back after cleanup, so the next unexpected drop is reported again after a deliberate
		// Disconnect.
		setDisplayErrorMsg(true);

		refreshDynoTree();
		refreshDynoServerTree();
	}
	public boolean isDisplayErrorMsg() {
		return displayErrorMsg;
	}
	
	public void setDisplayErrorMsg(boolean displayErrorMsg) {
		this.displayErrorMsg = displayErrorMsg;
		
	}
	
	/**
	 * Ignores null and a notifier already listed, so each notifier is called at most once per
	 * drop.
	 */
	void addCommsLostNotifier(CommsLostNotify commsLostNotifier) {	
		if (commsLostNotifier != null && !commsLostNotifierList.contains(commsLostNotifier))
			commsLostNotifierList.add(commsLostNotifier);
	}

	/**
	 * Ignores null and notifiers that are not listed.
	 */
	void removeCommsLostNotifier(CommsLostNotify commsLostNotifier) {
	
		if (commsLostNotifier != null && commsLostNotifierList.contains(commsLostNotifier))
			commsLostNotifierList.remove(commsLostNotifier);
	}
}
