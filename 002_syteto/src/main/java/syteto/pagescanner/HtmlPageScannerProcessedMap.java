package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

//*****************************************************************************************
/**
 * Contains all already processed elements. If URL comparison without CGI
 * parameters is activated, elements with different CGI parameter configuration 
 * are not put into the map.
 */
public class HtmlPageScannerProcessedMap extends HashMap<String, HtmlPageScannerElement>
{        
  /**
   * Keys are normalized with this flag when stored and when looked up. Changing it after entries
   * exist leaves the old keys in the other form, so lookups for them no longer match.
   */
  private boolean urlEqualWithoutCGI = false;;
  
  /**
   * Shadow map contains URLs of web pages that had not been processed, because
   * the max. number of scanned webpages has been reached. URLs stored there
   * are treated as already existing.
   */
  private HashMap shadowMap = new HashMap();;

  
  //***************************************************************************
  /**
   * Standard constructor.
   */
  public HtmlPageScannerProcessedMap()
  {
  }
  
  //***************************************************************************
  /**
   * Constructor, which sets method of URL comparison of items in map.
   * @param urlEqualWithoutCGI  true, if CGI parameters are ignored when comparing URLs
   */
  public HtmlPageScannerProcessedMap(boolean urlEqualWithoutCGI)
  {
    this.urlEqualWithoutCGI = urlEqualWithoutCGI;
  }
  
  //***************************************************************************
  /**
   * Method specifies, how items are compared for identity.<br>
   * <br>
   * If 'urlEqualWithoutCGI' is set to false, page with same url but different
   * cgi-parameters are put to map and scanned. If this option is turned on,
   * only the URL is compared but not the CGI-parameters, and these elements
   * are not put to process map again.
   * @param urlEqualWithoutCGI equality check is done without/with CGI  
   */
  public void setUrlEqualWithoutCGI(boolean urlEqualWithoutCGI)
  {
    this.urlEqualWithoutCGI = urlEqualWithoutCGI;
  }
  
  //***************************************************************************
  /**
   * Method, which returns true, if item was already processed (scanned). 
   * @param absoluteUrl  absolute url of web page, which should be included
   *                     into condition evaluation
   * @return boolean     true if absoluteurl had been processed
   */
  public boolean exists(String absoluteUrl)
  {
    if (urlEqualWithoutCGI)
      absoluteUrl = removeCGI(absoluteUrl);
    
    // URLs recorded only in the shadow map count as existing, although they are not among this
    // map's keys, values or size.
    if (shadowMap.get(absoluteUrl) != null)
      return true;        
    return super.get(absoluteUrl) != null;    
  }
  
  //***************************************************************************
  /**
   * Method, which increments the reference counter of a page, for which the 
   * current URL has been matched.
   * @param absoluteUrl absoluteUrl of page where we want to increase ref counter
   */
  public void incReferenceCount(String absoluteUrl)
  {
    // Precondition: the normalized URL is stored in this map. An absent key yields null here, and
    // the call throws a NullPointerException.
    if (urlEqualWithoutCGI)
      absoluteUrl = removeCGI(absoluteUrl);
    
    super.get(absoluteUrl).incReferenceCount();
  }
  
  //***************************************************************************
  /**
   * Add newly processed element to map. If element key does already exists 
   * in map, an exception is thrown.
   * @param pageScannerElement new pageScannerElement which should be added
   */
  public void add(HtmlPageScannerElement pageScannerElement)
  {
    String absoluteUrl = pageScannerElement.getAbsoluteUrl();
    
    if (urlEqualWithoutCGI)
      absoluteUrl = removeCGI(absoluteUrl);
    
    // put() has already replaced the old element when the exception is thrown, so on a duplicate
    // the map keeps the new element.
    if (super.put(absoluteUrl, pageScannerElement) != null)
    {
      throw new RuntimeException(
        "*** internal error - same URL already exists in hash map "
        + "(urlEqualWithoutCGI = "
        + urlEqualWithoutCGI
        + "): "
        + absoluteUrl
        + " ***");
    }
  }
  
