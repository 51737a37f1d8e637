package syteto.webadmininterface;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.HttpCgiParamHandler;
import syteto.itextextensions.ExtTable;
import syteto.utils.DataCollectionSequence;
import syteto.utils.DataCollectionSet;
import syteto.utils.HttpRequestHeader;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRealTimeComment;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.utils.ScreenshotImage;
import syteto.utils.ZoneTime;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The class has no fields, so each call builds its document only from local variables and the
 * request. Apart from execute, every member is a private helper for cells, fonts or cache lookup.
 */
public class AnalyseLoadtestResultPdfDetailsWeblet implements HttpdWebletInterface {

/**
 * Reads the switches, collects the cached data, and writes the whole document in one pass.
 * Sections must be added in this order because iText appends content sequentially and newPage
 * splits them. Precondition: at least one key_ parameter must name a cached item; otherwise both
 * lookup arrays are empty and the first [0] index throws ArrayIndexOutOfBoundsException. Any
 * exception, including an image URL that cannot be read, leaves execute before setContent, so no
 * PDF is returned.
 */
public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties socketProperties) throws Exception {

  // ---------------------
  // get http parameters
  // ---------------------
  String testAnnotation = httpRequest.getParameterString("testAnnotation").trim();
  // Each switch is true only when the parameter parses to exactly 1. Any other number, including
  // 0, turns the matching optional diagram or snapshot section off.
  boolean webPagePercentileDiagramms = (httpRequest.getParameterAsInt("includePercentilePerPage") == 1) ? true : false;
  boolean webPageDataTickDiagramms = (httpRequest.getParameterAsInt("includeDataTicksPerPage") == 1) ? true : false;
  boolean urlPercentileDiagramms = (httpRequest.getParameterAsInt("includePercentilePerUrl") == 1) ? true : false;
  boolean urlDataTickDiagramms = (httpRequest.getParameterAsInt("includeDataTicksPerUrl") == 1) ? true : false;
  boolean includeErrorSnapshots = (httpRequest.getParameterAsInt("includeErrorSnapshots") == 1) ? true : false;

  // ---------------------
  // get WebAdminJavaSetup
  // ---------------------
  WebAdminJavaSetup webAdminSetup = WebAdmin.getWebAdminJavaSetup();

  // ---------------------
  // get cached performance data
  // ---------------------
  PerformanceData[] performanceDataArr = getPerformanceDataFromCache(httpRequest);
  // Only element 0 of the data array is used in this method. Its record array is the ordered
  // sequence of page-break, URL and other records that drives sections 1.2 and 4 and the error
  // snapshots.
  PerformanceDataRecord[] performanceDataRecord = performanceDataArr[0].getPerformanceDataRecord();
  // ---------------------
  String[] performanceDataKeys = getPerformanceDataKeysFromCache(httpRequest);
  // The keys come from the same parameter scan and filter as the data array, so keys[0] belongs to
  // performanceDataArr[0] as long as the cache is unchanged between the two scans. Key 0 is what
  // every chart URL below sends, and its cache item supplies the upload filename printed in
  // section 1.3.
  AnalyseLoadtestResultCacheItem analyseLoadtestResultCacheItem = AnalyseLoadtestResultCache.getItem(performanceDataKeys[0]);
  performanceDataArr[0].getOsDataCollections();

  // ---------------------
  // get optional testers name
  // ---------------------
  String testersName = httpRequest.getParameterString("testersName");
  // Stores the raw tester name in the shared WebAdminHashtable under a fixed key. The same value
  // is used below as the PDF author and for the Conducted by line.
  WebAdminHashtable.putString("pdfReportTestersName", testersName);

  // ---------------------
  // get optional text abstract
  // ---------------------
  String abstractComment = httpRequest.getParameterString("abstractComment");
  // Stored before the Abstract prefix is added, so the hashtable keeps the text as entered.
  WebAdminHashtable.putString("pdfReportDetailAbstractComment", abstractComment);

  // The prefix is added only to non-empty text, so an empty abstract leaves the abstract cell
  // blank instead of showing a bare label.
  if (abstractComment.length() > 0) {
    abstractComment = "Abstract: " + abstractComment;
  }

  // ---------------------
  // open document (in memory)
  // ---------------------
  Document document = new Document();
  // The whole PDF is written into this buffer. 10000 is only the initial capacity and the buffer
  // grows as needed; its bytes are read out only after the document is closed.
  ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
  // The writer is bound to the document before open. The metadata, page size and footer below must
  // be set before document.open to apply from the first page.
  PdfWriter writer = PdfWriter.getInstance(document, baos);
  document.addTitle(webAdminSetup.reportDetailTitle);
  document.addCreator("Proxy Sniffer V4.1-C");
  document.addAuthor(testersName);

  // Rotating A4 gives landscape pages for the whole report.
  document.setPageSize(PageSize.A4.rotate());

  String footer = webAdminSetup.reportFirstPageFooter;
  // Substitutes the fixed version text for the {$prxVersion} placeholder in the configured
  // first-page footer text.
  footer = Lib.replaceTextPattern(footer, "{$prxVersion}", "V4.1-C", 0);
  // The false argument means this footer shows no page number. It only stays in effect for the
  // first page, because hfFooter2 replaces it before the first newPage.
  HeaderFooter hfFooter = new HeaderFooter(new Phrase(footer, getFooterFont()), false);

  hfFooter.setBorder(HeaderFooter.NO_BORDER);
  document.setFooter(hfFooter);

  // After open, content is appended in order; page size and footer changes from here on apply only
  // from the next page.
  document.open();

  // ===============================================================================================
  // Title
  // ===============================================================================================
  StringBuffer titleBuffer = new StringBuffer();
  // The configured report title is printed in 32-point bold, followed by a 12-point blank line as
  // spacing.
  titleBuffer.append(webAdminSetup.reportDetailTitle);
  document.add(new Paragraph(titleBuffer.toString(), getTitleFont()));
  document.add(new Paragraph(" ", getTitle2Font()));
  // ---------------------------------------------
  StringBuffer title = new StringBuffer();
  // The info text of the data set is printed in large red type as the load test name under the
  // report title.
  String loadTestHeaderText = performanceDataArr[0].getInfoText();
  title.append("Load Test: " + loadTestHeaderText);
  document.add(new Paragraph(title.toString(), getTitleFontRed()));

  // Annotation precedence: a non-empty trimmed testAnnotation parameter wins. Otherwise, and only
  // when calledFromBatch is 1, the executor's annotation stored with the data is used. If both are
  // empty, no annotation line appears.
  String title3Text = "";
  title3Text = testAnnotation;
  if (title3Text.length() > 0) {
    document.add(new Paragraph("Annotation: " + title3Text, getTitle1FontRed()));
  } else {
    if (httpRequest.getParameterAsInt("calledFromBatch") == 1) {
      // called during batch execution
      title3Text = performanceDataArr[0].getExecutorsAnnotation();
      if (title3Text.length() > 0) {
        document.add(new Paragraph("Annotation: " + title3Text, getTitle1FontRed()));
      }
    }
  }

  // testersName is not trimmed, so a name made only of spaces still prints a Conducted by line.
  // The blank 18-point paragraph keeps about the same vertical space when no name is given.
  if (testersName.length() > 0) {
    document.add(new Paragraph("Conducted by: " + testersName, getTitle1FontRed()));
  } else {
    document.add(new Paragraph(" ", getTitle1Font()));
  }

  // ===============================================================================================
  // First Page - Abstract out of bullets
  // ===============================================================================================
  StringBuffer testOverview = new StringBuffer();
  // Collects the first-page summary as one newline-separated string that goes into a single table
  // cell below. The leading blank line pushes the text down from the title block.
  testOverview.append(" \n");
  // ---------------------------------------
  testOverview.append("Concurrent Users: " + performanceDataArr[0].getParallelUsers() + "\n");
  // The default time zone name is appended in brackets, so the reader knows which zone the short
  // date string refers to.
  testOverview.append("Test Start: " + ZoneTime.dateToShortString(new Date(performanceDataArr[0].getStartDate()), false) + " (" + ZoneTime.getDefaultTimeZone() + ")" + "\n");
  // Milliseconds are truncated to whole seconds by integer division before formatting; for
  // example, 125999 ms gives 125 s.
  int realTestDurationSeconds = (int) (performanceDataArr[0].getTestDurationMillis() / 1000);
  testOverview.append("Test Duration: " + Lib.formatElapsedSeconds(realTestDurationSeconds) + "\n");
  testOverview.append("\n");
  // ----------------------------------------
  String avPageTimeTxt = "--- seconds";
  // A negative average means no page time is available and keeps the --- placeholder. Otherwise
  // milliseconds are converted to float seconds, for example 2350 ms becomes 2.35, before
  // Lib.formatFloat.
  long avPageTime = performanceDataArr[0].getAveragePageTime();
  if (avPageTime >= 0) {
    avPageTimeTxt = Lib.formatFloat(avPageTime / 1000f) + " seconds";
  }
  testOverview.append("Average Response Time per Page: " + avPageTimeTxt + "\n");
  // ----------------------------------------
  testOverview.append("Server Throughput: " + Lib.formatFloat(performanceDataArr[0].getWebTransactionRate(), 2) + " URL calls per second" + "\n");
  // ----------------------------------------
  float sessionErrRate = 0f;
  // The rate starts at 0 and takes the data's value only if it is greater. A negative value from
  // the data therefore prints as 0.00% instead of a negative percentage.
  if (performanceDataArr[0].getSessionErrorRate() > sessionErrRate) {
    sessionErrRate = performanceDataArr[0].getSessionErrorRate();
  }
  testOverview.append("Session Failure Rate: " + Lib.formatFloat(sessionErrRate, 2) + "%" + "\n");
  // ----------------------------------------
  // HTTP Keep-Alive efficiency
  float httpKeepAliveEfficiency = 0f;
  // Same clamping as the session failure rate: a negative recycled-connection rate prints as
  // 0.00%.
  if (performanceDataArr[0].getRecycledNetworkConnectionRate() > httpKeepAliveEfficiency) {
    httpKeepAliveEfficiency = performanceDataArr[0].getRecycledNetworkConnectionRate();
  }
  testOverview.append("HTTP Keep-Alive Efficiency: " + Lib.formatFloat(httpKeepAliveEfficiency, 2) + "%" + "\n");
  // ----------------------------------------

  URL logoURL = new URL(webAdminSetup.reportLogo);
  // The logo location is a URL string from the setup. A malformed string already throws
  // MalformedURLException in the URL constructor, and an unreadable image throws here; either way
  // the report is aborted.
  Image logoGif = Image.getInstance(logoURL);
  // The logo is scaled to half its natural size for the right-hand column of the layout table.
  logoGif.scalePercent(50);
  logoGif.setAlignment(5);

  //-----!!! intermediate table !!!-----

  Table bulletTable = new Table(3, 2); // columns, rows
  // The three-column, two-row table lays out the first page. Row 0 holds the overview text, a
  // spacer and the logo. Row 1 holds only the abstract in column 0, because the spacer and logo
  // cells span both rows.
  bulletTable.setOffset(0);
  bulletTable.setAlignment(Table.ALIGN_LEFT);
  // The relative widths 1.4 : 0.25 : 1 sum to 2.65, so the columns get about 53%, 9% and 38% of
  // the table, which is 94 percent of the page width.
  float[] widthsToml1 = {1.4f, 0.25f, 1f}; // percentage
  bulletTable.setWidths(widthsToml1);
  bulletTable.setWidth(94);

  // White table and cell borders on a white page make this layout table invisible.
  bulletTable.setBorderWidth(2);
  bulletTable.setBorderColor(new Color(255, 255, 255));

  //-----------
  Cell cellToml1 = new Cell();
  cellToml1.setBorderColor(new Color(255, 255, 255));
  cellToml1.add(new Paragraph(testOverview.toString(), getTitle2Font()));
  // Cells are added without positions, so the insertion order alone decides where each cell lands.
  bulletTable.addCell(cellToml1);

  //-----------
  Cell cellToml2 = new Cell();
  // The spacer spans both rows, so column 1 stays empty beside the overview and the abstract.
  cellToml2.setRowspan(2);
  cellToml2.setBorderColor(new Color(255, 255, 255));
  cellToml2.add(new Paragraph(" ", getTitle2Font()));
  bulletTable.addCell(cellToml2);

  //-----------
  Cell cellToml3 = new Cell();
  cellToml3.setRowspan(2);
  cellToml3.setBorderColor(new Color(255, 255, 255));
  cellToml3.add(logoGif);
  bulletTable.addCell(cellToml3);

  //-----------
  Cell cellToml4 = new Cell();
  cellToml4.setBorderColor(new Color(255, 255, 255));
  cellToml4.add(new Paragraph(abstractComment, getTitle2FontRed()));
  // This cell lands in row 1, column 0, the only free slot left after the two row-spanning cells.
  bulletTable.addCell(cellToml4);

  //-----------

  //-----!!! intermediate table end !!!-----

  document.add(bulletTable);
  // The true argument makes iText append the current page number after the phrase. The long run of
  // spaces, together with right alignment, pushes Page and the number toward the right margin,
  // away from the title.
  HeaderFooter hfFooter2 = new HeaderFooter(new Phrase(webAdminSetup.reportDetailTitle + "                                                                                                                                                Page ", getFooterFont()), true);
  hfFooter2.setBorder(HeaderFooter.NO_BORDER);
  hfFooter2.setAlignment(HeaderFooter.ALIGN_RIGHT);

  // Setting the new footer before newPage gives every page from the second onward the title and
  // page number, while the first page keeps the unnumbered footer.
  document.setFooter(hfFooter2);
  document.newPage();

  // ===============================================================================================
  // Test Scenario
  // ===============================================================================================
  StringBuffer scenarioSectionBuffer = new StringBuffer();
  scenarioSectionBuffer.append("1. Test Scenario");
  document.add(new Paragraph(scenarioSectionBuffer.toString(), getFont3Bold()));

  // Two columns and seven rows: a header at row 0 and six label/value rows. Rows are addressed by
  // explicit index, so inserting a row means renumbering the rows after it.
  ExtTable scenarioTable = new ExtTable(2, 7); // columns, rows
  scenarioTable.setAlignment(Table.ALIGN_LEFT);
  float[] widthsSt1 = {0.35f, 0.65f}; // percentage
  scenarioTable.setWidths(widthsSt1);
  scenarioTable.setWidth(90);
  scenarioTable.setCellpadding(0);
  scenarioTable.setCellspacing(2);
  scenarioTable.setAutoFillEmptyCells(true);

  // A column span of 2 makes the Objectives header cover both columns of row 0.
  addFont4CellBold(scenarioTable, 0, 0, 2, " Objectives ", ServerImageColor.prxBlueBg().getAwtColor());

  // ---------------------------------------

  addFont4Cell(scenarioTable, 1, 0, " Test Start Date: ");
  addFont4Cell(scenarioTable, 1, 1, " " + ZoneTime.dateToShortString(new Date(performanceDataArr[0].getStartDate()), false) + " ");

  // ---------------------------------------

  addFont4Cell(scenarioTable, 2, 0, " Load Test Program: ");
  addFont4Cell(scenarioTable, 2, 1, " " + performanceDataArr[0].getInfoText() + " ");

  // ---------------------------------------

  // single or cluster data collection
  if (!performanceDataArr[0].isClusterDataCollection()) {
    // single data collection
    addFont4Cell(scenarioTable, 3, 0, " Load Source Host: ");
    // For a single data collection, one host is printed with its IP address in brackets.
    addFont4Cell(scenarioTable, 3, 1, " " + performanceDataArr[0].getLoadSourceHostname()
        + " (" + performanceDataArr[0].getLoadSourceIpAddress() + ") ");
  } else {
    // cluster data collection
    addFont4Cell(scenarioTable, 3, 0, " Load Source Hosts: ");
    // For a cluster, the cluster name is followed by one line per member. Two members with 1 and 5
    // users give ' name (Cluster):', then lines such as ' - hostA (ip) / 1 user' and ' - hostB
    // (ip) / 5 users ', each started with \r\n inside the same cell.
    String hostsTxt = " " + performanceDataArr[0].getLoadSourceHostname() + " (Cluster)" + ":";
    PerformanceData[] clusterMemberPerformanceData = performanceDataArr[0].getClusterMemberPerformanceData();
    for (int i = 0; i < clusterMemberPerformanceData.length; i++) {
      int parallelUsers = clusterMemberPerformanceData[i].getParallelUsers();
      String usersTxt = "" + parallelUsers + " user";
      // Only counts above 1 get the plural s and a trailing space, so a member with 0 users prints
      // as 0 user.
      if (parallelUsers > 1) {
        usersTxt = usersTxt + "s ";
      }
      hostsTxt = hostsTxt + "\r\n - " + clusterMemberPerformanceData[i].getLoadSourceHostname()
          + " (" + clusterMemberPerformanceData[i].getLoadSourceIpAddress() + ")";
      hostsTxt = hostsTxt + " / " + usersTxt;
    }
    addFont4Cell(scenarioTable, 3, 1, hostsTxt);
  }

  // ---------------------------------------

  addFont4Cell(scenarioTable, 4, 0, " Load Source OS: ");
  // Cluster data has no single operating system, so --- is printed instead of a name.
  if (!performanceDataArr[0].isClusterDataCollection()) {
    // single data collection
    addFont4Cell(scenarioTable, 4, 1, " " + performanceDataArr[0].getLoadSourceOsName() + " ");
  } else {
    // cluster data collection
    addFont4Cell(scenarioTable, 4, 1, " --- ");
  }

  // ---------------------------------------

  addFont4Cell(scenarioTable, 5, 0, " Target Host(s) ");
  StringBuffer targetHostBuffer = new StringBuffer();
  // Target hosts are joined with line breaks inside one cell, each padded with spaces. An empty
  // array leaves the value cell empty.
  String[] targetHosts =  performanceDataArr[0].getTargetHosts();
  for (int i=0; i < targetHosts.length; i++) {
    if (i > 0) {
      targetHostBuffer.append("\n");
    }
    targetHostBuffer.append(" " + targetHosts[i] + " ");
  }

  addFont4Cell(scenarioTable, 5, 1, targetHostBuffer.toString());

  // ---------------------------------------

  String httpVersion = PerformanceData.httpProtocolVersionToString(performanceDataArr[0].getHttpProtocolVersion());
  // The numeric protocol version stored in the data is turned into display text by
  // PerformanceData's static helper before it is printed.
  addFont4Cell(scenarioTable, 6, 0, " Applied HTTP Version: ");
  addFont4Cell(scenarioTable, 6, 1, " " + httpVersion + " ");

  // ---------------------------------------
  document.add(scenarioTable);

  // ===============================================================================================
  // Warnings
  // ===============================================================================================
  int warnings = performanceDataArr[0].getTestDescription().length;
  // The test description entries are shown as warnings. The table has one header row plus one row
  // per entry and is left out entirely when there are none.
  if (warnings > 0) {
    ExtTable warningsTable = new ExtTable(1, 1 + warnings); // columns, rows
    warningsTable.setOffset(0);
    warningsTable.setAlignment(Table.ALIGN_LEFT);
    warningsTable.setWidth(90);
    warningsTable.setCellpadding(0);
    warningsTable.setCellspacing(2);
    warningsTable.setAutoFillEmptyCells(true);

    addFont4CellBold(warningsTable, 0, 0, 1, " Warnings ", ServerImageColor.prxDarkgrey().getAwtColor());
    for (int w = 0; w < warnings; w++) {
      // Each warning row uses the failure background color; the array is read again for every row.
      addFont4Cell(warningsTable, w + 1, 0, " " + performanceDataArr[0].getTestDescription()[w] + " ", ServerImageColor.prxFailure().getAwtColor());
    }

    document.add(warningsTable);
  }

  // ===============================================================================================
  // Input Parameter
  // ===============================================================================================

  ExtTable inpTable = new ExtTable(2, 9); // columns, rows
  // The table has a header row plus eight parameter rows, indices 0 to 8. Every value cell is
  // padded with spaces like the scenario table.
  inpTable.setOffset(0);
  inpTable.setAlignment(Table.ALIGN_LEFT);
  float[] widthsIt1 = {0.35f, 0.65f}; // percentage
  inpTable.setWidths(widthsIt1);
  inpTable.setWidth(90);
  inpTable.setCellpadding(0);
  inpTable.setCellspacing(2);
  inpTable.setAutoFillEmptyCells(true);

  addFont4CellBold(inpTable, 0, 0, 2, " Test Input Parameter ", ServerImageColor.prxBlueBg().getAwtColor());

  // ---------------------------------------

  addFont4Cell(inpTable, 1, 0, " Concurrent Users: ");
  addFont4Cell(inpTable, 1, 1, " " + performanceDataArr[0].getParallelUsers() + " ");

  // -------------------------------------

  int maxTestDuration = performanceDataArr[0].getMaxTestDuration();
  // A maximum duration of zero or less means no limit was set and prints unlimited. Positive
  // values go through Lib.formatElapsedSeconds.
  String maxTestDurationTxt = "unlimited";
  if (maxTestDuration > 0) {
    maxTestDurationTxt = Lib.formatElapsedSeconds(maxTestDuration);
  }

  // -------------------------------------

  addFont4Cell(inpTable, 2, 0, " Planned Test Duration: ");
  addFont4Cell(inpTable, 2, 1, " " + maxTestDurationTxt + " ");

  // -------------------------------------

  int loopsPerUser = performanceDataArr[0].getLoopsPerUser();
  // Zero or fewer loops per user also means no limit and prints unlimited.
  String loopsPerUserTxt = "unlimited";
  if (loopsPerUser > 0) {
    loopsPerUserTxt = Lib.formatInt(loopsPerUser);
  }
  addFont4Cell(inpTable, 3, 0, " Planned Loops per User: ");
  addFont4Cell(inpTable, 3, 1, " " + loopsPerUserTxt + " ");

  // -------------------------------------

  addFont4Cell(inpTable, 4, 0, " Startup Delay per User: ");
  // Startup delay is printed as milliseconds, and the timeout and sampling interval as seconds,
  // with the numbers taken as the data holds them.
  addFont4Cell(inpTable, 4, 1, " " + Lib.formatLong(performanceDataArr[0].getStartupDelay()) + " millisec ");

  // -------------------------------------

  addFont4Cell(inpTable, 5, 0, " Request Timeout per URL: ");
  addFont4Cell(inpTable, 5, 1, " " + Lib.formatInt(performanceDataArr[0].getRequestTimeout()) + " sec ");

  // -------------------------------------

  addFont4Cell(inpTable, 6, 0, " Statistic Sampling Interval: ");
  addFont4Cell(inpTable, 6, 1, " " + Lib.formatInt(performanceDataArr[0].getSamplingInterval()) + " sec ");

  // -------------------------------------

  addFont4Cell(inpTable, 7, 0, " Additional Sampling Rate per Web Page Call: ");
  // The two additional sampling rates are printed as raw numbers followed by a percent sign.
  addFont4Cell(inpTable, 7, 1, " " + performanceDataArr[0].getPercentilePageSamplingRate() + "% ");

  // -------------------------------------

  addFont4Cell(inpTable, 8, 0, " Additional Sampling Rate per URL Call: ");
  addFont4Cell(inpTable, 8, 1, " " + performanceDataArr[0].getPercentileUrlSamplingRate() + "% ");

  // ---------------------------------------

  document.add(inpTable);

  // User input fields come as two arrays, names and values, read at the same index. The values
  // array must be at least as long as the names array, or the loop throws
  // ArrayIndexOutOfBoundsException; with no names the table is skipped.
  int userInputValues = performanceDataArr[0].getUserInputFieldNames().length;
  if (userInputValues > 0) {
    ExtTable uinTable = new ExtTable(2, 1 + userInputValues); // columns, rows
    uinTable.setOffset(0);
    uinTable.setAlignment(Table.ALIGN_LEFT);
    float[] widthsIt1_2 = {0.35f, 0.65f}; // percentage
    uinTable.setWidths(widthsIt1_2);
    uinTable.setWidth(90);
    uinTable.setCellpadding(0);
    uinTable.setCellspacing(2);
    uinTable.setAutoFillEmptyCells(true);

    addFont4CellBold(uinTable, 0, 0, 2, " User Input Fields ", ServerImageColor.prxDarkgrey().getAwtColor());
    for (int u = 0; u < userInputValues; u++) {
      addFont4Cell(uinTable, 1 + u, 0, " " + performanceDataArr[0].getUserInputFieldNames()[u] + " ");
      addFont4Cell(uinTable, 1 + u, 1, " " + performanceDataArr[0].getUserInputFieldValues()[u] + " ");
    }

    document.add(uinTable);
  }

  // ===============================================================================================
  // Real-Time-Comments
  // ===============================================================================================
  document.newPage();
  StringBuffer rtcSectionBuffer = new StringBuffer();
  rtcSectionBuffer.append("1.1  Real-Time Comments");
  document.add(new Paragraph(rtcSectionBuffer.toString(), getFont4Bold()));

  PerformanceDataRealTimeComment[] realTimeComments = performanceDataArr[0].getRealTimeComments();

  if (realTimeComments.length > 0) {
    ExtTable rtcTable = new ExtTable(3, 1 + realTimeComments.length); // columns, rows
    rtcTable.setAlignment(Table.ALIGN_LEFT);
    float[] widthsRtc1_2 = {0.18f, 0.14f, 0.68f}; // percentage
    rtcTable.setWidths(widthsRtc1_2);
    rtcTable.setWidth(100);
    rtcTable.setCellpadding(0);
    rtcTable.setCellspacing(2);
    rtcTable.setAutoFillEmptyCells(true);

    addFont4CellBold(rtcTable, 0, 0, 1, " Date ", ServerImageColor.prxBlueBg().getAwtColor());
    addFont4CellBold(rtcTable, 0, 1, 1, " Elapsed Time ", ServerImageColor.prxBlueBg().getAwtColor());
    addFont4CellBold(rtcTable, 0, 2, 1, " Real-Time Comment ", ServerImageColor.prxBlueBg().getAwtColor());
    for (int rtc = 0; rtc < realTimeComments.length; rtc++) {
      // The wall-clock time of each comment is the test start plus the comment's elapsed offset.
      // The elapsed column rounds to whole seconds, so 90500 ms gives 90.5, which Math.round turns
      // into 91 s.
      long commentDate = performanceDataArr[0].getStartDate() + realTimeComments[rtc].getElapsedTimeMillis();
      addFont4Cell(rtcTable, 1 + rtc, 0, " " + ZoneTime.dateToShortString(new Date(commentDate), false) + " ");
      addFont4Cell(rtcTable, 1 + rtc, 1, " " + Lib.formatElapsedSeconds(Math.round(realTimeComments[rtc].getElapsedTimeMillis() / 1000f)) + " ");
      addFont4Cell(rtcTable, 1 + rtc, 2, " " + realTimeComments[rtc].getRealTimeComment() + " ");
    }
    document.add(rtcTable);
      // A small blank line separates the comment table from the next subsection.
      document.add(new Paragraph(" ", getSmallUrlFont()));
  } else {
    // [none] is added as a bare Chunk between blank paragraphs, so the empty case keeps similar
    // spacing to a filled table.
    document.add(new Paragraph(" ", getSmallUrlFont()));
    Chunk chunk = new Chunk("[none]");
    chunk.setFont(getFont4());
    document.add(chunk);
    document.add(new Paragraph(" ", getSmallUrlFont()));
    document.add(new Paragraph(" ", getSmallUrlFont()));
  }

  // ===============================================================================================
  // Load-Test Sequence
  // ===============================================================================================
  document.add(new Paragraph("1.2  Test Sequence - Executed Web Session", getFont4Bold()));

  // First pass over the records counts page-break records and notes whether any of them carries a
  // screenshot. That single flag decides between a plain list and a thumbnail grid for all pages.
  boolean thumbnailsIncluded = false;

  int pages = 0;
  for (int i = 0; i < performanceDataRecord.length; i++) {
    if (performanceDataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) { // page
      pages++;
      // check screenshot
      if (performanceDataRecord[i].hasScreenshotImage()) {
        thumbnailsIncluded = true;
      }
    }
  } // for

  if (!thumbnailsIncluded) {
    // The list is unnumbered with a 10-point symbol indent, and each page-break record adds its
    // label as one item.
    com.lowagie.text.List performanceDataList = new com.lowagie.text.List(false, 10);
    for (int i = 0; i < performanceDataRecord.length; i++) {
      switch (performanceDataRecord[i].getDataType()) {
        case PerformanceDataRecord.TYPE_PAGE_BREAK: // page
          // add new record
          Chunk chunk = new Chunk(performanceDataRecord[i].getInfoText());
          chunk.setFont(getFont4());
          performanceDataList.add(new ListItem(chunk));
          break;

        case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: // url
          // A URL record at index 0 has no page break before it, so a Start Page (unlabeled) item
          // is listed for it.
          if (i == 0) {
            chunk = new Chunk("Start Page (unlabeled)");
            chunk.setFont(getFont4());
            performanceDataList.add(new ListItem(chunk));
          }
          // add url
          if (performanceDataRecord[i].getFailedCount() > 0 && performanceDataRecord[i].getPassedCount() == 0) {
            // A URL that failed at least once and never passed adds an incomplete marker after the
            // page item it follows. URLs that passed add nothing to the list.
            chunk = new Chunk("[ -- test incomplete -- ]");
            chunk.setFont(getFont4());
            performanceDataList.add(new ListItem(chunk));
          }
          break;

        default:
          break;
      } // switch
    } // for

    document.add(performanceDataList);

  } else {
    // include thumbnails
    int rows = pages/2;
    // The grid has two thumbnails per row, so rows is the page count divided by 2, rounded up: 5
    // pages give 2 + 1 = 3 rows.
    if (pages % 2 > 0) {
      rows = rows + 1;
    }
    ExtTable testSequenceTable = new ExtTable(2, rows); // columns, rows
    testSequenceTable.setBorderWidth(2);
    testSequenceTable.setBorderColor(new Color(255, 255, 255));
    testSequenceTable.setAlignment(Table.ALIGN_LEFT);
    testSequenceTable.setWidth(100);
    testSequenceTable.setCellpadding(3);
    testSequenceTable.setCellspacing(5);
    testSequenceTable.setCellsFitPage(true);
    testSequenceTable.setAutoFillEmptyCells(true);

    int pageCount = 0;
    for (int i=0; i < performanceDataRecord.length; i++) {
      switch (performanceDataRecord[i].getDataType()) {
        case PerformanceDataRecord.TYPE_PAGE_BREAK: // page
          // pageCount counts the page-break records seen so far and maps each one to row n / 2 and
          // column n % 2. The fourth page (n = 3) lands in row 1, column 1.
          int row = pageCount / 2;
          int col = pageCount % 2;
          pageCount++;
          if (performanceDataRecord[i].hasScreenshotImage()) {
            ScreenshotImage screenshotImage = performanceDataRecord[i].getScreenshotImage();

            // store temp. screenshot image attribute for PDF report
            int height = 150;
            // The screenshot is prepared for a 150-point-high rendering, then stored in the shared
            // hashtable under a name ending in its MD5.
            screenshotImage.calcNewWidth(height);
            String md5 = screenshotImage.calcMD5();
            WebAdminHashtable.setAttribute("screenshotImage" + md5, screenshotImage);
            // The image is then fetched from the local host at WebAdmin.httpdPort. The request
            // carries the same MD5 as imageIndex and the same height, matching the attribute
            // stored above.
            String baseURL = "http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/WebAdminHashtableTempScreenshotImageWeblet?imageIndex=" + md5;
            String imgLink = baseURL + "&height=" + height;

            URL url2 = new URL(imgLink);
            Image image2 = Image.getInstance(url2);

            // Screenshot cells use this fixed RGB fill, with the label and the description footer
            // drawn in white on it.
            ServerImageColor color = new ServerImageColor(92, 125, 188);

            addFont4ImageCellBoldWhiteText(testSequenceTable, row, col, 1, " " + performanceDataRecord[i].getInfoText(), color.getAwtColor(), image2, " " + screenshotImage.getTextDescription());

          } else {
            // no screenshot image
            addFont4CellBoldNoAlign(testSequenceTable, row, col, 1, " " + performanceDataRecord[i].getInfoText(), ServerImageColor.prxLightgrey().getAwtColor());
          }
          break;

        default:
          break;
      } // switch
    } // for

    document.add(testSequenceTable);
  }

  // ---------------------------------------
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph("1.3  Data Source", getFont4Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // ---------------------------------------
  Chunk chunk = new Chunk(analyseLoadtestResultCacheItem.getShortUploadFilename());
  // Shows, in red, the short upload filename of the cache item for key 0.
  chunk.setFont(getFont4Red());
  document.add(chunk);

  document.newPage();

  // ===============================================================================================
  // Measured Results
  // ===============================================================================================

  // ---------------------------------------
  document.add(new Paragraph("2. Test Result Summary", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // ---------------------------------------
  document.add(new Paragraph("Real Test Duration: " + Lib.formatElapsedSeconds((int)(performanceDataArr[0].getTestDurationMillis() / 1000)), getFont4()));

  // ---------------------------------------
  ExtTable urlTable = new ExtTable(2, 5); // columns, rows
  // Each of the three summary tables is 72 percent wide, with a 0.4 : 0.6 label/value split and a
  // colored header row at row 0.
  urlTable.setAlignment(Table.ALIGN_LEFT);
  float[] widthsHt1 = {0.4f, 0.6f}; // percentage
  urlTable.setWidths(widthsHt1); // percentage
  urlTable.setWidth(72);
  urlTable.setCellpadding(0);
  urlTable.setCellspacing(2);
  urlTable.setAutoFillEmptyCells(true);

  addFont4CellBold(urlTable, 0, 0, 2, " Measured Results: URL Calls ", ServerImageColor.orangeyellow().getAwtColor());

  // --------------------------------------
  addFont4Cell(urlTable, 1, 0, " Total Passed URL Calls: ");
  addFont4Cell(urlTable, 1, 1, " " + Lib.formatLong(performanceDataArr[0].getTotalPassed()) + " ");

  // -------------------------------------
  addFont4Cell(urlTable, 2, 0, " Total Failed URL Calls: ");
  // totalFailed is used again later: sections 11 and 12 and the page break before section 13 all
  // branch on it. Zero or less prints a plain 0, and positive counts get the failure background.
  long totalFailed = performanceDataArr[0].getTotalFailed();
  if (totalFailed <= 0) {
    addFont4Cell(urlTable, 2, 1, " 0 ");
  } else {
    addFont4Cell(urlTable, 2, 1, " " + Lib.formatLong(totalFailed) + " ", ServerImageColor.prxFailure().getAwtColor());
  }

  // -------------------------------------
  addFont4Cell(urlTable, 3, 0, " Average Network Connect Time per URL Call: ");
  // A negative average connect time means no data and prints a --- placeholder.
  long avNetworkConnectTime = performanceDataArr[0].getAverageNetworkEstablishTime();
  if (avNetworkConnectTime >= 0) {
    addFont4Cell(urlTable, 3, 1, " " + Lib.formatLong(avNetworkConnectTime) + " millisec ");
  } else {
    addFont4Cell(urlTable, 3, 1, " --- millisec ");
  }

  // -------------------------------------
  float reNetworkConnectionRate = performanceDataArr[0].getRecycledNetworkConnectionRate();
  // A negative recycled-connection rate is clamped to 0 before formatting, as on the first page.
  if (reNetworkConnectionRate <= 0) {
    reNetworkConnectionRate = 0f;
  }
  addFont4Cell(urlTable, 4, 0, " HTTP Keep-Alive Efficiency: ");
  addFont4Cell(urlTable, 4, 1, " " + Lib.formatFloat(reNetworkConnectionRate) + "%  (re-used network connections) ");

  document.add(urlTable);

  // ---------------------------------------
  ExtTable mrTable = new ExtTable(2, 7); // columns, rows
  mrTable.setAlignment(Table.ALIGN_LEFT);
  float[] widthsHt11 = {0.4f, 0.6f}; // percentage
  mrTable.setWidths(widthsHt11); // percentage
  mrTable.setWidth(72);
  mrTable.setCellpadding(0);
  mrTable.setCellspacing(2);
  mrTable.setAutoFillEmptyCells(true);

  addFont4CellBold(mrTable, 0, 0, 2, " Measured Results: per Single User - per Loop ", ServerImageColor.orangeyellow().getAwtColor());

  // ---------------------------------------
  addFont4Cell(mrTable, 1, 0, " Average Session Time per Loop: ");

  // Session time arrives in milliseconds and is shown in seconds. The value is printed whenever
  // the passed loop count is zero or more, and --- appears only for a negative count.
  float avSessionTime = performanceDataArr[0].getSessionTime() / 1000f;
  if (performanceDataArr[0].getPassedLoops() >= 0L) {
    addFont4Cell(mrTable, 1, 1, " " + Lib.formatFloat(avSessionTime) + " sec/loop ");
  } else {
    addFont4Cell(mrTable, 1, 1, " --- sec/loop ");
  }

  // -------------------------------------
  addFont4Cell(mrTable, 2, 0, " URL Response Time Summary: ");

  // The URL response time sum is converted from milliseconds to seconds without a range check.
  long urlResponseTimeSum = performanceDataArr[0].getUrlResponseTimeSum();
  addFont4Cell(mrTable, 2, 1, " " + Lib.formatFloat(urlResponseTimeSum / 1000f) + " sec/loop  (accumulated user's wait time) ");

  // -------------------------------------
  addFont4Cell(mrTable, 3, 0, " Page Break Delay Summary: ");
  long pageBreakDelaySum = performanceDataArr[0].getPageBreakDelaySum();

  // A negative page-break delay sum means no data and prints the --- placeholder.
  if (pageBreakDelaySum >= 0L) {
    addFont4Cell(mrTable, 3, 1, " " + Lib.formatFloat(pageBreakDelaySum / 1000f) + " sec/loop  (accumulated user's think time) ");
  } else {
    addFont4Cell(mrTable, 3, 1, " --- sec/loop ");
  }

  // -------------------------------------
  addFont4Cell(mrTable, 4, 0, " Average Response Time per Page: ");

  long avRespTimePerPage = performanceDataArr[0].getAveragePageTime();
  if (avRespTimePerPage >= 0L) {
    addFont4Cell(mrTable, 4, 1, " " + Lib.formatFloat(avRespTimePerPage / 1000f) + " sec/page  (user's wait time per page) ");
  } else {
    addFont4Cell(mrTable, 4, 1, " --- sec/page ");
  }

  // ---------------------------------------
  addFont4Cell(mrTable, 5, 0, " Network Throughput per User: ");
  // Bytes divided by milliseconds equals kilobytes (1000 bytes) per second: 500000 bytes over
  // 10000 ms gives 50. Because this is float division, a zero session time yields Infinity or NaN
  // rather than an exception, and that value is formatted.
  float bandwidth = ((float) performanceDataArr[0].getSessionSize()) / performanceDataArr[0].getSessionTime();
  addFont4Cell(mrTable, 5, 1, " " + Lib.formatFloat(bandwidth) + " Kbytes/sec ");

  // ---------------------------------------
  addFont4Cell(mrTable, 6, 0, " SSL Session Cache Efficiency: ");

  float sslCacheEfficiency = performanceDataArr[0].getSSLCacheEfficiency();
  // Exactly -1 marks missing SSL data; any other value, including 0, is printed as a percentage.
  if (sslCacheEfficiency != -1f) {
    addFont4Cell(mrTable, 6, 1, " " + Lib.formatFloat(sslCacheEfficiency) + "% (re-used SSL sessions - over all loops) ");
  } else {
    addFont4Cell(mrTable, 6, 1, " [no data] ");
  }

  // ---------------------------------------

  document.add(mrTable);

  // ---------------------------------------
  ExtTable mrTable2 = new ExtTable(2, 4); // columns, rows
  mrTable2.setAlignment(Table.ALIGN_LEFT);
  float[] widthsHt12 = {0.4f, 0.6f}; // percentage
  mrTable2.setWidths(widthsHt12); // percentage
  mrTable2.setWidth(72);
  mrTable2.setCellpadding(0);
  mrTable2.setCellspacing(2);
  mrTable2.setAutoFillEmptyCells(true);

  addFont4CellBold(mrTable2, 0, 0, 2, " Overall Test Results ", ServerImageColor.orangeyellow().getAwtColor());

  // ---------------------------------------
  addFont4Cell(mrTable2, 1, 0, " Web Transaction Rate: ");
  addFont4Cell(mrTable2, 1, 1, " " + Lib.formatFloat(performanceDataArr[0].getWebTransactionRate()) + " URL calls/sec  (server throughput) ");

  // ---------------------------------------
  addFont4Cell(mrTable2, 2, 0, " Session Failure Rate: ");

  // Three cases: a positive rate gets the failure background, exactly zero prints 0.0%, and a
  // negative rate means no data and prints ---%.
  float sessionErrorRate = performanceDataArr[0].getSessionErrorRate();
  if (sessionErrorRate >= 0f) {
    if (sessionErrorRate > 0f) {
      addFont4Cell(mrTable2, 2, 1, " " + Lib.formatFloat(sessionErrorRate) + "% ", ServerImageColor.prxFailure().getAwtColor());
    } else {
      addFont4Cell(mrTable2, 2, 1, " 0.0% ");
    }
  } else {
    addFont4Cell(mrTable2, 2, 1, " ---% ");
  }

  // ---------------------------------------
  addFont4Cell(mrTable2, 3, 0, " Total Network Throughput: ");
  // Bytes over milliseconds, times 8 bits, divided by 1000 gives Mbit/s. For example, 250000000
  // bytes over 100000 ms is 2500 bytes/ms, times 8 is 20000, divided by 1000 is 20 Mbit/s.
  float totalBandwidth = ((float) performanceDataArr[0].getTotalSize()) / performanceDataArr[0].getTestDurationMillis() * 8f / 1000f;
  addFont4Cell(mrTable2, 3, 1, " " + Lib.formatFloat(totalBandwidth) + " Mbit/sec ");

  // ---------------------------------------

  document.add(mrTable2);

  // ===============================================================================================
  // Response Time per Web Page
  // ===============================================================================================
  document.newPage();
  document.add(new Paragraph("3. Response Time per Page", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // One bar chart is requested per block of 20 pages, passing startPage = 0, 20, 40 and so on; 45
  // pages give three charts, each followed by newPage. With no pages, no chart is added.
  int pageCount = performanceDataArr[0].getPageBreakIndexes().length;
  for (int p=0; p < pageCount; p++) {
    if ((p % 20) == 0) {

      Image image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/SessionTimePerPageBarChartImageWeblet?key_0="
          + performanceDataKeys[0] + "&BW=560&RB=310&BH=282&startPage=" + p));
      image2.scalePercent(80);
      document.add(image2);
      document.newPage();
    }
  }

  // Only page-break records with at least 5 passed data ticks and a positive 90th percentile are
  // charted. An ArrayIndexOutOfBoundsException from the percentile lookup is swallowed and leaves
  // p90 at -1, which excludes the page.
  if (webPagePercentileDiagramms || webPageDataTickDiagramms) {

    int subSection = 0;

    Vector pageNumberVector = new Vector();
    int[] pageBreakIndexes = performanceDataArr[0].getPageBreakIndexes();
    for (int p = 0; p < pageBreakIndexes.length; p++) {
      int p90 = -1;
      // pageBreakIndexes holds record indices. The page's record is found in the full record
      // array, and that record index, not the page number, is passed on as urlTargetIndex.
      PerformanceDataRecord perfDataRecord = performanceDataRecord[pageBreakIndexes[p]];
      if (perfDataRecord.hasMinNumberOfPassedPerformanceDataTicks(5)) {
        try {
          p90 = perfDataRecord.getPercentile().getPercent(90);
          if (p90 <= 0) {
            p90 = -1;
          }
        } catch (ArrayIndexOutOfBoundsException ex) {
          // ignore
        }
      }
      if (p90 > 0) {
        pageNumberVector.addElement(new Integer(pageBreakIndexes[p]));
      }
    } // for

    // subSection counts only the subsections actually emitted. With only data-tick diagrams
    // requested they are numbered 3.1; with both, 3.1 and 3.2.
    if (pageNumberVector.size() > 0 && webPagePercentileDiagramms) {
      subSection++;
      document.add(new Paragraph("3." + subSection + " Response Time Percentile Statistics per Page", getFont4Bold()));
      document.add(new Paragraph(" ", getSmallUrlFont()));
      document.add(new Paragraph(" ", getSmallUrlFont()));

      for (int p = 0; p < pageNumberVector.size(); p++) {
        int urlTargetIndex = ((Integer) pageNumberVector.elementAt(p)).intValue();
        String labelText = performanceDataArr[0].getPageInfoTextOfUrl(urlTargetIndex);
        document.add(new Paragraph("Percentile Statistic - " + labelText, getFont4()));
        document.add(new Paragraph(" ", getSmallSpaceFont()));

        // Each qualifying page gets its own chart at 85 percent scale followed by newPage, so the
        // next subsection or section 4 starts on a fresh page.
        Image image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultPagePercentileImageWeblet?key="
            + performanceDataKeys[0] + "&urlTargetIndex=" + urlTargetIndex));

        image2.scalePercent(85);
        document.add(image2);
        document.newPage();
      }

    }

    if (pageNumberVector.size() > 0 && webPageDataTickDiagramms) {
      subSection++;
      document.add(new Paragraph("3." + subSection + " Response Time per Page", getFont4Bold()));
      document.add(new Paragraph(" ", getSmallUrlFont()));
      document.add(new Paragraph(" ", getSmallUrlFont()));

      for (int p = 0; p < pageNumberVector.size(); p++) {
        int urlTargetIndex = ((Integer) pageNumberVector.elementAt(p)).intValue();
        String labelText = performanceDataArr[0].getPageInfoTextOfUrl(urlTargetIndex);
        document.add(new Paragraph("Response Time - " + labelText, getFont4()));
        document.add(new Paragraph(" ", getSmallSpaceFont()));

        // This uses the same chart weblet and query parameter as the per-URL data-tick charts in
        // section 4, with the page-break record index as the target.
        Image image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultDataTickImageWeblet?key_0="
        + performanceDataKeys[0] + "&imgUrlTragetIndex=" + urlTargetIndex));

        image2.scalePercent(85);
        document.add(image2);
        document.newPage();

      }
    }
  } // if

  // ===============================================================================================
  // Response Time per Page Table - detail list of all url's
  // ===============================================================================================
  document.add(new Paragraph("4. Response Time per URL", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // ---------------------------------------
  ExtTable perfRecordTable = new ExtTable(7, 1); // columns, rows
  // Seven columns: test index, passed, failed, average time, 90th percentile, average size and
  // URL, with relative widths from 0.05 to 0.75. Cells are placed at explicit rows computed from
  // the record index.
  perfRecordTable.setAlignment(Table.ALIGN_LEFT);
  float[] widthsIt1Table = {0.05f, 0.07f, 0.07f, 0.08f, 0.08f, 0.10f, 0.75f}; // percentage
  perfRecordTable.setWidths(widthsIt1Table);
  perfRecordTable.setWidth(96);
  perfRecordTable.setCellpadding(1);
  perfRecordTable.setCellspacing(1);
  perfRecordTable.setAutoFillEmptyCells(true);

  // Running state for the current page: urlCounter counts URL rows since the last page header. The
  // totals use -1 to mean no value yet, which displayUrlPageSummary prints as a placeholder for
  // time and size.
  int urlCounter = 0;
  long totalPassed = -1;
  long totalPageFailed = -1;
  long totalAverageTime = -1;
  long totalBytesSent = -1;
  int totalPercentile90 = -1;
  // globalOffset counts the extra rows inserted so far (summaries, spacers, headers), so record i
  // always lands in row i + globalOffset. firstDisplayedRow suppresses the spacer before the very
  // first page header.
  int globalOffset = 0;
  boolean firstDisplayedRow = true;

  // display all url's of current page
  for (int i = 0; i < performanceDataRecord.length; i++) {

    // Trace for records [page, url, url, page, url]: the title goes in row 0 and the header in row
    // 1; the URLs go in rows 2 and 3. At i = 3, the summary goes in row 4, the spacer in row 5,
    // the title in row 6 and the header in row 7. The URL goes in row 8, and the final summary in
    // row 9.
    switch (performanceDataRecord[i].getDataType()) {
      case PerformanceDataRecord.TYPE_PAGE_BREAK: // page
        // The previous page's summary takes the row that this record would have used, so
        // globalOffset is raised afterwards to move the page header down by one.
        if (urlCounter > 0) {
          // display url line
          displayUrlPageSummary(perfRecordTable, i, globalOffset, totalPassed, totalPageFailed, totalAverageTime, totalPercentile90, totalBytesSent, urlCounter);
          globalOffset++;
        }
        // Every page header except the first is preceded by a thin spacer row spanning all 7
        // columns, which costs one more offset row.
        if (!firstDisplayedRow) {
          Cell cell0 = new Cell();
          cell0.add(new Paragraph(" ", getSmallSpaceFont()));
          cell0.setColspan(7);
          perfRecordTable.addCell(cell0, i + globalOffset, 0);
          globalOffset++;
        }
        String testNumberText = "[" + i + "]";
        addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 0, testNumberText);
        // new web page
        String pageHeader = performanceDataRecord[i].getInfoText();
        // The think time is converted from milliseconds to seconds with one decimal; for example,
        // 2500 ms prints as 2.5 seconds.
        String pageText = pageHeader + "      (user's think time = " + Lib.formatFloat(performanceDataRecord[i].getAveragePageBreakDelay() / 1000f, 1) + " seconds)";
        Cell cellp = new Cell();
        cellp.add(new Paragraph(" " + pageText, getSmallUrlFontBold()));
        cellp.setBackgroundColor(ServerImageColor.prxBlueBg().getAwtColor());
        cellp.setVerticalAlignment(Cell.ALIGN_MIDDLE);
        // column span
        cellp.setColspan(6);
        perfRecordTable.addCell(cellp, i + globalOffset, 1);
        // init page summary
        totalPercentile90 = -1;
        // The page's 90th percentile comes from the page-break record itself, not from its URLs.
        // It stays -1 when there are fewer than 5 passed ticks or the lookup throws.
        if (performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
          try {
            totalPercentile90 = performanceDataRecord[i].getPercentile().getPercent(90);
          } catch (ArrayIndexOutOfBoundsException ex) {
            // ignore
          }
        }
        // The column header row takes one more row, so globalOffset grows again and the next URL
        // record lands below it.
        globalOffset++;
        // new column header
        addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 0, "Test");
        addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 1, "# Passed");
        addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 2, "# Failed");
        addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 3, "AV Time");
        addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 4, "<= 90%");
        addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 5, "AV Size");
        addSmallUrlFontCellBold(perfRecordTable, i + globalOffset, 6, "URL");
        // reset values
        urlCounter = 0;
        totalPassed = -1;
        totalPageFailed = -1;
        totalAverageTime = -1;
        totalBytesSent = -1;
        firstDisplayedRow = false;
        break;

      case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: // url
        urlCounter++;
        testNumberText = "[" + i + "]";
        addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 0, testNumberText);
        // report information
        // passed
        long passedCount = performanceDataRecord[i].getPassedCount();
        addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 1, "" + passedCount);
        // The passed total is the minimum over the page's URLs, not the sum: URLs passing 10, 8
        // and 9 times give 8. The first URL replaces the -1 start value.
        if (totalPassed == -1) {
          totalPassed = passedCount;
        } else if (passedCount < totalPassed) {
          // total number of passed = minimum number of passed of all data records
          totalPassed = passedCount;
        }
        // failed
        long failedCount = performanceDataRecord[i].getFailedCount();
        if (failedCount == 0) {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 2, "" + failedCount);
        } else {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 2, "" + failedCount, ServerImageColor.prxFailure().getAwtColor());
        }
        // The failed total is a plain sum over the page's URLs, with the first count replacing the
        // -1 start value.
        if (totalPageFailed == -1) {
          totalPageFailed = failedCount;
        } else {
          totalPageFailed = totalPageFailed + failedCount;
        }
        // average time
        long averageTime = performanceDataRecord[i].getAverageTime();
        // Only non-negative averages are accumulated, so the page total is the sum of per-URL
        // averages, for example 120 ms + 80 ms = 200 ms. URLs without data are skipped and show
        // ---.
        if (averageTime >= 0) {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 3, "" + averageTime + " ms");
          if (totalAverageTime == -1) {
            totalAverageTime = averageTime;
          } else {
            totalAverageTime = totalAverageTime + averageTime;
          }
        } else {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 3, "--- ms");
        }
        // percentile <= 90%
        int p90 = -1;
        // The per-URL percentile follows the same rule as for pages (5 passed ticks, exception
        // swallowed) but is not added to any page total.
        if (performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
          try {
            p90 = performanceDataRecord[i].getPercentile().getPercent(90);
          } catch (ArrayIndexOutOfBoundsException ex) {
            // ignore
          }
        }
        if (p90 > 0) {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 4, "" + p90 + " ms");
        } else {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 4, "--- ms");
        }
        // average size
        long averageSize = performanceDataRecord[i].getAverageSize();
        // Average sizes are summed like the times, skipping negative values, to give the page's
        // byte total.
        if (averageSize >= 0) {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 5, "" + averageSize + " bytes");
          if (totalBytesSent == -1) {
            totalBytesSent = averageSize;
          } else {
            totalBytesSent = totalBytesSent + averageSize;
          }
        } else {
          addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 5, "--- bytes");
        }
        // url info
        String urlText = performanceDataRecord[i].getInfoText();
        // URL text longer than 100 characters is shortened with .. to keep the wide column to one
        // line where possible.
        urlText = Lib.truncateString(urlText, 100, "..");
        addSmallUrlFontCell(perfRecordTable, i + globalOffset, 6, urlText);
        break;

      default:
        // Any record that is neither a page break nor a URL first closes the current page's
        // summary. It then gets its index and a [no data] cell spanning the six data columns.
        if (urlCounter > 0) {
          // display url line
          displayUrlPageSummary(perfRecordTable, i, globalOffset, totalPassed, totalPageFailed, totalAverageTime, totalPercentile90, totalBytesSent, urlCounter);
          globalOffset++;
          urlCounter = 0;
        }
        // display new row
        testNumberText = "[" + i + "]";
        addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 0, testNumberText);

        Cell cellU = new Cell();
        cellU.add(new Paragraph("[no data]", getSmallUrlFont()));
        cellU.setVerticalAlignment(Cell.ALIGN_MIDDLE);
        cellU.setColspan(6);
        perfRecordTable.addCell(cellU, i + globalOffset, 1);
        break;
    } // switch

  } // for

  // After the loop the last page's summary is still pending. Passing the record count as i puts it
  // in the row right after the last record.
  if (urlCounter > 0) {
    // display url page summary
    displayUrlPageSummary(perfRecordTable, performanceDataRecord.length, globalOffset, totalPassed, totalPageFailed, totalAverageTime, totalPercentile90, totalBytesSent, urlCounter);
    globalOffset++;
  }

  // -----------------
  document.add(perfRecordTable);

  // ===============================================================================================
  // Top time-consuming URLs
  // ===============================================================================================

  document.newPage();
  document.add(new Paragraph("4.1 Top Time-Consuming URLs", getFont4Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // The top time-consuming URLs chart is added at full scale on its own page; the query value
  // besides the key is passed as written.
  Image image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultResponseTimePerUrlImageWeblet?key_0="
          + performanceDataKeys[0]+ "&RB=440"));
  image2.scalePercent(100);
  document.add(image2);

  document.newPage();

  if (urlPercentileDiagramms || urlDataTickDiagramms) {

    // Numbering starts at 1 because 4.1 is already used, so the optional sections become 4.2 and
    // 4.3.
    int subSection = 1;

    // This is the same record array as performanceDataRecord, read again from the data set.
    PerformanceDataRecord[] perfDataRecords = performanceDataArr[0].getPerformanceDataRecord();

    // detect valid records with at least 5 passed data ticks
    Vector dataRecordIndexesWithPercentileStatistic = new Vector();
    for (int i = 0; i < perfDataRecords.length; i++) {
      // A record qualifies if it is valid performance data with at least 5 passed ticks. When
      // percentile diagrams are requested it also needs a positive 90th percentile, and this
      // stricter list is then used for the data-tick charts too.
      if (perfDataRecords[i].isValidPerformanceData()) {
        if (perfDataRecords[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
          if (urlPercentileDiagramms) {
            int p90 = -1;
            try {
              p90 = perfDataRecords[i].getPercentile().getPercent(90);
              if (p90 <= 0) {
                p90 = -1;
              }
            } catch (ArrayIndexOutOfBoundsException ex) {
              // ignore
            }
            if (p90 > 0) {
              dataRecordIndexesWithPercentileStatistic.addElement(new Integer(i));
            }
          } else {
            dataRecordIndexesWithPercentileStatistic.addElement(new Integer(i));
          }
        }
      }
    } // for

    if (dataRecordIndexesWithPercentileStatistic.size() > 0 && urlPercentileDiagramms) {
      subSection++;
      document.add(new Paragraph("4." + subSection + " Response Time Percentile Statistics per URL", getFont4Bold()));
      document.add(new Paragraph(" ", getSmallUrlFont()));
      document.add(new Paragraph(" ", getSmallUrlFont()));

      for (int d = 0; d < dataRecordIndexesWithPercentileStatistic.size(); d++) {
        int urlTargetIndex = ((Integer) dataRecordIndexesWithPercentileStatistic.elementAt(d)).intValue();
        String pageText = performanceDataArr[0].getPageInfoTextOfUrl(urlTargetIndex);
        // Each chart is labeled with the record index and the label of the page that URL belongs
        // to.
        document.add(new Paragraph("Percentile Statistic - URL [" + urlTargetIndex + "] on " + pageText, getFont4()));
        document.add(new Paragraph(" ", getSmallSpaceFont()));

        image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultUrlPercentileImageWeblet?key="
            + performanceDataKeys[0] + "&urlTargetIndex=" + urlTargetIndex));
        image2.scalePercent(85);
        document.add(image2);
        document.newPage();
      }
    }


    if (dataRecordIndexesWithPercentileStatistic.size() > 0 && urlDataTickDiagramms) {
      subSection++;
      document.add(new Paragraph("4." + subSection +" Response Time per URL", getFont4Bold()));
      document.add(new Paragraph(" ", getSmallUrlFont()));
      document.add(new Paragraph(" ", getSmallUrlFont()));

      for (int d = 0; d < dataRecordIndexesWithPercentileStatistic.size(); d++) {
        int urlTargetIndex = ((Integer) dataRecordIndexesWithPercentileStatistic.elementAt(d)).intValue();
        String pageText = performanceDataArr[0].getPageInfoTextOfUrl(urlTargetIndex);
        document.add(new Paragraph("Response Time - URL [" + urlTargetIndex + "] on " + pageText, getFont4()));
        document.add(new Paragraph(" ", getSmallSpaceFont()));

        image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultDataTickImageWeblet?key_0="
          + performanceDataKeys[0] + "&imgUrlTragetIndex=" + urlTargetIndex));

        image2.scalePercent(85);
        document.add(image2);
        document.newPage();
      }
    }
  }

  // ===============================================================================================
  // concurrent users
  // ===============================================================================================
  document.add(new Paragraph("5. Concurrent Users", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // Concurrent Users Diagramm
  image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultThreadImageWeblet?key_0="
      + performanceDataKeys[0]));
  // Sections 5 to 10 each add one full-scale chart from a different weblet for key 0 and end with
  // newPage, so each chart gets its own page.
  image2.scalePercent(100);
  document.add(image2);

  document.newPage();

  // ===============================================================================================
  // Average session times/user
  // ===============================================================================================
  document.add(new Paragraph("6. Average Session Time per User and Loop", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // Average Session times/user Diagramm
  image2 = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultAvSessionImageWeblet?key_0="
      + performanceDataKeys[0]));
  image2.scalePercent(100);
  document.add(image2);

  document.newPage();

  // ===============================================================================================
  // Webtransaction Rate
  // ===============================================================================================
  document.add(new Paragraph("7. Web Transaction Rate  (Server Throughput)", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  Image webtransactionRateImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultWebtransactionRateImageWeblet?key_0="
      + performanceDataKeys[0]));
  webtransactionRateImage.scalePercent(100);
  document.add(webtransactionRateImage);

  document.newPage();

  // ===============================================================================================
  // Number Of Loops
  // ===============================================================================================
  document.add(new Paragraph("8. Completed Loops", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // Loop Diagramm
  Image loopsImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultNumberOfLoopsImageWeblet?key_0="
      + performanceDataKeys[0]));
  loopsImage.scalePercent(100);
  document.add(loopsImage);

  document.newPage();

  // ===============================================================================================
  // Network Connect Time
  // ===============================================================================================
  document.add(new Paragraph("9. Network Connect Time", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // Networkconnecttime Diagramm
  Image networkConnectImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultAvNetworkConnectImageWeblet?key_0="
      + performanceDataKeys[0]));
  networkConnectImage.scalePercent(100);
  document.add(networkConnectImage);

  document.newPage();

  // ===============================================================================================
  // Total Network Throughput
  // ===============================================================================================
  document.add(new Paragraph("10. Total Network Throughput", getFont3Bold()));
  document.add(new Paragraph(" ", getSmallUrlFont()));
  document.add(new Paragraph(" ", getSmallUrlFont()));

  // Total Networkthroughput Diagramm
  Image networkThroughputImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultTotalNetworkImageWeblet?key_0="
      + performanceDataKeys[0]));
  networkThroughputImage.scalePercent(100);
  document.add(networkThroughputImage);

  document.newPage();

  // ===============================================================================================
  // Error Types
  // ===============================================================================================
  document.add(new Paragraph("11. Top Error Types", getFont3Bold()));
  // With no failed URL calls, section 11 prints a placeholder and no chart. Unlike the chart
  // branch it does not start a new page, so section 12 follows on the same page.
  if (totalFailed <= 0) {
    document.add(new Paragraph(" ", getSmallUrlFont()));
    document.add(new Paragraph("[No Errors]", getFont4()));
    document.add(new Paragraph(" ", getSmallUrlFont()));
  } else {
    document.add(new Paragraph(" ", getSmallUrlFont()));
  }
  document.add(new Paragraph(" ", getSmallUrlFont()));

  if (totalFailed > 0) {
    // Error Types Diagramm
    Image errorTypesImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultErrorTypesImageWeblet?key_0="
        + performanceDataKeys[0] + "&RB=440"));
    errorTypesImage.scalePercent(100);
    document.add(errorTypesImage);

    document.newPage();
  }

  // ===============================================================================================
  // Session Failures
  // ===============================================================================================
  document.add(new Paragraph("12. Session Failures", getFont3Bold()));
  if (totalFailed <= 0) {
    document.add(new Paragraph(" ", getSmallUrlFont()));
    document.add(new Paragraph("[No Session Failures]", getFont4()));
    document.add(new Paragraph(" ", getSmallUrlFont()));
  } else {
    document.add(new Paragraph(" ", getSmallUrlFont()));
  }
  document.add(new Paragraph(" ", getSmallUrlFont()));

  if (totalFailed > 0) {
    // Session Failures Diagramm
    Image sessionFailuresImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultSessionFailureImageWeblet?key_0="
        + performanceDataKeys[0]));
    sessionFailuresImage.scalePercent(100);
    document.add(sessionFailuresImage);

    document.newPage();
  }

  // ===============================================================================================
  // External measured data
  // ===============================================================================================

  // external measured data
  DataCollectionSequence[] dataCollectionSequences = performanceDataArr[0].getDataCollectionSet().getDataCollectionSequences();
  // The sequences are sorted by title before numbering. Index d below refers to the position in
  // this sorted array and is sent as dataCollectionIndex.
  DataCollectionSet.sortDataCollectionSequencesByTitle(dataCollectionSequences);

  if (dataCollectionSequences.length > 0) {
    // With no failures, section 12 did not end with newPage, so one is issued here. Otherwise the
    // newPage after the session failure chart has already started a fresh page.
    if (totalFailed <= 0) {
      document.newPage();
    }
    for (int d = 0; d < dataCollectionSequences.length; d++) {
      if (d == 0) {
        document.add(new Paragraph("13. External Measured Data ", getFont3Bold()));
        document.add(new Paragraph(" ", getSmallUrlFont()));
      }
      // The diagrams are numbered from 1; with three sequences the second reads 13.2 External
      // Measured Data (Diagram 2 of 3).
      document.add(new Paragraph("13." + (d+1) + " External Measured Data (Diagram " + (d+1) + " of " + dataCollectionSequences.length + ")", getFont3()));
      document.add(new Paragraph(" ", getSmallUrlFont()));
      document.add(new Paragraph(" ", getSmallUrlFont()));

      Image externalDataImage = Image.getInstance(new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultExternalDataImageWeblet?key_0="
          + performanceDataKeys[0] + "&dataCollectionIndex=" + d));
      externalDataImage.scalePercent(100);
      document.add(externalDataImage);

      document.newPage();
    }
  }

  // ===============================================================================================
  // Error Snapshots
  // ===============================================================================================
  if (!includeErrorSnapshots) {
    // Without error snapshots, the document is finished here exactly as at the end. document.close
    // must come before toByteArray, because closing writes the remaining PDF output into the
    // buffer.
    document.close();
    writer.close();
    baos.close();
    // return PDF document
    httpResponse.setContent(baos.toByteArray());
    httpResponse.setContentType("application/pdf");
    httpResponse.setAdditionalHeaderField("Pragma", "no-cache");

    return;
  }

  // The snapshot section takes number 14 only when section 13 was emitted.
  int sectionNumber = 13;
  if (dataCollectionSequences.length > 0) {
    sectionNumber = 14;
  }
  document.add(new Paragraph(""+sectionNumber+". Error Snapshots", getFont3Bold()));

  // This is only a presence check: it stops at the first URL record that has any failure info.
  int fails = 0;
  for (int i = 0; i < performanceDataRecord.length; i++) {
    if (performanceDataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA) { // url
      PerformanceDataRecordFailureInfo[] failureInfo = performanceDataRecord[i].getFailureInfo();
      if (failureInfo.length > 0) {
        fails = 1;
        break;
      }
    }
  }

  if (fails == 0) {
    document.add(new Paragraph(" ", getSmallUrlFont()));
    document.add(new Paragraph("[No Error Snapshots]", getFont4()));
    document.add(new Paragraph(" ", getSmallUrlFont()));
    document.add(new Paragraph(" ", getSmallUrlFont()));

  } else {
    document.add(new Paragraph(" ", getSmallUrlFont()));
    document.add(new Paragraph(" ", getSmallUrlFont()));

    // fSnaps counts snapshots across all records, so every snapshot after the first starts on a
    // new page.
    int fSnaps = 0;
    for (int i = 0; i < performanceDataRecord.length; i++) {

      if (performanceDataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA) { // url

        PerformanceDataRecordFailureInfo[] failureInfo = performanceDataRecord[i].getFailureInfo();

        for (int f = 0; f < failureInfo.length; f++) {
          fSnaps++;
          // The failed URL object can be null. Each use below checks for that and falls back to
          // --- or to the record's info text.
          HttpTestURL currentTestUrl = performanceDataRecord[i].getFailedUrl(failureInfo[f]);
          if (fSnaps > 1) {
            document.newPage();
          }
          String snapshotTitle = "URL[" + i + "], Error " + (f + 1) + ": ";
          if (currentTestUrl != null) {
            snapshotTitle = snapshotTitle + currentTestUrl.getErrorTypeString();
          }
          document.add(new Paragraph(snapshotTitle, getFont4Bold()));

          ExtTable errorTable = new ExtTable(2, 6); // columns, rows
          errorTable.setOffset(0);
          errorTable.setAlignment(Table.ALIGN_LEFT);
          float[] widthsErrorTable = {0.13f, 0.87f}; // percentage
          errorTable.setWidths(widthsErrorTable);
          errorTable.setWidth(96);
          errorTable.setCellpadding(1);
          errorTable.setCellspacing(1);
          errorTable.setAutoFillEmptyCells(true);

          addFont4Cell(errorTable, 0, 0, "Page:", ServerImageColor.prxFailure().getAwtColor());
          addFont4Cell(errorTable, 0, 1, performanceDataArr[0].getPageInfoTextOfUrl(i), ServerImageColor.prxFailure().getAwtColor());

          addFont4Cell(errorTable, 1, 0, "Error Date:", ServerImageColor.prxFailure().getAwtColor());

          // The failure time is shown as a date plus its offset from the test start, rounded to
          // whole seconds.
          long failureElapsedMillis = failureInfo[f].getFailureDate().getTime() - performanceDataArr[0].getStartDate();
          addFont4Cell(errorTable, 1, 1, ZoneTime.dateToShortString(failureInfo[f].getFailureDate(), false) + "  (" + Lib.formatElapsedSeconds(Math.round(failureElapsedMillis / 1000f)) + " after start date)", ServerImageColor.prxFailure().getAwtColor());

          addFont4Cell(errorTable, 2, 0, "Current Thread:", ServerImageColor.prxFailure().getAwtColor());
          addFont4Cell(errorTable, 2, 1, failureInfo[f].getFailureThreadName(), ServerImageColor.prxFailure().getAwtColor());

          String url = performanceDataRecord[i].getInfoText();

          boolean urlFromRequestHeader = false;
          if (currentTestUrl != null) {
            // use the URL of the request header if available
            HttpRequestHeader httpRequestHeaderObj = currentTestUrl.getRequestHeaderObject();
            if (httpRequestHeaderObj != null) {
              if (httpRequestHeaderObj.getTargetPath() != null) {
                // 128 is only the initial capacity; longer URLs make the buffer grow.
                StringBuffer urlStringBuffer = new StringBuffer(128); // StringBuffer-size enough for most URLs
                urlStringBuffer.append(httpRequestHeaderObj.getHttpRequestMethod() + " ");
                urlStringBuffer.append("http");
                if (httpRequestHeaderObj.useSSL()) {
                  urlStringBuffer.append("s");
                }
                urlStringBuffer.append("://");
                urlStringBuffer.append(httpRequestHeaderObj.getTargetHost());
                urlStringBuffer.append(":");
                urlStringBuffer.append(httpRequestHeaderObj.getTargetPort());
                urlStringBuffer.append(httpRequestHeaderObj.getTargetPath());
                url = urlStringBuffer.toString();
                urlFromRequestHeader = true;
              }
            }
          }

          addFont4Cell(errorTable, 3, 0, "URL [" + i + "]:", ServerImageColor.prxFailure().getAwtColor());
          addFont4Cell(errorTable, 3, 1, Lib.truncateString(url, 120, ".."), ServerImageColor.prxFailure().getAwtColor());

          addFont4Cell(errorTable, 4, 0, "URL Exec Step:", ServerImageColor.prxFailure().getAwtColor());
          if (currentTestUrl != null) {
            addFont4Cell(errorTable, 4, 1, HttpTestURL.executionStepToString(currentTestUrl.getExecutionStep()).toLowerCase(), ServerImageColor.prxFailure().getAwtColor());
          } else {
            addFont4Cell(errorTable, 4, 1, "---", ServerImageColor.prxFailure().getAwtColor());
          }

          addFont4Cell(errorTable, 5, 0, "Error Message:", ServerImageColor.prxFailure().getAwtColor());
          if (failureInfo[f].getErrorText() != null) {
            addFont4Cell(errorTable, 5, 1, Lib.truncateString(failureInfo[f].getErrorText(), 130, ".."), ServerImageColor.prxFailure().getAwtColor());
          } else {
            addFont4Cell(errorTable, 5, 1, "---", ServerImageColor.prxFailure().getAwtColor());
          }

          document.add(errorTable);

          //
          // check request header (multipart-boundary string)
          //
          String multipartBoundary = null;
          // Scans the raw request header for a multipart/form-data content type. A boundary found
          // here later suppresses the request content table.
          if (currentTestUrl != null) {
            Vector requestHeaderVector = new Vector();
            byte[] requestHeader = currentTestUrl.getRequestHeader();
            if (requestHeader != null) {
              // StringTokenizer treats \r and \n as separate delimiter characters and skips empty
              // tokens, so blank lines never become rows. new String decodes the bytes with the
              // platform default charset.
              StringTokenizer headerElements = new StringTokenizer(new String(requestHeader), "\r\n");
              while (headerElements.hasMoreTokens()) {
                String element = headerElements.nextToken();
                requestHeaderVector.addElement(element);
                String elementLc = element.toLowerCase();
                // The indexOf > 10 check requires the media type to appear after the header name,
                // as in content-type: multipart/form-data; boundary=xyz. The boundary is cut from
                // the original-case line after the first = following the word boundary.
                if (elementLc.startsWith("content-type") && elementLc.indexOf("multipart/form-data") > 10) {
                  // search multipartBoundary-String
                  int posBoundary = elementLc.indexOf("boundary");
                  if (posBoundary != -1) {
                    int posEqualSign = elementLc.indexOf("=", posBoundary);
                    multipartBoundary = element.substring(posEqualSign + 1).trim();
                  }
                }

              }
            }
            if (requestHeaderVector.size() > 0) {
              ExtTable inHeaderTable = new ExtTable(2, requestHeaderVector.size() + 1); // columns, rows
              inHeaderTable.setOffset(0);
              inHeaderTable.setAlignment(Table.ALIGN_LEFT);
              float[] inHeaderWidths = {0.04f, 0.96f}; // percentage
              inHeaderTable.setWidths(inHeaderWidths);
              inHeaderTable.setWidth(96);
              inHeaderTable.setCellpadding(1);
              inHeaderTable.setCellspacing(1);
              inHeaderTable.setAutoFillEmptyCells(true);

              addFont4Cell(inHeaderTable, 0, 0, 2, "HTTP Request Header ->", ServerImageColor.prxDarkgrey().getAwtColor());
              for (int h = 0; h < requestHeaderVector.size(); h++) {
                addFont4CellAlignRight(inHeaderTable, h + 1, 0, "" + (h + 1) + " ");
                addFont4Cell(inHeaderTable, h + 1, 1, Lib.truncateString((String) requestHeaderVector.elementAt(h), 120, ".."));
              }

              document.add(inHeaderTable);
            }
          }

          //
          // request content
          //
          if (currentTestUrl != null) {
            // The request body is parsed into name/value pairs only when it exists and is not
            // multipart. Multipart bodies get no content table.
            byte[] requestContent = currentTestUrl.getRequestContent();
            if (requestContent != null && multipartBoundary == null) {
              HttpCgiParamHandler httpCgiParamHandler = new HttpCgiParamHandler(new String(requestContent));
              Vector paramNameVector = httpCgiParamHandler.getParamNameVector();
              Vector paramValueVector = httpCgiParamHandler.getParamValueVector();

              // The name and value vectors are read at the same index, one numbered row per
              // parameter.
              ExtTable inContentTable = new ExtTable(2, paramNameVector.size() + 1); // columns, rows
              inContentTable.setOffset(0);
              inContentTable.setAlignment(Table.ALIGN_LEFT);
              float[] inContentWidths = {0.04f, 0.96f}; // percentage
              inContentTable.setWidths(inContentWidths);
              inContentTable.setWidth(96);
              inContentTable.setCellpadding(1);
              inContentTable.setCellspacing(1);
              inContentTable.setAutoFillEmptyCells(true);

              addFont4Cell(inContentTable, 0, 0, 2, "HTTP Request Content ->", ServerImageColor.prxDarkgrey().getAwtColor());
              for (int c = 0; c < paramNameVector.size(); c++) {
                addFont4CellAlignRight(inContentTable, c + 1, 0, "" + (c + 1) + " ");
                String content = (String) paramNameVector.elementAt(c) + " = " + (String) paramValueVector.elementAt(c);
                addFont4Cell(inContentTable, c + 1, 1, Lib.truncateString(content, 120, ".."));
              }

              document.add(inContentTable);
            }
          }

          //
          // header
          //
          if (currentTestUrl != null) {
            // A null response header vector skips the table; an empty one still adds the table
            // with only its heading row.
            Vector headerVector = currentTestUrl.getHeader();
            if (headerVector != null) {
              ExtTable inHeaderTable = new ExtTable(2, headerVector.size() + 1); // columns, rows
              inHeaderTable.setOffset(0);
              inHeaderTable.setAlignment(Table.ALIGN_LEFT);
              float[] inHeaderWidths = {0.04f, 0.96f}; // percentage
              inHeaderTable.setWidths(inHeaderWidths);
              inHeaderTable.setWidth(96);
              inHeaderTable.setCellpadding(1);
              inHeaderTable.setCellspacing(1);
              inHeaderTable.setAutoFillEmptyCells(true);

              addFont4Cell(inHeaderTable, 0, 0, 2, "HTTP Response Header <-", ServerImageColor.prxDarkgrey().getAwtColor());
              for (int h = 0; h < headerVector.size(); h++) {
                addFont4CellAlignRight(inHeaderTable, h + 1, 0, "" + (h + 1) + " ");
                addFont4Cell(inHeaderTable, h + 1, 1, Lib.truncateString((String) headerVector.elementAt(h), 120, ".."));
              }

              document.add(inHeaderTable);
            }
          }

          //
          // content - ascii only, binary content is unreadable
          //
          if (currentTestUrl != null) {
            // Only ASCII content is shown, in full and untruncated, in one cell beneath its
            // heading. Binary content is left out.
            if (currentTestUrl.hasContent()) {
              if (currentTestUrl.isAsciiContent()) {

                ExtTable inContentTable = new ExtTable(1, 2); // columns, rows
                inContentTable.setOffset(0);
                inContentTable.setAlignment(Table.ALIGN_LEFT);
                inContentTable.setWidth(96);
                inContentTable.setCellpadding(1);
                inContentTable.setCellspacing(1);
                inContentTable.setAutoFillEmptyCells(true);

                addFont4Cell(inContentTable, 0, 0, "HTTP Response Content <-", ServerImageColor.prxDarkgrey().getAwtColor());
                addFont4Cell(inContentTable, 1, 0, currentTestUrl.getContentString());

                document.add(inContentTable);
              }
            }
          }
        }
      }

    } // for
  } // if

  // ---------------------------------------
  document.close();
  writer.close();
  // The buffer is read only after document.close and writer.close. Closing a ByteArrayOutputStream
  // has no effect, so toByteArray still returns the finished PDF.
  baos.close();

  // return PDF document
  httpResponse.setContent(baos.toByteArray());
  httpResponse.setContentType("application/pdf");
  httpResponse.setAdditionalHeaderField("Pragma", "no-cache");

}

