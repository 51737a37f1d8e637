package syteto.webadmininterface;

import iaik.security.ssl.SSLSocket;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.utils.HttpSocketPool;
import syteto.utils.HttpSocketPoolItem;
import syteto.utils.Lib;
import syteto.utils.NextProxyConfig;

import java.security.cert.X509Certificate;

/**
 * Web tool 'Examine SSL configuration of HTTPS server' (opened by PopupWebToolsWeblet):
 * ?hostname=host[:port][&useActiveClientCert=1][&NextProxyEnabled=1][&sslVersion=v2|v3|tls].
 * Makes an SSL handshake through the SSL set-up of the HTTP client engine (HttpSocketPool) and
 * shows the protocol, the cipher suite and the server's certificate chain, or the failure.
 * The client certificate and the next proxy are those of the recorder.
 */
public class SSLWebServerCheck implements HttpdWebletInterface
{
  public SSLWebServerCheck () {}

  public void execute (HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception
  {
    String hostname = request.getParameterString ("hostname").trim ();
    boolean useActiveClientCert = request.getParameterAsInt ("useActiveClientCert") == 1;
    boolean nextProxyEnabled = request.getParameterAsInt ("NextProxyEnabled") == 1;
    String sslVersion = request.getParameterString ("sslVersion");

    // host[:port], also given as https://host[:port]/path
    String host = hostname;
    if (host.toLowerCase ().startsWith ("https://")) host = host.substring (8);
    if (host.indexOf ('/') != -1) host = host.substring (0, host.indexOf ('/'));
    int port = 443;
    if (host.indexOf (':') != -1)
    {
      port = Lib.getInt (host.substring (host.indexOf (':') + 1));
      host = host.substring (0, host.indexOf (':'));
    }

    htmlHeader (response, host + ":" + port);

    HttpSocketPool socketPool = new HttpSocketPool (sslVersion.length () > 0 ? sslVersion : null, false);
    NextProxyConfig nextProxyConfig = null;
    if (useActiveClientCert || nextProxyEnabled)
    {
      ProxyAdminNetCmd adminNetCmd = new ProxyAdminNetCmd (WebAdmin.adminHost, WebAdmin.adminPort);
      if (useActiveClientCert) socketPool.setPKCS12Container (adminNetCmd.getPkcs12Container ());
      if (nextProxyEnabled) nextProxyConfig = adminNetCmd.getProxyRecoderSettings ().getNextProxyConfig ();
    }

    HttpSocketPoolItem spi = null;
    try
    {
      spi = socketPool.getNewSocket (host, port, true, nextProxyConfig);
      SSLSocket sslSocket = spi.getSSLSocket ();

      response.println ("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
      row (response, "Server", host + ":" + port);
      row (response, "Protocol", protocolVersionToString (sslSocket.getActiveProtocolVersion ()));
      row (response, "Cipher Suite", sslSocket.getActiveCipherSuite ());
      row (response, "Connect Time", spi.getNetworkEstablishTime () + " ms");
      response.println ("</TABLE>");

      X509Certificate[] chain = sslSocket.getPeerCertificateChain ();
      for (int i = 0; i < chain.length; i++)
      {
        response.println ("<P><B>Certificate [" + i + "]</B></P>");
        response.println ("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        row (response, "Subject", chain[i].getSubjectX500Principal ().getName ());
        row (response, "Issuer", chain[i].getIssuerX500Principal ().getName ());
        row (response, "Valid From", chain[i].getNotBefore ().toString ());
        row (response, "Valid Until", chain[i].getNotAfter ().toString ());
        row (response, "Serial Number", chain[i].getSerialNumber ().toString (16));
        row (response, "Signature Algorithm", chain[i].getSigAlgName ());
        response.println ("</TABLE>");
      }
    }
    catch (Exception e)
    {
      response.println ("<P><FONT COLOR=\"RED\"><B>SSL connection to " + Lib.toHtmlText (host + ":" + port) + " failed:</B> " + Lib.toHtmlText (e.toString ()) + "</FONT></P>");
    }
    finally
    {
      if (spi != null) socketPool.returnSocketToPool (spi, true);
    }

    response.println ("</BODY>");
    response.println ("</HTML>");
  }

  private static String protocolVersionToString (int version)
  {
    switch (version)
    {
      case 2:   return "SSL 2.0";
      case 768: return "SSL 3.0";
      case 769: return "TLS 1.0";
      case 770: return "TLS 1.1";
      case 771: return "TLS 1.2";
      case 772: return "TLS 1.3";
      default:  return "unknown (" + version + ")";
    }
  }

  private static void row (HttpResponse response, String name, String value)
  {
    response.println ("<TR><TD NOWRAP BGCOLOR=\"#DDDDDD\">&nbsp;" + name + ":&nbsp;</TD><TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;" + Lib.toHtmlText (value) + "&nbsp;</TD></TR>");
  }

  private static void htmlHeader (HttpResponse response, String server)
  {
    response.println ("<HTML>");
    response.println ("<HEAD>");
    response.println ("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println ("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println ("<TITLE>PRX: SSL Configuration of " + Lib.toHtmlText (server) + "</TITLE>");
    response.println ("<STYLE TYPE=\"text/css\">");
    response.println ("<!--");
    response.println ("body,p,a,table,tr,td { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    response.println ("//-->");
    response.println ("</STYLE>");
    response.println ("</HEAD>");
    response.println ("<BODY BGCOLOR=\"#FFFFFF\">");
    response.println ("<P><FONT SIZE=+1><B>SSL Configuration of " + Lib.toHtmlText (server) + "</B></FONT></P>");
  }
}
