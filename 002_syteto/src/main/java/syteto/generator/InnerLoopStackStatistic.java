package syteto.generator;

import syteto.proxysniffer.PageBreakActionInnerLoop;

import java.util.Vector;

/**
 * The inner loops written into a load test program, in the order they start.
 */
public class InnerLoopStackStatistic
{
	private Vector items = new Vector();

	/**
	 * This is called by InnerLoopStack.push, so the items are in the order the loops start.
	 */
	void add(PageBreakActionInnerLoop innerLoop, int startPageNumber, int endPageNumber)
	{
		items.addElement(new InnerLoopStackStatisticItem(innerLoop, startPageNumber, endPageNumber));
	}

	public InnerLoopStackStatisticItem[] getStatistic()
	{
		// A new array is made on each call, but the items in it are shared.
		InnerLoopStackStatisticItem[] result = new InnerLoopStackStatisticItem[items.size()];
		items.copyInto(result);
		return result;
	}
}
