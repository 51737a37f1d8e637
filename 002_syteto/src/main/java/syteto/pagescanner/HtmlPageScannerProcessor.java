package syteto.pagescanner;

import syteto.keymanager.common.Key;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.ProxySnifferSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.SAXException;

//****************************************************************************
/**
 * Class manages those resources, which are involved in completing a HttpPageScanner.
 * It contains all classes to provide the following functionality:
 * <ul>
 * <li>- storage to processed (loaded) pages and non yet processed pages</li>
 * <li>- processing of single pages</li>
 * </ul>
 * Additionally it performs checks on maxPages, maxUrlCalls, maxBytes, maxTime.
 */
public class HtmlPageScannerProcessor
{
  /**
   * Consulted only for the HTTPS check in processNext().
   */
  private Key key = ProxySnifferSettings.key;
  
  /**
   * Negative values are errors or not started, 0 is normal completion, 1 is scanning, and 10 and
   * above are terminations. scanTerminated() accepts every value except STATUS_NOT_STARTED and
   * STATUS_SCANNING.
   */
  public final static int STATUS_SSL_PROTOCOL_NOT_SUPPORTED = -3;
  public final static int STATUS_INTERNAL_ERROR = -2;
  public final static int STATUS_NOT_STARTED = -1;
  public final static int STATUS_NORMAL_TERMINATED = 0;
  public final static int STATUS_SCANNING = 1;
  public final static int STATUS_SCAN_TERMINATED_BY_ACTION = 10;
  public final static int STATUS_SCAN_TERMINATED_MAX_WEBPAGES = 11;
  public final static int STATUS_SCAN_TERMINATED_MAX_URLCALLS = 12;
  public final static int STATUS_SCAN_TERMINATED_MAX_BYTES = 13;
  public final static int STATUS_SCAN_TERMINATED_MAX_TIME = 20; 
  
  /**
   * Volatile because the status is read through getProcessorStatus() while processNext() updates
   * it.
   */
  private volatile int processorStatus = STATUS_NOT_STARTED;
  private boolean scanAbortedByAction = false;

  // HtmlPageScanner settings
  //*************************
  private HtmlPageScannerResources pageScannerResources = null;

  // structures handling the pages to be processed or being already processed 
  //*******************************************************************
  private Integer strucLock = new Integer(1);
  /**
   * Once set, this flag is never cleared in this class. From then on, web pages go to the shadow
   * map and no new hyperlinks are queued. It is not serialized.
   */
  private volatile boolean flagMaxPagesExceeded = false;
  /**
   * FIFO scan queue with its head at index 0. The head stays in the queue while it is scanned, so
   * add() finds it there and increments its reference count instead of queueing it again.
   */
  private Vector pageSannerProcessVector = new Vector();
  private HtmlPageScannerProcessedMap pageScannerProcessedMap = null;
  private volatile HtmlPageScannerElement lastScannedElement = null;
  
  //stats
  private volatile int scannedWebPages = 0;
  private volatile int followedRedirections = 0;
  private volatile int nonFollowedRedirections = 0;
  private volatile int executedUrlCalls = 0;
  private volatile long totalScannedBytes = 0;
  private volatile long scanStartTime = -1;
  private volatile long scanEndTime = -1;
  private volatile String lastScannedHtmlTitle = ""; 

  // ======================================================================= //
  // public methods                                                          //
  // ======================================================================= //
          
  //***************************************************************************
  /**
   * Default constructor, without parameter.
   */
  public HtmlPageScannerProcessor()
  {    
  }
  
  //***************************************************************************
  /**
   * Constructor with important key parameters.
   */
  public HtmlPageScannerProcessor(HtmlPageScannerResources pageScannerResources)
  {
    this.pageScannerResources = pageScannerResources;
    // The map takes its flag from the resources because add() compares queue URLs using the
    // resources flag. setUrlEqualWithoutCGI() keeps both in step.
    this.pageScannerProcessedMap = new HtmlPageScannerProcessedMap(
      pageScannerResources.getUrlEqualWithoutCGI()); 
  }
  
