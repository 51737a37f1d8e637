package ice.ssl;

import ice.crypto.SimpleKey;
import ice.debug.Debug;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;

/**
 * Concrete implementation of the <code>InputStream</code> as used
 * by <code>SSLSocket</code>.
 */

final class ReadRecord extends FilterInputStream {

  private boolean closed;
  private SessionState sessionState;
  private ConnectionState connectionState;
  private Cipher cipher;
  
  private boolean handshake;
  private SSLSocket socket;

  private byte[] buffer = null;
  private int bufferPos = 0;

  private static MemoryManager memoryManager = null;
  int haveRead = 0;

  ReadRecord(InputStream in, SessionState ss, ConnectionState cs,
	     SSLSocket socket) {
    super(in);
    this.sessionState = ss;
    this.connectionState = cs;
    this.socket = socket;
  }


  void setHandshake(boolean handshake) {
    this.handshake = handshake;
  }


  void setStates(ConnectionState cs, SessionState ss) {
    // SSLv2 keeps the sequence number across state changes
    if (ss.nowProto == SSLSocket.SSL_2_0) {
      cs.serverSeqNum = this.connectionState.serverSeqNum;
    }

    this.connectionState = cs;
    this.sessionState = ss;
    cipher = null;
    
    // INV: the algorithm identifiers must be a valid for encryption
    
    if (ss.bulkCipherAlgorithm == 0) {
      // no cipher specified
      return;
    }

    try {
      if (!ss.blockCipher) {
	cipher = Cipher.getInstance(sessionState.bulkCipherAlgorithmName);
      } else {
	Cipher aux = Cipher.getInstance(ss.bulkCipherAlgorithmName + 
				  "/CBC");
	((FeedbackCipher) aux).setInitializationVector(ss.serverWriteIV);
	cipher = aux;
      }
      
    } catch (NoSuchAlgorithmException e) {
      if (Debug.ex) Debug.ex(e);
      if (Debug.trace) Debug.trace("WARNING: NoSuchAlgorithmException " + e);
    } 

    if (cipher != null) {
      Key key = new SimpleKey(sessionState.bulkCipherAlgorithmName,
                              cs.serverWriteKey);
      try {
        cipher.initDecrypt(key);
      } catch(KeyException e) {
        if (Debug.ex) Debug.ex(e);
      }


    }
    
  }


  /**
   * Return the <code>SessionState</code> of this object.
   */

  SessionState getSessionState() {
    return sessionState;
  }

  
  public void close() throws IOException {
    closed = true;
    super.close();
  }


  public int available() throws IOException {
    if (closed || buffer == null || handshake) {
      return 0;
    } else {
      return buffer.length - bufferPos;
    }
  }

