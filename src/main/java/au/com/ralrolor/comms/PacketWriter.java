/*
 * Sends packets on the server connection's output stream. Each write sends the packet's toStream
 * bytes, flushes, and logs the packet as sent when the logger is running. writeCan wraps a single
 * CAN frame in a PktData first. Writes share one lock, as writers made for the same socket by
 * different threads must not interleave their packets.
 */
package au.com.ralrolor.comms;

import au.com.ralrolor.model.PacketLogger;

import java.io.DataOutputStream;
import java.io.IOException;

public class PacketWriter
{
	private static final Object WRITE_LOCK = new Object();

	private final DataOutputStream out;
	private final PacketLogger logger;

	public PacketWriter(DataOutputStream out, PacketLogger logger)
	{
		this.out = out;
		this.logger = logger;
	}

	/**
	 * Throws IOException when there is no stream (the connection was closed).
	 */
	public void write(DynoPacket pkt) throws IOException
	{
		if (out == null)
			throw new IOException("No connection to write to");
		synchronized (WRITE_LOCK)
		{
			out.write(pkt.toStream());
			out.flush();
		}
		if (logger != null && logger.isLogging())
			logger.logSent(pkt);
	}

	public void writeCan(PktCAN pkt) throws IOException
	{
		write(PacketFactory.createDataPacket(pkt));
	}
}
