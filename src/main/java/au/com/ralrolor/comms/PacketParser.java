/*
 * Turns bytes received from the server into packet objects. Discovery replies arrive as UDP
 * datagrams. Producer-list headers, producer records, registration responses and data packets are
 * read field by field from the TCP DataInputStream in DataInput's big-endian order. getCANPacket
 * and getPcPacket then slice a data packet's payload into fixed 8- and 7-byte frames. A read error
 * returns null for single packets, and the two list methods return whatever they collected.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;

public final class PacketParser
{
	/**
	 * Parses a datagram of Discovery ACK packet reply and returns a PktDiscoveryReplyPacket object.
	 *
	 * @param packet
	 *            - A datagram holding the raw bytes of a packet.
	 * @return A packet that is either filled according to the packet format or a null.
	 */
	public static PktDiscoveryReplyPacket getDiscoveryReplyPacket(DatagramPacket packet)
	{
		// Only the datagram's filled region (offset, length) is parsed, not the whole backing
		// buffer.
		ByteArrayInputStream stream = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
		return getDiscoveryReplyPacket(stream);
	}
	/**
	 * Parses a byte stream representing the Discovery ACK packet reply.
	 *
	 * byte stream structure SYNC String - 14 bytes Command - 4 bytes Version - 2 bytes Identification - 32 bytes Port - 2 bytes
	 *
	 * @param stream
	 * @return PktDiscoveryReplyPacket - Null for any exceptions.
	 *
	 */
	public static PktDiscoveryReplyPacket getDiscoveryReplyPacket(InputStream stream)
	{
		PktDiscoveryReplyPacket packet = new PktDiscoveryReplyPacket();
		try
		{
			DataInputStream in = new DataInputStream(stream);
			// Fields are read only when the available byte count equals packet.size(). Otherwise
			// an unfilled packet is returned, not null. The layout in the comment above sums to
			// 14+4+2+32+2 = 54 bytes.
			if (stream.available() == packet.size())
			{
				byte[] syncstring = new byte[PktDiscoveryPacket.SYNC_SIZE];
				in.read(syncstring);
				// trim strips leading and trailing characters up to U+0020, which includes NUL
				// padding in the fixed-width field.
				packet.setSyncString(new String(syncstring).trim());
				packet.setCommand(in.readInt());
				packet.setVersion(in.readShort());

				byte[] identification = new byte[PktDiscoveryPacket.TEXT_SIZE];
				in.read(identification);
				packet.setIdentification(new String(identification).trim());

				packet.setPortNo(in.readUnsignedShort() & 0xFFFF);
			}
		}
		catch (IOException e)
		{
			e.toString();
			packet = null;
		}
		return packet;
	}

	/**
	 * Reads the header of the producer list sent by the server.
	 *
	 * @param in
	 * @return the header, or null on a read error
	 */

	public static PktProducerListHeader getProducerListHeader(DataInputStream in)
	{
		PktProducerListHeader packet = new PktProducerListHeader();
		try
		{
			// Header layout: 2-byte length, 4-byte command, 2-byte version and 2-byte producer
			// count, 10 bytes in all, matching PktProducerListHeader.minSize.
			packet.setLength(in.readShort());
			packet.setCommand(in.readInt());
			packet.setVersion(in.readShort());
			packet.setNoOfProducer(in.readShort());
		}
		catch (IOException e)
		{
			e.toString();
			packet = null;
		}
		return packet;
	}

	public static PktProducerData getProducerData(DataInputStream in)
	{
		PktProducerData packet = new PktProducerData();
		try
		{
			// Record layout: 2-byte handle, 2-byte ID length, the ID bytes, a 32-byte identifier
			// and a 1-byte controller flag. This is the same order PktProducerData.toStream
			// writes.
			packet.setHandle(in.readShort());
			short idLength = in.readShort();
			// A negative length makes the record null through the catch below; a length of zero
			// gives an empty ID.
			if (idLength < 0)
				throw new IOException("Invalid producer ID length: " + idLength);
			packet.setLength(idLength);

			byte[] buffer = new byte[packet.getLength()];
			in.readFully(buffer, 0, packet.getLength());
			packet.setID(buffer);
			buffer = new byte[32];
			in.readFully(buffer, 0, 32);
			packet.setIdentifier(buffer);
			packet.setHasController(in.readByte());
		}
		catch (IOException e)
		{
			e.toString();
			packet = null;
		}
		return packet;
	}

	public static PktRegisterProducerResponse readRegistrationResponse(DataInputStream in)
	{
		PktRegisterProducerResponse packet = new PktRegisterProducerResponse();
		try
		{
			packet.setLength(in.readShort());
			packet.setCommand(in.readInt());
			packet.setVersion(in.readShort());
			packet.setNoOfProducer(in.readShort());
			for (int i = 0; i < packet.getNoOfProducer(); i++)
			{
				packet.setHandle(in.readShort());
				packet.setStatus(in.readByte());
			}
		}
		catch (IOException e)
		{
			e.toString();
			packet = null;
		}
		return packet;
	}

	///////////////////////////////////////////// Data Packets////////////////////////////////////////////////

	/**
	 * Creates a DataPacket from this input stream; returns null if there is an issue in extracting the data.
	 *
	 * @param in
	 * @return null on a read error; an empty packet if the length is 8 bytes or less
	 */
	public static PktData getDataPacket(DataInputStream in)
	{
		PktData packet = new PktData();

		try
		{
			// The length counts the 8 header bytes (length, command and version), so the payload
			// size is len - 8. For example, len 24 gives a 16-byte payload, which is two CAN
			// frames. For len 8 the header is consumed and the payload is empty; below 8, only the
			// length short is consumed and an empty PktData comes back.
			short len = in.readShort();
			if (len >= PktData.HEADER_SIZE)
			{
				packet.setLength(len);
				packet.setCommand(in.readInt());
				packet.setVersion(in.readShort());

				int payloadLen = packet.getLength() - PktData.HEADER_SIZE;
				byte[] payload = new byte[payloadLen];
				in.readFully(payload, 0, payloadLen);
				packet.setPayload(payload);
			}
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			packet = null;
		}

		return packet;
	}

	public static ArrayList<PktCAN> getCANPacket(PktData dataPkt)
	{
		ArrayList<PktCAN> packets = new ArrayList<PktCAN>();
		try
		{
			// extract the CAN packet
			ByteArrayInputStream bstream = new ByteArrayInputStream(dataPkt.getPayload());
			// Trailing bytes short of a full frame are ignored: a 20-byte payload gives two frames
			// and drops 4 bytes.
			int numOfPkts = bstream.available() / PktCAN.SIZE;

			for (int i = 0; i < numOfPkts; i++)
			{
				byte[] payload = new byte[PktCAN.SIZE];
				bstream.read(payload);
				packets.add(new PktCAN(payload));
			}
		}
		catch (IOException e)
		{
			e.toString();
		}
		return packets;
	}

	public static ArrayList<PktPc> getPcPacket(PktData dataPkt)
	{
		ArrayList<PktPc> packets = new ArrayList<PktPc>();
		try
		{
			ByteArrayInputStream bstream = new ByteArrayInputStream(dataPkt.getPayload());
			// Same slicing with 7-byte records: a 21-byte payload gives three PktPc objects.
			int numOfPkts = bstream.available() / PktPc.SIZE;
			for (int i = 0; i < numOfPkts; i++)
			{
				byte[] payload = new byte[PktPc.SIZE];
				if (bstream.read(payload) == payload.length)
				{
					packets.add(new PktPc(payload));
				}
			}
		}
		catch (IOException e)
		{
			e.toString();
		}
		return packets;
	}

}
