/*
 * Serializes the page scanner result held by WebAdmin.pageScannerThread into an in-memory byte
 * array and returns it as a file download named by the request's filename parameter. The request's
 * comment is stored on the scanner thread first, and the response headers stop the browser from
 * caching the file.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class DownloadPageScannerResultWeblet implements HttpdWebletInterface
{
   public void execute(HttpRequest request, HttpResponse response,HttpdProperties httpdProperty) throws Exception
   {
      String filename = request.getParameterString("filename");
      String comment = request.getParameterString("comment");
      
      // The comment is set before the object is written, so writePageScannerObject sees the new
      // value.
      WebAdmin.pageScannerThread.setComment(comment);
      
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(stream);
      WebAdmin.pageScannerThread.writePageScannerObject(dout);
      // Flushing the data stream moves all buffered bytes into the byte array before toByteArray
      // reads it.
      dout.flush();
      stream.flush();
      dout.close();
      stream.close();

      response.setContentType("application/force-download; name=\"" + filename + "\"");
      response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + filename + "\"");
      response.setAdditionalHeaderField("Expires", "0");
      response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
      response.setAdditionalHeaderField("Pragma", "no-cache");
      response.setContent(stream.toByteArray());
   }
}
