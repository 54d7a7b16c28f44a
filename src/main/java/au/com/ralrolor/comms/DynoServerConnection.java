/*
 * Holds one TCP socket to a dyno server and runs the setup exchange over it. getAllProducer sends
 * a registration request and reads back the producer list. register then sends a register-producer
 * packet in Debugger mode, reads the response, and creates a DeviceStatus that writes to the
 * socket. After registration, updateDeviceSatus advances that DeviceStatus and getDeviceProperties
 * queries it per module. The constructor and disconnect propagate IOException, while the register
 * and listing methods catch it and return false.
 */
package au.com.ralrolor.comms;

import au.com.ralrolor.firmware.DeviceStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class DynoServerConnection
{
	private String szIP;
	private int nPort;
    private Socket socket;
	private ArrayList <PktProducerData>availableProducer;
	private PktProducerData registeredProducer;
	private DataInputStream inputStream;
	private DeviceStatus deviceStatus;

	public DynoServerConnection(String ip, int port) throws UnknownHostException, IOException
	{
		szIP = ip;
		nPort = port;
		socket = new Socket(szIP,  nPort);
		// A read that blocks longer throws SocketTimeoutException, an IOException, so a silent
		// server makes register and getAllProducer return false.
		socket.setSoTimeout(5000); // Set 5 second read timeout.
		// getInputStream hands out this wrapper; the response readers below read through it too,
		// so bytes it buffers ahead are kept for the next reader.
		inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		registeredProducer = null;
	}

	// Registers a producer to the connection.
	public boolean register(PktProducerData producer)
	{
		boolean bReturn = false;
		try
		{
			PktRegisterProducer pktRequest = PacketFactory.createRegisterProducerPacket(producer.getHandle(), PktRegisterProducer.ConnectMode.Debugger);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write(pktRequest.toStream());
			// deviceStatus and the registered producer are set only when the response passes
			// validation.
			bReturn = readRegistrationResponse();
			// DeviceStatus receives a fresh DataOutputStream over the socket, so its writes share
			// the connection used for registration.
			if(bReturn)
			{
				deviceStatus = new DeviceStatus(getOutputStream());
				registeredProducer = producer;
			}
		}
		catch(IOException e)
		{
			e.toString();
		}
		return bReturn;
	}

	// Registers a producer together with a list of service producers to the connection.
		public boolean register(PktProducerData producer, ArrayList <PktProducerData> services)
		{
			boolean bReturn = false;
			try
			{
				PktRegisterProducer pktRequest = PacketFactory.createRegisterProducerPacket(producer.getHandle(), PktRegisterProducer.ConnectMode.Debugger, services);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.write(pktRequest.toStream());
				bReturn = readRegistrationResponse();
				if(bReturn)
				{
					deviceStatus = new DeviceStatus(getOutputStream());
					registeredProducer = producer;
				}
			}
			catch(IOException e)
			{
				e.toString();
			}
			return bReturn;
		}

// Returns the producer registered for the connection, or null
	public PktProducerData getRegisteredProducer()
	{
		return registeredProducer;
	}

	public boolean readRegistrationResponse()
	{
		// Reads through the connection's own wrapper; the parser turns a read error into null.
		PktRegisterProducerResponse packet = PacketParser.readRegistrationResponse(inputStream);
		return PktRegisterProducerResponse.validate(packet);
	}

	/**
	 * Appends to the caller's list rather than clearing it, and returns true once the loop
	 * completes.
	 */
	public boolean getAllProducer(ArrayList <PktProducerData> pktList)
	{
		boolean bReturn = false;
		// send request for producers
		try
		{
			PktRegistrationRequest pktRequest = PacketFactory.createRegistrationRequest();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = inputStream;
			out.write(pktRequest.toStream());
			PktProducerListHeader header = PacketParser.getProducerListHeader(in);
			// A header that fails validation or reports zero producers ends early with false;
			// otherwise the loop reads as many records as the header's count.
			if(!PktProducerListHeader.validate(header) || header.getNoOfProducer() == 0)
				return bReturn;
			for(int i = 0; i < header.getNoOfProducer() ; i ++)
			{
				PktProducerData producer = PacketParser.getProducerData(in);
				// A record that fails to parse is dropped but still counted, so the list can end
				// up shorter than the header's count.
				if(producer != null)
					pktList.add(producer);
			}
			bReturn = true;
		}
		catch(IOException e)
		{
			System.out.println(e.getMessage());
		}
		return bReturn;
	}

	/**
	 * After this, getOutputStream returns null and the registered producer is cleared;
	 * deviceStatus is left as it was.
	 */
	public void disconnect() throws IOException
	{
		if(socket != null)
			socket.close();

		socket = null;
		szIP = null;
		nPort = 0;
		registeredProducer = null;
	}

////////////////////////////////////////////////////Setters and Getters////////////////////////////////////////////////////

	public String getIpAddress()
	{
		return szIP;
	}

	public int getPortNo()
	{
		return nPort;
	}

	public void setPortNo(int port)
	{
		this.nPort = port;
	}

	public ArrayList <PktProducerData>getAvailableProducer() {
		return availableProducer;
	}

	public void setAvailableProducer(ArrayList <PktProducerData>availableProducer) {
		this.availableProducer = availableProducer;
	}

	public DataInputStream getInputStream()
	{
		return inputStream;
	}

	/**
	 * Builds a new wrapper on each call; returns null once disconnect has cleared the socket.
	 */
	public DataOutputStream getOutputStream()
	{
		DataOutputStream stream = null;
		try
		{
			if(socket != null)
				stream = new DataOutputStream(socket.getOutputStream());
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
		return stream;
	}

	public DataInputStream readPacketData(DataInputStream in) throws IOException
	{
		return in;
	}

	public DeviceStatus getDeviceStatus()
	{
		return deviceStatus;
	}

	/**
	 * Does nothing until a register call has created deviceStatus.
	 */
	public void updateDeviceSatus()
	{
		if(deviceStatus != null)
			deviceStatus.processStateMachine();
	}

	/**
	 * Returns null before registration; otherwise looks the module up by its numeric id.
	 */
	public DeviceStatus.Properties getDeviceProperties(DynoModule dynoModule)
	{
		if(deviceStatus != null)
			return deviceStatus.getDeviceProperties(dynoModule.moduleId());
		return null;
	}
}
