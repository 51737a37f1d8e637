/*
 * Serves the page that lists loaded load test results and lets the user load, drop, expand and
 * pick them for comparison. execute dispatches on the "action" parameter and changes the shared
 * AnalyseLoadtestResultCache first, then renders a table from a snapshot of that cache. Three
 * command actions (clearFromCommand, loadFileFromCommand, getAllKeysFromCommand) skip the HTML
 * header, answer with plain text and return before the table is built. Result files are
 * deflate-compressed PerformanceData streams, and loaded results are cached under the MD5 of their
 * raw compressed bytes. Checkbox selections and the preferred diagram type are read from
 * WebAdminHashtable, and the form's script passes them on to AnalyseLoadtestResultDiagramWeblet.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpUploadFile;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.MD5;
import syteto.utils.PerformanceData;
import syteto.utils.ZoneTime;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.InflaterInputStream;

public class AnalyseLoadtestResultWeblet implements HttpdWebletInterface {

  /**
   * Written both as radio button values and into the generated script's suggestFinalDiagramType
   * parameter, so the page and the diagram weblet must agree on these numbers.
   */
  public static final int DIAGRAM_TYPE_LOAD_CURVE     = 1;
  public static final int DIAGRAM_TYPE_COMPARISION_BAR = 2;

  private static final String IMG_SMALL_DETAIL        = "/syteto/webadmininterface/htdocs/smallDetails.gif";
  private static final String IMG_SMALL_EXPAND        = "/syteto/webadmininterface/htdocs/smallExpand.gif";
  private static final String IMG_SMALL_DELETE        = "/syteto/webadmininterface/htdocs/smallDelete.gif";  

  public void execute(HttpRequest req, HttpResponse res, HttpdProperties props) throws Exception {
    // parameters
    String action = req.getParameter("action");
    // Identifies the row to highlight; the load and expand actions overwrite it so the row just
    // added or expanded is the one marked.
    String selectKey = req.getParameterString("selectKey");
    // A stored value of -1 means no diagram type has been remembered yet, so the page falls back
    // to the load curve.
    int diagramType = WebAdminHashtable.getInt("suggestFinalDiagramType", -1);
    if (diagramType == -1) diagramType = DIAGRAM_TYPE_LOAD_CURVE;
    
    if (action == null) {
      htmlHeader(req, res);
    }
    else {
      // Command callers expect one plain-text value as the whole body, so the HTML header is
      // written for every other action but not for these three.
      if (!action.equalsIgnoreCase("clearFromCommand") && // action command which return other data than html content
          !action.equalsIgnoreCase("loadFileFromCommand") &&
          !action.equalsIgnoreCase("getAllKeysFromCommand")) {
        htmlHeader(req, res);
      }
    }
    
    if (action != null) {
      if (action.equalsIgnoreCase("clear")) {
        // The saved checkbox selection is dropped too, so keyChecked cannot tick keys of results
        // that are no longer cached.
        AnalyseLoadtestResultCache.clear();
        WebAdminHashtable.removeAttribute("selectedFinalPerformanceKeys");
      }
      if (action.equalsIgnoreCase("clearFromCommand")) {
        AnalyseLoadtestResultCache.clear();
        WebAdminHashtable.removeAttribute("selectedFinalPerformanceKeys");
        
        res.setContentType("text/plain");
        // "0" is the plain-text reply a command caller receives after the cache has been cleared.
        res.println("0");
        return;
      }
      if (action.equalsIgnoreCase("dropItem")) {
        AnalyseLoadtestResultCache.remove(req.getParameter("key"));
      }
      // Each cluster member is added as its own cache entry under the parent key plus "_clm" and
      // its index, so parent key "abc" with three members yields abc_clm0, abc_clm1 and abc_clm2.
      // The filename array is indexed with the same i, so it must hold at least as many entries as
      // the member array.
      if (action.equalsIgnoreCase("expandClusterJob")) {
        String key = req.getParameter("key");        
        PerformanceData pd = AnalyseLoadtestResultCache.getItem(key).getPerformanceData();
        // Keeps the parent row highlighted after the page is redrawn with the new member rows.
        selectKey = key;
        
        String[] pdClusterMemberResultFilenames = pd.getClusterMemberResultFilenames();
        PerformanceData[] pdClusterMember = pd.getClusterMemberPerformanceData();
        for (int i=0; i<pdClusterMember.length; i++) {
          String clusterKey = key+"_clm"+i;
          AnalyseLoadtestResultCache.add(pdClusterMemberResultFilenames[i], pdClusterMember[i], clusterKey);
        }
      }
      if (action.equalsIgnoreCase("load")) {
        HttpUploadFile uploadFile = req.getUploadFile("uploadFile");
        if (uploadFile == null) {
          res.println("<B><FONT COLOR=RED>[Error: no result file loaded]</FONT> - Press Refresh</B>");
          htmlFooter(res);
          return;
        }
        
        // try to read upload
        String name = uploadFile.getUploadFilename();
        if (uploadFile == null) {
          res.println("<B><FONT COLOR=RED>[Error: no result file loaded]</FONT> - Press Refresh</B>");
          htmlFooter(res);
          return;
        }
        // The uploaded bytes are deflate-compressed, so they are inflated on the fly and wrapped
        // in a DataInputStream for PerformanceData.readObject.
        byte[] data = uploadFile.getData();
        // decompress data
        InflaterInputStream inf = new InflaterInputStream(new ByteArrayInputStream(data));
        DataInputStream ins = new DataInputStream(inf);
        // read file object
        PerformanceData pd = new PerformanceData();
        // Both Exception and Error are caught, so any failure while parsing ends in an error page
        // rather than propagating out of execute. The version hint is shown only when the filename
        // passes PopupDirectoryNavigatorMime.isPerformanceData, and getPrxVersion reports whatever
        // readObject had read before it failed.
        try {
          pd.readObject(ins);
        }
        catch (Exception e) {
          res.println("<B><FONT COLOR=RED>[Error: invalid file format]</FONT> - Press Refresh</B>");
          if (PopupDirectoryNavigatorMime.isPerformanceData(name)) {
            res.println("<P>Current Proxy Sniffer version V4.1-C may be not compatible with data file version "+pd.getPrxVersion()+".");
          }
          htmlFooter(res);
          e.printStackTrace();
          return;
        }
        catch (Error e) {
          res.println("<B><FONT COLOR=RED>[Error: invalid file format]</FONT> - Press Refresh</B>");
          if (PopupDirectoryNavigatorMime.isPerformanceData(name)) {
            res.println("<P>Current Proxy Sniffer version V4.1-C may be not compatible with data file version "+pd.getPrxVersion()+".");
          }
          htmlFooter(res);
          e.printStackTrace();
          return;
        }
        finally {
          // Runs on the success path and also after each error branch has returned.
          ins.close();
        }
        // The hash is taken over the compressed upload, so loading the same file again produces
        // the same key.
        MD5 md5 = new MD5(data);
        md5.calc();
        String md5Key = md5.toString();
        AnalyseLoadtestResultCache.add(uploadFile.getUploadFilename(), pd, md5Key);
        selectKey = md5Key;
      }
      // The path arrives Base64-encoded and is decoded before use; reading is refused unless
      // isInsideMyTests accepts the file.
      if (action.equalsIgnoreCase("loadFileFromNavigator")) {
        String loadFileB64 = req.getParameter("loadFileB64");
        String filename = new Base64Decoder(loadFileB64, true).processString();
        File f = new File(filename);
        if (!PopupDirectoryNavigatorTextFileWeblet.isInsideMyTests(f)) {
          res.println("<B><FONT COLOR=RED>[Error: invalid directory]</FONT> - Press Refresh</B>");
          htmlFooter(res);
          return;
        }
        // read file to memory
        int contentLength = (int)f.length();
        byte[] data = new byte[contentLength];
        FileInputStream in = new FileInputStream(f);
        // A single read may return fewer bytes than requested, so the loop keeps reading until the
        // buffer is full or -1 signals end of stream. For example, a 10000-byte file read as 8192
        // and then 1808 bytes reaches totalRead 10000 and breaks.
        int totalRead = 0;
        int read = in.read(data, totalRead, contentLength-totalRead);
        while (read != -1) {
          totalRead += read;
          if (totalRead == contentLength) break;
          read = in.read(data, totalRead, contentLength-totalRead);
        }
        in.close();
        // compute cache key
        MD5 md5 = new MD5(data);
        md5.calc();
        String md5Key = md5.toString();
        // decompress data
        InflaterInputStream inf = new InflaterInputStream(new ByteArrayInputStream(data));
        DataInputStream ins = new DataInputStream(inf);
        // read file object
        PerformanceData pd = new PerformanceData();
        try {
          pd.readObject(ins);
        }
        catch (Exception e) {
          res.println("<B><FONT COLOR=RED>[Error: invalid file format]</FONT> - Press Refresh</B>");
          if (PopupDirectoryNavigatorMime.isPerformanceData(filename)) {
            res.println("<P>Current Proxy Sniffer version V4.1-C may be not compatible with data file version "+pd.getPrxVersion()+".");
          }
          htmlFooter(res);
          e.printStackTrace();
          return;
        }
        catch (Error e) {
          res.println("<B><FONT COLOR=RED>[Error: invalid file format]</FONT> - Press Refresh</B>");
          if (PopupDirectoryNavigatorMime.isPerformanceData(filename)) {
            res.println("<P>Current Proxy Sniffer version V4.1-C may be not compatible with data file version "+pd.getPrxVersion()+".");
          }
          htmlFooter(res);
          e.printStackTrace();
          return;
        }
        finally {
          ins.close();
        }
    
        AnalyseLoadtestResultCache.add(f.getName(), pd, md5Key);
        
        selectKey = md5Key;
        
        // Refocuses the parent window 3000 ms after this response loads.
        res.println("<script type=\"text/javascript\">");
        res.println("<!--");
        res.println("parent.window.setTimeout(\"parent.window.focus()\", 3000);");
        res.println("//-->");
        res.println("</script>");
      }
      // Behaves like loadFileFromNavigator but replies in plain text: "-1" when the path is
      // rejected or parsing fails, otherwise the MD5 key, which a caller can use to address the
      // cached result.
      if (action.equalsIgnoreCase("loadFileFromCommand")) {
        String loadFileB64 = req.getParameter("loadFileB64");
        String filename = new Base64Decoder(loadFileB64, true).processString();
        File f = new File(filename);
        if (!PopupDirectoryNavigatorTextFileWeblet.isInsideMyTests(f)) {
          res.setContentType("text/plain");
          res.println("-1");
          return;
        }
        // read file to memory
        int contentLength = (int)f.length();
        byte[] data = new byte[contentLength];
        FileInputStream in = new FileInputStream(f);
        int totalRead = 0;
        int read = in.read(data, totalRead, contentLength-totalRead);
        while (read != -1) {
          totalRead += read;
          if (totalRead == contentLength) break;
          read = in.read(data, totalRead, contentLength-totalRead);
        }
        in.close();
        // compute cache key
        MD5 md5 = new MD5(data);
        md5.calc();
        String md5Key = md5.toString();
        // decompress data
        InflaterInputStream inf = new InflaterInputStream(new ByteArrayInputStream(data));
        DataInputStream ins = new DataInputStream(inf);
        // read file object
        PerformanceData pd = new PerformanceData();
        try {
          pd.readObject(ins);
        }
        catch (Exception e) {
          res.setContentType("text/plain");
          res.println("-1");
          return;
        }
        catch (Error e) {
          res.setContentType("text/plain");
          res.println("-1");
          return;
        }
    
        AnalyseLoadtestResultCache.add(f.getName(), pd, md5Key);
        
        res.setContentType("text/plain");
        res.println(md5Key);
        return;
      }
      // Writes one cache key per line as plain text.
      if (action.equalsIgnoreCase("getAllKeysFromCommand")) {
        AnalyseLoadtestResultCacheItem[] cacheItems = AnalyseLoadtestResultCache.getCache();
        res.setContentType("text/plain");
        for (int i=0; i<cacheItems.length; i++) {
          cacheItems[i].getPerformanceData();
          res.println(cacheItems[i].getKey());
        }
        return;
      }
    }
    
    // The index into this snapshot names each checkbox key_0 to key_(n-1), and maxKey carries n so
    // chkFormular knows how many boxes to scan.
    AnalyseLoadtestResultCacheItem[] cacheItems = AnalyseLoadtestResultCache.getCache();
    
    // see AnalyseLoadtestResultDiagramWeblet
    res.println("<script type=\"text/javascript\">");
    res.println("<!--");

    // Builds the diagram URL from the ticked boxes and the chosen radio, opens it in a named
    // window, and returns false so the browser does not also submit the form. With boxes 0 and 2
    // ticked holding keys A and C and Load Curve chosen, the URL ends
    // "?action=display&key_0=A&key_2=C&suggestFinalDiagramType=1".
    res.println("function chkFormular()");
    res.println("{");
    res.println("  var targetUrl = \"\";");
    res.println("  var maxKey = document.selectResults.maxKey.value;");
    res.println("  for (i=0; i<maxKey; i++)");
    res.println("  {");
    res.println("     var keySelected = eval(\"document.selectResults.key_\" + i + \".checked\");");
    res.println("     var keyValue = eval(\"document.selectResults.key_\" + i + \".value\");");
    res.println("     if (keySelected)");
    res.println("     {");
    res.println("       targetUrl = targetUrl + \"&key_\" + i + \"=\" + keyValue;");
    res.println("     }");
    res.println("  }");
    // Radio index 0 is the load curve and index 1 the comparison bar, matching the order in which
    // the two radio buttons are written further down.
    res.println("  if (document.selectResults.suggestFinalDiagramType[0].checked == true)");
    res.println("     targetUrl = targetUrl + \"&suggestFinalDiagramType="+DIAGRAM_TYPE_LOAD_CURVE+"\";");
    res.println("  if (document.selectResults.suggestFinalDiagramType[1].checked == true)");
    res.println("     targetUrl = targetUrl + \"&suggestFinalDiagramType="+DIAGRAM_TYPE_COMPARISION_BAR+"\";");
    res.println("  F = window.open(\"/syteto/webadmininterface/AnalyseLoadtestResultDiagramWeblet?action=display\" + targetUrl, \"AnalyseLoadtestResultDiagramWeblet\", \"width=1066,height=812,resizable=yes,scrollbars=yes\");");
    res.println("  return false;");
    res.println("}");

    res.println("// -->");
    res.println("</script>");
    
    res.println("<FORM NAME=\"selectResults\" style=\"display: inline\" ACTION=\"/syteto/webadmininterface/AnalyseLoadtestResultDiagramWeblet\" TARGET=\"AnalyseLoadtestResultDiagramWeblet\" METHOD=\"GET\" onSubmit=\"return chkFormular()\">");
    res.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"display\">");
    res.println("<INPUT TYPE=HIDDEN NAME=\"maxKey\" VALUE=\""+cacheItems.length+"\">");
    
    // The grid has twelve columns: a marker column, the three cells under the blank header
    // (checkbox, drop, expand) and eight data columns; the COLSPAN values in the footer rows rely
    // on this count.
    res.println("<TABLE BORDER=0 CELLPADDING=3 CELLSPACING=1>");
    res.println("<TR>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    res.println("<TD BGCOLOR=\"#999999\" COLSPAN=3 HEIGHT=22>&nbsp;</TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Load Test</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Start Date</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Users</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Test Duration</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Web Trans.</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Sess. Failures</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Net. Throughput</B></TD>");
    res.println("<TD NOWRAP BGCOLOR=\"#999999\"><B>Annotation</B></TD>");
    res.println("</TR>");
    for (int i=0; i<cacheItems.length; i++) {
      PerformanceData pd = cacheItems[i].getPerformanceData();
      String key = cacheItems[i].getKey();
      int parallelUsers = pd.getParallelUsers();
      res.println("<TR>");
      String trBgColor = "#CCCCCC";
      // The selected row gets a blue background and a marker image; every other row gets the grey
      // default and an empty spacer in the marker column.
      if (selectKey.compareTo(key) == 0) {
        trBgColor =  "#5994CB";
        res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/loadtestResultSelect.gif\" WIDTH=6 HEIGHT=14 BORDER=0></TD>");
      }
      else {
        res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
      }
      // The checkbox is pre-ticked when keyChecked finds this key in the saved selection.
      res.println("<TD BGCOLOR=\"#F0C05E\" STYLE=\"margin:0px; padding:0px; border=0px\" ALIGN=CENTER><INPUT TYPE=\"CHECKBOX\" NAME=\"key_"+i+"\" VALUE=\""+cacheItems[i].getKey()+"\""+keyChecked(cacheItems[i].getKey())+"></TD>");
      res.println("<TD BGCOLOR=\""+trBgColor+"\" ALIGN=CENTER><A HREF=\""+req.getRequestFile()+"?action=dropItem&key="+cacheItems[i].getKey()+"\"><IMG SRC=\""+IMG_SMALL_DELETE+"\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Drop\"></A></TD>"); 
      // Only cluster data collections get an expand link; other rows get an image of the same size
      // in that cell so the columns stay aligned.
      if (pd.isClusterDataCollection()) {
        res.println("<TD BGCOLOR=\""+trBgColor+"\" ALIGN=CENTER><A HREF=\""+req.getRequestFile()+"?action=expandClusterJob&key="+cacheItems[i].getKey()+"\"><IMG SRC=\""+IMG_SMALL_EXPAND+"\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Expand Cluster Job Result\"></A></TD>");
      }
      else {
        res.println("<TD BGCOLOR=\""+trBgColor+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=11 HEIGHT=11 BORDER=0></TD>");
      }
      // The info text is HTML-escaped before output, and the link opens the detail popup defined
      // in htmlHeader.
      res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\"><A HREF=\"javascript:PopupWindowAnalyseLoadtestDetails('"+cacheItems[i].getKey()+"')\" style=\"text-decoration: none; color: #000000\"><IMG SRC=\""+IMG_SMALL_DETAIL+"\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Result Detail\">&nbsp;&nbsp;"+Lib.toHtmlText(pd.getInfoText())+"</A></TD>");
      res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\">"+ZoneTime.dateToShortString(new Date(pd.getStartDate()), false)+"</TD>");
      res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\" ALIGN=RIGHT>"+parallelUsers+"</TD>");
      // Milliseconds are rounded to whole seconds, so 90499 ms shows as 90 s; negative durations
      // are clamped to 0.
      int duration = Math.round(pd.getTestDurationMillis()/1000.0f);
      if (duration < 0) duration = 0;
      res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\" ALIGN=RIGHT>"+Lib.formatElapsedSeconds(duration)+"</TD>");
      float webTransactionRate = pd.getWebTransactionRate(); 
      res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\" ALIGN=RIGHT>"+Lib.formatFloat(webTransactionRate)+" tr/sec</TD>");
      // A rate of -1 marks a missing value and is shown as "---". Rates above 0.0001 count as
      // failures and get a red cell linking to the error popup; smaller rates are printed in the
      // normal row colour.
      if (pd.getSessionErrorRate() != -1) {
        float sessionErrorRate = pd.getSessionErrorRate();
        if (sessionErrorRate > 0.0001f) {
          String relatedImportFile = "";
          res.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#EEA9A9\"><A HREF=\"javascript:PopupWindowAnalyseLoadtestErrorWeblet('"+cacheItems[i].getKey()+"')\">"+Lib.formatFloat(sessionErrorRate)+" %</A></TD>");
        }
        else {
          res.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\""+trBgColor+"\">"+Lib.formatFloat(sessionErrorRate)+" %</TD>");
        }
      }
      else {
        res.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\""+trBgColor+"\">--- %</TD>");
      }
      // The factor 8/1000 turns the returned throughput into the MBit/sec shown, so 1250 becomes
      // 10.0; values at or below 0.0001 are shown as "---".
      float totalNetworkThroughput = pd.getTotalNetworkThroughput()*8.0f/1000.0f; 
      if (totalNetworkThroughput > 0.0001f) {
        res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\" ALIGN=RIGHT>"+Lib.formatFloat(totalNetworkThroughput)+" MBit/sec</TD>");
      }
      else {
        res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\" ALIGN=RIGHT>--- MBit/sec</TD>");
      }
      String executorsAnnotation = pd.getExecutorsAnnotation();
      if (executorsAnnotation.length() > 0) {
        // The annotation is cut to 44 characters with ".." before HTML escaping, so truncation
        // cannot split an escaped entity.
        String executorsAnnotationShort = Lib.truncateString(executorsAnnotation, 44, "..");
        executorsAnnotationShort = Lib.toHtmlText(executorsAnnotationShort);
        res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\">"+executorsAnnotationShort+"</TD>");
      }
      else {
        res.println("<TD NOWRAP BGCOLOR=\""+trBgColor+"\">&nbsp;</TD>");
      }
      res.println("</TR>");
    }
    // final result section
    res.println("<TR>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    res.println("<TD BGCOLOR=\"#F0C05E\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12></TD>");
    res.println("<TD COLSPAN=10><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12></TD>");
    res.println("</TR>");
    res.println("<TR>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    // Spans the eleven columns after the marker so the compare bar lines up under the checkbox
    // column and runs to the table's right edge.
    res.println("<TD BGCOLOR=\"#F0C05E\" COLSPAN=11 STYLE=\"margin:0px; padding:2px; border=0px\">");
    res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
    res.println("<TD NOWRAP HEIGHT=18>&nbsp;<B>Part of Final Load Test Result</B></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=400 HEIGHT=1></TD>");
    res.println("<TD NOWRAP><B>Diagram Type:&nbsp;&nbsp;</B></TD>");
    // The radio matching the stored or default diagram type is pre-checked through checked().
    res.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"suggestFinalDiagramType\" VALUE=\""+DIAGRAM_TYPE_LOAD_CURVE+"\""+checked(DIAGRAM_TYPE_LOAD_CURVE == diagramType)+">&nbsp;Load Curve&nbsp;&nbsp;&nbsp;</TD>");
    res.println("<TD NOWRAP><INPUT TYPE=RADIO NAME=\"suggestFinalDiagramType\" VALUE=\""+DIAGRAM_TYPE_COMPARISION_BAR+"\""+checked(DIAGRAM_TYPE_COMPARISION_BAR == diagramType)+">&nbsp;Comparison Bar&nbsp;&nbsp;&nbsp;</TD>");
    res.print("<TD ALIGN=RIGHT VALIGN=TOP NOWRAP>");
    res.print("&nbsp;&nbsp;<INPUT style=\"font-size: 10px; line-height:10pt; font-family: Arial, Helvetica\" TYPE=SUBMIT VALUE=\"Compare\">");
    res.println("</TD>");
    res.println("</TR></TABLE>");
    res.println("</TD>");
    res.println("</TR>");

    res.println("<TR><TD COLSPAN=12><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    // Spans all twelve columns after the marker cell's row start, placing the hint under the whole
    // table.
    res.println("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD><TD COLSPAN=11 NOWRAP><FONT COLOR=\"#333333\"><I>Hint: execute the same load test program several times with a different number of concurrent users and compare the measured results. Click on the magnifier for details.</I></FONT></TD></TR>");    
    res.println("</TABLE>");
    
    res.println("</FORM>");

    res.println("<P>&nbsp;");    
  }

  /**
   * Writes the page head, the body tag from SssiGetHtmlBody and two popup functions. Each function
   * first reloads this frame with selectKey set to the clicked key, so the row is highlighted, and
   * then opens its popup for that key.
   */
  private void htmlHeader(HttpRequest req, HttpResponse res) throws IOException {
    res.println("<HTML>");
    res.println("<HEAD>");
    res.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    res.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    res.println("<TITLE>PRX: Analyse Loadtest Results (Result Frame)</TITLE>");

    res.println("<STYLE TYPE=\"text/css\">");
    res.println("<!--");
    res.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    res.println("//-->");
    res.println("</STYLE>");
    res.println("</HEAD>");
    res.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req));

    res.println("<script type=\"text/javascript\">");
    res.println("<!--");
    res.println("function PopupWindowAnalyseLoadtestDetails(itemKey) {");
    res.println("  location.href = \""+req.getRequest()+"?selectKey=\" + itemKey;");
    res.println("  F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=\" + itemKey, \"AnalyseLoadtestDetails\", \"width=1010,height=720,resizable=yes,scrollbars=yes\");");
    res.println("}");
    res.println("function PopupWindowAnalyseLoadtestErrorWeblet(itemKey) {");
    res.println("  location.href = \""+req.getRequest()+"?selectKey=\" + itemKey;");
    res.println("  F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestErrorWeblet?key=\" + itemKey + \"&selectAll=1\", \"AnalyseLoadtestError\", \"width=1010,height=720,resizable=yes\");");
    res.println("}");
    res.println("// -->");
    res.println("</script>");
  }

  /**
   * Closes body and html; the error branches call it before returning early.
   */
  private void htmlFooter(HttpResponse res) {
    res.println("</BODY>");
    res.println("</HTML>");
  }

  /**
   * Returns the attribute text " CHECKED" for true and an empty string for false, ready to append
   * inside an INPUT tag.
   */
  public String checked(boolean flag) {
    if (flag != true) return "";
    else return " CHECKED";
  }

  /**
   * The saved selection is a comma-separated list of keys matched exactly, so with "A,C" stored,
   * "C" returns " CHECKED" and "B" returns "". When no list is stored, no key is ticked.
   */
  public String keyChecked(String cacheKey) {
    String keyString = WebAdminHashtable.getString("selectedFinalPerformanceKeys", null);
    if (keyString != null) {
      StringTokenizer st = new StringTokenizer(keyString, ",");
      while (st.hasMoreTokens()) {
        String key = st.nextToken();
        if (key.compareTo(cacheKey) == 0) return " CHECKED";
      }
    }
    return "";
  }
}
