/*
 * Holds one scanned page's number, scanner element, response time and content size, and sorts
 * arrays of these descending by either measure. The two image weblets sort the array and then
 * chart its first entries, so the sort order decides which pages appear.
 */
package syteto.webadmininterface;

import syteto.pagescanner.HtmlPageScannerElement;

public class PageScannerWebPageStatisticResult
{
	/**
	 * The -1 defaults are always replaced by the constructor, which is the only way these fields
	 * are set.
	 */
	int pageNr=-1;
	HtmlPageScannerElement webPage=null;
	long pageResponseTime=-1;
	long pageContentSize=-1;


	/* ----------------------------------------------------------------------- */
	/**
	 * constructor
	 **/
	public PageScannerWebPageStatisticResult(int pageNr, HtmlPageScannerElement webPage, long pageResponseTime, long pageContentSize)
	{
		this.pageNr=pageNr;
		this.webPage=webPage;
		this.pageResponseTime=pageResponseTime;
		this.pageContentSize=pageContentSize;
	}


	/* ----------------------------------------------------------------------- */
	public int getPageNr()
	{
		return pageNr;
	}


	/* ----------------------------------------------------------------------- */
	public HtmlPageScannerElement getWebPage()
	{
		return webPage;
	}


	/* ----------------------------------------------------------------------- */
	public long getPageResponseTime()
	{
		return pageResponseTime;
	}


	/* ----------------------------------------------------------------------- */
	public long getPageContentSize()
	{
		return pageContentSize;
	}


	/* ----------------------------------------------------------------------- */
	/**
	 * sort  result array by page content size
	 */
	public static void sortByPageContentSize(PageScannerWebPageStatisticResult result[])
	{
		// descending order, largest page first
		java.util.Arrays.sort(result,
			new java.util.Comparator()
			{
				// called by the sort method
				public int compare(Object o1, Object o2)
				{
					PageScannerWebPageStatisticResult pageScannerResult1 = (PageScannerWebPageStatisticResult)o1;
					PageScannerWebPageStatisticResult pageScannerResult2 = (PageScannerWebPageStatisticResult)o2;

					long pageSize1 = pageScannerResult1.getPageContentSize();
					long pageSize2 = pageScannerResult2.getPageContentSize();

					// Larger sizes sort first: sizes 500, 900 and 200 end up ordered 900, 500,
					// 200.
					if (pageSize1 > pageSize2)
					{
						return -1;
					}
					else if (pageSize1 < pageSize2)
					{
						return 1;        // order is reversed
					}
					// Equal sizes compare as 0, and Arrays.sort on objects is stable, so ties keep
					// their earlier order.
					return 0;
				}
			});
	}


	/* ----------------------------------------------------------------------- */
	/**
	 * sort  result array by page response time
	 */
	public static void sortByPageResponseTime(PageScannerWebPageStatisticResult result[])
	{
		// descending order, slowest page first
		java.util.Arrays.sort(result,
			new java.util.Comparator()
			{
				// called by the sort method
				public int compare(Object o1, Object o2)
				{
					PageScannerWebPageStatisticResult pageScannerResult1 = (PageScannerWebPageStatisticResult)o1;
					PageScannerWebPageStatisticResult pageScannerResult2 = (PageScannerWebPageStatisticResult)o2;

					long pageResponseTime1 = pageScannerResult1.getPageResponseTime();
					long pageResponseTime2 = pageScannerResult2.getPageResponseTime();

					// Slower pages sort first: times 120, 3400 and 800 end up ordered 3400, 800,
					// 120.
					if (pageResponseTime1 > pageResponseTime2)
					{
						return -1;
					}
					else if (pageResponseTime1 < pageResponseTime2)
					{
						return 1;        // order is reversed
					}
					// Equal times compare as 0, so with the stable object sort those pages keep
					// their previous relative order.
					return 0;
				}
			});
	}


}
