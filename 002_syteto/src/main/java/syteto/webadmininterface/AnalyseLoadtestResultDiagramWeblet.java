/*
 * Renders an HTML page that compares the performance results of several load test runs in a 2x2
 * grid of diagrams. execute gets the selected results through getPerformanceDataFromCache, warns
 * in the browser about unsuitable selections, and builds one option list of global, page and URL
 * diagrams from the first result's records. It fills four diagram slots with default choices and
 * then lets the "selDiaNr<n>" request parameters replace them. Each slot is drawn by
 * displayDiagramSelector, a GET form that re-sends every other slot's choice and all "key_"
 * parameters. displayDiagram emits an IMG tag for an image weblet, first requests that URL from
 * the server itself through preloadImage, and then appends any image map that WebAdminHashtable
 * holds under the imageMapName it passed. WebAdminHashtable also keeps the suggested diagram type
 * and the comma-separated list of selected result keys.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
	This is the analyse load test result page for final load test
	results. All test run performance results are compared.
*/
public class AnalyseLoadtestResultDiagramWeblet
implements HttpdWebletInterface
{
	/**
	 * Number of diagram slots. It bounds the selDiaNr loops and the hidden fields, and it sizes
	 * the selector. The table in execute draws slots 0 to 3 one by one, so a larger value would
	 * add slots that never appear on the page.
	 */
	private static int MAX_DIAGRAMS =

		4;

	/**
	 * Each row holds the option text and then the selector name. displayDiagram matches names by
	 * row index (0 to 6) to choose an image weblet, so reordering rows changes which weblet a name
	 * opens. The text is written into OPTION tags without escaping, so HTML entities in it are
	 * rendered by the browser.
	 */
	public static final String[][] DIAGRAM_SELECTOR =
	{
		{"Average Session Time per User - per Loop",      "avSessTime"},
		{"Web Transaction Rate",                          "trRate"},
		{"Completed Loops",                               "completedLoops"},
		{"Session Failure Rate",                          "sessFailRate"},
		{"Average Network Connect Time",                  "avNetConTime"},
		{"Total Network Throughput",                      "totNet"},
		{"Highest URL Throughput &#062;= 4096 Bytes",     "fastestUrl"},
	};

/**
	Public constructor.
*/
public AnalyseLoadtestResultDiagramWeblet()
{
}

/**
	Execute the weblet.
*/
public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties)
throws Exception
{
	// The key is used only by htmlHeader, which hides the export icon and its label in the
	// enhanced edition.
	Key key = ProxySnifferSettings.key;

	// A value of -1 counts as no choice and falls back to diagram type 1, the load curve page
	// built here.
	int suggestedDiagramType = request.getParameterAsInt("suggestFinalDiagramType");
	if (suggestedDiagramType == -1)
	{
	    suggestedDiagramType = 1;
	}

	// The type is stored before the redirect check, so it is remembered for type 2 as well as type
	// 1.
	WebAdminHashtable.putInt("suggestFinalDiagramType", suggestedDiagramType);

	// Type 2 produces no body. Only a Location header carrying the same query string and a 302
	// status are set, and the browser then loads the difference diagram weblet.
	if (suggestedDiagramType == 2)
	{
        // redirect the request to the AnalyseLoadtestResultDiffDiagramWeblet
        //
        response.setAdditionalHeaderField("Location", "/syteto/webadmininterface/AnalyseLoadtestResultDiffDiagramWeblet" +
            "?" + request.getQueryString());
        response.setStatus(302, "Found");
        return;
	}

	// output the page header
	//
	htmlHeader(request, response, key);

	// The call also rewrites the stored list of selected keys, so it runs on every request that
	// renders the page. Keys without a cache item are skipped, so the array can hold fewer entries
	// than there are "key_" parameters.
	PerformanceData[] performanceDataObjects = getPerformanceDataFromCache(request);

	// check that no comparison for test-runs with the same number of concurrent users exists
	//
	Hashtable testRunNrSet = new Hashtable();
	// Hashtable.put returns the previous value, so a non-null result means an earlier result had
	// the same number of parallel users. Example: for user counts 10, 20 and 10, the third put
	// returns "", and the page shows the alert and ends.
	for (int a = 0; a < performanceDataObjects.length; a++)
    {
        Integer nrOfUsers = new Integer(performanceDataObjects[a].getParallelUsers());
        if (testRunNrSet.put(nrOfUsers, "") != null)
        {
            // build the client-side warning dialog
            //
            response.println("<script type=\"text/javascript\">");
            response.println("<!--");

            response.println("alert(" +
            "'Proxy Sniffer Input Error: " +
            "the \"Load Curve\" diagram type does not support " +
            "comparisons of test results with the same number of concurrent users. " +
            "Hint: select \"Comparison Bar\" as diagram type." +
            "');");

            // The script closes this popup and gives focus back to the window that opened it. The
            // footer is still written because the header has already been sent.
            response.println("window.close();");
            response.println("opener.focus();");

            response.println("// -->");
            response.println("</script>");

            htmlFooter(response);
            return;
        }
    }

	// check that all test-runs are from the same loadtest program
	//
	Hashtable infoTexts = new Hashtable();
	// The first info text is always new. Any later text that is not yet in the table means that at
	// least two different texts were selected. Example: for texts A, A and B, the put at a=2
	// returns null and the warning is written once. Unlike the user-count check, rendering then
	// goes on. getInfoText must not return null, because Hashtable rejects null keys.
	for (int a = 0; a < performanceDataObjects.length; a++)
	{
	    if (infoTexts.put(performanceDataObjects[a].getInfoText(), "") == null)
	    {
	        if (a > 0)
	        {
                // build the client-side warning dialog
                //
                response.println("<script type=\"text/javascript\">");
                response.println("<!--");
                response.println("alert('Proxy Sniffer Warning: test results from different load test programs selected - diagrams may not be valid.');");
                response.println("// -->");
                response.println("</script>");

    		    break;
    		}
        }
    }

	// With fewer than two results the page still renders. With none at all, no page or URL entries
	// exist, and slots 2 and 3 fall back to global diagrams.
	if (performanceDataObjects.length < 2)
	{
        // build the client-side warning dialog
        //
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("alert('Proxy Sniffer Warning: please select at least results from two test-runs - with a different number of concurrent users.');");
        response.println("// -->");
        response.println("</script>");
    }

    // noPostQueryString is either empty or starts with "?". displayDiagram relies on this: empty
    // means its own parameters must start with "?", and anything else means they must start with
    // "&".
    String queryString = request.getQueryString();
    String noPostQueryString = "";
    if (queryString == null)
    {
    }
    else
    {
        noPostQueryString = "?" + queryString;
    }

    int diagramWidth = AnalyseLoadtestResultNetworkMaxurlImageWeblet.getWidth();
    int diagramHeight = AnalyseLoadtestResultNetworkMaxurlImageWeblet.getHeight();

	// Options appear in every select list in the order they are added here: global diagrams first,
	// then pages, then URLs.
	AnalyseLoadtestResultDiagramSelectorList selectorList =
	    new AnalyseLoadtestResultDiagramSelectorList();

	// add all static diagram entries
	//
	for (int a = 0; a < DIAGRAM_SELECTOR.length; a++)
	{
        // Global entries belong to no record, so both index arguments are -1.
        selectorList.addEntry(new AnalyseLoadtestResultDiagramSelectorItem(DIAGRAM_SELECTOR[a][1],
                                                                           DIAGRAM_SELECTOR[a][0],
                                                                           AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL,
                                                                           -1,
                                                                           -1));
	}

	// add all page entries
	//
	if (performanceDataObjects.length > 0)
	{
	    // use only the first result file, the others should have the same number of pages and urls
	    //
	    PerformanceDataRecord[] performanceDataArray = performanceDataObjects[0].getPerformanceDataRecord();

	    // Pages are numbered from 1 in record order, and each TYPE_PAGE_BREAK record adds an entry
	    // "page<n>" with the record index a. Example: for records [PAGE_BREAK, DATA, DATA,
	    // PAGE_BREAK, DATA], page1 is added at a=0 and page2 at a=3.
	    int pageCounter = 1;
	    for (int a = 0; a < performanceDataArray.length; a++)
	    {
		    // Only page breaks matter in this pass; records of other types add nothing.
		    switch (performanceDataArray[a].getDataType())
		    {
			    case PerformanceDataRecord.TYPE_PAGE_BREAK:     // page
                    selectorList.addEntry(new AnalyseLoadtestResultDiagramSelectorItem("page" + pageCounter,
                                                                                       "* Page #" + pageCounter + "&nbsp;&nbsp;&nbsp;(Response Time)",
                                                                                       AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_PAGE,
                                                                                       a,
                                                                                       pageCounter));
                    pageCounter++;
				    break;
		    }
	    }
	}

	// add all url entries
	//
	if (performanceDataObjects.length > 0)
	{
	    // use only the first result file, the others should have the same number of pages and urls
	    //
	    PerformanceDataRecord[] performanceDataArray = performanceDataObjects[0].getPerformanceDataRecord();

	    // The page count is rebuilt here. A page break raises pageCounter before that page's URLs,
	    // so the text shows pageCounter - 1 while the raised value is passed as the last argument.
	    // In the example above, records 1 and 2 read "on Page #1" with 2 passed, and record 4
	    // reads "on Page #2" with 3 passed. Data records before any page break would read "Page
	    // #0".
	    int pageCounter = 1;
	    for (int a = 0; a < performanceDataArray.length; a++)
	    {
		    switch (performanceDataArray[a].getDataType())
		    {
			    case PerformanceDataRecord.TYPE_PAGE_BREAK:     // page
			        pageCounter++;
				    break;

                case PerformanceDataRecord.TYPE_PERFORMANCE_DATA:     // url
                    // URL names use the record index, not a running count, so for the example
                    // above they are url1, url2 and url4.
                    selectorList.addEntry(new AnalyseLoadtestResultDiagramSelectorItem("url" + a,
                                                                                       "* URL [" + a + "] on Page #" + (pageCounter - 1) + "&nbsp;&nbsp;&nbsp;(Response Time)",
                                                                                       AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_URL,
                                                                                       a,
                                                                                       pageCounter));
                    break;
		    }
	    }
	}

	// build the diagram selector
	//
	AnalyseLoadtestResultDiagramSelector selector =
	    new AnalyseLoadtestResultDiagramSelector(MAX_DIAGRAMS);

	// ************** set the default diagram selection
    //
    // first row of diagrams

    selector.addSelectorItem(0, selectorList.getEntryByName("avSessTime"), true);
    // Default top row: slot 0 shows session time and slot 1 shows the transaction rate. The last
    // argument is true only for the first item added to a slot in a pass, the same pattern used
    // below when request choices are applied.
    selector.addSelectorItem(1, selectorList.getEntryByName("trRate"), true);

    // second row of diagrams

    boolean urlIsSelected = false;
    // Slot 2 defaults to the first URL records in record order. !urlIsSelected is true only for
    // the first one added.
    if (performanceDataObjects.length > 0)
    {
        // use only the first result file, the others should have the same number of pages and urls
        //
        PerformanceDataRecord[] performanceDataArray = performanceDataObjects[0].getPerformanceDataRecord();

        int urlCounter = 0;
        for (int a = 0; a < performanceDataArray.length; a++)
        {
            if (performanceDataArray[a].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
            {
                selector.addSelectorItem(2, selectorList.getEntryByName("url" + a), !urlIsSelected);
                urlIsSelected = true;

                // add at most 8 URLs
                //
                urlCounter++;
                // The counter stops the default at 8 URLs. Any further URLs can still be chosen by
                // hand in the multi-select list.
                if (urlCounter == 8)
                {
                    break;
                }
            }
        }
    }

    // This covers both no results at all and results without TYPE_PERFORMANCE_DATA records.
    if (urlIsSelected == false)
    {
        // no default selectable url - show overall session failure instead
        //
        selector.addSelectorItem(2, selectorList.getEntryByName("sessFailRate"), true);
    }

    // fourth diagram of the second row

    boolean pageIsSelected = false;
    if (performanceDataObjects.length > 0)
    {
        // use only the first result file, the others should have the same number of pages and urls
        //
        PerformanceDataRecord[] performanceDataArray = performanceDataObjects[0].getPerformanceDataRecord();

        // Slot 3 defaults to page1 onward. The limit is checked before the counter is raised, so
        // the loop adds page8 and then stops. Example: with 10 page breaks, page1 to page8 are
        // selected.
        int pageCounter = 1;
        for (int a = 0; a < performanceDataArray.length; a++)
        {
            if (performanceDataArray[a].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
            {
                selector.addSelectorItem(3, selectorList.getEntryByName("page" + pageCounter), !pageIsSelected);
                pageIsSelected = true;

                // add at most 8 pages
                //
                if (pageCounter == 8)
                {
                    break;
                }

                pageCounter++;
            }
        }
    }

    // Without page breaks, slot 3 falls back to the average network connect time diagram.
    if (pageIsSelected == false)
    {
        selector.addSelectorItem(3, selectorList.getEntryByName("avNetConTime"), true);
    }

    // *********************** get the selected parameters from the request
    //
	request.getParameterNames();

	// set new multi selection values for each diagram
	//
	for (int a = 0; a < MAX_DIAGRAMS; a++)
	{
        // A multi-select field sends one value for each chosen option, all under the same name.
        // Only slots named in the request replace their defaults. Because each slot's form
        // re-sends the other slots as hidden fields, submitting one slot keeps the choices of the
        // others.
        String[] diagramSelector = request.getParameterValues("selDiaNr" + a);

        if (diagramSelector != null)
        {
            for (int b = 0; b < diagramSelector.length; b++)
            {
                selector.addSelectorItem(a, selectorList.getEntryByName(diagramSelector[b]), b == 0);
            }
        }
    }

    // **************************** display 4 diagrams as 2x2 matrix with the correct links

    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");

    // The top row holds the single-line selectors (size 1) for slots 0 and 1. The lower selectors
    // further down use size 5 and allow multiple choices.
    response.println("<TR>");
	response.println("<TD BGCOLOR=\"#CCCCCC\">" + displayDiagramSelector(request, 0, 1, selectorList, selector) + "</TD>");

	// A 30-pixel spacer column separates the left and right diagrams.
	response.println("<TD>" + xxxImg(30, 1) + "</TD>");

	response.println("<TD BGCOLOR=\"#CCCCCC\">" + displayDiagramSelector(request, 1, 1, selectorList, selector) + "</TD>");
	response.println("</TR>");

	response.println("<TR><TD COLSPAN=3>" + xxxImg(1, 1) + "</TD></TR>");

    response.println("<TR>");
    // Every diagram gets the full original query string, including the "key_" and "selDiaNr"
    // parameters, so the image weblets see the same selection as this page.
    response.println("<TD>" + displayDiagram(request, 0, noPostQueryString, selector.getSelectedItems(0)) + "</TD>");

    response.println("<TD>" + xxxImg(30, 1) + "</TD>");

    response.println("<TD>" + displayDiagram(request, 1, noPostQueryString, selector.getSelectedItems(1)) + "</TD>");
    response.println("</TR>");

    // A 28-pixel spacer separates the first row of diagrams from the second selector row.
    response.println("<TR><TD COLSPAN=3>" + xxxImg(1, 28) + "</TD></TR>");

    response.println("<TR>");
    response.println("<TD BGCOLOR=\"#CCCCCC\">" + displayDiagramSelector(request, 2, 5, selectorList, selector) + "</TD>");

    response.println("<TD>" + xxxImg(30, 1) + "</TD>");

    response.println("<TD BGCOLOR=\"#CCCCCC\">" + displayDiagramSelector(request, 3, 5, selectorList, selector) + "</TD>");
    response.println("</TR>");

    response.println("<TR><TD COLSPAN=3>" + xxxImg(1, 1) + "</TD></TR>");

    response.println("<TR>");
    response.println("<TD>" + displayDiagram(request, 2, noPostQueryString, selector.getSelectedItems(2)) + "</TD>");

    response.println("<TD>" + xxxImg(30, 1) + "</TD>");

    response.println("<TD>" + displayDiagram(request, 3, noPostQueryString, selector.getSelectedItems(3)) + "</TD>");
    response.println("</TR>");

    response.println("</TABLE>");

    // display the tooltip
    //
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=30><BR>");
    // The hint refers to the image maps that displayDiagram appends to each diagram.
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
    response.println("<TD><FONT COLOR=\"#333333\"><I>Hint: Click inside the diagrams to display measured details:&nbsp;</I></FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/rhombus.gif\" WIDTH=9 HEIGHT=9></TD>");
    response.println("</TR></TABLE>");

	htmlFooter(response);
}

/**
	Display the diagram selected via a diagram selector group.

	@param diagramNo The diagram index of the diagram.
	@param queryString The query-string of the request.
	@param selectedItems The selected diagram items of a diagram.
*/
private String displayDiagram(HttpRequest request,
							  int diagramNo,
							  String queryString,
							  AnalyseLoadtestResultDiagramSelectorItem[] selectedItems)
{
	// The global branches below append to queryString, so the page and URL branches use this
	// untouched copy when they build their own parameters.
	String queryStringAlwaysGet = queryString;

	// An empty selection yields placeholder text instead of an image.
	if (selectedItems.length == 0)
	{
	    return("[no diagram selected]");
	}

	if (selectedItems[0] == null)
	{
	    return("[error - first diagram selector is null]");
    }

    // Every diagram takes its size from the max-URL image weblet, so all four images are the same
    // size.
    int diagramWidth = AnalyseLoadtestResultNetworkMaxurlImageWeblet.getWidth();
    int diagramHeight = AnalyseLoadtestResultNetworkMaxurlImageWeblet.getHeight();

	StringBuffer buffer = new StringBuffer(512);

	// display the selected diagram
	//
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		// The selector names are distinct, so at most one global branch matches and queryString is
		// extended once. Example: for "?key_1=abc" in slot 0, the result is
		// "?key_1=abc&imageMapName=ImageMapFinalAvSessTime0". The slot number in the map name
		// keeps two slots that show the same diagram from sharing one map.
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[0][1]))
		{
			{
				// show the final session length chart (min, average, max)
				//
				if (queryString.length() == 0)
				{
					queryString += "?";
				}
				else
				{
					queryString += "&";
				}

                queryString = queryString + "imageMapName=ImageMapFinalAvSessTime" + diagramNo;

				String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultSessionImageWeblet" +
					queryString;

				// preload image
                //
                preloadImage(request, finalUrl);

                // The usemap value must equal the imageMapName sent in the URL, so that the map
                // appended below is bound to this image. The URL is HTML-escaped because it sits
                // inside an attribute.
                buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalAvSessTime" + diagramNo + "\" BORDER=0>");

                // get the image map
                //
                String value = WebAdminHashtable.getString("ImageMapFinalAvSessTime" + diagramNo,
                    null);
                // If nothing is stored under that name, the image is shown without clickable
                // areas.
                if (value != null)
                {
                    buffer.append(value);
                }
			}
		}
	}

	// Web transaction rate: same pattern, with map name ImageMapFinalTrRate<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[1][1]))
		{
			// show the final web transaction rate chart
			//
			if (queryString.length() == 0)
			{
				queryString += "?";
			}
			else
			{
				queryString += "&";
			}
			queryString = queryString + "imageMapName=ImageMapFinalTrRate" + diagramNo;

			String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultWebtransImageWeblet" +
				queryString;

			// preload image
            //
            preloadImage(request, finalUrl);

            buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalTrRate" + diagramNo + "\" BORDER=0>");

            String value = WebAdminHashtable.getString("ImageMapFinalTrRate" + diagramNo,
                null);
            if (value != null)
            {
                buffer.append(value);
            }
		}
	}

	// Completed loops: same pattern, with map name ImageMapFinalCompletedLoops<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[2][1]))
		{
			// show the final completed loops chart
			//
			if (queryString.length() == 0)
			{
				queryString += "?";
			}
			else
			{
				queryString += "&";
			}
			queryString = queryString + "imageMapName=ImageMapFinalCompletedLoops" + diagramNo;

			String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultNumberOfLoopsCurveWeblet" +
				queryString;

			// preload image
            //
            preloadImage(request, finalUrl);

            buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalCompletedLoops" + diagramNo + "\" BORDER=0>");

            String value = WebAdminHashtable.getString("ImageMapFinalCompletedLoops" + diagramNo,
                null);
            if (value != null)
            {
                buffer.append(value);
            }
		}
	}

	// Session failure rate: same pattern, with map name ImageMapFinalSessFailRate<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[3][1]))
		{
			// show the final session failure chart (min, average, max)
			//
			if (queryString.length() == 0)
			{
				queryString += "?";
			}
			else
			{
				queryString += "&";
			}
			queryString = queryString + "imageMapName=ImageMapFinalSessFailRate" + diagramNo;

			String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultErrorImageWeblet" +
				queryString;

			// preload image
            //
            preloadImage(request, finalUrl);

            buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalSessFailRate" + diagramNo + "\" BORDER=0>");

            String value = WebAdminHashtable.getString("ImageMapFinalSessFailRate" + diagramNo,
                null);
            if (value != null)
            {
                buffer.append(value);
            }
		}
	}

	// Average network connect time: same pattern, with map name ImageMapFinalAvNetConTime<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[4][1]))
		{
			// show the final average network connect time chart
			//
			if (queryString.length() == 0)
			{
				queryString += "?";
			}
			else
			{
				queryString += "&";
			}
			queryString = queryString + "imageMapName=ImageMapFinalAvNetConTime" + diagramNo;

			String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultNetworkConnectImageWeblet" +
				queryString;

			// preload image
            //
            preloadImage(request, finalUrl);

            buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalAvNetConTime" + diagramNo + "\" BORDER=0>");

            String value = WebAdminHashtable.getString("ImageMapFinalAvNetConTime" + diagramNo,
                null);
            if (value != null)
            {
                buffer.append(value);
            }
		}
	}

	// Total network throughput: same pattern, with map name ImageMapFinalTotNet<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[5][1]))
		{
			// show the final net throughput chart
			//
			if (queryString.length() == 0)
			{
				queryString += "?";
			}
			else
			{
				queryString += "&";
			}
			queryString = queryString + "imageMapName=ImageMapFinalTotNet" + diagramNo;

			String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultNetworkImageWeblet" +
				queryString;

			// preload image
            //
            preloadImage(request, finalUrl);

            buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalTotNet" + diagramNo + "\" BORDER=0>");

            String value = WebAdminHashtable.getString("ImageMapFinalTotNet" + diagramNo,
                null);
            if (value != null)
            {
                buffer.append(value);
            }
		}
	}

	// Highest URL throughput: same pattern, with map name ImageMapFinalFastestUrl<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_GOBAL)
	{
		if (selectedItems[0].getSelectorName().equalsIgnoreCase(DIAGRAM_SELECTOR[6][1]))
		{
			// show the fastest URL chart
			//
			if (queryString.length() == 0)
			{
				queryString += "?";
			}
			else
			{
				queryString += "&";
			}
			queryString = queryString + "imageMapName=ImageMapFinalFastestUrl" + diagramNo;

			String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultNetworkMaxurlImageWeblet" +
				queryString;

			// preload image
            //
            preloadImage(request, finalUrl);

            buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalFastestUrl" + diagramNo + "\" BORDER=0>");

            String value = WebAdminHashtable.getString("ImageMapFinalFastestUrl" + diagramNo,
                null);
            if (value != null)
            {
                buffer.append(value);
            }
		}
	}

	// The type of the first item picks the weblet. If a multi-select mixes types, only items of
	// that same type are turned into parameters, and the rest are ignored.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_PAGE)
	{
	    // the user selected one or more pages

		// show final page charts
		//
		String diagramParameters;
		// The first separator depends on whether the original query string was empty, so
		// diagramParameters can be appended directly after queryStringAlwaysGet.
		if (queryStringAlwaysGet.length() == 0)
		{
			diagramParameters = "?";
		}
		else
		{
			diagramParameters = "&";
		}

        for (int a = 0; a < selectedItems.length; a++)
        {
            if (selectedItems[a].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_PAGE)
            {
                // A length above 1 means a pair is already present and a separator is needed.
                // Example: two pages give "?paIndex=..&perfIndex=..&paIndex=..&perfIndex=..",
                // repeating the parameter names once per page.
                if (diagramParameters.length() > 1)
                {
                    diagramParameters += "&";
                }

                diagramParameters = diagramParameters + "paIndex=" + selectedItems[a].getPageIndex() + "&" +
                                            "perfIndex=" + selectedItems[a].getPerformanceIndex();
            }
        }

		// The empty case returned earlier, so this condition always holds here.
		if (selectedItems.length > 0)
		{
		    diagramParameters = diagramParameters + "&imageMapName=ImageMapFinalPages" + diagramNo;
    	}
		// curDiaNr tells the image weblet which slot it is drawing.
		diagramParameters += "&curDiaNr=" + diagramNo;

		String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultPageImageWeblet" +
			queryStringAlwaysGet + diagramParameters;

        // preload image
        //
        preloadImage(request, finalUrl);

        buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalPages" + diagramNo + "\" BORDER=0>");

        String value = WebAdminHashtable.getString("ImageMapFinalPages" + diagramNo,
            null);
        if (value != null)
        {
            buffer.append(value);
        }
	}

	// The URL branch mirrors the page branch: each URL item adds a paIndex/perfIndex pair, and the
	// image goes to the URL image weblet with map name ImageMapFinalUrls<slot>.
	if (selectedItems[0].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_URL)
	{
	    // show final url charts
		//
		String diagramParameters;
		if (queryStringAlwaysGet.length() == 0)
		{
			diagramParameters = "?";
		}
		else
		{
			diagramParameters = "&";
		}

        for (int a = 0; a < selectedItems.length; a++)
        {
            if (selectedItems[a].getSelectorType() == AnalyseLoadtestResultDiagramSelectorItem.SELECTOR_TYPE_URL)
            {
                if (diagramParameters.length() > 1)
                {
                    diagramParameters += "&";
                }

                diagramParameters = diagramParameters + "paIndex=" + selectedItems[a].getPageIndex() + "&" +
                                            "perfIndex=" + selectedItems[a].getPerformanceIndex();
            }
        }

		if (selectedItems.length > 0)
		{
		    diagramParameters = diagramParameters + "&imageMapName=ImageMapFinalUrls" + diagramNo;
    	}
    	diagramParameters = diagramParameters + "&curDiaNr=" + diagramNo;

		String finalUrl = "/syteto/webadmininterface/AnalyseLoadtestResultUrlImageWeblet" +
			queryStringAlwaysGet + diagramParameters;

        // preload image
        //
        preloadImage(request, finalUrl);

        buffer.append("<IMG SRC=\"" + htmlEncode(finalUrl) + "\" WIDTH=" + diagramWidth + " HEIGHT=" + diagramHeight + " usemap=\"#ImageMapFinalUrls" + diagramNo + "\" BORDER=0>");

        String value = WebAdminHashtable.getString("ImageMapFinalUrls" + diagramNo,
            null);
        if (value != null)
        {
            buffer.append(value);
        }
	}

	// The result can be empty when the first item is global but matches none of the seven names.
	return(buffer.toString());
}

