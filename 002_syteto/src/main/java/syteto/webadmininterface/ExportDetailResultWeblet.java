/*
 * Renders the admin page for exporting one cached load test result and, on submit, builds that
 * export as CSV or HTML data. execute looks the result up by the "key" parameter and picks the
 * export type from the request, then from WebAdminHashtable, then the pages default. It may clear
 * the stored settings or run doExportAction, and then it draws the form. The three column tables
 * drive both the checkbox tables and the export: a column's position sets its form cell, its
 * header text and its place in every data line. Choices persist in WebAdminHashtable under keys
 * prefixed "ExportDetailResultWeblet.", so a later visit redraws them.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.DataExportFile;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Encoder;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataSnapshot;
import syteto.utils.ZoneTime;

import java.io.IOException;

/**
 * One execute call serves one request. The exportType field is set early in execute and read later
 * in the same call to decide which radio button is drawn as checked.
 */
public class ExportDetailResultWeblet implements HttpdWebletInterface {

  /**
   * These three values are written as the radio button VALUEs, read back as the "exportType"
   * parameter, stored in WebAdminHashtable and compared in the doExportAction switch, so all four
   * places must stay in step.
   */
  private static final int EXPORT_TYPE_PAGES = 1;
  private static final int EXPORT_TYPE_URLS = 2;
  private static final int EXPORT_TYPE_SAMPLING = 3;
  /**
   * Holds the export type chosen for the current request. It starts at pages, and execute
   * overwrites it before any radio button is drawn.
   */
  private int exportType = EXPORT_TYPE_PAGES;

  // each entry: parameter name, column description, default setting
  // default setting 0/1 = unchecked/checked, X = mandatory field (always exported)
  //
  private static String [][] PAGE_EXPORTS = {
                                            {"exportPageColumnDescriptions", "Formatting: Include Column Descriptions", "1"},
                                            {"exportPageNr", "Page Nr.", "X"},
                                            {"exportPageDescription", "Page Description", "1"},
                                            {"exportPageUsersThinkTime", "User's Think Time (Seconds)", "0"},
                                            {"exportPageSize", "Page Size (Bytes)", "0"},
                                            {"exportPagePassedCalls", "Passed Calls", "1"},
                                            {"exportPageFailedCalls", "Failed Calls", "1"},
                                            {"exportPageAvResponseTime", "Average Response Time (Seconds)", "1"},
                                            {"exportPage90percResponseTime", "90% Percentile Response Time (Seconds)", "0"},
                                            {"exportPageMinResponseTime", "Min. Response Time (Seconds)", "0"},
                                            {"exportPageMaxResponseTime", "Max. Response Time (Seconds)", "0"}
                                            };

  /**
   * Same layout as PAGE_EXPORTS. Here the URL number is the only mandatory column, and the page
   * number is optional. With 17 entries, the form table ends on an odd cell and gets padded.
   */
  private static String [][] URL_EXPORTS = {
                                           {"exportUrlColumnDescriptions", "Formatting: Include Column Descriptions", "1"},
                                           {"exportUrlPageNr", "Page Nr.", "0"},
                                           {"exportUrlPageDescription", "Page Description", "1"},
                                           {"exportUrlNr", "URL Nr.", "X"},
                                           {"exportUrlPassedCalls", "Passed Calls", "1"},
                                           {"exportUrlFailedCalls", "Failed Calls", "1"},
                                           {"exportUrlAvResponseTime", "Average Response Time (Milliseconds)", "1"},
                                           {"exportUrl90percResponseTime", "90% Percentile Response Time (Milliseconds)", "0"},
                                           {"exportUrlMinResponseTime", "Min. Response Time (Milliseconds)", "0"},
                                           {"exportUrlMaxResponseTime", "Max. Response Time (Milliseconds)", "0"},
                                           {"exportUrlNetworkConnectTime", "Network Connect Time (Milliseconds)", "0"},
                                           {"exportUrlRequestTransmitTime", "Request Transmit Time (Milliseconds)", "0"},
                                           {"exportUrlResponseHeaderWaitTime", "Response Header Wait Time (Milliseconds)", "0"},
                                           {"exportUrlResponseHeaderReceiveTime", "Response Header Receive Time (Milliseconds)", "0"},
                                           {"exportUrlResponseContentReceiveTime", "Response Content Receive Time (Milliseconds)", "0"},
                                           {"exportUrlAverageSize", "Average Size (Bytes) ", "1"},
                                           {"exportUrlCall", "URL Call", "1"}
                                           };

  /**
   * The absolute time header is built once, when the class is initialised, from
   * ZoneTime.getDefaultTimeZone(). Only the relative time offset is mandatory. With 12 entries,
   * the checkbox table fills its last row with no padding.
   */
  private static String [][] SAMPLING_EXPORTS = {
                                               {"exportSamplingColumnDescriptions", "Formatting: Include Column Descriptions", "1"},
                                               {"exportSamplingAbsoluteTime", "Absolute Time (" + ZoneTime.getDefaultTimeZone() + ")", "0"},
                                               {"exportSamplingRelativeTime", "Time Offset (Milliseconds)", "X"},
                                               {"exportSamplingConcurrentUsers", "Concurrent Users", "1"},
                                               {"exportSamplingAverageSessionTime", "Average Session Time (Seconds)", "1"},
                                               {"exportSamplingWebTransactionRate", "Web Transaction Rate (URL Calls per Second)", "1"},
                                               {"exportSamplingAverageNetworkConnectTime", "Average Network Connect Time (Milliseconds)", "1"},
                                               {"exportSamplingTotalNetworkThroughput", "Total Network Throughput (Mbit per Second)", "1"},
                                               {"exportSamplingSessionFailures", "Session Failures", "1"},
                                               {"exportSamplingCompletedLoopsPerMinute", "Completed Loops (per Minute)", "1"},
                                               {"exportSamplingTotalPassedLoops", "Total Passed Loops", "0"},
                                               {"exportSamplingTotalFailedLoops", "Total Failed Loops", "0"}
                                               };

