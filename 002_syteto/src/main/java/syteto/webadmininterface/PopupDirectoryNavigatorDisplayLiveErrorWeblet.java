/*
 * Builds the outer error snapshot popup for a running load test job. It loads every performance
 * data record of the job from the exec agent and writes a heading taken from the nearest page
 * break record at or before the start index. It then finds the first record in the requested range
 * that has failures. Two iframes follow: a summary listing the failures of the range and a detail
 * view opened on failure 0 of that record. The detail iframe is named SelectedLiveErrorIframeHref,
 * the name that the summary's selection script targets through its parent window.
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
import java.io.IOException;

public class PopupDirectoryNavigatorDisplayLiveErrorWeblet implements HttpdWebletInterface {

  @Override
  public void execute(HttpRequest htre, HttpResponse htpr, HttpdProperties hprop) throws Exception {
    String filePathB64 = htre.getParameter("filePathB64");
    String filePath = (new Base64Decoder(filePathB64, true)).processString();
    // The action value is only passed on to both iframes. The summary page adds its
    // scroll-and-load script only when this value is doSelect.
    String action = htre.getParameterString("action");
    long execAgentId = -1;
    String execAgentIdString = htre.getParameter("execAgentId");
    // Without an execAgentId parameter the id stays -1 and is passed on as such.
    if (execAgentIdString != null) execAgentId = Long.valueOf(execAgentIdString);
    int jobId = htre.getParameterAsInt("jobId");
    String programParamsB64 = htre.getParameterString("programParamsB64");
    (new Base64Decoder(programParamsB64, true)).processString();
    File x = new File(filePath);
    String fileName = x.getName();
    // For a zip file, the name is replaced by the class name that
    // PopupDirectoryNavigatorMimeZippedLoadTestProgram reports.
    if (PopupDirectoryNavigatorMime.isZipFile(fileName)) {
      fileName = (new PopupDirectoryNavigatorMimeZippedLoadTestProgram(x)).getClassName();
    }
    fileName.substring(0, fileName.length() - 6); // - ".class".length());
    // request params
    int dataRecordIndexStart = htre.getParameterAsInt("dataRecordIndexStart");
    int dataRecordIndexEnd = htre.getParameterAsInt("dataRecordIndexEnd");
    // send HTTP response
    this.htmlHeader(htre, htpr);
    ExecAgentConnectDataItem execAgentConnectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(
        execAgentId);
    ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectDataItem);
    // Unlike the summary page, this page loads all records of the job, so the indices below are
    // absolute positions in the array.
    PerformanceDataRecord jobPerformanceDataRecords[] = execAgentNetCmd.getJobPerformanceDataRecords(jobId);
    if (null == jobPerformanceDataRecords) {
      htpr.println("<B>[No Data]</B>");
      this.htmlFooter(htpr);
      return;
    }
    // Walks backward from the start index to index 0. The first page break record found supplies
    // the bold heading; if none is found, no heading is written.
    for (int i = dataRecordIndexStart; i >= 0; i--) {
      if (jobPerformanceDataRecords[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
        htpr.println("&nbsp;<B>" + Lib.toHtmlText(jobPerformanceDataRecords[i].getInfoText()) + "</B><BR>");
        htpr.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
        break;
      }
    }
    htpr.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");
    htpr.println("<TR>");
    // The links in this note call PopupHelpAnalyse and PopupHelpAcquire, which htmlHeader defines.
    htpr.println("<TD WIDTH=740 CLASS=\"smallFormText\">Note: the error snapshots are directly extracted from the "
        + "running load test job at real time and no longer available in this window when the job has been completed.");
    htpr.println("The collected job statistics and the (same) error snapshots can be displayed in the <A CLASS=\"smallFormText\" "
        + "HREF=\"javascript:PopupHelpAnalyse()\">Analyse Load Test</A> menu after the load test result data have been "
        + "<A CLASS=\"smallFormText\" HREF=\"javascript:PopupHelpAcquire()\">acquired</A>.</TD>");
    htpr.println("</TR>");
    htpr.println("</TABLE>");
    htpr.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
    // search first data record of type 1 that has failures
    int selectedDataRecordIndex = -1;
    for (int i = dataRecordIndexStart; i <= dataRecordIndexEnd; i++) {
      PerformanceDataRecord pdr = jobPerformanceDataRecords[i];
      if (pdr.getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA
          && pdr.getFailedCount() > 0L) {
        selectedDataRecordIndex = i;
        break;
      }
    }
    // The summary iframe gets the same range and is told to preselect failure 0 of the chosen
    // record.
    String refLiveErrorSumIframeWeblet = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorSumIframeWeblet"
        + "?filePathB64="
        + filePathB64
        + "&action="
        + action
        + "&execAgentId="
        + execAgentId
        + "&jobId="
        + jobId
        + "&programParamsB64="
        + programParamsB64
        + "&dataRecordIndexStart="
        + dataRecordIndexStart
        + "&dataRecordIndexEnd="
        + dataRecordIndexEnd
        + "&selectedDataRecordIndex="
        + selectedDataRecordIndex
        + "&selectedFailureIndex=0";
    // The URL contains & separators and Base64 text, so it is escaped before going into the SRC
    // attribute.
    htpr.println("<IFRAME SRC=\"" + toHtmlAttribute(refLiveErrorSumIframeWeblet) + "\" "
        + "WIDTH=\"750\" HEIGHT=\"140\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" "
        + "NAME=\"OverviewLiveErrorIframeWeblet\"></IFRAME><BR>");
    htpr.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
    // The detail iframe starts on the same record and failure 0 that the summary highlights, so
    // both views agree when the page opens.
    String refLiveErrorDetIframeWeblet = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetIframeWeblet"
        + "?filePathB64="
        + filePathB64
        + "&action="
        + action
        + "&execAgentId="
        + execAgentId
        + "&jobId="
        + jobId
        + "&programParamsB64="
        + programParamsB64
        + "&dataRecordIndex="
        + selectedDataRecordIndex + "&failureInfoIndex=0";
    htpr.println("<IFRAME SRC=\"" + toHtmlAttribute(refLiveErrorDetIframeWeblet) + "\" "
        + "WIDTH=\"750\" HEIGHT=\"440\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" "
        + "NAME=\"SelectedLiveErrorIframeHref\"></IFRAME><BR>");
    htmlFooter(htpr);

  } // eof execute()

  /**
   * Writes the head, opens the body and defines the JavaScript popup functions that the page's
   * links call. It then draws the title bar with the logo, Help and Close icons and a rule below.
   */
  private void htmlHeader(HttpRequest htre, HttpResponse htpr) throws IOException {
    htpr.println("<HTML>");
    htpr.println("<HEAD>");
    htpr.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    htpr.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    htpr.println("<TITLE>PRX: Execute Load Test - Error Snapshots</TITLE>");
    htpr.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    htpr.println("</HEAD>");
    htpr.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", htre));
    // client JavaScript code
    htpr.println("<script type=\"text/javascript\">");
    htpr.println("<!--");
    // Brings the popup to the front each time the page loads.
    htpr.println("window.focus();");
    htpr.println("");
    htpr.println("function PopupWindowAboutProxySniffer() {");
    htpr
        .println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    htpr.println("}");
    htpr.println("function PopupHelp() {");
    htpr
        .println("F = window.open(\"/syteto/webadmininterface/htdocs/helpTemporaryStatistic.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    htpr.println("}");
    htpr.println("function PopupHelpAnalyse() {");
    htpr.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    htpr.println("}");
    htpr.println("function PopupHelpAcquire() {");
    htpr.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAcquiringLoadtestResult.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    htpr.println("}");
    htpr.println("function PopupNotImplemented() {");
    htpr.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    htpr.println("}");
    htpr.println("");
    htpr.println("function PopupWindowClose() {");
    // Gives focus back to the opening window if it is still open, then closes the popup; returning
    // false stops the link from navigating.
    htpr.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    htpr.println("window.close();");
    htpr.println("return false;");
    htpr.println("}");
    htpr.println("// -->");
    htpr.println("</script>");
    // header
    htpr.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    htpr.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    htpr.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    htpr.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Execute Load Test - Error Snapshots</SPAN></TD>");
    htpr.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    htpr.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    htpr.println("<TR>");
    htpr.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    htpr.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
    htpr.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    htpr.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    htpr.println("</TR>");
    htpr.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    htpr.println("<TR>");
    htpr.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    htpr.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
    htpr.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    htpr.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    htpr.println("</TR>");
    htpr.println("</TABLE>");
    htpr.println("</TD>");
    htpr.println("</TR></TABLE>");
    htpr.println("<HR SIZE=1>");
  }

  /**
   * Closes the body and html elements opened by htmlHeader; every path through execute ends here.
   */
  private void htmlFooter(HttpResponse htpr) {
    htpr.println("</BODY>");
    htpr.println("</HTML>");
  }

  /**
   * Replaces the five characters that could end or break a quoted HTML attribute with entities, so
   * a quote becomes "&quot;".
   */
  private static String toHtmlAttribute(String s) {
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

}
