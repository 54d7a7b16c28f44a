/*
 * Keeps the firmware details of every module on one dyno server connection. processStateMachine
 * is called every 100 ms (DiagModel's status timer, not in firmware mode) and sends one
 * FirmwareCtrl request per call, walking the modules in MODULES and for each one the firmware
 * version (0x20), CRC (0x30) and bootloader version (0xC0) requests, then starting over. update
 * receives the CAN batches of the connection and stores the replies per module: 0x20 [1..3] =
 * major, minor, build; 0x30 [1..2] = CRC16 high, low; 0xC0 [1..2] = major, minor. A 0x75 frame
 * marks the module as running its bootloader, a firmware version reply clears the mark. Values
 * not yet received are -1.
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PacketFactory;
import au.com.ralrolor.comms.PacketWriter;
import au.com.ralrolor.comms.PktCAN;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DeviceStatus implements Observer {

	private static final int FW_VERSION = 0x20;
	private static final int FW_CRC = 0x30;
	private static final int BL_VERSION = 0xC0;
	private static final int BL_ACTIVE = 0x75;

	/** The modules asked, in this order. */
	private static final DynoModule[] MODULES = { DynoModule.CommsBox, DynoModule.PitMaster, DynoModule.PitSlave,
			DynoModule.CmdModule, DynoModule.EDM, DynoModule.WeatherStation, DynoModule.BedController };

	/**
	 * A version number; -1 in every part until the module has reported it.
	 */
	public static class Version {
		public final int versionMajor;
		public final int versionMinor;
		public final int versionBuild;

		public Version() {
			this(-1, -1, -1);
		}

		public Version(int major, int minor, int build) {
			versionMajor = major;
			versionMinor = minor;
			versionBuild = build;
		}

		public boolean isKnown() {
			return versionMajor != -1;
		}

		/** "major.minor.build", or "unknown" when not reported. */
		@Override
		public String toString() {
			return isKnown() ? versionMajor + "." + versionMinor + "." + versionBuild : "unknown";
		}
	}

	/**
	 * What is known of one module. The bootloader version reply carries no build number, so its
	 * build is 0 once reported.
	 */
	public static class Properties {
		public volatile Version firmwareVersion = new Version();
		public volatile Version bootloaderVersion = new Version();
		/** CRC16 of the firmware image, -1 until reported. */
		public volatile int crc = -1;
		/** True after a 0x75 "bootloader active" frame, until the next firmware version reply. */
		public volatile boolean inBootloader = false;
	}

	private final PacketWriter writer;
	/** Indexed by module id (0..15). */
	private final Properties[] properties = new Properties[16];
	/** Position in the request cycle: module index * 3 + request. */
	private int step = 0;

	public DeviceStatus(DataOutputStream out) {
		writer = new PacketWriter(out, null);
		for (int i = 0; i < properties.length; i++)
			properties[i] = new Properties();
	}

	/**
	 * Sends the next request of the cycle. A failed write is ignored here; the connection's
	 * reader notices a lost connection.
	 */
	public void processStateMachine() {
		DynoModule module = MODULES[step / 3];
		PktCAN pkt;
		switch (step % 3) {
		case 0:
			pkt = PacketFactory.createFWVersionRequest(module);
			break;
		case 1:
			pkt = PacketFactory.createFWCRCRequest(module);
			break;
		default:
			pkt = PacketFactory.createBLVersionRequest(module);
			break;
		}
		step = (step + 1) % (MODULES.length * 3);

		try {
			writer.writeCan(pkt);
		}
		catch (IOException e) {
			e.toString();
		}
	}

	/**
	 * The properties of the module with the given id; never null (unknown values for ids outside
	 * 0..15 or modules that have not answered).
	 */
	public Properties getDeviceProperties(int moduleId) {
		if (moduleId < 0 || moduleId >= properties.length)
			return new Properties();
		return properties[moduleId];
	}

	/**
	 * arg is a batch (ArrayList of PktCAN); only FirmwareCtrl frames are used.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (!(arg instanceof ArrayList))
			return;
		for (Object item : (ArrayList<?>) arg) {
			if (!(item instanceof PktCAN))
				continue;
			PktCAN pkt = (PktCAN) item;
			int id = pkt.getSource().moduleId();
			if (pkt.getCommand() != DynoCmd.FirmwareCtrl || id < 0 || id >= properties.length
					|| id == DynoModule.ID_SUPPORT_APP)
				continue;

			Properties prop = properties[id];
			switch (pkt.getPayloadByIndex(0)) {
			case FW_VERSION:
				prop.firmwareVersion = new Version(pkt.getPayloadByIndex(1), pkt.getPayloadByIndex(2),
						pkt.getPayloadByIndex(3));
				prop.inBootloader = false;
				break;
			case FW_CRC:
				prop.crc = (pkt.getPayloadByIndex(1) << 8) | pkt.getPayloadByIndex(2);
				break;
			case BL_VERSION:
				prop.bootloaderVersion = new Version(pkt.getPayloadByIndex(1), pkt.getPayloadByIndex(2), 0);
				break;
			case BL_ACTIVE:
				prop.inBootloader = true;
				break;
			default:
				break;
			}
		}
	}
}
