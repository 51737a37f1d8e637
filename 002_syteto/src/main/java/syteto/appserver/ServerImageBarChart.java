package syteto.appserver;

import java.util.Vector;

/**
 * A bar chart drawn into an area of a ServerImage: one or more series of values, drawn as
 * vertical bars side by side per value index (one bar per series in each group). The bars
 * are scaled to the rounded-up maximum of all values (rasterMaxScale_1_2_5_10), and each group
 * column is a clickable area of the image map when its value has a link.
 */
public class ServerImageBarChart
{

  /**
   * Colours repeat after ten series.
   */
  private static final ServerImageColor[] SERIES_COLORS =
  {
    ServerImageColor.blue(), ServerImageColor.red(), ServerImageColor.forestgreen(),
    ServerImageColor.orangeyellow(), ServerImageColor.violett(), ServerImageColor.cyan(),
    ServerImageColor.brown(), ServerImageColor.magenta(), ServerImageColor.seagreen(),
    ServerImageColor.darkyellow()
  };

  private ServerImage image;
  private int x,y,w,h;
  /**
   * 0 means the width is divided only by the number of values.
   */
  private int maxXunit = 0;
  private Vector seriesNames = new Vector();
  private Vector seriesValues = new Vector();   // one Vector of BarValue per series

  private static class BarValue
  {
    float value;
    String href,target,alt;

    BarValue(float value,String href,String target,String alt)
    {
      this.value = value;
      this.href = href;
      this.target = target;
      this.alt = alt;
    }
  }

  public ServerImageBarChart(ServerImage image,int x,int y,int w,int h)
  {
    this.image = image;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  /**
   * Sets the number of value groups the width is divided into, as long as there are no more
   * values than that.
   */
  public void setMaxXunit(int maxXunit)
  {
    this.maxXunit = maxXunit;
  }

  /**
   * Adds a series and returns its number.
   */
  public int addSeries(String name)
  {
    seriesNames.addElement(name);
    seriesValues.addElement(new Vector());
    return seriesNames.size() - 1;
  }

  public void addSeriesValue(int series,float value,String href,String target,String alt)
  {
    ((Vector)seriesValues.elementAt(series)).addElement(new BarValue(value,href,target,alt));
  }

  public String[] getSeries()
  {
    String[] names = new String[seriesNames.size()];
    seriesNames.copyInto(names);
    return names;
  }

  public ServerImageColor getSeriesColor(int series)
  {
    // Series 10 gets the same colour as series 0 (10 % 10 = 0).
    return SERIES_COLORS[series % SERIES_COLORS.length];
  }

  /**
   * Returns the number of value groups: the length of the longest series.
   */
  public int getNumberOfValues()
  {
    int max = 0;
    for (int cnt=0;cnt<seriesValues.size();cnt++)
      max = Math.max(max,((Vector)seriesValues.elementAt(cnt)).size());
    return max;
  }

  public float getMaxValue()
  {
    float max = 0.0F;
    for (int cnt=0;cnt<seriesValues.size();cnt++)
    {
      Vector values = (Vector)seriesValues.elementAt(cnt);
      for (int i=0;i<values.size();i++)
        max = Math.max(max,((BarValue)values.elementAt(i)).value);
    }
    return max;
  }

  /**
   * Rounds a maximum value up to the next 1, 2, 5 or 10 times a power of ten, for example
   * 3.7 to 5 and 120 to 200. Zero and negative values are returned as they are.
   */
  public double rasterMaxScale_1_2_5_10(double maxScaleValue)
  {
    if (maxScaleValue <= 0)
      return maxScaleValue;

    double power = 1.0;
    double scale = maxScaleValue;
    // Brings scale into 1..10: 120 gives scale 1.2 and power 100, rounded to 2, giving 200.
    // Exactly 1 or 10 stays as it is.
    while (scale > 10)
    {
      scale = scale / 10.0;
      power = power * 10.0;
    }
    while (scale < 1)
    {
      scale = scale * 10.0;
      power = power / 10.0;
    }
    if (scale > 5)
      scale = 10;
    else if (scale > 2)
      scale = 5;
    else if (scale > 1)
      scale = 2;
    return scale * power;
  }

  private double getUnitWidth()
  {
    // At least one unit, so an empty chart does not divide by zero. With w 300, 4 values and
    // maxXunit 10, each group is 30 pixels wide.
    int units = Math.max(1,Math.max(maxXunit,getNumberOfValues()));
    return ((double)w) / units;
  }

  /**
   * Returns the horizontal offset, from the chart's left edge, of the middle of value group
   * index. seriesCount is the number of bars per group.
   */
  public double calcXscaleOffsetPix(int index,int seriesCount)
  {
    // seriesCount has no effect on the offset. With 30-pixel groups, index 2 is 75 pixels from the
    // left edge.
    double unitWidth = getUnitWidth();
    return (index * unitWidth) + (unitWidth / 2.0);
  }

  public void drawBarChart()
  {
    ServerImageColor currentColor = image.getDefaultColor();
    double scale = rasterMaxScale_1_2_5_10(getMaxValue());
    double unitWidth = getUnitWidth();
    // At least 1, so a chart with no series does not divide by zero.
    int seriesCount = Math.max(1,seriesValues.size());
    // the bars of one group take 70 percent of the group's width, centred
    double barWidth = (unitWidth * 0.7) / seriesCount;
    for (int series=0;series<seriesValues.size();series++)
    {
      Vector values = (Vector)seriesValues.elementAt(series);
      for (int i=0;i<values.size();i++)
      {
        BarValue bar = (BarValue)values.elementAt(i);
        // Each group starts 15 percent in. With 30-pixel groups and 2 series, bars are 10.5 wide,
        // and series 1 of group 1 starts at x + 45.
        int left = x + (int)Math.round(i*unitWidth + unitWidth*0.15 + series*barWidth);
        // A bar is at least one pixel wide, even with many series in a narrow group.
        int width = Math.max(1,(int)Math.round(barWidth));
        int height = 0;
        // scale is 0 when no value is above 0; values of 0 or below get no bar. scale is never
        // below the maximum, so a bar is at most h high.
        if (scale > 0)
          height = (int)Math.round((bar.value / scale) * h);
        if (height > 0)
        {
          image.setDefaultColor(getSeriesColor(series));
          image.fillRect(left,y+h-height,width,height);
          // Bars 2 pixels or narrower get no black outline, which would hide their fill.
          if (width > 2)
          {
            image.setDefaultColor(ServerImageColor.black());
            image.drawRect(left,y+h-height,width,height);
          }
        }
        // The map area spans the bar's width and the full chart height, even when no bar is drawn.
        if (bar.href != null)
          image.addRectMapEntry(left,y,left+width,y+h,bar.href,bar.alt,bar.target);
      }
    }
    // Restores the colour the image had before drawing.
    image.setDefaultColor(currentColor);
  }
}
