/*
 * Stores a node's event listeners in a flat Object array of triples (listener, interned type,
 * capture flag) and dispatches events to them. add and remove never change an array in place; they
 * return a new array or null, which the caller must store. Type matching uses reference equality,
 * which works because types are interned first.
 */
package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

class DNodeListeners
{
    private static int findListener(Object[] array, String type,
				    boolean capture, EventListener listener)
    {
	// Triples are scanned from last to first. A non-null array always has a length that is a
	// positive multiple of 3, because removing the last triple yields null.
	if (array != null) {
	    int index = array.length;
	    do {
		index -= 3;
		if (array[index + 1] == type) {
		    // The flag slot holds Boolean.TRUE for capture and null otherwise. The XOR is
		    // therefore true exactly when the phase matches: capture with a set flag, or
		    // non-capture with null.
		    if (capture ^(array[index + 2] == null)) {
			Object registeredListener = array[index];
			if (listener == registeredListener
			    || listener.equals(registeredListener)) {
			    return index;
			}
		    }
		}
	    } while (index != 0);
	}
	return -1;
    }

    static Object[] addEventListener(Object[] array, String type,
				     boolean capture, EventListener listener)
    {
	if (type != null) {
	    type = DOMEvent.internType(type);
	    // A type that internType rejects leaves the array unchanged.
	    if (type == null) {
		return array;
	    }
	}

	int index = findListener(array, type, capture, listener);
	// A listener already registered with the same type and phase is not added a second time.
	if (index < 0) {
	    int oldlen;
	    if (array == null) {
		oldlen = 0;
		array = new Object[3];
	    }
	    else {
		oldlen = array.length;
		Object[] tmp = new Object[oldlen + 3];
		System.arraycopy(array, 0, tmp, 0, oldlen);
		array = tmp;
	    }
	    array[oldlen] = listener;
	    array[oldlen + 1] = type;
	    if (capture) {
		array[oldlen + 2] = Boolean.TRUE;
	    }
	}

	return array;
    }

    static Object[] removeEventListener(Object[] array, String type,
					boolean capture, EventListener listener)
    {
	if (type != null) {
	    type = DOMEvent.internType(type);
	    if (type == null) {
		return array;
	    }
	}
	int index = findListener(array, type, capture, listener);
	if (index >= 0) {
	    int oldlen = array.length;
	    if (oldlen == 3) {
		array = null;
	    }
	    else {
		Object[] tmp = new Object[oldlen - 3];
		System.arraycopy(array, 0, tmp, 0, index);
		System.arraycopy(array, index + 3, tmp, index,
				 oldlen - 3 - index);
		array = tmp;
	    }
	}

	return array;
    }

    static void handleEvent(Object[] array, DOMEvent evt, boolean capturePhase)
    {
	if (array != null) {
	    String type = evt.getType();
	    for (int i = 0, len = array.length; i != len; i += 3) {
		Object id = array[i + 1];
		// A null type slot matches every event type.
		if (id == null || id == type) {
		    if (capturePhase ^(array[i + 2] == null)) {
			((EventListener) array[i]).handleEvent(evt);
		    }
		}
	    }
	}
    }

}
