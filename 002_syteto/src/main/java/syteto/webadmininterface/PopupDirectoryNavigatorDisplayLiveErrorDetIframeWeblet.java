/*
 * Renders the detail page for one recorded failure of a load-test job as HTML, fetching the data
 * live from an exec agent. Query parameters select the agent, the job, the performance data record
 * and the failure within that record. The record and the job's performance snapshot are fetched
 * through one ExecAgentNetCmd. The page then prints, in order: an error summary, the HTTP request
 * header, the request content (form parameters or multipart fragments), the response header, the
 * response content with optional search highlighting, and the failure's error log. Links to the
 * companion request and download weblets reuse the same four identifying parameters, so those
 * weblets can locate the same failure again.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;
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
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.utils.ZoneTime;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Weblet run by the web server once per request; it declares no fields, so all state lives in
 * local variables of execute.
 */
public
class PopupDirectoryNavigatorDisplayLiveErrorDetIframeWeblet
      implements HttpdWebletInterface {

   //--------------------------------------------------------------------------
   public void execute(HttpRequest      httpReq,
                       HttpResponse     httpResp,
                       HttpdProperties  httpProperties)
                    throws Exception {

      // The file path arrives Base64-encoded, which keeps path separators and special characters
      // intact in the query string; Base64Decoder turns it back into plain text.
      String fName        = httpReq.getParameter("filePathB64");
      String filePath     = new Base64Decoder(fName, true).processString();
      // Stays -1 when the request has no execAgentId parameter; Long.valueOf throws
      // NumberFormatException for non-numeric text, which aborts the page before any output.
      long execAgentId = -1;
      {
         String execAgentIdStr = httpReq.getParameter("execAgentId");
         if(execAgentIdStr != null) {
            execAgentId = Long.valueOf(execAgentIdStr);
         }
      }

      // jobId, together with dataRecordIndex and failureInfoIndex below, is read as an int and
      // passed unchanged to the exec agent and into every link on the page.
      int jobId           = httpReq.getParameterAsInt("jobId");
      String programParamsB64 = httpReq.getParameterString("programParamsB64");
      // Program parameters are sent Base64-encoded like filePath and decoded the same way.
      String programParams    = new Base64Decoder(programParamsB64, true).processString();

      // determine the program name
      File program         = new File(filePath);
      String programName   = program.getName();
      // For a zip file, the class name read from the archive replaces the file name. Either way,
      // the step below strips the last six characters, so "LoadTest.class" (14 characters) becomes
      // "LoadTest". A name shorter than six characters would make substring throw.
      if(PopupDirectoryNavigatorMime.isZipFile(programName)) {
         PopupDirectoryNavigatorMimeZippedLoadTestProgram zipFile = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(program);
         programName = zipFile.getClassName();
      }
      // cut off the six-character file extension
      programName = programName.substring(0, programName.length() - 6);


      // dataRecordIndex selects the record within the job, and failureInfoIndex selects the
      // failure within that record's failure array. An out-of-range failure index throws at the
      // array access further down.
      int dataRecordIndex  = httpReq.getParameterAsInt("dataRecordIndex");
      int failureInfoIndex = httpReq.getParameterAsInt("failureInfoIndex");
      // A search string that is blank after trimming is turned into null, so HtmlSearchResult sees
      // null for "no search" instead of an empty pattern.
      String searchString  = httpReq.getParameter("searchString");
      if(searchString != null) {
         searchString = searchString.trim();
         if(searchString.length() == 0) {
            searchString = null;
         }
      }
      boolean searchFormActive = (httpReq.getParameterAsInt("searchFormActive") == 1);

      // -----------------------------------------------------------
      // output the html page header
      // -----------------------------------------------------------
      httpResp.println("<HTML>");
      httpResp.println("<HEAD>");
      // The page is declared iso-8859-1. EXPIRES 0 asks the browser not to cache it, because the
      // data is fetched live on every call.
      httpResp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      httpResp.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      httpResp.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      httpResp.println("</HEAD>");
      // The BODY tag comes from SssiGetHtmlBody, which combines these margin and link-color
      // attributes with data from the request.
      httpResp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ",
                                                httpReq));

      httpResp.println("<script type=\"text/javascript\">");
      httpResp.println("<!--");

      // java script function to popup a window to explain the error type
      httpResp.println("function PopupHelpErrorExplanation(execAgentId, jobId, dataRecordIndex, failureInfoIndex) {");
      // The help popup receives the same four identifiers as a query string, so the help page can
      // address the same failure; the link in the "Error Type" row calls this function.
      httpResp.println("  F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestErrorExplanation.html?execAgentId=\" + execAgentId + \"&jobId=\" + jobId + \"&dataRecordIndex=\" + dataRecordIndex + \"&failureInfoIndex=\" + failureInfoIndex, \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      httpResp.println("}");
      httpResp.println("// -->");
      httpResp.println("</script>");


      // -----------------------------------------------------------
      // get the performance data record for the current job
      // from the exec agent
      // -----------------------------------------------------------
      ExecAgentConnectDataItem execAgent = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
      // One connection object serves both agent queries below: the selected data record and the
      // job performance snapshot.
      ExecAgentNetCmd netCmd = new ExecAgentNetCmd(execAgent);
      // The same index is passed as both start and end of the range, so only one record is
      // requested; element 0 of the result is used.
      PerformanceDataRecord[] perfRecords = netCmd.getSelectedDataRecords(jobId,
                                                                          dataRecordIndex,
                                                                          dataRecordIndex);

      // If the agent returns no record, a "[No Data]" placeholder is printed and the method
      // returns early, closing the BODY and HTML tags opened above.
      if(perfRecords == null) {
         httpResp.println("<B>[No Data]</B>");
         httpResp.println("</BODY>");
         httpResp.println("</HTML>");
         return;
      }

      PerformanceDataRecord perfRecord = perfRecords[0];
      // The chosen failure is taken from the record's failure array by index, with no range check.
      PerformanceDataRecordFailureInfo failureInfo = perfRecord.getFailureInfo()[failureInfoIndex];
      // url may be null; every URL-dependent section below checks it, and the page falls back to
      // "[no URL data available]" when it is.
      HttpTestURL url = perfRecord.getFailedUrl(failureInfo);

      // The snapshot supplies only the test start date, which is used to show how long after the
      // start the error happened; without it the page ends with "[No Data]".
      ExecAgentPerformanceData performanceSnapshot = netCmd.getJobPerformanceSnapshot(jobId);
      if(performanceSnapshot == null) {
         httpResp.println("<B>[No Data]</B>");
         httpResp.println("</BODY>");
         httpResp.println("</HTML>");
         return;
      }
      long testStartDate = performanceSnapshot.getTestStartDate();

      // -----------------------------------------------------------
      // output the html body header
      // -----------------------------------------------------------

      httpResp.println("<A NAME=\"topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></A><BR>");

      httpResp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      httpResp.println("<TR BGCOLOR=\"#EEA9A9\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

        // output the date the error occured
        long errorOfsMsec = (failureInfo.getFailureDate().getTime() - testStartDate);
        httpResp.println("<TR>");
           httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;Error Date:&nbsp;</TD>");
           // The offset is rounded to whole seconds: 90499 ms becomes 90.499 and rounds to 90,
           // while 90500 ms rounds to 91. The result is then formatted as elapsed time.
           httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                          ZoneTime.dateToShortString(failureInfo.getFailureDate(), false) +
                          "&nbsp;&nbsp;&nbsp;(" + Lib.formatElapsedSeconds(Math.round(errorOfsMsec / 1000f)) + " after start date)" + "&nbsp;</TD>");
        httpResp.println("</TR>");

        // The record's info text is the fallback label. It is replaced by a reconstructed request
        // line only when a request header with a target path exists.
        String errorURL = perfRecord.getInfoText();
        boolean addHttpProtocol = false;
        if(url != null) {
           HttpRequestHeader reqHeader = url.getRequestHeaderObject();
           if(reqHeader != null && reqHeader.getTargetPath() != null) {
              StringBuffer sb = new StringBuffer(128);
              sb.append(reqHeader.getHttpRequestMethod() + " ");
              sb.append("http");
              if(reqHeader.useSSL()) {
                 sb.append("s");
              }
              sb.append("://");
              sb.append(reqHeader.getTargetHost());
              sb.append(":");
              sb.append(reqHeader.getTargetPort());
              sb.append(reqHeader.getTargetPath());
              errorURL = sb.toString();
              addHttpProtocol = true;
           }
        }

        // output the error URL and the HTTP status code
        httpResp.println("<TR>");
           // The record index is shown as passed in, while the failure number is shown 1-based:
           // failureInfoIndex 0 appears as "Err 1".
           httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;URL&nbsp;[" + dataRecordIndex + "]&nbsp;/&nbsp;Err&nbsp;" + (failureInfoIndex+1) + ":&nbsp;</TD>");
           httpResp.print("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>" +
                          Lib.toHtmlText(errorURL) +
                          "</B>");
           if(url != null) {
              httpResp.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
              httpResp.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
              // The numeric HTTP status is followed by its text form from HttpTestURL.
              httpResp.print("&nbsp;" + url.getStatus() + "&nbsp;(" +
                             HttpTestURL.httpStatusToString(url.getStatus()) +
                             ")");
           }
           httpResp.println("&nbsp;</TD>");
        httpResp.println("</TR>");

        // output the current HTTP execution step
        if(url != null) {
           httpResp.println("<TR>");
              httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;URL Exec Step:&nbsp;</TD>");
              httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                               HttpTestURL.executionStepToString(url.getExecutionStep()).toLowerCase() +
                               "&nbsp;</TD>");
           httpResp.println("</TR>");
        }

        // output the link to the error log
        if(failureInfo.getErrorText() != null) {
           httpResp.println("<TR>");
              // Both links jump to the "errorLog" anchor printed near the end of the page.
              httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<A HREF=\"#errorLog\" CLASS=\"smallFormText\">Error Log</A>&nbsp;<A HREF=\"#errorLog\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueDown.gif\" WIDTH=10 HEIGHT=11 BORDER=0 TITLE=\"Error Log\"></A>&nbsp;</TD>");
              httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>" +
                               Lib.toHtmlText(failureInfo.getErrorText()) +
                               "</B>&nbsp;</TD>");
           httpResp.println("</TR>");
        }

      httpResp.println("</TABLE></TD></TR>");
      httpResp.println("</TABLE>");

      // output the link to the error explanation
      httpResp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
      httpResp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;&nbsp;<B>Error Type:</B>&nbsp;</TD>");
         httpResp.println("<TD NOWRAP CLASS=\"smallFormText\"><B><FONT COLOR=RED>" +
                          (url != null ? url.getErrorTypeString() : "") +
                          "</FONT></B>&nbsp;</TD>");
         httpResp.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\"></TD>");
         // Calls the PopupHelpErrorExplanation script defined in the page head. Each identifier is
         // inserted as a quoted JavaScript string argument.
         httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Help</B>: <A CLASS=\"smallFormText\" HREF=\"javascript:PopupHelpErrorExplanation('" + execAgentId + "','" + jobId + "','" + dataRecordIndex + "','" + failureInfoIndex + "')\"><B>Error Explanation</B></A></TD>");
      httpResp.println("</TR></TABLE>");

      // -----------------------------------------------------------
      // output the "HTTP request header" table
      // -----------------------------------------------------------
      if(url != null) {
         // output an empty line
         httpResp.println("&nbsp;<BR>");

         // prepare a search-string (for multipart form data requests)
         String multipartBoundary = null;

         // output the header of the http request header table
         httpResp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
         httpResp.println("<TR BGCOLOR=\"#BBBBBB\">");
            httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>HTTP Request Header</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
         httpResp.println("</TR>");

         // printout each line of the request header
         httpResp.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
         {
            // The raw request header is split on CR and LF. StringTokenizer treats each character
            // as a separate delimiter, so CRLF pairs and blank lines produce no empty tokens. new
            // String decodes the bytes with the platform default charset.
            byte[] reqHeaderBytes = url.getRequestHeader();
            if(reqHeaderBytes == null) {
               httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
               httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">[no data available]</TD>");
               httpResp.println("</TR>");
            } else {
               StringTokenizer reqHeaderTokens = new StringTokenizer(new String(reqHeaderBytes), "\r\n");
               int tokenNr = 0;
               while(reqHeaderTokens.hasMoreTokens()) {
                  httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
                  // Rows are numbered from 1. The first line, the request line, is printed in
                  // bold.
                  httpResp.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + (tokenNr + 1) + "&nbsp;</TD>");
                  httpResp.print("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;");
                     if(tokenNr == 0) {
                        httpResp.print("<B>");
                     }
                  String headLine = reqHeaderTokens.nextToken();
                  httpResp.print(Lib.toHtmlText(headLine));
                     if(tokenNr == 0) {
                        httpResp.print("</B>");
                     }
                  httpResp.println("&nbsp;</TD>");
                  httpResp.println("</TR>");
                  String tmpHeaderLine = headLine.toLowerCase();
                  // Detects a multipart form request. For "content-type: multipart/form-data;
                  // boundary=abc", "multipart/form-data" is found at index 14, which is greater
                  // than 10. The boundary is the text after the first "=" following "boundary",
                  // cut from the original-case line because boundaries are case-sensitive. A later
                  // matching line would overwrite the value. Below, only whether it is null is
                  // used, to choose how the body is shown.
                  if(tmpHeaderLine.startsWith("content-type") &&
                     tmpHeaderLine.indexOf("multipart/form-data") > 10) {
                     int multipartBoundaryIndex = tmpHeaderLine.indexOf("boundary");
                     if(multipartBoundaryIndex != -1) {
                        // multipart boundary found, extract it
                        multipartBoundary =
                           headLine.substring(tmpHeaderLine.indexOf("=", multipartBoundaryIndex) + 1).trim();
                     }
                  }
                  tokenNr++;
               }
            }
         }
         httpResp.println("</TABLE></TD></TR>");
         httpResp.println("</TABLE>");

         // output an empty seperator line between the two tables "http request header" and "http request content"
         httpResp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");

         // -----------------------------------------------------------
         // output the "HTTP request content" table
         // -----------------------------------------------------------
         byte[] requestContentBytes = url.getRequestContent();
         // The request content table, and its trailing spacer, appear only when the request
         // carried a body.
         if(requestContentBytes != null) {
            // output the header of the http request content table
            httpResp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
            httpResp.println("<TR BGCOLOR=\"#BBBBBB\">");
               httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>HTTP Request Content</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
            httpResp.println("</TR>");

            // output the http-url parameters for non-multipart request messages
            if(multipartBoundary == null) {
               httpResp.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
               {
                  HttpCgiParamHandler cgiParamHandler = new HttpCgiParamHandler(new String(requestContentBytes));
                  Vector pNameVector  = cgiParamHandler.getParamNameVector();
                  Vector pValueVector = cgiParamHandler.getParamValueVector();
                  for(int paramNr = 0; paramNr < pNameVector.size(); paramNr++) {
                     String paramStr = (String)pNameVector.elementAt(paramNr) +
                                       " = " + (String)pValueVector.elementAt(paramNr);
                     httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
                     httpResp.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + (paramNr + 1) + "&nbsp;</TD>");
                     // Each "name = value" pair is passed through
                     // SssiGetDataRecordDetails.htmlToHtml before output, not through
                     // Lib.toHtmlText.
                     httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                                      SssiGetDataRecordDetails.htmlToHtml(paramStr, false) +
                                      "&nbsp;</TD>");
                     httpResp.println("</TR>");
                  }
               }
               httpResp.println("</TABLE></TD></TR>");
            } else {
               // output the multipart messagebody
               httpResp.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
               {
                  // RequestDispositionBuffer splits the multipart body into fragments, each a byte
                  // array. Rows are numbered by the fragment's position, and that 0-based position
                  // is also what the request weblet link passes as multipartFragmentNr.
                  Vector fragmentVector  = new RequestDispositionBuffer(requestContentBytes).getFragmentVector();
                  // Remembers the most recent text fragment, so that a following binary fragment
                  // can take its content type from the part header printed just before it.
                  String lastLineReadStr = null;

                  for(int fragmentNr = 0; fragmentNr < fragmentVector.size(); fragmentNr++) {
                     byte[] rowBytes = (byte[])(byte[])fragmentVector.elementAt(fragmentNr);
                     // An empty fragment gets a numbered blank row, and continue skips the
                     // text/binary check.
                     if(rowBytes.length == 0) {
                        // we have an empty fragment
                        httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
                        httpResp.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (fragmentNr + 1) + "&nbsp;</TD>");
                        httpResp.println("<TD>&nbsp;</TD>");
                        httpResp.println("</TR>");
                        continue;
                     }

                     // rowType is 1 for text and 3 for binary; no other value is ever assigned.
                     int rowType = 0;

                     // check if the fragment is an ascii line
                     if(Lib.isAsciiContent(rowBytes)) {
                        rowType = 1;
                     } else {
                        // binary content (image file, postscript, etc...).
                        // Output an <A> link around it for downloading
                        rowType = 3;
                     }

                     if(rowType == 1) {
                        // output the ascii fragment as a text line
                        httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
                        httpResp.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (fragmentNr + 1) + "&nbsp;</TD>");
                        lastLineReadStr = new String(rowBytes);
                        httpResp.println("<TD NOWRAP>&nbsp;" +
                                         Lib.toHtmlText(lastLineReadStr) +
                                         "&nbsp;</TD>");
                        httpResp.println("</TR>");

                     } else if(rowType == 3) {
                        // binary content (image file, postscript, etc...).
                        // Output an <A> link around it for downloading

                        // get content-type from the last line read and pass it to the request weblet
                        String partContentType = null;
                        // The content type is taken only when the last text line is a Content-Type
                        // header. Tokenizing "Content-Type: image/png" on space, colon and
                        // semicolon yields "Content-Type" and then "image/png", which is
                        // upper-cased to "IMAGE/PNG".
                        if(lastLineReadStr != null && lastLineReadStr.toLowerCase().startsWith("content-type")) {
                           StringTokenizer st = new StringTokenizer(lastLineReadStr, " :;");
                           st.nextToken();
                           if(st.hasMoreTokens()) {
                              partContentType = st.nextToken().toUpperCase();
                           }
                        }

                        // The request weblet finds the fragment from the four identifiers plus the
                        // fragment position; the content type is appended only when known.
                        String urlRequestText = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetRequestWeblet" +
                                                "?execAgentId="        + execAgentId +
                                                "&jobId="              + jobId +
                                                "&dataRecordIndex="    + dataRecordIndex +
                                                "&failureInfoIndex="   + failureInfoIndex +
                                                "&multipartFragmentNr=" + fragmentNr;
                        if(partContentType != null) {
                           urlRequestText += "&contentType=" + partContentType;
                        }

                        httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
                        httpResp.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (fragmentNr + 1) + "&nbsp;</TD>");
                        // Image parts get direct=1 and are shown inline through an IMG tag. All
                        // other binary parts get a download link with the type, when known, and
                        // the byte count.
                        if(partContentType != null && partContentType.startsWith("IMAGE")) {
                           urlRequestText += "&direct=1";
                           httpResp.println("<TD><IMG SRC=\"" + urlRequestText + "\"></TD>");
                        } else {
                           // output a link for downloading the binary data
                           httpResp.print("<TD NOWRAP>&nbsp;" +
                                          "<A HREF=\"" + urlRequestText + "\"><B>[download binary data]</B></A>&nbsp;(");
                           if(partContentType != null) {
                              httpResp.print(Lib.toHtmlText(partContentType) + "&nbsp;");
                           }

                           httpResp.print("" + Lib.formatInt(rowBytes.length) + " bytes)");
                           httpResp.println("&nbsp;</TD>");
                        }
                        httpResp.println("</TR>");
                     }
                  }
               }
               httpResp.println("</TABLE></TD></TR>");
            }
            httpResp.println("</TABLE>");

            // output an empty seperator line between the two tables "http request content" and "http response header"
            httpResp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
         }
         // -----------------------------------------------------------
         // output the "HTTP response header" table
         // -----------------------------------------------------------
         // output the header of the http response header table
         httpResp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
         httpResp.println("<TR BGCOLOR=\"#BBBBBB\">");
            httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>HTTP Response Header</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10></TD>");
         httpResp.println("</TR>");

         // printout each line of the response header
         httpResp.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
         {
            // The response header is a vector of strings, printed one per row with the first line,
            // the status line, in bold, like the request header.
            Vector responseHeader = url.getHeader();
            if(responseHeader == null) {
               httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
               httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">[no data available]</TD>");
               httpResp.println("</TR>");
            } else {
               for(int hedNr = 0; hedNr < responseHeader.size(); hedNr++) {
                  httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
                  httpResp.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + (hedNr + 1) + "&nbsp;</TD>");
                  httpResp.print("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;");
                     if(hedNr == 0) {
                        httpResp.print("<B>");
                     }
                  httpResp.print(Lib.toHtmlText((String)responseHeader.elementAt(hedNr)));
                     if(hedNr == 0) {
                        httpResp.print("</B>");
                     }
                  httpResp.println("&nbsp;</TD>");
                  httpResp.println("</TR>");
               }
            }
         }
         httpResp.println("</TABLE></TD></TR>");
         httpResp.println("</TABLE>");
         // This anchor marks the start of the response content section.
         httpResp.println("<A NAME=\"httpResponseContent\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></A><BR>");

         // ---------------------------------------------------------
         // output the "HTTP response content" table
         // ---------------------------------------------------------
         httpResp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
         httpResp.println("<TR BGCOLOR=\"#BBBBBB\"><TD NOWRAP>");
            // get the download link
            String uLink = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetDownloadWeblet" +
                           "?execAgentId="     + execAgentId +
                           "&jobId="           + jobId +
                           "&dataRecordIndex=" + dataRecordIndex +
                           "&failureInfoIndex="+ failureInfoIndex;

            // uLink addresses the download weblet with the same four identifiers; the links in
            // this row are built from it.
            httpResp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#BBBBBB\">");
            httpResp.print("<TD NOWRAP CLASS=\"smallFormText\">");
               httpResp.print("&nbsp;<B>HTTP Response Content</B>&nbsp;");
               httpResp.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
               if(url.hasContent()) {
                  httpResp.print("&nbsp;(" + url.getContentLength() + " Bytes)&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
               }
            httpResp.println("</TD>");

               // The match is case-sensitive against the upper-case prefix "TEXT/HTML". Only such
               // content gets the "Display in Web Browser" link, which adds direct=1.
               String contentType = url.getContentType();
               if((contentType != null)
                  &&
                  contentType.startsWith("TEXT/HTML")) {
                  // output display in web browser button
                  String uLinkDirect = uLink + "&direct=1";
                  // The window target is built from the identifiers, for example "3-12-5-0".
                  // Repeated clicks for the same failure therefore reuse one browser window.
                  httpResp.println("<TD CLASS=\"smallFormText\"><A HREF=\"" +
                                      uLinkDirect + "\" TARGET=\"" +
                                      execAgentId +
                                      "-" + jobId +
                                      "-" + dataRecordIndex +
                                      "-" + failureInfoIndex +
                                      "\" CLASS=\"smallFormText\"><B>Display in Web Browser</B></A>" +
                                      "</TD>");
                  httpResp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
               }

               // output the download button (the target attribute creates a new
               // download window on every request!)
               httpResp.println("<TD CLASS=\"smallFormText\">&nbsp;<A HREF=\"" +
                                   uLink + "\" TARGET=\"s" +
                                   System.currentTimeMillis() + // use a different target
                                   "\" CLASS=\"smallFormText\"><B>Download</B></A>&nbsp;</TD>");

            httpResp.println("</TR></TABLE>");

         httpResp.println("</TD></TR>");

         // output the response content
         if(!url.hasContent()) {
            // Without response content a placeholder row is shown; the two other branches handle
            // binary content and text content.
            httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
            httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">[no data available]</TD>");
            httpResp.println("</TR>");
         } else if(!url.isAsciiContent()){
            // output the image content
            if(nullToBlank(url.getContentType()).startsWith("IMAGE")) {
               // Binary content whose type starts with "IMAGE" is shown inline through the
               // download weblet with direct=1. nullToBlank lets startsWith run on a missing
               // content type.
               String imageLink = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetDownloadWeblet" +
                           "?execAgentId="     + execAgentId +
                           "&jobId="           + jobId +
                           "&dataRecordIndex=" + dataRecordIndex +
                           "&failureInfoIndex="+ failureInfoIndex +
                           "&direct=1";
               httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
               httpResp.println("<TD NOWRAP><TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD><IMG SRC=\"" + imageLink + "\"></TD></TR></TABLE></TD>");
               httpResp.println("</TR>");
            } else {
               // Binary content of any other type is not displayed; only a marker row appears.
               httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
               httpResp.println("<TD NOWRAP CLASS=\"smallFormText\">[binary content data]</TD>");
               httpResp.println("</TR>");
            }
         } else {
            // Text content is shown as two cells: one for line numbers and one for the formatted
            // lines, with search matches marked.
            httpResp.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP>");

            // output the content as html text
            Vector lineVector = url.getContentStringVector();

            // search for matches in the text
            HtmlSearchResult searchResult = new HtmlSearchResult(lineVector, searchString);
            // HtmlSearchResult formats the lines and records which lines match searchString. Its
            // formatted lines are printed below without further escaping.
            Vector result = searchResult.getFormattedResult();
            int matchedLines = searchResult.getMatchCount();

            httpResp.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
            // output line numbers first
            httpResp.println("<TR BGCOLOR=\"#EEEEEE\">");
            httpResp.print("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">");
            // All line numbers go into one cell, separated by BR. They line up with the text cell
            // only while result holds one entry per entry of lineVector and no line wraps, which
            // NOWRAP prevents.
            for(int n = 0; n < lineVector.size(); n++) {
               httpResp.print("&nbsp;");
               // The numbers of lines that match the search are printed red and bold.
               if(searchResult.matchLine(n)) {
                  httpResp.print("<B><FONT COLOR=\"RED\">");
               }

               httpResp.print("" + ((n+1)));

               if(searchResult.matchLine(n)) {
                  httpResp.print("</B></FONT>");
               }
               httpResp.print("&nbsp;<BR>");
            }
            httpResp.println("</TD>");

            // output all lines
            httpResp.print("<TD NOWRAP CLASS=\"smallFormText\">");
            for(int n = 0; n < result.size(); n++) {
               httpResp.print((String)result.elementAt(n));
               httpResp.println("<BR>");
            }
            httpResp.println("</TD>");
            httpResp.println("</TR>");
            httpResp.println("</TABLE>");

            httpResp.println("</TD></TR>");
         }
         httpResp.println("</TABLE>");

      } else {
         httpResp.println("&nbsp;<BR>[no URL data available]<BR>");
      }


      // -----------------------------------------------------------
      // output the error log
      // -----------------------------------------------------------
      // output an empty seperator line
      httpResp.println("<HR SIZE=1>");

      httpResp.print("<A NAME=\"errorLog\" CLASS=\"smallFormText\"><B>Error Log :</B></A>");
      httpResp.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1>");
      httpResp.println("<A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 TITLE=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\" CLASS=\"smallFormText\">top of page</A><BR>");

      // The log belongs to the selected failure, not to the whole record.
      LogVector logVector = failureInfo.getLogVector();
      if(logVector != null) {
         // output the lines of the error log
         Vector lineVector = logVector.getLog();

         // PRE is opened before the first line and closed after the last, so an empty log prints
         // nothing at all, not even an empty PRE block.
         for(int n = 0; n < lineVector.size(); n++) {
            if(n == 0) {
               httpResp.print("<PRE CLASS=\"smallFormText\">");
            }

            String lineStr = Lib.toHtmlText((String)lineVector.elementAt(n));
            httpResp.print(lineStr);
            // A line break is printed between lines but not after the last one, so the closing tag
            // follows the final line directly.
            if(n < lineVector.size() - 1) {
               httpResp.println();
            } else {
               httpResp.println("</PRE>");
            }
         }

      } else{
         // A null log vector gets a placeholder, while an empty one prints no text, as described
         // above.
         httpResp.println("&nbsp;<BR>[no error log available]<BR>");
      }

      httpResp.println("<P>");
      
      // -----------------------------------------------------------
      // output the html page footer
      // -----------------------------------------------------------
      httpResp.println("</BODY>");
      httpResp.println("</HTML>");
   }


   // ***************************************************************
   // private helper methods
   // ***************************************************************
   private static String nullToBlank(String strVal) {
      // Maps null to an empty string and returns any other value unchanged, so callers can call
      // String methods on the result without a null check.
      if(strVal == null) {
         strVal = "";
      }
      return strVal;
   }
}
