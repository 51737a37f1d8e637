/*
 * Counts how many times each path fragment string has been added and reports the highest count,
 * which measures repetition among the added fragments. The counts are written to and read from a
 * data stream as fragment-count pairs.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

// this class helps to detect endless loops
class HtmlPageScannerPathFragmentMap extends HashMap{ // <String,Integer>

    protected HtmlPageScannerPathFragmentMap() {
    }

    /**
     * Each call raises the fragment's count by one, starting at 1, and replaces the stored
     * Integer. Example: adding "a", "b", "a" leaves a at 2 and b at 1.
     */
    protected void add(String fragment) {
        // get counter
        Object objPathInfo = get(fragment);
        if (objPathInfo == null) {
            // first value is '1'
            put(fragment, new Integer(1));
        } else {
            // increase counter
            Integer intPathInfo = (Integer) objPathInfo;
            put(fragment, new Integer(intPathInfo.intValue() + 1));
        }
    }

    /**
     * Returns the largest count, or 0 for an empty map. For the example above it returns 2, and a
     * result of 1 means no fragment was added twice.
     */
    protected int getDuplicatedFragments() {
        int intHighestDuplicatedCount = 0;
        Object[] objDuplicatedCountArr = values().toArray();
        for (int i = 0; i < objDuplicatedCountArr.length; i++) {
            Integer intDuplicatedCount = (Integer) objDuplicatedCountArr[i];
            if (intDuplicatedCount.intValue() > intHighestDuplicatedCount)
                intHighestDuplicatedCount = intDuplicatedCount.intValue();
        }
        return intHighestDuplicatedCount;
    }

    /**
     * Writes the revision string and the entry count, then each fragment followed by its count;
     * readObject reads them back in the same order.
     */
    public void writeObject(DataOutputStream outStream) throws IOException {
        ObjectTransfer.writeObjectString(outStream, "V4.1-C");
        outStream.writeInt(size());
        Iterator iter = keySet().iterator();
        while (iter.hasNext()) {
            String element = (String) iter.next();
            Integer value = (Integer) get(element);
            ObjectTransfer.writeObjectString(outStream, element);
            outStream.writeInt(value.intValue());
        }
    }

    public void readObject(DataInputStream inStream) throws IOException {
        // format revision, not evaluated
        ObjectTransfer.readObjectString(inStream);
        int mapSize = inStream.readInt();
        for (int i = 0; i < mapSize; i++) {
            String element =  ObjectTransfer.readObjectString(inStream);
            Integer value = new Integer(inStream.readInt());
            put(element, value);
        }
    }
}
