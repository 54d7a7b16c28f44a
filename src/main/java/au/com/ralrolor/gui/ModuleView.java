/*
 * Draws a fixed diagram of dyno modules as coloured boxes on a grid, joined by elbow lines from
 * each box to the boxes it links to, and recolours a box when its monitor reports a new connection
 * state. buildModule fills drawList with boxes and links. addDynoModuleMonitor registers one
 * monitor per box, passing the box itself as node data so stateChanged can cast it back, set its
 * state and repaint. The weather station box has two placements and parents, chosen from the WSTN
 * entry of a service-type flag array, and each paint re-applies that choice.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.DynoModuleMonitor;
import au.com.ralrolor.model.DynoModuleMonitorWE;
import au.com.ralrolor.model.ModuleStateObserver;

import com.jgoodies.forms.factories.Borders;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JPanel;

public class ModuleView extends JPanel implements ModuleStateObserver {

	private static final long serialVersionUID = 1L;

	// Draw parameters
	private static final int MODULE_WITH = 90;
	private static final int MODULE_HEIGHT = 25;

	// Private data
	private ArrayList<Module> drawList;

	/**
	 * Linear search of drawList by identity of the DynoModule value; returns -1 when no box
	 * carries it.
	 */
	private int GetMainModuleIndex(DynoModule dynoModule) {
		for (int i = 0; i < drawList.size(); i++) {
			Module x = drawList.get(i);
			if (x.dynoModule == dynoModule)
				return i;
		}

		return -1;
	}

	/**
	 * Reads the WSTN flag from MainFrame.ConnType on every call, so placement follows the flag's
	 * current value, not the one the view was built with.
	 */
	private void RedrawWeatherStationObjects() {
		boolean bServiceType = MainFrame.ConnType[PktProducerData.ProducerType.WSTN.code];

		// Weather station module has two layouts depending on service type
		if (!bServiceType) {
			// Flag false: column 4, row 2 (x 370, y 200) under the EDM box; flag true: column 1,
			// row 3 (x 10, y 290) under the PC box.
			RedrawWSTNModule(getColumn(4), getRow(2), MODULE_WITH, MODULE_HEIGHT, DynoModule.WeatherStation, bServiceType );
		} else {
			RedrawWSTNModule(getColumn(1), getRow(3), MODULE_WITH, MODULE_HEIGHT, DynoModule.WeatherStation, bServiceType );
		}
	}

	private void RedrawWSTNModule(int xPos, int yPos, int width,
			int height, DynoModule dynoModule, boolean bServiceType ) {
		int nIndex;

		// Redraw WSTN module
		for (int i = 0; i < drawList.size(); i++) {
			Module x = drawList.get(i);

			if (x.dynoModule == dynoModule) {
				x.SetNewRectLocation(xPos, yPos, width, height);

				// Remove all link modules
				nIndex = GetMainModuleIndex(DynoModule.BenchtopPC);
				// Unlinking from both possible parents before adding to one keeps the weather box
				// linked exactly once, however many times paint calls this.
				if (nIndex != -1) {
					drawList.get(nIndex).RemoveLinkedModule(DynoModule.WeatherStation);
				}

				nIndex = GetMainModuleIndex(DynoModule.EDM);
				if (nIndex != -1) {
					drawList.get(nIndex).RemoveLinkedModule(DynoModule.WeatherStation);
				}

				// Add newly constructed weather station module
				if (!bServiceType) {
					drawList.get(GetMainModuleIndex(DynoModule.EDM)).addLinkedModule(x);
				} else {
					drawList.get(GetMainModuleIndex(DynoModule.BenchtopPC)).addLinkedModule(x);
				}
			}
		}
	}

	/**
	 * One box in the diagram: its rectangle, the connection state that picks its fill colour, and
	 * the boxes it draws lines to. It is both the drawn object and the node data handed to its
	 * monitor.
	 */
	class Module implements DrawObj, Comparable<Module> {
		final Color availColor = new Color (255, 223, 0);
		final Color unavailColor = new Color (245, 245, 235);
		final Color errorColor = new Color (200, 200, 235);

		private int xPos;
		private int yPos;
		private int width = MODULE_WITH;
		private int height = MODULE_HEIGHT;

		/**
		 * Children this box draws lines to; drawLink re-sorts this list on every paint.
		 */
		private ArrayList<Module> linkedModules;
		State moduleState;
		DynoModule dynoModule;

		// Constructor
		public Module(int xPos, int yPos, DynoModule dynoModule) {
			this.xPos = xPos;
			this.yPos = yPos;
			this.dynoModule = dynoModule;
			moduleState = State.disconnected;

			linkedModules = new ArrayList<Module>();
		}
		
		public void SetNewRectLocation(int xPos, int yPos, int width, int height) {
			this.xPos = xPos;
			this.yPos = yPos;
			this.width = width;
			this.height = height;
		}		

		public int GetLinkedModuleIndex(DynoModule dynoModule) {
			for (int i = 0; i < linkedModules.size(); i++) {
				Module x = linkedModules.get(i);
				if (x.dynoModule == dynoModule)
					return i;
			}

			return -1;
		}

		private void RemoveLinkedModule(int index) {
			  linkedModules.remove(index);
		}
		
		private void RemoveLinkedModule(DynoModule dynoModule) {
			int index = GetLinkedModuleIndex(dynoModule);
			if (index != -1)
				RemoveLinkedModule(index); 
		}

		// Draw the links to the linked modules
		private void drawLink(Graphics g) {
			// Each link is a three-segment polyline. It runs from the middle of this box's right
			// edge 15 px right, then vertically to the child's mid-height, then across to the
			// child's left edge. For the PC box at x 10 linking to the comms box at x 130 on row
			// 1, the points are (100,122), (115,122), (115,122), (130,122).
			int[] x = new int[4];
			int[] y = new int[4];

			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			// Sorting by compareTo puts children that are not connected first and connected ones
			// last, so lines to connected children are painted over the others where they share
			// the vertical segment.
			Collections.sort(linkedModules);
			Iterator<Module> it = linkedModules.iterator();
			while (it.hasNext()) {
				int points = 0;
				Module module = it.next();

				// set color
				if (module.isAvailable())
					g.setColor(availColor);
				else
					g.setColor(unavailColor);

				x[points] = xPos + width;
				y[points] = yPos + (height / 2);
				points++;
				x[points] = xPos + width + 15;
				y[points] = yPos + (height / 2);
				points++;
				x[points] = xPos + width + 15;
				y[points] = module.getYconnectPoint();
				points++;
				x[points] = module.getXconnectPoint();
				y[points] = module.getYconnectPoint();

				// points is always 4 here, so every link is drawn.
				if (++points > 2)
					g2.drawPolyline(x, y, points);
			}
		}

		protected Color getModuleStateColor(State state){
			Color color = Color.gray;
			
			switch (state) {
				case disconnected:
					color = unavailColor;
					break;
				case connected:
					color = availColor;
					break;
				case error:
					color = errorColor;
					break;
				default:
					break;
			}
			return color;
		}


		// Draw the module box, its links and its label
		public void paint(Graphics g) {
			// draw base rectangle
			g.setColor(getModuleStateColor(moduleState));
			// Links are drawn after the fill and before the outline, so the outline covers where
			// each line leaves the right edge.
			g.fillRect(xPos, yPos, width, height);

			// draw links
			drawLink(g);

			// draw rectangle outline
			g.setColor(Color.gray);
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.drawRect(xPos, yPos, width, height);
			Font font = new Font("Arial", Font.PLAIN, 11);
			g2.setFont(font);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawString(dynoModule.toString(), xPos + 5, yPos + (height / 2) + 3);
		}

		// return the x position of the left side links
		public int getXconnectPoint() {
			return xPos;
		}

		// return the y position of the left side links
		public int getYconnectPoint() {
			return yPos + (height / 2);
		}

		void addLinkedModule(Module module) {
			linkedModules.add(module);
		}

		public void setModuleState(State state) {
			this.moduleState = state;
		}

		public boolean isAvailable() {
			return moduleState == ModuleStateObserver.State.connected;
		}

		// DrawObj methods
		@Override
		public void draw(Graphics g) {
			paint(g);
		}

		public DynoModule getDynoModule() {
			return dynoModule;
		}

		/**
		 * Only availability is compared: connected boxes rank above all others, and an error state
		 * counts as not connected.
		 */
		@Override
		public int compareTo(Module o) {
			if (this.isAvailable() && o.isAvailable())
				return 0;

			if (this.isAvailable())
				return 1;

			if (o.isAvailable())
				return -1;
			else
				return -2;
		}
	}

	interface DrawObj {
		public void draw(Graphics g);
	}

	// default constructor
	public ModuleView() {
		super(new BorderLayout());
		setBorder(Borders.DIALOG_BORDER);
		setPreferredSize(new Dimension(575, 400));

		buildModule();
	}

	// constructor to configure modules based on service type
	public ModuleView(boolean[] ConnType ){
		super(new BorderLayout());
		setBorder(Borders.DIALOG_BORDER);
		setPreferredSize(new Dimension(575, 400));

		buildModule(ConnType);
	}
	
	/**
	 * Row index is 1-based: row 1 is y 110 and each further row adds 90, so row 3 is y 290.
	 */
	private int getRow(int index) {
		int yPos = 110;
		int yOffset = 90;

		return yPos + (yOffset * (index - 1));
	}

	/**
	 * Column index is 1-based with a 120 px pitch (box width plus a 30 px gap): column 1 is x 10,
	 * column 5 is x 490.
	 */
	private int getColumn(int index) {
		int xPos = 10;
		int xOffset = MODULE_WITH + 30;

		return xPos + (xOffset * (index - 1));
	}

	/**
	 * Default layout puts the weather box at column 1, row 3, linked from the PC box, matching the
	 * placement used when the WSTN flag is true.
	 */
	private void buildModule() {
		drawList = new ArrayList<Module>();

		Module pc = new Module(getColumn(1), getRow(1), DynoModule.BenchtopPC);
		Module comms = new Module(getColumn(2), getRow(1), DynoModule.CommsBox);
		Module edm = new Module(getColumn(3), getRow(1), DynoModule.EDM);
		Module pit1 = new Module(getColumn(3), getRow(3), DynoModule.PitMaster);
		Module bed = new Module(getColumn(4), getRow(3), DynoModule.BedController);
		Module pit2 = new Module(getColumn(5), getRow(3), DynoModule.PitSlave);
		Module cmd = new Module(getColumn(4), getRow(1), DynoModule.CmdModule);

		Module USBweather = new Module(getColumn(1), getRow(3), DynoModule.WeatherStation);

		drawList.add(pc);
		drawList.add(comms);
		drawList.add(edm);
		drawList.add(pit1);
		drawList.add(bed);
		drawList.add(pit2);
		drawList.add(cmd);
		drawList.add(USBweather);

		pc.addLinkedModule(comms);
		pc.addLinkedModule(USBweather);
		comms.addLinkedModule(edm);
		comms.addLinkedModule(pit1);
		pit1.addLinkedModule(bed);
		bed.addLinkedModule(pit2);
		edm.addLinkedModule(cmd);
	}

	/**
	 * Same boxes and chain of links as the default, but the weather box's place and parent follow
	 * ServicesType at the WSTN code index; the array must be long enough for that index.
	 */
	private void buildModule(boolean[] ServicesType ) {
		drawList = new ArrayList<Module>();

		Module pc = new Module(getColumn(1), getRow(1), DynoModule.BenchtopPC);
		Module comms = new Module(getColumn(2), getRow(1), DynoModule.CommsBox);
		Module edm = new Module(getColumn(3), getRow(1), DynoModule.EDM);
		Module pit1 = new Module(getColumn(3), getRow(3), DynoModule.PitMaster);
		Module bed = new Module(getColumn(4), getRow(3), DynoModule.BedController);
		Module pit2 = new Module(getColumn(5), getRow(3), DynoModule.PitSlave);
		Module cmd = new Module(getColumn(4), getRow(1), DynoModule.CmdModule);

		Module weather = null;
		// WSTN module will position differently if service type is selected
		weather = new Module(getColumn(1), getRow(2), DynoModule.WeatherStation);

		System.out.println("Service Type : Value ="+ServicesType[PktProducerData.ProducerType.WSTN.code]);
		if (!ServicesType[PktProducerData.ProducerType.WSTN.code] ){
			weather = new Module(getColumn(4), getRow(2), DynoModule.WeatherStation);
		}else{
			weather = new Module(getColumn(1), getRow(3), DynoModule.WeatherStation);
		}

		drawList.add(pc);
		drawList.add(comms);
		drawList.add(edm);
		drawList.add(pit1);
		drawList.add(bed);
		drawList.add(pit2);
		drawList.add(cmd);
		drawList.add(weather);

		pc.addLinkedModule(comms);

		if (!ServicesType[PktProducerData.ProducerType.WSTN.code] ){
			edm.addLinkedModule(weather);
		}else{
			pc.addLinkedModule(weather);
		}
		comms.addLinkedModule(edm);
		comms.addLinkedModule(pit1);
		pit1.addLinkedModule(bed);
		bed.addLinkedModule(pit2);
		edm.addLinkedModule(cmd);
	}

	/**
	 * Registers one monitor per box with a timeout of 500. The weather box gets
	 * DynoModuleMonitorWE, and every other box, EDM included, the plain monitor. Each monitor
	 * carries its box and this view, which is how stateChanged later finds the box to recolour.
	 */
	public void addDynoModuleMonitor(DiagModel model) {
		int iTimeOut = 500;

		Iterator<Module> it = drawList.iterator();
		while (it.hasNext()) {
			Module mod = it.next();

			switch( mod.getDynoModule()) {
			case WeatherStation:
				model.addDynoModuleMonitor(new DynoModuleMonitorWE(mod.getDynoModule(), iTimeOut, mod, this));
				break;
			case EDM:
			default:
				model.addDynoModuleMonitor(new DynoModuleMonitor(mod.getDynoModule(), iTimeOut, mod, this));
				break;
			}
		}
	}

	/**
	 * Clears the clip area with the panel background before drawing every box, then re-applies the
	 * weather placement; since that runs after drawing, a flag change shows on the following
	 * paint.
	 */
	public void paint(Graphics g) {
		Color c = new Color (212, 208, 200);
		Rectangle r = g.getClipBounds();
		g.setColor(c);

		// Fill the clip area with the panel's background color.
		g.fillRect(r.x, r.y, r.width, r.height);

		// draw objects
		Iterator<Module> it = drawList.iterator();
		while (it.hasNext()) {
			it.next().draw(g);
		}		

		// Redraw weather station objects on service type change
		RedrawWeatherStationObjects();
	}		

	/**
	 * nodeData is the Module given to the monitor in addDynoModuleMonitor, and a null one is
	 * ignored. repaint only queues a paint, so the new colour appears on the next paint cycle.
	 */
	@Override
	public void stateChanged(State state, DynoModule dynoModule, Object nodeData) {
		Module mod = (Module) nodeData;
		if (mod != null) {
			mod.setModuleState(state);
			repaint();
		}		
	}
}
