package ice.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose mark has no read limit: after mark() every byte read is kept, and reset()
 * goes back to the mark as often as needed. The html4 pilot uses this to re-read a page in
 * another charset.
 */
public class MarkerInputStream extends FilterInputStream
{
    /** Bytes read since the mark, or null while no mark is set. */
    private byte[] kept;
    /** Number of valid bytes in kept. */
    private int count;
    /** Read position in kept; equals count when reading from the underlying stream. */
    private int pos;

    public MarkerInputStream(InputStream in)
    {
        super(in);
    }

    /** Marks the current position; bytes kept before it are dropped. */
    public void mark()
    {
        // On the first mark count and pos are both 0, so the lines below leave them 0.
        if (kept == null) {
            kept = new byte[1024];
        } else {
            // Bytes kept but not yet re-read move to the front, so they are still returned after
            // the new mark.
            System.arraycopy(kept, pos, kept, 0, count - pos);
        }
        count -= pos;
        pos = 0;
    }

    public void mark(int readlimit)
    {
        mark();
    }

    public boolean markSupported()
    {
        return true;
    }

    public void reset() throws IOException
    {
        if (kept == null) throw new IOException("Resetting to invalid mark");
        pos = 0;
    }

    private void keep(byte[] b, int off, int len)
    {
        // With 1024 bytes kept and 100 more, kept grows to 2048; a larger read grows it to exactly
        // count + len.
        if (count + len > kept.length) {
            int size = kept.length * 2;
            if (size < count + len) size = count + len;
            byte[] bigger = new byte[size];
            System.arraycopy(kept, 0, bigger, 0, count);
            kept = bigger;
        }
        System.arraycopy(b, off, kept, count, len);
        count += len;
        // Only called when reading past the kept bytes, so the read position stays at the end.
        pos = count;
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len <= 0) return 0;
        if (pos < count) {
            int n = count - pos < len ? count - pos : len;
            System.arraycopy(kept, pos, b, off, n);
            pos += n;
            return n;
        }
        int n = in.read(b, off, len);
        // Before the first mark nothing is kept.
        if (n > 0 && kept != null) keep(b, off, n);
        return n;
    }

    public long skip(long n) throws IOException
    {
        if (n <= 0) return 0;
        // At most 4096 bytes are skipped per call, and they are kept like any other read.
        byte[] buf = new byte[n < 4096 ? (int) n : 4096];
        int r = read(buf, 0, buf.length);
        return r < 0 ? 0 : r;
    }

    public int available() throws IOException
    {
        return (count - pos) + in.available();
    }
}
