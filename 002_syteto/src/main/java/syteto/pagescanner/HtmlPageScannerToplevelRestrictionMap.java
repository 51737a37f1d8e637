/*
 * Keeps a set of URL path prefixes, stored as map keys with null values, that limit which paths a
 * scan may enter. isNotRestriced accepts a path that starts with any stored prefix, or every path
 * while the set is empty. writeObject and readObject transfer the prefixes as a version marker, a
 * count and the strings.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class HtmlPageScannerToplevelRestrictionMap extends HashMap {

   public HtmlPageScannerToplevelRestrictionMap() {
      super();
   }
  
   /*********************************************************************************************
    * Special map functions
    */
   public void addToplevelUrlPath(String urlPath) {
      // The value is always null and only the key matters, so adding a prefix twice keeps one
      // entry.
      this.put(urlPath, null);
   }
   
   public boolean isNotRestriced(String urlPath) {
      // An empty map means no restriction at all; otherwise urlPath must be non-null.
      if ( this.size() == 0 ) return true;
      Object[] topContextArray = this.keySet().toArray();
      for ( int i=0; i<topContextArray.length; i++ ) {
         String toplevelContext = (String)topContextArray[i];
         // Plain prefix test: with "/shop/" stored, "/shop/cart" passes and "/about" fails.
         if( urlPath.startsWith(toplevelContext) ) {
            return true;
         }
      }
      return false;
   }
   
   /*********************************************************************************************
    * Special functions for object transfer
    */
   
   public void writeObject(DataOutputStream dos) throws IOException {
      ObjectTransfer.writeObjectString(dos, "V4.1-C");
      dos.writeInt(this.size());
      Iterator iter = this.keySet().iterator();
      while ( iter.hasNext() ) {
         String restrictionMapEntry = (String)iter.next();
         ObjectTransfer.writeObjectString(dos, restrictionMapEntry);
      }
   }
   
   public void readObject(DataInputStream dis) throws IOException {
      ObjectTransfer.readObjectString(dis); // version info
      int size = dis.readInt();
      for ( int i=0; i<size; i++ ) {
         String restrictionMapEntry = ObjectTransfer.readObjectString(dis);
         // Entries are added to those already present; the map is not cleared first.
         this.put(restrictionMapEntry, null);
      }
   }
   
} // END OF CLASS
