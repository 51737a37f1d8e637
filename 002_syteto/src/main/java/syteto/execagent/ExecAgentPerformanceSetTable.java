package syteto.execagent;

import java.util.Hashtable;

////////////////////////////////////////////////////////////////////////////////
//
// CLASS ExecAgentPerformanceSetTable
//
////////////////////////////////////////////////////////////////////////////////

/**
 * Manages the performance sets.
 *
 */
public class ExecAgentPerformanceSetTable extends Hashtable
{
	/** Constructor. */
	public ExecAgentPerformanceSetTable()
	{
	}

////////////////////////////////////////////////////////////////////////////////

	/** Creates a performance set using the specified parameters.
	@param jobId jobId of the current job
	@param d the exec agent connect data item
	@return the key of the new set
	*/
	public String createPerformanceSet(int jobId,ExecAgentConnectDataItem d)
	{
		// Creating a set under an existing key replaces the old set and discards its sample
		// history.
		ExecAgentPerformanceSet newSet = new ExecAgentPerformanceSet(jobId,d);
		String key = newSet.getKey();
		put(key,newSet);
		return(key);
	} // createPerformanceSet

////////////////////////////////////////////////////////////////////////////////

	/** Puts the specified performance data to the performance set.
	@param key the key used for retrieving the performance set
	@param data the new performance data to be put
	*/
	public void putPerformanceData(String key,ExecAgentPerformanceData data)
	{
		// Every lookup here does nothing, or returns null or false, for an unknown key, so calls
		// after remove raise no error. Only the Hashtable get is synchronized; the call on the set
		// runs outside that lock.
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return;
		set.put(data);
	} // putPerformanceData

////////////////////////////////////////////////////////////////////////////////

	/** Returns true if the performance data set indicates that the test is
	    coming to the end.
	@param key the key used for retrieving the performance set
	@return true or false
	*/
	public boolean isNearEndOfTest(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		// An unknown key reports false, so its image gets the white plot background.
		if(set == null) return(false);
		return(set.isNearEndOfTest());
	} // isNearEndOfTest

////////////////////////////////////////////////////////////////////////////////

	/** Returns the newest performance data of the set for the specified key.
	@param key the key used for retrieving the performance set
	@return the newest performance data, or null if no set exists
	*/
	public ExecAgentPerformanceData getPerformanceData(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return(null);
		// Before the first put this is the prefilled empty object, not null.
		return(set.get());
	} // getPerformanceData

////////////////////////////////////////////////////////////////////////////////

	public float[] getWebTransactionRateDiffSet(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return(null);
		// Returns null for an unknown key.
		return(set.getWebTransactionRateDiffSet());
	} // getWebTransactionRateDiffSet

////////////////////////////////////////////////////////////////////////////////

	/** Puts a real-time comment into the current performance data set. This real-time
	    comment is drawn as comment bar on the performance data images.
	@param key the key used for retrieving the performance set
	@param msg the real-time comment
	*/
	public void putRealTimeComment(String key,String msg)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return;
		// The set ignores a null msg.
		set.putRealTimeComment(msg);
	} // putRealTimeComment


	/** Returns the real-time comment from the current performance data set. This real-time
	    comment is drawn as comment bar on the performance data images.
	@param key the key used for retrieving the performance set
	@return the real-time comment
	*/
	public String getRealTimeComment(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return(null);
		// Reading can also expire the comment inside the set, so this getter changes state.
		return(set.getRealTimeComment());
	} // getRealTimeComment

////////////////////////////////////////////////////////////////////////////////

	/** Returns the passed loops difference set.
	@param key the key used for retrieving the performance set
	@return the passed loops in difference format
	*/
	public long[] getPassedLoopsDiffSet(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return(null);
		return(set.getPassedLoopsDiffSet());
	} // getPassedLoopsDiffSet


	/** Returns the failed loops difference set.
	@param key the key used for retrieving the performance set
	@return the failed loops in difference format
	*/
	public long[] getFailedLoopsDiffSet(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return(null);
		return(set.getFailedLoopsDiffSet());
	} // getFailedLoopsDiffSet


	/** Returns the active threads set.
	@param key the key used for retrieving the performance set
	@return the active threads set
	*/
	public int[] getActiveThreadsSet(String key)
	{
		ExecAgentPerformanceSet set = (ExecAgentPerformanceSet)get(key);
		if(set == null) return(null);
		return(set.getActiveThreadsSet());
	} // getActiveThreadsSet

////////////////////////////////////////////////////////////////////////////////

	public void remove(String key)
	{
		// This overload takes only a String and delegates to Hashtable.remove(Object). Calls with
		// other key types reach the inherited method directly.
		super.remove(key);
	} // remove

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentPerformanceSetTable
