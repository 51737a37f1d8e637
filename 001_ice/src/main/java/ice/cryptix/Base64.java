package ice.cryptix;

import java.io.ByteArrayOutputStream;

/**
 * Base64 for PEM data (RFC 1421 style: 64-character lines between -----BEGIN/END----- markers),
 * over java.util.Base64.
 */
public final class Base64
{
    private Base64() { }

    /** Converts each char to one byte (ISO-8859-1). */
    public static byte[] isoLatin1ToByteArray(String s)
    {
        byte[] b = new byte[s.length()];
        for (int i = 0; i != b.length; ++i) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /** Encodes in lines of 64 characters, each ended by '\n'. */
    public static byte[] encodeAsByteArray(byte[] data)
    {
        byte[] text = java.util.Base64.getMimeEncoder(64, new byte[] {'\n'}).encode(data);
        if (text.length == 0) return text;
        byte[] result = new byte[text.length + 1];
        System.arraycopy(text, 0, result, 0, text.length);
        result[text.length] = '\n';
        return result;
    }

    /**
     * Decodes, skipping line breaks and other white space.
     * @throws IllegalArgumentException if the data is not valid base64
     */
    public static byte[] decode(byte[] data)
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream(data.length);
        for (int i = 0; i != data.length; ++i) {
            if (!isWhite(data[i])) text.write(data[i]);
        }
        return java.util.Base64.getDecoder().decode(text.toByteArray());
    }

    /** Drops the lines that start with "-----", such as -----BEGIN CERTIFICATE-----. */
    public static byte[] removeMarkers(byte[] data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int start = 0;
        while (start < data.length) {
            int end = start;
            while (end < data.length && data[end] != '\n') ++end;
            if (!startsWithDashes(data, start, end)) {
                out.write(data, start, end - start);
                if (end < data.length) out.write('\n');
            }
            start = end + 1;
        }
        return out.toByteArray();
    }

    /**
     * True if the data is base64 text, with or without PEM markers; false for binary data such as
     * DER.
     */
    public static boolean isBase64(byte[] data)
    {
        byte[] body = removeMarkers(data);
        boolean any = false;
        for (int i = 0; i != body.length; ++i) {
            int c = body[i];
            if (isWhite(body[i])) continue;
            if (!(('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9')
                  || c == '+' || c == '/' || c == '=')) return false;
            any = true;
        }
        return any;
    }

    private static boolean isWhite(byte b)
    {
        return b == ' ' || b == '\t' || b == '\r' || b == '\n';
    }

    private static boolean startsWithDashes(byte[] data, int start, int end)
    {
        if (end - start < 5) return false;
        for (int i = start; i != start + 5; ++i) {
            if (data[i] != '-') return false;
        }
        return true;
    }
}
