package syteto.execagent;

import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////
//
// CLASS ExecAgentServiceTicketWatchdogTicketIdHashMap
//
////////////////////////////////////////////////////////////////////////////////

/**
 * Subclass of HashMap for managing the service jobs of an exec agent.
 * This is a 1st-level hash collection which adds the jobs (2nd level
 * hash collection) depending on the ticketid which is passed as method parameter.
 *
 */
public class ExecAgentServiceTicketWatchdogTicketIdHashMap extends HashMap
{
	/**
	 * Lock order is this map's lock, then the inner map's lock. The inner maps never take this
	 * one.
	 */
	private Integer syncLock = new Integer(1);

	/** Constructor. */
	public ExecAgentServiceTicketWatchdogTicketIdHashMap()
	{
	}

////////////////////////////////////////////////////////////////////////////////

	/** Adds a job to this HashMap.
	@param ticketId the ticketId
	@param jobId the current job id to be added
	@param numberConcurrentUsers number of concurrent users which is added
	*/
	public void addJob(int ticketId,int jobId,int numberConcurrentUsers)
	{
		synchronized(syncLock)
		{
		        Object obj = get(new Integer(ticketId));
		        // A ticket's inner map is created with its first job. The same job id may appear
		        // under different tickets; only a duplicate within one ticket stops the JVM.
		        if(obj == null)
		        {
		                ExecAgentServiceTicketWatchdogJobIdHashMap newJobIdHash =
		                new ExecAgentServiceTicketWatchdogJobIdHashMap();

		                newJobIdHash.addJob(jobId,numberConcurrentUsers);

		                put(new Integer(ticketId),newJobIdHash);
		        }
		        else
		        {
		                ExecAgentServiceTicketWatchdogJobIdHashMap existingJobIdHash =
		                (ExecAgentServiceTicketWatchdogJobIdHashMap)obj;
		                existingJobIdHash.addJob(jobId,numberConcurrentUsers);
		        }
		}
        } // addJob

////////////////////////////////////////////////////////////////////////////////

	/** Removes the job.
	@param ticketId the ticketId
	@param jobId the current job id to be removed
	*/
	public void removeJob(int ticketId,int jobId)
	{
		synchronized(syncLock)
		{
		        Object obj = get(new Integer(ticketId));
		        if(obj != null)
		        {
				ExecAgentServiceTicketWatchdogJobIdHashMap existingJobIdHash =
		                (ExecAgentServiceTicketWatchdogJobIdHashMap)obj;
		                // The inner map is kept after its last job is removed, so the ticket id
		                // stays in getAllTicketIds and reports 0 users.
		                existingJobIdHash.removeJob(jobId);
		        }
		 }
	} // removeJob

////////////////////////////////////////////////////////////////////////////////

	/** Returns the total concurrent users.
	@param ticketId the ticketId
	@return the total number of concurrent users
	*/
	public int getTotalConcurrentUsers(int ticketId)
	{
	        synchronized(syncLock)
                {
			Object obj = get(new Integer(ticketId));
			// An unknown ticket reports 0 users.
			if(obj == null) return(0);

		        ExecAgentServiceTicketWatchdogJobIdHashMap existingJobIdHash =
		        (ExecAgentServiceTicketWatchdogJobIdHashMap)obj;
		        return(existingJobIdHash.getTotalConcurrentUsers());
		}
	} // getTotalConcurrentUsers

////////////////////////////////////////////////////////////////////////////////

	/** Returns the different ticketIds of this HashMap.
	*/
	public int[] getAllTicketIds()
	{
		Object objs[];
		synchronized(syncLock)
		{
			// The keys are copied under the lock and converted afterwards. Their order follows
			// HashMap iteration and is unspecified.
			objs = keySet().toArray();
		}
		int ticketIds[] = new int[objs.length];
		for(int i=0;i < objs.length;i++)
		{
			ticketIds[i] = ((Integer)objs[i]).intValue();
		}
		return(ticketIds);
	} // getAllTicketIds

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentServiceTicketWatchdogTicketIdHashMap
