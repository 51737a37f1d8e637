/*
 * Serves a popup that shows the details of one plug-in class file. When an installed plug-in with
 * the same class name has a later timestamp and different bytes, it offers to overwrite the
 * selected file with that installed one. execute decodes the selected file path and performs a
 * pending copy when the action is doUpdate. It then loads the file, possibly just replaced, and
 * compares it with the installed plug-in list. The page is written through htmlHeader, an optional
 * warning box whose Yes and No forms post back to this weblet, pluginDetailsToHtml and htmlFooter,
 * in that order.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.prxutils.GenericPluginClassLoader;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.LoadtestPluginFixedUserInputField;
import syteto.utils.ZoneTime;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

/**
* render the plug-in detail and also check whether an installed plug-in with
* the same class name is newer than the selected plug-in. if so, ask whether
* the selected plug-in should be updated with the installed plug-in.
*/
public class PopupDirectoryNavigatorDisplayUpdatePluginDetailWeblet implements HttpdWebletInterface {
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		String selectDir = request.getParameterString("selectDir");
		Base64Decoder.decodeForCGI(selectDir);
		String filePathEncoded = request.getParameterString("filePath");
		// filePathEncoded is kept as well as the decoded path, because the Yes and No forms send
		// it back unchanged so the next request resolves the same file.
		String filePath = Base64Decoder.decodeForCGI(filePathEncoded);
		String action = request.getParameterString("action");

		// The update runs before the file is loaded below, so the details and the newer-check in
		// this response already reflect the copied file.
		if (action.equalsIgnoreCase("doUpdate")) {
			String updatePluginFilePathEncoded = request.getParameterString("updatePluginFilePath");
			String updatePluginFilePath = Base64Decoder.decodeForCGI(updatePluginFilePathEncoded);
			// copy the file which is newer
			File fromFile = new File(updatePluginFilePath);
			File toFile = new File(filePath);
			// only an installed plug-in with the same class name may replace the selected plug-in
			GenericPluginClassLoader targetClassLoader = new GenericPluginClassLoader();
			targetClassLoader.defineClass(toFile);
			if (isInstalledPluginFile(fromFile, targetClassLoader.getClassName())) {
				PopupDirectoryNavigatorWeblet.copyFile(fromFile, toFile);
				// set last modified date
				toFile.setLastModified(fromFile.lastModified());
			}
		}

		File file = new File(filePath);

		GenericPluginClassLoader classLoader = new GenericPluginClassLoader();
		classLoader.defineClass(file);

		// get the list of all load test plug-ins currently installed
		boolean showUpdate = false;
		// updateIndex stays -1 unless a class name match is found, and showUpdate can only become
		// true inside that match. So installedPlugins[updateIndex] is read only with a valid
		// index.
		int updateIndex = -1;
		GenericPluginClassLoader installedPlugins[] = WebAdmin.loadPluginList(1);
		// The loop stops at the first installed plug-in whose class name equals the selected one;
		// any later entries with the same name are not compared.
		for (int i = 0; i < installedPlugins.length; i++) {
			if (installedPlugins[i].getClassName().compareTo(classLoader.getClassName()) != 0)
				continue;
			// same class name found; check if installed file is newer
			updateIndex = i;
			// The comparison is strict, so equal timestamps never count as newer. For example,
			// installed 2000 ms against selected 1000 ms sets the flag, but 1000 against 1000 does
			// not.
			showUpdate = (installedPlugins[i].getFileLastModified() > classLoader.getFileLastModified());
			// in addition: check whether the files are different
			if (showUpdate)
				showUpdate = !GenericPluginClassLoader.hasSameBinaryClassData(classLoader, installedPlugins[i]);
			break;
		}

		// The No button posts this action. It only suppresses the warning for this response;
		// nothing is written to disk.
		if (action.equalsIgnoreCase("noUpdateWarning"))
			showUpdate = false;


		// Header output starts only after any copy and all comparisons have finished.
		this.htmlHeader(request, response);

		if (showUpdate) {
			// The installed file's path is encoded here both for the link that previews it and for
			// the hidden field of the Yes form.
			String updatePluginFilePathEncoded = Base64Encoder.encodeForCGI(installedPlugins[updateIndex].getPluginFile().getPath());
			String params = "?selectDir=" + URLEncoder.encode(selectDir, "UTF-8")  + "&filePath=" + updatePluginFilePathEncoded;
			response.println("<TABLE BORDER=1 CELLPADDING=10 CELLSPACING=0><TR><TD>");
			response.println("<B><FONT COLOR=\"RED\">Warning:</FONT>&nbsp;&nbsp;the below-mentioned plug-in class is out of date</B><BR>");
			// The link calls PopupWindowDisplayNewPluginDetail from htmlHeader, which opens this
			// same weblet in a second window with filePath set to the installed file, so its
			// details can be inspected before choosing.
			response.println("Do you want to update the plug-in with <A HREF=\"javascript:PopupWindowDisplayNewPluginDetail('" + params + "')\">this new class</A>, located in the " + Lib.toHtmlText("" + File.separatorChar) + "Plugins directory ?<BR>");
			response.println("&nbsp;<BR>");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			// Both forms post to the current request target, which re-runs execute with the same
			// selectDir and filePath, plus the action chosen by the button.
			response.println("<TD><FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + Lib.toHtmlText(selectDir) + "\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + filePathEncoded + "\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"doUpdate\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"updatePluginFilePath\" VALUE=\"" + updatePluginFilePathEncoded + "\">");
			response.println("<INPUT TYPE=SUBMIT VALUE=\" Yes \" class=\"smallFormText\">");
			response.println("</FORM></TD>");
			response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
			response.println("<TD><FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"selectDir\" VALUE=\"" + Lib.toHtmlText(selectDir) + "\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"filePath\" VALUE=\"" + filePathEncoded + "\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"noUpdateWarning\">");
			response.println("<INPUT TYPE=SUBMIT VALUE=\" No \" class=\"smallFormText\">");
			response.println("</FORM></TD>");
			response.println("</TR></TABLE>");
			response.println("</TD></TR></TABLE>");
			response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
		}