/**
	Display the diagram selector list and the select button.

	@param diagramNo The diagram index of the diagram.
	@param size The number of visible rows of the select list.
	@param diagramSelectorList Current available diagram selector items.
	@param diagramSelector The selected diagram items of all diagrams.
*/
private String displayDiagramSelector(HttpRequest request,
									  int diagramNo,
									  int size,
									  AnalyseLoadtestResultDiagramSelectorList diagramSelectorList,
									  AnalyseLoadtestResultDiagramSelector diagramSelector)
{
	StringBuffer buffer = new StringBuffer(1024);

	// display the diagram selector list and select button
	buffer.append("<TABLE BORDER=0 CELLPADDING=4 CELLSPACING=0><TR>");

    // An empty ACTION sends the GET request back to this page. The hidden fields below rebuild the
    // rest of the query, so the reloaded page sees the same results and selections.
    buffer.append("<FORM style=\"display: inline\" ACTION=\"\" METHOD=\"GET\">");

	// add all application request parameters first
	//
	String[] parameterNames = request.getParameterNames();
	// The "key_" parameters are copied so that the resubmitted page loads the same cached results.
	for (int a = 0; a < parameterNames.length; a++)
	{
		// add only "key_" parameters
		//
		if (parameterNames[a].startsWith("key_"))
		{
			buffer.append("<INPUT TYPE=HIDDEN NAME=\"" + htmlEncode(parameterNames[a]) + "\" VALUE=\"" + htmlEncode(request.getParameter(parameterNames[a])) + "\">");
		}
	}

	// add the selections of all other diagrams as hidden parameters
    //
    for (int a = 0; a < MAX_DIAGRAMS; a++)
    {
        // The other slots' current choices become hidden selDiaNr fields. This slot's own value
        // comes from the visible select list.
        if (a != diagramNo)
        {
            AnalyseLoadtestResultDiagramSelectorItem[] selectorItems = diagramSelector.getSelectedItems(a);

            // add all selectors of this diagram
            //
            for (int b = 0; b < selectorItems.length; b++)
            {
                buffer.append("<INPUT TYPE=HIDDEN NAME=\"selDiaNr" + a + "\" VALUE=\"" + selectorItems[b].getSelectorName() + "\">");
            }
        }
    }

    // get all selector items from the global selector list
    //
    AnalyseLoadtestResultDiagramSelectorItem[] selectorItems =
        diagramSelectorList.getAllEntries();

    // build the select list for the current selector item
    //
    buffer.append("<TD><SELECT NAME=\"selDiaNr" + diagramNo + "\" SIZE=" + size);
    // Slots 2 and 3 are drawn with size 5 and therefore allow multiple choices, which the page and
    // URL branches of displayDiagram expect.
    if (size > 1)
    {
        buffer.append(" MULTIPLE");
    }
    buffer.append(">");

    // Every available option is listed, and selected() marks those chosen for this slot.
    for (int b = 0; b < selectorItems.length; b++)
    {
        buffer.append("<OPTION VALUE=\"" + selectorItems[b].getSelectorName() + "\"" +
            selected(selectorItems[b], diagramSelector.getSelectedItems(diagramNo)) +
            ">" + selectorItems[b].getSelectorText() + "</OPTION>");
    }

    buffer.append("</SELECT></TD>");

    buffer.append("<TD>" + xxxImg(1, 1) + "</TD>");

    buffer.append("<TD VALIGN=BOTTOM>");
    buffer.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    buffer.append("<TD VALIGN=TOP><INPUT TYPE=SUBMIT VALUE=\"Select\" class=\"smallFormText\"></TD>");
    // Only slots 2 and 3 allow multiple choices, so only they show the comparison hint.
    if (diagramNo >= 2)
    {
        buffer.append("<TD VALIGN=TOP>" + xxxImg(13, 1) + "</TD>" +
            "<TD VALIGN=TOP>*&nbsp;</TD>" +
            "<TD VALIGN=TOP>Use multiple selections<BR>to compare url or page<BR>response times.</TD>");
    }
    buffer.append("</TR></TABLE>");
    buffer.append("</TD>");

    buffer.append("</FORM>");
	buffer.append("</TR></TABLE>");

	return(buffer.toString());
}

