/*
 * Renders the iframe that shows the live state of one cluster load-test job, chosen by the jobId
 * request parameter. execute gets the job input, agent list and cluster data through per-job
 * cached lookups and asks the job controller for fresh start and cluster status. While the job
 * runs, it polls each running agent job in its own thread and stores each reading in
 * WebAdminHashtable under a job/agent key. It then sums the cached readings into cluster totals,
 * which go to clusterJobPerformanceTable and into the page. A details link reloads this weblet
 * with action=displayExecAgentDetails, and doDisplayExecAgentDetails then prints a script that
 * opens a popup for that agent job.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;
import syteto.execagent.ExecAgentPerformanceSet;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.ClusterJobInputFile;
import syteto.jobcontroller.ClusterJobStatus;
import syteto.jobcontroller.ExecAgentJobStartStatus;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.jobcontroller.JobPerformanceSetItem;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.MD5;
import syteto.utils.ZoneTime;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The weblet has no fields. Whatever it keeps between requests lives in WebAdminHashtable or in
 * WebAdmin's performance tables, keyed by job id.
 */
public class PopupClusterStartFinalIframeWeblet implements HttpdWebletInterface {

   /**
    * Works in two phases. First it gathers status and performance data and computes the totals.
    * Then it prints HTML from top to bottom. Gathering must come first because the near-end
    * script, status bar, statistics, buttons and tables are all printed from its results.
    */
   public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties)
         throws Exception {

      int jobId = httpRequest.getParameterAsInt("jobId");
      // Auto refresh is on only when the parameter equals 1, which is the value that both the
      // checkbox form and the generated links send.
      boolean autoRefresh = httpRequest.getParameterAsInt("autoRefresh") == 1;

      // One command object serves every controller query of this request; the cached lookups use
      // it only on a cache miss.
      JobControllerNetCmd cmd = new JobControllerNetCmd();
      // Names the cluster-wide performance set for this job on the configured controller host. The
      // same key stores the totals computed below and is put into the chart image URLs.
      String performanceSetKey =
            WebAdmin.clusterJobPerformanceTable.getPerformanceSetKey(jobId, ProxySnifferSettings.jobControllerHost);

      // here we get input and status and data to display
      ClusterJobInputFile clusterJobInputFile = hashgetClusterJobInputFile(jobId, cmd);
      // The input file, agent list and cluster data are served from WebAdminHashtable after the
      // first request for this job. Start status and cluster status are asked for again on every
      // render.
      ExecAgentConnectDataList execAgentConnectDataList = hashgetExecAgentConnectDataList(jobId, cmd);
      ExecAgentClusterData clusterData = hashgetExecAgentClusterData(jobId, cmd);
      // This array drives every later loop. It has one entry per agent job, giving the agent id,
      // agent job id, description, final status and start error message.
      ExecAgentJobStartStatus[] execAgentJobStartStatus = cmd.getExecAgentJobsStartStatus(jobId);
      ClusterJobStatus clusterJobStatus = cmd.getClusterJobStatus(jobId);

      // cluster job status 3: job is running
      if (clusterJobStatus.getStatus() != ClusterJobStatus.STATUS_STARTED) {
         // Disable auto-refresh if the cluster job is not running
         autoRefresh = false;
      }

      // Both arrays stay null unless the cluster job is running. In that case no agent is polled,
      // and the page shows only the readings cached earlier.
      ExecAgentPerformanceData[] jobPerformanceData = null;
      PopupClusterStartFinalGetPerformanceThread[] thread = null;

      if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_STARTED) {
         // Get performance from cluster agents in separate threads
         jobPerformanceData = new ExecAgentPerformanceData[execAgentJobStartStatus.length];
         // The arrays are indexed in parallel with the start-status array, so index n always
         // refers to the same agent job.
         thread = new PopupClusterStartFinalGetPerformanceThread[execAgentJobStartStatus.length];

         // This first pass only starts threads, so all running agents are queried at the same time
         // and the wait lasts about as long as the slowest agent. Entries whose agent job is not
         // running keep a null thread and are skipped when joining.
         for (int n = 0; n < execAgentJobStartStatus.length; n++) {

            jobPerformanceData[n] = new ExecAgentPerformanceData();
            thread[n] = null;

            // agent job final status 3: job started on the agent
            if (execAgentJobStartStatus[n].getFinalStatus() == ExecAgentJobStartStatus.FINAL_STATUS_RUNNING) {

               // Connection data is looked up in the cached agent list by the agent id of this
               // start-status entry.
               ExecAgentConnectDataItem execAgentConnectData =
                     execAgentConnectDataList.getDataItem(execAgentJobStartStatus[n].getExecAgentId());
               int execAgentJobId = execAgentJobStartStatus[n].getExecAgentJobId();

               // Each thread gets the connection data and the agent-side job id; it later reports
               // its agent id and agent job id back for the cache key.
               thread[n] = new PopupClusterStartFinalGetPerformanceThread(execAgentConnectData, execAgentJobId);
               thread[n].start();
            }
         }

         // This second pass joins each started thread before reading its result, so every poll has
         // finished before any data is used.
         for (int n = 0; n < execAgentJobStartStatus.length; n++) {

            if (thread[n] != null) {

               thread[n].join();

               jobPerformanceData[n] = thread[n].getExecAgentPerformanceData();
               // A timestamp of -1 marks a failed poll. A good reading replaces the cache entry.
               // On failure the previous cached reading is kept, so the row still shows the last
               // known counts, but it is stored again marked with setInvalidTimeStamp.
               if (jobPerformanceData[n].getTimeStamp() != -1) {
                  hashputPerformanceData(jobId, thread[n].getExecAgentJobId(), thread[n].getExecAgentId(),
                        thread[n].getExecAgentPerformanceData());
               } else {
                  // If nothing was cached yet, hashgetPerformanceData returns a freshly built
                  // object, so this path never works on null.
                  ExecAgentPerformanceData oldData = hashgetPerformanceData(jobId, thread[n].getExecAgentJobId(),
                        thread[n].getExecAgentId());
                  oldData.setInvalidTimeStamp();
                  hashputPerformanceData(jobId, thread[n].getExecAgentJobId(), thread[n].getExecAgentId(), oldData);
               }
            }
         }
      }

      // Counters are summed as long, active threads as int, and rates and throughput as float.
      int totalActiveThreads = 0;
      long totalPassedUrlCalls = 0;
      long totalFailedUrlCalls = 0;
      long totalPassedLoops = 0;
      long totalFailedLoops = 0;
      float totalWebTransactionRate = 0;
      long totalSize = 0;
      float totalNetworkThroughput = 0;
      int numberOfAgentsNearEndOfTest = 0;

      // Get new performance data and calculate totals
      for (int n = 0; n < execAgentJobStartStatus.length; n++) {

         // Reads from the cache, not from jobPerformanceData. Agents that were not polled this
         // time (not running, or the cluster job not started) therefore still count with their
         // last cached values, or with a freshly built object when none was ever stored.
         ExecAgentPerformanceData data = hashgetPerformanceData(jobId, execAgentJobStartStatus[n].getExecAgentJobId(),
               execAgentJobStartStatus[n].getExecAgentId());

         totalActiveThreads += data.getActiveThreads();
         totalPassedUrlCalls += data.getPassedUrlCalls();
         totalFailedUrlCalls += data.getFailedUrlCalls();
         totalPassedLoops += data.getPassedLoops();
         totalFailedLoops += data.getFailedLoops();
         // The average rates of the agents are added to give the cluster's combined rate; for
         // example, agents at 12.5 and 7.5 give 20.0.
         totalWebTransactionRate += data.getAverageWebTransactionRate();
         totalSize += data.getTotalSize();
         totalNetworkThroughput += data.getTotalNetworkThroughput();

         // Counted per agent job so that it can be compared with the array length below.
         if (data.isNearEndOfTest()) {
            numberOfAgentsNearEndOfTest++;
         }
      }

      // Create JobPerformanceSetItem with cluster totals and add it to JobPerformanceSet
      boolean isNearEndOfTest = (numberOfAgentsNearEndOfTest == execAgentJobStartStatus.length);
      // The cluster counts as near its end only when every agent job reports it. With three agents
      // of which two report it, 2 differs from 3 and the flag stays false. With an empty status
      // array, 0 equals 0 and the flag is true. The failed-loop total is cast to int for this
      // item.
      JobPerformanceSetItem jobPerformanceSetItem = new JobPerformanceSetItem(totalPassedUrlCalls,
            (int) totalFailedLoops, totalActiveThreads, isNearEndOfTest);
      // Stores the totals under performanceSetKey, the same key the chart image URLs below pass to
      // JobPerformanceDataImageWeblet.
      WebAdmin.clusterJobPerformanceTable.putPerformanceData(performanceSetKey, jobPerformanceSetItem);

      // * * * *   generate html code   * * * *

      httpResponse.println("<HTML>");
      httpResponse.println("<HEAD>");
      // Declares the charset and an EXPIRES value of 0, so the browser should not serve a cached
      // copy of the status page.
      httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/"
            + "htdocs/format.css\">");
      // autoRefresh has already been cleared unless the cluster job is running, so the meta
      // refresh is written only during a run.
      if (autoRefresh) {
         // The reload URL carries only jobId and autoRefresh, never the action, so an open details
         // popup is not opened again on each reload every 5 seconds.
         String url = httpRequest.getRequest() + "?jobId=" + jobId + "&autoRefresh=1";
         httpResponse.println("<meta http-equiv=\"refresh\" content=\"5; URL=" + url + "\">");
      }
      httpResponse.println("</HEAD>");

      httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" "
            + "MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", httpRequest));

      // open the details popup of an execution agent job if requested
      {
         // The action is set only by the details links in the per-agent table, which also carry
         // the agent id and the agent job id.
         String action = httpRequest.getParameterString("action");
         if (action.equalsIgnoreCase("displayExecAgentDetails")) {
            long execAgentId = httpRequest.getParameterAsLong("execAgentId");
            int execAgentJobId = httpRequest.getParameterAsInt("execAgentJobId");
            // The connection data for the chosen agent comes from the cached agent list.
            ExecAgentConnectDataItem execAgentData = execAgentConnectDataList.getDataItem(execAgentId);

            // The agent-side job id is passed as the jobId argument of doDisplayExecAgentDetails,
            // which talks to that agent directly.
            doDisplayExecAgentDetails(httpRequest, httpResponse, execAgentId, execAgentJobId, execAgentData);
         }
      }

      // When every agent job reports near end, the page calls triggerNearEndOfTest on the
      // enclosing window.
      if (isNearEndOfTest) {
         httpResponse.println("<script type=\"text/javascript\">");
         httpResponse.println("<!--");
         httpResponse.println("parent.triggerNearEndOfTest();");
         httpResponse.println("// -->");
         httpResponse.println("</script>");
      }

      // A 1-pixel-wide image serves as vertical spacing here and elsewhere on the page.
      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3><BR>");

      // progress stays 0 unless the job is done (100) or running (the elapsed share of the planned
      // duration). stopped turns false as soon as one agent job is still running.
      float progress = 0;
      boolean stopped = true;

      {

         // stopped later decides whether the Abort button is shown, and one running agent job is
         // enough to show it.
         for (int n = 0; n < execAgentJobStartStatus.length; n++) {
            if (execAgentJobStartStatus[n].getFinalStatus() == ExecAgentJobStartStatus.FINAL_STATUS_RUNNING) {
               stopped = false;
               break;
            }
         }

         // cluster job status 5: job completed
         if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_DONE) {
            // A completed job shows a full bar value even though the progress bar itself is drawn
            // only while the job is running.
            progress = 100;
         }

         // The status box is grey by default and blue while the cluster job is running.
         String backgroundColor = "#CCCCCC";
         if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_STARTED) {
            backgroundColor = "#64BDE6";
         }

         // display status bar
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         httpResponse.println("<TD><SPAN CLASS=\"smallFormText\">&nbsp;</SPAN></TD>");
         // A bordered inner table inside the coloured cell draws the status box.
         httpResponse.print("<TD NOWRAP BGCOLOR=\"" + backgroundColor + "\">"
               + "<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD HEIGHT=18 >");
            httpResponse.print("<SPAN CLASS=\"smallFormText\">&nbsp;<B>" +
                  "Cluster Job Status = " +
                  ClusterJobStatus.statusToString(clusterJobStatus.getStatus()) +
                  "</B>&nbsp;</SPAN>");
         httpResponse.println("</TD></TR></TABLE></TD>");

         // The start time is the cluster status timestamp, printed with the server's default time
         // zone name.
         String timeZone = ZoneTime.getDefaultTimeZone();
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">&nbsp;&nbsp;" +
                  "Test started at " + ZoneTime.dateToShortString(new Date(clusterJobStatus.getTimestamp()), false) + " "
                  + timeZone + "&nbsp;&nbsp;" + "/" + "&nbsp;&nbsp;"
                  + "</SPAN></TD>");
         // The planned duration is in seconds, the same unit that the progress calculation below
         // uses.
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">" + "Planned test duration "
               + Lib.formatElapsedSeconds(clusterJobInputFile.getPlannedTestDuration()) + "</SPAN></TD>");

         if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_STARTED) {
            // Elapsed seconds are rounded from milliseconds: 90499 ms becomes 90.499 and rounds to
            // 90.
            int elapsed = Math.round((System.currentTimeMillis() - clusterJobStatus.getTimestamp()) / 1000f);
            httpResponse
                  .println("<TD NOWRAP><SPAN CLASS=\"icontext\">" + "&nbsp;&nbsp;" + "/" + "&nbsp;&nbsp;"
                        + Lib.formatElapsedSeconds(elapsed) + " elapsed</SPAN></TD>");
            // Progress is the percentage of the planned duration, capped at 100. For example, 150
            // s elapsed of 600 planned gives 25.0, while 700 s of 600 would give about 116.7 and
            // is capped to 100.
            progress = elapsed * 100f / clusterJobInputFile.getPlannedTestDuration();
            if (progress > 100) {
               progress = 100;
            }
         }

         httpResponse.println("</TR></TABLE>");
      }

      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");

      // Display images charts
      {
         // The page shows three charts of the same cluster performance set. imageType selects the
         // chart and refreshSeconds is passed on to the image weblet; the second and third charts
         // also send minYvalue=5.
         int refreshSeconds = 5;
         int imageWidth = 231;
         int imageHeight = 156;
         // performanceSetKey is appended unencoded, so the URL works only while the key holds no
         // characters that need escaping.
         String imageNamePrefix =
               "/syteto/jobcontroller/JobPerformanceDataImageWeblet" + "?jobPerformanceKey=" + performanceSetKey;
         int spacerWidth = 10;

         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
         httpResponse.println("<TR>");
         httpResponse.println("<TD>");
         httpResponse.println("<IMG SRC=\"" + imageNamePrefix + "&imageType=" +
               1 +
               "&refreshSeconds=" + refreshSeconds + "\"" +
               " WIDTH=" + imageWidth + " HEIGTH=" + imageHeight + ">");
         httpResponse.println("</TD>");
         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" +
               spacerWidth + " HEIGHT=1></TD>");
         httpResponse.println("<TD>");
         httpResponse.println("<IMG SRC=\"" + imageNamePrefix + "&imageType=" +
               2 +
               "&refreshSeconds=" + refreshSeconds + "&minYvalue=5\"" +
               " WIDTH=" + imageWidth + " HEIGTH=" + imageHeight + ">");
         httpResponse.println("</TD>");
         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" +
               spacerWidth + " HEIGHT=1></TD>");
         httpResponse.println("<TD>");
         httpResponse.println("<IMG SRC=\"" + imageNamePrefix + "&imageType=" +
               3 +
               "&refreshSeconds=" + refreshSeconds + "&minYvalue=5\"" +
               " WIDTH=" + imageWidth + " HEIGTH=" + imageHeight + ">");
         httpResponse.println("</TD>");
         httpResponse.println("</TR>");
         // This row spans all five columns of the chart row, which holds three charts and two
         // spacers.
         httpResponse.println("<TR><TD COLSPAN=5>"
               + "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4>"
               + "</TD></TR>");
         httpResponse.println("<TR>");
         // The statistics cells sit below the chart columns, one block under each chart, with
         // spacer cells between them.
         httpResponse.println("<TD>");

         // Display statistics section below image section

         httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");

         // Display passed URL calls and web transaction rate
         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Passed URL Calls:&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" +
               Lib.formatLong(totalPassedUrlCalls) + "</SPAN></TD>");
         httpResponse.println("</TR>");

         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Web Transaction Rate:&nbsp;</SPAN></TD>");
         // The statistics use the same totals as the total row of the agent table, formatted with
         // two decimals.
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" +
               Lib.formatFloat(totalWebTransactionRate, 2) + "</SPAN></TD>");
         httpResponse.println("</TR>");

         httpResponse.println("</TABLE>");

         // End of "Display passed URL calls and web transaction rate"

         httpResponse.println("</TD>");
         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" +
               10 + " HEIGHT=1></TD>");
         httpResponse.println("<TD>");

         // Display failed and passed loops
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");

         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Passed Loops:&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" +
               Lib.formatLong(totalPassedLoops) + "</SPAN></TD>");
         httpResponse.println("</TR>");

         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Failed Loops:&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" +
               Lib.formatLong(totalFailedLoops) + "</SPAN></TD>");
         httpResponse.println("</TR>");

         httpResponse.println("</TABLE>");

         // End of "Display failed and passed loops"

         httpResponse.println("</TD>");
         httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" +
               10 + " HEIGHT=1></TD>");
         httpResponse.println("<TD>");

         // Display Bytes / Traffic rates
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");

         httpResponse.println("<TR>");
         // The byte total is formatted with Lib.formatLong, as in the data rows.
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Transmitted Bytes:&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" +
               Lib.formatLong(totalSize) + "</SPAN></TD>");
         httpResponse.println("</TR>");

         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"icontext\">Total Net. Throughput (Mbit/s):&nbsp;</SPAN></TD>");
         // The summed throughput is multiplied by 8 and divided by 1000 for the Mbit/s label, so a
         // sum of 2500 prints as 20.
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"icontext\">" +
               Lib.formatFloat(totalNetworkThroughput * 8 / 1000) + "</SPAN></TD>");
         httpResponse.println("</TR>");

         httpResponse.println("</TABLE>");

         // End of "Display Bytes / Traffic rates"

         httpResponse.println("</TD>");
         httpResponse.println("</TR>");
         httpResponse.println("</TABLE>");
      }

      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");

      httpResponse.println("<TR>");

      // Display "Abort Cluster Job" button
         if (stopped == false) {
            // The button depends on the agents' final states, not on the cluster status. The form
            // targets the parent window and sends action=abortJob with the jobId to
            // PopupClusterStartFinalWeblet.
            httpResponse.println("<TD WIDTH=152>");

            httpResponse.println("<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/" +
                  "PopupClusterStartFinalWeblet\"" + " TARGET=\"_parent\"" + " METHOD=\"GET\">");
            httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"abortJob\">");
            httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");

            // autoRefresh is passed on so that the parent page can keep the setting after the
            // abort request.
            if (autoRefresh) {
               httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"autoRefresh\" VALUE=\"1\">");
            }

            httpResponse.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Abort Cluster Job\" class=\"smallFormText\">");

            httpResponse.println("</FORM>");
            httpResponse.println("</TD>");
         }
      // End of "Display "Abort Cluster Job" button

      if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_DONE) {
         // Display "Cluster Job Completed. Get Test Result" button
         httpResponse.println("<TD WIDTH=152>");
         // Shown only when the cluster job is done. The form sends the parent window to the
         // acquire weblet with action=acquireFinalAggregate for this job.
         httpResponse.println("<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/" +
               "PopupClusterAcquireLoadTestWeblet\"" + " TARGET=\"_parent\"" + " METHOD=\"GET\">");
         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"acquireFinalAggregate\">");
         httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
         httpResponse.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"" + "Cluster Job Completed" +
               "&nbsp;&nbsp;-&nbsp;&nbsp;Acquire Test Result\">");
         httpResponse.println("</FORM>");
         httpResponse.println("</TD>");
         // End of Display "Cluster Job Completed. Get Test Result" button
      }

      // here we display a progress bar/image
      if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_STARTED) {
         // The bar image is drawn by a separate weblet from the progress value computed above,
         // with 0% and 100% labels on either side.
         int width = 300;
         int height = 12;
         // progress is a float, so the URL carries values such as 25.0.
         String progressBarUrl = "/syteto/execagent/ExecAgentJobProgressImageWeblet" + "?" +
               "width=" + width + "&height=" + height + "&progress=" + progress;
         httpResponse.println("<TD>");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         httpResponse.println("<TD VALIGN=CENTER NOWRAP><SPAN CLASS=\"smallFormText\">Progress:</SPAN></TD>");
         httpResponse.println("<TD VALIGN=CENTER NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;0%&nbsp;</SPAN></TD>");
         httpResponse.println("<TD VALIGN=CENTER><IMG SRC=\"" + progressBarUrl + "\"" + " WIDTH=" + width
               + " HEIGHT=" + height + "></TD>");
         httpResponse.println("<TD VALIGN=CENTER NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;100%</SPAN></TD>");
         httpResponse.println("<TR></TABLE>");
         httpResponse.println("</TD>");
      }

      // Shown only while the cluster job is running.
      if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_STARTED) {

         // display auto-refresh HTML form
         httpResponse.println("<TD NOWRAP WIDTH=20><SPAN CLASS=\"smallFormText\">&nbsp;</SPAN></TD>");
         httpResponse.println("<TD>");
         // The form sends the page back to this weblet with jobId and, if the box is ticked,
         // autoRefresh=1. Applying with the box cleared therefore turns the meta refresh off.
         httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" +
               httpRequest.getRequest() + "\" METHOD=\"GET\">");
         httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"jobId\" VALUE=\"" + jobId + "\">");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         // checked makes the box reflect the current setting after each reload.
         httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"autoRefresh\" VALUE=\"1\"" +
               checked(autoRefresh) + "></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">Auto Refresh&nbsp;&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\" class=\"smallFormText\"></TD>");
         httpResponse.println("</TR></TABLE>");
         httpResponse.println("</FORM>");
         httpResponse.println("</TD>");
         // End of "display auto-refresh HTML form"
      }

      httpResponse.println("</TR>");
      httpResponse.println("</TABLE>");

      httpResponse.println("<P>");  // to separate previous "button" table from following "data" table

      // ********  display performance table   ********

     if (clusterJobStatus.getStatus() == ClusterJobStatus.STATUS_DONE) {
        // Once the job is done, the parent's near-end trigger is called on every render,
        // independently of the near-end flags the agents report.
        httpResponse.println("<script type=\"text/javascript\">");
        httpResponse.println("<!--");
        httpResponse.println("parent.triggerNearEndOfTest();");
        httpResponse.println("// -->");
        httpResponse.println("</script>");
     }

         // The per-agent table has one row per start-status entry, in array order, followed by a
         // grey total row.
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");

         // **********   display table header   **********
         httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Cluster Member</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Job Id</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>State</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Active Users</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Url Calls</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Passed Loops</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Failed Loops</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Web Trans. Rate</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Trans. Bytes</B>&nbsp;</SPAN></TD>");

         httpResponse.println("</TR>");
         // End of "display table header"

         for (int row = 0; row < execAgentJobStartStatus.length; row++) {

            // Get cluster job performance data
            ExecAgentPerformanceData data = hashgetPerformanceData(jobId,
                                               execAgentJobStartStatus[row].getExecAgentJobId(),
                                               execAgentJobStartStatus[row].getExecAgentId());

            String lineColor;

            // Light grey is the default colour. Only an agent job that is still running and whose
            // cached reading has a timestamp of -1 gets the red shade.
            lineColor = "#EEEEEE";

            if (data.getTimeStamp() == -1) {
                // no current performance data from a started agent job

                if (execAgentJobStartStatus[row].getFinalStatus() == ExecAgentJobStartStatus.FINAL_STATUS_RUNNING) {
                   lineColor = "#EEA9A9";
                }
            }

            // data row begins
            httpResponse.println("<TR BGCOLOR=\"" + lineColor + "\">");

            // display execution description
            httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + Lib.toHtmlText(execAgentJobStartStatus[row].getExecAgentDescription()) + "&nbsp;"
                  + "</SPAN></TD>");
            // End of "display execution description"

            // format link to agent job details
            String url = httpRequest.getRequest() + "?jobId=" + jobId + "&action=displayExecAgentDetails" +
                  "&execAgentId=" + execAgentJobStartStatus[row].getExecAgentId() +
                  "&execAgentJobId=" + execAgentJobStartStatus[row].getExecAgentJobId();
            // The link reloads this iframe with the details action and both ids of the agent. It
            // keeps autoRefresh so the setting survives the click.
            if (autoRefresh) {
               url += "&autoRefresh=1";
            }
            // End of "format link to agent job details"

            // display job Id and details link
            httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            // The agent-side job id is shown, not the cluster job id.
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT WIDTH=100%><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + execAgentJobStartStatus[row].getExecAgentJobId() + "&nbsp;</SPAN></TD>");
            // The details icon is the only link to the agent popup.
            httpResponse.println("<TD><A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/" +
                  "htdocs/smallDetails.gif" + "\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Job Details\"></A></TD>");
            httpResponse.println("<TD>&nbsp;</TD>");
            httpResponse.println("</TR></TABLE></TD>");
            // End of "display job Id and details link"

            // display job state
            String bkgColor = "";
            // The state cell is blue for running agent jobs, the same colour as the status box of
            // a running cluster job.
            if (execAgentJobStartStatus[row].getFinalStatus() == ExecAgentJobStartStatus.FINAL_STATUS_RUNNING) {
               bkgColor = " BGCOLOR=\"#64BDE6\"";
            }
            // finalStatusToString turns the numeric final status into the label shown.
            httpResponse.println("<TD NOWRAP" + bkgColor + "><SPAN CLASS=\"smallFormText\">&nbsp;" +
                    ExecAgentJobStartStatus.finalStatusToString(execAgentJobStartStatus[row].getFinalStatus())
                    + "&nbsp;" + "</SPAN></TD>");
            // End of "display job state"

            // display active threads
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + data.getActiveThreads() + "&nbsp;" + "</SPAN></TD>");
            // End of "display active threads"

            // display passed url calls
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + data.getPassedUrlCalls() + "&nbsp;" + "</SPAN></TD>");
            // End of "display passed url calls"

            // display passed loops
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + data.getPassedLoops() + "&nbsp;" + "</SPAN></TD>");
            // End of "display passed loops"

            // display failed loops
            bkgColor = "";
            // Any failed loop at all marks the cell red.
            if (data.getFailedLoops() > 0) {
               bkgColor = " BGCOLOR=\"#EEA9A9\"";
            }
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT" + bkgColor + "><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + data.getFailedLoops() + "&nbsp;" + "</SPAN></TD>");
            // end of "display failed loops"

            // display web transaction rate
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + Lib.formatFloat(data.getAverageWebTransactionRate(), 2) + "&nbsp;" + "</SPAN></TD>");
            // End of "display web transaction rate"

            // display total size
            httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + Lib.formatLong(data.getTotalSize()) + "&nbsp;" + "</SPAN></TD>");
            // End of "display total size"

            // data row ends
            httpResponse.println("</TR>");

         } // end of for loop

         // **********   display total row with same format as data rows   **********

         httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");

         // The label spans the first three columns (member, job id, state), so the totals line up
         // under the numeric columns. The cluster name is HTML-escaped like the agent
         // descriptions.
         httpResponse.println("<TD NOWRAP COLSPAN=3><SPAN CLASS=\"smallFormText\">&nbsp;<B>" +
               "Total: " + Lib.toHtmlText(clusterData.getClusterName()) + "</B>&nbsp;</SPAN></TD>");

         // The counts in this row are printed without formatting, as in the data rows. Only the
         // rate and the byte total are formatted.
         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
               + totalActiveThreads + "&nbsp;</SPAN></TD>");

         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
               + totalPassedUrlCalls + "&nbsp;</SPAN></TD>");

         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
               + totalPassedLoops + "&nbsp;</SPAN></TD>");

         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
               + totalFailedLoops + "&nbsp;</SPAN></TD>");

         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
               + Lib.formatFloat(totalWebTransactionRate, 2) + "&nbsp;</SPAN></TD>");

         httpResponse.println("<TD NOWRAP ALIGN=RIGHT><SPAN CLASS=\"smallFormText\">&nbsp;"
               + Lib.formatLong(totalSize) + "&nbsp;</SPAN></TD>");

         httpResponse.println("</TR>");

         // **********  end of display total row **********

      httpResponse.println("</TABLE>");

      // Display errors (if any)

      boolean startupFailed = false;

      // agent job final status 2: startup failed
      for (int n = 0; n < execAgentJobStartStatus.length; n++) {
         // The scan stops at the first agent job whose start failed; one is enough to show the
         // failure table.
         if (execAgentJobStartStatus[n].getFinalStatus() == ExecAgentJobStartStatus.FINAL_STATUS_START_FAILED) {
            startupFailed = true;
            break;
         }
      }

      if (startupFailed) {

         httpResponse.println("&nbsp;<BR>");
         httpResponse.println("&nbsp;&nbsp;<SPAN CLASS=\"smallFormText\"><B>Startup Failures:</B></SPAN><BR>");

         // Show table of failed agents
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");

         // display table header
         httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Cluster Member</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Job Id</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>State</B>&nbsp;</SPAN></TD>");
         httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;<B>Error Reason</B>&nbsp;</SPAN></TD>");

         httpResponse.println("</TR>");

         for (int row = 0; row < execAgentJobStartStatus.length; row++) {

            // Only agent jobs whose start failed get a row, so the number of rows equals the
            // number of failed starts.
            if (execAgentJobStartStatus[row].getFinalStatus() != ExecAgentJobStartStatus.FINAL_STATUS_START_FAILED) {
               continue;
            }

            // row starts
            String lineColor = "#EEA9A9";
            // Every row here uses the same red shade as stale running rows in the main table.
            httpResponse.println("<TR BGCOLOR=\"" + lineColor + "\">");

            // display execution description
            httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + Lib.toHtmlText(execAgentJobStartStatus[row].getExecAgentDescription()) + "&nbsp;"
                  + "</SPAN></TD>");
            // End of "display execution description"

            // display job Id
            httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + execAgentJobStartStatus[row].getExecAgentJobId() + "&nbsp;</SPAN></TD>");
            // end of "display job Id"

            // display Final Status
            httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + ExecAgentJobStartStatus.finalStatusToString(execAgentJobStartStatus[row].getFinalStatus())
                  + "&nbsp;</SPAN></TD>");
            // End of "display Final Status"

            // display error reason
            httpResponse.println("<TD NOWRAP><SPAN CLASS=\"smallFormText\">&nbsp;"
                  + Lib.toHtmlText(execAgentJobStartStatus[row].getStartExceptionMessage())
                  + "&nbsp;</SPAN></TD>");
            // End of "display error reason"

            httpResponse.println("</TR>");             // row ends

         } // end of loop for next agent

         // ********  end of display table   ********

         httpResponse.println("</TABLE>");

      } // end of "if (startupFailed) {"

      // The BODY tag itself is opened by the string returned from SssiGetHtmlBody.htmlBody.
      httpResponse.println("</BODY>");
      httpResponse.println("</HTML>");

   } // end of execute()

   /**
    * Per-job read-through cache. The first call for a job asks the job controller and stores the
    * result under a key such as "7:clusterData" for job 7. Later calls return the stored object
    * without a network request. Nothing in this class removes these entries.
    */
   public static ExecAgentClusterData hashgetExecAgentClusterData(int jobId, JobControllerNetCmd cmd)
         throws IOException {
      String hashKey = "" + jobId + ":clusterData";
      Object cachedValue = WebAdminHashtable.getAttribute(hashKey);
      if (cachedValue != null) {
         return (ExecAgentClusterData) cachedValue;
      } else {
         ExecAgentClusterData clusterData = cmd.getClusterData(jobId);
         WebAdminHashtable.setAttribute(hashKey, clusterData);
         return clusterData;
      }
   }

   /**
    * Same caching pattern, with the suffix clusterJobIn. The planned test duration shown in the
    * status bar and used for progress comes from this cached input file.
    */
   public static ClusterJobInputFile hashgetClusterJobInputFile(int jobId, JobControllerNetCmd cmd)
         throws IOException {
      String hashKey = "" + jobId + ":clusterJobIn";
      Object cachedValue = WebAdminHashtable.getAttribute(hashKey);
      if (cachedValue != null) {
         return (ClusterJobInputFile) cachedValue;
      } else {
         ClusterJobInputFile clusterJobInputFile = cmd.getJobInputFile(jobId);
         WebAdminHashtable.setAttribute(hashKey, clusterJobInputFile);
         return clusterJobInputFile;
      }
   }

   /**
    * Same caching pattern, with the suffix clusterExecAgentList. The list gives the connection
    * data that the polling threads and the details popup need for each agent id.
    */
   private static ExecAgentConnectDataList hashgetExecAgentConnectDataList(int jobId, JobControllerNetCmd cmd)
      throws IOException {
      String hashKey = "" + jobId + ":clusterExecAgentList";
      Object cachedValue = WebAdminHashtable.getAttribute(hashKey);
      if (cachedValue != null) {
         return (ExecAgentConnectDataList)cachedValue;
      } else {
         ExecAgentConnectDataList execAgentConnectDataList = cmd.getExecAgentList(jobId);
         WebAdminHashtable.setAttribute(hashKey, execAgentConnectDataList);
         return execAgentConnectDataList;
      }
   }

   /**
    * The key combines cluster job id, agent job id and agent id. Job 7, agent job 3 and agent 42
    * give "7:3:42:clusterPerf", so readings of different agent jobs are kept apart.
    */
   private static void hashputPerformanceData(int jobId, int execAgentJobId, long execAgentId,
                                              ExecAgentPerformanceData performanceData) {
      String hashKey = "" + jobId + ":" + execAgentJobId + ":" + execAgentId + ":clusterPerf";
      WebAdminHashtable.setAttribute(hashKey, performanceData);
   }

   /**
    * Must build the key exactly like hashputPerformanceData does. On a miss it returns a new
    * ExecAgentPerformanceData that is not stored, so callers never get null; such an object enters
    * the cache only if the caller puts it back.
    */
   private static ExecAgentPerformanceData hashgetPerformanceData(int jobId, int execAgentJobId, long execAgentId) {
      String hashKey = "" + jobId + ":" + execAgentJobId + ":" + execAgentId + ":clusterPerf";
      Object cachedValue = WebAdminHashtable.getAttribute(hashKey);
      if (cachedValue != null) {
         return (ExecAgentPerformanceData)cachedValue;
      } else {
         return new ExecAgentPerformanceData();
      }
   }

   /**
    * Returns the attribute that pre-ticks the auto-refresh checkbox, or an empty string.
    */
   private static String checked(boolean isChecked) {
      if (isChecked) {
         return " CHECKED";
      } else {
         return "";
      }
   }

   /**
    * Contacts the agent directly with its connection data, reads the agent job's input and status,
    * and prints a script that opens a popup. jobId here is the agent-side job id. A status of 0
    * switches the target to the display weblet in waitRemoteEnd mode and first recreates the job's
    * performance set; any other status opens the acquire weblet.
    */
   public static void doDisplayExecAgentDetails(HttpRequest httpRequest, HttpResponse httpResponse,
                                                long execAgentId, int jobId,
                                                ExecAgentConnectDataItem execAgentConnectDataItem)
         throws IOException {

      ExecAgentNetCmd cmd = new ExecAgentNetCmd(execAgentConnectDataItem);
      ExecAgentJob jobData = cmd.getJobInput(jobId);
      int jobStatus = cmd.getJobStatus(jobId);

      String filePath = getProjectNavigatorDirectory(jobData, httpRequest);
      // The path is the chosen directory plus the test's class file name. It and the program
      // arguments are Base64-encoded for use as URL parameters.
      String filePathB64 = Base64Encoder.encodeForCGI(filePath + WebAdmin.fileSeparator
            + jobData.getLoadTestFilename() + ".class");
      long startTime = jobData.getExecStartTime();
      String programParamsB64 = Base64Encoder.encodeForCGI(jobData.getLoadTestArgs());

      String url = "/syteto/webadmininterface/PopupDirectoryNavigatorAcquireLoadTestWeblet?"
            + "filePathB64=" + filePathB64 + "&execAgentId=" + execAgentId + "&jobId=" + jobId
            + "&startTime=" + startTime + "&programParamsB64=" + programParamsB64;

      // job status 0: open the display weblet instead and reset the job's performance set
      if (jobStatus == 0) {

         url = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLoadTestWeblet?"
               + "filePathB64=" + filePathB64 + "&action=waitRemoteEnd" + "&execAgentId=" + execAgentId
               + "&jobId=" + jobId + "&startTime=" + startTime + "&programParamsB64=" + programParamsB64;

         // replace the job's performance set with a new one
         {
            // The old set is removed before the new one is created, so the display weblet starts
            // with an empty performance history for this agent job.
            String key = ExecAgentPerformanceSet.getKey(jobId, execAgentConnectDataItem);
            WebAdmin.jobPerformanceTable.remove(key);
         }

         WebAdmin.jobPerformanceTable.createPerformanceSet(jobId, execAgentConnectDataItem);
      }

      // The window name is built from an MD5 of the agent id and job id. Repeated clicks for the
      // same agent job therefore reuse one named browser window, while different agent jobs open
      // separate ones.
      MD5 md5 = new MD5("" + execAgentId + ":" + jobId);
      md5.calc();

      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");
      httpResponse.println("F = window.open(\"" + url + "\", \"StartLoadTest" + md5.toString()
            + "\", \"width=800,height=485,"
            + "resizable=yes,scrollbars=yes\");");
      httpResponse.println("// -->");
      httpResponse.println("</script>");

   } // end of doDisplayExecAgentDetails()

   /**
    * Picks the directory that the popup works with, trying these in order: the writable parent
    * directory of the file the test was loaded from, then the user's current project directory if
    * it exists, is a directory and is writable, and finally the MyTests path. An exception in
    * either check is printed, and the next option is tried.
    */
   private static String getProjectNavigatorDirectory(ExecAgentJob jobData, HttpRequest httpRequest) {

      // If test was acquired from execution agent then the execution file and/or source
      // directory may be the prefered directory for displaying test

      String localPath = jobData.getLoadedFromLocalPath();
      if (localPath != null) {

         try {
            File file = new File(localPath);
            // getParentFile returns null for a bare file name; in that case the next option is
            // used.
            file = file.getParentFile();
            if (file != null) {
               if (file.exists()) {
                  if (file.isDirectory()) {
                     if (file.canWrite()) {
                        // Returns the canonical form of the parent directory, with relative
                        // segments resolved.
                        return file.getCanonicalPath();
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Use the current project navigator directory if we can't use loaded file source path
      String currentProjectDirectory = WebUserContextFilter.getWebUserContext(httpRequest).getCurrentProjectDirectory();
      if (currentProjectDirectory != null) {
         try {
            File file = new File(currentProjectDirectory);
            if (file.exists() && file.isDirectory() && file.canWrite()) {
               // The project directory is returned exactly as stored, without being made
               // canonical.
               return currentProjectDirectory;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Use user MyTests as last option directory
      return WebAdmin.getMyTestsPath();
   }

} // end of PopupClusterStartFinalIframeWeblet.java
