/*
 * Runs one HTTP or HTTPS request per execute call and keeps all its results for later checks and
 * reports. execute resets the result fields, adds Cookie and Authorization fields to the request
 * header, then calls exchange. exchange picks the connect target (next proxy or server), takes a
 * socket from the pool, and writes the header and content under a timer. It then reads the
 * response header and content and returns the socket to the pool, kept open or closed. After a
 * digest or NTLM challenge, execute runs exchange a second time, and its results replace the
 * first; writeObject and readObject copy the whole state in one fixed field order.
 */
package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.PKCS12Container;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The HTTP/HTTPS client of the load tests, the page scanner, the web tools and the data
 * collectors. One object executes one request: the request header (request line plus header
 * fields) and an optional request content are sent to protocol://host:port, then the response
 * header and content are read. Afterwards the object holds the status, the response, the timings
 * and, on a failure, the error (a negative status code, see httpStatusToString).
 * <p>
 * Network connections come from an HttpSocketPool, so keep-alive connections are re-used; cookies
 * are sent from and stored to a CookieHandler. Digest, basic and NTLM authentication and a next
 * proxy (HTTP and HTTPS CONNECT) are supported.
 */
public class HttpTestURL
{
 /** passed as expected status to HttpLoadTest.httpResponseOk: any HTTP status is accepted */
 public static final int STATUS_CODE_NOT_VERIFIED = -9999;

 // internal status codes (below 100)
 static final int STATUS_INTERNAL_ERROR = -100;
 /**
  * All internal codes are negative, so the tests "status >= 100" elsewhere separate a real HTTP
  * answer from a failure; STATUS_NOT_EXECUTED also serves as the "no failure" value that
  * HttpResponseContent reports back.
  */
 static final int STATUS_NOT_EXECUTED = -99;
 static final int STATUS_NO_CLIENT_SOCKETS = -98;
 static final int STATUS_PROXY_FAILED = -11;
 static final int STATUS_UNKNOWN_HOST = -10;
 static final int STATUS_CONNECT_FAILED = -9;
 static final int STATUS_ABORTED_BY_PEER = -8;
 static final int STATUS_INVALID_RESPONSE = -7;
 static final int STATUS_TIMEOUT = -2;
 static final int STATUS_NETWORK_ERROR = -1;

 // execution steps
 static final int STEP_NONE = 0;
 /**
  * The steps rise in the order a request runs, and executionStep keeps the last one reached, so
  * after a failure it tells where the request stopped (see executionStepToString).
  */
 static final int STEP_OPEN_CONNECTION = 1;
 static final int STEP_SEND_HEADER = 2;
 static final int STEP_SEND_CONTENT = 3;
 static final int STEP_RECEIVE_HEADER = 4;
 static final int STEP_RECEIVE_CONTENT = 5;
 static final int STEP_DONE = 6;

 // status types: which check a response failed (set by HttpLoadTest), 1 = no check failed
 static final int STATUS_TYPE_NOT_EXECUTED = -1;
 /**
  * execute sets only PASSED or HTTP_STATUS; the other types (12 to 20) come from setStatusType.
  */
 static final int STATUS_TYPE_PASSED = 1;
 static final int STATUS_TYPE_HTTP_STATUS = 10;

 /**
  * One timer thread serves the timeouts of all instances; startTimeout creates it lazily under the
  * class lock, as a daemon so it does not keep the JVM running.
  */
 private static Timer timeoutTimer = null;

 // request
 private String protocol = null;
 private String host = null;
 private int port = -1;
 private HttpRequestHeader requestHeaderObject = null;
 private byte[] requestContent = null;
 private int timeout = 0;            // seconds, 0 = none
 private HttpSocketPool socketPool = null;
 private CookieHandler cookieHandler = null;
 /**
  * Typed Object but cast to LogVectorInterface at every log call, so any non-null value must
  * implement that interface.
  */
 private Object logTarget = null;

 /**
  * Optional features set through the setters before execute; each stays null when unused.
  */
 private NextProxyConfig nextProxyConfig = null;
 private DigestAuthContext digestAuthContext = null;
 private NtlmConfig ntlmConfig = null;
 private PKCS12Container pkcs12Container = null;

 // result
 private byte[] sentRequestHeader = null;
 private int status = STATUS_NOT_EXECUTED;
 private int statusType = STATUS_TYPE_NOT_EXECUTED;
 private int executionStep = STEP_NONE;
 private Exception failureException = null;
 private HttpResponseHeader responseHeader = null;
 private HttpResponseContent responseContent = null;
 private long networkEstablishTime = -1;
 private long requestTransmitTime = -1;
 private long totalTime = -1;

 /**
  * Volatile because the timer thread sets it while the executing thread reads it.
  */
 private volatile boolean timedOut = false;
 /**
  * Cache for getDecompressedContent; cleared by execute, exchange and readObject so it never
  * outlives the content it came from.
  */
 private byte[] decompressedContent = null;

 // -----------------------------------------------------------------------------

 /**
  * An empty object, to be filled by readObject (error snapshots).
  */
 public HttpTestURL()
 {
 }
 // -----------------------------------------------------------------------------

