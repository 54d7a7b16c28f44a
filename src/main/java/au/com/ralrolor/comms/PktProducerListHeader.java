/*
 * Holds the 10-byte header that precedes the producer records in the server's list reply: length,
 * command, version and producer count. PacketParser fills it field by field, and toStream writes
 * the same four fields in the same big-endian order. validate accepts a non-null header whose
 * version equals VERSION (0) and ignores length and command.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PktProducerListHeader implements DynoPacket{
	static final int COMMAND = 1;
	static final short VERSION = 0;

	private short length;
	private int command; //0x00000001
	private short version;
	private short noOfProducer;

	public short getLength() {
		return length;
	}
	public void setLength(short length) {
		this.length = length;
	}
	public int getCommand() {
		return command;
	}
	public void setCommand(int command) {
		this.command = command;
	}
	public short getVersion() {
		return version;
	}
	public void setVersion(short version) {
		this.version = version;
	}
	public short getNoOfProducer() {
		return noOfProducer;
	}
	public void setNoOfProducer(short noOfProducer) {
		this.noOfProducer = noOfProducer;
	}

	public int size(){
		return minSize();
	}

	/**
	 * 2-byte length + 4-byte command + 2-byte version + 2-byte count = 10.
	 */
	public static int minSize(){
		return 10;
	}

	public byte[] toStream(){
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try {
			out.writeShort(length);
			out.writeInt(command);
			out.writeShort(version);
			out.writeShort(noOfProducer);
		} catch (IOException e) {
			e.toString();
		}
		return buf.toByteArray();
	}

	/**
	 * A null header, such as one returned after a read error, gives false; version 0 gives true
	 * whatever the count, including zero.
	 */
	public static boolean validate(PktProducerListHeader replyPkt){
		boolean bReturn = false;
		if(replyPkt != null){
			if(replyPkt.getVersion() == VERSION)
				bReturn = true;
		}
		return bReturn;
	}
}