  //***************************************************************************
  /**
   * Method is called from outside to specify scan condition, whether url with
   * same host / port / but different cgi parameters should be treated as equal.
   * @param urlEqualWithoutCGI   true, if no difference of cgi parameters
   */
  public void setUrlEqualWithoutCGI(boolean urlEqualWithoutCGI)
  {
    pageScannerProcessedMap.setUrlEqualWithoutCGI(urlEqualWithoutCGI);
    pageScannerResources.setUrlEqualWithoutCGI(urlEqualWithoutCGI);
  }
  
  //***************************************************************************
  /**
   * Method adds new, non yet processed item to scan queue. If this element 
   * had already been scanned before (is located in scanned list) or is already
   * waiting in the scan queue, the reference counter of this element is
   * increased. Otherwise it is added to the scan queue.
   * @param   nonProcessedscannerElement         scanner element containing relevant URL, that should be added to queue
   */
  public void add(HtmlPageScannerHyperlinkElement nonProcessedscannerElement)
  {
    // The check of the processed map, the queue search and the insert run under one lock, so a URL
    // cannot enter the queue twice between check and insert.
    synchronized (strucLock)
    {
      // we have to double check, that element does not already exist
      if (pageScannerProcessedMap.exists(nonProcessedscannerElement.getAbsoluteUrl()))
      {
        pageScannerProcessedMap.incReferenceCount(nonProcessedscannerElement.getAbsoluteUrl());
        return;
      }
      
      // Linear search, so each add() costs time proportional to the queue length.
      for (int i = 0; i < pageSannerProcessVector.size(); i++)
      {
        HtmlPageScannerElement pageScannerElement = 
          (HtmlPageScannerElement)pageSannerProcessVector.elementAt(i);
        
        String tmpPageScannerAbsUrl = pageScannerElement.getAbsoluteUrl();
        String tmpNonProcessedscannerAbsUrl = nonProcessedscannerElement.getAbsoluteUrl();
        
        if (pageScannerResources.getUrlEqualWithoutCGI())
        {
          tmpPageScannerAbsUrl = HtmlPageScannerProcessedMap.removeCGI(tmpPageScannerAbsUrl);
          tmpNonProcessedscannerAbsUrl = HtmlPageScannerProcessedMap.removeCGI(tmpNonProcessedscannerAbsUrl);
        }
        
        // Exact, case-sensitive string equality after optional removal of the CGI part.
        if (tmpPageScannerAbsUrl.compareTo(tmpNonProcessedscannerAbsUrl) == 0)
        {
          pageScannerElement.incReferenceCount();
          return;      
        }
      }
      
      // scanner element had not been added to process vector, so we have to add new one
      HtmlPageScannerElement pageScannerElement = new HtmlPageScannerElement(pageScannerResources, nonProcessedscannerElement);
      pageSannerProcessVector.addElement(pageScannerElement);
    }
  }     
                                  
