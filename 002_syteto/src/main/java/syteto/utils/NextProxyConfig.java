package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Daten für Next-Proxy.
 */
public class NextProxyConfig {

  /**
   * Aktiv
   */
  private boolean isActive = false;

  /**
   * Ist Http-Proxy-Cache zu deaktivieren
   */
  private boolean disableHttpProxyCache = true;

  /**
   * Http-Host-Name
   */
  private String httpHost = "";

  /**
   * Http-Port
   */
  private int httpPort = -1;

  /**
   * Https-Host-Name
   */
  private String httpsHost = "";

  /**
   * Https-Port
   */
  private int httpsPort = -1;

  /**
   * Auth-Username
   */
  private String authUsername = "";

  /**
   * Auth-Password
   */
  private String authPassword = "";

  /**
   * URL-s bei welchen der next-proxy nicht benutzt werden muss
   */
  private String noNextProxy = "";

  public NextProxyConfig() {
  }

  /**
   * Konstruktor.
   */
  public NextProxyConfig(final NextProxyConfig tmpNextProxyConfig) {
    // Copy constructor: hosts and credentials get copied, and any null field in the source leaves
    // this object's empty-string default in place.
    isActive = tmpNextProxyConfig.isActive;
    disableHttpProxyCache = tmpNextProxyConfig.disableHttpProxyCache;
    if (tmpNextProxyConfig.httpHost != null) {
      httpHost = new String(tmpNextProxyConfig.httpHost);
    }
    httpPort = tmpNextProxyConfig.httpPort;
    if (tmpNextProxyConfig.httpsHost != null) {
      httpsHost = new String(tmpNextProxyConfig.httpsHost);
    }
    httpsPort = tmpNextProxyConfig.httpsPort;
    if (tmpNextProxyConfig.authUsername != null) {
      authUsername = new String(tmpNextProxyConfig.authUsername);
    }
    if (tmpNextProxyConfig.authPassword != null) {
      authPassword = new String(tmpNextProxyConfig.authPassword);
    }
    if (tmpNextProxyConfig.noNextProxy != null) {
      noNextProxy = new String(tmpNextProxyConfig.noNextProxy);
    }
  }

  /**
   * Konstruktor.
   * 
   * @param tmpIsActive ist next-proxy aktiv.
   * @param tmpDisableHttpProxyCache Ist Http-Proxy-Cache zu deaktivieren.
   * @param tmpHttpHost http host.
   * @param tmpHttpPort http port.
   * @param tmpHttpsHost https host.
   * @param tmpHttpsPort https port.
   * @param tmpBase64Auth base 64 kodierte Authorisation oder leere zeichenkette.
   * @param tmpNoNextProxy URL-s bei welchen der next-proxy nicht benutzt werden muss oder null.
   */
  public NextProxyConfig(final boolean tmpIsActive, final boolean tmpDisableHttpProxyCache, final String tmpHttpHost,
      final int tmpHttpPort, final String tmpHttpsHost, final int tmpHttpsPort, final String tmpBase64Auth,
      final String tmpNoNextProxy) {
    super();
    isActive = tmpIsActive;
    disableHttpProxyCache = tmpDisableHttpProxyCache;
    if (tmpHttpHost != null) {
      httpHost = new String(tmpHttpHost);
    }
    httpPort = tmpHttpPort;
    if (tmpHttpsHost != null) {
      httpsHost = new String(tmpHttpsHost);
    }
    httpsPort = tmpHttpsPort;
    // The decoded text is split at its first ':' into username then password. StringTokenizer
    // skips empty tokens, so ":pw" puts "pw" into the username. The password is everything after
    // the first ':', so it may contain ':' itself.
    if (tmpBase64Auth != null && tmpBase64Auth.length() > 0) {
      final Base64Decoder tmpB64Decoder = new Base64Decoder(tmpBase64Auth);
      final String tmpAuth = tmpB64Decoder.processString();
      final StringTokenizer st = new StringTokenizer(tmpAuth, ":");
      if (st.hasMoreTokens()) {
        authUsername = st.nextToken();
      }
      if (tmpAuth.indexOf(':') >= 0) {
        authPassword = tmpAuth.substring(tmpAuth.indexOf(':') + 1);
      }
    }
    // A null noNextProxy keeps the empty default. This is the only constructor besides the copy
    // constructor that sets the exclusion list.
    if (tmpNoNextProxy != null) {
      noNextProxy = new String(tmpNoNextProxy);
    }
  }