  //***************************************************************************
  /**
   * Add a new pageScannerElement to shadow map, so that its URL is treated
   * as existing.
   * @param pageScannerElement new element which should be added
   */
  public void addShadow(HtmlPageScannerElement pageScannerElement)
  {
    String absoluteUrl = pageScannerElement.getAbsoluteUrl();

    if (urlEqualWithoutCGI)
      absoluteUrl = removeCGI(absoluteUrl);
    
    // Unlike add(), a duplicate URL silently replaces the earlier shadow entry.
    shadowMap.put(absoluteUrl, pageScannerElement);
  }
    
  //***************************************************************************
  /**
   * Returns all elements in map.
   * @return HtmlPageScannerElement[] - all HtmlPageScannerElement contained in current map
   */
  public HtmlPageScannerElement[] getPageScannerElements()
  {
    // The order follows HashMap iteration and is unspecified; callers use the static sort methods
    // for a defined order.
    Object[] elements = values().toArray();
    HtmlPageScannerElement[] pageScannerElements =
      new HtmlPageScannerElement[elements.length];
    
    for (int i = 0; i < elements.length; i++)
      pageScannerElements[i] = (HtmlPageScannerElement)elements[i];

    return pageScannerElements;
  }
  
  //***************************************************************************
  /**
   * Returns an array with all elements in map, which are from specified
   * elementType, optionally without elements with duplicated content.<br>
   * <br>
   * @param elementType   elementtype that should be accepted by the filter
   * @param considerDoubletComp if true, duplicate content items are not copied into array
   * @return       HtmlPageScannerElement[] - array containing all elements for accepted type
   */
  public HtmlPageScannerElement[] getPageScannerElements(
                          int elementType,
                          boolean considerDoubletComp)
  {
    Vector vector = new Vector();
    
    Iterator iterator = this.values().iterator();
    while (iterator.hasNext())
    {
      HtmlPageScannerElement pageScannerElement =
        (HtmlPageScannerElement)iterator.next();
      // When considerDoubletComp is true, elements marked as duplicated content are left out;
      // otherwise every element of the type is taken.
      if (pageScannerElement.getElementType() == elementType)
        if ((!considerDoubletComp) || (!pageScannerElement.isDuplicatedContent()))
          vector.addElement(pageScannerElement); 
    }
    
    // array with filtered elements
    HtmlPageScannerElement[] pageScannerElements =
      new HtmlPageScannerElement[vector.size()];
    
    for (int i = 0; i < vector.size(); i++)
      pageScannerElements[i] = (HtmlPageScannerElement)vector.elementAt(i);
    
    return pageScannerElements;
  }
  
  //***************************************************************************
  /**
   * Returns all redirections (element type 2), which are not referenced in a web page.
   * @return all non-referenced redirections
   */
  public HtmlPageScannerElement[] getNonReferencedRedirections()
  {
    Vector vector = new Vector();
    
    Iterator iterator = this.values().iterator();
    while (iterator.hasNext())
    {
      HtmlPageScannerElement pageScannerElement =
        (HtmlPageScannerElement)iterator.next();
      // Only type 2 elements are considered, and only those that no web page refers to.
      if ((pageScannerElement.getElementType() == HtmlPageScannerElement.TYPE_HTTP_REDIRECTION) &&
          (!pageScannerElement.isReferencedInWebPage()))
        vector.addElement(pageScannerElement); 
    }
    
    // array with filtered elements
    HtmlPageScannerElement[] pageScannerElements =
      new HtmlPageScannerElement[vector.size()];
    
    for (int i = 0; i < vector.size(); i++)
      pageScannerElements[i] = (HtmlPageScannerElement)vector.elementAt(i);
    
    return pageScannerElements;
  }

  //***************************************************************************
  /**
   * Returns an array with all duplicated content located in map (they are
   * filtered by elementtype).
   * @param elementType  key type of returned elements
   * @return            array with duplicated content 
   */
  public HtmlPageScannerElement[] getPageScannerDoubletElements(int elementType)
  {
    Vector vector = new Vector();
    
    Iterator iterator = this.values().iterator();
    while (iterator.hasNext())
    {
      HtmlPageScannerElement pageScannerElement =
        (HtmlPageScannerElement)iterator.next();
      if (pageScannerElement.getElementType() == elementType)
        if (pageScannerElement.isDuplicatedContent())
          vector.addElement(pageScannerElement); 
    }
    
    // array with filtered elements
    HtmlPageScannerElement[] pageScannerElements =
      new HtmlPageScannerElement[vector.size()];
    
    for (int i = 0; i < vector.size(); i++)
      pageScannerElements[i] = (HtmlPageScannerElement)vector.elementAt(i);
    
    return pageScannerElements;
  }

