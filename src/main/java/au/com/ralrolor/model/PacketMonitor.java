/*
 * Receives each data packet read from the dyno server and hands its contents, split into
 * packets of the right kind, to the observers as one batch.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.PktData;

import java.util.Observable;

public abstract class PacketMonitor extends Observable {
	public abstract void processPacket(PktData pkt);
}
