package syteto.femtowebserver.httpd;

/**
 * A server side include, called from an .html page by the macro
 * <code>&lt;!--SSSI fully.qualified.ClassName [param ...] --&gt;</code> on one line.
 * The macro is replaced by the string returned for this request.
 */
public interface HttpdSssiInterface {

	/**
	 * The returned string replaces the macro; parameters are the words after the class name.
	 */
	public String execute(String[] parameters, HttpRequest request, HttpdProperties properties) throws Exception;
}
