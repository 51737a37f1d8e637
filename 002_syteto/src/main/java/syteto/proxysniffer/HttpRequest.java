/*
 * Models one HTTP request seen by a proxy, so that it can be inspected, rewritten, forwarded and
 * stored. The package-private stream constructor parses the raw request line, header lines and a
 * Content-Length body, then resolves the target either from the absolute URL or from the SSL
 * server data. The other constructors build the same state from an imported item, a page scanner
 * element or another request. transmitRequest writes the request line, the remaining headers and
 * the body to an output stream, and it consumes the first header element while doing so.
 * writeObject and readObject exchange the fields in one fixed order.
 */
package syteto.proxysniffer;

import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.URLImportReaderURLItem;
import syteto.utils.ZoneTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

//--------------------------------------------------------------------------------------------

public class HttpRequest implements HttpRequestInterface
{

	/**
	 * Static, so it applies to every instance. When true, header lines keep their leading
	 * whitespace, and lines starting with a space are later merged into the previous line. When
	 * false, each line is trimmed and stands alone.
	 */
	static boolean RFC822_LONG_HEADER_FIELDS = false;

	/**
	 * Only the stream constructor sets this. The header parser needs the one-byte pushback to peek
	 * after a CR. closeReader releases it.
	 */
	private PushbackInputStream bin = null;

	/**
	 * When non-null, the request arrived through an SSL tunnel, and the target host and port come
	 * from here instead of from the request URL.
	 */
	private ProxySSLServerData sslServerData = null;

	private Vector receiveLog = new Vector();
	private Vector transmitLog = new Vector();

	/**
	 * Raw header lines. After stream parsing, element 0 is the request line. The add, strip and
	 * replace methods edit this vector in place, and transmitRequest removes element 0.
	 */
	private Vector header = new Vector();
	/**
	 * Request line rebuilt from method and URI, such as "GET /a HTTP/1.1". It is recomputed on
	 * each transmitRequest.
	 */
	private String convertedFirstHeaderLine = null;

	private boolean useSSL = false;

	private String httpMethod = null;
	/**
	 * The URL as written in the request line: an absolute URL in proxy mode, and a path inside an
	 * SSL tunnel.
	 */
	private String httpUrl = null;
	private String httpProtocolVersion = null;

	private String urlProtocol = null;
	private String urlHost = null;
	/**
	 * Stays -1 until the target is resolved; the stream constructor keeps -1 for protocols other
	 * than http and https that carry no explicit port.
	 */
	private int urlPort = -1;
	private String urlFile = null;

	/**
	 * Null means no body, and getContentLength then reports -1.
	 */
	private byte[] content = null;

	private Date requestStartDate = null;

	/**
	 * Timings in milliseconds. Several paths raise socketOpenTime to 1 when both times are zero.
	 */
	private long socketOpenTime = -1;
	private long requestTransmitTime = -1;
	private long requestTransmitSize = 0;

	private boolean disableBrowserCache = false;

	//--------------------------------------------------------------------------------------------

	public HttpRequest()
	{
	}

	//--------------------------------------------------------------------------------------------

	public HttpRequest( URLImportReaderURLItem userRequest )
	{
		// The local array shadows the field, so the field is reached through this.header.
		String[] header = userRequest.getRequestHeaderFields();
		for (int i=0; i<header.length; i++)
			this.header.addElement(header[i]);

		useSSL = userRequest.getProtocol().equalsIgnoreCase("https");
		httpMethod = userRequest.getHttpMethod();
		httpUrl = userRequest.getPath();
		// Unlike a stream-parsed version such as "HTTP/1.1", this holds only the number.
		httpProtocolVersion = "1.1";

		urlProtocol = userRequest.getProtocol();
		urlHost = userRequest.getHost();
		urlPort = userRequest.getPort();
		urlFile = userRequest.getPath();

		content = userRequest.getRequestContent();

		requestStartDate = new Date(userRequest.getTimeStamp());
		socketOpenTime = 0;
		requestTransmitTime = 0;
		// Starts at 2 for the blank line that ends the header, then adds each line's char count
		// plus 2 for its CRLF. Example: lines of 10 and 20 chars and a 5-byte body give 2+12+22+5
		// = 41.
		requestTransmitSize = 2;

		for (int i=0; i<header.length; i++)
			requestTransmitSize += header[i].length() + 2;

		if (content != null)
			requestTransmitSize += content.length;

		// Both times were just set to 0, so socketOpenTime always ends as 1 here. The same rule
		// appears in the scanner constructor, transmitRequest and readObject.
		if ((socketOpenTime == 0) && (requestTransmitTime == 0))
			socketOpenTime = 1;

		// Must run after httpMethod and urlFile are set, because convertFirstHeaderLine reads them
		// through the getters.
		convertedFirstHeaderLine = convertFirstHeaderLine(true);
	}

