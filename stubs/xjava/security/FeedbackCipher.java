/*
 * Stand-in for xjava.security.FeedbackCipher of the IJCE/Cryptix provider API (see the
 * README): a cipher in a feedback mode such as CBC, which takes an initialisation vector.
 */
package xjava.security;

public interface FeedbackCipher {

    void setInitializationVector(byte[] iv);
}
