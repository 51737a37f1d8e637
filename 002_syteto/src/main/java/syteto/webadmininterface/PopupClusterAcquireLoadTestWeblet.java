/*
 * Renders an HTML popup for a completed cluster load-test job: it lists the files of the job's
 * main, cluster or exec-agent directory and lets the user copy selected files into a local
 * writable directory. execute reads jobId, directoryType and execAgentId from the request and
 * loads the cluster data, exec agent list and job input file through one JobControllerNetCmd. It
 * then picks the target directory, writes the page header, and runs the optional action: pull the
 * final aggregate, show one agent's details, or acquire files. Last, it renders the listing inside
 * a form that posts back with action acquireFiles. isInsideDirectory checks each requested name
 * before it is written. htmlHeader defines the JavaScript functions that scripts emitted later in
 * execute call.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.ClusterJobFileItem;
import syteto.jobcontroller.ClusterJobInputFile;
import syteto.jobcontroller.ClusterJobStatus;
import syteto.jobcontroller.JobController;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.utils.Lib;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Holds no instance state: everything a request needs lives in locals of execute, so one instance
 * can serve any request.
 */
public class PopupClusterAcquireLoadTestWeblet implements HttpdWebletInterface {

    /**
     * Codes carried in the directoryType request parameter and hidden form field. The switch in
     * execute uses them to choose which directory lookup fills the listing.
     */
    public static final int DIRECTORY_TYPE_JOB_MAIN = 1;
    public static final int DIRECTORY_TYPE_JOB_CLUSTER = 2;
    public static final int DIRECTORY_TYPE_JOB_EXECAGENT = 3;

    private final static boolean SIMPLE_MENU = true;

