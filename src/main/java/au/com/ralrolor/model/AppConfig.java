/*
 * Reads the application settings from dynodiag.properties: first the copy shipped on the class
 * path, then, when present, a file of that name in the working directory whose keys override it.
 */
package au.com.ralrolor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public final class AppConfig {

	public static final String CONFIG_FILE = "dynodiag.properties";

	private static Properties properties;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream in = AppConfig.class.getResourceAsStream("/" + CONFIG_FILE);
				if (in != null) {
					properties.load(in);
					in.close();
				}
				File local = new File(CONFIG_FILE);
				if (local.isFile()) {
					in = new FileInputStream(local);
					properties.load(in);
					in.close();
				}
			}
			catch (IOException e) {
				System.out.println("could not read " + CONFIG_FILE + ": " + e.getMessage());
			}
		}
		return properties;
	}

	public static String getProperty(String key, String defaultValue) {
		return getProperties().getProperty(key, defaultValue).trim();
	}

	public static int getIntProperty(String key, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(key, Integer.toString(defaultValue)));
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Host name or address the client sends server discovery to. */
	public static String getServerAddress() {
		return getProperty("server.address", "localhost");
	}

	/** UDP port on which servers answer discovery. */
	public static int getDiscoveryPort() {
		return getIntProperty("server.discoveryPort", 21567);
	}

	/** UDP port on which servers answer the server monitor's queries. */
	public static int getMonitorPort() {
		return getIntProperty("server.monitorPort", 21568);
	}

	/** Milliseconds to wait for a reply to a UDP query. */
	public static int getDiscoveryTimeout() {
		return getIntProperty("server.discoveryTimeout", 2000);
	}

	/** File the packet log is written to; empty disables packet logging. */
	public static String getPacketLogFileName() {
		return getProperty("packet.logFile", "");
	}

	/** Folder holding the module firmware files. */
	public static String getFirmwareFirmwarePath() {
		return getProperty("firmware.firmwarePath", "firmware");
	}

	/** Folder holding the firmware tools. */
	public static String getFirmwareBinPath() {
		return getProperty("firmware.binPath", "bin");
	}

	/** Look and feel short name or class name; empty keeps the default. */
	public static String getWindowTheme() {
		return getProperty("window.theme", "");
	}

	/**
	 * The JAAS login configuration: a file of the given name in the working directory, else the
	 * class path resource of that name.
	 */
	public static String getSecurityConfig() {
		String name = getProperty("security.config", "jaas.config");
		if (new File(name).isFile())
			return name;
		URL url = AppConfig.class.getResource("/" + name);
		return url != null ? url.toExternalForm() : name;
	}
}
