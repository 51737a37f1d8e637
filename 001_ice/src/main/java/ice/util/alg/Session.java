/*
 * Stores per-session values so the first value put for a key wins, and disposeResources empties
 * the table once and disposes every ResourceOwner value. After disposal initEntry returns the
 * given value without storing it.
 */
package ice.util.alg;

import java.util.Enumeration;
import java.util.Hashtable;

public class Session implements ResourceOwner {
	private final Hashtable table = new Hashtable();
	private volatile boolean clear;
	public Object getEntry(Object key) { return table.get(key); }
	public Object initEntry(Object key, Object value) {
		if (value == null) throw new IllegalArgumentException();
		synchronized (table) {
			if (clear) return value;
			Object object = table.get(key);
			if (object == null) {
				table.put(key, value);
				object = value;
			}
			return object;
		}
	}
	public void disposeResources() {
		Object[] values;
		int count;
		synchronized (table) {
			count = table.size();
			values = new Object[count];
			Enumeration en = table.elements();
			for (int i=0; i != count; i++) {
				values[i] = en.nextElement();
			}
			table.clear();
			clear = true;
		}
		// Disposal runs on the snapshot after the lock is released, so those calls hold no lock on
		// the table.
		for (int i=0; i != count; i++)
			if (values[i] instanceof ResourceOwner)
				((ResourceOwner)values[i]).disposeResources();
	}
	public boolean wasDisposed() { return clear; }
}