  //***************************************************************************
  /**
   * Returns element with specified url.
   * @param absoluteUrl          url of element, to be found
   * @return HtmlPageScannerElement returns HtmlPageScannerElement with specified url or null
   */
  public HtmlPageScannerElement getPageScannerElement(String absoluteUrl)
  {
    if (urlEqualWithoutCGI)
      absoluteUrl = removeCGI(absoluteUrl);
    
    Object o = super.get(absoluteUrl);
    if (o == null)
      return null;
    
    return (HtmlPageScannerElement)o;
  }
  
  //***************************************************************************
  /**
   * Removes element with specified url.
   * @param absoluteUrl  absolute url of web page to be removed
   */
  public void removePageScannerElement(String absoluteUrl)
  {
    if (urlEqualWithoutCGI)
      absoluteUrl = removeCGI(absoluteUrl);
    
    super.remove(absoluteUrl);
  }
 
  //***************************************************************************
  /**
   * Returns the number of all failed page scanner elements. The method does
   * not compensate for elements with duplicated content, so the result could
   * be higher than expected. 
   * @return         number of failed page scanners
   */
  public int getFailedPageScannerElementsCounter()
  {
    int counter = 0;
    for (Iterator iterator = this.values().iterator(); iterator.hasNext(); )
    {
      HtmlPageScannerElement pageScannerElement = (HtmlPageScannerElement)iterator.next(); 
      int httpStatus = pageScannerElement.getHttpStatus();
      
      // Only status 100 to 399 counts as success. Any other value, including 0 or a negative code,
      // counts as failed: 404 and 0 are counted, 302 is not.
      if ((httpStatus >= 100) && (httpStatus < 400))
        continue;
      else
        counter++;
    } 
        
    return counter;
  }
  
  //***************************************************************************
  /**
   * Returns an array with all Page Scanner elements that failed, which could
   * be filtered for elements with duplicate content.
   * @param considerDoubletComp if true, duplicate content items are not copied into array
   * @return                   HtmlPageScannerElement[]
   */
  public HtmlPageScannerElement[] getFailedPageScannerElements(
                                            boolean considerDoubletComp)
  {
    Vector vector = new Vector();
    
    Iterator iterator = this.values().iterator();
    while (iterator.hasNext())
    {
      HtmlPageScannerElement pageScannerElement =
        (HtmlPageScannerElement)iterator.next();
      
      // Duplicates are skipped before the status is checked. Either order gives the same result.
      if (considerDoubletComp)
        if (pageScannerElement.isDuplicatedContent())
          continue;
      
      int httpStatus = pageScannerElement.getHttpStatus();
      if ((httpStatus >= 100) && (httpStatus < 400))
          continue;
        
      vector.addElement(pageScannerElement);
    }
    
    // array with filtered elements
    HtmlPageScannerElement[] pageScannerElements =
      new HtmlPageScannerElement[vector.size()];
    for (int i = 0; i < vector.size(); i++)
      pageScannerElements[i] = (HtmlPageScannerElement)vector.elementAt(i);
    
    return pageScannerElements;
  }
  
  //***************************************************************************
  /**
   * Returns array containing merged elements.
   * @param elements1   first array with pageScannerElements
   * @param elements2   second array with pageScannerElements 
   * @return           merged array
   */
  public static HtmlPageScannerElement[] mergeElements(
                            HtmlPageScannerElement[] elements1, 
                            HtmlPageScannerElement[] elements2)
  {
    // Both arrays must be non-null. With lengths 3 and 2 the result has 5 slots, and elements2
    // fills indices 3 and 4.
    HtmlPageScannerElement[] elements = 
      new HtmlPageScannerElement[elements1.length + elements2.length];
    
    for (int i = 0; i < elements1.length; i++)
      elements[i] = elements1[i];
    
    for (int i = 0; i < elements2.length; i++)
      elements[i + elements1.length] = elements2[i];
    
    return elements;
  }
  
