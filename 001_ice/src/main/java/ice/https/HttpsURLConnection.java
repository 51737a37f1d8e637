package ice.https;

import ice.debug.Debug;
import ice.net.Authentication;
import ice.net.HttpMessage;
import ice.net.HttpRequest;
import ice.net.HttpURLConnection;
import ice.net.HttpURLConnectionSettings;
import ice.net.proxy.Proxy;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.net.HeaderMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * This class uses HTTP to access a URL and process the result. It is a
 * protocol handler for https.
 */
public class HttpsURLConnection extends HttpURLConnection
{
    /**
     * Cached fallback HttpsURLConnectionSettings.
     */
    protected static HttpsURLConnectionSettings FALLBACK_HTTPS_URL_CONNECTION_SETTINGS;

    /**
     * Cached class instance of ice.ssl.CertificateManager.
     */
    private static Class certificateManagerClass;

    /**
     * Cached class instance of ice.ssl.SSLSocket.
     */
    private static Class sslSocketClass;

    /**
     * Cached constructor for ice.ssl.SSLSocket.
     */
    private static Constructor sslSocketConstructor;

    /**
     * Both classes are loaded by name so this class still loads when ice.ssl is absent; then they
     * stay null and the SSL paths below return null instead of failing.
     */
    static
    {
        try
        {
            // Both loads share one try block, so if CertificateManager is missing, SSLSocket is
            // not loaded either.
            certificateManagerClass = Class.forName
                ("ice.ssl.CertificateManager");
            sslSocketClass = Class.forName("ice.ssl.SSLSocket");
        }
        catch (ClassNotFoundException exception)
        {
            Debug.ex(exception);
        }

        // The copy must be made before the reassignment below, because it reads the current
        // fallbackSettings. Connections that fall back to fallbackSettings then get the HTTPS
        // settings.
        FALLBACK_HTTPS_URL_CONNECTION_SETTINGS = new HttpsURLConnectionSettings
            (fallbackSettings);
        fallbackSettings = FALLBACK_HTTPS_URL_CONNECTION_SETTINGS;
    }

    /**
     * Certificate manager for this URL connection, or null if no
     * certificate manager is set.
     */
    protected Object certificateManager;

    // Cached Class instances for getSocketTunnel().
    static Class socketClass;
    static Class stringClass;

    // Cached Class instance for getSocket().
    static Class inetAddressClass;

    /**
     * Creates a new HttpsURLConnection instance for the given URL with
     * the fallback HttpsURLConnectionSettings.
     * @param url the URL to connect to.
     */
    public HttpsURLConnection(URL url)
    {
        // Goes through the HttpsURLConnectionSettings overload, so the global certificate manager
        // is applied to the new instance.
        this(url, FALLBACK_HTTPS_URL_CONNECTION_SETTINGS);
    }

    /**
     * Creates a new HttpsURLConnection instance for the given URL with
     * protocol-specific settings.
     * @param url the URL to connect to.
     * @param settings the protocol-specific settings.
     */
    public HttpsURLConnection(URL url, HttpURLConnectionSettings settings)
    {
        // Java picks the overload by static type. Settings passed as HttpURLConnectionSettings
        // land here and leave certificateManager null, even when they are
        // HttpsURLConnectionSettings.
        super(url, settings);
    }

    /**
     * Creates a new HttpsURLConnection instance for the given URL with
     * protocol-specific settings.
     * @param url the URL to connect to.
     * @param settings the protocol-specific settings.
     */
    public HttpsURLConnection(URL url, HttpsURLConnectionSettings settings)
    {
        super(url, settings);
        // Only the reference is stored. A later setGlobalCertificateManager does not reach
        // instances that already exist.
        setInstanceCertificateManager(settings.getCertificateManager());
    }

    /**
     * Gets the ice.ssl.CertificateManager used by newly created
     * instances. If no ice.ssl.CertificateManager has been set, then
     * null will be returned.
     * @return the ice.ssl.CertificateManager used by newly created
     * instances, or null.
     */
    public static Object getGlobalCertificateManager()
    {
        return FALLBACK_HTTPS_URL_CONNECTION_SETTINGS.getCertificateManager();
    }

    /**
     * Gets the ice.ssl.CertificateManager used by this HttpsURLConnection.
     * @return the ice.ssl.CertificateManager used by this
     * HttpsURLConnection, or null.
     */
    public Object getInstanceCertificateManager()
    {
        return this.certificateManager;
    }

