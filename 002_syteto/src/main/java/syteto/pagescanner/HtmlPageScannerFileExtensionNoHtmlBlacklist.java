/*
 * Keeps a set of lowercase file extensions, stored as HashMap keys with null values, and tests
 * whether a URL ends with one of them. Entries come in singly, as arrays, or as named category
 * lists from HtmlPageScannerFileExtensionBlacklist through addList and removeList, and they leave
 * the same ways. The set can be written to a data stream and read back as a revision string, a
 * count and the extension strings.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Only the keys carry meaning: every value this class puts is null, so containsKey, not get, tells
 * whether an extension is present.
 */
public class HtmlPageScannerFileExtensionNoHtmlBlacklist extends HashMap{ // HashMap<String,?>

    /**
     * Starts with an empty set, for which inList always answers false.
     */
    HtmlPageScannerFileExtensionNoHtmlBlacklist() {
    }

    /**
     * With true, fills the set from all twelve category lists and then drops any ".js" entry, so
     * unlike addList("all") it leaves ".js" out; with false the set stays empty.
     */
    HtmlPageScannerFileExtensionNoHtmlBlacklist(boolean addDefaultList) {
        if (addDefaultList == true) {
            add(HtmlPageScannerFileExtensionBlacklist.STYLESHEET_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.JAVASCRIPT_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.IMAGE_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.ANIMATION_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.PDF_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.TEXT_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.OFFICE_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.EXE_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.BINARY_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.ARCHIVE_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.MOVIE_LIST);
            add(HtmlPageScannerFileExtensionBlacklist.MUSIC_LIST);
            remove(".js");
        }
    }

    boolean inList(String URL) {
        // An empty set matches nothing.
        if (size() == 0) {
            return false;
        }
        String newURL = URL;
        // strip the fragment ID if the URL has no query string
        int idxFiOld = URL.indexOf("#");
        int idxFiNew = URL.indexOf("?");
        // The '#' part is only cut off when no '?' appears anywhere, so "a.gif?x#y" is compared
        // whole and fails.
        if ((idxFiOld != -1) && (idxFiNew == -1)) {
            newURL = URL.substring(0, idxFiOld);
        }
        // This is a linear scan over all keys that returns at the first match.
        Object[] extensions = keySet().toArray();
        for (int i = 0; i < extensions.length; i++) {
            if (newURL.toLowerCase().endsWith((String)extensions[i]))
                return true;
        }
        return false;
    }

    /**
     * Matches the category name case-insensitively. "all" passes every test and adds all twelve
     * lists, "image" and "images" pick the same list, and an unknown name adds nothing without
     * error.
     */
    public void addList(String strWhat) {
        if (strWhat.equalsIgnoreCase("css") || strWhat.equalsIgnoreCase("stylesheet") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.STYLESHEET_LIST);
        if (strWhat.equalsIgnoreCase("js") || strWhat.equalsIgnoreCase("javascript") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.JAVASCRIPT_LIST);
        if (strWhat.equalsIgnoreCase("image") || strWhat.equalsIgnoreCase("images") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.IMAGE_LIST);
        if (strWhat.equalsIgnoreCase("animation") || strWhat.equalsIgnoreCase("animations") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.ANIMATION_LIST);
        if (strWhat.equalsIgnoreCase("pdf") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.PDF_LIST);
        if (strWhat.equalsIgnoreCase("text") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.TEXT_LIST);
        if (strWhat.equalsIgnoreCase("office") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.OFFICE_LIST);
        if (strWhat.equalsIgnoreCase("exe") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.EXE_LIST);
        if (strWhat.equalsIgnoreCase("binary") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.BINARY_LIST);
        if (strWhat.equalsIgnoreCase("archive") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.ARCHIVE_LIST);
        if (strWhat.equalsIgnoreCase("movie") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.MOVIE_LIST);
        if (strWhat.equalsIgnoreCase("music") || strWhat.equalsIgnoreCase("all"))
            add(HtmlPageScannerFileExtensionBlacklist.MUSIC_LIST);
    }