 /**
  * @param requestHeader the request line plus header fields, e.g. "GET /x HTTP/1.0\r\n\r\n"
  * @param content       the request content or null
  * @param timeout       the response timeout in seconds (0 = none)
  * @param socketPool    connection pool, or null for a connection of this request alone
  * @param cookieHandler cookie store, or null for no cookie handling
  * @param logTarget     a LogVectorInterface to log the exchange to, or null
  */
 public HttpTestURL(String protocol, String host, int port, String requestHeader, byte[] content, int timeout,
                    HttpSocketPool socketPool, CookieHandler cookieHandler, Object logTarget)
 {
  // protocol must not be null; it is lower-cased once so that useSSL, getAbsoluteUrl and
  // getRedirectLocation all see the same form.
  this.protocol = protocol.toLowerCase();
  this.host = host;
  this.port = port;
  this.requestHeaderObject = new HttpRequestHeader(this.protocol, host, port, requestHeader);
  this.requestContent = content;
  this.timeout = timeout;
  this.socketPool = socketPool;
  this.cookieHandler = cookieHandler;
  this.logTarget = logTarget;
 }
 // -----------------------------------------------------------------------------

 /**
  * A request with basic authentication (no authentication if user is null). User and password
  * are typed Object so that calls which pass null for the socket pool and the cookie handler
  * choose the constructor above.
  */
 public HttpTestURL(String protocol, String host, int port, String requestHeader, byte[] content, int timeout,
                    Object user, Object password, Object logTarget)
 {
  // The casts pick the constructor with pool and cookie handler, so this request opens its own
  // pool and sends no cookies.
  this(protocol, host, port, requestHeader, content, timeout, (HttpSocketPool) null, (CookieHandler) null, logTarget);
  if (user != null)
  {
   // For example user "u" and a null password give "u:", which is Base64 encoded after "Basic ".
   String credentials = user + ":" + (password == null ? "" : password.toString());
   requestHeaderObject.setHeaderField("Authorization", "Basic " + Base64Encoder.encode(credentials));
  }
 }
 // -----------------------------------------------------------------------------

 public void setProxy(NextProxyConfig nextProxyConfig)
 {
  this.nextProxyConfig = nextProxyConfig;
 }

 public void setDigestAuthentication(DigestAuthContext digestAuthContext)
 {
  this.digestAuthContext = digestAuthContext;
 }

 public void setNtlmAuthentication(NtlmConfig ntlmConfig)
 {
  this.ntlmConfig = ntlmConfig;
 }

 public void setPKCS12Container(PKCS12Container pkcs12Container)
 {
  this.pkcs12Container = pkcs12Container;
 }
 // -----------------------------------------------------------------------------

 /**
  * Replaces a text pattern in all request header fields, e.g. by the value of a variable.
  */
 public void replaceRequestHeaderFieldTextPattern(String textPattern, String replaceValue)
 {
  requestHeaderObject.replaceHeaderFieldTextPattern(textPattern, replaceValue);
 }
 // -----------------------------------------------------------------------------

 /**
  * Executes the request and returns the HTTP status code, or a negative internal status code if
  * the request failed (see httpStatusToString). Never throws.
  */
 public int execute()
 {
  // Every result field is reset, so one object can run execute again. totalTime and
  // sentRequestHeader are not reset here but are overwritten later in the run.
  status = STATUS_NOT_EXECUTED;
  statusType = STATUS_TYPE_NOT_EXECUTED;
  executionStep = STEP_NONE;
  failureException = null;
  responseHeader = null;
  responseContent = null;
  decompressedContent = null;
  networkEstablishTime = -1;
  requestTransmitTime = -1;

  long startTime = System.nanoTime();
  // Without a shared pool a temporary one is made; the finally block closes it, so its connections
  // end with this call.
  HttpSocketPool pool = socketPool;
  if (pool == null)
   pool = new HttpSocketPool();
  if (pkcs12Container != null)
   pool.setPKCS12Container(pkcs12Container);

  try
  {
   // The cookie lookup uses the host, the path without query or ';' parameters, and whether the
   // request is HTTPS. setHeaderField replaces an existing Cookie field, so repeated executes do
   // not pile up Cookie lines.
   if (cookieHandler != null)
   {
    String cookies = cookieHandler.getHttpCookie(host, getRequestPathWithoutQuery(), requestHeaderObject.useSSL());
    if (cookies != null)
     requestHeaderObject.setHeaderField("Cookie", cookies);
   }
   // An initialized digest context sends a computed Authorization field with the first request;
   // otherwise the first request goes unauthenticated and the 401 challenge is handled below.
   if (digestAuthContext != null && digestAuthContext.isInitialized())
    requestHeaderObject.setHeaderField("Authorization", digestAuthContext.calcNextDigestRequestHeaderLine(requestHeaderObject));
   // First leg of the NTLM handshake: the negotiate message goes out with the first request, and
   // the server's challenge in a 401 answer is used below.
   if (ntlmConfig != null && ntlmConfig.isActive())
    requestHeaderObject.setHeaderField("Authorization", "NTLM " + ntlmType1Message());

   // exchange does not throw on network errors; it records them in status and may leave
   // responseHeader null, hence the null checks that follow.
   exchange(pool);

   // The digest retry runs only when the response asks for digest authentication and the context
   // accepts the challenge; the second exchange replaces all results of the first.
   if (digestAuthContext != null && responseHeader != null && DigestAuthContext.requiresDigestAuth(responseHeader)
       && digestAuthContext.read401DigestResponse(responseHeader, logTarget))
   {
    // answer the digest challenge
    requestHeaderObject.setHeaderField("Authorization", digestAuthContext.calcFirstDigestRequestHeaderLine(requestHeaderObject));
    exchange(pool);
   }
   // The NTLM answer is sent only for a 401 that carries an "NTLM <token>" challenge; without one,
   // the 401 stays the result.
   if (ntlmConfig != null && ntlmConfig.isActive() && responseHeader != null && responseHeader.getHttpStatusCode() == 401)
   {
    String challenge = getNtlmChallenge();
    if (challenge != null)
    {
     requestHeaderObject.setHeaderField("Authorization", "NTLM " + ntlmType3Message(challenge));
     exchange(pool);
    }
   }
   if (digestAuthContext != null && responseHeader != null)
    digestAuthContext.updateFromResponseHeader(responseHeader);
  }
  catch (RuntimeException e)
  {
   // Runtime exceptions, such as the IllegalArgumentException from ntlmType3Message or from Base64
   // decoding of a bad challenge, become STATUS_INTERNAL_ERROR instead of leaving execute.
   setFailure(STATUS_INTERNAL_ERROR, e);
  }
  finally
  {
   if (socketPool == null)
    pool.closePool();
  }

  // Nanoseconds to milliseconds, e.g. 1,500,000,000 ns gives 1500 ms; the span covers all
  // exchanges of this call, authentication retries included.
  totalTime = (System.nanoTime() - startTime) / 1000000;
  // Any real HTTP answer counts as passed here, 404 and 500 included; judging the status code is
  // left to the response checks, which may change statusType afterwards.
  statusType = (status >= 100) ? STATUS_TYPE_PASSED : STATUS_TYPE_HTTP_STATUS;
  if (logTarget != null)
   ((LogVectorInterface) logTarget).log("<<< " + getShortResultText());
  return status;
 }
 // -----------------------------------------------------------------------------

