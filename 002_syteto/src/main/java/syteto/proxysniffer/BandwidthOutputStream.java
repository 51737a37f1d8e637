package syteto.proxysniffer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Throttles the bytes written to a stream to a bandwidth, in bytes per second, to simulate slow
 * network links of virtual users.
 */
public class BandwidthOutputStream extends FilterOutputStream
{
 private long bytesPerSec;
 private long startTime;
 private long transferred;

 public BandwidthOutputStream(OutputStream out, long bytesPerSec)
 {
  super(out);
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

 public void write(int b) throws IOException
 {
  // The bytes are written first and the call sleeps afterwards, so write returns only once the
  // bytes so far fit the bandwidth.
  out.write(b);
  transferred++;
  // Uses the same timing rule as BandwidthInputStream; zero or a negative bytesPerSec never
  // sleeps.
  BandwidthInputStream.throttle(startTime, transferred, bytesPerSec);
 }

 public void write(byte[] b, int off, int len) throws IOException
 {
  out.write(b, off, len);
  transferred += len;
  BandwidthInputStream.throttle(startTime, transferred, bytesPerSec);
 }
}
