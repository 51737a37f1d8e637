package syteto.femtowebserver.httpd;

/**
 * A weblet: the class named by the path of a request (/a/b/ClassName runs a.b.ClassName).
 * Httpd makes a new instance for each request.
 */
public interface HttpdWebletInterface {

	/**
	 * It is called on a new instance for each request, so instance fields are not shared between
	 * requests.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception;
}
