package syteto.collector;

import syteto.utils.Base64Encoder;
import syteto.utils.HttpTestURL;
import syteto.utils.NextProxyConfig;

import java.io.IOException;

/**
 * One XML command sent straight to a data collector (measuring agent): an HTTP POST of the XML to
 * /agent/command on the collector's host and port, the way utils.DataCollectorThread sends it,
 * with the item's basic authorization and proxy.
 */
public class CollectorHttpCall {

	private int requestTimeout = 30;
	private CollectorConnectDataItem connectDataItem = null;
	private String xml = null;
	private String content = null;

	/**
	 * The XML is sent as given; it is turned into bytes only when execute() runs.
	 */
	public CollectorHttpCall(CollectorConnectDataItem connectDataItem, String xml) {
		this.connectDataItem = connectDataItem;
		this.xml = xml;
	}

	/**
	 * @param requestTimeout seconds (30 by default)
	 */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Sends the command. A failed connection, a status other than 200 or an empty reply throws.
	 */
	public void execute() throws IOException {
		byte[] requestBytes = xml.getBytes();
		// If the protocol has no name, the call falls back to plain http.
		String protocol = CollectorConnectDataItem.protocolToString(connectDataItem.getProtocol());
		if (protocol == null) protocol = "http";
		String targetHost = connectDataItem.getHost();
		int targetPort = connectDataItem.getPort();

		String host = targetHost;
		if ((targetPort != 80) && (targetPort != 443)) host += ":" + targetPort;
		String reqHeader =
			"POST /agent/command HTTP/1.0\r\n" +
			"Content-Length: " + requestBytes.length + "\r\n" +
			"Host: " + host + "\r\n" +
			"Connection: close\r\n" +
			"Cache-Control: no-cache\r\n" +
			"\r\n";

		// An empty user name counts as none.
		String user = connectDataItem.getUsername();
		if (user != null && user.length() == 0) user = null;
		HttpTestURL httpTestUrl = new HttpTestURL(protocol, targetHost, targetPort,
		                                          reqHeader, requestBytes,
		                                          requestTimeout, user, connectDataItem.getPassword(), null);
		if (connectDataItem.hasProxy()) {
			// Stays empty when there is no proxy user. Otherwise it holds "user:password" in
			// Base64 for proxy basic authorization.
			String proxyAuth = "";
			if (connectDataItem.getProxyAuthUsername().length() > 0)
				proxyAuth = Base64Encoder.encode(connectDataItem.getProxyAuthUsername() + ":" + connectDataItem.getProxyAuthPassword());
			httpTestUrl.setProxy(new NextProxyConfig(true, false, connectDataItem.getProxyHost(), connectDataItem.getProxyPort(),
			                                         connectDataItem.getProxyHost(), connectDataItem.getProxyPort(), proxyAuth));
		}

		int httpStatusCode = httpTestUrl.execute();
		if (httpStatusCode != 200) {
			throw new IOException("invalid http response status code received from measuring agent: " +
			                      httpStatusCode + " " + HttpTestURL.httpStatusToString(httpStatusCode));
		}
		// A status of 200 with an empty reply also throws. So content is set only from a non-empty
		// reply, and a failed call leaves the previous value.
		if (httpTestUrl.getContentLength() <= 0) {
			throw new IOException("no http response content received from measuring agent");
		}
		content = httpTestUrl.getContentString();
	}

	/**
	 * The reply of the last execute() (null before).
	 */
	public String getContent() {
		return content;
	}
}
