/*
 * Writes packets sent and received to a text file, one line each: time, direction (TX or RX)
 * and the packet bytes in hex. start opens the file for appending and stop closes it; while it
 * is not logging the log calls do nothing. Methods are synchronized because the reader thread
 * and senders log at the same time.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoPacket;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PacketLogger {
	private String fileName;
	private PrintWriter writer;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public PacketLogger(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Does nothing when already logging; if the file cannot be opened logging stays off.
	 */
	public synchronized void start() {
		if (writer != null)
			return;
		try {
			writer = new PrintWriter(new FileWriter(fileName, true));
		} catch (IOException e) {
			System.out.println("Cannot open packet log " + fileName + ": " + e.getMessage());
			writer = null;
		}
	}

	public synchronized void stop() {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	public synchronized boolean isLogging() {
		return writer != null;
	}

	public void logSent(DynoPacket pkt) {
		log("TX", pkt);
	}

	public void logReceived(DynoPacket pkt) {
		log("RX", pkt);
	}

	private synchronized void log(String direction, DynoPacket pkt) {
		if (writer == null || pkt == null)
			return;
		byte[] bytes = pkt.toStream();
		StringBuilder line = new StringBuilder();
		line.append(timeFormat.format(new Date())).append(' ').append(direction);
		if (bytes != null) {
			for (int i = 0; i < bytes.length; i++)
				line.append(' ').append(String.format("%02X", bytes[i] & 0xFF));
		}
		writer.println(line.toString());
		writer.flush();
	}
}
