package ice.util.net;

import ice.debug.Debug;
import ice.net.Cookie;
import ice.net.HttpURLConnection;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The cookie set of the browser (document.cookie). It is the cookie jar of ice.net, the global
 * cookie manager of HttpURLConnection, seen as a CookieSet.
 */
public class CookieManager implements CookieSet {

    /**
     * Holds no state: every call asks HttpURLConnection for the current global cookie manager, so
     * a manager set later is used.
     */
    private static final CookieManager instance = new CookieManager();

    private CookieManager() {
    }

    public static CookieManager getInstance() {
        return instance;
    }

    /**
     * Returns null without a global cookie manager or for a malformed URL.
     */
    public String getCookieStr(String urlStr) {
        ice.net.CookieManager cm = HttpURLConnection.getGlobalCookieManager();
        URL url = toURL(urlStr);
        return (cm != null && url != null) ? cm.getCookieStr(url) : null;
    }

    /**
     * A malformed URL or an unparsable cookie is dropped.
     */
    public void addCookie(String urlStr, String cookieStr) {
        ice.net.CookieManager cm = HttpURLConnection.getGlobalCookieManager();
        URL url = toURL(urlStr);
        // Without a global cookie manager the cookie is dropped without notice.
        if (cm != null && url != null) {
            Cookie cookie = Cookie.parseFromString(url, cookieStr);
            if (cookie != null) {
                cm.addCookie(cookie);
            }
        }
    }

    private static URL toURL(String urlStr) {
        try {
            return new URL(urlStr);
        }
        catch (MalformedURLException ex) {
            // The malformed URL is only reported when Debug.ex is on.
            if (Debug.ex) {
                Debug.ex(ex);
            }
            return null;
        }
    }
}
