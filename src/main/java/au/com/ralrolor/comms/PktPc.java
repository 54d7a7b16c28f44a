/*
 * One 7-byte PC record sliced from a data packet payload by PacketParser.getPcPacket. The bytes
 * are kept as received; getByte returns one of them unsigned.
 */
package au.com.ralrolor.comms;

public class PktPc implements DynoPacket
{
	public static final int SIZE = 7;

	private final byte[] record = new byte[SIZE];

	public PktPc(byte[] data)
	{
		if (data != null)
			System.arraycopy(data, 0, record, 0, Math.min(data.length, SIZE));
	}

	public int getByte(int idx)
	{
		return record[idx] & 0xFF;
	}

	public int size()
	{
		return SIZE;
	}

	public byte[] toStream()
	{
		return record.clone();
	}
}