 /**
  * One request/response exchange on a pooled connection. A re-used keep-alive connection that the
  * server has closed meanwhile is replaced once by a new connection.
  */
 private void exchange(HttpSocketPool pool)
 {
  // Each exchange starts from a clean result, so values of an earlier 401 answer cannot mix with
  // the retry's.
  responseHeader = null;
  responseContent = null;
  decompressedContent = null;
  failureException = null;
  status = STATUS_NOT_EXECUTED;

  // Plain HTTP through a next proxy connects to the proxy, and the request line carries the
  // absolute URL (toHeaderString(true) below). HTTPS through a proxy keeps the server as connect
  // target and hands the proxy settings to the pool instead.
  boolean viaHttpProxy = !requestHeaderObject.useSSL() && useNextProxy();
  String connectHost = viaHttpProxy ? nextProxyConfig.getHttpHost() : host;
  int connectPort = viaHttpProxy ? nextProxyConfig.getHttpPort() : port;
  // Proxy-Authorization is added only when the request itself is addressed to the proxy, that is
  // for plain HTTP.
  if (viaHttpProxy && nextProxyConfig.getAuthUsername() != null && nextProxyConfig.getAuthUsername().length() > 0)
   requestHeaderObject.setHeaderField("Proxy-Authorization", "Basic " + nextProxyConfig.getBase64Auth());
  NextProxyConfig sslProxyConfig = (requestHeaderObject.useSSL() && useNextProxy()) ? nextProxyConfig : null;
  boolean viaProxy = viaHttpProxy || sslProxyConfig != null;

  // Built once before the attempt loop, so a retry sends the same bytes; the copy also feeds
  // getRequestHeader and getRequestSize.
  sentRequestHeader = requestHeaderObject.toHeaderString(viaHttpProxy).getBytes();

  // At most two attempts: the first may take a kept-alive connection from the pool, and the
  // second, reached only after a stale reused connection, always opens a new one through
  // getNewSocket.
  for (int attempt = 0; attempt < 2; attempt++)
  {
   executionStep = STEP_OPEN_CONNECTION;
   HttpSocketPoolItem spi = null;
   try
   {
    spi = (attempt == 0) ? pool.getSocketFromPool(connectHost, connectPort, requestHeaderObject.useSSL(), sslProxyConfig)
                         : pool.getNewSocket(connectHost, connectPort, requestHeaderObject.useSSL(), sslProxyConfig);
   }
   catch (UnknownHostException e)
   {
    // When any proxy is in use the name lookup failure is reported as a proxy failure.
    setFailure(viaProxy ? STATUS_PROXY_FAILED : STATUS_UNKNOWN_HOST, e);
    return;
   }
   catch (BindException e)
   {
    // A BindException means no local port could be bound for the connection.
    setFailure(STATUS_NO_CLIENT_SOCKETS, e);
    return;
   }
   catch (IOException e)
   {
    // Refused or unreachable connections give STATUS_CONNECT_FAILED (-9) when direct and
    // STATUS_PROXY_FAILED (-11) via a proxy. An I/O message beginning "invalid ssl proxy response"
    // also gives -11 when a proxy is in use. Any other I/O error gives STATUS_NETWORK_ERROR (-1).
    boolean connectFailure = (e instanceof ConnectException) || (e instanceof NoRouteToHostException);
    if (viaProxy && (connectFailure || e.getMessage() != null && e.getMessage().startsWith("invalid ssl proxy response")))
     setFailure(STATUS_PROXY_FAILED, e);
    else
     setFailure(connectFailure ? STATUS_CONNECT_FAILED : STATUS_NETWORK_ERROR, e);
    return;
   }
   if (spi == null)
   {
    setFailure(STATUS_INTERNAL_ERROR, new IOException("no network connection"));
    return;
   }
   // A negative establish time from the pool item is taken to mean a connection reused from the
   // pool; that negative value is also what getNetworkEstablishTime reports then.
   boolean reused = spi.getNetworkEstablishTime() < 0;
   networkEstablishTime = spi.getNetworkEstablishTime();

   // Stays true on every failure path, so a failed connection is closed when handed back; only a
   // complete response that allows keep-alive clears it.
   boolean closeConnection = true;
   // The timer covers sending and receiving; when it fires it closes the socket, so a blocked read
   // ends with an IOException that the timedOut flag then explains. With timeout 30 the task runs
   // after 30000 ms.
   TimerTask timeoutTask = startTimeout(spi);
   try
   {
    long transmitStart = System.nanoTime();
    BufferedOutputStream out = spi.getBufferedOutputStream();
    executionStep = STEP_SEND_HEADER;
    if (logTarget != null)
     logLines(">>> send header: ", new String(sentRequestHeader));
    out.write(sentRequestHeader);
    if (requestContent != null && requestContent.length > 0)
    {
     executionStep = STEP_SEND_CONTENT;
     out.write(requestContent);
     if (logTarget != null)
      ((LogVectorInterface) logTarget).log(">>> send content: " + requestContent.length + " bytes");
    }
    out.flush();
    // Measures only the writes and the flush into the socket, not the server's work.
    requestTransmitTime = (System.nanoTime() - transmitStart) / 1000000;

    executionStep = STEP_RECEIVE_HEADER;
    BufferedInputStream in = spi.getBufferedInputStream();
    responseHeader = new HttpResponseHeader(requestHeaderObject, in, STEP_RECEIVE_HEADER, cookieHandler, logTarget);
    // Interim 100 Continue headers are skipped; the next header read from the same stream is the
    // final one, e.g. 100 then 200 gives status 200.
    while (responseHeader.getHttpStatusCode() == 100)
     responseHeader = new HttpResponseHeader(requestHeaderObject, in, STEP_RECEIVE_HEADER, cookieHandler, logTarget);
    status = responseHeader.getHttpStatusCode();

    executionStep = STEP_RECEIVE_CONTENT;
    responseContent = new HttpResponseContent(requestHeaderObject, responseHeader, in, STEP_RECEIVE_CONTENT, logTarget);
    // HttpResponseContent reports its own failures through a status other than STATUS_NOT_EXECUTED
    // instead of throwing; the status and step then come from it, and the connection is closed.
    if (responseContent.getFailedResponseHttpStatusCode() != STATUS_NOT_EXECUTED)
    {
     setFailure(responseContent.getFailedResponseHttpStatusCode(), responseContent.getFailureException());
     executionStep = responseContent.getFailedExecutionStep();
    }
    else
    {
     executionStep = STEP_DONE;
     closeConnection = !isKeepAlive();
    }
   }
   catch (IOException e)
   {
    // A timeout outranks every other cause, because closing the socket from the timer surfaces as
    // an arbitrary IOException.
    if (timedOut)
     setFailure(STATUS_TIMEOUT, new IOException("no response within " + timeout + " seconds"));
    else if (reused && attempt == 0 && responseHeader == null && e instanceof SocketException)
    {
     // the server has closed the kept-alive connection: retry once on a new one
     pool.markFailedReuse();
     // Reached only for a reused connection on the first attempt with no response header yet, the
     // sign of a kept-alive connection the server had closed. The timer is cancelled and the
     // socket handed back closed before the loop opens a new connection.
     stopTimeout(timeoutTask);
     pool.returnSocketToPool(spi, true);
     continue;
    }
    else if (e instanceof SocketException)
     setFailure(STATUS_ABORTED_BY_PEER, e);
    else
     setFailure(STATUS_INVALID_RESPONSE, e);
   }
   // The timer may fire just after a full response was read; the socket is then already closed, so
   // even a status of 100 or more is turned into STATUS_TIMEOUT.
   stopTimeout(timeoutTask);
   if (timedOut && status >= 100)
    setFailure(STATUS_TIMEOUT, new IOException("no response within " + timeout + " seconds"));
   // The socket is kept for re-use only after a complete keep-alive response without a timeout.
   pool.returnSocketToPool(spi, closeConnection || timedOut);
   return;
  }
 }
 // -----------------------------------------------------------------------------

