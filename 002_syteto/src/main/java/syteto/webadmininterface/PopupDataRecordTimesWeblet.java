/*
 * Renders an HTML popup page for one recorded HTTP item, chosen by request parameters: its request
 * line, a short response summary and a breakdown of the recorded time into six phases. execute
 * reads displayIndex and timeOffset, loads a DisplayListCache from the session and takes the
 * item's ProxyDataRecord. htmlHeader writes the head, scripts and toolbar, then the summary table
 * and the timing table are written, and htmlFooter closes the document. The timing table derives
 * the header wait time as the remainder of the overall time, and adds sizes, throughputs, colour
 * swatches and a proportional phase bar built by the two static image helpers. The image path
 * fields are shared by the table rows and the bar, so each phase has the same colour in both.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.io.IOException;

/**
 *    This weblet displays details about recorded request and response times
 *    for a HTTP item as a popup window.
 */
public class PopupDataRecordTimesWeblet implements HttpdWebletInterface {

  /**
   * Arrow images mark direction: the right-pointing ones are used for the request line and
   * request-side phases, the left-pointing ones for the response line and response-side phases.
   */
  private static String ARROW_BLACK_RIGHT_BIG = "/syteto/webadmininterface/htdocs/arrowBlackRightBig.gif";
  private static String ARROW_BLACK_LEFT_BIG  = "/syteto/webadmininterface/htdocs/arrowBlackLeftBig.gif";
  private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
  private static String ARROW_BLACK_LEFT  = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";

  /**
   * IMG_BLACK is drawn as the 1-pixel divider between bar segments, and IMG_TRANSP is stretched to
   * fixed sizes as a spacer.
   */
  private static String IMG_BLACK = "/syteto/webadmininterface/htdocs/000000.gif";
  private static String IMG_TRANSP = "/syteto/webadmininterface/htdocs/XXXXXX.gif";

  /**
   * Phase colours, each used both for a table row swatch and its bar segment, in this order:
   * connect, request transmit, header wait, header receive, content wait, content receive.
   */
  private static String IMG_YELLOW = "/syteto/webadmininterface/htdocs/FFFF00.gif";
  private static String IMG_ORANGE = "/syteto/webadmininterface/htdocs/FF9900.gif";
  private static String IMG_WHITE = "/syteto/webadmininterface/htdocs/FFFFFF.gif";
  private static String IMG_VIOLET = "/syteto/webadmininterface/htdocs/FF0099.gif";
  private static String IMG_GREEN = "/syteto/webadmininterface/htdocs/33CC33.gif";
  private static String IMG_BLUE = "/syteto/webadmininterface/htdocs/0000FF.gif";