		// A non-null filePath is passed so that the details table includes the File row.
		this.pluginDetailsToHtml(response, classLoader, showUpdate, filePath);
		this.htmlFooter(response);
	}


	/**
	* checks whether the given file is the file of an installed load test plug-in with the given class name
	*/
	private static boolean isInstalledPluginFile(File pluginFile, String className) throws Exception {
		// A null class name, for example from a file that could not be read as a plug-in class,
		// never matches.
		if (className == null)
			return false;
		// Comparing canonical files lets different spellings of one path match. For instance
		// "Plugins/../Plugins/X.class" and "Plugins/X.class" resolve to the same file.
		File canonicalFile = pluginFile.getCanonicalFile();
		GenericPluginClassLoader installedPlugins[] = WebAdmin.loadPluginList(1);
		for (int i = 0; i < installedPlugins.length; i++) {
			// Both conditions must hold for one entry. A file that is installed but under another
			// class name is rejected, and so is a class name found only at a different location.
			if (installedPlugins[i].getClassName().compareTo(className) == 0 && installedPlugins[i].getPluginFile().getCanonicalFile().equals(canonicalFile))
				return true;
		}
		return false;
	}


	/**
	* function to generate the html header
	*/
	private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		// An EXPIRES value of 0 asks the browser to treat the page as already expired, so
		// reopening the popup fetches current plug-in data.
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Load Test Plug-in Details</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

		// java script
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		// Brings the popup to the front when it is reloaded into an existing window that may be
		// hidden behind the opener.
		response.println("window.focus();");
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpLoadtestPlugins.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");
		response.println("");
		response.println("function PopupWindowClose() {");
		// Focus goes back to the opener only if it still exists and is open, then the popup closes
		// itself. Returning false stops the link from also following its href.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");
		response.println("");
		// The params argument is appended directly to the URL, so callers must pass a complete
		// query string beginning with '?', as the warning link in execute does.
		response.println("function PopupWindowDisplayNewPluginDetail(params) {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayUpdatePluginDetailWeblet\" + params, \"DisplayNewPluginDetail\", \"width=850,height=630,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("");
		response.println("// -->");
		response.println("</script>");
		// end of java script


		// HEADER
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Load Test Plug-in Details</SPAN></TD>");
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</TD>");
		response.println("</TR></TABLE>");
		response.println("<HR SIZE=1>");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
		// end of header
	}


	/**
	* generate the html footer
	*/
	private void htmlFooter(HttpResponse response) {
		// Closes the BODY and HTML elements opened by htmlHeader, so it must be called last, after
		// all page content.
		response.println("</BODY>");
		response.println("</HTML>");
	}


	/**
	* generates the html tables which describe the details and parameters of a plug-in class
	* @param response class HttpResponse to create html response
	* @param classLoader class GenericPluginClassLoader containing the plug-in class meta-information
	* @param showUpdateWarning boolean whether to show a warning about that the plug-in class is out of date
	* @param filePath String; if null, the file path is not shown
	*/
	public void pluginDetailsToHtml(HttpResponse response, GenericPluginClassLoader classLoader, boolean showUpdateWarning, String filePath) {

		// Everything is written straight to the response without HTML, HEAD or BODY tags. The
		// caller must wrap it, as execute does with htmlHeader and htmlFooter.
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
		response.println("<TR>");
		response.println("<TD NOWRAP COLSPAN=2 class=\"smallFormText\"><B>Plug-in Class: " + classLoader.getClassName() + "</B></TD>");
		response.println("</TR>");

		// When filePath is null the File row is left out entirely; the other rows are always
		// shown.
		if (filePath != null) {
		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;File:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + Lib.toHtmlText(filePath) + "&nbsp;</TD>");
		response.println("</TR>");
		}

		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Last Modified:&nbsp;</TD>");
		String lastModifiedTimeStr = ZoneTime.dateToShortString(new Date(classLoader.getFileLastModified()), false);
		// The warning flag only colours the selected file's date red. The date text itself is the
		// same in both cases.
		if (showUpdateWarning)
			lastModifiedTimeStr = "<FONT COLOR=\"RED\">" + lastModifiedTimeStr + "</FONT>";
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + lastModifiedTimeStr + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Plug-in Type:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + this.pluginTypeToString(classLoader.getPluginType()) + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Plug-in Name:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + Lib.toHtmlText(classLoader.getPluginName()) + "&nbsp;</TD>");
		response.println("</TR>");

		// The four scope, order and multiple-usage rows are shown only for classes reported as
		// implementing the load test plug-in interface.
		if (classLoader.implementsLoadtestPluginInterface()) {
		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Construct Scope:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + this.loadtestPluginConstructScopeToString(classLoader.getAllowedConstructScope()) + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Execution Scope:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + this.loadtestPluginExecutionScopeToString(classLoader.getAllowedExecScope()) + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Execution Order:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + this.loadtestPluginExecutionOrderToString(classLoader.getAllowedExecOrder()) + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"#DDDDDD\">");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Allow Multiple Usage:&nbsp;</TD>");
		response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + this.loadtestPluginAllowMultipleUsageString(classLoader.allowMultipleUsage()) + "&nbsp;</TD>");
		response.println("</TR>");
		}

		response.println("</TABLE>");


		// input parameters
		response.println("&nbsp;<BR>");
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
		response.println("<TR><TD NOWRAP COLSPAN=3 class=\"smallFormText\"><B>Input Parameter</B></TD></TR>");
		String pluginInputParameters[] = classLoader.getInputParameterLabels();
		// The returned value is the index of the first optional input parameter, and a negative
		// value means none are optional.
		int inputParamsOptionalStart = classLoader.allowOptionalInputParameter();
		LoadtestPluginFixedUserInputField fixedUserInputFields[] = null;
		if (classLoader.implementsLoadtestPluginInterface()) fixedUserInputFields = classLoader.getFixedUserInputFields();
		// An empty array is turned into null so that the loop takes the plain "variable" branch
		// rather than indexing into an empty array.
		if (fixedUserInputFields != null && fixedUserInputFields.length == 0) fixedUserInputFields = null;
		if (pluginInputParameters.length == 0) {
			response.println("<TR><TD NOWRAP COLSPAN=3 class=\"smallFormText\">[none]</TD></TR>");
		} else {
			response.println("<TR BGCOLOR=\"#A0A0A0\">");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Nr.</B>&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Name</B>&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Utilization</B>&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Assign From</B>&nbsp;</TD>");
			response.println("</TR>");
			for (int i=0; i<pluginInputParameters.length; i++) {
				// Example: with four parameters and an optional start of 2, rows 1 and 2 are
				// mandatory and rows 3 and 4 are optional. With a start of -1, all four rows are
				// mandatory.
				boolean optional = (inputParamsOptionalStart >= 0 && i >= inputParamsOptionalStart);
				response.println("<TR BGCOLOR=\"#DDDDDD\">");
				response.println("<TD NOWRAP ALIGN=RIGHT class=\"smallFormText\">&nbsp;" + (i+1) + "&nbsp;</TD>");
				response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + Lib.toHtmlText(pluginInputParameters[i]) + "&nbsp;</TD>");
				if (optional) {
					response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;optional&nbsp;</TD>");
				} else {
					response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;mandatory&nbsp;</TD>");
				}
				if (fixedUserInputFields == null) {
					response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;variable&nbsp;</TD>");
				} else {
					// This indexes the fixed fields by parameter position, so the code relies on
					// the array having at least one entry per input label. A null entry marks a
					// parameter with no fixed user input field.
					if (fixedUserInputFields[i] == null) {
						response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;[variable]&nbsp;</TD>");
					} else {
						response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;[user input field]: variable name = " + Lib.toHtmlText(fixedUserInputFields[i].getVarName()) + ", increment variable name = " + fixedUserInputFields[i].getIncrementVarName() + ", default value = '" + Lib.toHtmlText(fixedUserInputFields[i].getDefaultValue()) + "'&nbsp;</TD>");
					}
				}
				response.println("</TR>");
			}
		}
		response.println("</TABLE>");

		// output parameters
		response.println("&nbsp;<BR>");
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
		response.println("<TR><TD NOWRAP COLSPAN=3 class=\"smallFormText\"><B>Output Parameter</B></TD></TR>");
		String pluginOutputParams[] = classLoader.getOutputParameterLabels();
		int outputParamsOptionalStart = classLoader.allowOptionalOutputParameter();
		if (pluginOutputParams.length == 0) {
			response.println("<TR><TD NOWRAP COLSPAN=3 class=\"smallFormText\">[none]</TD></TR>");
		} else {
			response.println("<TR BGCOLOR=\"#A0A0A0\">");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Nr.</B>&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Name</B>&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Utilization</B>&nbsp;</TD>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Extract To</B>&nbsp;</TD>");
			response.println("</TR>");
			for (int i=0; i<pluginOutputParams.length; i++) {
				// Same rule as for the input parameters: a negative start makes every output
				// mandatory.
				boolean optional = (outputParamsOptionalStart >= 0 && i >= outputParamsOptionalStart);
				response.println("<TR BGCOLOR=\"#DDDDDD\">");
				response.println("<TD NOWRAP ALIGN=RIGHT class=\"smallFormText\">&nbsp;" + (i+1) + "&nbsp;</TD>");
				response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;" + Lib.toHtmlText(pluginOutputParams[i]) + "&nbsp;</TD>");
				if (optional) {
					response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;optional&nbsp;</TD>");
				} else {
					response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;mandatory&nbsp;</TD>");
				}
				// Output parameters have no fixed-field variant, so every row shows the same
				// Extract To value.
				response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;[variable]&nbsp;</TD>");
				response.println("</TR>");
			}
		}
		response.println("</TABLE>");

		// plug-in description
		response.println("&nbsp;<BR>");
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
		response.println("<TR><TD NOWRAP class=\"smallFormText\"><B>Plug-in Description</B></TD></TR>");
		// The description is escaped first and only then are newlines turned into BR tags. If done
		// the other way round, the inserted tags would themselves be escaped and shown as text.
		String htmlText = Lib.toHtmlText(classLoader.getPluginDescription());
		String htmlTextBreak = Lib.replaceTextPattern(htmlText, "\n", "<BR>", 0);
		response.println("<TR><TD class=\"smallFormText\">" + htmlTextBreak + "</TD></TR>");
		response.println("</TABLE>");

	}


	/**
	 * Only type code 1 gets a specific name; every other code, including negative ones, falls to
	 * the generic label.
	 */
	public String pluginTypeToString(int pluginType) {
		switch (pluginType) {
			case 1 : return "Load Test Plug-in";
			default : return "[generic plug-in]";
		}
	}
	/**
	 * Codes 1 to 3 and -1 are named. Any other value, including 5 and 6 which the execution scope
	 * accepts, shows as "???".
	 */
	public String loadtestPluginConstructScopeToString(int scope) {
		switch (scope) {
			case 1 : return "global";
			case 2 : return "per user";
			case 3 : return "per loop";
			case -1 : return "not fixed - arbitrary";
			default : return "???";
		}
	}

	/**
	 * Shares codes 1 to 3 and -1 with the construct scope and adds 5 and 6. Anything else renders
	 * as "???".
	 */
	public String loadtestPluginExecutionScopeToString(int scope) {
		switch (scope) {
			case 1 : return "global";
			case 2 : return "per user";
			case 3 : return "per loop";
			case -1 : return "not fixed - arbitrary";
			case 5 : return "bound to URL";
			case 6 : return "bound to every URL";
			default : return "???";
		}
	}

	/**
	 * Here 1 means before and 0 means after, and -1 leaves the order open. Any other value renders
	 * as "???".
	 */
	public String loadtestPluginExecutionOrderToString(int order) {
		switch (order) {
			case 1 : return "before (at start of scope)";
			case 0 : return "after (at end of scope)";
			case -1 : return "not fixed - arbitrary";
			default : return "???";
		}
	}

	public String loadtestPluginAllowMultipleUsageString(boolean enabled) {
		return ((enabled) ? "yes" : "no");
	}

}
