package syteto.proxysniffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Throttles the bytes read from a stream to a bandwidth, in bytes per second, to simulate slow
 * network links of virtual users.
 */
public class BandwidthInputStream extends FilterInputStream
{
 private long bytesPerSec;
 private long startTime;
 private long transferred;

 public BandwidthInputStream(InputStream in, long bytesPerSec)
 {
  super(in);
  this.bytesPerSec = bytesPerSec;
  resetBandwidth();
 }

 /**
  * Starts a new measuring period (e.g. for the next request on a kept-alive connection).
  */
 public void resetBandwidth()
 {
  startTime = System.nanoTime();
  transferred = 0;
 }

 public int read() throws IOException
 {
  int b = in.read();
  // -1 is the end of the stream, so it counts no byte and never sleeps.
  if (b != -1)
  {
   transferred++;
   throttle(startTime, transferred, bytesPerSec);
  }
  return b;
 }

 public int read(byte[] b, int off, int len) throws IOException
 {
  int length = in.read(b, off, len);
  // A read of 0 bytes or -1 at the end of the stream adds nothing and does not sleep.
  if (length > 0)
  {
   transferred += length;
   throttle(startTime, transferred, bytesPerSec);
  }
  return length;
 }

 /**
  * Sleeps until the transferred bytes fit the bandwidth since startTime.
  */
 static void throttle(long startTime, long transferred, long bytesPerSec) throws IOException
 {
  // Zero or a negative bandwidth means no throttling at all.
  if (bytesPerSec <= 0)
   return;
  // The total since startTime is compared, so short reads even out over the period. At 1000
  // bytes/s, 5000 bytes are due at 5000 ms; after 3000 ms the call sleeps 2000 ms.
  long dueMillis = transferred * 1000 / bytesPerSec;
  long elapsedMillis = (System.nanoTime() - startTime) / 1000000;
  if (dueMillis > elapsedMillis)
  {
   try
   {
    Thread.sleep(dueMillis - elapsedMillis);
   }
   catch (InterruptedException e)
   {
    // Read and write callers only expect an IOException, so the interrupt is reported as one.
    throw new InterruptedIOException("bandwidth throttling interrupted");
   }
  }
 }
}
