/*
 * Renders a help popup that lists every token found in a recorded request's content for a given
 * search pattern, line offset and delimiter set, numbered from 1. The record comes from the proxy
 * admin connection when an index parameter is given, otherwise from the session DisplayListCache
 * by displayIndex. The pattern and delimiters arrive Base64-encoded and are decoded before use. A
 * TextLineTokenExtractor over the request content runs one item set to extract all tokens, and
 * each token is printed as a table row.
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
import syteto.utils.TextLineTokenExtractor;
import syteto.utils.TextLineTokenExtractorItem;

public class DataRecordVarHandlerContentLineTokenWeblet implements HttpdWebletInterface {

    public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
        
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\""+
                "/syteto/webadmininterface/htdocs/format.css\">");
        response.println("<TITLE>Assign to Token Nr.</TITLE>");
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
        // The code treats -1 as the parameter being absent; a given index takes precedence, since
        // displayIndex is consulted only when index is -1.
        if (arrayIndex != -1) record = cmd.getRecordVectorElement(arrayIndex);
        
        // displayIndex provided?
        int displayIndex = request.getParameterAsInt("displayIndex");
        if ((arrayIndex==-1) && (displayIndex!=-1)) {
            DisplayListCacheItem item = cache.get(displayIndex);
            record = item.getProxyDataRecord();
        }

        // extract parameters ...
        int tokenSearchPatternPosition = request.getParameterAsInt("tokenSearchPatternPosition");
        String tokenSearchPattern = request.getParameterString("tokenSearchPattern");
        // Decoded so the extractor matches the plain pattern, not its Base64 form; the delimiters
        // below get the same treatment.
        tokenSearchPattern = Base64Decoder.decodeForCGI(tokenSearchPattern);
        
        int tokenVarAssignLineOffset = request.getParameterAsInt("tokenVarAssignLineOffset");
        
        String tokenDelimiterChars = request.getParameterString("tokenDelimiterChars");
        tokenDelimiterChars = Base64Decoder.decodeForCGI(tokenDelimiterChars);
        
        int tokenNumber = request.getParameterAsInt("tokenNumber");

        // Works on the request content as returned by getContentStringVector.
        TextLineTokenExtractor txtTokenExtractor = 
            new TextLineTokenExtractor(record.getHttpRequest().getContentStringVector());
        
        TextLineTokenExtractorItem item = new TextLineTokenExtractorItem(
                tokenSearchPatternPosition,
                tokenSearchPattern,
                tokenVarAssignLineOffset,
                tokenDelimiterChars,
                tokenNumber);
        // The item must be added and extractTokens must run before getAllTokens is read below; all
        // tokens are requested so the table can list each position.
        item.setExtractAllTokens();
        txtTokenExtractor.addTokenExtractorItem(item);
        txtTokenExtractor.extractTokens();
        
        
        // print result table
        //
        response.println("<B>Help: Assign to Token Nr.</B><BR>");
        response.println("&nbsp;<BR>");
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
        response.println("<TR BGCOLOR=\"CCCCCC\">");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Nr.</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Token</B> / Recorded Value&nbsp;</TD>");
        response.println("</TR>");
        
        String[] allTokens = null;
        allTokens = item.getAllTokens();
        // Row numbers start at 1, so the token at array index 0 shows as Nr. 1.
        for (int i=0; i<allTokens.length; i++) {
            response.println("<TR BGCOLOR=\"EEEEEE\">");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>"+(i+1)+"</B>&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(allTokens[i])+"&nbsp;</TD>");
            response.println("</TR>");
        }
        response.println("</TABLE>");
        
        response.println("</BODY>");
        response.println("</HTML>");
    }
    
}