    /**
     * Adds each element through add(String), so each is lowercased; a null array or a null element
     * throws NullPointerException.
     */
    public void add(String[] fileExtensions) {
        for (int i = 0; i < fileExtensions.length; i++) {
            add(fileExtensions[i]);
        }
    }

    /**
     * Keys are stored in lowercase because inList compares them against the lowercased URL; adding
     * an existing extension again only overwrites its null value.
     */
    public void add(String fileExtension) {
        super.put(fileExtension.toLowerCase(), null);
    }

    /**
     * Mirrors addList, with the same names and "all"; removing an extension that is absent has no
     * effect.
     */
    public void removeList(String strWhat) {
        if (strWhat.equalsIgnoreCase("css") || strWhat.equalsIgnoreCase("stylesheet") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.STYLESHEET_LIST);
        if (strWhat.equalsIgnoreCase("js") || strWhat.equalsIgnoreCase("javascript") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.JAVASCRIPT_LIST);
        if (strWhat.equalsIgnoreCase("image") || strWhat.equalsIgnoreCase("images") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.IMAGE_LIST);
        if (strWhat.equalsIgnoreCase("animation") || strWhat.equalsIgnoreCase("animations") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.ANIMATION_LIST);
        if (strWhat.equalsIgnoreCase("pdf") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.PDF_LIST);
        if (strWhat.equalsIgnoreCase("text") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.TEXT_LIST);
        if (strWhat.equalsIgnoreCase("office") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.OFFICE_LIST);
        if (strWhat.equalsIgnoreCase("exe") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.EXE_LIST);
        if (strWhat.equalsIgnoreCase("binary") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.BINARY_LIST);
        if (strWhat.equalsIgnoreCase("archive") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.ARCHIVE_LIST);
        if (strWhat.equalsIgnoreCase("movie") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.MOVIE_LIST);
        if (strWhat.equalsIgnoreCase("music") || strWhat.equalsIgnoreCase("all"))
            remove(HtmlPageScannerFileExtensionBlacklist.MUSIC_LIST);
    }

    public void remove(String[] fileExtensions) {
        for (int i = 0; i < fileExtensions.length; i++) {
            remove(fileExtensions[i]);
        }
    }

    /**
     * Lowercases first so removal finds the key as add stored it; the constructor's remove(".js")
     * also resolves to this overload.
     */
    public void remove(String fileExtension) {
        super.remove(fileExtension.toLowerCase());
    }

    /**
     * Returns a new array of the keys in HashMap iteration order, which is not sorted and can
     * change as the set grows.
     */
    public String[] getList() {
        Object[] objFE = keySet().toArray();
        String[] strFE = new String[objFE.length];
        for (int i = 0; i < objFE.length; i++) {
            strFE[i] = (String) objFE[i];
        }
        return strFE;
    }

    /**
     * Writes the revision string "V4.1-C", then the entry count as an int, then each extension
     * through ObjectTransfer; readObject expects this order.
     */
    public void writeObject(DataOutputStream outStream) throws IOException {
        ObjectTransfer.writeObjectString(outStream, "V4.1-C");
        outStream.writeInt(size());
        Iterator iter = keySet().iterator();
        while (iter.hasNext()) {
            String entry = (String) iter.next();
            ObjectTransfer.writeObjectString(outStream, entry);
        }
    }

    /**
     * Reads in the order writeObject wrote and adds to the existing entries rather than replacing
     * them; keys go in through put directly, so they keep the case they were written with.
     */
    public void readObject(DataInputStream inStream) throws IOException {
        // format revision, not evaluated
        ObjectTransfer.readObjectString(inStream);
        int mapSize = inStream.readInt();
        for (int i = 0; i < mapSize; i++) {
            String entry = ObjectTransfer.readObjectString(inStream);
            put(entry, null);
        }
    }
}
