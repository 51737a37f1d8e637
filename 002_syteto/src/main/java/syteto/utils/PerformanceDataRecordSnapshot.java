package syteto.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* <code>PerformanceDataRecordSnapshot</code> is a data stream optimized snapshot of current
* performance data record data.
*/
public class PerformanceDataRecordSnapshot {

/**
 * The type values used here are 0 for a page break and 1 for a URL; -1 means not set.
 */
private int  dataType=-1;                // Record DataType of corresponding PerformanceDataRecord object
private int passedCount=0;
private int failedCount=0;
private long averageTime=-1;              // in Milliseconds, or -1 for n/a
private long totalSize=-1;
private long totalNetworkEstablishTimeSummary=-1; // Network establish time sum in Milliseconds, or -1 for n/a
private long totalNetworkEstablishCount=0;

/********** Construction Section **********/

/**
* Create a PerformanceDataRecord snapshot with the given passed values.
*/
PerformanceDataRecordSnapshot(int aDataType, float aPassedCount, float aFailedCount,
                              float averageTimeResponseCode, float currentTotalSize,
                              float currentTotalNetworkEstablishTimeSummary,
                              float currentTotalNetworkEstablishCount)
{
// Math.round(float) returns int, so even the long fields are limited to the int range. Float
// values above 2^24 also lose whole units. For example, 2.5f rounds to 3.
dataType=aDataType; passedCount=Math.round(aPassedCount); failedCount=Math.round(aFailedCount);
averageTime=Math.round(averageTimeResponseCode); totalSize=Math.round(currentTotalSize);
totalNetworkEstablishTimeSummary=Math.round(currentTotalNetworkEstablishTimeSummary);
totalNetworkEstablishCount=Math.round(currentTotalNetworkEstablishCount);
}

/**
* Create a copy of a PerformanceDataRecord snapshot from the given PerformanceDataRecord.
*/
PerformanceDataRecordSnapshot(PerformanceDataRecord aPerformanceDataRecord)
{
dataType=aPerformanceDataRecord.getDataType();
// For types other than 0 and 1, averageTime stays at -1, meaning not available.
switch (dataType)
    {
    case 0:  // page break
             averageTime=aPerformanceDataRecord.getAveragePageBreakDelay();
             break;
    case 1:  // URL
             averageTime=aPerformanceDataRecord.getAverageTime();
             break;
    }

// Counts are narrowed to int by a cast.
passedCount=(int)aPerformanceDataRecord.getPassedCount();
failedCount=(int)aPerformanceDataRecord.getFailedCount();

totalSize=aPerformanceDataRecord.getTotalSize();
totalNetworkEstablishTimeSummary=aPerformanceDataRecord.getTotalNetworkEstablishTimeSum();
totalNetworkEstablishCount=aPerformanceDataRecord.getTotalNetworkEstablishCount();
}

/**
* Create an empty snapshot data object.
*/
public PerformanceDataRecordSnapshot()
{
}

/********** Getter Section **********/

/**
* Get current PerformanceDataRecord type.
*
* @return The PerformanceDataRecord type or -1 when not set.
*/
public int getDataType()
{
return(dataType);
}

/**
* Get current passed count.
*/
public long getPassedCount()
{
return(passedCount);
}

/**
* Get current failed count.
*/
public long getFailedCount()
{
return(failedCount);
}

/**
* Get current average time of this PerformanceDataRecord snapshot.
*/
public long getAverageTime()
{
return(averageTime);
}

/**
* Get current total size.
*/
public long getTotalSize()
{
return(totalSize);
}

/**
* Get total network establish time summary.
*
* @return The total network establish time summary or -1 if not available.
*/
public long getTotalNetworkEstablishTimeSum()
{
return(totalNetworkEstablishTimeSummary);
}

/**
* Get total network establish count.
*
* @return The total network establish count.
*/
public long getTotalNetworkEstablishCount()
{
return(totalNetworkEstablishCount);
}

/********** Streaming Section **********/

/**
* Write the current object to the given stream.
*/
public void writeObject(DataOutputStream dataStream) throws IOException
{
// The layout is three ints followed by four longs, which is 12 + 32 = 44 bytes per record.
// readObject must mirror this order.
dataStream.writeInt(dataType); dataStream.writeInt(passedCount); dataStream.writeInt(failedCount);
dataStream.writeLong(averageTime); dataStream.writeLong(totalSize);
dataStream.writeLong(totalNetworkEstablishTimeSummary);
dataStream.writeLong(totalNetworkEstablishCount);
}

/**
* Read current object from given stream.
*/
public void readObject(DataInputStream dataStream) throws IOException
{
dataType=dataStream.readInt(); passedCount=dataStream.readInt(); failedCount=dataStream.readInt();
averageTime=dataStream.readLong(); totalSize=dataStream.readLong();
totalNetworkEstablishTimeSummary=dataStream.readLong();
totalNetworkEstablishCount=dataStream.readLong();
}

}
/* End of class PerformanceDataRecordSnapshot */
