package ice.pilots.html4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
A stream wrapper for encoding data for a multi-part form.
*/

/*
* This is a write once reader.  From a MIME specification:
*
*The multipart/form-data contains a series of parts.  Each part is
* expected to contain a content-disposition header where the
* value is "form-data" and a name attribute specifies
* the form field name within the form.
*
* Example:
* <p>
*       POST /cgi-bin/modify HTTP/1.1
*        Host: example.org
*        Connection: keep-alive
*        Content-Length: 536
*        Cache-Control: max-age=0
*        Origin: http://example.org
*        User-Agent: Opera/7.24 (Windows NT 5.1; U) [en]
*        Content-Type: multipart/form-data; boundary=----------------LOO8r5ei7Ij5ae0ae0cH2ae0KM7ei4cH2gL6KM7
*        Accept: text/html, application/xml;q=0.9, application/xhtml
*/

class MultipartEncoder extends InputStream {

    private boolean started = false;

    private Vector fieldNames = new Vector();

    /**
     * Field values, or file paths for file fields
     */
    private Vector values = new Vector();

    private Vector fileNames = new Vector();

    /**
     * This fixed boundary must match the value getHeader advertises. A field containing this text
     * would split its part.
     */
    private static String BOUNDARY =  "AaB03x";

    private byte[] singleByte = new byte[1];

    private byte[] chunk;

    private int bufferPos = 0;

    private int chunkLength = 0;

    /**
     * 0 before the opening boundary, 1 while writing the parts, 2 at the end
     */
    private int state = 0;

    private int spare = 0;


    private InputStream current = null;

    MultipartEncoder() {
        chunk = new byte[8192];
    }

    void appendData(String fieldName, String data) {
        fieldNames.addElement(fieldName);
        values.addElement(data);
        fileNames.addElement(Boolean.FALSE);
    }

    void appendFile(String fieldName, String urlStr) {
        if (urlStr.length() == 0) {
            return;
        }
        fieldNames.addElement(fieldName);
        values.addElement(urlStr);
        fileNames.addElement(Boolean.TRUE);
    }

    public int read() throws IOException {
        // The int result avoids sign extension, keeping bytes in the range 0-255, so -1 only ever
        // means end of stream.
        int count = read(singleByte);
        if (count == -1) {
            return -1; // the normal EOF
        }
        return singleByte[0] & 0xFF;
    }

    public int read(byte[] buf) throws IOException  {
        // Pending chunk bytes are always handed out before any new part is produced. A read may
        // return fewer bytes than buf holds.
        if (bufferPos < chunkLength) {
            // we need to copy some data into buf again
            if (chunkLength - bufferPos > buf.length) {
                // more is pending than fits, so fill buf completely
                System.arraycopy(chunk, bufferPos, buf, 0, buf.length);
                bufferPos += buf.length;
                return buf.length;
            }
            else {
                System.arraycopy(chunk, bufferPos, buf, 0, chunkLength - bufferPos);
                int count = chunkLength - bufferPos;
                chunkLength = 0;
                bufferPos = 0;
                return count;
            }
        }

        if (state == 2) {
            return -1;
        }

        if (current != null) {
            // ok read from the file or data
            int count = current.read(buf);
            if (count != -1) {
                return count;
            }
            current = null;
            Object o = null;

            byte[] boundary = null;
            // The file just read was already removed from the queue, so a non-empty queue means
            // another part follows.
            if (fieldNames.size() != 0) {
                // more fields follow, so split it up:
                 boundary = ("\r\n--" + BOUNDARY + "\r\n").getBytes();
            }
            else {
                // this marks the end of the multipart:
                 boundary = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
            }

            // lets push this to the buffer:
            System.arraycopy(boundary, 0, chunk, 0, boundary.length);
            chunkLength = boundary.length;
            // ok recurse
            return read(buf);
        }

        // we need to add the introductory boundary
        if (state == 0) {
            // The chunk is 8192 bytes and is grown only for string fields, so this header and a
            // file header must fit within it.
            byte[] bytes = boundaryLine().toString().getBytes();
            System.arraycopy(bytes, 0, chunk, 0, bytes.length);
            chunkLength = bytes.length;
            state = 1;
            return read(buf);
        }

        if (fieldNames.size() == 0) {
            // this is the EOF
            state = 2;
            return -1;
        }

        // ok must have some fields to append:
        String fieldName = (String)fieldNames.elementAt(0);
        String data      = (String)values.elementAt(0);

        // Each queued entry carries its own flag saying whether it is a file field.
        if (((Boolean)fileNames.elementAt(0)).booleanValue()) {
            // ok read a file instead:
            StringBuffer buffer = new StringBuffer();
            current = fileHeader(fieldName, data, buffer);
            byte[] bytes = buffer.toString().getBytes();
            System.arraycopy(bytes, 0, chunk, 0, bytes.length);
            chunkLength = bytes.length;
            fieldNames.removeElementAt(0);
            values.removeElementAt(0);
            fileNames.removeElementAt(0);
            return read(buf);
        }

         // ok it is a string
        byte[] bytes = formField(fieldName, data).toString().getBytes();
        // A large text value grows the buffer; the grown buffer is then kept for later parts.
        if (bytes.length > chunk.length) {
            chunk = new byte[bytes.length];
        }
        System.arraycopy(bytes, 0, chunk, 0, bytes.length);
        chunkLength = bytes.length;
        fieldNames.removeElementAt(0);
        values.removeElementAt(0);
        fileNames.removeElementAt(0);
        return read(buf);
    }

    private StringBuffer formField(String fieldName, String data) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"" );
        buffer.append("\r\n");
        buffer.append("\r\n");
        buffer.append(data);
        buffer.append("\r\n");
        buffer.append("--" + BOUNDARY);
        // Size 1 means this is the last queued field, so the closing boundary ends with two
        // dashes.
        if (fieldNames.size() == 1) {
            buffer.append("--");
        }
        buffer.append("\r\n");
        return buffer;
    }

    private InputStream fileHeader(String fieldName, String urlStr, StringBuffer buffer) throws IOException {
        buffer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; "
                      + "filename=\""
                      + new File(urlStr).getName()
                      + "\"");
        buffer.append("\r\n");
        buffer.append("Content-Type: " + "application/octet-stream");
        buffer.append("\r\n");
        buffer.append("\r\n");
        // Opening can throw, leaving the field still queued. The stream is dropped without closing
        // once it ends.
        return new FileInputStream(urlStr);
    }

    private StringBuffer boundaryLine() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("--");
        buffer.append(BOUNDARY);
        buffer.append("\r\n");
        return buffer;
    }

    String getHeader() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }



}
