package syteto.appserver;

/**
 * A pie chart drawn into a ServerImage around the centre x,y with diameter d. The slices run
 * clockwise from twelve o'clock in the order of the item list. fillColor draws the outline of
 * the pie, the borders between the slices and, with the legend active, the percentage of each
 * slice.
 */
public class ServerImagePieChart
{

  private ServerImage image;
  private int x,y,d;
  private ServerImageColor fillColor;
  private ServerImagePieChartItemList itemList = new ServerImagePieChartItemList();

  public ServerImagePieChart(ServerImage image,int x,int y,int d,ServerImageColor fillColor)
  {
    this.image = image;
    this.x = x;
    this.y = y;
    this.d = d;
    this.fillColor = fillColor;
  }

  public ServerImagePieChartItem addItem(double value)
  {
    return addItem(value,null,"",null);
  }

  public ServerImagePieChartItem addItem(double value,ServerImageColor color)
  {
    return addItem(value,color,"",null);
  }

  public ServerImagePieChartItem addItem(double value,String text)
  {
    return addItem(value,null,text,null);
  }

  public ServerImagePieChartItem addItem(double value,ServerImageColor color,String text)
  {
    return addItem(value,color,text,null);
  }

  public ServerImagePieChartItem addItem(double value,String text,Object foreignKey)
  {
    return addItem(value,null,text,foreignKey);
  }

  /**
   * Adds a slice. Without a colour it gets the next one of ServerImagePieChartItemList.COLOR_LIST.
   */
  public ServerImagePieChartItem addItem(double value,ServerImageColor color,String text,Object foreignKey)
  {
    if (color == null)
      color = ServerImagePieChartItemList.COLOR_LIST[itemList.size() % ServerImagePieChartItemList.COLOR_LIST.length];
    ServerImagePieChartItem item = new ServerImagePieChartItem(value,color,text,foreignKey);
    itemList.addItem(item);
    return item;
  }

  public ServerImagePieChartItem[] getItemList()
  {
    return itemList.toArray();
  }

  private double getTotalValue()
  {
    double total = 0.0;
    for (int cnt=0;cnt<itemList.size();cnt++)
    {
      // Negative values are left out of the total, so they get no share of the pie.
      if (itemList.getItem(cnt).getValue() > 0)
        total += itemList.getItem(cnt).getValue();
    }
    return total;
  }

  public double getMaxValue()
  {
    double max = 0.0;
    for (int cnt=0;cnt<itemList.size();cnt++)
      max = Math.max(max,itemList.getItem(cnt).getValue());
    return max;
  }

  /**
   * Returns the share of the largest slice in percent.
   */
  public double getMaxPercent()
  {
    double total = getTotalValue();
    if (total <= 0)
      return 0.0;
    // For example, values 30 and 10 give total 40 and max 30, so 75.0.
    return getMaxValue() * 100.0 / total;
  }

  /**
   * Sorts the slices by value, largest first, and colours them in that order with
   * ServerImagePieChartItemList.COLOR_LIST.
   */
  public void recolorSortWithFixedList()
  {
    // The sort keeps equal values in their order, so equal slices get their colours in the order
    // they were added.
    itemList.sortDescending();
    for (int cnt=0;cnt<itemList.size();cnt++)
      itemList.getItem(cnt).setColor(ServerImagePieChartItemList.COLOR_LIST[cnt % ServerImagePieChartItemList.COLOR_LIST.length]);
  }

  public void stripDownToTop(int itemCount)
  {
    stripDownToTop(itemCount,ServerImageColor.prxDarkgrey(),"",null);
  }

  public void stripDownToTop(int itemCount,ServerImageColor color)
  {
    stripDownToTop(itemCount,color,"",null);
  }

  public void stripDownToTop(int itemCount,ServerImageColor color,String text)
  {
    stripDownToTop(itemCount,color,text,null);
  }

  /**
   * Keeps the itemCount largest slices and merges all others into one slice of the given
   * colour, text and foreign key, added last. Nothing changes if there are no more slices.
   */
  public void stripDownToTop(int itemCount,ServerImageColor color,String text,Object foreignKey)
  {
    // An itemCount at or above the size changes nothing; itemCount 0 merges every slice into one.
    if (itemList.size() <= itemCount)
      return;
    itemList.sortDescending();
    double rest = 0.0;
    // The rest adds the values as they are, including negative ones.
    for (int cnt=itemCount;cnt<itemList.size();cnt++)
      rest += itemList.getItem(cnt).getValue();
    itemList.removeItemsFrom(itemCount);
    // The merged slice comes last, so it is drawn last clockwise, ending at twelve o'clock.
    itemList.addItem(new ServerImagePieChartItem(rest,color,text,foreignKey));
  }

