/*
 * Discovers a dyno server, registers a producer with it and keeps each registered connection in a
 * list whose first entry is treated as the current one. Starting comms hands that connection to a
 * CommunicationControler with a CAN or PC packet monitor chosen by producer type, then starts a
 * daemon timer that asks every registered connection for device status each 100 ms unless firmware
 * mode is set. Comms loss, disconnect and shutdown each stop the timer and packet logging; comms
 * loss is also passed on to the notifier given at construction when it is not null. main either
 * runs a command-line firmware upgrade and exits the process, or starts the GUI.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.authorisation.LogonHandler;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.DynoServerConnection;
import au.com.ralrolor.comms.PacketWriter;
import au.com.ralrolor.comms.PktProducerData;
import au.com.ralrolor.comms.ServerExplorer;
import au.com.ralrolor.firmware.PacketInterface;
import au.com.ralrolor.gui.ExitApplicationListener;
import au.com.ralrolor.gui.MainFrame;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class implements the model for the diagnostic application
 * 
 *
 */
public class DiagModel implements ExitApplicationListener, CommsLostNotify {
	/**
	 * Connections whose registration succeeded; index 0 is what getCurDynoServerConnection
	 * returns. Entries are added only by the registerProducer overloads and removed by
	 * disconnectServer or reset.
	 */
	private ArrayList<DynoServerConnection> dynoServerConnections;
	/**
	 * Starts empty and is replaced as a whole by setAvailableProducer, so the filtering getters
	 * return empty lists until a list is supplied.
	 */
	private ArrayList<PktProducerData> producers;
	private CommunicationControler commsControler;
	/**
	 * May be null, as in the model built by doFirmwareUpgrade, so commsLost checks it before
	 * forwarding.
	 */
	private CommsLostNotify commsLostNotify;	// Notification mechanism to return comms error to application that created this object  
	private LogonHandler logonHandler;
	/**
	 * Read and written only through the synchronized accessors, so the timer thread sees changes
	 * made on other threads.
	 */
	private boolean firmwareMode;
	/**
	 * Null while no timer is running; startStatusTimer sets it and stopStatusTimer cancels and
	 * clears it.
	 */
	private Timer statusTimer;	
	/**
	 * Stays null when no packet log file name is configured, which turns the logging helpers into
	 * no-ops.
	 */
	private PacketLogger packetLogger;
	private PacketInterface firmwarePacketHandler;
	
	/**
	 * This class handles status time calls periodically requesting the dyno devices to send updated status
	 * back to the diagnostic application.
	 *
	 */
	class StatusTimerTask extends TimerTask {
		/**
		 * Period between status requests; the first request also waits 100 ms, given as a literal
		 * in startStatusTimer.
		 */
		public static final long TIMER_INTERVAL = 100;	// 100 ms
		
		@Override
		public void run() {
			// Firmware mode is checked before each connection, so setting it during a pass stops
			// the remaining status requests of that tick.
			// A copy is walked, as other threads may add or remove connections meanwhile.
			Iterator<DynoServerConnection> it = new ArrayList<DynoServerConnection>(dynoServerConnections).iterator();
			while(it.hasNext() && !isInFirmwareMode())  {
				it.next().updateDeviceSatus();
			}
		}
	}
	
	/**
	 * The controller is given this model; the packet logger is created only when the configured
	 * file name is non-null and non-empty.
	 */
	public DiagModel(CommsLostNotify commsLostNotify){
		producers = new ArrayList<PktProducerData>();
		dynoServerConnections = new ArrayList<DynoServerConnection>();
		commsControler = new CommunicationControler(this);
		this.commsLostNotify = commsLostNotify;
		logonHandler = new LogonHandler();
		firmwareMode = false;
		
		String logFile = AppConfig.getPacketLogFileName();
		if (logFile != null && !logFile.isEmpty()) 
			packetLogger = new PacketLogger(logFile);
	}
	
	/**
	 * First status request after 100 ms, then one every TIMER_INTERVAL. A timer still running is
	 * stopped first.
	 */
	private void startStatusTimer() {
		stopStatusTimer();
		statusTimer = new Timer(true);	// use daemon thread, so it is killed when application finishes
		if (statusTimer != null) 
			statusTimer.schedule(new StatusTimerTask(), 100, StatusTimerTask.TIMER_INTERVAL);
	}
	
