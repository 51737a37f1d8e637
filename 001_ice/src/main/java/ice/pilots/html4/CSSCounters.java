/*
 * Keeps CSS counters as a stack of name/value pairs in two parallel arrays, with index 0 at the
 * bottom and count - 1 at the top. Each list argument is a Vector that alternates a String name
 * and an Integer value. resetCounters pushes entries on top and removeCounters pops as many pairs
 * as its list holds, so the two are called in matching pairs. incCounters and updateCounters
 * change the topmost entry of a name, or insert a new entry at the bottom, and getCounterValue
 * formats one or all entries of a name.
 */
package ice.pilots.html4;

import java.util.Vector;

/**
 *  CSS2 named counters
 */

class CSSCounters
{
    /**
     * Number of live entries; only indices below it in names and values are meaningful.
     */
    private int count = 0;
    /**
     * Length of both arrays; it starts at 8 and grow doubles it.
     */
    private int capacity = 8;

    private int[] values;
    private String[] names;

    CSSCounters() {
        this.values = new int[capacity];
        this.names = new String[capacity];
    }

    /**
     * Empties the stack but keeps the arrays, so later pushes reuse them.
     */
    void clear() {
        count = 0;
    }

    /**
     * Pushes the pairs in list order, so for the list (a, 1, b, 2) the entry b ends above a, and
     * lookups that scan from the top see b first.
     */
    void resetCounters(Vector list) {
        for(int a = 0; a < list.size(); a += 2) {
            String name = (String)list.elementAt(a + 0);
            Integer value = (Integer)list.elementAt(a + 1);
            //reset counter
            if(count == capacity) grow();
            names[count] = name;
            values[count] = value.intValue();
            count += 1;
        }
    }

    /**
     * Pops size / 2 entries from the top, so a four-element list removes two. This undoes a
     * resetCounters only when that call had a list of the same length and nothing was pushed in
     * between.
     */
    void removeCounters(Vector list) {
        count -= list.size() >> 1;
    }

    /**
     * For each pair, adds the value to the topmost entry with that name; a name with no entry is
     * inserted at the bottom, starting from the given value.
     */
    void incCounters(Vector list) {
        next:
        for(int a = 0; a < list.size(); a += 2) {
            String name = (String)list.elementAt(a + 0);
            Integer value = (Integer)list.elementAt(a + 1);
            //search active name
            for(int b = count - 1; b >= 0; b--) {
                if(names[b].equals(name)) {
                    values[b] += value.intValue();
                    continue next;
                }
            }
            //add new count to the beginning
            if(count == capacity) grow();
            // Shifting both arrays up by one frees index 0 but needs room for count + 1 entries,
            // which is why grow must run first.
            System.arraycopy(names, 0, names, 1, count);
            System.arraycopy(values, 0, values, 1, count);
            count += 1;
            names[0] = name;
            values[0] = value.intValue();
        }
    }

    /**
     * Works like incCounters but assigns the value instead of adding it.
     */
    void updateCounters(Vector list) {
        next:
        for(int a = 0; a < list.size(); a += 2) {
            String name = (String)list.elementAt(a + 0);
            Integer value = (Integer)list.elementAt(a + 1);
            //search active name
            for(int b = count - 1; b >= 0; b--) {
                if(names[b].equals(name)) {
                    values[b] = value.intValue();
                    continue next;
                }
            }
            //add new count to the beginning
            if(count == capacity) grow();
            System.arraycopy(names, 0, names, 1, count);
            System.arraycopy(values, 0, values, 1, count);
            count += 1;
            names[0] = name;
            values[0] = value.intValue();
        }
    }

