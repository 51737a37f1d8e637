/*
 * Tests HashArray with interchangeable key comparators, its separation of primitive int keys from
 * Integer keys, and cloning an empty map. It also tests Bidi, whose createBidi picks the handling
 * from a charset id: the logical Hebrew charset reverses right-to-left runs, and the visual
 * charsets keep the stored order. A Bidi built over a range of a larger array must give the same
 * text as the same characters alone.
 */
package ice.util.alg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ice.util.Defs;
import ice.util.encoding.CharIO;

import org.junit.Test;

public class AlgTest {

	@Test
	public void hashArrayWithIdentityComparatorSeparatesEqualKeys() {
		// Without synchronization the map has no lock object.
		HashArray map = new HashArray(Defs.NO_SYNCHRONIZATION);
		assertNull(map.synchronizationLock());
		map.setComparator(SysComparator.instance);
		// Two distinct String objects with equal content, so only a comparator that compares
		// identity keeps them apart.
		String k1 = new String("key"), k2 = new String("key");
		map.put(k1, "one");
		map.put(k2, "two");
		assertEquals(2, map.size());
		assertEquals("one", map.get(k1));
		assertEquals("two", map.get(k2));
		assertNull(map.get("other"));
	}

	@Test
	public void hashArrayWithAsciiCaseComparatorMatchesHeaderNames() {
		HashArray map = new HashArray();
		map.setComparator(IgnoreAsciiCaseComparator.instance);
		map.put("Content-Type", "text/html");
		assertEquals("text/html", map.get("content-TYPE"));
		// A key that differs only in case replaces the stored value, so the size stays 1.
		map.put("CONTENT-TYPE", "text/plain");
		assertEquals(1, map.size());
		assertEquals("text/plain", map.get("Content-Type"));
		// A prefix of a stored key is no match.
		assertNull(map.get("Content-Typ"));
		// Only ASCII letters fold: the Kelvin sign, which String.equalsIgnoreCase takes for "k",
		// is no match.
		map.put("k", "ascii");
		assertFalse(map.has("\u212a"));
	}

	@Test
	public void bidiOfARangeEqualsBidiOfTheSameTextAlone() {
		// Only the range from index 1 to 3 is used, so the leading "x" must not change the result.
		int logical = CharIO.getCharsetId("windows-1255");
		String alone = Bidi.createBidi(logical, "a\u05d0".toCharArray(), 0, 2).getString();
		assertEquals(alone, Bidi.createBidi(logical, "xa\u05d0".toCharArray(), 1, 3).getString());
		// The default charset leaves the range as written.
		assertEquals("a\u05d0", Bidi.createBidi(CharIO.CHARSET_DEFAULT, "xa\u05d0".toCharArray(), 1, 3).getString());
	}

	@Test
	public void hashArrayKeepsAnIntKeyApartFromAnObjectKeyOfTheSameHash() {
		HashArray map = new HashArray();
		// An Integer key and the int 7 hash alike but are two separate entries, and each is found
		// only by its own kind of key.
		map.put(new Integer(7), "object");
		map.put(7, "int");
		assertEquals(2, map.size());
		assertEquals("object", map.get(new Integer(7)));
		assertEquals("int", map.get(7));
	}

	@Test
	public void emptyHashArrayClones() {
		// A clone of an empty map must still accept and return new entries.
		HashArray copy = (HashArray) new HashArray().clone();
		assertTrue(copy.isEmpty());
		copy.put("k", "v");
		assertEquals("v", copy.get("k"));
	}

	@Test
	public void bidiReordersWindows1255AndKeepsVisualText() {
		char[] hebrew = "\u05d0\u05d1\u05d2".toCharArray();
		int logical = CharIO.getCharsetId("windows-1255");
		// In the logical charset the three Hebrew letters come back reversed.
		assertEquals("\u05d2\u05d1\u05d0", Bidi.createBidi(logical, hebrew, 0, 3).getString());
		char[] text = "x\u05d2\u05d1\u05d0 y".toCharArray();
		int visual = CharIO.getCharsetId("visual");
		// Visual text is returned in stored order; range 1 to 4 picks the three letters between
		// "x" and the space.
		assertEquals("\u05d2\u05d1\u05d0", Bidi.createBidi(visual, text, 1, 4).getString());
		// iso-8859-8 counts as a visual charset as well.
		assertTrue(Bidi.createBidi(CharIO.getCharsetId("iso-8859-8"), text, 1, 4) instanceof Bidi_VISUAL);
	}
}
