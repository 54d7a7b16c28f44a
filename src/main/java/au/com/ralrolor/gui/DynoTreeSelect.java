/*
 * What a view offers to the dyno module tree selection (see ModuleSelectionListener): the tree,
 * the properties table, a properties model (with its packet handler) for a selected module node,
 * and the packet handler currently feeding that model.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.model.PacketHandler;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;

public interface DynoTreeSelect {

	JTree getDynoTree();

	JTable getPropertiesTable();

	AbstractTableModel getPropertiesModel(DynoModuleNode moduleNode);

	PacketHandler getCurrentHandler();

	void setCurrentHandler(PacketHandler currentHandler);
}
