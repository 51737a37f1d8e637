package syteto.pagescanner;

import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;
import syteto.utils.ParseArgs;
import syteto.webadmininterface.IntInputRanges;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * Utility class to convert a previously scanned web page tree ({@link syteto.pagescanner.HtmlPageScanner}
 * object persisted in a local file) into a simulated web session dump file ({@link syteto.proxysniffer.ProxyDataDump}).
 *  
 */
public class PageScannerSessionConverter {
	
	/**
	 * These values are also the process exit codes of main. Negative values are failures or no
	 * run, 0 is normal, 11 to 13 mean a limit was reached.
	 */
	public static final int STATUS_INTERNAL_ERROR = -2;
	public static final int STATUS_NOT_STARTED = -1;
	public static final int STATUS_NORMAL_TERMINATED = 0;
	public static final int STATUS_CONVERTING = 1;
	public static final int STATUS_CONVERT_TERMINATED_MAX_WEBPAGES = 11;
	public static final int STATUS_CONVERT_TERMINATED_MAX_URLCALLS = 12;
	public static final int STATUS_CONVERT_TERMINATED_MAX_BYTES = 13;
	
	
	private int convertStatus = PageScannerSessionConverter.STATUS_NOT_STARTED;
	
	// input 
	private HtmlPageScanner pageScanner = null;
	
	// output
	private ProxyDataDump proxyDataDump = null;
	
	// parameter
	private long pageBreakDelay = 3 * 1000;
	private int pageBreakRandomization = 35;
	private boolean sortWebPages = false;
	private boolean enableBrowserCache = true;
	private String pageRanges = null;
	/**
	 * -1 means no limit for each of the three limits; convert compares against -1 exactly.
	 */
	private int maxWebPages = -1;
	private int maxUrlCalls = -1;
	private long maxBytes = -1;
	
	// statistics
	private int totalWebPages = 0;
	private int totalUrlCalls = 0;
	private long totalBytes = 0;


	/**
	 * constructor 
	 * @param pageScanner object with scanned web pages
	 * @param projectName user-defined name of the web site project
	 * @param author user-defined author
	 * @param comment user-defined comment
	 */
	public PageScannerSessionConverter (HtmlPageScanner pageScanner, String projectName, String author,
			                            String comment) {
		
		this.pageScanner = pageScanner;
		
		this.proxyDataDump = new ProxyDataDump(projectName, author, comment);
		
	}
	
	
	public void setThinkTime (int secondsPerPage) {
		
		// Cast before multiplying so large second values cannot overflow int. Example: 3 seconds
		// gives 3000 ms.
		this.pageBreakDelay = (long)secondsPerPage * 1000;
		
	}
	
	public void setThinkTimeRandomization (int percentage) {
		
		this.pageBreakRandomization = percentage;
		
	}		
	
	public void setSortWebPages (boolean flag) {
		
		this.sortWebPages = flag;
		
	}	
	
	public void setEnableBrowserCache (boolean flag) {
		
		this.enableBrowserCache = flag;
		
	}
	
	public void setPageRanges (String pageRanges) {
		
		// A null argument is ignored and keeps any ranges set earlier.
		if (pageRanges != null) {
			this.pageRanges = new String(pageRanges);
		}
		
	}
	
	public void setMaxWebPages (int webPages) {
		
		this.maxWebPages = webPages;
		
	}
	
	public void setMaxUrlCalls (int urlCalls) {
		
		this.maxUrlCalls = urlCalls;
		
	}
	
