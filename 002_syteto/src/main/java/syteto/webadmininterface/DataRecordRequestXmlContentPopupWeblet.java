/*
 * Builds the popup page for a record's XML request content. The record is taken from the session
 * DisplayListCache at "displayIndex". execute writes the page head and title bar through
 * htmlHeader. It then writes a table whose header row holds the byte count, the content subtype
 * and a download link, and whose body holds an iframe loaded from
 * DataRecordRequestXmlContentIframeWeblet for the same displayIndex. htmlFooter closes the page.
 * The callXmlVarAssigner script defined here is what the links inside that iframe call through
 * their parent window.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Display the content of the request of a data record in an iframe.
 */

public class DataRecordRequestXmlContentPopupWeblet implements HttpdWebletInterface
{
	/**
	 * Arrow icon drawn after the "HTTP Request Content" title in the header row.
	 */
	static private final String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
	static private final int IFRAME_WIDTH = 500;
	static private final int IFRAME_HEIGHT = 500;


	public void execute(HttpRequest req, HttpResponse res, HttpdProperties properties) throws Exception
	{
		// The same displayIndex goes into the page title, the download link, the iframe URL and
		// the callXmlVarAssigner script, so all of them refer to one record.
		int displayIndex = req.getParameterAsInt("displayIndex");

		DisplayListCache displayList = new DisplayListCache();
		displayList.getFromSession(req);
		ProxyDataRecord item = displayList.get(displayIndex).getProxyDataRecord();
		syteto.proxysniffer.HttpRequest httpReq = item.getHttpRequest();

		// htmlHeader opens the HTML and BODY elements and htmlFooter closes them, so the content
		// table has to be written between the two calls.
		htmlHeader(req, res, displayIndex);

		// HTTP request content
		String type = httpReq.getContentType();
		int size = httpReq.getContentLength();
		res.print("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>\r\n");
		res.print("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP>");
		res.print("&nbsp;<B>HTTP Request Content</B>");
		res.print("&nbsp;");
		res.print("<IMG SRC=\""+ARROW_BLACK_RIGHT+"\" WIDTH=11 HEIGHT=10>");
		res.print("&nbsp;&nbsp;&nbsp;&nbsp;");
		res.print("<B>"+Lib.formatInt(size)+" Bytes</B>");
		// Only the subtype is shown. "application/xml" splits at "/" into two tokens and the
		// second prints as "XML". A value without "/" prints whole, in upper case.
		if (type != null) {
			StringTokenizer subPart = new StringTokenizer(type, "/");
			if (subPart.countTokens() == 1) {
				res.print("&nbsp;<B>"+Lib.toHtmlText(type.toUpperCase())+"</B>");
			}
			else {
				subPart.nextToken();
				res.print("&nbsp;<B>"+Lib.toHtmlText(subPart.nextToken().toUpperCase())+"</B>");
			}
		}
		res.print("&nbsp;&nbsp;&nbsp;<A HREF=\"/syteto/webadmininterface/GetDataRecordRequestContentWeblet?displayIndex="+displayIndex+"\"><B>Download</B></A>");
		res.print("</TD></TR>\r\n");
		res.print("<TR><TD>\r\n");

		// The iframe URL carries only displayIndex. That points the iframe weblet at the same
		// session display-list entry this page reads.
		String iFrameUrl = "/syteto/webadmininterface/DataRecordRequestXmlContentIframeWeblet?displayIndex="+displayIndex;
		res.print(
			"<IFRAME SRC=\""+iFrameUrl+"\" "+
			"WIDTH=\""+"100%"+"\" "+
			"HEIGHT=\""+IFRAME_HEIGHT+"\" "+
			"SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" "+
			"NAME=\"DataRecordRequestContentIframe\">"+
			"</IFRAME>\r\n"
		);
		res.print("</TD></TR>\r\n");
		res.print("</TABLE>\r\n");

		htmlFooter(res);
	}


	/**
	 * Writes the head with inline styles and an immediate-expiry header, and opens the body
	 * through SssiGetHtmlBody. It then defines the page's popup scripts and draws the title bar
	 * with the logo and the close button.
	 */
	private void htmlHeader(HttpRequest req, HttpResponse res, int displayIndex) throws IOException
	{
		res.println("<HTML>");

		// header
		res.println("<HEAD>");
		res.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		res.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		res.println("<TITLE>PRX: "+displayIndex+" - XML Request Content</TITLE>");
		res.println("<STYLE TYPE=\"text/css\">");
		res.println("<!--");
		res.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
		res.println(".ctrCnt { font-size: 8pt; font-family: Arial, Helvetica; }");
		res.println(".sub { width:60px; font-size: 8pt; font-family: Arial, Helvetica; }");
		res.println("//-->");
		res.println("</STYLE>");
		res.println("</HEAD>");

		res.println(SssiGetHtmlBody.htmlBody
			("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req)
		);
		
		res.println("<script type=\"text/javascript\">");
		res.println("<!--");
		res.println("window.focus();");
		res.println("function PopupWindowAboutProxySniffer() {");
		res.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		res.println("}");
		res.println("function PopupHelp() {");
		res.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpWebTools.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		res.println("}");
		res.println("function PopupNotImplemented() {");
		res.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		res.println("}");
		res.println("function PopupWindowClose() {");
		// Before closing, gives focus back to the window that opened this popup, if that window is
		// still open.
		res.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		res.println("window.close();");
		res.println("return false;");
		res.println("}");
		res.println("");
		res.println("function PopupWindowItemDetails(params) {");
		res.println("F = window.open(\"/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params, \"ItemDetails\", \"width=1100,height=830,resizable=yes,scrollbars=yes\");");
		res.println("}");
		// Appends the params from the iframe link to a fixed assign-variable context, URI-encodes
		// the whole string and opens the details popup for this displayIndex. For example, params
		// "a=1" yields the encoded form of "&action=assignVarMenu&varAssignerType=23&a=1".
		res.println("function callXmlVarAssigner(params)  {");
		res.println("varHandlerContext = '&action=assignVarMenu&varAssignerType=23&' + params;");
		res.println("PopupWindowItemDetails('?displayIndex="+displayIndex+"&varHandlerContextEncoded=' + encodeURIComponent(varHandlerContext));");
		res.println("}");
		res.println("// -->");
		res.println("</script>");
		
		res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		res.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		res.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		res.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Item "+displayIndex+": XML Request Content</B></FONT></TD>");
		res.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		res.println("<TR>");
		res.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		res.println("</TR>");
		res.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		res.println("<TR>");
		res.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
		res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		res.println("</TR>");
		res.println("</TABLE>");
		res.println("</TD>");
		res.println("</TR></TABLE>");
		
		res.println("<HR SIZE=1>");
		res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
	}


	/**
	 * Closes the BODY and HTML elements that htmlHeader opened, so it must run after it.
	 */
	private void htmlFooter(HttpResponse res)
	{
		// end of html-body
		res.println("</BODY>");

		// end of html
		res.println("</HTML>");
	}
}
