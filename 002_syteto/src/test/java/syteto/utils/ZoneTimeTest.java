package syteto.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class ZoneTimeTest {

	@Test
	public void formatsADateInANamedTimeZone() {
		Date d = new Date(927384766234L); // 22 May 1999 14:52:46.234 GMT
		assertEquals("22 May 1999 14:52:46.234", ZoneTime.dateToShortString(d, "GMT", true, true));
		assertEquals("22 May 1999 10:52", ZoneTime.dateToShortString(d, "America/New_York", false, false));
	}
}
