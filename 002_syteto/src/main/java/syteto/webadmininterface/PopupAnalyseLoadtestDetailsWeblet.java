/*
 * Renders the HTML popup page that shows one cached load test result in detail, looked up by the
 * "key" request parameter. execute writes the page head first, then summary tables, prev/next
 * links through the result cache and a grid menu of views. It ends with the body of the one view
 * named by the "action" parameter: per-URL tables, a percentile view with an optional table of
 * single samples, a test scenario summary, or IMG tags whose sources are other weblets that draw
 * the diagrams. Some private helpers return table rows as strings for execute to wrap; the others
 * print straight to the response, so the order of calls is the order of the page. Nothing per
 * request is kept in fields: the selected view, target index and options travel only through the
 * parameters in the generated links and forms.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.DataExportFile;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Encoder;
import syteto.utils.DataCollectionSequence;
import syteto.utils.DataCollectionSet;
import syteto.utils.Lib;
import syteto.utils.OsDataCollection;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRealTimeComment;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataTick;
import syteto.utils.PerformanceDataTickExtension;
import syteto.utils.ScreenshotImage;
import syteto.utils.ZoneTime;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Weblet entry point for the detail popup; the server calls execute once per request, and the
 * static fields are only read, never assigned, so concurrent requests share no mutable state here.
 */
public class PopupAnalyseLoadtestDetailsWeblet implements HttpdWebletInterface {


	/**
	 * Image paths for arrows: the red right arrow marks the row whose index equals urlTargetIndex,
	 * and the black arrows decorate the timing-phase column headers of the urlDetails table.
	 */
	private static String ARROW_RED_RIGHT   = "/syteto/webadmininterface/htdocs/arrowRedRight.gif";
	private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
	private static String ARROW_BLACK_LEFT  = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";


	/**
	 * Codes for how the offset column of the sample table is written; they are sent as option
	 * values of the "dataTickDeltaTimeFormat" select and compared against the submitted parameter,
	 * with 1 used when the parameter is -1.
	 */
	private static int DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MINSECMIL = 1;
	private static int DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MILLIS   = 2;

	/**
	 * Codes for the "dataTickOutputFormat" select: 1 prints the sample table into the page, 2
	 * hands it to the export popup instead; 1 is the fallback when the parameter is -1.
	 */
	private static int DATA_TICK_OUTPUT_FORMAT_DISPLAY_HTML = 1;
	private static int DATA_TICK_OUTPUT_FORMAT_DOWNLOAD_HTML = 2;



	/**
	 * Builds the whole page in one pass: header, cache lookup, summary tables, cache navigation,
	 * menu, then the selected view, then an optional scroll script and the footer. The early
	 * return for an unknown key still closes the document via htmlFooter.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {


		/*
		 * Variable declaration
		 */
		PerformanceData performanceData;
		// Index into the performance record array of the row to highlight and scroll to; the code
		// treats -1 as "not given", as the checks further down show.
		int urlTargetIndex;
		OsDataCollection[] osDataCollections;
		DataCollectionSequence[] dataCollectionSequences;


		/*
		 * Check Key of Analyse Loadtest Result Cache Item;
		 * obtain cache entry with measured performance data
		 */
		String key = request.getParameter("key");
		// The header is written before the cache lookup so that even the "[no loadtest result
		// details]" reply is a complete HTML document with the same toolbar.
		htmlHeader(request, response, key);
		// Returns null when no cached result matches the key; every later step depends on a
		// non-null item, hence the immediate footer and return.
		AnalyseLoadtestResultCacheItem analyseLoadtestCacheItem = AnalyseLoadtestResultCache.getItem(key);
		if (analyseLoadtestCacheItem == null) {
			response.println("[no loadtest result details]");
			htmlFooter(response);
			return;
		}


		/*
		 * Obtain performance data
		 */
		performanceData = analyseLoadtestCacheItem.getPerformanceData();
		// Flat sequence of records in which page-break records open a group and performance-data
		// records follow as the URLs of that page; array positions are the urlTargetIndex values
		// used in anchors, links and forms throughout.
		PerformanceDataRecord[] performanceDataRecord = performanceData.getPerformanceDataRecord();


		/*
		 * Obtain given parameters
		 */
		urlTargetIndex = request.getParameterAsInt("urlTargetIndex");


		/*
		 * Obtain operating system data collections within cache entry
		 */
		osDataCollections = performanceData.getOsDataCollections();


		/*
		 * Obtain data collection sequences from measured data files (imported from external hosts)
		 */
		dataCollectionSequences = performanceData.getDataCollectionSet().getDataCollectionSequences();
		// Sorted by title before any position is used, so the dataCollectionIndex values in the
		// dropdown and in the image link refer to this title order.
		DataCollectionSet.sortDataCollectionSequencesByTitle(dataCollectionSequences);


		/*
		 * Determine selected menu action
		 */
		String action = "urlOverview";
		// An absent or empty "action" parameter selects the URL overview, which is also the target
		// of every fallback below.
		String menuAction = request.getParameterString("action");
		if (menuAction.length() == 0) {
			menuAction = action;
		}
		else {
			// OS actions have the form os_<hostIndex>_<kind>. With no OS data the request falls
			// back to the overview; a host index past the end is reset to host 0 while the kind is
			// kept, for example "os_3_cpu" with two hosts becomes "os_0_cpu".
			if (menuAction.startsWith("os_")) {
				if (osDataCollections.length == 0) {
					menuAction = action;
				}
				else {
					StringTokenizer st = new StringTokenizer(menuAction, "_");
					st.nextToken();  // "os"
					// A host index that is not a number makes Integer.valueOf throw
					// NumberFormatException, which leaves execute uncaught.
					int i = Integer.valueOf(st.nextToken());
					String s = st.nextToken();
					if (i > osDataCollections.length - 1) menuAction = "os_0_" + s;
				}
			}
		}
		// From here on action drives the menu highlight, the navigation links, the back context of
		// the failure-rate link and the dispatch of the view.
		action = menuAction;


		/*
		 * Get executors's annotaion
		 */
		String executorsAnnotation = performanceData.getExecutorsAnnotation();
		// An empty annotation is shown as "---" so the headline cell never collapses.
		if (executorsAnnotation.length() == 0) executorsAnnotation = "---";


		/*
		 * Headline: Display load test id information
		 */
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");

		// The info text goes through the null-safe htmlToHtml helper, while the annotation below
		// uses Lib.toHtmlText; the two conversions come from different classes and need not treat
		// markup the same way.
		response.println("<TD NOWRAP>&nbsp;<B>Load Test:</B> " + htmlToHtml(performanceData.getInfoText()) + "</TD>");
		response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Start Date:</B> " + ZoneTime.dateToShortString(new Date(performanceData.getStartDate()), false) + "</TD>");
		response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>User:</B> " + performanceData.getParallelUsers() + "</TD>");
		// Milliseconds are turned into whole seconds by float division and rounding before
		// formatting; for example 90,600 ms becomes 90.6 and then 91 seconds.
		response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Test Duration:</B> " + Lib.formatElapsedSeconds((int)Math.round(performanceData.getTestDurationMillis() / 1000F)) + " </TD>");
		response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Annotation:</B> " + Lib.toHtmlText(executorsAnnotation) + "&nbsp;</TD>");


		response.println("</TR></TABLE>");
		response.println("</TD></TR></TABLE>");


		/*
		 * Blunder line
		 */
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");


		/*
		 * Display advanced test parameter
		 */
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0></TR>");

		response.println("<TD>");
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

		// Caption
		response.println("<TR BGCOLOR=\"#BBBBBB\">");
		response.println("<TD NOWRAP HEIGHT=20>&nbsp;&nbsp;<B>Advanced Test Parameter</B>&nbsp;</TD>");
		response.println("</TR>");

		// Data
		response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		// The helper returns only TR rows; the surrounding inner TABLE is opened and closed here,
		// so the helper must not emit its own TABLE tags.
		response.println(tableTestParams(performanceData));
		response.println("</TABLE></TD></TR>");

		response.println("</TABLE>");
		response.println("</TD>");

		// Blunder zell
		response.println("<TD>");
		// Sized image in its own cell keeps 20 pixels of horizontal space between two summary
		// boxes.
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1>");
		response.println("</TD>");


		/*
		 * Display result summary per concurrent user
		 */
		response.println("<TD>");

		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

		// Caption
		response.println("<TR BGCOLOR=\"#BBBBBB\">");
		response.println("<TD NOWRAP HEIGHT=20>&nbsp;&nbsp;<B>Measured Results: per Single User - per Loop</B></TD>");
		response.println("</TR>");

		// Data
		response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		// Same contract as the other summary helpers: rows only, wrapped by the TABLE printed
		// around this call.
		response.println(tableResultSummaryPerUser(performanceData, key));
		response.println("</TABLE></TD></TR>");

		response.println("</TABLE>");
		response.println("</TD>");

		// Blunder zell
		response.println("<TD>");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1>");
		response.println("</TD>");


		/*
		 * Display result summary overall load test execution
		 */
		response.println("<TD>");

		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

		// Caption
		response.println("<TR BGCOLOR=\"#BBBBBB\">");
		response.println("<TD NOWRAP HEIGHT=20>&nbsp;&nbsp;<B>Overall Test Results</B>&nbsp;</TD>");
		response.println("</TR>");

		// Data
		response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		// The current action is passed so that the link on a nonzero session failure rate carries
		// a back context returning to the view now on screen.
		response.println(tableResultSummaryOverall(performanceData, key, action));
		response.println("</TABLE></TD></TR>");

		response.println("</TABLE>");
		response.println("</TD>");

		// Blunder zell
		response.println("<TD>");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1>");
		response.println("</TD>");



		/*
		 * Display navigate through cache buttons
		 */
		String prevKey = null;
		String nextKey = null;
		// Finds the current key in the cache array and takes its neighbours as previous and next
		// results. With cache keys A, B, C and key B both links appear; with A only "next"; if the
		// key is not found neither link exists and the navigation cell is left out.
		AnalyseLoadtestResultCacheItem[] cache = AnalyseLoadtestResultCache.getCache();
		for (int i=0; i<cache.length; i++) {
			if (key.compareTo(cache[i].getKey()) == 0) {
				String keyPart = "";
				// The external data selection is carried over only when the request has one, so
				// stepping between results keeps the chosen data collection.
				int dataCollectionIndex = request.getParameterAsInt("dataCollectionIndex");
				if (dataCollectionIndex != -1) keyPart = "&dataCollectionIndex=" + dataCollectionIndex;
				if (i > 0) {
					prevKey = cache[i-1].getKey();
					// The link keeps the current view and target index so that stepping through
					// results shows the same view of the neighbour; action is URL-encoded because
					// it comes straight from the request.
					prevKey = request.getRequest() + "?key=" + prevKey + "&action=" + urlEncode(action) + "&urlTargetIndex=" + urlTargetIndex + keyPart;
				}
				if (i < cache.length - 1) {
					nextKey = cache[i+1].getKey();
					nextKey = request.getRequest() + "?key=" + nextKey + "&action=" + urlEncode(action) + "&urlTargetIndex=" + urlTargetIndex + keyPart;
				}
				// Keys are looked up once; stopping at the first match fixes which neighbours are
				// used if a key were present twice.
				break;
			}
		}

		// The navigation box is printed only when at least one neighbour exists, for example not
		// when the cache holds just this result.
		if ((prevKey != null) || (nextKey != null)) {

			response.println("<TD VALIGN=TOP>");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");


			response.println("<TR>");
			response.println("<TD NOWRAP COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=88 HEIGHT=1></TD>");
			response.println("</TR>");

			response.println("<TR BGCOLOR=\"#BBBBBB\">");
			response.println("<TD NOWRAP COLSPAN=4 HEIGHT=20>&nbsp;&nbsp;&nbsp;<B>Load Test</B>&nbsp;&nbsp;&nbsp;</TD>");
			response.println("</TR>");

			response.println("<TR>");
			response.println("<TD NOWRAP COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=88 HEIGHT=2></TD>");
			response.println("</TR>");

			response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
			// A missing direction is replaced by empty cells of the same 13 and 26 pixel widths,
			// so the remaining link stays in its place and the box keeps its size.
			if (prevKey == null) {
				response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=13 HEIGHT=1></TD>");
				response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
			}
			else {
				response.println("<TD NOWRAP><A HREF=\"" + prevKey + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Previous Test\"></A></TD>");
				response.println("<TD NOWRAP HEIGHT=20>&nbsp;<A HREF=\"" + prevKey + "\">prev</A>&nbsp;</TD>");
			}
			if (nextKey == null) {
				response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=13 HEIGHT=1></TD>");
				response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
			}
			else {
				response.println("<TD NOWRAP ALIGN=RIGHT HEIGHT=20>&nbsp;<A HREF=\"" + nextKey + "\">next</A>&nbsp;</TD>");
				response.println("<TD NOWRAP><A HREF=\"" + nextKey + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueRight13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Next Test\"></A></TD>");
			}
			response.println("</TR>");

			response.println("</TABLE>");
			response.println("</TD>");

		}

