package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 *	An unchunking input stream filter.
 *
 *	This is a package-private class.
 */
class ChunkDecoderInputStream {
    private boolean chunkComplete			= false;
    private boolean endOfStream			= false;

    private byte [] buffer 				= null;
    private InputStream in				= null;
    private int readPos 				= -1;
    private int writePos				= -1;
    private boolean needsCompact;
    private Object lock	 				= new Object();
    private byte [] pending 			= null;
    private int pendingRemaining		= -1;
    private int pendingOffset			= -1;
    private boolean dumpChunked			= Defs.sysPropertyBoolean(
                                              "ice.net.debug.dumpchunked",						 false
                                          );
    int lastReadChunkNumber = -1;
    FileOutputStream fos = null; 
/**
 *	Constructor
 *
 *	@param	initChunkChain		Vector	Chain of byte array buffers
 *	@param	offset			 	Int 	Start of the buffered data
 *	@param	buflen			 	Int 	Length of the buffered data
 *	@param	in				 	InputStream	The underlying stream
 */
    public ChunkDecoderInputStream (
        Vector initChunkChain,
        int offset,
        int buflen,
        InputStream in
    ) {
        this.buffer 	= (byte []) initChunkChain.elementAt(0);
        this.readPos 	= offset;
        this.writePos 	= readPos + buflen;
        this.in 		= in;
        if (dumpChunked) {
            try {
                System.out.println("Trying to log to " + new String(this.toString()));
                fos = new java.io.FileOutputStream(new String(this.toString()));
                if (buflen != 0)
                    fos.write(buffer, offset, buflen);
            } catch (Throwable thr) {
                System.out.println("Error during logging: " + thr);
                fos = null;
            }
        }
    }

/**
 *	This method is not implemented (always returns -1)
 */
    public int read() {
        System.out.println("CDIP: AIEE!");
        return -1;
    }

/**
 *	Reads from the stream.
 *<p>
 *	Follows the InputStream spec for the read(byte [], int, int)
 *	method except there is no 0 length read test.
 *
 *	@param	buffer		Byte []
 *	@param	start		Int
 *	@param	lengthLimit	Int
 *	@return				Int	The number of bytes read or -1 if no more data is
 *						available
 *	@exception			java.io.IOException	If the underlying stream fails
 */
    public int read (byte [] buffer, int start, int lengthLimit)
                     throws IOException {
        int val = -1;
        if (pending != null) {
            if (pendingRemaining <= lengthLimit) {
                System.arraycopy(
                    pending,
                    pendingOffset,
                    buffer,
                    start,
                    pendingRemaining);
                val = pendingRemaining;
                pending = null;
                pendingOffset = -1;
                pendingRemaining = -1;
                return val;
            } else {
                System.arraycopy(
                    pending,
                    pendingOffset,
                    buffer,
                    start,
                    lengthLimit);
                val = lengthLimit;
                pendingOffset += val;
                pendingRemaining -= val;
                return val;
            }
        }
        byte [] obj = readChunk();
        if (obj == null)
            return -1;
        lastReadChunkNumber = obj.length;
        if (obj.length <= lengthLimit) {
            System.arraycopy(obj, 0, buffer, start, obj.length);
            return obj.length;
        } else {
            System.arraycopy(obj, 0, buffer, start, lengthLimit);
            pending = obj;
            pendingOffset = lengthLimit;
            pendingRemaining = obj.length - lengthLimit;
            return lengthLimit;
        }
    }

/**
 *	Returns the next chunk in the stream.
 *<br>
 *	Chunks are trailer-terminated and in the following format:
 *
 *	<pre>
 *		*HEXDIG chunk-extension CRLF
 *
 *		While (*HEXDIG!=0) user-defined-bytes
 *		(user normally writes these bytes to an object and repeats the
 *		above cycle)
 *
 *		chunk-extension=*(";" chunk-ext-name "=" chunk-ext-val)
 *
 *		last-chunk-entry = 0<DIGIT> [trailer]
 *	</pre>
 *
 *	The trailer is optional and Is in the format:
 *
 *		entity-header CRLF
 *		entity-header
 *
 *	Trailer fields start on a new line (CRLF) and are HTTP header-style.
 *
 *	@return			byte [] One chunk
 *	@exception		java.io.IOException
 */



