/*
 * Holds a DOM text node's characters in a char array, together with a precomputed list of break
 * offsets. Every content change goes through copyChars, which may store the characters reversed
 * and then calls init to recompute the break count and offsets. For preformatted text the breaks
 * are newline positions; otherwise they are word or space breaks. setData compares the old and new
 * breaks to decide whether the document is told to mutate, and it always fires a DOMAttrModified
 * event. The remaining members implement DOM Node, CharacterData and Text, plus a name-to-id
 * dispatcher for script access.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.text.BreakIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DTextNode extends DNode implements Text, CharacterData {
   /**
    * Selects the break scheme in init: when true, only newlines count.
    */
   boolean isPre = false;
   /**
    * Once set, every later copyChars stores characters in reverse order, including text coming
    * from setData.
    */
   private boolean reversed;

   char [] text;
   /**
    * Each entry is the offset just after a break; a negative entry -n marks a break after the
    * newline at index n-1.
    */
   int [] breakOffset;
   /**
    * Count computed by init; it is also the size of the breakOffset array.
    */
   int numBreaks = 0;

   DTextNode(DDocument doc, char [] value, int offset, int len, boolean isPre) {
      super(doc, 92);
      this.isPre = isPre;
      copyChars(value, offset, len);
   }

   DTextNode(DDocument doc, String value, boolean isPre) {
      super(doc, 92);
      this.isPre = isPre;
      setText(value);
   }

   public void init() {
      if (isPre) {
         numBreaks = countNewlines(text);
         breakOffset = newlineOffsets(text, numBreaks);
      } else {
         numBreaks = countBreaks(text);
         breakOffset = computeBreakOffsets(text, numBreaks);
      }
   }

   /**
    * Reverses the stored characters at most once. Setting the flag first makes copyChars read the
    * old array backwards into a new one, so "abc" becomes "cba".
    */
   void reverseText() {
      if (!reversed) {
         reversed = true;
         copyChars(text, 0, text.length);
      }
   }

   private void setText(String value) {
      copyChars(value.toCharArray(), 0, value.length());
   }

   private void copyChars(char [] src, int offset, int len) {
      // A fresh array is allocated each time, so the source may be the current text array without
      // being overwritten while it is read.
      text = new char[len];
      if (reversed) {
         for (int i=0; i<len; ++i)
            text[i] = src[offset+len-1-i];
      } else {
         System.arraycopy(src, offset, text, 0, len);
      }
      // Break data must be rebuilt after every content change, so init is called here rather than
      // by each caller.
      init();
   }

   private int countBreaks(char [] chars) {
      int result = 0;
      // With the document's word iterator, the count is the number of boundaries after the start
      // minus one, so the boundary at the end of the text is not counted. Without an iterator,
      // each space, newline and zero-width space counts.
      BreakIterator bi = doc.getWordIterator();
      if (bi != null) {
         bi.setText(new String(chars));
         bi.first();
         while(bi.next() != BreakIterator.DONE)
            ++result;
         if (result > 0)
            --result;
      } else {
         for (int i=0; i<chars.length; ++i)
            if (chars[i] == ' ' || chars[i] == '\n' || chars[i] == '\u200B')
               ++result;
      }
      return result;
   }

   private int countNewlines(char [] chars) {
      int result = 0;
      for (int i=0; i<chars.length; ++i)
         if (chars[i] == '\n') ++result;
      return result;
   }

   // Offsets after each break; a newline break is stored negated
   private int [] computeBreakOffsets(char [] chars, int len) {
      // A text without breaks gets an empty array without touching the iterator.
      if (len == 0)
         return new int[0];
      int ptr = 0, from = 0;
      int[] breaks = new int[len];
      BreakIterator bi = doc.getWordIterator();
      if (bi != null)
         bi.setText(new String(chars));
      // Without an iterator, each pass scans forward to the next space, newline or zero-width
      // space; with one, it takes the next boundary and stops at DONE. For the text a, space, b,
      // newline, c without an iterator, the result is {2, -4}: the space run ends at 2, and the
      // newline at index 3 is stored as -4.
      while (ptr < chars.length) {
         if (bi != null) {
            ptr = bi.next();
            if (ptr == BreakIterator.DONE)
               break;
         } else {
            while(ptr < chars.length && chars[ptr] != ' ' && chars[ptr] != '\n' && chars[ptr] != '\u200B')
               ++ptr;
         }
         // A break position at or past the end stores nothing, so a trailing break is dropped.
         if (ptr >= chars.length)
            break;
         // Newlines and zero-width spaces record the offset right after that single character. A
         // run of spaces is skipped whole, and the offset of the following character is stored.
         if (chars[ptr] == '\n')
            breaks[from++] = -(++ptr);
         else if (chars[ptr] == '\u200B')
            breaks[from++] = ++ptr;
         else {
            while(ptr < chars.length && chars[ptr] == ' ')
               ++ptr;
            breaks[from++] = ptr;
         }
      }
      return breaks;
   }

   /**
    * Uses the same negated convention as computeBreakOffsets: a newline at index 2 is stored as
    * -3.
    */
   private int [] newlineOffsets(char [] chars, int len) {
      int [] result = new int[len];
      int ptr = 0;
      for (int i=0; i<chars.length; ++i)
         if (chars[i] == '\n') result[ptr++] = -i-1;
      return result;
   }

   /**
    * A node holding exactly one space counts as empty.
    */
   boolean isEmpty() {
      return text.length == 1 && text[0] == ' ';
   }

   public void normalize() {
      // Merging only happens into a following sibling with tag id 92, the id this class is
      // constructed with, and with the same isPre setting.
      if (next == null || next.tagId != 92)
         return;
      boolean isPre = ((DTextNode)next).isPre;
      if (this.isPre != isPre)
         return;
      StringBuffer str = new StringBuffer();
      synchronized(str) {
         str.append(text);
         // Each merged sibling is detached from the parent after its text is appended. The loop
         // stops at the first sibling that is not tag 92 or that differs in isPre, and setData
         // then rebuilds the breaks once for the combined text.
         do {
            str.append(((DTextNode)next).text);
            parent.removeDChild(next);
            if (next == null || next.tagId != 92)
               break;
            isPre = ((DTextNode)next).isPre;
         } while (this.isPre == isPre);
         setData(str.toString());
      }
   }

