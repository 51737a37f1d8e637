package ice.net;

/**
 * An HTTP request message: method, request URI and version, headers and an optional body.
 */
public class HttpRequest extends HttpMessage {

    private String method;

    private String requestURI;

    /**
     * -1 until setRequestTime is called.
     */
    private long requestTime = -1;

    public HttpRequest(String method, String requestURI, String httpVersion) {
        super(httpVersion);
        this.method = method;
        this.requestURI = requestURI;
    }

    protected String getStartLine() {
        return method + " " + requestURI + " " + getHttpVersion();
    }

    /**
     * The number of bytes getBytes gives.
     */
    public int getLength() {
        // The whole message is built just to count it. A streamed body adds nothing to the count.
        return getBytes().length;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }
}