		response.println("</TR></TABLE>");


		/*
		 * Check warnings
		 */
		boolean warning = false;
		// A non-empty list of test descriptions is what the page calls warnings; it sets the badge
		// on the first menu entry and the warnings table in the test scenario view.
		String[] testDescription = performanceData.getTestDescription();
		if (testDescription != null) {
			warning = (testDescription.length > 0);
		}


		/*
		 * Check error(s)
		 */
		boolean error = (performanceData.getTotalFailed() > 0);


		/*
		 * Blunder line
		 */
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=13><BR>");


		/*
		 * Create menu
		 */
		Vector menuActions = new Vector();
		Vector menuTitles = new Vector();
		Vector menuEnabled = new Vector();

		menuActions.addElement("testScenario");
		menuTitles.addElement("Test Scenario");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("sessionTimePerPageDiagram");
		menuTitles.addElement("Diagram: Response Time per Page");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("urlOverview");
		menuTitles.addElement("Results per URL Call (Overview)");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("urlDetails");
		menuTitles.addElement("Results per URL Call (Details)");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("percentile");
		menuTitles.addElement("Diagram: Response Time Percentiles");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("responseTimePerUrlDiagram");
		menuTitles.addElement("Diagram: Top Time-Consuming URLs");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("concurrentUserDiagram");
		menuTitles.addElement("Diagram: Concurrent Users");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("avSessionTimeDiagram");
		menuTitles.addElement("Diagram: Average Session Time");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("webTransactionRateDiagram");
		menuTitles.addElement("Diagram: Web Transaction Rate");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("numberOfLoops");
		menuTitles.addElement("Diagram: Completed Loops");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("avNetworkConnectDiagram");
		menuTitles.addElement("Diagram: Average Network Connect Time");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("totNetworkThroughputDiagram");
		menuTitles.addElement("Diagram: Total Network Throughput");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("recycledConnectionsDiagram");
		menuTitles.addElement("Diagram: HTTP Keep-Alive Efficiency");
		menuEnabled.addElement(new Boolean(true));

		menuActions.addElement("sslCacheDiagram");
		menuTitles.addElement("Diagram: SSL Cache Efficiency");
		// A stored SSL cache efficiency of -1F disables the SSL diagram entry, which the code uses
		// as the value meaning no figure is available.
		menuEnabled.addElement(new Boolean(performanceData.getSSLCacheEfficiency() != -1F));

		menuActions.addElement("sessionFailureDiagram");
		menuTitles.addElement("Diagram: Session Failures");
		menuEnabled.addElement(new Boolean(error));

		menuActions.addElement("errorTypesDiagram");
		menuTitles.addElement("Diagram: Top Error Types");
		menuEnabled.addElement(new Boolean(error));

		menuActions.addElement("errorRatePerPageDiagram");
		menuTitles.addElement("Diagram: Number of Errors per Page");
		menuEnabled.addElement(new Boolean(error));

		menuActions.addElement("errorRatePerUrlDiagram");
		menuTitles.addElement("Diagram: Number of Errors per URL");
		menuEnabled.addElement(new Boolean(error));


		// Each host with OS data adds three entries whose action names follow os_<index>_<kind>;
		// these names are parsed again where the action is validated and where the OS diagrams are
		// chosen, so all three places must agree.
		for (int i=0; i<osDataCollections.length; i++) {

			menuActions.addElement("os_" + i + "_cpu");
			menuTitles.addElement("Host &quot;" + osDataCollections[i].getHostname() + "&quot;: CPU Load");
			menuEnabled.addElement(new Boolean(true));

			menuActions.addElement("os_" + i + "_io");
			menuTitles.addElement("Host &quot;" + osDataCollections[i].getHostname() + "&quot;: Disk I&#047;O");
			menuEnabled.addElement(new Boolean(true));

			menuActions.addElement("os_" + i + "_freeMem");
			menuTitles.addElement("Host &quot;" + osDataCollections[i].getHostname() + "&quot;: Free Memory");
			menuEnabled.addElement(new Boolean(true));
		}


		menuActions.addElement("dataCollectionSequence");
		menuTitles.addElement("Diagram: External Measured Data");
		// The external data entry is always listed, but enabled only when at least one data
		// collection sequence exists.
		menuEnabled.addElement(new Boolean(dataCollectionSequences.length > 0));


