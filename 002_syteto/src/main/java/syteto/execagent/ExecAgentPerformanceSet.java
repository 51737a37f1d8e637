package syteto.execagent;

////////////////////////////////////////////////////////////////////////////////
//
// CLASS ExecAgentPerformanceSet
//
////////////////////////////////////////////////////////////////////////////////

/**
 * Accumulates the performance data.
 *
 */
public class ExecAgentPerformanceSet
{
	/** Maximum buffer size used to calculate the statistics on the screen. */
	public static final int MAX_BUFFER_SIZE = 60;

////////////////////////////////////////////////////////////////////////////////

	private String key = null;
	private int jobId = -1;
	private ExecAgentConnectDataItem dataItem = null;
	/**
	 * buffer holds the last 60 samples, oldest at index 0 and newest at index 59. lastBufferData
	 * holds the sample most recently shifted out, so index 0 still has a predecessor for the
	 * difference sets.
	 */
	private ExecAgentPerformanceData buffer[] = null;
	private ExecAgentPerformanceData lastBufferData = null;
	private boolean nearEndOfTest = false;
	private String realTimeComment = null;
	private long realTimeCommentTimeStamp = -1;

////////////////////////////////////////////////////////////////////////////////

	/** Constructor.
	@param jobId the current jobId
	@param d the exec agent connect data item
	*/
	public ExecAgentPerformanceSet(int jobId,ExecAgentConnectDataItem d)
	{
		this.jobId = jobId;
		dataItem = new ExecAgentConnectDataItem(d);

		key = getKey(jobId,d);

		// Every slot is prefilled so get() and the difference sets can call into each slot before
		// 60 samples have arrived.
		buffer = new ExecAgentPerformanceData[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++) buffer[i] = new ExecAgentPerformanceData();
		lastBufferData = new ExecAgentPerformanceData();
	} // ExecAgentPerformanceSet

////////////////////////////////////////////////////////////////////////////////

	/** Returns the key. */
	public String getKey()
	{
		return(key);
	} // getKey


	/** Returns the key using the supplied parameters.
	@param jobId the current jobId
	@param d the exec agent connect data item
	*/
	public static String getKey(int jobId,ExecAgentConnectDataItem d)
	{
		// Sets for the same job, agent host, agent port and proxy host get the same key.
		return(jobId + ":" + d.getAgentHost() + ":" + d.getAgentPort() + ":" + d.getProxyHost());
	} // getKey

////////////////////////////////////////////////////////////////////////////////

	/** Puts a new data item of type ExecAgentPerformanceData into the buffer.
	@param data the new data item
	*/
	public void put(ExecAgentPerformanceData data)
	{
		// nearEndOfTest is sticky: once any sample reports it, it stays true for the life of this
		// set. data must not be null.
		if(data.isNearEndOfTest() == true) nearEndOfTest = true;
		// Each put shifts the 59 newer entries one slot left, so a sample leaves the window after
		// 60 further puts.
		lastBufferData = buffer[0];
		for(int i=0;i < (MAX_BUFFER_SIZE-1);i++) buffer[i] = buffer[i+1];
		buffer[MAX_BUFFER_SIZE-1] = data;
	} // put

////////////////////////////////////////////////////////////////////////////////

	/** Returns true if the test has reached the near end of the test. */
	public boolean isNearEndOfTest()
	{
		return(nearEndOfTest);
	} // isNearEndOfTest

////////////////////////////////////////////////////////////////////////////////

	/** Returns the newest performance data item which is stored in the
	    buffer as last item.
	*/
	public ExecAgentPerformanceData get()
	{
		return(buffer[MAX_BUFFER_SIZE-1]);
	} // get

////////////////////////////////////////////////////////////////////////////////

	/** Puts a real-time comment into the current performance data set. This real-time
	    comment is drawn as comment bar on the performance data images.
	@param msg the real-time comment
	*/
	public void putRealTimeComment(String msg)
	{
		// A null message is ignored, so it neither clears nor refreshes the current comment. Each
		// accepted call restarts the 9 second time-out.
		if(msg != null)
		{
			realTimeComment = new String(msg);
			realTimeCommentTimeStamp = System.currentTimeMillis();
		}
	} // putRealTimeComment


