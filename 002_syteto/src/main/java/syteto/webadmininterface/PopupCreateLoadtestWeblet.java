/*
 * Renders a two-step popup that turns the recorded session into a generated load test program. On
 * the first call (empty action) or a "retry", execute shows a form. It fills the form from request
 * parameters, then from options saved in WebAdminHashtable by an earlier run, then from the dump
 * file's name and comment. Submitting the form sends action=createProgram back into execute. That
 * branch validates the classname, saves every option back into WebAdminHashtable, and shows links
 * that pass the options to DownloadLoadtestWeblet. Each form, error and result page opens with
 * htmlHeader and closes with htmlFooter, which share one layout table left open between them.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDumpInfo;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Weblet behind the load test generation popup. It keeps no per-request fields: all request state
 * lives in the locals of execute, and all state kept between requests lives in WebAdminHashtable
 * under the "createLoadtest..." keys.
 */
public class PopupCreateLoadtestWeblet implements HttpdWebletInterface 
{
  /**
   * Image paths under the admin htdocs folder. htmlHeader uses IMG_BLACK and IMG_TRANSP as spacer
   * images in its sidebar. Most other markup in this class writes the same kind of path inline
   * instead of using these names.
   */
  private static String IMG_WHITE = "/syteto/webadmininterface/htdocs/FFFFFF.gif";
  private static String IMG_TRANSP = "/syteto/webadmininterface/htdocs/XXXXXX.gif";
  private static String IMG_BLACK = "/syteto/webadmininterface/htdocs/000000.gif";
  private static String ARROW_BLUE_LEFT = "/syteto/webadmininterface/htdocs/arrowBlueLeft.gif";
  private static String ARROW_BLUE_WHITE_BLINK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlueWhiteBlinkRight.gif";
  
