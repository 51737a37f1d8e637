/*
 * Turns CSS value text into numbers, colours, URLs and typed length declarations, converts those
 * lengths to pixels, and draws dotted, dashed and style-168 lines with AWT Graphics. Length
 * parsing writes a unit code and a Float into a CSSDecl, and cssLengthToPixels later reads that
 * pair. parseRect builds four such declarations into a CSSRect, which cssClipRectToPixels turns
 * into attr.clip. Colour parsing tries '#' hex, then rgb(), then names, then bare hex. Names
 * resolve through a switch that yields an index into the static PREDEFINED_COLORS array, or else
 * through the static NAMED_COLORS table. addColorDefinition writes to whichever of the two tables
 * a name belongs to, so its changes reach every later lookup.
 */
package ice.pilots.html4;

import ice.util.JavaVersion;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
 *	CSS value parsing and styled line drawing helpers.
 *
 */
class CSSUtil {

	/**
	 * Sentinel returned by parseLength(String) when no length can be read. That method returns
	 * percentages as negative numbers, so a caller must compare against this exact value instead
	 * of testing the sign.
	 */
	static final int INVALID_LENGTH = Integer.MIN_VALUE;


	/**
	 * Works over the whole string; trimming, the trailing-character rule and the fallback to
	 * defValue all come from the range overload.
	 */
	static int parseInt(String s, int defValue) {
		return parseInt(s, 0, s.length(), defValue);
	}

	/**
	 * Parses the digits in s[start, end) after CharKit trims both ends. Example: " 12. " trims to
	 * "12.", the dot is dropped and only "12" reaches CharKit.parseInt.
	 */
	static int parseInt(String s, int start, int end, int defValue) {
		start = CharKit.trimStart(s, start, end);
		end = CharKit.trimEnd(s, start, end);
		// The guard keeps charAt(end - 1) from reading before the range when the trimmed text is
		// empty.
		if (start != end) {
			char ch = s.charAt(end - 1);
			// ignore a trailing quote or dot
			if (ch == '"' || ch == '.') {
				end--;
			}
		}
		// The parsed value is a long, and any negative result counts as failure and becomes
		// defValue, so the only negative this method can return is a negative defValue.
		long value = CharKit.parseInt(s, start, end);
		return value < 0 ? defValue : (int) value;
	}

