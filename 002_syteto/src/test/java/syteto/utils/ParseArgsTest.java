/*
 * Checks that an option with no value, or one absent from the arguments, gives null, and that
 * option matching is case-sensitive unless the ignore-case variant is used.
 */
package syteto.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParseArgsTest {

	private static final String[] ARGS = { "-Remote", "-port", "7990", "-tz" };

	@Test
	public void missingValueAndAbsentOption() {
		// "-tz" is the last argument: present, but without a value
		assertNull(ParseArgs.getString(ARGS, "-tz"));
		assertNull(ParseArgs.getInteger(ARGS, "-tz"));
		assertNull(ParseArgs.getString(ARGS, "-bind"));
		// "-Remote" in ARGS differs in case, so only the ignore-case lookup finds it.
		assertFalse(ParseArgs.hasOption(ARGS, "-remote"));
		assertTrue(ParseArgs.hasIgnoreCaseOption(ARGS, "-remote"));
	}
}
