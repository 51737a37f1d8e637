/*
 * Holds the start and end positions of a text selection as two plain integers that can be set and
 * read freely.
 */
package ice.pilots.html4;

/**
 * Used to store start and end position of text selection
 */
public class HighlightRange {

  private int highlightStart;

  private int highlightEnd;

  public HighlightRange(int start, int end) {
    highlightStart = start;
     highlightEnd = end;
  }

   public void setHighlightStart(int start) {
    highlightStart = start;
  }

  public void setHighlightEnd(int end) {
      highlightEnd  = end;
  }

  public int getHighlightStart() {
      return highlightStart;
  }

  public int getHighlightEnd() {
     return highlightEnd;
  }

}
