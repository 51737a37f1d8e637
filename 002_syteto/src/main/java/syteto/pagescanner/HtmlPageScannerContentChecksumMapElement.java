package syteto.pagescanner;

import java.util.Vector;

/**
 * A content checksum of the scan: the URL whose content first had it, and the URLs that later
 * received the same content (its doublets).
 */
public class HtmlPageScannerContentChecksumMapElement {

    private String contentChecksum;
    private String originalAbsoluteUrl;
    private Vector doubletsAbsoluteUrls = new Vector();

    HtmlPageScannerContentChecksumMapElement(String contentChecksum, String originalAbsoluteUrl) {
        this.contentChecksum = contentChecksum;
        this.originalAbsoluteUrl = originalAbsoluteUrl;
    }

    /**
     * The key under which the checksum map holds this element.
     */
    String getContentChecksum() {
        return contentChecksum;
    }

    public String getOriginalAbsoluteUrl() {
        return originalAbsoluteUrl;
    }

    void addDoubletAbsoluteUrl(String absoluteUrl) {
        // Matching uses String.equals, so a URL is listed once however often it arrives; the
        // search is linear.
        if (!doubletsAbsoluteUrls.contains(absoluteUrl)) doubletsAbsoluteUrls.addElement(absoluteUrl);
    }

    public boolean hasDoublets() {
        return doubletsAbsoluteUrls.size() > 0;
    }

    /**
     * A new array each call, in the order the doublets first arrived.
     */
    public String[] getDoubletsAbsoluteUrls() {
        String[] urls = new String[doubletsAbsoluteUrls.size()];
        doubletsAbsoluteUrls.copyInto(urls);
        return urls;
    }
}
