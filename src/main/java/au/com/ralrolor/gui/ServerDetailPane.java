/*
 * Server detail pane: the identifier, IP address, version, connections, runtime and enabled state
 * of the server selected in the main frame's server tree. It follows the tree's selection and is
 * blank while no server is selected.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.PktServerData;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class ServerDetailPane extends JPanel implements TreeSelectionListener {

	private static final long serialVersionUID = 1L;

	private final MainFrame mainFrame;
	private final JLabel identifier = new JLabel();
	private final JLabel ipAddress = new JLabel();
	private final JLabel version = new JLabel();
	private final JLabel connections = new JLabel();
	private final JLabel runtime = new JLabel();
	private final JLabel enabled = new JLabel();
	/** The tree is listened to once it exists, at the latest when this pane is shown. */
	private JTree tree;

	public ServerDetailPane(MainFrame mainFrame) {
		super(new BorderLayout());
		this.mainFrame = mainFrame;
		setOpaque(false);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 6dlu, left:pref:grow"));
		builder.setDefaultDialogBorder();
		builder.append("Identifier:", identifier);
		builder.append("IP address:", ipAddress);
		builder.append("Version:", version);
		builder.append("Connections:", connections);
		builder.append("Runtime (s):", runtime);
		builder.append("Enabled:", enabled);
		JPanel panel = builder.getPanel();
		panel.setOpaque(false);
		add(panel, BorderLayout.NORTH);
		listenToTree();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		listenToTree();
	}

	private void listenToTree() {
		if (tree == null && mainFrame.getServerTree() != null) {
			tree = mainFrame.getServerTree();
			tree.addTreeSelectionListener(this);
			showSelected();
		}
	}

	public void valueChanged(TreeSelectionEvent e) {
		showSelected();
	}

	private void showSelected() {
		PktServerData server = null;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node != null && node.getUserObject() instanceof DynoServerTreeNode)
			server = ((DynoServerTreeNode) node.getUserObject()).getServerData();

		identifier.setText(server != null ? server.getIdentifier() : "");
		ipAddress.setText(server != null ? server.getIPAddress() : "");
		version.setText(server != null ? server.getVersion() : "");
		connections.setText(server != null ? server.getConnections() : "");
		runtime.setText(server != null ? server.getRuntime() : "");
		enabled.setText(server == null ? "" : server.getEnabled() == PktServerData.IsEnabled.Enabled ? "Yes" : "No");
	}
}
