package syteto.utils;

import java.util.TreeMap;

/**
 * Real time comments reduced to one per elapsed time (the last one added wins), in time order.
 */
public class PerformanceDataRealTimeCommentMap
{
 private TreeMap comments = new TreeMap();

 public void add(PerformanceDataRealTimeComment comment)
 {
  // A comment at the same elapsed time replaces the earlier one; the TreeMap returns the comments
  // in ascending time.
  comments.put(new Long(comment.getElapsedTimeMillis()), comment);
 }

 public PerformanceDataRealTimeComment[] getEntries()
 {
  return (PerformanceDataRealTimeComment[]) comments.values().toArray(new PerformanceDataRealTimeComment[comments.size()]);
 }
}