	//--------------------------------------------------------------------------------------------

	public HttpRequest( HtmlPageScannerElement pse ) throws IOException
	{
		String[] header = pse.getRequestHeader();
		// Starts at index 1, so element 0 of the scanner's header is not kept.
		for (int i=1; i<header.length; i++)
			this.header.addElement(header[i]);

		useSSL = pse.getProtocol().equalsIgnoreCase("https");
		httpMethod = "GET";
		httpUrl = pse.getFile();
		httpProtocolVersion = "1.1";

		// Lowercased here, while the imported-item constructor keeps the protocol as given.
		urlProtocol = pse.getProtocol().toLowerCase();
		urlHost = pse.getHost();
		urlPort = pse.getPort();
		urlFile = pse.getFile();

		content = null;

		requestStartDate = new Date(pse.getRequestStartTime());
		socketOpenTime = pse.getSocketOpenTime();
		// The scanner's -1 for an unknown time is mapped to 0 before the zero-time rule below.
		if (socketOpenTime == -1)
			socketOpenTime = 0;
		requestTransmitTime = pse.getRequestTransmitTime();
		if (requestTransmitTime == -1)
			requestTransmitTime = 0;
		requestTransmitSize = pse.getRequestTransmitSize();

		if ((socketOpenTime == 0) && (requestTransmitTime == 0))
			socketOpenTime = 1;

		convertedFirstHeaderLine = convertFirstHeaderLine(true);
	}

	//--------------------------------------------------------------------------------------------

	public HttpRequest( HttpRequest hr )
	{
		// Deep copy of logs, header, strings, body and date. bin, sslServerData and
		// disableBrowserCache are not copied and keep their defaults. The zero-time rule is not
		// reapplied.
		for (int i=0; i<hr.receiveLog.size(); i++)
			receiveLog.addElement(new String((String) hr.receiveLog.elementAt(i)));

		for (int i=0; i<hr.transmitLog.size(); i++)
			transmitLog.addElement(new String((String) hr.transmitLog.elementAt(i)));

		for (int i=0; i<hr.header.size(); i++)
			header.addElement(new String((String) hr.header.elementAt(i)));

		if (hr.convertedFirstHeaderLine != null)
			convertedFirstHeaderLine = new String(hr.convertedFirstHeaderLine);

		useSSL = hr.useSSL;

		if (hr.httpMethod != null)
			httpMethod = new String(hr.httpMethod);
		if (hr.httpUrl != null)
			httpUrl = new String(hr.httpUrl);
		if (hr.httpProtocolVersion != null)
			httpProtocolVersion = new String(hr.httpProtocolVersion);

		if (hr.urlProtocol != null)
			urlProtocol = new String(hr.urlProtocol);
		if (hr.urlHost != null)
			urlHost = new String(hr.urlHost);
		urlPort = hr.urlPort;
		if (hr.urlFile != null)
			urlFile = new String(hr.urlFile);

		if (hr.content != null)
		{
			content = new byte[hr.content.length];
			System.arraycopy(hr.content, 0, content, 0, hr.content.length);
		}

		if (hr.requestStartDate != null)
			requestStartDate = new Date(hr.requestStartDate.getTime());

		socketOpenTime = hr.socketOpenTime;

		requestTransmitTime = hr.requestTransmitTime;

		requestTransmitSize = hr.requestTransmitSize;
	}

	//--------------------------------------------------------------------------------------------

