/*
 * Shows a popup form for defining a plug-in template, and saves the template when the form is
 * submitted. execute builds a LoadTestPluginTemplateXmlData either from the request's parameters
 * or from an XML file named by a Base64 path. It then takes one of two branches. With action=save
 * it stores the data in the chosen directory and redirects to the generate weblet. Otherwise it
 * renders the form filled from that data, between the header that htmlHeader writes and the
 * closing tags that htmlFooter writes. The form carries a hidden action=save, so posting it brings
 * the request back here into the save branch. The CONVERT_* codes link the form's type selects to
 * varTypeToString.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.xml.LoadTestPluginTemplateXmlData;

import java.io.IOException;

/**
 * Stateless weblet: each call to execute works only on its request, its response and a locally
 * built data object, so no fields are shared between requests.
 */
public class PopupDirectoryNavigatorCreatePluginWeblet implements HttpdWebletInterface
  {
  /**
   * Pixel height of every blue or yellow section title cell.
   */
  private static final int TABLE_TITLE_HEIGHT = 24;
  /**
   * Pixel height of the rows that hold radio buttons in the initialization and execution sections.
   */
  private static final int TABLE_CELL_HEIGHT = 24;

  /**
   * Number of input parameter rows the form renders. execute calls getInputData(lp) for each lp
   * from 0 to 5, so the data object must answer all six indexes.
   */
  public static final int MAX_INPUT_PARAMS  = 6;
  /**
   * Number of output parameter rows. getOutputData(lp) is called for lp from 0 to 3.
   */
  public static final int MAX_OUTPUT_PARAMS = 4;


  /**
   * Type codes 1 to 6, written as the option values of the convert selects and matched against
   * getConvertTo and getConvertFrom to pre-select an option. varTypeToString maps the same codes
   * back to Java type names.
   */
  public static final int CONVERT_STRING = 1;
  public static final int CONVERT_int = 2;
  public static final int CONVERT_long = 3;
  public static final int CONVERT_float = 4;
  public static final int CONVERT_double = 5;
  public static final int CONVERT_boolean = 6;


  /**
   * Runs in two phases. The first request shows the form. The form's POST brings in action=save,
   * and that second request writes the template and answers only with a redirect, never with HTML.
   */
  public void execute(HttpRequest req, HttpResponse resp, HttpdProperties config) throws Exception
    {
    // The target directory comes Base64-encoded. The encoded form is kept as well, so it can be
    // forwarded unchanged in the hidden field and in the redirect URL.
    String selectDirB64 = req.getParameterString("selectDirB64");
    String selectDir = Base64Decoder.decodeForCGI(selectDirB64);

    String filePathB64 = req.getParameterString("filePathB64");
    // Stays null unless filePathB64 is non-empty. That null is what selects building the data from
    // the request instead of loading it from a file.
    String filePath = null;

    if (filePathB64.length() > 0)
      filePath = Base64Decoder.decodeForCGI(filePathB64);

    LoadTestPluginTemplateXmlData data;

    // With no template path, the data is taken from the request's parameters: the posted form
    // fields when saving, or whatever the first request carries. With a path, an existing template
    // XML is loaded, so the form opens pre-filled for editing.
    if (filePath == null)
      data = new LoadTestPluginTemplateXmlData(req);
    else
      data = LoadTestPluginTemplateXmlData.loadFromXml(filePath);

    // The comparison ignores case, so "SAVE" also takes this branch. Any other value, including an
    // empty one, falls through to rendering the form.
    if (req.getParameterString("action").equalsIgnoreCase("save"))
      {
      // Writes the template into the selected directory. The string it returns is Base64-encoded
      // into the templateFilePathB64 parameter of the redirect.
      String templateXml = data.saveToXml(selectDir);

      resp.addHeaderField("Location", "/syteto/webadmininterface/PopupDirectoryNavigatorGeneratePluginWeblet?selectDirB64=" + selectDirB64 + "&templateFilePathB64=" + Base64Encoder.encodeForCGI(templateXml));
      // A 302 with the Location header above sends the browser straight on to the generate weblet.
      // The return below keeps any page HTML from being written after the redirect.
      resp.setStatus(302, "Found");

      return;
      }

    htmlHeader(req, resp);

    // The form posts back to the same request target, HTML-escaped for the attribute. CheckInput
    // in the page script can cancel the submit when the class name is empty or not a valid
    // identifier.
    resp.println("<FORM NAME=\"inputForm\" ACTION=\"" + Lib.toHtmlText(req.getRequest()) + "\" style=\"display: inline\" onsubmit=\"return CheckInput();\" METHOD=\"POST\">");

    // save location
    resp.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlText(selectDirB64) + "\">");

    // This hidden field is why every submit of this form lands in the save branch of execute.
    resp.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"save\">");

    // The outer layout table puts three columns side by side: general settings, initialization
    // scope and execution scope, with spacer cells between them.
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD NOWRAP VALIGN=TOP>");
    resp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");

    resp.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_TITLE_HEIGHT + ">&nbsp;&nbsp;<B>Plug-in Class Name:</B>&nbsp;&nbsp;</TD>");
    // Like every text value on the page, the class name passes through Lib.toHtmlText before it
    // goes inside a quoted VALUE attribute.
    resp.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"className\" VALUE=\"" + Lib.toHtmlText(data.getClassName()) + "\" class=\"smallFormText\" SIZE=26 MAXLENGTH=40></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP>&nbsp;&nbsp;Allow Multiple Usage:&nbsp;&nbsp;</TD>");
    // When the box is unticked, the browser sends no allowMultipleUsage parameter at all. When it
    // is ticked, the browser sends the value 1.
    resp.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=CHECKBOX NAME=\"allowMultipleUsage\" VALUE=\"1\"" + checked(data.doesAllowMultipleUsage()) + "></TEXTAREA></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP>&nbsp;&nbsp;Plug-in GUI Label:&nbsp;&nbsp;</TD>");
    resp.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"pluginLabel\" VALUE=\"" + Lib.toHtmlText(data.getPluginLabel()) + "\" class=\"smallFormText\" SIZE=26 MAXLENGTH=40></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP VALIGN=TOP>&nbsp;&nbsp;Plug-in Description:&nbsp;&nbsp;</TD>");
    resp.println("<TD NOWRAP class=\"smallFormText\"><TEXTAREA NAME=\"description\" class=\"smallFormText\" COLS=30 ROWS=10>" + Lib.toHtmlText(data.getDescription()) + "</TEXTAREA></TD>");
    resp.println("</TR>");

    resp.println("</TABLE>");
    resp.println("</TD>");

    // separator
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");

    // -----------------------------------------------------------------------

    resp.println("<TD NOWRAP VALIGN=TOP>");
    resp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");

    resp.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2 HEIGHT=" + TABLE_TITLE_HEIGHT + ">&nbsp;&nbsp;<B>Plug-In Initialization</B>&nbsp;</TD></TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    // The constructScope radios submit -1, 1, 2 or 3. The button whose value equals
    // getConstructScope() gets CHECKED. Any other stored value leaves all four unchecked.
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"constructScope\" VALUE=\"-1\"" + checked(data.getConstructScope() == -1) + "></TD>");
    resp.println("<TD NOWRAP>&nbsp;arbitrary / assigned by GUI&nbsp;</TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"constructScope\" VALUE=\"1\"" + checked(data.getConstructScope() == 1) + "></TD>");
    resp.println("<TD NOWRAP>&nbsp;once per test-run / at start of test&nbsp;</TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"constructScope\" VALUE=\"2\"" + checked(data.getConstructScope() == 2) + "></TD>");
    resp.println("<TD NOWRAP>&nbsp;per user / at start of user&nbsp;</TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"constructScope\" VALUE=\"3\"" + checked(data.getConstructScope() == 3) + "></TD>");
    resp.println("<TD NOWRAP>&nbsp;per loop / at start of loop&nbsp;</TD>");
    resp.println("</TR>");

    resp.println("</TABLE>");
    resp.println("</TD>");

    // separator
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=1></TD>");

    // -----------------------------------------------------------------------

    resp.println("<TD NOWRAP VALIGN=TOP>");
    resp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");

    resp.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2 HEIGHT=" + TABLE_TITLE_HEIGHT + ">&nbsp;&nbsp;<B>Plug-In Execution</B>&nbsp;</TD></TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    // The execScope radios submit -1, 1, 2, 3, 5 or 6. Each scope except -1 has its own order
    // select, placed next to it.
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"execScope\" VALUE=\"-1\"" + checked(data.getExecScope() == -1) + "></TD>");
    resp.println("<TD NOWRAP>&nbsp;arbitrary / assigned by GUI&nbsp;</TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"execScope\" VALUE=\"1\"" + checked(data.getExecScope() == 1) + "></TD>");
    resp.print("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;once per test-run, at&nbsp;</TD>");
    // Order selects use 1 for start/before and 0 for end/after. All four order selects are
    // pre-selected from the same getExecOrder() value, so a stored 0 shows "end", "ends", "ends"
    // and "after" at once.
    resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"execOrderGlobal\" class=\"smallFormText\" SIZE=1><OPTION VALUE=\"1\"" + selected(data.getExecOrder() == 1) + ">start</OPTION><OPTION VALUE=\"" + 0 + "\"" + selected(data.getExecOrder() == 0) + ">end</OPTION></SELECT></TD>");
    resp.print("<TD NOWRAP>&nbsp;of test&nbsp;</TD>");
    resp.print("</TR></TABLE></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"execScope\" VALUE=\"2\"" + checked(data.getExecScope() == 2) + "></TD>");
    resp.print("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;per user, when user processing&nbsp;</TD>");
    // Each scope row submits its own select under a different name (execOrderUser here), so all
    // four order values reach the server together with the chosen execScope.
    resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"execOrderUser\" class=\"smallFormText\" SIZE=1><OPTION VALUE=\"1\"" + selected(data.getExecOrder() == 1) + ">starts</OPTION><OPTION VALUE=\"" + 0 + "\"" + selected(data.getExecOrder() == 0) + ">ends</OPTION></SELECT></TD>");
    resp.print("</TR></TABLE></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"execScope\" VALUE=\"3\"" + checked(data.getExecScope() == 3) + "></TD>");
    resp.print("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;per loop, when loop processing&nbsp;</TD>");
    resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"execOrderLoop\" class=\"smallFormText\" SIZE=1><OPTION VALUE=\"1\"" + selected(data.getExecOrder() == 1) + ">starts</OPTION><OPTION VALUE=\"" + 0 + "\"" + selected(data.getExecOrder() == 0) + ">ends</OPTION></SELECT></TD>");
    resp.print("</TR></TABLE></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"execScope\" VALUE=\"5\"" + checked(data.getExecScope() == 5) + "></TD>");
    resp.print("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;bound to one URL,&nbsp;</TD>");
    resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"execOrderUrl\" class=\"smallFormText\" SIZE=1><OPTION VALUE=\"1\"" + selected(data.getExecOrder() == 1) + ">before</OPTION><OPTION VALUE=\"" + 0 + "\"" + selected(data.getExecOrder() == 0) + ">after</OPTION></SELECT></TD>");
    resp.print("<TD NOWRAP>&nbsp;URL is called&nbsp;</TD>");
    resp.print("</TR></TABLE></TD>");
    resp.println("</TR>");

    resp.println("<TR BGCOLOR=\"#EEEEEE\">");
    resp.println("<TD NOWRAP HEIGHT=" + TABLE_CELL_HEIGHT + "><INPUT TYPE=RADIO NAME=\"execScope\" VALUE=\"6\"" + checked(data.getExecScope() == 6) + "></TD>");
    resp.print("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;bound to every URL,&nbsp;</TD>");
    resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"execOrderAllUrls\" class=\"smallFormText\" SIZE=1><OPTION VALUE=\"1\"" + selected(data.getExecOrder() == 1) + ">before</OPTION><OPTION VALUE=\"" + 0 + "\"" + selected(data.getExecOrder() == 0) + ">after</OPTION></SELECT></TD>");
    resp.print("<TD NOWRAP>&nbsp;URLs are called&nbsp;</TD>");
    resp.print("</TR></TABLE></TD>");
    resp.println("</TR>");


    resp.println("</TABLE>");
    resp.println("</TD></TR></TABLE>");

    resp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");

    // -----------------------------------------------------------------------

    resp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");

    // COLSPAN=6 spans the index cell plus the five cells of each input row.
    resp.println("<TD NOWRAP COLSPAN=6 HEIGHT=" + TABLE_TITLE_HEIGHT + " BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;&nbsp;<B>Plug-in Input Parameter</B>&nbsp;&nbsp;/&nbsp;&nbsp;Optional Parameter&nbsp;</TD>");
    resp.print("<TD NOWRAP><SELECT NAME=\"inputOptional\" class=\"smallFormText\" SIZE=1>");

    // The optional marker -1 means every input parameter is mandatory. Options 0 to 5 mark the
    // first optional parameter. For example, "starting from parameter #3" submits 2, because the
    // label shows lp + 1.
    resp.print("<OPTION VALUE=\"-1\"" + selected(data.getInputOptional() == -1) + ">[none - all mandatory]</OPTION>");

    for (int lp=0; lp<MAX_INPUT_PARAMS; lp++)
      resp.print("<OPTION VALUE=\"" + lp + "\"" + selected(data.getInputOptional() == lp) + ">starting from parameter #" + (lp + 1) + "</OPTION>");

    resp.print("</SELECT></TD>");

    resp.println("</TR></TABLE></TD>");

    // Each row's field names carry the zero-based index, so row #1 posts inputLabel0, inputVar0,
    // inputConvert0, inputIsUserInputField0 and inputDefaultValue0.
    for (int lp=0; lp<MAX_INPUT_PARAMS; lp++)
      {
      // cell 1
      resp.println("<TR BGCOLOR=\"#EEEEEE\">");
      resp.println("<TD NOWRAP>&nbsp;&nbsp;#" + (lp + 1) + "&nbsp;&nbsp;</TD>");

      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;GUI Label:&nbsp;</TD>");
      resp.print("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"inputLabel" + lp + "\" VALUE=\"" + Lib.toHtmlText(data.getInputData(lp).getLabel()) + "\" class=\"smallFormText\" SIZE=20 MAXLENGTH=40></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 2
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;local var:&nbsp;</TD>");
      resp.print("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"inputVar" + lp + "\" VALUE=\"" + Lib.toHtmlText(data.getInputData(lp).getLocalVar()) + "\" class=\"smallFormText\" SIZE=20 MAXLENGTH=40></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 3
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;convert to:&nbsp;</TD>");
      // The option values are the CONVERT_* codes. The option whose code equals getConvertTo() for
      // this row is pre-selected.
      resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"inputConvert" + lp + "\" class=\"smallFormText\" SIZE=1>");
      resp.print("<OPTION VALUE=\"" + CONVERT_STRING + "\"" + selected(data.getInputData(lp).getConvertTo() == CONVERT_STRING) + ">String</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_int + "\"" + selected(data.getInputData(lp).getConvertTo() == CONVERT_int) + ">int</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_long + "\"" + selected(data.getInputData(lp).getConvertTo() == CONVERT_long) + ">long</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_float + "\"" + selected(data.getInputData(lp).getConvertTo() == CONVERT_float) + ">float</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_double + "\"" + selected(data.getInputData(lp).getConvertTo() == CONVERT_double) + ">double</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_boolean + "\"" + selected(data.getInputData(lp).getConvertTo() == CONVERT_boolean) + ">boolean</OPTION>");
      resp.print("</SELECT></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 4
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;User Input Field:&nbsp;</TD>");
      // Unlike the other cells, this checkbox posts nothing when unticked and 1 when ticked.
      resp.print("<TD NOWRAP><INPUT TYPE=CHECKBOX NAME=\"inputIsUserInputField" + lp + "\" VALUE=\"1\"" + checked(data.getInputData(lp).isUserInputField()) + "></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 5
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;default value:&nbsp;</TD>");
      resp.print("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"inputDefaultValue" + lp + "\" VALUE=\"" + Lib.toHtmlText(data.getInputData(lp).getDefaultValue()) + "\" class=\"smallFormText\" SIZE=20 MAXLENGTH=40></TD>");
      resp.println("</TR></TABLE></TD>");

      resp.println("</TR>");
      }

    resp.println("</TABLE>");

    resp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");

    // -----------------------------------------------------------------------

    resp.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");

    // COLSPAN=5 here, one less than in the input table, because output rows have no User Input
    // Field cell.
    resp.println("<TD NOWRAP COLSPAN=5 HEIGHT=" + TABLE_TITLE_HEIGHT + " BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.print("<TD NOWRAP>&nbsp;&nbsp;<B>Plug-in Output Parameter</B>&nbsp;&nbsp;/&nbsp;&nbsp;Optional Parameter&nbsp;</TD>");
    resp.print("<TD NOWRAP><SELECT NAME=\"outputOptional\" class=\"smallFormText\" SIZE=1>");

    // Same scheme as the input marker, but with option values 0 to 3 to match MAX_OUTPUT_PARAMS.
    resp.print("<OPTION VALUE=\"-1\"" + selected(data.getOutputOptional() == -1) + ">[none - all mandatory]</OPTION>");

    for (int lp=0; lp<MAX_OUTPUT_PARAMS; lp++)
      resp.print("<OPTION VALUE=\"" + lp + "\"" + selected(data.getOutputOptional() == lp) + ">starting from parameter #" + (lp + 1) + "</OPTION>");

    resp.print("</SELECT></TD>");

    resp.println("</TR></TABLE></TD>");

    // Output rows post outputLabelN, outputVarN, outputConvertN and outputDefaultValueN, with N
    // from 0 to 3.
    for (int lp=0; lp<MAX_OUTPUT_PARAMS; lp++)
      {
      // cell 1
      resp.println("<TR BGCOLOR=\"#EEEEEE\">");
      resp.println("<TD NOWRAP>&nbsp;&nbsp;#" + (lp + 1) + "&nbsp;&nbsp;</TD>");

      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;GUI Label:&nbsp;</TD>");
      resp.print("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"outputLabel" + lp + "\" VALUE=\"" + Lib.toHtmlText(data.getOutputData(lp).getLabel()) + "\" class=\"smallFormText\" SIZE=20 MAXLENGTH=40></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 2
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;local var:&nbsp;</TD>");
      resp.print("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"outputVar" + lp + "\" VALUE=\"" + Lib.toHtmlText(data.getOutputData(lp).getLocalVar()) + "\" class=\"smallFormText\" SIZE=20 MAXLENGTH=40></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 3
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;convert from:&nbsp;</TD>");
      // Pre-selected from getConvertFrom(), not getConvertTo(), because output values are
      // converted from the chosen type.
      resp.print("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"outputConvert" + lp + "\" class=\"smallFormText\" SIZE=1>");
      resp.print("<OPTION VALUE=\"" + CONVERT_STRING + "\"" + selected(data.getOutputData(lp).getConvertFrom() == CONVERT_STRING) + ">String</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_int + "\"" + selected(data.getOutputData(lp).getConvertFrom() == CONVERT_int) + ">int</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_long + "\"" + selected(data.getOutputData(lp).getConvertFrom() == CONVERT_long) + ">long</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_float + "\"" + selected(data.getOutputData(lp).getConvertFrom() == CONVERT_float) + ">float</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_double + "\"" + selected(data.getOutputData(lp).getConvertFrom() == CONVERT_double) + ">double</OPTION>");
      resp.print("<OPTION VALUE=\"" + CONVERT_boolean + "\"" + selected(data.getOutputData(lp).getConvertFrom() == CONVERT_boolean) + ">boolean</OPTION>");
      resp.print("</SELECT></TD>");
      resp.println("</TR></TABLE></TD>");

      // cell 4
      resp.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      resp.print("<TD NOWRAP>&nbsp;default value:&nbsp;</TD>");
      resp.print("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=TEXT NAME=\"outputDefaultValue" + lp + "\" VALUE=\"" + Lib.toHtmlText(data.getOutputData(lp).getDefaultValue()) + "\" class=\"smallFormText\" SIZE=20 MAXLENGTH=40></TD>");
      resp.println("</TR></TABLE></TD>");

      resp.println("</TR>");
      }

    resp.println("</TABLE>");

    resp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
    // Submitting with this button runs CheckInput first, through the form's onsubmit.
    resp.print("<INPUT TYPE=SUBMIT VALUE=\"Save Template and Continue\">");

    // end of form
    resp.print("</FORM>");

    // Closes the body and document that htmlHeader opened, after the form has been closed.
    htmlFooter(resp);
    }

  /**
   * Writes the HTML head, the page script and the title bar. It must run before any form markup,
   * because execute prints the form straight after it.
   */
  private void htmlHeader(HttpRequest req, HttpResponse resp) throws IOException
    {
    resp.println("<HTML>");
    resp.println("<HEAD>");
      // The page declares ISO-8859-1, and EXPIRES 0 asks the browser not to reuse a cached copy of
      // the form.
      resp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      resp.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      resp.println("<TITLE>PRX: Plug-In Template</TITLE>");
      resp.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    resp.println("</HEAD>");
    // The body line comes from SssiGetHtmlBody.htmlBody, given the link colours and the request.
    // htmlFooter writes the matching </BODY>.
    resp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req));

    resp.println("<script type=\"text/javascript\">");
    resp.println("<!--");

    // Brings the popup to the front each time it loads.
    resp.println("window.focus();");

    // Each Popup* function opens a fixed page in a named window, so a repeated click reuses that
    // window instead of opening another.
    resp.println("function PopupWindowAboutProxySniffer() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    resp.println("}");

    resp.println("function PopupHelp() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpDefinePluginTemplate.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    resp.println("}");

    resp.println("function PopupNotImplemented() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    resp.println("}");

    resp.println("function PopupWindowClose() {");
    // Returns focus to the window that opened this popup, and only if that window is still open,
    // before closing the popup itself.
    resp.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    resp.println("window.close();");
    resp.println("return false;");
    resp.println("}");

    resp.println("");
    // Client-side check of the class name, run from the form's onsubmit. Returning false stops the
    // POST, so the save branch of execute is never reached.
    resp.println("function CheckInput() {");
    resp.println("var className = document.inputForm.className.value;");
    resp.println("if (className == \"\")");
    resp.println("  {");
    resp.println("  alert('Input Error: no Plug-in Class Name');");
    resp.println("  return false;");
    resp.println("  }");
    resp.println("for (var x = 0; x < className.length; x++)");
    resp.println("  {");
    resp.println("  var c = className.charAt(x);");
    // Accepts only ASCII letters, digits and underscore. Any other character, including a space,
    // fails.
    resp.println("  var cok = (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9')) || (c == '_'));");
    // The first character must also be a letter. For example, "My_Plugin2" passes, while "2Plugin"
    // and "_Plugin" are rejected here.
    resp.println("  if (cok && (x == 0))");
    resp.println("    cok = (!(((c >= '0') && (c <= '9')) || (c == '_')));");
    resp.println("  if (!cok)");
    resp.println("    {");
    resp.println("      alert('Input Error: invalid Plug-in Class Name - space and special characters are not allowed');");
    resp.println("      return false;");
    resp.println("    }");
    resp.println("  }");
    // Reached only when the name is non-empty and every character passed. The submit then
    // proceeds.
    resp.println("return true;");
    resp.println("}");

    resp.println("");
    resp.println("// -->");
    resp.println("</script>");

    // -----------------------------------------------------------------------
    // title bar
    // -----------------------------------------------------------------------

    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    // Clicking the logo calls PopupWindowAboutProxySniffer, which is defined in the script above.
    resp.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    resp.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Project Navigator - Define Plug-In Template</B></FONT></TD>");

    resp.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    resp.println("<TR>");
    resp.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    // Close uses PopupWindowClose, so the opener regains focus before this popup closes.
    resp.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    resp.println("</TR>");
    resp.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    resp.println("<TR>");
    resp.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    resp.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    resp.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    resp.println("</TR>");
    resp.println("</TABLE>");
    resp.println("</TD>");

    resp.println("</TR></TABLE>");

    resp.println("<HR SIZE=1>");

    // -----------------------------------------------------------------------
    // contents
    // -----------------------------------------------------------------------

    resp.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
    }

  /**
   * Only closes the BODY and HTML elements. The form itself is closed in execute.
   */
  private void htmlFooter(HttpResponse resp)
    {
    resp.println("</BODY>");
    resp.println("</HTML>");
    }

  /**
   * Returns the attribute with a leading space, so it can be appended directly after a closing
   * quote or attribute. It returns an empty string when false.
   */
  private static String checked(boolean val)
    {
    if (val) return(" CHECKED");
    return("");
    }

  /**
   * Same pattern as checked, for OPTION elements.
   */
  private static String selected(boolean val)
    {
    if (val) return(" SELECTED");
    return("");
    }

  /**
   * Maps a CONVERT_* code to its Java type name, for example 4 to "float". Any code outside 1 to 6
   * returns "???" instead of throwing.
   */
  public static String varTypeToString(int varType)
    {
    switch (varType)
      {
      case CONVERT_STRING:  return("String");

      case CONVERT_int:     return("int");

      case CONVERT_long:    return("long");

      case CONVERT_float:   return("float");

      case CONVERT_double:  return("double");

      case CONVERT_boolean: return("boolean");
      }

    return("???");
    }
  }
