/*
 * Shows the body of one recorded response as XML text inside an iframe, next to a column of
 * right-aligned line numbers. The record is found by index through the admin network command, or
 * else by displayIndex from the session display list cache. SmallXMLParserHTML receives the
 * content string and a javascript: URL template that calls callXmlVarExtractor in the parent frame
 * with {$params}.
 */
package syteto.webadmininterface;

import com.velvino.xml.SmallXMLParserHTML;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

/*******************************************************************************
 * Displays http response body as XML in iframe
 ******************************************************************************/

public class DataRecordResponseXmlContentIframeWeblet implements
    HttpdWebletInterface
{

  public void execute (HttpRequest request, HttpResponse response,
      HttpdProperties webletProperties) throws Exception
  {
    // retrieve http response
    syteto.proxysniffer.HttpResponse httpResponse;
    ProxyDataRecord record = null;

    // get index parameter from request line
    int index = request.getParameterAsInt("index");
    // -1 means the index parameter was not given.
    if (index != -1)
    { // index parameter in request line is set
      // get <ProxyDataRecord> object from server's database
      ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(
          WebAdmin.adminHost, WebAdmin.adminPort);
      record = proxyAdminNetCmd.getRecordVectorElement(index);
    }

    // get displayIndex parameter from request line
    int displayIndex = request.getParameterAsInt("displayIndex");
    // displayIndex is used only when index is absent.
    if (index == -1 && displayIndex != -1)
    { // displayIndex parameter in request line is set
      // get <ProxyDataRecord> object from session cache
      DisplayListCache displayCache = new DisplayListCache();
      displayCache.getFromSession(request);
      record = displayCache.get(displayIndex).getProxyDataRecord();
    }

    // Unlike the form and hyperlink views, this one uses the content string here, not the
    // decompressed content.
    httpResponse = record.getHttpResponse();

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;"
        + "charset=iso-8859-1\">");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\""
        + "/syteto/webadmininterface/htdocs" + "/format.css\">");
    response.println("</HEAD>");

    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\""
        + " VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\""
        + " TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));

    // The template calls a function of the enclosing page, so the generated handlers work only
    // inside a frame whose parent defines callXmlVarExtractor.
    String javaScriptHandler = "javascript:parent.callXmlVarExtractor"
        + "('{$params}')";
    SmallXMLParserHTML xmlParser = new SmallXMLParserHTML(httpResponse
        .getContentString(), javaScriptHandler);
    // The parser's text is printed below without further escaping, so it is treated as ready-made
    // HTML.
    String xml = xmlParser.getXMLAsText();
    response
        .print("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0><TR BGCOLOR=\"#EEEEEE\">");
    int lines = xmlParser.getNewLineCount() + 1;

    int lineNumTextLength = (lines + "").length();
    response
        .print("<TD NOWRAP VALIGN=TOP><SPAN STYLE=\"font-family:monospace\">");
    for (int i = 1; i < lines; i++)
    {
      String lineNumText = i + "";
      // Spaces are prepended until every number reaches the common width, which right-aligns the
      // numbers in the monospace column.
      while (lineNumText.length() < lineNumTextLength)
        lineNumText = " " + lineNumText;
      response.print(Lib.toHtmlText(lineNumText, true));
      if (i < lines)
        response.print("<BR>");
    }
    response.print("</SPAN></TD>");
    response
        .print("<TD NOWRAP VALIGN=TOP><SPAN STYLE=\"font-family:monospace\">");
    response.print(xml);
    response.print("</SPAN></TD>");

    response.print("</TR></TABLE>");
    response.println("</BODY>");
    response.println("</HTML>");
  }
}
