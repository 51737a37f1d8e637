package syteto.appserver;

/**
 * Draws text in a fixed-size 5x7 bitmap font (the classic 5x7 dot matrix glyphs) into a
 * ServerImage, dot by dot with ServerImage.drawPoint in the image's current colour. Every
 * character takes a cell 6 pixels wide and 8 pixels high; x,y is the top left corner of the
 * first cell. Characters outside printable ASCII are drawn as '?'.
 */
public class SeverImage5x7CharGenerator
{

  /**
   * The cell is one dot wider and one row higher than the glyph, which leaves a gap between
   * characters and lines.
   */
  public static final int CHAR_WIDTH = 6;
  public static final int CHAR_HEIGHT = 8;
  private static final int GLYPH_WIDTH = 5;

  // characters 32..126: two hex digits per dot row, top row first; bit 4 is the leftmost dot
  private static final String[] GLYPHS =
  {
    "00000000000000","04040404040004","0A0A0A00000000","0A0A1F0A1F0A0A","040F140E051E04","18190204081303","0C12140815120D","04040400000000",
    "02040808080402","08040202020408","0004150E150400","0004041F040400","000000000C0408","0000001F000000","00000000000C0C","00010204081000",
    "0E11131519110E","040C040404040E","0E11010204081F","1F02040201110E","02060A121F0202","1F101E0101110E","0608101E11110E","1F010204080808",
    "0E11110E11110E","0E11110F01020C","000C0C000C0C00","000C0C000C0408","02040810080402","00001F001F0000","08040201020408","0E110102040004",
    "0E11010D15150E","0E11111F111111","1E11111E11111E","0E11101010110E","1C12111111121C","1F10101E10101F","1F10101E101010","0E11101711110F",
    "1111111F111111","0E04040404040E","0702020202120C","11121418141211","1010101010101F","111B1515111111","11111915131111","0E11111111110E",
    "1E11111E101010","0E11111115120D","1E11111E141211","0F10100E01011E","1F040404040404","1111111111110E","11111111110A04","1111111515150A",
    "11110A040A1111","1111110A040404","1F01020408101F","0E08080808080E","00100804020100","0E02020202020E","040A1100000000","0000000000001F",
    "08040200000000","00000E010F110F","1010161911111E","00000E1010110E","01010D1311110F","00000E111F100E","0609081C080808","000F11110F010E",
    "10101619111111","04000C0404040E","0200060202120C","10101214181412","0C04040404040E","00001A15151111","00001619111111","00000E1111110E",
    "00001E111E1010","00000D130F0101","00001619101010","00000E100E011E","08081C08080906","0000111111130D","00001111110A04","0000111115150A",
    "0000110A040A11","000011110F010E","00001F0204081F","02040408040402","04040404040404","08040402040408","00000815020000"
  };

  public static int getTextWidth(String s)
  {
    // Every char counts, and unprintable ones are drawn as '?'. "12%" is 18 pixels, including the
    // gap column of the last cell.
    return s.length() * CHAR_WIDTH;
  }

  /**
   * Returns the width of the text from position ch up to (not including) the next toChar,
   * or up to the end of the text if there is none.
   */
  public static int getTextWidthToChar(String s,int ch,char toChar)
  {
    // ch must lie between 0 and s.length(). A toChar right at ch gives 0; "ab:c" with ch 0 and ':'
    // gives 12.
    int end = s.indexOf(toChar,ch);
    if (end < 0)
      end = s.length();
    return (end - ch) * CHAR_WIDTH;
  }

  public static void draw(ServerImage img,String s,int x,int y)
  {
    drawGlyphs(img,s,x,y,GLYPHS,GLYPH_WIDTH,CHAR_WIDTH);
  }

  /**
   * Plots the text with a glyph table of the form above (characters 32..126, two hex digits per
   * dot row); the bit glyphWidth-1 is the leftmost dot. Shared by the other SeverImage fonts.
   */
  static void drawGlyphs(ServerImage img,String s,int x,int y,String[] glyphs,int glyphWidth,int charWidth)
  {
    for (int cnt=0;cnt<s.length();cnt++)
    {
      char c = s.charAt(cnt);
      // Anything outside 32..126 becomes '?', which keeps the table index in 0..94.
      if ((c < 32) || (c > 126))
        c = '?';
      String glyph = glyphs[c - 32];
      // The row count comes from the string length: 14 digits give 7 rows here, and 16 give 8 rows
      // in the other fonts.
      for (int row=0;row<glyph.length()/2;row++)
      {
        int dots = Integer.parseInt(glyph.substring(row*2,row*2+2),16);
        for (int col=0;col<glyphWidth;col++)
        {
          // Column 0 tests the highest glyph bit. With glyphWidth 5, the row value 0x11 sets
          // columns 0 and 4.
          if ((dots & (1 << (glyphWidth-1-col))) != 0)
            img.drawPoint(x + cnt*charWidth + col,y + row);
        }
      }
    }
  }

  public static void draw(ServerImage img,String s,int x,int y,ServerImageMap map,String href,String alt,String target)
  {
    draw(img,s,x,y);
    // The map rectangle covers the full cells. "ab" at 10,20 gives RECT 10,20,22,28.
    map.addRectMapEntry(x,y,x+getTextWidth(s),y+CHAR_HEIGHT,href,alt,target);
  }
}
