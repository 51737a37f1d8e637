package syteto.execagent;

import syteto.keymanager.common.Key;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 ** Contains connection data needed
 ** to connect to an ExecAgent.
 **/
public class ExecAgentConnectDataItem {
	public final static int PROTOCOL_PLAIN = 1;
	public final static int PROTOCOL_HTTP = 2;
	public final static int PROTOCOL_HTTPS = 3;
	
	/**
	 * -1 marks an item made by the no-argument constructor. The full constructor takes the current
	 * time in milliseconds, so items created within the same millisecond get the same id.
	 */
	private long itemId = -1L;
	private String description = "";
	private String agentHost = ""; 
	/**
	 * A port of -1 means unset. hasProxy treats proxyPort -1 as no proxy.
	 */
	private int agentPort = -1;
	private int protocol = PROTOCOL_PLAIN;
	private String username = "";
	private String password = "";
	private String proxyHost = "";
	private int proxyPort = -1;
	private String proxyAuthUser = "";
	private String proxyAuthPassword = "";
	private float loadFactor = 1.0f;
	private ExecAgentTicket serviceProviderTicket = null;
	
	/**
	 ** Object constructor
	 */
	public ExecAgentConnectDataItem() { }
	
	/**
	 ** Object constructor
	 ** @param description The description (only to show)
	 ** @param agentHost Agent host or ip address
	 ** @param agentPort Agent port number
	 ** @param protocol The protocol to be used (PROTOCOL_PLAIN, PROTOCOL_HTTP, ...)
	 */
	public ExecAgentConnectDataItem(String description, String agentHost, int agentPort, int protocol, String username, String password) {
		this.itemId = System.currentTimeMillis();
		// description and agentHost must not be null. A null username or password leaves the field
		// at "".
		this.description = new String(description);
		this.agentHost = new String(agentHost);
		this.agentPort = agentPort;
		this.protocol = protocol;
		if (username != null) this.username = new String(username);
		if (password != null) this.password = new String(password);
	}
	
	/**
	 ** Object constructor
	 ** @param item ExecAgentConnectDataItem to be copied
	 */
	public ExecAgentConnectDataItem(ExecAgentConnectDataItem item) {
		// The ticket reference is shared with the source item. Null string fields in the source
		// leave this copy's default "" in place.
		itemId = item.itemId;
		description = new String(item.description);
		agentHost = new String(item.agentHost);
		agentPort = item.agentPort;
		protocol = item.protocol;
		if (item.username != null) username = new String(item.username);
		if (item.password != null) password = new String(item.password);
		if (item.proxyHost != null) proxyHost = new String(item.proxyHost);
		proxyPort = item.proxyPort;
		if (item.proxyAuthUser != null) proxyAuthUser = new String(item.proxyAuthUser);
		if (item.proxyAuthPassword != null) proxyAuthPassword = new String(item.proxyAuthPassword);
		loadFactor = item.loadFactor;
		serviceProviderTicket = item.serviceProviderTicket;
	}
	
	/**
	 ** Sets the protocol to be used
	 ** @param Protocol The protocol to be used
	 */
	public void setProtocol(int Protocol) {
		protocol = Protocol;
	}
	
	/**
	 ** Sets the proxy to be used
	 ** @param proxyHost The proxy server host
	 ** @param proxyPort The proxy server port
	 ** @param proxyAuthUsername The proxy server authentication user name (or null for none)
	 ** @param proxyAuthPassword The proxy server authentication password
	 */
	public void setProxy(String proxyHost, int proxyPort,
			             String proxyAuthUsername, String proxyAuthPassword) {
		// proxyHost must not be null. A null auth user or password keeps the value already held,
		// so it does not clear it.
		this.proxyHost = new String(proxyHost);
		this.proxyPort = proxyPort;
		if (proxyAuthUsername != null) this.proxyAuthUser = new String(proxyAuthUsername);
		if (proxyAuthPassword != null) this.proxyAuthPassword = new String(proxyAuthPassword);
	}

	/**
	 ** Sets the ID of a the connect data item
	 ** @param id The ID
	 */
	public void setId(long id) {
		itemId = id;
	}
	
