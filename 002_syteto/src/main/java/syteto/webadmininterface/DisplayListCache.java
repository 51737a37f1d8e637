package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * A cache for record display related data.
 * The display index for each record as it is displayed in the record list is cached. An index is prescribed
 * to each item in the ProxySniffer captured data list. The item is copied into the cache and the index is used
 * to identify it.
 */
public class DisplayListCache 
{
	private Vector listCache = null;
	
	/**
	 * Constructor for creating a new empty cache.
	 */
	public DisplayListCache()
	{
		listCache = new Vector();
	}
	
	/**
	 * Stores the cache in the current session.
	 * @param 	request 	The current http request
	 */
	public void putToSession(HttpRequest request)
	{
		// The request is not used; the list is stored under the fixed key "DisplayListCache", the
		// same key getFromSession reads, so both must change together.
		WebAdminHashtable.setAttribute(new String("DisplayListCache"), listCache);
	}	

		
	/**
	 * Adds an item to the cache.
	 * @param 	proxyDataRecord A copy of the ProxySniffer captured data record item
	 * @param 	displayIndex 	The index assigned to this item
	 * @param 	loadTestIndex	The load test index of this item
	 */	
	public void add(ProxyDataRecord proxyDataRecord, int displayIndex, int loadTestIndex)
	{
		// Items are appended, so list order is insertion order; the navigation methods below rely
		// on that order, not on sorting by display index.
		DisplayListCacheItem item = new DisplayListCacheItem(proxyDataRecord, displayIndex, loadTestIndex);
		listCache.addElement(item);
	}
	
	/**
	 * Retrieves an item from the cache, identified by its display index .
	 * @param 	displayIndex	The index assigned to this item
	 * @return	The cached item with the provided display index. If no item can be found null is returned.
	 */		
	public DisplayListCacheItem get(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			// If several items share a display index, the first one in list order is returned.
			if (item.getDisplayIndex() == displayIndex)
			{
				return item;
			}
		}
		
