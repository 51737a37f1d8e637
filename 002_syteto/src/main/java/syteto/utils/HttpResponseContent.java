/*
 * Reads an HTTP response body from a buffered stream after the header has been parsed, and keeps
 * the bytes, their total length and the receive time in milliseconds. The constructor skips the
 * body for a content length of 0, status 304 or 204, or a HEAD request. Otherwise it uses either a
 * reader for a fixed length (or read-until-close) or a decoder for chunked transfer encoding,
 * depending on the header. Both readers collect pieces in a Vector and then copy them into one
 * array. Most read problems after the first byte are recorded as a failure exception plus status
 * code rather than thrown, and are read back through package-private getters. writeObject and
 * readObject move length, content and time over a data stream in one fixed order.
 */
package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

public class HttpResponseContent
{
  /**
   * Step number passed in by the caller; both readers overwrite it with 5 as soon as body reading
   * starts, and getFailedExecutionStep reports it.
   */
  private int       executionStep = -1;
  /**
   * Stays null unless a reader finds a truncated or malformed body; it is set together with
   * responseHttpStatusCode, and the reader then returns normally instead of throwing.
   */
  private IOException   failureException = null;
  
  /**
   * Remains STATUS_NOT_EXECUTED on success; only failure paths change it, to
   * STATUS_ABORTED_BY_PEER for an early end of stream or STATUS_INVALID_RESPONSE for an unexpected
   * byte.
   */
  private int       responseHttpStatusCode = HttpTestURL.STATUS_NOT_EXECUTED;
  /**
   * A length of -1 together with null content means no body was stored, for example when the
   * constructor skipped reading or a chunked read failed part way.
   */
  private int       responseContentLength = -1;
  private byte[]    responseContent = null;
  private long      responseContentReceiveTime = -1;
  