  /**
   * Logo placed at the top of the dark left-hand sidebar column that htmlHeader opens on every
   * page it writes.
   */
  private static String ZEBRA_LOGO = "/syteto/webadmininterface/htdocs/ZebraLogoFischerBlack.gif";  
  
/**
 * Displays the dialog to generate a load test program.
 *
 * @param request HttpRequest (client request info)
 * @param response HttpResponse (outgoing response info)
 * @param properties HttpdProperties
 */   
public void execute(HttpRequest request, 
                    HttpResponse response, 
                    HttpdProperties properties)
         throws Exception
  {
  // License key. isSslEnabled switches the labels between HTTP and HTTP(S), enables the client
  // certificate row and the PKCS#12 container lookup, and isOnlyDemo picks the edition label in
  // the header.
  Key key = ProxySnifferSettings.key;
  PKCS12Container pkcs12container;
  
  // Selects the branch: "" is the first display, "retry" comes back from a Back link,
  // "createProgram" is the form submit, and anything else falls through to a parameter dump at the
  // end. The code calls trim and equalsIgnoreCase directly on these values, so a missing parameter
  // must come back as a non-null string.
  String action = request.getParameterString("action");
  String classname = request.getParameterString("classname").trim();

  int i;
  // Counters and texts used only by the form branch to build its summary header line.
  int itemListSize, itemListPageBreakCount, itemListHttpDataCount;
  String itemCountText, pageCountText, requestCountText, responseCountText;
  StringTokenizer st;

  // Here we define some initial default values
  int selectContentTest = request.getParameterAsInt("selectContentTest");
  if (selectContentTest == -1) selectContentTest = 0;

  int selectCharEncoding = request.getParameterAsInt("selectCharEncoding");
  // A missing encoding becomes 2, which preselects the ISO-8859-1 option in the form's dropdown.
  if (selectCharEncoding == -1) selectCharEncoding = 2;

  // Checkbox pattern used for every boolean below: only the value 1 keeps the flag true. A browser
  // does not send an unchecked checkbox, so absent means false.
  boolean useBasicAuthFile = true;
  int k = request.getParameterAsInt("useBasicAuthFile");
  if (k != 1) useBasicAuthFile = false;

  boolean addDigestSupport = true;
  k = request.getParameterAsInt("addDigestSupport");
  if (k != 1) addDigestSupport = false;
  int digestSupportOption = request.getParameterAsInt("digestSupportOption");
  // Default 1 preselects the "use common" digest radio button, whose username and password come
  // from the two text fields read just below.
  if (digestSupportOption == -1) digestSupportOption = 1;
  String digestUsername = request.getParameterString("digestUsername").trim();
  String digestPassword = request.getParameterString("digestPassword").trim();

  boolean addNTLMsupport = true;
  k = request.getParameterAsInt("addNTLMsupport");
  if (k != 1) addNTLMsupport = false;
  // No default is substituted here. A -1 leaves every NTLM option unselected, so the browser shows
  // the first one.
  int ntlmSupportOption = request.getParameterAsInt("ntlmSupportOption");

  boolean addPKCS12support = true;
  k = request.getParameterAsInt("addPKCS12support");
  if (k != 1) addPKCS12support = false;
  // Stays -1 unless the request supplies it. The form branch switches it to 1 when an active
  // client certificate exists.
  int pkcs12SupportOption = request.getParameterAsInt("pkcs12SupportOption");
  
  boolean useNextProxyConfig = true;
  k = request.getParameterAsInt("useNextProxyConfig");
  if (k != 1) useNextProxyConfig = false;

  int selectHttpProtocolVersion = request.getParameterAsInt("selectHttpProtocolVersion");
  // Default 1 preselects HTTP/1.1. 0 stands for 1.0 in the form's dropdown.
  if (selectHttpProtocolVersion == -1) selectHttpProtocolVersion = 1;
  boolean allowKeepAlive = true;
  k = request.getParameterAsInt("allowKeepAlive");
  if (k != 1) allowKeepAlive = false;
  boolean stripReferer = true;
  k = request.getParameterAsInt("stripReferer");
  if (k != 1) stripReferer = false;
  boolean acceptAll = true;
  k = request.getParameterAsInt("acceptAll");
  if (k != 1) acceptAll = false;
  // On first display the three HTTP header options are forced on. Otherwise their missing
  // checkboxes would read as false. Values saved in WebAdminHashtable can still override them
  // further down.
  if (action.equalsIgnoreCase(""))
    {
    allowKeepAlive = true;
    stripReferer = true;
    acceptAll = true;
    }
  
  // Only 1 (small) and 2 (large) are accepted from the request. Any other value, including the -1
  // for absent, triggers an automatic choice from the size of the recorded session.
  int codeStructureModel = request.getParameterAsInt("codeStructureModel");
  if (! (codeStructureModel == 1 || codeStructureModel == 2))
    {
    // choose the code model by the size of the recorded session (1 = small, 2 = large)
    DisplayListCache dlc = new DisplayListCache();
    dlc.getFromSession(request);
    // Example: a session of 300 items gets model 2 straight away. A session of 150 items stays at
    // model 1 unless the page check below finds a page with too many URLs.
    if (dlc.getItemListSize() < 220) 
      {
      codeStructureModel = 1;
      }
    else
      {
      codeStructureModel = 2;
      }
    if (codeStructureModel == 1)
      {
      int highestUrlCount = 0;
      DisplayListCacheItem[] pageBreakList = dlc.getItemListPageBreaks();
      // Finds the largest number of URLs behind any single page break, looking each page up by its
      // record id. Example: pages with 12, 40 and 9 URLs give 40. Model 2 is chosen only if 40
      // exceeds ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE.
      for (int j=0; j < pageBreakList.length; j++)
        {
        int urlCount = dlc.getUrlsOfPage(pageBreakList[j].getProxyDataRecord().getId()).length;
        if (urlCount > highestUrlCount) highestUrlCount = urlCount;
        }
      if (highestUrlCount > ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE)
        {
        codeStructureModel = 2;
        }
      }
    
    WebAdminHashtable.setAttribute("createLoadtestCodeStructureModel", new Integer(codeStructureModel));
    }

  String testDescription = request.getParameterString("testDescription").trim();

  // First display only: options saved by the last successful createProgram replace the request
  // values and defaults. The casts rely on the Integer, Boolean and String types written under the
  // same keys in the createProgram branch, so keys and types there must stay in step with this
  // block.
  if (action.equalsIgnoreCase(""))
    {
    Object value = null;
    
    value = WebAdminHashtable.getAttribute("createLoadtestSelectContentTest");
    if (value != null) selectContentTest = ((Integer)value).intValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestSelectCharEncoding");
    if (value != null) selectCharEncoding = ((Integer)value).intValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestUseBasicAuthFile");
    if (value != null) useBasicAuthFile = ((Boolean)value).booleanValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestAddDigestSupport");
    if (value != null) addDigestSupport = ((Boolean)value).booleanValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestDigestSupportOption");
    if (value != null) digestSupportOption = ((Integer)value).intValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestDigestUsername");
    if (value != null) digestUsername = new String((String)value);
    
    value = WebAdminHashtable.getAttribute("createLoadtestDigestPassword");
    if (value != null) digestPassword = new String((String)value);
    
    value = WebAdminHashtable.getAttribute("createLoadtestAddNTLMsupport");
    if (value != null) addNTLMsupport = ((Boolean)value).booleanValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestNtlmSupportOption");
    if (value != null) ntlmSupportOption = ((Integer)value).intValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestAddPKCS12support");
    if (value != null) addPKCS12support = ((Boolean)value).booleanValue();

    value = WebAdminHashtable.getAttribute("createLoadtestPkcs12SupportOption");
    if (value != null) pkcs12SupportOption = ((Integer)value).intValue();
    
    value = WebAdminHashtable.getAttribute("createLoadtestUseNextProxyConfig");
    if (value != null) useNextProxyConfig = ((Boolean)value).booleanValue();

    value = WebAdminHashtable.getAttribute("createLoadtestSelectHttpProtocolVersion");
    if (value != null) selectHttpProtocolVersion = ((Integer)value).intValue();

    value = WebAdminHashtable.getAttribute("createLoadtestAllowKeepAlive");
    if (value != null) allowKeepAlive = ((Boolean)value).booleanValue();

    value = WebAdminHashtable.getAttribute("createLoadtestStripReferer");
    if (value != null) stripReferer = ((Boolean)value).booleanValue();

    value = WebAdminHashtable.getAttribute("createLoadtestAcceptAll");
    if (value != null) acceptAll = ((Boolean)value).booleanValue();

    value = WebAdminHashtable.getAttribute("createLoadtestCodeStructureModel");
    if (value != null) codeStructureModel = ((Integer)value).intValue();

    value = WebAdminHashtable.getAttribute("createLoadtestTestDescription");
    if (value != null) testDescription = new String((String)value);

    // If the classname or description is still empty after the restore, it is taken from the
    // currently loaded dump file.
    if (classname.length() == 0 ||
        testDescription.length() == 0) 
      {
      ProxyDataDumpInfo dumpInfo = WebAdmin.getProxyDataDumpInfo();

      // The inner if belongs to this unbraced outer if, so the filename is used only when the
      // classname is empty. Example: "shop.prxdat" becomes "shop". "my.session.prxdat" becomes
      // "my.session", and the tokenizer in createProgram later reduces that to "my".
      if (classname.length() == 0)
        if (dumpInfo.getFilename() != null) 
          {
          classname = new String(dumpInfo.getFilename()); 
          if (classname.endsWith(".prxdat"))
            {
            classname = classname.substring(0, classname.lastIndexOf("."));
            }
          }
      // The dump file's comment becomes the program description only when the description is still
      // empty after the request and the stored value.
      if (testDescription.length() == 0) 
        if (dumpInfo.getComment() != null) testDescription = new String(dumpInfo.getComment());
      }    
    }

  // Connection helper for the admin host and port. Within this method it is used only to fetch the
  // PKCS#12 container for the form.
  ProxyAdminNetCmd apc = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);

  // Form branch, shared by the first display and by "retry". On a retry the stored-value restore
  // above is skipped, so the values carried in the Back link's query string are shown unchanged.
  if (action.equalsIgnoreCase("") || 
      action.equalsIgnoreCase("retry"))
    {
    // The container stays null without SSL. Its later use in the client certificate row sits
    // behind the same isSslEnabled test, so the two guards must change together.
    pkcs12container = null;
    if (key.isSslEnabled())
      {
      pkcs12container = apc.getPkcs12Container();
      // With an active certificate and no choice made yet, the option defaults to 1, the common
      // certificate from personal settings.
      if (pkcs12container.hasActiveItem() && pkcs12SupportOption == -1) pkcs12SupportOption = 1;
      }
    
    // A null backUrl makes htmlHeader leave out the Back button, since the form is the first step.
    htmlHeader(request, response, key, null);
    
    // The form GETs the same weblet, and its hidden action field routes the submit into the
    // createProgram branch below.
    response.println("<FORM NAME=\"generateForm\" style=\"display: inline\" ACTION=\"" + request.getRequestFile() + "\" METHOD=\"GET\">");
    response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"createProgram\">");
    
