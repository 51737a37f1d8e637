package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.TestKey;
import syteto.utils.Lib;

import java.util.Vector;

/**
 * The welcome page of the web admin GUI when no valid licence key is found: it says that
 * prxsniff.key is missing or not valid and lists the log of a fresh key check.
 */
public class KeyNotValidWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
		TestKey key = new TestKey();
		// The check runs on every request, so the log shows the key file as it is now.
		key.validate(false, true);
		Vector log = key.getLog();

		httpResponse.println("<HTML>");
		httpResponse.println("<HEAD><TITLE>Licence Key Not Valid</TITLE></HEAD>");
		httpResponse.println("<BODY>");
		httpResponse.println("<H2>Licence key missing or not valid</H2>");
		httpResponse.println("<P>The licence key file " + TestKey.KEY_FILE + " is missing or not valid.</P>");
		httpResponse.println("<PRE>");
		for (int i = 0; i < log.size(); i++) {
			// Each log entry is turned into text and escaped before it is written into the PRE
			// block.
			httpResponse.println(Lib.toHtmlText("" + log.elementAt(i)));
		}
		httpResponse.println("</PRE>");
		httpResponse.println("</BODY>");
		httpResponse.println("</HTML>");
	}
}
