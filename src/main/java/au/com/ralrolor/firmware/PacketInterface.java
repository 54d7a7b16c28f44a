/*
 * Connects a firmware worker to the model's CAN packet stream: registered as a CanPacketListener,
 * it passes each received packet to the wrapped FirmwareConfigurator or Firmware worker. For a
 * configurator it also polls the configurator's state machine every POLL_INTERVAL ms with a Swing
 * timer (so the machine's dialog calls run on the event thread) until stop. The handler created
 * last and not yet stopped is currentHandler.
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.CanPacketListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.Timer;

public class PacketInterface extends CanPacketListener {

	/** Poll period of the configurator state machine; it sends a heartbeat on every poll. */
	public static final int POLL_INTERVAL = 50;

	private static PacketInterface current;

	private final FirmwareConfigurator configurator;
	private final Firmware worker;
	private Timer timer;

	private PacketInterface(FirmwareConfigurator configurator, Firmware worker) {
		this.configurator = configurator;
		this.worker = worker;
	}

	/**
	 * Creates the handler for a configurator and starts polling its state machine.
	 */
	public static synchronized PacketInterface getPacketInterface(final FirmwareConfigurator configurator) {
		PacketInterface hnd = new PacketInterface(configurator, null);
		hnd.timer = new Timer(POLL_INTERVAL, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					configurator.processState();
				}
				catch (RuntimeException ex) {
					// e.g. a configurator file value that is not a number; keep polling
					ex.printStackTrace();
				}
			}
		});
		hnd.timer.start();
		current = hnd;
		return hnd;
	}

	/**
	 * Creates the handler for a firmware worker; the worker runs on its own.
	 */
	public static synchronized PacketInterface getPacketInterface(Firmware worker) {
		current = new PacketInterface(null, worker);
		return current;
	}

	/**
	 * The handler created last and not stopped, or null.
	 */
	public static synchronized PacketInterface currentHandler() {
		return current;
	}

	/**
	 * Stops polling; the handler is no longer the current one. Packets still received are passed
	 * on until the caller removes the listener.
	 */
	public void stop() {
		synchronized (PacketInterface.class) {
			if (timer != null)
				timer.stop();
			if (current == this)
				current = null;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (!(arg instanceof ArrayList))
			return;
		for (Object item : (ArrayList<?>) arg) {
			if (!(item instanceof PktCAN))
				continue;
			if (configurator != null)
				configurator.processPacket((PktCAN) item);
			if (worker != null)
				worker.processPackets((PktCAN) item);
		}
	}
}
