/*
 * Runs on its own thread to push a Command Module upgrade to a connected device. It does this by
 * running cecopy.exe and rapistart.exe from the firmware bin folder. run copies system.txt to the
 * device as ExitCheck.TXT and waits five seconds. It then copies the chosen upgrade file over
 * CommandModule.exe, along with every Bin file whose name contains .dll, and finally starts the
 * new executable. Progress is kept on a 0 to 1000 scale: run sets it at fixed steps,
 * getPercentCompleted nudges it upward between them, and getStatus reports completion once it
 * reaches 1000, or failure when a copy did not succeed.
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.model.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirmwarePDA extends Thread implements Firmware {

	/**
	 * Name of the upgrade file inside the firmware folder; getInfo drops its first four
	 * characters, so it needs at least four.
	 */
	private String upgradeFilename;
	private String status;
	private volatile int percentCompleted;
	private boolean failed;

	public FirmwarePDA(String filename) {
		upgradeFilename = filename;
		percentCompleted = 0;
		status = "Transferring data ...";
	}

	/**
	 * Keeps names containing .dll anywhere, not only as a suffix. File.list gives null when path
	 * is not a readable directory, and an empty list is returned instead so the caller's loop does
	 * nothing.
	 */
	private List<String> getLibaryFiles(String path) {
		File dir = new File(path);
		List<String> result = null;
		FilenameFilter filter= new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.contains(".dll");
			}
		};
		
		String[] fileList = dir.list(filter);
		if (fileList != null)
			result = Arrays.asList(fileList);
		else
			result = new ArrayList<String>();
		
		return result;
	}
	
	@Override
	public void run() {
		int returnCode;

		percentCompleted = 200;
		// System copy
		int retry = 10;
		// Up to ten attempts to place ExitCheck.TXT. A result of 1 means cecopy reported a failed
		// copy and is retried after a one-second pause, while 0 or 2 ends the loop. A tenth
		// failed attempt turns the result into 2, which skips every later step.
		do {
			returnCode = sendRemoteCopy("desk:" + AppConfig.getFirmwareBinPath() + "\\" + "system.txt", "dev:\\Program Files\\CommandModule\\" + "ExitCheck.TXT");
			retry--;
			if (retry == 0 && returnCode == 1) {
				returnCode = 2;
			} else if (returnCode == 1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (returnCode == 1);
		failed = returnCode != 0;

		percentCompleted = 400;

		// A 2 means no device answered or the copy kept failing, so nothing further is copied or
		// started; progress still jumps to 1000, where getStatus reports the failure.
		if (returnCode != 2) {
			// ready to go
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// update Command Module main 
			retry = 10;
			do {
				// Like the first copy, this copy and each .dll copy are tried up to ten times
				// while cecopy keeps reporting failure.
				returnCode = sendRemoteCopy("desk:" + AppConfig.getFirmwareFirmwarePath() + "\\" + upgradeFilename, "dev:\\Program Files\\CommandModule\\" + "CommandModule.exe");
			} while (returnCode == 1 && --retry > 0);
			failed |= returnCode != 0;

			//update Command Module dlls
			List<String> files = getLibaryFiles(AppConfig.getFirmwareFirmwarePath() + "\\..\\Bin\\");
			for (String file : files) {
				retry = 10;
				do {
					returnCode = sendRemoteCopy("desk:" + AppConfig.getFirmwareFirmwarePath() + "\\..\\Bin\\" + file, "dev:\\Program Files\\CommandModule\\" + file);
				} while (returnCode == 1 && --retry > 0);
				failed |= returnCode != 0;
			}			

			percentCompleted = 800;
			sendRemoteCommand("\\Program Files\\CommandModule\\CommandModule.exe");
		}
		
		percentCompleted = 1000;
	}

	public int sendRemoteCommand(String command) {
		int exitCode = 0;

		try {
			String[] cmd = new String[2];
			cmd[0] = AppConfig.getFirmwareBinPath() + "\\" + "rapistart.exe";
			cmd[1] = "\"" + command + "\"";

			System.out.println("execute " + cmd[0] + " " + cmd[1]);

			Process proc = Runtime.getRuntime().exec(cmd);

			InputStream streamInput = proc.getInputStream();
			InputStreamReader isrInput = new InputStreamReader(streamInput);
			BufferedReader brInput = new BufferedReader(isrInput);
			String lineInput = "";

			InputStream streamError = proc.getErrorStream();
			InputStreamReader isrError = new InputStreamReader(streamError);
			BufferedReader brError = new BufferedReader(isrError);

			do {
				lineInput = brInput.readLine();
				brError.readLine();
			} while (lineInput != null);

			try {
				exitCode = proc.waitFor();
			} catch (InterruptedException ie) {
			}
			proc.destroy();
			System.out.println("Process exitValue: " + exitCode);
		} catch (IOException e) {
			System.out.println("Process error: " + e.toString());
		}

		return exitCode;
	}

	/**
	 * Runs cecopy.exe /is on the quoted paths and classifies its console output. It returns 0 when
	 * a line contains ok, or when output ends with no recognised line. It returns 1 after a Failed
	 * or Error copying line plus a one-second pause, so callers retry. It returns 2 on the sixth
	 * no-device warning, since retryCnt is tested before being decremented from 5.
	 */
	public int sendRemoteCopy(String source, String destination) {
		int exitCode = 0;
		int retryCnt = 5;

		try {
			System.out.println("source " + source + " destination " + destination);
			String[] cmd = new String[4];

			cmd[0] = AppConfig.getFirmwareBinPath() + "\\" + "cecopy.exe";
			cmd[1] = "/is";
			cmd[2] = "\"" + source + "\"";
			cmd[3] = "\"" + destination + "\"";

			System.out.println("execute " + cmd[0] + " " + cmd[1] + " " + cmd[2] + " " + cmd[3]);

			Process proc = Runtime.getRuntime().exec(cmd);

			InputStream streamInput = proc.getInputStream();
			InputStreamReader isrInput = new InputStreamReader(streamInput);
			BufferedReader brInput = new BufferedReader(isrInput);
			String lineInput = "CECopy>";

			InputStream streamError = proc.getErrorStream();
			InputStreamReader isrError = new InputStreamReader(streamError);
			BufferedReader brError = new BufferedReader(isrError);

			do {
				// wait for Input
				lineInput = brInput.readLine();
				if (lineInput != null) {
					System.out.println("result " + lineInput);
		
					if (lineInput.contains("Warning:  no device connected.")) {
						if (retryCnt-- == 0) {
							exitCode = 2;
							break;
						}
						continue;
					} else if (lineInput.contains("ok")) {
						exitCode = 0;
						break;
					} else if (lineInput.contains("Failed") || lineInput.contains("Error copying")) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						exitCode = 1;
						break;
					}
				}

				// wait for Error
				brError.readLine();
			} while (lineInput != null);

			proc.destroy();
			
			System.out.println("Process exitValue: " + exitCode);
		} catch (IOException e) {
			System.out.println("Process error: " + e.toString());
		}

		return exitCode;
	}

	public Boolean abortProcessing() {
		status = "Unable to abort from this point ...";  // rather too late
		
		return false;
	}

	public String getInfo() {
		return DynoModule.FILENAME_STRINGS[DynoModule.ID_COMMAND_MODULE] + " to \"" + upgradeFilename.substring(4) + "\"";
	}

	/**
	 * Each call advances progress by one, up to one short of the next multiple of 200, so a
	 * polling caller sees movement between run's fixed steps without passing the next one or
	 * reaching 1000; after run sets 400, three polls return 401, 402, 403.
	 */
	public int getPercentCompleted() {
		if (percentCompleted < 1000 && percentCompleted % 200 < 199)
			percentCompleted++;
		return percentCompleted;
	}

	@Override
	public String getStatus() {
		if (percentCompleted == 1000)
			status = failed ? "Upgrade Failed." : "Upgrade Completed.";
		return status;
	}

	@Override
	public boolean processPackets(PktCAN canPkt) {
		// nothing to process
		return false;
	}

}
