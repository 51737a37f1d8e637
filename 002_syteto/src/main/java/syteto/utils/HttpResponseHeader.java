/*
 * Reads an HTTP response header byte by byte from a buffered stream up to the blank line and
 * stores each line. It then parses the status line and the fields into version, status code,
 * status text, content type, content length, a chunked flag and cookies. The constructor times the
 * wait for the first byte and the rest of the header separately, in milliseconds, and throws if
 * the stream ends before the header is complete. parseResponseHeader runs at the end of the
 * constructor and passes each Set-Cookie value to the cookie handler with the request's host and
 * path. HttpResponseContent uses getHeaderContentLength, getHttpStatusCode and hasChunkedResponse
 * to choose how it reads the body.
 */
package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpResponseHeader 
{
  /**
   * Raw header lines without their terminators, with the status line first; empty lines are never
   * stored.
   */
  private Vector    responseHeader = new Vector();
  /**
   * Parallel vectors: the lowercased name at index i belongs to the value at the same index, and
   * duplicate names are kept in arrival order.
   */
  private Vector    responseHeaderFieldNames = new Vector();
  private Vector    responseHeaderFieldValues = new Vector();
  private int       executionStep = -1;
  private IOException   failureException = null;
  
  private String    responseHttpVersion = null;
  private int       responseHttpStatusCode = HttpTestURL.STATUS_NOT_EXECUTED;
  private String    responseHttpStatusText = null;
  private String    responseHeaderContentType = null;
  private String    responseHeaderContentTypeParameter = null;
  /**
   * Remains -1 unless a non-negative integer Content-Length was seen.
   */
  private int       responseHeaderContentLength = -1;
  private boolean   responseHeaderChunkedContent = false;
  /**
   * Milliseconds until the first byte arrives; the receive time below covers from that byte to the
   * end of the header.
   */
  private long      responseHeaderWaitTime = -1;
  private long      responseHeaderReceiveTime = -1;
  /**
   * Estimated size in bytes: each stored line as trimmed plus 2 for its CR LF, plus 2 for the
   * blank line.
   */
  private long      responseHeaderSize = 0l;
  

  public HttpResponseHeader()
  {
    ;
  }
  
  
  public HttpResponseHeader(HttpRequestHeader requestHeader, BufferedInputStream socket, int executionStep, 
      CookieHandler cookieHandler, Object logTarget) throws IOException
  {
    this.executionStep = executionStep;
    
    long startRcvHeader = System.nanoTime();
    int tmpByte = -1;
    // The finally block records the wait time even when the first read throws.
    try
    {
      tmpByte = socket.read();
    }
    finally 
    {
      responseHeaderWaitTime = (System.nanoTime() - startRcvHeader) / 1000000; 
    }

    
    
    startRcvHeader = System.nanoTime();
    int lastByteReceived = 4;
    boolean endOfHttpHeader = false;
    StringBuffer headerLineBuffer = new StringBuffer(80);
    // A CR or LF ends the current line. A second identical byte (CR CR or LF LF) ends the header
    // with nothing left to consume. CR LF or LF CR followed by a CR or LF also ends it, but leaves
    // one terminator byte unread for the check after the loop. Any other byte after the terminator
    // starts the next line.
    while(tmpByte != -1)
    {
      if(tmpByte == '\r')
      {
        if(headerLineBuffer.length() > 0) 
        {
          this.responseHeader.addElement(headerLineBuffer.toString());
          headerLineBuffer = new StringBuffer(80);
        }
        tmpByte = socket.read();
        
        if(tmpByte == -1) break;
        if(tmpByte == '\r')
        {
          this.responseHeaderReceiveTime = (System.nanoTime() - startRcvHeader) / 1000000;
          endOfHttpHeader = true;
          break;
        }
        if(tmpByte == '\n') 
        {
          tmpByte = socket.read();
          if(tmpByte == -1) break;
          // E.g. for "...OK\r\n\r\n" the CR stores the line, the LF is read, and the next CR
          // breaks with endOfHttpHeader false, so the final LF is read after the loop.
          if((tmpByte == '\r') || (tmpByte == '\n')) 
          {
            this.responseHeaderReceiveTime = (System.nanoTime() - startRcvHeader) / 1000000;
            break;
          }
        }

        if(tmpByte == -1) throw new IOException("Error:  invalid State A in HttpTestURL");
        
        // The byte after the terminator is the first character of the next line, so it is appended
        // here.
        headerLineBuffer.append((char)tmpByte);
        tmpByte = socket.read();
      }
      else if(tmpByte == '\n')
      {
        if(headerLineBuffer.length() > 0) 
        {
          this.responseHeader.addElement(headerLineBuffer.toString());
          headerLineBuffer = new StringBuffer(80);
        }
        tmpByte = socket.read();
        
        if(tmpByte == -1) break;
        if(tmpByte == '\n')
        {
          this.responseHeaderReceiveTime = (System.nanoTime() - startRcvHeader) / 1000000;
          endOfHttpHeader = true;
          break;
        }
        if(tmpByte == '\r') 
        {
          tmpByte = socket.read();
          if(tmpByte == -1) break;
          if((tmpByte == '\r') || (tmpByte == '\n'))
          {
            this.responseHeaderReceiveTime = (System.nanoTime() - startRcvHeader) / 1000000;
            break;
          }
        }
        
        if(tmpByte == -1) throw new IOException("Error:  invalid State B in HttpTestURL");
        
        headerLineBuffer.append((char)tmpByte);
        tmpByte = socket.read();
      }
      else
      {
        // Each byte value becomes the char with the same code, so non-ASCII bytes map to Latin-1
        // characters.
        headerLineBuffer.append((char)tmpByte);
        tmpByte = socket.read();
      }
    }
    // Set here when the loop ended at end of stream, so the time is recorded before the exception
    // below.
    if(this.responseHeaderReceiveTime == -1)
    {
      this.responseHeaderReceiveTime = (System.nanoTime() - startRcvHeader) / 1000000;
    }
    // An end of stream before the blank line is an error even when lines were already collected.
    if(tmpByte == -1)
    {
      throw new SocketException("server socket closed during reading HTTP response header");
    }
    
    // consume the final line terminator of the header
    if(!endOfHttpHeader)
    {
      // Reads the last byte of the blank-line terminator so that the stream is left at the first
      // body byte; any byte other than CR or LF is rejected.
      tmpByte = socket.read();
      if(tmpByte == -1) throw new SocketException("server socket closed at end of HTTP response header");
      
      if((tmpByte != '\r') 
          && (tmpByte != '\n'))
      {
        this.responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
        throw new IOException("invalid char received at end of HTTP header: '"
            +(char)tmpByte+"'");
      }
    }

    this.parseResponseHeader(requestHeader, cookieHandler, logTarget);
  }
  
  
  
  private void parseResponseHeader(HttpRequestHeader requestHeader, CookieHandler cookieHandler, Object logTarget) throws IOException
  {
    Vector cookieVector = new Vector();
    for(int lineCount=0; lineCount<this.responseHeader.size(); lineCount++)
    {
      String tmpStr = ((String)this.responseHeader.elementAt(lineCount)).trim();

      this.responseHeaderSize = this.responseHeaderSize + tmpStr.length() + 2;
      
      if(logTarget != null) ((LogVectorInterface)logTarget).log("<<< rcv header: " + tmpStr);
      
      if(lineCount == 0)  // = 1st HTTP Header line
      {
        // Splits on spaces and tabs; a first token starting with HTTP in any case is the version
        // and the next token is the status code, otherwise the first token itself is parsed as the
        // code.
        StringTokenizer headerLineST = new StringTokenizer(tmpStr, " \t");
        
        if(headerLineST.hasMoreTokens())
        {
          String tmpToken = headerLineST.nextToken();
          
          if(tmpToken.toUpperCase().startsWith("HTTP"))
          {
            this.responseHttpVersion = tmpToken.toUpperCase();
            if(headerLineST.hasMoreTokens() == false)
            {
              this.responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
              IOException ioe = new IOException(
                  "invalid first HTTP header line - HTTP version not found: \""+tmpStr+"\"");
              this.failureException = ioe;
              throw ioe;
            }
            tmpToken = headerLineST.nextToken();
          }
          
          try
          {
            // A non-numeric code sets STATUS_INVALID_RESPONSE, records the exception and throws
            // it.
            this.responseHttpStatusCode = Integer.valueOf(tmpToken).intValue();
          }
          catch( NumberFormatException nfe )
          {
            this.responseHttpStatusCode = HttpTestURL.STATUS_INVALID_RESPONSE;  // invalid state / response / parameter
            IOException ioe = new IOException(
                "invalid first HTTP header line - HTTP status code not found: \""+tmpStr+"\"");
            this.failureException = ioe;
            throw ioe;
          }
          
          // The remaining tokens are rejoined with single spaces, so "Not   Found" becomes "Not
          // Found"; the text stays null when there are none.
          while(headerLineST.hasMoreTokens())
          {
            if(this.responseHttpStatusText == null) 
              this.responseHttpStatusText = headerLineST.nextToken();
            else 
              this.responseHttpStatusText = this.responseHttpStatusText + " " + headerLineST.nextToken();
          }
        }
      }
      else
      {
        // content-type / content-length / cookie / transfer-encoding
        String headerName = null;
        String headerValue = null;
        // Splits at the first colon only, so a value containing colons stays whole; a line with a
        // leading colon, an empty name or an empty value is left out of the field lists.
        int tmpIntIdx = tmpStr.indexOf(":");
        if(tmpIntIdx > 0)
        {
          headerName = tmpStr.substring(0, tmpIntIdx).trim().toLowerCase();
          if((headerName.length() > 0) && (tmpStr.length() > tmpIntIdx + 1))
          {
            headerValue = tmpStr.substring(tmpIntIdx + 1).trim();
            if(headerValue.length() > 0)
            {
              this.responseHeaderFieldNames.addElement(headerName);
              this.responseHeaderFieldValues.addElement(headerValue);

              // Only the part before the first ';' is kept, uppercased, as the type, and only the
              // next ';' part is kept as the parameter; e.g. "text/html; charset=UTF-8" gives
              // TEXT/HTML and charset=UTF-8.
              if(headerName.compareTo("content-type") == 0)
              {
                StringTokenizer st = new StringTokenizer(headerValue, ";");
                if(st.hasMoreTokens())
                {
                  headerValue = st.nextToken().trim(); 
                  if(headerValue.length() > 0)
                  {
                    this.responseHeaderContentType = headerValue.toUpperCase();
                    if(st.hasMoreTokens())
                    {
                      headerValue = st.nextToken().trim(); 
                      if(headerValue.length() > 0)
                      {
                        this.responseHeaderContentTypeParameter = headerValue;
                      }
                    }
                  }
                }
              }
              else if(headerName.compareTo("content-length") == 0)
              {
                int tmpLength = -1;
                try
                {
                  // Non-numeric or negative values are ignored, and a later valid Content-Length
                  // overwrites an earlier one.
                  tmpLength = Integer.valueOf(headerValue).intValue();
                }
                catch( NumberFormatException nfe ){ tmpLength = -1; }
                if(tmpLength >= 0)
                {
                  this.responseHeaderContentLength = tmpLength;
                }
              }
              else if(headerName.compareTo("set-cookie") == 0)
              {
                // Cookies are collected and applied only after every line has been parsed.
                cookieVector.addElement(new String(headerValue));
              }
              else if(headerName.compareTo("transfer-encoding") == 0)
              {
                // Only a value equal to chunked, ignoring case, sets the flag; a list such as
                // "gzip, chunked" does not.
                if(headerValue.equalsIgnoreCase("chunked")) this.responseHeaderChunkedContent = true;
              }
            }
          }
        }
      }
    }
    
    // E.g. the lines "HTTP/1.1 200 OK" and "A: b" give 15+2 + 4+2 + 2 = 25; with no lines the size
    // stays 0.
    if(this.responseHeaderSize > 0l) this.responseHeaderSize = this.responseHeaderSize + 2;

    for(int i=0; i<cookieVector.size(); i++)
    {
      String cookie = (String)cookieVector.elementAt(i);
      // cookieHandler may be null; when it is set and cookies are present, requestHeader must be
      // non-null, because its host and URL path are used.
      if(cookieHandler != null) cookieHandler.setHttpCookie(
          cookie,
          requestHeader.getTargetHost(), 
          requestHeader.getParsedUrl().getFile());

      if(logTarget != null) ((LogVectorInterface)logTarget).log("<<< rcv cookie: " + cookie);
    }
    
  }
  
  
  /**
   * Returns the internal Vector itself, not a copy.
   */
  public Vector getHeader()
  {
    return(this.responseHeader);
  }

  
  /**
   * Matches the name ignoring case and returns the value of the first match; returns null if the
   * field is absent or was dropped for an empty value.
   */
  public String getHeaderField(String httpInfoString)
  {
    for(int i=0; i<this.responseHeaderFieldNames.size(); i++)
    {
      if(((String)this.responseHeaderFieldNames.elementAt(i)).equalsIgnoreCase(httpInfoString))
        return((String)this.responseHeaderFieldValues.elementAt(i));
    }
    return(null);
  }
  
  
  /**
   * The value must equal headerPartialValue in full, ignoring case; every field with a matching
   * name is checked.
   */
  public boolean hasHeaderField(String headerName, String headerPartialValue)
  {
    for(int i=0; i<this.responseHeaderFieldNames.size(); i++)
    {
      if(((String)this.responseHeaderFieldNames.elementAt(i)).equalsIgnoreCase(headerName))
      {
        if(((String)this.responseHeaderFieldValues.elementAt(i)).equalsIgnoreCase(headerPartialValue))
        {
          return(true);
        }
      }
    }
    return(false);
  }
  
  
  /**
   * Returns the step passed to the constructor; nothing changes it afterwards.
   */
  int  getExecutionStep()
  {
    return(this.executionStep);
  }

  
  /**
   * Set only when parsing the status line fails, and that path also throws it.
   */
  IOException getFailureException()
  {
    return(this.failureException);
  }
    

  public String getHttpVersion()
  {
    return(this.responseHttpVersion);
  }
  

  /**
   * The version is stored uppercased, so a status line with "http/1.1" also yields true.
   */
  public boolean isHttp11()
  {
    if(this.responseHttpVersion == null)
    {
      return( false );
    }
    else
    {
      return( this.responseHttpVersion.endsWith("/1.1") );
    }
  }
  
  
  public int getHttpStatusCode()
  {
    return(this.responseHttpStatusCode);
  }
  
  
  public String getHttpStatusText()
  {
    return(this.responseHttpStatusText);
  }
  
  
  public String getContentType()
  {
    return(this.responseHeaderContentType);
  }
  
  
  public String getContentTypeParameter()
  {
    return(this.responseHeaderContentTypeParameter);
  }
  
  
  public int getHeaderContentLength()
  {
    return(this.responseHeaderContentLength);
  }
  
  
  public boolean hasChunkedResponse() 
  {
    return(this.responseHeaderChunkedContent);
  }
  
  
  public long getHeaderWaitTime()
  {
    return(this.responseHeaderWaitTime);
  }
  
  
  public long getHeaderReceiveTime()
  {
    return(this.responseHeaderReceiveTime);
  }
  
  
  public long getHeaderSize()
  {
    return(this.responseHeaderSize);
  }
  
  
  /**
   * The field order must match readObject exactly; the execution step and the failure exception
   * are not transferred.
   */
  void writeObject(DataOutputStream socket) throws IOException
  {
    ObjectTransfer.writeObjectString(socket,        "V4.1-C");
    ObjectTransfer.writeObjectStringVector(socket,  this.responseHeader);
    ObjectTransfer.writeObjectStringVector(socket,  this.responseHeaderFieldNames);
    ObjectTransfer.writeObjectStringVector(socket,  this.responseHeaderFieldValues);
    ObjectTransfer.writeObjectString(socket,        this.responseHttpVersion);
    socket.writeInt(this.responseHttpStatusCode);
    ObjectTransfer.writeObjectString(socket,        this.responseHttpStatusText);
    ObjectTransfer.writeObjectString(socket,        this.responseHeaderContentType);
    ObjectTransfer.writeObjectString(socket,        this.responseHeaderContentTypeParameter);
    socket.writeInt(this.responseHeaderContentLength);
    socket.writeBoolean(this.responseHeaderChunkedContent);
    socket.writeLong(this.responseHeaderWaitTime);
    socket.writeLong(this.responseHeaderReceiveTime);
    socket.writeLong(this.responseHeaderSize);
  }
  
  
  void readObject(DataInputStream socket) throws IOException
  {
    // The version tag is read and discarded without being checked.
    ObjectTransfer.readObjectString(socket);  // version
    this.responseHeader =     ObjectTransfer.readObjectStringVector(socket);  
    this.responseHeaderFieldNames =  ObjectTransfer.readObjectStringVector(socket);  
    this.responseHeaderFieldValues = ObjectTransfer.readObjectStringVector(socket);  
    this.responseHttpVersion =       ObjectTransfer.readObjectString(socket);  
    this.responseHttpStatusCode =    socket.readInt();  
    this.responseHttpStatusText =    ObjectTransfer.readObjectString(socket);  
    this.responseHeaderContentType =          ObjectTransfer.readObjectString(socket);  
    this.responseHeaderContentTypeParameter = ObjectTransfer.readObjectString(socket);  
    this.responseHeaderContentLength= socket.readInt();  
    this.responseHeaderChunkedContent = socket.readBoolean();  
    this.responseHeaderWaitTime =    socket.readLong();  
    this.responseHeaderReceiveTime = socket.readLong();  
    this.responseHeaderSize =        socket.readLong();  
  }

  
}
