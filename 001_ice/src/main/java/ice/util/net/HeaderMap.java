package ice.util.net;

import java.io.Serializable;
import java.util.Vector;

/**
 * Header fields in the order they were put, several per name allowed. Names are compared ignoring
 * case.
 */
public class HeaderMap implements Cloneable, Serializable
{
    private Vector headers;

    public HeaderMap()
    {
        this(10);
    }

    /** @throws IllegalArgumentException if n is negative */
    public HeaderMap(int n) throws IllegalArgumentException
    {
        // Only the initial capacity; the Vector grows as fields are added.
        headers = new Vector(n);
    }

    /** Adds a field after the existing ones. */
    public synchronized void putHeader(String fieldName, String fieldValue)
    {
        headers.addElement(new Header(fieldName, fieldValue));
    }

    /**
     * With replace, the fields of that name are removed first and the new one is added at the
     * end; otherwise it is added.
     */
    public synchronized void putHeader(String fieldName, String fieldValue, boolean replace)
    {
        // Both steps run under this object's lock, so no other thread sees the name missing in
        // between.
        if (replace) removeHeaders(fieldName);
        putHeader(fieldName, fieldValue);
    }

    public synchronized void removeHeaders(String fieldName)
    {
        // Walks backwards so that removing an element does not shift the ones still to be checked.
        for (int i = headers.size() - 1; i >= 0; --i) {
            if (header(i).fieldName.equalsIgnoreCase(fieldName)) headers.removeElementAt(i);
        }
    }

    /** The values of the fields of that name, in order; an empty array if there is none. */
    public synchronized String[] getFieldValues(String fieldName)
    {
        Vector values = new Vector();
        for (int i = 0, n = headers.size(); i != n; ++i) {
            if (header(i).fieldName.equalsIgnoreCase(fieldName)) values.addElement(header(i).fieldValue);
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

    public synchronized boolean containsFieldName(String fieldName)
    {
        for (int i = 0, n = headers.size(); i != n; ++i) {
            if (header(i).fieldName.equalsIgnoreCase(fieldName)) return true;
        }
        return false;
    }

    public synchronized int getSize()
    {
        return headers.size();
    }

    public synchronized String getFieldName(int index)
    {
        return header(index).fieldName;
    }

    public synchronized String getFieldValue(int index)
    {
        return header(index).fieldValue;
    }

    public synchronized void clear()
    {
        headers.removeAllElements();
    }

    /**
     * An index outside 0..getSize()-1 throws ArrayIndexOutOfBoundsException.
     */
    private Header header(int index)
    {
        return (Header) headers.elementAt(index);
    }

    /** A copy whose field list is independent of this one. */
    public synchronized Object clone()
    {
        try {
            HeaderMap copy = (HeaderMap) super.clone();
            // The Vector clone is shallow: both maps share the Header objects; since a Header
            // never changes, a put or remove on one map does not show in the other.
            copy.headers = (Vector) headers.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            // super.clone cannot fail because the class implements Cloneable.
            throw new InternalError(ex.toString());
        }
    }

    /** One header field; it does not change once made. */
    public static class Header implements Cloneable, Serializable
    {
        private final String fieldName;
        private final String fieldValue;

        public Header(String fieldName, String fieldValue)
        {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public String getFieldValue()
        {
            return fieldValue;
        }
    }
}