    response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1><TR><TD>");
    response.println("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0>");
    
    // Reloads the session's display list to count the selected items, pages and HTTP records for
    // the summary line.
    DisplayListCache dlc = new DisplayListCache();
    dlc.getFromSession(request);
    
    itemListSize = dlc.getItemListSize();
    // Simple pluralisation: 1 gives "1 Item", while 0 or 5 get an "s", as in "0 Items".
    itemCountText = "" + itemListSize + " Item";
    if (itemListSize != 1) itemCountText += "s";
    
    itemListPageBreakCount = dlc.getItemListPageBreakCount();
    pageCountText = "" + itemListPageBreakCount + " Page";
    if (itemListPageBreakCount != 1) pageCountText += "s";
    
    itemListHttpDataCount = dlc.getItemListHttpDataCount();
    
    // Example with SSL and 3 records: "3 HTTP/S Requests", then "3 HTTP/S Requests/Responses".
    // With 1 record the texts read "1 HTTP/S Request/Response".
    requestCountText = "" + itemListHttpDataCount;
    if (! key.isSslEnabled())
      requestCountText += " HTTP Request";
    else
      requestCountText += " HTTP/S Request";
    if (itemListHttpDataCount != 1) requestCountText += "s";
    
    responseCountText = requestCountText + "/Response";
    if (itemListHttpDataCount != 1) responseCountText += "s"; 
    
    // A selection without any HTTP records still shows the form, but the summary line adds a red
    // warning.
    if (itemListHttpDataCount == 0)
      responseCountText += ":&nbsp;&nbsp;&nbsp;<FONT COLOR=\"RED\"><B>Warning: No Data !</B></FONT>";
    
