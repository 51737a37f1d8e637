package ice.pilots.html4;

import java.util.Vector;

/**
 * One parsed declaration: property <code>id</code> (see CSSLookup) and its
 * value, as a linked list.
 * <p/>
 * <code>type</code> is a value type (-1 string, -2 color, -3 url, -4
 * percentage, -5 to -12 the lengths em, ex, px, in, cm, mm, pt, pc, -13 list,
 * -14 integer, -15 number, -16 rect) or a positive keyword code (4 inherit,
 * 15 auto, ...), in which case <code>value</code> is unused.
 */
class CSSDecl {
    int id;
    int type;
    Object value;
    CSSDecl next;

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    boolean sameId(CSSDecl other) {
        return other != null && id == other.id;
    }

    /**
     * Takes the value of <code>other</code>; true when it differs from the
     * one held.
     */
    boolean copyDataFrom(CSSDecl other) {
        boolean changed = type != other.type
                || (value == null ? other.value != null : !value.equals(other.value));
        type = other.type;
        value = other.value;
        return changed;
    }

    private static final String[] UNITS = {
        "%", "em", "ex", "px", "in", "cm", "mm", "pt", "pc"
    };

    private static String number(Object v) {
        if (v instanceof Float || v instanceof Double) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e9) {
                return Long.toString((long) d);
            }
        }
        return String.valueOf(v);
    }

    /**
     * The value as CSS text.
     */
    public String toString() {
        if (type > 0) {
            return CSSLookup.getKeywordName(type);
        }
        switch (type) {
            case -1:
                return String.valueOf(value);
            case -2:
                return CSSUtil.colorToString(value);
            case -3:
                return "url(" + value + ")";
            case -13: {
                StringBuffer sb = new StringBuffer();
                Vector v = (Vector) value;
                for (int i = 0; i < v.size(); i++) {
                    if (i > 0) {
                        sb.append(' ');
                    }
                    sb.append(v.elementAt(i));
                }
                return sb.toString();
            }
            case -14:
            case -15:
                return number(value);
            case -16: {
                CSSRect r = (CSSRect) value;
                return "rect(" + r.declTop + ", " + r.declRight + ", "
                        + r.declBottom + ", " + r.declLeft + ")";
            }
        }
        if (type <= -4 && type >= -12) {
            return number(value) + UNITS[-4 - type];
        }
        return "";
    }
}
