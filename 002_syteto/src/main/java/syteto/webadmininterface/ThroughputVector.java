package syteto.webadmininterface;

import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.ProxyDataRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Handle all connection data from the throughputVector.
 * This is used to draw the throughput picture.
 */
public class ThroughputVector
{
private String pageBreakName = "";
private int    pageBreakNumber = -1;
private long   firstRequestStartDate = -1; // Time in milliseconds
private long   lastResponseEndDate = -1; // Time in milliseconds
private Vector vector = null;

public ThroughputVector (Date firstRequestStartDate, Date lastResponseEndDate)
{
// Both dates must be non-null here; the no-argument constructor leaves vector null until
// readObject.
this.firstRequestStartDate = firstRequestStartDate.getTime ();
this.lastResponseEndDate = lastResponseEndDate.getTime ();
vector = new Vector ();
}

public ThroughputVector ()
{
}

public void setPageBreakName (String newName)
{
pageBreakName = new String (newName);
}

public void setPageBreakNumber (int newNumber)
{
pageBreakNumber = newNumber;
}

public String getPageBreakName ()
{
return (pageBreakName);
}

public int getPageBreakNumber ()
{
return (pageBreakNumber);
}

/**
 * Span used to scale x positions; zero makes the drawing divisions yield infinity or NaN.
 */
public long getTotalDataTime ()
{
   return (lastResponseEndDate - firstRequestStartDate);
}

public Vector getData ()
{
   return (vector);
}

public void add (ProxyDataRecord pdr, int displayIndex)
{
// A record without a request adds nothing, and a request without a start date also skips its
// response.
if (! pdr.hasHttpRequest ()) return;
HttpRequest httpRequest = pdr.getHttpRequest ();

// Handle this request
{
// To calculate the time for the request, the following items must be added:
// - SocketOpenTime    - RequestTransmitTime
Date d = httpRequest.getRequestStartDate ();
if (d == null) return;
long socketOpenTime        = httpRequest.getSocketOpenTime ();
long requestTransmitTime   = httpRequest.getRequestTransmitTime ();
long requestTransmitSize   = httpRequest.getRequestTransmitSize ();
long msToFirstRequestStart = -1;
long curRequestTimeMs      =  0;
if (socketOpenTime > 0)
   {
   curRequestTimeMs += socketOpenTime;
   }
if (requestTransmitTime > 0)
   {
   curRequestTimeMs += requestTransmitTime;
   }
// A request with no measured time or no size adds no items, but its response is still handled.
if ((curRequestTimeMs > 0) && (requestTransmitSize > 0))
   { // If time and size is greater zero then add two records to the vector:
     // 1.: PositiveRate at "start time"
     // 2.: NegativeRate at "start time + transmitTime"
   float throughput = ((float) requestTransmitSize / (float) curRequestTimeMs);
   msToFirstRequestStart = httpRequest.getRequestStartDate ().getTime ();
   msToFirstRequestStart -= firstRequestStartDate;
   // Offsets are cast to int, so spans beyond about 24 days from the first request would overflow.
   int offset = (int) msToFirstRequestStart;
   ThroughputItem startItem = new ThroughputItem (offset, throughput, true, displayIndex);
   vector.addElement (startItem);
   ThroughputItem endItem = new ThroughputItem ((int) (msToFirstRequestStart + curRequestTimeMs),
                                                throughput * -1,
                                                true, displayIndex);
   vector.addElement (endItem);
   }
}
if (! pdr.hasHttpResponse ()) return;
HttpResponse httpResponse = pdr.getHttpResponse ();

// Handle this response
{
// To calculate the time for the response, the following items must be added:
// - HeaderReceiveTime    - ContentWaitTime    - ContenReceiveTime
Date responseEndDate = httpResponse.getResponseEndDate ();
// A missing end date stops only the response part; the request items are already added.
if (responseEndDate == null) return;
long headerReceiveTime  = httpResponse.getHeaderReceiveTime ();
long contentWaitTime    = httpResponse.getContentWaitTime ();
long contentReceiveTime = httpResponse.getContentReceiveTime ();
long headerReceiveSize  = httpResponse.getHeaderReceiveSize ();
long contentLength      = httpResponse.getContentLength ();
// Negative times are counted as zero
if (headerReceiveTime  < 0) headerReceiveTime  = 0;
if (contentWaitTime    < 0) contentWaitTime    = 0;
if (contentReceiveTime < 0) contentReceiveTime = 0;
long curResponseTimeMs = headerReceiveTime + contentWaitTime + contentReceiveTime;
long curResponseSize = 0;
// If headerReceiveSize or contentLength is -1 then take it from the other attribute
if (headerReceiveSize > 0) curResponseSize += headerReceiveSize;
if (contentLength > 0) curResponseSize += contentLength;

if ((curResponseTimeMs > 0) && (curResponseSize > 0))
   { // If time and size is greater zero then add two records to the vector:
     // 1.: PositiveRate at "start time"
     // 2.: NegativeRate at "start time + transmitTime"
   float throughput = ((float) curResponseSize / (float) curResponseTimeMs);
   // The response is placed backwards from its end time: it starts curResponseTimeMs before it
   // ends.
   long responseEndOffset = (responseEndDate.getTime () - firstRequestStartDate);
   ThroughputItem startItem = new ThroughputItem ((int) (responseEndOffset - curResponseTimeMs),
                                                  throughput, false, displayIndex);
   vector.addElement (startItem);
   ThroughputItem endItem = new ThroughputItem ((int) responseEndOffset,
                                                throughput * -1, false, displayIndex);
   vector.addElement (endItem);
   }
}
}

/**
 * Bubble sort, stable: equal offsets keep their order, so a start added before an end at the same
 * time stays first.
 */
public void sort () throws ArithmeticException
{
// Sort throughputVector items by timeOffset
boolean sorted = false;
while (! sorted)
   {
   sorted = true;
   for (int curr = 0; curr < vector.size () - 1; curr++)
      {
      ThroughputItem act = (ThroughputItem) vector.elementAt (curr);
      ThroughputItem succ = (ThroughputItem) vector.elementAt (curr + 1);
      if (act.timeOffset > succ.timeOffset)
         {
         sorted = false;
         ThroughputItem tmp = act;
         vector.setElementAt (succ, curr);
         vector.setElementAt (tmp, curr + 1);
         }
      }
   }
float sumThroughput = 0f;
for (int curr = 0; curr < vector.size (); curr++)
   {
   sumThroughput += ((ThroughputItem) vector.elementAt (curr)).throughput;
   }
// Every start is paired with its negated end, so the sum must return to about 0; a larger
// remainder means an item was lost.
if ((sumThroughput > 0.1f) || (sumThroughput < -0.1f)) 
   throw new ArithmeticException ("sort() failed: total end throughput != 0 (result = " +
                                  sumThroughput + " kbytes/sec)");
}

public String dump()
{
StringBuffer buf = new StringBuffer (512);
buf.append ("lastResponseEndDate - firstRequestStartDate = " +
            (lastResponseEndDate - firstRequestStartDate) + " ms\r\n");
buf.append ("vector size = " + vector.size () + "\r\n");
for (int curr = 0; curr < vector.size (); curr++)
   {
   ThroughputItem ti = (ThroughputItem) vector.elementAt (curr);
   buf.append (ti.dump ());
   buf.append ("\r\n");
   }
return (buf.toString ());
}

/**
 * Store this object in the cache.
 * @return String A key which is used to identify the object in the cache.
 */
public String putToCache ()
   throws IOException
{
// Identical content gives the same key, so storing it again replaces the earlier entry.
return (ThroughputVectorCache.put (this));
}

/**
 * Read ThroughputVector object from cache.
 * @param key The key value was created when putToCache was called.
 * @return ThroughputVector The object from the cache.
 */
public static ThroughputVector readFromCache (String key)
   throws IOException
{
return (ThroughputVectorCache.get (key));
}