 private boolean useNextProxy()
 {
  // A next proxy is used only if it is configured, active and the target host is not excluded from
  // it.
  return nextProxyConfig != null && nextProxyConfig.isActive() && !nextProxyConfig.isNoNextProxy(host);
 }
 // -----------------------------------------------------------------------------

 /**
  * A connection stays open if the response has a known end (a length or chunks) and neither side
  * asked to close it; HTTP/1.0 needs an explicit keep-alive.
  */
 private boolean isKeepAlive()
 {
  // A response with a body but neither chunks nor a Content-Length ends only when the connection
  // closes, so the connection cannot be reused; 204, 304 and HEAD answers have no body, so a
  // missing length does not matter for them.
  if (!responseHeader.hasChunkedResponse() && responseHeader.getHeaderContentLength() < 0
      && hasResponseBody())
   return false;
  String requestConnection = requestHeaderObject.getHeaderField("Connection");
  if (requestConnection != null && requestConnection.equalsIgnoreCase("close"))
   return false;
  String connection = responseHeader.getHeaderField("Connection");
  // Proxy-Connection is read only when the response has no Connection field.
  if (connection == null)
   connection = responseHeader.getHeaderField("Proxy-Connection");
  if (connection != null && connection.equalsIgnoreCase("close"))
   return false;
  // HTTP/1.1 keeps connections by default; e.g. an HTTP/1.0 200 with a Content-Length and no
  // Connection field is closed.
  if (responseHeader.isHttp11())
   return true;
  return connection != null && connection.equalsIgnoreCase("keep-alive");
 }
 // -----------------------------------------------------------------------------

