package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

/**
 * An HTTP response message: version, status code and reason phrase, headers and a body.
 */
public class HttpResponse extends HttpMessage {

    private int statusCode;

    private String reasonPhrase;

    /**
     * -1 until setResponseTime is called.
     */
    private long responseTime = -1;

    public HttpResponse(String httpVersion, int statusCode, String reasonPhrase) {
        super(httpVersion);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Builds a response from what a connection has received: its status line (header field 0)
     * and its other header fields.
     */
    public static HttpResponse createHttpResponse(java.net.HttpURLConnection urlConnection)
        throws ProtocolException {
        // Header field 0 of java.net.HttpURLConnection is the status line, which has no key.
        String statusLine = urlConnection.getHeaderField(0);
        if (statusLine == null) {
            throw new ProtocolException("No status line");
        }
        HttpResponse response = HttpParser.parseStatusLine(statusLine);
        // The loop ends at the first missing value. A field with a null key is skipped, and the
        // loop goes on.
        for (int ii = 1; ; ii++) {
            String value = urlConnection.getHeaderField(ii);
            if (value == null) {
                break;
            }
            String name = urlConnection.getHeaderFieldKey(ii);
            if (name != null) {
                response.putHeader(name, value);
            }
        }
        return response;
    }

    protected String getStartLine() {
        return getStatusLine();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public String getStatusLine() {
        // A null reason drops the space, giving "HTTP/1.1 200" rather than "HTTP/1.1 200 null". An
        // empty reason, as the parser gives, leaves a trailing space.
        return getHttpVersion() + " " + statusCode +
            ((reasonPhrase != null) ? " " + reasonPhrase : "");
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    /**
     * Closes a body that is read from a connection. A body held in memory stays.
     */
    public void dispose() {
        EntityBody body = getEntityBody();
        // Null bytes mark a streamed body. For a held body getInputStream would make a new
        // in-memory stream, so nothing is closed.
        if (body != null && body.getBytes() == null && body.getInputStream() != null) {
            InputStream in = body.getInputStream();
            try {
                in.close();
            }
            catch (IOException ex) {
                // already gone
            }
        }
    }
}
