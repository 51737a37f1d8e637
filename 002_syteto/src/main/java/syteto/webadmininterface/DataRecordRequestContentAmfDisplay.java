/*
 * Prints an AMF data tree as HTML table rows through two callbacks, one for leaf nodes and one for
 * container nodes. Each call writes one row straight to the response given at construction. Each
 * row shows the node id, an indent of one non-breaking space per depth level followed by - for
 * leaves or + for containers, then the type name and the data. Leaf rows with a non-blank key also
 * get a link that loads a variable-assignment menu into a named iframe, carrying the key and
 * recorded value in Base64 form.
 */
package syteto.webadmininterface;

import syteto.amf.AmfBodyElement;
import syteto.amf.AmfDataInstance;
import syteto.amf.AmfTreeComplexElementInterface;
import syteto.amf.AmfTreeSimpleElementInterface;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.util.Vector;

public class DataRecordRequestContentAmfDisplay implements AmfTreeSimpleElementInterface, AmfTreeComplexElementInterface
{
  /**
   * Never displayed; it serves only as the sample object for the body-element type check in
   * processComplexElement.
   */
  private static final AmfBodyElement genericAmfBodyElement = new AmfBodyElement(null, -1000);

  private HttpRequest req = null;
  private HttpResponse res = null;
  /**
   * Passed through to the assignment menu URL as assignToBodies. indexParam is appended to the
   * same URL as is.
   */
  private boolean assignToBodies = true;
  private String indexParam = null;


  public DataRecordRequestContentAmfDisplay(HttpRequest req, HttpResponse res, boolean assignToBodies, String indexParam)
  {
    this.req = req;
    this.res = res;
    this.assignToBodies = assignToBodies;
    this.indexParam = indexParam;
  }

  public void processSimpleElement(int depth, String amfKey, String recordedValue, AmfDataInstance amfDataInstance, Vector varAssignerMenuFilter)
  {
    res.print("<TR BGCOLOR=\"#EEEEEE\">");

    // id:
    res.print("<TD NOWRAP ALIGN=RIGHT>" + amfDataInstance.getId() + "</TD>");

    // indention:
    res.print("<TD NOWRAP>");
    for (int i=0; i<depth; i++)
      res.print("&nbsp;");
    res.print("-");
    res.print("</TD>");

    // amf data type:
    res.print("<TD NOWRAP>");
    res.print("&nbsp;" + AmfDataInstance.dataTypeToString(amfDataInstance.getDataType()) + "&nbsp;");
    res.print("</TD>");

    // data:
    res.print("<TD NOWRAP>");
    res.print("&nbsp;");
    // A null or whitespace-only key produces no link and no key label; only the value is printed.
    String _amfKey = amfKey;
    if (_amfKey == null) {
      _amfKey = "";
    }
    _amfKey = _amfKey.trim();
    if (_amfKey.length() > 0) {
      String _recordedValue = "";
      if (recordedValue != null) {
        _recordedValue = recordedValue;
      }

      // Key and value are Base64-encoded for the query string, and a null value is sent as an
      // empty string. indexParam follows the encoded value directly, so any parameters it adds
      // need their own leading &.
      final String assignVarMenuUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?" +
      "action=assignVarMenu" +
      "&varAssignerType=" + ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_AMF_DATA_BY_ID +
      "&assignToBodies=" + assignToBodies + 
      "&uniqueAmfId=" + amfDataInstance.getId() +
      "&amfKeyB64=" + Base64Encoder.encodeForCGI(_amfKey) +
      "&recordedValueB64=" + Base64Encoder.encodeForCGI(_recordedValue) +
      indexParam;

      res.print("<A HREF=\"" + assignVarMenuUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to AMF Element\"></A>");

      res.print("&nbsp;");
      res.print(Lib.toHtmlText(_amfKey) + "&nbsp;=&nbsp;");
    }
    if (recordedValue != null) {
      res.print(Lib.toHtmlText(recordedValue));
    }
    res.print("&nbsp;");
    res.print("</TD>");

    res.print("</TR>");
  }

  public void processComplexElement(int depth, String amfKey, AmfDataInstance amfDataInstance, Vector children)
  {
    res.print("<TR BGCOLOR=\"#EEEEEE\">");

    // id:
    res.print("<TD NOWRAP ALIGN=RIGHT>" + amfDataInstance.getId() + "</TD>");

    // indention:
    res.print("<TD NOWRAP>");
    for (int i=0; i<depth; i++)
      res.print("&nbsp;");
    res.print("+");
    res.print("</TD>");

    // The check passes when the sample body element is an instance of this node's runtime class.
    // The node is then cast and shown as a Body row with its target and response, and the method
    // returns before the type and key cells.
    if (amfDataInstance.getClass().isInstance(genericAmfBodyElement)) {
      final AmfBodyElement amfBodyElement = (AmfBodyElement )amfDataInstance;

      // Body name:
      res.print("<TD NOWRAP>");
      // String.valueOf turns a null key into the text null instead of failing.
      res.print("&nbsp;Body&nbsp;" + Lib.toHtmlText(String.valueOf(amfKey)) + "&nbsp;");
      res.print("</TD>");

      // target and response:
      res.print("<TD NOWRAP>");
      res.print("&nbsp;");
      String targetName = amfBodyElement.getTarget();
      res.print("target&nbsp;=&nbsp;");
      if (targetName != null) {
          res.print(Lib.toHtmlText(targetName));
      }
      res.print("&nbsp;" + "&nbsp;" + "&nbsp;");
      String responseName = amfBodyElement.getResponse();
      res.print("response&nbsp;=&nbsp;");
      if (responseName != null) {
          res.print(Lib.toHtmlText(responseName));
      }
      res.print("&nbsp;");
      res.print("</TD>");

      res.print("</TR>");
      return;
    }

    // amf data type:
    res.print("<TD NOWRAP>");
    res.print("&nbsp;" + AmfDataInstance.dataTypeToString(amfDataInstance.getDataType()) + "&nbsp;");
    res.print("</TD>");

    // data:
    res.print("<TD NOWRAP>");
    res.print("&nbsp;");
    if (amfKey != null) {
      res.print(Lib.toHtmlText(amfKey));
    }
    res.print("&nbsp;");
    res.print("</TD>");

    res.print("</TR>");
  }

} // end of DataRecordRequestContentAmfDisplay