 private boolean hasResponseBody()
 {
  int code = responseHeader.getHttpStatusCode();
  return code != 204 && code != 304 && !requestHeaderObject.getHttpRequestMethod().equalsIgnoreCase("HEAD");
 }
 // -----------------------------------------------------------------------------

 private TimerTask startTimeout(final HttpSocketPoolItem spi)
 {
  // Reset per attempt, so a timer that fired in an earlier attempt does not mark this one.
  timedOut = false;
  if (timeout <= 0)
   return null;
  TimerTask task = new TimerTask()
  {
   public void run()
   {
    timedOut = true;
    spi.close();
   }
  };
  // The static timer is shared by all threads, so creating and scheduling happen under the class
  // lock.
  synchronized (HttpTestURL.class)
  {
   if (timeoutTimer == null)
    timeoutTimer = new Timer("HttpTestURL timeout", true);
   // timeout * 1000L multiplies in long arithmetic, so large second values cannot overflow int.
   timeoutTimer.schedule(task, timeout * 1000L);
  }
  return task;
 }
 // -----------------------------------------------------------------------------

 private void stopTimeout(TimerTask task)
 {
  // The task is null when no timeout was set.
  if (task != null)
   task.cancel();
 }
 // -----------------------------------------------------------------------------

 private void setFailure(int failureStatus, Exception e)
 {
  // Overwrites any earlier status, so the last failure recorded is the one reported.
  status = failureStatus;
  failureException = e;
  if (logTarget != null)
   ((LogVectorInterface) logTarget).log("*** " + httpStatusToString(failureStatus) + (e != null ? ": " + e : ""));
 }
 // -----------------------------------------------------------------------------

