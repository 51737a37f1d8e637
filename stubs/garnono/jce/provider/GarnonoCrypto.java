package garnono.jce.provider;

import java.security.Provider;

/**
 * Stand-in for garnono.jce.provider.GarnonoCrypto, the security provider of the Garnono JCE (not
 * obtainable), which the proxy loads by name and registers before NTLM protocols 1 and 2. The NTLM
 * messages are computed by jcifs with the JDK's own algorithms, so this provider offers no
 * services of its own.
 */
public class GarnonoCrypto extends Provider
{
 public GarnonoCrypto()
 {
  super("GarnonoCrypto", 1.0, "Garnono JCE provider stand-in");
 }
}