	/**
	 * Can be called when no timer runs; the field is cleared because a cancelled java.util.Timer
	 * cannot schedule again, so the next start needs a new Timer.
	 */
	private void stopStatusTimer() {
		if (statusTimer != null) {
			statusTimer.cancel();
			statusTimer = null;
		}
	}
	
	/**
	 * Also reached through handleApplicationExiting; stops status polling, then comms, then
	 * logging.
	 */
	public void doShutdownTask() {
		stopStatusTimer();
		commsControler.stopComms();		
		enablePacketLogging(false);
	}
	
	/**
	 * This method looks for a producer in a list of ProducerData [provided via producerList] and
	 * reports whether a matching entry was found.
	 * 
	 * @param producerList A list of ProducerData objects to search for the one we require, the list
	 *        came from the server either directly or from a ServiceProducer, either way
	 * @param producer The producer to find in the available producerList list  
	 * @return  True if found, false otherwise
	 */
	static public boolean findProducer(List<PktProducerData> producerList, PktProducerData producer) {
        // Linear search using PktProducerData.compare; stops at the first match, and an empty list
        // gives false.
        boolean bFound = false;
        
        
        Iterator<PktProducerData> it = producerList.iterator();
        while (it.hasNext()) {
        	PktProducerData prod = it.next();
            if (prod.compare(producer)) {
                bFound = true;
                break;
            }
        }

        return bFound;
	}
	
	/**
	 * This method iterates through the supplied producerList and tries to locate the one that 
	 * matches the producerID supplied 
	 * 
	 * @param producerList the list of Producers Available to the curDynoServerConnection on the local network
	 * @param producerID the producer ID of the one producer we would like to lookup and return if we find it
	 * @return the matching producer if found, otherwise null
	 */
	static public PktProducerData findProducer(ArrayList<PktProducerData> producerList, String producerID)  {
		// Compares getIDasString with equals, so a null producerID never matches; returns the
		// first match, or null when none matches.
		PktProducerData producerData = null;
		
		Iterator<PktProducerData> it = producerList.iterator();
		while (it.hasNext()) {
			PktProducerData producer = it.next();
			if (producer.getIDasString().equals(producerID)) {
				producerData = producer;
				break;
			}
		}
		
		return producerData;
	}
	
	/**
	 * This method tries to discover a dyno server on the local network.
	 * 
	 * @return A Valid DynoServerConnction object to the dyno server or null
	 */
	public DynoServerConnection discoverServer() throws Exception {
		// Returns null without throwing when discover reports no server; only the two network
		// exceptions are turned into an error.
		DynoServerConnection serverConnection = null;		
		ServerExplorer explorer = new ServerExplorer();
		boolean throwError = false;		
		
		try {
			if (explorer.discover() == true) {				
				// NOTE - We will query servers for available ProducerData, before we attempt to 
				//        Register with the server
				serverConnection = explorer.createDynoServerConnection();	
			}
		}
		catch (UnknownHostException e) {
			throwError = true;
		}
		catch (IOException e) {
			throwError = true;
		}
		
		// Both caught exceptions become one plain Exception, so the cause is not passed on; the
		// message names the server IP only when the explorer holds a non-empty one.
		if (throwError == true) {
			if (explorer.getServerIp() != null && !explorer.getServerIp().isEmpty())
				throw new Exception("No server available at " + explorer.getServerIp());
			else 
				throw new Exception("No server available");
		}		
		
		return serverConnection;
	}
	
	/**
	 * This method is called to disconnect from a specific ServerConnection object.
	 * 
	 */
	public boolean disconnectServer(DynoServerConnection svrCon) {				
		// Stops the timer and the comms controller as a whole, not just traffic for svrCon, then
		// drops svrCon and stops logging; the result is always true.
		stopStatusTimer();
		commsControler.stopComms();
		dynoServerConnections.remove(svrCon);
		enablePacketLogging(false);
		return true;
	}

