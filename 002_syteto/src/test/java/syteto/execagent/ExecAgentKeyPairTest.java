/*
 * Round-trips a string with a non-ASCII character through encryptString with the public key and
 * decryptString, after init has set up the key pair.
 */
package syteto.execagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExecAgentKeyPairTest
{

  @Test
  public void stringEncryptedWithPublicKeyDecryptsWithPrivateKey() throws Exception
  {
    ExecAgentKeyPair.init();
    String publicKey = ExecAgentKeyPair.getPublicKey();
    String text = "encrypted for the exec agent \u00e4";

    byte[] encrypted = ExecAgentKeyPair.encryptString(publicKey, text);

    // ISO-8859-1 maps each byte to one char, so this checks that the plain words do not show in
    // the ciphertext.
    assertFalse(new String(encrypted, "ISO-8859-1").contains("exec agent"));
    assertEquals(text, ExecAgentKeyPair.decryptString(encrypted));
  }
}
