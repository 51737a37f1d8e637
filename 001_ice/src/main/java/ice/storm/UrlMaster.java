/*
 * Keeps one UrlMaster per Session under a private key object, creating it lazily in get and
 * registering it through set, and builds ContentLoader instances from location strings.
 */
package ice.storm;

import ice.util.alg.ResourceOwner;
import ice.util.alg.Session;
import ice.util.net.URLResolver;

import java.net.URL;

/**
 *  URL resolver shared per session; also creates content loaders
 *  for location strings.
 */
public class UrlMaster extends URLResolver
implements ResourceOwner {
  
  private static final Object KEY = new Object();
  
  public static UrlMaster get(Session s) {
    UrlMaster mgr = (UrlMaster) s.getEntry(KEY);
    if (mgr == null) {
      mgr = set(s, new UrlMaster(s));
    }
    return mgr;
  }
  
  public static UrlMaster set(Session s, UrlMaster mgr) {
    return (UrlMaster) s.initEntry(KEY, mgr);
  }
  
  public UrlMaster(Session s) {
  }
  
  /**
   * When newURL returns null, the raw string is handed to the loader instead.
   */
  public static ContentLoader createLoader(String locString) {
    URL test = URLResolver.newURL(locString);
    if (test != null)
      return new ContentLoader(test, null);
    else
      return new ContentLoader(locString, null);
  }
  
  public void disposeResources() {
  }
}
