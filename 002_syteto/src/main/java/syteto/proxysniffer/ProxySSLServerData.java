package syteto.proxysniffer;

/**
 * The target server of an HTTPS request that the proxy receives through an SSL tunnel (CONNECT
 * host:port): inside the tunnel the request line holds only the path.
 */
public class ProxySSLServerData
{
	/**
	 * Both fields are set only by the constructor, so these initial values are always overwritten.
	 */
	private String targetServerName = null;
	private int targetServerPort = 443;

	public ProxySSLServerData(String targetServerName, int targetServerPort)
	{
		this.targetServerName = targetServerName;
		this.targetServerPort = targetServerPort;
	}

	public String getTargetServerName()
	{
		return targetServerName;
	}

	public int getTargetServerPort()
	{
		return targetServerPort;
	}
}
