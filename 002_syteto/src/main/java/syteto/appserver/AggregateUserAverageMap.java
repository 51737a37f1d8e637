package syteto.appserver;

/**
 * Merges courves of average values (such as average response times) of several cluster
 * members. At each time stamp the merged value is the average of the members' values,
 * weighted by the number of concurrent users of each member. Only courves that hold a value
 * at that time take part.
 */
public class AggregateUserAverageMap extends AggregateMap
{

  private int[] users;

  public AggregateUserAverageMap(AggregateCourveList[] courveLists,int[] users)
  {
    super(courveLists);
    this.users = users;
  }

  public AggregateItem[] mergeCourves()
  {
    long[] times = getTimeStamps();
    int[] position = new int[courveLists.length];
    AggregateItem[] result = new AggregateItem[times.length];
    for (int t=0;t<times.length;t++)
    {
      AggregateItem[] held = getHeldItems(position,times[t]);
      double sum = 0.0;
      long userSum = 0;
      for (int cnt=0;cnt<held.length;cnt++)
      {
        if (held[cnt] != null)
        {
          // users[cnt] belongs to courve cnt and must exist for every courve. Values 100 and 200
          // with 1 and 3 users give (100 + 600) / 4 = 175.
          sum += ((double)held[cnt].getValue()) * users[cnt];
          userSum += users[cnt];
        }
      }
      float value = 0.0F;
      // With no courve holding a value, or only members with 0 users, the merged value is 0.
      if (userSum > 0)
        value = (float)(sum / userSum);
      result[t] = new AggregateItem(times[t],value);
    }
    return result;
  }
}
