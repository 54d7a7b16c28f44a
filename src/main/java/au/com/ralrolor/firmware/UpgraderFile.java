/*
 * Finds the firmware file to upgrade a module with. Firmware files lie in the firmware folder
 * (AppConfig.getFirmwareFirmwarePath()) and are named
 *     <label>_<major>.<minor>.<build>[.<extension>]
 * where <label> is DynoModule.FILENAME_STRINGS[module id] exactly (e.g. "Comms_2.1.3.bin",
 * "Command Module_2.0.1.bin", "Pit_1.4.0.bin" for both pit boxes) and the version numbers are
 * decimal, 1 to 6 digits each. The latest file is the one with the highest version (major, then
 * minor, then build); among equal versions the first name in alphabetical order wins. Other
 * names are ignored.
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.model.AppConfig;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpgraderFile {

	private UpgraderFile() {
	}

	/**
	 * The file name (without folder) of the module's latest firmware file, or "" when the module
	 * has no file label or the folder holds no matching file.
	 */
	public static String getLatestFirmwareFile(DynoModule module) {
		String label = DynoModule.getIDStringFromIndex(module.moduleId());
		if (label == null)
			return "";

		String[] names = new File(AppConfig.getFirmwareFirmwarePath()).list();
		if (names == null)
			return "";
		Arrays.sort(names);

		Pattern pattern = Pattern.compile(Pattern.quote(label) + "_(\\d{1,6})\\.(\\d{1,6})\\.(\\d{1,6})(\\..*)?");
		String latest = "";
		long latestVersion = -1;
		for (String name : names) {
			Matcher m = pattern.matcher(name);
			if (!m.matches() || !new File(AppConfig.getFirmwareFirmwarePath(), name).isFile())
				continue;
			// at most 6 digits each, so 20 bits per number keep the order major, minor, build
			long version = (Long.parseLong(m.group(1)) << 40) | (Long.parseLong(m.group(2)) << 20)
					| Long.parseLong(m.group(3));
			if (version > latestVersion) {
				latestVersion = version;
				latest = name;
			}
		}
		return latest;
	}
}
