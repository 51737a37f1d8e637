package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySniffer;

/**
 * Start or stop the recording of the proxy and show the main page again. CGI parameter: recordState
 * ("started" or "stopped"). As SSSI of the main page: the record state and the link that switches it.
 */
public class SetRecordStateWeblet implements HttpdWebletInterface, HttpdSssiInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		String recordState = request.getParameterString("recordState");
		ProxyAdminNetCmd net = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		// A value other than "started" or "stopped" changes nothing, but the browser is still sent
		// back to the main page.
		if (recordState.equals("started")) net.startRecord();
		if (recordState.equals("stopped")) net.stopRecord();
		// Redirecting with 302 means a reload of the main page does not send the start or stop
		// request again.
		response.setAdditionalHeaderField("Location", "/");
		response.setStatus(302, "Found");
	}

	public String execute(String[] parameters, HttpRequest request, HttpdProperties props) throws Exception {
		int recordState = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort).getRecordState();
		boolean started = recordState == ProxySniffer.RECORD_STATE_STARTED;
		// The link always offers the opposite action, and any state other than started offers
		// Start.
		return "Recording " + ProxySniffer.recordStateToString(recordState) + ": <A HREF=\"/syteto/webadmininterface/SetRecordStateWeblet?recordState="
				+ (started ? "stopped\">Stop" : "started\">Start") + " Recording</A>";
	}
}
