/*
 * Connects the model to one producer: discovers the server, looks the producer up (by its ID
 * string) in the list the new connection reports, registers it, optionally with the service
 * producers of the model's producer list, and starts comms on that connection. On failure the
 * new connection is closed and false is returned; discovery errors are thrown.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;

import java.util.ArrayList;

public class CmdConnectProducer implements Command {
	private DiagModel model;
	private PktProducerData producer;
	private DynoServerConnection serverConnection;

	public CmdConnectProducer(DiagModel model, PktProducerData producer) {
		this.model = model;
		this.producer = producer;
	}

	@Override
	public boolean execute() throws Exception {
		return connect(null);
	}

	/**
	 * As execute, but registers the producer together with the service producers (IsService) of
	 * the model's producer list.
	 */
	public boolean executeWithServices() throws Exception {
		ArrayList<PktProducerData> services = new ArrayList<PktProducerData>();
		for (PktProducerData prod : model.getProducers()) {
			if (prod.getProducerType().IsService())
				services.add(prod);
		}
		return connect(services);
	}

	/**
	 * The connection made by the last execute, or null if none was made or it failed.
	 */
	public DynoServerConnection getServerConnenction() {
		return serverConnection;
	}

	private boolean connect(ArrayList<PktProducerData> services) throws Exception {
		serverConnection = null;
		if (producer == null)
			return false;

		DynoServerConnection svrCon = model.discoverServer();
		if (svrCon == null)
			return false;

		boolean result = false;
		boolean registered = false;
		ArrayList<PktProducerData> available = new ArrayList<PktProducerData>();
		if (svrCon.getAllProducer(available)) {
			// The server's current record carries the handle valid on this connection.
			PktProducerData current = DiagModel.findProducer(available, producer.getIDasString());
			if (current == null)
				current = producer;
			if (services == null)
				registered = model.registerProducer(svrCon, current);
			else
				registered = model.registerProducer(svrCon, current, services);
			if (registered)
				result = model.startDynoComms(svrCon);
		}

		if (result) {
			serverConnection = svrCon;
		}
		else {
			// Only a registered connection is in the model's list and has to be dropped there.
			if (registered)
				model.disconnectServer(svrCon);
			svrCon.disconnect();
		}
		return result;
	}
}