  public void drawPieChart(boolean legendActive)
  {
    // The image colour is changed for every dot below and restored at the end.
    ServerImageColor currentColor = image.getDefaultColor();
    double total = getTotalValue();
    double r = d / 2.0;

    // the angle (as a fraction of the full circle) at which each slice ends
    double[] ends = new double[itemList.size()];
    // sum adds the same values in the same order as getTotalValue, so the last end is exactly 1.0
    // when total > 0. For example, values 1 and 3 give ends 0.25 and 1.0. A slice of zero or
    // negative value ends where the one before does, so it has zero width. With total 0 every end
    // is 0.0.
    double sum = 0.0;
    for (int cnt=0;cnt<ends.length;cnt++)
    {
      if ((total > 0) && (itemList.getItem(cnt).getValue() > 0))
        sum += itemList.getItem(cnt).getValue();
      ends[cnt] = (total > 0) ? sum / total : 0.0;
    }

    // This scans the square around the centre and keeps only the offsets within radius r.
    for (int yi=-(int)r;yi<=(int)r;yi++)
    {
      for (int xi=-(int)r;xi<=(int)r;xi++)
      {
        double dist = Math.sqrt(xi*xi + yi*yi);
        if (dist > r)
          continue;
        // The outer ring, one pixel wide, is the outline in fillColor.
        if (dist > r-1)
          image.setDefaultColor(fillColor);
        else
        {
          int slice = findSlice(ends,fraction(xi,yi));
          // -1 only when the total is 0: then the inside is left undrawn and only the outline
          // shows.
          if (slice < 0)
            continue;
          image.setDefaultColor(itemList.getItem(slice).getColor());
        }
        image.drawPoint(x+xi,y+yi);
      }
    }

    // borders between the slices
    image.setDefaultColor(fillColor);
    int slices = 0;
    // Counts the slices of non-zero width. With only one, no border is drawn, because a line from
    // the centre would cut a full circle.
    for (int cnt=0;cnt<ends.length;cnt++)
      if ((cnt == 0 ? ends[cnt] : ends[cnt]-ends[cnt-1]) > 0)
        slices++;
    if (slices > 1)
    {
      for (int cnt=0;cnt<ends.length;cnt++)
      {
        // Uses sin for x and -cos for y, because the angle runs clockwise from twelve o'clock and
        // image y grows downward. An end of 0.25 points to three o'clock.
        double angle = ends[cnt] * 2.0 * Math.PI;
        image.drawLine(x,y,x + (int)Math.round(Math.sin(angle)*(r-1)),y - (int)Math.round(Math.cos(angle)*(r-1)));
      }
    }

    if (legendActive && (total > 0))
    {
      double start = 0.0;
      for (int cnt=0;cnt<ends.length;cnt++)
      {
        double share = ends[cnt] - start;
        // Only slices of at least 5 percent get a label; a share of 0.25 is written as "25%".
        if (share >= 0.05)
        {
          String percent = Math.round(share * 100.0) + "%";
          double angle = (start + share/2.0) * 2.0 * Math.PI;
          // The label is centred at 0.65 of the radius on the middle angle of the slice. Half the
          // text width moves it left, and the 3 raises it by about half the 7-dot glyph height.
          int tx = x + (int)Math.round(Math.sin(angle)*r*0.65) - image.get5x7TextWidth(percent)/2;
          int ty = y - (int)Math.round(Math.cos(angle)*r*0.65) - 3;
          image.draw5x7Text(percent,tx,ty);
        }
        start = ends[cnt];
      }
    }
    image.setDefaultColor(currentColor);
  }

  /**
   * Returns the clockwise angle of the point xi,yi (relative to the centre) from twelve o'clock,
   * as a fraction of the full circle.
   */
  private static double fraction(int xi,int yi)
  {
    // atan2(xi,-yi) measures from straight up (negative y) toward positive x, so the angle turns
    // clockwise on screen. For example, the point (r,0) gives PI/2, which is 0.25.
    double angle = Math.atan2(xi,-yi);
    // This brings the left half into PI..2*PI, so the result lies in 0.0 up to but not including
    // 1.0.
    if (angle < 0)
      angle += 2.0 * Math.PI;
    return angle / (2.0 * Math.PI);
  }

  /**
   * Returns the first slice whose end lies beyond the fraction. A zero-width slice never matches,
   * because the slice before it already did.
   */
  private static int findSlice(double[] ends,double fraction)
  {
    for (int cnt=0;cnt<ends.length;cnt++)
    {
      if (fraction < ends[cnt])
        return cnt;
    }
    return -1;
  }
}
