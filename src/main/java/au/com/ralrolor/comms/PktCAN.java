/*
 * One 8-byte CAN frame as carried in a PktData payload. Byte 0 holds the source module id in the
 * high nibble and the destination id in the low nibble, byte 1 the command (unsigned, a DynoCmd)
 * and bytes 2..7 the six payload bytes. All getters return unsigned values.
 */
package au.com.ralrolor.comms;

public class PktCAN implements DynoPacket
{
	public static final int SIZE = 8;
	public static final int PAYLOAD_SIZE = 6;

	private final byte[] frame = new byte[SIZE];

	public PktCAN()
	{
	}

	/**
	 * Copies up to 8 bytes of the given frame; missing bytes stay zero.
	 */
	public PktCAN(byte[] data)
	{
		if (data != null)
			System.arraycopy(data, 0, frame, 0, Math.min(data.length, SIZE));
	}

	public void setId(DynoModule source, DynoModule destination)
	{
		frame[0] = (byte) (((source.moduleId() & 0x0F) << 4) | (destination.moduleId() & 0x0F));
	}

	public DynoModule getSource()
	{
		return DynoModule.convert((byte) ((frame[0] >> 4) & 0x0F));
	}

	public DynoModule getDestination()
	{
		return DynoModule.convert((byte) (frame[0] & 0x0F));
	}

	public void setCommand(DynoCmd cmd)
	{
		frame[1] = (byte) cmd.command();
	}

	public DynoCmd getCommand()
	{
		return DynoCmd.convert(getCmd());
	}

	public int getCmd()
	{
		return frame[1] & 0xFF;
	}

	public void setPayloadByIndex(int idx, int value)
	{
		frame[2 + idx] = (byte) value;
	}

	public int getPayloadByIndex(int idx)
	{
		return frame[2 + idx] & 0xFF;
	}

	/**
	 * A copy of the six payload bytes.
	 */
	public byte[] getPayload()
	{
		byte[] payload = new byte[PAYLOAD_SIZE];
		System.arraycopy(frame, 2, payload, 0, PAYLOAD_SIZE);
		return payload;
	}

	public PktType packetType()
	{
		return PktType.fromFrame(getSource(), getCommand());
	}

	public int size()
	{
		return SIZE;
	}

	public byte[] toStream()
	{
		return frame.clone();
	}
}
