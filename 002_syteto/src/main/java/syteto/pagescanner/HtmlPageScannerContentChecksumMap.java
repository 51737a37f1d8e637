package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.MD5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * The MD5 checksums of the contents the page scanner received, each with the URL that first had
 * it, so that a page whose content was already scanned under another URL is not parsed again and
 * is shown as a doublet.
 */
public class HtmlPageScannerContentChecksumMap {

    /** checksum string (MD5.toString) -> element, and the elements in the order of their first URL */
    private HashMap map = new HashMap();
    /**
     * Keeps first-seen order, which the HashMap does not; writeObject and the doublet list rely on
     * it.
     */
    private Vector elements = new Vector();

    HtmlPageScannerContentChecksumMap() {
    }

    /**
     * True if another URL already had this content; the URL is then kept as its doublet.
     * Otherwise the checksum is kept with this URL as the original, and false is returned.
     */
    synchronized boolean isInMap(int[] contentChecksum, String absoluteUrl) {
        // The string form is the key because an int[] has identity equals and hashCode; two equal
        // checksum arrays would never meet as keys.
        String key = MD5.toString(contentChecksum);
        HtmlPageScannerContentChecksumMapElement element = (HtmlPageScannerContentChecksumMapElement) map.get(key);
        if (element == null) {
            element = new HtmlPageScannerContentChecksumMapElement(key, absoluteUrl);
            map.put(key, element);
            elements.addElement(element);
            return false;
        }
        // The original URL seen again is no doublet: false is returned, nothing is added.
        if (element.getOriginalAbsoluteUrl().equals(absoluteUrl)) return false;
        // A repeated doublet URL is listed once, but true is still returned each time.
        element.addDoubletAbsoluteUrl(absoluteUrl);
        return true;
    }

    /**
     * The checksums that more than one URL had.
     */
    public synchronized HtmlPageScannerContentChecksumMapElement[] getDoubletsContentChecksumMapElements() {
        Vector doublets = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            HtmlPageScannerContentChecksumMapElement element = (HtmlPageScannerContentChecksumMapElement) elements.elementAt(i);
            if (element.hasDoublets()) doublets.addElement(element);
        }
        HtmlPageScannerContentChecksumMapElement[] result = new HtmlPageScannerContentChecksumMapElement[doublets.size()];
        doublets.copyInto(result);
        return result;
    }

    /**
     * Layout: revision string, element count, then per element its checksum string, original URL
     * and doublet URLs.
     */
    public synchronized void writeObject(DataOutputStream outStream) throws IOException {
        // Field order must match readObject exactly; the revision string is written but the reader
        // skips it.
        ObjectTransfer.writeObjectString(outStream, "V4.1-C");
        outStream.writeInt(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            HtmlPageScannerContentChecksumMapElement element = (HtmlPageScannerContentChecksumMapElement) elements.elementAt(i);
            ObjectTransfer.writeObjectString(outStream, element.getContentChecksum());
            ObjectTransfer.writeObjectString(outStream, element.getOriginalAbsoluteUrl());
            ObjectTransfer.writeObjectStringArray(outStream, element.getDoubletsAbsoluteUrls());
        }
    }

    public synchronized void readObject(DataInputStream inStream) throws IOException {
        // format revision, not evaluated
        ObjectTransfer.readObjectString(inStream);
        // Reading replaces the whole content rather than merging into it.
        map = new HashMap();
        elements = new Vector();
        // A count of zero or below leaves the map empty.
        int size = inStream.readInt();
        for (int i = 0; i < size; i++) {
            String key = ObjectTransfer.readObjectString(inStream);
            HtmlPageScannerContentChecksumMapElement element = new HtmlPageScannerContentChecksumMapElement(key, ObjectTransfer.readObjectString(inStream));
            String[] doublets = ObjectTransfer.readObjectStringArray(inStream);
            for (int k = 0; k < doublets.length; k++) element.addDoubletAbsoluteUrl(doublets[k]);
            map.put(key, element);
            elements.addElement(element);
        }
    }
}
