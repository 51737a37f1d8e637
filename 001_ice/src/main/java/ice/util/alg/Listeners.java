/*
 * Keeps a listener set in one Object field: null for none, the listener itself for one, or an
 * Object[] of two or more. add and remove return the new field value and build a new array on each
 * change instead of editing the old one. Listeners equal to one already present are not added
 * again.
 */
package ice.util.alg;

import ice.debug.Debug;

public class Listeners {
	public static Object add(Object v, Object l) {
		if (l == null) Debug.bug();
		if (l instanceof Object[]) Debug.bug();
		if (v == null)
			v = l;
		else {
			if (!(v instanceof Object[])) {
				if (!v.equals(l)) {
					Object[] a = new Object[2];
					a[0] = v;
					a[1] = l;
					v = a;
				}
			} else {
				Object[] a = (Object[])v;
				int count = a.length;
				if (count < 2) Debug.bug();
				if (indexOf(a, l) < 0) {
					Object[] newa = new Object[count+1];
					for (int i=0; i != count; i++)
						newa[i] = a[i];
					newa[count] = l;
					v = newa;
				}
			}
		}
		return v;
	}
	public static Object remove(Object v, Object l) {
		if (l == null) Debug.bug();
		if (l instanceof Object[]) Debug.bug();
		if (v != null) {
			if (!(v instanceof Object[])) {
				if (v.equals(l))
					v = null;
			} else {
				Object[] a = (Object[])v;
				int count = a.length;
				if (count < 2) Debug.bug();
				int i = indexOf(a, l);
				// With two elements, ~i & 1 yields the other index: i=0 gives 1, i=1 gives 0.
				if (i >= 0)
					if (count == 2)
						// the remaining single listener replaces the array
						v = a[~i & 1];
					else {
						Object[] newa = new Object[count-1];
						for (int j=0; j != i; j++)
							newa[j] = a[j];
						for (int j=i; j != count-1; j++)
							newa[j] = a[j+1];
						v = newa;
					}
			}
		}
		return v;
	}
	/**
	 * An index equal to the count yields null, so callers can loop until null; a single listener
	 * yields null at index 1.
	 */
	public static Object get(Object v, int index) {
		if (v == null) Debug.bug();
		if (index == 0 && !(v instanceof Object[])) return v;
		else if (index == 1 && !(v instanceof Object[])) return null;
		Object[] a = (Object[])v;
		int count = a.length;
		if (count < 2) Debug.bug();
		if (index > count) Debug.bug();
		return (index != count) ? a[index] : null;
	}
	private static int indexOf(Object[] a, Object v) {
		for (int i=a.length; i != 0; ) {
			if (a[--i].equals(v)) return i;
		}
		return -1;
	}
}
