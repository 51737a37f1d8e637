/*
 * Fetches a captured record by "id" from the admin proxy and sends its decompressed response body
 * back to the browser under the record's own content type.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;

/**
 * Returns the decompressed HTTP response content of the record with the given "id",
 * together with its content type.
 */

public class DataRecordResponseContentDisplayBrowserWeblet implements HttpdWebletInterface
{
	public void execute(HttpRequest req, HttpResponse res, HttpdProperties properties) throws Exception
	{
		long id = req.getParameterAsLong("id");
		
		ProxyAdminNetCmd cmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		ProxyDataRecord item = cmd.getRecordVectorElementById(id);
		syteto.proxysniffer.HttpResponse httpResponse = item.getHttpResponse();
		// When a record has no response, nothing is set on res.
		if (httpResponse != null) {
			String contentType = httpResponse.getContentType();
			String contentTypeParam = httpResponse.getContentTypeParameter();
			byte[] data = httpResponse.getDecompressedContent();

			String dataContentType = "";
			if (contentType != null) {
				dataContentType = contentType;
			}
			// The type and parameter are joined with "; ". For example, "text/html" and
			// "charset=UTF-8" give "text/html; charset=UTF-8", and a missing type leaves ";
			// charset=UTF-8".
			if (contentTypeParam != null) {
				dataContentType += "; " + contentTypeParam;
			}
			res.setContentType(dataContentType);
			res.setContent(data);
		}
	}
}
