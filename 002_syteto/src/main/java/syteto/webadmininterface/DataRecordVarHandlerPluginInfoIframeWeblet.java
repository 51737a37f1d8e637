/*
 * Renders the IFRAME body that shows a plugin's description, with the plugin loaded by the class
 * name in the pluginClassName parameter.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

public class DataRecordVarHandlerPluginInfoIframeWeblet implements HttpdWebletInterface {

    public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {

        // extract parameters ...
        String pluginClassName = request.getParameterString("pluginClassName");
        
		response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\""+
                "/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(
                SssiGetHtmlBody.htmlBody(
                        "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ",
                        request));

        // An empty class name writes an empty body with no table. Otherwise the description passes
        // through Lib.toHtmlText first and only then are newlines replaced by <BR>, so the
        // inserted tags are not themselves converted: a, newline, b becomes a<BR>b.
        if (pluginClassName.length() > 0) {
            String pluginDescription = Lib.replaceTextPattern(Lib.toHtmlText(WebAdmin.loadPlugin(pluginClassName).getPluginDescription()), 
                "\n", "<BR>", 0);
            response.println("<TABLE BORDER=0 CELLPADDING=5 CELLSPACING=0>");
            response.println("<TR><TD class=\"smallFormText\">"+pluginDescription+"</TD></TR>");
            response.println("</TABLE>");
        }
        response.println("</BODY>");
        response.println("</HTML>");
        
    }

}
