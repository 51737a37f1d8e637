/*
 * Holds window presentation options that are set one key/value pair at a time. setValue turns a
 * key name into a numeric code through findKey, converts the value string with the matching parser
 * and stores it in a public field. Keys must match exactly, with case. An unknown key gets code 0,
 * which no case handles, so the call does nothing. The plain and dialog-prefixed size and position
 * keys write the same four fields, so whichever is set last wins.
 */
package ice.storm;

import ice.util.alg.CharKit;

public class ViewportGuiParams {
    /**
     * Geometry starts at -1, the same value the size parsers return for unusable input, so a
     * rejected value replaces an earlier good one with -1.
     */
    public int height = -1;
    public int left = -1;
    public int top = -1;
    public int width = -1;

    public boolean center;
    public boolean dialog;
    public boolean dialogHide;
    public boolean help;
    public boolean location = true;
    public boolean menubar = true;
    public boolean modal = false;
    public boolean resizable = true;
    public boolean scroll;
    public boolean scrollbars = true;
    public boolean status = true;
    public boolean toolbar = true;
    public boolean unadorned;

    public static final int EDGE_RAISED = 0;
    public int edge = EDGE_RAISED;


    public void setValue(String key, String value) {
        // Codes 3, 5, 6 and 7 come from the dialog-prefixed keys and go through parseLength, which
        // scales unitless numbers by 10. The plain keys use parseNonNegative, which does no
        // scaling.
        switch (findKey(key)) {
            case 1: center = toBoolean(value); break;
            case 2: dialog = toBoolean(value); break;
            case 3: height = parseLength(value); break;
            case 4: dialogHide = toBoolean(value); break;
            case 5: left = parseLength(value); break;
            case 6: top = parseLength(value); break;
            case 7: width = parseLength(value); break;
            case 8: edge = parseEdge(value); break;
            case 9: height = parseNonNegative(value); break;
            case 10: help = toBoolean(value); break;
            case 11: left = parseNonNegative(value); break;
            case 12: location = toBoolean(value); break;
            case 13: menubar = toBoolean(value); break;
            case 14: modal = toBoolean(value); break;
            case 15: resizable = toBoolean(value); break;
            case 16: scroll = toBoolean(value); break;
            case 17: scrollbars = toBoolean(value); break;
            case 18: status = toBoolean(value); break;
            case 19: top = parseNonNegative(value); break;
            case 20: toolbar = toBoolean(value); break;
            case 21: unadorned = toBoolean(value); break;
            case 22: width = parseNonNegative(value); break;
        }
    }

    /**
     * Only a two-letter "no" in any letter case gives false; OR-ing with 0x20 folds ASCII capitals
     * to lower case. Anything else, such as "false" or "0", gives true.
     */
    private boolean toBoolean(String s) {
        if ((s.length() == 2)
            && ((s.charAt(0) | 0x20) == 'n')
            && ((s.charAt(1) | 0x20) == 'o')) {

            return false;
        }
        return true;
    }

    private int parseNonNegative(String s) {
        long l = CharKit.parseInt(s, 0, s.length());
        // Any negative result from CharKit.parseInt becomes -1.
        return (l >= 0) ? (int) l : -1;
    }

    private int parseEdge(String s) {
        return EDGE_RAISED;
    }

    private int parseLength(String s) {
        int multiplyBy = 1;
        int result = -1;

        // values without a "px" unit are scaled by 10
        if (s.indexOf("px") == -1) {
            multiplyBy = 10;
        }

        int last = s.length();

        // The whole string is tried first. For a unitless "30", a non-negative result takes the
        // else branch and yields 30 × 10 = 300.
        long l = CharKit.parseInt(s, 0, last);
        if (l < 0) {
            // If that fails, only the first run of decimal digits is parsed. For "300px", first =
            // 0 and last = 3, so the result is 300 with multiplier 1. If there is no digit at all,
            // first stays -1 and the method returns -1.
            int first = -1;
            for (int i = 0; i != last; ++i) {
                char c = s.charAt(i);

                if ((c >= '0') && (c <= '9')) {
                    first = i;
                    break;
                }
            }
            if (first >= 0) {
                for (int i = (first + 1); i != last; ++i) {
                    char c = s.charAt(i);

                    if ((c < '0') || (c > '9')) {
                        last = i;
                        break;
                    }
                }

                l = CharKit.parseInt(s, first, last);

                if (l >= 0) {
                    result = (int) l;
                } else {
                    multiplyBy = 1;
                }
            }
        } else {
            result = (int) l;
        }

        // The guard keeps a failure at -1 instead of scaling it to -10.
        return (result >= 0) ? result * multiplyBy : -1;
    }

    /**
     * Picks one candidate name by key length and then by one distinguishing character, and keeps
     * its code only on an exact match. For example, "height" (length 6, charAt(4) 'h') gets code
     * 9, while "Height" fails equals and gets 0. A length with no case leaves test null and
     * returns 0.
     */
    private static int findKey(String key) {
        int rc = 0;
        String test = null;
        switch (key.length()) {
            case 3: test = "top"; rc = 19; break;
            case 4:
                char k = key.charAt(0);
                if (k == 'e') {
                    test = "edge"; rc = 8;
                } else if (k == 'h') {
                    test = "help"; rc = 10;
                } else if (k == 'l') {
                    test = "left"; rc = 11;
                }
                break;
            case 5:
                k = key.charAt(0);
                if (k == 'm') {
                    test = "modal"; rc = 14;
                } else if (k == 'w') {
                    test = "width"; rc = 22;
                }
                break;
            case 6:
                // Index 4 differs across all five six-letter names: cent-e-r, heig-h-t, scro-l-l,
                // dial-o-g, stat-u-s.
                switch (key.charAt(4)) {
                    case 'e': test = "center"; rc = 1; break;
                    case 'h': test = "height"; rc = 9; break;
                    case 'l': test = "scroll"; rc = 16; break;
                    case 'o': test = "dialog"; rc = 2; break;
                    case 'u': test = "status"; rc = 18; break;
                }
                break;
            case 7:
                k = key.charAt(0);
                if (k == 'm') {
                    test = "menubar"; rc = 13;
                } else if (k == 't') {
                    test = "toolbar"; rc = 20;
                }
                break;
            case 8: test = "location"; rc = 12; break;
            case 9:
                k = key.charAt(0);
                if (k == 'd') {
                    test = "dialogTop"; rc = 6;
                } else if (k == 'r') {
                    test = "resizable"; rc = 15;
                } else if (k == 'u') {
                    test = "unadorned"; rc = 21;
                }
                break;
            case 10:
                // Index 6 separates dialogHide ('H'), dialogLeft ('L') and scrollbars ('b').
                k = key.charAt(6);
                if (k == 'H') {
                    test = "dialogHide"; rc = 4;
                } else if (k == 'L') {
                    test = "dialogLeft"; rc = 5;
                } else if (k == 'b') {
                    test = "scrollbars"; rc = 17;
                }
                break;
            case 11: test = "dialogWidth"; rc = 7; break;
            case 12: test = "dialogHeight"; rc = 3; break;
        }
        if ((test != null)
            && (test != key)
            && !test.equals(key))
        {
            rc = 0;
        }
        return rc;
    }
}