  /**
   * Konstruktor.
   */
  public NextProxyConfig(final boolean tmpIsActive, final boolean tmpDisableHttpProxyCache, final String tmpHttpHost,
      final int tmpHttpPort, final String tmpHttpsHost, final int tmpHttpsPort, final String tmpBase64Auth) {
    super();
    isActive = tmpIsActive;
    disableHttpProxyCache = tmpDisableHttpProxyCache;
    if (tmpHttpHost != null) {
      httpHost = new String(tmpHttpHost);
    }
    httpPort = tmpHttpPort;
    if (tmpHttpsHost != null) {
      httpsHost = new String(tmpHttpsHost);
    }
    httpsPort = tmpHttpsPort;
    // Same credential split as the eight-argument constructor. noNextProxy stays empty here.
    if (tmpBase64Auth != null && tmpBase64Auth.length() > 0) {
      final Base64Decoder tmpB64Decoder = new Base64Decoder(tmpBase64Auth);
      final String tmpAuth = tmpB64Decoder.processString();
      final StringTokenizer st = new StringTokenizer(tmpAuth, ":");
      if (st.hasMoreTokens()) {
        authUsername = st.nextToken();
      }
      if (tmpAuth.indexOf(':') >= 0) {
        authPassword = tmpAuth.substring(tmpAuth.indexOf(':') + 1);
      }
    }
  }

  /**
   * setActive.
   */
  public void setActive() {
    isActive = true;
  }

  /**
   * setActive.
   */
  public void setActive(final boolean tmpIsActive) {
    isActive = tmpIsActive;
  }

  /**
   * isActive.
   */
  public boolean isActive() {
    return (isActive);
  }

  /**
   * Setzt, ob Http-Proxy-Cache zu deaktivieren.
   * 
   * @param tmpDisableHttpProxyCache Ist Http-Proxy-Cache zu deaktivieren.
   */
  public void disableHttpProxyCache(final boolean tmpDisableHttpProxyCache) {
    disableHttpProxyCache = tmpDisableHttpProxyCache;
  }

  /**
   * Liefert, ob Http-Proxy-Cache zu deaktivieren (<code>true</code>).
   * 
   * @return ob Http-Proxy-Cache zu deaktivieren.
   */
  public boolean isDisabledHttpProxyCache() {
    return (disableHttpProxyCache);
  }

  /**
   * setHttpHost.
   */
  public void setHttpHost(final String tmpHttpHost) {
    // Setters store "" for null, so getters never return null after a setter call.
    if (tmpHttpHost != null) {
      httpHost = new String(tmpHttpHost);
    } else {
      httpHost = "";
    }
  }

  /**
   * Liefert http host.
   * 
   * @return http host.
   */
  public String getHttpHost() {
    return (httpHost);
  }

  /**
   * setHttpPort.
   */
  public void setHttpPort(final int tmpHttpPort) {
    httpPort = tmpHttpPort;
  }

  /**
   * Liefert http port.
   * 
   * @return http port.
   */
  public int getHttpPort() {
    return (httpPort);
  }

  /**
   * setHttpsHost.
   */
  public void setHttpsHost(final String tmpHttpsHost) {
    if (tmpHttpsHost != null) {
      httpsHost = new String(tmpHttpsHost);
    } else {
      httpsHost = "";
    }
  }

  /**
   * Liefert https host.
   * 
   * @return https host.
   */
  public String getHttpsHost() {
    return (httpsHost);
  }

  /**
   * setHttpsPort.
   */
  public void setHttpsPort(final int tmpHttpsPort) {
    httpsPort = tmpHttpsPort;
  }

  /**
   * Liefert https port.
   * 
   * @return https port.
   */
  public int getHttpsPort() {
    return (httpsPort);
  }

  /**
   * setAuthUsername.
   */
  public void setAuthUsername(final String tmpUsename) {
    if (tmpUsename != null) {
      authUsername = new String(tmpUsename);
    } else {
      authUsername = "";
    }
  }

  /**
   * Liefert auth username.
   * 
   * @return auth username.
   */
  public String getAuthUsername() {
    return (authUsername);
  }

  /**
   * setAuthPassword.
   */
  public void setAuthPassword(final String tmpPassword) {
    if (tmpPassword != null) {
      authPassword = new String(tmpPassword);
    } else {
      authPassword = "";
    }
  }

  /**
   * Liefert auth password.
   * 
   * @return auth password.
   */
  public String getAuthPassword() {
    return (authPassword);
  }

