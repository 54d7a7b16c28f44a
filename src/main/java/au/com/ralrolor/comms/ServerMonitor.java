/*
 * Keeps a list of the dyno servers that answer UDP status queries. start runs a daemon thread
 * that every QUERY_INTERVAL_MS (2 s) sends a query to AppConfig.getServerAddress():
 * AppConfig.getMonitorPort() (a broadcast address reaches every server), collects the replies
 * arriving during that interval and then replaces the list with them, so a server that stops
 * answering drops off after one interval. stop ends the thread.
 *
 * Datagram format (big-endian, as java.io.DataOutputStream writes it). Every datagram starts with
 *   int   MAGIC 0x44594E4F ("DYNO")
 *   short type: TYPE_QUERY 1, TYPE_REPLY 2, TYPE_TORPEDO 3
 * Query   (client -> server monitor port, 6 bytes): MAGIC, 1. Nothing else.
 * Reply   (server -> source address and port of the query): MAGIC, 2, then
 *   byte  enabled (1 = enabled, 0 = disabled)
 *   int   number of client connections currently open
 *   int   runtime, seconds since the server started
 *   UTF   server identifier  (short byte count + modified UTF-8, DataOutputStream.writeUTF)
 *   UTF   server version text (same encoding)
 *   The server's IP address is taken from the reply's source address. Datagrams that are too
 *   short, or have the wrong magic or type, are ignored.
 * Torpedo (client -> server monitor port, 6 bytes): MAGIC, 3. The server toggles its enabled
 *   flag (MainFrame sends it only to enabled servers, so in practice it disables the server: a
 *   disabled server still answers queries, with enabled = 0, but stops answering discovery).
 *   No reply is sent.
 */
package au.com.ralrolor.comms;

import au.com.ralrolor.model.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class ServerMonitor
{
	public static final int MAGIC = 0x44594E4F;
	public static final short TYPE_QUERY = 1;
	public static final short TYPE_REPLY = 2;
	public static final short TYPE_TORPEDO = 3;
	public static final int QUERY_INTERVAL_MS = 2000;

	/**
	 * One server's reply. Ordered by IP address, then identifier.
	 */
	public static class ServerMonitorData implements Comparable<ServerMonitorData>
	{
		public String serverIdentifier;
		public String serverIPAddress;
		public String serverVersion;
		public int serverConnections;
		public int serverRuntime;
		public boolean serverEnabled;

		public int compareTo(ServerMonitorData other)
		{
			int c = compareText(serverIPAddress, other.serverIPAddress);
			return (c != 0) ? c : compareText(serverIdentifier, other.serverIdentifier);
		}

		private static int compareText(String a, String b)
		{
			if (a == null)
				return (b == null) ? 0 : -1;
			return (b == null) ? 1 : a.compareTo(b);
		}
	}

	private final ArrayList<ServerMonitorData> serverList = new ArrayList<ServerMonitorData>();
	private volatile boolean running;
	private Thread thread;
	private DatagramSocket socket;

	public synchronized void start()
	{
		if (thread != null)
			return;
		running = true;
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				monitor();
			}
		}, "ServerMonitor");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		running = false;
		if (socket != null)
			socket.close();
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	public ArrayList<ServerMonitorData> getServerListCopy()
	{
		synchronized (serverList)
		{
			return new ArrayList<ServerMonitorData>(serverList);
		}
	}

	/**
	 * Sends the torpedo datagram to the monitor port of the server at ip.
	 */
	public static void torpedoServer(String ip) throws IOException
	{
		byte[] data = header(TYPE_TORPEDO);
		DatagramSocket s = new DatagramSocket();
		try
		{
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), AppConfig.getMonitorPort()));
		}
		finally
		{
			s.close();
		}
	}

	private void monitor()
	{
		try
		{
			DatagramSocket s = new DatagramSocket();
			synchronized (this)
			{
				socket = s;
				if (!running)
					s.close();
			}
			s.setBroadcast(true);
			byte[] query = header(TYPE_QUERY);
			byte[] buffer = new byte[1024];
			while (running)
			{
				ArrayList<ServerMonitorData> found = new ArrayList<ServerMonitorData>();
				try
				{
					InetAddress address = InetAddress.getByName(AppConfig.getServerAddress());
					s.send(new DatagramPacket(query, query.length, address, AppConfig.getMonitorPort()));
				}
				catch (IOException e)
				{
					// Unknown address or no network: the list becomes empty this round.
					if (!running)
						break;
				}
				long deadline = System.currentTimeMillis() + QUERY_INTERVAL_MS;
				long remaining;
				while (running && (remaining = deadline - System.currentTimeMillis()) > 0)
				{
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					try
					{
						s.setSoTimeout((int) remaining);
						s.receive(reply);
					}
					catch (SocketTimeoutException e)
					{
						break;
					}
					ServerMonitorData data = parseReply(reply);
					if (data != null)
						addOrReplace(found, data);
				}
				synchronized (serverList)
				{
					serverList.clear();
					serverList.addAll(found);
				}
			}
		}
		catch (IOException e)
		{
			// The socket was closed by stop, or could not be opened.
			if (running)
				System.out.println("ServerMonitor stopped: " + e.getMessage());
		}
	}

	/**
	 * A server reached twice in one round (for example through broadcast) is listed once.
	 */
	private static void addOrReplace(ArrayList<ServerMonitorData> list, ServerMonitorData data)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).compareTo(data) == 0)
			{
				list.set(i, data);
				return;
			}
		}
		list.add(data);
	}

	private static ServerMonitorData parseReply(DatagramPacket reply)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.getData(), reply.getOffset(), reply.getLength()));
			if (in.readInt() != MAGIC || in.readShort() != TYPE_REPLY)
				return null;
			ServerMonitorData data = new ServerMonitorData();
			data.serverEnabled = in.readByte() != 0;
			data.serverConnections = in.readInt();
			data.serverRuntime = in.readInt();
			data.serverIdentifier = in.readUTF();
			data.serverVersion = in.readUTF();
			data.serverIPAddress = reply.getAddress().getHostAddress();
			return data;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static byte[] header(short type)
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try
		{
			out.writeInt(MAGIC);
			out.writeShort(type);
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}
}
