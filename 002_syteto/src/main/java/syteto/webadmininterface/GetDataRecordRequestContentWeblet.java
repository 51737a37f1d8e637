/*
 * Serves the stored body of one recorded HTTP request as a file download. The record comes from
 * the admin network command by recorder index or, when no index is given, from the display list
 * cached in the session. The body is sent with a file name from the request path and headers that
 * force saving and forbid caching.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;

/**
 * Download the content (body) of a recorded HTTP request.
 * CGI parameters: index (record index of the recorder) or displayIndex (of the display list).
 */
public class GetDataRecordRequestContentWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		ProxyDataRecord record = null;

		// The code treats -1 as "parameter not given".
		int recordIndex = request.getParameterAsInt("index");
		if (recordIndex != -1) {
			record = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort).getRecordVectorElement(recordIndex);
		}

		int displayRecordIndex = request.getParameterAsInt("displayIndex");
		// "index" wins. "displayIndex" is used only when "index" is -1.
		if (recordIndex == -1 && displayRecordIndex != -1) {
			DisplayListCache displayListCache = new DisplayListCache();
			displayListCache.getFromSession(request);
			record = displayListCache.get(displayRecordIndex).getProxyDataRecord();
		}

		syteto.proxysniffer.HttpRequest httpRequest = record.getHttpRequest();
		byte[] content = httpRequest.getContent();
		// Missing content becomes a zero-byte download.
		if (content == null) content = new byte[0];

		String fileName = httpRequest.getPlainFile();
		// Keeps the last path segment. For example, "/img/logo.gif" becomes "logo.gif.dat", while
		// "/" leaves "" and so becomes "RequestContent.dat".
		int index = fileName.lastIndexOf("/");
		if (index >= 0) fileName = fileName.substring(index + 1);
		if (fileName.length() == 0) fileName = "RequestContent";
		fileName += ".dat";

		// The content type plus the attachment disposition make the browser save the bytes rather
		// than render them.
		response.setContentType("application/force-download; name=\"" + fileName + "\"");
		response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
		response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		// These three headers keep browsers and proxies from reusing an earlier download of
		// another record.
		response.setAdditionalHeaderField("Expires", "0");
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField("Pragma", "no-cache");
		response.setContent(content);
	}
}
