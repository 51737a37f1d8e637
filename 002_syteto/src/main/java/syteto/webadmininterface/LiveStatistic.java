package syteto.webadmininterface;

import syteto.utils.PerformanceDataRecord;

import java.util.Vector;

/**
 * live figures per page of a running load test, from the performance data records and the user
 * thread step snapshot of an exec agent job. A page begins with its page break record (data type 0)
 * and holds the URL records (data type 1) up to the next page break.
 */
public class LiveStatistic {

  private Vector pages = new Vector();

  /**
   * @param dataRecords the job's performance data records
   * @param userThreadSteps users per data record index, or null when no snapshot is available
   * @param inactiveUserThreads users between two pages (not counted here)
   */
  public LiveStatistic(PerformanceDataRecord[] dataRecords, int[] userThreadSteps, int inactiveUserThreads) {
    LiveStatisticPageData page = null;
    for (int i = 0; i < dataRecords.length; i++) {
      switch (dataRecords[i].getDataType()) {
        case PerformanceDataRecord.TYPE_PAGE_BREAK:
          page = new LiveStatisticPageData();
          page.pageIndex = i;
          page.lastUrlIndex = i;
          if (dataRecords[i].getInfoText() != null) page.pageInfoText = dataRecords[i].getInfoText();
          // The count stays -1 (unknown) unless a snapshot is given.
          if (userThreadSteps != null) page.threadStepCount = 0;
          pages.addElement(page);
          break;

        case PerformanceDataRecord.TYPE_PERFORMANCE_DATA:
          // A URL record before the first page break belongs to no page. Its users are not counted
          // either, since continue skips the thread step sum.
          if (page == null) continue; // URL before the first page break
          page.lastUrlIndex = i;
          long time = dataRecords[i].getAverageTime();
          // A negative time or size is not added, so a URL without figures does not lower the sum.
          if (time >= 0) page.averageTime += time;
          long size = dataRecords[i].getAverageSize();
          if (size >= 0) page.averageSize += size;
          long passed = dataRecords[i].getPassedCount();
          // A page is complete as often as its least passed URL. Passed counts 10, 9 and 10 give
          // 9; -1 means no URL seen yet.
          if (page.passedCount == -1 || passed < page.passedCount) page.passedCount = passed;
          page.failedCount += dataRecords[i].getFailedCount();
          break;

        default:
          // Other record types add no users to any page.
          continue;
      }
      // The users at the page break and at each URL of the page add up. Indexes past the snapshot
      // add nothing.
      if (userThreadSteps != null && i < userThreadSteps.length) page.threadStepCount += userThreadSteps[i];
    }
  }

  public int getPageCount() {
    return pages.size();
  }

  public LiveStatisticPageData getPageData(int index) {
    return (LiveStatisticPageData) pages.elementAt(index);
  }
}
