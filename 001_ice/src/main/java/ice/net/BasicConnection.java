/*
 * Reads one HTTP response from a socket. getInputStream sends the request through the
 * HttpURLConnection, then parses the status line and the headers out of a shared read buffer,
 * using state as the parse position: 0 is the status line, 1 the headers and 2 the body. Once the
 * headers are done, it checks Content-Length, Transfer-Encoding and Content-Encoding. It then
 * passes the body bytes already buffered, together with this connection, to the global connection
 * manager to build a cached stream, which later getInputStream calls return without sending again.
 * Gzip bodies are read in full and decompressed into buffer through setBuffer first, and chunked
 * bodies are decoded by a ChunkDecoderInputStream that read also uses.
 */
package ice.net;

import ice.debug.Debug;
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
 * A persistent HTTP connection over a socket.
 * 
 */
class BasicConnection implements Connection
{
    private InputStream input;
    private OutputStream output;
    private boolean open;
    
    /**
     * Sized to the connection manager's read buffer size in the constructor; setBuffer later
     * replaces it with fully decoded content.
     */
    private byte[] buffer = null;
    
    /**
     * pos is the next unparsed byte and limit is the end of valid data; parsing keeps lineStart <=
     * pos <= limit <= buffer.length.
     */
    private int pos = 0;
    private int limit = 0;
    
    /**
     * Start of the line being parsed; bytes before it are dropped when the buffer is compacted.
     */
    private int lineStart = 0;
    private int state = 0;
    /**
     * Set after a line is consumed so that the next CR and/or LF are skipped before the next line
     * is parsed.
     */
    private boolean skipLineEnd = false;

    private ChunkDecoderInputStream chunkStream = null;
    private java.util.Vector chunks = null;
    private HttpURLConnection urlConnection;
    private CachedInputStream cachedStream;
    /**
     * When set, read goes through chunkStream instead of the socket.
     */
    private boolean chunked;
    private int chunkStart;
    private int chunkEnd;
    
    /**
     * Raw copies of lines that failed to parse; a non-null invalidStatusLine makes getInputStream
     * return the raw response as HTML.
     */
    private byte[] invalidStatusLine = null;
    private byte[] invalidHeader = null;
    /**
     * Set after a 100 status, so the blank line that follows leads back to status-line parsing
     * instead of the body.
     */
    private boolean expectStatusLine = false;
    /**
     * Zero means unknown; otherwise the header value, or the decoded length after setBuffer.
     */
    private int contentLength = 0;
    /**
     * Body bytes handed out so far; read disconnects once this reaches a positive contentLength.
     */
    private int bytesRead = 0;
    private int statusLineEnd = -1;
    /**
     * Result of the first chunk decoder read into tmpBuffer, -1 at end of stream.
     */
    private int firstRead = 0;
    private boolean gzip;
    
    private CacheManager cacheManager;
    private ConnectionManager connectionManager;
    private SimpleSocket socket;
    private HttpSession session;
    
    BasicConnection(SimpleSocket s, CacheManager cache, ConnectionManager connMgr, 
            MemoryManager memoryMgr) throws IOException
    {
        this.socket = s;

        input = socket.getInputStream();
        output = socket.getOutputStream();
        
        this.cacheManager = cache;
        this.connectionManager = connMgr;
        int size = this.connectionManager.getReadBufferSize();
        
        if (memoryMgr == null) {
            memoryMgr = MemoryManager.getInstance();
        }
        
        // The buffer is only allocated if the memory manager allows it; otherwise construction
        // fails with ICEException. A null memoryMgr falls back to the shared instance.
        if (memoryMgr.canAllocate(size)) {
            buffer = new byte[size];
        } else {
            throw new ICEException(2, 2, 2);
        }

        open = true;
    }

    /**
     * Creates a connection in the context of HTTP session. 
     */
    BasicConnection(CacheManager cache, SimpleSocket s, HttpSession session) throws IOException {
        // Uses the session's connection and memory managers; the session is stored only after the
        // socket streams and buffer exist.
        this(s, cache, session.connectionMgr, session.memoryManager);
        this.session = session;
    }

    /**
     * General connection methods
     */
    
    public OutputStream getOutputStream() {
        return output;
    }
    
    /** 
     * Closes the socket associated with this connection.
     */
    public void close() throws IOException {
        open = false;
        socket.close();
    }
    
