/*
 * Builds outgoing packets. The package-private methods create the connection-setup packets: the
 * UDP discovery packet, the TCP registration request and the producer registration. The public
 * methods build PktCAN frames addressed from SupportApp to a target module, each with a DynoCmd
 * and up to four leading payload bytes. They return either the bare PktCAN or a PktData wrapping
 * its toStream bytes.
 */
package au.com.ralrolor.comms;

import java.util.ArrayList;

public final class PacketFactory
{
	//////////////////// UDP ///////////////////////////////////////////////
	static PktDiscoveryPacket createDiscoveryPacket()
	{
		return new PktDiscoveryPacket("Its me");
	}

	//////////////////// UDP ///////////////////////////////////////////////

	//////////////////// TCP ///////////////////////////////////////////////
	static PktRegistrationRequest createRegistrationRequest()
	{
		return new PktRegistrationRequest();
	}

	static PktRegisterProducer createRegisterProducerPacket(short producerHandle, PktRegisterProducer.ConnectMode mode)
	{
		return new PktRegisterProducer(producerHandle, mode);
	}

	static PktRegisterProducer createRegisterProducerPacket(short producerHandle, PktRegisterProducer.ConnectMode mode, ArrayList <PktProducerData> Services)
	{
		return new PktRegisterProducer(producerHandle, mode, Services);
	}

	//////////////////// TCP ///////////////////////////////////////////////

	/////////////////// Data /////////////////////////////////////////////////
	static PktCAN createCanPkt(byte[] payload)
	{
		return new PktCAN(payload);
	}

	/**
	 * The CAN frame's serialized bytes become the data packet's payload, the reverse of
	 * PacketParser.getCANPacket.
	 */
	static PktData createDataPacket(PktCAN canPkt)
	{
		return new PktData(canPkt.toStream());
	}
	/////////////////// Data /////////////////////////////////////////////////


	/**
	 * Creates a Ping Request packet that is destined to the comms box.
	 *
	 * The payload is empty as there is no payload associated with the Ping packet.
	 *
	 * @return the Ping packet DynoPacket.
	 */
	public static PktData createPingPacket()
	{
		PktCAN pkt = new PktCAN();

		pkt.setId(DynoModule.SupportApp, DynoModule.CommsBox); // Support App to Comms Hub
		pkt.setCommand(DynoCmd.Ping);

		return new PktData(pkt.toStream());
	}

	/**
	 * Creates a Talk Request packet that is destined to all the devices. This is a broadcast packet.<br/>
	 * The payload starts with 30 00 A0 00.
	 *
	 * For Detail Understanding of the package refer to the constructors of PktData and PktCAN.
	 * 
	 * @return the Talk request packet (DynoPacket)
	 */
	public static PktData createTalkPacket()
	{
		PktCAN pkt = new PktCAN();

		// All carries id 15, the broadcast id, so every device on the bus is addressed.
		pkt.setId(DynoModule.SupportApp, DynoModule.All);
		pkt.setCommand(DynoCmd.ControlState);
		// Talk and Hush packets are identical except for byte 2: 0xA0 here, 0x55 in
		// createHushPacket.
		pkt.setPayloadByIndex(0, 0x30);
		pkt.setPayloadByIndex(1, 0x00);
		pkt.setPayloadByIndex(2, 0xA0);
		pkt.setPayloadByIndex(3, 0x00);

		return new PktData(pkt.toStream());
	}

	/**
	 * Creates a Hush Request packet that is destined to all the devices. This is a broadcast packet.<br/>
	 * The payload starts with 30 00 55 00.
	 *
	 * For Detail Understanding of the package refer to the constructors of PktData and PktCAN.
	 * 
	 * @return the Hush request packet (DynoPacket)
	 */
	public static PktData createHushPacket()
	{
		PktCAN pkt = new PktCAN();

		pkt.setId(DynoModule.SupportApp, DynoModule.All);
		pkt.setCommand(DynoCmd.ControlState);
		pkt.setPayloadByIndex(0, 0x30);
		pkt.setPayloadByIndex(1, 0x00);
		pkt.setPayloadByIndex(2, 0x55);
		pkt.setPayloadByIndex(3, 0x00);

		return new PktData(pkt.toStream());
	}

	/**
	 * These four requests differ only in command and first payload byte: FirmwareCtrl with 0x20,
	 * 0x30 or 0xC0, and ControlState with 0x70. They return a bare PktCAN, which must be wrapped
	 * in a PktData, for example by createDataPacket, before it is written to the stream.
	 */
	public static PktCAN createFWVersionRequest(DynoModule module)
	{
		PktCAN pkt = new PktCAN();

		pkt.setId(DynoModule.SupportApp, module);
		pkt.setCommand(DynoCmd.FirmwareCtrl);
		pkt.setPayloadByIndex(0, 0x20);

		return pkt;
	}

	public static PktCAN createFWCRCRequest(DynoModule module)
	{
		PktCAN pkt = new PktCAN();

		pkt.setId(DynoModule.SupportApp, module);
		pkt.setCommand(DynoCmd.FirmwareCtrl);
		pkt.setPayloadByIndex(0, 0x30);

		return pkt;
	}

	public static PktCAN createBLVersionRequest(DynoModule module)
	{
		PktCAN pkt = new PktCAN();

		pkt.setId(DynoModule.SupportApp, module);
		pkt.setCommand(DynoCmd.FirmwareCtrl);
		pkt.setPayloadByIndex(0, 0xC0);

		return pkt;
	}

	public static PktCAN createDebugReset(DynoModule module)
	{
		PktCAN pkt = new PktCAN();

		pkt.setId(DynoModule.SupportApp, module);
		pkt.setCommand(DynoCmd.ControlState);
		pkt.setPayloadByIndex(0, 0x70);

		return pkt;
	}
}
