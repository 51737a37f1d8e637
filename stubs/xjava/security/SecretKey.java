/*
 * Stand-in for xjava.security.SecretKey of the IJCE/Cryptix provider API the code was written
 * against (see the README). It is the JDK's javax.crypto.SecretKey under the old name.
 */
package xjava.security;

public interface SecretKey extends javax.crypto.SecretKey {
}
