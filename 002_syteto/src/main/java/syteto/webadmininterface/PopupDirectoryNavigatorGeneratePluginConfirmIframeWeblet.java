package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;

/**
* generates the content for the confirm dialog in the file selector of the plug-in directory page;
* the saved plug-in's class name is passed base64-encoded and the page is used as the src location of an iframe
*/
public class PopupDirectoryNavigatorGeneratePluginConfirmIframeWeblet implements HttpdWebletInterface {
	/**
	 * Emits a complete page on every call; without pluginClassNameB64 the body stays empty.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		// Zero margins keep the message at the top left of the iframe.
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));
		if (request.getParameter("pluginClassNameB64") != null) {
			// The decoded class name is escaped before output and ".java" is appended. The page
			// itself contains no script to close the window.
			response.print("<FONT COLOR=RED>Plug-in code for <B>" + Lib.toHtmlText(Base64Decoder.decodeForCGI(request.getParameterString("pluginClassNameB64"))) + ".java</B> transferred to <B>Project Navigator</B>." + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
					+ "<B>[Window closes automatically]</B></FONT>");
		}
		response.println("</BODY>");
		response.println("</HTML>");
	}
}
