package iaik.security.ssl;

import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Vector;

/**
 * Stand-in for the client side of iaik.security.ssl.SSLSocket of the iSaSiLk SSL library (not
 * obtainable). Hands on to a JSSE SSLSocket layered over a plain socket; the handshake runs in the
 * constructor. SSL 2, SSL 3 and TLS 1.0 are no longer enabled in the JDK: every requested range is
 * mapped onto the protocols the JDK enables.
 */
public class SSLSocket
{
 private static int debugId = 0;

 private Socket plainSocket;
 private javax.net.ssl.SSLSocket sslSocket;

 public SSLSocket(String host, int port, SSLClientContext context) throws IOException
 {
  this(new Socket(host, port), host, port, context);
 }

 public SSLSocket(String host, int port, InetAddress localAddress, int localPort, SSLClientContext context) throws IOException
 {
  this(new Socket(host, port, localAddress, localPort), host, port, context);
 }

 /**
  * SSL over an already connected socket, e.g. a tunnel through a proxy.
  */
 public SSLSocket(Socket socket, SSLClientContext context) throws IOException
 {
  this(socket, socket.getInetAddress().getHostName(), socket.getPort(), context);
 }

 private SSLSocket(Socket socket, String host, int port, SSLClientContext context) throws IOException
 {
  plainSocket = socket;
  int id;
  synchronized (SSLSocket.class)
  {
   id = ++debugId;
  }
  try
  {
   SessionManager sessionManager = context.sessionManager != null ? context.sessionManager : new DefaultSessionManager();
   SSLSocketFactory factory = sessionManager.getSSLContext(context).getSocketFactory();
   sslSocket = (javax.net.ssl.SSLSocket) factory.createSocket(socket, host, port, true);
   sslSocket.setUseClientMode(true);
   context.debug("ssl_debug(" + id + "): Starting handshake with " + host + ":" + port + " (protocol versions " + context.minVersion + ".." + context.maxVersion + " mapped to " + joinProtocols(sslSocket.getEnabledProtocols()) + ")");
   sslSocket.startHandshake();
   context.debug("ssl_debug(" + id + "): Handshake completed: " + sslSocket.getSession().getProtocol() + ", " + sslSocket.getSession().getCipherSuite());
  }
  catch (GeneralSecurityException e)
  {
   socket.close();
   throw new IOException("SSL set-up failed: " + e, e);
  }
  catch (IOException e)
  {
   context.debug("ssl_debug(" + id + "): Handshake failed: " + e);
   socket.close();
   throw e;
  }
 }

 private static String joinProtocols(String[] protocols)
 {
  Vector names = new Vector();
  for (int i = 0; i < protocols.length; i++)
   names.addElement(protocols[i]);
  return names.toString();
 }

 public InputStream getInputStream() throws IOException
 {
  return sslSocket.getInputStream();
 }

 public OutputStream getOutputStream() throws IOException
 {
  return sslSocket.getOutputStream();
 }

 public Session getSession()
 {
  return new Session(sslSocket.getSession());
 }

 /**
  * Closes the connection at once (also from another thread that waits for a read).
  */
 public void close() throws IOException
 {
  plainSocket.close();
  sslSocket.close();
 }
}
