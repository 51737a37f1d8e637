package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
* <code>PerformanceDataRecordFailureUrlHashtable</code> extends a Hashtable so that it can hold
* URL hash keys and their corresponding URL objects.
*/
class PerformanceDataRecordFailureUrlHashtable extends Hashtable {

/********** Construction Section **********/

/**
* Create an empty PerformanceDataRecordFailureUrlHashtable.
*/
public PerformanceDataRecordFailureUrlHashtable()
{
}

/********** Access Section **********/

/**
* Put the given URL object to the hashtable. First this object writes the URL object to a binary
* stream and calculates an MD5 hash string for this stream. The hash string is then used as the
* key in the hashtable where the binary url object data is associated to.
*
* @return The generated url hash key.
*/
public String put(HttpTestURL anUrlObject) throws IOException
{
// A null URL object yields a null key and stores nothing.
if (anUrlObject==null)
   return(null);

ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
DeflaterOutputStream deflaterOutputStream=new DeflaterOutputStream(byteArrayOutputStream);
DataOutputStream dataOutputStream=new DataOutputStream(deflaterOutputStream);

// Write object to stream
anUrlObject.writeObject(dataOutputStream);

dataOutputStream.close(); deflaterOutputStream.close(); byteArrayOutputStream.close();
byte[] urlObjectByteArray=byteArrayOutputStream.toByteArray();

// Calculate the MD5 hash string for the URL object's binary stream
MD5 md5=new MD5(urlObjectByteArray); md5.calc();
String md5String=md5.toString();

// An existing entry is kept, because an equal hash key stands for the same content.
if (get(md5String)==null)
   put(md5String,urlObjectByteArray);

return(md5String);
}

/**
* Get the URL object found for the given key. This is done by reading the byte array for the given
* hash key from the hashtable and using it as an input stream for the URL object to be read back.
*
* @return The URL object found.
*/
public HttpTestURL get(String aHashKey) throws IOException
{
// The cast selects Hashtable.get(Object) rather than recursing into this String overload.
byte[] urlObjectByteArray=(byte[])get((Object)aHashKey);
if (urlObjectByteArray==null)
   return(null);

ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(urlObjectByteArray);
InflaterInputStream inflaterInputStream=new InflaterInputStream(byteArrayInputStream);
DataInputStream dataInputStream=new DataInputStream(inflaterInputStream);

// Read URL object
HttpTestURL httpTestURL=new HttpTestURL();
httpTestURL.readObject(dataInputStream);

dataInputStream.close(); inflaterInputStream.close(); byteArrayInputStream.close();

return(httpTestURL);
}

/********** Streaming Section **********/

/**
* Write the current object to the given stream.
*/
public void writeObject(DataOutputStream dataStream) throws IOException
{
dataStream.writeInt(size());
if (size()>0)
   {
   // Keys and values are paired by index. This relies on both views listing entries in the same
   // order while the table is unchanged.
   Object[] keyObjectArray=keySet().toArray();
   Object[] valueObjectArray=values().toArray();
   for (int currentIdx=0; currentIdx<size(); currentIdx++)
       {
       ObjectTransfer.writeObjectString(dataStream,(String)keyObjectArray[currentIdx]);
       ObjectTransfer.writeObjectByteArray(dataStream,(byte[])valueObjectArray[currentIdx]);
       }
   }
}

/**
* Read current object from given stream.
*/
public void readObject(DataInputStream dataStream) throws IOException
{
// The entry count comes first. Zero or a negative count reads nothing more.
int arraySize=dataStream.readInt();
if (arraySize>0)
   {
   for (int currentIdx=0; currentIdx<arraySize; currentIdx++)
       put(ObjectTransfer.readObjectString(dataStream),ObjectTransfer.readObjectByteArray(dataStream));
   }
}

}
/* End of class PerformanceDataRecordFailureUrlHashtable */
