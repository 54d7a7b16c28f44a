/*
 * Runs a configuration session with a command module as a polled state machine. Each processState
 * call sends a heartbeat, runs the handler for the current state, and stores the state that
 * handler returns. The session first reads each setting into the shared static config_ fields, one
 * request at a time, and then enables the dialog and waits. After apply, it writes every field
 * back in a fixed order and finishes with a save request. Each TX state sends one packet and loads
 * retryCounter. Its RX state then waits for the matching reply command and goes back to resend
 * when the counter runs out.
 */
package au.com.ralrolor.firmware;

import au.com.ralrolor.gui.DlgConfigureFirmwareCommandModulePDA;

public class ConfiguratorStates_CommandModulePDA extends FirmwareStates
{
	
	/**
	 * Read replies map the codes 1, 2 and 3 to Archer, IPAQ and DAP, and the write maps them back
	 * the same way. Any other code in a reply leaves the previous value, which is DAP after
	 * loadFactoryDefaults.
	 */
	public static ModelTypes config_ModelType;
	/**
	 * No request reads this directly. It is set from the roller diameter once the second roller
	 * reply arrives, and it picks which configurator file entries the default lookups use.
	 */
	public static DynoTypes config_DynoType;
	/**
	 * Holds the raw 16-bit reply divided by 10. On write it is multiplied by 10 and truncated, so
	 * only one decimal place goes back to the device.
	 */
	public static Double config_MaxSpeed_kph;
	/**
	 * Same scaling as config_MaxSpeed_kph: the reply is divided by 10 on read, and the value is
	 * multiplied by 10 and truncated on write.
	 */
	public static Double config_MaxSpeed_mph;
	/**
	 * Holds the 16-bit reply unscaled, and is sent back unchanged on write.
	 */
	public static Integer config_MaxSpeed_rpm;
	/**
	 * The raw 16-bit reply value is kept as read and written back as is. loadFactoryDefaults sets
	 * it to 0.
	 */
	public static int config_FeatureLevel;
	/**
	 * The raw 16-bit reply value is kept as read and written back as is. loadFactoryDefaults sets
	 * it to 0.
	 */
	public static int config_DemoMode;
	/**
	 * Built from two replies as (first × 0x10000 + second) / 100. It is multiplied by 100 and
	 * split into two 16-bit halves for writing.
	 */
	public static Double config_RollerDiameter;
	/**
	 * Kept as six upper-case hex pairs separated by colons, 17 characters in all. The write states
	 * cut fixed character positions out of it, so anything stored here must keep exactly that
	 * layout.
	 */
	public static String config_Bluetooth;
	/**
	 * Carries the first roller diameter reply from its RX state to the next one, where it is
	 * combined with the second reply.
	 */
	public static int config_RollerDiameterTemp;
	
	/**
	 * Counts processState calls, not time: an RX state polls this many times without its reply
	 * before returning to its TX state to resend.
	 */
	private static final int RETRY_COUNTER_RELOAD_SHORT = 1000;
	
	/**
	 * Number of processState calls since the last heartbeat was sent. START sets it to 0.
	 */
	private int heartBeatTimer;
	
	/**
	 * State codes for this session. currentState holds one of the int constants below, and
	 * getString maps each code back to its name.
	 */
	public class CommandModule_States extends State
	{
		CommandModule_States()
		{
			constructorInit();
		}

		/**
		 * Wraps a raw state code. The handlers create these with one of the constants below as the
		 * state they return.
		 */
		public CommandModule_States(int value)
		{
			super(value);
			constructorInit();
		}

		/**
		 * Takes its code from another State through the superclass constructor.
		 */
		public CommandModule_States(State value)
		{
			super(value);
			constructorInit();
		}

		private void constructorInit()
		{
		}
		
		/**
		 * Codes 2 to 21 form the read phase, one TX/RX pair per setting in the order the handlers
		 * chain them. The roller diameter and Bluetooth address each take two pairs.
		 */
		public static final int START = 1;
		public static final int TX_GET_DEVICE_CONFIG_ModelType = 2;
		public static final int RX_GET_DEVICE_CONFIG_ModelType = 3;
		public static final int TX_GET_DEVICE_CONFIG_MaxSpeed_kph = 4;
		public static final int RX_GET_DEVICE_CONFIG_MaxSpeed_kph = 5;
		public static final int TX_GET_DEVICE_CONFIG_MaxSpeed_mph = 6;
		public static final int RX_GET_DEVICE_CONFIG_MaxSpeed_mph = 7;
		public static final int TX_GET_DEVICE_CONFIG_MaxSpeed_rpm = 8;
		public static final int RX_GET_DEVICE_CONFIG_MaxSpeed_rpm = 9;
		public static final int TX_GET_DEVICE_CONFIG_FeatureLevel = 10;
		public static final int RX_GET_DEVICE_CONFIG_FeatureLevel = 11;
		public static final int TX_GET_DEVICE_CONFIG_DemoMode = 12;
		public static final int RX_GET_DEVICE_CONFIG_DemoMode = 13;
		public static final int TX_GET_DEVICE_CONFIG_RollerDiameter1 = 14;
		public static final int RX_GET_DEVICE_CONFIG_RollerDiameter1 = 15;
		public static final int TX_GET_DEVICE_CONFIG_RollerDiameter2 = 16;
		public static final int RX_GET_DEVICE_CONFIG_RollerDiameter2 = 17;
		public static final int TX_GET_DEVICE_CONFIG_Bluetooth_LSB = 18;
		public static final int RX_GET_DEVICE_CONFIG_Bluetooth_LSB = 19;
		public static final int TX_GET_DEVICE_CONFIG_Bluetooth_MSB = 20;
		public static final int RX_GET_DEVICE_CONFIG_Bluetooth_MSB = 21;

		/**
		 * After the reads, POPULATE_DIALOG runs once and the machine then idles in
		 * WAITING_FOR_APPLY until changes or apply are seen.
		 */
		public static final int POPULATE_DIALOG = 22;
		public static final int WAITING_FOR_APPLY = 23;
		
