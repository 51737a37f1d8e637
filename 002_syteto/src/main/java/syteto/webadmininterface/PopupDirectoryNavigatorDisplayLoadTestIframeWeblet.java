/*
 * Renders one HTML page that shows the live or final statistics of a remote load-test job, and
 * reloads itself while the job runs. The page's JavaScript calls the parent page, and its forms
 * target _parent. The action parameter selects the mode. With "waitRemoteEnd" the agent is asked
 * for the job status: if the job is still running, the agent is polled for a snapshot, the
 * snapshot is cached in WebAdmin.jobPerformanceTable and a meta refresh is emitted; otherwise the
 * mode switches to "waitRemoteEndDone". That mode reads the snapshot cached by earlier requests.
 * So the shared table is what carries data from the last running page to the completion page. The
 * same snapshot feeds the summary line, the three chart images, the three statistic tables, and
 * then either the abort and progress controls or the form that acquires the result.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;
import syteto.execagent.ExecAgentPerformanceSet;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.io.File;
import java.util.Date;

/**
 * Holds no per-request state of its own. Job data lives in WebAdmin.jobPerformanceTable and the
 * agent list, and the detailed-statistic flag is read and cleared through
 * PopupDirectoryNavigatorDisplayLoadTestWeblet.
 */
public class PopupDirectoryNavigatorDisplayLoadTestIframeWeblet implements HttpdWebletInterface {

  /**
   * Used both as the meta refresh interval and as the refreshSeconds parameter of every chart
   * image, so the page and its charts reload at the same pace.
   */
  public static final int REFRESH_SECONDS = 5; // 5 seconds