    /** 
     * Closes the connection.
     */
    public void disconnect() throws IOException {
        socket.close();
        open = false;
    }
    
    
    /**
     * Without chunking, returns -1 and disconnects once the body is complete or the socket throws.
     * Example: contentLength 100 with 40 bytes buffered gives bytesRead 40; a read of 60 brings it
     * to 100, and the next call disconnects.
     */
    public int read(byte b[], int start, int length) throws IOException {
        int count = -1;
        if (!chunked) {
            try {
                if (session != null) {
                }
                if (bytesRead > 0 && bytesRead == contentLength) {
                    disconnect();
                } else {
                    count = input.read(b, start, length);
                    bytesRead += count;
                }
            } catch (Exception ex) {
                disconnect();
            }
            return count;
        } else {
            return chunkStream.read(b, start, length);
        }
    }
    
    
    public InputStream getInputStream(HttpURLConnection u) throws IOException {
        this.urlConnection = u;
        // The request is sent only once per connection; repeated calls reuse the stream.
        if (cachedStream != null) {
            return cachedStream;
        }
        
        urlConnection.prepareRequest();
        urlConnection.sendRequest();
        
        while (state != 2) {
            // The buffer is full, so the unfinished line is moved to the front. Example: length
            // 1024 with lineStart 1000 moves 24 bytes, leaving pos and limit at 24.
            if (pos == buffer.length) {
                //copy line to front of buffer, then try to fill buffer
                System.arraycopy(buffer, lineStart, buffer, 0, pos - lineStart);
                pos = buffer.length - lineStart;
                lineStart = 0;
                limit = pos;
            }
            int count = 0;
            try {
                // A closed connection leaves count at 0, which returns null below just like end of
                // stream.
                if (open) {
                    count = input.read(buffer, limit, buffer.length - limit);
                }
            } catch (IOException e) {
                count = -1;
            }

            if (count > 0) {
                limit += count;
                while (pos < limit && state != 2) {
                    // The flag is cleared only if a byte remains after the CR/LF, so a CR at the
                    // very end of the buffer still has its LF skipped after the next fill.
                    if (skipLineEnd) {
                        if ((buffer[pos] == '\r')) {
                            pos++;
                        }
                        if ((pos < limit) && (buffer[pos] == '\n')) {
                            pos++;
                        }
                        if (pos < limit) {
                            skipLineEnd = false;
                        }
                    } else if (state == 0) {
                        try {
                            readStatusLine();
                        } catch (ProtocolException e) {
                            // A bad status line has already moved state to 1, so parsing goes on
                            // with the header lines.
                            continue;
                        }
                    } else if (state == 1) {
                        //parse header line
                        try {
                            readHeaderLine();
                        } catch (ProtocolException e) {
                            //ignore header parsing exception
                            if (invalidStatusLine != null) {
                                //display invalid HTTP response
                                HttpMessage response = urlConnection.getResponse();
                                response.putHeader("Cache-Control", "no-cache");
                                if (response.containsHeader("Content-Type")) {
                                    response.removeHeaders("Content-Type");
                                }
                                response.putHeader("Content-Type", "text/html");
                                cachedStream = HttpURLConnection
                                .getGlobalConnectionManager()
                                .createInputStream(urlConnection,
                                        cacheManager, this, buffer, 0, limit);
                                return cachedStream;
                            }
                            //try next line
                            continue;
                        }
                    }
                }
            } else {
                // End of stream or a read error before the headers are complete gives no stream.
                return null;
            }
        }
                
        String contentLengthHeader = u.getHeaderField("Content-Length");
        if (contentLengthHeader != null) {
            
            if (session != null) {
            }
            
            // Negative or unparsable lengths are ignored, so contentLength keeps its previous
            // value.
            try {
                int parsedLength = Integer.parseInt(contentLengthHeader.trim());
                if (parsedLength >= 0) {
                    contentLength = parsedLength;
                }
            } catch (NumberFormatException e) {
                Debug.ex(e);
            }
        }
        
        String teHeader = u.getHeaderField("Transfer-Encoding");
        String ceHeader = u.getHeaderField("Content-Encoding");
        
        // Only exact, case-insensitive matches count; a header listing several codings enables
        // neither flag.
        chunked = "chunked".equalsIgnoreCase(teHeader);
        gzip = "gzip".equalsIgnoreCase(ceHeader);
        
        if (!chunked) {
            
            if (gzip) {
                // The whole compressed body is already buffered. Example: contentLength 500 with
                // 600 bytes after pos decompresses straight from buffer.
                if (contentLength != 0 && limit - pos >= contentLength) {
                    InputStream is = new ByteArrayInputStream(buffer, pos,
                            (limit - pos));
                    GZIPInputStream gis = new GZIPInputStream(is);
                    setBuffer(gunzip(gis));
                } else {
                    InputStream tmpInput;
                    
                    // With a known length, only the missing bytes are read, e.g. 300 more when 200
                    // of 500 are buffered; with an unknown length the socket is read until it
                    // ends.
                    if (contentLength != 0) {
                        tmpInput = new ByteArrayInputStream(
                                readFully(input, (contentLength - (limit - pos))));
                    } else {
                        tmpInput = input;
                    }
                    
                    if (limit > pos) {
                        InputStream is = new ByteArrayInputStream(buffer, pos,
                                (limit - pos));
                        InputStream sqis = new SequenceInputStream(is,
                                tmpInput);
                        GZIPInputStream gis = new GZIPInputStream(sqis);
                        setBuffer(gunzip(gis));
                    } else {
                        // Nothing is buffered, so the first two bytes are read explicitly and put
                        // in front of the rest of the stream.
                        int size = 2;
                        byte[] b = new byte[size];
                        tmpInput.read(b, 0, size);
                        InputStream is = new ByteArrayInputStream(b);
                        InputStream sqis = new SequenceInputStream(is,
                                tmpInput);
                        GZIPInputStream gis = new GZIPInputStream(sqis);
                        setBuffer(gunzip(gis));
                    }
                }
                // buffer now holds the plain body, and setBuffer has set contentLength to its
                // size.
                gzip = false;
            }
            
            // Counts the buffered body bytes so that read stops exactly at contentLength.
            bytesRead = limit - pos; 
            cachedStream = HttpURLConnection.getGlobalConnectionManager()
                    .createInputStream(urlConnection, cacheManager, this,
                            buffer, pos, limit - pos);
        } else {
            // The bytes left after the headers are given to the decoder first, followed by the
            // socket.
            chunkStart = pos;
            chunkEnd = limit;
            
            if (chunks == null) {
                chunks = new Vector(1);
            } else {
                chunks.removeAllElements();
            }
            
            chunks.addElement(buffer);

            chunkStream = new ChunkDecoderInputStream(chunks, chunkStart,
                    chunkEnd - chunkStart, input);

            byte[] tmpBuffer = new byte[1000];
            firstRead = chunkStream.read(tmpBuffer, 0, tmpBuffer.length);
            
            if (gzip) {
                int bufferSize = connectionManager.getReadBufferSize();
                
                byte[] input;
                if (firstRead != -1) {
                    // The accumulation array starts at least as large as the first decoded block.
                    int tmp = firstRead > bufferSize ? firstRead : bufferSize;
                    input = new byte[tmp];
                    System.arraycopy(tmpBuffer, 0, input, 0, firstRead);
                } else {
                    input = new byte[bufferSize];
                }

                int len = input.length;
                
                int start;
                if (firstRead != -1) {
                    start = firstRead;
                } else {
                    start = 0;
                }
                
                int count = 0;
                
                // Reads every decoded byte, doubling the array when it is full, e.g. 4096 to 8192.
                while ((count = chunkStream.read(input, 
                        start, len - start)) != -1) {
                    if (count > 0) {
                        start += count;
                        if (start == len) {
                            byte[] tmp = input;
                            len = len * 2;
                            input = new byte[len];
                            System.arraycopy(tmp, 0, input, 0, tmp.length);
                            tmp = null;
                        }
                    }
                }
                
                // Trimmed to the decoded length so that no trailing zeros reach the decompressor.
                if (start < input.length) {
                    byte[] output = new byte[start];
                    System.arraycopy(input, 0, output, 0, start);
                    InputStream bis = new ByteArrayInputStream(output);
                    GZIPInputStream gis = new GZIPInputStream(bis);
                    setBuffer(gunzip(gis));
                    gis = null;
                    bis = null;
                    input = null;
                } else {
                    InputStream bis = new ByteArrayInputStream(input);
                    GZIPInputStream gis = new GZIPInputStream(bis);
                    setBuffer(gunzip(gis));
                    gis = null;
                    bis = null;
                    input = null;
                }

                gzip = false;
                // The decompressed body now sits in buffer, so the chunked read path is turned
                // off.
                chunked = false;

                cachedStream = HttpURLConnection.getGlobalConnectionManager()
                        .createInputStream(urlConnection, cacheManager, this,
                                buffer, pos, limit - pos);

                return cachedStream;
            } 
            
            // Only the first decoded block is handed over; further data comes from read, which
            // uses the chunk decoder while chunked is set.
            cachedStream = HttpURLConnection.getGlobalConnectionManager()
                    .createInputStream(urlConnection, cacheManager, this,
                            tmpBuffer, 0, (firstRead != -1) ? firstRead : 0);
        }
        
        return cachedStream;
    }
    
    
    public boolean awaitingSocketCreation() {
        return false;
    }
    
