/*
 * Builds text from the range startPos..endPos (end exclusive) of a char array. The createBidi
 * factory picks a subclass by charset id. getChars and getString both read the overridable
 * getStringBuffer. setChars calls reset before storing a new range, so a subclass can drop state
 * cached from the old one.
 */
package ice.util.alg;

import ice.util.encoding.CharIO;

public
class Bidi {

/**
 * Ids 2 and 3 share one subclass; any other id gets this base class, whose output is the range
 * startPos..endPos of buf as it stands, with no reordering.
 */
public static Bidi createBidi (int id, char[] buf, int startPos, int endPos)
{
   switch (id) {
   case CharIO.CHARSET_WINDOWS_1255: return new Bidi_WINDOWS_1255(id, buf, startPos, endPos);
   case CharIO.CHARSET_VISUAL:
   case CharIO.CHARSET_ISO8859_8: return new Bidi_VISUAL(id, buf, startPos, endPos);
   default:      break;
   }
   return new Bidi(id, buf, startPos, endPos);
}

public void setChars (char[] buf, int startPos, int endPos)
{
   reset();
   this.buf = buf;
   this.startPos = startPos;
   this.endPos = endPos;
}

public char[] getChars ()
{
   StringBuffer sb = getStringBuffer();
   int len = sb.length();
   // An empty result gives null rather than a zero-length array, so callers of getChars must check
   // for null.
   if (len == 0) return null;
   char[] chars = new char [len];
   sb.getChars(0, len, chars, 0);
   return chars;
}

public String getString ()
{
   return getStringBuffer().toString();
}


protected Bidi (int id, char[] buf, int startPos, int endPos)
{
   this.id = id;
   this.buf = buf;
   this.startPos = startPos;
   this.endPos = endPos;
}

protected void reset ()
{
}

protected StringBuffer getStringBuffer ()
{
   StringBuffer sb = new StringBuffer();
   // endPos is exclusive, so the count appended is endPos-startPos; equal positions give an empty
   // buffer.
   sb.append(buf, startPos, endPos-startPos);
   return sb;
}

/**
 * Swaps each bracket or angle bracket for its partner, so brackets still face the right way when a
 * subclass writes text in reverse; any other char comes back unchanged.
 */
protected char mirror (char c)
{
   switch (c) {
   case '(': return ')';
   case ')': return '(';
   case '[': return ']';
   case ']': return '[';
   case '{': return '}';
   case '}': return '{';
   case '<': return '>';
   case '>': return '<';
   }
   return c;
}

protected char[]  buf;
protected int     startPos;
protected int     endPos;
protected int     id;

}
