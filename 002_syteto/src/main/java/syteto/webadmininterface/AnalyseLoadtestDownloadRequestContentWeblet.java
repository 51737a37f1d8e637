/*
 * Looks up a cached analysed load test result by key, picks one data record and one of its failure
 * infos, and sends back the request body of the failed URL or one fragment of it. The reply is
 * either a forced download named "download" with an extension found for the contentType parameter,
 * or inline with that content type. Every reply with content carries no-cache headers.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.RequestDispositionBuffer;
import syteto.utils.PerformanceDataRecord;

import java.util.Vector;

/**
 * Returns the request content of an error snapshot of an analysed load test result, or one
 * fragment of a multipart request (multipartFragmentNr), as a file download or, with direct=1,
 * with the given content type. Takes the parameters of AnalyseLoadtestDisplayErrorWeblet.
 */
public class AnalyseLoadtestDownloadRequestContentWeblet implements HttpdWebletInterface {

  public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception {
    String key = request.getParameter("key");
    int dataRecordIndex = request.getParameterAsInt("dataRecordIndex");
    int failureInfoIndex = request.getParameterAsInt("failureInfoIndex");
    String contentType = request.getParameter("contentType");
    int multipartFragmentNr = request.getParameterAsInt("multipartFragmentNr");
    boolean displayInBrowser = request.getParameterAsInt("direct") == 1;

    AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);
    // Without a cached result for the key, a plain text notice is sent instead of the content.
    if (item == null) {
      response.setContentType("text/plain");
      response.println("[no error detail available]");
      return;
    }
    PerformanceDataRecord pdr = item.getPerformanceData().getPerformanceDataRecord()[dataRecordIndex];
    byte content[] = pdr.getFailedUrl(pdr.getFailureInfo()[failureInfoIndex]).getRequestContent();
    // The value -1 keeps the whole body; any other value splits it with RequestDispositionBuffer
    // and sends the fragment at that 0-based index.
    if (multipartFragmentNr != -1) {
      Vector fragmentVector = new RequestDispositionBuffer(content).getFragmentVector();
      content = (byte[])fragmentVector.elementAt(multipartFragmentNr);
    }
    if (displayInBrowser == false) {
      String fileName = "download";
      // a file extension from the content type
      if (contentType != null) {
        // Row 0 of EXTENDED_MIME_MAPPING is skipped; column 1 holds the MIME type and column 0 the
        // extension, and the first case-insensitive match wins, so a row with extension x and the
        // given type makes the name download.x.
        for (int i = 1; i < HttpdProperties.EXTENDED_MIME_MAPPING.length; i++) {
          if (contentType.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1])) {
            fileName += "." + HttpdProperties.EXTENDED_MIME_MAPPING[i][0];
            break;
          }
        }
      }
      response.setContentType("application/force-download; name=\"" + fileName + "\"");
      response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    } else if (contentType != null) {
      // Inline without a contentType parameter, no content type is set here.
      response.setContentType(contentType);
    }
    response.setAdditionalHeaderField("Expires", "0");
    response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    response.setAdditionalHeaderField("Pragma", "no-cache");
    response.setContent(content);
  }
}
