/*
 * Renders the popup page for one running load-test job on one exec agent. It decodes the Base64
 * file path and program parameters from the request and derives the job's class name from them. A
 * typed real-time comment is handed to a background thread, and then the HTML page is written: a
 * comment form, an overall-statistic iframe and, when enabled, a live-statistic iframe. The
 * live-statistic switch is kept per agent and job in WebAdminHashtable. htmlHeader sets it from
 * the resizeWindow parameter, and execute reads it afterwards, so the header must be written
 * before the iframe decision.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentPerformanceSet;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;

import java.io.File;
import java.io.IOException;

public class PopupDirectoryNavigatorDisplayLoadTestWeblet implements HttpdWebletInterface {

public PopupDirectoryNavigatorDisplayLoadTestWeblet() {
}

public void execute(
	HttpRequest httpRequest,
	HttpResponse httpResponse,
	HttpdProperties httpdProperties) throws Exception {

	// get parameters
	String filePathB64 = httpRequest.getParameter("filePathB64");
	// The Base64 form of the path is kept in filePathB64 and passed on unchanged in both iframe
	// URLs below. Only the decoded path is used here, to find the class name.
	Base64Decoder base64Decoder = new Base64Decoder(filePathB64, true);
	String filePath = base64Decoder.processString();

	String action = httpRequest.getParameterString("action");

	// Without an execAgentId parameter the id stays -1, and that value is still used as the lookup
	// key for the agent further down.
	long execAgentId = -1L;
	String execAgentIdString = httpRequest.getParameter("execAgentId");
	if (execAgentIdString != null)
		execAgentId = Long.valueOf(execAgentIdString);

	int jobId = httpRequest.getParameterAsInt("jobId");

	String programParamsB64 = httpRequest.getParameterString("programParamsB64");
	base64Decoder = new Base64Decoder(programParamsB64, true);
	String programParams = base64Decoder.processString();

	// get class name of executed job
	File file = new File(filePath);
	String className = file.getName();
	// For a zip file the file name itself is not the class, so the class name is taken from the
	// archive through the zipped-program helper.
	if (PopupDirectoryNavigatorMime.isZipFile(className)) {
		PopupDirectoryNavigatorMimeZippedLoadTestProgram mime = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(file);
		className = mime.getClassName();
	}
	// Cutting the last six characters assumes both the plain file name and the zip-derived name
	// end in ".class", e.g. "MyTest.class" becomes "MyTest". A name shorter than six characters
	// makes substring throw.
	className = className.substring(0, className.length()-6); // cut ".class"

	// Trimming means a comment of only blanks counts as no comment and starts no thread.
	String realTimeComment = httpRequest.getParameterString("realTimeComment").trim();
	if (realTimeComment.length() > 0) { // realTimeComment entered
		// The key is built from the job id and the agent's connect data item. The thread uses this
		// same key to store the comment, or its failure marker, in jobPerformanceTable.
		String jobPerformanceKey = ExecAgentPerformanceSet.getKey(jobId, WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId));
		// The agent round trip runs on its own thread, so the page is rendered without waiting for
		// it and never learns whether the comment was accepted.
		PopupDirectoryNavigatorDisplayLoadTestWebletThread jobPerformanceSnapshotWebletThread = new PopupDirectoryNavigatorDisplayLoadTestWebletThread(execAgentId, jobId, jobPerformanceKey, realTimeComment);
		jobPerformanceSnapshotWebletThread.start();
	}
	// Once the comment has been dispatched, the parameter is dropped so later reads of the request
	// parameters no longer carry it.
	httpRequest.removeParameter("realTimeComment");
	
	// HTML header
	htmlHeader(httpRequest, httpResponse, execAgentId, jobId);

	// header
	httpResponse.println("<FORM style=\"display: inline\" name=\"realTimeCommentForm\" ACTION=\"" + escapeHtml(httpRequest.getRequest()) + "\" METHOD=\"GET\">");
	// Every other request parameter is echoed as a hidden input. Submitting the comment form
	// therefore reloads this page for the same file, agent, job and program parameters, with only
	// realTimeComment new. The name match ignores case.
	String[] names = httpRequest.getParameterNames();
	for (int i = 0; i < names.length; i++) { // keep hidden on all parameters
		if (!names[i].equalsIgnoreCase("realTimeComment"))
			httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"" + escapeHtml(names[i]) + "\" VALUE=\"" + escapeHtml(httpRequest.getParameter(names[i])) + "\">");
	}

	httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
	httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
	// The agent is looked up again by id, here only to show its description in the header row.
	httpResponse.println("<TD NOWRAP WIDTH=1% class=\"smallFormText\">&nbsp;<B>" + WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId).getDescription() + "</B>&nbsp;</TD>");
	httpResponse.println("<TD NOWRAP WIDTH=1% class=\"smallFormText\">&nbsp;<B>Job " + jobId + "</B>&nbsp;</TD>");
	httpResponse.println("<TD NOWRAP WIDTH=98%><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;Real-Time Comment:&nbsp;</TD>");
	// MAXLENGTH caps the comment at 80 characters, but only in the browser; the server side does
	// not check the length.
	httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT class=\"smallFormTextInputPlain\" NAME=\"realTimeComment\" SIZE=\"40\" MAXLENGTH=\"80\"></TD>");
	httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;&nbsp;</TD>");
	httpResponse.println("<TD NOWRAP><INPUT TYPE=\"IMAGE\" ID=\"rtCommentSubmit\" SRC=\"/syteto/webadmininterface/htdocs/transpAddButton.gif\" TITLE=\"Add Real-Time Comment\"></TD>");
	httpResponse.println("</TR></TABLE></TD>");
	httpResponse.println("</TR>");
	httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
	httpResponse.println("<TD NOWRAP HEIGHT=18px COLSPAN=3 class=\"smallFormText\">&nbsp;Job Parameter:&nbsp;" + escapeHtml(className) + " " + escapeHtml(programParams) + "&nbsp;</TD>");
	httpResponse.println("</TR>");
	httpResponse.println("</TABLE>");
	httpResponse.println("</FORM>");

	// *************************************
	// *** overall Statistic as IframeWeblet
	httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>"); // Spacer
	// The URL is built from the raw Base64 values rather than the decoded ones, so the iframe
	// weblet receives the same parameters as this page. The whole URL is escaped once when written
	// into the SRC attribute.
	String overallStatisticIframeWeblet = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLoadTestIframeWeblet"
											+ "?filePathB64=" + filePathB64
											+ "&action=" + action
											+ "&execAgentId=" + execAgentId
											+ "&jobId=" + jobId
											+ "&programParamsB64=" + programParamsB64;

	httpResponse.println("<IFRAME SRC=\"" + escapeHtml(overallStatisticIframeWeblet) + "\" WIDTH=\"750\" HEIGHT=\"280\" SCROLLING=\"no\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"OverallStatisicIframeWeblet\"></IFRAME>" + "<BR>" );

	// *************************************
	// *** Live Statistic is maintained as Iframe Weblet
	if (isLiveStatisticEnabled(execAgentId, jobId)) {
		httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1><BR>"); // Spacer
		String realTimeStatisticIframeWeblet = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLoadTestLiveStatisticIframeWeblet"
												+ "?filePathB64=" + filePathB64
												+ "&parentAction=" + action
												+ "&execAgentId=" + execAgentId
												+ "&jobId=" + jobId
												+ "&programParamsB64=" + programParamsB64
												+ "&autoRefresh=1";

		httpResponse.println("<IFRAME SRC=\"" + escapeHtml(realTimeStatisticIframeWeblet) + "\" WIDTH=\"718\" HEIGHT=\"420\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"LiveStatisicIframeWeblet\"></IFRAME>");
	}

	// activate focus on realTimeComment
	httpResponse.println("<script type=\"text/javascript\">");
	httpResponse.println("<!--");
	// This runs after the form has been written, so the realTimeComment field exists when focus is
	// set.
	httpResponse.println("document.realTimeCommentForm.realTimeComment.focus();");
	httpResponse.println("// -->");
	httpResponse.println("</script>");

	// HTML footer
	htmlFooter(httpResponse);

}

/**
 * Besides writing the head, body tag, script helpers and toolbar, this method has a side effect on
 * shared state. resizeWindow=up stores "on" and enlarges the window to 800x890 to make room for
 * the live iframe. resizeWindow=down stores "off" and shrinks it to 800x485. Any other value
 * leaves the flag unchanged.
 */
