/*
 * Builds the popup page that frames the response content of one record taken from the session's
 * display list cache. The header writes the popup helper scripts and the title bar. It is followed
 * by a toolbar row showing the byte count and a shortened content type, plus links for var
 * extraction, test configuration, download and, for HTML, display. For ASCII content the row also
 * holds a search form, and the page ends with an iframe that loads the iframe weblet for the same
 * displayIndex. The search form targets that iframe by name, so a new search reloads only the
 * content frame and not the popup. The getResponseContentPopupSelectedText script reads the
 * selection inside that iframe and hands it to the var-handler frame of the opener window.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class is used to present a popup page with the response content
 * of a recorded proxy data item, shown in an iframe.
 * 
 * The ISO-8859-1 charset is used
 * 
 *   The iframe height is defined by IFRAME_HEIGHT.
 * 
 */
public class DataRecordResponseContentPopupWeblet implements HttpdWebletInterface {
  
  private static final String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";
  
  private static final int IFRAME_WIDTH  = 500;
  /**
   * Pixel height written into the IFRAME tag.
   */
  private static final int IFRAME_HEIGHT = 500;
  
  
  
  
  /**
   * Takes only a displayIndex and no index parameter, so the record must already be in the
   * session's display list cache.
   */
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties properties) throws Exception {
    int         displayIndex = httpRequest.getParameterAsInt("displayIndex");
    String      searchText = httpRequest.getParameterString("searchText").trim();      // get parameter from http request
    
    // When searchTextB64 is present, its decoded value replaces the plain searchText parameter.
    if (httpRequest.getParameter("searchTextB64") != null)                              // search Text in Base64 ?
      searchText = Base64Decoder.decodeForCGI(httpRequest.getParameterString("searchTextB64"));
    
    boolean     searchActive = (httpRequest.getParameterAsInt("searchActive") == 1);
    boolean     displayHex = false;
    
    DisplayListCache      displayListCache = new DisplayListCache();              // display list cache
    // The cache must be loaded from the session before get() can return the entry at displayIndex.
    displayListCache.getFromSession(httpRequest);                                 // read DisplayListCache from HttpSession
    
    // 
    // read data from display list cache
    //
    ProxyDataRecord         dataRecord = displayListCache.get(displayIndex).getProxyDataRecord();
    syteto.proxysniffer.HttpResponse httpProxyResponse = dataRecord.getHttpResponse();
    
    
    //
    //  display html
    //
    htmlHeader(httpRequest, httpResponse, displayIndex);
    
    String              contentTypeString = httpProxyResponse.getContentType();
    int                 contentLength     = httpProxyResponse.getContentLength();
    
    httpResponse.print("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>\r\n");
    httpResponse.print("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2>");
    httpResponse.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>\r\n");
    httpResponse.print("<TR><TD NOWRAP>&nbsp;");
    
    httpResponse.print("<B>HTTP Response Content</B>" +
                       "&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>");
    // The size shown is the response's content length.
    httpResponse.print("&nbsp;&nbsp;&nbsp;&nbsp;<B>" + Lib.formatInt(contentLength) + " Bytes</B>");
    
    // Only the part after the first slash is shown, and a value without a slash is shown whole.
    // For "text/html; charset=utf-8" the tokens are "text" and "html; charset=utf-8", so the
    // second one is printed.
    if (contentTypeString != null) {                // cut content type
      StringTokenizer   strTok = new StringTokenizer(contentTypeString, "/");
      if (strTok.countTokens() == 1)
        httpResponse.print("&nbsp;<B>" + Lib.toHtmlText(contentTypeString, false) + "</B>");
      else {
        strTok.nextToken();
        httpResponse.print("&nbsp;<B>" + Lib.toHtmlText(strTok.nextToken(), false) + "</B>");
      }
    }
    
    // This link is offered only for ASCII content. Clicking runs
    // getResponseContentPopupSelectedText, and then the link loads the extraction menu, with the
    // fixed varExtractorType 21, into the frame named DataRecordVarHandlerIframe.
    if (httpProxyResponse.isAsciiContent()) {
      String   httpRecordVarExtractUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=extractVarMenu" +
                                         "&varExtractorType=21" +
                                         "&displayIndex=" + displayIndex;
      httpResponse.print("&nbsp;<A HREF=\"" + httpRecordVarExtractUrl + "\" " +
                  "TARGET=\"DataRecordVarHandlerIframe\">" +
                  "<IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Extract Var from Text Line Pattern\" onClick=\"getResponseContentPopupSelectedText()\"></A>&nbsp;");
    }    
    
    // Passes the record id and displayIndex as a query string to PopupModifyContentTest, which
    // htmlHeader defines.
    httpResponse.print("&nbsp;<A HREF=\"javascript:PopupModifyContentTest('?id=" + dataRecord.getId() + "&displayIndex=" + displayIndex + "')\">" +
        "<IMG SRC=\"/syteto/webadmininterface/htdocs/smallCompilerIcon12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Response Test Configuration\"></A>&nbsp;");
    
    // The Download link and the Display link below differ only in the download flag and the
    // target. Display opens in a window named after displayIndex, so each record has its own
    // display window.
    httpResponse.print("&nbsp;&nbsp;&nbsp;<A HREF=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?displayIndex="+displayIndex+"&download=1\"><B>Download</B></A>");
    
    if (contentTypeString != null) {
      // Display is offered only when the content type starts with text/html, in any letter case.
      if (contentTypeString.toLowerCase().startsWith("text/html"))
        httpResponse.print("&nbsp;&nbsp;&nbsp;<A HREF=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?displayIndex="+displayIndex+"&download=0\" TARGET=\"dispWebIndex"+displayIndex+"\"><B>Display</B></A>");
    }
    
    httpResponse.print("&nbsp;</TD>" +
    		               "<TD NOWRAP>" +
    		               "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=1></TD>" +
                       "<TD NOWRAP>");
    
    // The search form is written only for ASCII content. It submits by GET with searchActive=1 and
    // targets the iframe by name, so only the content frame reloads.
    if (httpProxyResponse.isAsciiContent()) {
      httpResponse.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        // --- search form ---
        httpResponse.print("<form method=\"GET\" TARGET=\"DataRecordResponseContentIframe\" action=\"/syteto/webadmininterface/DataRecordResponseContentIframeWeblet\">");
        // Only displayIndex is sent, so the iframe weblet takes the record from the session cache,
        // the same way this popup did.
        httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"displayIndex\" VALUE=\"" + displayIndex + "\">");
        httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"searchActive\" VALUE=\"1\">");

        httpResponse.print("<TR><TD>");
        // The current search text is written back through Lib.toHtmlText into the input's value,
        // so the field shows the last search.
        httpResponse.print("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\"><tr><td>" +
            "<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\"><tr><td>" +
            "<table width=\"150\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">" +
                      "<tr>" +
                      "<td bgcolor=\"#BBBBBB\"><div class=\"ctrCnt\"><input type=\"text\" size=\"20\" name=\"searchText\" maxlength=\"512\" value=\"" + Lib.toHtmlText(searchText, false) + "\" class=\"ctrCnt\"></div></TD>" +
                      "<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>" +
                      "<TD bgcolor=\"#BBBBBB\"><div class=\"ctrCnt\"><INPUT TYPE=\"SUBMIT\" VALUE=\"search\" class=\"sub\" style=\"color:red; font-weight:bold\"></div></td>" +
                      "</tr>" +
                      "</table>");
        httpResponse.print("</td></tr></table></td></tr></table>");
        httpResponse.print("</TD></TR></form>");
      
      httpResponse.print("</TABLE>");
    } else httpResponse.print("&nbsp;");
    
    httpResponse.print("</TD></TR></TABLE>\r\n");
    httpResponse.print("</TD></TR>\r\n");
    
    httpResponse.print("<TR><TD>\r\n");
    
    // The initial iframe load carries the search parameters only when a search is active.
    String   contentFrameUrl = "/syteto/webadmininterface/DataRecordResponseContentIframeWeblet" +
                                         "?displayIndex=" + displayIndex;
    // The one-argument URLEncoder.encode uses the platform's default charset, so non-ASCII search
    // text is encoded with that charset.
    if (searchActive)
      contentFrameUrl = contentFrameUrl + "&searchActive=1&searchText=" + java.net.URLEncoder.encode(searchText);
                                         
    // This NAME must match the TARGET of the search form and the frame that
    // getResponseContentPopupSelectedText reads.
    httpResponse.print("<IFRAME SRC=\"" + contentFrameUrl + 
        "\" WIDTH=\"" + "100%" + "\"" + 
        " HEIGHT=\"" + Integer.toString(IFRAME_HEIGHT) + "\"" +
        " SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" " +
        "frameborder=\"0\" " +
        "NAME=\"DataRecordResponseContentIframe\"" + 
        "></IFRAME>\r\n");
    
    httpResponse.print("</TD></TR>\r\n");
    
    httpResponse.print("</TABLE>\r\n");
    
    // Closes the body and html elements opened in htmlHeader.
    htmlFooter(httpResponse);
  }
  
  
  
  
  /**
   * html header
   * 
   * 
   * @param httpRequest
   * @param httpResponse
   * @param id numeric id
   * @throws IOException
   */
  private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse, int id) throws IOException {
    
    // Writes everything up to and including the title bar. The id is the displayIndex from execute
    // and appears in both the page title and the heading.
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    // An EXPIRES of 0 marks the popup as already expired for the browser's cache.
    httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    httpResponse.println("<TITLE>PRX: Item " + id + ": HTTP Response Content</TITLE>");
    httpResponse.println("<STYLE TYPE=\"text/css\">");
    httpResponse.println("<!--");
    httpResponse.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    httpResponse.println(".ctrCnt { font-size: 8pt; font-family: Arial, Helvetica; }");
    httpResponse.println(".sub { width:60px; font-size: 8pt; font-family: Arial, Helvetica; }");
    httpResponse.println("//-->");
    httpResponse.println("</STYLE>");
    
    httpResponse.println("</HEAD>");
    
    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));
    
       
    httpResponse.println("<script type=\"text/javascript\">");
    httpResponse.println("<!--");
    // This runs as the script loads, bringing the popup to the front each time it is opened or
    // reloaded.
    httpResponse.println("window.focus();");        // set focus on popup window
    
    // --- popup functions ---
    httpResponse.println("function PopupWindowAboutProxySniffer() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    
    httpResponse.println("function PopupHelp() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpWebTools.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    
    httpResponse.println("function PopupNotImplemented() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    httpResponse.println("}");
    
    httpResponse.println("function PopupWindowClose() {");
    // Focus returns to the opener only if it still exists and is open. The popup then closes, and
    // returning false keeps the link from navigating.
    httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    httpResponse.println("window.close();");
    httpResponse.println("return false;");
    httpResponse.println("}");
    
    httpResponse.println("");
    httpResponse.println("function PopupModifyContentTest(params) {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupModifyContentTestWeblet\" + params, \"ModifyContentTest\", \"width=800,height=750,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    
    
    // The selection is read through whichever API the browser offers: window.getSelection,
    // document.getSelection or the document.selection range. dval is assigned without var, so it
    // is global and still visible when the string given to setTimeout is evaluated. After 2000 ms
    // a non-empty selection is written into tokenSearchPattern of the opener's var-handler frame,
    // which has by then had time to load the extraction menu requested by the same click.
    httpResponse.println("function getResponseContentPopupSelectedText()\t\t// big hack: transfer selected text from content popup to serach text input field in var handler");
    httpResponse.println("{");
    httpResponse.println("  dval = '';");
    httpResponse.println("");
    httpResponse.println("  if (DataRecordResponseContentIframe.window.getSelection) dval = DataRecordResponseContentIframe.window.getSelection();");
    httpResponse.println("  else if (DataRecordResponseContentIframe.document.getSelection) dval = DataRecordResponseContentIframe.document.getSelection();");
    httpResponse.println("    else if (DataRecordResponseContentIframe.document.selection) dval = DataRecordResponseContentIframe.document.selection.createRange().text;");
    httpResponse.println("");
    httpResponse.println("  if (dval)");
    httpResponse.println("  {");
    httpResponse.println("\t  if (dval != '')");
    httpResponse.println("\t  \twindow.setTimeout(\"window.opener.DataRecordVarHandlerIframe.document.selectCgiForm.tokenSearchPattern.value = dval; window.opener.DataRecordVarHandlerIframe.focus()\", 2000);");
    httpResponse.println("  }");
    httpResponse.println("}");
    httpResponse.println("");
    
    
    
    httpResponse.println("");    
    
    
    httpResponse.println("// -->");
    httpResponse.println("</script>");
    
    
    
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    // The logo opens the About popup defined above.
    httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Item " + id + ": HTTP Response Content</B></FONT></TD>");
    
    httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      httpResponse.println("<TR>");
      // The close icon calls PopupWindowClose, so focus goes back to the opener before the popup
      // closes.
      httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
      httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      httpResponse.println("</TR>");
      httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
      httpResponse.println("<TR>");
      httpResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
      httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      httpResponse.println("</TR>");
    httpResponse.println("</TABLE>");

    
    
    httpResponse.println("</TD>");
    httpResponse.println("</TR></TABLE>");
    httpResponse.println("<HR SIZE=1>");
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
  }
  
  
  
  
  /**
   * html footer
   * 
   * 
   * @param httpResponse
   */
  private void htmlFooter(HttpResponse httpResponse) {
    
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");
  }
}
