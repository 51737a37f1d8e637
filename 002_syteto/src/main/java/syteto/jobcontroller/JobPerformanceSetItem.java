/*
 * Holds one performance sample: cumulative passed calls and failed loops, concurrent users and a
 * near-end flag, stamped with its creation time in milliseconds.
 */
package syteto.jobcontroller;

public class JobPerformanceSetItem
{
 private long timeStamp = -1;
 private long passedUrlCalls = 0;
 private int failedLoops = 0;
 private int concurrentUsers = 0;
 private boolean nearEndOfTest = false;

 public JobPerformanceSetItem(long passedUrlCalls, int failedLoops, int concurrentUsers, boolean nearEndOfTest)
 {
  this.timeStamp = System.currentTimeMillis();
  this.passedUrlCalls = passedUrlCalls;
  this.failedLoops = failedLoops;
  this.concurrentUsers = concurrentUsers;
  this.nearEndOfTest = nearEndOfTest;
 }

 /**
  * Empty placeholder with timestamp -1 and zero counts, used to fill the window before real
  * samples arrive.
  */
 public JobPerformanceSetItem()
 {
 }

public long getTimeStamp()
{
 return this.timeStamp;
}

public long getPassedUrlCalls()
{
 return this.passedUrlCalls;
}

public int getFailedLoops()
{
 return this.failedLoops;
}

public int getConcurrentUsers()
{
 return this.concurrentUsers;
}

 public boolean isNearEndOfTest()
 {
  return this.nearEndOfTest;
 }

}