    /**
     * Returns an empty string when no entry has the name. With nested set, matching entries are
     * joined from bottom to top: for entries x=1 and x=3 and separator ".", the result is "1.3".
     * Otherwise only the topmost entry is formatted, here "3".
     */
    String getCounterValue(String name, boolean nested, String separator, int lStyle) {
        String text = "";
        if(nested) {
            boolean found = false;
            //counters
            for(int a = 0; a < count; a++) {
                if(names[a].equals(name)) {
                    // The separator goes only between matching entries.
                    if(found) text += separator;                         //content separator
                    text += formatCounter(values[a], lStyle);            //content x (type)
                    found = true;
                }
            }
        }
        else {
            //counter
            for(int a = count - 1; a >= 0; a--) {
                if(names[a].equals(name)) {
                    text = formatCounter(values[a], lStyle);             //content x (type)
                    break;
                }
            }
        }
        return text;
    }

    /**
     * Roman styles apply only to positive values; zero, negatives and any unlisted style code fall
     * through to plain decimal.
     */
    private String formatCounter(int value, int lStyle) {
        switch(lStyle)
        {
            case 102: //lower roman
                if(value > 0) return toLowerRoman(value);
                break;
            case 103: //upper roman
                if(value > 0) return toUpperRoman(value);
                break;
            case 105: //lower case letters
            case 106:
                return toLowerAlpha(value);
            case 107: //upper case letters
            case 108:
                return toUpperAlpha(value);
        }
        return String.valueOf(value);
    }

    private String toLowerAlpha(int n) {
        return toAlpha(n, 'a', 'z');
    }

    private String toUpperAlpha(int n) {
        return toAlpha(n, 'A', 'Z');
    }

    /**
     * Writes n in bijective base len, where each letter stands for 1 to len and there is no zero
     * digit. With a to z, 28 becomes 27, which gives 'b' and leaves 1; that becomes 0, which gives
     * 'a', so the result is "ab". Zero returns "@", and a negative value gets a leading minus
     * sign.
     */
    private String toAlpha(int n, int startAt, int endAt) {
        String str = "";
        if(n == 0) return "@";
        int len = endAt - startAt + 1;
        int orig = n;
        if(n < 0) n = -n;
        while(n > 0) {
            //letters count from 1, so shift each digit down by one
            n--;
            str = String.valueOf((char)(startAt + (n % len))) + str;
            n /= len;
        }
        if(orig < 0) str = "-" + str;
        return str;
    }

    /**
     * Builds the numeral one decimal digit at a time, from units to thousands, each digit with its
     * own one, five and ten symbols; 1994 gives "m" + "cm" + "xc" + "iv" = "mcmxciv".
     */
    private String toLowerRoman(int n) {
        String str;
        str = digit(n/   1 % 10,"i","v","x");
        str = digit(n/  10 % 10,"x","l","c") + str;
        str = digit(n/ 100 % 10,"c","d","m") + str;
        str = digit(n/1000 % 10,"m","h"," ") + str;
        return str;
    }

    private String toUpperRoman(int n) {
        String str;
        str = digit(n/   1 % 10,"I","V","X");
        str = digit(n/  10 % 10,"X","L","C") + str;
        str = digit(n/ 100 % 10,"C","D","M") + str;
        str = digit(n/1000 % 10,"M","H"," ") + str;
        return str;
    }

    /**
     * Maps one decimal digit to its numeral, using a as one, b as five and c as ten; 0 or any
     * value outside 1 to 9 gives an empty string.
     */
    private String digit(int n, String a, String b, String c) {
        switch(n) {
            case 1: return a               ;
            case 2: return a+a             ;
            case 3: return a+a+a           ;
            case 4: return a+b             ;
            case 5: return b               ;
            case 6: return b+a             ;
            case 7: return b+a+a           ;
            case 8: return b+a+a+a         ;
            case 9: return a+c             ;
            default: return "";
        }
    }

    /**
     * Doubles capacity and copies only the first count entries into the new arrays.
     */
    private final void grow() {
        capacity *= 2;
        String[] ncnam = new String[capacity];
        int[] ncval = new int[capacity];
        System.arraycopy(names, 0, ncnam, 0, count);
        System.arraycopy(values, 0, ncval, 0, count);
        names = ncnam;
        values = ncval;
    }
}
