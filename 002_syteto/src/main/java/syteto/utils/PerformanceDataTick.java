package syteto.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * One sampled measurement of a URL call or page: when it was taken, its response time and whether
 * the call passed, optionally with details of the call (PerformanceDataTickExtension).
 */
public class PerformanceDataTick
{
 private long dateAndTime = 0;
 private int responseTime = 0;
 private boolean passedCall = false;
 private PerformanceDataTickExtension dataTickExtension = null;

 public PerformanceDataTick()
 {
 }

 /**
  * @param dateAndTime  when the call ended, in milliseconds since 1970
  * @param responseTime in milliseconds
  */
 public PerformanceDataTick(long dateAndTime, int responseTime, boolean passedCall)
 {
  this.dateAndTime = dateAndTime;
  this.responseTime = responseTime;
  this.passedCall = passedCall;
 }

 public long getDateAndTime()
 {
  return dateAndTime;
 }

 public int getResponseTime()
 {
  return responseTime;
 }

 public boolean isPassedCall()
 {
  return passedCall;
 }

 public void addDataTickExtension(PerformanceDataTickExtension dataTickExtension)
 {
  this.dataTickExtension = dataTickExtension;
 }

 public boolean hasDataTickExtension()
 {
  return dataTickExtension != null;
 }

 public PerformanceDataTickExtension getDataTickExtension()
 {
  return dataTickExtension;
 }

 /**
  * Moves the time stamp, to align the clock of a cluster member with the controller.
  */
 void correctClusterMemberTime(long correction)
 {
  // The correction is added as it is, so a negative value moves the time back.
  dateAndTime += correction;
 }

 public static void sortByDateAndTime(PerformanceDataTick[] ticks)
 {
  Arrays.sort(ticks, new Comparator()
  {
   public int compare(Object a, Object b)
   {
    // Comparing the sign avoids casting the long difference to int, which could cut it off and
    // flip the order.
    long difference = ((PerformanceDataTick) a).dateAndTime - ((PerformanceDataTick) b).dateAndTime;
    return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
   }
  });
 }

 public void writeObject(DataOutputStream out) throws IOException
 {
  out.writeLong(dateAndTime);
  out.writeInt(responseTime);
  out.writeBoolean(passedCall);
  // The flag comes before the extension so the reader knows whether one follows.
  out.writeBoolean(dataTickExtension != null);
  if (dataTickExtension != null)
   dataTickExtension.writeObject(out);
 }

 /**
  * @param srcVersion the version of the program that wrote the data; streams before "V4.0-G"
  *                   carry no extension flag
  */
 public void readObject(DataInputStream in, String srcVersion) throws IOException
 {
  dateAndTime = in.readLong();
  responseTime = in.readInt();
  passedCall = in.readBoolean();
  // Reset so that a reused object does not keep the extension of an earlier read.
  dataTickExtension = null;
  // The versions are compared as strings; && reads the flag only from newer streams, so no byte of
  // the next record is consumed.
  if (srcVersion.compareTo("V4.0-G") >= 0 && in.readBoolean())
  {
   dataTickExtension = new PerformanceDataTickExtension();
   dataTickExtension.readObject(in);
  }
 }
}