    public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception
    {
        int jobId = httpRequest.getParameterAsInt("jobId");
        int dirType = httpRequest.getParameterAsInt("directoryType");
        // A directoryType of -1 is mapped to the main job directory.
        if (dirType == -1) dirType = DIRECTORY_TYPE_JOB_MAIN;
        long execAgentId = httpRequest.getParameterAsLong("execAgentId");

        // get relevant data structures
        JobControllerNetCmd jcNetCmd = new JobControllerNetCmd();
        // These three lookups happen before any action runs and are reused for the header text,
        // the agent popup, file acquisition and the row labels.
        ExecAgentClusterData clusterData = jcNetCmd.getClusterData(jobId);
        ExecAgentConnectDataList execAgentList = jcNetCmd.getExecAgentList(jobId);
        ClusterJobInputFile jobInputFile = jcNetCmd.getJobInputFile(jobId);

        // Get target directory for test results
        String targetDir = getProjectNavigatorDirectory(jobInputFile, httpRequest);

        // html header
        htmlHeader(httpRequest, httpResponse, jobId);

        // Actions are compared case-insensitively, and each branch below is checked independently.
        String action = httpRequest.getParameterString("action");
        // Runs before the status fetch below, so the status used for row colouring already
        // reflects this pull.
        if (action.equalsIgnoreCase("acquireFinalAggregate")) {
            // this command will "pull" the final data aggregate ...
            jcNetCmd.doJobPerformanceDataAggregate(jobId);
        }

        // Read after the optional aggregate pull. aggregatePerformanceDataStatus and
        // aggregatePerformanceDataSuccessful drive the red rows and the "no data available" marks.
        ClusterJobStatus status = jcNetCmd.getClusterJobStatus(jobId);

        // Gets the agent-side job id from the controller and delegates the details page. An
        // IOException from that call is turned into a browser alert naming the agent, so the
        // listing below still renders.
        if (action.equalsIgnoreCase("openExecAgentPopup")) {
            // acquire Exec Agent Job Id
            int execAgentJobId = jcNetCmd.getExecAgentJobId(jobId, execAgentId);
            ExecAgentConnectDataItem execAgentData = execAgentList.getDataItem(execAgentId);
            try {
                PopupClusterStartFinalIframeWeblet.doDisplayExecAgentDetails(httpRequest, httpResponse, execAgentId, execAgentJobId, execAgentData);
            } catch (java.io.IOException ioe) {
                httpResponse.println("<script type=\"text/javascript\">");
                httpResponse.println("<!--");
                // The description is HTML-escaped, and the Java literal \\\" emits \" so the
                // JavaScript string shows literal double quotes around the name.
                httpResponse.println("alert('Exec Agent \\\"" + Lib.toHtmlText(execAgentData.getDescription()) + "\\\" not reachable.');");
                httpResponse.println("// -->");
                httpResponse.println("</script>");
            }
        }


        // do a file acquisition?
        int selectedFiles = 0;
        if (action.equalsIgnoreCase("acquireFiles")) {

            // Matches the "Load *.prxres File" checkbox. Its value is 1 only when that box was
            // ticked in the submitted form.
            boolean showPrxPerformanceData = (httpRequest.getParameterAsInt("loadPrxFileToAnalyseLoadTest") == 1) ? true : false;

            // query all enabled parameter toggles
            String[] parameterNames = (String[]) httpRequest.getParameterNames();
            java.util.Vector htdocsCoreFiles = new java.util.Vector();
            for (int i=0; i<parameterNames.length; i++) {
                if (parameterNames[i].startsWith("acquireFile_")) {
                    String fileName = httpRequest.getParameter(parameterNames[i]);
                    htdocsCoreFiles.addElement(fileName);
                }
            }
            for (int hIndex=0; hIndex<htdocsCoreFiles.size(); hIndex++) {
                String fileName = (String) htdocsCoreFiles.elementAt(hIndex);
                // Names that resolve outside targetDir are skipped without a message. For example,
                // targetDir /p with name "../x" resolves to /x, which is not under "/p/".
                if (!isInsideDirectory(targetDir, fileName)) {
                    continue;
                }
                // Acquire this file ...
                byte[] data = jcNetCmd.acquireJobFile(jobId, dirType, execAgentId, fileName);

                // and save into Project Navigator Directory
                String destFilename = targetDir + JobController.FILE_SEPARATOR + fileName;
                java.io.BufferedOutputStream bufOs = null;
                try {
                    // FileOutputStream replaces any existing file of the same name in the target
                    // directory.
                    bufOs = new java.io.BufferedOutputStream(new java.io.FileOutputStream(destFilename));
                    bufOs.write(data);
                    bufOs.close();
                    // Incremented only after close, so a failed write is not counted.
                    selectedFiles ++;

                    // .prxres-Datei in PerfAnalyse laden?
                    if (showPrxPerformanceData && PopupDirectoryNavigatorMime.isPerformanceData(fileName)) {
                        // The local path is Base64-encoded with the CGI variant so it can travel
                        // as a URL query parameter.
                        String loadFileB64 = syteto.utils.Base64Encoder.encodeForCGI(destFilename);

                        httpResponse.println("<script type=\"text/javascript\">");
                        httpResponse.println("<!--");
                        httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestWeblet?loadFileB64=" + loadFileB64 + "\", \"AnalyseLoadtest\", " +
                                "\"width=1010,height=500,resizable=yes\");");
                        httpResponse.println("// -->");
                        httpResponse.println("</script>");

                    }

                    // and ask for close window?
                    if (httpRequest.getParameterAsInt("closeWindow") == 1) {

                        httpResponse.println("<script type=\"text/javascript\">");
                        httpResponse.println("<!--");
                        httpResponse.println("window.setTimeout(\"PopupWindowCloseOnly()\", 5000);");
                        httpResponse.println("// -->");
                        httpResponse.println("</script>");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (bufOs != null) {
                        try { bufOs.close(); } catch (Exception e2) {}
                    }
                }
            }

        }



        // get directory listing for the selected directory type
        ClusterJobFileItem jobDir[] = null;
        // execAgentId matters only for the exec-agent lookup. The other two lookups use just the
        // job id.
        switch (dirType) {
        case DIRECTORY_TYPE_JOB_MAIN       : jobDir = jcNetCmd.getJobDirectoryLookup(jobId);
                                             break;
        case DIRECTORY_TYPE_JOB_CLUSTER    : jobDir = jcNetCmd.getJobClusterSubdirectoryLookup(jobId);
                                             break;
        case DIRECTORY_TYPE_JOB_EXECAGENT  : jobDir = jcNetCmd.getJobExecAgentSubdirectoryLookup(jobId, execAgentId);
                                             break;
        }


        // display result

        httpResponse.println("<SPAN CLASS=\"subtit\">" + jobInputFile.getLoadTestFilename() + ": " + "Test Completed" + "&nbsp;&nbsp;" + "-" + "&nbsp;&nbsp;" +
                             "Cluster: " + Lib.toHtmlText(clusterData.getClusterName()) + "</SPAN><BR>");

        httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");

        // The empty ACTION posts back to this same URL. The hidden fields re-send jobId,
        // directoryType and execAgentId, so the submit returns to the same view with action
        // acquireFiles.
        httpResponse.println("<FORM style=\"display: inline\" ACTION=\"\" METHOD=\"POST\">");
        httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"jobId\" VALUE=\"" + jobId + "\">");
        httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"directoryType\" VALUE=\"" + dirType + "\">");
        httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
        httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"acquireFiles\">");

        httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
        httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
        // The main directory gets a blank cell. Subdirectories get an up link carrying only jobId,
        // so the next request has no directoryType and, if that reads as -1, shows the main
        // directory.
        if (dirType == DIRECTORY_TYPE_JOB_MAIN) {
            httpResponse.println("<TD>" + "&nbsp;&nbsp;" + "</TD>");
        } else {
            String href = httpRequest.getRequest() + "?jobId=" + jobId;
            httpResponse.println("<TD ALIGN=CENTER><A HREF=\"" + href + "\">" +
                                 "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "smallDirectoryUp.gif" + "\" WIDTH=13 HEIGHT=11 BORDER=0" +
                                 " " + "TITLE=\"" + "Back to Top Directory" + "\"" + ">" + "</A>" +
                                 "</TD>");
        }
        // The column header names the cluster or the agent whose directory is shown.
        String fileHeaderStr = "<B>" + "File" + "</B>";
        if (dirType == DIRECTORY_TYPE_JOB_CLUSTER) fileHeaderStr += "&nbsp;&nbsp;&nbsp;" + "(Cluster: " + Lib.toHtmlText(clusterData.getClusterName()) + ")";
        if (dirType == DIRECTORY_TYPE_JOB_EXECAGENT) {
            ExecAgentConnectDataItem execAgentData = execAgentList.getDataItem(execAgentId);
            fileHeaderStr += "&nbsp;&nbsp;&nbsp;" + "(Exec Agent: " + Lib.toHtmlText(execAgentData.getDescription()) + ")";
        }

        httpResponse.println("<TD>&nbsp;" + fileHeaderStr + "&nbsp;</TD>" );
        httpResponse.println("<TD>&nbsp;" + "<B>" + "Size" + "</B>" + "&nbsp;</TD>");
        httpResponse.println("<TD>&nbsp;" + "<B>" + "Modified" + "</B>" + "&nbsp;</TD>");
        httpResponse.println("</TR>");

        for (int i=0; i<jobDir.length; i++)
        {
            String rowBg = "#EEEEEE";
            // Agent subdirectories turn red when the overall aggregate status is not 1 and this
            // agent's aggregate failed. The agent id is the text after the first "_", e.g. "x_42"
            // gives 42. The "cluster" check comes first, so that name is never parsed as a number.
            if ((status.getAggregatePerformanceDataStatus() != 1) &&
               jobDir[i].isDirectory() && !jobDir[i].getFileName().equalsIgnoreCase("cluster") &&
               !status.aggregatePerformanceDataSuccessful(Long.valueOf(jobDir[i].getFileName().substring(jobDir[i].getFileName().indexOf("_")+1)).longValue())) {
                rowBg = "#EEA9A9";
            }
            httpResponse.println("<TR BGCOLOR=\"" + rowBg + "\">");
            long directoryEntryExecAgentId = -1;
            if (jobDir[i].isDirectory()) {
                // The cluster subdirectory gets no listing row.
                if (jobDir[i].getFileName().equalsIgnoreCase("cluster")) continue;
                // exec agent sub directory
                directoryEntryExecAgentId = Long.valueOf(jobDir[i].getFileName().substring(jobDir[i].getFileName().indexOf("_")+1)).longValue();
                String src = "<IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Exec Agent Job Details\">";
                // Reloads this page with action openExecAgentPopup for that agent, keeping the
                // current directory view.
                String href = httpRequest.getRequest() + "?jobId=" + jobId + "&directoryType=" + dirType + "&execAgentId=" + directoryEntryExecAgentId + "&action=openExecAgentPopup";
                String link = "<A HREF=\"" + href + "\">" + src + "</A>";
                httpResponse.println("<TD ALIGN=CENTER HEIGHT=24>" + link + "</TD>");
            } else {
                // file
                String rawStr = "";
                // In the main directory, result files (.prxres) are pre-ticked for acquisition.
                if ((dirType == DIRECTORY_TYPE_JOB_MAIN) && jobDir[i].getFileName().endsWith(".prxres")) {
                    rawStr = " CHECKED";
                }
                // The row index makes each checkbox name unique. The HTML-escaped file name
                // becomes the submitted value that the acquireFiles loop reads.
                httpResponse.println("<TD NOWRAP ALIGN=CENTER>&nbsp;" + "<INPUT TYPE=\"CHECKBOX\" NAME=\"acquireFile_" + i + "\"" + " VALUE=\"" + Lib.toHtmlText(jobDir[i].getFileName()) + "\" " + rawStr + ">" + "&nbsp;</TD>");
            }

            String fileStr = Lib.toHtmlText(jobDir[i].getFileName());
            String linkStr = null;

            if (jobDir[i].isDirectory()) {
                // Builds the agent label from its concurrent user count, with plural handling: 1
                // gives "1 user", 3 gives "3 users".
                int concurrentUsers = clusterData.getMember(directoryEntryExecAgentId).getConcurrentUsers();
                String concurrentUsersStr = "" + concurrentUsers + " user";
                if (concurrentUsers != 1) concurrentUsersStr += "s";
                fileStr = "Exec Agent" + "&nbsp;" + "<B>" + Lib.toHtmlText(execAgentList.getDataItem(directoryEntryExecAgentId).getDescription()) +
                           "</B>" + ": " + concurrentUsersStr;
                // Marks agents whose aggregated performance data did not succeed.
                if (!status.aggregatePerformanceDataSuccessful(directoryEntryExecAgentId)) fileStr += "&nbsp;&nbsp;" + "<B>[" + "no data available" + "]</B>";
                fileStr = "&nbsp;" + fileStr + "&nbsp;";
            } else
            if ((dirType == DIRECTORY_TYPE_JOB_MAIN) && jobDir[i].getFileName().endsWith(".prxres")) {
                // Main-directory result files are shown highlighted and bold, without a download
                // link.
                fileStr = "<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0 BGCOLOR=\"#7ACBF0\"><TR>" +
                          "<TD>" +
                          "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "loadtestResultSelect.gif" + "\" WIDTH=6 HEIGHT=14 BORDER=0" +
                          " " + "TITLE=\"" + "Cluster Job Test Result" + "\"" +
                          ">" +
                          "</TD>" +
                          "<TD>" + "<B>" + fileStr + "</B>" + "</TD>" +
                          "</TR></TABLE>";
            } else
            if (!(jobDir[i].getFileName().endsWith(".class") || jobDir[i].getFileName().endsWith(".prxres"))) {
                StringBuffer href = new StringBuffer();
                href.append("/syteto/jobcontroller/JobControllerDownloadJobFileWeblet");
                href.append("?jobId=" + jobId);
                href.append("&directoryType=" + dirType);
                href.append("&execAgentId=" + execAgentId);
                // The file name is HTML-escaped for the attribute.
                href.append("&fileName=" + Lib.toHtmlText(jobDir[i].getFileName()));
                linkStr = href.toString();
            } else {
                fileStr = "&nbsp;" + fileStr + "&nbsp;";
            }

            // Rows without a download link print the label as built above.
            if (linkStr == null) {
                httpResponse.println("<TD NOWRAP>" + fileStr + "</TD>");
            } else {
                httpResponse.println("<TD NOWRAP>&nbsp;" +
                                    "<A HREF=\"" + linkStr + "\" TARGET=\"_blank\">" + fileStr + "</A>" +
                                    "&nbsp;</TD>");
            }
            // Directories show an empty size cell.
            if (jobDir[i].isDirectory()) {
                // no file length
                httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
            } else {
                httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(jobDir[i].getFileSize()) + "&nbsp;</TD>");
            }
            // getLastModified is treated as epoch milliseconds for Date.
            Date lastModified = new Date(jobDir[i].getLastModified());
            httpResponse.println("<TD NOWRAP>&nbsp;" + syteto.utils.ZoneTime.dateToShortString(lastModified, false) + "&nbsp;</TD>");

            httpResponse.println("</TR>");
        }
        httpResponse.println("</TABLE>");
        httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=1 HEIGHT=16 BORDER=0><BR>");
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Acquire Selected Files\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
        // Both options are ticked by default each time the form is rendered, whatever was
        // submitted before.
        httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"loadPrxFileToAnalyseLoadTest\" VALUE=\"1\" CHECKED>Load *.prxres File on Analyse Load Test Menu</TD>");
        httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "<INPUT TYPE=\"CHECKBOX\" NAME=\"closeWindow\" VALUE=\"1\" CHECKED>Close window after acquire" + "</TD>");
        httpResponse.println("</TR>");
        httpResponse.println("<TR>");
        httpResponse.println("<TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=1 HEIGHT=8 BORDER=0></TD>");
        httpResponse.println("</TR>");
        httpResponse.println("<TR>");
        // The count is non-zero only when files were acquired in this request. It reminds the user
        // to refresh the Project Navigator.
        if (selectedFiles > 0) {
            httpResponse.println("<TD COLSPAN=3 NOWRAP><FONT COLOR=RED>" + selectedFiles + " File(s) acquired" + " - " + "click on \"Refresh\" in Project Navigator" + "</FONT></TD>");
        } else {
            httpResponse.println("<TD COLSPAN=3>&nbsp;</TD>");
        }
        httpResponse.println("</TR>");
        httpResponse.println("</TABLE>");

        httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");

        httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        // Shows the controller-side source directory for the current type and agent next to the
        // local target directory.
        httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP><B>&nbsp;" + "Cluster Job Directory" + "</B>" + "&nbsp;&nbsp;</TD>" +
                "<TD NOWRAP>&nbsp;" + jcNetCmd.getJobDirectoryName(jobId, dirType, execAgentId) + "&nbsp;</TD></TR>");
        httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP><B>&nbsp;" + "Project Navigator Directory" + "</B>" + "&nbsp;&nbsp;</TD>" +
                "<TD NOWRAP>&nbsp;" + targetDir + "&nbsp;</TD></TR>");
        httpResponse.println("</TABLE>");
        httpResponse.println("</TD></TR></TABLE>");


        httpResponse.println("</FORM>");

        // html footer
        htmlFooter(httpResponse);

    }

    /**
     * Opens the HTML document and body, defines the JavaScript popup helpers, and draws the title
     * bar with Help, Jobs and Close icons. htmlFooter closes the document.
     */
    private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse, int jobId) throws IOException
    {
        // With resizeWindow=1 the script below resizes the popup to 800x655.
        boolean resizeWindow = (httpRequest.getParameterAsInt("resizeWindow") == 1) ? true : false;

        httpResponse.println("<HTML>");
        httpResponse.println("<HEAD>");
        httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        httpResponse.println("<TITLE>" + "PRX" + ": " + "Cluster Job " + jobId + " - " + "Execute Load Test" + "</TITLE>");
        httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        httpResponse.println("</HEAD>");

        // SssiGetHtmlBody builds the BODY tag from the given link colours and the request.
        httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

            // These functions are referenced by the header links and by the delayed close script
            // that execute emits after acquisition.
            httpResponse.println("<script type=\"text/javascript\">");
            httpResponse.println("<!--");
            httpResponse.println("window.focus();");

            if (resizeWindow) httpResponse.println("window.resizeTo(800, 655);");
            httpResponse.println("function PopupWindowAboutProxySniffer() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
            httpResponse.println("}");
            httpResponse.println("function PopupHelp() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/" + "helpAcquiringClusterResult" + ".html" +
                                 "\", \"Help\", " +
                                 "\"width=530,height=590,resizable=yes,scrollbars=yes\");");
            httpResponse.println("}");
            httpResponse.println("function PopupHelpProjectNavigatorJobs() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/" + "helpProjectNavigatorJobs" + ".html" +
                                 "\", \"Help\", " +
                                 "\"width=530,height=590,resizable=yes,scrollbars=yes\");");
            httpResponse.println("}");
            httpResponse.println("function PopupNotImplemented() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/" + "PopupNotImplemented" + ".html" +
                                 "\", \"NotImplemented\", " +
                                 "\"width=400,height=200,resizable=yes\");");
            httpResponse.println("}");
            httpResponse.println("");
            httpResponse.println("function PopupDisplayJobs() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayClusterJobsWeblet" +
                                 "\", \"DisplayNavJobs\", " +
                                 "\"width=920,height=320,resizable=yes,scrollbars=yes\");");
            httpResponse.println("}");
            httpResponse.println("");
            // Refocuses the opener if it is still open, then closes. PopupWindowCloseOnly only
            // closes.
            httpResponse.println("function PopupWindowClose() {");
            httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
            httpResponse.println("window.close();");
            httpResponse.println("return false;");
            httpResponse.println("}");
            httpResponse.println("function PopupWindowCloseOnly() {");
            httpResponse.println("window.close();");
            httpResponse.println("return false;");
            httpResponse.println("}");
            httpResponse.println("// -->");
            httpResponse.println("</script>");


        // The outer row holds the logo, a spacer, the title and a right-aligned icon table.
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\">" +
                             "<IMG SRC=\"/syteto/webadmininterface/htdocs/" + "ProxySnifferWebAdminLogo.gif" + "\" WIDTH=135 HEIGHT=35 BORDER=0" +
                             " " + "TITLE=\"" + "About Manufacturer, Version and License" + " " + "...\"" + ">" +
                             "</A></TD>"
                             );
        httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        httpResponse.println("<TD NOWRAP VALIGN=BOTTOM>" +
                             "<SPAN CLASS=\"tit\">" +
                             "Cluster Job " + jobId + " - " + "Execute Load Test" +
                             "</SPAN>" +
                             "</TD>");

        httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        {
            httpResponse.println("<TR>");
            httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "help.gif" + "\" WIDTH=31 HEIGHT=19 BORDER=0" + " " +
                                              "TITLE=\"" + "Help" + "\"" +
                                              "></A></TD>");

            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=26 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "Jobs.gif" + "\" WIDTH=20 HEIGHT=20 BORDER=0" + " " +
                                              "TITLE=\"" + "Jobs" + "\"" +
                                              "></A></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=10 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "close.gif" + "\" TITLE=\"" + "Close" + "\" WIDTH=18 HEIGHT=18 BORDER=0" + "></A></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=8 HEIGHT=1></TD>");
            httpResponse.println("</TR>");

            // The COLSPAN of 6 matches the six cells in the icon and label rows.
            httpResponse.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=1 HEIGHT=2></TD></TR>");

            httpResponse.println("<TR>");
            httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">" + "Help" + "</SPAN></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=26 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">" + "Jobs" + "</SPAN></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=10 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">" + "Close" + "</SPAN></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/" + "XXXXXX.gif" + "\" WIDTH=8 HEIGHT=1></TD>");
            httpResponse.println("</TR>");
        }
        httpResponse.println("</TABLE>");
        httpResponse.println("</TD>");

        httpResponse.println("</TR></TABLE>");

        httpResponse.println("<HR SIZE=1>");

    }

    /**
     * Canonicalisation resolves ".." and symbolic links before the prefix test. The trailing
     * separator stops sibling folders from matching: base /d/p against /d/p2/f checks "/d/p2/f"
     * against "/d/p/" and fails. Null, empty, or a name resolving to the base itself (such as ".")
     * yields false. IOException from canonicalisation propagates out of execute.
     */
    private static boolean isInsideDirectory(String baseDir, String fileName) throws IOException
    {
        if (fileName == null || fileName.length() == 0) return false;
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return target.getPath().startsWith(basePath);
    }

    /**
     * Closes the BODY and HTML elements opened by htmlHeader.
     */
    private void htmlFooter(HttpResponse httpResponse)
    {
        httpResponse.println("</BODY>");
        httpResponse.println("</HTML>");
    }


    /**
     * Three fallbacks in order. First, the parent directory of the job input file's
     * loadedFromLocalPath, if it exists and is writable, returned canonical. Second, the web
     * user's current project directory, if writable, returned as given. Last,
     * WebAdmin.getMyTestsPath().
     */
    private String getProjectNavigatorDirectory(ClusterJobInputFile clusterJobInputFile, HttpRequest httpRequest)
    {
        // directory the job input file was loaded from, if writable
        String loadedFromLocalPath = clusterJobInputFile.getItemValue("loadedFromLocalPath");
        if (loadedFromLocalPath != null) {
            try {
                File file = new File(loadedFromLocalPath);
                // getParentFile is null for a bare name such as "job.xml", and that case falls
                // through to the next option.
                File directory = file.getParentFile();
                if (directory != null && directory.exists() && directory.isDirectory() && directory.canWrite()) {
                    String directoryCanonicalName = directory.getCanonicalPath();
                    // OK
                    return directoryCanonicalName;
                }
            } catch (Exception e) {
                // Any exception here is printed and the user's project directory is tried next.
                e.printStackTrace();
            }
        }

        // current project directory of the web user
        String projectNavigatorStatusPath = WebUserContextFilter.getWebUserContext(httpRequest).getCurrentProjectDirectory();
        if (projectNavigatorStatusPath != null) {
            try {
                File file = new File(projectNavigatorStatusPath);
                // Unlike the first option, this path is not canonicalised before it is returned.
                if (file != null && file.exists() && file.isDirectory() && file.canWrite()) {
                    // OK
                    return projectNavigatorStatusPath;
                }
            } catch (Exception e) {
                // Any exception is printed and the default tests path is used instead.
                e.printStackTrace();
            }
        }

        // otherwise use default
        return WebAdmin.getMyTestsPath();
    }



}
