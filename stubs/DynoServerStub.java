/*
 * Stand-in for the dyno server host, which is not available here. It simulates, on this machine:
 * - UDP discovery on AppConfig.getDiscoveryPort(): a PktDiscoveryPacket gets the 54-byte
 *   PktDiscoveryReplyPacket naming the TCP port (stub.tcpPort, default 21570, 0 = any free port);
 * - UDP server monitor on AppConfig.getMonitorPort(): queries get a reply, a torpedo toggles the
 *   enabled flag (see ServerMonitor); while disabled, discovery is not answered;
 * - TCP connections, one thread each: the producer list read from the producers file (default
 *   stubs/producers.txt, format described there), producer registration, then a data packet every
 *   200 ms: 7-byte PC records for a CalcOutputStream producer, else the CAN frames of the
 *   simulated modules (a Status frame with debug counters from each, EDM EdmInputs and weather
 *   station WeatherData frames besides);
 * - the modules' answers to the client's frames: Ping, FirmwareCtrl versions / CRC16 of the
 *   module's image / upgrade (0x40, 0x50, 0x60; in the bootloader the module sends 0x75 frames
 *   instead of Status; a good end takes the version of the same-content file in the firmware
 *   folder, named as UpgraderFile expects, else the next build), ControlState talk/hush and
 *   debug reset, and the command module's Config get/set/bluetooth/save (ids as PacketController
 *   sends them). Module state is static, so it outlives connections.
 * Run: java -cp target/dynodiag-1.0.jar DynoServerStub [producers file]
 */

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PacketParser;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.comms.PktData;
import au.com.ralrolor.comms.PktDiscoveryPacket;
import au.com.ralrolor.comms.PktDiscoveryReplyPacket;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.comms.PktProducerListHeader;
import au.com.ralrolor.comms.PktRegisterProducer;
import au.com.ralrolor.comms.ServerMonitor;
import au.com.ralrolor.model.AppConfig;