//W3C. Node
   public short getNodeType() {
      return 3;
   }

   public String getNodeName() {
      return "#text";
   }

   public String getNodeValue() {
      return getData();
   }

   public void setNodeValue(String value) {
      setData(value);
   }

   protected DNode appendDChild(DNode child) {
      return null;
   }

   protected DNode removeDChild(DNode child) {
      return null;
   }

   protected DNode getFirstDChild() {
      return null;
   }

   protected DNode getLastDChild() {
      return null;
   }

//W3C CharacterData
   // DOM Level 3

   private static boolean isTextNode(Node n) {
      return n != null && (n.getNodeType() == TEXT_NODE || n.getNodeType() == CDATA_SECTION_NODE);
   }

   /**
    * The text of this node and the text nodes right before and after it.
    */
   public String getWholeText() {
      Node n = this;
      // Walks back over adjacent text and CDATA siblings to the first one in the run, then
      // concatenates forward until a sibling of another type or the end.
      while (isTextNode(n.getPreviousSibling())) {
         n = n.getPreviousSibling();
      }
      StringBuffer sb = new StringBuffer();
      for (; isTextNode(n); n = n.getNextSibling()) {
         sb.append(n.getNodeValue());
      }
      return sb.toString();
   }

   /**
    * Without a DTD no whitespace is element content.
    */
   public boolean isElementContentWhitespace() {
      return false;
   }

   /**
    * Removes the neighbouring text nodes and gives this one <code>content</code>; with empty
    * content this node goes too and null is returned.
    */
   public Text replaceWholeText(String content) {
      DNode p = parent;
      if (p != null) {
         // The loops repeat while a text or CDATA node is still adjacent, so whole runs on both
         // sides are detached. A node without a parent skips the removal.
         while (isTextNode(prev)) {
            p.removeDChild(prev);
         }
         while (isTextNode(next)) {
            p.removeDChild(next);
         }
      }
      if (content == null || content.length() == 0) {
         if (p != null) {
            p.removeDChild(this);
         }
         return null;
      }
      setData(content);
      return this;
   }

   public String getData() {
      return new String(text);
   }

   public void setData(String value) {
      // Snapshots the old break count, length and offsets before setText replaces them, so the
      // comparison below sees both versions.
      final int itemNum = numBreaks;
      final int len = text.length;
      final int [] items = new int[numBreaks];
      System.arraycopy(breakOffset, 0, items, 0, breakOffset.length);

      setText(value);

      // doc.mutate is called only if the break count, the length or any offset changed. Replacing
      // "ab" with "cd" changes none of them, so only the event fires.
      if (itemNum != numBreaks || len != text.length) {
         doc.mutate();
      } else {
         for (int i=0; i<itemNum; ++i)
            if (items[i] != breakOffset[i]) {
               doc.mutate();
               break;
            }
      }
      // The modification event is dispatched on every call, with this node as its target.
      DMutationEvent ev = (DMutationEvent)doc.createDOMEvent(DOMEvent.DOMAttrModified);
      ev.target = this;
      doc.processEvent(ev);
   }

   public int getLength() {
      return text.length;
   }

   public String substringData(int offset, int count) {
      // Offset and count are not checked here; out-of-range values make the String constructor
      // throw.
      return new String(text, offset, count);
   }

   public void appendData(String data) {
      setData(getData()+data);
   }

   public void insertData(int value, String data) {
      String str = getData();
      // The offset splits the current data, so inserting "X" at 1 into "abc" gives "aXbc"; setData
      // then rebuilds the breaks.
      setData(str.substring(0, value)+data+str.substring(value));
   }

   public void deleteData(int offset, int count) {
   }

   public void replaceData(int offset, int count, String data) {
   }