/**
 * Writes a page's Total row at i + globalOffset in dark grey. Passed is printed as given; failed,
 * time, percentile and size print placeholders when zero or less, -1, not positive and -1
 * respectively. Callers must raise globalOffset afterwards, because this fills the row record i
 * would otherwise occupy.
 */
private void displayUrlPageSummary(ExtTable perfRecordTable, int i, int globalOffset, long totalPassed, long totalFailed, long totalAverageTime, int totalPercentile90, long totalBytesSent, int urlCounter) throws BadElementException {

  // new line after urls
  addSmallUrlFontCellBoldAlignCenter(perfRecordTable, i + globalOffset, 0, "Total");
  addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 1, "" + totalPassed, ServerImageColor.prxDarkgrey().getAwtColor());
  if (totalFailed > 0) {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 2, "" + totalFailed, ServerImageColor.prxDarkgrey().getAwtColor());
  } else {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 2, "---", ServerImageColor.prxDarkgrey().getAwtColor());
  }
  if (totalAverageTime != -1) {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 3, "" + totalAverageTime + " ms", ServerImageColor.prxDarkgrey().getAwtColor());
  } else {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 3, "--- ms", ServerImageColor.prxDarkgrey().getAwtColor());
  }
  if (totalPercentile90 > 0) {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 4, "" + totalPercentile90 + " ms", ServerImageColor.prxDarkgrey().getAwtColor());
  } else {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 4, "--- ms", ServerImageColor.prxDarkgrey().getAwtColor());
  }
  if (totalBytesSent != -1) {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 5, "" + totalBytesSent + " bytes", ServerImageColor.prxDarkgrey().getAwtColor());
  } else {
    addSmallUrlFontCellAlignRight(perfRecordTable, i + globalOffset, 5, "--- bytes", ServerImageColor.prxDarkgrey().getAwtColor());
  }
  // number of urls
  String totalsText = "URL";
  // Only a count of exactly 1 is singular; 0 and 3 both print URLs.
  if (urlCounter != 1) {
    totalsText = "URLs";
  }
  addSmallUrlFontCell(perfRecordTable, i + globalOffset, 6, "" + urlCounter + " " + totalsText, ServerImageColor.prxDarkgrey().getAwtColor());

}

