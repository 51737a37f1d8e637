/*
 * Static helpers for a char-array range given as pos (inclusive) to poe (exclusive), and for
 * Strings. They cover searching, skipping, trimming, ASCII-only case folding, replacement,
 * comparison, integer parsing and splitting. asciiToLowerCase, asciiToUpperCase and the
 * single-char replace change buf in place; the other helpers return indexes, booleans, or new
 * arrays and Strings. Most loops end on pos == poe exactly, so callers should pass pos no greater
 * than poe.
 */
package ice.util.alg;

import ice.util.Defs;

public
class  CharKit { 

public static
int  indexOf (int ch,char[] buf, int pos, int poe)
{
   // Returns the first index of ch in the range, or -1 when it is absent.
   for (; pos != poe; ++pos)
      if (ch == buf[pos])
         return pos;
   return -1;
}

public static
int  skipWhileNot (String chs,char[] buf, int pos, int poe)
{
   // Returns the index of the first char found in chs, or poe when none is; it never returns -1.
   for (; (pos != poe) && (chs.indexOf(buf[pos]) < 0); ++pos) ;
   return pos;
}

public static
int  skipAny (String chs,char[] buf, int pos, int poe)
{
   // The reverse of skipWhileNot: returns the first index whose char is not in chs, or poe.
   for (; (pos != poe) && (chs.indexOf(buf[pos]) >= 0); ++pos) ;
   return pos;
}


public static
int  trimStart  (char[] buf, int pos, int poe)
{
   // Any char at or below 0x20 counts as blank, so control chars are trimmed too; an all-blank
   // range returns poe.
   for (; pos != poe; ++pos)
      if (buf[pos] > 0x20) return pos;
	return pos;
}                                                              

public static
int  trimEnd  (char[] buf, int pos, int poe)
{
   // Moves poe back over trailing chars at or below 0x20 and returns the new exclusive end; an
   // all-blank range returns pos.
   for (; pos != poe; poe--)
      if (buf[poe-1] > 0x20) break;
    return poe;
}


public static
int  trimStart  (String str, int pos, int poe)
{
   for (; pos != poe; ++pos)
      if ((str.charAt(pos)) > 0x20) return pos;
	return pos;
}                                                              

public static
int  trimEnd  (String str, int pos, int poe)
{
   for (; pos != poe; poe--)
      if ((str.charAt(poe-1)) > 0x20) break;
    return poe;
}


public static
void asciiToLowerCase (char[] buf, int pos, int poe)
{
   int d;
   for (; pos != poe; ++pos) {
      // Only 'A'..'Z' change; a char below 'A' gives a negative d and fails the first test.
      d = buf[pos]-'A';
      if ((0 <= d) && (d <= ('Z'-'A')))
         buf[pos] = (char)(d+'a');
   }
}

public static
void asciiToUpperCase (char[] buf, int pos, int poe)
{
   int d;
   for (; pos != poe; ++pos) {
      d = buf[pos]-'a';
      if ((0 <= d) && (d <= ('z'-'a')))
         buf[pos] = (char)(d+'A');
   }
}



public static
void  replace (char from, char to, 
               char[] buf, int pos, int poe)
{
   for (; pos != poe; ++pos)
      if (buf[pos] == from) buf[pos] = to;
}

public static
char[] replace (char from, char[] to, 
                 char[] buf,  int pos, int poe)
{
   // cnt from
   int from_cnt = 0;
   for (int p=pos; p!=poe; ++p)
      if (buf[p] == from) from_cnt++;
   // With no match, the input array itself is returned, not a copy.
   if (from_cnt == 0) return buf;                     // not from found
 
   // Sized to hold buf plus to.length chars for each match.
   char[] tbuf = new char [buf.length+from_cnt*to.length];

   for (int dst=pos, to_idx=0, p=pos; p!=poe; ++p, ++dst) {
      if (buf[p] == from) {
         for (to_idx=0; to_idx<to.length; ++dst, ++to_idx)
            tbuf[dst] = to[to_idx];
         // Undoes the extra step, because the outer loop's ++dst also advances. For example,
         // replacing 'x' with "ab" in "1x2" writes '1' at 0, 'a' and 'b' at 1 and 2, then '2' at
         // 3.
         --dst;
      }
      else
         tbuf[dst] = buf[p];
   }
   
   return tbuf;
}

public static
boolean  equals (String str,char[] buf,  int pos, int poe)
{
   int n = str.length();
   // A length mismatch returns false before any char is compared.
   if (n != (poe-pos)) return false;
   for (int i=0; i != n; ++i, ++pos)
      if (str.charAt(i) != buf[pos]) return false;
   return true;
}

public static
boolean  equalsIgnoreAsciiCase (String str,char[] buf, int pos, int poe)
{
   int c,d;
   int n = str.length();
   if (n != (poe - pos)) return false;
   while (n != 0) {
      c = str.charAt(--n);
      // Compares from the back; only ASCII letters are folded, so other chars must match exactly.
      d = buf[--poe];   // reverse
      if (('A' <= c) && (c <= 'Z')) c += 'a'-'A';
      if (('A' <= d) && (d <= 'Z')) d += 'a'-'A';
      if (c != d) return false;
   }
   return true;
}

public static
boolean  equalsIgnoreAsciiCase (String str, String str2)
{
   int c,d;
   int n = str.length();
   if (n!=str2.length()) return false;
   while (n != 0) {
      c = str.charAt(--n);
      d = str2.charAt(n);
      if (('A' <= c) && (c <= 'Z')) c += 'a'-'A';
      if (('A' <= d) && (d <= 'Z')) d += 'a'-'A';
      if (c != d) return false;
   }
   return true;
}

public static
boolean  startsWith (char[] buf, int pos, int poe, String str)
{
   int n = str.length();
   // A str longer than the range fails at once, and an empty str always matches.
   if ( n > (poe-pos) ) return false;
   for (int i=0; i != n; ++i, ++pos)
      if (str.charAt(i) != buf[pos]) return false;
   return true;
}

public static
boolean  startsWithIgnoreAsciiCase (char[] buf, int pos, int poe, String str)
{
   int a,b;
   int n = str.length();
   if (n > (poe-pos)) return false;
   for (int i=0; i != n; ++i, ++pos) {
         a = buf[pos];
         b = str.charAt(i);
         if (('A' <= a) && (a <= 'Z')) a += 'a'-'A';
         if (('A' <= b) && (b <= 'Z')) b += 'a'-'A';
         if (a != b) return false;
   }

   return true;
}

public static
boolean  startsWithIgnoreAsciiCase (String str, String str2)
{
   int c,d;
   int n = str2.length();
   if (n > str.length()) return false;
   for (int i=0; i != n; ++i) {
      c = str.charAt(i);
      d = str2.charAt(i);
      if (('A' <= c) && (c <= 'Z')) c += 'a'-'A';
      if (('A' <= d) && (d <= 'Z')) d += 'a'-'A';
      if (c != d) return false;
   }

   return true;
}



public static 
String  toString (char[] buf, int pos, int poe)
{
   int l = poe-pos;
   if (l != 0) return new String(buf, pos, l);
   return "";
}

public static 
String  toLowerCase (String str)
{
   int d=0;
   int c;
   int i;
   int l = str.length();
   for (i=0; i != l; ++i) {
      c = str.charAt(i);
      // Any char above 127 hands the whole string to String.toLowerCase for full Unicode folding.
      if (c > 127) return str.toLowerCase();
      d = c-'A';
      if ((0 <= d) && (d <= ('Z'-'A'))) break;
   }
   // With no ASCII upper-case letter, the same String object comes back; otherwise folding starts
   // at the first upper-case index i.
   if (i == l) return str;             // no upper case char

   char[] buf = new char [l];
   str.getChars(0,l,buf,0);
   asciiToLowerCase (buf, i, l);
   return new String(buf, 0, l);
}



// returns -1 if fails, else the value as unsigned 32 bits
public static
long     parseInt (char[] buf, int pos, int poe)
{
   // Builds the value as a negative number so that INT_MIN fits without overflow. Before each step
   // it checks that x >= INT_MIN/10 and that x*10 >= min+d. With '+' or no sign, the limit is
   // 2147483647; with '-', it is 2147483648. The result is masked to unsigned 32 bits, so "-5"
   // returns 4294967291 and stays distinct from the failure value -1.
   int p = pos;
   if (p == poe) return -1;
   int d = 0;
   char c = buf[p];
   int neg = 0;
   int min = INT_MIN+1;
   int mle = INT_MIN_LAST;
   if (c=='-' || c=='+') {
      if (++p == poe) return -1;
      if (c == '-') {
         neg = 1;
         min = INT_MIN;
         mle = INT_MIN_LAST;
      }
      c = buf[p];
   }
   d = c-'0';
   // The first char after an optional sign must be a digit; a lone sign or empty range gives -1.
   if ((0 > d) || (d > 9)) return -1;
   int x = -d;
   for (++p;;++p) {
      if (p == poe) {
         if (neg==0) x = -x;
         return 0xffffffffL & x;
      }
      d = buf[p]-'0';
      if ((0 > d) || (d > 9)) return -1;
      int xb = x*10;
      if ((x >= mle) && (xb >= min+d)) x = xb-d;
      else return -1;
   }
}

public static
long     parseInt (String str)
{
   return parseInt(str, 0, str.length());
}

// returns -1 if fails, else the value as unsigned 32 bits
public static
long     parseInt (String str, int pos, int poe)
{
   // The same algorithm as the char-array version, reading chars through charAt.
   int p = pos;
   if (p == poe) return -1;
   int d = 0;
   char c = str.charAt(p);
   int neg = 0;
   int min = INT_MIN+1;
   int mle = INT_MIN_LAST;
   if (c=='-' || c=='+') {
      if (++p == poe) return -1;
      if (c == '-') {
         neg = 1;
         min = INT_MIN;
         mle = INT_MIN_LAST;
      }
      c = str.charAt(p);
   }
   d = c-'0';
   if ((0 > d) || (d > 9)) return -1;
   int x = -d;
   for (++p;;++p) {
      if (p == poe) {
         if (neg==0) x = -x;
         return 0xffffffffL & x;
      }
      d = str.charAt(p)-'0';
      if ((0 > d) || (d > 9)) return -1;
      int xb = x*10;
      if ((x >= mle) && (xb >= min+d)) x = xb-d;
      else return -1;
   }
}

public static
String[] split (int ch, String str)
{
   return split(ch, str, false);
}

public static 
String[]    split (int ch, String str, boolean dontAddEmpty)
{
   return splitImpl(ch, str, dontAddEmpty, 0, 0);
}

private static 
String[]  splitImpl (int ch, String str, boolean dontAddEmpty,
                int idx, int pos)
{
   // Recurses once per separator, counting pieces in idx on the way down. The deepest call
   // allocates an array of exact size, and each call fills its slot idx-1 while unwinding. With
   // dontAddEmpty, empty pieces neither count nor get a slot: "a,,b" split on ',' gives
   // {"a","","b"}, or {"a","b"} with the flag.
   boolean last = false;
   int     pos2 = str.indexOf(ch, pos);
   if (pos2 < 0) {
      pos2 = str.length();
      last = true;
   }
   if (pos2 != pos || (dontAddEmpty==false)) ++idx;
   String[] v = null;
   if (last) {
      // Happens only when dontAddEmpty is set and every piece is empty, as with "" or ",,".
      if (idx == 0) v = Defs.EMPTY_STRING_ARRAY;
      else v = new String[idx];
   }
   else v = splitImpl(ch, str, dontAddEmpty, idx, pos2+1);
   
   if (pos != pos2)        // not empty
      v[idx-1] = str.substring(pos, pos2);
   else
      if (dontAddEmpty == false) v[idx-1] = "";

   return v;
}


static final int  INT_MIN         = 0x80000000;
/**
 * -214748364, the lowest accumulated negative value that can be multiplied by 10 without
 * overflowing an int.
 */
static final int  INT_MIN_LAST    = INT_MIN/10;

};
