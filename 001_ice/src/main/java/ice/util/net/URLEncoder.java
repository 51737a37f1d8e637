/*
 * Percent-encodes a string in application/x-www-form-urlencoded style using a named character set.
 * ASCII letters, digits and - _ . * pass through, a space becomes '+', and other characters are
 * turned into bytes by an OutputStreamWriter and written as %XX with uppercase hex. A null or
 * unsupported charset name falls back to the JDK's single-argument encoder.
 */
package ice.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class URLEncoder
{
    /**
     * Indices are all below 128, so any non-ASCII char reads as unset and gets escaped.
     */
    private static final BitSet SAFE = new BitSet(128);

    static
    {
        int c;

        for (c = 'a'; c <= 'z'; c++) SAFE.set(c);
        for (c = 'A'; c <= 'Z'; c++) SAFE.set(c);
        for (c = '0'; c <= '9'; c++) SAFE.set(c);
        SAFE.set(' ');
        SAFE.set('-');
        SAFE.set('_');
        SAFE.set('.');
        SAFE.set('*');
    }

    private URLEncoder()
    {
    }

    public static String encode(String s, String enc)
    {
        if (enc != null)
        {
            try
            {
                // encodeWith builds its first writer before looking at any character, so an
                // unknown charset throws here even for an all-safe string and takes the fallback.
                return encodeWith(s, enc);
            }
            catch (UnsupportedEncodingException e)
            {
                return java.net.URLEncoder.encode(s);
            }
        }
        else return java.net.URLEncoder.encode(s);
    }

    private static String encodeWith(String s, String enc)
     throws UnsupportedEncodingException
    {
        boolean needToChange  = false;
        boolean wroteUnencodedChar = false;
        int maxBytesPerChar = 10;

        int n = s.length();
        StringBuffer encodedString = new StringBuffer(n);

        ByteArrayOutputStream out =
            new ByteArrayOutputStream(maxBytesPerChar);
        OutputStreamWriter w = new OutputStreamWriter(out, enc);

	for (int i = 0; i < n; i++)
        {
	    char c = s.charAt(i);

	    if (SAFE.get(c))
            {
		if (c == ' ')
                {
		    c = '+';
		    needToChange = true;
		}

		encodedString.append(c);
		wroteUnencodedChar = true;
	    }
            else
            {
		// start with a fresh encoder after plain characters were written
		if (wroteUnencodedChar)
                {
		    w = new OutputStreamWriter(out, enc);
		    wroteUnencodedChar = false;
		}

		try
                {
		    w.write(c);

		    // A high surrogate followed by a low one is written as one pair, so the charset sees
		    // the whole code point before the flush.
		    if (((c >= 0xD800) && (c <= 0xDBFF)) &&
			((i + 1) < n))
                    {
			char d = s.charAt(i + 1);
			if ((d >= 0xDC00) && (d <= 0xDFFF))
                        {
			    w.write(d);
			    i++;
			}
		    }

		    w.flush();
		}
                catch (IOException e)
                {
		    // On a write failure that character's bytes are discarded and it adds nothing to the
		    // output.
		    out.reset();
                    continue;
                }

		byte[] ba = out.toByteArray();
		for (int j = 0; j < ba.length; j++)
                {
		    encodedString.append('%');
		    // Character.forDigit yields lowercase a-f, and subtracting 32 makes them uppercase;
		    // byte 0xE9 gives digits 14 and 9, written as "%E9".
		    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
		    if (Character.isLetter(ch)) ch -= 32;
		    encodedString.append(ch);
		    ch = Character.forDigit(ba[j] & 0xF, 16);
		    if (Character.isLetter(ch)) ch -= 32;
		    encodedString.append(ch);
		}

		out.reset();
		needToChange = true;
	    }
	}

	// Returns the input object itself when nothing was escaped or turned into '+'.
	return (needToChange? encodedString.toString() : s);
    }
}
