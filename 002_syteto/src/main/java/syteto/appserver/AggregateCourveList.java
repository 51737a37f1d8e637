package syteto.appserver;

import java.util.Vector;

/**
 * The time courve of one cluster member: the AggregateItems in the order they were added,
 * which is ascending time.
 */
public class AggregateCourveList
{

  private Vector itemList = new Vector();

  public AggregateCourveList()
  {
  }

  /**
   * Items must come in ascending time: AggregateMap walks them in this order and does not sort
   * them.
   */
  public void addItem(AggregateItem item)
  {
    itemList.addElement(item);
  }

  public int size()
  {
    return itemList.size();
  }

  public AggregateItem getItem(int index)
  {
    return (AggregateItem)itemList.elementAt(index);
  }
}