  /**
   * Liefert die Authorisierung BASE 64 kodiert.
   * 
   * @return Authorisierung oder leerer String.
   */
  public String getBase64Auth() {
    String tmpAuth = "";
    // No username gives "", which is returned unencoded. For example "bob" and "x" become "bob:x"
    // before encoding, and "bob" with an empty password becomes "bob:".
    if (getAuthUsername().length() > 0) {
      tmpAuth = getAuthUsername() + ":";
      if (getAuthPassword() != null) {
        tmpAuth += getAuthPassword();
      }
    }
    // With a non-empty username, tmpAuth is at least two characters, such as "a:", so this holds
    // whenever a username exists.
    if (tmpAuth.length() > 1) {
      tmpAuth = Base64Encoder.encode(tmpAuth);
    }
    return (tmpAuth);
  }

  /**
   * Dekodiert den BASE 64 kodierten String.
   * 
   * @param tmpBase64String Der BASE 64 kodierter String.
   */
  public void setBase64Auth(final String tmpBase64String) {
    if (tmpBase64String == null) {
      authUsername = "";
      authPassword = "";
      return;
    } else if (tmpBase64String.length() == 0) {
      authUsername = "";
      authPassword = "";
      return;
    }
    // Unlike the constructors, nextToken is called here without a hasMoreTokens check, so decoded
    // text made only of ':' throws NoSuchElementException. The password is everything after the
    // first ':', or the empty string when there is none.
    final Base64Decoder tmpB64Decoder = new Base64Decoder(tmpBase64String);
    final String tmpAuth = tmpB64Decoder.processString();
    final StringTokenizer st = new StringTokenizer(tmpAuth, ":");
    authUsername = st.nextToken();
    if (tmpAuth.indexOf(':') >= 0) {
      authPassword = tmpAuth.substring(tmpAuth.indexOf(':') + 1);
    } else {
      authPassword = "";
    }
  }

  /**
   * getNoNextProxy.
   * 
   * @see #noNextProxy
   */
  public String getNoNextProxy() {
    return (this.noNextProxy);
  }

  /**
   * setNoNextProxy.
   * 
   * @see #noNextProxy
   */
  public void setNoNextProxy(final String tmpNoNextProxy) {
    if (tmpNoNextProxy == null) {
      noNextProxy = "";
    } else {
      noNextProxy = new String(tmpNoNextProxy);
    }
  }

  /**
   * isNoNextProxy.
   * 
   * @param tmpUrlString URL oder IP die überprüft werden muss.
   * @return true wenn URL oder IP nicht next-proxy benutzen soll.
   */
  public boolean isNoNextProxy(final String tmpUrlString) {
    boolean tmpIsNoNextProxy = false;
    // An empty exclusion list means every URL goes through the next proxy.
    if (noNextProxy.length() == 0) {
      return (tmpIsNoNextProxy);
    }
    final StringTokenizer st = new StringTokenizer(noNextProxy, ",;");
    while (st.hasMoreTokens()) {
      final String tmpUrlPart = st.nextToken().trim().toLowerCase();
      if (tmpUrlPart.length() == 0) {
        continue;
      }
      if (tmpUrlString.toLowerCase().endsWith(tmpUrlPart)) {
        tmpIsNoNextProxy = true;
        break;
      }
    }
    return (tmpIsNoNextProxy);
  }

  /**
   * writeObject.
   */
  public void writeObject(final DataOutputStream dout) throws IOException {
    // The stream starts with a version tag, then fields in a fixed order. readObject must read
    // them back in exactly this order.
    ObjectTransfer.writeObjectString(dout, "V4.1-C");
    dout.writeBoolean(isActive);
    dout.writeBoolean(disableHttpProxyCache);
    ObjectTransfer.writeObjectString(dout, httpHost);
    dout.writeInt(httpPort);
    ObjectTransfer.writeObjectString(dout, httpsHost);
    dout.writeInt(httpsPort);
    ObjectTransfer.writeObjectString(dout, authUsername);
    ObjectTransfer.writeObjectString(dout, authPassword);
    ObjectTransfer.writeObjectString(dout, noNextProxy);
  }

  /**
   * readObject.
   */
  public void readObject(final DataInputStream din) throws IOException {
    final String tmpClassVersion = ObjectTransfer.readObjectString(din);
    isActive = din.readBoolean();
    disableHttpProxyCache = din.readBoolean();
    httpHost = ObjectTransfer.readObjectString(din);
    httpPort = din.readInt();
    httpsHost = ObjectTransfer.readObjectString(din);
    httpsPort = din.readInt();
    authUsername = ObjectTransfer.readObjectString(din);
    authPassword = ObjectTransfer.readObjectString(din);
    // The version is compared lexically as a string. Streams older than "V4.0-O" have no
    // noNextProxy field, so the previous value is kept.
    if (tmpClassVersion.compareTo("V4.0-O") >= 0) {
      noNextProxy = ObjectTransfer.readObjectString(din);
    }
  }
}
