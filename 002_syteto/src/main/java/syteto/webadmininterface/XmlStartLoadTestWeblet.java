/*
 * Serves the request that starts a load test from an XML template. It decodes the base64-encoded
 * template path and source directory from the form and loads the template. It checks that the
 * referenced load test program exists and, for a ZIP program, offers to rebuild an out-of-date
 * archive. It then hands the template to XmlConfigJob and redirects to the matching
 * start-configuration page. The rezip prompt posts back to this same weblet, carrying its answer
 * in zipAction together with the original encoded parameters. Subclasses may override loadTemplate
 * and templateHiddenFields to take the template from somewhere other than a file.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.xml.LoadTestTemplateXmlData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class XmlStartLoadTestWeblet implements HttpdWebletInterface
{
	/**
	 * The order of steps matters: an existing program is required before any ZIP handling, and a
	 * "yes" answer rebuilds the archive before the staleness check, so a freshly written ZIP
	 * normally passes that check and the job is configured in the same request.
	 */
	public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties config) throws Exception
	{
		// read form
		String filePathBase64Encoded = httpRequest.getParameterString("filePathB64");
		// Only the decoded values are used for file access; the encoded originals are kept so the
		// rezip forms can post them back unchanged.
		String filePath = Base64Decoder.decodeForCGI(filePathBase64Encoded);
		String selectDirBase64Encoded = httpRequest.getParameterString("selectDirB64");
		String selectDir = Base64Decoder.decodeForCGI(selectDirBase64Encoded);
		String zipAction = httpRequest.getParameterString("zipAction");

		// read xml data
		LoadTestTemplateXmlData xmlData = loadTemplate(httpRequest, filePath);

		// check load test program path
		String ltpPath = xmlData.getLoadTestProgramPath();

		// report in HTML form if it's a zipped program
		boolean progIsZip = ltpPath.endsWith(".zip");
		// A ZIP program is recognised only by a lower-case ".zip" suffix; any other path is
		// treated as a single class file by XmlConfigJob.
		File progNavFile = new File(ltpPath);

		// check if file exists
		if(!progNavFile.exists())
		{
			// set error
			String errMsg = "Referenced load test program <FONT COLOR=\"RED\">" + Lib.toHtmlText(ltpPath) + "</FONT> does not exist.";

			// display error form
			displayError(httpRequest, httpResponse, filePath, errMsg);

			// bye
			return;
		}

		// check re-zip action
		if(zipAction.equalsIgnoreCase("startZippedLoadTestProgramYesRezip"))
		{
			// redo the zip file
			doRezip(selectDir, ltpPath);
		}

		// check again re-zip on demand
		if(progIsZip && needRezip(selectDir, ltpPath) && !zipAction.equalsIgnoreCase("startZippedLoadTestProgramNoRezip"))
		{
			// ask if user wants to re-zip the ZIP file
			htmlHeader(httpRequest, httpResponse);
			// Two inline forms, each posting to the same request URL with a different zipAction:
			// "no" makes the condition above false on the next pass, while "yes" first runs
			// doRezip and then re-checks.
			httpResponse.print("<B><FONT COLOR=\"RED\">File " + Lib.toHtmlText(progNavFile.getName()) + " out of date.</FONT>&nbsp;&nbsp;Re-ZIP before executing the load test ?</B>&nbsp;&nbsp;&nbsp;&nbsp;");
			httpResponse.print("<FORM NAME=\"askForRezipNoForm\" style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=POST>");
			httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"zipAction\" VALUE=\"startZippedLoadTestProgramNoRezip\">");
			httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + Lib.toHtmlText(filePathBase64Encoded) + "\">");
			httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlText(selectDirBase64Encoded) + "\">");
			// Lets a subclass add the fields that select its template again, since the default
			// returns an empty string and re-posting would otherwise lose them.
			httpResponse.print(templateHiddenFields(httpRequest));
			httpResponse.print("<INPUT TYPE=SUBMIT NAME=\"askForRezipNoFormSubmit\" VALUE=\"no\"></span>");
			httpResponse.print("</FORM>");
			httpResponse.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			httpResponse.print("<FORM NAME=\"askForRezipYesForm\" style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=POST>");
			httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"zipAction\" VALUE=\"startZippedLoadTestProgramYesRezip\">");
			httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + Lib.toHtmlText(filePathBase64Encoded) + "\">");
			httpResponse.print("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlText(selectDirBase64Encoded) + "\">");
			httpResponse.print(templateHiddenFields(httpRequest));
			httpResponse.print("<INPUT TYPE=SUBMIT NAME=\"askForRezipYesFormSubmit\" VALUE=\"yes\"></span>");
			httpResponse.println("</FORM>");
			// Focuses the "yes" button so that pressing Enter rebuilds the archive by default.
			httpResponse.println("<script type=\"text/javascript\">document.askForRezipYesForm.askForRezipYesFormSubmit.focus();</script>");
			htmlFooter(httpResponse);

			// bye
			return;
		}

		// check data and configure job, and if successfull then start the job
		XmlConfigJob xmlConfigJob = new XmlConfigJob(xmlData);
		// The constructor leaves jobId at its initial -1 whenever it returns early, having set an
		// error message before doing so.
		int jobId = xmlConfigJob.getJobId();
		if(jobId == -1)
		{
			// set error
			String errMsg = Lib.toHtmlText(xmlConfigJob.getErrorMessage()) + "<BR>&nbsp;";

			// add exception details if present
			if(xmlConfigJob.getErrorException() != null)
			{
				// add it
				errMsg += "</B>";

				// print it to a string
				StringWriter sw = new StringWriter(1024);
				// The stack trace is printed into memory and then split on CR and LF.
				// StringTokenizer skips runs of delimiters, so blank lines vanish, and each
				// remaining line is escaped and joined with <BR>. The surrounding </B> and <B>
				// close the bold text that displayError wraps around errMsg and then reopen it, so
				// the trace shows in normal weight.
				PrintWriter pw = new PrintWriter(sw);
				xmlConfigJob.getErrorException().printStackTrace(pw);
				pw.close();
				sw.close();

				// use all lines
				StringTokenizer strbuftok = new StringTokenizer(sw.toString(), "\r\n");
				while(strbuftok.hasMoreTokens())
				{
					// add new line
					errMsg += "<BR>" + Lib.toHtmlText(strbuftok.nextToken());
				}

				// display it
				errMsg += "<B>";
			}

			// display error form
			displayError(httpRequest, httpResponse, filePath, errMsg);

			// bye
			return;
		}

		// no error, everything ok !
		if(xmlConfigJob.isClusterJob())
		{
			// redirect to the cluster start configuration
			httpResponse.setAdditionalHeaderField("Location", "/syteto/webadmininterface/PopupClusterStartConfigUsersWeblet?jobId=" + jobId + "&concurrentUsers=" + xmlData.getConcurrentUsers());
			// A 302 with a Location header sends the browser to the cluster user configuration
			// page, passing the new job id and the template's user count.
			httpResponse.setStatus(302, "Found");
		}
		else
		{
			// redirect to the exec agent start configuration
			httpResponse.setAdditionalHeaderField("Location", "/syteto/webadmininterface/PopupExecAgentStartConfigWeblet?execAgentId=" + xmlConfigJob.getExecAgentId() + "&jobId=" + jobId);
			// An exec agent job redirects instead to the agent start page, keyed by the agent id
			// resolved from the template and by the job id.
			httpResponse.setStatus(302, "Found");
		}
	}

	/** the template to run: the XML template file */
	protected LoadTestTemplateXmlData loadTemplate(HttpRequest httpRequest, String filePath) throws Exception
	{
		// The default ignores the request and parses the file at the decoded path; any exception
		// propagates out of execute.
		return LoadTestTemplateXmlData.loadFromXml(new File(filePath));
	}

	/** hidden form fields that select the template again (none for a template file) */
	protected String templateHiddenFields(HttpRequest httpRequest)
	{
		// An empty string adds nothing to the forms, because a file-based template is already
		// reselected by filePathB64.
		return "";
	}

	/**
	 * Shows only the template's file name, not its full path. errMsg is inserted as-is because
	 * callers pass HTML and have already escaped its text parts.
	 */
	private void displayError(HttpRequest httpRequest, HttpResponse httpResponse, String filePath, String errMsg) throws IOException
	{
		// set file as File instance
		File file = new File(filePath);

		// display error form
		htmlHeader(httpRequest, httpResponse);
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD NOWRAP>");
		httpResponse.println("<B><FONT COLOR=\"RED\">Error in " + Lib.toHtmlText(file.getName()) + ":</FONT><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>" + errMsg + "</B>");
		httpResponse.println("</TD></TR></TABLE>");
		htmlFooter(httpResponse);
	}

	/**
	 * Returns true only when every non-directory entry has a file of the same relative name under
	 * selectDir and at least one of those files is newer than the ZIP. Example: a ZIP with three
	 * classes, only two of which exist on disk, gives entCnt 3 against a vector size of 2, so the
	 * result is false because the archive cannot be rebuilt. An IOException is printed and also
	 * yields false.
	 */
	public static boolean needRezip(String selectDir, String ltpPath)
	{
		boolean rezip = false;
		File ltpFile = new File(ltpPath);

		try
		{
			int entCnt = 0;
			Vector entVec = new Vector();
			ZipFile zipFile = new ZipFile(ltpFile);
			Enumeration enu = zipFile.entries();
			while(enu.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)enu.nextElement();

				// count
				if(!entry.isDirectory()) ++entCnt;

				// check if it exists on disk and add it to vector
				if(!entry.isDirectory())
				{
					// get zip file name
					String zipFileName = entry.getName();

					// check if it exists on disk
					File clsFile = new File(selectDir + File.separatorChar + zipFileName);
					if(clsFile.exists())
					{
						// add file for later compare
						entVec.addElement(clsFile);
					}
				}
			}
			// The archive is closed before the timestamps are compared; only the collected File
			// objects are needed from here on.
			zipFile.close();

			// check if all files exist
			if(entCnt == entVec.size())
			{
				// get last modification date
				long lastMod = ltpFile.lastModified();

				// go through all and check if last modifed date isn't newer
				for(int i=0; i<entVec.size(); i++)
				{
					// check
					if(((File)entVec.elementAt(i)).lastModified() > lastMod)
					{
						// must rezip
						rezip = true;

						// bye
						break;
					}
				}
			}
		}
		catch(IOException ex)
		{
			// print
			ex.printStackTrace();
		}

		// return result
		return(rezip);
	}

	/**
	 * Rebuilds the ZIP with the same entry names in the same order, taking each entry's content
	 * from the file of that relative name under selectDir. If the old archive cannot be deleted,
	 * nothing is written. Any IOException is printed and swallowed, so execute continues with
	 * whatever file now exists at ltpPath.
	 */
	public static void doRezip(String selectDir, String ltpPath)
	{
		File ltpFile = new File(ltpPath);

		try
		{
			// get zip file content
			Vector entVec = new Vector();
			ZipFile zipFile = new ZipFile(ltpFile);
			Enumeration enu = zipFile.entries();
			while(enu.hasMoreElements())
			{
				entVec.addElement(((ZipEntry)enu.nextElement()).getName());
			}
			zipFile.close();

			// now rezip the file
			if(ltpFile.delete())
			{
				// A fresh File for the same path is created now that the old archive has been
				// deleted.
				ltpFile = new File(ltpPath);
				ZipOutputStream zss = new ZipOutputStream(new FileOutputStream(ltpFile));
				for(int i=0; i<entVec.size(); i++)
				{
					// next
					zss.putNextEntry(new ZipEntry((String)entVec.elementAt(i)));

					// a directory entry has no data
					if(((String)entVec.elementAt(i)).endsWith("/")) continue;

					// read class data
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(selectDir + File.separatorChar + (String)entVec.elementAt(i)));
					// Copies the source file in 8 KB chunks. A directory entry skips this copy and
					// its closeEntry, and the next putNextEntry or close finishes that entry
					// instead.
					byte[] buf = new byte[8192];
					int len;
					while((len = in.read(buf)) != -1) zss.write(buf, 0, len);
					in.close();
					zss.closeEntry();
				}

				// close
				zss.close();
			}
		}
		catch(IOException ex)
		{
			// print
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the page head with a zero expiry and the popup helper scripts, then a title bar whose
	 * Help and Close icons call those scripts. Every HTML page from this weblet starts here and
	 * ends with htmlFooter.
	 */
	private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException
	{
		httpResponse.println("<HTML>");
		httpResponse.println("<HEAD>");
		httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		httpResponse.println("<TITLE>PRX: XML - Execute Load Test</TITLE>");
		httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		httpResponse.println("</HEAD>");
		httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!--");
		httpResponse.println("window.focus();");
		httpResponse.println("function PopupWindowAboutProxySniffer() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");
		httpResponse.println("function PopupHelp() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpXmlStartLoadTest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");
		httpResponse.println("function PopupNotImplemented() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		httpResponse.println("}");
		
		httpResponse.println("function PopupWindowClose() {");
		// Before closing this popup, the script returns focus to the window that opened it, if
		// that window is still open.
		httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		httpResponse.println("window.close();");
		httpResponse.println("return false;");
		httpResponse.println("}");
		httpResponse.println("// -->");
		httpResponse.println("</script>");
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Execute Load Test (XML Template)</SPAN></TD>");
		httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		httpResponse.println("<TR>");
		httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
		httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		httpResponse.println("</TR>");
		httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");    
		httpResponse.println("<TR>");
		httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
		httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		httpResponse.println("</TR>");
		httpResponse.println("</TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("</TR></TABLE>");
		httpResponse.println("<HR SIZE=1>");
		httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
	}

	/**
	 * Closes the BODY and HTML elements that htmlHeader opened.
	 */
	private void htmlFooter(HttpResponse httpResponse)
	{
		httpResponse.println("</BODY>");
		httpResponse.println("</HTML>");
	}
}
