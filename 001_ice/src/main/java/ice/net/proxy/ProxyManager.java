/*
 * Decides which proxy, if any, a connection to a given host, port and protocol should use. It
 * keeps exclusion lists of exact hosts, wildcard domains and ports, an on/off switch, one global
 * proxy per protocol, and per-domain proxies filed under protocol-plus-domain keys. getProxy first
 * applies the switch and the exclusions, then takes the proxy of the longest matching domain
 * suffix, and falls back to the global proxy. The constructor seeds all of this from system
 * properties. readProxies and writeProxies persist the five collections in one fixed order.
 */
package ice.net.proxy;

import ice.debug.Debug;
import ice.net.ConnectionRoute;
import ice.util.Defs;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyManager
    implements ProxyResolver
{
    /**
     * Stored lower-cased, without a leading "*" and "." of the pattern, so "*.example.com" and
     * "*example.com" are kept as "example.com".
     */
    private Vector nonProxyDomains;
    /**
     * Exact host names, stored lower-cased and without duplicates.
     */
    private Vector nonProxyHosts;
    /**
     * Integer objects in the range 0 to 65536, without duplicates.
     */
    private Vector nonProxyPorts;
    /**
     * Stays false until a proxy system property is found or setProxyUse is called; while false,
     * getProxy returns null for every host.
     */
    private boolean proxyUse;
    // keyed by protocol
    private Hashtable globalProxies;
    // keyed by protocol followed by domain
    private Hashtable domainProxies;

    //-----------------------------------------------------------------------------
    public ProxyManager()
    {
        nonProxyDomains = new Vector();
        nonProxyHosts = new Vector();
        nonProxyPorts = new Vector();
        globalProxies = new Hashtable();
        domainProxies = new Hashtable();
        // Runs after every collection exists, because loading the properties fills them.
        loadSystemProperties();
    }

    //-----------------------------------------------------------------------------
    public synchronized void addNonProxyDomainOrHost(String domain)
    {
        if(domain == null)
            return;
        // A "*" anywhere in the entry makes it a wildcard domain; anything else is treated as an
        // exact host.
        if(domain.indexOf("*") != -1)
            addNonProxyDomain(domain);
        else
            addNonProxyHost(domain);
    }

    //-----------------------------------------------------------------------------
    public synchronized void addNonProxyDomain(String domain)
    {
        String lowercaseDomain;

        if(domain == null)
            return;
        else
        {
            // drop the leading "*" and "." of the wildcard pattern
            lowercaseDomain = domain.replaceFirst("^\\*?\\.?", "").toLowerCase();
            // Duplicates are dropped after normalization, so "*.example.com" and "example.com" end
            // up as one entry.
            if(!nonProxyDomains.contains(lowercaseDomain))
                nonProxyDomains.addElement(lowercaseDomain);
        }
    }

    //-----------------------------------------------------------------------------
    public synchronized void addNonProxyHost(String host)
    {
        String lowercaseHost;

        if(host == null)
            return;
        else
        {
            // Lower-casing here lets lookups match regardless of the case the entry was written
            // in.
            lowercaseHost = host.toLowerCase();
            if(!nonProxyHosts.contains(lowercaseHost))
                nonProxyHosts.addElement(lowercaseHost);
        }
    }

    //-----------------------------------------------------------------------------
    public synchronized void addNonProxyPort(int port)
    {
        Integer integerPort;

        // Negative ports and ports above 65536 are ignored without any error.
        if(port < 0)
            return;
        else if(port > 65536)
            return;
        else
        {
            integerPort = new Integer(port);
            if(!nonProxyPorts.contains(integerPort))
                nonProxyPorts.addElement(integerPort);
        }
    }

    //-----------------------------------------------------------------------------
    public synchronized void clearNonProxyDomains()
    {
        nonProxyDomains.clear();
    }

    //-----------------------------------------------------------------------------
    public synchronized void clearNonProxyHosts()
    {
        nonProxyHosts.clear();
    }

    //-----------------------------------------------------------------------------
    public synchronized void clearNonProxyPorts()
    {
        nonProxyPorts.clear();
    }

    //-----------------------------------------------------------------------------
    public ConnectionRoute findProxyForUrl(URL url)
    {
        // url.getPort() is -1 when the URL names no port, and getProxy maps that to a default
        // port.
        if(url == null)
            return(null);
        else
            return(getProxy(url.getHost(), url.getPort(), url.getProtocol()));
    }

    //-------------------------------------------------------------------------------------
    public String[] getNonProxyDomains()
    {
        // Returns a fresh array, so callers cannot change the list through it.
        String nonProxyDomainsString[] = new String[nonProxyDomains.size()];
        nonProxyDomains.copyInto(nonProxyDomainsString);
        return(nonProxyDomainsString);
    }

    //-------------------------------------------------------------------------------------
    public String[] getNonProxyHosts()
    {
        String nonProxyHostsString[] = new String[nonProxyHosts.size()];
        nonProxyHosts.copyInto(nonProxyHostsString);
        return(nonProxyHostsString);
    }

    //-------------------------------------------------------------------------------------
    public int[] getNonProxyPorts()
    {
        // Unboxes the stored Integer objects into a new primitive array.
        int nonProxyPortsInt[] = new int[nonProxyPorts.size()];
        for(int i = 0; i < nonProxyPortsInt.length; i++)
            nonProxyPortsInt[i] = ((Integer) nonProxyPorts.elementAt(i)).intValue();
        return(nonProxyPortsInt);
    }

    //-------------------------------------------------------------------------------------
    public Proxy getProxy(String host, int port)
    {
        // Treats the connection as http.
        return(getProxy(host, port, "http"));
    }

    //-------------------------------------------------------------------------------------
    public Proxy getProxy(String host, int port, String protocol)
    {
        Proxy newProxy;

        if(port >= 0 && port <= 65536)
            ;
        else if(protocol != null && protocol.equalsIgnoreCase("http"))
            port = 80;
        else if(protocol != null && protocol.equalsIgnoreCase("https"))
            port = 443;
        else
            port = 80;
        // The port check runs on the adjusted value, so excluding 80 also excludes http URLs that
        // name no port.
        if(!getProxyUse() || isNonProxyHost(host) || isNonProxyPort(port))
            return(null);
        // Once past the exclusions, a null protocol raises NullPointerException, either from
        // building the key buffer or from Hashtable.get.
        newProxy = getProxyForDomain(host, protocol);
        if(newProxy == null)
            newProxy = (Proxy) globalProxies.get(protocol);
        return(newProxy);
    }

    //-----------------------------------------------------------------------------
    public boolean isNonProxyHost(String host)
    {
        StringTokenizer tokenizer;
        int tokensCount;
        Vector tokens;
        StringBuffer domain;

        // First tries the whole name as an exact host or domain, then tries its suffixes below.
        if(nonProxyHosts.contains(host) || nonProxyDomains.contains(host))
            return(true);
        else
        {
            // Splits "a.example.com" into "a", "example" and "com".
            tokenizer = new StringTokenizer(host, ".");
            tokensCount = tokenizer.countTokens();
            tokens = new Vector();
            int i;
            for(i = 0; i < tokensCount; i++)
                tokens.addElement(tokenizer.nextToken());
            // Each pass tests the remaining tokens joined by dots and then drops the leftmost one,
            // so it tests "example.com" and then "com". Any listed domain that is a suffix
            // therefore excludes the host.
            for(; tokensCount != 0; tokensCount--)
            {
                domain = new StringBuffer();
                for(i = 0; i < tokensCount; i++)
                {
                    if(i != 0)
                        domain.append(".");
                    domain.append((String) tokens.elementAt(i));
                }
                if(nonProxyDomains.contains(domain.toString()))
                {
                    tokens.removeAllElements();
                    return(true);
                }
                tokens.removeElementAt(0);
            }
            return(false);
        }
    }

    //-----------------------------------------------------------------------------
    public boolean isNonProxyPort(int port)
    {
        Integer integerPort;

        integerPort = new Integer(port);
        return(nonProxyPorts.contains(integerPort));
    }

    //-----------------------------------------------------------------------------
    public synchronized void readProxies(ObjectInput objectInput)
    {
        // The objects must be read in the order writeProxies wrote them.
        if(objectInput == null)
            return;
        try
        {
            // A read failure is swallowed, and the fields assigned before the failure keep their
            // new values while the later ones keep their old ones.
            domainProxies = (Hashtable) objectInput.readObject();
            nonProxyHosts = (Vector) objectInput.readObject();
            nonProxyDomains = (Vector) objectInput.readObject();
            nonProxyPorts = (Vector) objectInput.readObject();
            globalProxies = (Hashtable) objectInput.readObject();
        }
        catch(ClassNotFoundException classNotFoundException) {}
        catch(IOException ioException) {}
        catch(ClassCastException classCastException) {}
    }

    //-----------------------------------------------------------------------------
    public synchronized void removeNonProxyDomain(String domain)
    {
        // Matches the stored form exactly, and domains are stored lower-cased without their
        // leading "*.", so the argument must use that form.
        if(nonProxyDomains.contains(domain))
            nonProxyDomains.removeElement(domain);
    }

    //-----------------------------------------------------------------------------
    public synchronized void removeNonProxyHost(String host)
    {
        if(nonProxyHosts.contains(host))
            nonProxyHosts.removeElement(host);
    }

    //-----------------------------------------------------------------------------
    public synchronized void removeNonProxyPort(int port)
    {
        Integer integerPort;

        integerPort = new Integer(port);
        if(nonProxyPorts.contains(integerPort))
            nonProxyPorts.removeElement(integerPort);
    }

    //-------------------------------------------------------------------------------------
    public synchronized void setNonProxyDomains(String[] nonProxyDomains)
    {
        // Replaces the domain list; each entry goes through the same normalization as
        // addNonProxyDomain.
        clearNonProxyDomains();
        for(int i = 0; i < nonProxyDomains.length; i++)
            addNonProxyDomain(nonProxyDomains[i]);
    }

    //-------------------------------------------------------------------------------------
    public synchronized void setNonProxyHosts(String hosts)
    {
        StringTokenizer tokenizer;
        String host;
        int tokensCount;

        // Clears only the host list. Wildcard entries go to the domain list, which is not cleared
        // here, so they build up across calls.
        clearNonProxyHosts();
        if(hosts == null || hosts.trim().length() == 0)
            return;
        // Entries are separated by "|", so "localhost|*.example.com" gives the host "localhost"
        // and the domain "example.com".
        tokenizer = new StringTokenizer(hosts, "|");
        tokensCount = tokenizer.countTokens();
        for(int i = 0; i < tokensCount; i++)
        {
            host = tokenizer.nextToken();
            if(Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                Debug.trace(new StringBuffer().append("HTTP non proxy host: ").append(host).toString());
            addNonProxyDomainOrHost(host);
        }
    }

    //-------------------------------------------------------------------------------------
    public synchronized void setNonProxyHosts(String[] nonProxyHosts)
    {
        clearNonProxyHosts();
        for(int i = 0; i < nonProxyHosts.length; i++)
            addNonProxyHost(nonProxyHosts[i]);
    }

    //-------------------------------------------------------------------------------------
    public synchronized void setNonProxyPorts(String ports)
    {
        StringTokenizer tokenizer;
        int port;
        int tokensCount;

        // The list is cleared even when the new value is null or blank, which leaves no excluded
        // ports.
        clearNonProxyPorts();
        if(ports == null || ports.trim().length() == 0)
            return;
        tokenizer = new StringTokenizer(ports, "|");
        tokensCount = tokenizer.countTokens();
        for(int i = 0; i < tokensCount; i++)
        {
            try
            {
                // A token that is not a number is skipped, and the tokens after it are still read.
                port = Integer.parseInt(tokenizer.nextToken());
                if(Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                    Debug.trace(new StringBuffer().append("HTTP non proxy port: ").append(port).toString());
                addNonProxyPort(port);
            }
            catch(NumberFormatException numberFormatException) { }
        }
    }

    //-------------------------------------------------------------------------------------
    public synchronized void setNonProxyPorts(int[] nonProxyPorts)
    {
        clearNonProxyPorts();
        for(int i = 0; i < nonProxyPorts.length; i++)
            addNonProxyPort(nonProxyPorts[i]);
    }

    //-----------------------------------------------------------------------------
    public synchronized void writeProxies(ObjectOutput objectOutput)
    {
        // Writes in the same order readProxies reads, and an IOException part-way through is
        // swallowed.
        if(objectOutput == null)
            return;
        try
        {
            objectOutput.writeObject(domainProxies);
            objectOutput.writeObject(nonProxyHosts);
            objectOutput.writeObject(nonProxyDomains);
            objectOutput.writeObject(nonProxyPorts);
            objectOutput.writeObject(globalProxies);
        }
        catch(IOException ioException) {}
    }

    //-------------------------------------------------------------------------------------
    public Proxy[] findProxy(String url_spec)
    {
        try
        {
            // A malformed spec gives null, the same result as having no proxy.
            URL url = new URL(url_spec);
            Proxy proxy = getProxy(url.getHost(), url.getPort(), url.getProtocol());
            if(proxy == null)
                return(null);
            else
                return(new Proxy[] { proxy });
        }
        catch(MalformedURLException e)
        {
            return(null);
        }
    }

    //-------------------------------------------------------------------------------------
    public String[] getNoProxy()
    {
        // Domains come first, followed by hosts; domains appear in their stored form without "*.".
        String[] domains = getNonProxyDomains();
        String[] hosts = getNonProxyHosts();
        String[] noProxy = new String[domains.length + hosts.length];
        System.arraycopy(domains, 0, noProxy, 0, domains.length);
        System.arraycopy(hosts, 0, noProxy, domains.length, hosts.length);
        return(noProxy);
    }

    //-------------------------------------------------------------------------------------
    public boolean isNoProxy(String domainOrHost)
    {
        // Applies the same host-and-suffix test used by getProxy, but does not check the proxy
        // switch or the ports.
        return(isNonProxyHost(domainOrHost));
    }

    //-------------------------------------------------------------------------------------
    public void setNoProxy(String domainOrHost)
    {
        addNonProxyDomainOrHost(domainOrHost);
    }

    //-------------------------------------------------------------------------------------
    public synchronized void setNoProxy(String[] hosts)
    {
        // Every entry is taken as an exact host here, even one containing "*".
        setNonProxyHosts(hosts);
    }

    //-------------------------------------------------------------------------------------
    public Proxy whatProxy(String host)
    {
        return(getProxy(host, 80, "http"));
    }

    //-------------------------------------------------------------------------------------
    public Proxy whatProxy(String host, String protocol)
    {
        // Only the exact lower-case "https" gets port 443; anything else is looked up with port
        // 80.
        if("https".equals(protocol))
            return(getProxy(host, 443, protocol));
        return(getProxy(host, 80, protocol));
    }

    //-----------------------------------------------------------------------------
    private void loadSystemProperties()
    {
        String httpProxyHost;
        int httpProxyPort;
        String httpsProxyHost;
        int httpsProxyPort;
        String httpNonProxyHosts;
        String httpNonProxyPorts;
        String proxyDomains;
        StringTokenizer tokenizer;
        String protocol, domain, host;
        int port;

        // An empty http.proxyHost is treated as unset. Any other value installs a global http
        // proxy and turns proxy use on.
        if(!((httpProxyHost = Defs.sysProperty("http.proxyHost")) == null) && httpProxyHost.equals(""))
            httpProxyHost = null;
        else if(httpProxyHost != null)
        {
            httpProxyPort = Defs.sysPropertyInt("http.proxyPort", 80);
            setGlobalProxy(new Proxy("http", httpProxyHost, httpProxyPort));
            setProxyUse(true);
            if(Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                Debug.trace(new StringBuffer().append("http.proxyHost is ").append(httpProxyHost).append(" ").append("http.proxyPort").append(" is ").append(httpProxyPort).toString());
        }
        if(!((httpsProxyHost = Defs.sysProperty("https.proxyHost")) == null) && httpsProxyHost.equals(""))
            httpsProxyHost = null;
        else if(httpsProxyHost != null)
        {
            // When https.proxyPort is absent, the port falls back to 80.
            httpsProxyPort = Defs.sysPropertyInt("https.proxyPort", 80);
            // The https proxy is created with tunneling on.
            setGlobalProxy(new Proxy("https", httpsProxyHost, httpsProxyPort, true));
            setProxyUse(true);
            if(Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                Debug.trace(new StringBuffer().append("https.proxyHost is ").append(httpsProxyHost).append(" ").append("https.proxyPort").append(" is ").append(httpsProxyPort).toString());
        }
        // The host list is replaced only when the property is present. Calling rereadProperties
        // repeats all of this without removing proxies added earlier or turning proxy use off.
        httpNonProxyHosts = Defs.sysProperty("http.nonProxyHosts");
        if(httpNonProxyHosts != null)
        {
            if(Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                Debug.trace(new StringBuffer().append("http.nonProxyHosts is ").append(httpNonProxyHosts).toString());
            setNonProxyHosts(httpNonProxyHosts);
        }
        httpNonProxyPorts = Defs.sysProperty("http.nonProxyPorts");
        if(httpNonProxyPorts != null)
        {
            if(Defs.sysPropertyBoolean("ice.net.debug.proxy", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false))
                Debug.trace(new StringBuffer().append("http.nonProxyPorts is ").append(httpNonProxyPorts).toString());
            setNonProxyPorts(httpNonProxyPorts);
        }
        // The value is read as repeated groups of protocol, domain, proxy host and proxy port;
        // "http:example.com:proxy:8080" maps example.com to proxy:8080 for http.
        proxyDomains = Defs.sysProperty("ice.net.proxydomains");
        if(proxyDomains != null)
        {
            setProxyUse(true);
            // entries of protocol, domain, proxy host and proxy port, separated by ':' or ';'
            tokenizer = new StringTokenizer(proxyDomains, ":;");
            try
            {
                // A trailing partial entry ends parsing through NoSuchElementException; entries
                // before it stay. A non-numeric port also ends parsing, keeping the entries before
                // it.
                while(tokenizer.hasMoreTokens())
                {
                    protocol = tokenizer.nextToken();
                    domain = tokenizer.nextToken();
                    host = tokenizer.nextToken();
                    port = Integer.parseInt(tokenizer.nextToken());
                    // The key uses the protocol as written, while the Proxy lower-cases its own
                    // copy, so "HTTP" entries are filed under "HTTPexample.com".
                    domainProxies.put(new StringBuffer().append(protocol).append(domain).toString(), new Proxy(protocol, host, port));
                }
            }
            catch(NoSuchElementException noSuchElementException) { }
            catch(NumberFormatException numberFormatException) { }
        }
    }

    //-----------------------------------------------------------------------------
    public void rereadProperties()
    {
        // Adds to the current state rather than resetting it first.
        loadSystemProperties();
    }

    //-----------------------------------------------------------------------------
    public boolean getProxyUse()
    {
        return(proxyUse);
    }

    //-----------------------------------------------------------------------------
    public void setProxyUse(boolean proxyUse)
    {
        this.proxyUse = proxyUse;
    }

    //-----------------------------------------------------------------------------
    public void removeAllProxies()
    {
        // Leaves the exclusion lists and the proxy switch unchanged.
        domainProxies.clear();
        globalProxies.clear();
    }

    //-----------------------------------------------------------------------------
    public void setGlobalProxy(Proxy proxy)
    {
        if(proxy == null)
            return;
        // Filed under the proxy's normalized protocol, so this replaces any earlier global proxy
        // for the same protocol.
        globalProxies.put(proxy.getProtocol(), proxy);
    }

    //-----------------------------------------------------------------------------
    public Proxy getGlobalProxy()
    {
        return(getGlobalProxy("http"));
    }

    //-----------------------------------------------------------------------------
    public Proxy getGlobalProxy(String protocol)
    {
        return((Proxy) globalProxies.get(protocol));
    }

    //-----------------------------------------------------------------------------
    public Proxy[] getAllGlobalProxies()
    {
        // Element order follows Hashtable enumeration order, which is not defined.
        Proxy proxiesArray[] = new Proxy[globalProxies.size()];
        Enumeration enumeration = globalProxies.elements();
        int i = 0;
        while(enumeration.hasMoreElements())
        {
            proxiesArray[i] = (Proxy) enumeration.nextElement();
            i++;
        }
        return(proxiesArray);
    }

    //-----------------------------------------------------------------------------
    public void setProxyDomain(String domain, Proxy proxy)
    {
        // Both parts are lower-cased, so "Example.COM" with an https proxy is filed under
        // "httpsexample.com".
        domainProxies.put(new StringBuffer().append(proxy.getProtocol().toLowerCase()).append(domain.toLowerCase()).toString(), proxy);
    }

    //-----------------------------------------------------------------------------
    public void removeProxy(String domain)
    {
        removeProxy(domain, "http");
    }

    //-----------------------------------------------------------------------------
    public void removeProxy(String domain, String protocol)
    {
        // Only the domain is lower-cased, so the protocol must already match the case used in the
        // key.
        domainProxies.remove(new StringBuffer().append(protocol).append(domain.toLowerCase()).toString());
    }

    //-----------------------------------------------------------------------------
    public void removeGlobalProxy(Proxy proxy)
    {
        String protocol;
        for(Enumeration enumeration = globalProxies.keys(); enumeration.hasMoreElements();)
        {
            protocol = (String) enumeration.nextElement();
            // Matches by identity, so an equal but distinct Proxy object is not removed.
            if((Proxy) globalProxies.get(protocol) == proxy)
                globalProxies.remove(protocol);
        }
    }

    //-----------------------------------------------------------------------------
    public Proxy getProxy(String host)
    {
        // Looks up http domain proxies only, without the proxy switch or exclusion checks.
        return(getProxyForDomain(host));
    }

    //-----------------------------------------------------------------------------
    public String[] getDomainsForProxy(Proxy proxy)
    {
        Vector domains = new Vector();
        String domainPlusProtocol;
        for(Enumeration enumeration = domainProxies.keys(); enumeration.hasMoreElements();)
        {
            domainPlusProtocol = (String) enumeration.nextElement();
            // Matches by identity, and the returned values are the full keys until the protocol
            // prefix is stripped below.
            if(domainProxies.get(domainPlusProtocol) == proxy)
                domains.addElement(domainPlusProtocol);
        }
        // Returns null rather than an empty array when no domain maps to this proxy.
        if(domains.size() == 0)
            return(null);
        String domains_[];
        domains_ = new String[domains.size()];
        for(int i = 0; i < domains.size(); i++)
        {
            domainPlusProtocol = (String) domains.elementAt(i);
            // Strips five characters from keys starting with "https" and four otherwise, the
            // length of "http".
            if(domainPlusProtocol.startsWith("https"))
                domains_[i] = domainPlusProtocol.substring(5);
            else
                domains_[i] = domainPlusProtocol.substring(4);
        }
        return(domains_);
    }

    //-----------------------------------------------------------------------------
    public Proxy getProxyForDomain(String domain, String protocol)
    {
        Proxy find = (Proxy) domainProxies.get(new StringBuffer().append(protocol).append(domain).toString());
        if(find != null)
            return(find);
        StringTokenizer tok = new StringTokenizer(domain, ".");
        Vector domains = new Vector();
        while(tok.hasMoreTokens())
            domains.addElement(tok.nextToken());
        StringBuffer key;
        int i;
        // try ever shorter parent domains
        while(domains.size() > 0)
        {
            key = new StringBuffer(protocol);
            for(i = 0; i < domains.size(); i++)
            {
                key.append((String) domains.elementAt(i));
                if(i + 1 < domains.size())
                    key.append(".");
            }
            find = (Proxy) domainProxies.get(key.toString());
            if(find != null)
            {
                domains.removeAllElements();
                return(find);
            }
            domains.removeElementAt(0);
        }
        return(null);
    }

    //-----------------------------------------------------------------------------
    public Proxy getProxyForDomain(String domain)
    {
        return(getProxyForDomain(domain, "http"));
    }

    //-----------------------------------------------------------------------------
    public void setProxyForDomain(String domain, Proxy proxy)
    {
        // Unlike setProxyDomain, nothing is lower-cased here, so the key keeps the case of both
        // protocol and domain.
        domainProxies.put(new StringBuffer().append(proxy.getProtocol()).append(domain).toString(), proxy);
    }

    //-----------------------------------------------------------------------------
    public Proxy[] getAllProxies()
    {
        Enumeration enumeration;
        int size = domainProxies.size();
        // Null for an empty map; otherwise one slot per key, so a proxy filed under several
        // domains appears once for each.
        if(size == 0)
            return(null);
        Proxy proxiesArray[] = new Proxy[size];
        enumeration = domainProxies.keys();
        for(int i = 0; i < size; i++)
            proxiesArray[i] = (Proxy) domainProxies.get(enumeration.nextElement());
        return(proxiesArray);
    }

    //-----------------------------------------------------------------------------
    public String[] getAllProxyDomainsByProtocol(String protocol)
    {
        Enumeration enumeration;
        int size = domainProxies.size();
        if(size == 0)
            return(null);
        Vector domains = new Vector();
        String nextDomain;
        enumeration = domainProxies.keys();
        for(int i = 0; i < size; i++)
        {
            nextDomain = (String) enumeration.nextElement();
            // The key prefix and the proxy's own protocol must both match, since "http" is also a
            // prefix of "https" keys.
            if(nextDomain.startsWith(protocol) && protocol.equalsIgnoreCase(((Proxy) domainProxies.get(nextDomain)).getProtocol()))
                domains.addElement(nextDomain.substring(protocol.length()));
        }
        // Null is returned only for an empty map; when no key matches, the result is an empty
        // array.
        String domainArray[] = new String[domains.size()];
        domains.copyInto(domainArray);
        return(domainArray);
    }

    //-----------------------------------------------------------------------------
    public Enumeration elements()
    {
        // Returns keys, which are protocol-plus-domain strings, not Proxy objects.
        if(domainProxies != null)
            return(domainProxies.keys());
        else
            return(null);
    }
}
