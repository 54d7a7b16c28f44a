/*
 * Builds the status and configuration report of a dyno (module null: every module 1 to 8) or of
 * one module: the connection, the registered producer and, per module, the firmware and
 * bootloader versions, the firmware CRC and whether it runs its bootloader, as the connection's
 * DeviceStatus has them. buildReport writes the text to a file in the working folder.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.firmware.DeviceStatus;
import au.com.ralrolor.model.DiagModel;
import au.com.ralrolor.model.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class ModuleStatusReportBuilder {

	private final DynoModule module;
	private final DiagModel model;
	private final MainFrame frame;
	private String report = "";
	private File file;

	public ModuleStatusReportBuilder(DynoModule module, DiagModel model, MainFrame frame) {
		this.module = module;
		this.model = model;
		this.frame = frame;
	}

	/**
	 * Writes the report file; false (with a message) when no dyno is connected or the file cannot
	 * be written.
	 */
	public boolean buildReport() {
		DynoServerConnection svrCon = model.getCurDynoServerConnection();
		if (svrCon == null) {
			JOptionPane.showMessageDialog(frame, "Not connected to a dyno.", "Status Report", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		Date now = new Date();
		PktProducerData producer = svrCon.getRegisteredProducer();
		StringBuilder text = new StringBuilder();
		text.append("Status report of ").append(module == null ? "dyno" : module.toString()).append('\n');
		text.append("Date: ").append(now).append('\n');
		text.append("Application version: ").append(Version.VERSION_NUMBER).append('\n');
		text.append("Server: ").append(svrCon.getIpAddress()).append(':').append(svrCon.getPortNo()).append('\n');
		text.append("Producer: ").append(producer != null ? producer.getIDasString() : "None registered").append('\n');
		for (DynoModule m : DynoModule.values()) {
			if (module == null ? m.moduleId() >= DynoModule.ID_COMMS_HUB && m.moduleId() <= DynoModule.ID_BED_CONTROLLER
					: m == module) {
				DeviceStatus.Properties p = svrCon.getDeviceProperties(m);
				text.append('\n').append(m).append('\n');
				text.append("  Firmware version: ").append(p.firmwareVersion).append('\n');
				text.append("  Bootloader version: ").append(p.bootloaderVersion).append('\n');
				text.append("  Firmware CRC: ").append(p.crc == -1 ? "unknown" : String.format("0x%04X", p.crc)).append('\n');
				text.append("  In bootloader: ").append(p.inBootloader ? "yes" : "no").append('\n');
			}
		}
		report = text.toString();
		file = new File((module == null ? "Dyno" : module.name()) + "_status_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(now) + ".txt");
		try {
			Writer out = new FileWriter(file);
			try {
				out.write(report);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "Cannot write " + file + ": " + e.getMessage(), "Status Report",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public String getReport() {
		return report;
	}

	public File getFile() {
		return file;
	}
}
