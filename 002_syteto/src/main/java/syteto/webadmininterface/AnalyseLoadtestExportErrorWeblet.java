/*
 * Renders an admin page for exporting the error snapshots of a cached load-test result, and on
 * submit writes the chosen columns as a delimited file. execute draws the header, looks up the
 * cache item by key, clears stored settings when asked, runs the export, then draws the selection
 * form, which posts back to the same path with action=export. Checkbox states and export options
 * persist between requests in WebAdminHashtable under keys prefixed
 * "AnalyseLoadtestExportErrorWeblet.": the form reads them, the export writes them and setDefaults
 * removes them. After building the file, the export prints a script that opens or redirects to
 * ExportDataFileDisplayWeblet, chosen by the target index.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.lib.Base64Encoder;
import syteto.proxysniffer.DataExportFile;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.HttpRequestHeader;
import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.utils.ZoneTime;

import java.io.IOException;

/**
 * Keeps no instance state, so every remembered choice lives in WebAdminHashtable rather than in
 * this object.
 */
public class AnalyseLoadtestExportErrorWeblet implements HttpdWebletInterface {
  
  /**
   * Each row holds the request and storage field name, the label shown in the form and used as
   * column header, and the default state, "1" for checked or "0" for unchecked. Row 0 is a
   * formatting flag, not a column, which is why the header loop in doExportAction starts at 1.
   * Rows 1 onward must stay in the same order as the hard-coded column writes in doExportAction,
   * or header labels and data cells stop lining up.
   */
  private static String[][] EXPORT_FIELDS = {
                                               //                          field name                 display text                enabled
                                               
                                               { "exportColumnDescriptions", "Formatting: Include Column Descriptions",  "1" },                                                   
                                               { "exportSequentialNr",       "Sequential Nr.",                               "1" },
                                               { "exportTimeOffset",         "Error Time Offset (ms)",                       "1" },  
                                               { "exportErrorDate",          "Error Date",                                   "0" }, 
                                               { "exportPageNr",             "Page Nr.",                                     "1" }, 
                                               { "exportPageName",           "Page Name",                                    "0" },
                                               { "exportUrlIndex",           "URL Index",                                    "1" } ,
                                               { "exportErrorIndex",         "Error Index",                                  "1" }, 
                                               { "exportErrorTypeText",      "Error Type Text",                              "1" },  
                                               { "exportStatusType",         "Status Type",                                  "1" }, 
                                               { "exportStatusTypeText",     "Status Type Text",                             "1" },                                   
                                               { "exportHttpStatusCode",     "HTTP Status Code",                             "1" }, 
                                               { "exportHttpStatusCodeText", "HTTP Status Code Text",                        "1" },  
                                               { "exportUrlExecStep",        "URL Exec Step",                                "0" }, 
                                               { "exportUrlExecStepText",    "URL Exec Step Text",                           "0" },  
                                               { "exportUrl",                "URL",                                          "1" },
                                               { "exportClusterExecAgentName",   "Cluster: Exec Agent Name",                 "0" },
                                               
                                            };
  