   /**
    * Write all values to the specified OutputStream.
    */
   public void writeObject (DataOutputStream dos) 
      throws IOException
   {
   // writeUTF throws for a null pageBreakName; setPageBreakName also fails on null.
   dos.writeUTF (pageBreakName);
   dos.writeInt (pageBreakNumber);
   dos.writeLong (firstRequestStartDate);
   dos.writeLong (lastResponseEndDate);
   dos.writeInt (vector.size ());
   for (int i = 0; i < vector.size (); i++)
      {
      ThroughputItem ti = (ThroughputItem) vector.elementAt (i);
      ti.writeObject (dos);
      }
   }

   /**
    * Read all object values from the given InputStream object.
    */
   public void readObject (DataInputStream dis)
      throws IOException
   {
   pageBreakName = dis.readUTF ();
   pageBreakNumber = dis.readInt ();
   firstRequestStartDate = dis.readLong ();
   lastResponseEndDate = dis.readLong ();
   int count = dis.readInt ();
   // The count from the stream is used as the initial capacity, so a damaged stream can request a
   // huge Vector.
   vector = new Vector (count);
   for (int i = 0; i < count; i++)
      {
      ThroughputItem ti = new ThroughputItem ();
      ti.readObject (dis);   
      vector.addElement (ti);
      }
   }

}