	HttpRequest( InputStream is, ProxySSLServerData ssd, Vector log ) throws Exception
	{
		// Exceptions are caught only so the receive log reaches the caller's log before being
		// rethrown. On success, the log is copied after the try.
		try
		{
			bin = new PushbackInputStream(new BufferedInputStream(is));
			sslServerData = ssd;

			receiveLog.addElement(new String("-- vv -- raw request start [" + ZoneTime.dateToShortString() + "] -- vv --"));

			requestStartDate = ZoneTime.currentDate();

			// ch always holds the next unprocessed byte. After the loop, -1 means the stream ended
			// during the header.
			int ch = bin.read();
			StringBuffer sb = new StringBuffer(128);
			boolean endOfHeader = false;
			// A line ends at CR or LF. An LF directly following a CR is consumed as part of the
			// same terminator; any other byte is pushed back. An empty line ends the header.
			while ((ch != -1) && (endOfHeader == false))
			{
				// Each byte is cast straight to a char, so header text is decoded one byte per
				// character.
				switch ((char) ch)
				{
					case '\n':
					case '\r':
					{
						String headerLine = sb.toString();
						if (!RFC822_LONG_HEADER_FIELDS)
							headerLine = headerLine.trim();
						if (headerLine.length() > 0)
						{
							receiveLog.addElement(new String(">>> header: " + headerLine));
							header.addElement(headerLine);
							sb = new StringBuffer(128);
						}
						// Trace of "Host: x\r\n\r\nB": the first CR stores the line, and the
						// following LF is consumed. ch then reads the second CR, whose empty line
						// consumes its LF and sets endOfHeader with ch left at LF, so the body
						// read starts at "B". For "\n\nB", the byte "B" is pushed back instead.
						int term = ch;
						ch = bin.read();
						// End of stream right after a terminator: the loop condition then exits
						// with ch at -1, so no body is read.
						if (ch == -1)
							continue;
						if ((term != '\r') || (ch != '\n'))
							bin.unread(ch);
						if (headerLine.length() == 0)
							endOfHeader = true;
						else
							ch = bin.read();
						break;
					}
					default:
					{
						sb.append((char) ch);
						ch = bin.read();
						break;
					}
				}
			}

			// Only lines beginning with a space count as continuations. "A: x" plus " y" becomes
			// "A: x y" after the final trim. Element 0 always stays its own item.
			if ((RFC822_LONG_HEADER_FIELDS) && (header.size() > 1))
			{
				Vector itemList = new Vector();
				itemList.addElement(header.elementAt(0));
				for (int i=1; i<header.size(); i++)
				{
					String line = (String) header.elementAt(i);
					if (!line.startsWith(" "))
						itemList.addElement(line);
					else
					{
						String lastLine = (String) itemList.lastElement();
						itemList.setElementAt(lastLine + line, itemList.size()-1);
					}
				}

				for (int i=0; i<itemList.size(); i++)
					itemList.setElementAt(((String) itemList.elementAt(i)).trim(), i);

				header = itemList;
			}

			if (header.size() > 0)
			{
				String line = (String) header.elementAt(0);
				StringTokenizer st = new StringTokenizer(line, " \t");
				if (st.hasMoreTokens())
				{
					httpMethod = st.nextToken().toUpperCase();
					if (st.hasMoreTokens())
						httpUrl = st.nextToken();
					if (st.hasMoreTokens())
						httpProtocolVersion = st.nextToken().toUpperCase();
				}
			}

			int contentLength = -1;
			String value = getHeaderField("content-length");
			if (value != null)
			{
				try
				{
					// A non-numeric value is ignored, so contentLength stays -1 and no body is
					// read.
					contentLength = Integer.valueOf(value).intValue();
				}
				catch (NumberFormatException nfe)
				{
				}
			}

			// Reads at most Content-Length bytes in chunks of up to 8192 and stops early at end of
			// stream, so the body may be shorter than declared. A value of 0 leaves content null.
			if ((ch != -1) && (contentLength > 0))
			{
				ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream(Math.min(contentLength, 8192));
				byte[] chunk = new byte[8192];
				int remaining = contentLength;
				while (remaining > 0)
				{
					int num = bin.read(chunk, 0, Math.min(chunk.length, remaining));
					if (num == -1)
						break;
					contentBuffer.write(chunk, 0, num);
					remaining -= num;
				}
				content = contentBuffer.toByteArray();
			}

			if (sslServerData == null)
			{
				// Without SSL data, the request line must carry an absolute URL. A bare path makes
				// the URL constructor throw, which takes the catch path below.
				URL url = new URL(httpUrl);

				urlProtocol = url.getProtocol().toLowerCase();
				urlHost = url.getHost();
				urlPort = url.getPort();
				if (urlPort <= 0)
				{
					if (urlProtocol.compareTo("http") == 0)
						urlPort = 80;
					if (urlProtocol.compareTo("https") == 0)
						urlPort = 443;
				}

				urlFile = url.getFile();
			}
			else
			{
				urlProtocol = "https";
				urlHost = sslServerData.getTargetServerName();
				urlPort = sslServerData.getTargetServerPort();
				urlFile = new String(httpUrl);
			}

			if (urlFile == null)
				urlFile = "/";
			if (urlFile.length() == 0)
				urlFile = "/";

			receiveLog.addElement(new String("-- ^^ -- raw request end [" + ZoneTime.dateToShortString() + "] -- ^^ --"));
		}
		catch (Exception e)
		{
			for (int i=0; i<receiveLog.size(); i++)
				log.addElement(receiveLog.elementAt(i));
			throw e;
		}

		for (int i=0; i<receiveLog.size(); i++)
			log.addElement(receiveLog.elementAt(i));
	}

