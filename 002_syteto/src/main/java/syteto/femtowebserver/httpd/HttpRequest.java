package syteto.femtowebserver.httpd;

import syteto.femtowebserver.lib.Base64Decoder;
import syteto.femtowebserver.lib.Stdout;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 
    Represent an incoming HTTP Request.<br>
    HttpRequest allows easy access and easy manipulation of some selected HTTP Header Fields, the HTTP Content,
    and received parameters within the request.<br>
    The full request can be manipulated too, but the programmer has to understand HTTP^requests or at least
    HTTP^headers. Modifying the HTTP^Request can become useful, when using CGI^scripts.
    <br>

    @see HttpUploadFile

*/
public class HttpRequest
       extends Hashtable
{
private String protocol;
private String clientAddress;
private String requestProtocol;
private String requestURI;
private String requestMethod;
private String requestFile;
private String originalRequestFile;
private String userAgent;
private String cgiParams;
private String contentType;
private String contentSubtype;
private String virtualHost;
private int virtualPort;
private byte[] requestContent;
private Vector headerVector;
private Vector fieldNameVector;
private Vector fieldValueVector;
private Vector cookieVector;
private Vector paramNameVector;
private Vector paramValueVector;
private Vector paramRawValueVector;
private Vector uploadFileVector;
private DataInputStream bin;
private HttpdProperties httpdProperties;
private HttpdSession httpdSession;
///////////////////////////////////////////////////////////////////////////////////////////////

HttpRequest( BufferedInputStream in, String protocol, String clientAddress, HttpdProperties p )
             throws Exception
{
 // Parses the header block, then the body, then the requested file. On any exception the stream is
 // closed and the same exception is rethrown.
 this.protocol=null;
 this.clientAddress=null;
 requestProtocol = null;
 httpdProperties = null;
 virtualHost = null;
 virtualPort = -1;
 httpdSession = null;
 this.bin = null;
 requestContent = null;
 requestFile = null;
 originalRequestFile = null;
 cgiParams = null;
 contentType = null;
 contentSubtype = null;
 headerVector = null;
 fieldNameVector = null;
 fieldValueVector = null;
 cookieVector = null;
 requestMethod = null;
 requestURI = null;
 userAgent = null;
 paramNameVector = null;
 paramValueVector = null;
 paramRawValueVector = null;
 uploadFileVector = null;

 this.protocol = protocol;
 if ( clientAddress != null )
    this.clientAddress = new String(clientAddress);
 this.httpdProperties = p;

 try
    {
     headerVector = new Vector();
     fieldNameVector = new Vector();
     fieldValueVector = new Vector();
     cookieVector = new Vector();
     paramNameVector = new Vector();
     paramValueVector = new Vector();
     paramRawValueVector = new Vector();
     uploadFileVector = new Vector();

     int contentLength = -1;

     bin = new DataInputStream(in);
     String recv = bin.readLine();
     while ( recv != null )
     {
      // Lines are trimmed, so a line of only whitespace also ends the header block.
      recv = recv.trim();
      if ( recv.length() == 0 )
         break;

      String headerField = recv;

      // Every non-empty trimmed line is kept, including the request line and lines that are never
      // parsed as fields.
      headerVector.addElement(recv);

      // The request line is split on spaces and tabs. The first token is the method, upper-cased.
      // The last token is the protocol only if it starts with HTTP. Everything in between is
      // joined back with single spaces into the URI. For example "GET /a b.html HTTP/1.1" gives
      // GET, "/a b.html" and HTTP/1.1, while "GET /x" gives URI "/x" and no protocol.
      if ( headerVector.size() == 1 )  // this is the First Header Line
      {
       StringTokenizer st = new StringTokenizer( recv, " \t" );
       int tokenCount = st.countTokens();

       for ( int ii=0; ii<tokenCount; ii++ )
       {
        String tok = st.nextToken(); 

        if ( ii == 0 )
           requestMethod = tok.toUpperCase(); 
        else
        if ( ii < (tokenCount-1) ) 
        {
         if ( requestURI == null )
            requestURI = tok;
         else
            requestURI = requestURI + " " + tok;
        }
        else
        if ( ii == (tokenCount-1) )
           if ( tok.toUpperCase().startsWith("HTTP") )
           {
            requestProtocol = tok.toUpperCase();
            break;
           }
           else
              if ( requestURI == null )
                 requestURI = tok;
              else
                 requestURI = requestURI + " " + tok;
       }

       // A request line with a single token sets only the method, so it is rejected here. A line
       // can't be empty at this point because empty lines ended the loop above.
       if ( requestURI == null || requestMethod == null )
          throw new IOException("invalid request - first http header line = "+headerField);

      }

      // Lines with no colon, a leading colon or a trailing colon stay in headerVector but don't
      // become fields. Empty names or values after trimming are skipped too.
      int indexOfFirstDoublepoint = headerField.indexOf(":");
      if ( indexOfFirstDoublepoint < 1 || indexOfFirstDoublepoint == (headerField.length()-1) )
      {
       recv = bin.readLine();
       continue;
      }

      String name = headerField.substring(0,indexOfFirstDoublepoint).trim();
      if ( name.length() == 0 )
      {
       recv = bin.readLine();
       continue;
      }

      String value = headerField.substring( indexOfFirstDoublepoint + 1 ).trim();
      if ( value.length() == 0 )
      {
       recv = bin.readLine();
       continue;
      }

      fieldNameVector.addElement(name);
      fieldValueVector.addElement(value);

      if ( name.equalsIgnoreCase("User-Agent") )
      {
       userAgent = value;
       recv = bin.readLine();
      }
      else
      if ( name.equalsIgnoreCase("Host") )
      {
       // The port is split off at the last colon, but only if that colon comes after any ']'. This
       // keeps IPv6 literals whole: "[::1]" has no port, and "[::1]:8080" gives host "[::1]" and
       // port 8080. A non-numeric port throws NumberFormatException out of the constructor.
       int pos = value.lastIndexOf(":");
       if ( pos > 0 && pos > value.lastIndexOf("]") )
       {
        virtualHost = value.substring(0,pos);
        virtualPort = Integer.valueOf(value.substring(pos+1));
       }
       else
          virtualHost = new String(value);
       recv = bin.readLine();
      }
      else
      if ( name.equalsIgnoreCase("Content-Length") )
      {
       // A non-numeric value throws NumberFormatException. If the field repeats, the last value
       // wins.
       contentLength = Integer.valueOf(value);
       recv = bin.readLine();
      }
      else
      if ( name.equalsIgnoreCase("Content-Type") )
      {
       // Splits at the first ';'. "multipart/form-data; boundary=xyz" gives type
       // "MULTIPART/FORM-DATA" and subtype "boundary=xyz".
       int indexOfFirstSeparator = value.indexOf(";");
       if ( indexOfFirstSeparator < 0 )
          contentType = value.toUpperCase();
       else
       {
        contentType = value.substring( 0, indexOfFirstSeparator ).toUpperCase();
        contentSubtype = value.substring( (indexOfFirstSeparator + 1) ).trim();
       }
       recv = bin.readLine();
      }
      else
         recv = bin.readLine();
     }


     // This runs after all header lines are read. Only the first Cookie field is parsed.
     String cookieHeader = getHeaderField("Cookie");

     if ( cookieHeader != null )
        cookieVector = HttpCookie.getRequestCookies( cookieHeader );

     // read exactly Content-Length bytes of request content

     if ( contentLength > 0 )
     {
      boolean multiPartPost = false;

      if ( contentType != null )
         multiPartPost = contentType.equalsIgnoreCase("MULTIPART/FORM-DATA");

      // Any body that is not multipart is parsed as url-encoded parameters, whatever its
      // Content-Type. These body parameters come before the query-string parameters added later,
      // so for a duplicate name getParameter returns the body value.
      if ( !multiPartPost )
      {
       requestContent = readContent( contentLength );

       String postData = new String( requestContent );
   
       extractCgiParams(postData);
      }
      else // MULTIPART HTTP POST
      {
       requestContent = readContent( contentLength );

       // skip "boundary", the next token is the delimiter
       StringTokenizer st = new StringTokenizer(contentSubtype,"= \t");
       // The subtype is split on '=', space and tab, and the first token is discarded without
       // checking its name. For "boundary=xyz" the delimiter is "xyz". A subtype with fewer than
       // two tokens throws NoSuchElementException. A multipart type with no subtype at all throws
       // NullPointerException.
       st.nextToken();
       String delimiter = st.nextToken();

       HttpMultipartUpload mpu = new HttpMultipartUpload( requestContent, delimiter );
       HttpDisposition disposition[] = mpu.getHttpDispositions();

       for ( int ii=0; ii<disposition.length; ii++ )
       {
        if ( disposition[ii].isCgiParam() )
        {
         String fieldName = disposition[ii].getName();
         String fieldContent = "";

         // A part with no data gets the empty string as its value.
         if ( disposition[ii].getData() != null )
            fieldContent = new String( disposition[ii].getData() );

         // In multipart fields the name is URL-decoded but the value is not, so the raw value and
         // the decoded value are the same text.
         String urlDecodedFieldName = URLDecoder.decode( fieldName );
         String fieldRawValue = new String( fieldContent );
         String urlDecodedFieldContent = fieldContent;

         paramNameVector.addElement( urlDecodedFieldName );
         paramValueVector.addElement( urlDecodedFieldContent );
         paramRawValueVector.addElement( fieldRawValue );

        }
        else
        if ( disposition[ii].isUploadFile() )  
        {
         String parameterName = disposition[ii].getName();
         String filename = disposition[ii].getUploadFilename();
         byte[] data = disposition[ii].getData();
         String fileTypeSubtype = disposition[ii].getContentType();
  
         String urlDecodedParameterName = URLDecoder.decode( parameterName );
         String urlDecodedFilename = URLDecoder.decode( filename );

         HttpUploadFile uploadFile = new HttpUploadFile( urlDecodedParameterName, urlDecodedFilename, data, fileTypeSubtype );

         uploadFileVector.addElement( uploadFile ); 

        }
        else
        {
         // One unknown disposition rejects the whole request.
         disposition[ii].dump();
         throw new IOException("Error during MULTIPART upload: unknown Content-Disposition");
        }
       }

      }

     }

     // requestURI is only set when a request line was read. If the stream ends, or starts with a
     // blank line, it is still null here, and the resulting NullPointerException goes through the
     // catch below.
     int pos1 = requestURI.indexOf("?");

     // The query is split at the first '?'. A trailing '?' with nothing after it leaves cgiParams
     // null.
     if ( pos1 == -1 )
        requestFile = requestURI;
     else
     {
      requestFile = requestURI.substring(0,pos1);
      if ( (pos1+1) < requestURI.length() )
      {
       cgiParams = requestURI.substring(pos1+1);
       extractCgiParams(cgiParams);
      }
     }

     // This keeps the path before the welcome-page, default-content and mapping rewrites below.
     if ( requestFile != null )
        originalRequestFile=new String(requestFile);

     // "/" becomes the welcome page. Any other path ending in '/' gets defaultContent appended, so
     // "/docs/" becomes "/docs/" followed by defaultContent. The URL mapping is applied after
     // both.
     if ( requestFile.compareTo("/") == 0 )
        requestFile = new String(p.welcomePage);
     else
     if ( requestFile.endsWith("/") )
        requestFile = requestFile + p.defaultContent;

     requestFile = p.applyUrlFileMapping(requestFile);

    }
    catch ( IOException e )
    {
     // The stream is closed before rethrowing, and errors from close are ignored.
     try { bin.close(); } catch( Exception ee ) { }
     throw e;
    }
    catch ( Exception e )
    {
     try { bin.close(); } catch( Exception ee ) { }
     throw e;
    }
 } // constructor

///////////////////////////////////////////////////////////////////////////////////////////////
private byte[] readContent( int contentLength ) throws IOException
{
 // The body is read in chunks of at most 8192 bytes until exactly contentLength bytes have
 // arrived. For 20000 bytes the reads are at most 8192, 8192 and 3616. An early end of stream
 // throws with the counts received so far.
 byte[] buffer = new byte[8192];
 // The initial buffer is capped at 8192, so a large declared length doesn't allocate it all up
 // front.
 ByteArrayOutputStream bout = new ByteArrayOutputStream( Math.min( contentLength, buffer.length ) );
 int contentPos = 0;

 while ( contentPos < contentLength )
 {
  int readBytes = bin.read( buffer, 0, Math.min( buffer.length, (contentLength - contentPos) ) );

  if ( readBytes == -1 )
     throw new IOException("Receive of HTTP Request Content aborted after "+contentPos+" bytes of expected "+contentLength+" bytes");

  bout.write( buffer, 0, readBytes );
  contentPos += readBytes;
 }

 return bout.toByteArray();
}

///////////////////////////////////////////////////////////////////////////////////////////////
private void extractCgiParams( String theCgiParams )
{
 if ( theCgiParams == null )
    return;

 String trimmedCgiParams = theCgiParams.trim();

 if ( trimmedCgiParams.length() == 0 )
    return;

 StringTokenizer st = new StringTokenizer( trimmedCgiParams, "&" );

 while ( st.hasMoreTokens() )
 {
  String tok = st.nextToken();
  int pos = tok.indexOf("=");
  // Tokens are split on '&', and empty tokens between "&&" are skipped. "a=1&b=&c&=d" gives a="1",
  // b="", c="", and a name "=d" with an empty value, because a leading '=' does not count as a
  // separator. Names are stored without decoding.
  if ( pos != -1 && pos != 0 )
  {
   if ( (pos+1) == tok.length() )  // param without value
   {
    paramNameVector.addElement( tok.substring(0,pos) );    
    paramValueVector.addElement( "" );    
    paramRawValueVector.addElement( "" );    
   }
   else
   {
    paramNameVector.addElement( tok.substring(0,pos) );    
    // The single-argument URLDecoder.decode uses the platform default charset and turns '+' into a
    // space. A malformed '%' escape throws IllegalArgumentException, which escapes the constructor
    // when parsing happens there.
    paramValueVector.addElement( URLDecoder.decode( tok.substring(pos+1) ) );    
    paramRawValueVector.addElement( tok.substring(pos+1) );    
   }
  }
  else
  {
   paramNameVector.addElement( tok );
   paramValueVector.addElement( "" );
   paramRawValueVector.addElement( "" );
  }
 }
}

///////////////////////////////////////////////////////////////////////////////////////////////
void close()
{
 if ( bin != null )
    try { bin.close(); } catch( IOException ioe ) { } 
}

///////////////////////////////////////////////////////////////////////////////////////////////
/** sets the HttpSession of this connection. */

public void setSession( HttpdSession httpdSession )
{
 this.httpdSession = httpdSession;
}

/** returns the HttpSession of this connection, if available, null otherwise. */

public HttpdSession getSession()
{
 return this.httpdSession;
}

/** returns the IP Address of the Client/Requesting Host. */

public String getRemoteAddress()
{
 return clientAddress;
}

/** set the remote Client IP address - use carefully !  */

public void setRemoteAddress( String clientAddress ) throws UnknownHostException
{
 if ( clientAddress != null )
    this.clientAddress = new String(clientAddress);
 else
    this.clientAddress = null;
}

/** returns a list of strings, each representing a HTTP^Header Line of the incoming HTTP^Request. 
    The first HTTP^Header Line is at array position 0, the following at position 1 and so on.*/

public String[] getHeader()
{
 // Returns null instead of an empty array when no lines were kept.
 if ( headerVector == null )
    return null;
 if ( headerVector.size() == 0 )
    return null;
 String header[] = new String[headerVector.size()];
 for ( int ii=0; ii<headerVector.size(); ii++ )
 {
  header[ii] = (String)headerVector.elementAt(ii);
 }
 return header;
}

/** returns an array listing the HTTP^Header Fields. */

public String[] getHeaderFieldNames()
{
 if ( fieldNameVector == null )
    return null;
 if ( fieldNameVector.size() == 0 )
    return null;
 String header[] = new String[fieldNameVector.size()];
 for ( int ii=0; ii<fieldNameVector.size(); ii++ )
 {
  header[ii] = (String)fieldNameVector.elementAt(ii);
 }
 return header;
}

/** finds the first^HTTP-Header-Field with name 'key'.
  If there are more Fields with this name, use getHeader() to iterate */

public String getHeaderField( String key )
{
 // The name is matched case-insensitively, and the first match wins.
 if ( fieldNameVector == null )
    return null;
 for ( int ii=0; ii<fieldNameVector.size(); ii++ )
 {
  if ( ((String)fieldNameVector.elementAt(ii)).equalsIgnoreCase(key) )
     return (String)fieldValueVector.elementAt(ii);
 }
 return null;
}

/**
 * appends a HTTP^Header Field to the incoming Request.<br>
 * any attempt to add the Field Content-Length will be ignored
 
 @see #removeHeaderField(String)
 @see #updateHeaderField(String,String)

*/

public void addHeaderField( String name, String value )
{
 // Content-Length can only change through setContent and clearContent, which keeps the header in
 // step with the stored content.
 if ( name.equalsIgnoreCase("Content-Length") )
    return;
 headerVector.addElement( name + ": " + value );
 fieldNameVector.addElement(name);
 fieldValueVector.addElement(value);
}

/**
 * update a HTTP^Header Field<br>
 * any attempt to update the Field Content-Length will be ignored
 
 @see #addHeaderField(String,String)
 @see #removeHeaderField(String)

*/

public void updateHeaderField( String name, String value )
{
 if ( name.equalsIgnoreCase("Content-Length") )
    return;

 updateHeaderFieldPrivate(name,value);
}

/**
 * The fields are held in parallel vectors: fieldNameVector and fieldValueVector share an index,
 * while headerVector holds the raw lines. An absent name is appended instead of updated. Only the
 * first matching field and the first matching raw line are rewritten, as "name: value" with the
 * caller's casing of the name.
 */
private void updateHeaderFieldPrivate( String name, String value )
{
 if ( getHeaderField( name ) == null )
 {
  addHeaderField( name, value );
  return;
 }

 // update fieldname- and value Vector
 for ( int ii=0; ii<fieldNameVector.size(); ii++ )
 {
  if ( ((String)fieldNameVector.elementAt(ii)).equalsIgnoreCase(name) )
  {
   fieldValueVector.setElementAt( value, ii );

   // update headerVector
   for ( int jj=1; jj<headerVector.size(); jj++ )
   {
    String line = (String)headerVector.elementAt(jj);
    StringTokenizer st = new StringTokenizer( line, ":" );
    if ( st.hasMoreTokens() )
    {
     String curname = st.nextToken().trim();
     if ( curname.equalsIgnoreCase(name) )
     {
      line = name + ": " + value;
      headerVector.setElementAt( line, jj );
      break;
     } // 3rd if
    } // 2nd if
   } // for loop

   break;
  } // first if
 } // for loop
 
 // Keeps the derived fields in step with the rewritten header value.
 if ( name.equalsIgnoreCase("User-Agent") )
    userAgent = new String(value);

 if ( name.equalsIgnoreCase("Host") )
 {
  // The port is reset first so that a Host value without a port clears any earlier port.
  virtualPort = -1;

  int pos = value.lastIndexOf(":");
  if ( pos > 0 && pos > value.lastIndexOf("]") )
  {
   virtualHost = value.substring(0,pos);
   virtualPort = Integer.valueOf(value.substring(pos+1));
  }
  else
     virtualHost = new String(value);
 }

 if ( name.equalsIgnoreCase("Content-Type") )
 {
  // The subtype is reset so that a Content-Type without ';' clears the earlier one.
  contentSubtype = null;
  int indexOfFirstSeparator = value.indexOf(";");
  if ( indexOfFirstSeparator < 0 )
     contentType = value.toUpperCase();
  else
  {
   contentType = value.substring( 0, indexOfFirstSeparator ).toUpperCase();
   contentSubtype = value.substring( (indexOfFirstSeparator + 1) ).trim();
  }
  
 }

}

/**
 * removes a HTTP^Header Field from an incoming Request.<br>
 * any attempt to remove the Field Content-Length will be ignored
 
 @see #updateHeaderField(String,String)
 @see #addHeaderField(String,String)

*/

public void removeHeaderField( String name )
{
 if ( name.equalsIgnoreCase("Content-Length") )
    return;
 removeHeaderFieldPrivate(name);
}

/**
 * Removes only the first case-insensitive match, from the field vectors and from the raw lines
 * separately.
 */
private void removeHeaderFieldPrivate( String name )
{
 for ( int ii=0; ii<fieldNameVector.size(); ii++ )
 {
  if ( ((String)fieldNameVector.elementAt(ii)).equalsIgnoreCase(name) )
  {
   fieldNameVector.removeElementAt( ii );
   fieldValueVector.removeElementAt( ii );
   break;
  }
 }
 for ( int ii=1; ii<headerVector.size(); ii++ )
 {
  String line = (String)headerVector.elementAt(ii);
  StringTokenizer st = new StringTokenizer( line, ":" );
  if ( st.hasMoreTokens() )
  {
   String curname = st.nextToken().trim();
   if ( curname.equalsIgnoreCase(name) )
   {
    headerVector.removeElementAt(ii);
    break;
   }
  }
 }
}

/**
 * returns an array of HttpCookie refering to all received HTTP^Cookies from an incoming HTTP^Request.<br>
 * for easy manipulation of cookies, use the methods 'addCookie', 'removeCookie' and 'updateCookie'.
 
 @see HttpCookie
 @see #addCookie(String,String)
 @see #removeCookie(String)
 @see #getCookieValue(String)

*/

public HttpCookie[] getReceivedCookies()
{
 HttpCookie cookie[] = new HttpCookie[cookieVector.size()];
 for ( int ii=0; ii<cookieVector.size(); ii++ )
 {
  cookie[ii] = (HttpCookie)cookieVector.elementAt(ii);
 }
 return cookie;
}


/**
 * returns the value of the incoming HTTP^Cookie with the name 'key' or null, if no such cookie was found.
 
 @see HttpCookie
 @see #addCookie(String,String)
 @see #removeCookie(String)
 @see #getReceivedCookies()

*/

public String getCookieValue( String key ) 
{
 for ( int ii=0; ii<cookieVector.size(); ii++ )
 {
  HttpCookie cookie = (HttpCookie)cookieVector.elementAt(ii);
  // Cookie names are compared case-sensitively, unlike header fields and parameters.
  if ( cookie.getName().compareTo( key ) == 0 )
       return cookie.getValue();
 }
 return null;
}

/**
 * appends a HTTP^Cookie to the incoming HTTP^Request.<br>
 * the user is responsible for the allowed range of bytes used for both name and value of the HTTP^Cookie.
 
 @see HttpCookie
 @see #removeCookie(String)
 @see #updateCookie(String,String)

*/

public void addCookie( String name, String value )
{
 HttpCookie cookie = new HttpCookie( name, value );
 cookieVector.addElement( cookie );
 repairCookieHeaderLine();
}

/**
 * update the value of a HTTP^Cookie within an incoming HTTP^Request, or add the cookie if not found.<br>
 * the user is responsible for the allowed range of bytes used for both name and value of the HTTP^Cookie.
 
 @see HttpCookie
 @see #removeCookie(String)
 @see #addCookie(String,String)

*/

public void updateCookie( String key, String value )
{
 for ( int ii=0; ii<cookieVector.size(); ii++ )
 {
  HttpCookie cookie = (HttpCookie)cookieVector.elementAt(ii);
  if ( cookie.getName().compareTo( key ) == 0 )
  {
   cookie.setValue(value);
   repairCookieHeaderLine();
   return;
  }
 }
 
 addCookie( key, value );
}

/**
 * update the name of a HTTP^Cookie
 <br>
 * the user is responsible for the allowed range of bytes used for both name and value of the HTTP^Cookie.
 
 @see HttpCookie
 @see #addCookie(String,String)
 @see #removeCookie(String)
 @see #updateCookie(String,String)

*/

public void updateCookieName( String oldname, String newname )
{
 for ( int ii=0; ii<cookieVector.size(); ii++ )
 {
  HttpCookie cookie = (HttpCookie)cookieVector.elementAt(ii);
  if ( cookie.getName().compareTo( oldname ) == 0 )
  {
   cookie.setName( newname );
   repairCookieHeaderLine();
   return;
  }
 }
}

/**
 * removes a HTTP^Cookie from the incoming HTTP^Request.
 
 @see HttpCookie
 @see #addCookie(String,String)
 @see #updateCookie(String,String)

*/

public void removeCookie( String key ) 
{
 for ( int ii=0; ii<cookieVector.size(); ii++ )
 {
  HttpCookie cookie = (HttpCookie)cookieVector.elementAt( ii );
  if ( cookie.getName().compareTo( key ) == 0 )
  {
   cookieVector.removeElementAt( ii );
   repairCookieHeaderLine();
   break;
  }
 }
}

/**
 * Rebuilds the single Cookie header from the cookie list, for example "a=1; b=2". An empty list
 * removes the header instead.
 */
private void repairCookieHeaderLine()
{
 if ( cookieVector.size() == 0 )
 {
  removeHeaderFieldPrivate("Cookie");
  return;
 }

 StringBuffer sb = new StringBuffer( 128 );
 for ( int ii=0; ii<cookieVector.size(); ii++ )
 {
  HttpCookie cookie = (HttpCookie)cookieVector.elementAt(ii);
  if ( ii > 0 )
     sb.append("; ");
  sb.append( cookie.getName() );
  sb.append( '=' );
  sb.append( cookie.getValue() );
 }

 updateHeaderFieldPrivate( "Cookie", sb.toString() );
}
   
/**
 * returns the method (upper case) found in the incoming HTTP^Request.<br>
 
 @see #getURI()
 @see #getProtocol()
 @see #getHttpProtocol()

*/

public String getMethod()
{
 return requestMethod;
}

/**
 * changes the HTTP-Method of the incoming HTTP^Request (the value is converted to upper case).<br>
 * only use for manipulation of HTTP^Requests!<br>
  
 @see #getMethod()

*/

public void setMethod( String method )
{
 requestMethod = method.toUpperCase();
}

/**
 * returns the URI of the incoming Request.<br>
 * the URI consists of the Path-to-Request, the name of the target Resource and the CGI Parameters (QueryString)
*/

public String getURI()
{
 return requestURI;
}

/**
 * returns the Protocol, this HTTP^Request is based on.
 
 @see #getHttpProtocol()
 @see #getMethod()
 @see #getURI()

*/

public String getProtocol()
{
 if ( protocol == null )
    return null;
 return protocol.toLowerCase();
}

/**
 * returns the HTTP^Version of this Incoming HTTP^Request.
 
 @see #getMethod()
 @see #getURI()

*/

public String getHttpProtocol()
{
 return requestProtocol;
}

/**
 * returns the value of the HTTP^Header Field 'User-Agent'
 
 @see #setUserAgent(String)

*/

public String getUserAgent()
{
 return userAgent;
}

/**
 * sets the value of the HTTP^Header Field 'User-Agent'<br>
 * only use for HttpRequest manipulation!
 
 @see #getUserAgent()
 @see #setVirtualHost(String)
 @see #setVirtualPort(int)

*/

public void setUserAgent( String userAgent )
{
 updateHeaderFieldPrivate( "User-Agent", userAgent );
}

/**
 * returns the value of the HTTP/1.1^HTTP^Header Field 'Host' <br>
 * if the port is not set, use the getVirtualPort method.  
 
 @see #setVirtualHost(String)

*/

public String getVirtualHost()
{
 return virtualHost;
}

/**
 * sets the host of a virtual Server in the HTTP^Header Field 'Host' (HTTP/1.1), keeping the current port.
 
 @see #getVirtualHost()
 @see #getVirtualPort()

*/

public void setVirtualHost( String virtualHost )
{
 // The current port is kept. Host "h" with port 8080 becomes "h:8080", and a port of -1 leaves the
 // host alone.
 String hostport = new String( virtualHost );
 if ( virtualPort >= 0 )
    hostport += ":" + virtualPort;
 updateHeaderFieldPrivate( "Host", hostport );
}

/**
 * returns the port number taken of the value of the HTTP/1.1^HTTP^Header Field 'Host' <br>
 * if no port was found, -1 is returned.
 
 @see #setVirtualPort(int)

*/

public int getVirtualPort()
{
 return virtualPort;
}

/**
 * sets the the port number of a virtual Server in the HTTP^Header Field 'Host' (HTTP/1.1)
 
 @see #getVirtualPort()
 @see #getVirtualHost()
 @see #setVirtualHost(String)

*/

public void setVirtualPort( int port )
{
 // With no host known, only the port is stored, and a later setVirtualHost appends it. Otherwise
 // the Host header is rewritten, and the update sets virtualPort from it.
 if ( virtualHost == null )
 {
  virtualPort = port;
  return;
 } 
 String hostport = virtualHost + ":" + port;
 updateHeaderFieldPrivate( "Host", hostport );
}

/**
 * returns the type (upper case) of the incoming HTTP^Content or null, if no Content-Type was found.
 
 @see #getContentSubtype()
 @see #getContent()

*/

public String getContentType()
{
 return contentType;
}

/**
 * sets the type of the HTTP^Content of the incoming HTTP^Request<br>
 * only use for HttpRequest manipulation!
 
 @see #getContentType()
 @see #getContentSubtype()
 @see #setContentSubtype(String)
 @see #getContent()

*/

public void setContentType( String contentType )
{
 // An existing subtype is kept and appended after "; ".
 String ct = new String( contentType );
 if ( contentSubtype != null )
    ct += "; " + contentSubtype;
 updateHeaderFieldPrivate( "Content-Type", ct );
}

/**
 * returns the Subtype of the incoming HTTP^Content or null, if no Subtype was found in the HTTP-Request-Header.
 
 @see #getContentType()
 @see #getContent()

*/

public String getContentSubtype()
{
 return contentSubtype;
}

/**
 * sets the subtype of the HTTP^Content of the Request<br>
 * only use for HttpRequest manipulation!
 
 @see #getContentType()
 @see #getContentSubtype()
 @see #setContentType(String)
 @see #getContent()

*/

public void setContentSubtype( String contentSubtype )
{
 // A null subtype with a known type rewrites the header to the bare type, and the update then
 // clears the subtype. With no type, the subtype is only stored, and no header is written.
 if ( contentSubtype == null && contentType != null )
    updateHeaderFieldPrivate( "Content-Type", contentType );
 else
 if ( contentType == null )
    this.contentSubtype = new String(contentSubtype);
 else
    updateHeaderFieldPrivate( "Content-Type", contentType + "; " + contentSubtype );
}

/**
 * returns the content of the HTTP^Request<br>
 * if no content is found, null is returned.<br>
  
 @see #getContentType()
 @see #getContentSubtype()
 @see #setMethod(String)

*/

public byte[] getContent()
{
 return requestContent;
}

/**
 * sets the content of the HTTP^Request<br>
 * the given bytes are copied, the HTTP^Header Field 'Content-Length' is updated and the
 * parameters are extracted anew from the content.<br>
 * only use when manipulating the incoming HTTP^Request!<br>
  
 @see #getContentType()
 @see #getContentSubtype()
 @see #clearContent()
 @see #setMethod(String)

*/

public void setContent( byte[] b )
{ 
 // The bytes are copied, so later changes to the caller's array have no effect. Content-Length is
 // written directly because the public add and update methods refuse that field. All parameters
 // are replaced by those parsed from the new content, so query-string parameters are dropped.
 requestContent = new byte[b.length];
 System.arraycopy( b, 0, requestContent, 0, b.length );
 if ( getHeaderField( "Content-Length" ) == null )
 {
  headerVector.addElement( "Content-Length: " + b.length );
  fieldNameVector.addElement( "Content-Length" );
  fieldValueVector.addElement( ""+b.length );
 }
 else
    updateHeaderFieldPrivate( "Content-Length", (""+b.length) );

 paramNameVector = new Vector();
 paramValueVector = new Vector();
 paramRawValueVector = new Vector();

 extractCgiParams( new String(requestContent) );
}

/**
 * removes the content of the incoming HTTP^Request, the HTTP^Header Field 'Content-Length'
 * and all parameters.
 
 @see #setContent(byte[])

*/

public void clearContent()
{
 // This drops every parameter, including those that came from the query string, not only those
 // from the body.
 requestContent = null;
 removeHeaderFieldPrivate("Content-Length");

 paramNameVector = new Vector();
 paramValueVector = new Vector();
 paramRawValueVector = new Vector();
}


/**
 * returns the query string of the URI if present, otherwise the content of the HTTP^Request as a string<br>
 * if neither is found, null is returned.<br>
 
 @see #getContent()

*/

public String getQueryString()
{
 // The query string takes precedence over the content. The content is decoded with the platform
 // default charset.
 if ( cgiParams != null )
    return cgiParams;

 if ( requestContent != null )
    return new String( requestContent );

 return null;
}

/**
 * returns the path (without the file name) which was used for this HTTP^Request
 
 @see #getRequest()
 @see #getOriginalRequest()
 @see #setRequest(String)
 @see #getParameter(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public String getRequestPath()
{
 // For "/docs/index.html" this returns "/docs". A top-level "/a.html" gives "", and a path with no
 // '/' also gives "".
 if ( requestFile == null )
    return null;

 int lastSeparator = requestFile.lastIndexOf('/');
 if ( lastSeparator == -1 )
    return "";
 else
    return requestFile.substring(0,lastSeparator);
}

/**
 * returns the requested file without a path (Path)
 
 @see #getRequestPath()
 @see #getOriginalRequest()
 @see #setRequest(String)
 @see #getParameter(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public String getRequestFile()
{
 if ( requestFile == null )
    return null;

 // For "/docs/index.html" this returns "index.html".
 int lastSeparator = requestFile.lastIndexOf('/');
 if ( lastSeparator == -1 )
    return requestFile;
 else
    return requestFile.substring(lastSeparator+1);
}

/**
 * returns the full path and file used for this HTTP^Request - the mappings in the HttpdProperties-File are applied.
 
 @see #getOriginalRequest()
 @see #getRequestPath()
 @see #getRequestFile()
 @see #getParameter(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public String getRequest()
{
 return requestFile;
}

/**
 * returns the full requested path and file used for this HTTP^Request - originally received.<br>
 * for example, a client-request to '/' will return '/'
 
 @see #getRequest()
 @see #getRequestPath()
 @see #getRequestFile()
 @see #getParameter(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public String getOriginalRequest()
{
 return originalRequestFile;
}

/**
 * changes the requested content of this HTTP^Request.<br>
 * the mappings from the HttpdProperties-File are ignored.
 
 @see #getRequest()
 @see #getRequestPath()
 @see #getRequestFile()
 @see #getParameter(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public void setRequest( String request )
{
 // A null request leaves requestFile null, and the path getters then return null.
 requestFile=null;
 if ( request != null )
    requestFile=new String(request);
}

/** 

 returns an array of Strings, each containing a received CGI Parameter Name, or an empty array if no CGI-Parameters were included in this HTTP^Request.
   
 @see #getParameter(String)
 @see #getParameter(String,boolean)
 @see #getParameterString(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public String[] getParameterNames()
{
 if ( paramNameVector == null )
    return null;
 // Returns an empty array, not null, when no parameters exist.
 if ( paramNameVector.size() == 0 )
    return new String[0];
 String result[] = new String[paramNameVector.size()];
 for ( int ii=0; ii<paramNameVector.size(); ii++ )
 {
  result[ii] = (String)paramNameVector.elementAt(ii);
 }
 return result;
}

/** 

 finds all values for a parameter named name an returns all values as an array of strings, or null if none was found.
 
 @see #getParameter(String)
 @see #getParameterString(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)

*/

public String[] getParameterValues( String name )
{
 if ( paramNameVector == null )
    return null;
 Vector x = new Vector();
 for ( int ii=0; ii<paramNameVector.size(); ii++ )
 {
  if ( ((String)paramNameVector.elementAt(ii)).equalsIgnoreCase(name) )
     x.addElement(paramValueVector.elementAt(ii));
 }
 // Returns null rather than an empty array when nothing matches.
 if ( x.size() == 0 )
    return null;

 String result[] = new String[x.size()];
 for ( int ii=0; ii<x.size(); ii++ )
 {
  result[ii] = (String)x.elementAt(ii);
 }
 return result;
}


/** 

 returns the first parameter with name 'name' or null if there is no parameter found with this name.<br>
 note that the value of this parameter has been urldecoded! if you wish to obtain encoded values, use getParameter(String,boolean) instead.

 @see #getParameterString(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)
 @see #getParameter(String,boolean)

*/

public String getParameter( String name )
{ 
 if ( paramNameVector == null )
   return null; 

 for ( int ii=0; ii<paramNameVector.size(); ii++ )
 {
  if ( ((String)paramNameVector.elementAt(ii)).equalsIgnoreCase(name) )
     return (String)paramValueVector.elementAt(ii);
 }

 return null;
}


/** 

 returns the first parameter with name 'name' or null if there is no parameter found with this name.<br>
 set the parameter 'raw' to true if you want to get the original encoded value of this parameter (you can use the urldecoder to get the value)

 @see #getParameterString(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)
 @see #getParameter(String)

*/

public String getParameter( String name, boolean raw )
{ 
 if ( paramNameVector == null )
    return null; 

 for ( int ii=0; ii<paramNameVector.size(); ii++ )
 {
  if ( ((String)paramNameVector.elementAt(ii)).equalsIgnoreCase(name) )
       if ( !raw )
          return (String)paramValueVector.elementAt(ii);
       else return (String)paramRawValueVector.elementAt(ii);
 }

 return null;
}
 
 

/** 

 a different version of the getParam function - get the value of the field 'name' as a String.<br>
 always returns a valid string either the value for 'name' or an empty String ("")
 
 @see #getParameter(String)
 @see #getParameterAsInt(String)
 @see #getParameterAsLong(String)
 @see #getParameter(String,boolean)

*/

public String getParameterString( String name )
{
 String result = getParameter( name );

 if ( result == null )
   return "";
 else
   return result;
}

/** 

 get the value of the field 'name' as a integer.<br>
 This method returns a integer value or -1 if none was found.
 
 @see #getParameter(String)
 @see #getParameterString(String)
 @see #getParameterAsLong(String)
 @see #getParameter(String,boolean)

*/

public int getParameterAsInt( String name )
{
 String result = getParameter( name );

 if ( result == null )
   return -1;

 int ii;
 try {
      // Both a missing value and a non-numeric value give -1, so they can't be told apart from a
      // real "-1".
      ii = Integer.valueOf(result);
     }
 catch ( NumberFormatException nfe )
     {
      ii = -1;
     }
 
 return ii;
}

/** 

 get the value of the field 'name' as a long.<br>
 This method returns a long value or -1 if none was found.
 
 @see #getParameter(String)
 @see #getParameterString(String)
 @see #getParameterAsInt(String)
 @see #getParameter(String,boolean)

*/

public long getParameterAsLong( String name )
{
 String result = getParameter( name );

 if ( result == null )
    return -1;

 long ii;
 try {
      ii = Long.valueOf(result);
     }
 catch ( NumberFormatException nfe )
     {
      ii = -1;
     }
 
 return ii;
}

/** 

 adds an additionally parameter name and value to the incoming HTTP^Request.
 
 @see #updateParameter(String,String)
 @see #removeParameter(String)

*/

public void addParameter( String name, String value )
{
 // The raw value is produced by URLEncoder with the default charset, so a space becomes '+'.
 paramNameVector.addElement(name);
 paramRawValueVector.addElement(URLEncoder.encode(value));
 paramValueVector.addElement(value);
}

/** 

 updates the parameter name with the value 'value'<br>
 if there is no parameter with name 'name' found, it will be added as 'addParameter' will do  
 
 @see #addParameter(String,String)
 @see #removeParameter(String)

*/

public void updateParameter( String name, String value )
{
 for ( int ii=0; ii<paramNameVector.size(); ii++ )
 {
  if ( ((String)paramNameVector.elementAt(ii)).equalsIgnoreCase(name) )
    {
     paramValueVector.setElementAt(value,ii);
     paramRawValueVector.setElementAt(URLEncoder.encode(value),ii);
     return;
    }
 }
 
 addParameter( name, value );
}

/** 

 removes the first parameter named 'name' from the incoming HTTP^Request.
 
 @see #addParameter(String,String)
 @see #updateParameter(String,String)

*/

public void removeParameter( String name )
{
 for ( int ii=0; ii<paramNameVector.size(); ii++ )
 {
  if ( ((String)paramNameVector.elementAt(ii)).equalsIgnoreCase(name) )
    {
     paramNameVector.removeElementAt(ii);
     paramValueVector.removeElementAt(ii);
     paramRawValueVector.removeElementAt(ii);
     return;
    }
 }
}

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////

public HttpUploadFile getUploadFile( String parameterName )
{
 for ( int ii=0; ii<uploadFileVector.size(); ii++ )
 {
  HttpUploadFile uploadFile = (HttpUploadFile)uploadFileVector.elementAt(ii);
  if ( parameterName.equalsIgnoreCase( uploadFile.getParameterName() ) )
     return uploadFile;
 }
 return null;
}


public HttpUploadFile[] getUploadFiles()
{
 HttpUploadFile uploadFiles[] = new HttpUploadFile[uploadFileVector.size()];

 for ( int ii=0; ii<uploadFileVector.size(); ii++ )
 {
  HttpUploadFile uploadFile = (HttpUploadFile)uploadFileVector.elementAt(ii);
  uploadFiles[ii] = uploadFile;
 }

 return uploadFiles;
}

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////


private String getBasicAuthorizationValue()
{
 // The scheme word is matched case-insensitively, and the next token is taken as the encoded
 // credentials. Any further tokens are ignored.
 String authorization = getHeaderField("Authorization");
 if ( authorization == null )
    return null;

 StringTokenizer st = new StringTokenizer( authorization, " \t" );

 if ( !st.hasMoreTokens() )
    return null;

 String token = st.nextToken();
 if ( !token.equalsIgnoreCase("Basic") )
    return null;

 if ( !st.hasMoreTokens() )
    return null;

 return st.nextToken();
}

/**
  determine whether there is an incoming HTTP Basic-Authorization field from the Client.
*/

public boolean hasBasicAuthorization()
{
 return getBasicAuthorizationValue() != null;
}

/**
  request the value of the username set in the incoming HTTP Basic-Authorization field from the Client.
*/

public String getBasicAuthorizationUsername()
{
 String basicauth = getBasicAuthorizationValue();
 if ( basicauth == null )
    return null;

 String usernameAndPassword = new Base64Decoder( basicauth ).processString();
 if ( usernameAndPassword == null )
    return null;

 // The username is the text up to the first ':'.
 StringTokenizer st = new StringTokenizer( usernameAndPassword, ":" );
 if ( !st.hasMoreTokens() )
    return null;

 return st.nextToken();
}

/**
  request the value of the password set in the incoming HTTP Basic-Authorization field from the Client.
*/

public String getBasicAuthorizationPassword()
{
 String basicauth = getBasicAuthorizationValue();
 if ( basicauth == null )
    return null;

 String usernameAndPassword = new Base64Decoder( basicauth ).processString();
 if ( usernameAndPassword == null )
    return null;

 StringTokenizer st = new StringTokenizer( usernameAndPassword, ":" );
 if ( !st.hasMoreTokens() )
    return null;

 st.nextToken();

 if ( !st.hasMoreTokens() )
    return null;

 // The password is everything after the first ':', so "user:pa:ss" gives "pa:ss". An empty
 // password, as in "user:", returns null because there is no second token.
 return usernameAndPassword.substring( usernameAndPassword.indexOf(':') + 1 );
}

/**
  dumps the incoming HTTP Request to the Stdout log, or to System.out if no log stream is set
*/

public void dump()
{
 byte[] content;
 Vector v = new Vector();

 String header[] = getHeader();
 for ( int ii=0; ii<header.length; ii++ )
 {
  v.addElement("-> dump(): "+header[ii]);
 }

 content = getContent();
 if ( content != null )
 {
  StringBuffer sb = new StringBuffer(256);
  for ( int ii=0; ii< content.length; ii++ )
  {
   // Printable ASCII from 32 to 126 is written as characters. Other bytes are written as signed
   // decimals in brackets, so CR becomes "[13]" and 0xE9 becomes "[-23]".
   if ( content[ii] >= 32 && content[ii] <= 126 )
      sb.append((char)content[ii]);
   else
   {
    sb.append('[');
    sb.append(content[ii]);
    sb.append(']');
   }
  }
  v.addElement("-> dump(): "+sb.toString());
 }

 // Falls back to System.out when no log stream is set.
 if ( Stdout.getLogStream() == null )
 {
  for ( int ii=0; ii<v.size(); ii++ )
  {
   System.out.println((String)v.elementAt(ii));
  }
 }
 else
     Stdout.log(v);
}

///////////////////////////////////////////////////////////////////////////////////////////////

}
