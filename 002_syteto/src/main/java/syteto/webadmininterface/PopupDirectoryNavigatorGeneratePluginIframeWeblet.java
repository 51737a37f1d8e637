/*
 * Shows the plug-in source code generated from a template, as a page meant for an iframe. The
 * request carries the class name in plain text and the template path in Base64. The path is
 * decoded and handed with the class name to GeneratePluginCode, which returns the source as one
 * string. That string is written into a single monospace table cell, one HTML-escaped line at a
 * time.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.xml.LoadTestPluginTemplateXmlData;

import java.util.StringTokenizer;

public class PopupDirectoryNavigatorGeneratePluginIframeWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties prop) throws Exception {
		String className = request.getParameterString("pluginClassName");
		String templateFilePathB64 = request.getParameterString("templateFilePathB64");
		// The path arrives Base64-encoded for CGI use, so it must be decoded before it can be used
		// as a file path.
		String templateFilePath = Base64Decoder.decodeForCGI(templateFilePathB64);

		LoadTestPluginTemplateXmlData ltd = LoadTestPluginTemplateXmlData.loadFromXml(templateFilePath);

		GeneratePluginCode gpc = new GeneratePluginCode(templateFilePath, className);
		String sourceCode = gpc.getPluginCode();

		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");

		String bodyStyle = "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ";
		response.println(SssiGetHtmlBody.htmlBody(bodyStyle, request));

		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2><TR><TD NOWRAP style=\"font-family: Courier,monospace\">");
		response.print("<SPAN font-family: Courier,monospace\">");
		// With "\r\n" as delimiters, CRLF, LF and CR endings all split the text, but runs of
		// delimiters produce no empty tokens, so blank source lines get no <BR> of their own.
		for (StringTokenizer st = new StringTokenizer(sourceCode, "\r\n"); st.hasMoreTokens();) {
			String line = st.nextToken();
			response.println(Lib.toHtmlText(line) + "<BR>");
		}
		response.print("</SPAN>");
		response.println("</TD></TR></TABLE>");

		response.println("</BODY>");
		response.println("</HTML>");
	}
}
