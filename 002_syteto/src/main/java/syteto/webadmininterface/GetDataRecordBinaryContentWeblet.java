package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;

/**
 * HTTP binary content extractor.
 * Download a captured binary HTTP response document.
 */
public class GetDataRecordBinaryContentWeblet implements HttpdWebletInterface {

	/**
	 * Download a captured binary HTTP response document.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		ProxyDataRecord record = null;

		// get from server if index is available
		int recordIndex = request.getParameterAsInt("index");
		// A server record index takes precedence; the display list from the session is used only
		// when no index is given.
		if (recordIndex != -1) {
			ProxyAdminNetCmd proxyAdminNetCmd =
					new ProxyAdminNetCmd(
							WebAdmin.adminHost,
							WebAdmin.adminPort);
			record = proxyAdminNetCmd.getRecordVectorElement(recordIndex);
		}

		// get from column click list
		int displayRecordIndex = request.getParameterAsInt("displayIndex");
		if (recordIndex == -1 && displayRecordIndex != -1) {
			DisplayListCache displayListCache = new DisplayListCache();
			displayListCache.getFromSession(request);

			// get the caching record index
			record = displayListCache.get(displayRecordIndex).getProxyDataRecord();
		}

		// get the captured response of the record
		syteto.proxysniffer.HttpResponse httpResponse = record.getHttpResponse();
		String contentType = httpResponse.getContentType();

		// add additional header information if binary should be downloaded
		boolean download = (request.getParameterAsInt("download") == 1);
		if(download) {
			// The file name is the last path segment of the captured request, for example
			// "/img/logo" gives "logo"; a path ending in "/" has no name of its own.
			String fileName = record.getHttpRequest().getPlainFile();
			if(!fileName.endsWith("/")) { // else dir default document
				int index = fileName.lastIndexOf("/");
				if(index>=0)
					fileName = fileName.substring(index+1);
			} else {
				fileName = "UnknowFileName";
			}

			// add default extension depending on the content type
			if(fileName.indexOf(".")==-1) {
				/* Get the extension for the given content type */
				if(contentType != null) {
					// Row 0 of the mapping table is skipped; the first row whose MIME type matches
					// gives the extension.
					for(int i=1; i<HttpdProperties.EXTENDED_MIME_MAPPING.length; i++) {
						if(contentType.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1])) {
							fileName = fileName + "." + HttpdProperties.EXTENDED_MIME_MAPPING[i][0];
							break;
						}
					}
				}
			}

			// The force-download content type together with the attachment disposition makes the
			// browser save the file instead of showing it.
			response.setContentType("application/force-download; name=\"" +
					fileName + "\"");
			response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" +
					fileName + "\"");
		} else if(contentType != null) {
			/* just set the implied content type to show the page as it is */
			response.setContentType(contentType);
		}
		// prevent caching of the data
		response.setAdditionalHeaderField("Expires", "0");
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField("Pragma", "no-cache");
		// render the captured document in its own isolated origin
		response.setAdditionalHeaderField("Content-Security-Policy", "sandbox");

		// The decompressed body is sent, so the content matches what was captured after decoding.
		response.setContent(httpResponse.getDecompressedContent());
	}
}
