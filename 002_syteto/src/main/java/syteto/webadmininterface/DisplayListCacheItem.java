package syteto.webadmininterface;

import syteto.proxysniffer.HttpRequest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This object represents one item in the list of recorded
 * HTTP request/response items on the Web Admin display.
 */
public class DisplayListCacheItem
{
   private ProxyDataRecord proxyDataRecord = null;
   private int displayIndex = -1;
   private int loadTestIndex = -1;

   /**
    * Creates an object to handle one item in the list of recorded
    * HTTP request/response items on the Web Admin display.
    * 
    * @param proxyDataRecord HTTP request/response data object.
    * @param displayIndex an offset used to display the line number in the displayed list so in case we 
    * filter or select part of the ProxyDataRecords to display.
    * @param loadTestIndex an offset used to display the list of retrieved files.
    */
   public DisplayListCacheItem(ProxyDataRecord proxyDataRecord,int displayIndex,int loadTestIndex)
   {
      this.proxyDataRecord = proxyDataRecord;
      this.displayIndex = displayIndex;
      this.loadTestIndex = loadTestIndex;
   }
   
   /**
    * Returns the recorded HTTP request/response data object.
    * 
    * @return the recorded HTTP request/response data object.
    */
   public ProxyDataRecord getProxyDataRecord()
   {
      return proxyDataRecord;
   }
   
   /**
    * Returns a value (if >= 0) to display the line number of the list, in case the list has been filtered
    * or the list will show only a subset of this project session.
    * 
    * @return a value to display the line number of the list, in case the list has been filtered.
    */
   public int getDisplayIndex()
   {
      return displayIndex;
   }

   /**
    * Returns the current load test file number.
    * 
    * @return the current load test file number.
    */
   public int getLoadTestIndex()
   {
      return loadTestIndex;
   }

   /**
    * Search the HTTP request header, request content, response header or response content
    * for the given text. Optionally the URL encoded variant of the search text is searched too,
    * and its results are appended to the results of the original search text.
    * 
    * @param searchText text to search.
    * @param ignoreCase If true, ignore the cases for the search text.
    * @param alsoEncoded If true, the search text is also searched for its URL encoded version.
    * @param searchRequestHeader If true, search the HTTP client request header.
    * @param searchRequestContent If true, search the HTTP client request content.
    * @param searchResponseHeader If true, search the HTTP server response header.
    * @param searchResponseContent If true, search the HTTP server response content.
    * @param stripReferer If true, do not search the HTTP header referer.
    * @param stripCookie If true, do not search the HTTP headers cookie and set-cookie.
    * @return array of search result items.
    */
   public DisplayListCacheSearchResultItem[] searchText(String searchText,boolean ignoreCase,
         boolean alsoEncoded,boolean searchRequestHeader,boolean searchRequestContent,
         boolean searchResponseHeader,boolean searchResponseContent,
         boolean stripReferer,boolean stripCookie )
   {
      // The one-argument URLEncoder.encode uses the platform default charset, so the encoded
      // variant of non-ASCII text depends on the JVM it runs on.
      String encodedText = URLEncoder.encode(searchText);

      // Hits for the plain text come first in the returned array, followed by the hits for the
      // encoded variant.
      DisplayListCacheSearchResultItem[] list1 = searchText2(searchText,ignoreCase,false,
            searchRequestHeader,searchRequestContent,searchResponseHeader,searchResponseContent,
            stripReferer,stripCookie);

      // search for the encoded variant of the search text?
      if (alsoEncoded && searchText.compareTo(encodedText) != 0)
      {
         // This runs only when encoding changes the text, so "abc" is searched once and "a b" is
         // searched again as "a+b". Those extra hits are flagged isUrlEncoded, which makes them
         // display in orange.
         DisplayListCacheSearchResultItem[] list2 = searchText2(encodedText,ignoreCase,true,
               searchRequestHeader,searchRequestContent,searchResponseHeader,searchResponseContent,
               stripReferer,stripCookie);
         // merge the two lists
         DisplayListCacheSearchResultItem[] list = new DisplayListCacheSearchResultItem[list1.length + list2.length];
         System.arraycopy(list1,0,list,0,list1.length);
         System.arraycopy(list2,0,list,list1.length,list2.length);
         return list;
      }
      return list1;
   }
   
