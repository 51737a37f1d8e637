/*
 * Holds one hyperlink found on a page: its absolute URL, the URL as originally given, whether the
 * page referenced it, and a numeric id that HtmlPageScannerHyperlinkElementMap assigns when it
 * stores the element. The fields can be written to and read from a data stream in a fixed order.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// class that contains additional information to a URL
public class HtmlPageScannerHyperlinkElement {

    /**
     * Stays -1 until an id is set; the map assigns ids from 1 upward, so -1 marks an element never
     * stored there.
     */
    private int elementId = -1;

    private String absoluteUrl = null;
    private String originalUrl = null;
    private boolean referencedInWebPage = false;

    /**
     * Empty constructor, used before readObject fills every field.
     */
    public HtmlPageScannerHyperlinkElement() {
    }

    public HtmlPageScannerHyperlinkElement(String absoluteUrl, String originalUrl, boolean referencedInWebPage) {
        this.absoluteUrl            = absoluteUrl;
        this.originalUrl            = originalUrl;
        this.referencedInWebPage    = referencedInWebPage;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public int getElementId() {
        return elementId;
    }

    public String getAbsoluteUrl() {
        return this.absoluteUrl;
    }

    public String getOriginalUrl() {
        return this.originalUrl;
    }

    public boolean isReferencedInWebPage() {
        return referencedInWebPage;
    }

    /**
     * The field order here (revision string, id, absolute URL, original URL, flag) must match
     * readObject exactly.
     */
    public void writeObject(DataOutputStream outStream) throws IOException {
        ObjectTransfer.writeObjectString(outStream, "V4.1-C");
        outStream.writeInt(elementId);
        ObjectTransfer.writeObjectString(outStream, absoluteUrl);
        ObjectTransfer.writeObjectString(outStream, originalUrl);
        outStream.writeBoolean(referencedInWebPage);
    }

    public void readObject(DataInputStream inStream) throws IOException {
        // format revision, not evaluated
        ObjectTransfer.readObjectString(inStream);
        elementId                   = inStream.readInt();
        absoluteUrl                 = ObjectTransfer.readObjectString(inStream);
        originalUrl                 = ObjectTransfer.readObjectString(inStream);
        referencedInWebPage         = inStream.readBoolean();
    }
}