import java.io.*;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynoServerStub {
	private static final int TICK_MS = 200;
	private static final String IDENTIFICATION = "DynoServerStub";
	private static final String VERSION_TEXT = "stub 1.0";
	private static final DynoModule[] DYNO_MODULES = { DynoModule.CommsBox, DynoModule.PitMaster, DynoModule.EDM,
			DynoModule.CmdModule, DynoModule.WeatherStation, DynoModule.PitSlave, DynoModule.BedController };

	private static final Map<DynoModule, Module> MODULES = new HashMap<DynoModule, Module>();
	private static final ArrayList<PktProducerData> PRODUCERS = new ArrayList<PktProducerData>();
	/** Command module configuration: parameter id (see PacketController) -> 16-bit value. */
	private static final Map<Integer, Integer> CONFIG = new HashMap<Integer, Integer>();
	private static final int[] BLUETOOTH = { 0x00, 0x1B, 0xDC, 0x0F, 0x3A, 0x51 };
	private static final AtomicInteger connections = new AtomicInteger();
	private static final long START = System.currentTimeMillis();
	private static final Random RANDOM = new Random();
	private static volatile boolean enabled = true;
	private static int tcpPort;

	public static void main(String[] args) throws IOException {
		readProducers(args.length > 0 ? args[0] : "stubs/producers.txt");
		DynoModule[] ids = { DynoModule.CommsBox, DynoModule.PitMaster, DynoModule.EDM, DynoModule.CmdModule,
				DynoModule.WeatherStation, DynoModule.PitSlave, DynoModule.BedController, DynoModule.ECU };
		int[][] versions = { { 2, 1, 3 }, { 1, 4, 0 }, { 1, 2, 7 }, { 2, 0, 1 }, { 1, 0, 4 }, { 1, 4, 0 }, { 1, 1, 2 }, { 3, 0, 0 } };
		for (int i = 0; i < ids.length; i++)
			MODULES.put(ids[i], new Module(ids[i], versions[i][0], versions[i][1], versions[i][2]));
		int[][] config = { { 200, 3 }, { 201, 2500 }, { 202, 1550 }, { 203, 12000 }, { 204, 0 }, { 205, 0 }, { 207, 21800 }, { 208, 0 } };
		for (int[] c : config)
			CONFIG.put(c[0], c[1]);

		ServerSocket server = new ServerSocket(AppConfig.getIntProperty("stub.tcpPort", 21570));
		tcpPort = server.getLocalPort();
		startUdp(new DatagramSocket(AppConfig.getDiscoveryPort()), false);
		startUdp(new DatagramSocket(AppConfig.getMonitorPort()), true);
		System.out.println(IDENTIFICATION + ": discovery UDP " + AppConfig.getDiscoveryPort() + ", monitor UDP "
				+ AppConfig.getMonitorPort() + ", TCP " + tcpPort + ", " + PRODUCERS.size() + " producers");
		while (true) {
			final Socket socket = server.accept();
			new Thread(new Connection(socket), "Connection " + socket.getRemoteSocketAddress()).start();
		}
	}

	private static void readProducers(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+", 6);
				byte[] id = new byte[12];
				id[0] = (byte) Integer.parseInt(f[1]);
				byte[] serial = f[2].getBytes("US-ASCII");
				System.arraycopy(serial, 0, id, 1, Math.min(8, serial.length));
				id[10] = (byte) Integer.parseInt(f[3]);
				byte[] identifier = new byte[32];
				byte[] text = (f.length > 5 ? f[5] : "").getBytes("US-ASCII");
				System.arraycopy(text, 0, identifier, 0, Math.min(32, text.length));
				PktProducerData p = new PktProducerData();
				p.setHandle(Short.parseShort(f[0]));
				p.setLength((short) id.length);
				p.setID(id);
				p.setIdentifier(identifier);
				p.setHasController((byte) Integer.parseInt(f[4]));
				PRODUCERS.add(p);
			}
		} finally {
			reader.close();
		}
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void startUdp(final DatagramSocket socket, final boolean monitor) {
		daemon(new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024];
				while (true) {
					DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(pkt);
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(pkt.getData(), 0, pkt.getLength()));
						byte[] reply = monitor ? monitorReply(in) : discoveryReply(in);
						if (reply != null)
							socket.send(new DatagramPacket(reply, reply.length, pkt.getSocketAddress()));
					} catch (IOException e) {
						// a short or broken datagram is ignored
					}
				}
			}
		}, monitor ? "Monitor" : "Discovery");
	}

	private static byte[] discoveryReply(DataInputStream in) throws IOException {
		byte[] sync = new byte[14];
		in.readFully(sync);
		if (!PktDiscoveryPacket.SYNC_STRING.equals(new String(sync, "US-ASCII").trim())
				|| in.readInt() != PktDiscoveryPacket.COMMAND || !enabled)
			return null;
		PktDiscoveryReplyPacket reply = new PktDiscoveryReplyPacket();
		reply.setSyncString(PktDiscoveryPacket.SYNC_STRING);
		reply.setCommand(PktDiscoveryReplyPacket.COMMAND);
		reply.setVersion(PktDiscoveryPacket.VERSION);
		reply.setIdentification(IDENTIFICATION);
		reply.setPortNo(tcpPort);
		return reply.toStream();
	}

	private static byte[] monitorReply(DataInputStream in) throws IOException {
		if (in.readInt() != ServerMonitor.MAGIC)
			return null;
		short type = in.readShort();
		if (type == ServerMonitor.TYPE_TORPEDO) {
			enabled = !enabled;
			System.out.println("Torpedo: server " + (enabled ? "enabled" : "disabled"));
		}
		if (type != ServerMonitor.TYPE_QUERY)
			return null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeInt(ServerMonitor.MAGIC);
		out.writeShort(ServerMonitor.TYPE_REPLY);
		out.writeByte(enabled ? 1 : 0);
		out.writeInt(connections.get());
		out.writeInt((int) ((System.currentTimeMillis() - START) / 1000));
		out.writeUTF(IDENTIFICATION);
		out.writeUTF(VERSION_TEXT);
		return buf.toByteArray();
	}

	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	static PktCAN frame(DynoModule source, DynoCmd cmd, int... payload) {
		PktCAN pkt = new PktCAN();
		pkt.setId(source, DynoModule.SupportApp);
		pkt.setCommand(cmd);
		for (int i = 0; i < payload.length; i++)
			pkt.setPayloadByIndex(i, payload[i]);
		return pkt;
	}

	/**
	 * One simulated module. Everything is guarded by the object's lock, as all connections share it.
	 */
	static class Module {
		final DynoModule id;
		int major, minor, build;
		byte[] image;
		final int[] counters = new int[6];
		/** The image being received; non-null while the module runs its bootloader. */
		byte[] upgrade;

		Module(DynoModule id, int major, int minor, int build) {
			this.id = id;
			this.major = major;
			this.minor = minor;
			this.build = build;
			image = new byte[2048 + 256 * id.moduleId()];
			new Random(id.moduleId()).nextBytes(image);
		}

		synchronized void tick(List<PktCAN> out) {
			if (upgrade != null) {
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0x75));
				return;
			}
			counters[0] = (counters[0] + 1) & 0xFF;	// status frames sent
			if (RANDOM.nextInt(40) == 0)
				counters[2] = (counters[2] + 1) & 0xFF;	// bus errors
			if (RANDOM.nextInt(150) == 0)
				counters[3] = (counters[3] + 1) & 0xFF;	// buffer overruns
			out.add(frame(id, DynoCmd.Status, counters));
			if (id == DynoModule.EDM)
				out.add(frame(id, DynoCmd.EdmInputs, RANDOM.nextInt(4), 0, 0, 0x80));
			else if (id == DynoModule.WeatherStation) {
				int pressure = 1008 + RANDOM.nextInt(10);	// hPa
				out.add(frame(id, DynoCmd.WeatherData, 18 + RANDOM.nextInt(5), 0x80 | (40 + RANDOM.nextInt(20)),
						pressure >> 8, pressure & 0xFF));
			}
		}

		synchronized void handle(PktCAN req, List<PktCAN> out) {
			counters[1] = (counters[1] + 1) & 0xFF;	// frames received
			int sub = req.getPayloadByIndex(0);
			if (req.getCommand() == DynoCmd.FirmwareCtrl)
				firmware(req, sub, out);
			else if (upgrade != null)
				return;	// the bootloader answers only FirmwareCtrl frames
			else if (req.getCommand() == DynoCmd.Ping)
				out.add(frame(id, DynoCmd.Ping));
			else if (req.getCommand() == DynoCmd.ControlState && sub == 0x70) {
				Arrays.fill(counters, 0);
				out.add(frame(id, DynoCmd.ControlState, 0x70));
			} else if (req.getCommand() == DynoCmd.Config && id == DynoModule.CmdModule)
				config(req, sub, out);
		}

		private void firmware(PktCAN req, int sub, List<PktCAN> out) {
			int p1 = req.getPayloadByIndex(1), p2 = req.getPayloadByIndex(2);
			if (sub == 0x20)
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0x20, major, minor, build));
			else if (sub == 0x30) {
				int crc = crc16(image);
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0x30, crc >> 8, crc & 0xFF));
			} else if (sub == 0xC0)
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0xC0, 1, 3));
			else if (sub == 0x40) {
				int size = (p1 << 24) | (p2 << 16) | (req.getPayloadByIndex(3) << 8) | req.getPayloadByIndex(4);
				boolean ok = size > 0 && size <= 3 * 0x10000;
				if (ok)
					upgrade = new byte[size];
				System.out.println(id + ": upgrade start, " + size + " bytes" + (ok ? "" : " refused"));
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0x40, ok ? 0 : 1));
			} else if (sub == 0x50 && upgrade != null) {
				int offset = ((p1 << 8) | p2) * 3;
				for (int i = 0; i < 3 && offset + i < upgrade.length; i++)
					upgrade[offset + i] = (byte) req.getPayloadByIndex(3 + i);
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0x50, p1, p2));
			} else if (sub == 0x60 && upgrade != null) {
				boolean ok = crc16(upgrade) == ((p1 << 8) | p2);
				if (ok) {
					image = upgrade;
					upgrade = null;
					takeVersion();
				}
				System.out.println(id + ": upgrade end, " + (ok ? "now " + major + "." + minor + "." + build : "CRC wrong"));
				out.add(frame(id, DynoCmd.FirmwareCtrl, 0x60, ok ? 0 : 1));
			}
		}

		/**
		 * The version of the firmware file with the same content (see UpgraderFile for the names),
		 * else the next build number.
		 */
		private void takeVersion() {
			String label = DynoModule.getIDStringFromIndex(id.moduleId());
			File[] files = new File(AppConfig.getFirmwareFirmwarePath()).listFiles();
			Pattern pattern = Pattern.compile(Pattern.quote("" + label) + "_(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(\\..*)?");
			for (int i = 0; label != null && files != null && i < files.length; i++) {
				Matcher m = pattern.matcher(files[i].getName());
				try {
					if (m.matches() && Arrays.equals(image, Files.readAllBytes(files[i].toPath()))) {
						major = Integer.parseInt(m.group(1));
						minor = Integer.parseInt(m.group(2));
						build = Integer.parseInt(m.group(3));
						return;
					}
				} catch (IOException e) {
					// unreadable file: not this one
				}
			}
			build = (build + 1) & 0xFF;
		}

		private void config(PktCAN req, int sub, List<PktCAN> out) {
			int p1 = req.getPayloadByIndex(1);
			synchronized (CONFIG) {
				if (sub == 0x02)
					CONFIG.put(p1, req.getPayloadByIndex(2) | (req.getPayloadByIndex(3) << 8));
				if (sub == 0x01 || sub == 0x02) {
					Integer value = CONFIG.get(p1);
					int v = (value == null) ? 0 : value;
					out.add(frame(id, DynoCmd.Config, sub, p1, v & 0xFF, (v >> 8) & 0xFF));
				} else if (sub == 0x03) {
					// part 0 / 1 reads the last / first three address bytes; 0x10 / 0x11 sets them
					// from payload[2..4] first
					int base = ((p1 & 1) == 0) ? 3 : 0;
					if ((p1 & 0x10) != 0)
						for (int i = 0; i < 3; i++)
							BLUETOOTH[base + i] = req.getPayloadByIndex(2 + i);
					out.add(frame(id, DynoCmd.Config, 0x03, BLUETOOTH[base], BLUETOOTH[base + 1], BLUETOOTH[base + 2]));
				} else if (sub == 0x04)
					out.add(frame(id, DynoCmd.Config, 0x04));
			}
		}
	}

	/**
	 * One client connection: requests are read and answered on its thread; after a registration
	 * a second thread streams the producer's data every TICK_MS.
	 */
	static class Connection implements Runnable {
		private final Socket socket;
		private DataOutputStream out;
		private volatile boolean talking = true;
		private volatile boolean open = true;
		private volatile List<Module> modules = modules(DYNO_MODULES);
		private PktProducerData producer;

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			connections.incrementAndGet();
			System.out.println("Connection from " + socket.getRemoteSocketAddress());
			try {
				out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					in.mark(8);
					short length = in.readShort();
					int command = in.readInt();
					if (command == PktData.DATA_COMMAND) {
						in.reset();
						PktData data = PacketParser.getDataPacket(in);
						if (data == null)
							break;
						for (PktCAN pkt : PacketParser.getCANPacket(data))
							handle(pkt);
						continue;
					}
					byte[] body = new byte[Math.max(0, length - 6)];
					in.readFully(body);
					if (command == 1)
						sendProducerList();
					else if (command == PktRegisterProducer.COMMAND)
						register(new DataInputStream(new ByteArrayInputStream(body)));
					else
						System.out.println("Unknown request command " + command);
				}
			} catch (IOException e) {
				// the client closed the connection
			} finally {
				open = false;
				connections.decrementAndGet();
				try {
					socket.close();
				} catch (IOException e) {
					e.toString();
				}
				System.out.println("Connection from " + socket.getRemoteSocketAddress() + " closed");
			}
		}

		private static List<Module> modules(DynoModule... ids) {
			List<Module> list = new ArrayList<Module>();
			for (DynoModule id : ids)
				list.add(MODULES.get(id));
			return list;
		}

		private void write(byte[] data) throws IOException {
			synchronized (out) {
				out.write(data);
				out.flush();
			}
		}

		private void sendProducerList() throws IOException {
			PktProducerListHeader header = new PktProducerListHeader();
			int length = PktProducerListHeader.minSize();
			for (PktProducerData p : PRODUCERS)
				length += p.size();
			header.setLength((short) length);
			header.setCommand(1);
			header.setNoOfProducer((short) PRODUCERS.size());
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(header.toStream());
			for (PktProducerData p : PRODUCERS)
				all.write(p.toStream());
			write(all.toByteArray());
		}

		private static PktProducerData find(short handle) {
			for (PktProducerData p : PRODUCERS)
				if (p.getHandle() == handle)
					return p;
			return null;
		}

		private void register(DataInputStream in) throws IOException {
			in.readShort();	// version
			short handle = in.readShort();
			in.readByte();	// connect mode
			short[] handles = new short[1 + in.readShort()];
			handles[0] = handle;
			for (int i = 1; i < handles.length; i++)
				handles[i] = in.readShort();

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream reply = new DataOutputStream(buf);
			reply.writeShort(10 + 3 * handles.length);
			reply.writeInt(PktRegisterProducer.COMMAND);
			reply.writeShort(PktRegisterProducer.VERSION);
			reply.writeShort(handles.length);
			for (short h : handles) {
				reply.writeShort(h);
				reply.writeByte(find(h) != null ? 0 : 1);
			}
			write(buf.toByteArray());

			PktProducerData p = find(handle);
			System.out.println("Register producer " + handle + (p == null ? " (unknown)" : ": " + p));
			if (p == null || producer != null)
				return;
			producer = p;
			PktProducerData.ProducerType type = p.getProducerType();
			if (type == PktProducerData.ProducerType.CalcOutputStream)
				modules = modules();
			else if (type == PktProducerData.ProducerType.ECU || type == PktProducerData.ProducerType.OldECU)
				modules = modules(DynoModule.ECU);
			else if (type == PktProducerData.ProducerType.WSTN)
				modules = modules(DynoModule.WeatherStation);
			daemon(new Runnable() {
				public void run() {
					stream();
				}
			}, "Stream " + handle);
		}

		private void stream() {
			boolean pc = producer.getProducerType() == PktProducerData.ProducerType.CalcOutputStream;
			int sequence = 0;
			try {
				while (open) {
					Thread.sleep(TICK_MS);
					ByteArrayOutputStream payload = new ByteArrayOutputStream();
					if (pc) {
						// channel, int value (speed, power, torque x10, rpm), short sequence
						double t = (System.currentTimeMillis() - START) / 1000.0;
						int[] values = { (int) (800 + 400 * Math.sin(t / 5)), (int) (1200 + 600 * Math.sin(t / 5)),
								(int) (3500 + 500 * Math.cos(t / 7)), (int) (4000 + 2000 * Math.sin(t / 5)) };
						DataOutputStream rec = new DataOutputStream(payload);
						for (int ch = 0; ch < values.length; ch++) {
							rec.writeByte(ch + 1);
							rec.writeInt(values[ch]);
							rec.writeShort(sequence);
						}
						sequence = (sequence + 1) & 0xFFFF;
					} else if (talking) {
						List<PktCAN> frames = new ArrayList<PktCAN>();
						for (Module m : modules)
							m.tick(frames);
						for (PktCAN f : frames)
							payload.write(f.toStream());
					}
					if (payload.size() > 0)
						write(new PktData(payload.toByteArray()).toStream());
				}
			} catch (Exception e) {
				open = false;
			}
		}

		private void handle(PktCAN pkt) throws IOException {
			if (pkt.getCommand() == DynoCmd.ControlState && pkt.getPayloadByIndex(0) == 0x30)
				talking = pkt.getPayloadByIndex(2) != 0x55;
			List<PktCAN> replies = new ArrayList<PktCAN>();
			for (Module m : modules)
				if (pkt.getDestination() == DynoModule.All || pkt.getDestination() == m.id)
					m.handle(pkt, replies);
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			for (PktCAN r : replies)
				payload.write(r.toStream());
			if (payload.size() > 0)
				write(new PktData(payload.toByteArray()).toStream());
		}
	}
}
