/*
 * Renders, inside an iframe, a table of the HTML forms found in one recorded HTTP response. Each
 * form gets a title row, a method and action row, an optional target row, and rows for its items
 * and select options. The record comes from the proxy over the admin network command when the
 * index parameter is given, or else from the session display list cache by displayIndex.
 * HtmlContentParser reads the decompressed response body and supplies the forms, which are then
 * sorted by form index. Wherever a value can become a variable, an icon link opens
 * DataRecordVarHandlerIframeWeblet in the DataRecordVarHandlerIframe frame, passing the extractor
 * type, the form position, Base64-encoded values and the same record locator.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.utils.Base64Encoder;
import syteto.utils.HtmlContentParser;
import syteto.utils.HtmlParserForm;
import syteto.utils.HtmlParserFormItem;
import syteto.utils.HtmlParserFormTable;
import syteto.utils.Lib;
import syteto.utils.ParseUrlCgi;

import java.net.URLEncoder;

/*******************************************************************************
 * Displays list of form objects and form items of recorded page in iframe
 ******************************************************************************/

public class DataRecordResponseFormsIframeWeblet implements HttpdWebletInterface
{

  /**
   * Path of the 12x12 icon used as the visible anchor of every variable-extraction link in the
   * table.
   */
  private static String VAR_HANDLER = "/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif";

  /**
   * Turns null into an empty string, so optional names, values and types can be escaped, encoded
   * or concatenated without the text null appearing in the page or in link parameters.
   */
  private static String nullToBlank (String arg)
  {
    return arg != null ? arg : "";
  }

