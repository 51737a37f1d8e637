package iaik.security.ssl;

import javax.net.ssl.SSLSocketFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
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
  * The protocol version in use: 768 = SSL 3, 769 = TLS 1.0, 770 = TLS 1.1, 771 = TLS 1.2,
  * 772 = TLS 1.3.
  */
 public int getActiveProtocolVersion()
 {
  String protocol = sslSocket.getSession().getProtocol();
  if (protocol.equals("SSLv3"))
   return 768;
  if (protocol.startsWith("TLSv1."))
   return 769 + Integer.parseInt(protocol.substring(6));
  if (protocol.equals("TLSv1"))
   return 769;
  return 0;
 }

 /**
  * The name of the cipher suite in use.
  */
 public String getActiveCipherSuite()
 {
  return sslSocket.getSession().getCipherSuite();
 }

 /**
  * The certificate chain the server presented, the server's own certificate first.
  */
 public X509Certificate[] getPeerCertificateChain() throws IOException
 {
  Certificate[] certificates = sslSocket.getSession().getPeerCertificates();
  X509Certificate[] chain = new X509Certificate[certificates.length];
  for (int i = 0; i < certificates.length; i++)
   chain[i] = (X509Certificate) certificates[i];
  return chain;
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
