/*
 * Serves a two-step popup page that imports a session from an uploaded definition file. Step 0
 * renders a multipart upload form whose hidden fields post back with importStep 1 and the same
 * sessionIndex. Step 1 checks that the upload is ASCII text, parses it with URLImportReader, wraps
 * each parsed item in a ProxyDataRecord and sends the resulting vector to the admin host and port
 * held in WebAdmin. A failure in step 1 loops back to step 0, either through a form that submits
 * itself with an error message or through a Continue button. Every path writes the header first
 * and ends with the footer.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpUploadFile;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDumpSessionFilter;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;
import syteto.utils.URLImportReader;
import syteto.utils.URLImportReaderItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds no fields, so nothing carries over from one request to the next; all state travels in the
 * posted form parameters.
 */
public class ImportSessionWeblet implements HttpdWebletInterface {

	/**
	 * sessionIndex 0 targets the active record vector, while 1 and 2 target the alternate vectors.
	 * Any other value still parses and reports the import but sends nothing to the admin host.
	 */
	public void execute(HttpRequest request, HttpResponse response,
		HttpdProperties props)
		throws Exception
	{
	// read the session index
	int sessionIndex = request.getParameterAsInt
		("sessionIndex");
	// A negative index such as -1 becomes 0, so the import targets the active record vector.
	if (sessionIndex < 0) sessionIndex = 0;
	// read in the import step
	int importStep = request.getParameterAsInt ("importStep");
	// Clamping makes a negative step show the upload form. A step above 1 matches no case and
	// produces only the header and footer.
	if (importStep < 0) importStep = 0;
	// write HTML header
	this.htmlHeader (request, response);
	// run individual steps in a switch/case block
	switch (importStep) {
	case 0:
		{	// write dialog for uploading the import definition file
		// Non-empty only when step 1 redirected back here after rejecting the upload.
		String errorMsg = request.getParameterString ("errorMsg");	// read parameter
		response.println
		("<FORM style=\"display: inline\" ACTION=\"" + Lib.toHtmlText(request.getRequest()) + "\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">");
		response.println
		("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"1\">");
		response.println
		("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
		response.println
		("<TABLE CELLSPACING=0 CELLPADDING=1 BORDER=0><TR>");
		response.println
		("<TD NOWRAP><B>Import Session from Definition File<FONT COLOR=\"RED\">&sup1;</FONT>&nbsp;:&nbsp;</B></TD>");
		response.println
		("<TD NOWRAP><INPUT TYPE=FILE SIZE=50 MAXLENGTH=52428800 NAME=\"uploadFile\" ACCEPT=\"*/*\"></TD>");
		response.println
		("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
		response.println
		("<TD NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Import\"></TD>");
		response.println
		("</TR></TABLE>");
		response.println
		("</FORM>");
		response.println
			("<FONT COLOR=\"RED\">&sup1; <SMALL>file format: <A HREF=\"javascript:PopupHelp()\"><SMALL>Help</SMALL></A></SMALL></FONT>");
		if (errorMsg.length() > 0) {
			response.println
			("<BR>&nbsp;<BR>");
			response.println
			("<FONT COLOR=\"RED\"><B>Input Error: " + Lib.toHtmlText(errorMsg) + "</B></FONT>");
		}
		}	// write dialog for uploading the import definition file
		break;
	case 1:
		{	// process the file uploaded from step 0
		byte [] fileData = null;
		// Used as a flag that stays 0 for a missing file, an empty file or non-ASCII content. Only
		// the non-ASCII case sets a message, so a missing or empty upload returns to the form
		// without an error line.
		int isAsciiContent = 0;
		String errorMsg = "";
		HttpUploadFile uploadFile = request.getUploadFile ("uploadFile");
		if (uploadFile != null) {
			fileData = uploadFile.getData();
			if ((fileData != null) && (fileData.length > 0)) {
				if (Lib.isAsciiContent (fileData, 128)) {
					isAsciiContent = 1;
				} else {
					errorMsg = "definition file not in ASCII text format";
				}
			}
		}
		// Returning here guarantees that uploadFile and fileData are non-null for the rest of step
		// 1.
		if (isAsciiContent == 0) {
			// write a form to have it posted back and shown in step 0
			response.println
			("<FORM  NAME=\"step1FailForm\" ACTION=\"" + Lib.toHtmlText(request.getRequest()) + "\" METHOD=\"POST\">");
			response.println
			("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"0\">");
			response.println
			("<INPUT TYPE=HIDDEN NAME=\"errorMsg\" VALUE=\"" + errorMsg + "\">");
			response.println
			("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
			response.println
			("</FORM>");
			response.println
			("<script type=\"text/javascript\">");
			response.println
			("<!--");
			// Submits the hidden form at once, so the user lands back in step 0 without clicking.
			response.println
			("document.step1FailForm.submit();");
			response.println
			("// -->");
			response.println
			("</script>");
			// The footer is written here because the early return skips the footer call at the end
			// of execute.
			this.htmlFooter (response);
			return;
		}	// write a form to have it posted back and shown in step 0
		// Keeps only the last path segment, so a client path such as "C:\docs\def.txt" is
		// displayed as "def.txt".
		String strippedFileName = this.makeCleanFileName (uploadFile.getUploadFilename());
		// write message that import is in progress
		response.println
		("<TABLE CELLSPACING=0 CELLPADDING=1 BORDER=0>");
		response.println
		("<TR>");
		response.println
		("<TD NOWRAP><B>Import Session from<FONT COLOR=\"RED\"></FONT>:&nbsp;&nbsp;</B></TD>");
		response.println
		("<TD NOWRAP><B><FONT COLOR=\"RED\">" + Lib.toHtmlText(strippedFileName) + "</FONT></B></TD>");
		response.println
		("</TR>");
		response.println
		("<TR><TD COLSPAN=2><HR SIZE=1></TD></TR>");
		response.println
		("</TABLE>");
		// parse the URL import definition
		URLImportReader reader = null;
		// The reader is closed on both the success and the failure path.
		try {
			reader = new URLImportReader
				(new InputStreamReader (new ByteArrayInputStream (fileData)));
			reader.readImport();
			reader.close();
		} catch (Exception e) {
			if (reader != null) {
				// This close is best effort; its own exception is swallowed so that the parse
				// error is the one reported.
				try { reader.close(); } catch (Exception readerCloseIgnored) {}
			}
			response.println
			("<FONT COLOR=\"RED\"><B>Import Error:<BR>");
			// Concatenating with "" uses the exception's toString, which gives its class name and
			// message, escaped for HTML.
			response.println
			(Lib.toHtmlText("" + e) + "</B></FONT><BR>");
			// write a form to have it posted back and shown in step 0
			response.println
			("<FORM ACTION=\"" + Lib.toHtmlText(request.getRequest()) + "\" METHOD=\"POST\">");
			response.println
			("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"0\">");
			// The error is cleared because it is already shown on this page, so step 0 displays a
			// plain form.
			response.println
			("<INPUT TYPE=HIDDEN NAME=\"errorMsg\" VALUE=\"\">");
			response.println
			("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
			response.println
			("<INPUT TYPE=SUBMIT VALUE=\"Continue\">");
			response.println
			("</FORM>");
			this.htmlFooter (response);
			// Like the earlier failure path, this writes the footer itself because the return
			// skips the final one.
			return;
		}
		// get the imported items
		URLImportReaderItem [] resultItems = reader.getResultItems();
		Vector<ProxyDataRecord> recordVector = new Vector<ProxyDataRecord>();
		for (int idx=0; idx<resultItems.length; idx++) {
			recordVector.addElement (new ProxyDataRecord (resultItems[idx]));
		}
		// update the active or an alternate record vector on the remote terminal
		ProxyAdminNetCmd nc = new ProxyAdminNetCmd
			(WebAdmin.adminHost, WebAdmin.adminPort);
		switch (sessionIndex) {
		case 0:
			{
			// For the active session, the record vector is replaced and then a freshly built
			// session filter is sent. The filter is written to the web admin hashtable before it
			// goes to the remote side.
			nc.setRecordVector (recordVector);
			// write the session filter to the web admin hashtable
			ProxyDataDumpSessionFilter sessionFilter = new ProxyDataDumpSessionFilter();
			sessionFilter.writeToWebAdminHashtable();
			nc.setSessionFilter (sessionFilter);
			}
			break;
		case 1:
			// sessionIndex 1 maps to alternate slot 0 and sessionIndex 2 to slot 1, so the slot is
			// always one less than the index.
			nc.setAlternateRecordVector (0, recordVector);
			break;
		case 2:
			nc.setAlternateRecordVector (1, recordVector);
			break;
		}
		// write the import report to the user
		response.println
		("<B>" + resultItems.length + " items imported</B><BR>");
		response.println
		("&nbsp;<BR>");
		response.println
		("[Window closes automatically]");
		response.println
		("<script type=\"text/javascript\">");
		response.println
		("<!--");
		// Reloads the opener window to the session cutter view so that it shows the imported
		// records, then closes this popup after 3000 ms.
		response.println
		("opener.location.href = \"/syteto/webadmininterface/SessionCutterIframeWeblet\";");
		response.println
		("window.setTimeout(\"PopupWindowClose()\", 3000);");
		response.println
		("// -->");
		response.println
		("</script>");
		}	// process the file uploaded from step 0
		break;
	}
	// write HTML footer
	this.htmlFooter (response);
	}

	/**
	 * Writes the head, the body tag, the script helpers that the step pages call (PopupHelp,
	 * PopupWindowClose) and the title bar. It must run before any step output.
	 */
	private void htmlHeader
		(HttpRequest request, HttpResponse response)
		throws IOException
	{
	response.println("<HTML>");
	response.println("<HEAD>");
	response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
	response.println("<TITLE>PRX: Import Session</TITLE>");
	response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	response.println("</HEAD>");
	// The opening body tag comes from SssiGetHtmlBody with the link colors; htmlFooter writes the
	// matching closing tag.
	response.println(SssiGetHtmlBody.htmlBody ("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
	response.println("<script type=\"text/javascript\">");
	response.println("<!--");
	response.println("window.focus();");
	response.println("function PopupWindowAboutProxySniffer() {");
	response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
	response.println("}");
	response.println("function PopupHelp() {");
	response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpSessionCutterImport.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
	response.println("}");
	response.println("function PopupNotImplemented() {");
	response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
	response.println("}");
	response.println("");
	// Gives focus back to the opener if it is still open, then closes the popup. It is used by
	// both the Close icon and the timed close after an import.
	response.println("function PopupWindowClose() {");
	response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
	response.println("window.close();");
	response.println("return false;");
	response.println("}");
	response.println("// -->");
	response.println("</script>");
	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
	response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
	response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Import Session</SPAN></TD>");
	response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
	response.println("<TR>");
	response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
	response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	response.println("</TR>");
	response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
	response.println("<TR>");
	response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
	response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
	response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
	response.println("</TR>");
	response.println("</TABLE>");
	response.println("</TD>");
	response.println("</TR></TABLE>");
	response.println("<HR SIZE=1>");
	}

	/**
	 * Closes the body and the document; each path through execute calls it exactly once.
	 */
	private void htmlFooter
		(HttpResponse response)
	{
	response.println("</BODY>");
	response.println("</HTML>");
	}

	/**
	 * Returns null for null input and returns an empty string unchanged. Otherwise it returns the
	 * last token between '/' and '\' delimiters.
	 */
	private String makeCleanFileName (String fullFileName) {
	// check for the null value
	if (fullFileName == null) {
		return null;
	}
	// check for the empty string value
	if (fullFileName.length() == 0) {
		return fullFileName;
	}
	// keep only the part after the last slash or backslash
	String result = "";
	StringTokenizer tokenizer = new StringTokenizer (fullFileName, "/\\");
	// The tokenizer skips empty tokens, so "/tmp/defs/" gives "defs". An input made only of
	// slashes, such as "///", yields no tokens and returns "".
	while (tokenizer.hasMoreTokens()) {
		result = tokenizer.nextToken();
	}
	return result;
	}

}
