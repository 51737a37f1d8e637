package syteto.utils;

import java.util.TreeMap;
import java.util.Vector;

/**
 * The results of several runs of one load test with different numbers of concurrent users, to
 * show how page and URL response times change with the load. The pages and URLs are those of the
 * run with the fewest users.
 */
public class PerformanceDataCurve
{
 // concurrent users -> PerformanceData
 private TreeMap performanceDataMap = new TreeMap();

 public PerformanceDataCurve()
 {
 }

 /**
  * Adds a result; a later result with the same number of users replaces the earlier.
  */
 public void addPerformanceData(PerformanceData performanceData)
 {
  // TreeMap keeps the user counts in ascending order, so firstKey is the run with the fewest
  // users.
  performanceDataMap.put(new Integer(performanceData.getParallelUsers()), performanceData);
 }

 public int[] getConcurrentUsers()
 {
  int[] users = new int[performanceDataMap.size()];
  int i = 0;
  // The numbers come in ascending order.
  for (java.util.Iterator it = performanceDataMap.keySet().iterator(); it.hasNext();)
   users[i++] = ((Integer) it.next()).intValue();
  return users;
 }

 public PerformanceData getPerformanceData(int concurrentUsers)
 {
  return (PerformanceData) performanceDataMap.get(new Integer(concurrentUsers));
 }

 private PerformanceDataRecord[] getRecords()
 {
  if (performanceDataMap.isEmpty())
   return new PerformanceDataRecord[0];
  // Record indexes come from this first run and are used to look up records in every other run.
  return ((PerformanceData) performanceDataMap.get(performanceDataMap.firstKey())).getPerformanceDataRecord();
 }

 private int[] getIndexesOfType(int dataType)
 {
  PerformanceDataRecord[] records = getRecords();
  Vector indexes = new Vector();
  for (int i = 0; i < records.length; i++)
  {
   // Null records are skipped, so their indexes are never returned.
   if (records[i] != null && records[i].getDataType() == dataType)
    indexes.addElement(new Integer(i));
  }
  int[] array = new int[indexes.size()];
  for (int i = 0; i < array.length; i++)
   array[i] = ((Integer) indexes.elementAt(i)).intValue();
  return array;
 }

 /** the record indexes of the pages (page breaks) */
 public int[] getPageBreakIndexes()
 {
  return getIndexesOfType(PerformanceDataRecord.TYPE_PAGE_BREAK);
 }

 public int getPageBreakNumbers()
 {
  return getPageBreakIndexes().length;
 }

 public String[] getPageBreakDescriptions()
 {
  PerformanceDataRecord[] records = getRecords();
  int[] indexes = getPageBreakIndexes();
  String[] descriptions = new String[indexes.length];
  // The indexes come from the same records array, so these entries are never null.
  for (int i = 0; i < indexes.length; i++)
   descriptions[i] = records[indexes[i]].getInfoText();
  return descriptions;
 }

 /** the record indexes of the URL calls */
 public int[] getUrlTestIndices()
 {
  return getIndexesOfType(PerformanceDataRecord.TYPE_PERFORMANCE_DATA);
 }

 /** the average response time of a page in milliseconds, -1 if not measured */
 public long getPageResponseTime(int concurrentUsers, int pageBreakIndex)
 {
  return getAverageTime(concurrentUsers, pageBreakIndex);
 }

 /** the average response time of a URL call in milliseconds, -1 if not measured */
 public long getUrlResponseTime(int concurrentUsers, int urlIndex)
 {
  return getAverageTime(concurrentUsers, urlIndex);
 }

 private long getAverageTime(int concurrentUsers, int index)
 {
  PerformanceData performanceData = getPerformanceData(concurrentUsers);
  if (performanceData == null)
   return -1;
  PerformanceDataRecord[] records = performanceData.getPerformanceDataRecord();
  // -1 for an unknown user count, an index outside this run's records, or a null record; other
  // runs may hold fewer records.
  if (index < 0 || index >= records.length || records[index] == null)
   return -1;
  return records[index].getAverageTime();
 }

 /** the index of the page break before this URL, -1 if none */
 private int getPageBreakIndexOfUrl(int urlIndex)
 {
  PerformanceDataRecord[] records = getRecords();
  // The start is limited to the last record, and the search includes urlIndex itself; a negative
  // urlIndex gives -1.
  for (int i = Math.min(urlIndex, records.length - 1); i >= 0; i--)
  {
   if (records[i] != null && records[i].getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK)
    return i;
  }
  return -1;
 }

 /** the number (from 1) of the page this URL belongs to, 0 if none */
 public int getPageNrOfUrl(int urlIndex)
 {
  int pageBreakIndex = getPageBreakIndexOfUrl(urlIndex);
  int[] indexes = getPageBreakIndexes();
  for (int i = 0; i < indexes.length; i++)
  {
   // -1 never matches, because indexes holds only indexes of records, so the result is then 0.
   if (indexes[i] == pageBreakIndex)
    return i + 1;
  }
  return 0;
 }

 public String getPageInfoTextOfUrl(int urlIndex)
 {
  int pageBreakIndex = getPageBreakIndexOfUrl(urlIndex);
  // "" when no page break comes before the URL.
  return pageBreakIndex < 0 ? "" : getRecords()[pageBreakIndex].getInfoText();
 }

 public String getUrlInfoTextOfUrl(int urlIndex)
 {
  PerformanceDataRecord[] records = getRecords();
  if (urlIndex < 0 || urlIndex >= records.length || records[urlIndex] == null)
   return "";
  return records[urlIndex].getInfoText();
 }
}
