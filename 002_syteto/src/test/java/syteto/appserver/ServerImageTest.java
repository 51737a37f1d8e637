/*
 * Draws on a ServerImage, reads the encoded bytes back through ImageIO to check pixels, and checks
 * the HTML image map built from the drawing calls that carry a link. It also covers bar and pie
 * charts drawn on the same image, the widths of the three bitmap fonts, BMP loading, the encoder's
 * limit of 256 colours, and Spline interpolation. Coordinates are pixels from the top-left corner.
 */
package syteto.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

import syteto.splines.Spline;

public class ServerImageTest
{

  @Test
  public void drawsChartImageAsGifWithMap() throws IOException
  {
    ServerImage img = new ServerImage("test",300,200,ServerImageColor.white());

    img.setDefaultColor(ServerImageColor.red());
    // The arguments are x, y, width and height: the 20x15 rectangle at (10,10) covers columns
    // 10..29 and rows 10..24. So (29,24) is red and (30,25) white, while the map area is written
    // with the far corner 30,25 and the & escaped as &amp;.
    img.fillRectMap(10,10,20,15,"/detail?a=1&b=2","Detail","_blank");
    img.setDefaultColor(ServerImageColor.blue());
    // The line starts at the bottom-left pixel (0,199), which is checked to be blue.
    img.drawLine(0,199,299,100);
    // Drawing in the transparent colour replaces pixels, so (290,5) reads back with alpha 0.
    img.setDefaultColor(ServerImageColor.transp());
    img.fillRect(280,0,20,10);

    img.setDefaultColor(ServerImageColor.black());
    img.draw5x7Text("5x7 text",40,10);
    img.draw6x8Text("6x8 text",40,20);
    img.draw8x8Text("8x8 text",40,30);

    ServerImageBarChart bars = new ServerImageBarChart(img,10,50,120,100);
    bars.setMaxXunit(4);
    int s1 = bars.addSeries("run 1");
    int s2 = bars.addSeries("run 2");
    bars.addSeriesValue(s1,3.0F,"/bar?s=1&v=1",null,"bar 1");
    bars.addSeriesValue(s1,4.5F,"/bar?s=1&v=2",null,"bar 2");
    bars.addSeriesValue(s2,2.0F,"/bar?s=2&v=1",null,"bar 3");
    bars.drawBarChart();
    assertEquals(2,bars.getNumberOfValues());
    // The largest bar, 4.5, is raised to the next step of the 1-2-5-10 series, 5.
    assertEquals(5.0,bars.rasterMaxScale_1_2_5_10(bars.getMaxValue()),0.0);

    ServerImagePieChart pie = new ServerImagePieChart(img,220,120,100,ServerImageColor.black());
    double[] values = {5,30,10,40,1,14};
    for (int i=0;i<values.length;i++)
      pie.addItem(values[i],"slice " + i,new Integer(i));
    pie.recolorSortWithFixedList();
    // After sorting by size, the three largest slices (40, 30, 14) are kept, and the other three
    // (10 + 5 + 1 = 16) are folded into one slice labelled "Other". The largest is 40 of a total
    // of 100, hence 40 percent.
    pie.stripDownToTop(3,ServerImageColor.prxDarkgrey(),"Other",null);
    ServerImagePieChartItem[] slices = pie.getItemList();
    assertEquals(4,slices.length);
    assertEquals(40.0,slices[0].getValue(),0.0);
    assertEquals(30.0,slices[1].getValue(),0.0);
    assertEquals(14.0,slices[2].getValue(),0.0);
    assertEquals(16.0,slices[3].getValue(),0.0);
    assertEquals("Other",slices[3].getTextDescription());
    assertEquals(40.0,pie.getMaxPercent(),0.0001);
    pie.drawPieChart(true);

    // the arrow bitmap comes from the class path; its map area is added only when it loads
    img.drawFatUpArrowMap(150,5,"/up",null,"Previous");

    BufferedImage read = ImageIO.read(new ByteArrayInputStream(img.getImageBytes()));
    assertEquals(300,read.getWidth());
    assertEquals(200,read.getHeight());
    assertEquals(0xFFFF0000,read.getRGB(10,10));
    assertEquals(0xFFFF0000,read.getRGB(29,24));
    assertEquals(0xFFFFFFFF,read.getRGB(30,25));
    assertEquals(0,read.getRGB(290,5) >>> 24);
    assertEquals(0xFF0000FF,read.getRGB(0,199));
    // the pie's largest slice starts at twelve o'clock, in the first colour of the list
    assertEquals(ServerImagePieChartItemList.COLOR_LIST[0].getAwtColor().getRGB(),read.getRGB(225,90));

    String map = img.getMap("m");
    assertTrue(map,map.startsWith("<MAP NAME=\"m\">"));
    assertTrue(map,map.contains("<AREA SHAPE=\"RECT\" COORDS=\"10,10,30,25\" HREF=\"/detail?a=1&amp;b=2\" ALT=\"Detail\" TARGET=\"_blank\">"));
    assertTrue(map,map.contains("HREF=\"/bar?s=2&amp;v=1\""));
    // The arrow's area spans 150,5 to 161,15.
    assertTrue(map,map.contains("COORDS=\"150,5,161,15\" HREF=\"/up\""));
    assertTrue(map,map.trim().endsWith("</MAP>"));
  }

