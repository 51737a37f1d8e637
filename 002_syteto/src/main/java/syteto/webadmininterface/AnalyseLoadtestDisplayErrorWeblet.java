/*
 * Renders the HTML detail page for one recorded load test failure, chosen by a result cache key, a
 * data record index and a failure index. The request method reads those parameters and looks up
 * the cached result. It then writes, in order: a test summary bar, the back and previous/next
 * navigation, the error context table, the captured HTTP request header and body, the response
 * header and body with a search form, the error log and a per-step thread statistic. Private
 * helpers emit the shared HTML head with its help popup scripts, the closing tags, thread count
 * labels and attribute escaping. htmlHeader always runs first, and every normal return of the
 * request method ends with htmlFooter, including the early exits.
 */
package syteto.webadmininterface;

import com.velvino.xml.SmallXMLParser;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.HttpCgiParamHandler;
import syteto.generator.RequestDispositionBuffer;
import syteto.utils.Base64Decoder;
import syteto.utils.HttpRequestHeader;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.LogVector;
import syteto.utils.ParseUrlCgi;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.utils.ZoneTime;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

//===============================================================================================
//
// Servlet AnalyseLoadtestDisplayErrorWeblet
// displays the details of a single load test error
//
//===============================================================================================

   public class AnalyseLoadtestDisplayErrorWeblet implements HttpdWebletInterface {

//-----------------------------------------------------------------------------------------------
//

public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpProperties) throws Exception {

   // The head is written before any parameter check so that the early exits below still return a
   // complete page; each of those exits pairs it with htmlFooter.
   htmlHeader(httpRequest, httpResponse);

   String key 					    = httpRequest.getParameter("key");
   // Both indexes select into cached arrays: dataRecordIndex into the performance data records and
   // failureInfoIndex into that record's failure infos. Only negative values are rejected below;
   // an index past the end throws ArrayIndexOutOfBoundsException at the lookups further down.
   int dataRecordIndex 		    = httpRequest.getParameterAsInt("dataRecordIndex");
   int failureInfoIndex        = httpRequest.getParameterAsInt("failureInfoIndex");
   // backContext arrives Base64 encoded. The encoded form is passed on unchanged in links and
   // hidden fields, while the decoded form builds the back link.
   String backContext 			 = httpRequest.getParameter("backContext");
   // selectAll and sortByDate are true only for the value 1. They are carried into the
   // previous/next links and the search form, so the selection list keeps its mode.
   boolean selectAll 		    = httpRequest.getParameterAsInt("selectAll")==1;
   boolean sortByDate 		    = httpRequest.getParameterAsInt("sortByDate")==1;
   // prevDetailsContext and nextDetailsContext are Base64 encoded query fragments; when one is
   // absent, the matching navigation cell stays empty.
   String prevDetailsContext  = httpRequest.getParameter("prevDetailsContext");
   String nextDetailsContext  = httpRequest.getParameter("nextDetailsContext");
   String backContextDecoded  = null;

   // The literal text "null" is treated like a missing value, because links built by string
   // concatenation, such as the previous/next hrefs below, write "null" when backContext itself is
   // null.
   if (backContext!=null && !backContext.equalsIgnoreCase("null")) {
      backContextDecoded = (new Base64Decoder(backContext, true)).processString();
   }

   // Without a key and two non-negative indexes no failure can be located, so the page ends with a
   // placeholder message.
   if (key==null || dataRecordIndex<0 || failureInfoIndex<0) {
      httpResponse.println("[no error detail selected]");
      htmlFooter(httpResponse);
      return;
   }

   // A search string made only of blanks counts as no search; after this block searchString is
   // either null or trimmed, non-empty text.
   String searchString = httpRequest.getParameter("searchString");

   if (searchString!=null) {
      searchString = searchString.trim();
      if (searchString.length()==0) searchString = null;
   }

   // maxCount receives the match count of the response content search and is read at the end to
   // decide where the page scrolls. It stays 0 when the content is absent or not ASCII.
   int maxCount = 0;
   // searchFormActive is 1 only when the page was reached by submitting its own search form, which
   // writes that hidden field.
   boolean searchFormActive = httpRequest.getParameterAsInt("searchFormActive")==1;

   // A null item means the key is not in the result cache, so nothing can be shown.
   AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);

   if (item==null) {
      httpResponse.println("[no error detail available]");
      htmlFooter(httpResponse);
      return;
   }

   PerformanceData performanceData = item.getPerformanceData();
   PerformanceDataRecord[] performanceDataRecord = performanceData.getPerformanceDataRecord();

   // Neither lookup checks the upper bound of its index. getFailedUrl may return null, and every
   // later use of httpTestURL is guarded for that case.
   PerformanceDataRecord dataRecord = performanceDataRecord[dataRecordIndex];
   PerformanceDataRecordFailureInfo failureInfo = dataRecord.getFailureInfo()[failureInfoIndex];
   HttpTestURL httpTestURL = dataRecord.getFailedUrl(failureInfo);

   PerformanceDataRecord pdr = null;

   // search the page record the failed URL belongs to
   for (int ii=dataRecordIndex-1; ii>=0; ii--) {

      // Walking backwards from the record before the failed one, the first page break found is the
      // page that contains the URL. Example: for records 0 page, 1 URL and 2 URL with
      // dataRecordIndex 2, the loop checks 1, then 0, and picks record 0. With no earlier page
      // break, pdr stays null and the Page row is omitted.
      if (performanceDataRecord[ii].getDataType()==PerformanceDataRecord.TYPE_PAGE_BREAK) {
         pdr = performanceDataRecord[ii];
         break;
      }
   }

   // errorDescr fills the page title; without URL data it falls back to a fixed text.
   String errorDescr = (httpTestURL!=null) ? httpTestURL.getErrorTypeString() : "[no data]";

   // --- output html

   httpResponse.println("<A NAME=\"topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></A><BR>");
   // Outer layout table: the summary bar goes in the left cell, the back link in the right-aligned
   // cell, and a 4 pixel spacer forms the last column.
   httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0 WIDTH=100%><TR><TD>");
   httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
   httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");
   // Free texts in the summary bar are escaped with Lib.toHtmlText; the numeric values are printed
   // directly.
   httpResponse.println("<TD NOWRAP><B>Test:</B> "+Lib.toHtmlText(performanceData.getInfoText())+"</TD>");
   httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Start Date:</B> "+ZoneTime.dateToShortString(new Date(performanceData.getStartDate()), false)+"</TD>");
   httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Users:</B> "+performanceData.getParallelUsers()+"</TD>");
   // The duration is truncated to whole seconds before formatting, e.g. 125999 ms becomes 125
   // seconds.
   httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Test Duration:</B> "+Lib.formatElapsedSeconds((int)(performanceData.getTestDurationMillis()/1000L))+" </TD>");
   httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>File:</B> "+Lib.toHtmlText(item.getShortUploadFilename())+"</TD>");
   httpResponse.println("</TR></TABLE>");
   httpResponse.println("</TD></TR></TABLE>");
   httpResponse.println("</TD><TD ALIGN=RIGHT>");

   // The decoded back context is appended to the relative weblet name to rebuild the statistics
   // page URL, which opens in the top window and so leaves any frameset. Without a back context
   // the cell holds only a blank.
   if (backContextDecoded!=null) {
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      httpResponse.println("<TR><TD ALIGN=CENTER><A HREF=\""+toHtmlAttribute("PopupAnalyseLoadtestDetailsWeblet"+backContextDecoded)+"\" TARGET=\"_top\"><IMG SRC=\"/syteto/webadmininterface/htdocs/back.gif\" TITLE=\"Back to Statistics and Diagrams\" WIDTH=20 HEIGHT=14 BORDER=0></A></TD></TR>");
      httpResponse.println("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD></TR>");
      httpResponse.println("<TR><TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Back</FONT></TD></TR>");
      httpResponse.println("</TABLE>");
   }

   else {
      httpResponse.println("&nbsp;");
   }

   httpResponse.println("</TD><TD>");
   httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1>");
   httpResponse.println("</TD></TR></TABLE>");
   httpResponse.println("<P>");

   String prevDetailsHref = null;

   // The previous link points at the error selection weblet, carrying the key, the still encoded
   // backContext and the list flags. The decoded context is then appended as is, so it supplies
   // its own parameter separators. The finished URL is escaped once for use in an HREF attribute.
   if (prevDetailsContext!=null) {
      String prevDetailsContextDecoded = (new Base64Decoder(prevDetailsContext, true)).processString();
      prevDetailsHref = "/syteto/webadmininterface/AnalyseLoadtestSelectErrorWeblet"+
                 "?key="+key+
                 "&backContext="+backContext;

      if (selectAll)  prevDetailsHref+="&selectAll=1";
      if (sortByDate) prevDetailsHref+="&sortByDate=1";

      prevDetailsHref += prevDetailsContextDecoded;
      prevDetailsHref = toHtmlAttribute(prevDetailsHref);
   }

   String nextDetailsHref = null;

   // Built exactly like the previous link, but from the next context.
   if (nextDetailsContext!=null) {
      String nextDetailsContextDecoded = (new Base64Decoder(nextDetailsContext, true)).processString();

      nextDetailsHref = "/syteto/webadmininterface/AnalyseLoadtestSelectErrorWeblet"+
                 "?key="+key+
                 "&backContext="+backContext;

      if (selectAll)  nextDetailsHref+="&selectAll=1";
      if (sortByDate) nextDetailsHref+="&sortByDate=1";

      nextDetailsHref += nextDetailsContextDecoded;
      nextDetailsHref = toHtmlAttribute(nextDetailsHref);
   }

   httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
   httpResponse.print("<TD><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>");
   // The record index is shown zero-based, as in the thread statistic, and the failure index
   // one-based: dataRecordIndex 4 with failureInfoIndex 0 reads "URL [4], Error 1".
   httpResponse.print("URL ["+dataRecordIndex+"], Error "+(failureInfoIndex+1));
   httpResponse.print(": "+errorDescr);
   httpResponse.println("</B></FONT></TD>");
   httpResponse.println("<TD NOWRAP>");
   httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
   httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\"></TD>");
   // Calls PopupHelpErrorExplanation, which htmlHeader writes. The indexes are passed as quoted
   // strings and the key is attribute escaped.
   httpResponse.println("<TD NOWRAP>&nbsp;<B>Help</B>: <A HREF=\"javascript:PopupHelpErrorExplanation('"+toHtmlAttribute(key)+"','"+dataRecordIndex+"','"+failureInfoIndex+"')\"><B><FONT COLOR=\"RED\">Error Explanation</FONT></B></A></TD>");
   httpResponse.println("</TR></TABLE>");
   httpResponse.println("</TD>");

   // navigation

   httpResponse.println("<TD ALIGN=RIGHT><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
   httpResponse.println("<TR>");
   // These spacer images set the minimum widths of the previous and next columns to 65 and 45
   // pixels.
   httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=65 HEIGHT=1></TD>");
   httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=45 HEIGHT=1></TD>");
   httpResponse.println("</TR>");
   httpResponse.println("<TR>");

   // Both navigation links target the frame or window named AnalyseLoadtestSelectError, so the
   // selection weblet loads there. A missing link still emits an empty cell to keep both columns
   // in place.
   if (prevDetailsHref!=null) {
      httpResponse.print("<TD>");
      httpResponse.print("<A HREF=\""+prevDetailsHref+"\" TARGET=\"AnalyseLoadtestSelectError\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Previous Error\"></A>");
      httpResponse.print("&nbsp;<A HREF=\""+prevDetailsHref+"\" TARGET=\"AnalyseLoadtestSelectError\">previous</A>");
      httpResponse.println("</TD>");
   }

   else {
      httpResponse.println("<TD>&nbsp;</TD>");
   }

   if (nextDetailsHref!=null) {
      httpResponse.print("<TD ALIGN=RIGHT>");
      httpResponse.print("<A HREF=\""+nextDetailsHref+"\" TARGET=\"AnalyseLoadtestSelectError\">next</A>");
      httpResponse.print("&nbsp;<A HREF=\""+nextDetailsHref+"\" TARGET=\"AnalyseLoadtestSelectError\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Next Error\"></A>");
      httpResponse.println("</TD>");
   }

   else {
      httpResponse.println("<TD>&nbsp;</TD>");
   }

   httpResponse.println("</TR>");
   httpResponse.println("</TABLE></TD>");

   httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");
   httpResponse.println("</TR></TABLE>");

   // --- context: url and thread

   httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
   httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
   httpResponse.println("<TR BGCOLOR=\"#EEA9A9\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

   // The cluster member row appears only for tests collected across a cluster and names the agent
   // that recorded this failure.
   if (performanceData.isClusterDataCollection()) {
      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP>&nbsp;Cluster Member:&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(failureInfo.getExecAgentDescription())+"</B>"+
                  " ("+Lib.toHtmlText(failureInfo.getExecAgentIpAddress())+")&nbsp;</TD>");
      httpResponse.println("</TR>");
   }

   // The page row depends on the backward search above and is skipped when no page break precedes
   // the failed record.
   if (pdr!=null) {
      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP>&nbsp;Page:&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(pdr.getInfoText())+"</B>&nbsp;</TD>");
      httpResponse.println("</TR>");
   }

   // Error Date: calculate error time after startDate of test

   long millis = failureInfo.getFailureDate().getTime()-performanceData.getStartDate();

   // millis is the offset of the failure from the test start. It is rounded to whole seconds
   // before formatting, e.g. 90500 ms gives 90.5, which Math.round turns into 91.
   String afterStart = "(";
   afterStart += Lib.formatElapsedSeconds(Math.round(((float)millis)/1000F));
   afterStart += " after start date)";

   httpResponse.println("<TR>");
   httpResponse.println("<TD NOWRAP>&nbsp;Error Date:&nbsp;</TD>");
   // The absolute failure date and the offset from the start share one cell.
   httpResponse.println("<TD NOWRAP>&nbsp;"+ZoneTime.dateToShortString(failureInfo.getFailureDate(), false)+"&nbsp;&nbsp;&nbsp;"+afterStart+"&nbsp;</TD>");
   httpResponse.println("</TR>");

   // thread name

   httpResponse.println("<TR>");
   httpResponse.println("<TD NOWRAP>&nbsp;Current Thread:&nbsp;</TD>");
   httpResponse.println("<TD NOWRAP>&nbsp;"+failureInfo.getFailureThreadName()+"&nbsp;</TD>");
   httpResponse.println("</TR>");

   // URL

   httpResponse.println("<TR>");
   httpResponse.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
   httpResponse.print("<TD NOWRAP>&nbsp;URL&nbsp;</TD>");
   httpResponse.print("<TD NOWRAP>["+dataRecordIndex+"]&nbsp;</TD>");
   httpResponse.println("</TR></TABLE></TD>");

   String url = dataRecord.getInfoText();
   boolean realUrlAvailable = false;

   if (httpTestURL!=null) {

      HttpRequestHeader rhClass = httpTestURL.getRequestHeaderObject();

      if (rhClass!=null) {

         if (rhClass.getTargetPath()!=null) {

            StringBuffer stringBuffer = new StringBuffer(128);
            stringBuffer.append(rhClass.getHttpRequestMethod()+" ");
            stringBuffer.append("http");
            // The scheme is https only when the header object reports SSL; the port is always
            // written, even when it is the scheme default.
            if (rhClass.useSSL()) stringBuffer.append("s");
            stringBuffer.append("://");
            stringBuffer.append(rhClass.getTargetHost());
            stringBuffer.append(":");
            stringBuffer.append(rhClass.getTargetPort());
            stringBuffer.append(rhClass.getTargetPath());

            url = stringBuffer.toString();
            realUrlAvailable = true;
         }
      }
   }

   httpResponse.print("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(url)+"</B>");

   // A red star marks that the shown text is the record's info text and not the sent URL.
   if (!realUrlAvailable) {
      httpResponse.print("&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/redSmallStar.gif\" WIDTH=9 HEIGHT=8>");
   }

   if (httpTestURL!=null) {

      httpResponse.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");

      // The status is plain text unless the status type equals 10, in which case it becomes a link
      // to the status code help popup from htmlHeader. The text name of the status follows in
      // parentheses either way.
      String status = ""+httpTestURL.getStatus();

      if (httpTestURL.getStatusType()==10) {
         status = "<A HREF=\"javascript:PopupHelpHttpStatusCode('"+httpTestURL.getStatus()+"')\">"+httpTestURL.getStatus()+"</A>";
      }

      httpResponse.print("&nbsp;"+status+"&nbsp;("+HttpTestURL.httpStatusToString(httpTestURL.getStatus())+")");
   }

   httpResponse.println("&nbsp;</TD>");
   httpResponse.println("</TR>");

   // execution step

   if (httpTestURL!=null) {
      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP>&nbsp;URL Exec Step:&nbsp;</TD>");

      httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");
      httpResponse.println("<TD NOWRAP>&nbsp;"+HttpTestURL.executionStepToString(httpTestURL.getExecutionStep()).toLowerCase()+"&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupHelpUrlExecStep()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/helpSmall.gif\" WIDTH=23 HEIGHT=14 BORDER=0 TITLE=\"Help\"></A></TD>");
      httpResponse.println("</TR></TABLE></TD>");
      httpResponse.println("</TR>");
   }

   // error text

   String errorText = failureInfo.getErrorText();

   // The error text row links down to the errorLog anchor near the end of the page; without error
   // text the row is left out.
   if (errorText!=null) {

      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP>&nbsp;<A HREF=\"#errorLog\">Error Log</A>&nbsp;<A HREF=\"#errorLog\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueDown.gif\" WIDTH=10 HEIGHT=11 BORDER=0 TITLE=\"Error Log\"></A>&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(errorText)+"</B>&nbsp;</TD>");
      httpResponse.println("</TR>");
   }

   httpResponse.println("</TABLE></TD></TR>");
   httpResponse.println("</TABLE>");

   // Footnote for the star; it points to the first line of the request header table, which holds
   // the request line as sent.
   if (!realUrlAvailable) {
      httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
      httpResponse.print("&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/redSmallStar.gif\" WIDTH=9 HEIGHT=8>");
      httpResponse.print("&nbsp;real value: see first line of following HTTP Request Header<BR>");
   }

   httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
   httpResponse.println("<HR SIZE=1>");

   // Everything up to the matching else depends on captured URL data: request header, request
   // body, response header and response body. Without that data, a single placeholder line
   // replaces all four sections.
   if (httpTestURL!=null) {

      // This is set while the request header is listed, when a multipart form content type with a
      // boundary is found. A non-null value switches the body display to per-fragment mode.
      String requestMultipartBoundary = null;

      // RequestHeader

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
      httpResponse.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>HTTP Request Header</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
      httpResponse.println("</TR>");

      httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

      byte[] requestHeader = httpTestURL.getRequestHeader();

      if (requestHeader==null) {
         httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
         httpResponse.println("<TD NOWRAP>[no data available]</TD>");
         httpResponse.println("</TR>");
      }

      else {

         // StringTokenizer treats CR and LF each as a delimiter and skips empty tokens, so blank
         // lines disappear and numbering counts only non-empty lines. The bytes are decoded with
         // the platform default charset. The first line is printed in bold.
         StringTokenizer stringTokenizer = new StringTokenizer((new String(requestHeader)), "\r\n");
         int ii = 0;

         while(stringTokenizer.hasMoreTokens()) {

            httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ii+1)+"&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP>&nbsp;");
            if (ii==0) httpResponse.print("<B>");
            String line = stringTokenizer.nextToken();
            httpResponse.print(Lib.toHtmlText(line));
            if (ii==0) httpResponse.print("</B>");
            httpResponse.println("&nbsp;</TD>");
            httpResponse.println("</TR>");

            String lline = line.toLowerCase();

            // Matching uses a lower-case copy, while the boundary is cut from the original line to
            // keep its case. The content type must appear after position 10, past the header name.
            // Example: in "Content-Type: multipart/form-data; boundary=AbC", multipart starts at
            // 14, and the trimmed text after the "=" following "boundary" is "AbC".
            if (lline.startsWith("content-type") &&
                lline.indexOf("multipart/form-data")>10) {

               int boundaryPos = lline.indexOf("boundary");

               if (boundaryPos!=-1) {
                  requestMultipartBoundary = line.substring(lline.indexOf("=", boundaryPos)+1).trim();
               }
            }

            ii++;
         }
      }

      httpResponse.println("</TABLE></TD></TR>");
      httpResponse.println("</TABLE>");

      // RequestContent

      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

      byte[] requestContent = httpTestURL.getRequestContent();

      // A request without body bytes gets no content section at all.
      if (requestContent!=null) {

         httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
         httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
         httpResponse.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>HTTP Request Content</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
         httpResponse.println("</TR>");

         // There are three display modes: XML as numbered text lines, form parameters as name =
         // value pairs, or multipart fragments when the header listing found a boundary.
         if (requestMultipartBoundary==null) {

            // --- standard content

            if (httpTestURL.isXmlRequest()) {

               // The XML body is reformatted by SmallXMLParser and its text is split into numbered
               // lines; as with the header, the tokenizer skips empty lines.
               String xmlText = new String(requestContent);
               xmlText = (new SmallXMLParser(xmlText)).getXMLAsText();

               httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

               StringTokenizer stringTokenizer = new StringTokenizer(xmlText, "\r\n");
               int nrLine = 0;

               while(stringTokenizer.hasMoreTokens()) {
                  nrLine++;

                  String line = stringTokenizer.nextToken();

                  httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                  httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+nrLine+"&nbsp;</TD>");
                  httpResponse.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(line, true)+"&nbsp;</TD>");
                  httpResponse.println("</TR>");
               }

               httpResponse.println("</TABLE></TD></TR>");
            }

            else {

               httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

               // Any body that is neither XML nor multipart is parsed as CGI parameters. The name
               // and value vectors are read in parallel by index, so they must have the same
               // length.
               HttpCgiParamHandler httpCgiParamHandler = new HttpCgiParamHandler(new String(requestContent));

               Vector vName = httpCgiParamHandler.getParamNameVector();
               Vector vValue = httpCgiParamHandler.getParamValueVector();

               for (int ii=0; ii<vName.size(); ii++) {
                  String line = (String)vName.elementAt(ii)+" = "+(String)vValue.elementAt(ii);

                  httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                  httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ii+1)+"&nbsp;</TD>");
                  httpResponse.println("<TD NOWRAP>&nbsp;"+SssiGetDataRecordDetails.htmlToHtml(line, false)+"&nbsp;</TD>");
                  httpResponse.println("</TR>");
               }

               httpResponse.println("</TABLE></TD></TR>");
            }
         }

         else {

            // --- multipart content

            httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

            // RequestDispositionBuffer splits the multipart body into fragments. Fragments are
            // numbered one-based on screen, while the download link below uses the zero-based
            // index.
            Vector vFragment = (new RequestDispositionBuffer(requestContent)).getFragmentVector();
            // previousLine holds the last ASCII fragment seen, so a binary fragment can take its
            // type from a Content-Type line just before it; empty fragments leave it unchanged.
            String previousLine = null;

            for (int ii=0; ii<vFragment.size(); ii++) {

               byte[] fragment = (byte[])vFragment.elementAt(ii);

               // An empty fragment keeps its row and number with a blank cell, so numbering stays
               // continuous.
               if (fragment.length==0) {
                  httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                  httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ii+1)+"&nbsp;</TD>");
                  httpResponse.println("<TD>&nbsp;</TD>");
                  httpResponse.println("</TR>");
               }

               else if (Lib.isAsciiContent(fragment)) {
                  httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                  httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ii+1)+"&nbsp;</TD>");

                  String line = new String(fragment);
                  previousLine = line;

                  httpResponse.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(line)+"&nbsp;</TD>");
                  httpResponse.println("</TR>");
               }

               else {

                  // binary content
                  // get content type

                  String contentType = null;

                  // The header value is the second token when the line is split on space, colon
                  // and semicolon: "Content-Type: image/png" yields "image/png", which is
                  // upper-cased to "IMAGE/PNG". A header with no value leaves contentType null.
                  if (previousLine!=null && previousLine.toLowerCase().startsWith("content-type")) {
                     StringTokenizer stringTokenizer = new StringTokenizer(previousLine, " :;");
                     stringTokenizer.nextToken(); // skip the header name
                     if (stringTokenizer.hasMoreTokens()) contentType = stringTokenizer.nextToken().toUpperCase();
                  }

                  // The download link identifies the fragment by key, both indexes and the
                  // zero-based fragment number, and adds the content type when one was found.
                  String localRef = "/syteto/webadmininterface/AnalyseLoadtestDownloadRequestContentWeblet"+
                                    "?key="+key+
                                    "&dataRecordIndex="+dataRecordIndex+
                                    "&failureInfoIndex="+failureInfoIndex+
                                    "&multipartFragmentNr="+ii;

                  if (contentType!=null) {
                     localRef += "&contentType="+contentType;
                  }

                  httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                  httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ii+1)+"&nbsp;</TD>");

                  boolean imageDisplayed = false;

                  // Image fragments are requested with direct=1 and shown inline. Any other binary
                  // fragment, including one without a known type, becomes a download link with its
                  // byte count.
                  if (contentType!=null && contentType.startsWith("IMAGE")) {
                     localRef+="&direct=1";
                     httpResponse.println("<TD><IMG SRC=\""+toHtmlAttribute(localRef)+"\"></TD>");
                     imageDisplayed = true;
                  }

                  if (!imageDisplayed) {
                     httpResponse.print("<TD NOWRAP>&nbsp;<A HREF=\""+toHtmlAttribute(localRef)+"\"><B>[download binary data]</B></A>&nbsp;(");
                     if (contentType!=null) httpResponse.print(Lib.toHtmlText(contentType)+"&nbsp;");
                     httpResponse.print(""+Lib.formatInt(fragment.length)+" bytes)");
                     httpResponse.println("&nbsp;</TD>");
                  }

                  httpResponse.println("</TR>");
               }
            }

            httpResponse.println("</TABLE></TD></TR>");
         }

         httpResponse.println("</TABLE>");
      }

      // ResponseHeader

      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
      httpResponse.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>HTTP Response Header</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10></TD>");
      httpResponse.println("</TR>");

      httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

      // Response header lines come from a vector and are numbered one-based; as in the request
      // header, the first line is bold.
      Vector header = httpTestURL.getHeader();

      if (header==null) {
         httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
         httpResponse.println("<TD NOWRAP>[no data available]</TD>");
         httpResponse.println("</TR>");
      }

      else {

         for (int ii=0; ii<header.size(); ii++) {

            httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ii+1)+"&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP>&nbsp;");
            if (ii==0) httpResponse.print("<B>");

            String line = (String)header.elementAt(ii);
            httpResponse.print(Lib.toHtmlText(line));

            if (ii==0) httpResponse.print("</B>");
            httpResponse.println("&nbsp;</TD>");
            httpResponse.println("</TR>");
         }
      }

      httpResponse.println("</TABLE></TD></TR>");
      httpResponse.println("</TABLE>");

      // --- responseContent

      httpResponse.println("<A NAME=\"httpResponseContent\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6 BORDER=0></A><BR>");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      httpResponse.println("<TR BGCOLOR=\"#BBBBBB\"><TD NOWRAP>");

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#BBBBBB\">");
      httpResponse.print("<TD NOWRAP HEIGHT=20>");
      httpResponse.print("&nbsp;<B>HTTP Response Content</B>&nbsp;");
      httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
      // The byte count, the search form and the content links below all appear only when content
      // was captured.
      if (httpTestURL.hasContent()) httpResponse.print("&nbsp;("+httpTestURL.getContentLength()+" Bytes)&nbsp;");
      httpResponse.println("</TD>");

      if (httpTestURL.hasContent()) {

         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");

         // search form for the response content

         String defaultWebletContext = httpRequest.getRequestFile();
         String searchString2 = "";

         if (searchString!=null) {
            // searchString2 is the trimmed search text escaped for the double-quoted value
            // attribute, or empty when there is no search, so the field shows the last search.
            searchString2 = searchString.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
         }

         httpResponse.println("<TD NOWRAP>");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

         httpResponse.println("<form method=\"GET\" action=\""+toHtmlAttribute(defaultWebletContext)+"\">");
         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\""+toHtmlAttribute(key)+"\">");
         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"dataRecordIndex\" VALUE=\""+dataRecordIndex+"\">");
         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"failureInfoIndex\" VALUE=\""+failureInfoIndex+"\">");
         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"searchFormActive\" VALUE=\"1\">");

         // Optional state fields are written only when set, so a missing one stays missing after
         // the round trip.
         if (backContext!=null)                 httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"backContext\" VALUE=\""+toHtmlAttribute(backContext)+"\">");
         if (selectAll)                         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"selectAll\" VALUE=\"1\">");
         if (sortByDate)                        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"sortByDate\" VALUE=\"1\">");
         if (prevDetailsContext!=null)          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"prevDetailsContext\" VALUE=\""+toHtmlAttribute(prevDetailsContext)+"\">");
         if (nextDetailsContext!=null)          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"nextDetailsContext\" VALUE=\""+toHtmlAttribute(nextDetailsContext)+"\">");

         httpResponse.println("<TR><TD>");

         // search table

         httpResponse.println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" bgcolor=\"#BBBBBB\"><tr><td>");
         httpResponse.println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" bgcolor=\"#BBBBBB\"><tr><td>");
         httpResponse.println("<table width=\"150\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">");
         httpResponse.println("<tr>");
         httpResponse.println("<td bgcolor=\"#BBBBBB\"><div class=\"ctrCnt\"><input type=\"text\" size=\"20\" name=\"searchString\" maxlength=\"120\" value=\""+searchString2+"\" class=\"ctrCnt\"></div></TD>");
         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
         httpResponse.println("<TD bgcolor=\"#BBBBBB\"><div class=\"ctrCnt\"><INPUT TYPE=\"SUBMIT\" VALUE=\"search\" class=\"sub\" style=\"color:red; font-weight:bold\"></div></td>");
         httpResponse.println("</tr>");
         httpResponse.println("</table>");
         httpResponse.println("</td></tr></table></td></tr></table></TD></TR></form>");

         httpResponse.println("</TABLE>");
         httpResponse.println("</TD>");

         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");

         // The prefix check is case-sensitive against an upper-case name, like the image and flash
         // checks further down.
         String contentType = httpTestURL.getContentType();

         if (contentType!=null && contentType.startsWith("TEXT/HTML")) {
            String href = "/syteto/webadmininterface/AnalyseLoadtestDownloadContentWeblet"+
                          "?key="+key+
                          "&dataRecordIndex="+dataRecordIndex+
                          "&failureInfoIndex="+failureInfoIndex+"&direct=1";

            // The window name is the key and both indexes concatenated as text; e.g. key "k7" with
            // indexes 3 and 0 gives "k730". Each failure therefore opens its own browser window.
            httpResponse.println("<TD><A HREF=\""+toHtmlAttribute(href)+"\" TARGET=\""+toHtmlAttribute(key+dataRecordIndex+failureInfoIndex)+"\"><B>Display in Web Browser</B></A></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
         }

         // The plain download link has no direct flag and is offered for every captured content
         // type.
         String href = "/syteto/webadmininterface/AnalyseLoadtestDownloadContentWeblet"+
                       "?key="+key+
                       "&dataRecordIndex="+dataRecordIndex+
                       "&failureInfoIndex="+failureInfoIndex;

         httpResponse.println("<TD><A HREF=\""+toHtmlAttribute(href)+"\"><B>Download Content</B></A></TD>");
      }

      httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
      httpResponse.println("<TD><A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 TITLE=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\">top of page</A></TD>");
      httpResponse.println("</TR></TABLE>");

      httpResponse.println("</TD></TR>");

      // There are three outcomes: no content; binary content, shown inline only when it is an
      // image or Flash; or ASCII content listed with line numbers and search highlighting.
      if (!httpTestURL.hasContent()) {
         httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
         httpResponse.println("<TD NOWRAP>[no data available]</TD>");
         httpResponse.println("</TR>");
      }

      else if (!httpTestURL.isAsciiContent()) {

         // Check if response is image or flash

         httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
         
         boolean isImage 	 = false;
         boolean isFlash 	 = false;
         
         String responseContentType = httpTestURL.getContentType();
         
         // Detection order: an IMAGE type prefix, then SHOCKWAVE anywhere in the type, then a
         // request file ending in .swf when the URL parses. A null content type matches neither,
         // which gives the binary placeholder.
         if (responseContentType!=null) {
            
         	if (responseContentType.startsWith("IMAGE")) {
         		isImage = true;
         	}
            
            else if (responseContentType.indexOf("SHOCKWAVE")>=0) {
            	isFlash = true;
            }
            
            else {
            	
            	String file = httpTestURL.getRequestFile();
            	ParseUrlCgi parseUrlCgi = new ParseUrlCgi(file);
            	
            	if (parseUrlCgi.isValid()) {
            		if (parseUrlCgi.getFile().endsWith(".swf")) {
            			isFlash = true;
            		}
            	}
            }
         }

         if (!isImage && !isFlash) {
            httpResponse.println("<TD NOWRAP>[binary content data]</TD>");
         }

         else {

            // Inline display reuses the download weblet with direct=1. The URL is escaped once and
            // shared by the image tag, the object parameter and the script.
            String href = toHtmlAttribute("/syteto/webadmininterface/AnalyseLoadtestDownloadContentWeblet"+
                          "?key="+key+
                          "&dataRecordIndex="+dataRecordIndex+
                          "&failureInfoIndex="+failureInfoIndex+"&direct=1");

            if (isImage) {
               httpResponse.println("<TD NOWRAP><IMG SRC=\""+href+"\" BORDER=0></TD>");
            }

            if (isFlash) {
               
            	httpResponse.print("<TD NOWRAP>");
            	
            	// The object element with this class id serves browsers that use the ActiveX Flash
            	// control. The script adds an embed tag only where the navigator plugin list has a
            	// Shockwave Flash plugin whose description gives a major version of 4 or higher.
            	httpResponse.print("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\">\r\n"+
            	                   "<param name=\"movie\" value=\""+href+"\">\r\n"+
            			             "<param name=\"quality\" value=\"high\">\r\n"+
            	                   "</object>\r\n");
            	
            	// The version is parsed from one character before the first dot: a description
            	// "Shockwave Flash 9.0 r124" yields "9.0 r124", and parseInt gives 9.
            	httpResponse.print("<script language=JavaScript>\r\n"+
            	  		               "<!--\r\n"+
            	  		               "var plugin = (navigator.mimeTypes && navigator.mimeTypes[\"application/x-shockwave-flash\"]) ? navigator.mimeTypes[\"application/x-shockwave-flash\"].enabledPlugin : 0;\r\n"+
            	  		               "if (plugin && parseInt(plugin.description.substring(plugin.description.indexOf(\".\")-1)) >= 4 )\r\n"+
            	  		               "{\r\n"+
            	  		               "   document.write('<embed src=\""+href+"\" quality=high');\r\n"+
            	  		               "   document.write(' width=300 height=180');\r\n"+
            	  		               "   document.write(' type=\"application/x-shockwave-flash\" >');\r\n"+
            	  		               "}\r\n"+
            	  		               "//-->\r\n"+
            	  		               "</script>\r\n");
            	
            	httpResponse.println("</TD>");
            }
         }

         httpResponse.println("</TR>");
      }

      else {

         httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP>");

         Vector contentStringVector = httpTestURL.getContentStringVector();

         // HtmlSearchResult receives the raw lines and the search text, which may be null. Its
         // formatted lines are printed as returned, while matchLine and getMatchCount drive the
         // red line numbers and the final scroll.
         HtmlSearchResult htmlSearchResult = new HtmlSearchResult(contentStringVector, searchString);
         Vector formattedContentStringVector = htmlSearchResult.getFormattedResult();

         maxCount = htmlSearchResult.getMatchCount();

         // show lines and content

         httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
         httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
         // Line numbers and content sit in two separate cells with one BR per entry. The number
         // column counts raw lines and the content column prints formatted lines.
         httpResponse.print("<TD NOWRAP ALIGN=RIGHT>");

         for (int mm=0; mm<contentStringVector.size(); mm++) {

            httpResponse.print("&nbsp;");
            if (htmlSearchResult.matchLine(mm)) httpResponse.print("<B><FONT COLOR=\"RED\">");

            httpResponse.print(""+(mm+1));

            if (htmlSearchResult.matchLine(mm)) httpResponse.print("</B></FONT>");
            httpResponse.print("&nbsp;<BR>");
         }

         httpResponse.println("</TD>");
         httpResponse.print("<TD NOWRAP>");

         for (int nn=0; nn<formattedContentStringVector.size(); nn++) {

            String line = (String)formattedContentStringVector.elementAt(nn);
            httpResponse.print(line);
            httpResponse.println("<BR>");
         }

         httpResponse.println("</TD>");

         httpResponse.println("</TR>");
         httpResponse.println("</TABLE>");

         httpResponse.println("</TD></TR>");
      }

      httpResponse.println("</TABLE>");
   }

   else {
      httpResponse.println("&nbsp;<BR>[no URL data available]<BR>");
   }

   // --- errorLog

   httpResponse.println("<HR SIZE=1>");
   httpResponse.print("<A NAME=\"errorLog\"><B>Error Log :</B></A>");
   httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1>");
   httpResponse.println("<A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 TITLE=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\">top of page</A><BR>");

   // Log lines are escaped and wrapped in one PRE block, which opens before the first line and
   // closes after the last. An empty log vector prints nothing here, while a missing one prints
   // the placeholder.
   LogVector errorLogVector = failureInfo.getLogVector();

   if (errorLogVector!=null) {

      Vector log = errorLogVector.getLog();

      for (int ii=0; ii<log.size(); ii++) {

         if (ii==0) httpResponse.print("<PRE>");

         String line = (String)log.elementAt(ii);
         line = Lib.toHtmlText(line);
         httpResponse.print(line);

         if (ii<log.size()-1) httpResponse.println();
         else httpResponse.println("</PRE>");
      }
   }

   else {
      httpResponse.println("&nbsp;<BR>[no error log available]<BR>");
   }

   // The thread statistic needs both the per-record step counts and a non-negative count of
   // threads without a step; otherwise the section is left out.
   if (failureInfo.getThreadStepCounts()!=null && failureInfo.getNoStepCount()>=0) {

      // --- threadStep Info

      httpResponse.println("<HR SIZE=1>");
      String threadStatisticTitle = "Thread Statistic at Error Time";

      // For cluster tests the title names the agent whose member recorded these counts.
      if (performanceData.isClusterDataCollection()) {
         threadStatisticTitle += " - on Cluster Member '"+Lib.toHtmlText(failureInfo.getExecAgentDescription()+"'");
      }

      httpResponse.println("<B>"+threadStatisticTitle+":</B><BR>&nbsp;<BR>");

      // threadStepCounts is indexed like performanceDataRecord and like the failure's passed,
      // failed and average arrays, so those must be at least as long. noStepCount feeds the extra
      // inactive row.
      int[] threadStepCounts = failureInfo.getThreadStepCounts();
      int   noStepCount      = failureInfo.getNoStepCount();

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR BGCOLOR=\"#BBBBBB\"><TD NOWRAP>");
      httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
      httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
      httpResponse.println("<TD NOWARP COLSPAN=2>&nbsp;<B>Index</B>&nbsp;</TD>");
      httpResponse.println("<TD NOWARP>&nbsp;<B>Threads</B>&nbsp;</TD>");
      httpResponse.println("<TD NOWARP>&nbsp;<B>#&nbsp;Passed</B>&nbsp;</TD>");
      httpResponse.println("<TD NOWARP>&nbsp;<B>#&nbsp;Failed</B>&nbsp;</TD>");
      httpResponse.println("<TD NOWARP>&nbsp;<B>AV&nbsp;Time</B>&nbsp;</TD>");
      httpResponse.println("<TD NOWARP>&nbsp;<B>Thread&nbsp;Step</B>&nbsp;</TD>");
      httpResponse.println("</TR>");

      // The loop runs one step past the last record: indexes below the length print a record row,
      // and the final pass prints the inactive row, e.g. 3 records give rows 0 to 2 plus inactive.
      // The failed record's row, where xx equals dataRecordIndex, gets the error color.
      for (int xx=0; xx<threadStepCounts.length+1; xx++) {

         String tdBgColor = "#EEEEEE";
         if (xx==dataRecordIndex) tdBgColor = "#EEA9A9";
         httpResponse.print("<TR BGCOLOR=\""+tdBgColor+"\">");

         if (xx<threadStepCounts.length) {

            String pageUrlString = "";

            // Record types map to the label in the first column; an unknown type prints an
            // internal error marker instead of throwing.
            switch (performanceDataRecord[xx].getDataType()) {
               case PerformanceDataRecord.TYPE_NO_TYPE: {pageUrlString = "---";break;}
               case PerformanceDataRecord.TYPE_PAGE_BREAK: {pageUrlString = "Page";break;}
               case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: {pageUrlString = "URL";break;}
               default: {pageUrlString = "-- internal error --";break;}
            }

            // pageUrl type

            httpResponse.print("<TD NOWRAP>&nbsp;"+pageUrlString+"&nbsp;</TD>");

            // index

            String index = ""+xx;

            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;["+index+"]&nbsp;</TD>");

            // # threads

            httpResponse.print("<TD NOWRAP>&nbsp;<B>"+threadCountToString(threadStepCounts[xx])+"</B>&nbsp;</TD>");

            // # passed, failed

            String passedString = "";
            String failedString = "";
            String averageTime  = "---";

            // Passed and failed totals exist only for URL records; page breaks and untyped rows
            // leave those cells blank.
            if (performanceDataRecord[xx].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA) {
               passedString = ""+failureInfo.getTotalPassed()[xx];
               failedString = ""+failureInfo.getTotalFailed()[xx];
            }

            // A negative average time shows "---" instead of a value.
            if (failureInfo.getAverageTime()[xx]>=0) {
               averageTime = Lib.formatLong(failureInfo.getAverageTime()[xx])+" ms";
            }

            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+passedString+"&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+failedString+"&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+averageTime+"&nbsp;</TD>");

            // URL

            url = performanceDataRecord[xx].getInfoText();
            if (url==null) url = "[no data]";
            else url = Lib.toHtmlText(url);

            if (performanceDataRecord[xx].getDataType()==PerformanceDataRecord.TYPE_PAGE_BREAK ||
                xx==dataRecordIndex) {
               url = "<B>"+url+"</B>";
            }

            httpResponse.print("<TD NOWRAP>&nbsp;"+url+"&nbsp;</TD>");
         }

         // After the last record, a separator and the inactive row are written, with placeholders
         // in every column except the thread count.
         if (xx==threadStepCounts.length) {

            // no step == inactive

            httpResponse.println("</TR>");
            httpResponse.print("<TD COLSPAN=7><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD>");

            httpResponse.print("<TR BGCOLOR=\"#EEEEEE\">");
            httpResponse.print("<TD NOWRAP>&nbsp;<B>inactive</B>&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;[--]&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP>&nbsp;<B>"+threadCountToString(noStepCount)+"</B>&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;---&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;---&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;---&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP>&nbsp;---&nbsp;</TD>");
         }

         httpResponse.println("</TR>");
      }

      httpResponse.println("</TABLE>");
      httpResponse.println("</TD></TR></TABLE>");
   }

   httpResponse.println("<P>");
   httpResponse.println("<P>");
   httpResponse.println("<A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 TITLE=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\">top of page</A><BR>");

   // The page scrolls only after a search form submission: to the first match when the search
   // found any, otherwise to the response content anchor. A plain visit stays at the top.
   if (searchFormActive) {
      if (searchString!=null) {
         if (maxCount>0) {
            httpResponse.print(HtmlSearchResult.javaScriptJumpToFirstMatch());
         }
         else {
            httpResponse.print(HtmlSearchResult.javaScriptJumpToHrefTarget("#httpResponseContent"));
         }
      }
      else {
         httpResponse.print(HtmlSearchResult.javaScriptJumpToHrefTarget("#httpResponseContent"));
      }
   }

   htmlFooter(httpResponse);
}