	//--------------------------------------------------------------------------------------------

	public void setStartDate( long dateMillis )
	{
		requestStartDate = new Date(dateMillis);
	}

	//--------------------------------------------------------------------------------------------

	void setSSL( boolean flag )
	{
		useSSL = flag;
	}

	public boolean useSSL()
	{
		return useSSL;
	}

	//--------------------------------------------------------------------------------------------

	public String getHttpMethod()
	{
		return httpMethod;
	}

	//--------------------------------------------------------------------------------------------

	public String getUrl()
	{
		try
		{
			StringBuffer sb = new StringBuffer(80);
			sb.append(getProtocol());
			sb.append("://");
			sb.append(getHost());
			int port = getPort();
			if (!useSSL())
			{
				if (port != 80)
					sb.append(":" + port);
			}
			else
			{
				if (port != 443)
					sb.append(":" + port);
			}
			sb.append(getUri());
			return sb.toString();
	   }
	   catch (NullPointerException npe)
	   {
	   		// getProtocol throws NullPointerException when urlProtocol is null, and that becomes a
	   		// null result. A null host or URI does not throw and is appended as the text "null".
	   		return null;
	   }
    }

	//--------------------------------------------------------------------------------------------

    public String getProtocol()
    {
		return urlProtocol.toLowerCase();
    }

	//--------------------------------------------------------------------------------------------

	public String getHost()
	{
		return urlHost;
	}

	//--------------------------------------------------------------------------------------------

	public int getPort()
	{
		return urlPort;
	}

	//--------------------------------------------------------------------------------------------

	public String getHttpProtocolVersion()
	{
		return httpProtocolVersion;
	}

	//--------------------------------------------------------------------------------------------

	public Vector getHeader()
	{
		// Returns the live vector, so changes by a caller alter what transmitRequest sends.
		return header;
	}

	//--------------------------------------------------------------------------------------------

	public String[] getRequestHeader()
	{
		// Returns a snapshot array; later edits to the header do not affect it.
		String[] req = new String[header.size()];
		for (int i=0; i<header.size(); i++)
			req[i] = (String) header.elementAt(i);
		return req;
	}

	//--------------------------------------------------------------------------------------------

	public boolean hasHeaderFieldTextPattern( String pattern )
	{
		for (int i=0; i<header.size(); i++)
		{
			String line = (String) header.elementAt(i);
			// Case-sensitive substring match over whole lines, names and values alike.
			if (line.indexOf(pattern) >= 0)
				return true;
		}

		return false;
	}

