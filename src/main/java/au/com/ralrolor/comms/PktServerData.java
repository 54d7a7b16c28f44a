/*
 * One dyno server as the server tree shows it, built from a ServerMonitor.ServerMonitorData entry:
 * identifier, IP address, version, connection count and runtime (already turned into text) and
 * whether the server is enabled.
 */
package au.com.ralrolor.comms;

public class PktServerData
{
	public enum ServerType
	{
		SERVER
	}

	public enum IsEnabled
	{
		Enabled, Disabled
	}

	private final ServerType serverType;
	private final String identifier;
	private final String ipAddress;
	private final String version;
	private final String connections;
	private final String runtime;
	private final IsEnabled enabled;

	public PktServerData(ServerType serverType, String identifier, String ipAddress, String version, String connections,
			String runtime, IsEnabled enabled)
	{
		this.serverType = serverType;
		this.identifier = identifier;
		this.ipAddress = ipAddress;
		this.version = version;
		this.connections = connections;
		this.runtime = runtime;
		this.enabled = enabled;
	}

	public ServerType getServerType()
	{
		return serverType;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public String getVersion()
	{
		return version;
	}

	public String getConnections()
	{
		return connections;
	}

	/** Seconds the server has been running, as text. */
	public String getRuntime()
	{
		return runtime;
	}

	public IsEnabled getEnabled()
	{
		return enabled;
	}
}
