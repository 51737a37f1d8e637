/*
 * Maps the string key of a job and host to its JobPerformanceSet, so callers create a set once,
 * keep the returned key, and then push samples and read series through that key. Every accessor
 * looks the set up first and, for an unknown key, does nothing or returns null (false for
 * isNearEndOfTest) instead of throwing. Keys come from JobPerformanceSet.getKey, so the has and
 * get-key checks rebuild the same string from id and host.
 */
package syteto.jobcontroller;

import java.util.Hashtable;

public class JobPerformanceSetTable extends Hashtable
{
 public JobPerformanceSetTable()
 {
 }

 public String createPerformanceSet(int clusterJobId, String jobControllerHost)
 {
  JobPerformanceSet performanceSet = new JobPerformanceSet(clusterJobId, jobControllerHost);
  String key = performanceSet.getKey();
  // Hashtable.put replaces any set already stored under the same key, discarding its buffered
  // samples.
  this.put(key, performanceSet);
  return key;
 }

 public boolean hasPerformanceSet(int clusterJobId, String jobControllerHost)
 {
  boolean ret = false;
  if (this.get(JobPerformanceSet.getKey(clusterJobId, jobControllerHost)) != null) {ret = true;}
  return ret;
 }

 public String getPerformanceSetKey(int clusterJobId, String jobControllerHost)
 {
  String key = JobPerformanceSet.getKey(clusterJobId, jobControllerHost);
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  // Returns the key only when a set exists, so callers can tell a missing job from a present one.
  if (performanceSet == null) {return null;}
  return key;
 }

 public void putPerformanceData(String key, JobPerformanceSetItem dataItem)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return;}
  performanceSet.put(dataItem);
 }

 public JobPerformanceSetItem getPerformanceData(String key)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return null;}
  return performanceSet.get();
 }

 public float[] getWebTransactionRateDiffSet(String key)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return null;}
  return performanceSet.getWebTransactionRateDiffSet();
 }

 public long[] getFailedLoopsDiffSet(String key)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return null;}
  return performanceSet.getFailedLoopsDiffSet();
 }

 public int[] getActiveThreadsSet(String key)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return null;}
  return performanceSet.getActiveThreadsSet();
 }

 public boolean isNearEndOfTest(String key)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return false;}
  return performanceSet.isNearEndOfTest();
 }

 public void putRealTimeComment(String key, String text)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return;}
  performanceSet.putRealTimeComment(text);
 }

 public String getRealTimeComment(String key)
 {
  JobPerformanceSet performanceSet = (JobPerformanceSet)this.get(key);
  if (performanceSet == null) {return null;}
  return performanceSet.getRealTimeComment();
 }

 public void remove(String key)
 {
  // Removing drops the whole sample window and any pending comment for that job.
  super.remove(key);
 }

}
