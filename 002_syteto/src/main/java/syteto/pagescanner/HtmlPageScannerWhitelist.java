package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.ParseUrl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class HtmlPageScannerWhitelist {
   
   /**
    * Allowed entries in insertion order; duplicates are kept, and the linear search in inList
    * stops at the first match.
    */
   private Vector whitelistVector = new Vector();
   private HashMap nonProcessedMap = new HashMap();
   private boolean allowAll = false;
   
   HtmlPageScannerWhitelist() { // constructor
      
   }
   
   public void add(String fullUrlName) {
      // Only a valid absolute URL is added; anything else is ignored without error.
      ParseUrl url = new ParseUrl(fullUrlName);
      if ( url.isValid() == true && url.isAbsolute() == true ) {
         add(url.getProtocol(), url.getHost().toLowerCase(), url.getPort());
      }
   }
   
   public void add(String protocol, String server, int port) {
      HtmlPageScannerWhitelistElement whitelistElement = 
            new HtmlPageScannerWhitelistElement(protocol, server.toLowerCase(), port);
      whitelistVector.addElement(whitelistElement);
   }
   
   public void setAllowAll() {
      allowAll = true;
   }
   
   boolean inList(String protocol, String server, int port, boolean countNonProcessedServers) {
      // A null protocol or server is refused even when allowAll is set.
      if ( protocol == null || server == null ) return false;
      if ( allowAll == true ) return true;
      for ( int i=0; i<whitelistVector.size(); i++ ) {
         HtmlPageScannerWhitelistElement whitelistElement = 
            ((HtmlPageScannerWhitelistElement)whitelistVector.elementAt(i));
         if ( whitelistElement.equals(protocol, server, port) == true ) {
            return true;
         }
      }
      // Only rejected lookups reach the counter, and only when the caller asks for counting.
      if ( countNonProcessedServers == false ) return false;
      String key = protocol + "://" + server.toLowerCase() + ":" + port;
      // The read and the put happen inside one lock, so two threads counting the same key do not
      // lose an increment.
      synchronized( nonProcessedMap ) {
         Object o = nonProcessedMap.get(key);
         if ( o == null ) {
            nonProcessedMap.put( key, new Integer(1) );
         } else {
            int c = ((Integer)o).intValue();
            nonProcessedMap.put( key, new Integer(c + 1) );
         }
      }
      return false;
   }
   
   public HtmlPageScannerWhitelistElement[] getList() {
      HtmlPageScannerWhitelistElement[] whitelistArray
         = new HtmlPageScannerWhitelistElement[whitelistVector.size()];
      for ( int i=0; i<whitelistVector.size(); i++ ) {
         HtmlPageScannerWhitelistElement whitelistElement = 
            ((HtmlPageScannerWhitelistElement)whitelistVector.elementAt(i));
         whitelistArray[i] = whitelistElement;
      }
      return whitelistArray;
   }
   
   /**
    * Joins each entry's toURL with ", ". skipFirst leaves out index 0, so an empty list, or a
    * single entry with skipFirst, gives "".
    */
   public String toString(boolean skipFirst) {
      int startIdx = 0;
      HtmlPageScannerWhitelistElement[] whitelistArray = getList();
      if ( skipFirst == true ) startIdx = 1;
      int cnt = 0;
      StringBuffer buf = new StringBuffer();
      for ( int i=startIdx; i<whitelistArray.length; i++ ) {
         if ( cnt > 0 ) {
            buf.append(", ");
         }
         buf.append(whitelistArray[i].toURL());
         cnt++;
      }
      return buf.toString();
   }
   
   public String[] getNonProcessedServers() {
      Object[] serverArray = nonProcessedMap.keySet().toArray();
      String[] stringASArray = new String[serverArray.length];
      for ( int i=0; i<serverArray.length; i++ ) {
         stringASArray[i] = (String)serverArray[i];
      }
      // Sorted case-insensitively on the whole key, so the protocol part orders entries first.
      sortAbsoluteUrls(stringASArray);
      return stringASArray;
   }
   
   public int getNonProcessedServerReferenceCount(String host) {
      Object o = nonProcessedMap.get(host);
      if ( o == null ) return 0;
      return ((Integer)o).intValue();
   }
   
   private static void sortAbsoluteUrls(String[] in) {
      Arrays.sort(in, new Comparator() {
         public int compare(Object arg0, Object arg1) {
            String sa = (String)arg0;
            String sb = (String)arg1;
            return sa.compareToIgnoreCase(sb);
         }
      });
   }
   
   /**
    * Sorts in place with the higher reference count first and equal counts by case-insensitive
    * name; with counts a=3 and b=5, b comes before a.
    */
   public void sortNonProcessedServersByReferenceCountAndName(String[] in) {
      Arrays.sort(in, new Comparator() {
         public int compare(Object arg0, Object arg1) {
            String sa = (String)arg0;
            String sb = (String)arg1;
            int ca = getNonProcessedServerReferenceCount(sa);
            int cb = getNonProcessedServerReferenceCount(sb);
            if ( ca > cb ) {
               return -1;
            } else if ( ca < cb ) {
               return 1;
            } else {
               return sa.compareToIgnoreCase(sb);
            }
         }
      });
   }
   
   public void writeObject(DataOutputStream dos) throws IOException {
      ObjectTransfer.writeObjectString(dos, "V4.1-C");
      dos.writeInt(whitelistVector.size());
      Iterator iter = whitelistVector.iterator();
      while ( iter.hasNext() ) {
         HtmlPageScannerWhitelistElement whitelistElement = (HtmlPageScannerWhitelistElement)iter.next();
         whitelistElement.writeObject(dos);
      }
      // After the entries come the count map as key/int pairs, then allowAll, matching
      // readObject's order.
      dos.writeInt(nonProcessedMap.size());
      iter = nonProcessedMap.keySet().iterator();
      while ( iter.hasNext() ) {
         String nonProcessedEntry = (String)iter.next();
         Integer valueObject = (Integer)nonProcessedMap.get(nonProcessedEntry);
         ObjectTransfer.writeObjectString(dos, nonProcessedEntry);
         dos.writeInt(valueObject.intValue());
      }
      dos.writeBoolean(allowAll);
   }
   
   public void readObject(DataInputStream dis) throws IOException {
      ObjectTransfer.readObjectString(dis); // version info
      // Entries and counts read here are appended to whatever the object already holds.
      int size = dis.readInt();
      for ( int i=0; i<size; i++ ) {
         HtmlPageScannerWhitelistElement whitelistElement = new HtmlPageScannerWhitelistElement();
         whitelistElement.readObject(dis);
         whitelistVector.addElement(whitelistElement);
      }
      size = dis.readInt();
      for ( int i=0; i<size; i++ ) {
         String nonProcessedEntry = ObjectTransfer.readObjectString(dis);
         int valueObjectInt = dis.readInt();
         Integer valueObject = new Integer(valueObjectInt);
         nonProcessedMap.put(nonProcessedEntry, valueObject);
      }
      allowAll = dis.readBoolean();
   }
   
} // END OF CLASS
