/*
 * Stores hyperlink elements under ids that this map hands out in increasing order, and builds a
 * list with one element per absolute URL, sorted by id. The id counter is written and read along
 * with the elements, so ids keep climbing after a reload. Keys are Integer ids and values are
 * HtmlPageScannerHyperlinkElement objects.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class HtmlPageScannerHyperlinkElementMap extends HashMap{ // <Integer,HtmlPageScannerHyperlinkElement>
    // "next new id" counter
    private int hyperlinkElementIdCounter = 0;

    public HtmlPageScannerHyperlinkElementMap() {
    }

    /**
     * Overwrites any id the element already had. The exception fires only if the new id is already
     * a key, for example after readObject loaded elements whose ids exceed the stored counter.
     */
    public void putHyperlinkElement(HtmlPageScannerHyperlinkElement hyperlinkElement) {
        // assign the next element id
        hyperlinkElement.setElementId(++hyperlinkElementIdCounter);
        Object preObj = put(new Integer(hyperlinkElement.getElementId()), hyperlinkElement);
        if (preObj != null)
            throw new RuntimeException("*** internal error: duplicated element id ***");
    }

    /**
     * Merges by absolute URL: for each URL, only the element visited last in HashMap order
     * survives, which need not be the one with the lowest id. Example: ids 1, 2 and 3 with URLs A,
     * B and A give two elements, B with id 2 and A with id 1 or 3, sorted by id.
     */
    public HtmlPageScannerHyperlinkElement[] getMergedElements() {
        // get only unique URLs (remove duplicates)
        HashMap urls = new HashMap();
        Object[] hlElements = values().toArray();
        for (int i = 0; i < hlElements.length; i++) {
            HtmlPageScannerHyperlinkElement hyperlinkElement = (HtmlPageScannerHyperlinkElement) hlElements[i];
            String absoluteUrl = hyperlinkElement.getAbsoluteUrl();
            // merge
            urls.put(absoluteUrl, hyperlinkElement);
        }
        // get merged element array
        Object[] mergedElementsIds = urls.values().toArray();
        HtmlPageScannerHyperlinkElement[] mergedElements = new HtmlPageScannerHyperlinkElement[mergedElementsIds.length];
        for (int i = 0; i < mergedElementsIds.length; i++) {
            mergedElements[i] = (HtmlPageScannerHyperlinkElement) mergedElementsIds[i];
        }
        sortByElementId(mergedElements);
        return mergedElements;
    }

    /**
     * Sorts in place by ascending id; the explicit comparisons cannot overflow, as subtracting two
     * ids could.
     */
    private static void sortByElementId(HtmlPageScannerHyperlinkElement[] collection) {
        Arrays.sort(collection, new Comparator() {
            public int compare(Object o1, Object o2) {
                HtmlPageScannerHyperlinkElement h1 = (HtmlPageScannerHyperlinkElement) o1;
                HtmlPageScannerHyperlinkElement h2 = (HtmlPageScannerHyperlinkElement) o2;
                if (h1.getElementId() > h2.getElementId()) {
                    return 1;
                } else if (h1.getElementId() < h2.getElementId()) {
                    return -1;
                } else
                    return 0;
            };
        });
    }

    /**
     * Writes the counter before the count and the elements, which follow in HashMap value order;
     * each element writes its own revision string and fields.
     */
    public void writeObject(DataOutputStream outStream) throws IOException {
        ObjectTransfer.writeObjectString(outStream, "V4.1-C");
        outStream.writeInt(hyperlinkElementIdCounter);
        Object[] hyperlinkElements = values().toArray();
        outStream.writeInt(hyperlinkElements.length);
        for (int i = 0; i < hyperlinkElements.length; i++) {
            HtmlPageScannerHyperlinkElement hyperlinkElement = ((HtmlPageScannerHyperlinkElement) hyperlinkElements[i]);
            hyperlinkElement.writeObject(outStream);
        }
    }

    /**
     * Restores the counter first, then adds the elements under their stored ids, on top of any
     * entries already present.
     */
    public void readObject(DataInputStream inStream) throws IOException {
        // format revision, not evaluated
        ObjectTransfer.readObjectString(inStream);
        hyperlinkElementIdCounter = inStream.readInt();
        int mapSize = inStream.readInt();
        for (int i = 0; i < mapSize; i++) {
            HtmlPageScannerHyperlinkElement hyperlinkElement = new HtmlPageScannerHyperlinkElement();
            hyperlinkElement.readObject(inStream);
            put(new Integer(hyperlinkElement.getElementId()), hyperlinkElement);
        }
    }
}
