/*
 * Properties of the command module: each configuration parameter seen in a Config get/set reply
 * (payload [0]=0x01 or 0x02, [1]=id, [2]=lo, [3]=hi) gets a row of its own.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.PktCAN;

public class PropertiesCmdModuleModel extends PropertiesModel {

	private static final long serialVersionUID = 1L;

	@Override
	public void packetReceived(PktCAN pkt) {
		super.packetReceived(pkt);
		int sub = pkt.getPayloadByIndex(0);
		if (pkt.getCommand() == DynoCmd.Config && (sub == 0x01 || sub == 0x02))
			setValue("Config parameter " + pkt.getPayloadByIndex(1),
					pkt.getPayloadByIndex(2) | (pkt.getPayloadByIndex(3) << 8));
	}
}