	/**
	 ** Returns the ID of the connect data item
	 ** @return ID of the connect data item
	 */
	public long getId() {
		return itemId;
	}
	
	/**
	 ** Returns the description of the connect data item
	 ** @return description of the connect data item
	 */
	public String getDescription() {
		return description;
	}

	/**
	 ** Returns the agent host of the connect data item
	 ** @return agent host
	 */
	public String getAgentHost() {
		return agentHost;
	}

	/**
	 ** Returns the agent port of the connect data item
	 ** @return agent port
	 */
	public int getAgentPort() {
		return agentPort;
	}

	/**
	 ** Returns the protocol of the connect data item
	 ** @return protocol
	 */
	public int getProtocol() {
		return protocol;
	}

	/**
	 ** Returns the user name of the connect data item
	 ** @return user name
	 */
	public String getUsername() {
		return username;
	}

	/**
	 ** Returns the password of the connect data item
	 ** @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 ** Returns the basic authorization string of the connect data item
	 ** @return authorization
	 */
	public String getAgentAuthorization() {
		// Produces Base64 of "user:password". A null password still keeps the colon, so "bob"
		// gives Base64 of "bob:". Returns null when there is no user name.
		if (username == null) return null;
		if (username.length() == 0) return null;
		String s = username + ":";
		if (password != null) s += password;
		return Base64Encoder.encode(s);
	}
	
	/**
	 ** Checks whether a proxy is to be used on the connect data item
	 ** @return true if proxy should be used
	 */
	public boolean hasProxy() {
		if (proxyHost == null) return false;
		if (proxyHost.length() == 0) return false;
		if (proxyPort == -1) return false;
		return true;
	}
	
	/**
	 ** Returns the proxyHost of the connect data item
	 ** @return proxyHost
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 ** Returns the proxyPort of the connect data item
	 ** @return proxyPort
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 ** Returns the proxy authorization username of the connect data item
	 ** @return username
	 */
	public String getProxyAuthUsername() {
		return proxyAuthUser;
	}
	
	/**
	 ** Returns the proxy authorization password of the connect data item
	 ** @return password
	 */
	public String getProxyAuthPassword() {
		return proxyAuthPassword;
	}
	
	/**
	 ** Returns the proxy authorization string of the connect data item
	 ** @return authorization
	 */
	public String getProxyAuthorization() {
		if (proxyAuthUser == null) return null;
		if (proxyAuthUser.length() == 0) return null;
		String s = proxyAuthUser + ":";
		if (proxyAuthPassword != null) s += proxyAuthPassword;
		return Base64Encoder.encode(s);
	}
	
	/**
	 ** Sets the loadFactor of the connect data item 
	 ** @param loadFactor Relative load scaling factor
	 */
	public void setLoadFactor(float loadFactor) {
		this.loadFactor = loadFactor;
	}

	/**
	 ** Returns the loadFactor of the connect data item
	 ** @return loadFactor Relative load scaling factor
	 */
	public float getLoadFactor() {
		return loadFactor;
	}
	
	/**
	 ** Sets a execute ticket used to access the ExecAgent
	 ** @param executeTicket Execute ticket
	 */
	public void setServiceProviderTicket(ExecAgentTicket executeTicket) {
		serviceProviderTicket = executeTicket;
	}
	
	/**
	 ** Returns a execute ticket used to access the ExecAgent
	 ** @return Execute ticket
	 */
	public ExecAgentTicket getServiceProviderTicket() {
		return serviceProviderTicket;
	}

	/**
	 ** Converts a protocol number to string
	 ** @param protocol Protocol number
	 ** @return Protocol string
	 */
	public static String protocolToString(int protocol) {
		switch (protocol) {
			case PROTOCOL_PLAIN: return "plain";
			case PROTOCOL_HTTP: return "http";
			case PROTOCOL_HTTPS: return "https";
		}
		// Unknown numbers give null, which writeToTextFile writes as "protocol=null". Reading that
		// back yields -1.
		return null;
	}

