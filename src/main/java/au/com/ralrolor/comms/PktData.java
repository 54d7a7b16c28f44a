/*
 * TCP data packet: short length (8 header bytes plus the payload), int command DATA_COMMAND,
 * short version VERSION, then the payload (whole 8-byte CAN frames or 7-byte PC records).
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PktData implements DynoPacket
{
	public static final int DATA_COMMAND = 0x0300;
	public static final short VERSION = 1;
	public static final int HEADER_SIZE = 8;

	private short length;
	private int command;
	private short version;
	private byte[] payload;

	public PktData()
	{
		this(new byte[0]);
	}

	public PktData(byte[] payload)
	{
		command = DATA_COMMAND;
		version = VERSION;
		setPayload(payload);
	}

	public short getLength()
	{
		return length;
	}

	public void setLength(short length)
	{
		this.length = length;
	}

	public int getCommand()
	{
		return command;
	}

	public void setCommand(int command)
	{
		this.command = command;
	}

	public short getVersion()
	{
		return version;
	}

	public void setVersion(short version)
	{
		this.version = version;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	/**
	 * Also sets the length field to match the new payload.
	 */
	public void setPayload(byte[] payload)
	{
		this.payload = (payload == null) ? new byte[0] : payload;
		this.length = (short) (HEADER_SIZE + this.payload.length);
	}

	public int size()
	{
		return HEADER_SIZE + payload.length;
	}

	public byte[] toStream()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try
		{
			out.writeShort(length);
			out.writeInt(command);
			out.writeShort(version);
			out.write(payload);
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}
}
