/*
 * Renders a help popup listing the tokens of a recorded response's Location header, split by a
 * given set of delimiter characters and numbered from 1. The record is found through the proxy
 * admin connection by index or in the session DisplayListCache by displayIndex, with index taking
 * precedence. The delimiters arrive Base64-encoded and are decoded with decodeForCGI before
 * splitting.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;

import java.util.StringTokenizer;

public class DataRecordVarHandlerRedirectTokenWeblet implements HttpdWebletInterface {

    public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
        
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\""+
                		"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("<TITLE>Extract Token Nr.</TITLE>");
        response.println("</HEAD>");
        response.println(
                SssiGetHtmlBody.htmlBody(
                        "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ",
                        request));
        
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();");
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("// -->");
        response.println("</script>");


        // Connection to the proxy admin host and port held in WebAdmin; it is used only when an
        // index is given.
        ProxyAdminNetCmd cmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
        DisplayListCache cache = new DisplayListCache();
        cache.getFromSession(request);

        ProxyDataRecord record = null;
        
        // arrayIndex provided?
        int arrayIndex = request.getParameterAsInt("index");
        // -1 is treated as the parameter being absent; displayIndex is consulted only when no
        // index is given.
        if (arrayIndex != -1) record = cmd.getRecordVectorElement(arrayIndex);
        
        // displayIndex provided?
        int displayIndex = request.getParameterAsInt("displayIndex");
        if ((arrayIndex==-1) && (displayIndex!=-1)) {
            DisplayListCacheItem item = cache.get(displayIndex);
            record = item.getProxyDataRecord();
        }

        // extract parameters ...
        String tokenDelimiterChars = request.getParameterString("tokenDelimiterChars");
        // Each decoded character counts as a separate delimiter for the StringTokenizer below.
        tokenDelimiterChars = Base64Decoder.decodeForCGI(tokenDelimiterChars);
        
        request.getParameterAsInt("tokenNumber");

        // print result table
        //
        response.println("<B>Help: Extract Token Nr.</B><BR>");
        response.println("&nbsp;<BR>");
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
        response.println("<TR BGCOLOR=\"CCCCCC\">");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Nr.</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Token</B> / Recorded Value&nbsp;</TD>");
        response.println("</TR>");
        
        syteto.proxysniffer.HttpResponse httpResponse = record.getHttpResponse();
        
		// Splits the Location header on any of the delimiter characters, and runs of delimiters
		// yield no empty tokens: /app/page?id=5 with delimiters /?= gives app, page, id and 5.
		StringTokenizer st = new StringTokenizer(
				httpResponse.getHeaderField("location"),
				tokenDelimiterChars);
		
        // The counter starts at 0 and is raised before each row, so the first token is numbered 1.
        int nr = 0;
		while (st.hasMoreTokens()) {
			nr++;
	        response.println("<TR BGCOLOR=\"EEEEEE\">");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>"+(nr)+"</B>&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(st.nextToken())+"&nbsp;</TD>");
            response.println("</TR>");			
		}
        response.println("</TABLE>");
        
        response.println("</BODY>");
        response.println("</HTML>");
    }
    
}
