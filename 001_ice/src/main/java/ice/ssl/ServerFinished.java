/*
 * Checks the server's Finished handshake message. The constructor hashes the recorded handshake
 * transcript with the master secret and compares the result with the received bytes at hs.offset,
 * keeping the outcome for verified(). It then sets hs.next to a single -1 entry and moves
 * hs.offset past the message.
 */
package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SSL Server Finished handshake message
 */

final class ServerFinished extends ServerHandshake {

  private static final byte[] SENDER = {0x53, 0x52, 0x56, 0x52}; // sender "SRVR"
  private static final int[] NEXT_STATES = { -1 };

  private boolean verified;

  ServerFinished(SSLSocket socket, SessionState sessionState, 
		 ConnectionState connectionState, HandshakeState hs) {
    super(socket, sessionState, connectionState, hs);
    ByteArrayOutputStream expectedOut = new ByteArrayOutputStream();
    
    byte[] allMessages = hs.messages.toByteArray();
    
    // The trailing length bytes of the transcript, the size of this message, are left out of the
    // hash input.
    byte[] handshakeMessages = new byte[allMessages.length - length];
    System.arraycopy(allMessages, 0, handshakeMessages, 0, allMessages.length - length);
    
    MessageDigest md5 = null, sha = null;
    int i;
    try {
      md5 = MessageDigest.getInstance("MD5");
      sha = MessageDigest.getInstance("SHA");
    } catch (NoSuchAlgorithmException e) {
      throw new SecurityException("Algorithm not found : " +
	 (md5 == null ? "MD5" : "SHA") + 
         " digest");
    }
    
    if ( sessionState.nowProto == SSLSocket.SSL_3_0 ) {
      MessageDigest[] digests = { md5, sha };
      for( i = 0; i< 2; i++) {
	digests[i].reset();
	digests[i].update(handshakeMessages);
	digests[i].update(SENDER);
	digests[i].update(sessionState.masterSecret);
	// The pad length differs by digest, 48 bytes for MD5 and 40 for SHA, and the two outer digests
	// give 16 + 20 = 36 expected bytes.
	digests[i].update(Util.pad1, 0, (i == 0) ? 48 : 40);
        byte[] ha = digests[i].digest();
	digests[i].reset();
	digests[i].update(sessionState.masterSecret);
	digests[i].update(Util.pad2, 0, (i == 0) ? 48 : 40);
	digests[i].update(ha);
	try {
	  expectedOut.write(digests[i].digest());
	} catch (IOException e) {}
      }
    } else  {
      md5.reset();
      md5.update(handshakeMessages);
      sha.reset();
      sha.update(handshakeMessages);
      
      try {
	// Other protocol versions derive 12 bytes from the master secret with the PRF, the "server
	// finished" label and the MD5 digest followed by the SHA digest.
	expectedOut.write(Util.prf(12, sessionState.masterSecret, 
			      "server finished", 
			      Util.concat(md5.digest(), sha.digest())));
      } catch (IOException e) {}
      
    }
    
    byte[] expectedBytes = expectedOut.toByteArray();
    
    // expectedBytes contains the expected value, compared below with the
    //    one received from the server.
    
    try {
      expectedOut.close();
    } catch (IOException e) {}
    
    // The message body of length - 4 bytes must match in size and content; for example, SSL 3.0
    // needs a 36-byte body.
    verified =  (expectedBytes.length == length -4);
    for( i = 0; verified && i< length -4; i++) {
      if (expectedBytes[i] != hs.data[hs.offset+i]) {
	verified = false;
      }
    }
    
    hs.next = NEXT_STATES;
    hs.offset += length - 4;
  }
  
  public boolean verified() {
    return verified;
  }
  
}
