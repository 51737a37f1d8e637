package ice.debug;

import java.io.IOException;

/**
 * Copies streams of data to files. During debugging sometimes it is
 * necessary to store data from file, socket, or serial streams for
 * further analyses. This class allows easy creation of dump files.
 * Dump data can be written as a single entity or concatenated.
 *
 * @see ice.debug.Debug
 *
 */
public class FileDump {
    private String fileName = null;
    private java.io.FileOutputStream out = null;

    /**
     * Reads the stream data completely from the given stream
     * and stores it under the given file name. This method can be
     * used alone without creating a file dump file.
     *
     * @return the exception that occurred, or <tt>null</tt> on success.
     * @see #dumpStream(byte[],int,int,java.io.InputStream,String)
     */
    public static IOException dumpStream(java.io.InputStream in, String fname)
    {
        // Null data with zero length means only the stream contents reach the file.
        return dump(null, 0, 0, in, fname);
    }

    /**
     * Writes the given byte data into the file with the given name.
     * Then, additionally, the stream data from the given stream is
     * written to the file.
     *
     * @return the exception that occurred, or <tt>null</tt> on success.
     * @see #dumpStream(java.io.InputStream,String)
     */
    public static IOException dumpStream(byte[] data, int offset, int length,
                          java.io.InputStream in, String fname)
    {
        return dump(data, offset, length, in, fname);
    }

    /**
     * Writes the given byte data into the file with the given name.
     * Then additionally, the stream data from the given stream is
     * written to the file.
     */
    private static IOException dump(byte[] data, int offset, int length,
                        java.io.InputStream in, String fname)
    {
        try {
            // No append flag, so an existing file is truncated.
            java.io.FileOutputStream out =
                new java.io.FileOutputStream(fname);
            try {
                // The byte array is written before the stream contents, so it becomes the head of
                // the file.
                if (data != null)
                    out.write(data, offset, length);
                if (in != null)
                    copy(in, out);
                out.flush();
            } finally {
                out.close();
            }
            // Failures are returned rather than thrown, including a failure of close() itself.
            // null means success.
            return null;
        } catch (java.io.IOException ex) {
            return ex;
        }
    }

    /**
     * Copies the data of the given input stream to the given output stream.
     * The data is copied until <tt>in.read</tt> returns a negative value
     * for end-of-stream.
     *
     * @param in input stream to get data from.
     * @param out output stream to send data to.
     */
    private static void copy(java.io.InputStream in, java.io.OutputStream out)
            throws java.io.IOException
    {
        byte[] buffer = new byte[4096];

        while (true) {
            int len = in.read(buffer, 0, buffer.length);
            // The input stream is read to its end but not closed here. The caller keeps ownership
            // of it.
            if (len < 0) return;  // EOF reached
            out.write(buffer, 0, len);
        }
    }

    /**
     * Creates a dump file instance for the given file name. The file
     * is created, or truncated, right away.
     *
     * @param fileName name of dump file.
     */
    public FileDump(String fileName)
            throws java.io.IOException
    {
        this.fileName = fileName;
        // The file is created or truncated here, so out is non-null for the life of every
        // instance.
        this.out = new java.io.FileOutputStream(fileName);
    }

    /**
     * Writes the data to the file.
     *
     * @param data data to be written.
     * @param offset index of first byte in <tt>data</tt> to be written to file.
     * @param length number of bytes from <tt>data</tt> to be written to file.
     */
    public void write(byte[] data, int offset, int length)
            throws java.io.IOException
    {
        out.write(data, offset, length);
    }

    /**
     * Flushes and closes the dump file.
     */
    public void close()
            throws java.io.IOException
    {
        try {
            out.flush();
        } finally {
            // Closing runs even when flush throws, and the flush exception is the one that
            // propagates.
            out.close();
        }
    }

}
