package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Collects the performance data, page break data and failure info of a single test step.
 * <br><br>
 */
public class PerformanceDataRecord
{
  /**
   * The type is fixed by the first data added and is never changed afterwards, except by
   * readObject and the merge.
   */
  public static final int TYPE_NO_TYPE=-1;
  public static final int TYPE_PAGE_BREAK=0;
  public static final int TYPE_PERFORMANCE_DATA=1;

  private int threadStep=-1;
  private PerformanceData performanceData=null;

  private int percentilePagePassedTrigger=0; // page trigger is in range of 0-n. This is based of page break counter (0 = no page break sampling), 1=add each value, 2=add every 2th value, etc. 
  private int percentileUrlPassedTrigger=0;  // url trigger is in range of 0-n. This is based of passed counter (0 = no url sampling), 1=add each value, 2=add every 2th value, etc.

  /** PerformanceDataRecord can contain 2 types of data. */
  private int dataType=TYPE_NO_TYPE;
  
  private String infoText=null;
  private ScreenshotImage screenshotImage=null;
  
  private volatile long totalPageBreakDelay=0;
  private volatile long totalPageBreakCount=0;

  private volatile long passedCount=0;
  private volatile long failedCount=0;

  private volatile long totalTime=0;
  private volatile long minTime=-1;
  private volatile long maxTime=-1;
  private volatile long totalSize=0;

  private Vector dataTickVector=new Vector();
  
  private int maxErrorSnapshots=0;
  private Vector failureVector=new Vector();
  private PerformanceDataRecordFailureUrlHashtable failureUrlHashtable=new PerformanceDataRecordFailureUrlHashtable();
  
  /**
   * The time totals below start at -1, meaning no URL has reported that time yet. The first
   * non-negative value turns them into 0 before adding. The averages return -1 while a total is
   * still negative.
   */
  private volatile long totalNetworkEstablishTimeSummary=-1;
  private volatile long totalNetworkEstablishCount=0;
  private volatile long totalRequestTransmitTime=-1;
  private volatile long totalResponseHeaderWaitTime=-1;
  private volatile long totalResponseHeaderReceiveTime=-1;
  private volatile long totalResponseContentReceiveTime=-1;

  /** Constructor needed for reading data record from DataInputStream. 
   *  @see #readObject(DataInputStream,String)
   */
  public PerformanceDataRecord() {}
  
  /** Constructor to setup new record instance. */
  PerformanceDataRecord(int threadStep,PerformanceData performanceData)
  {
    this.threadStep=threadStep;
    this.performanceData=performanceData;
    calcPercentilePassedTrigger();
  }

  /** This constructor is used for cluster members, which don't have a thread step. */
  PerformanceDataRecord(PerformanceData performanceData)
  {
    this.performanceData=performanceData;
    calcPercentilePassedTrigger();
  }
  
  private void calcPercentilePassedTrigger()
  {
    // Converts a sampling percentage into "every Nth value" by rounding 100/rate. A rate of 30
    // gives round(3.33)=3, 40 gives round(2.5)=3, and 100 or more gives 1 (every value). A rate of
    // 0 or less gives 0, which disables sampling.
    if(performanceData.getPercentilePageSamplingRate()<=0)
      percentilePagePassedTrigger=0;
    else if(performanceData.getPercentilePageSamplingRate()>=100)
      percentilePagePassedTrigger=1;
    else
      percentilePagePassedTrigger=Math.round(100.0F/performanceData.getPercentilePageSamplingRate());
    
    // Same conversion for URL sampling. A rate of 10 gives 10, so every 10th passed call is
    // sampled.
    if(performanceData.getPercentileUrlSamplingRate()<=0)
      percentileUrlPassedTrigger=0;
    else if(performanceData.getPercentileUrlSamplingRate()>=100)
      percentileUrlPassedTrigger=1;
    else
      percentileUrlPassedTrigger=Math.round(100.0F/performanceData.getPercentileUrlSamplingRate());    
  }

  /** Sets maximum numbers of error snapshots to get. */
  void setMaxErrorSnapshots(int mx)
  {
    maxErrorSnapshots=mx;
  }
  
  /** Returns the thread step number. */
  int getThreadStep()
  {
    return threadStep;
  }
    
  /** Returns the used performance data object, containing all info. */
  public PerformanceData getPerformanceDataObject()
  {
    return performanceData;
  }
    