	public void setMaxBytes (long bytes) {
		
		this.maxBytes = bytes;
		
	}
	
	
	/**
	 * do the web session conversion
	 * @throws IOException
	 */
	public void convert() throws IOException {
		
		this.convertStatus = PageScannerSessionConverter.STATUS_CONVERTING;
		
		// consider also redirections which are not referenced
		HtmlPageScannerProcessedMap htmlPageScannerProcessedMap = this.pageScanner.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap();
		// Redirections that no page references are merged in, so they are converted too.
		HtmlPageScannerElement[] pageScannerElements = HtmlPageScannerProcessedMap.mergeElements(
				htmlPageScannerProcessedMap.getPageScannerElements(1, true),
				htmlPageScannerProcessedMap.getNonReferencedRedirections()
		);
		
		// sort the pages
		if (this.sortWebPages) {
			// sorted by host, protocol, IP port, file-path
			HtmlPageScannerProcessedMap.sortByHostProtocolPortFile(pageScannerElements);
		}
		else {
			// preserve sequence of the scanner internal execution stack
			HtmlPageScannerProcessedMap.sortByElementId(pageScannerElements);
		}

		
		IntInputRanges pageRangeReferences = null;
		// Ranges are 1-based positions in the array after sorting, bounded to 1..length. The same
		// range string selects different pages with and without sortWebPages.
		if (this.pageRanges != null) {
			// -> scenario: reference by web page index (= order scanned an stored in the array)
			pageRangeReferences = new IntInputRanges (this.pageRanges, 1, pageScannerElements.length);
		}

		
		// Filled only when the browser cache is simulated, and shared by all pages, so an image
		// dumped for one page is skipped on later pages.
		HtmlPageScannerProcessedMap dumpedUrls = new HtmlPageScannerProcessedMap(false);
		for (int i=0; i < pageScannerElements.length; i++) {

			if (pageScannerElements[i].getRequestHeader() == null) {
				// skip
				continue;
			}
			
			
			// check convert limit: web pages
			if (this.maxWebPages != -1) {
				// The page limit is compared with the array position i+1, not with totalWebPages,
				// so entries skipped for a missing header or outside the page ranges also count.
				// Example: with maxWebPages 3 and entry 1 lacking a header, entries 0 and 2 are
				// dumped and the loop stops at entry 3, after two pages.
				if (i+1 > this.maxWebPages) {
					// -> stop convert
					this.convertStatus = PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_WEBPAGES;
					break;
				}
			}

			// check convert limit: url calls
			if (this.maxUrlCalls != -1) {
				if (this.totalUrlCalls >= this.maxUrlCalls) {
					// -> stop convert
					this.convertStatus = PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_URLCALLS;
					break;
				}
			}

			// check convert limit: bytes
			if (this.maxBytes != -1) {
				// Limits are checked before each page is dumped, so a limit reached by the last
				// page's details still leaves the limit status set.
				if (this.totalBytes >= this.maxBytes) {
					// -> stop convert
					this.convertStatus = PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_BYTES;
					break;
				}
			}

			
			// check if page is included in the range of the pages to save
			if (this.pageRanges != null && 
				pageRangeReferences.isValid() && 
				!pageRangeReferences.inRange(i+1)) 
			{
				continue;
			}

			
			// A. set user thinktime as page break

			String pageBreakDescription = pageScannerElements[i].getHtmlTitle();
			if (pageBreakDescription == null) {
				pageBreakDescription = "";
			}
			// Only the first array entry gets "Start Page" for an empty title. Other untitled
			// pages keep an empty description.
			if (pageBreakDescription.length() == 0) {
				if (i == 0) {
					// -> start page
					pageBreakDescription = "Start Page";
				}
			}
			pageBreakDescription = Lib.truncateString(pageBreakDescription, 50, "...");
			// Each page is preceded by a page break record carrying the think time in milliseconds
			// and the randomization percentage.
			HttpPageBreak objHttpPageBreak = new HttpPageBreak(pageBreakDescription, this.pageBreakDelay, null,
			                                                   this.pageBreakRandomization);
			ProxyDataRecord objProxyDataRecord = new ProxyDataRecord(objHttpPageBreak);
			this.proxyDataDump.addProxyDataRecord(objProxyDataRecord);
			
			
			// B. dump the web page
			
			// B1. dump the request header
			HttpRequest objHttpRequest = new HttpRequest(pageScannerElements[i]);
			ProxyDataRecord objProxyDataRecord2 = new ProxyDataRecord(objHttpRequest);
			
			// B2. dump the response header
			HttpResponse objHttpResponse = new HttpResponse(pageScannerElements[i]);
			objProxyDataRecord2.setHttpResponse(objHttpResponse);
			
			// B3. dump the request/response data
			this.proxyDataDump.addProxyDataRecord(objProxyDataRecord2);			
			
			// B4. count dumped web page
			this.totalWebPages++;
			
			// B5. count dumped url calls + bytes
			this.totalUrlCalls++;
			// The page itself counts as one url call plus its content size.
			this.totalBytes += pageScannerElements[i].getContentSize();
			
			
			// Type-2 elements that no web page references get their page break and own record, but
			// no detail elements.
			if (pageScannerElements[i].getElementType() == HtmlPageScannerElement.TYPE_HTTP_REDIRECTION &&
				pageScannerElements[i].isReferencedInWebPage() == false) 
			{
				// non-referenced element: skip its detail elements
				continue;
			}
			
			
			// C. dump all referenced images/frame web pages		
			long objectStartDate = objHttpResponse.getResponseEndDate().getTime();
			
			HtmlPageScannerHyperlinkElement[] hyperlinks = pageScannerElements[i].getConsideredHyperlinkElements();
			for (int j=0; j < hyperlinks.length; j++) {

				// lookup referenced URL
				HtmlPageScannerElement pageScannerElement = 
					htmlPageScannerProcessedMap.getPageScannerElement( hyperlinks[j].getAbsoluteUrl() );
				if (pageScannerElement == null || pageScannerElement.getRequestHeader() == null || pageScannerElement.getResponseHeader() == null) {
					// not part of the scan
					// -> including of images by the web site scanner disabled OR not visited by scanner 
					continue;
				}
				
				// check http response code (-1:connect error / 200:ok / 3xx:redirection / ...)
				boolean bIsStatusOk = false;
				// Only 100 to 399 counts as OK. Elements with -1 or 4xx/5xx are dumped again even
				// when already in the cache map.
				if (pageScannerElement.getHttpStatus( ) >= 100 && pageScannerElement.getHttpStatus( ) < 400) {
					bIsStatusOk = true;
				}
				
				// With the browser cache simulated, a URL already dumped with an OK status and
				// element type -1 or 2 is not requested again; only its reference count grows.
				// Only detail elements are put into dumpedUrls, so a main page URL never counts as
				// cached.
				if (this.enableBrowserCache && dumpedUrls.exists(pageScannerElement.getAbsoluteUrl()) && bIsStatusOk) {
					// consider caching of web browsers
					if (pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_OTHER ||
					    pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_HTTP_REDIRECTION) {
						// -> skip this value as it is not requested again because the web browser cache should be used now
						dumpedUrls.incReferenceCount(pageScannerElement.getAbsoluteUrl());
						continue;
					}
				}
				
				// Type-1 elements with an OK status are never dumped as details, whatever the
				// cache setting.
				if (pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_HTML_PAGE && bIsStatusOk) {
					// skip successful detail elements of this type
					continue;
				}					

				
				// add element to map (to consider caching)
				if (this.enableBrowserCache && !dumpedUrls.exists(pageScannerElement.getAbsoluteUrl())) {
					// mark web url as referenced/visited
					dumpedUrls.add(pageScannerElement);
				}				

				
				// C1. dump the request header
				HttpRequest objHttpRequest1 = new HttpRequest(pageScannerElement);
				objHttpRequest1.setStartDate(objectStartDate);
				ProxyDataRecord objProxyDataRecord3 = new ProxyDataRecord(objHttpRequest1);
				
				// C2. dump the response header
				HttpResponse objHttpResponse1 = new HttpResponse(pageScannerElement);			
				
				// Advance before setting the response end, so each response ends at its start plus
				// its own total time.
				objectStartDate += pageScannerElement.getTotalTime( );
				objHttpResponse1.setResponseEndDate(objectStartDate);
				
				objProxyDataRecord3.setHttpResponse(objHttpResponse1);
				
				// C3. dump the request/response data
				this.proxyDataDump.addProxyDataRecord(objProxyDataRecord3);


				// C4. count dumped url calls + bytes
				this.totalUrlCalls++;
				this.totalBytes += pageScannerElement.getContentSize();
				
				
				// check convert limit: url calls
				if (this.maxUrlCalls != -1) {
					// This break only leaves the detail loop. The outer loop stops at the next
					// page that has a request header, when the same limit check fails again.
					if (this.totalUrlCalls >= this.maxUrlCalls) {
						// -> stop convert
						this.convertStatus = PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_URLCALLS;
						break;
					}
				}

				// check convert limit: bytes
				if (this.maxBytes != -1) {
					// Bytes are tested only after an element's size was added, so totalBytes can
					// pass maxBytes by up to one element. Example: limit 1000, total 900, next
					// image 300 gives 1200, then the conversion stops.
					if (this.totalBytes >= this.maxBytes) {
						// -> stop convert
						this.convertStatus = PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_BYTES;
						break;
					}
				}

			}

			
		}
		
		
		// A status set by a limit during the loop is kept. Only a run that hit no limit becomes
		// NORMAL_TERMINATED.
		if (this.convertStatus == PageScannerSessionConverter.STATUS_CONVERTING) {
			this.convertStatus = PageScannerSessionConverter.STATUS_NORMAL_TERMINATED;
		}
		
    }	
	
	
	/**
	 * get the converted web session dump
	 * @return the converted web session
	 */
	public ProxyDataDump getProxyDataDump () {
		
		return this.proxyDataDump;
		
	}		
	
