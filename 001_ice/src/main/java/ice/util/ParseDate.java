package ice.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date formats found in HTTP headers and cookies:
 * RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT"), RFC 850 ("Sunday, 06-Nov-94 08:49:37 GMT"),
 * asctime ("Sun Nov  6 08:49:37 1994", always GMT) and the Netscape cookie form
 * ("Sun, 06-Nov-1994 08:49:37 GMT").
 */
public final class ParseDate
{
    /**
     * The patterns are tried in order, and the first one that consumes the whole text wins.
     */
    private static final String[] PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz",
    };

    private ParseDate() { }

    /** Returns the date, or null if the text matches none of the formats. */
    public static Date parseDate(String text)
    {
        // Null input gives null.
        if (text == null) return null;
        // asctime pads one-digit days with a space; collapse runs of white space.
        text = text.trim().replaceAll("\\s+", " ");
        for (int i = 0; i != PATTERNS.length; ++i) {
            SimpleDateFormat format = new SimpleDateFormat(PATTERNS[i], Locale.US);
            // Text without a zone, such as asctime, is read as GMT.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Strict parsing: out-of-range fields such as day 32 are rejected instead of rolling
            // over.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            // Trailing text after a match rejects that pattern.
            if (date != null && pos.getIndex() == text.length()) return date;
        }
        return null;
    }
}
