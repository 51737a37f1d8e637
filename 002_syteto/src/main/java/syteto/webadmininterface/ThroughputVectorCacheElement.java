/*
 * Holds one cached ThroughputVector with its key and insert time; ThroughputVectorCache stores
 * these by key and, on each get, drops any element older than one day.
 */
package syteto.webadmininterface;

/**
 * Handle one element in the HashMap cache in class {@link ThroughputVectorCache}.
 */

public class ThroughputVectorCacheElement
{
private String           key = null;
private ThroughputVector throughputVector = null;
private long             insertTime = -1;

public ThroughputVectorCacheElement (String key, ThroughputVector tv)
{
this.key = key;
this.throughputVector = tv;
// Age is measured from this moment, so putting the same key again replaces the element and
// restarts its day.
this.insertTime = System.currentTimeMillis ();
}

public String getKey ()
{
return (key);
}

public ThroughputVector getThroughputVector ()
{
return (throughputVector);
}

public long getInsertTime ()
{
return (insertTime);
}

}