	/**
	 * Reads a decimal number such as "3.7" and truncates it toward zero, giving 3, after removing
	 * one trailing double quote. Text that Double.valueOf cannot read throws NumberFormatException
	 * to the caller; there is no default value.
	 */
	static int parseIntAsFloat(String s) throws NumberFormatException {
		s = s.trim();
		if (s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1);
		}
		return Double.valueOf(s).intValue();
	}

	/**
	 * Returns the index of the first character in cbuf[start, end) that is not a space, tab,
	 * carriage return, line feed or form feed, or -1 when the range is empty or all whitespace.
	 */
	static int findNonSpace(char[] cbuf, int start, int end) {
		for (; start < end; start++) {
			char ch = cbuf[start];
			if (!(ch == ' ' || ch == 0x09 || ch == 0x0D || ch == 0x0A || ch == 0x0C)) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * Counterpart of findNonSpace over the same five whitespace characters: the index of the first
	 * whitespace in cbuf[start, end), or -1 if there is none.
	 */
	static int findWhitespace(char[] cbuf, int start, int end) {
		for (; start < end; start++) {
			char ch = cbuf[start];
			if (ch == ' ' || ch == 0x09 || ch == 0x0D || ch == 0x0A || ch == 0x0C) {
				return start;
			}
		}
		return -1;
	}


    /**
     * Parses a leading integer; a following '%' makes the result negative.
     * @return	the length, or INVALID_LENGTH
     */
    static int parseLength(String s) {
		int start = 0;
        int end = s.length();
		start = CharKit.trimStart(s, start, end);
		end = CharKit.trimEnd(s, start, end);
		// Blank input goes straight to INVALID_LENGTH.
		if (start != end) {
			int i = start;
			boolean pct = false;
			// Advances i over the leading digits only. The loop stops at the end of the trimmed
			// text or at the first non-digit, and a '%' there is the only suffix it notices; a
			// unit such as "px" is not checked, so "12px" passes just "12" on.
			do {
				char ch = s.charAt(i);
				if ('0' <= ch && ch <= '9') {
					if (++i == end) {
						break;
					}
					continue;
				}
				if (ch == '%') {
					pct = true;
				}
				break;
			} while (true);
			// Parses only the digits in [start, i). Example: " 50% " trims to "50%", i stops on
			// '%' with pct set, and the parsed 50 is returned as -50. Text that starts with a
			// non-digit leaves an empty digit range, and a result is accepted only if
			// CharKit.parseInt gives a non-negative value.
			long value = CharKit.parseInt(s, start, i);
			if (value >= 0) {
				int length = (int) value;
				return pct ? -length : length;
			}
		}
		return INVALID_LENGTH;
    }

    /**
     * Finds the next value in the buffer, skipping leading whitespace and
     * comments. Whitespace inside parentheses or after a comma does not end
     * the value.
     * @return	tuple [start, end] encoded as long like: $end << 32 | $start
     */
    static long findNextValue1(char[] buffer, int start, int end) {

        for (; start < end; ) {
            char ch = buffer[start];
			if (ch == '/' && start + 1 < end && buffer[start + 1] == '*') {
				for (start += 2; start < end; ++start) { 
					if (buffer[start] == '*' && start + 1 < end && buffer[start + 1] == '/') {
						start += 2;
						break;
					} 
				}
                continue;
            } else if (ch == ' ' || ch == 0x09 || ch == 0x0D || ch == 0x0A || ch == 0x0C) {
                ++start;
                continue;
            }
            break;
        }
        // Only whitespace or comments were left, so 0 is returned. A value that is found always
        // has end > start, because its first character is never whitespace, so 0 cannot be
        // confused with a real tuple.
        if (start >= end) {
            return 0;
        }

		// Second phase: scans for the whitespace that ends the value. bracket counts open
		// parentheses, so the spaces inside "rgb(1, 2, 3)" are kept. A comma sets isComma, and the
		// next character that is not a parenthesis clears it. As a result exactly one whitespace
		// character right after a comma is absorbed: "a, b" stays one value, while "a,  b" ends at
		// the second space.
		boolean isComma = false;
		int bracket = 0;
		for (int valEnd = start; valEnd < end; ++valEnd) {
			char ch = buffer[valEnd];
			if (ch == ')') {
				--bracket;
			} else if (ch == '(') {
				++bracket;
			} else if (ch == ',') {
				isComma = true;
			} else if (bracket == 0 && !isComma &&
						(ch == ' ' || ch == 0x09 || ch == 0x0D || ch == 0x0A || ch == 0x0C)) {
				// Packs end into the high 32 bits and start into the low 32 bits. Example: for
				// "rgb(1, 2) x" scanned from 0, the space after ')' at index 9 ends the value,
				// giving (9L << 32) | 0; start is (int) r and end is (int) (r >>> 32).
				return ((long) valEnd << 32) | start;
			} else {
				isComma = false;
			}
		}
		// The value runs to the end of the buffer.
		return ((long) end << 32) | start;

    } 

    /**
     * Fills p_rectDecl from clip text such as "rect(5px, auto, 10px, 0)", taking the tokens as
     * top, right, bottom and left in that order. p_rectDecl changes only when the whole text is
     * "auto" (type 15) or when all four sides were read (type -16 with a CSSRect value); otherwise
     * it keeps what it had.
     */
    static void parseRect(CSSDecl p_rectDecl, String p_inStr) {

        String inStr = CharKit.toLowerCase(p_inStr.trim());
        if (inStr.startsWith("rect(")) {
            // Removes "rect(" and the last character, expected to be ')', leaving "5px, auto,
            // 10px, 0" in the example.
            inStr = inStr.substring(5, inStr.length() - 1);
        }
        // Commas become spaces so the tokenizer can split on whitespace alone; a comma followed by
        // a space just becomes two spaces, and StringTokenizer skips the empty gap.
        inStr = inStr.replace(',', ' ');
        // This test comes after the stripping, so "rect(auto)" also ends up as type 15.
        if (inStr.equals("auto")) {
            p_rectDecl.type = 15;
            return;
        }

        CSSRect rect = new CSSRect();
        StringTokenizer tokenizer = new StringTokenizer(inStr, "\n\r\t ");
        // count advances only for tokens that parse, so a bad token does not use up a side. Tokens
        // after the fourth still increment count but are not stored.
        for (int count=0; tokenizer.hasMoreTokens();) {

            String token = tokenizer.nextToken();
            CSSDecl decl = new CSSDecl(0, 0, null);
            if (token.equals("auto")) {
                decl.type = 15;
            } else {
                char[] src_ta = token.toCharArray();
                // Length tokens go through the CSSDecl overload of parseLength, which sets a unit
                // type and a Float value; in the example "0" is a single character and becomes 0
                // px.
                parseLength(decl, src_ta, 0, src_ta.length);
            }

			// A token whose parse leaves type 0, such as "3q" with a number part that fails to
			// parse, is skipped.
			if (decl.type == 0) {
                continue;
            }

			if (count == 0) {
				rect.declTop = decl;
			} else if (count == 1) {
				rect.declRight = decl;
			} else if (count == 2) {
				rect.declBottom = decl;
			} else if (count == 3) {
				rect.declLeft = decl;
			}
			++count;

        }
    
        // With fewer than four usable sides, as in "rect(1px 2px)", p_rectDecl is left untouched.
        if (rect.declTop != null &&
			rect.declRight != null &&
			rect.declBottom != null &&
			rect.declLeft != null) {
			p_rectDecl.type = -16;
			p_rectDecl.value = rect;
        }
    }

    /**
     * Replaces attr.clip with a new CSSRect in pixels, converting each side through
     * cssLengthToPixels with flag as its scale. A side that is null or of type 15 falls back to 0
     * for top and left and 100000 for right and bottom.
     */
    static void cssClipRectToPixels(CSSRect rect, CSSAttribs attr, int flag) {
        attr.clip = new CSSRect();
        if (rect.declTop != null && rect.declTop.type != 15) {
            attr.clip.top = cssLengthToPixels(rect.declTop, attr, flag);
        } else {
            attr.clip.top = 0;
        }
        if (rect.declRight != null && rect.declRight.type != 15) {
            attr.clip.right = cssLengthToPixels(rect.declRight, attr, flag);
        } else {
            attr.clip.right = 100000;
        }
        if (rect.declBottom != null && rect.declBottom.type != 15) {
            attr.clip.bottom = cssLengthToPixels(rect.declBottom, attr, flag);
        } else {
            attr.clip.bottom = 100000;
        }
        if (rect.declLeft != null && rect.declLeft.type != 15) {
            attr.clip.left = cssLengthToPixels(rect.declLeft, attr, flag);
        } else {
            attr.clip.left = 0;
        }
    }

    /**
     * Extracts the address from url(...) text in buf[first..last], where last is inclusive. Text
     * that does not start with "url", in any case, is treated as a bare address and is only
     * trimmed and unquoted. Returns null when "url" is not followed directly by '(', when no ')'
     * is found, or when a quote appears at only one end.
     */
    static String parseUrl(char[] buf, int first, int last) {

        // Clamping makes last a valid index even when a caller passes an end one past the data.
        if (last >= buf.length) {
            last = buf.length - 1;
        }

        // The "url" prefix is matched case-insensitively, one letter at a time, without changing
        // buf.
        if ((buf[first] == 'u' || buf[first] == 'U') &&
            (buf[first + 1] == 'r' || buf[first + 1] == 'R') &&
            (buf[first + 2] == 'l' || buf[first + 2] == 'L')) {

            first += 3;

            boolean open = false;
            boolean closed = false;
            // Only a '(' immediately after "url" is accepted, so "url (a)" returns null.
            if (buf[first] == '(') {
                open = true;
                ++first;
            } else {
                return null;
            }

            // The closing parenthesis is taken from last if it sits there. Otherwise the nearest
            // ')' found by scanning backward above first is used, and everything after it is
            // dropped. Example: in "url(a)x" with last on 'x', the ')' at index 5 is found and
            // last becomes 4, giving "a".
            if (buf[last] == ')') {
                closed = true;
                --last;
            } else {
                for (int i = last - 1; i > first; i--) {
                    if (buf[i] == ')') {
                        closed = true;
                        last = i - 1;
                        break;
                    }
                }
            }
            if (!open || !closed) {
                return null;
            }
        }

        // Only the space character is trimmed, not tabs or newlines, and the bounds checks keep
        // first from moving past last.
        while (buf[first] == ' ' && first + 1 < last) {
            first++;
        }
        while (buf[last] == ' ' && last - 1 > first) {
            last--;
        }

        // A matching pair of quotes is stripped and the inside is trimmed again. Example: "url(
        // 'a.png' )" with first 0 and last 13 ends with first 6 and last 10, returning "a.png".
        if ((buf[first] == '\"' && buf[last] == '\"') || (buf[first] == '\'' && buf[last] == '\'')) {
            first++;
            last--;
        } else if (buf[first] == '\"' || buf[last] == '\"' || buf[first] == '\'' || buf[last] == '\'') {
            return null;
        }

        while (buf[first] == ' ' && first + 1 < last) {
            first++;
        }
        while (buf[last] == ' ' && last - 1 > first) {
            last--;
        }

        // last is inclusive, hence the + 1 in the length.
        return new String(buf, first, last - first + 1);
    }

    // Index of a predefined color name in PREDEFINED_COLORS, -1 if unknown.
    private static int indexOfColorName(String s) {
        // Works on lowercase input only. The switch on length, and then on a few chosen
        // characters, narrows the input to at most one candidate name; r gets that name's index
        // and known gets its spelling. The indices follow the alphabetical order of
        // PREDEFINED_COLORS, so adding or removing a name means changing both places together.
        int r = -1;
        String known = null;
        switch (s.length()) {
            case 3:
                switch (s.charAt(0)) {
                    case 'r':
                        switch (s.charAt(2)) {
                            case 'd':
                                switch (s.charAt(1)) {
                                    case 'e':
                                        r = 119; known = "red";
                                        break;
                                }
                                break;
                        }
                        break;
                    case 't':
                        switch (s.charAt(2)) {
                            case 'n':
                                switch (s.charAt(1)) {
                                    case 'a':
                                        r = 136; known = "tan";
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 4:
                switch (s.charAt(3)) {
                    case 'a':
                        r = 2; known = "aqua";
                        break;
                    case 'd':
                        r = 51; known = "gold";
                        break;
                    case 'e':
                        switch (s.charAt(0)) {
                            case 'b':
                                switch (s.charAt(2)) {
                                    case 'u':
                                        switch (s.charAt(1)) {
                                            case 'l':
                                                r = 9; known = "blue";
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 'l':
                                switch (s.charAt(2)) {
                                    case 'm':
                                        switch (s.charAt(1)) {
                                            case 'i':
                                                r = 82; known = "lime";
                                                break;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                    case 'k':
                        r = 115; known = "pink";
                        break;
                    case 'l':
                        r = 137; known = "teal";
                        break;
                    case 'm':
                        r = 116; known = "plum";
                        break;
                    case 'n':
                        r = 20; known = "cyan";
                        break;
                    case 'u':
                        r = 114; known = "peru";
                        break;
                    case 'w':
                        r = 133; known = "snow";
                        break;
                    case 'y':
                        switch (s.charAt(2)) {
                            case 'a':
                                switch (s.charAt(0)) {
                                    case 'g':
                                        switch (s.charAt(1)) {
                                            case 'r':
                                                r = 53; known = "gray";
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 'e':
                                switch (s.charAt(0)) {
                                    case 'g':
                                        switch (s.charAt(1)) {
                                            case 'r':
                                                r = 54; known = "grey";
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 'v':
                                switch (s.charAt(0)) {
                                    case 'n':
                                        switch (s.charAt(1)) {
                                            case 'a':
                                                r = 101; known = "navy";
                                                break;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 5:
                switch (s.charAt(0)) {
                    case 'a':
                        r = 4; known = "azure";
                        break;
                    case 'b':
                        switch (s.charAt(4)) {
                            case 'e':
                                r = 5; known = "beige";
                                break;
                            case 'k':
                                r = 7; known = "black";
                                break;
                            case 'n':
                                r = 11; known = "brown";
                                break;
                        }
                        break;
                    case 'c':
                        r = 16; known = "coral";
                        break;
                    case 'g':
                        r = 55; known = "green";
                        break;
                    case 'i':
                        r = 61; known = "ivory";
                        break;
                    case 'k':
                        r = 62; known = "khaki";
                        break;
                    case 'l':
                        r = 84; known = "linen";
                        break;
                    case 'o':
                        r = 103; known = "olive";
                        break;
                    case 'w':
                        switch (s.charAt(4)) {
                            case 'e':
                                r = 143; known = "white";
                                break;
                            case 't':
                                r = 142; known = "wheat";
                                break;
                        }
                        break;
                }
                break;
            case 6:
                switch (s.charAt(3)) {
                    case 'a':
                        r = 139; known = "tomato";
                        break;
                    case 'h':
                        r = 107; known = "orchid";
                        break;
                    case 'i':
                        r = 60; known = "indigo";
                        break;
                    case 'l':
                        switch (s.charAt(0)) {
                            case 'v':
                                r = 141; known = "violet";
                                break;
                            case 'y':
                                r = 145; known = "yellow";
                                break;
                        }
                        break;
                    case 'm':
                        r = 123; known = "salmon";
                        break;
                    case 'n':
                        switch (s.charAt(0)) {
                            case 'o':
                                r = 105; known = "orange";
                                break;
                            case 's':
                                r = 127; known = "sienna";
                                break;
                        }
                        break;
                    case 'o':
                        r = 86; known = "maroon";
                        break;
                    case 'p':
                        r = 118; known = "purple";
                        break;
                    case 'q':
                        r = 6; known = "bisque";
                        break;
                    case 'v':
                        r = 128; known = "silver";
                        break;
                }
                break;
            case 7:
                switch (s.charAt(3)) {
                    case 'b':
                        r = 129; known = "skyblue";
                        break;
                    case 'e':
                        r = 85; known = "magenta";
                        break;
                    case 'g':
                        switch (s.charAt(5)) {
                            case 'a':
                                r = 42; known = "dimgray";
                                break;
                            case 'e':
                                r = 43; known = "dimgrey";
                                break;
                        }
                        break;
                    case 'h':
                        r = 48; known = "fuchsia";
                        break;
                    case 'k':
                        r = 32; known = "darkred";
                        break;
                    case 'l':
                        r = 102; known = "oldlace";
                        break;
                    case 'm':
                        r = 19; known = "crimson";
                        break;
                    case 'p':
                        r = 58; known = "hotpink";
                        break;
                    case 's':
                        r = 138; known = "thistle";
                        break;
                }
                break;
            case 8:
                switch (s.charAt(4)) {
                    case 'a':
                        r = 99; known = "moccasin";
                        break;
                    case 'b':
                        r = 21; known = "darkblue";
                        break;
                    case 'c':
                        r = 22; known = "darkcyan";
                        break;
                    case 'g':
                        switch (s.charAt(6)) {
                            case 'a':
                                r = 24; known = "darkgray";
                                break;
                            case 'e':
                                r = 26; known = "darkgrey";
                                break;
                        }
                        break;
                    case 'h':
                        r = 126; known = "seashell";
                        break;
                    case 'n':
                        r = 63; known = "lavender";
                        break;
                    case 'p':
                        r = 40; known = "deeppink";
                        break;
                    case 'r':
                        r = 125; known = "seagreen";
                        break;
                    case 's':
                        r = 18; known = "cornsilk";
                        break;
                    case 'y':
                        r = 57; known = "honeydew";
                        break;
                }
                break;
            case 9:
                switch (s.charAt(0)) {
                    case 'a':
                        r = 0; known = "aliceblue";
                        break;
                    case 'b':
                        r = 12; known = "burlywood";
                        break;
                    case 'c':
                        switch (s.charAt(1)) {
                            case 'a':
                                r = 13; known = "cadetblue";
                                break;
                            case 'h':
                                r = 15; known = "chocolate";
                                break;
                        }
                        break;
                    case 'd':
                        switch (s.charAt(8)) {
                            case 'i':
                                r = 27; known = "darkkhaki";
                                break;
                            case 'n':
                                r = 25; known = "darkgreen";
                                break;
                        }
                        break;
                    case 'f':
                        r = 45; known = "firebrick";
                        break;
                    case 'g':
                        switch (s.charAt(8)) {
                            case 'd':
                                r = 52; known = "goldenrod";
                                break;
                            case 'o':
                                r = 49; known = "gainsboro";
                                break;
                        }
                        break;
                    case 'i':
                        r = 59; known = "indianred";
                        break;
                    case 'l':
                        switch (s.charAt(5)) {
                            case 'b':
                                r = 67; known = "lightblue";
                                break;
                            case 'c':
                                r = 69; known = "lightcyan";
                                break;
                            case 'g':
                                switch (s.charAt(7)) {
                                    case 'a':
                                        r = 71; known = "lightgray";
                                        break;
                                    case 'e':
                                        r = 73; known = "lightgrey";
                                        break;
                                }
                                break;
                            case 'p':
                                r = 74; known = "lightpink";
                                break;
                            case 'r':
                                switch (s.charAt(1)) {
                                    case 'a':
                                        r = 65; known = "lawngreen";
                                        break;
                                    case 'i':
                                        r = 83; known = "limegreen";
                                        break;
                                }
                                break;
                        }
                        break;
                    case 'm':
                        switch (s.charAt(8)) {
                            case 'e':
                                r = 98; known = "mistyrose";
                                break;
                            case 'm':
                                r = 97; known = "mintcream";
                                break;
                        }
                        break;
                    case 'o':
                        switch (s.charAt(8)) {
                            case 'b':
                                r = 104; known = "olivedrab";
                                break;
                            case 'd':
                                r = 106; known = "orangered";
                                break;
                        }
                        break;
                    case 'p':
                        switch (s.charAt(8)) {
                            case 'f':
                                r = 113; known = "peachpuff";
                                break;
                            case 'n':
                                r = 109; known = "palegreen";
                                break;
                        }
                        break;
                    case 'r':
                        switch (s.charAt(8)) {
                            case 'e':
                                r = 121; known = "royalblue";
                                break;
                            case 'n':
                                r = 120; known = "rosybrown";
                                break;
                        }
                        break;
                    case 's':
                        switch (s.charAt(7)) {
                            case 'a':
                                r = 131; known = "slategray";
                                break;
                            case 'e':
                                r = 132; known = "slategrey";
                                break;
                            case 'u':
                                switch (s.charAt(1)) {
                                    case 'l':
                                        r = 130; known = "slateblue";
                                        break;
                                    case 't':
                                        r = 135; known = "steelblue";
                                        break;
                                }
                                break;
                        }
                        break;
                    case 't':
                        r = 140; known = "turquoise";
                        break;
                }
                break;
            case 10:
                switch (s.charAt(8)) {
                    case 'a':
                        r = 68; known = "lightcoral";
                        break;
                    case 'e':
                        switch (s.charAt(0)) {
                            case 'b':
                                r = 10; known = "blueviolet";
                                break;
                            case 'd':
                                r = 39; known = "darkviolet";
                                break;
                            case 'l':
                                r = 72; known = "lightgreen";
                                break;
                        }
                        break;
                    case 'g':
                        r = 30; known = "darkorange";
                        break;
                    case 'i':
                        switch (s.charAt(0)) {
                            case 'd':
                                r = 31; known = "darkorchid";
                                break;
                            case 'p':
                                r = 112; known = "papayawhip";
                                break;
                        }
                        break;
                    case 'k':
                        r = 144; known = "whitesmoke";
                        break;
                    case 'n':
                        r = 3; known = "aquamarine";
                        break;
                    case 'o':
                        r = 33; known = "darksalmon";
                        break;
                    case 's':
                        r = 14; known = "chartreuse";
                        break;
                    case 't':
                        r = 50; known = "ghostwhite";
                        break;
                    case 'u':
                        switch (s.charAt(0)) {
                            case 'd':
                                r = 44; known = "dodgerblue";
                                break;
                            case 'm':
                                r = 88; known = "mediumblue";
                                break;
                            case 'p':
                                r = 117; known = "powderblue";
                                break;
                        }
                        break;
                    case 'w':
                        r = 124; known = "sandybrown";
                        break;
                }
                break;
            case 11:
                switch (s.charAt(5)) {
                    case 'a':
                        r = 28; known = "darkmagenta";
                        break;
                    case 'e':
                        r = 122; known = "saddlebrown";
                        break;
                    case 'g':
                        r = 134; known = "springgreen";
                        break;
                    case 'k':
                        r = 41; known = "deepskyblue";
                        break;
                    case 'l':
                        r = 46; known = "floralwhite";
                        break;
                    case 'o':
                        r = 100; known = "navajowhite";
                        break;
                    case 's':
                        r = 75; known = "lightsalmon";
                        break;
                    case 't':
                        r = 47; known = "forestgreen";
                        break;
                    case 'w':
                        r = 146; known = "yellowgreen";
                        break;
                    case 'y':
                        switch (s.charAt(0)) {
                            case 'g':
                                r = 56; known = "greenyellow";
                                break;
                            case 'l':
                                r = 81; known = "lightyellow";
                                break;
                        }
                        break;
                }
                break;
            case 12:
                switch (s.charAt(7)) {
                    case 'g':
                        r = 34; known = "darkseagreen";
                        break;
                    case 'i':
                        r = 66; known = "lemonchiffon";
                        break;
                    case 'r':
                        r = 89; known = "mediumorchid";
                        break;
                    case 't':
                        r = 96; known = "midnightblue";
                        break;
                    case 'u':
                        r = 90; known = "mediumpurple";
                        break;
                    case 'w':
                        r = 1; known = "antiquewhite";
                        break;
                    case 'y':
                        r = 77; known = "lightskyblue";
                        break;
                }
                break;
            case 13:
                switch (s.charAt(9)) {
                    case 'b':
                        r = 35; known = "darkslateblue";
                        break;
                    case 'g':
                        switch (s.charAt(11)) {
                            case 'a':
                                r = 36; known = "darkslategray";
                                break;
                            case 'e':
                                r = 37; known = "darkslategrey";
                                break;
                        }
                        break;
                    case 'l':
                        r = 64; known = "lavenderblush";
                        break;
                    case 'n':
                        switch (s.charAt(0)) {
                            case 'd':
                                r = 23; known = "darkgoldenrod";
                                break;
                            case 'p':
                                r = 108; known = "palegoldenrod";
                                break;
                        }
                        break;
                    case 'o':
                        switch (s.charAt(0)) {
                            case 'd':
                                r = 38; known = "darkturquoise";
                                break;
                            case 'p':
                                r = 110; known = "paleturquoise";
                                break;
                        }
                        break;
                    case 'r':
                        r = 76; known = "lightseagreen";
                        break;
                    case 't':
                        r = 111; known = "palevioletred";
                        break;
                }
                break;
            case 14:
                switch (s.charAt(6)) {
                    case 'e':
                        r = 8; known = "blanchedalmond";
                        break;
                    case 'i':
                        r = 29; known = "darkolivegreen";
                        break;
                    case 'l':
                        switch (s.charAt(12)) {
                            case 'a':
                                r = 78; known = "lightslategray";
                                break;
                            case 'e':
                                r = 79; known = "lightslategrey";
                                break;
                        }
                        break;
                    case 'o':
                        r = 17; known = "cornflowerblue";
                        break;
                    case 's':
                        r = 91; known = "mediumseagreen";
                        break;
                    case 't':
                        r = 80; known = "lightsteelblue";
                        break;
                }
                break;
            case 15:
                switch (s.charAt(6)) {
                    case 's':
                        r = 92; known = "mediumslateblue";
                        break;
                    case 't':
                        r = 94; known = "mediumturquoise";
                        break;
                    case 'v':
                        r = 95; known = "mediumvioletred";
                        break;
                }
                break;
            case 16:
                r = 87; known = "mediumaquamarine";
                break;
            case 17:
                r = 93; known = "mediumspringgreen";
                break;
            case 20:
                r = 70; known = "lightgoldenrodyellow";
                break;
        }
        // The switch only looks at some characters, so the full spelling is compared last.
        // Example: "bold" has length 4 and ends in 'd', which picks 51 for "gold"; this check then
        // rejects it with -1. A string that is the very same object as known skips equals. When
        // known is still null, no branch matched and r is already -1.
        if (known != null && known != s && !known.equals(s)) {
            r = -1;
        }
        return r;
    }

	/**
	 * Registers or overrides a colour name, case-insensitively. A predefined name overwrites its
	 * slot in the shared PREDEFINED_COLORS array, so every later lookup sees the new value; any
	 * other name goes into NAMED_COLORS under its lowercase key.
	 */
	static void addColorDefinition(String p_color, Color p_colorValue) {
        String key = CharKit.toLowerCase(p_color);
        int index = indexOfColorName(key);
        if (index >= 0) {
            PREDEFINED_COLORS[index] = p_colorValue;
        } else {
            NAMED_COLORS.put(key, p_colorValue);
        }
	}

    /**
     * Expects a lowercase name. Predefined names are resolved through indexOfColorName first, and
     * only other names reach NAMED_COLORS, so an entry there can never hide a predefined colour.
     */
    private static Color lookupColor(String s) {
        int index = indexOfColorName(s);
        Color r;
        if (index >= 0) {
            r = PREDEFINED_COLORS[index];
        } else {
            r = (Color) NAMED_COLORS.get(s);
        }
        return r;
    }

    /**
     * Converts a known color name to "#RRGGBB"; other input is returned unchanged.
     */
    static String convertColorNameToRGB(String p_colorName) {
        Color color = lookupColor(CharKit.toLowerCase(p_colorName));
		if (color != null) {
			int rgb = color.getRGB();
			char[] buffer = new char[7];
			buffer[0] = '#';
			// getRGB keeps alpha in bits 24 to 31, and the loop skips them by reading six nibbles
			// from shift 20 down to 0, red first. Example: "Red" lowercases to "red", getRGB is
			// 0xFFFF0000, and the result is "#FF0000" with uppercase hex digits.
			for (int k = 1, i = 20; i >= 0; i -= 4, ++k) {
				int digit = (0xF & (rgb >> i));
				buffer[k] = (digit < 10 ? (char) ('0' + digit) : (char) ('A' + digit - 10));
			}
			return new String(buffer, 0, 7);
		}
        return p_colorName;
    } 


    /**
     * Reads a colour from buf[first, first + sz). Returns null for fewer than two characters, for
     * a '#' form shorter than four, or for text that none of the forms accept. Invalid hex digits
     * count as 0, so "#zz0000" still gives black.
     */
    static Color parseColor(char[] buf, int first, int sz) {
        // Two characters are needed because buf[first + 1] is read below for every form.
        if (sz < 2) {
            return null;
        }

        int last = first + sz;
        char ch = buf[first];
        char ch1 = buf[first + 1];
        if (ch == '#') {
			int r = 0;
			int g = 0;
			int b = 0;
            // These lengths include the '#'. Seven or more uses the first six digits and ignores
            // the rest, exactly six fills blue's low nibble with 0, and four or five uses the
            // first three digits in short form.
            if (last - first < 4) {
                return null;
            } else if (last - first >= 7) {
                // Example: "#1e90ff" gives (30, 144, 255).
                r = (hexDigitValue(buf[first + 1]) << 4) | hexDigitValue(buf[first + 2]);
                g = (hexDigitValue(buf[first + 3]) << 4) | hexDigitValue(buf[first + 4]);
                b = (hexDigitValue(buf[first + 5]) << 4) | hexDigitValue(buf[first + 6]);
            } else if (last - first == 6) {
                // Example: "#12345" gives (0x12, 0x34, 0x50) = (18, 52, 80).
                r = (hexDigitValue(buf[first + 1]) << 4) | hexDigitValue(buf[first + 2]);
                g = (hexDigitValue(buf[first + 3]) << 4) | hexDigitValue(buf[first + 4]);
                b = (hexDigitValue(buf[first + 5]) << 4) | 0;
            } else if (last - first < 6) {
                // Short form repeats each digit: "#F80" gives (16 * 15 + 15, 16 * 8 + 8, 0) =
                // (255, 136, 0). A fourth digit, as in "#abcd", is ignored.
                int red = hexDigitValue(buf[first + 1]);
                int green = hexDigitValue(buf[first + 2]);
                int blue = hexDigitValue(buf[first + 3]);
                r = ((red << 4) + red);
                g = ((green << 4) + green);
                b = ((blue << 4) + blue);
            }
            return new Color(r, g, b);
        } else if ((ch == 'r' || ch == 'R') && (ch1 == 'g' || ch1 == 'G')) {
            // Skips the four characters of "rgb(" and leaves out the last character, expected to
            // be ')'.
            first += 4;
            --last;

            boolean isFraction = false;
            boolean isPercent = false;
            int i = first;
            int r = 0;
            // Each component loop reads up to the next comma and consumes it. Digits build an
            // integer. A '.' stops later digits from counting, and a '%' anywhere in the part
            // marks it as a percentage. Every other character, spaces and signs included, is
            // ignored.
            while (i < last) {
				ch = buf[i];
				if (ch == ',') {
					++i;
					break;
				} else if (ch == '.') {
					isFraction = true;
				} else if (ch == '%') {
					isPercent = true;
				} else if (ch >= '0' && ch <= '9') {
					if (!isFraction) {
						r = (r * 10 + ch - '0');
					}
				}
				++i;
			}
            // A percentage is scaled by 255 / 100 with integer division, so 50% gives 127; the
            // value is then clamped to 0..255.
            if (isPercent) {
                r = (r * 255) / 100;
            }
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }

			// Green follows the same rules. This loop increments i in its header, yet a comma
			// still leaves i just past it, because break skips that increment.
			isFraction = false;
            isPercent = false;
            int g = 0;
            for (; i < last; i++) {
				ch = buf[i];
				if (ch == ',') {
					++i;
					break;
				} else if (ch == '.') {
					isFraction = true;
				} else if (ch == '%') {
					isPercent = true;
				} else if (ch >= '0' && ch <= '9') {
					if (!isFraction) {
						g = (g * 10 + ch - '0');
					}
				}
			}
            if (isPercent) {
                g = (g * 255) / 100;
            }
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }

			// Blue reads to the end, so "rgb(50%, 100, 300)" ends as (127, 100, 255) after the
			// clamp.
			isFraction = false;
            isPercent = false;
            int b = 0;
            while (i < last) {
				ch = buf[i];
				if (ch == ',') {
					++i;
					break;
				} else if (ch == '.') {
					isFraction = true;
				} else if (ch == '%') {
					isPercent = true;
				} else if (ch >= '0' && ch <= '9') {
					if (!isFraction) {
						b = (b * 10 + ch - '0');
					}
				}
				++i;
            }
            if (isPercent) {
                b = (b * 255) / 100;
            }
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
 
            return new Color(r, g, b);
        }

        // Names are matched on a lowercase copy, so buf is not changed. Because names are tried
        // before the bare-hex form below, a known six-letter name is read as a name, not as hex.
        char[] downcased = new char[sz];
        System.arraycopy(buf, first, downcased, 0, sz);
        CharKit.asciiToLowerCase(downcased, 0, sz);
        Color color = lookupColor(new String(downcased)); 
		if (color != null) {
			return color;
		}

        // Example: "ff8000" gives (255, 128, 0). A single non-hex character, or a length other
        // than six, gives null.
        if (sz == 6) {
            // six hex digits without a leading '#'
            boolean allDigits = true;
            char ch4 = buf[first];
            for (int i=0; i < 6; i++) {
                char c = buf[i + first];
                if ((c < '0' || c > '9') && 
                    (c < 'A' || c > 'F') && 
                    (c < 'a' || c > 'f')) {
                    allDigits = false;
                    break;
                }
            }
            if (allDigits) {
                int r = 0;
                int g = 0;
                int b = 0;
                r = (hexDigitValue(buf[first + 0]) << 4) | hexDigitValue(buf[first + 1]);
                g =  (hexDigitValue(buf[first + 2]) << 4) | hexDigitValue(buf[first + 3]);
                b =  (hexDigitValue(buf[first + 4]) << 4) | hexDigitValue(buf[first + 5]);
                return new Color(r, g, b);
            } else
                return null;

        } else {
            return null;
        }

    }


    /**
     * Sets p_decl.type to a unit code and p_decl.value to a Float for the length in ch_a[p_index,
     * p_index + p_length). The unit code comes from the last two characters, compared
     * case-insensitively, and text with no known unit is treated as px (-7). A number that fails
     * to parse sets type to 0, except in the percent case.
     */
    static void parseLength(CSSDecl p_decl, char[] ch_a, int p_index, int p_length) {

        // A single character is read as a digit count of pixels; a non-digit such as "a" becomes 0
        // px instead of an error.
        if (p_length == 1) {
            int dif = ch_a[p_index];
            if (dif < 48 || dif > 57) {
                dif = 0;
            } else {
                dif = dif - 48;
            }

            p_decl.type = -7;
            p_decl.value = new Float((float) dif);
            return;
        }

		char c0 = ch_a[p_index + p_length - 1];
		boolean isPercent = c0 == '%';
		// In the percent case the text before '%' is the number and the type is -4. If that text
		// does not parse, the exception comes before either assignment, so type and value both
		// keep what they had.
		if (isPercent) {
            try {
                p_decl.value = new Float(new String(ch_a, p_index, p_length - 1));
                p_decl.type = -4;
            } catch (Exception e) {
            }
			return;
		}

        // Example: "12pt" has c1 'p' and c0 't', so the type is -11 and the value comes from "12";
        // "1.5EM" gives -5 with 1.5.
        char c1 = ch_a[p_index + p_length - 2];
        if ((c1 == 'e' || c1 == 'E') && (c0 == 'm' || c0 == 'M')) {
			p_decl.type = -5; // em
		} else if ((c1 == 'e' || c1 == 'E') && (c0 == 'x' || c0 == 'X')) {
			p_decl.type = -6; // ex
        } else if ((c1 == 'p' || c1 == 'P') && (c0 == 'x' || c0 == 'X')) {
			p_decl.type = -7; // px
        } else if ((c1 == 'i' || c1 == 'I') && (c0 == 'n' || c0 == 'N') ) {
			p_decl.type = -8; // in
        } else if ((c1 == 'c' || c1 == 'C') && (c0 == 'm' || c0 == 'M') ) {
			p_decl.type = -9; // cm
        } else if ((c1 == 'm' || c1 == 'M') && (c0 == 'm' || c0 == 'M') ) {
			p_decl.type = -10; // mm
        } else if ((c1 == 'p' || c1 == 'P') && (c0 == 't' || c0 == 'T') ) {
			p_decl.type = -11; // pt
        } else if ((c1 == 'p' || c1 == 'P') && (c0 == 'c' || c0 == 'C') ) {
			p_decl.type = -12; // pc
        } else {
            // No known suffix, so px is assumed. Whether two characters are stripped depends only
            // on c0 below, so "15" keeps both digits and reads 15.
            p_decl.type = -7;
        }

        try {
			// a trailing digit means there is no unit suffix
			if (Character.isDigit(c0)) {
				p_decl.value = new Float(new String(ch_a, p_index, p_length));
			} else {
				p_decl.value = new Float(new String(ch_a, p_index, p_length - 2));
			}
        } catch (Exception e) {
            // A failed parse, such as "3q" leaving an empty number, marks the declaration with
            // type 0, which parseRect treats as unusable.
            p_decl.type = 0;
        }
    }

    /**
     * Converts a parsed length to pixels. Percent, em and ex return early without scaling. Every
     * other unit becomes pixels, is scaled by p_lengthToConvert / 256 and is rounded, so a scale
     * of 256 keeps the size and 128 halves it.
     */
    static int cssLengthToPixels(CSSDecl p_decl, CSSAttribs p_attr, int p_lengthToConvert) {

        float length = 0.0f;

        // A value that is null or not a Float makes the unboxing or the cast throw, and the method
        // returns 0.
        try {
            length = (Float) p_decl.value;
        } catch (Exception e) {
            return 0;
        }
        switch (p_decl.type) {
        case -4: // percent
            // A percentage returns its plain number, so 50% gives 50.
            return (int) length;
        case -7: // px
            break;
        case -6: // ex
            // Example with font_size 16: 2ex gives 16 here and 2em gives 32 below, both truncated
            // to int.
            return (int) (0.5f * length * p_attr.font_size);
        case -5: // em
            return (int) (length * p_attr.font_size);
        case -8: // in
            // Physical units multiply by the screen resolution and divide by 2.54 for cm, 25.4 for
            // mm, 72 for pt and 6 for pc, so the resolution acts as pixels per inch. Example: 12pt
            // at 96 gives 12 * 96 / 72 = 16.
            length = length * p_attr.sdata.fontCache.getScreenResolution();
            break;
        case -9: // cm
            length = length * p_attr.sdata.fontCache.getScreenResolution() / 2.54f;
            break;
        case -10: // mm
            length = length * p_attr.sdata.fontCache.getScreenResolution() / 25.4f;
            break;
        case -11: // pt
            length = length * p_attr.sdata.fontCache.getScreenResolution() / 72.0f;
            break;
        case -12: // pc
            length = length * 12.0f * p_attr.sdata.fontCache.getScreenResolution() / 72.0f;
            break;
        // px and any other type code keep the stored number as pixels.
        default:
            break;
		}
        // Continuing the 12pt example with a scale of 128: 16 * 128 / 256 = 8.
        length = (length * p_lengthToConvert) / 256.0f;
        // A positive result under one pixel, such as 0.4, is raised to 1 so that a thin non-zero
        // length still gets a pixel. Values of 0.01 or less round to 0, and negative values are
        // not affected by this check.
        if ((length > 0.01) && (length < 1.0)) {
            length = 1.0f;
        }
        return Math.round(length);
    }

	/**
	 * Value of one hex digit in either case; any other character counts as 0 instead of being
	 * rejected.
	 */
	private static int hexDigitValue(char c) {
		if (c >= '0' && c <= '9') {
			return (c - '0');
		} else if (c >= 'a' && c <= 'f') {
			return (10 + c - 'a');
		} else if (c >= 'A' && c <= 'F') {
			return (10 + c - 'A');
		} else {
			return 0;
		}
	}

	/**
	 * When cached is true, returns c's RGB at alpha 0x78, about 47 percent opaque; otherwise
	 * returns a fixed opaque (128, 128, 255) and ignores c.
	 */
	static Color getImageSelectionColor(Color c, boolean cached) {
		return cached
			? new Color(c.getRed(), c.getGreen(), c.getBlue(), 0x78)
			: new Color(0x80, 0x80, 0xFF);
	}

	/**
	 * Formats as "rgb(r,g,b)" with no spaces and drops alpha, so Color.red gives "rgb(255,0,0)".
	 * null gives an empty string, and a value that is not a Color throws ClassCastException at the
	 * cast.
	 */
	static String colorToString(Object value) {
		Color color = (Color) value;
		if (color == null) {
			return "";
		}
		return new StringBuffer()
			.append("rgb(")
			.append(color.getRed())
			.append(",")
			.append(color.getGreen())
			.append(",")
			.append(color.getBlue())
			.append(")")
			.toString();
    }

    // Maps a CSS cursor value to a java.awt.Cursor type, -1 if there is none.
    static int cssCursorToAWT(int p_value) {
        // 25 and 159 both map to HAND_CURSOR, and 37 is listed but maps to -1 just like any
        // unlisted value.
        switch (p_value) {
        case 23:
            return Cursor.CROSSHAIR_CURSOR;
        case 24:
            return Cursor.DEFAULT_CURSOR;
        case 25:
            return Cursor.HAND_CURSOR;
        case 26:
            return Cursor.MOVE_CURSOR;
        case 27:
            return Cursor.E_RESIZE_CURSOR;
        case 28:
            return Cursor.NE_RESIZE_CURSOR;
        case 29:
            return Cursor.NW_RESIZE_CURSOR;
        case 30:
            return Cursor.N_RESIZE_CURSOR;
        case 31:
            return Cursor.SE_RESIZE_CURSOR;
        case 32:
            return Cursor.SW_RESIZE_CURSOR;
        case 33:
            return Cursor.S_RESIZE_CURSOR;
        case 34:
            return Cursor.W_RESIZE_CURSOR;
        case 35:
            return Cursor.TEXT_CURSOR;
        case 36:
            return Cursor.WAIT_CURSOR;
        case 37:
            return -1;
        case 159:
            return Cursor.HAND_CURSOR;
        }
        return -1;
    }

	/**
	 * Draws a horizontal or vertical line of the given thickness in style 148 (dotted), 149
	 * (dashed) or 168 by filling squares or bars. A thickness of 1, and any other style, hand off
	 * to the five-argument overload. For the three patterned styles, a line that is neither
	 * horizontal nor vertical draws nothing.
	 */
	static void drawStyledLine(Graphics g, int x0, int y0, int x1, int y1, int style, int thickness) {

		// Swaps the endpoints so the loops below can run from low to high. Both coordinates swap
		// together, which is harmless for a horizontal or vertical line because the fixed axis
		// holds equal values.
		if (x0 > x1 || y0 > y1) {
			int tmp = x0; x0 = x1; x1 = tmp;
			tmp = y0; y0 = y1; y1 = tmp;
		}

		if (thickness == 1) {
			drawStyledLine(g, x0, y0, x1, y1, style);
			return;
		}

		int dsh_length;
		int gap_length;

		switch (style) {
		case 148: // dotted
			// Dots are squares thickness wide, one every 2 * thickness, and the last square is
			// trimmed to end at x1. Example: x0 0, x1 10 and thickness 3 fill squares at 0 and 6,
			// and the next start, 12, ends the loop. Trimming thickness shrinks both sides of that
			// last square, since width and height use the same variable.
			gap_length = thickness * 2; 
			if (y0 == y1) { 
				for (int i = x0; i < x1; i = i + gap_length) {
					if ((i + thickness) > x1) {
						thickness = x1 - i;
					}
					g.fillRect(i, y0, thickness, thickness);
				}
			} else if (x0 == x1) {
				for (int i = y0; i < y1; i = i + gap_length) {
					if ((i + thickness) > y1) {
						thickness = y1 - i;
					}
					g.fillRect(x0, i, thickness, thickness);
				}
			}
			break;
		case 149: // dashed
			// Dashes and gaps are each three times the thickness, so a new dash starts every 6 *
			// thickness. Example: thickness 2 from 0 to 20 fills 6-long bars at 0 and 12, and a
			// last dash that would pass x1 is cut to end there.
			dsh_length = thickness * 3; 
			gap_length = thickness * 3; 
			if (y0 == y1) { 
				for (int i = x0; i < x1; i = i + dsh_length + gap_length) {
					if ((i + dsh_length) > x1) {
						dsh_length = x1 - i;
					}
					g.fillRect(i, y0, dsh_length, thickness);
				}
			} else if (x0 == x1) {
				for (int i = y0; i < y1; i = i + dsh_length + gap_length) {
					if ((i + dsh_length) > y1) {
						dsh_length = y1 - i;
					}
					g.fillRect(x0, i, thickness, dsh_length);
				}
			}                            
			break;
		// Style 168 fills the same squares as dotted, but its loops use <=, so a square may start
		// on the end point, where trimming gives it zero size. The two branches differ only in the
		// drawing mode.
		case 168: 
			if (JavaVersion.IS_MAC_OS) { 
				gap_length = thickness * 2; 
				if (y0 == y1) { 
					for (int i = x0; i <= x1; i = i + gap_length) {
						if ((i + thickness) > x1) {
							thickness = x1 - i;
						}
						g.fillRect(i, y0, thickness, thickness);
					}
				} else if (x0 == x1) {
					for (int i = y0; i <= y1; i = i + gap_length) {
						if ((i + thickness) > y1) {
							thickness = y1 - i;
						}
						g.fillRect(x0, i, thickness, thickness);
					}
				}
				g.setPaintMode();
			} else { 
				// Outside Mac OS the squares are drawn in XOR mode against white. setPaintMode
				// afterwards leaves g in paint mode whatever mode it had before, in both branches.
				g.setXORMode(Color.white);
				gap_length = thickness * 2; 
				if (y0 == y1) { 
					for (int i = x0; i <= x1; i = i + gap_length) {
						if ((i + thickness) > x1) {
							thickness = x1 - i;
						}
						g.fillRect(i, y0, thickness, thickness);
					}
				} else if (x0 == x1) { 
					for (int i = y0; i <= y1; i = i + gap_length) {
						if ((i + thickness) > y1) {
							thickness = y1 - i;
						}
						g.fillRect(x0, i, thickness, thickness);
					}
				}
				g.setPaintMode();
			}
			break;
		default: 
			// Any other style goes to the one-pixel overload, which draws a plain line whatever
			// the thickness.
			drawStyledLine(g, x0, y0, x1, y1, style);
			break;
		}
	}

	/**
	 * One-pixel version. It does not reorder the endpoints, so a direct call with x0 > x1 or y0 >
	 * y1 draws nothing for the patterned styles.
	 */
	static void drawStyledLine(Graphics g, int x0, int y0, int x1, int y1, int style) {

		switch (style) {
		case 148: // dotted
			if (y0 == y1) { // horizontal line
				// Sets single pixels at every second position from x0 and stops before x1: the
				// range 0 to 6 sets 0, 2 and 4.
				for (int i = x0; i < x1; i = i + 2) {
					g.drawLine(i, y0, i, y0);
				}
			} else if (x0 == x1) {
				for (int i = y0; i < y1; i = i + 2) {
					g.drawLine(x0, i, x0, i);
				}
			}
			break;
		case 149: // dashed
			if (y0 == y1) { // horizontal line
				// A dash starts every 6 pixels and runs from i to i + 2, which is three pixels
				// because drawLine includes both ends; the dash end is clipped to x1 - 1. Example:
				// 0 to 10 draws 0..2 and 6..8, and with x1 at 8 the second dash is cut to 6..7.
				for (int i = x0; i < x1; i = i + 6) {
					int length = (i + 2);
					if (length > x1 - 1) {
						length = x1 - 1;
					}
					g.drawLine(i, y0, length, y0);
				}
			} else if (x0 == x1) {
				for (int i = y0; i < y1; i = i + 6) {
					int length = (i + 2);
					if (length > y1 - 1) {
						length = y1 - 1;
					}
					g.drawLine(x0, i, x0, length);
				}
			}
			break;
		// Pixels start one step in from x0 or y0, so for 0 to 6 they land at 1, 3 and 5, the
		// positions that dotted leaves empty. XOR against white is used except on Mac OS, and
		// paint mode is set afterwards in both cases.
		case 168:
			if (!JavaVersion.IS_MAC_OS) {
				g.setXORMode(Color.white);
			}

			if (y0 == y1) { 
				for (int i = (x0 + 1); i < x1; i = i + 2) {
					g.drawLine(i, y0, i, y0);
				}
			} else if (x0 == x1) {
				for (int i = (y0 + 1); i < y1; i = i + 2) {
					g.drawLine(x0, i, x0, i);
				}
			}
			g.setPaintMode();
			break;
		default:
			// Other styles draw an ordinary one-pixel line, diagonal ones included.
			g.drawLine(x0, y0, x1, y1);
			break;
		}
	}

	// predefined colors, indexed by indexOfColorName
	private static final Color[] PREDEFINED_COLORS = {
		  new Color( 0xF0F8FF )  // "aliceblue"
		, new Color( 0xFAEBD7 )  // "antiquewhite"
		, new Color( 0x00FFFF )  // "aqua"
		, new Color( 0x7FFFD4 )  // "aquamarine"
		, new Color( 0xF0FFFF )  // "azure"
		, new Color( 0xF5F5DC )  // "beige"
		, new Color( 0xFFE4C4 )  // "bisque"
		, Color.black            // "black"
		, new Color( 0xFFEBCD )  // "blanchedalmond"
		, new Color( 0x0000FF )  // "blue"
		, new Color( 0x8A2BE2 )  // "blueviolet"
		, new Color( 0xA52A2A )  // "brown"
		, new Color( 0xDEB887 )  // "burlywood"
		, new Color( 0x5F9EA0 )  // "cadetblue"
		, new Color( 0x7FFF00 )  // "chartreuse"
		, new Color( 0xD2691E )  // "chocolate"
		, new Color( 0xFF7F50 )  // "coral"
		, new Color( 0x6495ED )  // "cornflowerblue"
		, new Color( 0xFFF8DC )  // "cornsilk"
		, new Color( 0xDC143C )  // "crimson"
		, new Color( 0x00FFFF )  // "cyan"
		, new Color( 0x00008B )  // "darkblue"
		, new Color( 0x008B8B )  // "darkcyan"
		, new Color( 0xB8860B )  // "darkgoldenrod"
		, new Color( 0xA9A9A9 )  // "darkgray"
		, new Color( 0x006400 )  // "darkgreen"
		, new Color( 0xA9A9A9 )  // "darkgrey"
		, new Color( 0xBDB76B )  // "darkkhaki"
		, new Color( 0x8B008B )  // "darkmagenta"
		, new Color( 0x556B2F )  // "darkolivegreen"
		, new Color( 0xFF8C00 )  // "darkorange"
		, new Color( 0x9932CC )  // "darkorchid"
		, new Color( 0x8B0000 )  // "darkred"
		, new Color( 0xE9967A )  // "darksalmon"
		, new Color( 0x8FBC8F )  // "darkseagreen"
		, new Color( 0x483D8B )  // "darkslateblue"
		, new Color( 0x2F4F4F )  // "darkslategray"
		, new Color( 0x2F4F4F )  // "darkslategrey"
		, new Color( 0x00CED1 )  // "darkturquoise"
		, new Color( 0x9400D3 )  // "darkviolet"
		, new Color( 0xFF1493 )  // "deeppink"
		, new Color( 0x00BFFF )  // "deepskyblue"
		, new Color( 0x696969 )  // "dimgray"
		, new Color( 0x696969 )  // "dimgrey"
		, new Color( 0x1E90FF )  // "dodgerblue"
		, new Color( 0xB22222 )  // "firebrick"
		, new Color( 0xFFFAF0 )  // "floralwhite"
		, new Color( 0x228B22 )  // "forestgreen"
		, new Color( 0xFF00FF )  // "fuchsia"
		, new Color( 0xDCDCDC )  // "gainsboro"
		, new Color( 0xF8F8FF )  // "ghostwhite"
		, new Color( 0xFFD700 )  // "gold"
		, new Color( 0xDAA520 )  // "goldenrod"
		, new Color( 0x808080 )  // "gray"
		, new Color( 0x808080 )  // "grey"
		, new Color( 0x008000 )  // "green"
		, new Color( 0xADFF2F )  // "greenyellow"
		, new Color( 0xF0FFF0 )  // "honeydew"
		, new Color( 0xFF69B4 )  // "hotpink"
		, new Color( 0xCD5C5C )  // "indianred"
		, new Color( 0x4B0082 )  // "indigo"
		, new Color( 0xFFFFF0 )  // "ivory"
		, new Color( 0xF0E68C )  // "khaki"
		, new Color( 0xE6E6FA )  // "lavender"
		, new Color( 0xFFF0F5 )  // "lavenderblush"
		, new Color( 0x7CFC00 )  // "lawngreen"
		, new Color( 0xFFFACD )  // "lemonchiffon"
		, new Color( 0xADD8E6 )  // "lightblue"
		, new Color( 0xF08080 )  // "lightcoral"
		, new Color( 0xE0FFFF )  // "lightcyan"
		, new Color( 0xFAFAD2 )  // "lightgoldenrodyellow"
		, new Color( 0xD3D3D3 )  // "lightgray"
		, new Color( 0x90EE90 )  // "lightgreen"
		, new Color( 0xD3D3D3 )  // "lightgrey"
		, new Color( 0xFFB6C1 )  // "lightpink"
		, new Color( 0xFFA07A )  // "lightsalmon"
		, new Color( 0x20B2AA )  // "lightseagreen"
		, new Color( 0x87CEFA )  // "lightskyblue"
		, new Color( 0x778899 )  // "lightslategray"
		, new Color( 0x778899 )  // "lightslategrey"
		, new Color( 0xB0C4DE )  // "lightsteelblue"
		, new Color( 0xFFFFE0 )  // "lightyellow"
		, new Color( 0x00FF00 )  // "lime"
		, new Color( 0x32CD32 )  // "limegreen"
		, new Color( 0xFAF0E6 )  // "linen"
		, new Color( 0xFF00FF )  // "magenta"
		, new Color( 0x800000 )  // "maroon"
		, new Color( 0x66CDAA )  // "mediumaquamarine"
		, new Color( 0x0000CD )  // "mediumblue"
		, new Color( 0xBA55D3 )  // "mediumorchid"
		, new Color( 0x9370DB )  // "mediumpurple"
		, new Color( 0x3CB371 )  // "mediumseagreen"
		, new Color( 0x7B68EE )  // "mediumslateblue"
		, new Color( 0x00FA9A )  // "mediumspringgreen"
		, new Color( 0x48D1CC )  // "mediumturquoise"
		, new Color( 0xC71585 )  // "mediumvioletred"
		, new Color( 0x191970 )  // "midnightblue"
		, new Color( 0xF5FFFA )  // "mintcream"
		, new Color( 0xFFE4E1 )  // "mistyrose"
		, new Color( 0xFFE4B5 )  // "moccasin"
		, new Color( 0xFFDEAD )  // "navajowhite"
		, new Color( 0x000080 )  // "navy"
		, new Color( 0xFDF5E6 )  // "oldlace"
		, new Color( 0x808000 )  // "olive"
		, new Color( 0x6B8E23 )  // "olivedrab"
		, new Color( 0xFFA500 )  // "orange"
		, new Color( 0xFF4500 )  // "orangered"
		, new Color( 0xDA70D6 )  // "orchid"
		, new Color( 0xEEE8AA )  // "palegoldenrod"
		, new Color( 0x98FB98 )  // "palegreen"
		, new Color( 0xAFEEEE )  // "paleturquoise"
		, new Color( 0xDB7093 )  // "palevioletred"
		, new Color( 0xFFEFD5 )  // "papayawhip"
		, new Color( 0xFFDAB9 )  // "peachpuff"
		, new Color( 0xCD853F )  // "peru"
		, new Color( 0xFFC0CB )  // "pink"
		, new Color( 0xDDA0DD )  // "plum"
		, new Color( 0xB0E0E6 )  // "powderblue"
		, new Color( 0x800080 )  // "purple"
		, new Color( 0xFF0000 )  // "red"
		, new Color( 0xBC8F8F )  // "rosybrown"
		, new Color( 0x4169E1 )  // "royalblue"
		, new Color( 0x8B4513 )  // "saddlebrown"
		, new Color( 0xFA8072 )  // "salmon"
		, new Color( 0xF4A460 )  // "sandybrown"
		, new Color( 0x2E8B57 )  // "seagreen"
		, new Color( 0xFFF5EE )  // "seashell"
		, new Color( 0xA0522D )  // "sienna"
		, new Color( 0xC0C0C0 )  // "silver"
		, new Color( 0x87CEEB )  // "skyblue"
		, new Color( 0x6A5ACD )  // "slateblue"
		, new Color( 0x708090 )  // "slategray"
		, new Color( 0x708090 )  // "slategrey"
		, new Color( 0xFFFAFA )  // "snow"
		, new Color( 0x00FF7F )  // "springgreen"
		, new Color( 0x4682B4 )  // "steelblue"
		, new Color( 0xD2B48C )  // "tan"
		, new Color( 0x008080 )  // "teal"
		, new Color( 0xD8BFD8 )  // "thistle"
		, new Color( 0xFF6347 )  // "tomato"
		, new Color( 0x40E0D0 )  // "turquoise"
		, new Color( 0xEE82EE )  // "violet"
		, new Color( 0xF5DEB3 )  // "wheat"
		, Color.white            // "white"
		, new Color( 0xF5F5F5 )  // "whitesmoke"
		, new Color( 0xFFFF00 )  // "yellow"
		, new Color( 0x9ACD32 )  // "yellowgreen"
	};

	/**
	 * Colours for names outside the predefined set, keyed by lowercase name. addColorDefinition
	 * fills it and lookupColor reads it. Because it is static, every caller shares its entries.
	 */
	private static final HashArray NAMED_COLORS = new HashArray();

}
