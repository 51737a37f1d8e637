/*
 * Serves the "Generate Plug-In Code" popup for one plug-in template in one directory. The class
 * name starts as the template's own and is then replaced by a clicked template or class file name,
 * and finally by a submitted form value. The page offers a class-name form that posts back to this
 * page, and two file-list iframes whose links reload the page with a selection. After a
 * "generatePlugin" submit it also shows the generated source, a save button and a confirmation
 * strip. htmlHeader must run first, since it opens the document and defines the script functions
 * that the later markup calls; htmlFooter closes the document.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.xml.LoadTestPluginTemplateXmlData;

import java.io.IOException;
import java.net.URLEncoder;

public class PopupDirectoryNavigatorGeneratePluginWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception {
		String selectDirB64 = request.getParameterString("selectDirB64");
		// The directory and template path are decoded for local use and then re-encoded with
		// Base64Encoder, so every URL and hidden field on the page carries the encoder's own form
		// of each value.
		String selectDir = Base64Decoder.decodeForCGI(selectDirB64);
		selectDirB64 = Base64Encoder.encodeForCGI(selectDir);

		String templateFilePathB64 = request.getParameterString("templateFilePathB64");
		String templateFilePath = Base64Decoder.decodeForCGI(templateFilePathB64);
		templateFilePathB64 = Base64Encoder.encodeForCGI(templateFilePath);

		LoadTestPluginTemplateXmlData ltd = LoadTestPluginTemplateXmlData.loadFromXml(templateFilePath);
		// The class name stored in the template is the default, used when no file was picked and
		// no name was submitted.
		String className = ltd.getClassName();

		// A link in the template-list iframe sends this parameter. The code cuts the last 22
		// characters, the length of "_LT_PluginTemplate.xml", without checking the suffix, so
		// "Login_LT_PluginTemplate.xml" gives "Login". A name shorter than 22 characters gives a
		// negative end index and makes substring throw.
		if (request.getParameter("selectTemplateFileNameB64") != null) {
			String fileName = Base64Decoder.decodeForCGI(request.getParameterString("selectTemplateFileNameB64"));
			className = fileName.substring(0, fileName.length() - "_LT_PluginTemplate.xml".length());
		}

		// This check runs after the template check, so a compiled-class selection wins if both are
		// present. The last 6 characters are cut, so "MyPlugin.class" gives "MyPlugin".
		if (request.getParameter("selectPluginFileNameB64") != null) {
			String fileName = Base64Decoder.decodeForCGI(request.getParameterString("selectPluginFileNameB64"));
			className = fileName.substring(0, fileName.length() - ".class".length());
		}

		String action = request.getParameterString("action");
		// A submitted class name takes precedence over every other source; this action also
		// decides further down whether the code, save and confirm sections are shown.
		if (action.equalsIgnoreCase("generatePlugin")) {
			className = request.getParameterString("pluginClassName");
		}

		htmlHeader(request, response, selectDirB64, templateFilePathB64);

		response.println("<B>Plug-In Template <FONT COLOR=\"RED\">" + Lib.toHtmlText(templateFilePath) + "</FONT> saved</B>");
		response.println("<HR SIZE=1>");

		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

		response.println("<TR><TD NOWRAP COLSPAN=3>");
		// The form posts back to the same request path. The hidden fields carry the directory and
		// template so the state survives the round trip, and the action is fixed to
		// "generatePlugin". CheckInput can cancel the submit.
		response.println("<FORM NAME=\"classNameForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\" onsubmit=\"return CheckInput();\">");
		response.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + selectDirB64 + "\">");
		response.println("<INPUT TYPE=HIDDEN NAME=\"templateFilePathB64\" VALUE=\"" + templateFilePathB64 + "\">");
		response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"generatePlugin\">");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><B>Plug-in Class Name:</B>&nbsp;&nbsp;</TD>");
		// The class name is HTML-escaped because it can come straight from a request parameter.
		response.println("<TD NOWRAP><INPUT TYPE=TEXT NAME=\"pluginClassName\" VALUE=\"" + Lib.toHtmlText(className) + "\" SIZE=26 MAXLENGTH=40></TD>");
		response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
		response.println("<TD NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Generate Plug-In Code\"></TD>");
		response.println("</TR></TABLE>");

		response.println("</FORM>");

		response.println("</TD></TR>");

		response.println("<TR><TD NOWRAP COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16></TD></TR>");

		response.println("<TR>");
		response.println("<TD NOWARP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Plug-In Templates</B>&nbsp;</TD>");
		response.println("<TD NOARP ROWSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=36 HEIGHT=1></TD>");
		response.println("<TD NOWARP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Compiled Plug-Ins</B>&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR>");
		response.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
		// The whole javascript: link is Base64-encoded so it can travel as a single query
		// parameter. When followed from inside the iframe, it replaces the parent page, meaning
		// this page, with one that keeps the directory and template and adds the literal
		// placeholder %ShortFileNameB64% under selectTemplateFileNameB64.
		String urlHrefB64template = Base64Encoder.encodeForCGI("javascript:parent.location.replace('" + request.getRequest() + "?selectDirB64=" + selectDirB64 + "&templateFilePathB64=" + templateFilePathB64
				+ "&selectTemplateFileNameB64=%ShortFileNameB64%')");
		String urlSrcTemplate = "/syteto/webadmininterface/DirectoryNavigatorSmallFilesIframeWeblet";
		urlSrcTemplate += "?selectDir=" + selectDirB64;
		// The two listing iframes differ only in this filter value and in the parameter name their
		// links add: templates select the 22-character suffix branch above, compiled plug-ins the
		// ".class" branch.
		urlSrcTemplate += "&fileTypeFilter=" + 1;
		urlSrcTemplate += "&selectUrlHrefActionB64=" + urlHrefB64template;
		response.println("<IFRAME SRC=\"" + urlSrcTemplate + "\" WIDTH=\"" + 330 + "\" HEIGHT=\"" + 180 + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\"></IFRAME>");
		response.println("</TD>");

		response.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
		// Same link pattern as the template list, but the parameter is selectPluginFileNameB64, so
		// a click here takes the ".class" branch above.
		String urlHrefB64plugin = Base64Encoder.encodeForCGI("javascript:parent.location.replace('" + request.getRequest() + "?selectDirB64=" + selectDirB64 + "&templateFilePathB64=" + templateFilePathB64
				+ "&selectPluginFileNameB64=%ShortFileNameB64%')");
		String urlSrcPlugin = "/syteto/webadmininterface/DirectoryNavigatorSmallFilesIframeWeblet";
		urlSrcPlugin += "?selectDir=" + selectDirB64;
		urlSrcPlugin += "&fileTypeFilter=" + 2;
		urlSrcPlugin += "&selectUrlHrefActionB64=" + urlHrefB64plugin;
		response.println("<IFRAME SRC=\"" + urlSrcPlugin + "\" WIDTH=\"" + 330 + "\" HEIGHT=\"" + 180 + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\"></IFRAME>");
		response.println("</TD>");
		response.println("</TR>");

		response.println("</TABLE>");

		// This section appears only after a class-name submit; on first entry and after file picks
		// the page ends after the two lists.
		if (action.equalsIgnoreCase("generatePlugin")) {
			response.println("&nbsp;<BR>");
			String urlSrcSourceCode = "/syteto/webadmininterface/PopupDirectoryNavigatorGeneratePluginIframeWeblet";
			// The class name is URL-encoded in ISO-8859-1 to match the charset declared in the
			// page head; the template path is already Base64 and is appended as is.
			urlSrcSourceCode += "?pluginClassName=" + URLEncoder.encode(className, "ISO-8859-1");
			urlSrcSourceCode += "&templateFilePathB64=" + templateFilePathB64;
			response.println("<IFRAME SRC=\"" + urlSrcSourceCode + "\" WIDTH=\"" + 900 + "\" HEIGHT=\"" + 260 + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\"></IFRAME>");

			response.println("<BR>&nbsp;<BR>");

			// The store context pairs the target file name, the class name plus ".java", with a
			// URL to GeneratePluginCodeWeblet built from the same parameters, and is serialized by
			// getObjectString into the "context" parameter of the storeNewFile request.
			DirectoryNavigatorStoreContext storeContext = new DirectoryNavigatorStoreContext(className + ".java", "/syteto/webadmininterface/GeneratePluginCodeWeblet?pluginClassName=" + URLEncoder.encode(className, "ISO-8859-1") + "&templateFilePathB64="
					+ templateFilePathB64);
			storeContext.setSpecialCompileMessage("load test plug-in");

			String params = "?selectDir=" + selectDirB64;
			params += "&action=storeNewFile";
			params += "&context=" + storeContext.getObjectString();

			// On submit, displayConfirm runs first: it loads the confirmation iframe with the
			// Base64 class name, schedules this window to close after 3000 ms, and returns true.
			// The javascript: action then opens the directory navigator popup with the
			// storeNewFile parameters.
			response.println("<FORM style=\"display: inline\" ACTION=\"javascript:PopupWindowDirectoryNavigator('" + params + "')\" " + "onsubmit=\"return displayConfirm('?pluginClassNameB64="
					+ Base64Encoder.encodeForCGI(className) + "');\" METHOD=\"GET\"" + "\">");
			response.println("<INPUT TYPE=SUBMIT VALUE=\"Save Plug-In Code\">");
			response.println("</FORM>");

			response.println("<BR>&nbsp;<BR>");
			String confirmSrc = "/syteto/webadmininterface/PopupDirectoryNavigatorGeneratePluginConfirmIframeWeblet";
			// The NAME "confirmIframe" is the handle the displayConfirm script uses to reload this
			// frame.
			response.println("<IFRAME SRC=\"" + confirmSrc + "\" WIDTH=\"" + 900 + "\" HEIGHT=\"" + 26 + "\" NAME=\"confirmIframe\" SCROLLING=\"no\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\"></IFRAME>");
		}

		htmlFooter(response);
	}

	// ************************** H T M L   L A Y O U T **************************

	private void htmlHeader(HttpRequest request, HttpResponse response, String selectedDirB64, String selectedFilePathB64) throws IOException {
		// The Back link goes to the create-plugin page, passing the template path under the
		// parameter name filePathB64 instead of templateFilePathB64.
		String backUrl = "/syteto/webadmininterface/PopupDirectoryNavigatorCreatePluginWeblet";
		backUrl += "?selectDirB64=" + selectedDirB64;
		backUrl += "&filePathB64=" + selectedFilePathB64;

		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		// EXPIRES 0 asks the browser not to reuse a cached copy, so each reload reflects the
		// current selection.
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Generate Plug-In</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");

		String bodyStyle = "LINK=\"#0000FF\" VLINK=\"#0000FF\"";
		response.println(SssiGetHtmlBody.htmlBody(bodyStyle, request));

		// ---------------------- javascript ----------------------

		response.println("<script type=\"text/javascript\">");
		response.println("<!--");

		// Brings the popup to the front each time it loads or reloads.
		response.println("window.focus();");

		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpGeneratePlugin.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");

		response.println("function PopupWindowClose() {");
		// Returns focus to the opener window before closing, but only if that window still exists.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");

		// javascript methods
		response.println("function CheckInput() {");

		// CheckInput rejects an empty name and any character outside A-Z, a-z, 0-9 and underscore,
		// and the first character may be neither a digit nor an underscore. "My_Plugin1" passes,
		// while "2Plugin", "_Plugin" and "My Plugin" are rejected.
		response.println("var className = document.classNameForm.pluginClassName.value;");
		response.println("if (className == \"\")");
		response.println("  {");
		response.println("  alert('Input Error: no Plug-in Class Name');");
		response.println("  return false;");
		response.println("  }");

		response.println("for (var x = 0; x < className.length; x++)");
		response.println("  {");
		response.println("  var c = className.charAt(x);");
		response.println("  var cok = (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9')) || (c == '_'));");
		response.println("  if (cok && (x == 0))");
		response.println("    cok = (!(((c >= '0') && (c <= '9')) || (c == '_')));");
		response.println("  if (!cok)");
		response.println("    {");
		response.println("      alert('Input Error: invalid Plug-in Class Name - space and special characters are not allowed');");
		response.println("      return false;");
		response.println("    }");
		response.println("  }");

		response.println("return true;");
		response.println("}");

		// javascript methods
		response.println("function PopupWindowDirectoryNavigator(params) {");
		// Because the window is opened under the name "DirectoryNavigator", repeated calls reuse
		// one popup instead of opening new ones.
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" + params, \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
		response.println("}");

		// javascript methods
		response.println("function displayConfirm(params) {");
		response.println("confirmIframe.location.href = \"/syteto/webadmininterface/PopupDirectoryNavigatorGeneratePluginConfirmIframeWeblet\" + params;");
		// The 3000 ms delay gives the confirmation iframe time to show before this popup closes
		// itself.
		response.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
		response.println("return true;");
		response.println("}");

		response.println("// -->");
		response.println("</script>");

		// ---------------------- table header ----------------------

		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Project Navigator - Generate Plug-In Code</B></FONT></TD>");

		// right ...
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

		// ---- line1 ----
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"" + backUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/back.gif\" TITLE=\"Back\" WIDTH=20 HEIGHT=14 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");

		// ---- spacer line ----
		response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");

		// ---- line2 ----
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Back</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");

		response.println("</TABLE>");
		response.println("</TD>");

		response.println("</TR></TABLE>");

		response.println("<HR SIZE=1>");

		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
	}

	/**
	 * Closes the body opened by SssiGetHtmlBody in htmlHeader and the HTML element opened at the
	 * start of htmlHeader.
	 */
	private void htmlFooter(HttpResponse response) {
		response.println("</BODY>");
		response.println("</HTML>");
	}
}
