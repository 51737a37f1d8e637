package syteto.webadmininterface;

/**
 * live figures of one page of a running load test, as summed up by LiveStatistic
 */
public class LiveStatisticPageData {

  /**
   * These fields are written directly by LiveStatistic in the same package.
   */
  int pageIndex = -1;
  int lastUrlIndex = -1;
  String pageInfoText = "";
  int threadStepCount = -1;
  long averageTime = 0;
  long averageSize = 0;
  long passedCount = -1;
  long failedCount = 0;

  /** index of the page's page break record */
  public int getPageIndex() {
    return pageIndex;
  }

  /** index of the page's last URL record (the page break record's index when the page has no URLs) */
  public int getLastUrlIndex() {
    return lastUrlIndex;
  }

  public String getPageInfoText() {
    return pageInfoText;
  }

  /** users currently at this page (its page break and URLs), -1 when unknown */
  public int getThreadStepCount() {
    return threadStepCount;
  }

  /** sum of the average times of the page's URLs in ms */
  public long getAverageTime() {
    return averageTime;
  }

  /** sum of the average sizes of the page's URLs in bytes */
  public long getAverageSize() {
    return averageSize;
  }

  /** completed page calls: the smallest passed count of the page's URLs */
  public int getPassedCount() {
    // A page without URL records keeps -1 and reports 0.
    return (int) Math.max(passedCount, 0);
  }

  /** sum of the failed counts of the page's URLs */
  public int getFailedCount() {
    return (int) failedCount;
  }
}