/**
 * Puts text in 10-point Helvetica into a vertically centered cell at the given row and column.
 */
private void addFont4Cell(ExtTable table, int row, int col, String text) throws BadElementException {
  Cell cell = new Cell();
  cell.add(new Paragraph(text, getFont4()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

/**
 * Right-aligned variant, used for the row numbers in the header and content tables.
 */
private void addFont4CellAlignRight(ExtTable table, int row, int col, String text) throws BadElementException {
  Cell cell = new Cell();
  cell.add(new Paragraph(text, getFont4()));
  cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

/**
 * Adds a background color, used for warning rows and for the failure-colored snapshot fields.
 */
private void addFont4Cell(ExtTable table, int row, int col, String text, Color backgroundColor) throws BadElementException {
  Cell cell = new Cell();
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getFont4()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

/**
 * Adds a column span, used for table headings that cover both columns.
 */
private void addFont4Cell(ExtTable table, int row, int col, int colSpan, String text, Color backgroundColor) throws BadElementException {
  Cell cell = new Cell();
  cell.setColspan(colSpan);
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getFont4()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

/**
 * An image cell with a label above. The footer paragraph is added only when it is non-null and not
 * blank after trimming.
 */
private void addFont4ImageCell(ExtTable table, int row, int col, int colSpan, String text, Color backgroundColor, Image image, String footer) throws BadElementException {
  Cell cell = new Cell();
  cell.setColspan(colSpan);
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getFont4()));
  cell.add(image);
  if (footer != null) {
    if (footer.trim().length() > 0) {
      cell.add(new Paragraph(footer, getFooterFont()));
    }
  }
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

private void addFont4CellBold(ExtTable table, int row, int col, int colSpan, String text, Color backgroundColor) throws BadElementException {
  Cell cell = new Cell();
  cell.setColspan(colSpan);
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getFont4Bold()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

/**
 * Unlike the other bold cells, this one sets no vertical alignment, so the cell keeps its default.
 */
private void addFont4CellBoldNoAlign(ExtTable table, int row, int col, int colSpan, String text, Color backgroundColor) throws BadElementException {
  Cell cell = new Cell();
  cell.setColspan(colSpan);
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getFont4Bold()));
  table.addCell(cell, row, col);
}

/**
 * The thumbnail cell has a white border, a white bold label and a white footer, shown only when
 * the footer is non-blank; no vertical alignment is set.
 */
private void addFont4ImageCellBoldWhiteText(ExtTable table, int row, int col, int colSpan, String text, Color backgroundColor, Image image, String footer) throws BadElementException {
  Cell cell = new Cell();
  cell.setColspan(colSpan);
  cell.setBackgroundColor(backgroundColor);
  cell.setBorderColor(new Color(255, 255, 255));
  cell.add(new Paragraph(text, getFont4BoldWhite()));
  cell.add(image);
  if (footer != null) {
    if (footer.trim().length() > 0) {
      cell.add(new Paragraph(footer, getFooterFontWhite()));
    }
  }
  table.addCell(cell, row, col);
}

/**
 * The small variants use 8-point Helvetica for the dense section 4 table.
 */
private void addSmallUrlFontCell(ExtTable table, int row, int col, String text) throws BadElementException {
  Cell cell = new Cell();
  cell.add(new Paragraph(text, getSmallUrlFont()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

private void addSmallUrlFontCell(ExtTable table, int row, int col, String text, Color backgroundColor) throws BadElementException {
  Cell cell = new Cell();
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getSmallUrlFont()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

private void addSmallUrlFontCellAlignRight(ExtTable table, int row, int col, String text) throws BadElementException {
  Cell cell = new Cell();
  cell.add(new Paragraph(text, getSmallUrlFont()));
  cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

private void addSmallUrlFontCellAlignRight(ExtTable table, int row, int col, String text, Color backgroundColor) throws BadElementException {
  Cell cell = new Cell();
  cell.setBackgroundColor(backgroundColor);
  cell.add(new Paragraph(text, getSmallUrlFont()));
  cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

private void addSmallUrlFontCellBold(ExtTable table, int row, int col, String text) throws BadElementException {
  Cell cell = new Cell();
  cell.add(new Paragraph(text, getSmallUrlFontBold()));
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

private void addSmallUrlFontCellBoldAlignCenter(ExtTable table, int row, int col, String text) throws BadElementException {
  Cell cell = new Cell();
  cell.add(new Paragraph(text, getSmallUrlFontBold()));
  cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
  cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
  table.addCell(cell, row, col);
}

/**
 * Changes the chunk's own font object to bold by style name and sets it back on the chunk.
 */
private static void setBoldChunkFont(Chunk chunk) {
  Font font = chunk.getFont();
  font.setStyle("bold");
  chunk.setFont(font);
}

/**
 * Each getter asks FontFactory for a new Helvetica Font on every call. Sizes run from 32 points
 * for the title down to 8 for footers and the URL table.
 */
private Font getTitleFont() {
  return FontFactory.getFont(FontFactory.HELVETICA, 32, Font.BOLD);
}

private Font getTitleFontRed() {
  return FontFactory.getFont(FontFactory.HELVETICA, 32, Font.BOLD, new Color(0xFF, 0x00, 0x00));
}

private Font getTitle1Font() {
  return FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD);
}

private Font getTitle1FontRed() {
  return FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD, new Color(0xFF, 0x00, 0x00));
}

private Font getTitle2Font() {
  return FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
}

private Font getTitle2FontRed() {
  return FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, new Color(0xFF, 0x00, 0x00));
}

private Font getFont3() {
  return FontFactory.getFont(FontFactory.HELVETICA, 12);
}

private Font getFont3Bold() {
  return FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
}

private Font getFont4() {
  return FontFactory.getFont(FontFactory.HELVETICA, 10);
}

private Font getFont4Red() {
  // The style comes from java.awt.Font.PLAIN, whose value 0 is also iText's NORMAL style.
  return FontFactory.getFont(FontFactory.HELVETICA, 10, java.awt.Font.PLAIN, new Color(0xFF, 0x00, 0x00));
}


private Font getFont4Bold() {
  return FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
}

private Font getFont4BoldWhite() {
  return FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, new Color(0xFF, 0xFF, 0xFF));
}

private Font getFooterFont() {
  return FontFactory.getFont(FontFactory.HELVETICA, 8);
}

private Font getFooterFontWhite() {
  return FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL, new Color(0xFF, 0xFF, 0xFF));
}

private Font getSmallUrlFont() {
  return FontFactory.getFont(FontFactory.HELVETICA, 8);
}

private Font getSmallUrlFontBold() {
  return FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD);
}

/**
 * Blank paragraphs in 4-point Courier give thin gaps between a label and its chart.
 */
private Font getSmallSpaceFont() {
  return FontFactory.getFont(FontFactory.COURIER, 4);
}

/**
 * Scans every request parameter whose name starts with key_ and returns the performance data of
 * each cached item, in parameter order.
 */
private PerformanceData[] getPerformanceDataFromCache(HttpRequest httpRequest) {
  // parse parameter key*
  // get statistic data from cache

  Vector vt = new Vector();
  String[] paramKeys = httpRequest.getParameterNames();
  for (int i = 0; i < paramKeys.length; i++) {
    if (paramKeys[i].startsWith("key_")) {
      String statisticDataKey = httpRequest.getParameter(paramKeys[i]);
      AnalyseLoadtestResultCacheItem analyseLoadtestResultCacheItem = AnalyseLoadtestResultCache.getItem(statisticDataKey);
      // Keys with no cache item are skipped, so the array can be shorter than the number of key_
      // parameters, or empty.
      if (analyseLoadtestResultCacheItem != null) {
        vt.addElement(analyseLoadtestResultCacheItem.getPerformanceData());
      }
    }
  }

  PerformanceData[] perfObj = new PerformanceData[vt.size()];
  for (int i = 0; i < vt.size(); i++) {
    perfObj[i] = (PerformanceData) vt.elementAt(i);
  }
  return perfObj;
}

/**
 * Same scan and filter as getPerformanceDataFromCache, but returns the keys themselves, so both
 * arrays line up index by index.
 */
private String[] getPerformanceDataKeysFromCache(HttpRequest httpRequest) {
  // parse parameter key*
  // get statistic data from cache

  Vector vt = new Vector();
  String[] paramKeys = httpRequest.getParameterNames();
  for (int i = 0; i < paramKeys.length; i++) {
    if (paramKeys[i].startsWith("key_")) {
      String statisticDataKey = httpRequest.getParameter(paramKeys[i]);
      AnalyseLoadtestResultCacheItem analyseLoadtestResultCacheItem = AnalyseLoadtestResultCache.getItem(statisticDataKey);
      // A key is kept only if its cache item exists, matching the rule used for the data array.
      if (analyseLoadtestResultCacheItem != null) {
        vt.addElement(statisticDataKey);
      }
    }
  }

  String[] perfKeys = new String[vt.size()];
  for (int i = 0; i < vt.size(); i++) {
    perfKeys[i] = (String) vt.elementAt(i);
  }
  return perfKeys;
}

}
