/*
 * Keeps a raster of packed int pixels, stored row by row at index y*width+x, which the drawing
 * methods paint in the current default colour. write and getImageBytes pass the raster to an
 * encoder through a MemoryImageSource. A ServerImageMap collects clickable rectangles and
 * polygons: the *Map variants draw a shape and record its region, and hasMap and getMap expose the
 * result. Text drawing is delegated to the character generator classes, which receive this image.
 * Bitmaps read from the class path are copied into the raster at a given offset. No drawing method
 * clips, so callers must keep every coordinate inside the image or the array write throws.
 */
package syteto.appserver;

import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ServerImage
{

  /**
   * Target path used by write and returned by getImageName.
   */
  private String fileName;
  private int width,height;
  /**
   * Holds width*height entries; each int packs b in bits 0-7, g in 8-15, r in 16-23 and t in
   * 24-31, the top byte that the default colour model of MemoryImageSource reads as alpha.
   */
  private int[] imagePixel;
  /**
   * Every drawing method reads its colour from this field, which stays null until setDefaultColor
   * is called, so drawing before that call throws NullPointerException.
   */
  private ServerImageColor defaultColor;
  private ServerImageMap serverImageMap;

  /**
   * The colour argument only pre-fills every pixel and is not assigned to the defaultColor field;
   * a null colour leaves all pixels zero.
   */
  public ServerImage(String fileName,int width,int height,ServerImageColor defaultColor)
  {
    this.fileName = fileName;
    this.width = width;
    this.height = height;

    imagePixel = new int[this.width*this.height];
    if (defaultColor != null)
    {
      for (int cnt=0;cnt<imagePixel.length;cnt++)
      {
        imagePixel[cnt] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
      }
    }
    serverImageMap = new ServerImageMap();
  }

  /**
   * All pixels start as 0, so every byte, the top one included, is zero.
   */
  public ServerImage(String fileName,int width,int height)
  {
    this.fileName = fileName;
    this.width = width;
    this.height = height;

    imagePixel = new int[this.width*this.height];
    for (int cnt=0;cnt<imagePixel.length;cnt++)
    {
      imagePixel[cnt] = 0;
    }
    serverImageMap = new ServerImageMap();
  }

  public String getImageName()
  {
    return fileName;
  }

  public void write()
    throws IOException
  {
    FileOutputStream out;

    // Creates or overwrites the file named by fileName.
    out = new FileOutputStream(fileName);
    BufferedOutputStream bout = new BufferedOutputStream(out,4096);
    // An offset of 0 and a scan size of width match the row-major layout of imagePixel.
    MemoryImageSource source = new MemoryImageSource(width,height,imagePixel,0,width);
    ServerImageGifEncoder encoder = new ServerImageGifEncoder(source,bout);

    encoder.encode();

    bout.close();
    out.close();
  }

  public byte[] getImageBytes()
    throws IOException
  {
    // Runs the same encoding as write, but into memory, and returns the bytes instead of saving a
    // file.
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    MemoryImageSource source = new MemoryImageSource(width,height,imagePixel,0,width);
    ServerImageGifEncoder encoder = new ServerImageGifEncoder(source,bout);

    encoder.encode();
    bout.flush();
    byte[] bytes = bout.toByteArray();
    bout.close();
    return bytes;
  }

  public void setDefaultColor(ServerImageColor color)
  {
    defaultColor = color;
  }

  public ServerImageColor getDefaultColor()
  {
    return defaultColor;
  }

  public void replaceColor(ServerImageColor fromColor,ServerImageColor toColor)
  {
    // fromColor is packed the same way as stored pixels, so only exact matches in all four bytes
    // are replaced.
    int fromPixel = fromColor.b | (fromColor.g << 8) | (fromColor.r << 16) | (fromColor.t << 24);
    for (int cnt=0;cnt<imagePixel.length;cnt++)
    {
      if (imagePixel[cnt] == fromPixel)
        imagePixel[cnt] = toColor.b | (toColor.g << 8) | (toColor.r << 16) | (toColor.t << 24); 
    }
  }

  /**
   * Fills columns x to x+w-1 and rows y to y+h-1; a zero or negative w or h draws nothing. With
   * width 100, fillRect(2,3,2,1) writes indices 302 and 303.
   */
  public void fillRect(int x,int y,int w,int h)
  {
    int yi, xi;
    for (yi=y;yi<y+h;yi++)
    {
      for (xi=x;xi<x+w;xi++)
        imagePixel[yi*width + xi] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
    }
  }

  public void fillRectMap(int x,int y,int w,int h,String href,String alt,String target)
  {
    fillRect(x,y,w,h);
    // The map gets the exclusive corner (x+w, y+h), so fillRectMap(10,5,4,3) records 10,5 to 14,8.
    serverImageMap.addRectMapEntry(x,y,x+w,y+h,href,alt,target);
  }

  /**
   * Draws a one-pixel outline on rows y and y+h-1 and columns x and x+w-1; corner pixels are
   * written twice. With (0,0,width,height) this lands on the image's last row and column.
   */
  public void drawRect(int x,int y,int w,int h)
  {
    int xi;
    for (xi=x;xi<w+x;xi++)
      imagePixel[y*width + xi] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);

    for (xi=x;xi<w+x;xi++)
      imagePixel[((y+h-1)*width) + xi] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);

    for (xi=y;xi<h+y;xi++)
      imagePixel[(xi*width) + x] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);

    for (xi=y;xi<h+y;xi++)
      imagePixel[(xi*width) + x+w-1] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
  }

  public void drawPoint(int x,int y)
  {
    imagePixel[y*width + x] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
  }

  public void drawLine(int x1,int y1,int x2,int y2)
  {
    // A vertical line takes this separate path because the general path divides by x2-x1, which is
    // zero here.
    if (x1 == x2)
    {
      if (y2 < y1)
      {
        int y1t;
        y1t = y1; y1 = y2; y2 = y1t;
      }
      int yi;
      for (yi=y1;yi<=y2;yi++)
        imagePixel[yi*width+x1] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
      return;
    }
    // Swapping both endpoints makes the loop run left to right while dy keeps its sign, so rising
    // and falling lines both work.
    if (x2 < x1)
    {
      int x1t = x1; int y1t = y1;
      x1 = x2; y1 = y2; x2 = x1t; y2 = y1t;
    }
    int dx, dy;
    dx = x2-x1; dy = y2-y1;

    int currx, curry, xi, yi;
    int lasty;
    // lasty starts at 0, which is the value of curry at xi=0, so the first column never triggers a
    // gap fill.
    lasty = 0;
    for (xi=0;xi<=(x2-x1);xi++)
    {
      // curry is round(xi/(x2-x1)*dy). For (0,0) to (4,2) the columns get rows 0, 1 (0.5 rounds
      // up), 1, 2 (1.5 rounds up) and 2.
      curry = (int)java.lang.Math.round((((double)xi)/((double)(x2-x1)))*((double)dy));
  
      currx = xi;
      imagePixel[(currx+x1)+((curry+y1)*width)] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
      // fill the vertical gap when the line jumps more than one pixel
      if(java.lang.Math.abs(curry - lasty) >1)
      {
        // For (0,0) to (1,3), column 1 jumps from row 0 to row 3, so rows 0 through 3 are painted
        // in that column to keep the line connected.
        if (curry < lasty)
          for (yi=curry;yi<=lasty;yi++)
          {
            currx = xi;
            imagePixel[(currx+x1)+((yi+y1)*width)] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
          }
        else
          for (yi=curry;yi>=lasty;yi--)
          {
            currx = xi;
            imagePixel[(currx+x1)+((yi+y1)*width)] = defaultColor.b | (defaultColor.g << 8) | (defaultColor.r << 16) | (defaultColor.t << 24);
          }
      }
      lasty = curry;
    }
  }

  public void drawImageBorder(ServerImageColor color)
  {
    // Saves the caller's colour and restores it afterwards, so the border colour does not stay
    // active.
    ServerImageColor currentColor = getDefaultColor();
    setDefaultColor(color);
    drawRect(0,0,width,height);
    setDefaultColor(currentColor);
  }
  
  public int get5x7TextWidth(String s)
  {
    // Width and drawing for each font size are computed by its generator class; these methods pass
    // their arguments through unchanged.
    return SeverImage5x7CharGenerator.getTextWidth(s);
  }

  public int get5x7TextWidthToChar(String s, int ch,char toChar)
  {
    return SeverImage5x7CharGenerator.getTextWidthToChar(s,ch,toChar);
  }
  
  public void draw5x7Text(String s,int x,int y)
  {
    // The generator receives this image and draws through it.
    SeverImage5x7CharGenerator.draw(this,s,x,y);
  }

  public void draw5x7TextMap(String s,int x,int y,String href,String alt,String target)
  {
     // The map variant also passes serverImageMap so the generator can record the text's region
     // along with the link data.
     SeverImage5x7CharGenerator.draw(this,s,x,y,serverImageMap,href,alt,target);
  }

  public int get6x8TextWidth(String s)
  {
    return SeverImage6x8CharGenerator.getTextWidth(s);
  }

  public int get6x8TextWidthToChar(String s, int ch, char toChar)
  {
    return SeverImage6x8CharGenerator.getTextWidthToChar(s,ch,toChar);
  }
  
  public void draw6x8Text(String s,int x,int y)
  {
    SeverImage6x8CharGenerator.draw(this,s,x,y);
  }

  public void draw6x8TextMap(String s,int x,int y,String href,String alt,String target)
  {
     SeverImage6x8CharGenerator.draw(this,s,x,y,serverImageMap,href,alt,target);
  }

  public int get8x8TextWidth(String s)
  {
    return SeverImage8x8CharGenerator.getTextWidth(s);
  }

  public int get8x8TextWidthToChar(String s, int ch, char toChar)
  {
    return SeverImage8x8CharGenerator.getTextWidthToChar(s,ch,toChar);
  }
  
  public void draw8x8Text(String s,int x,int y)
  {
    SeverImage8x8CharGenerator.draw(this,s,x,y);
  }

  public void draw8x8TextMap(String s,int x,int y,String href,String alt,String target)
  {
     SeverImage8x8CharGenerator.draw(this,s,x,y,serverImageMap,href,alt,target);
  }

  /**
   * Draws a five-pixel plus sign centred on (x,y).
   */
  public void draw3x3Star(int x,int y)
  {
    drawPoint(x,y);
    drawPoint(x-1,y);
    drawPoint(x+1,y);
    drawPoint(x,y-1);
    drawPoint(x,y+1);
  }

  /**
   * Draws a diamond whose rows are 1, 3, 5, 3 and 1 pixels wide, centred on (x,y).
   */
  public void draw5x5Star(int x,int y)
  {
    drawPoint(x,y-2);
    drawLine(x-1,y-1,x+1,y-1);
    drawLine(x-2,y,x+2,y);
    drawLine(x-1,y+1,x+1,y+1);
    drawPoint(x,y+2);
  }

  /**
   * A 5x5 block, three-pixel edges at distance 3 and single tips at distance 4 give a rounded
   * shape nine pixels across.
   */
  public void draw9x9Star(int x,int y)
  {
    fillRect(x-2,y-2,5,5);


    drawLine(x-1,y-3,x+1,y-3);
    drawLine(x-1,y+3,x+1,y+3);
    drawLine(x-3,y-1,x-3,y+1);
    drawLine(x+3,y-1,x+3,y+1);

    drawPoint(x,y-4);
    drawPoint(x,y+4);
    drawPoint(x-4,y);
    drawPoint(x+4,y);
  }

  /**
   * Draws the same outline, but the tips and edge pixels use color and the interior uses the
   * default colour. The local defaultColor hides the field, and each switch back to it restores
   * the caller's colour, which is active again when the method returns.
   */
  public void draw9x9Star(int x,int y,ServerImageColor color)
  {
    ServerImageColor defaultColor = getDefaultColor();
    setDefaultColor(color);

    drawPoint(x,y-4);
    drawPoint(x-1,y-3);
    drawPoint(x+1,y-3);
    setDefaultColor(defaultColor);
    drawPoint(x,y-3);
    drawLine(x-1,y-2,x+1,y-2);
    setDefaultColor(color);
    drawPoint(x-2,y-2);
    drawPoint(x+2,y-2);
    setDefaultColor(defaultColor);
    drawLine(x-2,y-1,x+2,y-1);
    setDefaultColor(color);
    drawPoint(x-3,y-1);
    drawPoint(x+3,y-1);
    setDefaultColor(defaultColor);
    drawLine(x-3,y,x+3,y);
    setDefaultColor(color);
    drawPoint(x-4,y);
    drawPoint(x+4,y);
    setDefaultColor(defaultColor);
    drawLine(x-2,y+1,x+2,y+1);
    setDefaultColor(color);
    drawPoint(x-3,y+1);
    drawPoint(x+3,y+1);
    setDefaultColor(defaultColor);
    drawLine(x-1,y+2,x+1,y+2);
    setDefaultColor(color);
    drawPoint(x-2,y+2);
    drawPoint(x+2,y+2);
    drawPoint(x-1,y+3);
    drawPoint(x+1,y+3);
    setDefaultColor(defaultColor);
    drawPoint(x,y+3);
    setDefaultColor(color);
    drawPoint(x,y+4);
    setDefaultColor(defaultColor);
  }
  
  public void draw9x9StarMap(int x,int y,ServerImageColor color,String href,String alt,String target)
  {
    draw9x9Star(x,y,color);

    // The polygon is a diamond through the star's four tips: top, right, bottom and left.
    int xp[] = new int[4];
    int yp[] = new int[4];
    xp[0] = x;
    yp[0] = y-4;
    xp[1] = x+4;
    yp[1] = y;
    xp[2] = x;
    yp[2] = y+4;
    xp[3] = x-4;
    yp[3] = y;
    serverImageMap.addPolyMapEntry(xp,yp,href,alt,target);
  }
  
  /**
   * Rows 1, 2, 3, 7, 3, 2 and 1 pixels wide, starting at column x+3, form a head pointing toward
   * larger x; the shaft on row y+3 starts at x. The shape fits a 7x7 box.
   */
  public void drawXarrow(int x,int y)
  {
    drawPoint(x+3,y);

    drawLine(x+3,y+1,x+4,y+1);

    drawLine(x+3,y+2,x+5,y+2);

    drawLine(x,y+3,x+6,y+3);

    drawLine(x+3,y+4,x+5,y+4);

    drawLine(x+3,y+5,x+4,y+5);

    drawPoint(x+3,y+6);
  }

  public void drawYarrow(int x,int y)
  {
    // Rows 1, 3, 5 and 7 pixels wide form a head pointing toward smaller y, followed by a
    // three-pixel stem in column x+3.
    drawPoint(x+3,y);

    drawLine(x+2,y+1,x+4,y+1);

    drawLine(x+1,y+2,x+5,y+2);

    drawLine(x,y+3,x+6,y+3);

    drawPoint(x+3,y+4);

    drawPoint(x+3,y+5);

    drawPoint(x+3,y+6);
  }

  public void drawFatUpArrowMap(int x,int y,String href,String alt,String target)
  {
    // Loads a fixed class-path bitmap; the 11 by 10 size passed here only sizes the map rectangle.
    drawBMPMap("syteto/webadmininterface/htdocs/arrowBlueUp11x10.bmp",x,y,11,10,href,alt,target);
  }

  public void drawFatDownArrowMap(int x,int y,String href,String alt,String target)
  {
    drawBMPMap("syteto/webadmininterface/htdocs/arrowBlueDown11x10.bmp",x,y,11,10,href,alt,target);
  }

  public void drawBMPMap(String fileName,int x,int y,int w,int h,String href,String alt,String target)
  {
    // Exceptions are printed and swallowed, and the map entry is added only when loadBMP returns
    // normally.
    try
    {

      loadBMP(fileName,x,y);
      serverImageMap.addRectMapEntry(x,y,x+w,y+h,href,alt,target);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void loadBMP(String fileName,int x,int y)
    throws FileNotFoundException, IOException
  {
    BufferedInputStream in;

    // Class loader resource names take no leading slash, so one is stripped.
    if (fileName.startsWith("/"))
      fileName = fileName.substring(1);

    in = new BufferedInputStream(Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName));
    loadBMP(in,x,y);
    in.close();
  }

  /**
   * Reads the 14-byte file header and the 40-byte info header, then the palette and pixel rows,
   * and copies the decoded bitmap into the raster with its top-left corner at (x,y).
   */
  public void loadBMP(BufferedInputStream in,int x,int y)
    throws FileNotFoundException, IOException
  {
    int bfSize;

    int biSize;
    int biWidth;
    int biHeight;
    int biPlanes;
    int biBitCount;
    int biCompression;
    int biSizeImage;
    int biXPelsPerMeter;
    int biYPelsPerMeter;
    int biClrUsed;
    int biClrImportant;
    byte fileHeader[];
    byte b[];
    int bimage[] = null;
    
    fileHeader = new byte[14];
    in.read(fileHeader,0,14);

    b = new byte[40];
    in.read(b,0,40);

    // Header fields are little-endian: the byte at the lowest offset is least significant, so
    // bytes 2 to 5 hold the file size.
    bfSize = ((int)(fileHeader[5]) & 0xFF) << 24 |
             ((int)(fileHeader[4]) & 0xFF) << 16 |
             ((int)(fileHeader[3]) & 0xFF) << 8 |
             ((int)(fileHeader[2]) & 0xFF);

    biSize = ((int)(b[3]) & 0xFF) << 24 |
             ((int)(b[2]) & 0xFF) << 16 |
             ((int)(b[1]) & 0xFF) << 8 |
             ((int)(b[0]) & 0xFF);

    biWidth = ((int)(b[7]) & 0xFF) << 24  |
              ((int)(b[6]) & 0xFF) << 16  |
              ((int)(b[5]) & 0xFF) << 8   |
              ((int)(b[4]) & 0xFF);

    biHeight = ((int)(b[11]) & 0xFF) << 24 |
               ((int)(b[10]) & 0xFF) << 16 |
               ((int)(b[9]) & 0xFF) << 8 |
               ((int)(b[8]) & 0xFF);

    biPlanes = ((int)(b[13]) & 0xFF) << 8 |
               ((int)(b[12]) & 0xFF);

    biBitCount = ((int)(b[15]) & 0xFF) << 8 |
                 ((int)(b[14]) & 0xFF);

    biCompression = ((int)(b[19])) << 24 |
                    ((int)(b[18])) << 16 |
                    ((int)(b[17])) << 8 |
                    ((int)(b[16]));

    biSizeImage = ((int)(b[23]) & 0xFF) << 24 |
                  ((int)(b[22]) & 0xFF) << 16 |
                  ((int)(b[21]) & 0xFF) << 8 |
                  ((int)(b[20]) & 0xFF);

    biXPelsPerMeter = ((int)(b[27]) & 0xFF) << 24 |
                      ((int)(b[26]) & 0xFF) << 16 |
                      ((int)(b[25]) & 0xFF) << 8 |
                      ((int)(b[24]) & 0xFF);

    biYPelsPerMeter = ((int)(b[31]) & 0xFF) << 24 |
                      ((int)(b[30]) & 0xFF) << 16 |
                      ((int)(b[29]) & 0xFF) << 8 |
                      ((int)(b[28]) & 0xFF);

    biClrUsed = ((int)(b[35]) & 0xFF) << 24 |
                ((int)(b[34]) & 0xFF) << 16 |
                ((int)(b[33]) & 0xFF) << 8|
                ((int)(b[32]) & 0xFF);

    biClrImportant = ((int)(b[39]) & 0xFF) << 24 |
                     ((int)(b[38]) & 0xFF) << 16 |
                     ((int)(b[37]) & 0xFF) << 8 |
                     ((int)(b[36]) & 0xFF);
    
    // Only 8-bit palette and 24-bit images are decoded; any other bit count returns without
    // touching the raster.
    if (biBitCount == 8)
    {
      int numberOfColors = 0;
      // A biClrUsed of 0 means a full palette, 1<<8 = 256 entries.
      if (biClrUsed > 0)
        numberOfColors = biClrUsed;
      else
        numberOfColors = 1 << biBitCount;

      // Rows are padded to whole 32-bit words. For an 8-bit image 10 pixels wide, (80+31)&~31
      // gives 96 bits, so each row takes 12 bytes.
      if (biSizeImage == 0)
        biSizeImage = ( ( ((biWidth * biBitCount) + 31 ) & ~31) >> 3) * biHeight;

      // palette entries are stored as B,G,R,reserved
      int colors[] = new int[numberOfColors];
      b = new byte[numberOfColors*4];
      in.read(b,0,numberOfColors*4);

      int byteIndex;
      byteIndex = 0;
      int colorCount;
      for (colorCount=0;colorCount<numberOfColors;colorCount++)
      {
        // 0xFF000000 sets the top byte fully, so decoded pixels are opaque under the default
        // colour model.
        colors[colorCount] = 0xFF000000 | (((int)b[byteIndex+2] & 0xFF) << 16 |
                                           ((int)b[byteIndex+1] & 0xFF) << 8 |
                                           ((int)b[byteIndex+0] & 0xFF));
        byteIndex = byteIndex+4;
      }

      // rows are padded; rows are stored bottom-up
      int amountOfShift = (biSizeImage/biHeight) - (biWidth);
      int row = 0;
      int column = 0;

      bimage = new int[biWidth*biHeight];
      b = new byte[(biWidth+amountOfShift)*biHeight];
      in.read(b,0,(biWidth+amountOfShift)*biHeight);

      byteIndex = 0;
      for (row=0;row<biHeight;row++)
      {
        for (column=0;column<biWidth;column++)
        {
          // File rows run bottom-up, so the source row at index row is written to destination row
          // biHeight-1-row, which flips the image upright.
          bimage[(column)+((biHeight-row-1)*biWidth)] = colors[(int)b[byteIndex] & 0xFF];
          byteIndex++;
        }
        byteIndex = byteIndex + amountOfShift;
      }
    }
    else
    if (biBitCount == 24)
    {
      int amountOfShift;
      if (biSizeImage == 0)
        biSizeImage = ( ( ((biWidth * biBitCount) + 31 ) & ~31) >> 3) * biHeight;
      // For a 24-bit image 10 pixels wide, (240+31)&~31 gives 256 bits, that is 32 bytes per row:
      // 30 bytes of pixel data and 2 bytes of padding.
      amountOfShift = (biSizeImage/biHeight) - (biWidth * 3);

      int row = 0;
      int column = 0;

      bimage = new int[biWidth*biHeight];
      b = new byte[(((biWidth+amountOfShift)*3))*biHeight];
      in.read(b,0,((biWidth+amountOfShift)*3)*biHeight);

      int byteIndex = 0;
      for (row=0;row<biHeight;row++)
      {
        for (column=0;column<biWidth;column++)
        {
          // Each pixel is stored as B, G, R, which is reordered into the packed r<<16 | g<<8 | b
          // layout.
          bimage[(column)+((biHeight-row-1)*biWidth)] = 0xFF000000 | (((int)b[byteIndex+2] & 0xFF) << 16 |
                                                                                    ((int)b[byteIndex+1] & 0xFF) << 8 |
                                                                                    ((int)b[byteIndex+0] & 0xFF));
          byteIndex = byteIndex + 3;
        }
        byteIndex = byteIndex + amountOfShift;
      }
    }
    else
      return;
    
    int xc;
    // The bitmap is copied row by row, starting at the raster index of (x,y).
    int i = x + y*width;
    int xi = 0;
    for (xc=0;xc<bimage.length;xc++)
    {
      imagePixel[i] = bimage[xc];
      i++;
      xi++;
      if (xi >= biWidth)
      {
        xi = 0;
        // At the end of each bitmap row, i moves to the same column on the next raster row. With
        // width 100 and an 11-wide bitmap at (5,2), i runs from 205 to 216 and then jumps to 305.
        i = (i + width) - biWidth;
      }
    }
  }

  public void addRectMapEntry(int x1,int y1,int x2,int y2,String href,String alt,String target)
  {
    // Records a region without drawing anything; the corners are passed through unchanged.
    serverImageMap.addRectMapEntry(x1,y1,x2,y2,href,alt,target);
  }

  public void addPolyMapEntry(int xPoints[],int yPoints[],String href,String alt,String target)
  {
    serverImageMap.addPolyMapEntry(xPoints,yPoints,href,alt,target);
  }

  public boolean hasMap()
  {
    // hasMap and getMap delegate to the map collected by the *Map drawing methods.
    return serverImageMap.hasMap();
  }

  public String getMap(String prefixName)
  {
    return serverImageMap.getMap(prefixName);
  }
}