   /**
    * The actual method to search the request and response header or content.
    * 
    * @param searchText text to search.
    * @param ignoreCase If true, ignore the cases for the search text.
    * @param isUrlEncoded is true, this is the URL encoded variant of the search text.
    * @param searchRequestHeader If true, search the HTTP client request header.
    * @param searchRequestContent If true, search the HTTP client request content.
    * @param searchResponseHeader If true, search the HTTP server response header.
    * @param searchResponseContent If true, search the HTTP server response content.
    * @param stripReferer If true, do not search the HTTP header referer.
    * @param stripCookie If true, do not search the HTTP headers cookie and set-cookie.
    * @return array of search result items.
    */
   private DisplayListCacheSearchResultItem[] searchText2(String searchText,boolean ignoreCase,boolean isUrlEncoded,
         boolean searchRequestHeader,boolean searchRequestContent,
         boolean searchResponseHeader,boolean searchResponseContent,
         boolean stripReferer,boolean stripCookie )
   {
      Vector resultVector = new Vector();

      // Returns an empty array, never null, both when there is no record and when the record holds
      // no HTTP data.
      if (proxyDataRecord == null)
         return (new DisplayListCacheSearchResultItem[0]);

      if (!proxyDataRecord.isDataTypeHttpData())
         return (new DisplayListCacheSearchResultItem[0]);

      if (searchText.length() == 0)
         return (new DisplayListCacheSearchResultItem[0]);
      
      // make the text to search
      String searchText2 = new String(searchText);
      // Only the pattern is lower-cased here. Each searched line is lower-cased separately, but
      // fragments are cut from the unlowered text so the display keeps the original case.
      if (ignoreCase)
         searchText2 = searchText2.toLowerCase();

      HttpRequest httpRequest = proxyDataRecord.getHttpRequest();

      if (httpRequest != null)
      {
         if (searchRequestHeader)
         {
            // search in the HTTP method name and URL
            int offset,lineNumber;
            // The request line is line 0 of the request header, so the header fields below are
            // numbered from 1.
            String unprocessedText = httpRequest.getHttpMethod() + " " + httpRequest.getUri();
            String searchingText = unprocessedText;
            if (ignoreCase)
               searchingText = searchingText.toLowerCase();
            
            lineNumber = 0;
            offset = searchingText.indexOf(searchText2,0);
            while (offset >= 0)
            {
               DisplayListCacheSearchResultItem item = new DisplayListCacheSearchResultItem(
                     DisplayListCacheSearchResultItem.FOUND_IN_REQUEST_HEADER,lineNumber,offset,isUrlEncoded,null);
               item.addHtmlTextFragment(getSearchTextFragment(searchText,unprocessedText,offset,isUrlEncoded));
               resultVector.addElement(item);
               // Restarting at offset+1 also finds overlapping hits, e.g. "aa" in "aaa" gives
               // offsets 0 and 1.
               offset = searchingText.indexOf(searchText2,offset+1);
            }

            // search in the HTTP request header
            Vector header = httpRequest.getHeader();
            if (header != null)
            {
               for (int n=0; n<header.size(); n++)
               {
                  lineNumber = n+1;
                  String text = (String)header.elementAt(n);
                  // These are case-insensitive prefix tests on the whole header line, so any field
                  // whose name begins with "cookie" is skipped as well.
                  if (stripReferer && text.toLowerCase().startsWith("referer"))
                     continue;
                  if (stripCookie && text.toLowerCase().startsWith("cookie"))
                     continue;
                  unprocessedText = text;
                  searchingText = unprocessedText;
                  if (ignoreCase)
                     searchingText = (new String(searchingText)).toLowerCase();
                  offset = searchingText.indexOf(searchText2,0);
                  while (offset >= 0)
                  {
                     DisplayListCacheSearchResultItem item = new DisplayListCacheSearchResultItem(
                           DisplayListCacheSearchResultItem.FOUND_IN_REQUEST_HEADER,lineNumber,offset,isUrlEncoded,null);
                     item.addHtmlTextFragment(getSearchTextFragment(searchText,unprocessedText,offset,isUrlEncoded));
                     resultVector.addElement(item);
                     offset = searchingText.indexOf(searchText2,offset+1);
                  }
               }
            }
         }

         if (searchRequestContent)
         {
            byte[] content = httpRequest.getContent();
            if (content != null)
            {
               int offset,lineNumber;
               // The bytes are decoded with the platform default charset. StringTokenizer treats
               // CR and LF as delimiters and drops empty tokens, so blank lines are not counted
               // and line numbers run from 0 over non-empty lines only.
               String unprocessedText = new String(content);
               String searchingText;
               
               StringTokenizer parser = new StringTokenizer(unprocessedText,"\r\n");
               lineNumber = 0;
               while (parser.hasMoreTokens())
               {
                  String text = parser.nextToken();
                  unprocessedText = text;
                  searchingText = unprocessedText;
                  if (ignoreCase)
                     searchingText = searchingText.toLowerCase();
                  offset = searchingText.indexOf(searchText2,0);
                  while (offset >= 0)
                  {
                     DisplayListCacheSearchResultItem item = new DisplayListCacheSearchResultItem(
                           DisplayListCacheSearchResultItem.FOUND_IN_REQUEST_CONTENT,lineNumber,offset,isUrlEncoded,null);
                     item.addHtmlTextFragment(getSearchTextFragment(searchText,unprocessedText,offset,isUrlEncoded));
                     resultVector.addElement(item);
                     offset = searchingText.indexOf(searchText2,offset+1);
                  }
                  lineNumber++;
               }
            }
         }
      }

      HttpResponse httpResponse = proxyDataRecord.getHttpResponse();

      if (httpResponse != null)
      {
         if (searchResponseHeader)
         {
            // search in the HTTP response header
            Vector header = httpResponse.getHeader();
            if (header != null)
            {
               for (int n=0; n<header.size(); n++)
               {
                  int offset,lineNumber;
                  // Response header lines are numbered from 0, unlike request header fields.
                  lineNumber = n;
                  String text = (String)header.elementAt(n);
                  // Only Set-Cookie is stripped here, and the referer option has no effect on
                  // response headers.
                  if (stripCookie && text.toLowerCase().startsWith("set-cookie"))
                     continue;
                  String unprocessedText = text;
                  String searchingText = unprocessedText;
                  if (ignoreCase)
                     searchingText = (new String(searchingText)).toLowerCase();
                  offset = searchingText.indexOf(searchText2,0);
                  while (offset >= 0)
                  {
                     DisplayListCacheSearchResultItem item = new DisplayListCacheSearchResultItem(
                           DisplayListCacheSearchResultItem.FOUND_IN_RESPONSE_HEADER,lineNumber,offset,isUrlEncoded,null);
                     item.addHtmlTextFragment(getSearchTextFragment(searchText,unprocessedText,offset,isUrlEncoded));
                     resultVector.addElement(item);
                     offset = searchingText.indexOf(searchText2,offset+1);
                  }
               }
            }
         }

         if (searchResponseContent)
         {
            // The decompressed body is searched, so compressed responses still match on their
            // readable text.
            byte[] content = httpResponse.getDecompressedContent();
            if (content != null)
            {
               int offset,lineNumber;
               String unprocessedText = new String(content);
               String searchingText;
               
               StringTokenizer parser = new StringTokenizer(unprocessedText,"\r\n");
               lineNumber = 0;
               while (parser.hasMoreTokens())
               {
                  String text = parser.nextToken();
                  unprocessedText = text;
                  searchingText = unprocessedText;
                  if (ignoreCase)
                     searchingText = searchingText.toLowerCase();
                  offset = searchingText.indexOf(searchText2,0);
                  while (offset >= 0)
                  {
                     DisplayListCacheSearchResultItem item = new DisplayListCacheSearchResultItem(
                           DisplayListCacheSearchResultItem.FOUND_IN_RESPONSE_CONTENT,lineNumber,offset,isUrlEncoded,null);
                     item.addHtmlTextFragment(getSearchTextFragment(searchText,unprocessedText,offset,isUrlEncoded));
                     resultVector.addElement(item);
                     offset = searchingText.indexOf(searchText2,offset+1);
                  }
                  lineNumber++;
               }
            }
         }
      }

      // Copies the untyped Vector into the typed result array, keeping the order in which hits
      // were found.
      DisplayListCacheSearchResultItem[] resultItems = new DisplayListCacheSearchResultItem[resultVector.size()];
      for (int n=0; n<resultVector.size(); n++)
         resultItems[n] = (DisplayListCacheSearchResultItem)resultVector.elementAt(n);
      return resultItems;
   }
   