  /**
   * Returns the data type of this object.
   * @return One of the values: TYPE_NO_TYPE, TYPE_PAGE_BREAK, TYPE_PERFORMANCE_DATA.
   */
  public int getDataType()
  {
    return dataType;
  }
  
  /** Returns true, if this object contains performance data, else false. */
  public boolean isValidPerformanceData()
  {
    if(dataType==TYPE_PERFORMANCE_DATA)
    {
      if(passedCount>0 || failedCount>0)
        return true;
    }
    
    return false;
  }
  
  /** Returns true, if this object contains page break data, else false. */
  public boolean isValidPageBreak()
  {
    if(dataType==TYPE_PAGE_BREAK)
    {
      if(totalPageBreakCount>0)
        return true;
    }
    
    return false;
  }
      
  /** Sets the information text message. Only the first set message is kept. */
  protected void setInfoText(String infoText)
  {
    // The null check outside the lock is not atomic with the write. Two threads setting text at
    // once may both pass it, and the later one wins.
    if(this.infoText==null && infoText!=null)
    {
      synchronized(this)
      {
        // Keeps its own String instance rather than the caller's reference.
        this.infoText=new String(infoText);
      }
    }
  }

  /** 
   * Sets the information text message and the type. 
   * Only the first set type and message are kept.
   */ 
  void setInfoText(int dataType,String infoText)
  {
    // The type is only taken while none is set, so the first caller decides whether this is a page
    // break or a performance record.
    if(this.dataType==TYPE_NO_TYPE)
      this.dataType=dataType;
      
    setInfoText(infoText);
  }

  /** Returns the information text. */
  public String getInfoText()
  {
    return infoText;
  }


  /** Sets the image, if a screen shot was taken. */
  public void setScreenshotImage(ScreenshotImage value)
  {
    this.screenshotImage=value;
  }

  /** Has this data record an screen shot image? */
  public boolean hasScreenshotImage()
  {
    if(screenshotImage!=null)
      return true;
    else
      return false;
  }

  /** Gets the image, if a screen shot was taken. */
  public ScreenshotImage getScreenshotImage()
  {
    return screenshotImage;
  }


  void addPageBreak(long delay)
  {
    synchronized(this)
    {
      // A record becomes a page break record only if no other type was set first.
      if(dataType==TYPE_NO_TYPE)
        dataType=TYPE_PAGE_BREAK;
        
      totalPageBreakDelay+=delay;
      totalPageBreakCount++;
    }
  }
  
  void addPageBreakPerformanceDataTick(long when,int delay)
  {
    if(percentilePagePassedTrigger>0)
    {
      if(percentilePagePassedTrigger==1)
      {
        PerformanceDataTick tick=new PerformanceDataTick(when,delay,true);
        dataTickVector.addElement(tick);      
      }
      else
      {
        // Samples every Nth page break, with N = percentilePagePassedTrigger. The count was
        // already incremented by addPageBreak, so count-1 makes the first break (count 1) sampled.
        // With N=4, breaks 1, 5, 9 ... get a tick. If this runs before addPageBreak, the phase
        // shifts by one.
        if((totalPageBreakCount-1)%percentilePagePassedTrigger==0)
        {
          PerformanceDataTick tick=new PerformanceDataTick(when,delay,true);
          dataTickVector.addElement(tick);
        }
      }
    }
  }
    
  /** Returns the average page break delay. */
  public long getAveragePageBreakDelay()
  {
    // Returns -1 when there are no page breaks, which also avoids division by zero.
    if(totalPageBreakCount<=0)
      return -1;
      
    return totalPageBreakDelay/totalPageBreakCount;
  }

  
  /** 
   * Adds the time and size of total page to the data record.
   */    
  void addTotalTimeAndSize(long time,long size)
  {
    // Not synchronized and sets no passed count, so getAverageTime only reflects this time once
    // passed calls are added.
    if(dataType==TYPE_NO_TYPE)
      dataType=TYPE_PERFORMANCE_DATA;
      
    totalTime+=time;

    if(size>0)
      totalSize+=size;
  }

  void modPassed(int cnt)
  {
    passedCount+=cnt;
  }
  
