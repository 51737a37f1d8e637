/*
 * Holds one HTTP response: its header lines, the parsed status and content fields, the content
 * bytes, timing figures and logs. It can be built from a server stream, from a copy of another
 * response, from page scanner data or from a URL import item. The stream constructor calls
 * receiveHeader, which collects raw lines and then calls parseHeader. It then reads the body by
 * length or until the server closes via readContent, or by chunks via readChunkedContent, and
 * stores the pieces in contentVector. Accessors join those pieces on demand and, through
 * isCompressedContent, decompress gzip or deflate content before any text checks. transmitResponse
 * rewrites the header as HTTP/1.0 with Connection: close for the client, and writeObject and
 * readObject serialise the same fields in a fixed order.
 */
package syteto.proxysniffer;

import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.URLImportReaderURLItem;
import syteto.utils.ZoneTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpResponse implements HttpResponseInterface
{

    /**
     * Raw header lines in arrival order, without line terminators; element 0 is the status line,
     * which getHeaderField skips and transmitResponse overwrites.
     */
    private Vector header = new Vector ();

    // HTTP/<version> <status> <status-txt> 
    private String headerHttpProtocolVersion = null;
    /**
     * Stays -1 until a status line is parsed; getShortLog prints a placeholder for any value of 0
     * or below.
     */
    private int headerServerStatus = -1;
    private String headerServerStatusText = null;

    // Content-Length: <length>
    private int headerContentLength = -1;
    
    // Content-Type: <content-type> ; <parameter> 
    private String headerContentType = null;
    /**
     * Text after the first ';' of Content-Type, trimmed but with its case kept, e.g.
     * "charset=UTF-8"; any later parameters are not kept.
     */
    private String headerContentTypeParameter = null;

    // the body contains the raw tcp response data stream
    private Vector contentVector = new Vector ();

    /**
     * Set as a side effect of isCompressedContent, which each decompressing method calls right
     * before switching on this field; it stays UNKNOWN only until the first such call.
     */
    private int contentCompressionType = CONTENT_COMPRESSION_UNKNOWN;
    private static final int CONTENT_COMPRESSION_UNKNOWN = 0;
    private static final int CONTENT_COMPRESSION_NONE = 1;
    private static final int CONTENT_COMPRESSION_GZIP = 2;
    private static final int CONTENT_COMPRESSION_ZLIB = 3;
    
    /**
     * receiveLog gathers readable lines while the response is read, and the stream constructor
     * copies it into the caller's message log; transmitLog gathers lines from transmitResponse and
     * keeps growing across calls.
     */
    private Vector receiveLog = new Vector ();
    private Vector transmitLog = new Vector ();

    /**
     * Timings in milliseconds and the header size in bytes; -1 marks a timing not measured. The
     * page scanner, URL item and stream constructors, and readObject, raise headerReceiveTime to 1
     * when it and the other timings are zero.
     */
    private long headerReceiveTime = -1; // ms
    private long headerReceiveSize = 0; // bytes 
    private long contentWaitTime = -1; // ms
    private long contentReceiveTime = -1; // ms
    private Date responseEndDate = null;
    /**
     * Read by transmitResponse to decide whether the cache-related header fields are stripped.
     */
    private boolean disableBrowserCache = false;
    
    
    /**
     * Leaves every field at its initial value; readObject can then fill the response from a
     * stream.
     */
    public HttpResponse () {
    }

    /**
     * Builds a synthetic response from an imported URL item: a status line, optional Content-Type
     * and Content-Length lines and the matching parsed fields, but no content bytes. A status of
     * -1 from the item is taken as 200.
     */
    public HttpResponse (URLImportReaderURLItem urlItem) {
	// dummy response data
	int status = urlItem.getHttpStatusCode ();
	if (status == -1) {
	    status = 200;
	}

	header.addElement ("HTTP/1.1 " + status + " " + HttpTestURL.httpStatusToString (status));

	if (urlItem.getResponseContentType () != null) {
	    header.addElement ("Content-Type: " + urlItem.getResponseContentType ().toLowerCase ());
	}

	if (urlItem.getResponseContentSize () != -1) {
	    header.addElement ("Content-Length: " + urlItem.getResponseContentSize ());
	}

	headerHttpProtocolVersion = "HTTP/1.1";
	headerServerStatus = status;
	headerServerStatusText = HttpTestURL.httpStatusToString (status);
	if (urlItem.getResponseContentSize () != -1) {
	    headerContentLength = urlItem.getResponseContentSize ();
	}
	
	if (urlItem.getResponseContentType () != null) {
	    headerContentType = urlItem.getResponseContentType ().toLowerCase ();
	}
	
	headerContentTypeParameter = null;

	headerReceiveTime = 0;
	// Counts the bytes a real header would have: 2 for the blank line that ends it, plus each
	// line's length and its CRLF. A single 15-character status line gives 2 + 15 + 2 = 19.
	headerReceiveSize = 2;
	for (int i=0; i<header.size (); i++) {
	    headerReceiveSize = headerReceiveSize + ((String)header.elementAt (i)).length () + 2;
	}

	contentWaitTime = 0;
	contentReceiveTime = 0; 
	// The end date is the item's timestamp plus 10 ms.
	responseEndDate = new Date (urlItem.getTimeStamp () + 10); 

	// All three timings were just set to 0, so this always applies and headerReceiveTime ends as
	// 1.
	if ((headerReceiveTime == 0) && (contentWaitTime == 0) && (contentReceiveTime == 0)) {
	    headerReceiveTime = 1;
	}
    }

    /**
     * Builds a response from a page scanner element, taking its header lines, status, content
     * fields, content bytes and timings as given; only the status text is derived, from the status
     * code.
     */
    public HttpResponse (HtmlPageScannerElement pageScannerElement)
	throws IOException
    {
	String responseHeader[] = pageScannerElement.getResponseHeader ();
	for (int i=0; i<responseHeader.length; i++) {
	    header.addElement (responseHeader [i]);
	}

	headerHttpProtocolVersion = "HTTP/1.1";
	headerServerStatus = pageScannerElement.getHttpStatus ();
	headerServerStatusText = HttpTestURL.httpStatusToString (headerServerStatus);
	headerContentLength = pageScannerElement.getResponseHeaderContentLength ();
	headerContentType = pageScannerElement.getContentType ();
	headerContentTypeParameter = pageScannerElement.getContentTypeParameter ();
	
	byte content[] = pageScannerElement.getResponseContent ();
	// A null content leaves contentVector empty, so getContent returns null and hasContent returns
	// false.
	if (content != null) {
	    contentVector.addElement (content);
	}

	headerReceiveTime = pageScannerElement.getResponseHeaderReceiveTime ();
	headerReceiveSize = pageScannerElement.getResponseHeaderReceiveSize ();
	contentWaitTime = 0;
	contentReceiveTime = pageScannerElement.getResponseContentReceiveTime (); 
	responseEndDate = new Date (pageScannerElement.getResponseEndTime ()); 

	if ((headerReceiveTime == 0) && (contentWaitTime == 0) && (contentReceiveTime == 0)) {
	    headerReceiveTime = 1;
	}
    }

    
    /**
     * Makes an independent copy of a template response: header lines, strings, logs and the end
     * date are duplicated, and the content pieces are joined into one new array through getContent
     * before being stored.
     */
    public HttpResponse (HttpResponse simulatedServerResponseTemplate) {

	// init header
	for (int i=0; i<simulatedServerResponseTemplate.header.size (); i++) {
	    this.header.addElement (new String (((String)simulatedServerResponseTemplate.header.elementAt (i))));
	}

	if (simulatedServerResponseTemplate.headerHttpProtocolVersion != null) {
	    this.headerHttpProtocolVersion = new String (simulatedServerResponseTemplate.headerHttpProtocolVersion);
	}
	this.headerServerStatus = simulatedServerResponseTemplate.headerServerStatus;
	if (simulatedServerResponseTemplate.headerServerStatusText != null) {
	    this.headerServerStatusText = new String (simulatedServerResponseTemplate.headerServerStatusText);
	}
	this.headerContentLength = simulatedServerResponseTemplate.headerContentLength;
	if (simulatedServerResponseTemplate.headerContentType != null) {
	    this.headerContentType = new String (simulatedServerResponseTemplate.headerContentType);
	}
	if (simulatedServerResponseTemplate.headerContentTypeParameter != null) {
	    this.headerContentTypeParameter = new String (simulatedServerResponseTemplate.headerContentTypeParameter);
	}
	
	byte[] content = simulatedServerResponseTemplate.getContent ();
	if (content != null) {
	    this.setContent (content);
	}

	// init receive log
	for (int i=0; i<simulatedServerResponseTemplate.receiveLog.size (); i++) {
	    this.receiveLog.addElement (new String (((String)simulatedServerResponseTemplate.receiveLog.elementAt (i))));
	}

	// init transmit log
	for (int i=0; i<simulatedServerResponseTemplate.transmitLog.size (); i++) {
	    this.transmitLog.addElement (new String (((String)simulatedServerResponseTemplate.transmitLog.elementAt (i))));
	}

	this.headerReceiveTime = simulatedServerResponseTemplate.headerReceiveTime;
	this.headerReceiveSize = simulatedServerResponseTemplate.headerReceiveSize;
	this.contentWaitTime = simulatedServerResponseTemplate.contentWaitTime;
	this.contentReceiveTime = simulatedServerResponseTemplate.contentReceiveTime;

	if (simulatedServerResponseTemplate.responseEndDate != null) {
	    this.responseEndDate = new Date (simulatedServerResponseTemplate.responseEndDate.getTime ());
	}
    }

    /**
     * Reads one response from the server stream. It reads the header first, skipping one 100 and
     * then one 102 interim response, and then reads the body when content is expected. Each phase
     * is timed, and the receive log is added to messageLog whether reading succeeds or throws.
     */
    HttpResponse (BufferedInputStream bufferedInputStream, HttpRequest httpRequest, Vector messageLog)
        throws Exception
    {
	try {
	    boolean contentAvailable;

	    contentAvailable = receiveHeader (bufferedInputStream, false);
	    // Each interim check re-reads the header with resetHeader true, so the fields of the
	    // interim response are discarded; the 100 check runs before the 102 check.
	    if (headerServerStatus == 100) {
		if (contentAvailable == true) {
		    // skip 100 (continue) response, access server again ..
		    contentAvailable = receiveHeader (bufferedInputStream, true);
		}
	    }
	    if (headerServerStatus == 102) {
		if (contentAvailable == true) {
		    // skip 102 (processing) response, access server again ..
		    contentAvailable = receiveHeader (bufferedInputStream, true);
		}
	    }

	    // No body is read when the header ended at end of stream, for a HEAD request, or for
	    // status 304 or 204; the content timings stay at -1 in this path.
	    if ((contentAvailable == false) ||
		httpRequest.getHttpMethod ().equalsIgnoreCase ("HEAD") ||
		(headerServerStatus == 304) ||
		(headerServerStatus == 204)) {
		responseEndDate = ZoneTime.currentDate ();
		receiveLog.addElement (new String ("[no content data]"));
		receiveLog.addElement (new String ("-- ^^ -- raw response end ["+ZoneTime.dateToShortString ()+"] -- ^^ --"));
		if (headerReceiveTime == 0) {
		    headerReceiveTime = 1;
		}
		return;
	    }

	    // check if further content data is expected from server ...
	    boolean waitForServerContent = false;
	    // For HTTP/1.1, chunked encoding or a Content-Length that is positive or absent (-1) means
	    // content follows. For other or missing versions any length except 0 does, so an HTTP/1.0
	    // response without Content-Length is read until the server closes.
	    if (this.headerHttpProtocolVersion != null) {
		if (headerHttpProtocolVersion.endsWith ("1.1")) {
		    if (isChunkedResponse () == true) {
			waitForServerContent = true;
		    } else {
			if (this.headerContentLength > 0) {
			    waitForServerContent = true;
			} else if (this.headerContentLength == -1) {
			    waitForServerContent = true;
			}
		    }
		} else {
		    if (this.headerContentLength != 0) {
			waitForServerContent = true;
		    }
		}
	    } else {
		if (this.headerContentLength != 0) {
		    waitForServerContent = true;
		}
	    }
	    if (waitForServerContent == false) {
		// no content data is expected ...
		responseEndDate = ZoneTime.currentDate ();
		receiveLog.addElement (new String ("[no content data]"));
		receiveLog.addElement (new String ("-- ^^ -- raw response end ["+ZoneTime.dateToShortString ()+"] -- ^^ --"));
		// The content timings are set to 0 here, unlike the earlier no-content path where they
		// stay -1.
		contentWaitTime = 0;
		contentReceiveTime = 0; 
		if (headerReceiveTime < 1) {
		    headerReceiveTime = 1;
		}
		return;
	    }

	    // wait now for first content data byte (this time is measured as content wait time)
	    long t1 = System.currentTimeMillis ();
	    
	    // The first content byte is read on its own so that contentWaitTime measures only the wait
	    // until data starts; an EOFException is treated like -1.
	    int c  = -1;
	    try {
		c = bufferedInputStream.read ();
	    } catch (EOFException e) {
	    }

	    // The byte already read is passed on to the content reader, which treats it as the first
	    // data byte or as the first chunk-size digit.
	    if (c != -1) {
		contentWaitTime = System.currentTimeMillis () - t1;
		
		// filter content data (line or chunked data)
		   t1 = System.currentTimeMillis ();
		if (isChunkedResponse () == false) {
		    readContent (bufferedInputStream, c);
		} else {
		    readChunkedContent (bufferedInputStream, c);
		}
		contentReceiveTime = System.currentTimeMillis () - t1;
		responseEndDate = ZoneTime.currentDate ();
		receiveLog.addElement (new String ("-- ^^ -- raw response end ["+ZoneTime.dateToShortString ()+"] -- ^^ --"));
		// Unlike the other paths, headerReceiveTime is raised here only when both content timings
		// are also zero or below.
		if ((headerReceiveTime < 1) && (contentWaitTime <= 0) && (contentReceiveTime <= 0)) {
		    headerReceiveTime = 1;
		}
	    } else {
		// no data ...
		responseEndDate = ZoneTime.currentDate ();
		receiveLog.addElement (new String ("[no content data] / connection closed by server"));
		receiveLog.addElement (new String ("-- ^^ -- raw response end ["+ZoneTime.dateToShortString ()+"] -- ^^ --"));
		contentWaitTime = 0;
		contentReceiveTime = 0; 
		if (headerReceiveTime < 1) {
		    headerReceiveTime = 1;
		}
		return;
	    }
	    
	} catch (Exception e) {
	    // dump receive log ...
	    for (int i=0; i<receiveLog.size (); i++) {
		// Copies the partial receive log to the caller before the exception is rethrown unchanged,
		// so a failed read still leaves its trace in messageLog.
		messageLog.addElement (receiveLog.elementAt (i));
	    }
	    throw e;
	}

	// dump receive log ...
	for (int i=0; i<receiveLog.size (); i++) {
	    messageLog.addElement (receiveLog.elementAt (i));
	}
    }

    /**
     * Reads header lines until a blank line, counting every byte in headerReceiveSize and timing
     * the read; lines may end with CRLF or a bare LF. Returns false when the stream ended inside
     * the header, which the constructor treats as no content. With resetHeader true, all
     * header-derived fields and the content are cleared first, so the header can be re-read after
     * an interim response.
     */
    private boolean receiveHeader (BufferedInputStream bufferedInputStream, boolean resetHeader)
        throws IOException
    {
	final boolean debug = false;
	if (resetHeader == true) {
	    // (interim 1xx status code received)
	    header = new Vector ();
	    headerHttpProtocolVersion = null;
	    headerServerStatus = -1;
	    headerServerStatusText = null;
	    headerContentLength = -1;
	    headerContentType = null;
	    headerContentTypeParameter = null;
	    contentVector = new Vector ();
	    headerReceiveTime = -1;
	    headerReceiveSize = 0;
	}
	
	// read response header
	receiveLog.addElement (new String ("-- vv -- raw response start ["+ZoneTime.dateToShortString ()+"] -- vv --"));
	int c = bufferedInputStream.read ();
	if (debug) dump (c);
	// An immediate end of stream is an error rather than an empty header.
	if (c == -1) {
	    throw new IOException ("HttpResponse: unable to read first byte of header");
	}
	headerReceiveSize = headerReceiveSize + 1;

	// Server Status Code
	long t1 = System.currentTimeMillis ();
	StringBuffer b = new StringBuffer (80);
	while (true) { 
	    // Any byte other than CR or LF extends the current line; if the stream ends here, the
	    // partial line is never stored.
	    if ((c != 13) && (c != 10)) {
		// read rest of line
		b.append ((char)c);

		// fill string buffer ...
		c = bufferedInputStream.read ();
		if (debug) dump (c);
		if (c == -1) {
		    break;
		}
		headerReceiveSize = headerReceiveSize + 1;
		continue;
	    } 

	    // store current line ...
	    header.addElement (b.toString ());
	    // The line is stored as soon as its CR or LF arrives, before the code checks whether the
	    // following bytes end the header.
	    receiveLog.addElement ("<<< header: "+b);
	    b = new StringBuffer (80);

	    // try to detect the two \r\n sequence which terminates the header.
	    if (c == 13) {
		// read 13/10
		c = bufferedInputStream.read ();
		if (debug) dump (c);
		if (c == -1) {
		    break;
		}
		headerReceiveSize = headerReceiveSize + 1;
		
		// After a CR, a byte other than CR or LF starts the next line and is carried into the loop
		// as its first character.
		if ((c != 13) && (c != 10)) {
		    continue;
		}
	    }
	    
	    // the 2nd newline sequence may also be a single \n
	    c = bufferedInputStream.read ();
	    if (debug) dump (c);
	    if (c == -1) {
		break;
	    }
	    headerReceiveSize = headerReceiveSize + 1;
	    
	    // At the start of a new line, any byte other than CR or LF begins another header line,
	    // while CR or LF means an empty line that ends the header. For "A\r\n\r\n", line A is
	    // stored at the first CR, the LF is read, the second CR is seen here and the final LF is
	    // checked below.
	    if ((c != 13) && (c != 10)) {
		// continue with header string filling
		continue;
	    }

	    // test for the header terminating 13/10
	    if (c == 13) {
		// read 10
		c = bufferedInputStream.read ();
		if (debug) dump (c);
		if (c == -1) {
		    break;
		}
		headerReceiveSize = headerReceiveSize + 1;
		// An empty line begun by CR must end with LF; any other byte is rejected.
		if (c != 10) {
		    throw new IOException ("invalid terminated http response header. c = "+c);
		}
	    }
	    
	    break; // end of header
	}
	headerReceiveTime = System.currentTimeMillis () - t1;

	if (debug) System.out.println ("########## header terminated, c = "+c);

	parseHeader ();
	// c is -1 only after a break caused by end of stream, so true means the blank line was read in
	// full and the stream may still hold content.
	return (c == -1 ? false : true);
    }

    /**
     * Debug output for one received byte: printable ASCII is echoed, and any other value is
     * printed as its code with the current thread's name.
     */
    private void dump (int c) {
	// dump any input char
	if ((c >= 32) && (c <='~')) {
	    System.out.print ((char) c);
	} else {
	    System.out.println ("("+c+") "+Thread.currentThread ().getName ());
	}
	System.out.flush ();
    }
    
    /**
     * Extracts the status and the first Content-Length and Content-Type from the header lines,
     * splitting each line on spaces, colons and tabs. For "HTTP/1.1 404 Not Found" this gives
     * version HTTP/1.1, status 404 and text "Not Found". The status text tokens are rejoined with
     * single spaces, so colons or repeated blanks in it are lost.
     */
    private void parseHeader ()
        throws IOException
    {
	for (int i=0; i<header.size (); i++) {
	    StringTokenizer st = new StringTokenizer ((String) header.elementAt (i), " :\t");
	    if (st.hasMoreTokens () == true) {
		String t = st.nextToken ();
		if (i == 0) {
		    // Server Status Code
		    String token = null;
		    // A first token that does not start with HTTP is itself taken as the status code, so a
		    // status line without a version is accepted.
		    if (t.toUpperCase ().startsWith ("HTTP") == true) {
			headerHttpProtocolVersion = t.toUpperCase ();
		    } else {
			token = t;
		    }
		    if (token == null) {
			if (st.hasMoreTokens () == true) {
			    token = st.nextToken ();
			}
		    }
		    if (token != null) {
			try {
			    // A non-numeric status logs every header line through Stdout.log and fails the
			    // whole read with an IOException.
			    headerServerStatus = Integer.valueOf (token).intValue ();
			} catch (NumberFormatException e) {
			    // dump server response header ...
			    for (int j=0; j<header.size (); j++) {
				Stdout.log ("<<< header: "+((String)header.elementAt (j)));
			    }
			    receiveLog.addElement (new String ("*** error: invalid server status code: "+token));
			    throw new IOException ("Raw Response: Invalid Server Status Code: \""+token+"\"");
			}
		    }
		    while (st.hasMoreTokens () == true) {
			// Server Status Code Text
			if (headerServerStatusText == null) {
			    headerServerStatusText = st.nextToken ();
			} else {
			    headerServerStatusText = headerServerStatusText + " " + st.nextToken ();
			}
		    }
		} else if ((t.toLowerCase ().compareTo ("content-length") == 0) &&
			   (st.hasMoreTokens () == true) &&
			   (headerContentLength == -1)) {
		    // compute Content-Length from first occurrence
		    String token = st.nextToken ();
		    // Only the first Content-Length counts, because the condition requires the field to
		    // still be -1; a non-numeric value fails the read.
		    try {
			headerContentLength = Integer.valueOf (token).intValue ();
		    } catch (NumberFormatException e) {
			receiveLog.addElement (new String ("*** error: invalid content-length: "+token));
			throw new IOException ("Raw Response: Invalid Content-Length: \""+token+"\"");
		    }
		} else if ((t.toLowerCase ().compareTo ("content-type") == 0) &&
			   (st.hasMoreTokens () == true) &&
			   (headerContentType == null)) {
		    // grab Content-Type from first occurrence
		    // Content-Type: <type> / <subtype>; charset=iso-8859-1

		    // drop "Content-Type: " from header string ...
		    int index = ((String)header.elementAt (i)).indexOf (":");
		    // The value is cut from the raw line after the first colon rather than taken from the
		    // tokens, so the slash and the parameter survive. The type is uppercased and the part
		    // after the first ';' is kept as the parameter; "Content-Type: text/html;
		    // charset=UTF-8" stores TEXT/HTML and charset=UTF-8.
		    String contentTypeLine = ((String)header.elementAt (i)).substring (index+1).trim ();
		    if ((contentTypeLine != null) && (contentTypeLine.length () > 0)) {
			StringTokenizer parserContentType = new StringTokenizer (contentTypeLine, ";");
			if (parserContentType.hasMoreTokens () == true) {
			    this.headerContentType = parserContentType.nextToken ().trim ().toUpperCase ();
			    if (parserContentType.hasMoreTokens () == true) {
				this.headerContentTypeParameter = parserContentType.nextToken ().trim ();
			    }
			}
		    } 
		}
	    }
	}
    }

    /**
     * Reads the body after the first byte c, which the caller has already consumed. With a
     * Content-Length of 2 or more it reads exactly the remaining bytes in pieces of at most 4096,
     * stopping early at end of stream or a socket reset; otherwise it reads until end of stream.
     * An interrupt during a 20 ms wait after a zero-byte read ends reading and keeps the content
     * received so far.
     */
    private void readContent (BufferedInputStream bufferedInputStream, int c)
        throws IOException
    {
	// first content byte has already been read by the caller
	byte one[] = new byte [1];
	one[0] = (byte)c;
	contentVector.addElement (one);
	receiveLog.addElement (new String ("<<< content: 1 byte received"));
	if (headerContentLength == 1) {
	    // 1-char content received
	    return;
	}
	
	if (headerContentLength > 1) {
	    // read remaining byte from known header content len
	    int bufferSize = 4096;
	    // One byte is already stored, so remaining excludes it; for a Content-Length of 10000 the
	    // loop stores buffers of 4096, 4096 and 1807 bytes.
	    int remaining = headerContentLength-1;
	    int offset = 0;
	    boolean eof = false;
	    while ((offset < remaining) && (eof == false)) {
		byte buffer[] = new byte [Math.min (remaining-offset, bufferSize)];
		int bufferOffset = 0;
		// Each buffer is filled completely before it is stored, because read may return fewer
		// bytes than asked for.
		while (bufferOffset < buffer.length) {
		    int bytesRead = 0;
		    try {
			bytesRead = bufferedInputStream.read (buffer, bufferOffset, buffer.length-bufferOffset);
		    } catch (SocketException e) {
			// a reset connection is treated as end of content
			bytesRead = -1;
		    }
		    if (bytesRead == -1) {
			// content end signalled by server
			receiveLog.addElement (new String ("*** waring: unexpected [eof] of content, offset+1="+(offset+bufferOffset)));
			// On an early end the buffer is cut to the bytes actually received, and eof stops the
			// outer loop so no further buffer is allocated.
			byte tmpBuffer[] = new byte [bufferOffset];
			System.arraycopy (buffer, 0, tmpBuffer, 0, bufferOffset);
			buffer = tmpBuffer;
			eof = true;
			break;
		    } else if (bytesRead == 0) {
			// no data yet ...
			receiveLog.addElement (new String ("*** warning: 0 bytes of content received. sleeping for 20 millis ..."));
			try {
			    Thread.currentThread ().sleep (20);
			} catch (InterruptedException e) {
			    // canceled ...
			    return;
			}
			continue;
		    }
		    receiveLog.addElement (new String ("<<< content: "+bytesRead+" bytes received"));
		    bufferOffset = bufferOffset + bytesRead;
		}

		// dump received content data
		contentVector.addElement (buffer);
		// offset grows by the possibly shortened buffer length; after a truncation, eof rather
		// than offset ends the loop.
		offset = offset + buffer.length;
	    }

	    receiveLog.addElement (new String ("content received: total "+getContentLength ()+" bytes"));

	} else {
	    int bufferSize = 4096;
	    byte buffer[] = new byte [bufferSize];
	    
	    // read unknown header content len
	    int bytesRead = bufferedInputStream.read (buffer, 0, buffer.length);
	    while (bytesRead != -1) {
		// no data yet ...
		if (bytesRead == 0) {
		    receiveLog.addElement (new String ("*** warning: 0 bytes of content received. sleeping for 20 millis ..."));
		    try {
			Thread.currentThread ().sleep (20);
		    } catch (InterruptedException e) {
			// canceled ...
			return;
		    }
		    bytesRead = bufferedInputStream.read (buffer, 0, buffer.length);
		    continue;
		}
		
		// dump received content data
		if (bytesRead != buffer.length) {
		    // must trim buffer copy
		    receiveLog.addElement (new String ("<<< content: "+bytesRead+" bytes received"));
		    // A partly filled buffer is copied to its exact size so that buffer can be reused; a
		    // full buffer is stored as it is and replaced by a new one, because contentVector now
		    // holds it.
		    byte tmpBuffer[] = new byte [bytesRead];
		    System.arraycopy (buffer, 0, tmpBuffer, 0, bytesRead);
		    contentVector.addElement (tmpBuffer);
		} else {
		    receiveLog.addElement (new String ("<<< content: "+bytesRead+" bytes received"));
		    contentVector.addElement (buffer);
		    buffer = new byte [bufferSize];
		}

		// read
		try {
		    bytesRead = bufferedInputStream.read (buffer, 0, buffer.length);
		} catch (EOFException e) {
		    // content end signalled by server
		    break;
		}
	    }
	    receiveLog.addElement (new String ("content received: total "+getContentLength ()+" bytes"));
	}
    }

    /**
     * Decodes a chunked body: a hex size line, that many data bytes and CRLF, repeated until a
     * size of 0, then one trailer line ending in CRLF; c is the first byte of the first size line.
     * The data is stored without chunk framing, which lets transmitResponse drop
     * Transfer-Encoding. An early end of stream or a malformed terminator throws an IOException.
     */
    private void readChunkedContent (BufferedInputStream bufferedInputStream, int c)
        throws IOException
    {
	// read first chunk len
	// ignore <linefeeds> following 1st chunk len and 
	// every chunk len
	// chunkData [13 10]
	// optionalChunkData [13 10] (in case [1st chunk len] :== 0)
	// lastChunkLen  [; {Extension}] [13 10 (optionalExtraLine)] [13 10]

	if (c == -1) {
	    throw new IOException ("unable to read first byte of first chunk length");
	}

	// Size digits are added left to right, skipping spaces, until ';', CR, LF or end of stream;
	// for "1a" this gives 1, then 1*16+10 = 26.
	int chunkLen = asciiHextoHex ((byte) c);
	c = bufferedInputStream.read ();
	while ((c != -1) && (c != ';') && (c != 13) && (c != 10)) {
	    if (c == ' ') { // tolerate spaces within the chunk size
		c = bufferedInputStream.read ();
		continue;
	    }
	    chunkLen = appendChunkSizeDigit (chunkLen, c);
	    c = bufferedInputStream.read ();
	}
	
	if (c == -1) {
	    throw new IOException ("unable to read first chunk length - \";\" or <cr> expected");
	}
	// Everything up to the next CR is discarded, which drops any extension after ';'; the CR must
	// then be followed by LF.
	while (c != 13) {
	    // chunk extensions after ";" are not interpreted.
	    // simply skip chars until next <cr>
	    c = bufferedInputStream.read ();
	    if (c == -1) {
		throw new IOException ("unable to read first chunk length terminator - <cr> expected");
	    }
	}
	c = bufferedInputStream.read ();
	if (c == -1) {
	    throw new IOException ("unable to read first chunk length terminator - <nl> expected");
	}
	if (c != 10) {
	    throw new IOException ("invalid char at end of first chunk length line - <nl> expected. Received: '"+((char)(c)+"' ["+c+"]"));
	}

	// A first size of 0 skips this loop and goes straight to the trailer.
	while (chunkLen > 0) {
	    // read chunk of data
	    int chunkOffset = 0;
	    while (chunkOffset < chunkLen) {
		// Chunk data is stored in pieces of at most 4096 bytes, each filled completely; a
		// 10000-byte chunk becomes 4096, 4096 and 1808.
		byte chunkData[] = new byte [Math.min (chunkLen-chunkOffset, 4096)];
		int dataOffset = 0;
		while (dataOffset < chunkData.length) {
		    int bytesRead = bufferedInputStream.read (chunkData, dataOffset, chunkData.length-dataOffset);
		    if (bytesRead == -1) {
			throw new IOException ("server socket closed during read of chunk data");
		    }
		    dataOffset = dataOffset + bytesRead;
		}
		// dump received content data
		contentVector.addElement (chunkData);
		chunkOffset = chunkOffset + chunkData.length;
	    }
	    receiveLog.addElement (new String ("<<< chunked content: "+chunkLen+" bytes received"));
	    // read chunk data terminator
	    c = bufferedInputStream.read ();
	    if (c == -1) {
		throw new IOException ("unable to read chunk data terminator - <cr> expected");
	    }
	    if (c != 13) {
		throw new IOException ("invalid char at end of chunk data - <cr> expected. Received: '"+((char)(c)+"' ["+c+"]"));
	    }
	    c = bufferedInputStream.read ();
	    if (c == -1) {
		throw new IOException ("unable to read chunk data terminator - <nl> expected");
	    }
	    if (c != 10) {
		throw new IOException ("invalid char at end of chunk data - <nl> expected. Received: '"+((char)(c)+"' ["+c+"]"));
	    }

	    // read next chunk len
	    chunkLen = 0;
	    // The next size line is parsed the same way as the first, and a size of 0 ends the loop.
	    c = bufferedInputStream.read ();
	    while ((c != -1) && (c != ';') && (c != 13) && (c != 10)) {
		if (c == ' ') { // tolerate spaces within the chunk size
		    c = bufferedInputStream.read ();
		    continue;
		}
		chunkLen = appendChunkSizeDigit (chunkLen, c);
		c = bufferedInputStream.read ();
	    }

	    if (c == -1) {
		throw new IOException ("unable to read next chunk size - \";\" or <cr> expected");
	    }
	    while (c != 13) {
		// chunk extensions after ";" are not interpreted.
		// simply skip chars until next <cr>
		c = bufferedInputStream.read ();
		if (c == -1) {
		    throw new IOException ("unable to read next chunk length terminator - <cr> expected");
		}
	    }
	    c = bufferedInputStream.read ();
	    if (c == -1) {
		throw new IOException ("unable to read next chunk length terminator - <nl> expected");
	    }
	    if (c != 10) {
		throw new IOException ("invalid char at end of chunk length line - <nl> expected. Received: '"+((char)(c)+"' ["+c+"]"));
	    }
	}

	// read chunk data "trailer"
	c = bufferedInputStream.read ();
	// Bytes up to the first CR are skipped and the next byte must be LF, so one trailer line is
	// consumed; for the common ending "0\r\n\r\n" this is the final empty line.
	while ((c != -1) && (c != 13)) {
	    c = bufferedInputStream.read ();
	}
	if (c == -1) {
	    throw new IOException ("unable to read end of chunk trailer - <cr> expected.");
	}

	if (c != -1) {
	    c = bufferedInputStream.read ();
	    if (c == -1) {
		throw new IOException ("unable to read end of chunk trailer - <nl> expected.");
	    }
	    if (c != 10) {
		throw new IOException ("invalid char at end of chunk trailer - <nl> expected. Received: '"+((char)(c)+"' ["+c+"]"));
	    }
	}
    }


    /**
     * Shifts one hex digit into chunkLen. Rejecting values above Integer.MAX_VALUE >> 4
     * (134217727) keeps the result within int range, since at most 134217727 * 16 + 15 =
     * 2147483647.
     */
    private int appendChunkSizeDigit (int chunkLen, int c)
        throws IOException
    {
	if (chunkLen > (Integer.MAX_VALUE >> 4)) {
	    throw new IOException ("invalid chunk size - value too large");
	}
	return (chunkLen * 16) + asciiHextoHex ((byte) c);
    }

    /**
     * Maps one of 0-9, A-F or a-f to 0..15; any other byte prints a stack trace and throws, which
     * ends the chunked read.
     */
    private byte asciiHextoHex (byte c)
        throws IOException
    {
	if ((c >= '0') && (c <= '9')) {
	    return (byte) (c - '0');
	}
	if ((c >= 'A') && (c <= 'F')) {
	    return (byte) (c - 'A' + 10);
	}
	if ((c >= 'a') && (c <= 'f')) {
	    return (byte) (c - 'a' + 10);
	}
	// error handling ...
	IOException e = new IOException ("invalid ascii/hex chunk-size char: '"+(char)(c)+"'");
	e.printStackTrace ();
	throw e;
    }

    public void setResponseEndDate (long epochMillis) {
	responseEndDate = new Date (epochMillis); 
    }
    /**
     * Returns the live header vector, so changes made by the caller alter this response.
     */
    public Vector getHeader () {
	return header;
    }

    /**
     * Copies the header lines into a new array, which the caller can change without affecting the
     * response.
     */
    public String[] getResponseHeader () {
	String responseHeader[] = new String [header.size ()];
	for (int i=0; i<header.size (); i++) {
	    responseHeader [i] = (String) header.elementAt (i); 
	}
	return responseHeader;
    }

    void setHeader (Vector newHeader) {
	header = newHeader;
    }

    /**
     * Looks up a field by name, ignoring case and skipping element 0. The name is the trimmed text
     * before the first colon and the value is the trimmed rest; the first match wins. Lines with
     * no text after the colon are ignored, so "X-A:" is not found.
     */
    public String getHeaderField (String fieldName) {
	if (header == null) {
	    return null;
	}

	// starting @ header [1] to ignore response code
	for (int i=1; i<header.size (); i++) {
	    String line = (String) header.elementAt (i);
	    int fieldDivider = line.indexOf (":");
	    if ((fieldDivider > 0) && (fieldDivider+1 < line.length ())) {
		String name = line.substring (0, fieldDivider).trim ();
		String value = line.substring (fieldDivider+1).trim ();
		if (name.equalsIgnoreCase (fieldName)) {
		    return value;
		}
	    }
	}
	return null;
    }

    /**
     * True only when Transfer-Encoding is exactly chunked, ignoring case; a list such as "gzip,
     * chunked" is not recognised.
     */
    public boolean isChunkedResponse () {
	String value = getHeaderField ("Transfer-Encoding");
	if ((value != null) && (value.equalsIgnoreCase ("chunked"))) {
	    return true;
	}
	return false;
    }

    public String getHttpProtocolVersion () {
	return headerHttpProtocolVersion;
    }

    public int getStatus () {
	return headerServerStatus;
    }

    public String getStatusText () {
	return headerServerStatusText;
    }

    public String getContentType () {
	return headerContentType;
    }

    public String getContentTypeParameter () {
	return headerContentTypeParameter;
    }

    /**
     * Maps the -1 marker for a missing Content-Length to 0, so callers cannot tell a missing
     * length from zero here.
     */
    public int getHeaderContentLength () {
	if (headerContentLength == -1) {
	    return 0;
	}
	return headerContentLength;
    }

    /**
     * Sums the piece lengths in contentVector; the result is the received byte count, not the
     * header value.
     */
    public int getContentLength () {
	int len = 0;
	
	if (contentVector == null) {
	    return 0;
	}
	for (int i=0; i<contentVector.size (); i++) {
	    byte[] a = (byte[]) contentVector.elementAt (i);
	    len = len + a.length;
	}
	return len;
    }

    public boolean hasContent () {
	if (this.getContentLength () > 0) {
	    return true;
	}
	return false;
    }

    /**
     * Joins all pieces into one new array in arrival order; returns null rather than an empty
     * array when no content was received.
     */
    public byte[] getContent () {
	byte b[] = null;
	
	int len = getContentLength ();
	if (len <= 0) {
	    return null;
	}

	b = new byte[len];
	int pos = 0;
	for (int i=0; i<contentVector.size (); i++) {
	    System.arraycopy ((byte[]) contentVector.elementAt (i), 0, b, pos, ((byte[]) contentVector.elementAt (i)).length);
	    pos = pos + ((byte[]) contentVector.elementAt (i)).length;
	}

	return b;
    }

    /**
     * Returns the decompressed content when Content-Encoding is gzip or deflate and the raw
     * content otherwise, or null when there is no content or decompression fails.
     */
    public byte[] getDecompressedContent () {
	byte[] b = getContent ();
	if ((b != null) && (isCompressedContent () == true)) {
	    try {
		// isCompressedContent has just set contentCompressionType, so the switch sees the current
		// encoding.
		switch (contentCompressionType) {
		case CONTENT_COMPRESSION_GZIP:
		    b = Lib.gunzip (b);
		    break;
		case CONTENT_COMPRESSION_ZLIB:
		    b = Lib.inflate (b);
		    break;
		default:
		    throw new RuntimeException ("invalid content compression type");
		}
	    } catch (Exception e) {
		e.printStackTrace ();
		return null;
	    }
	}

	return b;
    }

    /**
     * Replaces all pieces with the single array b, storing the array itself.
     */
    private void setContent (byte b[]) {
	contentVector = new Vector ();
	contentVector.addElement (b);
    }

    /**
     * Decodes the content, decompressed if needed, with the platform default charset; returns null
     * when there is no content or decompression fails.
     */
    public String getContentString () {
	byte b[] = getContent ();
	if (b == null) {
	    return null;
	}

	if (isCompressedContent () == true) {
	    try {
		switch (contentCompressionType) {
		case CONTENT_COMPRESSION_GZIP:
		    b = Lib.gunzip (b);
		    break;
		case CONTENT_COMPRESSION_ZLIB:
		    b = Lib.inflate (b);
		    break;
		default:
		    throw new RuntimeException ("invalid content compression type");
		}
	    } catch (Exception e) {
		e.printStackTrace ();
		return null;
	    }
	}
	return new String (b);
    }

    /**
     * Because StringTokenizer skips consecutive delimiters, CRLF pairs and empty lines produce no
     * elements; null content gives an empty vector.
     */
    public Vector getContentStringVector () {
	Vector contentStringVector = new Vector ();
	String contentString = getContentString ();
	StringTokenizer t = new StringTokenizer (contentString != null ? contentString : "", "\r\n");
	while (t.hasMoreTokens () == true) {
	    contentStringVector.addElement (t.nextToken ());
	}
	return contentStringVector;
    }

    public Vector getTrimmedContentStringVector () {
	Vector rawVector = new Vector ();
	String contentString = getContentString ();
	StringTokenizer t = new StringTokenizer (contentString != null ? contentString : "", "\r\n");
	while (t.hasMoreTokens () == true) {
	    rawVector.addElement (t.nextToken ().trim ());
	}
	return rawVector;
    }

    /**
     * Trims each line, optionally drops lines that are blank after trimming, and stops after
     * maxSize kept lines unless maxSize is -1. With maxSize 2, the third kept line triggers the
     * break and two lines are returned. Wholly empty lines are already skipped by the tokenizer.
     */
    public Vector getTrimmedContentStringVector (int maxSize, boolean filterEmptyLines) {
	Vector rawVector = new Vector ();

	int rawLines = 0;
	String contentString = getContentString ();
	StringTokenizer t = new StringTokenizer (contentString != null ? contentString : "", "\r\n");
	while (t.hasMoreTokens () == true) {
	    String line = t.nextToken ().trim ();
	    if ((filterEmptyLines == true) && (line.length () == 0)) {
		continue;
	    }
	    rawLines++;
	    if ((rawLines > maxSize) && (maxSize != -1)) {
		break;
	    }
	    rawVector.addElement (line);
	}
	return rawVector;
    }

    /**
     * Resets contentCompressionType to NONE, then sets it to GZIP or ZLIB when Content-Encoding is
     * exactly gzip or deflate, ignoring case; the decompressing methods depend on this side
     * effect. Empty content is never treated as compressed.
     */
    public boolean isCompressedContent () {
	
	contentCompressionType = CONTENT_COMPRESSION_NONE;
	
	int len = getContentLength ();
	if (len <= 0) {
	    return false;
	}
	
	String contentEncoding = getHeaderField ("Content-Encoding");
	if (contentEncoding != null) {
	    if (contentEncoding.equalsIgnoreCase ("gzip") == true) {
		contentCompressionType = CONTENT_COMPRESSION_GZIP;
		return true;
	    }
	    if (contentEncoding.equalsIgnoreCase ("deflate") == true) {
		contentCompressionType = CONTENT_COMPRESSION_ZLIB;
		return true;
	    }
	}
	return false;
    }

    /**
     * Decides whether the content looks like text. Content under 10 bytes counts as text unless
     * its type starts with IMAGE; otherwise more than 95% of the decompressed bytes must be tab,
     * LF, CR or printable ASCII. For 100 bytes, 96 such bytes give 0.96 and true, while exactly 95
     * give 0.95 and false.
     */
    public boolean isAsciiContent () {

	int len = getContentLength ();
	if (len <= 0) {
	    return false;
	}
	if (getContentLength () < 10) {
	    // do not try to determine a binary data type for very short content, except for images
	    if ((headerContentType != null) && (headerContentType.startsWith ("IMAGE"))) {
		return false;
	    }
	    return true;
	}

	byte[] b = getContent ();
	if (b == null) {
	    return false;
	}
	if (b.length == 0) {
	    return false;
	}

	// A failed decompression is reported as not text.
	if (isCompressedContent () == true) {
	    try {
		switch (contentCompressionType) {
		case CONTENT_COMPRESSION_GZIP:
		    b = Lib.gunzip (b);
		    break;
		case CONTENT_COMPRESSION_ZLIB:
		    b = Lib.inflate (b);
		    break;
		default:
		    throw new RuntimeException ("invalid content compression type");
		}
	    } catch (Exception e) {
		e.printStackTrace ();
		return false;
	    }
	}

	int ascii = 0;
	int decodedLength = b.length;
	for (int i=0; i<decodedLength; i++) {
	    if (((b[i] >= 32) && (b[i] <= 126)) ||
		(b [i] == 10) ||        
		(b [i] == 13) ||        
		(b [i] == 9))           
		{
		    // 9 = TAB
		    // 10 = LF
		    // 13 = CR
		    // 32...126 = basic ASCII characters
		    ascii++;
		}
	}
	float factor = ((float) ascii) / ((float) decodedLength);
	if (factor > 0.95) {
	    return true;
	}
	return false;
    }

    /**
     * True only for non-empty content whose stored type is TEXT/HTML, ignoring case; the charset
     * parameter is kept separately and does not affect the comparison.
     */
    public boolean containsHtmlContent () {
	if (this.hasContent () == false) {
	    return false;
	}

	String headerContentType = this.getContentType ();
	if (headerContentType == null) {
	    return false;
	}
	if (headerContentType.equalsIgnoreCase (("TEXT/HTML")) == false) {
	    return false;
	}

	return true;
    }

    /**
     * Extracts the text between the first <TITLE> and the first </TITLE> within the first 3000
     * characters. This applies only to content with no type or a type starting with TEXT/HTML, and
     * only when isAsciiContent holds.
     */
    public String getHtmlTitle () {
	if (this.hasContent () == false) {
	    return null;
	}

	boolean decodeResponseContent = false;

	if (this.headerContentType == null) {
	    decodeResponseContent = true;
	} else if (this.headerContentType.startsWith ("TEXT/HTML") == true) {            
	    decodeResponseContent = true;
	}
	if (decodeResponseContent == false) {
	    return null;
	}

	if (isAsciiContent () == false) {
	    return null;
	}

	String s = getContentString ();

	// search only within the first 3000 chars
	if (s.length () > 3000) {
	    s = s.substring (0, 3000);
	}

	// The tags are searched in an uppercased copy so that any case matches; the positions are then
	// used on the original string so the title keeps its case.
	String upper = s.toUpperCase ();
	
	int i = upper.indexOf ("<TITLE>");
	if (i == -1) {
	    return null;
	}
	
	int j = upper.indexOf ("</TITLE>");
	if (j == -1) {
	    return null;
	}
	
	// j - i is the tag length plus the title length, so 7 or less means an empty title and more
	// than 256 means a title over 249 characters. For "<title>Hi</title>", i = 0 and j = 9, so the
	// title is Hi.
	if ((j - i <= "<TITLE>".length ()) ||
	    (j - i > 256)) {
	    // empty title or title too large
	    return null;
	}
	
	// get title from the untouched string
	String result = s.substring (i+7, j);

	// Control characters other than tab are removed before trimming.
	StringBuffer sb = new StringBuffer ();
	for (i=0; i<result.length (); i++) {
	    char ch = result.charAt (i);
	    if (ch == 9) {
		sb.append (ch);
	    } else if (ch >= ' ') {
		sb.append (ch);
	    }
	}
	return sb.toString ().trim ();
    }

    /**
     * Builds a one-line summary such as HTTP/1.1 200 "OK" TEXT/HTML;charset=UTF-8 1234/1234. The
     * final pair is the header Content-Length and the received byte count, shown as --- when the
     * header value is missing or when no content arrived.
     */
    public String getShortLog () {

	StringBuffer b = new StringBuffer (100);

	// server http protocol version
	if (headerHttpProtocolVersion == null) {
	    b.append ("[no server http protocol version] ");
	} else {
	    b.append (headerHttpProtocolVersion);
	    b.append (" ");
	}

	// server status code
	if (headerServerStatus <= 0) {
	    b.append ("[no server status code] ");
	} else {
	    b.append (headerServerStatus);
	    b.append (" ");
	}

	// server status text
	if (headerServerStatusText != null) {
	    b.append ('"');
	    b.append (headerServerStatusText);
	    b.append ('"');
	}

	// header content type
	if (headerContentType != null) {
	    b.append (" ");
	    b.append (headerContentType);
	    if (headerContentTypeParameter != null) {
		b.append (";");
		b.append (headerContentTypeParameter);
	    }
	} else {
	    b.append (" ---");
	}

	// header content length <space> actual content length
	if ((headerContentLength >= 0) || (getContentLength () > 0)) {
	    b.append (" ");
	    if (headerContentLength >= 0) {
		b.append (headerContentLength);
	    } else {
		b.append ("---");
	    }
	    b.append ("/");
	    if (getContentLength () > 0) {
		b.append (getContentLength ());
	    } else {
		b.append ("---");
	    }
	}
	return b.toString ();
    }
    
    public Vector getReceiveLog () {
	return receiveLog;
    }
    
    public long getHeaderReceiveTime () {
	return headerReceiveTime;
    }
    
    public long getHeaderReceiveSize () {
	return headerReceiveSize;
    }

    public long getContentWaitTime () {
	return contentWaitTime;
    }
    
    public long getContentReceiveTime () {
	return contentReceiveTime;
    }

    public Date getResponseEndDate () {
	return responseEndDate;
    }

    /**
     * Compares the first token of each line, split on spaces, colons and tabs, with fieldName,
     * ignoring case; the status line is included in the search.
     */
    boolean hasHeaderField (String fieldName) {
	for (int i=0; i<header.size (); i++) {
	    StringTokenizer st = new StringTokenizer ((String) header.elementAt (i), " :\t");
	    if (st.hasMoreTokens () == true) {
		String t = st.nextToken ();
		if (t.equalsIgnoreCase (fieldName)) {
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Like hasHeaderField(String), but also requires the second token to equal fieldValue ignoring
     * case, so only the first word of a value is compared.
     */
    boolean hasHeaderField (String fieldName, String fieldValue) {
	for (int i=0; i<header.size (); i++) {
	    StringTokenizer st = new StringTokenizer ((String) header.elementAt (i), " :\t");
	    if (st.hasMoreTokens () == true) {
		String t = st.nextToken ();
		if (t.equalsIgnoreCase (fieldName)) {
		    if (st.hasMoreTokens () == true) {
			t = st.nextToken ();
			if (t.equalsIgnoreCase (fieldValue)) {
			    return true;
			}
		    }
		}
	    }
	}
	return false;
    }

    /**
     * Removes only the first line whose first token matches, and reports whether one was found.
     */
    boolean stripHeaderField (String fieldName) {
	for (int i=0; i<header.size (); i++) {
	    StringTokenizer st = new StringTokenizer ((String) header.elementAt (i), " :\t");
	    if (st.hasMoreTokens () == true) {
		String t = st.nextToken ();
		if (t.equalsIgnoreCase (fieldName)) {
		    // found header field -> strip!
		    header.remove (i);
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Inserts "name: value" at index beforeHeaderField; when the header is empty, only index 0 is
     * accepted and other calls are ignored.
     */
    void addHeaderField (String fieldName, String fieldValue, int beforeHeaderField) {
	if ((header.size () == 0) && (beforeHeaderField > 0)) {
	    // received empty header
	    // cannot insert element at position > 0, when no header is defined
	    return;
	}
	header.insertElementAt (new String (fieldName+": "+fieldValue), beforeHeaderField);
    }

    void appendHeaderField (String fieldName, String fieldValue) {
	header.addElement (fieldName+": "+fieldValue);
    }

    /**
     * Rewrites the first matching line as its original name token, ": " and the new value; returns
     * false when no line matched, so the caller can append instead.
     */
    boolean replaceHeaderField (String fieldName, String newFieldValue) {
	for (int i=0; i<header.size (); i++) {
	    StringTokenizer st = new StringTokenizer ((String) header.elementAt (i), " :\t");
	    if (st.hasMoreTokens () == true) {
		String t = st.nextToken ();
		if (t.equalsIgnoreCase (fieldName)) {
		    // found header field -> replace!
		    header.setElementAt (new String (t+": "+newFieldValue), i);
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Writes the response to a client as HTTP/1.0. The status line is rebuilt, Keep-Alive and
     * Proxy-Connection are removed, and caching fields are removed when disableBrowserCache is
     * set. Connection: close is forced, chunked encoding is dropped because the content is stored
     * de-chunked, and Content-Length is added from the stored content if missing. The edits apply
     * to the header vector during the write, and the saved copy is put back after a successful
     * write.
     */
    void transmitResponse (BufferedOutputStream bufferedOutputStream)
        throws IOException
    {

	// work with a temporary header copy
	Vector oldHeader = new Vector ();
	for (int i=0; i<header.size (); i++) {
	    oldHeader.addElement (new String ((String) header.elementAt (i)));
	}
	
	try {

	    // replace header HTTP/<version> from server with "HTTP/1.0" client response
	    String responseHeader = "HTTP/1.0 "+getStatus ();
	    if (this.getStatusText () != null) {
		responseHeader = responseHeader + " "+this.getStatusText ();
	    }
	    // Replacing element 0 requires a non-empty header; Vector.set throws for an empty one.
	    header.set (0, responseHeader);
	    stripHeaderField ("Keep-Alive");
	    stripHeaderField ("Proxy-Connection");
        
	    if (disableBrowserCache == true) {
		if (replaceHeaderField ("Pragma", "no-cache") == false) {
		    appendHeaderField ("Pragma", "no-cache");
		}

		// remove all allowed unwanted caching header fields
		stripHeaderField ("Date");
		stripHeaderField ("Cache-Control");
		stripHeaderField ("Expires");
		stripHeaderField ("ETag");
		stripHeaderField ("Last-Modified");
	    }

	    // append HTTP 1.1 Connection: close to HTTP/1.0 response, to close socket immediately.
	    if (replaceHeaderField ("Connection", "close") == false) {
		appendHeaderField ("Connection", "close");
	    }

	    // remove Transfer-Encoding: chunked
	    String value = getHeaderField ("Transfer-Encoding");
	    if ((value != null) && (value.equalsIgnoreCase ("chunked"))) {
		stripHeaderField ("Transfer-Encoding");
	    }
	    // Content-Length is detected by the first token of each line, and an existing value is
	    // left as it is.
	    byte[] content = getContent ();
	    if (hasHeaderField ("Content-Length") == false) {
		if (content != null) {
		    appendHeaderField ("Content-Length", content.length+"");
		}
	    }
        
	    transmitLog.addElement (new String ("-- vv -- convert response start ["+ZoneTime.dateToShortString ()+"] -- vv --"));
        
	    // header
	    for (int i=0; i<header.size (); i++) {
		transmitLog.addElement (new String ("<<< header: "+((String) header.elementAt (i))));

		// Header lines are encoded as ISO-8859-1, one byte per character, each followed by CRLF,
		// and a final CRLF ends the header.
		byte[] headerBuffer = ((String) header.elementAt (i)).getBytes ("ISO-8859-1");
		bufferedOutputStream.write (headerBuffer, 0, headerBuffer.length);

		bufferedOutputStream.write (13);
		bufferedOutputStream.write (10);
	    }
	    // header end
	    bufferedOutputStream.write (13);
	    bufferedOutputStream.write (10);
        
	    // content
	    if (content != null) {
		// A SocketException while writing the content is swallowed, and the transmit log still
		// records the full length.
		try {
		    bufferedOutputStream.write (content, 0, content.length);
		} catch (SocketException e) {
		    // a reset connection while writing the content is ignored
		}
		transmitLog.addElement (new String ("<<< content: "+content.length+" byte(s) transmitted"));
	    }
        
	    transmitLog.addElement (new String ("-- ^^ -- convert response end ["+ZoneTime.dateToShortString ()+"] -- ^^ --"));
	} catch (IOException e) {
	    // flush before exception to socket ...
	    if (bufferedOutputStream != null) {
		// On an IOException the stream is flushed so that bytes already written reach the client
		// before the exception is rethrown.
		try { bufferedOutputStream.flush (); } catch (Exception e2) {}
	    }
	    throw e;
	}
	// flush after content written
	bufferedOutputStream.flush ();

	// restore header
	header = oldHeader;
    }

    public Vector getTransmitLog () {
	return transmitLog;
    }

    /**
     * Writes the header, the parsed fields, the joined content, the four size and timing values
     * and the end date through ObjectTransfer. readObject reads them back in exactly this order,
     * so both methods must change together. The logs and the compression type are not written.
     */
    public void writeObject (DataOutputStream dos)
        throws IOException
    {
	ObjectTransfer.writeObjectStringVector (dos, header);
	ObjectTransfer.writeObjectString (dos, headerHttpProtocolVersion);
	dos.writeInt (headerServerStatus);
	ObjectTransfer.writeObjectString (dos, headerServerStatusText);
	dos.writeInt (headerContentLength);
	ObjectTransfer.writeObjectString (dos, headerContentType);
	ObjectTransfer.writeObjectString (dos, headerContentTypeParameter);
	ObjectTransfer.writeObjectByteArray (dos, getContent ());
	dos.writeLong (headerReceiveTime);
	dos.writeLong (headerReceiveSize);
	dos.writeLong (contentWaitTime);      
	dos.writeLong (contentReceiveTime);
	ObjectTransfer.writeDate (dos, responseEndDate);
    }

    /**
     * Restores the fields written by writeObject, in the same order. A null content leaves the
     * current pieces in place, and the zero-timing rule raises headerReceiveTime to 1 as in the
     * constructors.
     */
    public void readObject (DataInputStream dis)
        throws IOException
    {
	header = ObjectTransfer.readObjectStringVector (dis);
	headerHttpProtocolVersion = ObjectTransfer.readObjectString (dis);
	headerServerStatus = dis.readInt ();
	headerServerStatusText = ObjectTransfer.readObjectString (dis);
	headerContentLength = dis.readInt ();
	headerContentType = ObjectTransfer.readObjectString (dis);
	headerContentTypeParameter = ObjectTransfer.readObjectString (dis);
	byte content[] = ObjectTransfer.readObjectByteArray (dis);
	if (content != null) {
	    setContent (content);
	}
	headerReceiveTime = dis.readLong ();
	headerReceiveSize = dis.readLong ();
	contentWaitTime = dis.readLong ();	
	contentReceiveTime = dis.readLong ();
	if ((headerReceiveTime == 0) && (contentWaitTime == 0) && (contentReceiveTime == 0)) {
	    headerReceiveTime = 1;
	}
	responseEndDate = ObjectTransfer.readDate (dis);
    }

    /**
     * Renders one read result for logging: [eof] for -1, the character itself for printable ASCII,
     * and otherwise the code in parentheses.
     */
    private String dumpIntAsChar (int c) {
	if (c == -1) {
	    return "[eof]";
	} else if ((c >= 32) && (c <= 126)) {
	    return (char) c + "";
	} else {
	    return "(" + c + ")";
	}
    }

}
