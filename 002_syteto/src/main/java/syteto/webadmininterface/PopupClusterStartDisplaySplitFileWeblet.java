/*
 * Renders an HTML popup that previews how a job's input file is divided among the exec agents of
 * its cluster. It asks the job controller for the cluster members, the exec agent list and a
 * virtual split of the named file. It then prints one summary row per member with its concurrent
 * users, split line count and a status. Each row links back to this page with that row's index,
 * and the lower table lists the lines of the selected split. Members and split line counts are
 * matched by array position.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.jobcontroller.SplitInputFile;
import syteto.utils.Lib;

import java.net.URLEncoder;
import java.util.Vector;

public class PopupClusterStartDisplaySplitFileWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest req, HttpResponse res, HttpdProperties props) throws Exception {
		int jobId = req.getParameterAsInt("jobId");
		String inputFileName = req.getParameterString("inputFileName");
		String lineCommentTag = req.getParameterString("lineCommentTag");

		res.println("<HTML>");
		res.println("<HEAD>");
		res.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		res.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		res.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		// String.valueOf turns a null file name into the text null instead of throwing; the same
		// wrapping is used in the header and in the row links.
		res.println("<TITLE>Split Input File Preview : " + Lib.toHtmlText(String.valueOf(inputFileName)) + "</TITLE>");
		res.println("</HEAD>");

		res.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", req));

		res.println("<script type=\"text/javascript\">");
		res.println("<!--");
		// The popup takes focus on each load, and PopupWindowClose hands focus back to the opener
		// if it is still open before closing.
		res.println("window.focus();");
		res.println("function PopupWindowClose() {");
		res.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		res.println("window.close();");
		res.println("return false;");
		res.println("}");
		res.println("// -->");
		res.println("</script>"); 

		// get cluster members
		JobControllerNetCmd jobControllerNetCmd = new JobControllerNetCmd();		
		// The cluster data supplies both the member array iterated below and the cluster name
		// shown in the header.
		ExecAgentClusterData execAgentClusterData = jobControllerNetCmd.getClusterData(jobId);
		ExecAgentClusterDataMember[] members = execAgentClusterData.getMembers();
		
		// Used only to turn each member's exec agent id into a display description.
		ExecAgentConnectDataList execAgentConnectDataList = jobControllerNetCmd.getExecAgentList(jobId);

		// get split input file
		SplitInputFile splitInputFile = jobControllerNetCmd.splitInputFileVirtual(jobId, inputFileName, lineCommentTag);
		// This page reads index i of these counts as the line count for member i.
		int[] splitLineCount = splitInputFile.getSplitLineCounts();

		int selectSplitIndex = req.getParameterAsInt("selectSplitIndex");
		// Negative indexes are raised to 0, so the first member's split is shown by default.
		if (selectSplitIndex < 0) {
			selectSplitIndex = 0;
		}

		res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");

		res.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR><TD>");
		res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
		res.println("<TR><TD NOWRAP HEIGHT=18 BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">&nbsp;<B>Split Input File Preview : " + Lib.toHtmlText(String.valueOf(inputFileName)) + "</B>&nbsp;&nbsp;&nbsp;(Cluster:&nbsp;" + Lib.toHtmlText(execAgentClusterData.getClusterName()) + "&nbsp;/&nbsp;Job&nbsp;" + jobId + ")&nbsp;</TD></TR>");
		res.println("</TABLE>");
		res.println("</TD></TR></TABLE>");

		res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");

		// display Exec Agent table
		res.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
		res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
		res.println("<TR BGCOLOR=\"#CCCCCC\">");
		res.println("<TD NOWRAP HEIGHT=18>&nbsp;<B>Cluster Member</B>&nbsp;</TD>");
		res.println("<TD NOWRAP>&nbsp;<B>Concurrent Users</B>&nbsp;</TD>");
		res.println("<TD NOWRAP>&nbsp;<B>Splitted Lines</B>&nbsp;</TD>");
		res.println("<TD NOWRAP>&nbsp;<B>Comment</B>&nbsp;</TD>");
		res.println("</TR>");

		for (int i = 0; i < members.length; i++) {
			// Rebuilds the current request with the same job, file and comment tag, so following
			// the link re-renders this page with split i selected.
			String linkURI = req.getRequest() + "?" + "jobId=" + jobId + "&" + "inputFileName=" + URLEncoder.encode(String.valueOf(inputFileName)) + "&" + "lineCommentTag=" + URLEncoder.encode(lineCommentTag) + "&" + "selectSplitIndex=" + i;

			String bgColor = "#EEEEEE";
			String imageSrc = "/syteto/webadmininterface/htdocs/smallDetails.gif";
			// The selected colour takes precedence, so a selected row never gets the red error
			// colour; its Comment cell still shows the error text.
			if (i == selectSplitIndex) {
				bgColor = "#EBDDA5";
				imageSrc = "/syteto/webadmininterface/htdocs/smallDetailsSelected.gif";
			} else if (members[i].getConcurrentUsers() > 0 && splitLineCount[i] == 0) {
				// error: not enough input lines
				bgColor = "#EEA9A9";
			}

			res.println("<TR BGCOLOR=\"" + bgColor + "\">");
			res.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(execAgentConnectDataList.getDataItem(members[i].getExecAgentId()).getDescription()) + "&nbsp;</TD>");
			res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + members[i].getConcurrentUsers() + "&nbsp;</TD>");
			res.println("<TD NOWRAP ALIGN=RIGHT><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + splitLineCount[i] + "&nbsp;</TD>");
			res.println("<TD NOWRAP>&nbsp;</TD>");
			res.println("<TD NOWRAP><A HREF=\"" + linkURI + "\"><IMG SRC=\"" + imageSrc + "\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Select\"></A></TD>");
			res.println("<TD NOWRAP>&nbsp;</TD>");
			res.println("</TR></TABLE></TD>");

			// For example, 5 users and 0 lines gives the error, 5 users and 3 lines gives the
			// warning, and 2 users and 3 lines is ok. A member with 0 users and 0 lines also
			// counts as ok.
			if (members[i].getConcurrentUsers() > 0 && splitLineCount[i] == 0) {
				// error: not enough input lines
				res.println("<TD NOWRAP>&nbsp;Error: not enough input lines available&nbsp;</TD>");  
			} else if (members[i].getConcurrentUsers() > splitLineCount[i]) {
				// warning: more concurrent users than splitted input lines
				res.println("<TD NOWRAP>&nbsp;Warning: more concurrent users than splitted input lines&nbsp;</TD>");  
			} else {
				res.println("<TD NOWRAP>&nbsp;split ok&nbsp;</TD>");  
			}

			res.println("</TR>");
		}

		res.println("</TABLE>");
		res.println("</TD></TR></TABLE>");

		res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
		res.println("<HR SIZE=1>");
		res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

		// display input line list
		res.println("&nbsp;<B>Splitted Input Lines for Exec Agent '" + Lib.toHtmlText(execAgentConnectDataList.getDataItem(members[selectSplitIndex].getExecAgentId()).getDescription()) + "':</B><BR>");

		res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

		// get splitted input lines and input line numbers
		Vector<String> splitVector = splitInputFile.getSplit(selectSplitIndex);
		// This vector runs parallel to splitVector: element i is the original input line number of
		// split line i.
		Vector<Integer> splitInputLineNumbers = splitInputFile.getSplitInputLineNumbers(selectSplitIndex);

		// display input line table
		res.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
		res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
		res.println("<TR BGCOLOR=\"#CCCCCC\">");
		res.println("<TD NOWRAP>&nbsp;<B>Input&nbsp;<BR>&nbsp;Line Nr.</B>&nbsp;</TD>");
		res.println("<TD NOWRAP>&nbsp;<B>Output&nbsp;<BR>&nbsp;Line Nr.</B>&nbsp;</TD>");
		res.println("<TD NOWRAP>&nbsp;<B>Line Content</B>&nbsp;</TD>");
		res.println("</TR>");

		for (int i = 0; i < splitVector.size(); i++) {
			String inputLine = splitVector.elementAt(i);
			int lineNumber = splitInputLineNumbers.elementAt(i);

			res.println("<TR BGCOLOR=\"#EBDDA5\">");
			res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + lineNumber + "&nbsp;</TD>");
			res.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i + 1) + "&nbsp;</TD>");
			// The extra true argument selects a variant of the HTML conversion for raw line
			// content.
			res.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(inputLine, true) + "&nbsp;</TD>");
			res.println("</TR>");
		}

		if (splitVector.size() == 0) {
			// An empty split is reported as an error only when the member has users but received
			// no lines. Otherwise, such as for a member with no users, a neutral placeholder row
			// is shown.
			if (members[selectSplitIndex].getConcurrentUsers() > 0 && splitLineCount[selectSplitIndex] == 0) {
				// error: not enough input lines
				res.println("<TR BGCOLOR=\"#EEA9A9\">");
				res.println("<TD NOWRAP COLSPAN=3>&nbsp;<FONT COLOR=\"#C70000\"><B>[Error: not enough input lines available]</B></FONT>&nbsp;</TD>");
				res.println("</TR>");
			} else {
				// nothing to display
				res.println("<TR BGCOLOR=\"#EBDDA5\">");
				res.println("<TD NOWRAP COLSPAN=3>&nbsp;[no input lines]&nbsp;</TD>");
				res.println("</TR>");
			}
		}

		res.println("</TABLE>");
		res.println("</TD></TR></TABLE>");

		res.println("</BODY>");
		res.println("</HTML>");
	}

}
