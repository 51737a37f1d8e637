/*
 * Renders the inline-frame page that lists every page break of the session's cached display list
 * as a table row, highlighting the rows whose one-based page number lies in the requested range.
 * Each row links to selectParent, which reloads the parent popup with that record's id as
 * startDataRecordId, so clicking a row restarts the outer form at that page. When a valid range is
 * given, a delayed script scrolls to an anchor just above the first highlighted page. The outer
 * popup reloads this frame with new range parameters whenever its drop-downs change.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

//##########################################################################
//##########################################################################
//This weblet handles the <IFRAME> (inline frame) of a popup window.
//The IFRAME displays the list of pages - the one can be deleted.

public class PopupDeletePageIframeWeblet implements HttpdWebletInterface {

public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
	DisplayListCache displayListCache   = new DisplayListCache();
	displayListCache.getFromSession(httpRequest);
	// Page numbers are one-based positions in this array; the outer popup's drop-downs and its
	// delete loop use the same ordering, so the numbers agree across both weblets.
	DisplayListCacheItem[] displayListItems = displayListCache.getItemListPageBreaks();

	int selectStartPageNr = httpRequest.getParameterAsInt("selectStartPageNr"); //they depend on the user's drop-down selection
	int selectEndPageNr   = httpRequest.getParameterAsInt("selectEndPageNr");

	httpResponse.println("<HTML>");
	httpResponse.println("<HEAD>");
	httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
	httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	httpResponse.println("</HEAD>");

	String htmlBody = "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ";
	httpResponse.println(SssiGetHtmlBody.htmlBody(htmlBody, httpRequest));

	httpResponse.println("<script type=\"text/javascript\">");
	httpResponse.println("<!--");
	httpResponse.println("function selectParent(startDataRecordId) {");
	httpResponse.println("parent.location.href = \"/syteto/webadmininterface/PopupDeletePageWeblet?startDataRecordId=\" + startDataRecordId;");
	httpResponse.println("}");
	httpResponse.println("// -->");
	httpResponse.println("</script>");

	httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%>");

	for (int i = 0; i < displayListItems.length; i++) {
		String pageBreakText = "<B>Page #"+(i+1)+"</B>: "+Lib.toHtmlText(displayListItems[i].getProxyDataRecord().getHttpPageBreak().getCommentOrBlank());

		boolean pageSelected = false;
		// Highlighting needs both bounds positive and in order: start 3, end 5 highlights rows
		// i=2..4, while start 5, end 3, or a value of 0 or -1, highlights nothing.
		if (selectStartPageNr > 0 && selectEndPageNr > 0 && selectEndPageNr >= selectStartPageNr) {
			pageSelected = (i+1 >= selectStartPageNr && i+1 <= selectEndPageNr);
		}
		if (!pageSelected) { //light blue
			httpResponse.println("<TR BGCOLOR=\"#A5BDEF\">");
		}
		else { //dark yellow
			httpResponse.println("<TR BGCOLOR=\"#F0C05E\">");
		}
		// The record id is written unquoted into the JavaScript call, so it is a numeric literal
		// there.
		httpResponse.println("<TD NOWRAP><A HREF=\"javascript:selectParent("+displayListItems[i].getProxyDataRecord().getId()+")\" style=\"text-decoration:none;color:black\">&nbsp;Item "+displayListItems[i].getDisplayIndex()+"&nbsp;</A></TD>");
		// The anchors page1, page2, ... are the targets of the delayed jump script written after
		// the table.
		httpResponse.println("<TD NOWRAP WIDTH=100%><A NAME=\"page"+(i+1)+"\">&nbsp;</A><A HREF=\"javascript:selectParent("+displayListItems[i].getProxyDataRecord().getId()+")\" style=\"text-decoration:none;color:black\">"+pageBreakText+"&nbsp;</A></TD>");
		httpResponse.println("</TR>");
	}

	httpResponse.println("</TABLE>");

	// This is the same validity test as for highlighting, so the page only scrolls when some row
	// is highlighted.
	if (selectStartPageNr > 0 && selectEndPageNr > 0 && selectEndPageNr >= selectStartPageNr) {
		int jumpPageNr = selectStartPageNr;
		// Start 4 jumps to #page3, keeping the row before the first highlighted page in view;
		// start 1 stays at #page1.
		if (jumpPageNr > 1) jumpPageNr--; //let's see one page above the jump target
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!--");
		httpResponse.println("function jumpLater() { ");
		httpResponse.println("window.location.href = \"#page"+(jumpPageNr)+"\";");
		httpResponse.println("}");
		// setTimeout runs the jump one second after the script is parsed, after the table above
		// has been written.
		httpResponse.println("window.setTimeout(\"jumpLater()\", 1000);");
		httpResponse.println("// -->");
		httpResponse.println("</script>");
	}

	httpResponse.println("</BODY>");
	httpResponse.println("</HTML>");
}

}
//##########################################################################
//##########################################################################
