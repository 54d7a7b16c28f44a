package au.com.ralrolor.model;

import java.io.File;

/**
 * Starts the dyno server stand-in (stubs/DynoServerStub) once per test run, on the ports of the
 * settings file.
 */
public final class StubServer {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		final String producers = new File(System.getProperty("basedir", "."), "stubs/producers.txt").getPath();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// the stand-in lies in the default package, which a named package cannot import
					Class.forName("DynoServerStub").getMethod("main", String[].class).invoke(null, (Object) new String[] { producers });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		started = true;
	}
}
