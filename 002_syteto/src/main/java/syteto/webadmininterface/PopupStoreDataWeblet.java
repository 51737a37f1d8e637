/*
 * Serves the popup page that saves one recorded proxy session under a chosen name. Every request
 * first asks the proxy, through an admin network command, how many records the selected session
 * holds; an empty session gets an error page whatever else was asked. With no action the page
 * shows a form. Its fields are filled from the dump info shared through WebAdmin, from input sent
 * back after an error, or from a file picked in the embedded saved-sessions list. With
 * action=store the name is checked, extended with .prxdat and written into the shared dump info,
 * and the browser is redirected to the directory navigator. htmlHeader and htmlFooter frame the
 * HTML pages written here.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataDumpInfo;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Keeps no fields, so everything a request needs lives in the locals of execute and the shared
 * WebAdmin state.
 */
public class PopupStoreDataWeblet implements HttpdWebletInterface {
	
	public PopupStoreDataWeblet() {
	}
	
	/**
	 * Entry point for each request. The record count is fetched before the action is looked at,
	 * because an empty session ends in the No Session Data page even when action=store is sent.
	 */
	public void execute(HttpRequest stdRequest, HttpResponse stdResponse, HttpdProperties props ) throws Exception {
		int iSessionIndex = -1;
		int selectedSessionRecordCount = 0;
		String cmd = null;
		int reapplyInput = 0;
		
		iSessionIndex = stdRequest.getParameterAsInt("sessionIndex") ;
		
		if (iSessionIndex == -1 ) {
			iSessionIndex = 0 ;  // getParameterAsInt will return -1 if not set, but here 0 is just fine
		}
		// Opened per request against the admin host and port held statically on WebAdmin; the
		// count queries below go through it.
		ProxyAdminNetCmd admCmd = new ProxyAdminNetCmd(WebAdmin.adminHost,WebAdmin.adminPort) ;
		// Index 0 reads the current record vector, while 1 and 2 read alternate vectors 0 and 1.
		// Any other index matches no case and leaves the count at 0, so it also ends in the No
		// Session Data page.
		switch (iSessionIndex) {
			case 0: {	
				selectedSessionRecordCount = admCmd.getRecordVectorSize();
				break;
			}
			case 1: {
				selectedSessionRecordCount = admCmd.getAlternateRecordVector(0).size();
				break;
			}
			case 2: {
				selectedSessionRecordCount = admCmd.getAlternateRecordVector(1).size();
				break;
			}
		}
		
		cmd = stdRequest.getParameterString("action");
		
		if (selectedSessionRecordCount == 0) {
			// Session list is empty, nothing to store ...
			htmlHeader(stdRequest, stdResponse);

			stdResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");

			stdResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
			// The onSubmit handler returns the result of PopupWindowClose, which is always false.
			// Pressing Close therefore closes the popup and focuses the opener, and the GET is
			// never sent.
			stdResponse.println("<FORM onSubmit=\"return PopupWindowClose()\" ACTION=\""+stdRequest.getRequestFile()+"\" METHOD=\"GET\">");
			stdResponse.println("<TR><TD NOWRAP><B><FONT COLOR=RED>Input Error:&nbsp;&nbsp;</FONT> No Session Data !</B></TD></TR>");
			stdResponse.println("<TR><TD>&nbsp;</TD></TR>");
			stdResponse.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Close\"></TD></TR>");
			stdResponse.println("</FORM>");
			stdResponse.println("</TABLE>");

			stdResponse.println("</TD></TR></TABLE>");
	
			htmlFooter(stdResponse);
			return;
		}
		
