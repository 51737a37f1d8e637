package syteto.webadmininterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A data item to store data about the request or response throughput.
 * A ThroughputItem is necessary for each occurence in the Vector object
 * throughputVector, so each request and response results in two throughputVector
 * items.
 * <p>
 * <code>timeOffset</code> gives the offset time between the first request
 * and this occurence, in milliseconds.
 * <code>throughput</code> is positive and indicates kbytes per second.
 * <code>throughput</code> is negative (minus n kbytes per second) at the end
 * time (when the response has been received finally / the throughputItem has been
 * "used").
 * <code>isRequest</code> is true if this is a request, false for a response
 * <code>displayIndex</code> is the index of this connection as it is displayed 
 * on the screen
 */
public class ThroughputItem
{
/**
 * Milliseconds since the first request of the vector; -1 until set.
 */
public int     timeOffset = -1;
/**
 * kbytes/sec as bytes per ms; the start item holds +rate and the end item the same value negated,
 * so each pair sums to zero.
 */
public float   throughput = 0f;
public boolean isRequest = false;
public int     displayIndex = -1;

public ThroughputItem (int timeOffset, float throughput, boolean isRequest,
                       int displayIndex)
{
this.timeOffset = timeOffset;
this.throughput = throughput;
this.isRequest = isRequest;
this.displayIndex = displayIndex;
}

public ThroughputItem ()
{
}

public String dump ()
{
StringBuffer buf = new StringBuffer (80);
buf.append ("[" + displayIndex + "] ");
if (isRequest)
   buf.append (" request ");
else
   buf.append (" response ");
// Zero throughput is reported as "end", though add() never stores zero.
if (throughput > 0)
   buf.append ("start ");
else
   buf.append ("end ");
buf.append ("timeOffset = ");
buf.append (timeOffset);
buf.append (" ms, throughput = ");
buf.append (throughput);
buf.append (" kbytes/sec");   
return (buf.toString ());   
}

   /**
    * Write all values to the specified OutputStream.
    */
   public void writeObject (DataOutputStream dos) 
      throws IOException
   {
   // Field order here must match readObject exactly, since the stream has no field tags.
   dos.writeInt (timeOffset);
   dos.writeFloat (throughput);
   dos.writeBoolean (isRequest);
   dos.writeInt (displayIndex);
   }

   /**
    * Read all object values from the given InputStream object.
    */
   public void readObject (DataInputStream dis)
      throws IOException
   {
   timeOffset = dis.readInt ();
   throughput = dis.readFloat ();
   isRequest = dis.readBoolean ();
   displayIndex = dis.readInt ();
   }

}