    private byte [] readChunk() throws IOException {
        //	Check for exhausted input stream
        if (endOfStream) {
            return null;
        }
        //	Reset parse state
        needsCompact = false;
        chunkComplete  = false;
        byte [] buf = null;
        int [] indices = new int[2];
        while (!(chunkComplete || needsCompact)) {
            //	Parse header
            int val = parseChunkHeader(readPos, writePos, indices);
            //	Check for eof
            if (endOfStream) return null;
            {
                if ((val > 0) || ((val == 0) && chunkComplete)) {
                    buf = new byte[ indices[1] - indices[0] ];

                    System.arraycopy(
                        buffer,
                        indices[0],
                        buf,
                        0,
                        indices[1] - indices[0]);
                    readPos = indices[1];

                    int tempval = 0;
                    if (writePos - readPos < 100) {
                        tempval = fill(16000, false);
                        if (tempval <= 0) {
                        }
                    }
                    //	Compensate for CRLF
                    readPos += 2;
                    break;

                } else if (val == 0) {
                    //	unknown size of chunk; fill in
                    if (needsCompact || chunkComplete) {
                        break;
                    }
                    if (readPos != writePos) {
                        //	Only the trailing CRLF of the last chunk was missing
                        if (((readPos - 2) == writePos)) {

                            int readval;
                            readval = 0;
                            try {
                                readval = in.read(buffer, 0, buffer.length);
                                if(dumpChunked && readval != -1) {
                                    try {
                                        fos.write(buffer, 0, readval);
                                    } catch (Throwable thr) {}
                                }
                            } catch (IOException e) {
                                throw e;
                            }
                            if (readval == -1) {
                                return null;
                            }
                            writePos 	= readval;
                            readPos	 	= 2;

                        } else {
                            try {
                                compact();
                            } catch (ArrayIndexOutOfBoundsException exe){
                                Debug.trace("Warning! Chunk error found!(A)");
                                Debug.trace("\tCE: startindex is " + readPos + " lastreadindex is " + writePos);
                                Debug.trace("\tCE: val is " + val + " last parsed chunksize is " + lastReadChunkNumber);

                            }
                            if (fillBlocking(500) == -1) {
                                return null;
                            }
                        }
                    } else {
                        buffer = new byte[4096];
                        int readval = -1;
                        try {
                            readval = in.read(buffer, 0, buffer.length);
                            writePos = readval;
                            readPos = 0;
                            if (readval != -1) {
                                if (dumpChunked) {
                                    try {
                                        fos.write(buffer, 0, readval);
                                    } catch (Throwable thr) {}
                                }
                            } 
                        } catch (IOException e) {
                            throw e;
                        } // IOException
                        if (readval == -1) return null;
                    }
                } // else val == 0

                //	If need to buffer more
                if (val < 0) {
                    //	Check for need to compact
                    if ((writePos - val) > buffer.length) {

                        try {
                            compact();
                        } catch (ArrayIndexOutOfBoundsException exe) {
                            Debug.trace("Warning! Chunk error found!(A)");
                            Debug.trace("\tCE: startindex is " + readPos + " lastreadindex is " + writePos);
                            Debug.trace("\tCE: val is " + val + " last parsed chunksize is " + lastReadChunkNumber);

                        }

                    }
                    //	Fill more
                    val = fillBlocking(-val);
                    if (val == -1) {
                        return null;
                    }
                }
            }
        }
        return buf;
    }

/**
 *	Parses the size and extensions from a chunk header
 *
 *	@param	read				int
 *	@param	last				int
 *	@param	outIndices			int[]
 *	@return						int Return value semantics:
 *									- n < 0	-n more bytes are needed
 *									- n = 0	Header incomplete; refill or
 *											compact buffers and retry
 *									- n > 0	The chunk is fully buffered
 *	@see		#fill
 *	@see		#compact
 */

