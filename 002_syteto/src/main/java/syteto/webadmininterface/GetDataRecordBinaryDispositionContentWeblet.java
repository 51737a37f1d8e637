package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpDisposition;
import syteto.femtowebserver.httpd.HttpMultipartUpload;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;

import java.util.StringTokenizer;

/**
 * HTTP disposition document extractor.
 * Disposition data is separated in the HTTP transation multi part upload.
 */
public class GetDataRecordBinaryDispositionContentWeblet implements HttpdWebletInterface {

	/**
	 * Disposition retriever.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception {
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

		// get disposition index number
		int dispositionNo = Integer.valueOf(request.getParameter("dispositionIndex")).intValue();

		// add additional header information if binary should be downloaded
		boolean download = request.getParameterAsInt("download") == 1;

		// get http disposition
		syteto.proxysniffer.HttpRequest httpRequest = record.getHttpRequest();
		String contentTypeSubtype = httpRequest.getContentSubtype();
		String boundary = null;
		if(contentTypeSubtype!=null) {
			// Only the first parameter of the content subtype is checked; for "boundary=abc" the
			// boundary is "abc".
			StringTokenizer pst = new StringTokenizer(contentTypeSubtype, "=;");
			String k = pst.nextToken();
			k = k.trim();
			if (k.equalsIgnoreCase("boundary") && pst.hasMoreTokens()) {
				String v = pst.nextToken();
				v = v.trim();
				boundary = v;
			}
		}
		// Without a boundary or parts nothing is written, so the response stays empty.
		if(boundary==null)
			return;
		HttpMultipartUpload multipartUpload = new HttpMultipartUpload(httpRequest.getContent(), boundary);
		HttpDisposition[] httpDispositions = multipartUpload.getHttpDispositions();
		if(httpDispositions==null)
			return;

		// set http content
		response.setContent(httpDispositions[dispositionNo].getData());
		if(download) {
			String fileName = httpDispositions[dispositionNo].getUploadFilename();
			if(fileName==null)
				fileName = "download.dat";
			String upFile = fileName;
			fileName = "";
			// Keeps only the last segment after either slash kind, for example "C:\dir\a.txt"
			// becomes "a.txt".
			StringTokenizer st = new StringTokenizer(upFile, "\\/");
			while(st.hasMoreTokens())
				fileName = st.nextToken();
			response.setContentType("application/force-download; name=\"" +
					fileName + "\"");
			response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" +
					fileName + "\"");
		} else {
			// render the captured document in its own isolated origin
			response.setAdditionalHeaderField("Content-Security-Policy", "sandbox");
			// The part's own content type is used when shown inline; without one the response
			// keeps its default type.
			contentTypeSubtype = httpDispositions[dispositionNo].getContentType();
			if(contentTypeSubtype != null) {
				/* just set the implied content type to show the page as it is */
				response.setContentType(contentTypeSubtype);
			}
		}
	}
}
