/*
 * Kind of a CAN frame, derived from its source module and command: EdmInputs frames from the EDM
 * are edmDigitalInputs, the other known commands map one to one, anything else is unknown.
 */
package au.com.ralrolor.comms;

public enum PktType
{
	edmDigitalInputs, status, weatherData, firmware, config, ping, unknown;

	public static PktType fromFrame(DynoModule source, DynoCmd cmd)
	{
		switch (cmd)
		{
		case EdmInputs:
			return source == DynoModule.EDM ? edmDigitalInputs : unknown;
		case Status:
			return status;
		case WeatherData:
			return weatherData;
		case FirmwareCtrl:
			return firmware;
		case Config:
			return config;
		case Ping:
			return ping;
		default:
			return unknown;
		}
	}
}
