/*
 * Serves the popup that deletes a range of scanned pages. The header is always written first. With
 * action=deletePages and a start page not above the end page, the range is deleted through a
 * PageScannerResultDetails built on the shared WebAdmin.pageScannerThread. The opener's result
 * list is then reloaded and the popup closes itself after three seconds. Every other request,
 * including a reversed range, renders the selection form. That form posts back to this weblet and
 * carries currentPageNr and maxPageNr as hidden fields, so a redisplay after an input error
 * rebuilds the same selectors.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.PageScannerThread;

import java.io.IOException;

/**
 * This class implements the dialog for deleting pages.
 */
public class PopupPageScannerResultDeletePageWeblet implements HttpdWebletInterface {
	
	
	public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		// The header goes out before the action is examined, so the success message and the form
		// share the same page head, script functions and title bar.
		htmlHeader(request, response);
		String errorMsg = "";
		
		// check for input submit
		String action = request.getParameterString("action");
		// Any other action value, such as the first opening of the popup without a submit, falls
		// through to the form below.
		if (action.equalsIgnoreCase("deletePages")) {
			int fromPageNr = request.getParameterAsInt("deleteStartPage");
			int toPageNr = request.getParameterAsInt("deleteEndPage");
			// A checked box posts the value 1. Any other value, or an unchecked box, counts as
			// false.
			boolean includePageUrls = (request.getParameterAsInt("includePageUrls") == 1);
			
			// plausi check
			if (fromPageNr <= toPageNr) {
				
				// do page deletion
				PageScannerThread pageScannerThread = WebAdmin.pageScannerThread;
				// The deletion itself is delegated. Per the form label, includePageUrls decides
				// whether the URL calls of the deleted pages are removed too.
				new PageScannerResultDetails(pageScannerThread, null).deletePages(fromPageNr, toPageNr, includePageUrls);
				
				response.println("&nbsp;<BR>");
				response.println("<B><FONT COLOR=\"RED\">Web Page(s) successfully deleted.</FONT></B>");
				// The anchor points at the last page before the deleted range. For example,
				// deleting pages 5 to 7 yields "&anchor=p4#p4". Starting at page 1 leaves it
				// empty, so the list opens at its top.
				String anchor = "";
				if (fromPageNr > 1) {
					anchor = "&anchor=p" + (fromPageNr - 1) + "#p" + (fromPageNr - 1);
				}
				response.println("<script type=\"text/javascript\">");
				response.println("<!--");
					// Reloads the scan details in the window that opened this popup, scrolled to
					// the anchor.
					response.println("opener.location.href = \"/syteto/webadmininterface/PopupPageScannerResultIframeWeblet?action=showScanDetails" + anchor + "\";");
					// The 3000 ms delay keeps the success message visible for three seconds before
					// PopupWindowClose, defined in the header script, runs.
					response.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
					response.println("// -->");
					response.println("</script>");
				htmlFooter(response);
				// Returning here skips the form, so a successful deletion shows only the message.
				return;
			} else {
				// The character references render as '>' in the browser. The message is printed
				// below the redisplayed form.
				errorMsg = "Input Error: 'from page nr.' &#062; greater than &#062; 'to page nr.'";
			}
			
		}
		// On the first call these values come from the opener. On a resubmission they come back
		// from the hidden fields of the form below.
		int currentPageNr = request.getParameterAsInt("currentPageNr");
		int maxPageNr = request.getParameterAsInt("maxPageNr");
		
