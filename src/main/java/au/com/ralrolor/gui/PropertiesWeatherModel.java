/*
 * Properties of the weather station: the raw payload of its latest WeatherData frame.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.PktCAN;

public class PropertiesWeatherModel extends PropertiesModel {

	private static final long serialVersionUID = 1L;

	@Override
	public void packetReceived(PktCAN pkt) {
		super.packetReceived(pkt);
		if (pkt.getCommand() == DynoCmd.WeatherData)
			setValue("Weather data", hex(pkt.getPayload()));
	}
}