  //***************************************************************************
  /**
   * Method processes the next waiting element of processVector, returning true
   * until no more elements to process are contained.
   * @return boolean  returns true, until no more items to be scanned are found
   */
  public boolean processNext() throws IOException, SAXException
  {
    processorStatus = STATUS_SCANNING;
    HtmlPageScannerElement pageScannerElement = null;
    
    // preconditions    
    synchronized (strucLock)
    {
      if (pageSannerProcessVector.size() == 0)
        return false;
      // Peek only. The element is removed after the scan, under the lock below.
      pageScannerElement = (HtmlPageScannerElement)pageSannerProcessVector.elementAt(0);
    }
    
    // check for https
    if (key.isSslEnabled() == false)
      if (pageScannerElement.getAbsoluteUrl().toLowerCase().startsWith("https://"))
      {
        // Every queued element is dropped, so no further URL is scanned once an HTTPS URL reaches
        // the head of the queue.
        processorStatus = STATUS_SSL_PROTOCOL_NOT_SUPPORTED;

        // remaining entries of vector are discarded
        synchronized (strucLock)
        {
          // The queue is replaced instead of cleared, under the lock that add() and
          // getOutstandingQueueSize() also use.
          pageSannerProcessVector = new Vector();
          scanEndTime = System.currentTimeMillis();
        }     
        return false;
      }
      
    // if scanner is started, the global scanner start time is set
    if (scanStartTime == -1)
      scanStartTime  = System.currentTimeMillis(); 
        
    // scanner processing
    pageScannerElement.scan(this);
    // Counted for every scanned element, including those that later go only to the shadow map.
    executedUrlCalls++;    
    totalScannedBytes += pageScannerElement.getContentSize();
          
    synchronized (strucLock)
    {
      // if max. number of webpages has been exceeded, web pages (type 1) are
      // only put to the shadow map
      if ((flagMaxPagesExceeded) && (pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_HTML_PAGE))
      {
        // Still counted in executedUrlCalls and totalScannedBytes, but not in scannedWebPages.
        // lastScannedElement is cleared.
        pageScannerProcessedMap.addShadow(pageScannerElement);
        pageSannerProcessVector.removeElementAt(0);        
        lastScannedElement = null;
      }
      else
      {      
        // add() throws a RuntimeException if the normalized URL is already in the map.
        pageScannerProcessedMap.add(pageScannerElement);
        pageSannerProcessVector.removeElementAt(0);

        // web pages (type 1) and redirections (type 2) not referenced in a
        // web page are counted as scanned web pages
        if ((pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_HTML_PAGE) ||
            ((pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_HTTP_REDIRECTION) &&
              (pageScannerElement.isReferencedInWebPage() == false)))
        {
          // A redirection referenced from a web page does not count, so scannedWebPages can be
          // lower than the number of stored type 1 and 2 elements.
          scannedWebPages++;
          
          String htmlTitle = pageScannerElement.getHtmlTitle();
          if (htmlTitle != null)
            lastScannedHtmlTitle = htmlTitle;          
        }
        
        // set current element as lastScanned element (elements of type 3 are skipped)
        if (pageScannerElement.getElementType() != HtmlPageScannerElement.TYPE_EXTERNAL_LINK)
          lastScannedElement = pageScannerElement;
      }
    }
    
    // check for terminate scanning
    // {1} scanner stopped by action
    // {2} max. number of webpages exceeded
    // {3} max. number of urlCalls exceeded
    // {4} max. number of scannedBytes exceeded
    // {5} max. scanning time exceeded
    boolean abortScanning = false;
    
    // {1}
    if (scanAbortedByAction)
    {
      // No early return. The checks below may overwrite the status, so the last matching check
      // wins: max time, then max bytes, then max URL calls, then action.
      abortScanning = true;
      processorStatus = STATUS_SCAN_TERMINATED_BY_ACTION;      
    }
    
    // {2}
    if ((pageScannerResources.getMaxWebPages() != -1) &&
        (scannedWebPages >= pageScannerResources.getMaxWebPages()) &&
        (!flagMaxPagesExceeded))
    {
      // set flag, that max webpages have been reached - then no further
      // hyperlinks of scanned elements are added
      flagMaxPagesExceeded = true;

      // the hyperlinks of the current element are still added to the queue
      HtmlPageScannerHyperlinkElement[] notProcessedHyperlinkElements = 
        pageScannerElement.getConsideredHyperlinkElements();
      // The page that reached the limit still has its hyperlinks queued, because the block after
      // the abort check is skipped once the flag is set. Those elements are later scanned, and web
      // pages among them go only to the shadow map.
      for (int i = 0; i < notProcessedHyperlinkElements.length; i++)
        add(notProcessedHyperlinkElements[i]);
    }
    
    // {3}
    if ((pageScannerResources.getMaxUrlCalls() != -1) && 
        (executedUrlCalls > pageScannerResources.getMaxUrlCalls()))
    {
      // Strict '>' lets the count pass the limit: with a maximum of 10, the scan stops after the
      // 11th call. The page limit above uses '>='.
      abortScanning = true;
      processorStatus = STATUS_SCAN_TERMINATED_MAX_URLCALLS;
    }      
    
    // {4}
    if ((pageScannerResources.getMaxBytes() != -1) &&
        (totalScannedBytes > pageScannerResources.getMaxBytes()))
    {
      // Checked after the current element's size is added, so the total can exceed the limit by up
      // to one element.
      abortScanning = true;
      processorStatus = STATUS_SCAN_TERMINATED_MAX_BYTES;
    }
    
    // {5}
    if ((pageScannerResources.getMaxScanTime() != -1) &&
        ((int)((System.currentTimeMillis() - scanStartTime) / 1000) > pageScannerResources.getMaxScanTime()))
    {
      // Elapsed time is truncated to whole seconds: with a maximum of 60, the scan stops at the
      // first check at or after 61000 ms. Checks happen only between elements.
      abortScanning = true;
      processorStatus = STATUS_SCAN_TERMINATED_MAX_TIME;
    }
            
    if (abortScanning)
    {
      // on termination we discard the remaining part of scanning queue
      synchronized (strucLock)
      {
        // The remaining queue is discarded and the end time recorded, under the same lock as the
        // queue updates.
        pageSannerProcessVector = new Vector();
        scanEndTime = System.currentTimeMillis();
      }     

      return false;
    }
    
    // add all found hyperlink elements to the scan queue - but only if no number of max.
    // WebPages has been processed
    if (!flagMaxPagesExceeded)
    {
      // New hyperlinks are queued only while the web page limit has not been reached.
      HtmlPageScannerHyperlinkElement[] notProcessedHyperlinkElements = 
        pageScannerElement.getConsideredHyperlinkElements();
      
      for (int i = 0; i < notProcessedHyperlinkElements.length; i++)
        add(notProcessedHyperlinkElements[i]);
    }
    
    // return value (whether there's further scanning to do)
    boolean scanningToDo;
    synchronized (strucLock)
    {
      // An empty queue ends the scan. The status is normal completion, or the page limit if the
      // flag was set while the queue drained.
      scanningToDo = (pageSannerProcessVector.size() != 0);
      
      if (!scanningToDo)
      {
        if (!flagMaxPagesExceeded)
          processorStatus = STATUS_NORMAL_TERMINATED;
        else
          processorStatus = STATUS_SCAN_TERMINATED_MAX_WEBPAGES;
        
        scanEndTime = System.currentTimeMillis();
      }
    }
    return scanningToDo;
  }      
  