  /** Updates time, size and sampled data ticks, then increments the passed count. */
  private void addPassed(long time,long size,HttpTestURL url) throws IOException
  {
    // Negative times are counted as 0, so they never push minTime below 0 or shrink totalTime.
    if(time<0)
      time=0;
      
    if(dataType==TYPE_NO_TYPE)
      dataType=TYPE_PERFORMANCE_DATA;
      
    totalTime+=time;
    if(time>maxTime) maxTime=time;      
    // -1 means no minimum yet, so the first passed time is taken as it is.
    if(minTime==-1) minTime=time;
    if(time<minTime) minTime=time;

    if(size>0)
      totalSize+=size;
    
    if(percentileUrlPassedTrigger>0)
    {
      if(percentileUrlPassedTrigger==1)
      {
        // The time is cast to int, so times above Integer.MAX_VALUE ms wrap around in the tick.
        PerformanceDataTick tick=new PerformanceDataTick(System.currentTimeMillis(),(int)time,true);
        if(performanceData.getPercentileUrlSamplingRateAddOption()>0) // add even the URL object
          tick.addDataTickExtension(new PerformanceDataTickExtension(url,true,performanceData.getPercentileUrlSamplingRateAddOption()));
          
        dataTickVector.addElement(tick);      
      }
      else
      {
        // passedCount is still the pre-increment value here, so the first passed call (count 0) is
        // always sampled. With N=3, calls 0, 3, 6 ... get a tick. The increment at the end of this
        // method must stay after the check.
        if(passedCount%percentileUrlPassedTrigger==0)
        {
          PerformanceDataTick tick=new PerformanceDataTick(System.currentTimeMillis(),(int)time,true);
          if(performanceData.getPercentileUrlSamplingRateAddOption()>0) // add even the URL object
            tick.addDataTickExtension(new PerformanceDataTickExtension(url,true,performanceData.getPercentileUrlSamplingRateAddOption()));

          dataTickVector.addElement(tick);
        }
      }
    }
    // Incremented last so the sampling test above sees the count before this call.
    passedCount++;
  }
  
  /** Adds a passed URL call, including its network and transfer times, to this record. */
  void addPassed(HttpTestURL url) throws IOException
  {
    synchronized(this)
    {
      addPassed(url.getTotalTime(),url.getTotalSize(),url);
      
      if(url.getNetworkEstablishTime()>=0)
      {
        // Turns the "not measured" marker into a real sum on the first measured value.
        if(totalNetworkEstablishTimeSummary==-1)
          totalNetworkEstablishTimeSummary=0;
        
        totalNetworkEstablishTimeSummary+=url.getNetworkEstablishTime();
        totalNetworkEstablishCount++;
      }
         
      if(url.getRequestTransmitTime()>=0)
      {
        if(totalRequestTransmitTime==-1)
          totalRequestTransmitTime=0;
        
        totalRequestTransmitTime+=url.getRequestTransmitTime();
      }

      if(url.getResponseHeaderWaitTime()>=0)
      {
        if(totalResponseHeaderWaitTime==-1)
          totalResponseHeaderWaitTime=0;
        
        totalResponseHeaderWaitTime+=url.getResponseHeaderWaitTime();
      }
        
      if(url.getResponseHeaderReceiveTime()>=0)
      {
        if(totalResponseHeaderReceiveTime==-1)
          totalResponseHeaderReceiveTime=0;
        
        totalResponseHeaderReceiveTime+=url.getResponseHeaderReceiveTime();
      }
        
      if(url.getResponseContentReceiveTime()>=0)
      {
        if(totalResponseContentReceiveTime==-1)
          totalResponseContentReceiveTime=0;
        
        totalResponseContentReceiveTime+=url.getResponseContentReceiveTime();
      }
    }
  }
  
  void modFailed(int cnt)
  {
    failedCount+=cnt;
  }

  void addFailed(String description,HttpTestURL url,LogVector logVector,Object[] parseDescriptionParams) throws IOException
  {
    // Locks failureVector first and then this, so the snapshot limit and the counters stay
    // consistent. Code that takes both locks should use the same order.
    synchronized(failureVector)
    {
      // A status type of 1 is changed to 20 before the failure is stored. The failure info built
      // below then sees the changed value.
      if(url.getStatusType()==HttpTestURL.STATUS_TYPE_PASSED)
        url.setStatusType(20);
        
      synchronized(this)
      {
        if(dataType==TYPE_NO_TYPE)
          dataType=TYPE_PERFORMANCE_DATA;
    
        failedCount++;
      }
      
      // A limit of 0 means no limit. Failures beyond the limit still count in failedCount, but no
      // snapshot is kept for them.
      if(maxErrorSnapshots==0 || failureVector.size()<maxErrorSnapshots)
      {
        // Stores the URL and returns the key under which getFailedUrl later finds it again.
        String urlKey=failureUrlHashtable.put(url);
        PerformanceDataRecordFailureInfo pif=new PerformanceDataRecordFailureInfo(this,description,urlKey,logVector,parseDescriptionParams);
        failureVector.addElement(pif);
      }
    }
  }

