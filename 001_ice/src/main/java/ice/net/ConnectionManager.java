/*
 * Hands out HTTP connections and holds the socket settings they use. Each setting lives either in
 * the manager's own fields or, when the manager is built with an HttpSession, in that session's
 * fields, and every getter and setter picks one by testing session for null. getConnection is the
 * main path: it adjusts the remote port for the URL's protocol and proxy, then returns a
 * BasicConnection when persistence is off. Otherwise it sweeps timed-out entries from time to time
 * and reuses or adds a PersistentConnection in a pool keyed by host and port, under
 * connectionsLock. Static allocateInstance and freeInstance keep a process-wide in-use count on a
 * shared default settings object.
 */
package ice.net;

import ice.debug.Debug;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyResolver;
import ice.util.alg.Listeners;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionManager {

    /**
     * Guards the pool lookup, update and sweep in getConnection, and the timed-out scan in
     * pickIdleConnection.
     */
    private Object connectionsLock = new Object();

    /**
     * Time in milliseconds of the last sweep of pools; starting at 0 makes the first persistent
     * getConnection without a session sweep at once.
     */
    private long lastCleanTime;

    /**
     * Taken before connectionsLock by the periodic sweep; keep that order wherever both locks are
     * held.
     */
    private Object poolLock = new Object();

    /**
     * Null, or listener holder built by Listeners; fireHttpURLConnectionEvent treats it as either
     * an Object[] of listeners or a single listener.
     */
    private Object listeners;

    /**
     * Maps a pool key (host address text followed by the port) to a Vector of
     * PersistentConnection; used only without a session, which keeps its own map in
     * theConnections.
     */
    private Hashtable pools = new Hashtable();

    /**
     * A negative value means no per-pool cap; the checking setter accepts nothing below -1.
     */
    private int maxPersistentConnections;

    private boolean nagleEnabled;

    /**
     * Scratch copy of a pool for pickIdleConnection, grown to the pool size when too small and
     * reused between calls; every call comes from getConnection while connectionsLock is held.
     */
    private PersistentConnection[] candidates = new PersistentConnection[20];

    private boolean persistentConnectionsEnabled;

    private int persistentConnectionTimeout;

    private int readBufferSize;

    private int soTimeout;

    /**
     * When non-null, all settings and pools are read from and written to this session instead of
     * the fields above.
     */
    private HttpSession session;

    /**
     * Built once when the class loads, from the system-property defaults at that moment; only
     * allocateInstance and freeInstance use it, for its limit and its counter.
     */
    private static final ConnectionManagerSettings defaultSettings = new ConnectionManagerSettings();

    public ConnectionManager() {
        // Settings are taken from the current system-property defaults.
        this(new ConnectionManagerSettings());
    }

    public ConnectionManager(ConnectionManagerSettings settings) {
        // Each value passes through a checking setter, so an out-of-range setting throws
        // IllegalArgumentException from the constructor.
        setMaxPersistentConnections(settings.getMaxPersistentConnections());
        setNagleEnabled(settings.isNagleEnabled());
        setPersistentConnectionsEnabled(settings.arePersistentConnectionsEnabled());
        setPersistentConnectionTimeout(settings.getPersistentConnectionTimeout());
        setReadBufferSize(settings.getReadBufferSize());
        setSoTimeout(settings.getSoTimeout());
    }

    public ConnectionManager(HttpSession session) {
        // The fields stay at their Java defaults; every getter and setter goes to the session
        // instead.
        this.session = session;
    }

    public void addHttpURLConnectionListener(HttpURLConnectionListener listener) {
        if (listener != null) {
            // The holder returned by Listeners.add replaces the old one, so the swap is done under
            // the manager's monitor to stop a concurrent add and remove from losing one another's
            // change.
            synchronized (this) {
                listeners = Listeners.add(listeners, listener);
            }
        }
    }

    public boolean arePersistentConnectionsEnabled() {
        return session == null ?
                persistentConnectionsEnabled : session.isPersistent;
    }

    public int getMaxPersistentConnections() {
        return session == null ?
                maxPersistentConnections : session.maxInstances;
    }

    public boolean getPersistent() {
        return arePersistentConnectionsEnabled();
    }

    public int getPersistentConnectionTimeout() {
        return session == null ?
                persistentConnectionTimeout : session.TIMEOUTVALUE;
    }

    public int getReadBufferSize() {
        return session == null ?
                readBufferSize : session.READBUFFERSIZE;
    }

    public int getSoTimeout() {
        return session == null ?
                soTimeout : session.so_Timeout;
    }

    public boolean isNagleEnabled() {
        return session == null ?
                nagleEnabled : session.enableNagle;
    }

    public void removeHttpURLConnectionListener(HttpURLConnectionListener listener) {
        if (listener != null) {
            synchronized (this) {
                listeners = Listeners.remove(listeners, listener);
            }
        }
    }


    /**
     * Always throws; this switch is not offered.
     */
    public static void setLimits(boolean setLimit) throws ice.util.UnsupportedOperationException {
        throw new ice.util.UnsupportedOperationException();
    }

    public void setMaxPersistentConnections(int maxPersistentConnections)
            throws IllegalArgumentException {
        // Checked before the branch, so an invalid value changes neither the field nor the
        // session; -1 and above pass.
        checkMaxPersistentConnections(maxPersistentConnections);
        if (session == null)
            this.maxPersistentConnections = maxPersistentConnections;
        else
            session.maxInstances = maxPersistentConnections;
    }

    public void setNagleEnabled(boolean nagleEnabled) {
        if (session == null)
            this.nagleEnabled = nagleEnabled;
        else
            session.enableNagle = nagleEnabled;
    }

    public void setPersistent(boolean persistentConnectionsEnabled) {
        setPersistentConnectionsEnabled(persistentConnectionsEnabled);
    }

    public void setPersistentConnectionsEnabled(boolean persistentConnectionsEnabled) {
        if (session == null)
            this.persistentConnectionsEnabled = persistentConnectionsEnabled;
        else
            session.isPersistent = persistentConnectionsEnabled;
    }

    public void setPersistentConnectionTimeout(int persistentConnectionTimeout)
            throws IllegalArgumentException {
        checkPersistentConnectionTimeout(persistentConnectionTimeout);
        if (session == null)
            this.persistentConnectionTimeout = persistentConnectionTimeout;
        else
            session.TIMEOUTVALUE = persistentConnectionTimeout;
    }

    public void setReadBufferSize(int readBufferSize)
            throws IllegalArgumentException {
        checkReadBufferSize(readBufferSize);
        if (session == null)
            this.readBufferSize = readBufferSize;
        else
            session.READBUFFERSIZE = readBufferSize;
    }

    public void setSoTimeout(int soTimeout)
            throws IllegalArgumentException {
        checkSoTimeout(soTimeout);
        if (session == null)
            this.soTimeout = soTimeout;
        else
            session.so_Timeout = soTimeout;
    }

    protected Socket createSocket(InetAddress remoteHost, int remotePort)
            throws IOException {
        // The soTimeout set below governs reads only; the connect made by this constructor is not
        // bound by it.
        Socket socket = new Socket(remoteHost, remotePort);
        if (session == null) {
            socket.setSoTimeout(soTimeout);
            // TCP_NODELAY is the inverse of Nagle: with nagleEnabled true, setTcpNoDelay(false)
            // leaves Nagle's algorithm on.
            socket.setTcpNoDelay(!nagleEnabled);
        } else {
            socket.setSoTimeout(session.so_Timeout);
            socket.setTcpNoDelay(!session.enableNagle);
        }
        return socket;
    }

    protected void fireHttpURLConnectionEvent(HttpURLConnection connection, int eventID, HttpRequest request)
            throws IllegalArgumentException {
        fireHttpURLConnectionEvent(connection, eventID, request, null);
    }

    protected void fireHttpURLConnectionEvent(HttpURLConnection connection, int eventID, HttpRequest request, HttpResponse response)
            throws IllegalArgumentException {
        // Every listener sees the event before consumption is checked. A consumed event marks the
        // request cancelled for eventID 1 and the response cancelled for eventID 3; for other IDs
        // consumption has no effect here.
        if (listeners != null) {
            HttpURLConnectionEvent event = new HttpURLConnectionEvent(connection, eventID, request, response);
            if (listeners instanceof Object[]) {
                Object[] listenerArray = (Object[]) listeners;
                // Listeners run in array order; an exception from one skips the rest and the
                // cancel check.
                for (int i = 0; i < listenerArray.length; i++)
                    ((HttpURLConnectionListener) listenerArray[i]).onHttpURLConnectionEvent(event);
            } else
                ((HttpURLConnectionListener) listeners).onHttpURLConnectionEvent(event);
            if (event.isConsumed())
                switch (eventID) {
                    case 1:
                        connection.requestCancelled = true;
                        break;
                    case 3:
                        connection.responseCancelled = true;
                        break;
                }
        }
    }

    /**
     * A negative default limit disables counting. Otherwise the caller is counted first and then
     * waits in 100 ms steps until the count is within the limit. The wait releases instancesLock.
     */
    static void allocateInstance() {
        int maxPersistent = defaultSettings.getMaxPersistentConnections();
        if (maxPersistent < 0)
            return;
        synchronized (defaultSettings.instancesLock) {
            // Counted before waiting, so waiting callers count too: with a limit of 4 and 4 in
            // use, a fifth caller raises the count to 5 and waits until a freeInstance brings it
            // back to 4.
            defaultSettings.instancesInUse++;
            while (defaultSettings.instancesInUse > maxPersistent)
                try {
                    defaultSettings.instancesLock.wait(100);
                } catch (InterruptedException e) {
                }
        }
    }

    static void checkMaxPersistentConnections(int maxPersistentConnections)
            throws IllegalArgumentException {
        // -1 is the lowest allowed value; a negative limit removes the per-pool cap and, on the
        // default settings, the instance counting.
        if (maxPersistentConnections < -1)
            throw new IllegalArgumentException("maxPersistentConnections < -1");
    }

    static void checkPersistentConnectionTimeout(int persistentConnectionTimeout)
            throws IllegalArgumentException {
        if (persistentConnectionTimeout < 0)
            throw new IllegalArgumentException("persistentConnectionTimeout < 0");
    }

    static void checkReadBufferSize(int readBufferSize)
            throws IllegalArgumentException {
        // The buffer must hold at least one byte.
        if (readBufferSize < 1)
            throw new IllegalArgumentException("readBufferSize < 1");
    }

    static void checkSoTimeout(int soTimeout)
            throws IllegalArgumentException {
        // Zero is allowed and, passed to Socket.setSoTimeout, means reads wait with no limit.
        if (soTimeout < 0)
            throw new IllegalArgumentException("soTimeout < 0");
    }

    static void freeInstance() {
        // Same test as allocateInstance, so with counting disabled neither side touches the
        // counter.
        if (defaultSettings.getMaxPersistentConnections() < 0)
            return;
        synchronized (defaultSettings.instancesLock) {
            // No notify is sent; threads waiting in allocateInstance see the lower count on their
            // next 100 ms wake-up.
            defaultSettings.instancesInUse--;
        }
    }

    public CachedInputStream createInputStream(java.net.HttpURLConnection con,
                                               CacheManager cacheManager,
                                               Connection connection,
                                               byte[] buffer,
                                               int bufferValidBytes,
                                               int maxCount) {
        // For a plain java.net.HttpURLConnection no length is looked up; the six-argument
        // CachedInputStream constructor is used.
        return new CachedInputStream(con,
                cacheManager,
                connection,
                buffer,
                bufferValidBytes,
                maxCount);
    }

    public CachedInputStream createInputStream(HttpURLConnection con,
                                               CacheManager cacheManager,
                                               Connection connection,
                                               byte[] buffer,
                                               int bufferValidBytes,
                                               int maxCount) {
        // The length is the first Content-Length value, or -1 when con or its response is null,
        // the header is absent, or the value does not parse; for example "512" gives 512 while
        // "12a" gives -1.
        int contentLength;
        if (con != null) {
            HttpMessage httpMessage = con.getResponse();
            if ((httpMessage != null) &&
                    (httpMessage.containsHeader("Content-Length"))) {
                try {
                    contentLength = Integer.parseInt(httpMessage.getFieldValues("Content-Length")[0]);
                } catch (NumberFormatException e) {
                    contentLength = -1;
                }
            } else
                contentLength = -1;
        } else
            contentLength = -1;
        return new CachedInputStream(con,
                cacheManager,
                connection,
                buffer,
                bufferValidBytes,
                maxCount,
                contentLength);
    }

    /**
     * Removes every timed-out entry in place and returns how many went. Stepping i back after a
     * removal re-checks the element that shifted into slot i: with A and B both timed out ahead of
     * C, removing A moves B to index 0, and i-- makes the next pass test it. All callers hold
     * connectionsLock.
     */
    private int removeTimedOut(Vector pool) {
        int removed = 0;
        PersistentConnection connection = null;
        for (int i = 0; i < pool.size(); i++)
            if (((PersistentConnection) pool.elementAt(i)).hasTimedOut()) {
                pool.removeElementAt(i);
                removed++;
                i--;
            }
        return removed;
    }

    /**
     * Returns the first entry that is not active, or null when there is none and
     * ensureAtLeastOneCloseable is false. With it true, the snapshot is rescanned every 200 ms
     * and, on every tenth sleep (about 2 seconds), the live pool is checked for a timed-out entry;
     * the method returns only once one of these turns up, and the caller's connectionsLock stays
     * held while it waits.
     */
    private PersistentConnection pickIdleConnection(Vector pool, boolean ensureAtLeastOneCloseable) {
        int n = pool.size();
        if (n == 0)
            return null;
        if (candidates.length < n)
            candidates = new PersistentConnection[n];
        // Only the activity of these n entries is rechecked on each pass; the pool itself is
        // re-read only on the tenth sleep.
        for (int k = 0; k < n; k++)
            candidates[k] = (PersistentConnection) pool.elementAt(k);
        PersistentConnection candidate;
        int count = 0;
        for (; ; ) {
            for (int k = 0; k < n; k++)
                if (!candidates[k].isActive())
                    return candidates[k];
            if (!ensureAtLeastOneCloseable)
                return null;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            // getConnection already holds connectionsLock and Java monitors are reentrant, so
            // entering this block does not stall that caller.
            if (++count == 10)
                synchronized (connectionsLock) {
                    n = pool.size();
                    for (int k = 0; k < n; k++) {
                        candidate = (PersistentConnection) pool.elementAt(k);
                        if (candidate.hasTimedOut())
                            return candidate;
                    }
                    count = 0;
                }
        }
    }

    /**
     * Returns a ready connection for remoteHost and remotePort, or null when the chosen
     * PersistentConnection does not report that it awaits a socket. conn may be replaced by a
     * fresh url.openConnection() when the given connection's class does not match the URL's
     * protocol, and that replacement is what creates sockets below.
     */
    public Connection getConnection(HttpURLConnection connection,
                                    URL url,
                                    InetAddress remoteHost,
                                    int remotePort) throws IOException {
        HttpURLConnection conn = connection;
        if (conn instanceof HttpURLConnection) {
            String protocol = url.getProtocol();
            String connString = conn.getClass().getName();
            // For https handled by a class other than ice.https.HttpsURLConnection, a fresh
            // connection is opened for the URL. With no proxy route, port 80 becomes 443 and any
            // other port is kept; a Proxy route replaces remotePort with the proxy's port.
            if (protocol.equals("https") &&
                    !connString.equals("ice.https.HttpsURLConnection")
            ) {
                conn = (HttpURLConnection) url.openConnection();
                ProxyResolver pr = conn.getInstanceProxyResolver();
                if (pr != null) {
                    ConnectionRoute connectionRoute = null;
                    try {
                        connectionRoute = pr.findProxyForUrl(conn.getURL());
                    } catch (Exception e) {
                        // A resolver failure is logged and handled as having no proxy route.
                        Debug.ex(e);
                    }
                    if (connectionRoute == null || !(connectionRoute instanceof Proxy)) {
                        if (remotePort == 80) {
                            remotePort = 443;
                        }
                    } else {
                        remotePort = ((Proxy) connectionRoute).getPort();
                    }
                } else {
                    if (remotePort == 80) {
                        remotePort = 443;
                    }
                }
            } else if (protocol.equals("http") &&
                    !connString.equals("ice.net.HttpURLConnection")) {
                // Mirror case for http: without a proxy, 443 becomes 80, so an http URL first
                // given port 443 ends up on 80; a Proxy route again supplies the port.
                conn = (HttpURLConnection) url.openConnection();
                ProxyResolver pr = conn.getInstanceProxyResolver();
                if (pr != null) {
                    ConnectionRoute connectionRoute = null;
                    try {
                        connectionRoute = pr.findProxyForUrl(conn.getURL());
                    } catch (Exception e) {
                        Debug.ex(e);
                    }
                    if (connectionRoute == null || !(connectionRoute instanceof Proxy)) {
                        if (remotePort == 443) {
                            remotePort = 80;
                        }
                    } else {
                        remotePort = ((Proxy) connectionRoute).getPort();
                    }
                } else {
                    if (remotePort == 443) {
                        remotePort = 80;
                    }
                }
            }
        }
        // Find or allocate the appropriate pool:
        boolean isPersistent = session == null ?
                persistentConnectionsEnabled : session.isPersistent;
        // With persistence off nothing is pooled: each call opens a new socket and wraps it in a
        // BasicConnection.
        if (!isPersistent) {
            if (session == null)
                return new BasicConnection(conn.createSimpleSocket(remoteHost, remotePort),
                        HttpURLConnection.getGlobalCacheManager(),
                        this,
                        HttpURLConnection.getGlobalMemoryManager());
            else
                return new BasicConnection(HttpURLConnection.getGlobalCacheManager(),
                        conn.createSimpleSocket(remoteHost, remotePort),
                        session);
        }

        if (session == null) {
            // Sweeps all pools at most once per 10000 ms, dropping timed-out entries and removing
            // pools left empty. The time test runs before any lock is taken, so two threads can
            // both pass it and sweep one after the other.
            if (System.currentTimeMillis() - lastCleanTime > 10000L)
                synchronized (poolLock) {
                    synchronized (connectionsLock) {
                        lastCleanTime = System.currentTimeMillis();
                        Enumeration keys = pools.keys();
                        // Iterates a count taken up front while removing keys as it goes. It relies on
                        // pools being changed only by holders of connectionsLock here.
                        int n = pools.size();
                        for (int i = 0; i < n; i++) {
                            String key = (String) keys.nextElement();
                            Vector pool = (Vector) pools.get(key);
                            removeTimedOut(pool);
                            // An empty pool is dropped, so the next request for its key builds a
                            // fresh Vector below.
                            if (pool.size() == 0)
                                pools.remove(key);
                        }
                    }
                }
        } else {
            // The same sweep for a session, using its own interval, timestamp, map and cleanLock.
            if (System.currentTimeMillis() - session.lastCleanedAt > session.CLEAN_INTERVAL)
                synchronized (session.cleanLock) {
                    synchronized (connectionsLock) {
                        session.lastCleanedAt = System.currentTimeMillis();
                        Enumeration keys = session.theConnections.keys();
                        int n = session.theConnections.size();
                        for (int i = 0; i < n; i++) {
                            String key = (String) keys.nextElement();
                            Vector pool = (Vector) session.theConnections.get(key);
                            removeTimedOut(pool);
                            if (pool.size() == 0)
                                session.theConnections.remove(key);
                        }
                    }
                }
        }
        PersistentConnection result = null;
        Vector connList;
        synchronized (connectionsLock) {
            // Find or allocate a connection in this pool:
            String poolKey = remoteHost.getHostAddress() + remotePort;
            if (session == null) {
                if (pools.containsKey(poolKey)) {
                    connList = (Vector) pools.get(poolKey);
                    removeTimedOut(connList);
                    // Below the cap, or with no cap, an idle entry is reused if reusable and not
                    // timed out; an unusable idle entry is replaced by a new one, and with no idle
                    // entry a new one is added. For example, with a cap of 4 and 2 busy entries, a
                    // third is added.
                    if (maxPersistentConnections < 0 || connList.size() < maxPersistentConnections) {
                        result = pickIdleConnection(connList, false);
                        if (result != null) {
                            if (result.reuseable && !result.hasTimedOut()) {
                                // reInit readies the kept connection for another request; it
                                // returns here and skips the socket step at the end.
                                result.reInit();
                                return result;
                            } else {
                                connList.removeElement(result);
                                result = new PersistentConnection(null,
                                        HttpURLConnection.getGlobalCacheManager(),
                                        this,
                                        HttpURLConnection.getGlobalMemoryManager());
                                connList.addElement(result);
                            }
                        } else {
                            result = new PersistentConnection(null,
                                    HttpURLConnection.getGlobalCacheManager(),
                                    this,
                                    HttpURLConnection.getGlobalMemoryManager());
                            connList.addElement(result);
                        }
                    } else {
                        // At the cap, this waits until an entry is idle or timed out, then reuses
                        // or replaces it, so this path does not grow the pool; with a cap of 4 and
                        // 4 busy entries the caller blocks here.
                        result = pickIdleConnection(connList, true);
                        if (result.reuseable && !result.hasTimedOut()) {
                            result.reInit();
                            return result;
                        } else {
                            connList.removeElement(result);
                            result = new PersistentConnection(null,
                                    HttpURLConnection.getGlobalCacheManager(),
                                    this,
                                    HttpURLConnection.getGlobalMemoryManager());
                            connList.addElement(result);
                        }
                    }
                } else {
                    // First request for this key: a new pool holding one entry is stored.
                    connList = new Vector();
                    result = new PersistentConnection(null,
                            HttpURLConnection.getGlobalCacheManager(),
                            this,
                            HttpURLConnection.getGlobalMemoryManager());
                    connList.addElement(result);
                    pools.put(poolKey, connList);
                }
            } else if (session.theConnections.containsKey(poolKey)) {
                connList = (Vector) session.theConnections.get(poolKey);
                removeTimedOut(connList);
                if (session.maxInstances < 0 || connList.size() < session.maxInstances) {
                    result = pickIdleConnection(connList, false);
                    if (result != null) {
                        if (result.reuseable && !result.hasTimedOut()) {
                            result.reInit();
                            return result;
                        } else {
                            connList.removeElement(result);
                            result = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(),
                                    null,
                                    session);
                            connList.addElement(result);
                        }
                    } else {
                        result = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(),
                                null,
                                session);
                        connList.addElement(result);
                    }
                } else {
                    result = pickIdleConnection(connList, true);
                    if (result.reuseable && !result.hasTimedOut()) {
                        result.reInit();
                        return result;
                    } else {
                        connList.removeElement(result);
                        result = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(),
                                null,
                                session);
                        connList.addElement(result);
                    }
                }
            } else {
                connList = new Vector();
                result = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(),
                        null,
                        session);
                connList.addElement(result);
                session.theConnections.put(poolKey, connList);
            }
        }
        // Create a socket for this connection if not yet done:
        if (result.awaitingSocketCreation()) {
            // The socket is made by conn, which may be the replacement opened for the URL above
            // rather than the caller's connection.
            result.setSocket(conn.createSimpleSocket(remoteHost, remotePort));
        } else
            return null;
        return result;
    }

    protected InetAddress getByName(String host) throws SecurityException, UnknownHostException {
        return getByName(host, true);
    }

    /**
     * With create false the host argument is ignored and the local host address is returned.
     */
    protected InetAddress getByName(String host, boolean create) throws SecurityException, UnknownHostException {
        return create ? InetAddress.getByName(host) :
                InetAddress.getLocalHost();
    }

}
