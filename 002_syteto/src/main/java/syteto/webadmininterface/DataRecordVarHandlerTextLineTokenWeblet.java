/*
 * Renders a popup that lists every token the text-line token extractor finds in one recorded HTTP
 * response, for the given search pattern, pattern position, line offset and delimiter characters.
 * The record is fetched from the proxy admin by "index" or, when that is -1, from the session's
 * display-list cache by "displayIndex". The pattern and delimiters arrive encoded and are decoded
 * with decodeForCGI before use. All tokens are collected, not only the requested token number, and
 * shown as a numbered table.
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

/**
 *  <b>Extract Token Nr. </b> Weblet.
 */
public class DataRecordVarHandlerTextLineTokenWeblet
    implements HttpdWebletInterface {


    /**
     *  Called to gain control for this Weblet.
     *
     * @param  request           Request Parameters
     * @param  response          Response Writer
     * @param  properties        Servlet-properties
     * @exception  Exception     Any exceptions that occur
     */
    public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {

        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("<TITLE>Extract Token Nr.</TITLE>");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", request));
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

        ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd (WebAdmin.adminHost, WebAdmin.adminPort);
        // The display-list cache must be loaded from the session before cache.get can return
        // entries from it.
        DisplayListCache cache = new DisplayListCache();
        cache.getFromSession(request);
        ProxyDataRecord proxyDataRecord = null;

        // A value of -1 is treated as an absent parameter, and a valid data record index takes
        // precedence over the display-list index.
        int dataRecordIndex = request.getParameterAsInt("index");
        if (dataRecordIndex != -1) {
            proxyDataRecord = proxyAdminNetCmd.getRecordVectorElement(dataRecordIndex);
        }
        int displayListIndex = request.getParameterAsInt("displayIndex");
        // The cached display list is consulted only when no data record index was given.
        if ((dataRecordIndex == -1)  &&  (displayListIndex != -1)) {
            proxyDataRecord = cache.get(displayListIndex).getProxyDataRecord();
        }

        int pattern_pos = request.getParameterAsInt("tokenSearchPatternPosition");
        String pattern = request.getParameterString("tokenSearchPattern");
        // The pattern and the delimiter characters below are sent encoded and must be decoded
        // before the extractor item is built.
        pattern = Base64Decoder.decodeForCGI(pattern);
        int offs = request.getParameterAsInt("tokenVarExtractLineOffset");
        String token_delimiters = request.getParameterString("tokenDelimiterChars");
        token_delimiters = Base64Decoder.decodeForCGI(token_delimiters);
        int tokenNr = request.getParameterAsInt("tokenNumber");

        // The extractor works on the trimmed content lines of the recorded HTTP response.
        TextLineTokenExtractor textLineTokenExtractor = new TextLineTokenExtractor (proxyDataRecord.getHttpResponse().getTrimmedContentStringVector());
        TextLineTokenExtractorItem tokenItem = new TextLineTokenExtractorItem(pattern_pos, pattern, offs, token_delimiters, tokenNr);
        // With all tokens requested, the item collects every token on the matched line, so the
        // table below is not limited to tokenNr.
        tokenItem.setExtractAllTokens();
        textLineTokenExtractor.addTokenExtractorItem(tokenItem);
        // Extraction must run after the item is added and before getAllTokens is read.
        textLineTokenExtractor.extractTokens();

        response.println("<B>Help: Extract Token Nr.</B><BR>");
        response.println("&nbsp;<BR>");
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
        response.println("<TR BGCOLOR=\"CCCCCC\">");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Nr.</B>&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Token</B> / Recorded Value&nbsp;</TD>");
        response.println("</TR>");
        String[] tokens = tokenItem.getAllTokens();
        for (int i = 0; i < tokens.length; i++) {
            response.println("<TR BGCOLOR=\"EEEEEE\">");
            // i + 1 gives 1-based numbers, so the first token in the array is shown as Nr. 1.
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>" + (i+1) + "</B>&nbsp;</TD>");
            // Each token is HTML-escaped before it is written into the cell.
            response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(tokens[i]) + "&nbsp;</TD>");
            response.println("</TR>");
        }
        response.println("</TABLE>");

        response.println("</BODY>");
        response.println("</HTML>");
    }
}