  // escapes request values that are written back into html attributes
  private static String escapeHtml(String value) {
    // Null passes through unchanged. Every other string is rebuilt with the five characters that
    // can close an attribute or tag replaced, for example a"b<c becoming a&quot;b&lt;c.
    if (value == null) {
      return null;
    }
    // Sized to the input length as a starting capacity; the builder grows when entities make the
    // text longer.
    StringBuilder sb = new StringBuilder(value.length());
    for (int x = 0; x < value.length(); x++) {
      char c = value.charAt(x);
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

  /**
   * Produces the whole page in one pass. An action other than "waitRemoteEnd" or
   * "waitRemoteEndDone" gets only the head and an empty body, because every output block is
   * guarded by one of those two values.
   */
  public void execute(HttpRequest request,
		      HttpResponse response,
		      HttpdProperties properties)
    throws Exception {
    
    String filePathB64 = request.getParameter("filePathB64");
    // The raw Base64 value is kept as well as the decoded path, because the raw value is what gets
    // written back into the refresh URL and the hidden form fields.
    String filePath = new Base64Decoder(filePathB64, true).processString();

    String action = request.getParameterString("action");

    // Stays -1 when the parameter is absent. Long.valueOf throws NumberFormatException for a
    // non-numeric value, which ends the request before any HTML is written.
    long execAgentId = -1;
    String execAgentIdStr = request.getParameter("execAgentId");
    if (execAgentIdStr != null) {
      execAgentId = Long.valueOf(execAgentIdStr);
    }
    // Used for the status query, the snapshot request, the cache key, the abort call and the
    // button captions, so all of them refer to the same job.
    int jobId = request.getParameterAsInt("jobId");
	
    String programParamsB64 = request.getParameterString("programParamsB64");
    String programParams = new Base64Decoder(programParamsB64, true).processString();

    // determine jobName
    File file = new File(filePath);
    String jobName = file.getName();
    if (PopupDirectoryNavigatorMime.isZipFile(jobName)) {
      jobName = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(file).getClassName();
    }
    jobName = jobName.substring(0,(jobName.length() - 6));

    // ---------------------------------------------------
    // html-head
    // ---------------------------------------------------
    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");

    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", request));
    
    // ---------------------------------------------------
    // refresh as long job is running
    // ---------------------------------------------------
    ExecAgentConnectDataList eaList = 
      WebAdmin.getExecAgentConnectDataList();
    
    // Reads the request parameter rather than the local variable. At this point both still hold
    // the same value, because action is changed only inside this block.
    if (request.getParameterString("action")
	.equalsIgnoreCase("waitRemoteEnd") == true) {
      ExecAgentConnectDataItem eaItem = eaList.getDataItem(execAgentId);
      ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(eaItem);

      int jobStatus = execAgentNetCmd.getJobStatus(jobId);
      // Only status 1 counts as running; any other value returned by the agent is treated as
      // finished.
      boolean jobRunning = (jobStatus == 1);

      // Changing the mode here means the blocks below read the cached snapshot instead of polling
      // again, and show the acquire button. No refresh tag is written, so the reload loop stops.
      if (jobRunning == false) { // job has just finished
	action = "waitRemoteEndDone";
      } else { // job is still running
	// Rebuilds the current request with the same identifying parameters plus focus=off. abortJob
	// is left out on purpose, so an abort submitted once is not sent again on every reload. The
	// Base64 values are escaped because the URL sits inside the content attribute.
	String refreshUrl = request.getRequest() + "?filePathB64=" + escapeHtml(filePathB64) + "&action=" + "waitRemoteEnd" + "&execAgentId=" + execAgentId + "&jobId=" + jobId + "&programParamsB64=" + escapeHtml(programParamsB64) + "&focus=off";
	// The refresh tag is written after the body tag has been opened, so it ends up inside the body
	// rather than the head.
	response.println("<meta http-equiv=\"refresh\" content=\"" + REFRESH_SECONDS + "; URL=" + refreshUrl + "\">");
      }
    }
    
    // ---------------------------------------------------
    // retrieve ExecAgentPerformanceData and perform
    // graphical output
    // ---------------------------------------------------
    String jobPerformanceKey = 
      ExecAgentPerformanceSet.getKey(jobId, eaList.getDataItem(execAgentId));

    // The key above is built from jobId and the agent item, so running pages and the completion
    // page for the same job read and write the same table entry. The value stays null if no
    // snapshot is received or cached, and then all statistics and running controls are skipped.
    ExecAgentPerformanceData performanceData = null;

    if (action.equalsIgnoreCase("waitRemoteEnd") == true) {
      ExecAgentConnectDataItem eaItem = eaList.getDataItem(execAgentId);
      ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(eaItem);

      // A null snapshot leaves the cache untouched. The refresh tag has already been written, so
      // the page simply tries again on the next reload.
      performanceData = execAgentNetCmd.getJobPerformanceSnapshot(jobId);
      if (performanceData != null) {
	// Overwrites the previous entry. The table therefore always holds the newest snapshot, which
	// the completion page later shows as the final figures.
	WebAdmin.jobPerformanceTable.putPerformanceData(
	  jobPerformanceKey, performanceData);

	// if 'isNearEndOfTest' => notify the parent page
	if (performanceData.isNearEndOfTest() == true) {
	  response.println("<script type=\"text/javascript\">");
	  response.println("<!--");
	  response.println("parent.triggerNearEndOfTest();");
	  response.println("// -->");
	  response.println("</script>");
	}
      }
    }

    // Shows the last figures cached while the job was running. If no snapshot was ever cached
    // under this key, only the acquire form is rendered.
    if (action.equalsIgnoreCase("waitRemoteEndDone") == true) {
      performanceData = WebAdmin.jobPerformanceTable.getPerformanceData(jobPerformanceKey);
    
    }

    if (performanceData != null) {
      // The start time is rendered in the default zone, and that zone's name is printed next to
      // it.
      response.print("<SPAN CLASS=\"icontext\">Test started at " + ZoneTime.dateToShortString(new Date(performanceData.getTestStartDate()), false) + "&nbsp;" + ZoneTime.getDefaultTimeZone() + "&nbsp;&nbsp;/&nbsp;&nbsp;");

      String plannedDuration = "unlimited";
      // A planned duration of zero or less is shown as unlimited instead of a formatted time.
      if (performanceData.getPlannedTestDuration() > 0) {
	plannedDuration = Lib.formatElapsedSeconds(performanceData.getPlannedTestDuration());
      }
      response.println("Planned test duration " + plannedDuration + "&nbsp;&nbsp;/&nbsp;&nbsp;");

      // The loop limit is printed only when it is positive; otherwise the segment is left out
      // entirely.
      if (performanceData.getPlannedLoopsPerUser() > 0) {
	response.println("Max. loops per user " + Lib.formatInt(performanceData.getPlannedLoopsPerUser()) + "&nbsp;&nbsp;/&nbsp;&nbsp;");
      }

      String elapsedSeconds = "";
      // Elapsed time is the snapshot timestamp minus the start, in milliseconds, rounded to the
      // nearest second. For example, 12600 ms becomes 12.6 and is shown as 13 seconds. A
      // difference of zero or less prints nothing.
      long millis = performanceData.getTimeStamp() - performanceData.getTestStartDate();
      if (millis > 0) {
	elapsedSeconds = Lib.formatElapsedSeconds(Math.round(millis/1000F));
	elapsedSeconds = elapsedSeconds + " elapsed";
      }
      response.println(elapsedSeconds + "</SPAN><SPAN CLASS=\"icontext\"><BR>&nbsp;<BR></SPAN>");

      // ---------------------------------------------------
      // image(s)
      // ---------------------------------------------------
      int imageWidth = 231;
      int imageHeight = 156;
      // All three charts share this base URL, and the imageType parameter chooses the chart.
      // Keying by jobPerformanceKey lets the image weblet find the same cached snapshot.
      String imageUrlBase = "/syteto/execagent/ExecAgentPerformanceDataImageWeblet?jobPerformanceKey=" + jobPerformanceKey;
      int tableSpaceColBetweenImages = 10;

      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR>");
      response.println("<TD>");
      // Chart 1 has no minYvalue, while charts 2 and 3 both pass minYvalue=5.
      response.println("<IMG SRC=\"" + imageUrlBase + "&imageType=" + 1 + "&refreshSeconds=" + REFRESH_SECONDS + "\" WIDTH=" + imageWidth + " HEIGTH=" + imageHeight +">");
      response.println("</TD>");
      // Spacer cell that keeps the charts apart. The same 10-pixel width separates the statistic
      // tables below, so the columns line up.
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + tableSpaceColBetweenImages + " HEIGHT=1></TD>");
      response.println("<TD>");
      response.println("<IMG SRC=\"" + imageUrlBase + "&imageType=" + 2 + "&refreshSeconds=" + REFRESH_SECONDS + "&minYvalue=5\" WIDTH=" + imageWidth + " HEIGTH=" + imageHeight +">");
      response.println("</TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + tableSpaceColBetweenImages + " HEIGHT=1></TD>");
      response.println("<TD>");
      response.println("<IMG SRC=\"" + imageUrlBase + "&imageType=" + 3 + "&refreshSeconds=" + REFRESH_SECONDS + "&minYvalue=5\" WIDTH=" + imageWidth + " HEIGTH=" + imageHeight +">");
      response.println("</TD>");
      response.println("</TR>");

      // ---------------------------------------------------
      // statistical data: summary tables
      // ---------------------------------------------------
      response.println("<TR><TD COLSPAN=5><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD></TR>");
  
      // This second row holds three tables under the three charts. The COLSPAN=5 row above spans
      // the three content cells plus the two spacer cells.
      response.println("<TR>");
      response.println("<TD>");

      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Passed URL Calls:&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatLong(performanceData.getPassedUrlCalls()) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Failed URL Calls:&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatLong(performanceData.getFailedUrlCalls()) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Keep-Alive Efficiency (%):&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatFloat(performanceData.getRecycledNetworkConnectionRate()) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Web Transaction Rate:&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatFloat(performanceData.getAverageWebTransactionRate()) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("</TABLE>");

      response.println("</TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + tableSpaceColBetweenImages + " HEIGHT=1></TD>");
      response.println("<TD>");

      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Passed Loops:&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatLong(performanceData.getPassedLoops()) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Failed Loops:&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatLong(performanceData.getFailedLoops()) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">User's Think Time (Sec):&nbsp;</SPAN></TD>");
      // The think time is divided by 1000, which turns milliseconds into the seconds shown in the
      // label. For example, 1500 is shown as 1.5.
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatFloat(((float)(performanceData.getUserThinkTime()))/1000F) + "</SPAN></TD>");
      response.println("</TR>");

      long sessionTime = performanceData.getSessionTime();
      String sessionTimeStr = "";
      // A value of -1 means no session time is available and is shown as a dash instead of a
      // number.
      if (sessionTime == -1) {
	sessionTimeStr = "-";
      } else {
	sessionTimeStr = Lib.formatFloat(((float)sessionTime)/1000F);
      }
      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Average Session Time (Sec):&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + sessionTimeStr + "</SPAN></TD>");
      response.println("</TR>");

      response.println("</TABLE>");

      response.println("</TD>");

      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + tableSpaceColBetweenImages + " HEIGHT=1></TD>");
      response.println("<TD>");
      
      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Transmitted Bytes:&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatLong(performanceData.getTotalSize()) + "</SPAN></TD>");
      response.println("</TR>");
      