  /**
   * Draws the whole page. Any export runs before the form is drawn, so the settings it stores in
   * WebAdminHashtable are the ones the redrawn form shows. Any popup or redirect script it writes
   * appears above the form in the same response.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {

    // The key selects a cached result. It is echoed back in a hidden field and in the reset and
    // back URLs so that every follow-up request reaches the same result.
    String loadtestResultKey = request.getParameter("key");

    // html header:
    htmlHeader(request, response, loadtestResultKey);

    // get load test result detail data:
    AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(loadtestResultKey);
    // A missing cache entry ends the page early with a closed body and no form, so no export can
    // be started for it.
    if (item == null) {
      response.println("[no loadtest result details]");
      htmlFooter(response);
      return;
    }
    // The same PerformanceData object feeds the sampling row decision, the default filename and
    // the export itself.
    PerformanceData performanceData = item.getPerformanceData();

    // get resource data:
    performanceData.getOsDataCollections();

    // The action parameter has three meanings here: "setDefaults" from the reset link, "export"
    // from the hidden field in the form, and anything else, such as a first visit, which only
    // draws the form.
    String action = request.getParameterString("action");

    // A value of -1 is treated as "not given". In that case the last stored choice is used, and if
    // there is none, pages is used. For example, a fresh visit after a URL export redraws with the
    // URL radio button checked.
    exportType = request.getParameterAsInt("exportType");
    if (exportType == -1) {
      // This key is written only by doExportAction, so the remembered type is the one last
      // exported, not just the one last clicked.
      exportType = WebAdminHashtable.getInt("ExportDetailResultWeblet.exportType", -1);
      if (exportType == -1) {
        exportType = EXPORT_TYPE_PAGES;
      }
    }

    // setDefaults resets the field to pages even when the request named another type, and it
    // removes the stored keys, so the tables drawn below fall back to the column defaults.
    if (action.equalsIgnoreCase("setDefaults")) {
      setDefaults();
    }
    // The export runs only when the key reports SSL enabled. Otherwise the form is still drawn,
    // and further down it shows the free edition note beside the submit button.
    if (action.equalsIgnoreCase("export") && ProxySnifferSettings.key.isSslEnabled()) {
      doExportAction(request, response, loadtestResultKey, performanceData);
    }

    // The outer table has two cells: the directory tree iframe on the left and the export form on
    // the right.
    response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=8><TR>");
    response.println("<TD VALIGN=TOP>");

    // The iframe is named PopupStoreDataIframe, which lets other pages target it by name.
    response.println("<IFRAME SRC=\"/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet"
                    + "\" WIDTH=\"220\" HEIGHT=\"100%\""
                    + " SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupStoreDataIframe\""
                    + "></IFRAME>");
    response.println("</TD>");

    response.println("<TD VALIGN=TOP>");
    // The form posts back to this weblet's own request path, escaped for the attribute, so a
    // submit re-enters execute with action=export.
    response.println("<FORM style=\"display: inline\" ACTION=\"" + htmlAttributeEncode(request.getRequest()) + "\" METHOD=\"POST\">");

    // Both hidden fields are sent on every submit, so export always runs against the same cached
    // result.
    response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"export\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\"" + htmlAttributeEncode(loadtestResultKey) + "\">");

    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
    response.println("<TR>");
    response.println("<TD NOWRAP VALIGN=TOP>");
    // export type radio button:
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
    // Only the radio button matching the resolved exportType gets CHECKED. Because all three share
    // the name "exportType", the browser submits only the selected value.
    response.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\"" + EXPORT_TYPE_PAGES + "\"" + checked(exportType == EXPORT_TYPE_PAGES) + "></TD>"); // RADIO
    response.println("<TD NOWRAP>Export Page Data:</TD>");
    response.println("</TR></TABLE>");
    response.println("</TD>");
    response.println("<TD NOWRAP VALIGN=TOP>");
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
    // Writes the page checkboxes as rows into the nested table that has just been opened. That
    // table is closed right after the call.
    exportPageDetailsSelectionTable(request, response);
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR>");

    // A spacer image row spans both columns and separates the page block from the URL block.
    response.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=700 HEIGHT=8></TD></TR>");

    response.println("<TR>");
    // --- url detail exports:
    response.println("<TD NOWRAP VALIGN=TOP>");
    // export type radio button:
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
    response.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\"" + EXPORT_TYPE_URLS + "\"" + checked(exportType == EXPORT_TYPE_URLS) + "></TD>"); // RADIO
    response.println("<TD NOWRAP>Export URL Data:</TD>");
    response.println("</TR></TABLE>");
    response.println("</TD>");
    response.println("<TD NOWRAP VALIGN=TOP>");
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
    exportUrlDetailsSelectionTable(request, response);
    response.println("</TABLE>");
    response.println("</TD>");

    // For a cluster data collection, the sampling block is left out. The closing row tag below
    // then ends the URL row instead of the sampling row, so the table stays balanced either way.
    if (!performanceData.isClusterDataCollection()) {
      response.println("</TR>");

      response.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

      response.println("<TR>");
      // --- sampling exports:
      response.println("<TD NOWRAP VALIGN=TOP>");
      // export type radio button:
      response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
      response.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\"" + EXPORT_TYPE_SAMPLING + "\"" + checked(exportType == EXPORT_TYPE_SAMPLING) + "></TD>"); // RADIO
      response.println("<TD NOWRAP>Export Sampling Data:</TD>");
      response.println("</TR></TABLE>");
      response.println("</TD>");
      response.println("<TD NOWRAP VALIGN=TOP>");
      response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
      exportSamplingSelectionTable(request, response);
      response.println("</TABLE>");
      response.println("</TD>");
    }

    // This closes the sampling row, or the URL row when the sampling block was skipped.
    response.println("</TR>");

    response.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

    // --- export options:
    response.println("<TR>");
    response.println("<TD NOWRAP VALIGN=TOP>");
    // export options table
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
    response.println("<TD NOWRAP>&nbsp;Export Options:</TD>");
    response.println("</TR></TABLE>");
    response.println("</TD>");
    response.println("<TD NOWRAP VALIGN=TOP>");
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
    // Draws the separator, decimal point, comment character, target and filename selectors, each
    // preset from WebAdminHashtable or from its default.
    exportOptionsSelectionTable(request, response, performanceData);
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR>");

    // submit button:
    String optionNote = "&nbsp;";
    // The note uses the same isSslEnabled check that guards the export, so the button still
    // submits, but without SSL nothing is exported.
    if (!ProxySnifferSettings.key.isSslEnabled()) {
      optionNote = "&nbsp;<FONT COLOR=\"RED\">Free Edition: data export not supported</FONT>";
    }
    // The submit button shares a row with the option note, which is either a non-breaking space or
    // the red free edition message.
    response.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Export\"></TD><TD NOWRAP>" + optionNote + "</TD></TR>");

    response.println("</TABLE>");
    response.println("</FORM>");
    response.println("</TD>");
    response.println("</TR></TABLE>");

    // html footer:
    htmlFooter(response);

  } // execute()

  /**
   * Writes the page checkboxes two per row. An even index opens a row, an odd index adds a spacer
   * cell and then closes the row. Stored values win over the column defaults, and mandatory
   * columns are drawn checked and disabled.
   */
  private void exportPageDetailsSelectionTable(HttpRequest request, HttpResponse response) {

    // display page export checkboxes:
    String [][] exportList = PAGE_EXPORTS;

    for (int i=0; i<exportList.length; i++) {

      // The "X" marks a mandatory column. Browsers do not submit disabled inputs, which is why
      // doExportAction sets these columns to "1" itself instead of reading them from the request.
      if ( exportList[i][2].equalsIgnoreCase("x") ) {
        // possible row break:
        if (i%2 == 0) {
          response.println("<TR>");
        } else {
          response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        }
        // This checkbox keeps CHECKED DISABLED regardless of any stored value, so the user can
        // never turn the column off.
        response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + exportList[i][0] + "\" VALUE=\"1\" CHECKED DISABLED></TD>");
        response.println("<TD NOWRAP WIDTH=270>" + exportList[i][1] + "</TD>");
        if (i%2 == 1) {
          response.println("</TR>");
        }
      // not mandatory:
      } else {

        // restore checkbox boolean status stored in hashtable
        boolean isChecked = exportList[i][2].equalsIgnoreCase("1");  // default setting
        // The stored value, if present, overrides the default. For example, "exportPageSize"
        // defaults to "0", but after an export with that box ticked the stored "1" redraws it as
        // checked.
        String valueString = WebAdminHashtable.getString("ExportDetailResultWeblet." + exportList[i][0], null);
        if (valueString != null) {     // checkbox value stored in hashtable
          // Any stored string other than "1" (case ignored), including whatever doExportAction
          // stored for an unticked box, shows the box unchecked.
          isChecked = valueString.equalsIgnoreCase("1");
        }

        // possible row break:
        if (i%2 == 0) {
          // Index parity decides row breaks across mandatory and optional entries alike. Both
          // branches must keep the same open and close pattern, or the rows become misaligned.
          response.println("<TR>");
        } else {
          response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        }
        response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + exportList[i][0] + "\" VALUE=\"1\"" + checked(isChecked) + "></TD>");
        response.println("<TD NOWRAP WIDTH=270>" + exportList[i][1] + "</TD>");
        if (i%2 == 1) {
          response.println("</TR>");
        }

      }
    }

    // An odd number of entries leaves the last row open after its left cell. For example,
    // PAGE_EXPORTS has 11 entries, so index 10 opens a row that only these three padding cells and
    // the closing tag complete.
    if (exportList.length%2 == 1) {
      response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;</TD>");
      response.println("<TD NOWRAP WIDTH=270>&nbsp;</TD>");
      response.println("</TR>");
    }

  } // exportPageDetailsSelectionTable()

  /**
   * Same two-per-row layout and stored-value override as the page table, driven by URL_EXPORTS.
   * With 17 entries, it also ends with the padding cells.
   */
  private void exportUrlDetailsSelectionTable(HttpRequest request, HttpResponse response) {

    // display url export checkboxes:
    String [][] exportList = URL_EXPORTS;

    for (int i=0; i<exportList.length; i++) {

      // Only "exportUrlNr" carries the mandatory marker, so it is the one checkbox drawn disabled
      // in this table.
      if ( exportList[i][2].equalsIgnoreCase("x") ) {
        // possible row break:
        if (i%2 == 0) {
          response.println("<TR>");
        } else {
          response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        }
        response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + exportList[i][0] + "\" VALUE=\"1\" CHECKED DISABLED></TD>");
        response.println("<TD NOWRAP WIDTH=270>" + exportList[i][1] + "</TD>");
        if (i%2 == 1) {
          response.println("</TR>");
        }
      // not mandatory:
      } else {

        // restore checkbox boolean status stored in hashtable
        boolean isChecked = exportList[i][2].equalsIgnoreCase("1");  // default setting
        String valueString = WebAdminHashtable.getString("ExportDetailResultWeblet." + exportList[i][0], null);
        if (valueString != null) {     // checkbox value stored in hashtable
          isChecked = valueString.equalsIgnoreCase("1");
        }

        // possible row break:
        if (i%2 == 0) {
          response.println("<TR>");
        } else {
          response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        }
        response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + exportList[i][0] + "\" VALUE=\"1\"" + checked(isChecked) + "></TD>");
        response.println("<TD NOWRAP WIDTH=270>" + exportList[i][1] + "</TD>");
        if (i%2 == 1) {
          response.println("</TR>");
        }

      }
    }

    // URL_EXPORTS has 17 entries, so index 16 ("exportUrlCall") opens the last row, and this
    // padding closes it.
    if (exportList.length%2 == 1) {
      response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;</TD>");
      response.println("<TD NOWRAP WIDTH=270>&nbsp;</TD>");
      response.println("</TR>");
    }

  } // exportUrlDetailsSelectionTable()

  /**
   * Same two-per-row layout driven by SAMPLING_EXPORTS. Its 12 entries end on an odd index, so the
   * padding block below is skipped.
   */
  private void exportSamplingSelectionTable(HttpRequest request, HttpResponse response) {

    // display sampling export checkboxes:
    String [][] exportList = SAMPLING_EXPORTS;

    for (int i=0; i<exportList.length; i++) {

      // Here "exportSamplingRelativeTime" is the mandatory column, so every sampling line starts
      // with the time offset unless the absolute time is also chosen.
      if ( exportList[i][2].equalsIgnoreCase("x") ) {     // mandatory
        // possible row break:
        if (i%2 == 0) {
          response.println("<TR>");
        } else {
          response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        }
        response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + exportList[i][0] + "\" VALUE=\"1\" CHECKED DISABLED></TD>");
        response.println("<TD NOWRAP WIDTH=270>" + exportList[i][1] + "</TD>");
        if (i%2 == 1) {
          response.println("</TR>");
        }

      } else {      // not mandatory

        // restore checkbox boolean status stored in hashtable
        boolean isChecked = exportList[i][2].equalsIgnoreCase("1");  // default setting
        String valueString = WebAdminHashtable.getString("ExportDetailResultWeblet." + exportList[i][0], null);
        if (valueString != null) {     // checkbox value stored in hashtable
          isChecked = valueString.equalsIgnoreCase("1");
        }

        // possible row break:
        if (i%2 == 0) {
          response.println("<TR>");
        } else {
          response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        }
        response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + exportList[i][0] + "\" VALUE=\"1\"" + checked(isChecked) + "></TD>");
        response.println("<TD NOWRAP WIDTH=270>" + exportList[i][1] + "</TD>");
        if (i%2 == 1) {
          response.println("</TR>");
        }

      }
    }

    if (exportList.length%2 == 1) {
      response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;</TD>");
      response.println("<TD NOWRAP WIDTH=270>&nbsp;</TD>");
      response.println("</TR>");
    }

  } // exportSamplingSelectionTable()

  /**
   * Writes the five export option rows. Each selector is preset from WebAdminHashtable when a
   * value is stored there and from a built-in default otherwise. The option VALUEs are what
   * doExportAction parses back and stores.
   */
  private void exportOptionsSelectionTable(HttpRequest request, HttpResponse response, PerformanceData performanceData) {

    // field separator:
    char fieldSeparatorChar = ';';  // default
    // The character 'a' is used as a "not stored" sentinel. None of the offered separators is 'a',
    // so any stored value replaces the semicolon default.
    char tmpChar = WebAdminHashtable.getChar("ExportDetailResultWeblet.exportOptionFieldSeperator", 'a');
    if (tmpChar != 'a') {
      fieldSeparatorChar = tmpChar;
    }
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;CSV Field Separator&nbsp;</TD>");
    response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionFieldSeperator\" SIZE=1>");
    // Each VALUE is the decimal character code, because doExportAction reads it with
    // getParameterAsInt and casts it to char. Here 9, 44 and 59 map back to tab, comma and
    // semicolon.
    response.println("<OPTION class=\"smallFormText\" VALUE=\"9\"" + selected(fieldSeparatorChar == '\t') + ">&#060;TAB&#062;</OPTION>");
    response.println("<OPTION class=\"smallFormText\" VALUE=\"44\"" + selected(fieldSeparatorChar == ',') + ">, (comma)</OPTION>");
    response.println("<OPTION class=\"smallFormText\" VALUE=\"59\"" + selected(fieldSeparatorChar == ';') + ">; (semi-colon)</OPTION>");
                                        //VALUE must be a decimal number of the character
    response.println("</SELECT></TD>");
    response.println("</TR>");

    // decimal point char:
    char decimalPointChar = '.';  // default
    // The same 'a' sentinel is used. The dot default applies until an export has stored a choice.
    tmpChar = WebAdminHashtable.getChar("ExportDetailResultWeblet.exportOptionDecimalPointChar", 'a');
    if (tmpChar != 'a') {
      decimalPointChar = tmpChar;
    }
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;Decimal Point Character&nbsp;</TD>");
    response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionDecimalPointChar\" SIZE=1>");
    response.println("<OPTION class=\"smallFormText\" VALUE=\"46\"" + selected(decimalPointChar == '.') + ">. (dot)</OPTION>");
    response.println("<OPTION class=\"smallFormText\" VALUE=\"44\"" + selected(decimalPointChar == ',') + ">, (comma)</OPTION>");
                                        //VALUE must be a decimal number of the character
    response.println("</SELECT></TD>");
    response.println("</TR>");

    // line comment char:
    char lineCommentChar = '!';  // default
    // The stored comment character may be 0 when "(none)" was chosen. Since 0 differs from the
    // sentinel, "(none)" is redrawn as selected.
    tmpChar = WebAdminHashtable.getChar("ExportDetailResultWeblet.exportOptionLineCommentChar", 'a');
    if (tmpChar != 'a') {
      lineCommentChar = tmpChar;
    }
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;Line Comment Character&nbsp;</TD>");
    response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionLineCommentChar\" SIZE=1>");
    response.println("<OPTION class=\"smallFormText\" VALUE=\"33\"" + selected(lineCommentChar == '!') + ">! (exclamation mark)</OPTION>");
    response.println("<OPTION class=\"smallFormText\" VALUE=\"35\"" + selected(lineCommentChar == '#') + "># (number sign)</OPTION>");
    // VALUE 0 turns into the char 0 in doExportAction, which is passed to setCommentChar as the
    // "(none)" choice.
    response.println("<OPTION class=\"smallFormText\" VALUE=\"0\"" + selected(lineCommentChar == 0) + ">(none)</OPTION>");
                                        //VALUE must be a decimal number of the character
    response.println("</SELECT></TD>");
    response.println("</TR>");

    // export data action:
    int exportTarget = 5; // default
    // The target is stored as an int, and -1 means not stored. The default 5 selects the sixth
    // entry of EXPORT_TARGET_STRING, and doExportAction handles it as showing the HTML export in
    // the browser window.
    int tmpInt = WebAdminHashtable.getInt("ExportDetailResultWeblet.exportOptionTarget", -1);
    if (tmpInt != -1) {
      exportTarget = tmpInt;
    }
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;Export Data Action&nbsp;</TD>");
    response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionTarget\" SIZE=1>");
    // display strings:
    for (int y=0; y<ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING.length; y++) {
      // The option VALUE is the array index. doExportAction branches on indexes 0 to 5, so this
      // list and those branches must stay in the same order.
      String value = ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING[y];
      response.println("<OPTION class=\"smallFormText\" VALUE=\"" + y + "\"" + selected(exportTarget == y) + ">" + value + "</OPTION>");
    }
    response.println("</SELECT></TD>");
    response.println("</TR>");

    // filename:
    String filename = WebAdminHashtable.getString("ExportDetailResultWeblet.exportOptionFilename", "");
    // An empty stored filename triggers a default. It is taken first from the result file name cut
    // at its first dot, then from the result info text, and finally from the fixed
    // "export_detail".
    if (filename.length() == 0) {
      // set default
      String tmp = nullToBlank( performanceData.getResultFileName() );
      if (tmp.length() > 0) {
        // The pos > 0 check keeps names that start with a dot whole. For example, "run12.prxres"
        // becomes "run12", while ".prxres" stays as it is.
        int pos = tmp.indexOf(".");
        if (pos > 0) {
          tmp = tmp.substring(0, pos);
        }
      }
      // This fallback also applies when getResultFileName returned null, because nullToBlank
      // turned it into an empty string above.
      if (tmp.length() == 0) {
        tmp = nullToBlank( performanceData.getInfoText() );
      }
      if (tmp.length() == 0) {
        tmp = "export_detail";
      }
      filename = tmp;
    }
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;Export Filename&nbsp;</TD>");
    // The filename is entered without an extension, as the trailing ".csv or .html" text shows.
    // The export appends the extension according to the chosen target.
    response.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=60 MAXLENGTH=256 class=\"smallFormText\" NAME=\"exportOptionFilename\" VALUE=\""+htmlAttributeEncode(filename)+"\">.csv or .html</TD>");
    response.println("</TR>");

  } // exportOptionsSelectionTable()

  /**
   * Reads the submitted form, stores every choice in WebAdminHashtable, builds a DataExportFile
   * for the chosen type, and then writes a script that opens, downloads or shows it. The steps run
   * in that order: settings, header line, data lines, hand-off, target.
   */
  private void doExportAction(HttpRequest request, HttpResponse response, String loadtestResultKey, PerformanceData performanceData) throws Exception {

    // This local variable shadows the field. The switch below uses the submitted value directly,
    // so an unknown value builds a file with no data lines.
    int exportType = request.getParameterAsInt("exportType");
    // Storing the type here is what lets a later plain visit preselect the same radio button.
    WebAdminHashtable.putInt("ExportDetailResultWeblet.exportType", exportType);

    // page exports:
    String [][] pageExportList = new String[PAGE_EXPORTS.length][2];   // field, value
    // Builds name/value pairs in the same order as PAGE_EXPORTS, so index i in both arrays refers
    // to the same column. The header loop below relies on that.
    for (int i=0; i<PAGE_EXPORTS.length; i++) {

      pageExportList[i][0] = PAGE_EXPORTS[i][0];    // field

      // mandatory field
      if (PAGE_EXPORTS[i][2].equalsIgnoreCase("x")) {
        // Mandatory columns are forced to "1" because their disabled checkboxes are never
        // submitted by the browser.
        pageExportList[i][1] = "1";     // value (always set)
      // optional field:
      } else {
        // An unticked checkbox is not sent by the browser. Whatever getParameterString returns for
        // it is stored, and only "1" (case ignored) later counts as selected.
        pageExportList[i][1] = request.getParameterString(PAGE_EXPORTS[i][0]);  // value
      }

      // store value in hashtable:
      WebAdminHashtable.putString("ExportDetailResultWeblet." + PAGE_EXPORTS[i][0], pageExportList[i][1]);
    }

    // url exports:
    String [][] urlExportList = new String[URL_EXPORTS.length][2];   // field, value
    // Stores every URL column choice, even when another export type was chosen, so all three
    // tables keep their ticks across submits.
    for (int i=0; i<URL_EXPORTS.length; i++) {

      urlExportList[i][0] = URL_EXPORTS[i][0];    // field

      // mandatory field
      if (URL_EXPORTS[i][2].equalsIgnoreCase("x")) {
        urlExportList[i][1] = "1";     // value (always set)
      // optional field:
      } else {
        urlExportList[i][1] = request.getParameterString(URL_EXPORTS[i][0]);  // value
      }

      // store value in hashtable:
      WebAdminHashtable.putString("ExportDetailResultWeblet." + URL_EXPORTS[i][0], urlExportList[i][1]);
    }

    // sampling exports:
    String [][] samplingExportList = new String[SAMPLING_EXPORTS.length][2];   // field, value
    // The sampling choices are stored the same way, even when the result is a cluster collection
    // and the sampling table was not drawn.
    for (int i=0; i<SAMPLING_EXPORTS.length; i++) {

      samplingExportList[i][0] = SAMPLING_EXPORTS[i][0];    // field

      // mandatory field
      if (SAMPLING_EXPORTS[i][2].equalsIgnoreCase("x")) {
        samplingExportList[i][1] = "1";     // value (always set)
      // optional field:
      } else {
        samplingExportList[i][1] = request.getParameterString(SAMPLING_EXPORTS[i][0]);  // value
      }

      // store value in hashtable:
      WebAdminHashtable.putString("ExportDetailResultWeblet." + SAMPLING_EXPORTS[i][0], samplingExportList[i][1]);
    }

    // export options:
    // field separator:
    char fieldSeperatorChar = (char)request.getParameterAsInt("exportOptionFieldSeperator");
    // The option's decimal code becomes the separator char. For example, "44" becomes ','. The
    // same char is stored so the selector is redrawn with it.
    WebAdminHashtable.putChar("ExportDetailResultWeblet.exportOptionFieldSeperator", fieldSeperatorChar);
    // decimal point char:
    char decimalPointChar = (char)request.getParameterAsInt("exportOptionDecimalPointChar");
    WebAdminHashtable.putChar("ExportDetailResultWeblet.exportOptionDecimalPointChar", decimalPointChar);
    // line comment char:
    char lineCommentChar = (char)request.getParameterAsInt("exportOptionLineCommentChar");
    WebAdminHashtable.putChar("ExportDetailResultWeblet.exportOptionLineCommentChar", lineCommentChar);
    // export data action:
    int exportTarget = request.getParameterAsInt("exportOptionTarget");
    WebAdminHashtable.putInt("ExportDetailResultWeblet.exportOptionTarget", exportTarget);
    // filename:
    String filename = request.getParameterString("exportOptionFilename");
    // An empty filename field falls back to "export", and that fallback is what gets stored and
    // used for the file and the links.
    if (filename.length() == 0) {
      filename = "export";      // backup
    }
    WebAdminHashtable.putString("ExportDetailResultWeblet.exportOptionFilename", filename);

    // add file data:
    // create export data:
    DataExportFile file = new DataExportFile(filename, fieldSeperatorChar, decimalPointChar);
    // A lineCommentChar of 0 comes from the "(none)" option.
    file.setCommentChar(lineCommentChar);

    // add column descriptions as first line:
    if ( exportType==EXPORT_TYPE_PAGES && isParameter(pageExportList, "exportPageColumnDescriptions") ) {
      // The loop starts at 1 because entry 0 is the column descriptions switch, not a column. For
      // a default page export, the header reads: Page Nr., Page Description, Passed Calls, Failed
      // Calls, Average Response Time.
      for (int i=1; i<pageExportList.length; i++) {     // do not display flag[0] == exportPageColumnDescriptions
        String value = pageExportList[i][1];
        if (value.equalsIgnoreCase("1")) {
          file.addTextItem( PAGE_EXPORTS[i][1] );        // use header
        }
      }
      // The header line is ended before setTableHeader(true), so the file is told it has a header
      // row. Without the descriptions flag, no header line is written and the data starts at the
      // first line.
      file.nextLine();
      file.setTableHeader(true);
    } else if ( exportType==EXPORT_TYPE_URLS && isParameter(urlExportList, "exportUrlColumnDescriptions") ) {
      for (int i=1; i<urlExportList.length; i++) {     // do not display flag[0] == exportUrlColumnDescriptions
        String value = urlExportList[i][1];
        if (value.equalsIgnoreCase("1")) {
          file.addTextItem( URL_EXPORTS[i][1] );        // use header
        }
      }
      file.nextLine();
      file.setTableHeader(true);

    } else if ( exportType==EXPORT_TYPE_SAMPLING && isParameter(samplingExportList, "exportSamplingColumnDescriptions") ) {
      for (int i=1; i<samplingExportList.length; i++) {     // do not display flag[0] == exportSamplingColumnDescriptions
        String value = samplingExportList[i][1];
        if (value.equalsIgnoreCase("1")) {
          file.addTextItem( SAMPLING_EXPORTS[i][1] );        // use header
        }
      }
      file.nextLine();
      file.setTableHeader(true);
    }

    // add export details of each page or url:
    switch (exportType) {

      // Writes one line per page in the same column order as PAGE_EXPORTS. Every optional column
      // must be added in this order, or values land under the wrong header.
      case EXPORT_TYPE_PAGES:
        // Each entry is a record index, and the value at that index is the page record itself. The
        // same index also asks PerformanceData for the page's timing, text and valid URL indexes.
        int [] pageBreakIndexes = performanceData.getPageBreakIndexes();
        PerformanceDataRecord [] performanceDataRecord = performanceData.getPerformanceDataRecord();

        int pageNr = 0;
        // Pages are visited in pageBreakIndexes order, which fixes both the line order and the
        // page numbers.
        for (int p=0; p<pageBreakIndexes.length; p++) {     // first url of each page
          // The page number is raised before the pageTime check, so a skipped page still uses up a
          // number. For example, if the second of three pages has a negative time, the lines are
          // numbered 1 and 3.
          pageNr ++;
          long pageTime = performanceData.getPageTime(pageBreakIndexes[p]);
          String pageInfoText = performanceData.getPageInfoTextOfUrl(pageBreakIndexes[p]);
          PerformanceDataRecord item = performanceDataRecord[pageBreakIndexes[p]];        // get page record
          int [] validUrlIndexes = performanceData.getValidUrlIndexesOfPage(pageBreakIndexes[p]);

          // A negative page time leaves the page out entirely. No partial line is written for it.
          if (pageTime >= 0) {

            // +++ Nr. ++++++++++++++++++++++++++++++++++++++++++
            file.addIntItem(pageNr);

            // +++ Page Description ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageDescription") ) {
              file.addTextItem( pageInfoText );
            }

            // +++ User's Think Time (Seconds) ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageUsersThinkTime") ) {
              // The think time comes from the page record in milliseconds and is divided by 1000.
              // The call passes 1 where the other seconds columns pass 3. For example, 2500 gives
              // 2.5.
              file.addFloatItem(item.getAveragePageBreakDelay()/1000.f, 1);   // Seconds
            }

            // +++ Page Size (Bytes) ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageSize") ) {
              // The page size is the sum of each valid URL's average size, counting only positive
              // sizes. For example, sizes 1200, -1 and 800 give 2000.
              long pageSize = 0;
              for (int ii=0; ii<validUrlIndexes.length; ii++) {
                long size = performanceDataRecord[validUrlIndexes[ii]].getAverageSize();
                if (size > 0) {
                  pageSize += size;     // Bytes
                }
              }
              file.addIntItem((int)pageSize);      // Bytes
            }

            // +++ Passed Calls ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPagePassedCalls") ) {
              long calls = 0;
              if (validUrlIndexes.length > 0) {
                // Passed calls for a page are taken from the last valid URL of the page alone. A
                // page with no valid URLs writes 0.
                calls = performanceDataRecord[validUrlIndexes[validUrlIndexes.length-1]].getPassedCount();
              }
              file.addIntItem((int)calls);
            }

            // +++ Failed Calls ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageFailedCalls") ) {
              // Failed calls, unlike passed calls, add up the failures of every valid URL on the
              // page.
              long calls = 0;
              for (int ii=0; ii<validUrlIndexes.length; ii++) {
                calls += performanceDataRecord[validUrlIndexes[ii]].getFailedCount();
              }
              file.addIntItem((int)calls);
            }

            // +++ Average Response Time (Seconds) ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageAvResponseTime") ) {
              // The page response time is the sum of the positive average times of its valid URLs,
              // in seconds. For example, 120 ms and 380 ms give 0.500.
              long tmp = 0;
              for (int ii=0; ii<validUrlIndexes.length; ii++) {
                long tmpTime = performanceDataRecord[validUrlIndexes[ii]].getAverageTime();
                if (tmpTime > 0) {
                  tmp += tmpTime;
                }
              }
              file.addFloatItem(tmp/1000.f, 3);   // Seconds
            }

            // +++ 90% Percentile Response Time (Seconds) ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPage90percResponseTime") ) {
              int percent = -1;         // undefined
              // The percentile is read only when the page record reports at least 5 passed ticks.
              // Otherwise, or when the value is 0 or below, the cell stays empty.
              if ( item.hasMinNumberOfPassedPerformanceDataTicks(5) ) {
                // An ArrayIndexOutOfBoundsException from the percentile data is caught and leaves
                // percent at -1, which writes an empty cell instead of ending the export.
                try { percent = item.getPercentile().getPercent(90); if (percent <= 0) {percent = -1;} } catch (ArrayIndexOutOfBoundsException e) { }
              }
              if (percent >= 0) {
                file.addFloatItem(percent/1000.f, 3);    // Seconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Min Response Time (Seconds) ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageMinResponseTime") ) {
              // The minimum is taken from the page percentile data when at least 5 passed ticks
              // exist and the value is positive.
              long minTime = -1;         // undefined
              if ( item.hasMinNumberOfPassedPerformanceDataTicks(5) ) {
                try {
                  minTime = item.getPercentile().getMinValue();
                  if (minTime <= 0) {minTime = -1;}
                } catch (ArrayIndexOutOfBoundsException e) { }
              }
              // Otherwise the minimum is the sum of the positive URL minimum times. For example,
              // 40 ms and 60 ms give 0.100 seconds. Unlike the percentile column, this cell is
              // never left empty.
              if (minTime == -1) {
                // use page minimum
                minTime = 0;
                for (int ii=0; ii<validUrlIndexes.length; ii++) {
                  long tmpTime = performanceDataRecord[validUrlIndexes[ii]].getMinTime();
                  if (tmpTime > 0) {
                    minTime += tmpTime;
                  }
                }
              }
              file.addFloatItem(minTime/1000.f, 3);     // Seconds
            }

            // +++ Max Response Time (Seconds) ++++++++++++++++++++++++++++++++++++++++++
            if ( isParameter(pageExportList, "exportPageMaxResponseTime") ) {
              // The maximum follows the same rule as the minimum: use the percentile data when at
              // least 5 ticks exist and the value is positive.
              long maxTime = -1;         // undefined
              if ( item.hasMinNumberOfPassedPerformanceDataTicks(5) ) {
                try {
                  maxTime = item.getPercentile().getMaxValue();
                  if (maxTime <= 0) {maxTime = -1;}
                } catch (ArrayIndexOutOfBoundsException e) { }
              }
              // As a fallback, the positive URL maximum times are added up. With no valid URLs
              // this gives 0, written as 0.000.
              if (maxTime == -1) {
                // use page maximum
                maxTime = 0;
                for (int ii=0; ii<validUrlIndexes.length; ii++) {
                  long tmpTime = performanceDataRecord[validUrlIndexes[ii]].getMaxTime();
                  if (tmpTime > 0) {
                    maxTime += tmpTime;
                  }
                }
              }
              file.addFloatItem(maxTime/1000.f, 3);      // Seconds
            }

            // +++ line break:
            file.nextLine();

          }

        } // for p
        break;    // EXPORT_TYPE_PAGES

      // Writes one line per record of type TYPE_PERFORMANCE_DATA, in record order, with columns in
      // URL_EXPORTS order. Records of other types produce no line.
      case EXPORT_TYPE_URLS:
        performanceDataRecord = performanceData.getPerformanceDataRecord();

        for (int i=0; i<performanceDataRecord.length; i++) {

          // Only records of this type are URL records. The others, such as page break entries, are
          // skipped, yet they keep their index positions.
          if (performanceDataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA) {     // url record

            // +++ Page Nr. ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlPageNr")) {
              // The page number is found by looking for the URL's page index in pageBreakIndexes
              // and counting from 1. The count includes pages that the page export skips, so both
              // exports number a page the same way.
              int pageIndex = performanceData.getPageIndexOfUrl(i);
              boolean found = false;
              // check if pageIndex is really a page:
              int [] pageBreakIndexes2 = performanceData.getPageBreakIndexes();
              int pageNr2 = 0;
              for (int p2=0; p2<pageBreakIndexes2.length; p2++) {
                pageNr2++;
                // The search stops at the first match, so a page index that appears twice would
                // take its first position.
                if (pageBreakIndexes2[p2] == pageIndex) {
                  file.addIntItem(pageNr2);
                  found = true;
                  break;
                }
              }
              // When no page break matches, a text item is written in place of the number, so the
              // remaining columns stay aligned.
              if (!found) {
                // internal error
                file.addTextItem("[internal error]");
              }
            }

            // +++ Page Description ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlPageDescription")) {
              String pageDescriptionString = performanceData.getPageInfoTextOfUrl(i);
              file.addTextItem(pageDescriptionString);
            }

            // +++ url Nr. ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlNr")) {
              // The URL number is the raw record index i, not a running count, so skipped non-URL
              // records leave gaps in the numbering.
              file.addIntItem(i);
            }

            // +++ Passed Calls ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlPassedCalls")) {
              int calls = (int)performanceDataRecord[i].getPassedCount();
              file.addIntItem(calls);
            }

            // +++ Failed Calls ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlFailedCalls")) {
              int calls = (int)performanceDataRecord[i].getFailedCount();
              file.addIntItem(calls);
            }

            // +++ Average Response Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlAvResponseTime")) {
              // A URL with no passed calls gets an empty average, min and max cell instead of a
              // time from failed calls only.
              if (performanceDataRecord[i].getPassedCount() > 0) {
                int time = (int)performanceDataRecord[i].getAverageTime();   // milliseconds
                file.addIntItem(time);    // Milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ 90% Percentile Response Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrl90percResponseTime")) {
              boolean found = false;
              // This follows the same 5-tick rule as the page percentile. A value of 0 or below,
              // or a caught ArrayIndexOutOfBoundsException, leaves found false, and the cell is
              // written empty.
              if ( performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5) ) {
                try { int percent = performanceDataRecord[i].getPercentile().getPercent(90);
                      if (percent>0) {
                        file.addIntItem(percent);     // milliseconds
                        found = true;
                      }
                } catch (ArrayIndexOutOfBoundsException e) {}
              }
              if (!found) {
                file.addEmptyItem();
              }
            }

            // +++ Min Response Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlMinResponseTime")) {
              if (performanceDataRecord[i].getPassedCount() > 0) {
                int time = (int)performanceDataRecord[i].getMinTime();
                file.addIntItem(time);    // Milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Max Response Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlMaxResponseTime")) {
              if (performanceDataRecord[i].getPassedCount() > 0) {
                int time = (int)performanceDataRecord[i].getMaxTime();
                file.addIntItem(time);    // Milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Network Connect Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlNetworkConnectTime")) {    // milliseconds
              // The next five timing columns write the average as whole milliseconds. A negative
              // value means no measurement and writes an empty cell.
              long tmp = performanceDataRecord[i].getAverageNetworkEstablishTime();
              if (tmp >= 0) {
                file.addIntItem( (int)tmp );    // milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Request Transmit Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlRequestTransmitTime")) {    // milliseconds
              long tmp = performanceDataRecord[i].getAverageRequestTransmitTime();
              if (tmp >= 0) {
                file.addIntItem( (int)tmp );    // milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Response Header Wait Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlResponseHeaderWaitTime")) {    // milliseconds
              long tmp = performanceDataRecord[i].getAverageResponseHeaderWaitTime();
              if (tmp >= 0) {
                file.addIntItem( (int)tmp );    // milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Response Header Receive Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlResponseHeaderReceiveTime")) {    // milliseconds
              long tmp = performanceDataRecord[i].getAverageResponseHeaderReceiveTime();
              if (tmp >= 0) {
                file.addIntItem( (int)tmp );    // milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Response Content Receive Time (Milliseconds) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlResponseContentReceiveTime")) {    // milliseconds
              long tmp = performanceDataRecord[i].getAverageResponseContentReceiveTime();
              if (tmp >= 0) {
                file.addIntItem( (int)tmp );    // milliseconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Average Size (Bytes) ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlAverageSize")) {
              // A negative average size writes an empty text cell, which keeps the column count
              // unchanged.
              long averageSize = performanceDataRecord[i].getAverageSize();
              if (averageSize >= 0) {
                file.addIntItem( (int)averageSize );    // Bytes
              } else {
                file.addTextItem("");            // empty cell
              }
            }

            // +++ URL Call ++++++++++++++++++++++++++++++++++++++++++
            if (isParameter(urlExportList, "exportUrlCall")) {
              // The URL call text is the record's info text. It is the last column, which matches
              // its position at the end of URL_EXPORTS.
              file.addTextItem(performanceDataRecord[i].getInfoText());
            }

            // +++ line break:
            file.nextLine();
          }

        } // for i
        break;    // EXPORT_TYPE_URLS

      // Writes one line per snapshot. Nothing is written for cluster collections, just as the form
      // omits the sampling block for them, so such a file holds at most the header line.
      case EXPORT_TYPE_SAMPLING:
        boolean clusterDataCollection = performanceData.isClusterDataCollection();
        // The check is repeated here because the type comes from the request. A submit that names
        // type 3 for a cluster result thus produces no data lines.
        if (!clusterDataCollection) {
          PerformanceDataSnapshot [] snapshots = performanceData.getSnapshots();

          // These hold the time and passed loops of the last snapshot that produced a loop rate,
          // which is the baseline for the next rate. Both start at zero, meaning the test start.
          long relativeSnapshotTime0 = 0;
          long transactions0 = 0;

          for (int i=0; i<snapshots.length; i++) {

            // The relative time is the snapshot time minus the test start, in milliseconds. The
            // loop rate column uses it and the cumulative passed loop count.
            long relativeSnapshotTime = snapshots[i].getSnapshotDate().getTime() - performanceData.getStartDate();
            long transactions = snapshots[i].getPassedLoops();

            // +++ Absolute Time +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingAbsoluteTime")) {
              file.addTextItem( ZoneTime.dateToShortString( snapshots[i].getSnapshotDate(), true ) );
            }

            // +++ Relative Time (Milliseconds) +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingRelativeTime")) {
              // This recomputes the same offset as relativeSnapshotTime and writes it as an int
              // number of milliseconds.
              file.addIntItem((int)(snapshots[i].getSnapshotDate().getTime() - performanceData.getStartDate()));
            }

            // +++ Concurrent Users +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingConcurrentUsers")) {
              file.addIntItem(snapshots[i].getActiveThreadCount());
            }

            // +++ Average Session Time (Seconds) +++++++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingAverageSessionTime")) {
              long tmpTime = snapshots[i].getAverageSessionTime();  // milliseconds
              if (tmpTime >= 0) {
                file.addFloatItem(tmpTime/1000.f, 3);    // Seconds
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Web Transaction Rate +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingWebTransactionRate")) {
              file.addFloatItem(snapshots[i].getWebTransactionRate(), 3 );
            }

            // +++ Average Network Connect Time +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingAverageNetworkConnectTime")) {
              long tmpTime = snapshots[i].getAverageNetworkEstablishTime();   // milliseconds
              if (tmpTime >= 0) {
                file.addIntItem((int)tmpTime);
              } else {
                file.addEmptyItem();
              }
            }

            // +++ Total Network Throughput (Mbit per Second) +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingTotalNetworkThroughput")) {
              // The throughput value is multiplied by 8 and divided by 1000 before writing. For
              // example, 1250 becomes 10.000.
              file.addFloatItem(snapshots[i].getNetworkThroughput() * 8.f / 1000.f, 3);    // Mbit per second
            }

            // +++ Session Failures +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingSessionFailures")) {
              // Session failures use the snapshot's failed loop delta, whereas the Total Failed
              // Loops column uses the cumulative count.
              file.addIntItem((int)snapshots[i].getFailedLoopsDelta());
            }

            // +++ Completed Loops (per Minute) +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingCompletedLoopsPerMinute")) {
              // A cell stays empty unless a positive interval and a non-negative rate were
              // computed. For example, a first snapshot taken at offset 0 gives an empty cell.
              boolean isEmpty = true;  // first record is empty
              // Two snapshots at the same offset would give a zero interval, so that case is
              // skipped before dividing.
              if ( (relativeSnapshotTime-relativeSnapshotTime0) != 0) {    // not same snapshot time
                if (transactions >= 0) {
                  float intervall = relativeSnapshotTime - relativeSnapshotTime0;
                  // The rate is the loop difference divided by the milliseconds, scaled to per
                  // minute. For example, 50 loops at 10000 ms and 80 loops at 40000 ms give 30 /
                  // 30000 × 60000 = 60.000.
                  float transactionsPerMinute = (transactions - transactions0) / (float)intervall * 1000 * 60;
                  if (intervall>0 && transactionsPerMinute>=0) {
                    file.addFloatItem(transactionsPerMinute, 3);
                    isEmpty = false;
                    // The baseline moves only when a rate is written, so after an empty cell the
                    // next rate spans from the last written point.
                    relativeSnapshotTime0 = relativeSnapshotTime;
                    transactions0 = transactions;
                  }
                }
              }
              if (isEmpty) {
                file.addEmptyItem();
              }
            }

            // +++ Total Passed Loops +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingTotalPassedLoops")) {
              file.addIntItem( (int)snapshots[i].getPassedLoops() );
            }

            // +++ Total Failed Loops +++++++++++++++++++++++
            if (isParameter(samplingExportList, "exportSamplingTotalFailedLoops")) {
              file.addIntItem( (int)snapshots[i].getFailedLoops() );
            }

            // +++ line break:
            file.nextLine();

          }

        }
        break;

    } // switch

    // Hands the finished file to WebAdminHashtable before any target script is written. The links
    // built below carry only the filename and the target, not the data.
    file.putToWebAdminHashtable();

    // export target:
    if (exportTarget == 0) {     // show file in store file popup window
      // The filename is Base64-encoded for the query string by encodeForCGI. The extension is
      // added only in the store context below.
      String encodedFilename = Base64Encoder.encodeForCGI(filename);    // filename without ".csv" extention
      String link = "/syteto/webadmininterface/ExportDataFileDisplayWeblet?filenameB64=" + encodedFilename
              + "&exportTarget=" + exportTarget;
      // The store context pairs the ".csv" name with the display link. It is passed as a
      // serialized string to the directory navigator popup with action storeNewFile.
      DirectoryNavigatorStoreContext directoryNavigatorStoreContext = new DirectoryNavigatorStoreContext(filename + ".csv", link);
      popupWindowDirectoryNavigator(request, response, "?action=storeNewFile&context=" + directoryNavigatorStoreContext.getObjectString());
    }
    // Target 1 opens a tiny popup window on the display link, so that the file downloads without
    // leaving this page.
    if (exportTarget == 1) {     // download file
      String encodedFilename = Base64Encoder.encodeForCGI(filename);    // filename without ".csv" extention
      String encodedWindowTitle = Base64Encoder.encodeForCGI( "Export Final Load Test Result (CSV Format)" );
      popupDownload(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet?filenameB64=" + encodedFilename
                      + "&exportTarget=" + exportTarget
                      + "&windowTitleB64=" + encodedWindowTitle);
    }
    if (exportTarget == 2) {     // show file in browser window

      String encodedFilename = Base64Encoder.encodeForCGI(filename);    // filename without ".csv" extention

      // The back URL returns to this page for the same result key. It is Base64-encoded on the
      // next step because it holds its own "?" and "=" characters.
      String encodedBackUrl = request.getRequest() + "?key=" + loadtestResultKey;    // return back to this page (for back button)
      encodedBackUrl = Base64Encoder.encodeForCGI(encodedBackUrl);

      String encodedWindowTitle = Base64Encoder.encodeForCGI("Export Final Load Test Result (CSV Text)");

      // The page is replaced with the CSV text view. exportSourceType=2 is used here, against 1
      // for the HTML view of target 5.
      replaceLocation(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet?exportSourceType=2&filenameB64=" + encodedFilename
                      + "&exportTarget=" + exportTarget
                      + "&backUrlB64=" + encodedBackUrl
                      + "&windowTitleB64=" + encodedWindowTitle
                      );
    }
    // Targets 3 to 5 mirror targets 0 to 2 with an ".html" name, different window titles and, for
    // the view, source type 1.
    if (exportTarget == 3) {     // store html file

      String encodedFilename = Base64Encoder.encodeForCGI(filename);    // filename without ".html" extention
      String link = "/syteto/webadmininterface/ExportDataFileDisplayWeblet?filenameB64=" + encodedFilename
              + "&exportTarget=" + exportTarget;
      DirectoryNavigatorStoreContext directoryNavigatorStoreContext = new DirectoryNavigatorStoreContext(filename + ".html", link);
      popupWindowDirectoryNavigator(request, response, "?action=storeNewFile&context=" + directoryNavigatorStoreContext.getObjectString());

    }
    if (exportTarget == 4) {     // download file
      String encodedFilename = Base64Encoder.encodeForCGI(filename);    // filename without ".html" extention
      String encodedWindowTitle = Base64Encoder.encodeForCGI( "Export Load Test Result Detail" );
      popupDownload(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet?filenameB64=" + encodedFilename
                      + "&exportTarget=" + exportTarget
                      + "&windowTitleB64=" + encodedWindowTitle);
    }
    // Target 5 is the option preselected when nothing is stored, so a first export with untouched
    // options ends on this replace.
    if (exportTarget == 5) {     // show file in browser window

      String encodedFilename = Base64Encoder.encodeForCGI(filename);    // filename without ".html" extention

      String encodedBackUrl = request.getRequest() + "?key=" + loadtestResultKey;    // return back to this page (for back button)
      encodedBackUrl = Base64Encoder.encodeForCGI(encodedBackUrl);

      String encodedWindowTitle = Base64Encoder.encodeForCGI("Export Load Test Result Detail");

      replaceLocation(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet?exportSourceType=1&filenameB64=" + encodedFilename
                      + "&exportTarget=" + exportTarget
                      + "&backUrlB64=" + encodedBackUrl
                      + "&windowTitleB64=" + encodedWindowTitle
                      );
    }

  }  //  doExportAction()

  /**
   * Looks up a column by name (case ignored) and reports whether its value is "1". A name missing
   * from the list also gives false. For example, when "exportPageSize" holds "0", the column is
   * left out.
   */
  private boolean isParameter(String [][] exportList, String name) {
    for (int p=0; p<exportList.length; p++) {
      if (exportList[p][0].equalsIgnoreCase(name)) {
        return exportList[p][1].equalsIgnoreCase("1");
      }
    }
    return false;
  }

  /**
   * Removes every setting this class stores, so the next drawing falls back to the column
   * defaults, the option defaults and the pages type.
   */
  private void setDefaults() {

    // reset values to defaults:
    exportType = EXPORT_TYPE_PAGES;
    // Removing the stored type matters as well as resetting the field, because execute reads the
    // stored type whenever the request gives none.
    WebAdminHashtable.removeAttribute("ExportDetailResultWeblet.exportType");

    // Page exports:
    for (int i=0; i<PAGE_EXPORTS.length; i++) {
      WebAdminHashtable.removeAttribute("ExportDetailResultWeblet." + PAGE_EXPORTS[i][0]);
    }

    // Url exports:
    for (int i=0; i<URL_EXPORTS.length; i++) {
      WebAdminHashtable.removeAttribute("ExportDetailResultWeblet." + URL_EXPORTS[i][0]);
    }

    // Sampling exports:
    for (int i=0; i<SAMPLING_EXPORTS.length; i++) {
      WebAdminHashtable.removeAttribute("ExportDetailResultWeblet." + SAMPLING_EXPORTS[i][0]);
    }

    WebAdminHashtable.removeAttribute("ExportDetailResultWeblet.exportOptionFieldSeperator");
    WebAdminHashtable.removeAttribute("ExportDetailResultWeblet.exportOptionDecimalPointChar");
    WebAdminHashtable.removeAttribute("ExportDetailResultWeblet.exportOptionLineCommentChar");
    WebAdminHashtable.removeAttribute("ExportDetailResultWeblet.exportOptionTarget");
    WebAdminHashtable.removeAttribute("ExportDetailResultWeblet.exportOptionFilename");

  }

  /**
   * Writes the page head, the popup helper scripts and the title bar. The reset icon links back to
   * this weblet with the same key and action=setDefaults.
   */
  private void htmlHeader(HttpRequest request, HttpResponse response, String loadtestResultKey) throws IOException {

    // The reset URL reuses the current request path, so the reset re-enters execute, which calls
    // setDefaults and then redraws the form.
    String resetUrl = request.getRequest() + "?key=" + loadtestResultKey + "&action=setDefaults";

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<TITLE>PRX: Export Load Test Result Detail</TITLE>");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");
    // The opening BODY tag comes from SssiGetHtmlBody with the link colors passed in. htmlFooter
    // closes it.
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupHelp() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpExportResultDetail.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");
    response.println("");
    response.println("function PopupWindowClose() {");
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");
    response.println("// -->");
    response.println("</script>");

    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Export Load Test Result Detail</SPAN></TD>");
    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    // --- help:
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");  // help symbol
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");      // space
    // --- reset:
    response.println("<TD ALIGN=CENTER><A HREF=\"" + htmlAttributeEncode(resetUrl) + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Reset\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>"); // reset symbol
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");      // space
    // --- close:
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>"); // close symbol
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");      // space
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");      // space
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Reset</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");      // space
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");      // space
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR></TABLE>");

    response.println("<HR SIZE=1>");

  }

  /**
   * Both the early "no result" exit and the normal end of execute call this, so the BODY and HTML
   * tags are closed on both paths.
   */
  private void htmlFooter(HttpResponse response) {
    response.println("</BODY>");
    response.println("</HTML>");
  }

  /**
   * Returns the attribute with its leading space, or an empty string, so callers can append it
   * directly after a closing quote.
   */
  private String checked(boolean status) {
    if (status) {
      return " CHECKED";
    } else {
      return "";
    }
  }

  private String selected(boolean status) {
    if (status) {
      return " SELECTED";
    } else {
      return "";
    }
  }

  /**
   * Turns null into an empty string so the length checks in the filename default can run on either
   * getter result.
   */
  private static String nullToBlank(String s) {
    if (s==null) {
      return "";
    } else {
      return s;
    }
  }

  // escape text for use inside a quoted HTML attribute value
  private static String htmlAttributeEncode(String s) {
    // String.valueOf turns null into the text "null", so a missing key is written as that text
    // rather than failing.
    String text = String.valueOf(s);
    // The ampersand is replaced first. Otherwise the "&" inside the entities added later would be
    // escaped again. For example, a"b<c becomes a&quot;b&lt;c.
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // escape text for use inside a quoted JavaScript string literal
  private static String jsStringEncode(String s) {
    String text = String.valueOf(s);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i=0; i<text.length(); i++) {
      char c = text.charAt(i);
      // Control characters and U+2028/U+2029 would end a JavaScript string line, and <, > and &
      // could close the surrounding script tag, so all of them are escaped along with quotes and
      // backslashes.
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04x", (int)c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // replace the current location by the given url:
  private static void replaceLocation(HttpRequest request, HttpResponse response, String url) {
    // The target becomes an absolute URL built from the request protocol and its Host header. The
    // path passed in must therefore start with "/".
    String hostName = request.getProtocol() + "://" + request.getHeaderField("host");
    url = hostName + url;
    response.println("<script LANGUAGE=\"JavaScript\">");
    response.println("<!-- ");
    response.println("location.replace(\"" + jsStringEncode(url) + "\");");   // replace location, back-button will not open this url
    response.println("--> ");
    response.println("</script>");
  }

  // popup a small (empty) window to download file:
  private static void popupDownload(HttpRequest request, HttpResponse response, String url) {
    // Uses the same absolute URL building as replaceLocation. The 20 by 20 window named
    // DownloadCSVFile only exists to receive the download.
    String hostName = request.getProtocol() + "://" + request.getHeaderField("host");
    url = hostName + url;
    response.println("<script type=\"text/javascript\">");
    response.println("<!-- ");
    response.println("f = window.open(\""+jsStringEncode(url)+"\", \"DownloadCSVFile\", \"width=20,height=20\");");
    response.println("// -->");
    response.println("</script>");
  }

  // popup DirectoryNavigator:
  private static void popupWindowDirectoryNavigator(HttpRequest request, HttpResponse response, String queryString) {
    response.println("<script type=\"text/javascript\">");
    response.println("<!-- ");
    // The query string, which already starts with "?", is appended to the navigator path. It is
    // script-escaped because the context string is placed inside a JavaScript literal.
    response.println("f = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet" + jsStringEncode(queryString) + "\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    response.println("// -->");
    response.println("</script>");
  }

}  // class ExportDetailResultWeblet
