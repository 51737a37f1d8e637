package syteto.webadmininterface;

/**
 * This is a helper class to store objects for the search result to show for the search result.
 * Four types of HTML text fragments are determined: 
 * FOUND_IN_REQUEST_HEADER, FOUND_IN_REQUEST_CONTENT, FOUND_IN_RESPONSE_HEADER and
 * FOUND_IN_RESPONSE_CONTENT. The class also stores if the fragment has been found
 * in the request header, request content, response header or response content.
 */

public class DisplayListCacheSearchResultItem
{
   /**
    * Valid type codes are 1 to 4. Any other value is reported as an invalid type by toString.
    */
   public static final int FOUND_IN_REQUEST_HEADER = 1;
   public static final int FOUND_IN_REQUEST_CONTENT = 2;
   public static final int FOUND_IN_RESPONSE_HEADER = 3;
   public static final int FOUND_IN_RESPONSE_CONTENT = 4;
   
   // Indicating if the found string is in HTTP request header, HTTP request content
   // HTTP response header or HTTP response content.
   private int foundType = -1;        
   // The line number of the HTTP header or HTTP content
   private int foundLineOffset = -1;
   // The column (character offset) number of the HTTP header or HTTP content
   private int foundCharOffset = -1;  
   // the HTML text to display
   private String htmlTextFragment = null;   
   // If true, this is the URL encoded variant of the search text.
   private boolean isUrlEncoded = false;     
   // The original found string
   private String foundString = null;

   /**
    * foundString is copied only when non-null. DisplayListCacheItem always passes null, so
    * getFoundString returns null for its hits.
    */
   public DisplayListCacheSearchResultItem(int foundType,int foundLineOffset,int foundCharOffset,
         boolean isUrlEncoded,String foundString)
   {
      this.foundType = foundType;
      this.foundLineOffset = foundLineOffset;
      this.foundCharOffset = foundCharOffset;
      this.isUrlEncoded = isUrlEncoded;
      if (foundString != null)
         this.foundString = new String(foundString);
   }

   /**
    * Replaces any fragment set earlier rather than appending to it.
    */
   public void addHtmlTextFragment(String htmlText)
   {
      htmlTextFragment = htmlText;
   }
   
   public String getHtmlTextFragment()
   {
      return htmlTextFragment;
   }
   
   public int getFoundType()
   {
      return foundType;
   }
   
   /**
    * Line 0 of a request header is the request line, while line 0 of a response header is its
    * first header line. Content lines count only non-empty lines.
    */
   public int getLineOffset()
   {
      return foundLineOffset;
   }
   
   public int getCharOffset()
   {
      return foundCharOffset;
   }
   
   public boolean isUrlEncoded()
   {
      return isUrlEncoded;
   }
   
   public String getFoundString()
   {
      return foundString;
   }

   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      switch (foundType)
      {
      case FOUND_IN_REQUEST_HEADER:
         buffer.append("Found in Request Header: ");
         break;
      case FOUND_IN_REQUEST_CONTENT:
         buffer.append("Found in Request Content: ");
         break;
      case FOUND_IN_RESPONSE_HEADER:
         buffer.append("Found in Response Header: ");
         break;
      case FOUND_IN_RESPONSE_CONTENT:
         buffer.append("Found in Response Content: ");
         break;
      default:
         buffer.append("*** Invaild Type " + foundType + ": ");
         break;
      }
      buffer.append("line="+foundLineOffset+", char offset="+foundCharOffset);
      return buffer.toString();
   }
}