	/**
	 * This method connects to the specified Dyno Server and registers
	 * the specified producer
	 * 
	 * @param svrCon DynoServer connection to register to
	 * @param producer the producer to register
	 * @return true if the producer was registered
	 */
	public boolean registerProducer(DynoServerConnection svrCon, PktProducerData producer) {
		// A null connection gives false. On success the connection is added only if not already
		// listed, so registering again does not create a duplicate entry.
		boolean bReturn = false;

		if (svrCon != null) {
			if (svrCon.register(producer) == true) {
				if (!dynoServerConnections.contains(svrCon))
					dynoServerConnections.add(svrCon);
				bReturn = true;
			}
		}
		
		return bReturn;
	}
	
	/**
	 *  This method is same as registerProducer with svrCon and producer passed in as arguments   
	 *  but adds a service list to return the list of available producer services
	 *  
	 * @param svrCon DynoServer connection to register to
	 * @param producer the producer to register
	 * @param services the list of available producer services
	 * @return true if the producer was registered
	 */
	public boolean registerProducer(DynoServerConnection svrCon, PktProducerData producer, ArrayList<PktProducerData> services) {
		// Same rules as the two-argument overload; services is handed to register with the
		// producer.
		boolean bReturn = false;

		if (svrCon != null) {
			if (svrCon.register(producer, services) == true) {
				if (!dynoServerConnections.contains(svrCon))
					dynoServerConnections.add(svrCon);
				bReturn = true;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * This method will perform a number of steps
	 * 1. Locate the server
	 * 2. Obtain a list of available producers
	 * 3. Locate the specific producer in the server producer list
	 * 4. Register with the DynoServer to the nominated producer 
	 * 
	 * @param producer  The producer to use to register. We will attempt to find and register with this producer 
	 * @return A valid DynoServerConnction object to the dyno server or null if not found
	 */
	public DynoServerConnection registerProducer(PktProducerData producer) {
		// A non-null result only means a server was found: the producer may be absent from the
		// server list, and the outcome of registerProducer(svrCon, producer) is not returned. Any
		// exception is printed; if it comes from discovery the result is null.
		DynoServerConnection svrCon = null;
		
		try {
			svrCon = discoverServer();
			if (svrCon != null) {
				ArrayList<PktProducerData> producerList = new ArrayList<PktProducerData>();
				if (svrCon.getAllProducer(producerList) == true) {					
					if (findProducer(producerList, producer)) 
						registerProducer(svrCon, producer);
				}				
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}		
		
		return svrCon;
	}
	
	/**
	 * This method will find a server available, retrieve a producer list from the server, and then return
	 * a valid DynoServercConnection object associated with the server found 
	 * 
	 * @param producer   This the producer or client requesting the producer service
	 * @return A valid DynoServerConnection object or null if no server is found
	 */
	public DynoServerConnection registerProducerWithServices(PktProducerData producer, int nMinServiceID) {
		// As with registerProducer(producer), a non-null result only shows a server was found, not
		// that registration succeeded.
		DynoServerConnection svrCon = null;
		
		try {			
			System.out.println("registerProducer : Discover Server");
			svrCon = discoverServer();
			if (svrCon != null) {
				ArrayList<PktProducerData> producerList = new ArrayList<PktProducerData>();
				System.out.println("registerProducer : Attempt to Get all producers");
				if (svrCon.getAllProducer(producerList) == true) {
					ArrayList<PktProducerData> serviceList = new ArrayList<PktProducerData>();

					// Split the services and producers
					for( int i = 0 ; i < producerList.size(); i++ ) {
						if ( producerList.get(i).getProducerType().IsService() )
						    serviceList.add(producerList.get(i));
					}
					
					System.out.println("registerProducer : We have found more than one Producer");
					
					if (findProducer(producerList, producer) == true) {
						System.out.println("registerProducer : Attempt to Register Producer");
						registerProducer(svrCon, producer, serviceList);					
					}
				}				
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return svrCon;
	}

	/**
	 * This method is called to update the list of producers available on 
	 * the current dyno server. 
	 * 
	 * @param producers The list of producers available
	 */
	public void setAvailableProducer(ArrayList<PktProducerData> producers) {
		// Keeps the given list itself; a null argument throws NullPointerException at size().
		System.out.println(producers.size() + " producers available");
		this.producers = producers;
	}
	
	/**
	 * This method is called to retrieve the list of dyno server connections
	 * that have been registered.
	 */
	public ArrayList<DynoServerConnection> getDynoServerConnections() {
		return dynoServerConnections;
	}
		
	/**
	 * This method is called to retrieve the currently active DynoServerConnection
	 * that is being used for communication.
	 * 
	 * @return the currently active DynoServerConnection that is being used for 
	 * communication.
	 */
	public DynoServerConnection getCurDynoServerConnection() {
		// Null when no connection has been registered.
		DynoServerConnection dsc = null;
		
		if (dynoServerConnections != null && dynoServerConnections.size() > 0)
			dsc = dynoServerConnections.get(0);
		
		return dsc;
	}

	/**
	 * This method starts communication with the dyno server and creates a PacketMonitor object
	 * to receive incoming packets.
	 * 
	 * @return true if communication was started
	 */
	boolean startDynoComms(DynoServerConnection svrCon) {
		// Comms start only for a connection that has a registered producer; otherwise false is
		// returned and no timer starts.
		boolean bReturn = false;
		
		enablePacketLogging(true);
		
		PktProducerData producer = svrCon.getRegisteredProducer();
		if (producer != null) {
			// Determine the monitor to use, generally producers will use CAN packets, 
			// the exception to the rule is for the CalcOutputStream which returns a 
			// Xpc Packet stream to the client.
			PacketMonitor packetMonitor;
			// A CalcOutputStream producer gets a PcPacketMonitor; every other producer type gets a
			// CanPacketMonitor.
			if (producer.getProducerType() == PktProducerData.ProducerType.CalcOutputStream)
				packetMonitor = new PcPacketMonitor();
			else
				packetMonitor = new CanPacketMonitor();
				
			// The status timer is started only after the controller reports success.
			bReturn = commsControler.startDynoComms(svrCon, this, packetMonitor);
			if (bReturn == true)
				startStatusTimer();
		}
		
		return bReturn;		
	}

	@Override
	public void handleApplicationExiting() {
		doShutdownTask();
	}

	/**
	 * This allows the specified CanPacketListener to be notified of any
	 * CAN packets detected
	 * 
	 * @param listener
	 */
	public void addCanPacketListener(CanPacketListener listener) {
		commsControler.addCanPacketListener(listener);
	}
	
	/**
	 * This allows the specified PcPacketListener to be notified of any
	 * PC packets detected
	 * 
	 * @param listener
	 */
	public void addPcPacketListener(PcPacketListener listener) {
		commsControler.addPcPacketListener(listener);
	}
	
	public void removeCanPacketListener(Observer listener) {
		commsControler.removeCanPacketListener(listener);
	}
	
	/**
	 * This will remove any dyno server connections active
	 */
	public void reset() {
		// Empties the connection list only; the timer, comms and logging are left as they are.
		Iterator<DynoServerConnection> it = dynoServerConnections.iterator();
		while (it.hasNext()) {
			
			it.next();
			it.remove();
		}
	}

	public void addDynoModuleMonitor(DynoModuleMonitor monitor) {
		commsControler.addDynoModuleMonitor(monitor);		
	}

	@Override
	public void commsLost(DynoServerConnection dynoServerConnection) {
		// Polling stops first, then the notifier is told, then logging stops.
		stopStatusTimer();
		if (commsLostNotify != null) 
			commsLostNotify.commsLost(dynoServerConnection);
		enablePacketLogging(false);
	}

	public ArrayList<PktProducerData> getProducers() {
		return producers;
	}
	
	/**
	 * Keeps producers whose type reports IsDyno, in list order.
	 */
	public List<PktProducerData> getDynoProducers() {
		List<PktProducerData> resultList = new ArrayList<PktProducerData>();
		
		for (PktProducerData producer : producers) {
			if (producer.getProducerType().IsDyno()) 
				resultList.add(producer);
		}
		
		return resultList; 
		
	}
	
	/**
	 * Will return a list of all producers matching the supplied ProducerType
	 * @param prodType Producer type
	 * @return List of all producers matching the supplied ProducerType 
	 */
	public List<PktProducerData> getProducers(PktProducerData.ProducerType prodType) {
		// Matches the type by identity, in list order.
		List<PktProducerData> resultList = new ArrayList<PktProducerData>();
		
		for (PktProducerData producer : producers) {
			if (producer.getProducerType() == prodType) 
				resultList.add(producer);
		}
		
		return resultList; 
		
	}

	public LogonHandler getLogonHandler() {
		return logonHandler;
	}
	

	public PacketInterface getFirmwarePacketHandler() {
		return firmwarePacketHandler;
	}

	public void setFirmwarePacketHandler(PacketInterface firmwarePacketHandler) {
		this.firmwarePacketHandler = firmwarePacketHandler;
	}

	/**
	 * Synchronized with setFirmwareMode so the flag is read consistently from the timer thread.
	 */
	public synchronized boolean isInFirmwareMode() {
		return firmwareMode;
	}

	public synchronized void setFirmwareMode(boolean firmwareMode) {
		this.firmwareMode = firmwareMode;
	}
	
	public PacketLogger getPacketLogger() {
		return packetLogger;
	}
	
	/**
	 * Does nothing when no packet logger was configured.
	 */
	void enablePacketLogging(boolean enable) {
		if (getPacketLogger() != null) {
			if (enable) 
				getPacketLogger().start();
			else
				getPacketLogger().stop();
		}
	}
	
	/**
	 * False when no packet logger was configured.
	 */
	boolean isPacketLoggingEnabled() {
		if (getPacketLogger() != null) 
			return getPacketLogger().isLogging();
		else
			return false;
	}
	
	/**
	 * Builds a new writer on each call; needs at least one registered connection, since
	 * getCurDynoServerConnection otherwise returns null and this throws NullPointerException.
	 */
	public PacketWriter getPacketWriter() {		
		return new PacketWriter(getCurDynoServerConnection().getOutputStream(), getPacketLogger());
	}
	
	/**
	 * Ends the process with exit status 0 when the upgrade succeeds and 1 when it fails.
	 */
	private static void doFirmwareUpgrade(String producerID, DynoModule dynoModule) {
		
		boolean upgradeResult;
		
		// Create a DiagModel just to access upgrade functionality
		FirmwareUpgradeHandler firmwareUpgradeHandler = new FirmwareUpgradeHandler(new DiagModel(null));
		if (firmwareUpgradeHandler != null)	{			
			
			upgradeResult = firmwareUpgradeHandler.doUpgrade(producerID, dynoModule);
			if (!upgradeResult) {				
				System.exit(1);
			}
			else
				System.exit(0);
		}
	}

	/**
	 * main entry point for diagnostic application
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// create the command line parser
		CommandLineParser parser = new BasicParser();

		// create the Options
		Options options = new Options();
		// -u takes no value; -d and -m each take one.
		options.addOption("u", "upgrade", false, "Start the firmware upgrade process");
		options.addOption("d", "dyno", true, "specify dyno producer");		
		options.addOption("m", "module", true, "specify one or more modules separated by space");

		try{
			// parse the command line arguments
			CommandLine commandLine = parser.parse( options, args );

			// In upgrade mode -d and -m are optional, so doFirmwareUpgrade may receive null for
			// either; without -u the arguments go unchanged to the GUI.
			if(commandLine.hasOption('u')) {
				// Dyno client identifier
				String producerId = null;
				DynoModule dynoModule = null;
				
				if(commandLine.hasOption('d')) {
					producerId = commandLine.getOptionValue('d');
				}
				// module name e.g. PC, Comms, "Pit Master", EDM, "Command Module", BedCtrl, Weather, "Pit Slave"
				if(commandLine.hasOption('m')) {
					String moduleName = commandLine.getOptionValue('m');
					dynoModule = DynoModule.fromString(moduleName);
					// An unknown module name prints the valid choices and ends main without
					// upgrading.
					if(dynoModule == null) {
						System.out.println("invalid module specified!");
						System.out.println("   valid module are: PC | Comms | \"Pit Master\" | EDM | \"Command Module\" | Weather | \"Pit Slave\" | BedCtrl");
						return;
					}
				}
				doFirmwareUpgrade(producerId, dynoModule);
			}
			else {
			    // Without the upgrade option, start GUI mode
				MainFrame.main(args);
			}

		}
		catch(ParseException exception){
			// A parse error prints the stack trace and ends main, so neither the upgrade nor the
			// GUI starts.
			exception.printStackTrace();
		}
	}
	
}