    public void setSocket(SimpleSocket socket) throws IOException {
    }
    
    
    
    /**
     * Incoming processing methods
     */
    

    /**
     * Reads up to the end of the status line and sets the parsed response.
     */
    private void readStatusLine() throws ProtocolException {

        // Scans to the first CR or LF; with neither in the buffer, it returns with state unchanged
        // and the caller reads more.
        while ((pos < limit)
                && ((buffer[pos] != '\n') && (buffer[pos] != '\r'))) {
            pos++;
        }
        if (pos < limit) {
            try {
                HttpResponse r = HttpParser.parseStatusLine(new String(buffer,
                        lineStart, pos - lineStart));
                urlConnection.setResponse(r);
                // A 100 (Continue) status means another status line follows its header block.
                expectStatusLine = (r.getStatusCode() == 100);
            } catch (ProtocolException e) {
                // Copies the buffer from offset 0 up to the line end, moves to header parsing and
                // rethrows so that the caller skips the line.
                invalidStatusLine = new byte[pos];
                System.arraycopy(buffer, 0, invalidStatusLine, 0, pos);
                lineStart = pos;
                skipLineEnd = true;
                state = 1;
                throw e;
            }
            lineStart = pos;
            skipLineEnd = true;
            state = 1;
        }
        
    }
    
