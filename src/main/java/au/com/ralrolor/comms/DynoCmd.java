/*
 * The CAN frame commands (byte 1 of a PktCAN). command() gives the wire value; convert maps a
 * wire value back to its constant, and any value without a constant gives Unknown.
 */
package au.com.ralrolor.comms;

public enum DynoCmd
{
	Ping(0x01), Status(0x10), EdmInputs(0x21), WeatherData(0x25), ControlState(0x30), Config(0x40),
	Heartbeat(0x50), FirmwareCtrl(0xE5), Unknown(-1);

	private final int cmd;

	DynoCmd(int cmd)
	{
		this.cmd = cmd;
	}

	public int command()
	{
		return cmd;
	}

	public static DynoCmd convert(int value)
	{
		for (DynoCmd c : values())
		{
			if (c.cmd == value)
				return c;
		}
		return Unknown;
	}
}
