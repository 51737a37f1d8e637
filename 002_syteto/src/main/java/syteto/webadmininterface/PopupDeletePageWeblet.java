/*
 * Serves the delete-pages popup in two modes, chosen by the action parameter. With no action it
 * builds a form whose two drop-downs preselect the page holding startDataRecordId, and embeds an
 * iframe from PopupDeletePageIframeWeblet that previews the chosen range; changing either
 * drop-down calls selectPagesInIframe to reload that frame. Posting action=deletePages deletes the
 * one-based page range through ProxyAdminNetCmd, either the page-break records alone or whole
 * pages. It then re-inserts a starting page break if the session no longer begins with one,
 * reloads the opener and closes the popup after three seconds.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.io.IOException;

//##########################################################################
//##########################################################################
//The #IFRAME handling is implemented in the form method and two weblets.
//- Form method: A <FORM> to allow user input of page numbers [weblet: PopupDeletePageWeblet].
//- Iframe weblet: Lists the pages in an <IFRAME> with anchors to allow scrolling
//  to a particular position when the user changes a page number [weblet: PopupDeletePageIframeWeblet].
//- Main weblet: Does program logic and deletes pages [weblet: PopupDeletePageWeblet].

public class PopupDeletePageWeblet implements HttpdWebletInterface {

public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
	// The header is written before any branch, so each path must end with htmlFooter to close BODY
	// and HTML.
	htmlHeader(httpRequest, httpResponse);
	DisplayListCache displayListCache   = new DisplayListCache();
	displayListCache.getFromSession(httpRequest);
	DisplayListCacheItem[] displayListItems = displayListCache.getItemListPageBreaks();

	// The record the popup was opened for, or the one clicked in the iframe; it preselects the
	// drop-downs and is carried through the error form.
	long dataRecordId = httpRequest.getParameterAsLong("startDataRecordId");
	String action = httpRequest.getParameterString("action");

	// An action that is neither deletePages nor empty skips both branches and prints only the
	// closing note.
	if (action.equalsIgnoreCase("deletePages")) {
		int startDeletePageNr   = httpRequest.getParameterAsInt("startDeletePageNr");
		int endDeletePageNr     = httpRequest.getParameterAsInt("endDeletePageNr");
		// True only when the parameter reads as 1, the value the checkbox posts when ticked.
		boolean includePageUrls = (httpRequest.getParameterAsInt("includePageUrls") == 1);
		// An inverted range such as 5 to 3 deletes nothing; the Continue form posts only
		// startDataRecordId, without action, so this weblet reopens the selection form for the
		// same record.
		if (endDeletePageNr < startDeletePageNr) {
			httpResponse.println("<B><FONT COLOR=\"RED\">Input Error:</FONT> 'from' page nr. greater than 'to' page nr.</B><BR>");
			httpResponse.println("&nbsp;<BR>");
			// The request string goes through htmlAttributeValue so that quotes and angle brackets
			// in it appear as entities inside the ACTION attribute.
			httpResponse.println("<FORM style=\"display: inline\" NAME=\"DeletePageForm\" ACTION=\""+htmlAttributeValue(httpRequest.getRequest())+"\" METHOD=\"POST\">");
			httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"startDataRecordId\" VALUE=\""+dataRecordId+"\">");
			httpResponse.println("<INPUT TYPE=\"Submit\" VALUE=\"Continue\">");
			httpResponse.println("</FORM>");
			htmlFooter(httpResponse);
			return;
		}
		// One command object is reused for every delete and for the later check of the session's
		// first record.
		ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		// Converts one-based page numbers to array indices: pages 2 to 4 delete indices 1, 2 and 3
		// in that order. The ids come from the display list loaded at the start of this request.
		for (int i = startDeletePageNr - 1; i < endDeletePageNr; i++) {
			long deleteDataRecordId = displayListItems[i].getProxyDataRecord().getId();
			// The checkbox decides, for each record, which of the two delete commands is sent.
			if (!includePageUrls) proxyAdminNetCmd.deleteItemById(deleteDataRecordId);
			else                  proxyAdminNetCmd.deletePageById(deleteDataRecordId);
		}

		String message = "";
		// Equal bounds give singular wording, e.g. 3 to 3 with URL calls gives "Page #3 deleted";
		// otherwise the range is named, as in "Page #2 .. Page #4 deleted".
		if (startDeletePageNr == endDeletePageNr) {
			if (!includePageUrls) message = "Page #"+startDeletePageNr+" - Page Break deleted";
			else                  message = "Page #"+startDeletePageNr+" deleted";
		}
		else {
			if (!includePageUrls) message = "Page #"+startDeletePageNr+" .. Page #"+endDeletePageNr+" - Page Breaks deleted";
			else                  message = "Page #"+startDeletePageNr+" .. Page #"+endDeletePageNr+" deleted";
		}
		httpResponse.println("<B>"+Lib.toHtmlText(message)+"</B><BR>");

		// Checked after all deletes; a session left with no records gets no page break inserted.
		if (proxyAdminNetCmd.getRecordVectorSize() > 0) {
			//the session must start with a page break record
			if (proxyAdminNetCmd.getRecordVectorElement(0).getDataType() != ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
				// Inserts at position 0, with delay and randomisation settings read from
				// WebAdminHashtable.
				proxyAdminNetCmd.addPageBreak(0, true, "Start Page", WebAdminHashtable.getLong("PageBreakDelayMillis", 3000), null, WebAdminHashtable.getInt("PageBreakRandomisation", 35));
				httpResponse.println("&nbsp;<BR>");
				httpResponse.println("<B><FONT COLOR=\"RED\">Mandatory Page Break at start of session automatically inserted.</FONT></B><BR>");
			}
		}
		httpResponse.println("&nbsp;<BR>");
		httpResponse.println("[Window closes automatically]");
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!--");
		// The opener reloads at once so its list shows the deletions; PopupWindowClose, defined in
		// htmlHeader, runs three seconds later.
		httpResponse.println("opener.location.reload();");
		httpResponse.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
		httpResponse.println("// -->");
		httpResponse.println("</script>");
		htmlFooter(httpResponse);
		return;
	}

	// The selection form is built only on the first call, when no action was posted.
	if (action.length() == 0) {
		httpResponse.println("<FORM style=\"display: inline\" NAME=\"DeletePageForm\" ACTION=\""+htmlAttributeValue(httpRequest.getRequest())+"\" METHOD=\"POST\">");
		httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"deletePages\">");
		httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"startDataRecordId\" VALUE=\""+dataRecordId+"\">");
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2><TR>");
		httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Delete Pages</B>&nbsp;</TD>");
		httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;from page&nbsp;</TD>");
		httpResponse.println("<TD NOWRAP><SELECT NAME=\"startDeletePageNr\" onchange=\"selectPagesInIframe()\">");
		for (int i = 0; i < displayListItems.length; i++) {
			// Both lists mark the same option, the page whose record id equals startDataRecordId,
			// so the initial range is that one page; if no record matches, no option is marked.
			httpResponse.println("<OPTION VALUE=\""+(i+1)+"\""+selected(displayListItems[i].getProxyDataRecord().getId() == dataRecordId)+">"+(i+1)+"</OPTION>");
		}
		httpResponse.println("</SELECT></TD>");
		httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;to page&nbsp;</TD>");
		httpResponse.println("<TD NOWRAP><SELECT NAME=\"endDeletePageNr\" onchange=\"selectPagesInIframe()\">");
		for (int i = 0; i < displayListItems.length; i++) {
			httpResponse.println("<OPTION VALUE=\""+(i+1)+"\""+selected(displayListItems[i].getProxyDataRecord().getId() == dataRecordId)+">"+(i+1)+"</OPTION>");
		}
		httpResponse.println("</SELECT></TD>");
		httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;include URL calls</TD>");
		// Starts ticked, so by default whole pages with their URL calls are deleted.
		httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"includePageUrls\" VALUE=\"1\" CHECKED></TD>");
		httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
		httpResponse.println("</TR></TABLE></TD>");
		httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
		httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"SUBMIT\" VALUE=\"Delete\" class=\"smallFormText\"></TD>");
		httpResponse.println("</TR></TABLE>");
		httpResponse.println("</FORM>");

		// The preview starts with the same one-page range; getPageNr yields -1 for an id not in
		// the list, which the iframe weblet treats as no selection, so nothing is highlighted and
		// no jump is scheduled.
		String iframeURL = "/syteto/webadmininterface/PopupDeletePageIframeWeblet" + "?selectStartPageNr="+getPageNr(dataRecordId, displayListItems)+"&selectEndPageNr="+getPageNr(dataRecordId, displayListItems);
 		int    tableHeight = 390;
		String infoHtml = "/syteto/webadmininterface/htdocs/XXXXXX.gif";
		String lightBlueHtml = "/syteto/webadmininterface/htdocs/F0C05E.gif";
		httpResponse.println("<IMG SRC=\""+infoHtml+"\" WIDTH=1 HEIGHT=16><BR>");
		httpResponse.println("&nbsp;<B>Preview: list of pages to delete</B>&nbsp;"+ "<IMG SRC=\""+lightBlueHtml+"\" WIDTH=10 HEIGHT=10><BR>");
		httpResponse.println("<IMG SRC=\""+infoHtml+"\" WIDTH=1 HEIGHT=6><BR>");
		// The NAME PopupDeletePageIframe is the name selectPagesInIframe uses to reach this frame.
		httpResponse.println("<IFRAME SRC=\""+iframeURL+"\" WIDTH=\"540\" HEIGHT=\""+tableHeight+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"PopupDeletePageIframe\"></IFRAME><BR>");
	}

	httpResponse.println("&nbsp;<BR>");
	httpResponse.println("<I>Note: deleting pages without including URL calls deletes only Page Breaks.</I>");
	htmlFooter(httpResponse);
}


//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
//Html header

private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
	httpResponse.println("<HTML>");
	httpResponse.println("<HEAD>");
	httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
	httpResponse.println("<TITLE>PRX: Delete Pages</TITLE>");
	httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	httpResponse.println("</HEAD>");

	String htmlBody = "LINK=\"#0000FF\" VLINK=\"#0000FF\"";
	httpResponse.println(SssiGetHtmlBody.htmlBody(htmlBody, httpRequest));

	httpResponse.println("<script type=\"text/javascript\">");
	httpResponse.println("<!--");
	httpResponse.println("window.focus();");
	httpResponse.println("function PopupWindowAboutProxySniffer() {");
	httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
	httpResponse.println("}");
	httpResponse.println("function PopupHelp() {");
	httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpDeletePage.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
	httpResponse.println("}");
	httpResponse.println("function PopupNotImplemented() {");
	httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
	httpResponse.println("}");
	httpResponse.println("");
	httpResponse.println("function PopupWindowClose() {");
	// The opener is focused only if it still exists and is open, then the popup closes itself.
	httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
	httpResponse.println("window.close();");
	httpResponse.println("return false;");
	httpResponse.println("}");
	httpResponse.println("");
	httpResponse.println("function selectPagesInIframe() {");
	// Sends the current values of both drop-downs without checking their order; the iframe weblet
	// highlights nothing when the end is before the start.
	httpResponse.println("PopupDeletePageIframe.location.href = '/syteto/webadmininterface/PopupDeletePageIframeWeblet?selectStartPageNr=' + document.DeletePageForm.startDeletePageNr.value + '&selectEndPageNr=' + document.DeletePageForm.endDeletePageNr.value;");
	httpResponse.println("}");
	httpResponse.println("// -->");
	httpResponse.println("</script>");

	httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	// The logo opens the About popup through PopupWindowAboutProxySniffer defined above.
	httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
	httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
	httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Delete Pages</SPAN></TD>");
	httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
	httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
	httpResponse.println("<TR>");
	httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
	// Calls the same PopupWindowClose used by the delayed close after a delete.
	httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	httpResponse.println("</TR>");
	httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
	httpResponse.println("<TR>");
	httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
	httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	httpResponse.println("</TR>");
	httpResponse.println("</TABLE>");
	httpResponse.println("</TD>");
	httpResponse.println("</TR></TABLE>");

	httpResponse.println("<HR SIZE=1>");
}

/**
 * Closes the BODY opened by the body tag that htmlHeader writes; every path through execute ends
 * here.
 */
