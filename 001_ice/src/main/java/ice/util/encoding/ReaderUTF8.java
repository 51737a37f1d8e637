package ice.util.encoding;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

//######################################################################
//
//                  ReaderUTF8 is a special implementation of Reader
//					to read UTF-8 encoding.
// 
//######################################################################

public class ReaderUTF8 extends Reader {

	private InputStream		in;
	private byte[]			available;
	private int				pos;
	private int				limit;

	//
	// Low surrogate still owed for a character above U+FFFF, or -1.
	//
	private int				pendingLow = -1;

	//
	// When cleared, a malformed sequence gives U+FFFD instead of an exception.
	//
	private boolean	throwOnBadUTF8 = true;

	public ReaderUTF8(InputStream inputStream) {
		this(inputStream, CharIO.DEFAULT_DECODING_BUFFER_SIZE);
	}

	public ReaderUTF8(InputStream inputStream, int availSize) {
		in		= inputStream;
		// availSize must be positive. With a zero-length buffer, in.read returns 0 and fillBuffer
		// loops forever.
		available = new byte[availSize];
	}

	public final void setThrowOnBadUTF8(boolean throwOnBadUTF8) {
		this.throwOnBadUTF8 = throwOnBadUTF8;
	}

	public boolean ready() throws IOException {
		// An owed low surrogate counts as ready even when the stream is drained.
		return pendingLow >= 0 || (pos!=limit) || (in.available() > 0);
	}

	public int read() throws IOException {
		if (pendingLow >= 0) {
			int low = pendingLow;
			pendingLow = -1;
			return low;
		}
		if (pos==limit && !fillBuffer()) return -1;
		int b = available[pos++] & 0xFF;
		// An ASCII byte is the char itself.
		if (b < 0x80) return b;
		int need, cp, min;
		// The lead byte gives the number of continuation bytes and the smallest value that length
		// may encode. For example, E2 82 AC decodes to U+20AC.
		if ((b & 0xE0) == 0xC0) {
			need = 1; cp = b & 0x1F; min = 0x80;
		} else if ((b & 0xF0) == 0xE0) {
			need = 2; cp = b & 0x0F; min = 0x800;
		} else if ((b & 0xF8) == 0xF0) {
			need = 3; cp = b & 0x07; min = 0x10000;
		} else {
			// Stray continuation bytes and lead bytes of 5 or more bytes end up here.
			return bad();
		}
		while (need-- != 0) {
			// Input that ends in the middle of a sequence is malformed.
			if (pos==limit && !fillBuffer()) return bad();
			int c = available[pos] & 0xFF;
			// A byte that does not continue the sequence is left for the next character.
			if ((c & 0xC0) != 0x80) return bad();
			pos++;
			cp = (cp << 6) | (c & 0x3F);
		}
		// Overlong forms, surrogates and values above U+10FFFF are malformed.
		if (cp < min || cp > 0x10FFFF || (0xD800 <= cp && cp <= 0xDFFF)) return bad();
		// Example: U+1F600 gives D83D now, and DE00 from the next read.
		if (cp >= 0x10000) {
			cp -= 0x10000;
			pendingLow = 0xDC00 + (cp & 0x3FF);
			return 0xD800 + (cp >> 10);
		}
		return cp;
	}

	private int bad() throws IOException {
		if (throwOnBadUTF8) throw new CharConversionException("Malformed UTF-8 input");
		// U+FFFD is the Unicode replacement character.
		return 0xFFFD;
	}

	//
	// Blocks only for the first character; then decodes what is buffered.
	//
	public int read(char buffer[], int offset, int length) throws IOException {
		// A non-positive length reads nothing and returns 0.
		if (length <= 0) return 0;
		int ch = read();
		if (ch < 0) return -1;
		buffer[offset] = (char)ch;
		int n = 1;
		// Further chars are taken only while a surrogate is owed or bytes remain buffered.
		while (n < length && (pendingLow >= 0 || pos != limit)) {
			ch = read();
			if (ch < 0) break;
			buffer[offset + n++] = (char)ch;
		}
		return n;
	}

	public void close() throws IOException {
		in.close();
	}

	private boolean fillBuffer() throws IOException {
		int numRead;
		do {
			// Loops on zero-byte reads, so a fill ends with data or at end of stream.
			numRead = in.read(available, 0, available.length);
		} while (numRead == 0);
		if (numRead < 0) return false;
		// Unread bytes are dropped, so a fill must only happen when pos == limit.
		pos=0; limit=numRead;
		return true;
	}

}
