/*
 * Asks for confirmation and then removes one scanned URL. The URL arrives Base64 encoded in
 * absoluteUrlB64, and displayPageNr and displayUrlNr label it as page-url. With action=deleteUrl,
 * the element keyed by the decoded URL is removed from the processed map of the shared
 * WebAdmin.pageScannerThread. The opener is then reloaded at that page and the popup closes after
 * three seconds. With abortDelete, the popup only closes after one second. Any other action shows
 * a Yes/No question built from two forms that post back here with the same hidden fields but
 * different actions.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;

import java.io.IOException;

/**
 * This class implements the dialog for deleting a URL call.
 */
public class PopupPageScannerResultDeleteUrlWeblet implements HttpdWebletInterface {
	
	
	/**
	 * All parameters are read before the header is written, and every branch ends with htmlFooter.
	 */
	public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		int pageNr = request.getParameterAsInt("displayPageNr");
		int urlNr = request.getParameterAsInt("displayUrlNr");
		// The URL is decoded on every request, though only the deleteUrl branch uses the decoded
		// value. The question forms repost the encoded original.
		String absoluteUrl = Base64Decoder.decodeForCGI(request.getParameterString("absoluteUrlB64"));
		String action = request.getParameterString("action");
		
		htmlHeader(request, response);
		
		// The element is removed by its decoded absolute URL. The page and URL numbers serve only
		// for the message and the anchor.
		if (action.equalsIgnoreCase("deleteUrl")) {
			
			// do url deletion
			WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().removePageScannerElement(absoluteUrl);
			
			response.println("&nbsp;<BR>");
			response.println("<B><FONT COLOR=\"RED\">URL " + pageNr + "-" + urlNr + " successfully deleted.</FONT></B>");
			// Only one URL is removed and its page remains, so the anchor targets that same page.
			// For example, pageNr 3 gives "&anchor=p3#p3".
			String anchor = "&anchor=p" + pageNr + "#p" + pageNr;
			response.println("<script type=\"text/javascript\">");
			response.println("<!--");
				response.println("opener.location.href = \"/syteto/webadmininterface/PopupPageScannerResultIframeWeblet?action=showScanDetails" + anchor + "\";");
				// A 3000 ms wait leaves the success message readable before PopupWindowClose from
				// the header script runs.
				response.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
				response.println("// -->");
				response.println("</script>");
			htmlFooter(response);
			return;
		}
		// Choosing No changes nothing and closes the popup after 1000 ms. The opener is not
		// reloaded.
		if (action.equalsIgnoreCase("abortDelete")) {
			response.println("<script type=\"text/javascript\">");
			response.println("<!--");
				response.println("window.setTimeout(\"PopupWindowClose()\", 1000);");
				response.println("// -->");
				response.println("</script>");
			htmlFooter(response);
			return;
		}
		
		// show question 'Delete URL pageNr-urlNr ?'
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		// Shown when no recognised action was posted, typically on the first opening of the popup.
		response.println("<TR><TD NOWRAP COLSPAN=2><B>Delete URL " + pageNr + "-" + urlNr + " ?</B></TD></TR>");
		response.println("<TR><TD NOWRAP COLSPAN=2>&nbsp;</TD></TR>");
		
		response.println("<TR>");
		
		response.println("<TD NOWRAP>");
		// The Yes form posts back to the same path with action=deleteUrl, so the second request
		// takes the deletion branch.
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"deleteUrl\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayPageNr\" VALUE=\"" + pageNr + "\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayUrlNr\" VALUE=\"" + urlNr + "\">");
			// The still-encoded value is reposted, so the next request decodes it exactly as this
			// one did. Escaping keeps any quote or angle bracket from ending the attribute early.
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"absoluteUrlB64\" VALUE=\"" + htmlAttribute(request.getParameterString("absoluteUrlB64")) + "\">");
			response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\" Yes \" class=\"smallFormText\">");
		response.println("</FORM>");
		response.println("</TD>");
		
		response.println("<TD NOWRAP>");
		// The No form repeats the same hidden fields, only with action=abortDelete.
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"abortDelete\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayPageNr\" VALUE=\"" + pageNr + "\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"displayUrlNr\" VALUE=\"" + urlNr + "\">");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"absoluteUrlB64\" VALUE=\"" + htmlAttribute(request.getParameterString("absoluteUrlB64")) + "\">");
			response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\" No \" class=\"smallFormText\">");
		response.println("</FORM>");
		response.println("</TD>");
		
		response.println("</TR>");
		response.println("</TABLE>");
		htmlFooter(response);
	}
	
	
	/**
	 * Writes the same page head, body tag, helper script and title bar as the page deletion
	 * dialog, apart from the title and the help file opened by PopupHelp.
	 */
	private void htmlHeader (HttpRequest request, HttpResponse response) throws IOException {
		response.println("<HTML>");
		response.println("<HEAD>");
			response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
			response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Page Scanner - Delete URL</TITLE>");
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
						+ "webadmininterface/htdocs/helpPageScannerDeleteURL.html\", \"Help\", \"width="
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
				// The opening window is refocused before the popup closes, but only while it is
				// still open.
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
		response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Page Scanner - Delete URL</B></FONT></TD>");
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
	 * Ends the body and html elements. It runs once at the end of each of the three branches.
	 */
	private void htmlFooter (HttpResponse response) {
		response.println("</BODY>");
		response.println("</HTML>");
	}
	
	
	/**
	 * Replaces the five characters &, <, >, double quote and single quote with entities and copies
	 * all others unchanged. For example, a"b&c becomes a&quot;b&amp;c. A null input yields null.
	 */
	private static String htmlAttribute (String s) {
		if (s == null) {
			return null;
		}
		// The capacity starts at the input length. The buffer grows on its own when entities make
		// the result longer.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
