/*
 * Captures the details of one sampled URL call from an HttpTestURL: five network timings always,
 * and the request header, request content, response header and response content only when the
 * extension type selects them. The four extTypeSupports methods decide which parts are copied, so
 * parts that are not selected stay null. writeObject and readObject move every field in one fixed
 * order, unfilled ones included, so a stream written by one is read back by the other field by
 * field.
 */
package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Details of one sampled URL call: its network timings and, depending on the extension type,
 * the request header and content and the response header and content.
 * <p>
 * Extension types: 1 = performance details only, 2 = + request header, 3 = + request content,
 * 4 = + request header and content, 5 = + response header, 6 = + response header and content,
 * 7 = all without response content, 8 = all.
 */
public class PerformanceDataTickExtension
{
 /**
  * Extension type 0: no extension.
  */
 public static final int EXT_TYPE_NOTYPE = 0;

 /**
  * Indexed by extension type, so index 0 matches EXT_TYPE_NOTYPE and index 8 is the full snapshot;
  * extTypeToString checks the range before the lookup.
  */
 private static final String[] EXT_TYPE_TEXTS = {
  "None", "Performance Details per Call", "Request Headers", "Request Content (Form Data)",
  "Request Headers and Content", "Response Headers", "Response Headers and Content",
  "All - without Response Content", "All - full URL Snapshots"
 };

 private int extType = 0;
 private long networkEstablishTime = -1;
 private long requestTransmitTime = -1;
 private long responseHeaderWaitTime = -1;
 private long responseHeaderReceiveTime = -1;
 private long responseContentReceiveTime = -1;
 private String requestHeaderString = null;
 private byte[] requestContent = null;
 private String responseHeaderString = null;
 private byte[] responseContent = null;

 /**
  * Package-private constructor for an empty extension that readObject then fills, as
  * PerformanceDataTick does when the stream flags an extension.
  */
 PerformanceDataTickExtension()
 {
 }

 /**
  * @param decompress store the response content decompressed (if it was sent compressed)
  */
 public PerformanceDataTickExtension(HttpTestURL url, boolean decompress, int extType)
 {
  this.extType = extType;
  networkEstablishTime = url.getNetworkEstablishTime();
  requestTransmitTime = url.getRequestTransmitTime();
  responseHeaderWaitTime = url.getResponseHeaderWaitTime();
  responseHeaderReceiveTime = url.getResponseHeaderReceiveTime();
  responseContentReceiveTime = url.getResponseContentReceiveTime();
  // For type 4, both request checks below pass while neither response check does, so only the
  // request header and request content are filled and the response fields stay null.
  if (extTypeSupportsRequestHeader(extType))
   requestHeaderString = new String(url.getRequestHeader());
  if (extTypeSupportsRequestContent(extType))
   requestContent = url.getRequestContent();
  if (extTypeSupportsResponseHeader(extType))
  {
   // The response header lines from url.getHeader are joined with CRLF after each line, so two
   // lines A and B give "A\r\nB\r\n".
   StringBuffer header = new StringBuffer();
   Vector lines = url.getHeader();
   for (int i = 0; i < lines.size(); i++)
    header.append((String) lines.elementAt(i)).append("\r\n");
   responseHeaderString = header.toString();
  }
  // Only types 6 and 8 keep the response content; with decompress set, the decompressed bytes are
  // stored instead of the bytes as received.
  if (extTypeSupportsResponseContent(extType))
   responseContent = decompress ? url.getDecompressedContent() : url.getContent();
 }

 public static boolean extTypeSupportsRequestHeader(int extType)
 {
  return extType == 2 || extType == 4 || extType == 7 || extType == 8;
 }

 public static boolean extTypeSupportsRequestContent(int extType)
 {
  return extType == 3 || extType == 4 || extType == 7 || extType == 8;
 }

 public static boolean extTypeSupportsResponseHeader(int extType)
 {
  return extType == 5 || extType == 6 || extType == 7 || extType == 8;
 }

 public static boolean extTypeSupportsResponseContent(int extType)
 {
  return extType == 6 || extType == 8;
 }

 public static String extTypeToString(int extType)
 {
  // Any value below 0 or above 8 gets a text naming the number rather than an array lookup.
  if (extType < 0 || extType >= EXT_TYPE_TEXTS.length)
   return "Unknown Extension Type " + extType;
  return EXT_TYPE_TEXTS[extType];
 }

 public int getExtType()
 {
  return extType;
 }

 public long getNetworkEstablishTime()
 {
  return networkEstablishTime;
 }

 public long getRequestTransmitTime()
 {
  return requestTransmitTime;
 }

 public long getResponseHeaderWaitTime()
 {
  return responseHeaderWaitTime;
 }

 public long getResponseHeaderReceiveTime()
 {
  return responseHeaderReceiveTime;
 }

 public long getResponseContentReceiveTime()
 {
  return responseContentReceiveTime;
 }

 public String getRequestHeaderString()
 {
  return requestHeaderString;
 }

 public byte[] getRequestContent()
 {
  return requestContent;
 }

 public String getResponseHeaderString()
 {
  return responseHeaderString;
 }

 public byte[] getResponseContent()
 {
  return responseContent;
 }

 void writeObject(DataOutputStream out) throws IOException
 {
  // The type goes first, then the five timings as longs, then the two header strings and two byte
  // arrays through ObjectTransfer, whether or not the type filled them.
  out.writeInt(extType);
  out.writeLong(networkEstablishTime);
  out.writeLong(requestTransmitTime);
  out.writeLong(responseHeaderWaitTime);
  out.writeLong(responseHeaderReceiveTime);
  out.writeLong(responseContentReceiveTime);
  ObjectTransfer.writeObjectStringBinary(out, requestHeaderString);
  ObjectTransfer.writeObjectByteArray(out, requestContent);
  ObjectTransfer.writeObjectStringBinary(out, responseHeaderString);
  ObjectTransfer.writeObjectByteArray(out, responseContent);
 }

 void readObject(DataInputStream in) throws IOException
 {
  // Reads back in the order writeObject uses; the extType read here is not checked against which
  // parts are present.
  extType = in.readInt();
  networkEstablishTime = in.readLong();
  requestTransmitTime = in.readLong();
  responseHeaderWaitTime = in.readLong();
  responseHeaderReceiveTime = in.readLong();
  responseContentReceiveTime = in.readLong();
  requestHeaderString = ObjectTransfer.readObjectStringBinary(in);
  requestContent = ObjectTransfer.readObjectByteArray(in);
  responseHeaderString = ObjectTransfer.readObjectStringBinary(in);
  responseContent = ObjectTransfer.readObjectByteArray(in);
 }
}
