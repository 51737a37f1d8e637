/*
 * Keeps a rolling window of the last 60 performance samples for one job on one controller host,
 * and turns consecutive samples into per-interval series. put shifts the window left and keeps the
 * sample that drops out, so the first interval of every series can still be measured against it.
 * The rate, failed-loop and thread series all read the same window and return one value per slot,
 * oldest first. A short-lived text comment and a sticky near-end flag are kept alongside the
 * samples.
 */
package syteto.jobcontroller;

public class JobPerformanceSet
{
 public static final int MAX_BUFFER_SIZE = 60;

 private String key = null;
 private int clusterJobId = -1;
 private String jobControllerHost = null;
 private JobPerformanceSetItem dataItem = null;
 private JobPerformanceSetItem[] buffer = null;
 /**
  * Sample that fell out of buffer[0] on the latest put; it is the baseline for index 0 of each
  * difference series.
  */
 private JobPerformanceSetItem lastBufferData = null;
 private boolean nearEndOfTest = false;
 private String realTimeComment = null;
 private long realTimeCommentTimeStamp = -1;

 public JobPerformanceSet(int clusterJobId, String jobControllerHost)
 {
  this.clusterJobId = clusterJobId;
  this.jobControllerHost = new String(jobControllerHost);
  this.key = JobPerformanceSet.getKey(clusterJobId, jobControllerHost);
  // Every slot is prefilled with an empty item, so the difference methods never meet a null before
  // 60 puts have happened.
  this.buffer = new JobPerformanceSetItem[JobPerformanceSet.MAX_BUFFER_SIZE];
  for (int i=0; i<JobPerformanceSet.MAX_BUFFER_SIZE; i++)
  {
   this.buffer[i] = new JobPerformanceSetItem();
  }
  this.lastBufferData = new JobPerformanceSetItem();
 }

 public String getKey()
 {
  return this.key;
 }

 public static String getKey(int clusterJobId, String jobControllerHost)
 {
  // Example: job 7 on "hostA" yields "7:hostA"; the table builds the same string both when storing
  // and when looking up.
  return "" + clusterJobId + ":" + jobControllerHost;
 }

 public void put(JobPerformanceSetItem dataItem)
 {
  // The flag is never cleared, so one flagged sample marks the whole set as near its end.
  if (dataItem.isNearEndOfTest()) {this.nearEndOfTest = true;}
  // Shifting by one keeps the newest sample in the last slot; the dropped oldest sample becomes
  // the baseline for the first difference.
  this.lastBufferData = this.buffer[0];
  for (int i=0; i<(JobPerformanceSet.MAX_BUFFER_SIZE - 1); i++)
  {
   this.buffer[i] = this.buffer[i+1];
  }
  this.buffer[JobPerformanceSet.MAX_BUFFER_SIZE - 1] = dataItem;
 }

 public boolean isNearEndOfTest()
 {
  return this.nearEndOfTest;
 }

 public JobPerformanceSetItem get()
 {
  // Newest sample; before any put this is the empty placeholder item.
  return this.buffer[JobPerformanceSet.MAX_BUFFER_SIZE - 1];
 }

 public void putRealTimeComment(String text)
 {
  if (text != null)
  {
   this.realTimeComment = new String(text);
   this.realTimeCommentTimeStamp = System.currentTimeMillis();
  }
 }

 public String getRealTimeComment()
 {
  String comment = null;
  if (this.realTimeComment != null)
  {
   comment = new String(this.realTimeComment);

   // If current comment is older than 9 seconds drop it...
   if ((System.currentTimeMillis() - this.realTimeCommentTimeStamp) > 9000)
   {
    // The comment that crosses 9 seconds is still returned once on this call and is only cleared
    // for later calls.
    this.realTimeComment = null;
   }
  }
  return comment;
 }

 private float[] getTimeDiffSet()
 {
  float[] ret = new float[JobPerformanceSet.MAX_BUFFER_SIZE];
  for (int i=0; i<JobPerformanceSet.MAX_BUFFER_SIZE; i++)
  {
   float timeDiff = 0;
   if (i == 0)
   {
    // Interval lengths are in seconds: timestamps are milliseconds, so a 2500 ms gap gives 2.5.
    timeDiff = ((float)(this.buffer[0].getTimeStamp() - this.lastBufferData.getTimeStamp())) / 1000;
   }
   else
   {
    timeDiff = ((float)(this.buffer[i].getTimeStamp() - this.buffer[i - 1].getTimeStamp())) / 1000;
   }
   ret[i] = timeDiff;
  }
  return ret;
 }

 private long[] getPassedUrlCallsDiffSet()
 {
  long[] ret = new long[JobPerformanceSet.MAX_BUFFER_SIZE];
  for (int i=0; i<JobPerformanceSet.MAX_BUFFER_SIZE; i++)
  {
   long passedUrlCallsDiff = 0;
   if (i == 0)
   {
    passedUrlCallsDiff = this.buffer[0].getPassedUrlCalls() - this.lastBufferData.getPassedUrlCalls();
   }
   else
   {
    passedUrlCallsDiff = this.buffer[i].getPassedUrlCalls() - this.buffer[i - 1].getPassedUrlCalls();
   }
   ret[i] = passedUrlCallsDiff;
  }
  return ret;
 }

 public float[] getWebTransactionRateDiffSet()
 {
  float[] timeDiffSet = this.getTimeDiffSet();
  long[] passedUrlCallsDiffSet = this.getPassedUrlCallsDiffSet();
  float[] ret = new float[JobPerformanceSet.MAX_BUFFER_SIZE];
  for (int i=0; i<JobPerformanceSet.MAX_BUFFER_SIZE; i++)
  {
   // A zero interval would mean dividing by zero, so a rate of 0 is reported instead.
   if (timeDiffSet[i] == 0.0)
   {
    ret[i] = 0.0F;
   }
   else
   {
    // Calls per second, e.g. 50 passed calls over 2.5 s gives 20.0.
    ret[i] = (((float)passedUrlCallsDiffSet[i]) / timeDiffSet[i]);
   }
  }
  return ret;
 }

 public long[] getFailedLoopsDiffSet()
 {
  long[] ret = new long[JobPerformanceSet.MAX_BUFFER_SIZE];
  for (int i=0; i<JobPerformanceSet.MAX_BUFFER_SIZE; i++)
  {
   long failedLoopsDiff = 0;
   if (i == 0)
   {
    // Each entry is how many loops failed during that interval, not a running total.
    failedLoopsDiff = this.buffer[0].getFailedLoops() - this.lastBufferData.getFailedLoops();
   }
   else
   {
    failedLoopsDiff = this.buffer[i].getFailedLoops() - this.buffer[i - 1].getFailedLoops();
   }
   ret[i] = failedLoopsDiff;
  }
  return ret;
 }

 public int[] getActiveThreadsSet()
 {
  int[] ret = new int[JobPerformanceSet.MAX_BUFFER_SIZE];
  for (int i=0; i<JobPerformanceSet.MAX_BUFFER_SIZE; i++)
  {
   // Taken as is rather than differenced, because it is a level and not a counter.
   ret[i] = this.buffer[i].getConcurrentUsers();
  }
  return ret;
 }

}