		// The form posts to the same request path, so the submit is handled by this execute method
		// with action=deletePages.
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"deletePages\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"currentPageNr\" VALUE=\"" + currentPageNr + "\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"maxPageNr\" VALUE=\"" + maxPageNr + "\">");
			
			response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2><TR>");
			response.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Delete Web Pages</B>&nbsp;</TD>");
			response.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			
			response.println("<TD NOWRAP>&nbsp;&nbsp;from page&nbsp;</TD>");
			response.println("<TD NOWRAP><SELECT NAME=\"deleteStartPage\">");
			// Both lists offer pages 1 through maxPageNr and preselect currentPageNr. For example,
			// maxPageNr 3 and currentPageNr 2 give options 1, 2, 3 with 2 selected in each list. A
			// maxPageNr below 1 yields empty lists.
			for (int j = 1; j <= maxPageNr; j++) {
				response.println("<OPTION VALUE=\"" + j + "\"" + selected(j == currentPageNr) + ">" + j + "</OPTION>");
			}
			response.println("</SELECT></TD>");
			response.println("<TD NOWRAP>&nbsp;to page&nbsp;</TD>");
			response.println("<TD NOWRAP><SELECT NAME=\"deleteEndPage\">");
			for (int j = 1; j <= maxPageNr; j++) {
				response.println("<OPTION VALUE=\"" + j + "\"" + selected(j == currentPageNr) + ">" + j + "</OPTION>");
			}
			response.println("</SELECT></TD>");
			response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;include URL calls</TD>");
			// The box starts checked, so by default the URL calls are deleted with their pages.
			response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"includePageUrls\" VALUE=\"1\" CHECKED></TD>");
			response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
			
			response.println("</TR></TABLE></TD>");
			response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"SUBMIT\" VALUE=\"Delete\" class=\"smallFormText\"></TD>");
		response.println("</TR></TABLE>");
		response.println("</FORM>");
		
		// The error is only set by a reversed range, so a plain first display shows no message.
		if (errorMsg.length() > 0) {
			response.println("&nbsp;<BR>");
			response.println("<B><FONT COLOR=\"RED\">" + errorMsg + "</FONT></B>");
		}
		htmlFooter(response);
	}
	
	
	/**
	 * Writes the HTML head, the body tag produced by SssiGetHtmlBody, and the popup helper script.
	 * It also writes the title bar with the About logo and the Help and Close icons. The success
	 * path depends on the PopupWindowClose function defined here.
	 */
	private void htmlHeader (HttpRequest request, HttpResponse response) throws IOException {
		response.println("<HTML>");
		response.println("<HEAD>");
			response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
			response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Page Scanner - Delete Pages</TITLE>");
			response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/"
					+ "webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		// give popup focus
			response.println("window.focus();");
			response.println("function PopupWindowAboutProxySniffer() {");
				response.println("F = window.open(\"/syteto/"
						+ "webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
			response.println("}");
			response.println("function PopupHelp() {");
				response.println("F = window.open(\"/syteto/"
						+ "webadmininterface/htdocs/helpPageScannerDeletePages.html\", \"Help\", \"width="
						+ 530
						+ ",height="
						+ 590
						+ ",resizable=yes,scrollbars=yes\");");
			response.println("}");
			response.println("function PopupNotImplemented() {");
				response.println("F = window.open(\"/syteto/"
						+ "webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
			response.println("}");
			response.println("function PopupWindowPersonalSettings() {");
				response.println("F = window.open(\"/syteto/"
						+ "webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width="
						+ 1130
						+ ",height="
						+ 675
						+ ",resizable=yes,scrollbars=yes\");");
			response.println("}");
			response.println("function PopupWindowClose() {");
				// The opener gets focus back before the popup closes, but only while it still
				// exists.
				response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
				response.println("window.close();");
				response.println("return false;");
			response.println("}");
			response.println("");
			response.println("// -->");
			response.println("</script>");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\""
					+ "/syteto/"
					+ "webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
			response.println("<TD NOWRAP><IMG SRC=\""
					+ "/syteto/"
					+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
			response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Page Scanner - Delete Pages</B></FONT></TD>");
			response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
				response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
					response.println("<TR>");
					response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
					response.println("<TD><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
					response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
					response.println("<TD><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
					response.println("</TR>");
					response.println("<TR><TD COLSPAN=4><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
					response.println("<TR>");
					response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
					response.println("<TD><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
					response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
					response.println("<TD><IMG SRC=\""
							+ "/syteto/"
							+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
					response.println("</TR>");
				response.println("</TABLE>");
			response.println("</TD>");
			response.println("</TR></TABLE>");
		response.println("<HR SIZE=1>");
		response.println("<IMG SRC=\""
				+ "/syteto/"
				+ "webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
	}
	
	
	/**
	 * Called on every exit path of execute, so each response ends with closed body and html tags.
	 */
	private void htmlFooter (HttpResponse response) {
		response.println("</BODY>");
		response.println("</HTML>");
	}
	
	
	/**
	 * The leading space lets the result be appended directly after the VALUE attribute. False
	 * yields an empty string.
	 */
	private static String selected (boolean sb) {
		if (sb) {
			return (" SELECTED");
		}
		return ("");
	}
}
