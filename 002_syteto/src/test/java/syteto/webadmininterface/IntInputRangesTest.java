/*
 * Checks that IntInputRanges accepts comma-separated numbers and from-to ranges within given
 * bounds, and rejects reversed, non-numeric, out-of-bounds and empty input.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntInputRangesTest
{
	@Test
	public void validRangesSelectTheirNumbers()
	{
		IntInputRanges r = new IntInputRanges("1-3,5", 1, 10);
		assertTrue(r.isValid());
		assertTrue(r.inRange(1));
		assertTrue(r.inRange(3));
		assertFalse(r.inRange(4));
		assertTrue(r.inRange(5));
		assertFalse(r.inRange(6));
	}

	@Test
	public void invalidInputs()
	{
		assertFalse(new IntInputRanges("4-2", 1, 10).isValid());
		assertFalse(new IntInputRanges("x", 1, 10).isValid());
		assertFalse(new IntInputRanges("1-11", 1, 10).isValid());
		assertFalse(new IntInputRanges("0", 1, 10).isValid());
		assertFalse(new IntInputRanges("", 1, 10).isValid());
		// With an upper bound of 0 below the lower bound 1, even 1-5 lies out of bounds.
		assertFalse(new IntInputRanges("1-5", 1, 0).isValid());
	}
}
