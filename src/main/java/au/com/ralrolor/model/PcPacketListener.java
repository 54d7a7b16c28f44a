/*
 * Observer of PC packet batches: update receives an ArrayList of PktPc from a PcPacketMonitor. An
 * interface, so that panels can implement it.
 */
package au.com.ralrolor.model;

import java.util.Observer;

public interface PcPacketListener extends Observer {
}
