/*
 * Converts the current page scanner session into a proxy data dump and returns it as a binary file
 * download. It builds a PageScannerSessionConverter over the scanner held by
 * WebAdmin.pageScannerThread and can limit it to listed pages and a maximum number of URL calls
 * before converting. If conversion fails, it answers with status 500 and stops. Otherwise it
 * serializes the dump in memory, may load it into the running proxy through ProxyAdminNetCmd, and
 * then sets the download headers and body.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.PageScannerSessionConverter;
import syteto.pagescanner.PageScannerThread;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDumpSessionFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class PopupPageScannerDownloadConvertSessionWeblet implements HttpdWebletInterface
{
  //-------------------------------------------------------------------------------
  public PopupPageScannerDownloadConvertSessionWeblet ()
  {
  }

  //--- HttpdWebletInterface ----------------------------------------------------------------
  @Override
  public void execute (HttpRequest server_request, HttpResponse server_response, HttpdProperties server_properties)
                  throws Exception
  {
    //### get parameters ## from HTML input
    String filename = server_request.getParameterString("filename").trim();
    int selectWebPages = server_request.getParameterAsInt("selectWebPages");
    String pageRanges = server_request.getParameterString("pageRanges").trim();
    int maxUrlsPerWebPage = server_request.getParameterAsInt("maxUrls");
    String comment = server_request.getParameterString("comment").trim();
    // Only the value 1 enables loading; any other value, including 0, leaves the proxy untouched.
    boolean loadSession = (server_request.getParameterAsInt("loadSession") == 1)?true:false;
    int loadSessionTarget = server_request.getParameterAsInt("loadSessionTarget");

    PageScannerThread pageScannerThread = WebAdmin.pageScannerThread;

    //### convert Scanner Session
    PageScannerSessionConverter pageScannerSessionConverter = new PageScannerSessionConverter(pageScannerThread.getHtmlPageScanner(), "", "", comment);
    // Listed ranges apply only in mode 2 with non-empty text; in every other case all pages are
    // converted.
    if (selectWebPages == 2 && pageRanges.length() > 0) // selectWebPages: 2=only listed pages
       pageScannerSessionConverter.setPageRanges(pageRanges);
    // Values below 1 leave the converter's own limit in place.
    if (maxUrlsPerWebPage >= 1)
       pageScannerSessionConverter.setMaxUrlCalls(maxUrlsPerWebPage);  // max URL calls, min 1
    pageScannerSessionConverter.convert();

    if (pageScannerSessionConverter.isSuccessfulConvert() == false)
      {
        // Returning here skips serialization, so no download headers or content are set.
        server_response.setStatus(500, "Internal Error"); // => generates HTTP_ERROR 500
        return;
      }

    //### write PROXY Data Dump to ByteArrayOutputStream
    ByteArrayOutputStream bout = new ByteArrayOutputStream(65536);
    DataOutputStream dout = new DataOutputStream(bout);
    // Closing a ByteArrayOutputStream does not discard its bytes, so toByteArray at the end still
    // returns the full dump.
    pageScannerSessionConverter.getProxyDataDump().writeObject(dout);
    dout.flush();
    bout.flush();
    dout.close();
    bout.close();

    //### do the extra stuff after convert
    if (loadSession)
      {
        // Target 0 installs a default session filter, stored in WebAdminHashtable and sent to the
        // proxy.
        ProxyAdminNetCmd pProxyAdminNetCmd = new ProxyAdminNetCmd (WebAdmin.adminHost, WebAdmin.adminPort);
        if (loadSessionTarget == 0)
          {
            //### apply the default Session Filter
            ProxyDataDumpSessionFilter pProxyDataDumpSessionFilter = new syteto.proxysniffer.ProxyDataDumpSessionFilter();
            pProxyDataDumpSessionFilter.writeToWebAdminHashtable();
            pProxyAdminNetCmd.setSessionFilter(pProxyDataDumpSessionFilter);
          }

        // targets 1 and 2 are loaded as alternate record vectors 0 and 1
        if (loadSessionTarget == 1 || loadSessionTarget == 2)
            pProxyAdminNetCmd.setAlternateRecordVector(loadSessionTarget-1, pageScannerSessionConverter.getProxyDataDump().getProxyData());
      }

    //### set response
    server_response.setContentType("application/force-download; name=\"" +filename+ "\"");
    server_response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
    server_response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" +filename +"\"");
    server_response.setAdditionalHeaderField("Expires", "0");
    server_response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    server_response.setAdditionalHeaderField("Pragma", "no-cache");
    // The serialized dump becomes the response body.
    server_response.setContent(bout.toByteArray());
  }
}
