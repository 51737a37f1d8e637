package cryptix.jce.provider;

import java.security.Provider;

/**
 * Stand-in for cryptix.jce.provider.CryptixCrypto, the security provider of the Cryptix JCE (not
 * obtainable), which the proxy loads by name and registers before NTLM protocols 1 and 2. The NTLM
 * messages are computed by jcifs with the JDK's own algorithms, so this provider offers no
 * services of its own.
 */
public class CryptixCrypto extends Provider
{
 public CryptixCrypto()
 {
  super("CryptixCrypto", 1.0, "Cryptix JCE provider stand-in");
 }
}