    /**
     * Sets the ice.ssl.CertificateManager used by newly created
     * instances. If null is given as the CertificateManager, then no
     * default CertificateManager will be used.
     * @param certificateManager the new default ice.ssl.CertificateManager.
     * @exception IllegalArgumentException when
     * <tt>certificateManager</tt> is not an instance of
     * ice.ssl.CertificateManager.
     */
    public static void setGlobalCertificateManager(Object certificateManager)
        throws IllegalArgumentException
    {
        // Validation happens in the settings object, so an invalid manager leaves the previous
        // global one in place.
        FALLBACK_HTTPS_URL_CONNECTION_SETTINGS.setCertificateManager(certificateManager);
    }

    /**
     * Sets the ice.ssl.CertificateManager used by this HttpsURLConnection.
     * @param certificateManager the new ice.ssl.CertificateManager for
     * this HttpsURLConnection.
     * @exception IllegalArgumentException when
     * <tt>certificateManager</tt> is not an instance of
     * ice.ssl.CertificateManager.
     */
    public void setInstanceCertificateManager(Object certificateManager)
        throws IllegalArgumentException
    {
        checkCertificateManager(certificateManager);
        this.certificateManager = certificateManager;
    }

    /**
     * Checks if certificateManager is an instance of
     * ice.ssl.CertificateManager.
     * @param certificateManager the object to check.
     * @exception IllegalArgumentException when
     * <tt>certificateManager</tt> is not null and not an instance of
     * ice.ssl.CertificateManager.
     */
    protected static void checkCertificateManager(Object certificateManager)
        throws IllegalArgumentException
    {
        // Null is accepted and means "no certificate manager".
        if (certificateManager != null &&
            !certificateManagerClass.isInstance(certificateManager))
        {
            throw new IllegalArgumentException("certificateManager is not an " +
                "instance of ice.ssl.CertificateManager");
        }
    }

