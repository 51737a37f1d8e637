package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The fragments of file paths that the page scanner must not process (-ignore "/archive,/news"):
 * a URL whose path contains one of them is listed.
 */
public class HtmlPageScannerPatternBlacklist {

    private Vector patterns = new Vector();

    HtmlPageScannerPatternBlacklist() {
    }

    /**
     * Adding a pattern twice keeps it once.
     */
    public void addPattern(String pattern) {
        if (!patterns.contains(pattern)) patterns.addElement(pattern);
    }

    /**
     * True if the path of the URL (what follows the host) contains a pattern; the match is case
     * sensitive, as paths are.
     */
    boolean inList(String url) {
        // An empty list lists nothing, and the URL is not parsed.
        if (patterns.size() == 0) return false;
        String path = url;
        int pos = url.indexOf("://");
        if (pos >= 0) {
            int pathStart = url.indexOf('/', pos + 3);
            path = (pathStart < 0) ? "" : url.substring(pathStart);
        }
        for (int i = 0; i < patterns.size(); i++) {
            // The query is part of the path here, so "/news" also matches "/index.html?p=/news".
            if (path.indexOf((String) patterns.elementAt(i)) >= 0) return true;
        }
        return false;
    }

    public String[] getList() {
        String[] list = new String[patterns.size()];
        patterns.copyInto(list);
        return list;
    }

    /**
     * The patterns separated by ", ", as the -ignore option takes them; "" if there is none.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < patterns.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append((String) patterns.elementAt(i));
        }
        return sb.toString();
    }

    /**
     * Layout: revision string, pattern count, then one string per pattern.
     */
    public void writeObject(DataOutputStream outStream) throws IOException {
        ObjectTransfer.writeObjectString(outStream, "V4.1-C");
        outStream.writeInt(patterns.size());
        for (int i = 0; i < patterns.size(); i++) {
            ObjectTransfer.writeObjectString(outStream, (String) patterns.elementAt(i));
        }
    }

    /**
     * Adds to the patterns already held instead of replacing them; duplicates from the stream are
     * dropped by addPattern.
     */
    public void readObject(DataInputStream inStream) throws IOException {
        // format revision, not evaluated
        ObjectTransfer.readObjectString(inStream);
        int size = inStream.readInt();
        for (int i = 0; i < size; i++) {
            addPattern(ObjectTransfer.readObjectString(inStream));
        }
    }
}