	/**
	 ** Converts a protocol string to number
	 ** @param protocol Protocol string
	 ** @return Protocol number
	 */
	public static int stringToProtocol(String protocol) {
		// protocol must not be null. Matching ignores case, and unknown names give -1.
		if (protocol.equalsIgnoreCase("plain")) return PROTOCOL_PLAIN;
		if (protocol.equalsIgnoreCase("http")) return PROTOCOL_HTTP;
		if (protocol.equalsIgnoreCase("https")) return PROTOCOL_HTTPS;
		return -1;
	}
	
	/**
	 ** Exports the connect data item into the
	 ** specified ASCII file.
	 ** @param bw The BufferedWriter
	 ** @throws IOException
	 */
	public void writeToTextFile(BufferedWriter bw) throws IOException {
		// Lines end in CRLF. Credentials are written only as Base64. Proxy host and port are
		// written only when hasProxy is true, but the proxy authorization is written whenever a
		// proxy user is set.
		bw.write("<ExecAgent>\r\n");
		bw.write("id=" + itemId + "\r\n");
		bw.write("description=" + description + "\r\n");
		bw.write("agentHost=" + agentHost + "\r\n");
		bw.write("agentPort=" + agentPort + "\r\n");
		bw.write("protocol=" + protocolToString(protocol) + "\r\n");
		String auth = getAgentAuthorization();
		if (auth != null) bw.write("agentAuthorization=" + auth + "\r\n");
		if (hasProxy()) {
			bw.write("proxyHost=" + proxyHost + "\r\n");
			bw.write("proxyPort=" + proxyPort + "\r\n");
		}
		auth = getProxyAuthorization();
		if (auth != null) {
			bw.write("proxyAuthorization=" + auth + "\r\n");
		}
		bw.write("loadFactor=" + loadFactor + "\r\n");
		if (serviceProviderTicket != null) {
			bw.write("serviceProviderTicket=" + serviceProviderTicket.writeToB64String() + "\r\n");
		}
		bw.write("</ExecAgent>\r\n");
	}
	
	/**
	 ** Imports the connect data item from the
	 ** specified ASCII file reader.
	 ** @param br The BufferedReader
	 ** @return ExecAgentConnectDataItem object or null
	 ** @throws IOException
	 */
	public static ExecAgentConnectDataItem readFromTextFile(BufferedReader br) throws IOException {
		// ProxySnifferSettings.key must be set before agentHost or agentPort lines are read. Lines
		// before "<ExecAgent>" are skipped. Keys missing from the block keep the defaults.
		Key key = ProxySnifferSettings.key;
		ExecAgentConnectDataItem singleItem = new ExecAgentConnectDataItem();
		String line = br.readLine();
		while (line != null) {
			line = line.trim();
			if (line.length() == 0) {line = br.readLine(); continue; }
			if (!line.equalsIgnoreCase("<ExecAgent>")) { line = br.readLine(); continue; }
			break;
		}
		line = br.readLine();
		while (line != null) {
			line = line.trim();
			if (line.length() == 0) {line = br.readLine(); continue; }
			if (line.equalsIgnoreCase("</ExecAgent>")) { return singleItem; }
			String key_name = "";
			String key_value = "";
			// The key is the text before the first "=", and the value is everything after it, so
			// "description=a=b" gives value "a=b". A line with no "=", or one that starts with
			// "=", gets an empty key and matches nothing.
			int i = line.indexOf("=");
			if (i > 0) {
				key_name = line.substring(0, i);
				if (i < line.length() - 1) {
					key_value = line.substring(i + 1);
				}
			}
			// A bad id or loadFactor throws NumberFormatException out of this method. A bad port
			// is ignored and keeps the previous value.
			if (key_name.compareTo("id") == 0)                  singleItem.itemId = Long.valueOf(key_value).longValue();
			if (key_name.compareTo("description") == 0)         singleItem.description = key_value;
			if (key_name.compareTo("agentHost") == 0) {
				singleItem.agentHost = key_value;
				// With a demo-only key, the agent host and port are forced to the fixed local
				// values, whatever the file says.
				if (key.isOnlyDemo()) singleItem.agentHost = "127.0.0.1";
			}
			if (key_name.compareTo("agentPort") == 0) { 
				try {singleItem.agentPort = Integer.valueOf(key_value).intValue();} catch (Exception e) {}
				if (key.isOnlyDemo()) singleItem.agentPort = 7993;
			}
			if (key_name.compareTo("protocol") == 0)            singleItem.protocol = stringToProtocol(key_value);
			if (key_name.compareTo("agentAuthorization") == 0) {
				Base64Decoder bd = new Base64Decoder(key_value);
				String s = bd.processString();
				// "bob:" yields user bob and leaves the password at "", because the password is
				// everything after the first colon.
				StringTokenizer st = new StringTokenizer(s,":");
				if (st.hasMoreTokens()) singleItem.username = st.nextToken();
				if (s.indexOf(':') >= 0) singleItem.password = s.substring(s.indexOf(':') + 1);
			}
			if (key_name.compareTo("proxyHost") == 0)           singleItem.proxyHost = key_value;
			if (key_name.compareTo("proxyPort") == 0) {	try {singleItem.proxyPort = Integer.valueOf(key_value).intValue();} catch (Exception e) {}}
			if (key_name.compareTo("proxyAuthorization") == 0) {
				Base64Decoder bd = new Base64Decoder(key_value);
				String s = bd.processString();
				StringTokenizer st = new StringTokenizer(s,":");
				if (st.hasMoreTokens()) singleItem.proxyAuthUser = st.nextToken();
				if (s.indexOf(':') >= 0) singleItem.proxyAuthPassword = s.substring(s.indexOf(':') + 1);
			}
			if (key_name.compareTo("loadFactor") == 0)          singleItem.loadFactor = Float.valueOf(key_value).floatValue();
			if (key_name.compareTo("serviceProviderTicket") == 0) {
				ExecAgentTicket executeTicket = new ExecAgentTicket();
				executeTicket.readFromB64String(key_value.trim());
				singleItem.serviceProviderTicket = executeTicket;
			}
			line = br.readLine();
		}
		// end reached unexpected
		return null;
	}
	