  /**
   * Writes the whole popup into dRes; the item must exist in the session cache under displayIndex,
   * since its data record is read without a null check.
   */
  public void execute(HttpRequest dReq, HttpResponse dRes, HttpdProperties dProperties) throws Exception {
    syteto.proxysniffer.HttpRequest  httpReq  = null;
    syteto.proxysniffer.HttpResponse httpResp = null;

    int  displayIndex         = dReq.getParameterAsInt("displayIndex");
    long requestOffsetTime    = dReq.getParameterAsLong("timeOffset");
    DisplayListCache cache    = new DisplayListCache();
    // The cache must be filled from the session before get, getItemPageNumber or getItemPage can
    // return the selected item.
    cache.getFromSession(dReq);

    DisplayListCacheItem cacheItem = cache.get(displayIndex);

    // -1 means no page number was found for the item, and it is then shown as page 0.
    int selectedItemPageNumber = cache.getItemPageNumber(displayIndex);
    if (selectedItemPageNumber == -1)
      selectedItemPageNumber = 0;

    // read data from cache ...
    String pageComment = "[no page]";
    // When the item has no page, pageComment keeps the "[no page]" text shown in the summary
    // header.
    DisplayListCacheItem cacheItemPage = cache.getItemPage(displayIndex);
    if (cacheItemPage != null)
      pageComment = cacheItemPage.getProxyDataRecord().getHttpPageBreak().getComment();

    // init proxySniffer data record buffer ...
    ProxyDataRecord dataRecord = cacheItem.getProxyDataRecord();
    // Request and response stay null when the record lacks them, and these nulls decide which
    // output sections are written below.
    if (dataRecord.hasHttpRequest())
      httpReq = dataRecord.getHttpRequest();
    if (dataRecord.hasHttpResponse())
      httpResp = dataRecord.getHttpResponse();

    //////////////////////////////////////////////////////////////////////////
    // init HTML output ...
    //////////////////////////////////////////////////////////////////////////
    htmlHeader(dReq, dRes);

    // HTTP Request/Response
    if (httpReq != null) {
      // Writes the summary table only when a request was recorded; the response row takes its text
      // from getShortResponse on the whole record.
      dRes.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100%><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
      dRes.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
      dRes.println("<TR>");
      // The page comment and the URL pass through Lib.toHtmlText before they are embedded in the
      // markup.
      dRes.println("<TD NOWRAP>&nbsp;<B>Item " + displayIndex + " on Page #" + selectedItemPageNumber + ": " + Lib.toHtmlText(pageComment) + "</B></TD>");
      dRes.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      dRes.println("<TD NOWRAP><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=10 HEIGHT=1></TD>");
      dRes.println("<TD NOWRAP><IMG SRC=\"" + ARROW_BLACK_RIGHT_BIG + "\" WIDTH=16 HEIGHT=15 TITLE=\"HTTP Request\"></TD>");
      dRes.println("<TD NOWRAP>&nbsp;<B>" + httpReq.getHttpMethod() + " " + Lib.toHtmlText(httpReq.getUrl()) + "</B></TD>");
      dRes.println("</TR></TABLE></TD>");
      dRes.println("</TR>");
      dRes.println("<TR>");
      dRes.println("<TD NOWRAP>&nbsp;</TD>");
      dRes.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      dRes.println("<TD NOWRAP><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=10 HEIGHT=1></TD>");
      dRes.println("<TD NOWRAP><IMG SRC=\"" + ARROW_BLACK_LEFT_BIG + "\" WIDTH=16 HEIGHT=15 TITLE=\"HTTP Response\"></TD>");
      dRes.println("<TD NOWRAP>&nbsp;<B>" + SssiGetDataRecordDetails.getShortResponse(dataRecord) + "</B></TD>");
      dRes.println("</TR></TABLE></TD>");
      dRes.println("</TR>");
      dRes.println("</TABLE>");
      dRes.println("</TD></TR></TABLE>");
    }

    // This spacer is written in every case, between the summary section and the timing section.
    dRes.println("<IMG SRC=\""+IMG_TRANSP+"\" WIDTH=1 HEIGHT=16><BR>");

    // HTTP Response Times ...
    if ( (httpReq != null) &&
         (httpResp != null) &&
         (requestOffsetTime >= 0) &&
         (httpResp.getResponseEndDate() != null) ) {
      // Overall time runs from the request start to the response end in milliseconds. The table is
      // written only when it is positive, which also keeps the divisions by overallTime here and
      // in displayPhaseBarImage away from zero.
      long overallTime = httpResp.getResponseEndDate().getTime() - httpReq.getRequestStartDate().getTime();
      if (overallTime > 0) {
        dRes.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=1>");
        dRes.println("<TR>");
        // The offset is given in milliseconds and shown in seconds, so 2500 becomes 2.5 before
        // Lib.formatFloat is applied with argument 3.
        if (requestOffsetTime != -1)
          dRes.println("<TD COLSPAN=3 NOWRAP BGCOLOR=#BBBBBB>&nbsp;<B>Request Offset Time = " + Lib.formatFloat( (float)requestOffsetTime/1000, 3) +" sec</B>&nbsp;</TD>");
        else
          dRes.println("<TD COLSPAN=3 NOWRAP BGCOLOR=#BBBBBB>&nbsp;</TD>");
        dRes.println("<TD NOWRAP BGCOLOR=#BBBBBB>&nbsp;<B>Time</B>&nbsp;</TD>");
        dRes.println("<TD NOWRAP BGCOLOR=#BBBBBB>&nbsp;<B>Size</B>&nbsp;</TD>");
        dRes.println("<TD NOWRAP BGCOLOR=#BBBBBB>&nbsp;<B>Throughput</B>&nbsp;</TD>");
        dRes.println("</TR>");

        // The phase durations come from the recorded request and response, in milliseconds.
        long socketOpenTime         = httpReq.getSocketOpenTime();
        long requestTransmitTime    = httpReq.getRequestTransmitTime();
        long headerReceiveTime      = httpResp.getHeaderReceiveTime();
        long contentWaitTime        = httpResp.getContentWaitTime();
        long contentReceiveTime     = httpResp.getContentReceiveTime();

        // ATTN: determine missing time periods

        if (headerReceiveTime < 0) headerReceiveTime = 0;
        if (contentWaitTime   < 0) contentWaitTime   = 0;
        // Negative receive and wait times are set to 0 before the remainder below is taken, so
        // they neither add to the header wait time nor give a bar segment. Example: overall 500,
        // connect 20, transmit 5, header receive 10, content wait 15, content receive 150 gives a
        // header wait of 500-20-5-10-15-150 = 300 ms.
        if (contentReceiveTime< 0) contentReceiveTime= 0;

        // the header wait time is the remainder of the overall time
        long responseHeaderWaitTime = overallTime - socketOpenTime - requestTransmitTime - headerReceiveTime - contentWaitTime - contentReceiveTime;
        long requestTransmitSize    = httpReq.getRequestTransmitSize();
        long headerReceiveSize      = httpResp.getHeaderReceiveSize();
        // The content size is the response's getContentLength value, in bytes like the other two
        // sizes.
        long contentReceiveSize     = httpResp.getContentLength();

        // The overall size is the sum of the request bytes, the response header bytes and the
        // content bytes, and it is used for the Overall row.
        long overallSize            = requestTransmitSize +
                                      headerReceiveSize +
                                      contentReceiveSize;

        // Each throughput is bytes per millisecond, which equals kbytes per second with 1000 bytes
        // per kbyte: 3000 bytes in 20 ms gives 150. When the phase time is 0, "---" is shown and
        // the division is skipped.
        String requestTransmitThroughput = "---";
        if (requestTransmitTime > 0)
           requestTransmitThroughput = "" + Lib.formatFloat( ((float)requestTransmitSize/requestTransmitTime), 3);

        String headerReceiveThroughput = "---";
        if (headerReceiveTime   > 0)
           headerReceiveThroughput   = "" + Lib.formatFloat( ((float)headerReceiveSize  /headerReceiveTime  ), 3);

        String contentReceiveThroughput = "---";
        if (contentReceiveTime   > 0)
           contentReceiveThroughput   = "" + Lib.formatFloat( ((float)contentReceiveSize  /contentReceiveTime  ), 3);

        String overallThroughput = "---";
        if (overallTime   > 0)
           overallThroughput   = "" + Lib.formatFloat( ((float)overallSize  /overallTime  ), 3);

              // One row per phase, each with six cells. The connect and wait rows have no size or
              // throughput, so they get empty grey cells to keep the columns aligned. Sizes are
              // divided by 1000 and shown as kbytes.
              dRes.println("<TR><TD NOWRAP ALIGN=CENTER BGCOLOR=#EEEEEE>" + displaySwatchImage( IMG_YELLOW) + "</TD><TD NOWRAP BGCOLOR=#EEEEEE><B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10>&nbsp;</B></TD><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;Network Connect&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(socketOpenTime) + " ms&nbsp;</TD><TD BGCOLOR=#EEEEEE>&nbsp;</TD><TD BGCOLOR=#EEEEEE>&nbsp;</TD></TR>");
              dRes.println("<TR><TD NOWRAP ALIGN=CENTER BGCOLOR=#EEEEEE>" + displaySwatchImage( IMG_ORANGE) + "</TD><TD NOWRAP BGCOLOR=#EEEEEE><B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10>&nbsp;</B></TD><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;Request Transmit&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(requestTransmitTime) +          " ms&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatFloat( (float)requestTransmitSize  /1000, 3) + " kbytes&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + requestTransmitThroughput  + " kbytes/sec&nbsp;</TD></TR>");
              dRes.println("<TR><TD NOWRAP ALIGN=CENTER BGCOLOR=#EEEEEE>" + displaySwatchImage( IMG_WHITE) + "</TD><TD NOWRAP BGCOLOR=#EEEEEE><B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;</B></TD><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;Response Header Wait&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(responseHeaderWaitTime) +                         " ms&nbsp;</TD><TD BGCOLOR=#EEEEEE>&nbsp;</TD><TD BGCOLOR=#EEEEEE>&nbsp;</TD></TR>");
              dRes.println("<TR><TD NOWRAP ALIGN=CENTER BGCOLOR=#EEEEEE>" + displaySwatchImage( IMG_VIOLET) + "</TD><TD NOWRAP BGCOLOR=#EEEEEE><B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;</B></TD><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;Response Header Receive&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(headerReceiveTime) +           " ms&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatFloat( (float)headerReceiveSize    /1000, 3) + " kbytes&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + headerReceiveThroughput    + " kbytes/sec&nbsp;</TD></TR>");
              dRes.println("<TR><TD NOWRAP ALIGN=CENTER BGCOLOR=#EEEEEE>" + displaySwatchImage( IMG_GREEN) + "</TD><TD NOWRAP BGCOLOR=#EEEEEE><B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;</B></TD><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;Response Content Wait&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(contentWaitTime) +              " ms&nbsp;</TD><TD BGCOLOR=#EEEEEE>&nbsp;</TD><TD BGCOLOR=#EEEEEE>&nbsp;</TD></TR>");
              dRes.println("<TR><TD NOWRAP ALIGN=CENTER BGCOLOR=#EEEEEE>" + displaySwatchImage( IMG_BLUE) + "</TD><TD NOWRAP BGCOLOR=#EEEEEE><B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;</B></TD><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;Response Content Receive&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(contentReceiveTime) +        " ms&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatFloat( (float)contentReceiveSize /1000, 3) + " kbytes&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;" + contentReceiveThroughput + " kbytes/sec&nbsp;</TD></TR>");

              // The phase bar spans the swatch, arrow and label columns, and the time, size and
              // throughput columns get a rule above the Overall row.
              dRes.println("<TR><TD COLSPAN=3 NOWRAP BGCOLOR=#EEEEEE>" + displayPhaseBarImage(overallTime, socketOpenTime, requestTransmitTime, responseHeaderWaitTime, headerReceiveTime, contentWaitTime, contentReceiveTime) + "</TD><TD BGCOLOR=#EEEEEE><HR SIZE=1></TD><TD BGCOLOR=#EEEEEE><HR SIZE=1></TD><TD BGCOLOR=#EEEEEE><HR SIZE=1></TD></TR>");

              // The Overall row shows overallTime, the summed size and the overall throughput.
              dRes.println("<TR><TD COLSPAN=3 NOWRAP BGCOLOR=#EEEEEE>&nbsp;<B>Overall:</B>&nbsp;</TD><TD NOWRAP ALIGN=RIGHT><B>&nbsp;" + Lib.formatLong(overallTime) + " ms</B>&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;<B>" + Lib.formatFloat( (float)overallSize /1000, 3) +  " kbytes</B>&nbsp;</TD><TD NOWRAP ALIGN=RIGHT>&nbsp;<B>" + overallThroughput  + " kbytes/sec</B>&nbsp;</TD></TR>");
        dRes.println("</TABLE>");
      }
    }

    //////////////////////////////////////////////////////////////////////////
    // terminate HTML output ...
    //////////////////////////////////////////////////////////////////////////
    htmlFooter(dRes);
  }


  /**
   * Closes the BODY opened through SssiGetHtmlBody and the HTML opened in htmlHeader, so it must
   * be the last output.
   */
  private void htmlFooter(HttpResponse dRes) {
    // finish HTML document
    dRes.println("</BODY>");
    dRes.println("</HTML>");
  }

  /**
   * Writes everything up to the page content: a head with an ISO-8859-1 content type, an EXPIRES
   * value of 0 and the stylesheet, then the body tag from SssiGetHtmlBody with blue link colours,
   * the popup scripts and the toolbar.
   */
  private void htmlHeader(HttpRequest dReq, HttpResponse dRes) throws IOException {
    // write HTML header infos
    dRes.println("<HTML>");
    dRes.println("<HEAD>");
    dRes.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    dRes.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    dRes.println("<TITLE>PRX: Recorded Response Times</TITLE>");
    dRes.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    dRes.println("</HEAD>");
    dRes.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", dReq));

    // JavaScript functions
    dRes.println("<script type=\"text/javascript\">");
    dRes.println("<!--");
    // The popup takes focus on load. PopupWindowClose gives focus back to the opener window if it
    // is still open, then closes the popup and returns false.
    dRes.println("window.focus();");
    dRes.println("function PopupWindowAboutProxySniffer() {");
    dRes.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    dRes.println("}");
    dRes.println("function PopupHelp() {");
    dRes.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpResponseTimeDetails.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    dRes.println("}");
    dRes.println("function PopupNotImplemented() {");
    dRes.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    dRes.println("}");
    dRes.println("");
    dRes.println("function PopupWindowClose() {");
    dRes.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    dRes.println("window.close();");
    dRes.println("return false;");
    dRes.println("}");
    dRes.println("// -->");
    dRes.println("</script>");

    // The toolbar is a one-row table holding the logo link, the title and a nested table for the
    // icons.
    dRes.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    dRes.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    dRes.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    dRes.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Recorded Response Times</SPAN></TD>");
    // icons and "Close"-Button
    dRes.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    // The nested icon table has four columns: the Help icon, a spacer, the Close icon and a
    // spacer. The middle row spans all four with COLSPAN=4, and the label row below repeats the
    // same four cells so each label sits under its icon.
    dRes.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    dRes.println("<TR>");
    dRes.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    dRes.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    dRes.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    dRes.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    dRes.println("</TR>");

    dRes.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");

    dRes.println("<TR>");
    dRes.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    dRes.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    dRes.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    dRes.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    dRes.println("</TR>");
    dRes.println("</TABLE>");
    dRes.println("</TD>");
    dRes.println("</TR></TABLE>");

    // The rule separates the toolbar from the item content that execute writes next.
    dRes.println("<HR SIZE=1>");
  }

  /******************************************************************************************************************
   *          I M A G E S
   ******************************************************************************************************************/

  private static String displaySwatchImage(String imageUrl) {
    // Wraps a 10x10 image in a one-cell table with a black background and padding 1, so the swatch
    // shows a 1-pixel black frame. The result is an HTML fragment for string concatenation.
    StringBuffer out = new StringBuffer(128);

    out.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=1>");
    out.append("<TR><TD BGCOLOR=#000000 NOWRAP>");
    out.append("<IMG SRC=\""+imageUrl+"\" WIDTH=10 HEIGHT=10>");
    out.append("</TD></TR>");
    out.append("</TABLE>");

    return out.toString();
  }

  /**
   * Scales each phase to a share of a 300-pixel bar as width*time/overallTime, truncated to int.
   * With the example overall 500 ms this gives connect 12, transmit 3, header wait 180, header
   * receive 6, content wait 9 and content receive 90 pixels. overallTime must be non-zero, which
   * the caller ensures by checking that it is positive.
   */
  private static String displayPhaseBarImage(long overallTime, long socketOpenTime, long requestTransmitTime, long responseHeaderWaitTime, long headerReceiveTime, long contentWaitTime, long contentReceiveTime) {
    StringBuffer out = new StringBuffer(256);

    int width = 300;
    // Truncation can drop fractions, so the segments together may come out a few pixels shorter
    // than 300.
    int socketOpenWidth = (int)( ((float)width*socketOpenTime)        /(float)overallTime );
    int requestTransmitWidth = (int)( ((float)width*requestTransmitTime)   /(float)overallTime );
    int responseHeaderWaitWidth = (int)( ((float)width*responseHeaderWaitTime)/(float)overallTime );
    int headerReceiveWidth = (int)( ((float)width*headerReceiveTime)     /(float)overallTime );
    int contentWaitWidth = (int)( ((float)width*contentWaitTime)       /(float)overallTime );
    int contentReceiveWidth = (int)( ((float)width*contentReceiveTime)    /(float)overallTime );

    // The outer table has a black background and padding 1, which frames the bar in black like the
    // swatches.
    out.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=1>");
    out.append("<TR><TD BGCOLOR=#000000 NOWRAP>");
    out.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");

    out.append("<TR>");
    // A phase whose scaled width is 0 or negative gets no segment at all. The connect segment has
    // no divider before it because it always comes first when present.
    if (socketOpenWidth > 0)
       out.append("<TD><IMG SRC=\""+IMG_YELLOW+"\" WIDTH="+socketOpenWidth+" HEIGHT=10 TITLE=\"Network Connect Time: " +socketOpenTime+" ms\"></TD>");
    // Each later segment is preceded by a 1-pixel black divider image. The TITLE on each segment
    // shows the phase name and its time in milliseconds on hover.
    if (requestTransmitWidth > 0) {
       out.append("<TD><IMG SRC=\""+IMG_BLACK +"\" WIDTH=1 HEIGHT=10></TD>");
       out.append("<TD><IMG SRC=\""+IMG_ORANGE+"\" WIDTH="+requestTransmitWidth+" HEIGHT=10 TITLE=\"Request Transmit Time: " +requestTransmitTime+" ms\"></TD>");
    }
    if (responseHeaderWaitWidth > 0) {
       out.append("<TD><IMG SRC=\""+IMG_BLACK +"\" WIDTH=1 HEIGHT=10></TD>");
       out.append("<TD><IMG SRC=\""+IMG_WHITE+"\" WIDTH="+responseHeaderWaitWidth+" HEIGHT=10 TITLE=\"Response Header Wait Time: " + responseHeaderWaitTime+" ms\"></TD>");
    }
    if (headerReceiveWidth > 0) {
       out.append("<TD><IMG SRC=\""+IMG_BLACK +"\" WIDTH=1 HEIGHT=10></TD>");
       out.append("<TD><IMG SRC=\""+IMG_VIOLET+"\" WIDTH="+headerReceiveWidth+" HEIGHT=10 TITLE=\"Response Header Receive Time: " + headerReceiveTime+" ms\"></TD>");
    }
    if (contentWaitWidth > 0) {
       out.append("<TD><IMG SRC=\""+IMG_BLACK +"\" WIDTH=1 HEIGHT=10></TD>");
       out.append("<TD><IMG SRC=\""+IMG_GREEN+"\" WIDTH="+contentWaitWidth+" HEIGHT=10 TITLE=\"Response Content Wait Time: " + contentWaitTime+" ms\"></TD>");
    }
    if (contentReceiveWidth > 0) {
       out.append("<TD><IMG SRC=\""+IMG_BLACK +"\" WIDTH=1 HEIGHT=10></TD>");
       out.append("<TD><IMG SRC=\""+IMG_BLUE+"\" WIDTH="+contentReceiveWidth+" HEIGHT=10 TITLE=\"Response Content Receive Time: " +contentReceiveTime+" ms\"></TD>");
    }
    out.append("</TR>");

    out.append("</TABLE>");
    out.append("</TD></TR>");
    out.append("</TABLE>");

    // The bar is returned as an HTML fragment that execute places in the first cell of the row
    // above Overall.
    return out.toString();
  }


}