		/**
		 * Write phase. The order differs from the read phase: roller diameter is written right
		 * after model type and before the speeds, and the phase ends with a save request.
		 */
		public static final int TX_SET_DEVICE_CONFIG_ModelType = 24;
		public static final int RX_SET_DEVICE_CONFIG_ModelType = 25;
		public static final int TX_SET_DEVICE_CONFIG_RollerDiameter1 = 26;
		public static final int RX_SET_DEVICE_CONFIG_RollerDiameter1 = 27;
		public static final int TX_SET_DEVICE_CONFIG_RollerDiameter2 = 28;
		public static final int RX_SET_DEVICE_CONFIG_RollerDiameter2 = 29;
		public static final int TX_SET_DEVICE_CONFIG_MaxSpeed_kph = 30;
		public static final int RX_SET_DEVICE_CONFIG_MaxSpeed_kph = 31;
		public static final int TX_SET_DEVICE_CONFIG_MaxSpeed_mph = 32;
		public static final int RX_SET_DEVICE_CONFIG_MaxSpeed_mph = 33;
		public static final int TX_SET_DEVICE_CONFIG_MaxSpeed_rpm = 34;
		public static final int RX_SET_DEVICE_CONFIG_MaxSpeed_rpm = 35;
		public static final int TX_SET_DEVICE_CONFIG_FeatureLevel = 36;
		public static final int RX_SET_DEVICE_CONFIG_FeatureLevel = 37;
		public static final int TX_SET_DEVICE_CONFIG_DemoMode = 38;
		public static final int RX_SET_DEVICE_CONFIG_DemoMode = 39;
		public static final int TX_SET_DEVICE_CONFIG_Bluetooth_LSB = 40;
		public static final int RX_SET_DEVICE_CONFIG_Bluetooth_LSB = 41;
		public static final int TX_SET_DEVICE_CONFIG_Bluetooth_MSB = 42;
		public static final int RX_SET_DEVICE_CONFIG_Bluetooth_MSB = 43;
		public static final int TX_SET_DEVICE_CONFIG_Save = 44;
		public static final int RX_SET_DEVICE_CONFIG_Save = 45;
		public static final int CONFIGURATION_FINISHED = 46;

