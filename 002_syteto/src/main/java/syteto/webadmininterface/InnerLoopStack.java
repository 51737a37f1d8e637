package syteto.webadmininterface;

import syteto.appserver.ServerImageColor;
import syteto.proxysniffer.PageBreakActionInnerLoop;

import java.util.Vector;

/**
 * The inner loops open at the current position of the recorded session list. A loop is pushed at
 * its first page break and removed when the end of its last page is marked. Each open loop has a
 * colour by its nesting level; the list draws one bar per open loop on the background colour of
 * the user.
 */
public class InnerLoopStack
{
	/**
	 * The colour goes by nesting level and wraps around: level 5 (the sixth loop) gets blue again.
	 */
	private static final ServerImageColor[] LOOP_COLORS = {
		ServerImageColor.blue(), ServerImageColor.red(), ServerImageColor.forestgreen(), ServerImageColor.orange(), ServerImageColor.violett() };

	private String userBgColor;
	private Vector loops = new Vector();       // PageBreakActionInnerLoop, outermost first

	/**
	 * @param userBgColor the background colour of the pages, six hex digits
	 */
	public InnerLoopStack(String userBgColor)
	{
		this.userBgColor = userBgColor;
	}

	public void pushInnerLoopAction(PageBreakActionInnerLoop innerLoop)
	{
		// Loops must be pushed in nesting order, so the index of a loop is its level.
		loops.addElement(innerLoop);
	}

	/**
	 * Marks the end of the page of the given page break: the loops that end with this page are
	 * closed.
	 */
	public void markPosition(long pageBreakDataRecordId)
	{
		// Walks backwards so removing an element does not skip the next one. Every loop ending at
		// this page break is closed, not just the innermost.
		for (int i = loops.size() - 1; i >= 0; i--) {
			if (((PageBreakActionInnerLoop) loops.elementAt(i)).getEndPageBreakId() == pageBreakDataRecordId)
				loops.removeElementAt(i);
		}
	}

	/**
	 * @return one colour per open loop, outermost first
	 */
	public ServerImageColor[] getColorList()
	{
		ServerImageColor[] colors = new ServerImageColor[loops.size()];
		for (int i = 0; i < colors.length; i++)
			colors[i] = LOOP_COLORS[i % LOOP_COLORS.length];
		return colors;
	}

	public String getUserBgColor()
	{
		return userBgColor;
	}
}