	/**
	 * @return number of converted web pages 
	 */
	public int getConvertedWebPages () {
		
		return this.totalWebPages;
		
	}
	
	/**
	 * @return number of total converted url calls (web pages and other elements like images)
	 */
	public int getConvertedUrlCalls () {
		
		return this.totalUrlCalls;
		
	}	
	
	/**
	 * @return number of total converted bytes
	 */
	public long getConvertedBytes () {
		
		return this.totalBytes;
		
	}
	
	/**
	 * get the converter status
	 * @return converter status
	 */
	public int getConvertStatus () {
		
		return this.convertStatus;
		
	}
	
	/**
	 * get the success status of the converter
	 * @return success status
	 */
	public boolean isSuccessfulConvert () {
		
		// Stopping at a limit still counts as success; the dump holds everything converted up to
		// that point.
		return (this.convertStatus == PageScannerSessionConverter.STATUS_NORMAL_TERMINATED || 
				this.convertStatus == PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_WEBPAGES || 
				this.convertStatus == PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_URLCALLS || 
				this.convertStatus == PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_BYTES);
		
	}	
	
	/**
	 * convert the status code to a meaningful string
	 * @param status status code
	 * @return corresponding string
	 */
	public static String convertStatusToString (int status) {
		
		// Codes outside the constants yield "???".
		String statusString = "???";
		
		switch (status) {
			case STATUS_INTERNAL_ERROR: {
				statusString = "internal error"; 
				break;
			}
			case STATUS_NOT_STARTED: {
				statusString = "not started";
				break;
			}
			case STATUS_NORMAL_TERMINATED: {
				statusString = "normal completed";
				break;
			}
			case STATUS_CONVERTING: {
				statusString = "converting";
				break;
			}
			case STATUS_CONVERT_TERMINATED_MAX_WEBPAGES: {
				statusString = "completed - max number of web pages exceeded";
				break;
			}
			case STATUS_CONVERT_TERMINATED_MAX_URLCALLS: {
				statusString = "completed - max number of url calls exceeded";
				break;
			}
			case STATUS_CONVERT_TERMINATED_MAX_BYTES: {
				statusString = "completed - max number of bytes exceeded";
				break;
			}
		}
		
		return statusString;
		
	}	
	
	

