package syteto.utils;

import syteto.appserver.AggregateCourveList;
import syteto.appserver.AggregateItem;
import syteto.appserver.AggregateMap;
import syteto.appserver.AggregateUserAverageMap;
import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Management of performance result data.
 */
public class PerformanceData
{
	/**
	 * 21 blanks; dumpThreadSteps() takes up to 20 of them to pad each cell.
	 */
	private static final String FIXBLANK = "                     ";
	/**
	 * These values are written to result files as plain ints, so they must keep their numbers.
	 */
	public static final int HTTP_VERSION_10 = 0;
	public static final int HTTP_VERSION_11 = 1;

	/**
	 * This value is written first to every file and gates which fields readObject() expects. After
	 * readObject() it holds the version of the file that was read.
	 */
	private String proxySnifferVersion = new String("V4.1-C");  //created initally with proxySniffer version <proxySnifferVersion>

	private boolean isClusterDataCollection = false;  //cluster data collection
	private int clusterJobId = -1;  //cluster data collection load agent
	private int execAgentJobId = -1;  //cluster data collection load agent job id
	private float info_WebTransactionRate = -1;
	private float info_SessionFailureRate = -1;
	private long info_TestDurationSeconds = -1;

	private String executorsAnnotation = null;  //Kommentar zum ausfuehrenden des Tests; null = nicht gesetzt
	private Vector realTimeCommentVector = new Vector();  //Vector containing PerformanceDataRealTimeComment objects

	private String infoText = null;  //general information.
	private PrintStream dumpStream = null;
	private String dumpPreString = null;
	private int maxPageBreaks = 0;
	private int maxUrlCalls = 0;
	private PerformanceDataRecord[] dataRecord = null;
	private int maxIndexStringLength = 0;
	private int parallelUsers = 0;
	private int maxTestDuration = 0;  //Maximale Dauer der Anwendung in Sekunden; 0 = keine Beschraenkung
	private int loopsPerUser = 0;
	private int httpProtocolVersion = HTTP_VERSION_10;
	private long startupDelay = 0;
	private int requestTimeout = 0;
	private int samplingInterval = -1;  //sampling interval in seconds; -1 means unknown

	private Vector userInputFieldNameVector = new Vector();  //Vector of user input field names
	private Vector userInputFieldValueVector = new Vector();  //Vector of user input field values

	private int percentilePageSamplingRate = 0;
	private int percentileUrlSamplingRate = 0;
	private int percentileUrlSamplingRateAddOption = 0;  //tickExtExtType

	private String loadSourceHostname = null;
	private String loadSourceIpAddress = null;
	private String loadSourceOsName = null;
	private String loadSourceOsVersion = null;

	private boolean nextProxyActive = false;
	private String nextProxyHttpHost = null;
	private String nextProxyHttpsHost = null;
	private int nextProxyHttpPort = -1;
	private int nextProxyHttpsPort = -1;
	private Vector testDescription = new Vector();  //Vector of Strings
	private String resultFileName = null;
	private volatile long startDate = -1;  //-1 means unknown
	private volatile long endDate = -1;  //-1 means unknown
	private volatile long passedUrlCalls = 0; //total number of passed url calls at runtime
	private volatile long totalExchangedBytes = 0;  //Total number of all request- and response bytes
	private volatile long passedLoops = 0;
	private volatile long failedLoops = 0;

	private int socketPoolCreateCount = 0;
	private int socketPoolReuseCount = 0;
	private int sslCacheCreateCount = 0;
	private int sslCacheReuseCount = 0;

	private Object[] threadStepObjects = null;  //optional thread step objects for information dump. null means unknown.
	private Vector performanceSnapshotVector = new Vector();  //Vector of performance snapshots (PerformanceDataSnapshot objects)
	private Vector osDataCollectionVector = new Vector();  //Vector of operating system data collections (OsDataCollection objects)
	private DataCollectionSet dataCollectionSet = new DataCollectionSet();  //collection of data collection sequences

	private String[] clusterMemberExecAgentDescriptions = null;  //cluster tests; null means this test result is not a cluster test
	private String[] clusterMemberResultFilenames = null;  //cluster tests; null means this test result is not a cluster test
	private PerformanceData[] clusterMemberPerformanceData = null;  //cluster tests; null means this test result is not a cluster test

	/**
	 * These values are updated by addSnapshot() and are package-visible so that
	 * PerformanceDataSnapshot can read the state at the previous snapshot.
	 */
	volatile long lastSnapshotTime = -1;
	volatile long lastPassedUrlCalls = 0;
	volatile long lastFailedLoops = 0;
	volatile long lastTotalExchangedBytes = 0;

	/**
	 * Constructor used by PerformanceData.readObject().
	 */
	public PerformanceData()
	{
	}

