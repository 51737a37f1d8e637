/*
 * Gives elements that have an href attribute the script-visible URL components hash, host,
 * hostname, href, pathname, port, protocol and search. Each getter resolves the href attribute
 * against the document on every call and splits the result with URLResolver. It returns an empty
 * string when the attribute or the part is missing. getDynamicValue and setDynamicValue map a
 * property name to an id with propertyIndex: positive ids are served here, negative ids become
 * method wrappers or read-only results, and 0 falls through to the superclass. Only href can be
 * assigned.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.net.URLResolver;

/**
 * class for implementation of all elements with 'href' attribute
 *
 */
public class DHrefElement extends  DElement  {
  /**
   * constructor
   */
  protected DHrefElement(DDocument doc, int i) {
    super(doc,i);
  }
  /**
   * Returns null when the element has no href attribute, and every getter below turns that into an
   * empty string.
   */
  private String resolvedHref() {
    // 46: href attribute
    String h = getAttribute(46);
    if (h != null) {
      h = doc.resolveUrl(h);
    }
    return h;
  }
  public String getHref() {
    return resolvedHref();
  }
  public void setHref(String h) {
    setAttribute(46, h);
  }
  public String script_toString(DynEnv env) {
    String s = resolvedHref();
    return s != null ? s : "";
  }
  /**
   * Keeps the '#', so a resolved href ending in "page#top" yields "#top".
   */
  private String hash() {
    String h = resolvedHref();
    if (h != null) {
      int i = h.indexOf('#');
      if (i >= 0) return h.substring(i);
    }
    return "";
  }
  private String hostName() {
    String h = resolvedHref();
    if (h != null) {
      String host = URLResolver.getHost(h);
      if (host != null) {
        return host;
      }
    }
    return "";
  }
  /**
   * A port of -1 is treated as none and left off; host "h" with port 8080 gives "h:8080".
   */
  private String hostWithPort() {
    String h = resolvedHref();
    if (h != null) {
      String host = URLResolver.getHost(h);
      if (host != null) {
        int port = URLResolver.getPort(h);
        if (port != -1) {
          host = host + ':' + port;
        }
        return host;
      }
    }
    return "";
  }
  private String href() {
    String h = resolvedHref();
    return h != null ? h : "";
  }
  /**
   * The path from URLResolver is cut at '?', so "/a/b?x=1" gives "/a/b"; search returns the
   * remaining "?x=1".
   */
  private String pathname() {
    String h = resolvedHref();
    if (h != null) {
      String path = URLResolver.getPath(h);
      if (path != null) {
        int i = path.indexOf('?');
        if (i >= 0) {
          return path.substring(0, i);
        }
        return path;
      }
    }
    return "";
  }
  private String portString() {
    String h = resolvedHref();
    if (h != null) {
      int port = URLResolver.getPort(h);
      if (port != -1) {
        return Integer.toString(port);
      }
    }
    return "";
  }
  private String protocolName() {
    String h = resolvedHref();
    if (h != null) {
      String protocol = URLResolver.getProtocol(h);
      if (protocol != null) {
        return protocol;
      }
    }
    return "";
  }
  private String search() {
    String h = resolvedHref();
    if (h != null) {
      String path = URLResolver.getPath(h);
      if (path != null) {
        int i = path.indexOf('?');
        if (i >= 0) {
          return path.substring(i);
        }
      }
    }
    return "";
  }
  public Object getDynamicValue(String prop, DynEnv env) {   
    // first try URL components
    int i = propertyIndex(prop);
    return (i < 0) ? env.wrapMethod(this, prop) :
        (i > 0) ? getPropertyValue(i, env) : super.getDynamicValue(prop, env);
  }
  /**
   * Assigning a known read-only component such as port returns 2 through setPropertyValue's
   * default case; unknown names go to the superclass.
   */
  public int setDynamicValue(String prop, Object value, DynEnv env)  {
    // first try URL components
    int i = propertyIndex(prop);
    // 2: property is read-only
    return (i < 0) ? 2 :
        (i > 0) ? setPropertyValue(i, value, env) : super.setDynamicValue(prop, value, env);
  }
  private static final int
    ID_HASH = 1,
    ID_HOST = 2,
    ID_HOSTNAME = 3,
    ID_HREF = 4,
    ID_PATHNAME = 5,
    ID_PORT = 6,
    ID_PROTOCOL = 7,
    ID_SEARCH = 8
    ;
  private Object getPropertyValue(int i, DynEnv env) {
    switch (i) {
        case ID_HASH: return hash();
        // "host" maps to host plus port and "hostname" to the host name alone.
        case ID_HOST: return hostWithPort();
        case ID_HOSTNAME: return hostName();
        case ID_HREF: return href();
        case ID_PATHNAME: return pathname();
        case ID_PORT: return portString();
        case ID_PROTOCOL: return protocolName();
        case ID_SEARCH: return search();
    }
    return null;
  }
  private int setPropertyValue(int i, Object o, DynEnv env) {
    switch (i) {
        case ID_HREF: setHref(env.toStr(o)); return 1;
    }
    return 2;
  }
  /**
   * Narrows the name by its length and one or two characters, then confirms the whole string; the
   * s == name test lets an identical string skip equals.
   */
  private static int propertyIndex(String name) {
    String s = null;
    int i = 0;
    switch (name.length()) {
        // Four-letter names split on the second character, and "host" and "port", which share 'o',
        // split on the first.
        case 4:
            switch (name.charAt(1)) {
                case 'a':
                    // hash
                    s="hash";
                    i = 0|ID_HASH;
                    break;
                case 'o':
                    switch (name.charAt(0)) {
                        case 'h':
                            // host
                            s="host";
                            i = 0|ID_HOST;
                            break;
                        case 'p':
                            // port
                            s="port";
                            i = 0|ID_PORT;
                            break;
                    }
                    break;
                case 'r':
                    // href
                    s="href";
                    i = 0|ID_HREF;
                    break;
            }
            break;
        case 6:
            // search
            s="search";
            i = 0|ID_SEARCH;
            break;
        case 8:
            // Eight-letter names differ in the second character: pathname, hostname, protocol.
            switch (name.charAt(1)) {
                case 'a':
                    // pathname
                    s="pathname";
                    i = 0|ID_PATHNAME;
                    break;
                case 'o':
                    // hostname
                    s="hostname";
                    i = 0|ID_HOSTNAME;
                    break;
                case 'r':
                    // protocol
                    s="protocol";
                    i = 0|ID_PROTOCOL;
                    break;
            }
            break;
    }
    // A name that reaches a branch but differs, such as "hosx", fails the check and yields 0, so
    // the superclass handles it.
    return (s == null || s == name || s.equals(name)) ? i : 0;
  }
}
