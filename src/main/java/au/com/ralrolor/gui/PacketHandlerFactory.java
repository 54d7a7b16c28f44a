/*
 * Creates the packet handlers of the Overview properties table and of the Trace tab and registers
 * them with the DiagModel. Only one module handler is current at a time: asking for a new one
 * removes the previous one from the model, and likewise for the trace handler. reset drops both,
 * as after a disconnect.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.PacketHandler;

import javax.swing.SwingUtilities;

public final class PacketHandlerFactory {

	/**
	 * Feeds the frames of one module into its properties model.
	 */
	private static class ModuleHandler extends PacketHandler {
		private final PropertiesModel model;

		ModuleHandler(PropertiesModel model, DynoModule module) {
			super(model, module);
			this.model = model;
		}

		@Override
		protected void handlePacket(PktCAN pkt) {
			model.packetReceived(pkt);
			if (pkt.getCommand() == DynoCmd.Status)
				model.showDebugInfo(getDebugInfo());
		}

		/**
		 * May be called from a module monitor's timer thread.
		 */
		@Override
		public void resetData() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					model.clear();
				}
			});
		}
	}

	/**
	 * Feeds every frame into the trace table; the trace is cleared by its own button only.
	 */
	private static class TraceHandler extends PacketHandler {
		private final TabTrace.TraceTableModel model;

		TraceHandler(TabTrace.TraceTableModel model) {
			super(model, null);
			this.model = model;
		}

		@Override
		protected void handlePacket(PktCAN pkt) {
			model.addPacket(pkt);
		}

		@Override
		public void resetData() {
		}
	}

	private static PacketHandler currentHandler;
	private static PacketHandler traceHandler;
	private static DiagModel currentModel;
	private static DiagModel traceModel;

	private PacketHandlerFactory() {
	}

	public static PacketHandler getCommsboxHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.CommsBox), diagModel);
	}

	public static PacketHandler getEDMHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.EDM), diagModel);
	}

	public static PacketHandler getWeatherStationHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.WeatherStation), diagModel);
	}

	public static PacketHandler getCmdModuleHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.CmdModule), diagModel);
	}

	public static PacketHandler getPitHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.PitMaster), diagModel);
	}

	public static PacketHandler getPitSlaveHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.PitSlave), diagModel);
	}

	public static PacketHandler getBedHandler(PropertiesModel model, DiagModel diagModel) {
		return setCurrent(new ModuleHandler(model, DynoModule.BedController), diagModel);
	}

	public static synchronized PacketHandler getTraceHander(TabTrace.TraceTableModel model, DiagModel diagModel) {
		if (traceHandler != null)
			traceModel.removeCanPacketListener(traceHandler);
		traceHandler = new TraceHandler(model);
		traceModel = diagModel;
		diagModel.addCanPacketListener(traceHandler);
		return traceHandler;
	}

	public static synchronized PacketHandler getCurrentHandler() {
		return currentHandler;
	}

	public static synchronized void reset() {
		if (currentHandler != null)
			currentModel.removeCanPacketListener(currentHandler);
		if (traceHandler != null)
			traceModel.removeCanPacketListener(traceHandler);
		currentHandler = null;
		traceHandler = null;
		currentModel = null;
		traceModel = null;
	}

	private static synchronized PacketHandler setCurrent(PacketHandler handler, DiagModel diagModel) {
		if (currentHandler != null)
			currentModel.removeCanPacketListener(currentHandler);
		currentHandler = handler;
		currentModel = diagModel;
		diagModel.addCanPacketListener(handler);
		return handler;
	}
}
