package ice.net;

import java.net.ProtocolException;

/**
 * Parses the status line and the header lines of an HTTP response.
 */
public class HttpParser {

    private HttpParser() {
    }

    /**
     * "HTTP/1.1 200 OK" gives a response with version, status code and reason phrase; the reason
     * may be missing. Anything else is a ProtocolException.
     */
    public static HttpResponse parseStatusLine(String statusLine)
        throws ProtocolException {
        String line = statusLine.trim();
        // The prefix is matched ignoring case, so "http/1.0" passes and is upper-cased at the end.
        if (!line.regionMatches(true, 0, "HTTP/", 0, 5)) {
            throw new ProtocolException("Invalid status line: " + statusLine);
        }
        // Leading spaces are gone after the trim, so the first space ends the version.
        int sp1 = line.indexOf(' ');
        if (sp1 == -1) {
            throw new ProtocolException("Invalid status line: " + statusLine);
        }
        String version = line.substring(0, sp1);
        String rest = line.substring(sp1 + 1).trim();
        int sp2 = rest.indexOf(' ');
        String code = (sp2 == -1) ? rest : rest.substring(0, sp2);
        // "HTTP/1.1 404 Not Found" gives version "HTTP/1.1", code "404" and reason "Not Found".
        // "HTTP/1.1 200" gives an empty reason.
        String reason = (sp2 == -1) ? "" : rest.substring(sp2 + 1).trim();
        int statusCode;
        try {
            statusCode = Integer.parseInt(code);
        }
        catch (NumberFormatException ex) {
            throw new ProtocolException("Invalid status code: " + statusLine);
        }
        // The code must be three characters and at least 100, so "099", "-12" and "1000" fail,
        // while anything from 100 to 999 passes.
        if (code.length() != 3 || statusCode < 100) {
            throw new ProtocolException("Invalid status code: " + statusLine);
        }
        return new HttpResponse(version.toUpperCase(), statusCode, reason);
    }

    /**
     * Adds one header field to the response. The line may still end in CR LF, and continuation
     * lines (starting with a space or a tab) are joined with a single space. Empty lines are
     * skipped; a line without a name and a colon is a ProtocolException.
     */
    public static void parseHeader(String line, HttpResponse response)
        throws ProtocolException {
        // The trim removes a trailing CR LF as well as the outer spaces.
        String field = line.trim();
        if (field.length() == 0) {
            return;
        }
        int colon = field.indexOf(':');
        // A colon at index 0 means an empty name.
        if (colon <= 0) {
            throw new ProtocolException("Invalid header: " + line);
        }
        String name = field.substring(0, colon).trim();
        // A name with an inner space, such as "Content Type: x", is rejected.
        if (name.length() == 0 || name.indexOf(' ') != -1) {
            throw new ProtocolException("Invalid header: " + line);
        }
        StringBuffer value = new StringBuffer();
        String raw = field.substring(colon + 1);
        int start = 0;
        // Each line of a folded value is trimmed, and the lines are joined by one space, so
        // "a,\r\n  b" gives "a, b". Blank lines add nothing. When start reaches the end, the last
        // part is empty.
        while (start <= raw.length()) {
            int end = raw.indexOf('\n', start);
            String part = ((end == -1) ? raw.substring(start) : raw.substring(start, end)).trim();
            if (part.length() > 0) {
                if (value.length() > 0) {
                    value.append(' ');
                }
                value.append(part);
            }
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        response.putHeader(name, value.toString());
    }
}
