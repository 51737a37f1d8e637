/*
 * Runs one HTTP exchange at a time over a SimpleSocket that can be kept open and reused for later
 * requests. getInputStream sends the request through the HttpURLConnection. It then reads the
 * status line and headers into a byte buffer using parseStatusLine and parseHeaders, driven by
 * parseState. Next it sets contentLength, chunked and gzip, decides reuse in determinePersistence,
 * and returns a stream from the global connection manager built over the body bytes already
 * buffered. Later body bytes come through read(byte[],int,int), which counts them and calls
 * releaseConnection once the body ends. releaseConnection closes the socket when forceTimeout is
 * set, and reInit drains any leftover body and resets the parse state before the next request.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ProtocolException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * This Connection implementation is a persistent connection. Timeout time of persistent connections
 * depend on ConnectionManager configurations, unless the response gives a Keep-Alive timeout.
 *
 * @see Connection
 */
class PersistentConnection extends java.io.InputStream implements Connection {

	/**
	 * Seconds taken from a Keep-Alive "timeout" value in the response; -1 makes hasTimedOut fall
	 * back to the ConnectionManager's persistent-connection timeout.
	 */
	private int keepAliveTimeout = -1;
	/**
	 * Once true, hasTimedOut reports true at once and releaseConnection closes the socket; set by
	 * determinePersistence or when a body was left partly unread.
	 */
	private boolean forceTimeout = false;
	/**
	 * When false, releaseConnection forces a timeout so the socket is closed instead of kept.
	 */
	boolean reuseable = true;
	private InputStream socketInput;
	private OutputStream socketOutput;
	/**
	 * Cleared by disconnect; while false getInputStream skips the socket read, numread stays 0 and
	 * it returns null.
	 */
	private boolean open = true;
	/**
	 * Holds the status line, headers and the first body bytes; its size comes from
	 * getReadBufferSize, and useBuffer swaps it for decompressed content.
	 */
	private byte[] buffer = null;
	/**
	 * parsePos is the next byte to examine, bufferEnd is one past the last received byte, and
	 * lineStart is where the line being parsed begins.
	 */
	private int parsePos = 0, bufferEnd = 0, lineStart = 0, parseState = 0;
	//States: 0=parsing status line, 1=parsing headers, 2=headers done
	private boolean afterLine = false;
	private HttpURLConnection urlConnection;
	private CachedInputStream cachedStream;
	/**
	 * Set from Transfer-Encoding; selects the ChunkDecoderInputStream path in read and
	 * discardBody.
	 */
	private boolean chunked;
	/**
	 * Bounds within buffer of the chunked bytes that arrived together with the headers.
	 */
	private int chunkStart, chunkEnd;
	/**
	 * Guards the body-completeness checks and the active flag in releaseConnection and disconnect.
	 */
	private Object lock = new Object();
	/**
	 * Bytes up to a status line that failed to parse; when non-null, a later header failure
	 * switches to delivering the raw bytes as an HTML page.
	 */
	private byte[] badStatusLine = null;
	private byte[] badHeaderLine = null;
	/**
	 * True after a 100 status, so the header block that follows ends with a return to status-line
	 * parsing.
	 */
	private boolean expect100 = false;
	/**
	 * Parse position where the headers following a 100 status began.
	 */
	private int continueEnd = -1;
	int contentLength = -1;
	//Content-Length of the response body, -1 if unknown
	boolean active = true;
	/**
	 * Starts at the body bytes that arrived with the headers and is compared with contentLength to
	 * detect the end of the body.
	 */
	int bodyBytesRead = 0;
	//To count # of bytes actually read in the body of the response
	byte[] theBuffer = null;
	int lastData = 0;
	byte[] numberBuffer = new byte[10];
	/**
	 * Index in buffer of the first body byte, set when the blank line ending the headers is found.
	 */
	int bodyStartsAt;

	/**
	 * Refreshed on each use; hasTimedOut measures idle time from it.
	 */
	long lastTimestamp = System.currentTimeMillis();
	private ChunkDecoderInputStream chunkDecoder = null;
	/**
	 * Reused list holding the read buffer as the source handed to the chunk decoder.
	 */
	private Vector chunkBuffers = null;
	/**
	 * Count from the first chunk-decoder read; while non-zero, releaseConnection forces a timeout
	 * and discardBody drains the decoder. read sets it to 0 when the chunked body ends.
	 */
	private int chunkRead = 0;
	private boolean gzip = false;
	private GZIPInputStream gzipStream = null;

	/**
	 * Set in the constructor and in reInit; close does nothing when called from any other thread.
	 */
	Thread ownerThread = null; //To see whether someone else is trying to close this

	/**
	 * Recorded by close from the URL of the last request.
	 */
	String lasturl = null;

	private CacheManager cacheManager;
	private ConnectionManager connectionManager;
	private SimpleSocket socket;