  /**
   * Leaves every field at its default; readObject can fill them afterwards.
   */
  public HttpResponseContent()
  {
    ;
  }

  
  public HttpResponseContent(
      HttpRequestHeader     requestHeader,
      HttpResponseHeader    responseHeader,
      BufferedInputStream   socket,
      int           executionStep,
      Object        logTarget) 
  throws IOException
  {
    this.executionStep = executionStep;
    
    // Each of these four checks returns without reading, leaving content null, length -1 and
    // executionStep as passed in; 304 and 204 responses and replies to HEAD carry no body even
    // when a Content-Length is present. requestHeader may be null, in which case the HEAD check is
    // skipped.
    if(responseHeader.getHeaderContentLength() == 0) return;
    if(responseHeader.getHttpStatusCode() == 304) return;
    if(responseHeader.getHttpStatusCode() == 204) return;
    if((requestHeader != null) && requestHeader.getHttpRequestMethod().equalsIgnoreCase("HEAD")) return;
    
    // Chunked encoding takes precedence over any Content-Length; without chunking, a header length
    // of -1 makes readContent read until the peer closes.
    if(responseHeader.hasChunkedResponse() == false) this.readContent(responseHeader, socket, logTarget);
    else this.readChunkedContent(socket, logTarget);
  }
  
  
  // reading a normal http response (byte content length)
  private void readContent(HttpResponseHeader responseHeader, BufferedInputStream socket, Object logTarget) throws IOException
  {
    if(responseHeader.getHeaderContentLength() == 0) return;
    this.executionStep = 5;
    
    long contentStartReceive = System.nanoTime();
    
    // Holds byte[] pieces in arrival order; their lengths are summed and they are copied into one
    // array at the end.
    Vector responseContentVector = new Vector();
    
    int tmpByte;
    boolean eof;
    
    try
    {
      // The first byte is read on its own, so a stream that is already closed returns with no
      // content and no failure recorded.
      eof = false;
      tmpByte = socket.read();
      if(tmpByte == -1) eof = true;
    }
    catch( EOFException eofExcep ){ return; }

    if(eof == true) return;
    byte[] firstByteArr = new byte[1];
    firstByteArr[0] = (byte)tmpByte;
    responseContentVector.addElement(firstByteArr);
    if(logTarget != null) ((LogVectorInterface)logTarget).log("<<< rcv content: 1 byte received");
    
    // A known length above 1 reads the rest into one growing buffer; a length of exactly 1 is
    // complete after the first byte; the else branch covers a negative length, meaning no usable
    // Content-Length.
    if(responseHeader.getHeaderContentLength() > 1)
    {
      int     contentExpected = responseHeader.getHeaderContentLength() - 1;
      // Starts at no more than 64 KiB and grows through enlargeBuffer as it fills, so a large
      // declared length is not allocated up front; e.g. 199999 expected bytes go 65536, 131072,
      // 199999.
      byte[] responseContentBuffer = new byte[Math.min(contentExpected, 65536)];

      int     contentReceived = 0;
      int     tmpLength;
      boolean exceptionOccurred;
      
      while(contentReceived < contentExpected)
      {
        // Grows only when the buffer is exactly full, so every read call has free space to fill.
        if(contentReceived == responseContentBuffer.length)
        {
          responseContentBuffer = HttpResponseContent.enlargeBuffer(responseContentBuffer, contentExpected);
        }
        exceptionOccurred = false;
        // A SocketException is treated like end of stream, so a reset connection produces the
        // partial body and a failure record instead of an exception.
        try{ tmpLength = socket.read(responseContentBuffer, contentReceived, (responseContentBuffer.length - contentReceived)); }
        catch(SocketException se){ exceptionOccurred = true; tmpLength = -1; }
        
        // A zero-byte read is retried after a 10 ms pause; an interrupt during the pause returns
        // without storing any content.
        if(tmpLength == 0)
        {
          try{ Thread.currentThread(); Thread.sleep(10); }catch(InterruptedException ie){ return; }
          continue;
        }
        if(tmpLength == -1)
        {
          // Trims the buffer to the bytes actually received, so the partial body is what gets
          // stored; the loop then breaks, but the assembly below still runs.
          if(contentReceived < responseContentBuffer.length)
          {
            byte[] responseContentBuffer2 = new byte[contentReceived];
            System.arraycopy(responseContentBuffer, 0, responseContentBuffer2, 0, contentReceived);
            responseContentBuffer = responseContentBuffer2;
          }
          
          this.responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // Error:  invalid length of received content-data
          this.failureException = new IOException("invalid length of content-data received. "
              + responseHeader.getHeaderContentLength() + " bytes expected / " 
              + contentReceived + " bytes received");
          break;
        }
        if(logTarget != null) ((LogVectorInterface)logTarget).log(
            "<<< rcv content: " + tmpLength + " bytes received");
        contentReceived = contentReceived + tmpLength;
      }
      responseContentVector.addElement(responseContentBuffer);
    }
    else if(responseHeader.getHeaderContentLength() != 1)
    {
      // unknown content length: read until the remote host closes the connection
      byte[] tmpArr = new byte[4096];
      // This first read is outside the try, so an EOFException here propagates, while an
      // EOFException on later reads just ends the loop.
      int tmpLength = socket.read(tmpArr, 0, tmpArr.length);
      while(tmpLength != -1)
      {
        if(logTarget != null) ((LogVectorInterface)logTarget).log(
            "<<< rcv content: " + tmpLength + " bytes received");
        if(tmpLength == 0)
        {
          try{ Thread.currentThread(); Thread.sleep(10); }catch(InterruptedException ie){ return; }
          tmpLength = socket.read(tmpArr, 0, tmpArr.length);
          continue;
        }
        // A full buffer is stored as it is and a fresh one is allocated below, so a stored array
        // is never overwritten; a shorter read is copied into an array of the exact size.
        if(tmpLength == tmpArr.length) responseContentVector.addElement(tmpArr);
        else
        {
          byte[] tmpArr2 = new byte[tmpLength];
          System.arraycopy(tmpArr, 0, tmpArr2, 0, tmpLength);
          responseContentVector.addElement(tmpArr2);
        }

        tmpArr = new byte[tmpArr.length];
        try{ tmpLength = socket.read(tmpArr, 0, tmpArr.length); }
        catch( EOFException eofExcep ){ break; }
      }
    }
    
    // Elapsed milliseconds from just before the first byte until the last read, computed by
    // dividing nanoTime by 1,000,000.
    this.responseContentReceiveTime = (System.nanoTime() - contentStartReceive) / 1000000; 
    
    // The total is summed first so that the final array has the exact size; e.g. pieces of 1 and
    // 1023 bytes give 1024.
    this.responseContentLength = 0;
    for(int i=0; i<responseContentVector.size(); i++) 
    {
      this.responseContentLength = this.responseContentLength + ((byte[])responseContentVector.elementAt(i)).length;
    }
    
    this.responseContent = new byte[this.responseContentLength];
    int lengthCounter = 0;
    for(int i=0; i<responseContentVector.size(); i++) 
    {
      byte[] partialContentArr = (byte[])responseContentVector.elementAt(i);
      System.arraycopy(partialContentArr, 0, this.responseContent, lengthCounter, (partialContentArr.length));
      lengthCounter = lengthCounter + partialContentArr.length;
    }
  }

  
  
