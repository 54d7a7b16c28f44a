/*
 * Sets the weather station module state from batches of CAN packets received through update. Two
 * flags gate it: an EDM flag, set from bit 0x80 of payload byte 3 of EDM digital-input packets and
 * only ever set true in this class, and a weather service flag, set or cleared from bit 0x80 of
 * payload byte 1 on each weather station packet with command 0x25. While either flag is set, a
 * weather station packet of a monitored type sets connected, and a FirmwareCtrl packet whose first
 * payload byte is 117 sets error.
 */
package au.com.ralrolor.model;

import au.com.ralrolor.comms.DynoCmd;
import au.com.ralrolor.comms.DynoModule;
import au.com.ralrolor.comms.PktCAN;
import au.com.ralrolor.comms.PktType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

public class DynoModuleMonitorWE extends DynoModuleMonitor {
      boolean edmFlag = false;
      boolean bWeatherServiceFlag = false;
        
        public DynoModuleMonitorWE(DynoModule dynoModule, int intervalTime, Object nodeData,ModuleStateObserver moduleStateObserver) {
      	    super(dynoModule, intervalTime, nodeData, moduleStateObserver);
      	    	
        }
	
        @SuppressWarnings("unchecked")
	@Override
	public void update(Observable o, Object arg) {
                
        	if (arg != null) {
	           
        		ArrayList<PktCAN> packets = (ArrayList<PktCAN>) arg;
        		// The whole batch is ignored while there is no monitor or it is upgrading; arg
        		// must be an ArrayList of PktCAN or the cast fails.
        		if ( getMonitor() == null || getMonitor().isUpgrading() ) return;
                        
                        Iterator<PktCAN> it = packets.iterator();
                        while (it.hasNext()) {
                        	PktCAN pkt = it.next();
                        
				switch (pkt.getSource()) {
					case WeatherStation: {
						// The weather station is only monitored once the EDM or weather service flag is seen
						if ( (edmFlag) || (bWeatherServiceFlag) ) {																			
						    if ( dynoModuleMonitored.hasPacketType(pkt) )
						    {
						    	moduleState = ModuleStateObserver.State.connected;
						    } else if (	(pkt.getCommand() == DynoCmd.FirmwareCtrl) && (pkt.getPayloadByIndex(0) == 117) ) {
						    	moduleState = ModuleStateObserver.State.error;					    	
							}
					    }
						
						// The flag is updated after the state check, so the 0x25 packet that first
						// sets it is not itself judged under it.
						if (pkt.getCmd() == DynoCmd.WeatherData.command())	{
                                                        if ( (pkt.getPayload()[1] & 0x80) != 0 )  {
                                                            bWeatherServiceFlag = true;
                                                        }
                                                        else {
                                                            bWeatherServiceFlag = false;
                                                        }
						}                         
					}
					break;
					case EDM: {
						if ( (pkt.packetType() == PktType.edmDigitalInputs) && (pkt.getPayload()[3] & 0x80) != 0 ) {
							edmFlag = true;
						}
					}
					break;
					default:
					break;
				}
            }
        }
	}
}
