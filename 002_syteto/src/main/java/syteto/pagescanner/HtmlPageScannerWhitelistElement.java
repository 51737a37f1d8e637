/*
 * Holds one whitelist entry of protocol, host and port, matches it against a lookup and renders it
 * as a URL. An entry is either built with its three values or created empty and filled by
 * readObject. readObject reads the same sequence that writeObject writes: version marker,
 * protocol, host and port.
 */
package syteto.pagescanner;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HtmlPageScannerWhitelistElement {
   
   private String protocol = null;
   private String host = null;
   private int port = -1;
   
   public HtmlPageScannerWhitelistElement() { // constructor
      
   }
   
   public HtmlPageScannerWhitelistElement(String protocol, String host, int port) { // constructor
      this.protocol = protocol;
      this.host = host;
      this.port = port;
   }
   
   /**
    * This is an overload, not Object.equals: protocol and host compare case-insensitively, port
    * exactly. The fields must be set first, because a null protocol or host here throws
    * NullPointerException.
    */
   public boolean equals(String protocol, String host, int port) {
      if ( this.protocol.equalsIgnoreCase(protocol) == false ) return false;
      if ( this.host.equalsIgnoreCase(host) == false ) return false;
      if ( this.port != port ) return false;
      return true;
   }
   
   public String toURL() {
      String result = protocol + "://" + host;
      if( protocol.equalsIgnoreCase("http") ) { // http
         if ( port != 80 ) result += ":" + port; 
      }
      if( protocol.equalsIgnoreCase("https") ) { // https
         if ( port != 443 ) result += ":" + port; 
      }
      return result;
   }
   
   /*********************************************************************************************
    * Special functions for object transfer
    */
   
   public void writeObject(DataOutputStream dos) throws IOException {
      ObjectTransfer.writeObjectString(dos, "V4.1-C");
      ObjectTransfer.writeObjectString(dos, protocol);
      ObjectTransfer.writeObjectString(dos, host);
      dos.writeInt(port);
   }
   
   public void readObject(DataInputStream dis) throws IOException {
      ObjectTransfer.readObjectString(dis); // version info
      protocol = ObjectTransfer.readObjectString(dis);
      host = ObjectTransfer.readObjectString(dis);
      port = dis.readInt();
   }
   
} // END OF CLASS