  /** Returns all failure info set for this record. */
  public PerformanceDataRecordFailureInfo[] getFailureInfo()
  {
    PerformanceDataRecordFailureInfo[] rc=null;
    synchronized(failureVector)
    {
      // Copies into an array under the lock, so callers can iterate without holding failureVector.
      rc=new PerformanceDataRecordFailureInfo[failureVector.size()];
      for(int i=0;i<failureVector.size();i++)
        rc[i]=(PerformanceDataRecordFailureInfo)failureVector.elementAt(i);
    }
    return rc;
  }
  
  /** 
   * Returns the failed Url. 
   * @param pifInstance A PerformanceDataRecordFailureInfo object.
   * @return The failed url.
   */
  public HttpTestURL getFailedUrl(PerformanceDataRecordFailureInfo pifInstance) throws IOException
  {
    return failureUrlHashtable.get(pifInstance.getUrlHashKey());
  }


  /** Returns the passed count. */  
  public long getPassedCount()
  {
    return passedCount;
  }
  
  /** Returns the failed count. */
  public long getFailedCount()
  {
    return failedCount;
  }

  /** Returns the average time. */
  public long getAverageTime()
  {
    // Failed calls add nothing to totalTime, so the average covers passed calls only. It returns
    // -1 before the first passed call.
    if(passedCount<=0)
      return -1;
    else
      return totalTime/passedCount;
  }

  /** Returns the maximum time. */
  public long getMaxTime()
  {
    return maxTime;
  }

  /** Returns the minimum time. */
  public long getMinTime()
  {
    return minTime;
  }
  

  /** Returns a percentile registry. Just the response time of passed call is added. */
  public Percentile getPercentile()
  {
    // Only sampled passed ticks feed the percentile. With sampling off, it stays empty.
    Percentile rc=new Percentile();
    for(int i=0;i<dataTickVector.size();i++)
    {
      if(((PerformanceDataTick)dataTickVector.elementAt(i)).isPassedCall())
        rc.add(((PerformanceDataTick)dataTickVector.elementAt(i)).getResponseTime());
    }
    
    return rc;
  }

  /** Returns true, if there are min. the given number of passed performance data ticks in this data record. */
  public boolean hasMinNumberOfPassedPerformanceDataTicks(int val)
  {
    // A value of 0 or less would trivially be true, so it is rejected.
    if(val<=0)
      throw new RuntimeException("min. value less or equal 0 not supported");
        
    int iCtn=0;
    for(int i=0;i<dataTickVector.size();i++)
    {
      if(((PerformanceDataTick)dataTickVector.elementAt(i)).isPassedCall())
      {
        iCtn++;
        
        if(iCtn>=val)
          return true;
      }
    }
    
    return false;
  }

  /**
   * Returns an array of PerformanceDataTick objects, sorted in their arrival order. Just passed calls are added.
   * If no such ticks can be found, the returned array has the length = 0.
   */
  public PerformanceDataTick[] getPassedPerformanceDataTicks()
  {
    ArrayList list=new ArrayList();

    for(int i=0;i<dataTickVector.size();i++)
    {
      if(((PerformanceDataTick)dataTickVector.elementAt(i)).isPassedCall())
        list.add(dataTickVector.elementAt(i));
    }
    
    Object[] arr=list.toArray();
    PerformanceDataTick[] rc=new PerformanceDataTick[arr.length];
    
    for(int i=0;i<arr.length;i++)
      rc[i]=(PerformanceDataTick)arr[i];

    return rc;
  }


  /** Returns the average size. */
  public long getAverageSize()
  {
    if(passedCount<=0)
      return -1;
    else
      return totalSize/passedCount;
  }

  /** Returns the total size of data of all passed counts. */
  public long getTotalSize()
  {
    return totalSize;
  }


  long getTotalNetworkEstablishTimeSum()
  {
    return totalNetworkEstablishTimeSummary;
  }
  
