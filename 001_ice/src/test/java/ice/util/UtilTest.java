/*
 * Tests several utilities in the ice.util package. JavaVersion parsing and its two comparators are
 * checked against the running VM and against fixed strings, and ParseDate against the four
 * accepted HTTP date forms. Defs reflection and property lookups must return null or the default
 * instead of throwing. AWTMouseWheelListener must clamp the scrollbar value, and MemoryManager
 * must refuse impossible sizes. The property test removes its system property in a finally block
 * so no later test sees it.
 */
package ice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.util.awt.jdk14.AWTMouseWheelListener;
import ice.util.memory.MemoryManager;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.util.Date;

import org.junit.Test;

public class UtilTest {

	@Test
	public void javaVersionOfTheRunningVmAndItsComparators() {
		JavaVersion vm = JavaVersion.getVMVersion();
		int[] parts = vm.getParts();
		assertTrue(parts.length >= 3);
		// The first part is the feature release, for example 17, not a leading 1, so every modern
		// VM counts as 1.2 or greater and 1.5 or greater.
		assertEquals(Runtime.version().feature(), parts[0]);
		assertTrue(JavaVersion.isV12orGreater() && JavaVersion.isV15orGreater());

		// The number after the underscore becomes a fourth part: "1.4.2_05" gives 1, 4, 2, 5.
		JavaVersion v142 = JavaVersion.getVersion("1.4.2_05");
		assertEquals(5, v142.getParts()[3]);
		MajorMinorVersionComparator majorMinor = new MajorMinorVersionComparator();
		MajorMinorReleaseVersionComparator release = new MajorMinorReleaseVersionComparator();
		// The major/minor comparator looks only at the first two parts, so 1.4.2_05 equals 1.4.
		assertEquals(0, majorMinor.compare(v142, JavaVersion.getVersion("1.4")));
		// The release comparator also weighs the third part, so 1.4.2_05 is above 1.4, but it
		// ignores the fourth, so it equals 1.4.2.
		assertTrue(release.compare(v142, JavaVersion.getVersion("1.4")) > 0);
		assertEquals(0, release.compare(v142, JavaVersion.getVersion("1.4.2")));
		assertTrue(majorMinor.compare(vm, JavaVersion.getVersion("1.5")) > 0);
		try {
			// A part that is not a number is reported as a NumberFormatException, not skipped.
			JavaVersion.getVersion("1.x");
			fail("bad version accepted");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void parseDateReadsTheFourHttpFormsAndRejectsGarbage() {
		Date expected = new Date(784111777000L); // Sun, 06 Nov 1994 08:49:37 GMT
		// The same instant is written in the RFC 1123 form, the RFC 850 form with a two-digit
		// year, the asctime form with a space-padded day, and a dashed form with a four-digit
		// year.
		assertEquals(expected, ParseDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT"));
		assertEquals(expected, ParseDate.parseDate("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(expected, ParseDate.parseDate("Sun Nov  6 08:49:37 1994"));
		assertEquals(expected, ParseDate.parseDate("Sun, 06-Nov-1994 08:49:37 GMT"));
		assertNull(ParseDate.parseDate("next Tuesday"));
		// Trailing text rejects the whole string; a valid date at the start is not enough.
		assertNull(ParseDate.parseDate("Sun, 06 Nov 1994 08:49:37 GMT trailing"));
	}

	@Test
	public void defsReflectionAndPropertiesFailSoft() {
		// An unknown class or method gives null instead of an exception, while an existing method
		// is found by class name.
		assertNull(Defs.getMethod("no.such.Clazz", "run", null));
		assertNull(Defs.getMethod(String.class, "noSuchMethod", null));
		assertNotNull(Defs.getMethod("java.lang.String", "length", null));
		assertNull(Defs.newClassInstance("no.such.Clazz"));
		// "12x" is not an integer, so the lookup falls back to the default 7.
		System.setProperty("ice.test.int", "12x");
		try {
			assertEquals(7, Defs.sysPropertyInt("ice.test.int", 7));
		} finally {
			System.clearProperty("ice.test.int");
		}
	}

	@Test
	public void wheelScrollNearTheEndReportsTheClampedValue() {
		// With value 85, visible amount 10 and maximum 100, the highest reachable value is 100 -
		// 10 = 90.
		Scrollbar bar = new Scrollbar(Scrollbar.VERTICAL, 85, 10, 0, 100);
		final int[] reported = { -1 };
		bar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) { reported[0] = e.getValue(); }
		});
		AWTMouseWheelListener wheel = new AWTMouseWheelListener(bar, null);
		// One block down from 85, with the AWT default block increment of 10, would be 95; it is
		// clamped to 90, and the listener must receive 90, not 95.
		wheel.mouseWheelMoved(new MouseWheelEvent(bar, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
				MouseWheelEvent.WHEEL_BLOCK_SCROLL, 1, 1));
		assertEquals(90, bar.getValue());
		assertEquals(90, reported[0]);

		// Three units up from 2, with a unit increment of 1, would be -1; the listener must
		// receive the clamped minimum 0.
		bar.setValue(2);
		wheel.mouseWheelMoved(new MouseWheelEvent(bar, MouseWheelEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
		assertEquals(0, reported[0]);
	}

	@Test
	public void memoryManagerRefusesImpossibleAllocations() {
		MemoryManager mm = MemoryManager.getInstance();
		// Integer.MAX_VALUE and a negative size are refused, while a small 1024 is allowed.
		assertFalse(mm.canAllocate(Integer.MAX_VALUE));
		assertFalse(mm.canAllocate(-1));
		assertTrue(mm.canAllocate(1024));
	}
}
