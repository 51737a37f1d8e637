package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

/**
 * Switch the recorded session list between the recorder and the compiler view and show the main
 * page again. CGI parameter: viewMode ("recorder" or "compiler").
 */
public class SetViewModeWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		String viewMode = request.getParameterString("viewMode");
		// Only the two known modes are stored, matched in any case and saved in lower case, so a
		// wrong value keeps the previous mode.
		if (viewMode.equalsIgnoreCase(SssiGetRecordVector.VIEW_MODE_RECORDER) || viewMode.equalsIgnoreCase(SssiGetRecordVector.VIEW_MODE_COMPILER)) {
			WebAdminHashtable.setAttribute("viewMode", viewMode.toLowerCase());
		}
		// The redirect means a reload does not send the switch again.
		response.setAdditionalHeaderField("Location", "/");
		response.setStatus(302, "Found");
	}
}
