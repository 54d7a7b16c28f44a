/*
 * Config exchange of a FirmwareConfigurator with its module. processPacket takes the Config
 * replies of the module and publishes them as rxPacket and currentCommand (RX_GET_CONFIG for a
 * get reply 0x01, RX_SET_CONFIG for a set reply 0x02 or a save reply 0x04, RX_BLUETOOTH for
 * 0x03); the state machine polls currentCommand. packetWriter sends the requests, and each
 * request first resets currentCommand to NONE, so only a reply arriving after it counts.
 *
 * Requests, all Config frames from SupportApp to the module (payload bytes):
 *   sendGetConfig(id, sub, x)    01 P            P = id + (sub - 128): 200 model type,
 *                                                201 max km/h x10, 202 max mph x10, 203 max rpm,
 *                                                204 feature level, 205 demo mode, 207 roller
 *                                                diameter x100 low 16 bits, 208 high 16 bits
 *   sendSetConfig(id, sub, v)    02 P lo hi      (same P; v is 16 bits)
 *   sendSetConfig(254, sub, x)   04              save
 *   sendBluetooth(part, x)       03 part         part 0 = last three address bytes,
 *                                                1 = first three
 *   sendBluetooth(0x10|0x11, v)  03 part a b c   write the 24-bit v (a = bits 16..23) to part
 *                                                0 or 1; the reply is as for a read of that part
 *   sendHeartbeat()              Heartbeat command, no payload, no reply
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PacketWriter;
import au.com.ralrolor.comms.PktCAN;

import java.io.DataOutputStream;
import java.io.IOException;

public class PacketController {

	public enum COMMANDS {NONE, RX_GET_CONFIG, RX_SET_CONFIG, RX_BLUETOOTH};

	private static final int GET_CONFIG = 0x01;
	private static final int SET_CONFIG = 0x02;
	private static final int BLUETOOTH = 0x03;
	private static final int SAVE_CONFIG = 0x04;
	/** sendSetConfig with this id sends the save request. */
	private static final int SAVE_ID = 254;

	/** The kind of the last reply received since the last request; NONE if none. */
	public volatile COMMANDS currentCommand = COMMANDS.NONE;
	/** The last reply received. */
	public volatile PktCAN rxPacket;
	public final ConfigWriter packetWriter;

	private final DynoModule module;

	public PacketController(DynoModule module, DataOutputStream out) {
		this.module = module;
		packetWriter = new ConfigWriter(new PacketWriter(out, null));
	}

	/**
	 * Takes a Config reply from the module; other packets are ignored. Returns true if used.
	 */
	public boolean processPacket(PktCAN pkt) {
		if (pkt.getSource() != module || pkt.getCommand() != DynoCmd.Config)
			return false;

		COMMANDS cmd;
		switch (pkt.getPayloadByIndex(0)) {
		case GET_CONFIG:
			cmd = COMMANDS.RX_GET_CONFIG;
			break;
		case SET_CONFIG:
		case SAVE_CONFIG:
			cmd = COMMANDS.RX_SET_CONFIG;
			break;
		case BLUETOOTH:
			cmd = COMMANDS.RX_BLUETOOTH;
			break;
		default:
			return false;
		}
		rxPacket = pkt;
		currentCommand = cmd;
		return true;
	}

	/**
	 * Builds and sends the requests listed at the top of this file. A failed write is only
	 * printed; the state machine resends when no reply comes.
	 */
	public class ConfigWriter {
		private final PacketWriter writer;

		ConfigWriter(PacketWriter writer) {
			this.writer = writer;
		}

		public void sendHeartbeat() {
			send(newPacket(DynoCmd.Heartbeat), false);
		}

		public void sendGetConfig(int id, int sub, int value) {
			PktCAN pkt = newPacket(DynoCmd.Config);
			pkt.setPayloadByIndex(0, GET_CONFIG);
			pkt.setPayloadByIndex(1, id + sub - 128);
			send(pkt, true);
		}

		public void sendSetConfig(int id, int sub, int value) {
			PktCAN pkt = newPacket(DynoCmd.Config);
			if (id == SAVE_ID) {
				pkt.setPayloadByIndex(0, SAVE_CONFIG);
			}
			else {
				pkt.setPayloadByIndex(0, SET_CONFIG);
				pkt.setPayloadByIndex(1, id + sub - 128);
				pkt.setPayloadByIndex(2, value & 0xff);
				pkt.setPayloadByIndex(3, (value >> 8) & 0xff);
			}
			send(pkt, true);
		}

		public void sendBluetooth(int part, int value) {
			PktCAN pkt = newPacket(DynoCmd.Config);
			pkt.setPayloadByIndex(0, BLUETOOTH);
			pkt.setPayloadByIndex(1, part);
			if (part >= 0x10) {
				pkt.setPayloadByIndex(2, (value >> 16) & 0xff);
				pkt.setPayloadByIndex(3, (value >> 8) & 0xff);
				pkt.setPayloadByIndex(4, value & 0xff);
			}
			send(pkt, true);
		}

		private PktCAN newPacket(DynoCmd cmd) {
			PktCAN pkt = new PktCAN();
			pkt.setId(DynoModule.SupportApp, module);
			pkt.setCommand(cmd);
			return pkt;
		}

		private void send(PktCAN pkt, boolean request) {
			if (request)
				currentCommand = COMMANDS.NONE;
			try {
				writer.writeCan(pkt);
			}
			catch (IOException e) {
				System.out.println("Configurator: send failed: " + e.getMessage());
			}
		}
	}
}
