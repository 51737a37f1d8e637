package syteto.generator;

import syteto.proxysniffer.PageBreakActionInnerLoop;

/**
 * An inner loop of a generated load test program and the pages it spans.
 */
public class InnerLoopStackStatisticItem
{
	private PageBreakActionInnerLoop innerLoop = null;
	private int startPageNumber = 0;
	/**
	 * The end page number is -1 when the loop's end page break was not found in
	 * InnerLoopStack.push.
	 */
	private int endPageNumber = 0;

	InnerLoopStackStatisticItem(PageBreakActionInnerLoop innerLoop, int startPageNumber, int endPageNumber)
	{
		this.innerLoop = innerLoop;
		this.startPageNumber = startPageNumber;
		this.endPageNumber = endPageNumber;
	}

	public PageBreakActionInnerLoop getInnerLoop()
	{
		return innerLoop;
	}

	public int getStartPageNumber()
	{
		return startPageNumber;
	}

	public int getEndPageNumber()
	{
		return endPageNumber;
	}
}
