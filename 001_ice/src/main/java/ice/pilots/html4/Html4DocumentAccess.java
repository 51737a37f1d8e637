package ice.pilots.html4;

import java.awt.Point;

/**
 * Contains miscelanious methods for debugging and providing external access to document layout info
 */
public class Html4DocumentAccess {

  /**
   * CHARACTER_TYPE, WORD_TYPE and SENTENCE_TYPE are unit codes for getCount and getNodeByIndex.
   * MAX_TYPE equals the highest of them.
   */
  public final static int CHARACTER_TYPE = 0x1;

  public final static int WORD_TYPE         = 0x2;

  public final static int SENTENCE_TYPE     = 0x3;

  public final static int MAX_TYPE          = 0x3;

  /**
   * Selection code for setSelection(int, int, int) that selects the whole document.
   */
  public final static int ALL = 0;

  CSSLayout  _layout;

  ThePilot _pilot;

  public Html4DocumentAccess(ThePilot pilot) {
    _pilot = pilot;
    // The layout is read from the pilot once, here.
    _layout = pilot.getCSSLayout();
  }

  /**
   * This constructor leaves _pilot and _layout null. Every accessor dereferences them, so they
   * must be set before any call.
   */
  public Html4DocumentAccess() {
  }


  /**
   * Return text starting from the specified position.
   * @param index position within text
   * @return text starting from this position
   */
  public String getCurrentText(int index) {
    return _layout.getCurrentText(index);
  }

  /**
   * Returns text from visible view.
   * @param startX starting x position of the view window
   * @param startY starting y position of the view window
   * @param viewStartIndex beginning document index based on which to start look for coordinates
   * @param maxIndex end document index
   * @param endX end x position of the view window
   * @return text from the visible view
   */
  public String getTextAt(int startX, int startY, int viewStartIndex, int maxIndex, int endX) {
    return _layout.getTextAt(startX, startY, viewStartIndex, maxIndex, endX);
  }

  /**
   * Return text between two positions
   * @param startIndex starting position
   * @param endIndex final position
   * @return text between the two
   */
  public String getText(int startIndex, int endIndex) {
    // The layout reads one unit of a type at a time: the characters are read one by one.
    StringBuffer text = new StringBuffer();
    for (int i = startIndex; i < endIndex; i++) {
      String c = _layout.getText(CHARACTER_TYPE, i, true);
      if (c == null) break;
      text.append(c);
    }
    return text.toString();
  }

  public void positionToIndex(int x, int y) {
    _layout.positionToIndex(x, y);
  }


  /**
   *
   * @param index character index within document
   * @return current position of the character
   */
  public int getCaretPosition(int index) {
    return _layout.getCaretPosition(index);
  }

  /**
   *
   * @param i index of the character
   * @return set of attributes that describe the character
   */
  public CharacterAttributes getCharAttributes(int i) {
    // A new CharacterAttributes is built on each call from the listed fields. Callers never
    // receive the layout's CSSAttribs itself.
    return copyCharAttributes(_layout.getCharAttribs(i));
  }

  private CharacterAttributes copyCharAttributes(CSSAttribs attribs) {
    CharacterAttributes copy = new CharacterAttributes();
     copy.background_color       = attribs.background_color;
    copy.background_image = attribs.background_image;
    copy.border_bottom_color = attribs.border_bottom_color;
    copy.border_bottom_style = attribs.border_bottom_style;
    copy.border_bottom_width = attribs.border_bottom_width;
    copy.border_left_color = attribs.border_left_color;
    copy.border_left_style = attribs.border_left_style;
    copy.border_left_width = attribs.border_left_width;
    copy.border_right_color = attribs.border_right_color;
    copy.border_right_style =  attribs.border_right_style;
    copy.border_right_width  = attribs.border_right_width;
    copy.border_top_color = attribs.border_top_color;
    copy.border_top_style = attribs.border_top_style;
    copy.border_top_width = attribs.border_top_width;
    copy.font_family =        attribs.font_family;
    copy.font_size =        attribs.font_size;
    copy.font_style =        attribs.font_style;
    copy.margin_bottom =        attribs.margin_bottom;
    copy.margin_left =        attribs.margin_left;
    copy.margin_right = attribs.margin_right;
    copy.margin_top = attribs.margin_top;
    copy.padding_bottom = attribs.padding_bottom;
    copy.padding_left = attribs.padding_left;
    copy.padding_right = attribs.padding_right;
    copy.padding_top = attribs.padding_top;
    copy.text_align    = attribs.text_align;
    copy.text_decoration    = attribs.text_decoration;
    copy.text_indent    = attribs.text_indent;
    copy.vertical_align_type = attribs.vertical_align_type;
    copy.color = attribs.color;
    copy.display    = attribs.display;
    copy.outline_color    = attribs.outline_color;
    copy.height = attribs.height;
    copy.line_height = attribs.line_height;
    copy.listStyleType = attribs.listStyleType;
    return copy;
  }


  public int getIndexOfNode(DNode node) {
    Point point = new Point();
    // The node's position in the view is found first, and then that point is hit-tested with a
    // zero-size area.
    _pilot.getView().findPosition(node, point);
    return getIndexAtPoint(point.x, point.y, 0, 0);
  }

  public int getIndexAtPoint(int x, int y, int w, int h) {
    return _layout.getIndexAtPoint(x, y, w, h);
  }

  public DNode getNodeByIndex(int index, int type) {
    return  _layout.getNodeByIndex(index, type);
  }

  public String getNext(int index) {
    return _layout.getNext(index);
  }

  /**
   * Get character before specified index
   */
  public String getPrevious(int index) {
    return _layout.getPrevious(index);
  }

  /**
   * Get index of the begining of the currently selected text
   */
  public int getSelectionStart() {
    return _layout.getSelectionStart();
  }

  /**
   * Get index of the end of the currently selected text
   */
  public int getSelectionEnd() {
    return _layout.getSelectionEnd();
  }

  /**
   * Returns currently selected text
   */
  public String getSelectedText() {
    return _layout.getSelectedText();
  }

  /**
   * Returns number (e.g. characters, words, or sectnences) in the currently
   * loaded html text
   */
  public int getCount(int type) {
    return _layout.getCount(type);
  }

  /**
   * Set selection to the portion of text between start and end
   * selection. This basically allows to hilight the text in the HTML window
   * @param startX x-index of start position
   * @param startY y-index of start position
   * @param endX x-index of end position
   * @param endY y-index of end position
   */
  public void setSelection (int startX, int startY, int endX, int endY)
  {
    // This does nothing when text selection is disabled on the document pane.
    if(!_layout.docPane.enableTextSelection) {
      return;
    }
    // The document pane's current scroll offsets are passed along with the coordinates.
    _layout.setSelection(startX, startY, endX, endY, _pilot.getDocPane().getScrollX(), _pilot.getDocPane().getScrollY());
  }

  public void setSelection (int type, int viewStartX, int viewStartY)
  {
    if(!_layout.docPane.enableTextSelection) {
      return;
    }
    // Only ALL and WORD_TYPE act here. Other codes are ignored.
    switch (type) {
      case ALL:
        _layout.selectAll();
        break;
      case WORD_TYPE:
        _layout.selectWord(viewStartX, viewStartY, _pilot.getDocPane().getScrollX(), _pilot.getDocPane().getScrollY());
        break;
    }
  }

  /**
   * Will select word at specific index
   * @param index character index within document
   */
  public void selectWordByIndex (int index)
  {
    // Unlike setSelection, this does not check enableTextSelection.
    _layout.selectWordByIndex(index);
  }




}
