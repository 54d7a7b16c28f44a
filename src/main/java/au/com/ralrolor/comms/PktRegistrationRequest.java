/*
 * TCP request for the server's producer list (8 bytes, big-endian): short length 8, int command
 * PktProducerListHeader.COMMAND (1), short version PktProducerListHeader.VERSION (0). The server
 * answers with a PktProducerListHeader followed by that many PktProducerData records.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PktRegistrationRequest implements DynoPacket
{
	public static final int SIZE = 8;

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
			out.writeShort(SIZE);
			out.writeInt(PktProducerListHeader.COMMAND);
			out.writeShort(PktProducerListHeader.VERSION);
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}
}
