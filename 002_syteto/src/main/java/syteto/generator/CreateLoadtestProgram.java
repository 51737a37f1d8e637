package syteto.generator;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorJsessionId;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.utils.ExternalParamFile;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.webadmininterface.DisplayListCache;
import syteto.webadmininterface.DisplayListCacheItem;
import syteto.webadmininterface.WebAdminHashtable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class CreateLoadtestProgram
{
	public static final int SELF_REFERENCE_CLASS_COUNT = 9;
	public static final String BASIC_AUTH_INPUT_FILE = "basicauth.txt";
	public static final String DIGEST_AUTH_INPUT_FILE = "digestauth.txt";
	public static final String NTLM_AUTH_INPUT_FILE = "ntlmauth.txt";
	public static final String PKCS12_AUTH_INPUT_FILE = "pkcs12auth.txt";

	public static final int CONTENT_TEST_HEURISTIC = 0;
	public static final int CONTENT_TEST_SIZE = 1;
	public static final int CONTENT_TEST_NONE = 2;

	public static final int ADD_SINGLE_DIGEST_AUTH = 1;
	public static final int ADD_MULTIPLE_DIGEST_AUTH = 2;

	public static final int ADD_SINGLE_NTLM_AUTH = 1;
	public static final int ADD_MULTIPLE_NTLM_AUTH = 2;

	public static final int ADD_PKCS12_CERT = 1;
	public static final int ADD_PKCS12_OPTION = 2;

	public static final int CODE_STRUCTURE_MODEL_SMALL = 1;
	public static final int CODE_STRUCTURE_MODEL_LARGE = 2;

	public static final int MAX_EMBEDDED_PARAM_LENGTH = 16384;

	private ExternalParamFile externalParamFile = new ExternalParamFile();

	/**
	 * Printed after the code of every request written into a page buffer under the large model, so
	 * each request's code in the buffer ends with this marker.
	 */
	private static final String SUBPAGE_END_OF_URL_TOKEN = "\r\n// {#$!+&*&+!$#}";

	private String strippedFileName = null;
	private NextProxyConfig nextProxyConfig = null;
	private int contentTestAlgorithm = 0;
 	private int charEncoding = 1;
 	private int httpProtocolVersion = 0;
	private boolean allowKeepAlive = true;
	private boolean stripReferer = true;
 	private boolean acceptAll = true;
 	private boolean useBasicAuthFile = false;
 	private boolean addDigestSupport = false;
 	private int digestSupportOption = ADD_SINGLE_DIGEST_AUTH;
 	private String digestUsername = null;
 	private String digestPassword = null;
 	private NtlmConfig ntlmConfig = null;
 	private int ntlmOption = ADD_SINGLE_NTLM_AUTH;
	private String pkcs12String = null;
	private boolean pkcs12Option = false;
 	private int codeStructureModel = CODE_STRUCTURE_MODEL_SMALL;
	private String testDescription = "";
 	private boolean stripJ2EEsessionId = true;
	private String urlRewriteParameterName = null;
 	private String urlRewriteVarName = null;
 	private boolean containsAmfData = false;
 	private InnerLoopStack innerLoopStack = null;
 	private Vector pageBreakScreenshotImageVector = new Vector();

	public CreateLoadtestProgram(NextProxyConfig nextProxyConfig, int contentTestAlgorithm, String strippedFileName)
	{
		// Only the text before the first dot is kept, so "Shop.prxdat" becomes "Shop"; a name
		// without a dot is kept whole.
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

	public void useBasicAuthFile()
	{
		this.useBasicAuthFile = true;
	}

	
	public void setDigestAuthentication(int digestSupportOption, String username, String password)
	{
		this.addDigestSupport = true;
		this.digestSupportOption = digestSupportOption;
		// The credentials are copied only for the single option; passing null here then throws
		// NullPointerException.
		if (digestSupportOption == ADD_SINGLE_DIGEST_AUTH)
		{
			this.digestUsername = new String(username);
			this.digestPassword = new String(password);
		}
			
	}

	public void setNtlmAuthentication(NtlmConfig ntlmConfig, int ntlmOption)
	{
		this.ntlmConfig = ntlmConfig;
		this.ntlmOption = ntlmOption;
	}

	public void embedPKCS12certificate(String pkcs12String)
	{
		this.pkcs12String = pkcs12String;
	}

	public void addPKCS12option()
	{
		this.pkcs12Option = true;
	}
	
	public void setCodeStructureModel(int codeStructureModel)
	{
		// Any other value is ignored and the current model is kept.
		if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL ||
			codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
				this.codeStructureModel = codeStructureModel;
	}
	
	public void setTestDescription(String description)
	{
		// A null description keeps the current one.
		if (description != null)
			this.testDescription = new String(description);
	}

	public ExternalParamFile getExternalParamFile()
	{
		return externalParamFile;
	}

	public void write(DisplayListCache displayListCache, ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler proxySnifferVarSourceHandler, ProxySnifferVarHandler proxySnifferVarHandler, PrintWriter writer)
		throws IOException
	{
		// check for J2EE session id usage
		stripJ2EEsessionId = true;
		ProxySnifferVar[] varArray = proxySnifferVarHandler.getVars();
		for (int j=0; j < varArray.length; j++)
		{
			// Only the first variable that has kind 50 extractors is used, and its first extractor
			// is cast to the jsessionid extractor; an extractor of another class there throws
			// ClassCastException.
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
		// A single digest login is built from the stored username and password, so only the
		// multiple option needs the input file.
		if (addDigestSupport && digestSupportOption == ADD_MULTIPLE_DIGEST_AUTH)
			addDigestInputFileToVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
		if (ntlmConfig != null && ntlmOption == ADD_MULTIPLE_NTLM_AUTH)
			addNtlmInputFileToVarHandler(proxyAdminNetCmd, proxySnifferVarSourceHandler, proxySnifferVarHandler);
		
		// if cmd is null no additional command needs to be added
		if (proxyAdminNetCmd != null)
		{
			// add pkcs12 certificate param file if necessary
			if (pkcs12Option)
			{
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
		DisplayListCacheItem[] displayListCacheItem = displayListCache.getItemList();
		int recordCount = 0;
		int pageBreakCount = 0;
		// Built fresh on every call, so loop state never carries over from an earlier write.
		innerLoopStack = new InnerLoopStack(displayListCache);
		
		Vector codeStructureModelLargeBuffer = null;
		StringWriter swPage = null;
		PrintWriter pwPage = null;
		String endInnerLoop = "";
		// The large model buffers code per page; buffer 0 holds the requests before the first real
		// page break and is introduced by a virtual page break.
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
			int proxyDataRecordCount = k;
			switch (proxyDataRecord.getDataType())
			{
				case 10:
					// Records lacking a request or a response are skipped and not counted in
					// recordCount.
					if (proxyDataRecord.hasHttpRequest() &&
						proxyDataRecord.hasHttpResponse())
					{
						if (codeStructureModel == CODE_STRUCTURE_MODEL_SMALL)
							writeHttpRequest(writer, displayRecordCount, proxyDataRecordCount, proxyDataRecord, 
								contentTestAlgorithm, proxySnifferVarSourceHandler,
								proxySnifferVarHandler, codeStructureModel);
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
							
						recordCount++;
					}
					break;
				case 2:
					HttpPageBreak httpPageBreak = proxyDataRecord.getHttpPageBreak();
					// Incremented before use, so the first real page break is number 1; number 0
					// is the virtual first page.
					pageBreakCount++;
					
					// write a pending end of the preceding inner loop
					if (endInnerLoop.length() > 0)
					{
						writer.print(endInnerLoop);
						endInnerLoop = "";
					}
					
					writeRecordStartOfInnerLoop(displayListCache, proxySnifferVarSourceHandler, proxySnifferVarHandler, writer, proxyDataRecord.getId(), httpPageBreak, pageBreakCount);
					// Counts the type 10 records between this page break and the next one, without
					// checking for request and response.
					int urlCount = countUrlsOfPage(displayListCacheItem, k);
					writeRecordPageBreak(writer, proxyDataRecordCount, pageBreakCount, httpPageBreak, urlCount);
					endInnerLoop = markRecordEndOfInnerLoop(proxyDataRecord, pageBreakCount);
					if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
					{
						// The finished page goes into the buffer at the index of its page number,
						// and the new buffer is opened with the comment for this page break.
						pwPage.close();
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
			pwPage.close();
			codeStructureModelLargeBuffer.addElement(new String(swPage.toString()));		
		}
		// Closes a loop still open after the last record, before execute is ended.
		if (endInnerLoop.length() > 0)
		{
			writer.print(endInnerLoop);
			endInnerLoop = "";
		}

		// end of execute
		writeExecuteEnd(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);
		writeEndOfExecuteLoop(proxySnifferVarSourceHandler, proxySnifferVarHandler, writer);

		// The per-page methods are written after execute and its loop are closed, so they land
		// outside execute.
		if (codeStructureModel == CODE_STRUCTURE_MODEL_LARGE)
		{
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
	 * Counts type 10 records after the page break up to the next type 2 record; for types
	 * [2,10,10,2,10] and index 0 the result is 2.
	 */
	int countUrlsOfPage(DisplayListCacheItem[] displayListCacheItem, int pageBreakIndex)
	{
		int count = 0;
		for (int i=pageBreakIndex + 1; i < displayListCacheItem.length; i++)
		{
			ProxyDataRecord proxyDataRecord = displayListCacheItem[i].getProxyDataRecord();
			
			// only count requests until next page break
			if (proxyDataRecord.getDataType() == 2)
				break;
			if (proxyDataRecord.getDataType() == 10)
				count++;
		}
		return count;
	}



}