	/**
	 * propose the output file name based on the name of the input file name
	 * @param inputFileName file name of the persisted page scanner object
	 * @return file name which is proposed to save the converted web session
	 */
	public static String proposeOutputFileName (String inputFileName) {
		
		if (inputFileName == null) {
			return null;
		}
		
		String filePath = "";
		String proposedOutputFileName = "";
		
		// Only the part after the last dot is replaced: "site.scan.dat" becomes
		// "site.scan.prxdat". A name without a dot gets ".prxdat" appended.
		int ps = inputFileName.lastIndexOf(".");
		if (ps == -1) {
			proposedOutputFileName = inputFileName + ".prxdat";
		}
		else {
			proposedOutputFileName = inputFileName.substring(0, ps) + ".prxdat";
		}
		
		
		return (filePath + proposedOutputFileName);
		
	}	
	
	
	// main
	public static void main (String[] args) {
		
		if (ParseArgs.hasOption(args, "-h") || ParseArgs.hasOption(args, "-help") ||
			args.length == 0) 
		{
			// help message
			System.out.println();
			System.out.println("Help PageScannerSessionConverter");
			System.out.println("--------------------------------");
			System.out.println();
			System.out.println ("usage: java PageScannerSessionConverter <input-file> [<options>]");
			System.out.println();
			System.out.println ("options:");
			System.out.println("");
			System.out.println("-save <output-file>        ->> set the output-file name (default: same name as input-file, but with file extension \".prxdat\")");
			System.out.println("");
			System.out.println("-projectname <text>        ->> set the project name of the web session (default: no project name)");
			System.out.println("-author <text>             ->> set the author of the web session (default: no author)");
			System.out.println("-comment <text>            ->> add a comment to the web session (default: adopt comment from input-file)");
			System.out.println("");
			System.out.println("-thinktime <seconds>       ->> set the user's think time per web page (default: 3 seconds)");
			System.out.println("-thinkrandom <percent>     ->> set the randomization of the user's think time (default: 35 percent)");
			System.out.println("");
			System.out.println("-sortpages                 ->> sort the web pages by host, protocol, IP port, and file-path (default: no sort = scan order)");
			System.out.println("-nocache                   ->> disable to simulate the web browser cache (default: simulate enabled)");
			System.out.println("");
			System.out.println("-maxpages <number>         ->> set maximum number of converted web pages (default: unlimited)");
			System.out.println("-maxurls <number>          ->> set maximum number of converted url calls (default: unlimited)");
			System.out.println("-maxbytes <number>         ->> set maximum number of converted bytes (default: unlimited");
			System.out.println("");			
			System.out.println("-nostatistic               ->> suppress upon completion the conversion statistic");
			System.out.println("");			
			System.out.println("-h                         ->> display this help text");
			System.out.println("-help                      ->> display this help text");
			System.out.println("");
			System.out.println("----------------------------------------");
			System.out.println("");
			System.out.println("exit status:");
			System.out.println("");
			System.out.println(" " + PageScannerSessionConverter.STATUS_INTERNAL_ERROR + " = internal error");
			System.out.println(" " + PageScannerSessionConverter.STATUS_NOT_STARTED + " = convert not started");
			System.out.println("  " + PageScannerSessionConverter.STATUS_NORMAL_TERMINATED + " = convert normal terminated");
			System.out.println(" " + PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_WEBPAGES + " = convert terminated: max number of web pages exceeded");
			System.out.println(" " + PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_URLCALLS + " = convert terminated: max number of url calls exceeded");
			System.out.println(" " + PageScannerSessionConverter.STATUS_CONVERT_TERMINATED_MAX_BYTES + " = convert terminated: max number of bytes exceeded");
			System.out.println("");
			// Help and a call without arguments both exit with -1, the same code as
			// STATUS_NOT_STARTED.
			System.exit(-1);
		}
		
		
		try {
			
			String inputFileName = null;
			String outputFileName = null;
			String projectName = null;
			String description = null;
			String comment = null;
			int thinkTime = 3;
			int thinkRandom = 35;
			boolean sortPages = false;
			boolean noCache = false;
			int maxPages = -1;
			int maxUrls = -1;
			long maxBytes = -1;
			boolean noStatistic = false;
			
			
			// A. get parameters -------------------------------------------------------------------
			// get file name (is first argument)
			inputFileName = args[0];

			// get output file name
			if (ParseArgs.hasIgnoreCaseOption( args, "-save" ) || ParseArgs.hasIgnoreCaseOption( args, "-dump" )) {
				outputFileName = ParseArgs.getString( args, "-save" );
				if (outputFileName == null) {
					outputFileName = ParseArgs.getString( args, "-dump" );
				}				
				if (outputFileName != null) {
					// A value starting with "-" is not used as a file name; the name is then
					// proposed from the input file.
					if (outputFileName.startsWith("-")) {
						// is formal value
						outputFileName = null;
					}
				}
			}
			
			if (outputFileName == null) {
				// propose output file name based on input file name
				outputFileName = PageScannerSessionConverter.proposeOutputFileName(inputFileName);
			}
			
			// other parameters
			projectName = ParseArgs.getString( args, "-projectname" );
			if (projectName == null) {
				projectName = "";
			}
			
			// The -author value is kept in description and passed as the author argument.
			description = ParseArgs.getString( args, "-author" );
			if (description == null) {
				description = "";
			}
			
			comment = ParseArgs.getString( args, "-comment" );
			if (comment == null) {
				comment = "";
			}
			
			String secondsPerPageStr = ParseArgs.getString( args, "-thinktime" );
			if (secondsPerPageStr != null) {
				// A non-numeric value makes Integer.valueOf throw NumberFormatException, which
				// ends in the catch below with STATUS_INTERNAL_ERROR. A negative value is ignored
				// and keeps the default of 3.
				int value = Integer.valueOf( secondsPerPageStr );
				if (value >= 0) {
					thinkTime = value;
				}
			}
			
			String percentageStr = ParseArgs.getString( args, "-thinkrandom" );
			if (percentageStr != null) {
				int value = Integer.valueOf( percentageStr );
				// Percentages outside 0..100 are ignored and keep 35.
				if (value >= 0 && value <= 100) {
					thinkRandom = value;
				}
			}
			
			sortPages = ParseArgs.hasIgnoreCaseOption( args, "-sortpages" );
			
			noCache = ParseArgs.hasIgnoreCaseOption( args, "-nocache" );
			
			String maxPagesStr = ParseArgs.getString( args, "-maxpages" );
			if (maxPagesStr != null) {
				int value = Integer.valueOf( maxPagesStr );
				// Zero or negative keeps -1, which means unlimited.
				if (value > 0) {
					maxPages = value;
				}
			}
			
			String maxUrlsStr = ParseArgs.getString( args, "-maxurls" );
			if (maxUrlsStr != null) {
				int value = Integer.valueOf( maxUrlsStr );
				if (value > 0) {
					maxUrls = value;
				}
			}			
			
			String maxBytesStr = ParseArgs.getString( args, "-maxbytes" );
			if (maxBytesStr != null) {
				// Lowercased first, so "MB" and "Kb" work too. "k"/"kb" multiply by 1024, "m"/"mb"
				// by 1024*1024. Example: "5mb" gives 5,242,880 bytes and "10k" gives 10,240.
				maxBytesStr = maxBytesStr.toLowerCase();
				boolean bIsK = false;
				if (maxBytesStr.endsWith("k")) {
					bIsK = true;
					maxBytesStr = maxBytesStr.substring(0, maxBytesStr.length()-1);
				}
				if (maxBytesStr.endsWith("kb")) {
					bIsK = true;
					maxBytesStr = maxBytesStr.substring(0, maxBytesStr.length()-2);				
				}
				boolean bIsM = false;
				if (maxBytesStr.endsWith("m")) {
					bIsM = true;
					maxBytesStr = maxBytesStr.substring(0, maxBytesStr.length()-1);
				}				
				if (maxBytesStr.endsWith("mb")) {
					bIsM = true;
					maxBytesStr = maxBytesStr.substring(0, maxBytesStr.length()-2);
				}
				maxBytes = Long.valueOf( maxBytesStr );
				// Zero or negative means unlimited. The multiplier applies only to positive
				// values.
				if (maxBytes <= 0) {
					maxBytes = -1;
				}
				else {
					if (bIsK == true || bIsM == true) {
						maxBytes = maxBytes * 1024;
					}
					if (bIsM == true) {
						maxBytes = maxBytes * 1024;
					}					
				}
			}			
			
			noStatistic = ParseArgs.hasIgnoreCaseOption( args, "-nostatistic" );
			
			
			
			// B. load saved page scanner object from file -----------------------------------------
			HtmlPageScanner pageScanner = new HtmlPageScanner();
			pageScanner.readObjectFromFile( inputFileName, false );
			
			// An empty comment, whether given or absent, falls back to the comment stored in the
			// scan file.
			if (comment.length( ) == 0 && pageScanner.getComment( ) != null) {
				// use the comment of the scanner object
				comment = pageScanner.getComment( );
			}
			
			
			// C. convert web session
			PageScannerSessionConverter objPageScannerSessionConverter =
				new PageScannerSessionConverter( pageScanner, projectName, description, comment );
		
			objPageScannerSessionConverter.setThinkTime( thinkTime );
			objPageScannerSessionConverter.setThinkTimeRandomization( thinkRandom );
			if (sortPages) {
				objPageScannerSessionConverter.setSortWebPages( true );
			}
			if (noCache) {
				objPageScannerSessionConverter.setEnableBrowserCache( false );
			}
			objPageScannerSessionConverter.setMaxWebPages( maxPages );
			objPageScannerSessionConverter.setMaxUrlCalls( maxUrls );
			objPageScannerSessionConverter.setMaxBytes( maxBytes );
			
			// do the conversion
			objPageScannerSessionConverter.convert( );
			
			
			// D. save converted web session dump
			DataOutputStream objDataOutputStream = new DataOutputStream ( 
					new FileOutputStream (outputFileName) );
					
			objPageScannerSessionConverter.getProxyDataDump( ).writeObject( objDataOutputStream );
			
			objDataOutputStream.close( );
			
		
			// E. display job results
			if (noStatistic == false) {
				System.out.println();
				System.out.println("conversion statistic:");
				System.out.println("- converted web pages = " + objPageScannerSessionConverter.getConvertedWebPages( ));
				System.out.println("- converted url calls = " + objPageScannerSessionConverter.getConvertedUrlCalls( ));
				System.out.println("- converted bytes = " + objPageScannerSessionConverter.getConvertedBytes( ));
				System.out.println("- convert exit status = " + 
						PageScannerSessionConverter.convertStatusToString( objPageScannerSessionConverter.getConvertStatus( ) ));
				System.out.println("[end of list]");
			}
			
			System.out.println();
			System.out.println("web session saved to file:");
			System.out.println("- " + outputFileName);
			System.out.println("[end of list]");

			
			// The convert status becomes the exit code: 0 for a normal end, 11 to 13 when a limit
			// was reached.
			System.exit( objPageScannerSessionConverter.getConvertStatus( ) );
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any exception, including bad numbers and file errors, exits with -2.
			System.exit( PageScannerSessionConverter.STATUS_INTERNAL_ERROR );
			
		}
		
	}	
	
	
	
}