  long getTotalNetworkEstablishCount()
  {
    return totalNetworkEstablishCount;
  }
  
  /** Returns the average network establish time. */
  public long getAverageNetworkEstablishTime()
  {
    if(totalNetworkEstablishTimeSummary<0)
      return -1;
      
    if(totalNetworkEstablishCount<=0)
      return -1;
    
    // Float division with rounding, so 10 ms over 4 connections gives 3 (2.5 rounded up). The
    // other averages use integer division and would give 2.
    return Math.round((float)totalNetworkEstablishTimeSummary/(float)totalNetworkEstablishCount);
  }

  /** Returns the average request transmit time. */
  public long getAverageRequestTransmitTime()
  {
    if(passedCount<=0)
      return -1;
    
    if(totalRequestTransmitTime<0)
      return -1;
      
    return totalRequestTransmitTime/passedCount;
  }

  /** Returns the average response header wait time. */
  public long getAverageResponseHeaderWaitTime()
  {
    if(passedCount<=0)
      return -1;
    
    if(totalResponseHeaderWaitTime<0)
      return -1;
      
    return totalResponseHeaderWaitTime/passedCount;
  }

  /** Returns the average response header receive time. */
  public long getAverageResponseHeaderReceiveTime()
  {
    if(passedCount<=0)
      return -1;
    
    if(totalResponseHeaderReceiveTime<0)
      return -1;
      
    return totalResponseHeaderReceiveTime/passedCount;
  }
  
  /** Returns the average response content receive time. */
  public long getAverageResponseContentReceiveTime()
  {
    if(passedCount<=0)
      return -1;
    
    if(totalResponseContentReceiveTime<0)
      return -1;
      
    return totalResponseContentReceiveTime/passedCount;
  }
  
  /** Returns a String representation of this PerformanceDataRecord. */
  @Override
  public String toString()
  {
    synchronized(this)
    {
      if(dataType==TYPE_PERFORMANCE_DATA)
      {
        StringBuffer buffer=new StringBuffer(150);
  
        buffer.append("passed= ");
        buffer.append(passedCount);
        buffer.append(", failed= ");
        buffer.append(failedCount);
        buffer.append(", average time= ");
        // Values of 0 or -1 print as "---", so a real 0 ms average cannot be told apart from no
        // data.
        if(getAverageTime()>0)
          buffer.append(Lib.formatLong(getAverageTime()));
        else
          buffer.append("---");
        buffer.append(" ms");
        buffer.append(", min= ");
        if(getMinTime()>0)
          buffer.append(Lib.formatLong(getMinTime()));
        else
          buffer.append("---");
        buffer.append(" ms");
        buffer.append(", max= ");
        if(getMaxTime()>0)
          buffer.append(Lib.formatLong(getMaxTime()));
        else
          buffer.append("---");
        buffer.append(" ms");
        buffer.append(", size= ");
        if(getAverageSize()>0)
          buffer.append(Lib.formatLong(getAverageSize()));
        else
          buffer.append("---");
        buffer.append(" bytes");
        
        return buffer.toString();
      }
      else if(isValidPageBreak())
      {
        StringBuffer buffer=new StringBuffer(150);
        buffer.append(getInfoText());
        buffer.append(" (");
        // Valid page breaks have a count above 0, so the average here is never -1.
        buffer.append(Lib.formatLong(getAveragePageBreakDelay()));
        buffer.append(" ms delay)");
        return buffer.toString();
      }
      else
        return "[no data]";        
    }
  }
  
  public void writeObject(DataOutputStream os) throws IOException
  {
    writeObject(os,true);
  }
  