    /**
     * Creates a socket connected to the given address and port.
     * @param host the address to connect the socket to.
     * @param port the port to connect the socket to.
     * @return a connected socket.
     * @exception IOException when a socket connection could not be made.
     */
    protected Socket createSocket (InetAddress host, int port) throws IOException
    {
        Socket socket = null;
        // With a proxy, host and port are where the CONNECT request is sent, so they must address
        // the proxy. The tunnel target comes from the URL.
        Proxy proxy = getProxy();
        if (proxy != null)
        {
            boolean tunnelSetup = false;
            socket = new Socket(host, port);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // A URL without an explicit port is tunnelled to host:443.
            int connectPort = url.getPort ();
            if(connectPort == -1)
                connectPort = getDefaultPort();
            // One CONNECT is sent per pass. The loop repeats only after a 407 challenge that
            // yields a usable authentication.
            while(!tunnelSetup)
            {
                HttpMessage connect =
                    new HttpRequest("CONNECT",
                                    url.getHost() + ":" + connectPort,
                                    "HTTP/1.0");
                // Keep-alive is requested so the proxy may leave the socket open after a 407,
                // letting the retry reuse it.
                connect.putHeader("Connection", "keep-alive");
                Authentication auth = proxy.getAuthentication();
                if (auth != null)
                    connect.putHeader("Proxy-Authorization", auth.getAuthString());
                out.write(connect.getBytes());
                // Reads one byte at a time and stops right after CRLFCRLF or at end of stream. No
                // byte past the header is consumed, so any body or tunnel data stays in the
                // stream. Each byte is widened to a char as is.
                StringBuffer responseHolder = new StringBuffer();
                try
                {
                    // Read the response headers up to the empty line.
                    while(true)
                    {
                        int current = in.read();
                        if(current == -1)
                            break;
                        responseHolder.append((char)current);
                        if(current == '\r')
                        {
                            current = in.read();
                            if(current == -1)
                                break;
                            responseHolder.append((char)current);
                            if(current == '\n')
                            {
                                current = in.read();
                                if(current == -1)
                                    break;
                                responseHolder.append((char)current);
                                if(current == '\r')
                                {
                                    current = in.read();
                                    if(current == -1)
                                        break;
                                    responseHolder.append((char)current);
                                    if(current == '\n')
                                        break;
                                }
                            }
                        }
                    }
                }
                catch(OutOfMemoryError exception)
                {
                    // The response was too big. We need to loop again.
                    continue;
                }

                // May be partial if the stream ended before the blank line.
                String response = responseHolder.toString();
                if (Defs.sysPropertyBoolean("ice.net.debug.requestHeaders",
                                            false) ||
                    Defs.sysPropertyBoolean("ice.net.debug.all", false))
                    Debug.trace("HTTP request:\r\n" + connect.getMessage());
                if (Defs.sysPropertyBoolean("ice.net.debug.responseHeaders",
                                            false) ||
                    Defs.sysPropertyBoolean("ice.net.debug.all", false))
                    Debug.trace("HTTP response:\r\n" + response);

                // Get the response string.
                int firstNewline = response.indexOf("\r\n");
                if (firstNewline == -1)
                {
                    // No complete status line - close the connection.
                    socket.close();
                    throw new IOException("Incomplete response from proxy");
                }
                String responseString =
                    response.substring(0, firstNewline);

                // Analyze the result of the attempted CONNECT
                int startIndex = responseString.indexOf(Integer.toString(200));
                // Tested in order 200, 403, 407, and each code is matched anywhere in the status
                // line. A line containing "200" is therefore treated as success before 407 is
                // checked.
                if(startIndex != -1)
                {
                    tunnelSetup = true;
                    if (auth != null)
                    {
                        // If the proxy has not yet confirmed this
                        // authentication because of an authentication
                        // challenge, confirm it now.
                        if (!auth.isConfirmed())
                            auth.setConfirmed(true);
                        // A volatile authentication is used for one successful CONNECT only, so it
                        // is cleared from the proxy.
                        if (auth.isVolatile())
                            proxy.setAuthentication(null);
                    }
                }
                else if(responseString.indexOf(Integer.toString(403)) != -1)
                {
                    // Forbidden - close the connection and stop trying.
                    socket.close();
                    // Forbidden ends the loop without another attempt.
                    break;
                }
                else if (responseString.indexOf(Integer.toString(407)) != -1)
                {
                    // Authentication Required.

                    // Get the "Proxy-Authenticate:" header value.
                    String challenge;
                    int nextChallenge = 0;
                    int challengeIndex = 0;
                    Vector headerVector = new Vector();
                    // Collects every Proxy-Authenticate header. Each search resumes at the end of
                    // the previous header line. The name match is case-sensitive.
                    while((challengeIndex = response.indexOf("Proxy-Authenticate", nextChallenge)) != -1)
                    {
                        int currIndex = response.indexOf(":", challengeIndex);
                        int nlIndex = response.indexOf("\r\n", currIndex);
                        challenge = response.substring(currIndex + 1, nlIndex).trim();
                        headerVector.add(new HeaderMap.Header("Proxy-Authenticate",
                                                              challenge));
                        nextChallenge = nlIndex;
                    }
                    HeaderMap.Header[] responseHeaders = new HeaderMap.Header[headerVector.size()];
                    headerVector.copyInto(responseHeaders);

                    // Try to extract an Authentication.
                    Authentication newClientAuth = null;
                    // Captured before extraction so the rejected authentication can still be
                    // removed below.
                    Authentication oldClientAuth = proxy.getAuthentication();
                    try
                    {
                        // The challenge is scoped to the proxy's root URL, not the target URL.
                        auth = authenticationManager.extractAuthentication(new URL(proxy.getProtocol(),
                                                      proxy.getHost(),
                                                      proxy.getPort(),
                                                      "/"),
                                          null,
                                          responseHeaders);
                        newClientAuth = auth;
                    }
                    catch (MalformedURLException exception)
                    {
                        Debug.ex (exception);
                    }

                    // If we got an authentication, set it in the proxy.
                    if (auth != null)
                        proxy.setAuthentication(auth);

                    // If the old authentication didn't work, remove
                    // it from the database.
                    if (oldClientAuth != null && !oldClientAuth.isConfirmed() &&
                        !oldClientAuth.inProgress())
                    {
                        // An old authentication that is neither confirmed nor in progress was
                        // rejected by this 407, so it is dropped from the manager and the proxy.
                        authenticationManager.removeBadAuthentication(oldClientAuth);
                        proxy.setAuthentication(null);
                    }

                    // Check if we should continue trying.
                    if (newClientAuth != null && !newClientAuth.giveUp())
                    {
                        // Determine if the connection can be reused. It
                        // is only reused when Keep-Alive is explicitly
                        // given.
                        boolean keepAlive = false;
                        // The first match may be the Proxy-Connection header itself, since its
                        // name contains "Connection". Either way, only the value text matters,
                        // compared case-insensitively.
                        int startKeepAlive = response.indexOf("Connection");
                        if (startKeepAlive != -1)
                        {
                            int endKeepAlive = response.indexOf("\r\n", startKeepAlive);
                            String connectionHeader = response.substring(startKeepAlive,
                                                                         endKeepAlive).toLowerCase();
                            if (connectionHeader.indexOf("Keep-Alive".toLowerCase()) != -1)
                                keepAlive = true;
                        }
                        if (!keepAlive)
                        {
                            // Checked only when the Connection header did not already request
                            // keep-alive.
                            startKeepAlive = response.indexOf("Proxy-Connection");
                            if (startKeepAlive != -1)
                            {
                                int endKeepAlive = response.indexOf("\r\n", startKeepAlive);
                                String connectionHeader = response.substring(startKeepAlive,
                                                                             endKeepAlive).toLowerCase();
                                if (connectionHeader.indexOf("Keep-Alive".toLowerCase()) != -1)
                                    keepAlive = true;
                            }
                        }

                        // If we shouldn't reuse the connection.
                        if (!keepAlive)
                        {
                            // Get a new connection.
                            socket = new Socket(host, port);
                            in = socket.getInputStream();
                            out = socket.getOutputStream();
                        }
                        else
                        {
                            // Try to retreive the content length of
                            // the connection.
                            int startLength = response.indexOf("Content-Length");
                            // On a reused connection the 407 body must be drained so the next read
                            // starts at the following status line.
                            if (startLength != -1)
                            {
                                // Get the end index of the value.
                                int nlIndex = response.indexOf("\r\n", startLength);
                                int startLengthValue = response.indexOf(":",
                                                                        startLength) + 1;

                                // Parse the length of the content.
                                String lengthString =
                                    response.substring(startLengthValue, nlIndex).trim();
                                // A non-numeric value throws NumberFormatException out of
                                // createSocket.
                                int length = Integer.parseInt(lengthString);

                                // Read the content of the response.
                                byte[] empty = new byte[4096];
                                // Each read is capped at the remaining length so no byte of the
                                // next response is taken. For example, length 10000 reads 4096,
                                // 4096, then 1808.
                                int read = 0;
                                while (read < length)
                                {
                                    int count = in.read(empty, 0, Math.min(length - read, empty.length));
                                    if (count == -1)
                                        break;
                                    read += count;
                                }
                            }
                            else
                            {
                                // Just read what is available.
                                int available = in.available();
                                // Without Content-Length, only bytes already buffered are skipped.
                                // Body bytes that arrive later would precede the next response.
                                byte[] empty = new byte[available];
                                in.read(empty);
                            }
                        }
                    }
                    else
                    {
                        // Remove the authentication.
                        if (newClientAuth != null)
                        {
                            authenticationManager.removeAuthentication(newClientAuth);
                            if (newClientAuth.isProxyAuth())
                                proxy.setAuthentication(null);
                        }

                        // No authentication was found. Get out of the
                        // loop.
                        tunnelSetup = true;
                    }
                }
                else
                {
                    // Other status - close the connection and stop trying.
                    socket.close();
                    break;
                }
            }
            // The SSL layer is built over the tunnel using the URL's host name, not the proxy's.
            // The result is null when ice.ssl.SSLSocket is unavailable.
            socket = getSocketTunnel(socket, getURL().getHost());
        }
        else
            socket = getSocket(host, port);

        // Set the instance certificate manager if we have one.
        setSocketCertificateManager(socket);

        // Set the default SSLSocket parameters we want to use.
        socket.setSoTimeout(connectionManager.getSoTimeout());
        // Applied on both the proxy and direct paths. Nagle being enabled means TCP_NODELAY is
        // off.
        socket.setTcpNoDelay(!connectionManager.isNagleEnabled());

        return socket;
    }

