/*
 * Lists the producers of the dyno server: discovers the server, asks a fresh connection for all
 * producers, hands the list to the model (setAvailableProducer) and closes that listing
 * connection again. Discovery errors are thrown; false means no server or no producer list.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;

import java.util.ArrayList;

public class CmdRetreiveProducers implements Command {
	private DiagModel model;

	public CmdRetreiveProducers(DiagModel model) {
		this.model = model;
	}

	@Override
	public boolean execute() throws Exception {
		DynoServerConnection svrCon = model.discoverServer();
		if (svrCon == null)
			return false;

		boolean result = false;
		try {
			ArrayList<PktProducerData> producers = new ArrayList<PktProducerData>();
			result = svrCon.getAllProducer(producers);
			// An empty list replaces any stale one, so producers gone from the server disappear.
			model.setAvailableProducer(producers);
		}
		finally {
			svrCon.disconnect();
		}
		return result;
	}
}
