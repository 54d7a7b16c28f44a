/*
 * Remembers which modules a firmware upgrade run has finished, in a small text file (one module
 * id a line), so that a run interrupted part way skips those modules next time. The file is
 * deleted once a run succeeds completely.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class UpgradeLog {
	private static final String LOG_FILE = "firmware_upgrade.log";

	private UpgradeLog() {
	}

	public static synchronized boolean isModuleUpgraded(DynoModule module) {
		File file = new File(LOG_FILE);
		if (!file.exists())
			return false;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals(String.valueOf(module.moduleId())))
					return true;
			}
		}
		catch (IOException e) {
			System.out.println("Cannot read " + LOG_FILE + ": " + e.getMessage());
		}
		finally {
			close(in);
		}
		return false;
	}

	public static synchronized void moduleUpgraded(DynoModule module) {
		FileWriter out = null;
		try {
			out = new FileWriter(LOG_FILE, true);
			out.write(module.moduleId() + System.getProperty("line.separator"));
		}
		catch (IOException e) {
			System.out.println("Cannot write " + LOG_FILE + ": " + e.getMessage());
		}
		finally {
			close(out);
		}
	}

	public static synchronized void clearLog() {
		File file = new File(LOG_FILE);
		if (file.exists() && !file.delete())
			System.out.println("Cannot delete " + LOG_FILE);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
