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

  public void execute(HttpRequest htre, HttpResponse htpr, HttpdProperties hprop) throws Exception {
    String key = htre.getParameter("key");
    int dataRecordIndex = htre.getParameterAsInt("dataRecordIndex");
    int failureInfoIndex = htre.getParameterAsInt("failureInfoIndex");
    String contentType = htre.getParameter("contentType");
    int multipartFragmentNr = htre.getParameterAsInt("multipartFragmentNr");
    boolean displayInBrowser = htre.getParameterAsInt("direct") == 1;

    AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);
    if (item == null) {
      htpr.setContentType("text/plain");
      htpr.println("[no error detail available]");
      return;
    }
    PerformanceDataRecord pdr = item.getPerformanceData().getPerformanceDataRecord()[dataRecordIndex];
    byte content[] = pdr.getFailedUrl(pdr.getFailureInfo()[failureInfoIndex]).getRequestContent();
    if (multipartFragmentNr != -1) {
      Vector fragmentVector = new RequestDispositionBuffer(content).getFragmentVector();
      content = (byte[])fragmentVector.elementAt(multipartFragmentNr);
    }
    if (displayInBrowser == false) {
      String fileName = "download";
      // a file extension from the content type
      if (contentType != null) {
        for (int i = 1; i < HttpdProperties.EXTENDED_MIME_MAPPING.length; i++) {
          if (contentType.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1])) {
            fileName += "." + HttpdProperties.EXTENDED_MIME_MAPPING[i][0];
            break;
          }
        }
      }
      htpr.setContentType("application/force-download; name=\"" + fileName + "\"");
      htpr.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      htpr.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    } else if (contentType != null) {
      htpr.setContentType(contentType);
    }
    htpr.setAdditionalHeaderField("Expires", "0");
    htpr.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    htpr.setAdditionalHeaderField("Pragma", "no-cache");
    htpr.setContent(content);
  }
}
