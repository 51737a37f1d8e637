package syteto.execagent;

import syteto.proxysniffer.Stdout;

import java.io.IOException;
import java.util.Vector;

/**
 *
 * Watchdog class to handle the concurrent virtual user requests by the exec
 * agent when using tickets.
 *
 */

class ExecAgentTicketWatchdog
extends Thread
{

 boolean debug = false;

 static ExecAgentTicketWatchdogJobIdHashMap             jobIdHashMap             = new ExecAgentTicketWatchdogJobIdHashMap();
 static ExecAgentServiceTicketWatchdogTicketIdHashMap   serviceTicketIdHashMap   = new ExecAgentServiceTicketWatchdogTicketIdHashMap();

 /**
  * ExecAgentTicketWatchdog
  *
  */
 ExecAgentTicketWatchdog(boolean debug)
 { this.debug = debug;
   // Rebuilds the user counts from the job directories on disk, so jobs still running from before
   // a restart are counted toward the limits.
   getActiveJobsFromDisk();
 }

 /**
  * addJob
  *
  * @param jobId int
  * @param concurrentUsers int
  */
 static void addJob(int jobId, int concurrentUsers) { jobIdHashMap.addJob(jobId, concurrentUsers); }

 /**
  * addJob
  *
  * @param ticketId
  * @param jobId
  * @param concurrentUsers
  */
 static void addJob(int ticketId, int jobId, int concurrentUsers) { serviceTicketIdHashMap.addJob(ticketId, jobId, concurrentUsers); }

 /**
  * removeJob
  *
  * @param jobId int
  */
 static void removeJob(int jobId) { jobIdHashMap.removeJob(jobId); }

 /**
  * removeJob
  *
  * @param ticketId
  * @param jobId
  */
 static void removeJob(int ticketId, int jobId)  { serviceTicketIdHashMap.removeJob(ticketId, jobId); }

 /**
  * Returns the sum over all jobs in the job id map, whatever ticket they belong to.
  */
 static int getTotalRunningUsers() { return jobIdHashMap.getTotalConcurrentUsers(); }

	/**
	 * getTotalRunningUsers
	 *
	 * @param ticketId int
	 * @return int
	 */
	static int getTotalRunningUsers(int ticketId) { return serviceTicketIdHashMap.getTotalConcurrentUsers(ticketId); }

 /**
  * run
  */
 @Override
 public
 void run()
 {
   // The loop never ends and only logs the counts every 5 seconds when debug is on. Callers check
   // isAlive to make sure it was started.
   Thread.currentThread().setName("t-watchdog");

   while(true)
   {
     if (debug) {
       Stdout.log("currently running virtual users = " + ExecAgentTicketWatchdog.jobIdHashMap.getTotalConcurrentUsers());

       if (ExecAgent.ticketManager.getLocalTicketType() == 4) {
         int[] tickets = ExecAgentTicketWatchdog.serviceTicketIdHashMap.getAllTicketIds();

         for(int i=0;i < tickets.length;i++) {
           Stdout.log("ticket id " + tickets[i] + ": currently running virtual users = " + ExecAgentTicketWatchdog.serviceTicketIdHashMap.getTotalConcurrentUsers(tickets[i]));
          }
       }
     }

     try { Thread.sleep(5000); } catch (InterruptedException e) {}
   }
 }

 /**
  *  This method adds the jobs still running according to the working
  *  directory to the job id hash map and, if they have a ticket id,
  *  to the service ticket hash map.
  *
  */

 public
 void getActiveJobsFromDisk()
 {
   ExecAgentJobFileItem[] newWorkDirectory = ExecAgentClientThread.getWorkingDirectoryLookup(null);

 Vector jobLookup = new Vector();

   for(int j=0;j < newWorkDirectory.length;j++)
   {
     // Only directories named "job_<id>" with a numeric id are considered.
     if (isJobDirectory(newWorkDirectory[j]) == false) continue;

   int jId = getJobId(newWorkDirectory[j]);

     if (jId == -1) continue;

     newWorkDirectory[j].setJobId(jId);
     jobLookup.addElement(newWorkDirectory[j]);
   }

   for(int j=0;j < jobLookup.size();j++)
   {
     ExecAgentJobFileItem jfi = (ExecAgentJobFileItem) jobLookup.elementAt(j);

       // Only jobs with status 0 are added to the maps.
       if (ExecAgentClientThread.getJobStatus(jfi.getJobId()) == 0)
       {
         try {
           ExecAgentJob job = ExecAgentJob.readJobDataFromDisk(jfi.getJobId());

         int concurrentUsers = job.getConcurrentUsers();

           // add job to common job id hash map

           addJob(jfi.getJobId(), concurrentUsers);

           // add job to ticket hash map

           int ticketId = job.getTicketId();

             // A ticket id of -1 means the job has no service ticket, so it is counted only in the
             // job id map.
             if (ticketId != -1) addJob(ticketId, jfi.getJobId(), concurrentUsers);
         }
           catch (IOException e) {
             e.printStackTrace();
         }
       }
   }
 }

 /**
  * isJobDirectory
  *
  * @param jfi ExecAgentJobFileItem
  * @return boolean
  */
 private
 boolean isJobDirectory(ExecAgentJobFileItem jfi)
 {
   if (jfi.isDirectory() == false) return(false); else

   if (jfi.getFileName().startsWith("job_") == false) return(false); else

   return(true);
 }

/**
 *  job folder naming:
 *
 *  folder             ->  job_[job id]
 */

 /**
  * getJobId
  *
  * @param jfi ExecAgentJobFileItem
  * @return int
  */
 private
 int getJobId(ExecAgentJobFileItem jfi)
 {
 String s = jfi.getFileName();

 // get last token or -1 if bad format.

 int idx = s.lastIndexOf("_");

   // An idx of 0 or less means there is no underscore, or it is the first character. Such names
   // are rejected.
   if (idx <= 0) return(-1);

 String idS = s.substring(idx+1);

 int jobId = -1;

   try {
     jobId = Integer.valueOf(idS).intValue();
     return(jobId);
   }
     catch (NumberFormatException e) {
       return(-1);
     }
 }
}
