/*
 * Holds what is needed to reach one data collector: host, port, protocol code, login, an optional
 * proxy with its own login, and either REACHABLE_DIRECT or the id of the relaying exec agent.
 * CollectorCall reads reachableFrom to choose the route, and CollectorHttpCall builds its request
 * from the other getters. Items are stored as a binary record through writeObject and readObject,
 * and the copy constructor copies them whole, id included.
 */
package syteto.collector;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 ** Contains the connection data needed to connect to a data collector
 ** (measuring agent), either directly or through an exec agent.
 **/
public class CollectorConnectDataItem {
	public final static int PROTOCOL_HTTP = 2;
	public final static int PROTOCOL_HTTPS = 3;

	/**
	 * -1 for the reachableFrom value means the collector is reached directly; any other value is
	 * the id of the exec agent that relays the calls.
	 */
	public final static long REACHABLE_DIRECT = -1L;

	/**
	 * Stays -1 after the no-argument constructor until readObject or setId fills it;
	 * CollectorConnectDataList finds, updates and deletes items by this value.
	 */
	private long itemId = -1L;
	private long reachableFrom = REACHABLE_DIRECT;
	private String description = "";
	private String host = "";
	private int port = -1;
	private int protocol = PROTOCOL_HTTP;
	private String username = "";
	private String password = "";
	private String proxyHost = "";
	private int proxyPort = -1;
	private String proxyAuthUser = "";
	private String proxyAuthPassword = "";

	public CollectorConnectDataItem() { }

	/**
	 ** @param reachableFrom REACHABLE_DIRECT or the id of the relaying exec agent
	 ** @param host Collector host or ip address
	 ** @param port Collector port number
	 ** @param protocol PROTOCOL_HTTP or PROTOCOL_HTTPS
	 */
	public CollectorConnectDataItem(long reachableFrom, String host, int port, int protocol, String username, String password) {
		// The creation time in milliseconds serves as the id.
		this.itemId = System.currentTimeMillis();
		this.reachableFrom = reachableFrom;
		// host must not be null, since new String(null) throws NullPointerException; a null
		// username or password just keeps the empty default.
		this.host = new String(host);
		this.port = port;
		this.protocol = protocol;
		if (username != null) this.username = new String(username);
		if (password != null) this.password = new String(password);
	}

	/**
	 * Copies the id too, so passing the copy to updateDataItem in CollectorConnectDataList
	 * replaces the original; strings are shared, as String is immutable.
	 */
	public CollectorConnectDataItem(CollectorConnectDataItem item) {
		itemId = item.itemId;
		reachableFrom = item.reachableFrom;
		description = item.description;
		host = item.host;
		port = item.port;
		protocol = item.protocol;
		username = item.username;
		password = item.password;
		proxyHost = item.proxyHost;
		proxyPort = item.proxyPort;
		proxyAuthUser = item.proxyAuthUser;
		proxyAuthPassword = item.proxyAuthPassword;
	}

	/**
	 ** A null auth user or password keeps the value already held.
	 */
	public void setProxy(String proxyHost, int proxyPort, String proxyAuthUsername, String proxyAuthPassword) {
		// A null proxyHost throws NullPointerException; an empty host or port -1 makes hasProxy
		// false.
		this.proxyHost = new String(proxyHost);
		this.proxyPort = proxyPort;
		if (proxyAuthUsername != null) this.proxyAuthUser = new String(proxyAuthUsername);
		if (proxyAuthPassword != null) this.proxyAuthPassword = new String(proxyAuthPassword);
	}

	public void setId(long id) {
		itemId = id;
	}

	public long getId() {
		return itemId;
	}

	public long getReachableFrom() {
		return reachableFrom;
	}

	public void setDescription(String description) {
		if (description != null) this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getProtocol() {
		return protocol;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The proxy counts only with a non-empty host and a port other than -1; e.g. a host with port
	 * -1 gives false.
	 */
	public boolean hasProxy() {
		if (proxyHost == null) return false;
		if (proxyHost.length() == 0) return false;
		if (proxyPort == -1) return false;
		return true;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyAuthUsername() {
		return proxyAuthUser;
	}

	public String getProxyAuthPassword() {
		return proxyAuthPassword;
	}

	/**
	 * Unknown codes give null, which CollectorHttpCall treats as http.
	 */
	public static String protocolToString(int protocol) {
		switch (protocol) {
			case PROTOCOL_HTTP: return "http";
			case PROTOCOL_HTTPS: return "https";
		}
		return null;
	}

	/**
	 * CollectorConnectDataList writes each item this way after a count into dataCollector.dat;
	 * readObject must read the fields in this same order, so a new field must be added to both
	 * methods at the same place.
	 */
	public void writeObject(DataOutputStream output) throws IOException {
		output.writeLong(itemId);
		output.writeLong(reachableFrom);
		ObjectTransfer.writeObjectString(output, description);
		ObjectTransfer.writeObjectString(output, host);
		output.writeInt(port);
		output.writeInt(protocol);
		ObjectTransfer.writeObjectString(output, username);
		ObjectTransfer.writeObjectString(output, password);
		ObjectTransfer.writeObjectString(output, proxyHost);
		output.writeInt(proxyPort);
		ObjectTransfer.writeObjectString(output, proxyAuthUser);
		ObjectTransfer.writeObjectString(output, proxyAuthPassword);
	}

	/**
	 * Overwrites every field, id included, with what the stream holds; any difference in order
	 * from writeObject shifts every later field.
	 */
	public void readObject(DataInputStream input) throws IOException {
		itemId = input.readLong();
		reachableFrom = input.readLong();
		description = ObjectTransfer.readObjectString(input);
		host = ObjectTransfer.readObjectString(input);
		port = input.readInt();
		protocol = input.readInt();
		username = ObjectTransfer.readObjectString(input);
		password = ObjectTransfer.readObjectString(input);
		proxyHost = ObjectTransfer.readObjectString(input);
		proxyPort = input.readInt();
		proxyAuthUser = ObjectTransfer.readObjectString(input);
		proxyAuthPassword = ObjectTransfer.readObjectString(input);
	}
}
