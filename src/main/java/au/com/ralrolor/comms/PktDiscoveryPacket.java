/*
 * UDP discovery request the client sends to AppConfig.getDiscoveryPort() (52 bytes, big-endian):
 *   14 bytes  sync string SYNC_STRING ("DYNO_DISCOVERY", NUL padded)
 *    4 bytes  int command COMMAND (0x00000010)
 *    2 bytes  short version VERSION (1)
 *   32 bytes  free text (ASCII, NUL padded, cut at 32)
 * A server answers with a PktDiscoveryReplyPacket.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PktDiscoveryPacket implements DynoPacket
{
	public static final String SYNC_STRING = "DYNO_DISCOVERY";
	public static final int COMMAND = 0x10;
	public static final short VERSION = 1;
	static final int SYNC_SIZE = 14;
	static final int TEXT_SIZE = 32;

	private final String text;

	public PktDiscoveryPacket(String text)
	{
		this.text = (text == null) ? "" : text;
	}

	public int size()
	{
		return SYNC_SIZE + 4 + 2 + TEXT_SIZE;
	}

	public byte[] toStream()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try
		{
			writeFixed(out, SYNC_STRING, SYNC_SIZE);
			out.writeInt(COMMAND);
			out.writeShort(VERSION);
			writeFixed(out, text, TEXT_SIZE);
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}

	/**
	 * Writes the string's ASCII bytes into a field of exactly width bytes: cut when longer, NUL
	 * padded when shorter.
	 */
	static void writeFixed(DataOutputStream out, String s, int width) throws IOException
	{
		byte[] field = new byte[width];
		if (s != null)
		{
			byte[] b = s.getBytes("US-ASCII");
			System.arraycopy(b, 0, field, 0, Math.min(b.length, width));
		}
		out.write(field);
	}
}
