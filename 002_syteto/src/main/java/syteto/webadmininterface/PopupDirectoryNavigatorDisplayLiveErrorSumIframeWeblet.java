/*
 * Renders the error summary that fills an iframe: a table with one row for each failure in the
 * data records dataRecordIndexStart to dataRecordIndexEnd of a running job, fetched live from an
 * exec agent. Each row links back to this weblet with action=doSelect and its own record and
 * failure index, and the selected row is highlighted. On doSelect the page adds a script. It
 * scrolls to the selected row's anchor and loads the detail weblet into the parent frame named
 * SelectedLiveErrorIframeHref, which the outer error snapshot page creates.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.HttpRequestHeader;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

import java.io.File;

public class PopupDirectoryNavigatorDisplayLiveErrorSumIframeWeblet implements HttpdWebletInterface {

  @Override
  public void execute(HttpRequest htre, HttpResponse htpr, HttpdProperties hprop) throws Exception {
    String filePathB64 = htre.getParameter("filePathB64");
    // The file path travels Base64 encoded and is decoded here; the encoded form is reused
    // unchanged in every link this page builds.
    String filePath = (new Base64Decoder(filePathB64, true)).processString();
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
    int selectedDataRecordIndex = htre.getParameterAsInt("selectedDataRecordIndex");
    int selectedFailureIndex = htre.getParameterAsInt("selectedFailureIndex");
    // send HTTP response
    String qStr =
        "?filePathB64=" + filePathB64 + "&execAgentId=" + execAgentId + "&jobId=" + jobId + "&programParamsB64="
            + programParamsB64;
    htpr.println("<HTML>");
    htpr.println("<HEAD>");
    htpr.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    htpr.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    htpr.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    htpr.println("</HEAD>");
    htpr.println(SssiGetHtmlBody.htmlBody(
        "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ",
        htre));
    ExecAgentConnectDataItem execAgentConnectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(
        execAgentId);
    ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectDataItem);
    // The returned array covers only the requested range, so element 0 belongs to record
    // dataRecordIndexStart.
    PerformanceDataRecord selectedDataRecords[] = execAgentNetCmd.getSelectedDataRecords(jobId, dataRecordIndexStart, dataRecordIndexEnd);
    // Either lookup returning null ends the page with a "[No Data]" note after closing the body
    // and html tags.
    if (null == selectedDataRecords) {
      htpr.println("<B>[No Data]</B>");
      htpr.println("</BODY>");
      htpr.println("</HTML>");
      return;
    }
    ExecAgentPerformanceData jobPerformanceSnapshot = execAgentNetCmd.getJobPerformanceSnapshot(jobId);
    if (null == jobPerformanceSnapshot) {
      htpr.println("<B>[No Data]</B>");
      htpr.println("</BODY>");
      htpr.println("</HTML>");
      return;
    }
    // display error list
    long testStartDate = jobPerformanceSnapshot.getTestStartDate();
    htpr.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");
    htpr.println("<TR BGCOLOR=\"#CCCCCC\">");
    htpr.println("<TD NOWRAP COLSPAN=2 CLASS=\"smallFormText\">&nbsp;<B>Test</B>&nbsp;</TD>");
    htpr.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Time Offset</B>&nbsp;</TD>");
    htpr.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>Error Type</B>&nbsp;</TD>");
    htpr.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>URL</B>&nbsp;</TD>");
    htpr.println("</TR>");
    // Records of other data types and records without failure entries add no row.
    for (int i = dataRecordIndexStart; i <= dataRecordIndexEnd; i++) {
      // Absolute indices are shifted to array positions: with start 5 and end 7, record 6 is
      // element 1.
      PerformanceDataRecord pdr = selectedDataRecords[i - dataRecordIndexStart];
      if (pdr.getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA) {
        PerformanceDataRecordFailureInfo pdrfi[] = pdr.getFailureInfo();
        if (pdrfi.length > 0) {
          for (int j = 0; j < pdrfi.length; j++) {
            // The anchor name joins the record and failure index, so record 6, failure 2 gets
            // "d6f2". The doSelect script scrolls to this name.
            String destAnchor = "d" + i + "f" + j;
            // Only the row whose record and failure index both match the request parameters gets
            // the highlight colour.
            if (i == selectedDataRecordIndex && j == selectedFailureIndex) {
              htpr.println("<TR BGCOLOR=\"#EEA9A9\">");
            } else {
              htpr.println("<TR BGCOLOR=\"#EEEEEE\">");
            }
            HttpTestURL failedUrl = pdr.getFailedUrl(pdrfi[j]);
            htpr.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\"><A NAME=\"" + destAnchor + "\">&nbsp;</A>["
                + i + "]</TD>");
            // The link repeats the current request with the same range, action=doSelect and this
            // row's indices, so clicking it reloads the summary with this row selected.
            String refSelect = htre.getRequest() + qStr + "&dataRecordIndexStart=" + dataRecordIndexStart + "&dataRecordIndexEnd=" + dataRecordIndexEnd
                + "&action=doSelect" + "&selectedDataRecordIndex=" + i + "&selectedFailureIndex=" + j;
            htpr.print("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">");
            htpr.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            htpr.print("<TD>&nbsp;</TD>");
            // The failure number is shown counting from one, while the index in links and anchors
            // counts from zero.
            htpr.print("<TD>" + (j+1) + "</TD>");
            htpr.print("<TD>&nbsp;</TD>");
            htpr.print("<TD>"
              + detailIcon(refSelect, "Error Detail", false) + "</TD>");
            htpr.print("<TD>&nbsp;</TD>");
            htpr.print("</TR></TABLE>");
            htpr.println("</TD>");
            // The offset is the failure date minus the test start in milliseconds, divided by 1000
            // and rounded: 125400 ms gives 125.4 and rounds to 125 seconds before formatting.
            htpr.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;"
                + Lib.formatElapsedSeconds(Math.round((float) (pdrfi[j].getFailureDate().getTime() - testStartDate) / 1000))
                + "&nbsp;</TD>");
            // If reading the error type throws, the cell shows "---" and the row is still written.
            String failureType = "---";
            try {
              failureType = pdr.getFailedUrl(pdrfi[j]).getErrorTypeString();
            } catch (Exception e) {
              // ignored
            }
            htpr.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" + failureType + "&nbsp;</TD>");
            // URL
            String url = pdr.getInfoText();
            boolean gotPath = false;
            if (failedUrl != null) {
              HttpRequestHeader rhObj = failedUrl.getRequestHeaderObject();
              if (rhObj != null) {
                if (rhObj.getTargetPath() != null) {
                  StringBuffer sb = new StringBuffer(128);
                  sb.append(rhObj.getHttpRequestMethod() + " ");
                  sb.append("http");
                  if (rhObj.useSSL()) sb.append("s");
                  sb.append("://");
                  sb.append(rhObj.getTargetHost());
                  sb.append(":");
                  sb.append(rhObj.getTargetPort());
                  sb.append(rhObj.getTargetPath());
                  url = sb.toString();
                  gotPath = true;
                }
              }
            }
            // Lib.toHtmlText is applied to the URL before it is written into the cell.
            htpr.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" + Lib.toHtmlText(url) + "&nbsp;</TD>");
            htpr.println("</TR>");
          }
        }
      }
    } // eof for
    htpr.println("</TABLE>");
    // client JavaScript code: scroll to the selected error and load its details
    if (htre.getParameterString("action").equalsIgnoreCase("doSelect")) {
      String refDetIframeWeblet = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetIframeWeblet"
          + "?filePathB64="
          + filePathB64
          + "&execAgentId="
          + execAgentId
          + "&jobId="
          + jobId
          + "&programParamsB64="
          + programParamsB64
          + "&dataRecordIndex="
          + selectedDataRecordIndex
          + "&failureInfoIndex=" + selectedFailureIndex;
      htpr.println("<script type=\"text/javascript\">");
      htpr.println("<!--");
      htpr.println("window.location.href = \"#d" + selectedDataRecordIndex + "f" + selectedFailureIndex + "\";");
      // The frame name must match the NAME of the detail iframe on the parent page, or the script
      // cannot reach it.
      htpr.println("parent.SelectedLiveErrorIframeHref.location.href = \"" + toJavaScriptString(refDetIframeWeblet) + "\";");
      htpr.println("// -->");
      htpr.println("</script>");
    }
    htpr.println("</BODY>");
    htpr.println("</HTML>");

  } // eof execute()

  /**
   * Get an icon indicating detailed info is currently hidden (unselected) or displayed (selected).
   */
  private static String detailIcon(String refSelect, String title, boolean iconSelected) {
    String icon = "smallDetails.gif";
    if (iconSelected) icon = "smallDetailsSelected.gif";
    return "<A HREF=\"" + toHtmlAttribute(refSelect) 
    + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/"
    + icon + "\" WIDTH=11 HEIGHT=11 TITLE=\"" + title+ "\" BORDER=0></A>";
  }

  /**
   * Replaces the five characters that could end or break a quoted HTML attribute with entities, so
   * "a&b" becomes "a&amp;b".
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

  private static String toJavaScriptString(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c > 0x7e) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

}