  //***************************************************************************
  /**
   * Sort array by hostname, protocol, port and then by filename.
   * @param elements   elements to be sorted
   */
  public static void sortByHostProtocolPortFile(HtmlPageScannerElement[] elements)
  {
    java.util.Arrays.sort(
      elements, 
      new java.util.Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          HtmlPageScannerElement e1 = (HtmlPageScannerElement)o1;
          HtmlPageScannerElement e2 = (HtmlPageScannerElement)o2;
          
          // Host and protocol compare case-sensitively, while the file compares
          // case-insensitively. Arrays.sort on objects is stable, so elements equal on all four
          // keys keep their order.
          int result = e1.getHost().compareTo(e2.getHost());
          if (result != 0)
            return result;
          
          result = e1.getProtocol().compareTo(e2.getProtocol());
          if (result != 0)
            return result;
          
          // Comparing with < and > instead of subtracting cannot overflow.
          if (e1.getPort() < e2.getPort())
            return -1;
          else if (e1.getPort() > e2.getPort())
            return 1;
          
          return e1.getFile().compareToIgnoreCase(e2.getFile());
        }
      }
    );
  }
  
  //***************************************************************************
  /**
   * Sort array by request start time.
   * @param elements   elements to be sorted
   */
  public static void sortByRequestStartTime(HtmlPageScannerElement[] elements)
  {
    java.util.Arrays.sort(
      elements, 
      new java.util.Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          HtmlPageScannerElement e1 = (HtmlPageScannerElement)o1;
          HtmlPageScannerElement e2 = (HtmlPageScannerElement)o2;
          
          // Explicit comparison of the long start times, because their difference cannot be
          // returned as an int.
          if (e1.getRequestStartTime() < e2.getRequestStartTime())
            return -1;
          else if (e1.getRequestStartTime() > e2.getRequestStartTime())
            return 1;
          return 0;
        }
      }
    );
  }
   
  //***************************************************************************
  /**
   * Sort array by elementId (increasing order).
   * @param elements   elements to be sorted
   */
  public static void sortByElementId(HtmlPageScannerElement[] elements)
  {    
    java.util.Arrays.sort(
      elements, 
      new java.util.Comparator()
      {
        public int compare(Object o1, Object o2)
        {
          if (((HtmlPageScannerElement)o1).getElementId() < ((HtmlPageScannerElement)o2).getElementId())
            return -1;
          else if (((HtmlPageScannerElement)o1).getElementId() > ((HtmlPageScannerElement)o2).getElementId())
            return 1;
          return 0;
        }
      }
    );
  }
  
  //***************************************************************************
  /**
   * Method removes CGI parameters from URL. The CGI parameters (if any) are
   * removed from string. If no parameters are contained in URL the url is returned
   * unmodified.
   * @param url                      url from which we want to remove CGI parameters
   * @return String                  string without CGI parameters appended 
   */
  protected static String removeCGI(String url)
  {
    int pos = url.indexOf("?");
    if (pos == -1)
      return url;
    else
      return url.substring(0, pos);
  }
  
  //***************************************************************************
  /**
   * Removes all HtmlPageScannerElements, whose content type is equal (ignore case)
   * to a specified mime type (e.g. 'text/html', 'image/jpeg'). The mime type
   * '[any]' matches every element, '[none]' matches elements without content type.
   * 
   * Only elements with the specified HTTP status code are removed. If 
   * statusCode == -9999, status is ignored (used for all status codes).
   * @param mimeType     mime type, '[any]' or '[none]'
   * @param statusCode   HTTP status code, -9999 for any status
   */
  public void removeMimeTypeWithStatusCode(String mimeType, int statusCode)
  {
    // Keys are collected first and removed afterwards, because removing from this map while
    // iterating its keySet would throw ConcurrentModificationException.
    HashMap removeKeys = new HashMap();

    for (Iterator iterator = this.keySet().iterator(); iterator.hasNext(); )
    {
      String url = (String)iterator.next();
      HtmlPageScannerElement pageScannerElement = this.get(url);
      
      if (pageScannerElement.getContentType() != null)
      {
        // An empty content type is never matched in this branch, not even by "[any]". Only the
        // "[none]" block below handles it.
        if (pageScannerElement.getContentType().length() > 0)
          if (mimeType.length() > 0)
            if (   (pageScannerElement.getContentType().equalsIgnoreCase(mimeType)
                    || (mimeType.equalsIgnoreCase("[any]")))
                && ((pageScannerElement.getHttpStatus() == statusCode) || (statusCode == -9999)))
            removeKeys.put(new String(url), null);            
      }
      else    // no content type
      {
        if (mimeType.equalsIgnoreCase("[any]"))
          if ((pageScannerElement.getHttpStatus() == statusCode) || (statusCode == -9999))
            removeKeys.put(new String(url), null);          
      }  
      
      // [none] mimetype selected - key with no content type is removed
      if (mimeType.equalsIgnoreCase("[none]"))
      {
        // "[none]" matches both a null and an empty content type.
        boolean flagNoContent = (pageScannerElement.getContentType() == null);
        if (!flagNoContent)
          flagNoContent = (pageScannerElement.getContentType().length() == 0);

        if (flagNoContent)
        {
          if ((pageScannerElement.getHttpStatus() == statusCode) || (statusCode == -9999))
            removeKeys.put(new String(url), null);
        }
      }
    }
    for (Iterator iterator = removeKeys.keySet().iterator(); iterator.hasNext(); )
    {
      Object key = iterator.next();
      this.remove(key);
    }
  }

  //***************************************************************************
  /**
   * Removes all pageScannerElement-elements from map, which are specified in 
   * another map.
   * @param excludeMap           process map with elements to be removed
   */
  public void removeElements(HtmlPageScannerProcessedMap excludeMap)
  {
    // Each element's absolute URL is used instead of the key of excludeMap.
    // removePageScannerElement() normalizes it with this map's flag, so removal works even if
    // excludeMap stores keys in the other form.
    for (String url : excludeMap.keySet())
    {
      HtmlPageScannerElement pageScannerElement = excludeMap.get(url);
      removePageScannerElement(pageScannerElement.getAbsoluteUrl());
    }
  }
  
  //-------------------------------------------------------------------------
  //- Methods for Object Serialization ----------------------------------------
  //-------------------------------------------------------------------------

  /**
   * Method writes complete structure to stream. By calling the read method the 
   * structure can  be restored.
   * @param dos       stream to which object is written
   */
  public void writeObject(DataOutputStream dos) throws IOException
  {
    // Version tag written first; readObject() reads it and ignores it.
    ObjectTransfer.writeObjectString(dos, "V4.1-C");
    
    // Layout: entry count, then key and element pairs, then the flag. readObject() must read in
    // this order.
    dos.writeInt(size());
    for (String key : keySet())
    {
      HtmlPageScannerElement pageScannerElement = get(key);
      ObjectTransfer.writeObjectString(dos, key);
      pageScannerElement.writeObject(dos);
    }
    // The flag is written after the entries and read back last.
    dos.writeBoolean(urlEqualWithoutCGI);
  }

  //***************************************************************************
  /**
   * Method reads complete structure from stream.
   * @param dis       stream, from which object is read
   * @param pageScannerResources resources passed to the read elements
   */
  public void readObject(
    DataInputStream dis, 
    HtmlPageScannerResources pageScannerResources) throws IOException
  {
    // version string
    ObjectTransfer.readObjectString(dis);
    
    // Entries are inserted with put() instead of add(). Keys are taken as written, without
    // normalization and without the duplicate check.
    int size = dis.readInt();
    for (int i = 0; i < size; i++)
    {
      String key = ObjectTransfer.readObjectString(dis);
      
      HtmlPageScannerElement pageScannerElement = new HtmlPageScannerElement();
      pageScannerElement.readObject(dis, pageScannerResources);
      put(key, pageScannerElement);
    }
    urlEqualWithoutCGI = dis.readBoolean();
  }
}
