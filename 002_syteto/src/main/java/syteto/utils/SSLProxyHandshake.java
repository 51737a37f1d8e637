package syteto.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Opens a tunnel to an SSL server through the next (HTTPS) proxy: connects to the proxy and sends
 * "CONNECT host:port". With status 200 the socket is then the tunnel to the server, and the SSL
 * handshake runs over it.
 */
public class SSLProxyHandshake
{
 private Socket proxySocket = null;
 private int proxyStatusCode = -1;
 private Vector proxyResponseHeader = new Vector();
 private byte[] proxyResponseContent = null;

 /**
  * @param clientHost local address to bind, or null
  */
 public SSLProxyHandshake(NextProxyConfig npConfig, String host, int port, String clientHost) throws IOException
 {
  // Without clientHost the system picks the local address. With it, port 0 still lets the system
  // pick a free local port.
  if (clientHost == null)
   proxySocket = new Socket(npConfig.getHttpsHost(), npConfig.getHttpsPort());
  else
   proxySocket = new Socket(npConfig.getHttpsHost(), npConfig.getHttpsPort(), InetAddress.getByName(clientHost), 0);

  StringBuffer request = new StringBuffer(256);
  request.append("CONNECT " + host + ":" + port + " HTTP/1.0\r\n");
  request.append("Host: " + host + ":" + port + "\r\n");
  // Basic proxy authentication is sent only when a user name is set.
  if (npConfig.getAuthUsername() != null && npConfig.getAuthUsername().length() > 0)
   request.append("Proxy-Authorization: Basic " + npConfig.getBase64Auth() + "\r\n");
  // The empty line ends the CONNECT request. The proxy answers only after it.
  request.append("\r\n");

  try
  {
   OutputStream out = proxySocket.getOutputStream();
   out.write(request.toString().getBytes());
   out.flush();

   // a one byte buffer: nothing after the proxy's response may be read ahead, it belongs to SSL
   BufferedInputStream in = new BufferedInputStream(proxySocket.getInputStream(), 1);
   HttpResponseHeader responseHeader = new HttpResponseHeader(null, in, 1, null, null);
   proxyStatusCode = responseHeader.getHttpStatusCode();
   proxyResponseHeader = responseHeader.getHeader();
   // On 200 nothing past the header is read, so the next byte on the socket is the first byte of
   // the SSL handshake.
   if (proxyStatusCode != 200 && responseHeader.getHeaderContentLength() > 0)
   {
    HttpResponseContent responseContent = new HttpResponseContent(null, responseHeader, in, 1, null);
    proxyResponseContent = responseContent.getContent();
   }
  }
  catch (IOException e)
  {
   // Closes the socket before rethrowing, so a failed CONNECT does not leave it open.
   closeProxyConnection();
   throw e;
  }
 }

 public int getProxyStatusCode()
 {
  return proxyStatusCode;
 }

 public Vector getProxyResponseHeader()
 {
  return proxyResponseHeader;
 }

 public byte[] getProxyResponseContent()
 {
  return proxyResponseContent;
 }

 public Socket getProxySocket()
 {
  return proxySocket;
 }

 public void closeProxyConnection()
 {
  try
  {
   proxySocket.close();
  }
  catch (IOException e) { }
 }
}