    /**
     * Reads one header line, including continuation lines, and passes it
     * to the URL connection; detects the blank line ending the headers.
     */
    private void readHeaderLine() throws ProtocolException {
        boolean contLine = false;
        // Records where this line starts so that a blank line directly after a 100 status can be
        // detected below.
        if (expectStatusLine) {
            statusLineEnd = pos;
        }
        while (pos < limit) {
            byte ch = buffer[pos];
            // After an LF, a space or tab continues the header; CR or LF starts a blank line that
            // ends the headers; anything else backs up to the LF and ends this header.
            if (contLine) {
                if ((ch != ' ') && (ch != '\t')) {
                    if (ch == '\r') {
                        pos++;
                        // A CR at the end of the buffer needs one more read so its LF can be
                        // consumed.
                        if (pos == limit) {
                            try {
                                int count = input.read(buffer, limit, buffer.length - limit);
                                if (count > 0) {
                                    limit += count;
                                }
                            } catch (IOException e) {
                            }
                        }
                        if ((pos < limit) && (buffer[pos] == '\n')) {
                            pos++;
                        }
                        state = 2;
                        if (expectStatusLine) {
                            // A blank line after a 100 block leads back to reading a status line
                            // instead of the body.
                            state = 0;
                            expectStatusLine = false;
                        }
                        break;
                    } else if (ch == '\n') {
                        pos++;
                        state = 2;
                        if (expectStatusLine) {
                            state = 0;
                            expectStatusLine = false;
                        }
                        break;
                    } else {
                        pos--;
                        break;
                    }
                } else {
                    contLine = false;
                }
            }
            if (ch == '\n') {
                contLine = true;
            }
            pos++;
            // The line runs past the buffer end, so it is compacted and refilled; if the read
            // fails or the stream ends, limit stays where it is and the loop exits.
            if (pos == limit) {
                if (pos == buffer.length) {
                    // copy line to front of buffer, then try to fill buffer
                    System.arraycopy(buffer, lineStart, buffer, 0, pos
                            - lineStart);
                    pos = buffer.length - lineStart;
                    lineStart = 0;
                    limit = pos;
                }
                int count = -1;
                try {
                    count = input.read(buffer, limit, buffer.length - limit);
                } catch (IOException e) {
                }
                if (count > 0) {
                    limit += count;
                }
            }
        }
        
        // Example: after "100 Continue", the line starting at statusLineEnd holds CR LF followed
        // by the next status line; the scan backs up to statusLineEnd+1, and pos steps past the LF
        // so parsing returns to state 0.
        if (expectStatusLine && (pos == statusLineEnd + 1)) {
            pos++;
            state = 0;
            expectStatusLine = false;
        }
        if (pos <= limit) {
            // A rejected line is kept, skipped and reported through ProtocolException; the caller
            // then tries the next line.
            if (!urlConnection.parseHeaderLine(new String(buffer, lineStart,
                    pos - lineStart))) {
                invalidHeader = new byte[pos - lineStart];
                System.arraycopy(buffer, lineStart, invalidHeader, 0, pos - lineStart);
                lineStart = pos;
                // At the end of the headers the line ends were already consumed, so there is
                // nothing to skip.
                if (state == 2) {
                    skipLineEnd = false;
                } else {
                    skipLineEnd = true;
                }
                throw new ProtocolException("Header line parse failed.");
            }
            lineStart = pos;
            if (state == 2) {
                skipLineEnd = false;
            } else {
                skipLineEnd = true;
            }
        }
    }