 private String getNtlmChallenge()
 {
  Vector header = responseHeader.getHeader();
  // Index 0 is the status line and is skipped. The first WWW-Authenticate field whose value starts
  // with "NTLM " gives the token, e.g. "NTLM abc" gives "abc". A bare "NTLM" without a token does
  // not match.
  for (int i = 1; i < header.size(); i++)
  {
   String line = ((String) header.elementAt(i)).trim();
   int colon = line.indexOf(':');
   if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("WWW-Authenticate"))
   {
    String value = line.substring(colon + 1).trim();
    if (value.toUpperCase().startsWith("NTLM "))
     return value.substring(5).trim();
   }
  }
  return null;
 }
 // -----------------------------------------------------------------------------

 /**
  * The NTLM negotiate message (type 1), Base64 encoded.
  */
 private String ntlmType1Message()
 {
  // The negotiate message carries the configured domain and the local host name, Base64 encoded
  // for the header.
  Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), ntlmConfig.getDomain(), Lib.getLocalHostName());
  return java.util.Base64.getEncoder().encodeToString(type1.toByteArray());
 }
 // -----------------------------------------------------------------------------

 /**
  * The NTLM authenticate message (type 3) answering the server's challenge (type 2).
  */
 private String ntlmType3Message(String challenge)
 {
  try
  {
   // The challenge is Base64 decoded, answered with the configured credentials and the local host
   // name, and the answer is Base64 encoded.
   Type2Message type2 = new Type2Message(java.util.Base64.getDecoder().decode(challenge));
   Type3Message type3 = new Type3Message(type2, ntlmConfig.getPassword(), ntlmConfig.getDomain(),
                                         ntlmConfig.getUsername(), Lib.getLocalHostName(), Type3Message.getDefaultFlags(type2));
   return java.util.Base64.getEncoder().encodeToString(type3.toByteArray());
  }
  catch (IOException e)
  {
   // Turned into a runtime exception, which execute records as STATUS_INTERNAL_ERROR.
   throw new IllegalArgumentException("invalid NTLM challenge: " + e.getMessage());
  }
 }
 // -----------------------------------------------------------------------------

 private void logLines(String prefix, String text)
 {
  // Splitting on CR and LF drops empty lines, so the blank line that ends the header is not
  // logged.
  StringTokenizer st = new StringTokenizer(text, "\r\n");
  while (st.hasMoreTokens())
   ((LogVectorInterface) logTarget).log(prefix + st.nextToken());
 }
 // -----------------------------------------------------------------------------

 private String getRequestPathWithoutQuery()
 {
  String path = requestHeaderObject.getTargetPath();
  if (path == null)
   return "/";
  // E.g. "/a.jsp;sid=1?x=2": cutting at '?' gives "/a.jsp;sid=1", then cutting at ';' gives
  // "/a.jsp".
  int index = path.indexOf('?');
  if (index >= 0) path = path.substring(0, index);
  index = path.indexOf(';');
  if (index >= 0) path = path.substring(0, index);
  return path;
 }
 // -----------------------------------------------------------------------------
 // results
 // -----------------------------------------------------------------------------

 public int getStatus()
 {
  return status;
 }

 public int getStatusType()
 {
  return statusType;
 }

 /**
  * Set by the response checks of HttpLoadTest (10 = HTTP status, 12 = MIME type, 14 = content
  * size, 16 = no content, 18/19 = content text, 20 = variable extraction).
  */
 public void setStatusType(int statusType)
 {
  this.statusType = statusType;
 }

 public int getExecutionStep()
 {
  return executionStep;
 }

 public Exception getFailureException()
 {
  return failureException;
 }
 // -----------------------------------------------------------------------------

 /**
  * The error text of a failed call: the status text for network and HTTP status errors, else the
  * text of the failed check.
  */
 public String getErrorTypeString()
 {
  // E.g. status 404 with type 10 gives "HTTP Status 404 Not Found", and status -9 gives
  // "Connection Refused". Status 200 with type 18 gives "Response Content Text Not Found".
  if (statusType == STATUS_TYPE_HTTP_STATUS || status < 100)
  {
   if (status >= 100)
    return "HTTP Status " + status + " " + httpStatusToString(status);
   return httpStatusToString(status);
  }
  return statusTypeToString(statusType);
 }
 // -----------------------------------------------------------------------------

 /**
  * e.g. "200 OK - TEXT/HTML, 1234 bytes, 56 ms"
  */
 public String getShortResultText()
 {
  StringBuffer text = new StringBuffer(64);
  text.append(status).append(' ').append(httpStatusToString(status));
  // A failure shows the exception message instead of type, size and time; Math.max below turns a
  // missing content length (-1) into 0 bytes.
  if (status < 100)
  {
   if (failureException != null)
    text.append(" - ").append(failureException.getMessage());
   return text.toString();
  }
  text.append(" - ");
  if (getContentType() != null)
   text.append(getContentType()).append(", ");
  text.append(Math.max(0, getContentLength())).append(" bytes, ").append(totalTime).append(" ms");
  return text.toString();
 }
 // -----------------------------------------------------------------------------

 /**
  * e.g. "GET http://host:8080/path"
  */
 public String getRequestInfoText()
 {
  if (requestHeaderObject == null)
   return "";
  // Built as an absolute URL even for requests that were sent directly.
  return requestHeaderObject.getHttpRequestMethod() + " " + requestHeaderObject.getAbsoluteUrl();
 }
 // -----------------------------------------------------------------------------

 public HttpRequestHeader getRequestHeaderObject()
 {
  return requestHeaderObject;
 }

 /** the request header as last sent (or as it will be sent) */
 public byte[] getRequestHeader()
 {
  // Before execute the header is rebuilt from the object in origin form; afterwards the bytes
  // actually sent are returned.
  if (sentRequestHeader == null && requestHeaderObject != null)
   return requestHeaderObject.toHeaderString(false).getBytes();
  return sentRequestHeader;
 }

 public byte[] getRequestContent()
 {
  return requestContent;
 }

 /** the path and query of the request */
 public String getRequestFile()
 {
  return requestHeaderObject == null ? null : requestHeaderObject.getTargetPath();
 }

 public boolean isXmlRequest()
 {
  // A request counts as XML if its Content-Type mentions xml. Otherwise its first 64 content
  // bytes, decoded with the platform charset and trimmed, must start with "<?xml".
  if (requestContent == null || requestContent.length == 0)
   return false;
  String contentType = requestHeaderObject.getHeaderField("Content-Type");
  if (contentType != null && contentType.toLowerCase().indexOf("xml") >= 0)
   return true;
  return new String(requestContent, 0, Math.min(requestContent.length, 64)).trim().startsWith("<?xml");
 }

 public long getRequestSize()
 {
  // The header counts 0 before execute has sent it; the content length is always added when
  // content exists.
  long size = (sentRequestHeader == null) ? 0 : sentRequestHeader.length;
  if (requestContent != null)
   size += requestContent.length;
  return size;
 }
 // -----------------------------------------------------------------------------

 /** the response header lines, the status line first */
 public Vector getHeader()
 {
  return responseHeader == null ? new Vector() : responseHeader.getHeader();
 }

 public String getHeaderField(String name)
 {
  return responseHeader == null ? null : responseHeader.getHeaderField(name);
 }

 public int getHeaderContentLength()
 {
  return responseHeader == null ? -1 : responseHeader.getHeaderContentLength();
 }

 /** the content type in upper case without parameters, or null */
 public String getContentType()
 {
  return responseHeader == null ? null : responseHeader.getContentType();
 }

 public String getContentTypeParameter()
 {
  return responseHeader == null ? null : responseHeader.getContentTypeParameter();
 }

 public long getResponseHeaderSize()
 {
  return responseHeader == null ? 0 : responseHeader.getHeaderSize();
 }

 /**
  * The Location of a redirect response as a parsed URL (resolved against the request), or null.
  */
 public ParseUrlCgi getRedirectLocation()
 {
  String location = getHeaderField("Location");
  if (location == null)
   return null;
  if (location.startsWith("/"))
   location = protocol + "://" + host + ":" + port + location;
  return new ParseUrlCgi(location);
 }
 // -----------------------------------------------------------------------------

 public boolean hasContent()
 {
  return responseContent != null && responseContent.getContent() != null && responseContent.getContentLength() > 0;
 }

 public byte[] getContent()
 {
  return responseContent == null ? null : responseContent.getContent();
 }

 /** the received content length, -1 if no content was received */
 public int getContentLength()
 {
  return responseContent == null ? -1 : responseContent.getContentLength();
 }

 public boolean isCompressedContent()
 {
  String encoding = getHeaderField("Content-Encoding");
  return encoding != null && (encoding.equalsIgnoreCase("gzip") || encoding.equalsIgnoreCase("x-gzip") || encoding.equalsIgnoreCase("deflate"));
 }

 /** the content, decompressed if the server sent it gzip or deflate encoded */
 public byte[] getDecompressedContent()
 {
  if (!hasContent())
   return getContent();
  if (!isCompressedContent())
   return getContent();
  // Decompression happens once and is cached. "gzip" and "x-gzip" both end with "gzip"; anything
  // else here is "deflate", tried as zlib first and then as raw deflate data.
  if (decompressedContent == null)
  {
   String encoding = getHeaderField("Content-Encoding");
   if (encoding.toLowerCase().endsWith("gzip"))
    decompressedContent = Lib.gunzip(getContent());
   else
   {
    byte[] content = getContent();
    // "deflate" is the zlib format (RFC 1950); some servers send raw deflate data
    try
    {
     decompressedContent = Lib.decompressByteArray(content);
    }
    catch (IOException e)
    {
     decompressedContent = Lib.inflate(content);
    }
   }
  }
  return decompressedContent;
 }

 public boolean isAsciiContent()
 {
  if (!hasContent())
   return false;
  String contentType = getContentType();
  // getContentType is upper case, so these tests match regardless of the server's case. Other
  // types are judged by Lib.isAsciiContent on the decompressed bytes, with 4096 passed as its
  // limit.
  if (contentType != null && (contentType.startsWith("TEXT/") || contentType.indexOf("XML") >= 0
      || contentType.indexOf("JAVASCRIPT") >= 0 || contentType.indexOf("JSON") >= 0))
   return true;
  return Lib.isAsciiContent(getDecompressedContent(), 4096);
 }

 /** the (decompressed) content as text, null if none */
 public String getContentString()
 {
  byte[] content = getDecompressedContent();
  return content == null ? null : new String(content);
 }

 /** the content decoded with the given character set (null = platform default), null if none */
 public String getContentString(String charEncoding)
 {
  if (charEncoding == null)
   return getContentString();
  byte[] content = getDecompressedContent();
  if (content == null)
   return null;
  try
  {
   // An unknown character set falls back to the platform default instead of failing.
   return new String(content, charEncoding);
  }
  catch (UnsupportedEncodingException e)
  {
   return new String(content);
  }
 }

 /** the content split into lines */
 public Vector getContentStringVector()
 {
  Vector lines = new Vector();
  String content = getContentString();
  if (content == null)
   return lines;
  int start = 0;
  // LF ends a line and a trailing CR is removed. A final line without LF is kept, a trailing LF
  // adds no empty line, and inner empty lines stay: "a\n\nb" gives "a", "" and "b".
  while (start < content.length())
  {
   int end = content.indexOf('\n', start);
   if (end < 0)
    end = content.length();
   String line = content.substring(start, end);
   if (line.endsWith("\r"))
    line = line.substring(0, line.length() - 1);
   lines.addElement(line);
   start = end + 1;
  }
  return lines;
 }

 /** the content lines, trimmed, without empty lines */
 public Vector getTrimmedContentStringVector()
 {
  Vector lines = getContentStringVector();
  Vector trimmed = new Vector();
  for (int i = 0; i < lines.size(); i++)
  {
   String line = ((String) lines.elementAt(i)).trim();
   if (line.length() > 0)
    trimmed.addElement(line);
  }
  return trimmed;
 }
 // -----------------------------------------------------------------------------
 // timings (milliseconds, -1 = not measured) and sizes
 // -----------------------------------------------------------------------------

 public long getNetworkEstablishTime()
 {
  return networkEstablishTime;
 }

 public long getRequestTransmitTime()
 {
  return requestTransmitTime;
 }

 public long getResponseHeaderWaitTime()
 {
  return responseHeader == null ? -1 : responseHeader.getHeaderWaitTime();
 }

 public long getResponseHeaderReceiveTime()
 {
  return responseHeader == null ? -1 : responseHeader.getHeaderReceiveTime();
 }

 public long getResponseContentReceiveTime()
 {
  return responseContent == null ? -1 : responseContent.getReceiveTime();
 }

 public long getTotalTime()
 {
  return totalTime;
 }

 /** request and response bytes together */
 public long getTotalSize()
 {
  // A missing content (-1) counts as 0, so the sum never drops below the request and header sizes.
  return getRequestSize() + getResponseHeaderSize() + Math.max(0, getContentLength());
 }
 // -----------------------------------------------------------------------------
 // error snapshots
 // -----------------------------------------------------------------------------

 public void writeObject(DataOutputStream out) throws IOException
 {
  // The field order must match readObject exactly; the leading marker string is read and skipped
  // there, and booleans flag whether header and content objects follow.
  ObjectTransfer.writeObjectString(out, "V4.1-C");
  ObjectTransfer.writeObjectString(out, protocol);
  ObjectTransfer.writeObjectString(out, host);
  out.writeInt(port);
  // The request header is stored twice: rebuilt from the object in origin form, and as the bytes
  // actually sent.
  ObjectTransfer.writeObjectByteArray(out, requestHeaderObject == null ? null : requestHeaderObject.toHeaderString(false).getBytes());
  ObjectTransfer.writeObjectByteArray(out, sentRequestHeader);
  ObjectTransfer.writeObjectByteArray(out, requestContent);
  out.writeInt(timeout);
  out.writeInt(status);
  out.writeInt(statusType);
  out.writeInt(executionStep);
  ObjectTransfer.writeObjectString(out, failureException == null ? null : failureException.toString());
  out.writeLong(networkEstablishTime);
  out.writeLong(requestTransmitTime);
  out.writeLong(totalTime);
  out.writeBoolean(responseHeader != null);
  if (responseHeader != null)
   responseHeader.writeObject(out);
  out.writeBoolean(responseContent != null);
  if (responseContent != null)
   responseContent.writeObject(out);
 }
 // -----------------------------------------------------------------------------

 public void readObject(DataInputStream in) throws IOException
 {
  ObjectTransfer.readObjectString(in); // version
  protocol = ObjectTransfer.readObjectString(in);
  host = ObjectTransfer.readObjectString(in);
  port = in.readInt();
  byte[] header = ObjectTransfer.readObjectByteArray(in);
  // The request header object is parsed again from the stored text. The failure keeps only its
  // toString text and is restored as an IOException whatever its former type.
  requestHeaderObject = (header == null) ? null : new HttpRequestHeader(protocol, host, port, new String(header));
  sentRequestHeader = ObjectTransfer.readObjectByteArray(in);
  requestContent = ObjectTransfer.readObjectByteArray(in);
  timeout = in.readInt();
  status = in.readInt();
  statusType = in.readInt();
  executionStep = in.readInt();
  String failure = ObjectTransfer.readObjectString(in);
  failureException = (failure == null) ? null : new IOException(failure);
  networkEstablishTime = in.readLong();
  requestTransmitTime = in.readLong();
  totalTime = in.readLong();
  responseHeader = null;
  if (in.readBoolean())
  {
   responseHeader = new HttpResponseHeader();
   responseHeader.readObject(in);
  }
  responseContent = null;
  if (in.readBoolean())
  {
   responseContent = new HttpResponseContent();
   responseContent.readObject(in);
  }
  // Cleared so that decompression is redone from the restored content.
  decompressedContent = null;
 }
 // -----------------------------------------------------------------------------
 // texts
 // -----------------------------------------------------------------------------

 /**
  * The text of an HTTP status code or of an internal (negative) status code. Codes without a
  * text give a text starting with "***".
  */
 public static String httpStatusToString(int status)
 {
  // Negative codes name internal failures, and codes of 100 and above name HTTP statuses; a code
  // not listed gives "*** unknown status code N ***".
  switch (status)
  {
   case STATUS_INTERNAL_ERROR:   return "Internal Error";
   case STATUS_NOT_EXECUTED:     return "No Response";
   case STATUS_NO_CLIENT_SOCKETS: return "No Free Client Socket";
   case STATUS_PROXY_FAILED:     return "Proxy Connection Failed";
   case STATUS_UNKNOWN_HOST:     return "Unknown Host";
   case STATUS_CONNECT_FAILED:   return "Connection Refused";
   case STATUS_ABORTED_BY_PEER:  return "Connection Aborted By Peer";
   case STATUS_INVALID_RESPONSE: return "Invalid HTTP Response";
   case STATUS_TIMEOUT:          return "Response Timeout";
   case STATUS_NETWORK_ERROR:    return "Network Error";

   case 100: return "Continue";
   case 101: return "Switching Protocols";
   case 102: return "Processing";
   case 200: return "OK";
   case 201: return "Created";
   case 202: return "Accepted";
   case 203: return "Non-Authoritative Information";
   case 204: return "No Content";
   case 205: return "Reset Content";
   case 206: return "Partial Content";
   case 207: return "Multi-Status";
   case 300: return "Multiple Choices";
   case 301: return "Moved Permanently";
   case 302: return "Found";
   case 303: return "See Other";
   case 304: return "Not Modified";
   case 305: return "Use Proxy";
   case 307: return "Temporary Redirect";
   case 400: return "Bad Request";
   case 401: return "Unauthorized";
   case 402: return "Payment Required";
   case 403: return "Forbidden";
   case 404: return "Not Found";
   case 405: return "Method Not Allowed";
   case 406: return "Not Acceptable";
   case 407: return "Proxy Authentication Required";
   case 408: return "Request Timeout";
   case 409: return "Conflict";
   case 410: return "Gone";
   case 411: return "Length Required";
   case 412: return "Precondition Failed";
   case 413: return "Request Entity Too Large";
   case 414: return "Request-URI Too Long";
   case 415: return "Unsupported Media Type";
   case 416: return "Requested Range Not Satisfiable";
   case 417: return "Expectation Failed";
   case 422: return "Unprocessable Entity";
   case 423: return "Locked";
   case 424: return "Failed Dependency";
   case 500: return "Internal Server Error";
   case 501: return "Not Implemented";
   case 502: return "Bad Gateway";
   case 503: return "Service Unavailable";
   case 504: return "Gateway Timeout";
   case 505: return "HTTP Version Not Supported";
   case 507: return "Insufficient Storage";
   default:  return "*** unknown status code " + status + " ***";
  }
 }
 // -----------------------------------------------------------------------------

 /**
  * The text of a status type. Types without a text give a text starting with "***".
  */
 public static String statusTypeToString(int statusType)
 {
  // Types 12 to 20 are set only through setStatusType by the response checks.
  switch (statusType)
  {
   case STATUS_TYPE_NOT_EXECUTED: return "Not Executed";
   case STATUS_TYPE_PASSED:       return "Passed";
   case STATUS_TYPE_HTTP_STATUS:  return "Bad HTTP Status Code or Network Error";
   case 12: return "Bad Response Content Type";
   case 14: return "Bad Response Content Size";
   case 16: return "No Response Content";
   case 18: return "Response Content Text Not Found";
   case 19: return "Unexpected Text In Response Content";
   case 20: return "Variable Extraction Failed";
   default: return "*** unknown status type " + statusType + " ***";
  }
 }
 // -----------------------------------------------------------------------------

 public static String executionStepToString(int executionStep)
 {
  // An unknown step gives "Unknown Step N" rather than an error.
  switch (executionStep)
  {
   case STEP_NONE:            return "Not Started";
   case STEP_OPEN_CONNECTION: return "Open Network Connection";
   case STEP_SEND_HEADER:     return "Transmit Request Header";
   case STEP_SEND_CONTENT:    return "Transmit Request Content";
   case STEP_RECEIVE_HEADER:  return "Receive Response Header";
   case STEP_RECEIVE_CONTENT: return "Receive Response Content";
   case STEP_DONE:            return "Done";
   default:                   return "Unknown Step " + executionStep;
  }
 }
 // -----------------------------------------------------------------------------

}
