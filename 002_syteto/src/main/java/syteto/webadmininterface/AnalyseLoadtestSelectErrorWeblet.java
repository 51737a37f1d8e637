/*
 * Renders the error-snapshot page for one cached load test result, chosen by the "key" parameter.
 * The header is written first, then the cache is consulted; if nothing is found, only a message
 * and the footer follow. Otherwise a summary bar is printed, and a FailureInfoList is filled from
 * one data record or from all of them, optionally sorted by date, and written as HTML. When a
 * record and failure index end up selected, a script loads the detail weblet into the parent frame
 * named AnalyseLoadtestDisplayError. Request parameters are carried forward into every generated
 * link, and escapeHtml and escapeJs guard the HTML and script contexts.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.ZoneTime;

import java.io.IOException;
import java.util.Date;

public class AnalyseLoadtestSelectErrorWeblet implements HttpdWebletInterface {

  private static final String IMG_SMALL_DETAIL = "/syteto/webadmininterface/htdocs/smallDetails.gif";

  @Override
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {

    String key = request.getParameter("key");
    String backContext = request.getParameter("backContext");
    // Each of the three flags is true only when its parameter parses to exactly 1; any other value
    // leaves it false.
    boolean selectAll = request.getParameterAsInt("selectAll") == 1;
    boolean sortByDate = request.getParameterAsInt("sortByDate") == 1;
    int dataRecordIndex = request.getParameterAsInt("dataRecordIndex");
    boolean jumpToHash = request.getParameterAsInt("jumpToIndex") == 1;
    int failureInfoIndex = request.getParameterAsInt("failureInfoIndex");

    // uninitialized failure information
    FailureInfoList failureInfoList = new FailureInfoList(key);

    // write html page header
    htmlHeader(request, response, key, selectAll, dataRecordIndex);

    // get analyse loadtest result by key
    AnalyseLoadtestResultCacheItem analyseItem = AnalyseLoadtestResultCache.getItem(key);
    // An unknown or expired key ends the page early, but htmlFooter still closes BODY and HTML.
    if (analyseItem == null) {
      response.println("[no loadtest result details]");
      htmlFooter(response);
      return;
    }

    // get internal component data
    PerformanceData performanceData = analyseItem.getPerformanceData();
    // Fetched once here and passed to every add call below, so all entries of the list are built
    // with the same cluster setting.
    boolean clusterDataCollection = performanceData.isClusterDataCollection();
    PerformanceDataRecord[] dataRecord = performanceData.getPerformanceDataRecord();

    // Opens a one-row outer table; its first cell holds the summary, and a second cell is added
    // only in single-record mode.
    response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
    response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><B>Test:</B> " + escapeHtml(performanceData.getInfoText()) + "</TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Start Date:</B> " + ZoneTime.dateToShortString(new Date(performanceData.getStartDate()), false) + "</TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Users:</B> " + performanceData.getParallelUsers() + "</TD>");
    // Milliseconds are rounded to whole seconds before formatting, e.g. 90,600 ms becomes 90.6 and
    // then 91 seconds.
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Test Duration:</B> " + Lib.formatElapsedSeconds(Math.round(performanceData.getTestDurationMillis() / 1000F)) + " </TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>File:</B> " + escapeHtml(analyseItem.getShortUploadFilename()) + "</TD>");
    response.println("</TR></TABLE>");
    // In single-record mode a link back to the full list is offered; it keeps key, backContext and
    // sortByDate but drops dataRecordIndex so the next request lists everything.
    if (dataRecordIndex >= 0 && !selectAll) {
      String url = request.getRequestFile() + "?key=" + key + "&selectAll=1" + "&backContext=" + backContext;
      if (sortByDate) {
        url += "&sortByDate=1";
      }
      response.println("</TD><TD NOWRAP>&nbsp;&nbsp;&nbsp;<A HREF=\"" + escapeHtml(url) + "\"><B>Display all Errors</B></A>&nbsp;&nbsp;&nbsp;");
    }
    // Closes whichever cell is open, the summary cell or the link cell, and then the outer table.
    response.println("</TD></TR></TABLE>");
    response.println("<P>");


    // select failure list for data record
    if (dataRecordIndex >= 0 && !selectAll) {
      // dataRecordIndex is used directly as an array index, so it must be below dataRecord.length
      // or an exception is thrown.
      PerformanceDataRecord pdr = dataRecord[dataRecordIndex];
      failureInfoList.add(dataRecordIndex, pdr, pdr.getFailureInfo(), clusterDataCollection);
    } else {
      // Every record is added with its array position as its index, so indexes in the list match
      // positions in dataRecord.
      int dataRecordCount = dataRecord.length;
      for (int i = 0; i < dataRecordCount; i++) {
        PerformanceDataRecord pdr = dataRecord[i];
        failureInfoList.add(i, pdr, pdr.getFailureInfo(), clusterDataCollection);
      }
    }

    // sort by date
    if (sortByDate) {
      failureInfoList.sortByDate();
    }

    // select active dataRecordIndex and failureInfoIndex
    if (failureInfoList.select(dataRecordIndex, failureInfoIndex)) {
      dataRecordIndex  = failureInfoList.getSelectedDataRecordIndex();
      failureInfoIndex = failureInfoList.getSelectedFailureInfoIndex();
    }

    // write error list
    response.println(failureInfoList.getHtmlList(request, selectAll, sortByDate, backContext));


    // The detail frame is loaded only when both indexes are non-negative; otherwise no script is
    // written.
    if (dataRecordIndex >= 0 && failureInfoIndex >= 0) {
      // display selected failure
      String url = "/syteto/webadmininterface/AnalyseLoadtestDisplayErrorWeblet?key=" + key + "&dataRecordIndex=" + dataRecordIndex + "&failureInfoIndex=" + failureInfoIndex + "&backContext=" + backContext;
      if (selectAll) {
        url += "&selectAll=1";
      }
      if (sortByDate) {
        url += "&sortByDate=1";
      }
      // The previous and next contexts are appended only when the list supplies them, so the
      // detail page gets neither, one or both.
      String detailsContext = failureInfoList.getPrevDetailsContext();
      if (detailsContext != null) {
        url += "&prevDetailsContext=" + detailsContext;
      }
      detailsContext = failureInfoList.getNextDetailsContext();
      if (detailsContext != null) {
        url += "&nextDetailsContext=" + detailsContext;
      }

      // java script location.href
      response.println("<script type=\"text/javascript\">");
        response.println("<!--");
          // jump to detail info in error list
          if (jumpToHash) {
            // The anchor is built as d<record>f<failure>, e.g. record 3, failure 0 gives "#d3f0".
            response.println("window.location.href = \"#d" + dataRecordIndex + "f" + failureInfoIndex + "\";");
          }
          // display error details in AnalyseLoadtestDisplayError iFrame
          response.println("parent.AnalyseLoadtestDisplayError.location.href = \"" + escapeJs(url) + "\";");
        response.println("// -->");
      response.println("</script>");
    }

    // write html page footer
    htmlFooter(response);
  }


  /**
   * Builds the page head, the popup helper scripts and the title bar with Help, Export and either
   * Back or Close.
   */
  private void htmlHeader(HttpRequest request, HttpResponse response, String key, boolean selectAll, int dataRecordIndex) throws IOException {

    String backContext = request.getParameter("backContext");
    // execute concatenates backContext into URLs even when it is null, which produces the text
    // "null", so that text in any case is treated as absent here.
    if (backContext != null && backContext.equalsIgnoreCase("null")) {
      backContext = null;
    }
    String backContextDecoded = null;
    if (backContext != null) {
      // The decoded text is appended to the back link path below, so backContext must hold a
      // Base64 form of the query part for that link.
      backContextDecoded = new Base64Decoder(backContext, true).processString();
    }

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<TITLE>PRX: Load Test Result Detail - Error-Snapshots</TITLE>");
    response.println("<STYLE TYPE=\"text/css\">");
    response.println("<!--");
    response.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    response.println("//-->");
    response.println("</STYLE>");
    response.println("</HEAD>");
    // The BODY opening tag comes from SssiGetHtmlBody, which receives the link colours and the
    // request.
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
    response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      response.println("window.focus();");
      response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestError.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
      response.println("}");
      response.println("function PopupWindowClose() {");
        response.println("if (parent.opener && !parent.opener.closed) parent.opener.focus();");
        response.println("parent.window.close();");
        response.println("return false;");
      response.println("}");
      // The three arguments are placed into the export weblet URL without change, so the caller
      // must pass them already escaped.
      response.println("function PopupWindowExport(key, selectAll, dataRecordIndex) {");
        response.println("F = window.open(\"/syteto/webadmininterface/AnalyseLoadtestExportErrorWeblet?key=\" + key + \"&selectAll=\" + selectAll + \"&dataRecordIndex=\" + dataRecordIndex, \"ExportError\", \"width=820,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("// -->");
    response.println("</script>");

    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Load Test Result Detail - Error-Snapshots</B></FONT></TD>");

    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
    // key sits in a single-quoted script string inside a double-quoted attribute; it is escaped
    // for script first and for HTML second, because the browser decodes the attribute before it
    // runs the script.
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowExport('" + escapeHtml(escapeJs(key)) + "','" + selectAll + "','" + dataRecordIndex + "')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileCsvDataExport.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Export\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
    // The Back or Close choice is made twice, once for the icon row and once for the label row,
    // and both tests must stay identical so the columns line up.
    if (backContext != null) {
      response.println("<TD ALIGN=CENTER><A HREF=\"PopupAnalyseLoadtestDetailsWeblet" + escapeHtml(backContextDecoded) + "\" TARGET=\"_top\"><IMG SRC=\"/syteto/webadmininterface/htdocs/back.gif\" TITLE=\"Back to Statistics and Diagrams\" WIDTH=20 HEIGHT=14 BORDER=0></A></TD>");
    } else {
      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    }
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    // COLSPAN=6 matches the six cells of the icon and label rows, so adding a button means
    // changing this span too.
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Export</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
    if (backContext != null) {
      response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Back</FONT></TD>");
    } else {
      response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
    }
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD>");

    response.println("</TR></TABLE>");


    response.println("<HR SIZE=1>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
  }


  /**
   * Closes the BODY and HTML tags opened by htmlHeader; execute calls it on both of its exit
   * paths.
   */
  private void htmlFooter(HttpResponse response) {
    response.println("</BODY>");
    response.println("</HTML>");
  }


  /**
   * String.valueOf turns a null argument into the text "null". Example: a<b&"c" becomes
   * a&lt;b&amp;&quot;c&quot;.
   */
  private static String escapeHtml(String value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length() + 16);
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


  private static String escapeJs(String value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }


}