	/**
	 * The socket may be null; awaitingSocketCreation then stays true until setSocket supplies one.
	 * The read buffer is created only if the memory manager allows its size, otherwise an
	 * ICEException is thrown.
	 */
	PersistentConnection(SimpleSocket socket, CacheManager cacheManager,
			ConnectionManager cm, MemoryManager mm) throws IOException {
		this.socket = socket;
		if (this.socket != null) {
			socketInput = this.socket.getInputStream();
			socketOutput = this.socket.getOutputStream();
		}
		this.cacheManager = cacheManager;
		this.connectionManager = cm;
		int bufferToCreate = connectionManager.getReadBufferSize();
		if (mm == null) {
			mm = MemoryManager.getInstance();
		}
		// Checking before allocating means no buffer is created when the manager refuses that many
		// bytes.
		if (mm.canAllocate(bufferToCreate)) {
			this.buffer = new byte[bufferToCreate];
		} else {
			throw new ICEException(2, 1, 2);
		}
		ownerThread = Thread.currentThread();

		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("new connection:\r\n" + this);
		}
	}


	/**
	 * Creates a PersistentConnection using the connection and memory managers of the given session.
	 */
	PersistentConnection(CacheManager cacheManager, SimpleSocket socket,
			HttpSession session) throws IOException {
			this(socket, cacheManager, session.connectionMgr, session.memoryManager);
	}

	/**
	 * Returns null while the connection is still waiting for a socket.
	 */
	public OutputStream getOutputStream() {
		return socketOutput;
	}

	/**
	 * Gets whether this Connection is awaiting socket creation.
	 * @return boolean
	 */
	public boolean awaitingSocketCreation() {
		return socket == null;
	}

	/**
	 * Set the socket to this Connection.
	 *
	 * @param socket SimpleSocket
	 * @exception IOException
	 */
	public void setSocket(SimpleSocket socket) throws IOException {
		// The socket must not be null, since its streams are fetched at once.
		this.socket = socket;
		socketInput = this.socket.getInputStream();
		socketOutput = this.socket.getOutputStream();

		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("connection set:\r\n" + this);
		}
	}

	/**
	 * Drains the previous body first, because discardBody relies on chunked, contentLength and
	 * bodyBytesRead from that response; chunked is reset only afterwards, and drain failures are
	 * only logged. contentLength and bodyBytesRead are set again by getInputStream once the next
	 * headers are parsed.
	 */
	void reInit() {
		try {
			discardBody();
		} catch (IOException e) {
			Debug.ex(e);
		}

		ownerThread = Thread.currentThread();
		lastTimestamp = System.currentTimeMillis();
		parseState = 0;
		parsePos = 0;
		lineStart = 0;
		bufferEnd = 0;
		keepAliveTimeout = -1;
		// Without this, getInputStream would return the previous response's stream instead of
		// sending a new request.
		cachedStream = null;
		active = true;
		open = true;
		chunked = false;
		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("connection re-inited:\r\n" + this);
		}
	}

	void clear() {
	}

	boolean hasTimedOut() {
		if (forceTimeout) {
			return true;
		}

		// The long millisecond difference is divided as an integer before conversion, so 2999 ms
		// counts as 2 seconds; with keepAliveTimeout 5 the result becomes true only after at least
		// 6000 ms.
		float delta = (System.currentTimeMillis() - lastTimestamp) / 1000;
		if (keepAliveTimeout != -1) {
			return (delta > keepAliveTimeout);
		} else {
			return (delta > connectionManager.getPersistentConnectionTimeout());
		}
	}

	/**
	 * Gets whether this PersistentConnection is active at the moment.
	 *
	 * @return boolean: true if this PersistentConnection is active, false otherwise.
	 */
	boolean isActive() {
		return active;
	}

	/**
	 * Releases this persistent connection. The underlying socket stays open unless the
	 * connection cannot be reused.
	 *
	 *  @exception IOException
	 */
	public void close() throws IOException {
		if (ownerThread != Thread.currentThread()) {
			return;
		}
		// urlConnection is set by getInputStream, so close is expected only after a request has
		// been made.
		lasturl = urlConnection.getURL().toString();
		releaseConnection();
	}

	/**
	 * Leftover bytes of an unfinished body would be read as the next response, so that case forces
	 * a timeout. For example, contentLength 1000 with bodyBytesRead 600 closes the socket. A
	 * contentLength of 0 or -1 skips the length check.
	 */
	private void releaseConnection() {
		synchronized (lock) {
			if (contentLength > 0) {
				if (bodyBytesRead < contentLength) {
					forceTimeout = true;
				}
			}
			if (chunked) {
				if (chunkRead != 0) {
					forceTimeout = true;
				}
			}

			if (!reuseable) {
				forceTimeout = true;
			}

			active = false;
		}
		// The socket is closed outside the lock, and close errors are ignored.
		if (forceTimeout) {
			try {
				socket.close();
			} catch (IOException e) {}
		}

		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("connection closed:\r\n" + this);
		}
	}

	/**
	 * Drains the body only if the connection is still active. Clearing open stops getInputStream
	 * from reading the socket afterwards.
	 */
	public void disconnect() throws IOException {
		synchronized (lock) {
			if (active) {
				discardBody();
				active = false;
			}
		}
		open = false;

		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("connection disconnected:\r\n" + this);
		}
	}

	//Reads and drops the rest of the current response body
	private void discardBody() throws ICEException, IOException {
		// For chunked bodies, reads the decoder in 2048-byte blocks until it returns nothing more.
		// Otherwise it counts on from bodyBytesRead and stops when the total equals contentLength
		// or the stream ends. For example, contentLength 500 with 200 already read stops after 300
		// more bytes; an unknown length (-1) reads to end of stream.
		int totalSkipped;
		int curSkipped = -1;
		if (chunked) {
			if (chunkRead != 0) {
				byte[] b = new byte[2048];
				curSkipped = chunkDecoder.read(b, 0, b.length);
				while (curSkipped > 0) {
					curSkipped = chunkDecoder.read(b, 0, b.length);
				}
			}
		} else {
			if (contentLength != -1 && bodyBytesRead == contentLength) {
				return;
			}
			byte[] b = new byte[connectionManager.getReadBufferSize()];
			totalSkipped = bodyBytesRead;
			while ( (curSkipped = socketInput.read(b, 0, b.length)) != -1) {
				totalSkipped += curSkipped;
				if (contentLength > 0) {
					if (totalSkipped == contentLength) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Always reports end of stream; body bytes are only delivered by the array form of read.
	 */
	public int read() {
		return -1;
	}

	/**
	 * Serves body bytes from the gzip stream, the chunk decoder, or the socket directly, adding
	 * each count to bodyBytesRead. For example, contentLength 1000 with 900 read and 100 more
	 * arriving reaches equality, so the cached stream is marked done and the connection released.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int numread = -1;

		if (gzip) {
			numread = gzipStream.read(b, off, len);
			if (numread != -1) {
				bodyBytesRead += numread;
				//There are cases in which we cannot rely on contentLength, such as chunked encoding with HTTP/1.0
				if (contentLength > 0) {
					if (bodyBytesRead == contentLength) {
						cachedStream.markDone();
						releaseConnection();
					}
				}
			} else {
				cachedStream.markDone();
				releaseConnection();
				return numread;
			}
		} else {
			// On the non-gzip path the idle timer is refreshed, and a body already read to
			// contentLength returns -1 without touching the socket.
			lastTimestamp = System.currentTimeMillis();
			if (contentLength == -1 || bodyBytesRead != contentLength) {
				if (!chunked) {
					numread = socketInput.read(b, off, len);
					if (numread != -1) {
						bodyBytesRead += numread;
						//There are cases in which we cannot rely on contentLength, such as chunked encoding with HTTP/1.0
						if (contentLength > 0) {
							if (bodyBytesRead == contentLength) {
								cachedStream.markDone();
								releaseConnection();
							}
						}
					} else {
						return numread;
					}
				} else {
					numread = chunkDecoder.read(b, off, len);
					if (numread > 0) {
						return numread;
					} else {
						// Zeroing chunkRead first keeps releaseConnection from treating a fully
						// decoded chunked body as unfinished.
						chunkRead = 0;
						cachedStream.markDone();
						releaseConnection();
						return -1;
					}
				}
			} else { //bodyBytesRead == contentLength
				return -1;
			}
		}
		return numread;
	}

	/**
	 * Returns the existing stream when this response was already set up, without sending again.
	 * Otherwise it sends the request, then loops reading the socket and parsing until parseState
	 * reaches 2 (headers done).
	 */
	public InputStream getInputStream(HttpURLConnection theUrlConnection) throws IOException {
		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("connection used:\r\n" + this);
		}

		lastTimestamp = System.currentTimeMillis();
		urlConnection = theUrlConnection;

		if (cachedStream != null) {
			return cachedStream;
		}

		urlConnection.prepareRequest();
		urlConnection.sendRequest();
		int numread = 0;
		int tries = 0;
		//Byte parsing loop
		while (true) {
			if (parseState == 2) {
				break;
			}
			// When parsing has reached the end of the buffer, the unfinished line at lineStart is
			// moved to the front to make room. For example, with length 8192 and lineStart 8000,
			// 192 bytes move to index 0 and parsePos and bufferEnd become 192.
			if (parsePos == buffer.length) {
				System.arraycopy(buffer, lineStart, buffer, 0, parsePos - lineStart);
				parsePos = buffer.length - lineStart;
				lineStart = 0;
				bufferEnd = parsePos;
			}
			try {
				if (open) {
					numread = socketInput.read(buffer, bufferEnd, buffer.length - bufferEnd);
					// End of stream while retry is allowed means the server closed the socket. A
					// new socket to the same address and port is opened, the request is resent,
					// and one more read is tried, counted in tries.
					if (numread == -1 && urlConnection.getRetry()) {
						tries++;
						socket = urlConnection.createSimpleSocket(socket.getInetAddress(), socket.getPort());
						socketInput = socket.getInputStream();
						socketOutput = socket.getOutputStream();
						urlConnection.prepareRequest();
						urlConnection.sendRequest();
						numread = socketInput.read(buffer, bufferEnd, buffer.length - bufferEnd);
					}
				}
			} catch (IOException ex) {
				// A read failure is handled the same as end of stream.
				numread = -1;
			}

			// Nothing received (end of stream, error, or the connection no longer open) returns
			// null to the caller.
			if (numread <= 0) {
				return null;
			} else {
				bufferEnd += numread;
			}

			while (parsePos < bufferEnd) {
				if (parseState == 2) {
					break;
				}

				else if (afterLine) {
					// Skips the carriage return and/or line feed ending the previous line.
					// afterLine is cleared only when bytes remain after them, so a line ending
					// split across reads is finished on the next pass.
					if (buffer[parsePos] == 0xd)
					 {
						parsePos++;
					}
					if (parsePos < bufferEnd && buffer[parsePos] == '\n') {
						parsePos++;
					}
					if (parsePos < bufferEnd) {
						afterLine = false;
					}
					continue;
				} else if (parseState == 0) {
					try {
						// Failures are already recorded by parseStatusLine, which also moves to
						// header parsing; an incomplete line leaves the state unchanged so more
						// bytes are read.
						parseStatusLine();
					} catch (ProtocolException e) {
					}
					continue;
				} else if (parseState == 1) {
					try {
						parseHeaders();
					} catch (ProtocolException e) {
						// Recovery after a bad status line: for each 'H' byte in the saved bytes,
						// parsePos is advanced by that index and the status line is parsed again.
						// Another 512 bytes are then read into badStatusLine, until end of stream
						// or a failed parse stops the loop.
						if (badStatusLine != null) {
							boolean newStatus = true;
							//See if there's a status line in there
							while (newStatus) {
								for (int i = 0; i < badStatusLine.length; i++) {
									if (badStatusLine[i] == 'H')	{
										parsePos += i;
										try {
											parseStatusLine();
										} catch (ProtocolException ex) {
											newStatus = false;
										}
									}
								}
								badStatusLine = new byte[512];
								numread = socketInput.read(badStatusLine, 0, 512);
								if (numread < 0) {
									newStatus = false;
								}
							}

							//Now make this an uncached HTML page with the received bytes
							HttpMessage message = urlConnection.getResponse();
							message.putHeader("Cache-Control", "no-cache");
							if (message.containsHeader("Content-Type")) {
								message.removeHeaders("Content-Type");
							}
							message.putHeader("Content-Type", "text/html");
							cachedStream = HttpURLConnection.getGlobalConnectionManager()
							.createInputStream(
									urlConnection,
									cacheManager,
									this, buffer, 0, bufferEnd);
							return cachedStream;
						}
					}
				}
			}
			// Once tries exceeds 3, whatever was received is delivered the same way as in the
			// bad-status recovery.
			if (tries > 3) {
				//Too many retries, so deliver what was received as an uncached HTML page
				HttpMessage message = urlConnection.getResponse();
				message.putHeader("Cache-Control", "no-cache");
				if (message.containsHeader("Content-Type")) {
					message.removeHeaders("Content-Type");
				}
				message.putHeader("Content-Type", "text/html");
				cachedStream = HttpURLConnection.getGlobalConnectionManager()
					.createInputStream(
							urlConnection,
							cacheManager,
							this, buffer, 0, bufferEnd);
				return cachedStream;
			}
		}

		/*
		* While it would be nice to have a consistent contentLength definition,
		* a chunked transfer encoding implies a return value of -1, while a
		* gzip content encoding implies a return value of the buffer length.
		*/
		contentLength = parseContentLength();
		// Body bytes that arrived with the headers; for example, headers ending at 300 with
		// bufferEnd 1200 count 900.
		bodyBytesRead = bufferEnd - bodyStartsAt;
		// Only a header value equal to "chunked" or "gzip", ignoring case, sets these flags.
		chunked = "chunked".equalsIgnoreCase(urlConnection.getHeaderField("Transfer-Encoding"));
		gzip = "gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"));

		// Runs only after contentLength, chunked and gzip are set, since determinePersistence
		// consults all three.
		determinePersistence(urlConnection.getResponse());

		//Non-chunked body
		if (!chunked) {
			// The whole gzip body is decompressed up front into a new buffer through useBuffer, so
			// later reads are served from memory. If the buffer already holds contentLength bytes,
			// only those are decompressed.
			if (gzip) {
				if (contentLength != -1 && bufferEnd - parsePos >= contentLength) {
					useBuffer(readDecompressed(new GZIPInputStream(
								 new ByteArrayInputStream(buffer, parsePos,
								  bufferEnd - parsePos))));
				} else {
					// Otherwise the missing contentLength - (bufferEnd - parsePos) bytes are read
					// from the socket, or the socket itself is used when the length is unknown,
					// and chained after the buffered part.
					InputStream tempis;
					if (contentLength != -1) {
						tempis = new java.io.ByteArrayInputStream(readFully(socketInput,
								contentLength - (bufferEnd - parsePos)));
					} else {
						tempis = socketInput;
					}
					if (bufferEnd > parsePos) {
						useBuffer(readDecompressed(new GZIPInputStream(
							 new SequenceInputStream(new ByteArrayInputStream(buffer, parsePos,
							  bufferEnd - parsePos), tempis))));
					} else {
						// With no body bytes buffered, up to two bytes are read into a small
						// array, and that array is chained ahead of the remaining stream.
						byte[] b = new byte[2];
						tempis.read(b, 0, b.length);
						useBuffer(readDecompressed(new GZIPInputStream(
							 new SequenceInputStream(new ByteArrayInputStream(b), tempis))));
					}
				}
				gzip = false;
			}
			// After useBuffer, parsePos is 0 and bufferEnd is the decompressed length, so this
			// stream covers the whole decompressed body.
			cachedStream = HttpURLConnection.getGlobalConnectionManager()
				.createInputStream(
					urlConnection, cacheManager,
					this, buffer, parsePos, bufferEnd - parsePos);

			// A body that is already complete, as after useBuffer, is marked done and released at
			// once.
			if (contentLength > 0) {
				if (bodyBytesRead == contentLength) {
					cachedStream.markDone();
					releaseConnection();
				}
			}
			return cachedStream;
		} else {
			//Chunked body, possibly gzip encoded
			chunkStart = parsePos;
			chunkEnd = bufferEnd;
			if (chunkBuffers == null) {
				chunkBuffers = new Vector(1);
			} else {
				chunkBuffers.removeAllElements();
			}
			chunkBuffers.addElement(buffer);
			chunkDecoder = new ChunkDecoderInputStream(chunkBuffers, chunkStart,
				  chunkEnd - chunkStart, socketInput);
			byte[] b = new byte[1000];
			// First decode of up to 1000 bytes; chunkRead holds the count or -1.
			chunkRead = chunkDecoder.read(b, 0, b.length);
			if (gzip) {
				// All decoded chunks are gathered into b, which starts at the larger of the read
				// buffer size and chunkRead and doubles when full, then is trimmed and
				// decompressed. For example, with size 4096 and 1000 bytes decoded first, b is
				// 4096 and grows to 8192 once filled.
				int read = connectionManager.getReadBufferSize();
				if (chunkRead != -1) {
					read = (chunkRead > read) ? chunkRead : read;
					byte[] b2 = new byte[read];
					//Move chunk contents (from start of 'b') to b2
					System.arraycopy(b, 0, b2, 0, chunkRead);
					b = b2;
				} else {
					b = new byte[read];
				}
				int offset = (chunkRead != -1) ? chunkRead : 0;
				int counter = 0;

				while ( (counter = chunkDecoder.read(b, offset, b.length - offset)) != -1) {
					if (counter > 0) {
						offset += counter;
						if (offset == b.length) {
							byte[] b2 = new byte[b.length * 2];
							System.arraycopy(b, 0, b2, 0, b.length);
							b = b2;
						}
					}
				}
				//Trim unused space from b
				if (offset < b.length) {
					byte[] b2 = new byte[offset];
					System.arraycopy(b, 0, b2, 0, offset);
					b = b2;
				}
				useBuffer(readDecompressed(new GZIPInputStream(
					 new ByteArrayInputStream(b))));

				// Clearing both flags makes read serve the decompressed buffer rather than the
				// decoder or gzip stream.
				gzip = false;
				chunked = false;
				cachedStream = HttpURLConnection.getGlobalConnectionManager()
					.createInputStream(urlConnection, cacheManager,
									   this, buffer, parsePos,
									   bufferEnd - parsePos);
				if (contentLength > 0) {
					if (bodyBytesRead == contentLength) {
						cachedStream.markDone();
						releaseConnection();
					}
				}
				return cachedStream;
			} else {
				// The stream starts with the first decoded bytes in b; the rest of the body
				// arrives through read from chunkDecoder.
				cachedStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(urlConnection, cacheManager, this, b, 0, chunkRead != -1 ? chunkRead : 0);
				return cachedStream;
			}
		}
	}

	/**
	 * A missing or non-numeric header makes parseInt throw and yields -1, and negative values also
	 * become -1; for example "abc" and "-5" give -1 and "120" gives 120.
	 */
	private int parseContentLength() {
		int length = -1;
		String contentlength = urlConnection.getHeaderField("Content-Length");
		try {
			length = Integer.parseInt(contentlength);
		} catch (Exception ex) {}
		if (length < 0) {
			length = -1;
		}
		return length;
	}

	/**
	 * Each check that rules out reuse sets forceTimeout and returns at once; reaching the end
	 * keeps the connection reusable. Checks run in order: an earlier forced timeout, "close"
	 * tokens, HTTP/1.0 without keep-alive, no length and no chunking, gzip, then the Keep-Alive
	 * timeout.
	 */
	private void determinePersistence(HttpResponse response) {
		if (forceTimeout) {

			if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
				Debug.trace("Persistency determination for:\r\n" +
							this + "\r\n" +
							"    Result : false\r\n" +
							"    Reason : force timeout received");
			}

			return;
		}

		// A "close" value anywhere wins over keep-alive; for example, the values ["keep-alive",
		// "close"] still force a timeout.
		int requestConnFound = 0;
		HttpMessage request = urlConnection.getRequest();
		String[] connections = request.getFieldValues("Connection");
		for (int i = 0; i < connections.length; i++) {
			if (requestConnFound == 0 && connections[i].equalsIgnoreCase("keep-alive")) {
				requestConnFound = 1;
			} else if (connections[i].equalsIgnoreCase("close")) {
				forceTimeout = true;

				if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
					Debug.trace("Persistency determination for:\r\n" +
								this + "\r\n" +
								"    Result : false\r\n" +
								"    Reason : " +
								"\"Connection: close\" in request");
				}

				return;
			}
		}

		int responseConnFound = 0;
		connections = response.getFieldValues("Connection");
		for (int i = 0; i < connections.length; i++) {
			if (responseConnFound == 0 && connections[i].equalsIgnoreCase("keep-alive")) {
				responseConnFound = 1;
			} else if (connections[i].equalsIgnoreCase("close")) {
				forceTimeout = true;

				if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
					Debug.trace("Persistency determination for:\r\n" +
								this + "\r\n" +
								"    Result : false\r\n" +
								"    Reason : " +
								"\"Connection: close\" in response");
				}

				return;
			}
		}

		// Through a proxy, Proxy-Connection headers are checked the same way and count as
		// keep-alive too.
		int requestProxyConnFound = 0;
		int responseProxyConnFound = 0;
		boolean usingproxy = urlConnection.usingProxy();
		if (usingproxy) {
			String[] proxyConnections = request.getFieldValues("Proxy-Connection");
			for (int i = 0; i < proxyConnections.length; i++) {
				if (requestProxyConnFound == 0 && proxyConnections[i].equalsIgnoreCase("keep-alive")) {
					requestProxyConnFound = 1;
				} else if (proxyConnections[i].equalsIgnoreCase("close")) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"\"Proxy-Connection: close\" in request");
					}

					return;
				}
			}
			proxyConnections = response.getFieldValues("Proxy-Connection");
			for (int i = 0; i < proxyConnections.length; i++) {
				if (responseProxyConnFound == 0 && proxyConnections[i].equalsIgnoreCase("keep-alive")) {
					responseProxyConnFound = 1;
				} else if (proxyConnections[i].equalsIgnoreCase("close")) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"\"Proxy-Connection: close\" in response");
					}

					return;
				}
			}
			// An HTTP/1.0 request needs keep-alive in both the request and the response; the
			// response version is checked only when the request is not HTTP/1.0.
			if (request.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {
				if (requestConnFound == 0 && requestProxyConnFound == 0) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"no \"Connection: keep-alive\" or " +
									"\"Proxy-Connection: keep-alive\" in request");
					}

					return;
				} else if (responseConnFound == 0 && responseProxyConnFound == 0) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"no \"Connection: keep-alive\" or " +
									"\"Proxy-Connection: keep-alive\" in response");
					}

					return;
				}
			}

			else if (response.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {
				if (responseConnFound == 0 && responseProxyConnFound == 0) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"no \"Connection: keep-alive\" or " +
									"\"Proxy-Connection: keep-alive\" in response");
					}

					return;
				}
			}
		} else {
			if (request.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {
				if (requestConnFound == 0) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"no \"Connection: keep-alive\" in request");
					}

					return;
				} else if (responseConnFound == 0) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"no \"Connection: keep-alive\" in response");
					}

					return;
				}
			}

			else if (response.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {
				if (responseConnFound == 0) {
					forceTimeout = true;

					if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
						Debug.trace("Persistency determination for:\r\n" +
									this + "\r\n" +
									"    Result : false\r\n" +
									"    Reason : " +
									"no \"Connection: keep-alive\" in response");
					}

					return;
				}
			}
		}
		// Without a length or chunking, the end of the body is marked only by the server closing
		// the socket, so the connection cannot be reused.
		if (contentLength == -1 && !chunked) {
			forceTimeout = true;

			if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
				Debug.trace("Persistency determination for:\r\n" +
							this + "\r\n" +
							"    Result : false\r\n" +
							"    Reason : " +
							"no Content-Length and no chunked transfer encoding");
			}

			return;
		}

		if (gzip) {
			forceTimeout = true;

			if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
				Debug.trace("Persistency determination for:\r\n" +
							this + "\r\n" +
							"    Result : false\r\n" +
							"    Reason : gzip content encoding");
			}

			return;
		}

		//Examine Keep-Alive header to see if an alternate timeout is specified.
		if (responseConnFound != 0 || usingproxy && responseProxyConnFound != 0) {
			String[] keepalive = response.getFieldValues("Keep-Alive");
			for (int i = 0; i < keepalive.length; i++) {
				// The position is moved one character past "timeout", then over the digits. For
				// example, "timeout=15, max=100" gives timeoutPos 8, endDigitPos 9 and
				// substring(8, 10) = "15", so keepAliveTimeout is 15.
				int timeoutPos = keepalive[i].indexOf("timeout");
				if (timeoutPos != -1) {
					timeoutPos += "timeout".length() + 1;
					//Check to make sure that this is legal
					if (Character.isDigit(keepalive[i].charAt(timeoutPos))) {
						int endDigitPos = timeoutPos;
						//Increment until there are no more characters for the Integer
						int numChars = keepalive[i].length();
						while (endDigitPos + 1 < numChars) {
							if (Character.isDigit(keepalive[i].charAt(endDigitPos + 1))) {
								endDigitPos++;
							} else {
								break;
							}
						}
						try {
							//Parse out integer, representing the keep-alive time in seconds.
							keepAliveTimeout = Integer.parseInt(keepalive[i].substring(timeoutPos, endDigitPos + 1));

							if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
								Debug.trace("Persistency determination for:\r\n" +
											this + "\r\n" +
											"    Result : true\r\n" +
											"    Reason : " +
											"timeout=" + keepAliveTimeout);
							}

							return;
						} catch (NumberFormatException e) {
							Debug.ex(e);
						}
						//---Keep the default configuration (ConnectionManager directives) if
						//the timeout cannot be parsed
					}
				} //---No usable keep-alive timeout in this value, the default configuration stays
			}
		}

		// Reached when the connection stays reusable, with any parsed timeout or the default.
		if (Defs.sysPropertyBoolean("ice.net.debug.connections", false)) {
			Debug.trace("Persistency determination for:\r\n" +
						this + "\r\n" +
						"    Result : true");
		}
	}

	/**
	 * Advances to the first carriage return or line feed; if none has arrived yet it returns with
	 * the state unchanged. Otherwise the text from lineStart is parsed, and a status of 100 sets
	 * expect100. On failure, bytes 0..parsePos are saved in badStatusLine, header parsing is still
	 * entered, and the exception is rethrown.
	 */
	private void parseStatusLine() throws ProtocolException {
		while (parsePos < bufferEnd &&
			   (buffer[parsePos] != (byte) '\n' &&
				buffer[parsePos] != (byte) 0xd)) {
			parsePos++;
		}

		if (parsePos < bufferEnd) {
				try {
					HttpResponse response = HttpParser.parseStatusLine(new String(buffer, lineStart, parsePos - lineStart));
					urlConnection.setResponse(response);
					expect100 = response.getStatusCode() == 100;
				} catch (ProtocolException ex) {
					badStatusLine = new byte[parsePos];
					System.arraycopy(buffer, 0, badStatusLine, 0, parsePos);
					lineStart = parsePos;
					afterLine = true;
					parseState = 1;
					throw ex;
				}

			// afterLine makes the caller skip the line terminator before headers are parsed.
			lineStart = parsePos;
			afterLine = true;
			parseState = 1;
		}
	}

	/**
	 * Parses one header line per call and reads more from the socket when the bytes run out. After
	 * a line feed, a space or tab continues a folded line. A carriage return or line feed marks
	 * the blank line that ends the headers. Any other byte starts the next header, so parsePos
	 * steps back onto the line feed.
	 */
	private void parseHeaders() throws ProtocolException {
		byte b;
		boolean afterLF = false;

		//Remember where the line after a 100 Continue status starts
		if (expect100) {
			continueEnd = parsePos;
		}
		while (parsePos < bufferEnd) {
			b = buffer[parsePos];
			if (afterLF) {
				if (b == (byte) ' ' || b == (byte) '\t') {
					afterLF = false;
				} else if (b == (byte) 0xd) {
					// A carriage return at the very end of the received bytes triggers one more
					// read so its line feed can be consumed.
					parsePos++;
					if (parsePos == bufferEnd) {
						try {
							int numread = socketInput.read(buffer, bufferEnd, buffer.length - bufferEnd);
							if (numread > 0) {
								bufferEnd += numread;
							}
						} catch (java.io.IOException ex) {}
					}
					if (parsePos < bufferEnd && buffer[parsePos] == '\n') {
						parsePos++;
					}
					parseState = 2;
					// Headers following a 100 status belong to that interim response, so parsing
					// returns to the status line of the real one.
					if (expect100) {
						parseState = 0;
						expect100 = false;
					}
					bodyStartsAt = parsePos;
					break;
				} else if (b == (byte) '\n') {
					parsePos++;
					parseState = 2;
					if (expect100) {
						parseState = 0;
						expect100 = false;
					}
					bodyStartsAt = parsePos;
					break;
				} else {
					--parsePos;
					break;
				}
			}
			if (b == (byte) '\n') {
				afterLF = true;
			}
			parsePos++;

			// When all received bytes are consumed, the partial line is compacted to the front if
			// the buffer is full, and more is read. A failed read leaves bufferEnd unchanged,
			// which ends the loop.
			if (parsePos == bufferEnd) {
				if (parsePos == buffer.length) {
					System.arraycopy(buffer, lineStart, buffer, 0, parsePos - lineStart);
					parsePos = buffer.length - lineStart;
					lineStart = 0;
					bufferEnd = parsePos;
				}
				int numread = -1;
				try {
					numread = socketInput.read(buffer,
						  bufferEnd, buffer.length - bufferEnd);
				} catch (java.io.IOException ex) {}
				if (numread > 0) {
					bufferEnd += numread;
				}
			}
		}
		if (expect100 && parsePos == continueEnd + 1) {
			//The 100 Continue response ended here, so advance past it and
			//parse the next status line
			parsePos++;
			parseState = 0;
			expect100 = false;
		}

		// The text from lineStart to parsePos goes to parseHeaderLine. A false result saves it in
		// badHeaderLine and throws, after lineStart has been moved so parsing can go on. afterLine
		// stays false after the blank line because its terminator is already consumed.
		if (parsePos <= bufferEnd) {
			if (!urlConnection.parseHeaderLine(
				 new String(buffer, lineStart, parsePos - lineStart))) {
				//Throw a ProtocolException
				badHeaderLine = new byte[parsePos - lineStart];
				System.arraycopy(buffer, lineStart, badHeaderLine, 0, parsePos - lineStart);
				lineStart = parsePos;
				if (parseState == 2) {
					afterLine = false;
				} else {
					afterLine = true;
				}
				throw new ProtocolException("Header line parse failed.");
			}
			lineStart = parsePos;
			if (parseState == 2) {
				afterLine = false;
			} else {
				afterLine = true;
			}
		}
	}

	/**
	 * Reads the gzip stream into an array that starts at the read buffer size and doubles when
	 * full. It stops at end of data, after two zero-length reads, or on an IOException, keeping
	 * what was read, then trims the array. For example, 10000 bytes with size 4096 grow it to
	 * 16384, which is trimmed to 10000.
	 */
	private byte[] readDecompressed(java.util.zip.GZIPInputStream input) {
		byte[] buffer;
		buffer = new byte[connectionManager.getReadBufferSize()];
		int numread = 0;
		int loopcount = 0;
		int totalread = 0;
		try {
			while ((numread = input.read(buffer, totalread, buffer.length - totalread)) != -1
				   && loopcount != 2) {
				if (numread == 0) {
					loopcount++;
				} else {
					totalread += numread;

					if (totalread == buffer.length) {
						byte[] buf2 = new byte[buffer.length * 2];
						System.arraycopy(buffer, 0, buf2, 0, buffer.length);
						buffer = buf2;
					}
				}
			}
		} catch (java.io.IOException ex) {}
		if (totalread < buffer.length) {
			byte[] b = new byte[totalread];
			System.arraycopy(buffer, 0, b, 0, totalread);
			buffer = b;
		}
		return buffer;
	}

	/**
	 * Marks the new content as fully read, so read returns -1 and releaseConnection sees a
	 * complete body.
	 */
	private void useBuffer(byte[] buf) {
		buffer = buf;
		contentLength = buffer.length;
		bodyBytesRead = buffer.length;
		parsePos = 0;
		bufferEnd = buf.length;
	}

	/**
	 * Reads up to len bytes into an array that starts at min(len, read buffer size) and doubles,
	 * capped at len. It stops at end of stream, after two zero-length reads, or on any Throwable,
	 * which is logged. A negative len gives an empty array; for example, len 10000 with size 4096
	 * grows 4096, 8192, 10000.
	 */
	private byte[] readFully(InputStream input, int len) {
		if (len < 0) {
			len = 0;
		}
		byte[] buf = new byte[Math.min(len, connectionManager.getReadBufferSize())];
		int numread = 0;
		int totalRead = 0;
		int loopCount = 0;
		while (numread >= 0 && totalRead < len && loopCount < 2) {
			if (buf.length - totalRead == 0) {
				// Computed in long so that doubling a large array cannot overflow int.
				int newLength = (int) Math.min((long) Math.max(buf.length, 1) * 2, (long) len);
				byte[] buf2 = new byte[newLength];
				System.arraycopy(buf, 0, buf2, 0, buf.length);
				buf = buf2;
			}
			try {
				numread = input.read(buf, totalRead, buf.length - totalRead);
			} catch (Throwable le) {
				Debug.trace("ice.net.PersistentConnection: " + le);
				numread = -1;
			}
			if (numread > 0) {
				totalRead += numread;
			} else if (numread == 0) {
				loopCount++;
			}
		}
		byte[] b = new byte[totalRead];
		System.arraycopy(buf, 0, b, 0, totalRead);
		return b;
	}

	/**
	 * Used by the debug traces; while no socket is set, the address shows null and the port -1.
	 */
	public String toString() {
		StringBuffer tmp = new StringBuffer();

		tmp.append(super.toString())
		   .append(" [\r\n")
		   .append("    IP-address      : ").append(socket != null ? socket.getInetAddress() : null).append("\r\n")
		   .append("    port            : ").append(socket != null ? socket.getPort() : -1).append("\r\n")
		   .append("    - opened        : ").append(open).append("\r\n")
		   .append("    - active        : ").append(active).append("\r\n")
		   .append("    - force timeout : ").append(forceTimeout).append("\r\n")
		   .append("]");

		return tmp.toString();
	}

}