  /**
   * Writes the whole page in one pass. Whichever parameter located the record (index is preferred)
   * is appended to every generated link, so the var handler weblet opens the same record.
   */
  public void execute (HttpRequest request, HttpResponse response,
      HttpdProperties webletProperties) throws Exception
  {
    // retrieve http response
    syteto.proxysniffer.HttpResponse httpResponse;
    ProxyDataRecord record = null;

    // get index parameter from request line
    int index = request.getParameterAsInt("index");
    // -1 is treated as the parameter not being given.
    if (index != -1)
    { // index parameter in request line is set
      // get <ProxyDataRecord> object from server's database
      ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(
          WebAdmin.adminHost, WebAdmin.adminPort);
      record = proxyAdminNetCmd.getRecordVectorElement(index);
    }

    // get displayIndex parameter from request line
    int displayIndex = request.getParameterAsInt("displayIndex");
    // The session cache is used only when index is absent, so index wins if a request carries both
    // parameters.
    if (index == -1 && displayIndex != -1)
    { // displayIndex parameter in request line is set
      // get <ProxyDataRecord> object from session cache
      DisplayListCache displayCache = new DisplayListCache();
      displayCache.getFromSession(request);
      // displayIndex selects an entry of the cached display list, and the proxy data record is
      // taken from that entry.
      record = displayCache.get(displayIndex).getProxyDataRecord();
    }

    // get http response from <ProxyDataRecord> object
    httpResponse = record.getHttpResponse();

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;"
        + "charset=iso-8859-1\">");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\""
        + "/syteto/webadmininterface/htdocs" + "/format.css\">");
    response.println("</HEAD>");

    // SssiGetHtmlBody produces the body opening with zero margins and blue links; the closing BODY
    // tag at the end matches it.
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\""
        + " VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\""
        + " TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", request));

    // generate sorted array with form data:
    HtmlContentParser htmlContentParser = new HtmlContentParser(
        httpResponse.getDecompressedContent(), null);
    // The form table holds the forms the parser found in the body. sortByIndex reorders the array
    // in place, so rows are listed by ascending form index.
    HtmlParserFormTable htmlParserFormTable = htmlContentParser.getFormTable();
    HtmlParserForm htmlParserForm[] = htmlParserFormTable.getForms();
    HtmlParserFormTable.sortByIndex(htmlParserForm);
    // Scratch variables shared by all links; ref is assigned afresh before each link is built.
    String actionOrTargetB64, formActionOrTargetB64, ref;

    response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");

    // One pass per form. Items that are control buttons or labels add no rows.
    for (int i = 0; i < htmlParserForm.length; i++)
    {
      // form object
      response
          .print("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url("
              + "/syteto/webadmininterface/htdocs" + "/resultBackground.gif)\">");
      // The index printed here is the parser's own form index, the same value sent as formIndex.
      // The name is quoted even when empty, showing "".
      response.print("<TD NOWRAP><B>Form [" + htmlParserForm[i].getIndex()
          + "]</B></TD>");
      response.print("<TD NOWRAP WIDTH=100%>&nbsp;<B>\""
          + Lib.toHtmlText(nullToBlank(htmlParserForm[i].getName()))
          + "\"</B></TD>");
      response.println("</TR>");

      // form action
      ParseUrlCgi url = new ParseUrlCgi(htmlParserForm[i].getAction());
      // The action is parsed only to learn whether it carries CGI parameters. The method is
      // printed as the parser returns it.
      response.print("<TR BGCOLOR=\"#EEEEEE\">");
      response.print("<TD NOWRAP>" + htmlParserForm[i].getMethod() + "</TD>");
      response.print("<TD NOWRAP>&nbsp;");

      // Only an action with CGI parameters gets an extraction link. The full action is
      // Base64-encoded for CGI so it travels as one parameter value, while the form name is
      // URL-encoded.
      if (url.hasCgiParameter())
      {
        formActionOrTargetB64 = Base64Encoder.encodeForCGI(htmlParserForm[i]
            .getAction());
        ref = "DataRecordVarHandlerIframeWeblet?action=extractVarMenu"
            + "&varExtractorType=" + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ACTION + "&formIndex="
            + htmlParserForm[i].getIndex() + "&formName="
            + URLEncoder.encode(nullToBlank(htmlParserForm[i].getName()))
            + "&formActionOrTargetB64=" + formActionOrTargetB64;
        // Example: a record opened with index=7 gives links ending in &index=7; with index absent
        // and displayIndex=3 they end in &displayIndex=3.
        if (index != -1)
          ref += "&index=" + index;
        else
          ref += "&displayIndex=" + displayIndex;
        response.println("<A HREF=\"" + ref + "\" TARGET=\""
            + "DataRecordVarHandlerIframe" + "\"><IMG SRC=\"" + VAR_HANDLER
            + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\""
            + "Extract Var from CGI Parameter (Form Action)\"></A>");
      }
      // The escaped action text follows the optional icon in the same cell.
      response.print(Lib.toHtmlText(htmlParserForm[i].getAction()) + "</TD>");
      response.println("</TR>");

      // form target (if any)
      if (htmlParserForm[i].getTarget() != null)
      {
        url = new ParseUrlCgi(htmlParserForm[i].getTarget());
        response.print("<TR BGCOLOR=\"#EEEEEE\">");
        response.print("<TD NOWRAP>Target</TD>");
        response.print("<TD NOWRAP>&nbsp;");
        // Same link as for the action, but with the target extractor type. The target also travels
        // in formActionOrTargetB64, so the extractor type tells the handler which attribute it
        // holds.
        if (url.hasCgiParameter())
        {
          actionOrTargetB64 = Base64Encoder.encodeForCGI(htmlParserForm[i]
              .getTarget());
          ref = "DataRecordVarHandlerIframeWeblet?action=extractVarMenu"
              + "&varExtractorType=" + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_TARGET + "&formIndex="
              + htmlParserForm[i].getIndex() + "&formName="
              + URLEncoder.encode(nullToBlank(htmlParserForm[i].getName()))
              + "&formActionOrTargetB64=" + actionOrTargetB64;
          if (index != -1)
            ref += "&index=" + index;
          else
            ref += "&displayIndex=" + displayIndex;
          response.print("<A HREF=\"" + ref + "\" TARGET=\""
              + "DataRecordVarHandlerIframe" + "\"><IMG SRC=\"" + VAR_HANDLER
              + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\""
              + "Extract Var from CGI Parameter (Form Target)\"></A>");
        }
        response.print(Lib.toHtmlText(htmlParserForm[i].getTarget())
            + "</TD>");
        response.println("</TR>");
      }

      if (htmlParserForm[i].hasFormItems())
      {
        HtmlParserFormItem[] formitems = htmlParserForm[i]
            .getFormItemTable().getFormItems();
        for (int j = 0; j < formitems.length; j++)
        {
          // Skipped buttons and labels still advance j, so formItemIndex is the position in the
          // full item array, not the number of the rendered row.
          if (!formitems[j].isControlButton() && !formitems[j].isLabel())
          {
            response.print("<TR BGCOLOR=\"#EEEEEE\">");
            response.print("<TD NOWRAP>");
            // The type attribute is shown when present, otherwise the parser's item type; if both
            // are null the cell is blank.
            String type = formitems[j].getType();
            if (type == null)
              type = formitems[j].getItemType();
            response.print(nullToBlank(type));
            response.print("</TD>");

            if (formitems[j].hasName())
            { // item has "name"
              // Named items other than option lists get a direct link carrying the item name and
              // recorded value, both Base64-encoded. Option lists get a grey cell instead, because
              // each of their options gets its own link in the rows below.
              if (!formitems[j].isOptionList())
              {
                response.print("<TD NOWRAP>&nbsp;");
                ref = "DataRecordVarHandlerIframeWeblet?"
                    + "action=extractVarMenu" + "&varExtractorType="
                    + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM + "&formIndex="
                    + htmlParserForm[i].getIndex() + "&formName="
                    + URLEncoder.encode(nullToBlank(htmlParserForm[i].getName()))
                    + "&formItemIndex=" + j
                    + "&formParamNameB64="
                    + Base64Encoder.encodeForCGI(nullToBlank(formitems[j]
                        .getName())) + "&recordedValueB64="
                    + Base64Encoder.encodeForCGI(nullToBlank(formitems[j]
                        .getValue()));
                if (index != -1)
                  ref += "&index=" + index;
                else
                  ref += "&displayIndex=" + displayIndex;
                response
                    .print("<A HREF=\""
                        + ref
                        + "\" TARGET=\""
                        + "DataRecordVarHandlerIframe"
                        + "\"><IMG SRC=\""
                        + VAR_HANDLER
                        + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\""
                        + "Extract Var from Form Parameter\"></A>&nbsp;");
              }
              else
              { // option list
                response.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;");
              }
              response.print(Lib.toHtmlText(formitems[j].getName()));
              response.print("<FONT COLOR=BLUE>=</FONT>");
              response.print(Lib.toHtmlText(nullToBlank(formitems[j]
                  .getValue())) + "</TD>");
            }
            else
            { // no "name"
              // Unnamed items show ??? in place of a name and never get an extraction link.
              response.print("<TD NOWRAP>&nbsp;");
              response.print("???");
              response.print("<FONT COLOR=BLUE>=</FONT>");
              response.print(Lib.toHtmlText(nullToBlank(formitems[j]
                  .getValue())) + "</TD>");
            }
            response.println("</TR>");

            // An option list adds one indented row per option after its own row. The value array
            // and the display-text array are read in parallel with the same index k.
            if (formitems[j].isOptionList())
            {
              String optionValues[] = formitems[j].getOptionValues();
              String optionDisplayTexts[] = formitems[j]
                  .getOptionDisplayTexts();
              for (int k = 0; k < optionValues.length; k++)
              {
                // generate option list entry
                response.print("<TR BGCOLOR=\"#EEEEEE\">");
                response.print("<TD>&nbsp;</TD>");
                response.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;");

                String value = optionValues[k];
                String displayText = optionDisplayTexts[k];
                // Built from the option value (only when a link is shown) followed by the quoted
                // display text (only when it is non-blank).
                String compactDisplayText = "";

                // A link is offered only for a non-blank option value of a named list whose
                // display text is not null. Besides the form-item parameters it sends the option
                // index and the trimmed display text. Example: a value of a single space is blank
                // after trimming, so neither a link nor the value is shown.
                if (value.trim().length() > 0 && formitems[j].hasName()
                    && displayText != null)
                {
                  ref = "DataRecordVarHandlerIframeWeblet?action=extractVarMenu"
                      + "&varExtractorType="
                      + ProxySnifferVarExtractorDataInstance.VAR_EXTRACTOR_FROM_FORM_ITEM
                      + "&formIndex="
                      + htmlParserForm[i].getIndex()
                      + "&formName="
                      + URLEncoder.encode(nullToBlank(htmlParserForm[i]
                          .getName()))
                      + "&formItemIndex="
                      + j
                      + "&formParamNameB64="
                      + Base64Encoder.encodeForCGI(nullToBlank(formitems[j]
                          .getName()))
                      + "&formOptionIndex="
                      + k
                      + "&formOptionText="
                      + URLEncoder.encode(displayText.trim())
                      + "&recordedValueB64="
                      + Base64Encoder.encodeForCGI(nullToBlank(value));
                  if (index != -1)
                    ref += "&index=" + index;
                  else
                    ref += "&displayIndex=" + displayIndex;
                  response.print("<A HREF=\"" + ref + "\" TARGET=\""
                      + "DataRecordVarHandlerIframe" + "\"><IMG SRC=\"" + VAR_HANDLER
                      + "\" WIDTH=12 HEIGHT=12 BORDER=0"
                      + " TITLE=\"Var Handler\"></A>&nbsp;");
                  compactDisplayText += value;
                }

                // Example: value de with display text German renders as de followed by three
                // spaces and "German". An option with a blank value shows only the quoted text.
                if (displayText != null && displayText.trim().length() > 0)
                {
                  compactDisplayText += "   \"" + displayText + "\"";
                }

                response.print(Lib.toHtmlText(compactDisplayText, true));
                response.print("</TD>");
                response.print("</TR>");
              }
            }
          }
        }
      }
    }
    // When no forms are found, the closing tags still follow, leaving an empty table.
    response.println("</TABLE>");
    response.println("</BODY>");
    response.println("</HTML>");
  }

}
