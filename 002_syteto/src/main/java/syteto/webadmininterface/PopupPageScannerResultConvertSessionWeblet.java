/*
 * Serves a popup page that turns the finished result of the background page scan into a saved web
 * session file. execute first writes the page head, then stops with a message if WebAdmin holds no
 * scan thread or its processor has not terminated. An empty action renders an input form
 * (filename, page selection, URL call limit, annotation, load target) next to two directory
 * navigator iframes; "reapplyInput" renders the same form seeded from request parameters.
 * "convert" validates filename and page ranges, returns a Continue form of hidden fields on error,
 * and otherwise answers with a 302 redirect to the directory navigator, carrying a store context
 * that points at the download weblet. Static helpers build attribute fragments, strip extensions
 * and escape text for JavaScript string literals.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScanner;
import syteto.pagescanner.HtmlPageScannerWhitelistElement;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.IOException;
import java.net.URLEncoder;

// ===== Popup "Convert Page Scanner Result to Web Session" Weblet =====

public class PopupPageScannerResultConvertSessionWeblet implements HttpdWebletInterface {

  //=====================================

  public PopupPageScannerResultConvertSessionWeblet() {
  }

  //=====================================

  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties properties) throws Exception {
    // The action selects the mode: empty shows the form, "reapplyInput" shows the form with the
    // submitted values, and "convert" validates and redirects. Any other value gets only the
    // header and footer, because it matches neither branch below.
    String action = httpRequest.getParameterString("action");
    // prepare HTML output
    htmlHeader(httpRequest, httpResponse);
    // check scan result availability; scan still running; no thread
    if (WebAdmin.pageScannerThread == null) {
      // The header has already been written, so every early exit must call htmlFooter itself
      // before returning to close the document.
      httpResponse.println("<B><FONT COLOR=\"RED\">[no scan result data]</FONT></B>");
      htmlFooter(httpResponse);
      return;
    } // if
    else if (! WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().scanTerminated()) {
      // A scan that has not terminated could yield a partial result, so conversion is refused
      // until it ends or is aborted.
      httpResponse.println("<B><FONT COLOR=\"RED\">[page scan still running]</FONT></B>");
      httpResponse.println("<BR>&nbsp;<BR>");
      httpResponse.println("<B>Please wait until end of scan - or abort scan manually.</B>");
      htmlFooter(httpResponse);
      return;
    } // else if

    // first whitelist element is the start URL of the scan (used to propose a filename)
    HtmlPageScannerWhitelistElement startUrl = WebAdmin.pageScannerThread.getHtmlPageScannerResources()
        .getHtmlPageScannerWhitelist().getList()[0];

    // initialize default filename
    String defaultFileName = HtmlPageScanner.proposeWebSessionFileName(startUrl.toURL());
    // This parameter arrives when a file is picked in the saved-sessions iframe; the select action
    // built further down reloads this page with it, and it replaces the name proposed from the
    // start URL.
    if (httpRequest.getParameter("setNewFileNameB64") != null) {
      defaultFileName = Base64Decoder.decodeForCGI(httpRequest.getParameter("setNewFileNameB64"));
    } // if
    // truncate file extension
    String defaultFileBaseName = removeFileExtension(defaultFileName);

    // initialize default values
    int selectWebPages = 1; // 1=all, 2=page ranges
    String pageRanges = "";
    // numPages counts the elements returned by getPageScannerElements(1, true); it seeds the
    // default range and is the upper bound when ranges are checked on convert.
    int numPages = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().
        getHtmlPageScannerProcessedMap().getPageScannerElements(1,true).length;
    // With zero pages the range stays empty instead of becoming "1-0"; with 12 pages it becomes
    // "1-12".
    if (numPages > 0) {
      pageRanges = "1-" + numPages;
    } // if
    // 500 matches one of the OPTION values below, so the first form shows a preselected limit.
    int maxUrls = 500;
    // The annotation defaults to the comment stored on the scan thread.
    String annotation = WebAdmin.pageScannerThread.getComment();
    boolean loadSession = true;
    int loadSessionTarget = 0; // 0=main menu, 1=scratch area 1, 2=scratch area 2
    // check conditions for copying previous input
    if (action.equalsIgnoreCase("reapplyInput") || action.equalsIgnoreCase("convert")) {
      // Clearing "reapplyInput" lets the form branch below run with the submitted values, while
      // "convert" keeps its value and skips the form.
      if (action.equalsIgnoreCase("reapplyInput")) action = "";
      // process and save all parameters
      defaultFileBaseName = httpRequest.getParameterString("filename").trim();
      selectWebPages = httpRequest.getParameterAsInt("selectWebPages");
      pageRanges = httpRequest.getParameterString("pageRanges").trim();
      maxUrls = httpRequest.getParameterAsInt("maxUrls");
      annotation = httpRequest.getParameterString("comment").trim();
      // Only the value 1 counts as ticked, matching the VALUE the checkbox submits.
      loadSession = (httpRequest.getParameterAsInt("loadSession") == 1);
      loadSessionTarget = httpRequest.getParameterAsInt("loadSessionTarget");
    } // if

    if (action.length() == 0) {
      httpResponse.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");

      httpResponse.println("<TR>");

        // display tree iframe

        httpResponse.println("<TD VALIGN=TOP>");
        // The tree iframe runs this script when a directory is selected, reloading the files
        // iframe named PopupStoreDataSmallFilesIframe further down so it lists that directory.
        String reloadScript = "parent.PopupStoreDataSmallFilesIframe.location.reload();";
        // The script is Base64 encoded so it can travel as a single URL parameter of the iframe's
        // address.
        String reloadScriptB64 = Base64Encoder.encodeForCGI(reloadScript);
        String treeIframeUrl = "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet" +
            "?javascriptSelectActionB64=" + reloadScriptB64;
        int treeIframeWidth = 290;
        int treeIframeHeight = 460;
        httpResponse.println("<IFRAME SRC=\"" + treeIframeUrl + "\" WIDTH=\"" + treeIframeWidth + "\" HEIGHT=\"" + treeIframeHeight +
            "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupConvertDirectoryIframe\"></IFRAME>");
        httpResponse.println("</TD>");

        // display input form

        httpResponse.println("<TD VALIGN=TOP>");

        httpResponse.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
        httpResponse.println("<TR><TD COLSPAN=2 HEIGHT=20 BGCOLOR=\"#CCCCCC\">");
        httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>&nbsp;<B>Convert to Web Session</B></TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=22 BORDER=0></TD></TR></TABLE>");
        httpResponse.println("</TD></TR>");
        httpResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8 BORDER=0></TD></TR>");
        // The form submits back to this weblet by GET with action=convert, so the next request
        // takes the validation branch.
        httpResponse.println("<FORM style=\"display: inline\" NAME=\"convertScanForm\" ACTION=\"" + Lib.toHtmlText(httpRequest.getRequestFile()) + "\" METHOD=\"GET\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"convert\">");
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP>&nbsp;<B>Filename:</B>&nbsp;<FONT COLOR=RED>*</FONT>&nbsp;&nbsp;</TD>");
        httpResponse.println("<TD><INPUT TYPE=TEXT NAME=\"filename\" VALUE=\"" + Lib.toHtmlText(defaultFileBaseName) + "\" SIZE=59 MAXLENGTH=89></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP>&nbsp;<B>Web Pages:</B>&nbsp;</TD>");
        httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
        // checked() marks whichever radio matches selectWebPages, so a reapplied form restores the
        // earlier choice.
        httpResponse.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"selectWebPages\" VALUE=\"1\"" + checked(selectWebPages == 1) + "></TD>");
        httpResponse.println("<TD NOWRAP>&nbsp;All Pages&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
        httpResponse.println("<TD NOWRAP><INPUT TYPE=\"RADIO\" NAME=\"selectWebPages\" VALUE=\"2\"" + checked(selectWebPages == 2) + "></TD>");
        httpResponse.println("<TD NOWRAP>&nbsp;Page Ranges:&nbsp;</TD>");
        // Clicking into the range box ticks the second radio (index 1, value 2), so typed ranges
        // are not ignored.
        httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT NAME=\"pageRanges\" VALUE=\"" + Lib.toHtmlText(pageRanges) + "\" SIZE=20 MAXLENGTH=256 onclick=\"document.convertScanForm.selectWebPages[1].checked = true\"></TD>");
        httpResponse.println("</TR></TABLE></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP>&nbsp;<B>Max. URL Calls:</B>&nbsp;&nbsp;</TD>");
        httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
        httpResponse.println("<TD NOWRAP><SELECT NAME=\"maxUrls\">");
        // Each option compares itself with maxUrls; a value matching none of them leaves no option
        // marked, and the browser then shows the first one.
        httpResponse.println("<OPTION VALUE=\"10\"" + selected(maxUrls == 10) + ">10</OPTION>");
        httpResponse.println("<OPTION VALUE=\"20\"" + selected(maxUrls == 20) + ">20</OPTION>");
        httpResponse.println("<OPTION VALUE=\"30\"" + selected(maxUrls == 30) + ">30</OPTION>");
        httpResponse.println("<OPTION VALUE=\"50\"" + selected(maxUrls == 50) + ">50</OPTION>");
        httpResponse.println("<OPTION VALUE=\"100\"" + selected(maxUrls == 100) + ">100</OPTION>");
        httpResponse.println("<OPTION VALUE=\"150\"" + selected(maxUrls == 150) + ">150</OPTION>");
        httpResponse.println("<OPTION VALUE=\"200\"" + selected(maxUrls == 200) + ">200</OPTION>");
        httpResponse.println("<OPTION VALUE=\"250\"" + selected(maxUrls == 250) + ">250</OPTION>");
        httpResponse.println("<OPTION VALUE=\"300\"" + selected(maxUrls == 300) + ">300</OPTION>");
        httpResponse.println("<OPTION VALUE=\"400\"" + selected(maxUrls == 400) + ">400</OPTION>");
        httpResponse.println("<OPTION VALUE=\"500\"" + selected(maxUrls == 500) + ">500</OPTION>");
        httpResponse.println("<OPTION VALUE=\"750\"" + selected(maxUrls == 750) + ">750</OPTION>");
        httpResponse.println("<OPTION VALUE=\"1000\"" + selected(maxUrls == 1000) + ">1000</OPTION>");
        // -1 is the value sent for the "[unlimited]" choice.
        httpResponse.println("<OPTION VALUE=\"-1\"" + selected(maxUrls == -1) + ">[unlimited]</OPTION>");
        httpResponse.println("</SELECT></TD>");
        httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
        httpResponse.println("</TR></TABLE></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4 BORDER=0></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP>&nbsp;<B>Annotation:</B>&nbsp;<FONT COLOR=RED>&sup1;</FONT>&nbsp;&nbsp;</TD>");
        httpResponse.println("<TD><INPUT TYPE=TEXT NAME=\"comment\" VALUE=\"" + Lib.toHtmlText(annotation, false) + "\" SIZE=59 MAXLENGTH=78></TD>");
        httpResponse.println("</TR>");

        httpResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD></TR>");

        // cell separation
        httpResponse.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");

        httpResponse.println("<TR><TD COLSPAN=2 NOWRAP><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
        httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
        httpResponse.println("<TD NOWRAP WIDTH=100%><INPUT TYPE=SUBMIT NAME=\"convertScanFormSubmit\" VALUE=\"Convert and Save\"></TD>");
        // The checkbox starts ticked because loadSession defaults to true; on reapply it mirrors
        // the submitted state.
        httpResponse.println("<TD NOWRAP><INPUT TYPE=CHECKBOX NAME=\"loadSession\" VALUE=\"1\"" + checked(loadSession) + "></TD>");
        httpResponse.println("<TD NOWRAP>Load Session into&nbsp;&nbsp;</TD>");
        httpResponse.println("<TD NOWRAP><SELECT NAME=\"loadSessionTarget\">");
        httpResponse.println("<OPTION VALUE=\"0\"" + selected(loadSessionTarget == 0) + ">Main Menu</OPTION>");
        httpResponse.println("<OPTION VALUE=\"1\"" + selected(loadSessionTarget == 1) + ">Scratch Area 1</OPTION>");
        httpResponse.println("<OPTION VALUE=\"2\"" + selected(loadSessionTarget == 2) + ">Scratch Area 2</OPTION>");
        httpResponse.println("</SELECT></TD>");
        httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
        httpResponse.println("</TR></TABLE></TD></TR>");

        httpResponse.println("</FORM>");
        httpResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
        // The focus scripts come after the form is written, so the referenced elements exist when
        // the script runs.
        if (defaultFileBaseName.length() > 0) {
          // filename has a default value > set focus to the submit button
          httpResponse.println("<script type=\"text/javascript\">document.convertScanForm.convertScanFormSubmit.focus();</script>");
        }
        else {
          // filename is empty > set focus to filename input field (main entry field)
          httpResponse.println("<script type=\"text/javascript\">document.convertScanForm.filename.focus();</script>");
        } // else
        httpResponse.println("<TR><TD NOWRAP COLSPAN=2><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;* required:&nbsp;&nbsp;</SMALL></FONT></TD>");
        httpResponse.println("<TD NOWRAP><SMALL>Enter a \"simple\" filename, with no path and no file extension.</SMALL></TD>");
        httpResponse.println("</TR>");
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;</SMALL></FONT></TD>");
        httpResponse.println("<TD NOWRAP><SMALL>The file extension is always .prxdat . Example: \"TestSession_01\"</SMALL></TD>");
        httpResponse.println("</TR>");
        httpResponse.println("<TR>");
        httpResponse.println("<TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD>");
        httpResponse.println("</TR>");
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;&sup1; recommended:&nbsp;&nbsp;</SMALL></FONT></TD>");
        httpResponse.println("<TD NOWRAP><SMALL>will be displayed as hint in Project Navigator </SMALL></TD>");
        httpResponse.println("</TR>");
        httpResponse.println("</TABLE></TD></TR>");
        httpResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
        httpResponse.println("<TR><TD NOWRAP COLSPAN=2><HR SIZE=1></TD></TR>");

        // display saved sessions

        httpResponse.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
        httpResponse.println("<TR BGCOLOR=\"#CCCCCC\"><TD VALIGN=TOP>&nbsp;&nbsp;Saved&nbsp;<BR>&nbsp;&nbsp;Sessions:&nbsp;</TD><TD NOWRAP>");

        // Restricts the saved-sessions list to files ending in .prxdat, the extension the
        // converted session gets.
        String extensionFilter = ".prxdat";
        String extensionFilterB64 = Base64Encoder.encodeForCGI(extensionFilter);
        // The current request is escaped with toJavaScriptStringText so it can sit inside the
        // single-quoted string; the %ShortFileNameB64% token is passed through literally in the
        // action. Replacing the parent location reloads this popup with setNewFileNameB64, which
        // the code near the top decodes into the default filename.
        String selectAction = "javascript:parent.location.replace('" + toJavaScriptStringText(httpRequest.getRequest())
            + "?setNewFileNameB64=%ShortFileNameB64%')";
        String selectActionB64 = Base64Encoder.encodeForCGI(selectAction);
        // Both the filter and the select action are Base64 encoded as CGI parameters of the files
        // iframe.
        String filesIframeUrl = "/syteto/webadmininterface/DirectoryNavigatorSmallFilesIframeWeblet" +
            "?fileExtensionFilterB64=" + extensionFilterB64 +
            "&selectUrlHrefActionB64=" + selectActionB64;
        int filesIframeWidth = 330;
        int filesIframeHeight = 198;
        httpResponse.println("<IFRAME SRC=\"" + filesIframeUrl + "\" WIDTH=\"" + filesIframeWidth + "\" HEIGHT=\"" + filesIframeHeight +
            "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"PopupStoreDataSmallFilesIframe\"></IFRAME>");
        httpResponse.println("</TD></TR>");

        httpResponse.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");
        httpResponse.println("</TABLE>");

        httpResponse.println("</TD>");

      httpResponse.println("</TR>");
      httpResponse.println("</TABLE>");

      // hint how converted sessions can be loaded

      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=15><BR>");
      httpResponse.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");
      httpResponse.println("<TD HEIGHT=22 NOWRAP VALIGN=BOTTOM>Hint: converted sessions can be loaded by clicking on the \"Load Session\" icons&nbsp;</TD>");
      httpResponse.println("<TD HEIGHT=22><IMG SRC=\"/syteto/webadmininterface/htdocs/filePrxDataDump.gif\" WIDTH=20 HEIGHT=20></TD>");
      httpResponse.println("<TD HEIGHT=22 NOWRAP VALIGN=BOTTOM>&nbsp;inside Project Navigator.</TD>");
      httpResponse.println("</TR></TABLE>");
      // done
      htmlFooter(httpResponse);
      // Returning here stops the flow before the final htmlFooter call, which would otherwise
      // close the document a second time.
      return;
    } // if

    // convert scan result
    if (action.equalsIgnoreCase("convert")) {

      // The filename is read again and cut at its first dot, so "Test.prxdat" becomes "Test"; an
      // empty name or one rejected by classnameValid becomes null.
      String fileBaseName = removeFileExtension(httpRequest.getParameterString("filename").trim());
      if (fileBaseName.length() == 0) fileBaseName = null;
      else if (! PopupCreateLoadtestWeblet.classnameValid(fileBaseName)) fileBaseName = null;
      if (fileBaseName == null) {
        // A fresh name is proposed from the scan's start URL instead of echoing back the rejected
        // one.
        defaultFileName = HtmlPageScanner.proposeWebSessionFileName(startUrl.toURL());
        String proposedFileBaseName = removeFileExtension(defaultFileName);
        httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
        httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
        // The Continue form resubmits every value with action=reapplyInput, so the user returns to
        // a filled-in form rather than a blank one.
        httpResponse.println("<FORM ACTION=\"" + Lib.toHtmlText(httpRequest.getRequest()) + "\" METHOD=\"GET\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"reapplyInput\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"filename\" VALUE=\"" + proposedFileBaseName + "\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"selectWebPages\" VALUE=\"" + selectWebPages + "\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"pageRanges\" VALUE=\"" + Lib.toHtmlText(pageRanges) + "\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"maxUrls\" VALUE=\"" + maxUrls + "\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"comment\" VALUE=\"" + Lib.toHtmlText(annotation, false) + "\">");
        // insert checkbox parameter "loadSession" only if it was checked
        if (loadSession)
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"loadSession\" VALUE=\"1\">");
        httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"loadSessionTarget\" VALUE=\"" + loadSessionTarget + "\">");
        httpResponse.println("<TR><TD NOWRAP><B><FONT COLOR=RED>Error:&nbsp;&nbsp;</FONT>invalid filename</B></TD></TR>");
        httpResponse.println("<TR><TD NOWRAP>Valid characters for a filename are only '0'..'9', 'A'..'Z', 'a'..'z' and '_'. The first character must be a letter.</TD></TR>");
        httpResponse.println("<TR><TD>&nbsp;</TD></TR>");
        httpResponse.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
        httpResponse.println("</FORM>");
        httpResponse.println("</TABLE>");
        httpResponse.println("</TD></TR></TABLE>");
        htmlFooter(httpResponse);
        return;

      } // if

      // check "page ranges" > must be valid if choice is page ranges
      if (selectWebPages == 2) {
        // Ranges are checked against the bounds 1 and numPages; only the page-range choice (2)
        // needs this, since "All Pages" uses no ranges.
        IntInputRanges pageRangesObj = new IntInputRanges(pageRanges, 1, numPages);
        if (! pageRangesObj.isValid()) {
          // page ranges not specified or invalid values > go back to input form
          String defaultPageRanges = "1-" + numPages;
          httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
          httpResponse.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
          // then return and display default input window
          httpResponse.println("<FORM ACTION=\"" + Lib.toHtmlText(httpRequest.getRequest()) + "\" METHOD=\"GET\">");
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"reapplyInput\">");
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"filename\" VALUE=\"" + fileBaseName + "\">");
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"selectWebPages\" VALUE=\"" + selectWebPages + "\">");
          // The invalid range is replaced by the full range, e.g. "1-12" for 12 pages, while the
          // other fields keep the user's values.
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"pageRanges\" VALUE=\"" + defaultPageRanges + "\">");
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"maxUrls\" VALUE=\"" + maxUrls + "\">");
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"comment\" VALUE=\"" + Lib.toHtmlText(annotation, false) + "\">");
          // insert checkbox parameter "loadSession" only if it was checked
          if (loadSession)
            httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"loadSession\" VALUE=\"1\">");
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"loadSessionTarget\" VALUE=\"" + loadSessionTarget + "\">");
          httpResponse.println("<TR><TD NOWRAP><B><FONT COLOR=RED>Error:&nbsp;&nbsp;</FONT>invalid page range</B></TD></TR>");
          httpResponse.println("<TR><TD>&nbsp;</TD></TR>");
          httpResponse.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
          httpResponse.println("</FORM>");
          httpResponse.println("</TABLE>");
          httpResponse.println("</TD></TR></TABLE>");
          htmlFooter(httpResponse);
          return;

        } // if
      } // if

      // input is valid > redirect to the directory navigator to store the converted session
      String fileNameWithExtension = fileBaseName + ".prxdat";
      // The context is the download weblet's URL under the same request path; the free-text values
      // are URL-encoded with the one-argument URLEncoder.encode, which uses the platform default
      // charset.
      String context = httpRequest.getRequestPath() + "/PopupPageScannerDownloadConvertSessionWeblet" +
          "?filename=" + URLEncoder.encode(fileNameWithExtension) +
          "&selectWebPages=" + selectWebPages +
          "&pageRanges=" + URLEncoder.encode(pageRanges) +
          "&maxUrls=" + maxUrls +
          "&comment=" + URLEncoder.encode(annotation);
      // The load parameters are added only when the box was ticked, so the download weblet sees no
      // target otherwise.
      if (loadSession) context += "&loadSession=1&loadSessionTarget=" + loadSessionTarget;
      // The store context pairs the target file name with the download URL that produces its
      // content.
      DirectoryNavigatorStoreContext dirStoreContext = new DirectoryNavigatorStoreContext
          (fileNameWithExtension, context);
      // The chosen target (0 main menu, 1 or 2 scratch area) is also recorded on the store context
      // when loading was requested.
      if (loadSession) dirStoreContext.setLoadProxyDataDump(loadSessionTarget);
      // The store context is serialized by getObjectString into the context parameter of the
      // directory navigator's storeNewFile action.
      context = "?action=storeNewFile" +
          "&context=" + dirStoreContext.getObjectString();
      // Location plus status 302 sends the browser on to the directory navigator; the header
      // markup already written and the footer below still form the response body.
      httpResponse.setAdditionalHeaderField("Location", "/syteto/webadmininterface/PopupDirectoryNavigatorWeblet" + context);
      httpResponse.setStatus(302, "Found");
    } // if
    // done
    htmlFooter(httpResponse);
  } // execute

  //=====================================

  private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse)
      throws IOException {

    // htmlHeader writes the document head, the body tag from SssiGetHtmlBody, the JavaScript
    // helpers used by the icons, and the title bar with Help, Refresh and Close.
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    // iso-8859-1 is declared for the page and EXPIRES 0 keeps browsers from serving a stale copy.
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    httpResponse.println("<TITLE>PRX: Convert Page Scanner Result to Web Session</TITLE>");
    httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    httpResponse.println("</HEAD>");

    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

    httpResponse.println("<script type=\"text/javascript\">");
    httpResponse.println("<!--");
    // Brings the popup to the front each time the page loads.
    httpResponse.println("window.focus();");
    httpResponse.println("function PopupWindowAboutProxySniffer() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupHelp() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPageScannerConvertSession.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupNotImplemented() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupWindowClose() {");
    // Focus goes back to the opener only while it is still open, then the popup closes itself.
    httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    httpResponse.println("window.close();");
    httpResponse.println("return false;");
    httpResponse.println("}");
    httpResponse.println("// -->");
    httpResponse.println("</script>");

    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Project Navigator / Convert Page Scanner Result to Web Session</B></FONT></TD>");
    httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    httpResponse.println("<TR>");
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    // Refresh links to the exact current request, query string included, so the same mode and
    // values are shown again.
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"" + Lib.toHtmlText(httpRequest.getRequest()) + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    httpResponse.println("<TR>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("</TABLE>");
    httpResponse.println("</TD>");
    httpResponse.println("</TR></TABLE>");
    httpResponse.println("<HR SIZE=1>");
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0><BR>");
  } // htmlHeader

  //=====================================

  private void htmlFooter(HttpResponse httpResponse) {

    // Closes the body and document opened by htmlHeader; every path through execute ends with
    // exactly one call.
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");
  } // htmlFooter

  //=====================================

  public static String checked(boolean status) {

    // The leading space lets the result be appended straight after an attribute; false yields an
    // empty string that adds nothing.
    if (! status) return "";
    return " CHECKED";
  } // checked

  //=====================================

  public static String selected(boolean status) {

    // Same pattern as checked(), for OPTION elements.
    if (! status) return "";
    return " SELECTED";
  } // selected

  //=====================================

  public static String removeFileExtension(String filename) {

    // Cuts at the first dot, so "a.b.prxdat" becomes "a" and "Shop" stays "Shop"; a null filename
    // throws a NullPointerException.
    int idx = filename.indexOf(".");
    if (idx == -1) return filename;
    else
      return filename.substring(0, idx);
  } // removeFileExtension

  //=====================================

  private static String toJavaScriptStringText(String text) {

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-') {
        sb.append(c);
      }
      else {
        // toHexString gives lowercase hex without leading zeros, e.g. "3f" for '?', so zeros are
        // padded up to four digits.
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        // A Java char is at most 0xFFFF, so the hex never exceeds four digits and the padding loop
        // only ever adds zeros.
        for (int j = hex.length(); j < 4; j++) sb.append('0');
        sb.append(hex);
      } // else
    } // for
    // The escaped text contains only ASCII characters.
    return sb.toString();
  } // toJavaScriptStringText

  //=====================================

} // class
