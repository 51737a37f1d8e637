/*
 * Formats dates in named time zones, with or without seconds and milliseconds depending on the two
 * boolean flags.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ZoneTimeTest {

	@Test
	public void formatsADateInANamedTimeZone() {
		Date d = new Date(927384766234L); // 22 May 1999 14:52:46.234 GMT
		assertEquals("22 May 1999 14:52:46.234", ZoneTime.dateToShortString(d, "GMT", true, true));
		// In May, America/New_York is four hours behind GMT, so 14:52 becomes 10:52; with both
		// flags false, seconds and milliseconds are left out.
		assertEquals("22 May 1999 10:52", ZoneTime.dateToShortString(d, "America/New_York", false, false));
	}

	@Test
	public void azoresAndTeheranAreFormattedWithTheirOffsets() {
		Date d = new Date(916401600000L); // 15 Jan 1999 12:00 GMT
		// The expected values put "CAT" one hour behind GMT and "MET" three and a half hours
		// ahead.
		assertEquals("15 Jan 1999 11:00", ZoneTime.dateToShortString(d, "CAT", false, false));
		assertEquals("15 Jan 1999 15:30", ZoneTime.dateToShortString(d, "MET", false, false));
	}
}
