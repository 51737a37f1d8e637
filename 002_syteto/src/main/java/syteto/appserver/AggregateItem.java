package syteto.appserver;

/**
 * One point of a time courve: a time stamp (or time offset) in milliseconds and its value.
 * Integer and long values are taken as float.
 */
public class AggregateItem
{

  private long time;
  /**
   * A float holds whole numbers exactly only up to 16,777,216, so larger long values lose
   * precision.
   */
  private float value;

  public AggregateItem(long time,float value)
  {
    this.time = time;
    this.value = value;
  }

  public long getTime()
  {
    return time;
  }

  public float getValue()
  {
    return value;
  }
}
