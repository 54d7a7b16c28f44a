/*
 * Holds one producer record from the server's producer list: a handle, an ID byte array with its
 * length, a 32-byte identifier and a controller flag. PacketParser.getProducerData fills it
 * through the setters in wire order, and toStream writes the same fields back in that order. Byte
 * 0 and byte 10 of the ID, read through the bounds-checked idByte, drive the display string and
 * the ProducerType lookup.
 */
package au.com.ralrolor.comms;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PktProducerData implements DynoPacket
{
	///////////////// Producer's Information ///////////////////////
	private short handle;

	// Producer's ID
	private short length;
	private byte[] iD;
	/**
	 * The codes match the values of ID byte 10. IsDyno accepts codes 1 to 8 and 11 to 12.
	 * IsService accepts OldECU (9) and codes above 20, so ECU (20) is not a service while OBDII
	 * (21) and WSTN (22) are.
	 */
	public enum ProducerType
	{
		Unknown(0),
		Dyno2WD(1),
		Dyno4WD(2),
		DynoEngine(3),
		DynoMotorbike(4),
		DynoGoKart(5),
		DynoLawnmower(6),
		BrakeTester(7),
		DynoChassis(8),
		OldECU(9),
		CalcOutputStream(10),
		DynoHub(11),
		DynoQuadra(12),
		ECU(20),
		OBDII(21),
		WSTN(22);

		public final int code;

		/**
		 * These are per-constant instance fields rather than static ones, holding the same range
		 * limits in every constant.
		 */
		final int FIRST_DYNO_TYPE = 1;
		final int LAST_DYNO_TYPE = 8;
		final int FIRST_DYNO_TYPE2 = 11;
		final int LAST_DYNO_TYPE2 = 12;
		final int FIRST_CLIENT_TYPE = 20;

		ProducerType(int value)
		{
			code = value;
		}

		public boolean IsDyno()
		{
			return ( (code >= FIRST_DYNO_TYPE && code <= LAST_DYNO_TYPE) || (code >= FIRST_DYNO_TYPE2 && code <= LAST_DYNO_TYPE2));
		}
		public boolean IsService()
		{
			return (code == OldECU.code || code > FIRST_CLIENT_TYPE);
		}
	};

	private byte[] identifier = new byte[32];
	///////////////// Producer's Information ///////////////////////

	private byte hasController;

	public int size()
	{
		// The 5 fixed bytes are the 2-byte handle, the 2-byte length and the 1-byte controller
		// flag.
		return iD.length + identifier.length + 5;
	}

	public byte[] toStream()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		try
		{
			out.writeShort(handle);
			// The length field is written, not iD.length. setLength keeps the two equal, but setID
			// replaces the array without changing length.
			out.writeShort(length);
			out.write(iD);
			out.write(identifier);
			out.writeByte(hasController);
		}
		catch (IOException e)
		{
			e.toString();
		}
		return buf.toByteArray();
	}

///////////////////////////////////////////////Setters and Getters////////////////////////////////////////////////////////////////

	public short getHandle()
	{
		return handle;
	}

	public void setHandle(short handle)
	{
		this.handle = handle;
	}

	public short getLength()
	{
		return length;
	}

	public void setLength(short length)
	{
		// Allocates a zero-filled ID of that size and discards any earlier ID, so it must be
		// called before setID.
		iD = new byte[length];
		this.length = length;
	}

	public byte[] getID()
	{
		return iD;
	}

	public String toString()
	{
		return getIDasString();
	}

	public String getIDasString()
	{
		String szGen;
		switch(idByte(0))
		{
			case 1:
				szGen = "ANALOG";
				break;

			case 2:
				szGen = "DIGITAL";
				break;

			default:
				szGen = "UKNOWN";
		}

		String szDynoType;
		switch(idByte(10))
		{
		case 1:
			szDynoType = "2WD";
			break;

		case 2:
			szDynoType = "4WD";
			break;

		case 3:
			szDynoType = "ENGINE";
			break;

		case 4:
			szDynoType = "Motorbike";
			break;

		case 5:
			szDynoType = "Go-Kart";
			break;

		case 6:
			szDynoType = "Lawnmower";
			break;

		case 7:
			szDynoType = "Brake Tester";
			break;

		case 8:
			szDynoType = "Chassis";
			break;

		case 9:
			szDynoType = "Old ECU";
			break;

		case 10:
			szDynoType = "Dyno Output Stream";
			break;

		case 11:
			szDynoType = "Hub Dyno";
			break;

		case 12:
			szDynoType = "Quadra";
			break;

		case 20:
			szDynoType = "USB ECU";
			break;

		case 21:
			szDynoType = "USB OBDII";
			break;

		case 22:
			szDynoType = "USB Weather Station";
			break;

		default:
			szDynoType = "UKNOWN";
		}

		// ID bytes 1 through 8 are printed as characters. For a 4-byte ID, positions 4 to 8 and 10
		// read as 0 through idByte, and the type shows UKNOWN.
		return String.format("%s %c%c%c%c%c%c%c%c %s", szGen, idByte(1), idByte(2), idByte(3), idByte(4), idByte(5), idByte(6), idByte(7), idByte(8), szDynoType);
	}

	private byte idByte(int index)
	{
		// Returns 0 for a null array or an out-of-range index, so short or unset IDs never throw
		// here.
		return (iD != null && index >= 0 && index < iD.length) ? iD[index] : 0;
	}

	public void setID(byte[] id)
	{
		iD = id;
	}

	public byte[] getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(byte[] identifier)
	{
		this.identifier = identifier;
	}

	public byte getHasController()
	{
		return hasController;
	}

	public void setHasController(byte hasController)
	{
		this.hasController = hasController;
	}

	/**
	 * Compares the sign-extended byte against each code; 0 or any unmatched value gives Unknown.
	 */
	public ProducerType getProducerType(byte id)
	{
		ProducerType found = ProducerType.Unknown;
		for(ProducerType p : ProducerType.values())
		{
			if(p.code == id)
			{
				found = p;
				break;
			}
		}
		return found;
	}

	public ProducerType getProducerType()
	{
		return getProducerType(idByte(10));
	}

	public boolean compare(PktProducerData producer)
	{
		boolean bReturn = false;
		if (handle == producer.handle && length == producer.length && Arrays.equals(iD, producer.iD) && Arrays.equals(identifier, producer.identifier))
			bReturn = true;

		return bReturn;
	}
}