		/**
		 * processState has no case for this code, so a state holding it never changes. The
		 * constructor uses it as the initial old state, so the first debug comparison always sees
		 * a change.
		 */
		public static final int ERROR_UNKNOWN = 1000;


		
		/**
		 * Names the current code through a switch. Any code without a case, ERROR_UNKNOWN
		 * included, falls to the default and yields "ERROR_UNKNOWN", so the opening text is always
		 * replaced before return.
		 */
		public String getString()
		{
			String returnString = "getString() entry not created in UpgraderStates for value of " + getState();
			switch (getState())
			{
				case START: returnString = "START"; break;
				case TX_GET_DEVICE_CONFIG_ModelType: returnString = "TX_GET_DEVICE_CONFIG_ModelType"; break;
				case RX_GET_DEVICE_CONFIG_ModelType: returnString = "RX_GET_DEVICE_CONFIG_ModelType"; break;
				case TX_GET_DEVICE_CONFIG_MaxSpeed_kph: returnString = "TX_GET_DEVICE_CONFIG_MaxSpeed_kph"; break;
				case RX_GET_DEVICE_CONFIG_MaxSpeed_kph: returnString = "RX_GET_DEVICE_CONFIG_MaxSpeed_kph"; break;
				case TX_GET_DEVICE_CONFIG_MaxSpeed_mph: returnString = "TX_GET_DEVICE_CONFIG_MaxSpeed_mph"; break;
				case RX_GET_DEVICE_CONFIG_MaxSpeed_mph: returnString = "RX_GET_DEVICE_CONFIG_MaxSpeed_mph"; break;
				case TX_GET_DEVICE_CONFIG_MaxSpeed_rpm: returnString = "TX_GET_DEVICE_CONFIG_MaxSpeed_rpm"; break;
				case RX_GET_DEVICE_CONFIG_MaxSpeed_rpm: returnString = "RX_GET_DEVICE_CONFIG_MaxSpeed_rpm"; break;
				case TX_GET_DEVICE_CONFIG_FeatureLevel: returnString = "TX_GET_DEVICE_CONFIG_FeatureLevel"; break;
				case RX_GET_DEVICE_CONFIG_FeatureLevel: returnString = "RX_GET_DEVICE_CONFIG_FeatureLevel"; break;
				case TX_GET_DEVICE_CONFIG_DemoMode: returnString = "TX_GET_DEVICE_CONFIG_DemoMode"; break;
				case RX_GET_DEVICE_CONFIG_DemoMode: returnString = "RX_GET_DEVICE_CONFIG_DemoMode"; break;
				case TX_GET_DEVICE_CONFIG_RollerDiameter1: returnString = "TX_GET_DEVICE_CONFIG_RollerDiameter1"; break;
				case RX_GET_DEVICE_CONFIG_RollerDiameter1: returnString = "RX_GET_DEVICE_CONFIG_RollerDiameter1"; break;
				case TX_GET_DEVICE_CONFIG_RollerDiameter2: returnString = "TX_GET_DEVICE_CONFIG_RollerDiameter2"; break;
				case RX_GET_DEVICE_CONFIG_RollerDiameter2: returnString = "RX_GET_DEVICE_CONFIG_RollerDiameter2"; break;
				case TX_GET_DEVICE_CONFIG_Bluetooth_LSB: returnString = "TX_GET_DEVICE_CONFIG_Bluetooth_LSB"; break;
				case RX_GET_DEVICE_CONFIG_Bluetooth_LSB: returnString = "RX_GET_DEVICE_CONFIG_Bluetooth_LSB"; break;
				case TX_GET_DEVICE_CONFIG_Bluetooth_MSB: returnString = "TX_GET_DEVICE_CONFIG_Bluetooth_MSB"; break;
				case RX_GET_DEVICE_CONFIG_Bluetooth_MSB: returnString = "RX_GET_DEVICE_CONFIG_Bluetooth_MSB"; break;
				case POPULATE_DIALOG: returnString = "POPULATE_DIALOG"; break;
				case WAITING_FOR_APPLY: returnString = "WAITING_FOR_APPLY"; break;
				case TX_SET_DEVICE_CONFIG_ModelType: returnString = "TX_SET_DEVICE_CONFIG_ModelType"; break;
				case RX_SET_DEVICE_CONFIG_ModelType: returnString = "RX_SET_DEVICE_CONFIG_ModelType"; break;
				case TX_SET_DEVICE_CONFIG_RollerDiameter1: returnString = "TX_SET_DEVICE_CONFIG_RollerDiameter1"; break;
				case RX_SET_DEVICE_CONFIG_RollerDiameter1: returnString = "RX_SET_DEVICE_CONFIG_RollerDiameter1"; break;
				case TX_SET_DEVICE_CONFIG_RollerDiameter2: returnString = "TX_SET_DEVICE_CONFIG_RollerDiameter2"; break;
				case RX_SET_DEVICE_CONFIG_RollerDiameter2: returnString = "RX_SET_DEVICE_CONFIG_RollerDiameter2"; break;
				case TX_SET_DEVICE_CONFIG_MaxSpeed_kph: returnString = "TX_SET_DEVICE_CONFIG_MaxSpeed_kph"; break;
				case RX_SET_DEVICE_CONFIG_MaxSpeed_kph: returnString = "RX_SET_DEVICE_CONFIG_MaxSpeed_kph"; break;
				case TX_SET_DEVICE_CONFIG_MaxSpeed_mph: returnString = "TX_SET_DEVICE_CONFIG_MaxSpeed_mph"; break;
				case RX_SET_DEVICE_CONFIG_MaxSpeed_mph: returnString = "RX_SET_DEVICE_CONFIG_MaxSpeed_mph"; break;
				case TX_SET_DEVICE_CONFIG_MaxSpeed_rpm: returnString = "TX_SET_DEVICE_CONFIG_MaxSpeed_rpm"; break;
				case RX_SET_DEVICE_CONFIG_MaxSpeed_rpm: returnString = "RX_SET_DEVICE_CONFIG_MaxSpeed_rpm"; break;
				case TX_SET_DEVICE_CONFIG_FeatureLevel: returnString = "TX_SET_DEVICE_CONFIG_FeatureLevel"; break;
				case RX_SET_DEVICE_CONFIG_FeatureLevel: returnString = "RX_SET_DEVICE_CONFIG_FeatureLevel"; break;
				case TX_SET_DEVICE_CONFIG_DemoMode: returnString = "TX_SET_DEVICE_CONFIG_DemoMode"; break;
				case RX_SET_DEVICE_CONFIG_DemoMode: returnString = "RX_SET_DEVICE_CONFIG_DemoMode"; break;
				case TX_SET_DEVICE_CONFIG_Bluetooth_LSB: returnString = "TX_SET_DEVICE_CONFIG_Bluetooth_LSB"; break;
				case RX_SET_DEVICE_CONFIG_Bluetooth_LSB: returnString = "RX_SET_DEVICE_CONFIG_Bluetooth_LSB"; break;
				case TX_SET_DEVICE_CONFIG_Bluetooth_MSB: returnString = "TX_SET_DEVICE_CONFIG_Bluetooth_MSB"; break;
				case RX_SET_DEVICE_CONFIG_Bluetooth_MSB: returnString = "RX_SET_DEVICE_CONFIG_Bluetooth_MSB"; break;
				case TX_SET_DEVICE_CONFIG_Save: returnString = "TX_SET_DEVICE_CONFIG_Save"; break;
				case RX_SET_DEVICE_CONFIG_Save: returnString = "RX_SET_DEVICE_CONFIG_Save"; break;
				case CONFIGURATION_FINISHED: returnString = "CONFIGURATION_FINISHED"; break;
				default: returnString = "ERROR_UNKNOWN"; break;
			}
			return returnString;
		}
		

		
	}
	
	/**
	 * The constant order does not set the wire codes. The read and write states map 1, 2 and 3
	 * explicitly.
	 */
	public enum ModelTypes {Archer, IPAQ, DAP};
	/**
	 * Chosen in the second roller diameter RX state: a diameter of 0.0 gives ENG, a value strictly
	 * between 400 and 410 gives MCY, and anything else gives CHS.
	 */
	public enum DynoTypes  {CHS, MCY, ENG};
	
	
	
	/**
	 * Starts in START with the old state set to ERROR_UNKNOWN, so the first debug call prints a
	 * full line. It also takes the configurator file from the device, and the static default
	 * lookups read their entries from that file.
	 */
	ConfiguratorStates_CommandModulePDA(FirmwareConfigurator device)
	{
		this.progressCompleted = new ProgressCompleted();
		this.status = new Status();
		this.info = new Info();
		currentState = new CommandModule_States(CommandModule_States.START);
		currentStateOld = new CommandModule_States(CommandModule_States.ERROR_UNKNOWN);
		this.device = device;
		this.configuratorFile = device.configuratorFile;
	}
	

	
	
	
	
	/**
	 * Resets every shared field before a read cycle. The default dyno type CHS decides which file
	 * entries supply the speed and diameter defaults. The Bluetooth text already has the
	 * 17-character layout that the write states parse.
	 */
	public static void loadFactoryDefaults()
	{
		config_ModelType = ModelTypes.DAP;
		config_DynoType = DynoTypes.CHS;
		// The three speed defaults and the roller diameter default come from the configurator file
		// entries, so that file must hold parseable values for the CHS keys before START runs.
		config_MaxSpeed_kph = getConfiguratorFile_MaxSpeed_kph(config_DynoType);
		config_MaxSpeed_mph = getConfiguratorFile_MaxSpeed_mph(config_DynoType);
		config_MaxSpeed_rpm = getConfiguratorFile_MaxSpeed_rpm(config_DynoType);
		config_FeatureLevel = 0;
		config_DemoMode = 0;
		config_RollerDiameter = getConfiguratorFile_RollerDiameter(config_DynoType);
		config_Bluetooth = "00:00:00:00:00:00";
	}
	
	/**
	 * Picks the entry for the given dyno type, with CHS handled by the default branch, and parses
	 * it. Text that is not a number makes Double.valueOf throw NumberFormatException, which stops
	 * loadFactoryDefaults.
	 */
	public static Double getConfiguratorFile_MaxSpeed_kph(DynoTypes dynoType)
	{
		Double value = 0.0;
		switch (dynoType)
		{
			case MCY: value = Double.valueOf(configuratorFile.fileEntries.get("MYC_MaxSpeed_kph")); break;
			case ENG: value = Double.valueOf(configuratorFile.fileEntries.get("ENG_MaxSpeed_kph")); break;
			default:  value = Double.valueOf(configuratorFile.fileEntries.get("CHS_MaxSpeed_kph")); break;
		}
		return value;
	}
	
	/**
	 * Same lookup pattern as the km/h variant, using the mph entries for each dyno type.
	 */
	public static Double getConfiguratorFile_MaxSpeed_mph(DynoTypes dynoType)
	{
		Double value = 0.0;
		switch (dynoType)
		{
			case MCY: value = Double.valueOf(configuratorFile.fileEntries.get("MYC_MaxSpeed_mph")); break;
			case ENG: value = Double.valueOf(configuratorFile.fileEntries.get("ENG_MaxSpeed_mph")); break;
			default:  value = Double.valueOf(configuratorFile.fileEntries.get("CHS_MaxSpeed_mph")); break;
		}
		return value;
	}

	/**
	 * The entry is parsed as a double and then truncated by intValue, so an entry of "2500.9"
	 * gives 2500 rather than rounding up.
	 */
	public static Integer getConfiguratorFile_MaxSpeed_rpm(DynoTypes dynoType)
	{
		Double value = 0.0;
		switch (dynoType)
		{
			case MCY: value = Double.valueOf(configuratorFile.fileEntries.get("MYC_MaxSpeed_rpm")); break;
			case ENG: value = Double.valueOf(configuratorFile.fileEntries.get("ENG_MaxSpeed_rpm")); break;
			default:  value = Double.valueOf(configuratorFile.fileEntries.get("CHS_MaxSpeed_rpm")); break;
		}
		return value.intValue();
	}

	/**
	 * Same lookup pattern, returning the diameter unscaled as written in the file.
	 */
	public static Double getConfiguratorFile_RollerDiameter(DynoTypes dynoType)
	{
		Double value = 0.0;
		switch (dynoType)
		{
			case MCY: value = Double.valueOf(configuratorFile.fileEntries.get("MYC_RollerDiameter")); break;
			case ENG: value = Double.valueOf(configuratorFile.fileEntries.get("ENG_RollerDiameter")); break;
			default:  value = Double.valueOf(configuratorFile.fileEntries.get("CHS_RollerDiameter")); break;
		}
		return value;
	}	
	
