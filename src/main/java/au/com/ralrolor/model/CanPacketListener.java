/*
 * Observer of CAN packet batches: update receives an ArrayList of PktCAN from a CanPacketMonitor.
 * This base does nothing with them; subclasses override update to handle the packets.
 */
package au.com.ralrolor.model;

import java.util.Observable;
import java.util.Observer;

public class CanPacketListener implements Observer {

	@Override
	public void update(Observable o, Object arg) {
	}
}
