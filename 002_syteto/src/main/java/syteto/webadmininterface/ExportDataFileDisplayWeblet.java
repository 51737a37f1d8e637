/*
 * Looks up an export file by its decoded name, answers 404 when it is absent or the target index
 * is out of range, and otherwise renders it by target. Targets 0, 1, 3 and 4 send the bare content
 * as the whole response, CSV text or a complete HTML document; 2 and 5 wrap it in a page with
 * title, file name and an optional back link. This weblet only reads the hashtable entry, it does
 * not remove it.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.DataExportFile;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;

/**
 * Outputs an export file (DataExportFile) that an export weblet has put into the
 * WebAdminHashtable under its file name.
 * CGI parameters: filenameB64, exportTarget (an index of EXPORT_TARGET_STRING), and for the
 * display targets windowTitleB64 and backUrlB64.
 */
public class ExportDataFileDisplayWeblet implements HttpdWebletInterface
{
	/**
	 * The export targets: 0..2 CSV, 3..5 HTML table; each stored in the project (the navigator
	 * fetches the plain file), downloaded, or displayed in the browser window.
	 */
	public static final String[] EXPORT_TARGET_STRING = {
		"Store in Project (CSV Format)",
		"Download (CSV Format)",
		"Display (Plain CSV Text)",
		"Store in Project (HTML Table)",
		"Download (HTML Table)",
		"Display (HTML Table)" };

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception
	{
		// The decoded name is both the hashtable key and the base of the download name.
		String filename = new Base64Decoder(request.getParameterString("filenameB64"), true).processString();
		int exportTarget = request.getParameterAsInt("exportTarget");
		DataExportFile exportFile = (DataExportFile) WebAdminHashtable.getAttribute(filename);
		// Checked before any header is set, so a target such as 6 or -1 gets the 404 page instead
		// of content.
		if (exportFile == null || exportTarget < 0 || exportTarget >= EXPORT_TARGET_STRING.length) {
			response.setStatus(404, "Not Found");
			response.setContentType("TEXT/HTML");
			response.println("<HTML><BODY>Export data " + Lib.toHtmlText(filename) + " not found</BODY></HTML>");
			return;
		}
		// Indices 0..2 are CSV and 3..5 HTML; target 4, for example, gives csv false.
		boolean csv = (exportTarget <= 2);
		String title = "";
		if (request.getParameter("windowTitleB64") != null)
			title = new Base64Decoder(request.getParameterString("windowTitleB64"), true).processString();

		// These three headers keep browsers and proxies from caching the export.
		response.setAdditionalHeaderField("Expires", "0");
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField("Pragma", "no-cache");

		// Cases 0, 1, 3 and 4 share one branch that returns; 2 and 5 fall out of the switch to the
		// page below.
		switch (exportTarget) {
			case 0:                                 // plain file, fetched by the navigator
			case 3:
			case 1:                                 // download
			case 4:
				// HTML content is wrapped in a full document so the stored or downloaded file
				// stands alone.
				String content = csv ? exportFile.toCsvText() : htmlDocument(title, exportFile.toHtmlTable());
				if (exportTarget == 1 || exportTarget == 4) {
					// A file named results with target 1 downloads as results.csv.
					String downloadName = filename + (csv ? ".csv" : ".html");
					// force-download together with Content-Disposition attachment makes the
					// browser save the content instead of showing it.
					response.setContentType("application/force-download; name=\"" + downloadName + "\"");
					response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
				} else {
					response.setContentType(csv ? "TEXT/PLAIN" : "TEXT/HTML");
				}
				// Encoded in ISO-8859-1, the charset htmlDocument declares; characters outside it
				// become question marks.
				response.setContent(content.getBytes("ISO-8859-1"));
				return;
		}

		// 2, 5: display in the browser window
		response.setContentType("TEXT/HTML");
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<TITLE>" + Lib.toHtmlText(title) + "</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
		response.println("<B>" + Lib.toHtmlText(title) + "</B>&nbsp;&nbsp;&nbsp;" + Lib.toHtmlText(filename));
		if (request.getParameter("backUrlB64") != null) {
			String backUrl = new Base64Decoder(request.getParameterString("backUrlB64"), true).processString();
			// The back URL is HTML-escaped into the href.
			response.println("&nbsp;&nbsp;&nbsp;<A HREF=\"" + Lib.toHtmlText(backUrl) + "\">back</A>");
		}
		response.println("<HR SIZE=1>");
		// CSV is escaped inside PRE so it shows as text, while the HTML table is written
		// unchanged.
		if (csv)
			response.println("<PRE>" + Lib.toHtmlText(exportFile.toCsvText()) + "</PRE>");
		else
			response.println(exportFile.toHtmlTable());
		response.println("</BODY>");
		response.println("</HTML>");
	}

	/**
	 * Builds a standalone page with CRLF line ends, escaping the title but not the table.
	 */
	private static String htmlDocument(String title, String table)
	{
		return "<HTML>\r\n<HEAD>\r\n<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">\r\n<TITLE>" + Lib.toHtmlText(title) + "</TITLE>\r\n</HEAD>\r\n<BODY>\r\n"
				+ table + "\r\n</BODY>\r\n</HTML>\r\n";
	}
}