	/**
	 * Creates a new performance data collection.
	 * @param maxPageBreaks maximum number of expected page breaks
	 * @param maxUrlCalls maximum number of expected url calls
	 * @param parallelUsers number of concurrent users
	 * @param maxTestDuration maximum test duration in seconds; 0 means unlimited duration
	 * @param httpProtocolVersion http protocol version
	 * @param loopsPerUser number of loops per user; 0 means unlimited loop count
	 * @param percentilePageSamplingRate
	 * @param percentileUrlSamplingRate
	 * @param percentileUrlSamplingRateAddOption
	 */
	public PerformanceData(
		int maxPageBreaks,
		int maxUrlCalls,
		int parallelUsers,
		int maxTestDuration,
		int loopsPerUser,
		String httpProtocolVersion,
		long startupDelay,
		int requestTimeout,
		int samplingInterval,
		int percentilePageSamplingRate,
		int percentileUrlSamplingRate,
		int percentileUrlSamplingRateAddOption)
	{
		this.maxPageBreaks = maxPageBreaks;
		this.maxUrlCalls = maxUrlCalls;
		this.percentilePageSamplingRate = percentilePageSamplingRate;
		this.percentileUrlSamplingRate = percentileUrlSamplingRate;
		this.percentileUrlSamplingRateAddOption = percentileUrlSamplingRateAddOption;

		// Page breaks and URL calls share one array. Each record is created with its own index.
		dataRecord = new PerformanceDataRecord[maxPageBreaks + maxUrlCalls];
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			dataRecord[i] = new PerformanceDataRecord(i, this);

		// The width of the record count, used by formatIndex() to pad indexes. 5 page breaks and
		// 120 URLs give "125", so the width is 3.
		maxIndexStringLength = new String("" + (maxPageBreaks + maxUrlCalls)).length();

		this.parallelUsers = parallelUsers;
		this.maxTestDuration = maxTestDuration;
		this.loopsPerUser = loopsPerUser;

		// Any value ending in "1.1" selects HTTP/1.1, and everything else falls back to 1.0.
		// httpProtocolVersion must not be null.
		if (httpProtocolVersion.endsWith("1.1"))
			this.httpProtocolVersion = HTTP_VERSION_11;
		else
			this.httpProtocolVersion = HTTP_VERSION_10;

		this.startupDelay = startupDelay;
		this.requestTimeout = requestTimeout;
		this.samplingInterval = samplingInterval;

		try
		{
			loadSourceHostname = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{}

		// Only the part before the first dot is kept, so "a.b.c" becomes "a". If the lookup
		// failed, the hostname stays null.
		if (loadSourceHostname != null && loadSourceHostname.trim().length() > 0)
			loadSourceHostname = new StringTokenizer(loadSourceHostname.trim(), ".").nextToken();

		try
		{
			loadSourceIpAddress = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{}

		loadSourceOsName = System.getProperty("os.name");
		loadSourceOsVersion = System.getProperty("os.version");
	}

	public PerformanceData(
		int maxPageBreaks,
		int maxUrlCalls,
		int parallelUsers,
		int maxTestDuration,
		int loopsPerUser,
		String httpProtocolVersion,
		long startupDelay,
		int requestTimeout,
		int samplingInterval,
		int percentilePageSamplingRate,
		int percentileUrlSamplingRate)
	{
		// The extended sampling option defaults to 0.
		this(maxPageBreaks, maxUrlCalls, parallelUsers, maxTestDuration, loopsPerUser, httpProtocolVersion, startupDelay, requestTimeout, samplingInterval, percentilePageSamplingRate, percentileUrlSamplingRate, 0);
	}

	public PerformanceData(
		int maxPageBreaks,
		int maxUrlCalls,
		int parallelUsers,
		int maxTestDuration,
		int loopsPerUser,
		String httpProtocolVersion,
		long startupDelay,
		int requestTimeout,
		int samplingInterval)
	{
		// All percentile sampling is off (0) in this form.
		this(maxPageBreaks, maxUrlCalls, parallelUsers, maxTestDuration, loopsPerUser, httpProtocolVersion, startupDelay, requestTimeout, samplingInterval, 0, 0, 0);
	}

	/**
	 * Sets the thread step objects.
	 * @param threadStepObjects array of thread step objects for information dump. null means unknown.
	 */
	public void setThreadStepObjects(Object[] threadStepObjects)
	{
		this.threadStepObjects = threadStepObjects;
	}

	Object[] getThreadStepObjects()
	{
		return threadStepObjects;
	}

	/**
	 * Sets the maximum number of error snapshots of all data records.
	 */
	public void setMaxErrorSnapshots(int maxErrorSnapshots)
	{
		// Applies to every record, so it must be called after the record array exists.
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			dataRecord[i].setMaxErrorSnapshots(maxErrorSnapshots);
	}

	public void setProxyInfo(
		String httpHost,
		int nextProxyHttpPort,
		String httpsHost,
		int nextProxyHttpsPort)
	{
		// The proxy counts as active even if both hosts are null. A null host keeps the previous
		// value.
		nextProxyActive = true;
		if (httpHost != null)
			nextProxyHttpHost = new String(httpHost);
		if (httpsHost != null)
			nextProxyHttpsHost = new String(httpsHost);
		this.nextProxyHttpPort = nextProxyHttpPort;
		this.nextProxyHttpsPort = nextProxyHttpsPort;
	}

	/**
	 * Sets the cluster job id.
	 * @param clusterJobId cluster job id
	 */
	public void setClusterJobId(int clusterJobId)
	{
		this.clusterJobId = clusterJobId;
	}

	/**
	 * Returns the cluster job id.
	 * @result cluster job id; -1 means unset
	 */
	public int getClusterJobId()
	{
		return clusterJobId;
	}

	/**
	 * Returns whether the PerformanceData object was generated from a cluster data collection.
	 * @return boolean TRUE means cluster data collection, FALSE means single proxySniffer data collection
	 */
	public boolean isClusterDataCollection()
	{
		return isClusterDataCollection;
	}

	/**
	 * Sets the load agent job id.
	 * @param execAgentJobId load agent job id
	 */
	public void setExecAgentJobId(int execAgentJobId)
	{
		this.execAgentJobId = execAgentJobId;
	}

	/**
	 * Returns the load agent job id.
	 * @result load agent job id; -1 means unset
	 */
	public int getExecAgentJobId()
	{
		return execAgentJobId;
	}

	/**
	 * Returns the preview web transaction rate.
	 * @return preview web transaction rate; -1 means unknown
	 */
	public float getPreviewWebTransactionRate()
	{
		return info_WebTransactionRate;
	}

	/**
	 * Returns the preview session failure entry.
	 * @return preview session failure rate; -1 means unknown
	 */
	public float getPreviewSessionFailureRate()
	{
		return info_SessionFailureRate;
	}

	/**
	 * Returns the preview test duration in seconds.
	 * @return preview test duration in seconds; -1 means unknown
	 */
	public long getPreviewTestDurationSeconds()
	{
		return info_TestDurationSeconds;
	}

	/**
	 * Creates a snapshot of the current performance data.
	 */
	public void addSnapshot()
	{
		performanceSnapshotVector.addElement(new PerformanceDataSnapshot(this));
		// The snapshot is built before the last* fields move forward. While it is constructed,
		// these fields still hold the values of the previous snapshot.
		lastSnapshotTime = System.currentTimeMillis();
		lastPassedUrlCalls = passedUrlCalls;
		lastFailedLoops = failedLoops;
		lastTotalExchangedBytes = totalExchangedBytes;
    }

	/**
	 * Returns all performance data snapshots
	 */
	public PerformanceDataSnapshot[] getSnapshots()
	{
		PerformanceDataSnapshot[] ss = new PerformanceDataSnapshot[performanceSnapshotVector.size()];
		for (int i = 0; i < performanceSnapshotVector.size(); i++)
			ss[i] = (PerformanceDataSnapshot)performanceSnapshotVector.elementAt(i);
		return ss;
	}

	/**
	 * Adds an operation system data collection.
	 * @param osDataCollection OsDataCollection object
	 */
	protected void addOsDataCollection(OsDataCollection osDataCollection)
	{
		osDataCollectionVector.addElement(osDataCollection);
	}

	/**
	 * Returns the operation system data collections
	 * @return array containing OsDataCollection objects
	 */
	public OsDataCollection[] getOsDataCollections()
	{
		OsDataCollection[] osDataCollections = new OsDataCollection[osDataCollectionVector.size()];
		for (int i = 0; i < osDataCollectionVector.size(); i++)
			osDataCollections[i] = (OsDataCollection)osDataCollectionVector.elementAt(i);
		return osDataCollections;
	}

	/**
	 * Adds a data collection sequence.
	 * @param dataCollectionSequence DataCollectionSequence object
	 * @return index of the DataCollectionSequence object
	 */
	int addDataCollectionSequence(DataCollectionSequence dataCollectionSequence)
	{
		return dataCollectionSet.addDataCollectionSequence(dataCollectionSequence);
	}

	/**
	 * Returns the DataCollectionSet instance.
	 * @return DataCollectionSet instance
	 */
	public DataCollectionSet getDataCollectionSet()
	{
		return dataCollectionSet;
	}

	/**
	 * Returns the internal maximun number of page breaks.
	 * @return maximum number of page breaks
	 */
	int getMaxPageBreaks()
	{
		return maxPageBreaks;
	}

	/**
	 * Returns the internal maximum number of url calls.
	 * @return maximum number of url calls
	 */
	int getMaxUrlCalls()
	{
		return maxUrlCalls;
	}

	/**
	 * Returns the user input setting for parallel users.
	 * @return number of parallel users
	 */
	public int getParallelUsers()
	{
		return parallelUsers;
	}

	/**
	 * Returns the effective maximum test duration in seconds.
	 * @return maximum test duration in seconds; 0 means unlimited
	 */
	public int getMaxTestDuration()
	{
		return maxTestDuration;
	}

	/**
	 * Returns the user input setting for loops per user
	 * @return loops per user
	 */
	public int getLoopsPerUser()
	{
		return loopsPerUser;
	}

	/**
	 * Returns the user input setup for http protocol version
	 * @return current http protocol version
	 */
	public int getHttpProtocolVersion()
	{
		return httpProtocolVersion;
	}

	public static String httpProtocolVersionToString(int httpProtocolVersion)
	{
		switch (httpProtocolVersion)
		{
			case HTTP_VERSION_10:
				return "1.0";
			case HTTP_VERSION_11:
				return "1.1";
		}
		return "[no valid http protocol version. value = " + httpProtocolVersion + "]";
	}

	/**
	 * Returns the user input setting for startup delay in milliseconds.
	 * @return startup delay in milliseconds
	 */
	public long getStartupDelay()
	{
		return startupDelay;
	}

	/**
	 * Returns the user input setting for http request timeout in seconds.
	 * @return request timeout in seconds
	 */
	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	/**
	 * Returns the intervall in seconds for collecting the runtime statistics data.
	 * @return intervall in seconds
	 */
	public int getSamplingInterval()
	{
		return samplingInterval;
	}

	/**
	 * Returns the additional sampling rate for web pages.
	 * @return sampling rate in %; 0 means sampling disabled
	 */
	public int getPercentilePageSamplingRate()
	{
		return percentilePageSamplingRate;
	}

	/**
	 * Returns the additional sampling rate for urls.
	 * @return sampling rate in %; 0 means sampling disabled
	 */
	public int getPercentileUrlSamplingRate()
	{
		return percentileUrlSamplingRate;
	}

	/**
	 * Returns the additional sampling rate option for urls.
	 * @return sampling extension option
	 */
	public int getPercentileUrlSamplingRateAddOption()
	{
		return percentileUrlSamplingRateAddOption;
	}

	/**
	 * Returns the local hostname (cluster member name) of the machine where the load was generated.
	 * @return hostname
	 */
	public String getLoadSourceHostname()
	{
		return loadSourceHostname;
	}

	/**
	 * Returns the local ip address of the machine where the load was generated.
	 * @return local ip address
	 */
	public String getLoadSourceIpAddress()
	{
		return loadSourceIpAddress;
	}

	/**
	 * Returns the load source operation system name.
	 * @return load source operation system name
	 */
	public String getLoadSourceOsName()
	{
		return loadSourceOsName;
	}

	/**
	 * Returns the load source operation system version.
	 * @return load source operation system version
	 */
	public String getLoadSourceOsVersion()
	{
		return loadSourceOsVersion;
	}

	/**
	 * Returns the extracted target host names.
	 * @return array of extracted target host names
	 */
	public String[] getTargetHosts()
	{
		Hashtable hashTable = new Hashtable();

		for(int i = 0; i < dataRecord.length; i++)
		{
			if (dataRecord[i].getDataType() != PerformanceDataRecord.TYPE_PERFORMANCE_DATA)  //url records only
				continue;

			String infoText = dataRecord[i].getInfoText();
			if (infoText == null)
				continue;

			// The URL is the second space-separated token. Records with fewer than two tokens,
			// invalid URLs or no host are skipped.
			StringTokenizer st = new StringTokenizer(infoText, " ");
			if (st.countTokens() < 2)
				continue;

			st.nextToken();

			ParseUrl parseUrl = new ParseUrl(st.nextToken());
			if (!parseUrl.isValid())
				continue;

			String host = parseUrl.getHost();
			if (host == null)
				continue;

			// An explicit port is kept in the key, so the same host on different ports gives
			// separate entries.
			if (parseUrl.getPort() != -1)
				host += ":" + parseUrl.getPort();

			if (host != null)
				hashTable.put(host, new Integer(0));
		}

		// Duplicates are removed by the Hashtable keys. The order of the returned hosts is not
		// defined, and the array is empty if no URL record qualifies.
		Object[] objectArray = hashTable.keySet().toArray();
		String[] targetHosts = new String[objectArray.length];
		for (int i = 0; i < objectArray.length; i++)
			targetHosts[i] = (String)objectArray[i];
		return targetHosts;
	}

	/**
	 * Adds a description of the test.
	 */
	public void addTestDescription(String description)
	{
		if (description == null)
			return;
		testDescription.addElement(new String(description));
	}

	/**
	 * Returns the description of the test.
	 * @return array of strings containing the test description, null means not described.
	 */
	public String[] getTestDescription()
	{
		if (testDescription == null)
			return null;
		String[] s = new String[testDescription.size()];
		for (int i = 0; i < testDescription.size(); i++)
			s[i] = (String)testDescription.elementAt(i);
		return s;
	}

	/**
	 * Adds the field name and value of an individual user entry field.
	 */
	public void addUserInputField(String name, String value)
	{
		// A null name or value is stored as "", so both vectors always grow together and index i
		// gives a matching name/value pair.
		String storedName = "";
		if (name != null)
			storedName = new String(name);

		String storedValue = "";
		if (value != null)
			storedValue = new String(value);

		userInputFieldNameVector.addElement(storedName);
		userInputFieldValueVector.addElement(storedValue);
	}

	/**
	 * Returns all individual user entry field names.
	 * @return array of individual user entry field names
	 */
	public String[] getUserInputFieldNames()
	{
		String[] s = new String[userInputFieldNameVector.size()];
		for (int i = 0; i < userInputFieldNameVector.size(); i++)
			s[i] = (String)userInputFieldNameVector.elementAt(i);
		return s;
	}

	/**
	 * Returns all the individual user entry field values.
	 * @return array of individual user entry field values
	 */
	public String[] getUserInputFieldValues()
	{
		String[] s = new String[userInputFieldValueVector.size()];
		for (int i = 0; i < userInputFieldValueVector.size(); i++)
			s[i] = (String)userInputFieldValueVector.elementAt(i);
		return s;
	}

	/**
	 * Sets the full qualified result file name.
	 */
	public void setResultFileName(String resultFileName)
	{
		if (resultFileName == null)
			return;
		this.resultFileName = new String(resultFileName);
	}

	/**
	 * Returns the full qualified result file name set with setResultFileName().
	 * @return full qualified result file name, null means not set
	 */
	public String getResultFileName()
	{
		return resultFileName;
	}

	/**
	 * Sets start date and time.
	 */
	public void setStartDate()
	{
		startDate = System.currentTimeMillis();
	}

	/**
	 * Returns the test start date.
	 * @return start date in milliseconds; -1 means unknown
	 */
	public long getStartDate()
	{
		return startDate;
	}

	/**
	 * Sets the end date and time.
	 * NOTE: This method does not set the maxTestDuration.
	 */
	public void setEndDate()
	{
		endDate = System.currentTimeMillis();
	}

	/**
	 * Returns the test end date.
	 * @return end date in milliseconds; -1 means unknown
	 */
	public long getEndDate()
	{
		return endDate;
	}

	/**
	 * Returns the test duration in milliseconds.
	 * @return test duration in milliseconds. -1 means unknown, for example unclean test end.
	 */
	public long getTestDurationMillis()
	{
		// Both dates must be known. A missing one, for example after a test that did not end
		// cleanly, gives -1 and not a negative duration.
		if (startDate == -1 || endDate == -1)
			return -1;
		return endDate - startDate;
	}

	/**
	 * Sets an infotext to a page break and sleeps for a given number of milliseconds.
	 * @return recordIndex +  1
	 */
	public int setPageBreak(int recordIndex, String infoText, long delayTime)
	{
		dataRecord[recordIndex].setInfoText(infoText);
		dataRecord[recordIndex].addPageBreak(delayTime);
		try
		{
			// An interrupt ends the sleep early and is swallowed, and the record index still
			// advances.
			Thread.currentThread().sleep(delayTime);
		}
		catch (InterruptedException e)
		{}
		recordIndex++;

		return recordIndex;
	}

	/**
	 * Sets an infotext to a page break and sleeps for a given number of milliseconds (with sampling).
	 * @return recordIndex +  1
	 */
	public int setPageBreak(int recordIndex, String infoText, long delayTime, int samplingRatePercent)
	{
		return setPageBreak(recordIndex, infoText, delayTime, samplingRatePercent, null);
	}

	/**
	 * Sets an infotext to a page break and sleeps for a given number of milliseconds (with sampling).
	 * @return recordIndex +  1
	 */
	int setPageBreak(int recordIndex, String infoText, long delayTime, int samplingRatePercent, ScreenshotImage screenshotImage)
	{
		dataRecord[recordIndex].setInfoText(infoText);
		// The nominal delayTime is recorded, not the randomized sleep time.
		dataRecord[recordIndex].addPageBreak(delayTime);

		if (screenshotImage != null && dataRecord[recordIndex].hasScreenshotImage() == false)
			dataRecord[recordIndex].setScreenshotImage(screenshotImage);

		// The sampling rate must be in 1..100 to randomize the delay. Any other value, including
		// 0, sleeps exactly delayTime.
		if (samplingRatePercent > 0 && samplingRatePercent <= 100)
		{
			// b is the rate's share of the delay. The sleep is uniform in [delayTime - b,
			// delayTime + b): for 2000 ms at 25 %, b = 500 and the sleep lasts 1500..2500 ms.
			float b = (delayTime * ((float)samplingRatePercent / 100));
			long randomTime = (long)( (delayTime - b)  +  ((float)Math.random() * b * 2) );
			try
			{
				Thread.currentThread().sleep(randomTime);
			}
			catch (InterruptedException e)
			{}
		}
		else
		{
			try
			{
				Thread.currentThread().sleep(delayTime);
			}
			catch (InterruptedException e)
			{}
		}

		recordIndex++;
		return recordIndex;
	}

	/**
	 * Adds a tick related to a page break.
	 */
	void addPageBreakPerformanceDataTick(int recordIndex, long time, int consumptionFactor)
	{
		dataRecord[recordIndex].addPageBreakPerformanceDataTick(time, consumptionFactor);
	}

	/**
	 * Increases the passed loop counter.
	 */
	public void addPassedLoop()
	{
		passedLoops++;
		setEndDate();  //the end date must be set, because the url counter may equals 0 when this method is called from within an executing thread
	}

	/**
	 * Increases the failed loop counter.
	 */
	public void addFailedLoop()
	{
		failedLoops++;
		setEndDate();  //see comment in addPassedLoop()
	}

	/**
	 * Add the values of used an HTTP socket pool.
	 */
	public void addSocktPoolStatistic(HttpSocketPool socketPool)
	{
		// The sums are updated under this object's lock, so callers on different threads do not
		// lose increments.
		synchronized(this)
		{
    		socketPoolCreateCount += socketPool.getCreateCount();
    		socketPoolReuseCount += socketPool.getReuseCount();
		}
	}

	/**
	 * Adds the values of a SSLSessionCacheStatistic object.
	 */
	public void addSSLCacheStatistic(SSLSessionCacheStatistic sslSessionCacheStatistic)
	{
		synchronized(this)
		{
    		sslCacheCreateCount += sslSessionCacheStatistic.getNewSSLSessionCount();
    		sslCacheReuseCount += sslSessionCacheStatistic.getReusedSSLSessionCount();
		}
	}

	/**
	 * Sets a result as passed and adjusts the end date.
	 * @return recordIndex +  1
	 */
	public int setPassed(int recordIndex, HttpTestURL url) throws IOException
	{
		passedUrlCalls++;
		totalExchangedBytes += url.getTotalSize();
		dataRecord[recordIndex].addPassed(url);
		recordIndex++;
		// While no loop has finished, every call moves the end date. Once a loop has ended,
		// addPassedLoop() and addFailedLoop() keep it current.
		if (passedLoops == 0 && failedLoops == 0)
			setEndDate();  //@todo: Testen, ob das Aufrufen dieser Methode innerhalb einer synchronisierten Methode deadlock verursacht
		return recordIndex;
	}

	/**
	 * Modifies the status of a previous setPassed() call.
	 */
	void modPassed(int recordIndex, int usedStatusType)
	{
		dataRecord[recordIndex].modPassed(usedStatusType);
	}

	/**
	 * Adds the total time and the size of a web url.
	 */
	void addTotalTimeAndSize(int recordIndex, long totalTime, long totalSize)
	{
		dataRecord[recordIndex].addTotalTimeAndSize(totalTime, totalSize);
	}

	/**
	 * Sets a result as failed.
	 * @return recordIndex +  1
	 */
	public int setFailed(int recordIndex, String failureText, HttpTestURL url, LogVector logVector) throws IOException
	{
		// A status type of 1 is changed to 20 before the failure is recorded.
		if (url.getStatusType() == HttpTestURL.STATUS_TYPE_PASSED)
			url.setStatusType(20);
		dataRecord[recordIndex].addFailed(failureText, url, logVector, threadStepObjects);
		recordIndex++;
		if (passedLoops == 0 && failedLoops == 0)
			setEndDate();  //@todo: Testen, ob das Aufrufen dieser Methode innerhalb einer synchronisierten Methode deadlock verursacht
		return recordIndex;
	}

	/**
	 * Modifies the status of a previous setFailed() call.
	 */
	void modFailed(int recordIndex, int usedStatusType)
	{
		dataRecord[recordIndex].modFailed(usedStatusType);
	}

	/**
	 * Sets a text information string. This method should be called before the first record, at the beginning of a test.
	 */
	public void setInfoText(String infoText)
	{
		if (infoText != null)
			this.infoText = new String(infoText);
	}

	/**
	 * Sets additinonal informations.
	 */
	public void setInfoText(int recordIndex, HttpTestURL url)
	{
		dataRecord[recordIndex].setInfoText(url.getRequestInfoText());
	}

	/**
	 * Returns the text information string.
	 */
	public String getInfoText()
	{
		// Callers always get a string. An unset info text is returned as "".
		if (infoText == null)
			return "";
		else
			return infoText;
	}

	/**
	 * Setzt den Kommentar zum ausfuehrenden des Tests.
	 */
	public void setExecutorsAnnotation(String executorsAnnotation)
	{
		if (executorsAnnotation != null)
			this.executorsAnnotation = new String(executorsAnnotation);
	}

	/**
	 * Returns the executor's annotation.
	 */
	public String getExecutorsAnnotation()
	{
		if (executorsAnnotation == null)
			return "";
		else
			return executorsAnnotation;
	}

	/**
	 * Adds a real time comment.
	 * @param realTimeComment RealTimeComment object
	 */
	public void addRealTimeComment(PerformanceDataRealTimeComment realTimeComment)
	{
		realTimeCommentVector.addElement(realTimeComment);
	}

	/**
	 * Returns real time comments that are reduced to the last comment for each test time.
	 * @return array of RealTimeComment objects
	 */
	public PerformanceDataRealTimeComment[] getRealTimeComments()
	{
		PerformanceDataRealTimeCommentMap realTimeCommentMap = new PerformanceDataRealTimeCommentMap();
		for (int i = 0; i < realTimeCommentVector.size(); i++)
			realTimeCommentMap.add((PerformanceDataRealTimeComment)realTimeCommentVector.elementAt(i));
		PerformanceDataRealTimeComment[] realTimeComments = realTimeCommentMap.getEntries();

		/*
		Real time comments can contain elapsed times that are greater than the test duration
		or not positive. If so, limit those elapsed times to the range of the test duration.
		*/
		if (getTestDurationMillis() > 0)
		{
			for (int i = 0; i < realTimeComments.length; i++)
			{
				if (realTimeComments[i].getElapsedTimeMillis() > getTestDurationMillis())
					realTimeComments[i].setElapsedTimeMillis(getTestDurationMillis());
				if (realTimeComments[i].getElapsedTimeMillis() <= 0)
					realTimeComments[i].setElapsedTimeMillis(0);
			}
		}
		return realTimeComments;
	}

	/**
	 * Removes all real time comments.
	 */
	public void removeRealTimeComments()
	{
		realTimeCommentVector = new Vector();
	}

	/**
	 * Returns a info text about the test parameters.
	 * @return info text
	 */
	public String getTestParameterInfoText()
	{
		StringBuffer b = new StringBuffer(128);

		b.append("Load Test: ");
		b.append(getInfoText());

		b.append("  ");
		b.append(ZoneTime.dateToShortString(new Date(getStartDate()), false));

		b.append("  ");
		b.append("User: ");
		b.append(getParallelUsers());

		String s = getExecutorsAnnotation();
		if (s.length() > 0)
		{
			b.append("  ");
			b.append("\"");
			// Annotations longer than 40 characters are cut and end with "..".
			b.append(Lib.truncateString(s, 40, ".."));
			b.append("\"");
		}

		return b.toString();
	}

	/**
	 * Returns whether the performance data record of a specified data record is accepted.
	 * @param recordIndex index of the PerformanceDataRecord; valid values are 0 to (maximum page break count + maximum url count) - 1.
	 * @return TRUE = accepted, FALSE = rejected
	 */
	public boolean isValidPerformanceData(int recordIndex)
	{
		return dataRecord[recordIndex].isValidPerformanceData();
	}

	/**
	 * Returns all PerformanceDataRecords.
	 * @return array of PerformanceDataRecord objects
	 */
	public PerformanceDataRecord[] getPerformanceDataRecord()
	{
		return dataRecord;
	}

	/**
	 * Returns a PerformanceDataRecord specified by index.
	 * @param recordIndex index of the PerformanceDataRecord; valid values are 0 to (maximum page break count + maximum url count) - 1.
	 * @return PerformanceDataRecord instance
	 */
	public PerformanceDataRecord getPerformanceDataRecord(int recordIndex)
	{
		return dataRecord[recordIndex];
	}

	/**
	 * Returns the passed loops count.
	 * @return passed loop counter
	 */
	public long getPassedLoops()
	{
		return passedLoops;
	}

	/**
	 * Returns the failed loops count.
	 * @return failed loop counter
	 */
	public long getFailedLoops()
	{
		return failedLoops;
	}

	/**
	 * Returns the total exchanged bytes. This includes all request and response bytes.
	 */
	long getTotalExchangedBytes()
	{
		return totalExchangedBytes;
	}

	/**
	 * Returns the total passed url calls count counted at runtime.
	 * @return total passed url count
	 */
	long getPassedUrlCalls()
	{
		return passedUrlCalls;
	}

	/**
	 * Returns the total passed count, summed over all valid data records.
	 * @return total passed count
	 */
	public long getTotalPassed()
	{
		long passed = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (dataRecord[i].isValidPerformanceData())
				passed += dataRecord[i].getPassedCount();
		}
		return passed;
	}

	/**
	 * Returns the total failed count, summed over all valid data records.
	 * @return total failed count
	 */
	public long getTotalFailed()
	{
		long failed = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (dataRecord[i].isValidPerformanceData())
				failed += dataRecord[i].getFailedCount();
		}
		return failed;
	}

