package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
* <code>PerformanceDataRecordFailureInfo</code> holds a specific HTTP Sniffer Failure with all necessary
* informations so that failure can be isolated, analysed and reproduced easily afterwards.
*/
public class PerformanceDataRecordFailureInfo {

private int              threadStep=-1;    // The current thread step
private Date             failureDate=null; // time of the failure
private String           failureThreadName=null; // Thread name which produced the failure
private String           errorText=null;   // The error text which describes the failure

private String           urlHashKey=null;  // Key necessary to access the corresponding URL

private byte[]           binaryLogVector=null; // The accompanying log file as binary data

private int[] threadStepCounts=null;  // Thread step counts, or null if not available
private int   noStepCount=-1;         // Counts of events which have no associated step

private int[] totalPassed=null;   // Number of totally passed URLs per Object Index
private int[] totalFailed=null;   // Number of totally failed URLs per Object Index
private long[] averageTime=null;  // Current average time in Milliseconds per Object Index

private String execAgentDescription=null;
private String execAgentIpAddress=null;

/********** Construction Section **********/

/**
* Create an empty performance data failure info.
*/
public PerformanceDataRecordFailureInfo()
{
}

/**
* Create a performance data record failure info with the given parameters.
*/
PerformanceDataRecordFailureInfo(PerformanceDataRecord aRecord, String anErrorText, String aUrlHashKey,
                                 LogVector stepLogVector, Object[] threadSteps) throws IOException
{
// anErrorText and aUrlHashKey must be non-null, because new String throws on null.
threadStep=aRecord.getThreadStep(); failureDate=ZoneTime.currentDate();
failureThreadName=new String(Thread.currentThread().getName());
errorText=new String(anErrorText);
urlHashKey=new String(aUrlHashKey);

// Store log vector into byte array
ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
// The log vector is kept deflate-compressed, behind a boolean that says whether a vector follows.
// The flag lives inside the compressed data, so binaryLogVector is never null after this
// constructor, even when stepLogVector is null.
DeflaterOutputStream deflaterOutputStream=new DeflaterOutputStream(byteArrayOutputStream);
DataOutputStream dataOutputStream=new DataOutputStream(deflaterOutputStream);
dataOutputStream.writeBoolean(stepLogVector!=null);
if (stepLogVector!=null)
   stepLogVector.writeObject(dataOutputStream);
// Closing the data stream first flushes it through the deflater, which writes its final block on
// close. Reading the buffer before the deflater is closed would give an incomplete compressed
// stream.
dataOutputStream.close(); deflaterOutputStream.close(); byteArrayOutputStream.close();
binaryLogVector=byteArrayOutputStream.toByteArray();

// Calculate thread step counts
if (threadSteps!=null)
   {
   // One slot per possible execution step, page breaks first and then URL calls. For example, 3
   // page breaks and 10 URL calls give 13 slots with indices 0 to 12.
   int arraySize=aRecord.getPerformanceDataObject().getMaxPageBreaks()+
                 aRecord.getPerformanceDataObject().getMaxUrlCalls();
   threadStepCounts=new int[arraySize];
   for (int currentIdx=0; currentIdx<arraySize; currentIdx++)
       threadStepCounts[currentIdx]=0;
   // noStepCount stays -1 when threadSteps is null, which tells "not available" apart from a real
   // count of zero.
   noStepCount=0;
   for (int currentIdx=0; currentIdx<threadSteps.length; currentIdx++)
       {
       if (threadSteps[currentIdx]!=null)
          {
          int currentStep=((ThreadStepInterface)threadSteps[currentIdx]).getExecutionStep();
          // Negative or too-large steps are counted in noStepCount rather than indexing out of
          // range. Null entries are not counted at all.
          if ((currentStep>=0) && (currentStep<arraySize))
              threadStepCounts[currentStep]++;
           else
              noStepCount++;
          }
       }
   }

// Copy current address record's statistical data
PerformanceDataRecord[] performanceDataRecord=aRecord.getPerformanceDataObject().getPerformanceDataRecord();
// These three arrays run parallel to the record array and are indexed by object index.
totalPassed=new int[performanceDataRecord.length]; totalFailed=new int[performanceDataRecord.length];
averageTime=new long[performanceDataRecord.length];
for (int currentIdx=0; currentIdx<performanceDataRecord.length; currentIdx++)
    {
    if (performanceDataRecord[currentIdx]!=null)
       {
       // Counts are narrowed to int by a cast.
       totalPassed[currentIdx]=(int)performanceDataRecord[currentIdx].getPassedCount();
       totalFailed[currentIdx]=(int)performanceDataRecord[currentIdx].getFailedCount();

       // Calculate average time or PageBreak delay
       switch(performanceDataRecord[currentIdx].getDataType())
           {
           // Type 0 stores the page break delay, and type 1 stores the URL average time. Any other
           // type, or a null record, stores -1 for "not applicable"; null records also get zero
           // counts.
           case 0:  // page break
                    averageTime[currentIdx]=performanceDataRecord[currentIdx].getAveragePageBreakDelay();
                    break;
           case 1:  // URL
                    averageTime[currentIdx]=performanceDataRecord[currentIdx].getAverageTime();
                    break;
           default: averageTime[currentIdx]=-1;
           }
       }
     else
       {
       totalPassed[currentIdx]=0; totalFailed[currentIdx]=0; averageTime[currentIdx]=-1;
       }
    }
}

/**
* Create a performance data record failure info with the given parameters.
*/
PerformanceDataRecordFailureInfo(PerformanceDataRecordFailureInfo aRecord, String aUrlHashKey, String anExecAgentDescription, String anExecAgentIpAddress)
{
// This copy keeps all failure data but takes a new URL hash key and adds agent details. Arrays and
// the date are copied element by element, so the copy shares no mutable state with aRecord.
// aUrlHashKey must be non-null.
threadStep=aRecord.threadStep;
if (aRecord.failureDate!=null)
   failureDate=new Date(aRecord.failureDate.getTime());
if (aRecord.failureThreadName!=null)
   failureThreadName=new String(aRecord.failureThreadName);
if (aRecord.errorText!=null)
   errorText=new String(aRecord.errorText);
urlHashKey=new String(aUrlHashKey);
if (aRecord.binaryLogVector!=null)
   {
   binaryLogVector=new byte[aRecord.binaryLogVector.length];
   System.arraycopy(aRecord.binaryLogVector,0,binaryLogVector,0,aRecord.binaryLogVector.length);
   }

if (aRecord.threadStepCounts!=null)
   {
   threadStepCounts=new int[aRecord.threadStepCounts.length];
   System.arraycopy(aRecord.threadStepCounts,0,threadStepCounts,0,aRecord.threadStepCounts.length);
   }
noStepCount=aRecord.noStepCount;

if (aRecord.totalPassed!=null)
   {
   totalPassed=new int[aRecord.totalPassed.length];
   System.arraycopy(aRecord.totalPassed,0,totalPassed,0,aRecord.totalPassed.length);
   }
if (aRecord.totalFailed!=null)
   {
   totalFailed=new int[aRecord.totalFailed.length];
   System.arraycopy(aRecord.totalFailed,0,totalFailed,0,aRecord.totalFailed.length);
   }
if (aRecord.averageTime!=null)
   {
   averageTime=new long[aRecord.averageTime.length];
   System.arraycopy(aRecord.averageTime,0,averageTime,0,aRecord.averageTime.length);
   }

if (anExecAgentDescription!=null)
   execAgentDescription=new String(anExecAgentDescription);

if (anExecAgentIpAddress!=null)
   execAgentIpAddress=new String(anExecAgentIpAddress);
}

/********** Converter Section **********/

/**
* Get the object as string.
*
* @return The object as a string.
*/
@Override
public String toString()
{
StringBuffer stringBuffer=new StringBuffer(256);
stringBuffer.append('[');
stringBuffer.append(threadStep);
stringBuffer.append("] ");
stringBuffer.append(failureThreadName);
stringBuffer.append(' ');
stringBuffer.append(ZoneTime.dateToShortString(failureDate,false));
stringBuffer.append(' ');
stringBuffer.append(errorText);
return(stringBuffer.toString());
}

/********** Getter Section **********/

/**
* Get current thread step.
*/
public int getThreadStep()
{
return(threadStep);
}

/**
* Get current failure date.
*/
public Date getFailureDate()
{
return(failureDate);
}

/**
* Get current failure thread name.
*/
public String getFailureThreadName()
{
return(failureThreadName);
}

/**
* Get current error text.
*/
public String getErrorText()
{
return(errorText);
}

/**
* Get current URL hash key.
*/
protected String getUrlHashKey()
{
return(urlHashKey);
}

/**
* Get current log vector.
*/
public LogVector getLogVector() throws IOException
{
// This is null only for an empty instance, or one read from a stream that held no byte array. A
// new log vector is decoded on every call.
if (binaryLogVector==null)
   return(null);

// Convert log vector from byte array
ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(binaryLogVector);
InflaterInputStream inflaterInputStream=new InflaterInputStream(byteArrayInputStream);
DataInputStream dataInputStream=new DataInputStream(inflaterInputStream);

LogVector readLogVector=null;
// The boolean written by the constructor decides between returning null and decoding a vector.
if (dataInputStream.readBoolean())
   { // Only use log vector as necessary
   readLogVector=new LogVector(); readLogVector.readObject(dataInputStream);
   }

dataInputStream.close(); inflaterInputStream.close(); byteArrayInputStream.close();

return(readLogVector);
}

/**
* Get the thread step counts array. When null then no thread step count available.
*
* @return The thread step counts or null.
*/
public int[] getThreadStepCounts()
{
// This returns the internal array, not a copy, so changes by the caller alter this object.
return(threadStepCounts);
}

/**
* Get the counter counting steps outside of the thread step counts range.
*
* @return The no step count.
*/
public int getNoStepCount()
{
return(noStepCount);
}

/**
* Get current total passed from this failure info data.
*/
public int[] getTotalPassed()
{
return(totalPassed);
}

/**
* Get current total failed from this failure info data.
*/
public int[] getTotalFailed()
{
return(totalFailed);
}

/**
* Get current average time from this failure info data.
*/
public long[] getAverageTime()
{
return(averageTime);
}

/********** Streaming Section **********/

/**
* Write the current object to the given stream.
*/
public void writeObject(DataOutputStream dataStream) throws IOException
{
// The field order here is the stream format, and readObject must read in exactly this order. The
// two agent strings are always written, but they are read back only for versions from "V3.7-D" on.
dataStream.writeInt(threadStep);
ObjectTransfer.writeDate(dataStream,failureDate);
ObjectTransfer.writeObjectString(dataStream,failureThreadName);
ObjectTransfer.writeObjectString(dataStream,errorText);
ObjectTransfer.writeObjectString(dataStream,urlHashKey);
ObjectTransfer.writeObjectByteArray(dataStream,binaryLogVector);
ObjectTransfer.writeObjectIntArray(dataStream,threadStepCounts);
dataStream.writeInt(noStepCount);
ObjectTransfer.writeObjectIntArray(dataStream,totalPassed);
ObjectTransfer.writeObjectIntArray(dataStream,totalFailed);
ObjectTransfer.writeObjectLongArray(dataStream,averageTime);
ObjectTransfer.writeObjectString(dataStream,execAgentDescription);
ObjectTransfer.writeObjectString(dataStream,execAgentIpAddress);
}

/**
* Read current object from given stream.
*/
public void readObject(DataInputStream dataStream, String readVersion) throws IOException
{
threadStep=dataStream.readInt();
failureDate=ObjectTransfer.readDate(dataStream);
failureThreadName=ObjectTransfer.readObjectString(dataStream);
errorText=ObjectTransfer.readObjectString(dataStream);
urlHashKey=ObjectTransfer.readObjectString(dataStream);

binaryLogVector=ObjectTransfer.readObjectByteArray(dataStream);
threadStepCounts=ObjectTransfer.readObjectIntArray(dataStream);
noStepCount=dataStream.readInt();

totalPassed=ObjectTransfer.readObjectIntArray(dataStream);
totalFailed=ObjectTransfer.readObjectIntArray(dataStream);
averageTime=ObjectTransfer.readObjectLongArray(dataStream);

// This is a plain lexicographic string comparison. Older streams end before the agent fields,
// which then stay null.
if (readVersion.compareTo("V3.7-D")>=0)
   {
   execAgentDescription=ObjectTransfer.readObjectString(dataStream);
   execAgentIpAddress=ObjectTransfer.readObjectString(dataStream);
   }
}

/********** Helper Section **********/

/**
* Correct time of this object in case of cluster execution in conjunction with time zones.
*/
void correctClusterMemberTime(long timeOffset)
{
// failureDate must be set. Unlike the snapshot class, this method does not check for null.
failureDate=new Date(failureDate.getTime()+timeOffset);
}

/**
* Get the execution agent's description.
*
* @return The execution agent's description or null if not set.
*/
public String getExecAgentDescription()
{
return(execAgentDescription);
}

/**
* Get the execution agent's IP address.
*
* @return The execution agent's IP address or null if not set.
*/
public String getExecAgentIpAddress()
{
return(execAgentIpAddress);
}

}
/* End of class PerformanceDataRecordFailureInfo */
