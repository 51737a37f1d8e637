package syteto.webadmininterface;

import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.ProxyDataRecord;

/**
 * The filter of the recorded session list: tells which URL records the list hides.
 */
public class HttpFilter
{
	private boolean filterBinary;
	private boolean filterCache;
	private boolean filterError;
	private boolean filterNoRedirections;
	private boolean filterNoHtmlText;
	private String filterHost;

	/**
	 * @param filterBinary hide binary content (images, ...)
	 * @param filterCache hide responses 304 (not modified)
	 * @param filterError hide failed requests (no response, status under 100 or from 400)
	 * @param filterNoRedirections hide redirections (3xx except 304)
	 * @param filterNoHtmlText hide text content other than HTML (CSS, JavaScript, ...)
	 * @param filterHost show only requests to hosts that contain this text; "" or null for all
	 */
	public HttpFilter(boolean filterBinary, boolean filterCache, boolean filterError, boolean filterNoRedirections, boolean filterNoHtmlText, String filterHost)
	{
		this.filterBinary = filterBinary;
		this.filterCache = filterCache;
		this.filterError = filterError;
		this.filterNoRedirections = filterNoRedirections;
		this.filterNoHtmlText = filterNoHtmlText;
		// Normalised once here; isFiltered compares against the lower-cased host.
		this.filterHost = (filterHost == null) ? "" : filterHost.trim().toLowerCase();
	}

	/**
	 * @return true if the list hides the record
	 */
	public boolean isFiltered(ProxyDataRecord dataRecord)
	{
		// Records that aren't HTTP data are never hidden.
		if (!dataRecord.isDataTypeHttpData())
			return false;
		// The host test comes first; with a host given, records without request or host are
		// hidden.
		if (filterHost.length() > 0) {
			HttpRequest request = dataRecord.hasHttpRequest() ? dataRecord.getHttpRequest() : null;
			if (request == null || request.getHost() == null || request.getHost().toLowerCase().indexOf(filterHost) == -1)
				return true;
		}
		// A missing response counts as an error and is hidden only by filterError.
		if (!dataRecord.hasHttpResponse())
			return filterError;
		HttpResponse response = dataRecord.getHttpResponse();
		int status = response.getStatus();
		// 304 is below 400, so it is never an error; it is hidden only by filterCache.
		if (filterError && (status < 100 || status >= 400))
			return true;
		if (filterCache && status == 304)
			return true;
		if (filterNoRedirections && status >= 300 && status < 400 && status != 304)
			return true;
		if (filterBinary && response.hasContent() && !response.isAsciiContent())
			return true;
		if (filterNoHtmlText && response.hasContent()) {
			String contentType = response.getContentType();
			if (contentType != null) {
				contentType = contentType.toUpperCase();
				// Case is ignored: "text/css" and "application/javascript" are hidden, "text/html;
				// charset=..." is kept, and "image/png" is not hit by this rule.
				if (!contentType.startsWith("TEXT/HTML") && (contentType.startsWith("TEXT") || contentType.indexOf("JAVASCRIPT") >= 0 || contentType.indexOf("CSS") >= 0))
					return true;
			}
		}
		return false;
	}
}