/**
	Output the HTML header.

	@param request The HTTP request.
	@param response The HTTP response.
	@param key The Proxy Sniffer key.
*/
private void htmlHeader(HttpRequest request, HttpResponse response, Key key)
throws IOException
{
    // get all key request-parameters
    //
    String keyParameters = "";
    // The "key_" parameters are collected as a URL-encoded query string for the export and report
    // popups. String.valueOf turns a missing value into "null".
    String[] parameterNames = request.getParameterNames();
    for (int a = 0; a < parameterNames.length; a++)
    {
        if (parameterNames[a].startsWith("key_"))
        {
            if (keyParameters.length() == 0)
            {
                keyParameters += "?";
            }
            else
            {
                keyParameters += "&";
            }
            keyParameters += URLEncoder.encode(parameterNames[a], "ISO-8859-1") + "=" + URLEncoder.encode(String.valueOf(request.getParameter(parameterNames[a])), "ISO-8859-1");
        }
    }

	// output the result header
	//
	response.println("<HTML>");

	response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
	response.println("<TITLE>PRX: Final Load Test Result</TITLE>");
	response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
	response.println("</HEAD>");
	// The BODY tag, with the given link colours, comes from SssiGetHtmlBody.
	response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

    // client-side popup window functions
	//
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");
    response.println("");
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAboutProxySniffer" + "\"" + ", " + "\"" + "About" + "\"" + ", " + "\"" + "width=590,height=600,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");
    response.println("function PopupHelp() {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/htdocs/helpAnalyseLoadtest.html" + "\"" + ", " + "\"" + "Help" + "\"" + ", " + "\"" + "width=530,height=590,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/htdocs/PopupNotImplemented.html" + "\"" + ", " + "\"" + "NotImplemented" + "\"" + ", " + "\"" + "width=400,height=200,resizable=yes" + "\"" + ");");
    response.println("}");
    response.println("function PopupExportFinalResult() {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/ExportFinalResultWeblet" + keyParameters + "\"" + ", " + "\"" + "ExportFinalResult" + "\"" + ", " + "\"" + "width=880,height=600,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");
    response.println("function PopupGenerateReportFinalResult() {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/GenerateReportFinalResultWeblet" + keyParameters + "\"" + ", " + "\"" + "GenerateReportFinalResult" + "\"" + ", " + "\"" + "width=700,height=300,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestTrRateDetails(itemKey) {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=webTransactionRateDiagram" + "\"" + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestAvSessTimeDetails(itemKey) {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=avSessionTimeDiagram" + "\"" + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestCompletedLoopsDetails(itemKey) {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=numberOfLoops" + "\"" + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestErrorWeblet(itemKey) {");
    response.println("  F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestErrorWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&selectAll=1" + "\"" + ", " + "\"" + "AnalyseLoadtestError" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestAvNetConTimeDetails(itemKey) {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=avNetworkConnectDiagram" + "\"" + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestTotNetDetails(itemKey) {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=totNetworkThroughputDiagram" + "\"" + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestDetails(itemKey, urlIndex) {");
    // urlIndex is used twice: once as the urlTargetIndex parameter and once in the fragment
    // "#urlTargetIndex<n>", so the popup can jump to that entry.
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=urlOverview&urlTargetIndex=" + "\"" + " + urlIndex + " + "\"" + "#urlTargetIndex" + "\"" + " + urlIndex   " + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    response.println("function PopupWindowAnalyseLoadtestDetailsDetails(itemKey, urlIndex) {");
    response.println("F = window.open(" + "\"" + "/syteto/webadmininterface/PopupAnalyseLoadtestDetailsWeblet?key=" + "\"" + " + itemKey + " + "\"" + "&action=urlDetails&urlTargetIndex=" + "\"" + " + urlIndex + " + "\"" + "#urlTargetIndex" + "\"" + " + urlIndex   " + ", " + "\"" + "AnalyseLoadtestDetails" + "\"" + ", " + "\"" + "width=1010,height=720,resizable=yes,scrollbars=yes" + "\"" + ");");
    response.println("}");

    // close the window and return the focus to the opener
    //
    response.println("function PopupWindowClose() {");
    // Focus returns to the opener only if it still exists, and then this window closes.
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");

    response.println("// -->");
    response.println("</script>");

	// The header table holds the logo, the page title and, aligned right, the icon bar.
	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
	response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
	response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
	response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Final Load Test Result</B></FONT></TD>");
	response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

	// ***************** display the icon-bar

 	response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
 	response.println("<TR>");

    // help

    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");

 	// spacer

    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");

 	// report

    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupGenerateReportFinalResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/print.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Report\"></A></TD>");

 	// spacer

    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

    // The enhanced edition leaves out the export icon and its spacer, so this row has 6 cells
    // instead of 8. The COLSPAN values of the spacer row below must match these counts.
    if (!key.isEnhancedEdition())
    {

        // export

        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupExportFinalResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileCsvDataExport.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Export\"></A></TD>");

        // spacer

        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
    }

 	// close

    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");

 	// spacer

    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

 	response.println("</TR>");

 	// second icon row

    if (!key.isEnhancedEdition())
    {
        // A spacer row 2 pixels high spans all 8 icon cells.
        response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    }
    else
    {
        // The same spacer row spans 6 cells when the export icon is left out.
        response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    }

 	response.println("<TR>");

    // help

    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");

 	// spacer

    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");

 	// report

    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Report</FONT></TD>");

 	// spacer

    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

    // The label row mirrors the icon row cell for cell, so the export label is hidden under the
    // same condition.
    if (!key.isEnhancedEdition())
    {
        // export

        response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Export</FONT></TD>");

        // spacer

        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
    }

 	// close

    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");

 	// spacer

    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

 	response.println("</TR>");

    response.println("</TABLE>");

	response.println("</TD>");

	response.println("</TR></TABLE>");
	response.println("<HR SIZE=1>");
	response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");
}

/**
	This method searches for all selected performance data.
*/
public PerformanceData[] getPerformanceDataFromCache(HttpRequest request)
{
    // generate a comma separated list of all the currently selected performance keys and store this list in the session data
    //
    WebAdminHashtable.removeAttribute("selectedFinalPerformanceKeys");
	// The old list is removed before the new one is built. Keys are joined by commas in the order
	// getParameterNames returns them. Example: key_1=a, key_2=x without a cache item and key_3=c
	// give "a,c".
	String selectedPerformanceKeys = "";

	// get performance data objects from all key request parameters
	//
	Vector performanceDataObjectVector = new Vector();

	String[] parameterNames = request.getParameterNames();
	for (int a = 0; a < parameterNames.length; a++)
	{
		// add only "key_" parameters
		//
		if (parameterNames[a].startsWith("key_") == false)
		{
			continue;
		}

		String key = request.getParameter(parameterNames[a]);
		AnalyseLoadtestResultCacheItem analyseLoadtestResultCacheItem = AnalyseLoadtestResultCache.getItem(key);

		// Keys with no cache entry are dropped silently, so they produce neither a diagram nor an
		// entry in the stored list.
		if (analyseLoadtestResultCacheItem == null)
		{
			continue;
		}

		performanceDataObjectVector.addElement(analyseLoadtestResultCacheItem.getPerformanceData());

        if (selectedPerformanceKeys.length() > 0)
        {
            selectedPerformanceKeys += ",";
        }
        selectedPerformanceKeys += key;
    }

	// The list is stored even when it is empty.
	WebAdminHashtable.putString("selectedFinalPerformanceKeys", selectedPerformanceKeys);

	// build the return array
	//
	PerformanceData[] performanceDataObjects = new PerformanceData[performanceDataObjectVector.size()];
	for (int a = 0; a < performanceDataObjectVector.size(); a++)
	{
        // The Vector is raw, so each element is cast back to PerformanceData.
        performanceDataObjects[a] = (PerformanceData)performanceDataObjectVector.elementAt(a);
    }

	return(performanceDataObjects);
}


/**
 Output HTML footer.
 */
private void htmlFooter(HttpResponse response) {
  response.println("</BODY>");
  response.println("</HTML>");
}

/**
	Return tag "SELECTED", if the specified item is selected in the list.
*/
private static String selected(AnalyseLoadtestResultDiagramSelectorItem selectorItem,
							   AnalyseLoadtestResultDiagramSelectorItem[] selectorItems)
{
	for (int a = 0; a < selectorItems.length; a++)
	{
		// The match is exact and case-sensitive, while displayDiagram compares global names with
		// equalsIgnoreCase.
		if (selectorItem.getSelectorName().compareTo(selectorItems[a].getSelectorName()) == 0)
		{
			return(" SELECTED");
		}
	}

	return("");
}

/**
	Generate the XXXXXX spacer image tags.

	@param width The image width.
	@param height The image height.
	@return The formatted IMG tag.
*/
private static String xxxImg(int width, int height)
{
	// Builds a transparent spacer IMG of the given size, used for layout gaps in the tables.
	return("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + width + " HEIGHT=" + height + ">");
}

/**
	Escape a value for use inside an HTML attribute.
*/
private static String htmlEncode(String value)
{
	// The ampersand is replaced first, so the entities added by later replacements are not escaped
	// again. Example: "a<b&c" becomes "a&lt;b&amp;c". A null value becomes the text "null".
	return(String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
}

/**
	Percent-encode all characters of a request URI which are not permitted in an HTTP request line.
*/
private static String encodeRequestUri(String uri)
throws IOException
{
    // getBytes with ISO-8859-1 turns characters outside that charset into '?', so each remaining
    // byte stands for one character.
    byte[] bytes = uri.getBytes("ISO-8859-1");
    StringBuffer buffer = new StringBuffer(bytes.length + 16);
    for (int a = 0; a < bytes.length; a++)
    {
        // Masking with 0xff maps the signed byte to 0 to 255, so bytes at or above 0x80 compare
        // correctly.
        int c = bytes[a] & 0xff;
        // Control characters, space, DEL and higher bytes, quote and angle brackets are
        // percent-encoded. Example: a space gives "%20" and 0xE9 gives "%E9". The percent sign
        // itself is left as is, so escapes already present stay valid.
        if ((c <= 0x20) || (c >= 0x7f) || (c == '"') || (c == '<') || (c == '>'))
        {
            buffer.append('%');
            // Character.forDigit returns lowercase hex digits, so they are uppercased.
            buffer.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
            buffer.append(Character.toUpperCase(Character.forDigit(c & 0x0f, 16)));
        }
        else
        {
            buffer.append((char) c);
        }
    }
    return(buffer.toString());
}

/**
	Preload the diagram image by sending a GET request to the own web server.
*/
private static void preloadImage(HttpRequest request, String finalUrl)
{
    // start preload WebWeblet
    //
    try
    {
        // The request line goes to the same virtual host and port that received this request,
        // using the raw URL rather than the HTML-escaped one, percent-encoded so it is valid in an
        // HTTP/1.0 request line.
        HttpTestURL httpTestURL = new HttpTestURL("http",
                                                  request.getVirtualHost(),
                                                  request.getVirtualPort(),
                                                  "GET " + encodeRequestUri(finalUrl) + " HTTP/1.0\r\n\r\n",
                                                  null,
                                                  30,
                                                  null,
                                                  null,
                                                  null);

        // The call waits for the reply, so each diagram shown costs one internal round trip before
        // the page continues.
        int status = httpTestURL.execute();
        if (status != 200)
        {
            // A status other than 200 is only logged; the IMG tag is still emitted, so the browser
            // makes its own request.
            System.out.println(" **** INTERNAL ERROR - displayDiagram() PRELOAD, status = " + status);
            System.out.println(" **** INTERNAL ERROR - URL = " + finalUrl);
        }
    }
    catch (Exception e)
    {
        // A failure of any kind is logged and swallowed, so a failed preload never stops the page
        // from rendering.
        System.out.println(" **** INTERNAL ERROR - displayDiagram() PRELOAD, " + e);
        System.out.println(" **** INTERNAL ERROR - URL = " + finalUrl);
    }
}

}
