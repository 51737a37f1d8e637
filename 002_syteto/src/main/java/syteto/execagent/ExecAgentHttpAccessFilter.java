package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdFilter;

import java.util.Vector;

/**
 * Access control of the exec agent over http or https. The arguments are user, password and then
 * the allowed client ip addresses. A client whose address is not listed is refused (when hosts
 * are listed); when user and password are set, a request must carry them as basic authorization.
 */
public class ExecAgentHttpAccessFilter extends HttpdFilter {

	private String user = "";
	private String password = "";
	private Vector allowedHosts = new Vector();

	public void init(String[] args) throws Exception {
		// With no arguments there are no allowed hosts and no credentials, so every request
		// passes.
		if (args == null) return;
		if (args.length > 0 && args[0] != null) user = args[0];
		if (args.length > 1 && args[1] != null) password = args[1];
		for (int i = 2; i < args.length; i++) {
			// Blank entries are skipped, so they never narrow the host list.
			if (args[i] != null && args[i].trim().length() > 0) allowedHosts.addElement(args[i].trim());
		}
	}

	public void filterRequest(HttpRequest request, HttpResponse response) throws Exception {
		// The host check comes first, so a client not listed gets 403 whatever credentials it
		// sends.
		if (allowedHosts.size() > 0) {
			String remoteAddress = request.getRemoteAddress();
			boolean allowed = false;
			for (int i = 0; i < allowedHosts.size(); i++) {
				// Addresses are compared as text, ignoring case, which matters only for IPv6 hex
				// digits.
				if (((String) allowedHosts.elementAt(i)).equalsIgnoreCase(remoteAddress)) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				response.setError(403, "access denied for " + remoteAddress);
				return;
			}
		}
		// Credentials are checked only when both user and password are set; either one empty turns
		// the check off.
		if (user.length() > 0 && password.length() > 0) {
			if (!request.hasBasicAuthorization()
					|| !user.equals(request.getBasicAuthorizationUsername())
					|| !password.equals(request.getBasicAuthorizationPassword())) {
				response.setError(401, "authorization required");
				response.setAdditionalHeaderField("WWW-Authenticate", "Basic realm=\"Exec Agent\"");
			}
		}
	}

	public void filterResponse(HttpRequest request, HttpResponse response) throws Exception {
	}
}
