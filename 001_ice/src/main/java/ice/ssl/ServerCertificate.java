/*
 * Parses a server certificate handshake message. The constructor copies the certificate bytes out
 * of the shared handshake buffer into a new array, and moves the handshake state past the message.
 * It then hands those bytes to Util.treatCert and decodes them as one X509 certificate, which
 * becomes the only entry of hs.serverCerts.
 */
package ice.ssl;

import ice.cert.CertificateException;
import ice.cert.X509Certificate;
import ice.cert.X509CertificateFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The SSL Server Certificate handshake message
 */

final class ServerCertificate extends ServerHandshake {

  private static final int[] NEXT_STATES = { 14, 13, 12 };

  ServerCertificate(SSLSocket socket, SessionState sessionState, 
		    ConnectionState connectionState, HandshakeState hs) 
    throws IOException {
    super(socket, sessionState, connectionState, hs);
    
    byte data[] = new byte[length-10]; // without the certificate chain length
    System.arraycopy(hs.data, hs.offset+6, data, 0, length-10);

    hs.next = NEXT_STATES;
    hs.offset += length - 4;
    
    Util.treatCert(data, socket, sessionState, connectionState, hs);

    X509CertificateFactory certFact= new X509CertificateFactory(); 
    
    try{
      ByteArrayInputStream bias = new ByteArrayInputStream(data);
      X509Certificate cert = certFact.
	                     generateCertificate(bias);
      // If decoding throws CertificateException, hs.serverCerts keeps whatever value it had
      // before.
      hs.serverCerts = new X509Certificate[1];
      hs.serverCerts[0]=cert;
    }
    catch (CertificateException e) {
      // not able to treat the certificate
    }
  }
}
