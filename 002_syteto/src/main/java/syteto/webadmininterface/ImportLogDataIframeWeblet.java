/*
 * Renders the first PREVIEW_LINES lines of the uploaded log file as an HTML table inside an
 * iframe. Each row shows its line number, then either the greyed comment line or one cell per
 * field split by a default ImportLogDataDefinition. The bytes are decoded as ISO-8859-1.
 * htmlHeader opens the page and is shared with the example iframe, and each caller closes the BODY
 * and HTML tags.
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
 * Preview iframe of ImportLogDataWeblet: the first 20 lines of the uploaded log file (held in
 * WebAdminHashtable "ImportLogDataByteArray"), split into fields by the default import definition.
 */
public class ImportLogDataIframeWeblet implements HttpdWebletInterface {

	public static final int PREVIEW_LINES = 20;

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception {
		htmlHeader(request, response);
		byte[] data = (byte[]) WebAdminHashtable.getAttribute("ImportLogDataByteArray");
		if (data == null) {
			response.println("<B>No file imported</B>");
		} else {
			ImportLogDataDefinition definition = new ImportLogDataDefinition();
			BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data), "ISO-8859-1"));
			response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
			String line;
			// The limit is tested before readLine, so the 21st line is never read. Blank and
			// comment lines are counted and shown too.
			for (int lineNr = 1; lineNr <= PREVIEW_LINES && (line = in.readLine()) != null; lineNr++) {
				response.print("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP ALIGN=RIGHT><SMALL>" + lineNr + "</SMALL></TD>");
				if (definition.isCommentLine(line)) {
					// Spanning MAX_FIELDS columns lets a comment line cover the widest possible
					// row of field cells.
					response.print("<TD NOWRAP COLSPAN=" + ImportLogDataDefinition.MAX_FIELDS + "><SMALL><FONT COLOR=\"#909090\">" + Lib.toHtmlText(line) + "</FONT></SMALL></TD>");
				} else {
					// Rows get as many cells as fields were parsed (at most MAX_FIELDS), so they
					// can be ragged. An empty line adds no cell.
					String[] values = definition.parseLine(line);
					for (int i = 0; i < values.length; i++) {
						response.print("<TD NOWRAP BGCOLOR=\"#FFFFFF\"><SMALL>" + Lib.toHtmlText(values[i]) + "</SMALL></TD>");
					}
				}
				response.println("</TR>");
			}
			response.println("</TABLE>");
		}
		response.println("</BODY>");
		response.println("</HTML>");
	}

	/**
	 * Writes only the opening tags. The ISO-8859-1 charset declared here matches how the log bytes
	 * are decoded.
	 */
	static void htmlHeader(HttpRequest request, HttpResponse response) {
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));
	}
}
