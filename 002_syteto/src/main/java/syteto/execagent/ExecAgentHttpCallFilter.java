package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdFilter;

/**
 * Installed when the exec agent runs over http or https without -webserver: lets only requests to
 * the exec agent weblet through, every other path is refused.
 */
public class ExecAgentHttpCallFilter extends HttpdFilter {

	public void filterRequest(HttpRequest request, HttpResponse response) throws Exception {
		String path = request.getRequest();
		// Only the exact weblet path passes, and a null path is refused too. Setting a status of
		// 400 or more makes Httpd skip the later filters and the request itself.
		if (path == null || !path.equals(ExecAgentHttpCall.EXEC_AGENT_WEBLET_PATH)) {
			response.setError(403, "serving of web pages not enabled on this exec agent");
		}
	}

	public void filterResponse(HttpRequest request, HttpResponse response) throws Exception {
	}
}
