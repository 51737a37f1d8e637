/*
 * Checks how AggregateMap merges several time curves into one. The timestamps of all members are
 * united. At each timestamp, every member adds its latest value at or before it, and nothing
 * before its first point. AggregateUserAverageMap instead weights each member by its user count
 * and divides by the total users.
 */
package syteto.appserver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AggregateMapTest
{

  private static AggregateCourveList courve(long[] times,float[] values)
  {
    AggregateCourveList list = new AggregateCourveList();
    for (int i=0;i<times.length;i++)
      list.addItem(new AggregateItem(times[i],values[i]));
    return list;
  }

  private static AggregateCourveList[] twoMembers()
  {
    return new AggregateCourveList[] {
      courve(new long[] {0,10},new float[] {1,2}),
      courve(new long[] {0,10},new float[] {3,4})
    };
  }

  @Test
  public void mergeSumsPerTimeStamp()
  {
    // Both members share timestamps 0 and 10, so the merge has two points: 1 + 3 = 4 and 2 + 4 =
    // 6.
    AggregateItem[] merged = new AggregateMap(twoMembers()).mergeCourves();
    assertEquals(2,merged.length);
    assertEquals(0,merged[0].getTime());
    assertEquals(4.0F,merged[0].getValue(),0.0001F);
    assertEquals(10,merged[1].getTime());
    assertEquals(6.0F,merged[1].getValue(),0.0001F);
  }

  @Test
  public void mergeHoldsLastValueOfMemberWithOtherTimeStamps()
  {
    AggregateCourveList[] lists = new AggregateCourveList[] {
      courve(new long[] {0,10},new float[] {1,2}),
      courve(new long[] {5},new float[] {7})
    };
    AggregateItem[] merged = new AggregateMap(lists).mergeCourves();
    assertEquals(3,merged.length);
    assertEquals(1.0F,merged[0].getValue(),0.0001F);  // second member not started
    assertEquals(8.0F,merged[1].getValue(),0.0001F);  // t=5: 1 + 7
    assertEquals(9.0F,merged[2].getValue(),0.0001F);  // t=10: 2 + 7
  }

  @Test
  public void userAverageIsWeightedByUsers()
  {
    // The weights 1 and 3 total 4: at time 0, (1·1 + 3·3) / 4 = 2.5; at time 10, (2·1 + 4·3) / 4 =
    // 3.5.
    AggregateItem[] merged = new AggregateUserAverageMap(twoMembers(),new int[] {1,3}).mergeCourves();
    assertEquals(2,merged.length);
    assertEquals((1*1+3*3)/4.0F,merged[0].getValue(),0.0001F);
    assertEquals((2*1+4*3)/4.0F,merged[1].getValue(),0.0001F);
  }
}
