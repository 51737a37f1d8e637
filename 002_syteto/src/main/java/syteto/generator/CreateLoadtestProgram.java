/*
 * Generates the Java source of a standalone multi-threaded load test program from a recorded list
 * of HTTP requests and page breaks, and writes it through a PrintWriter. The constructor and
 * setters store the options (authentication, proxy, HTTP version, code model, content test) in
 * fields, and write() then makes one pass over the display list. That pass may first add
 * credential input-file vars to the var handlers, then emits the class header, execute() with one
 * block per request, helper methods, run(), endOfRun(), main() and screenshot data, in that fixed
 * order. With the large code model, request code is buffered per page, cut at a marker string and
 * re-emitted as executePage_ methods. An InnerLoopStack created in write() tracks open inner loops
 * so that their closing braces land after the right request, and parameter values too long to
 * embed are collected in an external parameter file.
 */
package syteto.generator;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.PageBreakActionHandler;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.proxysniffer.ProxySnifferVarAssignerLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestAmfDataById;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextLinePattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestFileTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeader;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestHeaderTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestXml;
import syteto.proxysniffer.ProxySnifferVarExtractorAmfDataByTreeKey;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorFormAction;
import syteto.proxysniffer.ProxySnifferVarExtractorFormItem;
import syteto.proxysniffer.ProxySnifferVarExtractorFormTarget;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarExtractorJsessionId;
import syteto.proxysniffer.ProxySnifferVarExtractorLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarExtractorRedirectionPattern;
import syteto.proxysniffer.ProxySnifferVarExtractorResponseHeader;
import syteto.proxysniffer.ProxySnifferVarExtractorTextLinePattern;
import syteto.proxysniffer.ProxySnifferVarExtractorUniqueHyperlink;
import syteto.proxysniffer.ProxySnifferVarExtractorUrlRedirection;
import syteto.proxysniffer.ProxySnifferVarExtractorXml;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarHandlerDupScopeException;
import syteto.proxysniffer.ProxySnifferVarHandlerInvNameException;
import syteto.proxysniffer.ProxySnifferVarHandlerKeywordException;
import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.proxysniffer.ProxySnifferVarSourceUserInputField;
import syteto.utils.Base64Encoder;
import syteto.utils.ExternalParamFile;
import syteto.utils.HtmlHeaderCookieExtractor;
import syteto.utils.Lib;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.TextLineTokenExtractorItem;
import syteto.utils.UserInputField;
import syteto.utils.ZoneTime;
import syteto.webadmininterface.DisplayListCache;
import syteto.webadmininterface.DisplayListCacheItem;
import syteto.webadmininterface.WebAdminHashtable;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance holds the options for one generated program; innerLoopStack is rebuilt by each
 * write() call, while pageBreakScreenshotImageVector and externalParamFile are only appended to by
 * the code in this class.
 */
public class CreateLoadtestProgram
{
	public static final int SELF_REFERENCE_CLASS_COUNT = 9;
	/**
	 * Names of the per-user credential input files; the add...InputFileToVarHandler helpers look
	 * for and create text file var sources under these same names, matched ignoring case.
	 */
	public static final String BASIC_AUTH_INPUT_FILE = "basicauth.txt";
	public static final String DIGEST_AUTH_INPUT_FILE = "digestauth.txt";
	public static final String NTLM_AUTH_INPUT_FILE = "ntlmauth.txt";
	public static final String PKCS12_AUTH_INPUT_FILE = "pkcs12auth.txt";

	/**
	 * Values for contentTestAlgorithm. writeHttpRequest maps HEURISTIC to the test settings
	 * recorded with each request, SIZE to a +/-5% size check against the recorded length, and NONE
	 * to no content check; any other value makes writeHttpRequest throw IOException and so aborts
	 * write().
	 */
	public static final int CONTENT_TEST_HEURISTIC = 0;
	public static final int CONTENT_TEST_SIZE = 1;
	public static final int CONTENT_TEST_NONE = 2;

	/**
	 * Digest option values: SINGLE embeds one username and password as static fields of the
	 * generated class, MULTIPLE makes write() add digestauth.txt so that every user reads its own
	 * credentials.
	 */
	public static final int ADD_SINGLE_DIGEST_AUTH = 1;
	public static final int ADD_MULTIPLE_DIGEST_AUTH = 2;

	/**
	 * NTLM option values: SINGLE embeds one NtlmConfig as a static field, MULTIPLE makes write()
	 * add ntlmauth.txt and the generated execute() build a new NtlmConfig per loop from its three
	 * vars.
	 */
	public static final int ADD_SINGLE_NTLM_AUTH = 1;
	public static final int ADD_MULTIPLE_NTLM_AUTH = 2;

	public static final int ADD_PKCS12_CERT = 1;
	public static final int ADD_PKCS12_OPTION = 2;

	/**
	 * SMALL writes every request straight into execute(); LARGE moves requests into executePage_
	 * methods, so loop and inner-loop vars become instance fields instead of locals of execute().
	 */
	public static final int CODE_STRUCTURE_MODEL_SMALL = 1;
	public static final int CODE_STRUCTURE_MODEL_LARGE = 2;

	/**
	 * Limit for a CGI parameter value written inline; writeHttpRequest compares against the same
	 * value 16384 as a literal, and longer values are stored in externalParamFile and read back by
	 * the generated program at run time.
	 */
	public static final int MAX_EMBEDDED_PARAM_LENGTH = 16384;

	/**
	 * Collects the over-long parameter values during write(); writeClassStart gives it the file
	 * name, and writeMain emits code to read the file only when at least one value was stored.
	 */
	private ExternalParamFile externalParamFile = new ExternalParamFile();

	/**
	 * Marker printed after every request in the large code model; splitUrlsInCode searches for the
	 * identical literal text to cut a page buffer into one piece per request, so the two must stay
	 * equal.
	 */
	private static final String SUBPAGE_END_OF_URL_TOKEN = "\r\n// {#$!+&*&+!$#}";

	/**
	 * Base name of the generated class: it becomes the class and constructor name, the thread
	 * array type and the prefix of the result, log and external parameter file names.
	 */
	private String strippedFileName = null;
	/**
	 * When null, no proxy fields, no setProxy calls and no proxy warnings are generated.
	 */
	private NextProxyConfig nextProxyConfig = null;
	private int contentTestAlgorithm = 0;
 	/**
 	 * Written unchanged into prxCharEncoding, which the generated program passes to
 	 * setCharEncoding, input file readers and plug-in contexts.
 	 */
 	private int charEncoding = 1;
 	/**
 	 * Only the value 1 selects HTTP 1.1 in the generated code; every other value produces "1.0"
 	 * and forces "Connection: close" on every request.
 	 */
 	private int httpProtocolVersion = 0;
	/**
	 * Has an effect only when httpProtocolVersion is 1; it chooses between a Keep-Alive and a
	 * close Connection header.
	 */
	private boolean allowKeepAlive = true;
	/**
	 * When true the recorded Referer header is dropped from every generated request header.
	 */
	private boolean stripReferer = true;
 	private boolean acceptAll = true;
 	/**
 	 * Makes write() add basicauth.txt and makes the generated requests send a per-user Basic
 	 * Authorization header instead of the recorded one.
 	 */
 	private boolean useBasicAuthFile = false;
 	private boolean addDigestSupport = false;
 	/**
 	 * Consulted only while addDigestSupport is true; the username and password fields below are
 	 * filled only for the single option.
 	 */
 	private int digestSupportOption = ADD_SINGLE_DIGEST_AUTH;
 	private String digestUsername = null;
 	private String digestPassword = null;
 	/**
 	 * A non-null value turns NTLM on: imports, an embedded or per-user config, and a
 	 * setNtlmAuthentication call per request.
 	 */
 	private NtlmConfig ntlmConfig = null;
 	private int ntlmOption = ADD_SINGLE_NTLM_AUTH;
	/**
	 * Encoded PKCS#12 certificate that is embedded as a static string literal and loaded once in
	 * the generated main(); null means none is embedded.
	 */
	private String pkcs12String = null;
	/**
	 * Per-user certificates read from pkcs12certs.zip; write() adds pkcs12auth.txt when true and
	 * removes it when false.
	 */
	private boolean pkcs12Option = false;
 	private int codeStructureModel = CODE_STRUCTURE_MODEL_SMALL;
	private String testDescription = "";
 	/**
 	 * Reset to true at the start of write() and cleared when a var has a session id extractor;
 	 * while true, ";jsessionid=..." is cut from every recorded request path.
 	 */
 	private boolean stripJ2EEsessionId = true;
	/**
	 * Rewrite parameter name and var name of the first var with a session id extractor;
	 * writeHttpRequest uses them to replace the recorded session id with that var.
	 */
	private String urlRewriteParameterName = null;
 	private String urlRewriteVarName = null;
 	/**
 	 * Set from the display list in write(); adds the AMF import and the AMF scratch fields to the
 	 * generated class.
 	 */
 	private boolean containsAmfData = false;
 	/**
 	 * Tracks inner loops opened at page breaks so that their closing code is written after the
 	 * record where each loop ends; it also supplies indentation and unique var names.
 	 */
 	private InnerLoopStack innerLoopStack = null;
 	/**
 	 * ScreenshotImageElement entries added by writeRecordPageBreak and written as static data by
 	 * writePageBreakScreenshots at the end of the class.
 	 */
 	private Vector pageBreakScreenshotImageVector = new Vector();

	/**
	 * Keeps only the text before the first '.', so "MyTest.java" gives "MyTest"; StringTokenizer
	 * skips leading dots, and an empty or all-dot name makes nextToken throw
	 * NoSuchElementException.
	 */
	public CreateLoadtestProgram(NextProxyConfig nextProxyConfig, int contentTestAlgorithm, String strippedFileName)
	{
		StringTokenizer tk = new StringTokenizer(strippedFileName, ".");
		this.strippedFileName = tk.nextToken();
		this.nextProxyConfig = nextProxyConfig;
		this.contentTestAlgorithm = contentTestAlgorithm;
	}
	
	public void setCharEncoding(int charEncoding)
	{
		this.charEncoding = charEncoding;
	}

	public void setHttpProtocolVersion(int httpProtocolVersion)
	{
		this.httpProtocolVersion = httpProtocolVersion;
	}

	/**
	 * Effective only together with HTTP 1.1 chosen through setHttpProtocolVersion(1).
	 */
	public void allowKeepAlive(boolean allowKeepAlive)
	{
		this.allowKeepAlive = allowKeepAlive;
	}

	public void stripReferer(boolean stripReferer)
	{
		this.stripReferer = stripReferer;
	}

	public void acceptAll(boolean acceptAll)
	{
		this.acceptAll = acceptAll;
	}

	/**
	 * There is no counterpart to switch the basic auth file off again on this instance.
	 */
	public void useBasicAuthFile()
	{
		this.useBasicAuthFile = true;
	}

	
	/**
	 * With ADD_SINGLE_DIGEST_AUTH the credentials are copied and later embedded as static fields,
	 * so a null username or password there throws NullPointerException; with
	 * ADD_MULTIPLE_DIGEST_AUTH they are ignored and the generated code reads them from
	 * digestauth.txt.
	 */
	public void setDigestAuthentication(int digestSupportOption, String username, String password)
	{
		this.addDigestSupport = true;
		this.digestSupportOption = digestSupportOption;
		if (digestSupportOption == ADD_SINGLE_DIGEST_AUTH)
		{
			this.digestUsername = new String(username);
			this.digestPassword = new String(password);
		}
			
	}

	/**
	 * Passing a non-null config enables NTLM for the whole program; ntlmOption picks embedded
	 * (single) or per-user file (multiple) credentials.
	 */
	public void setNtlmAuthentication(NtlmConfig ntlmConfig, int ntlmOption)
	{
		this.ntlmConfig = ntlmConfig;
		this.ntlmOption = ntlmOption;
	}

	/**
	 * The string is printed as it is between quotes into the generated class and turned into a
	 * PKCS12Container by the generated main().
	 */
	public void embedPKCS12certificate(String pkcs12String)
	{
		this.pkcs12String = pkcs12String;
	}

	/**
	 * Once set, write() keeps pkcs12auth.txt in the var handlers and the generated execute() loads
	 * a certificate per loop from the zip file.
	 */
	public void addPKCS12option()
	{
		this.pkcs12Option = true;
	}
	
	/**
	 * Values other than the two model constants are ignored, keeping the previous model.
	 */
	public void setCodeStructureModel(int codeStructureModel)
	{
		if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL ||
			codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
				this.codeStructureModel = codeStructureModel;
	}
	
	/**
	 * A null description leaves the previous text, which starts as an empty string and then
	 * produces testDescription = "".
	 */
	public void setTestDescription(String description)
	{
		if (description != null)
			this.testDescription = new String(description);
	}

	/**
	 * Meaningful after write(), which fills it with over-long parameter values and sets its file
	 * name; the caller can then store the file next to the generated class.
	 */
	public ExternalParamFile getExternalParamFile()
	{
		return externalParamFile;
	}

