/*
 * Checks that InnerLoopStack holds one colour per open inner loop, gives nested loops different
 * colours and drops each loop when a marked position reaches its end.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import syteto.proxysniffer.PageBreakActionInnerLoop;

import org.junit.Test;

public class InnerLoopStackTest
{
	@Test
	public void loopsCloseAtTheEndOfTheirLastPage()
	{
		InnerLoopStack stack = new InnerLoopStack("C0C0C0");
		assertEquals(0, stack.getColorList().length);
		stack.pushInnerLoopAction(new PageBreakActionInnerLoop("outer", 10, 50, 3, 1));
		stack.markPosition(10);
		assertEquals(1, stack.getColorList().length);
		stack.pushInnerLoopAction(new PageBreakActionInnerLoop("inner", 20, 30, 2, 1));
		// Pushing the nested loop adds a second colour, which must differ from the outer loop's.
		assertEquals(2, stack.getColorList().length);
		assertFalse(stack.getColorList()[0].getAwtColor().equals(stack.getColorList()[1].getAwtColor()));
		// The marks 30 and 50 equal the third constructor argument of the inner and the outer
		// loop, closing them in that order.
		stack.markPosition(30);
		assertEquals(1, stack.getColorList().length);
		stack.markPosition(50);
		assertEquals(0, stack.getColorList().length);
	}
}
