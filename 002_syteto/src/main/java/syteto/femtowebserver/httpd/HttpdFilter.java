package syteto.femtowebserver.httpd;

/**
 * A filter, added to the server by Httpd.addFilter(className[, args]). filterRequest runs before
 * the request is served and filterResponse after it, in the order the filters were added.
 * A filter that sets an error status (400 or more) in filterRequest stops the request: it is
 * answered with that response.
 */
public abstract class HttpdFilter {

	/**
	 * Called once when the filter is added.
	 * @param args the arguments given to addFilter, or null
	 */
	public void init(String[] args) throws Exception {
	}

	/**
	 * Setting a status of 400 or more here stops the request, which is then answered with this
	 * response.
	 */
	public abstract void filterRequest(HttpRequest request, HttpResponse response) throws Exception;

	/**
	 * Runs after the request was served, in the order the filters were added.
	 */
	public abstract void filterResponse(HttpRequest request, HttpResponse response) throws Exception;
}
