package ice.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SSL Server Finished handshake message
 */

final class ServerFinished extends ServerHandshake {

  private static final byte[] EMPTY = {0x53, 0x52, 0x56, 0x52}; // sender "SRVR"
  private static final int[] NEXT_STATES = { -1 };

  private boolean verified;

  ServerFinished(SSLSocket socket, SessionState sessionState, 
		 ConnectionState connectionState, HandshakeState hs) {
    super(socket, sessionState, connectionState, hs);
    ByteArrayOutputStream finMes = new ByteArrayOutputStream();
    
    byte[] allMes = hs.messages.toByteArray();
    
    byte[] mes = new byte[allMes.length - length];
    System.arraycopy(allMes, 0, mes, 0, allMes.length - length);
    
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
      MessageDigest[] messDigA = { md5, sha };
      for( i = 0; i< 2; i++) {
	messDigA[i].reset();
	messDigA[i].update(mes);
	messDigA[i].update(EMPTY);
	messDigA[i].update(sessionState.masterSecret);
	messDigA[i].update(Util.pad1, 0, (i == 0) ? 48 : 40);
        byte[] ha = messDigA[i].digest();
	messDigA[i].reset();
	messDigA[i].update(sessionState.masterSecret);
	messDigA[i].update(Util.pad2, 0, (i == 0) ? 48 : 40);
	messDigA[i].update(ha);
	try {
	  finMes.write(messDigA[i].digest());
	} catch (IOException e) {}
      }
    } else  {
      md5.reset();
      md5.update(mes);
      sha.reset();
      sha.update(mes);
      
      try {
	finMes.write(Util.prf(12, sessionState.masterSecret, 
			      "server finished", 
			      Util.concat(md5.digest(), sha.digest())));
      } catch (IOException e) {}
      
    }
    
    byte[] sfinMes = finMes.toByteArray();
    
    // sfinMes contains the expected value, compared below with the
    //    one received from the server.
    
    try {
      finMes.close();
    } catch (IOException e) {}
    
    verified =  (sfinMes.length == length -4);
    for( i = 0; verified && i< length -4; i++) {
      if (sfinMes[i] != hs.data[hs.offset+i]) {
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