   // reading a http response in chunked "Transfer-Encoding" (no byte content length)
    private void readChunkedContent(BufferedInputStream socket, Object logTarget) throws IOException
    {
      // Size lines are parsed as hex digits with spaces ignored; anything from ';' up to the CR,
      // such as a chunk extension, is skipped.
      this.executionStep = 5;
      
      long contentStartReceive = System.nanoTime();

      int tmpByte = socket.read();
      
      // Unlike the later failures, a missing first byte throws after recording the status and the
      // time.
      if(tmpByte == -1)
      {
        responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
        responseContentReceiveTime = (System.nanoTime() - contentStartReceive) / 1000000;
        throw new IOException("unable to read first byte of first chunk length");
      }
      
      // The very first character must be a hex digit, or asciiHextoHex throws; each further digit
      // is appended, e.g. "1A" gives 1*16+10 = 26.
      int contentLength = HttpResponseContent.asciiHextoHex((byte)tmpByte);
      tmpByte = socket.read();
      while((tmpByte != -1)
          && (tmpByte != ';')
          && (tmpByte != '\r')
          && (tmpByte != '\n'))
      {
        if(tmpByte == ' ')
        {
          tmpByte = socket.read();
          continue;
        }
        
        contentLength = HttpResponseContent.appendChunkSizeDigit(contentLength, (byte)tmpByte);
        tmpByte = socket.read();
      }
      if(tmpByte == -1)
      {
        failureException = new IOException("unable to read first chunk length - \";\" or <cr> expected");
        responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
        return;
      }
      // Reads on until a CR, skipping any extension text, and then requires an LF directly after
      // it.
      while(tmpByte != '\r')
      {
        tmpByte = socket.read();
        if(tmpByte == -1)
        {
          failureException = new IOException("unable to read first chunk length terminator - <cr> expected");
          responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
          return;
        }
      }
      tmpByte = socket.read();
      if(tmpByte == -1)
      {
        failureException = new IOException("unable to read first chunk length terminator - <nl> expected");
        responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
        return;
      }
      else if(tmpByte != '\n')
      {
        failureException = new IOException("invalid char at end of first chunk length line - " +
            "<nl> expected. Received: '"+(char)tmpByte+"' ["+tmpByte+"]");
        responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
        return;      
      }

      // Each chunk is read fully into its own array; a size of 0 marks the last chunk and ends the
      // loop.
      Vector responseContentVector = new Vector();
      while(contentLength > 0)
      {
        byte[] responseContentBuffer = new byte[Math.min(contentLength, 65536)];
        
        int  contentReceived = 0;
        while(contentReceived < contentLength)
        {
          if(contentReceived == responseContentBuffer.length)
          {
            responseContentBuffer = HttpResponseContent.enlargeBuffer(responseContentBuffer, contentLength);
          }
          // tmpByte is reused here to hold the number of bytes read.
          tmpByte = socket.read(responseContentBuffer, contentReceived, (responseContentBuffer.length - contentReceived));
          if(tmpByte == -1)
          {
            failureException = new IOException("server socket closed during read of chunk data");
            responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
            return;        
          }
          else
          {
            if(logTarget != null) ((LogVectorInterface)logTarget).log(
                "<<< rcv content: " + tmpByte + " bytes received");
          }
          
          contentReceived = contentReceived + tmpByte;
        }
        // The buffer length equals the chunk size at this point, because enlargeBuffer never grows
        // beyond contentLength.
        responseContentVector.addElement(responseContentBuffer);

        // The data of each chunk must be followed by CR LF; any other byte gives
        // STATUS_INVALID_RESPONSE.
        tmpByte = socket.read();
        if(tmpByte == -1)
        {
          failureException = new IOException("unable to read chunk data terminator - <cr> expected");
          responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
          return;
        }
        else if(tmpByte != '\r')
        {
          failureException = new IOException("invalid char at end of chunk data - " +
              "<cr> expected. Received: '"+(char)tmpByte+"' ["+tmpByte+"]");
          responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
          return;      
        }
        tmpByte = socket.read();
        if(tmpByte == -1)
        {
          failureException = new IOException("unable to read chunk data terminator - <nl> expected");
          responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
          return;
        }
        else if(tmpByte != '\n')
        {
          failureException = new IOException("invalid char at end of chunk data - " +
              "<nl> expected. Received: '"+(char)tmpByte+"' ["+tmpByte+"]");
          responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
          return;      
        }
      
        // Parses the next size line like the first one, but starting from 0 so that a leading
        // space is also skipped.
        contentLength = 0;
        tmpByte = socket.read();
        while((tmpByte != ';')
            && (tmpByte != '\r')
            && (tmpByte != '\n')
            && (tmpByte != -1))
        {
          if(tmpByte == ' ')
          {
            tmpByte = socket.read();
            continue;
          }
          
          contentLength = HttpResponseContent.appendChunkSizeDigit(contentLength, (byte)tmpByte);
          tmpByte = socket.read();
        }
        if(tmpByte == -1)
        {
          failureException = new IOException("unable to read next chunk size - \";\" or <cr> expected");
          responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
          return;
        }
        while(tmpByte != '\r')
        {
          tmpByte = socket.read();
          if(tmpByte == -1)
          {
            failureException = new IOException("unable to read next chunk length terminator - <cr> expected");
            responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
            return;
          }
        }
        tmpByte = socket.read();
        if(tmpByte == -1)
        {
          failureException = new IOException("unable to read next chunk length terminator - <nl> expected");
          responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
          return;
        }
        else if(tmpByte != '\n')
        {
          failureException = new IOException("invalid char at end of chunk length line - " +
              "<nl> expected. Received: '"+(char)tmpByte+"' ["+tmpByte+"]");
          responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
          return;      
        }
      }

      // After the zero-size chunk, bytes up to the next CR are skipped and an LF must follow,
      // which consumes the CR LF that ends the body.
      tmpByte = socket.read();
      while((tmpByte != -1)
          && (tmpByte != '\r'))
      {
        tmpByte = socket.read();
      }
      if(tmpByte == -1)
      {
        failureException = new IOException("unable to read end of chunk trailer - <cr> expected.");
        responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
        return;
      }
      if(tmpByte != -1)
      {
        tmpByte = socket.read();
        if(tmpByte == -1)
        {
          failureException = new IOException("unable to read end of chunk trailer - <nl> expected.");
          responseHttpStatusCode = HttpTestURL.STATUS_ABORTED_BY_PEER;  // invalid length of received content-data
          return;
        }
        else if(tmpByte != '\n')
        {
          failureException = new IOException("invalid char at end of chunk trailer - " +
          "<nl> expected. Received: '"+(char)tmpByte+"' ["+tmpByte+"]");
          responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
          return;
        }
      }
      
      // This time includes the size lines and the terminators, not only the data bytes.
      this.responseContentReceiveTime = (System.nanoTime() - contentStartReceive) / 1000000; 

      this.responseContentLength = 0;
      for(int i=0; i<responseContentVector.size(); i++) 
      {
        this.responseContentLength = this.responseContentLength + ((byte[])responseContentVector.elementAt(i)).length;
      }
      this.responseContent = new byte[this.responseContentLength];
      int lengthCounter = 0;
      for(int i=0; i<responseContentVector.size(); i++) 
      {
        byte[] partialContentArr = (byte[])responseContentVector.elementAt(i);
        System.arraycopy(partialContentArr, 0, this.responseContent, lengthCounter, (partialContentArr.length));
        lengthCounter = lengthCounter + partialContentArr.length;
      }
    }

    
    
