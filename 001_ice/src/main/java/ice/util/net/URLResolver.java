/*
 * Resolves a possibly relative URL reference against a base URL string and extracts scheme, host,
 * port and path, working on raw strings so schemes java.net.URL cannot parse still get an answer.
 * resolve picks one of three strategies from the base's scheme: slash-based splicing in append for
 * http, https, ftp, file and about, replacement of everything after the colon for javascript and
 * ecmascript, and java.net.URL resolution otherwise. normalize then collapses dot segments. The
 * getters try java.net.URL first and fall back to parse helpers that share indexOfScheme and
 * pathStart.
 */
package ice.util.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public class URLResolver
{
    protected static final int SLASH_URL_RESOLVE = 0;
    protected static final int REPLACE_URL_RESOLVE = 1;
    protected static final int JAVA_URL_RESOLVE = 2;

    /**
     * The trimmed reference is used as-is, then normalized, when there is no base or it has its
     * own scheme; if the base itself has no scheme the trimmed reference is returned without
     * normalization. The do-while(false) exists only so break can jump to the shared normalize
     * step.
     */
    public static String resolve(final String base, final String ref0)
    {
        if (ref0 == null) Debug.bug();
        String ref = ref0.trim();
        String url = ref;

        if ((base != null) && (indexOfScheme(ref) < 0))
        {
          do
          {
            if ((ref.length() == 0) || (ref.charAt(0) == '#'))
            {
              int hash = base.indexOf('#');
              if (hash < 0)
              {
                  url = base + ref;
              }
              else
              {
                  url = base.substring(0, hash) + ref;
              }
              break;
            }

            int end = indexOfScheme(base);
            if (end < 0) return ref;

            switch (getResolveType(base, end))
            {
              case SLASH_URL_RESOLVE:
                url = append(base, end, ref);
                break;
              case REPLACE_URL_RESOLVE:
              {
                // Keeps the scheme and its colon and appends the reference: "javascript:a()" with
                // "b()" gives "javascript:b()".
                int tail = ref.length();
                char[] buf = new char[end + 1 + tail];
                base.getChars(0, end + 1, buf, 0);
                ref.getChars(0, tail, buf, end + 1);
                url = new String(buf);
                break;
              }
              case JAVA_URL_RESOLVE:
                url = resolveRelative(base, ref);
                break;
              default:
                Debug.bug();
                url = null;
            }
          }
          while (false);
        }

        url = normalize(url);
        return url;
    }

    // Remove all /./ and /../ from file name
    private static String normalize(String url0)
    {
        // A string java.net.URL cannot parse is returned unchanged. File URLs leave through the
        // file branch below on every path, so only other protocols reach the token loop, and only
        // when their file part contains "/./" or "/../".
        String url = url0;

        URL urlObject;

        try
        {
            urlObject = new URL(url);
        }
        catch (MalformedURLException e)
        {
            return url;
        }

        String file = urlObject.getFile();
        if (urlObject.getProtocol().equals("file"))
        {
            // Backslashes become slashes in both the whole URL and its file part so the file part
            // can still be found inside the URL.
            String prefix = toSlashes(url);
            String torepl = toSlashes(file);
            if (new File(torepl).isAbsolute())
            {
                // Partial solution: this only works if file appears only once in URL string
                try
                {
                    // getCanonicalPath resolves dot segments against the local filesystem; a
                    // result without a leading slash, such as a drive path, gets one. A trailing
                    // slash of the URL is kept, and if canonicalization throws, the
                    // slash-converted URL is returned.
                    String newFile = toSlashes(new File(torepl).getCanonicalPath());
                    if (!newFile.startsWith("/"))
                    {
                        newFile = "/" + newFile;
                    }

                    if (prefix.endsWith("/") && !newFile.endsWith("/"))
                        newFile += "/";

                    int pos = prefix.indexOf(torepl);
                    return prefix.substring(0, pos) + newFile + prefix.substring(pos + torepl.length());
                }
                catch (IOException ioe) {}
            }

            return prefix;
        }
        else
        {
            // Only when the ice.util.net.convertURLBackslashes property is set are backslashes in
            // http and https URLs turned into slashes before the dot-segment check.
            if (Defs.booleanProperty("ice.util.net.convertURLBackslashes"))
            {
                String protocol = urlObject.getProtocol();
                if (protocol.equals("http") || protocol.equals("https"))
                {
                    url = toSlashes(url);
                    file = toSlashes(file);
                }
            }

            if ((file.indexOf("/./") == -1) && (file.indexOf("/../") == -1)) return url;
        }

        // Delimiters are returned as tokens, so "/" tokens alternate with names. "." drops the
        // slash before it; ".." drops that slash, the parent and the slash before the parent, or
        // only the slash when fewer than three tokens are kept, which stops at the root. Example:
        // "/a/b/../c" builds [/, a, /, b, /], the ".." leaves [/, a], and the rest gives "/a/c".
        StringTokenizer tok = new StringTokenizer(file, "/", true);
        Vector vec = new Vector();
        int size = tok.countTokens();
        for (int i = 0; i < size; i++)
        {
            String s = tok.nextToken();
            if (s.equals("."))
            {
                vec.removeElementAt(vec.size() - 1);
            }
            else if (s.equals(".."))
            {
                if (vec.size() < 3) // Hole past top of tree
                {
                    vec.removeElementAt(vec.size() - 1);
                }
                else
                {
                    vec.removeElementAt(vec.size() - 1); // remove slash before ..
                    vec.removeElementAt(vec.size() - 1); // remove parent dir
                    vec.removeElementAt(vec.size() - 1);
                }
            }
            else
            {
                vec.addElement(s);
            }
        }

        StringBuffer newfile = new StringBuffer();
        for (int i = 0; i < vec.size(); i++)
        {
            newfile.append((String) vec.elementAt(i));
        }

        // URL.getFile includes the query, so the query is tokenized with the path, and the rebuilt
        // text replaces the first occurrence of the original file part in the URL string.
        int pos = url.indexOf(file);
        url = url.substring(0, pos) + newfile.toString() + url.substring(pos + file.length());

        return url;
    }

    /**
     * Returns the same string object when it has no backslash.
     */
    private static String toSlashes(final String path)
    {
        String converted = path;
        if (converted.indexOf('\\') != -1)
        {
            converted = converted.replace('\\', '/');
        }
        return converted;
    }

    // returns navigator url resolving algorithm used for certain protocol and scheme lenght
    // 'ftp', 'file', 'http', 'https' and 'about' return the slash algorithm
    // 'javascript' and 'ecmascript' return the replace algorithm
    // anything else returns the java algorithm
    protected static int getResolveType(final String base, final int scheme)
    {
        // scheme is the index of ':' in base, which equals the scheme's length; the first-letter
        // tests only avoid region comparisons, and matching ignores case, so "HTTPS:..." gives 5
        // and the slash algorithm.
        switch (scheme)
        {
            case 4:
            {
                char schemeLetter = base.charAt(0);
                if (schemeLetter == 'h' || schemeLetter == 'H')
                {
                    if ("http".regionMatches(true, 0, base, 0, 4)) //http
                        return SLASH_URL_RESOLVE;
                }
                else if (schemeLetter == 'f' || schemeLetter == 'F')
                {
                    if ("file".regionMatches(true, 0, base, 0, 4)) //file
                        return SLASH_URL_RESOLVE;
                }
            }
           break;
          case 3:
            if ("ftp".regionMatches(true, 0, base, 0, 3)) return SLASH_URL_RESOLVE;
           break;
          case 5:
          {
            char schemeLetter = base.charAt(0);
            if (schemeLetter == 'h' || schemeLetter == 'H')
            {
                if ("https".regionMatches(true, 0, base, 0, 5)) //https
                    return SLASH_URL_RESOLVE;
            }
            else if (schemeLetter == 'a' || schemeLetter == 'A')
            {
                if ("about".regionMatches(true, 0, base, 0, 5)) //about
                    return SLASH_URL_RESOLVE;
            }
          }
           break;
          case 10:
          {
            char schemeLetter = base.charAt(0);
            if (schemeLetter == 'j' || schemeLetter == 'J')
            {
                if ("javascript".regionMatches(true, 0, base, 0, 10)) //javascript
                    return REPLACE_URL_RESOLVE;
            }
            else if (schemeLetter == 'e' || schemeLetter == 'E')
            {
                if ("ecmascript".regionMatches(true, 0, base, 0, 10)) //ecmascript
                    return REPLACE_URL_RESOLVE;
            }
          }
           break;
        }
        return JAVA_URL_RESOLVE;
    }

    /**
     * Cuts base at path_end, inserts a '/' when slash_preceeding is set, and appends the whole
     * reference. path_end starts at or before the base's '#' and a '?' before it, so outside the
     * early query case the base fragment and query are dropped.
     */
    private static String append(final String base, final int scheme_end, final String uri)
    {
        if (base.charAt(scheme_end) != ':') Debug.bug();
        final int tail = uri.length();

        int path_start = scheme_end + 1; // always points just after ':'
        // valid delimiters for an authority and path
        final int base_length = base.length();
        int path_end = base_length;
        int current = path_start;
        int ref_start = base.indexOf('#', current);
        if (current <= ref_start) path_end = ref_start;

        int base_query = base.indexOf('?', current);
        int ref_query = uri.indexOf('?');
        if ((base_query > -1) && (ref_query == 0))
        {
            char[] buf = new char [base_query + tail];
            int write = 0;
            for (int i = 0; i < base_query; i++)
                buf[write++] = base.charAt(i);
            for (int i = 0; i < tail; i++)
                buf[write++] = uri.charAt(i);
            return new String(buf);
        }

        if (current <= base_query && base_query < path_end) path_end = base_query;

        // count the leading slashes of the reference
        boolean slash_preceeding = false;
        // sub_length is the count of leading slashes in the reference and selects the case below.
        int sub_length = 0;
        for (int rel_scheme_end = 0; rel_scheme_end != tail; ++rel_scheme_end)
        {
            if (('/' != uri.charAt(rel_scheme_end)))
                break;
            ++sub_length;
        }

        switch (sub_length)
        {
          case 0:
            {
                // relative path reference, so find the prefix of a base path
                final int slash = base.lastIndexOf('/', path_end - 1);
                if (slash < path_start)
                {
                  path_end = path_start;
                }
                else if (base.charAt(slash - 1) != '/')
                {
                  path_end = slash + 1;
                }
                else if (slash != path_end - 1)
                {
                  path_end = path_end;
                  slash_preceeding = true;
                }
            }
            break;
          case 1:
            {
                // absolute path reference
                if (base.regionMatches(current, "//", 0, 2))
                {
                    // net_path
                    int slash_count = 2;
                    current += 2;
                    do{
                        do{
                            if (current == path_end) break;
                            if ('/' != base.charAt(current)) break;
                            ++slash_count;
                            ++current;
                        }while(true);

                        if (slash_count == 1) break;

                        // search for a single slash indicating abs_path
                        int slash = base.indexOf('/', current);
                        if (slash < 0 || slash >= path_end) break;
                        slash_count = 1;
                        current = slash + 1;
                    }while(true);

                    if (slash_count == 1)
                    {
                        // slash is pressent so it replaces previous path
                        path_end = current - 1;
                    }
                    else if (current == path_end)
                    {
                        // a single slash is pressent, so it replaces previous path
                        path_end = path_end - 1;
                    }
                    else
                    {
                        // no slash indicating abs_path, so it replaces authority too
                        path_end = path_end;
                    }
                }
                else
                {
                    // no authority, so the reference follows the ':'
                    path_end = path_start;
                }
            }
            break;
          default:
            {
                // compare segments of refered and current uri
                int refered_length = sub_length;

                if (base.regionMatches(scheme_end + 1, uri, 0, refered_length))
                {
                    int previous = path_start;
                    current = path_start + refered_length;
                    int segment_end;

                    // skip the rest of the leading slashes
                    for (;
                         (current != path_end) && ('/' == base.charAt(current));
                         ++current);
                    // Each pass finds the next slash run; a run shorter than the reference's slash
                    // prefix ends the segment, while a run at least as long becomes previous and
                    // the walk continues.
                    for (;;)
                    {
                        if (current == path_end)
                        {
                            segment_end = current;
                            break;
                        }
                        int slash = base.indexOf('/', current + 1);
                        if (0 > slash || slash >= path_end)
                        {
                            segment_end = path_end;
                            break;
                        }
                        int next;
                        for (next = slash + 1;
                             (next != path_end) && ('/' == base.charAt(next));
                             ++next);
                        // stop at a run of slashes shorter than the reference prefix
                        if (next - slash < refered_length)
                        {
                            segment_end = slash;
                            break;
                        }
                        previous = slash;
                        current = next;
                    }

                    // If the last run reached has exactly the reference's slash count the cut is
                    // made before it, otherwise at segment_end.
                    if (current - previous == refered_length)
                    {
                        path_end = previous;
                    }
                    else
                    {
                        path_end = segment_end;
                    }
                }
                else
                {
                    path_end = path_start;
                }
            }
        }

        char[] buf = new char [path_end + (slash_preceeding? 1 : 0) + tail];
        base.getChars(0, path_end, buf, 0);
        for (int i = 0; i != (slash_preceeding?1:0); ++i)
        {
            buf[path_end + i] = '/';
        }
        uri.getChars(0, tail, buf, path_end + (slash_preceeding?1:0));
        return new String(buf);
    }

    /**
     * Returns the reference unchanged when either the base or the combined URL cannot be built.
     * When the base's file part holds a '?', the base string is reparsed without everything from
     * its first '?', so java.net.URL resolves against the path alone.
     */
    private static String resolveRelative(final String base, final String relative)
    {
        String resolved;

        URL base_is = newURL(base);

        if (base_is == null)
        {
            resolved = relative;
        }
        else
        {
            // if query is present, it is not part of the path
            if (0 <= base_is.getFile().indexOf('?'))
            {
                int q = base.indexOf('?');
                if (0 <= q)
                {
                    URL tmp = newURL(base.substring(0, q));
                    if (tmp != null) base_is = tmp;
                }
            }

            URL url_is = newURL(base_is, relative);
            if (url_is != null)
                resolved = url_is.toExternalForm();
            else
                resolved = relative;
        }

        return resolved;
    }




    private static int indexOfScheme(final String url)
    {
        boolean found = false;
        int end = url.length();
        int pos = 0;
        for (; pos != end; ++pos)
        {
            char chr = url.charAt(pos);
            if (chr == ':')
            {
                found = (pos != 0); // URL cannot have zero lenth scheme
                break;
            }
            if (('a' <= chr) && (chr <= 'z')) continue;
            if (('A' <= chr) && (chr <= 'Z')) continue;
            if (('0' <= chr) && (chr <= '9')) continue;
            if ((chr == '_') || (chr == '-')) continue;
            break;
        }

        return found? pos : (-1); // -1 means there is no scheme present or the scheme is invalid
    }

    private static int pathStart(final String ref, final int scheme)
    {
        if (ref.charAt(scheme) != ':') Debug.bug();
        int path_start = scheme + 1;
        int path_end = ref.indexOf('#');
        if (path_end < 0) path_end = ref.length();

        if (path_start + 4 <= path_end &&
            ref.charAt(path_start) == '/' &&
            ref.charAt(path_start + 1) == '/' &&
            ref.charAt(path_start + 2) != '/')
        {
            // If a subsequent slash was found, then resource name points
            // to that slash otherwise just after the colon.
            int slash = ref.indexOf('/', path_start + 3);
            if (0 <= slash && slash < path_end)
            {
                path_start = slash;
            }
        }

        return path_start;
    }

    public static String getProtocol(final String url)
    {
        if (url == null) Debug.bug();

        // The scheme keeps its original case; null when indexOfScheme finds none.
        String protocol = null;
        int schemeIdx = indexOfScheme(url);
        if (0 <= schemeIdx)
        {
            protocol = url.substring(0, schemeIdx);
        }
        return protocol;
    }

    public static String getHost(final String url)
    {
        if (url == null) Debug.bug();

        String host;
        // java.net.URL is used when it accepts the string; otherwise parseHost reads the raw text,
        // giving "" when there is no authority and null when there is no scheme.
        URL url_is = newURL(url);
        if (url_is != null)
        {
            host = url_is.getHost();
            if (host == null) host = "";
        }
        else
        {
            host = parseHost(url);
        }

        return host;
    }

    public static int getPort(final String url)
    {
        if (url == null) Debug.bug();

        int port;
        // URL.getPort gives -1 when no port is written, and the raw parser also uses -1 for a
        // missing or rejected port.
        URL url_is = newURL(url);
        if (url_is != null)
        {
            port = url_is.getPort();
        }
        else
        {
            port = parsePort(url);
        }

        return port;
    }

    public static String getPath(final String url)
    {
        if (url == null) Debug.bug();

        String path;
        // URL.getFile includes the query, and the raw parser likewise returns everything from the
        // path start up to the fragment.
        URL url_is = newURL(url);
        if (url_is != null)
        {
            path = url_is.getFile();
            if (path == null) path = "";
        }
        else
        {
            path = parsePath(url);
        }

        return path;
    }

// Utility methods to extract substrings from url.

    private static String parseHost(final String url)
    {
        String host;
        int scheme = indexOfScheme(url);
        if (0 <= scheme)
        {
            // Without an authority the path starts right after the colon, so start equals
            // path_start and the host is empty. Otherwise leading slashes are skipped, and a last
            // ':' before the path is taken as the host's end only if parsePortDigits accepts what
            // follows it.
            int start = scheme + 1;  // Skip a scheme colon
            int path_start = pathStart(url, scheme);
            if (start != path_start)
            {
                // Skip double slash
                while (url.charAt(start) == '/') ++start;

                int port_start = path_start;
                int port = url.lastIndexOf(':', port_start - 1);
                if (port >= start && parsePortDigits(url, port + 1, port_start) != (-1))
                    port_start  = port;

                host = url.substring(start, port_start);
            }
            else
            {
                host = "";
            }
        }
        else
        {
            host = null;
        }

        return host;
    }

    private static int parsePort(final String url)
    {
        int port = -1;
        // The colon search runs backward from just before the path start and must land after the
        // authority's leading slashes, so a ':' inside the path is never read as a port.
        int scheme = indexOfScheme(url);
        if (0 <= scheme)
        {
            int start = scheme + 1;
            int path_start = pathStart(url, scheme);
            if (start != path_start)
            {
                // Skip double slash
                while (url.charAt(start) == '/') ++start;
                int port_start = path_start;
                int colon = url.lastIndexOf(':', port_start - 1);
                if (0 <= colon && colon >= start)
                port = parsePortDigits(url, colon + 1, port_start);
            }
        }
        return port;
    }

    private static int parsePortDigits(final String url, final int start, final int end)
    {
        int port;
        // A negative parse result means no port. The char cast keeps the low 16 bits, so it equals
        // the value only for 0 to 65535; 70000 becomes 4464 and is rejected.
        long digit = CharKit.parseInt(url, start, end);
        if (digit < 0 || (char) (digit = (int) digit) != digit)
        {
            // target port number is negative or greater than 0xffff
            port = (-1);
        }
        else
        {
            port = (int) digit;
        }
        return port;
    }

    private static String parsePath(final String url)
    {
        String path;
        int scheme = indexOfScheme(url);
        if (0 <= scheme)
        {
            int start = pathStart(url, scheme);

            // Skip ref
            int ref = url.indexOf('#', start);
            if (ref < 0) ref = url.length();
            path = url.substring(start, ref);
        }
        else
        {
            path = null;
        }

        return path;
    }

// Static util methods

    public static URL newURL(final String spec)
    {
        // Both overloads return null instead of throwing when java.net.URL rejects the input, and
        // trace the failing input through Debug.
        URL url_is;
        try
        {
            url_is = new URL(spec);
        }
        catch (MalformedURLException ex)
        {
            url_is = null;
            Debug.trace("Cannot construct url from " + spec);
        }
        return url_is;
    }

    public static URL newURL(final URL context, final String spec)
    {
        URL url_is;
        try
        {
            url_is = new URL(context, spec);
        }
        catch (MalformedURLException ex)
        {
            url_is = null;
            Debug.trace("Cannot construct url from " + context + " and " + spec);
        }
        return url_is;
    }
}
