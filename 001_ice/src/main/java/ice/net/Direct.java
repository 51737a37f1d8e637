package ice.net;

import java.net.URL;

/**
 * A route straight to the server of the requested URL.
 */
public class Direct extends ConnectionRoute {

    /**
     * The route goes to the host of requestedUrl itself.
     */
    public Direct(URL requestedUrl) {
        super(requestedUrl);
    }

    public String toString() {
        return "Direct [" + getRequestedUrl() + "]";
    }
}
