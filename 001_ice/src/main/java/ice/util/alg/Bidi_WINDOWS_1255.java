/*
 * Produces the reversed visual form of a char range. getStringBuffer trims trailing spaces, and
 * computeLevels marks each position 0 or 1. The range is then walked from its end to its start:
 * level-0 chars are emitted one by one, and each level-1 run is emitted in its original order,
 * with brackets mirrored. Levels come from an ASCII class table, in which latin letters and digits
 * get level 1. Spaces, '#', '$', '%' and other ASCII chars join a run depending on their
 * neighbours, and a char above 0x7e ends a latin run through resetRun. getStringBuffer shrinks
 * endPos as a side effect, and reset clears levels and pos before setChars installs a new range.
 */
package ice.util.alg;

import ice.debug.Debug;

class Bidi_WINDOWS_1255 extends Bidi {

protected Bidi_WINDOWS_1255 (int id, char[] buf, int startPos, int endPos)
{
   super(id, buf, startPos, endPos);
}

protected void reset ()
{
   levels = null;
   pos = 0;
}

private static boolean  isNonAscii (char c)
{
   // Chars above 0x7e are never looked up in CLASSES; every index into the table is guarded by
   // this test first.
   return c > 0x7e;
}


// index of the nearest letter, digit or '#', '$', '%' before (or after) index
private int findStrongIndex (int index, boolean forward)
{
   // The scan stops before reaching startPos or endPos-1, so a strong char sitting on either edge
   // of the range is never found and -1 is returned.
   if (index == startPos || (index == endPos-1)) return -1;

   int step = forward ? 1 : -1;
   int i = index+step;
   for (; i!=startPos && (i!=endPos-1); i+=step) {
      switch (CLASSES[buf[i]]) {
      case 0:
      case 1:
      case 7:
         return i;
      }
   }
   return -1;
}


/**
 * Sets to 0 every level from just after the nearest strong char before index up to logPos, so the
 * tail of a latin run that has just ended falls back into reversed order. If no strong char
 * exists, the reset starts at logical position 0.
 */
private void   resetRun (int index, int logPos)
{
   int i = findStrongIndex(index, false);
   if (Debug.trace && i<0) Debug.trace("!!!! ERROR");
   if (i<0) i = startPos-1;
   ++i;         // first position after the strong char
   int runStart = i-startPos;
   for (i=runStart; i<=logPos; ++i)
      levels[i] = 0;
}


// level 1 marks chars that keep their logical order
private void computeLevels ()
{
   int len = endPos-startPos;
   levels = new int [len];
   for (int i=0; i<len; ++i)
      levels[i] = 0;
   int state = 0;       // 1 after a latin letter
   int last = 2;        // 2: no ASCII class
   for (int i=startPos; i<endPos; ++i) {
      char c = buf[i];
      int logPos = i-startPos;
      int cls = 2;
      int next;
      // next is the class of the following char, or 2 when there is none or it is non-ASCII; only
      // the '#$%' case and the default case read it.
      if ((i+1) < endPos) {
         char c1 = buf[i+1];
         if (isNonAscii(c1))              next = 2;
         else                             next = CLASSES[c1];
      }
      else
         next = 2;
      if (isNonAscii(c)) {
         if (state == 1) {
            resetRun(i, logPos);
            state = 0;
         }
      }
      else {
         cls = CLASSES[c];
         switch (cls) {
         case 0:      // latin letter
            if (state == 0)
               state = 1;
            levels[logPos] = 1;
            break;
         case 1:      // digit
            levels[logPos] = 1;
            break;
         case 6:      // space
            if (state == 1)
               levels[logPos] = 1;
            if (state == 0)
               levels[logPos] = 0;
            break;
         case 7:      // '#', '$', '%'
            if (state == 1) {
               // Inside a latin run, '#', '$' or '%' stays in the run only if a letter or digit is
               // on at least one side; with neither on both sides, the run is cut back.
               if (last!=0 && last!=1 && next!=0 && next!=1) {
                  resetRun(i, logPos);
                  state = 0;
                  break;
               }
               levels[logPos] = 1;
               break;
            }
            // Outside a latin run, the symbol joins a digit just before it; for example, in '5%'
            // the '%' gets level 1 right after the '5'.
            if (last == 1) {
               levels[logPos] = 1;
               break;
            }
            levels[logPos] = 0;
            break;
         default:
            // Other punctuation joins a latin run or bridges two digits, like the '.' in '3.5';
            // otherwise it stays at 0.
            if (state == 1 || (last == 1 && next == 1))
               levels[logPos] = 1;
            else if (state == 0)
               levels[logPos] = 0;
            break;
         }
      }
      // After a non-ASCII char cls is still 2, so the next char sees no ASCII class before it.
      last = cls;
   }
}


protected StringBuffer getStringBuffer ()
{
   StringBuffer sb = new StringBuffer();
   if (endPos == startPos) {
      return sb;
   }
   // Skips trailing spaces, and a range of nothing but spaces returns an empty buffer. Afterwards
   // endPos shrinks to just past the last non-space, which changes the range for later calls.
   for (pos=endPos-1; buf[pos]==' '; pos--) {
      if (pos == startPos) {
         return sb;
      }
   }
   endPos = pos+1;
   computeLevels();
   char c;
   // Example: for Hebrew x followed by " ab", the levels are 0,0,1,1. Walking from the end emits
   // the run "ab", then the space, then x, giving "ab x".
   while (pos>=startPos) {
      c = buf[pos];
      int logPos = pos-startPos;
      switch (levels[logPos]) {
      case 1: {   // run kept in logical order
         int p2 = logPos;
         // From here on pos is a logical index, not a buf index; the scan stops at -1 when the run
         // begins the range.
         pos = p2-1;
         while (pos>=0 && levels[pos]==1) --pos;   // find the start of the run
         int n=0;                                   // length of the run
         for (int i=pos+1; i<=p2; ++i,++n) ;
         for (int i=0; i<n; ++i)
            sb.append(mirror(buf[pos+i+1+startPos]));    // append the run front to back
         // A pos of -1 means the run started at logical 0, so nothing is left to emit.
         if (pos==-1) return sb;
         // Turns pos back into the buf index of the char just before the run, where the outer loop
         // resumes.
         pos += startPos;
         break;
         }
      default:
         sb.append(mirror(c));
         --pos;
      }
   }
   return sb;
}


// classes of the ASCII chars: 0 letter, 1 digit, 3 punctuation, 4 bracket,
// 5 other, 6 space, 7 '#', '$', '%'
private static final byte[]  CLASSES = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 6, 3, 5, 7, 7, 7, 5, 5, 4, 4, 5, 5, 3, 5, 3, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 4, 5, 4, 3,
        5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 5, 5, 5, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 5, 4, 5, 5};

/**
 * One entry per position of the trimmed range, indexed by buf index minus startPos; null until
 * computeLevels runs.
 */
private int[]           levels;
private int             pos;         // shared by getStringBuffer
};
