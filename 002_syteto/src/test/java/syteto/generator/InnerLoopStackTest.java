/*
 * Drives InnerLoopStack over seven recorded steps on three pages, with a loop over pages one and
 * two around a loop over page two alone. Loops are pushed with their start page number,
 * hasNextEndLoop is asked per step, and each true answer lets getNextEndInnerLoop pop the
 * innermost loop.
 */
package syteto.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.webadmininterface.DisplayListCache;

public class InnerLoopStackTest {

	private static ProxyDataRecord request(boolean withResponse) {
		ProxyDataRecord record = new ProxyDataRecord(new HttpRequest());
		if (withResponse)
			record.setHttpResponse(new HttpResponse());
		return record;
	}

	@Test
	public void nestedLoopsGetOwnNamesTabsAndEnds() {
		ProxyDataRecord pb1 = new ProxyDataRecord(new HttpPageBreak("one", 0, null, 0));
		ProxyDataRecord r1 = request(true);
		ProxyDataRecord pb2 = new ProxyDataRecord(new HttpPageBreak("two", 0, null, 0));
		ProxyDataRecord r2 = request(true);
		// not written by the generator (no response), so the loops end with r2
		ProxyDataRecord r3 = request(false);
		ProxyDataRecord pb3 = new ProxyDataRecord(new HttpPageBreak("three", 0, null, 0));
		ProxyDataRecord r4 = request(true);
		ProxyDataRecord[] records = {pb1, r1, pb2, r2, r3, pb3, r4};
		DisplayListCache cache = new DisplayListCache();
		for (int i = 0; i < records.length; i++)
			cache.add(records[i], i, i);

		// The outer loop runs from page break one to page break two, the inner one covers page two
		// alone, so both close after r2, the last written step of page two.
		PageBreakActionInnerLoop outer = new PageBreakActionInnerLoop("outer", pb1.getId(), pb2.getId(), 3, 1);
		PageBreakActionInnerLoop inner = new PageBreakActionInnerLoop("inner", pb2.getId(), pb2.getId(), 2, 1);
		// a loop that is not run skips the steps of its pages: pb1, r1, pb2 and r2
		assertEquals(4, InnerLoopStack.getInnerLoopEndThreadStepOffset(cache, pb1.getId(), outer));
		// Worked count: from pb2 the inner loop's page holds pb2, r2 and r3, but r3 has no
		// response, so the offset is 2; from pb1 the outer loop adds pb1 and r1, giving 4.
		assertEquals(2, InnerLoopStack.getInnerLoopEndThreadStepOffset(cache, pb2.getId(), inner));

		InnerLoopStack stack = new InnerLoopStack(cache);
		assertEquals("", stack.getTabs());
		assertEquals("innerLoopThreadStep1", stack.getNextThreadStepSaveVarName());
		stack.push(outer, 1);
		assertEquals("\t", stack.getTabs());
		assertFalse(stack.hasNextEndLoop(pb1, 1));
		assertFalse(stack.hasNextEndLoop(r1, 1));

		// Names asked for before a push belong to the loop pushed next, here the inner one, so
		// they come back unchanged when that loop ends.
		String iterationVar = stack.getNextLoopIterationVarName();
		String startTimeVar = stack.getNextLoopStartTimeVarName();
		stack.push(inner, 2);
		assertEquals("\t\t", stack.getTabs());
		assertFalse(stack.hasNextEndLoop(pb2, 2));

		assertTrue(stack.hasNextEndLoop(r2, 2));
		assertSame(inner, stack.getNextEndInnerLoop());
		assertEquals("\t", stack.getTabs());
		assertEquals(iterationVar, stack.getNextEndIterationVar());
		assertEquals(startTimeVar, stack.getNextEndStartTimeVar());
		assertEquals("innerLoopIteration2", iterationVar);
		// A second true answer for the same step closes the outer loop too, so a caller has to
		// keep asking until the answer is false.
		assertTrue(stack.hasNextEndLoop(r2, 2));
		assertSame(outer, stack.getNextEndInnerLoop());
		assertEquals("innerLoopIteration1", stack.getNextEndIterationVar());
		assertEquals("", stack.getTabs());
		assertFalse(stack.hasNextEndLoop(r4, 3));
		// a later loop does not reuse the names of an ended one
		assertEquals("innerLoopThreadStep3", stack.getNextThreadStepSaveVarName());

		// One statistic item per pushed loop, in push order; the outer loop's end page is 2
		// because it was closed at r2.
		InnerLoopStackStatisticItem[] items = stack.getStatistic().getStatistic();
		assertEquals(2, items.length);
		assertSame(outer, items[0].getInnerLoop());
		assertEquals(1, items[0].getStartPageNumber());
		assertEquals(2, items[0].getEndPageNumber());
		assertEquals(2, items[1].getStartPageNumber());
		assertEquals(2, items[1].getEndPageNumber());
	}
}