    /**
     * Gets the default port to connect to.
     * @return the default port to connect to.
     */
    protected int getDefaultPort()
    {
        return 443;
    }

    /**
     * Creates a socket connected to the given address and port. If
     * ice.ssl.SSLSocket exists, then an instance of SSLSocket is
     * returned. If not, then null is returned.
     * @param host the address to connect the socket to.
     * @param port the port to connect the socket to.
     * @return a connected socket.
     * @exception IOException when a socket connection could not be made.
     */
    protected Socket getSocket(InetAddress host, int port) throws IOException
    {
        Socket socket = null;
        // With no SSLSocket constructor available, null is returned without connecting.
        Constructor constructor = getSocketConstructor();
        if (constructor != null)
        {
            Object[] parameters = new Object[2];
            parameters[0] = host;
            // Boxed for the reflective call; newInstance unboxes it for the int parameter.
            parameters[1] = new Integer(port);
            try
            {
                // An IOException thrown by the constructor is rethrown unwrapped, so callers see
                // the original I/O failure. Any other failure is logged and replaced by
                // ICEException.
                socket = (Socket)constructor.newInstance(parameters);
            }
            catch (InvocationTargetException exception)
            {
                // Unwrap IOExceptions.
                throw (IOException)exception.getTargetException();
            }
            catch (Exception exception)
            {
                Debug.ex(exception);
                throw new ICEException(1, 3, 8);
            }
        }
        return socket;
    }

