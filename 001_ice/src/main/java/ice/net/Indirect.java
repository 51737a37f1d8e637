package ice.net;

/**
 * A route through an intermediary at a host and port.
 */
public class Indirect extends ConnectionRoute {

    private String host;

    private int port;

    /**
     * The host must not be null or blank, and the port must lie in 0..65535.
     */
    public Indirect(String host, int port) throws IllegalArgumentException {
        // Not tied to a requested URL, so getRequestedUrl gives null.
        super(null);
        if (host == null) {
            throw new IllegalArgumentException("host is null");
        }
        else if (host.trim().length() == 0) {
            throw new IllegalArgumentException("host is empty");
        }
        // Port 0 is accepted. Only values outside 0..65535 fail.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range: " + port);
        }
        // Stored trimmed, so " proxy " and "proxy" compare equal.
        this.host = host.trim();
        this.port = port;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    /**
     * Host names are compared ignoring case.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Indirect) {
            Indirect other = (Indirect) obj;
            return host.equalsIgnoreCase(other.host) && port == other.port;
        }
        return false;
    }

    public int hashCode() {
        // Lower-cased to agree with equalsIgnoreCase, so "Proxy" and "proxy" on one port hash
        // alike.
        return host.toLowerCase().hashCode() * 31 + port;
    }

    public String toString() {
        return "Indirect [host: " + host + ", port: " + port + "]";
    }
}