	/** Returns the real-time comment if the display time-out is not reached. The display time-out
	    is reached, when putRealTimeComment was not called for at least 9 seconds.
	*/
	public String getRealTimeComment()
	{
		String msg = null;
		// Expiry is checked only here. A comment found expired is still returned once, and only
		// the next call returns null.
		if(realTimeComment != null)
		{
			msg = new String(realTimeComment);
			long currTimeStamp = System.currentTimeMillis();
			if((currTimeStamp - realTimeCommentTimeStamp) > 9*1000)
				realTimeComment = null;
		}
		return(msg);
	} // getRealTimeComment

////////////////////////////////////////////////////////////////////////////////

	// Calculates the difference of the time stamps for each array element
	private float[] getTimeDiffSet()
	{
		float diffSet[] = new float[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++)
		{
			float diff;
			// Seconds between neighbouring samples: time stamps 10000 and 15000 ms give 5.0.
			if(i == 0) diff = (buffer[0].getTimeStamp() - lastBufferData.getTimeStamp()) / 1000.0f;
				else diff = (buffer[i].getTimeStamp() - buffer[i-1].getTimeStamp()) / 1000f;
			diffSet[i] = diff;
		}
		return(diffSet);
	} // getTimeDiffSet

////////////////////////////////////////////////////////////////////////////////

	private long[] getPassedUrlCallsDiffSet()
	{
		long diffSet[] = new long[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++)
		{
			long diff;
			// The counters are cumulative, so each entry is the count added during that interval.
			if(i == 0) diff = buffer[0].getPassedUrlCalls() - lastBufferData.getPassedUrlCalls();
				else diff = buffer[i].getPassedUrlCalls() - buffer[i-1].getPassedUrlCalls();
			diffSet[i] = diff;
		}
		return(diffSet);
	} // getPassedUrlCallsDiffSet


	/** Returns the web transaction rate difference set. */
	public float[] getWebTransactionRateDiffSet()
	{
		float timeDiffSet[] = getTimeDiffSet();
		long passedUrlCallsDiffSet[] = getPassedUrlCallsDiffSet();

		float webTransactionRateSet[] = new float[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++)
		{
			// A zero interval yields 0 instead of the infinite or NaN result of float division.
			// Otherwise 250 calls over 5.0 seconds give 50 transactions per second.
			if(timeDiffSet[i] == 0.0f) webTransactionRateSet[i] = 0.0f;
				else webTransactionRateSet[i] = (float)passedUrlCallsDiffSet[i] / timeDiffSet[i];
		}
		return(webTransactionRateSet);
	} // getWebTransactionRateDiffSet

////////////////////////////////////////////////////////////////////////////////

	/** Returns the passed loops difference set. */
	public long[] getPassedLoopsDiffSet()
	{
		long diffSet[] = new long[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++)
		{
			long diff;
			if(i == 0) diff = buffer[0].getPassedLoops() - lastBufferData.getPassedLoops();
				else diff = buffer[i].getPassedLoops() - buffer[i-1].getPassedLoops();
			diffSet[i] = diff;
		}
		return(diffSet);
	} // getPassedLoopsDiffSet


	/** Returns the failed loops difference set. */
	public long[] getFailedLoopsDiffSet()
	{
		long diffSet[] = new long[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++)
		{
			long diff;
			if(i == 0) diff = buffer[0].getFailedLoops() - lastBufferData.getFailedLoops();
				else diff = buffer[i].getFailedLoops() - buffer[i-1].getFailedLoops();
			diffSet[i] = diff;
		}
		return(diffSet);
	} // getFailedLoopsDiffSet


	/** Returns the active threads set. */
	public int[] getActiveThreadsSet()
	{
		int activeThreadsSet[] = new int[MAX_BUFFER_SIZE];
		for(int i=0;i < MAX_BUFFER_SIZE;i++)
		{
			// Active threads are a level, not a counter, so the raw values are returned without
			// differencing.
			activeThreadsSet[i] = buffer[i].getActiveThreads();
		}
		return(activeThreadsSet);
	} // getActiveThreadsSet

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentPerformanceSet
