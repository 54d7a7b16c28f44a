/*
 * Exercises the client model against the stub server, which is started once for the class. The
 * tests cover discovery and producer listing, packet parsing of split input, data that arrives
 * right after registration, and the server monitor. They also cover debug-counter reset, the
 * packet log, comms-lost notice, producer matching, module monitoring, the status report, module
 * and PDA firmware upgrades, a command module configuration round trip, the command line and
 * logon. Tests that connect keep the connection in svrCon so the After method disconnects it. Much
 * of the polled state is static and shared between tests.
 */
package au.com.ralrolor.model;

import static au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.config_Bluetooth;
import static au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.config_DynoType;
import static au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.config_FeatureLevel;
import static au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.config_RollerDiameter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.com.ralrolor.authorisation.UserCredential;
import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PacketParser;
import au.com.ralrolor.comms.PktData;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.comms.PktRegisterProducer;
import au.com.ralrolor.comms.ServerMonitor;
import au.com.ralrolor.firmware.ConfiguratorStates_CommandModulePDA.DynoTypes;
import au.com.ralrolor.firmware.FirmwareConfigurator;
import au.com.ralrolor.firmware.FirmwarePDA;
import au.com.ralrolor.firmware.FirmwareStates;
import au.com.ralrolor.firmware.PacketInterface;
import au.com.ralrolor.gui.DlgConfigureFirmware;
import au.com.ralrolor.gui.DlgConfigureFirmwareCommandModulePDA;
import au.com.ralrolor.gui.ModuleStatusReportBuilder;
import au.com.ralrolor.gui.PacketHandlerFactory;
import au.com.ralrolor.gui.PropertiesEDMModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's jobs against the dyno server stand-in.
 */
public class DiagModelTest {

	private static final String DYNO = "DIGITAL DY000101 2WD";
	/**
	 * Bluetooth value that counts as not read: awaitRead waits past it, and the configuration test
	 * waits for it again after the writes, when the values are cleared to their defaults.
	 */
	private static final String NO_BLUETOOTH = "00:00:00:00:00:00";
	private DiagModel model;
	private DynoServerConnection svrCon;

	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	@After
	public void disconnect() throws Exception {
		// Null when the test never connected or disconnected by itself, so no second disconnect is
		// sent.
		if (svrCon != null)
			new CmdDisconnect(model, svrCon).execute();
	}

	private void connect() throws Exception {
		connect(null);
	}

	private void connect(CommsLostNotify commsLostNotify) throws Exception {
		// A fresh model for each connection; commsLostNotify may be null when the test does not
		// watch for loss.
		model = new DiagModel(commsLostNotify);
		assertTrue(new CmdRetreiveProducers(model).execute());
		// With a String, findProducer returns the matching producer, which is the one connected.
		CmdConnectProducer cmd = new CmdConnectProducer(model, DiagModel.findProducer(model.getProducers(), DYNO));
		assertTrue(cmd.execute());
		svrCon = cmd.getServerConnenction();
	}

	@Test
	public void discoversServerListsProducersAndStreamsCanFrames() throws Exception {
		DiagModel discovering = new DiagModel(null);
		// Found through UDP discovery; the stub server's producer file must list five producers,
		// and two of them must belong to this dyno (checked below).
		DynoServerConnection con = discovering.discoverServer();
		ArrayList<PktProducerData> producers = new ArrayList<PktProducerData>();
		assertTrue(con.getAllProducer(producers));
		assertEquals(5, producers.size());
		con.disconnect();

		connect();
		assertEquals(2, model.getDynoProducers().size());
		// offer on a full queue of 100 drops the batch rather than blocking the listener's thread.
		final BlockingQueue<Object> batches = new ArrayBlockingQueue<Object>(100);
		model.addCanPacketListener(new CanPacketListener() {
			@Override
			public void update(Observable o, Object arg) {
				batches.offer(arg);
			}
		});
		// Waits at most 5 s for the first CAN batch after connecting.
		assertNotNull(batches.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void parserReadsRecordAndPacketsSplitAcrossSegments() throws Exception {
		PktProducerData record = new PktProducerData();
		record.setLength((short) DYNO.length());
		record.setID(DYNO.getBytes());
		record.setIdentifier(Arrays.copyOf("DynoServerStub".getBytes(), 32));
		byte[] frames = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(record.toStream());
		all.write(new PktData().toStream());
		all.write(new PktData(frames).toStream());
		// b holds the producer record, then a data packet with an empty payload, then one with the
		// 16-byte payload.
		byte[] b = all.toByteArray();
		// cut inside the ID and inside the last payload, as TCP segments may
		DataInputStream in = new DataInputStream(new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(b, 0, 10),
				new ByteArrayInputStream(b, 10, b.length - 22)), new ByteArrayInputStream(b, b.length - 12, 12)));
		// SequenceInputStream returns bytes from one segment per read, so the parser must keep
		// reading until a field is complete; the parsed record must compare equal field by field.
		assertTrue(record.compare(PacketParser.getProducerData(in)));
		// The empty data packet must parse to a zero-length payload rather than be skipped.
		assertEquals(0, PacketParser.getDataPacket(in).getPayload().length);
		assertArrayEquals(frames, PacketParser.getDataPacket(in).getPayload());
	}

