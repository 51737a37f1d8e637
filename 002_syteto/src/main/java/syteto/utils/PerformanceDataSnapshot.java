package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
* <code>PerformanceDataSnapshot</code> is a data stream optimized snapshot of current performance
* data statistics, as a histogram entry together with a corresponding performance data record snapshot
* array, which needs to be interpreted from the point of application where it is used.
*/
public class PerformanceDataSnapshot {

private Date    snapshotDate=null;
private int     activeThreadCount=-1;
private long    passedLoops=0;
private long    failedLoops=0;
private long    failedLoopsDelta=0;
private float   webTransactionRate=0.0f;    // In Transactions URLs per second
private float   networkThroughput=0.0f;     // In Bytes per millisecond
private PerformanceDataRecordSnapshot[] performanceRecordSnapshot=null;

/********** Construction Section **********/

/**
* Create a performance data snapshot with the given passed values. The record snapshot array is
* created with the given size but left empty.
*/
PerformanceDataSnapshot(Date aSnapshotDate, float currentActiveThreadCount,
                        float currentPassedLoops, float currentFailedLoops,
                        float aFailedLoopsDelta, float aWebTransactionRate,
                        float aNetworkThroughput, int aPerformanceDataRecordCount)
{
snapshotDate=aSnapshotDate;
activeThreadCount=Math.round(currentActiveThreadCount);
passedLoops=Math.round(currentPassedLoops); failedLoops=Math.round(currentFailedLoops);
failedLoopsDelta=Math.round(aFailedLoopsDelta);
webTransactionRate=aWebTransactionRate; networkThroughput=aNetworkThroughput;
// Every slot starts null and must be filled through setPerformanceRecordSnapshot before
// writeObject, which calls each entry without a null check.
performanceRecordSnapshot=new PerformanceDataRecordSnapshot[aPerformanceDataRecordCount];
}

/**
* Create a snapshot of the given performance data object.
*/
PerformanceDataSnapshot(PerformanceData aPerformanceDataObject)
{
snapshotDate=ZoneTime.currentDate();
Object[] threadStepObjects=aPerformanceDataObject.getThreadStepObjects();
if (threadStepObjects!=null)
   {
   int maxEvents=aPerformanceDataObject.getMaxPageBreaks()+
                 aPerformanceDataObject.getMaxUrlCalls();
   for (int currentIdx=0; currentIdx<threadStepObjects.length; currentIdx++)
       {
       if (threadStepObjects[currentIdx]!=null)
           {
           int currentStep=((ThreadStepInterface)threadStepObjects[currentIdx]).getExecutionStep();
           // Only threads whose step lies in 0 to maxEvents-1 count as active. If none do,
           // activeThreadCount stays -1.
           if ((currentStep>=0) && (currentStep<maxEvents))
              {
              if (activeThreadCount==-1)
                 activeThreadCount=1;
               else
                 activeThreadCount++;
              }
           }
       }
   }
passedLoops=aPerformanceDataObject.getPassedLoops();
failedLoops=aPerformanceDataObject.getFailedLoops();

// Web Transaction rate calculations: On first call of this statistical object, we always get 0 (Zero)
// back!
webTransactionRate=0.0f; networkThroughput=0.0f;
// A lastSnapshotTime of -1 means there is no earlier snapshot. The rates and failedLoopsDelta then
// stay 0. This constructor reads the last* fields but never updates them.
if (aPerformanceDataObject.lastSnapshotTime!=-1)
   {
   long milliSecondsBetweenLastSnapshot=System.currentTimeMillis()-
                                        aPerformanceDataObject.lastSnapshotTime;
   // A zero interval would divide by zero, so the rates stay 0 in that case.
   if (milliSecondsBetweenLastSnapshot!=0)
      {
      failedLoopsDelta=aPerformanceDataObject.getFailedLoops()-
                       aPerformanceDataObject.lastFailedLoops;
      // This is URL calls per second. For example, 50 more passed URL calls over 2000 ms give
      // 1000*50/2000 = 25.
      webTransactionRate=1000f*(float)(aPerformanceDataObject.getPassedUrlCalls()-
                                       aPerformanceDataObject.lastPassedUrlCalls)/
                         (float)milliSecondsBetweenLastSnapshot;
      // This is bytes per millisecond. For example, 100000 more bytes over 2000 ms give 50.
      networkThroughput=((float)aPerformanceDataObject.getTotalExchangedBytes()-
                                aPerformanceDataObject.lastTotalExchangedBytes)/
                        (float)milliSecondsBetweenLastSnapshot;
      }
   }

PerformanceDataRecord[] performanceDataRecord=aPerformanceDataObject.getPerformanceDataRecord();
// A null record array leaves performanceRecordSnapshot null. All sums then return 0 or -1.
if (performanceDataRecord!=null)
   {
   performanceRecordSnapshot=new PerformanceDataRecordSnapshot[performanceDataRecord.length];
   for (int currentIdx=0; currentIdx<performanceDataRecord.length; currentIdx++)
       {
       if (performanceDataRecord[currentIdx]!=null)
          {
          performanceRecordSnapshot[currentIdx]=new PerformanceDataRecordSnapshot(performanceDataRecord[currentIdx]);
          }
        else
          {
          // Null records become empty snapshots of type -1. This keeps writeObject free of null
          // entries, and the sums skip these entries by type.
          performanceRecordSnapshot[currentIdx]=new PerformanceDataRecordSnapshot();
          }
       }
   }
}

/**
* Create an empty snapshot data object.
*/
public PerformanceDataSnapshot()
{
}

/********** Getter Section **********/

/**
* Get current snapshot date.
*/
public Date getSnapshotDate()
{
return(snapshotDate);
}

/**
* Get current active Thread amount from current PerformanceDataSnapshot object.
*/
public int getActiveThreadCount()
{
// -1 means no active thread was found, and it is reported as 0.
if (activeThreadCount==-1)
   return(0);
 else
   return(activeThreadCount);
}

/**
* Get current passed Loops from this snapshot data object.
*/
public long getPassedLoops()
{
return(passedLoops);
}

/**
* Get current failed Loops from this snapshot data object.
*/
public long getFailedLoops()
{
return(failedLoops);
}

/**
* Get current failed loops delta from previous failed loops.
*/
public long getFailedLoopsDelta()
{
return(failedLoopsDelta);
}

/**
* Get current web transaction rate in Transactions URLs per second from current
* PerformanceDataSnapshot object.
*/
public float getWebTransactionRate()
{
return(webTransactionRate);
}

/**
* Get current network throughput in bytes per millisecond from current PerformanceDataSnapshot
* object.
*/
public float getNetworkThroughput()
{
return(networkThroughput);
}

/**
* Get number of Total Passed from current PerformanceDataSnapshot object.
*/
public long getTotalPassed()
{
// Only URL records (type 1) are counted; page break records are left out.
long totalPassed=0;
if (performanceRecordSnapshot==null)
   return(totalPassed);
for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
    {
    if (performanceRecordSnapshot[currentIdx]!=null)
       if (performanceRecordSnapshot[currentIdx].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
          totalPassed+=performanceRecordSnapshot[currentIdx].getPassedCount();
    }
return(totalPassed);
}

/**
* Get number of Total Failed from current PerformanceDataSnapshot object.
*/
public long getTotalFailed()
{
long totalFailed=0;
if (performanceRecordSnapshot==null)
   return(totalFailed);
for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
    {
    if (performanceRecordSnapshot[currentIdx]!=null)
       if (performanceRecordSnapshot[currentIdx].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
          totalFailed+=performanceRecordSnapshot[currentIdx].getFailedCount();
    }
return(totalFailed);
}

/**
* Get current PerformanceDataRecordSnapshot array.
*/
public PerformanceDataRecordSnapshot[] getPerformanceDataRecordSnapshots()
{
return(performanceRecordSnapshot);
}

/**
* Get PerformanceDataRecordSnapshot from current PerformanceDataSnapshot at given index.
*/
public PerformanceDataRecordSnapshot getPerformanceDataRecordSnapshots(int anIndex)
{
// anIndex must lie within the array, and the array must not be null.
return(performanceRecordSnapshot[anIndex]);
}

/**
* Get the average session runtime in milliseconds. Either average page break delay sum or
* average time sum is taken, or both values are added.
*
* @return Average session runtime in milliseconds or -1 if not available. 
*/
public long getAverageSessionTime()
{
// A value of -1 from either sum means no data, so it is never added in. For example, a page break
// sum of 3000 and a URL sum of 1200 give 4200.
long averagePageBreakDelaySum=getAveragePageBreakDelaySum();
if (averagePageBreakDelaySum==-1)
   return(getAverageTimeSum());
 else
   {
   long averageTimeSum=getAverageTimeSum();
   if (averageTimeSum==-1)
      return(averagePageBreakDelaySum);
    else
      return(averagePageBreakDelaySum+averageTimeSum);
   }
}

/**
* Get total average time summary from current PerformanceDataSnapshot object.
*/
public long getAverageTimeSum()
{
if (performanceRecordSnapshot==null)
   return(-1);

long averageTimeSum=-1;
for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
    {
    if (performanceRecordSnapshot[currentIdx]!=null)
       if (performanceRecordSnapshot[currentIdx].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
          {
          long currentAverageTime=performanceRecordSnapshot[currentIdx].getAverageTime();
          // Negative averages, meaning not available, are skipped so they cannot lower the sum.
          if (currentAverageTime>=0)
             {
             if (averageTimeSum==-1)
                averageTimeSum=0; // Avoid adding up "-1" with this auto generated value
             averageTimeSum+=currentAverageTime;
             }
          }
   }
return(averageTimeSum);
}

/**
* Get current average Page Break Delay sum from this PerformanceDataSnapshot object.
*/
public long getAveragePageBreakDelaySum()
{
if (performanceRecordSnapshot==null)
   return(-1);

long averagePageBreakDelaySum=-1;
for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
    {
    if (performanceRecordSnapshot[currentIdx]!=null)
       if (performanceRecordSnapshot[currentIdx].getDataType()==PerformanceDataRecord.TYPE_PAGE_BREAK)
          {
          long currentAveragePageBreak=performanceRecordSnapshot[currentIdx].getAverageTime();
          if (currentAveragePageBreak>=0)
             {
             if (averagePageBreakDelaySum==-1)
                averagePageBreakDelaySum=0; // Avoid adding up "-1" with this auto generated value
             averagePageBreakDelaySum+=currentAveragePageBreak;
             }
          }
   }
return(averagePageBreakDelaySum);
}

/**
* Get total size summary from current PerformanceDataSnapshot object.
*/
public long getTotalSizeSum()
{
if (performanceRecordSnapshot==null)
   return(-1);

long totalSizeSum=-1;
for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
    {
    if (performanceRecordSnapshot[currentIdx]!=null)
       if (performanceRecordSnapshot[currentIdx].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
          {
          long currentTotalSize=performanceRecordSnapshot[currentIdx].getTotalSize();
          if (currentTotalSize>=0)
             {
             if (totalSizeSum==-1)
                totalSizeSum=0; // Avoid adding up "-1" with this auto generated value
             totalSizeSum+=currentTotalSize;
             }
          }
   }
return(totalSizeSum);
}

/**
* Get the average Network Establish Time from current PerformanceDataSnapshot object.
*
* @return The average network establish time in milliseconds or -1 if not available.
*/
public long getAverageNetworkEstablishTime()
{
if (performanceRecordSnapshot==null)
   return(-1);

// This is a weighted average, total time over total count. For example, records (300 ms, 3) and
// (100 ms, 1) give 400/4 = 100. Records with a zero count or a negative sum are ignored.
long totalEstablishTimeSum=0, totalEstablishCount=0;
for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
    {
    if (performanceRecordSnapshot[currentIdx]!=null)
       if (performanceRecordSnapshot[currentIdx].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
          {
          long currentEstablishTimeSum=performanceRecordSnapshot[currentIdx].getTotalNetworkEstablishTimeSum();
          long currentEstablishTimeCount=performanceRecordSnapshot[currentIdx].getTotalNetworkEstablishCount();
          if ((currentEstablishTimeCount>0) && (currentEstablishTimeSum>=0))
             {
             totalEstablishTimeSum+=currentEstablishTimeSum;
             totalEstablishCount+=currentEstablishTimeCount;
             }
          }
   }

if (totalEstablishCount==0)
   return(-1);
 else
   return(Math.round((float)totalEstablishTimeSum/(float)totalEstablishCount));
}

/********** Streaming Section **********/

/**
* Write the current object to the given stream.
*/
public void writeObject(DataOutputStream dataStream) throws IOException
{
ObjectTransfer.writeDate(dataStream,snapshotDate);
dataStream.writeInt(activeThreadCount);
dataStream.writeLong(passedLoops); dataStream.writeLong(failedLoops);
dataStream.writeLong(failedLoopsDelta);
dataStream.writeFloat(webTransactionRate); dataStream.writeFloat(networkThroughput);

// A flag comes first, then the length. Every array entry must be non-null here.
dataStream.writeBoolean(performanceRecordSnapshot!=null);
if (performanceRecordSnapshot!=null)
   {
   dataStream.writeInt(performanceRecordSnapshot.length);
   for (int currentIdx=0; currentIdx<performanceRecordSnapshot.length; currentIdx++)
       performanceRecordSnapshot[currentIdx].writeObject(dataStream);
   }
}

/**
* Read current object from given stream.
*/
public void readObject(DataInputStream dataStream, String readVersion) throws IOException
{
snapshotDate=ObjectTransfer.readDate(dataStream);
activeThreadCount=dataStream.readInt();
passedLoops=dataStream.readLong(); failedLoops=dataStream.readLong();
// Streams older than "V3.7-D" lack the delta and rate fields, which then keep their defaults of 0.
if (readVersion.compareTo("V3.7-D")>=0)
   {
   failedLoopsDelta=dataStream.readLong();
   webTransactionRate=dataStream.readFloat(); networkThroughput=dataStream.readFloat();
   }
if (dataStream.readBoolean())
   {
   int arraySize=dataStream.readInt();
   performanceRecordSnapshot=new PerformanceDataRecordSnapshot[arraySize];
   for (int currentIdx=0; currentIdx<arraySize; currentIdx++)
       {
       performanceRecordSnapshot[currentIdx]=new PerformanceDataRecordSnapshot();
       performanceRecordSnapshot[currentIdx].readObject(dataStream);
       }
   }
}

/********** Helper Section **********/

/**
* Correct time of this object in case of cluster execution in conjunction with time zones.
*/
void correctClusterMemberTime(long timeOffset)
{
// A null date is left as is, so empty snapshots can be corrected too.
if (snapshotDate!=null)
   snapshotDate=new Date(snapshotDate.getTime()+timeOffset);
}

/**
* Set PerformanceDataRecordSnapshot object at given index.
*/
void setPerformanceRecordSnapshot(int anIndex, PerformanceDataRecordSnapshot aSnapshotObject)
{
performanceRecordSnapshot[anIndex]=aSnapshotObject;
}

}
/* End of class PerformanceDataSnapshot */
