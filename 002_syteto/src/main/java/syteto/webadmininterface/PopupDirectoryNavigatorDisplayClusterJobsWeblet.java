/*
 * Renders the cluster-jobs page of the web admin popup and carries out the job actions that its
 * own links and forms send back through the "action" parameter. execute first handles actions that
 * change state (delete, cleanup) or leave the page (redirect to the exec agent list), then writes
 * the page between htmlHeader and htmlFooter. The abort request goes through two steps: the first
 * shows a confirmation form, and the posted "doAbortJob" runs the chosen abort command. The job
 * list is fetched after all commands have run, so each table row reflects the outcome of the
 * request that produced it.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.ClusterJobInputFile;
import syteto.jobcontroller.ClusterJobListItem;
import syteto.jobcontroller.ClusterJobStatus;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.utils.MD5;
import syteto.utils.ZoneTime;

import java.io.IOException;
import java.util.Date;

public class PopupDirectoryNavigatorDisplayClusterJobsWeblet implements HttpdWebletInterface {

  /**
   * A single JobControllerNetCmd serves every command and the final list query in this request.
   * The "action" value is matched without regard to case, and an unknown or empty value simply
   * displays the list.
   */
  public void execute(HttpRequest http, HttpResponse out, HttpdProperties prop) throws Exception {
    String action = http.getParameterString("action");
    JobControllerNetCmd cmd = new JobControllerNetCmd();

    // Chosen by the second radio button of the selector form; the early return means no job
    // command runs and no list is fetched.
    if (action.equalsIgnoreCase("displayExecAgentJobs")) {
      htmlHeader(http, out);

      // redirect this window to the exec agent jobs list
      out.println("<script type=\"text/javascript\">");
      out.println("<!--");
      out.println("window.location.href = \"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayJobsWeblet\";");
      out.println("//-->");
      out.println("</script>");

      htmlFooter(out);
      return;    // nothing else to do here
    }

    // Delete and cleanup run before any HTML is written and before the list is fetched, so a
    // deleted job is already gone from the table on the same response.
    if (action.equalsIgnoreCase("deleteClusterJob")) {
      int jobId = http.getParameterAsInt("jobId");
      cmd.deleteClusterJob(jobId);
    }

    if (action.equalsIgnoreCase("cleanupOldCompletedJobs")) {
      cmd.cleanupOldCompletedJobs();
    }

    // display page
    htmlHeader(http, out);

    out.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
    // An empty ACTION submits back to this same weblet; the checked radio sends an empty action,
    // which falls through to a plain list display.
    out.println("<FORM style=\"display: inline\" ACTION=\"\" METHOD=GET>");
    out.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    out.println("<TD><INPUT TYPE=RADIO NAME=\"action\" VALUE=\"\" CHECKED></TD>");
    out.println("<TD NOWRAP><B>Display Cluster Jobs</B>&nbsp;&nbsp;</TD>");
    out.println("<TD><INPUT TYPE=RADIO NAME=\"action\" VALUE=\"displayExecAgentJobs\"></TD>");
    out.println("<TD NOWRAP>Display Exec Agent Jobs&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
    out.println("<TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\" class=\"smallFormText\"></TD>");
    out.println("</TR></TABLE>");
    out.println("</FORM>");

    out.println("<HR SIZE=1>");

    // First step of aborting: only a confirmation form is shown here and nothing is aborted yet.
    // The form posts "doAbortJob" with the job id in a hidden field, and the list below still
    // renders.
    if (action.equalsIgnoreCase("abortClusterJob")) {
      int jobId = http.getParameterAsInt("jobId");

      out.println("<TABLE BORDER=1 CELLPADDING=4 CELLSPACING=0 BGCOLOR=\"#DDDDDD\"><TR><TD>");

      out.println("<FORM style=\"display: inline\" ACTION=\"\" METHOD=POST>");
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"doAbortJob\">");
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"jobId\" VALUE=\"" + jobId + "\">");
      out.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
      out.println("<TR><TD NOWRAP><B><FONT COLOR=\"RED\">Warning:</FONT></B></TD><TD NOWRAP COLSPAN=3><B>this function aborts a running cluster job.</B></TD></TR>");
      out.println("<TR>");
      out.println("<TD NOWRAP><B>Action:</B></TD>");
      // The option values must match the strings tested in the "doAbortJob" branch; any other
      // value would make that branch do nothing.
      out.print("<TD NOWRAP><SELECT NAME=\"abortOption\" SIZE=\"\">");
      out.print("<OPTION SELECTED VALUE=\"abortBySignal\">send abort signal and save collected data</OPTION>");
      out.print("<OPTION VALUE=\"terminateImmediately\">terminate immediately</OPTION>");
      out.println("</SELECT></TD>");
      out.println("<TD>&nbsp;</TD>");
      out.println("<TD><INPUT TYPE=\"SUBMIT\" VALUE=\"Abort Job "+jobId+"\" class=\"smallFormText\"></TD>");
      out.println("</TR>");
      out.println("</TABLE>");
      out.println("</FORM>");

      out.println("</TD></TR></TABLE>");

      out.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
    }

    // Second step of aborting. It runs after the page header is written but before the list is
    // fetched, so the row for the aborted job already shows its new state. An abortOption matching
    // neither value sends no command.
    if (action.equalsIgnoreCase("doAbortJob")) {
      int jobId = http.getParameterAsInt("jobId");
      String abortOption = http.getParameterString("abortOption");

      if (abortOption.equalsIgnoreCase("abortBySignal")) {
        cmd.abortClusterJob(jobId);
      }

      if (abortOption.equalsIgnoreCase("terminateImmediately")) {
        cmd.abortClusterJobImmediately(jobId);
      }
    }

    // get cluster jobs
    ClusterJobListItem[] items = cmd.getClusterJobsList(-1L);
    // Rows appear highest job id first, for example ids 3, 12, 9 are listed as 12, 9, 3.
    ClusterJobListItem.sortReverseByClusterJobId(items);

    // count completed jobs (status 5)
    int completedJobs = 0;
    for (int i=0; i<items.length; i++) {
      if (items[i].getClusterJobStatus().getStatus() == ClusterJobStatus.STATUS_DONE) completedJobs++;
    }

    // The cleanup button needs at least two completed jobs; with exactly one it is not offered.
    // Its form targets the current request path and sends "cleanupOldCompletedJobs", which the top
    // of execute handles.
    if (completedJobs > 1) {
      out.println("<FORM style=\"display: inline\" ACTION=\""+http.getRequest()+"\" METHOD=GET>");
      out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"cleanupOldCompletedJobs\">");
      out.println("<INPUT TYPE=SUBMIT VALUE=\"Clean Up: Delete Old Completed Jobs\" class=\"smallFormText\">");
      out.println("</FORM>");
      out.println("<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
    }

    // print list
    out.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
    out.println("<TR BGCOLOR=\"#AAAAAA\">");
    out.println("<TD NOWRAP>&nbsp;<B>Cluster</B>&nbsp;</TD>");
    out.println("<TD NOWRAP>&nbsp;<B>Job</B>&nbsp;</TD>");
    out.println("<TD NOWRAP>&nbsp;<B>State</B>&nbsp;</TD>");
    out.println("<TD NOWRAP>&nbsp;<B>Start Date</B>&nbsp;</TD>");
    out.println("<TD NOWRAP>&nbsp;<B>Test</B>&nbsp;</TD>");
    out.println("</TR>");

    for (int i=0; i<items.length; i++) {
      out.println("<TR BGCOLOR=\"#DDDDDD\">");
      out.println("<TD NOWRAP>&nbsp;"+escapeHtml(items[i].getClusterName())+"&nbsp;</TD>");

      // Default details link, used for any state not matched by the switch below (neither 1, 2, 3
      // nor 5).
      String url = "/syteto/webadmininterface/PopupClusterStartFinalWeblet?jobId="+items[i].getClusterJobId()+"&action=resetLiveStatistic&resizeWindow=1";

      // choose the details link by job state
      int jobState = items[i].getClusterJobStatus().getStatus();
      // States 1 and 2 open the user-configuration popup, state 3 keeps the default link with auto
      // refresh added, and state 5 opens the final-aggregate popup.
      switch (jobState) {
        case 1:
        case 2:
          url = "/syteto/webadmininterface/PopupClusterStartConfigUsersWeblet?jobId="+items[i].getClusterJobId();
          break;

        case 3:
          url = url+"&autoRefresh=1";
          break;

        case 5:
          url = "/syteto/webadmininterface/PopupClusterAcquireLoadTestWeblet?action=acquireFinalAggregate&jobId="+items[i].getClusterJobId()+"&resizeWindow=1";
          break;
      }

      // create window-id so that clicking on different data of same cluster-job will open the same window
      String md5Input = ""+items[i].getClusterId()+":"+items[i].getClusterJobId();
      MD5 md5 = new MD5(md5Input);
      md5.calc();
      String windowId = md5.toString();

      out.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      out.println("<TD NOWARP ALIGN=RIGHT>&nbsp;"+items[i].getClusterJobId()+"&nbsp;</TD>");
      out.println("<TD>&nbsp;</TD>");
      // PopupJobDetailsWeblet is the script function written by htmlHeader; the page header must
      // come first for this link to work.
      out.println("<TD><A HREF=\"javascript:PopupJobDetailsWeblet('"+url+"','"+ windowId+"')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0></A></TD>");
      out.println("<TD>&nbsp;&nbsp;</TD>");
      // State 3 rows get an abort link that starts the confirmation step; every other state gets a
      // delete link that removes the job at once on the next request.
      if (jobState == 3) {
        // abort job
        url = http.getRequest()+"?action=abortClusterJob&jobId="+items[i].getClusterJobId();
        out.println("<TD><A HREF=\""+url+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Abort Job\"></A></TD>");
      }
      else {
        // delete job
        url = http.getRequest()+"?action=deleteClusterJob&jobId="+items[i].getClusterJobId();
        out.println("<TD><A HREF=\""+url+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Delete Job\"></A></TD>");
      }
      out.println("<TD>&nbsp;</TD>");
      out.println("</TR></TABLE></TD>");

      String td = "";
      // Only state 3 rows are highlighted in the State column.
      if (jobState == 3) td = " BGCOLOR=\"64BDE6\"";
      out.println("<TD NOWRAP"+td+">&nbsp;"+ ClusterJobStatus.statusToString(jobState) +"&nbsp;</TD>");

      String startDate = "---";
      long time = items[i].getClusterJobStatus().getTimestamp();
      // A timestamp of -1 shows as "---" instead of being turned into a date.
      if (time != -1) {
        startDate = ZoneTime.dateToShortString(new Date(time), false);
      }
      out.println("<TD NOWRAP>&nbsp;"+startDate+"&nbsp;</TD>");

      String testDescr = "---";
      ClusterJobInputFile inputFile = items[i].getClusterJobInputFile();
      // The test column is filled only when both the file name and the arguments are present;
      // otherwise it stays "---". The value is escaped because it is arbitrary text placed into
      // HTML.
      if (inputFile != null) {
        String fileName = inputFile.getLoadTestFilename();
        String args = inputFile.getLoadTestArgs();
        if ((fileName != null) && (args != null)) testDescr = fileName+" "+args;
      }
      out.println("<TD NOWRAP>&nbsp;"+ escapeHtml(testDescr) +"&nbsp;</TD>");
      out.println("</TR>");
    }

    // Keeps the table from being empty, with one row spanning all five columns.
    if (items.length == 0) out.println("<TR BGCOLOR=\"#DDDDDD\"><TD NOWRAP COLSPAN=5>&nbsp;[No Jobs]&nbsp;</TD></TR>");
    out.println("</TABLE>");

    htmlFooter(out);
  }

  /**
   * Writes the document head, the body tag from SssiGetHtmlBody and the toolbar. It also defines
   * the client-side popup functions, including PopupJobDetailsWeblet, which the job rows call, so
   * it must be written before any row.
   */
  private void htmlHeader(HttpRequest http, HttpResponse out) throws IOException {
    out.println("<HTML>");
    out.println("<HEAD>");
    out.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    // An EXPIRES value of 0 marks the page as already expired, so a browser should reload the list
    // rather than show a cached copy.
    out.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    out.println("<TITLE>PRX: Cluster Jobs</TITLE>");
    out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    out.println("</HEAD>");
    out.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", http));
    out.println("<script type=\"text/javascript\">");
    out.println("<!--");
    out.println("window.focus();");
    out.println("function PopupWindowAboutProxySniffer() {");
    out.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    out.println("}");
    out.println("function PopupHelp() {");
    out.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJobs.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    out.println("}");
    out.println("function PopupNotImplemented() {");
    out.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    out.println("}");
    out.println("");
    // Returns focus to the opener window if one is still open, then closes this popup.
    out.println("function PopupWindowClose() {");
    out.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    out.println("window.close();");
    out.println("return false;");
    out.println("}");
    // The window name argument lets repeated calls with the same id reuse one popup window.
    out.println("function PopupJobDetailsWeblet(href, windowId) {");
    out.println("F = window.open(href, windowId, \"width=790,height=450,resizable=yes,scrollbars=yes\");");
    out.println("}");
    out.println("");
    out.println("// -->");
    out.println("</script>");

    out.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    out.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    out.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    out.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Cluster Jobs</SPAN></TD>");
    out.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    out.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    out.println("<TR>");
    out.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    out.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    // The Refresh link points at the request path, so it reloads the list view.
    out.println("<TD ALIGN=CENTER><A HREF=\""+http.getRequest()+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    out.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    out.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    out.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    out.println("</TR>");
    out.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    out.println("<TR>");
    out.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    out.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    out.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
    out.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    out.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    out.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    out.println("</TR>");
    out.println("</TABLE>");
    out.println("</TD>");
    out.println("</TR></TABLE>");
    out.println("<HR SIZE=1>");
  }

  /**
   * Closes the body and document started by htmlHeader; every path through execute writes the
   * header first and this footer last.
   */
  private void htmlFooter(HttpResponse out) {
    out.println("</BODY>");
    out.println("</HTML>");
  }

  /**
   * Replaces the five characters that are special in HTML text and attributes with entities, for
   * example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Null input gives null back, and the
   * builder is sized to the input length as a starting capacity.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
