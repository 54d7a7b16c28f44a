/*
 * Properties of the EDM from its EdmInputs frames: the digital input bytes and whether the
 * weather service is present (payload[3] bit 0x80).
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.PktCAN;

public class PropertiesEDMModel extends PropertiesModel {

	private static final long serialVersionUID = 1L;

	@Override
	public void packetReceived(PktCAN pkt) {
		super.packetReceived(pkt);
		if (pkt.getCommand() == DynoCmd.EdmInputs) {
			setValue("Digital inputs", hex(pkt.getPayload()));
			setValue("Weather service", (pkt.getPayloadByIndex(3) & 0x80) != 0 ? "present" : "absent");
		}
	}
}
