/*
 * Handles a popup that shows a job already defined on an exec agent and starts it. execute
 * resolves the agent from execAgentId and fetches the job input through ExecAgentNetCmd, then
 * either shows the job details with a Start form or, for action startJob, starts the job,
 * registers a fresh performance set for it in WebAdmin.jobPerformanceTable and redirects the
 * browser to the live load test display. The Start form posts back to this same weblet with action
 * startJob, so the two branches are normally reached in that order. getProjectDirectory supplies
 * the directory part of the class file path handed to the display page.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceSet;
import syteto.execagent.ExecAgentStartJobResult;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.IOException;

/**
 * Start of a load test job that is configured on an exec agent: shows the job (its input as the
 * agent holds it) with a Start button; Start starts the job and goes on to the live display of the
 * running test.
 */
public class PopupExecAgentStartConfigWeblet implements HttpdWebletInterface
{
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
    {
        // When the parameter is absent, -1 is looked up like any other id, and the unknown agent
        // error below appears if the list holds no agent under it.
        long execAgentId = -1L;
        // A non-numeric execAgentId makes Long.valueOf throw, which ends execute with that
        // exception.
        if (request.getParameter("execAgentId") != null) execAgentId = Long.valueOf(request.getParameter("execAgentId")).longValue();
        int jobId = request.getParameterAsInt("jobId");
        String action = request.getParameterString("action");

        ExecAgentConnectDataItem connectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
        // The header is written before the agent check so that the error messages below appear
        // inside a complete page.
        htmlHeader(request, response);
        if (connectDataItem == null)
        {
            response.println("<B><FONT COLOR=\"RED\">Error: unknown Exec Agent " + execAgentId + "</FONT></B>");
            htmlFooter(response);
            return;
        }
        ExecAgentNetCmd netCmd = new ExecAgentNetCmd(connectDataItem);
        // The job input is fetched before the action is tested because both branches use it; the
        // start branch reads it again after starting.
        ExecAgentJob job = netCmd.getJobInput(jobId);
        String agentText = Lib.toHtmlText(connectDataItem.getDescription()) + " / Job " + jobId;

        if (action.equalsIgnoreCase("startJob"))
        {
            // Only the insufficient-license status stops here; every other start status goes on to
            // the redirect.
            ExecAgentStartJobResult result = netCmd.startJob(netCmd.getExecAgentPublicKey(), jobId);
            if (result.getStartStatus() == ExecAgentStartJobResult.START_STATUS_ERROR_INSUFFICIENT_LICENSE)
            {
                response.println("<B><FONT COLOR=\"RED\">Error: load test not started - " + agentText + "</FONT></B><BR>");
                response.println(Lib.toHtmlText(result.getFailureExceptionString()));
                htmlFooter(response);
                return;
            }

            // the job runs: a new performance set collects its live data, as for running jobs in the jobs list
            job = netCmd.getJobInput(jobId);
            // The job was re-read just before this so the URL carries the values the agent reports
            // after the start, including the exec start time; the path names the .class file of
            // the load test program in the project directory.
            String filePathB64 = Base64Encoder.encodeForCGI(getProjectDirectory(job, request) + WebAdmin.fileSeparator + job.getLoadTestFilename() + ".class");
            String programParamsB64 = Base64Encoder.encodeForCGI(job.getLoadTestArgs());
            // A performance set left under the same key, such as one from an earlier run of this
            // job id on the same agent, is removed first so the new run starts with empty live
            // data.
            String performanceSetKey = ExecAgentPerformanceSet.getKey(jobId, connectDataItem);
            WebAdmin.jobPerformanceTable.remove(performanceSetKey);
            WebAdmin.jobPerformanceTable.createPerformanceSet(jobId, connectDataItem);

            // The URL gives the display page all it needs to follow the remote run: the encoded
            // class path, action waitRemoteEnd, the agent and job ids, the start time and the
            // encoded program arguments.
            String url = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLoadTestWeblet?filePathB64=" + filePathB64 + "&action=waitRemoteEnd"
                + "&execAgentId=" + execAgentId + "&jobId=" + jobId + "&startTime=" + job.getExecStartTime() + "&programParamsB64=" + programParamsB64;
            response.println("<B>Load test started - " + agentText + "</B>");
            response.println("<script type=\"text/javascript\">");
            response.println("<!--");
            // The redirect is done by script so that the started message is still shown in this
            // same response.
            response.println("window.location.href = \"" + url + "\";");
            response.println("// -->");
            response.println("</script>");
            htmlFooter(response);
            return;
        }

        // --- configured job with Start button ---
        int jobStatus = netCmd.getJobStatus(jobId);
        // The status read just above decides further down whether a Start form is offered.
        response.println("<SPAN CLASS=\"subtit\">" + Lib.toHtmlText(job.getLoadTestFilename()) + "&nbsp;&nbsp;-&nbsp;&nbsp;" + agentText + "</SPAN><BR>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        row(response, "Exec Agent", Lib.toHtmlText(connectDataItem.getDescription()) + " (" + Lib.toHtmlText(connectDataItem.getAgentHost()) + ":" + connectDataItem.getAgentPort() + ")");
        row(response, "Job", jobId + "&nbsp;&nbsp;[" + ExecAgentJob.jobStatusToString(jobStatus) + "]");
        row(response, "Load Test Program", Lib.toHtmlText(job.getLoadTestFilename()));
        // String.valueOf turns a null path into the text "null" instead of passing null to
        // toHtmlText.
        row(response, "Loaded From", Lib.toHtmlText(String.valueOf(job.getLoadedFromLocalPath())));
        // A value of -1 for users or duration is shown as a dash instead of a number.
        row(response, "Concurrent Users", job.getConcurrentUsers() == -1 ? "-" : Lib.formatInt(job.getConcurrentUsers()));
        row(response, "Test Duration", job.getLoadTestDuration() == -1 ? "-" : Lib.formatInt(job.getLoadTestDuration()) + " sec");
        row(response, "Program Arguments", Lib.toHtmlText(String.valueOf(job.getLoadTestArgs())));
        response.println("</TABLE>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
        // Only a job in the defined status gets a Start button; a job in any other status is only
        // shown.
        if (jobStatus == ExecAgentJob.JOB_STATUS_DEFINED)
        {
            // The form posts back to this weblet with action startJob and the same agent and job
            // ids.
            response.println("<FORM NAME=\"startForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"startJob\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
            response.println("<INPUT TYPE=SUBMIT NAME=\"startFormSubmit\" VALUE=\"Start Load Test Job\">");
            response.println("</FORM>");
            response.println("<script type=\"text/javascript\">document.startForm.startFormSubmit.focus();</script>");
        }
        htmlFooter(response);
    }

    /** the directory the job was loaded from when it lies in the projects, else the current project directory */
    private static String getProjectDirectory(ExecAgentJob job, HttpRequest request)
    {
        // A job loaded from a file inside MyTests is tied to that file's directory; the test on
        // the path is a plain text prefix comparison.
        String path = job.getLoadedFromLocalPath();
        if (path != null)
        {
            File dir = new File(path).getParentFile();
            // The directory must still exist and its path must begin with the MyTests path.
            if (dir != null && dir.isDirectory() && dir.getPath().startsWith(WebAdmin.getMyTestsPath())) return dir.getPath();
        }
        // Otherwise the user's current project directory is used, and MyTests itself when none is
        // set.
        String current = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();
        return current != null ? current : WebAdmin.getMyTestsPath();
    }

    private static void row(HttpResponse response, String name, String value)
    {
        // Name and value are written as given, so callers escape any text that needs it; the job
        // values passed above go through Lib.toHtmlText first.
        response.println("<TR><TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;" + name + "&nbsp;</TD><TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;" + value + "&nbsp;</TD></TR>");
    }

    private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException
    {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Start Load Test</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();");
        // PopupHelp opens the help page for executing load tests in a separate window named Help.
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorExecuteLoadTest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("// -->");
        response.println("</script>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Start Load Test</SPAN></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println("<A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A>&nbsp;&nbsp;&nbsp;");
        response.println("<A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A>&nbsp;");
        response.println("</TD>");
        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }

    private void htmlFooter(HttpResponse response)
    {
        response.println("</BODY>");
        response.println("</HTML>");
    }
}
