/*
 * Runs a three-step import wizard for an ASCII text file, chosen by the importStep request
 * parameter. Step 0 clears the stored upload and shows a multipart upload form. Step 1 checks the
 * uploaded bytes, stores them and the file's base name in WebAdminHashtable, then writes a
 * self-submitting form that sends the browser on to step 2, or back to step 0 with an error
 * message. Step 2 reads the stored name and shows the parsing-definition form, filled from a new
 * ImportLogDataDefinition's defaults, beside two preview iframes. sessionIndex travels through
 * every step as a hidden field, and htmlHeader and htmlFooter wrap every page.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpUploadFile;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The class holds no fields, so state passed between steps lives only in WebAdminHashtable under
 * the keys ImportLogDataByteArray and ImportLogDataFileName.
 */
public class ImportLogDataWeblet implements HttpdWebletInterface {

	/**
	 *  import session
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception {

		// A negative index, for example -1, is clamped to 0 before it is echoed into the hidden
		// fields of the next form.
		int sessionIndex = request.getParameterAsInt("sessionIndex");
		if (sessionIndex < 0) sessionIndex = 0;

		// Negative steps are clamped to 0; a step above 2 matches no case, so such a request gets
		// only the header and footer.
		int importStep = request.getParameterAsInt("importStep");
		if (importStep < 0) importStep = 0;

		// output HTML header
		htmlHeader(request,response);

		switch (importStep) {
			case 0: {
				// The message is filled only when step 1 bounces back here after a rejected
				// upload.
				String errorMsg = request.getParameterString("errorMsg");

				// attribute-hashtable - clear data of a previous import
				WebAdminHashtable.removeAttribute("ImportLogDataByteArray");
				// Both keys are dropped at the start of every new import, so step 2 cannot show a
				// name left over from an earlier upload.
				WebAdminHashtable.removeAttribute("ImportLogDataFileName");

				// The form posts back to this same weblet; multipart/form-data is needed for the
				// browser to send the file content, which step 1 reads with getUploadFile.
				response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"1\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
				response.println("<TABLE CELLSPACING=0 CELLPADDING=1 BORDER=0><TR>");
				response.println("<TD NOWRAP><B>Import ASCII Text-File<FONT COLOR=\"RED\">&sup1;</FONT>&nbsp;:&nbsp;</B></TD>");
				// 52428800 is 50 × 1024 × 1024 bytes, matching the 50 MB note printed below the
				// form.
				response.println("<TD NOWRAP><INPUT TYPE=FILE SIZE=60 MAXLENGTH=52428800 NAME=\"uploadFile\" ACCEPT=\"*/*\"></TD>");
				response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
				response.println("<TD NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Import\"></TD>");
				response.println("</TR></TABLE>");
				response.println("</FORM>");
					
				response.println("<FONT COLOR=\"RED\">&sup1; <SMALL>max. file size limited to 50 MB.</SMALL></FONT>");
				// An empty message, as after a missing or zero-length upload, prints no error
				// line; otherwise the text is escaped with Lib.toHtmlText before output.
				if (errorMsg.length() > 0) {
					response.println("<BR>&nbsp;<BR>");
					response.println("<FONT COLOR=\"RED\"><B>Input Error: " + Lib.toHtmlText(errorMsg) + "</B></FONT>");
				}

				break;
			}

			case 1: {
				// Stays 0 unless the upload passes both checks below; 1 selects the forward form
				// to step 2.
				int importOk = 0;
				String errorText = "";
				// The parameter name must match the NAME of the file input written in step 0.
				HttpUploadFile uploadFile = request.getUploadFile("uploadFile");
				if (uploadFile != null) {
					byte[] uploadData = uploadFile.getData();

					// A missing upload or zero-length data leaves errorText empty, so the user
					// returns to step 0 with no error line shown.
					if ((uploadData != null) && (uploadData.length > 0)) {
						// The ASCII test is decided by Lib.isAsciiContent with the argument 2048;
						// a failure gives the only error text this step produces.
						if (Lib.isAsciiContent(uploadData,2048)) {
							importOk = 1;

							// attribute-hashtable - exchange data with importStep>=2
							WebAdminHashtable.setAttribute("ImportLogDataByteArray",uploadData);
							// Only the base name is stored, for example C:\logs\access.log becomes
							// access.log, and step 2 displays that value.
							WebAdminHashtable.putString("ImportLogDataFileName",makeCleanFileName(uploadFile.getUploadFilename()));
						} else {
							errorText = "file not in ASCII text format";
						}
					}
				}

				// goto import step 2 or 0
				if (importOk != 0) {
					// Both branches name the form step1OkForm so the single script below can
					// submit whichever one was written.
					response.println("<FORM  NAME=\"step1OkForm\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
					response.println("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"2\">");
					response.println("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
					response.println("</FORM>");
				} else {
					response.println("<FORM  NAME=\"step1OkForm\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
					response.println("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"0\">");
					// The reason is carried to step 0 as the errorMsg parameter, where it is
					// printed in red.
					response.println("<INPUT TYPE=HIDDEN NAME=\"errorMsg\" VALUE=\"" + errorText + "\">");
					response.println("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
					response.println("</FORM>");
				}

				// submit the form automatically
				response.println("<script type=\"text/javascript\">");
				response.println("<!--");
				response.println("document.step1OkForm.submit();");
				response.println("// -->");
				response.println("</script>");

				break;
			}

			case 2: {
				// attribute-hashtable - from importStep 1
				String fileName = WebAdminHashtable.getString("ImportLogDataFileName","[no file name]");

				response.println("<TABLE CELLSPACING=0 CELLPADDING=1 BORDER=0>");
				response.println("<TR>");
				response.println("<TD NOWRAP><B>Import ASCII Text-File<FONT COLOR=\"RED\"></FONT>:&nbsp;&nbsp;</B></TD>");
				// The file name comes from the upload request, so it is escaped before being
				// placed in the page.
				response.println("<TD NOWRAP><B><FONT COLOR=\"RED\">" + Lib.toHtmlText(fileName) + "</FONT></B></TD>");
				response.println("</TR>");
				response.println("<TR><TD COLSPAN=2><HR SIZE=1></TD></TR>");
				response.println("</TABLE>");
					
				response.println("<FORM  NAME=\"step2FieldForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
				// importStep stays 2, so submitting this form renders this same step again.
				response.println("<INPUT TYPE=HIDDEN NAME=\"importStep\" VALUE=\"2\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"sessionIndex\" VALUE=\"" + sessionIndex + "\">");
				{
					// inputs for import definition ...
					response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1><TR><TD NOWRAP VALIGN=TOP>");

					// A new definition is built on each render, so every input shows the
					// definition's default values rather than anything submitted earlier.
					ImportLogDataDefinition importDefinition = new ImportLogDataDefinition();
					int fieldNr;

					response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
					response.println("<TR>");
					response.println("<TD NOWRAP HEIGHT=22><B>Line Parsing - Comment Tag:</B>&nbsp;&nbsp;</TD>");
					response.println("<TD NOWRAP><INPUT TYPE=TEXT NAME=\"commentTag\" class=\"smallFormText\" SIZE=5 MAXLENGTH=10 VALUE=\"" + importDefinition.getCommentTag() + "\"></TD>");
					response.println("</TR>");
					response.println("<TR>");
					response.println("<TD NOWRAP HEIGHT=22><B>Line Parsing - Field Delimiter:</B>&nbsp;&nbsp;</TD>");
					response.println("<TD NOWRAP>" + selectFieldDelimiter(importDefinition.getFieldDelimiter()) + "</TD>");
					response.println("</TR>");
					response.println("</TABLE>");

					response.println("<TD ROWSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
					response.println("</TD><TD NOWRAP VALIGN=TOP>");

					// default values
					response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
					response.println("<TR><TD NOWRAP COLSPAN=8 HEIGHT=22><B>Default Values:</B></TD></TR>");
					response.println("<TR>");
					response.println("<TD NOWRAP HEIGHT=22>HTTP Method:&nbsp;</TD>");
					response.println("<TD NOWRAP>" + selectDefaultHttpMethod(importDefinition.getDefaultHttpMethod()) + "</TD>");
					response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;Protocol:&nbsp;</TD>");
					response.println("<TD NOWRAP>" + selectDefaultProtocol(importDefinition.getDefaultProtocol()) + "</TD>");
					response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;Host:&nbsp;</TD>");
					response.println("<TD NOWRAP>" + selectDefaultHost(importDefinition.getDefaultHost()) + "</TD>");
					response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;Port:&nbsp;</TD>");
					// The port is turned into a string by concatenation with an empty string
					// before being written as the input's value.
					response.println("<TD NOWRAP>" + selectDefaultPort("" + importDefinition.getDefaultPort()) + "</TD>");
					response.println("</TR>");
					response.println("</TABLE>");

					response.println("</TR><TR><TD NOWRAP VALIGN=TOP>");
					response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");

					response.println("<B>Field Parsing:</B><BR>");
					response.println("<TABLE CELLSPACING=0 CELLPADDING=1 BORDER=1>");
					response.println("<TR BGCOLOR=\"#CCCCCC\">");
					response.println("<TD NOWRAP>Field Nr.</TD>");
					response.println("<TD NOWRAP>Field Type</TD>");
					response.println("<TD NOWRAP>Field Enclosed Chars</TD>");
					response.println("</TR>");

					// One row per field up to MAX_FIELDS; the user sees numbers from 1, while the
					// select names use the 0-based index, for example fieldNr_0_Type for row 1.
					for (fieldNr=0; fieldNr<ImportLogDataDefinition.MAX_FIELDS; fieldNr++) {
						response.println("<TR>");
						response.println("<TD NOWRAP>" + (fieldNr+1) + "</TD>");
						response.println("<TD NOWRAP>" + selectFieldType(fieldNr, importDefinition.getField(fieldNr).getFieldType()) + "</TD>");
						response.println("<TD NOWRAP>" + selectFieldEnclosedChars(fieldNr, importDefinition.getField(fieldNr).getFieldEnclosedChars()) + "</TD>");
						response.println("</TR>");
					}
					response.println("</TABLE>");

					response.println("</TD><TD VALIGN=TOP>");
					response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");

					response.println("<B>Preview - Parsed Input Lines (1..20):</B><BR>");
					response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1>");
					// The preview content is served by a separate weblet path; this page only
					// embeds it in a named iframe.
					response.println("<TR><TD><IFRAME SRC=\"" + "/syteto/webadmininterface/ImportLogDataIframeWeblet" + "\" WIDTH=\"550\" HEIGHT=\"300\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"ImportLogDataIframe\"></IFRAME></TD></TR>");

					response.println("<TR><TD>");
					response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
					response.println("<B>Preview - Executed Request:</B>");
					response.println("</TD><TR>");

					// A second iframe, loaded from another weblet path, holds the executed-request
					// preview.
					response.println("<TR><TD><IFRAME SRC=\"" + "/syteto/webadmininterface/ImportLogDataExampleIframeWeblet" + "\" WIDTH=\"550\" HEIGHT=\"200\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"ImportLogDataExampleIframe\"></IFRAME></TD></TR>");
					response.println("</TABLE>");

					response.println("</TD></TR></TABLE>");
					response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
					response.println("<INPUT TYPE=SUBMIT VALUE=\"Import\">");

				}
				response.println("</FORM>");

				break;
			}
		}

		// output HTML footer
		htmlFooter(response);

	}

	/**
	 *  print HTML header
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {
		// The EXPIRES value of 0 keeps the browser from reusing a cached copy, which matters
		// because each step's content changes with the server-side hashtable.
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Import Session</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");

		// The BODY tag is built by SssiGetHtmlBody with the given link colours; htmlFooter writes
		// the matching closing tag.
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",request));

		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		response.println("window.focus();");
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpExecAgentConfig.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");
		response.println("");
		response.println("function PopupWindowClose() {");
		// The page is meant to run in a popup: closing it hands focus back to the opener window if
		// that window is still open.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");
		response.println("// -->");
		response.println("</script>");

		// icons 
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Import Session from ASCII Text-File</SPAN></TD>");
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=28 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("</TABLE>");

		response.println("</TD>");
		response.println("</TR></TABLE>");

		response.println("<HR SIZE=1>");
	}

	/**
	 *  print HTML footer
	 */
	private void htmlFooter(HttpResponse response) {
		// Closes the BODY and HTML elements opened by htmlHeader, so it must run after all step
		// output.
		response.println("</BODY>");
		response.println("</HTML>");
	}

	/**
	 *  strip the directory part from an uploaded file name
	 */
	private String makeCleanFileName(String fileName) {
		// A null name is returned unchanged, as is an empty one; step 1 passes the result straight
		// to WebAdminHashtable.putString.
		String cleanFileName;
		if (fileName == null) {
			return null;

		} else if (fileName.length() == 0) {
			return fileName;

		} else {
			cleanFileName = "";
			// Splitting on both slash and backslash handles Unix and Windows paths; only the last
			// token is kept, so "dir/sub/" gives "sub" and a name made only of separators, such as
			// "//", gives "".
			StringTokenizer t = new StringTokenizer(fileName,"/\\");
			while (t.hasMoreTokens()) {
				cleanFileName = t.nextToken();
			}
			return cleanFileName;

		}
	}

	/**
	 *  select field delimiter
	 */
	private String selectFieldDelimiter(String selectedFieldDelimiter) {
		// Each FIELD_DELIMITERS row pairs an option value in column 0 with a label in column 1;
		// only the label is escaped, and the row whose value equals the argument is marked
		// SELECTED.
		StringBuffer text = new StringBuffer(512);
		text.append("<SELECT NAME=\"fieldDelimiter\" SIZE=1 class=\"smallFormText\">\r\n");

		for (int fieldNr=0; fieldNr<ImportLogDataDefinition.FIELD_DELIMITERS.length; fieldNr++) {
			text.append("<OPTION VALUE=\"" + ImportLogDataDefinition.FIELD_DELIMITERS[fieldNr][0] + "\"" + (ImportLogDataDefinition.FIELD_DELIMITERS[fieldNr][0].equals(selectedFieldDelimiter) ? " SELECTED" : "") + ">" + Lib.toHtmlText(ImportLogDataDefinition.FIELD_DELIMITERS[fieldNr][1]) + "</OPTION>\r\n");
		}

		text.append("</SELECT>\r\n");
		return text.toString();
	}

	/**
	 *  select default http method
	 */
	private String selectDefaultHttpMethod(String selectedDefaultHttpMethod) {
		// The two options are fixed and none carries SELECTED, so the browser preselects the first
		// one, GET.
		StringBuffer text = new StringBuffer(256);
		text.append("<SELECT NAME=\"defaultHttpMethod\" SIZE=1 class=\"smallFormText\">\r\n");

		text.append("<OPTION VALUE=\"GET\">GET</OPTION>\r\n");
		text.append("<OPTION VALUE=\"POST\">POST</OPTION>\r\n");

		text.append("</SELECT>\r\n");
		return text.toString();
	}

	/**
	 *  select default protocol
	 */
	private String selectDefaultProtocol(String selectedDefaultProtocol) {
		// As with the HTTP method, neither option is marked SELECTED, so http, listed first, is
		// shown as the choice.
		StringBuffer text = new StringBuffer(256);
		text.append("<SELECT NAME=\"defaultProtocol\" SIZE=1 class=\"smallFormText\">\r\n");

		text.append("<OPTION VALUE=\"http\">http</OPTION>\r\n");
		text.append("<OPTION VALUE=\"https\">https</OPTION>\r\n");

		text.append("</SELECT>\r\n");
		return text.toString();
	}

	/**
	 *  default host
	 */
	private String selectDefaultHost(String selectedDefaultHost) {
		StringBuffer text = new StringBuffer(256);
		// The host text is escaped before being put into the VALUE attribute.
		text.append("<INPUT TYPE=TEXT NAME=\"defaultHost\" class=\"smallFormText\" SIZE=20 MAXLENGTH=80 VALUE=\"" + Lib.toHtmlText(selectedDefaultHost) + "\">");
		return text.toString();
	}

	/**
	 *  default port
	 */
	private String selectDefaultPort(String selectedDefaultPort) {
		StringBuffer text = new StringBuffer(256);
		// The value is written without escaping; the caller builds it from an int, so it holds
		// only digits and possibly a minus sign.
		text.append("<INPUT TYPE=TEXT NAME=\"defaultPort\" class=\"smallFormText\" SIZE=5 MAXLENGTH=5 VALUE=\"" + selectedDefaultPort + "\">");
		return text.toString();
	}

	/**
	 *  select field type
	 */
	private String selectFieldType(int fieldNr, int selectedFieldType) {
		int fieldType;
		StringBuffer text = new StringBuffer(512);
		// The select name embeds the 0-based field index so each row's field type is sent as its
		// own form parameter.
		text.append("<SELECT NAME=\"fieldNr_" + fieldNr + "_Type\" SIZE=1 class=\"smallFormText\">\r\n");

		// Offers field types 0 through 9, labelled by
		// ImportLogDataDefinitionField.getFieldTypeText; the option equal to the field's current
		// type is marked SELECTED.
		for (fieldType=0; fieldType<10; fieldType++) {
			text.append("<OPTION VALUE=\"" + fieldType + "\"" + ((fieldType == selectedFieldType) ? " SELECTED" : "") + ">" + Lib.toHtmlText(ImportLogDataDefinitionField.getFieldTypeText(fieldType)) + "</OPTION>\r\n");
		}

		text.append("</SELECT>\r\n");
		return text.toString();
	}

	/**
	 *  select field enclosed chars
	 */
	private String selectFieldEnclosedChars(int fieldNr, String selectedFieldEnclosedChars) {
		StringBuffer text = new StringBuffer(256);
		// Named per field like the type select, for example fieldNr_2_EnclosedChars for the third
		// row.
		text.append("<SELECT NAME=\"fieldNr_" + fieldNr + "_EnclosedChars\" SIZE=1 class=\"smallFormText\">\r\n");

		for (int fieldEnclosedCharsIdx=0; fieldEnclosedCharsIdx<ImportLogDataDefinitionField.FIELD_ENCLOSED_CHARS.length; fieldEnclosedCharsIdx++) {
			// FIELD_ENCLOSED_CHARS rows hold the option value in column 0 and the label in column
			// 1; the option matching the field's current setting is preselected.
			text.append("<OPTION VALUE=\"" + ImportLogDataDefinitionField.FIELD_ENCLOSED_CHARS[fieldEnclosedCharsIdx][0] + "\"" + (ImportLogDataDefinitionField.FIELD_ENCLOSED_CHARS[fieldEnclosedCharsIdx][0].equals(selectedFieldEnclosedChars) ? " SELECTED" : "") + ">" + Lib.toHtmlText(ImportLogDataDefinitionField.FIELD_ENCLOSED_CHARS[fieldEnclosedCharsIdx][1]) + "</OPTION>\r\n");
		}

		text.append("</SELECT>\r\n");
		return text.toString();
	}

}
