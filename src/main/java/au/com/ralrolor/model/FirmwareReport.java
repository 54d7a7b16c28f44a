/*
 * Plain text report of firmware upgrade runs. Every line is appended, with a time stamp, to
 * firmware_report.txt and echoed to System.out. A run starts with the module states found,
 * then lists messages and each module's upgrade result, and ends with the overall result.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FirmwareReport {
	private static final String REPORT_FILE = "firmware_report.txt";
	private static FirmwareReport instance;

	private FirmwareReport() {
	}

	public static synchronized FirmwareReport instance() {
		if (instance == null)
			instance = new FirmwareReport();
		return instance;
	}

	/**
	 * Starts a run: names the server and producer of the model's current connection and lists
	 * the state found for each module.
	 */
	public void writeInitialModuleStates(Map<DynoModule, ModuleStateObserver.State> states, DiagModel model) {
		addMessage("=== Firmware upgrade started ===");
		DynoServerConnection svrCon = model != null ? model.getCurDynoServerConnection() : null;
		if (svrCon != null) {
			String producer = svrCon.getRegisteredProducer() != null ? svrCon.getRegisteredProducer().getIDasString() : "none";
			addMessage("Server " + svrCon.getIpAddress() + ", producer " + producer);
		}
		addMessage("--- Module states ---");
		if (states != null) {
			synchronized (states) {
				for (Map.Entry<DynoModule, ModuleStateObserver.State> entry : states.entrySet())
					addMessage(entry.getKey() + ": " + entry.getValue());
			}
		}
	}

	public void writeModuleUpgrade(DynoModule module, String firmwareFile, boolean success) {
		addMessage("Module " + module + " firmware " + firmwareFile + (success ? ": upgraded" : ": UPGRADE FAILED"));
	}

	public void firmwareUpgradeFinished(boolean success) {
		addMessage("=== Firmware upgrade finished: " + (success ? "success" : "FAILED") + " ===");
	}

	public synchronized void addMessage(String message) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message;
		System.out.println(line);
		FileWriter out = null;
		try {
			out = new FileWriter(REPORT_FILE, true);
			out.write(line + System.getProperty("line.separator"));
		}
		catch (IOException e) {
			System.out.println("Cannot write " + REPORT_FILE + ": " + e.getMessage());
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}
}
