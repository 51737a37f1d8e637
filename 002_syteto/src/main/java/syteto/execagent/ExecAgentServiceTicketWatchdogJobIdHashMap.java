package syteto.execagent;

import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////
//
// CLASS ExecAgentServiceTicketWatchdogJobIdHashMap
//
////////////////////////////////////////////////////////////////////////////////

/**
 * Subclass of HashMap for managing the service jobs of an exec agent. This is
 * a 2nd level hash collection.
 *
 */
public class ExecAgentServiceTicketWatchdogJobIdHashMap extends HashMap
{
	/**
	 * Each map creates its own Integer with new, so no other map shares this lock. Only the three
	 * methods below take it; the inherited HashMap methods do not.
	 */
	private Integer syncLock = new Integer(1);

	/** Constructor. */
	public ExecAgentServiceTicketWatchdogJobIdHashMap()
	{
	}

////////////////////////////////////////////////////////////////////////////////

	/** Adds a job to this HashMap.
	@param jobId the current job id to be added
	@param numberConcurrentUsers number of concurrent users which is added
	*/
	public void addJob(int jobId,int numberConcurrentUsers)
	{
		// A negative or duplicate job id stops the whole JVM with exit status 0 instead of
		// throwing. This check reads only the argument, so it runs outside the lock.
		if(jobId < 0)
	        {
			System.out.println("*** internal error in service job id hash map - invalid job id: " + jobId);
			System.out.println("*** EXEC AGENT STOPPED ***");
			System.exit(0);
	        }

		synchronized(syncLock)
		{
		        Object obj = get(new Integer(jobId));
		        if(obj != null)
		        {
				System.out.println("*** internal error in service job id hash map - duplicated job id: " + jobId);
				System.out.println("*** EXEC AGENT STOPPED ***");
				System.exit(0);
		        }

		        // The value is the job's concurrent user count.
		        put(new Integer(jobId),new Integer(numberConcurrentUsers));
		}
        } // addJob

////////////////////////////////////////////////////////////////////////////////

	/** Removes the job.
	@param jobId the current job id to be removed
	*/
	public void removeJob(int jobId)
	{
		synchronized(syncLock)
		{
		        // An unknown job id is a no-op.
		        remove(new Integer(jobId));
		}
	} // removeJob

////////////////////////////////////////////////////////////////////////////////

	/** Returns the total concurrent users for this hash map.
	*/
	public int getTotalConcurrentUsers()
	{
		synchronized(syncLock)
		{
			int total = 0;
			Object objs[] = values().toArray();
			for(int i=0;i < objs.length;i++)
			{
				// The total is an int and wraps on overflow.
				total += ( (Integer) objs[i]).intValue();
			}
			return(total);
		}
	} // getTotalConcurrentUsers

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentServiceTicketWatchdogJobIdHashMap
