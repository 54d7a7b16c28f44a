/*
 * Maps the numeric device IDs used in packet addressing to enum constants, and converts between
 * those IDs, short file-name labels and display names. convert and fromString both scan values()
 * in declaration order, so where two constants could match, the earlier one wins. The ID_
 * constants hold the same numbers as plain ints, plus 224, which has no enum constant.
 */
package au.com.ralrolor.comms;

public enum DynoModule
{
	unknown(-1), BenchtopPC(0), CommsBox(1), PitMaster(2), EDM(3), CmdModule(4), OBDII(5), WeatherStation(6), PitSlave(7),
	BedController(8), SupportApp(14), PDA_COMMAND_MODULE(0xff00), ECU(9), All(15), DOS(0xff01);

	private int moduleId			= -1;

	public static final int	 ID_PC				= 0;
	public static final int	 ID_COMMS_HUB		= 1;
	public static final int	 ID_PIT_MASTER		= 2;
	public static final int	 ID_EDM				= 3;
	public static final int	 ID_COMMAND_MODULE	= 4;
	public static final int	 ID_OBD2			= 5;
	public static final int	 ID_WEATHER			= 6;
	public static final int	 ID_PIT_SLAVE		= 7;
	public static final int	 ID_BED_CONTROLLER	= 8;
	public static final int	 ID_ECU				= 9;
	public static final int	 ID_SUPPORT_APP		= 14;
	public static final int	 ID_BROADCAST		= 15;
	public static final int	 ID_PDA_COMMAND_MODULE		= 0xff00;
	public static final int	 ID_DOS				= 0xff01;
	public static final int	 ID_SOURCE_SUPPORT_APP	= 224;

	DynoModule(int i)
	{
		moduleId = i;
	}

	/**
	 * Indexed by module id, so only ids 0 to 8 have a label; ids 2 and 7 share "Pit".
	 */
	public static final String[]	FILENAME_STRINGS	= { "PC", "Comms", "Pit", "EDM", "Command Module", "OBDII",
			"Weather", "Pit", "BedCtrl" };

	/**
	 * Returns null for any index outside 0..8, including the enum's -1, 9, 14, 15 and the 0xff00
	 * range.
	 */
	public static String getIDStringFromIndex(int nIdx)
	{
		String sIDString = null;
		if (nIdx >= 0 && nIdx < FILENAME_STRINGS.length)
			sIDString = FILENAME_STRINGS[nIdx];
		return sIDString;
	}

	/**
	 * The byte is sign-extended before comparison. So 0x0F gives All and 0xFF becomes -1, which
	 * matches unknown. Other values from 0x80 up match nothing and also return unknown.
	 * PDA_COMMAND_MODULE and DOS lie outside the byte range and can never be returned.
	 */
	public static DynoModule convert(byte pType)
	{
		DynoModule pModuleType = unknown;
		for (DynoModule p : values())
		{
			if (pType == p.moduleId())
			{
				pModuleType = p;
				break;
			}
		}
		return pModuleType;
	}

	/**
	 * Throws NullPointerException on a null argument. Returns null when neither the label match
	 * nor the fallback succeeds.
	 */
	public static DynoModule fromString(String strCMP)
	{
		DynoModule found = null;
		String strUpper = strCMP.toUpperCase();
		for (DynoModule p : values())
		{
			// Because PitMaster precedes PitSlave and both map to "Pit", an exact "pit" always
			// resolves to PitMaster.
			String sName = DynoModule.getIDStringFromIndex(p.moduleId());
			if(sName != null)
				sName = sName.toUpperCase();

			if (strUpper.equals(sName))
			{
				found = p;
				break;
			}
		}

		// The fallback matches substrings, and MASTER is tested first. "Pit Slave" gives PitSlave,
		// while "MasterSlave" gives PitMaster.
		if(found == null)
		{
			if (strUpper.contains("MASTER"))
				found = DynoModule.PitMaster;
			else if (strUpper.contains("SLAVE"))
				found = DynoModule.PitSlave;
		}

		return found;
	}

	/**
	 * unknown, All and DOS have no case and fall to "Error"; CmdModule and PDA_COMMAND_MODULE
	 * share one label.
	 */
	public String toString()
	{
		String name = null;
		switch (this)
		{
		case PitMaster:
			name = "Master PIT Box";
			break;
		case PitSlave:
			name = "Slave PIT Box";
			break;
		case CommsBox:
			name = "Comms Hub";
			break;
		case BenchtopPC:
			name = "PC";
			break;
		case CmdModule:
		case PDA_COMMAND_MODULE:
			name = "Command Module";
			break;
		case OBDII:
			name = "OBD-II";
			break;
		case ECU:
			name = "ECU";
			break;
		case EDM:
			name = "EDM";
			break;
		case BedController:
			name = "Bed Controller";
			break;
		case SupportApp:
			name = "Support Application";
			break;
		case WeatherStation:
			name = "Weather Station";
			break;
		default:
			name = "Error";
			break;
		}
		return name;
	}

	public int moduleId()
	{
		return moduleId;
	}

	// True if the packet was sent by this module and is not a FirmwareCtrl frame
	public boolean hasPacketType(PktCAN pkt)
	{
		return pkt.getSource() == this && pkt.getCommand().command() != DynoCmd.FirmwareCtrl.command();
	}
}
