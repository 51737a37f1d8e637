/*
 * Sends the request body of one recorded failure back to the browser. It asks the exec agent named
 * in the request for a single performance data record of a job. It takes the failed URL that
 * belongs to the chosen failure entry and, if asked, narrows its request content to one multipart
 * fragment. The bytes go out either as an attachment download or inline with the given content
 * type, under headers that forbid caching.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.RequestDispositionBuffer;
import syteto.utils.PerformanceDataRecord;

import java.util.Vector;

public class PopupDirectoryNavigatorDisplayLiveErrorDetRequestWeblet implements HttpdWebletInterface {

  @Override
  public void execute(HttpRequest htre, HttpResponse htpr, HttpdProperties hprop) throws Exception {
    long execAgentId = htre.getParameterAsLong("execAgentId");
    int jobId = htre.getParameterAsInt("jobId");
    int requestIndex = htre.getParameterAsInt("dataRecordIndex");
    int responseIndex = htre.getParameterAsInt("failureInfoIndex");
    String contentType = htre.getParameter("contentType");
    int multipartFragmentNr = htre.getParameterAsInt("multipartFragmentNr");
    // Only the value 1 shows the content inline; any other value takes the download branch below.
    boolean displayInBrowser = (htre.getParameterAsInt("direct") == 1) ? true : false;
    // The agent id picks the connection entry, and the command object built from it fetches the
    // record from that agent.
    ExecAgentConnectDataItem execAgentConnectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(
        execAgentId);
    ExecAgentNetCmd execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectDataItem);
    // The start and end index are the same, so one record is requested and it is read as pdr[0].
    PerformanceDataRecord pdr[] = execAgentNetCmd.getSelectedDataRecords(jobId, requestIndex, requestIndex);
    // The failureInfoIndex parameter picks one failure entry of the record, and getFailedUrl maps
    // that entry to the URL whose request bytes are returned.
    byte content[] = pdr[0].getFailedUrl(pdr[0].getFailureInfo()[responseIndex]).getRequestContent();
    // The value -1 keeps the whole body; any other value is an index into the fragments that
    // RequestDispositionBuffer splits out.
    if (multipartFragmentNr != -1) {
      RequestDispositionBuffer rdb = new RequestDispositionBuffer(content);
      Vector fragmentVector = rdb.getFragmentVector();
      content = (byte[])fragmentVector.elementAt(multipartFragmentNr);
    }
    if (displayInBrowser == false) {
      String fileName = "download";
      // change fileName's file extension
      if (fileName.indexOf(".") == -1 && contentType != null) {
        // Row 0 of the mapping table is skipped. The first row whose second column equals
        // contentType, ignoring case, gives its first column as the extension, so a row {ext,
        // type} turns "download" into "download.ext".
        for (int i = 1; i < HttpdProperties.EXTENDED_MIME_MAPPING.length; i++) {
          if (contentType.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1])) {
            fileName += "." + HttpdProperties.EXTENDED_MIME_MAPPING[i][0];
            break;
          }
        }
      }
      // trigger download dialog in browser
      htpr.setContentType("application/force-download; name=\"" + fileName + "\"");
      htpr.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      htpr.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    } else {
      // display in browser window
      if (contentType != null) {
        // With no contentType parameter, the response keeps whatever content type it had by
        // default.
        htpr.setContentType(contentType);
      }
    }
    // These three headers stop the browser from caching the body, so each open fetches it from the
    // agent again.
    htpr.setAdditionalHeaderField("Expires", "0");
    htpr.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate"); // HTTP/1.1
    htpr.setAdditionalHeaderField("Pragma", "no-cache"); // HTTP/1.0
    htpr.setContent(content);
  } // eof execute()
}
