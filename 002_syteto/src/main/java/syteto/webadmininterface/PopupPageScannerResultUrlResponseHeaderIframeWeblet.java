/*
 * Renders, as a standalone HTML page meant for an iframe, the stored response header lines of one
 * scanned URL, searchable by a highlighted term. The Base64 parameter is decoded into the URL that
 * keys the scanner's processed map. The element's response header lines are numbered from 1 inside
 * an HtmlTextSearchObject, optionally searched, and emitted as a table of numbers beside text. A
 * delayed scroll script follows only after a successful search.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.Base64Decoder;

public class PopupPageScannerResultUrlResponseHeaderIframeWeblet implements HttpdWebletInterface
{
	@Override
	public void execute(HttpRequest req, HttpResponse rsp, HttpdProperties htp) throws Exception 
	{
		String absoluteUrl = Base64Decoder.decodeForCGI(req.getParameterString("absoluteUrlB64"));
		String searchText = req.getParameterString("searchText").trim();
		// Normalizes the flag so only the exact value 1 turns searching on.
		int searchActive = req.getParameterAsInt("searchActive") == 1 ? 1 : 0;
		
		boolean found = false;
		
		HtmlPageScannerElement htmlPageScannerElement = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(absoluteUrl);
		
		rsp.println("<HTML>");
		rsp.println("<HEAD>");
		rsp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		rsp.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		rsp.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		rsp.println("</HEAD>");
		rsp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", req));
		
		// Response header lines here, where the request header view uses the element's request
		// header instead.
		String[] sa = htmlPageScannerElement.getResponseHeader();
		
		HtmlTextSearchObject htmlTextSearchObject = new HtmlTextSearchObject();
		for (int i=0; i<sa.length; i++)
		{
			// Using i+1 keeps displayed numbers 1-based: the third line, sa[2], shows as 3.
			htmlTextSearchObject.add(i+1, sa[i]);
		}
		
		// Skipped for an inactive flag or an empty trimmed query, leaving found false.
		if (searchActive != 0 && searchText.length() > 0)
		{
			found = htmlTextSearchObject.search(searchText);
		}
		
		rsp.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
		rsp.println("<TR>");
		rsp.println("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>");
		// Both columns receive the same separator strings so their rows stay aligned.
		rsp.println(htmlTextSearchObject.getHtmlLineNumbers("&nbsp;", "&nbsp;<BR>"));
		rsp.println("</TD>");
		rsp.println("<TD NOWRAP BGCOLOR=#EEEEEE WIDTH=100%>");
		rsp.println(htmlTextSearchObject.getHtmlLineText("&nbsp;", "&nbsp;<BR>"));
		rsp.println("</TD>");
		rsp.println("</TR>");
		rsp.println("</TABLE>");

		// jump to the search mark after the page has loaded
		if (found)
		{
			rsp.println("<script type=\"text/javascript\">");
			rsp.println("<!--");
			rsp.println("function jumpLater() { ");
			rsp.println("window.location.href = \"#searchMark\";");
			rsp.println("}");
			// Waits 1000 ms, then moves to the #searchMark anchor once the page has finished
			// loading.
			rsp.println("window.setTimeout(\"jumpLater()\", 1000);");
			rsp.println("// -->");
			rsp.println("</script>");
		}
		
		rsp.println("</BODY>");
		rsp.println("</HTML>");
	}
}
