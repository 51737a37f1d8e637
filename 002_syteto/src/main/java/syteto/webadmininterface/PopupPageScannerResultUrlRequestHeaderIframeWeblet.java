/*
 * Renders, as a standalone HTML page meant for an iframe, the stored request header lines of one
 * scanned URL, with optional highlighting of a search term. The URL arrives Base64-encoded and is
 * used as the key into the page scanner's processed map. Each header line is fed into an
 * HtmlTextSearchObject with a 1-based number, searched when requested, and then written out as a
 * two-column table of numbers and text. A short script is appended only when the search matched.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.Base64Decoder;

public class PopupPageScannerResultUrlRequestHeaderIframeWeblet implements HttpdWebletInterface
{

	@Override
	public void execute(HttpRequest req, HttpResponse rsp, HttpdProperties htp) throws Exception 
	{
		// The decoded URL must exactly match a key in the scanner's processed map for the header
		// lookup below to find its element.
		String absoluteUrl = Base64Decoder.decodeForCGI(req.getParameterString("absoluteUrlB64"));
		String searchText = req.getParameterString("searchText").trim();
		// Any value other than 1, such as 0 or 2, is normalized to 0 (inactive).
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
		
		String[] sa = htmlPageScannerElement.getRequestHeader();
		
		HtmlTextSearchObject htmlTextSearchObject = new HtmlTextSearchObject();
		for (int i=0; i<sa.length; i++)
		{
			htmlTextSearchObject.add(i+1, sa[i]);
		}
		
		// Both conditions are needed: a query of "   " trims to "" and is skipped even when
		// searchActive is 1.
		if (searchActive != 0 && searchText.length() > 0)
		{
			found = htmlTextSearchObject.search(searchText);
		}
		
		rsp.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
		rsp.println("<TR>");
		rsp.println("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>");
		// Numbers and text go into two cells of one row with identical separators, so each number
		// lines up with its header line.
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
			// The jump to #searchMark is delayed by 1000 ms so it happens after the page has
			// loaded.
			rsp.println("window.setTimeout(\"jumpLater()\", 1000);");
			rsp.println("// -->");
			rsp.println("</script>");
		}
		
		rsp.println("</BODY>");
		rsp.println("</HTML>");
	}
}
