package syteto.appserver;

/**
 * Draws text in a fixed-size 6x8 bitmap font (5x7 glyphs with descenders for g, j, p, q, y and
 * the comma) into a ServerImage, dot by dot with ServerImage.drawPoint in the image's current
 * colour. Every character takes a cell 6 pixels wide and 8 pixels high; x,y is the top left
 * corner of the first cell. Characters outside printable ASCII are drawn as '?'.
 */
public class SeverImage6x8CharGenerator
{

  /**
   * The cell is as high as the glyph rows, so the descender row is the bottom row of the cell.
   */
  public static final int CHAR_WIDTH = 6;
  public static final int CHAR_HEIGHT = 8;
  /**
   * Five dots wide within a six-pixel cell, so one blank column separates the characters.
   */
  private static final int GLYPH_WIDTH = 5;

  // characters 32..126: two hex digits per dot row, top row first; bit 4 is the leftmost dot
  private static final String[] GLYPHS =
  {
    "0000000000000000","0404040404000400","0A0A0A0000000000","0A0A1F0A1F0A0A00","040F140E051E0400","1819020408130300","0C12140815120D00","0404040000000000",
    "0204080808040200","0804020202040800","0004150E15040000","0004041F04040000","00000000000C0408","0000001F00000000","00000000000C0C00","0001020408100000",
    "0E11131519110E00","040C040404040E00","0E11010204081F00","1F02040201110E00","02060A121F020200","1F101E0101110E00","0608101E11110E00","1F01020408080800",
    "0E11110E11110E00","0E11110F01020C00","000C0C000C0C0000","000C0C000C040800","0204081008040200","00001F001F000000","0804020102040800","0E11010204000400",
    "0E11010D15150E00","0E11111F11111100","1E11111E11111E00","0E11101010110E00","1C12111111121C00","1F10101E10101F00","1F10101E10101000","0E11101711110F00",
    "1111111F11111100","0E04040404040E00","0702020202120C00","1112141814121100","1010101010101F00","111B151511111100","1111191513111100","0E11111111110E00",
    "1E11111E10101000","0E11111115120D00","1E11111E14121100","0F10100E01011E00","1F04040404040400","1111111111110E00","11111111110A0400","1111111515150A00",
    "11110A040A111100","1111110A04040400","1F01020408101F00","0E08080808080E00","0010080402010000","0E02020202020E00","040A110000000000","0000000000001F00",
    "0804020000000000","00000E010F110F00","1010161911111E00","00000E1010110E00","01010D1311110F00","00000E111F100E00","0609081C08080800","00000F11110F010E",
    "1010161911111100","04000C0404040E00","020006020202120C","1010121418141200","0C04040404040E00","00001A1515111100","0000161911111100","00000E1111110E00",
    "00001E11111E1010","00000F11110F0101","0000161910101000","00000E100E011E00","08081C0808090600","0000111111130D00","00001111110A0400","0000111115150A00",
    "0000110A040A1100","00001111110F010E","00001F0204081F00","0204040804040200","0404040404040400","0804040204040800","0000081502000000"
  };

  public static int getTextWidth(String s)
  {
    // "12%" is 18 pixels, including the gap column of the last cell.
    return s.length() * CHAR_WIDTH;
  }

  /**
   * Returns the width of the text from position ch up to (not including) the next toChar,
   * or up to the end of the text if there is none.
   */
  public static int getTextWidthToChar(String s,int ch,char toChar)
  {
    // ch must lie between 0 and s.length(). "ab:c" with ch 0 and ':' gives 12.
    int end = s.indexOf(toChar,ch);
    if (end < 0)
      end = s.length();
    return (end - ch) * CHAR_WIDTH;
  }

  public static void draw(ServerImage img,String s,int x,int y)
  {
    // Each glyph here has 16 hex digits, so drawGlyphs plots 8 rows and fills the whole
    // CHAR_HEIGHT.
    SeverImage5x7CharGenerator.drawGlyphs(img,s,x,y,GLYPHS,GLYPH_WIDTH,CHAR_WIDTH);
  }

  public static void draw(ServerImage img,String s,int x,int y,ServerImageMap map,String href,String alt,String target)
  {
    draw(img,s,x,y);
    // The map rectangle covers the full cells. "ab" at 10,20 gives RECT 10,20,22,28.
    map.addRectMapEntry(x,y,x+getTextWidth(s),y+CHAR_HEIGHT,href,alt,target);
  }
}
