/*
 * Builds the URL-details popup for one scanned URL. It first reads the paging numbers, the
 * Base64-decoded URL and the search parameters, then writes the page header. Next it looks up the
 * stored scan element and emits a summary box: the GET line and a one-line response summary from
 * getShortResponse. Three framed sections follow, for the request header, the response header and
 * the content; each embeds a separate iframe weblet addressed by the URL in Base64 form. Only the
 * section selected by searchRegion receives the search text. htmlHeader runs first and htmlFooter
 * last, since they open and close the HTML document.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

import java.io.IOException;
import java.net.URLEncoder;

public class PopupPageScannerResultUrlDetailWeblet implements HttpdWebletInterface
{
    // Icon types

    private static String ARROW_BLACK_RIGHT_BIG = "/syteto/webadmininterface/htdocs/arrowBlackRightBig.gif";
    /**
     * The big arrows mark the request and response lines of the summary box, and the small arrows
     * mark the section headings. All are paths below the admin htdocs directory.
     */
    private static String ARROW_BLACK_LEFT_BIG = "/syteto/webadmininterface/htdocs/arrowBlackLeftBig.gif";
    private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
    private static String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";

    /**
     * HTTP servers threads call this method for every request to this URL
     *
     * @param request the http request instance of the caller thread
     * @param response the http response
     * @exception Exception may always occur ->> disconnection of the http client
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception
    {

        // Receive SEARCH parameters

        int displayPageNr = request.getParameterAsInt("displayPageNr");
        // displayPageNr and displayUrlNr are only echoed into the summary box; they do not affect
        // which element is loaded.
        int displayUrlNr = request.getParameterAsInt("displayUrlNr");

        String  absoluteUrl   = Base64Decoder.decodeForCGI(request.getParameterString("absoluteUrlB64"));
        // Selects which frame receives the search: 1 is the request header, 3 the response header,
        // 4 the content. Any other value sends the search to no frame.
        int     searchRegion = request.getParameterAsInt("searchRegion");
        String  searchText = request.getParameterString("searchText").trim();
        // When searchTextB64 is present, its decoded value replaces the plain searchText and is
        // not trimmed.
        if (request.getParameter("searchTextB64") != null)
        {
            searchText = Base64Decoder.decodeForCGI(request.getParameterString("searchTextB64"));
        }
        // searchActive has no effect on its own. It is combined below with searchRegion and a
        // non-blank searchText.
        boolean searchActive = (request.getParameterAsInt("searchActive") == 1);

        // Now, the main window ...

        htmlHeader(request, response);

        // The header is written before this lookup, so the page has already started when the
        // element is fetched. Every section below reads from this one element.
        HtmlPageScannerElement pageScannerElement = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(absoluteUrl);

        // this is just short definition how the request and response arrived.

        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100%><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
        response.println("<TR>");
        // displayPageNr is printed twice, once as the page number and once as the prefix of the
        // pair. For example, page 3 and URL 7 show "Page #3 URL 3-7".
        response.println("<TD NOWRAP>&nbsp;<B>Page</B>&nbsp;#"+displayPageNr+"&nbsp;<B>URL</B>&nbsp;"+displayPageNr+"-"+displayUrlNr+"<B></TD>");
        response.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
        response.println("<TD NOWRAP><IMG SRC=\""+ARROW_BLACK_RIGHT_BIG+"\" WIDTH=16 HEIGHT=15 ALT=\"HTTP Request\"></TD>");
        response.println("<TD NOWRAP>&nbsp;<B>GET "+Lib.toHtmlText(absoluteUrl)+"</B></TD>");
        response.println("</TR></TABLE></TD>");
        response.println("</TR>");
        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;</TD>");
        response.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
        response.println("<TD NOWRAP><IMG SRC=\""+ARROW_BLACK_LEFT_BIG+"\" WIDTH=16 HEIGHT=15 ALT=\"HTTP Response\"></TD>");
        // getShortResponse already HTML-escapes its status text and content type, so its result is
        // printed as is.
        response.println("<TD NOWRAP>&nbsp;<B>"+getShortResponse(pageScannerElement)+"</B></TD>");
        response.println("</TR></TABLE></TD>");
        response.println("</TR>");
        response.println("</TABLE>\r\n");
        response.println("</TD></TR></TABLE>\r\n");

        // request header frame ...

        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>\r\n");
        // The section heights of 16%, 18% and 42% divide the popup between the three frames.
        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100% HEIGHT=16%>");
        response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
        response.println("<TD>&nbsp;<B>HTTP Request Header</B>&nbsp;<IMG SRC=\""+ARROW_BLACK_RIGHT+"\" WIDTH=11 HEIGHT=10>&nbsp;</TD>");
        response.println("</TR>");

        // The request header frame is always emitted. The other two sections fall back to a "[no
        // data]" cell when there is nothing to show.
        String requestHeaderUrl = "/syteto/webadmininterface/PopupPageScannerResultUrlRequestHeaderIframeWeblet?absoluteUrlB64=" + Base64Encoder.encodeForCGI(absoluteUrl);

        if (searchRegion == 1)
        {
            if (searchActive)
            {
                if (searchText.length() > 0)
                {
                    // The single-argument URLEncoder.encode uses the platform default charset. The
                    // frame weblet reads the value back as its searchText parameter.
                    requestHeaderUrl += "&searchActive=1&searchText=" + URLEncoder.encode(searchText);
                }
            }
        }

        response.println("<TR BGCOLOR=\"#EEEEEE\"><TD HEIGHT=100%>");
        response.println("<IFRAME SRC=\""+requestHeaderUrl+"\" WIDTH=\"100%\" HEIGHT=\"100%\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PageScannerRequestHeaderIframe\"></IFRAME>");
        response.println("</TD></TR>");

        response.println("</TABLE>");

        // response header frame ...

        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100% HEIGHT=18%>");
        response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
        response.println("<TD>&nbsp;<B>HTTP Response Header</B>&nbsp;<IMG SRC=\""+ARROW_BLACK_LEFT+"\" WIDTH=11 HEIGHT=10>&nbsp;</TD>");
        response.println("</TR>");

        // A null response header replaces the iframe with a "[no data]" cell. A search aimed at
        // region 3 is then not applied anywhere.
        if (pageScannerElement.getResponseHeader() == null)
        {
            response.println("<TR BGCOLOR=\"#EEEEEE\"><TD HEIGHT=100% VALIGN=TOP>&nbsp;[no data]&nbsp;</TD></TR>");
        }
        else
        {
            String responseHeaderUrl = "/syteto/webadmininterface/PopupPageScannerResultUrlResponseHeaderIframeWeblet?absoluteUrlB64=" + Base64Encoder.encodeForCGI(absoluteUrl);

            if (searchRegion == 3)
            {
                if (searchActive)
                {
                    if (searchText.length() > 0)
                    {
                        responseHeaderUrl += "&searchActive=1&searchText=" + URLEncoder.encode(searchText);
                    }
                }
            }

            response.println("<TR BGCOLOR=\"#EEEEEE\"><TD HEIGHT=100%>");
            response.println("<IFRAME SRC=\""+responseHeaderUrl+"\" WIDTH=\"100%\" HEIGHT=\"100%\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PageScannerResponseHeaderIframe\"></IFRAME>");
            response.println("</TD></TR>");
        }

        // response content frame ...

        response.println("</TABLE>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100% HEIGHT=42%>");

        // Prepare download link and url link for displaying

        String downloadUrl = "/syteto/webadmininterface/PopupPageScannerResultDownloadUrlWeblet?absoluteUrlB64=" + Base64Encoder.encodeForCGI(pageScannerElement.getAbsoluteUrl());

        String downloadLink = "&nbsp;";
        String displayLink = "&nbsp;";

        String contentType = pageScannerElement.getContentType();
        // Turning a null type into "" lets the equalsIgnoreCase and length checks below run
        // without null tests. It also means no type label is shown in the heading.
        if (contentType == null) contentType = "";

        // A positive size offers a Download link in a new window. That link opens the download
        // weblet without direct=1.
        if (pageScannerElement.getContentSize() > 0)
        {
            downloadLink = "<A HREF=\"" + downloadUrl + "\" TARGET=\"_BLANK\"><B>Download</B></A>";
        }

        if (pageScannerElement.getContentSize() > 0)
        {
            // Only a type equal to "text/html", ignoring case, also gets a Display link, which
            // adds direct=1. For example, "text/html; charset=utf-8" gets no Display link.
            if (contentType.equalsIgnoreCase("TEXT/HTML"))
            {
                displayLink = "<A HREF=\"" + downloadUrl + "&direct=1\" TARGET=\"_BLANK\"><B>Display</B></A>";
            }
        }

        String contentTypeHtml = "";
        if (contentType.length() > 0)
        {
            contentTypeHtml = "&nbsp;&nbsp;&nbsp;<B>" + Lib.toHtmlText(contentType) + "</B>";
        }

        response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
        response.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP WIDTH=100%>&nbsp;<B>HTTP Response Content</B>&nbsp;<IMG SRC=\""+ARROW_BLACK_LEFT+"\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;&nbsp;<B>" + Lib.formatInt(pageScannerElement.getContentSize()) + " Bytes</B>"+contentTypeHtml+"&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;"+downloadLink+"&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;&nbsp;"+displayLink+"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
        response.println("</TR></TABLE></TD>");
        response.println("</TR>");

        // A size of 0 shows "[no data]" instead of the content frame, and in that case both links
        // above stay as blank spaces.
        if (pageScannerElement.getContentSize() == 0)
        {
            response.println("<TR BGCOLOR=\"#EEEEEE\"><TD HEIGHT=100% VALIGN=TOP>&nbsp;[no data]&nbsp;</TD></TR>");
        }
        else
        {
            String contentIframeUrl = "/syteto/webadmininterface/PopupPageScannerResultUrlContentIframeWeblet?absoluteUrlB64=" + Base64Encoder.encodeForCGI(absoluteUrl);

            // Region 4 forwards the search to the content frame. That frame runs the search and,
            // on success, scrolls to the marker.
            if (searchRegion == 4)
            {
                if (searchActive)
                {
                    if (searchText.length() > 0)
                    {
                        contentIframeUrl += "&searchActive=1&searchText=" + URLEncoder.encode(searchText);
                    }
                }
            }

            response.println("<TR BGCOLOR=\"#EEEEEE\"><TD HEIGHT=100%>");
            response.println("<IFRAME SRC=\""+contentIframeUrl+"\" WIDTH=\"100%\" HEIGHT=\"100%\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PageScannerResponseContentIframe\"></IFRAME>");
            response.println("</TD></TR>");
        }

        response.println("</TABLE>");

        // Closes the body and html elements opened by htmlHeader.
        htmlFooter(response);

    }

    //
    // Html Header
    //

    private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException
    {
        // Writes the head and the body tag through SssiGetHtmlBody, then a script block of popup
        // helpers, each opening a named window with window.open. Two helpers share the window name
        // DirectoryNavigator, so one reuses the other's window while it is open. A title bar and a
        // rule follow.
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Page Scanner - URL Details</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",request));

        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        // Runs on every load, so the popup comes to the front even when it is reused.
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPageScannerResultUrlDetail.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        response.println("function PopupWindowPersonalSettings() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=1130,height=675,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupWindowClose() {");
        // Focus returns to the opener only if it still exists and has not been closed.
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("function PopupWindowDirectoryNavigator() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupWindowSavePageScannerResult() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerSaveResultWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("");
        response.println("// -->");
        response.println("</script>");

        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

        // The logo calls PopupWindowAboutProxySniffer. The right-hand cell holds the Help and
        // Close icons, with their text labels in a second row.
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");

        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

        response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Web Tools - Page Scanner Result - URL Details</B></FONT></TD>");

        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");

        response.println("</TR></TABLE>");

        response.println("<HR SIZE=1>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");

    }

    //
    // Html Footer
    //

    private void htmlFooter(HttpResponse response)
    {
        // Must be the last output, because it ends the document that htmlHeader began.
        response.println("</BODY>");
        response.println("</HTML>");
    }

    //
    // Get Short Response ... http status code plus content type plus bytes
    //

    public static String getShortResponse(HtmlPageScannerElement element)
    {
        // Builds a one-line summary of the status and, when there is content, its type and size.
        // The result is also shown in the summary box above.
        StringBuffer stringBuffer = new StringBuffer(128);

        // Status values below 100 are not printed as numbers. Only the text from
        // httpStatusToString, lowercased and HTML-escaped, appears for them.
        if (element.getHttpStatus() >= 100)
            stringBuffer.append(element.getHttpStatus() + " ");

        stringBuffer.append(Lib.toHtmlText(HttpTestURL.httpStatusToString(element.getHttpStatus()).toLowerCase()));

        // Example: status 200 with an n-byte text/html body gives "200 " plus the lowercased
        // status text plus " \"text/html\" (" plus formatted n plus " bytes)". With a size of 0,
        // the type and size are left out.
        if (element.getContentSize() > 0)
        {
            stringBuffer.append(" ");
            String contentType = element.getContentType();

            // A missing type is shown as a quoted placeholder instead of being left out, so the
            // size still has a type label before it.
            if (contentType != null)
                stringBuffer.append("\""+Lib.toHtmlText(contentType)+"\"");
            else
                stringBuffer.append("\""+"--- no content type ---"+"\"");

            stringBuffer.append(" ("+Lib.formatInt(element.getContentSize())+" bytes)");
        }

        return stringBuffer.toString();
    }
}