		return null;		
	}
	
	/**
	 * Retrieves all items from the ProxySniffer record list. All cache items are reloaded by looking up the same ProxySniffer
	 * record as their invariant id indicates.
	 *
	 * @exception 	java.io.IOException if the records cannot be fetched from ProxySniffer.
	 */
	public void reloadCacheFromProxySniffer() throws IOException
	{
		int index = 0;
		int jndex = 0;
		long id = 0;
		DisplayListCacheItem item = null;
		ProxyAdminNetCmd proxySnifferCmd = null;
		
		// Retrieve all records from ProxySniffer
		proxySnifferCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);	
		// The whole record list is fetched once per reload, then each cached item is matched
		// against it by id, costing cache size times record count comparisons.
		Vector recordVectorCopy = proxySnifferCmd.getRecordVector();
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
			id = item.getProxyDataRecord().getId();
			
			for (jndex = 0; jndex < recordVectorCopy.size(); jndex++)
			{
				ProxyDataRecord proxyDataRecord = (ProxyDataRecord)recordVectorCopy.elementAt(jndex);
				
				// Ids are the stable link between a cached item and its record; display index and
				// load test index are carried over so positions and numbering stay the same.
				if (proxyDataRecord.getId() == id)
				{
					DisplayListCacheItem listCacheItem = new DisplayListCacheItem(proxyDataRecord, item.getDisplayIndex(), item.getLoadTestIndex());
					// Replaced in place, so list order is kept. An item whose id is no longer
					// returned keeps its old record.
					listCache.setElementAt(listCacheItem, index);
					break;
				}
			}
		}
		
		return;
	}	
	
	/**
	 * Finds the display index of the item following a provided item index.
	 * @param 	displayIndex The index of the item for which to find the neigbour item
	 * @return	The display index of the neighbour item. Is -1 if no such item can be found.
	 */
	public int getNextDisplayIndex(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				// The neighbour is the next item in list order, not displayIndex + 1. For display
				// indexes 3, 5, 9, the next of 5 is 9. The last item and an unknown index both
				// give -1.
				if (index < listCache.size() - 1)
				{
					return ((DisplayListCacheItem)listCache.elementAt(index + 1)).getDisplayIndex();
				} else
				{
					return -1;
				}
			}
		}
		
		return -1;				
	}

	/**
	 * Finds the display index of the item preceding a provided item index.
	 * @param 	displayIndex The index of the item for which to find the neigbour item
	 * @return	The display index of the neighbour item. Is -1 if no such item can be found.
	 */
	public int getPrevDisplayIndex(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				// The first item and an unknown index both give -1.
				if (index > 0)
				{
					return ((DisplayListCacheItem)listCache.elementAt(index - 1)).getDisplayIndex();
				} else
				{
					return -1;
				}
			}
		}
		
		return -1;				
	}
	
	/**
	 * Lookup next http data record by display index.
	 * @param 	displayIndex 	Display index to look up next http data record from
	 * @return	Item of next http data record. Null value if no next item
	 */
	public DisplayListCacheItem getNextUrlCacheItem(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		for (index = 0; index < listCache.size(); ++index)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			// This compares display index values, not list positions, and returns the first match
			// in list order. The given index need not be cached. For example, with indexes 3, 5,
			// 9, a value of 4 finds 5 if it holds http data.
			if ((item.getDisplayIndex() > displayIndex) 
				&& (item.getProxyDataRecord().isDataTypeHttpData()))
			{
				return item;
			}
		}
		
		return null;				
	}

	/**
	 * Lookup previous http data record by display index.
	 * @param 	displayIndex 	Display index to look up previous http data record from
	 * @return	Item of previous http data record. Null value if no previous item
	 */
	public DisplayListCacheItem getPrevUrlCacheItem(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		// Scans backwards so the match nearest the end of the list with a smaller display index
		// wins.
		for (index = listCache.size() - 1; index >= 0; index--)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if ((item.getDisplayIndex() < displayIndex) 
				&& (item.getProxyDataRecord().isDataTypeHttpData()))
			{
				return item;
			}
		}
		
		return null;				
	}
	
	/**
	 * Lookup next html or non-200 status record by display index.
	 * @param 	displayIndex 	Display index to look up html record from
	 * @return	Item of next html record. Null value if no such item
	 */
	public DisplayListCacheItem getNextHtmlStatusCacheItem(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if ((item.getDisplayIndex() > displayIndex) 
				&& (item.getProxyDataRecord().isDataTypeHttpData())
				)
			{
				HttpResponse httpResponse = item.getProxyDataRecord().getHttpResponse();
				if (null != httpResponse)
				{
					// The prefix test is case-sensitive on "TEXT/HTML". Any status other than 200
					// also qualifies, whatever the content type. Records without a response never
					// match.
					if ((null != httpResponse.getContentType() &&
						 httpResponse.getContentType().startsWith("TEXT/HTML"))
						|| 
						(httpResponse.getStatus() != 200))
					{
						return item;
					}				
				}
			}
		}
		
		return null;				
	}
	
	/**
	 * Lookup previous html or non-200 status record by display index.
	 * @param 	displayIndex 	Display index to look up html record from
	 * @return	Item of previous html record. Null value if no such item
	 */
	public DisplayListCacheItem getPrevHtmlStatusCacheItem(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		
		for (index = listCache.size() - 1; index >= 0; index--)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if ((item.getDisplayIndex() < displayIndex) 
				&& (item.getProxyDataRecord().isDataTypeHttpData())
				)
			{
				HttpResponse httpResponse = item.getProxyDataRecord().getHttpResponse();
				if ((null != httpResponse) &&
					(null != httpResponse.getContentType()) &&
				 	(httpResponse.getContentType().startsWith("TEXT/HTML")))
				{
					return item;
				}		
				if ((null != httpResponse) && (httpResponse.getStatus() != 200))
				{
					return item;
				}		
			}
		}
		
		return null;	
	}
	
	/**
	 * Finds the display index of the next http data record item.
	 * @param 	displayIndex 	Display index to look up next http data record from
	 * @return	Display index of next http data record item. -1 if no such item
	 */
	public int getNextUrlDisplayIndex(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		int jndex = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				// Unlike getNextUrlCacheItem, this starts from the position of the exact display
				// index, and returns -1 if that index is not cached.
				for (jndex = index + 1; jndex < listCache.size(); jndex++)
				{
					if (((DisplayListCacheItem)listCache.elementAt(jndex)).getProxyDataRecord().isDataTypeHttpData())
					{
						return ((DisplayListCacheItem)listCache.elementAt(jndex)).getDisplayIndex();
					}
				}					
				break;
			}
		}
		
		return -1;				
	}

	/**
	 * Finds the display index of the previous http data record item.
	 * @param 	displayIndex 	Display index to look up previous http data record from
	 * @return	Display index of previous http data record item. -1 if no such item
	 */
	public int getPrevUrlDisplayIndex(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		int jndex = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				for (jndex = index - 1; jndex >= 0; jndex--)
				{
					if (((DisplayListCacheItem)listCache.elementAt(jndex)).getProxyDataRecord().isDataTypeHttpData())
					{
						return ((DisplayListCacheItem)listCache.elementAt(jndex)).getDisplayIndex();
					}
				}					
				break;
			}
		}
		
		return -1;		
	}
	
	/**
	 * Finds the display index of the next html or non-200 status record item.
	 * @param 	displayIndex 	Display index to look up html record from
	 * @return	Display index of next html record item. -1 if no such item
	 */
	public int getNextHtmlStatusDisplayIndex(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		int jndex = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				for (jndex = index + 1; jndex < listCache.size(); jndex++)
				{
					ProxyDataRecord proxyDataRecord = ((DisplayListCacheItem)listCache.elementAt(jndex)).getProxyDataRecord();
					
					if (proxyDataRecord.isDataTypeHttpData() && 
						null != proxyDataRecord.getHttpResponse())
					{
						String contentType = proxyDataRecord.getHttpResponse().getContentType();
						
						if ((null != contentType) && 
						    (contentType.startsWith("TEXT/HTML")))
						{
							return ((DisplayListCacheItem)listCache.elementAt(jndex)).getDisplayIndex();
						} 
						
						// An http record qualifies either by html content type or by a non-200
						// status. Records without a response are skipped.
						if (proxyDataRecord.getHttpResponse().getStatus() != 200)
						{
							return ((DisplayListCacheItem)listCache.elementAt(jndex)).getDisplayIndex();
						}								
					}
				}					
				break;
			}
		}
		
		return -1;				
	}

	/**
	 * Finds the display index of the previous html or non-200 status record item.
	 * @param 	displayIndex 	Display index to look up html record from
	 * @return	Display index of previous html record item. -1 if no such item
	 */
	public int getPrevHtmlStatusDisplayIndex(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		int jndex = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				for (jndex = index - 1; jndex >= 0; jndex--)
				{
					ProxyDataRecord proxyDataRecord = ((DisplayListCacheItem)listCache.elementAt(jndex)).getProxyDataRecord();
					
					if (proxyDataRecord.isDataTypeHttpData() && 
						null != proxyDataRecord.getHttpResponse())
					{
						String contentType = proxyDataRecord.getHttpResponse().getContentType();
						
						if ((null != contentType) && 
						    (contentType.startsWith("TEXT/HTML")))
						{
							return ((DisplayListCacheItem)listCache.elementAt(jndex)).getDisplayIndex();
						} 
						
						if (proxyDataRecord.getHttpResponse().getStatus() != 200)
						{
							return ((DisplayListCacheItem)listCache.elementAt(jndex)).getDisplayIndex();
						}								
					}
				}					
				break;
			}
		}
		
		return -1;				
	}
	
	/**
	 * Gets the page number of a provided cache item, counting the page breaks up to and including the item.
	 * @param 	displayIndex	Display index of the item
	 * @return	The page number. -1 if no page break precedes the item or the item is not found.
	 */
	public int getItemPageNumber(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		// Starts at -1 so items before the first page break report -1. The first break sets the
		// count to 1. A page break item counts its own page. For example, with breaks at list
		// positions 0 and 3, the item at position 4 gets 2.
		int pageCounter = -1;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
			
			// Data type 2: page break
			if (item.getProxyDataRecord().getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
			{
				if (pageCounter == -1)
				{
					pageCounter = 1;
				} else
				{
					pageCounter++;	
				}
			}
			
			// Record found?
			if (displayIndex == item.getDisplayIndex())
			{
				// The page break test above runs before this check, so a page break item is
				// counted in its own page.
				return pageCounter;
			}
		}
		
		// An unknown display index also gives -1, the same as an item before any page break.
		return -1;	
	}

	/**
	 * Gets the nearest pagebreak item preceding the provided item 
	 * @param 	displayIndex	Display index to item
	 * @return	The page record or null if no page break existes.
	 */
	public DisplayListCacheItem getItemPage(int displayIndex)
	{
		DisplayListCacheItem item = null;
		int index = 0;
		int jndex = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);
		
			if (item.getDisplayIndex() == displayIndex)
			{
				// Starts at the item itself, so a page break item returns itself.
				for (jndex = index; jndex >= 0; jndex--)
				{
					if (((DisplayListCacheItem)listCache.elementAt(jndex)).getProxyDataRecord().isDataTypePageBreak())
					{
						return (DisplayListCacheItem)listCache.elementAt(jndex);
					}
				}					
				break;
			}
		}
		
		return null;	
	}	
	
	/**
	 * Gets the number of items in the cache.
	 * @return	Number of cached items
	 */	
	public int getItemListSize()
	{
		return listCache.size();
	}
	
	/**
	 *  Returns an array of all cached pagebreak records
	 * @return	An array of cache item objects. An empty array indicates no pagebreak item exists.
	 */	
	public DisplayListCacheItem[] getItemListPageBreaks()
	{
		Vector result = new Vector();
		int index = 0;
		DisplayListCacheItem item = null;
		
		for (index = 0; index < listCache.size(); index++)
		{	
			item = (DisplayListCacheItem)listCache.elementAt(index);

			if (item.getProxyDataRecord().isDataTypePageBreak())
			{
				// It's a Page, add it!		
				result.addElement(item);
			}
		}
		
		// Convert vector to array
		DisplayListCacheItem[] pages = new DisplayListCacheItem[result.size()];
		
		// Copies in the same order, so the pages keep the list order of the cache.
		for (index = 0; index < result.size(); index++)
		{
			pages[index] = (DisplayListCacheItem)result.elementAt(index);
		}
		
		return pages;
	}
	
	/**
	 *  Returns an array of all http records of a page.
	 * @return	An array of cache aitem objects. A null value indicates no page with the provided data record id was found.
	 */	
	public DisplayListCacheItem[] getUrlsOfPage(long pageDataRecordId)
	{
		Vector result = new Vector();
		int index = 0;
		int pageIndex = -1;
		
		// Find the page (data type 2: page break)
		for (index = 0; index < listCache.size(); index++)
		{	
			ProxyDataRecord pageRecord = ((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord();

			// Data type 2 is treated as a page break here, the same as in getItemPageNumber.
			if ((pageRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) && 
				(pageRecord.getId() == pageDataRecordId))
			{
				pageIndex = index;
				break;
			}
		}
		
		if (pageIndex == -1)
		{
			// Null means the page was not found; a page that has no http records gives an empty
			// array instead.
			return null;
		}
		
		// Add all subsequent http records (data type 10) up to the next page break
		for (index = pageIndex + 1; index < listCache.size(); index++)
		{	
			ProxyDataRecord httpRecord = ((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord();

			// Collection stops at the next page break, so only records between this break and the
			// next one are returned.
			if (httpRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
			{
				break;
			} else
			{
				// Only data type 10 records are collected; other non-break types between the
				// breaks are skipped.
				if (httpRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA)
				{
					result.addElement((DisplayListCacheItem)listCache.elementAt(index));	
				}
			}			
		}
				
		// Convert vector to array
		DisplayListCacheItem[] httpRecords = new DisplayListCacheItem[result.size()];
		
		for (index = 0; index < result.size(); index++)
		{
			httpRecords[index] = (DisplayListCacheItem)result.elementAt(index);
		}
		
		return httpRecords;
	}	
	
	/**
	 *  Counts the cached page records and returns the number of pages.
	 * @return	The number of pages beeing displayed 
	 */	
	public int getItemListPageBreakCount()
	{
		int result = 0;
		int index = 0;
		DisplayListCacheItem item = null;
		
		for (index = 0; index < listCache.size(); index++)
		{
			item = (DisplayListCacheItem)listCache.elementAt(index);

			if (item.getProxyDataRecord().isDataTypePageBreak())
			{
				// It's a Page, add it!		
				++result;
			}
		}
	
		return result;
	}	
	
	/**
	 * Counts the page breaks up to and including the record with the provided id.
	 * @param	dataRecordId	The long id of the ProxyDataRecord object
	 * @return	The page number of the record
	 */
	public int getPageNrOfDataRecordId(long dataRecordId)
	{
		// Starts at 0 here, unlike getItemPageNumber, so items before any page break report 0.
		int pageCounter = 0;
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			// Data type 2: page break
			if (((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord().getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK)
			{
				++pageCounter;
			}
		
			// Record found?
			if (((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord().getId() == dataRecordId)
			{
				// If the id is not found, the loop runs to the end and the total number of page
				// breaks is returned. For example, with 3 breaks and an unknown id, the result is
				// 3.
				break;
			}			
		}
		
		return pageCounter;		
	}
	
	/**
	 *  Looks for the inner loop having this unique key.
	 * @param	innerLoopUniqueKey	Unique key of the inner loop
	 * @return	Loop identified by the provided key. Null value if no such loop can be found.
	 */
	public PageBreakActionInnerLoop getInnerLoop(String innerLoopUniqueKey)
	{
		DisplayListCacheItem[] pages = this.getItemListPageBreaks();
		int index = 0;
		int jndex = 0;
		
		for (index = 0; index < pages.length; ++index)
		{
			// Every page break is dereferenced down to its inner loop array, which assumes each
			// page break record carries a page break and an action handler.
			PageBreakActionInnerLoop[] innerLoops = pages[index].getProxyDataRecord().getHttpPageBreak().getPageBreakActionHandler().getPageBreakActionsInnerLoops();
			
			for (jndex = 0; jndex < innerLoops.length; ++jndex)
			{				
				// The first loop with an equal key wins, in page order and then loop order.
				if (innerLoops[jndex].getUniqueKey().compareTo(innerLoopUniqueKey) == 0)
				{					
					return innerLoops[jndex];
				}
			}
		}
		
		return null;
	}
	
	/**
	 *  Returns the total number of Http Records in the list.
	 * @return	The number of Http Records
	 */	
	public int getItemListHttpDataCount()
	{
		int index = 0;
		int result = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			if (((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord().isDataTypeHttpData())
			{
				++result;		
			}
		}
			
		return result;	
	}	
	
	/**
	 * Gets the total list of all cached items. A cache item contains the displayed proxy record enriched with 
	 * load test related data, like display index and load test index.
     * @return	Array of all cache items. Never null.
     */	
	public DisplayListCacheItem[] getItemList()
	{
		// A new array is built on each call; the items in it are the same objects held by the
		// cache.
		DisplayListCacheItem[] itemArray = new DisplayListCacheItem[listCache.size()];
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			itemArray[index] = (DisplayListCacheItem)listCache.elementAt(index);
		}
		
		return itemArray;
	}
	
	/**
	 * Searches for a cached record identified by the dataRecordId of the ProxyDataRecord object
	 * and returns it.
     * @param 	dataRecordId The long id of the ProxyDataRecord object
     * @return	The item or null value if no item exists for the provided dataRecordId
     */	
	public DisplayListCacheItem getItem(long dataRecordId)
	{
		DisplayListCacheItem result = null;
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			if (((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord().getId() == dataRecordId)
			{
				result = (DisplayListCacheItem)listCache.elementAt(index);		
				break;
			}
		}
			
		return result;
	}
	
	/**
	 * Searches for a record identified by the dataRecordId and returns its index in the list.
     * @param 	dataRecordId The long id of the ProxyDataRecord object
     * @return	The index or -1 value if no object exists for the provided dataRecordId
     */	
	public int getLocalItemIndex(long dataRecordId)
	{
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			// The result is the position in the cache list, not the display index. The first item
			// with that id wins.
			if (((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord().getId() == dataRecordId)
			{
				return index;					
			}
		}
			
		return -1;
	}
	/**
	 * Searches for a cached record identified by the dataRecordId of the ProxyDataRecord object
	 * and returns it.
     * @param 	dataRecordId The long id of the ProxyDataRecord object
     * @return	The item or null value if no item exists for the provided dataRecordId
     */	
	public ProxyDataRecord getProxyDataRecord(long dataRecordId)
	{
		int index = 0;
		ProxyDataRecord result = null;
		
		for (index = 0; index < listCache.size(); index++)
		{
			result = ((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord();
			
			// The first item with that id wins; after the loop, result holds the last record
			// checked, so null is returned explicitly.
			if (result.getId() == dataRecordId)
			{
				return result;											
			}
		}
			
		return null;
	}
	
	/**
	 * @return	A HashMap containing all data record id, dataRecord key value paires.
	 */
	public HashMap getDataRecordIdMap()
	{
		int index = 0;
		HashMap result = new HashMap();
		ProxyDataRecord proxyDataRecord = null;
		
		for (index = 0; index < listCache.size(); index++)
		{
			proxyDataRecord = ((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord();
			// If ids repeat, the later item in list order replaces the earlier one in the map.
			result.put(new Long(proxyDataRecord.getId()), proxyDataRecord);
		}
			
		return result;
	}		
	
	/**
	 * Gets the cache from the current session. If not existing a new empty cache is created.
	 * @param 	request	The current http request
     */
	public void getFromSession(HttpRequest request)
	{		
		// Replaces the current list with the one stored under the fixed key, so any items added
		// before this call are dropped.
		listCache = (Vector)WebAdminHashtable.getAttribute(new String("DisplayListCache"));		

		// Create empty Vector if no one exists yet
		if (listCache == null)
		{		
			// The new empty list is not stored here; it only becomes visible to later requests
			// after putToSession.
			listCache = new Vector();					
		}

		return;
	}	
	
	/**
	 * Checks whether an item with the provided display index is cached.
	 * @param	displayIndex	The display index to look for
	 * @return	True if such an item exists, otherwise false
	 */	
	public boolean indexIsValid(int displayIndex)
	{
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			// The check is by display index value, so the same index also resolves in get and the
			// navigation methods.
			if (((DisplayListCacheItem)listCache.elementAt(index)).getDisplayIndex() == displayIndex)
			{
				return true;											
			}
		}
		
		return false;
	}

	/**
	 * Determines if this records contains amf requests or responses.
	 * @return	True if the records contains amf requests or responses, otherwise false.
	 */
	public boolean containsAmfData()
	{	
		int index = 0;
		
		for (index = 0; index < listCache.size(); index++)
		{
			ProxyDataRecord proxyRecord = ((DisplayListCacheItem)listCache.elementAt(index)).getProxyDataRecord();
			
			// Data type 10: http record
			if (proxyRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA)
			{
				// Check if any of the http requests contain amf data
				syteto.proxysniffer.HttpRequest httpRequest = proxyRecord.getHttpRequest();
				
				if (null != httpRequest)
				{
					String contentType = httpRequest.getContentType();
					int contentLength = httpRequest.getContentLength();

					// The body must be non-empty, and the content type must match
					// "APPLICATION/X-AMF" exactly apart from case. Parameters such as a charset
					// suffix prevent a match.
					if ((contentType != null) && 
						(contentLength > 0) && 
						(contentType.equalsIgnoreCase("APPLICATION/X-AMF")))
					{
						return true;
					} 				
				}
				
				// Check if any of the http responses contain amf data
				HttpResponse httpResponse = proxyRecord.getHttpResponse();
				
				if (null != httpResponse)
				{
					String contentType = httpResponse.getContentType();
					int contentLength = httpResponse.getContentLength();

					// The response is checked even when the request did not match, so either side
					// alone is enough to return true.
					if ((contentType != null) && 
						(contentLength > 0) && 
						(contentType.equalsIgnoreCase("APPLICATION/X-AMF")))
					{
						return true;
					} 
				}
			}
		}			
				
		return false;		
	}	
}