    /**
     * Shifts the size left by one hex digit and adds the new one; sizes above Integer.MAX_VALUE >>
     * 4 (134217727) are rejected first, so the multiplication by 16 cannot overflow. E.g. 26
     * followed by 'f' gives 26*16+15 = 431.
     */
    private static int appendChunkSizeDigit(int chunkSize, byte asciiHex) throws IOException
    {
      if(chunkSize > (Integer.MAX_VALUE >> 4)) throw new IOException("chunk size exceeds supported range");
      return((chunkSize * 16) + HttpResponseContent.asciiHextoHex(asciiHex));
    }
    
    
    /**
     * Doubles the buffer without going past maxLength, computing in long so that 2*length cannot
     * overflow an int; the existing bytes are copied to the front. E.g. 65536 with maxLength
     * 100000 gives 100000.
     */
    private static byte[] enlargeBuffer(byte[] buffer, int maxLength)
    {
      byte[] enlarged = new byte[(int)Math.min((long)maxLength, 2L * buffer.length)];
      System.arraycopy(buffer, 0, enlarged, 0, buffer.length);
      return(enlarged);
    }
    
    
    /**
     * Maps ASCII '0'-'9', 'A'-'F' and 'a'-'f' to 0-15; any other byte, including a CR or ';',
     * prints a stack trace and throws.
     */
    private static byte asciiHextoHex(byte asciiHex) throws IOException
    {
      if((asciiHex >= 48) && (asciiHex <= 57)) return((byte)(asciiHex - 48));
      if((asciiHex >= 65) && (asciiHex <= 70)) return((byte)(asciiHex - 65 + 10));
      if((asciiHex >= 97) && (asciiHex <= 102)) return((byte)(asciiHex - 97 + 10));
      
      IOException ioe = new IOException("invalid ascii/hex chunk-size char: '" + (char)asciiHex + "'");
      ioe.printStackTrace();
      throw ioe;
    }
    
    
    
    
  /**
   * After a successful read the status stays STATUS_NOT_EXECUTED and the exception stays null.
   */
  int getFailedExecutionStep()
  {
    return(this.executionStep);
  }

  
  int getFailedResponseHttpStatusCode()
  {
    return(this.responseHttpStatusCode);
  }

  
  IOException getFailureException()
  {
    return(this.failureException);
  }
    

  public int getContentLength()
  {
    return(this.responseContentLength);
  }
 
  
  /**
   * Returns the internal array itself, which is null when no body was stored.
   */
  public byte[] getContent()
  {
    return(this.responseContent);
  }
  
  
  /**
   * Milliseconds, or -1 if no body was read.
   */
  public long getReceiveTime()
  {
    return(this.responseContentReceiveTime);
  }

  
  /**
   * Writes a version tag and then the length, the content and the time; readObject must read them
   * in exactly this order. The execution step, status and failure exception are not written.
   */
  void writeObject(DataOutputStream socket) throws IOException
  {
    ObjectTransfer.writeObjectString(socket,     "V4.1-C");
    socket.writeInt(this.responseContentLength);
    ObjectTransfer.writeObjectByteArray(socket,  this.responseContent);
    socket.writeLong(this.responseContentReceiveTime);
  }
  
  
  void readObject(DataInputStream socket) throws IOException
  {
    // The version tag is read and discarded without being checked.
    ObjectTransfer.readObjectString(socket);  // version
    this.responseContentLength =      socket.readInt();
    this.responseContent =           ObjectTransfer.readObjectByteArray(socket);
    this.responseContentReceiveTime = socket.readLong();
  }

  
}