	//--------------------------------------------------------------------------------------------

	String getConvertedFirstHeaderLine()
	{
		return convertedFirstHeaderLine;
	}

	//--------------------------------------------------------------------------------------------

	void setHeader( Vector header )
	{
		this.header = header;
	}

	//--------------------------------------------------------------------------------------------

	public String getHeaderField( String fieldName )
	{
		if (header == null)
			return null;

		for (int i=0; i<header.size(); i++)
		{
			String line = (String) header.elementAt(i);
			// The key is the text before the first colon. Lines with no colon, a leading colon or
			// nothing after the colon are skipped, so an empty value is reported as null.
			// "Content-Length: 42" yields "42" for "content-length".
			int pos = line.indexOf(":");
			if (pos <= 0)
				continue;
			if (pos+1 >= line.length())
				continue;
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos+1).trim();
			if (key.equalsIgnoreCase(fieldName))
				return value;
		}

		return null;
	}

	//--------------------------------------------------------------------------------------------

 	public String getUri()
    {
		return urlFile;
    }

	//--------------------------------------------------------------------------------------------

 	public String getPlainFile()
    {
		if (urlFile == null)
			return null;
		if (urlFile.length() == 0)
			return null;

		String f = new String(urlFile);
		// Cuts the query, then any ";" parameters: "/a/b;x=1?y=2" becomes "/a/b;x=1" and then
		// "/a/b". A URI starting with "?" returns null.
		int pos = f.indexOf("?");
		if (pos == 0)
			return null;
		if (pos > 0)
			f = f.substring(0, pos);
		pos = f.indexOf(";");
		if (pos > 0)
			f = f.substring(0, pos);
		return f;
    }

	//--------------------------------------------------------------------------------------------

	public int getContentLength()
	{
		// Measures the stored body, not the header value. It can be 0 when the stream ended right
		// after the header.
		if (content == null)
			return -1;
		return content.length;
	}

	//--------------------------------------------------------------------------------------------

	public byte[] getContent()
	{
		return content;
	}

    //--------------------------------------------------------------------------------------------
	// Tries to convert the bodytext into an ASCII string on best effort.
	// This function can also be used on binary content,
	// which will result in garbage.
	//
    public String getContentString()
    {
    	if (content == null)
    		return new String("");
    	// Uses the platform default charset.
    	return new String(content);
    }

    //--------------------------------------------------------------------------------------------
	// Returns null in error case.
	//
    public String getContentType()
    {
		String value = getHeaderField("Content-Type");
		if (value == null)
			return null;

		String s = value.trim();
		if (s.length() == 0)
			return null;

		// Keeps the text before the first ";", lowercased: "Text/XML; charset=UTF-8" gives
		// "text/xml".
		StringTokenizer st = new StringTokenizer(s, ";");
		if (!st.hasMoreTokens())
			return null;

		s = st.nextToken().trim();
		if (s.length() == 0)
			return null;

		return s.toLowerCase();
    }

    //--------------------------------------------------------------------------------------------
	// Returns null in error case.
	//
    public String getContentSubtype()
    {
		String value = getHeaderField("Content-Type");
		if (value == null)
			return null;

		String s = value.trim();
		if (s.length() == 0)
			return null;

		// Returns everything after the first ";", trimmed and not lowercased: "text/xml;
		// charset=UTF-8" gives "charset=UTF-8". Returns null when there is no ";".
		int pos = s.indexOf(";");
		if (pos == -1)
			return null;

		s = s.substring(pos+1).trim();
		if (s.length() == 0)
			return null;

		return s;
    }

    //--------------------------------------------------------------------------------------------
	// Returns true if the content type names xml, or if the first
	// non-empty line of ASCII content starts with an xml declaration.
	//
    public boolean isXmlRequest()
    {
    	if (content == null)
    		return false;
    	if (content.length == 0)
    		return false;

		boolean isXml = false;

		String contentType = getContentType();
		if (contentType != null)
	    {
	    	isXml = (contentType.toLowerCase().indexOf("xml") >= 0);
	    	if (!isXml)
	    	{
    			// A multipart type without "xml" returns false at once, without looking at the
    			// body.
    			if (contentType.toLowerCase().indexOf("multipart") >= 0)
    				return false;
	    	}
	    }

		if ((!isXml) && isAsciiContent())
		{
			Vector v = getContentStringVector();
			// Only the first non-blank line decides; later lines are never examined.
			for (int i=0; i<v.size(); i++)
			{
				String line = ((String) v.elementAt(i)).trim();
				if (line.length() == 0)
					continue;
				return line.toLowerCase().startsWith("<?xml");
			}
		}

		return isXml;
	}

	//--------------------------------------------------------------------------------------------

	public boolean isAsciiContent()
	{
		if (content == null)
			return false;
		if (content.length == 0)
			return false;

		int valid = 0;
		for (int i=0; i<content.length; i++)
		{
			// Java bytes are signed, so bytes of 128 and above are negative and never counted as
			// valid.
			if ( ( (content[i] >= 32) && (content[i] <= 126) )
				|| (content[i] == 10)
				|| (content[i] == 13)
				|| (content[i] == 9)
			)
				valid++;
		}

		float rate = (float) valid / (float) content.length;
		// Strictly above 95%: 95 valid bytes out of 100 gives false, while 96 gives true.
		return (rate > 0.95f);
	}

	//--------------------------------------------------------------------------------------------

    public Vector getContentStringVector()
    {
		Vector v = new Vector();

		String content = getContentString();
		// Both CR and LF are delimiters, so runs of terminators collapse and blank lines
		// disappear.
		StringTokenizer st = new StringTokenizer(content, "\r\n");
		while (st.hasMoreTokens())
			v.addElement(st.nextToken());

		return v;
    }

	//--------------------------------------------------------------------------------------------

	public Date getRequestStartDate()
	{
		return requestStartDate;
	}

	//--------------------------------------------------------------------------------------------

	void setSocketOpenTime( long ms )
	{
		socketOpenTime = ms;
	}

	//--------------------------------------------------------------------------------------------

	public long getSocketOpenTime()
	{
		return socketOpenTime;
	}

	//--------------------------------------------------------------------------------------------

	public long getRequestTransmitTime()
	{
		return requestTransmitTime;
	}

	//--------------------------------------------------------------------------------------------

	public long getRequestTransmitSize()
	{
		return requestTransmitSize;
	}

	//--------------------------------------------------------------------------------------------

    public String getShortLog()
    {
    	StringBuffer sb = new StringBuffer(100);
    	// Produces, for example, "GET /a HTTP/1.1 (h:80) ...". Null fields other than the version
    	// appear as "null".
    	sb.append(httpMethod);
    	sb.append(" ");
    	sb.append(urlFile);
    	sb.append(" ");
    	if (httpProtocolVersion != null)
    		sb.append(httpProtocolVersion);
    	sb.append(" (");
    	sb.append(urlHost);
    	sb.append(":");
    	sb.append(urlPort);
    	sb.append(") ...");
    	return sb.toString();
    }

	//--------------------------------------------------------------------------------------------

	public Vector getReceiveLog()
	{
		return receiveLog;
	}

	//--------------------------------------------------------------------------------------------

	void closeReader()
	{
		if (bin != null)
		{
			try
			{
				// Closing the pushback stream also closes the stream passed to the constructor.
				// Errors are ignored, and nulling bin makes a second call do nothing.
				bin.close();
			}
			catch (Exception e)
			{
			}
			bin = null;
		}
	}

	//--------------------------------------------------------------------------------------------

	boolean hasHeaderField( String fieldName )
	{
		for (int i=0; i<header.size(); i++)
		{
			// The name is the first token split on space, colon and tab, so "X-A : b" matches
			// "X-A". Unlike getHeaderField, the request line's method token can also match.
			StringTokenizer st = new StringTokenizer((String) header.elementAt(i), " :\t");
			if (!st.hasMoreTokens())
				continue;
			String token = st.nextToken();
			if (token.equalsIgnoreCase(fieldName))
				return true;
		}

		return false;
	}

	//--------------------------------------------------------------------------------------------

	void addHeaderField( String key, String value, int pos )
	{
		// Vector throws ArrayIndexOutOfBoundsException when pos exceeds the current size.
		header.insertElementAt(new String(key + ": " + value), pos);
	}

	//--------------------------------------------------------------------------------------------

	void stripHeaderField( int pos )
	{
		header.remove(pos);
	}

	//--------------------------------------------------------------------------------------------

	void stripHeaderField( String fieldName )
	{
		// Removes only the first matching line; duplicates remain.
		for (int i=0; i<header.size(); i++)
		{
			StringTokenizer st = new StringTokenizer((String) header.elementAt(i), " :\t");
			if (st.hasMoreTokens())
			{
				String key = st.nextToken();
				if (key.equalsIgnoreCase(fieldName))
				{
					header.remove(i);
					break;
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------

	void appendHeaderField( String key, String value )
	{
		// Appends without checking for an existing field of the same name.
		header.addElement(key + ": " + value);
	}

	//--------------------------------------------------------------------------------------------

	boolean replaceHeaderField( String fieldName, String value )
	{
		for (int i=0; i<header.size(); i++)
		{
			StringTokenizer st = new StringTokenizer((String) header.elementAt(i), " :\t");
			if (!st.hasMoreTokens())
				continue;
			String key = st.nextToken();
			if (!key.equalsIgnoreCase(fieldName))
				continue;
			// Only the first match is rewritten, using the key as spelled in the line. If nothing
			// matches, the method returns false and adds nothing.
			header.setElementAt(new String(key + ": " + value), i);
			return true;
		}

		return false; // Schlüssel nicht gefunden
	}

	//--------------------------------------------------------------------------------------------

	void transmitRequest( BufferedOutputStream bos, boolean useInitialFirstLine, boolean useHttp11 ) throws IOException
	{
		byte[] buffer = null;

		transmitLog.addElement(new String("-- vv -- convert request start [" + ZoneTime.dateToShortString() + "] -- vv --"));

		// The measured time covers header stripping, all writes and the flush.
		long startTransmitTime = System.currentTimeMillis();

		// remove conditional and date headers when the browser cache is disabled
		if (disableBrowserCache)
		{
			stripHeaderField("If-Modified-Since");
			stripHeaderField("If-Unmodified-Since");
			stripHeaderField("Date");
		}

		if (!useInitialFirstLine)
		{
			// Rebuilds the line from method and path, turning a proxy-form URL into origin form.
			// For example, GET with urlFile "/p?q=1" and HTTP/1.0 becomes "GET /p?q=1 HTTP/1.0".
			String firstHeaderLine = convertFirstHeaderLine(useHttp11);
			convertedFirstHeaderLine = firstHeaderLine;
			transmitLog.addElement(new String(">>> header: " + firstHeaderLine));
			// ISO-8859-1 writes one byte per char, mirroring the byte-to-char cast used when
			// reading.
			buffer = (firstHeaderLine + "\r\n").getBytes("ISO-8859-1");
			bos.write(buffer, 0, buffer.length);
			requestTransmitSize += buffer.length;
			// Element 0 must be the request line, because it is removed here. A second
			// transmitRequest would drop the next header line.
			stripHeaderField(0);
		}
		else
		{
			String firstHeaderLine = (String) header.elementAt(0);
			if (httpProtocolVersion != null)
			{
				if (!useHttp11)
				{
					int pos = firstHeaderLine.toLowerCase().lastIndexOf("http/");
					if (pos > 10)
						firstHeaderLine = firstHeaderLine.substring(0, pos).trim() + " HTTP/1.0";
				}
			}
			// Records the rebuilt form even though the original line is what gets sent.
			convertedFirstHeaderLine = convertFirstHeaderLine(useHttp11);
			transmitLog.addElement(new String(">>> header: " + firstHeaderLine));
			buffer = (firstHeaderLine + "\r\n").getBytes("ISO-8859-1");
			bos.write(buffer, 0, buffer.length);
			requestTransmitSize += buffer.length;
			stripHeaderField(0);
		}

		for (int i=0; i<header.size(); i++)
		{
			buffer = ((String) header.elementAt(i) + "\r\n").getBytes("ISO-8859-1");
			bos.write(buffer, 0, buffer.length);
			requestTransmitSize += buffer.length;
			transmitLog.addElement(new String(">>> header: " + (String) header.elementAt(i)));
		}
		// The empty line ending the header, written before any body.
		bos.write(13);
		bos.write(10);
		if (content != null)
		{
			bos.write(content, 0, content.length);
			requestTransmitSize += content.length;
			transmitLog.addElement(new String(">>> content: " + (new String(content))));
		}

		bos.flush();

		transmitLog.addElement(new String("-- ^^ -- convert request end [" + ZoneTime.dateToShortString() + "] -- ^^ --"));

		// requestTransmitSize was added to rather than reset, so repeated calls keep accumulating.
		requestTransmitTime = System.currentTimeMillis() - startTransmitTime;
		if ((requestTransmitTime == 0) && (socketOpenTime == 0))
			socketOpenTime = 1;
	}

	//--------------------------------------------------------------------------------------------

	private String convertFirstHeaderLine( boolean useHttp11 )
	{
		// Reads through the getters, so a null method or URI appears as "null".
		String firstHeaderLine = getHttpMethod() + " " + getUri();
		if (!useHttp11)
			firstHeaderLine += " HTTP/1.0";
		else
			firstHeaderLine += " HTTP/1.1";

		return firstHeaderLine;
	}

	//--------------------------------------------------------------------------------------------

	public Vector getTransmitLog()
	{
		return transmitLog;
	}

	//--------------------------------------------------------------------------------------------
	// Serialize / Deserialize
	//--------------------------------------------------------------------------------------------

    public void writeObject( DataOutputStream dos ) throws IOException
    {
		// readObject must read the fields in exactly this order. Logs, bin, sslServerData and
		// disableBrowserCache are not written.
		ObjectTransfer.writeObjectStringVector(dos, header);
		ObjectTransfer.writeObjectString(dos, convertedFirstHeaderLine);
		dos.writeBoolean(useSSL);
		ObjectTransfer.writeObjectString(dos, httpMethod);
		ObjectTransfer.writeObjectString(dos, httpUrl);
		ObjectTransfer.writeObjectString(dos, httpProtocolVersion);
		ObjectTransfer.writeObjectString(dos, urlProtocol);
		ObjectTransfer.writeObjectString(dos, urlHost);
		dos.writeInt(urlPort);
		ObjectTransfer.writeObjectString(dos, urlFile);
		ObjectTransfer.writeObjectByteArray(dos, content);
		// Es folgen Klassen aus dem Package java.util...
		ObjectTransfer.writeDate(dos, requestStartDate);
		dos.writeLong(socketOpenTime);
		dos.writeLong(requestTransmitTime);
		dos.writeLong(requestTransmitSize);
	}

	//--------------------------------------------------------------------------------------------

    public void readObject( DataInputStream dis ) throws IOException
    {
		// Replaces the header vector and leaves the logs untouched. The zero-time rule is applied
		// after reading.
		header = ObjectTransfer.readObjectStringVector(dis);
		convertedFirstHeaderLine = ObjectTransfer.readObjectString(dis);
		useSSL = dis.readBoolean();
		httpMethod = ObjectTransfer.readObjectString(dis);
		httpUrl = ObjectTransfer.readObjectString(dis);
		httpProtocolVersion = ObjectTransfer.readObjectString(dis);
		urlProtocol = ObjectTransfer.readObjectString(dis);
		urlHost = ObjectTransfer.readObjectString(dis);
		urlPort = dis.readInt();
		urlFile = ObjectTransfer.readObjectString(dis);
		content = ObjectTransfer.readObjectByteArray(dis);
		// Es folgen Klassen aus dem Package java.util...
		requestStartDate = ObjectTransfer.readDate(dis);
		socketOpenTime = dis.readLong();
		requestTransmitTime = dis.readLong();
		requestTransmitSize = dis.readLong();

		if ((socketOpenTime == 0) && (requestTransmitTime == 0))
			socketOpenTime = 1;
	}

	//--------------------------------------------------------------------------------------------

}

//--------------------------------------------------------------------------------------------
