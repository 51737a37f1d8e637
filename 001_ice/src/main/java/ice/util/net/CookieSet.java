package ice.util.net;

/** The cookies a document can read and set (document.cookie). */
public interface CookieSet
{
    /** The Cookie header value for the URL, or null if no cookie applies. */
    String getCookieStr(String url);

    /** Stores a cookie given in Set-Cookie syntax, as set by the page at url. */
    void addCookie(String url, String cookie);
}