  // ------------------------------------------------------------------------------------------------
  // Execute method
  // ------------------------------------------------------------------------------------------------
  public void execute (HttpRequest req, HttpResponse resp, HttpdProperties props) throws Exception{
    /*      
     *      incoming requests:
     *                            action=setDefaults
     *                            action=export
     *                            
     *                                                              */
    
    String key = req.getParameter ("key");
    // Any value other than "true", case ignored, means false, so a missing flag selects the
    // single-record view whenever dataRecordIndex is 0 or more.
    boolean selectAll  = req.getParameterString ("selectAll").equalsIgnoreCase ("true");
    // A negative index with selectAll false still means all records, both in the header title and
    // in the export loop.
    int dataRecordIndex = req.getParameterAsInt("dataRecordIndex");
    String action = req.getParameterString ("action");
    
    // The header is written before the cache lookup so that even the "no details" reply below is a
    // complete HTML page.
    htmlHeader(req, resp, key, selectAll, dataRecordIndex);
    
    // key names a previously analysed load-test result; without a matching item nothing can be
    // exported and the form is not drawn.
    AnalyseLoadtestResultCacheItem cacheItem = AnalyseLoadtestResultCache.getItem(key);
    
    if (cacheItem == null) {
      resp.println("[no loadtest result details]");
      htmlFooter(resp);
      return;
    }
    
    // --- SetDefaults ------------------------------------
    
    if (action.equalsIgnoreCase("setDefaults")) {
      // Runs before the form is drawn so that the checkboxes and options below at once show the
      // defaults from EXPORT_FIELDS and exportOptionsSelectionTable.
      setDefaults ();
    }
    
    // --- Export --------------------------------------------
    
    if ( action.equalsIgnoreCase ("export") && (ProxySnifferSettings.key.isSslEnabled())) {
      // Export happens only when ProxySnifferSettings.key.isSslEnabled() returns true; otherwise
      // the form is redrawn with the note set below. It runs before the form so the choices it has
      // just stored are the ones the form shows again, and the script it prints lands inside the
      // page body.
      doExportAction (req, resp, key, selectAll, dataRecordIndex, cacheItem);
    }
    
    // --- Export Selection Table ----------------------------
    
    resp.println ("<TABLE CELLSPACING=0 CELLPADDING=8 BORDER=1><TR>");
    // The left cell holds the directory tree iframe and the right cell holds the export form.
    resp.println ("<TD VALIGN=TOP>");
    
    // IFRAME with Tree
    resp.println (
        "<IFRAME "+
        "SRC=\""+"/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet"+"\" "+
        "WIDTH=\""+250+"\" "+
        "HEIGHT=\""+"100%"+"\" "+
        "SCROLLING=\"yes\" "+
        "marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" "+
        "NAME=\""+"PopupStoreDataIframe"+"\">"+
        "</IFRAME>"
        );
    
    resp.println ("</TD>");
    resp.println ("<TD VALIGN=TOP>");
    
    // Posts back to this same weblet path; the hidden fields carry key, selectAll and
    // dataRecordIndex across the round trip and set action to export.
    resp.println ("<FORM style=\"display: inline\" ACTION=\""+req.getRequest()+"\" METHOD=\"POST\">");
    // key comes from the request, so it is escaped before it goes into the quoted attribute value.
    resp.println ("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\""+htmlAttr(key)+"\">");
    resp.println ("<INPUT TYPE=HIDDEN NAME=\"selectAll\" VALUE=\""+selectAll+"\">");
    resp.println ("<INPUT TYPE=HIDDEN NAME=\"dataRecordIndex\" VALUE=\""+dataRecordIndex+"\">");
    resp.println ("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"export\">");
    resp.println ("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
    
    resp.println ("<TR>");
    resp.println ("<TD NOWRAP VALIGN=TOP>");
    resp.println ("&nbsp;Export:&nbsp;");
    resp.println ("</TD>");
    
    resp.println ("<TD NOWRAP VALIGN=TOP>");
    resp.println ("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
    // The method writes only TR rows, which go into the nested table opened just above.
    exportPageDetailsSelectionTable(req, resp);
    resp.println ("</TABLE>");
    resp.println ("</TD>");
    resp.println ("</TR>");
    
    resp.println ("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");
    
    resp.println ("<TR>");
    resp.println ("<TD NOWRAP VALIGN=TOP>");
    resp.println ("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
    resp.println ("<TD NOWRAP>&nbsp;Export Options:</TD>");
    resp.println ("</TR></TABLE>");
    resp.println ("</TD>");
    
    resp.println ("<TD NOWRAP VALIGN=TOP>");
    resp.println ("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
    // Same pattern as above: the method writes rows for separator, decimal point, target and
    // filename into the enclosing table.
    exportOptionsSelectionTable(req, resp);
    resp.println ("</TABLE>");
    resp.println ("</TD>");
    resp.println ("</TR>");
    
    String exportNote = "&nbsp;";
    // Same condition as the export guard above, so the note appears exactly when a submit would
    // not export.
    if (! ProxySnifferSettings.key.isSslEnabled()) {
      exportNote = "&nbsp;<FONT COLOR=\"RED\">Free Edition: data export not supported</FONT>";
    }
    
    // button
    resp.println ("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Export\"></TD><TD NOWRAP>"+exportNote+"</TD></TR>");
    resp.println ("</TABLE>");
    resp.println ("</FORM>");
    
    resp.println ("</TR>");
    resp.println ("</TR></TABLE>");
    
    // Closes the BODY and HTML opened by htmlHeader and SssiGetHtmlBody.
    htmlFooter(resp);
  }
  
  // ------------------------------------------------------------------------------------------------
  // sub methods
  // ------------------------------------------------------------------------------------------------
  
  private void exportPageDetailsSelectionTable (HttpRequest req, HttpResponse resp) {
    // Draws one checkbox row per EXPORT_FIELDS entry, including the formatting flag in row 0. A
    // stored value from an earlier export wins over the default; for example exportErrorDate
    // defaults to "0", but after a submit with that box ticked the stored "1" shows it checked.
    for (int i=0; i<EXPORT_FIELDS.length; i++) {
      // get enabled flag
      boolean enabled = EXPORT_FIELDS[i][2].equalsIgnoreCase("1");
      
      // overwrite enabled option if exists in webadmin hashtable
      String check = WebAdminHashtable.getString ("AnalyseLoadtestExportErrorWeblet."+EXPORT_FIELDS[i][0], null);
      // Any stored string other than "1" counts as unchecked, so a box left empty on the last
      // export stays empty even when its default is "1".
      if (check != null) {
        enabled = check.equalsIgnoreCase("1");
      }
      
      // display check line
      resp.println ("<TR>");
      // A ticked box posts the value 1, which is what isParameter tests for; browsers do not post
      // unticked boxes at all.
      resp.println ("<TD><INPUT TYPE=CHECKBOX NAME=\""+EXPORT_FIELDS[i][0]+"\" VALUE=\"1\""+checked(enabled)+"></TD>");
      resp.println ("<TD NOWRAP>"+EXPORT_FIELDS[i][1]+"</TD>");
      resp.println ("</TR>");
    }
  }
  
  // --------------------------------------------------------
  
  private void exportOptionsSelectionTable(HttpRequest req, HttpResponse resp) {
    
    // CSV field seperator
    char csvSeperator = ';';
    
    // 'a' is passed as the fallback and serves as a "nothing stored" marker, since it is not one
    // of the offered separators; in that case the default stays ';'.
    char temp = WebAdminHashtable.getChar ("AnalyseLoadtestExportErrorWeblet.exportOptionFieldSeperator", 'a');
    if (temp != 'a') {
      csvSeperator = temp;
    }
    
    resp.println ("<TR>");
    resp.println ("<TD NOWRAP>&nbsp;CSV Field Separator&nbsp;</TD>");
    resp.println ("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionFieldSeperator\" SIZE=1>");
    
    // Option values are the character codes of tab (9), comma (44) and semicolon (59);
    // doExportAction casts the posted number back to a char, so choosing "; (semi-colon)" posts 59
    // and yields ';'.
    resp.println ("<OPTION class=\"smallFormText\" VALUE=\"9\""+selected(csvSeperator == '\t')+">&#060;TAB&#062;</OPTION>");
    resp.println ("<OPTION class=\"smallFormText\" VALUE=\"44\""+selected(csvSeperator == ',')+">, (comma)</OPTION>");
    resp.println ("<OPTION class=\"smallFormText\" VALUE=\"59\""+selected(csvSeperator == ';')+">; (semi-colon)</OPTION>");
    
    resp.println ("</SELECT></TD>");
    resp.println ("</TR>");
    
    // Decimal Point Character
    char decimalPoint = '.';
    
    // Same 'a' marker as above; the default is '.', and the posted codes are 46 for dot and 44 for
    // comma.
    temp = WebAdminHashtable.getChar ("AnalyseLoadtestExportErrorWeblet.exportOptionDecimalPointChar", 'a');
    if (temp != 'a') {
      decimalPoint = temp;
    }
    
    resp.println ("<TR>");
    resp.println ("<TD NOWRAP>&nbsp;Decimal Point Character&nbsp;</TD>");
    resp.println ("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionDecimalPointChar\" SIZE=1>");
    
    resp.println ("<OPTION class=\"smallFormText\" VALUE=\"46\""+selected(decimalPoint == '.')+">. (dot)</OPTION>");
    resp.println ("<OPTION class=\"smallFormText\" VALUE=\"44\""+selected(decimalPoint == ',')+">, (comma)</OPTION>");
    
    resp.println ("</SELECT></TD>");
    resp.println ("</TR>");
    
    // --- Target ---------------------------------------------------------------------------
        
    int target = 5;
    
    // -1 marks "nothing stored", leaving the default target index of 5.
    int t = WebAdminHashtable.getInt ("AnalyseLoadtestExportErrorWeblet.exportOptionTarget", -1);
    if (t != -1) {
      target = t;
    }
    
    resp.println ("<TR>");
    resp.println ("<TD NOWRAP>&nbsp;Export Data Output&nbsp;</TD>");
    resp.println ("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionTarget\" SIZE=1>");
    
    // one option per export target
    for (int n=0; n<ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING.length; n++) {
      // The option value is the array index n, and doExportAction dispatches on that index with
      // its own branches for 0 through 5, so this array's order must match those branches.
      String s = ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING [n];
      resp.println ("<OPTION class=\"smallFormText\" VALUE=\""+n+"\""+selected(target == n)+">"+s+"</OPTION>");
    }
        
    resp.println ("</SELECT></TD>");
    resp.println ("</TR>");
    
    // --------------------------------------------------------------------------------------
    
    // Filename
    String exportOptionFilename = WebAdminHashtable.getString ("AnalyseLoadtestExportErrorWeblet.exportOptionFilename", "");
    // Uses the stored name first, then SssiShowProject.getRecordedPlainFilename(), then "export"
    // when both are empty.
    if (exportOptionFilename.length() == 0) {
      exportOptionFilename = SssiShowProject.getRecordedPlainFilename();
      if (exportOptionFilename.length() == 0) {
        exportOptionFilename = "export";
      }
    }
    
    resp.println ("<TR>");
    resp.println ("<TD NOWRAP>&nbsp;Export Filename&nbsp;</TD>");
    resp.println ("<TD><INPUT TYPE=TEXT SIZE=20 MAXLENGTH=128 class=\"smallFormText\""+
            " NAME=\"exportOptionFilename\" VALUE=\""+htmlAttr(exportOptionFilename)+"\">.csv"+
            "</TD>");
    resp.println ("</TR>");
  }
  
  // --------------------------------------------------------
  
  private void setDefaults () {
    // remove all property settings in hashtable
    for (int i=0; i<EXPORT_FIELDS.length; i++) {
      // Removing the keys, rather than storing default values, lets the form fall back to the
      // EXPORT_FIELDS flags and the hard-coded option defaults on its next render.
      WebAdminHashtable.removeAttribute ("AnalyseLoadtestExportErrorWeblet."+EXPORT_FIELDS[i][0]);
    }
    
    // and additional properties
    WebAdminHashtable.removeAttribute ("AnalyseLoadtestExportErrorWeblet.exportOptionFieldSeperator");
    // These option keys match the ones read in exportOptionsSelectionTable and written in
    // doExportAction; a new option needs its key in all three places.
    WebAdminHashtable.removeAttribute ("AnalyseLoadtestExportErrorWeblet.exportOptionDecimalPointChar");
    WebAdminHashtable.removeAttribute ("AnalyseLoadtestExportErrorWeblet.exportOptionTarget");
    WebAdminHashtable.removeAttribute ("AnalyseLoadtestExportErrorWeblet.exportOptionFilename");
  }
  
  // --------------------------------------------------------
  
  private void doExportAction (
      HttpRequest req, HttpResponse resp,
      String key, boolean selectAll, int dataRecordIndex,
      AnalyseLoadtestResultCacheItem cacheItem)
  throws Exception
  {
    // remember configuration
    // retrieve values and store in hashtable
    
    String[][] exportPrx = new String [EXPORT_FIELDS.length][2];
    
    // Builds exportPrx as name/value pairs from the request and stores each value, so the next
    // render of the form shows this submission's choices.
    for (int i=0; i<EXPORT_FIELDS.length; i++) {
      exportPrx [i][0] = EXPORT_FIELDS[i][0]; // field name
      // For an unticked box the value is whatever the request returns for a missing parameter,
      // which isParameter treats as not selected.
      exportPrx [i][1] = req.getParameterString (EXPORT_FIELDS[i][0]); // field value
      WebAdminHashtable.putString ("AnalyseLoadtestExportErrorWeblet."+EXPORT_FIELDS[i][0], exportPrx[i][1]);
    }
    
    // additional parameters
    char csvSeperator = (char) req.getParameterAsInt ("exportOptionFieldSeperator");
    // The posted option is a character code that the cast turns into the separator, for example 9
    // becomes a tab.
    WebAdminHashtable.putChar ("AnalyseLoadtestExportErrorWeblet.exportOptionFieldSeperator", csvSeperator);
    
    char decimalPointChar = (char) req.getParameterAsInt ("exportOptionDecimalPointChar");
    WebAdminHashtable.putChar ("AnalyseLoadtestExportErrorWeblet.exportOptionDecimalPointChar", decimalPointChar);
    
    // Index into EXPORT_TARGET_STRING; the branches at the end handle 0 to 5, and with any other
    // value the file is built and stored but nothing is opened.
    int exportTarget = req.getParameterAsInt ("exportOptionTarget");
    WebAdminHashtable.putInt ("AnalyseLoadtestExportErrorWeblet.exportOptionTarget", exportTarget);
    
    String exportOptionFilename = req.getParameterString ("exportOptionFilename");
    // An empty filename is replaced before it is stored, so the form never shows an empty name
    // after an export.
    if (exportOptionFilename.length() == 0) exportOptionFilename = "export";
    WebAdminHashtable.putString ("AnalyseLoadtestExportErrorWeblet.exportOptionFilename", exportOptionFilename);
    
    // create the export data file
    DataExportFile exportFile = new DataExportFile (exportOptionFilename, csvSeperator, decimalPointChar);
    
    // column description line
    if (isParameter (exportPrx, "exportColumnDescriptions")) {
      // write column descriptions
      for (int i=1; i<EXPORT_FIELDS.length; i++) {
        // Starts at 1 to skip the formatting flag; labels are written in array order, matching the
        // order of the data columns written below.
        if (isParameter (exportPrx, EXPORT_FIELDS[i][0])) {
          exportFile.addTextItem (EXPORT_FIELDS[i][1]);
        }
      }
      // Ends the header line, which is written only when exportColumnDescriptions is "1".
      exportFile.nextLine();
    }    
    
    // ------------------------------------------------------------------------------------------
    
    PerformanceData perfData = cacheItem.getPerformanceData();
    // Read once and used for each row to decide whether the agent name column gets a value or an
    // empty cell.
    boolean clusterDataCollection = perfData.isClusterDataCollection();
    
    // recList is indexed by data record index, the same index that later appears as the URL Index
    // column.
    PerformanceDataRecord[] recList = perfData.getPerformanceDataRecord();
    
    // create an all error list
    FailureInfoList exportList = new FailureInfoList (key);
    
    // fill from cache item
    
    // single data record only
    if ((dataRecordIndex >= 0) && (! selectAll)) {
      // Only the chosen record's failures are collected; dataRecordIndex must be a valid index
      // into recList here.
      PerformanceDataRecord rec = recList [dataRecordIndex];
      PerformanceDataRecordFailureInfo [] fList = rec.getFailureInfo();

      // The record's own index is passed so each list item can later report which record it came
      // from.
      exportList.add (dataRecordIndex, rec, fList, clusterDataCollection);
    }
    
    // all data records
    else {
      for (int i=0; i<recList.length; i++) {
        PerformanceDataRecord rec = recList [i];
        PerformanceDataRecordFailureInfo [] fList = rec.getFailureInfo();
        
        // Every record adds its failure infos, each tagged with the record's index i.
        exportList.add (i, rec, fList, clusterDataCollection);
      }
    }
    
    // ------------------------------------------------------------------------------------------
    
    // all records ready -> write to export file
    FailureInfoListItem[] list = exportList.getItemList();
    
    // Counts the rows written, so exportSequentialNr is 1 for the first error row, 2 for the
    // second and so on, independent of the record and error indexes.
    int snapNr = 0;
    for (int i=0; i<list.length; i++) {
      
      // Index of the record this failure belongs to; it drives the page number, page name and URL
      // index columns.
      int dataRecordIndex2 = list [i].getDataRecordIndex();
      // Position of this failure within its record's failure list, zero based.
      int errorIndex = list [i].getFailureInfoIndex();
      PerformanceDataRecord dataRecord = list [i].getDataRecord();
      PerformanceData perfDataObject = dataRecord.getPerformanceDataObject();
      PerformanceDataRecordFailureInfo failureInfo = list [i].getFailureInfo();
      
      // When this is null, every column that reads it writes "---" instead, keeping the number of
      // cells equal to the header line.
      HttpTestURL failedUrl = dataRecord.getFailedUrl (failureInfo);  // can be null
      
      // Incremented before the check, so numbering is the same whether or not this column is
      // exported.
      snapNr ++;
      if (isParameter (exportPrx, "exportSequentialNr")) {
        exportFile.addIntItem (snapNr);
      }
      
      if (isParameter (exportPrx, "exportTimeOffset")) {
        // Milliseconds from the test's start date to the failure; a failure 1500 ms after start
        // gives 1500.
        long offset = failureInfo.getFailureDate().getTime() - perfDataObject.getStartDate();
        exportFile.addIntItem ((int)offset);
      }
      if (isParameter (exportPrx, "exportErrorDate")) {
        // Formatted with ZoneTime.dateToShortString, passing false as its second argument.
        exportFile.addTextItem (ZoneTime.dateToShortString (failureInfo.getFailureDate(), false));
      }
      
      if (isParameter (exportPrx, "exportPageNr")) {
        // Page number of the record the failure belongs to, looked up by record index.
        exportFile.addIntItem (perfDataObject.getPageNumber (dataRecordIndex2));
      }
      if (isParameter (exportPrx, "exportPageName")) {
        exportFile.addTextItem (perfDataObject.getPageInfoTextOfUrl(dataRecordIndex2));
      }
      if (isParameter (exportPrx, "exportUrlIndex")) {
        exportFile.addIntItem (dataRecordIndex2);
      }
      if (isParameter (exportPrx, "exportErrorIndex")) {
        // Written one based: the first failure of a record, index 0, appears as 1.
        exportFile.addIntItem (errorIndex + 1);
      }
      
      if (isParameter (exportPrx, "exportErrorTypeText")) {
        String errorTypeText = "---";
        try {
          // When the failed URL is null this call throws, and the empty catch leaves "---" in the
          // cell.
          errorTypeText = dataRecord.getFailedUrl(failureInfo).getErrorTypeString();
        }
        catch (Exception e) {}
        
        exportFile.addTextItem (errorTypeText);
      }
      
      if (isParameter (exportPrx, "exportStatusType")) {
        // A numeric cell when the URL is present and the text "---" otherwise; the same pattern
        // repeats for status code and execution step.
        if (failedUrl != null) exportFile.addIntItem (failedUrl.getStatusType());
        else exportFile.addTextItem ("---");
      }
      if (isParameter (exportPrx, "exportStatusTypeText")) {
        // The text columns pass the same numeric values as the columns beside them through the
        // static HttpTestURL converters.
        exportFile.addTextItem ((failedUrl != null) ? HttpTestURL.statusTypeToString (failedUrl.getStatusType()) : "---");
      }
            
      if (isParameter (exportPrx, "exportHttpStatusCode")) {
        if (failedUrl != null) exportFile.addIntItem (failedUrl.getStatus());
        else exportFile.addTextItem ("---");
      }
      if (isParameter (exportPrx, "exportHttpStatusCodeText")) {
        exportFile.addTextItem ((failedUrl != null) ? HttpTestURL.httpStatusToString (failedUrl.getStatus()) : "---");
      }
      
      if (isParameter (exportPrx, "exportUrlExecStep")) {
        if (failedUrl != null) exportFile.addIntItem (failedUrl.getExecutionStep());
        else exportFile.addTextItem ("---");
      }
      if (isParameter (exportPrx, "exportUrlExecStepText")) {
        exportFile.addTextItem ((failedUrl != null) ? HttpTestURL.executionStepToString (failedUrl.getExecutionStep()) : "---");
      }
      
      if (isParameter (exportPrx, "exportUrl")) {
        // Starts from the record's info text and replaces it only when the request header supplies
        // a target path.
        String url = dataRecord.getInfoText(); // default value

        int urlBuilt = 0;
        if (failedUrl != null) {
          HttpRequestHeader header = dataRecord.getFailedUrl(failureInfo).getRequestHeaderObject();
          // Needs both a header and a target path; otherwise the info text stays as the cell
          // value.
          if ((header != null) && (header.getTargetPath() != null)) {
            StringBuffer urlBuffer = new StringBuffer (128);
            urlBuffer.append (header.getHttpRequestMethod()+" ");
            urlBuffer.append ("http");
            if (header.useSSL()) {
              urlBuffer.append ("s");
            }
            urlBuffer.append ("://");
            urlBuffer.append (header.getTargetHost());
            urlBuffer.append (":");
            urlBuffer.append (header.getTargetPort());
            urlBuffer.append (header.getTargetPath());
            
            url = urlBuffer.toString();
            urlBuilt = 1;
          }
        }
        
        // Always writes exactly one cell, either the built address or the info text.
        exportFile.addTextItem (url);
      }
      
      if (isParameter (exportPrx, "exportClusterExecAgentName")) {
        // The agent description is written only for cluster collections; otherwise an empty cell
        // keeps the row aligned with the header.
        if (clusterDataCollection) {
          exportFile.addTextItem (failureInfo.getExecAgentDescription());
        }
        else {
          exportFile.addTextItem ("");
        }
      }
      
      // next record
      exportFile.nextLine();
    }
    
    // ------------------------------------------------------------------------------------------
    
    exportFile.putToWebAdminHashtable();
    
    // export to project (CSV)
    if (exportTarget == 0) {
      // Targets 0 and 3 store into the project: a DirectoryNavigatorStoreContext pairs the
      // proposed file name with the display weblet address, then the directory navigator popup
      // opens with action=storeNewFile.
      String filenameB64 = Base64Encoder.encodeForCGI(exportOptionFilename);
      
      // exportSourceType=3 is passed unchanged in all six target branches.
      String src = "/syteto/webadmininterface/ExportDataFileDisplayWeblet"+"?filenameB64="+filenameB64+
                   "&exportSourceType="+3+
                   "&exportTarget="+exportTarget;
      
      // The ".csv" suffix is what sets this branch apart from target 3, which uses ".html" with
      // the same address.
      DirectoryNavigatorStoreContext context = new DirectoryNavigatorStoreContext (exportOptionFilename+".csv", src);
      
      String query = "?action=storeNewFile&context="+context.getObjectString();
      
      // The popup path is relative, unlike replaceLocation and popupDownload, which build an
      // absolute address.
      popupWindowDirectoryNavigator (req, resp, query);
    }
    
    // 1 download window
    if (exportTarget == 1) {
      // Targets 1 and 4 open a small popup on the display weblet with a window title; both use
      // popupDownload and its DownloadCSVFile window name.
      String filenameB64 = Base64Encoder.encodeForCGI(exportOptionFilename);
      String windowTitleB64 = Base64Encoder.encodeForCGI("Download Error-Snapshots (CSV Format)");
      String src = "/syteto/webadmininterface/ExportDataFileDisplayWeblet"+"?filenameB64="+filenameB64+
                   "&exportSourceType="+3+
                   "&exportTarget="+exportTarget+"&windowTitleB64="+windowTitleB64;
      
      popupDownload (req, resp, src);
    }
    
    // redirect to new browser window with content
    if (exportTarget == 2) {
      String filenameB64 = Base64Encoder.encodeForCGI(exportOptionFilename);
      // Passes the address of this page with its current key, selectAll and dataRecordIndex,
      // encoded like the filename, along with the file to show.
      String backUrlB64 = Base64Encoder.encodeForCGI(req.getRequest()+"?key="+key+"&selectAll="+selectAll+"&dataRecordIndex="+dataRecordIndex);
      
      String windowTitleB64 = Base64Encoder.encodeForCGI("Display Error-Snapshots (Plain CSV Text)");
      
      String src = "/syteto/webadmininterface/ExportDataFileDisplayWeblet"+"?filenameB64="+filenameB64+
                   "&exportSourceType="+3+
                   "&exportTarget="+exportTarget+"&backUrlB64="+backUrlB64+"&windowTitleB64="+windowTitleB64;
      
      // Targets 2 and 5 replace the current page instead of opening a new window.
      replaceLocation (req, resp, src);
    }
    
    // export to project (HTML)
    if (exportTarget == 3) {
      // Same as target 0, except the proposed file name ends in ".html".
      String filenameB64 = Base64Encoder.encodeForCGI(exportOptionFilename);
      
      String src = "/syteto/webadmininterface/ExportDataFileDisplayWeblet"+"?filenameB64="+filenameB64+
                   "&exportSourceType="+3+
                   "&exportTarget="+exportTarget;
      
      DirectoryNavigatorStoreContext context = new DirectoryNavigatorStoreContext (exportOptionFilename+".html", src);
      
      String query = "?action=storeNewFile&context="+context.getObjectString();
      
      popupWindowDirectoryNavigator (req, resp, query);
    }
    
    // 1 download window
    if (exportTarget == 4) {
      String filenameB64 = Base64Encoder.encodeForCGI(exportOptionFilename);
      String windowTitleB64 = Base64Encoder.encodeForCGI("Export Error-Snapshots (HTML Table)");
      
      String src = "/syteto/webadmininterface/ExportDataFileDisplayWeblet"+"?filenameB64="+filenameB64+
                   "&exportSourceType="+3+
                   "&exportTarget="+exportTarget+"&windowTitleB64="+windowTitleB64;
      
      popupDownload (req, resp, src);
    }
    
    // redirect to new browser window with content (HTML table)
    if (exportTarget == 5) {
      // The default target; it works like target 2 apart from the window title and the target
      // number passed on.
      String filenameB64 = Base64Encoder.encodeForCGI(exportOptionFilename);
      String backUrlB64 = Base64Encoder.encodeForCGI(req.getRequest()+"?key="+key+"&selectAll="+selectAll+"&dataRecordIndex="+dataRecordIndex);
      
      String windowTitleB64 = Base64Encoder.encodeForCGI("Display Error-Snapshots (HTML Table)");
      
      String src = "/syteto/webadmininterface/ExportDataFileDisplayWeblet"+"?filenameB64="+filenameB64+
                   "&exportSourceType="+3+
                   "&exportTarget="+exportTarget+"&backUrlB64="+backUrlB64+"&windowTitleB64="+windowTitleB64;
      
      replaceLocation (req, resp, src);
    }
  }
  
  // ------------------------------------------------------------------------------------------------
  // HTML header and footer
  // ------------------------------------------------------------------------------------------------
  
  private void htmlHeader(HttpRequest req, HttpResponse resp, String key, boolean selectAll, int dataRecordIndex)
  throws IOException
  {
    // The title suffix follows the same rule as the export selection: selectAll false with
    // dataRecordIndex 3 gives " / URL [3]", anything else gives " / All".
    String headerInfo = " / All";
    if ((! selectAll) && (dataRecordIndex >= 0)) {
      headerInfo = " / URL ["+dataRecordIndex+"]";
    }
    
    // ----------------------------------------------
    
    resp.println("<HTML>");
    resp.println("<HEAD>");
    resp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    resp.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    // The same text is repeated as the visible page heading further down.
    resp.println("<TITLE>PRX: Export Error-Snapshots"+headerInfo+"</TITLE>");
    resp.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    
    resp.println("</HEAD>");
    
    // SssiGetHtmlBody supplies the BODY tag with the given link colours; htmlFooter closes it.
    resp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req));
    
    resp.println("<script type=\"text/javascript\">");
    resp.println("<!--");
    // Brings this window to the front on every load, including the reload after an export submit.
    resp.println("window.focus();");
    resp.println("function PopupWindowAboutProxySniffer() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    resp.println("}");
    
    resp.println("function PopupHelp() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestExportError.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    resp.println("}");
    
    resp.println("function PopupNotImplemented() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    resp.println("}");
    
    resp.println("");
    
    resp.println("function PopupWindowClose() {");
    // Returns focus to the opening window, if it is still open, before closing this one.
    resp.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    resp.println("window.close();");
    resp.println("return false;");
    resp.println("}");
    
    // ----------------------
    resp.println("// -->");
    resp.println("</script>");
                                      
    // ----------------------
    
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    
    resp.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Export Error-Snapshots"+headerInfo+"</SPAN></TD>");
    resp.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    resp.println("<TR>");
    
    resp.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    
    // The Reset link reloads this weblet with action=setDefaults and the current key, selectAll
    // and dataRecordIndex, so the same result stays selected after the reset.
    resp.println("<TD ALIGN=CENTER><A HREF=\""+req.getRequest()+
        "?action=setDefaults&key="+htmlAttr(key)+"&selectAll="+selectAll+"&dataRecordIndex="+dataRecordIndex+
        "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Reset\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    
    resp.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    
    resp.println("</TR>");
    
    resp.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    
    resp.println("<TR>");
    
    resp.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>"); // extra space
    
    resp.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Reset</SPAN></TD>");
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    resp.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    
    resp.println("</TR>"); // last
    resp.println("</TABLE>");
    
    resp.println("</TD>");
    resp.println("</TR></TABLE>");
    
    resp.println("<HR SIZE=1>");
    resp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
  }
  
  // --------------------------------------------------------

  private void htmlFooter(HttpResponse resp) {
    resp.println("</BODY>");
    resp.println("</HTML>");
  }
  
  // ------------------------------------------------------------------------------------------------
  // HTML attribute helpers
  // ------------------------------------------------------------------------------------------------
    
  private String checked(boolean in) {
    // Returns the fragment with a leading space so it can be appended straight after the VALUE
    // attribute.
    if (! in) return "";
    return " CHECKED";
  }
  
  /**
   * Same as checked, but for OPTION tags in the select lists.
   */
  private String selected(boolean in) {
    if (! in) return "";
    return " SELECTED";
  }
  
  /**
   * Escapes the five characters that can end or change a quoted HTML attribute; a"b becomes
   * a&quot;b. A null input returns null, which string concatenation prints as "null".
   */
  private static String htmlAttr(String in) {
    if (in == null) return null;
    StringBuffer sb = new StringBuffer (in.length() + 16);
    for (int i=0; i<in.length(); i++) {
      char c = in.charAt(i);
      switch (c) {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }
    
  // --------------------------------------------------------

  private boolean isParameter (String[][] exportPrx, String field) {
    // Searches by field name with case ignored; it returns true only when the stored value is "1",
    // so any other value means the column is skipped.
    for (int i=0; i<exportPrx.length; i++) {
      if (exportPrx[i][0].equalsIgnoreCase(field)) return exportPrx[i][1].equalsIgnoreCase("1");
    }
    
    // Reached for names that are not in exportPrx, that is, names not listed in EXPORT_FIELDS.
    return false;
  }
  
  // --------------------------------------------------------------------------------------------------------------------------------
  // Local helper methods
  // --------------------------------------------------------------------------------------------------------------------------------
    
  private static void replaceLocation (HttpRequest req, HttpResponse resp, String src) {
    // Builds an absolute address from the request protocol and the Host header, then calls
    // location.replace, which swaps the current page without adding a browser history entry.
    String host = req.getHeaderField("host");
    
    src = req.getProtocol()+"://"+host+src;
    
    resp.println ("<script LANGUAGE=\"JavaScript\">");
    resp.println ("<!-- ");
    resp.println ("location.replace(\""+src+"\");");
    resp.println ("--> ");
    resp.println ("</script>");
  }
  
  // --------------------------------------------------------
  
  private static void popupDownload (HttpRequest req, HttpResponse resp, String src) {
    // Opens a 20 by 20 pixel window named DownloadCSVFile; a second export with the same name
    // targets that same window.
    String host = req.getHeaderField("host");

    src = req.getProtocol()+"://"+host+src;
    resp.println ("<script type=\"text/javascript\">");
    resp.println ("<!-- ");
    resp.println ("f = window.open(\""+src+"\", \"DownloadCSVFile\", \"width=20,height=20\");");
    resp.println ("// -->");
    resp.println ("</script>");
  }

  // --------------------------------------------------------
  
  private static void popupWindowDirectoryNavigator(HttpRequest req, HttpResponse resp, String params) {
    resp.println("<script type=\"text/javascript\">");
    resp.println("<!-- ");
    // params is appended directly to the navigator path, so it must begin with "?".
    resp.println("f = window.open(\""+"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet"+params+"\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    resp.println("// -->");
    resp.println("</script>");
  }

  
}
