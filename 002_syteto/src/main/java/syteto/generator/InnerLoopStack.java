package syteto.generator;

import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.webadmininterface.DisplayListCache;
import syteto.webadmininterface.DisplayListCacheItem;

import java.util.Vector;

/**
 * The inner loops that are open while a load test program is written. A loop is pushed at its
 * start page break and ends after the last request of its end page (or at the end page break
 * itself if that page has no request). Each loop gets a number, counted from 1 in the order the
 * loops start, which makes the names of its generated vars unique.
 */
public class InnerLoopStack
{
	private DisplayListCache displayListCache = null;
	private Vector stack = new Vector();
	/**
	 * This counts the loops started so far; the next loop gets loopCount + 1.
	 */
	private int loopCount = 0;
	/**
	 * The getNextEnd... methods need a prior getNextEndInnerLoop, as this field is null until
	 * then.
	 */
	private Element lastEndedElement = null;
	private InnerLoopStackStatistic statistic = new InnerLoopStackStatistic();

	private static class Element
	{
		PageBreakActionInnerLoop innerLoop;
		int loopNumber;
		long endDataRecordId;
	}

	public InnerLoopStack(DisplayListCache displayListCache)
	{
		this.displayListCache = displayListCache;
	}

	/**
	 * Pushes a loop that starts at the current page break.
	 *
	 * @param innerLoop  the loop
	 * @param startPageNumber  number of the page where the loop starts
	 */
	public void push(PageBreakActionInnerLoop innerLoop, int startPageNumber)
	{
		Element element = new Element();
		element.innerLoop = innerLoop;
		// The count is raised first, so the getNext... var names taken before push name this loop.
		element.loopNumber = ++loopCount;
		DisplayListCacheItem[] items = displayListCache.getItemList();
		int endIndex = getEndIndex(items, innerLoop);
		// This is the id of the loop's last executed record, or -1 when the end page break is not
		// found.
		element.endDataRecordId = endIndex == -1 ? -1 : items[endIndex].getProxyDataRecord().getId();
		stack.addElement(element);

		// The end page number stays -1 in the statistic when the end page break is not in the
		// cache.
		int endPageNumber = -1;
		DisplayListCacheItem endPageBreak = displayListCache.getItem(innerLoop.getEndPageBreakId());
		if (endPageBreak != null)
			endPageNumber = displayListCache.getItemPageNumber(endPageBreak.getDisplayIndex());
		statistic.add(innerLoop, startPageNumber, endPageNumber);
	}

	/**
	 * @param dataRecord  the record just written
	 * @param pageNumber  number of the page of the record
	 * @return true if the innermost open loop ends with this record
	 */
	public boolean hasNextEndLoop(ProxyDataRecord dataRecord, int pageNumber)
	{
		if (stack.size() == 0)
			return false;
		// Only the innermost loop is tested, so loops end in the reverse order of their start.
		return ((Element) stack.lastElement()).endDataRecordId == dataRecord.getId();
	}

	/**
	 * Removes the innermost open loop. The getNextEnd... methods then give the names of its vars.
	 *
	 * @return the loop
	 */
	public PageBreakActionInnerLoop getNextEndInnerLoop()
	{
		// The stack must not be empty; lastElement throws NoSuchElementException otherwise.
		lastEndedElement = (Element) stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		return lastEndedElement.innerLoop;
	}

	// names of the vars of the next loop that is pushed

	public String getNextThreadStepSaveVarName()
	{
		// This is the same number the next push gives its loop.
		return "innerLoopThreadStep" + (loopCount + 1);
	}

	public String getNextLoopIterationVarName()
	{
		return "innerLoopIteration" + (loopCount + 1);
	}

	public String getNextLoopStartTimeVarName()
	{
		return "innerLoopStartTime" + (loopCount + 1);
	}

	// names of the vars of the loop removed by getNextEndInnerLoop()

	public String getNextEndIterationVar()
	{
		return "innerLoopIteration" + lastEndedElement.loopNumber;
	}

	public String getNextEndStartTimeVar()
	{
		return "innerLoopStartTime" + lastEndedElement.loopNumber;
	}

	public String getNextEndLoopTimeElapsedVar()
	{
		return "innerLoopElapsedTime" + lastEndedElement.loopNumber;
	}

	public String getNextEndLoopTimePacingVar()
	{
		return "innerLoopPacingTime" + lastEndedElement.loopNumber;
	}

	/**
	 * @return one tab per open loop
	 */
	public String getTabs()
	{
		// The tabs indent the generated code inside the open loops.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < stack.size(); i++)
			sb.append('\t');
		return sb.toString();
	}

	public InnerLoopStackStatistic getStatistic()
	{
		return statistic;
	}

	/**
	 * Counts the thread steps of one pass of a loop: one per page break and one per request
	 * from the start page break to the end of the loop, as the generated program counts them.
	 *
	 * @param displayListCache  the records
	 * @param startPageBreakId  data record id of the page break where the loop starts
	 * @param innerLoop  the loop
	 * @return the number of thread steps, 0 if a page break is not found
	 */
	public static int getInnerLoopEndThreadStepOffset(DisplayListCache displayListCache, long startPageBreakId, PageBreakActionInnerLoop innerLoop)
	{
		DisplayListCacheItem[] items = displayListCache.getItemList();
		// With endIndex -1 the loop below does not run and 0 is returned; a start page break after
		// endIndex also gives 0.
		int endIndex = getEndIndex(items, innerLoop);
		int count = 0;
		boolean started = false;
		for (int i = 0; i <= endIndex; i++)
		{
			ProxyDataRecord dataRecord = items[i].getProxyDataRecord();
			// Counting starts at the start page break itself, which is a thread step.
			if (dataRecord.getId() == startPageBreakId)
				started = true;
			if (started && isThreadStep(dataRecord))
				count++;
		}
		return count;
	}

	/**
	 * @return the index of the last record of the loop's end page that the generated program
	 *         executes, or -1 if the end page break is not found
	 */
	private static int getEndIndex(DisplayListCacheItem[] items, PageBreakActionInnerLoop innerLoop)
	{
		int endIndex = -1;
		for (int i = 0; i < items.length; i++)
		{
			ProxyDataRecord dataRecord = items[i].getProxyDataRecord();
			// First the end page break is found. Each later thread step up to the next page break
			// then moves endIndex, so a page without requests ends at its page break.
			if (endIndex == -1)
			{
				if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK && dataRecord.getId() == innerLoop.getEndPageBreakId())
					endIndex = i;
			}
			else
			{
				// The next page break ends the end page.
				if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
					break;
				if (isThreadStep(dataRecord))
					endIndex = i;
			}
		}
		return endIndex;
	}

	/**
	 * Page breaks and the records with request and response are written as thread steps.
	 */
	private static boolean isThreadStep(ProxyDataRecord dataRecord)
	{
		if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
			return true;
		// A record lacking request or response is not counted as a thread step.
		return dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA && dataRecord.hasHttpRequest() && dataRecord.hasHttpResponse();
	}
}
