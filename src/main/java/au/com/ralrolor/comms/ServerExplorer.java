/*
 * Finds a dyno server by UDP. discover sends the PktDiscoveryPacket to
 * AppConfig.getServerAddress():AppConfig.getDiscoveryPort() and waits up to
 * AppConfig.getDiscoveryTimeout() ms for a valid 54-byte PktDiscoveryReplyPacket (see those
 * classes for the layouts), ignoring any other datagram. The replying host and the TCP port from
 * the reply are kept for createDynoServerConnection.
 */
package au.com.ralrolor.comms;

import au.com.ralrolor.model.AppConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ServerExplorer
{
	private String serverIp;
	private int serverPort;

	/**
	 * Returns true when a server replied in time, false on timeout. Other network failures, such
	 * as an unknown server address, are thrown.
	 */
	public boolean discover() throws IOException
	{
		serverIp = AppConfig.getServerAddress();
		serverPort = 0;
		InetAddress address = InetAddress.getByName(serverIp);
		byte[] request = PacketFactory.createDiscoveryPacket().toStream();

		DatagramSocket socket = new DatagramSocket();
		try
		{
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(request, request.length, address, AppConfig.getDiscoveryPort()));

			long deadline = System.currentTimeMillis() + AppConfig.getDiscoveryTimeout();
			byte[] buffer = new byte[512];
			while (true)
			{
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0)
					return false;
				socket.setSoTimeout((int) remaining);
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				try
				{
					socket.receive(reply);
				}
				catch (SocketTimeoutException e)
				{
					return false;
				}
				PktDiscoveryReplyPacket pkt = PacketParser.getDiscoveryReplyPacket(reply);
				if (pkt != null && pkt.isValid())
				{
					serverIp = reply.getAddress().getHostAddress();
					serverPort = pkt.getPortNo();
					return true;
				}
			}
		}
		finally
		{
			socket.close();
		}
	}

	/**
	 * Opens the TCP connection to the server found by discover.
	 */
	public DynoServerConnection createDynoServerConnection() throws UnknownHostException, IOException
	{
		if (serverPort == 0)
			throw new IOException("No server discovered");
		return new DynoServerConnection(serverIp, serverPort);
	}

	/**
	 * The replying server's address after a successful discover, otherwise the address queried
	 * (null before discover).
	 */
	public String getServerIp()
	{
		return serverIp;
	}
}
