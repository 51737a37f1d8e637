/*
 * Reader that turns each byte of an InputStream into one char with the same value, the ISO8859-1
 * mapping. After setWin1252Mode, bytes 128-159 go through CharIO.mapWin1252_128_159_toUnicode
 * instead. Bytes pass through a fixed buffer of availSize bytes. pos and limit mark its unread
 * part, and fillBuffer refills it only once they meet.
 */
package ice.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

//######################################################################
//
//                  ReaderLatin1 is a special implementation of Reader
//					to read ISO8859-1 encoding.
// 
//######################################################################

public class ReaderLatin1 extends Reader {

	private InputStream		in;
	private byte[]			available;
	private int				pos;
	private int				limit;

	//
	// When set, bytes 128-159 are mapped as in Windows-1252.
	//
	private boolean	win1252Mode;

	//########################################################################
	//
	// Reader Code
	//
	//########################################################################

	public ReaderLatin1(InputStream inputStream) {
		this(inputStream, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
	}

	public ReaderLatin1(InputStream inputStream, int availSize) {
		in		= inputStream;
		available = new byte[availSize];
	}
	
	public final void setWin1252Mode() {
		win1252Mode = true;
	}

	public boolean ready() throws IOException {
		return (pos!=limit) || (in.available() > 0);
	}		

	public int read() throws IOException {
		int ch;
		if (pos!=limit || fillBuffer()) {
			ch = available[pos++] & 0xFF;
			if (win1252Mode) {
				// 128+(160-129) is 159, so the range checked is 128 to 159 inclusive.
				if (128 <= ch && ch <= 128+(160-129)) {
					ch = CharIO.mapWin1252_128_159_toUnicode(ch);
				}
			}
		} else {
			ch = -1;
		}
		return ch;
	}

	public int read(char buffer[], int offset, int length) throws IOException {
		if (length <=0 ) return 0;
		if (pos==limit) {
			if (!fillBuffer()) return -1;
		}
		int ch;
		byte[] available = this.available;
		int lim = limit-pos;
		// Copies at most what is already buffered and refills only an empty buffer, so a call can
		// return fewer chars than asked for even before the stream ends.
		if (length> lim) length = lim;
		int len = length;
		int p = pos;
		do {
			ch = available[p++] & 0xFF;
			if (win1252Mode) {
				if (128 <= ch && ch <= 128+(160-129)) {
					ch = CharIO.mapWin1252_128_159_toUnicode(ch);
				}
			}
			buffer[offset++] = (char)ch;
		} while (--len != 0);
		pos =p;
		return length;
	}

	public long skip(long n) throws IOException {
    	if (n <= 0) return 0;
		if (pos==limit && !fillBuffer()) return 0;
		int avail = limit-pos;
		// Skips only within the current buffer, so a large n yields a smaller count.
		if (n > avail) {
			n=avail; 
			pos=limit;
		} else {
			pos += n;
		}
		return n;
	}

	public void close() throws IOException {
		in.close();
    }

	private boolean fillBuffer() throws IOException {
		int numRead = in.read(available, 0, available.length);
		// Only a negative count means end of stream; the buffer indexes are then left unchanged.
		if (numRead < 0) return false;
		pos=0; limit=numRead;
		return true;
	}	

}