    /**
     * Creates an SSL tunnel over the given socket connected to the
     * given host name.
     * @param socket the normal socket over which to create an SSL
     * tunnel.
     * @param host the address of the socket.
     * @return an SSL tunnel over the given socket, or null if
     * ice.ssl.SSLSocket does not exist.
     * @exception IOException when a socket connection could not be
     * made.
     */
    protected Socket getSocketTunnel (Socket socket, String host) throws IOException
    {
        Socket tunnel = null;
        if (sslSocketClass != null)
        {
            Class[] constructorParameterTypes = new Class[2];
            // The Class objects are loaded on first use and cached in static fields.
            constructorParameterTypes[0] = socketClass == null ? (socketClass = loadClass("java.net.Socket")) :
                socketClass;
            constructorParameterTypes[1] = stringClass == null ? (stringClass = loadClass("java.lang.String")) :
                stringClass;
            Object[] constructorArguments = new Object[2];
            constructorArguments[0] = socket;
            constructorArguments[1] = host;
            try
            {
                // Looked up on every call, unlike the cached constructor in getSocketConstructor.
                Constructor constructor =
                    sslSocketClass.getConstructor(constructorParameterTypes);
                tunnel = (Socket)constructor.newInstance(constructorArguments);
            }
            catch (Exception exception)
            {
                // Every failure here becomes ICEException, including an IOException from the
                // constructor, and the cause is not logged.
                throw new ICEException(1, 3, 8);
            }
        }
        return tunnel;
    }

    /**
     * Gets the constructor for instances of ice.ssl.SSLSocket. The
     * constructor is created and cached if necessary.
     * @return the constructor for ice.ssl.SSLSocket, or null if
     * ice.ssl.SSLSocket cannot be found.
     */
    private Constructor getSocketConstructor()
    {
        // The constructor is cached once found. If lookup fails it stays null, so the lookup is
        // retried on each call and getSocket returns null.
        if (sslSocketConstructor == null && sslSocketClass != null)
        {
            try
            {
                sslSocketConstructor =
                    sslSocketClass.getConstructor
                        (new Class[] {inetAddressClass == null ? (inetAddressClass =
                                        loadClass("java.net.InetAddress")) : inetAddressClass, int.class });
            }
            catch (NoSuchMethodException exception)
            {
                Debug.ex(exception);
            }
        }
        return sslSocketConstructor;
    }

    /**
     * Sets the certificate manager for the given socket. If no
     * certificate manager is set, or ice.ssl.SSLSocket is not
     * available, then nothing will happen.
     * @param socket the socket to set the certificate manager in.
     */
    private void setSocketCertificateManager(Socket socket)
    {
        // Does nothing when no manager is set or SSLSocket is unavailable. Otherwise the socket is
        // expected to be an SSLSocket, because the method is invoked on it reflectively.
        if (certificateManager != null && sslSocketClass != null)
        {
            try
            {
                Method setCert =
                    Defs.getMethod(sslSocketClass, "setCertificateManager",
                            new Class[] { certificateManagerClass });
                setCert.invoke(socket, new Object[] { certificateManager });
            }
            catch (IllegalAccessException exception)
            {
                Debug.ex(exception);
            }
            catch (InvocationTargetException exception)
            {
                Debug.ex(exception);
            }
        }
    }

    /**
     * Finds and loads the class with the specified name from the
     * class loader that was used to load the current class.
     * @param name the name of the desired class.
     * @return the loaded, linked, initialized class.
     * @exception NoClassDefFoundError if the class definition for
     * name can't be found.
     */
    static Class loadClass (String name)
    {
        try
        {
            // The checked exception is turned into an Error so the lazy caches can be filled
            // inside expressions.
            return Class.forName(name);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

}
