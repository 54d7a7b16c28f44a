/*
 * Runs a firmware upgrade of dyno modules through a selected producer. doUpgrade sets the Swing
 * look and feel, retrieves the producers, picks one (the only one, or via a dialog) and connects
 * to it. upgradeModuleFirmware then discovers module states, drops absent modules and walks an
 * ordered module list, waiting for each module before running its upgrade command. UpgradeLog
 * marks each module as it succeeds, so an interrupted run skips finished modules next time, and
 * the log is cleared only after a fully successful run. Progress and results go to FirmwareReport.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.firmware.DeviceStatus;
import au.com.ralrolor.firmware.UpgraderFile;
import au.com.ralrolor.gui.DlgSelectProducer;
import au.com.ralrolor.gui.Settings;

import com.jgoodies.looks.Options;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class FirmwareUpgradeHandler {
	/**
	 * waitForModule polls once a second and stops once the counter passes this value. With 20 it
	 * checks 22 times and sleeps 21 times, about 21 seconds, before it reports a timeout.
	 */
	private static final int MAX_RETRY = 20;
	private DiagModel diagModel;
	private final Settings settings = Settings.createDefault();

	/**
	 * Pairs a module with the firmware file chosen for it. An empty file name means the module is
	 * skipped without an upgrade attempt.
	 */
	class UpgradeData {
		public DynoModule module;
		public String firmwareFile;

		public UpgradeData(DynoModule module, String firmwareFile) {
			this.module = module;
			this.firmwareFile = firmwareFile;
		}
	}

	/**
	 * Applies the look-and-feel options from Settings. doUpgrade calls this first, so the producer
	 * selection dialog is already styled. If the switch fails, the error is only printed and the
	 * current look and feel stays.
	 */
	private void configureUI() {
		// Configure L&F options

		Options.setDefaultIconSize(new Dimension(18, 18));
		
		Options.setUseNarrowButtons(settings.isUseNarrowButtons());
		
		// Global options
		Options.setTabIconsEnabled(settings.isTabIconsEnabled());
		UIManager.put("jgoodies.popupDropShadowEnabled", settings.isPopupDropShadowEnabled());
		
		// Set the L&F
		LookAndFeel selectedLaf = settings.getSelectedLookAndFeel();
		if (selectedLaf instanceof PlasticLookAndFeel) {
			PlasticLookAndFeel.setPlasticTheme(settings.getSelectedTheme());
			PlasticLookAndFeel.setTabStyle(settings.getPlasticTabStyle());
			PlasticLookAndFeel.setHighContrastFocusColorsEnabled(settings.isPlasticHighContrastFocusEnabled());
		} else if (selectedLaf.getClass() == MetalLookAndFeel.class) {
			MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
		}
		
		// Uninstall the current UI of a radio button and a check box before switching the L&F
		JRadioButton radio = new JRadioButton();
		radio.getUI().uninstallUI(radio);
		JCheckBox checkBox = new JCheckBox();
		checkBox.getUI().uninstallUI(checkBox);
		try {
			UIManager.setLookAndFeel(selectedLaf);
		}
		catch (Exception e) {
			System.out.println("Can't change L&F: " + e);
		}
	}

	public FirmwareUpgradeHandler(DiagModel diagModel) {
		this.diagModel = diagModel;
	}
	
	/**
	 * Upgrades the firmware of each listed module that is present.
	 * Progress is reported to the FirmwareReport.
	 */
	private boolean upgradeModuleFirmware(UpgradeData[] upgradeDataList) {
		boolean result = true;
		// getUpgradeData puts CommsBox at index 0 when it builds the full list. Before the second
		// entry is handled, the loop therefore requires the comms box to be connected again after
		// its own upgrade. A single-module list never reaches this index.
		int AfterCommsBoxIndex = 1;
		
		try {
			boolean recheck=false;
			CmdDiscoverDynoModules modDiscover = new CmdDiscoverDynoModules(diagModel);
			modDiscover.execute();
			// Modules are upgraded only while they are keys in this map. Modules removed here, or
			// never discovered, are passed over silently.
			Hashtable<DynoModule, ModuleStateObserver.State> map = modDiscover.getModuleConnectionState();
			FirmwareReport.instance().writeInitialModuleStates(map, this.diagModel);
			
			// If the comms box is connected, pruning happens now. Otherwise it waits until the
			// comms box is back (recheck), because states read while the comms box is in error may
			// be wrong.
			if (map.get(DynoModule.CommsBox)==ModuleStateObserver.State.connected)
			{
				removeDisconnectedModules(map);
			}
			else{
				FirmwareReport.instance().addMessage(">> It appears the comms box is in an error state. <<");				
				recheck=true;
			}
			
			FirmwareReport.instance().addMessage("--- Start upgrading modules ---");
			for (int index = 0; index < upgradeDataList.length; index++) {
				UpgradeData upgradeData = upgradeDataList[index];

				if (map.get(upgradeData.module) != null) {
					if (index == AfterCommsBoxIndex) {
						
						// For the comms box only the strict connected state counts. The run stops
						// if the wait times out or the state is still not connected.
						boolean stop = waitForModule(map,DynoModule.CommsBox, true);	
						if (map.get(DynoModule.CommsBox)!= ModuleStateObserver.State.connected)
							stop = true;
							
						if (stop) {
							result = false;
							FirmwareReport.instance().addMessage("Error upgrading module " + DynoModule.CommsBox);
							break;
						}
						
						//Do a final check to remove disconnected comms boxes
						if (recheck){
							recheck=false;
							removeDisconnectedModules(map);
						}
					}

					// Other modules pass with any state except disconnected.
					boolean stop = waitForModule(map,upgradeData.module, false);
					if (stop) {
						result = false;
						FirmwareReport.instance().addMessage("Error upgrading module " + upgradeData.module + " module state " + map.get(upgradeData.module));
						break;

					} else {
						// A module is skipped if an earlier run already logged it as upgraded or
						// if it has no firmware file. Only the first case writes a report message.
						if (!UpgradeLog.isModuleUpgraded(upgradeData.module) && !upgradeData.firmwareFile.isEmpty()) {
							CmdFirmwareUpgrade cmd2 = new CmdFirmwareUpgrade(upgradeData.module, diagModel, null, upgradeData.firmwareFile);
							if (cmd2 != null) {
								
								
								// A failed upgrade ends the loop, and the later modules are not
								// attempted. Modules logged before the failure stay logged, so a
								// rerun resumes after them.
								if (!cmd2.execute()) {
									FirmwareReport.instance().writeModuleUpgrade(upgradeData.module, cmd2.getFirmwareFile(), false);									
									result = false;
									break;
								}
								
								// The module is logged before the report is written and before the
								// one-second pause that comes before the next module.
								UpgradeLog.moduleUpgraded(upgradeData.module);
								FirmwareReport.instance().writeModuleUpgrade(upgradeData.module, cmd2.getFirmwareFile(), true);
								Thread.sleep(1000);
							}
						} else
							if (UpgradeLog.isModuleUpgraded(upgradeData.module))
								FirmwareReport.instance().addMessage("Ignore module " + upgradeData.module + ". Firmware has been upgraded previously");
					}

				}
			}

		} catch (Exception e) {
			// Any exception, including an interrupt during a wait, makes the whole run count as
			// failed.
			e.printStackTrace();
			result = false;
		}

		// The log is cleared only on full success, so the next run upgrades every module again.
		if (result)
			UpgradeLog.clearLog();

		FirmwareReport.instance().firmwareUpgradeFinished(result);
		return result;
	}

	/**
	 * Remove disconnected modules, and the weather station if it reports no bootloader version.
	 * @param map
	 */
	private void removeDisconnectedModules(Hashtable<DynoModule, ModuleStateObserver.State> map) {
		// Removes every entry whose state is disconnected. It also removes the weather station
		// when the current connection reports its bootloader major version as -1.
		Enumeration<DynoModule> e = map.keys();
		while (e.hasMoreElements()){
			DynoModule m = e.nextElement();
			if (map.get(m)==ModuleStateObserver.State.disconnected){
				map.remove(m);
			}
			
			if (m==DynoModule.WeatherStation){
				DeviceStatus.Properties prop = this.diagModel.getCurDynoServerConnection().getDeviceProperties(m);
				if (prop.bootloaderVersion.versionMajor==-1){
					map.remove(m);
				}
			}
		}			
			
	}

	/**
	 * Wait until the module shows as connected.
	 * @param map
	 * @param module
	 * @param connectedOnly - if true the module must be in the connected state,
	 *            otherwise any state other than disconnected is accepted
	 * @return true if the module did not connect within the retry limit
	 * @throws InterruptedException
	 */
	private boolean waitForModule(Hashtable<DynoModule, ModuleStateObserver.State> map, DynoModule module, boolean connectedOnly) throws InterruptedException {
		// Returns true only on timeout, and then prints the map for diagnosis. It returns false as
		// soon as the state read from the map passes the check chosen by connectedOnly.
		boolean stop=false;
		boolean connected = true;
		int tryCount = 0;
		while (true) {
			ModuleStateObserver.State state = map.get(module);				
			if (connectedOnly){
				connected = (state == ModuleStateObserver.State.connected);				
			}
			else{
				connected = (state != ModuleStateObserver.State.disconnected);
			}
			
			// The post-increment means tryCount ends at 22 when MAX_RETRY is 20, and the check
			// below then sets stop.
			if (connected || (tryCount++ > MAX_RETRY)) {
				break;
			} else {
				Thread.sleep(1000);
			}
		}
		if (tryCount>MAX_RETRY){
			System.out.println(map);
			stop=true;
		}
		
		return stop;
	}

	/**
	 * With a null module it returns all seven modules in a fixed order with CommsBox first, which
	 * AfterCommsBoxIndex relies on. Otherwise it returns a one-entry list for the given module.
	 */
	private UpgradeData[] getUpgradeData(DynoModule module) {
		UpgradeData[] upgradeData = null;
		if (module == null) {
			UpgradeData[] upgradeDataList = { new UpgradeData(DynoModule.CommsBox, UpgraderFile.getLatestFirmwareFile(DynoModule.CommsBox)),
					new UpgradeData(DynoModule.PitMaster, UpgraderFile.getLatestFirmwareFile(DynoModule.PitMaster)),
					new UpgradeData(DynoModule.PitSlave, UpgraderFile.getLatestFirmwareFile(DynoModule.PitSlave)),
					new UpgradeData(DynoModule.CmdModule, UpgraderFile.getLatestFirmwareFile(DynoModule.CmdModule)),
					new UpgradeData(DynoModule.EDM, UpgraderFile.getLatestFirmwareFile(DynoModule.EDM)),
					new UpgradeData(DynoModule.WeatherStation, UpgraderFile.getLatestFirmwareFile(DynoModule.WeatherStation)),
					new UpgradeData(DynoModule.BedController, UpgraderFile.getLatestFirmwareFile(DynoModule.BedController)) };

			upgradeData = upgradeDataList;
		} else {
			UpgradeData[] upgradeDataList = { new UpgradeData(module, UpgraderFile.getLatestFirmwareFile(module)) };
			upgradeData = upgradeDataList;
		}
		return upgradeData;
	}
	
	/**
	 * Returns false if no producer matches the ID, if the connect command fails or if an exception
	 * escapes. A CanPacketListener stays registered on the model only while the upgrade runs.
	 */
	private boolean upgradeProducers(String producerID, DynoModule module) {
		boolean result = false;
		PktProducerData producer = DiagModel.findProducer(diagModel.getProducers(), producerID);
		if (producer != null) {
			Command cmd = new CmdConnectProducer(diagModel, producer);
			try {
				if (cmd.execute()) {
					CanPacketListener firmwareVersion = new CanPacketListener();
					diagModel.addCanPacketListener(firmwareVersion);
					result = upgradeModuleFirmware(getUpgradeData(module));
					diagModel.removeCanPacketListener(firmwareVersion);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Connects to each producer in turn, upgrades it and disconnects. The upgrade result does not
	 * affect the return value: false comes only from a failed disconnect, which also ends the
	 * loop.
	 */
	private boolean upgradeAllProducers(DynoModule module) {
		boolean result = true;
		Iterator<PktProducerData> itPro = diagModel.getProducers().iterator();
		while (itPro.hasNext()) {
			PktProducerData producer = itPro.next();
			Command cmd = new CmdConnectProducer(diagModel, producer);
			try {
				if (cmd.execute()) {
					upgradeModuleFirmware(getUpgradeData(module));
				}
				cmd = new CmdDisconnect(diagModel, diagModel.getCurDynoServerConnection());
				if (!cmd.execute()) {
					result = false;
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @param producerID
	 *            - unique id as string. If null and several producers are
	 *            available, a dialog to select the producer is presented to
	 *            the user.
	 * @param dynoModule
	 *            - module to upgrade, or null to upgrade all modules
	 */
	public boolean doUpgrade(String producerID, DynoModule dynoModule) {
		boolean result = false;

		try {
			configureUI();
			
			Command cmd = new CmdRetreiveProducers(diagModel);
			if (cmd.execute()) {
				List<PktProducerData> producers = diagModel.getDynoProducers();
				// With several producers and no ID, the user chooses. A single producer is always
				// used, even over a given ID. Several producers with an ID keep that ID.
				if (producers.size() > 1 && producerID == null) {
					producerID = askUser(producers);
				} else if (producers.size() == 1) {
					producerID = producers.get(0).getIDasString();
				}

				// A null or empty ID, for example from a cancelled dialog, leaves the result
				// false.
				if (producerID != null && !producerID.isEmpty())
					result = upgradeProducers(producerID, dynoModule);				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null if the list is null or empty, or if the dialog is not confirmed.
	 */
	private String askUser(List<PktProducerData> producers) {
		String producerID = null;
		if (producers != null && producers.size() > 0) {
			DlgSelectProducer dlg = DlgSelectProducer.createDlgSelectProducer(null, producers);
			if (dlg.isOk()) {
				producerID = dlg.getProducerID();
			}
		} else {
			System.out.println("No Producers available");
		}
		return producerID;
	}
}
