/*
 * Asks one module to zero its debug counters: writes the ControlState 0x70 debug reset frame
 * through the model's packet writer. False when the model has no connection; write errors are
 * thrown.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PacketFactory;

public class CmdResetDebugInfo implements Command {
	private DiagModel model;
	private DynoModule module;

	public CmdResetDebugInfo(DiagModel model, DynoModule module) {
		this.model = model;
		this.module = module;
	}

	@Override
	public boolean execute() throws Exception {
		if (module == null || model.getCurDynoServerConnection() == null
				|| model.getCurDynoServerConnection().getOutputStream() == null)
			return false;
		model.getPacketWriter().writeCan(PacketFactory.createDebugReset(module));
		return true;
	}
}
