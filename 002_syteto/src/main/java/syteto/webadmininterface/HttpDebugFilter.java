package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdFilter;
import syteto.femtowebserver.lib.Stdout;

import java.util.Vector;

/**
 * Debug filter of the web admin GUI (WebAdmin -debug): logs the request line and the header
 * fields of each request, and the status of its response.
 */
public class HttpDebugFilter extends HttpdFilter {

	@Override
	public void filterRequest(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {
		// The header lines of one request are collected and passed to the log in one call.
		Vector v = new Vector();
		String[] header = httpRequest.getHeader();
		for (int i = 0; i < header.length; i++) {
			v.addElement("[" + httpRequest.getRemoteAddress() + "] " + header[i]);
		}
		Stdout.log(v);
	}

	@Override
	public void filterResponse(HttpRequest httpRequest, HttpResponse httpResponse) throws Exception {
		// Runs after the weblet, so the status it has set is logged.
		Stdout.log("[" + httpRequest.getRemoteAddress() + "] " + httpRequest.getURI() + " -> " + httpResponse.getStatus());
	}
}
