/*
 * Builds about texts, as plain text or HTML, from fixed constants plus build details read from a
 * manifest located relative to this class's resource URL. Each getAbout call reads the manifest
 * again. The BUILD, DATE and JAVARUNTIME fields keep "unavailable" or their earlier values when
 * reading fails.
 */
package au.com.ralrolor.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The Version class holds version numbers and about info.
 */

public final class Version {

	public static final String VERSION_NUMBER = "1.1.4";
	public static final String NUMBER_JAVAMIN = "1.5";
	public static final String TITLE = "Sample Works Diagnostic Application";
	/**
	 * These three fields are mutable and are overwritten by updateFields on every about request.
	 */
	public static String BUILD = "unavailable";
	public static String DATE = "unavailable";
	public static String JAVARUNTIME = "unavailable";

	private static void updateFields() {
		String pathToManifest = null;

		try {
			
			String className = Version.class.getSimpleName();
			String classFileName = className+".class";
	        String classFilePath = Version.class.getPackage().toString().replace('.', '/') + '/' + className;
	        String pathToThisClass = Version.class.getResource(classFileName).toString();

			// Trims the tail of this class's resource URL by a length computed from the package
			// path, then appends the manifest path under the root that remains.
			pathToManifest = pathToThisClass.substring(0, pathToThisClass.length() + 2 - ('/' + classFilePath).length()) + "/META-INF/MANIFEST.MF";

			InputStream in = new URL(pathToManifest).openStream();
			Manifest manifest = new Manifest(in);
			in.close();
			Attributes attr = manifest.getMainAttributes();
			String build = attr.getValue("Implementation-Build");
			if (build != null)
				Version.BUILD = build;
			String stamp = attr.getValue("Implementation-TimeStamp");
			// The timestamp attribute is read as milliseconds since the epoch and turned into a
			// Date string.
			long timeStamp = Long.parseLong(stamp);
			Version.DATE = (new Date(timeStamp)).toString();
			JAVARUNTIME = System.getProperties().getProperty("java.version");
		}

		catch (IOException e) {
			// Fields assigned before the IOException keep their new values, and the rest stay
			// unchanged.
			System.out.println("could not open file " + pathToManifest);
		}
		catch (NumberFormatException e) {
			// A missing or non-numeric timestamp leaves DATE and JAVARUNTIME unchanged.
		}
	}

	public static String getAbout() {
		updateFields();
		return Version.TITLE + "\nVersion: " + VERSION_NUMBER + "\n(Date: " + DATE + ", build " + BUILD + ") " + "Installed Java version " + JAVARUNTIME + "\n\n" + "\u00a9 2013 Sample Works. All Rights Reserved.";
	}

	/**
	 * Unlike getAbout, this also states the minimum Java version.
	 */
	public static String getAboutHTML() {
		updateFields();
		StringBuffer sb = new StringBuffer("<html><center><font size=+2>");
		sb.append(Version.TITLE);
		sb.append("</font></center><br>Version: ");
		sb.append(VERSION_NUMBER);
		sb.append("<br><font size=-2>(Date: ");
		sb.append(DATE);
		sb.append(", build: ");
		sb.append(BUILD);
		sb.append(")</font>");
		sb.append("<br>Java required: ");
		sb.append(NUMBER_JAVAMIN);
		sb.append("</font>");
		
		sb.append("<br>Installed Java version: ");
		sb.append(JAVARUNTIME);

		sb.append("<hr size=1>\u00a9 ");
		sb.append("Sample Works 2015");
		sb.append("</html>");
		return sb.toString();
	}

}
