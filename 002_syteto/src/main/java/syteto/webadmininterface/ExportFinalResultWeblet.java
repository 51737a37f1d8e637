/*
 * Renders an HTML page for exporting final load test results as CSV or HTML data and, when the
 * form is submitted, builds that export. Each request names its data through parameters starting
 * with "key_", whose values are looked up in AnalyseLoadtestResultCache; the found items are
 * merged into one PerformanceDataCurve, and their key name/value pairs are re-emitted as hidden
 * form fields and in the reset and back links so that follow-up requests resolve the same data.
 * doExportAction stores every user choice in WebAdminHashtable under keys prefixed
 * "ExportFinalResultWeblet.", and the selection tables read those keys back when the form is
 * drawn; setDefaults removes them all. An export fills a DataExportFile row by row, hands it over
 * with putToWebAdminHashtable, then writes a script that opens or navigates to
 * ExportDataFileDisplayWeblet for the chosen target.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.DataExportFile;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataCurve;

import java.io.IOException;
import java.util.Vector;

/**
 * Weblet called through HttpdWebletInterface.execute; the key vectors and the performance curve
 * are filled at the start of execute and read by the header, the form and the export code later in
 * the same call.
 */
public class ExportFinalResultWeblet
 implements HttpdWebletInterface
{  private static final int EXPORT_TYPE_BENCHMARK = 0;
   /**
    * These values, with EXPORT_TYPE_BENCHMARK (0), are the VALUE attributes of the exportType
    * radio buttons, the number stored in WebAdminHashtable and the cases of the switch in
    * doExportAction, so all three must stay in step.
    */
   private static final int EXPORT_TYPE_PAGES     = 1;
   private static final int EXPORT_TYPE_URLS      = 2;

   /**
    * Starts at the page export and is replaced by a stored export type in execute when one exists.
    */
   private int exportType = EXPORT_TYPE_PAGES;

   //-----------------------------------------------------------------------
   public static String BENCHMARK_EXPORTS[][] =
                       {{ "exportBenchmarkColumnDescriptions",    "Formatting: Include Column Descriptions",       "1" },
                        { "exportBenchmarkUsers",                 "Concurrent Users",                              "X" },
                        { "exportBenchmarkAvSessTime",            "Average Session Time per User - per Loop (Seconds)",      "1" },
                        { "exportBenchmarkWebTrasRate",           "Web Transaction Rate (URL Calls per Second)",   "1" },
                        { "exportBenchmarkCompletedLoops",        "Completed Loops (per Minute)",                   "1" },
                        { "exportBenchmarkSessFailRate",          "Session Failure Rate (%)",                      "1" },
                        { "exportBenchmarkAvNetConTime",          "Average Network Connect Time (Milliseconds)",   "1" },
                        { "exportBenchmarkTotNet",                "Total Network Throughput (Mbit/s)",             "1" },
                        { "exportBenchmarkFastestUrl",            "Highest URL Throughput >= 4096 Bytes (Kbytes/s)", "0" }};

   /**
    * Same row layout as BENCHMARK_EXPORTS: {parameter and storage name, label, default}, where "X"
    * is a column that is always exported and shown as a checked, disabled checkbox, "1" is on by
    * default and "0" is off by default. Row 0 switches the header row on or off, and the label of
    * row 1 is also used as the first header cell of both the page and the URL export.
    */
   private static String pageExports[][] =
                       {{ "exportPageColumnDescriptions",         "Formatting: Include Column Descriptions",       "1" },
                        { "exportPageUsers",                      "Concurrent Users",                              "X" },
                        { "exportPageResponseTime",               "Page [1..n] Response Times (Seconds)",          "X" },
                        { "exportPageCaption",                    "Caption: Title | Page Number, Page Name",       "1" }};

   /**
    * Rows for the URL export, in the same {name, label, default} layout; the names are also looked
    * up by literal strings in doExportAction, so renaming a row means changing those lookups too.
    */
   private static String urlExports[][] =
                       {{ "exportUrlColumnDescriptions",          "Formatting: Include Column Descriptions",       "1" },
                        { "exportUrlUsers",                       "Concurrent Users",                              "X" },
                        { "exportUrlResponseTime",                "URL [1..n] Response Times (Seconds)",           "X" },
                        { "exportUrlCaption",                     "Caption: Title | URL Test Nr., Page Nr., Page Name, URL",       "1" }};


   /**
    * Parallel vectors: index i of performanceKeyParamNames and index i of
    * performanceKeyParamValues form one "key_" parameter, and both are appended together so their
    * sizes always match.
    */
   private Vector performanceKeyParamNames  = new Vector();
   private Vector performanceKeyParamValues = new Vector();
   /**
    * Collects the performance data of every resolved key; each exported row is one concurrent-user
    * level taken from this curve.
    */
   private PerformanceDataCurve performanceDataCurve = new PerformanceDataCurve();


   //-----------------------------------------------------------------------
   public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties)
    throws Exception
   {  // get key(s) from parameters and build performance data curve
      // Every parameter name is scanned, but only names starting with "key_" are treated as
      // references to cached analysis results.
      String userTestReportKey[] = request.getParameterNames();
      for(int i=0; i<userTestReportKey.length; i++)
      {  if (userTestReportKey[i].startsWith("key_"))
         {  AnalyseLoadtestResultCacheItem analyseLoadtestResultCacheItem
               = AnalyseLoadtestResultCache.getItem(request.getParameter(userTestReportKey[i]));
            // Keys whose cache lookup fails are dropped entirely: they are not echoed into the
            // form or links and add no data to the curve.
            if (analyseLoadtestResultCacheItem != null)
            {  performanceKeyParamNames.addElement(userTestReportKey[i]);
               performanceKeyParamValues.addElement(request.getParameter(userTestReportKey[i]));
               performanceDataCurve.addPerformanceData(analyseLoadtestResultCacheItem.getPerformanceData());
            } // if
         } // if
      } // for 

      // print header
      htmlHeader(request, response);

      // The action is read after the keys and the header, so a reset or an export still sees the
      // data those keys resolve.
      String action = request.getParameterString("action");

      // Removing the stored settings before anything is drawn makes the form below fall back to
      // the built-in defaults on this same response.
      if (action.equalsIgnoreCase("setDefaults"))
      {  setDefaults();
      } // if

      // perform action
      if (action.equalsIgnoreCase("export") && ProxySnifferSettings.key.isSslEnabled())
      {  doExportAction(request, response);
      } // if

      // The export, when requested, has already run at this point, so the settings it stored are
      // what the selection tables below read back, and any script it wrote sits between the header
      // and this table.
      response.println("<TABLE CELLSPACING=0 CELLPADDING=8 BORDER=1><TR>");



      // Left column holds the directory navigator iframe; the form occupies the right column.
      response.println("<TD VALIGN=TOP>");
         // display directory navigation iframe
         response.println(
            "<IFRAME SRC=\""+"/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet"
                              + "\" WIDTH=\"" + 250 + "\" HEIGHT=\"" + "100%" + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" " +
                              "NAME=\"PopupStoreDataIframe\"></IFRAME>" );
      response.println("</TD>");



      response.println("<TD VALIGN=TOP>");
      // The form posts back to this weblet's own path, so a submit re-enters execute with
      // action=export.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");

      // The hidden action plus the hidden key fields written next give a submit both the export
      // command and the data to export.
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"export\">");
      // add key names and values to form
      for(int i=0; i<performanceKeyParamNames.size(); i++)
      {  response.println("<INPUT TYPE=HIDDEN NAME=\"" + (String)performanceKeyParamNames.elementAt(i) + "\" " +
                          "VALUE=\"" + (String)performanceKeyParamValues.elementAt(i) + "\">");
      } // for

      response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");

      response.println("<TR>");
         int selected;
         // -1 stands for "nothing stored"; any stored type replaces the field so the radio button
         // last submitted stays selected.
         selected = WebAdminHashtable.getInt("ExportFinalResultWeblet.exportType", -1);
         if (selected != -1)
         {  exportType = selected;
         } // if
         response.println("<TD NOWRAP VALIGN=TOP>");
            response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
            // Radio VALUE is the numeric export type constant, which doExportAction reads back
            // with getParameterAsInt.
            response.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\""+EXPORT_TYPE_BENCHMARK+"\""+checked(exportType==EXPORT_TYPE_BENCHMARK)+"></TD>");
            response.println("<TD NOWRAP>Export Benchmark Data:</TD>");
            response.println("</TR></TABLE>");
         response.println("</TD>");
         response.println("<TD NOWRAP VALIGN=TOP>");

         response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
         exportBenchmarkDetailsSelectionTable(request, response);
         response.println("</TABLE>");

         response.println("</TD>");
      response.println("</TR>");
      // One-pixel-wide spacer image that keeps an 8-pixel gap between the export type rows.
      response.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

      response.println("<TR>");
         response.println("<TD NOWRAP VALIGN=TOP>");
            response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
            response.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\""+EXPORT_TYPE_PAGES+"\""+checked(exportType==EXPORT_TYPE_PAGES)+"></TD>");
            response.println("<TD NOWRAP>Export Page Data:</TD>");
            response.println("</TR></TABLE>");
         response.println("</TD>");
         response.println("<TD NOWRAP VALIGN=TOP>");

         response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
         exportPageDetailsSelectionTable(request, response);
         response.println("</TABLE>");

         response.println("</TD>");
      response.println("</TR>");
      // Same spacer row, separating the page block from the URL block.
      response.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

      response.println("<TR>");
         response.println("<TD NOWRAP VALIGN=TOP>");
            response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
            response.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\""+EXPORT_TYPE_URLS+"\""+checked(exportType==EXPORT_TYPE_URLS)+"></TD>");
            response.println("<TD NOWRAP>Export URL Data:</TD>");
            response.println("</TR></TABLE>");
         response.println("</TD>");
         response.println("<TD NOWRAP VALIGN=TOP>");

         response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
         exportUrlDetailsSelectionTable(request, response);
         response.println("</TABLE>");

         response.println("</TD>");
      response.println("</TR>");
      // Same spacer row, separating the URL block from the export options.
      response.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

      response.println("<TR>");
         response.println("<TD NOWRAP VALIGN=TOP>");
            response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
            response.println("<TD NOWRAP>&nbsp;Export Options:</TD>");
            response.println("</TR></TABLE>");
         response.println("</TD>");
         response.println("<TD NOWRAP VALIGN=TOP>");

         response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
         exportOptionsSelectionTable(request, response);
         response.println("</TABLE>");

         response.println("</TD>");
      response.println("</TR>");


      // When isSslEnabled() is false the export branch above was skipped, so a red note explains
      // that the Export button has no effect.
      String exportNote = "&nbsp;";
      if (!ProxySnifferSettings.key.isSslEnabled())
      {  exportNote = "&nbsp;<FONT COLOR=\"RED\">Free Edition: data export not supported</FONT>";
      } // if
      // The submit button and the note share the last row of the inner form table.
      response.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Export\"></TD><TD NOWRAP>"+exportNote+"</TD></TR>");

      response.println("</TABLE>");
      response.println("</FORM>");
      response.println("</TD>");





      response.println("</TR></TABLE>");


      // print footer
      htmlFooter(response);

   } // execute


   //-----------------------------------------------------------------------
   private void exportBenchmarkDetailsSelectionTable(HttpRequest request, HttpResponse response)
    {
      // Rows marked "X" become checked but disabled checkboxes; browsers do not submit disabled
      // inputs, which is why doExportAction sets "1" for those rows itself instead of reading a
      // parameter.
      for(int i=0; i<BENCHMARK_EXPORTS.length; i++)
      {  if (BENCHMARK_EXPORTS[i][2].equalsIgnoreCase("x"))
         {  response.println("<TR>");
            response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + BENCHMARK_EXPORTS[i][0] + "\" VALUE=\"1\" CHECKED DISABLED></TD>");
            response.println("<TD NOWRAP>"+BENCHMARK_EXPORTS[i][1]+"</TD>");
            response.println("</TR>");
         }
         else
         {  boolean value  = BENCHMARK_EXPORTS[i][2].equalsIgnoreCase("1"); 
            String  atValue= null;
            // A stored value overrides the table default: "1" checks the box and any other stored
            // string leaves it unchecked, so an unchecked box stays unchecked after an export.
            atValue = WebAdminHashtable.getString("ExportFinalResultWeblet."+BENCHMARK_EXPORTS[i][0], null);
            if (atValue!= null)
            {  value = atValue.equalsIgnoreCase("1");
            } // if
            response.println("<TR>");
            // Each enabled checkbox submits VALUE "1" under its row name, which is exactly what
            // isParameter tests for.
            response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + BENCHMARK_EXPORTS[i][0] + "\" VALUE=\"1\"" + checked(value) + "></TD>");
            response.println("<TD NOWRAP>"+BENCHMARK_EXPORTS[i][1]+"</TD>");
            response.println("</TR>");
         } // if
      } // for
   } // exportBenchmarkDetailsSelectionTable


   //-----------------------------------------------------------------------
   private void exportPageDetailsSelectionTable(HttpRequest request, HttpResponse response)
   {  
      // Same rendering rules as the benchmark table, applied to pageExports with the same storage
      // key prefix.
      for(int i=0; i<pageExports.length; i++)
      {  if (pageExports[i][2].equalsIgnoreCase("x"))
         {  response.println("<TR>");
            response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + pageExports[i][0] + "\" VALUE=\"1\" CHECKED DISABLED></TD>");
            response.println("<TD NOWRAP>"+pageExports[i][1]+"</TD>");
            response.println("</TR>");
         }
         else
         {  boolean value  = pageExports[i][2].equalsIgnoreCase("1"); 
            String  atValue= null;
            // Stored page settings override the defaults in the same way: only "1" counts as
            // checked.
            atValue = WebAdminHashtable.getString("ExportFinalResultWeblet."+pageExports[i][0], null);
            if (atValue!= null)
            {  value = atValue.equalsIgnoreCase("1");
            } // if
            response.println("<TR>");
            response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + pageExports[i][0] + "\" VALUE=\"1\"" + checked(value) + "></TD>");
            response.println("<TD NOWRAP>"+pageExports[i][1]+"</TD>");
            response.println("</TR>");
         } // if
      } // for
   } // exportPageDetailsSelectionTable


   //-----------------------------------------------------------------------
   private void exportUrlDetailsSelectionTable(HttpRequest request, HttpResponse response)
   {  
      // Same rendering rules again, applied to urlExports.
      for(int i=0; i<urlExports.length; i++)
      {  if (urlExports[i][2].equalsIgnoreCase("x"))
         {  response.println("<TR>");
            response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + urlExports[i][0] + "\" VALUE=\"1\" CHECKED DISABLED></TD>");
            response.println("<TD NOWRAP>"+urlExports[i][1]+"</TD>");
            response.println("</TR>");
         }
         else
         {  boolean value  = urlExports[i][2].equalsIgnoreCase("1"); 
            String  atValue= null;
            // Stored URL settings override the defaults in the same way: only "1" counts as
            // checked.
            atValue = WebAdminHashtable.getString("ExportFinalResultWeblet."+urlExports[i][0], null);
            if (atValue!= null)
            {  value = atValue.equalsIgnoreCase("1");
            } // if
            response.println("<TR>");
            response.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + urlExports[i][0] + "\" VALUE=\"1\"" + checked(value) + "></TD>");
            response.println("<TD NOWRAP>"+urlExports[i][1]+"</TD>");
            response.println("</TR>");
         } // if
      } // for
   } // exportUrlDetailsSelectionTable


   //-----------------------------------------------------------------------
   private void exportOptionsSelectionTable(HttpRequest request, HttpResponse response)
   {
      char fieldSeparator;
      fieldSeparator = ';'; 
      // 'a' is used as the "nothing stored" marker because it is not one of the offered
      // separators; without a stored value ';' is preselected.
      char storedFieldSeparator = WebAdminHashtable.getChar("ExportFinalResultWeblet.exportOptionFieldSeperator", 'a');
      if (storedFieldSeparator!= 'a')
      {  fieldSeparator = storedFieldSeparator;
      } // if
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;CSV Field Separator&nbsp;</TD>");
      response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionFieldSeperator\" SIZE=1>");
      // Option values are the character codes ('\t' is 9, ',' is 44, ';' is 59); doExportAction
      // casts the submitted number back to a char, so a stored 44 preselects the comma.
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)'\t'+"\""+selected(fieldSeparator=='\t')+">&#060;TAB&#062;</OPTION>");
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)','+"\""+selected(fieldSeparator==',')+">, (comma)</OPTION>");
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)';'+"\""+selected(fieldSeparator==';')+">; (semi-colon)</OPTION>");
      response.println("</SELECT></TD>");
      response.println("</TR>");

      char decimalPointChar;
      decimalPointChar = '.';
      // Same 'a' marker for the decimal point; '.' is preselected unless '.' or ',' was stored.
      char storedDecimalPointChar  = WebAdminHashtable.getChar("ExportFinalResultWeblet.exportOptionDecimalPointChar", 'a');
      if (storedDecimalPointChar!= 'a')
      {  decimalPointChar = storedDecimalPointChar;
      } // if
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;Decimal Point Character&nbsp;</TD>");
      response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionDecimalPointChar\" SIZE=1>");
      // Values are 46 for '.' and 44 for ','; the chosen character is passed to the DataExportFile
      // constructor.
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)'.'+"\""+selected(decimalPointChar=='.')+">. (dot)</OPTION>");
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)','+"\""+selected(decimalPointChar==',')+">, (comma)</OPTION>");
      response.println("</SELECT></TD>");
      response.println("</TR>");

      char lineCommentChar;
      lineCommentChar = '!';
      // Default comment character is '!'; a stored 0 for "(none)" differs from the 'a' marker and
      // is therefore kept and preselected.
      char storedLineCommentChar  = WebAdminHashtable.getChar("ExportFinalResultWeblet.exportOptionLineCommentChar", 'a');
      if (storedLineCommentChar!= 'a')
      {  lineCommentChar = storedLineCommentChar;
      } // if
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;Line Comment Character&nbsp;</TD>");
      response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionLineCommentChar\" SIZE=1>");
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)'!'+"\""+selected(lineCommentChar=='!')+">! (exclamation mark)</OPTION>");
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+(int)'#'+"\""+selected(lineCommentChar=='#')+"># (number sign)</OPTION>");
      // The "(none)" option submits 0, which becomes char 0 and is passed to setCommentChar
      // unchanged.
      response.println("<OPTION class=\"smallFormText\" VALUE=\""+0+"\""+selected(lineCommentChar==0)+">(none)</OPTION>");
      response.println("</SELECT></TD>");
      response.println("</TR>");

      // Target 5 is preselected when nothing is stored; -1 is the "nothing stored" marker.
      int target = 5;
      int storedTarget = WebAdminHashtable.getInt("ExportFinalResultWeblet.exportOptionTarget", -1);
      if (storedTarget!= -1)
      {  target = storedTarget;
      } // if
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;Export Data Action&nbsp;</TD>");
      response.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionTarget\" SIZE=1>");
      // Option VALUE is the array index, so entries 0 to 5 of EXPORT_TARGET_STRING must line up
      // with the exportTarget numbers handled at the end of doExportAction.
      for(int i=0; i<ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING.length; i++)
      {  String exportTarget = ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING[i];       
         response.println("<OPTION class=\"smallFormText\" VALUE=\""+i+"\""+selected(target==i)+">"+exportTarget+"</OPTION>");
      } // for
      response.println("</SELECT></TD>");
      response.println("</TR>");




      String filename;
      filename = "";
      // An empty stored name counts as "nothing stored", and in that case a name is derived from
      // the recorded project file.
      String storedFilename = WebAdminHashtable.getString("ExportFinalResultWeblet.exportOptionFilename", "");
      if (storedFilename.length()!= 0)
      {  filename = nullToBlank(storedFilename);
      } // if
      // Fallback name: the recorded plain filename plus "_final", or "export_final" when that
      // filename is empty; for example a recorded "shop" gives "shop_final".
      if (filename.length()==0)
      {  String  recordedFilename = SssiShowProject.getRecordedPlainFilename();
         if (recordedFilename.length()==0)
         {  recordedFilename = "export";
         } // if
         filename = recordedFilename + "_final";
      } // if
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;Export Filename&nbsp;</TD>");
      // The name is escaped for the attribute and carries no extension; ".csv" or ".html" is
      // appended only when a store target builds its context.
      response.println("<TD><INPUT TYPE=TEXT SIZE=20 MAXLENGTH=128 class=\"smallFormText\" NAME=\"exportOptionFilename\" VALUE=\""+Lib.toHtmlAttribute(filename)+"\">.csv or .html</TD>");
      response.println("</TR>");



   } // exportOptionsSelectionTable


   //-----------------------------------------------------------------------
   private void doExportAction(HttpRequest request, HttpResponse response)
    throws Exception
   {
      // This local exportType shadows the field; storing it makes the next drawing of the form
      // select the same radio button.
      int exportType = request.getParameterAsInt("exportType");
      WebAdminHashtable.putInt("ExportFinalResultWeblet.exportType", exportType);

      // Each settings row pairs a checkbox name with its effective value, so isParameter can later
      // decide by name whether a column or formatting option is on.
      String benchmarkSettings[][] = new String [BENCHMARK_EXPORTS.length][2];
      String pageSettings[][]      = new String [pageExports.length][2];
      String urlSettings[][]       = new String [urlExports.length][2];
      for(int i=0; i<BENCHMARK_EXPORTS.length; i++)
      {  benchmarkSettings[i][0] = BENCHMARK_EXPORTS[i][0];
         // "X" rows are forced to "1" because their disabled checkboxes are never submitted; every
         // other row takes whatever the request holds for its name.
         if (BENCHMARK_EXPORTS[i][2].equalsIgnoreCase("x"))
         {  benchmarkSettings[i][1] = "1";
         }
         else
         {  benchmarkSettings[i][1] = request.getParameterString(BENCHMARK_EXPORTS[i][0]);
         } // if
         // Each effective value is stored so that the selection table shows the same checkbox
         // state next time.
         WebAdminHashtable.putString("ExportFinalResultWeblet."+BENCHMARK_EXPORTS[i][0], benchmarkSettings[i][1]);
      } // for
      for(int i=0; i<pageExports.length; i++)
      {  pageSettings[i][0] = pageExports[i][0];
         if (pageExports[i][2].equalsIgnoreCase("x"))
         {  pageSettings[i][1] = "1";
         }
         else
         {  pageSettings[i][1] = request.getParameterString(pageExports[i][0]);
         } // if
         // Page settings are stored the same way, one key per row.
         WebAdminHashtable.putString("ExportFinalResultWeblet."+pageExports[i][0], pageSettings[i][1]);
      } // for
      for(int i=0; i<urlExports.length; i++)
      {  urlSettings[i][0] = urlExports[i][0];
         if (urlExports[i][2].equalsIgnoreCase("x"))
         {  urlSettings[i][1] = "1";
         }
         else
         {  urlSettings[i][1] = request.getParameterString(urlExports[i][0]);
         } // if
         // URL settings are stored the same way, one key per row.
         WebAdminHashtable.putString("ExportFinalResultWeblet."+urlExports[i][0], urlSettings[i][1]);
      } // for

      // The submitted number is the character code written in the option list, e.g. 9 becomes a
      // tab.
      char fieldSeparator = (char)request.getParameterAsInt("exportOptionFieldSeperator");
      WebAdminHashtable.putChar("ExportFinalResultWeblet.exportOptionFieldSeperator", fieldSeparator);

      // Code 46 becomes '.' and 44 becomes ',' here.
      char decimalPointChar = (char)request.getParameterAsInt("exportOptionDecimalPointChar");
      WebAdminHashtable.putChar("ExportFinalResultWeblet.exportOptionDecimalPointChar", decimalPointChar);

      // Code 0 (the "(none)" option) becomes char 0, which is then stored and handed to the export
      // file.
      char lineCommentChar = (char)request.getParameterAsInt("exportOptionLineCommentChar");
      WebAdminHashtable.putChar("ExportFinalResultWeblet.exportOptionLineCommentChar", lineCommentChar);

      // Target index from the option list; it selects one of the six branches at the end of this
      // method.
      int exportTarget = request.getParameterAsInt("exportOptionTarget");
      WebAdminHashtable.putInt("ExportFinalResultWeblet.exportOptionTarget", exportTarget);

      String filename = request.getParameterString("exportOptionFilename");
      // An empty submitted name becomes "export", and that is also what gets stored and shown on
      // the next form.
      if (filename.length()==0)
      {  filename = "export";
      } // if
      WebAdminHashtable.putString("ExportFinalResultWeblet.exportOptionFilename", filename);


      // Field separator and decimal point are fixed when the file is created; the comment
      // character is set right after.
      DataExportFile dataExportFile = new DataExportFile(filename, fieldSeparator, decimalPointChar);
      dataExportFile.setCommentChar(lineCommentChar);



      // Benchmark header row, only when "Include Column Descriptions" is checked: starting at
      // index 1 skips the formatting row itself and adds one label per exported column, including
      // the always-on "Concurrent Users". The data loop below appends values in the same row
      // order, so both must keep that order to stay aligned.
      if (exportType==EXPORT_TYPE_BENCHMARK && isParameter(benchmarkSettings, "exportBenchmarkColumnDescriptions"))
      {
         for(int i=1; i<BENCHMARK_EXPORTS.length; i++)
         {  if (isParameter(benchmarkSettings, BENCHMARK_EXPORTS[i][0]))
            {  dataExportFile.addTextItem(BENCHMARK_EXPORTS[i][1]);
            } // if
         } // for
         // Ends the header line before it is flagged as the table header.
         dataExportFile.nextLine();
         dataExportFile.setTableHeader(true);
      }

      if (exportType==EXPORT_TYPE_PAGES && isParameter(pageSettings, "exportPageColumnDescriptions"))
      {
         // The caption, when checked, goes above the header as a quoted comment line followed by
         // an empty line.
         if (isParameter(pageSettings, "exportPageCaption"))
         {  dataExportFile.addCommentLine("\"Page Response Times in Seconds\"");
            dataExportFile.nextLine();
            dataExportFile.addEmptyLine();
            dataExportFile.nextLine();
         } // if 

         // First header cell is the "Concurrent Users" label, matching the user count written
         // first in each data row.
         dataExportFile.addTextItem(pageExports[1][1]);
         // One "Page n" header per page break, numbered from 1; for example 3 page breaks give
         // "Page 1", "Page 2", "Page 3".
         int pbn = performanceDataCurve.getPageBreakNumbers();
         for(int i=0; i<pbn; i++)
         {  dataExportFile.addTextItem("Page "+(i+1));
         } // for
         dataExportFile.nextLine();
         dataExportFile.setTableHeader(true);
      }

      // URL header row follows the same pattern as the page header, with its own caption option.
      if (exportType==EXPORT_TYPE_URLS && isParameter(urlSettings,  "exportUrlColumnDescriptions"))
      {
         if (isParameter(urlSettings, "exportUrlCaption"))
         {  dataExportFile.addCommentLine("\"URL Response Times in Seconds\"");
            dataExportFile.nextLine();
            dataExportFile.addEmptyLine();
            dataExportFile.nextLine();
         } // if 

         // pageExports[1][1] holds the same "Concurrent Users" text as urlExports[1][1], so it
         // serves as the first URL header cell too.
         dataExportFile.addTextItem(pageExports[1][1]);
         // Headers use the index values themselves, not positions: indices {3, 7} give "URL/Test
         // 3" and "URL/Test 7".
         int uti[] = performanceDataCurve.getUrlTestIndices();
         for(int i=0; i<uti.length; i++)
         {  dataExportFile.addTextItem("URL/Test "+uti[i]);
         } // for
         dataExportFile.nextLine();
         dataExportFile.setTableHeader(true);
      }

      //---  generate data lines -----

      int concurrentUsers[] = performanceDataCurve.getConcurrentUsers();
      // One data row per concurrent-user level; each row starts with the user count, followed by
      // the columns of the chosen type.
      switch (exportType)
      {  case EXPORT_TYPE_PAGES:

         {  int []pbi = performanceDataCurve.getPageBreakIndexes();
            // For each user level, one response time is written per page break index, in the order
            // getPageBreakIndexes returns them.
            for(int i=0; i<concurrentUsers.length; i++)
            {  dataExportFile.addIntItem(concurrentUsers[i]);
               for(int j=0; j<pbi.length; j++)
               {
                  long pageResponseTime = performanceDataCurve.getPageResponseTime(concurrentUsers[i], pbi[j]);
                  // Negative times are written as 0; the value is divided by 1000 and written with
                  // three decimals, e.g. 1234 becomes 1.234, matching the "Seconds" label.
                  if (pageResponseTime < 0) { pageResponseTime = 0; }

                  dataExportFile.addFloatItem(pageResponseTime/1000f, 3);
               } // for
               dataExportFile.nextLine();
            } // for
         }
            break;


         case EXPORT_TYPE_URLS:


            for(int i=0; i<concurrentUsers.length; i++)
            {  dataExportFile.addIntItem(concurrentUsers[i]);
               // The URL test indices are fetched again for each row, in the same order as the
               // header built from them.
               int []uti = performanceDataCurve.getUrlTestIndices();
               for(int j=0; j<uti.length; j++)
               {
                  long urlResponseTime = performanceDataCurve.getUrlResponseTime(concurrentUsers[i], uti[j]);
                  if (urlResponseTime<0) { urlResponseTime = 0; } 

                  // Same clamping and scaling as the page times: -5 becomes 0.000 and 2500 becomes
                  // 2.500.
                  dataExportFile.addFloatItem(urlResponseTime/1000f, 3);
               } // for
               dataExportFile.nextLine();
            } // for


            break;


         case EXPORT_TYPE_BENCHMARK:


            // Each optional column is appended only when its checkbox is on, so a row holds the
            // user count plus exactly the checked columns.
            for(int i=0; i<concurrentUsers.length; i++)
            {  PerformanceData pd = performanceDataCurve.getPerformanceData(concurrentUsers[i]);

               dataExportFile.addIntItem(concurrentUsers[i]);

               if (isParameter(benchmarkSettings, "exportBenchmarkAvSessTime"))
               {  float sessionTime = pd.getSessionTime();
                  if (sessionTime<0) { sessionTime = 0; } 
                  dataExportFile.addFloatItem(sessionTime/1000f, 3);
               } // if

               if (isParameter(benchmarkSettings, "exportBenchmarkWebTrasRate"))
               {  float webTransactionRate = pd.getWebTransactionRate();
                  if (webTransactionRate<0) { webTransactionRate = 0; } 
                  dataExportFile.addFloatItem(webTransactionRate, 3);
               } // if

               if (isParameter(benchmarkSettings, "exportBenchmarkCompletedLoops"))
               {  float competedLoopsPerMinute = AnalyseLoadtestResultNumberOfLoopsCurveWeblet.getCompetedLoopsPerMinute(pd);
                  if (competedLoopsPerMinute<0) { competedLoopsPerMinute = 0; } 
                  dataExportFile.addFloatItem(competedLoopsPerMinute, 3);
               } // if

               if (isParameter(benchmarkSettings, "exportBenchmarkSessFailRate"))
               {  float sessionErrorRate = pd.getSessionErrorRate();
                  if (sessionErrorRate<0) { sessionErrorRate = 0; } 
                  dataExportFile.addFloatItem(sessionErrorRate, 3);
               } // if

               if (isParameter(benchmarkSettings, "exportBenchmarkAvNetConTime"))
               {  long averageNetworkEstablishTime = pd.getAverageNetworkEstablishTime();
                  if (averageNetworkEstablishTime<0) { averageNetworkEstablishTime = 0; } 
                  dataExportFile.addIntItem((int)averageNetworkEstablishTime);
               } // if

               if (isParameter(benchmarkSettings, "exportBenchmarkTotNet"))
               {  float totalNetworkMbit = (pd.getTotalNetworkThroughput()*8f)/1000f;
                  if (totalNetworkMbit<0) { totalNetworkMbit = 0; } 
                  dataExportFile.addFloatItem(totalNetworkMbit, 3);
               } // if

               if (isParameter(benchmarkSettings, "exportBenchmarkFastestUrl"))
               {  float fastetUrlThroughput = pd.getFastetUrlThroughput(AnalyseLoadtestResultNetworkMaxurlImageWeblet.MIN_BYTES);
                  if (fastetUrlThroughput<0) { fastetUrlThroughput = 0; } 
                  dataExportFile.addFloatItem(fastetUrlThroughput, 3);
               } // if

               // Closes the row whether or not any optional column was added.
               dataExportFile.nextLine();
            } // for
            break;
      } // switch


      //-----------------------------

      if (exportType==EXPORT_TYPE_PAGES && isParameter(pageSettings, "exportPageCaption"))
      {  dataExportFile.addEmptyLine();
         // After the data, an empty line and then one comment line per page description, e.g.
         // "Page 1";"Login" when ';' is the separator.
         dataExportFile.nextLine();
         String []pbd = performanceDataCurve.getPageBreakDescriptions();
         for(int i=0; i<pbd.length; i++)
         {  dataExportFile.addCommentLine("\"Page "+(i+1)+"\""+fieldSeparator+"\""+pbd[i]+"\"");
            dataExportFile.nextLine();
         } // for
      } // if

      if (exportType==EXPORT_TYPE_URLS && isParameter(urlSettings, "exportUrlCaption"))
      {  dataExportFile.addEmptyLine();
         dataExportFile.nextLine();
         // URL captions list each test index with four fields: the quoted "URL/Test n", the
         // unquoted page number, the quoted page info text and the quoted URL info text.
         int []uti = performanceDataCurve.getUrlTestIndices();
         for(int i=0; i<uti.length; i++)
         {  StringBuffer line = new StringBuffer(256);
            // The separator is the user-chosen field separator, so the caption lines split into
            // the same columns as the data rows.
            line.append("\"URL/Test "+uti[i]+"\""+fieldSeparator);
            int pageNr = performanceDataCurve.getPageNrOfUrl(uti[i]);
            line.append(""+pageNr+fieldSeparator);
            line.append("\""+performanceDataCurve.getPageInfoTextOfUrl(uti[i])+"\""+fieldSeparator);
            line.append("\""+performanceDataCurve.getUrlInfoTextOfUrl(uti[i])+"\"");

            dataExportFile.addCommentLine(line.toString());
            dataExportFile.nextLine();
         } // for
      } // if
      // The finished file is handed over before any target script is written; the branches below
      // only point the browser at ExportDataFileDisplayWeblet with the Base64-encoded filename and
      // the target.
      dataExportFile.putToWebAdminHashtable();


      // store CSV file via directory navigator
      if (exportTarget == 0)
      {
         // Target 0 stores CSV: the filename is Base64-encoded for the query string and the
         // navigator popup receives a context holding "name.csv" and the URL to fetch the data
         // from.
         String filenameB64      = Base64Encoder.encodeForCGI(filename);
         String exportDataUrl    = "/syteto/webadmininterface/ExportDataFileDisplayWeblet" +
                                   "?filenameB64="+filenameB64+"&exportTarget="+exportTarget;

         // The context is passed as a serialized object string in the navigator's query, together
         // with action=storeNewFile.
         DirectoryNavigatorStoreContext dnsc = new DirectoryNavigatorStoreContext(filename+".csv", exportDataUrl);
         popupWindowDirectoryNavigator(request, response, "?action=storeNewFile&context=" + dnsc.getObjectString());
      } // if

      // download CSV file
      if (exportTarget == 1)
      {  String filenameB64 = Base64Encoder.encodeForCGI(filename);
         // Target 1 downloads CSV through a tiny popup window whose title is also passed
         // Base64-encoded.
         String windowTitleB64 = Base64Encoder.encodeForCGI("Export Final Load Test Result (CSV Format)");
         popupDownload(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" +
                                          "?filenameB64="+filenameB64+"&exportTarget="+exportTarget+
                                          "&windowTitleB64="+windowTitleB64);
      } // if

      // display CSV text
      if (exportTarget == 2)
      {  String filenameB64    = Base64Encoder.encodeForCGI(filename);
         // The back link is this weblet's path plus the keys, with "?" before the first key, so
         // returning from the display page reloads the same results.
         String backUrlB64     = Base64Encoder.encodeForCGI(addPerformanceKeysToUrl(request.getRequest(), false));
         String windowTitleB64 = Base64Encoder.encodeForCGI("Export Final Load Test Result (CSV Text)");

         // Targets 2 and 5 replace the current page, with exportSourceType=2 added, instead of
         // opening a popup.
         replaceLocation(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" +
                                            "?exportSourceType=2"+
                                            "&filenameB64="+filenameB64+"&exportTarget="+exportTarget+
                                            "&backUrlB64="+backUrlB64+
                                            "&windowTitleB64="+windowTitleB64);
      } // if

      // store HTML file via directory navigator
      if (exportTarget == 3)
      {
         // Target 3 stores HTML: same flow as target 0, but with an ".html" name.
         String filenameB64   = Base64Encoder.encodeForCGI(filename);
         String exportDataUrl = "/syteto/webadmininterface/ExportDataFileDisplayWeblet" +
                                "?filenameB64="+filenameB64+"&exportTarget="+exportTarget;

         DirectoryNavigatorStoreContext dnsc = new DirectoryNavigatorStoreContext(filename+".html", exportDataUrl);
         popupWindowDirectoryNavigator(request, response, "?action=storeNewFile&context=" + dnsc.getObjectString());
      } // if

      // download HTML file
      if (exportTarget == 4)
      {  String filenameB64 = Base64Encoder.encodeForCGI(filename);
         // Target 4 downloads HTML through the same tiny popup as target 1.
         String windowTitleB64 = Base64Encoder.encodeForCGI("Export Final Load Test Result (HTML Format)");
         popupDownload(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" +
                                          "?filenameB64="+filenameB64+"&exportTarget="+exportTarget+
                                          "&windowTitleB64="+windowTitleB64);
      } // if

      // display HTML table
      if (exportTarget == 5)
      {  String filenameB64    = Base64Encoder.encodeForCGI(filename);
         // Target 5 shows the HTML table in place, with the same back-link construction as target
         // 2.
         String backUrlB64     = Base64Encoder.encodeForCGI(addPerformanceKeysToUrl(request.getRequest(), false));
         String windowTitleB64 = Base64Encoder.encodeForCGI("Export Final Load Test Result (HTML Table)");

         replaceLocation(request, response, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" +
                                            "?exportSourceType=2"+
                                            "&filenameB64="+filenameB64+"&exportTarget="+exportTarget+
                                            "&backUrlB64="+backUrlB64+
                                            "&windowTitleB64="+windowTitleB64);
      } // if

   } // doExportAction


   //-----------------------------------------------------------------------
   private boolean isParameter(String checkBoxParameters[][], String name)
   {
      // The first row whose name matches, ignoring case, decides: only a value of "1" counts as
      // on; a name that is in no row gives false.
      for(int i=0; i<checkBoxParameters.length; i++)
      {  if (checkBoxParameters[i][0].equalsIgnoreCase(name))
         {  return checkBoxParameters[i][1].equalsIgnoreCase("1");
         } // if
      } // for
      return false;
   }

   //-----------------------------------------------------------------------
   private void setDefaults()
   {
      // Removes every key that doExportAction writes (the export type, one per table row, and the
      // five options), so all controls fall back to their built-in defaults.
      WebAdminHashtable.removeAttribute("ExportFinalResultWeblet.exportType");
      for(int i=0; i<BENCHMARK_EXPORTS.length; i++)
      {  WebAdminHashtable.removeAttribute("ExportFinalResultWeblet."+BENCHMARK_EXPORTS[i][0]);
      } // for
      for(int i=0; i<pageExports.length; i++)
      {  WebAdminHashtable.removeAttribute("ExportFinalResultWeblet."+pageExports[i][0]);
      } // for
      for(int i=0; i<urlExports.length; i++)
      {  WebAdminHashtable.removeAttribute("ExportFinalResultWeblet."+urlExports[i][0]);
      } // for

      WebAdminHashtable.removeAttribute("ExportFinalResultWeblet.exportOptionFieldSeperator");
      WebAdminHashtable.removeAttribute("ExportFinalResultWeblet.exportOptionDecimalPointChar");
      WebAdminHashtable.removeAttribute("ExportFinalResultWeblet.exportOptionLineCommentChar");
      WebAdminHashtable.removeAttribute("ExportFinalResultWeblet.exportOptionTarget");
      WebAdminHashtable.removeAttribute("ExportFinalResultWeblet.exportOptionFilename");
   }

   //-----------------------------------------------------------------------
   private void htmlHeader(HttpRequest request, HttpResponse response)
    throws IOException
   {
      // The reset link keeps the key parameters, so resetting shows defaults for the same loaded
      // results; with no keys it is just the path plus action=setDefaults.
      String resetUrl = request.getRequest()+"?action=setDefaults";
      for(int i=0; i<performanceKeyParamNames.size(); i++)
      {  resetUrl += "&"+(String)performanceKeyParamNames.elementAt(i)+"="+(String)performanceKeyParamValues.elementAt(i);
      } // for
      // print header
      response.println("<HTML>");
      response.println("<HEAD>");
      // Declares ISO-8859-1 and immediate expiry in the page head.
      response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      response.println("<TITLE>PRX: Export Final Load Test Result</TITLE>");
      response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      response.println("</HEAD>");
      // The BODY tag comes from SssiGetHtmlBody with the link colours given here.
      response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
      // java script functions
      response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      // Brings this window to the front on every load, including right after an export.
      response.println("window.focus();");
      response.println("function PopupWindowAboutProxySniffer() {");
      response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("function PopupHelp() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpExportFinal.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("function PopupNotImplemented() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
      response.println("}");
      response.println("");
      response.println("function PopupWindowClose() {");
      // Closing refocuses the opener window when one exists and is still open.
      response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
      response.println("window.close();");
      response.println("return false;");
      response.println("}");
      response.println("// -->");
      response.println("</script>");

      // header table
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
      response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
      // The page title names only the CSV format, although the targets also cover HTML.
      response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Export Final Load Test Result (CSV Format)</SPAN></TD>");
      response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

      response.println("<TR>");
      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
      // The reset icon links to resetUrl built at the top of this method.
      response.println("<TD ALIGN=CENTER><A HREF=\""+resetUrl+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Reset\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");


      response.println("</TR>");

      // COLSPAN=6 spans the six cells of the icon row above and the label row below.
      response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");

      response.println("<TR>");
      // Labels line up under the Help, Reset and Close icons, with the same spacer widths as the
      // icon row.
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Reset</SPAN></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

      response.println("</TR>");
      response.println("</TABLE>");

      response.println("</TD>");
      response.println("</TR></TABLE>");
      response.println("<HR SIZE=1>");
   } // htmlHeader


   //-----------------------------------------------------------------------
   private void htmlFooter(HttpResponse response)
   {
      // Closes the BODY opened by htmlBody and the HTML element.
      response.println("</BODY>");
      response.println("</HTML>");
   } // htmlFooter


   //-------------------------------------------------------------------
   private String checked(boolean flag)
   {  
      // The leading space lets the result be appended directly after an attribute.
      if (!flag)
      {  return "";
      }
      return " CHECKED";
   } // checked


   //-------------------------------------------------------------------
   private String selected(boolean flag)
   {  
      // Same pattern as checked, for OPTION elements.
      if (!flag)
      {  return "";
      }
      return " SELECTED";
   } // selected


   //-------------------------------------------------------------------
   private static String nullToBlank(String value)
   {                            
      // Maps null to the empty string and returns any other value unchanged.
      if (value==null) { return ""; } 
      return value;
   } // nullToBlank


   //-----------------------------------------------------------------------
   private static void replaceLocation(HttpRequest request ,HttpResponse response, String url)
   {
      // The absolute URL is built from the request protocol and its Host header; location.replace
      // swaps the current history entry, so the browser's back button skips the form that posted
      // the export.
      url = request.getProtocol()+"://"+request.getHeaderField("host")+url;
      response.println("<script LANGUAGE=\"JavaScript\">");
      response.println("<!-- ");
      response.println("location.replace(\""+url+"\");");
      response.println("--> ");
      response.println("</script>");
   }


   //-------------------------------------------------------------------
   private static void popupDownload(HttpRequest request, HttpResponse response, String url)
   {
      // Same absolute URL construction as replaceLocation; the 20x20 window named
      // "DownloadCSVFile" is reused by later downloads because window.open targets a window by
      // name.
      url = request.getProtocol()+"://"+request.getHeaderField("host")+url;
      response.println("<script type=\"text/javascript\">");
      response.println("<!-- ");
      response.println("f = window.open(\"" + url + "\", \"DownloadCSVFile\", \"width=20,height=20\");");
      response.println("// -->");
      response.println("</script>");
   } // popupDownload


   //-------------------------------------------------------------------
   private static void popupWindowDirectoryNavigator(HttpRequest request, HttpResponse response, String sssiClipBoardParameter)
   {
      // The given parameter string is appended to the navigator path, so it must begin with "?".
      response.println("<script type=\"text/javascript\">");
      response.println("<!-- ");
      response.println("f = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet"+sssiClipBoardParameter+"\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
      response.println("// -->");
      response.println("</script>");
   } // popupWindowDirectoryNavigator


   //-------------------------------------------------------------------
   private String addPerformanceKeysToUrl(String url, boolean terminator)
   {
      // With terminator false the first key is prefixed "?" and the rest "&"; with true every key
      // is prefixed "&". Example: "/x" with key_a=1 and key_b=2 gives "/x?key_a=1&key_b=2"; with
      // no keys the URL is returned unchanged.
      for(int i=0; i<performanceKeyParamNames.size(); i++)
      {
         if (i==0 && !terminator)
         {  url += "?";
         }
         else
         {  url += "&";
         } // if
         url += (String)performanceKeyParamNames.elementAt(i)+"="+(String)performanceKeyParamValues.elementAt(i);
      } // for 
      return url;
   }


} // ExportFinalResultWeblet
