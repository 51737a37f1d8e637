/*
 * Registers itself as consumer in encode and relies on startProduction delivering the whole image
 * before it returns, as MemoryImageSource does. The setDimensions, setPixels and imageComplete
 * callbacks fill the shared width, height, pixels and complete fields that encode then reads.
 * encode maps each pixel to a palette index, fills a byte-indexed BufferedImage and hands it to
 * the first GIF writer ImageIO offers.
 */
package syteto.appserver;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Writes the image of a MemoryImageSource (the pixels of a ServerImage) as a GIF.
 * The pixels are taken through the ImageConsumer interface and put into an indexed colour
 * model of at most 256 colours; pixels with alpha 0 become the transparent colour. The GIF
 * itself is written by the ImageIO "gif" writer of the JDK.
 */
public class ServerImageGifEncoder implements ImageConsumer
{

  private MemoryImageSource producer;
  private OutputStream out;
  private int width,height;
  private int[] pixels;
  private boolean complete;

  public ServerImageGifEncoder(MemoryImageSource producer,OutputStream out)
  {
    this.producer = producer;
    this.out = out;
  }

  public void encode()
    throws IOException
  {
    // Reset first, so a success flag left by an earlier run cannot pass this check.
    complete = false;
    producer.startProduction(this);
    if (!complete || (pixels == null))
      throw new IOException("image production failed");

    // build the palette: one index per colour, one shared index for all transparent pixels
    Hashtable colorIndex = new Hashtable();
    int transparentIndex = -1;
    int[] palette = new int[256];
    int paletteSize = 0;
    byte[] indexes = new byte[pixels.length];
    for (int cnt=0;cnt<pixels.length;cnt++)
    {
      int argb = pixels[cnt];
      // Every pixel with alpha 0 maps to key 0 whatever its RGB. All other pixels get alpha forced
      // to 255, so half-transparent 0x80FF0000 becomes opaque 0xFFFF0000. An opaque key can never
      // be 0, because its high byte is FF.
      Integer key = ((argb >>> 24) == 0) ? new Integer(0) : new Integer(argb | 0xFF000000);
      Integer index = (Integer)colorIndex.get(key);
      if (index == null)
      {
        // The 257th distinct colour throws; all transparent pixels together count as one colour.
        if (paletteSize >= 256)
          throw new IOException("more than 256 colours in the image");
        index = new Integer(paletteSize);
        if (key.intValue() == 0)
          transparentIndex = paletteSize;
        palette[paletteSize++] = key.intValue();
        colorIndex.put(key,index);
      }
      // An index of 200 is stored as byte -56, but the indexed raster reads those 8 bits back as
      // 200.
      indexes[cnt] = (byte)index.intValue();
    }

    byte[] r = new byte[paletteSize];
    byte[] g = new byte[paletteSize];
    byte[] b = new byte[paletteSize];
    for (int cnt=0;cnt<paletteSize;cnt++)
    {
      // The byte cast keeps only the low 8 bits, so 0xFF336699 gives r 0x33, g 0x66 and b 0x99.
      r[cnt] = (byte)(palette[cnt] >> 16);
      g[cnt] = (byte)(palette[cnt] >> 8);
      b[cnt] = (byte)palette[cnt];
    }
    // transparentIndex stays -1 when no pixel was transparent, and IndexColorModel then has no
    // transparent entry.
    IndexColorModel colorModel = new IndexColorModel(8,paletteSize,r,g,b,transparentIndex);
    BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_INDEXED,colorModel);
    WritableRaster raster = image.getRaster();
    raster.setDataElements(0,0,width,height,indexes);

    Iterator writers = ImageIO.getImageWritersByFormatName("gif");
    if (!writers.hasNext())
      throw new IOException("no GIF writer available");
    ImageWriter writer = (ImageWriter)writers.next();
    ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(image);
    }
    finally
    {
      writer.dispose();
      ios.close();    // flushes into out, which stays open
    }
  }

  public void setDimensions(int width,int height)
  {
    this.width = width;
    this.height = height;
    // The pixel buffer is created here, so setPixels calls must come after setDimensions.
    pixels = new int[width*height];
  }

  public void setProperties(Hashtable props)
  {
  }

  public void setColorModel(ColorModel model)
  {
  }

  public void setHints(int hintflags)
  {
  }

  public void setPixels(int x,int y,int w,int h,ColorModel model,byte[] pixels,int off,int scansize)
  {
    for (int yi=0;yi<h;yi++)
      for (int xi=0;xi<w;xi++)
        this.pixels[(y+yi)*width + x+xi] = model.getRGB(pixels[off + yi*scansize + xi] & 0xFF);
  }

  public void setPixels(int x,int y,int w,int h,ColorModel model,int[] pixels,int off,int scansize)
  {
    for (int yi=0;yi<h;yi++)
      for (int xi=0;xi<w;xi++)
        this.pixels[(y+yi)*width + x+xi] = model.getRGB(pixels[off + yi*scansize + xi]);
  }

  public void imageComplete(int status)
  {
    // SINGLEFRAMEDONE and STATICIMAGEDONE count as success. Removing the consumer ends production
    // after the first frame.
    complete = (status != IMAGEERROR) && (status != IMAGEABORTED);
    producer.removeConsumer(this);
  }
}
