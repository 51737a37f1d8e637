/*
 * Keeps pie chart slices in insertion order in a Vector, alongside a shared table of ten slice
 * colours; callers add, read, cut back and sort the slices by index.
 */
package syteto.appserver;

import java.util.Vector;

/**
 * The slices of a ServerImagePieChart, and the fixed list of slice colours.
 */
public class ServerImagePieChartItemList
{

  public static final ServerImageColor[] COLOR_LIST =
  {
    ServerImageColor.blue(), ServerImageColor.red(), ServerImageColor.forestgreen(),
    ServerImageColor.orangeyellow(), ServerImageColor.violett(), ServerImageColor.skyblue(),
    ServerImageColor.brown(), ServerImageColor.magenta(), ServerImageColor.seagreen(),
    ServerImageColor.yellow()
  };

  private Vector items = new Vector();

  public void addItem(ServerImagePieChartItem item)
  {
    items.addElement(item);
  }

  public int size()
  {
    return items.size();
  }

  public ServerImagePieChartItem getItem(int index)
  {
    return (ServerImagePieChartItem)items.elementAt(index);
  }

  public void removeItemsFrom(int index)
  {
    // An index above size() pads the list with null slices; a negative index throws.
    items.setSize(index);
  }

  public ServerImagePieChartItem[] toArray()
  {
    ServerImagePieChartItem[] array = new ServerImagePieChartItem[items.size()];
    items.copyInto(array);
    return array;
  }

  /**
   * Sorts the slices by value, largest first; slices of equal value keep their order.
   */
  public void sortDescending()
  {
    // Insertion sort: each item is lifted out, smaller values before it shift one place right, and
    // the item drops into the gap; e.g. 3,7,5 becomes 7,3,5 at i=1, then 7,5,3 at i=2.
    for (int i=1;i<items.size();i++)
    {
      ServerImagePieChartItem item = getItem(i);
      int j = i;
      while ((j > 0) && (getItem(j-1).getValue() < item.getValue()))
      {
        items.setElementAt(items.elementAt(j-1),j);
        j--;
      }
      items.setElementAt(item,j);
    }
  }
}