private void htmlFooter(HttpResponse httpResponse) {
	httpResponse.println("</BODY>");
	httpResponse.println("</HTML>");
}


//--------------------------------------------------------------------------
//--------------------------------------------------------------------------
//Query functions

private int getPageNr(long dataRecordId, DisplayListCacheItem[] displayListItems) {
	// Linear search that returns the one-based position of the first record with this id, matching
	// the numbering of the drop-downs and the iframe rows.
	for (int i = 0; i < displayListItems.length; i++) {
		if (displayListItems[i].getProxyDataRecord().getId() == dataRecordId) return (i+1);
	}
	// -1 means not found; callers pass it on as a page number that selects nothing.
	return -1;
}

private String checked(boolean checked) {
	if (!checked) return "";
	return " CHECKED";
}

/**
 * The leading space lets the result be appended directly after the VALUE attribute; false yields
 * an empty string.
 */
private String selected(boolean selected) {
	if (!selected) return "";
	return " SELECTED";
}

/**
 * Escapes the five characters that are special in a double-quoted attribute; null gives "". For
 * example, a?x="1" becomes a?x=&quot;1&quot;.
 */
private static String htmlAttributeValue(String value) {
	if (value == null) return "";
	// Sixteen extra characters of capacity leave room for a few entity expansions; the buffer
	// grows past that when needed.
	StringBuffer sb = new StringBuffer(value.length() + 16);
	for (int i = 0; i < value.length(); i++) {
		char c = value.charAt(i);
		switch (c) {
			case '&':  sb.append("&amp;");  break;
			case '<':  sb.append("&lt;");   break;
			case '>':  sb.append("&gt;");   break;
			case '"':  sb.append("&quot;"); break;
			case '\'': sb.append("&#39;");  break;
			default:   sb.append(c);
		}
	}
	return sb.toString();
}

}
//##########################################################################
//##########################################################################
