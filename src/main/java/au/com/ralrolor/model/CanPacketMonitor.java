/*
 * Splits a data packet into 8-byte CAN frames and notifies the observers with the ArrayList of
 * PktCAN. A packet holding no whole frame notifies nobody.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.PacketParser;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.comms.PktData;

import java.util.ArrayList;

public class CanPacketMonitor extends PacketMonitor {

	@Override
	public void processPacket(PktData pkt) {
		if (pkt == null || pkt.getPayload() == null)
			return;
		ArrayList<PktCAN> packets = PacketParser.getCANPacket(pkt);
		if (!packets.isEmpty()) {
			setChanged();
			notifyObservers(packets);
		}
	}
}
