/*
 * Renders a popup page showing the XML response content of one recorded item, chosen by the
 * displayIndex request parameter. execute looks the item up in the session's DisplayListCache and
 * takes its captured HTTP response. It then writes the page in order: htmlHeader for the head,
 * scripts and title bar, then a table, then htmlFooter. The table's header row shows content size
 * and subtype with test and download links. Its body row is an IFRAME that loads
 * DataRecordResponseXmlContentIframeWeblet for the same displayIndex.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.utils.Lib;

import java.io.IOException;
import java.util.StringTokenizer;

public class DataRecordResponseXmlContentPopupWeblet implements HttpdWebletInterface {
	private static final String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";
    private static final int IFRAME_WIDTH = 500;
    /**
     * Pixel height of the content IFRAME; its width is written as 100% in the markup instead.
     */
    private static final int IFRAME_HEIGHT = 500;

    /**
     * displayIndex must name an item already held in the session cache; the item, its record and
     * its response are all read before any output is written.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
        int displayIndex = request.getParameterAsInt("displayIndex");
        
        DisplayListCache cache = new DisplayListCache();
        // getFromSession runs before get, so the lookup uses the list held for this request's
        // session.
        cache.getFromSession(request);
        DisplayListCacheItem item = cache.get(displayIndex);
        ProxyDataRecord record = item.getProxyDataRecord();
        syteto.proxysniffer.HttpResponse httpResponse = record.getHttpResponse();

        // Writes head, script helpers and title bar; displayIndex appears in both the window title
        // and the heading.
        htmlHeader(request, response, displayIndex);

        // content size and type info ...
        String contentType = httpResponse.getContentType();
        int contentLength = httpResponse.getContentLength();
        
        response.print("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>\r\n");
        response.print("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP>");
        response.print("&nbsp;<B>HTTP Response Content</B>&nbsp;<IMG SRC=\""+ARROW_BLACK_LEFT+"\" WIDTH=11 HEIGHT=10>");
        response.print("&nbsp;&nbsp;&nbsp;&nbsp;<B>"+Lib.formatInt(contentLength)+" Bytes</B>");
        if (contentType != null) {
        	// Only the part after the slash is shown: for text/xml the tokenizer yields text and
        	// xml, the first is skipped and xml is printed. A value with no slash gives one token
        	// and is printed whole. Only the slash splits, so text/xml; charset=UTF-8 prints xml;
        	// charset=UTF-8.
        	StringTokenizer st = new StringTokenizer(contentType, "/");
        	if (st.countTokens()==1) response.print("&nbsp;<B>"+Lib.toHtmlText(contentType)+"</B>");
        	else {
        		st.nextToken();
        		String contentSubType = st.nextToken();
        		response.print("&nbsp;<B>"+Lib.toHtmlText(contentSubType)+"</B>");
        	}
        }
        // Passes the record id and displayIndex as a query string starting with ? to
        // PopupModifyContentTest, defined in htmlHeader.
        response.print("&nbsp;<A HREF=\"javascript:PopupModifyContentTest('?id="+record.getId()+"&displayIndex="+displayIndex+"')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallCompilerIcon12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Response Test Configuration\"></A>&nbsp;");
        // The download link hands the same displayIndex to GetDataRecordBinaryContentWeblet with
        // download=1.
        response.print("&nbsp;&nbsp;&nbsp;<A HREF=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?displayIndex="+displayIndex+"&download=1\"><B>Download</B></A>");
        response.print("</TD></TR>\r\n");
        
        response.print("<TR><TD>\r\n");
        // The frame is loaded by a separate request that carries the same displayIndex as this
        // page.
        String srcUrl = "/syteto/webadmininterface/DataRecordResponseXmlContentIframeWeblet?displayIndex="+displayIndex;
        String iframeHtml = "<IFRAME "+
                "SRC=\""+srcUrl+"\" "+
                "WIDTH=\"100%\" "+
                "HEIGHT=\""+(IFRAME_HEIGHT)+"\" "+
                "SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" "+
                "NAME=\"DataRecordResponseContentIframe\"></IFRAME>\r\n";
        response.print(iframeHtml);
        response.print("</TD></TR>\r\n");

        response.print("</TABLE>\r\n");
        // Must follow the table so BODY and HTML close after all content.
        htmlFooter(response);
    }

    /**
     * Writes everything before the content table: head with expiry meta and inline styles, the
     * BODY tag, JavaScript popup helpers, and a title bar with logo, heading and Close button. It
     * ends inside BODY with all its tables closed, ready for execute's table.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response, int displayIndex) throws IOException {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        // EXPIRES 0 marks the page as already expired, so the browser fetches it again instead of
        // showing a stored copy.
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: "+displayIndex+" - XML Response Content</TITLE>");
        response.println("<STYLE TYPE=\"text/css\">");
        response.println("<!--");
        response.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
        response.println(".ctrCnt { font-size: 8pt; font-family: Arial, Helvetica; }");
        response.println(".sub { width:60px; font-size: 8pt; font-family: Arial, Helvetica; }");
        response.println("//-->");
        response.println("</STYLE>");
        response.println("</HEAD>");
        response.println(
                SssiGetHtmlBody.htmlBody(
                        "LINK=\"#0000FF\" VLINK=\"#0000FF\"",
                        request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpWebTools.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        // Returns focus to the opener if it is still open, then closes this popup; returning false
        // keeps the link from navigating.
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("");
        // params is appended directly to the weblet path, so callers must pass a string that
        // starts with ?.
        response.println("function PopupModifyContentTest(params) {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupModifyContentTestWeblet\" + params, \"ModifyContentTest\", \"width=800,height=750,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupWindowItemDetails(params) {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params, \"ItemDetails\", \"width=1100,height=830,resizable=yes,scrollbars=yes\");");
        response.println("}");

        
        // Builds a context string of '&action=extractVarMenu&varExtractorType=' plus the XML
        // extractor constant and '&' plus params, then opens the item details page for this
        // displayIndex. encodeURIComponent keeps the context's & and = characters inside the
        // single varHandlerContextEncoded parameter instead of splitting the query.
        response.println("function callXmlVarExtractor(params)  {");
        response.println("varHandlerContext = '&action=extractVarMenu&varExtractorType="+
        		ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_XML+
        		"&' + params;");
        response.println("PopupWindowItemDetails('?displayIndex="+
                displayIndex+"&varHandlerContextEncoded=' + encodeURIComponent(varHandlerContext));");
        response.println("}");        
        
        response.println("// -->");
        response.println("</script>");

        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\""+
                "/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif"+
                "\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"" +
        		"/syteto/webadmininterface/htdocs/XXXXXX.gif" +
        		"\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Item "+
                displayIndex+": XML Response Content</B></FONT></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        
        
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        // The close icon calls PopupWindowClose; the next rows place a Close label under it.
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\""+
                "/syteto/webadmininterface/htdocs/close.gif"+
                "\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\""+
                "/syteto/webadmininterface/htdocs/XXXXXX.gif"+
                "\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("<TR><TD COLSPAN=2><IMG SRC=\""+
                "/syteto/webadmininterface/htdocs/XXXXXX.gif"+
                "\" WIDTH=1 HEIGHT=2></TD></TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
        response.println("<TD><IMG SRC=\""+
                "/syteto/webadmininterface/htdocs/XXXXXX.gif"+
                "\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        
        
        response.println("</TD>");
        response.println("</TR></TABLE>");

        // A rule and a 10-pixel-high image separate the title bar from the content table that
        // execute prints next.
        response.println("<HR SIZE=1>");
        response.println("<IMG SRC=\""+
                "/syteto/webadmininterface/htdocs/XXXXXX.gif"+
                "\" WIDTH=1 HEIGHT=10><BR>");
    }

    private void htmlFooter(HttpResponse response) {
        response.println("</BODY>");
        response.println("</HTML>");
    }
}