	/**
	 * Returns the number of valid urls.
	 * @return number of valid urls.
	 */
	private long getMeasuredUrlCount()
	{
		int urlCount = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (dataRecord[i].isValidPerformanceData())
				urlCount++;
		}
		return urlCount;
	}

	/**
	 * Returns the number of valid page breaks.
	 */
	private long getMeasuredPageBreakCount()
	{
		int pageBreakCount = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (dataRecord[i].isValidPageBreak())
				pageBreakCount++;
		}
		return pageBreakCount;
	}

	/**
	 * Returns the record index of the first page break that precedes the url specified by index.
	 * @return page break index; -1 means a page begin could not be identified
	 */
	public int getPageIndexOfUrl(int urlRecordIndex)
	{
		// Scans backwards, including urlRecordIndex itself. A page break index returns itself.
		for(int i = urlRecordIndex; i >= 0; i--)
		{
			if (dataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)  //page break
				return i;
		}

		return -1;
	}

	/**
	 * Returns the PerformanceDataRecord of the first page break that precedes the url specified by index.
	 * @return PerformanceDataRecord instance; null means unknown
	 */
	public PerformanceDataRecord getPageOfUrl(int urlRecordIndex)
	{
		for(int i = urlRecordIndex; i >= 0; i--)
		{
			if (dataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)  //page break
				return dataRecord[i];
		}

		return null;
	}

	/**
	 * Returns the infoText of the page that contains the url specified by index.
	 * @return infoText; null means unknown
	 */
	public String getPageInfoTextOfUrl(int urlRecordIndex)
	{
		// Returns null both when no page break precedes the URL and when that page break has no
		// info text.
		PerformanceDataRecord dataRecord = getPageOfUrl(urlRecordIndex);
		if (dataRecord == null)
			return null;

		if (dataRecord.getInfoText() == null)
			return null;

		return dataRecord.getInfoText();
	}

	/**
	 * Returns the page break index of a page number that begins with 1.
	 * @return page break index; -1 means page number is invalid
	 */
	public int getPageBreakIndex(int pageNumber)
	{
		int[] pageBreakIndexes = getPageBreakIndexes();
		// Page numbers are 1-based. With indexes [-1, 2], page 1 maps to -1 and page 2 maps to 2,
		// and 0 or 3 give -1.
		if (pageNumber < 1 || pageNumber > pageBreakIndexes.length)
			return -1;

		return pageBreakIndexes[pageNumber - 1];
	}

	/**
	 * Returns the page breaks' indexes.
	 * @return array of page breaks record indexes
	 */
	public int[] getPageBreakIndexes()
	{
		Vector vector = new Vector();
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			PerformanceDataRecord record = dataRecord[i];

			//index for an entry "start page"
			if (i == 0 && record.getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
				vector.addElement(new Integer(-1));

			if (record.getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
				vector.addElement(new Integer(i));
		}

		int[] pageBreakIndexes = new int[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			pageBreakIndexes[i] = ((Integer)vector.elementAt(i)).intValue();

		return pageBreakIndexes;
	}

	/**
	 * Returns the page number for an url.
	 * Page numbering begins with 1.
	 * @return page number; -1 means unknown
	 */
	public int getPageNumber(int urlRecordIndex)
	{
		int pageIndex = getPageIndexOfUrl(urlRecordIndex);
		int[] pageIndexes = getPageBreakIndexes();
		for (int i = 0; i < pageIndexes.length; i++)
		{
			// Matching works for URLs before the first page break too. getPageIndexOfUrl() returns
			// -1 for them, which equals the -1 entry from getPageBreakIndexes(), giving page 1.
			if (pageIndexes[i] == pageIndex)
				return i + 1;
		}

		return -1;
	}

	/**
	 * Returns all valid url record indexes following the page specified by an index.
	 * @return array of valid url record indexes; the size of the array may be zero
	 */
	public int[] getValidUrlIndexesOfPage(int pageRecordIndex)
	{
		Vector vector = new Vector();
		for (int i = pageRecordIndex + 1; i < maxPageBreaks + maxUrlCalls; i++)
		{
			PerformanceDataRecord record = dataRecord[i];

			// Unlike getPageTime(), unset records do not end the page here; they are skipped. URLs
			// without any passed or failed call are left out.
			if (record.getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
				break;

			if (record.getDataType() != PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
				continue;

			if (record.getPassedCount() <= 0 && record.getFailedCount() <= 0)
				continue;

			vector.addElement(new Integer(i));
		}

		int[] urlIndexes = new int[vector.size()];
		for (int i = 0; i < vector.size(); i++)
			urlIndexes[i] = ((Integer)vector.elementAt(i)).intValue();

		return urlIndexes;
	}

	/**
	 * Returns the page time. The page time includes the full elapsed time for the page including all urls. The cost for user
	 * interaction between the urls and the page cost are ignored from this value.
	 * @return page time in milliseconds; -1 means incomplete performance data or unknown
	 */
	public long getPageTime(int pageBreakIndex)
	{
		long pageTime = -1;
		for(int i = pageBreakIndex + 1; i < maxPageBreaks + maxUrlCalls; i++)
		{
			PerformanceDataRecord record = dataRecord[i];

			// The page ends at the next page break or at the first unset record (-1). Any other
			// type, or a URL with no passed call, makes the whole page time -1. With URL averages
			// 120 and 80 the page time is 200.
			if (record.getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
				break;
			if (record.getDataType() == PerformanceDataRecord.TYPE_NO_TYPE)
				break;

			if (record.getDataType() != PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
				return -1;  //error

			if (record.getFailedCount() > 0 && record.getPassedCount() <= 0)  //failed in all passes
				return -1;

			if (record.getFailedCount() <= 0 && record.getPassedCount() <= 0)  //no passes at all
				return -1;

			if (record.getAverageTime() >= 0)
			{
				if (pageTime == -1)
					pageTime = 0;
				pageTime += record.getAverageTime();
			}
		}
		return pageTime;
	}

	/**
	 * Returns the average page time from all pages.
	 * @return average page time in milliseconds; -1 means performance data seem to be invalid
	 */
	public long getAveragePageTime()
	{
		long pageTimeSum = 0;
		long pageCount = 0;
		int[] pageBreakIndexes = getPageBreakIndexes();
		if (pageBreakIndexes.length == 0)
			return -1;

		for (int i = 0; i < pageBreakIndexes.length; i++)
		{
			long time = getPageTime(pageBreakIndexes[i]);
			if (time >= 0)
			{
				pageTimeSum += time;
				pageCount++;
			}
		}
		if (pageCount == 0)
			return -1;
		// Pages with time -1 are left out of the average, and integer division truncates. Pages of
		// 200, 301 and -1 give 501 / 2 = 250.
		return pageTimeSum / pageCount;
	}

	/**
	 * Returns the average time of a session.
	 * The session time includes the full elapsed time for the session including urls and page breaks.
	 * @return session time
	 */
	public long getSessionTime()
	{
		long sessionUrlTime = getUrlResponseTimeSum();
		long sessionPageDelay = getPageBreakDelaySum();

		// -1 means no valid record at all. Page delays are added only if at least one page break
		// has a non-negative average delay.
		if (sessionUrlTime < 0)
			return -1;

		long sessionTime = sessionUrlTime;
		if (sessionPageDelay > 0)
			sessionTime += sessionPageDelay;

		return sessionTime;
	}

	/**
	 * Returns the sum of url response times.
	 * @return sum of url response times
	 */
	public long getUrlResponseTimeSum()
	{
		long sessionUrlTime = -1;

		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (!dataRecord[i].isValidPerformanceData())
				continue;

			// The -1 sentinel is replaced by 0 only when the first valid record is found. This
			// separates "no valid record" (-1) from a real sum of 0.
			if (sessionUrlTime == -1)
				sessionUrlTime = 0;
			sessionUrlTime += dataRecord[i].getAverageTime();
		}
		return sessionUrlTime;
	}

	/**
	 * Returns the sum of page delays.
	 * @return sum of page delays
	 */
	public long getPageBreakDelaySum()
	{
		long sessionPageTime = -1;

		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (dataRecord[i].getDataType() != PerformanceDataRecord.TYPE_PAGE_BREAK)
				continue;

			long averagePageTime = dataRecord[i].getAveragePageBreakDelay();
			if (averagePageTime < 0)
				continue;

			if (sessionPageTime == -1)
				sessionPageTime = 0;
			sessionPageTime += averagePageTime;
		}

		return sessionPageTime;
	}

	/**
	 * Returns the transmitted data size of a session.
	 * @return transmitted data size in bytes; -1 means no bytes transmitted or other datails unknown
	 */
	public long getSessionSize()
	{
		long httpBytes = -1;

		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (!dataRecord[i].isValidPerformanceData())
				continue;

			long averageSize = dataRecord[i].getAverageSize();
			if (averageSize < 0)
				continue;

			// The first size replaces the -1 sentinel instead of being added to it, which avoids a
			// result that is one byte too small.
			if (httpBytes == -1)
				httpBytes = averageSize;
			else
				httpBytes += averageSize;
		}

		return httpBytes;
	}

	/**
	 * Returns the data size of all net packets of the whole test transferred via http.
	 * @return total transmitted data size in bytes; -1 means no bytes transmitted or other datails unknown
	 */
	public long getTotalSize()
	{
		long httpBytes = -1;

		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (!dataRecord[i].isValidPerformanceData())
				continue;

			long totalSize = dataRecord[i].getTotalSize();
			if (totalSize < 0)
				continue;

			// Same sentinel handling as in getSessionSize(): the first total replaces -1 instead
			// of being added to it.
			if (httpBytes == -1)
				httpBytes = totalSize;
			else
				httpBytes += totalSize;
		}

		return httpBytes;
	}

	/**
	 * Returns the number of passed web transactions per second.
	 * @return web transactions per second; 0 means the test duration is unknown
	 */
	public float getWebTransactionRate()
	{
		// The rate is passed calls per second. 1200 passes over 60,000 ms give 20. An unknown
		// duration (-1 ms) becomes -0.001 s and returns 0.
		float testDurationSeconds = (float)getTestDurationMillis() / 1000;
		if (testDurationSeconds <= 0)
			return 0;
		return (float)getTotalPassed() / testDurationSeconds;
	}

	/**
	 * Returns the current session error rate.
	 * @return session error rate in percent; -1 means no data available
	 */
	public float getSessionErrorRate()
	{
		if (passedLoops + failedLoops == 0)
			return -1;

		// The rate is in percent: 2 failed loops out of 50 give 4.0.
		return 100 * (float)failedLoops / (passedLoops + failedLoops);
	}

	/**
	 * Returns the average total throughput from all url calls.
	 * @return total average throughput in kilobytes/seconds; 0 means the test duration is unknown
	 */
	public float getTotalNetworkThroughput()
	{
		if (getTestDurationMillis() <= 0)
			return 0;

		// This is bytes per millisecond, which equals kilobytes (1000 bytes) per second. 6,000,000
		// bytes in 60,000 ms give 100.
		return (float)getTotalSize() / getTestDurationMillis();
	}

	/**
	 * Returns the average network establish time.
	 * @return Network establish time in milliseconds. -1 means unknown.
	 */
	public long getAverageNetworkEstablishTime()
	{
		long netEstabTimeSum = 0;
		long netEstabCount = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (!dataRecord[i].isValidPerformanceData())
				continue;

			long timeSum = dataRecord[i].getTotalNetworkEstablishTimeSum();
			long count = dataRecord[i].getTotalNetworkEstablishCount();
			if (count <= 0 || timeSum < 0)
				continue;

			netEstabTimeSum += timeSum;
			netEstabCount += count;
		}
		if (netEstabCount <= 0)
			return -1;
		// The average is weighted by connection count, not an average of per-record averages.
		// Records with 100 ms over 10 connects and 30 ms over 2 give 130 / 12, rounded to 11.
		return Math.round((float)netEstabTimeSum / netEstabCount);
	}

	/**
	 * Returns the total number of new opened network connections.
	 * @return total number of new opened network connections
	 */
	public int getNewOpenNetworkConnectionCount()
	{
		return socketPoolCreateCount;
	}

	/**
	 * Returns the total number of re-used network connections.
	 * @return total number of re-used network connections
	 */
	public int getRecycledNetworkConnectionCount()
	{
		return socketPoolReuseCount;
	}

	/**
	 * Returns the percentage of the total number of re-used network connections.
	 * @return percentage of the total number of re-used network connections
	 */
	public float getRecycledNetworkConnectionRate()
	{
		int socketCount = socketPoolCreateCount + socketPoolReuseCount;
		// Without any socket this returns 0, not -1. 30 created and 70 reused connections give 70
		// %.
		if (socketCount == 0)
			return 0;

		return 100 * (float)socketPoolReuseCount / socketCount;
	}

	/**
	 * Returns the total number of newly created SSL sessions.
	 * @return total number of newly created SSL sessions
	 */
	public int getSSLSessionCreateCount()
	{
		return sslCacheCreateCount;
	}

	/**
	 * Returns the total number of re-used SSL sessions.
	 * @return total number of re-used SSL sessions
	 */
	public int getSSLSessionReuseCount()
	{
		return sslCacheReuseCount;
	}

	/**
	 * Returns the efficiency of the SSL session cache.
	 * @return relation between reused and new SSL sessions in percent; -1 means the efficency cannot be determined
	 */
	public float getSSLCacheEfficiency()
	{
		int cacheCount = sslCacheCreateCount + sslCacheReuseCount;
		if (cacheCount == 0)
			return -1;

		if (parallelUsers <= 0)
			return -1;

		// The efficiency is only reported after at least 5 loops per user on average. 40 loops
		// with 10 users give 4, so -1 is returned.
		if ( ((float)(passedLoops + failedLoops) / (float)parallelUsers) < 5 )
			return -1;

		return 100 * (float)sslCacheReuseCount / cacheCount;
	}

	/**
	 * Returns the highest kbytes/second server throughput value of all passed performance data records.
	 * @return throughput value
	 */
	public float getFastetUrlThroughput(int minSizeBytes)
	{
		float bestThroughput = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (!dataRecord[i].isValidPerformanceData())
				continue;

			// A size of -1 (unknown) is excluded whenever minSizeBytes is 0 or more. The
			// elapsed-time check below avoids dividing by zero.
			long transmittedBytes = dataRecord[i].getAverageSize();
			if (transmittedBytes < minSizeBytes)
				continue;

			long elapsedMillis = dataRecord[i].getAverageTime();
			if (elapsedMillis <= 0)
				continue;

			float throughput = (float)transmittedBytes / elapsedMillis;
			if (throughput > bestThroughput)
				bestThroughput = throughput;
		}
		return bestThroughput;
	}

	/**
	 * Returns the index of the url with the fastest server throughput value.
	 * @return index of an PerformanceDataRecord; -1 means unknown
	 */
	public int getFastetUrlIndex(int minSizeBytes)
	{
		// Uses the same filters as getFastetUrlThroughput(), so the index belongs to the value
		// returned there. On equal throughput the first record is kept.
		int bestRecordIndex = -1;
		float bestThroughput = 0;
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			if (!dataRecord[i].isValidPerformanceData())
				continue;

			long transmittedBytes = dataRecord[i].getAverageSize();
			if (transmittedBytes < minSizeBytes)
				continue;

			long elapsedMillis = dataRecord[i].getAverageTime();
			if (elapsedMillis <= 0)
				continue;

			float throughput = (float)transmittedBytes / elapsedMillis;
			if (throughput > bestThroughput)
			{
				bestThroughput = throughput;
				bestRecordIndex = i;
			}
		}
		return bestRecordIndex;
	}

	/**
	 * Sets a PrintStream that receives all information dumped by a dump- method.
	 */
	public void setDumpStream(PrintStream printStream, String preString)
	{
		dumpStream = printStream;
		dumpPreString = preString;
	}

	/**
	 * Dumps a string using dumpStream.
	 */
	private void dout(String text)
	{
		// dumpStream must be set before any dout call; dump() makes sure it is.
		if (dumpPreString != null)
			dumpStream.print(dumpPreString);
		if (text != null)
			dumpStream.print(text);
		dumpStream.println();
	}

	/**
	 * Dumps an empty line using dumpStream.
	 */
	private void dout()
	{
		dout(null);
	}

	/**
	 * Dumps the test result to the given output stream.
	 * @param dumpStream PrintStream object
	 * @param finalResult TRUE means final result, FALSE means temporary result
	 */
	public void dumpTo(PrintStream dumpStream, boolean finalResult)
	{
		synchronized(dumpStream)
		{
			// The previous dumpStream is restored after the dump, so a stream set with
			// setDumpStream() stays in effect. dumpStream must not be null, because synchronized
			// on null throws.
			PrintStream s = this.dumpStream;
			this.dumpStream = dumpStream;
			dump(finalResult);
			this.dumpStream = s;
		}
	}

	/**
	 * Dumps the test result using setDumpStream().
	 * If setDumpStream() had never been called, System.out will be used as output stream.
	 * @param finalResult TRUE means final result, FALSE means temporary result
	 */
	public void dump(boolean finalResult)
	{
		// Once defaulted, System.out stays the dump stream for later calls.
		if (dumpStream == null)
			dumpStream = System.out;

		synchronized (dumpStream)
		{
			dout();
            dout();

			if (finalResult)
			{
				dout("= =========================");
                dout("= === Final Test Result ===");
                dout("= =========================");
			}
			else
			{
				dout("= === Temporary Test Result ===");
			}
			dout();

			//TEST name
			if (infoText != null)
			{
				dout();
				String s = "TEST: " + infoText;
				String underline = "------";
				// The underline is as long as the title line. "TEST: abc" gets 9 dashes.
				while (underline.length() < s.length())
					underline += "-";
				dout(s);
				dout(underline);
			}

			//test description
			if (testDescription.size() > 0 && finalResult)
			{
				dout();
				for (int i = 0; i < testDescription.size(); i++)
					dout((String)testDescription.elementAt(i));
				dout();
			}

			//test parameters
			if (finalResult)
			{
				dout();
				dout("--- test parameter ---");
				dout("concurrent users: " + parallelUsers);

				if (maxTestDuration != 0)
					dout("planned test duration: " + maxTestDuration + " seconds");
				else
					dout("planned test duration: unlimited");
				if (loopsPerUser != 0)
					dout("planned loops per user: " + loopsPerUser);
				else
					dout("planned loops per user: unlimited");

				dout("http request timeout: " + requestTimeout + " seconds");
				dout("startup delay: " + startupDelay + " milliseconds");
				dout("http protocol version: V" + httpProtocolVersionToString(httpProtocolVersion));

				dout("statistic sampling interval: " + samplingInterval + " seconds");
				dout("additional sampling rate per web page call: " + percentilePageSamplingRate + " %");
				dout("additional sampling rate per url call: " + percentileUrlSamplingRate + " %");
				dout("extended sampling level per url call: " + PerformanceDataTickExtension.extTypeToString(percentileUrlSamplingRateAddOption).toLowerCase());

				if (nextProxyActive)
				{
					dout("http proxy server: " + nextProxyHttpHost + ":" + nextProxyHttpPort);
					dout("https proxy server: " + nextProxyHttpsHost + ":" + nextProxyHttpsPort);
				}

				if (resultFileName != null)
					dout("result file: " + resultFileName);
				else
					dout("no result file");
			}

			//test date
			if (this.startDate != -1 && this.endDate != -1)
			{
				dout();
				dout("--- test date ---");
				dout("test start:    " + ZoneTime.dateToShortString(new Date(this.startDate), false));
				if (finalResult)
					dout("test end:      " + ZoneTime.dateToShortString(new Date(this.endDate), false));
				dout("test duration: " + Lib.formatElapsedSeconds(Math.round((float)getTestDurationMillis() / 1000)));
			}

			//test sequence
			dout();
			dout("--- test sequence ---");

			for(int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			{
				String infoText = getPerformanceDataRecord(i).getInfoText();
				if (infoText != null)
				{
					if (dataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
						dout("[" + formatIndex(i) + "] " + getPerformanceDataRecord(i).getInfoText());
					else
						dout("[" + formatIndex(i) + "] - " + getPerformanceDataRecord(i).getInfoText());
				}
			}

			//result details
			dout();
			dout("--- result details ---");

			for(int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			{
				if (dataRecord[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
					dout("[" + formatIndex(i) + "] " + dataRecord[i].toString());
				else
					dout("[" + formatIndex(i) + "]   " + dataRecord[i].toString());
			}

			//current thread steps
			if (!finalResult && threadStepObjects != null)
			{
				dout();
				dout("--- thread steps ---");
				dumpThreadSteps();
			}

			//summary
			dout();
			dout("--- summary ---");

			//summary: net performance
			long totalPassed = getTotalPassed();
			long totalFailed = getTotalFailed();
			dout("url calls:");
			dout(" - total passed= " + Lib.formatLong(totalPassed));
			dout(" - total failed= " + Lib.formatLong(totalFailed));
			if (totalPassed + totalFailed > 0)
				dout(" - failure rate= " + Lib.formatFloat(((float)totalFailed / (totalPassed + totalFailed)) * 100, 1) + " %");

			long netConTime = getAverageNetworkEstablishTime();
			if (netConTime > 0)
				dout(" - network connect time= " + Lib.formatLong(netConTime) + " ms");
			dout(" - recycled network connections= " + Lib.formatFloat(getRecycledNetworkConnectionRate()) + " %");

			//summary: session performance
			long sessionTime = getSessionTime();
			// A session time above 0 also protects the throughput division below from dividing by
			// zero.
			if (sessionTime > 0)
			{
				dout("session results per single user - per loop (averages):");

				//summary: session time
				{
					StringBuffer b = new StringBuffer(50);

					long pageCount = getMeasuredPageBreakCount();
					String s = pageCount + " page";
					if (pageCount != 1)
						s += "s";

					long pageTimeSum = getPageBreakDelaySum();
			 		if (pageTimeSum >= 0)
						s += " with total " + Lib.formatLong(pageTimeSum) + " ms delay";

					b.append(" - ");
					b.append("session time= ");
					b.append(Lib.formatLong(sessionTime));
					b.append(" ms (");
					b.append(s);
					b.append(")");

					dout(b.toString());
				}

				//summary: url response time
				{
					StringBuffer b = new StringBuffer(50);

					long urlCount = getMeasuredUrlCount();
					String s = urlCount + " url";
					if (urlCount != 1)
						s += "s";

					long sessionUrlTime = getUrlResponseTimeSum();

					b.append(" - ");
					b.append("url response time summary= ");
					if (sessionUrlTime > 0)
						b.append(Lib.formatLong(sessionUrlTime));
					else
						b.append("---");
					b.append(" ms (");
					b.append(s);
					b.append(")");

					dout(b.toString());
				}

				//summary: session size
				{
					StringBuffer b = new StringBuffer(50);

					b.append(" - ");
					b.append("transmitted data= ");
					b.append(Lib.formatLong(getSessionSize()));
					b.append(" bytes");

					dout(b.toString());
				}

				//summary: session throughput
				{
					StringBuffer b = new StringBuffer(50);

					// Bytes per millisecond, printed as kbytes/sec (1000 bytes).
					float throughput = (float)getSessionSize() / sessionTime;

					b.append(" - ");
					b.append("session throughput= ");
					b.append(Lib.formatFloat(throughput));
					b.append(" kbytes/sec");

					dout(b.toString());
				}

				{
					StringBuffer b = new StringBuffer(50);
				}
			}

			//summary: loadtest
			dout("loadtest summary:");

			//summary: transaction rate
			if (getTestDurationMillis() > 0 && getTotalPassed() > 0)
			{
				float testDurationSeconds = (float)getTestDurationMillis() / 1000;
				float webTransactionRate = (float)getTotalPassed() / testDurationSeconds;
				dout(" - total " + Lib.formatFloat(webTransactionRate) + " web transactions per second");
			}

			//summary: network throughput
			if (getTestDurationMillis() > 0 && getTotalSize() > 0)
			{
				float totalNetworkThroughput = (float)getTotalSize() / getTestDurationMillis();
				dout(" - total " + Lib.formatFloat(totalNetworkThroughput) + " kbytes/sec network throughput over http");
			}

			//summary: session error rate
			if (getSessionErrorRate() >= 0)
				dout(" - session failure rate= " + Lib.formatFloat(getSessionErrorRate(), 1) + " %");
			else
				dout(" - session failure rate= " + "---" + " %");

			//errors
			dout();
			dout("--- errors ---");
			boolean errorOut = false;
			for(int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			{
				PerformanceDataRecordFailureInfo[] fi = dataRecord[i].getFailureInfo();
				if (fi.length > 0)
					errorOut = true;
				for (int j = 0; j < fi.length; j++)
					dout(fi[j].toString());
			}
			if (errorOut == false)
				dout("[none]");

			//finish
			dout();
			dumpStream.flush();
		}
	}

	/**
	 * Dumps the current thread steps.
	 */
	private void dumpThreadSteps()
	{
		if (threadStepObjects == null)
			return;

		// One counter per record index. A thread whose step is outside 0..maxPageBreaks +
		// maxUrlCalls - 1 counts as unknown.
		int[] counters = new int[maxPageBreaks + maxUrlCalls];
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			counters[i] = 0;
		int unknown = 0;

		for (int i = 0; i < threadStepObjects.length; i++)
		{
			Object object = threadStepObjects[i];
			if (object == null)
				continue;
			// Every non-null entry must implement ThreadStepInterface, or the cast throws.
			int step = ((ThreadStepInterface)object).getExecutionStep();
			if (step >= 0 && step < maxPageBreaks + maxUrlCalls)
			{
				counters[step]++;
			}
			else
				unknown++;
		}

		// One cell more than the records, for the unknown count shown as "[-]".
		String[] s = new String[maxPageBreaks + maxUrlCalls + 1];

		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
		{
			switch (counters[i])
			{
				case 0:
					s[i] = "[" + i + "] " + counters[i];
					break;
				case 1:
					s[i] = "[" + i + "] " + counters[i] + " thread";
					break;
				default:
					s[i] = "[" + i + "] " + counters[i] + " threads";
					break;
			}
		}

		switch (unknown)
		{
			case 0:
				s[maxPageBreaks + maxUrlCalls] = "[-] " + unknown;
				break;
			case 1:
				s[maxPageBreaks + maxUrlCalls] = "[-] " + unknown + " thread";
				break;
			default:
				s[maxPageBreaks + maxUrlCalls] = "[-] " + unknown + " threads";
				break;
		}

		for (int i = 0; i < maxPageBreaks + maxUrlCalls + 1; i++)
			s[i] = s[i] + FIXBLANK.substring(0, 20 - s[i].length());

		StringBuffer buffer = new StringBuffer(80);
		for (int i = 0; i < maxPageBreaks + maxUrlCalls + 1; i++)
		{
			buffer.append(s[i]);
			// Four cells per line, 80 characters. 10 records plus the unknown cell give lines of
			// 4, 4 and 3 cells.
			if ( (i + 1) % 4 == 0)
			{
				dout(buffer.toString());
				buffer = new StringBuffer(80);
			}
		}
		if (buffer.length() > 0)
			dout(buffer.toString());
	}

	/**
	 * Proposes a file name consisting of prefix, date/time and concurrent users.
	 * This method does not check if the file already exists.
	 */
	public static String proposeFileName(String prefix, int parallelUsers)
	{
		// For prefix "test" and 50 users the name is "test_<date/time>_50u".
		return prefix + "_" + ZoneTime.dateToFileString(true, false) + "_" + parallelUsers + "u";
	}

	/**
	 * Returns a formated index string.
	 * @param index index
	 * @return formated string, left padded with blanks to the length 'maxIndexStringLength'
	 */
	private String formatIndex(int index)
	{
		String s = "" + index;
		// Left-pads to maxIndexStringLength. With width 3, index 7 becomes "  7".
		while (s.length() < maxIndexStringLength)
			s = " " + s;
		return s;
	}

	/**
	 * Sorts an array of PerformanceData objects by the start date.
	 */
	public static void sortByStartDate(PerformanceData[] performanceDataArray)
	{
		Arrays.sort
		(
			performanceDataArray,
			new Comparator()
			{
				public int compare(Object first, Object second)
				{
					PerformanceData firstData =  (PerformanceData)first;
					PerformanceData secondData =  (PerformanceData)second;

					long date1 = firstData.getStartDate();
					long date2 = secondData.getStartDate();

					// The dates are compared instead of subtracted, so a long difference can never
					// overflow the int result. An unknown start date (-1) sorts first.
					if (date1 > date2)
						return 1;
					else if (date1 < date2)
						return -1;

					return 0;
				}
			}
		);
	}

	/**
	 * Reads only the version string out of a compressed result file.
	 */
	public static String getPrxVersion(String fileName) throws IOException
	{
		// Only the leading version string is inflated and read. The rest of the file is not
		// parsed.
		DataInputStream dataInputStream = new DataInputStream(new InflaterInputStream(new FileInputStream(fileName)));
		String prxVersion = ObjectTransfer.readObjectString(dataInputStream);
		dataInputStream.close();
		return prxVersion;
	}

	/**
	 * Returns the version string
	 */
	public String getPrxVersion()
	{
		return proxySnifferVersion;
	}

	/**
	 * Writes an object to stream.
	 */
	public void writeObject(DataOutputStream dataOutputStream) throws IOException
	{
		// The version string must be the first item in the stream. readObjectPartially() and the
		// static getPrxVersion(String) read it first and gate all following fields on it.
		ObjectTransfer.writeObjectString(dataOutputStream, proxySnifferVersion);

		dataOutputStream.writeBoolean(isClusterDataCollection);
		dataOutputStream.writeInt(clusterJobId);
		dataOutputStream.writeInt(execAgentJobId);

		ObjectTransfer.writeObjectString(dataOutputStream, executorsAnnotation);

		dataOutputStream.writeInt(realTimeCommentVector.size());
		for (int i = 0; i < realTimeCommentVector.size(); i++)
			((PerformanceDataRealTimeComment)realTimeCommentVector.elementAt(i)).writeObject(dataOutputStream);

		//Preview values
		dataOutputStream.writeFloat(getWebTransactionRate());
		dataOutputStream.writeFloat(getSessionErrorRate());
		// An unknown duration (-1 ms) becomes Math.round(-0.001f) = 0 here. The stored preview is
		// then 0, not -1.
		dataOutputStream.writeLong(Math.round((float)getTestDurationMillis() / 1000));

		ObjectTransfer.writeObjectString(dataOutputStream, infoText);
		ObjectTransfer.writeObjectString(dataOutputStream, dumpPreString);
		dataOutputStream.writeInt(maxPageBreaks);
		dataOutputStream.writeInt(maxUrlCalls);
		dataOutputStream.writeInt(dataRecord.length);
		for (int i = 0; i < dataRecord.length; i++)  //Recordlänge wird im Array selbst gespeichert, damit das Einlesen flexibel gestaltet werden kann
			dataRecord[i].writeObject(dataOutputStream);
		dataOutputStream.writeInt(maxIndexStringLength);
		dataOutputStream.writeInt(parallelUsers);
		dataOutputStream.writeInt(maxTestDuration);
		dataOutputStream.writeInt(loopsPerUser);
		dataOutputStream.writeInt(httpProtocolVersion);
		dataOutputStream.writeLong(startupDelay);
		dataOutputStream.writeInt(requestTimeout);
		dataOutputStream.writeInt(samplingInterval);

		ObjectTransfer.writeObjectStringVector(dataOutputStream, userInputFieldNameVector);
		ObjectTransfer.writeObjectStringVector(dataOutputStream, userInputFieldValueVector);

		dataOutputStream.writeInt(percentilePageSamplingRate);
		dataOutputStream.writeInt(percentileUrlSamplingRate);
		dataOutputStream.writeInt(percentileUrlSamplingRateAddOption);

		ObjectTransfer.writeObjectString(dataOutputStream, loadSourceHostname);
		ObjectTransfer.writeObjectString(dataOutputStream, loadSourceIpAddress);
		ObjectTransfer.writeObjectString(dataOutputStream, loadSourceOsName);
		ObjectTransfer.writeObjectString(dataOutputStream, loadSourceOsVersion);

		dataOutputStream.writeBoolean(nextProxyActive);
		ObjectTransfer.writeObjectString(dataOutputStream, nextProxyHttpHost);
		ObjectTransfer.writeObjectString(dataOutputStream, nextProxyHttpsHost);
		dataOutputStream.writeInt(nextProxyHttpPort);
		dataOutputStream.writeInt(nextProxyHttpsPort);

		ObjectTransfer.writeObjectStringVector(dataOutputStream, testDescription);

		ObjectTransfer.writeObjectString(dataOutputStream, resultFileName);

		dataOutputStream.writeLong(startDate);
		dataOutputStream.writeLong(endDate);
		dataOutputStream.writeLong(passedUrlCalls);
		dataOutputStream.writeLong(totalExchangedBytes);
		dataOutputStream.writeLong(passedLoops);
		dataOutputStream.writeLong(failedLoops);

		dataOutputStream.writeInt(socketPoolCreateCount);
		dataOutputStream.writeInt(socketPoolReuseCount);
		dataOutputStream.writeInt(sslCacheCreateCount);
		dataOutputStream.writeInt(sslCacheReuseCount);

		dataOutputStream.writeInt(performanceSnapshotVector.size());
		for (int i = 0; i < performanceSnapshotVector.size(); i++)
			((PerformanceDataSnapshot)performanceSnapshotVector.elementAt(i)).writeObject(dataOutputStream);

		dataOutputStream.writeInt(osDataCollectionVector.size());
		for (int i = 0; i < osDataCollectionVector.size(); i++)
			((OsDataCollection)osDataCollectionVector.elementAt(i)).writeObject(dataOutputStream);

		dataCollectionSet.writeObject(dataOutputStream);

		// Only clusterMemberPerformanceData is checked, but the description and file name arrays
		// are written too. This relies on addClusterMemberPerformanceData setting all three arrays
		// together.
		dataOutputStream.writeBoolean(clusterMemberPerformanceData != null);
		if (clusterMemberPerformanceData != null)
		{
			dataOutputStream.writeInt(clusterMemberExecAgentDescriptions.length);
			for (int i = 0; i < clusterMemberExecAgentDescriptions.length; i++)
			{
				ObjectTransfer.writeObjectString(dataOutputStream, clusterMemberExecAgentDescriptions[i]);
			}
			dataOutputStream.writeInt(clusterMemberResultFilenames.length);
			for (int i = 0; i < clusterMemberResultFilenames.length; i++)
			{
				ObjectTransfer.writeObjectString(dataOutputStream, clusterMemberResultFilenames[i]);
			}
			dataOutputStream.writeInt(clusterMemberPerformanceData.length);
			for (int i = 0; i < clusterMemberPerformanceData.length; i++)
			{
				clusterMemberPerformanceData[i].writeObject(dataOutputStream);
			}
		}
	}

	/**
	 * Liest Member-Variablen eines PerformanceData-Objekts aus einer Datei ein.
	 * Befuellt wird nur die Menge der Member-Variablen, die fuer die Ergebnisliste notwendig sind, um
	 * Speicherplatz zu sparen.
	 * @param dataInputStream DataInputStream Objekt
	 */
	public void readObjectPartially(DataInputStream dataInputStream) throws IOException
	{
		proxySnifferVersion = ObjectTransfer.readObjectString(dataInputStream);

		// Versions are compared as plain strings, character by character. "V4.1-C" is at least
		// "V4.0-X" because '1' > '0' at the fourth character. The ordering holds only while every
		// version keeps the form V<digit>.<digit>-<letter>.
		if (proxySnifferVersion.compareTo("V3.7-D") >= 0)
		{
			isClusterDataCollection = dataInputStream.readBoolean();
			clusterJobId = dataInputStream.readInt();
			if (proxySnifferVersion.compareTo("V4.0-A") >= 0)
				execAgentJobId = dataInputStream.readInt();

			executorsAnnotation = ObjectTransfer.readObjectString(dataInputStream);
		}

		// Comments read here are appended to any already in the vector.
		if (proxySnifferVersion.compareTo("V4.0-X") >= 0)
		{
			int count = dataInputStream.readInt();
			for (int i = 0; i < count; i++)
			{
				PerformanceDataRealTimeComment realTimeComment = new PerformanceDataRealTimeComment();
				realTimeComment.readObject(dataInputStream);
				realTimeCommentVector.addElement(realTimeComment);
			}
		}

		//Preview values
		if (proxySnifferVersion.compareTo("V4.0-A") >= 0)
		{
			info_WebTransactionRate = dataInputStream.readFloat();
			info_SessionFailureRate = dataInputStream.readFloat();
			info_TestDurationSeconds = dataInputStream.readLong();
		}
	}

	/**
	 * Liest einen PerformanceData-Objekt aus einer Datei ein.
	 * Das Einlese-Verfahren ist rueckwaerts-kompatibel, d.h. neuere Optionen
	 * werden nur eingelesen, wenn die Versionsnummer dies erlaubt.
	 * @param dataInputStream DataInputStream Objekt
	 */
	public void readObject(DataInputStream dataInputStream) throws IOException
	{
		// The header must be read first because writeObject() puts it before everything else.
		// Every read below must follow the write order in writeObject() exactly, gated by the same
		// version that wrote it. readObject appends to the snapshot, OS collection and real-time
		// comment vectors, so call it on a freshly constructed instance.
		readObjectPartially(dataInputStream);

		infoText = ObjectTransfer.readObjectString(dataInputStream);
		dumpPreString = ObjectTransfer.readObjectString(dataInputStream);
		maxPageBreaks = dataInputStream.readInt();
		maxUrlCalls = dataInputStream.readInt();
		// The array length is taken from the stream, not from maxPageBreaks + maxUrlCalls, because
		// writeObject() stores the record count separately.
		dataRecord = new PerformanceDataRecord[dataInputStream.readInt()];  //Recordlaenge wird aus dem Array direkt ausgelesen, damit das Einlesen flexibel gestaltet werden kann
		for (int i = 0; i < dataRecord.length; i++)
		{
			dataRecord[i] = new PerformanceDataRecord(this);
			dataRecord[i].readObject(dataInputStream, proxySnifferVersion);
		}

		maxIndexStringLength = dataInputStream.readInt();
		parallelUsers = dataInputStream.readInt();

		// Older files have no planned duration. It stays 0, which the dump shows as unlimited.
		if (proxySnifferVersion.compareTo("V3.6-K") >= 0)
			maxTestDuration = dataInputStream.readInt();

		loopsPerUser = dataInputStream.readInt();
		httpProtocolVersion = dataInputStream.readInt();
		startupDelay = dataInputStream.readLong();
		requestTimeout = dataInputStream.readInt();
		samplingInterval = dataInputStream.readInt();

		if (proxySnifferVersion.compareTo("V4.0-A") >= 0)
		{
			userInputFieldNameVector = ObjectTransfer.readObjectStringVector(dataInputStream);
			userInputFieldValueVector = ObjectTransfer.readObjectStringVector(dataInputStream);
		}

		if (proxySnifferVersion.compareTo("V3.8-N") >= 0)
		{
			percentilePageSamplingRate = dataInputStream.readInt();
			percentileUrlSamplingRate = dataInputStream.readInt();
		}
		if (proxySnifferVersion.compareTo("V4.0-G") >= 0)
		{
			percentileUrlSamplingRateAddOption = dataInputStream.readInt();
		}

		loadSourceHostname = ObjectTransfer.readObjectString(dataInputStream);
		loadSourceIpAddress = ObjectTransfer.readObjectString(dataInputStream);
		loadSourceOsName = ObjectTransfer.readObjectString(dataInputStream);
		loadSourceOsVersion = ObjectTransfer.readObjectString(dataInputStream);

		nextProxyActive = dataInputStream.readBoolean();
		nextProxyHttpHost = ObjectTransfer.readObjectString(dataInputStream);
		// Files older than V3.1-J have no HTTPS proxy host. The HTTPS port is still read in both
		// cases.
		if (proxySnifferVersion.compareTo("V3.1-J") >= 0)
			nextProxyHttpsHost = ObjectTransfer.readObjectString(dataInputStream);
		nextProxyHttpPort = dataInputStream.readInt();
		nextProxyHttpsPort = dataInputStream.readInt();
		testDescription = ObjectTransfer.readObjectStringVector(dataInputStream);
		resultFileName = ObjectTransfer.readObjectString(dataInputStream);

		// Files older than V3.6-K store the dates as Date objects, not as longs.
		if (proxySnifferVersion.compareTo("V3.6-K") >= 0)
		{
			startDate = dataInputStream.readLong();
			endDate = dataInputStream.readLong();
		}
		else
		{
			startDate = ObjectTransfer.readDate(dataInputStream).getTime();
			endDate = ObjectTransfer.readDate(dataInputStream).getTime();
		}

		if (proxySnifferVersion.compareTo("V3.7-D") >= 0)
		{
			passedUrlCalls = dataInputStream.readLong();
			totalExchangedBytes = dataInputStream.readLong();
		}
		passedLoops = dataInputStream.readLong();
		failedLoops = dataInputStream.readLong();

		socketPoolCreateCount = dataInputStream.readInt();
		socketPoolReuseCount = dataInputStream.readInt();
		// Files older than V4.0-K have no SSL counters. They keep 0, so getSSLCacheEfficiency()
		// returns -1 for them.
		if (proxySnifferVersion.compareTo("V4.0-K") >= 0)
		{
    		sslCacheCreateCount = dataInputStream.readInt();
    		sslCacheReuseCount = dataInputStream.readInt();
		}

		int count = dataInputStream.readInt();
		for (int i = 0; i < count; i++)
		{
			PerformanceDataSnapshot performanceDataSnapshot = new PerformanceDataSnapshot();
			performanceDataSnapshot.readObject(dataInputStream, proxySnifferVersion);
			performanceSnapshotVector.addElement(performanceDataSnapshot);
		}

		count = dataInputStream.readInt();
		for (int i = 0; i < count; i++)
		{
			OsDataCollection osDataCollection = new OsDataCollection();
			osDataCollection.readObject(dataInputStream);
			osDataCollectionVector.addElement(osDataCollection);
		}

		if (proxySnifferVersion.compareTo("V4.1-A") >= 0)
			dataCollectionSet.readObject(dataInputStream);

		if (proxySnifferVersion.compareTo("V3.7-D") >= 0)
		{
			if (dataInputStream.readBoolean())
			{
				count = dataInputStream.readInt();
				clusterMemberExecAgentDescriptions = new String[count];
				for (int i = 0; i < count; i++)
				{
					clusterMemberExecAgentDescriptions[i] = ObjectTransfer.readObjectString(dataInputStream);
				}
				count = dataInputStream.readInt();
				clusterMemberResultFilenames = new String[count];
				for (int i = 0; i < count; i++)
				{
					clusterMemberResultFilenames[i] = ObjectTransfer.readObjectString(dataInputStream);
				}
				count = dataInputStream.readInt();
				// Each cluster member is stored in the full format, starting with its own version
				// string, and is read recursively into a new instance.
				clusterMemberPerformanceData = new PerformanceData[count];
				for (int i = 0; i < count; i++)
				{
					clusterMemberPerformanceData[i] = new PerformanceData();
					clusterMemberPerformanceData[i].readObject(dataInputStream);
				}
			}
		}
	}

	/**
	 * Writes the PerformanceData object to a file.
	 */
	public void writeObjectToFile(String fileName) throws IOException
	{

		DataOutputStream dataOutputStream = new DataOutputStream(new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(fileName))));
		writeObject(dataOutputStream);
		// Closing the DeflaterOutputStream finishes the compressed data. Without close() the end
		// of the stream would be missing and the file could not be inflated.
		dataOutputStream.close();
	}

	/**
	 * Reads the PerformanceData objectfrom a file.
	 */
	public void readObjectFromFile(String fileName) throws IOException
	{
		DataInputStream dataInputStream = new DataInputStream(new InflaterInputStream(new FileInputStream(fileName)));
		readObject(dataInputStream);
		dataInputStream.close();
	}

	/**
	 * Replaces the current value of 'loadSourceHostname'.
	 */
	public void setCusterName(String clustername)
	{
		if (clustername != null)
			loadSourceHostname = new String(clustername);
	}

	/**
	 * Corrects the current time stamps of a cluster member by an offset.
	 * @param deltaMillis offset in milliseconds
	 */
	public void correctClusterMemberTime(long deltaMillis)
	{
		//Performance data record
		if (startDate != -1)
			startDate += deltaMillis;
		// The -1 sentinel for an unknown date is never shifted, so it stays recognizable as
		// unknown.
		if (endDate != -1)
			endDate += deltaMillis;

		for (int i = 0; i < dataRecord.length; i++)
			dataRecord[i].correctClusterMemberTime(deltaMillis);

		//Snapshots
		for (int i = 0; i < performanceSnapshotVector.size(); i++)
			((PerformanceDataSnapshot)performanceSnapshotVector.elementAt(i)).correctClusterMemberTime(deltaMillis);

		//Data collection sets
		dataCollectionSet.adjustTimeStamp(deltaMillis);
	}

	/**
	 * Adds a cluster member test result to this object.
	 * @param clusterMemberPerformanceData test result of a cluster member
	 */
	public void addClusterMemberPerformanceData(PerformanceData clusterMemberPerformanceData, String clusterMemberResultFilename, String clusterMemberExecAgentDescription) throws IOException
	{
		isClusterDataCollection = true;

		// Text fields such as annotation, info text, dump prefix, user input fields, test
		// description and proxy hosts are first-wins: a member's value is only taken while this
		// object has none.
		if (executorsAnnotation == null && clusterMemberPerformanceData.executorsAnnotation != null)
			executorsAnnotation = new String(clusterMemberPerformanceData.executorsAnnotation);

		// Real-time comments of every member are appended by reference, so the merged object and
		// the member share those comment objects.
		for (int i = 0; i < clusterMemberPerformanceData.realTimeCommentVector.size(); i++)
			realTimeCommentVector.addElement(clusterMemberPerformanceData.realTimeCommentVector.elementAt(i));

		if (infoText == null && clusterMemberPerformanceData.infoText != null)
			infoText = new String(clusterMemberPerformanceData.infoText);

		if (dumpPreString == null && clusterMemberPerformanceData.dumpPreString != null)
			dumpPreString = new String(clusterMemberPerformanceData.dumpPreString);

		// These two counts are overwritten by each member; the record array allocated below keeps
		// the size of the first member.
		maxPageBreaks = clusterMemberPerformanceData.maxPageBreaks;
		maxUrlCalls = clusterMemberPerformanceData.maxUrlCalls;

		// The record array is only created on the first call, sized from that member. Later
		// members are merged into the same array.
		if (dataRecord == null)
		{
			dataRecord = new PerformanceDataRecord[maxPageBreaks + maxUrlCalls];
			for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
				dataRecord[i] = new PerformanceDataRecord(i, this);
		}

		// The member's record count drives the loop over both arrays. Every member must have the
		// same maxPageBreaks + maxUrlCalls as the first one, or indexing goes past one of the
		// arrays. Member records of type -1 (unset) are not merged.
		for (int i = 0; i < maxPageBreaks + maxUrlCalls; i++)
			if (clusterMemberPerformanceData.dataRecord[i].getDataType() != PerformanceDataRecord.TYPE_NO_TYPE)
				dataRecord[i].addClusterMemberDataRecord(clusterMemberPerformanceData.dataRecord[i], clusterMemberExecAgentDescription, clusterMemberPerformanceData.loadSourceIpAddress);

		maxIndexStringLength = new String("" + (maxPageBreaks + maxUrlCalls)).length();

		// Concurrent users are summed over all members. The test settings below are overwritten,
		// so the last member added decides them.
		parallelUsers += clusterMemberPerformanceData.parallelUsers;
		maxTestDuration = clusterMemberPerformanceData.maxTestDuration;
		loopsPerUser = clusterMemberPerformanceData.loopsPerUser;
		httpProtocolVersion = clusterMemberPerformanceData.httpProtocolVersion;
		startupDelay = clusterMemberPerformanceData.startupDelay;
		requestTimeout = clusterMemberPerformanceData.requestTimeout;
		samplingInterval = clusterMemberPerformanceData.samplingInterval;

		// first one takes also control over user input fields
		if (userInputFieldNameVector.size() == 0 && clusterMemberPerformanceData.userInputFieldNameVector.size() > 0)
		{
			for (int i = 0; i < clusterMemberPerformanceData.userInputFieldNameVector.size(); i++)
			{
				userInputFieldNameVector.addElement( new String( (String)clusterMemberPerformanceData.userInputFieldNameVector.elementAt(i) ) );
				userInputFieldValueVector.addElement( new String( (String)clusterMemberPerformanceData.userInputFieldValueVector.elementAt(i) ) );
			}
		}

		percentilePageSamplingRate = clusterMemberPerformanceData.percentilePageSamplingRate;
		percentileUrlSamplingRate = clusterMemberPerformanceData.percentileUrlSamplingRate;
		percentileUrlSamplingRateAddOption = clusterMemberPerformanceData.percentileUrlSamplingRateAddOption;

		//==== clear our own load source information
		if (loadSourceHostname == null) loadSourceHostname = "";
		loadSourceIpAddress = "";
		loadSourceOsName = "";
		loadSourceOsVersion = "";

		nextProxyActive = clusterMemberPerformanceData.nextProxyActive;
		if (nextProxyHttpHost == null && clusterMemberPerformanceData.nextProxyHttpHost != null)
			nextProxyHttpHost = new String(clusterMemberPerformanceData.nextProxyHttpHost);
		if (nextProxyHttpsHost == null && clusterMemberPerformanceData.nextProxyHttpsHost != null)
			nextProxyHttpsHost = new String(clusterMemberPerformanceData.nextProxyHttpsHost);
		nextProxyHttpPort = clusterMemberPerformanceData.nextProxyHttpPort;
		nextProxyHttpsPort = clusterMemberPerformanceData.nextProxyHttpsPort;

		if (testDescription.size() == 0 && clusterMemberPerformanceData.testDescription.size() > 0)
		{
			for (int i = 0; i < clusterMemberPerformanceData.testDescription.size(); i++)
			{
				String s = (String)clusterMemberPerformanceData.testDescription.elementAt(i);
				if (s != null) testDescription.addElement(s);
			}
		}

		// The merged object has no result file of its own. Each member's file name is kept in
		// clusterMemberResultFilenames.
		resultFileName = "";

		//==== dates
		if (clusterMemberPerformanceData.startDate != -1)
		{
			if (startDate == -1)
				startDate = clusterMemberPerformanceData.startDate;
			else
			{

				if (clusterMemberPerformanceData.startDate < startDate)
					startDate = clusterMemberPerformanceData.startDate;
			}
		}

		if (clusterMemberPerformanceData.endDate != -1)
		{
			if (endDate == -1)
				endDate = clusterMemberPerformanceData.endDate;
			else
			{
				if (clusterMemberPerformanceData.endDate > endDate)
					endDate = clusterMemberPerformanceData.endDate;
			}
		}

		passedUrlCalls += clusterMemberPerformanceData.passedUrlCalls;
		totalExchangedBytes += clusterMemberPerformanceData.totalExchangedBytes;
		passedLoops += clusterMemberPerformanceData.passedLoops;
		failedLoops += clusterMemberPerformanceData.failedLoops;

		socketPoolCreateCount += clusterMemberPerformanceData.socketPoolCreateCount;
		socketPoolReuseCount += clusterMemberPerformanceData.socketPoolReuseCount;
		sslCacheCreateCount += clusterMemberPerformanceData.sslCacheCreateCount;
		sslCacheReuseCount += clusterMemberPerformanceData.sslCacheReuseCount;

		DataCollectionSequence[] dataCollectionSequences = clusterMemberPerformanceData.dataCollectionSet.getDataCollectionSequences();
		for (int i = 0; i < dataCollectionSequences.length; i++)
		{
			// A member's data collection sequence is added only if no sequence with the same
			// diagram title and subtitle exists yet, so the first member to supply a diagram wins.
			if (dataCollectionSet.getDataCollectionSequences(dataCollectionSequences[i].getDiagramTitle(), dataCollectionSequences[i].getDiagramSubTitle()).length == 0)
				dataCollectionSet.addDataCollectionSequence(dataCollectionSequences[i]);
		}

		// The three cluster member arrays grow together by one entry per call. Index i in each of
		// them belongs to the same member. clusterMemberResultFilename and
		// clusterMemberExecAgentDescription must not be null, because new String(null) throws.
		if (this.clusterMemberPerformanceData == null)
		{
			clusterMemberExecAgentDescriptions = new String[1];
			clusterMemberExecAgentDescriptions[0] = new String(clusterMemberExecAgentDescription);
			clusterMemberResultFilenames = new String[1];
			clusterMemberResultFilenames[0] = new String(clusterMemberResultFilename);
			this.clusterMemberPerformanceData = new PerformanceData[1];
			this.clusterMemberPerformanceData[0] = clusterMemberPerformanceData;
		}
		else
		{
			Vector vector = new Vector();
			for (int i = 0; i < clusterMemberExecAgentDescriptions.length; i++) vector.addElement(clusterMemberExecAgentDescriptions[i]);
			vector.addElement(new String(clusterMemberExecAgentDescription));
			clusterMemberExecAgentDescriptions = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) clusterMemberExecAgentDescriptions[i] = (String)vector.elementAt(i);

			vector = new Vector();
			for (int i = 0; i < clusterMemberResultFilenames.length; i++) vector.addElement(clusterMemberResultFilenames[i]);
			vector.addElement(new String(clusterMemberResultFilename));
			clusterMemberResultFilenames = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) clusterMemberResultFilenames[i] = (String)vector.elementAt(i);

			Vector vector2 = new Vector();
			for (int i = 0; i < this.clusterMemberPerformanceData.length; i++) vector2.addElement(this.clusterMemberPerformanceData[i]);
			vector2.addElement(clusterMemberPerformanceData);
			this.clusterMemberPerformanceData = new PerformanceData[vector2.size()];
			for (int i = 0; i < vector2.size(); i++) this.clusterMemberPerformanceData[i] = (PerformanceData)vector2.elementAt(i);
		}
	}

	/**
	 * Merges the snapshots of all cluster members into the snapshots of this object.
	 * The call to this method resets all snapshots. They are rebuilt out of the information given by
	 * clusterMemberPerformanceData - the performance data existing for the single cluster members.
	 */
	public void mergePerformanceDataSnapshots()
	{
		// This only applies to cluster results. Without members the existing snapshots stay
		// untouched.
		if (clusterMemberPerformanceData == null) return;

		AggregateCourveList apTmctcClusterMembers[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
		AggregateCourveList apTmctcpTickcourveClusterMembers[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
		AggregateCourveList apTmctcfTickcourveClusterMembers[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
		AggregateCourveList apTmctcDeltafTickcourveClusterMembers[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
		AggregateCourveList apTmctcWtrTickcourveClusterMembers[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
		AggregateCourveList apTmctcNtTickcourveClusterMembers[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
		int[] apTmctcDataType = new int[dataRecord.length];
		// A record's data type starts at -1 and takes the first type other than -1 seen at that
		// position in any member's snapshot. If every member left the record unset, it stays -1 in
		// the rebuilt snapshots.
		for (int i = 0; i < apTmctcDataType.length; i++) apTmctcDataType[i] = -1;  // -1 means the data type of the record is not yet known

		AggregateCourveList apPdrsctcPassedCountTickcourseClusterMembers[/*# clusterMembers*/][/*# dataRecord*/] = new AggregateCourveList[clusterMemberPerformanceData.length][dataRecord.length];
		AggregateCourveList apPdrsctcFailedCountTickcourseClusterMembers[/*# clusterMembers*/][/*# dataRecord*/] = new AggregateCourveList[clusterMemberPerformanceData.length][dataRecord.length];
		AggregateCourveList apPdrsctcAverageTimeTickcourseClusterMembers[/*# clusterMembers*/][/*# dataRecord*/] = new AggregateCourveList[clusterMemberPerformanceData.length][dataRecord.length];
		AggregateCourveList apPdrsctcTotalSizeTickcourseClusterMembers[/*# clusterMembers*/][/*# dataRecord*/] = new AggregateCourveList[clusterMemberPerformanceData.length][dataRecord.length];
		AggregateCourveList apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[/*# clusterMembers*/][/*# dataRecord*/] = new AggregateCourveList[clusterMemberPerformanceData.length][dataRecord.length];
		AggregateCourveList apPdrsctcTotalNetworkEstablishCountTickcourseClusterMembers[/*# clusterMembers*/][/*# dataRecord*/] = new AggregateCourveList[clusterMemberPerformanceData.length][dataRecord.length];

		//number of concurrent users of each cluster member
		int apPdrsctcParallelTestCount[] = new int[clusterMemberPerformanceData.length];
		for (int i = 0; i < clusterMemberPerformanceData.length; i++)
			apPdrsctcParallelTestCount[i] = clusterMemberPerformanceData[i].getParallelUsers();

		//1. collect the tick courves of all snapshots of all cluster members
		for (int i = 0; i < clusterMemberPerformanceData.length; i++)
		{
			apTmctcClusterMembers[i] = new AggregateCourveList();
			apTmctcpTickcourveClusterMembers[i] = new AggregateCourveList();
			apTmctcfTickcourveClusterMembers[i] = new AggregateCourveList();
			apTmctcDeltafTickcourveClusterMembers[i] = new AggregateCourveList();
			apTmctcWtrTickcourveClusterMembers[i] = new AggregateCourveList();
			apTmctcNtTickcourveClusterMembers[i] = new AggregateCourveList();

			for (int n = 0; n < clusterMemberPerformanceData[i].performanceSnapshotVector.size(); n++)
			{
				PerformanceDataSnapshot pds = (PerformanceDataSnapshot)clusterMemberPerformanceData[i].performanceSnapshotVector.elementAt(n);
				long dateMillies = pds.getSnapshotDate().getTime();
				if (pds.getActiveThreadCount() >= 0)
					apTmctcClusterMembers[i].addItem(new AggregateItem(dateMillies, pds.getActiveThreadCount()));
				else
					apTmctcClusterMembers[i].addItem(new AggregateItem(dateMillies, 0.0F));
				apTmctcpTickcourveClusterMembers[i].addItem(new AggregateItem(dateMillies, pds.getPassedLoops()));
				apTmctcfTickcourveClusterMembers[i].addItem(new AggregateItem(dateMillies, pds.getFailedLoops()));
				apTmctcDeltafTickcourveClusterMembers[i].addItem(new AggregateItem(dateMillies, pds.getFailedLoopsDelta()));
				apTmctcWtrTickcourveClusterMembers[i].addItem(new AggregateItem(dateMillies, pds.getWebTransactionRate()));
				apTmctcNtTickcourveClusterMembers[i].addItem(new AggregateItem(dateMillies, pds.getNetworkThroughput()));

				PerformanceDataRecordSnapshot[] pdrs = pds.getPerformanceDataRecordSnapshots();
				for (int recordNumber = 0; recordNumber < pdrs.length; recordNumber++)
				{
					if ((apTmctcDataType[recordNumber] == -1) && (pdrs[recordNumber].getDataType() != -1))
						apTmctcDataType[recordNumber] = pdrs[recordNumber].getDataType();

					// The per-record curves are created only for a member's first snapshot. Later
					// snapshots of the same member must therefore have no more records than the
					// first one, or addItem is called on a list that was never created.
					if (n == 0)  // first snapshot of this cluster member
					{
						apPdrsctcPassedCountTickcourseClusterMembers[i][recordNumber] = new AggregateCourveList();
						apPdrsctcFailedCountTickcourseClusterMembers[i][recordNumber] = new AggregateCourveList();
						apPdrsctcAverageTimeTickcourseClusterMembers[i][recordNumber] = new AggregateCourveList();
						apPdrsctcTotalSizeTickcourseClusterMembers[i][recordNumber] = new AggregateCourveList();
						apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[i][recordNumber] = new AggregateCourveList();
						apPdrsctcTotalNetworkEstablishCountTickcourseClusterMembers[i][recordNumber] = new AggregateCourveList();
					}

					apPdrsctcPassedCountTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getPassedCount()));
					apPdrsctcFailedCountTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getFailedCount()));

					// Negative values (-1 for unknown) are entered as 0 so that they do not pull
					// the merged curves down. Page breaks add only their average time, with zero
					// size and zero network values. Unset records add zeros everywhere.
					switch (pdrs[recordNumber].getDataType())
					{
						case -1: // unset record: all values are zero
							apPdrsctcAverageTimeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalSizeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalNetworkEstablishCountTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							break;

						case 0: // page break: only the average time is taken
							if (pdrs[recordNumber].getAverageTime() >= 0)
								apPdrsctcAverageTimeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getAverageTime()));
							else
								apPdrsctcAverageTimeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalSizeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalNetworkEstablishCountTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							break;

						case 1: // url: all values are taken, negative values as zero
							if (pdrs[recordNumber].getAverageTime() >= 0)
								apPdrsctcAverageTimeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getAverageTime()));
							else
								apPdrsctcAverageTimeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							if (pdrs[recordNumber].getTotalSize() >= 0)
								apPdrsctcTotalSizeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getTotalSize()));
							else
								apPdrsctcTotalSizeTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							if (pdrs[recordNumber].getTotalNetworkEstablishTimeSum() >= 0)
								apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getTotalNetworkEstablishTimeSum()));
							else
								apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, 0.0F));
							apPdrsctcTotalNetworkEstablishCountTickcourseClusterMembers[i][recordNumber].addItem(new AggregateItem(dateMillies, pdrs[recordNumber].getTotalNetworkEstablishCount()));
							break;

						default:
							break;
					}
				} // endfor (all records of the snapshot)
			} // endfor (all snapshots)
		} // endfor (cluster members)

		//2. merge the courves of all cluster members into one courve each
		AggregateMap apTmctcClusterMembersMapSupport = new AggregateMap(apTmctcClusterMembers);
		AggregateItem[] apPdsRiCourveArray = apTmctcClusterMembersMapSupport.mergeCourves();

		AggregateMap apTmctcpTickcourveClusterMembersMapSupport = new AggregateMap(apTmctcpTickcourveClusterMembers);
		AggregateItem[] apPdsRpCourveArray = apTmctcpTickcourveClusterMembersMapSupport.mergeCourves();
		AggregateMap apTmctcfTickcourveClusterMembersMapSupport = new AggregateMap(apTmctcfTickcourveClusterMembers);
		AggregateItem[] apPdsRfCourveArray = apTmctcfTickcourveClusterMembersMapSupport.mergeCourves();
		AggregateMap apTmctcDeltafTickcourveClusterMembersMapSupport = new AggregateMap(apTmctcDeltafTickcourveClusterMembers);
		AggregateItem[] apPdsRDeltafCourveArray = apTmctcDeltafTickcourveClusterMembersMapSupport.mergeCourves();
		AggregateMap apTmctcWtrTickcourveClusterMembersMapSupport = new AggregateMap(apTmctcWtrTickcourveClusterMembers);
		AggregateItem[] apPdsRWtrCourveArray = apTmctcWtrTickcourveClusterMembersMapSupport.mergeCourves();
		AggregateMap apTmctcNtTickcourveClusterMembersMapSupport = new AggregateMap(apTmctcNtTickcourveClusterMembers);
		AggregateItem[] apPdsRNtCourveArray = apTmctcNtTickcourveClusterMembersMapSupport.mergeCourves();

		AggregateMap[] apPdrsctcPassedCountTickcourseArrayMapSupportClusterMembers = new AggregateMap[dataRecord.length];
		AggregateItem[][] apPdrsctcPassedCountTickcourseArrayMapSupportClusterMembersCourveArray = new AggregateItem[dataRecord.length][];
		AggregateMap[] apPdrsctcFailedCountTickcourseArrayMapSupportClusterMembers = new AggregateMap[dataRecord.length];
		AggregateItem[][] apPdrsctcFailedCountTickcourseArrayMapSupportClusterMembersCourveArray = new AggregateItem[dataRecord.length][];
		AggregateUserAverageMap[] apPdrsctcAverageTimeTickcourseArrayMapSupportClusterMembers = new AggregateUserAverageMap[dataRecord.length];
		AggregateItem[][] apPdrsctcAverageTimeTickcourseArrayMapSupportClusterMembersCourveArray = new AggregateItem[dataRecord.length][];
		AggregateMap[] apPdrsctcTotalSizeTickcourseArrayMapSupportClusterMembers = new AggregateMap[dataRecord.length];
		AggregateItem[][] apPdrsctcTotalSizeTickcourseArrayMapSupportClusterMembersCourveArray = new AggregateItem[dataRecord.length][];
		AggregateMap[] apPdrsctcTotalNetworkEstablishTimeSumTickcourseArrayMapSupportClusterMembers = new AggregateMap[dataRecord.length];
		AggregateItem[][] apPdrsctcTotalNetworkEstablishTimeSumTickcourseArrayMapSupportClusterMembersCourveArray = new AggregateItem[dataRecord.length][];
		AggregateMap[] apPdrsctcTotalNetworkEstablishCountTickcourseArrayMapSupportClusterMembers = new AggregateMap[dataRecord.length];
		AggregateItem[][] apPdrsctcTotalNetworkEstablishCountTickcourseArrayMapSupportClusterMembersCourveArray = new AggregateItem[dataRecord.length][];

		for (int j = 0; j < dataRecord.length; j++)
		{
			AggregateCourveList apPass[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
			for (int k = 0; k < clusterMemberPerformanceData.length; k++)
				apPass[k] = apPdrsctcPassedCountTickcourseClusterMembers[k][j];
			apPdrsctcPassedCountTickcourseArrayMapSupportClusterMembers[j] = new AggregateMap(apPass);
			apPdrsctcPassedCountTickcourseArrayMapSupportClusterMembersCourveArray[j] = apPdrsctcPassedCountTickcourseArrayMapSupportClusterMembers[j].mergeCourves();

			AggregateCourveList apFail[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
			for (int k = 0; k < clusterMemberPerformanceData.length; k++)
				apFail[k] = apPdrsctcFailedCountTickcourseClusterMembers[k][j];
			apPdrsctcFailedCountTickcourseArrayMapSupportClusterMembers[j] = new AggregateMap(apFail);
			apPdrsctcFailedCountTickcourseArrayMapSupportClusterMembersCourveArray[j] = apPdrsctcFailedCountTickcourseArrayMapSupportClusterMembers[j].mergeCourves();

			AggregateCourveList apAvgT[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
			for (int k = 0; k < clusterMemberPerformanceData.length; k++)
				apAvgT[k] = apPdrsctcAverageTimeTickcourseClusterMembers[k][j];
			// Average times are not merged with a plain AggregateMap. They get each member's
			// concurrent user count alongside the curves, taken from apPdrsctcParallelTestCount
			// above.
			apPdrsctcAverageTimeTickcourseArrayMapSupportClusterMembers[j] = new AggregateUserAverageMap(apAvgT, apPdrsctcParallelTestCount);
			apPdrsctcAverageTimeTickcourseArrayMapSupportClusterMembersCourveArray[j] = apPdrsctcAverageTimeTickcourseArrayMapSupportClusterMembers[j].mergeCourves();

			AggregateCourveList apSize[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
			for (int k = 0; k < clusterMemberPerformanceData.length; k++)
				apSize[k] = apPdrsctcTotalSizeTickcourseClusterMembers[k][j];
			apPdrsctcTotalSizeTickcourseArrayMapSupportClusterMembers[j] = new AggregateMap(apSize);
			apPdrsctcTotalSizeTickcourseArrayMapSupportClusterMembersCourveArray[j] = apPdrsctcTotalSizeTickcourseArrayMapSupportClusterMembers[j].mergeCourves();

			AggregateCourveList apNE[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
			for (int k = 0; k < clusterMemberPerformanceData.length; k++)
				apNE[k] = apPdrsctcTotalNetworkEstablishTimeSumTickcourseClusterMembers[k][j];
			apPdrsctcTotalNetworkEstablishTimeSumTickcourseArrayMapSupportClusterMembers[j] = new AggregateMap(apNE);
			apPdrsctcTotalNetworkEstablishTimeSumTickcourseArrayMapSupportClusterMembersCourveArray[j] = apPdrsctcTotalNetworkEstablishTimeSumTickcourseArrayMapSupportClusterMembers[j].mergeCourves();

			AggregateCourveList apNEC[/*# clusterMembers*/] = new AggregateCourveList[clusterMemberPerformanceData.length];
			for (int k = 0; k < clusterMemberPerformanceData.length; k++)
				apNEC[k] = apPdrsctcTotalNetworkEstablishCountTickcourseClusterMembers[k][j];
			apPdrsctcTotalNetworkEstablishCountTickcourseArrayMapSupportClusterMembers[j] = new AggregateMap(apNEC);
			apPdrsctcTotalNetworkEstablishCountTickcourseArrayMapSupportClusterMembersCourveArray[j] = apPdrsctcTotalNetworkEstablishCountTickcourseArrayMapSupportClusterMembers[j].mergeCourves();
		}

		//3. rebuild all snapshots out of the merged courves
		this.performanceSnapshotVector = new Vector();
		// Every merged array is read at the same position RiIti as the active-thread curve. So all
		// merged arrays must have the same length and the same time points as apPdsRiCourveArray,
		// or values from different times end up in one snapshot.
		for (int RiIti = 0; RiIti < apPdsRiCourveArray.length; RiIti++)
		{
			PerformanceDataSnapshot pds = new PerformanceDataSnapshot(
				new Date(apPdsRiCourveArray[RiIti].getTime()),
				apPdsRiCourveArray[RiIti].getValue(),
				apPdsRpCourveArray[RiIti].getValue(),
				apPdsRfCourveArray[RiIti].getValue(),
				apPdsRDeltafCourveArray[RiIti].getValue(),
				apPdsRWtrCourveArray[RiIti].getValue(),
				apPdsRNtCourveArray[RiIti].getValue(),
				dataRecord.length
			);
			for (int recordNumber = 0; recordNumber < dataRecord.length; recordNumber++)
			{
				// Each record snapshot at one time point takes the merged total size divided by
				// the member count. With 3 members and a merged value of 9000, the snapshot gets
				// 3000. Passed and failed counts and the network values are taken as merged,
				// without this division.
				PerformanceDataRecordSnapshot pdrs = new PerformanceDataRecordSnapshot(
					apTmctcDataType[recordNumber],
					apPdrsctcPassedCountTickcourseArrayMapSupportClusterMembersCourveArray[recordNumber][RiIti].getValue(),
					apPdrsctcFailedCountTickcourseArrayMapSupportClusterMembersCourveArray[recordNumber][RiIti].getValue(),
					apPdrsctcAverageTimeTickcourseArrayMapSupportClusterMembersCourveArray[recordNumber][RiIti].getValue(),
					apPdrsctcTotalSizeTickcourseArrayMapSupportClusterMembersCourveArray[recordNumber][RiIti].getValue() / clusterMemberPerformanceData.length,
					apPdrsctcTotalNetworkEstablishTimeSumTickcourseArrayMapSupportClusterMembersCourveArray[recordNumber][RiIti].getValue(),
					apPdrsctcTotalNetworkEstablishCountTickcourseArrayMapSupportClusterMembersCourveArray[recordNumber][RiIti].getValue()
				);

				pds.setPerformanceRecordSnapshot(recordNumber, pdrs);
			}

			this.performanceSnapshotVector.addElement(pds);
		}
	}


	/**
	 * Returns the test result of all cluster members.
	 * @return array of PerformanceData-objects. null means no cluster test data.
	 */
	public PerformanceData[] getClusterMemberPerformanceData()
	{
		return clusterMemberPerformanceData;
	}

	/**
	 * Returns the result file name of all cluster members.
	 * @return array of strings. null means no cluster test
	 */
	public String[] getClusterMemberResultFilenames()
	{
		return clusterMemberResultFilenames;
	}
}