  /**
   * Field order here defines the stream format read by readObject. New fields must be added to
   * both methods in the same position.
   */
  public void writeObject(DataOutputStream os,boolean withFailureInfo) throws IOException
  {
    os.writeInt(threadStep);
    os.writeInt(dataType);
    ObjectTransfer.writeObjectString(os,infoText);
    
    os.writeBoolean(screenshotImage!=null);
    if(screenshotImage!=null)
      screenshotImage.writeObject(os);
    
    os.writeLong(totalPageBreakDelay);
    os.writeLong(totalPageBreakCount);
    
    os.writeLong(passedCount);
    os.writeLong(failedCount);
    os.writeLong(totalTime);
    os.writeLong(minTime);
    os.writeLong(maxTime);
    os.writeLong(totalSize);

    int size=dataTickVector.size();
    os.writeInt(size);
    for(int i=0;i<size;i++)
      ((PerformanceDataTick)dataTickVector.elementAt(i)).writeObject(os);

    // The failure block is optional, so the reader has to be told with the same flag.
    if(withFailureInfo)
    {
      synchronized(failureVector)
      {
        os.writeInt(failureVector.size());
        
        for(int i=0;i<failureVector.size();i++)
          ((PerformanceDataRecordFailureInfo)failureVector.elementAt(i)).writeObject(os);
        
        failureUrlHashtable.writeObject(os);
      }
    }
    
    os.writeLong(totalNetworkEstablishTimeSummary);
    os.writeLong(totalNetworkEstablishCount);
    os.writeLong(totalRequestTransmitTime);
    os.writeLong(totalResponseHeaderWaitTime);
    os.writeLong(totalResponseHeaderReceiveTime);
    os.writeLong(totalResponseContentReceiveTime);
  }

  public void readObject(DataInputStream is,String srcVersion) throws IOException
  {
    readObject(is,true,srcVersion);
  }
  
  /**
   * The read order must match writeObject field for field. withFailureInfo must match the value
   * used when writing, or every later field is misread.
   */
  public void readObject(DataInputStream is,boolean withFailureInfo,String srcVersion) throws IOException
  {
    threadStep=is.readInt();
    dataType=is.readInt();
    infoText=ObjectTransfer.readObjectString(is);
    
    // Versions are compared as plain strings, so this relies on lexicographic order of the version
    // names. Streams older than "V4.0-Y" carry no screenshot flag.
    if(srcVersion.compareTo("V4.0-Y")>=0)
    {
      if(is.readBoolean()==true)
      {
        screenshotImage=new ScreenshotImage();
        screenshotImage.readObject(is);
      }
    }
    
    totalPageBreakDelay=is.readLong();
    totalPageBreakCount=is.readLong();
        
    passedCount=is.readLong();
    failedCount=is.readLong();
    totalTime=is.readLong();
    minTime=is.readLong();
    maxTime=is.readLong();
    totalSize=is.readLong();

    // Streams older than "V3.8-M" carry no data ticks, so the vector stays empty.
    if(srcVersion.compareTo("V3.8-M")>=0)
    {
      int size=is.readInt();
      for(int i=0;i<size;i++)
      {
        PerformanceDataTick pdt=new PerformanceDataTick();
        pdt.readObject(is,srcVersion);
        dataTickVector.addElement(pdt);
      }
    }
    
    if(withFailureInfo)
    {
      int size=is.readInt();
      for(int i=0;i<size;i++)
      {
        PerformanceDataRecordFailureInfo pif=new PerformanceDataRecordFailureInfo();
        pif.readObject(is,srcVersion);
        failureVector.addElement(pif);
      }
      failureUrlHashtable.readObject(is);
    }
    
    totalNetworkEstablishTimeSummary=is.readLong();
    totalNetworkEstablishCount=is.readLong();
    totalRequestTransmitTime=is.readLong();
    totalResponseHeaderWaitTime=is.readLong();
    totalResponseHeaderReceiveTime=is.readLong();
    totalResponseContentReceiveTime=is.readLong();
  }
  