    /**
     * Decompresses the whole stream into a byte array.
     */
    private byte[] gunzip(GZIPInputStream gis) {
        // Output starts at the read buffer size and doubles when full. Decompression ends at end
        // of stream, on an IOException, or once two zero-length reads have occurred; the result is
        // trimmed to the bytes read.
        int length = connectionManager.getReadBufferSize();
        
        byte[] output = new byte[length];
        
        int n = 0;
        int index = 0;
        int i = 0;

        try {
            while ((n = gis.read(output, index, output.length - index)) != -1) {
                if (i == 2) {
                    break;
                }
                if (n == 0) {
                    i++;
                } else {
                    index += n;
                    if (index == output.length) {
                        byte[] tmp = output;
                        length = length * 2;
                        output = new byte[length];
                        System.arraycopy(tmp, 0, output, 0, tmp.length);
                        tmp = null;
                    }
                }
            }
        } catch (IOException e) {
            
        }
        if (index < output.length) {
            byte[] buffer = new byte[index];
            System.arraycopy(output, 0, buffer, 0, index);
            output = buffer;
        }
        
        return output;
    }
    
    /**
     * Replaces the read buffer with the given fully read content.
     */
    private void setBuffer(byte[] b) {
        // The whole array becomes the body: pos 0, limit and contentLength equal to its length.
        buffer = b;
        contentLength = buffer.length;
        pos = 0;
        limit = buffer.length;        
    }
    
    /**
     * Reads up to the given number of bytes from the stream.
     */
    private byte[] readFully(InputStream is, int length) {
        int n = 0;
        int index = 0;
        // Starts at min(length, buffer size) and grows by doubling, capped at length. Example:
        // length 10000 with a 4096 buffer grows 4096, 8192, 10000. A length of zero or less
        // returns an empty array.
        int initial = Math.min(length,
                Math.max(1, connectionManager.getReadBufferSize()));
        byte[] output = new byte[Math.max(0, initial)];
        int i = 0;
        // Stops at length bytes, at end of stream or error, or after two zero-length reads; the
        // result is trimmed to what was read.
        while (n >= 0 && index < length && i < 2) {

            if (index == output.length) {
                byte[] tmp = output;
                output = new byte[(int) Math.min((long) length,
                        (long) tmp.length * 2)];
                System.arraycopy(tmp, 0, output, 0, tmp.length);
                tmp = null;
            }

            try {
                n = is.read(output, index, output.length - index);
            } catch (Throwable t) {
                Debug.trace("ice.net.PersistentConnection: " + t);
                n = -1;
            }
            if (n > 0) {
                index += n;
            } else if (n == 0) {
                i++;
            }
        }
        if (index < output.length) {
            byte[] tmp = output;
            output = new byte[index];
            System.arraycopy(tmp, 0, output, 0, index);
            tmp = null;
        }

        return output;
    }
    
    
}