    private synchronized int parseChunkHeader(int read,int last,int[] outIndices){

        int i = read;
        //	Set when the CRLF ending the header is found
        boolean foundMatch = false;

        if (read == last -1) {
            //	The file may lack a size parameter
            return 0;
        } else if (last > buffer.length) {
            needsCompact = true;
            return 0;
        }

        while (!foundMatch && i <= (buffer.length -2) && (i < last -1)) {

            if(	(buffer[i] == (byte) 13) &&
                    (buffer[i+1]	 == (byte) 10)) {

                foundMatch = true;
            } else {
                i++;
            }
        }
        if (!foundMatch) {

            //	Compact unless the buffer has the minimum opportunity of
            //	sandwiching a header (assumes zero size chunkel header,
            //	which is bad)
            if ((last -read) >= 8) {

                needsCompact = true;

            }
            return 0;
        }
        //	Add 2 for trailing CRLF
        int headsize = (i + 2) - (read);
        outIndices[0] = i+ 2;

        String stringVal = new String(buffer, read, (i-read)).trim();
        int extStart = stringVal.indexOf(';');
        if (extStart >= 0) {
            stringVal = stringVal.substring(0, extStart).trim();
        }
        int chunksize = 0;
        try {
            chunksize = (Integer.valueOf(stringVal, 16)).intValue();
        } catch (Exception exc) {
            Debug.trace(exc.toString());
        }
        if (chunksize < 0 || chunksize > Integer.MAX_VALUE - (i + 2)) {
            Debug.trace("Invalid chunk size: " + stringVal);
            chunksize = 0;
        }
        if (chunksize == 0)  {
            endOfStream = true;
        }
        //	Add chunksize to head offset and put in reply object
        outIndices[1] = (i + 2) + chunksize;

        int val = chunksize - (last - (read + headsize));
        val 	*= -1;
        if (val == 0) {
            chunkComplete = true;
        }

        //	Would the parsed amount of data still move past the last
        //	read buffer?
        if ((chunksize + i) > (readPos -  (last))) {
            //	Return actual number of bytes for which the caller will
            //	return
            return val;
        } else {
            //	Return indexed parse location
            return ((read + chunksize) + headsize);
        }
    }

/**
 *	Compacts the remaining data in the current buffer set
 *
 *	@see	#parseChunkHeader
 */
    private void compact() {


        byte [] tempbuf  = new byte[(buffer.length) * 2];

        System.arraycopy(
            buffer,
            readPos,
            tempbuf,
            0,							writePos-readPos);

        buffer  	= tempbuf;
        writePos  -= readPos;
        readPos  	= 0;
    }

/**
 *	Refills a given number of bytes, even if the operation must block
 *
 *	@param	numBytes	Int	The number of bytes in which to fill the buffers
 *	@see		#fill
 */
    private int fillBlocking(int numBytes) throws IOException{
        return fill(numBytes, true);
    }

/**
 *	Fills buffers from the underlying input stream
 *
 *	@param	bytesLeft	Int		The number of bytes in which to fill the buffers
 *	@param	block		Boolean	Whether the operation should block
 *	@see		#compact
 *	@return				Int		The number of bytes read, -1 at end of stream
 *								or -2 if nothing is available without blocking
 *	@exception	java.io.IOException	If the underlying stream fails
 */

    private int fill(int bytesLeft, boolean block) throws IOException{
        int val = -1;
        synchronized(lock){

            while (!(bytesLeft <= (buffer.length - (writePos)))) {
                //	Trim off forward data
                compact();
            }

            try{
                if (!block) {

                    //	Check for worth of non-blocking read
                    if (in.available() == 0) {

                        return -2;// -2 nothing available

                    } else {
						
                        //	Make sure we don't over-read the chunk
                        if (bytesLeft > in.available()) {

                            bytesLeft = in.available();

                        }
                        val = in.read(buffer,writePos,bytesLeft);
                        if(val == -1) {

                            //	If no more data left
                            return val;

                        } else {

                            //	Update last read pointer
                            writePos += val;
                            if(dumpChunked) {
                                try {
                                    fos.write(buffer,writePos - val,val);
                                } catch (Throwable thr) {};
                            }
                            //	Allow subsequent reads
                            return val;
                        }
                    }

                } else {

                    val  = in.read(buffer,writePos,bytesLeft);
                    if(val == -1) {

                        //	If no more data left
                        return val;

                    } else {

                        //	Update last read pointer */
                        writePos += val;
                        //	Allow subsequent reads
                        if(dumpChunked) {
                            try {
                                fos.write(buffer,writePos - val,val);
                            } catch (Throwable thr) {};
                        }
                        return val;
                    }
                }
            } catch (IOException e) {
                throw e;
            } // end catch
        } // synchronized
    }
}