  //***************************************************************************
  /**
   * returns processorStatus, which is internally set automatically when reaching
   * end condition.
   */
  public int getProcessorStatus()
  {
    return processorStatus;
  }
  
  //***************************************************************************
  /**
   * Function checks whether the previously called processNext fct has been
   * successfully executed at the end or has been abnormally terminated.
   * @return boolean      true, if scan has terminated (normally or abnormally)
   */
  public boolean scanTerminated()
  {
    return  (processorStatus == STATUS_SSL_PROTOCOL_NOT_SUPPORTED)  ||
            (processorStatus == STATUS_INTERNAL_ERROR)  ||
            (processorStatus == STATUS_NORMAL_TERMINATED) ||
            (processorStatus == STATUS_SCAN_TERMINATED_BY_ACTION) ||
            (processorStatus == STATUS_SCAN_TERMINATED_MAX_WEBPAGES) ||
            (processorStatus == STATUS_SCAN_TERMINATED_MAX_URLCALLS) ||
            (processorStatus == STATUS_SCAN_TERMINATED_MAX_BYTES) ||
            (processorStatus == STATUS_SCAN_TERMINATED_MAX_TIME);
  }
  
  //***************************************************************************
  /**
   * Returns a description of processor status (as String). 
   * @param processorStatus   current processor status 
   * @return                  String representation 
   */
  public static String processorStatusToString(int processorStatus)
  {
    switch (processorStatus)
    {
      case STATUS_SSL_PROTOCOL_NOT_SUPPORTED: return "Free Edition: HTTPS/SSL protocol not supported";
      case STATUS_INTERNAL_ERROR: return "internal error";
      case STATUS_NOT_STARTED: return "not started";
      case STATUS_NORMAL_TERMINATED: return "normal completed";
      case STATUS_SCANNING: return "scanning ...";
      case STATUS_SCAN_TERMINATED_BY_ACTION: return "terminated by action";
      case STATUS_SCAN_TERMINATED_MAX_WEBPAGES: return "completed - max number of web pages exceeded";
      case STATUS_SCAN_TERMINATED_MAX_URLCALLS: return "completed - max number of url calls exceeded";
      case STATUS_SCAN_TERMINATED_MAX_BYTES: return "completed - max number of bytes exceeded";
      case STATUS_SCAN_TERMINATED_MAX_TIME: return "completed - max scan time exceeded";
      default: return "???";
    }
  }
  