//-----------------------------------------------------------------------------------------------
//

 private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {

   // Writes the document head with a Latin-1 charset, immediate expiry and the page styles, then
   // the output of SssiGetHtmlBody with the link colors.
   httpResponse.println("<HTML>");
   httpResponse.println("<HEAD>");
   httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
   httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
   httpResponse.println("<TITLE>PRX: Analyse Load Test Display Error (Frame)</TITLE>");
   httpResponse.println("<STYLE TYPE=\"text/css\">");
   httpResponse.println("<!--");
   httpResponse.println("body,p,a,ul,li,table,tr,td,form,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
   httpResponse.println("input { width:120px; font-size: 8pt; font-family: Arial, Helvetica; }");
   httpResponse.println(".ctrCnt { font-size: 8pt; font-family: Arial, Helvetica; }");
   httpResponse.println(".sub { width:60px; font-size: 8pt; font-family: Arial, Helvetica; }");
   httpResponse.println("//-->");
   httpResponse.println("</STYLE>");
   httpResponse.println("</HEAD>");
   httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

   // javascript
   
   httpResponse.println("<script type=\"text/javascript\">");
   httpResponse.println("<!--");
   
   httpResponse.println("function PopupHelpErrorExplanation(key, dataRecordIndex, failureInfoIndex) {");
   httpResponse.println("  F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestErrorExplanation.html?key=\" + key + \"&dataRecordIndex=\" + dataRecordIndex + \"&failureInfoIndex=\" + failureInfoIndex, \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
   httpResponse.println("}");
   
   httpResponse.println("function PopupHelpHttpStatusCode(statusCode) {");
   httpResponse.println("  F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestHttpStatusCodes.html?statusCode=\" + statusCode, \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
   httpResponse.println("}");
      
   httpResponse.println("function PopupHelpUrlExecStep() {");
   httpResponse.println("  F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestUrlExecStep.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
   httpResponse.println("}");
   
   httpResponse.println("// -->");
   httpResponse.println("</script>");
 }

//-----------------------------------------------------------------------------------------------
//

 private void htmlFooter(HttpResponse httpResponse) {

   // Closes the tags opened by htmlHeader.
   httpResponse.println("</BODY>");
   httpResponse.println("</HTML>");
 }

//-----------------------------------------------------------------------------------------------
//

 private String threadCountToString(int count) {

   // Labels a thread count: 0 gives "0" without a unit, 1 gives "1 Thread" and 5 gives "5
   // Threads".
   if (count==0) return "0";
   if (count==1) return "1 Thread";

   return ""+count+" Threads";
 }

//-----------------------------------------------------------------------------------------------
//

 private static String toHtmlAttribute(String value) {

   // Escapes text for a double- or single-quoted HTML attribute. The ampersand is replaced first
   // so the entities added later are not escaped again; e.g. a"b<c becomes a&quot;b&lt;c. Null
   // passes through, and string concatenation then prints "null".
   if (value==null) return null;

   return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
 }

//-----------------------------------------------------------------------------------------------
//

 }

//===============================================================================================
//
//===============================================================================================
