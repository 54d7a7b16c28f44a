/*
 * Upgrades the firmware of one dyno module with the FirmwareCtrl upgrade protocol: 0x40 start
 * with the image size, 0x50 blocks of three bytes each sent after the module acknowledged the
 * previous one (with a timeout and a few retries), and 0x60 end with the CRC16 of the image. The
 * module's replies arrive through a CanPacketListener registered on the model for the run, and
 * the model is in firmware mode meanwhile. The file is the one given, or the one the user picks
 * in DlgFirmwareUpdate when none is given; a relative name is taken from the firmware folder.
 * Messages go to the FirmwareReport. Without a frame (command line) the transfer runs in
 * execute and its progress is reported every 10 %; with a frame it runs in a background thread
 * behind a progress monitor and execute returns once it started.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PacketWriter;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.gui.DlgFirmwareUpdate;
import au.com.ralrolor.gui.MainFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public class CmdFirmwareUpgrade implements Command {
	private static final int CMD_START = 0x40;
	private static final int CMD_DATA = 0x50;
	private static final int CMD_END = 0x60;
	private static final int BLOCK_SIZE = 3;
	private static final int MAX_BLOCKS = 0x10000;
	/** The module may restart into its bootloader before it answers start and end. */
	private static final long START_END_TIMEOUT = 5000;
	private static final long ACK_TIMEOUT = 1000;
	private static final int RETRIES = 3;

	private DynoModule module;
	private DiagModel model;
	private MainFrame frame;
	private String firmwareFile;
	private final LinkedBlockingQueue<PktCAN> replies = new LinkedBlockingQueue<PktCAN>();
	private ProgressMonitor progressMonitor;

	/**
	 * Queues the module's FirmwareCtrl replies to the upgrade requests.
	 */
	private class ReplyListener extends CanPacketListener {
		@SuppressWarnings("unchecked")
		@Override
		public void update(Observable o, Object arg) {
			if (arg == null)
				return;
			for (PktCAN pkt : (ArrayList<PktCAN>) arg) {
				if (pkt.getSource() == module && pkt.getCommand() == DynoCmd.FirmwareCtrl) {
					int sub = pkt.getPayloadByIndex(0);
					if (sub == CMD_START || sub == CMD_DATA || sub == CMD_END)
						replies.offer(pkt);
				}
			}
		}
	}

	/**
	 * @param frame the main window, or null on the command line
	 * @param file the firmware file, or null to ask the user
	 */
	public CmdFirmwareUpgrade(DynoModule module, DiagModel model, MainFrame frame, String file) {
		this.module = module;
		this.model = model;
		this.frame = frame;
		this.firmwareFile = file;
	}

	/**
	 * The firmware file used (given or selected), or null when the user chose none.
	 */
	public String getFirmwareFile() {
		return firmwareFile;
	}

	@Override
	public boolean execute() throws Exception {
		if (firmwareFile == null) {
			DlgFirmwareUpdate dlg = DlgFirmwareUpdate.createFirmwareUpdateDlg(frame, module);
			if (dlg == null || !dlg.isUpgradeSelected())
				return false;
			firmwareFile = dlg.getSelectedFilename();
		}
		if (firmwareFile == null || firmwareFile.isEmpty()) {
			report("No firmware file for " + module);
			return false;
		}
		if (model.getCurDynoServerConnection() == null) {
			report("Not connected, cannot upgrade " + module);
			return false;
		}

		final byte[] image;
		try {
			image = readImage(resolveFile(firmwareFile));
		}
		catch (IOException e) {
			report("Cannot read firmware file " + firmwareFile + ": " + e.getMessage());
			return false;
		}
		if (image.length == 0 || (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE > MAX_BLOCKS) {
			report("Firmware file " + firmwareFile + " has an invalid size (" + image.length + " bytes)");
			return false;
		}

		if (frame == null)
			return upgrade(image);

		progressMonitor = new ProgressMonitor(frame, "Upgrading " + module + " firmware", firmwareFile, 0, 100);
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		Thread worker = new Thread("FirmwareUpgrade " + module) {
			@Override
			public void run() {
				final boolean ok = upgrade(image);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressMonitor.close();
						JOptionPane.showMessageDialog(frame, "Firmware upgrade of " + module + (ok ? " finished." : " failed."),
								"Firmware upgrade", ok ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		};
		worker.setDaemon(true);
		worker.start();
		return true;
	}

	private File resolveFile(String name) {
		File file = new File(name);
		if (!file.isAbsolute())
			file = new File(AppConfig.getFirmwareFirmwarePath(), name);
		return file;
	}

	private static byte[] readImage(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Runs the whole transfer; the model is in firmware mode and the reply listener registered
	 * only for its duration.
	 */
	private boolean upgrade(byte[] image) {
		boolean result = false;
		ReplyListener listener = new ReplyListener();
		replies.clear();
		model.setFirmwareMode(true);
		model.addCanPacketListener(listener);
		try {
			report("Upgrading " + module + " with " + firmwareFile + " (" + image.length + " bytes)");
			result = transfer(model.getPacketWriter(), image);
		}
		catch (IOException e) {
			report("Firmware upgrade of " + module + " failed: " + e.getMessage());
		}
		catch (InterruptedException e) {
			report("Firmware upgrade of " + module + " interrupted");
			Thread.currentThread().interrupt();
		}
		finally {
			model.removeCanPacketListener(listener);
			model.setFirmwareMode(false);
		}
		return result;
	}

	private boolean transfer(PacketWriter writer, byte[] image) throws IOException, InterruptedException {
		// start
		PktCAN start = createRequest(CMD_START);
		start.setPayloadByIndex(1, (image.length >>> 24) & 0xFF);
		start.setPayloadByIndex(2, (image.length >>> 16) & 0xFF);
		start.setPayloadByIndex(3, (image.length >>> 8) & 0xFF);
		start.setPayloadByIndex(4, image.length & 0xFF);
		PktCAN reply = sendAndWait(writer, start, -1, START_END_TIMEOUT);
		if (reply == null || reply.getPayloadByIndex(1) != 0) {
			report(module + " did not accept the upgrade start");
			return false;
		}

		// data blocks
		int blocks = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		int lastPercent = 0;
		for (int index = 0; index < blocks; index++) {
			if (progressMonitor != null && progressMonitor.isCanceled()) {
				report("Firmware upgrade of " + module + " cancelled");
				return false;
			}
			PktCAN data = createRequest(CMD_DATA);
			data.setPayloadByIndex(1, (index >>> 8) & 0xFF);
			data.setPayloadByIndex(2, index & 0xFF);
			int offset = index * BLOCK_SIZE;
			for (int i = 0; i < BLOCK_SIZE && offset + i < image.length; i++)
				data.setPayloadByIndex(3 + i, image[offset + i] & 0xFF);
			if (sendAndWait(writer, data, index, ACK_TIMEOUT) == null) {
				report(module + " did not acknowledge block " + index + " of " + blocks);
				return false;
			}
			int percent = (index + 1) * 100 / blocks;
			if (percent != lastPercent) {
				lastPercent = percent;
				showProgress(percent);
			}
		}

		// end
		int crc = crc16(image);
		PktCAN end = createRequest(CMD_END);
		end.setPayloadByIndex(1, (crc >>> 8) & 0xFF);
		end.setPayloadByIndex(2, crc & 0xFF);
		reply = sendAndWait(writer, end, -1, START_END_TIMEOUT);
		if (reply == null) {
			report(module + " did not confirm the upgrade end");
			return false;
		}
		if (reply.getPayloadByIndex(1) != 0) {
			report(module + " reports a wrong firmware CRC");
			return false;
		}
		report("Firmware upgrade of " + module + " complete");
		return true;
	}

	private PktCAN createRequest(int subCommand) {
		PktCAN pkt = new PktCAN();
		pkt.setId(DynoModule.SupportApp, module);
		pkt.setCommand(DynoCmd.FirmwareCtrl);
		pkt.setPayloadByIndex(0, subCommand);
		return pkt;
	}

	/**
	 * Sends the request and waits for the reply with the same sub-command (and, for a data
	 * block, the same block index), sending again up to RETRIES times. Null if none came.
	 */
	private PktCAN sendAndWait(PacketWriter writer, PktCAN request, int blockIndex, long timeout)
			throws IOException, InterruptedException {
		int sub = request.getPayloadByIndex(0);
		for (int attempt = 0; attempt <= RETRIES; attempt++) {
			writer.writeCan(request);
			long deadline = System.currentTimeMillis() + timeout;
			long wait;
			while ((wait = deadline - System.currentTimeMillis()) > 0) {
				PktCAN reply = replies.poll(wait, TimeUnit.MILLISECONDS);
				if (reply == null)
					break;
				if (reply.getPayloadByIndex(0) != sub)
					continue;
				if (blockIndex >= 0
						&& ((reply.getPayloadByIndex(1) << 8) | reply.getPayloadByIndex(2)) != blockIndex)
					continue;	// late ack of an earlier block
				return reply;
			}
		}
		return null;
	}

	private void showProgress(final int percent) {
		if (progressMonitor != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressMonitor.setProgress(percent);
				}
			});
		}
		else if (percent % 10 == 0) {
			report(module + ": " + percent + "%");
		}
	}

	/**
	 * To the FirmwareReport, which also echoes to System.out.
	 */
	private void report(String message) {
		FirmwareReport.instance().addMessage(message);
	}

	/**
	 * CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF).
	 */
	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0)
					crc = ((crc << 1) ^ 0x1021) & 0xFFFF;
				else
					crc = (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
