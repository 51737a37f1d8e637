package syteto.execagent;

import syteto.utils.HttpTestURL;
import syteto.utils.LogVector;
import syteto.utils.NextProxyConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One exec agent request over http or https. The request is written to getDout(); execute() posts
 * it as the multipart upload field "execAgentData" to the agent's ExecAgentClientWeblet, with the
 * connect data item's basic authorization and proxy, and the reply is then read from getDin().
 */
public class ExecAgentHttpCall {

	public static final String EXEC_AGENT_WEBLET_PATH = "/syteto/execagent/ExecAgentClientWeblet";
	public static final String EXEC_AGENT_DATA_FIELD = "execAgentData";

	private static final String BOUNDARY = "----ExecAgentHttpCallBoundary7993";

	private ExecAgentConnectDataItem connectDataItem = null;
	private ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream(512);
	private DataOutputStream dout = new DataOutputStream(requestBuffer);
	private DataInputStream din = null;
	/**
	 * The default is 300 seconds, ten times the collector call's 30.
	 */
	private int requestTimeout = 300;
	private LogVector logVector = new LogVector();
	private HttpTestURL httpTestUrl = null;
	private Exception failureException = null;

	public ExecAgentHttpCall(ExecAgentConnectDataItem connectDataItem) {
		this.connectDataItem = connectDataItem;
	}

	/**
	 * The response timeout in seconds.
	 */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public DataOutputStream getDout() {
		return dout;
	}

	/**
	 * The reply of the agent, valid after execute().
	 */
	public DataInputStream getDin() {
		return din;
	}

	/**
	 * Posts the request written so far. A failed connection or a status other than 200 throws.
	 */
	public void execute() throws IOException {
		// This makes sure everything written through dout is in requestBuffer before it is copied.
		dout.flush();
		byte[] data = requestBuffer.toByteArray();

		ByteArrayOutputStream body = new ByteArrayOutputStream(data.length + 256);
		String partHeader = "--" + BOUNDARY + "\r\n"
			+ "Content-Disposition: form-data; name=\"" + EXEC_AGENT_DATA_FIELD + "\"; filename=\"" + EXEC_AGENT_DATA_FIELD + "\"\r\n"
			+ "Content-Type: application/octet-stream\r\n"
			+ "\r\n";
		// ISO-8859-1 turns each header character into one byte, so Content-Length counts the bytes
		// actually sent.
		body.write(partHeader.getBytes("ISO-8859-1"));
		body.write(data);
		// The CRLF before the closing boundary belongs to the delimiter, not to the data, so the
		// agent gets the request bytes unchanged.
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("ISO-8859-1"));
		byte[] bodyBytes = body.toByteArray();

		String protocol = (connectDataItem.getProtocol() == ExecAgentConnectDataItem.PROTOCOL_HTTPS) ? "https" : "http";
		String host = connectDataItem.getAgentHost();
		int port = connectDataItem.getAgentPort();
		String hostField = host;
		// The port is left out of the Host field only when it is the default of the protocol.
		if ((protocol.equals("http") && port != 80) || (protocol.equals("https") && port != 443)) hostField += ":" + port;
		String reqHeader = "POST " + EXEC_AGENT_WEBLET_PATH + " HTTP/1.0\r\n"
			+ "Host: " + hostField + "\r\n"
			+ "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n"
			+ "Content-Length: " + bodyBytes.length + "\r\n"
			+ "Connection: close\r\n"
			+ "Cache-Control: no-cache\r\n"
			+ "\r\n";

		String user = connectDataItem.getUsername();
		// An empty user name counts as none.
		if (user != null && user.length() == 0) user = null;
		httpTestUrl = new HttpTestURL(protocol, host, port, reqHeader, bodyBytes, requestTimeout, user, connectDataItem.getPassword(), logVector);
		if (connectDataItem.hasProxy()) {
			String proxyAuth = connectDataItem.getProxyAuthorization();
			httpTestUrl.setProxy(new NextProxyConfig(true, false, connectDataItem.getProxyHost(), connectDataItem.getProxyPort(),
			                                         connectDataItem.getProxyHost(), connectDataItem.getProxyPort(), proxyAuth));
		}

		int status = httpTestUrl.execute();
		if (status != 200) {
			// The cause reported by HttpTestURL is preferred. Only without one is a status message
			// built, for example "answered with http status 500".
			failureException = httpTestUrl.getFailureException();
			if (failureException == null)
				failureException = new IOException("exec agent " + host + ":" + port + " answered with http status " + status + " " + HttpTestURL.httpStatusToString(status));
			logVector.log(failureException);
			if (failureException instanceof IOException) throw (IOException) failureException;
			// Any other exception type is wrapped, so callers only ever see an IOException.
			throw new IOException(failureException.toString());
		}

		byte[] reply = httpTestUrl.getContent();
		// A missing reply becomes an empty stream, so reads hit EOFException instead of a null
		// stream.
		if (reply == null) reply = new byte[0];
		din = new DataInputStream(new ByteArrayInputStream(reply));
	}

	/**
	 * Drops the request and the reply.
	 */
	public void cleanup() {
		try { dout.close(); } catch (IOException e) {}
		if (din != null) {
			try { din.close(); } catch (IOException e) {}
		}
		// After cleanup getDin() returns null until the next execute().
		din = null;
	}

	public LogVector getLogVector() {
		return logVector;
	}

	/**
	 * The reply of the last execute() as text lines, or null.
	 */
	public Vector getContent() {
		if (httpTestUrl == null) return null;
		return httpTestUrl.getContentStringVector();
	}

	/**
	 * Why the last execute() failed, or null.
	 */
	public Exception getFailureException() {
		return failureException;
	}
}