  @Test
  public void textWidthIsCellWidthPerCharacter()
  {
    ServerImage img = new ServerImage("test",10,10,ServerImageColor.white());
    // Each width is the character count times the font's fixed cell width. get5x7TextWidthToChar
    // counts only the characters from index 0 up to '.', so "12.5" measures two cells.
    assertEquals(3*SeverImage5x7CharGenerator.CHAR_WIDTH,img.get5x7TextWidth("abc"));
    assertEquals(3*SeverImage6x8CharGenerator.CHAR_WIDTH,img.get6x8TextWidth("abc"));
    assertEquals(3*SeverImage8x8CharGenerator.CHAR_WIDTH,img.get8x8TextWidth("abc"));
    assertEquals(2*SeverImage5x7CharGenerator.CHAR_WIDTH,img.get5x7TextWidthToChar("12.5",0,'.'));
  }

  @Test
  public void textIsPlottedInCurrentColour() throws IOException
  {
    ServerImage img = new ServerImage("test",20,10,ServerImageColor.white());
    img.setDefaultColor(ServerImageColor.red());
    img.draw5x7Text("I",0,0);
    BufferedImage read = ImageIO.read(new ByteArrayInputStream(img.getImageBytes()));
    // 'I' is a vertical bar in the middle column with serifs at top and bottom
    for (int y=0;y<7;y++)
      assertEquals(0xFFFF0000,read.getRGB(2,y));
    // (0,3) lies beside the bar between the serifs, and (2,7) is just below the seven-row glyph,
    // so both stay white.
    assertEquals(0xFFFFFFFF,read.getRGB(0,3));
    assertEquals(0xFFFFFFFF,read.getRGB(2,7));
  }

  @Test
  public void bitmapWithoutImageSizeIsDrawn() throws IOException
  {
    // a 24-bit BMP, 2x1 pixels, that leaves biSizeImage 0 as BI_RGB allows: a red and a blue
    // pixel (B,G,R), the row padded to 8 bytes
    byte[] bmp = new byte[14+40+8];
    // These are standard BMP header offsets: file size at 2, pixel-data offset 54 at 10, header
    // size 40 at 14, width 2 at 18, height 1 at 22, one plane at 26, 24 bits per pixel at 28. Byte
    // 56 is the red of pixel one, and byte 57 the blue of pixel two.
    bmp[0] = 'B'; bmp[1] = 'M'; bmp[2] = (byte)bmp.length; bmp[10] = 54;
    bmp[14] = 40; bmp[18] = 2; bmp[22] = 1; bmp[26] = 1; bmp[28] = 24;
    bmp[56] = (byte)0xFF; bmp[57] = (byte)0xFF;
    ServerImage img = new ServerImage("test",20,10,ServerImageColor.white());
    // Drawn at (1,1): red lands at (1,1), blue at (2,1), and row 0 stays white.
    img.loadBMP(new BufferedInputStream(new ByteArrayInputStream(bmp)),1,1);
    BufferedImage read = ImageIO.read(new ByteArrayInputStream(img.getImageBytes()));
    assertEquals(0xFFFF0000,read.getRGB(1,1));
    assertEquals(0xFF0000FF,read.getRGB(2,1));
    assertEquals(0xFFFFFFFF,read.getRGB(1,0));
  }

  @Test(expected=IOException.class)
  public void moreThan256ColoursCannotBeEncoded() throws IOException
  {
    // 257 distinct opaque colours, one more than a GIF colour table can index, so encode has to
    // throw an IOException.
    int[] pixels = new int[257];
    for (int i=0;i<pixels.length;i++)
      pixels[i] = 0xFF000000 | i;
    new ServerImageGifEncoder(new MemoryImageSource(257,1,pixels,0,257),new ByteArrayOutputStream()).encode();
  }

  @Test
  public void splinePassesThroughItsPoints()
  {
    float[] x = {0,10,25,40};
    float[] y = {5,20,8,30};
    Spline spline = new Spline(x,y,x.length);
    for (int i=0;i<x.length;i++)
      assertEquals(y[i],spline.CalcValue((int)x[i]),0.001F);
    // between the points the curve is smooth, not a straight line
    float mid = spline.CalcValue(5);
    // A straight line between (0,5) and (10,20) would give 12.5 at x = 5, so any other value shows
    // the curve is not piecewise linear.
    assertTrue(mid != 12.5F);
  }
}
