/*
 * Renders a popup page listing the load-test jobs that one exec agent holds and handles the
 * actions started from that page. execute first picks the agent: the request parameter, then the
 * remembered session value, then the list default. It then runs any requested action: open a
 * result popup, delete one job, or delete several. Only after that does it read the agent's
 * working directory, so the listing shows any deletions. Job directories become rows sorted by job
 * id, each with its status from the agent. htmlHeader and htmlFooter wrap every page this class
 * writes, including the error and redirect pages.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentJobFileItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceSet;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.MD5;
import syteto.utils.ZoneTime;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class PopupDirectoryNavigatorDisplayJobsWeblet implements HttpdWebletInterface
{
	public PopupDirectoryNavigatorDisplayJobsWeblet()
	{
	}
	
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties)
		throws Exception
	{
		// The key's demo and SSL flags decide how many agents displayExecAgentOptions offers in
		// the drop-down.
		Key key = ProxySnifferSettings.key; 
	
		String action ;
		long execAgentId = -1;
		String parameterAuxString;
		ExecAgentConnectDataItem execAgentConnectData;

		//Hole die ExecAgentId wenn vorhanden (falls mehrere
		//definiert sind), und verwende den gespeicherten
		//ID Wert bzw. den Default-Wert falls nicht vorhanden. 

		parameterAuxString = request.getParameter("execAgentId");
		
		if (parameterAuxString != null)
		{
			// A non-numeric value makes Long.valueOf throw NumberFormatException, which leaves
			// execute. A valid id is stored so that later requests without the parameter reuse it.
			execAgentId = Long.valueOf(parameterAuxString).longValue();
			WebAdminHashtable.putLong("LoadTestExecAgentId", execAgentId);
		}
		else
		{
			execAgentId = WebAdmin.getExecAgentConnectDataList().getDefaultDataItem().getId();
			execAgentId = WebAdminHashtable.getLong("LoadTestExecAgentId", execAgentId);
		}
		
		execAgentConnectData = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
		
		// A remembered or requested id may not exist in the list any more. In that case the
		// default agent is used for this request, but the stored id is left unchanged.
		if (execAgentConnectData == null)
		{
			execAgentId = WebAdmin.getExecAgentConnectDataList().getDefaultDataItem().getId();
			execAgentConnectData = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
		}
		
		// The cluster view is handled by another weblet. This branch only writes a page whose
		// script redirects there, and it returns before any agent is contacted.
		if (request.getParameterString("displayType").equalsIgnoreCase("clusterJobs") == true)
		{
			htmlHeader(request, response, execAgentId);
			response.println("<script type=\"text/javascript\">");
			response.println("<!--");
			response.println("window.location.href = \"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayClusterJobsWeblet\";");
			response.println("//-->");
			response.println("</script>");
			htmlFooter(response);
			return;
		}

		// Every later agent call in this request goes through this one command object, bound to
		// the chosen agent.
		ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectData);
		
		action = request.getParameterString("action");
		
		htmlHeader(request, response, execAgentId);
		
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
		// The form posts back to this same weblet, so picking an agent or the cluster radio button
		// runs execute again with the new parameters.
		response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=POST>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD><INPUT TYPE=RADIO NAME=\"displayType\" VALUE=\"execAgentJobs\" CHECKED></TD>");
		response.println("<TD NOWRAP>&nbsp;<B>Display Exec Agent Jobs of:</B>&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"execAgentId\" SIZE=\"1\">");
		displayExecAgentOptions(response, WebAdmin.getExecAgentConnectDataList(), execAgentId, key);
		response.println("</SELECT>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
		response.println("<TD><INPUT TYPE=RADIO NAME=\"displayType\" VALUE=\"clusterJobs\"></TD>");
		response.println("<TD>&nbsp;Display Cluster Jobs</TD>");
		response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=SUBMIT VALUE=\"Apply\" class=\"smallFormText\"></TD>");
		response.println("</TR></TABLE>");
		response.println("</FORM>");
		response.println("<HR SIZE=1>");
		
		// Builds the URL of a popup for the job and opens it with script. The target depends on
		// the job status: 0 goes to the display weblet, -2 goes to the start configuration, and
		// every other status goes to the acquire weblet.
		if (action.equalsIgnoreCase("acquireJobResult") == true)
		{
			int jobId;
			ExecAgentJob execAgentJob;
			int execAgentJobStatus;
			long execStartTime;
			String urlStr;
			String encFilePathB64;
			String encProgramParamsB64;
			String projectDirectoryStr;
			String tempLoadedFromLocalPath;
			int idxProjectDirectory;
			
			jobId = request.getParameterAsInt("jobId");
			execAgentJob = execAgentNetCmd.getJobInput(jobId);
			
			// Job input can be missing for a job directory; then no popup is opened.
			if (execAgentJob != null)
			{
				execAgentJobStatus = execAgentNetCmd.getJobStatus(jobId);
				projectDirectoryStr = null;
				
				tempLoadedFromLocalPath = execAgentJob.getLoadedFromLocalPath();
				// The job's local path is searched for its last "/" first and its last "\\" only
				// if there is no "/". A bare file name with neither separator gives no project
				// directory.
				idxProjectDirectory = tempLoadedFromLocalPath.lastIndexOf("/");
				
				if (idxProjectDirectory == -1)
				{
					idxProjectDirectory = tempLoadedFromLocalPath.lastIndexOf("\\");
				}
				
				if (idxProjectDirectory != -1)
				{
					projectDirectoryStr = tempLoadedFromLocalPath.substring(0, idxProjectDirectory);
					
					// The job's own directory is kept only if it lies under the MyTests path and
					// still exists on disk. Otherwise the fallbacks below apply.
					if ((projectDirectoryStr.startsWith(WebAdmin.getMyTestsPath()) == false) || ((new File(projectDirectoryStr)).exists() == false))
					{
						projectDirectoryStr = null;
					}
				}
				
				// The fallback order is the web user's current project directory, then the MyTests
				// root itself.
				if (projectDirectoryStr == null)
				{
					projectDirectoryStr = WebUserContextFilter.getWebUserContext(request).getCurrentProjectDirectory();
					
					if (projectDirectoryStr == null)
					{
						projectDirectoryStr = WebAdmin.getMyTestsPath();
					}
				}
				
				// The test is addressed by its compiled ".class" file inside the chosen directory.
				// The path is Base64-encoded for use as a CGI parameter.
				encFilePathB64 = Base64Encoder.encodeForCGI(projectDirectoryStr + WebAdmin.fileSeparator + execAgentJob.getLoadTestFilename() + ".class");
				execStartTime = execAgentJob.getExecStartTime();
				encProgramParamsB64 = Base64Encoder.encodeForCGI(execAgentJob.getLoadTestArgs());
				urlStr = "/syteto/webadmininterface/PopupDirectoryNavigatorAcquireLoadTestWeblet?filePathB64=" + encFilePathB64 + "&execAgentId=" + execAgentId + "&jobId=" + jobId + "&startTime=" + execStartTime + "&programParamsB64=" + encProgramParamsB64;
				
				// For a running job (status 0), any stored performance set for this agent and job
				// is removed and a new one is created. The display popup then starts from empty
				// data while it waits for the remote end.
				if (execAgentJobStatus == 0)
				{
					urlStr = "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLoadTestWeblet?filePathB64=" + encFilePathB64 + "&action=waitRemoteEnd" + "&execAgentId=" + execAgentId + "&jobId=" + jobId + "&startTime=" + execStartTime + "&programParamsB64=" + encProgramParamsB64;
					String performanceSetKey = ExecAgentPerformanceSet.getKey(jobId, execAgentConnectData);
					
					WebAdmin.jobPerformanceTable.remove(performanceSetKey);
					WebAdmin.jobPerformanceTable.createPerformanceSet(jobId, execAgentConnectData);
				}
				
				if (execAgentJobStatus == -2)
				{
					urlStr = "/syteto/webadmininterface/PopupExecAgentStartConfigWeblet?execAgentId=" + execAgentId + "&jobId=" + jobId;
				}
				
				// The window name is built from the MD5 of "agentId:jobId", for example "3:17" for
				// agent 3 and job 17. Reopening the same job therefore reuses its popup instead of
				// opening a new one.
				MD5 md5 = new MD5("" + execAgentId + ":" + jobId);
				md5.calc();
				String md5str = md5.toString();
				
				response.println("<script type=\"text/javascript\">");
				response.println("<!--");
				response.println("F = window.open(\"" + urlStr + "\", \"StartLoadTest" + md5str + "\", \"width=800,height=485,resizable=yes,scrollbars=yes\");");
				response.println("// -->");
				response.println("</script>");
			}
		}

		// Delete actions run before the directory lookup below, so the deleted jobs no longer
		// appear in the table written in this response.
		if (action.equalsIgnoreCase("deleteJob") == true)
		{
			int jobId;
			
			jobId = request.getParameterAsInt("jobId");
			execAgentNetCmd.deleteJob(jobId);
		}

		if (action.equalsIgnoreCase("deleteJobs") == true)
		{
			Vector jobIds = new Vector();
			String[] parameterNames = request.getParameterNames();
			int[] jobIdTable;
			
			// Every parameter whose name starts with "deleteJob" counts as one job to delete, and
			// its value is read as the job id. The clean-up form below writes exactly such hidden
			// fields.
			for (int i=0; i<parameterNames.length; i++)
			{
				if (parameterNames[i].startsWith("deleteJob") == true)
				{
					jobIds.addElement(Integer.valueOf(request.getParameterAsInt(parameterNames[i])));
				}
			}
			
			jobIdTable = new int[jobIds.size()];
			
			for (int i=0; i < jobIds.size(); i++)
			{
				jobIdTable[i] = ((Integer)jobIds.elementAt(i)).intValue();
			}
			
			execAgentNetCmd.deleteJobs(jobIdTable);
		}

		ExecAgentJobFileItem[] execAgentJobFileItemList = null;
		

		try
		{
			// A failed lookup ends the page with an error message and the footer, so no table is
			// written.
			execAgentJobFileItemList = execAgentNetCmd.getWorkingDirectoryLookup();
		}
		catch (Exception e)
		{
			response.println("<B>Error: unable to get jobs from \"" + Lib.toHtmlText(execAgentConnectData.getDescription(), false) + "\":</B><BR>");
			response.println("<FONT COLOR=RED>"+ Lib.toHtmlText("" + e, false) +"<FONT><P>");
			htmlFooter(response);
			return;
		}

		Vector jobDirItems = new Vector();
		
		// Only directories named "job_" followed by a number after the last underscore are kept.
		// Each kept item gets its parsed id set on it.
		for (int i=0; i<execAgentJobFileItemList.length; i++)
		{
			if (isJobDirectory(execAgentJobFileItemList[i]) == true)
			{
				int jobId = getJobId(execAgentJobFileItemList[i]);
				
				if (jobId != -1)
				{
					execAgentJobFileItemList[i].setJobId(jobId);
					jobDirItems.addElement(execAgentJobFileItemList[i]);
				}
			}
		}
		
		execAgentJobFileItemList = new ExecAgentJobFileItem[jobDirItems.size()];

		for (int i=0; i < jobDirItems.size(); i++)
		{
			execAgentJobFileItemList[i] = (ExecAgentJobFileItem)jobDirItems.elementAt(i);
		}
		
		// After the reverse sort the highest job id comes first. The clean-up loop below relies on
		// this order.
		ExecAgentJobFileItem.sortReverseByJobId(execAgentJobFileItemList);
		
		int countCompletedJobs = 0;
		// This table runs parallel to the sorted list: [i][0] holds the job id and [i][1] holds
		// its status from the agent. It is filled with one status request per job and reused for
		// the clean-up form and the rows.
		int[][] execAgentJobStatusTable = new int[execAgentJobFileItemList.length][2];
		
		for (int i=0; i < execAgentJobFileItemList.length; i++)
		{
			int jobId;

			jobId = execAgentJobFileItemList[i].getJobId();
			execAgentJobStatusTable[i][0] = jobId;
			execAgentJobStatusTable[i][1] = execAgentNetCmd.getJobStatus(jobId);
			
			if (execAgentJobStatusTable[i][1] == 1)
			{
				countCompletedJobs++;
			}
		}
		
		// The clean-up button appears only when at least two jobs are completed. A single
		// completed job would leave nothing to delete.
		if (countCompletedJobs > 1)
		{
			// the newest completed job is kept, all older completed jobs are deleted
			boolean makeDeleteButton = true;
		
			response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=GET>");
			response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"deleteJobs\">");
			
			for (int i=0; i<execAgentJobStatusTable.length; i++)
			{
				// Because of the descending order, the first completed job reached is the one with
				// the highest id, and it gets no hidden field. Every later completed job does get
				// one.
				if (execAgentJobStatusTable[i][1] == 1)
				{
					if (makeDeleteButton == true)
					{
						makeDeleteButton = false;
					}
					else
					{
						response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"deleteJob" + execAgentJobStatusTable[i][0] + "\" VALUE=\"" + execAgentJobStatusTable[i][0] + "\">");
					}
				}
			}
			
			response.println("<INPUT TYPE=SUBMIT VALUE=\"Clean Up: Delete Old Completed Jobs\" class=\"smallFormText\">");
			response.println("</FORM>");
			response.println("<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
		}
		
		// The header's three "Job" columns cover the id, the result link and the delete link, for
		// six columns in all.
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");

		response.println("<TR BGCOLOR=\"#AAAAAA\">");
		response.println("<TD NOWRAP COLSPAN=3>&nbsp;<B>Job</B>&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;<B>State</B>&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;<B>Date</B>&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;<B>Test</B>&nbsp;</TD>");
		response.println("</TR>");

		for (int i=0; i<execAgentJobFileItemList.length; i++)
		{
			int jobId = -1;
			
			jobId = execAgentJobFileItemList[i].getJobId();

			response.println("<TR BGCOLOR=\"#DDDDDD\">");
			response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatInt(jobId) + "&nbsp;</TD>");
			
			String url = request.getRequest() + "?action=acquireJobResult&execAgentId=" + execAgentId + "&jobId=" + jobId;
			response.println("<TD NOWRAP>&nbsp;<A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Acquire Job Result\"></A>&nbsp;</TD>");
			
			// Status 0 (running) gets an inactive delete icon instead of a link. All other
			// statuses can be deleted from this row.
			if (execAgentJobStatusTable[i][1] != 0)
			{
				url = request.getRequest() + "?action=deleteJob&execAgentId=" + execAgentId + "&jobId=" + jobId;
				response.println("<TD NOWRAP>&nbsp;<A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Delete Job\"></A>&nbsp;</TD>");
			}
			else
			{
				response.println("<TD NOWRAP>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/smallDeleteInactive.gif\" WIDTH=11 HEIGHT=11 BORDER=0>&nbsp;</TD>");
			}
						
			// Status values other than -1, 0, 1 and -2 write no State cell at all.
			switch (execAgentJobStatusTable[i][1])
			{
			case -1:
				response.println("<TD NOWRAP>&nbsp;???&nbsp;</TD>");
				break;
			case 1:
				response.println("<TD NOWRAP>&nbsp;completed&nbsp;</TD>");
				break;
			case 0:
				response.println("<TD NOWRAP BGCOLOR=\"#64BDE6\">&nbsp;running&nbsp;</TD>");
				break;
			case -2:
				response.println("<TD NOWRAP>&nbsp;configured&nbsp;</TD>");
				break;
			default:
				break;
			}

			// The date shown is the job directory's last-modified time, not the job's execution
			// start time.
			response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + ZoneTime.dateToShortString(new Date(execAgentJobFileItemList[i].getLastModified()), false) + "&nbsp;</TD>");

			// Each row makes one more agent request for the job input. A null result, for example
			// when the job data is gone, shows "[no job data]" instead of the test name and
			// arguments.
			ExecAgentJob execAgentJob = execAgentNetCmd.getJobInput(jobId);
						
			if (execAgentJob != null)
			{
				response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(execAgentJob.getLoadTestFilename() + " " + execAgentJob.getLoadTestArgs(), false) + "&nbsp;</TD>");
			}
			else
			{
				response.println("<TD NOWRAP>&nbsp;[no job data]&nbsp;</TD>");
			}

			response.println("</TR>");
		}
		
		if (execAgentJobFileItemList.length == 0)
		{
			// COLSPAN=6 matches the six header columns.
			response.println("<TR BGCOLOR=\"#DDDDDD\"><TD NOWRAP COLSPAN=6>&nbsp;[No Jobs]&nbsp;</TD></TR>");
		}
		
		response.println("</TABLE>");

		htmlFooter(response);
	}
	
	/**
	 * Writes the document head, the script helpers for the help, about and close popups, and the
	 * toolbar. The Refresh link carries only execAgentId, so reloading the page never repeats an
	 * action such as a delete.
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response, long execAgentId)
		throws IOException
	{
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Exec Agent Load Test Jobs</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		response.println("window.focus();");			
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJobs.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");
		response.println("");
		response.println("function PopupWindowClose() {");
		// Closing returns focus to the opener window if it is still open.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");
		response.println("// -->");
		response.println("</script>");

		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Exec Agent Load Test Jobs</SPAN></TD>");
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest() + "?execAgentId=" + execAgentId + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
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

	/**
	 * Closes the body and document. Every path through execute that wrote the header calls this
	 * before returning.
	 */
	private void htmlFooter(HttpResponse response)
	{
		response.println("</BODY>");
		response.println("</HTML>");
	}
	
	/**
	 * Returns true only for directories whose name starts with "job_". Plain files and other
	 * directory names are skipped.
	 */
	private boolean isJobDirectory(ExecAgentJobFileItem execAgentJobFileItem)
	{
		if (execAgentJobFileItem.isDirectory() == false)
		{
			return false;
		}

		if (execAgentJobFileItem.getFileName().startsWith("job_") == false)
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Parses the text after the last underscore of the file name as the job id. For example,
	 * "job_42" gives 42, while "job_abc" and a name without an underscore or with it only at
	 * position 0 give -1.
	 */
	private int getJobId(ExecAgentJobFileItem execAgentJobFileItem)
	{
		String fileName;
		int idx;
		String idStr;
		int jobId;
		
		fileName = execAgentJobFileItem.getFileName();
		idx = fileName.lastIndexOf("_");
		jobId = -1;
		
		if (idx <= 0)
		{
			return -1;
		}
		
		idStr = fileName.substring(idx + 1);
		
		try
		{
			jobId = Integer.valueOf(idStr).intValue();
		}
		catch (NumberFormatException e)
		{
			jobId = -1;
		}
		
		return jobId;
	}
	
	/**
	 * Writes one OPTION per agent, with the agent id as the value and its HTML-escaped description
	 * as the text. The entry whose id equals currentId is marked selected.
	 */
	private void displayExecAgentOptions(HttpResponse response, ExecAgentConnectDataList execAgentConnectDataList, long currentId, Key key)
	{
		ExecAgentConnectDataItem[] execAgentConnectDataItems;
		
		execAgentConnectDataItems = execAgentConnectDataList.getDataItemList();
		
		for (int k=0; k<execAgentConnectDataItems.length; k++)
		{
			// without demo or SSL license only the first exec agent is offered
			if ((key.isOnlyDemo() == false) && (key.isSslEnabled() == false))
			{
				if (k > 0)
				{
					break;
				}
			}
			
			response.println("<OPTION VALUE=\"" + execAgentConnectDataItems[k].getId() + "\"" + selected(execAgentConnectDataItems[k].getId() == currentId) + " >" + Lib.toHtmlText(execAgentConnectDataItems[k].getDescription(), false) + "</OPTION>");
		}
	}
	
	/**
	 * Returns the attribute text that is appended inside an OPTION tag, or an empty string when
	 * the flag is false.
	 */
	private String selected(boolean flag)
	{
		if (flag == true)
		{
			return " SELECTED";
		}
		else
		{
			return "";
		}
	}
}
