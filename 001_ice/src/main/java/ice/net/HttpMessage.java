package ice.net;

import ice.util.net.HeaderMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * An HTTP message: a start line, an ordered list of header fields (names compared ignoring case)
 * and an optional entity body.
 */
public abstract class HttpMessage implements Cloneable, Serializable {

    private String httpVersion;

    /**
     * Fields keep the order they were put in, and getMessage writes them in that order.
     */
    private HeaderMap headers = new HeaderMap();

    /**
     * Null for a message without a body.
     */
    private EntityBody entityBody;

    protected HttpMessage(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    /**
     * The request line or the status line, without the line end.
     */
    protected abstract String getStartLine();

    public String getHttpVersion() {
        return httpVersion;
    }

    public void putHeader(String fieldName, String fieldValue) {
        headers.putHeader(fieldName, fieldValue);
    }

    public void removeHeaders(String fieldName) {
        headers.removeHeaders(fieldName);
    }

    public boolean containsHeader(String fieldName) {
        return headers.containsFieldName(fieldName);
    }

    public String[] getFieldValues(String fieldName) {
        return headers.getFieldValues(fieldName);
    }

    /**
     * Returns null when there is no header at that index.
     */
    public String getFieldName(int index) {
        // Out-of-range indexes, negative ones included, give null rather than an exception.
        return (index >= 0 && index < headers.getSize()) ? headers.getFieldName(index) : null;
    }

    public String getFieldValue(int index) {
        return (index >= 0 && index < headers.getSize()) ? headers.getFieldValue(index) : null;
    }

    public int getHeaderCount() {
        return headers.getSize();
    }

    public void clearHeaders() {
        headers.clear();
    }

    public EntityBody getEntityBody() {
        return entityBody;
    }

    /**
     * A body held in memory gets a Content-Length header unless the message has one.
     */
    public void setEntityBody(EntityBody entityBody) {
        this.entityBody = entityBody;
        // Only a body held in memory has a known length, so a streamed body gets no
        // Content-Length. A 5-byte body gives "Content-Length: 5". A header already present is
        // kept as it is.
        if (entityBody != null && entityBody.getBytes() != null &&
            !containsHeader("Content-Length")) {
            putHeader("Content-Length", String.valueOf(entityBody.getBytes().length));
        }
    }

    /**
     * The start line and the header fields, ending with the empty line.
     */
    public String getMessage() {
        return getMessage(false);
    }

    /**
     * With withBody, a body held in memory follows the head as ISO-8859-1 text.
     */
    public String getMessage(boolean withBody) {
        // Every line ends in CR LF, and an empty line closes the head, e.g. "GET /
        // HTTP/1.1\r\nHost: a\r\n\r\n".
        StringBuffer sb = new StringBuffer(getStartLine()).append("\r\n");
        int n = headers.getSize();
        for (int ii = 0; ii < n; ii++) {
            sb.append(headers.getFieldName(ii)).append(": ")
              .append(headers.getFieldValue(ii)).append("\r\n");
        }
        sb.append("\r\n");
        if (withBody && entityBody != null && entityBody.getBytes() != null) {
            try {
                // ISO-8859-1 maps each byte to one char, so encoding the text the same way gives
                // the bytes back.
                sb.append(new String(entityBody.getBytes(), "ISO-8859-1"));
            }
            catch (UnsupportedEncodingException ex) {
                // ISO-8859-1 is always there
            }
        }
        return sb.toString();
    }

    /**
     * The message as sent on the wire: the head and a body held in memory.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Characters above U+00FF in the head become '?' in this encoding.
            out.write(getMessage(false).getBytes("ISO-8859-1"));
        }
        catch (java.io.IOException ex) {
            // cannot happen for a ByteArrayOutputStream
        }
        // A streamed body is not included, so for it only the head is returned.
        if (entityBody != null && entityBody.getBytes() != null) {
            byte[] body = entityBody.getBytes();
            out.write(body, 0, body.length);
        }
        return out.toByteArray();
    }

    /**
     * A copy with its own header list; the entity body is shared.
     */
    public Object clone() {
        try {
            HttpMessage copy = (HttpMessage) super.clone();
            // Without its own copy, headers put on the clone would show on the original too.
            copy.headers = (HeaderMap) headers.clone();
            return copy;
        }
        catch (CloneNotSupportedException ex) {
            // HttpMessage implements Cloneable, so super.clone does not throw here.
            throw new InternalError(ex.toString());
        }
    }

    public String toString() {
        return getStartLine();
    }

    /**
     * The body of a message, either held in memory or read from a stream.
     */
    public static class EntityBody implements Serializable {

        private byte[] bytes;

        /**
         * Transient because a stream cannot be serialized; after deserialization a streamed body
         * has neither bytes nor a stream.
         */
        private transient InputStream inputStream;

        public EntityBody(byte[] bytes) {
            this.bytes = bytes;
        }

        public EntityBody(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        /**
         * The bytes of a body held in memory, or null for a streamed body.
         */
        public byte[] getBytes() {
            return bytes;
        }

        /**
         * A new stream over a body held in memory, or the stream the body reads from.
         */
        public InputStream getInputStream() {
            // For a held body each call starts again at byte 0. A streamed body hands back the
            // same stream every time, and it can be read only once.
            return (bytes != null) ? new ByteArrayInputStream(bytes) : inputStream;
        }
    }
}