      long averageNetworkEstablishTime = performanceData.getAverageNetworkEstablishTime();
      String averageNetworkEstablishTimeStr = "";
      // As with the session time, -1 is shown as a dash. Any other value is printed unchanged as
      // milliseconds.
      if (averageNetworkEstablishTime == -1) {
	averageNetworkEstablishTimeStr = "-";
      } else {
	averageNetworkEstablishTimeStr = Lib.formatLong(averageNetworkEstablishTime);
      }
      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Net. Connect Time (Millisec):&nbsp;</SPAN></TD>");
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + averageNetworkEstablishTimeStr + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Net. Thr. per User (Kbyte/s):&nbsp;</SPAN></TD>");
      // The per-user value is the total throughput divided by the planned number of parallel
      // users, not by the number of users actually active.
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatFloat((performanceData.getTotalNetworkThroughput()/performanceData.getPlannedParallelUsers())) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Net. Throughput (Mbit/s):&nbsp;</SPAN></TD>");
      // Multiplying by 8 and dividing by 1000 turns the Kbyte/s figure into Mbit/s. For example,
      // 2500 Kbyte/s is shown as 20 Mbit/s.
      response.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" + Lib.formatFloat((performanceData.getTotalNetworkThroughput()*8F / 1000F)) + "</SPAN></TD>");
      response.println("</TR>");

