/*
 * Renders and processes a popup admin page for editing Java compiler, interpreter, source editor
 * and PDF report branding settings. Each call to execute writes the page header, stores the posted
 * values when the action parameter is "store", then writes a form pre-filled from the current
 * settings object, and ends with the footer. The form posts back to the same request path with a
 * hidden action of "store", so submitting re-enters execute, saves, and redraws the page with the
 * stored values and a status message. The settings object is read from WebAdmin's static getter
 * and replaced through its setter, so the page always starts from whatever setup is currently
 * active.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Weblet with no fields; everything it needs per request is held in locals of execute, so one
 * instance can serve any number of requests.
 */
public class PopupDirectoryNavigatorJavaSetupWeblet implements HttpdWebletInterface {

	/**
	 * Output is streamed in document order, so the header must be written before the store step
	 * and the form, and the footer must come last; any change that writes earlier or later breaks
	 * the page structure.
	 */
	public void execute( HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception {

		htmlHeader(request, response);

		// Starts from the active setup so a plain request shows the stored values; if the store
		// branch builds a new object and a later step throws, this variable keeps the new,
		// unactivated object and the form shows the posted values even though they were not saved.
		WebAdminJavaSetup webAdminJavaSetup = WebAdmin.getWebAdminJavaSetup();
		// Any action other than "store", compared case-insensitively, only renders the form; a
		// first open of the popup without parameters takes this path.
		String action = request.getParameterString("action");
		// A message can be handed in by the caller and is escaped before being shown; the store
		// branch overwrites it with its own result text.
		String actionMessage = Lib.toHtmlText(request.getParameterString("actionMessage"));
		if (action.equalsIgnoreCase("store")) {
			try {
				webAdminJavaSetup = new WebAdminJavaSetup(request);
				// Browsers send a checkbox only when it is ticked, and this one has the value 1,
				// so detection runs only on a submit where Auto Detect was checked.
				if (request.getParameterAsInt("ipAutoDetect") == 1) {
					// Try to detect IP address
					InetAddress[] IPs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
					StringBuffer s = new StringBuffer(512);
					for (int i = 0; i < IPs.length; i++) {
						if (i > 0) s.append(", ");
						s.append( IPs[i].getHostAddress());
					}
					webAdminJavaSetup.javaVirtualIpAddresses = s.toString();
				}
				WebAdmin.setWebAdminJavaSetup(webAdminJavaSetup); // activate (and store)
				// The message wording depends on the edition flag: only when SSL is enabled does
				// it report report branding as saved, matching the "not supported by free edition"
				// note shown on the branding table.
				if (ProxySnifferSettings.key.isSslEnabled()) {
					actionMessage = "Java&trade; Setup and Report Branding saved to file " + WebAdmin.getWebAdminJavaSetup().getLastFilePath();
				} else {
					actionMessage = "Java&trade; Setup saved to file " + WebAdmin.getWebAdminJavaSetup().getLastFilePath();
				}
			} catch (Exception e) {
				// Any exception from building, detecting or storing the setup is shown escaped in
				// the red message cell instead of propagating, so the form is still rendered after
				// a failure.
				actionMessage = Lib.toHtmlText(e + "");
			}
		}

		response.println( "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");
		// The form posts to the request path that produced this page, so Apply runs this same
		// weblet; the escaped path keeps quotes from breaking the ACTION attribute.
		response.println( "<FORM style=\"display: inline\" ACTION=\"" + Lib.toHtmlText(request.getRequest()) +"\" METHOD=\"POST\">");
		// This hidden field is what selects the store branch on submit.
		response.println( "<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"store\">");

		response.println( "<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		response.println( "<TR><TD NOWRAP COLSPAN=2 HEIGHT=22 BGCOLOR=\"#CCCCCC\">&nbsp;<B>Java&trade; Compiler</B>&nbsp;</TD></TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Java Compiler Invocation (Path)&nbsp;</TD>");
		// Every stored value is escaped before going into a double-quoted VALUE attribute, since a
		// quote or angle bracket in a path or option string would otherwise end the attribute or
		// inject markup.
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javacPath\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javacPath) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;CLASSPATH&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javacClasspath\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javacClasspath) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;Compiler Options&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javacOptions\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javacOptions) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "</TABLE>");
		response.println( "<P>");
		response.println( "<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		response.println( "<TR><TD NOWRAP COLSPAN=2 HEIGHT=22 BGCOLOR=\"#CCCCCC\">&nbsp;<B>Java&trade; Interpreter</B>&nbsp;&nbsp;&nbsp;(used by local Exec Agent)&nbsp;</TD></TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Java Interpreter Invocation (Path)&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javaPath\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javaPath) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;CLASSPATH&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javaClasspath\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javaClasspath) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;-Xbootclasspath/p:&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javaBootclasspath\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javaBootclasspath) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;-Xmx (Megabytes)&nbsp;&sup1;&nbsp;</TD>");
		// The heap size is offered only as fixed choices; if the stored value is none of -1, 64,
		// 128, 256, 512 or 1024, no option gets SELECTED, the browser shows the first one
		// ("default"), and applying the form would then store -1.
		response.println( "<TD NOWRAP>&nbsp;<SELECT NAME=\"javaXmx\" SIZE=\"1\">");
		// selected() adds the SELECTED attribute only to the option equal to the stored value, so
		// exactly one option is marked when the value is in the list.
		response.println( "<OPTION VALUE=\"-1\"" + selected(webAdminJavaSetup.javaXmx == -1) + ">default</OPTION>");
		response.println( "<OPTION VALUE=\"64\"" + selected(webAdminJavaSetup.javaXmx == 64) + ">64</OPTION>");
		response.println( "<OPTION VALUE=\"128\"" + selected(webAdminJavaSetup.javaXmx == 128) + ">128</OPTION>");
		response.println( "<OPTION VALUE=\"256\"" + selected(webAdminJavaSetup.javaXmx == 256) + ">256</OPTION>");
		response.println( "<OPTION VALUE=\"512\"" + selected(webAdminJavaSetup.javaXmx == 512) + ">512</OPTION>");
		response.println( "<OPTION VALUE=\"1024\"" + selected(webAdminJavaSetup.javaXmx == 1024) + ">1024</OPTION>");
		response.println( "</SELECT>&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;Interpreter Options&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javaOptions\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javaOptions) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP>&nbsp;Local Exec Agent IP Addresses&nbsp;&sup2;&nbsp;</TD>");
		// A nested borderless table keeps the address field and the Auto Detect checkbox on one
		// line within the right-hand cell.
		response.print( "<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.print( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=90 MAXLENGTH=4096 NAME=\"javaVirtualIpAddresses\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javaVirtualIpAddresses) + "\">&nbsp;</TD>");
		// Rendered unchecked on every page, so detection is a one-time action per submit and is
		// never left switched on.
		response.print( "<TD NOWRAP><INPUT TYPE=CHECKBOX NAME=\"ipAutoDetect\" VALUE=\"1\"></TD>");
		response.print( "<TD NOWRAP>Auto Detect&nbsp;&nbsp;</TD>");
		response.println( "</TR></TABLE></TD>");
		response.println( "</TR>");

		response.println( "</TABLE>");
		response.println( "&sup1; <SMALL>Increase this value if you get a java.lang.OutOfMemory Exception when executing a load test.</SMALL><BR>");
		response.println( "&sup2; <SMALL>Default: leave blank. Enter only values if the local Exec Agent can use multiple own (client) IP addresses when executing a load test.<BR>&nbsp;&nbsp;Format: &#060;ip addr 1&#062;, &#060;ip addr 2&#062;, &#060;ip addr 3&#062; ... Start in such a case the load test program with the additional option \"-multihomed\" </SMALL> ");

		response.println( "<P>");
		response.println( "<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		response.println( "<TR><TD NOWRAP COLSPAN=2 HEIGHT=22 BGCOLOR=\"#CCCCCC\">&nbsp;<B>Source Code Editor</B>&nbsp;</TD></TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Java Editor (Path)&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"javaEditor\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.javaEditor) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "</TABLE>");

		response.println( "<P>");
		response.println( "<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		String notSupportedNote = "";
		// The edition is inferred from whether the key enables SSL; without it a red note is
		// appended to the branding header, though the fields are still shown and submitted.
		if (ProxySnifferSettings.key.isSslEnabled() == false) { // Free Edition
			notSupportedNote = "<FONT COLOR=\"RED\"> - not supported by free edition</FONT>&nbsp;";
		}
		response.println( "<TR><TD NOWRAP COLSPAN=2 HEIGHT=22 BGCOLOR=\"#CCCCCC\">&nbsp;<B>PDF Report Branding</B>&nbsp;" + notSupportedNote + "</TD></TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Logo (*.gif Image &plusmn; 1000 x 850)&nbsp;&sup3;&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=2048 NAME=\"reportLogo\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.reportLogo) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Footer on First Page&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=512 NAME=\"reportFirstPageFooter\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.reportFirstPageFooter) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Detail Report Title&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=512 NAME=\"reportDetailTitle\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.reportDetailTitle) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Summary Report Title&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=512 NAME=\"reportSummaryTitle\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.reportSummaryTitle) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "<TR BGCOLOR=\"#EEEEEE\">");
		response.println( "<TD NOWRAP WIDTH=190>&nbsp;Comparison Report Title&nbsp;</TD>");
		response.println( "<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=108 MAXLENGTH=512 NAME=\"reportComparisonTitle\" VALUE=\"" + Lib.toHtmlText(webAdminJavaSetup.reportComparisonTitle) + "\">&nbsp;</TD>");
		response.println( "</TR>");

		response.println( "</TABLE>");
		response.println( "&sup3; <SMALL>Enter URL to image. Windows example to set a local image: file:///C:/images/LoadTestReportLogo.gif</SMALL>");

		response.println( "<P>");
		response.println( "<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println( "<TR>");
		response.println( "<TD WIDTH=200><INPUT TYPE=SUBMIT VALUE=\"Apply\"></TD>");
		// Empty on a plain render unless a message was passed in; after a store it holds either
		// the saved-file text or the escaped exception.
		response.println( "<TD NOWRAP><FONT COLOR=RED>" + actionMessage + "</FONT></TD>");
		response.println( "</TR>");
		response.println( "</TABLE>");
		response.println( "</FORM>");

		response.println( "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
		response.println( "<I>Hint: default values are applied by entering an empty/blank value into the input fields.</I><BR>");

		// Closes the body and document opened by htmlHeader; it must be the last output.
		htmlFooter(response);
	}

	/**
	 * Writes the document head, the body tag, the popup helper scripts and a title bar with Help
	 * and Close icons; everything after this point is placed inside the body it opens.
	 */
	private void htmlHeader( HttpRequest request, HttpResponse response) throws IOException {
		response.println( "<HTML>");
		response.println( "<HEAD>");
		response.println( "<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println( "<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println( "<TITLE>PRX: Project Navigator - Java&trade; Setup and Report Branding</TITLE>");
		response.println( "<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println( "</HEAD>");
		// The body tag comes from SssiGetHtmlBody, which is given the link colour attributes and
		// the request.
		response.println( SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request)); 
		response.println( "<script type=\"text/javascript\">");
		response.println( "<!--");
		// Brings the popup to the front when it is opened or reloaded from another window.
		response.println( "window.focus();");
		response.println( "function PopupWindowAboutProxySniffer() {");
		response.println( "F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println( "}");
		response.println( "function PopupHelp() {");
		response.println( "F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJavaSetup.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println( "}");
		response.println( "function PopupNotImplemented() {");
		response.println( "F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println( "}");
		response.println( "");
		response.println( "function PopupWindowClose() {");
		// Returns focus to the window that opened this popup, if it is still open, before closing;
		// returning false keeps the javascript link from navigating.
		response.println( "if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println( "window.close();");
		response.println( "return false;");
		response.println( "}");
		response.println( "// -->");
		response.println( "</script>");
		response.println( "<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println( "<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println( "<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println( "<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Java&trade; Setup and Report Branding</SPAN></TD>");
		response.println( "<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println( "<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println( "<TR>");
		response.println( "<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println( "<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println( "<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println( "<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println( "</TR>");
		response.println( "<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println( "<TR>");
		response.println( "<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println( "<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println( "<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		response.println( "<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println( "</TR>");
		response.println( "</TABLE>");
		response.println( "</TD>");
		response.println( "</TR></TABLE>");
		response.println( "<HR SIZE=1>");
	}

	/**
	 * Ends the markup started in htmlHeader and SssiGetHtmlBody.
	 */
	private void htmlFooter( HttpResponse response) {
		response.println( "</BODY>");
		response.println( "</HTML>");
	}

	/**
	 * The leading space lets the result be appended directly after an option's closing VALUE
	 * quote; for false it returns an empty string, so nothing is added.
	 */
	private String selected( boolean isSelected) {
	  if (isSelected) {
	    return " SELECTED";
	  } else {
	    return "";
	  }
	}

}
