/*
 * One configuration session with a command module: the configurator file with the per-dyno-type
 * defaults, the PacketController that exchanges Config frames with the module, and the
 * ConfiguratorStates_CommandModulePDA machine run on them. PacketInterface hands it the received
 * packets (processPacket) and polls it (processState).
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.AppConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirmwareConfigurator {

	/**
	 * The entries of the configurator file, a properties file found on the class path under the
	 * name in the setting firmware.configuratorFile (default configurator.properties). Keys are
	 * <type>_MaxSpeed_kph, <type>_MaxSpeed_mph, <type>_MaxSpeed_rpm and <type>_RollerDiameter with
	 * type CHS, MYC (motorcycle) or ENG.
	 */
	public static class ConfiguratorFile {
		public final Map<String, String> fileEntries = new HashMap<String, String>();

		/**
		 * A missing or unreadable file leaves fileEntries empty (and is reported on the console).
		 */
		public ConfiguratorFile(String resourceName) {
			InputStream in = FirmwareConfigurator.class.getClassLoader().getResourceAsStream(resourceName);
			if (in == null) {
				System.out.println("Configurator file " + resourceName + " not found on the class path");
				return;
			}
			try {
				Properties props = new Properties();
				props.load(in);
				for (String key : props.stringPropertyNames())
					fileEntries.put(key, props.getProperty(key).trim());
			}
			catch (IOException e) {
				System.out.println("Configurator file " + resourceName + ": " + e.getMessage());
			}
			finally {
				try {
					in.close();
				}
				catch (IOException e) {
					e.toString();
				}
			}
		}
	}

	public final DynoModule module;
	/** Major firmware version of the command module being configured. */
	public final int majorFirmwareVersion;
	public final ConfiguratorFile configuratorFile;
	public final PacketController packetController;
	private final FirmwareStates states;

	public FirmwareConfigurator(DynoModule module, DataOutputStream out, int majorFirmwareVersion) {
		this.module = module;
		this.majorFirmwareVersion = majorFirmwareVersion;
		configuratorFile = new ConfiguratorFile(AppConfig.getProperty("firmware.configuratorFile", "configurator.properties"));
		packetController = new PacketController(module, out);
		// the states read configuratorFile and packetController, so they come last
		states = new ConfiguratorStates_CommandModulePDA(this);
	}

	/**
	 * Passes a received packet to the packet controller; true if it was a reply it used.
	 */
	public boolean processPacket(PktCAN pkt) {
		return packetController.processPacket(pkt);
	}

	/**
	 * Advances the state machine by one step.
	 */
	public FirmwareStates.State processState() {
		return states.processState();
	}
}
