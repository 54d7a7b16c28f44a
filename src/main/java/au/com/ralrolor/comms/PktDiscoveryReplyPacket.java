/*
 * UDP discovery reply a server sends back to the requesting socket (54 bytes, big-endian):
 *   14 bytes  sync string PktDiscoveryPacket.SYNC_STRING ("DYNO_DISCOVERY", NUL padded)
 *    4 bytes  int command COMMAND (0x00000011)
 *    2 bytes  short version PktDiscoveryPacket.VERSION (1)
 *   32 bytes  server identification (ASCII, NUL padded)
 *    2 bytes  unsigned short TCP port on which the server accepts DynoServerConnection
 * PacketParser fills it through the setters; toStream lets a server build it. isValid checks the
 * sync string, command and port.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PktDiscoveryReplyPacket implements DynoPacket
{
	public static final int COMMAND = 0x11;
	public static final int SIZE = 54;

	private String syncString;
	private int command;
	private short version;
	private String identification;
	private int portNo;

	public String getSyncString()
	{
		return syncString;
	}

	public void setSyncString(String syncString)
	{
		this.syncString = syncString;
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

	public String getIdentification()
	{
		return identification;
	}

	public void setIdentification(String identification)
	{
		this.identification = identification;
	}

	public int getPortNo()
	{
		return portNo;
	}

	public void setPortNo(int portNo)
	{
		this.portNo = portNo;
	}

	/**
	 * True for a filled reply: right sync string and command and a usable port.
	 */
	public boolean isValid()
	{
		return PktDiscoveryPacket.SYNC_STRING.equals(syncString) && command == COMMAND && portNo > 0 && portNo <= 0xFFFF;
	}

	public int size()
	{
		return SIZE;
	}

	public byte[] toStream()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try
		{
			PktDiscoveryPacket.writeFixed(out, syncString, PktDiscoveryPacket.SYNC_SIZE);
			out.writeInt(command);
			out.writeShort(version);
			PktDiscoveryPacket.writeFixed(out, identification, PktDiscoveryPacket.TEXT_SIZE);
			out.writeShort(portNo);
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}
}
