package syteto.appserver;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Merges the time courves of several cluster members into one courve. The merged courve has
 * one point for each time stamp found in any of the courves. Its value is the sum over all
 * courves, each courve taking the value it holds at that time (its last item at or before it);
 * a courve that starts later adds nothing.
 */
public class AggregateMap
{

  protected AggregateCourveList[] courveLists;

  public AggregateMap(AggregateCourveList[] courveLists)
  {
    this.courveLists = courveLists;
  }

  /**
   * Returns all time stamps of all courves in ascending order, each once.
   */
  protected long[] getTimeStamps()
  {
    // TreeSet sorts the times and drops duplicates: courves at {0, 10} and {5, 10} give 0, 5, 10.
    TreeSet timeSet = new TreeSet();
    for (int cnt=0;cnt<courveLists.length;cnt++)
    {
      // A null courve slot has no time stamps and adds nothing to any sum.
      if (courveLists[cnt] == null)
        continue;
      for (int i=0;i<courveLists[cnt].size();i++)
        timeSet.add(new Long(courveLists[cnt].getItem(i).getTime()));
    }
    long[] times = new long[timeSet.size()];
    int i = 0;
    for (Iterator it=timeSet.iterator();it.hasNext();i++)
      times[i] = ((Long)it.next()).longValue();
    return times;
  }

  /**
   * Moves each courve's position past the items at or before the given time and returns, per
   * courve, the item it holds at that time (null if it has none yet). The times must be asked
   * for in ascending order.
   */
  protected AggregateItem[] getHeldItems(int[] position,long time)
  {
    AggregateItem[] held = new AggregateItem[courveLists.length];
    for (int cnt=0;cnt<courveLists.length;cnt++)
    {
      if (courveLists[cnt] == null)
        continue;
      // Positions only move forward, so each item is passed once over the whole merge; of several
      // items at the same time the last one is held.
      while ((position[cnt] < courveLists[cnt].size()) && (courveLists[cnt].getItem(position[cnt]).getTime() <= time))
        position[cnt]++;
      if (position[cnt] > 0)
        held[cnt] = courveLists[cnt].getItem(position[cnt]-1);
    }
    return held;
  }

  public AggregateItem[] mergeCourves()
  {
    long[] times = getTimeStamps();
    // One position per courve, starting at 0 and kept across all time stamps.
    int[] position = new int[courveLists.length];
    AggregateItem[] result = new AggregateItem[times.length];
    for (int t=0;t<times.length;t++)
    {
      AggregateItem[] held = getHeldItems(position,times[t]);
      float sum = 0.0F;
      for (int cnt=0;cnt<held.length;cnt++)
      {
        if (held[cnt] != null)
          sum += held[cnt].getValue();
      }
      result[t] = new AggregateItem(times[t],sum);
    }
    return result;
  }
}
