/*
 * Holds one comment entered during a load test together with the elapsed milliseconds at which it
 * applies, and writes or reads both fields as one record on a data stream.
 */
package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A comment entered while a load test runs, at a time since the start of the test.
 */
public class PerformanceDataRealTimeComment
{
 private long elapsedTimeMillis = 0;
 private String realTimeComment = null;

 public PerformanceDataRealTimeComment()
 {
 }

 public PerformanceDataRealTimeComment(long elapsedTimeMillis, String realTimeComment)
 {
  this.elapsedTimeMillis = elapsedTimeMillis;
  this.realTimeComment = realTimeComment;
 }

 public long getElapsedTimeMillis()
 {
  return elapsedTimeMillis;
 }

 public void setElapsedTimeMillis(long elapsedTimeMillis)
 {
  this.elapsedTimeMillis = elapsedTimeMillis;
 }

 public String getRealTimeComment()
 {
  return realTimeComment;
 }

 public void setRealTimeComment(String realTimeComment)
 {
  this.realTimeComment = realTimeComment;
 }

 public void writeObject(DataOutputStream out) throws IOException
 {
  out.writeLong(elapsedTimeMillis);
  ObjectTransfer.writeObjectString(out, realTimeComment);
 }

 /**
  * Reads the fields in the order writeObject writes them, the long first and then the string
  * through ObjectTransfer, so a change to one method needs the same change in the other.
  */
 public void readObject(DataInputStream in) throws IOException
 {
  elapsedTimeMillis = in.readLong();
  realTimeComment = ObjectTransfer.readObjectString(in);
 }
}
