/*
 * Builds the HTML page that compares page and URL response times across several cached load test
 * results. execute gathers the results named by key_ request parameters and writes the header. It
 * then either closes the window with an alert when none were found, or warns when the results seem
 * to come from different test programs. Next it embeds two diagram images, each first requested
 * once from this same server by preloadImage. Only after that are their image maps read from
 * WebAdminHashtable and printed beside the images. getPerformanceDataFromCache also stores the
 * selected keys in WebAdminHashtable.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

public class AnalyseLoadtestResultDiffDiagramWeblet implements HttpdWebletInterface {

  public AnalyseLoadtestResultDiffDiagramWeblet() {
  }


  /**
   * Order matters here. The cache lookup also records selectedFinalPerformanceKeys, and each image
   * map is read only after its image was requested once.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
    PerformanceData[] performanceData = getPerformanceDataFromCache(request);

    // output html header/body/footer
    htmlHeader(request, response, ProxySnifferSettings.key);
    // When no usable key was given, the page shows an alert, closes itself and refocuses its
    // opener, then ends with the footer.
    if (performanceData.length == 0) {
      response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      response.println("alert('Proxy Sniffer Input Error: no load test result selected.');");
      response.println("window.close();");
      response.println("opener.focus();");
      response.println("// -->");
      response.println("</script>");
      htmlFooter(response);
      return;
    }
    // warn once if a further result has a different info text than the ones seen before
    Hashtable infoTexts = new Hashtable();
    // Hashtable.put returns null only for an info text not seen before, so the first result never
    // triggers the check. At the first later result with a new text, the page names are compared
    // and the loop stops, e.g. texts A, A, B are checked once at i = 2. A null info text makes put
    // throw NullPointerException.
    int i; for (i = 0; i < performanceData.length; i++) {
      if (infoTexts.put(performanceData[i].getInfoText(), "") == null) {
        if (i > 0) {
          if ((!hasSamePageBreakNames(performanceData)) || (performanceData.length < 2)) {
             response.println("<script type=\"text/javascript\">");
             response.println("<!--");
             response.println("alert('Proxy Sniffer Warning: test results from different load test programs selected - diagrams may not be valid.');");
             response.println("// -->");
             response.println("</script>");
          }
          break;
        }
      }
    }

    // display page comparison and url comparison diagrams:
    String imgQuery = "?" + request.getQueryString();
    // BB grows by 10 per compared result, e.g. three results give 36 + 30 = 66, while the other
    // sizes are fixed per diagram.
    String pageQuery = imgQuery + "&BW=600&BH=270&RB=300&BB=" + (36 + performanceData.length * 10);
    // The image map name is passed in the query and reused both in usemap and as the
    // WebAdminHashtable key, so all three must match.
    String imageQuery = pageQuery += "&imageMapName=ImageMapPageResponseTimeComparision";
    String imgUrl = "/syteto/webadmininterface/AnalyseLoadtestResultDiffImageWeblet" + imageQuery;
    preloadImage(request, imgUrl);
    response.println("<IMG SRC=\"" + Lib.toHtmlAttribute(imgUrl) + "\" usemap=\"#ImageMapPageResponseTimeComparision\" BORDER=0>");
    String imageMap = WebAdminHashtable.getString("ImageMapPageResponseTimeComparision", null);
    // When no map was stored, the image is shown without clickable areas.
    if (imageMap != null) {
      response.println(imageMap);
    }
    response.println("<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
    imgQuery = "?" + request.getQueryString();
    // The URL diagram uses the same query with a wider BW, a smaller RB and its own image map
    // name.
    pageQuery = imgQuery + "&BW=810&BH=270&RB=90&BB=" + (36 + performanceData.length * 10);
    imageQuery = pageQuery += "&imageMapName=ImageMapUrlResponseTimeComparision";
    imgUrl = "/syteto/webadmininterface/AnalyseLoadtestResultDiffUrlImageWeblet" + imageQuery;
    preloadImage(request, imgUrl);
    response.println("<IMG SRC=\"" + Lib.toHtmlAttribute(imgUrl) + "\" usemap=\"#ImageMapUrlResponseTimeComparision\" BORDER=0>");
    imageMap = WebAdminHashtable.getString("ImageMapUrlResponseTimeComparision", null);
    if (imageMap != null) {
      response.println(imageMap);
    }

    htmlFooter(response);
  }

  /**
   * HTML header
   */
  private void htmlHeader(HttpRequest request, HttpResponse response, Key key) throws IOException {
    // Rebuilds a query string from the key_ parameters, e.g. key_1=a and key_2=b give
    // ?key_1=a&key_2=b, so that the report popup receives the same result selection.
    // URLEncoder.encode with a charset name can throw UnsupportedEncodingException, an
    // IOException, which is why the method declares it.
    String queryStr = "";
    String[] paramNames = request.getParameterNames();
    int i; for (i = 0; i < paramNames.length; i++) {
      if (paramNames[i].startsWith("key_")) {
        if (queryStr.length() == 0) {
          queryStr = "?";
        } else {
          queryStr += "&";
        }
        // If getParameter returns null, String.valueOf yields the text null instead of failing.
        queryStr += URLEncoder.encode(paramNames[i], "ISO-8859-1") + "=" + URLEncoder.encode(String.valueOf(request.getParameter(paramNames[i])), "ISO-8859-1");
      }
    }
    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<TITLE>PRX: Analyse Load Tests - Page &amp; Url Response Time Comparison</TITLE>");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
    // The script defines the popup functions that the header links call. PopupWindowClose
    // refocuses the opener only while it is still open, and it returns false.
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");
    response.println("");
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupHelp() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");
    response.println("function PopupWindowClose() {");
    response.println("if (parent.opener.closed == false) parent.opener.focus();");
    response.println("parent.window.close();");
    response.println("return false;");
    response.println("}");
    response.println("function PopupGenerateReportFinalDiffResult() {");
    // The report popup URL carries queryStr built above, so it opens with the same key_
    // parameters.
    response.println("F = window.open(\"/syteto/webadmininterface/GenerateReportFinalResultDiffWeblet" + queryStr + "\", \"GenerateReportFinalDiffResult\", \"width=700,height=290,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupWindowAnalyseLoadtestDetails(itemKey) {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=\" + itemKey + \"&action=urlOverview\", \"AnalyseLoadtestDetails\", \"width=1010,height=720,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupWindowAnalyseLoadtestDetailsUrl(itemKey, urlIndex) {");
    // The URL index is passed both as a query parameter and in a fragment, e.g. index 5 gives
    // #urlTargetIndex5.
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=\" + itemKey + \"&action=urlOverview&urlTargetIndex=\" + urlIndex + \"#urlTargetIndex\" + urlIndex + \"\", \"AnalyseLoadtestDetails\", \"width=1010,height=720,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("// -->");
    response.println("</script>");
    // A one-row table puts the logo link on the left and, right-aligned, a nested table with the
    // Help, Report and Close icons above their labels.
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Analyse Load Tests - " + "Page &amp; Url Response Time Comparison" + "</B></FONT></TD>");
    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupGenerateReportFinalDiffResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/print.gif\" TITLE=\"Report\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Report</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR></TABLE>");
    response.println("<HR SIZE=1>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");
  }

  private void htmlFooter(HttpResponse response) {
    response.println("</BODY>");
    response.println("</HTML>");
  }

  /**
   * Collects results in parameter order for every key_ parameter whose value is found in
   * AnalyseLoadtestResultCache, skipping unknown keys. The found keys are joined with commas, e.g.
   * k1 and k3 with k2 missing give k1,k3. They are stored under selectedFinalPerformanceKeys, and
   * the entry is removed first and rewritten even when no key matched.
   */
  public PerformanceData[] getPerformanceDataFromCache(HttpRequest request) {
    // collect PerformanceData from cache and remember requested item keys in Hashtable:
    WebAdminHashtable.removeAttribute("selectedFinalPerformanceKeys");
    String selectedFinalPerformanceKeys = "";
    Vector vecPerformanceData = new Vector();
    String pKey = "";
    String[] paramNames = request.getParameterNames();
    int i; for (i = 0; i < paramNames.length; i++) {
      if (paramNames[i].startsWith("key_")) {
        pKey = request.getParameter(paramNames[i]);
        AnalyseLoadtestResultCacheItem ci = AnalyseLoadtestResultCache.getItem(pKey);
        if (ci != null) {
          vecPerformanceData.addElement(ci.getPerformanceData());
          if (selectedFinalPerformanceKeys.length() > 0) selectedFinalPerformanceKeys += ",";
          selectedFinalPerformanceKeys += pKey;
        }
      }
    }
    WebAdminHashtable.putString("selectedFinalPerformanceKeys", selectedFinalPerformanceKeys);
    PerformanceData[] result = new PerformanceData[vecPerformanceData.size()];
    for (i = 0; i < vecPerformanceData.size(); i++) {
      result[i] = (PerformanceData) vecPerformanceData.elementAt(i);
    }
    return result;
  }

  /**
   * Sends a plain HTTP/1.0 GET for the image to this request's virtual host and port, which runs
   * the image weblet once before the browser loads it. A non-200 status or any exception is only
   * printed to standard output, so the page is still rendered.
   */
  private static void preloadImage(HttpRequest request, String url) {
    // request the image once from the own web server so that its image map gets stored
    int status = -1;
    try {
      HttpTestURL httpTestURL = new HttpTestURL("http", request.getVirtualHost(), request.getVirtualPort(), "GET " + url + " HTTP/1.0\r\n\r\n", null, 30, null, null, null);
      status = httpTestURL.execute();
      if (status != 200) {
        System.out.println(" **** INTERNAL ERROR - " + "displayDiagram()" + " PRELOAD, status = " + status);
        System.out.println(" **** INTERNAL ERROR - " + "URL = " + url);
      }
    } catch (Exception e) {
      System.out.println(" **** INTERNAL ERROR - " + "displayDiagram()" + " PRELOAD, " + e);
      System.out.println(" **** INTERNAL ERROR - " + "URL = " + url);
    }
  }



  /**
   * Compares page names position by position across all results, trimmed and ignoring case. The
   * first result that reaches a position fixes the name for it, and a result with fewer pages is
   * checked only on the positions it has, e.g. [Login, Search] and [login , Search, Logout] match.
   * execute calls this only once a second result exists, so the array is not empty there.
   */
  private static boolean hasSamePageBreakNames(PerformanceData[] performanceData) {
    // collect all page index arrays
    int[][] dbPageIndex = new int[performanceData.length][];
    int maxPageNumber = -1;
    int i;
    for (i = 0; i < performanceData.length; i++) {
      dbPageIndex[i] = performanceData[i].getPageBreakIndexes();
      int size = dbPageIndex[i].length;
      if (size > maxPageNumber) maxPageNumber = size;
    }
    // collect all available page names (stored for urlNumber) - check if inputs have same pattern definitions
    String[] pageNames = new String[maxPageNumber];
    int i1; for (i1 = 0; i1 < pageNames.length; i1++) {
      pageNames[i1] = null;
    }
    for (i = 0; i < dbPageIndex.length; i++) {
      int i2; for (i2 = 0; i2 < dbPageIndex[i].length; i2++) {
        if (pageNames[i2] == null) {
          pageNames[i2] = performanceData[i].getPageInfoTextOfUrl(dbPageIndex[i][i2]).trim();
        } else if (performanceData[i].getPageInfoTextOfUrl(dbPageIndex[i][i2]).trim().equalsIgnoreCase(pageNames[i2])) {
          continue;
        } else {
          return false;
        }
      }
    }
    return true;
  }

}
