package syteto.proxysniffer;

import syteto.utils.NextProxyConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The settings of the recording proxy that the web admin changes: the SSL protocol version of the
 * connections to the servers ("all", "TLS", "v3", "v2"), the SSL session cache and its timeout in
 * seconds, the compatibility fix for faulty SSL servers, the idle timeout of SSL tunnels in
 * seconds, and the next proxy. The proxy keeps them in the file prxsniff.recorder.
 */
public class ProxyRecoderSettings
{
	/**
	 * These defaults stay until readObjectFromFile succeeds.
	 */
	private String sslProtocolVersion = "all";
	private boolean sslCacheEnabled = true;
	private int sslCacheTimeout = 300;
	private boolean sslApplyCompatibilityBugfix = false;
	private int sslTunnelTimeout = 60;
	private NextProxyConfig nextProxyConfig = new NextProxyConfig();

	public ProxyRecoderSettings()
	{
	}

	public String getSslProtocolVersion()
	{
		return sslProtocolVersion;
	}

	public void setSslProtocolVersion(String sslProtocolVersion)
	{
		this.sslProtocolVersion = sslProtocolVersion;
	}

	public boolean getSslCacheEnabled()
	{
		return sslCacheEnabled;
	}

	public void setSslCacheEnabled(boolean sslCacheEnabled)
	{
		this.sslCacheEnabled = sslCacheEnabled;
	}

	public int getSslCacheTimeout()
	{
		return sslCacheTimeout;
	}

	public void setSslCacheTimeout(int sslCacheTimeout)
	{
		this.sslCacheTimeout = sslCacheTimeout;
	}

	public boolean getSslApplyCompatibilityBugfix()
	{
		return sslApplyCompatibilityBugfix;
	}

	public void setSslApplyCompatibilityBugfix(boolean sslApplyCompatibilityBugfix)
	{
		this.sslApplyCompatibilityBugfix = sslApplyCompatibilityBugfix;
	}

	public int getSslTunnelTimeout()
	{
		return sslTunnelTimeout;
	}

	public void setSslTunnelTimeout(int sslTunnelTimeout)
	{
		this.sslTunnelTimeout = sslTunnelTimeout;
	}

	public NextProxyConfig getNextProxyConfig()
	{
		return nextProxyConfig;
	}

	public void setNextProxyConfig(NextProxyConfig nextProxyConfig)
	{
		this.nextProxyConfig = nextProxyConfig;
	}

	//--------------------------------------------------------------------------------------------
	// Serialize / Deserialize: the field order of writeObject and readObject must match.
	//--------------------------------------------------------------------------------------------

	public void writeObject(DataOutputStream dos) throws IOException
	{
		// readObject reads this version string and skips it, so it must stay first.
		ObjectTransfer.writeObjectString(dos, ProxySnifferSettings.PROXY_SNIFFER_VERSION);
		ObjectTransfer.writeObjectString(dos, sslProtocolVersion);
		dos.writeBoolean(sslCacheEnabled);
		dos.writeInt(sslCacheTimeout);
		dos.writeBoolean(sslApplyCompatibilityBugfix);
		dos.writeInt(sslTunnelTimeout);
		// Written last, without a presence flag, so nextProxyConfig must not be null when saving.
		nextProxyConfig.writeObject(dos);
	}

	public void readObject(DataInputStream dis) throws IOException
	{
		// version of the class definition (not evaluated)
		ObjectTransfer.readObjectString(dis);
		sslProtocolVersion = ObjectTransfer.readObjectString(dis);
		sslCacheEnabled = dis.readBoolean();
		sslCacheTimeout = dis.readInt();
		sslApplyCompatibilityBugfix = dis.readBoolean();
		sslTunnelTimeout = dis.readInt();
		// A new NextProxyConfig is read, so callers that hold the old object keep its values.
		nextProxyConfig = new NextProxyConfig();
		nextProxyConfig.readObject(dis);
	}

	/**
	 * Saves the settings; a failure is logged and returns false.
	 */
	public boolean writeObjectToFile(String fileName)
	{
		try
		{
			// If the open fails, it throws before the inner try, so there is no stream to close.
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			try
			{
				writeObject(dos);
			}
			finally
			{
				// Close flushes the buffer, and a failure there also returns false. In that case
				// the file may be only partly written.
				dos.close();
			}
			// Returns true only after the close has succeeded, because only then are the buffered
			// bytes in the file.
			return true;
		}
		catch (IOException e)
		{
			Stdout.log("*** error: unable to write recorder settings to " + fileName + ": " + e);
			return false;
		}
	}

	/**
	 * Loads saved settings; a failure is logged, returns false and leaves the settings as they
	 * were.
	 */
	public boolean readObjectFromFile(String fileName)
	{
		// Reads into a separate object, so a short or broken file leaves these settings as they
		// are.
		ProxyRecoderSettings read = new ProxyRecoderSettings();
		try
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			try
			{
				read.readObject(dis);
			}
			finally
			{
				dis.close();
			}
		}
		catch (IOException e)
		{
			Stdout.log("*** error: unable to read recorder settings from " + fileName + ": " + e);
			return false;
		}
		// Copied only after both the read and the close have succeeded.
		sslProtocolVersion = read.sslProtocolVersion;
		sslCacheEnabled = read.sslCacheEnabled;
		sslCacheTimeout = read.sslCacheTimeout;
		sslApplyCompatibilityBugfix = read.sslApplyCompatibilityBugfix;
		sslTunnelTimeout = read.sslTunnelTimeout;
		nextProxyConfig = read.nextProxyConfig;
		return true;
	}
}