   /**
    * This method determines the highlighted search text and its surrounding characters
    * used to display the search result.
    * 
    * @param searchText Search text.
    * @param text The text where the search text has been found.
    * @param offset The position of the search text on the text line.
    *               The offset starts with a "0".
    * @param isUrlEncoded is true, this is the URL encoded version of the search text.
    * @return The highlighted search text and its surrounding characters in HTML, padded with &nbsp;.
    */
   public static String getSearchTextFragment(String searchText,String text,int offset,boolean isUrlEncoded)
   {
      int n;
      StringBuffer buffer = new StringBuffer();
      
      int textLength = text.length();

      // get up to 13 characters before the found text
      int offsetBegin = offset - 12 - 1;
      // Starts up to 13 characters before the hit. For offset 20 the fragment starts at 7; for
      // offset 5 it starts at 0 and only 5 characters are shown.
      if (offsetBegin < 0)
         offsetBegin = 0;
      String strBefore = text.substring(offsetBegin,offset);
      // make the text displayable
      buffer.append(Lib.toHtmlAsciiText(strBefore,true));

      int countStrBefore = strBefore.length();
      if (!isUrlEncoded)
         buffer.append("<FONT COLOR=\"RED\">");
      else
         buffer.append("<FONT COLOR=\"#FF6600\">");
      // Requires offset + searchText.length() <= text.length(), otherwise substring throws. The
      // highlighted part is taken from the text, not from searchText, so it shows the text's own
      // case.
      buffer.append(Lib.toHtmlAsciiText(text.substring(offset,offset+searchText.length()),true));
      buffer.append("</FONT>");
      int countStrAfter = countStrBefore + searchText.length();

      // get up to 13 characters after the found text
      int offsetEnd = offset + searchText.length() + 1 + 12;
      // Ends up to 13 characters after the hit, clamped to the end of the text.
      if (!(offsetEnd <= textLength))
         offsetEnd = textLength;
      // When the hit ends exactly at the end of the text there is nothing to append after it.
      if (offset + searchText.length() < textLength)
      {
         String strAfter = text.substring(offset + searchText.length(),offsetEnd);
         // make the text displayable
         buffer.append(Lib.toHtmlAsciiText(strAfter,true));
         countStrAfter += strAfter.length();
      }

      // pad the fragment to a fixed width
      n = 13 + searchText.length();
      // This gives n = (13 - chars before) + (13 - chars after), counted in source characters. For
      // example, 5 characters before and 13 after add 8 padding entities, so every fragment spans
      // 26 + searchText.length() positions.
      n += 12 + 1 - countStrAfter;
      for (int n1=0; n1<n; n1++)
         buffer.append("&nbsp;");
      return buffer.toString();
   }
}
