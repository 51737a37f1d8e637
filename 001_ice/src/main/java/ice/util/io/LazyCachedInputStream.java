/*
 * Wraps a stream so that single-byte and small reads are served from one block filled by a single
 * underlying read. pos and limit bound the unread part of the block; when they meet, fill() reads
 * the next block, and end of stream leaves them equal so the next call tries again. Marking is
 * refused.
 */
package ice.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the underlying stream in blocks of the given size. The block buffer is only allocated on
 * the first read, so a stream that is never read costs nothing.
 */
public class LazyCachedInputStream extends FilterInputStream
{
    private final int size;
    private byte[] cache;
    private int pos;
    private int limit;

    public LazyCachedInputStream(InputStream in, int size)
    {
        super(in);
        // A size of zero or below becomes 1, so fill() always asks for at least one byte.
        this.size = size > 0 ? size : 1;
    }

    private boolean fill() throws IOException
    {
        if (cache == null) cache = new byte[size];
        int n = in.read(cache, 0, size);
        if (n <= 0) return false;
        pos = 0;
        limit = n;
        return true;
    }

    public int read() throws IOException
    {
        if (pos == limit && !fill()) return -1;
        return cache[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len <= 0) return 0;
        if (pos == limit && !fill()) return -1;
        // Copies only what is already buffered and never reads further: with 3 bytes left and len
        // 10, the result is 3.
        int n = limit - pos < len ? limit - pos : len;
        System.arraycopy(cache, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n) throws IOException
    {
        if (n <= 0) return 0;
        int buffered = limit - pos;
        if (buffered == 0) return in.skip(n);
        // Skips only within the block, so the result can be smaller than n even before the end of
        // the stream.
        if (n > buffered) n = buffered;
        pos += (int) n;
        return n;
    }

    public int available() throws IOException
    {
        return (limit - pos) + in.available();
    }

    public boolean markSupported()
    {
        return false;
    }

    public void mark(int readlimit)
    {
    }

    public void reset() throws IOException
    {
        throw new IOException("mark/reset not supported");
    }
}