  public int read() throws IOException {
    byte b[] = new byte[1];
    int i;
    do {
      i = read(b, 0, 1);
    } while (i == 0);
    
    if (i < 0) {
      return -1;
    } else {
      return b[0] & 0xFF;
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (closed) {
      return -1;
    }

    if (handshake) {
      return 0;
    }

    // we communicate over a stream and record by record but it is
    // possible that the caller will ask more data that could be
    // transmited in one packet. That's why we must read until
    // we get the required bytes or trouble occurs

    haveRead = 0;

    while (len > 0) {

      // make sure that the buffer is filled only if there are more data
      // to read or the caller necessitate more

      if (buffer == null && (in.available() > 0 || haveRead < 1)) {
	fillBuffer();
      }
      
      if (buffer == null) {
        return haveRead > 0 ? haveRead : -1;
      }
      
      if (buffer.length - bufferPos <= len) {

	// the rest of the current fragment is consumed entirely

	int n = buffer.length - bufferPos;
	System.arraycopy(buffer, bufferPos, b, off, n);
	len -= n; off += n; haveRead += n;
	buffer = null;

      } else {
	
	// the request needs partial data from the current fragment
	
	System.arraycopy(buffer, bufferPos, b, off, len);
	bufferPos += len; haveRead += len;
	len = 0;
      }
      
      // if there is a request for more data, data, will be read from
      // the nex fragments until buffer is empty or len is eqaul to 0;

    }

    return haveRead;
  }

  private void fillBuffer() throws IOException {
    
    
    SSLPlaintext p = readNext();
    if (p == null) {
      return; 
    }

    if (p.contentType == Util.type_Handshake) {
      if (p.data[0] == Util.handshake_HelloRequest) {

	// the server asks for a new handshake

	socket.startHandshake();
	fillBuffer();
      } else {
	socket.close(Alert.D_UNEXPECTED_MESSAGE);
	throw new IOException("Unexpected message recieved from the server: " +
			      "Expecting application data - " +
			      "received Handshake Message " + 
			      (p.data[0] & 0xFF));
      }
      return;
      
    } else if (p.contentType == Util.type_Alert) {
      
      if (p.data[1] == Alert.D_CLOSE_NOTIFY) {
	socket.close();
      } else {
	Alert alert = new Alert(p);
	socket.close();
	throw new IOException("Fatal alert recieved from the server: " + 
			      alert.getDescriptionString());
      }

      return;
      
    } else if (p.contentType == Util.type_ChangeCipherSpec) {
      
      socket.close(Alert.D_UNEXPECTED_MESSAGE);
      throw new IOException("Unexpected change_cipher_spec message");
    }
    
    // p.contentType == Util.type_ApplicationData    
    // all we return is the date received from the server
    
    buffer = p.data;
    bufferPos = 0;

  }

  //  gets the next record from the inputStream wrapped up in a SSLPlaintext
  //  Object. Used by fillBuffer() and SSLSocket

  SSLPlaintext readNext() throws IOException  {

    if(closed) {
      return null;
    }

    int status;
    if( haveRead > 0 && in.available() > 0) {
      return null;
    }

    status = in.read();
    if(status<0) { // means that read returned with EOF
      return null;
    }
    // SSLv2 records are recognized by a first byte outside the V3 content types
    if((sessionState.nowProto == SSLSocket.SSL_2_0) && 
       ((status < Util.type_ChangeCipherSpec) || 
	(status > Util.type_ApplicationData) ) ) {
      return readV2Record(status);
    }
    
    // any other communication must be made by V3 Packets
    
    SSLPlaintext packet = new SSLPlaintext();

    byte header[] = new byte[5];
    header[0] =  (byte) status;
    
    //read header
    int ii=1; // the first byte is read


    while (!closed && ii < 5) {
      status=in.read(header, ii,5-ii);
      if(status < 0) {
	// means that the read endeded with an End Of File
	return null;
      }
      ii+=status;
    }
    packet.contentType=header[0];
    packet.major=header[1];
    packet.minor=header[2];

    int rLength=Util.byteArrayToInt(header,3,2);

    // Here the memory required to store the rest of the fragment to be 
    // received is checked for avaliability.

    memoryManager = MemoryManager.getInstance();
    if(!memoryManager.canAllocate(rLength)) {
      throw new ICEException(3, 3, 2);
    } 

    packet.data = new byte[rLength];

    ii = 0;
    while(!closed && ii< rLength) {
      status = in.read(packet.data,ii, (rLength-ii));
      
      if(status < 0) {
	return null;
      }

      ii=ii+status;
    }

    packet.data = decryptAndVerify(packet.contentType,
				   passThrough(packet.data));
    connectionState.serverSeqNum++;
    return packet;

  }

  /** Returns the raw record data unchanged. */

  private byte[] passThrough(byte[] data) {
    return data;
  }

  // decrypting and verifing the message from the server

  private byte[] decryptAndVerify(int contentType, byte[] data) 
    throws IOException {

    // the first part of the method is to decrypt the incomming message
    // (if there is no encryption the data is used as it is)
    byte dec[] ;
    if (cipher == null) {
      dec = data;
    } else {
      dec = cipher.crypt(data);
    }

    // handling the block cipher padding
    if(sessionState.blockCipher) {

      // removes the padding

      if (dec.length < 1) {
        badRecord();
      }
      int paddLength = dec[dec.length-1] & 0xFF;
      if (paddLength + 1 > dec.length) {
        badRecord();
      }
      byte decAux[] = (new byte[dec.length-paddLength-1]);

      System.arraycopy(dec,0,decAux,0,dec.length-paddLength-1);
      dec = decAux;
    }

    // handling the hashing 
    // if there was no hashing on the the client side nothing must be
    // done on this side!!

    if(sessionState.MACAlgorithm != 0 ) {

      // checks the validation of the packet

      if (dec.length < sessionState.hashSize) {
        badRecord();
      }
      byte receivedHash[] = (new byte[sessionState.hashSize]);
      System.arraycopy(dec,dec.length-sessionState.hashSize,receivedHash,0,
                       sessionState.hashSize);

      memoryManager = MemoryManager.getInstance();

      if(!memoryManager.canAllocate(dec.length-sessionState.hashSize)) {
	throw new ICEException(3, 2, 2);
      } 

      byte decAux[] = (new byte[dec.length-sessionState.hashSize]);
      System.arraycopy(dec,0,decAux,0,dec.length-sessionState.hashSize);
      dec = decAux;

      byte computedHash[]  = Util.v3generateHash(true, sessionState, 
                                                 connectionState, 
                                                 contentType, dec);

      for(int ii = 0; ii< sessionState.hashSize;ii++) {
         if(receivedHash[ii] != computedHash[ii]) {
           socket.close(Alert.D_BAD_RECORD_MAC);
           throw new IOException("A message received from the server " +
                                 "is wrongly authenticated.");
         }
      }

      return dec;

    } else {
      
      return dec;
    }
  }

  // reading the V2 record from the server
  private SSLPlaintext readV2Record(int firstByte) throws IOException {
    SSLPlaintext packet = new SSLPlaintext();

    int paddLength = 0, length = 0, secondByte;

    secondByte = in.read();

    if((firstByte & 0x80) == 0) { // 3-byte header with padding length
      paddLength = in.read(); 

      length = ((firstByte & 0x3F) << 8) + secondByte;
    } else {
      length = ((firstByte & 0x7F) << 8) + secondByte;
    }

    if( (firstByte== -1) || secondByte == -1 ) {
      // some failure. The socket don't communicate anymore
      return null;
    }

    packet.contentType = Util.type_ApplicationData ;
    // hopefully

    packet.major = Util.majorVersion(SSLSocket.SSL_2_0);
    packet.minor = Util.minorVersion(SSLSocket.SSL_2_0);

    packet.data = new byte[length];
    int bytesRead = 0,status=0;

    while(!closed && bytesRead<length) {
      status = in.read(packet.data, bytesRead, (length-bytesRead));
      
      if(status < 0) {
	return null; // means eof, nothing more to read. This is failure in 
	             // fact

      }
      bytesRead = bytesRead + status;
    }


    packet.data = decryptV2Record(packet.contentType, packet.data, paddLength);


    // during the handshake the record type is guessed from the first
    // data byte: 0 is taken as an alert, anything else as a handshake

    if(handshake) {
      if(packet.data[0]  == 0) {
	packet.contentType = Util.type_Alert;
      } else {
	packet.contentType = Util.type_Handshake;
      }
    }

    connectionState.serverSeqNum++;
    return packet;

  }


  // decrypting and verifing the message from the server for V2 record
  private byte[] decryptV2Record(int contentType, byte[] data, int paddLength) 
    throws IOException {

    // the first part of the method is to decrypt the incomming message
    // (if there is no encryption the data is used as it is)
    byte dec[] ;
    if (cipher == null) {
      dec = data;
    } else {
      dec = cipher.crypt(data);
    }


    // hashing 
    if(sessionState.MACAlgorithm != 0 ) {
      // handling the hashing 
      // if there was no hashing on the the client side nothing must be
      // done on this side!!


      // checks the validation of the packet

      if (dec.length < sessionState.hashSize) {
        badRecord();
      }
      byte receivedHash[] = (new byte[sessionState.hashSize]);
      System.arraycopy(dec,0,receivedHash,0,sessionState.hashSize);

      byte decAux[] = (new byte[dec.length-sessionState.hashSize]);
      System.arraycopy(dec,sessionState.hashSize,decAux,0,
                       dec.length-sessionState.hashSize);
      dec = decAux;


      byte computedHash[]  = Util.v2generateHash(true, sessionState, 
						 connectionState, dec);
      for(int ii = 0; ii< sessionState.hashSize;ii++) {
	if(receivedHash[ii] != computedHash[ii]) {
	  socket.close(Alert.D_BAD_RECORD_MAC);
	  throw new IOException("A message received from the server " +
				"is wrongly authenticated.");
	}
      }

    }

    //handle the padding if it is necessary
    if((sessionState.blockCipher) && (paddLength>0)) {
      if (paddLength > dec.length) {
        badRecord();
      }
      int l = dec.length-paddLength;
      byte decAux1[] = new byte[l];
      System.arraycopy(dec,0,decAux1,0,l);
      dec = decAux1;
    }

    return dec;
  }

  private void badRecord() throws IOException {
    socket.close(Alert.D_BAD_RECORD_MAC);
    throw new IOException("A message received from the server " +
                          "is wrongly authenticated.");
  }



}