      response.println("</TABLE>");
      response.println("</TD>");
      response.println("</TR>");
      response.println("</TABLE>");
    } // (performanceData != null)

    // ---------------------------------------------------
    //
    // if job is still running, present abort button and
    // 'resize-window' button
    //
    // ---------------------------------------------------
    if (action.equalsIgnoreCase("waitRemoteEnd") == true) {

      // The running controls need the snapshot for the progress figure, so they appear only after
      // a snapshot has arrived.
      if (performanceData != null) {
	response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12 BORDER=0><BR>");
	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

	response.println("<TD WIDTH=" + (157-37) + ">");
	// Posts back to this same page with the job's parameters plus abortJob=1. The response to that
	// post sends the abort and keeps polling in running mode.
	response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + escapeHtml(filePathB64) + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"" + "waitRemoteEnd" + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"programParamsB64\" VALUE=\"" + escapeHtml(programParamsB64) + "\">");

	response.println("<INPUT TYPE=HIDDEN NAME=\"abortJob\" VALUE=\"1\">");
	response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Abort Job " + jobId + "\">");
	response.println("</FORM>");
	response.println("</TD>");

	// The abort is sent while this response is being written. The next reload then shows the job's
	// new status.
	boolean abortJob = (request.getParameterAsInt("abortJob") == 1);
	if (abortJob == true) {
	  ExecAgentConnectDataItem eaItem = eaList.getDataItem(execAgentId);
	  ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(eaItem);
	  execAgentNetCmd.abortRunningJob(jobId);
	}

	// ---------------------------------------------------
	// progress display
	// ---------------------------------------------------
	response.println("<TD WIDTH=420 ALIGN=CENTER VALIGN=CENTER>");

	float progressPercentage = 0;

	// Progress by loops is the share of finished loops, passed plus failed, out of the final loop
	// count. For example, 30 + 10 out of 200 gives 20%. This value is not capped.
	if (performanceData.getPlannedLoopsPerUser() > 0) {
	  progressPercentage = 100F * (performanceData.getPassedLoops() + performanceData.getFailedLoops())/(float)performanceData.getFinalLoops();
	}

	// When a planned duration exists, progress by time replaces the loop figure. Milliseconds are
	// cut to whole seconds first. For example, 90500 ms against 300 planned seconds gives 30%. The
	// result is capped at 100.
	if ((performanceData.getPlannedTestDuration() > 0) && (performanceData.getTestDurationMillis() >= 0)) {
	  progressPercentage = 100F * (performanceData.getTestDurationMillis()/1000L) / performanceData.getPlannedTestDuration();
	  if (progressPercentage > 100F) {
	    progressPercentage = 100F;
	  }
	}

	int progressWidth = 300;
	int progressHeight = 12;
	// The percentage goes to the image weblet as a raw float string, and that weblet draws the
	// bar.
	String progressUrl = "/syteto/execagent/ExecAgentJobProgressImageWeblet?width=" + progressWidth + "&height=" + progressHeight + "&progress=" + progressPercentage;

	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	response.println("<TD VALIGN=CENTER NOWRAP><SPAN CLASS=\"icontext\">Progress:</SPAN></TD>");
	response.println("<TD VALIGN=CENTER NOWRAP><SPAN CLASS=\"icontext\">&nbsp;0%&nbsp;</SPAN></TD>");
	response.println("<TD VALIGN=CENTER><IMG SRC=\"" + progressUrl + "\" WIDTH=" + progressWidth + " HEIGHT=" + progressHeight + "></TD>");
	response.println("<TD VALIGN=CENTER NOWRAP><SPAN CLASS=\"icontext\">&nbsp;100%</SPAN></TD>");
	response.println("<TR></TABLE>");

	response.println("</TD>");

	response.println("<TD WIDTH=172 ALIGN=RIGHT>");
	// Reloads the parent page to switch the detailed statistic on or off, using resizeWindow to
	// tell the parent which way to resize.
	response.println("<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLoadTestWeblet\" TARGET=\"_parent\" METHOD=\"GET\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + escapeHtml(filePathB64) + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"" + "waitRemoteEnd" + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"programParamsB64\" VALUE=\"" + escapeHtml(programParamsB64) + "\">");
	response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"" + action + "\">");
	// The button offers the opposite of the current state: "down" when the statistic is enabled,
	// "up" when it is not.
	if (PopupDirectoryNavigatorDisplayLoadTestWeblet.isLiveStatisticEnabled(execAgentId, jobId) == true) {
	  response.println("<INPUT TYPE=HIDDEN NAME=\"resizeWindow\" VALUE=\"down\">");
	  response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Disable Detailed Statistic\">");
	} else {
	  response.println("<INPUT TYPE=HIDDEN NAME=\"resizeWindow\" VALUE=\"up\">");
	  response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"&darr; Detailed Statistic\">");
	}
	response.println("</TD>");
	response.println("</TR></TABLE>");
      }

    }

    // ---------------------------------------------------
    //
    // if job is finished, present the button to acquire
    // the test result
    //
    // ---------------------------------------------------
    if (action.equalsIgnoreCase("waitRemoteEndDone") == true) {

      // The flag is read before it is cleared, so the acquire form can still ask the parent to
      // shrink the window.
      boolean liveStatisticEnabled =
	PopupDirectoryNavigatorDisplayLoadTestWeblet.isLiveStatisticEnabled(execAgentId, jobId);

      // Clears the job's detailed-statistic flag once the job is done.
      PopupDirectoryNavigatorDisplayLoadTestWeblet.disableLiveStatistic(execAgentId, jobId);

      // Hands the finished job to the acquire weblet in the parent frame, with action set to
      // remoteJobCompleted and the same identifying parameters.
      response.println("<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/PopupDirectoryNavigatorAcquireLoadTestWeblet\" TARGET=\"_parent\" METHOD=\"GET\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + escapeHtml(filePathB64) + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"" + "remoteJobCompleted" + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"programParamsB64\" VALUE=\"" + escapeHtml(programParamsB64) + "\">");

      if (liveStatisticEnabled == true) {
	response.println("<INPUT TYPE=HIDDEN NAME=\"resizeWindow\" VALUE=\"down\">");
      }
      
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16 BORDER=0><BR>");

      response.println("<INPUT TYPE=SUBMIT VALUE=\"Job " + jobId + " Completed&nbsp;&nbsp;-&nbsp;&nbsp; Acquire Test Result\">");
      response.println("</FORM>");

      // .. just to make sure...
      response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      // On the completion page the parent is notified unconditionally. This covers jobs that
      // finished before any snapshot reported near end of test.
      response.println("parent.triggerNearEndOfTest();");
      response.println("// -->");
      response.println("</script>");
    }

    // Closes the body in every mode, including when no statistics were rendered.
    response.println("</BODY>");
    response.println("</HTML>");
  }
}
