package syteto.femtowebserver.httpd;

/**
 * The session a HttpRequest may carry (HttpRequest.setSession/getSession).
 */
public class HttpdSession {

	/**
	 * The session holds no data of its own; a request carries it by setSession.
	 */
	public HttpdSession() {
	}
}
