/*
 * Shows the properties of the module selected in the dyno tree: a module node gets the model
 * TabOverview.getPropertiesModel builds for it, any other selection the empty default model and
 * no current handler.
 */
package au.com.ralrolor.gui;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class ModuleSelectionListener implements TreeSelectionListener {

	private final TabOverview tabOverview;

	public ModuleSelectionListener(TabOverview tabOverview) {
		this.tabOverview = tabOverview;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		Object node = tabOverview.getDynoTree().getLastSelectedPathComponent();
		Object userObject = node instanceof DefaultMutableTreeNode
				? ((DefaultMutableTreeNode) node).getUserObject() : null;

		if (userObject instanceof DynoModuleNode) {
			tabOverview.getPropertiesTable().setModel(tabOverview.getPropertiesModel((DynoModuleNode) userObject));
		} else {
			tabOverview.setCurrentHandler(null);
			tabOverview.getPropertiesTable().setModel(new PropertiesDefaultModel());
		}
	}
}
