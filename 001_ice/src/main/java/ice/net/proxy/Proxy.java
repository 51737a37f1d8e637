/*
 * A serializable proxy endpoint: the Indirect superclass holds host and port, and this class adds
 * a protocol, a tunneling flag and optional authentication. Every constructor funnels into the
 * four-argument one, which checks and normalizes the protocol. ProxyManager files proxies under
 * getProtocol(), so the normalized form is what later lookups match against.
 */
package ice.net.proxy;

import ice.net.Authentication;
import ice.net.Indirect;

import java.io.Serializable;

public class Proxy
    extends Indirect
    implements Serializable
{
    /**
     * Null until setAuthentication is called; equals treats two null values as equal.
     */
    private Authentication authentication;
    /**
     * Never null or blank once constructed, and kept trimmed and lower-cased.
     */
    private String protocol;
    /**
     * ProxyManager sets this to true for the https proxy it builds from system properties.
     */
    private boolean tunneling;

    //-------------------------------------------------------------------------------------
    public Proxy(String host)
        throws IllegalArgumentException
    {
        // A host alone means an http proxy on port 80 without tunneling.
        this("http", host, 80, false);
    }

    //-------------------------------------------------------------------------------------
    public Proxy(String host, int port)
        throws IllegalArgumentException
    {
        this("http", host, port, false);
    }

    //-------------------------------------------------------------------------------------
    public Proxy(String protocol, String host, int port)
        throws IllegalArgumentException
    {
        this(protocol, host, port, false);
    }

    //-------------------------------------------------------------------------------------
    public Proxy(String protocol, String host, int port, boolean tunneling)
        throws IllegalArgumentException
    {
        super(host, port);
        // Runs after the superclass constructor has taken host and port, so a bad protocol is
        // reported only after those are accepted.
        checkProtocol(protocol);
        // Normalizing here makes " HTTPS " and "https" produce the same protocol, so both land
        // under the same global-proxy key.
        this.protocol = protocol.trim().toLowerCase();
        this.tunneling = tunneling;
    }

    //-------------------------------------------------------------------------------------
    public Proxy(String host, int port, String protocol)
    {
        // The host, port, protocol order is accepted as well as protocol, host, port; both reach
        // the same checks.
        this(protocol, host, port);
    }

    //-------------------------------------------------------------------------------------
    public Proxy(String host, int port, String protocol, boolean tunneling)
    {
        this(protocol, host, port, tunneling);
    }

    //-------------------------------------------------------------------------------------
    public boolean equals(Object obj)
    {
        // Equal only when host and port match through the superclass, and protocol, tunneling flag
        // and authentication all match too.
        if(obj instanceof Proxy)
            return(super.equals(obj) && protocol.equals(((Proxy) obj).getProtocol()) && tunneling == ((Proxy) obj).isTunneling() && (authentication == null ? ((Proxy) obj).getAuthentication() == null : authentication.equals(((Proxy) obj).getAuthentication())));
        return(false);
    }

    //-------------------------------------------------------------------------------------
    public final Authentication getAuthentication()
    {
        return(authentication);
    }

    //-------------------------------------------------------------------------------------
    public final String getProtocol()
    {
        return(protocol);
    }

    //-------------------------------------------------------------------------------------
    public Authentication getProxyAuthentication()
    {
        // Alias that reads the same field as getAuthentication.
        return(getAuthentication());
    }

    //-------------------------------------------------------------------------------------
    public final boolean isTunneling()
    {
       return(tunneling);
    }

    //-------------------------------------------------------------------------------------
    public final void setAuthentication(Authentication authentication)
    {
        this.authentication = authentication;
    }

    //-------------------------------------------------------------------------------------
    public void setProxyAuthentication(Authentication authentication)
    {
        setAuthentication(authentication);
    }

    //-------------------------------------------------------------------------------------
    public String toString()
    {
       // Shows only host and port; protocol, tunneling and authentication are left out.
       return(new StringBuffer().append("Proxy [host: ").append(getHost()).append(", ").append("port: ").append(getPort()).append("]").toString());
    }

    //-------------------------------------------------------------------------------------
    protected final void checkProtocol(String protocol)
        throws IllegalArgumentException
    {
        // Whitespace-only values such as "  " are rejected like empty ones, because trim() runs
        // before the length check.
        if(protocol == null)
            throw(new IllegalArgumentException("protocol is null"));
        else if(protocol.trim().length() == 0)
            throw(new IllegalArgumentException("protocol is empty"));
    }
}