  //***************************************************************************
  /**
   * Method aborts current scannerProcess (if any). The processed elements
   * are not deleted; the scan terminates on the next call of 'processNext'.
   */
  public void triggerTerminateScan()
  {
    this.scanAbortedByAction = true;
    // In other states, processNext() reads the flag after the element it is scanning and sets the
    // status there.
    if (processorStatus == STATUS_INTERNAL_ERROR)   // only after an internal error the status is changed here
      processorStatus = STATUS_SCAN_TERMINATED_BY_ACTION;
  }
  
  //***************************************************************************
  /**
   * Method returns the number of elements waiting for processing.
   * @return          number of items in process queue
   */
  public int getOutstandingQueueSize()
  {
    synchronized (strucLock)
    {
      return pageSannerProcessVector.size();
    }
  }
  
  //***************************************************************************
  /**
   * Method returns the number of already scanned web pages, including
   * redirections not referenced in a web page.
   * @return int      returns number of scanned web pages
   */
  public int getScannedWebPagesCounter()
  {
    return scannedWebPages;
  }
  
  //***************************************************************************
  /**
   * Method increments the counter of followed redirections.
   */
  protected void incFollowedRedirectionCounter()
  {
    this.followedRedirections++;
  }
  
  //***************************************************************************
  /**
   * Method returns the current number of followed redirections.
   * @return int         returns number of followed redirections by scanner
   */
  public int getFollowedRedirectionCounter()
  {
    return followedRedirections;
  }
  
  //***************************************************************************
  /**
   * Method increments the counter of non-followed redirections.
   */
  protected void incNonFollowedRedirectionCounter()
  {
    this.nonFollowedRedirections++;
  }
  
  //***************************************************************************
  /**
   * Method returns the number of non-followed redirections.
   * @return int         returns number of non-followed redirections by scanner
   */
  public int getNonFollowedRedirectionCounter()
  {
    return nonFollowedRedirections;
  }
    
  //***************************************************************************
  /**
   * Method reads actual value of counter, which is increased for every executed
   * URL call (incl. duplicates of same url).
   * @return         number of UrlExecutions
   */
  public int getExecutedUrlCounter()
  {
    return executedUrlCalls;  
  }
  
  //***************************************************************************
  /**
   * Method reads the sum of content sizes of all scanned elements.
   * @return        number of scanned Bytes
   */
  public long getTotalScannedBytes()
  {
    return totalScannedBytes;
  }
  
  //***************************************************************************
  /**
   * Returns elapsed time (in secs) of scanning. While the scan is running,
   * the time up to now is returned, otherwise the time up to scan end.
   * @return        elapsed scanning time (in secs)
   */
  public int getElapsedScanTime()
  {
    // -1 means the scan has not started.
    if (scanStartTime == -1)
      return 0;
    
    if (scanEndTime == -1)
      return (int)((System.currentTimeMillis() - scanStartTime) / 1000);
    else
      return (int)((scanEndTime - scanStartTime) / 1000);   
  }
  