	/**
	 ** Writes the object to the corresponding data output stream
	 ** @param output Data output stream
	 ** @throws IOException
	 */
	public void writeObject(DataOutputStream output) throws IOException {
		// Field order must match readObject exactly. The ticket is preceded by a boolean presence
		// flag.
		output.writeLong(itemId);
		ObjectTransfer.writeObjectString(output, description);
		ObjectTransfer.writeObjectString(output, agentHost);
		output.writeInt(agentPort);
		output.writeInt(protocol);
		ObjectTransfer.writeObjectString(output, username);
		ObjectTransfer.writeObjectString(output, password);
		ObjectTransfer.writeObjectString(output, proxyHost);
		output.writeInt(proxyPort);
		ObjectTransfer.writeObjectString(output, proxyAuthUser);
		ObjectTransfer.writeObjectString(output, proxyAuthPassword);
		output.writeFloat(loadFactor);
		if (serviceProviderTicket == null) {
			output.writeBoolean(false);
		} else {
			output.writeBoolean(true);
			serviceProviderTicket.writeObject(output);
		}
	}

	/**
	 ** Reads the object from the corresponding data input stream
	 ** @param input Data input stream
	 ** @throws IOException
	 */
	public void readObject(DataInputStream input) throws IOException {
		itemId = input.readLong();
		description = ObjectTransfer.readObjectString(input);
		agentHost = ObjectTransfer.readObjectString(input);
		agentPort = input.readInt();
		protocol = input.readInt();
		username = ObjectTransfer.readObjectString(input);
		password = ObjectTransfer.readObjectString(input);
		proxyHost = ObjectTransfer.readObjectString(input);
		proxyPort = input.readInt();
		proxyAuthUser = ObjectTransfer.readObjectString(input);
		proxyAuthPassword = ObjectTransfer.readObjectString(input);
		loadFactor = input.readFloat();
		// When the flag is false, serviceProviderTicket keeps whatever value it held before this
		// call.
		if (input.readBoolean()) {
			serviceProviderTicket = new ExecAgentTicket();
			serviceProviderTicket.readObject(input);
		}
	}
	
}
