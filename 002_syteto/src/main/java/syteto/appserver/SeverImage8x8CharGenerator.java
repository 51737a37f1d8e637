package syteto.appserver;

/**
 * Draws text in a fixed-size 8x8 bitmap font (bold glyphs, 6 dots wide) into a ServerImage,
 * dot by dot with ServerImage.drawPoint in the image's current colour. Every character takes a
 * cell 8 pixels wide and 8 pixels high; x,y is the top left corner of the first cell.
 * Characters outside printable ASCII are drawn as '?'.
 */
public class SeverImage8x8CharGenerator
{

  /**
   * The cell is 8 wide around 6-dot glyphs, so two blank columns separate the characters.
   */
  public static final int CHAR_WIDTH = 8;
  public static final int CHAR_HEIGHT = 8;
  /**
   * With GLYPH_WIDTH 6, bit 5 is the leftmost dot, and the two high bits of each row value are
   * never tested.
   */
  private static final int GLYPH_WIDTH = 6;

  // characters 32..126: two hex digits per dot row, top row first; bit 5 is the leftmost dot
  private static final String[] GLYPHS =
  {
    "0000000000000000","0C0C0C0C0C000C00","1E1E1E0000000000","1E1E3F1E3F1E1E00","0C1F3C1E0F3E0C00","383B060C18370700","1C363C183F361F00","0C0C0C0000000000",
    "060C1818180C0600","180C0606060C1800","000C3F1E3F0C0000","000C0C3F0C0C0000","00000000001C0C18","0000003F00000000","00000000001C1C00","0003060C18300000",
    "1E33373F3B331E00","0C1C0C0C0C0C1E00","1E3303060C183F00","3F060C0603331E00","060E1E363F060600","3F303E0303331E00","0E18303E33331E00","3F03060C18181800",
    "1E33331E33331E00","1E33331F03061C00","001C1C001C1C0000","001C1C001C0C1800","060C1830180C0600","00003F003F000000","180C0603060C1800","1E3303060C000C00",
    "1E33031F3F3F1E00","1E33333F33333300","3E33333E33333E00","1E33303030331E00","3C36333333363C00","3F30303E30303F00","3F30303E30303000","1E33303F33331F00",
    "3333333F33333300","1E0C0C0C0C0C1E00","0F06060606361C00","33363C383C363300","3030303030303F00","333F3F3F33333300","33333B3F37333300","1E33333333331E00",
    "3E33333E30303000","1E3333333F361F00","3E33333E3C363300","1F30301E03033E00","3F0C0C0C0C0C0C00","3333333333331E00","33333333331E0C00","3333333F3F3F1E00",
    "33331E0C1E333300","3333331E0C0C0C00","3F03060C18303F00","1E18181818181E00","0030180C06030000","1E06060606061E00","0C1E330000000000","0000000000003F00",
    "180C060000000000","00001E031F331F00","30303E3B33333E00","00001E3030331E00","03031F3733331F00","00001E333F301E00","0E1B183C18181800","00001F33331F031E",
    "30303E3B33333300","0C001C0C0C0C1E00","06000E060606361C","3030363C383C3600","1C0C0C0C0C0C1E00","00003E3F3F333300","00003E3B33333300","00001E3333331E00",
    "00003E33333E3030","00001F33331F0303","00003E3B30303000","00001E301E033E00","18183C18181B0E00","0000333333371F00","00003333331E0C00","000033333F3F1E00",
    "0000331E0C1E3300","00003333331F031E","00003F060C183F00","060C0C180C0C0600","0C0C0C0C0C0C0C00","180C0C060C0C1800","0000183F06000000"
  };

  public static int getTextWidth(String s)
  {
    // "12%" is 24 pixels.
    return s.length() * CHAR_WIDTH;
  }

  /**
   * Returns the width of the text from position ch up to (not including) the next toChar,
   * or up to the end of the text if there is none.
   */
  public static int getTextWidthToChar(String s,int ch,char toChar)
  {
    // ch must lie between 0 and s.length(). "ab:c" with ch 0 and ':' gives 16.
    int end = s.indexOf(toChar,ch);
    if (end < 0)
      end = s.length();
    return (end - ch) * CHAR_WIDTH;
  }

  public static void draw(ServerImage img,String s,int x,int y)
  {
    // Each glyph has 16 hex digits, which gives 8 rows.
    SeverImage5x7CharGenerator.drawGlyphs(img,s,x,y,GLYPHS,GLYPH_WIDTH,CHAR_WIDTH);
  }

  public static void draw(ServerImage img,String s,int x,int y,ServerImageMap map,String href,String alt,String target)
  {
    draw(img,s,x,y);
    // The map rectangle covers the full cells. "ab" at 10,20 gives RECT 10,20,26,28.
    map.addRectMapEntry(x,y,x+getTextWidth(s),y+CHAR_HEIGHT,href,alt,target);
  }
}
