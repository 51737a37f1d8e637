/*
 * Serves the popup page that runs a cluster load-test job and shows its live statistics. execute
 * reads the request, makes sure the job has a performance set in
 * WebAdmin.clusterJobPerformanceTable, then uses one JobControllerNetCmd to carry out the
 * requested action: start, reset live statistic or abort. A non-empty real-time comment is handed
 * to PopupClusterStartFinalWebletThread so the page does not wait for the exec agents. Output
 * always runs htmlHeader, then the body, then htmlFooter, because the header defines the
 * JavaScript functions the body's links and timers call. When a job is started without real-time
 * statistics, a short self-closing page is sent instead and the rest is skipped.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.ClusterJobInputFile;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * Stateless weblet: everything it needs comes from the request or from the shared performance
 * table, so one instance can serve any job.
 */
public class PopupClusterStartFinalWeblet implements HttpdWebletInterface {

	/**
	 * Works in two phases: side effects first (performance set, start, reset, abort, comment),
	 * then page output. A request can trigger several actions, because each action is checked with
	 * its own if.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception {
		// get request parameter
		int clusterJobId = request.getParameterAsInt("jobId");
		// Matched with equalsIgnoreCase, so "STARTJOB" and "startJob" act the same. Any other
		// value only renders the page.
		String action = request.getParameterString("action");
		// Only a value of exactly 1 turns these flags on; 0, 2 or any other number leaves them
		// false.
		boolean resizeWindow = (request.getParameterAsInt("resizeWindow")==1);
		boolean autoRefresh = (request.getParameterAsInt("autoRefresh")==1);
		
		// init performance set
		if (! WebAdmin.clusterJobPerformanceTable.hasPerformanceSet(clusterJobId, ProxySnifferSettings.jobControllerHost)) {
			// Creates the set only when none exists for this job and job controller host, so
			// repeated page loads keep the statistics already collected.
			WebAdmin.clusterJobPerformanceTable.createPerformanceSet(clusterJobId, ProxySnifferSettings.jobControllerHost);
		}
		
		// build up net-command interface
		JobControllerNetCmd jobControllerNetCmd = new JobControllerNetCmd();
		
		// if start then setup all ExecAgent
		if (action.equalsIgnoreCase("startJob")) {
			// build up ExecAgent job input
			jobControllerNetCmd.createExecAgentSubdirectories(clusterJobId);
			// The exec agent setup must run in this order: directories, job input, then the job
			// file built from the split files ticked in the request. Only after that are the
			// agents started.
			jobControllerNetCmd.createExecAgentJobInput(clusterJobId);
			jobControllerNetCmd.createExecAgentJobFile(clusterJobId, new PopupClusterStartSplitDefinition(request));
	
			// start all ExecAgent jobs
			jobControllerNetCmd.startExecAgentJobs(clusterJobId);
			
			// Read only on start; other actions always render the full statistics page.
			boolean displayRealTimeStatistic = (request.getParameterAsInt("displayRealTimeStatistic")==1);
			// if the cluster statistic live window should not be displayed
			// then automatically close the window after 10 seconds
			if (! displayRealTimeStatistic) {
				// Neither resize nor auto-refresh is passed, so this short notice page keeps its
				// size and does not reload.
				htmlHeader(request, response, clusterJobId, false, false);
				response.println("<P><FONT COLOR=\"RED\"><B>");
				response.println("Cluster job "+clusterJobId+" successfully started - this window will be automatically closed in 10 seconds.<BR>");
				response.println("Use the \"Jobs\" menu <A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A> in Project Navigator and select \"Display Cluster Jobs\" to acquire the test result.");
				response.println("</B></FONT>");
				response.println("<script type=\"text/javascript\">");
				response.println("<!--");
				// 10000 ms is the 10 seconds promised in the text; PopupWindowClose is defined by
				// htmlHeader, which is why the header was written first.
				response.println("  window.setTimeout(\"PopupWindowClose()\", 10000);");
				response.println("// -->");
				response.println("</script>");
				htmlFooter(response);
				// Returning here skips the comment handling and the live statistics iframe, so the
				// page holds only the notice.
				return;
			}
		}
		
		// if reset live statistic then recreate performance set
		if (action.equalsIgnoreCase("resetLiveStatistic")) {
			// fetch performance set
			if (WebAdmin.clusterJobPerformanceTable.hasPerformanceSet(clusterJobId, ProxySnifferSettings.jobControllerHost)) {
				// Removing and then recreating the set throws away all statistics collected so
				// far. When no set existed yet, only the recreate step below runs.
				String performanceSetKey = WebAdmin.clusterJobPerformanceTable.getPerformanceSetKey(clusterJobId, ProxySnifferSettings.jobControllerHost);
				WebAdmin.clusterJobPerformanceTable.remove(performanceSetKey);
			} 
			// recreate performance set
			WebAdmin.clusterJobPerformanceTable.createPerformanceSet(clusterJobId, ProxySnifferSettings.jobControllerHost);
		}
		
		// if abort job is pressed
		if (action.equalsIgnoreCase("abortJob")) {
			// Sent to the job controller before the page is built, so the status shown afterwards
			// can already reflect the abort.
			jobControllerNetCmd.abortClusterJob(clusterJobId);
		}
		
		// if real time comment should added
		String realTimeComment = request.getParameterString("realTimeComment").trim();
		// Blank or all-space input is ignored after trim. Otherwise a thread sends the comment, so
		// this response is not held up by network calls to each exec agent.
		if (realTimeComment.length()>0) {
			new PopupClusterStartFinalWebletThread(clusterJobId, realTimeComment).start();
		}
		// The comment is dropped once consumed, so it no longer appears among the request's
		// parameters for the calls that follow.
		request.removeParameter("realTimeComment");
		
		//
		// build web page
		//
		
		htmlHeader(request, response, clusterJobId, resizeWindow, autoRefresh);
		
		// fetch cluster and job data
		ExecAgentClusterData execAgentClusterData = jobControllerNetCmd.getClusterData(clusterJobId);
		// The load-test file name and arguments come through the iframe weblet's static helper,
		// with this request's net-command interface passed in.
		ClusterJobInputFile clusterJobInputFile = PopupClusterStartFinalIframeWeblet.hashgetClusterJobInputFile(clusterJobId, jobControllerNetCmd);
		
		// comment details
		response.println("<FORM style=\"display: inline\" name=\"realTimeCommentForm\" ACTION=\""+request.getRequest()+"\" METHOD=\"GET\">");
		response.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\""+clusterJobId+"\">");
		if (autoRefresh) {
			response.println("<INPUT TYPE=HIDDEN NAME=\"autoRefresh\" VALUE=\"1\">");
		}
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		// cluster name
		response.println("<TR BGCOLOR=\"#CCCCCC\">");
		// The cluster name is escaped with Lib.toHtmlText before being placed in the markup.
		response.println("<TD NOWRAP WIDTH=1% class=\"smallFormText\">&nbsp;<B>"+Lib.toHtmlText(execAgentClusterData.getClusterName())+"</B>&nbsp;</TD>");
		response.println("<TD NOWRAP WIDTH=1% class=\"smallFormText\">&nbsp;<B>Cluster Job "+clusterJobId+"</B>&nbsp;</TD>");
		response.println("<TD NOWRAP WIDTH=98%><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;Real-Time Comment:&nbsp;</TD>");
		// MAXLENGTH limits the comment the browser lets the user type to 80 characters; the server
		// side does not check the length.
		response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT class=\"smallFormTextInputPlain\" NAME=\"realTimeComment\" SIZE=\"40\" MAXLENGTH=\"80\"></TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;&nbsp;</TD>");
		// The ID rtCommentSubmit is what triggerNearEndOfTest, defined in the header, uses to hide
		// this button.
		response.println("<TD NOWRAP><INPUT TYPE=\"IMAGE\" ID=\"rtCommentSubmit\" SRC=\"/syteto/webadmininterface/htdocs/transpAddButton.gif\" TITLE=\"Add Real-Time Comment\"></TD>");
		response.println("</TR></TABLE></TD>");
		response.println("</TR>");
		// job parameter/load test filename line
		response.println("<TR BGCOLOR=\"#EEEEEE\">");
		// File name and arguments are joined with a space before escaping; for example
		// "test.class" and "-u 10" show as "test.class -u 10".
		response.println("<TD NOWRAP COLSPAN=3 class=\"smallFormText\">&nbsp;Job Parameter:&nbsp;"+Lib.toHtmlText(clusterJobInputFile.getLoadTestFilename()+" "+clusterJobInputFile.getLoadTestArgs())+"&nbsp;</TD>");
		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</FORM>");
		
		// line in between
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
		
		// call performance and statistic refresh through iframe
		String iframePage = "/syteto/webadmininterface/PopupClusterStartFinalIframeWeblet?jobId="+clusterJobId;
		// The iframe gets the same auto-refresh mode as the outer page, so the statistics keep
		// reloading while the comment form stays put.
		if (autoRefresh) {
			iframePage += "&autoRefresh=1";
		}
		// The named iframe takes 84% of the height, leaving room for the title bar and the comment
		// table above it.
		response.println("<IFRAME SRC=\""+iframePage+"\" WIDTH=\"100%\" HEIGHT=\"84%\" SCROLLING=\"auto\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"ClusterStartFinalIframe\"></IFRAME><BR>");

		// Focus on real-time comment field
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		// Placed after the form so the field exists when the script runs, letting the user type a
		// comment right away.
		response.println("document.realTimeCommentForm.realTimeComment.focus();");
		response.println("// -->");
		response.println("</script>");
		
		htmlFooter(response);
	}
	
	/**
	 * Writes the head, opens the body through SssiGetHtmlBody, defines the page's JavaScript
	 * helpers, then draws the title bar and menu. Must run before any body output and be paired
	 * with htmlFooter.
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response, int clusterJobId, boolean resizeWindow, boolean autoRefresh) throws IOException {
		String refreshUrl = null;

		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Cluster Job "+clusterJobId+" - Execute Load Test</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		// refresh URL
		refreshUrl = request.getRequest()+"?jobId="+clusterJobId;
		if (autoRefresh) {
			refreshUrl += "&autoRefresh=1";
		}
		// header
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		// bring window on top
		response.println("window.focus();");
		// resize
		if (resizeWindow) {
			// Applied only when the caller requested it; a refresh through refreshUrl leaves the
			// window size alone because resizeWindow is not in that URL.
			response.println("window.resizeTo(800, 705);");
		}
		// about proxysniffer window
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");
		// help
		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpTemporaryClusterStatistic.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		// help for "Jobs" menu
		response.println("function PopupHelpProjectNavigatorJobs() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJobs.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		// not implemented yet
		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");
		// Jobs menu
		response.println("");
		response.println("function PopupDisplayJobs() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayClusterJobsWeblet\", \"DisplayNavJobs\", \"width=920,height=320,resizable=yes,scrollbars=yes\");");
		response.println("}");
		// close window
		response.println("");
		response.println("function PopupWindowClose() {");
		// Focus goes back to the opener only while it is still open, before this popup closes
		// itself.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");
		// disable and hide real time comment field
		response.println("function triggerNearEndOfTest() {");
		response.println("document.realTimeCommentForm.realTimeComment.disabled = true;");
		response.println("document.realTimeCommentForm.realTimeComment.style.backgroundColor = \"#DDDDDD\";");
		response.println("document.realTimeCommentForm.realTimeComment.style.display = \"none\";");
		response.println("document.getElementById(\"rtCommentSubmit\").style.display = \"none\";");
		response.println("}");
		response.println("// -->");
		response.println("</script>");
		// red header line
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Cluster Job "+clusterJobId+" - Execute Load Test</SPAN></TD>");
		// top menu
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
		// Refresh reloads refreshUrl, which keeps the job and auto-refresh mode but drops the
		// action.
		response.println("<TD ALIGN=CENTER><A HREF=\""+refreshUrl+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		// COLSPAN=8 matches the eight cells in each icon row, so the spacer row spans the whole
		// menu.
		response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Jobs</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</TD>");
		response.println("</TR></TABLE>");
		// ruler line
		response.println("<HR SIZE=1>");
	}
	
	/**
	 * Closes the body and html elements opened by htmlHeader, so each response needs exactly one
	 * header and one footer.
	 */
	private void htmlFooter(HttpResponse response) {
		response.println("</BODY>");
		response.println("</HTML>");
	}
}
