/*
 * Serves the cluster load-distribution popup for one job and turns a job id and a total user count
 * into an HTML page. Each request loads the cluster data, the registered exec agents, their
 * keep-alive results and the job input file through one JobControllerNetCmd. It then applies an
 * optional updateUser or resetUser action and writes the result back with setClusterData. Only
 * after that does it render the page, so the table already shows the stored values. If any member
 * fails the keep-alive check, the page ends after a network error block; otherwise it adds the
 * final start form, which may offer per-file split choices.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.ClusterJobInputFile;
import syteto.jobcontroller.ExecAgentKeepAliveItem;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * Stateless weblet: all per-request data lives in locals of execute, and the only shared field is
 * the constant extension blacklist.
 */
public class PopupClusterStartConfigUsersWeblet implements HttpdWebletInterface
{
 // blacklist for automatic file split, lower case extensions
 private static final String[] SPLIT_BLACKLIST =
  {
   ".java",
   ".class",
   ".jar",
   ".zip",
   ".dll",
   ".so",
   ".exe"
  };
 
 /***************************************************************************************************************/
 
 
 public void execute(HttpRequest request, HttpResponse response, HttpdProperties settings) throws Exception
 {
  /***** read params and start job controller *****/
  int jobId = request.getParameterAsInt("jobId");
  int totalConcurrentUsers = request.getParameterAsInt("concurrentUsers");
  String action = request.getParameterString("action");
  JobControllerNetCmd jobControllerNetCmd = new JobControllerNetCmd();
  
  // Kept in locals because they are read again later: the keep-alive items for row colours and the
  // error list, the input file for duration and the zipped check.
  ExecAgentKeepAliveItem[] keepAliveItems;
  ClusterJobInputFile jobInputFile;
  
  /***** get data *****/
  // cluster data object
  ExecAgentClusterData ecd = jobControllerNetCmd.getClusterData(jobId);
  // get cluster members
  ExecAgentClusterDataMember[] members = ecd.getMembers();
  // fetch list of registered execagents
  ExecAgentConnectDataList execAgentList = jobControllerNetCmd.getExecAgentList(jobId);
  // network connect
  keepAliveItems = jobControllerNetCmd.checkClusterExecAgentsKeepAlive(jobId);
  // read job instructions file
  jobInputFile = jobControllerNetCmd.getJobInputFile(jobId);
  // Shown escaped in the page header as the job name.
  String instructionsFileName = jobInputFile.getLoadTestFilename();

  // set total if empty
  if (totalConcurrentUsers == -1) totalConcurrentUsers = ecd.getTotalConcurrentUsers();
 
  /***** perform update *****/
  String errorMessage = "";
  // The update is applied only when the posted member counts add up exactly to the total. With a
  // total of 10, inputs 4 and 6 are stored, while 4 and 5 leave the cluster data unchanged and set
  // the error text.
  if (action.equalsIgnoreCase("updateUser"))
  {
   // get updated values and check totals    
   int sum = 0;
   // Indexed in the same order as members, so memberUsers[i] belongs to members[i] when the update
   // loop runs.
   int[] memberUsers = new int[members.length];
   for (int i = 0; i < members.length; i++)
   {
    // The field names match the memberUsers_<i> inputs written in the member table below. A -1
    // result is counted as 0, so a blank field adds nothing to the sum.
    memberUsers[i] = request.getParameterAsInt("memberUsers_" + i);
    if (memberUsers[i] == -1) memberUsers[i] = 0;
    sum += memberUsers[i];
   }
   // Nothing is sent to the controller unless the sum matches, so a wrong total never leaves a
   // partial distribution behind.
   if (sum == totalConcurrentUsers)
   {
    // perform update
    for (int i = 0; i < members.length; i++) ecd.updateConcurrentUsers(members[i].getExecAgentId(), memberUsers[i]);
    jobControllerNetCmd.setClusterData(jobId, ecd);
   }
   else
   {
    // Shown in red after the member form; the inputs then fall back to the stored counts, because
    // the rows read members[i].getConcurrentUsers().
    errorMessage = "Input Error: invalid number of total users";
   }   
  }
  
  // Triggered by the reset link's GET URL; it replaces every member count with the default split
  // of the current total.
  if (action.equalsIgnoreCase("resetUser"))
  {
   // apply default distribution
   int parts[] = ecd.splitUsers(totalConcurrentUsers);
   for (int i = 0; i < members.length; i++)
   {
    // parts is indexed by member position, so splitUsers must return at least members.length
    // entries.
    ecd.updateConcurrentUsers(members[i].getExecAgentId(), parts[i]);
   }
   // update
   jobControllerNetCmd.setClusterData(jobId, ecd);
  }
    
  /***** start output, html header *****/
  htmlHeader(request, response, ecd.getClusterId(), jobId, totalConcurrentUsers);
 
  // formatted plannedTestDuration
  String plannedTestDuration;
  // A duration below 1, such as 0, is shown as "unlimited"; otherwise it is formatted as elapsed
  // time.
  int duration = jobInputFile.getPlannedTestDuration();
  if (duration >= 1) plannedTestDuration = Lib.formatElapsedSeconds(duration);
  else plannedTestDuration = "unlimited";
 
  /***** display table *****/
  
  // table header
  response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
  response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR><TD>");
  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
  // Cluster name and job file name go through Lib.toHtmlText; the load factor sum is printed with
  // two decimals.
  response.println("<TR><TD NOWRAP HEIGHT=18 BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">&nbsp;Cluster: <B>" + Lib.toHtmlText(ecd.getClusterName()) + "</B> / Load Factor = " + Lib.formatFloat(ecd.getMembersLoadFactorSum(), 2) + "&nbsp;&nbsp;&ndash;&nbsp;&nbsp;Job: <B>" + Lib.toHtmlText(instructionsFileName) + "</B> / Total Users = <B>" + totalConcurrentUsers + "</B> / Test Duration = <B>" + plannedTestDuration + "</B>&nbsp;</TD></TR>");
  response.println("</TABLE>");
  response.println("</TD></TR></TABLE>");
  response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
  
  // The reset link carries the current total, so the reset splits exactly the number shown in the
  // header.
  String resetUserUrl = request.getRequest() + "?jobId=" + jobId + "&concurrentUsers=" + totalConcurrentUsers + "&action=resetUser";

  // The form posts back to this same weblet. The hidden total makes the updateUser check compare
  // against the figure the user saw, not a stored one.
  response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"updateUser\">");
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"jobId\" VALUE=\"" + jobId + "\">");
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"concurrentUsers\" VALUE=\"" + totalConcurrentUsers + "\">");

  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
  response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
  response.println("<TR BGCOLOR=\"#CCCCCC\">");
  response.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>Cluster Member</B>&nbsp;</TD>");
  response.println("<TD NOWRAP>&nbsp;<B>Host</B>&nbsp;</TD>");
  response.println("<TD NOWRAP>&nbsp;<B>Load Factor %</B>&nbsp;</TD>");
  response.println("<TD NOWRAP>&nbsp;<B>Users (Default)</B>&nbsp;</TD>");
  response.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
  // fill gap and right align last element
  response.println("<TD NOWRAP>&nbsp;<B>Modify Load Distribution</B>&nbsp;</TD>");
  response.println("<TD NOWRAP>&nbsp;</TD>");
  response.println("<TD NOWRAP><A HREF=\"" + resetUserUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Apply Default Value\"></A></TD>");
  response.println("<TD NOWRAP>&nbsp;</TD>");
  response.println("</TR></TABLE></TD>");
  response.println("</TR>");
  
  // Computed again from the current total for the read-only "Users (Default)" column; this does
  // not change the stored counts.
  int splitUsers[] = ecd.splitUsers(totalConcurrentUsers);
  // Cleared by any member that fails the keep-alive check and read after the table to decide
  // whether the start form may appear.
  boolean isOnline = true;
  for (int i = 0; i < members.length; i++)
  {
   // The agent record is looked up by the member's exec agent id and supplies the description and
   // host shown in the row.
   ExecAgentConnectDataItem dataItem = execAgentList.getDataItem(members[i].getExecAgentId());
   
   // check connectivity
   String rowBgcolor = "#EEEEEE";
   // The keep-alive check gets the agent id and the member's user count. A false result colours
   // the row red and blocks the job start further down.
   if (!ExecAgentKeepAliveItem.isAlive(keepAliveItems, dataItem.getId(), members[i].getConcurrentUsers()))
   {
    isOnline = false;
    // not connected, show warning
    rowBgcolor = "#EEA9A9";
   }
   
   response.println("<TR BGCOLOR=\"" + rowBgcolor + "\">");
   response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(dataItem.getDescription()) +  "&nbsp;</TD>");
   response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(dataItem.getAgentHost()) + "&nbsp;</TD>");
   response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatFloat(ecd.getLoadFactorPercent(members[i].getExecAgentId()), 2) + "%&nbsp;</TD>");
   response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + splitUsers[i] + "&nbsp;</TD>");
   response.println("<TD>");
   response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
   response.println("<TD NOWRAP>&nbsp;Concurrent Users&nbsp;&nbsp;</TD>");
   // The input shows the member's stored count, not the default split. Its name memberUsers_<i> is
   // the key the update loop reads.
   response.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"memberUsers_" + i + "\" VALUE=\"" + members[i].getConcurrentUsers() +  "\" SIZE=\"5\" MAXLENGTH=\"5\"></TD>");
   response.println("<TD NOWRAP>&nbsp;</TD>");
   response.println("</TR></TABLE>");
   response.println("</TD>");
   response.println("</TR>");
  }
  response.println("</TABLE>");
  // close gap
  response.println("</TD></TR></TABLE>");
  response.println("</TD>");
  response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
  response.println("<TD VALIGN=BOTTOM><INPUT TYPE=\"SUBMIT\" VALUE=\"Modify\" class=\"smallFormText\"><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD>");
  response.println("</TD></TR></TABLE>");
  response.println("</FORM>");

  // Empty unless the updateUser sum check failed on this request.
  if (errorMessage.length() > 0)
  {
   response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
   response.println("<FONT COLOR=RED><B>" + Lib.toHtmlText(errorMessage) + "</B></FONT><BR>");
  }

  // prevent job start if a cluster member has not responded
  if (!isOnline)
  {
   response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
   response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");
   response.println("<TR><TD NOWRAP BGCOLOR=\"#FF0000\">&nbsp;<B>Network Error&nbsp;</B></TD></TR>");
   response.println("<TR><TD NOWRAP>");
   // Only keep-alive items reported inactive are listed. Each lookup goes back to the agent list
   // by exec agent id for description, host and port.
   ExecAgentKeepAliveItem[] inactiveItems = ExecAgentKeepAliveItem.getInactiveItems(keepAliveItems);
   for (int i = 0; i < inactiveItems.length; i++)
   {  
    String execAgentDescription =  execAgentList.getDataItem(inactiveItems[i].getExecAgentId()).getDescription();
    String execAgentHost =  execAgentList.getDataItem(inactiveItems[i].getExecAgentId()).getAgentHost();
    int execAgentPort =  execAgentList.getDataItem(inactiveItems[i].getExecAgentId()).getAgentPort();
    // A line break goes between entries only, so the first one sits directly in the cell.
    if (i > 0) response.println("<BR>");
    response.print("&nbsp;- <B>" + Lib.toHtmlText(execAgentDescription) + "</B> not reachable (" + Lib.toHtmlText(execAgentHost) + ":" + execAgentPort + ")&nbsp;");
   }
   response.println("</TD></TR>");
   response.println("</TABLE>");
   response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
   response.println("<HR SIZE=1>");
   response.println("<FONT COLOR=\"RED\"><B>Unable to start cluster job.</B></FONT><BR>");
   response.println("<I>Hint / Workaround: redistribute concurrent users to reachable cluster members or correct cluster settings.</I><BR>");
   // break
   htmlFooter(response);
   return;
  }
  
  // separator
  response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
  response.println("<HR SIZE=1>");
  
  /***** start final form part *****/
  response.println("<FORM style=\"display: inline\" NAME=\"finalForm\" ACTION=\"/syteto/webadmininterface/PopupClusterStartFinalWeblet\" METHOD=\"POST\">");
  // These hidden fields go to the final start weblet with the start action, the job id and two
  // display flags set to 1.
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"startJob\">");
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"jobId\" VALUE=\"" + jobId + "\">");
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"resizeWindow\" VALUE=\"1\">");
  response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"autoRefresh\" VALUE=\"1\">");

  // count active cluster members
  boolean isEcdUpdated = jobInputFile.isZipped();
  // Only members with more than zero users count, so an agent assigned 0 users does not take a
  // split share.
  int activeClusterMembersCount = 0;
  for (int i = 0; i < members.length; i++)
  {
   if (members[i].getConcurrentUsers() > 0) activeClusterMembersCount++;
  }

  // Splitting is offered only for a zipped input file and at least two active members; with a
  // single active member there is nothing to divide.
  if (isEcdUpdated && activeClusterMembersCount > 1)
  {
   // get file list
   String[] ziplist = jobControllerNetCmd.getJobFileZiplist(jobId);
   // count max possible zip count  
   int maxPossibleZipCount = calcMaxPossibleZipCount(ziplist);
   // A zip list in which every entry has a blacklisted extension gives 0 here, and the whole
   // dialog is skipped.
   if (maxPossibleZipCount > 0)
   {
    /***** display split file dialog *****/
    // header
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
    response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR><TD>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
    response.println("<TR><TD NOWRAP HEIGHT=18 BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">&nbsp;<B>Split Input Files to Cluster Members?</B>&nbsp;</TD></TR>");
    response.println("</TABLE>");
    response.println("</TD></TR></TABLE>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
    
    response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
    response.println("<TR BGCOLOR=\"#CCCCCC\">");
    response.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>File Name</B>&nbsp;</TD>");
    response.println("<TD NOWRAP>&nbsp;<B>Line Comment Tag</B>&nbsp;</TD>");
    response.println("<TD NOWRAP>&nbsp;<B>Split File?</B>&nbsp;</TD>");
    response.println("</TR>");
    // Field suffixes use the zip list position i, not a running row count, so skipped files leave
    // gaps. For ["lib.jar", "data.csv"] only the _1 fields are written.
    for (int i = 0; i < ziplist.length; i++)
    {
     if (!inSplitBlacklist(ziplist[i]))
     {    
      // create params
      String params = "?jobId=" + jobId + "&inputFileName=" + ziplist[i];
      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      // The hidden value is escaped for an attribute and the visible text with Lib.toHtmlText, so
      // both quote kinds in a file name stay inside the markup.
      response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=HIDDEN NAME=\"splitFileName_" + i + "\" VALUE=\"" + toHtmlAttribute(ziplist[i]) + "\">" + Lib.toHtmlText(ziplist[i]) + "&nbsp;</TD>");
      // Defaults to "#". PopupDisplaySplitFile reads this field by the same index i to build the
      // preview request.
      response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT class=\"smallFormText\" NAME=\"splitFileLineComment_" + i + "\" VALUE=\"#\" SIZE=\"3\" MAXLENGTH=\"5\">&nbsp;</TD>");
      response.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      // The JavaScript function adds the current line comment tag to params before opening the
      // preview popup, so editing the tag changes the preview without a reload.
      response.println("<TD NOWRAP><A HREF=\"javascript:PopupDisplaySplitFile('" + toJsStringContent(params) + "','" + i + "')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Split Input File Preview\"></A></TD>");
      response.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"splitFile_" + i + "\" VALUE=\"1\"></TD><TD>yes&nbsp;&nbsp;&nbsp;</TD>");
      // "no" is checked by default, so a file is split only when the user selects "yes".
      response.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"splitFile_" + i + "\" VALUE=\"0\" CHECKED></TD><TD>no&nbsp;</TD>");
      response.println("</TR></TABLE></TD>");
      response.println("</TR>");
     }
    }
    response.println("</TD></TR></TABLE>");
    response.println("</TABLE>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
   }
  }
 
  // separator, button
  response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
  // Submits finalForm to the final start weblet, together with any split fields written above.
  response.println("<TD><INPUT TYPE=\"SUBMIT\" VALUE=\"&#062;&#062;&nbsp;&nbsp;Start Cluster Job\" ></TD>");
  response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
  // Checked by default; as an HTML checkbox it is sent only while ticked.
  response.println("<TD NOWRAP><INPUT TYPE=CHECKBOX CHECKED NAME=\"displayRealTimeStatistic\" VALUE=\"1\"></TD>");
  response.println("<TD NOWRAP>&nbsp;Display Real-Time Statistic</TD>");
  response.println("</TR></TABLE>");
  response.println("</FORM>");
  
  htmlFooter(response);
 }
 
 /***************************************************************************************************************/
 
 private void htmlHeader(HttpRequest request, HttpResponse response, long clusterId, int jobId, int currentTotalUsers) throws IOException
 {
  // Writes the page head, the client-side popup functions and the title bar with icons. It runs
  // after any update, so the refresh link carries the total in effect for this request.
  response.println("<HTML>");
  response.println("<HEAD>");
  response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
  response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
  // The title repeats the job id so several popups for different jobs can be told apart.
  response.println("<TITLE>PRX: Cluster Job " + jobId + " - Load Distribution</TITLE>");
  response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
  response.println("</HEAD>");
  response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

  response.println("<script type=\"text/javascript\">");
  response.println("<!--");
  response.println("window.focus();");
  response.println("function PopupWindowAboutProxySniffer() {");
  response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
  response.println("}");
  
  /***** common functions *****/
  response.println("function PopupHelp() {");
  response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpClusterJobLoadDistribution.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
  response.println("}");
  response.println("function PopupHelpProjectNavigatorJobs() {");
  response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJobs.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
  response.println("}");
  response.println("function PopupNotImplemented() {");
  response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
  response.println("}");
  response.println("");
  response.println("function PopupDisplayJobs() {");
  response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayClusterJobsWeblet?clusterId=" + clusterId + "\", \"DisplayNavJobs\", \"width=920,height=320,resizable=yes,scrollbars=yes\");");
  response.println("}");
  response.println("");
  response.println("function PopupDisplaySplitFile(params, fileIndex) {");
  // Reads the text field splitFileLineComment_<fileIndex> from the form named finalForm. That form
  // and field must exist before the link is clicked, or the lookup fails in the browser.
  response.println("params = params + '&lineCommentTag=' + escape(eval('document.finalForm.splitFileLineComment_' + fileIndex + '.value'));");
  // A fixed window name reuses one preview window for every file instead of opening a new one each
  // time.
  response.println("F = window.open(\"/syteto/webadmininterface/PopupClusterStartDisplaySplitFileWeblet\" + params, \"DisplaySplitFile\", \"width=700,height=400,resizable=yes,scrollbars=yes,status=no\");");
  response.println("}");
  response.println("");
  response.println("function PopupWindowClose() {");
  // Focus goes back to the opener only while it still exists and is not closed.
  response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
  response.println("window.close();");
  response.println("return false;");
  response.println("}");
  response.println("// -->");
  response.println("</script>");

  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
  response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
  response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
  response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Cluster Job " + jobId + " - Load Distribution</SPAN></TD>");
  response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
  
  response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
  // icons
  response.println("<TR>");
  response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
  response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
  response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A></TD>");
  response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
  // The refresh link keeps jobId and the total but has no action parameter, so reloading never
  // repeats an update or reset.
  response.println("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest() + "?jobId=" + jobId + "&concurrentUsers=" + currentTotalUsers + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
  response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
  // close the popup and give the focus back to the opener window if it is still open
  response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
  response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
  response.println("</TR>");
  // spacer
  response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
  // text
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
  
  response.println("<HR SIZE=1>");
 }
 
 /***************************************************************************************************************/

 private void htmlFooter(HttpResponse response)
 {
  // Closes the body and document opened by htmlHeader; execute calls it on both exit paths.
  response.println("</BODY>");
  response.println("</HTML>");
 }
 
 /**
  * Compares the lower-cased name against the lower-case suffix list. "Data.JAR" becomes "data.jar"
  * and matches, while "archive.zip.txt" does not match because only the end of the name counts.
  */
 public static boolean inSplitBlacklist(final String filename)
 {
  final String testString = filename.toLowerCase();
  for (int i = 0; i < SPLIT_BLACKLIST.length; i++)
  {
   // Returns at the first matching suffix; a name that ends with none of the entries falls through
   // to false.
   if (testString.endsWith(SPLIT_BLACKLIST[i])) return true;
  }
  return false;
 }
 
 /**
  * Builds a new string one character at a time, so the input is only read and an empty input gives
  * an empty result.
  */
 private static String toHtmlAttribute(final String value)
 {
  // Escapes both quote kinds so the value can sit inside a double- or single-quoted HTML
  // attribute; "&" is handled as a plain case, so a name like "a&b" yields "a&amp;b" once, not a
  // double escape.
  StringBuilder sb = new StringBuilder(value.length() + 16);
  for (int i = 0; i < value.length(); i++)
  {
   char c = value.charAt(i);
   switch (c)
   {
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
 
 private static String toJsStringContent(final String value)
 {
  // Only an initial capacity; escaped chars take six output chars each and the builder grows as
  // needed.
  StringBuilder sb = new StringBuilder(value.length() * 2);
  for (int i = 0; i < value.length(); i++)
  {
   char c = value.charAt(i);
   // The range tests cover ASCII only, so accented letters are escaped too. Each UTF-16 char,
   // including each half of a surrogate pair, becomes exactly four hex digits.
   if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
   else sb.append(String.format("\\u%04x", (int) c));
  }
  return sb.toString();
 }
 
 /**
  * Counts the zip entries that pass the split blacklist. This is the number of rows the split
  * dialog would show, and 0 means no dialog.
  */
 private static int calcMaxPossibleZipCount(final String[] ziplist)
 {
  int size = 0;
  for (int i = 0; i < ziplist.length; i++)
  {
   // Uses the same test as the rendering loop, so the count always equals the rows written.
   if (!inSplitBlacklist(ziplist[i])) size++;  
  }
  return size;
 }
}
