/*
 * Renders the admin page section that describes the current page scanner run, picking what to show
 * from the request's action parameter. Every request first writes the same HTML head, body tag and
 * three popup JavaScript helpers. It then reads the resources, processor and processed map from
 * the shared WebAdmin.pageScannerThread and writes each block whose action name matches, compared
 * case-insensitively. The two diagram actions first fetch their chart image from this same server
 * so that its image map HTML can be read from WebAdminHashtable. An optional anchor parameter adds
 * a delayed jump, and the page is then closed.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerContentChecksumMapElement;
import syteto.pagescanner.HtmlPageScannerFileExtensionBlacklist;
import syteto.pagescanner.HtmlPageScannerPatternBlacklist;
import syteto.pagescanner.HtmlPageScannerProcessedMap;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.HtmlPageScannerResources;
import syteto.pagescanner.HtmlPageScannerWhitelist;
import syteto.pagescanner.PageScannerThread;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

/**
 * Display different information about a page scanner result.
 * This weblet is designed to be displayed in an <B>iframe</B>.
 */
public class PopupPageScannerResultIframeWeblet implements HttpdWebletInterface
  {

  /**
   * Holds no state, so one instance can serve any number of requests; all work happens inside
   * execute.
   */
  public PopupPageScannerResultIframeWeblet()
    {
    }

  /**
   * Writes the whole HTML document to response in one pass. Any exception thrown by the scanner
   * objects or the response propagates to the caller, which can leave the page truncated. An
   * action that matches no block still yields a valid but empty page with the head, scripts and
   * closing tags.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties props)
         throws Exception
    {
    // An empty action value falls back to showScanDetails, so a plain request without parameters
    // shows the detailed scan result.
    String action = request.getParameterString("action");
    if (action.length() == 0)
      action = "showScanDetails";

    response.println("<HTML>");
    response.println("<HEAD>");
    // The declared charset is iso-8859-1, so text written later is expected to fit that encoding.
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    // An EXPIRES value of 0 marks the page as already expired, so the browser asks again instead
    // of showing stale counters from an earlier load.
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");
    // SssiGetHtmlBody.htmlBody builds the BODY tag from these link colour and margin attributes
    // plus the request; the matching closing tag is written at the end of execute.
    response.println(SssiGetHtmlBody.htmlBody(
                       "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ",request));

    // javascript
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    // The helper functions are emitted before any section so that links written later in the page
    // can call them. Each one appends params directly to the weblet path, so callers must pass the
    // query string including its leading question mark.
    response.println("function PopupPageScannerResultUrlDetail(params) {");
    // Passing a fixed window name to window.open makes repeated clicks reuse one popup window
    // instead of opening a new one each time.
    response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultUrlDetailWeblet\" + params, \"PageScannerResultUrlDetail\", \"width=880,height=750,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupPageScannerResultDeletePage(params) {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultDeletePageWeblet\" + params, \"PageScannerResultDeletePage\", \"width=600,height=150,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupPageScannerResultDeleteUrl(params) {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultDeleteUrlWeblet\" + params, \"PageScannerResultDeleteUrl\", \"width=600,height=170,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("// -->");
    response.println("</script>");

    // get admin data
    PageScannerThread pageScannerThread = WebAdmin.pageScannerThread;
    // These lookups run for every action, including the diagram ones that do not use them. If
    // WebAdmin.pageScannerThread is null, this line throws a NullPointerException out of execute.
    HtmlPageScannerResources htmlPageScannerResources = pageScannerThread.getHtmlPageScannerResources();
    HtmlPageScannerProcessor htmlPageScannerProcessor = pageScannerThread.getHtmlPageScannerProcessor();
    // The processed map belongs to the processor; the statistic section reads counters from both
    // objects.
    HtmlPageScannerProcessedMap htmlPageScannerProcessedMap = htmlPageScannerProcessor.getHtmlPageScannerProcessedMap();

    // ---- scan settings

    if (action.equalsIgnoreCase("showInputParameter"))
      {
      HtmlPageScannerPatternBlacklist htmlPageScannerPatternBlacklist = htmlPageScannerResources.getHtmlPageScannerPatternBlacklist();
      HtmlPageScannerWhitelist htmlPageScannerWhitelist = htmlPageScannerResources.getHtmlPageScannerWhitelist();
      HtmlPageScannerFileExtensionBlacklist htmlPageScannerFileExtensionBlacklist = htmlPageScannerResources.getHtmlPageScannerFileExtensionBlacklist();
      
      response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR><TD>");
      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
      
      // header
      response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
      response.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>Scan Input Parameter</B>&nbsp;</TD>");
      response.println("</TR>");
      
      // values
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Starting Web Page</B>&nbsp;</TD>");
      // The first whitelist entry is shown as the starting page, so this line needs a whitelist
      // with at least one element; an empty array would throw ArrayIndexOutOfBoundsException.
      response.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(htmlPageScannerWhitelist.getList()[0].toURL())+"</B>&nbsp;</TD>");
      response.println("</TR>");


      String infoStr = "[Auto Detect]";
      // Both null and an empty string count as no configured encoding and leave the [Auto Detect]
      // label in place.
      if ( (htmlPageScannerResources.getCharEncoding()!=null) && (htmlPageScannerResources.getCharEncoding().length()>0) )
        infoStr = htmlPageScannerResources.getCharEncoding();
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Char Encoding</B>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(infoStr)+"</B>&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Exclude Path Patterns&nbsp;</TD>");
      // Every configured value is passed through Lib.toHtmlText before output so that characters
      // such as angle brackets in patterns or URLs print as text instead of markup.
      response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(htmlPageScannerPatternBlacklist.toString())+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Follow Web Servers&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;"+
                       Lib.toHtmlText(htmlPageScannerWhitelist.toString(true))+
                       "&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Verify External Links&nbsp;</TD>");
      // booleanToString turns the flag into yes or no for display.
      response.println("<TD NOWRAP>&nbsp;"+booleanToString(htmlPageScannerResources.getVerifyExternalLinks())+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Include&nbsp;</TD>");
      // The Include row shows the list of allowed extensions that the file extension blacklist
      // reports through getWhiteListString.
      response.println("<TD NOWRAP>&nbsp;"+
                       Lib.toHtmlText(htmlPageScannerFileExtensionBlacklist.getWhiteListString())+
                       "&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Max Scan Time</B>&nbsp;</TD>");
      infoStr = "[unlimited]";
      // -1 means no limit. The time is divided by 60 with integer division, so 150 shows "2
      // minutes" and anything under 60 shows "0 minutes". infoStr here carries &nbsp; markup,
      // which is why it is not passed through Lib.toHtmlText.
      if (htmlPageScannerResources.getMaxScanTime()!=-1)
        infoStr = ""+(htmlPageScannerResources.getMaxScanTime()/60)+"&nbsp;minutes";
      response.println("<TD NOWRAP>&nbsp;<B>"+infoStr+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Max Web Pages</B>&nbsp;</TD>");
      infoStr = "[unlimited]";
      if (htmlPageScannerResources.getMaxWebPages()!=-1)
        infoStr = ""+htmlPageScannerResources.getMaxWebPages();
      response.println("<TD NOWRAP>&nbsp;<B>"+infoStr+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Max Received Bytes</B>&nbsp;</TD>");
      infoStr = "[unlimited]";
      // The byte limit is divided by 1048576 with integer division, so 5,000,000 bytes shows as 4
      // MB and any limit under one megabyte shows as 0 MB.
      if (htmlPageScannerResources.getMaxBytes()!=-1)
        infoStr = ""+(htmlPageScannerResources.getMaxBytes()/(1024*1024))+"&nbsp;MB";
      response.println("<TD NOWRAP>&nbsp;<B>"+infoStr+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Max URL Calls&nbsp;</TD>");
      infoStr = "[unlimited]";
      if (htmlPageScannerResources.getMaxUrlCalls()!=-1)
        infoStr = ""+htmlPageScannerResources.getMaxUrlCalls();
      response.println("<TD NOWRAP>&nbsp;"+infoStr+"&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;URL Timeout&nbsp;</TD>");
      // Unlike the limits around it, the timeout has no -1 check and is always printed as a number
      // of seconds.
      response.println("<TD NOWRAP>&nbsp;"+htmlPageScannerResources.getUrlTimeout()+"&nbsp;seconds&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Max Path Depth&nbsp;</TD>");
      infoStr = "[unlimited]";
      if (htmlPageScannerResources.getMaxTreeDepth()!=-1)
        infoStr = ""+htmlPageScannerResources.getMaxTreeDepth();
      response.println("<TD NOWRAP>&nbsp;"+infoStr+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Follow Redirections&nbsp;</TD>");
      infoStr = "[unlimited]";
      if (htmlPageScannerResources.getFollowRedirections()!=-1)
        infoStr = ""+htmlPageScannerResources.getFollowRedirections();
      response.println("<TD NOWRAP>&nbsp;"+infoStr+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Follow Path Repetitions&nbsp;</TD>");
      infoStr = "[unlimited]";
      if (htmlPageScannerResources.getFollowPathRepetitions()!=-1)
        infoStr = ""+htmlPageScannerResources.getFollowPathRepetitions();
      response.println("<TD NOWRAP>&nbsp;"+infoStr+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Follow CGI Parameters&nbsp;</TD>");
      // The flag is inverted: when URLs are compared without their CGI parameters, the row reads
      // "no" because URLs that differ only in parameters are treated as the same page.
      response.println("<TD NOWRAP>&nbsp;"+booleanToString(!htmlPageScannerResources.getUrlEqualWithoutCGI())+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Browser Language&nbsp;</TD>");
      infoStr = "[none]";
      if ( (htmlPageScannerResources.getBrowserLanguage()!=null) && (htmlPageScannerResources.getBrowserLanguage().length()>0) )
        infoStr = htmlPageScannerResources.getBrowserLanguage();
      response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(infoStr)+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Annotation</B>&nbsp;</TD>");
      // The annotation is the comment stored on the scanner thread, escaped like the other free
      // text values.
      response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(pageScannerThread.getComment())+"&nbsp;</TD>");
      response.println("</TR>");

      response.println("</TABLE>");
      response.println("</TD></TR></TABLE>");
      }

    // ---- scan statistic

    if (action.equalsIgnoreCase("showScanStatistic"))
      {
      response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR><TD>");
      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
      
      // header
      response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
      response.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>Scan Statistic</B>&nbsp;</TD>");
      response.println("</TR>");
      
      // values
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Scanned Web Pages</B>&nbsp;</TD>");
      // Lib.formatInt formats the counter for display; the bold grey rows hold the main totals and
      // the light rows hold their details.
      response.println("<TD NOWRAP>&nbsp;<B>"+Lib.formatInt(htmlPageScannerProcessor.getScannedWebPagesCounter())+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Similar Web Pages&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;"+
                       Lib.formatInt(htmlPageScannerProcessedMap.getPageScannerDoubletElements(1).length)+
                       "&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Followed Redirections</B>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>"+Lib.formatInt(htmlPageScannerProcessor.getFollowedRedirectionCounter())+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Non-Followed Redirections&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;"+
                       Lib.formatInt(htmlPageScannerProcessor.getNonFollowedRedirectionCounter())+
                       "&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Processed URL Calls</B>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>"+Lib.formatInt(htmlPageScannerProcessor.getExecutedUrlCounter())+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#EEEEEE\">");
      response.println("<TD NOWRAP>&nbsp;Failed URL Calls&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;"+
                       Lib.formatInt(htmlPageScannerProcessedMap.getFailedPageScannerElementsCounter())+
                       "&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("<TR BGCOLOR=\"#CCCCCC\">");
      response.println("<TD NOWRAP>&nbsp;<B>Received Bytes</B>&nbsp;</TD>");
      // The byte total is a long and is formatted with Lib.formatLong, so large scans do not
      // overflow an int.
      response.println("<TD NOWRAP>&nbsp;<B>"+Lib.formatLong(htmlPageScannerProcessor.getTotalScannedBytes())+"</B>&nbsp;</TD>");
      response.println("</TR>");
      
      response.println("</TABLE>");
      response.println("</TD></TR></TABLE>");
      }

    // ---- non processed servers

    if (action.equalsIgnoreCase("showNonProcessedServers"))
      {
      // The array is fetched once and reused for the header count and the rows, so both always
      // agree.
      String nonProcessedServers[] = htmlPageScannerResources.getHtmlPageScannerWhitelist().getNonProcessedServers();
      // The result of the sort call is not used, so the loop below relies on this call reordering
      // the array it receives.
      htmlPageScannerResources.getHtmlPageScannerWhitelist().sortNonProcessedServersByReferenceCountAndName(nonProcessedServers);

      response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR><TD>");
      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
      
      // header
      response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
      response.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>"+nonProcessedServers.length+" Non-Processed Web Servers</B>&nbsp;</TD>");
      response.println("</TR>");

      for (int s=0; s<nonProcessedServers.length; s++)
        {
        // The reference count is looked up by server name for each row and printed before the
        // name, for example "12 x" followed by the host.
        int nonProcessedServerReferenceCount = htmlPageScannerResources.getHtmlPageScannerWhitelist().getNonProcessedServerReferenceCount(nonProcessedServers[s]);

        response.println("<TR BGCOLOR=\"#EEEEEE\">");
        response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+Lib.formatInt(nonProcessedServerReferenceCount)+"&nbsp;x&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(nonProcessedServers[s])+"&nbsp;</TD>");
        response.println("</TR>");
        }

      response.println("</TABLE>");
      response.println("</TD></TR></TABLE>");
      }
    
    // ---- scan details
    
    if (action.equalsIgnoreCase("showScanDetails"))
      {
      // The detailed result is delegated to PageScannerResultDetails, which writes straight into
      // the same response; this is the default action.
      new PageScannerResultDetails(pageScannerThread,response).display();
      }

    // ---- broken links

    if (action.equalsIgnoreCase("showBrokenLinks"))
      {
      // Shares the helper class with the scan details action but calls its broken links output
      // instead.
      new PageScannerResultDetails(pageScannerThread,response).displayBrokenLinks();
      }

    // ---- duplicated content

    if (action.equalsIgnoreCase("showDuplicatedContent"))
      {
      // header
      response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR><TD>");
      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
      response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
      response.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>Duplicated Content</B>&nbsp;</TD>");
      response.println("</TR>");

      // entries
      HtmlPageScannerContentChecksumMapElement[] doubletsContentChecksumMapElements = htmlPageScannerResources.getHtmlPageScannerContentChecksumMap().getDoubletsContentChecksumMapElements();
      for (int d=0; d<doubletsContentChecksumMapElements.length; d++)
        {
        // A blank spacer row goes between groups but not before the first, so three groups produce
        // two spacers.
        if (d>0)
          response.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
        
        response.println("<TR BGCOLOR=\"#CCCCCC\">");
        response.println("<TD NOWRAP>&nbsp;<B>Original</B>&nbsp;</TD>");
        // The original URL is printed in bold on a grey row, and its duplicates follow on light
        // rows.
        response.println("<TD NOWRAP>&nbsp;<B>"+Lib.toHtmlText(doubletsContentChecksumMapElements[d].getOriginalAbsoluteUrl())+"</B>&nbsp;</TD>");
        response.println("</TR>");

        String[] doubletsAbsoluteUrls = doubletsContentChecksumMapElements[d].getDoubletsAbsoluteUrls();
        for (int a=0; a<doubletsAbsoluteUrls.length; a++)
          {
          response.println("<TR BGCOLOR=\"#EEEEEE\">");
          response.println("<TD NOWRAP>&nbsp;<B>Duplicate</B>&nbsp;</TD>");
          response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(doubletsAbsoluteUrls[a])+"&nbsp;</TD>");
          response.println("</TR>");
          }
        }

      // With no groups the loop writes nothing, so this placeholder row keeps the table from being
      // empty.
      if (doubletsContentChecksumMapElements.length==0)
        {
        response.println("<TR>");
        response.println("<TD NOWRAP COLSPAN=2>&nbsp;[no duplicated content]&nbsp;</TD>");
        response.println("</TR>");
        }

      response.println("</TABLE>");
      response.println("</TD></TR></TABLE>");
      }

    // ---- diagrammes: large web pages

    if (action.equalsIgnoreCase("showLargeWebPages"))
      {
      // The query string overrides the chart's BW, RB and BH values and names the image map it
      // should produce; the literal 420, 460 and 282 here must match the constants used in the
      // size formulas below.
      String url = "/syteto/webadmininterface/PageScannerResultLargeWebPagesImageWeblet?BW=420&RB=460&BH=282&imageMapName=ImageMapPageScannerResultLargeWebPages";
      String urlDownload = url + "&download=1";

      // The width is the image weblet's default width adjusted by how far the overrides differ
      // from its defaults. With a default width of 600, a default RB of 400 and a default BW of
      // 360, the result is 600 + (460 - 400) + (420 - 360) = 720.
      int w = PageScannerResultLargeWebPagesImageWeblet.getDefaultWidth() + (460-PageScannerResultLargeWebPagesImageWeblet.getDefaultRB()+(420-PageScannerResultLargeWebPagesImageWeblet.getDefaultBW()));
      // The height is adjusted the same way by the BH override alone, so the IMG tag reserves the
      // same size the weblet draws.
      int h = PageScannerResultLargeWebPagesImageWeblet.getDefaultHeight() + (282-PageScannerResultLargeWebPagesImageWeblet.getDefaultBH());

      // preload imagemap
      preloadImage(request,url);

      // diagram
      response.println("<IMG SRC=\""+url+"\" WIDTH="+w+" HEIGHT="+h+" usemap=\"#ImageMapPageScannerResultLargeWebPages\" BORDER=0>");
      // A null result means no map was found under that name; the image is then shown without
      // clickable regions, although the hint line is still printed.
      String imageMapHtml = WebAdminHashtable.getString("ImageMapPageScannerResultLargeWebPages",null);
      if (imageMapHtml!=null)
        response.println(imageMapHtml);
      response.println("<BR><I>Hint: click on bars to display page details</I>");
      }

    // ---- diagrammes: slow web pages

    if (action.equalsIgnoreCase("showSlowWebPages"))
      {
      // Same flow as the large pages chart, only with the slow pages weblet and its own image map
      // name.
      String url = "/syteto/webadmininterface/PageScannerResultSlowWebPagesImageWeblet?BW=420&RB=460&BH=282&imageMapName=ImageMapPageScannerResultSlowWebPages";
      String urlDownload = url + "&download=1";

      // Uses the same size formula as the large pages chart, applied to the slow pages weblet's
      // defaults.
      int w = PageScannerResultSlowWebPagesImageWeblet.getDefaultWidth() + (460-PageScannerResultSlowWebPagesImageWeblet.getDefaultRB()+(420-PageScannerResultSlowWebPagesImageWeblet.getDefaultBW()));
      int h = PageScannerResultSlowWebPagesImageWeblet.getDefaultHeight() + (282-PageScannerResultSlowWebPagesImageWeblet.getDefaultBH());

      // preload imagemap
      preloadImage(request,url);

      // diagram
      response.println("<IMG SRC=\""+url+"\" WIDTH="+w+" HEIGHT="+h+" usemap=\"#ImageMapPageScannerResultSlowWebPages\" BORDER=0>");
      // As above, a missing map leaves the chart without clickable bars.
      String imageMapHtml = WebAdminHashtable.getString("ImageMapPageScannerResultSlowWebPages",null);
      if (imageMapHtml!=null)
        response.println(imageMapHtml);
      response.println("<BR><I>Hint: click on bars to display page details</I>");
      }

    // anchor
    String anchorStr = request.getParameterString("anchor");
    // The value is not checked against the anchors present in the page; an empty value writes no
    // script.
    if (anchorStr.length()>0)
      {
      // jump to the anchor delayed by JavaScript rather than immediately

      response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      response.println("function jumpLater() { ");
      // The anchor is escaped with toJavaScriptText so that quotes, backslashes, line breaks or
      // angle brackets cannot end the string or the script block; for example, a"b is written as
      // a\"b.
      response.println("window.location.href = \"#"+toJavaScriptText(anchorStr)+"\";");
      response.println("}");
      // setTimeout calls jumpLater after 1000 milliseconds.
      response.println("window.setTimeout(\"jumpLater()\", 1000);");
      response.println("// -->");
      response.println("</script>");
      }

    // The body and document are closed for every action, including those that wrote no section.
    response.println("</BODY>");
    response.println("</HTML>");
    }

  /**
   * Maps true to "yes" and false to "no" for the settings table.
   */
  private String booleanToString(boolean flag)
    {
    if (flag)
      return("yes");

    return("no");
    }

  // escapes a value for use inside a double-quoted JavaScript string within a script block
  private static String toJavaScriptText(String text)
    {
    // The buffer starts at the input length and grows when an escape sequence adds characters.
    StringBuffer buffer = new StringBuffer(text.length());
    for (int x=0; x<text.length(); x++)
      {
      char c = text.charAt(x);
      // Each character is copied as is unless it needs one of the escapes below.
      switch (c)
        {
        case '\\': buffer.append("\\\\"); break;
        case '"':  buffer.append("\\\""); break;
        case '\'': buffer.append("\\'"); break;
        // Angle brackets become hex escapes, so a value containing </script> is written as
        // \x3C/script\x3E and cannot close the surrounding script element while still meaning the
        // same string in JavaScript.
        case '<':  buffer.append("\\x3C"); break;
        case '>':  buffer.append("\\x3E"); break;
        // Carriage returns and line feeds are escaped because a raw line break inside a quoted
        // JavaScript string is a syntax error.
        case '\r': buffer.append("\\r"); break;
        case '\n': buffer.append("\\n"); break;
        default:   buffer.append(c);
        }
      }
    return buffer.toString();
    }

  /**
   * Sends a raw HTTP/1.0 GET request for url to the virtual host and port of the current request,
   * so the image weblet runs and stores its image map before the page refers to it. Failures are
   * only printed to standard output and never thrown, so the diagram page is still written,
   * possibly without an image map.
   */
  private static void preloadImage(HttpRequest request, String url)
    {
    try
      {
      // The request text ends with an empty line, which completes the HTTP/1.0 request without
      // headers; the remaining constructor arguments are taken as given.
      HttpTestURL testURL = new HttpTestURL("http", request.getVirtualHost(), request.getVirtualPort(), "GET "+url+" HTTP/1.0\r\n\r\n", null, 30, null, null, null);

      // The call blocks until the server answers or the request fails, and any status other than
      // 200 is logged with the URL.
      int status = testURL.execute();
      if (status!=200)
        {
        System.out.println(" **** INTERNAL ERROR - displayDiagram() PRELOAD, status = "+status);
        System.out.println(" **** INTERNAL ERROR - URL = "+url);
        }
      }

    catch (Exception e)
      {
      // Exceptions such as connection failures are caught here so that a failed preload does not
      // stop the page from being written.
      System.out.println(" **** INTERNAL ERROR - displayDiagram() PRELOAD, "+e);
      System.out.println(" **** INTERNAL ERROR - URL = "+url);
      }
    }
  }