	/**
	 * Advances the session by one step per call, so it must be called repeatedly to make progress.
	 * The debug output runs before the handler and compares against the previous call's state, so
	 * it reports the state reached on the last step.
	 */
	public State processState()
	{
		generateDebugOutput();
		generateHeartbeat();
		
		
		// The same currentState object is kept for the whole session and updated through setState
		// with each handler's result, so callers always get back the same reference.
		switch (currentState.getState())
		{	
			case CommandModule_States.START:  currentState.setState(state_START()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_ModelType: currentState.setState(state_TX_GET_DEVICE_CONFIG_ModelType()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_ModelType: currentState.setState(state_RX_GET_DEVICE_CONFIG_ModelType()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_kph: currentState.setState(state_TX_GET_DEVICE_CONFIG_MaxSpeed_kph()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_kph: currentState.setState(state_RX_GET_DEVICE_CONFIG_MaxSpeed_kph()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_mph: currentState.setState(state_TX_GET_DEVICE_CONFIG_MaxSpeed_mph()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_mph: currentState.setState(state_RX_GET_DEVICE_CONFIG_MaxSpeed_mph()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_rpm: currentState.setState(state_TX_GET_DEVICE_CONFIG_MaxSpeed_rpm()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_rpm: currentState.setState(state_RX_GET_DEVICE_CONFIG_MaxSpeed_rpm()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_FeatureLevel: currentState.setState(state_TX_GET_DEVICE_CONFIG_FeatureLevel()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_FeatureLevel: currentState.setState(state_RX_GET_DEVICE_CONFIG_FeatureLevel()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_DemoMode: currentState.setState(state_TX_GET_DEVICE_CONFIG_DemoMode()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_DemoMode: currentState.setState(state_RX_GET_DEVICE_CONFIG_DemoMode()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_RollerDiameter1: currentState.setState(state_TX_GET_DEVICE_CONFIG_RollerDiameter1()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_RollerDiameter1: currentState.setState(state_RX_GET_DEVICE_CONFIG_RollerDiameter1()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_RollerDiameter2: currentState.setState(state_TX_GET_DEVICE_CONFIG_RollerDiameter2()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_RollerDiameter2: currentState.setState(state_RX_GET_DEVICE_CONFIG_RollerDiameter2()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_Bluetooth_LSB: currentState.setState(state_TX_GET_DEVICE_CONFIG_Bluetooth_LSB()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_Bluetooth_LSB: currentState.setState(state_RX_GET_DEVICE_CONFIG_Bluetooth_LSB()); break;
			case CommandModule_States.TX_GET_DEVICE_CONFIG_Bluetooth_MSB: currentState.setState(state_TX_GET_DEVICE_CONFIG_Bluetooth_MSB()); break;
			case CommandModule_States.RX_GET_DEVICE_CONFIG_Bluetooth_MSB: currentState.setState(state_RX_GET_DEVICE_CONFIG_Bluetooth_MSB()); break;
			case CommandModule_States.POPULATE_DIALOG: currentState.setState(state_POPULATE_DIALOG()); break;
			case CommandModule_States.WAITING_FOR_APPLY: currentState.setState(state_WAITING_FOR_APPLY()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_ModelType: currentState.setState(state_TX_SET_DEVICE_CONFIG_ModelType()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_ModelType: currentState.setState(state_RX_SET_DEVICE_CONFIG_ModelType()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_RollerDiameter1: currentState.setState(state_TX_SET_DEVICE_CONFIG_RollerDiameter1()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_RollerDiameter1: currentState.setState(state_RX_SET_DEVICE_CONFIG_RollerDiameter1()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_RollerDiameter2: currentState.setState(state_TX_SET_DEVICE_CONFIG_RollerDiameter2()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_RollerDiameter2: currentState.setState(state_RX_SET_DEVICE_CONFIG_RollerDiameter2()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_kph: currentState.setState(state_TX_SET_DEVICE_CONFIG_MaxSpeed_kph()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_kph: currentState.setState(state_RX_SET_DEVICE_CONFIG_MaxSpeed_kph()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_mph: currentState.setState(state_TX_SET_DEVICE_CONFIG_MaxSpeed_mph()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_mph: currentState.setState(state_RX_SET_DEVICE_CONFIG_MaxSpeed_mph()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_rpm: currentState.setState(state_TX_SET_DEVICE_CONFIG_MaxSpeed_rpm()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_rpm: currentState.setState(state_RX_SET_DEVICE_CONFIG_MaxSpeed_rpm()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_FeatureLevel: currentState.setState(state_TX_SET_DEVICE_CONFIG_FeatureLevel()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_FeatureLevel: currentState.setState(state_RX_SET_DEVICE_CONFIG_FeatureLevel()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_DemoMode: currentState.setState(state_TX_SET_DEVICE_CONFIG_DemoMode()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_DemoMode: currentState.setState(state_RX_SET_DEVICE_CONFIG_DemoMode()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_Bluetooth_LSB: currentState.setState(state_TX_SET_DEVICE_CONFIG_Bluetooth_LSB()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_Bluetooth_LSB: currentState.setState(state_RX_SET_DEVICE_CONFIG_Bluetooth_LSB()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_Bluetooth_MSB: currentState.setState(state_TX_SET_DEVICE_CONFIG_Bluetooth_MSB()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_Bluetooth_MSB: currentState.setState(state_RX_SET_DEVICE_CONFIG_Bluetooth_MSB()); break;
			case CommandModule_States.TX_SET_DEVICE_CONFIG_Save: currentState.setState(state_TX_SET_DEVICE_CONFIG_Save()); break;
			case CommandModule_States.RX_SET_DEVICE_CONFIG_Save: currentState.setState(state_RX_SET_DEVICE_CONFIG_Save()); break;
			case CommandModule_States.CONFIGURATION_FINISHED: currentState.setState(state_CONFIGURATION_FINISHED()); break;
			// Codes with no case, such as ERROR_UNKNOWN, leave the state unchanged, so the machine
			// stays on them on every later call.
			default: break;
			
		}
		
		return currentState;
	}
	
	/**
	 * Prints a dot for each call in which the state has not changed, and a full line with progress
	 * and state when it has. It then records the current code, so the next call compares against
	 * this one.
	 */
	public void generateDebugOutput()
	{
		if (currentState.getState() == currentStateOld.getState())
		{
			// WAITING_FOR_APPLY is skipped so that idling while the dialog is open does not fill
			// the console with dots.
			if (currentState.getState() != CommandModule_States.WAITING_FOR_APPLY) System.out.print(".");
		}
		else
		{

			// Progress is divided by 10.0, so a progress value of 110 prints as 11.0%.
			System.out.println("\nCONFIGURATOR -> " + progressCompleted.getValue() / 10.0 + "% State = " + currentState.toString());
		}
		
		// Must run after the comparison. Updating it first would make every call look unchanged.
		currentStateOld.setState(currentState.getState());
	}

	/**
	 * With a reload of 1, the timer goes from 0 to 1 on every call and reaches the reload at once,
	 * so a heartbeat is sent on each call. A reload of N would send one every N calls.
	 */
	private int heartBeatTimer_RELOAD = 1;
	
	/**
	 * The timer is incremented before the comparison, so after a reset the first heartbeat comes
	 * on the RELOAD-th call, not the one after it.
	 */
	public void generateHeartbeat()
	{
		heartBeatTimer++;
		if (heartBeatTimer >= heartBeatTimer_RELOAD)
		{
			heartBeatTimer = 0;
			device.packetController.packetWriter.sendHeartbeat();
		}
	}

	
	/**
	 * Stays in START until the dialog reports it is open. It then resets progress and adds 10,
	 * restarts the heartbeat count, reloads the defaults, clears applyButtonPressed and disables
	 * the dialog controls. Clearing applyButtonPressed means a press from an earlier session
	 * cannot skip the review step.
	 */
	protected CommandModule_States state_START()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.START);
		if (DlgConfigureFirmwareCommandModulePDA.isOpen())
		{
			this.progressCompleted.reset();
			this.status.setValue("Initialising ...");
			progressCompleted.addToValue(10);
			heartBeatTimer = 0;
			heartBeatTimer_RELOAD = 1;
			loadFactoryDefaults();
			applyButtonPressed = false;
			DlgConfigureFirmwareCommandModulePDA.activateSelections(false);
			DlgConfigureFirmwareCommandModulePDA.activateControlButtons(false);
			DlgConfigureFirmwareCommandModulePDA.activateApplyButton(false);
		
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_ModelType);
		}
		
		return returnState;
	}

	/**
	 * Asks for the model type. The same first two arguments, 200 and 128, are used when this
	 * setting is written. The counter is reloaded on every send, so each resend gets a full wait.
	 */
	private CommandModule_States state_TX_GET_DEVICE_CONFIG_ModelType()
	{
		
		
		device.packetController.packetWriter.sendGetConfig(200, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_ModelType);
	}
	
	/**
	 * Accepts any reply whose command is RX_GET_CONFIG and reads the code from payload index 2.
	 * Without such a reply, each poll lowers retryCounter, and the poll that brings it to 0
	 * returns to the TX state, which resends the request after 1000 polls.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_ModelType()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_ModelType);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			
			switch (device.packetController.rxPacket.getPayloadByIndex(2))
			{
				case 1: config_ModelType = ModelTypes.Archer; break;
				case 2: config_ModelType = ModelTypes.IPAQ; break;
				case 3: config_ModelType = ModelTypes.DAP; break;
				default: break;
			}
			
			// Each successful read reply adds 10, so the ten read replies plus START's 10 add 110
			// to the progress over the read phase.
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_kph);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_ModelType);
		}
		
		return returnState;
	}
	
	private CommandModule_States state_TX_GET_DEVICE_CONFIG_MaxSpeed_kph()
	{
		device.packetController.packetWriter.sendGetConfig(201, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_kph);
	}
	
	/**
	 * Combines payload index 3 as the high byte with index 2 as the low byte. For example, 1 and
	 * 44 give 1 × 256 + 44 = 300, stored as 30.0.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_MaxSpeed_kph()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_kph);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			Integer value = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			config_MaxSpeed_kph = value.doubleValue() / 10;
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_mph);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_kph);
		}
		
		return returnState;
	}
	
	private CommandModule_States state_TX_GET_DEVICE_CONFIG_MaxSpeed_mph()
	{
		device.packetController.packetWriter.sendGetConfig(202, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_mph);
	}

	/**
	 * Same two-byte combination and division by 10 as the km/h reply, then the machine moves on to
	 * rpm.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_MaxSpeed_mph()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_mph);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			Integer value = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			config_MaxSpeed_mph = value.doubleValue() / 10;
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_rpm);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_mph);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_GET_DEVICE_CONFIG_MaxSpeed_rpm()
	{
		device.packetController.packetWriter.sendGetConfig(203, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_rpm);
	}

	/**
	 * The two-byte value is stored without division, unlike the km/h and mph replies.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_MaxSpeed_rpm()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_MaxSpeed_rpm);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			config_MaxSpeed_rpm = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_FeatureLevel);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_MaxSpeed_rpm);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_GET_DEVICE_CONFIG_FeatureLevel()
	{
		device.packetController.packetWriter.sendGetConfig(204, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_FeatureLevel);
	}

	/**
	 * Stored as the raw two-byte value. Example: bytes 0 and 2 give 2.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_FeatureLevel()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_FeatureLevel);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			config_FeatureLevel = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_DemoMode);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_FeatureLevel);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_GET_DEVICE_CONFIG_DemoMode()
	{
		device.packetController.packetWriter.sendGetConfig(205, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_DemoMode);
	}

	/**
	 * Stored as the raw two-byte value, after which the machine moves on to the roller diameter's
	 * first half.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_DemoMode()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_DemoMode);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			config_DemoMode = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_RollerDiameter1);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_DemoMode);
		}
		
		return returnState;
	}

	/**
	 * The roller diameter takes two requests that share the first argument 207 and differ in the
	 * second, 128 here and 129 in the next TX state.
	 */
	private CommandModule_States state_TX_GET_DEVICE_CONFIG_RollerDiameter1()
	{
		device.packetController.packetWriter.sendGetConfig(207, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_RollerDiameter1);
	}

	/**
	 * The reply goes into config_RollerDiameterTemp rather than the diameter, because the value is
	 * incomplete until the second reply arrives.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_RollerDiameter1()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_RollerDiameter1);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			config_RollerDiameterTemp = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_RollerDiameter2);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_RollerDiameter1);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_GET_DEVICE_CONFIG_RollerDiameter2()
	{
		device.packetController.packetWriter.sendGetConfig(207, 129, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_RollerDiameter2);
	}

	/**
	 * Combines both halves, sets the diameter, and derives the dyno type from it before the
	 * Bluetooth reads start.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_RollerDiameter2()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_RollerDiameter2);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_GET_CONFIG)
		{
			Integer value = device.packetController.rxPacket.getPayloadByIndex(3) * 256 + device.packetController.rxPacket.getPayloadByIndex(2);
			// This reply is shifted up by 16 bits and added to the first, then divided by 100.
			// Example: a first reply of 40500 and a second of 0 give 405.0, which the check
			// below classes as MCY.
			config_RollerDiameter = Integer.valueOf(value * 0x10000 + config_RollerDiameterTemp).doubleValue() / 100;
			
			// The dyno type is derived from the roller diameter
			if (config_RollerDiameter == 0.0) config_DynoType = DynoTypes.ENG;
			else if (config_RollerDiameter > 400.0 && config_RollerDiameter < 410.0) config_DynoType = DynoTypes.MCY;
			else config_DynoType = DynoTypes.CHS;
			
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_Bluetooth_LSB);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_RollerDiameter2);
		}
		
		return returnState;
	}

	/**
	 * The Bluetooth address uses sendBluetooth instead of sendGetConfig, and its reply arrives as
	 * RX_BLUETOOTH instead of RX_GET_CONFIG.
	 */
	private CommandModule_States state_TX_GET_DEVICE_CONFIG_Bluetooth_LSB()
	{
		device.packetController.packetWriter.sendBluetooth(0, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_Bluetooth_LSB);
	}

	/**
	 * Formats payload bytes 1 to 3 as hex pairs. Masking each byte with 0xff keeps sign-extended
	 * bytes to two digits. The result has no trailing colon because it becomes the last three
	 * pairs.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_Bluetooth_LSB()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_Bluetooth_LSB);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_BLUETOOTH)
		{
			String hexNibble = "";

			hexNibble = Integer.toHexString(device.packetController.rxPacket.getPayloadByIndex(1) & 0xff).toUpperCase();
			// Pads to two digits by cutting the string to its last two characters. "A" becomes
			// "00A".substring(1), which is "0A", and "AB" becomes "00AB".substring(2), which is
			// "AB".
			config_Bluetooth = ("00" + hexNibble).substring(hexNibble.length()) + ":";

			hexNibble = Integer.toHexString(device.packetController.rxPacket.getPayloadByIndex(2) & 0xff).toUpperCase();
			config_Bluetooth += ("00" + hexNibble).substring(hexNibble.length()) + ":";

			hexNibble = Integer.toHexString(device.packetController.rxPacket.getPayloadByIndex(3) & 0xff).toUpperCase();
			config_Bluetooth += ("00" + hexNibble).substring(hexNibble.length());
			
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_Bluetooth_MSB);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_Bluetooth_LSB);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_GET_DEVICE_CONFIG_Bluetooth_MSB()
	{
		device.packetController.packetWriter.sendBluetooth(1, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_Bluetooth_MSB);
	}

	/**
	 * Builds three more pairs with a trailing colon and puts them in front of the address read in
	 * the previous state. This only gives the 17-character form if the LSB reply was stored first.
	 */
	private CommandModule_States state_RX_GET_DEVICE_CONFIG_Bluetooth_MSB()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_GET_DEVICE_CONFIG_Bluetooth_MSB);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_BLUETOOTH)
		{
			String hexNibble = "";
			String tempBluetooth = "";
			
			hexNibble = Integer.toHexString(device.packetController.rxPacket.getPayloadByIndex(1) & 0xff).toUpperCase();
			tempBluetooth = ("00" + hexNibble).substring(hexNibble.length()) + ":";

			hexNibble = Integer.toHexString(device.packetController.rxPacket.getPayloadByIndex(2) & 0xff).toUpperCase();
			tempBluetooth += ("00" + hexNibble).substring(hexNibble.length()) + ":";

			hexNibble = Integer.toHexString(device.packetController.rxPacket.getPayloadByIndex(3) & 0xff).toUpperCase();
			tempBluetooth += ("00" + hexNibble).substring(hexNibble.length()) + ":";

			// Example: an LSB part of "0A:1B:2C" and MSB bytes 0x00, 0x11 and 0x22 give
			// "00:11:22:0A:1B:2C".
			config_Bluetooth = tempBluetooth + config_Bluetooth;
			
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.POPULATE_DIALOG);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_GET_DEVICE_CONFIG_Bluetooth_MSB);
		}
		
		return returnState;
	}

	/**
	 * Runs once after the reads. It enables the selections and buttons, fills the dialog from the
	 * static fields, and then clears changeDetected, so only changes flagged from this point on
	 * enable apply.
	 */
	private CommandModule_States state_POPULATE_DIALOG()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.WAITING_FOR_APPLY);
		
		DlgConfigureFirmwareCommandModulePDA.activateSelections(true);
		DlgConfigureFirmwareCommandModulePDA.activateControlButtons(true);
		DlgConfigureFirmwareCommandModulePDA.populate();
		changeDetected = false;
		return returnState;
	}
	
	/**
	 * Checks for a change first: it clears the flag, enables apply and keeps waiting. An apply
	 * press noticed on the same poll is acted on one poll later. applyButtonPressed is not cleared
	 * here; START clears it.
	 */
	private CommandModule_States state_WAITING_FOR_APPLY()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.WAITING_FOR_APPLY);
		
		if (changeDetected)
		{
			changeDetected = false;
			DlgConfigureFirmwareCommandModulePDA.activateApplyButton(true);
		}
		else if (applyButtonPressed)
		{
			// Controls are locked before the writes begin, so the fields cannot change while they
			// are being sent.
			DlgConfigureFirmwareCommandModulePDA.activateSelections(false);
			DlgConfigureFirmwareCommandModulePDA.activateControlButtons(false);
			DlgConfigureFirmwareCommandModulePDA.activateApplyButton(false);
			returnState = new CommandModule_States(CommandModule_States.TX_SET_DEVICE_CONFIG_ModelType);
		}
		
		return returnState;
	}
	
	/**
	 * Maps the enum back to the wire code: Archer gives 1, IPAQ gives 2, and every other value
	 * gives 3. The arguments 200 and 128 match the model type read.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_ModelType()
	{
		int value = 0;
		
		switch (config_ModelType)
		{
			case Archer: value = 1; break;
			case IPAQ: value = 2; break;
			default: value = 3; break;
		}
		
		device.packetController.packetWriter.sendSetConfig(200, 128, value);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_ModelType);
	}

	/**
	 * Any reply with command RX_SET_CONFIG counts as the acknowledgement. Its payload is not
	 * inspected.
	 */
	private CommandModule_States state_RX_SET_DEVICE_CONFIG_ModelType()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_ModelType);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_RollerDiameter1);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_ModelType);
		}
		
		return returnState;
	}

	/**
	 * Multiplies the diameter by 100, truncates it, and keeps the low 16 bits. For 405.0 that
	 * gives 40500 & 0xffff = 40500, sent with second argument 128.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_RollerDiameter1()
	{
		int value = Double.valueOf(config_RollerDiameter * 100.0).intValue() & 0xffff;
		device.packetController.packetWriter.sendSetConfig(207, 128, value);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_RollerDiameter1);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_RollerDiameter1()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_RollerDiameter1);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_RollerDiameter2);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_RollerDiameter1);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_SET_DEVICE_CONFIG_RollerDiameter2()
	{
		// Keeps bits 16 to 31 and shifts them down by dividing by 0x10000. For 405.0 the value
		// 40500 fits in 16 bits, so 0 is sent with second argument 129.
		int value = (Double.valueOf(config_RollerDiameter * 100.0).intValue() & 0xffff0000) / 0x10000;
		device.packetController.packetWriter.sendSetConfig(207, 129, value);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_RollerDiameter2);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_RollerDiameter2()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_RollerDiameter2);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_kph);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_RollerDiameter2);
		}
		
		return returnState;
	}

	/**
	 * Multiplies by 10 and truncates, so 30.0 sends 300, and 29.99 sends 299 because 299.9 is cut
	 * down.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_MaxSpeed_kph()
	{
		device.packetController.packetWriter.sendSetConfig(201, 128, Double.valueOf(config_MaxSpeed_kph * 10.0).intValue());
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_kph);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_MaxSpeed_kph()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_kph);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_mph);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_kph);
		}
		
		return returnState;
	}

	/**
	 * Same scaling as km/h: the value is multiplied by 10 and truncated before sending.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_MaxSpeed_mph()
	{
		device.packetController.packetWriter.sendSetConfig(202, 128, Double.valueOf(config_MaxSpeed_mph * 10.0).intValue());
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_mph);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_MaxSpeed_mph()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_mph);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_rpm);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_mph);
		}
		
		return returnState;
	}

	/**
	 * The rpm value is sent as stored, with no scaling.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_MaxSpeed_rpm()
	{
		device.packetController.packetWriter.sendSetConfig(203, 128, config_MaxSpeed_rpm);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_rpm);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_MaxSpeed_rpm()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_MaxSpeed_rpm);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_FeatureLevel);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_MaxSpeed_rpm);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_SET_DEVICE_CONFIG_FeatureLevel()
	{
		// The raw value read earlier, or the dialog's value, is sent unchanged.
		device.packetController.packetWriter.sendSetConfig(204, 128, config_FeatureLevel);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_FeatureLevel);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_FeatureLevel()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_FeatureLevel);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_DemoMode);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_FeatureLevel);
		}
		
		return returnState;
	}

	private CommandModule_States state_TX_SET_DEVICE_CONFIG_DemoMode()
	{
		// The raw value is sent unchanged. An acknowledgement then leads on to the Bluetooth
		// writes.
		device.packetController.packetWriter.sendSetConfig(205, 128, config_DemoMode);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_DemoMode);
	}

	private CommandModule_States state_RX_SET_DEVICE_CONFIG_DemoMode()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_DemoMode);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_Bluetooth_LSB);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_DemoMode);
		}
		
		return returnState;
	}

	/**
	 * Takes characters 9–10, 12–13 and 15–16, which are the last three pairs without their colons,
	 * and parses them as hex. "00:11:22:0A:1B:2C" gives "0A1B2C", which is 662316. A shorter
	 * string throws StringIndexOutOfBoundsException, and non-hex characters throw
	 * NumberFormatException.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_Bluetooth_LSB()
	{
		String bluetoothString = config_Bluetooth.substring(9, 11) + config_Bluetooth.substring(12, 14) + config_Bluetooth.substring(15, 17);
		int bluetoothValue = Integer.parseInt(bluetoothString, 16);
		// The first argument is 0x10 here, while the LSB read used 0.
		device.packetController.packetWriter.sendBluetooth(0x10, bluetoothValue);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_Bluetooth_LSB);
	}

	/**
	 * The acknowledgement for a Bluetooth write arrives as RX_BLUETOOTH, not RX_SET_CONFIG.
	 */
	private CommandModule_States state_RX_SET_DEVICE_CONFIG_Bluetooth_LSB()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_Bluetooth_LSB);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_BLUETOOTH)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_Bluetooth_MSB);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_Bluetooth_LSB);
		}
		
		return returnState;
	}

	/**
	 * Takes characters 0–1, 3–4 and 6–7, which are the first three pairs. "00:11:22:0A:1B:2C"
	 * gives "001122", which is 4386.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_Bluetooth_MSB()
	{
		String bluetoothString = config_Bluetooth.substring(0, 2) + config_Bluetooth.substring(3, 5) + config_Bluetooth.substring(6, 8);
		int bluetoothValue = Integer.parseInt(bluetoothString, 16);
		device.packetController.packetWriter.sendBluetooth(0x11, bluetoothValue);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_Bluetooth_MSB);
	}

	/**
	 * After this acknowledgement, the save request is the only step left.
	 */
	private CommandModule_States state_RX_SET_DEVICE_CONFIG_Bluetooth_MSB()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_Bluetooth_MSB);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_BLUETOOTH)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_Save);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_Bluetooth_MSB);
		}
		
		return returnState;
	}

	
	/**
	 * The save request uses first argument 254 and is sent only after every field write has been
	 * acknowledged.
	 */
	private CommandModule_States state_TX_SET_DEVICE_CONFIG_Save()
	{
		device.packetController.packetWriter.sendSetConfig(254, 128, 0);
		retryCounter = RETRY_COUNTER_RELOAD_SHORT;
		return new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_Save);
	}

	/**
	 * Waits for RX_SET_CONFIG using the same retry pattern as the other writes. Its 10 makes 110
	 * added over the write phase's eleven acknowledgements.
	 */
	private CommandModule_States state_RX_SET_DEVICE_CONFIG_Save()
	{
		CommandModule_States returnState = new CommandModule_States(CommandModule_States.RX_SET_DEVICE_CONFIG_Save);
		
		if (device.packetController.currentCommand == PacketController.COMMANDS.RX_SET_CONFIG)
		{
			progressCompleted.addToValue(10);
			returnState.setState(CommandModule_States.CONFIGURATION_FINISHED);
		}
		else
		{
			retryCounter--;
			if (retryCounter == 0) returnState.setState(CommandModule_States.TX_SET_DEVICE_CONFIG_Save);
		}
		
		return returnState;
	}

	/**
	 * Returns to START. If the dialog is still open, START passes on the next call and a full read
	 * cycle begins again, reloading the defaults and resetting progress.
	 */
	private CommandModule_States state_CONFIGURATION_FINISHED()
	{
		return new CommandModule_States(CommandModule_States.START);
	}
}
