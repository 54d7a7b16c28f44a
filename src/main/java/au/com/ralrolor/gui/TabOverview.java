/*
 * Builds the Overview tab: a split pane with the module diagram on the left and a properties table
 * on the right, each in a scroll pane. Selections in the main frame's module tree reach
 * getPropertiesModel through ModuleSelectionListener. That method picks a properties model and
 * packet handler for the selected module type and records the handler as current.
 * addDynoModuleMonitor hands the diagnostic model to the diagram so its boxes follow module state.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.PacketHandler;

import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;

public class TabOverview extends JPanel implements DynoTreeSelect {
	
	private static final long serialVersionUID = 1L;

	private MainFrame mainFrame;
	
	// Top panes
	private ModuleView moduleView;
	private JTable propertiesTable;
	private PacketHandler currentHandler;
	
	public TabOverview(MainFrame mainFrame){
		super(new BorderLayout());
		build();
		this.mainFrame = mainFrame;
		// mainFrame must be set before this line, as getDynoTree reads it; build above only uses
		// the static MainFrame.ConnType, so it can run first.
		this.getDynoTree().addTreeSelectionListener(new ModuleSelectionListener(this));
	}

	@Override
	public JTree getDynoTree() {
		return this.mainFrame.getDynoTree();
	}

	@Override
	public String getName() {
		return "Overview";
	}

	public String getTip() {
		return "Dyno module Overview";
	}

	void build() {
		setOpaque(false);
		setBorder(Borders.DIALOG_BORDER);
		add(buildHorizontalSplit());
	}

	private JComponent buildHorizontalSplit() {
		JSplitPane pane = Factory.createStrippedSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildMainLeftPanel(), buildMainRightPanel(), 0.2f);
		pane.setOpaque(false);
		pane.invalidate();
		return pane;
	}

	private JComponent buildMainLeftPanel() {
		SimpleInternalFrame sif = new SimpleInternalFrame("Layout");
		sif.setPreferredSize(new Dimension(585, 200 ));

		// The diagram is built from the service-type flags as they stand now; later changes are
		// picked up by ModuleView's own paint.
		moduleView = new ModuleView( MainFrame.ConnType );
		JScrollPane scrollPane = new JScrollPane();
        
        // Repaints the whole tab whenever either scroll bar moves, so the diagram is redrawn at
        // its new scroll offset.
        AdjustmentListener listener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent evt) {
            	repaint();
            }
        };
        
        scrollPane.getHorizontalScrollBar().addAdjustmentListener(listener);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(listener);
        scrollPane.setOpaque(false);
        scrollPane.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
        scrollPane.setViewportView(moduleView);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.invalidate();
		
        sif.add(scrollPane);
		return sif;
	}

	private JComponent buildMainRightPanel() {
		SimpleInternalFrame sif = new SimpleInternalFrame("Properties");
		sif.setPreferredSize(new Dimension(100, 200));
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setOpaque(false);
		scrollPane.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
		propertiesTable = this.buildPropertiesTable();
		scrollPane.setViewportView(propertiesTable);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		sif.add(scrollPane);
		return sif;
	}

	private JTable buildPropertiesTable() {
		JTable table = new JTable();
		table.setModel(new PropertiesDefaultModel());
		table.setOpaque(false);
		return table;
	}
	
	@Override
	public PacketHandler getCurrentHandler() {
		return currentHandler;
	}

	@Override
	public void setCurrentHandler(PacketHandler currentHandler) {
		this.currentHandler = currentHandler;
	}

	/**
	 * Needs moduleView, which exists only once build has run in the constructor.
	 */
	public void addDynoModuleMonitor(DiagModel model) {
		moduleView.addDynoModuleMonitor(model);
	}

	@Override
	public JTable getPropertiesTable() {
		return this.propertiesTable;
	}

	/**
	 * Each call creates a fresh model and handler, both tied to the main frame's DiagModel, and
	 * stores the handler as current. Types with no case, such as BenchtopPC, get the default model
	 * and a null handler, which clears the previous current handler.
	 */
	@Override
	public AbstractTableModel getPropertiesModel(DynoModuleNode moduleNode) {
		PropertiesModel model = null;
		PacketHandler currentHandler = null;
		switch (moduleNode.getModule()) {
		case CommsBox:
			model = new PropertiesCommsBoxModel();
			currentHandler = PacketHandlerFactory.getCommsboxHandler(model, this.mainFrame.getDiagModel());
			break;
		case EDM:
			model = new PropertiesEDMModel();
			currentHandler = PacketHandlerFactory.getEDMHandler(model, this.mainFrame.getDiagModel());
			break;
		case WeatherStation:
			model = new PropertiesWeatherModel();
			currentHandler = PacketHandlerFactory.getWeatherStationHandler(model, this.mainFrame.getDiagModel());
			break;
		case CmdModule:
			model = new PropertiesCmdModuleModel();
			currentHandler = PacketHandlerFactory.getCmdModuleHandler(model, this.mainFrame.getDiagModel());
			break;
		case PitMaster:
			model = new PropertiesPitModel();
			currentHandler = PacketHandlerFactory.getPitHandler(model, this.mainFrame.getDiagModel());
			break;
		case PitSlave:
			model = new PropertiesPitModel();
			currentHandler = PacketHandlerFactory.getPitSlaveHandler(model, this.mainFrame.getDiagModel());
			break;
		case BedController:
			model = new PropertiesBedModel();
			currentHandler = PacketHandlerFactory.getBedHandler(model, this.mainFrame.getDiagModel());
			break;
		default:
			model = new PropertiesDefaultModel();
			break;
		}
		
		setCurrentHandler(currentHandler);
		return model;
	}		
}