  /** 
   * Corrects the time tick of cluster members data. 
   * The value will be added to all time ticks of this object. This correction doesn't corrects
   * all calculated times, like minTime, maxTime. 
   * 
   * @param correction The correction value. Add 1000ms for example, to add 1 second to each measured time value.
   */
  void correctClusterMemberTime(long correction)
  {
    // Only tick and failure timestamps move. minTime, maxTime and the totals are durations and
    // stay as they are.
    for(int i=0;i<failureVector.size();i++)
      ((PerformanceDataRecordFailureInfo)failureVector.elementAt(i)).correctClusterMemberTime(correction);
      
    int size=dataTickVector.size();
    for(int i=0;i<size;i++)
      ((PerformanceDataTick)dataTickVector.elementAt(i)).correctClusterMemberTime(correction);
  }

  
  /** 
   * Adds all values of the given record to this record. This is called, to add a cluster members
   * data record to a single local record. 
   */
  public void addClusterMemberDataRecord(PerformanceDataRecord rec,String clusterName,String memberName) throws IOException
  {
    // A record with no type never received any data, so there is nothing to merge.
    if(rec.dataType==TYPE_NO_TYPE)
      return; // INFO: Empty data records doesn't contain data type set.
      
    if(dataType==TYPE_NO_TYPE)
    {
      if(rec.dataType!=TYPE_NO_TYPE) // an not empty data record has a data type set.
        dataType=rec.dataType;
    }
      
    if(infoText==null)
    {
      if(rec.infoText!=null)
        infoText=new String(rec.infoText);
    }

    if(screenshotImage==null)
    {
      if(rec.screenshotImage!=null)
        screenshotImage=rec.screenshotImage;
    }

    totalPageBreakDelay+=rec.totalPageBreakDelay;
    totalPageBreakCount+=rec.totalPageBreakCount;
    
    passedCount+=rec.passedCount;
    failedCount+=rec.failedCount;
    
    // Only positive totals are added. minTime and maxTime below treat -1 as "no value yet".
    if(rec.totalTime>0)
      totalTime+=rec.totalTime;

    if(rec.minTime>=0)
    {
      if(minTime==-1)
        minTime=rec.minTime;
      else
      {
        if(rec.minTime<minTime)
          minTime=rec.minTime;
      }
    }
    
    if(rec.maxTime>=0)
    {
      if(maxTime==-1)
        maxTime=rec.maxTime;
      else
      {
        if(rec.maxTime>maxTime)
          maxTime=rec.maxTime;
      }
    }

    if(rec.totalSize>0)
      totalSize+=rec.totalSize;
    
    int size=rec.dataTickVector.size();
    for(int i=0;i<size;i++)
    {
      // Ticks are shared with the source record, not copied. Calling correctClusterMemberTime on
      // the source beforehand changes them here too.
      dataTickVector.addElement(rec.dataTickVector.elementAt(i));
    }
    
    // Each failure is re-keyed into this record's URL table and tagged with the cluster and member
    // names.
    PerformanceDataRecordFailureInfo[] failureArr=rec.getFailureInfo();
    for(int i=0;i<failureArr.length;i++)
    {
      HttpTestURL url=rec.getFailedUrl(failureArr[i]);
      String urlKey=failureUrlHashtable.put(url);
      PerformanceDataRecordFailureInfo pif=new PerformanceDataRecordFailureInfo(failureArr[i],urlKey,clusterName,memberName);
      failureVector.addElement(pif);
    }
    
    if(rec.totalNetworkEstablishTimeSummary>=0)
    {
      if(totalNetworkEstablishTimeSummary==-1)
        totalNetworkEstablishTimeSummary=rec.totalNetworkEstablishTimeSummary;
      else
        totalNetworkEstablishTimeSummary+=rec.totalNetworkEstablishTimeSummary;
    }

    if(rec.totalNetworkEstablishCount>=0)
    {
      if(totalNetworkEstablishCount==-1)
        totalNetworkEstablishCount=rec.totalNetworkEstablishCount;
      else
        totalNetworkEstablishCount+=rec.totalNetworkEstablishCount;
    }

    if(rec.totalRequestTransmitTime>=0)
    {
      if(totalRequestTransmitTime==-1)
        totalRequestTransmitTime=rec.totalRequestTransmitTime;
      else
        totalRequestTransmitTime+=rec.totalRequestTransmitTime;
    }

    if(rec.totalResponseHeaderWaitTime>=0)
    {
      if(totalResponseHeaderWaitTime==-1)
        totalResponseHeaderWaitTime=rec.totalResponseHeaderWaitTime;
      else
        totalResponseHeaderWaitTime+=rec.totalResponseHeaderWaitTime;
    }

    // Unlike the other totals, a source total of exactly 0 is skipped here and in the next block.
    // Such a total leaves a -1 in this record unchanged.
    if(rec.totalResponseHeaderReceiveTime>0)
    {
      if(totalResponseHeaderReceiveTime==-1)
        totalResponseHeaderReceiveTime=rec.totalResponseHeaderReceiveTime;
      else
        totalResponseHeaderReceiveTime+=rec.totalResponseHeaderReceiveTime;
    }

    if(rec.totalResponseContentReceiveTime>0)
    {
      if(totalResponseContentReceiveTime==-1)
        totalResponseContentReceiveTime=rec.totalResponseContentReceiveTime;
      else
        totalResponseContentReceiveTime+=rec.totalResponseContentReceiveTime;
    }
  }  
}