	@Test
	public void registrationKeepsDataSentRightAfterTheResponse() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream(buf);
		// A 13-byte reply: length 2, command 4, version 2, count 2, handle 2, status 1, here for a
		// single handle 0 with status 0.
		reply.writeShort(13);
		reply.writeInt(PktRegisterProducer.COMMAND);
		reply.writeShort(PktRegisterProducer.VERSION);
		reply.writeShort(1);
		reply.writeShort(0);
		reply.writeByte(0);
		byte[] frame = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// The data packet goes into the same buffer, so it reaches the client together with the
		// registration reply.
		reply.write(new PktData(frame).toStream());
		final byte[] sent = buf.toByteArray();
		// Port 0 lets the system choose a free port, which the client reads back through
		// getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					s.getOutputStream().write(sent);
					// Drains the client's bytes until it closes, which keeps this side open
					// meanwhile.
					while (s.getInputStream().read() >= 0)
						;
					s.close();
				} catch (IOException e) {
					e.toString();
				}
			}
		}.start();
		DynoServerConnection con = new DynoServerConnection("localhost", server.getLocalPort());
		assertTrue(con.register(new PktProducerData()));
		// register must leave the bytes after its reply in the connection's stream, so the data
		// packet is read here intact.
		assertArrayEquals(frame, PacketParser.getDataPacket(con.getInputStream()).getPayload());
		con.disconnect();
		server.close();
	}

	/** Waits for the monitor's list to hold the stand-in with the given enabled flag. */
	private static ServerMonitor.ServerMonitorData awaitServer(ServerMonitor monitor, boolean enabled) throws InterruptedException {
		// At most 80 rounds at 100 ms, about 8 s; null means no listed server reached the wanted
		// flag.
		for (int i = 0; i < 80; i++) {
			for (ServerMonitor.ServerMonitorData server : monitor.getServerListCopy())
				if (server.serverEnabled == enabled)
					return server;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void serverMonitorListsTheServerAndTorpedoTogglesIt() throws Exception {
		ServerMonitor monitor = new ServerMonitor();
		monitor.start();
		try {
			ServerMonitor.ServerMonitorData server = awaitServer(monitor, true);
			assertEquals("DynoServerStub", server.serverIdentifier);
			// In the stub server each torpedo toggles the enabled flag, so the first disables it
			// and the second restores it.
			ServerMonitor.torpedoServer(server.serverIPAddress);
			assertNotNull(awaitServer(monitor, false));
			ServerMonitor.torpedoServer(server.serverIPAddress);
			assertNotNull(awaitServer(monitor, true));
		} finally {
			// Stopped in finally so the monitor does not keep running after a failure.
			monitor.stop();
		}
	}

	/** Also checks that the packets sent and received are logged, with time and bytes. */
	@Test
	public void resetDebugInfoRestartsTheModulesCountersAndPacketsAreLogged() throws Exception {
		File log = new File(AppConfig.getPacketLogFileName());
		// The log may already hold earlier entries; only the bytes appended after this length are
		// checked.
		long start = log.length();
		connect();
		// In the stub server counter 0 counts the status frames the EDM sends, one per 200 ms
		// tick, so it passes 2 after about three ticks.
		PacketHandler.DebugInfo info = PacketHandlerFactory.getEDMHandler(new PropertiesEDMModel(), model).getDebugInfo();
		for (int i = 0; i < 50 && info.getCounter(0) <= 2; i++)
			Thread.sleep(100);
		assertTrue(info.getCounter(0) > 2);
		assertTrue(new CmdResetDebugInfo(model, DynoModule.EDM).execute());
		// Waits at most 2 s for the counter to drop; 2 or below is accepted because status frames
		// keep counting up right after the reset.
		for (int i = 0; i < 20 && info.getCounter(0) > 2; i++)
			Thread.sleep(100);
		// Reset before asserting so the factory's handlers are cleared even when the assertion
		// fails.
		PacketHandlerFactory.reset();
		assertTrue(info.getCounter(0) <= 2);

		RandomAccessFile file = new RandomAccessFile(log, "r");
		byte[] logged = new byte[(int) (file.length() - start)];
		file.seek(start);
		file.readFully(logged);
		file.close();
		// A timestamp in the form yyyy-MM-dd HH:mm:ss.SSS.
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";
		// (?s) lets .* span lines; at least one TX line and one RX line must hold a timestamp and
		// one or more upper-case hex bytes.
		assertTrue(new String(logged).matches("(?s).*" + time + " TX( [0-9A-F]{2})+\\n.*"));
		assertTrue(new String(logged).matches("(?s).*" + time + " RX( [0-9A-F]{2})+\\n.*"));
	}

	@Test
	public void disconnectTellsTheApplicationThatCommsEnded() throws Exception {
		final BlockingQueue<DynoServerConnection> lost = new ArrayBlockingQueue<DynoServerConnection>(10);
		connect(new CommsLostNotify() {
			public void commsLost(DynoServerConnection dynoServerConnection) {
				lost.offer(dynoServerConnection);
			}
		});
		DynoServerConnection con = svrCon;
		svrCon = null;	// disconnected here rather than after the test
		assertTrue(new CmdDisconnect(model, con).execute());
		// The callback must receive the disconnected connection within 5 s.
		assertEquals(con, lost.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void findProducerMatchesOnlyTheSameProducer() throws Exception {
		DiagModel discovering = new DiagModel(null);
		assertTrue(new CmdRetreiveProducers(discovering).execute());
		ArrayList<PktProducerData> producers = discovering.getProducers();
		PktProducerData first = producers.get(0);
		// The overload taking a producer returns a boolean; the one taking an ID string returns
		// the producer itself.
		assertTrue(DiagModel.findProducer(producers, first));
		assertEquals(first, DiagModel.findProducer(producers, first.getIDasString()));
		// Every field is copied from the first producer except the ID, which comes from the
		// second, so a mismatch here comes from the ID alone.
		PktProducerData other = new PktProducerData();
		other.setHandle(first.getHandle());
		other.setLength(first.getLength());
		other.setID(producers.get(1).getID());
		other.setIdentifier(first.getIdentifier());
		assertFalse(DiagModel.findProducer(producers, other));
	}

	@Test
	public void moduleMonitorReportsTalkingModuleConnected() throws Exception {
		connect();
		final BlockingQueue<ModuleStateObserver.State> states = new ArrayBlockingQueue<ModuleStateObserver.State>(100);
		// The observer sees each state change with the node data given here; the first one
		// reported within 5 s must be connected.
		model.addDynoModuleMonitor(new DynoModuleMonitor(DynoModule.EDM, 500, "node", new ModuleStateObserver() {
			public void stateChanged(State state, DynoModule dynoModule, Object nodeData) {
				states.offer(state);
			}
		}));
		assertEquals(ModuleStateObserver.State.connected, states.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void statusReportShowsVersionsReadFromModules() throws Exception {
		connect();
		Thread.sleep(3000); // one full DeviceStatus request cycle
		ModuleStatusReportBuilder builder = new ModuleStatusReportBuilder(null, model, null);
		// buildReport writes a file, deleted at once; the report text is the assertion message, so
		// a failure shows it.
		assertTrue(builder.buildReport());
		assertTrue(builder.getFile().delete());
		// 1.2.7 is the EDM version that the stub server's modules report.
		assertTrue(builder.getReport(), builder.getReport().contains("EDM\n  Firmware version: 1.2.7"));
	}

	@Test
	public void commandLineUpgradeSendsFirmwareToModule() throws Exception {
		// A zero-filled 2000-byte image named for version 2.2.0 of the comms box, in the firmware
		// folder that doUpgrade reads.
		File file = new File(AppConfig.getFirmwareFirmwarePath(), "Comms_2.2.0.bin");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[2000]);
		out.close();
		try {
			// The handler gets its own fresh model and connects by the dyno's ID string.
			assertTrue(new FirmwareUpgradeHandler(new DiagModel(null)).doUpgrade(DYNO, DynoModule.CommsBox));
		} finally {
			// Deleted in finally so the image cannot change the full-upgrade tests.
			file.delete();
		}
	}

	/** Without -m each module with a firmware file is upgraded and the others are skipped. */
	@Test
	public void fullUpgradeSkipsModulesWithoutFirmware() throws Exception {
		File dir = new File(AppConfig.getFirmwareFirmwarePath());
		dir.mkdirs();
		// Only the comms box and EDM get images; with no module given, doUpgrade must succeed
		// while the other modules are skipped.
		File[] files = { new File(dir, "Comms_2.2.0.bin"), new File(dir, "EDM_1.3.0.bin") };
		try {
			for (File file : files)
				Files.write(file.toPath(), new byte[2000]);
			assertTrue(new FirmwareUpgradeHandler(new DiagModel(null)).doUpgrade(DYNO, null));
		} finally {
			for (File file : files)
				file.delete();
		}
	}

	/** The comms box is held in its bootloader, so it is not back before the second module. */
	@Test
	public void fullUpgradeFailsWhenTheCommsBoxDoesNotReconnect() throws Exception {
		connect();
		PktCAN frame = new PktCAN();
		// Sent from this connection straight to the comms box, ahead of the handler's own
		// connection.
		frame.setId(DynoModule.SupportApp, DynoModule.CommsBox);
		frame.setCommand(DynoCmd.FirmwareCtrl);
		// The stub server reads the size big-endian from payload bytes 1 to 4; bytes 1 to 3 stay 0
		// and byte 4 is 3, so the size is 3.
		frame.setPayloadByIndex(0, 0x40);	// upgrade start of a three-byte image
		frame.setPayloadByIndex(4, 3);
		model.getPacketWriter().writeCan(frame);
		try {
			// The upgrade handler runs on a new model and connection and must report failure while
			// the comms box stays in its bootloader.
			assertFalse(new FirmwareUpgradeHandler(new DiagModel(null)).doUpgrade(DYNO, null));
		} finally {
			// No data frame was sent, so the module's three-byte buffer is still all zero and this
			// CRC matches it.
			int crc = CmdFirmwareUpgrade.crc16(new byte[3]);
			frame.setPayloadByIndex(0, 0x60);	// its end, which brings the comms box back
			// High byte in payload 1 and low byte in payload 2, which the stub server joins as (p1
			// << 8) | p2.
			frame.setPayloadByIndex(1, crc >> 8);
			frame.setPayloadByIndex(2, crc & 0xFF);
			model.getPacketWriter().writeCan(frame);
		}
	}

	/** The copy tool stand-in prints a banner line, then ok on its tenth run and Failed on every other. */
	@Test
	public void pdaUpgradeWhoseCopiesKeepFailingEndsAndSaysSo() throws Exception {
		File bin = new File(Files.createTempDirectory("bin").toFile(), "b");
		File tool = new File(bin.getPath() + "\\cecopy.exe");
		FileOutputStream out = new FileOutputStream(tool);
		// The script appends its third argument to a log next to itself, so the test can later see
		// which file was being copied.
		out.write("#!/bin/sh\necho \"$3\" >> \"$0.log\"\necho CECopy\n[ $(wc -l < \"$0.log\") -eq 10 ] && echo ok || echo Failed\n".getBytes());
		out.close();
		tool.setExecutable(true);
		// AppConfig keeps its settings in a private static Properties field, reached here by
		// reflection.
		Field field = AppConfig.class.getDeclaredField("properties");
		field.setAccessible(true);
		AppConfig.getFirmwareBinPath();
		Properties properties = (Properties) field.get(null);
		// setProperty returns the previous value, which is put back in finally so later tests see
		// the original path.
		Object binPath = properties.setProperty("firmware.binPath", bin.getPath());
		FirmwarePDA pda = new FirmwarePDA("PDA CommandModule_2.0.2.exe");
		try {
			pda.start();
			// At most 300 joins of 100 ms, about 30 s, for the upgrade thread to give up.
			for (int i = 0; i < 300 && pda.isAlive(); i++) {
				pda.interrupt();	// cuts the upgrade's pauses short
				pda.join(100);
			}
		} finally {
			properties.put("firmware.binPath", binPath);
		}
		assertFalse(pda.isAlive());
		// The copied names must include CommandModule.exe.
		assertTrue(new String(Files.readAllBytes(new File(tool.getPath() + ".log").toPath())).contains("CommandModule.exe"));
		assertEquals("Upgrade Failed.", pda.getStatus());
	}

	@Test
	public void pdaProgressPolledWhileNothingIsCopiedStaysIncomplete() {
		FirmwarePDA pda = new FirmwarePDA("PDA CommandModule_2.0.2.exe");
		// A thousand polls with nothing copied must not move the status past the transfer stage.
		for (int i = 0; i < 1000; i++)
			pda.getPercentCompleted();
		assertEquals("Transferring data ...", pda.getStatus());
	}

	/** Opens the configuration dialog the way MainFrame.configureModule does, on its own thread. */
	private Thread configure() {
		// openModal runs on this separate thread, so the caller can poll and close the dialog and
		// then join the thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				new DlgConfigureFirmware(null, DynoModule.CmdModule).openModal();
			}
		});
		t.start();
		return t;
	}

	/** Waits until the read cycle has brought the Bluetooth address from the module. */
	private static void awaitRead() throws InterruptedException {
		// At most 200 rounds at 50 ms, about 10 s; both null and the all-zero address count as not
		// yet read.
		for (int i = 0; i < 200 && (config_Bluetooth == null || config_Bluetooth.equals(NO_BLUETOOTH)); i++)
			Thread.sleep(50);
		assertFalse(config_Bluetooth == null || config_Bluetooth.equals(NO_BLUETOOTH));
	}

	@Test
	public void commandModuleSettingAppliedIsReadBack() throws Exception {
		connect();
		model.setFirmwareMode(true);
		// Writes configuration frames to this connection; as a CAN listener it also receives the
		// command module's replies.
		PacketInterface hnd = PacketInterface.getPacketInterface(new FirmwareConfigurator(DynoModule.CmdModule, svrCon.getOutputStream(), 2));
		model.addCanPacketListener(hnd);
		// Cleared before opening, so an address left from an earlier read does not count as this
		// one.
		config_Bluetooth = null;
		Thread dialog = configure();
		awaitRead();
		Thread.sleep(300);
		config_FeatureLevel = config_FeatureLevel + 1;
		// Kept to compare with the feature level read back in the second dialog.
		int written = config_FeatureLevel;
		config_RollerDiameter = 405.0;
		FirmwareStates.changeDetected = true;
		Thread.sleep(300);
		// Changes are marked first and then applied.
		FirmwareStates.applyButtonPressed = true;
		// after the writes the machine starts over, clearing the values to their defaults
		for (int i = 0; i < 200 && !NO_BLUETOOTH.equals(config_Bluetooth); i++)
			Thread.sleep(50);
		DlgConfigureFirmwareCommandModulePDA.close();
		dialog.join(5000);

		// The second opening reads the values back from the module into the same static fields.
		config_Bluetooth = null;
		dialog = configure();
		awaitRead();
		DlgConfigureFirmwareCommandModulePDA.close();
		dialog.join(5000);
		// Cleanup comes before the assertions, so a failed assertion still leaves firmware mode
		// off and the listener removed.
		hnd.stop();
		model.removeCanPacketListener(hnd);
		model.setFirmwareMode(false);
		// Feature level and roller diameter must match what was written; the dyno type read back
		// must be MCY.
		assertEquals(written, config_FeatureLevel);
		assertEquals(405.0, config_RollerDiameter, 0.001);
		assertEquals(DynoTypes.MCY, config_DynoType);
	}

	@Test
	public void badModuleNamePrintsTheChoices() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured and restored in finally, even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			DiagModel.main(new String[] { "-u", "-m", "Gearbox" });
		} finally {
			System.setOut(stdout);
		}
		// An unknown module name must make main print the list of valid modules.
		assertTrue(printed.toString().contains("valid module are: PC | Comms"));
	}

	@Test
	public void logonIsRefusedBySignInStandIn() {
		// The login configuration comes from AppConfig; the sign-in must refuse this credential.
		System.setProperty("java.security.auth.login.config", AppConfig.getSecurityConfig());
		assertFalse(new DiagModel(null).getLogonHandler().logon(new UserCredential("DD_DEFAULT_USER", "secret")));
	}
}
