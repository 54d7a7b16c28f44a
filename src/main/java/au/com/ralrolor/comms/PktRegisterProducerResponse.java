/*
 * Server's answer to PktRegisterProducer (big-endian): short length (10 + 3 x count), int command
 * PktRegisterProducer.COMMAND (2), short version, short count, then per registered producer a
 * short handle and a byte status (STATUS_OK = 0, anything else failed). PacketParser fills it
 * through the setters; the last handle/status is kept and any failed status is remembered.
 */
package au.com.ralrolor.comms;

public class PktRegisterProducerResponse
{
	public static final byte STATUS_OK = 0;

	private short length;
	private int command;
	private short version;
	private short noOfProducer;
	private short handle;
	private byte status;
	private boolean anyFailed;

	public void setLength(short length)
	{
		this.length = length;
	}

	public void setCommand(int command)
	{
		this.command = command;
	}

	public void setVersion(short version)
	{
		this.version = version;
	}

	public short getNoOfProducer()
	{
		return noOfProducer;
	}

	public void setNoOfProducer(short noOfProducer)
	{
		this.noOfProducer = noOfProducer;
	}

	public void setHandle(short handle)
	{
		this.handle = handle;
	}

	public short getHandle()
	{
		return handle;
	}

	public void setStatus(byte status)
	{
		this.status = status;
		if (status != STATUS_OK)
			anyFailed = true;
	}

	/**
	 * True for a non-null response with the register command, at least one producer and every
	 * status ok.
	 */
	public static boolean validate(PktRegisterProducerResponse packet)
	{
		return packet != null && packet.command == PktRegisterProducer.COMMAND && packet.noOfProducer > 0 && !packet.anyFailed;
	}
}