private void htmlHeader(
	HttpRequest httpRequest,
	HttpResponse httpResponse,
	long execAgentId,
	int jobId) throws IOException {

	httpResponse.println("<HTML>");
	httpResponse.println("<HEAD>");
	httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
	httpResponse.println("<TITLE>PRX: Project Navigator - Execute Load Test</TITLE>");
	httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	httpResponse.println("</HEAD>");
	// The body tag opened here is closed by htmlFooter.
	httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

	// java JavaScript: window size, Reload-Function, PopupWindow ...
	httpResponse.println("<script type=\"text/javascript\">");
	httpResponse.println("<!--");
	httpResponse.println("window.focus();");
	// The flag is changed here, while the header is still being written, so the same request
	// already sees the new state when execute decides on the live iframe.
	if (httpRequest.getParameterString("resizeWindow").equalsIgnoreCase("up")) {
		enableLiveStatistic(execAgentId, jobId);
		httpResponse.println("window.resizeTo(800,890);");
	}
	if (httpRequest.getParameterString("resizeWindow").equalsIgnoreCase("down")) {
		disableLiveStatistic(execAgentId, jobId);
		httpResponse.println("window.resizeTo(800,485);");
	}
	httpResponse.println("function PopupWindowAboutProxySniffer() {");
	httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
	httpResponse.println("}");
	httpResponse.println("function PopupHelp() {");
	httpResponse.println("F = window.open(\"" + "/syteto/webadmininterface/htdocs/helpTemporaryStatistic.html" + "\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
	httpResponse.println("}");
	httpResponse.println("function PopupNotImplemented() {");
	httpResponse.println("F = window.open(\"" + "/syteto/webadmininterface/htdocs/PopupNotImplemented.html" + "\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
	httpResponse.println("}");
	httpResponse.println("");
	httpResponse.println("function PopupDisplayJobs() {");
	httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayJobsWeblet\", \"DisplayNavJobs\", \"width=920,height=320,resizable=yes,scrollbars=yes\");");
	httpResponse.println("}");
	httpResponse.println("");
	httpResponse.println("function PopupWindowClose() {");
	httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
	httpResponse.println("window.close();");
	httpResponse.println("return false;");
	httpResponse.println("}");
	
	// java JavaScript for display-only at and of load-test execution
	httpResponse.println("function triggerNearEndOfTest() {");
	httpResponse.println("document.realTimeCommentForm.realTimeComment.disabled = true;");
	httpResponse.println("document.realTimeCommentForm.realTimeComment.style.backgroundColor = \"#DDDDDD\";");
	httpResponse.println("document.realTimeCommentForm.realTimeComment.style.display = \"none\";");
	httpResponse.println("document.getElementById(\"rtCommentSubmit\").style.display = \"none\";");
	httpResponse.println("}");  // end trigger for display-only at and of load-test execution
	
	
	httpResponse.println("// -->");
	httpResponse.println("</script>");
	
	// begin html header
	httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
	httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
	httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Execute Load Test</SPAN></TD>");

	// right upper corner in table
	httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
	httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
	httpResponse.println("<TR>");
	httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
	httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
	// Refresh reloads the current URL unchanged. If that URL still carries resizeWindow, the flag
	// is set and the window resized again.
	httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:location.reload()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	httpResponse.println("</TR>");
	httpResponse.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
	httpResponse.println("<TR>");
	httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
	httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Jobs</SPAN></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
	httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
	httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	httpResponse.println("</TR>");
	httpResponse.println("</TABLE>");
	httpResponse.println("</TD>");
	httpResponse.println("</TR></TABLE>");
	httpResponse.println("<HR SIZE=1>");
}

/**
 * Closes the body and html elements opened by htmlHeader, so it must be the last output of
 * execute.
 */
private void htmlFooter(HttpResponse httpResponse) {
	httpResponse.println("</BODY>");
	httpResponse.println("</HTML>");
}

// escapes request data before it is written into HTML text or attribute values
private static String escapeHtml(String text) {
	// Null passes through as null, and string concatenation then writes it as the text "null".
	// Example: a<"b" becomes a&lt;&quot;b&quot;, and & is replaced first inside the loop only per
	// character, so it is never escaped twice.
	if (text == null)
		return null;
	StringBuilder escaped = new StringBuilder(text.length());
	for (int i = 0; i < text.length(); i++) {
		char c = text.charAt(i);
		switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
		}
	}
	return escaped.toString();
}

// ################################################
// ########## static Live Statistic Methods ########
public static void enableLiveStatistic(
		long execAgentId,
		int jobId
		) {
	// The key has the form LiveStatisticEnabled:<agentId>:<jobId>, e.g. agent 3, job 12 gives
	// "LiveStatisticEnabled:3:12". All three static methods must build it the same way.
	WebAdminHashtable.putString("LiveStatisticEnabled:" + execAgentId + ":" + jobId, "on");
}

public static void disableLiveStatistic(
		long execAgentId,
		int jobId
		) {
	// The value "off" is stored rather than removing the key. isLiveStatisticEnabled treats "off"
	// the same as a missing key.
	WebAdminHashtable.putString("LiveStatisticEnabled:" + execAgentId + ":" + jobId, "off");
}

public static boolean isLiveStatisticEnabled(
		long execAgentId,
		int jobId
		) {
	// A key that was never set defaults to the empty string, so a job counts as disabled until
	// resizeWindow=up is seen. The comparison ignores case.
	return WebAdminHashtable.getString("LiveStatisticEnabled:" + execAgentId + ":" + jobId, "").equalsIgnoreCase("on");
}

}
