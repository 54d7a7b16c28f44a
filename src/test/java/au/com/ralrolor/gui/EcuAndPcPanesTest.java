/*
 * Checks that the ECU detail pane and the PC detail panel fill their tables from producer streams
 * of the stub server. Each test connects a model to the first listed producer of one type, hooks
 * the pane into that model, and polls until the table has a row. It then disconnects and stops the
 * model's processing before asserting on row 0, so the stream ends whatever the assertion's
 * result.
 */
package au.com.ralrolor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData.ProducerType;
import au.com.ralrolor.model.CmdConnectProducer;
import au.com.ralrolor.model.CmdDisconnect;
import au.com.ralrolor.model.CmdRetreiveProducers;
import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.EcuModel;
import au.com.ralrolor.model.PcModel;
import au.com.ralrolor.model.StubServer;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * The ECU and PC tabs' panes fed by the stand-in's ECU and PC producers, as MainFrame connects them.
 */
public class EcuAndPcPanesTest {

	/** Connects the first producer of the type, listed as the main model lists it. */
	private static DynoServerConnection connect(DiagModel model, ProducerType type) throws Exception {
		// The server starts only on the first call, so every test may call this.
		StubServer.start();
		// The producer list is fetched through a separate model with no comms-lost callback; only
		// the given model connects.
		DiagModel listing = new DiagModel(null);
		assertTrue(new CmdRetreiveProducers(listing).execute());
		// get(0) throws when no producer of this type is listed, which fails the test here.
		CmdConnectProducer cmd = new CmdConnectProducer(model, listing.getProducers(type).get(0));
		assertTrue(cmd.execute());
		return cmd.getServerConnenction();
	}

	/**
	 * Polls at most 50 times at 100 ms, about 5 s, and returns quietly on timeout; the caller's
	 * later read of row 0 then fails.
	 */
	private static void awaitRows(TableModel table) throws InterruptedException {
		for (int i = 0; i < 50 && table.getRowCount() == 0; i++)
			Thread.sleep(100);
	}

	@Test
	public void ecuPaneListsTheEcusStatusFrames() throws Exception {
		EcuModel ecuModel = new EcuModel();
		DynoServerConnection con = connect(ecuModel.getModel(), ProducerType.ECU);
		EcuDetailPane pane = new EcuDetailPane();
		PacketHandlerEcu handler = new PacketHandlerEcu(null, ecuModel.getCurDynoServerConnection(), pane.getModel());
		ecuModel.addEcuPacketHandler(handler);
		pane.setPacketHandlerEcu(handler);
		awaitRows(pane.getModel());
		new CmdDisconnect(ecuModel.getModel(), con).execute();
		ecuModel.stopProcessing();
		assertTrue(pane.getModel().getValueAt(0, 3).toString().startsWith("Status"));
	}

	@Test
	public void pcPanelListsSevenByteRecords() throws Exception {
		PcModel pcModel = new PcModel();
		DynoServerConnection con = connect(pcModel.getModel(), ProducerType.CalcOutputStream);
		PcDetailPanel panel = new PcDetailPanel();
		pcModel.addPcPacketHandler(panel);
		// The panel's first child must be a scroll pane whose viewport holds the table, or these
		// casts throw ClassCastException.
		JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
		awaitRows(table.getModel());
		new CmdDisconnect(pcModel.getModel(), con).execute();
		pcModel.stopProcessing();
		// Column 1 of the first row must split on spaces into seven tokens, one per byte of a PC
		// record.
		assertEquals(7, table.getValueAt(0, 1).toString().split(" ").length);
	}
}