//W3C Text
   public Text splitText(int offset) {
      return null;
   }

//Clonable
   public Node cloneNode(boolean deep) {
      // A text node has no children, so deep makes no difference; the copy takes the stored
      // characters as they are and keeps isPre.
      return new DTextNode(doc, text, 0, text.length, isPre);
   }

//Object
   public String toString() {
      return getData();
   }

//Dynamically invoked methods
   public Object getDynamicValue(String name, DynEnv env) {
      int id = memberId(name);
      if (id < 0)
         return env.wrapMethod(this, name);
      else if (id > 0)
         return getProperty(id, env);
      return super.getDynamicValue(name, env);
   }

   public int setDynamicValue(String name, Object value, DynEnv env) {
      int id = memberId(name);
      if (id < 0)
         return 2;
      else if (id > 0)
         return setProperty(id, value, env);
      return super.setDynamicValue(name, value, env);
   }

   public Object execDynamicMethod(String name, Object [] args, DynEnv env) {
      int id = memberId(name);
      if (id < 0)
         return callMethod(id, args, env);
      return super.execDynamicMethod(name, args, env);
   }

   private Object getProperty(int id, DynEnv env) {
      switch (id) {
      case ID_data: return getData();
      case ID_length: return env.wrapInt(getLength());
      }
      return null;
   }

   private int setProperty(int id, Object value, DynEnv env) {
      switch (id) {
      case ID_data: setData(env.toStr(value)); return 1;
      // length cannot be changed: an assignment is answered with 1 but calls nothing.
      case ID_length: return 1;
      }
      return 2;
   }

   private Object callMethod(int id, Object [] args, DynEnv env) {
      switch (id) {
      // splitText and substringData return their own results; the other calls return the wrapped
      // void value.
      case -1: appendData(env.toStr(args, 0)); break;
      case -2: deleteData(env.toInt(args, 0), env.toInt(args, 1)); break;
      case -3: insertData(env.toInt(args, 0), env.toStr(args, 1)); break;
      case -4: replaceData(env.toInt(args, 0), env.toInt(args, 1), env.toStr(args, 2)); break;
      case -5: return splitText(env.toInt(args, 0));
      case -6: return substringData(env.toInt(args, 0), env.toInt(args, 1));
      }
      return env.wrapVoid();
   }

   private static final int
      ID_data = 1,
      ID_length = 2;

   // Negative ids are methods, positive ids are properties, 0 is unknown
   private static int memberId(String name) {
      // Same lookup scheme as the element dispatchers: the length chooses a candidate, the first
      // letter separates the three 10-letter names, and the final comparison rejects any other
      // name of that length.
      int id = 0;
      String text = null;
      switch (name.length()) {
      case 4: text = "data"; id = ID_data; break;
      case 6: text = "length"; id = ID_length; break;
      case 9: text = "splitText"; id = -5; break;
      case 10:
         switch (name.charAt(0)) {
         case 'a': text = "appendData"; id = -1; break;
         case 'd': text = "deleteData"; id = -2; break;
         case 'i': text = "insertData"; id = -3; break;
         }
         break;
      case 11: text = "replaceData"; id = -4; break;
      case 13: text = "substringData"; id = -6; break;
      }
      if (text == null || (text != name && !text.equals(name)))
         id = 0;
      return id;
   }
}
