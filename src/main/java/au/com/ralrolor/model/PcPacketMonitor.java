/*
 * Splits a data packet into 7-byte PC records and notifies the observers with the ArrayList of
 * PktPc. A packet holding no whole record notifies nobody.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.PacketParser;
import au.com.ralrolor.comms.PktData;
import au.com.ralrolor.comms.PktPc;

import java.util.ArrayList;

public class PcPacketMonitor extends PacketMonitor {

	@Override
	public void processPacket(PktData pkt) {
		if (pkt == null || pkt.getPayload() == null)
			return;
		ArrayList<PktPc> packets = PacketParser.getPcPacket(pkt);
		if (!packets.isEmpty()) {
			setChanged();
			notifyObservers(packets);
		}
	}
}
