/*
 * A firmware upgrade worker as the upgrade progress dialog and PacketInterface see it: progress on
 * a 0 to 1000 scale, a status line, an info line naming what is upgraded, an abort request, and
 * the CAN packets received while it runs.
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.PktCAN;

public interface Firmware {

	/**
	 * Asks the worker to stop; false when it is too late to stop.
	 */
	Boolean abortProcessing();

	String getInfo();

	/**
	 * Progress from 0 to 1000 (1000 = finished).
	 */
	int getPercentCompleted();

	String getStatus();

	/**
	 * Offers one received CAN packet to the worker; true when the worker used it.
	 */
	boolean processPackets(PktCAN canPkt);
}
