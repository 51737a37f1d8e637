package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.Base64Decoder;

import java.util.StringTokenizer;

/**
 * This class implements the dialog for Page Scanner for reviewing a HTML
 * page (or other documents) in the browser. Optionally the file can be
 * downloaded.
 */
public class PopupPageScannerResultDownloadUrlWeblet implements HttpdWebletInterface {
	
	
	/**
	 * With direct=1 the stored response is shown in the browser with its own content type. Any
	 * other value sends it as a download under a file name taken from the URL.
	 */
	public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		String absoluteUrl = Base64Decoder.decodeForCGI(request.getParameterString("absoluteUrlB64"));
		int directFlag = request.getParameterAsInt("direct");
		boolean direct = (directFlag == 1);
		
		HtmlPageScannerElement pageScannerElement = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(absoluteUrl);
		
		// adjust content type
		String ct = pageScannerElement.getContentType();
		String fileName = null;
		if (!direct) {
			
			// get the file name of the requested url
			fileName = pageScannerElement.getFile();
			if (fileName == null) {
				fileName = "UnknowFileName";
			}
			
			// url is a root (directory) = not a file (resource)
			if (fileName.endsWith("/")) {
				fileName = "UnknowFileName";
			}
			// get only the filename
			StringTokenizer stringTokenizer = new StringTokenizer(new String(fileName), "/");
			while (stringTokenizer.hasMoreTokens()) {
				fileName = stringTokenizer.nextToken();
			}
			
			// append the file extension (if missing) according to content type
			if ((fileName.indexOf(".") == -1) && (ct != null)) {
				// The loop starts at index 1, so row 0 is never matched. The first row whose
				// column 1 equals the content type supplies the extension from column 0.
				for (int i = 1; i < HttpdProperties.EXTENDED_MIME_MAPPING.length; i++) {
					if (ct.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1])) {
						fileName += "." + HttpdProperties.EXTENDED_MIME_MAPPING[i][0]; // append e.g. ".htm"
						break;
					}
				}
			}
		}
		
		if (direct) {
			// display in browser
			if (ct != null) {
				response.setContentType(ct);
			}
		} else {
			// download to disk
			response.setContentType("application/force-download; name=\"" + fileName + "\"");
			response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		response.setAdditionalHeaderField("Expires", "0"); // set expire date
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate"); // no caching of the file
		response.setAdditionalHeaderField("Pragma", "no-cache");
		
		// The content is set after all header fields.
		response.setContent(pageScannerElement.getResponseContent());
	}
}
