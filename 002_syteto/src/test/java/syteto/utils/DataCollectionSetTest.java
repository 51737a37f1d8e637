/*
 * Writes a set with one sequence through writeObject, reads it back with readObject, and checks
 * that float values and text fragments come back separately and in order.
 */
package syteto.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataCollectionSetTest {

	@Test
	public void writesAndReadsFloatAndTextItems() throws IOException {
		DataCollectionSet set = new DataCollectionSet();
		// The returned id addresses this sequence in every later add and get.
		int id = set.addDataCollectionSequence("CPU", "host1", "%", null);
		set.addFloatValue(id, 1000L, 12.5f);
		// The text fragment at 2000 sits between the two floats but shows up only among the text
		// items, so there are 2 floats and 1 text.
		set.addTextFragment(id, 2000L, "peak");
		set.addFloatValue(id, 3000L, 80.25f);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		set.writeObject(new DataOutputStream(bos));
		DataCollectionSet read = new DataCollectionSet();
		read.readObject(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));

		DataCollectionFloatItem[] floats = read.getFloatItems(id);
		assertEquals(2, floats.length);
		assertEquals(1000L, floats[0].getTimeStamp());
		// A delta of 0 works because 12.5 and 80.25 are exact in binary floating point.
		assertEquals(12.5f, floats[0].getFloatValue(), 0.0f);
		assertEquals(80.25f, floats[1].getFloatValue(), 0.0f);
		DataCollectionTextItem[] texts = read.getTextItems(id);
		assertEquals(1, texts.length);
		assertEquals("peak", texts[0].getTextFragment());
		// 3000 comes from the last float value, the latest time stamp of either kind.
		assertEquals(3000L, read.getLastTimeStamp(id));
	}
}