    response.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\">");
    response.println("<TD NOWRAP COLSPAN=4 HEIGHT=22>&nbsp;<B>Load Test Program</B> - " + itemCountText + " selected:&nbsp;&nbsp;" +
                     pageCountText + " - " + responseCountText + "</TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");    
    
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>Java&trade; Classname:</B>&nbsp;<FONT COLOR=RED>*</FONT></TD>");
    // The classname is echoed back through Lib.toHtmlText before it goes into the VALUE attribute.
    // MAXLENGTH limits what the browser lets the user type to 24 characters.
    response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT NAME=\"classname\" VALUE=\"" + Lib.toHtmlText(classname) + "\" SIZE=24 MAXLENGTH=24></TD>");
    response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<B>Java&trade; Code Model:</B></TD>");
    response.println("<TD NOWRAP ALIGN=RIGHT>");
    response.println("&nbsp;<SELECT NAME=\"codeStructureModel\" SIZE=1>");
    // The selected helper adds " SELECTED" to the option matching the current model, either
    // computed or restored.
    response.println("<OPTION VALUE=\"1\"" + selected(codeStructureModel==1) + ">small</OPTION>");
    response.println("<OPTION VALUE=\"2\"" + selected(codeStructureModel==2) + ">large</OPTION>");
    response.println("</SELECT>&nbsp;&nbsp;");
    response.println("</TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>Content Test Algorithm:</B></TD>");
    response.println("<TD NOWRAP COLSPAN=3>");
    response.println("&nbsp;<SELECT NAME=\"selectContentTest\" SIZE=1>");
    // Values 0, 1 and 2 must match the default above and the selectContentTest value passed to the
    // review iframe on the result page.
    response.println("<OPTION VALUE=\"0\"" + selected(selectContentTest==0) + ">[+]&nbsp;&nbsp;&nbsp;apply (heuristic) methods from recorded session to check received content</OPTION>");
    response.println("<OPTION VALUE=\"1\"" + selected(selectContentTest==1) + ">[&plusmn;]&nbsp;&nbsp;&nbsp;compare received content of all URL calls with recorded size (+/- 5%)</OPTION>");
    response.println("<OPTION VALUE=\"2\"" + selected(selectContentTest==2) + ">[&#150;]&nbsp;&nbsp;&nbsp;none - response content test disabled</OPTION>");
    response.println("</SELECT>&nbsp;");
    response.println("</TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>Character Encoding:</B></TD>");
    response.print("<TD NOWRAP COLSPAN=3>&nbsp;<SELECT NAME=\"selectCharEncoding\">");
    // Value 1 is the OS default, 2 is ISO-8859-1 (the default) and 3 is UTF-8.
    response.print("<OPTION VALUE=\"1\"" + selected(selectCharEncoding==1) + ">OS Default</OPTION>");
    response.print("<OPTION VALUE=\"2\"" + selected(selectCharEncoding==2) + ">ISO-8859-1</OPTION>");
    response.print("<OPTION VALUE=\"3\"" + selected(selectCharEncoding==3) + ">UTF-8</OPTION>");
    response.println("</SELECT></TD>");
    response.println("</TR>");
    
    response.println("<TR><TD COLSPAN=4 NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>&nbsp;<FONT COLOR=RED>* required:</FONT>&nbsp;&nbsp;<I>specify a \"simple\" classname for the load test program, with no path and no file extension.</TD></TR>");
    response.println("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=180 HEIGHT=1></TD><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");
    response.println("</TABLE>");
    response.println("</TD></TR></TABLE>");
    
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
    response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1><TR><TD>");
    response.println("<TABLE CELLSPACING=1 CELLPADDING=2 BORDER=0>");
    response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
    response.println("<TD NOWRAP COLSPAN=4>&nbsp;<B>HTTP Protocol Options</B></TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>HTTP Protocol Version:</B></TD>");
    response.println("<TD NOWRAP>");
    // These onChange and onClick hooks call the JavaScript from htmlHeader. That script keeps
    // NTLM, HTTP/1.1 and keep-alive consistent in the browser. The server does not enforce those
    // pairings again.
    response.println("&nbsp;<SELECT NAME=\"selectHttpProtocolVersion\" SIZE=1 onChange=\"noNtlmForHttp10()\">");
    response.println("<OPTION VALUE=\"0\"" + selected(selectHttpProtocolVersion==0) + ">1.0</OPTION>");
    response.println("<OPTION VALUE=\"1\"" + selected(selectHttpProtocolVersion==1) + ">1.1</OPTION>");
    response.println("</SELECT>");
    response.println("</TD>");
    response.println("<TD NOWRAP ALIGN=RIGHT><B>Allow Keep-Alive:</B></TD>");
    response.println("<TD NOWRAP>");
    response.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"allowKeepAlive\" VALUE=\"1\"" + checked(allowKeepAlive) + " onClick=\"noNtlmForNoKeepAlive()\">");
    response.println("</TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>Strip Referer Header Field:</B></TD>");
    response.println("<TD NOWRAP>");
    response.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"stripReferer\" VALUE=\"1\"" + checked(stripReferer) + ">");
    response.println("</TD>");
    response.println("<TD NOWRAP ALIGN=RIGHT><B>Strip Accept Header Field to */* :</B></TD>");
    response.println("<TD NOWRAP>");
    response.println("<INPUT TYPE=\"CHECKBOX\" NAME=\"acceptAll\" VALUE=\"1\"" + checked(acceptAll) + ">");
    response.println("</TD>");
    response.println("</TR>");
    
    // The local String named selected does not clash with the selected method, because Java keeps
    // variable and method names apart. It yields the same " CHECKED" text that
    // checked(useNextProxyConfig) would.
    String selected = "";
    if (useNextProxyConfig) selected = " CHECKED";
    response.println("<TR>");
    if (! key.isSslEnabled())
      response.println("<TD NOWRAP>&nbsp;<B>Load Test over HTTP Proxy:</B></TD>");
    else
      response.println("<TD NOWRAP>&nbsp;<B>Load Test over HTTP(S) Proxy:</B></TD>");
    response.println("<TD NOWRAP COLSPAN=3>");
    response.print("<INPUT TYPE=\"CHECKBOX\" NAME=\"useNextProxyConfig\" VALUE=\"1\"" + selected + ">");
    response.print("&nbsp;Apply next proxy configuration from <A HREF=\"javascript:PopupWindowPersonalSettings()\">personal settings</A>&nbsp;");
    response.println("</TD>");
    response.println("</TR>");
    
    response.println("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=180 HEIGHT=1></TD><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");
    response.println("</TABLE>");
    response.println("</TD></TR></TABLE>");
    
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
    response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=1><TR><TD>");
    response.println("<TABLE CELLSPACING=1 CELLPADDING=2 BORDER=0>");
    response.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
    response.println("<TD NOWRAP COLSPAN=4 NOWRAP>&nbsp;<B>HTTP / SSL Authentication Options</B>&nbsp;</TD>");
    response.println("</TR>");
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>Basic Authentication:</B></TD>");
    response.println("<TD NOWRAP COLSPAN=3>");
    response.print("<INPUT TYPE=\"CHECKBOX\" NAME=\"useBasicAuthFile\" VALUE=\"1\"" + checked(useBasicAuthFile) + ">");
    response.print("&nbsp;Apply individual Basic Authentication per user from input file (basicauth.txt)");
    response.println("</TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>&nbsp;<B>Digest Authentication:</B></TD>");
    response.println("<TD NOWRAP COLSPAN=3><TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
    response.print("<TR>");
    response.print("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"addDigestSupport\" VALUE=\"1\"" + checked(addDigestSupport) + "></TD>");
    // Radio button 2 takes digest credentials per user from a file. Radio button 1 uses the common
    // username and password typed in the row below. Both radio buttons share one name, so only one
    // value is submitted.
    response.print("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"digestSupportOption\" VALUE=\"2\"" + checked(digestSupportOption == 2) + "></TD>");
    response.print("<TD NOWRAP COLSPAN=5>Apply individual Digest Authentication per user from input file (digestauth.txt)</TD>");
    response.print("</TR>");
    response.print("<TR>");
    response.print("<TD NOWRAP>&nbsp;</TD>");
    response.print("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"digestSupportOption\" VALUE=\"1\"" + checked(digestSupportOption == 1) + "></TD>");
    response.print("<TD NOWRAP>use common&nbsp;</TD>");
    response.print("<TD NOWRAP>&nbsp;Username:&nbsp;&nbsp;</TD>");
    response.print("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"digestUsername\" VALUE=\"" + Lib.toHtmlText(digestUsername) + "\" SIZE=14 MAXLENGTH=64></TD>");
    response.print("<TD NOWRAP>&nbsp;Password:&nbsp;</TD>");
    // The stored digest password is written back into the password field's VALUE attribute, so it
    // survives a redisplay of the form.
    response.print("<TD NOWRAP><INPUT TYPE=\"PASSWORD\" NAME=\"digestPassword\" VALUE=\"" + Lib.toHtmlText(digestPassword) + "\" SIZE=14 MAXLENGTH=64></TD>");
    response.print("</TR>");
    response.println("</TABLE></TD>");
    response.println("</TR>");
    
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;<B>NTLM Authentication:</B></TD>");
    response.println("<TD NOWRAP COLSPAN=3>");
    // Ticking NTLM calls http11ForNtlm, which switches the version to 1.1 and turns keep-alive on.
    response.print("<INPUT TYPE=\"CHECKBOX\" NAME=\"addNTLMsupport\" VALUE=\"1\"" + checked(addNTLMsupport) + " onClick=\"http11ForNtlm()\">&nbsp;");
    response.print("<SELECT NAME=\"ntlmSupportOption\" SIZE=1>");
    response.print("<OPTION VALUE=\"1\"" + selected(ntlmSupportOption==1) + ">use common NTLM account from personal settings</OPTION>");
    response.print("<OPTION VALUE=\"2\"" + selected(ntlmSupportOption==2) + ">apply individual NTLM account per user from input file (ntlmauth.txt)</OPTION>");
    response.print("</SELECT>");
    response.println("</TD>");
    response.println("</TR>");
    
    // The client certificate row appears only with SSL. Without an active certificate, only the
    // per-user file option 2 is offered, and it is preselected.
    if (key.isSslEnabled())
      {
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;<B>HTTPS Client Certificates:</B></TD>");
      response.println("<TD NOWRAP COLSPAN=3>");
      response.print("<INPUT TYPE=\"CHECKBOX\" NAME=\"addPKCS12support\" VALUE=\"1\"" + checked(addPKCS12support) + ">&nbsp;");
      response.print("<SELECT NAME=\"pkcs12SupportOption\" SIZE=1>");
      if (pkcs12container.hasActiveItem())
        {
        response.print("<OPTION VALUE=\"1\"" + selected(pkcs12SupportOption==1) + ">use common, active PKCS#12 certificate from personal settings</OPTION>");
        response.print("<OPTION VALUE=\"2\"" + selected(pkcs12SupportOption==2) + ">apply individual PKCS#12 certificate per user from input file (pkcs12auth.txt)</OPTION>");
        }
      else
        {
        response.print("<OPTION VALUE=\"2\" SELECTED>apply individual PKCS#12 certificate per user from input file (pkcs12auth.txt)</OPTION>");
        }
      response.print("</SELECT>");
      }
    else
      {
      // Without SSL there is no dropdown. This hidden field still submits option 2, so
      // pkcs12SupportOption always arrives with the createProgram request.
      response.print("<INPUT TYPE=HIDDEN NAME=\"pkcs12SupportOption\" VALUE=\"2\">");
      }
    response.println("</TD>");
    response.println("</TR>");
    
    response.println("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=180 HEIGHT=1></TD><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD></TR>");
    response.println("</TABLE>");
    response.println("</TD></TR></TABLE>");
    
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
    response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
    response.println("<TABLE CELLSPACING=0 CELLPADDING=3 BORDER=0>");
    response.println("<TR>");
    response.println("<TD NOWRAP><B>Program Description:&nbsp;<FONT COLOR=RED>&sup1;</FONT></B></TD>");
    // The description is optional. The footnote says it is shown as a hint in the Project
    // Navigator.
    response.println("<TD NOWRAP COLSPAN=3>&nbsp;<INPUT TYPE=TEXT NAME=\"testDescription\" VALUE=\"" + Lib.toHtmlText(testDescription) + "\" SIZE=78 MAXLENGTH=78></TD>");
    response.println("</TR>");
    response.println("<TR>");
    response.println("<TD COLSPAN=1 NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD>");
    response.println("<TD COLSPAN=3 NOWRAP><FONT COLOR=RED>&sup1; recommended:</FONT>&nbsp;&nbsp;<I>will be displayed as hint in Project Navigator</I></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD></TR></TABLE>");
    
    response.println("</FORM>");
    
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
      // Puts the cursor in the classname field, the only required input.
      response.println("document.generateForm.classname.focus();");
    response.println("// -->");
    response.println("</script>");
    
    htmlFooter(response);
    // The return keeps the form page from running into the createProgram branch or the parameter
    // dump.
    return;
    }
   
  // Submit branch: validates the classname, saves the options and shows the save and download
  // page.
  if (action.equalsIgnoreCase("createProgram"))
    {
    DirectoryNavigatorStoreContext context;
    
    // call is the Back URL. It re-enters this weblet with action=retry and all form values in its
    // query string, so the form comes back exactly as submitted. Free-text values go through the
    // one-argument URLEncoder.encode, which uses the platform's default charset.
    String call = request.getRequest() + 
                  "?action=retry" + 
                  "&classname=" + URLEncoder.encode(classname);
    call += "&selectContentTest=" + selectContentTest;
    call += "&selectCharEncoding=" + selectCharEncoding;
    
    if (addPKCS12support == true)
      call += "&addPKCS12support=1";
    else
      call += "&addPKCS12support=0";
    call += "&pkcs12SupportOption=" + pkcs12SupportOption;
    
    // Unlike the other flags, useBasicAuthFile is appended only when true. On a retry its absence
    // still reads as false through the checkbox pattern.
    if (useBasicAuthFile == true)
      call += "&useBasicAuthFile=1";
    if (addDigestSupport == true)
      call += "&addDigestSupport=1";
    else
      call += "&addDigestSupport=0";
    call += "&digestSupportOption=" + digestSupportOption;
    call += "&digestUsername=" + URLEncoder.encode(digestUsername);
    call += "&digestPassword=" + URLEncoder.encode(digestPassword);
    
    if (addNTLMsupport == true)
      call += "&addNTLMsupport=1";
    else
      call += "&addNTLMsupport=0";
    call += "&ntlmSupportOption=" + ntlmSupportOption;
    
    if (useNextProxyConfig == true)
      call += "&useNextProxyConfig=1";
    else
      call += "&useNextProxyConfig=0";
    
    call += "&selectHttpProtocolVersion=" + selectHttpProtocolVersion;
    if (allowKeepAlive == true)
      call += "&allowKeepAlive=1";
    else
      call += "&allowKeepAlive=0";
    if (stripReferer == true)
      call += "&stripReferer=1";
    else
      call += "&stripReferer=0";
    if (acceptAll == true)
      call += "&acceptAll=1";
    else
      call += "&acceptAll=0";
    
    call += "&codeStructureModel=" + codeStructureModel;
    call += "&testDescription=" + URLEncoder.encode(testDescription); 
    
    // filename becomes the first dot-separated part of the classname, or null if there is none.
    // StringTokenizer skips empty tokens: "Shop.java" gives "Shop", ".java" gives "java", and
    // "..." gives no token at all.
    String filename = null;
    if (classname.trim().length() == 0) 
      {
      // finish with html error alert
      }
    else
      {
      st = new StringTokenizer(classname, ".");
      if (st.hasMoreTokens() == false) 
        {
        // finish with html error alert
        }
      else
        {
        filename = st.nextToken().trim();
        if (filename.trim().length() == 0)
          {
          // finish with html error alert
          filename = null;
          }
        }
      }    
    
    // Every empty-name case above ends here with an error page whose links lead back to the
    // pre-filled form.
    if (filename == null)
      {
      htmlHeader(request, response, key, call);
      
      response.println("&nbsp;<BR>");
      response.println("<B><FONT COLOR=RED>Error:&nbsp;&nbsp;</FONT>Java&trade; Classname required</B><P>");      
      
      response.println("<TABLE CELLSPACING=0 CELLPADDING=3 BORDER=0><TR>");
      response.println("<TD><A HREF=\"" + call + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Back\"></A></TD>");
      response.println("<TD>&nbsp;</TD>");
      response.println("<TD><A HREF=\"" + call + "\">back to previous menu</A></TD>");
      response.println("</TR></TABLE>");
      
      htmlFooter(response);
      return;
      }
    
    // The name must be ASCII letters, digits and underscores, starting with a letter. Example:
    // "Load-Test" fails on '-', and "9Shop" fails on its first character.
    if (!classnameValid(filename))
      {
      htmlHeader(request, response, key, call);
      
      response.println("&nbsp;<BR>");
      // The rejected name is passed through the two-argument Lib.toHtmlText before being shown.
      response.println("<B><FONT COLOR=RED>Error:&nbsp;&nbsp;</FONT>Java&trade; Classname invalid: \"" + Lib.toHtmlText(filename, true) + "\"</B><BR>");
      response.println("&nbsp;<BR>Valid characters for a classname are only '0'..'9', 'A'..'Z', 'a'..'z' and '_'.<BR>");
      response.println("The first character must be a letter.<P>"); 
      
      response.println("<TABLE CELLSPACING=0 CELLPADDING=3 BORDER=0><TR>");
      response.println("<TD><A HREF=\"" + call + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Back\"></A></TD>");
      response.println("<TD>&nbsp;</TD>");
      response.println("<TD><A HREF=\"" + call + "\">back to previous menu</A></TD>");
      response.println("</TR></TABLE>");
      
      htmlFooter(response);
      return;
      }
    
    // Options are saved only after validation passes, so an invalid submit leaves the earlier
    // values in place. The keys and wrapper types here are exactly what the first-display restore
    // reads and casts.
    WebAdminHashtable.setAttribute("createLoadtestSelectContentTest"    ,      new Integer(selectContentTest));
    WebAdminHashtable.setAttribute("createLoadtestSelectCharEncoding"   ,      new Integer(selectCharEncoding));
    WebAdminHashtable.setAttribute("createLoadtestUseBasicAuthFile"     ,      new Boolean(useBasicAuthFile));
    WebAdminHashtable.setAttribute("createLoadtestAddDigestSupport"     ,      new Boolean(addDigestSupport));
    WebAdminHashtable.setAttribute("createLoadtestDigestSupportOption"  ,      new Integer(digestSupportOption));
    WebAdminHashtable.setAttribute("createLoadtestDigestUsername"       ,      new String(digestUsername));
    WebAdminHashtable.setAttribute("createLoadtestDigestPassword"       ,      new String(digestPassword));
    WebAdminHashtable.setAttribute("createLoadtestAddNTLMsupport"       ,      new Boolean(addNTLMsupport));
    WebAdminHashtable.setAttribute("createLoadtestNtlmSupportOption"    ,      new Integer(ntlmSupportOption));
    WebAdminHashtable.setAttribute("createLoadtestAddPKCS12support"     ,      new Boolean(addPKCS12support));
    WebAdminHashtable.setAttribute("createLoadtestPkcs12SupportOption"  ,      new Integer(pkcs12SupportOption));
    WebAdminHashtable.setAttribute("createLoadtestUseNextProxyConfig"   ,      new Boolean(useNextProxyConfig));
    WebAdminHashtable.setAttribute("createLoadtestSelectHttpProtocolVersion" , new Integer(selectHttpProtocolVersion));
    WebAdminHashtable.setAttribute("createLoadtestAllowKeepAlive"       ,      new Boolean(allowKeepAlive));
    WebAdminHashtable.setAttribute("createLoadtestStripReferer"         ,      new Boolean(stripReferer));
    WebAdminHashtable.setAttribute("createLoadtestAcceptAll"            ,      new Boolean(acceptAll));
    WebAdminHashtable.setAttribute("createLoadtestCodeStructureModel"   ,      new Integer(codeStructureModel));
    WebAdminHashtable.setAttribute("createLoadtestTestDescription"      ,      new String(testDescription));
    
    // Query string for the download weblet. Unlike call, a boolean is appended only when true, so
    // a missing flag is read as false.
    String additionalParams = "";
    additionalParams += "&selectHttpProtocolVersion=" + selectHttpProtocolVersion;    
    if (useNextProxyConfig == true) additionalParams += "&useNextProxyConfig=1";
    if (allowKeepAlive == true)     additionalParams += "&allowKeepAlive=1";
    if (stripReferer == true)       additionalParams += "&stripReferer=1";
    if (acceptAll == true)          additionalParams += "&acceptAll=1";
    if (useBasicAuthFile == true)   additionalParams += "&useBasicAuthFile=1";
    if (addDigestSupport == true)   additionalParams += "&addDigestSupport=1";
    if (addNTLMsupport == true)     additionalParams += "&addNTLMsupport=1";
    if (addPKCS12support == true)   additionalParams += "&addPKCS12support=1";
    additionalParams += "&digestSupportOption=" + digestSupportOption;
    additionalParams += "&digestUsername=" + URLEncoder.encode(digestUsername);
    additionalParams += "&digestPassword=" + URLEncoder.encode(digestPassword);
    additionalParams += "&ntlmSupportOption=" + ntlmSupportOption;
    additionalParams += "&pkcs12SupportOption=" + pkcs12SupportOption;
    additionalParams += "&selectContentTest=" + selectContentTest;
    additionalParams += "&selectCharEncoding=" + selectCharEncoding;
    additionalParams += "&codeStructureModel=" + codeStructureModel;
    additionalParams += "&testDescription=" + URLEncoder.encode(testDescription);

    // filename is concatenated without encoding. classnameValid has already limited it to letters,
    // digits and underscores. The same link with &displayOnly=1 opens the program in a new window
    // instead.
    String displayLink = "/syteto/webadmininterface/DownloadLoadtestWeblet?classname=" + filename + additionalParams;
    
    htmlHeader(request, response, key, call);

    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");
    response.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD COLSPAN=3 HEIGHT=22>&nbsp;&nbsp;<B>Load Test Program <FONT COLOR=RED>" + filename + ".java</FONT> ready to save.</B></TD></TR>");
    
    response.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10></TD></TR>");
    
    response.println("<TR><TD NOWRAP VALIGN=TOP>");
    
    // Small directory tree shown in an iframe named PopupStoreDataIframe, to the left of the save
    // button.
    String iframeName = "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet";
    response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3><TR><TD>");
    response.println("<IFRAME SRC=\"" + iframeName + 
                     "\" WIDTH=\"" + 250 + 
                     "\" HEIGHT=\"" + 425 + 
                     "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupStoreDataIframe\"></IFRAME>");
    response.println("</TD></TR></TABLE>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=19><BR>");
    
    // The store context pairs the target file name (e.g. "Shop.java") with the download link.
    // setCreateLoadtestPluginClasses is called before getObjectString, so its setting is carried
    // in the serialised string placed in the action parameters.
    context = new DirectoryNavigatorStoreContext(filename + ".java", displayLink);
    context.setCreateLoadtestPluginClasses();
    String actionParams = "?action=storeNewFile&context=" + context.getObjectString();
    
    // onSubmit calls PopupWindowDirectoryNavigatorForm, which opens the navigator with
    // storeNewFile and the context, then returns false. So this POST is never actually sent, and
    // the popup closes itself about 3 seconds later.
    response.println("<FORM style=\"display: inline\" NAME=\"saveLoadTestForm\" ACTION=\"" + request.getRequest() + "\" onSubmit=\"return PopupWindowDirectoryNavigatorForm('" + actionParams + "');\" METHOD=POST>");
    response.println("<INPUT NAME=\"saveLoadTestFormSubmit\" TYPE=SUBMIT VALUE=\"Save Load Test Program\">");
    response.println("</FORM>");
    
    response.println("</TD><TD NOWRAP>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=42 HEIGHT=1>");
    response.println("</TD><TD NOWRAP VALIGN=TOP  WIDTH=100%>");
    
    response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");
    response.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"" + displayLink + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/fileDownload.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Download\"></A></TD>");
    response.println("<TD>&nbsp;&nbsp;</TD>");
    response.println("<TD NOWRAP>Display Load Test Program <A HREF=\"" + displayLink + "&displayOnly=1" + "\" TARGET=\"_BLANK\">" + filename + ".java</A></TD>");
    response.println("</TR>");
    
    response.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12></TD></TR>");
    
    String link = "javascript:PopupWindowStoreData()"; 
    response.println("<TR><TD COLSPAN=3 WIDTH=100%><TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3 WIDTH=98%><TR><TD><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");
    response.println("<TR BGCOLOR=\"#CCCCCC\"><TD NOWRAP HEIGHT=20>&nbsp;&nbsp;<B>Response Test Summary</B>&nbsp;&nbsp;</TD><TD ALIGN=CENTER><A HREF=\"" + link + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/saveSession.gif\" WIDTH=20 HEIGHT=18 BORDER=0 TITLE=\"Save Session\"></A></TD></TR>");
    // The review iframe gets the chosen content test algorithm, so its summary matches the option
    // the user picked.
    iframeName = "/syteto/webadmininterface/CreateLoadtestReviewContentTestIframeWeblet?selectContentTest=" + selectContentTest;
    response.println("<TR><TD COLSPAN=2 WIDTH=100%><IFRAME SRC=\"" + iframeName + 
                     "\" WIDTH=\"100%\"" +
                     " HEIGHT=\"" + 371  + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"ReviewContentTestIframe\"></IFRAME></TD></TR>");
    response.println("</TD></TR></TABLE></TABLE></TD></TR>");
    response.println("</TABLE>");
    
    response.println("</TD></TR></TABLE>");
   
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
      // Focuses the save button, so pressing Enter starts the save dialog straight away.
      response.println("document.saveLoadTestForm.saveLoadTestFormSubmit.focus();");
    response.println("// -->");
    response.println("</script>");
    
    htmlFooter(response);
    return;
    }

  // Any other action just lists the request parameters, escaped, before the footer. This path
  // writes no htmlHeader output.
  String[] keys = request.getParameterNames();
  for (i=0; i < keys.length; i++)
    {
    response.println(Lib.toHtmlText(keys[i]) + " = " + Lib.toHtmlText(request.getParameterString(keys[i])) + "<BR>");
    }

  htmlFooter(response);
  }


  /**
   * Writes the HTML head, the popup JavaScript helpers and the title bar with its buttons, then
   * opens a three-column layout table whose last cell is left open for the page content.
   * htmlFooter must be called afterwards to close it. A non-null backUrl adds a Back button that
   * links to it.
   */
  private void htmlHeader(HttpRequest request,
                          HttpResponse response,
                          Key key,
                          String backUrl)
          throws IOException
    {
    response.println("<HTML>");
    response.println("<HEAD>");
    // The page declares ISO-8859-1. The free-text form values are echoed back into it.
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    if (! key.isSslEnabled()) 
      response.println("<TITLE>PRX: Generate HTTP Load Test Program</TITLE>");
    else
      response.println("<TITLE>PRX: Generate HTTP(S) Load Test Program</TITLE>");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");
    // The BODY tag comes from SssiGetHtmlBody.htmlBody, given blue link colours and the request.
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");
    // The help page is chosen by reading the action parameter again. The createProgram page gets
    // the step-2 help, and every other page gets the first-step help.
    if (request.getParameterString("action").equalsIgnoreCase("createProgram"))
      {
      response.println("function PopupHelp() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpGenerateLoadTestStep2.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");
      }
    else
      {
      response.println("function PopupHelp() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpGenerateLoadtest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");
      }
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");
    response.println("function PopupWindowPersonalSettings() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=1130,height=675,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupWindowDirectoryNavigator() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    response.println("}");
    // Used as the save form's onSubmit. It opens the navigator in the window named
    // "DirectoryNavigator", closes this popup after 3000 ms, and returns false to cancel the
    // form's own submit. PopupWindowDirectoryNavigator and PopupWindowStoreData use the same
    // window name, so each call reuses one window.
    response.println("function PopupWindowDirectoryNavigatorForm(params) {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" + params, \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    response.println("window.setTimeout(\"window.close()\", 3000);");
    response.println("return false;");
    response.println("}");
    response.println("function PopupWindowStoreData() {");
    response.println("  F = window.open(\"/syteto/webadmininterface/PopupStoreDataWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupWindowClose() {");
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");
    // These three functions keep the form consistent. Ticking NTLM forces 1.1 with keep-alive.
    // Picking 1.0 clears NTLM and keep-alive and shows a warning. Unticking keep-alive clears
    // NTLM, and ticking it forces 1.1. They refer to generateForm, which exists only on the form
    // page.
    response.println("function http11ForNtlm() {");
    response.println("if (document.generateForm.addNTLMsupport.checked == true)");
    response.println("  {");
    response.println("  document.generateForm.selectHttpProtocolVersion.value = \"1\";");
    response.println("  document.generateForm.allowKeepAlive.checked=true;");
    response.println("  }");
    response.println("}");
    response.println("function noNtlmForHttp10() {");
    response.println("if (document.generateForm.selectHttpProtocolVersion.value == \"0\")");
    response.println("  {");
    response.println("  document.generateForm.addNTLMsupport.checked=false;");
    response.println("  document.generateForm.allowKeepAlive.checked=false;");
    response.println("  alert('Warning: executing load tests with HTTP protocol version 1.0 is not recommended.');");
    response.println("  }");
    response.println("if (document.generateForm.selectHttpProtocolVersion.value == \"1\")");
    response.println("  {");
    response.println("  document.generateForm.allowKeepAlive.checked=true;");
    response.println("  }");
    response.println("}");
    response.println("function noNtlmForNoKeepAlive() {");
    response.println("if (document.generateForm.allowKeepAlive.checked == false)");
    response.println("  {");
    response.println("  document.generateForm.addNTLMsupport.checked=false;");
    response.println("  }");
    response.println("if (document.generateForm.allowKeepAlive.checked == true)");
    response.println("  {");
    response.println("  document.generateForm.selectHttpProtocolVersion.value = \"1\";");
    response.println("  }");
    response.println("}");
    response.println("// -->");
    response.println("</script>");
    
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    if (! key.isSslEnabled()) 
      response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Generate HTTP Load Test Program</B></FONT></TD>");
    else
      response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Generate HTTP(S) Load Test Program</B></FONT></TD>");
    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=22 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowDirectoryNavigator()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" TITLE=\"Project Navigator\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    // The Back button adds an icon cell and a spacer cell. That is why the spacer row below spans
    // 10 columns instead of 8 (Help, Navigator, Refresh and Close, each followed by a spacer).
    if (backUrl != null)
      {
      response.println("<TD ALIGN=CENTER><A HREF=\"" + backUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/back.gif\" TITLE=\"Back to Previous Menu\" WIDTH=20 HEIGHT=14 BORDER=0></A></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      }
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:location.reload()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    if (backUrl != null)
      response.println("<TR><TD COLSPAN=10><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    else
      response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    // The label row must match the icon row cell for cell, including the optional Back pair, so
    // each caption sits under its icon.
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=22 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Project<BR>Navigator</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    if (backUrl != null) 
      {
      response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Back</FONT></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      }
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Refresh</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");    
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR></TABLE>"); 
    
    response.println("<HR SIZE=1>");
    
    // Outer layout: a 150-pixel black sidebar, a 20-pixel gap, then the content cell. That content
    // cell is still open when this method returns.
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 HEIGHT=85% WIDTH=100%><TR>");
    
    response.println("<TD NOWRAP VALIGN=TOP BGCOLOR=\"#000000\" WIDTH=150><CENTER>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
    response.println("<IMG SRC=\"" + ZEBRA_LOGO + "\" WIDTH=141 HEIGHT=119 BORDER=0>");
    response.println("<BR><IMG SRC=\"" + IMG_BLACK + "\" WIDTH=1 HEIGHT=9><BR>");
    // The edition label checks isOnlyDemo first, then picks the SSL or non-SSL wording.
    if (key.isOnlyDemo()) 
      response.println("<FONT COLOR=\"#FFCC33\">Proxy Sniffer<BR>Free Edition</FONT><BR><IMG SRC=\"" + IMG_BLACK + "\" WIDTH=1 HEIGHT=8>");
    else
      if (! key.isSslEnabled()) 
        response.println("<FONT COLOR=\"#FFCC33\">Proxy Sniffer<BR>Enhanced Edition</FONT><BR><IMG SRC=\"" + IMG_BLACK + "\" WIDTH=1 HEIGHT=8>");
      else
        response.println("<FONT COLOR=\"#FFCC33\">Proxy Sniffer<BR>Professional Edition</FONT><BR><IMG SRC=\"" + IMG_BLACK + "\" WIDTH=1 HEIGHT=8>");
    response.println("</CENTER></TD>");
    response.println("<TD><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=20 HEIGHT=1></TD>");
    response.println("<TD VALIGN=TOP>");
    }
  
  /**
   * Closes the content cell, row and table left open by htmlHeader, then BODY and HTML. Calling it
   * without htmlHeader, as the parameter dump does, writes closing tags with no opening partners.
   */
  private void htmlFooter(HttpResponse response)
    {
    response.println("</TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</BODY>");
    response.println("</HTML>");
    }

 /**
  * Validation for the <em>create load test</em> classname.
  *
  * @param classname the classname to check
  * @return true, if classname is valid.
  */
  public static boolean classnameValid(String classname)
    {
    // A null or whitespace-only name is rejected before the loop. Because of this, charAt(0)
    // further down always has a character to read.
    if (classname == null) return false;
    if (classname.trim().length() == 0) return false;

    // Every character must be an ASCII letter, digit or underscore. Anything else, including a
    // space or an accented letter, returns false at once.
    for (int i=0; i < classname.length(); i++)
      {
      if ((classname.charAt(i) >= 'a' && classname.charAt(i) <= 'z')
         ||
          (classname.charAt(i) >= 'A' && classname.charAt(i) <= 'Z')
         ||
          (classname.charAt(i) >= '0' && classname.charAt(i) <= '9')
         ||
          classname.charAt(i) == '_')
        {
        }
      else
        {
        return false;
        }
      }
    // The first-character rules run after the loop: "_Shop" and "2Shop" pass the loop but are
    // rejected here. This matches the "must be a letter" text on the error page.
    if (classname.charAt(0) >= '0' && classname.charAt(0) <= '9') return false;
    if (classname.charAt(0) == '_') return false;

    return true;
    }

  /**
   * Returns the attribute with a leading space, so it can be appended right after an INPUT's
   * closing quote. An empty string leaves the box unchecked.
   */
  private static String checked(boolean bool)
    {
    if (bool == true) return " CHECKED";
                 else return "";
    }
  
  /**
   * Same pattern as checked, for OPTION tags: " SELECTED" or an empty string.
   */
  private static String selected(boolean bool)
    {
    if (bool == true) return " SELECTED";
                 else return "";
    }

  }
