/*
 * Handles one request for the page scanner popup: it reads the "action" parameter, changes the
 * scan state kept in the static WebAdmin.pageScannerThread and in the "PageScannerGuiInputData"
 * attribute of WebAdminHashtable, and then writes a complete HTML page to the response. The state
 * changes that can fail or refuse set a message and reason. The page then uses the status, message
 * and reason for the result toolbar, the message IFRAME and the input form. Output always follows
 * the same order: htmlHeader, the result toolbar, the IFRAME, the input form, then htmlFooter. The
 * private input helpers each return a small table holding one labelled control built from a fixed
 * list of choices, with selected() marking the option equal to the stored value. Submitting the
 * form posts action=startScan back to the same request path, which stores the new input and starts
 * a scan.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.PageScannerGuiInputData;
import syteto.pagescanner.PageScannerThread;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * Holds no instance fields; everything that must outlive one request lives in the static
 * WebAdmin.pageScannerThread and in WebAdminHashtable, so every request to this weblet sees and
 * changes the same scan and the same input values.
 */
public class PopupPageScannerWeblet implements HttpdWebletInterface {


  /**
   * Each action branch compares the same parameter, ignoring case, against a different word, so at
   * most one branch runs per request; an unknown action only redraws the page. Exceptions other
   * than those thrown while creating and starting a scan thread are not caught here and leave
   * through the throws clause.
   */
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {

    // The key decides three things on the page: when isSslEnabled() is false the Max Web Pages
    // list offers only 1 to 10, the PKCS#12 checkbox is disabled and the red footnote is shown.
    Key key = ProxySnifferSettings.key;
    
    // Falls back to a fresh input object when none is stored; this object is only put into
    // WebAdminHashtable by the resetInput and startScan branches, so until one of them runs each
    // request renders a new default object.
    PageScannerGuiInputData pageScannerGuiInputData = new PageScannerGuiInputData();
    if (WebAdminHashtable.getAttribute("PageScannerGuiInputData") != null) {
      pageScannerGuiInputData = (PageScannerGuiInputData)WebAdminHashtable.getAttribute("PageScannerGuiInputData");
    }



    // The returned value must be non-null, because equalsIgnoreCase is called on it directly in
    // every branch below.
    String action = httpRequest.getParameterString("action");
    

    // Only the shared reference is cleared and no method is called on the old thread, so later
    // requests show no result and the status read below is -1 for this request.
    if (action.equalsIgnoreCase("resetResult")) {
      WebAdmin.pageScannerThread = null;
    }


    // Replaces both the local object and the stored attribute, so the form below and all later
    // requests show default input values.
    if (action.equalsIgnoreCase("resetInput")) {
      pageScannerGuiInputData = new PageScannerGuiInputData();
      WebAdminHashtable.setAttribute("PageScannerGuiInputData", pageScannerGuiInputData);
    }


    // Both stay empty unless a branch below refuses or fails; a non-empty message is what switches
    // the IFRAME to the formatted message view.
    String message = "";
    String reason = "";
    // Loading a saved result replaces the shared thread, so it is refused while the current thread
    // reports STATUS_SCANNING; any other status, or no thread at all, lets the load go ahead.
    if (action.equalsIgnoreCase("loadScanFile")) {
      boolean toBeContinued = false;
      if (WebAdmin.pageScannerThread != null) {
        // status 1 = scan running
        if (WebAdmin.pageScannerThread.getStatus() == HtmlPageScannerProcessor.STATUS_SCANNING) {
          message = "Other Scan Running - currently unable to load scan result from file.";
          toBeContinued = true;
        }
      }
      // Runs only when no scan is in progress; the thread built from the file is stored in the
      // shared field but, unlike in the startScan branch, start() is not called on it.
      if (toBeContinued == false) {
        Base64Decoder.decodeForCGI(httpRequest.getParameterString("selectDir"));
        // filePath arrives Base64-encoded for CGI use and is decoded before it reaches the
        // PageScannerThread constructor.
        String filePath = Base64Decoder.decodeForCGI(httpRequest.getParameterString("filePath"));
        WebAdmin.pageScannerThread = new PageScannerThread(filePath);
      }
    }
    

    // -1 stands for no thread. It is read after the reset and load branches, so it reflects the
    // thread they may have cleared or replaced, and the abort and start branches reuse this value
    // instead of reading the status again.
    int pageScannerStatus = -1;
    if (WebAdmin.pageScannerThread != null) {
      pageScannerStatus = WebAdmin.pageScannerThread.getStatus();
    }
    // Abort only reaches a thread whose status is 1; for any other status, including -1 for no
    // thread, the request just redraws the page.
    if (action.equalsIgnoreCase("abortScan")) {
      if (pageScannerStatus == 1) {
        // The page written below still uses the status read before this call, not whatever the
        // thread reports after being asked to end.
        WebAdmin.pageScannerThread.triggerTerminateScan();
      }
      
    }


    // The header goes out before the startScan branch; that branch writes no HTML itself and only
    // sets message and reason, which are first used when the IFRAME URL is built further down.
    htmlHeader(httpRequest, httpResponse);


    // The submitted values are applied and stored before the status check, so even a refused start
    // keeps the user's entries for the next redraw.
    if (action.equalsIgnoreCase("startScan")) {
      pageScannerGuiInputData.applyInputData(httpRequest);
      WebAdminHashtable.setAttribute("PageScannerGuiInputData", pageScannerGuiInputData);
      // With status 1 a second scan is refused; any other status, including a finished or loaded
      // result, lets a new thread replace the shared reference.
      if (pageScannerStatus == 1) {
        message = "Scan Currently Running.";
      }
      else {
        // The new thread is assigned to the shared field before start() is called, so if only
        // start() throws the field already points to the new thread while the message reports the
        // failure.
        try {
          WebAdmin.pageScannerThread = new PageScannerThread(pageScannerGuiInputData);
          WebAdmin.pageScannerThread.start();
        }
        catch(Exception e) {
          message = "Unable to Start Scan.";
          // Concatenating with an empty string turns the exception into its toString() text, the
          // class name followed by the detail message when there is one.
          reason = "" + e;
        }
      }
    }



    // Abort and reset are links back to this same request path with an action query, so they
    // re-enter execute; display, convert and save call JavaScript functions that htmlHeader writes
    // into the page.
    String urlAbort = httpRequest.getRequest() + "?action=abortScan";
    String urlDisplay = "javascript:PopupWindowDisplayPageScannerResult()";
    String urlConvert = "javascript:PopupWindowConvertPageScannerResult()";
    String urlSave = "javascript:PopupWindowSavePageScannerResult()";
    String urlReset = httpRequest.getRequest() + "?action=resetResult";
    httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=98%>");
    httpResponse.println("<TR><TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1 WIDTH=100%>");
    httpResponse.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">"
                         + "<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    httpResponse.println("<TD NOWRAP HEIGHT=23 WIDTH=100%>&nbsp;<B>Scan Result</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP><A HREF=\"" + urlAbort + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBabortscan.gif\" WIDTH=74 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP><A HREF=\"" + urlDisplay + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBdisplayresult.gif\" WIDTH=95 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP><A HREF=\"" + urlConvert + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBconverttosession.gif\" WIDTH=122 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP><A HREF=\"" + urlSave + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBsave.gif\" WIDTH=46 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP><A HREF=\"" + urlReset + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBreset.gif\" WIDTH=46 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
    httpResponse.println("</TR></TABLE></TD></TR>");
    httpResponse.println("</TD></TR></TABLE>");

    // Without a message the IFRAME loads the iframe weblet with no query. With one, for example
    // "Scan Currently Running." and an empty reason, both are Base64-encoded for CGI use and
    // passed under action=displayFormattedMessage.
    String srcIframeCgi = "/syteto/webadmininterface/PopupPageScannerIframeWeblet";
    if (message.length() > 0) {
      srcIframeCgi += "?action=displayFormattedMessage&message=" + Base64Encoder.encodeForCGI(message) + "&reason=" + Base64Encoder.encodeForCGI(reason);
    }
    // The IFRAME is named PageScannerIframe, 200 pixels high and scrollable, so a long message
    // scrolls inside it rather than stretching the page.
    httpResponse.println("<TR><TD>" 
                         + "<IFRAME SRC=\"" + srcIframeCgi + "\"" 
                         + " WIDTH=\"100%\"" 
                         + " HEIGHT=\"200\"" 
                         + " SCROLLING=\"yes\"" 
                         + " marginheight=\"0\"" 
                         + " marginwidth=\"0\"" 
                         + " frameborder=\"0\"" 
                         + " NAME=\"PageScannerIframe\"" 
                         + "></IFRAME>" 
                         + "</TD></TR>");

    httpResponse.println("</TABLE>");

    // The 1 by 8 image only adds vertical space between the result block and the input form, as
    // the other small images of this kind do elsewhere on the page.
    httpResponse.println("<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");



    // The form posts back to the same path with a hidden action=startScan, so submitting runs the
    // startScan branch, which hands this request, carrying the NAME values written below, to
    // applyInputData.
    httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" NAME=\"ScanInputForm\" METHOD=\"POST\">");
    httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"startScan\">");
    httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=98%><TR><TD>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%>");
    httpResponse.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
    httpResponse.println("<TD NOWRAP COLSPAN=4 HEIGHT=23>");
    String urlResetInput = httpRequest.getRequest() + "?action=resetInput";
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    httpResponse.println("<TD NOWRAP WIDTH=100%>&nbsp;<B>Page Scanner Input Parameter</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP><A HREF=\"" + urlResetInput + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBreset.gif\" WIDTH=46 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
    httpResponse.println("</TR></TABLE>");
    httpResponse.println("</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Starting Web Page</B>&nbsp;</TD>");
    // Each free-text value passes through Lib.toHtmlText before it is placed inside the quoted
    // VALUE attribute, as is done for every text field of this form.
    httpResponse.println("<TD NOWRAP COLSPAN=2>&nbsp;<INPUT TYPE=\"TEXT\" NAME=\"startUrl\" VALUE=\""
                         + Lib.toHtmlText(pageScannerGuiInputData.startUrl) + "\" SIZE=70 MAXLENGTH=1024 class=\"smallFormText\">&nbsp;</TD>");
    // The stored charEncoding must be non-null, because inputCharEncoding calls equalsIgnoreCase
    // on it.
    httpResponse.println("<TD NOWRAP>" + inputCharEncoding(pageScannerGuiInputData.charEncoding) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>&nbsp;Exclude Path Patterns&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP COLSPAN=3>&nbsp;<INPUT TYPE=\"TEXT\" NAME=\"excludePathPatterns\" VALUE=\""
                         + Lib.toHtmlText(pageScannerGuiInputData.excludePathPatterns) + "\" SIZE=100 MAXLENGTH=1024 class=\"smallFormText\">&nbsp;</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>&nbsp;Follow  Web Servers&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP COLSPAN=2>&nbsp;<INPUT TYPE=\"TEXT\" NAME=\"followWebServers\" VALUE=\""
                         + Lib.toHtmlText(pageScannerGuiInputData.followWebServers) + "\" SIZE=66 MAXLENGTH=1024 class=\"smallFormText\">&nbsp;</TD>");
    // The integer flags of the input object use 1 for on; any other value renders the checkbox
    // unchecked.
    httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">" + inputCheckbox("<B>Verify External Links</B>", "verifyExternalLinks", (pageScannerGuiInputData.verifyExternalLinks == 1), "", false) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0><BR>&nbsp;Include&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("Images, Flash, CSS, JS", "includeImages", (pageScannerGuiInputData.includeImages == 1), "", false) + "</TD>");
    // The &sup1; superscript ties these options to the footnote written after the form.
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("PDF Documents", "includePDF", (pageScannerGuiInputData.includePDF == 1), "&sup1;", false) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("Office Documents", "includeOffice", (pageScannerGuiInputData.includeOffice == 1), "&sup1;", false) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("ASCII Text Files", "includeAscii", (pageScannerGuiInputData.includeAscii == 1), "&sup1;", false) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("Music and Movies", "includeMM", (pageScannerGuiInputData.includeMM == 1), "&sup1;", false) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("Binary Files", "includeBinary", (pageScannerGuiInputData.includeBinary == 1), "&sup1;", false) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>&nbsp;Include Options&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP COLSPAN=3>&nbsp;<INPUT TYPE=\"TEXT\" NAME=\"includeOptions\" VALUE=\""
                         + Lib.toHtmlText(pageScannerGuiInputData.includeOptions) + "\" SIZE=100 MAXLENGTH=1024 class=\"smallFormText\">&nbsp;</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
    httpResponse.println("<TD NOWRAP ROWSPAN=3 VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0><BR>&nbsp;<B>Limitations</B>&nbsp;</TD>");
    // Each limit control receives the stored value; when that value is not in the helper's list no
    // option is marked, and the browser shows and submits the first entry instead.
    httpResponse.println("<TD NOWRAP>" + inputMaxScanTime(pageScannerGuiInputData.maxScanTime) + "</TD>");
    // The key is passed on so the helper can limit the page choices to 10 when isSslEnabled() is
    // false.
    httpResponse.println("<TD NOWRAP>" + inputMaxWebPages(pageScannerGuiInputData.maxWebPages, key) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputMaxReceivedBytes(pageScannerGuiInputData.maxMB) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>" + inputMaxUrlCalls(pageScannerGuiInputData.maxUrlCalls) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputUrlTimeout(pageScannerGuiInputData.urlTimeout) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputMaxPathDepth(pageScannerGuiInputData.maxPathDepth) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>" + inputFollowMaxRedirections(pageScannerGuiInputData.followRedirections) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputFollowMaxPathRepetitions(pageScannerGuiInputData.followPathRepetitions) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("Follow CGI Parameters", "followCgi", (pageScannerGuiInputData.followCgi == 1), "&sup1;", false) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0><BR>&nbsp;Authentication&nbsp;&nbsp;</TD>");
    // Basic authentication takes three columns because it holds its own checkbox together with the
    // username and password fields.
    httpResponse.println("<TD NOWRAP COLSPAN=3>" + inputBasicAuthentication(pageScannerGuiInputData) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    // &sup2; refers to the footnote about Personal Settings written after the form.
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("NTLM", "useNtlm", (pageScannerGuiInputData.useNtlm == 1), "&sup2;", false) + "</TD>");
    // The last argument disables the PKCS#12 checkbox when isSslEnabled() is false; browsers never
    // submit a disabled checkbox, whatever its checked state.
    httpResponse.println("<TD NOWRAP COLSPAN=2>" + inputCheckbox("PKCS#12 Client Certificate", "usePkcs12", (pageScannerGuiInputData.usePkcs12 == 1), "&sup2;", !key.isSslEnabled()) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
    httpResponse.println("<TD NOWRAP>&nbsp;HTTP/S Settings&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>" + inputBrowserLanguage(pageScannerGuiInputData.browserLanguage) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputCheckbox("Use Proxy", "useProxy", (pageScannerGuiInputData.useProxy == 1), "&sup2;", false) + "</TD>");
    httpResponse.println("<TD NOWRAP>" + inputSslVersion(pageScannerGuiInputData.sslVersion) + "</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("</TABLE>");
    httpResponse.println("</TD></TR></TABLE>");

    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0><BR>");

    httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
    httpResponse.println("<TR>");
    // These footnotes explain the superscripts used in the form: &sup1; for options not
    // recommended and &sup2; for those taken from Personal Settings, whose link calls a function
    // written by htmlHeader.
    httpResponse.print("<TD NOWRAP COLSPAN=4>&nbsp;&sup1; <SPAN CLASS=\"icontext\">Not recommended option</SPAN>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&sup2;&nbsp;"
                       + "<SPAN CLASS=\"icontext\">Apply configuration of <A HREF=\"javascript:PopupWindowPersonalSettings()\" CLASS=\"icontext\">Personal Settings</A></SPAN>");
    // This footnote appears under the same condition that makes inputMaxWebPages add the red
    // &sup3; and limit the choices.
    if (key.isSslEnabled() == false) {
      httpResponse.print("<FONT COLOR=\"RED\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&sup3;&nbsp;<SPAN CLASS=\"icontext\">Full licensed version required for unlimited number of web pages</SPAN></FONT>");
    }
    httpResponse.println("</TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR>");
    httpResponse.println("<TD NOWRAP COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR>");
    httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;<B>Annotation:</B>&nbsp;</TD>");
    // MAXLENGTH 78 only limits what the browser lets the user type; a stored annotation is
    // rendered whatever its length.
    httpResponse.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"annotation\" VALUE=\""
                         + Lib.toHtmlText(pageScannerGuiInputData.annotation) + "\" SIZE=76 MAXLENGTH=78 class=\"smallFormText\"></TD>");
    httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=60 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD NOWRAP><INPUT TYPE=SUBMIT style=\"font-weight:bold\" VALUE=\"Start Scan\"></TD>"); 
    httpResponse.println("</TR>");
    httpResponse.println("</TABLE>");
    httpResponse.println("</FORM>");

    // The footer must come last, since it closes the BODY element and the HTML element opened by
    // htmlHeader.
    htmlFooter(httpResponse);

  }



  /**
   * Writes the HTML head, the BODY tag, a script block and the top navigation bar; it must run
   * before any other output of execute, because everything else is placed inside this BODY.
   */
  private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    // EXPIRES 0 asks the browser not to reuse a cached copy, so Refresh and the action links show
    // the current scan status rather than an old page.
    httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    httpResponse.println("<TITLE>PRX: Page Scanner</TITLE>");
    httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    httpResponse.println("</HEAD>");
    // The BODY tag with its link colours comes from SssiGetHtmlBody.htmlBody, which is also given
    // the request.
    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));
    httpResponse.println("<script type=\"text/javascript\">");
    httpResponse.println("<!--");
    // window.focus() brings this popup to the front each time the page loads, including after an
    // action link or a form post.
    httpResponse.println("window.focus();");
    httpResponse.println("function PopupWindowAboutProxySniffer() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupHelp() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPageScanner.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupNotImplemented() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupWindowPersonalSettings() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=1130,height=675,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupWindowClose() {");
    // Gives focus back to the window that opened this popup, if it still exists, before closing
    // this one.
    httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    httpResponse.println("window.close();");
    httpResponse.println("return false;");
    httpResponse.println("}");
    httpResponse.println("function PopupWindowDirectoryNavigator() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    // This function and the next two back the Display, Convert and Save buttons of the result
    // toolbar written in execute.
    httpResponse.println("function PopupWindowDisplayPageScannerResult() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultWeblet\", \"PageScannerResult\", \"width=980,height=800,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupWindowConvertPageScannerResult() {");
    // Convert and Save open their pages under the window name DirectoryNavigator, the same name
    // the Project Navigator uses, so each loads into a window already open under that name instead
    // of a new one.
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultConvertSessionWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupWindowSavePageScannerResult() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerSaveResultWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("");
    httpResponse.println("// -->");
    httpResponse.println("</script>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Web Tools</B></FONT></TD>");
    httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    httpResponse.println("<TR>");
    // The Web Tools image links to the tool overview weblet, while the page scanner image beside
    // it is a plain image marking the current tool.
    String urlWebTools = "/syteto/webadmininterface/PopupWebToolsWeblet";
    httpResponse.println("<TD ROWSPAN=3 VALIGN=BOTTOM><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    httpResponse.println("<TR>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=7 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD><A HREF=\"" + urlWebTools + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/WebToolsWhite.gif\" WIDTH=46 HEIGHT=17 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=2 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/pageScannerGrey.gif\" WIDTH=93 HEIGHT=17 BORDER=0></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0></TD></TR>");
    httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/000000.gif\" WIDTH=160 HEIGHT=1 BORDER=0></TD></TD>");
    httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD></TR>");
    httpResponse.println("</TABLE></TD>");
    httpResponse.println("<TD ROWSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowDirectoryNavigator()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" TITLE=\"Project Navigator\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    // Refresh links to the bare request path with no action, so it redraws the page without
    // changing any state.
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"" + httpRequest.getRequest() + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    httpResponse.println("<TR>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Project<BR>Navigator</SPAN><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("</TABLE>");
    httpResponse.println("</TD>");
    httpResponse.println("</TR></TABLE>");
    httpResponse.println("<HR SIZE=1>");

    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
  }
  


  /**
   * Closes the BODY and HTML elements that htmlHeader opened; anything meant to appear on the page
   * has to be written before this.
   */
  private void htmlFooter(HttpResponse httpResponse) {
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");
  }



  /**
   * Builds a one-row table with a checkbox whose submitted value is 1, followed by its label.
   * Browsers send nothing for an unchecked or disabled checkbox, so the NAME only reaches the
   * server when the box is checked and enabled. inputLabel is written as raw HTML, which lets
   * callers pass bold tags.
   */
  private String inputCheckbox(String inputLabel, String checkboxId, boolean checked, String superscript, boolean disabled) {
    // A null superscript is treated like an empty one, so nothing follows the label.
    if (superscript == null) superscript = "";
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>");
    sb.append("<INPUT TYPE=\"CHECKBOX\" NAME=\"" + checkboxId + "\" VALUE=\"1\"");
    if (checked) sb.append(" CHECKED");
    if (disabled) sb.append(" DISABLED");
    sb.append(">");
    sb.append("</TD>");
    sb.append("<TD NOWRAP>&nbsp;" + inputLabel + "&nbsp;");
    // A non-empty superscript, such as &sup1;, is appended after the label with a non-breaking
    // space so it stays in the same cell.
    if (superscript.length() > 0) sb.append(superscript + "&nbsp;");
    sb.append("</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * The value and text arrays are parallel: index 0 submits an empty value shown as Auto Detect.
   * An empty stored encoding therefore selects Auto Detect, and a stored "utf-8" matches UTF-8
   * because the comparison ignores case.
   */
  private String inputCharEncoding(String selectedCharEncoding) {
    String charEncodingValue[] = {"", "ISO-8859-1", "UTF-8"};
    String charEncodingText[] = {"Auto Detect", "ISO-8859-1", "UTF-8"};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;<B>Char Encoding</B>&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"charEncoding\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<charEncodingValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + charEncodingValue[i] + "\" class=\"smallFormText\"" + selected(selectedCharEncoding.equalsIgnoreCase(charEncodingValue[i])) + ">" + charEncodingText[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Offers 29 preset minute values from 2 to 480; with a stored 45 only the option whose value is
   * 45 is marked. There is no unlimited entry here, unlike the URL call and path depth controls.
   */
  private String inputMaxScanTime(int defaultMaxScanTime) {
    int maxScanTimeValue[] = {2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 75, 90, 120, 150, 180, 240, 300, 360, 480};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;<B>Max Scan Time</B>&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"maxScanTime\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<maxScanTimeValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + maxScanTimeValue[i] + "\" class=\"smallFormText\"" + selected(defaultMaxScanTime == maxScanTimeValue[i]) + ">" + maxScanTimeValue[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Minutes&nbsp;&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * When isSslEnabled() is false the stored value is first capped at 10 and the loop stops after
   * index 9, so only 1 to 10 are offered: a stored 50 shows as 10 selected, while a stored -1
   * matches nothing and the browser falls back to 1. When it is true all 39 values and an
   * [unlimited] entry are listed.
   */
  private String inputMaxWebPages(int defaultMaxWebPages, Key key) {
    int maxWebPagesValue[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 120, 150, 200, 250, 300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200, 1500};
    StringBuffer sb = new StringBuffer(1024);
    String superscript = "";
    if (key.isSslEnabled() == false) {
      superscript = "&nbsp;<FONT COLOR=\"RED\">&sup3;</FONT>";
      if (defaultMaxWebPages > 10) defaultMaxWebPages = 10;
    }
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;<B>Max Web Pages</B>" + superscript + "&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"maxWebPages\" SIZE=1 class=\"smallFormText\">\r\n");
    // Index 9 holds the value 10, so i<=9 keeps exactly the first ten entries whenever
    // isSslEnabled() is false.
    for (int i=0; (i<maxWebPagesValue.length) && (i<=9 || key.isSslEnabled()); i++) {
      sb.append("<OPTION VALUE=\"" + maxWebPagesValue[i] + "\" class=\"smallFormText\"" + selected(defaultMaxWebPages == maxWebPagesValue[i]) + ">" + maxWebPagesValue[i] + "</OPTION>");
    }
    // [unlimited] is only offered together with the full list; its value -1 is what the selected
    // check compares the stored value against.
    if (key.isSslEnabled()) {
      sb.append("<OPTION VALUE=\"-1\" class=\"smallFormText\"" + selected(defaultMaxWebPages == -1) + ">[unlimited]</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Offers 31 preset megabyte values from 1 to 500 with no unlimited entry; the MB label after the
   * list gives the unit.
   */
  private String inputMaxReceivedBytes(int defaultMaxMB) {
    int maxMBValue[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 120, 150, 200, 250, 300, 400, 500};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;<B>Max Received Bytes</B>&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"maxMB\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<maxMBValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + maxMBValue[i] + "\" class=\"smallFormText\"" + selected(defaultMaxMB == maxMBValue[i]) + ">" + maxMBValue[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;MB&nbsp;&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Lists 32 values from 10 to 3000 and then [unlimited] with value -1, so a stored -1 selects
   * that last entry, while a stored value below 10 or between two presets, such as 5 or 35,
   * selects nothing.
   */
  private String inputMaxUrlCalls(int defaultMaxUrlCalls) {
    int maxUrlCallsValue[] = {10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100, 120, 150, 180, 200, 250, 300, 350, 400, 450, 500, 600, 700, 800, 900, 1000, 1200, 1500, 2000, 2500, 3000};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Max URL Calls&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"maxUrlCalls\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<maxUrlCallsValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + maxUrlCallsValue[i] + "\" class=\"smallFormText\"" + selected(defaultMaxUrlCalls == maxUrlCallsValue[i]) + ">" + maxUrlCallsValue[i] + "</OPTION>");
    }
    sb.append("<OPTION VALUE=\"-1\" class=\"smallFormText\"" + selected(defaultMaxUrlCalls == -1) + ">[unlimited]</OPTION>");
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Offers 17 values in seconds from 10 to 900 with no unlimited option, so a stored -1 or any
   * value between presets leaves nothing marked.
   */
  private String inputUrlTimeout(int defaultUrlTimeout) {
    int urlTimeoutValue[] = {10, 15, 20, 25, 30, 35, 40, 45, 60, 90, 120, 180, 240, 300, 450, 600, 900};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;URL Timeout&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"urlTimeout\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<urlTimeoutValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + urlTimeoutValue[i] + "\" class=\"smallFormText\"" + selected(defaultUrlTimeout == urlTimeoutValue[i]) + ">" + urlTimeoutValue[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Seconds&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Depths 1 to 10 followed by [unlimited] as -1, the same unlimited convention used for URL calls
   * and web pages.
   */
  private String inputMaxPathDepth(int defaultMaxPathDepth) {
    int maxPathDepthValue[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Max Path Depth&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"maxPathDepth\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<maxPathDepthValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + maxPathDepthValue[i] + "\" class=\"smallFormText\"" + selected(defaultMaxPathDepth == maxPathDepthValue[i]) + ">" + maxPathDepthValue[i] + "</OPTION>");
    }
    sb.append("<OPTION VALUE=\"-1\" class=\"smallFormText\"" + selected(defaultMaxPathDepth == -1) + ">[unlimited]</OPTION>");
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * The list starts at 0, so redirect following can be set to none; it holds 16 values up to 3000
   * and no unlimited entry.
   */
  private String inputFollowMaxRedirections(int defaultFollowMaxRedirections) {
    int followMaxRedirectionsValue[] = { 0, 1, 2, 3, 4, 5, 10, 20, 50, 100, 200, 500, 1000, 1500, 2000, 3000};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Follow Redirections&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"followRedirections\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<followMaxRedirectionsValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + followMaxRedirectionsValue[i] + "\" class=\"smallFormText\"" + selected(defaultFollowMaxRedirections == followMaxRedirectionsValue[i]) + ">" + followMaxRedirectionsValue[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Offers only 1, 2 or 3; any other stored value leaves the list without a selected option.
   */
  private String inputFollowMaxPathRepetitions(int defaultFollowMaxPathRepetitions) {
    int followMaxPathRepetitionsValue[] = { 1, 2, 3};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Follow Path Repetitions&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"followPathRepetitions\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<followMaxPathRepetitionsValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + followMaxPathRepetitionsValue[i] + "\" class=\"smallFormText\"" + selected(defaultFollowMaxPathRepetitions == followMaxPathRepetitionsValue[i]) + ">" + followMaxPathRepetitionsValue[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Groups the Basic checkbox with username and password fields. Both texts go through
   * Lib.toHtmlText, and the stored password is placed in the VALUE of a PASSWORD input, so the
   * field comes back filled after each redraw.
   */
  private String inputBasicAuthentication(PageScannerGuiInputData pageScannerGuiInputData) {
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>" + inputCheckbox("Basic", "useBasicAuth", (pageScannerGuiInputData.useBasicAuth == 1), "", false) + "</TD>");
    sb.append("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
    sb.append("<TD NOWRAP>Username&nbsp;</TD>");
    sb.append("<TD NOWRAP>&nbsp;<INPUT TYPE=\"TEXT\" NAME=\"basicAuthUsername\" VALUE=\"" + Lib.toHtmlText(pageScannerGuiInputData.basicAuthUsername) + "\" SIZE=15 MAXLENGTH=64 class=\"smallFormText\">&nbsp;</TD>");
    sb.append("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
    sb.append("<TD NOWRAP>Password&nbsp;</TD>");
    sb.append("<TD NOWRAP>&nbsp;<INPUT TYPE=\"PASSWORD\" NAME=\"basicAuthPassword\" VALUE=\"" + Lib.toHtmlText(pageScannerGuiInputData.basicAuthPassword) + "\" SIZE=15 MAXLENGTH=64 class=\"smallFormText\">&nbsp;</TD>");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Option values and labels come from column 0 and column 1 of each row of
   * PopupWebToolsWeblet.WEB_BROWSER_LANG, followed by [none] with an empty value, so an empty
   * stored language selects [none]. The stored value must be non-null because equalsIgnoreCase is
   * called on it.
   */
  private String inputBrowserLanguage(String selectedBrowserLanguage) {
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;Browser Language&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"browserLanguage\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<PopupWebToolsWeblet.WEB_BROWSER_LANG.length; i++) {
      sb.append("<OPTION VALUE=\"" + PopupWebToolsWeblet.WEB_BROWSER_LANG[i][0] + "\" class=\"smallFormText\"" + selected(selectedBrowserLanguage.equalsIgnoreCase(PopupWebToolsWeblet.WEB_BROWSER_LANG[i][0])) + ">" + PopupWebToolsWeblet.WEB_BROWSER_LANG[i][1] + "</OPTION>");
    }
    sb.append("<OPTION VALUE=\"\" class=\"smallFormText\"" + selected(selectedBrowserLanguage.equalsIgnoreCase("")) + ">[none]</OPTION>");
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * Parallel arrays map each submitted code to its label, so all is shown as v2/v3/TLS and tls as
   * TLS; a stored code matching none of the four leaves the list unmarked and the browser shows
   * the first option.
   */
  private String inputSslVersion(String selectedSslVersion) {
    String sslVersionValue[] = {"all", "tls", "v3", "v2"};
    String sslVersionText[] = {"v2/v3/TLS", "TLS", "v3", "v2"};
    StringBuffer sb = new StringBuffer(1024);
    sb.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>\r\n");
    sb.append("<TD NOWRAP>&nbsp;SSL Version&nbsp;&nbsp;</TD>\r\n");
    sb.append("<TD NOWRAP><SELECT NAME=\"sslVersion\" SIZE=1 class=\"smallFormText\">\r\n");
    for (int i=0; i<sslVersionValue.length; i++) {
      sb.append("<OPTION VALUE=\"" + sslVersionValue[i] + "\" class=\"smallFormText\"" + selected(selectedSslVersion.equalsIgnoreCase(sslVersionValue[i])) + ">" + sslVersionText[i] + "</OPTION>");
    }
    sb.append("</SELECT></TD>\r\n");
    sb.append("<TD NOWRAP>&nbsp;</TD>\r\n");
    sb.append("</TR></TABLE>\r\n");
    return sb.toString();
  }




  /**
   * The leading space lets callers append the result right after the class attribute of an OPTION;
   * false yields an empty string, which leaves the option unmarked.
   */
  private static String selected(boolean condition) {
    if (condition == false) return "";
    else return " SELECTED";
  }


}
