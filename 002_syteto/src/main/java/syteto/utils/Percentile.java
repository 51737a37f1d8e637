package syteto.utils;

import java.util.Arrays;

/**
 * Percentile statistic of measured values (response times in milliseconds).
 */
public class Percentile
{
 private int[] values = new int[16];
 private int count = 0;
 private boolean sorted = true;

 public Percentile()
 {
 }

 public void add(int value)
 {
  if (count == values.length)
   values = Arrays.copyOf(values, count * 2);
  values[count++] = value;
  sorted = false;
 }

 private void sort()
 {
  if (!sorted)
  {
   Arrays.sort(values, 0, count);
   sorted = true;
  }
 }

 /**
  * The value below which percent % of the values are (nearest rank). Throws
  * ArrayIndexOutOfBoundsException if there are no values.
  */
 public int getPercent(int percent)
 {
  if (count == 0)
   throw new ArrayIndexOutOfBoundsException("no values");
  sort();
  // Example: 10 values, 90 % gives rank 9 and values[8]; 0 % gives rank 0, which the clamp turns
  // into 1, the smallest value.
  int rank = (int) Math.ceil(percent / 100.0 * count);
  return values[Math.min(count, Math.max(1, rank)) - 1];
 }

 public int getMinValue()
 {
  return getPercent(0);
 }

 public int getMaxValue()
 {
  return getPercent(100);
 }

 /** the average, 0 if there are no values */
 public int getAverage()
 {
  if (count == 0)
   return 0;
  long sum = 0;
  for (int i = 0; i < count; i++)
   sum += values[i];
  // The sum is a long so it cannot overflow an int; the division rounds toward zero.
  return (int) (sum / count);
 }
}
