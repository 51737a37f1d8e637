/*
 * Renders a live statistics page for a load-test job that is still running on a remote exec agent.
 * execute decodes the Base64 request parameters and fetches the job's performance data records and
 * a user-step snapshot through ExecAgentNetCmd. It builds a LiveStatistic from them and prints a
 * per-page summary table, then a per-URL detail table for the selected page. The same request
 * parameters are carried forward in detail links, error popups, a refresh form and an optional
 * JavaScript reload timer, so each reload repeats the same query. When the agent returns no
 * records, an end-of-job note replaces both tables.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.PerformanceDataRecord;

import java.io.File;
import java.net.URLEncoder;

/**
 * Weblet with no instance state: everything a request needs lives in locals of execute, and the
 * helpers are static.
 */
public class PopupDirectoryNavigatorDisplayLoadTestLiveStatisticIframeWeblet implements HttpdWebletInterface {
  private static final int REFRESH_SECONDS = 5;


  /**
   * Output order matters: the script defining PopupDisplayLiveError, PopupHelpAnalyse and
   * PopupHelpAcquire is printed before any link that calls those functions, including the links in
   * the end-of-job text.
   */
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties webletProperties) throws Exception {

    // read http request parameters
    // ----------------------------
    String filePathB64 = httpRequest.getParameter("filePathB64");
    // The decoded path is used only to find the class name; the still-encoded filePathB64 is what
    // gets forwarded in links and hidden fields.
    String filePath = new Base64Decoder(filePathB64, true).processString();
    String parentAction = httpRequest.getParameterString("parentAction");
    long execAgentId = -1;
    String execAgentIdParam = httpRequest.getParameter("execAgentId");
    // A missing execAgentId leaves -1; a non-numeric value makes Long.valueOf throw
    // NumberFormatException, which escapes execute.
    if(execAgentIdParam != null) execAgentId = Long.valueOf(execAgentIdParam);
    int jobId = httpRequest.getParameterAsInt("jobId");
    String programParamsB64 = httpRequest.getParameterString("programParamsB64");
    String programParams = new Base64Decoder(programParamsB64, true).processString();

    // extract class name from jarFile or zipped jarFile
    // -------------------------------------------------
    File file = new File(filePath);
    String fileName = file.getName();
    String className = fileName;
    // For a zip archive the class name is read from the program packed inside it; any other file's
    // own name is used as the class name.
    if(PopupDirectoryNavigatorMime.isZipFile(fileName)) {
      // read jar file from zipped jar file
      PopupDirectoryNavigatorMimeZippedLoadTestProgram mimeZip = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(file);
      className = mimeZip.getClassName();
    }
    String jobDescription = className.substring(0, className.length() - 6);

    // get parameters for auto refresh mode
    // ------------------------------------
    int autoRefresh = httpRequest.getParameterAsInt("autoRefresh");

    // get parameter for multiple page indicator
    // -----------------------------------------
    int pageIndex = httpRequest.getParameterAsInt("pageIndex"); // 0 = default if parameter not submitted
    // -1 is treated as "not submitted" and mapped to 0, so the first data record is selected.
    // pageIndex is an index into dataRecords, not a page counter.
    if(pageIndex == -1) pageIndex = 0;

    // build request parameter text for links
    // --------------------------------------
    String paramText = "?filePathB64=" + URLEncoder.encode(filePathB64, "UTF-8") + "&execAgentId=" + execAgentId + "&jobId=" + jobId +
            "&programParamsB64=" + URLEncoder.encode(programParamsB64, "UTF-8") + "&autoRefresh=" + autoRefresh;



    // generate html page header
    // -------------------------
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    httpResponse.println("</HEAD>");
    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", httpRequest));

    // enable redirection when java script enabled auto refresh mode
    // -------------------------------------------------------------
    if(autoRefresh == 1 && PopupDirectoryNavigatorDisplayLoadTestWeblet.isLiveStatisticEnabled(execAgentId, jobId)) {
      String userText = httpRequest.getRequest() + paramText + "&pageIndex=" + pageIndex + "&dummy=" + System.currentTimeMillis();
      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");
      httpResponse.println("window.setTimeout(\"window.location.href='" + userText + "'\",5000);");
      httpResponse.println("// -->");
      httpResponse.println("</script>");
    }

    // generate error display button routine
    // -------------------------------------
    httpResponse.println("<script type=\"text/javascript\">");
    httpResponse.println("<!--");
    httpResponse.println("function PopupDisplayLiveError(params) {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorWeblet\" + params, \"DisplayLiveError\", \"width=790,height=750,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("");
    httpResponse.println("function PopupHelpAnalyse() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupHelpAcquire() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAcquiringLoadtestResult.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("// -->");
    httpResponse.println("</script>");



    // 1x3 pixel spacer before the tables.
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0><BR>");

    // fetch performance data records and user steps from remote exec agent
    // --------------------------------------------------------------------
    ExecAgentConnectDataItem connect = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
    ExecAgentNetCmd execAgent = new ExecAgentNetCmd(connect);
    PerformanceDataRecord[] dataRecords = execAgent.getJobPerformanceDataRecords(jobId);
    // No records means the job is gone. The note is printed and BODY/HTML are closed here, because
    // the normal footer at the end of execute is never reached.
    if(dataRecords == null) {
      // display information that job has been completed
      displayEndOfJobText(httpResponse);

      httpResponse.println("</BODY>");
      httpResponse.println("</HTML>");
      return;
    }
    // Snapshot layout: element 0 holds the count n, elements 1..n hold one step count per data
    // record, and the last element holds the inactive threads. Example: {3, 2, 0, 1, 4} yields
    // userThreadSteps {2, 0, 1} and inactiveUserThreads 4.
    int[] userSteps_int = execAgent.getUserThreadStepSnapshot(jobId);
    int[] userThreadSteps = null;
    int inactiveUserThreads = 0;
    if(userSteps_int != null) {
      userThreadSteps = new int[userSteps_int[0]];
      for(int i=0; i<userSteps_int[0]; i++)
        userThreadSteps[i] = userSteps_int[i + 1];
      inactiveUserThreads = userSteps_int[userSteps_int.length - 1];
    }

    // create statistic from received data
    // -----------------------------------
    LiveStatistic liveStatistic = new LiveStatistic(dataRecords, userThreadSteps, inactiveUserThreads);


    // output page data summary
    // ------------------------
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    httpResponse.println("<TD><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");

    // headline
    httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
    httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;Users&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Page</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;<B>Response Time</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;<B>Page Size</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;<B>Passed</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;<B>Failed</B>&nbsp;</TD>");
    httpResponse.println("</TR>");


    // generate record display
    // -----------------------
    for(int i=0; i<liveStatistic.getPageCount(); i++) {
      LiveStatisticPageData pageItem = liveStatistic.getPageData(i);

      httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

      // display threads for this page
      boolean threadCountFlag = false;
      String threadCountText = "?";
      // Negative thread count means unknown and shows "?". Zero shows "-". A positive count is
      // formatted and gets the blue highlight cell.
      if(pageItem.getThreadStepCount() >= 0) {
        if(pageItem.getThreadStepCount() == 0) threadCountText = "-";
        else {
          threadCountText = Lib.formatInt(pageItem.getThreadStepCount());
          threadCountFlag = true;
        }
      }
      if(threadCountFlag == false) httpResponse.print("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">");
      else httpResponse.print("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#64BDE6\" CLASS=\"smallFormText\">");
      httpResponse.println("&nbsp;" + threadCountText + "&nbsp;</TD>");


      // display url
      String detailLink = httpRequest.getRequest() + paramText + "&pageIndex=" + pageItem.getPageIndex();
      String bgColor = "";
      // The row of the currently selected page gets a highlighted background.
      if(pageItem.getPageIndex() == pageIndex) bgColor = " BGCOLOR=\"#EBDDA5\"";
      httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR " + bgColor + ">");
      httpResponse.println("<TD CLASS=\"smallFormText\">&nbsp;</TD>");
      httpResponse.println("<TD CLASS=\"smallFormText\">" + detailIcon(detailLink, "Page Detail", false) + "</TD>");
      httpResponse.println("<TD CLASS=\"smallFormText\">&nbsp;</TD>");
      httpResponse.println("<TD CLASS=\"smallFormText\">" + Lib.toHtmlText(pageItem.getPageInfoText()) + "</TD>");
      httpResponse.println("<TD CLASS=\"smallFormText\">&nbsp;</TD>");
      httpResponse.println("</TR></TABLE></TD>");


      // display average time
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + Lib.formatLong(pageItem.getAverageTime()) + " ms&nbsp;</TD>");

      // display average size
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + Lib.formatLong(pageItem.getAverageSize()) + " bytes&nbsp;</TD>");

      // display passed count
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + Lib.formatInt(pageItem.getPassedCount()) + "&nbsp;</TD>");

      // display failed count
      if(pageItem.getFailedCount() > 0) {
        httpResponse.print("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#EEA9A9\" CLASS=\"smallFormText\">");

        // The error popup covers every record of the page, from the page break index through the
        // page's last URL index. paramText already starts with '?', so PopupDisplayLiveError just
        // appends it to the error weblet's path.
        String errorNavigateLink = "javascript:PopupDisplayLiveError('" + paramText + "&dataRecordIndexStart=" + pageItem.getPageIndex() + "&dataRecordIndexEnd=" + pageItem.getLastUrlIndex() + "')";

        httpResponse.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        httpResponse.print("<TD NOWRAP>&nbsp;</TD>");
        httpResponse.print("<TD NOWRAP>" + Lib.formatInt(pageItem.getFailedCount()) + "</TD>");
        httpResponse.print("<TD NOWRAP>&nbsp;</TD>");
        httpResponse.print("<TD NOWRAP>" + detailIcon(errorNavigateLink, "Error Detail", false) + "</TD>");
        httpResponse.print("<TD NOWRAP>&nbsp;</TD>");
        httpResponse.print("</TR></TABLE>");
        httpResponse.println("</TD>");
      }
      else
        httpResponse.print("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;0&nbsp;</TD>");


      httpResponse.println("</TR>");
    } // end for each page



    // display users that are currently in the think time between 2 pages
    // ------------------------------------------------------------------
    String text = "?";
    // The inactive-users row is printed only when a snapshot arrived, since inactiveUserThreads is
    // meaningful only then.
    if(userSteps_int != null) {
      String desc;
      String bgColor = "#EEEEEE";
      if(inactiveUserThreads == 0) desc = "-";
      else {
        desc = Lib.formatInt(inactiveUserThreads);
        bgColor = "#64BDE6";
      }
      httpResponse.println("<TR BGCOLOR=\"" + bgColor + "\" CLASS=\"smallFormText\">");
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + desc + "&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP COLSPAN=5 CLASS=\"smallFormText\">&nbsp;Inactive&nbsp;</TD>");
      httpResponse.println("</TR>");
    }


    httpResponse.println("</TABLE></TD>");


    // output auto refresh command button
    // ----------------------------------
    httpResponse.println("<TD>&nbsp;&nbsp;&nbsp;</TD>");
    httpResponse.println("<TD VALIGN=BOTTOM>");
    // A GET form back to this weblet; the hidden fields resend the current query. An unticked
    // checkbox sends no autoRefresh parameter, so the next request sees a value other than 1 and
    // emits no reload timer.
    httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=\"GET\">");
    // forward request required parameters
    httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + attributeText(filePathB64) + "\">");
    httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
    httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
    httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"programParamsB64\" VALUE=\"" + attributeText(programParamsB64) + "\">");
    // forward request optional parameters
    httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"pageIndex\" VALUE=\"" + pageIndex + "\">");

    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    httpResponse.println("<TR>");
    // Ticking the box and submitting makes autoRefresh equal 1 on the next request, which enables
    // the JavaScript timer above.
    httpResponse.println("<TD NOWRAP><INPUT TYPE=CHECKBOX NAME=\"autoRefresh\" VALUE=\"1\"" + checked(autoRefresh == 1) + "></TD>");
    httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">Auto Refresh&nbsp;&nbsp;</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR><TD NOWRAP COLSPAN=2><INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Apply / Refresh\"></TD></TR>");
    httpResponse.println("</TABLE>");
    httpResponse.println("</FORM>");
    httpResponse.println("</TD>");

    httpResponse.println("</TR></TABLE>");





    // output details of selected page
    // -------------------------------
    httpResponse.println("&nbsp;<BR>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");
    // Detail table: starts at the selected record and walks forward until the next page break
    // record, printing one page header followed by its URL rows.
    for(int i=pageIndex; i<dataRecords.length; i++) {
      boolean breakFlag = false;

      // output page statistic when requested
      // ------------------------------------
      switch(dataRecords[i].getDataType()) {
        // Only the page break at the starting index prints a header; a later page break ends the
        // page.
        case PerformanceDataRecord.TYPE_PAGE_BREAK: // page break record
          if(i > pageIndex) {
            // stop at the next page break
            breakFlag = true;
            // This break only leaves the switch; breakFlag carries the stop out to the loop test
            // after the switch.
            break;
          }

          // part 1 page break data and user step counter
          httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
          if(userSteps_int != null) {
            // userThreadSteps is indexed by the same record index i as dataRecords, so the
            // snapshot runs parallel to the record array.
            if(userThreadSteps[i] == 0)
              httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;-&nbsp;</TD>");
            else
              httpResponse.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#64BDE6\" CLASS=\"smallFormText\">&nbsp;" + Lib.formatInt(userThreadSteps[i]) + "&nbsp;</TD>");
          }
          else
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;?&nbsp;</TD>");

          // display page text
          String suffix = "";
          long delay = dataRecords[i].getAveragePageBreakDelay(); // think time
          // A negative delay means no think time is known, and no suffix is shown. Otherwise
          // milliseconds are rounded to seconds: 2500 becomes 2.5f and then 3.
          if(delay >= 0) suffix = "&nbsp;&nbsp;&nbsp;( " + Math.round(delay / 1000.0f) + " sec. think time)";
          httpResponse.println("<TD NOWRAP COLSPAN=6 BGCOLOR=\"#EBDDA5\" CLASS=\"smallFormText\">&nbsp;<B>" + Lib.toHtmlText(dataRecords[i].getInfoText()) + "</B>" + suffix + "&nbsp;</TD>");
          httpResponse.println("</TR>");


          // part 2 url header
          httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;Users&nbsp;</TD>");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Test</B>&nbsp;</TD>");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>AV Time</B>&nbsp;</TD>");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>AV Size</B>&nbsp;</TD>");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Passed</B>&nbsp;</TD>");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Failed</B>&nbsp;</TD>");
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>URL</B>&nbsp;</TD>");
          httpResponse.println("</TR>");

          break;

        // URL rows show the record index in brackets, matching the indices that the error popup
        // range uses.
        case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: // URL counters record
          // display URL data
          // ----------------
          httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

          // display threads for this URL
          if(userSteps_int != null) {
            if(userThreadSteps[i] == 0)
              httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;-&nbsp;</TD>");
            else
              httpResponse.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#64BDE6\" CLASS=\"smallFormText\">&nbsp;" + Lib.formatInt(userThreadSteps[i]) + "&nbsp;</TD>");
          }
          else
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;?&nbsp;</TD>");

          // output URL index
          httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;[" + i + "]&nbsp;</TD>");

          // display average time
          long time = dataRecords[i].getAverageTime();
          String timeText = "-";
          // Negative averages are shown as "-" rather than a number; the same rule applies to the
          // size below.
          if(time >= 0) timeText = Lib.formatLong(time);
          httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + timeText + " ms&nbsp;</TD>");

          // display average size
          long size = dataRecords[i].getAverageSize();
          String sizeText = "-";
          if(size >= 0) sizeText = Lib.formatLong(size);
          httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + sizeText + " bytes&nbsp;</TD>");

          // display passed count
          httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + Lib.formatLong(dataRecords[i].getPassedCount()) + "&nbsp;</TD>");

          // display failed count
          if(dataRecords[i].getFailedCount() == 0)
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;0&nbsp;</TD>");
          else {
            // Error popup limited to this single record: start and end are both i.
            String errorNavigateLink = "javascript:PopupDisplayLiveError('" + paramText + "&dataRecordIndexStart=" + i + "&dataRecordIndexEnd=" + i + "')";

            httpResponse.print("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#EEA9A9\" CLASS=\"smallFormText\">");
            httpResponse.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            httpResponse.print("<TD NOWRAP>&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP>" + Lib.formatLong(dataRecords[i].getFailedCount()) + "</TD>");
            httpResponse.print("<TD NOWRAP>&nbsp;</TD>");
            httpResponse.print("<TD NOWRAP>" + detailIcon(errorNavigateLink, "Error Detail", false) + "</TD>");
            httpResponse.print("<TD NOWRAP>&nbsp;</TD>");
            httpResponse.print("</TR></TABLE>");
            httpResponse.println("</TD>");
          }


          // display url text
          httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" + Lib.toHtmlText(dataRecords[i].getInfoText()) + "&nbsp;</TD>");

          httpResponse.println("</TR>");
          break;
      } // end switch over different data format

      // Leaves the for loop when the next page break was reached inside the switch.
      if(breakFlag == true) break;
    }

    httpResponse.println("</TABLE>");



    // generate page footer
    // --------------------
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");
  }

  /**
   * Builds an 11x11 icon link, with lowSrc shown as its tooltip through TITLE. selectedFlag
   * switches to the "selected" icon, but every call in this file passes false.
   */
  private static String detailIcon(String link, String lowSrc, boolean selectedFlag) {
    String iconFile = "smallDetails.gif";
    if(selectedFlag == true) iconFile = "smallDetailsSelected.gif";
    return "<A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/" + iconFile + "\" WIDTH=11 HEIGHT=11 TITLE=\"" + lowSrc + "\" BORDER=0></A>";
  }

  /**
   * HTML-escapes the five characters that could break out of a quoted attribute; null yields an
   * empty string. Example: a"b&c becomes a&quot;b&amp;c.
   */
  private static String attributeText(String value) {
    if(value == null) return "";
    StringBuilder sb = new StringBuilder(value.length());
    for(int i=0; i<value.length(); i++) {
      char c = value.charAt(i);
      switch(c) {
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

  /**
   * Returns the CHECKED attribute with a leading space so it can be appended straight after
   * VALUE="1".
   */
  private static String checked(boolean flag) {
    if(flag == true) return " CHECKED";
    return "";
  }

  /**
   * Prints the note shown once the job has finished. Its links call PopupHelpAnalyse and
   * PopupHelpAcquire, so it works only after execute has printed the script that defines them.
   */
  private static void displayEndOfJobText(HttpResponse httpResponse) {

    httpResponse.println("<SPAN CLASS=\"smallFormText\">&nbsp;<B>[No Real Time Data - Job Completed]</B></SPAN><BR>");

    // 12-pixel spacer between the heading and the note box.
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12 BORDER=0><BR>");

    httpResponse.print("<TABLE BORDER=1 CELLPADDING=3 CELLSPACING=0><TR><TD CLASS=\"smallFormText\">");
    httpResponse.print("Note: the real time statistic of this window is directly extracted from the running load test job and no longer available ");
    httpResponse.print("when the job has been completed. The collected job statistics and the error snapshots can be displayed ");
    httpResponse.print("on the <A CLASS=\"smallFormText\" HREF=\"javascript:PopupHelpAnalyse()\">Analyse Load Test</A> menu ");
    httpResponse.print("after the load test result data have been <A CLASS=\"smallFormText\" HREF=\"javascript:PopupHelpAcquire()\">acquired</A>.");
    httpResponse.println("</TD></TR></TABLE>");
  }


}
