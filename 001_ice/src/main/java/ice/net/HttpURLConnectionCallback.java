package ice.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Lets a caller supply the sockets of an HttpURLConnection.
 *
 * @see HttpURLConnection#setHttpURLConnectionCallback
 */
public interface HttpURLConnectionCallback {

    /**
     * Given the looked-up address, or the local host address when useIp is false.
     */
    public SimpleSocket createSimpleSocket(InetAddress address, int port) throws IOException;

    /**
     * When false, the host name is not looked up and the local host address is used.
     */
    public boolean useIp();
}