  //***************************************************************************
  /**
   * Returns scanStartTime as long. If scan has not been started, -1 is returned.
   * @return long         scan start time or -1 if not yet started
   */
  public long getScanStartTime()
  {
    return scanStartTime;
  }
  
  //***************************************************************************
  /**
   * Returns last scanned element, or null if none.
   */
  public HtmlPageScannerElement getLastScannedElement()
  {
    return lastScannedElement;
  }

  //***************************************************************************
  /**
   * Returns HTML title of last scanned web page, or an empty string if none.
   */
  public String getLastScannedHtmlTitle()
  {
    synchronized (strucLock)
    {
      return lastScannedHtmlTitle;
    }
  }
  
  //***************************************************************************
  /**
   * Returns map with already processed elements.
   * @return HtmlPageScannerProcessedMap
   */
  public HtmlPageScannerProcessedMap getHtmlPageScannerProcessedMap()
  {
    synchronized (strucLock)
    {
      return pageScannerProcessedMap;
    }
  }
  
  //***************************************************************************
  //- Interface for Object Serialization
  //***************************************************************************
  
  //***************************************************************************
  /**
   * Method writes the contents of object to a stream. Calling the read-Method
   * with an inputstream on this data restores the object.
   * @param dos  stream to which object is written
   */
  public void writeObject(DataOutputStream dos)
    throws IOException
  {
    // The field order must match readObject() exactly.
    ObjectTransfer.writeObjectString(dos, "V4.1-C");
    
    dos.writeInt(processorStatus);
    dos.writeBoolean(scanAbortedByAction);
    dos.writeInt(scannedWebPages);
    dos.writeInt(followedRedirections);
    dos.writeInt(nonFollowedRedirections);
    dos.writeInt(executedUrlCalls);
    dos.writeLong(totalScannedBytes);
    dos.writeLong(scanStartTime);
    dos.writeLong(scanEndTime);

    // A presence flag precedes the optional last element, so the reader knows whether to read one.
    dos.writeBoolean(lastScannedElement != null);
    if (lastScannedElement != null)
      lastScannedElement.writeObject(dos);
    
    // The map is written last, so a partial load can stop reading before the last element and the
    // map.
    pageScannerProcessedMap.writeObject(dos);
  }
  
  //***************************************************************************
  /**
   * Method reads the contents of object from a stream, which was written
   * by a previous write operation. 
   * @param dis  stream from which object is read
   * @param pageScannerResources - specifications are necessary for processing
   * @param partialLoad - if true, only the statistics are read, not the
   *                      last scanned element and the processed map
   */
  public void readObject(
    DataInputStream dis,
    HtmlPageScannerResources pageScannerResources,
    boolean partialLoad)
    throws IOException
  {
    // version string
    ObjectTransfer.readObjectString(dis);

    // Only the status, statistics, last element and processed map are restored. The queue, the
    // page limit flag and the last HTML title keep their current values.
    processorStatus = dis.readInt();
    scanAbortedByAction = dis.readBoolean();
    // Resources come from the parameter; they are not stored in the stream.
    this.pageScannerResources = pageScannerResources;
    scannedWebPages = dis.readInt();

    followedRedirections = dis.readInt();
    nonFollowedRedirections = dis.readInt();

    executedUrlCalls = dis.readInt();
    totalScannedBytes = dis.readLong();
    scanStartTime = dis.readLong();

    scanEndTime = dis.readLong();
    
    // With partialLoad, the stream is left positioned after the statistics, and the existing last
    // element and map stay unchanged.
    if (!partialLoad)
    {
      if (dis.readBoolean())
      {
        lastScannedElement = new HtmlPageScannerElement();
        lastScannedElement.readObject(dis, pageScannerResources);
      }
      
      // Created with the default constructor. readObject() then sets its CGI flag from the stream.
      pageScannerProcessedMap = new HtmlPageScannerProcessedMap();
      pageScannerProcessedMap.readObject(dis, pageScannerResources);          
    }
  }    
}