		/*
		 * Display menu
		 */
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 BORDERCOLOR=\"#444444\"><TR><TD>");
		response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2 BGCOLOR=\"#FFFFFF\">");


		// Menu links carry only key and action; urlTargetIndex is dropped, so choosing a menu
		// entry shows the view without a highlighted row or the scroll script at the end.
		String urlPart = request.getRequest() + "?key=" + key;
		boolean columnStarted = false;
		for (int i=0; i<menuActions.size(); i++) {

			String href = urlPart + "&action=" + menuActions.elementAt(i);
			// Highlighting compares case-insensitively, matching the equalsIgnoreCase tests used
			// for dispatch further down.
			boolean isActualPage = action.equalsIgnoreCase((String)menuActions.elementAt(i));
			String sColBgcolor = " BGCOLOR=\"#D0D0D0\"";
			if (isActualPage) sColBgcolor = " BGCOLOR=\"#78B2E8\"";

			// Four entries per row: every index divisible by 4 closes the previous row and opens a
			// new one, and the row after the loop is closed below. With no OS hosts there are 19
			// entries, giving rows of 4, 4, 4, 4 and 3.
			if (i % 4 == 0) {
				if (columnStarted) response.println("</TR>");
				columnStarted = true;
				response.println("<TR>");
			}
			response.println("<TD NOWRAP" + sColBgcolor + "><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

			// The enabled flag only changes how an entry is drawn, as a link or as grey text; the
			// dispatch below does not consult it.
			if (((Boolean)menuEnabled.elementAt(i)).booleanValue()) {
				response.println("<TD>&nbsp;</TD>");
				response.println("<TD><A HREF=\"" + href + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallSelectModern.gif\" BORDER=0 WIDTH=11 HEIGHT=15 TITLE=\"Select\"></A></TD>");
				response.println("<TD NOWRAP>&nbsp;<A HREF=\"" + href + "\" style=\"text-decoration: none; color: #000000\" TITLE=\"Select\">" + (String)menuTitles.elementAt(i) + "</A>&nbsp;</TD>");
				// The warning badge is tied to position 0, which is the "testScenario" entry where
				// the warnings are listed.
				if ((i == 0) && warning) {
					response.println("<TD NOWRAP BGCOLOR=\"#EEA9A9\"><A HREF=\"" + href + "\" style=\"text-decoration: none; color: #000000\">&nbsp;Warning&nbsp;</A></TD>");
				}
			}
			else {
				response.println("<TD>&nbsp;</TD>");
				response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/smallSelectModernDisabled.gif\" BORDER=0 WIDTH=11 HEIGHT=15 TITLE=\"Select\"></TD>");
				response.println("<TD NOWRAP>&nbsp;<FONT COLOR=\"#808080\">" + (String)menuTitles.elementAt(i) + "</FONT>&nbsp;</TD>");
			}
			response.println("</TR></TABLE></TD>");

		}

		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</TD></TR></TABLE>");




		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("testScenario")) {
			response.println("<P>");
			response.println("<B>Test Scenario</B><BR>&nbsp;<BR>");
			displayTestScenario(request, response, analyseLoadtestCacheItem, performanceData);
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("urlOverview")) {

			response.println("<P>");
			response.println("<B>Results per URL Call (Overview)</B><BR>&nbsp;<BR>");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR BGCOLOR=\"#EEEEEE\"><TD>");
			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

			// Per-page totals for the overview. -1 means no value has been collected yet, which
			// the total row prints as "---". percentileValue90 and lastVSelect come from the
			// page-break record that opens the group, and subSum asks the next URL row to print
			// the column header and reset the sums.
			long minSumPassed = -1;
			long sumNumberOfFailed = -1;
			long sumAverageTime = -1;
			long sumAverageSize = -1;
			long countUrls = -1;
			int percentileValue90 = -1;
			boolean subSum = true;
			int lastVSelect = -1;
			// Walks the records once: a page-break record prints the page heading, each URL record
			// prints a row, and after a URL that is the last record or is followed by a page break
			// a Total row closes the group.
			for (int i=0; i<performanceDataRecord.length; i++) {
				switch (performanceDataRecord[i].getDataType()) {

					case PerformanceDataRecord.TYPE_PAGE_BREAK:

						// The targeted record gets the blue background and the red arrow; the same
						// test is repeated for every row type.
						if (i == urlTargetIndex) response.println("<TR BGCOLOR=\"#78B2E8\">");
						else response.println("<TR BGCOLOR=\"#EEEEEE\">");
						response.print("<TD NOWRAP ALIGN=RIGHT><A NAME=\"urlTargetIndex" + i + "\">&nbsp;</A>");
						if (i == urlTargetIndex) {
							response.print("<IMG SRC=\"" + ARROW_RED_RIGHT + "\" WIDTH=11 HEIGHT=10>&nbsp;");
						}
						// The index link in the overview leads to the same record in the details
						// view, and the details view links back, so a user can flip between both
						// tables at one row.
						response.println(toUrlDetailsHyperIndex(request, i) + "&nbsp;</TD>");


						if (i == urlTargetIndex) response.println("<TD NOWRAP COLSPAN=6 BGCOLOR=\"#78B2E8\">");
						else response.println("<TD NOWRAP COLSPAN=6 BGCOLOR=\"#BBBBBB\">");
						response.println("<B><I>&nbsp;&nbsp;" + performanceDataRecord[i].getInfoText() + "</I></B>");
						// Think time is stored in milliseconds and shown in seconds with one
						// decimal, for example 2,500 ms as 2.5 seconds.
						response.println("&nbsp;&nbsp;&nbsp;user's think time: " + Lib.formatFloat(performanceDataRecord[i].getAveragePageBreakDelay() / 1000F, 1) + " seconds");
						response.println("</TD>");


						response.println("</TR>");

						// Calc 90th Percentile
						if (performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
							try {
								percentileValue90 = performanceDataRecord[i].getPercentile().getPercent(90);  // Get 90th Percentile
								if (percentileValue90 <= 0) percentileValue90 = -1;
							}
							catch (ArrayIndexOutOfBoundsException ex) {
							    percentileValue90 = -1;
							}
						}
						else {
							percentileValue90 = -1;
						}

						// Marks the start of a new group so the next URL row prints the column
						// header and clears the sums, and remembers this page's index for the
						// percentile link in its total row.
						subSum = true;
						lastVSelect = i;
						break;


					case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: {

						// The column header is printed once per group, before its first URL row;
						// subSum starts true so URL records before the first page break also get a
						// header.
						if (subSum) {

							response.println("<TR BGCOLOR=\"#EEEEEE\">");

							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Test</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B># Passed</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B># Failed</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>AV Time</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>&#060;= 90 %</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>AV Size</B>&nbsp;</TD>");
							response.println("<TD NOWRAP>&nbsp;<B>URL</B>&nbsp;</TD>");

							response.println("</TR>");


							// Clearing the sums here, and not at the page break, ties each total
							// to exactly the URL rows printed under this header.
							minSumPassed = -1;
							sumNumberOfFailed = -1;
							sumAverageTime = -1;
							sumAverageSize = -1;
							countUrls = -1;

							subSum = false;

						}

						// Table row
						if (i == urlTargetIndex) response.println("<TR BGCOLOR=\"#78B2E8\">");
						else response.println("<TR BGCOLOR=\"#EEEEEE\">");


						// Row header
						response.print("<TD NOWRAP ALIGN=RIGHT><A NAME=\"urlTargetIndex" + i + "\">&nbsp;</A>");
						if (i == urlTargetIndex) {
							response.print("<IMG SRC=\"" + ARROW_RED_RIGHT + "\" WIDTH=11 HEIGHT=10>&nbsp;");
						}
						response.println(toUrlDetailsHyperIndex(request, i) + "&nbsp;</TD>");


						// # passed
						long numberOfPassed = performanceDataRecord[i].getPassedCount();
						response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(numberOfPassed) + "&nbsp;</TD>");
						if (numberOfPassed > 0) {
							if (minSumPassed == -1) minSumPassed = numberOfPassed;
							else {
								if (numberOfPassed < minSumPassed) minSumPassed = numberOfPassed;
							}
						}


						// # failed
						long numberOfFailed = performanceDataRecord[i].getFailedCount();
						String numberOfFailedBgcolor = "#EEEEEE";
						if (i == urlTargetIndex) numberOfFailedBgcolor = "#78B2E8";
						String errorTypesUrl = null;
						// A failed count of at least one colours the cell red and links it to the
						// error weblet for this record. The backContext is the Base64 of a query
						// that returns here with this row targeted plus its anchor, for example
						// "?key=K&action=urlOverview&urlTargetIndex=7#urlTargetIndex7".
						if (numberOfFailed >= 1) {
							numberOfFailedBgcolor = "#EEA9A9";
							errorTypesUrl = "/syteto/webadmininterface/PopupAnalyseLoadtestErrorWeblet?key=" + key + "&dataRecordIndex=" + i;
							String backContextStr = "?key=" + key + "&action=urlOverview&urlTargetIndex=" + i;
							String backContextB64 = Base64Encoder.encodeForCGI(backContextStr + "#urlTargetIndex" + i);
							errorTypesUrl += "&backContext=" + backContextB64;
						}
						response.print("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"" + numberOfFailedBgcolor + "\">&nbsp;");
						if (errorTypesUrl != null) response.print("<A HREF=\"" + errorTypesUrl + "\">");
						response.print(Lib.formatLong(numberOfFailed));
						if (errorTypesUrl != null) response.print("</A>");
						response.println("&nbsp;</TD>");
						// Only nonzero failures are added, so a group without failures keeps -1
						// and its total shows "---" instead of 0.
						if (numberOfFailed > 0) {
							if (sumNumberOfFailed == -1) sumNumberOfFailed = 0;
							sumNumberOfFailed += numberOfFailed;
						}


						// Average time
						long averageTime = performanceDataRecord[i].getAverageTime();
						if (averageTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(performanceDataRecord[i].getAverageTime()) + " ms&nbsp;</TD>");
							if (sumAverageTime == -1) sumAverageTime = 0;
							sumAverageTime += performanceDataRecord[i].getAverageTime();
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}


						// Percentile 90
						if (performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
							String link = request.getRequest() + "?key=" + key + "&action=percentile" + "&urlTargetIndex=" + i;
							try {
							    int p = performanceDataRecord[i].getPercentile().getPercent(90);  // Get 90th Percentile
								if (p > 0) {
								    response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<A HREF=\"" + link + "\">" + Lib.formatInt(p) + " ms</A>&nbsp;</TD>");
								}
								else {
									response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
								}
							}
							catch (ArrayIndexOutOfBoundsException ex) {
								response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
							}
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}


						// Average size
						long averageSize = performanceDataRecord[i].getAverageSize();
						// Average sizes are summed like the times, skipping negative values that
						// stand for missing data.
						if (averageSize >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(performanceDataRecord[i].getAverageSize()) + " bytes&nbsp;</TD>");
							if (sumAverageSize == -1) sumAverageSize = 0;
							sumAverageSize += performanceDataRecord[i].getAverageSize();
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- bytes&nbsp;</TD>");
						}


						// Info text
						response.println("<TD NOWRAP>&nbsp;" + performanceDataRecord[i].getInfoText() + "&nbsp;</TD>");

						// Counts every URL row of the group, whatever its values, for the "N
						// URL"/"N URLs" label in the total row.
						if (countUrls == -1) countUrls = 0;
						countUrls++;

						response.println("</TR>");


						// The total row follows the last URL of a group, detected by the end of
						// the array or a page break as the next record; in this view a group with
						// a single URL also gets one.
						boolean total = false;
						if (i == performanceDataRecord.length-1) total = true;
						if (i < performanceDataRecord.length-1) {
							if (performanceDataRecord[i+1].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) total = true;
						}

						if (total) {

							response.println("<TR BGCOLOR=\"#EEEEEE\">");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Total</B>&nbsp;</TD>");

							// Each total cell falls back to "---" while its accumulator is still
							// -1, that is when no URL in the group contributed a value.
							if (minSumPassed >= 0) {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(minSumPassed) + "&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;---&nbsp;</TD>");
							}

							if (sumNumberOfFailed >= 0) {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(sumNumberOfFailed) + "&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;---&nbsp;</TD>");
							}

							if (sumAverageTime >= 0) {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(sumAverageTime) + " ms&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- ms&nbsp;</TD>");
							}

							// The group's percentile cell links to the percentile view of the
							// page-break record remembered in lastVSelect, not to a single URL.
							if (percentileValue90 >= 0) {
								String link = request.getRequest() + "?key=" + key + "&action=percentile" + "&urlTargetIndex=" + lastVSelect;
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;<A HREF=\"" + link + "\">" + Lib.formatInt(percentileValue90) + " ms</A>&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- ms&nbsp;</TD>");
							}

							if (sumAverageSize >= 0) {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(sumAverageSize) + " bytes&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- bytes&nbsp;</TD>");
							}

							// One URL gives "1 URL", any other count the plural, for example "3
							// URLs".
							if (countUrls >= 0) {
								String info = "URL";
								if (countUrls != 1) info = "URLs";
								response.println("<TD NOWRAP BGCOLOR=\"#BBBBBB\">&nbsp;" + countUrls + " " + info + "&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP BGCOLOR=\"#BBBBBB\">&nbsp;</TD>");
							}


							response.println("</TR>");

						}


						// blunder line
						if (i < performanceDataRecord.length-1) {
							if (performanceDataRecord[i+1].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
								response.println("<TR BGCOLOR=\"#" + ServerCookie.getBgColor(request) + "\">");
								response.println("<TD COLSPAN=7><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD>");
								response.println("</TR>");
							}
						}

						break;

					}


					// Record types other than page breaks and URL data are listed only by index
					// with "[no data]", and still get an anchor so a jump to their index works.
					default:
						response.println("<TR BGCOLOR=\"#EEEEEE\">");
						response.println("<TD NOWRAP ALIGN=RIGHT><A NAME=\"urlTargetIndex" + i + "\">&nbsp;</A>[" + i + "]&nbsp;</TD>");
						response.println("<TD>&nbsp;</TD>");
						response.println("<TD>&nbsp;</TD>");
						response.println("<TD>&nbsp;</TD>");
						response.println("<TD>&nbsp;</TD>");
						response.println("<TD NOWRAP>&nbsp;[no data]&nbsp;</TD>");
						response.println("</TR>");
						break;

				}
			}

			response.println("</TABLE>");
			response.println("</TD></TR></TABLE>");


		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("urlDetails")) {

			response.println("<P>");
			response.println("<B>Results per URL Call (Details)</B><BR>&nbsp;<BR>");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR BGCOLOR=\"#EEEEEE\"><TD>");
			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

			// Per-group totals for the details table, using the same -1 for "nothing collected"
			// rule as the overview; vThroughput gathers the per-URL throughputs so the total can
			// average them.
			long minSumTime = -1;
			long sumAverageTime = -1;
			long maxSumTime = -1;
			long countUrls = -1;
			Vector vThroughput = new Vector();


			boolean subSum = true;

			for (int i=0; i<performanceDataRecord.length; i++) {

				switch (performanceDataRecord[i].getDataType()) {

					case PerformanceDataRecord.TYPE_PAGE_BREAK:

						if (i == urlTargetIndex) response.println("<TR BGCOLOR=\"#78B2E8\">");
						else response.println("<TR BGCOLOR=\"#EEEEEE\">");
						response.print("<TD NOWRAP ALIGN=RIGHT><A NAME=\"urlTargetIndex" + i + "\">&nbsp;</A>");
						if (i == urlTargetIndex) {
							response.print("<IMG SRC=\"" + ARROW_RED_RIGHT + "\" WIDTH=11 HEIGHT=10>&nbsp;");
						}
						// In this view the index link points back to the overview at the same
						// record.
						response.println(toUrlOverviewHyperIndex(request, i) + "&nbsp;</TD>");

						// Ten columns follow the index cell here: five phase times, a divider,
						// min, average and max time, and throughput.
						if (i == urlTargetIndex) response.println("<TD NOWRAP COLSPAN=10 BGCOLOR=\"#78B2E8\">");
						else response.println("<TD NOWRAP COLSPAN=10 BGCOLOR=\"#BBBBBB\">");
						response.println("<B><I>&nbsp;&nbsp;" + performanceDataRecord[i].getInfoText() + "</I></B>");
						response.println("&nbsp;&nbsp;&nbsp;user's think time: " + Lib.formatFloat(performanceDataRecord[i].getAveragePageBreakDelay() / 1000F, 1) + " seconds");
						response.println("</TD>");

						response.println("</TR>");

						subSum = true;
						break;


					case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: {

						if (subSum) {

							response.println("<TR BGCOLOR=\"#EEEEEE\">");

							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Test</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B><IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10> Av Net Con</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B><IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10> Av Req Trm</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B><IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10> Av Wait <IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10></B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B><IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10> Av Header Rcv</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B><IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10> Av Content Rcv</B>&nbsp;</TD>");

							response.println("<TD BGCOLOR=\"#BBBBBB\"><IMG SRC=\"/syteto/webadmininterface/htdocs/000000.gif\" WIDTH=1 HEIGHT=12 BORDER=0></TD>");

							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Min Time</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Av Time</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Max Time</B>&nbsp;</TD>");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Av Throughput</B>&nbsp;</TD>");

							response.println("</TR>");


							// Cleared when each group's header is printed, so totals never mix
							// URLs of different pages.
							minSumTime = -1;
							sumAverageTime = -1;
							maxSumTime = -1;
							countUrls = -1;
							vThroughput = new Vector();

							subSum = false;

						}

						// Table row
						if (i == urlTargetIndex) response.println("<TR BGCOLOR=\"#78B2E8\">");
						else response.println("<TR BGCOLOR=\"#EEEEEE\">");

						// Row header
						response.print("<TD NOWRAP ALIGN=RIGHT><A NAME=\"urlTargetIndex" + i + "\">&nbsp;</A>");
						if (i == urlTargetIndex) {
							response.print("<IMG SRC=\"" + ARROW_RED_RIGHT + "\" WIDTH=11 HEIGHT=10>&nbsp;");
						}
						response.println(toUrlOverviewHyperIndex(request, i) + "&nbsp;</TD>");



						// The five phase averages are shown per URL only, with "--- ms" for
						// negative values, and are not totalled; the total row leaves those five
						// columns blank.
						long averageNetworkConnectTime = performanceDataRecord[i].getAverageNetworkEstablishTime();
						if (averageNetworkConnectTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(averageNetworkConnectTime) + " ms&nbsp;</TD>");
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						long averageRequestTransmitTime = performanceDataRecord[i].getAverageRequestTransmitTime();
						if (averageRequestTransmitTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(averageRequestTransmitTime) + " ms&nbsp;</TD>");
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						long averageResponseHeaderWaitTime = performanceDataRecord[i].getAverageResponseHeaderWaitTime();
						if (averageResponseHeaderWaitTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(averageResponseHeaderWaitTime) + " ms&nbsp;</TD>");
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						long averageResponseHeaderReceiveTime = performanceDataRecord[i].getAverageResponseHeaderReceiveTime();
						if (averageResponseHeaderReceiveTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(averageResponseHeaderReceiveTime) + " ms&nbsp;</TD>");
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						long averageResponseContentReceiveTime = performanceDataRecord[i].getAverageResponseContentReceiveTime();
						if (averageResponseContentReceiveTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(averageResponseContentReceiveTime) + " ms&nbsp;</TD>");
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						response.println("<TD BGCOLOR=\"#BBBBBB\"><IMG SRC=\"/syteto/webadmininterface/htdocs/000000.gif\" WIDTH=1 HEIGHT=12 BORDER=0></TD>");



						// The total minimum is the sum of the per-URL minimums, for example 50 ms
						// and 30 ms giving 80 ms; maximums below are summed the same way.
						long minTime = performanceDataRecord[i].getMinTime();
						if (minTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(minTime) + " ms&nbsp;</TD>");
							if (minSumTime == -1) minSumTime = 0;
							minSumTime += minTime;
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						long averageTime = performanceDataRecord[i].getAverageTime();
						if (averageTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(averageTime) + " ms&nbsp;</TD>");
							if (sumAverageTime == -1) sumAverageTime = 0;
							sumAverageTime += performanceDataRecord[i].getAverageTime();
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}

						long maxTime = performanceDataRecord[i].getMaxTime();
						if (maxTime >= 0) {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(maxTime) + " ms&nbsp;</TD>");
							if (maxSumTime == -1) maxSumTime = 0;
							maxSumTime += maxTime;
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- ms&nbsp;</TD>");
						}



						// Throughput is average bytes divided by average milliseconds, which
						// equals kilobytes per second with 1 kilobyte as 1,000 bytes; for example
						// 25,000 bytes in 200 ms gives 125.000. Both values must be positive,
						// which also keeps the divisor nonzero.
						if ((performanceDataRecord[i].getAverageTime() > 0) && (performanceDataRecord[i].getAverageSize() > 0)) {

							float f = (float)performanceDataRecord[i].getAverageSize() / (float)performanceDataRecord[i].getAverageTime();
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatFloat(f, 3) + " kbytes/sec&nbsp;</TD>");
							vThroughput.addElement(new Float(f));
						}
						else {
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;--- kbytes/sec&nbsp;</TD>");
						}


						if (countUrls == -1) countUrls = 0;
						countUrls++;

						response.println("</TR>");


						boolean total = false;
						if (i == performanceDataRecord.length-1) total = true;
						if (i < performanceDataRecord.length-1) {
							if (performanceDataRecord[i+1].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) total = true;
						}
						// Unlike the overview, a group with fewer than two URLs gets no total row
						// here, since it would only repeat the single row.
						if (countUrls < 2) total = false;


						if (total) {

							response.println("<TR BGCOLOR=\"#EEEEEE\">");
							response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Total</B>&nbsp;</TD>");

							// Net establish
							response.println("<TD NOWRAP COLSPAN=5 BGCOLOR=\"#BBBBBB\">&nbsp;</TD>");


							// Delimiter line
							response.println("<TD BGCOLOR=\"#BBBBBB\"><IMG SRC=\"/syteto/webadmininterface/htdocs/000000.gif\" WIDTH=1 HEIGHT=12 BORDER=0></TD>");


							// Min time, AV time, Max time
							if (minSumTime >= 0) response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(minSumTime) + " ms&nbsp;</TD>");
							else response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- ms&nbsp;</TD>");

							if (sumAverageTime >= 0) response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(sumAverageTime) + " ms&nbsp;</TD>");
							else response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- ms&nbsp;</TD>");

							if (maxSumTime >= 0) response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatLong(maxSumTime) + " ms&nbsp;</TD>");
							else response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- ms&nbsp;</TD>");


							// Throughput
							if (vThroughput.size() > 0) {
								// The throughput total is the mean of the collected per-URL
								// values, not their sum; for example 125 and 75 give 100.000.
								float f = 0;
								for (int ii=0; ii<vThroughput.size(); ii++) f += ((Float)vThroughput.elementAt(ii)).floatValue();
								f = f/vThroughput.size();
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;" + Lib.formatFloat(f, 3) + " kbytes/sec&nbsp;</TD>");
							}
							else {
								response.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=\"#BBBBBB\">&nbsp;--- kbytes/sec&nbsp;</TD>");
							}


							response.println("</TR>");

						}


						// blunder line
						if (i < performanceDataRecord.length-1) {
							if (performanceDataRecord[i+1].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
								response.println("<TR BGCOLOR=\"#" + ServerCookie.getBgColor(request) + "\">");
								response.println("<TD COLSPAN=11><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD>");
								response.println("</TR>");
							}
						}


						break;

					}


					default:
						response.println("<TR BGCOLOR=\"#EEEEEE\">");
						response.println("<TD NOWRAP ALIGN=RIGHT><A NAME=\"urlTargetIndex" + i + "\">&nbsp;</A>[" + i + "]&nbsp;</TD>");
						response.println("<TD NOWRAP COLSPAN=10>&nbsp;[no data]&nbsp;</TD>");
						response.println("</TR>");
						break;

				}
			}

			response.println("</TABLE>");
			response.println("</TD></TR></TABLE>");


		}



		/*
		 * Percentile distribution of response time
		 */
		if (action.equalsIgnoreCase("percentile")) {


			/*
			 * Get request parameters
			 */
			if (urlTargetIndex == -1) urlTargetIndex = 1;
			if (urlTargetIndex > performanceDataRecord.length-1) urlTargetIndex = 1;


			/*
			 * Display instruction, table of selectable tests
			 */
			response.println("<P>");
			response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=3><TR>");


			// Index of the page break whose option is selected; the URL dropdown starts from it,
			// so it must be set by the page loop below.
			int selectedPageIndex = -1;

			// Create: Page drop down list ...
			response.println("<TD>");
			response.println("<FORM NAME=\"selectAction2\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"GET\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"percentile\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\"" + key + "\">");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			response.println("<TD><SELECT NAME=\"urlTargetIndex\" SIZE=\"1\" class=\"smallFormText\" onchange=\"this.form.submit();\">");
			// Lists every valid page break, selecting the page that is the target or that contains
			// the targeted URL.
			for (int i=0; i<performanceDataRecord.length; i++) {
				if (performanceDataRecord[i].isValidPageBreak()) {
					response.println("<OPTION class=\"smallFormText\" VALUE=\"" + i + "\"" + percentilePageSelected(performanceData, urlTargetIndex, i) + ">" + Lib.toHtmlText(performanceDataRecord[i].getInfoText()) + "</OPTION>");
					// The helper is called again with the same arguments and its trimmed result
					// compared to "selected" to remember which page was chosen.
					if (percentilePageSelected(performanceData, urlTargetIndex, i).trim().equalsIgnoreCase("selected")) {
						selectedPageIndex = i;
					}
				}
			}
			response.println("</SELECT></TD>");
			response.println("</TR></TABLE>");
			response.println("</FORM>");
			response.println("</TD>");

			// ... Create: URL drop down list ...
			response.println("<TD>");
			response.println("<FORM NAME=\"selectAction3\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"GET\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"percentile\">");
			response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\"" + key + "\">");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;URL&nbsp;</TD>");

			response.println("<TD><SELECT NAME=\"urlTargetIndex\" SIZE=\"1\" class=\"smallFormText\" onchange=\"this.form.submit();\">");
			// Lists the chosen page itself as "---", then its URLs that have at least 5 passed
			// samples, stopping before the next valid page break. With a page at 4, URLs at 5 to 7
			// and a page at 8, the options are 4, 5, 6 and 7, the URLs only if they have enough
			// samples.
			for (int i=selectedPageIndex; i<performanceDataRecord.length; i++) {
				if (i == selectedPageIndex) {
					response.println("<OPTION class=\"smallFormText\" VALUE=\"" + i + "\"" + selected(urlTargetIndex == i) + ">---</OPTION>");
				}
				else {
					if (performanceDataRecord[i].isValidPerformanceData()) {
						if (performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
							// Long URL texts are cut to 105 characters with " ..." appended before
							// HTML conversion, to keep the select narrow.
							String s = Lib.truncateString(performanceDataRecord[i].getInfoText(), 105, " ...");
							response.println("<OPTION class=\"smallFormText\" VALUE=\"" + i + "\"" + selected(urlTargetIndex == i) + ">" + "[" + i + "]&nbsp;&nbsp;" + Lib.toHtmlText(s) + "</OPTION>");
						}
					}
				}
				if (i < performanceDataRecord.length-1) {
					if (performanceDataRecord[i+1].isValidPageBreak()) {
						break;
					}
				}
			}
			response.println("</SELECT></TD>");
			response.println("</TR></TABLE>");
			response.println("</FORM>");
			response.println("</TD>");

			response.println("</TR></TABLE>");



			String url = "";
			int index = urlTargetIndex;


			// Not enough samples: fall back to the nearest preceding record that has enough
			if (!performanceDataRecord[index].hasMinNumberOfPassedPerformanceDataTicks(5)) {
				for (int i=index; i>=0; i--) {
					if (performanceDataRecord[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
						index = i;
						break;
					}
				}
			}


			if (performanceDataRecord[index].hasMinNumberOfPassedPerformanceDataTicks(5)) {

				// Page breaks and URL records are drawn by different image weblets; both receive
				// the possibly moved index, not the requested one.
				if (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
					url = "/syteto/webadmininterface/AnalyseLoadtestResultPagePercentileImageWeblet?key=" + key + "&urlTargetIndex=" + index;
				}
				if (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA) {
					url = "/syteto/webadmininterface/AnalyseLoadtestResultUrlPercentileImageWeblet?key=" + key + "&urlTargetIndex=" + index;
				}

				String downloadUrl = url + "&download=1";
				// The percentile image tag takes its size from the defaults of
				// AnalyseLoadtestResultThreadImageWeblet, as most diagram views below do.
				int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
				int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();

				/*
				 * Display result page image
				 */
				response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

				response.println("<TD ROWSPAN=2>");
				response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
				response.println("</TD>");

				response.println("<TD ROWSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=34 HEIGHT=1></TD>");


				response.println("<TD VALIGN=TOP>");

				// The back link uses the requested target index, so the overview highlights the
				// row the user came from even when the image shows a preceding record.
				String backToUrlOverview = request.getRequest() + "?key=" + key + "&action=urlOverview" + "&urlTargetIndex=" + urlTargetIndex;
				response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
				response.println("<TD>&nbsp;</TD>");
				response.println("<TD><A HREF=\"" + backToUrlOverview + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Back to URL Overview\"></A></TD>");
				response.println("<TD NOWRAP>&nbsp;Back to URL Overview</TD>");
				response.println("</TR></TABLE>");

				response.println("</TD></TR><TR><TD VALIGN=BOTTOM>");


				// Data selection
				int percentileUrlSamplingRateAddOption = performanceData.getPercentileUrlSamplingRateAddOption();
				// Sample detail options exist only for URL records and only when the recorded add
				// option is positive; each content kind is offered only if
				// PerformanceDataTickExtension reports support for it in that option value.
				boolean extensionsExists = (percentileUrlSamplingRateAddOption > 0) && (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA);
				boolean extTypeRequestHeader = PerformanceDataTickExtension.extTypeSupportsRequestHeader(percentileUrlSamplingRateAddOption) && (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA);
				boolean extTypeRequestContent = PerformanceDataTickExtension.extTypeSupportsRequestContent(percentileUrlSamplingRateAddOption) && (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA);
				boolean extTypeResponseHeader = PerformanceDataTickExtension.extTypeSupportsResponseHeader(percentileUrlSamplingRateAddOption) && (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA);
				boolean extTypeResponseContent = PerformanceDataTickExtension.extTypeSupportsResponseContent(percentileUrlSamplingRateAddOption) && (performanceDataRecord[index].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA);

				response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
				response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");

				// Submitting this form reloads the percentile view with subAction=displayDataTicks
				// and the resolved index; the checkbox and select states are rebuilt from the same
				// request parameters so the user's choice stays visible.
				response.println("<FORM NAME=\"selectAction4\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"GET\">");
				response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP COLSPAN=2><SPAN class=\"smallFormText\">&nbsp;<B>Display Sampling Details</B></SPAN></TD></TR>");

				if (extensionsExists) {
					response.println("<TR BGCOLOR=\"#EEEEEE\">");
					response.println("<TD NOWRAP><INPUT TYPE=CHECKBOX class=\"smallFormText\" NAME=\"dataTickAddPerformanceDetails\" VALUE=\"1\"" + checked(request.getParameterAsInt("dataTickAddPerformanceDetails") == 1) + "></TD>");
					response.println("<TD NOWRAP><SPAN class=\"smallFormText\">Add Performance Details</SPAN></TD>");
					response.println("</TR>");
				}

				if (extTypeRequestHeader) {
					response.println("<TR BGCOLOR=\"#EEEEEE\">");
					response.println("<TD NOWRAP><INPUT TYPE=CHECKBOX class=\"smallFormText\" NAME=\"dataTickAddRequestHeader\" VALUE=\"1\"" + checked(request.getParameterAsInt("dataTickAddRequestHeader") == 1) + "></TD>");
					response.println("<TD NOWRAP><SPAN class=\"smallFormText\">Add Request Headers</SPAN></TD>");
					response.println("</TR>");
				}

				if (extTypeRequestContent) {
					response.println("<TR BGCOLOR=\"#EEEEEE\">");
					response.println("<TD NOWRAP><INPUT TYPE=CHECKBOX class=\"smallFormText\" NAME=\"dataTickAddRequestContent\" VALUE=\"1\"" + checked(request.getParameterAsInt("dataTickAddRequestContent") == 1) + "></TD>");
					response.println("<TD NOWRAP><SPAN class=\"smallFormText\">Add Request Content</SPAN></TD>");
					response.println("</TR>");
				}

				if (extTypeResponseHeader) {
					response.println("<TR BGCOLOR=\"#EEEEEE\">");
					response.println("<TD NOWRAP><INPUT TYPE=CHECKBOX class=\"smallFormText\" NAME=\"dataTickAddResponseHeader\" VALUE=\"1\"" + checked(request.getParameterAsInt("dataTickAddResponseHeader") == 1) + "></TD>");
					response.println("<TD NOWRAP><SPAN class=\"smallFormText\">Add Response Headers</SPAN></TD>");
					response.println("</TR>");
				}

				if (extTypeResponseContent) {
					response.println("<TR BGCOLOR=\"#EEEEEE\">");
					response.println("<TD NOWRAP><INPUT TYPE=CHECKBOX class=\"smallFormText\" NAME=\"dataTickAddResponseContent\" VALUE=\"1\"" + checked(request.getParameterAsInt("dataTickAddResponseContent") == 1) + "></TD>");
					response.println("<TD NOWRAP><SPAN class=\"smallFormText\">Add Response Content</SPAN></TD>");
					response.println("</TR>");
				}

				response.println("<TR BGCOLOR=\"#EEEEEE\">");
				response.println("<TD NOWRAP><SPAN class=\"smallFormText\">&nbsp;&Delta; Time</SPAN></TD>");
				response.print("<TD NOWRAP><SELECT NAME=\"dataTickDeltaTimeFormat\" class=\"smallFormText\">");
				response.print("<OPTION class=\"smallFormText\" VALUE=\"" + DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MINSECMIL + "\"" + selected(request.getParameterAsInt("dataTickDeltaTimeFormat") == DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MINSECMIL) + "> min:sec.millis</OPTION>");
				response.print("<OPTION class=\"smallFormText\" VALUE=\"" + DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MILLIS + "\"" + selected(request.getParameterAsInt("dataTickDeltaTimeFormat") == DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MILLIS) + ">milliseconds</OPTION>");
				response.println("</SELECT></TD>");
				response.println("</TR>");

				response.println("<TR BGCOLOR=\"#EEEEEE\">");
				response.println("<TD NOWRAP><SPAN class=\"smallFormText\">&nbsp;Output</SPAN></TD>");
				response.print("<TD NOWRAP><SELECT NAME=\"dataTickOutputFormat\" class=\"smallFormText\">");
				response.print("<OPTION class=\"smallFormText\" VALUE=\"" + DATA_TICK_OUTPUT_FORMAT_DISPLAY_HTML + "\"" + selected(request.getParameterAsInt("dataTickOutputFormat") == DATA_TICK_OUTPUT_FORMAT_DISPLAY_HTML) + ">Display HTML Table</OPTION>");
				response.print("<OPTION class=\"smallFormText\" VALUE=\"" + DATA_TICK_OUTPUT_FORMAT_DOWNLOAD_HTML + "\"" + selected(request.getParameterAsInt("dataTickOutputFormat") == DATA_TICK_OUTPUT_FORMAT_DOWNLOAD_HTML) + ">Download HTML Table</OPTION>");
				response.println("</SELECT></TD>");
				response.println("</TR>");

				response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP COLSPAN=2><INPUT style=\"font-size: 10px; line-height:10pt; font-family: Arial, Helvetica\" TYPE=SUBMIT VALUE=\"Apply\"></TD></TR>");
				response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"percentile\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"subAction\" VALUE=\"displayDataTicks\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\"" + key + "\">");
				// The hidden index is the resolved one, so the sample table always belongs to the
				// record whose image is on screen.
				response.println("<INPUT TYPE=HIDDEN NAME=\"urlTargetIndex\" VALUE=\"" + index + "\">");
				response.println("</FORM>");

				response.println("</TABLE>");



				response.println("</TD></TR></TABLE>");


				response.println("</TD>");


				response.println("</TR></TABLE>");


				// Display data selection
				String subaction = request.getParameterString("subAction");
				// The sample table is produced only when the request comes from the Apply button
				// of the form above.
				if (subaction.equalsIgnoreCase("displayDataTicks")) {

					// Get user selection
					boolean dataTickAddPerformanceDetails = (request.getParameterAsInt("dataTickAddPerformanceDetails") == 1);
					boolean dataTickAddRequestHeader = (request.getParameterAsInt("dataTickAddRequestHeader") == 1);
					boolean dataTickAddRequestContent = (request.getParameterAsInt("dataTickAddRequestContent") == 1);
					boolean dataTickAddResponseHeader = (request.getParameterAsInt("dataTickAddResponseHeader") == 1);
					boolean dataTickAddResponseContent = (request.getParameterAsInt("dataTickAddResponseContent") == 1);

					int dataTickDeltaTimeFormat =  request.getParameterAsInt("dataTickDeltaTimeFormat");
					// -1 from getParameterAsInt marks a missing parameter, which falls back to the
					// min:sec.millis offset and inline HTML output.
					if (dataTickDeltaTimeFormat == -1) dataTickDeltaTimeFormat= DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MINSECMIL;

					int dataTickOutputFormat =  request.getParameterAsInt("dataTickOutputFormat");
					if (dataTickOutputFormat == -1) dataTickOutputFormat= DATA_TICK_OUTPUT_FORMAT_DISPLAY_HTML;


					// Target for the script at the end of this block, which scrolls the page down
					// to the sample table.
					response.println("<A NAME=\"dataticks\"><P></A>");


					// Get measured data
					PerformanceDataTick[] dataTicks = performanceDataRecord[index].getPassedPerformanceDataTicks();
					PerformanceDataTick.sortByDateAndTime(dataTicks);


					// Create rectangular image
					String imageUrl = "/syteto/webadmininterface/AnalyseLoadtestResultDataTickImageWeblet?key_0=" + key + "&imgUrlTragetIndex=" + index;
					String imageDownloadUrl = imageUrl + "&download=1";
					int imageWidth = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
					int imageHeight = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
					response.println("<A HREF=\"" + imageDownloadUrl + "\"><IMG SRC=\"" + imageUrl + "\" WIDTH=" + imageWidth + " HEIGHT=" + imageHeight + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");

					response.println("<P>");


					// Create HTML table
					String filename = "ExportMeasuredDataTicks_" + index + ".html";
					// Export table with ';' as field separator and '.' as decimal sign; the header
					// row is built first, and each data row must add its items in the same order
					// and under the same conditions, otherwise cells shift under the wrong
					// heading.
					DataExportFile f = new DataExportFile(filename, ';', '.');
					int extType = 0;
					// The extension type is read from the first sample only and applied to all
					// rows; it stays 0 when there are no samples or the first has no extension,
					// which removes all optional columns.
					if ((dataTicks.length > 0) && dataTicks[0].hasDataTickExtension()) {
						extType = dataTicks[0].getDataTickExtension().getExtType();
					}
					f.setTableHeader(true);
					f.addTextItem("Sample Measured on");
					if (dataTickDeltaTimeFormat == DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MINSECMIL) f.addTextItem("Offset [min:sec.millis]");
					else f.addTextItem("Offset [millis]");
					f.addTextItem("Response Time [millis]");
					if ((extType > 0) && dataTickAddPerformanceDetails) {
						f.addTextItem("Net Con Time [millis]");
						f.addTextItem("Req Trm Time [millis]");
						f.addTextItem("Res Header Wait Time [millis]");
						f.addTextItem("Res Header Rcv Time [millis]");
						f.addTextItem("Res Content Rcv Time [millis]");
					}
					if (PerformanceDataTickExtension.extTypeSupportsRequestHeader(extType) && dataTickAddRequestHeader) f.addTextItem("Request Header");
					if (PerformanceDataTickExtension.extTypeSupportsRequestContent(extType) && dataTickAddRequestContent) f.addTextItem("Request Content");
					if (PerformanceDataTickExtension.extTypeSupportsResponseHeader(extType) && dataTickAddResponseHeader) f.addTextItem("Response Header");
					if (PerformanceDataTickExtension.extTypeSupportsResponseContent(extType) && dataTickAddResponseContent) f.addTextItem("Response Content");
					f.nextLine();

					for (int i=0; i<dataTicks.length; i++) {

						// The offset is the sample time minus the test start date; for example
						// 125,430 ms is written through Lib.formatElapsedMillisToMinutes or, in
						// the millisecond format, as the plain integer 125430.
						long timeOffsetMillis = dataTicks[i].getDateAndTime() - performanceData.getStartDate();
						f.addTextItem(ZoneTime.dateToShortString(new Date(dataTicks[i].getDateAndTime()), true));
						if (dataTickDeltaTimeFormat == DATA_TICK_OUTPUT_FORMAT_TIME_OFFSET_MINSECMIL) f.addTextItem(Lib.formatElapsedMillisToMinutes(timeOffsetMillis));
						else f.addIntItem((int)timeOffsetMillis);
						f.addIntItem(dataTicks[i].getResponseTime());

						if (extType > 0) {
							PerformanceDataTickExtension dataTickExtension = dataTicks[i].getDataTickExtension();
							// A sample without an extension adds no optional cells, while the
							// header may still list those columns.
							if (dataTickExtension != null) {

								if (dataTickAddPerformanceDetails) {

									long networkEstablishTime = dataTickExtension.getNetworkEstablishTime();
									// Negative phase times become empty cells, so each requested
									// column still gets exactly one item per row.
									if (networkEstablishTime >= 0) f.addIntItem((int)networkEstablishTime);
									else f.addEmptyItem();

									long requestTransmitTime = dataTickExtension.getRequestTransmitTime();
									if (requestTransmitTime >= 0) f.addIntItem((int)requestTransmitTime);
									else f.addEmptyItem();

									long responseHeaderWaitTime = dataTickExtension.getResponseHeaderWaitTime();
									if (responseHeaderWaitTime >= 0) f.addIntItem((int)responseHeaderWaitTime);
									else f.addEmptyItem();

									long responseHeaderReceiveTime = dataTickExtension.getResponseHeaderReceiveTime();
									if (responseHeaderReceiveTime >= 0) f.addIntItem((int)responseHeaderReceiveTime);
									else f.addEmptyItem();

									long responseContentReceiveTime = dataTickExtension.getResponseContentReceiveTime();
									if (responseContentReceiveTime >= 0) f.addIntItem((int)responseContentReceiveTime);
									else f.addEmptyItem();

								}

								if (dataTickAddRequestHeader && PerformanceDataTickExtension.extTypeSupportsRequestHeader(extType)) {
									String requestHeaderString = dataTickExtension.getRequestHeaderString();
									if (requestHeaderString != null) f.addTextItem(requestHeaderString);
									else f.addEmptyItem();
								}

								if (dataTickAddRequestContent && PerformanceDataTickExtension.extTypeSupportsRequestContent(extType)) {
									byte[] requestContent = dataTickExtension.getRequestContent();
									if (requestContent != null) {
										// Request bodies are written only if Lib.isAsciiContent
										// accepts them, called with 512; other bodies, and missing
										// ones, become empty cells. new String uses the platform
										// default charset.
										if (Lib.isAsciiContent(requestContent, 512)) {
											f.addTextItem(new String(requestContent));
										}
										else {
											f.addEmptyItem();
										}
									}
									else {
										f.addEmptyItem();
									}
								}

								if (dataTickAddResponseHeader && PerformanceDataTickExtension.extTypeSupportsResponseHeader(extType)) {
									String responseHeaderString = dataTickExtension.getResponseHeaderString();
									if (responseHeaderString != null) f.addTextItem(responseHeaderString);
									else f.addEmptyItem();
								}

								if (dataTickAddResponseContent && PerformanceDataTickExtension.extTypeSupportsResponseContent(extType)) {
									byte[] responseContent = dataTickExtension.getResponseContent();
									if (responseContent != null) {
										if (Lib.isAsciiContent(responseContent, 512)) {
											f.addTextItem(new String(responseContent));
										}
										else {
											f.addEmptyItem();
										}
									}
									else {
										f.addEmptyItem();
									}
								}

							}
						}


						f.nextLine();
					}

					// Inline output prints the finished table right after the image.
					if (dataTickOutputFormat == DATA_TICK_OUTPUT_FORMAT_DISPLAY_HTML) response.println(f.toHtmlTable());

					if (dataTickOutputFormat == DATA_TICK_OUTPUT_FORMAT_DOWNLOAD_HTML) {
					    // Download output is only possible when
					    // ProxySnifferSettings.key.isSslEnabled() is true: the table is stored
					    // with putToWebAdminHashtable and fetched by the export weblet through a
					    // small popup, addressed by the Base64 of its filename; otherwise a red
					    // notice is printed.
					    if ( ProxySnifferSettings.key.isSslEnabled() ) {
							f.putToWebAdminHashtable();
							String filenameB64 = Base64Encoder.encodeForCGI(filename);
							int exportTarget = 4;
							String exportUrl = "/syteto/webadmininterface/ExportDataFileDisplayWeblet?filenameB64=" + filenameB64 + "&exportTarget=" + exportTarget;
							popupDownload(request, response, exportUrl);
					    }
					    else {
					        response.println("<FONT COLOR=\"RED\">Free Edition: data export not supported</FONT>");
					    }
					}


					// Scrolls to the "dataticks" anchor so the freshly requested samples are in
					// view after the reload.
					response.println("<script type=\"text/javascript\">");
					response.println("<!--");
					response.println("window.location.href = \"#dataticks\";");
					response.println("// -->");
					response.println("</script>");
				}


			}
			else {
				response.println("<BR>&nbsp;&nbsp;<B>[no data]</B>");
			}
		}



		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("concurrentUserDiagram")) {
			response.println("<P>");
			// Diagram views all follow one pattern: an IMG whose source is an image weblet for
			// this key, wrapped in a link to the same URL plus download=1; the IMG size must match
			// what the weblet draws.
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultThreadImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("avSessionTimeDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultAvSessionImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("sessionTimePerPageDiagram")) {

			response.println("<P>");


			// Page count from the page-break index list; pageOffset is the first page to draw and
			// stays 0 when "startPage" is not in the request.
			int numberOfPages = performanceData.getPageBreakIndexes().length;
			int pageOffset = 0;
			if (request.getParameter("startPage") != null) pageOffset = request.getParameterAsInt("startPage");

			// More than 20 pages adds a select with one option per block of 20, for example 45
			// pages give "Page #1 - #20", "Page #21 - #40" and "Page #41 - #45" with start values
			// 0, 20 and 40; the last block is cut at the last page.
			if (numberOfPages > 20) {

				// Form and dropdown list
				response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\"" + key + "\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"sessionTimePerPageDiagram\">");
				response.println("<SELECT NAME=\"startPage\" SIZE=\"1\" class=\"smallFormText\" onchange=\"this.form.submit();\">");
				for (int i=0; i<numberOfPages; i++) {
					if ((i % 20) == 0) {
						int startPage = i;
						int stopPage = i + 20 - 1;
						if (stopPage >= numberOfPages) stopPage = numberOfPages-1;
						response.println("<OPTION VALUE=\"" + startPage + "\"" + selected(pageOffset == i) + ">Page #" + (startPage+1) + " - #" + (stopPage+1) + "</OPTION>");
					}
				}
				response.println("</SELECT>");
				response.println("</FORM>");
				response.println("<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
			}


			// Create single image from one original source image
			String url = "/syteto/webadmininterface/SessionTimePerPageBarChartImageWeblet?key_0=" + key;
			// Each sum default plus (target minus default) always yields the target, so BW is 560,
			// RB 310 and BH 282; the same differences are added to the default width and height
			// below so the IMG size matches the enlarged chart.
			url += "&BW=" + (SessionTimePerPageBarChartImageWeblet.getDefaultBW() + (560 - SessionTimePerPageBarChartImageWeblet.getDefaultBW()));
			url += "&RB=" + (SessionTimePerPageBarChartImageWeblet.getDefaultRB() + (310 - SessionTimePerPageBarChartImageWeblet.getDefaultRB()));
			url += "&BH=" + (SessionTimePerPageBarChartImageWeblet.getDefaultBH() + (282 - SessionTimePerPageBarChartImageWeblet.getDefaultBH()));
			url += "&startPage=" + pageOffset;


			String downloadUrl = url + "&download=1";
			int w = SessionTimePerPageBarChartImageWeblet.getDefaultWidth();
			// Width grows by both horizontal deltas; for example a default width of 700 with RB
			// 250 and BW 500 becomes 700 + 60 + 60 = 820.
			w += (310 - SessionTimePerPageBarChartImageWeblet.getDefaultRB()) + (560 - SessionTimePerPageBarChartImageWeblet.getDefaultBW());

			int h = SessionTimePerPageBarChartImageWeblet.getDefaultHeight() + (282 - SessionTimePerPageBarChartImageWeblet.getDefaultBH());


			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");

		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("responseTimePerUrlDiagram")) {
			response.println("<P>");
			// RB=440 widens the chart, so the IMG width adds the difference between 440 and the
			// weblet's default RB.
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultResponseTimePerUrlImageWeblet?key_0=" + key + "&RB=440";
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultResponseTimePerUrlImageWeblet.getDefaultWidth() + 440 - AnalyseLoadtestResultResponseTimePerUrlImageWeblet.getDefaultRB();
			int h = AnalyseLoadtestResultResponseTimePerUrlImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("webTransactionRateDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultWebtransactionRateImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("numberOfLoops")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultNumberOfLoopsImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultNumberOfLoopsImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultNumberOfLoopsImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("errorTypesDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultErrorTypesImageWeblet?key_0=" + key + "&RB=440";
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultErrorTypesImageWeblet.getDefaultWidth() + 440 - AnalyseLoadtestResultErrorTypesImageWeblet.getDefaultRB();
			int h = AnalyseLoadtestResultErrorTypesImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("sessionFailureDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultSessionFailureImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("errorRatePerUrlDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultErrorRatePerUrlImageWeblet?key_0=" + key + "&RB=440";
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultErrorRatePerUrlImageWeblet.getDefaultWidth()  + 440 - AnalyseLoadtestResultErrorRatePerUrlImageWeblet.getDefaultRB();
			int h = AnalyseLoadtestResultErrorRatePerUrlImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("errorRatePerPageDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultErrorRatePerPageImageWeblet?key_0=" + key + "&RB=440";
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultErrorRatePerPageImageWeblet.getDefaultWidth()  + 440 - AnalyseLoadtestResultErrorRatePerPageImageWeblet.getDefaultRB();
			int h = AnalyseLoadtestResultErrorRatePerPageImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("totNetworkThroughputDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultTotalNetworkImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("avNetworkConnectDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultAvNetworkConnectImageWeblet?key_0=" + key;
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
			int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("recycledConnectionsDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultRecycledConnectionsImageWeblet?key_0=" + key + "&RB=440";
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultRecycledConnectionsImageWeblet.getDefaultWidth()  + 440 - AnalyseLoadtestResultRecycledConnectionsImageWeblet.getDefaultRB();
			int h = AnalyseLoadtestResultRecycledConnectionsImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("sslCacheDiagram")) {
			response.println("<P>");
			String url = "/syteto/webadmininterface/AnalyseLoadtestResultSSLCacheImageWeblet?key_0=" + key + "&RB=440";
			String downloadUrl = url + "&download=1";
			int w = AnalyseLoadtestResultSSLCacheImageWeblet.getDefaultWidth()  + 440 - AnalyseLoadtestResultSSLCacheImageWeblet.getDefaultRB();
			int h = AnalyseLoadtestResultSSLCacheImageWeblet.getDefaultHeight();
			response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
		}


		/*
		 * Display selected action
		 */
		if (action.startsWith("os_")) {
			// The os action was already checked near the top, so the host index is within range;
			// the third part picks one of the three OS diagram weblets, and any other kind prints
			// nothing.
			StringTokenizer st = new StringTokenizer(action, "_");
			st.nextToken();  // "os"
			int i = Integer.valueOf(st.nextToken());
			String s = st.nextToken();


			// Create CPU Load Diagram
			if (s.equalsIgnoreCase("cpu")) {
				response.println("<P>");
				String url = "/syteto/webadmininterface/AnalyseLoadtestResultOsCpuLoadWeblet?key_0=" + key + "&osDataIndex=" + i;
				String downloadUrl = url + "&download=1";
				int w = AnalyseLoadtestResultOsCpuLoadWeblet.getDefaultWidth();
				int h = AnalyseLoadtestResultOsCpuLoadWeblet.getDefaultHeight();
				response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
			}


			// Create Disk I/O Diagram
			if (s.equalsIgnoreCase("io")) {
				response.println("<P>");
				String url = "/syteto/webadmininterface/AnalyseLoadtestResultOsDiskIoWeblet?key_0=" + key + "&osDataIndex=" + i;
				String downloadUrl = url + "&download=1";
				int w = AnalyseLoadtestResultOsDiskIoWeblet.getDefaultWidth();
				int h = AnalyseLoadtestResultOsDiskIoWeblet.getDefaultHeight();
				response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
			}


			// Create Free Memory Diagram
			if (s.equalsIgnoreCase("freeMem")) {
				response.println("<P>");
				String url = "/syteto/webadmininterface/AnalyseLoadtestResultOsFreeMemoryWeblet?key_0=" + key + "&osDataIndex=" + i;
				String downloadUrl = url + "&download=1";
				int w = AnalyseLoadtestResultOsFreeMemoryWeblet.getDefaultWidth();
				int h = AnalyseLoadtestResultOsFreeMemoryWeblet.getDefaultHeight();
				response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
			}

		}


		/*
		 * Display selected action
		 */
		if (action.equalsIgnoreCase("dataCollectionSequence")) {
			response.println("<P>");
			if (dataCollectionSequences.length == 0) {
				response.println("[no external measured data]");
			}
			else {
				// The selection is clamped to the available sequences, for example -1 becomes 0
				// and 9 becomes 2 when there are three.
				int dataCollectionIndex = request.getParameterAsInt("dataCollectionIndex");
				if (dataCollectionIndex < 0) dataCollectionIndex = 0;
				if (dataCollectionIndex > dataCollectionSequences.length-1) dataCollectionIndex = dataCollectionSequences.length-1;


				// Select
				response.println("<FORM NAME=\"selectExternalDataForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"dataCollectionSequence\">");
				response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\"" + key + "\">");
				response.println("<SELECT NAME=\"dataCollectionIndex\" SIZE=\"1\" class=\"smallFormText\" onchange=\"this.form.submit();\">");
				for (int i=0; i<dataCollectionSequences.length; i++) {
					response.println("<OPTION VALUE=\"" + i + "\"" + selected(dataCollectionIndex == i) + ">" + Lib.toHtmlText(dataCollectionSequences[i].getDiagramTitle() + ": " + dataCollectionSequences[i].getDiagramSubTitle()) + "</OPTION>");
				}
				response.println("</SELECT>");
				response.println("</FORM>");
				response.println("<BR>");

				response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");


				// Display
				String url = "/syteto/webadmininterface/AnalyseLoadtestResultExternalDataImageWeblet?key_0=" + key + "&dataCollectionIndex=" + dataCollectionIndex;
				String downloadUrl = url + "&download=1";
				int w = AnalyseLoadtestResultThreadImageWeblet.getDefaultWidth();
				int h = AnalyseLoadtestResultThreadImageWeblet.getDefaultHeight();
				response.println("<A HREF=\"" + downloadUrl + "\"><IMG SRC=\"" + url + "\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 TITLE=\"Download: Save Image to Disk\"></A>");
			}
		}


		/*
		 * Jump to base measured data on popup HTTP request
		 */
		if (urlTargetIndex >= 0) {
			response.println("<script type=\"text/javascript\">");
			response.println("<!--");
			response.println("window.location.href = \"#urlTargetIndex" + urlTargetIndex + "\";");
			response.println("// -->");
			response.println("</script>");
		}


		/*
		 * HTTP footer
		 */
		response.println("<P>");
		htmlFooter(response);


	}


	/*
	 * HTML of table "Advanced Test Parameter"
	 */
	private String tableTestParams(PerformanceData performanceData) {

		// Returns three TR rows for the advanced parameter box; execute supplies the enclosing
		// TABLE.
		StringBuffer sb = new StringBuffer(1024);


		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;Startup Delay per User:&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;" + Lib.formatLong(performanceData.getStartupDelay()) + " ms&nbsp;</TD>");
		sb.append("</TR>");


		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;Request Timeout per URL:&nbsp;</TD>");
		// Timeout and sampling interval are printed as plain numbers, unlike the formatted startup
		// delay.
		sb.append("<TD NOWRAP>&nbsp;" + performanceData.getRequestTimeout() + " sec&nbsp;</TD>");
		sb.append("</TR>");


		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;Statistic Sampling Interval:&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;" + performanceData.getSamplingInterval() + " sec&nbsp;</TD>");
		sb.append("</TR>");


		return sb.toString();
	}


	/*
	 * HTML of table "Measured Results: per Single User - per Loop"
	 */
	private String tableResultSummaryPerUser(PerformanceData performanceData, String key) {

		StringBuffer sb = new StringBuffer(1024);


		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;AV Session Time per Loop:&nbsp;</TD>");
		// Session time is shown in seconds whenever the passed loop count is not negative; a
		// negative count gives "---".
		if (performanceData.getPassedLoops() >= 0) sb.append("<TD NOWRAP>&nbsp;" + Lib.formatFloat(performanceData.getSessionTime() / 1000F) + " sec/loop&nbsp;</TD>");
		else sb.append("<TD NOWRAP>&nbsp;--- sec/loop&nbsp;</TD>");
		sb.append("</TR>");


		// A negative average page time prints "---"; otherwise milliseconds are shown as seconds,
		// for example 1,250 ms as 1.25 via Lib.formatFloat.
		long aveP = performanceData.getAveragePageTime();
		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;AV Response Time per Page:&nbsp;</TD>");
        if (aveP >= 0) sb.append("<TD NOWRAP>&nbsp;" + Lib.formatFloat(aveP / 1000F) + " sec/page&nbsp;</TD>");
        else sb.append("<TD NOWRAP>&nbsp;--- sec/page&nbsp;</TD>");
		sb.append("</TR>");


		// Session bytes divided by session milliseconds give kilobytes per second, for example
		// 500,000 bytes in 4,000 ms giving 125.
		float networkThroughput = (float) performanceData.getSessionSize() / (float) performanceData.getSessionTime();
		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;Network Throughput per User:&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;" + Lib.formatFloat(networkThroughput) + " kBytes/sec&nbsp;</TD>");
		sb.append("</TR>");


		return sb.toString();
	}


	/*
	 * HTML of table "Overall Test Results"
	 */
	private String tableResultSummaryOverall(PerformanceData performanceData, String key, String action) {

		StringBuffer sb = new StringBuffer(1024);


		float webTransactionRate = performanceData.getWebTransactionRate();
		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;Web Transaction Rate:&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;" + Lib.formatFloat(webTransactionRate) + " URL calls/sec&nbsp;</TD>");
		sb.append("</TR>");


		String sessionFailureStyle = "#EEEEEE";
		String sessionFailureText = "--- %";
		// A negative rate prints "--- %". Rates above 0.0001 are coloured red and linked to the
		// error weblet with selectAll=1 and a Base64 back context that returns to the current
		// action.
		float sessionFailureRate = performanceData.getSessionErrorRate();
		if (sessionFailureRate >= 0) {

			sessionFailureText = Lib.formatFloat(sessionFailureRate) + " %";
			if (sessionFailureRate > 0.0001F) {
				sessionFailureStyle = "#EEA9A9";
				String errorTypesUrl = null;
				errorTypesUrl = "/syteto/webadmininterface/PopupAnalyseLoadtestErrorWeblet?key=" + key + "&selectAll=1";
				String backContextStr = "?key=" + key + "&action=" + action;
				String backContextB64 = Base64Encoder.encodeForCGI(backContextStr);
				errorTypesUrl += "&backContext=" + backContextB64;
				sessionFailureText = "<A HREF=\"" + errorTypesUrl + "\">" + sessionFailureText + "</A>";
			}
		}
		sb.append("<TR>");
		sb.append("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;Session Failure Rate:&nbsp;</TD>");
		sb.append("<TD NOWRAP BGCOLOR=\"" + sessionFailureStyle +"\">&nbsp;" + sessionFailureText + "&nbsp;</TD>");
		sb.append("</TR>");


		// Bytes per millisecond times 8 divided by 1000 gives megabits per second; for example
		// 750,000,000 bytes in 600,000 ms is 1,250 bytes/ms, 10,000 after the factor 8, and 10
		// MBit/sec.
		float throughput = (float) performanceData.getTotalSize() / (float) performanceData.getTestDurationMillis() * 8F / 1000F;
		sb.append("<TR BGCOLOR=\"#EEEEEE\">");
		sb.append("<TD NOWRAP>&nbsp;Total Network Throughput:&nbsp;</TD>");
		sb.append("<TD NOWRAP>&nbsp;" + Lib.formatFloat(throughput) + " MBit/sec&nbsp;</TD>");
		sb.append("</TR>");


		return sb.toString();
	}


	/*
	 * HTML of table "Test Scenario"
	 */
	private void displayTestScenario(HttpRequest request, HttpResponse response, AnalyseLoadtestResultCacheItem analyseLoadtestCacheItem, PerformanceData performanceData) {

		// Prints the test scenario view directly: a first row with objectives and warnings, a
		// second with input parameters and user input fields, each split by a 30 pixel spacer,
		// then real-time comments, the test sequence and the data source.
		PerformanceDataRecord[] performanceDataRecord = performanceData.getPerformanceDataRecord();
		String[] testDescription = performanceData.getTestDescription();     // Warnings
		String[] userInputFieldNames = performanceData.getUserInputFieldNames();


		// Wrapper table: left and right related table
		boolean displayTestDescription = (testDescription.length > 0);
		boolean displayUserInputs = (userInputFieldNames.length > 0);
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

		// Left table: test objective
		response.println("<TD VALIGN=TOP>");
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

		response.println("<TR BGCOLOR=\"BBBBBB\">");
		response.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>Objectives</B>&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Test Start Date:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + ZoneTime.dateToShortString(new Date(performanceData.getStartDate()), false) + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Load Test Program:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + htmlToHtml(performanceData.getInfoText()) + "<FONT COLOR=\"#666666\">.class</FONT>&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		// A single load source shows its host name and address; cluster data shows the cluster
		// name and one line per member with its user count.
		if (!performanceData.isClusterDataCollection()) {
			response.println("<TD NOWRAP>&nbsp;Load Source Host:&nbsp;</TD>");
			response.println("<TD NOWRAP>&nbsp;" + htmlToHtml(performanceData.getLoadSourceHostname()) + " (" + performanceData.getLoadSourceIpAddress() + ")&nbsp;</TD>");
		}
		else {
			response.println("<TD NOWRAP VALIGN=TOP>&nbsp;Load Source Hosts:&nbsp;</TD>");
			response.print("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
			response.print("<TR><TD NOWRAP>&nbsp;" + htmlToHtml(performanceData.getLoadSourceHostname()) + " (Cluster):&nbsp;</TD></TR>");
			PerformanceData[] memberPerformanceData = performanceData.getClusterMemberPerformanceData();
			for (int idx=0; idx<memberPerformanceData.length; idx++) {
				// The user count drives the plural, for example "1 user" but "3 users".
				String memberUsersText = "" + memberPerformanceData[idx].getParallelUsers() + " user";
				if (memberPerformanceData[idx].getParallelUsers() > 1) memberUsersText += "s";
				response.print("<TR><TD NOWRAP>&nbsp;&ndash;&nbsp;" + htmlToHtml(memberPerformanceData[idx].getLoadSourceHostname()) + " (" + memberPerformanceData[idx].getLoadSourceIpAddress() + ") / " + memberUsersText + "&nbsp;</TD></TR>");
			}
			response.println("</TABLE></TD>");
		}
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Load Source OS:&nbsp;</TD>");
		if (!performanceData.isClusterDataCollection()) {
			response.println("<TD NOWRAP>&nbsp;" + htmlToHtml(performanceData.getLoadSourceOsName()) + "&nbsp;</TD>");
		}
		else {
			response.println("<TD NOWRAP>&nbsp;---&nbsp;</TD>");
		}
		response.println("</TR>");

		String[] targetHosts = performanceData.getTargetHosts();
		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.print("<TD NOWRAP>&nbsp;Target Host");
		// The label becomes "Target Hosts" only with more than one host; each host then gets its
		// own line.
		if (targetHosts.length > 1) response.print("s");
		response.print(":&nbsp;</TD>");
		response.print("<TD NOWRAP>");
		for (int i=0; i<targetHosts.length; i++) {
			if (i > 0) response.print("<BR>");
			response.print("&nbsp;" + targetHosts[i] + "&nbsp;");
		}
		response.print("</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Applied HTTP Version:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + PerformanceData.httpProtocolVersionToString(performanceData.getHttpProtocolVersion()) + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("</TABLE>");
		response.println("</TD>");


		// Middle table: warnings / no warnings
		if (displayTestDescription) {
			response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=1></TD>");
			response.println("<TD VALIGN=TOP>");
			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
			response.println("<TR>");
			response.println("<TD NOWRAP BGCOLOR=\"BBBBBB\">&nbsp;<B>Warnings</B>&nbsp;</TD>");
			response.println("</TR>");
			// The warnings are read again through getTestDescription on every pass, the same array
			// that set the menu badge.
			for (int i=0; i<performanceData.getTestDescription().length; i++) {
				response.println("<TR>");
				response.println("<TD NOWRAP BGCOLOR=\"#EEA9A9\">&nbsp;" + Lib.toHtmlText(performanceData.getTestDescription()[i]) + "&nbsp;</TD>");
				response.println("</TR>");
			}
			response.println("</TABLE>");
			response.println("</TD>");
		}
		else {
			// With no warnings an empty cell spanning the spacer and table columns keeps the grid
			// at three columns.
			response.println("<TD COLSPAN=2>&nbsp;</TD>");
		}


		// Second row: input parameters / user input fields
		response.println("</TR>");
		response.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD></TR>");
		response.println("<TR>");

		response.println("<TD VALIGN=TOP>");
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

		response.println("<TR BGCOLOR=\"BBBBBB\">");
		response.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>Test Input Parameter</B>&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Concurrent Users:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + Lib.formatInt(performanceData.getParallelUsers()) + "&nbsp;</TD>");
		response.println("</TR>");

		// Zero or negative planned duration and loop count are shown as "unlimited".
		int dur = performanceData.getMaxTestDuration();
		String maxTestDuration = "unlimited";
		if (dur > 0) maxTestDuration = Lib.formatElapsedSeconds(dur);
		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Planned Test Duration:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + maxTestDuration + "&nbsp;</TD>");
		response.println("</TR>");

		int loops = performanceData.getLoopsPerUser();
		String loopsPerUser = "unlimited";
		if (loops > 0) loopsPerUser = Lib.formatInt(loops);

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Planned Loops per User:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + loopsPerUser + "&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Startup Delay per User:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + Lib.formatLong(performanceData.getStartupDelay()) + " millisec&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Request Timeout per URL:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + Lib.formatInt(performanceData.getRequestTimeout()) + " sec&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Statistic Sampling Interval:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + Lib.formatInt(performanceData.getSamplingInterval()) + " sec&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Additional Sampling Rate per Web Page Call:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + performanceData.getPercentilePageSamplingRate() + "%&nbsp;</TD>");
		response.println("</TR>");

		response.println("<TR BGCOLOR=\"EEEEEE\">");
		response.println("<TD NOWRAP>&nbsp;Additional Sampling Rate per URL Call:&nbsp;</TD>");
		response.println("<TD NOWRAP>&nbsp;" + performanceData.getPercentileUrlSamplingRate() + "%&nbsp;</TD>");
		response.println("</TR>");

		response.println("</TABLE>");
		response.println("</TD>");


		if (displayUserInputs) {

			response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=1></TD>");
			response.println("<TD VALIGN=TOP>");
			// Values are read by the same position as names, so the values array must be at least
			// as long as the names array.
			userInputFieldNames = performanceData.getUserInputFieldNames();
			String[] userInputFieldValues = performanceData.getUserInputFieldValues();

			response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
			response.println("<TR>");
			response.println("<TD NOWRAP BGCOLOR=\"BBBBBB\" COLSPAN=2>&nbsp;<B>User Input Fields</B>&nbsp;</TD>");
			response.println("</TR>");
			for (int idx=0; idx<userInputFieldNames.length; idx++) {
				response.println("<TR BGCOLOR=\"EEEEEE\">");
				response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(userInputFieldNames[idx]) + ":&nbsp;</TD>");
				response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(userInputFieldValues[idx]) + "&nbsp;</TD>");
				response.println("</TR>");
			}
			response.println("</TABLE>");
			response.println("</TD>");
		}
		else {
			response.println("<TD COLSPAN=2>&nbsp;</TD>");
		}


		response.println("</TR></TABLE>");


		// Display real-time comments
		PerformanceDataRealTimeComment[] rtComment = performanceData.getRealTimeComments();
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

		String commentAction = "modify";
		// The link label reads "add" when no comments exist yet and "modify" otherwise; both open
		// the comment editor function defined in htmlHeader.
		if (rtComment.length == 0) commentAction = "add";
		response.println("<TR>");
		response.println("<TD NOWRAP BGCOLOR=\"BBBBBB\" COLSPAN=2>&nbsp;<B>Real-Time Comments</B>&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupTempModifyRealTimeCommentsWeblet()\">" + commentAction + "</A>&nbsp;</TD>");
		response.println("</TR>");
		for (int idx=0; idx<rtComment.length; idx++) {
			// A comment's absolute time is the test start plus its offset, and the offset is also
			// shown rounded to whole seconds, for example 61,600 ms as 62 seconds.
			long timeR = performanceData.getStartDate() + rtComment[idx].getElapsedTimeMillis();
			response.println("<TR BGCOLOR=\"EEEEEE\">");
			response.println("<TD NOWRAP>&nbsp;" + ZoneTime.dateToShortString(new Date(timeR), false) + "&nbsp;(" + Lib.formatElapsedSeconds(Math.round(rtComment[idx].getElapsedTimeMillis() / 1000F)) +")&nbsp;</TD>");
			response.println("<TD NOWRAP>&nbsp;&quot;" + Lib.toHtmlText(rtComment[idx].getRealTimeComment()) + "&quot;&nbsp;</TD>");
			response.println("</TR>");
		}
		if (rtComment.length == 0) {
			response.println("<TR BGCOLOR=\"EEEEEE\">");
			response.println("<TD NOWRAP>&nbsp;[none]&nbsp;</TD>");
			response.println("</TR>");
		}
		response.println("</TABLE>");


		// Display test sequence
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");


		// Check screenshot images
		boolean screenshotImageExists = false;
		// Scans page breaks for any screenshot so that the whole sequence table can decide once
		// whether to add the second column.
		for (int i=0; i<performanceDataRecord.length; i++) {
			if (performanceDataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
				if (performanceDataRecord[i].hasScreenshotImage()) {
					screenshotImageExists = true;
					break;
				}
			}
		}


		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

		response.println("<TR>");
		if (screenshotImageExists == false) {
			response.println("<TD NOWRAP BGCOLOR=\"BBBBBB\">&nbsp;<B>Test Sequence</B>&nbsp;</TD>");
		}
		else {
			response.println("<TD NOWRAP BGCOLOR=\"BBBBBB\" COLSPAN=2>&nbsp;<B>Test Sequence</B>&nbsp;</TD>");
		}
		response.println("</TR>");

		for (int i=0; i<performanceDataRecord.length; i++) {
			switch (performanceDataRecord[i].getDataType()) {

				case PerformanceDataRecord.TYPE_PAGE_BREAK:

					response.println("<TR BGCOLOR=\"EEEEEE\">");

					// Page label
					response.println("<TD NOWRAP>&nbsp;" + htmlToHtml(performanceDataRecord[i].getInfoText()) + "&nbsp;</TD>");

					// Screenshot image
					if (screenshotImageExists) {
						if (performanceDataRecord[i].hasScreenshotImage()) {
							ScreenshotImage image = performanceDataRecord[i].getScreenshotImage();

							// URL to the enlarged screenshot image
							int screenshotMaxHeight = 100;
							// The thumbnail height is fixed at 100 pixels and the width comes from
							// calcNewWidth for that height; the image is stored in
							// WebAdminHashtable under its MD5, which both URLs and the target
							// window name use.
							int width = image.calcNewWidth(screenshotMaxHeight);
							String md5 = image.calcMD5();
							WebAdminHashtable.setAttribute("screenshotImage" + md5, image);
							String urlLarge = "/syteto/webadmininterface/WebAdminHashtableTempScreenshotImageWeblet?imageIndex=" + md5;

							// URL to the scaled screenshot image
							String urlSmall = urlLarge + "&height=" + screenshotMaxHeight;

							// HTML output
							response.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
							response.println("<TR><TD NOWRAP><A HREF=\"" + urlLarge + "\" TARGET=\"" + md5 + "\" TITLE=\"Enlarge Image\"><IMG SRC=\"" + urlSmall + "\" WIDTH=" + width + " HEIGHT=" + screenshotMaxHeight + " BORDER=0></A></TD></TR>");
							if (image.getTextDescription().length() > 0) {
								response.println("<TR><TD NOWRAP>" + Lib.toHtmlText(image.getTextDescription()) + "</TD></TR>");
							}
							response.println("</TABLE></TD>");
						}
						else {
							response.println("<TD NOWRAP>&nbsp;</TD>");
						}
					}

					response.println("</TR>");

					break;


				case PerformanceDataRecord.TYPE_PERFORMANCE_DATA: {

					// URL records at position 0 have no preceding page break, so a "Start Page
					// (unlabeled)" row stands in for its heading.
					if (i == 0) {

						// output start page label
						response.println("<TR BGCOLOR=\"EEEEEE\">");
						response.println("<TD NOWRAP>&nbsp;Start Page (unlabeled)&nbsp;</TD>");
						response.println("</TR>");
					}


					// URL failed on every call: mark the test as incomplete
					if ((performanceDataRecord[i].getFailedCount() > 0) && (performanceDataRecord[i].getPassedCount() == 0)) {
						response.println("<TR>");
						response.println("<TD NOWRAP BGCOLOR=\"#EEA9A9\">&nbsp;[ -- test incomplete -- ]&nbsp;</TD>");
						response.println("</TR>");
					}


					break;

				}

				default:
					break;

			}
		}

		response.println("</TABLE>");


		// Data source
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
		response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
		response.println("<TR>");
		response.println("<TD NOWRAP COLSPAN=2 BGCOLOR=\"BBBBBB\">&nbsp;<B>Data Source</B>&nbsp;</TD>");
		response.println("</TR>");
		response.println("<TR>");
		response.println("<TD NOWRAP BGCOLOR=\"EEEEEE\">&nbsp;Test Result File:&nbsp;</TD>");
		// Shows the short upload filename of the cached item through the null-safe conversion
		// helper.
		response.println("<TD NOWRAP BGCOLOR=\"EEEEEE\">&nbsp;" + htmlToHtml(analyseLoadtestCacheItem.getShortUploadFilename()) + "&nbsp;</TD>");
		response.println("</TR>");
		response.println("</TABLE>");


	}



	/*
	 * HTML head and page header
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response, String key) throws IOException {
		// The key is URL-encoded once here for the popup URLs of the report, export and comment
		// scripts.
		String keyParam = urlEncode(key);
		response.println("<HTML>");


		/*
		 * HTML head
		 */
		response.println("<HEAD>");
		// Declares ISO-8859-1 and immediate expiry for the page.
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Load Test Result Detail - Statistics and Diagrams</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");


		/*
		 * HTML header and headline
		 */
		String bodyTag = SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request);
		response.println(bodyTag);


		/*
		 * Support for JavaScript and JavaScript functions
		 */
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		response.println("window.focus();");

		// These script functions are referenced by the toolbar links below and by the real-time
		// comment link in the test scenario view, so their names must stay in step.
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestDetails.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");

		// Closing returns focus to the opener window if it is still open, and returning false
		// stops the link's default action.
		response.println("function PopupWindowClose() {");
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");

		response.println("function PopupGenerateReportDetailResult() {");
		response.println("F = window.open(\"/syteto/webadmininterface/GenerateReportDetailResultWeblet?key_0=" + keyParam + "\", \"GenerateReportDetailResult\", \"width=730,height=430,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupExportDetailResult() {");
		response.println("F = window.open(\"/syteto/webadmininterface/ExportDetailResultWeblet?key=" + keyParam + "\", \"ExportDetailResult\", \"width=1010,height=700,resizable=yes,scrollbars=yes\");");
		response.println("}");

		response.println("function PopupTempModifyRealTimeCommentsWeblet() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWebletRtComments?key=" + keyParam + "\", \"TempModifyRealTimeComments\", \"width=850,height=360,resizable=yes,scrollbars=yes\");");
		response.println("}");


		response.println("");
		response.println("// -->");
		response.println("</script>");


		/*
		 * HTML header
		 */
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");

		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

		response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Load Test Result Detail - Statistics and Diagrams</B></FONT></TD>");

		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");


		// Help, print, export, close
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR>");

		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");

		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupGenerateReportDetailResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/print.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Report\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=11 HEIGHT=1></TD>");

		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupExportDetailResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileCsvDataExport.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Export\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");

		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");

		// Spacer row spanning all 8 columns of the icon table, separating icons from their labels.
		response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println("<TR>");

		response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Report</FONT></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=11 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Export</FONT></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");

		response.println("</TABLE>");


		// End of headline
		response.println("</TD>");
		response.println("</TR></TABLE>");



		/*
		 * Blunder line
		 */
		response.println("<HR SIZE=1>");
		response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
	}


	/*
	 * HTML footer
	 */
	private void htmlFooter(HttpResponse response) {

		// Closes BODY and HTML; every path through execute ends here, including the missing-key
		// case.
		response.println("</BODY>");
		response.println("</HTML>");

	}


	// URL query parameter value
	private static String urlEncode(String s) throws IOException {
		// String.valueOf turns null into the text "null" before UTF-8 URL encoding.
		return URLEncoder.encode(String.valueOf(s), "UTF-8");
	}


	// HTML form
	private static String selected(boolean b) {
		// Returns " SELECTED" with its leading space for a true flag and an empty string
		// otherwise, ready to append inside an OPTION tag.
		String r = "";
		if (b) r = " SELECTED";
		return r;
	}


	// HTML form
	private static String checked(boolean b) {
		// Returns " CHECKED" with a leading space for a true flag, appended inside an INPUT tag.
		String r = "";
		if (b) r = " CHECKED";
		return r;
	}


	// Null-safe wrapper for SssiGetDataRecordDetails.htmlToHtml
	private static String htmlToHtml(String s) {
		// null becomes an empty string; other text is passed to
		// SssiGetDataRecordDetails.htmlToHtml with false as second argument.
		if (s == null) return "";
		else	return SssiGetDataRecordDetails.htmlToHtml(s, false);
	}


	private static String toUrlDetailsHyperIndex(HttpRequest request, int index) {
		// Builds the "[index]" link to the details view at the same record, reading the key again
		// from the request; the anchor name lets the scroll script reach this row.
		String url = request.getRequest() + "?key=" + request.getParameter("key") + "&action=urlDetails&urlTargetIndex=" + index;
		return "<A NAME=\"urlTargetIndex" + index + "\" HREF=\"" + url + "\">[" + index + "]</A>";
	}


	private static String toUrlOverviewHyperIndex(HttpRequest request, int index) {
		// Same as the details link but pointing to the overview, used by rows of the details
		// table.
		String url = request.getRequest() + "?key=" + request.getParameter("key") + "&action=urlOverview&urlTargetIndex=" + index;
		return "<A NAME=\"urlTargetIndex" + index + "\" HREF=\"" + url + "\">[" + index + "]</A>";
	}


	private static String percentilePageSelected(PerformanceData performanceData, int index, int refIndex) {

		// index is the current target, refIndex a candidate page break. A page-break target
		// selects itself; a URL target selects the page that contains it, for example target 6
		// inside the page at 4 selects option 4.
		if (performanceData.getPerformanceDataRecord(index).isValidPageBreak()) {
			if (index == refIndex) return " SELECTED";
		}
		else {
			if (refIndex == performanceData.getPageIndexOfUrl(index)) return " SELECTED";
		}
		return "";
	}


	private static void popupDownload(HttpRequest request, HttpResponse out, String relUrl) {
		// Builds an absolute URL from the request protocol and Host header, then opens it in a 20
		// by 20 window named "DownloadCSVFile" so the browser fetches the export without leaving
		// this page.
		String absUrl = request.getProtocol() + "://" + request.getHeaderField("host") + relUrl;
		out.println("<script type=\"text/javascript\">");
        out.println("<!-- ");
        out.println("f = window.open(\"" + absUrl + "\", \"DownloadCSVFile\", \"width=20,height=20\");");
        out.println("// -->");
        out.println("</script>");
	}


}
