/*
 * Renders the HTML page shown inside the response-content iframe for one recorded proxy exchange.
 * The record comes either from the proxy admin service, selected by index, or from the session's
 * display list cache, selected by display position. ASCII responses are split into numbered lines
 * and fed into a search object, which then prints a two-column table of line numbers and text. AMF
 * responses are drawn as a tree. Other binary responses are embedded through a second weblet that
 * uses the same record selector. When a search was requested, a closing script scrolls to either
 * the hit anchor or the not-found anchor at the top of the page.
 */
package syteto.webadmininterface;

import syteto.amf.AmfData;
import syteto.amf.AmfTree;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;

import java.util.StringTokenizer;

public class DataRecordResponseContentIframeWeblet implements HttpdWebletInterface {
  
  
  
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties properties) throws Exception {
    ProxyDataRecord         dataRecord = null;
    
    
    // A value of -1 is treated as "no index given". A real index fetches the record through a
    // network command to the admin host and port, and it takes precedence over displayIndex.
    int   index = httpRequest.getParameterAsInt("index");
    
    if (index != -1) {
      dataRecord = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort).getRecordVectorElement(index);
    }
    int   displayIndex = httpRequest.getParameterAsInt("displayIndex");
    // The display list cache is used only when no index was given. It must be loaded from the HTTP
    // session before an element can be read by position.
    if ((index == -1) && (displayIndex != -1)) {
      DisplayListCache      displayListCache = new DisplayListCache();              // display list cache
      displayListCache.getFromSession(httpRequest);                                 // read DisplayListCache from HttpSession
      dataRecord = displayListCache.get(displayIndex).getProxyDataRecord();
    }
    
    
    String    searchText = httpRequest.getParameterString("searchText").trim();      // get parameter from http request
    // searchActive is set only when the parameter is exactly 1; any other value, including -1,
    // leaves it off.
    boolean   searchActive = (httpRequest.getParameterAsInt("searchActive") == 1);
    // This stays false unless a non-empty search text is matched in ASCII content. So AMF and
    // binary responses with an active search always end at the not-found anchor.
    boolean   searchFound = false;
    
    
    //
    // read data from record
    //
    syteto.proxysniffer.HttpRequest httpProxyRequest = dataRecord.getHttpRequest();
    syteto.proxysniffer.HttpResponse httpProxyResponse = dataRecord.getHttpResponse();
    
    
    //
    //  send html
    //
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    httpResponse.println("</HEAD>");
    
    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" " +
        "MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" " +
        "TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", httpRequest));
    
    // The closing script jumps here when a search finds nothing. It is placed before the table so
    // the page scrolls back to its top.
    httpResponse.println("<A NAME=\"searchNotFoundMark\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></A><BR>");
    httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
    
    // A response without content leaves the table empty.
    if (httpProxyResponse.hasContent()) {
      String   contentTypeString = httpProxyResponse.getContentType();
      int      contentLength     = httpProxyResponse.getContentLength();
      
      if (httpProxyResponse.isAsciiContent()) {                               // --> ascii content
        String    responseContent = httpProxyResponse.getContentString();     // get response content
        // Both CR and LF are delimiters and runs of them are skipped, so numberLine counts tokens,
        // not physical lines. For "a\r\n\r\nb" the tokens are "a" and "b", numbered 1 and 2.
        StringTokenizer     lineTokenizer = new StringTokenizer(responseContent, "\r\n");
        int                 numberLine = 0;
        
        //
        // build search object
        //
        HtmlTextSearchObject  htmlTextSearchObject = new HtmlTextSearchObject();
        
        while (lineTokenizer.hasMoreTokens()) {
          String    line = lineTokenizer.nextToken();
          numberLine++;
          // Tokens made only of whitespace are not added but still use up a line number, so the
          // numbers of the following lines stay in place.
          if (line.trim().length() > 0)
            htmlTextSearchObject.add(numberLine, line);
        }
        
        
        // The search runs after every line has been added, so it sees the whole text. An empty
        // search text leaves searchFound false.
        if (searchText.length() > 0) searchFound = htmlTextSearchObject.search(searchText);
        
        
        //
        //  display html text
        //
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>");
        // Both columns come from the same search object with the same prefix and suffix, so each
        // line number sits on the row of its text.
        httpResponse.println(htmlTextSearchObject.getHtmlLineNumbers("&nbsp;", "&nbsp;<BR>"));
        httpResponse.println("</TD>");
        httpResponse.println("<TD NOWRAP BGCOLOR=#EEEEEE WIDTH=100%>");
        httpResponse.println(htmlTextSearchObject.getHtmlLineText("&nbsp;", "&nbsp;<BR>"));
        httpResponse.println("</TD>");
        httpResponse.println("</TR>");
        
        
      } else {
        boolean     amfDisplayed = false;
      
        // 
        // test for AMF data
        //
        if ((contentTypeString != null) && contentTypeString.equalsIgnoreCase("APPLICATION/X-AMF") && (contentLength > 0)) {  // AMF data present ?
          // The suffix repeats whichever selector located this record, so links produced by the
          // server-side AMF expansion return to the same record.
          String              varsUrl = "";
          
          if (index != -1)
            varsUrl = "&index=" + index;
          else
            varsUrl = "&displayIndex=" + displayIndex;
          
          // AMF parsing works on the decompressed body, not on the bytes as transferred.
          AmfData               amfData = new AmfData(httpProxyResponse.getDecompressedContent());
          DataRecordResponseContentAmfDisplay          amfDisplay = new DataRecordResponseContentAmfDisplay(httpRequest, httpResponse, true, varsUrl);   // create AMF html displayer with server side expansion
          // The same display object fills both constructor roles of the tree.
          AmfTree             amfTree    = new AmfTree(amfDisplay, amfDisplay);         // create AMF tree object
          
          httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");
          amfTree.displayTree(amfData.getBodies(), "");
          httpResponse.println("</TABLE>");
          amfDisplayed = true;
        } 
        
        
        //
        //  other binary data
        //
        if (!amfDisplayed) {                       // binary content --> display resources
          httpResponse.println("<TR><TD NOWRAP BGCOLOR=#EEEEEE COLSPAN=2>");
          
          if (contentTypeString != null) {
            String      binaryVars = (index != -1) ? "index=" + index : "displayIndex=" + displayIndex;
            if (contentTypeString.startsWith("IMAGE")) {                                 // JPG, GIF, PNG image
              // The binary content is fetched again through the same record selector that
              // located this record.
              httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?" + binaryVars + "\">");
              
            } else if ((contentTypeString.indexOf("SHOCKWAVE") >= 0) || httpProxyRequest.getPlainFile().endsWith(".swf")) {         // Shockwave Flash (*.swf)
              
              // Flash content is recognised by SHOCKWAVE in the content type or by a request file
              // ending in .swf. It is written both as an object element and as a script. The
              // script adds an embed tag when the browser's Flash plugin description shows a major
              // version of 4 or more.
              httpResponse.println(
                  "<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\">\r\n" +
                  "<param name=\"movie\" value=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?" + binaryVars + "\">\r\n" +
                  "<param name=\"quality\" value=\"high\">\r\n" +
                  "</object>");
              httpResponse.println( 
                  "<script language=JavaScript>\r\n" +
                  "<!--\r\n" +
                  "var plugin = (navigator.mimeTypes && navigator.mimeTypes[\"application/x-shockwave-flash\"]) ? navigator.mimeTypes[\"application/x-shockwave-flash\"].enabledPlugin : 0;\r\n" +
                  "if (plugin && parseInt(plugin.description.substring(plugin.description.indexOf(\".\")-1)) >= 4 )\r\n" +
                  "{\r\n" +
                  "   document.write('<embed src=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?" + binaryVars + "\" quality=high');\r\n" +
                  "   document.write(' width=300 height=180');\r\n" +
                  "   document.write(' type=\"application/x-shockwave-flash\" >');\r\n" +
                  "}\r\n" +
                  "//-->\r\n" +
                  "</script>");
                                
            } else {                                                                  // other binary content --> embed as object
              httpResponse.println("<OBJECT DATA=\"/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?" + binaryVars + "\">");
            }
          } else {
            // Without a content type, no resource URL is built and only a placeholder text is
            // shown.
            httpResponse.println("&nbsp;[binary content]&nbsp;");
          }
          httpResponse.println("</TD></TR>");
        }
      }
    }
    httpResponse.println("</TABLE>");
    
    
    
    // This script is written after the whole table, so both anchors already exist when it runs. A
    // hit scrolls to #searchMark; otherwise the page scrolls to the top anchor.
    if (searchActive) {
      if (searchFound) {
        httpResponse.println("<script type=\"text/javascript\">");
        httpResponse.println("<!--");
        httpResponse.println("window.location.href = \"#searchMark\";");
        httpResponse.println("// -->");
        httpResponse.println("</script>");

      } else {
        httpResponse.println("<script type=\"text/javascript\">");
        httpResponse.println("<!--");
        httpResponse.println("window.location.href = \"#searchNotFoundMark\";");
        httpResponse.println("// -->");
        httpResponse.println("</script>");
      }
    }
    
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");

  }

}
