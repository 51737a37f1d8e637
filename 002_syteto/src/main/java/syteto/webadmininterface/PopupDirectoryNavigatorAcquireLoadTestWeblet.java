/*
 * Renders the popup shown after a remote load-test job finishes and, on submission, copies the
 * checked job files from the execution agent into the project directory. execute decodes the
 * Base64 file path and builds a display name from it. It writes the header, then calls
 * acquireFiles before drawing the file table, so files posted back are already saved and counted
 * when the status line is printed. The form posts back to the same URL with the same hidden
 * parameters plus one acquireFile_<index> checkbox per remote file, which is what acquireFiles
 * reads on the next request.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentJobFileItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentTicket;
import syteto.execagent.ExecAgentPerformanceSet;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PopupDirectoryNavigatorAcquireLoadTestWeblet implements HttpdWebletInterface {

  /**
   * filePathB64 names a local class or zip file; the parent directory of that path is where
   * acquired files are written, and the agent entry for execAgentId in WebAdmin's list is used for
   * every remote call.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception {
    // Parameter: filePathB64
    // Parameter: action
    // Parameter: execAgentId
    // Parameter: jobId
    // Parameter: programParamsB64
    
    String filePathB64 = request.getParameter("filePathB64");
    // The decoded path drives both the page title and the local target directory.
    String filePath = new Base64Decoder(filePathB64, true).processString();
    request.getParameterString("action");
    
    // -1 stays as the id when the parameter is absent; a non-numeric value makes Long.valueOf
    // throw NumberFormatException and stops the page before any HTML is written.
    long execAgentId = -1L;
    String execAgentIdParam = request.getParameter("execAgentId");
    if (execAgentIdParam != null) {
      execAgentId = Long.valueOf(execAgentIdParam).longValue();
    }
    int jobId = request.getParameterAsInt("jobId");
    String programParamsB64 = request.getParameterString("programParamsB64");
    new Base64Decoder(programParamsB64, true).processString();
    
    
    File selectedFile = new File(filePath);
    String selectedFileName = selectedFile.getName();
    // For a zip archive the title uses the class name that
    // PopupDirectoryNavigatorMimeZippedLoadTestProgram reports instead of the archive's own file
    // name.
    if (PopupDirectoryNavigatorMime.isZipFile(selectedFileName)) {
      PopupDirectoryNavigatorMimeZippedLoadTestProgram javaFileObject = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(selectedFile);
      selectedFileName = javaFileObject.getClassName();
    }
    
	  // Cuts the last six characters, which drops a ".class" suffix: "MyTest.class" becomes
	  // "MyTest". A name shorter than six characters makes substring throw
	  // StringIndexOutOfBoundsException.
	  selectedFileName = selectedFileName.substring(0, selectedFileName.length()-6);
	  
    htmlHeader(request, response);
    
    ExecAgentConnectDataList connectDataList = WebAdmin.getExecAgentConnectDataList();
    
    // The subtitle combines the agent entry's description with the job number.
    response.println("<SPAN CLASS=\"subtit\">" + escapeHtml(selectedFileName) + ": Test Completed&nbsp;&nbsp;-&nbsp;&nbsp;" + 
                      connectDataList.getDataItem(execAgentId).getDescription() + 
                      " / Job " + jobId + 
                      "</SPAN><BR>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");
    
    ExecAgentConnectDataItem connectDataItem = connectDataList.getDataItem(execAgentId);
    ExecAgentNetCmd netCmd = new ExecAgentNetCmd(connectDataItem);
    // The remote job directory listing is fetched once; the index i in each checkbox name below
    // refers to this array's order.
    ExecAgentJobFileItem[] execAgentJobFileItem = netCmd.getJobDirectoryLookup(jobId);

    // Only the value 1 enables loading performance data into the analysis window.
    boolean loadPrxFileToAnalyseLoadTest = request.getParameterAsInt("loadPrxFileToAnalyseLoadTest") == 1;
    File parentFile = new File(filePath).getParentFile();
    // Must run before the form is drawn: its count feeds the status line further down, and any
    // scripts it prints land in the page ahead of the table.
    int acquiredFiles = acquireFiles(request, response, execAgentId, jobId, parentFile, loadPrxFileToAnalyseLoadTest);
    
    // Posts back to this same URL; the hidden fields repeat the original parameters so the next
    // request rebuilds the same title and listing.
    response.println("<FORM style=\"display: inline\" ACTION=\"" + escapeHtml(request.getRequest()) + "\" METHOD=\"POST\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + escapeHtml(filePathB64) + "\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"remoteJobCompleted\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"execAgentId\" VALUE=\"" + execAgentId + "\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"jobId\" VALUE=\"" + jobId + "\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"programParamsB64\" VALUE=\"" + escapeHtml(programParamsB64) + "\">");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      
    response.println("<TD NOWRAP VALIGN=TOP><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
    response.println("<TR BGCOLOR=\"#CCCCCC\">");
    response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
    response.println("<TD NOWRAP>&nbsp;<B>File</B>&nbsp;</TD>");
    response.println("<TD NOWRAP>&nbsp;<B>Size</B>&nbsp;</TD>");
    response.println("<TD NOWRAP>&nbsp;<B>Modified</B>&nbsp;</TD>");
    response.println("</TR>");
    // One row per remote file; each download link goes to ExecAgentDownloadJobFileWeblet with the
    // agent, job and file name.
    for (int i=0; i < execAgentJobFileItem.length; i++) {
      StringBuffer downloadUrl = new StringBuffer();
      downloadUrl.append("/syteto/execagent/ExecAgentDownloadJobFileWeblet");
      downloadUrl.append("?execAgentId=" + execAgentId);
      downloadUrl.append("&jobId=" + jobId);
      downloadUrl.append("&fileName=" + execAgentJobFileItem[i].getFileName());
      
      // Compiled .class files and .prxres result files get no download link; .prxres names are
      // shown in bold instead.
      boolean viewFile = true;
      if (execAgentJobFileItem[i].getFileName().endsWith(".class")) viewFile = false;
      if (execAgentJobFileItem[i].getFileName().endsWith(".prxres")) viewFile = false;
	  
	  
	  response.println("<TR BGCOLOR=\"#EEEEEE\">");
	  
	  // Checkboxes are named acquireFile_0, acquireFile_1 and so on and carry the file name as
	  // their value; performance-data files start checked, so a plain submit acquires them.
	  response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=\"CHECKBOX\" NAME=\"acquireFile_" + i + "\" VALUE=\"" + escapeHtml(execAgentJobFileItem[i].getFileName()) + "\"" + checked(PopupDirectoryNavigatorMime.isPerformanceData(execAgentJobFileItem[i].getFileName())) + ">&nbsp;</TD>");
      if (viewFile) {
	    response.println("<TD NOWRAP>&nbsp;<A HREF=\"" + escapeHtml(downloadUrl.toString()) + "\" TARGET=\"_blank\">" + escapeHtml(execAgentJobFileItem[i].getFileName()) + "</A>&nbsp;</TD>");
      }
      else {
        if (execAgentJobFileItem[i].getFileName().endsWith(".prxres")) {
	      response.println("<TD NOWRAP>&nbsp;<B>" + escapeHtml(execAgentJobFileItem[i].getFileName()) + "</B>&nbsp;</TD>");
        }
        else {
	      response.println("<TD NOWRAP>&nbsp;" + escapeHtml(execAgentJobFileItem[i].getFileName()) + "&nbsp;</TD>");
        }
      }
      response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(execAgentJobFileItem[i].getFileSize()) + "&nbsp;</TD>");
      // getLastModified is passed to the Date constructor, which takes milliseconds since the
      // epoch.
      response.println("<TD NOWRAP>&nbsp;" + ZoneTime.dateToShortString(new Date(execAgentJobFileItem[i].getLastModified()), false) + "&nbsp;</TD>");
      response.println("</TR>");
    }
    response.println("</TABLE></TD>");
    
    // The provider logo column appears only when the agent entry carries a service provider
    // ticket.
    ExecAgentTicket serviceProviderTicket = connectDataItem.getServiceProviderTicket();
    if (serviceProviderTicket != null) {
      response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
      response.println("<TD NOWRAP VALIGN=TOP>");
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
      response.println("<IMG SRC=\"/syteto/webadmininterface/ServiceProviderLogoImageWeblet?connectDataItemId=" + connectDataItem.getId() + "\"><BR>");
      response.println("</TD>");
    }
    
    response.println("</TR></TABLE>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16 BORDER=0><BR>");
    
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Acquire Selected Files\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
    // Both options start checked; the next submission reads them in execute and acquireFiles.
    response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"loadPrxFileToAnalyseLoadTest\" VALUE=\"1\" CHECKED>Load *.prxres File on Analyse Load Test Menu</TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=\"CHECKBOX\" NAME=\"closeWindow\" VALUE=\"1\" CHECKED>Close window after acquire</TD>");
    response.println("</TR>");
    response.println("<TR>");
    response.println("<TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8 BORDER=0></TD>");
    response.println("</TR>");
    response.println("<TR>");
    // The count shows only after a submission that saved at least one file; otherwise an empty
    // cell keeps the row in place.
    if (acquiredFiles > 0) {
      response.println("<TD COLSPAN=3 NOWRAP><FONT COLOR=RED>" + acquiredFiles + " File(s) acquired - click on \"Refresh\" in Project Navigator</FONT></TD>");
    }
    else {
      response.println("<TD COLSPAN=3>&nbsp;</TD>");
    }
    response.println("</TR>");
    response.println("</TABLE>");
    
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");
    response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
    response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
    // Shows where files come from (the agent's job directory and host) and where acquireFiles
    // writes them (the parent of the selected file).
    response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP><B>&nbsp;Remote Directory</B>&nbsp;&nbsp;</TD><TD NOWRAP>&nbsp;" + netCmd.getJobDirectory(jobId) + "&nbsp;&nbsp;(" + connectDataList.getDataItem(execAgentId).getAgentHost() + ")&nbsp;</TD></TR>");
    response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP><B>&nbsp;Local Directory</B>&nbsp;&nbsp;</TD><TD NOWRAP>&nbsp;" + escapeHtml(parentFile) + "&nbsp;&nbsp;(Project Navigator)&nbsp;</TD></TR>");
    response.println("</TABLE>");
    response.println("</TD></TR></TABLE>");

    response.println("</FORM>");
    
    // Drops the cached performance entry for this job on this agent, keyed through
    // ExecAgentPerformanceSet.getKey; this happens on every render, including the first.
    String key = ExecAgentPerformanceSet.getKey(jobId, connectDataList.getDataItem(execAgentId));
    WebAdmin.jobPerformanceTable.remove(key);
    
    htmlFooter(response);
    
  }

  /**
   * Writes the head, body tag and title bar, and defines the JavaScript helpers that the page's
   * links call; PopupWindowCloseOnly is the function the timed close script from acquireFiles
   * invokes.
   */
  private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {
    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<TITLE>PRX: Project Navigator - Execute Load Test</TITLE>");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
    
    response.println("<script type=\"text/javascript\">");
    response.println("window.focus();");
    // Only a resizeWindow value of "down", compared without regard to case, shrinks the popup to
    // 800 by 485 pixels.
    if (request.getParameterString("resizeWindow").equalsIgnoreCase("down")) {
      response.println("window.resizeTo(800,485);");
    }
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupHelp() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAcquiringLoadtestResult.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");
    response.println("");
    response.println("function PopupDisplayJobs() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayJobsWeblet\", \"DisplayNavJobs\", \"width=920,height=320,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("");
    // PopupWindowClose gives focus back to the opener window before closing, while
    // PopupWindowCloseOnly just closes.
    response.println("function PopupWindowClose() {");
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");
    response.println("function PopupWindowCloseOnly() {");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");
    response.println("// -->");
    response.println("</script>");
    
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

    
    
    response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Execute Load Test</SPAN></TD>");
    
    
    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
    
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
    
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Jobs</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD>");
    
    response.println("</TR></TABLE>");
    
    response.println("<HR SIZE=1>");
  }

  /**
   * Closes the body and document opened by htmlHeader, so it must be the last output.
   */
  private void htmlFooter(HttpResponse response) {
    response.println("</BODY>");
    response.println("</HTML>");
  }
  
  /**
   * The leading space lets the result be appended straight after a tag's last attribute value.
   */
  private static String checked(boolean value) {
  	if (value) return " CHECKED";
  	else return "";
  }
  
  /**
   * Replaces the five HTML-special characters with entities, e.g. Tom's <a&b> becomes Tom&#39;s
   * &lt;a&amp;b&gt;. Any object is accepted through String.valueOf, so a File prints its path and
   * null prints the text null.
   */
  private static String escapeHtml(Object value) {
    String text = String.valueOf(value);
    StringBuffer sb = new StringBuffer(text.length());
    for (int i=0; i < text.length(); i++) {
      char c = text.charAt(i);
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
   * Saves each file whose acquireFile_ parameter was posted and returns how many were written;
   * with no such parameters, as on the first request, it writes nothing and returns 0.
   */
  private int acquireFiles(HttpRequest request, HttpResponse response, long execAgentId, int jobId, File localDirectory, boolean loadPrxFileToAnalyseLoadTest) throws java.io.IOException {
    int includedFiles = 0;
    
    ExecAgentConnectDataItem connectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
    ExecAgentNetCmd netCmd = new ExecAgentNetCmd(connectDataItem);
    
    String[] parameterNames = request.getParameterNames();
    // Only the prefix is checked, so the index after it plays no part and the parameter order
    // decides the write order.
    for (int i=0; i < parameterNames.length; i++) {
      if (parameterNames[i].startsWith("acquireFile_")) {
        // acquire the file
        String fileName = request.getParameter(parameterNames[i]);
        // The remote lookup uses the name exactly as posted, while the local copy below uses only
        // its last path element.
        byte[] fileContent = netCmd.acquireJobFile(jobId, fileName);
        // keep only the plain file name so the file stays inside the local directory
        String localFileName = (fileName == null) ? fileName : new File(fileName).getName();
        // FileOutputStream overwrites an existing local file of the same name, and an IOException
        // while writing propagates out of execute and ends the page.
        File file = new File(localDirectory.getPath() + WebAdmin.fileSeparator + localFileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bos.write(fileContent);
        bos.close();
        
        includedFiles++;
        
        // Each acquired performance-data file opens the AnalyseLoadtest window with its saved
        // local path Base64-encoded; because every call reuses that window name, a later file
        // replaces an earlier one in the same window.
        if (loadPrxFileToAnalyseLoadTest && PopupDirectoryNavigatorMime.isPerformanceData(fileName)) {
          String loadFileB64 = Base64Encoder.encodeForCGI(file.getPath());
          response.println("<script type=\"text/javascript\">");
          response.println("<!--");
          response.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestWeblet?loadFileB64=" + loadFileB64 + "\", \"AnalyseLoadtest\", \"width=1010,height=500,resizable=yes\");");
          response.println("// -->");
          response.println("</script>");
        }
        
        // The close script is printed once per acquired file, each scheduling PopupWindowCloseOnly
        // after 5000 ms; nothing is scheduled when no file was acquired.
        int closeWindow = request.getParameterAsInt("closeWindow");
        if (closeWindow == 1) {
          response.println("<script type=\"text/javascript\">");
          response.println("<!--");
          response.println("window.setTimeout(\"PopupWindowCloseOnly()\", 5000);");
          response.println("// -->");
          response.println("</script>");
        }
      }
    }
    
    return includedFiles;
  }

}
