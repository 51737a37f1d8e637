/*
 * Checks this package's Diffie-Hellman agreement. Two key pairs from the package's provider must
 * reach the same secret in both directions. A key pair from the JDK's provider, built on the same
 * prime and generator, must then give the JDK and this package the same secret for one pairing.
 */
package ice.crypto;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.Test;

public class DHTest {

  /**
   * Drives the engine methods directly: init with the private key and no random source, then one
   * final phase with the peer's public key. The secret is read as an unsigned number, so a high
   * first bit never makes it negative, and secrets that differ only in leading zero bytes still
   * compare equal.
   */
  static BigInteger agree(DHPrivateKey priv, DHPublicKey pub) throws Exception {
    DHKeyAgreement ka = new DHKeyAgreement();
    ka.engineInit(priv, null);
    ka.engineDoPhase(pub, true);
    return new BigInteger(1, ka.engineGenerateSecret());
  }

  @Test
  public void agreesWithItselfAndTheJdk() throws Exception {
    // as ClientKeyExchange gets it: "DH" from the ICEsoft provider
    KeyPairGenerator gen = KeyPairGenerator.getInstance("DH", new ICEsoft());
    gen.initialize(1024);
    KeyPair a = gen.generateKeyPair();
    KeyPair b = gen.generateKeyPair();
    BigInteger ab = agree((DHPrivateKey)a.getPrivate(), (DHPublicKey)b.getPublic());
    assertEquals(ab, agree((DHPrivateKey)b.getPrivate(), (DHPublicKey)a.getPublic()));

    // The JDK generator gets p and g from a's key, so both sides work in the same group; otherwise
    // the secrets could not match.
    DHParameterSpec params = ((DHPublicKey)a.getPublic()).getParams();
    KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("DH", "SunJCE");
    jdkGen.initialize(new javax.crypto.spec.DHParameterSpec(params.getP(), params.getG()));
    KeyPair j = jdkGen.generateKeyPair();
    KeyAgreement jka = KeyAgreement.getInstance("DH", "SunJCE");
    jka.init(j.getPrivate());
    // Rebuilds a's public value y as a JDK key with the same p and g, so the JDK agreement can use
    // it.
    jka.doPhase(KeyFactory.getInstance("DH", "SunJCE").generatePublic(new DHPublicKeySpec(
        ((DHPublicKey)a.getPublic()).getY(), params.getP(), params.getG())), true);
    BigInteger jdkSecret = new BigInteger(1, jka.generateSecret());
    BigInteger y = ((javax.crypto.interfaces.DHPublicKey)j.getPublic()).getY();
    // The JDK's public value is wrapped in this package's key type with a's parameters, closing
    // the comparison from the other side.
    assertEquals(jdkSecret, agree((DHPrivateKey)a.getPrivate(), new DHPublicKey(y, params)));
  }
}
