/*
 * TCP request registering the client with one producer, optionally with service producers
 * (big-endian): short length (13 + 2 x services), int command COMMAND (2), short version VERSION
 * (0), short producer handle, byte connect mode (ConnectMode.code), short service count, then each
 * service's handle as a short. The server answers with a PktRegisterProducerResponse.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PktRegisterProducer implements DynoPacket
{
	public static final int COMMAND = 2;
	public static final short VERSION = 0;

	/**
	 * Client is an ordinary dyno client; Debugger is this diagnostic tool, which also sees the
	 * module traffic.
	 */
	public enum ConnectMode
	{
		Client(0), Debugger(1);

		public final int code;

		ConnectMode(int code)
		{
			this.code = code;
		}
	}

	private final short handle;
	private final ConnectMode mode;
	private final ArrayList<PktProducerData> services;

	public PktRegisterProducer(short handle, ConnectMode mode)
	{
		this(handle, mode, null);
	}

	public PktRegisterProducer(short handle, ConnectMode mode, ArrayList<PktProducerData> services)
	{
		this.handle = handle;
		this.mode = mode;
		this.services = (services == null) ? new ArrayList<PktProducerData>() : services;
	}

	public int size()
	{
		return 13 + 2 * services.size();
	}

	public byte[] toStream()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try
		{
			out.writeShort(size());
			out.writeInt(COMMAND);
			out.writeShort(VERSION);
			out.writeShort(handle);
			out.writeByte(mode.code);
			out.writeShort(services.size());
			for (PktProducerData service : services)
				out.writeShort(service.getHandle());
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}
}
