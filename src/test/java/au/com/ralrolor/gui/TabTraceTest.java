/*
 * Connects a DiagModel to the DIGITAL DY000101 2WD producer of the stub server and gives a trace
 * tab the trace handler from PacketHandlerFactory. It then sets the trace running, polls for rows
 * for about 5 s, and disconnects and resets the factory before asserting that at least one row
 * arrived.
 */
package au.com.ralrolor.gui;

import static org.junit.Assert.assertTrue;

import au.com.ralrolor.model.CmdConnectProducer;
import au.com.ralrolor.model.CmdDisconnect;
import au.com.ralrolor.model.CmdRetreiveProducers;
import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.StubServer;

import org.junit.Test;

/**
 * The trace tab of a connected dyno, as MainFrame wires it.
 */
public class TabTraceTest {

	@Test
	public void runningTraceListsTheDynosFrames() throws Exception {
		StubServer.start();
		DiagModel model = new DiagModel(null);
		assertTrue(new CmdRetreiveProducers(model).execute());
		CmdConnectProducer cmd = new CmdConnectProducer(model, DiagModel.findProducer(model.getProducers(), "DIGITAL DY000101 2WD"));
		assertTrue(cmd.execute());
		TabTrace tab = new TabTrace(null);
		tab.setCanPacketTraceHander(PacketHandlerFactory.getTraceHander(tab.getTraceTableModel(), model));
		tab.getTraceTableModel().setRunning(true);
		for (int i = 0; i < 50 && tab.getTraceTableModel().getRowCount() == 0; i++)
			Thread.sleep(100);
		new CmdDisconnect(model, cmd.getServerConnenction()).execute();
		PacketHandlerFactory.reset();
		assertTrue(tab.getTraceTableModel().getRowCount() > 0);
	}
}
