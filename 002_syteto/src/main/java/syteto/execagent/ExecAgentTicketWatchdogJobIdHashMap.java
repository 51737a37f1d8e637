package syteto.execagent;

import java.util.HashMap;

/**
 * Exec Agent hash map to store number of concurrent virtual users by job id.
 *
 */

public class ExecAgentTicketWatchdogJobIdHashMap
extends HashMap
{
 /**
  * All access goes through syncLock rather than through the map's own monitor. Code that calls
  * HashMap methods directly bypasses this lock.
  */
 private Integer syncLock = new Integer(1);

 /**
  * ExecAgentTicketWatchdogJobIdHashMap
  *
  *
  */

 public ExecAgentTicketWatchdogJobIdHashMap()
 {
 }


 /**
  * addJob
  *
  * @param jobId int   will be checked against duplications
  * @param concurrentUsers int
  */

 public void addJob(int jobId, int concurrentUsers)
 {
   // A negative or duplicated job id stops the whole process with exit code 0 rather than
   // throwing.
   if (jobId < 0)
   { System.out.println("*** internal error in job id hash map - invalid job id: " + jobId);
     System.out.println("*** EXEC AGENT STOPPED ***");
     System.exit(0);
   }

     synchronized(syncLock)
     {
       // Because of this duplicate check, a job must be removed before the same id can be added
       // again.
       if (get(new Integer(jobId)) != null)
       { System.out.println("*** internal error in job id hash map - duplicated job id: " + jobId);
         System.out.println("*** EXEC AGENT STOPPED ***");
         System.exit(0);
       }

      put(new Integer(jobId), new Integer(concurrentUsers));
     }
 }


 /**
  * removeJob
  *
  * @param jobId int
  */

 public void removeJob(int jobId)
 {
   synchronized(syncLock) {
     // Removing an unknown id has no effect.
     remove(new Integer(jobId));
   }
 }


 /**
  * getTotalConcurrentUsers
  *
  * @return number of virtual users summing virtual users of all running jobs
  */

 public int getTotalConcurrentUsers()
 { synchronized(syncLock)
   { int total=0;

    // The values are copied to an array under the lock, so the sum sees one consistent set of
    // jobs.
    Object[] tmp = values().toArray();

     for(int i=0;i < tmp.length;i++) {
       total += ( ((Integer) tmp[i]).intValue() );
     }

     return(total);
   }
 }
}
