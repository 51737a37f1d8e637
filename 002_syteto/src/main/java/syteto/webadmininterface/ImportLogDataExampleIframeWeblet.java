/*
 * Shows, in the import preview, the method and absolute URL that the first data line of the
 * uploaded log file yields with a default ImportLogDataDefinition. The uploaded bytes are read
 * from WebAdminHashtable as ISO-8859-1, skipping blank and comment lines.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Preview iframe of ImportLogDataWeblet: the request that the first data line (not empty, not a
 * comment) of the uploaded log file gives with the default import definition.
 */
public class ImportLogDataExampleIframeWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception {
		ImportLogDataIframeWeblet.htmlHeader(request, response);
		byte[] data = (byte[]) WebAdminHashtable.getAttribute("ImportLogDataByteArray");
		String line = null;
		ImportLogDataDefinition definition = new ImportLogDataDefinition();
		if (data != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "ISO-8859-1"));
			// The loop has an empty body. It stops at the first line that is neither blank nor a
			// comment, or with line null at the end of the data.
			while ((line = in.readLine()) != null && (line.trim().length() == 0 || definition.isCommentLine(line)))
				;
		}
		if (line == null) {
			response.println("<B>No data line found</B>");
		} else {
			String[] methodAndUrl = definition.getRequest(definition.parseLine(line));
			response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
			response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP><B>" + Lib.toHtmlText(methodAndUrl[0]) + "</B></TD><TD NOWRAP>" + Lib.toHtmlText(methodAndUrl[1]) + "</TD></TR>");
			response.println("</TABLE>");
		}
		response.println("</BODY>");
		response.println("</HTML>");
	}
}
