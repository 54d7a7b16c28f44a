/*
 * Modal dialog listing the properties of one dyno server as the ServerMonitor currently lists it:
 * identifier, IP address, version, connections, runtime and whether it is enabled. A server no
 * longer on the list is reported as such.
 */
package au.com.ralrolor.gui;

import au.com.ralrolor.comms.ServerMonitor;

import java.util.ArrayList;

public class DlgServerProperties {

	private DlgServerProperties() {
	}

	public static void createServerPropertiesDlg(MainFrame owner, String ip) {
		ServerMonitor.ServerMonitorData server = null;
		ArrayList<ServerMonitor.ServerMonitorData> serverList =
				owner.serverMonitor != null ? owner.serverMonitor.getServerListCopy() : null;
		if (serverList != null) {
			for (ServerMonitor.ServerMonitorData data : serverList) {
				if (data.serverIPAddress != null && data.serverIPAddress.equals(ip)) {
					server = data;
					break;
				}
			}
		}

		String[][] rows;
		if (server == null) {
			rows = new String[][] {
				{ "IP address", ip },
				{ "Status", "No longer listed by the server monitor" } };
		} else {
			rows = new String[][] {
				{ "Identifier", String.valueOf(server.serverIdentifier) },
				{ "IP address", server.serverIPAddress },
				{ "Version", String.valueOf(server.serverVersion) },
				{ "Connections", String.valueOf(server.serverConnections) },
				{ "Runtime (s)", String.valueOf(server.serverRuntime) },
				{ "Enabled", server.serverEnabled ? "Yes" : "No" } };
		}
		DlgDynoProperties.showProperties(owner, "Server Properties", rows);
	}
}