	/**
	 * Drives the whole generation. Optional var handler changes come first because writeClassStart
	 * and writeExecuteStart read the vars they add; the request records are then visited in
	 * display order, and the remaining methods and main() follow once the page and request counts
	 * are known.
	 */
	public void write(DisplayListCache displayListCache, ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler proxySnifferVarSourceHandler, ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter writer)
		throws IOException
	{
		// check for J2EE session id usage
		stripJ2EEsessionId = true;
		// The first var with a type 50 extractor (cast to a session id extractor) switches
		// writeHttpRequest from stripping the session id to rewriting it with that var; the break
		// means later such vars are ignored.
		ProxySnifferVar[] varArray = proxySnifferVarHandler.getVars();
		for (int j=0; j < varArray.length; j++)
		{
			ProxySnifferVarExtractorDataInstance[] extractorDataInstance = varArray[j].getVarExtractors(50);
			if (extractorDataInstance.length > 0)
			{
				stripJ2EEsessionId = false;
				urlRewriteParameterName = ((ProxySnifferVarExtractorJsessionId) extractorDataInstance[0]).getRewriteParamName();
				urlRewriteVarName = varArray[j].getName();
				break;
			}
		}

		// set AMF data flag
		containsAmfData = displayListCache.containsAmfData();

		// add authentication method input files
		if (useBasicAuthFile)
			addBasicAuthInputFileToVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
		// Multiple-user digest credentials need digestauth.txt and its two vars before the class
		// header is written, since the header and execute() refer to digestAuthUsername and
		// digestAuthPassword.
		if (addDigestSupport && digestSupportOption == ADD_MULTIPLE_DIGEST_AUTH)
			addDigestInputFileToVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
		// Per-user NTLM needs ntlmauth.txt and the vars ntlmDomain, ntlmUsername and ntlmPassword,
		// which the generated execute() passes to a new NtlmConfig.
		if (ntlmConfig != null && ntlmOption == ADD_MULTIPLE_NTLM_AUTH)
			addNtlmInputFileToVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
		
		// if cmd is null no additional command needs to be added
		if (proxyAdminNetCmd != null)
		{
			// add pkcs12 certificate param file if necessary
			if (pkcs12Option)
			{
				// With the option off, an earlier pkcs12auth.txt source and its two vars are
				// removed so that the generated program no longer declares or reads them.
				addPkcs12InputFileToVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
			}
			else
			{
				// remove pkcs12 certificate param file
				removePkcs12InputFileFromVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
			}
		}
		
		// write class start
		writeClassStart(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);

		// write http transmission methods
		writeExecuteStart(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);
		// recordCount counts only records with both request and response, and becomes
		// MAX_THREAD_STEPS in main(); pageBreakCount numbers real pages from 1, page 0 being the
		// virtual page before the first break.
		DisplayListCacheItem[] displayListCacheItem = displayListCache.getItemList();
		int recordCount = 0;
		int pageBreakCount = 0;
		// Built from the whole cache so that it can find for every inner loop the record where it
		// ends.
		innerLoopStack = new InnerLoopStack(displayListCache);
		
		// Large model state: the Vector receives one code String per page (index 0 is the virtual
		// page 0), and swPage/pwPage collect the page currently being written.
		Vector codeStructureModelLargeBuffer = null;
		StringWriter swPage = null;
		PrintWriter pwPage = null;
		String endInnerLoop = "";
		// The large model puts requests before the first real page break into executePage_0, so
		// execute() gets its call first and the page 0 buffer starts with its heading comment.
		if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
		{
			codeStructureModelLargeBuffer = new Vector();
			swPage = new StringWriter();
			pwPage = new PrintWriter(swPage);
			writeVirtualFirstPageBreak(writer, pageBreakCount);
			writeRecordPageBreakMethodComment(pwPage, pageBreakCount, null);
		}
		
		for (int k=0; k < displayListCacheItem.length; k++)
		{
			ProxyDataRecord proxyDataRecord = displayListCacheItem[k].getProxyDataRecord();
			int displayRecordCount = displayListCacheItem[k].getDisplayIndex();
			// Position in the full list including page breaks; it becomes localId, the 4-digit
			// suffix of the generated locals, and the testNumber of page break markers.
			int proxyDataRecordCount = k;
			switch (proxyDataRecord.getDataType())
			{
				case ProxyDataRecord.DATA_TYPE_HTTP_DATA:
					// Records lacking either a request or a response produce no code and are not
					// counted.
					if (proxyDataRecord.hasHttpRequest() &&
						proxyDataRecord.hasHttpResponse())
					{
						if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL)
							writeHttpRequest(writer, displayRecordCount, proxyDataRecordCount, proxyDataRecord, 
								contentTestAlgorithm, proxySnifferVarSourceHandler,
								proxySnifferVarHandler, codeStructureModel);
						// In the large model the request goes into the page buffer and is followed
						// by the marker, so writeLargeMethods can later split the page into one
						// piece per request.
						if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
						{
							writeHttpRequest(pwPage, displayRecordCount, proxyDataRecordCount, proxyDataRecord, 
								contentTestAlgorithm, proxySnifferVarSourceHandler,
								proxySnifferVarHandler, codeStructureModel);
							pwPage.print(SUBPAGE_END_OF_URL_TOKEN);
						}
						
						// even with large code structure model: 
						// urls are in page break segments, therefore the following calls adds entries at the correct index
						endInnerLoop = markRecordEndOfInnerLoop(proxyDataRecord, pageBreakCount);

						// with small code structure model: the url pairs are in method execute 
						// and will be written immediately
						if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL && endInnerLoop.length() > 0)
						{
							writer.print(endInnerLoop);
							endInnerLoop = "";
						}
							
						// Counted after the request is written, so the count equals the number of
						// generated request blocks.
						recordCount++;
					}
					break;
				case ProxyDataRecord.DATA_TYPE_PAGE_BREAK:
					HttpPageBreak httpPageBreak = proxyDataRecord.getHttpPageBreak();
					// Incremented before anything is written, so the first real page break is page
					// 1.
					pageBreakCount++;
					
					// write a pending end of the preceding inner loop
					if (endInnerLoop.length() > 0)
					{
						// A loop that ended at the last request of the previous page is closed
						// before the next page's loops and page break code are written.
						writer.print(endInnerLoop);
						endInnerLoop = "";
					}
					
					// Inner loops that start at this page break are opened before the setPageBreak
					// call, so the page break, its think time and its requests all fall inside the
					// loop body.
					writeRecordStartOfInnerLoop(displayListCache, proxySnifferVarSourceHandler, proxySnifferVarHandler, writer, proxyDataRecord.getId(), httpPageBreak, pageBreakCount);
					// Number of HTTP records up to the next page break; writeRecordPageBreak
					// derives from it how many executePage_ calls the page needs.
					int urlCount = countUrlsOfPage(displayListCacheItem, k);
					writeRecordPageBreak(writer, proxyDataRecordCount, pageBreakCount, httpPageBreak, urlCount);
					// A loop may also end at the page break record itself; its closing code waits
					// in endInnerLoop like any other.
					endInnerLoop = markRecordEndOfInnerLoop(proxyDataRecord, pageBreakCount);
					if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
					{
						pwPage.close();
						// The finished page buffer is stored and a new one begins with the heading
						// of the page just opened; three page breaks therefore yield four stored
						// buffers, pages 0 to 3.
						codeStructureModelLargeBuffer.addElement(new String(swPage.toString()));
						swPage = new StringWriter();
						pwPage = new PrintWriter(swPage);
						writeRecordPageBreakMethodComment(pwPage, pageBreakCount, httpPageBreak);
					}
					break;
			}
		}

		// store the buffer of the last page
		if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
		{
			// The last page has no following page break to flush it, so its buffer is stored here.
			pwPage.close();
			codeStructureModelLargeBuffer.addElement(new String(swPage.toString()));		
		}
		// Closes loops that end at the very last record, before execute() is finished.
		if (endInnerLoop.length() > 0)
		{
			writer.print(endInnerLoop);
			endInnerLoop = "";
		}

		// end of execute
		writeExecuteEnd(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);
		// endOfExecuteLoop is written after execute() because both the success path and every
		// failure return of execute() call it.
		writeEndOfExecuteLoop(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);

		if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
		{
			// Page methods are written after execute() and endOfExecuteLoop, as further members of
			// the same class.
			writeLargeMethods(writer, codeStructureModelLargeBuffer);
		}
		
		// write thread step method
		writeThreadStepMethod(writer);

		// write run method
		writeRun(proxySnifferVarHandler, writer);

		// write end of run method
		writeEndOfRun(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);

		// write main
		writeMain(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer, pageBreakCount, recordCount, innerLoopStack.getStatistic());

		// write page break screenshots
		writePageBreakScreenshots(writer);
		
		// write end of class
		writeClassEnd(writer);
		
		// do not forget to put external param file into the web admin interface hashtable
		WebAdminHashtable.setAttribute("createLoadtesteExternalParamFile", externalParamFile);

		// flush writer
		writer.flush();
	}
	
	/**
	 * Counts HTTP data records after a page break up to the next break or the list end; for items
	 * [break, req, req, break, req] and pageBreakIndex 0 the result is 2.
	 */
	int countUrlsOfPage(DisplayListCacheItem[] displayListCacheItem, int pageBreakIndex)
	{
		int count = 0;
		for (int i=pageBreakIndex + 1; i < displayListCacheItem.length; i++)
		{
			ProxyDataRecord proxyDataRecord = displayListCacheItem[i].getProxyDataRecord();
			
			// only count requests until next page break
			if (proxyDataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
				break;
			// Other record types between page breaks are passed over without counting.
			if (proxyDataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA)
				count++;
		}
		return count;
	}

  /**
   * Create head of declarations.
   */
  private void writeClassStart (ProxySnifferVarSourceHandler sourceHandler, ProxySnifferVarHandler varHandler, PrintWriter writer) throws IOException
  {
    // Writes the file header, imports, class declaration, every static and instance field and the
    // constructor of the generated class; the options and the var handlers decide which optional
    // parts appear.
    writer.println ();
    writer.println ("// *********************************************************************************************");
    writer.println ("//");
    writer.println ("// Automatically Generated Load Test Program");
    writer.println ("// -----------------------------------------");
    writer.println ("//");
    // The source file name and code model shown here match the class name written below.
    writer.println ("// Source: " + strippedFileName + ".java  (" + codeStructureModelToString (codeStructureModel) + " code model)");
    writer.println ("// Date  : " + ZoneTime.dateToShortString (false) + " " + ZoneTime.getDefaultTimeZone ());
    writer.println ("// Author: Proxy Sniffer V4.1-C / automatically generated");
    writer.println ("//");
    writer.println ("// Adapted by : ...add your name here!");
    writer.println ("// Applied for: ...add your application/target system!");
    writer.println ("// Revision   : ...add your own revision!");
    writer.println ("// Adjustment : Copyright by ... add your company!");
    writer.println ("//");
    writer.println ("// Procedure Copyright by Sample Engineering Corp. - All Rights Reserved");
    writer.println ("// http://www.vendor.example");
    writer.println ("// *********************************************************************************************");
    writer.println ("");
    writer.println ("");
    writer.println ("import java.io.*;");
    writer.println ("import java.util.*;");
    // The AMF request import is added only for recordings with AMF data, matching the
    // amfRequestData fields declared further down.
    if (containsAmfData)
    {
      writer.println ("import syteto.utils.AmfRequestData;");
    }
    writer.println ("import syteto.utils.AmfResponseData;");
    writer.println ("import syteto.utils.Base64Encoder;");
    writer.println ("import syteto.utils.Lib;");
    writer.println ("import syteto.utils.Cookie;");
    writer.println ("import syteto.utils.CookieHandler;");
    writer.println ("import syteto.utils.DigestAuthContext;");
    writer.println ("import syteto.utils.HtmlHeaderCookieExtractor;");
    writer.println ("import syteto.utils.HttpLoadTest;");
    writer.println ("import syteto.utils.HttpTestURL;");
    writer.println ("import syteto.utils.NextProxyConfig;");
    writer.println ("import syteto.utils.HttpSocketPool;");
    writer.println ("import syteto.utils.HtmlContentParser;");
    writer.println ("import syteto.utils.AbstractInputFileReader;");
    writer.println ("import syteto.utils.VarInputFileReader;");
    writer.println ("import syteto.utils.VarRandomInputFileReader;");
    writer.println ("import syteto.utils.ExternalParamFile;");
    writer.println ("import syteto.utils.UserInputField;");
    writer.println ("import syteto.utils.ParseArgs;");
    writer.println ("import syteto.utils.ParseUrl;");
    writer.println ("import syteto.utils.ZoneTime;");
    writer.println ("import syteto.utils.PerformanceData;");
    writer.println ("import syteto.utils.PerformanceDataTickExtension;");
    writer.println ("import syteto.utils.ScreenshotImage;");
    writer.println ("import syteto.utils.TextLineTokenExtractor;");
    writer.println ("import syteto.utils.TextLineTokenExtractorItem;");
    writer.println ("import syteto.utils.ThreadStepInterface;");
    writer.println ("import syteto.utils.SSLInit;");
    writer.println ("import syteto.utils.SSLSessionCacheStatistic;");
    writer.println ("import syteto.utils.GenericPluginInterface;");
    writer.println ("import syteto.utils.LoadtestPluginContext;");
    writer.println ("import syteto.utils.XmlContentParser;");

    // Imports that depend on the authentication options; NtlmConfig is needed for both the
    // embedded and the per-user NTLM variants.
    if (ntlmConfig != null)
    {
      writer.println ("import syteto.utils.NtlmConfig;");
    }
    if (pkcs12String != null)
    {
      writer.println ("import syteto.proxysniffer.PKCS12Container;");
    }
    // When both pkcs12String and pkcs12Option are set, PKCS12Container is imported twice; Java
    // accepts duplicate single-type imports of the same class.
    if (pkcs12Option)
    {
      writer.println ("import syteto.utils.VarInputFileZipTable;");
      writer.println ("import syteto.proxysniffer.PKCS12Container;");
      writer.println ("import syteto.proxysniffer.PKCS12ContainerItem;");
    }

    writer.println ("");
    writer.println ("");
    writer.println ("/**");
    writer.println (" * Automatically generated load test program.");
    writer.println (" */");
    // A public class must carry the name of its source file, so strippedFileName is both the class
    // name and the file name from the header.
    writer.println ("public class " + strippedFileName + " extends HttpLoadTest implements Runnable, ThreadStepInterface");
    writer.println ("{");
    writer.println ("\tpublic static final String prxVersion = \"V4.1-C\";");
    writer.println ("\tpublic static final String prxCodeModel = \"" + codeStructureModelToString (codeStructureModel) + "\";");
    // The trailing comment maps the numeric encoding codes written here.
    writer.println ("\tpublic static final int    prxCharEncoding = " + charEncoding + ";                         // 1 = OS Default, 2 = ISO-8859-1, 3 = UTF-8");

    // Lines are split on CR and LF and trimmed; "a\r\n\r\nb" gives ["a","b"] and the emitted
    // constant is "a\r\n" + "b".
    String[] testDescriptionArray = getTestDescriptionArray (testDescription);
    writer.print ("\tpublic static final String testDescription = ");
    // Zero lines give an empty literal, one line a single literal, and more lines a concatenation
    // in which every line but the last ends with "\r\n".
    switch (testDescriptionArray.length)
    {
    case 0:
      writer.println ("\"\";");
      break;
    case 1:
      writer.println ("\"" + StringToJava.convert (testDescriptionArray[0]) + "\";");
      break;
    default:
      writer.println ("\"" + StringToJava.convert (testDescriptionArray[0]) + "\\r\\n\" +");
      // Middle lines are aligned under the first literal; the last line is written separately
      // because it ends with ';' instead of '+'.
      for (int i = 1; i < testDescriptionArray.length - 1; i++)
      {
        writer.println ("\t                                             \"" + StringToJava.convert (testDescriptionArray[i]) + "\\r\\n\" +");
      }
      writer.println ("\t                                             \"" + StringToJava.convert (testDescriptionArray[testDescriptionArray.length - 1]) + "\";");
      break;
    }

    // user input fields
    ProxySnifferVarSourceDataInstance[] userInputSources = sourceHandler.getVarSources (3);
    // Sources of type 3, which are cast to user input fields; each becomes a static final string
    // with its object-string form, which main() later turns back into a UserInputField to read the
    // value.
    if (userInputSources.length > 0)
    {
      writer.println ("");
      for (int i = 0; i < userInputSources.length; i++)
      {
        ProxySnifferVarSourceUserInputField field = (ProxySnifferVarSourceUserInputField) userInputSources[i];
        UserInputField userInputField = new UserInputField (field.getVarName (), field.getVarLabelText (), field.getDefaultValue ());
        // main() refers to these constants as USER_INPUT_FIELD_ followed by the var name.
        writer.println ("\tpublic static final String " + userInputField.getMarkedVarName () + " = \"" +
          userInputField.writeToObjectString () + "\";" + "\t\t// internal object-string representation of user input field '" + userInputField.getVarName () + "'");
      }
    }
    writer.println ("");

    // Proxy settings become static fields so that the single nextProxyConfig object can be built
    // once as a static initializer.
    if (nextProxyConfig != null)
    {
      writer.println ("\tprivate static boolean proxyEnabled = true;                             // if false: do no use a proxy server");
      writer.println ("\tprivate static boolean proxyCacheDisabled = " + nextProxyConfig.isDisabledHttpProxyCache () + ";");
      writer.println ("\tprivate static String  proxyHttpHost = \"" + nextProxyConfig.getHttpHost () + "\";");
      writer.println ("\tprivate static int     proxyHttpPort = " + nextProxyConfig.getHttpPort () + ";");
      writer.println ("\tprivate static String  proxyHttpsHost = \"" + nextProxyConfig.getHttpsHost () + "\";");
      writer.println ("\tprivate static int     proxyHttpsPort = " + nextProxyConfig.getHttpsPort () + ";");
      writer.println ("\tprivate static String  noProxyFor = \"" + nextProxyConfig.getNoNextProxy () + "\";");

      // Credentials take the form "user:password"; a missing password leaves "user:".
      String proxyCredentials = "";
      if (nextProxyConfig.getAuthUsername () != null) {
        proxyCredentials = nextProxyConfig.getAuthUsername () + ":";
        if (nextProxyConfig.getAuthPassword () != null) {
          proxyCredentials = proxyCredentials + nextProxyConfig.getAuthPassword ();
        }
      }
      // Length above 1 means a username was present: "a:" (length 2) is Base64 encoded, while an
      // empty username gives ":" and leads to a null authorization.
      if (proxyCredentials.length () > 1)
      {
        writer.println ("\tprivate static String  proxyAuthorization = \"" + Base64Encoder.encode (proxyCredentials) + "\";");
      }
      else
      {
        writer.println ("\tprivate static String  proxyAuthorization = null;");
      }
      writer.println ("\tprivate static NextProxyConfig nextProxyConfig = new NextProxyConfig(proxyEnabled, proxyCacheDisabled, proxyHttpHost, proxyHttpPort, proxyHttpsHost, proxyHttpsPort, proxyAuthorization, noProxyFor);");
      writer.println ("\t");
    }


    // Only the single digest option embeds credentials; with the multiple option the same names
    // are input file vars filled per user.
    if (addDigestSupport)
    {
      if (digestSupportOption == ADD_SINGLE_DIGEST_AUTH)
      {
        writer.println ("\t// --- embedded digest authentication ---");
        // convertFull escapes the credentials so that any character survives inside the Java
        // string literal.
        writer.println ("\tprivate static String digestAuthUsername = \"" + StringToJava.convertFull (digestUsername) + "\";");
        writer.println ("\tprivate static String digestAuthPassword = \"" + StringToJava.convertFull (digestPassword) + "\";");
        writer.println ("\t");
      }
    }

    // Only the single NTLM option embeds a config object; the multiple option declares a per-user
    // field further down instead.
    if (ntlmConfig != null)
    {
      if (ntlmOption == ADD_SINGLE_NTLM_AUTH)
      {
        writer.println ("\t// --- embedded NTLM authentication ---");
        // The protocol value is printed as a number; domain and username are inserted as they are,
        // the password passes through StringToJava.convert.
        writer.println ("\tprivate static NtlmConfig ntlmConfig = new NtlmConfig(" +
          ntlmConfig.getProtocol () + ", \"" + ntlmConfig.getDomain () + "\", \"" +
          ntlmConfig.getUsername () + "\", \"" + StringToJava.convert (ntlmConfig.getPassword ()) + "\", true);");
        writer.println ("\t");
      }
    }

    // The container field stays null until the generated main() builds it from pkcs12String.
    if (pkcs12String != null)
    {
      writer.println ("\t// --- embedded PKCS#12 certificate ---");
      writer.println ("\tprivate static String pkcs12String = \"" + pkcs12String + "\";");
      writer.println ("\tprivate static PKCS12Container pkcs12Container = null;");
      writer.println ("\t");
    }

    writer.println ("\tprivate static int maxTestDuration = -1;                                // planned load test duration in seconds, see main argument \"-d\"");
    writer.println ("\tprivate static long testDurationStart = -1;                             // internal, real start time (milliseconds since January 1, 1970 UTC)");
    writer.println ("\t");
    writer.println ("\tprivate static String defaultTimeZone = \"" + ZoneTime.getDefaultTimeZone () + "\";                          // use main argument -tz <timezone> to alter");
    writer.println ("\tprivate static char defaultNumberGroupingSeparator = '" + CharToJava.convert (ProxySnifferSettings.defaultNumberGroupingSeparator) + "';             " +
      CharToJava.getFillingSpaces (ProxySnifferSettings.defaultNumberGroupingSeparator, 2) + " // use main argument -dgs a|c to alter");
    writer.println ("\tprivate static String sslProtocolVersion = \"all\";                       // applied ssl protocol version: \"all\" = v2/v3/tls,  use main argument -ssl to set a fixed protocol version");
    writer.println ("\tprivate static boolean sslcreset = false;                               // true = reset ssl cache per loop, see main argument \"-sslcreset\"");
    writer.println ("\tprivate static boolean sslcmode = false;                                // support of deficient ssl servers, use main argument -sslcmode for enabling");
    // Pads with spaces so the trailing comment starts in a fixed column; names of 36 or more
    // characters get no padding.
    writer.print   ("\tprivate static " + strippedFileName + "[] fLoadTest = null;"); for (int i = 36; i > strippedFileName.length (); i--) { writer.print (" "); } writer.println (" // load test threads (concurrent users), see main argument \"-u\"");
    writer.println ("\tprivate static int loopErrorDelay = 1;                                  // error delay (in seconds) if a loop of a virtual user has failed");
    writer.println ("\tprivate static final String THREAD_NAME = \"T000000\";                    // internal");
    writer.println ("\tprivate static boolean[] threadDone = null;                             // internal");
    writer.println ("\tprivate static Integer dumpLock = new Integer(0);                       // internal");
    writer.println ("\tprivate static Integer inputFileLock = new Integer(0);                  // internal");
    writer.println ("\tprivate volatile int threadStep = ThreadStepInterface.THREAD_NO_STEP;   // internal");
    writer.println ("\tprivate String localIpAddress = null;                                   // internal");
    writer.println ("\tprivate static long downlinkBandwidth = 0;                              // max. downlink bandwidth per user. 0 = unlimited. use main argument -downlink <kbps> to alter");
    writer.println ("\tprivate static long uplinkBandwidth = 0;                                // max. uplink bandwidth per user. 0 = unlimited. use main argument -uplink <kbps> to alter");
    writer.println ("\t");
    writer.println ("\tprivate static boolean debugLoops = false;                    // true if main argument \"-dl\" is set");
    writer.println ("\tprivate static boolean debugHttp = false;                     // true if main argument \"-dh\" is set");
    writer.println ("\tprivate static boolean debugContent = false;                  // true if main argument \"-dc\" is set");
    writer.println ("\tprivate static boolean debugCookies = false;                  // true if main argument \"-dC\" is set");
    writer.println ("\tprivate static boolean debugKeepAlive = false;                // true if main argument \"-dK\" is set");
    writer.println ("\tprivate static boolean debugSsl = false;                      // true if main argument \"-dssl\" is set");
    writer.println ("\tprivate static String resultFile = null;                      // name of binary test result file or null");
    writer.println ("\tprivate static PrintStream logFile = null;                    // stream to log file or null, if no log file");
    writer.println ("\t");

    // Only version 1 produces "1.1"; the value is later printed in request lines and the console
    // summary.
    if (httpProtocolVersion == 1)
    {
      writer.println ("\tprivate final static String httpProtocolVersion = \"1.1\";      // applied HTTP protocol version V1.1");
    }
    else
    {
      writer.println ("\tprivate final static String httpProtocolVersion = \"1.0\";      // applied HTTP protocol version V1.0");
    }
    writer.println ("\t");

    // The external parameter file is named after the class, e.g. "MyTest" gives
    // "MyTestExtParams.dat", and the same name is set on externalParamFile so caller and generated
    // program agree.
    String extParamFileName = strippedFileName + "ExtParams.dat";
    externalParamFile.setFilename (extParamFileName);
    writer.println ("\tprivate static ExternalParamFile externalParamFile = null;                              // used only for very large parameter values (commonly unused)");
    writer.print   ("\tprivate static final String EXTERNAL_PARAM_FILE = \"" + extParamFileName + "\";"); for (int i = 22; i > strippedFileName.length (); i--) { writer.print (" "); } writer.println ("// input file name for very large parameter values");
    writer.println ("\t");
    writer.println ("\tprivate int requestTimeout = -1;                              // thread input data from constructor, timeout per url request in seconds");
    writer.println ("\tprivate int remainingLoops = -1;                              // thread input data from constructor, number of loops per thread (optional)");
    writer.println ("\tprivate boolean checkLoopCount = false;                       // thread input data from constructor, number of loops per thread (optional)");
    writer.println ("\tprivate int threadNumber = -1;                                // thread input data from constructor, internal thread number");
    writer.println ("");
    writer.println ("\tprivate LoadtestPluginContext userPluginContext = null;       // plug-in context per user");
    writer.println ("");
    writer.println ("\tprivate Object sslSessionCache = null;                        // internal ssl session cache per thread");
    writer.println ("\tprivate SSLSessionCacheStatistic sslStatistic = null;         // internal ssl session cache statistic per thread");
    writer.println ("\tprivate static int sslSessionCacheTimeout = 300;              // timeout of ssl session cache in seconds, 0 = session cache disabled");
    writer.println ("\tprivate HttpSocketPool socketPool = null;                     // re-used, scratch, internal socket pool per thread and loop");
    writer.println ("\tprivate CookieHandler cookieHandler = null;                   // re-used, scratch, internal cookie handler per thread and loop");

    // Per-thread authentication fields exist only for the options that use them, so execute() can
    // assign them on every loop.
    if (useBasicAuthFile)
    {
      writer.println ("\tprivate String basicUserAuthorization = null;                 // basic authentication per thread");
    }
    if (addDigestSupport)
    {
      writer.println ("\tprivate DigestAuthContext digestAuthContext = null;           // digest authentication per thread");
    }
    // Per-user NTLM uses an instance field; the embedded variant is the static ntlmConfig declared
    // earlier.
    if (ntlmConfig != null)
    {
      if (ntlmOption == ADD_MULTIPLE_NTLM_AUTH)
      {
        writer.println ("\tprivate NtlmConfig ntlmConfig = null;                         // NTLM authentication per thread");
      }
    }
    // The zip table is static and opened once in main(); the container is per thread because each
    // user loads its own certificate.
    if (pkcs12Option)
    {
      writer.println ("\tprivate static VarInputFileZipTable pkcs12auth_certs = null;  // input file with zipped PKCS#12 client certificates");
      writer.println ("\tprivate PKCS12Container pkcs12Container = null;               // PKCS#12 client certificate per thread");
    }

    writer.println ("");
    writer.println ("\tprivate HttpTestURL testURL = null;                           // re-used, scratch, http request and response");
    writer.println ("\tprivate int httpStatus = -1;                                  // re-used, scratch, http response status code from webserver");
    writer.println ("\tprivate HtmlContentParser htmlContentParser = null;           // re-used, scratch, used to extract vars from http response");
    writer.println ("\tprivate XmlContentParser xmlContentParser = null;             // re-used, scratch, used to extract vars from http response");
    writer.println ("\tprivate TextLineTokenExtractor textLineTokenExtractor = null; // re-used, scratch, used to extract vars from http response");
    // AMF scratch fields are declared only when the recording contains AMF data.
    if (containsAmfData)
    {
      writer.println ("\tprivate AmfRequestData amfRequestData = null;                 // re-used, scratch, used to assign vars to AMF requests");
      writer.println ("\tprivate byte[] amfRequestContent = null;                      // re-used, scratch, used to assign vars to AMF requests");
      writer.println ("\tprivate AmfResponseData amfResponseData = null;               // re-used, scratch, used to extract vars from AMF responses");
    }
    writer.println ("\t");

    // input file readers
    ProxySnifferVarSourceDataInstance[] textfileSources = sourceHandler.getVarSources (2);
    // Sources of type 2, cast to text files; each becomes a static reader whose class depends on
    // the line order.
    if (textfileSources.length > 0)
    {
      for (int i = 0; i < textfileSources.length; i++)
      {
        ProxySnifferVarSourceTextfile textfile = (ProxySnifferVarSourceTextfile) textfileSources[i];
        // A source whose line order is neither cyclic nor random gets no declaration, only the
        // padding and the trailing comment on that line.
        if (textfile.getLineOrder () == ProxySnifferVarSourceTextfile.LINE_ORDER_CYCLIC)
        {
          writer.print   ("\tprivate static VarInputFileReader " + textfile.getFilenameAsJavaVar () + " = null;");
        }
        if (textfile.getLineOrder () == ProxySnifferVarSourceTextfile.LINE_ORDER_RANDOM)
        {
          writer.print   ("\tprivate static VarRandomInputFileReader " + textfile.getFilenameAsJavaVar () + " = null;");
        }
        for (int j = 22; j > textfile.getFilenameAsJavaVar ().length (); j--) { writer.print (" "); }
        writer.print (" // input file " + textfile.getFilename () + ", file scope: " + textfile.getFileScopeText ());
        writer.println ("");
      }
      writer.println ("");
    }

    // create global vars
    ProxySnifferVar[] globalVars = varHandler.getVars (ProxySnifferVar.SCOPE_GLOBAL);
    // Global vars become static fields shared by every user thread; their value expressions come
    // from getGlobalInitialValue.
    if (globalVars.length > 0)
    {
      for (int i = 0; i < globalVars.length; i++)
      {
        writer.print ("\tprivate static String " + globalVars[i].getName () + " = " + getGlobalInitialValue (globalVars[i]) + "; ");
        // getGlobalInitialValue is called again to size the padding; the comment column is reached
        // when name plus expression are shorter than 50 characters.
        for (int j = 50; j > globalVars[i].getName ().length () + getGlobalInitialValue (globalVars[i]).length (); j--) { writer.print (" "); }
        writer.println ("// var declaration from web admin var handler: scope = global");
      }
      writer.println ("");
    }

    // create global plug-in objects
    ProxySnifferVarSourceLoadtestPlugin[] globalPlugins = sourceHandler.getPluginsByConstructScope (ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL);
    // Globally constructed plug-ins are static Object fields named pluginNNNN, constructed once in
    // the generated main().
    if (globalPlugins.length > 0)
    {
      for (int i = 0; i < globalPlugins.length; i++)
      {
        writer.print   ("\tprivate static Object " + getLoadTestPluginObjectName (globalPlugins[i]) + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (globalPlugins[i]).length (); j--) { writer.print (" "); } writer.println ("// plug-in #" + globalPlugins[i].getPluginNr () + ": \"" + globalPlugins[i].getPluginClassName () + "\" - definition from web admin var handler: construction scope = global");
        // A second static String field carries the plug-in class name within its own name; the
        // emitted comment states that it serves the GUI.
        writer.print   ("\tprivate static String " + getLoadTestPluginObjectName (globalPlugins[i]) + globalPlugins[i].getPluginClassName () + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (globalPlugins[i]).length () + globalPlugins[i].getPluginClassName ().length (); j--) { writer.print (" "); } writer.println ("// internal - not used in this load test program, but used by the GUI - reflective information");
      }
      writer.println ("");
    }

    // create per user vars (local vars)
    ProxySnifferVar[] userVars = varHandler.getVars (ProxySnifferVar.SCOPE_USER);
    // Per-user vars are instance fields, so each thread keeps its own values across loops.
    if (userVars.length > 0)
    {
      for (int i = 0; i < userVars.length; i++)
      {
        writer.print ("\tprivate String " + userVars[i].getName () + " = " + getUserInitialValue (userVars[i]) + "; ");
        for (int j = 50; j > userVars[i].getName ().length () + getUserInitialValue (userVars[i]).length (); j--) { writer.print (" "); }
        writer.println ("// var declaration from web admin var handler: scope = per user");
      }
      writer.println ("");
    }

    // create per user plug-in objects and static string objects (for analysis by the GUI)
    ProxySnifferVarSourceLoadtestPlugin[] userPlugins = sourceHandler.getPluginsByConstructScope (ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER);
    // Per-user plug-in objects are instance fields constructed in the generated constructor and
    // deconstructed in endOfRun().
    if (userPlugins.length > 0)
    {
      for (int i = 0; i < userPlugins.length; i++)
      {
        writer.print   ("\tprivate Object " + getLoadTestPluginObjectName (userPlugins[i]) + " = null;"); for (int j = 46; j > 7 + getLoadTestPluginObjectName (userPlugins[i]).length (); j--) { writer.print (" "); } writer.println ("// plug-in #" + userPlugins[i].getPluginNr () + ": \"" + userPlugins[i].getPluginClassName () + "\" - definition from web admin var handler: construction scope = per user");
        writer.print   ("\tprivate static String " + getLoadTestPluginObjectName (userPlugins[i]) + userPlugins[i].getPluginClassName () + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (userPlugins[i]).length () + userPlugins[i].getPluginClassName ().length (); j--) { writer.print (" "); } writer.println ("// internal - not used in this load test program, but used by the GUI - reflective information");
      }
      writer.println ("");
    }

    // create per loop vars (local vars)
    if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
    {
      // In the large model, loop vars are fields because execute() sets them and the executePage_
      // methods read them; the small model declares them as locals in execute() instead.
      ProxySnifferVar[] loopVars = varHandler.getVars (ProxySnifferVar.SCOPE_LOOP);
      for (int i = 0; i < loopVars.length; i++)
      {
        writer.print ("\tprivate String " + loopVars[i].getName () + " = null;"); for (int j = 30; j > loopVars[i].getName ().length (); j--) { writer.print (" "); } writer.println ("// var declaration from web admin var handler: scope = per loop");
      }
      if (loopVars.length > 0) { writer.println ("\t"); }
    }

    // create per inner loop vars (local vars)
    if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
    {
      // Same reason for inner-loop vars: the loop header sits in execute() while the requests
      // using the vars sit in page methods.
      ProxySnifferVar[] innerLoopVars = varHandler.getVars (ProxySnifferVar.SCOPE_INNER_LOOP);
      for (int i = 0; i < innerLoopVars.length; i++)
      {
        writer.print ("\tprivate String " + innerLoopVars[i].getName () + " = null;"); for (int j = 30; j > innerLoopVars[i].getName ().length (); j--) { writer.print (" "); } writer.println ("// var declaration from web admin var handler: scope = per inner loop");
      }
      if (innerLoopVars.length > 0) { writer.println ("\t"); }
    }

    // create per loop plug-in objects and static string objects (for analysis by the GUI)
    ProxySnifferVarSourceLoadtestPlugin[] loopPlugins = sourceHandler.getPluginsByConstructScope (ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_LOOP);
    // Loop-constructed plug-ins are fields for both models, since execute() constructs them and
    // endOfExecuteLoop deconstructs them.
    if (loopPlugins.length > 0)
    {
      for (int i = 0; i < loopPlugins.length; i++)
      {
        writer.print   ("\tprivate Object " + getLoadTestPluginObjectName (loopPlugins[i]) + " = null;"); for (int j = 46; j > 7 + getLoadTestPluginObjectName (loopPlugins[i]).length (); j--) { writer.print (" "); } writer.println ("// plug-in #" + loopPlugins[i].getPluginNr () + ": \"" + loopPlugins[i].getPluginClassName () + "\" - definition from web admin var handler: construction scope = per loop");
        writer.print   ("\tprivate static String " + getLoadTestPluginObjectName (loopPlugins[i]) + loopPlugins[i].getPluginClassName () + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (loopPlugins[i]).length () + loopPlugins[i].getPluginClassName ().length (); j--) { writer.print (" "); } writer.println ("// internal - not used in this load test program, but used by the GUI - reflective information");
      }
      writer.println ("");
    }

    writer.println ("");

    // create constructor
    writer.println ("\t/**");
    writer.println ("\t * constructor: called when a user is created (per user).");
    writer.println ("\t */");
    // The constructor signature matches the call new X(maxLoops, requestTimeout, x) emitted in
    // main().
    writer.println ("\tpublic " + strippedFileName + "(int maxLoops, int requestTimeout, int threadNumber)");
    writer.println ("\t{");
    writer.println ("\t\tsuper();");
    writer.println ("\t\tthis.requestTimeout = requestTimeout;");
    writer.println ("\t\tthis.remainingLoops = maxLoops;");
    // maxLoops 0 disables the count check, which the generated run() uses to allow unlimited
    // loops.
    writer.println ("\t\tthis.checkLoopCount = (maxLoops > 0);");
    writer.println ("\t\tthis.threadNumber = threadNumber;");

    // The SSL session cache exists only when the license key enables SSL; otherwise the field
    // stays null and is passed as such to every HttpSocketPool.
    if (ProxySnifferSettings.key.isSslEnabled ())
    {
      writer.println ("\t\tthis.sslSessionCache = SSLInit.getNewSslSessionCache(sslSessionCacheTimeout);");
    }
    // The statistic object is created in every case, since endOfRun() and main() synchronize on
    // it.
    writer.println ("\t\tthis.sslStatistic = new SSLSessionCacheStatistic();");

    // initialize user counters
    for (int i = 0; i < userVars.length; i++)
    {
      // User counter vars get the thread number as text, so thread 3 starts with "3".
      if (userVars[i].getInitialValueType () == ProxySnifferVar.INITIAL_VALUE_TYPE_USER_COUNTER)
      {
        writer.println ("\t\t" + userVars[i].getName () + " = \"\" + threadNumber;" + "\t\t" + "// initialize current user counter");
      }
    }
    // The multihomed client address is chosen once per user and reused by every loop's socket
    // pool.
    writer.println ("\t\tif (isMultihomed())");
    writer.println ("\t\t\tthis.localIpAddress = getNextMultihomedIpAddress();");

    // initialize load source hostname
    for (int i = 0; i < userVars.length; i++)
    {
      // Host name and IP address vars are overwritten only when multihomed; otherwise they keep
      // the value from getUserInitialValue.
      if (userVars[i].getInitialValueType () == ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_HOSTNAME)
      {
        writer.println ("\t\tif (isMultihomed())");
        writer.println ("\t\t\t" + userVars[i].getName () + " = Lib.getHostName(this.localIpAddress);" + "\t\t" + "// initialize load source hostname var");
      }
    }

    // initialize load source ip address
    for (int i = 0; i < userVars.length; i++)
    {
      if (userVars[i].getInitialValueType () == ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS)
      {
        writer.println ("\t\tif (isMultihomed())");
        writer.println ("\t\t\t" + userVars[i].getName () + " = this.localIpAddress;" + "\t\t" + "// initialize load source ip address var");
      }
    }

    // Text files for per-user scope (argument 2) advance one line per created user, inside the
    // constructor.
    ProxySnifferVarSourceTextfile[] varSourceTextfiles = sourceHandler.getVarSourceTextfiles (2);
    if (varSourceTextfiles.length > 0)
    {
      // textfile: read on per user base
      writer.println ("\t\t");
      writer.println ("\t\t// read next line from input file: scope = per user");
      writer.println ("\t\ttry");
      writer.println ("\t\t{");
      // The lock keeps the lines read by one user from different files together when threads are
      // created concurrently.
      writer.println ("\t\t\tsynchronized (inputFileLock)");
      writer.println ("\t\t\t{");
      for (int i = 0; i < varSourceTextfiles.length; i++)
      {
        // Every file advances together; running out of lines in any of them calls
        // abortByEofInputFile.
        writer.println ("\t\t\t\tif (!" + varSourceTextfiles[i].getFilenameAsJavaVar () + ".getNextLine())");
        writer.println ("\t\t\t\t\tabortByEofInputFile();");
      }

      writer.println ("\t\t\t\t// extract vars from input file: scope = per user");
      // Vars are sorted by name so the assignments come out in a stable order; each type 30
      // extractor (an input file extractor) copies one column of its file's current line.
      ProxySnifferVar[] inputFileVars = varHandler.getVars (ProxySnifferVar.SCOPE_USER);
      ProxySnifferVarHandler.sortByName (inputFileVars);
      for (int i = 0; i < inputFileVars.length; i++)
      {
        ProxySnifferVarExtractorDataInstance[] varExtractors = inputFileVars[i].getVarExtractors (30);
        for (int j = 0; j < varExtractors.length; j++)
        {
          ProxySnifferVarExtractorInputFile file = (ProxySnifferVarExtractorInputFile) varExtractors[j];
          ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile) sourceHandler.getVarSource (file.getVarSourceKey ());
          writer.println ("\t\t\t\t" + inputFileVars[i].getName () + " = new String(" + varSource.getFilenameAsJavaVar () + ".getLineVar(" + file.getLineColumn () + "));");
        }
      }

      writer.println ("\t\t\t}");
      writer.println ("\t\t}");
      // The generated catch takes any Exception, so a failure to read a column also counts as end
      // of input.
      writer.println ("\t\tcatch (Exception ie)");
      writer.println ("\t\t{");
      writer.println ("\t\t\tabortByEofInputFile();");
      writer.println ("\t\t}");
    }

    // initialize plug-ins which are used for the k'th user
    writer.println ("\t\t");
    writer.println ("\t\t// initialize context for plug-ins which are executed per user");
    // The per-user plug-in context is created for every user, since endOfRun() passes it to
    // end-of-user plug-ins.
    writer.println ("\t\tuserPluginContext = new LoadtestPluginContext(prxVersion, prxCharEncoding, this, threadNumber);");
    if (userPlugins.length > 0)
    {
      writer.println ("\t\t");
      writer.println ("\t\t// initialize all per user constructed plug-ins");
      writer.println ("\t\ttry");
      writer.println ("\t\t{");
      // Each plug-in class is loaded by name and instantiated by reflection; pluginClass plus the
      // index keeps the local names unique inside one try block.
      for (int i = 0; i < userPlugins.length; i++)
      {
        if (i > 0) { writer.println ("\t\t\t"); }
        writer.println ("\t\t\t// define object for plug-in #" + userPlugins[i].getPluginNr () + " and call plug-in constructor");
        writer.println ("\t\t\tClass pluginClass" + i + " = Class.forName(\"" + userPlugins[i].getPluginClassName () + "\");");
        // A load or construct failure of any plug-in prints the stack trace and exits the program
        // with -2.
        writer.println ("\t\t\t" + getLoadTestPluginObjectName (userPlugins[i]) + " = " + "pluginClass" + i + ".newInstance();");
        writer.println ("\t\t\t((GenericPluginInterface) " + getLoadTestPluginObjectName (userPlugins[i]) + ").construct(userPluginContext);");
      }
      writer.println ("\t\t}");
      writer.println ("\t\tcatch (Exception classException)");
      writer.println ("\t\t{");
      writer.println ("\t\t\tSystem.out.println(\"*** ERROR: UNABLE TO LOAD CLASS FOR PLUG-IN ***\");");
      writer.println ("\t\t\tclassException.printStackTrace();");
      writer.println ("\t\t\tSystem.exit(-2);");
      writer.println ("\t\t}");
    }

    // plug-in execution at start of user
    ProxySnifferVarSourceLoadtestPlugin[] pluginsByExecutionScope = sourceHandler.getPluginsByExecutionScope (ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_USER, true);
    // Plug-ins that run at the start of a user; passing true selects start execution, while
    // writeEndOfRun passes false for the end-of-user ones.
    for (int i = 0; i < pluginsByExecutionScope.length; i++)
    {
      writer.println ("\t\t");
      writer.println ("\t\t// execute plug-in #" + pluginsByExecutionScope[i].getPluginNr () + " at start of user");
      writer.println ("\t\tlog(\">>> execute plug-in #" + pluginsByExecutionScope[i].getPluginNr () + ": " + pluginsByExecutionScope[i].getPluginClassName () + "\");");
      // The indent adds one tab inside the synchronized block, which is only opened for globally
      // constructed plug-ins because those objects are shared by all users.
      String indent = "";
      // globally constructed plug-ins are shared between users
      if (pluginsByExecutionScope[i].getConstructScope () == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL)
      {
        writer.println ("\t\tsynchronized (" + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ")");
        writer.println ("\t\t{");
        indent = "\t";
      }
      // Input parameters are set from var values before execute, and output parameters are copied
      // into vars after it.
      ProxySnifferVarAssignerLoadtestPlugin[] loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners (pluginsByExecutionScope[i].getUniqueKey ());
      for (int j = 0; j < loadtestPluginVarAssigners.length; j++)
      {
        writer.println ("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[j].getInputParamNr () + ", " + loadtestPluginVarAssigners[j].getVarName () + ");" + "\t\t" + "// set plug-in input parameter");
      }
      writer.println ("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").execute(userPluginContext);" + "\t\t\t" + "// execute plug-in");
      // The plug-in log is copied into the thread log only when the plug-in returns a log vector.
      writer.println ("\t\t" + indent + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").getLogVector() != null)" + "\t\t\t" + "// dump plug-in log");
      writer.println ("\t\t\t" + indent + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").getLogVector().getLog());");
      ProxySnifferVarExtractorLoadtestPlugin[] loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors (pluginsByExecutionScope[i].getUniqueKey ());
      for (int j = 0; j < loadtestPluginVarExtractors.length; j++)
      {
        writer.println ("\t\t" + indent + loadtestPluginVarExtractors[j].getVarName () + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[j].getOutputParameterNr () + ");" + "\t\t" + "// get plug-in output parameter");
        writer.println ("\t\t" + indent + "log(\"<<< " + loadtestPluginVarExtractors[j].getVarName () + " = \" + " + loadtestPluginVarExtractors[j].getVarName () + ");");
      }
      if (pluginsByExecutionScope[i].getConstructScope () == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL)
      {
        writer.println ("\t\t}");
      }
    }

    writer.println ("\t}");
    writer.println ("");
    writer.println ("");
  }

	

	/**
	 * write end of java source file<br>
	 * write footer: end of class
	 * 
	 * @param writer  PrintWriter writer
	 */
	private void writeClassEnd(PrintWriter writer) 
	{
		// Closes the generated class after all members, including the screenshot data, have been
		// written.
		writer.println("");
		writer.println("}" + "\t\t// end of class");
		writer.println("");
	}
	
	
	/**
	 * write first part of the execute() method of the loadtest program
	 * 
	 * @param sourceHandler  loadtest generator source handler
	 * @param varHandler  loadtest generator variable handler
	 * @param writer  PrintWriter writer
	 */
	private void writeExecuteStart(ProxySnifferVarSourceHandler sourceHandler, ProxySnifferVarHandler varHandler, PrintWriter writer)
	{
		// Writes the head of the generated execute(): per-loop socket pool, cookie handler, loop
		// vars, input file lines, authentication, and construction and start-of-loop execution of
		// plug-ins; the requests and writeExecuteEnd follow.
		writer.println("\t" + "/**");
		writer.println("\t" + " * internal method: called when a user starts a loop.");
		writer.println("\t" + " * contains the recorded web surf session which is called by threads x loops.");
		writer.println("\t" + " * ");
		writer.println("\t" + " * @return  " + "true:  " + "loop successful completed.");
		writer.println("\t" + " *          " + "false: " + "loop failed.");
		writer.println("\t" + " */");
		writer.println("\t" + "private boolean execute() throws Exception");
		writer.println("\t" + "{");
		writer.println("\t\t" + "markStartOfLoop();");
		// threadStep is the index of the request currently running; setPageBreak, setPassed and
		// setFailed return its next value.
		writer.println("\t\t" + "threadStep = 0;" + "   " + "// internal - start loop at thread step 0");
		writer.println("\t\t" + "");
		
		// debug HTTP headers?
		writer.println("\t\t" + "// debug http headers?");
		// httpLogVectorObject is handed to every HttpTestURL and is non-null only with the -dh
		// option.
		writer.println("\t\t" + "Object httpLogVectorObject = null;");
		writer.println("\t\t" + "if (debugHttp)");
		writer.println("\t\t\t" + "httpLogVectorObject = this;");
		writer.println("\t\t" + "");
		
		// create socket pool per loop
		writer.println("\t\t" + "// create socket pool per loop");

		// The per-loop SSL cache reset is generated only when SSL is enabled, matching the cache
		// creation in the constructor.
		if (ProxySnifferSettings.key.isSslEnabled())
		{
			// reset SSL session cache? (reset = get new SSL session ID for loop)
			writer.println("\t\t" + "if (sslcreset)");
			writer.println("\t\t\t" + "sslSessionCache = SSLInit.getNewSslSessionCache(sslSessionCacheTimeout);" + "\t\t" + "// reset SSL session cache to get new SSL session ID for loop");
		}
		
		// A new socket pool per loop means keep-alive connections never carry over into the next
		// loop; run() closes the pool after each loop.
		writer.println("\t\t" + "socketPool = new HttpSocketPool(sslProtocolVersion, sslSessionCache, sslStatistic, sslcmode);");
		writer.println("\t\t" + "if (debugKeepAlive)");
		writer.println("\t\t" + "{");
		writer.println("\t" + "\t\t" + "socketPool.setlogVectorObject(this);");
		writer.println("\t" + "\t\t" + "if (debugSsl)");
		writer.println("\t" + "\t\t\t" + "socketPool.enableSslLog();");
		writer.println("\t\t" + "}");
		writer.println("\t\t" + "");
		
		// Bandwidth limits are applied only when the -downlink or -uplink argument set a positive
		// value.
		writer.println("\t\t" + "if (downlinkBandwidth > 0)");
		writer.println("\t\t\t" + "socketPool.setDownlinkBandwidth(downlinkBandwidth);");
		writer.println("\t\t" + "if (uplinkBandwidth > 0)");
		writer.println("\t\t\t" + "socketPool.setUplinkBandwidth(uplinkBandwidth);");
		writer.println("\t\t" + "");
		
		// multihomed: set the client ip address of the socket pool per loop
		writer.println("\t\t" + "if (isMultihomed())");
		writer.println("\t\t" + "{");
		writer.println("\t" + "\t\t" + "socketPool.setClientIpAddress(localIpAddress);");
		writer.println("\t" + "\t\t" + "log();");
		writer.println("\t" + "\t\t" + "log(\"multihomed client ip address = \" + localIpAddress);");
		writer.println("\t\t" + "}");
		writer.println("\t\t" + "");
		
		// setup cookie handler per loop
		writer.println("\t\t" + "// setup cookie handler per loop");
		// A fresh cookie handler per loop means each loop starts without cookies.
		writer.println("\t\t" + "cookieHandler = new CookieHandler();");
		writer.println("\t\t" + "if (debugCookies)");
		writer.println("\t\t\t" + "cookieHandler.setLogVectorInterface(this);");
		
		// customised vars from var handler: user scope (2)
		ProxySnifferVar[] userVars = varHandler.getVars(ProxySnifferVar.SCOPE_USER);

		// Per-user vars are only logged here; their values live in instance fields.
		if (userVars.length > 0)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// customised vars from web admin var handler: scope = per user");
			writer.println("\t\t" + "log();");
		}
		
		for (int j = 0; j < userVars.length; j++)
		{
			writer.println("\t\t" + "log(\"<<< " + userVars[j].getName() + " = \" + " + userVars[j].getName() + ");");
		}

		// customised vars from var handler: loop scope (1)
		ProxySnifferVar[] loopVars = varHandler.getVars(ProxySnifferVar.SCOPE_LOOP);

		writer.println("\t\t" + "");
		writer.println("\t\t" + "// customised vars from web admin var handler: scope = per loop");
		
		// In the small model the parsers and loop vars are locals of execute(); these parser
		// locals hide the instance fields of the same name.
		if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL)
		{
			writer.println("\t\t" + "HtmlContentParser htmlContentParser = null;");
			writer.println("\t\t" + "XmlContentParser xmlContentParser = null;");
			
			for (int j = 0; j < loopVars.length; j++)
			{
				// Each loop restarts its vars from the initial value expression of
				// getLoopInitialValue.
				writer.println("\t\t" + "String " + loopVars[j].getName() + " = " + getLoopInitialValue(loopVars[j]) + ";");
			}
		}
		
		// In the large model the same resets assign the instance fields, since page methods read
		// them.
		if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
		{
			writer.println("\t\t" + "htmlContentParser = null;");
			writer.println("\t\t" + "xmlContentParser = null;");
			
			for (int j = 0; j < loopVars.length; j++)
			{
				writer.println("\t\t" + loopVars[j].getName() + " = " + getLoopInitialValue(loopVars[j]) + ";");
			}
		}
		
		// initial value type 6: load source host name
		for (int j = 0; j < loopVars.length; j++)
		{
			// Loop vars of the host name and IP address types are overwritten only when
			// multihomed.
			if (loopVars[j].getInitialValueType() == ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_HOSTNAME)
			{
				writer.println("\t\t" + "if (isMultihomed())");
				writer.println("\t\t\t" + loopVars[j].getName() + " = " + "Lib.getHostName(localIpAddress);" + "\t\t" + "// initialize load source host name var");
			}
		}
		
		// initial value type 7: load source ip address
		for (int j = 0; j < loopVars.length; j++)
		{
			if (loopVars[j].getInitialValueType() == ProxySnifferVar.INITIAL_VALUE_TYPE_LOAD_SOURCE_IP_ADDRESS)
			{
				writer.println("\t\t" + "if (isMultihomed())");
				writer.println("\t\t\t" + loopVars[j].getName() + " = " + "localIpAddress;" + "\t\t" + "// initialize load source ip address var");
			}
		}
	
		if (loopVars.length > 0)
		{
			writer.println("\t\t" + "log();");
		}
		
		for (int j = 0; j < loopVars.length; j++)
		{
			writer.println("\t\t" + "log(\"<<< " + loopVars[j].getName() + " = \" + " + loopVars[j].getName() + ");");
		}

		// read next line from input file: per loop scope
		ProxySnifferVarSourceTextfile[] varSources = sourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_LOOP);

		// Loop-scope files advance one line per loop; at end of file the loop calls
		// abortByEofInputFile and returns true, so the loop is not counted as a server error.
		if (varSources.length > 0)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// read next line from input file: scope = loop");
			writer.println("\t\t" + "try");
			writer.println("\t\t" + "{");
			writer.println("\t\t\t" + "synchronized (inputFileLock)");
			writer.println("\t\t\t" + "{");
			
			for (int j = 0; j < varSources.length; j++)
			{
				writer.println("\t" + "\t\t\t" + "if (!" + varSources[j].getFilenameAsJavaVar() + ".getNextLine())");
				writer.println("\t" + "\t\t\t" + "{");
				writer.println("\t" + "\t\t\t\t" + "abortByEofInputFile();");
				writer.println("\t" + "\t\t\t\t" + "return true;" + "\t\t" + "// eof of input file - no error from web server");
				writer.println("\t" + "\t\t\t" + "}");
			}			

			ProxySnifferVar vars[];
			ProxySnifferVarExtractorDataInstance[] varExtractors;
			ProxySnifferVarExtractorInputFile inputfileVarExtractor;
			ProxySnifferVarSourceTextfile varSource;
			
			vars = varHandler.getVars(ProxySnifferVar.SCOPE_LOOP);
			// Sorted by name so the generated assignments keep a stable order.
			ProxySnifferVarHandler.sortByName(vars);
			
			// extractor type 30: input file
			for (int j = 0; j < vars.length; j++)
			{
				varExtractors = vars[j].getVarExtractors(30);

				for (int k = 0; k < varExtractors.length; k++)
				{
					inputfileVarExtractor = (ProxySnifferVarExtractorInputFile) varExtractors[k];
					varSource = (ProxySnifferVarSourceTextfile) sourceHandler.getVarSource(inputfileVarExtractor.getVarSourceKey());
					// Each input file extractor copies column getLineColumn of its file's current
					// line into the var.
					writer.println("\t\t\t" + "\t" + vars[j].getName() + " = new String(" + varSource.getFilenameAsJavaVar() + ".getLineVar(" + inputfileVarExtractor.getLineColumn() + "));");
				}
			}
			
			writer.println("\t" + "\t\t" + "}");
			writer.println("\t\t\t" + "log();");			
			
			// One log line per input file extractor, so a var fed from two files is logged twice.
			for (int j = 0; j < vars.length; j++)
			{
				varExtractors = vars[j].getVarExtractors(30);

				for (int k = 0; k < varExtractors.length; k++)
				{
					writer.println("\t\t\t" + "log(\"<<< " + vars[j].getName() + " = \" + " + vars[j].getName() + ");");
				}
			}
			
			writer.println("\t\t" + "}");
			// Only IOException is caught here, unlike the per-user read in the constructor, which
			// catches every Exception.
			writer.println("\t\t" + "catch (IOException ie)");
			writer.println("\t\t" + "{");
			writer.println("\t\t\t" + "abortByEofInputFile();");
			writer.println("\t\t\t" + "return true;" + "\t\t\t\t" + "// eof of input file - no error from web server");
			writer.println("\t\t" + "}");
		}

		// basic authentication per user
		if (useBasicAuthFile)
		{
			// basicAuthUsername and basicAuthPassword are the input file vars added by
			// addBasicAuthInputFileToVarHandler; the header value is recomputed on every loop.
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// basic authentication per user");
			writer.println("\t\t" + "basicUserAuthorization = Base64Encoder.encode(basicAuthUsername + \":\" + basicAuthPassword);");
		}
		
		// add digest authentication - digest authentication per user option
		if (addDigestSupport)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// digest authentication per user");
			// The names refer to the embedded static fields for the single option or to the
			// digestauth.txt vars for the multiple option.
			writer.println("\t\t" + "digestAuthContext = new DigestAuthContext(digestAuthUsername, digestAuthPassword);");
		}

		// add ntlm authentication per user (option 2)
		if ((ntlmConfig != null) && (ntlmOption == ADD_MULTIPLE_NTLM_AUTH))
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// NTLM authentication per user");
			// The protocol number comes from the generator's config, while domain, user and
			// password come from the ntlmauth.txt vars.
			writer.println("\t\t" + "ntlmConfig = new NtlmConfig(" + ntlmConfig.getProtocol() + ", ntlmDomain, ntlmUsername, ntlmPassword, true);");
		}
		
		// add PKCS#12 authentication
		if ((pkcs12String != null) || (pkcs12Option == true))
		{
			// An embedded certificate takes precedence: when pkcs12String is set, the per-user zip
			// branch is not generated.
			writer.println("\t\t" + "");

			// PKCS#12 container shared or defined per user?
			if (pkcs12String != null)
			{
				// PKCS#12 container shared
				writer.println("\t\t" + "// PKCS#12 authentication");
				writer.println("\t\t" + "socketPool.setPKCS12Container(pkcs12Container);");
			}
			else if (pkcs12Option == true)
			{
				// PKCS#12 authentication per user
				writer.println("\t\t" + "// PKCS#12 authentication per user");
				// The certificate file named by the pkcs12Filename var is looked up in the zip; a
				// missing entry throws IOException, which the generated run() reports as an
				// internal error before exiting.
				writer.println("\t\t" + "byte[] pkcs12data = pkcs12auth_certs.getFileEntryData(pkcs12Filename);");
				writer.println("\t\t" + "if (pkcs12data == null)");
				writer.println("\t\t" + "{");
				writer.println("\t\t\t" + "throw new IOException(\"no entry for \" + pkcs12Filename + \" in \" + pkcs12auth_certs.getZipFileName());");
				writer.println("\t\t" + "}");
				writer.println("\t\t" + "PKCS12ContainerItem pkcs12ContainerItem = new PKCS12ContainerItem(pkcs12data, pkcs12Filename, pkcs12Password, null);");
				writer.println("\t\t" + "pkcs12Container = new PKCS12Container(pkcs12ContainerItem);");
				writer.println("\t\t" + "socketPool.setPKCS12Container(pkcs12Container);");
			}
		}

		// initialize context for plug-ins which are executed per loop
		writer.println("\t\t" + "");
		writer.println("\t\t" + "// initialize context for plug-ins which are executed per loop");
		// The loop context is a local of execute(); page methods receive it as a parameter and
		// endOfExecuteLoop gets it on every exit.
		writer.println("\t\t" + "LoadtestPluginContext loopPluginContext = new LoadtestPluginContext(prxVersion, prxCharEncoding, this, threadNumber, socketPool, cookieHandler);");
		
		// initialize all per loop constructed plug-ins (construct scope 3)
		// define plug-in object and call plug-in constructor
		ProxySnifferVarSourceLoadtestPlugin[] varLoadtestPlugins;

		// Plug-ins constructed per loop are new objects every loop and are deconstructed in
		// endOfExecuteLoop.
		varLoadtestPlugins = sourceHandler.getPluginsByConstructScope(ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_LOOP);

		// The try block is opened only when there is at least one plug-in, so no empty try is
		// generated.
		if (varLoadtestPlugins.length > 0)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// initialize all per loop constructed plug-ins");
			writer.println("\t\t" + "try");
			writer.println("\t\t" + "{");
		}
		
		for (int j = 0; j < varLoadtestPlugins.length; j++)
		{
			if (j > 0)
			{
				writer.println("\t\t\t" + "");
			}
			
			writer.println("\t" + "\t\t" + "// define object for plug-in #" + varLoadtestPlugins[j].getPluginNr() + " and call plug-in constructor");
			writer.println("\t" + "\t\t" + "Class pluginClass" + j + " = Class.forName(\"" + varLoadtestPlugins[j].getPluginClassName() + "\");");
			writer.println("\t" + "\t\t" + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + " = pluginClass" + j + ".newInstance();");
			writer.println("\t" + "\t\t" + "((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").construct(loopPluginContext);");
		}

		if (varLoadtestPlugins.length > 0)
		{
			writer.println("\t\t" + "}");
			writer.println("\t\t" + "catch (Exception classException)");
			writer.println("\t\t" + "{");
			writer.println("\t\t\t" + "System.out.println(\"*** ERROR: UNABLE TO LOAD CLASS FOR PLUG-IN ***\");");
			writer.println("\t\t\t" + "classException.printStackTrace();");
			writer.println("\t\t\t" + "System.exit(-2);");			
			writer.println("\t\t" + "}");
		}
		
		// execute plug-in at start of loop
		// define and init local input parameter var => call setInputParameter() method
		// call execute() method 
		// log plug-in action - debug log vector of plug-in is displayed
		// get output parameter var from plug-in => call getOutputParameter() method
		varLoadtestPlugins = sourceHandler.getPluginsByExecutionScope(ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_LOOP, true); 
		
		// Start-of-loop plug-ins; globally and per-user constructed objects are wrapped in
		// synchronized blocks, per-loop ones are not.
		for (int j = 0; j < varLoadtestPlugins.length; j++)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// execute plug-in #" + varLoadtestPlugins[j].getPluginNr() + " at start of loop");
			writer.println("\t\t" + "log(\">>> execute plug-in #" + varLoadtestPlugins[j].getPluginNr() + ": " + varLoadtestPlugins[j].getPluginClassName() + "\");");

			// define and init local input parameter var 
			ProxySnifferVarAssignerLoadtestPlugin[] varInputParameters;
			ProxySnifferVarExtractorLoadtestPlugin[] varOutputParameters;
			String indent = "";
			
			// plug-in objects of construct scope 1 or 2 are shared and must be synchronized
			if ((varLoadtestPlugins[j].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL) || 
				(varLoadtestPlugins[j].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER))
			{
				writer.println("\t\t" + "synchronized (" + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ")");
				writer.println("\t\t" + "{");
				
				indent = "\t";
			}
			
			// Input parameter vars are set before execute(loopPluginContext), and output
			// parameters are read back into vars after it.
			varInputParameters = varHandler.getLoadtestPluginVarAssigners(varLoadtestPlugins[j].getUniqueKey());
			
			for (int k = 0; k < varInputParameters.length; k++)
			{
				writer.println("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").setInputParameter(" + varInputParameters[k].getInputParamNr() + ", " + varInputParameters[k].getVarName() + ");" + "\t\t" + "// set plug-in input parameter");
			}

			// call execute() method 			
			writer.println("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").execute(loopPluginContext);" + "\t\t\t" + "// execute plug-in");
			writer.println("\t\t" + indent + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").getLogVector() != null)" + "\t\t\t" + "// dump plug-in log");			
			writer.println("\t\t\t" + indent + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").getLogVector().getLog());");

			// get output parameter var from plug-in 
			varOutputParameters = varHandler.getLoadtestPluginVarExtractors(varLoadtestPlugins[j].getUniqueKey());
			
			for (int k = 0; k < varOutputParameters.length; k++)
			{
				writer.println("\t\t" + indent + varOutputParameters[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").getOutputParameter(" + varOutputParameters[k].getOutputParameterNr() + ");" + "\t\t" + "// get plug-in output parameter");
				writer.println("\t\t" + indent + "log(\"<<< " + varOutputParameters[k].getVarName() + " = \" + " + varOutputParameters[k].getVarName() + ");");
			}

			if ((varLoadtestPlugins[j].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL) ||
				(varLoadtestPlugins[j].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER))
			{
				writer.println("\t\t" + "}");
			}
		}
		
		writer.println("\t\t" + "");
	}

	/**
	 * internal method: writes the end of the generated execute() method
	 */
	private void writeExecuteEnd(ProxySnifferVarSourceHandler proxySnifferVarSourceHandler,
			ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter printWriter)
	{
		// Writes the success end of execute(): closes the last page's timing, runs end-of-loop
		// plug-ins, calls endOfExecuteLoop(true, ...) and returns true.
		printWriter.println("\t\t");
		printWriter.println("\t\t");
		printWriter.println("\t\t// loop successful done");
		printWriter.println("\t\t// --------------------");
		printWriter.println("\t\t");
		// The last page has no following setPageBreak to close its timing, so markEndOfPage does
		// it here.
		printWriter.println("\t\tmarkEndOfPage(performanceData);");

		// execute plug-in at end of loop
		// ------------------------------

		ProxySnifferVarSourceLoadtestPlugin proxySnifferVarSourceLoadtestPlugin[] = proxySnifferVarSourceHandler
				.getPluginsByExecutionScope(ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_LOOP, false);

		// Passing false selects plug-ins that run at the end of a loop, the counterpart of the
		// true used in writeExecuteStart.
		for (int i = 0; i < proxySnifferVarSourceLoadtestPlugin.length; i++)
		{
			printWriter.println("\t\t");
			printWriter.println("\t\t// execute plug-in #" + proxySnifferVarSourceLoadtestPlugin[i].getPluginNr() + " at end of loop");
			printWriter.println("\t\tlog(\">>> execute plug-in #" + proxySnifferVarSourceLoadtestPlugin[i].getPluginNr() + ": "
					+ proxySnifferVarSourceLoadtestPlugin[i].getPluginClassName() + "\");");

			// for construct scope 1 or 2 the plug-in calls are wrapped in a synchronized block on the plug-in object
			String tab = "";
			// Shared objects of global or per-user construct scope are locked so that other
			// threads cannot run the same plug-in at once.
			if ((proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL)
					|| (proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER))
			{
				printWriter.println("\t\tsynchronized (" + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i]) + ")");
				printWriter.println("\t\t{");
				tab = "\t";
			}

			// set input params
			ProxySnifferVarAssignerLoadtestPlugin proxySnifferVarAssignerLoadtestPlugin[] = proxySnifferVarHandler
					.getLoadtestPluginVarAssigners(proxySnifferVarSourceLoadtestPlugin[i].getUniqueKey());
			for (int j = 0; j < proxySnifferVarAssignerLoadtestPlugin.length; j++)
				printWriter.println("\t\t" + tab + "((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
						+ ").setInputParameter(" + proxySnifferVarAssignerLoadtestPlugin[j].getInputParamNr() + ", "
						+ proxySnifferVarAssignerLoadtestPlugin[j].getVarName() + ");" + "\t\t// set plug-in input parameter");

			// execute plug-in
			printWriter.println("\t\t" + tab + "((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
					+ ").execute(loopPluginContext);" + "\t\t\t// execute plug-in");

			// dump log
			printWriter.println("\t\t" + tab + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
					+ ").getLogVector() != null)" + "\t\t\t// dump plug-in log");
			printWriter.println("\t\t\t" + tab + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
					+ ").getLogVector().getLog());");

			// get output params
			ProxySnifferVarExtractorLoadtestPlugin proxySnifferVarExtractorLoadtestPlugin[] = proxySnifferVarHandler
					.getLoadtestPluginVarExtractors(proxySnifferVarSourceLoadtestPlugin[i].getUniqueKey());
			for (int j = 0; j < proxySnifferVarExtractorLoadtestPlugin.length; j++)
			{
				printWriter.println("\t\t" + tab + proxySnifferVarExtractorLoadtestPlugin[j].getVarName() + " = (String) ((GenericPluginInterface) "
						+ getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i]) + ").getOutputParameter("
						+ proxySnifferVarExtractorLoadtestPlugin[j].getOutputParameterNr() + ");" + "\t\t// get plug-in output parameter");
				printWriter.println("\t\t" + tab + "log(\"<<< " + proxySnifferVarExtractorLoadtestPlugin[j].getVarName() + " = \" + "
						+ proxySnifferVarExtractorLoadtestPlugin[j].getVarName() + ");");
			}

			// end synchronized block
			if ((proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL)
					|| (proxySnifferVarSourceLoadtestPlugin[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER))
			{
				printWriter.println("\t\t}");
			}

		}

		printWriter.println("\t\t");
		// null and -1 mean there is no failed URL or step to record; the generated
		// endOfExecuteLoop only copies non-null and non -1 values.
		printWriter.println("\t\tendOfExecuteLoop(true, null, -1, loopPluginContext);");
		printWriter.println("\t\tlog();");
		printWriter.println("\t\treturn true;");

		// end of method
		printWriter.println("\t}\t\t// end of execute()");
	}

	/**
	 * internal method - writes the method that is called when a user has completed a loop.
	 */
	private void writeEndOfExecuteLoop(ProxySnifferVarSourceHandler proxySnifferVarSourceHandler,
			ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter printWriter)
	{
		// Writes endOfExecuteLoop, the common exit of every loop: it logs a failed URL, updates
		// the loop plug-in context and deconstructs the per-loop plug-ins.
		printWriter.println("\t\t");
		printWriter.println("\t\t");
		printWriter.println("\t\t");
		printWriter.println("\t/**");
		printWriter.println("\t * internal method: called when a user has completed a loop.");
		printWriter.println("\t */");
		printWriter
				.println("\tprivate void endOfExecuteLoop(boolean loopPassed, HttpTestURL testURL, int threadStep, LoadtestPluginContext loopPluginContext) throws Exception");
		printWriter.println("\t{");
		printWriter.println("\t\t// log URL if last call has failed");
		printWriter.println("\t\tif ((!loopPassed) && (testURL != null))");
		printWriter.println("\t\t\tlog(testURL);");
		printWriter.println("\t\t");
		printWriter.println("\t\t// update plugin context");
		printWriter.println("\t\tloopPluginContext.setLoopPassed(loopPassed);");
		// The context is updated only where it holds nothing yet, so a URL or step already in the
		// context is kept.
		printWriter.println("\t\tif ((testURL != null) && (loopPluginContext.getHttpTestURL() == null))");
		printWriter.println("\t\t\tloopPluginContext.setHttpTestURL(testURL);");
		printWriter.println("\t\tif ((threadStep != -1) && (loopPluginContext.getThreadStep() == -1))");
		printWriter.println("\t\t\tloopPluginContext.setThreadStep(threadStep);");

		// destroy all per loop constructed plug-ins
		ProxySnifferVarSourceLoadtestPlugin proxySnifferVarSourceLoadtestPlugin[] = proxySnifferVarSourceHandler
				.getPluginsByConstructScope(ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_LOOP);
		// The deconstruct calls are written only when there are per-loop plug-ins, and every such
		// object is deconstructed whether the loop passed or failed.
		if (proxySnifferVarSourceLoadtestPlugin.length > 0)
		{
			printWriter.println("\t\t");
			printWriter.println("\t\t// deconstruct all per loop constructed plug-ins");
			for (int i = 0; i < proxySnifferVarSourceLoadtestPlugin.length; i++)
				printWriter.println("\t\t((GenericPluginInterface) " + getLoadTestPluginObjectName(proxySnifferVarSourceLoadtestPlugin[i])
						+ ").deconstruct(loopPluginContext);");
		}

		// end of method
		printWriter.println("\t}");
	}

	/**
	 * internal method: record comment
	 */
	private void writeRecordComment(PrintWriter printWriter, String comment)
	{
		// Writes a recorded comment as a log line framed by empty log lines; StringToJava.convert
		// escapes it for the string literal.
		printWriter.println("");
		printWriter.println("");
		printWriter.println("\t\t// recorded comment");
		printWriter.println("\t\tlog();");
		printWriter.println("\t\tlog(\"# " + StringToJava.convert(comment) + "\");");
		printWriter.println("\t\tlog();");
	}

	// --- loops ---

	/**
	 * internal method: writes the start of all inner loops that begin at the given page break
	 */
	private void writeRecordStartOfInnerLoop(DisplayListCache displayListCache, ProxySnifferVarSourceHandler proxySnifferVarSourceHandler,
			ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter printWriter, long httpPageBreakUniqueKey, HttpPageBreak httpPageBreak,
			int indentCounter)
	{
		// Opens a for statement for every inner loop action of the page break. The actions are
		// sorted in reverse unique key order, and each loop is written inside the previous one, so
		// the last entry of the sorted array is innermost.
		PageBreakActionInnerLoop pageBreakActionInnerLoop[] = httpPageBreak.getPageBreakActionHandler().getPageBreakActionsInnerLoops();
		PageBreakActionHandler.sortByUniqueKeyReverse(pageBreakActionInnerLoop);

		// write code for all inner loop actions
		for (int i = 0; i < pageBreakActionInnerLoop.length; i++)
		{
			// Var names come from the stack and differ per nesting level, so nested loops never
			// declare the same name twice. After each loop header, innerLoopStack.push records the
			// action and page number, which later tells markRecordEndOfInnerLoop where to close it
			// and deepens getTabs.
			String threadStepSaveVar = innerLoopStack.getNextThreadStepSaveVarName();
			String loopIterationVar = innerLoopStack.getNextLoopIterationVarName();
			
			// start of inner loop
			printWriter.println();
			printWriter.println();
			printWriter.println();
            // getTabs returns the indentation for the current nesting depth.
            printWriter.println(innerLoopStack.getTabs() + "\t\t// start of inner loop: \"" + pageBreakActionInnerLoop[i].getLoopDescription()
                    + "\"");
            // loop start line decoration
			printWriter.print(innerLoopStack.getTabs() + "\t\t// ----------------------");
			// One dash per description character under the fixed prefix, so the underline spans
			// the heading.
			for (int j = 0; j < pageBreakActionInnerLoop[i].getLoopDescription().length(); j++)
            printWriter.print("-");
			printWriter.println();
			// threadStep is saved before the loop and restored at the top of every iteration, so
			// all iterations reuse the same step numbers for their requests.
			printWriter.println(innerLoopStack.getTabs() + "\t\tint " + threadStepSaveVar + " = threadStep;"
					+ "\t\t// save thread step counter for this inner loop");
	        // A var-driven loop whose count is 0 or negative never runs, so threadStep is advanced
	        // by the steps the skipped loop covers, keeping later step numbers right; an offset of
	        // 5 emits threadStep = threadStep + 5.
	        if (pageBreakActionInnerLoop[i].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_USE_VAR)
	        {
	          int endLoopThreadStepOffset = InnerLoopStack.getInnerLoopEndThreadStepOffset(displayListCache,
	                  httpPageBreakUniqueKey, pageBreakActionInnerLoop[i]);            
				printWriter.println();
				printWriter.println(innerLoopStack.getTabs() + "\t\t"
					  + "if (Integer.valueOf(" + pageBreakActionInnerLoop[i].getVarIterationsVarName()
						+ ").intValue() <= 0)"
					  + "\t\t// increment thread step counter if inner loop is not executed");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\tthreadStep = threadStep + " + endLoopThreadStepOffset + ";");
				printWriter.println();
			}

			// print start line for FOR loop
			printWriter.print(innerLoopStack.getTabs() + "\t\t"
					+ "for (int " + loopIterationVar + " = 0; " + loopIterationVar + " < ");
			// A fixed loop prints its count as a number; a var loop parses the var on every
			// condition check, so a non-numeric value throws NumberFormatException at run time.
			if (pageBreakActionInnerLoop[i].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_FIXED)
				printWriter.print(pageBreakActionInnerLoop[i].getFixedIterationsCount());
			if (pageBreakActionInnerLoop[i].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_USE_VAR)
				printWriter.print("Integer.valueOf(" + pageBreakActionInnerLoop[i].getVarIterationsVarName() + ").intValue()");
			printWriter.println("; " + loopIterationVar + "++)");

			printWriter.println(innerLoopStack.getTabs() + "\t\t" + "{");

			printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "threadStep = " + threadStepSaveVar + ";"
					+ "\t\t// reset thread step counter for this loop");
			// Iterations are logged 1-based: the first pass prints iteration[1].
			printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log(\"   - inner loop \\\"" + StringToJava.convert(pageBreakActionInnerLoop[i].getLoopDescription()) + "\\\" iteration["
					+ "\" + (" + loopIterationVar + " + 1) + \"] started\");");

			// define vars and load vars from var source - all scope = per inner loop
			ProxySnifferVar proxySnifferVarInnerLoop[] = proxySnifferVarHandler.getInnerLoopVars(pageBreakActionInnerLoop[i]);
			// Inner-loop vars are re-initialized at the start of every iteration;
			// getInnerLoopInitialValue can base them on the iteration counter.
			if (proxySnifferVarInnerLoop.length > 0)
			{
				printWriter.println();
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "// customised vars from web admin var handler: scope = per inner loop");
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
				{
					// The small model declares them as locals inside the loop body, the large
					// model assigns the fields declared in the class header.
					if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL)
						printWriter
							.println(innerLoopStack.getTabs()
								+ "\t\t\t" + "String "	+ proxySnifferVarInnerLoop[j].getName() + " = "
								+ getInnerLoopInitialValue(proxySnifferVarInnerLoop[j], loopIterationVar) + ";");
					else
						printWriter
							.println(innerLoopStack.getTabs()
								+ "\t\t\t" + proxySnifferVarInnerLoop[j].getName() + " = "
								+ getInnerLoopInitialValue(proxySnifferVarInnerLoop[j], loopIterationVar) + ";");
				}

				// log vars
				printWriter.println();
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log();");
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
						printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log(\"<<< "
							+ proxySnifferVarInnerLoop[j].getName() + " = \" + "
							+ proxySnifferVarInnerLoop[j].getName() + ");");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log();");
			}

			// read var source scope = per inner loop
			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile[] = proxySnifferVarSourceHandler.getVarSourceTextfiles(pageBreakActionInnerLoop[i].getUniqueKey());
			// Text files bound to this loop action's unique key advance one line per iteration.
			if (proxySnifferVarSourceTextfile.length > 0)
			{
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "// read next line from input file: scope = inner loop");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "try");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "{");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "synchronized (inputFileLock)");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "{");

				// At end of file the whole execute() returns true, leaving the inner loop and the
				// outer loop at once.
				for (int j = 0; j < proxySnifferVarSourceTextfile.length; j++)
				{
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + "if (!"
							+ proxySnifferVarSourceTextfile[j].getFilenameAsJavaVar() + ".getNextLine())");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + "{");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t\t" + "abortByEofInputFile();");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t\t"
							+ "return true;\t\t// eof of input file - no error from web server");
					printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + "}");
				}

				// The vars are read again and sorted by name for a stable order of the column
				// assignments.
				proxySnifferVarInnerLoop = proxySnifferVarHandler.getInnerLoopVars(pageBreakActionInnerLoop[i]);
				ProxySnifferVarHandler.sortByName(proxySnifferVarInnerLoop);
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
				{
					// extractors of source type 30 (input file)
					ProxySnifferVarExtractorDataInstance[] proxySnifferVarExtractors = proxySnifferVarInnerLoop[j]
							.getVarExtractors(30);
					for (int k = 0; k < proxySnifferVarExtractors.length; k++)
					{
						ProxySnifferVarExtractorInputFile proxySnifferVarExtractorInputFile = (ProxySnifferVarExtractorInputFile) proxySnifferVarExtractors[k];
						ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileTmp = (ProxySnifferVarSourceTextfile) proxySnifferVarSourceHandler
								.getVarSource(proxySnifferVarExtractorInputFile.getVarSourceKey());
						printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t\t" + proxySnifferVarInnerLoop[j].getName() + " = new String("
								+ proxySnifferVarSourceTextfileTmp.getFilenameAsJavaVar() + ".getLineVar("
								+ proxySnifferVarExtractorInputFile.getLineColumn() + "));");
					}

				}

				// log
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "}");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "log();");
				for (int j = 0; j < proxySnifferVarInnerLoop.length; j++)
				{
					ProxySnifferVarExtractorDataInstance[] proxySnifferVarExtractors = proxySnifferVarInnerLoop[j]
							.getVarExtractors(30);
					for (int k = 0; k < proxySnifferVarExtractors.length; k++)
					{
						printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "log(\"<<< "
								+ proxySnifferVarInnerLoop[j].getName() + " = \" + " + proxySnifferVarInnerLoop[j].getName() + ");");
					}
				}

				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "}");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "catch (IOException ie)");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "{");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t" + "abortByEofInputFile();");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t\t"
						+ "return true;\t\t\t\t// eof of input file - no error from web server");
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "}");
			}
			
			// add pacing info to generated code
			if(pageBreakActionInnerLoop[i].isEnablePacing())
			{
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "log();");
				// The start time var is declared inside the loop body and paired by the stack with
				// the elapsed and pacing vars that markRecordEndOfInnerLoop writes at the loop
				// end.
				printWriter.println(innerLoopStack.getTabs() + "\t\t\t" + "long " + innerLoopStack.getNextLoopStartTimeVarName() + " = System.currentTimeMillis();" + "\t\t// mark start time of loop - used for pacing");
			}

			// push information, to find the correct close brace \} for 
			// the inner loop syntax element
			innerLoopStack.push(pageBreakActionInnerLoop[i], indentCounter);
		}
	}

	
	
	
	/**
	 * Writes markup for closing terminated inner loops.
	 * 
	 * @param  requestRec  current record 
	 * @param  pageNumber  current page number
	 * @return  string with markup for closing terminated inner loops
	 */
	private String markRecordEndOfInnerLoop(ProxyDataRecord requestRec, int pageNumber) throws IOException
	{
		// Builds in a string the code that closes every inner loop ending at the given record, so
		// write() can decide where to print it.
		StringWriter tempWriterLocal = new StringWriter();
		PrintWriter out = new PrintWriter(tempWriterLocal);
		
		PageBreakActionInnerLoop endLoop;
		boolean hasInnerLoopToClose;
		
		// The stack is asked again after each closed loop, so several loops ending at the same
		// record close one after another.
		hasInnerLoopToClose = innerLoopStack.hasNextEndLoop(requestRec, pageNumber);
		while (hasInnerLoopToClose)
		{
			endLoop = innerLoopStack.getNextEndInnerLoop();
			
			// Pacing pads each iteration to a minimum duration: the elapsed time since the
			// iteration start is compared with the demand and the difference is slept.
			if (endLoop.isEnablePacing() == true)
			{
				// write code for pacing demand (final think time)
				
				out.println();
				out.println();
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "// apply pacing");
				// markEndOfPage closes the timing of the current page before the pacing sleep, so
				// the sleep is not added to page response time.
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "markEndOfPage(performanceData);");
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "long " +  innerLoopStack.getNextEndLoopTimeElapsedVar() 
						+ " = System.currentTimeMillis() - " + innerLoopStack.getNextEndStartTimeVar() + ";");
				
				// start of pacing depends from pacing type (1 = fixed time, 2 = time from variable):
				if (endLoop.getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_FIXED)
				{
					// Fixed pacing is given in seconds; a value of 10 gives 10 * 1000 ms, and an
					// elapsed time of 3200 ms then leads to a sleep of 6800 ms.
					out.println(innerLoopStack.getTabs() + "\t\t\t" 
							+ "long " + innerLoopStack.getNextEndLoopTimePacingVar()
							+ " = " + endLoop.getFixedPacingTime() + " * 1000;");
				}
				if (endLoop.getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_USE_VAR)
				{
					// Var pacing parses the var as seconds on each iteration; a non-numeric value
					// throws NumberFormatException at run time.
					out.println(innerLoopStack.getTabs() + "\t\t\t" 
							+ "long " + innerLoopStack.getNextEndLoopTimePacingVar()
							+ " = Long.valueOf(" + endLoop.getVarPacingTimeVarName() + ").longValue() * 1000;");
				}
				
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "log(\"   - inner loop \\\"" + StringToJava.convert(endLoop.getLoopDescription()) 
						+ "\\\" pacing: elapsed loop time = \" + " + innerLoopStack.getNextEndLoopTimeElapsedVar()
						+ " + \"ms, pacing demand=\" + " + innerLoopStack.getNextEndLoopTimePacingVar() + " + \"ms\");");
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "if (" + innerLoopStack.getNextEndLoopTimeElapsedVar() 
						+ " < " + innerLoopStack.getNextEndLoopTimePacingVar() + ")");
				
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "{");
				// threadStep is lowered by one before the sleep and raised again after it.
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "threadStep = threadStep - 1;");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" 
						+ "log(\"   - inner loop \\\"" + StringToJava.convert(endLoop.getLoopDescription()) 
						+ "\\\" pacing: sleeping for \" + (" + innerLoopStack.getNextEndLoopTimePacingVar() 
						+ " - " + innerLoopStack.getNextEndLoopTimeElapsedVar() + ") + \"ms ...\");");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" 
						+ "Thread.currentThread().sleep(" + innerLoopStack.getNextEndLoopTimePacingVar() 
						+ " - " + innerLoopStack.getNextEndLoopTimeElapsedVar() + ");");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "threadStep++;");
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "}");
				
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "else");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "log(\"   - inner loop \\\"" 
						+ StringToJava.convert(endLoop.getLoopDescription()) + "\\\" pacing: [no pacing delay applied]\");");
			}
			
			// do the normal loop-end-work
			out.println();
			out.println();
			// Logs the 1-based number of the iteration just finished.
			out.println(innerLoopStack.getTabs() + "\t\t\t" 
					+ "log(\"   - inner loop \\\"" + StringToJava.convert(endLoop.getLoopDescription()) 
					+ "\\\" iteration[\" + (" + innerLoopStack.getNextEndIterationVar() 
					+ " + 1) + \"] done\");");
			
			// action 1: leave the loop when the max. test duration is reached
			if (endLoop.getOnTestTimeExceededAction() == PageBreakActionInnerLoop.ON_TEST_TIME_EXC_BREAK_LOOP)
			{
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "");
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "// check if max. test duration reached");
				out.println(innerLoopStack.getTabs() + "\t\t\t" 
						+ "if ((maxTestDuration > 0) && (((System.currentTimeMillis() - testDurationStart) / 1000) >= maxTestDuration))");
				out.println(innerLoopStack.getTabs() + "\t\t\t\t" + "break;");
			}
			// The closing brace carries the loop description as a trailing comment to show which
			// loop ends there.
			out.println(innerLoopStack.getTabs() + "\t\t" + "}" 
					+ "\t\t" + "// end of inner loop: \"" + endLoop.getLoopDescription() + "\"");
			
			hasInnerLoopToClose = innerLoopStack.hasNextEndLoop(requestRec, pageNumber);
		}
		
		// Closing a StringWriter has no effect, so its text can still be read afterwards.
		tempWriterLocal.close();
		out.close();
			
		return tempWriterLocal.toString();
	}
	
	
	
	/**
	 * Writes comment for one recorded page break method.
	 * 
	 * @param  out  output stream
	 * @param  pageNumber  page number
	 * @param  hpb  descriptor of the page break
	 */
	private void writeRecordPageBreakMethodComment(PrintWriter out, int pageNumber, HttpPageBreak hpb)
	{
		// Writes the heading comment at the start of a page's code buffer; a null page break
		// stands for the virtual page 0 before the first real break.
		String comment = null;
		
		if (hpb != null)
		{
			comment = hpb.getComment();
		}
		else
		{
			comment = "virtual page 0 for http requests before first real page - normally empty";
		}
		
		// A page break without a comment yields "# Page #N: " with an empty tail.
		if (comment == null)
			comment = "";
		
		String commentLine1 = "# Page #" + pageNumber + ": " + comment;
		
		// The underline is "# " followed by dashes until it matches the heading length: "# Page
		// #2: Login" (16 characters) gets 14 dashes.
		String commentLine2 = "# ";
		while (commentLine2.length() < commentLine1.length())
		{
			commentLine2+= '-';
		}
		
		// Conversion comes after the underline is measured, so escapes do not lengthen the
		// underline.
		commentLine1 = StringToJava.convert(commentLine1);
		
		out.println("\t\t// " + commentLine1);
		out.println("\t\t// " + commentLine2);
	}
	
	
	
	/**
	 * Writes the execution of the virtual page #0 method.
	 * 
	 * @param  out  output stream
	 * @param  pageNumber  page number
	 */
	private void writeVirtualFirstPageBreak(PrintWriter out, int pageNumber)
	{
		// Large model only: writes into execute() the call of executePage_0 for requests before
		// the first page break; a failing page makes execute() return false.
		out.println("");
		out.println("");
		out.println("");
		out.println(innerLoopStack.getTabs() + "\t\t" + "// --- VIRTUAL PAGE #0 ---");
		out.println(innerLoopStack.getTabs() + "\t\t" + "if (!executePage_" + pageNumber + "(loopPluginContext, httpLogVectorObject))");
		out.println(innerLoopStack.getTabs() + "\t\t\t" + "return false;");
	}
	
	
	
	/**
	 * Writes markup of a page break + execution of page break method
	 * for one test session.
	 * 
	 * @param  out  output stream
	 * @param  testNumber  test counter
	 * @param  pageNumber  page number
	 * @param  hpb  descriptor of the page break
	 * @param  numberOfHttpRequests  number of http request in the page
	 */
	private void writeRecordPageBreak(PrintWriter out, int testNumber, int pageNumber, HttpPageBreak hpb, int numberOfHttpRequests)
	{
		// Writes the page break into execute() or the page buffer: log lines, the setPageBreak
		// call with think time and optional screenshot, and in the large model the calls of the
		// page's executePage_ methods.
		if (hpb.getScreenshotImage() != null)
		{
			pageBreakScreenshotImageVector.addElement(new ScreenshotImageElement(pageNumber, hpb.getScreenshotImage()));
		}
		
		// The screenshot is queued for writePageBreakScreenshots, which creates the field
		// page<N>Screenshot referenced by the setPageBreak call below.
		String comment = hpb.getComment();
		if (comment == null)
			comment = "";
		
		// Same heading and underline rule as writeRecordPageBreakMethodComment: the dashes match
		// the unescaped length.
		String commentLine1 = "# Page #" + pageNumber + ": " + comment;
		
		String commentLine2 = "# ";
		while (commentLine2.length() < commentLine1.length())
		{
			commentLine2+= '-';
		}
		
		commentLine1 = StringToJava.convert(commentLine1);
		
		
		out.println("");
		out.println("");
		out.println("");
		out.println(innerLoopStack.getTabs() + "\t\t" + "// --- PAGE BREAK: Test [" + testNumber + "] ---");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log();");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log();");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log(\"" + commentLine1 + "\");");
		out.println(innerLoopStack.getTabs() + "\t\t" + "log(\"" + commentLine2 + "\");");
		
		String sleepTimeMillis = "";
		// Without a delay var the recorded think time is written in milliseconds; with one, the
		// var is parsed as seconds and multiplied by 1000 at run time.
		if (hpb.getDelaySecondsVarName() == null)
		{
			// fixed think time
			sleepTimeMillis = hpb.getDelayMillis() + "";
		}
		else
		{
			sleepTimeMillis = "Long.valueOf(" + hpb.getDelaySecondsVarName() + ").longValue() * 1000"; 
		}
		
		String screenshotImageVarRef = "";
		if (hpb.getScreenshotImage() != null)
		{
			screenshotImageVarRef = ", page" + pageNumber + "Screenshot";
		}
		
		// setPageBreak returns the next threadStep; substring(2) drops the leading "# ", so "#
		// Page #2: Login" is passed as "Page #2: Login".
		out.println(innerLoopStack.getTabs() + "\t\t" 
				+ "threadStep = setPageBreak(performanceData, threadStep, \"" + commentLine1.substring(2) 
				+ "\", " + sleepTimeMillis + ", " + hpb.getRandomization() + screenshotImageVarRef
				+ ");\t\t"
				+ "// hint: param #4 is the user's think time in milliseconds, "
				+ "param #5 is randomness of the user's think time in percent (+/- 0..100%)");
		
		out.println(innerLoopStack.getTabs() + "\t\t" + "log();");
		
		
		if (this.codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
		{
			// count the needed sub-page-methods
			int pageMethodCount = numberOfHttpRequests / ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			// The number of page methods is the request count divided by
			// MAX_URL_CALLS_PER_SUBPAGE, rounded up; with a limit of 10, 25 requests need 2 + 1 =
			// 3 methods.
			int restCount = numberOfHttpRequests % ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			if (restCount > 0)
				pageMethodCount++;
			// A page without requests still gets one call, matching the at least one method that
			// writeLargeMethods writes for every page.
			if (pageMethodCount == 0)
				pageMethodCount = 1;
			
			// execute (all parts of) the page-method (-methods)
			out.println("");
			for (int t=0; t<pageMethodCount; t++)
			{
				// The first method has no suffix and later ones get "_1", "_2", ..., which must
				// match the names writeLargeMethods creates.
				String belongingsPart = "";
				if (t > 0)
					belongingsPart = "_" + t;
				
				out.println(innerLoopStack.getTabs() + "\t\t" + "if (!executePage_" + pageNumber + belongingsPart + "(loopPluginContext, httpLogVectorObject))"); 
				out.println(innerLoopStack.getTabs() + "\t\t\t" + "return false;");
			}
		}
	}
	
	
	
	/**
	 * Writes page break methods.
	 * 
	 * @param  out  output stream
	 * @param  pageBreakCodeVector  vector with page break code (one string per page)
	 */
	private void writeLargeMethods(PrintWriter out, Vector pageBreakCodeVector)
	{
		// Writes one or more executePage_ methods per stored page buffer; their count and names
		// follow the same rounding as the calls written by writeRecordPageBreak, and the two must
		// agree for the generated class to compile.
		for (int page=0; page < pageBreakCodeVector.size(); page++)
		{
			// split the page break code
			String code = (String)pageBreakCodeVector.elementAt(page);
			// Each piece is the code of one request; the page heading written by
			// writeRecordPageBreakMethodComment begins the first piece.
			String[] pageMethodParts = splitUrlsInCode(code);
			
			
			// count the needed sub-page-methods
			int pageMethodCount = pageMethodParts.length / ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			// Same rounding as in writeRecordPageBreak, but here based on the number of split
			// pieces of the page.
			int restCount = pageMethodParts.length % ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE;
			if (restCount > 0)
				pageMethodCount++;
			if (pageMethodCount == 0)
				pageMethodCount = 1;
			
			
			// for all sub-page-methods (parts of the real page)
			for (int t=0; t<pageMethodCount; t++)
			{
				String belongingsPart = "";
				if (t > 0)
					belongingsPart = "_" + t;
				
				out.println("");
				out.println("");
				out.println("\t/**");
				out.println("\t * Recorded http requests of page #" + page + belongingsPart + ".");
				out.println("\t *");
				out.println("\t * @return  true:  method successful completed.");
				out.println("\t *          false: method/loop failed.");
				out.println("\t */");
				// The methods receive the loop plug-in context and the HTTP log object because
				// both are locals of execute().
				out.println("\tboolean executePage_" + page + belongingsPart + "(LoadtestPluginContext loopPluginContext, Object httpLogVectorObject) throws Exception");
				out.println("\t{");
					
				// Continuation methods start with a comment such as "... continuing page #3
				// (fragment 2 of 3)".
				if (t > 0)
				{
					String commentLine1 = "// ... continuing page #" + page + " (fragment " + (t + 1) + " of " + (pageMethodCount) + ")";
					
					String commentLine2 = "// ";
					while (commentLine2.length() < commentLine1.length())
					{
						commentLine2+= '-';
					}
					
					out.println("\t\t" + commentLine1);
					out.println("\t\t" + commentLine2);
				}
				
				// write page-method-part code
				for (int k=(t * ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE); 
					((k < (t * ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE) + ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE)) && (k < pageMethodParts.length);
					k++)
				{
					// Method t writes pieces t*M to t*M+M-1, where M is MAX_URL_CALLS_PER_SUBPAGE,
					// cut off at the last piece.
					out.println(pageMethodParts[k]);
				}
				
				
				out.println("");
				out.println("\t\t" + "// all http requests of page #" + page + belongingsPart + " successful done");
				// A failing request returns false from inside the piece code, so reaching this
				// line means every request of the fragment passed.
				out.println("\t\treturn true;");
				
				out.println("\t}");
			} // (all parts of the page-method-code)
			
		} // (all pages code)
	}
	
	
	
	/**
	 * Splits the page break code into the code parts that end with a
	 * separator marker; code after the last marker is not returned.
	 * 
	 * @param  pageBreakCode  code of one page
	 * @return  code parts
	 */
	private String[] splitUrlsInCode(String pageBreakCode)
	{
		// Collects the text between consecutive markers; "A<m>B<m>C" gives ["A","B"].
		Vector resultVector = new Vector();
		int start = 0;
		int pos = pageBreakCode.indexOf("\r\n// {#$!+&*&+!$#}", start);
		
		while (pos != -1)
		{
			resultVector.addElement(pageBreakCode.substring(start, pos));
			
			// The search resumes right after the marker, so the marker text itself never appears
			// in a piece.
			start = pos + "\r\n// {#$!+&*&+!$#}".length();
			pos = pageBreakCode.indexOf("\r\n// {#$!+&*&+!$#}", start);
		}
		
		String[] result = new String[resultVector.size()];
		for (int i=0; i<resultVector.size(); i++)
		{
			result[i] = (String)resultVector.elementAt(i);
		}
		
		return result;
	}

	

    /**
     * Writes the Java source for one recorded request: its locals, request header, execution,
     * response checks, var extraction and plugin calls. localId numbers the emitted locals,
     * globalId is only logged, and codeStructureModel is passed to Tab, which indents only for
     * the small model. Throws IOException on an unknown content test algorithm.
     */
    private void writeHttpRequest(PrintWriter printWriter, int globalId, 
                                  int localId, ProxyDataRecord proxyDataRecord,
                                  int httpContentTestAlgorithm, 
                                  ProxySnifferVarSourceHandler varSourceHandler,
                                  ProxySnifferVarHandler varHandler,
                                  int codeStructureModel)
        throws IOException
    {
        // Recorded request, response and content test settings of the record; the response
        // supplies title, status, content type and size for the checks.
        HttpRequest httpRequest = proxyDataRecord.getHttpRequest();
        HttpResponse httpResponse = proxyDataRecord.getHttpResponse();
        HttpContentTest httpContentTest = proxyDataRecord.getHttpContentTest();
        int i;

        // localId is zero-padded to four digits, 7 becomes "0007", and suffixes every generated
        // local so that requests in one method never clash; ids of five or more digits stay
        // unpadded.
        String idASCII = "" + localId;
        while (idASCII.length() < 4) idASCII = "0" + idASCII;

    
        //--- write HTTP REQUEST (dump header only)

        Tab t = new Tab(printWriter, codeStructureModel, innerLoopStack);
    
        t.println("");                    
        t.println("");                    
        t.println("");                    
        // The heading shows the position in the record list and the display index in the web admin
        // list.
        t.println("		// --- HTTP REQUEST: Test [" + localId + "] <- WEB ADMIN Index " + globalId + " ---");		
    
        // The page title is logged only when the recorded response had one.
        String pageTitle = httpResponse.getHtmlTitle();
        if (pageTitle != null)
        {
    	    t.println("		log();");	    
    	    t.println("		log(\"# title: " + StringToJava.convert(pageTitle) + "\");");	    
        }

        
        // Set when protocol, host or port come from a var; the Host header is then rebuilt at run
        // time from those values instead of using the recorded one.
        boolean controlSsl = false;
        String defaultProt = "http";
        if (httpRequest.useSSL()) defaultProt = "https";
        ProxySnifferVar var;
        ProxySnifferVar vars[];
        ProxySnifferVarAssignerDataInstance varAssigners[];

        
        // A result of 1 or more means vars are assigned to the request protocol; only the first
        // selected var is used.
        if (varHandler.selectRequestProtocolVarsAndAssigners(proxyDataRecord.getId()) >= 1)
        {
            controlSsl = true;
    		vars = varHandler.getSelectedVars();
    		var = vars[0];
    	    t.println("		String requestProt" + idASCII + " = " + var.getName() + ";");
        }
        else
    	    t.println("		String requestProt" + idASCII + " = \"" + defaultProt + "\";");
        
        if (varHandler.selectRequestHostVarsAndAssigners(proxyDataRecord.getId()) >= 1)
        {
            controlSsl = true;
    		vars = varHandler.getSelectedVars();
    		var = vars[0];
    	    t.println("		String requestHost" + idASCII + " = " + var.getName() + ";");
        }
        else
    	    t.println("		String requestHost" + idASCII + " = \"" + httpRequest.getHost() + "\";");
        
        if (varHandler.selectRequestPortVarsAndAssigners(proxyDataRecord.getId()) >= 1)
        {
            controlSsl = true;
    		vars = varHandler.getSelectedVars();
    		var = vars[0];
    	    // A port var is parsed with Integer.valueOf, so a non-numeric value throws
    	    // NumberFormatException at run time.
    	    t.println("		int    requestPort" + idASCII + " = Integer.valueOf(" + var.getName() + ").intValue();");
        }
        else
    	    t.println("		int    requestPort" + idASCII + " = " + httpRequest.getPort() + ";");
	    
    	    
	//--- extract request file
        String requestFile = StringToJava.convert(httpRequest.getUri());
	
	    // The URI is split only at a '?' that is neither the first nor the last character:
	    // "/a?x=1" gives file "/a" and parameters "x=1", while "/a?" stays one file string.
	    if (requestFile.indexOf("?") > 0 && !requestFile.endsWith("?"))
	    {
    	    // -- scan and process file name and parameters
    	    
    	    HttpCgiParamHandler cgiParams;
    	
    	    int pos = requestFile.indexOf("?");
    	    String file = requestFile.substring(0, pos);
	        String params = requestFile.substring(pos + 1);
		
	        // Session id handling: strip ";jsessionid=..." from the path, or, when a rewrite var
	        // exists, keep the path up to '=' and append the var, or copy the path unchanged.
	        if (stripJ2EEsessionId)
	        {
	        	file = stripJsessionId(file);
    	        t.println("		String requestFile" + idASCII + " = \"" + file + "\" +");
	        }
	        else if (urlRewriteParameterName != null && hasJsessionId(file, urlRewriteParameterName))
	        {
	        	file = getJsessionIdHeadFile(file);
        	    // The statement stays open with '+' because the parameters follow on the next
        	    // lines.
        	    t.println("		String requestFile" + idASCII + " = \"" + file + "\" + " + urlRewriteVarName + " +");
	        }
	        else
	            t.println("		String requestFile" + idASCII + " = \"" + file + "\" +");	        
	            
	        // The parameter handler splits the query into name, separator and value vectors of
	        // equal length, indexed together below.
	        cgiParams = new HttpCgiParamHandler(params);
		
    	    Vector paramNameVector = cgiParams.getParamNameVector();
    	    // The separator is printed between name and value as recorded.
    	    Vector paramEqualVector = cgiParams.getParamEqualVector();
    	    Vector paramValueVector = cgiParams.getParamValueVector();
    	    
            String paramName;
            String paramEqual;
            String paramValue;
            
            boolean paramIsVar;
            
            for (int paramNr = 0; paramNr < paramNameVector.size(); paramNr++)
		    {
                paramName = (String)paramNameVector.elementAt(paramNr);
                paramEqual = (String)paramEqualVector.elementAt(paramNr);
                paramValue = (String)paramValueVector.elementAt(paramNr);
        
                // -- check if this cgi parameter has a var assigner
                
                paramIsVar = (varHandler.selectUrlCgiVarsAndAssignersEncDec(proxyDataRecord.getId(), paramName) > 0);
		        
	            // Each parameter goes on its own line; the first starts with '?' and the rest with
	            // '&'.
	            t.print("				\"");
	            
			    if (paramNr > 0)
	                t.print("&");
	            else
	                t.print("?");
	            
	            t.print(paramName + paramEqual);
                
                // Parameters without a var are copied as recorded; 16384 is the same limit as
                // MAX_EMBEDDED_PARAM_LENGTH.
                if (!paramIsVar)
                {
                    // long values are moved to the external parameter file
                    if (paramValue.length() <= 16384)
                        t.print(paramValue + "\"");
                    else
                    {
                        // The external key joins request id and parameter position, e.g.
                        // "extVar0012_3".
                        String paramVarName = "extVar" + idASCII + "_" + paramNr;
                        externalParamFile.putParam(paramVarName, paramValue);
                        t.print("\" + externalParamFile.getParamValue(\"" + paramVarName + "\")");						
                    }
                }
		        else
		        {
                    // Only the first var assigned to the parameter is used, together with its
                    // value action.
                    var = varHandler.getSelectedVars()[0];
    
                    // 0 == no action, 1 == URL encode, 2 == URL decode
                    switch (varHandler.getSelectedValueActions()[0])
                    {
   	                    case 0 :
    		            	t.print("\" + " + var.getName());
    		            	break;
    		            	
   	                    case 1 :
    		            	t.print("\" + java.net.URLEncoder.encode(" + var.getName() + ")");
    		            	break;
    		            	
   	                    case 2 :
    		            	t.print("\" + java.net.URLDecoder.decode(" + var.getName() + ")");
    		            	break;
                    }
                }
                
		        // The last parameter ends the statement with ';', every other one continues it
		        // with '+'.
		        if (paramNr == paramNameVector.size() - 1)
                    t.print(";");
                else
		            t.print(" +");
		            
	            // Var parameters keep the recorded value as a trailing comment for comparison.
	            if (paramIsVar)
	                t.print("		// recorded value = " + paramValue);
	                
                t.println();
		    }
	    }
	    else 
	    {
	        // -- scan and process only file name (no CGI parameters)
	        
	        if (stripJ2EEsessionId)
	        {
	        	// Without parameters, the same three session id cases apply to the whole path.
	        	requestFile = stripJsessionId(requestFile);
    	        t.println("		String requestFile" + idASCII + " = \"" + requestFile + "\";");
	        }
	        else if (urlRewriteParameterName != null && hasJsessionId(requestFile, urlRewriteParameterName))
	        {
	        	requestFile = getJsessionIdHeadFile(requestFile);
        	    t.println("		String requestFile" + idASCII + " = \"" + requestFile + "\" + " + urlRewriteVarName + ";");
	        }
	        else
	            t.println("		String requestFile" + idASCII + " = \"" + requestFile + "\";");
	    }
		
	    
	//--- check and replace variable within method to access web server (requestFile)
	
	    varHandler.selectRequestFileTextPatternVarsAndAssigners(proxyDataRecord.getId());

		// Vars and assigners come back as parallel arrays, so vars[i] is the var of
		// varAssigners[i].
		vars = varHandler.getSelectedVars();
		varAssigners = varHandler.getSelectedVarAssigners();
		
		for (i = 0; i < varAssigners.length; i++)
		{
		    ProxySnifferVarAssignerRequestFileTextPattern varAssigner = (ProxySnifferVarAssignerRequestFileTextPattern)varAssigners[i];
		    // Occurrence position 0 replaces every occurrence; any other value replaces only that
		    // occurrence, as the generated comment states.
		    int occPos = varAssigner.getReplaceOccurrencePosition();
	        String comment = "search and replace request file fragment \"" + StringToJava.convert(varAssigner.getReplaceText()) + "\" with variable '" + vars[i].getName() + "' ";
	        if (occPos != 0)
	            comment += "at occurrence position " + occPos;
	        else
	            comment += "on all occurrences";

    	    // Each assigner wraps requestFile in Lib.replaceTextPattern, so several assigners are
    	    // applied one after another.
    	    t.println("		requestFile" + idASCII + " = Lib.replaceTextPattern(requestFile" + idASCII + ", \""
	                    + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", "
	                    + vars[i].getName() + ", "
	                    + occPos
	                    + ");"
	                    + "		// "
	                    + comment);
        }
        
        if (varAssigners.length > 0) t.println("");


    //--- write HTTP REQUEST REQUEST CONTENT (if any)
	
	    boolean multipartFormRequest = false;
	    boolean applicationXwwwFormUrlencoded = false;
        boolean amfRequest = false; 

	    // Request content code is written only for requests with a positive content length;
	    // otherwise HttpTestURL receives null.
	    if (httpRequest.getContentLength() > 0)
	    {
		    String contentType = httpRequest.getContentType();
			
			// A missing content type writes the raw content as a fully escaped string.
			if (contentType != null)
			{
			    // -- handle multipart FORM request

				if (contentType.equalsIgnoreCase("multipart/form-data") == true)
				{
					// get varAssigners
					varHandler.selectRequestMultipartFormVarsAndAssigners(proxyDataRecord.getId());
				    
			        // Multipart vars and assigners are selected before the content is expanded,
			        // because the disposition buffer needs them.
			        vars = varHandler.getSelectedVars();
			        varAssigners = varHandler.getSelectedVarAssigners();
				    
				    // scan header for request disposition boundary string
				    String boundary = null;
			        String contentTypeHeaderField = httpRequest.getHeaderField("Content-Type");
				    if (contentTypeHeaderField != null)
				    {
				        // The boundary is the trimmed text after the '=' that follows "boundary"
				        // (searched case-insensitively); "multipart/form-data; boundary=----abc"
				        // gives "----abc", and null when absent.
				        int pos = contentTypeHeaderField.toLowerCase().indexOf("boundary");
				        if (pos != -1)
				        {
				            contentTypeHeaderField = contentTypeHeaderField.substring(pos);
					        pos = contentTypeHeaderField.indexOf("=");
					        if (pos != -1) 
					            boundary = contentTypeHeaderField.substring(pos + 1).trim();
				        }
				    }
				    
		            
					// expand request disposition
		            RequestDispositionBuffer requestDispositionBuffer = new RequestDispositionBuffer(httpRequest.getContent());
					// The disposition buffer writes its code straight to printWriter, producing
					// the binaryRequestContent local that the Content-Length header and
					// HttpTestURL use.
					requestDispositionBuffer.generate(printWriter, idASCII, boundary, vars, varAssigners);
					
					multipartFormRequest = true;
				}
				
			    // -- handle FORM request (cgi parameter & values)
				
				if (contentType.indexOf("x-www-form-urlencoded") >= 0)
				{
				    // Form content is turned into Java-escaped text byte by byte before it is
				    // parsed into parameters.
				    byte content[] = httpRequest.getContent();
                   
                    StringBuffer sb = new StringBuffer();
                    for (i = 0; i < content.length; i++)
                    {
                        switch (content[i])
                        {
                            case '\r' : sb.append("\\r");           break;
                            case '\n' : sb.append("\\n");           break;
                            case '\"' : sb.append('\\');
                                        sb.append('\"');            break;
                            case '\\' : sb.append('\\');
                                        sb.append('\\');            break;
                            default   : if (content[i] >= ' ' && content[i] <= '~') 
                                            sb.append((char)content[i]);
                                        else
                                        {
                                            int val = content[i];
                                            // Bytes are signed in Java, so -23 is moved into the
                                            // 0..255 range as 233, which toHex writes as "e9".
                                            if (val < 0) val += 256;
                                            sb.append("\\u00");
                                            sb.append(toHex(val));
                                        }
                        }
                    }
           			// The parameter handler parses the escaped text, so escapes stay inside names
           			// and values and end up verbatim in the generated literals.
           			HttpCgiParamHandler cgiParams = new HttpCgiParamHandler(sb.toString());
				    
		            t.println("		String requestContent" + idASCII + " = ");
				    
        		    Vector paramNameVector = cgiParams.getParamNameVector();
        		    Vector paramValueVector = cgiParams.getParamValueVector();
        		    
                    String paramName;
                    String paramValue;
                    
                    boolean paramIsVar;
                    
                    for (int paramNr = 0; paramNr < paramNameVector.size(); paramNr++)
        		    {
                        paramName = (String)paramNameVector.elementAt(paramNr);
                        paramValue = (String)paramValueVector.elementAt(paramNr);
                
                        paramIsVar = (varHandler.selectRequestContentVarsAndAssignersEncDec(proxyDataRecord.getId(), URLDecoder.decode(paramName)) > 0);   // CAUTION - need decoded parameter name for variable selection
				        
                        t.print("				\"");
                        
        				// Unlike the query string, form content needs no '?' before the first
        				// parameter.
        				if (paramNr > 0)
                            t.print("&");
                        
        				// Every form parameter is written with '=', even one recorded without a
        				// value.
        				t.print(paramName + "=");
                        
                        if (!paramIsVar)
                        {
                            // if this cgi parameter isn't a variable, use value (encoded)
   
                            if (paramValue.length() <= 16384)
                                t.print(paramValue + "\"");
                            else
                            {
                                String paramVarName = "extVar" + idASCII + "_" + paramNr;
                                externalParamFile.putParam(paramVarName, paramValue);
                                t.print("\" + externalParamFile.getParamValue(\"" + paramVarName + "\")");						
                            }
                        }
                        else
                        {
                            // if this cgi parameter is a variable, write 
                            // variable name and encode/decode if necessary
                            var = varHandler.getSelectedVars()[0];
    
	                        switch (varHandler.getSelectedValueActions()[0])
	                        {
	       	                    case 0 :
	        		            	t.print("\" + " + var.getName());
	        		            	break;
	        		            	
	       	                    case 1 :
	        		            	t.print("\" + java.net.URLEncoder.encode(" + var.getName() + ")");
	        		            	break;
	        		            	
	       	                    case 2 :
	        		            	t.print("\" + java.net.URLDecoder.decode(" + var.getName() + ")");
	        		            	break;
	                        }
                        }
                        
        		        // The last parameter ends the requestContent statement with ';'.
        		        if (paramNr == paramNameVector.size() - 1)
                            t.print(";");
                        else
        		            t.print(" +");

        	            if (paramIsVar)
        	                t.print("		// recorded value = " + paramValue);
                            
                        t.println();
        		    }
                    
					// The flag keeps the generic content branches below from writing
					// requestContent a second time.
					applicationXwwwFormUrlencoded = true;
				}
				
				// Text content that is not AMF is written line by line; everything else, AMF
				// included, becomes one escaped string.
				if (multipartFormRequest || applicationXwwwFormUrlencoded)
				{
				    // request content for multipart/form-data or
					// x-www-form-urlencoded is already written
				}
				else if (httpRequest.isAsciiContent() && !contentType.equalsIgnoreCase("APPLICATION/X-AMF"))
				{
    				// if non multipart or non applicationXwwwFormUrlencoded content is ASCII write it as ASCII
    		    	
    		        t.println("		String requestContent" + idASCII + " = ");
    		        
    			    // Without line pattern assigners the content is copied line by line; with
    			    // them, lines are rebuilt from text and var fragments.
    			    boolean textLinePatternsFound = (varHandler.selectRequestContentTextLinePatternVarsAndAssigners(proxyDataRecord.getId()) > 0);

    			    if (!textLinePatternsFound)
					{
    					// readLine drops every line ending, and the generated code appends "\r\n"
    					// to each line, so LF-only content becomes CRLF and a final line without
    					// terminator also gets one.
    					BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(httpRequest.getContent())));
    
    	                String line = reader.readLine();
        				while (line != null)
        				{
        				    t.print("				\"" + StringToJava.convertFull(line) + "\\r\\n\"");
        				    line = reader.readLine();
        				    // A line is followed by '+' when another line comes, otherwise by ';'
        				    // to end the statement.
        				    if (line != null)
        				        t.println(" +");
        				    else
        				        t.println(";");
        				}
    			
    					reader.close();
					}
					else
					{
    					// The assigner splits the recorded content into lines, and each assigner
    					// item replaces a token of a matched line with a var name.
    					TextLineTokenAssigner lineTokenAssigner = new TextLineTokenAssigner(httpRequest.getContentString());
    
	                    ProxySnifferVar[] textLineTokenVars = varHandler.getSelectedVars();
	                    ProxySnifferVarAssignerDataInstance[] textLineTokenVarAssigners = varHandler.getSelectedVarAssigners();
	                    
	                    TextLineTokenAssignerItem lineTokenAssignerItem;
	                    
	                    for (i = 0; i < textLineTokenVarAssigners.length; i++)
	                    {
	                        ProxySnifferVarAssignerRequestContentTextLinePattern varAssigner = (ProxySnifferVarAssignerRequestContentTextLinePattern)textLineTokenVarAssigners[i];
	                        
	                        lineTokenAssignerItem = new TextLineTokenAssignerItem(
	                                                            varAssigner.getSearchPatternPosition(),
	                                                            varAssigner.getSearchPattern(),
	                                                            varAssigner.getVarAssignLineOffset(),
	                                                            varAssigner.getDelimiterChars(),
	                                                            varAssigner.getTokenNumber(),
	                                                            textLineTokenVars[i].getName(),
	                                                            null);
	                                                            
	                        // false marks that the items are applied for code generation, as the
	                        // trailing remark states.
	                        lineTokenAssigner.applyAssignerItem(lineTokenAssignerItem, false);		   // fromRecording = false
	                    }
	                    
    				    Vector lines[] = lineTokenAssigner.getLineFragments(); 

    				    for (i = 0; i < lines.length; i++)
                        {
    				        t.print("				");

                            // A line made of a single text fragment is written as one literal;
                            // mixed lines join literals and var names.
                            boolean fragmentIsText = false;
                            
                            // fragment type 1 == plain text
                            if (lines[i].size() == 1 && ((TextLineTokenAssignerFragment)lines[i].elementAt(0)).getFragmentType() == TextLineTokenAssignerFragment.FRAGMENT_TYPE_TEXT)
                                fragmentIsText = true;
    				        
    				        if (fragmentIsText)
    				            t.print("\"" + StringToJava.convertFull(((TextLineTokenAssignerFragment)lines[i].elementAt(0)).getFragmentValue()) + "\\r\\n\"");
    				        else
    				        {
                                for (int j = 0; j < lines[i].size(); j++)
                                {
                                    if (j > 0)
                                        t.print(" + ");
                                        
                                    TextLineTokenAssignerFragment fragment = (TextLineTokenAssignerFragment)lines[i].elementAt(j);
                                    if (fragment.getFragmentType() == TextLineTokenAssignerFragment.FRAGMENT_TYPE_TEXT)
                                        t.print("\"" + StringToJava.convertFull(fragment.getFragmentValue()) + "\"");
                                    else
                                        t.print(fragment.getFragmentValue());
                                }
                                // Mixed lines get their CRLF as a separate literal after the last
                                // fragment.
                                t.print(" + \"\\r\\n\"");
                            }

    				        if (i < lines.length - 1)
    				            t.print(" +");
    				        else
    				            t.print(";");
    					        
                            t.println();
    				    }
					}
				}
				else
				{
    	            // Binary or AMF content is embedded as a fully escaped string literal.
    	            t.println("		String requestContent" + idASCII + " = \"" + StringToJava.convertFull(httpRequest.getContent()) + "\";");
    	            
                    // --- check and assign vars to AMF request (byte[] --> replace values with variables and write new byte[] amfRequestContent)
                    
                    varHandler.selectRequestAmfDataVarsAndAssigners(proxyDataRecord.getId());

            		vars = varHandler.getSelectedVars();
            		varAssigners = varHandler.getSelectedVarAssigners();
            		
            		// AMF assignment is generated only when vars are assigned; then
            		// amfRequestContent replaces requestContent for sending and Content-Length.
            		if (vars.length > 0)
            		{
    				    t.println("		");
    				    t.println("		// assign vars to AMF request");
    				    t.println("		amfRequestData = new AmfRequestData(requestContent" + idASCII + ");");
    				    
               		    for (i = 0; i < vars.length; i++)
	                    {
	                        ProxySnifferVarAssignerRequestAmfDataById varAssigner = (ProxySnifferVarAssignerRequestAmfDataById)varAssigners[i];
                            // Each assigner targets either AMF bodies or AMF headers by its unique
                            // AMF id.
                            if (varAssigner.assignToBodies())
                                t.println("		amfRequestData.replaceValueInAmfBodies(" + varAssigner.getUniqueAmfId() + ", " + vars[i].getName() + ");");
                            else
                                t.println("		amfRequestData.replaceValueInAmfHeaders(" + varAssigner.getUniqueAmfId() + ", " + vars[i].getName() + ");");
	                    }
            		    
            		    t.println("		amfRequestContent = amfRequestData.toByteArray();");
            		    t.println("		");
            		    
                        // The flag switches Content-Length and HttpTestURL to the rebuilt
                        // amfRequestContent.
                        amfRequest = true;
            		}

				}

                // --- check and replace variables with HTTP request content (requestContent)
                
                varHandler.selectRequestContentTextPatternVarsAndAssigners(proxyDataRecord.getId());

                // Text pattern assigners then rewrite requestContent; vars[i] pairs with
                // varAssigners[i].
                vars = varHandler.getSelectedVars();
                varAssigners = varHandler.getSelectedVarAssigners();

                for (i = 0; i < varAssigners.length; i++)
                {
                    ProxySnifferVarAssignerRequestContentTextPattern varAssigner = (ProxySnifferVarAssignerRequestContentTextPattern)varAssigners[i];
                    int occPos = varAssigner.getReplaceOccurrencePosition();
                    String comment = "search and replace content fragment \"" + StringToJava.convert(varAssigner.getReplaceText()) + "\" with variable '" + vars[i].getName() + "' ";
                    if (occPos != 0)
                        comment += "at occurrence position " + occPos;
                    else
                        comment += "on all occurrences";

                    // Occurrence position 0 means every occurrence, as the generated comment
                    // states.
                    t.println("		requestContent" + idASCII + " = Lib.replaceTextPattern(requestContent" + idASCII + ", \""
                                + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", "
                                + vars[i].getName() + ", "
                                + occPos
                                + ");"
                                + "		// "
                                + comment);
                }
                
                if (varAssigners.length > 0) t.println("");
                
    			
                // --- check and assign vars to XML request (String --> String)
                
                varHandler.selectRequestContentXmlVarsAndAssigners(proxyDataRecord.getId());

                vars = varHandler.getSelectedVars();
                varAssigners = varHandler.getSelectedVarAssigners();
                
                // An XML parser over requestContent is created only when XML assigners exist; the
                // document is turned back into text once all assignments are done.
                if (varAssigners.length > 0)
                {
                    t.println("		// assign vars to XML request");
                    t.println("		XmlContentParser xmlRequestContent" + idASCII + "parser = new XmlContentParser(requestContent" + idASCII + ", this);");
                }
                
                for (i = 0; i < varAssigners.length; i++)
                {
                    ProxySnifferVarAssignerRequestXml varAssigner = (ProxySnifferVarAssignerRequestXml)varAssigners[i];

                    // assign var (value action 1 == URL encode, 2 == URL decode)
                    String variableValue = vars[i].getName();
                    // Value action 1 URL-encodes and 2 URL-decodes the var value before it is
                    // assigned.
                    if (varAssigner.getValueAction() == 1)
                        variableValue = "java.net.URLEncoder.encode(" + variableValue + ")";
                    if (varAssigner.getValueAction() == 2)
                        variableValue = "java.net.URLDecoder.decode(" + variableValue + ")";

                    // Node values and attribute values each offer a full value replacement (method
                    // 1) or a pattern replacement inside the recorded value.
                    if (!varAssigner.assignAttribute())                             // --- assign node value
                    {
                        if (varAssigner.getAssignMethod() == 1)                                                             // --- assign full value
                            t.println("		xmlRequestContent" + idASCII + "parser.setNodeValue(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value = \"" + varAssigner.getRecordedValue() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                        else                                                                                                // --- assign replace pattern
                            t.println("		xmlRequestContent" + idASCII + "parser.setNodeValuePattern(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", \"" + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", " + varAssigner.getReplaceOccurrencePosition() + ", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value pattern = \"" + varAssigner.getReplaceText() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                    }
                    else                                                            // --- assign attribute value
                    {
                        if (varAssigner.getAssignMethod() == 1)                                                             // --- assign full value
                            t.println("		xmlRequestContent" + idASCII + "parser.setAttributeValue(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", \"" + StringToJava.convertFull(varAssigner.getAttributeName()) + "\", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value = \"" + varAssigner.getRecordedValue() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                        else                                                                                                // --- assign replace pattern
                            t.println("		xmlRequestContent" + idASCII + "parser.setAttributeValuePattern(\"" + StringToJava.convertFull(varAssigner.getXmlPath()) + "\", " + varAssigner.getOccurrenceCount() + ", \"" + StringToJava.convertFull(varAssigner.getAttributeName()) + "\", \"" + StringToJava.convertFull(varAssigner.getReplaceText()) + "\", " + varAssigner.getReplaceOccurrencePosition() + ", " + variableValue + ");"
                                        + "		"
                                        + "// recorded value pattern = \"" + varAssigner.getReplaceText() + "\" - replaced with value of var '" + vars[i].getName() + "'");
                    }
                }
                
                if (varAssigners.length > 0)
                {
                    // Writing the text back makes the later Content-Length and HttpTestURL calls
                    // use the modified XML.
                    t.println("		requestContent" + idASCII + " = xmlRequestContent" + idASCII + "parser.getXMLAsText();");
                    t.println("");
                }
                
	        }
			else
			{
				// Content-Type is null, write content as string
    	        t.println("		String requestContent" + idASCII + " = \"" + StringToJava.convertFull(httpRequest.getContent()) + "\";");
			}
	    }
	
    
	    // --- write request HTTP HEADER and check header variables
	        
	    Vector header = httpRequest.getHeader();
	    
	    String httpLine = "";
	    String httpField = "";
	    String httpValue = "";
	    
	    int pos;
	    
		// Method and HTTP version are chosen at run time around the file var, e.g. "GET " +
		// requestFile0012 + " HTTP/" + httpProtocolVersion.
		String requestLine = httpRequest.getHttpMethod() + " \" + requestFile" + idASCII + " + \" HTTP/\" + httpProtocolVersion + \"";			

	    t.println("		String requestHeader" + idASCII + " = \"" + requestLine + "\\r\\n\" + ");
		
	    // Tells whether a Connection header was recorded; when not, one is appended after the
	    // loop.
	    boolean connectionlineFound = false;

	    for (int j = 0; j < header.size(); j++)
	    {
	        // Lower-cased and trimmed for matching only; the original header line is what gets
	        // written out.
	        httpLine = ((String)header.elementAt(j)).trim().toLowerCase();
	        
	        httpField = "";
		    httpValue = "";
		    
		    // Field and value are split at the first ':'; a line without ':' leaves both empty.
		    pos = ((String)header.elementAt(j)).indexOf(":");
            
            if (pos != -1) 
            {
       	        httpField = (((String)header.elementAt(j)).substring(0, pos)).trim();
			    httpValue = (((String)header.elementAt(j)).substring(pos + 1)).trim();
            }
	        
	        // Proxy headers belong to the recording hop and are never replayed.
	        if (httpLine.startsWith("proxy-authorization")) continue;		   // filtered field within proxy recording
	        if (httpLine.startsWith("proxy-connection")) continue;		   // filtered field within proxy recording
	        
            // With the basic auth file, a recorded Basic Authorization header is replaced by the
            // per-user value computed in execute().
            if (httpLine.startsWith("authorization") && useBasicAuthFile)
            {	            
        		StringTokenizer token = new StringTokenizer(httpLine, ": \t\r\n");
        		token.nextToken();
        		// The second token is the scheme; a header of another scheme falls through to the
        		// checks below.
        		if (token.hasMoreTokens() && token.nextToken().equalsIgnoreCase("basic"))
        		{
			        t.println("				\"Authorization: Basic \" + basicUserAuthorization + \"\\r\\n\" + ");
			        continue;
        		}
    		}
            // Recorded Digest Authorization headers are always skipped, whether or not digest
            // support is on.
            if (httpLine.startsWith("authorization"))
            {
        		StringTokenizer token = new StringTokenizer(httpLine, ": \t\r\n");
        		token.nextToken();
        		if (token.hasMoreTokens() && token.nextToken().equalsIgnoreCase("digest"))
        			continue;						// skip recorded digest authorization
			}
	        
	        // Recorded cookies are dropped; the per-loop cookie handler passed to HttpTestURL is
	        // left to supply cookies.
	        if (httpLine.startsWith("cookie")) continue;
	        if (httpLine.startsWith("referer") && stripReferer) continue;	      
	        
	        if (httpLine.startsWith("accept:") && acceptAll)
	        {
			    t.println("				\"Accept: */*\\r\\n\" + ");
	            continue;
	        }
	        if (httpLine.startsWith("pragma") && !httpLine.endsWith("no-cache")) continue;
	        if (httpLine.startsWith("if-modified-since")) continue;
	        if (httpLine.startsWith("etag")) continue;
	        if (httpLine.startsWith("cache-control") && !httpLine.endsWith("no-cache")) continue;
	        
	        
	        // When protocol, host or port come from vars, the Host header is rebuilt at run time
	        // and the recorded line is kept as a comment.
	        if (httpLine.startsWith("host:") && controlSsl)
	        {
			    t.println("				\"Host: \" + ParseUrl.reconstructHostHeaderField(requestProt" + idASCII + ", requestHost" + idASCII + ", requestPort" + idASCII + ")" + " + \"\\r\\n\" + "
	                        + "		// recorded value = " + (String)header.elementAt(j));
            }
			else
   	        if (httpLine.startsWith("connection"))
   	        {
    	        connectionlineFound = true;
    	        
    	        // HTTP 1.0 always gets "Connection: close"; HTTP 1.1 gets Keep-Alive unless
    	        // allowKeepAlive is false.
    	        if (httpProtocolVersion != 1)
    			    t.println("				\"Connection: close\\r\\n\" + ");
    			else
    			{
    		        if (allowKeepAlive)
        				t.println("				\"Connection: Keep-Alive\\r\\n\" + ");
    		        else
        				t.println("				\"Connection: close\\r\\n\" + ");
        		}
            	
            }
    		else
            if (httpLine.startsWith("content-length") && httpRequest.getContentLength() > 0)
            {
                // Content-Length is computed at run time from the content actually sent:
                // requestContent, amfRequestContent or binaryRequestContent.
                if (!multipartFormRequest)
                {
                    if (!amfRequest)
                    {
                        t.print("				\"Content-Length: \" + requestContent" + idASCII + ".length() + \"\\r\\n\" + ");
                        t.println("		// " + StringToJava.convert((String)header.elementAt(j)));
                    }
                    else
       			        t.println("				\"Content-Length: \" + amfRequestContent.length + \"\\r\\n\" + ");
                }
                else
                {
                    t.print("				\"Content-Length: \" + binaryRequestContent" + idASCII + ".length + \"\\r\\n\" + ");
                    t.println("		// " + StringToJava.convert((String)header.elementAt(j)));
                }
			}
			else
			{
                // --- write remaining HTTP HEADER fields
    			// --- check and assign var values to HTTP request header fields
        				        
                // filter HTTP header fields without var assigners 
                ProxySnifferVarAssignerRequestHeader[] requestHeaderVarAssigners = varHandler.getRequestHeaderVarAssigners(proxyDataRecord.getId(), httpField);
                
                // Headers without assigners are copied as recorded.
                if (requestHeaderVarAssigners.length == 0)
                    t.println("				\"" + StringToJava.convert((String)header.elementAt(j)) + "\\r\\n\" + ");
				else
                {
                    // Method 1 replaces the whole value with the first assigner's var, optionally
                    // URL-encoded or decoded.
                    if (requestHeaderVarAssigners[0].getAssignMethod() == 1)
        		    {
                        // Case I: replace full http field value with var value
                        
                        String variableValue = requestHeaderVarAssigners[0].getVarName();        // only the first var assigner is used for a full value replacement
                        
                        // if necessary - URL encode/decode
                        if (requestHeaderVarAssigners[0].getValueAction() == 1)
                            variableValue = "java.net.URLEncoder.encode(" + variableValue + ")";
                        if (requestHeaderVarAssigners[0].getValueAction() == 2)
                            variableValue = "java.net.URLDecoder.decode(" + variableValue + ")";
        
        		        t.println("				\"" + StringToJava.convert(httpField) + ": \" + " + variableValue + " + \"\\r\\n\" + ");
                    }
                    
                    // Method 2 nests one Lib.replaceTextPattern per assigner around the recorded
                    // value; two assigners give replaceTextPattern(replaceTextPattern("rec", "a",
                    // v1, p1), "b", v2, p2).
                    if (requestHeaderVarAssigners[0].getAssignMethod() == 2)
        		    {
                        // Case II: replace HTTP header fragment with var values

                        String recordedHttpHeaderField = "\"" + StringToJava.convert(httpValue) + "\"";
                        String replaceVars = recordedHttpHeaderField;			        
                        
                        for (i = 0; i < requestHeaderVarAssigners.length; i++)
                        {
       						String variableValue = requestHeaderVarAssigners[i].getVarName();
        		            
        		            // if necessary - URL encode/decode
                            if (requestHeaderVarAssigners[i].getValueAction() == 1)
                                variableValue = "java.net.URLEncoder.encode(" + variableValue + ")";
                            if (requestHeaderVarAssigners[i].getValueAction() == 2)
                                variableValue = "java.net.URLDecoder.decode(" + variableValue + ")";
        		            
        		            replaceVars = "Lib.replaceTextPattern(" + replaceVars + ", \""
        		                            + StringToJava.convert(requestHeaderVarAssigners[i].getReplaceText()) + "\", "
        		                            + variableValue
        		                            + ", " + requestHeaderVarAssigners[i].getReplaceOccurrencePosition() + ")";
                        }
        		        
        				t.println("				\"" + StringToJava.convert(httpField) + ": \" + " + replaceVars + " + \"\\r\\n\" + ");
                    }
                }
            }
	    }

        // A Connection header is added when the recording had none, by the same version and
        // keep-alive rule.
        if (!connectionlineFound)
        {
            if (httpProtocolVersion != 1)
   			    t.println("				\"Connection: close\\r\\n\" + ");
   			else
   			{
    	        if (allowKeepAlive)
       				t.println("				\"Connection: Keep-Alive\\r\\n\" + ");
    	        else
       				t.println("				\"Connection: close\\r\\n\" + ");
       		}
        }
		
        // end of HTTP request header
		
		t.println("				\"\\r\\n\";");
	    
        t.println("");
	
	
		// EXECUTE URL
		
	    t.println("		// execute request");
        
        // The content argument follows the content kind: bytes of requestContent, the AMF byte
        // array, the multipart byte array, or null without content.
        t.print("		testURL = new HttpTestURL(requestProt" + idASCII + ", "
		        	+ "requestHost" + idASCII + ", "
		        	+ "requestPort" + idASCII + ", "
		        	+ "requestHeader" + idASCII + ", ");
	        	
        if (httpRequest.getContentLength() > 0)
        {
            if (!multipartFormRequest)
            {
                if (!amfRequest)
                    t.print("requestContent" + idASCII + ".getBytes(), ");
                else
                	t.print("amfRequestContent, ");
            }
            else
                t.print("binaryRequestContent" + idASCII + ", ");
        }
        else
            t.print("null, ");		        	

  		t.println("requestTimeout, socketPool, cookieHandler, httpLogVectorObject);");
	
    //--- check and replace variables with HTTP request header fields
	    
		ProxySnifferVarAssignerRequestHeaderTextPattern[] requestHeaderTextPatternVarAssigners = varHandler.getRequestHeaderTextPatternVarAssigners(proxyDataRecord.getId());
	    
       	// Header text patterns are applied to the constructed request, searching every header
       	// field.
       	for (i = 0; i < requestHeaderTextPatternVarAssigners.length; i++)
       	{
        		t.println("		testURL.replaceRequestHeaderFieldTextPattern(\"" + StringToJava.convertFull(requestHeaderTextPatternVarAssigners[i].getReplaceText()) + "\", " + requestHeaderTextPatternVarAssigners[i].getVarName() + ");" 
        		            + "		// search within all request header fields a text pattern and replace it with a variable value");
        }
        
        
	    // --- SET NEXTPROXY and DIGEST AUTH	
	
		if (nextProxyConfig != null)
    	    t.println("		testURL.setProxy(nextProxyConfig);");
		    
        if (addDigestSupport && httpResponse.getStatus() != 401)		// inline digest authentication only if the recorded response was not a 401
    	    t.println("		testURL.setDigestAuthentication(digestAuthContext);");
    	
    	// NTLM applies to every request whenever a config is set.
    	if (ntlmConfig != null)
        	t.println("		testURL.setNtlmAuthentication(ntlmConfig);");
    	
    	
        // --- SET STATUS TEXT and START RESPONSE CHECKS	
        
        // write protocol request line [threadStep] get file http/1.x -> status code
        t.println("		performanceData.setInfoText(threadStep, testURL);");
        // The log line starts with the step number, so thread logs can be matched to steps.
        t.println("		log(\"[\" + threadStep + \"] \" + testURL.getRequestInfoText() + \" ...\");");


		//--- write calls and sources of PLUG-INS BEFORE URL CALL

		ProxySnifferVarSourceLoadtestPlugin pluginsBefore[] = varSourceHandler.getPluginsByUrlExecutionScope(proxyDataRecord.getId(), true);
		// Plug-ins run before and after this URL; both lists are fetched here because the URL
		// plug-in context is created for either.
		ProxySnifferVarSourceLoadtestPlugin pluginsAfter[]  = varSourceHandler.getPluginsByUrlExecutionScope(proxyDataRecord.getId(), false);
        
        ProxySnifferVarAssignerLoadtestPlugin[] loadtestPluginVarAssigners;
        ProxySnifferVarExtractorLoadtestPlugin[] loadtestPluginVarExtractors;

        String synchronizedStatement;
	    
        // The URL context captures the test URL and current step, and is reused for the plug-ins
        // after the call.
        if (pluginsBefore.length > 0 || pluginsAfter.length > 0)
        {	        
			t.println("		"); 
			t.println("		LoadtestPluginContext urlPluginContext" + idASCII + " = new LoadtestPluginContext(prxVersion, prxCharEncoding, this, threadNumber, socketPool, cookieHandler, testURL, threadStep);");
        }
        	        
	    for (i = 0; i < pluginsBefore.length; i++)
	    {
		    // write plug-in call
		    t.println("		"); 
		    t.println("		// execute plug-in #" + (pluginsBefore[i].getPluginNr()) + " before url call"); 
		    t.println("		log(\">>> execute plug-in #" + (pluginsBefore[i].getPluginNr()) + ": " + pluginsBefore[i].getPluginClassName() + "\");"); 
		    
		    // construct scopes 1 and 2 share the plug-in object, so calls are synchronized
		    synchronizedStatement = "";
		    // Global and per-user plug-in objects may be shared, so their calls are wrapped in a
		    // synchronized block.
		    if (pluginsBefore[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsBefore[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
		    {
			    t.println("		synchronized (" + getLoadTestPluginObjectName(pluginsBefore[i]) + ")"); 
			    t.println("		{"); 
			    synchronizedStatement = "	";
		    }
    		
			// write input parameter sources
            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsBefore[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarAssigners.length; k++)
	            t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[k].getInputParamNr() + ", " + loadtestPluginVarAssigners[k].getVarName() + ");" + "		// set plug-in input parameter"); 
			
			t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
			t.println("		" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
			t.println("			" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").getLogVector().getLog());"); 

			// write output parameter vars
			loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsBefore[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarExtractors.length; k++)
            {
	    		t.println("		" + synchronizedStatement + loadtestPluginVarExtractors[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsBefore[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
	    		t.println("		" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k].getVarName() + " = \" + " + loadtestPluginVarExtractors[k].getVarName() + ");"); 
            }
            
		    if (pluginsBefore[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsBefore[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
		    {
			    t.println("		}"); 
		    }
    		
	    }
        	        
    	
	    // --- low level debug for URL execution
	
    	if (httpRequest.getContentLength() > 0)
	    {
	        // With -dl the content sent is logged as text when the content check passes and as
	        // "[binary data]" otherwise; multipart content only logs a placeholder.
	        if (!multipartFormRequest)
	        {
	        	t.println("		if (debugLoops)");
	        	t.println("		{");
	        	t.println("			if (Lib.isAsciiContent(testURL.getRequestContent(), 256))");
		        t.println("				log(\">>> \" + new String(testURL.getRequestContent()));");
		        t.println("			else");
		        t.println("				log(\">>> [binary data]\");");	        	    
	        	t.println("		}");
	        }
	        else
	        {
	        	t.println("		if (debugLoops)");
	        	t.println("			log(\">>> [multipart data]\");");
	        }
	    }
		// execute() sends the request; the short result text is logged whatever the outcome.
		t.println("		testURL.execute();");
    	t.println("		log(\"   \" + testURL.getShortResultText());");
		
    	
    	// check if content is HTML content (by response content-type and checking header)
    	// if is HTML, extract HTML header cookies if available
    	
    	boolean isHtmlContent = false;
    	// HTML is detected from an exact TEXT/HTML type, or by the content heuristic when the type
    	// is missing or another type not starting with IMAGE.
    	if (httpResponse.getContentLength() > 0)
    	{
    	    if (httpResponse.getContentType() != null)
    	    {
        	    isHtmlContent = httpResponse.getContentType().equalsIgnoreCase("TEXT/HTML");
	    	    if (!isHtmlContent && !httpResponse.getContentType().startsWith("IMAGE"))
                    isHtmlContent = Lib.isHeuristicHtmlContent(httpResponse.getDecompressedContent());
    	    }
    	    else
                isHtmlContent = Lib.isHeuristicHtmlContent(httpResponse.getDecompressedContent());
    	}

        if (isHtmlContent)
        {            	   
    	   // The extraction of cookies set inside HTML is generated only if the recorded response
    	   // contained such cookies in its header lines.
    	   if (HtmlHeaderCookieExtractor.hasHtmlHeaderCookies(httpResponse.getTrimmedContentStringVector(HtmlHeaderCookieExtractor.MAX_HTML_HEADER_LINES, true)))
    	   {
        	    t.println("		HtmlHeaderCookieExtractor.extractAndSetCookies(testURL, cookieHandler, debugCookies, this);"
    		                + "		// extract and set HTML header cookies");
    	   }
    	}
    		
	    t.println("");
	    t.print("		// compare response with recorded data: ");
	    t.print("status code = " + (httpResponse.getStatus()) + ", ");
	    t.print("content type = ");

    	// The comment line documents the recorded status, content type and size that the checks
    	// below compare against.
    	if (httpResponse.getContentType() != null)
	        t.print("\"" + (httpResponse.getContentType()) + "\"");
	    else
	        t.print("--- none ---");
	        
	    t.println(", recorded content size = " + (httpResponse.getContentLength()));   					
    	
		// content test method: 1 == search text, 2 == size check, 3 == no content check
		int contentTestMethod = HttpContentTest.CONTENT_TEST_NONE;
		// Default size deviation in percent, used unless the recorded test settings say otherwise.
		int recordedContentSizeDeviation = 5;
    	long recordedContentSize = httpResponse.getContentLength();
	    String recordedContentSizeFromVar = null;
	    		
		// Picks the content test: recorded per request (HEURISTIC), a size check for every request
		// (SIZE) or none.
		switch (httpContentTestAlgorithm)
		{
			case CONTENT_TEST_HEURISTIC:
											{   
												// use the recorded test settings
											    
										        contentTestMethod = httpContentTest.getTestMethod();
										        recordedContentSizeDeviation = httpContentTest.getTestSizeDeviation();
										        recordedContentSize = httpContentTest.getTestSizeSize();
										        // A var name here means the expected size is read
										        // from that var at run time.
										        recordedContentSizeFromVar = httpContentTest.getTestSizeVarName();
											    break;
											}

			case CONTENT_TEST_SIZE:			
				 							{   
												// use size verification for all requests
											    
										        contentTestMethod = HttpContentTest.CONTENT_TEST_SIZE;
										        recordedContentSizeDeviation = 5;
										        recordedContentSize = httpResponse.getContentLength();
										        recordedContentSizeFromVar = null;
											    break;
											}

			case CONTENT_TEST_NONE:			
				 							{
												// no content check
										        contentTestMethod = HttpContentTest.CONTENT_TEST_NONE;
											    break;
											}

	        default:			
	                                        // An unknown algorithm aborts generation with
	                                        // IOException.
	                                        throw new IOException("Internal Proxy Sniffer Error: invalid contentTestAlgorithm == " + httpContentTestAlgorithm);
		}
		
		switch (contentTestMethod)
		{
			case HttpContentTest.CONTENT_TEST_STRING:  	t.println("		// content test algorithm: search text");
						break;
    
			// The comment shows the expected size or, for a var, the placeholder {$name}.
			case HttpContentTest.CONTENT_TEST_SIZE:		t.print("		// content test algorithm: check size +/- " + recordedContentSizeDeviation + "%, defined content size = ");
    			        if (recordedContentSizeFromVar != null)
    			            t.println("{$" + recordedContentSizeFromVar + "}");
    			        else
    			            t.println("" + recordedContentSize);
    					break;
    														    	           
			case HttpContentTest.CONTENT_TEST_NONE:		t.println("		// content test algorithm: none - no content check"); 
						break;
		}
		
		
		
		// The status code is checked only when the content test records one; otherwise the
		// constant for "not verified" is passed.
		String testHttpStatusCode = "HttpTestURL.STATUS_CODE_NOT_VERIFIED";
		if (httpContentTest.getTestHttpStatusCode() != null)
		{
		    testHttpStatusCode = "" + httpContentTest.getTestHttpStatusCode().intValue();
		}

		// The arguments of httpResponseOk are URL, step, expected status, expected MIME type or
		// null, and then the arguments of the chosen content test.
		t.print("		if (!httpResponseOk(testURL, threadStep, " + testHttpStatusCode + ", ");

		if (httpContentTest.getTestMimeType() != null)
		    t.print("\"" + httpContentTest.getTestMimeType() + "\", ");
	    else
	        t.print("null, ");
		
	    
		switch (contentTestMethod)
		{
			case HttpContentTest.CONTENT_TEST_STRING:  {   
		    			    			                                    
												        		    // A string test without a test string falls back to
												        		    // passing the recorded content length.
												        		    if (httpContentTest.getTestString() == null)
												        		    {
												        		        // if string is null use size test as workaround
										                                    t.print(httpResponse.getContentLength() + "))");
												        		    }
											                        else
											                        {
    											                        // convert and replace (if available) all variables within test string and test string2
											                        
					            	                                    ReplaceVarPattern varPattern;
					            	                                    // Var patterns in the test string are replaced pass
					            	                                    // after pass until a pass replaces nothing, so the
					            	                                    // string compared at run time can carry current var
					            	                                    // values.
					            	                                    String testString = StringToJava.convert(httpContentTest.getTestString());
							                                                      
							                                            vars = varHandler.getVars();
					            	                                                          
							                                            boolean retry = true;
							                                            while (retry)
							                                            {
							                                                varPattern = new ReplaceVarPattern(testString, vars);
							                                                testString = varPattern.getResult();
							                                                retry = varPattern.varReplaced();
							                                            }
							                                            t.print("\"" + testString + "\"");
							                                            
							                                            // A second test string adds an "OR" or "AND"
							                                            // operator and the second string; any other operator
							                                            // throws RuntimeException.
							                                            if (httpContentTest.getTestString2().length() > 0)
							                                            {
							                                                switch (httpContentTest.getTestStringOp1())
							                                                {
							                                                    case HttpContentTest.TEST_STRING_OP_OR  : t.print(", \"OR\", ");     break;
							                                                    case HttpContentTest.TEST_STRING_OP_AND  : t.print(", \"AND\", ");    break;
							                                                    default : throw new RuntimeException("*** internal error in CreateLoadtestProgram() / invalid operator of two test strings ***");
							                                                }

							                                                testString = StringToJava.convert(httpContentTest.getTestString2());
					            	                                
							                                                retry = true;
			    	        		                                        while (retry)
			            	    	                                        {
			               			    	                                varPattern = new ReplaceVarPattern(testString, vars);
			                   				                                testString = varPattern.getResult();
			                   			                                    retry = varPattern.varReplaced();
			                   			                                }
											                                t.print("\"" + testString + "\"");
										                                }
            							                                t.print("))");
											                        }
            							                            break;
										                        }

			case HttpContentTest.CONTENT_TEST_SIZE:	 {  
																		// A size test passes the expected size, literal or
																		// parsed from a var, and the deviation in percent.
																		if (recordedContentSizeFromVar == null)
																		    t.print(recordedContentSize + ", " + recordedContentSizeDeviation + "))");
																		else
																		    t.print("Integer.valueOf(" + recordedContentSizeFromVar + ").intValue(), " + recordedContentSizeDeviation + "))");
															        	break;
															        }

			// No content test passes null as the last argument.
			case HttpContentTest.CONTENT_TEST_NONE:	 {	t.print("null))");
				   													break;
															        }

	        default:			
	                                        throw new IOException("Internal Proxy Sniffer Error: contentTestAlgorithm == " + httpContentTestAlgorithm);
		}

        t.println("		// Test [" + localId + "] <- Index " + globalId);
        
		// The failure block runs the after-URL plug-ins with urlPassed false, closes the loop
		// through endOfExecuteLoop and makes the method return false.
		t.println("		{");
		
	    // --- BEFORE RETURNING FAILURE -> RUN PLUGINS AFTER URL

		t.println("			// failure - dump wrong content to thread log and abort current loop"); 
	    for (i = 0; i < pluginsAfter.length; i++)
	    {
		    // A single blank line is written before the first plug-in block.
		    if (i == 0) t.println("		");
	        // write plug-in call
		    t.println("			// execute plug-in #" + (pluginsAfter[i].getPluginNr()) + " after url call"); 
            
            t.println("			urlPluginContext" + idASCII + ".setUrlPassed(false);");
            
		    t.println("			log(\">>> execute plug-in #" + (pluginsAfter[i].getPluginNr()) + ": " + pluginsAfter[i].getPluginClassName() + "\");"); 
		    
		    synchronizedStatement = "";
		    if (pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
		    {
			    t.println("			synchronized (" + getLoadTestPluginObjectName(pluginsAfter[i]) + ")"); 
			    t.println("			{"); 
			    synchronizedStatement = "	";
		    }
    		
			// write input parameter sources
            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarAssigners.length; k++)
	            t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[k].getInputParamNr() + ", " + loadtestPluginVarAssigners[k].getVarName() + ");" + "		// set plug-in input parameter"); 
			
			t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
			t.println("			" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
			t.println("				" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector().getLog());"); 

			// write output parameter vars
			loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarExtractors.length; k++)
            {
	    		t.println("			" + synchronizedStatement + loadtestPluginVarExtractors[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
	    		t.println("			" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k].getVarName() + " = \" + " + loadtestPluginVarExtractors[k].getVarName() + ");"); 
            }

		    if (pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
		    {
			    t.println("			}"); 
		    }
    		
		    t.println("		");
	    }
        	        
		// endOfExecuteLoop receives the failed URL and step so that they are logged and stored in
		// the loop context.
		t.println("			endOfExecuteLoop(" + "false" + ", testURL, threadStep, loopPluginContext);");
		t.println("			return false;");
		t.println("		}");
        
        
        // --- check if response is text or binary
        
		if (httpResponse.getContentType() != null)
		{
			// Only text and javascript responses are logged with -dc.
			String contentType = httpResponse.getContentType().toLowerCase();
			if (contentType.startsWith("text") || contentType.indexOf("javascript") >= 0)
			{
			    t.println("		if (debugContent)");
				t.println("			log(testURL);");
	        }
		}
        
        
        // --- extract variable values from response 
        
        ProxySnifferVarExtractorDataInstance[] varExtractors;
        
        // Vars extracted from this response are attached to the recorded URL var source; without
        // one no extraction code is written.
        ProxySnifferVarSourceDataInstance recordedUrlVarSource = varSourceHandler.getRecordedUrlVarSource(proxyDataRecord.getId());
        if (recordedUrlVarSource != null)
        {	        
			varHandler.selectVarsAndExtractors(recordedUrlVarSource.getUniqueKey());

			vars = varHandler.getSelectedVars();
			varExtractors = varHandler.getSelectedVarExtractors();
			
			// Parsers are created only when an extractor needs them, decided by extractor type.
			boolean needHtmlContentParser = false;
			boolean needXmlContentParser = false;
			boolean needTextLineTokenParser = false;
      boolean needAmfResponseData = false;
			
			// setup parsers
			Vector textLineTokenExtractors = new Vector();
			ProxySnifferVarExtractorTextLinePattern varExtractorTextLinePattern;
        	for (i = 0; i < vars.length; i++)
        	{
			    switch (varExtractors[i].getExtractorType())
			    {
			        case 50 : // session id: page source needs the HTML parser
			                  // A session id extractor needs the HTML parser only when its extract
			                  // source is 2; other sources read the redirect location.
			                  if (((ProxySnifferVarExtractorJsessionId)varExtractors[i]).getExtractSource() == 2) 
			                      needHtmlContentParser = true;
			                  break;

					case 23 : // XML
					          needXmlContentParser = true;
			                  break;

					case 21 : // text line pattern
					          varExtractorTextLinePattern = (ProxySnifferVarExtractorTextLinePattern)varExtractors[i];
			                  textLineTokenExtractors.addElement(varExtractorTextLinePattern);
			                  needTextLineTokenParser = true;
			                  break;

					case 60 : // AMF data
					          needAmfResponseData = true;
			                  break;
			        			                                                            
			        // Every type without its own parser, form and hyperlink extractors among them,
			        // uses the HTML parser.
			        default : needHtmlContentParser = true;
			                  break;
			    }
    		}         
			    
			t.println("");
			t.println("		// extract variable(s) from response"); 
			
			if (needHtmlContentParser) t.println("		htmlContentParser = new HtmlContentParser(testURL, this);");
			if (needXmlContentParser) t.println("		xmlContentParser = new XmlContentParser(testURL, this);");
        	if (needTextLineTokenParser)
        	{
        	    // Text line items are numbered from 1 in extractor order; the type 21 case below
        	    // counts in the same order, so the n-th such var reads item n.
        	    t.println("		textLineTokenExtractor = new TextLineTokenExtractor(testURL.getTrimmedContentStringVector());");

        	    ProxySnifferVarExtractorTextLinePattern extractor;
        	    for (i = 0; i < textLineTokenExtractors.size(); i++)
        	    {
            	    extractor = (ProxySnifferVarExtractorTextLinePattern)textLineTokenExtractors.elementAt(i);
            	    
            	    t.println("");
            	    t.println("		// setup var extractor for '" + extractor.getVarName() + "'");
            	    t.println("		TextLineTokenExtractorItem lineTokenExtractorItem" + idASCII + "_" + (i + 1) + " = new TextLineTokenExtractorItem("
            	                                                          + TextLineTokenExtractorItem.searchPatternPositionToJavaVar(extractor.getSearchPatternPosition()) + ", \""
            	                                           					  + StringToJava.convert(extractor.getSearchPattern()) + "\", "
            					                                              + extractor.getVarExtractLineOffset() + ", "
            					                                              + "\"" + StringToJava.convert(extractor.getDelimiterChars()) + "\", "
            					                                              + extractor.getTokenNumber() + ");"
                	                                                      );
                    
            	    t.println("		textLineTokenExtractor.addTokenExtractorItem(lineTokenExtractorItem" + idASCII + "_" + (i + 1) + ");");
                }
        	    t.println("");
        	    // All line items are evaluated together once they have been added.
        	    t.println("		textLineTokenExtractor.extractTokens();");
        	}
      	    if (needAmfResponseData)
      	    	t.println("		amfResponseData = new AmfResponseData(testURL.getDecompressedContent());");

            int textLineTokenIndex = 0;
				
    		for (i = 0; i < vars.length; i++)
    		{
    			// write var extract statement within try-catch block
    		    
				t.println("		try");
				t.println("		{");
    		    t.println("			// extract var '" + vars[i].getName() + "'");
    		    t.print("			" + vars[i].getName() + " = ");
				
			    switch (varExtractors[i].getExtractorType())
			    {
			        // Type 1: a CGI parameter of the redirect location.
			        case 1  : ProxySnifferVarExtractorUrlRedirection extractorUrlRedirection = (ProxySnifferVarExtractorUrlRedirection)varExtractors[i];
			                  t.print("testURL.getRedirectLocation().getParameter(\"" + extractorUrlRedirection.getCgiParamName() + "\");"
			                          + "		// recorded value = " + extractorUrlRedirection.getRecordedValue());
			                  break;

			        // Type 50: the session id from the page source (source 2) or from the redirect
			        // location's rewrite parameter.
			        case 50 : ProxySnifferVarExtractorJsessionId extractorJsessionId = (ProxySnifferVarExtractorJsessionId)varExtractors[i];
					          if (extractorJsessionId.getExtractSource() == 2)  // search in page source
					             t.print("htmlContentParser.extractUrlRewriteParamValue(" + '\"' + extractorJsessionId.getRewriteParamName() + '\"' + ");" 
        						             + "		// recorded value = " + extractorJsessionId.getRecordedValue());
        					  else
					             t.print("testURL.getRedirectLocation().getRewriteParameterValue();"
        						             + "		// recorded value = " + extractorJsessionId.getRecordedValue());
        					  break;
        						                                                              
					// Type 10: a parameter of a form's action, the form chosen by index (selector
					// 0) or by name (selector 1).
					case 10 : ProxySnifferVarExtractorFormAction extractorFormAction = (ProxySnifferVarExtractorFormAction)varExtractors[i];

					          // form selector 0 == by index, 1 == by name
					          if (extractorFormAction.getFormSelectorType() == 0)
        						  t.print("htmlContentParser.getFormTable().getForm(" + extractorFormAction.getFormIndex() + ").getActionParam(" + '\"' + extractorFormAction.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormAction.getRecordedValue());
        						                                                                     
        					  if (extractorFormAction.getFormSelectorType() == 1)
        						  t.print("htmlContentParser.getFormTable().getForm(" + '\"' + StringToJava.convertFull(extractorFormAction.getFormName()) + '\"' + ").getActionParam(" + '\"' + extractorFormAction.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormAction.getRecordedValue());
        					  break;

					// Type 11: a parameter of a form's target, with the same form selectors as
					// type 10.
					case 11 : ProxySnifferVarExtractorFormTarget extractorFormTarget = (ProxySnifferVarExtractorFormTarget)varExtractors[i];

					          if (extractorFormTarget.getFormSelectorType() == 0)
        						  t.print("htmlContentParser.getFormTable().getForm(" + extractorFormTarget.getFormIndex() + ").getTargetParam(" + '\"' + extractorFormTarget.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormTarget.getRecordedValue());
        						                                                                     
        					  if (extractorFormTarget.getFormSelectorType() == 1)
        						  t.print("htmlContentParser.getFormTable().getForm(" + '\"' + StringToJava.convertFull(extractorFormTarget.getFormName()) + '\"' + ").getTargetParam(" + '\"' + extractorFormTarget.getCgiParamName() + '\"' + ");"
        						          + "		// recorded value = " + extractorFormTarget.getRecordedValue());
        					  break;

					// Type 12: a form item value, or, when useFormOption is set, an option value
					// of a form item.
					case 12 : ProxySnifferVarExtractorFormItem extractorFormItem = (ProxySnifferVarExtractorFormItem)varExtractors[i];      

					          if (!extractorFormItem.useFormOption())
					          {
					              if (extractorFormItem.getFormSelectorType() == 0)
                					  t.print("htmlContentParser.getFormTable().getForm(" + extractorFormItem.getFormIndex() + ").getFormItemValue(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ");"
                					          + "		// recorded value = " + extractorFormItem.getRecordedValue());

                				  if (extractorFormItem.getFormSelectorType() == 1)
                					  t.print("htmlContentParser.getFormTable().getForm(" + '\"' + StringToJava.convertFull(extractorFormItem.getFormName()) + '\"' + ").getFormItemValue(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ");"
                					          + "		// recorded value = " + extractorFormItem.getRecordedValue());
                				  // This break ends the case for plain items, so the option
                				  // extraction below applies only to option items.
                				  break;
					          }
            						                                                                
            				  // option extraction (extract type 0 == by index, 1 == by text)
            						                                                                
            				  if (extractorFormItem.getFormSelectorType() == 0)
            				  {
            				  // Options are chosen by index (extract type 0) or by option text
            				  // (extract type 1), for both form selectors.
            				  if (extractorFormItem.getFormOptionExtractType() == 0)
            				      t.print("htmlContentParser.getFormTable().getForm(" + extractorFormItem.getFormIndex() + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue(" + extractorFormItem.getFormOptionIndex() + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            						                                                                
            				  if (extractorFormItem.getFormOptionExtractType() == 1)
            				      t.print("htmlContentParser.getFormTable().getForm(" + extractorFormItem.getFormIndex() + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue("
            				                      + '\"' + StringToJava.convertFull(extractorFormItem.getFormOptionText()) + '\"' + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            				  }

            				  if (extractorFormItem.getFormSelectorType() == 1)
            				  {
            				  if (extractorFormItem.getFormOptionExtractType() == 0)
            				      t.print("htmlContentParser.getFormTable().getForm("
        						                  + '\"' + StringToJava.convertFull(extractorFormItem.getFormName()) + '\"' + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue(" + extractorFormItem.getFormOptionIndex() + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            						                                                                
            				  if (extractorFormItem.getFormOptionExtractType() == 1)
            				      t.print("htmlContentParser.getFormTable().getForm("
        						                  + '\"' + StringToJava.convertFull(extractorFormItem.getFormName()) + '\"' + ").getFormItemTable().getFormItem(" + '\"' + extractorFormItem.getFormParamName() + '\"' + ").getOptionValue("
        						                  + '\"' + StringToJava.convertFull(extractorFormItem.getFormOptionText()) + '\"' + ");"
                				          + "		// recorded value = " + extractorFormItem.getRecordedValue());
            				  }
        					  break;

        	        // Type 20: a CGI parameter of the unique hyperlink that matches the stored
        	        // file and parameter name key.
        	        case 20 : ProxySnifferVarExtractorUniqueHyperlink extractorUniqueHyperlink = (ProxySnifferVarExtractorUniqueHyperlink)varExtractors[i];
        					  t.print("htmlContentParser.getHyperlinkTable().getUniqueHttpCgiHyperlink(" + '\"' + extractorUniqueHyperlink.getFileAndParameterNameKey() + '\"' + ").getCgiParameter(" + '\"' + extractorUniqueHyperlink.getCgiParamName() + '\"' + ");"
        					          + "		// recorded value = " + extractorUniqueHyperlink.getRecordedValue());
        					  break;

        	        // Type 21 reads the next numbered line token item, counted in the same order
        	        // as the items set up earlier.
        	        case 21 : textLineTokenIndex++;
                              t.print("lineTokenExtractorItem" + idASCII + "_" + textLineTokenIndex + ".getResultToken();");
                              break;
        						                              
        	        // Type 22: a token of the Location response header, split by the recorded
        	        // delimiters.
        	        case 22 : ProxySnifferVarExtractorRedirectionPattern extractorRedirectionPattern = (ProxySnifferVarExtractorRedirectionPattern)varExtractors[i];
        					  t.print("Lib.extractTextToken(testURL.getHeaderField(\"location\"), " + extractorRedirectionPattern.getTokenNumber() + ", \"" + StringToJava.convert(extractorRedirectionPattern.getDelimiterChars()) + "\");"
        					          + "		// recorded value = " + extractorRedirectionPattern.getRecordedValue());
                              break;
                        	                                                                 
        	        // Type 23: an XML node or attribute value, whole (method 1) or as one token
        	        // (method 2).
        	        case 23 : ProxySnifferVarExtractorXml extractorXml = (ProxySnifferVarExtractorXml)varExtractors[i];
        						                                                         
        					  // extract method 1 == full value, 2 == token
        					  if (extractorXml.getExtractMethod() == 1)
				              {
				                if (extractorXml.getAttributeName() == null)
			                       t.print("xmlContentParser.getNodeValue(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ");"
			                               + "		// recorded value = " + extractorXml.getRecordedValue());
			            		else
			            		   t.print("xmlContentParser.getAttributeValue(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ", \"" + StringToJava.convert(extractorXml.getAttributeName()) + "\");"
			                               + "		// recorded value = " + extractorXml.getRecordedValue());
			              	  }
			        		  if (extractorXml.getExtractMethod() == 2)
				              {
				                if (extractorXml.getAttributeName() == null)
							       t.print("xmlContentParser.getNodeValueToken(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ", " + extractorXml.getTokenNumber() + ", \"" + StringToJava.convert(extractorXml.getDelimiterChars()) + "\", " + extractorXml.isTokenTrim() + ");"
				                           + "		// recorded value = " + extractorXml.getRecordedValue());
			            		else
			            		   t.print("xmlContentParser.getAttributeValueToken(\"" + StringToJava.convert(extractorXml.getXmlPath()) + "\", " + extractorXml.getOccurrenceCount() + ", \"" + StringToJava.convert(extractorXml.getAttributeName()) + "\", " + extractorXml.getTokenNumber() + ", \"" + StringToJava.convert(extractorXml.getDelimiterChars()) + "\", " + extractorXml.isTokenTrim() + ");"
			                               + "		// recorded value = " + extractorXml.getRecordedValue());
			                  }

  					          break;
        						                                                         
                    // Type 25: a response header field, whole (method 1) or as one token (method
                    // 2) that is trimmed when getTokenTrim returns 1.
                    case 25 : ProxySnifferVarExtractorResponseHeader extractorResponseHeader = (ProxySnifferVarExtractorResponseHeader)varExtractors[i];
        						                                                         
        					  // extract method 1 == full value, 2 == token
        					  if (extractorResponseHeader.getExtractMethod() == 1)
        					  t.print("testURL.getHeaderField(\"" + extractorResponseHeader.getFieldName() + "\");" 
        					          + "		// recorded value = " + extractorResponseHeader.getRecordedValue());
        						                                                         
        					  if (extractorResponseHeader.getExtractMethod() == 2)
        					  {
        					      if (extractorResponseHeader.getTokenTrim() == 1)
        					         t.print("Lib.trimString(Lib.extractTextToken(testURL.getHeaderField(\"" + extractorResponseHeader.getFieldName() + "\"), " + extractorResponseHeader.getTokenNumber() + ", \"" + StringToJava.convert(extractorResponseHeader.getDelimiterChars()) + "\"));"
        					                 + "		// recorded value = " + extractorResponseHeader.getRecordedValue());
        					      else
        					         t.print("Lib.extractTextToken(testURL.getHeaderField(\"" + extractorResponseHeader.getFieldName() + "\"), " + extractorResponseHeader.getTokenNumber() + ", \"" + StringToJava.convert(extractorResponseHeader.getDelimiterChars()) + "\");"
        					                 + "		// recorded value = " + extractorResponseHeader.getRecordedValue());
                			  }

                        	  break;

        	        // Type 60: a value from the AMF bodies or AMF headers at the given tree key.
        	        case 60 : ProxySnifferVarExtractorAmfDataByTreeKey extractorAmfDataByTreeKey = (ProxySnifferVarExtractorAmfDataByTreeKey)varExtractors[i];
        					  if (extractorAmfDataByTreeKey.extractFromBodies())
        					      t.print("amfResponseData.extractValueFromAmfBodies(" + '\"' + StringToJava.convert(extractorAmfDataByTreeKey.getAmfTreeKey()) + '\"' + ");");
        					  else
        					      t.print("amfResponseData.extractValueFromAmfHeaders(" + '\"' + StringToJava.convert(extractorAmfDataByTreeKey.getAmfTreeKey()) + '\"' + ");");
        					  break;

        						}
        						
        			t.println();						
        			t.println("			log(\"<<< " + vars[i].getName() + " = \" + " + vars[i].getName() + ");");
        			t.println("		}");
        			t.println("		catch (Exception e) { log(e); }");
        			
                	// writing IF null statement
        			t.println("		if (" + vars[i].getName() + " == null)");
        			t.println("		{");
        			
    	    		// BEFORE RETURNING FAILURE -> RUN PLUGINS AFTER URL
    	    		t.println("			// failure - dump wrong content to thread log and abort current loop"); 
    			    
    			    t.println("			String errorText = " + "\"*** error: unable to extract var '" + vars[i].getName() + "' from " + varExtractors[i].extractorTypeToString().toLowerCase() + "\";");
    			    t.println("			log(errorText);");
	                t.println("			threadStep = performanceData.setFailed(threadStep, errorText, testURL, this);");
    			    
			        for (int k = 0; k < pluginsAfter.length; k++)
			        {
					    // write plug-in call
					    t.println("		"); 
					    t.println("			// execute plug-in #" + (pluginsAfter[k].getPluginNr()) + " after url call"); 
    		            
    		            t.println("			urlPluginContext" + idASCII + ".setUrlPassed(false);");
    		            
					    t.println("			log(\">>> execute plug-in #" + (pluginsAfter[k].getPluginNr()) + ": " + pluginsAfter[k].getPluginClassName() + "\");"); 
					    
					    synchronizedStatement = "";
					    if (pluginsAfter[k].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsAfter[k].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
					    {
						    t.println("			synchronized (" + getLoadTestPluginObjectName(pluginsAfter[k]) + ")"); 
						    t.println("			{"); 
						    synchronizedStatement = "	";
					    }
			    		
						// write input parameter sources
			            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsAfter[k].getUniqueKey());
				        for (int k2 = 0; k2 < loadtestPluginVarAssigners.length; k2++)
				            t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").setInputParameter(" + loadtestPluginVarAssigners[k2].getInputParamNr() + ", " + loadtestPluginVarAssigners[k2].getVarName() + ");" + "		// set plug-in input parameter"); 
						
						t.println("			" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
						t.println("			" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
						t.println("				" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").getLogVector().getLog());"); 

						// write output parameter vars
						loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsAfter[k].getUniqueKey());
				        for (int k2 = 0; k2 < loadtestPluginVarExtractors.length; k2++)
			            {
				    		t.println("			" + synchronizedStatement + loadtestPluginVarExtractors[k2].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[k]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k2].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
				    		t.println("			" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k2].getVarName() + " = \" + " + loadtestPluginVarExtractors[k2].getVarName() + ");"); 
			            }

			            
					    if (pluginsAfter[k].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsAfter[k].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
					    {
						    t.println("			}"); 
					    }
				    }
				    
				    t.println("		");
        	        
					t.println("			endOfExecuteLoop(" + "false" + ", testURL, threadStep, loopPluginContext);");
	                t.println("			return false;");
        			t.println("		}");					
        	        
    		}
        }
        
		t.println("");
		// The placeholder marks where custom checks can be added before the request counts as
		// passed.
		t.println("		// ... add your own response-checks here ...");
		t.println("");
		t.println("		// response ok - update performance data");
        // setPassed records the success and returns the next step number.
        t.println("		threadStep = setPassed(performanceData, threadStep, testURL);");

		
	    //--- BEFORE RETURNING SUCCESSFUL -> RUN PLUGINS AFTER URL
		
	    for (i = 0; i < pluginsAfter.length; i++)
	    {
		    // write plug-in call
		    t.println("		"); 
		    t.println("		// execute plug-in #" + (pluginsAfter[i].getPluginNr()) + " after url call"); 
            
            // On success the after-URL plug-ins see urlPassed true.
            t.println("		urlPluginContext" + idASCII + ".setUrlPassed(true);");
            
		    t.println("		log(\">>> execute plug-in #" + (pluginsAfter[i].getPluginNr()) + ": " + pluginsAfter[i].getPluginClassName() + "\");"); 
		    
		    synchronizedStatement = "";
		    if (pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
		    {
			    t.println("		synchronized (" + getLoadTestPluginObjectName(pluginsAfter[i]) + ")"); 
			    t.println("		{"); 
			    synchronizedStatement = "	";
		    }
    		
			// write input parameter sources
            loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarAssigners.length; k++)
	            t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[k].getInputParamNr() + ", " + loadtestPluginVarAssigners[k].getVarName() + ");" + "		// set plug-in input parameter"); 
			
			t.println("		" + synchronizedStatement + "((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").execute(urlPluginContext" + idASCII + ");" + "			// execute plug-in");
			t.println("		" + synchronizedStatement + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector() != null)" + "			// dump plug-in log"); 
			t.println("			" + synchronizedStatement + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getLogVector().getLog());"); 

			// write output parameter vars
			loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors(pluginsAfter[i].getUniqueKey());
	        for (int k = 0; k < loadtestPluginVarExtractors.length; k++)
            {
	    		t.println("		" + synchronizedStatement + loadtestPluginVarExtractors[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(pluginsAfter[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[k].getOutputParameterNr() + ");" + "		// get plug-in output parameter");   
	    		t.println("		" + synchronizedStatement + "log(\"<<< " + loadtestPluginVarExtractors[k].getVarName() + " = \" + " + loadtestPluginVarExtractors[k].getVarName() + ");"); 
            }
            
		    if (pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL || pluginsAfter[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER)
		    {
			    t.println("		}"); 
		    }
    		
	    }        
	
    }

	
	/**
	 * write program method: getExecutionStep()
	 */
	private void writeThreadStepMethod(PrintWriter writer)
	{
		// Writes getExecutionStep(), which exposes the running threadStep of one user thread.
		writer.println("");
		writer.println("");
		writer.println("");
		writer.println("\t/**");
		writer.println("\t * internal method: get the current execution step (URL) of one thread.");
		writer.println("\t */");
		writer.println("\tpublic int getExecutionStep()");
		writer.println("\t{");
		writer.println("\t\treturn threadStep;");
		writer.println("\t}");
	}
	
	
	
	
	
	
	/**
	 * write program method: run()
	 */
	private void writeRun(ProxySnifferVarHandler p_var_handler, PrintWriter writer)
	{
		// Writes run(): it runs one loop through execute(), records its result and logs, then
		// either ends the user or starts a fresh thread on the same object for the next loop.
		writer.println("");
		writer.println("");
		writer.println("");
		writer.println("\t/**");
		writer.println("\t * internal method: called each time when a user starts a loop.");
		writer.println("\t * controls the thread and displays the (thread-)log if one loop has been completed.");
		writer.println("\t */");
		writer.println("\tpublic void run()");
		writer.println("\t{");
		// THREAD_NO_STEP marks that no request is running; the same value is restored once the
		// loop is over.
		writer.println("\t\tthreadStep = ThreadStepInterface.THREAD_NO_STEP;");
		writer.println("\t\tclearLog();");
		writer.println("\t\tboolean loopPassed = false;");
		writer.println("\t\t");
		writer.println("\t\t// execute loop");
		writer.println("\t\tboolean applyErrorDelay = false;");
		writer.println("\t\tlog(\"--- loop started --- \" + ZoneTime.dateToShortString() + \" ---\");");
		writer.println("\t\ttry");
		writer.println("\t\t{");
		writer.println("\t\t\tloopPassed = this.execute();");
		
		ProxySnifferVar[] global_vars;
		
		// scope 3: global variables, initial value type 3: loop counter
		global_vars = p_var_handler.getVars(ProxySnifferVar.SCOPE_GLOBAL);
		// Global loop counters are incremented under dumpLock because every thread shares them;
		// "4" becomes "5", and a non-numeric value throws NumberFormatException.
		for (int i = 0; i < global_vars.length; i++)
		{
			if (global_vars[i].getInitialValueType() == ProxySnifferVar.INITIAL_VALUE_TYPE_LOOP_COUNTER)
			{
				writer.println("\t\t\tsynchronized (dumpLock)");
				writer.println("\t\t\t{");
				writer.println("\t\t\t\t" + global_vars[i].getName() + " = \"\" + (Integer.valueOf(" + global_vars[i].getName() + ").intValue() + 1);\t\t// increment global loop counter");
				writer.println("\t\t\t}");
			}
		}
		
		// scope 2: per user variables
		ProxySnifferVar[] user_vars = p_var_handler.getVars(ProxySnifferVar.SCOPE_USER);
		for (int i = 0; i < user_vars.length; i++)
		{
			// Per-user loop counters need no lock since only their own thread writes them.
			if (user_vars[i].getInitialValueType() == ProxySnifferVar.INITIAL_VALUE_TYPE_LOOP_COUNTER)
				writer.println("\t\t\t" + user_vars[i].getName() + " = \"\" + (Integer.valueOf(" + user_vars[i].getName() + ").intValue() + 1);\t\t// increment user loop counter");
		}
		
		// Socket pool statistics are collected before the pool is closed.
		writer.println("\t\t\tperformanceData.addSocktPoolStatistic(socketPool);");
		writer.println("\t\t\tsocketPool.closePool();");
		writer.println("\t\t\t");
		writer.println("\t\t\t// eof of input file ?");
		// At the end of an input file the thread stops without endOfRun(); main() detects the
		// abort.
		writer.println("\t\t\tif (abortedByEofInputFile())");
		writer.println("\t\t\t\treturn;\t\t// endOfRun() not called in such a case");
		writer.println("\t\t\t");
		writer.println("\t\t\t// check loop result");
		writer.println("\t\t\tString remainingLoopInfo = \"\";");
		// With a loop limit, the remaining count shown is the value after this loop.
		writer.println("\t\t\tif (checkLoopCount)");
		writer.println("\t\t\t\tremainingLoopInfo = \" [remaining loops = \" + (remainingLoops - 1) + \"]\";");
		writer.println("\t\t\tif (loopPassed)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tperformanceData.addPassedLoop();");
		writer.println("\t\t\t\tlog(\"--- loop passed ---  \" + ZoneTime.dateToShortString() + \" ---\" + remainingLoopInfo);");
		writer.println("\t\t\t}");
		writer.println("\t\t\telse");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tperformanceData.addFailedLoop();");
		writer.println("\t\t\t\tlog(\"--- loop failed ---  \" + ZoneTime.dateToShortString() + \" ---\" + remainingLoopInfo);");
		// A failed loop waits loopErrorDelay seconds before the next thread starts.
		writer.println("\t\t\t\tapplyErrorDelay = true;");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		// Any exception in the loop is an internal error: the full log is dumped and the program
		// exits with -2.
		writer.println("\t\tcatch (Exception e)");
		writer.println("\t\t{");
		writer.println("\t\t\tlog(e);");
		writer.println("\t\t\tlog(\"*** INTERNAL ERROR ***\");");
		writer.println("\t\t\tlog(\"--- test aborted --- \" + ZoneTime.dateToShortString() + \" ---\");");
		writer.println("\t\t\t");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tdumpLog(System.out);\t\t\t\t// full log");
		writer.println("\t\t\t\tSystem.out.println(\"*** INTERNAL ERROR ***\");");
		writer.println("\t\t\t\te.printStackTrace();");
		writer.println("\t\t\t\tSystem.exit(-2);");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\tthreadStep = ThreadStepInterface.THREAD_NO_STEP;");
		writer.println("\t\t");
		writer.println("\t\t// display thread log to standard output");
		// Failed loops, or every loop with -dl, dump the full log; other loops only their first
		// and last lines.
		writer.println("\t\tif (debugLoops || (!loopPassed))");
		writer.println("\t\t{");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tdumpLog(System.out);\t\t\t\t// full log");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\telse");
		writer.println("\t\t{");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tdumpFirstAndLastLine(System.out);\t// very short log");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// write failed thread log to logfile");
		writer.println("\t\tif ((!loopPassed) && (logFile != null))");
		writer.println("\t\t{");
		writer.println("\t\t\tsynchronized (dumpLock)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tLogVectorToLogFile(getLog());");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// check if test duration reached");
		// The test duration is checked only between loops, so a running loop is not interrupted
		// here.
		writer.println("\t\tif ((maxTestDuration > 0) && (((System.currentTimeMillis() - testDurationStart) / 1000) >= maxTestDuration))");
		writer.println("\t\t{");
		writer.println("\t\t\tendOfRun();");
		writer.println("\t\t\tthreadDone[threadNumber] = true;");
		writer.println("\t\t\treturn;");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// check if max loops reached");
		// remainingLoops is decremented after each loop: with maxLoops 3 the user ends after its
		// third loop.
		writer.println("\t\tif (checkLoopCount)");
		writer.println("\t\t{");
		writer.println("\t\t\t// all done ?");
		writer.println("\t\t\tremainingLoops--;");
		writer.println("\t\t\tif (remainingLoops <= 0)");
		writer.println("\t\t\t{");
		writer.println("\t\t\t\tendOfRun();");
		writer.println("\t\t\t\tthreadDone[threadNumber] = true;");
		writer.println("\t\t\t\treturn;");
		writer.println("\t\t\t}");
		writer.println("\t\t}");
		writer.println("\t\t");
		writer.println("\t\t// re-start thread again");
		writer.println("\t\tif (applyErrorDelay)");
		writer.println("\t\t\ttry { Thread.currentThread().sleep(loopErrorDelay * 1000); } catch (InterruptedException ie) {}");
		writer.println("\t\t");
		// The next loop runs on a new thread with the same name and the same object, so per-user
		// fields carry over.
		writer.println("\t\tThread t = new Thread(this);");
		writer.println("\t\tt.setName(Thread.currentThread().getName());");
		writer.println("\t\tt.start();");
		writer.println("\t}");
	}
	
	
	
	
	
	
	/**
	 * write program method: endOfRun()
	 */
	private void writeEndOfRun(ProxySnifferVarSourceHandler p_source_handler, ProxySnifferVarHandler p_var_handler, PrintWriter writer)
	{
		// Writes endOfRun(): it merges and resets the SSL cache statistics, runs end-of-user
		// plug-ins and deconstructs per-user plug-ins.
		writer.println("");
		writer.println("");
		writer.println("");
		writer.println("\t/**");
		writer.println("\t * internal method: called when a user has completed the test-run.");
		writer.println("\t */");
		writer.println("\tpublic void endOfRun()");
		writer.println("\t{");
		// The lock on sslStatistic matches the one main() takes when it reads every thread's
		// statistics on abort.
		writer.println("\t\tsynchronized (sslStatistic)");
		writer.println("\t\t{");
		writer.println("\t\t\tperformanceData.addSSLCacheStatistic(sslStatistic);");
		writer.println("\t\t\tsslStatistic.reset();");
		writer.println("\t\t}");
		
		ProxySnifferVarSourceLoadtestPlugin[] plugins;
		// execution scope 2: at end of user
		plugins = p_source_handler.getPluginsByExecutionScope(ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_USER, false);
		
		for (int i = 0; i < plugins.length; i++)
		{
			writer.println("\t\t");
			writer.println("\t\t// execute plug-in #" + plugins[i].getPluginNr() + " at end of user");
			writer.println("\t\tlog(\">>> execute plug-in #" + plugins[i].getPluginNr() + ": " + plugins[i].getPluginClassName() + "\");");
			// Only globally constructed plug-ins are synchronized here; per-user objects are used
			// by their own thread at this point.
			String spacer = "";
			
			// construct scope 1: shared plug-in instance, access must be synchronized
			if (plugins[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL)
			{
				writer.println("\t\tsynchronized (" + getLoadTestPluginObjectName(plugins[i]) + ")");
				writer.println("\t\t{");
				spacer = "\t";
			}
			
			// set input parameter
			ProxySnifferVarAssignerLoadtestPlugin[] var_assigner;
			
			var_assigner = p_var_handler.getLoadtestPluginVarAssigners(plugins[i].getUniqueKey());
			for (int j = 0; j < var_assigner.length; j++)
				writer.println("\t\t" + spacer + "((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").setInputParameter(" + var_assigner[j].getInputParamNr() + ", " + var_assigner[j].getVarName() + ");\t\t// set plug-in input parameter");
			
			// execute plug-in
			writer.println("\t\t" + spacer + "((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").execute(userPluginContext);\t\t\t// execute plug-in");
			
			// dump plug-in log
			writer.println("\t\t" + spacer + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").getLogVector() != null)\t\t\t// dump plug-in log");
			writer.println("\t\t\t" + spacer + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").getLogVector().getLog());");
			
			// get output parameter
			
			ProxySnifferVarExtractorLoadtestPlugin[] var_extractor;
			
			var_extractor = p_var_handler.getLoadtestPluginVarExtractors(plugins[i].getUniqueKey());
			for (int j = 0; j < var_extractor.length; j++)
			{
				writer.println("\t\t" + spacer + var_extractor[j].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").getOutputParameter(" + var_extractor[j].getOutputParameterNr() + ");\t\t// get plug-in output parameter");
				writer.println("\t\t" + spacer + "log(\"<<< " + var_extractor[j].getVarName() + " = \" + " + var_extractor[j].getVarName() + ");");
			}
			
			if (plugins[i].getConstructScope() == ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL)
				writer.println("\t\t}");
		}
		
		// deconstruct per user instances of plug-ins (construct scope 2)
		plugins = p_source_handler.getPluginsByConstructScope(ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_USER);
		// Per-user plug-ins are deconstructed after the end-of-user plug-ins have run.
		if (plugins.length > 0)
		{
			writer.println("\t\t");
			writer.println("\t\t// deconstruct all per user constructed plug-ins");
			for (int i = 0; i < plugins.length; i++)
				writer.println("\t\t((GenericPluginInterface) " + getLoadTestPluginObjectName(plugins[i]) + ").deconstruct(userPluginContext);");
		}
		
		// close method
		writer.println("\t}");
	}

    /**
     * Writes main(): argument parsing and prompts, input file, certificate and parameter file
     * setup, thread start-up with sampling, the wait loop with abort handling, final results and
     * global plug-in life cycle. RequestSteps becomes PAGE_BREAKS and maxThreadSteps becomes
     * MAX_THREAD_STEPS.
     */
    private void writeMain(ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler,
                           PrintWriter TestWriter, int RequestSteps, int maxThreadSteps,
                           InnerLoopStackStatistic innerLoopStackStatistic)
        {
        // user input fields
        ProxySnifferVarSourceDataInstance [] userInputFields = varSourceHandler.getVarSources(3);


        TestWriter.println("");
        TestWriter.println("");
        TestWriter.println("");
        TestWriter.println("	/**");
        TestWriter.println("	 * Main program. Starts the test and waits until all have been done.");
        TestWriter.println("	 */");
        TestWriter.println("	public static void main(String[] args)");
        TestWriter.println("	{");
        TestWriter.println("		// check command line argument -h or -help");
        TestWriter.println("		if ((ParseArgs.hasOption(args, \"-h\")) || (ParseArgs.hasOption(args, \"-help\")))");
        TestWriter.println("		{");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"Help - Proxy Sniffer Load Test Program:\");");
        TestWriter.println("			System.out.println();");
        // Each user input field adds a help line "-name <user-input-field>" padded to a column of
        // 20 characters.
        if (userInputFields.length > 0)
            {
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                String varLabelText = varSource.getVarLabelText();
                varSource.getDefaultValue();

                TestWriter.print("			System.out.println(\"-" + varName + " <user-input-field>");
                int k = 20;
                while (k-- > varName.length())
                    TestWriter.print(" ");
                TestWriter.println(" ->> required argument: " + StringToJava.convert(varLabelText) + "\");");
                }

            TestWriter.println("			System.out.println();");
            }
        TestWriter.println("			System.out.println(\"-u <number>              ->> required argument: number of concurrent users\");");
        TestWriter.println("			System.out.println(\"-d <seconds>             ->> required argument: planned test duration in seconds (default: 30, 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-t <seconds>             ->> required argument: request timeout per url in seconds\");");
        TestWriter.println("			System.out.println(\"-log | -nolog            ->> required argument: enable/disable log output to additional log file\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-sdelay <milliseconds>   ->> startup delay time between concurrent users in milliseconds (default: 200)\");");
        TestWriter.println("			System.out.println(\"-maxloops <number>       ->> maximum number of loops per user (default: 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-downlink <kbps>         ->> maximum downlink network bandwidth per user in kilobits per second (default: 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-uplink <kbps>           ->> maximum uplink network bandwidth per user in kilobits per second (default: 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-multihomed <filename>   ->> use serveral client ip addresses - file format: <addr1>, <addr2>, ... (all on the same line)\");");
        TestWriter.println("			System.out.println(\"-sampling <seconds>      ->> statistic sampling interval in seconds (default: 15)\");");
        TestWriter.println("			System.out.println(\"-percpage <percent>      ->> additional sampling rate per web page call in percent (default: 100)\");");
        TestWriter.println("			System.out.println(\"-percurl <percent>       ->> additional sampling rate per url call in percent (default: 0)\");");
        TestWriter.println("			System.out.println(\"-percurlopt <level>      ->> extended sampling level per url call, see application reference manual (default: 0 = disabled)\");");
        TestWriter.println("			System.out.println(\"-maxerrsnap <number>     ->> maximum number of error snapshots per url (default: 30, 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-collect <host>[:<port>] ->> collect additional data from external measuring agents (data collectors)\");");
        TestWriter.println("			System.out.println(\"-res <filename>          ->> overrides the default name of the binary output file\");");
        TestWriter.println("			System.out.println(\"-nores                   ->> disables to create the binary output file\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-ssl <version>           ->> set SSL version: possible options are \\\"all\\\" (default), \\\"v2\\\", \\\"v3\\\" or \\\"tls\\\"\");");
        TestWriter.println("			System.out.println(\"-sslcache <seconds>      ->> timeout of user-related SSL session cache (default: 300, 0 = cache disabled)\");");
        TestWriter.println("			System.out.println(\"-sslcreset               ->> reset user-related SSL session cache per loop\");");
        TestWriter.println("			System.out.println(\"-sslcmode                ->> apply SSL/HTTPS compatibility workarounds for deficient SSL servers\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-dl                      ->> debug common data of all loops (web surfing sessions) to standard output\");");
        TestWriter.println("			System.out.println(\"-dh                      ->> debug HTTP protocol headers to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dc                      ->> debug HTML and javascript content to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dC                      ->> debug cookies to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dK                      ->> debug keep-alive (socket pool) to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dssl                    ->> debug SSL handshake (https) to standard output, includes the -dl and the -dK option\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-tz <timezone>           ->> set time zone (see Application Reference Manual: supported time zones)\");");
        TestWriter.println("			System.out.println(\"-dgs a|c                 ->> set number format (decimal group separator) a = '  c = ,\");");
        TestWriter.println("			System.out.println(\"-annotation <text>       ->> adds an annotation for this test run\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-h                       ->> display this help text\");");
        TestWriter.println("			System.out.println(\"-help                    ->> display this help text\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		System.out.println(\"+----------------------------------------------------------------+\");");
        TestWriter.println("		System.out.println(\"| Welcome to the Proxy Sniffer Load Test Program.                |\");");
        TestWriter.println("		System.out.println(\"| Additional help available with program argument \\\"-help\\\"        |\");");
        TestWriter.println("		System.out.println(\"| Procedure Copyright by Example Software Vendor                 |\");");
        TestWriter.println("		System.out.println(\"| All rights reserved                                            |\");");
        TestWriter.println("		System.out.println(\"+----------------------------------------------------------------+\");");
        TestWriter.println("		");
        // Proxy use and a disabled content test are announced on the console and, later, in the
        // test description.
        if (nextProxyConfig != null)
            {
            TestWriter.println("		");
            TestWriter.println("		System.out.println();");
            TestWriter.println("		System.out.println(\"*** warning: loadtest over http(s) proxy ***\");");
            TestWriter.println("		");
            }
        if (contentTestAlgorithm == CONTENT_TEST_NONE)
            {
            TestWriter.println("		");
            TestWriter.println("		System.out.println();");
            TestWriter.println("		System.out.println(\"*** warning: url content test disabled ***\");");
            TestWriter.println("		");
            }
        // SSL is initialized only when enabled, matching the session cache creation elsewhere.
        if (ProxySnifferSettings.key.isSslEnabled())
            {
            TestWriter.println("		// initialize ssl/https support");
            TestWriter.println("		SSLInit.execute();");
            TestWriter.println("		");
            }
        TestWriter.println("		// set default character set for response content tests");
        TestWriter.println("		setCharEncoding(prxCharEncoding);");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -tz <timezone>");
        TestWriter.println("		String timeZoneString = ParseArgs.getString(args, \"-tz\");");
        TestWriter.println("		if (timeZoneString != null)");
        // The time zone argument is upper-cased before ZoneTime uses it.
        TestWriter.println("			defaultTimeZone = timeZoneString.toUpperCase(); // set time zone?");
        TestWriter.println("		ZoneTime.setDefaultTimeZone(defaultTimeZone);");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dgs a|c");
        // -dgs accepts a or c; any other value keeps the recorded separator.
        TestWriter.println("		String dgs = ParseArgs.getString(args, \"-dgs\");");
        TestWriter.println("		if (dgs != null)");
        TestWriter.println("		{");
        TestWriter.println("			if (dgs.equalsIgnoreCase(\"a\"))");
        TestWriter.println("				defaultNumberGroupingSeparator = '\\'';");
        TestWriter.println("			if (dgs.equalsIgnoreCase(\"c\"))");
        TestWriter.println("				defaultNumberGroupingSeparator = ',';");
        TestWriter.println("		}");
        TestWriter.println("		Lib.setDefaultNumberGroupingSeparator(defaultNumberGroupingSeparator);");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -annotation <text>");
        TestWriter.println("		String testRunAnnotation = ParseArgs.getString(args, \"-annotation\");");
        TestWriter.println("		if (testRunAnnotation != null)");
        TestWriter.println("		{");
        // Surrounding double quotes are removed from the annotation.
        TestWriter.println("			if (testRunAnnotation.startsWith(\"\\\"\") && testRunAnnotation.endsWith(\"\\\"\"))");
        TestWriter.println("				testRunAnnotation = testRunAnnotation.substring(1, testRunAnnotation.length() - 1);");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -ssl");
        // Only v2, v3 and tls change the SSL version; other values keep "all".
        TestWriter.println("		String newSslProtocolVersion = ParseArgs.getString(args, \"-ssl\");");
        TestWriter.println("		if (newSslProtocolVersion != null)");
        TestWriter.println("		{");
        TestWriter.println("			if (newSslProtocolVersion.equalsIgnoreCase(\"v2\"))");
        TestWriter.println("				sslProtocolVersion = \"v2\";");
        TestWriter.println("			if (newSslProtocolVersion.equalsIgnoreCase(\"v3\"))");
        TestWriter.println("				sslProtocolVersion = \"v3\";");
        TestWriter.println("			if (newSslProtocolVersion.equalsIgnoreCase(\"tls\"))");
        TestWriter.println("				sslProtocolVersion = \"tls\";");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -sslcache <seconds>");
        TestWriter.println("		Integer newSslSessionCacheTimeout = ParseArgs.getInteger(args, \"-sslcache\");");
        TestWriter.println("		if (newSslSessionCacheTimeout != null)");
        TestWriter.println("			sslSessionCacheTimeout = newSslSessionCacheTimeout.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -sslcreset");
        TestWriter.println("		sslcreset = ParseArgs.hasOption(args, \"-sslcreset\");// reset ssl session cache at start of each loop?");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -sslcmode");
        TestWriter.println("		sslcmode = ParseArgs.hasOption(args, \"-sslcmode\");  // enable ssl/https compatibility workarounds?");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dl");
        TestWriter.println("		debugLoops = ParseArgs.hasOption(args, \"-dl\");      // debug loops?");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dh");
        TestWriter.println("		debugHttp = ParseArgs.hasOption(args, \"-dh\");       // debug http?");
        // Every detailed debug option also enables -dl, and -dssl also enables -dK.
        TestWriter.println("		if (debugHttp)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dc");
        TestWriter.println("		debugContent = ParseArgs.hasOption(args, \"-dc\");    // debug content?");
        TestWriter.println("		if (debugContent)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dC");
        TestWriter.println("		debugCookies = ParseArgs.hasOption(args, \"-dC\");    // debug cookies?");
        TestWriter.println("		if (debugCookies)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dK");
        TestWriter.println("		debugKeepAlive = ParseArgs.hasOption(args, \"-dK\");  // debug keep.alive (socket pool)?");
        TestWriter.println("		if (debugKeepAlive)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dssl");
        TestWriter.println("		debugSsl = ParseArgs.hasOption(args, \"-dssl\");      // debug keep.alive (socket pool)?");
        TestWriter.println("		if (debugSsl)");
        TestWriter.println("		{");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("			debugKeepAlive = true;");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// get startup delay");
        // Defaults apply when an argument is missing; each Integer argument replaces its default.
        TestWriter.println("		long startupDelay = 200;    // startup delay time between concurrent users in milliseconds");
        TestWriter.println("		Integer newStartupDelay = ParseArgs.getInteger(args, \"-sdelay\");");
        TestWriter.println("		if (newStartupDelay != null)");
        TestWriter.println("			startupDelay = newStartupDelay.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum loops per user");
        TestWriter.println("		int maxLoops = 0;  // maximum loops per user, 0 = unlimited");
        TestWriter.println("		Integer newLoops = ParseArgs.getInteger(args, \"-maxloops\");");
        TestWriter.println("		if (newLoops != null)");
        TestWriter.println("			maxLoops = newLoops.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum downlink network bandwidth per user (default = unlimited)");
        TestWriter.println("		Integer newDownlinkBandwidth = ParseArgs.getInteger(args, \"-downlink\");");
        TestWriter.println("		if (newDownlinkBandwidth != null)");
        TestWriter.println("			downlinkBandwidth = newDownlinkBandwidth.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum uplink network bandwidth per user (default = unlimited)");
        TestWriter.println("		Integer newUplinkBandwidth = ParseArgs.getInteger(args, \"-uplink\");");
        TestWriter.println("		if (newUplinkBandwidth != null)");
        TestWriter.println("			uplinkBandwidth = newUplinkBandwidth.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get statistic sampling interval");
        TestWriter.println("		int samplingInterval = 15;  // statistic sampling interval in seconds");
        TestWriter.println("		Integer newSamplingInterval = ParseArgs.getInteger(args, \"-sampling\");");
        TestWriter.println("		if (newSamplingInterval != null)");
        TestWriter.println("			samplingInterval = newSamplingInterval.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get additional sampling rate per web page call");
        TestWriter.println("		int percentilePageSampling = 100;  // additional sampling rate per web page call in percent");
        TestWriter.println("		Integer newPercentilePageSampling = ParseArgs.getInteger(args, \"-percpage\");");
        TestWriter.println("		if (newPercentilePageSampling != null)");
        TestWriter.println("			percentilePageSampling = newPercentilePageSampling.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get additional sampling rate per url call");
        TestWriter.println("		int percentileUrlSampling = 0;  // additional sampling rate per url call in percent");
        TestWriter.println("		Integer newPercentileUrlSampling = ParseArgs.getInteger(args, \"-percurl\");");
        TestWriter.println("		if (newPercentileUrlSampling != null)");
        TestWriter.println("			percentileUrlSampling = newPercentileUrlSampling.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get extended sampling level per url call");
        TestWriter.println("		int percentileUrlSamplingAddOption = 0;  // extended sampling level per url call, 0 = disabled");
        TestWriter.println("		Integer newPercentileUrlSamplingAddOption = ParseArgs.getInteger(args, \"-percurlopt\");");
        TestWriter.println("		if (newPercentileUrlSamplingAddOption != null)");
        TestWriter.println("			percentileUrlSamplingAddOption = newPercentileUrlSamplingAddOption.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum number of error snapshots");
        TestWriter.println("		int maxErrorSnapshots = 30;");
        TestWriter.println("		Integer newMaxErrorSnapshots = ParseArgs.getInteger(args, \"-maxerrsnap\");");
        TestWriter.println("		if (newMaxErrorSnapshots != null)");
        TestWriter.println("			maxErrorSnapshots = newMaxErrorSnapshots.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// single user mode ?");
        // Single user mode starts each thread and waits for it to finish before starting the next.
        TestWriter.println("		boolean singleUserMode = ParseArgs.hasOption(args, \"-singleuser\");");
        TestWriter.println("		");
        TestWriter.println("		// get required input arguments");
        TestWriter.println("		int parallelThreads = 0;     // number of concurrent users");
        TestWriter.println("		int requestTimeout = 0;      // request timeout in seconds");
        TestWriter.println("		");
        TestWriter.println("		System.out.println();");
        TestWriter.println("		");
        // Each user input field is read from its argument or asked for; surrounding quotes are
        // removed.
        if (userInputFields.length > 0)
            {
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                varSource.getVarLabelText();
                String defaultValue = varSource.getDefaultValue();


                TestWriter.println("		// parse -" + varName + " argument or ask --> <user-input-field>: proposed value = \"" + StringToJava.convert(defaultValue) + "\"");

                TestWriter.println("		try");
                TestWriter.println("		{");
                // The field is rebuilt from the USER_INPUT_FIELD_ constant declared in the class
                // header.
                TestWriter.println("			" + varName + " = UserInputField.readFromObjectString(" + "USER_INPUT_FIELD_" + varName + ").readUserInputValue(args);");

                TestWriter.println("			if (" + varName + ".startsWith(\"\\\"\") && " + varName + ".endsWith(\"\\\"\"))");
                TestWriter.println("				" + varName + " = " + varName + ".substring(1, " + varName + ".length() - 1);");

                TestWriter.println("		}");
                TestWriter.println("		catch (IOException ie)");
                TestWriter.println("		{");
                TestWriter.println("			System.out.println(\"*** INTERNAL ERROR: invalid user input field object-string declaration for '" + varName + "' ***\");");
                TestWriter.println("			ie.printStackTrace();");
                TestWriter.println("			System.exit(-2);");
                TestWriter.println("		}");
                TestWriter.println("		");
                }
            }
        TestWriter.println("		// parse -u argument or ask --> <number of concurrent users>");
        // Each required value is read from its argument or asked for with a default; a null result
        // exits with -1.
        TestWriter.println("		Integer i = ParseArgs.getIntegerOrAsk(args, \"-u\", \"Concurrent Users, <RETURN>=1 : \", new Integer(1));");
        TestWriter.println("		if (i == null)");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		else");
        TestWriter.println("			parallelThreads = i.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// parse -d argument or ask --> <test duration in seconds>");
        TestWriter.println("		i = ParseArgs.getIntegerOrAsk(args, \"-d\", \"Test Duration in Seconds, <RETURN>=30 : \", new Integer(30));");
        TestWriter.println("		if (i == null)");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		else");
        TestWriter.println("			maxTestDuration = i.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// parse -t argument or ask --> <request timeout in seconds>");
        TestWriter.println("		i = ParseArgs.getIntegerOrAsk(args, \"-t\", \"HTTP Request Timeout per URL in Seconds, <RETURN>=60 : \", new Integer(60));");
        TestWriter.println("		if (i == null)");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		else");
        TestWriter.println("			requestTimeout = i.intValue();");
        TestWriter.println("		");
        // The generic file name derives from the class name and the user count and prefixes the
        // result and log file names.
        TestWriter.println("		String genericFileName = PerformanceData.proposeFileName(\"" + strippedFileName + "\", parallelThreads);");
        TestWriter.println("		");
        TestWriter.println("		// auto-configure binary result file");
        // -nores disables the result file; -res overrides the generated name.
        TestWriter.println("		if (!ParseArgs.hasOption(args, \"-nores\"))");
        TestWriter.println("		{");
        TestWriter.println("			String newResultFile = ParseArgs.getString(args, \"-res\");");
        TestWriter.println("			if (newResultFile == null)");
        TestWriter.println("				resultFile = genericFileName + \".prxres\";");
        TestWriter.println("			else");
        TestWriter.println("				resultFile = newResultFile;");
        TestWriter.println("			System.out.println(\"Result File : \" + resultFile);");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// check if log file desired");
        TestWriter.println("		String logFileName = null;");
        // -nolog wins over -log; with neither, the user is asked, and the default answer is no.
        TestWriter.println("		if (!ParseArgs.hasOption(args, \"-nolog\"))");
        TestWriter.println("		{");
        TestWriter.println("			if (ParseArgs.hasOption(args, \"-log\"))");
        TestWriter.println("				logFileName = genericFileName + \".log\";");
        TestWriter.println("			else");
        TestWriter.println("			{");
        TestWriter.println("				String[] yes = { \"yes\", \"y\", \"1\", \"+\" };");
        TestWriter.println("				String[] no = { \"no\", \"n\", \"0\", \"-\" };");
        TestWriter.println("				if (ParseArgs.askBoolean(\"Create Log File [y/n], <RETURN>=no : \", yes, no, false))");
        TestWriter.println("					logFileName = genericFileName + \".log\";");
        TestWriter.println("			}");
        TestWriter.println("		}");
        TestWriter.println("		if (logFileName != null)");
        TestWriter.println("		{");
        TestWriter.println("			System.out.println(\"Log File Name  : \" + logFileName);");
        TestWriter.println("			logFile = openLogFile(logFileName);");
        TestWriter.println("		}");
        TestWriter.println("		");
        // The embedded certificate is loaded once for all users; a failure returns from main()
        // before any thread starts.
        if (pkcs12String != null)
            {
            TestWriter.println("		// load embedded PKCS#12 client certificate");
            TestWriter.println("		try");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println();");
            TestWriter.println("			System.out.println(\"-- embedded PKCS#12 client certificate --\");");
            TestWriter.println("			pkcs12Container = new PKCS12Container(pkcs12String);");
            TestWriter.println("			System.out.println(pkcs12Container.getActiveItem().dump());");
            TestWriter.println("		}");
            TestWriter.println("		catch (Exception e)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println();");
            TestWriter.println("			System.out.println(\"*** error: unable to load embedded PKCS#12 client certificate ***\");");
            TestWriter.println("			e.printStackTrace();");
            TestWriter.println("			return;");
            TestWriter.println("		}");
            TestWriter.println("		");
            }

        // read input files
        ProxySnifferVarSourceDataInstance [] varSources = varSourceHandler.getVarSources(2);

        // Every text file reader is created here; the EOF action stops reading or reopens the
        // file.
        if (varSources.length > 0)
            {
            TestWriter.println("		// initialize input files");
            TestWriter.println("		try");
            TestWriter.println("		{");
            for (int i=0; i < varSources.length; i++)
                {
                ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile)varSources[i];

                String eofAction = "AbstractInputFileReader.EOF_STOP_READ";
                if (varSource.getEofAction() == ProxySnifferVarSourceTextfile.EOF_ACTION_REOPEN_FILE)
                    eofAction = "AbstractInputFileReader.EOF_REOPEN_FILE";

                // Cyclic files use VarInputFileReader and random files VarRandomInputFileReader,
                // with the same arguments.
                if (varSource.getLineOrder() == ProxySnifferVarSourceTextfile.LINE_ORDER_CYCLIC)
                    {
                    // line order sequential

                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + " = new VarInputFileReader(\"" + varSource.getFilename() + "\", \"" + StringToJava.convert(varSource.getCommentTag()) + "\", \"" + StringToJava.convert(varSource.getVarDelimiter()) + "\", " + eofAction + ", prxCharEncoding);");
                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + ".setTrimValues(" + varSource.trimExtractedVars() + ");");
                    }

                if (varSource.getLineOrder() == ProxySnifferVarSourceTextfile.LINE_ORDER_RANDOM)
                    {
                    // line order random

                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + " = new VarRandomInputFileReader(\"" + varSource.getFilename() + "\", \"" + StringToJava.convert(varSource.getCommentTag()) + "\", \"" + StringToJava.convert(varSource.getVarDelimiter()) + "\", " + eofAction + ", prxCharEncoding);");
                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + ".setTrimValues(" + varSource.trimExtractedVars() + ");");
                    }
                }


            // read first line from global input files
            ProxySnifferVarSourceTextfile [] globalVarSources = varSourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_GLOBAL);
            // Global files read their single line once at start; an empty file exits with -2.
            if (globalVarSources.length > 0)
                {
                TestWriter.println("			");
                TestWriter.println("			// read next line from input file: scope = global");
                for (int i=0; i < globalVarSources.length; i++)
                    {
                    TestWriter.println("			if (!" + globalVarSources[i].getFilenameAsJavaVar() + ".getNextLine())");
                    TestWriter.println("			{");
                    TestWriter.println("				System.out.println(\"*** ERROR: EOF OF GLOBAL INPUT FILE ***\");");
                    TestWriter.println("				System.exit(-2);");
                    TestWriter.println("			}");
                    }

                // create var extractor code for global input file vars
                ProxySnifferVar [] vars = varHandler.getVars(ProxySnifferVar.SCOPE_GLOBAL);
                // Global vars fed from input files are assigned in name order.
                ProxySnifferVarHandler.sortByName(vars);

                for (int i = 0; i < vars.length; i++)
                    {
                    ProxySnifferVarExtractorDataInstance [] varExtractors = vars[i].getVarExtractors(30);

                    for (int j = 0; j < varExtractors.length; j++)
                        {
                        ProxySnifferVarExtractorInputFile varExtractor = (ProxySnifferVarExtractorInputFile)varExtractors[j];
                        ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile)varSourceHandler.getVarSource(varExtractor.getVarSourceKey());

                        TestWriter.println("			" + vars[i].getName() + " = " + varSource.getFilenameAsJavaVar() + ".getLineVar(" + varExtractor.getLineColumn() + ");");
                        }
                    }
                }

            TestWriter.println("		}");
            TestWriter.println("		catch (IOException ie)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** ERROR: UNABLE TO OPEN INPUT FILE ***\");");
            TestWriter.println("			ie.printStackTrace();");
            TestWriter.println("			System.exit(-2);");
            TestWriter.println("		}");
            TestWriter.println("		");
            }

        // The per-user certificate zip has a fixed name; failing to open it exits with -2.
        if (pkcs12Option)
            {
            String pkcs12CertsFile = "pkcs12certs.zip";

            TestWriter.println("		// pkcs#12 certificate input zip-file");
            TestWriter.println("		try");
            TestWriter.println("		{");
            TestWriter.println("			pkcs12auth_certs = new VarInputFileZipTable(\"" + pkcs12CertsFile  + "\");");
            TestWriter.println("		}");
            TestWriter.println("		");
            TestWriter.println("		catch (IOException ie)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** ERROR: UNABLE TO OPEN INPUT FILE \" + \"" + pkcs12CertsFile + "\" + \" ***\");");
            TestWriter.println("			System.out.println(\"Hint: please zip pkcs12certs.zip, pkcs12auth.txt and the class file to one zip.\");");
            TestWriter.println("			ie.printStackTrace();");
            TestWriter.println("			System.exit(-2);");
            TestWriter.println("		}");
            TestWriter.println("		");
            }


        // Shows the effective settings before the test starts.
        TestWriter.println("		// display common arguments at console output");
        TestWriter.println("		System.out.println();");
        if (userInputFields.length > 0)
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                String varLabelText = varSource.getVarLabelText();
                varSource.getDefaultValue();
                TestWriter.println("		System.out.println(\"# " + StringToJava.convert(varLabelText) + " = \" + " + varName + ");");
                }
        TestWriter.println("		System.out.println(\"# concurrent users = \" + parallelThreads);");
        TestWriter.println("		System.out.print(\"# planned test duration = \");");
        TestWriter.println("		if (maxTestDuration == 0)");
        TestWriter.println("			System.out.println(\"unlimited\");");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"\" + maxTestDuration + \" seconds\");");
        TestWriter.println("		System.out.println(\"# http request timeout = \" + requestTimeout + \" seconds\");");
        TestWriter.println("		System.out.println(\"# startup delay = \" + startupDelay + \" milliseconds\");");
        TestWriter.println("		System.out.println(\"# statistic sampling interval = \" + samplingInterval + \" seconds\");");
        TestWriter.println("		System.out.println(\"# additional sampling rate per web page call = \" + percentilePageSampling + \" %\");");
        TestWriter.println("		System.out.println(\"# additional sampling rate per url call = \" + percentileUrlSampling + \" %\");");
        TestWriter.println("		System.out.println(\"# extended sampling level per url call = \" + PerformanceDataTickExtension.extTypeToString(percentileUrlSamplingAddOption).toLowerCase());");
        TestWriter.println("		System.out.print(\"# max loops per user = \");");
        TestWriter.println("		if (maxLoops == 0)");
        TestWriter.println("			System.out.println(\"unlimited\");");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"\" + maxLoops + \" loops\");");
        TestWriter.println("		if (downlinkBandwidth > 0)");
        TestWriter.println("			System.out.println(\"# max downlink bandwidth per user = \" + downlinkBandwidth + \" kbps\");");
        TestWriter.println("		if (uplinkBandwidth > 0)");
        TestWriter.println("			System.out.println(\"# max uplink bandwidth per user = \" + uplinkBandwidth + \" kbps\");");
        TestWriter.println("		System.out.println(\"# http protocol version = v\" + httpProtocolVersion);");
        TestWriter.println("		System.out.println(\"# ssl protocol version = \" + sslProtocolVersion);");
        TestWriter.println("		if (sslSessionCacheTimeout != 0)");
        TestWriter.println("			System.out.println(\"# ssl session cache timeout = \" + sslSessionCacheTimeout + \" seconds\");");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"# ssl session cache disabled\");");
        TestWriter.println("		if (resultFile != null)");
        TestWriter.println("			System.out.println(\"# result file = \" + resultFile);");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"# no result file\");");
        TestWriter.println("		if (logFile != null)");
        TestWriter.println("			System.out.println(\"# log file = \" + getLogFileName());");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"# no log file\");");
        TestWriter.println("		if (debugLoops)");
        TestWriter.println("			System.out.println(\"# debug loops\");");
        TestWriter.println("		if (debugHttp)");
        TestWriter.println("			System.out.println(\"# debug http protocol headers\");");
        TestWriter.println("		if (debugContent)");
        TestWriter.println("			System.out.println(\"# debug http content data\");");
        TestWriter.println("		if (debugCookies)");
        TestWriter.println("			System.out.println(\"# debug cookies\");");
        TestWriter.println("		if (debugKeepAlive)");
        TestWriter.println("			System.out.println(\"# debug keep-alive (socket pool)\");");
        TestWriter.println("		if (debugSsl)");
        TestWriter.println("			System.out.println(\"# debug ssl (https)\");");
        for (int i=0; i < varSources.length; i++)
            {
            ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile)varSources[i];

            TestWriter.println("		System.out.println(\"# input file = " + varSource.getFilename() + ", file scope = " + varSource.getFileScopeText() + "\");");
            }

        // Global vars are listed in name order with their starting values.
        ProxySnifferVar [] vars = varHandler.getVars(ProxySnifferVar.SCOPE_GLOBAL);
        ProxySnifferVarHandler.sortByName(vars);

        for (int i=0; i < vars.length; i++)
            TestWriter.println("		System.out.println(\"# global var " + vars[i].getName() + " = \" + " + vars[i].getName() + ");");

        TestWriter.println("		System.out.println();");


        // The external parameter file is read only when values were moved to it during generation.
        if (externalParamFile.getParamCount() > 0)
            {
            TestWriter.println("");
            TestWriter.println("");
            TestWriter.println("		// read external param file");
            TestWriter.println("		try");
            TestWriter.println("		{");
            TestWriter.println("			externalParamFile = new ExternalParamFile(EXTERNAL_PARAM_FILE);");
            TestWriter.println("			externalParamFile.read();");
            TestWriter.println("		}");
            TestWriter.println("		catch (Exception e)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** error - unable to read external param file '\" + EXTERNAL_PARAM_FILE + \"'\");");
            TestWriter.println("			System.out.println(\"make sure that this file is zipped together with the compiled class\");");
            TestWriter.println("			e.printStackTrace();");
            TestWriter.println("			System.exit(-1);");
            TestWriter.println("		}");

            }
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// --------------------------");
        TestWriter.println("		// *** start of load test ***");
        TestWriter.println("		// --------------------------");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// initialize performance data");
        TestWriter.println("		// ---------------------------");
        // The page break and request counts come from write() and size the performance data.
        TestWriter.println("		final int PAGE_BREAKS = " + RequestSteps + ";  // number of page breaks in execute()  - modify this value if you add or delete some page breaks");
        TestWriter.println("		final int MAX_THREAD_STEPS = " + maxThreadSteps + ";  // number of URL requests in execute() - modify this value if you add or delete some requests");
        TestWriter.println("		performanceData = new PerformanceData(PAGE_BREAKS, MAX_THREAD_STEPS, parallelThreads, maxTestDuration, maxLoops, httpProtocolVersion, startupDelay, requestTimeout, samplingInterval, percentilePageSampling, percentileUrlSampling, percentileUrlSamplingAddOption);");
        TestWriter.println("		performanceData.setInfoText(\"" + strippedFileName + "\");");
        TestWriter.println("		performanceData.setExecutorsAnnotation(testRunAnnotation);");
        if (nextProxyConfig != null)
            {
            TestWriter.println("		performanceData.setProxyInfo(proxyHttpHost, proxyHttpPort, proxyHttpsHost, proxyHttpsPort);");
            TestWriter.println("		performanceData.addTestDescription(\"*** warning: loadtest over https(s) proxy ***\");");
            }
        if (contentTestAlgorithm == CONTENT_TEST_NONE)
            TestWriter.println("		performanceData.addTestDescription(\"*** warning: url content test disabled ***\");");

        // Every inner loop adds a test description line with its page range, description and any
        // pacing, e.g. "*** 10 sec. pacing in inner loop - page #2 to page #4 (search) ***".
        InnerLoopStackStatisticItem [] items = innerLoopStackStatistic.getStatistic();
        
        for (int i=0; i < items.length; i++)
            {
            if (items[i].getInnerLoop().isEnablePacing() == true)
                {
                String inninnerLoop = "in inner loop - page #" + items[i].getStartPageNumber() + " to page #" + items[i].getEndPageNumber();
                if (items[i].getInnerLoop().getLoopDescription().length() > 0)
                    inninnerLoop = inninnerLoop + " (" + StringToJava.convert(items[i].getInnerLoop().getLoopDescription()) + ")";

                inninnerLoop = inninnerLoop + " ***";

                if (items[i].getInnerLoop().getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_FIXED)
                    {
                    int fixedPacingTime = items[i].getInnerLoop().getFixedPacingTime();
                    TestWriter.println("		performanceData.addTestDescription(\"*** " + fixedPacingTime + " sec. pacing " + inninnerLoop + "\");");
                    }
                if (items[i].getInnerLoop().getPacingType() == PageBreakActionInnerLoop.PACING_TYPE_USE_VAR)
                    {
                    String varSourceVarName = items[i].getInnerLoop().getVarPacingTimeVarName();
                    // Var pacing inserts the var's value at run time into the description.
                    TestWriter.println("		performanceData.addTestDescription(\"*** \" + " + varSourceVarName + " + \" sec. pacing " + inninnerLoop + "\");");
                    }
                }
            else
                {
                String inninnerLoop = "*** inner loop - page #" + items[i].getStartPageNumber() + " to page #" + items[i].getEndPageNumber();
                if (items[i].getInnerLoop().getLoopDescription().length() > 0)
                    inninnerLoop = inninnerLoop + " (" + StringToJava.convert(items[i].getInnerLoop().getLoopDescription()) + ")";
                inninnerLoop = inninnerLoop + " ***";
                TestWriter.println("		performanceData.addTestDescription(\"" + inninnerLoop + "\");");
                }
            }

        TestWriter.println("		performanceData.setResultFileName(resultFile);");
        TestWriter.println("		performanceData.setDumpStream(System.out, \"# \");");
        TestWriter.println("		performanceData.setMaxErrorSnapshots(maxErrorSnapshots);		// 0 = unlimited");
        TestWriter.println("		");
        // Bandwidth limits, debug options, a fixed SSL version, a disabled session cache and
        // single user mode are all recorded as warnings in the result.
        TestWriter.println("		if ((downlinkBandwidth != 0) || (uplinkBandwidth != 0))");
        TestWriter.println("		{");
        TestWriter.println("			String downlinkBandwidthStr = \"unlimited\";");
        TestWriter.println("			String uplinkBandwidthStr = \"unlimited\";");
        TestWriter.println("			");
        TestWriter.println("			if (downlinkBandwidth != 0)");
        TestWriter.println("				downlinkBandwidthStr = \"\" + downlinkBandwidth + \" kbps\";");
        TestWriter.println("			if (uplinkBandwidth != 0)");
        TestWriter.println("				uplinkBandwidthStr = \"\" + uplinkBandwidth + \" kbps\";");
        TestWriter.println("			");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: max. network bandwidth per user limited. downlink = \" + downlinkBandwidthStr + \", uplink = \" + uplinkBandwidthStr + \" ***\");");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		if ((percentileUrlSamplingAddOption != PerformanceDataTickExtension.EXT_TYPE_NOTYPE) && (percentileUrlSampling > 0))");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: option \\\"\" + PerformanceDataTickExtension.extTypeToString(percentileUrlSamplingAddOption).toLowerCase() + \"\\\" enabled for additional sampling rate per URL call ***\");");
        TestWriter.println("		if (debugLoops)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug loops enabled ***\");");
        TestWriter.println("		if (debugHttp)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug http protocol headers enabled ***\");");
        TestWriter.println("		if (debugContent)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug http content data enabled ***\");");
        TestWriter.println("		if (debugCookies)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug cookies enabled ***\");");
        TestWriter.println("		if (debugKeepAlive)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug keep-alive enabled ***\");");
        TestWriter.println("		if (debugSsl)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug ssl (https) enabled ***\");");
        TestWriter.println("		if (!sslProtocolVersion.equalsIgnoreCase(\"all\"))");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: ssl protocol version fixed to \" + sslProtocolVersion + \" ***\");");
        TestWriter.println("		if (sslSessionCacheTimeout == 0)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: ssl session cache disabled ***\");");
        TestWriter.println("		if (singleUserMode)");
        TestWriter.println("		{");
        TestWriter.println("			String singleUserModeWarning = \"*** warning: single user mode enabled ***\";");
        TestWriter.println("			System.out.println(singleUserModeWarning);");
        TestWriter.println("			performanceData.addTestDescription(singleUserModeWarning);");
        TestWriter.println("		}");
        

        // User input field labels and values are stored with the results.
        if (userInputFields.length > 0)
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = 
                    (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                String varLabelText = varSource.getVarLabelText();
                varSource.getDefaultValue();
                TestWriter.println("		performanceData.addUserInputField(\"" + StringToJava.convert(varLabelText) + "\", " + varName + ");" +
                              "		" + "// add user input field name and value to performance data");
                }

        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// ready to start load test...");
        // The thread array and done flags are sized by the user count before the remote interface,
        // multihomed mode and measuring agents are initialized.
        TestWriter.println("		fLoadTest = new " + strippedFileName + "[parallelThreads];");
        TestWriter.println("		performanceData.setThreadStepObjects(fLoadTest);");
        TestWriter.println("		threadDone = new boolean[parallelThreads];");
        TestWriter.println("		");
        TestWriter.println("		// ... but init first remote interface ...");
        TestWriter.println("		initRemote(args, fLoadTest, performanceData);");
        TestWriter.println("		");
        TestWriter.println("		// ... and check multihomed option ...");
        TestWriter.println("		initMultihomed(args);");
        TestWriter.println("		");
        TestWriter.println("		// ... and start collecting external data from measuring agents  ...");
        TestWriter.println("		startCollectExternalMeasuringAgents(args, samplingInterval, debugLoops);");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// start load test threads now");
        TestWriter.println("		// ----------------------------");
        // The duration clock starts just before the first thread is created.
        TestWriter.println("		testDurationStart = System.currentTimeMillis();");
        TestWriter.println("		performanceData.setStartDate();");
        TestWriter.println("		performanceData.addSnapshot();");
        TestWriter.println("		performanceData.setEndDate();");
        TestWriter.println("		long lastDump = System.currentTimeMillis();");
        
        // plug-ins constructed with global scope
        ProxySnifferVarSourceLoadtestPlugin [] constructGlobal = varSourceHandler.getPluginsByConstructScope(ProxySnifferVarSourceLoadtestPlugin.CONSTRUCT_SCOPE_GLOBAL);
        // Global plug-ins are constructed in main(); those executed at start of test run right
        // after their construction.
        if (constructGlobal.length > 0)
            {
            TestWriter.println("		");
            TestWriter.println("		// initialize all global constructed plug-ins");
            TestWriter.println("		LoadtestPluginContext globalPluginContext = new LoadtestPluginContext(prxVersion, prxCharEncoding, performanceData);");
            TestWriter.println("		try");
            TestWriter.println("		{");
            
            for (int i=0; i < constructGlobal.length; i++)
                {
                if (i > 0)
                    TestWriter.println("			");
                
                TestWriter.println("			// define object for plug-in #" + constructGlobal[i].getPluginNr() + " and call plug-in constructor");
                TestWriter.println("			Class pluginClass" + i + " = Class.forName(\"" + constructGlobal[i].getPluginClassName() + "\");");
                TestWriter.println("			" + getLoadTestPluginObjectName(constructGlobal[i]) + " = pluginClass" + i + ".newInstance();");
                TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").construct(globalPluginContext);");
                
                if ((constructGlobal[i].getExecScope() == ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_GLOBAL) && 
                    (constructGlobal[i].isExecutedBefore()))
                    {
                    TestWriter.println("			");
                    TestWriter.println("			// execute plug-in #" + constructGlobal[i].getPluginNr() + " at start of load test");
                    
                    ProxySnifferVarAssignerLoadtestPlugin [] loadtestPluginAssigners = varHandler.getLoadtestPluginVarAssigners(
                            constructGlobal[i].getUniqueKey());
                    
                    for (int j=0; j < loadtestPluginAssigners.length; j++)
                        TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").setInputParameter(" + 
                                           loadtestPluginAssigners[j].getInputParamNr() + ", " + loadtestPluginAssigners[j].getVarName() + ");" + 
                                           "		// set plug-in input parameter");
                    
                    TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").execute(globalPluginContext);" + 
                                       "			// execute plug-in");
                    
                    TestWriter.println("			if (((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector() != null)" + 
                                       "			// dump plug-in log");
                    TestWriter.println("				((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector().dumpLog(System.out);");
                    
                    ProxySnifferVarExtractorLoadtestPlugin [] loadtestPluginExtractors = varHandler.getLoadtestPluginVarExtractors(
                            constructGlobal[i].getUniqueKey()); 
                    
                    for (int j=0; j < loadtestPluginExtractors.length; j++)
                        TestWriter.println("			" + loadtestPluginExtractors[j].getVarName() + " = (String) ((GenericPluginInterface) " + 
                                           getLoadTestPluginObjectName(constructGlobal[i]) + ").getOutputParameter(" + 
                                           loadtestPluginExtractors[j].getOutputParameterNr() + ");" + 
                                           "		// get plug-in output parameter");
                    }
                }
            
            TestWriter.println("		}");
            TestWriter.println("		catch (Exception classException)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** ERROR: UNABLE TO LOAD CLASS FOR PLUG-IN ***\");");
            TestWriter.println("			classException.printStackTrace();");
            TestWriter.println("			System.exit(-2);");
            TestWriter.println("		}");
            TestWriter.println("		");
            }
        
        // One thread per user, started with the startup delay between them.
        TestWriter.println("		for (int x = 0; x < parallelThreads; x++)");
        TestWriter.println("		{");
        TestWriter.println("			");
        TestWriter.println("			// set thread name");
        TestWriter.println("			String threadName = \"\" + x;");
        // Names are padded to seven characters from the THREAD_NAME pattern: user 12 gives "T0000"
        // + "12" = "T000012".
        TestWriter.println("			threadName = THREAD_NAME.substring(0, 7 - threadName.length()) + threadName;");
        TestWriter.println("			");
        TestWriter.println("			");
        TestWriter.println("			// start load test thread");
        TestWriter.println("			// ----------------------");
        TestWriter.println("			fLoadTest[x] = new " + strippedFileName + "(maxLoops, requestTimeout, x);");
        TestWriter.println("			Thread t = new Thread(fLoadTest[x]);");
        TestWriter.println("			threadDone[x] = false;");
        TestWriter.println("			t.setName(threadName);");
        TestWriter.println("			t.start();");
        TestWriter.println("			System.out.println(\"# --- thread \" + x + \" created --- \" + ZoneTime.dateToShortString() + \" ---\");");
        TestWriter.println("			");
        // Thread creation stops early when a remote command or an input file end aborts the test.
        TestWriter.println("			if (abortedByRemote() || abortedByEofInputFile())");
        TestWriter.println("				break;");
        TestWriter.println("			");
        TestWriter.println("			");
        TestWriter.println("			// startup delay for next thread");
        TestWriter.println("			try");
        TestWriter.println("			{");
        TestWriter.println("				if (!singleUserMode)");
        TestWriter.println("					Thread.currentThread().sleep(startupDelay);   // create concurrent users");
        TestWriter.println("				else");
        // In single user mode join waits for the thread to end, so users run one after another.
        TestWriter.println("					t.join();                                     // single user mode");
        TestWriter.println("			}");
        TestWriter.println("			catch (InterruptedException ie) { break; }");
        TestWriter.println("			");
        TestWriter.println("			");
        TestWriter.println("			// display and sample temporary performance data all \"sampling interval\" seconds");
        // Performance snapshots are also taken during the start-up phase at each sampling
        // interval.
        TestWriter.println("			if (((System.currentTimeMillis() - lastDump) / 1000) >= samplingInterval)");
        TestWriter.println("			{");
        TestWriter.println("				performanceData.addSnapshot();");
        TestWriter.println("				performanceData.setEndDate();");
        TestWriter.println("				if (!isRemote())");
        TestWriter.println("				{");
        TestWriter.println("					synchronized (dumpLock)");
        TestWriter.println("					{");
        TestWriter.println("						performanceData.dump(false);");
        TestWriter.println("						if (logFile != null)");
        TestWriter.println("							performanceData.dumpTo(logFile, false);");
        TestWriter.println("					}");
        TestWriter.println("				}");
        TestWriter.println("				lastDump = System.currentTimeMillis();");
        TestWriter.println("			}");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// wait for test-end in a loop");
        TestWriter.println("		// ---------------------------");
        // The wait loop checks once per second for an abort or for every thread being done.
        TestWriter.println("		boolean allDone = false;");
        TestWriter.println("		while (!allDone)");
        TestWriter.println("		{");
        TestWriter.println("			// test aborted ?");
        // On an abort the final results are written, end-of-test plug-ins run, global plug-ins are
        // deconstructed, and the program exits after a 10-second pause.
        TestWriter.println("			if (abortedByRemote() || abortedByEofInputFile())");
        TestWriter.println("			{");
        TestWriter.println("				nearRemoteEnd();");
        TestWriter.println("				String abort = \"\";");
        TestWriter.println("				if (abortedByRemote())");
        TestWriter.println("					abort = \"*** test aborted by remote command ***\";");
        TestWriter.println("				if (abortedByEofInputFile())");
        TestWriter.println("					abort = \"*** test aborted at eof of input file ***\";");
        TestWriter.println("				performanceData.addTestDescription(abort);");
        TestWriter.println("				synchronized (dumpLock)");
        TestWriter.println("				{");
        // SSL statistics of threads that are still running are merged under each thread's own
        // statistic lock.
        TestWriter.println("					for (int x = 0; x < parallelThreads; x++)");
        TestWriter.println("					{");
        TestWriter.println("						if (fLoadTest[x] != null)");
        TestWriter.println("						{");
        TestWriter.println("							if (fLoadTest[x].sslStatistic != null)");
        TestWriter.println("							{");
        TestWriter.println("								synchronized (fLoadTest[x].sslStatistic)");
        TestWriter.println("								{");
        TestWriter.println("									performanceData.addSSLCacheStatistic(fLoadTest[x].sslStatistic);");
        TestWriter.println("								}");
        TestWriter.println("							}");
        TestWriter.println("						}");
        TestWriter.println("					}");
        TestWriter.println("					stopCollectExternalMeasuringAgents(samplingInterval, performanceData, true, debugLoops);");
        TestWriter.println("					performanceData.addSnapshot();");
        TestWriter.println("					performanceData.setEndDate();");
        TestWriter.println("					performanceData.dump(false);");
        TestWriter.println("					if (resultFile != null)");
        TestWriter.println("						try { performanceData.writeObjectToFile(resultFile); } catch (IOException ie) { ie.printStackTrace(); }");
        TestWriter.println("					if (logFile != null)");
        TestWriter.println("					{");
        TestWriter.println("						performanceData.dumpTo(logFile, false);");
        TestWriter.println("						addLogFile(\"\");");
        TestWriter.println("						addLogFile(abort);");
        TestWriter.println("						addLogFile(\"\");");
        TestWriter.println("						closeLogFile();");
        TestWriter.println("					}");
        
        if (constructGlobal.length > 0)
            {
            for (int i=0; i < constructGlobal.length; i++)
                {
                if ((constructGlobal[i].getExecScope() == ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_GLOBAL) && 
                    (!constructGlobal[i].isExecutedBefore()))
                    {
                    TestWriter.println("					");
                    TestWriter.println("					// execute plug-in #" + constructGlobal[i].getPluginNr() + " at end of load test");
                    
                    ProxySnifferVarAssignerLoadtestPlugin [] loadtestPluginAssigners = varHandler.getLoadtestPluginVarAssigners(
                            constructGlobal[i].getUniqueKey());
                    
                    for (int j=0; j < loadtestPluginAssigners.length; j++)
                        TestWriter.println("					((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").setInputParameter(" + 
                                           loadtestPluginAssigners[j].getInputParamNr() + ", " + loadtestPluginAssigners[j].getVarName() + ");" + 
                                           "		// set plug-in input parameter");
                    
                    TestWriter.println("					((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").execute(globalPluginContext);" + 
                                       "			// execute plug-in");
                    
                    TestWriter.println("					if (((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector() != null)" + 
                                       "			// dump plug-in log");
                    TestWriter.println("						((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector().dumpLog(System.out);");
                    
                    ProxySnifferVarExtractorLoadtestPlugin [] loadtestPluginExtractors = varHandler.getLoadtestPluginVarExtractors(
                            constructGlobal[i].getUniqueKey()); 
                    
                    for (int j=0; j < loadtestPluginExtractors.length; j++)
                        TestWriter.println("					" + loadtestPluginExtractors[j].getVarName() + " = (String) ((GenericPluginInterface) " + 
                                           getLoadTestPluginObjectName(constructGlobal[i]) + ").getOutputParameter(" + 
                                           loadtestPluginExtractors[j].getOutputParameterNr() + ");" + 
                                           "		// get plug-in output parameter");
                    }
                }
            
            TestWriter.println("					");
            TestWriter.println("					// deconstruct all global constructed plug-ins");
            
            for (int i=0; i < constructGlobal.length; i++)
                TestWriter.println("					((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").deconstruct(globalPluginContext);");
            }
        
        TestWriter.println("					");
        TestWriter.println("					System.out.println();");
        TestWriter.println("					System.out.println(abort);");
        TestWriter.println("					System.out.println();");
        TestWriter.println("					System.out.flush();");
        TestWriter.println("					try { Thread.currentThread().sleep(10000); } catch (InterruptedException ie) {}");
        TestWriter.println("					System.exit(0);");
        TestWriter.println("				}");
        TestWriter.println("			}");
        TestWriter.println("			");
        TestWriter.println("			// display and sample temporary performance data all \"sampling interval\" seconds");
        TestWriter.println("			if (((System.currentTimeMillis() - lastDump) / 1000) >= samplingInterval)");
        TestWriter.println("			{");
        TestWriter.println("				performanceData.addSnapshot();");
        TestWriter.println("				performanceData.setEndDate();");
        TestWriter.println("				if (!isRemote())");
        TestWriter.println("				{");
        TestWriter.println("					synchronized (dumpLock)");
        TestWriter.println("					{");
        TestWriter.println("						performanceData.dump(false);");
        TestWriter.println("						if (logFile != null)");
        TestWriter.println("							performanceData.dumpTo(logFile, false);");
        TestWriter.println("					}");
        TestWriter.println("				}");
        TestWriter.println("				lastDump = System.currentTimeMillis();");
        TestWriter.println("			}");
        TestWriter.println("			");
        TestWriter.println("			// check if test has been done");
        // The test is done when every thread's flag is set; run() sets the flag when a user
        // reaches its duration or loop limit.
        TestWriter.println("			allDone = true;");
        TestWriter.println("			for (int x = 0; x < parallelThreads; x++)");
        TestWriter.println("				if (!threadDone[x])");
        TestWriter.println("				{");
        TestWriter.println("					allDone = false;   // still running threads");
        TestWriter.println("					break;");
        TestWriter.println("				}");
        TestWriter.println("			");
        TestWriter.println("			// if not all is done: sleep one second");
        TestWriter.println("			if (!allDone)");
        TestWriter.println("				try { Thread.currentThread().sleep(1000); } catch (InterruptedException ie) { break; }");
        TestWriter.println("		} // end of wait loop");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// mark near end of test - only if a remote interface has been used");
        TestWriter.println("		nearRemoteEnd();");
        TestWriter.println("		");
        TestWriter.println("		// stop collecting external data from measuring agents");
        TestWriter.println("		stopCollectExternalMeasuringAgents(samplingInterval, performanceData, false, debugLoops);");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// display final test result - test completed");
        TestWriter.println("		// ------------------------------------------");
        // Final results are dumped, written to the result file and the log file, followed by
        // end-of-test plug-ins and deconstruction of global plug-ins.
        TestWriter.println("		performanceData.addSnapshot();");
        TestWriter.println("		performanceData.setEndDate();");
        TestWriter.println("		performanceData.dump(true);");
        TestWriter.println("		if (resultFile != null)");
        TestWriter.println("			try { performanceData.writeObjectToFile(resultFile); } catch (IOException ie) { ie.printStackTrace(); }");
        TestWriter.println("		if (logFile != null)");
        TestWriter.println("		{");
        TestWriter.println("			performanceData.dumpTo(logFile, true);");
        TestWriter.println("			closeLogFile();");
        TestWriter.println("		}");
        
        if (constructGlobal.length > 0)
            {
            for (int i=0; i < constructGlobal.length; i++)
                {
                if ((constructGlobal[i].getExecScope() == ProxySnifferVarSourceLoadtestPlugin.EXEC_SCOPE_GLOBAL) && 
                        (!constructGlobal[i].isExecutedBefore()))
                    {
                    TestWriter.println("		");
                    TestWriter.println("		// execute plug-in #" + constructGlobal[i].getPluginNr() + " at end of load test");

                    ProxySnifferVarAssignerLoadtestPlugin [] loadtestPluginAssigners = varHandler.getLoadtestPluginVarAssigners(
                            constructGlobal[i].getUniqueKey());

                    for (int j=0; j < loadtestPluginAssigners.length; j++)
                        TestWriter.println("		((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").setInputParameter(" + 
                                           loadtestPluginAssigners[j].getInputParamNr() + ", " + loadtestPluginAssigners[j].getVarName() + ");" + 
                                           "		// set plug-in input parameter");

                    TestWriter.println("		((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").execute(globalPluginContext);" + 
                                       "			// execute plug-in");

                    TestWriter.println("		if (((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector() != null)" + 
                                       "			// dump plug-in log");
                    TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector().dumpLog(System.out);");

                    ProxySnifferVarExtractorLoadtestPlugin [] loadtestPluginExtractors = varHandler.getLoadtestPluginVarExtractors(
                            constructGlobal[i].getUniqueKey()); 

                    for (int j=0; j < loadtestPluginExtractors.length; j++)
                        TestWriter.println("		" + loadtestPluginExtractors[j].getVarName() + " = (String) ((GenericPluginInterface) " + 
                                           getLoadTestPluginObjectName(constructGlobal[i]) + ").getOutputParameter(" + 
                                           loadtestPluginExtractors[j].getOutputParameterNr() + ");" + 
                                           "		// get plug-in output parameter");
                    }
                }
            
            TestWriter.println("		");
            TestWriter.println("		// deconstruct all global constructed plug-ins");
            
            for (int i=0; i < constructGlobal.length; i++)
                TestWriter.println("		((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").deconstruct(globalPluginContext);");
            }
        
        TestWriter.println("		");
        TestWriter.println("		// all done");
        TestWriter.println("		System.out.flush();");
        TestWriter.println("		");
        TestWriter.println("		// wait for official end of test - only if a remote interface has been used");
        // waitRemoteEnd waits for the end of the test when a remote interface was used, before the
        // program exits with 0.
        TestWriter.println("		waitRemoteEnd();");
        TestWriter.println("		");
        TestWriter.println("		System.out.println();");
        TestWriter.println("		System.out.println(\"Result File: \" + resultFile);");
        TestWriter.println("		");
        TestWriter.println("		// now dead");
        TestWriter.println("		System.exit(0);");
        TestWriter.println("	}");
        TestWriter.println("");
        TestWriter.println("");
        }

    //***********************************************************************
    //
    //	PRIVATE METHODEN zur Programmcode-Erzeugung
    //
    //***********************************************************************

	private void writePageBreakScreenshots(PrintWriter pw)
    {
    	// Writes the screenshot data: an array of page numbers and, per image, a static field
    	// rebuilt from Base64 text spread over several methods.
    	if (pageBreakScreenshotImageVector.size() > 0)
    	{
			pw.println("\t// static data of captured screenshot images");
			pw.println("\t// -----------------------------------------");

    		// init static pageScreenshots array with a list of page-nrs.

    		StringBuffer sb		= new StringBuffer();
    		// The delimiter is empty before the first number, so the list reads "1, 3, 5".
    		String delimeter	= "";

			for (int i=0; i<pageBreakScreenshotImageVector.size(); i++)
    		{
				ScreenshotImageElement screenshotImageElement = (ScreenshotImageElement)pageBreakScreenshotImageVector.elementAt(i);

	    		if (i > 0)
	    			sb.append(delimeter);

	    		sb.append(screenshotImageElement.getPageNumber());
				delimeter = ", ";
    		}

			pw.println("\tpublic final static int[] pageScreenshots = {" + sb.toString() + "};");

    		// save image data in a way to later restore

			for (int i=0; i<pageBreakScreenshotImageVector.size(); i++)
			{
				ScreenshotImageElement screenshotImageElement = (ScreenshotImageElement)pageBreakScreenshotImageVector.elementAt(i);

				try
				{
					// The image is serialized into bytes, Base64-encoded and split into pieces of
					// 768 * 64 = 49152 characters.
					ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 64);
					DataOutputStream dos = new DataOutputStream(bos);
					screenshotImageElement.getScreenshotImage().writeObject(dos);
					dos.close();
					bos.close();

					// Splitting keeps every string literal under the 65535-byte limit the class
					// file format sets for a single string constant.
					String[] fragmentArray = Lib.splitString(Base64Encoder.encode(bos.toByteArray()), 768 * 64);

					pw.println("\t");
					pw.println("\t// captured screenshot image of page #" + screenshotImageElement.getPageNumber());
					// The static field is built at class load time from the joined fragments, with
					// a name that matches the page<N>Screenshot reference in setPageBreak.
					pw.println("\tpublic final static ScreenshotImage page" + screenshotImageElement.getPageNumber() + "Screenshot = ScreenshotImage.getFromBase64Object(getPage" + screenshotImageElement.getPageNumber() +  "Screenshot());");
					pw.println("\tprivate static String getPage" + screenshotImageElement.getPageNumber() + "Screenshot()");

					// build the return statement that joins all fragment getters

					StringBuffer tsb = new StringBuffer("return ");
					// The return statement joins every fragment getter in order, e.g.
					// getPage3ScreenshotFragment0() + getPage3ScreenshotFragment1().
					for (int a=0; a<fragmentArray.length; a++)
					{
						if (a > 0)
							tsb.append(" + ");

						tsb.append("getPage" + screenshotImageElement.getPageNumber() + "ScreenshotFragment" + a + "()");
					}
					tsb.append(";");

					pw.println("\t{");
					pw.println("\t\t" + tsb.toString());
					pw.println("\t}");

					for (int a=0; a<fragmentArray.length; a++)
					{
						pw.println("\tprivate static String getPage" + screenshotImageElement.getPageNumber() + "ScreenshotFragment" + a + "()");
						pw.println("\t{");
						pw.println("\t\treturn \"" + fragmentArray[a] + "\";");
						pw.println("\t}");
					}
				}
				catch (Exception e)
				{
					// A failing image is reported and skipped; the following images are still
					// written.
					e.printStackTrace();
				}
			}
    	}
    }
   	/**
   	 * True when the first ';' lies after position 1 and the text after it starts with key + "=",
   	 * ignoring case: "/app/page;jsessionid=ABC" with key "jsessionid" gives true.
   	 */
   	private static boolean hasJsessionId(String url, String jsessionIdKey)
    {
        // A URL ending in ';' carries no session id value.
        if (url.endsWith(";"))
   			return false;
   		if (jsessionIdKey == null)
   			return false;
   		if (jsessionIdKey.length() == 0)
   			return false;
   		int x = url.indexOf(";");
   		// A ';' at position 0 or 1 leaves no real path in front of it.
   		if (x <= 1)
   			return false;
   		if (url.substring(x+1).toLowerCase().startsWith(jsessionIdKey.toLowerCase() + "="))
   			return true;
   		else
   			return false;
   	}
   	/**
   	 * Keeps the URL up to and including the '=' after the first ';': "/app/page;jsessionid=ABC"
   	 * gives "/app/page;jsessionid="; called only after hasJsessionId returned true.
   	 */
   	private static String getJsessionIdHeadFile(String url)
   	{
   		return url.substring(0, url.indexOf("=", url.indexOf(";"))+1);
   	}
   	/**
   	 * Cuts everything from the first ';' when it starts ";jsessionid=" (ignoring case):
   	 * "/a;jsessionid=1;x=2" gives "/a"; any other URL is returned unchanged.
   	 */
   	private static String stripJsessionId(String url)
   	{
    	if (url.endsWith(";"))
   			return url;
   		int x = url.indexOf(";");
   		// Same position rule as hasJsessionId: a ';' at index 0 or 1 leaves the URL unchanged.
   		if (x <= 1)
      		return url;
   		String headFile = url.substring(0, x);							// head file
   		if (url.substring(x+1).toLowerCase().startsWith("jsessionid="))
  	  		return headFile;
		else
   		return url;
    }

   	//***********************************************************************
    //
    //	Local helper methods
    //
    //***********************************************************************

	/**
	 * convert an integer-value to hex-Style
	 * @param n integer to convert
	 * @return string with length of 2 containing hex-value of the lowest byte
	 */
	private static String toHex(int n)
    {
        // Produces two lower-case hex digits of the lowest byte: 233 gives "e9" and 10 gives "0a";
        // the loop body runs once.
        String s = "";
        for (int i=0; i<1; i++)
        {
        	s = s	+ Integer.toString((n >> 4) & 15, 16)
        			+ Integer.toString(n & 15, 16);
        	n >>= 8;
        }

        return s;
    }
	/**
     *convert code-structure-model to readable string
	 * @param codeStructureModel short-code model
	 * @return Readable string
     */
    public static String codeStructureModelToString(int codeStructureModel)
	{
    	// Any value other than 1 or 2 gives "???".
    	switch (codeStructureModel)
		{
			case 1:
				return "small";
			case 2:
				return "large";
			default:
				return "???";
		}
	}
	/**
	 * split test description string into separate lines
	 * @param testDescription Test description coming from description field
	 * @return Array of lines
	 */
	private static String[] getTestDescriptionArray(String testDescription)
    {
    	// StringTokenizer treats CR and LF as delimiters and skips empty lines, but a line of
    	// blanks is trimmed to an empty string and kept.
    	Vector testDescriptionVector = new Vector();
    	StringTokenizer st = new StringTokenizer(testDescription, "\r\n");
    	while (st.hasMoreTokens())
        	testDescriptionVector.addElement(st.nextToken().trim());

        String[] retStrArr = new String[testDescriptionVector.size()];
        for (int i=0; i< testDescriptionVector.size(); i++)
        	retStrArr[i] = (String)testDescriptionVector.elementAt(i);

    	return retStrArr;
    }
    /**
     * Lazy helper method to make sure we have an "basicauth.txt" file in our var sources
     * that has variables (basicAuthUsername, basicAuthPassword) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
    private void addBasicAuthInputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for basic-auth

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_USER);
		// Only user-scope text file sources are searched; a matching source, found ignoring case,
		// means nothing is added, even when its vars are missing.
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("basicauth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		// The new source gets fixed settings with "#" as comment tag and ";" as delimiter;
		// username and password are columns 1 and 2.
		if (varSourceFound == false)
		{
			// create a basicauth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileBASIC = new ProxySnifferVarSourceTextfile
			(
				"basicauth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfileBASIC);
	        // The handlers are stored back on the command object after each change, so it keeps
	        // the modified configuration.
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for BASIC-auth

	        addBasicAuthInputFileVar(varHandler, proxySnifferVarSourceTextfileBASIC, "basicAuthUsername", 1);

	        // var 2 for BASIC-auth

	        addBasicAuthInputFileVar(varHandler, proxySnifferVarSourceTextfileBASIC, "basicAuthPassword", 2);

	        proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to init basicAuthUsername and basicAuthPassword vars.
     * Will be called from method {@link #addBasicAuthInputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the basicauth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "basicauth.txt"
     * @param varName name of the var
     * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
    private void addBasicAuthInputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			// The var takes the scope of its file; any of the three handler exceptions, such as a
			// var already present, returns without adding an extractor.
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Lazy helper method to make sure we have an "digestauth.txt" file in our var sources
     * that has variables (digestAuthUsername, digestAuthPassword) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void addDigestInputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for digest-auth

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_USER);
		// Same search as for basic auth, looking for digestauth.txt among user-scope text files.
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("digestauth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		// A new source is created only when none exists; its two columns become digestAuthUsername
		// and digestAuthPassword.
		if (varSourceFound == false)
		{
			// create a digestauth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileDIGEST = new ProxySnifferVarSourceTextfile
			(
				"digestauth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfileDIGEST);
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for DIGEST-auth

	        addDigestInputFileVar(varHandler, proxySnifferVarSourceTextfileDIGEST, "digestAuthUsername", 1);

	        // var 2 for DIGEST-auth

	        addDigestInputFileVar(varHandler, proxySnifferVarSourceTextfileDIGEST, "digestAuthPassword", 2);

		    proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to init digestAuthUsername and digestAuthPassword vars.
     * Will be called from method {@link #addDigestInputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the digestauth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "digestauth.txt"
     * @param varName name of the var
     * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
	private void addDigestInputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			// A rejected var is left without an extractor; the caller is not told.
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Lazy helper method to make sure we have an "ntlmauth.txt" file in our var sources
     * that has variables (ntlmDomain, ntlmUsername, ntlmPassword) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void addNtlmInputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for ntlm-auth

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_USER);
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			// Searches user-scope text files for ntlmauth.txt, ignoring case.
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("ntlmauth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		if (varSourceFound == false)
		{
			// create a ntlmauth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfileNTLM = new ProxySnifferVarSourceTextfile
			(
				"ntlmauth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfileNTLM);
	        // ntlmauth.txt supplies three columns: domain, username and password, in that order.
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for NTLM-auth

	        addNtlmInputFileVar(varHandler, proxySnifferVarSourceTextfileNTLM, "ntlmDomain", 1);

	        // var 2 for NTLM-auth

	        addNtlmInputFileVar(varHandler, proxySnifferVarSourceTextfileNTLM, "ntlmUsername", 2);

		    // var 3 for NTLM-auth

	        addNtlmInputFileVar(varHandler, proxySnifferVarSourceTextfileNTLM, "ntlmPassword", 3);

		    proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to init ntlmDomain, ntlmUsername and ntlmPassword vars.
     * Will be called from method {@link #addNtlmInputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the ntlmauth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "ntlmauth.txt"
	 * @param varName name of the var
	 * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
	private void addNtlmInputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			// Handler exceptions end the call silently, as in the other credential helpers.
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Lazy helper method to make sure we have an "pkcs12auth.txt" file in our var sources
     * that has variables (pkcs12Filename, pkcs12Password) associated with it.
	 * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
	 * @param varSourceHandler var source handler
	 * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void addPkcs12InputFileToVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// check if we already have a variable-source for pkcs12

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_USER);
		boolean varSourceFound = false;

		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			// Searches user-scope text files for pkcs12auth.txt, ignoring case.
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("pkcs12auth.txt"))
			{
				varSourceFound = true;
				break;
			}
		}

		if (varSourceFound == false)
		{
			// create a pkcs12auth.txt varfile

			ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfilePKCS12 = new ProxySnifferVarSourceTextfile
			(
				"pkcs12auth.txt",
				2,
				1,
				"#",
				";",
				true,
				2
			);

			// setup loadtestConfig

			varSourceHandler.addVarSource(proxySnifferVarSourceTextfilePKCS12);
	        // Column 1 names the certificate file inside the zip and column 2 holds its password.
	        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);

	        // var 1 for PKCS12

	        addPkcs12InputFileVar(varHandler, proxySnifferVarSourceTextfilePKCS12, "pkcs12Filename", 1);

	        // var 2 for PKCS12

	        addPkcs12InputFileVar(varHandler, proxySnifferVarSourceTextfilePKCS12, "pkcs12Password", 2);

	        proxyAdminNetCmd.setVarHandler(varHandler);
		}
	}
    /**
     * Lazy helper method to remove pkcs12Filename and pkcs12Password vars
     * and the pkcs12auth.txt var source.
     *
     * @param proxyAdminNetCmd to set modified var source / var handlers at the end of method
     * @param varSourceHandler var source handler
     * @param varHandler var handler
     *
	 * @throws IOException I-O error
     */
	private void removePkcs12InputFileFromVarHandler(ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws IOException
	{
		// remove vars from varHandler

		varHandler.removeVar("pkcs12Filename");
		// The vars are removed by name first, and cleanup then adjusts the var sources to the
		// changed var handler.
		varHandler.removeVar("pkcs12Password");
		varSourceHandler.cleanup(varHandler);

		// remove varSource from varSourceHandler

		ProxySnifferVarSourceTextfile[] proxySnifferVarSourceTextfile = varSourceHandler.getVarSourceTextfiles(ProxySnifferVarSourceTextfile.FILE_SCOPE_USER);

		// Only the first matching source is removed, after which extractors pointing to removed
		// sources are cleaned up.
		for (int i=0; i<proxySnifferVarSourceTextfile.length; i++)
		{
			if (proxySnifferVarSourceTextfile[i].getFilename().equalsIgnoreCase("pkcs12auth.txt"))
			{
				varSourceHandler.removeVarSource(proxySnifferVarSourceTextfile[i]);
				varHandler.cleanupVarExtractors(varSourceHandler);
				break;
			}
		}

		// save handlers

        proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);
        // Both handlers are stored back even when no source was found.
        proxyAdminNetCmd.setVarHandler(varHandler);
	}
    /**
     * Lazy helper method to init pkcs12Filename and pkcs12Password vars.
     * Will be called from method {@link #addPkcs12InputFileToVarHandler(ProxyAdminNetCmd, ProxySnifferVarSourceHandler, ProxySnifferVarHandler)}
     * who already makes sure, that the pkcs12auth.txt var source exists.
     *
     * @param varHandler var handler
     * @param proxySnifferVarSourceTextfile Var-Source-Textfile "pkcs12auth.txt"
	 * @param varName name of the var
	 * @param tokenPos position number of token in var-source-data-file (1 = first variable, ...)
     *
	 * @throws IOException I-O error
     */
	private void addPkcs12InputFileVar(ProxySnifferVarHandler varHandler, ProxySnifferVarSourceTextfile proxySnifferVarSourceTextfile, String varName, int tokenPos) throws IOException
	{
		ProxySnifferVar proxySnifferVar = null;

		try
		{
			// Var rejections return silently, leaving no extractor.
			proxySnifferVar = varHandler.addVar(new ProxySnifferVar(proxySnifferVarSourceTextfile.getFileScope(), varName));
		}
		catch (ProxySnifferVarHandlerDupScopeException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerInvNameException e)
		{
			return;
		}
		catch (ProxySnifferVarHandlerKeywordException e)
		{
			return;
		}

		// create a var-extractor for the var

        proxySnifferVar.addVarExtractor(new ProxySnifferVarExtractorInputFile
        (
            varName,
            proxySnifferVarSourceTextfile.getUniqueKey(),
            tokenPos
        ));
	}
    /**
     * Create the java expression for the initial value of a global var.
     * @param iterator global var
     * @return java expression of the initial value
     */
    private String getGlobalInitialValue(ProxySnifferVar iterator)
    {
    	// Types without a case below yield the expression null.
    	String initialValue = "null";

		switch (iterator.getInitialValueType())
		{
			case 1:
			{
				// Type 1 is a fixed text written as an escaped string literal.
				initialValue = "\"" + StringToJava.convert(iterator.getInitialValueText()) + "\"";
				break;
			}
			case 3:
			{
				// Type 3 starts at "0" for globals; the generated run() increments loop counter
				// vars after each loop.
				initialValue = "\"" + "0" + "\"";
				break;
			}
			case 5:
			{
				// Types 5, 6 and 7 are evaluated when the generated class initializes: the current
				// time in milliseconds, the local host name and the local IP address.
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 6:
			{
				initialValue = "Lib.getLocalHostName()";
				break;
			}
			case 7:
			{
				initialValue = "Lib.getLocalHostIpAddress()";
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create the java expression for the initial value of a user var.
     * @param iteratorUSR user var
     * @return java expression of the initial value
     */
    private String getUserInitialValue(ProxySnifferVar iteratorUSR)
    {
    	String initialValue = "null";

		// Same mapping as for globals, plus type 2, which also starts at "0".
		switch (iteratorUSR.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iteratorUSR.getInitialValueText()) + "\"";
				break;
			}
			case 2:
			{
				initialValue = "\"" + "0" + "\"";
				break;
			}
			case 3:
			{
				initialValue = "\"" + "0" + "\"";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 6:
			{
				initialValue = "Lib.getLocalHostName()";
				break;
			}
			case 7:
			{
				initialValue = "Lib.getLocalHostIpAddress()";
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create the java expression for the initial value of a loop var.
     * @param iteratorLOOP loop var
     * @return java expression of the initial value
     */
    private String getLoopInitialValue(ProxySnifferVar iteratorLOOP)
    {
    	String initialValue = "null";

		// Loop vars are re-initialized on each loop; type 2 here uses the thread number, e.g. "3"
		// for user 3.
		switch (iteratorLOOP.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iteratorLOOP.getInitialValueText()) + "\"";
				break;
			}
			case 2:
			{
				initialValue = "\"\" + threadNumber";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 6:
			{
				initialValue = "Lib.getLocalHostName()";
				break;
			}
			case 7:
			{
				initialValue = "Lib.getLocalHostIpAddress()";
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create the java expression for the initial value of an inner-loop var.
     * @param iteratorILOOP inner-loop var
     * @param loopVarName name of the loop variable used as initial value
     * @return java expression of the initial value
     */
    private String getInnerLoopInitialValue(ProxySnifferVar iteratorILOOP, String loopVarName)
    {
    	String initialValue = "null";

		// Inner-loop vars are re-initialized on each iteration; type 4 uses the iteration counter,
		// so the first pass gives "0".
		switch (iteratorILOOP.getInitialValueType())
		{
			case 1:
			{
				initialValue = "\"" + StringToJava.convert(iteratorILOOP.getInitialValueText()) + "\"";
				break;
			}
			case 2:
			{
				initialValue = "\"\" + threadNumber";
				break;
			}
			case 5:
			{
				initialValue = "\"\" + System.currentTimeMillis()";
				break;
			}
			case 4:
			{
				// loopVarName is the for statement counter written by writeRecordStartOfInnerLoop.
				initialValue = "\"\" + " + loopVarName;
				break;
			}
		}
		return initialValue;
    }
    /**
     * Create names for Loadtest-Plugin objects use in the created programs
     * @param proxySnifferVarSourceLoadtestPlugin var source with plugin
     * @return name of the plugin object created (from plugin-number)
     */
    private static String getLoadTestPluginObjectName(ProxySnifferVarSourceLoadtestPlugin proxySnifferVarSourceLoadtestPlugin)
    {
    	// The plug-in number is zero-padded to four digits: plug-in 7 gives "plugin0007"; larger
    	// numbers keep their digits.
    	String pluginNrStr = "" + proxySnifferVarSourceLoadtestPlugin.getPluginNr();
    	while (pluginNrStr.length() < 4)
    		pluginNrStr = "0" + pluginNrStr;

    	return "plugin" + pluginNrStr;
    }
}
