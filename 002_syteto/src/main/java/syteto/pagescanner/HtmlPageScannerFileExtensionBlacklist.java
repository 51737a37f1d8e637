package syteto.pagescanner;

/**
 * The file extensions of URLs that the page scanner does not process, kept as the
 * HtmlPageScannerFileExtensionNoHtmlBlacklist keeps them. By default every type-list below is
 * listed, so only HTML pages are processed; -add takes types off the list and -remove puts them on
 * it.
 */
public class HtmlPageScannerFileExtensionBlacklist extends HtmlPageScannerFileExtensionNoHtmlBlacklist {

    public static final String[] STYLESHEET_LIST = { ".css" };
    public static final String[] JAVASCRIPT_LIST = { ".js", ".vbs" };
    public static final String[] IMAGE_LIST = { ".gif", ".jpg", ".jpeg", ".jpe", ".png", ".bmp", ".ico", ".tif", ".tiff", ".svg", ".wbmp" };
    public static final String[] ANIMATION_LIST = { ".swf", ".dcr", ".class", ".jar", ".cab" };
    public static final String[] PDF_LIST = { ".pdf" };
    public static final String[] TEXT_LIST = { ".txt", ".text", ".csv", ".xml", ".rtf", ".log" };
    public static final String[] OFFICE_LIST = { ".doc", ".dot", ".xls", ".xlt", ".ppt", ".pps", ".mdb", ".vsd", ".mpp", ".odt", ".ods", ".odp" };
    public static final String[] EXE_LIST = { ".exe", ".com", ".bat", ".msi", ".dll", ".sh" };
    public static final String[] BINARY_LIST = { ".bin", ".dat", ".iso", ".img", ".ps", ".eps" };
    public static final String[] ARCHIVE_LIST = { ".zip", ".gz", ".tgz", ".tar", ".z", ".bz2", ".rar", ".7z", ".arj", ".lzh", ".hqx", ".sit" };
    public static final String[] MOVIE_LIST = { ".avi", ".mpg", ".mpeg", ".mov", ".qt", ".wmv", ".asf", ".rm", ".ram", ".flv", ".mp4" };
    public static final String[] MUSIC_LIST = { ".mp3", ".wav", ".wma", ".mid", ".midi", ".au", ".aif", ".aiff", ".ogg", ".ra" };

    /** The type-lists under the names addList takes, for getWhiteListString. */
    private static final String[] LIST_NAMES = { "css", "js", "image", "animation", "pdf", "text", "office", "exe", "binary", "archive", "movie", "music" };
    /**
     * LISTS and LIST_NAMES are parallel by index: a new type-list must go into both at the same
     * position, or getWhiteListString names the wrong list or runs off LIST_NAMES.
     */
    private static final String[][] LISTS = { STYLESHEET_LIST, JAVASCRIPT_LIST, IMAGE_LIST, ANIMATION_LIST, PDF_LIST, TEXT_LIST, OFFICE_LIST, EXE_LIST, BINARY_LIST, ARCHIVE_LIST, MOVIE_LIST, MUSIC_LIST };

    /**
     * Starts without the default list.
     */
    HtmlPageScannerFileExtensionBlacklist() {
    }

    /**
     * With the default list every type-list is listed, so only HTML pages are processed.
     */
    HtmlPageScannerFileExtensionBlacklist(boolean addDefaultList) {
        if (addDefaultList == true) {
            addList("all");
        }
    }

    /**
     * The type-lists none of whose extensions is listed, i.e. the file types processed besides
     * HTML, such as "css, image"; "[html only]" if there is none.
     */
    public String getWhiteListString() {
        // Example: if every type-list except STYLESHEET_LIST and IMAGE_LIST has a listed
        // extension, the result is "css, image".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < LISTS.length; i++) {
            boolean included = true;
            for (int k = 0; k < LISTS[i].length; k++) {
                // One listed extension is enough to leave the whole type-list out. If only ".svg"
                // of IMAGE_LIST is still listed, "image" is not named, although the other image
                // types are processed.
                if (containsKey(LISTS[i][k])) included = false;
            }
            if (included) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(LIST_NAMES[i]);
            }
        }
        // Also returned when every type-list still has at least one listed extension.
        if (sb.length() == 0) return "[html only]";
        return sb.toString();
    }
}
