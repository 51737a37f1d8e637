package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;

/**
* generates the content for the confirm dialog in the file selector of the plug-in directory page;
* the message is passed base64-encoded and is used as the src location of an iframe
*/
public class PopupDirectoryNavigatorGeneratePluginConfirmIframeWeblet implements HttpdWebletInterface {
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));
		if (request.getParameter("confirmMessageB64") != null) {
			response.print(Base64Decoder.decodeForCGI(request.getParameterString("confirmMessageB64")));
		}
		response.println("</BODY>");
		response.println("</HTML>");
	}
}
