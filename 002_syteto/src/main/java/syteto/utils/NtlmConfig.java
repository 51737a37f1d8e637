/*
 * Holds NTLM authentication settings: a protocol code (one of the three int constants), domain,
 * username, password and an active flag. The constructors and setters copy non-null strings, and a
 * null argument leaves the field as it was, so fields that start as "" stay non-null through them.
 * getObjectString writes all five fields in a fixed binary order and Base64-encodes the bytes into
 * one text value. setObjectString decodes such text and reads the fields back in the same order,
 * so the two methods must always be changed together. isValid is the combined check that the
 * settings are usable.
 */
package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NtlmConfig {

  /**
   * Name der Datei, welche die Serialisierung dieser Klasse beinhaltet.
   */
  public static final String FILENAME = "prxsniff.ntlmauth";

  /**
   * Konstante für Mechanismus: NTLMv1
   */
  public final static int NTLM_V1 = 1;

  /**
   * Konstante für Mechanismus: NTLMv2
   */
  public final static int NTLM_V2 = 2;

  /**
   * Konstante für Mechanismus: LMv2
   */
  public final static int LM_V2 = 3;

  /**
   * Protocoll.
   */
  private int protocol = NTLM_V2;

  /**
   * Domain
   */
  private String domain = "";

  /**
   * Username
   */
  private String username = "";

  /**
   * Password
   */
  private String password = "";

  /**
   * Aktiv
   */
  private boolean isActive = false;

  /**
   * Konstruktor.
   */
  public NtlmConfig() {
    super();
  }

  /**
   * Konstruktor.
   */
  public NtlmConfig(final int tmpProtocol, final String tmpDomain, final String tmpUsername, final String tmpPassword,
      final boolean tmpIsActive) {
    super();
    // The protocol is not checked against the constants, so any int is kept; getProtocolName then
    // reports it as "???".
    protocol = tmpProtocol;
    if (tmpDomain != null) {
      domain = new String(tmpDomain);
    }
    if (tmpUsername != null) {
      username = new String(tmpUsername);
    }
    if (tmpPassword != null) {
      password = new String(tmpPassword);
    }
    isActive = tmpIsActive;
  }

  /**
   * Konstruktor.
   */
  public NtlmConfig(final NtlmConfig tmpNtlmConfig) {
    protocol = tmpNtlmConfig.protocol;
    if (tmpNtlmConfig.domain != null) {
      domain = new String(tmpNtlmConfig.domain);
    }
    if (tmpNtlmConfig.username != null) {
      username = new String(tmpNtlmConfig.username);
    }
    if (tmpNtlmConfig.password != null) {
      password = new String(tmpNtlmConfig.password);
    }
    isActive = tmpNtlmConfig.isActive;
  }

  /**
   * Konstruktor.
   */
  public NtlmConfig(final String tmpDomain, final String tmpUsername, final String tmpPassword,
      final boolean tmpIsActive) {
    super();
    // This constructor, which takes no protocol, sets NTLM_V1, whereas the no-argument constructor
    // keeps the field default NTLM_V2.
    protocol = NTLM_V1;
    if (tmpDomain != null) {
      domain = new String(tmpDomain);
    }
    if (tmpUsername != null) {
      username = new String(tmpUsername);
    }
    if (tmpPassword != null) {
      password = new String(tmpPassword);
    }
    isActive = tmpIsActive;
  }

  /**
   * setProtocol.
   */
  public void setProtocol(final int tmpProtocol) {
    protocol = tmpProtocol;
  }

  /**
   * Liefert protocol.
   * 
   * @return protocol.
   */
  public int getProtocol() {
    return (protocol);
  }

  /**
   * Liefert das Protocoll als String.
   * 
   * @return Protocol als String.
   */
  public String getProtocolName() {
    // Any code other than the three constants, for example 0 or 4 set through setProtocol, yields
    // "???".
    String tmpProtocolName = "???";
    if (protocol == NTLM_V1) {
      tmpProtocolName = "NTLM_V1";
    } else if (protocol == NTLM_V2) {
      tmpProtocolName = "NTLM_V2";
    } else if (protocol == LM_V2) {
      tmpProtocolName = "LM_V2";
    }
    return (tmpProtocolName);
  }

  /**
   * setDomain.
   */
  public void setDomain(final String tmpDomain) {
    // A null argument is ignored rather than clearing the domain, so there is no way to reset it
    // to "" through this setter.
    if (tmpDomain != null) {
      domain = new String(tmpDomain);
    }
  }

  /**
   * Liefert domain.
   * 
   * @return domain.
   */
  public String getDomain() {
    return (domain);
  }

  /**
   * setUsername.
   */
  public void setUsername(final String tmpUsername) {
    if (tmpUsername != null) {
      username = new String(tmpUsername);
    }
  }

  /**
   * Liefert username.
   * 
   * @return username.
   */
  public String getUsername() {
    return (username);
  }

  /**
   * setPassword.
   */
  public void setPassword(final String tmpPassword) {
    if (tmpPassword != null) {
      password = new String(tmpPassword);
    }
  }

  /**
   * Liefert password.
   * 
   * @return password.
   */
  public String getPassword() {
    return (password);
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
   * isValid. Aktiv && domain != leer && username != leer.
   */
  public boolean isValid() {
    // The password is not checked, so an active config with a domain and username but an empty
    // password still counts as valid.
    return (isActive && (domain.length() > 0) && (username.length() > 0));
  }

  /**
   * getObjectString.
   */
  public String getObjectString() throws IOException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(baos);
    // This write order (int, three strings, boolean) is the whole format, with no version marker,
    // so setObjectString must read in exactly this order.
    out.writeInt(protocol);
    ObjectTransfer.writeObjectString(out, domain);
    ObjectTransfer.writeObjectString(out, username);
    ObjectTransfer.writeObjectString(out, password);
    out.writeBoolean(isActive);
    out.flush();
    baos.flush();
    // The encoding runs only after both flushes, so the byte array holds every field written
    // above.
    final String tmpObjectString = Base64Encoder.encodeForCGI(baos.toByteArray());
    out.close();
    baos.close();
    return (tmpObjectString);
  }

  /**
   * setObjectString.
   */
  public void setObjectString(final String tmpObjectString) throws IOException {
    final Base64Decoder tmpBase64Decoder = new Base64Decoder(tmpObjectString, true);
    final ByteArrayInputStream bais = new ByteArrayInputStream(tmpBase64Decoder.processBytes());
    final DataInputStream in = new DataInputStream(bais);
    // Fields are overwritten one by one as they are read, so truncated input throws EOFException
    // (an IOException) partway through and leaves this object with a mix of new and old values.
    protocol = in.readInt();
    domain = ObjectTransfer.readObjectString(in);
    username = ObjectTransfer.readObjectString(in);
    password = ObjectTransfer.readObjectString(in);
    isActive = in.readBoolean();
    in.close();
    bais.close();
  }
}
