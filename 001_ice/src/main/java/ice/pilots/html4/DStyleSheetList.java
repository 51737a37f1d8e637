/*
 * Keeps the ordered list of style sheets in a growable array, with script access by index and by
 * sheet id. Sheets are appended at the end, removed by identity with the later ones shifted down,
 * and cleared all at once.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class DStyleSheetList extends DynamicList implements StyleSheetList
{
    private DStyleSheet[] sheets;
    private int capacity = 8;
    private int size = 0;

    DStyleSheetList() {
	sheets = new DStyleSheet[capacity];
    }

    void clear() {
	for (int i=0; i< size; i++) {
	    sheets[i] = null;
	}
	size = 0;
    }

    void addStyleSheet(DStyleSheet s) {
	// A full array is doubled, so starting from 8 the capacity grows to 16, 32 and so on.
	if (size == capacity) {
	    capacity = capacity * 2;
	    DStyleSheet[] temp = new DStyleSheet[capacity];
	    System.arraycopy(sheets, 0, temp, 0, size);
	    sheets = temp;
	}
	sheets[size++] = s;
    }

    void removeStyleSheet(DStyleSheet s) {
	// Find element s and heal the gap. 
	int i;
	// Matches by reference, not equals; a sheet not in the list leaves it unchanged.
	for (i=0; i<size && sheets[i] != s; i++);
	if (i < size) {
	    for (; i<size-1; i++) {
	        sheets[i] = sheets[i+1];
	    }
	    // The last slot is cleared after the shift so the array keeps no reference beyond size.
	    sheets[i] = null;
	    size--;
	}
    }

    public int getLength() {
	return size;
    }

    public StyleSheet item(int i) {
	if (i < 0 || i >= size) {
	    return null;
	}
	return sheets[i];
    }

    protected Object script_item(int i, DynEnv e) {
	return item(i);
    }

    protected Object script_namedItem(String name, DynEnv e) {
	if (name == null) {
	    return null;
        }
        // Returns the first sheet whose id, taken from its owner element's id attribute, equals
        // the name.
        for (int i = 0; i < getLength(); ++i) {
          DStyleSheet styleSheet = sheets[i];
          if (styleSheet != null) {
            if (name.equals(styleSheet.getId())) {
		return styleSheet;
	    }
	  }
        }
        return null;
    }

}
