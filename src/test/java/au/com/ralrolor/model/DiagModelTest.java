package au.com.ralrolor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.com.ralrolor.authorisation.UserCredential;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.gui.ModuleStatusReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Observable;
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
	private DiagModel model;
	private DynoServerConnection svrCon;

	@BeforeClass
	public static void startStub() throws Exception {
		StubServer.start();
	}

	@After
	public void disconnect() throws Exception {
		if (svrCon != null)
			new CmdDisconnect(model, svrCon).execute();
	}

	private void connect() throws Exception {
		model = new DiagModel(null);
		assertTrue(new CmdRetreiveProducers(model).execute());
		CmdConnectProducer cmd = new CmdConnectProducer(model, DiagModel.findProducer(model.getProducers(), DYNO));
		assertTrue(cmd.execute());
		svrCon = cmd.getServerConnenction();
	}

	@Test
	public void discoversServerListsProducersAndStreamsCanFrames() throws Exception {
		DiagModel discovering = new DiagModel(null);
		DynoServerConnection con = discovering.discoverServer();
		ArrayList<PktProducerData> producers = new ArrayList<PktProducerData>();
		assertTrue(con.getAllProducer(producers));
		assertEquals(5, producers.size());
		con.disconnect();

		connect();
		assertEquals(2, model.getDynoProducers().size());
		final BlockingQueue<Object> batches = new ArrayBlockingQueue<Object>(100);
		model.addCanPacketListener(new CanPacketListener() {
			@Override
			public void update(Observable o, Object arg) {
				batches.offer(arg);
			}
		});
		assertNotNull(batches.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void findProducerMatchesOnlyTheSameProducer() throws Exception {
		DiagModel discovering = new DiagModel(null);
		assertTrue(new CmdRetreiveProducers(discovering).execute());
		ArrayList<PktProducerData> producers = discovering.getProducers();
		PktProducerData first = producers.get(0);
		assertTrue(DiagModel.findProducer(producers, first));
		assertEquals(first, DiagModel.findProducer(producers, first.getIDasString()));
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
		assertTrue(builder.buildReport());
		assertTrue(builder.getFile().delete());
		assertTrue(builder.getReport(), builder.getReport().contains("EDM\n  Firmware version: 1.2.7"));
	}

	@Test
	public void commandLineUpgradeSendsFirmwareToModule() throws Exception {
		File file = new File(AppConfig.getFirmwareFirmwarePath(), "Comms_2.2.0.bin");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[2000]);
		out.close();
		try {
			assertTrue(new FirmwareUpgradeHandler(new DiagModel(null)).doUpgrade(DYNO, DynoModule.CommsBox));
		} finally {
			file.delete();
		}
	}

	@Test
	public void badModuleNamePrintsTheChoices() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			DiagModel.main(new String[] { "-u", "-m", "Gearbox" });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("valid module are: PC | Comms"));
	}

	@Test
	public void logonIsRefusedBySignInStandIn() {
		System.setProperty("java.security.auth.login.config", AppConfig.getSecurityConfig());
		assertFalse(new DiagModel(null).getLogonHandler().logon(new UserCredential("DD_DEFAULT_USER", "secret")));
	}
}
