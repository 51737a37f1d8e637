/*
 * Renders an admin page for exporting recorded proxy data as CSV or HTML and, when that form is
 * posted back, builds the export. execute writes the page header, may clear the stored choices or
 * run the export, and then draws the form. The form takes its values from WebAdminHashtable keys
 * prefixed "ExportRecordDataWeblet.", falling back to the defaults in PAGE_EXPORTS and
 * URL_EXPORTS. doExportAction saves the posted choices under those same keys and walks the
 * session's DisplayListCache, writing one row per page or per URL into a DataExportFile. It then
 * emits script that leads the browser to ExportDataFileDisplayWeblet or to the directory
 * navigator.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.lib.Base64Encoder;
import syteto.proxysniffer.DataExportFile;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.HttpTestURL;

import java.io.IOException;

public class ExportRecordDataWeblet
	implements HttpdWebletInterface
{
	/**
	 * The two radio button values for the export type; doExportAction compares the posted
	 * "exportType" integer against these to pick page rows or URL rows.
	 */
	private static final int EXPORT_TYPE_PAGES = 1;
	private static final int EXPORT_TYPE_URLS  = 2;
	
	/**
	 * Starts as URL export and is overwritten in execute whenever a type was stored earlier, so
	 * the radio button for the last used type comes up checked.
	 */
	private int exportType = EXPORT_TYPE_URLS;
	
	/**
	 * Each row holds the form field name, which doubles as the WebAdminHashtable key suffix, the
	 * label used on the form and as a column header, and "1" or "0" for whether the checkbox
	 * starts checked. Row 0 is a formatting switch rather than a data column. The remaining rows
	 * must stay in the order doExportAction writes its fields, or the header line will not line up
	 * with the data.
	 */
	private static String[][] PAGE_EXPORTS =
	{
		{"exportPageColumnDescriptions",       "Formatting: Include Column Descriptions",   "1"},
		{"exportPageItemNr",                   "Item Nr.",                                  "0"},
		{"exportPageNr",                       "Page Nr.",                                  "1"},
		{"exportPageName",                     "Page Name",                                 "1"},
		{"exportPageBreakDelay",               "Page Break Delay (Seconds)",                "0"},
		{"exportPageBreakRandomDeviation",     "Page Break Random Deviation (%)",           "0"},
		{"exportPageSize",                     "Page Size (Kbytes)",                        "1"},
		{"exportPageResponseTime",             "Page Response Time (Seconds)",              "1"},
		{"exportPageThroughput",               "Page Throughput (Kbytes/Sec)",              "0"},
		{"exportPageUrlCount",                 "Number of URL Calls",                       "0"},
	};

	/**
	 * Same layout as PAGE_EXPORTS, for one row per URL: field name, label or column header,
	 * default "1" or "0". Row 0 switches the header line on; rows 1 onwards must match the order
	 * in which URL fields are written in doExportAction.
	 */
	private static String[][] URL_EXPORTS =
	{
		{"exportUrlColumnDescriptions",        "Formatting: Include Column Descriptions",   "1"},
		{"exportUrlCounter",                   "URL Counter",                               "0"},
		{"exportUrlItemNr",                    "Item Nr.",                                  "1"},
		{"exportUrlTestNr",                    "Test Nr.",                                  "1"},
		{"exportUrlPageNr",                    "Page Nr.",                                  "1"},
		{"exportUrlPageName",                  "Page Name",                                 "0"},
		{"exportUrlRequestMethod",             "URL Request Method",                        "1"},
		{"exportUrlPath",                      "URL Path",                                  "1"},
		{"exportUrlPostParameters",            "URL POST Parameters",                       "0"},
		{"exportUrlStatusCode",                "URL Status Code",                           "1"},
		{"exportUrlStatusText",                "URL Status Text",                           "0"},
		{"exportUrlMimeType",                  "URL MIME Type",                             "1"},
		{"exportUrlMimeSubType",               "URL MIME Sub-Type",                         "0"},
		{"exportUrlSize",                      "URL Size (Kbytes)",                         "1"},
		{"exportUrlResponseTime",              "URL Response Time (Seconds)",               "1"},
		{"exportUrlThroughput",                "URL Throughput (Kbytes/Sec)",               "0"},
		{"exportUrlContentTestAlgorithm",      "Content Test Algorithm",                    "0"},
		{"exportUrlContentTestValue",          "Content Test Value",                        "0"},
	};

	public ExportRecordDataWeblet()
	{
	}

	/**
	 * Handles every request to this page. The order matters: the header is written first, then any
	 * action runs, and only after that is the form drawn. Drawing last means it reads the
	 * hashtable values that setDefaults just cleared or doExportAction just saved.
	 */
	public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties properties)
		throws Exception
	{
		// Written before any action runs, so the script that doExportAction prints lands inside
		// the page body.
		htmlHeader(httpRequest, httpResponse);

		// check if we have an action from within this weblet
		String action = httpRequest.getParameterString("action");

		// check if we have a on-submit request
		if (action.equalsIgnoreCase("setDefaults"))
		{
			// Reached through the Reset link built in htmlHeader; once the stored choices are
			// removed, the form below falls back to the built-in defaults.
			setDefaults();
		}
		
		// The export runs only when the posted action is "export" and
		// ProxySnifferSettings.key.isSslEnabled() returns true. Otherwise the form is simply
		// redrawn, with the red note added further down.
		if (action.equalsIgnoreCase("export") && (ProxySnifferSettings.key.isSslEnabled() == true))
		{
			doExportAction(httpRequest, httpResponse);
		}


		// starte die webseite
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=8 BORDER=1><TR>");
		
		// schreibe die directory liste
		httpResponse.println("<TD VALIGN=TOP>");
		// Left column of the page: a directory tree loaded into a 250-pixel-wide iframe from
		// another weblet.
		httpResponse.println("<IFRAME SRC=\"" + "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet" +
			"\" WIDTH=\"" + 250 + "\" HEIGHT=\"" + "100%" + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupStoreDataIframe\"></IFRAME>");
		httpResponse.println("</TD>");

		// schreibe die konfiguration
		httpResponse.println("<TD VALIGN=TOP>");
		// The form posts back to this same request path, so the next call to execute receives the
		// choices together with the hidden action below.
		httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=\"POST\">");
		// Makes every submit of this form arrive as action=export, which triggers doExportAction
		// on the next call.
		httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"export\">");

		// erzeuge die tabelle
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");

		// exportiere die page export daten
		httpResponse.println("<TR>");
		// -1 is the sentinel for "nothing stored yet"; in that case the exportType field keeps its
		// current value.
		int iExportType = WebAdminHashtable.getInt("ExportRecordDataWeblet.exportType", -1);
		if (iExportType != -1)
		{
			exportType = iExportType;
		}
		httpResponse.println("<TD NOWRAP VALIGN=TOP>");
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
		// checked() returns either " CHECKED" or an empty string, so exactly one of the two radio
		// buttons is preselected, because exportType holds one of the two constants.
		httpResponse.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\"" + EXPORT_TYPE_PAGES + "\"" + checked(exportType == EXPORT_TYPE_PAGES) + "></TD>");
		httpResponse.println("<TD NOWRAP>Export Page Data:</TD>");
		httpResponse.println("</TR></TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("<TD NOWRAP VALIGN=TOP>");
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		// Writes one checkbox row per PAGE_EXPORTS entry, including the column description switch
		// in row 0.
		exportPageDetailsSelectionTable(httpRequest, httpResponse);
		httpResponse.println("</TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("</TR>");

		// Spacer row: a one-pixel-wide, eight-pixel-high image stretched across both columns to
		// separate the page and URL blocks.
		httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

		// exportiere die url export daten
		httpResponse.println("<TR>");
		httpResponse.println("<TD NOWRAP VALIGN=TOP>");
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
		httpResponse.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"exportType\" VALUE=\"" + EXPORT_TYPE_URLS + "\"" + checked(exportType == EXPORT_TYPE_URLS) + "></TD>");
		httpResponse.println("<TD NOWRAP>Export URL Data:</TD>");
		httpResponse.println("</TR></TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("<TD NOWRAP VALIGN=TOP>");
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		// Writes one checkbox row per URL_EXPORTS entry, including the header switch in row 0.
		exportUrlDetailsSelectionTable(httpRequest, httpResponse);
		httpResponse.println("</TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("</TR>");

		httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");

		// zeige die optionen
		httpResponse.println("<TR>");
		httpResponse.println("<TD NOWRAP VALIGN=TOP>");
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR>");
		httpResponse.println("<TD NOWRAP>&nbsp;Export Options:</TD>");
		httpResponse.println("</TR></TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("<TD NOWRAP VALIGN=TOP>");
		httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
		// Adds rows for the separator, the decimal point, the output target and the filename.
		exportOptionsSelectionTable(httpRequest, httpResponse);
		httpResponse.println("</TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("</TR>");
		
		// erzeuge den submit button und zeige einen hinweis an, falls es die free-edition ist
		String submitNote = "&nbsp;";
		// When the same check that blocks the export fails, the red note is shown next to the
		// button; the button itself is still drawn.
		if (ProxySnifferSettings.key.isSslEnabled() == false)
		{
			submitNote = "&nbsp;<FONT COLOR=\"RED\">Free Edition: data export not supported</FONT>";
		}
		httpResponse.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Export\"></TD><TD NOWRAP>" + submitNote + "</TD></TR>");
		httpResponse.println("</TABLE>");
		httpResponse.println("</FORM>");
		httpResponse.println("</TR>");

		httpResponse.println("</TR></TABLE>");

		htmlFooter(httpResponse);
	}

	//---- private ---------------------------------------------------------------------------------------------------
	
	private void exportPageDetailsSelectionTable(HttpRequest httpRequest, HttpResponse httpResponse)
	{
		// Each checkbox is checked when the stored value is "1". When nothing is stored, the
		// default in column 2 is used. For example, exportPageSize with no stored value is checked
		// because its default is "1".
		for (int i = 0; i < PAGE_EXPORTS.length; i++)
		{
			boolean bChecked = PAGE_EXPORTS[i][2].equalsIgnoreCase("1");
			String  sHashValue = WebAdminHashtable.getString("ExportRecordDataWeblet." + PAGE_EXPORTS[i][0], null);

			// A stored value of anything other than "1" leaves the box unchecked, whatever the
			// default is.
			if (sHashValue != null)
			{
				bChecked = sHashValue.equalsIgnoreCase("1");
			}
			
			httpResponse.println("<TR>");
			// Checkbox value is "1", which is the only value isParameter treats as selected when
			// the form comes back.
			httpResponse.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + PAGE_EXPORTS[i][0] + "\" VALUE=\"1\"" + checked(bChecked) + "></TD>");
			httpResponse.println("<TD NOWRAP>" + PAGE_EXPORTS[i][1] + "</TD>");
			httpResponse.println("</TR>");
		}
	}
	
	private void exportUrlDetailsSelectionTable(HttpRequest httpRequest, HttpResponse httpResponse)
	{
		// Same rule as for pages: a stored "1" checks the box, any other stored value unchecks it,
		// and no stored value falls back to the default in column 2.
		for (int i = 0; i < URL_EXPORTS.length; i++)
		{
			boolean bChecked = URL_EXPORTS[i][2].equalsIgnoreCase("1");
			String  sHashValue = WebAdminHashtable.getString("ExportRecordDataWeblet." + URL_EXPORTS[i][0], null);

			if (sHashValue != null)
			{
				bChecked = sHashValue.equalsIgnoreCase("1");
			}

			httpResponse.println("<TR>");
			httpResponse.println("<TD><INPUT TYPE=CHECKBOX NAME=\"" + URL_EXPORTS[i][0] + "\" VALUE=\"1\"" + checked(bChecked) + "></TD>");
			httpResponse.println("<TD NOWRAP>" + URL_EXPORTS[i][1] + "</TD>");
			httpResponse.println("</TR>");
		}
	}

	/**
	 * Draws the CSV field separator, decimal point, output target and filename controls. Each one
	 * is preselected from its stored value or from a hardcoded default.
	 */
	private void exportOptionsSelectionTable(HttpRequest httpRequest, HttpResponse httpResponse)
	{
		// zeige die field separatoren auswahl an
		char cFieldSeparator = ';';

		// 'a' serves as the "not stored" sentinel, because it is none of the characters offered.
		// Without a stored value the default stays ';'.
		char cHashChar = WebAdminHashtable.getChar("ExportRecordDataWeblet.exportOptionFieldSeperator", 'a');
		if (cHashChar != 'a')
		{
			cFieldSeparator = cHashChar;
		}
			
		httpResponse.println("<TR>");
		httpResponse.println("<TD NOWRAP>&nbsp;CSV Field Separator&nbsp;</TD>");
		httpResponse.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionFieldSeperator\" SIZE=1>");
		// Option values are decimal code points (9 tab, 44 comma, 59 semicolon). doExportAction
		// casts the posted integer back to a char, so any new option must also use a code point.
		httpResponse.println("<OPTION class=\"smallFormText\" VALUE=\"" + 0x9 + "\"" + selected(cFieldSeparator == 0x9) + ">&#060;TAB&#062;</OPTION>");
		httpResponse.println("<OPTION class=\"smallFormText\" VALUE=\"" + 0x2c + "\"" + selected(cFieldSeparator == 0x2c) + ">, (comma)</OPTION>");
		httpResponse.println("<OPTION class=\"smallFormText\" VALUE=\"" + 0x3b + "\"" + selected(cFieldSeparator == 0x3b) + ">; (semi-colon)</OPTION>");
		httpResponse.println("</SELECT></TD>");
		httpResponse.println("</TR>");
		
		// zeige die decimal point char auswahl an
		char cDecimalPointChar = '.';

		// Same 'a' sentinel as above; the default decimal point is '.'.
		cHashChar = WebAdminHashtable.getChar("ExportRecordDataWeblet.exportOptionDecimalPointChar", 'a');
		if (cHashChar != 'a')
		{
			cDecimalPointChar = cHashChar;
		}
			
		httpResponse.println("<TR>");
		httpResponse.println("<TD NOWRAP>&nbsp;Decimal Point Character&nbsp;</TD>");
		httpResponse.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionDecimalPointChar\" SIZE=1>");
		// The posted value is again a code point, 46 for dot and 44 for comma, which is turned
		// back into a char on export.
		httpResponse.println("<OPTION class=\"smallFormText\" VALUE=\"" + 0x2e + "\"" + selected(cDecimalPointChar == 0x2e) + ">. (dot)</OPTION>");
		httpResponse.println("<OPTION class=\"smallFormText\" VALUE=\"" + 0x2c + "\"" + selected(cDecimalPointChar == 0x2c) + ">, (comma)</OPTION>");
		httpResponse.println("</SELECT></TD>");
		httpResponse.println("</TR>");
		
		// zeige die exportTarget Auswahl an
		int exportTarget = 5;
		
		// -1 marks "not stored", in which case target 5 stays selected.
		int iExportTarget = WebAdminHashtable.getInt("ExportRecordDataWeblet.exportOptionTarget", -1);
		if (iExportTarget != -1)
		{
			exportTarget = iExportTarget;
		}

		httpResponse.println("<TR>");
		httpResponse.println("<TD NOWRAP>&nbsp;Export Data Output&nbsp;</TD>");
		httpResponse.println("<TD><SELECT class=\"smallFormText\" NAME=\"exportOptionTarget\" SIZE=1>");

		// The option value is the array index. doExportAction treats indices 0 to 5 as its
		// targets, so the order of this array and those branches must agree.
		for (int i = 0; i < ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING.length; i++)
		{
			String sExport = ExportDataFileDisplayWeblet.EXPORT_TARGET_STRING[i];
			
			httpResponse.println("<OPTION class=\"smallFormText\" VALUE=\"" + i + "\"" + selected(exportTarget == i) + ">" + sExport + "</OPTION>");
		}
		
		httpResponse.println("</SELECT></TD>");
		httpResponse.println("</TR>");

		// zeige die filename an
		String exportFilename = WebAdminHashtable.getString("ExportRecordDataWeblet.exportOptionFilename", "");
		// Fallback chain for the filename: the stored value, then
		// SssiShowProject.getRecordedPlainFilename(), then the literal "export" when both are
		// empty.
		if (exportFilename.length() == 0)
		{
			// check if there is a filename for the recorded files
			exportFilename = SssiShowProject.getRecordedPlainFilename();
			if (exportFilename.length() == 0)
			{
				exportFilename = "export";
			}
		}

		httpResponse.println("<TR>");
		httpResponse.println("<TD NOWRAP>&nbsp;Export Filename&nbsp;</TD>");
		// The filename may contain quotes or angle brackets, so it is escaped before being placed
		// inside the VALUE attribute.
		httpResponse.println("<TD><INPUT TYPE=TEXT SIZE=20 MAXLENGTH=128 class=\"smallFormText\" NAME=\"exportOptionFilename\" VALUE=\"" + escapeHtmlAttribute(exportFilename) + "\">.csv</TD>");
		httpResponse.println("</TR>");
	}

	/**
	 * Runs one export. It reads and stores every posted choice, writes an optional header line and
	 * the data rows into a new DataExportFile, and puts the file into WebAdminHashtable. Finally
	 * it emits script for the chosen target. Any exception propagates to execute's caller.
	 */
	private void doExportAction(HttpRequest httpRequest, HttpResponse httpResponse)
		throws Exception
	{
		char decimalPointChar;
		char fieldSeperatorChar;
		
		// hole die export beschreibungen und speicher sie
		int iExportType = httpRequest.getParameterAsInt("exportType");
		// Stored before anything else, so the form drawn after this call preselects the type that
		// was just used.
		WebAdminHashtable.putInt("ExportRecordDataWeblet.exportType", iExportType);
		
		// Each row is [field name, posted value]. isParameter looks a field up in this array by
		// name and accepts it only if its value is "1".
		String[][] pageExportParams = new String[PAGE_EXPORTS.length][2];
		String[][] urlExportParams  = new String[URL_EXPORTS.length][2];

		for (int i = 0; i < PAGE_EXPORTS.length; i++)
		{
			pageExportParams[i][0] = PAGE_EXPORTS[i][0];
			// Unchecked checkboxes are not sent by the browser. Whatever getParameterString
			// returns for them is stored as-is and, not being "1", counts as unchecked both here
			// and on the redrawn form.
			pageExportParams[i][1] = httpRequest.getParameterString(PAGE_EXPORTS[i][0]);
			WebAdminHashtable.putString("ExportRecordDataWeblet." + PAGE_EXPORTS[i][0], pageExportParams[i][1]);
		}
		
		for (int i = 0; i < URL_EXPORTS.length; i++)
		{
			urlExportParams[i][0] = URL_EXPORTS[i][0];
			urlExportParams[i][1] = httpRequest.getParameterString(URL_EXPORTS[i][0]);
			WebAdminHashtable.putString("ExportRecordDataWeblet." + URL_EXPORTS[i][0], urlExportParams[i][1]);
		}
		
		// hole die parameter, speicher sie und erzeuge die csv daten
		fieldSeperatorChar = (char) httpRequest.getParameterAsInt("exportOptionFieldSeperator");
		WebAdminHashtable.putChar("ExportRecordDataWeblet.exportOptionFieldSeperator", fieldSeperatorChar);

		decimalPointChar = (char) httpRequest.getParameterAsInt("exportOptionDecimalPointChar");
		WebAdminHashtable.putChar("ExportRecordDataWeblet.exportOptionDecimalPointChar", decimalPointChar);
		
		int exportTarget = httpRequest.getParameterAsInt("exportOptionTarget");
		WebAdminHashtable.putInt("ExportRecordDataWeblet.exportOptionTarget", exportTarget);
		
		String filename = httpRequest.getParameterString("exportOptionFilename");
		// An empty filename becomes "export". The substituted name is what gets stored and used
		// below.
		if (filename.length() == 0)
		{
			filename = "export";
		}
		WebAdminHashtable.putString("ExportRecordDataWeblet.exportOptionFilename", filename);

		// erzeuge die exportdatei
		DataExportFile dataExportFile = new DataExportFile(filename, fieldSeperatorChar, decimalPointChar);
		
		// fuer den zugriff auf die daten hole die cache liste aus der session
		DisplayListCache cache = new DisplayListCache();
		// The cache is filled from the session, so the rows exported are those of the list the
		// user currently has loaded.
		cache.getFromSession(httpRequest);
		
		// One entry per displayed item; page break records and HTTP data records come mixed in
		// display order.
		DisplayListCacheItem[] cacheItems = cache.getItemList();
		
		// erzeuge die column descriptions
		if ((iExportType == EXPORT_TYPE_PAGES) &&
		    isParameter(pageExportParams, "exportPageColumnDescriptions"))
		{
			// erzeuge die page column descriptions
			for (int i = 1; i < PAGE_EXPORTS.length; i++)
			{
				if (isParameter(pageExportParams, PAGE_EXPORTS[i][0]))
				{
					dataExportFile.addTextItem(PAGE_EXPORTS[i][1]);
				}
			}

			// beende die zeile
			dataExportFile.nextLine();
		}

		// The header for URL rows works the same way, skipping row 0 and keeping array order.
		if ((iExportType == EXPORT_TYPE_URLS) &&
		    isParameter(urlExportParams, "exportUrlColumnDescriptions"))
		{
			// erzeuge die url column descriptions
			for (int i = 1; i < URL_EXPORTS.length; i++)
			{
				if (isParameter(urlExportParams, URL_EXPORTS[i][0]))
				{
					dataExportFile.addTextItem(URL_EXPORTS[i][1]);
				}
			}

			// beende die zeile
			dataExportFile.nextLine();
		}
		
		// fuehre den loop durch
		int itemNr              = 0, pageNumber = 0;
		String sPageName        = "";
		// Counts only URL records that have both a request and a response, so the URL Counter
		// column runs 1, 2, 3 and skips incomplete records.
		int nrOfUrlRequests     = 0;
		
		boolean isDataTypeHTTP, isDataTypePageBreak;
		
        // In page mode, the inner loop below advances the same index i across the HTTP records of
        // a page, so each outer iteration handles one whole page.
        for (int i = 0; i < cacheItems.length; i++)
        {
        	itemNr = cacheItems[i].getDisplayIndex();
        	
        	// hole infos ueber den dataRecord-typ
        	ProxyDataRecord proxyRecord = cacheItems[i].getProxyDataRecord();
        	
        	isDataTypePageBreak = proxyRecord.isDataTypePageBreak();
        	if (isDataTypePageBreak == true)
        	{
    			HttpPageBreak pageBreak = proxyRecord.getHttpPageBreak();

    			// hole die page number und den page name
    			pageNumber     = cache.getItemPageNumber(itemNr);
    			// Kept for the URL rows that follow, in addition to being written as a page
    			// column.
    			sPageName      = pageBreak.getCommentOrBlank().trim();
        		
    			// checke, ob der export type der page export typ ist
    			if (iExportType == EXPORT_TYPE_PAGES)
    			{
    				// Item Nr.
    				if (isParameter(pageExportParams, "exportPageItemNr"))
    				{
    					dataExportFile.addIntItem(itemNr);
    				}
    				
        			// Page Nr.
    				if (isParameter(pageExportParams, "exportPageNr"))
    				{
    					dataExportFile.addIntItem(cache.getItemPageNumber(itemNr));
    				}

        			// Page Name
    				if (isParameter(pageExportParams, "exportPageName"))
    				{
    					dataExportFile.addTextItem(pageBreak.getCommentOrBlank().trim());
    				}

        			// Page Break delay
    				if (isParameter(pageExportParams, "exportPageBreakDelay"))
    				{
    					// Whole seconds by integer division, so 2500 ms becomes 2.
    					dataExportFile.addIntItem((int)(pageBreak.getDelayMillis() / 1000L));
    				}

    				// Page Randomization
    				if (isParameter(pageExportParams, "exportPageBreakRandomDeviation"))
    				{
    					dataExportFile.addIntItem(pageBreak.getRandomization());
    				}

    				// loope durch die items und berechne dann die page parameter
    				int     pageSize          = 0;
    				// requestStartDate comes from the first HTTP record of the page and
    				// responseEndDate is the latest response end, so the page time spans from the
    				// first request to the last response.
    				long    requestStartDate  = 0;
    				long    responseEndDate   = 0;
    				int     urlCount          = 0;

    				
    				// Consumes the records after the break until the next page break or the end of
    				// the list. HTTP records without a response still set the start time but add
    				// nothing to size or count.
    				for (i++; i < cacheItems.length; i++)
    				{
                    	// hole infos ueber den dataRecord-typ
                    	proxyRecord = cacheItems[i].getProxyDataRecord();
                    	
                    	isDataTypePageBreak = proxyRecord.isDataTypePageBreak();
                    	if (isDataTypePageBreak == false)
                    	{
                    		boolean isDataTypeHTTPData    = proxyRecord.isDataTypeHttpData();
                    		
                    		if (isDataTypeHTTPData == true)
                    		{
    	                		syteto.proxysniffer.HttpRequest recordRequest = proxyRecord.getHttpRequest();
    	                		
    	                		// hole die start zeit des ersten urls
    	                		if (requestStartDate == 0)
    	                		{
    	                			requestStartDate = recordRequest.getRequestStartDate().getTime();
    	                		}
    	                		
    	                		syteto.proxysniffer.HttpResponse recordResponse = proxyRecord.getHttpResponse();
    	                		if (recordResponse != null)
    	                		{
    		                		// hole die infos ueber content und transfer size
    		                		pageSize += recordResponse.getContentLength();
    		                		urlCount ++;
    		                		
    		                		// hole die end date des transfers
    		                		long transEndDate = recordResponse.getResponseEndDate().getTime();
    		                		if (transEndDate > responseEndDate)
    		                		{
    		                			responseEndDate = transEndDate;
    		                		}
    	                		}
                    		}
                    	}
                    	else
                    	{
                    		// reduziere den index wieder um 1, damit der page-break im aeusseren loop verarbeitet wird
                    		i--;
                    		
                    		break;
                    	}
    				}
    				
        			// Page Size
    				if (isParameter(pageExportParams, "exportPageSize"))
    				{
    					// Bytes to Kbytes with 3 decimals: 2500 bytes becomes 2.500.
    					dataExportFile.addFloatItem(pageSize / (float) 1000, 3);
    				}
    			
        			// Response Time
    				float responseTimeSeconds = (responseEndDate - requestStartDate) / 1000.0f;
    				if (isParameter(pageExportParams, "exportPageResponseTime"))
    				{
    					// A negative time, for example when a request started but no response was
    					// recorded, is written as 0.
    					if (responseTimeSeconds < 0)
    					{
    						responseTimeSeconds = 0;
    					}
    					
    					dataExportFile.addFloatItem(responseTimeSeconds, 2);
    				}
    				
        			// Page Throughput (Kbytes/Sec)
    				if (isParameter(pageExportParams, "exportPageThroughput"))
    				{

    					if ((responseTimeSeconds > 0) && (pageSize > 0))
    					{
    						// Bytes divided by milliseconds, which gives Kbytes per second: 2500
    						// bytes over 2.5 s gives 2500 / 2500 = 1.00. A zero time or size is
    						// written as 0 instead of being divided.
    						float throughput = pageSize / (responseTimeSeconds * 1000.0f);
    						
    						dataExportFile.addFloatItem(throughput, 2);
    					}
    					else
    					{
    						dataExportFile.addFloatItem(0, 2);
    					}
    				}
    				
        			// Number of URL Calls
    				if (isParameter(pageExportParams, "exportPageUrlCount"))
    				{
    					dataExportFile.addIntItem(urlCount);
    				}

        			// End des export-datensatzes
    				dataExportFile.nextLine();
    			}
        	}
        	

		
			//---- Checke ob der exportType URLs
        	if (iExportType == EXPORT_TYPE_URLS)
        	{
        		// check ob es ein http data record ist
        		isDataTypeHTTP = proxyRecord.isDataTypeHttpData();
        		
        		if (isDataTypeHTTP == true)
        		{
        			// hole requests und response
	                syteto.proxysniffer.HttpRequest recordRequest   = proxyRecord.getHttpRequest();
	                syteto.proxysniffer.HttpResponse recordResponse = proxyRecord.getHttpResponse();

	                // Records lacking either side are skipped entirely, with no row and no counter
	                // increment.
	                if ((recordRequest != null) && (recordResponse != null))
	                {
						nrOfUrlRequests ++;
						

	        			// URL Counter
	                	if (isParameter(urlExportParams, "exportUrlCounter"))
	                	{
	                		dataExportFile.addIntItem(nrOfUrlRequests);
	                	}

	        			// Item Nr.
	                	if (isParameter(urlExportParams, "exportUrlItemNr"))
	                	{
	                		dataExportFile.addIntItem(itemNr);
	                	}

	        			// Test Nr.
	                	if (isParameter(urlExportParams, "exportUrlTestNr"))
	                	{
	                		dataExportFile.addIntItem(cacheItems[i].getLoadTestIndex());
	                	}

	        			// Page Nr.
	                	if (isParameter(urlExportParams, "exportUrlPageNr"))
	                	{
	                		dataExportFile.addIntItem(pageNumber);
	                	}

	        			// Page Name
	                	if (isParameter(urlExportParams, "exportUrlPageName"))
	                	{
	                		dataExportFile.addTextItem(sPageName);
	                	}

	        			// Request Method
	                	if (isParameter(urlExportParams, "exportUrlRequestMethod"))
	                	{
	                		dataExportFile.addTextItem(recordRequest.getHttpMethod());
	                	}

	        			// URL Path
	                	if (isParameter(urlExportParams, "exportUrlPath"))
	                	{
	                		dataExportFile.addTextItem(recordRequest.getUrl());
	                	}

	        			// POST Parameters
	                	if (isParameter(urlExportParams, "exportUrlPostParameters"))
	                	{
	                		dataExportFile.addTextItem(recordRequest.getContentString());
	                	}

	        			// URL Status Code
	                	if (isParameter(urlExportParams, "exportUrlStatusCode"))
	                	{
	                		dataExportFile.addIntItem(recordResponse.getStatus());
	                	}

	        			// URL Status Text
	                	if (isParameter(urlExportParams, "exportUrlStatusText"))
	                	{
	                		// nullToBlank turns a missing status text into an empty cell, so the
	                		// row keeps its column count.
	                		dataExportFile.addTextItem(nullToBlank(HttpTestURL.httpStatusToString(recordResponse.getStatus())));
	                	}

	        			// URL MIME Type
	                	if (isParameter(urlExportParams, "exportUrlMimeType"))
	                	{
	                		// Same null handling for the content type and, below, for its sub-type
	                		// parameter.
	                		dataExportFile.addTextItem(nullToBlank(recordResponse.getContentType()));
	                	}

	        			// URL MIME Sub Type
	                	if (isParameter(urlExportParams, "exportUrlMimeSubType"))
	                	{
	                		dataExportFile.addTextItem(nullToBlank(recordResponse.getContentTypeParameter()));
	                	}

	                	int contentLength = recordResponse.getContentLength();
	                	
	        			// URL Size
	                	if (isParameter(urlExportParams, "exportUrlSize"))
	                	{
	        				dataExportFile.addFloatItem(contentLength / (float) 1000, 3);
	                	}

	        			// URL Response Time
	        			long responseTimeMillis = recordResponse.getResponseEndDate().getTime() - recordRequest.getRequestStartDate().getTime();
	                	if (isParameter(urlExportParams, "exportUrlResponseTime"))
	                	{
	                		dataExportFile.addFloatItem(responseTimeMillis / (float) 1000, 3);
	                	}

	        			// URL Throughput
	                	if (isParameter(urlExportParams, "exportUrlThroughput"))
	                	{
	                		if ((contentLength > 0) && (responseTimeMillis > 0))
	                		{
	                			// Bytes per millisecond equals Kbytes per second with 1000-byte
	                			// Kbytes: 5000 bytes in 2000 ms gives 2.50.
	                			float urlThroughPut = ((float)contentLength) / responseTimeMillis;
	                			
	                			dataExportFile.addFloatItem(urlThroughPut, 2);
	                		}
	                		else
	                		{
	                			dataExportFile.addFloatItem(0, 2);
	                		}
	                	}

	        			// Content Test Algorithm
	                	if (isParameter(urlExportParams, "exportUrlContentTestAlgorithm"))
	                	{
	                		// With no content test on the record, an empty cell is written so the
	                		// following columns keep their position.
	                		HttpContentTest contentTest = proxyRecord.getHttpContentTest();
	                		
	                		if (contentTest != null)
	                		{
	                			dataExportFile.addTextItem(HttpContentTest.testMethodToString(contentTest.getTestMethod()));
	                		}
	                		else
	                		{
	                			dataExportFile.addTextItem("");
	                		}
	                	}

	        			// Content Test Value
	                	if (isParameter(urlExportParams, "exportUrlContentTestValue"))
	                	{
	                		HttpContentTest contentTest = proxyRecord.getHttpContentTest();
	                		
	                		if (contentTest != null)
	                		{
	                			// A string test exports the searched string and a size test
	                			// exports its deviation with "%", for example 10 becomes "10%".
	                			// Any other method gives an empty cell.
	                			switch (contentTest.getTestMethod())
	                			{
	                			case HttpContentTest.CONTENT_TEST_STRING:
	                				dataExportFile.addTextItem(contentTest.getTestString());
	                				break;
	                				
	                			case HttpContentTest.CONTENT_TEST_SIZE:
	                				dataExportFile.addTextItem(contentTest.getTestSizeDeviation() + "%");
	                				break;
	                				
	                			default:
	                				dataExportFile.addTextItem("");
	                				break;
	                			}
	                		}
	                		else
	                		{
	                			dataExportFile.addTextItem("");
	                		}
	                	}

	                	// beende den datensatz
	    				dataExportFile.nextLine();
					}
        		}
        	}
        }
		
		// The finished file is stored in WebAdminHashtable before any script is written that sends
		// the browser to ExportDataFileDisplayWeblet.
		dataExportFile.putToWebAdminHashtable();
		
		// fuehre die aktion je nach export target durch
		if (exportTarget == 0)
		{
			// The filename is Base64-encoded with encodeForCGI so it can travel as a single query
			// parameter.
			String exportFilenameB64 = Base64Encoder.encodeForCGI(filename);
			String exportWebletUrl = "/syteto/webadmininterface/ExportDataFileDisplayWeblet" + "?filenameB64=" + exportFilenameB64 +
				"&exportTarget=" + exportTarget;
			
			// erzeuge den directory navigator context
			DirectoryNavigatorStoreContext directoryNavContext = new DirectoryNavigatorStoreContext(filename + ".csv", exportWebletUrl);
			popupWindowDirectoryNavigator(httpRequest, httpResponse, "?action=storeNewFile&context=" + directoryNavContext.getObjectString());
		}

		if (exportTarget == 1)
		{
			String exportFilenameB64 = Base64Encoder.encodeForCGI(filename);
			String windowTitleB64    = Base64Encoder.encodeForCGI("Download Recorded Data (CSV Format)");
			
			popupDownload(httpRequest, httpResponse, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" + "?filenameB64=" + exportFilenameB64 +
				"&exportTarget=" + exportTarget + "&windowTitleB64=" + windowTitleB64);
		}

		if (exportTarget == 2)
		{
			String exportFilenameB64 = Base64Encoder.encodeForCGI(filename);
			// The current request path is passed back Base64-encoded, so the display page can link
			// back to this form.
			String backUrlB64 = Base64Encoder.encodeForCGI(httpRequest.getRequest());
			String windowTitleB64 = Base64Encoder.encodeForCGI("Display Recorded Data (Plain CSV Text)");
			
			replaceLocation(httpRequest, httpResponse, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" + "?filenameB64=" + exportFilenameB64 +
				"&exportTarget=" + exportTarget + "&backUrlB64=" + backUrlB64 + "&windowTitleB64=" + windowTitleB64);
		}
		
		if (exportTarget == 3)
		{
			String exportFilenameB64 = Base64Encoder.encodeForCGI(filename);
			String exportWebletUrl = "/syteto/webadmininterface/ExportDataFileDisplayWeblet" + "?filenameB64=" + exportFilenameB64 +
				"&exportTarget=" + exportTarget;
			
			// erzeuge den directory navigator context
			DirectoryNavigatorStoreContext directoryNavContext = new DirectoryNavigatorStoreContext(filename + ".html", exportWebletUrl);
			popupWindowDirectoryNavigator(httpRequest, httpResponse, "?action=storeNewFile&context=" + directoryNavContext.getObjectString());
		}
		
		if (exportTarget == 4)
		{
			String exportFilenameB64 = Base64Encoder.encodeForCGI(filename);
			String windowTitleB64    = Base64Encoder.encodeForCGI("Export Recorded Data (HTML Table)");
			
			popupDownload(httpRequest, httpResponse, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" + "?filenameB64=" + exportFilenameB64 +
				"&exportTarget=" + exportTarget + "&windowTitleB64=" + windowTitleB64);
		}
		
		if (exportTarget == 5)
		{
			String exportFilenameB64 = Base64Encoder.encodeForCGI(filename);
			String backUrlB64 = Base64Encoder.encodeForCGI(httpRequest.getRequest());
			String windowTitleB64 = Base64Encoder.encodeForCGI("Display Recorded Data (HTML Table)");
			
			replaceLocation(httpRequest, httpResponse, "/syteto/webadmininterface/ExportDataFileDisplayWeblet" + "?filenameB64=" + exportFilenameB64 +
				"&exportTarget=" + exportTarget + "&backUrlB64=" + backUrlB64 + "&windowTitleB64=" + windowTitleB64);
		}
	}

	/**
	 * A field counts as selected only when it is present in params and its value equals "1",
	 * ignoring case; an unknown name gives false.
	 */
	private boolean isParameter(String[][] params, String paramName)
	{
		for (int i = 0; i < params.length; i++)
		{
			if (params[i][0].equalsIgnoreCase(paramName) == true)
			{
				return params[i][1].equalsIgnoreCase("1");
			}
		}
		
		return false;
	}
	
	/**
	 * Removes every stored choice, the export type, each page and URL field and all four export
	 * options, so the next form draw uses the built-in defaults. It is triggered by
	 * action=setDefaults from the Reset link.
	 */
	private void setDefaults()
	{
		// entferne den exportType
		WebAdminHashtable.removeAttribute("ExportRecordDataWeblet.exportType");

		// entferne die page export parameter
		for (int i = 0; i < PAGE_EXPORTS.length; i++)
		{
			WebAdminHashtable.removeAttribute("ExportRecordDataWeblet." + PAGE_EXPORTS[i][0]);
		}

		// entferne die url export parameter
		for (int i = 0; i < URL_EXPORTS.length; i++)
		{
			WebAdminHashtable.removeAttribute("ExportRecordDataWeblet." + URL_EXPORTS[i][0]);
		}
		
		// entferne die export optionen
		WebAdminHashtable.removeAttribute("ExportRecordDataWeblet.exportOptionFieldSeperator");
		WebAdminHashtable.removeAttribute("ExportRecordDataWeblet.exportOptionDecimalPointChar");
		WebAdminHashtable.removeAttribute("ExportRecordDataWeblet.exportOptionTarget");
		WebAdminHashtable.removeAttribute("ExportRecordDataWeblet.exportOptionFilename");
	}

	//---- html -------------------------------------------------------------------------------------------------------
	
	private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse)
		throws IOException
	{
		httpResponse.println("<HTML>");
		httpResponse.println("<HEAD>");
		httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		httpResponse.println("<TITLE>PRX: Export Recorded Data</TITLE>");
		httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		httpResponse.println("</HEAD>");
		httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!--");
		
		// Brings this window to the front whenever the page is loaded or reloaded.
		httpResponse.println("window.focus();");

		httpResponse.println("function PopupWindowAboutProxySniffer() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");

		httpResponse.println("function PopupHelp() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpExportSession.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");

		httpResponse.println("function PopupNotImplemented() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		httpResponse.println("}");

		httpResponse.println("");
		
		
		// Focuses the opener window if it is still open, then closes this one; returning false
		// stops the link from being followed.
		httpResponse.println("function PopupWindowClose() {");
		httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		httpResponse.println("window.close();");
		httpResponse.println("return false;");
		httpResponse.println("}");

		httpResponse.println("// -->");
		httpResponse.println("</script>");

		// erzeuge nun die Tabelle
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Export Recorded Data (CSV Format)</SPAN></TD>");
		httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		
		httpResponse.println("<TR>");
		httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		// The Reset link calls this same path with action=setDefaults; execute handles it before
		// drawing the form.
		httpResponse.println("<TD ALIGN=CENTER><A HREF=\"" + httpRequest.getRequest() + "?action=setDefaults" + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Reset\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		httpResponse.println("</TR>");
		
		httpResponse.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		httpResponse.println("<TR>");
		httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Reset</SPAN></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		httpResponse.println("</TR>");
		
		httpResponse.println("</TABLE>");
		httpResponse.println("</TD>");
		httpResponse.println("</TR></TABLE>");
		
		httpResponse.println("<HR SIZE=1>");
	}
	
	private void htmlFooter(HttpResponse httpResponse)
	{
        // Closes the body and document opened by htmlHeader; execute calls it last.
        httpResponse.println("</BODY>");
        httpResponse.println("</HTML>");
	}
	
	/**
	 * Returns the attribute with a leading space so it can be appended right after the preceding
	 * attribute value.
	 */
	private String checked(boolean bChecked)
	{
		if (bChecked == false) return "";
		return " CHECKED";
	}
	
	private String selected(boolean bSelected)
	{
		if (bSelected == false) return "";
		return " SELECTED";
	}

	/**
	 * Used for response fields that can be null, so each one still fills a cell.
	 */
	private static String nullToBlank(String inp)
	{
		if (inp == null) return "";
		return inp;
	}

	// maskiert zeichen, die einen html attribut-wert beenden oder markup erzeugen koennen
	private static String escapeHtmlAttribute(String inp)
	{
		if (inp == null) return "";
		// '&' is replaced first so the entities added by the later replacements are not escaped
		// again: Tom & "J" becomes Tom &amp; &quot;J&quot;.
		return inp.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	// maskiert zeichen, die ein javascript string-literal beenden oder den script-block verlassen koennen
	private static String escapeJavaScriptString(String inp)
	{
		if (inp == null) return "";
		StringBuilder sb = new StringBuilder(inp.length() + 16);
		for (int i = 0; i < inp.length(); i++)
		{
			char c = inp.charAt(i);
			switch (c)
			{
			case '\\': sb.append("\\\\"); break;
			case '"':  sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<':  sb.append("\\u003C"); break;
			case '>':  sb.append("\\u003E"); break;
			case '&':  sb.append("\\u0026"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029)
				{
					sb.append(String.format("\\u%04X", (int) c));
				}
				else
				{
					sb.append(c);
				}
				break;
			}
		}
		return sb.toString();
	}
	
	private static void replaceLocation(HttpRequest httpRequest, HttpResponse httpResponse, String url)
	{
		// Builds an absolute URL from the request protocol and the Host header, then escapes it
		// for the script literal below.
		url = escapeJavaScriptString(httpRequest.getProtocol() + "://" + httpRequest.getHeaderField("host") + url);
		
		httpResponse.println("<script LANGUAGE=\"JavaScript\">");
		httpResponse.println("<!-- ");
		// location.replace swaps in the new page without adding a history entry, so Back returns
		// to the page before this form.
		httpResponse.println("location.replace(\"" + url + "\");");
		httpResponse.println("--> ");
		httpResponse.println("</script>");
	}
	
	private static void popupDownload(HttpRequest httpRequest, HttpResponse httpResponse, String url)
	{
		url = escapeJavaScriptString(httpRequest.getProtocol() + "://" + httpRequest.getHeaderField("host") + url);
		
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!-- ");
		// Opens a tiny window named "DownloadCSVFile"; a later export with the same name reuses
		// that window.
		httpResponse.println("f = window.open(\"" + url + "\", \"DownloadCSVFile\", \"width=20,height=20\");");
		httpResponse.println("// -->");
		httpResponse.println("</script>");
	}
	
	private static void popupWindowDirectoryNavigator(HttpRequest httpRequest, HttpResponse httpResponse, String addQueryString)
	{
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!-- ");
		// The path is relative to the current host, and the query string is appended exactly as
		// given.
		httpResponse.println("f = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet" + addQueryString + "\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
		httpResponse.println("// -->");
		httpResponse.println("</script>");
    
	}
}
