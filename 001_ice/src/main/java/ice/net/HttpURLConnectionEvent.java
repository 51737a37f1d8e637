package ice.net;

import java.util.EventObject;

/**
 * An event of an HttpURLConnection (the source). Its id is 1 when the request is prepared, 2 when
 * it is sent and 3 when the response has arrived. Consuming event 1 cancels the request, and
 * consuming event 3 cancels the response.
 */
public class HttpURLConnectionEvent extends EventObject {

    private int id;

    private HttpRequest request;

    private HttpResponse response;

    /**
     * False until consume is called. It is never reset, so a consumed event stays consumed.
     */
    private boolean consumed;

    public HttpURLConnectionEvent(HttpURLConnection source, int id, HttpRequest request,
                                  HttpResponse response) {
        super(source);
        this.id = id;
        this.request = request;
        this.response = response;
    }

    public int getID() {
        return id;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * Per the class comment, only ids 1 and 3 act on this.
     */
    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
