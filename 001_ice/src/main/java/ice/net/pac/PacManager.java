package ice.net.pac;

import ice.net.ConnectionRoute;
import ice.net.Direct;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyResolver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Finds routes with a proxy auto-config script. Its FindProxyForURL(url, host) is run once per
 * URL; the answer, such as "PROXY proxy.example:8080; DIRECT", gives the routes in order. Each
 * call hands out the first route of the URL that has not failed (status 3), so a caller that
 * marks a route failed gets the next one. When none is left a ConnectionRouteNotFoundException
 * is thrown, and the routes of that URL are forgotten.
 */
public class PacManager implements ProxyResolver {

    /**
     * The helper functions PAC scripts call, but for dnsResolve and myIpAddress, which
     * findProxyString adds in Java.
     */
    private static final String PAC_FUNCTIONS =
        "function isPlainHostName(host) { return host.indexOf('.') < 0; }\n" +
        "function dnsDomainIs(host, domain) {\n" +
        "  return host.length >= domain.length &&\n" +
        "    host.substring(host.length - domain.length) == domain; }\n" +
        "function localHostOrDomainIs(host, hostdom) {\n" +
        "  return host == hostdom || hostdom.indexOf(host + '.') == 0; }\n" +
        "function dnsDomainLevels(host) { return host.split('.').length - 1; }\n" +
        "function shExpMatch(str, shexp) {\n" +
        "  return new RegExp('^' + shexp.replace(/[.+^${}()|[\\]\\\\]/g, '\\\\$&')\n" +
        "    .replace(/\\*/g, '.*').replace(/\\?/g, '.') + '$').test(str); }\n" +
        "function isResolvable(host) { return dnsResolve(host) != null; }\n" +
        "function isInNet(host, pattern, mask) {\n" +
        "  var ip = /^[0-9.]+$/.test(host) ? host : dnsResolve(host);\n" +
        "  if (ip == null) return false;\n" +
        "  function n(a) { var p = a.split('.');\n" +
        "    return ((p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]) >>> 0; }\n" +
        "  return ((n(ip) & n(mask)) >>> 0) == ((n(pattern) & n(mask)) >>> 0); }\n";

    /**
     * Run again, after the helper functions, for each URL not yet in routes.
     */
    private String script;

    /**
     * Routes by URL, in the order the script gave them.
     */
    private Hashtable routes = new Hashtable();

    /**
     * @param script the text of a proxy auto-config script
     */
    public PacManager(String script) {
        this.script = script;
    }

    /**
     * Synchronized so that concurrent calls for one URL share one route list and see each other's
     * failures.
     */
    public synchronized ConnectionRoute findProxyForUrl(URL url) throws IOException {
        // Keyed by the whole URL, so two paths on one host each run the script once.
        String key = url.toExternalForm();
        ConnectionRoute[] list = (ConnectionRoute[]) routes.get(key);

        if (list == null) {
            list = parseRoutes(url, findProxyString(url));
            routes.put(key, list);
        }
        for (int ii = 0; ii < list.length; ii++) {
            // A failed route (3) is passed over, while a used one (2) is handed out again.
            if (list[ii].getStatus() != 3) {
                return list[ii];
            }
        }
        // With the list gone, the next call for this URL runs the script again and retries every
        // route.
        routes.remove(key);
        throw new ConnectionRouteNotFoundException("No route left for " + url);
    }

    /**
     * Runs FindProxyForURL for the URL. A script error is an IOException.
     */
    private String findProxyString(URL url) throws IOException {
        // Context.enter binds a context to this thread, and the exit in finally must pair with it.
        Context cx = Context.enter();
        try {
            // The script sees no Java classes. The two helpers that need the network are Java
            // functions of their own.
            Scriptable scope = cx.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "dnsResolve", new BaseFunction() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    try {
                        // An unknown host gives null, which isResolvable and isInNet read as not
                        // resolvable.
                        return InetAddress.getByName(Context.toString(args[0])).getHostAddress();
                    }
                    catch (Exception e) {
                        return null;
                    }
                }
            });
            ScriptableObject.putProperty(scope, "myIpAddress", new BaseFunction() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    try {
                        return InetAddress.getLocalHost().getHostAddress();
                    }
                    catch (IOException e) {
                        // This becomes a script error, which reaches the RhinoException catch and
                        // leaves as an IOException.
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
            // The helpers go in first so the script can call them, and any of them can be
            // redefined by the script.
            cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
            cx.evaluateString(scope, script, "proxy.pac", 1, null);
            Object function = scope.get("FindProxyForURL", scope);
            if (!(function instanceof Function)) {
                throw new IOException("The script has no FindProxyForURL");
            }
            Object result = ((Function) function).call(cx, scope, scope,
                new Object[] {url.toExternalForm(), url.getHost()});
            // A script that returns nothing gives "", which parseRoutes turns into a direct route.
            return (result == null || result == Context.getUndefinedValue()) ? "" :
                Context.toString(result);
        }
        catch (RhinoException ex) {
            throw new IOException("Proxy auto-config script failed: " + ex.getMessage());
        }
        finally {
            Context.exit();
        }
    }

    /**
     * "PROXY host:port" gives a Proxy and "DIRECT" a Direct route; other kinds are skipped. An
     * empty answer means direct.
     */
    private static ConnectionRoute[] parseRoutes(URL url, String value) {
        Vector list = new Vector();
        StringTokenizer entries = new StringTokenizer(value, ";");

        while (entries.hasMoreTokens()) {
            // Splits on whitespace, so "PROXY  p:8080" and " DIRECT" both parse.
            StringTokenizer words = new StringTokenizer(entries.nextToken());
            if (!words.hasMoreTokens()) {
                continue;
            }
            String kind = words.nextToken();
            if ("DIRECT".equalsIgnoreCase(kind)) {
                list.addElement(new Direct(url));
            }
            else if ("PROXY".equalsIgnoreCase(kind) && words.hasMoreTokens()) {
                String address = words.nextToken();
                // The last colon splits host and port: "p:8080" gives host "p" and port 8080.
                int colon = address.lastIndexOf(':');
                // NumberFormatException is an IllegalArgumentException, so "p:x" is skipped like
                // any other bad entry.
                try {
                    if (colon == -1) {
                        list.addElement(new Proxy(address));
                    }
                    else {
                        list.addElement(new Proxy(address.substring(0, colon),
                            Integer.parseInt(address.substring(colon + 1))));
                    }
                }
                catch (IllegalArgumentException ex) {
                    // a malformed entry is skipped
                }
            }
        }
        // Only an empty answer means direct. If every entry is skipped, as with "SOCKS s:1080" or
        // ";", the list stays empty and findProxyForUrl throws.
        if (value.trim().length() == 0) {
            list.addElement(new Direct(url));
        }
        ConnectionRoute[] result = new ConnectionRoute[list.size()];
        list.copyInto(result);
        return result;
    }
}