		else if (cmd.length()==0) {

			// Defaults come from the dump info shared through WebAdmin. The store branch writes
			// the chosen filename into it, so a later request with no action offers that name
			// again.
			ProxyDataDumpInfo proxyDataDumpInfo = WebAdmin.getProxyDataDumpInfo();
			String filename = nullToString(proxyDataDumpInfo.getFilename());
			if (filename.length() > 0) {
				// Keeps only the text before the first dot and trims it; "Session_01.prxdat"
				// becomes "Session_01", so the extension never shows in the field.
				StringTokenizer st2 = new StringTokenizer(filename,".");
				if (st2.hasMoreTokens()) filename = st2.nextToken().trim();			
			}
			String projectName = nullToString(proxyDataDumpInfo.getProjectName());
			String author = nullToString(proxyDataDumpInfo.getAuthor());
			String comment = nullToString(proxyDataDumpInfo.getComment());
			
			// Set to 1 only by the hidden field of the invalid-filename page, so the user's last
			// entries replace the stored defaults.
			reapplyInput = stdRequest.getParameterAsInt("reapplyInput");
			if (reapplyInput == 1) {
				filename = stdRequest.getParameterString("filename");
				projectName = stdRequest.getParameterString("projectName");
				author = stdRequest.getParameterString("author");
				comment = stdRequest.getParameterString("comment");
			}
			
			// Runs after the reapply step, so a file picked in the saved-sessions list wins over
			// both the defaults and any reapplied input. The parameter holds a file path encoded
			// for CGI use in Base64.
			if (stdRequest.getParameter("selectDefaultInputFileB64") != null) {
				File selectedFile = new File(Base64Decoder.decodeForCGI(stdRequest.getParameter("selectDefaultInputFileB64")));
				// Only the name, project, author and comment are taken from the partial read. When
				// it returns null, the fields keep their earlier values.
				ProxyDataDump pdd = PopupDirectoryNavigatorMime.readProxyDataDumpPartially(selectedFile) ;
				if (pdd != null) {
					// Same first-dot cut as for the default name, applied to the bare file name
					// without its directory, but without the trim.
					StringTokenizer st2 = new StringTokenizer(selectedFile.getName(),".");
					if (st2.hasMoreTokens()) filename = st2.nextToken();
					projectName = pdd.getProjectName();
					author = pdd.getAuthor();
					comment = pdd.getComment();
				}
			}

			htmlHeader(stdRequest, stdResponse);

			// Two columns: the directory tree iframe on the left, and the save form with the
			// saved-sessions list on the right.
			stdResponse.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");
			stdResponse.println("<TR>");
			
				// {=========== BEGIN of Directory Navigator
			
			String javascriptActionB64 = Base64Encoder.encodeForCGI ("parent.PopupStoreDataSmallFilesIframe.location.reload();") ;
			
				// special Directory Navigator-Iframe
				stdResponse.println("<TD VALIGN=TOP>");
					// The tree iframe is given a Base64 script that reloads the iframe named
					// PopupStoreDataSmallFilesIframe further down. That NAME and the name inside
					// the script must stay identical, or the reload has no target.
					String directoryNavigatorSRC = "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet?javascriptSelectActionB64="+javascriptActionB64;
					stdResponse.println("<IFRAME SRC=\""+directoryNavigatorSRC+"\" WIDTH=\""+290+"\" HEIGHT=\""+470+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupStoreDataIframe\"></IFRAME>");
				stdResponse.println("</TD>");

				// End of special Directory Navigator-Iframe-----}
			
				stdResponse.println("<TD VALIGN=TOP>");

				stdResponse.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");


				stdResponse.println("<TR><TD COLSPAN=2 HEIGHT=20 BGCOLOR=\"#CCCCCC\">");
					stdResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>&nbsp;<B>Save Recorded Session</B></TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=22 BORDER=0></TD></TR></TABLE>");
				stdResponse.println("</TD></TR>");

				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8 BORDER=0></TD></TR>");

				// The form opens between table rows. Its hidden fields send action=store and the
				// current sessionIndex back to this weblet, which selects the store branch for the
				// same session.
				stdResponse.println("<FORM style=\"display: inline\" NAME=\"storeSessionForm\" ACTION=\""+stdRequest.getRequestFile()+"\" METHOD=\"GET\">");
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"store\">");
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\""+iSessionIndex+"\">");

				// Each value goes through Lib.toHtmlText before it is placed inside a quoted VALUE
				// attribute, which holds for all four text fields.
				stdResponse.println("<TR><TD NOWRAP>&nbsp;<B>Filename:</B>&nbsp;<FONT COLOR=RED>*</FONT>&nbsp;&nbsp;</TD><TD><INPUT TYPE=TEXT NAME=\"filename\" VALUE=\""+Lib.toHtmlText(filename,false)+"\" SIZE=24 MAXLENGTH=24></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP>&nbsp;<B>Comment:</B>&nbsp;<FONT COLOR=RED>&sup1;</FONT>&nbsp;&nbsp;</TD><TD><INPUT TYPE=TEXT NAME=\"comment\" VALUE=\""+Lib.toHtmlText(comment,false)+"\" SIZE=60 MAXLENGTH=78></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP>&nbsp;Project:&nbsp;&nbsp;</TD><TD><INPUT TYPE=TEXT NAME=\"projectName\" VALUE=\""+Lib.toHtmlText(projectName,false)+"\" SIZE=60 MAXLENGTH=80></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP>&nbsp;Author:&nbsp;&nbsp;</TD><TD><INPUT TYPE=TEXT NAME=\"author\" VALUE=\""+Lib.toHtmlText(author,false)+"\" SIZE=60 MAXLENGTH=80></TD></TR>");
				stdResponse.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
				stdResponse.println("<TR><TD COLSPAN=2>&nbsp;<INPUT TYPE=SUBMIT NAME=\"storeSessionFormSubmit\" VALUE=\"Save\"></TD></TR>");
				stdResponse.println("</FORM>");
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
				
				// Set focus either to the Save button or to the filename text field, depending on whether a filename is already known
				if (filename.length() > 0) {
					stdResponse.println("<script type=\"text/javascript\">document.storeSessionForm.storeSessionFormSubmit.focus();</script>");
				}
				else {
					stdResponse.println("<script type=\"text/javascript\">document.storeSessionForm.filename.focus();</script>");
				}
				
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
					stdResponse.println("<TR>");
						stdResponse.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;* required:&nbsp;&nbsp;</SMALL></FONT></TD>");
						stdResponse.println("<TD NOWRAP><SMALL>Enter a \"simple\" filename, with no path and no file extension.</SMALL></TD>");
					stdResponse.println("</TR>");
					stdResponse.println("<TR>");
						stdResponse.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;</SMALL></FONT></TD>");
						stdResponse.println("<TD NOWRAP><SMALL>The file extension is always *.prxdat. Example: \"SurfSession_01\"</SMALL></TD>");
					stdResponse.println("</TR>");
					stdResponse.println("<TR>");
						stdResponse.println("<TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD>");
					stdResponse.println("</TR>");
					stdResponse.println("<TR>");
						stdResponse.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;&sup1; recommended:&nbsp;&nbsp;</SMALL></FONT></TD>");
						stdResponse.println("<TD NOWRAP><SMALL>will be displayed as hint in Project Navigator </SMALL></TD>");
					stdResponse.println("</TR>");
				stdResponse.println("</TABLE></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP COLSPAN=2><HR SIZE=1></TD></TR>");


				// {=========== BEGIN Files Navigator SIDEBOX
				stdResponse.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
				stdResponse.println("<TR BGCOLOR=\"#CCCCCC\"><TD VALIGN=TOP>&nbsp;&nbsp;Saved&nbsp;<BR>&nbsp;&nbsp;Sessions:&nbsp;</TD><TD NOWRAP>");
				String fileExtensionFilterB64 = Base64Encoder.encodeForCGI(".prxdat");
				// The files iframe is given a .prxdat filter and an href template. The template
				// reloads the parent with this request plus selectDefaultInputFileB64, the
				// parameter decoded in the no-action branch above; %FileNameB64% stays literal in
				// the string built here.
				String selectInputFileHrefActionB64 = Base64Encoder.encodeForCGI("javascript:parent.location.replace('"+stdRequest.getRequest()+"?selectDefaultInputFileB64=%FileNameB64%')");
				String filesNavigatorSRC = "/syteto/webadmininterface/DirectoryNavigatorSmallFilesIframeWeblet?fileExtensionFilterB64="+fileExtensionFilterB64+"&selectUrlHrefActionB64="+selectInputFileHrefActionB64;
				stdResponse.println("<IFRAME SRC=\""+filesNavigatorSRC+"\" WIDTH=\""+330+"\" HEIGHT=\""+208+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"PopupStoreDataSmallFilesIframe\"></IFRAME>");
				stdResponse.println("</TD></TR>");
				stdResponse.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");

				//}=========== END Files Navigator SIDEBOX

				stdResponse.println("</TABLE>");

				stdResponse.println("</TD>");

			stdResponse.println("</TR>");
			stdResponse.println("</TABLE>");


			stdResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=15><BR>");
		
			stdResponse.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
				stdResponse.println("<TD HEIGHT=22 NOWRAP VALIGN=BOTTOM>Hint: saved sessions can be restored by clicking on the \"Load Session\" icons&nbsp;</TD>");
				stdResponse.println("<TD HEIGHT=22><IMG SRC=\"/syteto/webadmininterface/htdocs/filePrxDataDump.gif\" WIDTH=20 HEIGHT=20></TD>");
				stdResponse.println("<TD HEIGHT=22 NOWRAP VALIGN=BOTTOM>&nbsp;inside Project Navigator</TD>");
			stdResponse.println("</TR></TABLE>");

			htmlFooter(stdResponse);
			return;
		}
		else if (cmd.equalsIgnoreCase("store")) {
			// All four inputs are trimmed before use, so the checks below and the redirect URL see
			// values without outer spaces.
			String filename = stdRequest.getParameterString("filename").trim();
			String projectName = stdRequest.getParameterString("projectName").trim();
			String author = stdRequest.getParameterString("author").trim();
			String comment = stdRequest.getParameterString("comment").trim();

			filename = filename.trim();
			if (filename.length()==0) {
				filename = null;
			}
			else {
				// Drops any extension the user typed: "Run_1.prxdat" yields "Run_1".
				// StringTokenizer skips leading delimiters, so ".abc" yields "abc". A first token
				// that is blank after trimming counts as no filename.
				StringTokenizer st2 = new StringTokenizer(filename,".");
				filename = st2.nextToken().trim();
				if (filename.length()==0) filename = null;
			} 

			if (filename != null) {
				// Applies the class-name rule from PopupCreateLoadtestWeblet. The error text below
				// describes it as letters, digits and underscore, with a letter first.
				if (!PopupCreateLoadtestWeblet.classnameValid(filename)) { 
					filename = null;
				}
			}
			
			// A null filename at this point covers both an empty entry and a name that fails the
			// rule; both get the same error page instead of a redirect.
			if (filename==null) {
				htmlHeader(stdRequest, stdResponse);

				stdResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");

				stdResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
				// Continue leads back to the no-action branch with reapplyInput=1. Project, author
				// and comment travel in hidden fields; the rejected filename is not among them.
				stdResponse.println("<FORM ACTION=\""+stdRequest.getRequestFile()+"\" METHOD=\"GET\">");
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"reapplyInput\" VALUE=\"1\">");  // reapply input
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\""+iSessionIndex+"\">");
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"projectName\" VALUE=\""+Lib.toHtmlText(projectName,false)+"\">");
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"author\" VALUE=\""+Lib.toHtmlText(author,false)+"\">");
				stdResponse.println("<INPUT TYPE=HIDDEN NAME=\"comment\" VALUE=\""+Lib.toHtmlText(comment,false)+"\">");
				stdResponse.println("<TR><TD NOWRAP><B><FONT COLOR=RED>Error:&nbsp;&nbsp;</FONT>invalid filename</B></TD></TR>");
				stdResponse.println("<TR><TD NOWRAP>Valid characters for a filename are only '0'..'9', 'A'..'Z', 'a'..'z' and '_'. The first character must be a letter.</TD></TR>");
				stdResponse.println("<TR><TD>&nbsp;</TD></TR>");
				stdResponse.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
				stdResponse.println("</FORM>");
				stdResponse.println("</TABLE>");

				stdResponse.println("</TD></TR></TABLE>");

				htmlFooter(stdResponse);
				return;
			}
			else {
				// From here on the filename carries the extension; "Run_1" becomes "Run_1.prxdat".
				filename = filename + ".prxdat";
			}
			 
			
			// Stored in the shared dump info, so the next request with no action prefills the form
			// with this name, cut back to "Run_1".
			WebAdmin.getProxyDataDumpInfo().setFilename(filename);
			
			// The data is later fetched from DownloadStoreDataWeblet under the request path. Each
			// user value is URL-encoded, so a space or an ampersand in a comment cannot break the
			// query string apart.
			String callerResponseDataLocation = stdRequest.getRequestPath()+"/DownloadStoreDataWeblet"+"?sessionIndex="+iSessionIndex+"&filename="+URLEncoder.encode(filename)+"&projectName="+URLEncoder.encode(projectName) + "&author="+URLEncoder.encode(author)+"&comment="+URLEncoder.encode(comment);
			// The context object, turned into a query value by getObjectString, hands both the
			// chosen filename and that download URL to the directory navigator.
			DirectoryNavigatorStoreContext dirNavStoreContext = new DirectoryNavigatorStoreContext(filename, callerResponseDataLocation);
			String queryString = "?action="+"storeNewFile"+"&context=" + dirNavStoreContext.getObjectString();

			// The Location header together with status 302 sends the browser to the directory
			// navigator with action=storeNewFile. The footer written next is only the body of this
			// redirect response.
			stdResponse.setAdditionalHeaderField("Location","/syteto/webadmininterface/PopupDirectoryNavigatorWeblet"+queryString);
			stdResponse.setStatus(302,"Found");

			htmlFooter(stdResponse);
			return;
		}
	}
	
	/**
	 * Writes the page head, the body tag that SssiGetHtmlBody builds from the request, the popup
	 * scripts and the title bar. Callers follow it with htmlFooter to close BODY and HTML.
	 */
	private void htmlHeader(HttpRequest stdRequest, HttpResponse stdResponse) throws IOException {
		stdResponse.println("<HTML>");
		stdResponse.println("<HEAD>");
		stdResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		stdResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		stdResponse.println("<TITLE>PRX: Save Session</TITLE>");
		stdResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		stdResponse.println("</HEAD>");
		
		stdResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",stdRequest));
		
		stdResponse.println("<script type=\"text/javascript\">");
		stdResponse.println("<!--");
		stdResponse.println("window.focus();");
		stdResponse.println("function PopupWindowAboutProxySniffer() {");
		stdResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		stdResponse.println("}");
		stdResponse.println("function PopupHelp() {");
		stdResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpStoreData.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		stdResponse.println("}");
		stdResponse.println("function PopupNotImplemented() {");
		stdResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		stdResponse.println("}");
		// Returns false so that, used as an onSubmit handler, it also cancels the submission; the
		// No Session Data form relies on this.
		stdResponse.println("function PopupWindowClose() {");
		stdResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		stdResponse.println("window.close();");
		stdResponse.println("return false;");
		stdResponse.println("}");
		stdResponse.println("// -->");
		stdResponse.println("</script>");


		stdResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

		stdResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		stdResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		stdResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Project Navigator / Save Session</B></FONT></TD>");

			stdResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
			stdResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

			stdResponse.println("<TR>");
				stdResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
				stdResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
				stdResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:location.reload()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
				stdResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
				stdResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
				stdResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
			stdResponse.println("</TR>");
			stdResponse.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
			stdResponse.println("<TR>");
				stdResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
				stdResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
				stdResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Refresh</FONT></TD>");
				stdResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
				stdResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
				stdResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
			stdResponse.println("</TR>");
			stdResponse.println("</TABLE>");
			stdResponse.println("</TD>");
		stdResponse.println("</TR></TABLE>");

		stdResponse.println("<HR SIZE=1>");
		stdResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0><BR>");
	}

	/**
	 * Closes the BODY and HTML tags opened by htmlHeader; the redirect branch calls it without a
	 * header.
	 */
	private void htmlFooter(HttpResponse stdResponse) {
		stdResponse.println("</BODY>");
		stdResponse.println("</HTML>");
	}
	
	/**
	 * Maps a missing dump-info value to the empty string, so the callers' length checks and
	 * Lib.toHtmlText always receive a string.
	 */
	private static String nullToString(String s) {
		if (s == null) return "";
		return s;
	}
}
