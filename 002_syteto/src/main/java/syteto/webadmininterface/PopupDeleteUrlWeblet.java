/*
 * Serves the popup page that deletes recorded proxy items, and carries out the deletion when that
 * page's form is posted back. execute always writes the page header first. It then reads the item
 * list that DisplayListCache restores from the session. An empty action renders the form, whose
 * drop-downs are built from distinct values in that list and preselected from the record named by
 * startDataRecordId. A posted action of deleteUrls selects matching items through
 * PopupDeleteUrlSelectList and sends their record ids to the admin port in a single
 * ProxyAdminNetCmd call. The script written in htmlHeader keeps a preview iframe in step with the
 * form by calling PopupDeleteUrlIframeWeblet.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Weblet with one entry point, execute. All other methods are private helpers that write HTML, or
 * return it as text, for that single request.
 */
public class PopupDeleteUrlWeblet implements HttpdWebletInterface {
  /**
   * Radio values of the deleteAllUrlOption group. They must match the VALUE attributes 0, 1 and 2
   * written on the form, because the posted number is switched on directly.
   */
  static final int DELETE_ALL_URL_OPTION_CONTENT_AND_STATUS = 0;
  static final int DELETE_ALL_URL_OPTION_HOST_AND_PORT = 1;
  static final int DELETE_ALL_URL_OPTION_PATH_PATTERN = 2;

  /**
   * Chooses its work from the action parameter. "deleteUrls" performs the deletion and writes a
   * result page. An empty action writes the selection form. Any other value gets only the header
   * and footer. The session cache is loaded before either branch, so both see the same item list.
   */
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
    htmlHeader(httpRequest, httpResponse);

    DisplayListCache cache = new DisplayListCache();
    cache.getFromSession(httpRequest);
    DisplayListCacheItem[] itemList = cache.getItemList();

    // Record id of the item the popup was opened for. The form branch uses it to preselect both
    // range menus and to look up the record whose fields seed the other defaults.
    long startDataRecordId = httpRequest.getParameterAsLong("startDataRecordId");
    String action = httpRequest.getParameterString("action");

    // The hidden action field written on the form makes its POST arrive here.
    if (action.equalsIgnoreCase("deleteUrls")) {
      // delete URLs
      boolean deleteUrlWithRadio = false;
      // The form posts radio value 1 for "Delete all URLs with" and 0 for the range choice. The
      // preview script instead sends true or false to the iframe weblet.
      if (httpRequest.getParameterAsInt("deleteUrlWith") == 1) deleteUrlWithRadio = true;
      // 1) from Range of URLs
      int startDeleteUrl = httpRequest.getParameterAsInt("startDeleteUrl"); /* ONLY WITH LINE NUMBER */
      int endDeleteUrl = httpRequest.getParameterAsInt("endDeleteUrl"); /* ONLY WITH LINE NUMBER */
      // 2) from All Urls with
      int deleteAllUrlOption = httpRequest.getParameterAsInt("deleteAllUrlOption");
      String contentTypeText = httpRequest.getParameterString("contentTypeText");
      String httpStatusText = httpRequest.getParameterString("httpStatusText");
      String hostText = httpRequest.getParameterString("hostText");
      String portText = httpRequest.getParameterString("portText");
      // Trimmed so that spaces typed around the pattern do not take part in the match.
      String urlPathPattern = httpRequest.getParameterString("urlPathPattern").trim();

      // The selector is built over the same cache that was loaded from the session. Its result
      // therefore comes from the list the user saw.
      PopupDeleteUrlSelectList list = new PopupDeleteUrlSelectList(cache);
      // Range mode selects by display index. Otherwise exactly one filter is applied, chosen by
      // deleteAllUrlOption.
      if (deleteUrlWithRadio == false) {
        // 1)
        list.selectDisplayIndexRange(startDeleteUrl, endDeleteUrl);
      }
      else {
        // 2)
        switch (deleteAllUrlOption) {
          // A value outside 0 to 2 matches no case, so no select method is called before
          // getResult.
          case DELETE_ALL_URL_OPTION_CONTENT_AND_STATUS:
            list.selectContentTypeAndStatusCode(contentTypeText, httpStatusText);
            break;
          case DELETE_ALL_URL_OPTION_HOST_AND_PORT:
            list.selectHostAndPort(hostText, portText);
            break;
          case DELETE_ALL_URL_OPTION_PATH_PATTERN:
            list.selectUrlPathPattern(urlPathPattern);
            break;
        }
      }

      // Only record ids travel to the admin side. For example, three selected items give a
      // three-element id array and a single deleteItemsById call.
      DisplayListCacheItem[] deleteDisplayListCacheItemList = list.getResult();
      long[] deleteDataRecordsIdList = new long[deleteDisplayListCacheItemList.length];
      for (int i = 0; i < deleteDisplayListCacheItemList.length; ++i) {
        deleteDataRecordsIdList[i] = deleteDisplayListCacheItemList[i].getProxyDataRecord().getId();
      }
      // The network command is skipped when nothing matched. An empty selection still produces the
      // "0 Items deleted" message.
      if (deleteDisplayListCacheItemList.length > 0) {
        new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort).deleteItemsById(deleteDataRecordsIdList);
      }

      // Information, that deleting is done

      String plural = "Items deleted";
      // Singular wording only for exactly one item. Zero and two or more both use "Items deleted".
      if (deleteDisplayListCacheItemList.length == 1) plural = "Item deleted";
      httpResponse.println("<B>" + (deleteDisplayListCacheItemList.length) + " " + plural + "</B><BR>");
      httpResponse.println("&nbsp;<BR>");
      httpResponse.println("[Window closes automatically]");

      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");
        // Update List of Sessions (parent)
        if (deleteDisplayListCacheItemList.length > 0) httpResponse.println("opener.location.reload();"); // = same as F5
        // Closes the popup 3000 ms after the message is shown.
        httpResponse.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
      httpResponse.println("// -->");
      httpResponse.println("</script>");

      // This branch returns early, so the footer is written here and not again at the end of
      // execute.
      htmlFooter(httpResponse);
      return;
    }
    else if (action.length() == 0) {
      // The record supplies the defaults for the filter controls: its content type, status, host,
      // port and URL.
      ProxyDataRecord dr = cache.getProxyDataRecord(startDataRecordId);

      /*
        Modus:
        1)  {*} Delete URLs     from Item <SELECT> to Item <SELECT>
            [{ } Delete all URLs with  [{*} any ] Content-Type = <SELECT> and [ ] any ] HTTP Status Code = <SELECT>]
            [{ }                       [{ } Host = <SELECT> and [ ] any ] Port = <SELECT>]
            [{ }                       [{ } URL Pattern = <INPUT> ]
      */

      httpResponse.println("<FORM style=\"display: inline\" NAME=\"deleteUrlForm\" ACTION=\"" + Lib.toHtmlText(nullToString(httpRequest.getRequest())) + "\" METHOD=\"POST\">");
      // Tells the next request, the POST of this form, to run the deleteUrls branch.
      httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"deleteUrls\">");
      // Carries the record id through the POST, although the delete branch does not use it for
      // selection.
      httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"startDataRecordId\" VALUE=\"" + startDataRecordId + "\">");

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");
      httpResponse.println("<TR>");
        // delete Urls
        httpResponse.println("<TD NOWRAP HEIGHT=100%><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2 WIDTH=100% HEIGHT=100%><TR>");
          httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\" HEIGHT=100%><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            // First radio of the deleteUrlWith group. The script addresses it as deleteUrlWith[0]
            // because it comes first in document order, and it is checked by default.
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><INPUT TYPE=\"RADIO\" NAME=\"deleteUrlWith\" VALUE=\"0\" CHECKED onclick=\"callListOfUrls()\"></TD>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\" VALIGN=CENTER>&nbsp;<B>Delete URLs</B>&nbsp;&sup1;&nbsp;</TD>");
          httpResponse.println("</TR></TABLE></TD>");
        httpResponse.println("</TR></TABLE></TD>");
        // range of urls - menus
        httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2 WIDTH=100%><TR>");
          httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");
            httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;from Item&nbsp;</TD>");
            // Focusing a range menu switches the mode radio to range, then refreshes the preview.
            httpResponse.println("<TD NOWRAP><SELECT NAME=\"startDeleteUrl\" " +
                "onFocus=\"document.deleteUrlForm.deleteUrlWith[0].checked=true; " +
                "callListOfUrls()\" onchange=\"callListOfUrls()\" >");
              // Both range menus list every cached item by display index and preselect the item
              // whose record id equals startDataRecordId. The default range therefore covers
              // exactly that one item.
              for (int i = 0; i < itemList.length; ++i)
                httpResponse.println("<OPTION VALUE=\"" + itemList[i].getDisplayIndex() + "\"" + selected(itemList[i].getProxyDataRecord().getId() == startDataRecordId) + ">" + itemList[i].getDisplayIndex() + "</OPTION>");
            httpResponse.println("</SELECT></TD>");
            httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;to Item&nbsp;</TD>");
            httpResponse.println("<TD NOWRAP><SELECT NAME=\"endDeleteUrl\" " +
                "onFocus=\"document.deleteUrlForm.deleteUrlWith[0].checked=true; " +
                "callListOfUrls()\" onchange=\"callListOfUrls()\">");
              for (int i = 0; i < itemList.length; ++i)
                httpResponse.println("<OPTION VALUE=\"" + itemList[i].getDisplayIndex() + "\"" + selected(itemList[i].getProxyDataRecord().getId() == startDataRecordId) + ">" + itemList[i].getDisplayIndex() + "</OPTION>");
            httpResponse.println("</SELECT></TD>");
          httpResponse.println("</TR></TABLE></TD>");
        httpResponse.println("</TR></TABLE></TD>");
      httpResponse.println("</TR>");

      httpResponse.println("<TR>");
        // delete all urls with
        httpResponse.println("<TD NOWRAP VALIGN=TOP HEIGHT=100%><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2 WIDTH=100% HEIGHT=100%><TR>");
          httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\" VALIGN=TOP HEIGHT=100%><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            httpResponse.println("<TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3></TD></TR><TR>");
            // Second radio of the deleteUrlWith group, addressed as deleteUrlWith[1] by the focus
            // handlers below.
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><INPUT TYPE=\"RADIO\" NAME=\"deleteUrlWith\" VALUE=\"1\" " +
                "onclick=\"callListOfUrls()\"></TD>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Delete all URLs with</B>&nbsp;&nbsp;&nbsp;</TD>");
          httpResponse.println("</TR></TABLE></TD>");
        httpResponse.println("</TR></TABLE></TD>");
        // delete urls
        httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
          // Defaults used when the record has no HTTP response. A null content type makes the
          // content-type list preselect its "none" entry.
          String currentContentType = null;
          // The status list preselects by string prefix, so this value marks no option unless a
          // recorded status is itself printed starting with "-10000".
          int currentHttpStatus = -10000;
          if (dr.hasHttpResponse()) {
            currentContentType = dr.getHttpResponse().getContentType();
            currentHttpStatus = dr.getHttpResponse().getStatus();
          }

          httpResponse.println("<TR>");
            // First option of the filter group and checked by default. Focusing it or any of its
            // controls also checks deleteUrlWith[1], so the filter mode gets selected.
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><INPUT TYPE=\"RADIO\" NAME=\"deleteAllUrlOption\" VALUE=\"0\" CHECKED onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true\" onclick=\"callListOfUrls()\" ></TD>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;Content Type&nbsp;&nbsp;</TD>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><SELECT NAME=\"contentTypeText\" " +
                        "onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true; document.deleteUrlForm.deleteAllUrlOption[0].checked=true; callListOfUrls()\" " +
                        "onchange=\"callListOfUrls()\">");
              // The helper returns the OPTION markup as a string. It is printed between the SELECT
              // tags written around it.
              httpResponse.print(displayContentTypeOptionList(httpResponse, itemList, currentContentType));
              httpResponse.println("</SELECT></TD>");

              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;&nbsp;&nbsp;&nbsp;<B>AND</B>&nbsp;&nbsp;&nbsp;HTTP Status Code&nbsp;&nbsp;</TD>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><SELECT NAME=\"httpStatusText\" " +
                        "onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true; document.deleteUrlForm.deleteAllUrlOption[0].checked=true; callListOfUrls()\" " +
                        "onchange=\"callListOfUrls()\">");
              httpResponse.print(displayHttpStatusCodeOptionList(httpResponse, itemList, currentHttpStatus));
              httpResponse.println("</SELECT></TD>");
            httpResponse.println("</TR></TABLE></TD>");
          httpResponse.println("</TR>");
          // Host and port of the opened record become the preselected defaults of the host and
          // port lists.
          int currentIpPort = dr.getHttpRequest().getPort();
          String currentHost = dr.getHttpRequest().getHost();

          httpResponse.println("<TR>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><INPUT TYPE=\"RADIO\" NAME=\"deleteAllUrlOption\" VALUE=\"1\" onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true\" onclick=\"callListOfUrls()\"></TD>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;Host&nbsp;&nbsp;</TD>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><SELECT NAME=\"hostText\" " +
                        "onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true; document.deleteUrlForm.deleteAllUrlOption[1].checked=true; callListOfUrls()\" " +
                        "onchange=\"callListOfUrls()\">");
              httpResponse.print(displayHostNameOptionList(httpResponse, itemList, currentHost));
              httpResponse.println("</SELECT></TD>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;&nbsp;&nbsp;&nbsp;<B>AND</B>&nbsp;&nbsp;&nbsp;Port&nbsp;&nbsp;</TD>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><SELECT NAME=\"portText\" " +
                        "onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true; document.deleteUrlForm.deleteAllUrlOption[1].checked=true; callListOfUrls()\" " +
                        "onchange=\"callListOfUrls()\">");
              httpResponse.print(displayIpPortOptionList(httpResponse, itemList, currentIpPort));
              httpResponse.println("</SELECT></TD>");
            httpResponse.println("</TR></TABLE></TD>");
          httpResponse.println("</TR>");
          httpResponse.println("<TR>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><INPUT TYPE=\"RADIO\" NAME=\"deleteAllUrlOption\" VALUE=\"2\" onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true\" onclick=\"callListOfUrls()\"></TD>");
            httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;URL Pattern&nbsp;&nbsp;</TD>");
              // Prefilled with the opened record's URL, escaped for the attribute. Every key
              // release refreshes the preview, so it follows typing.
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\"><INPUT TYPE=\"TEXT\" NAME=\"urlPathPattern\" SIZE=96 MAXLENGTH=100000 VALUE=\"" + Lib.toHtmlText(nullToString(dr.getHttpRequest().getUrl())) + "\" onFocus=\"document.deleteUrlForm.deleteUrlWith[1].checked=true; document.deleteUrlForm.deleteAllUrlOption[2].checked=true; callListOfUrls()\" onkeyup=\"callListOfUrls()\" onchange=\"callListOfUrls()\"></TD>");
              httpResponse.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;</TD>");
            httpResponse.println("</TR></TABLE></TD>");
          httpResponse.println("</TR>");
        httpResponse.println("</TABLE></TD>");
      httpResponse.println("</TR>");
      httpResponse.println("</TABLE>");

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2><TR><TD>");
        httpResponse.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Delete\" class=\"smallFormText\">");
      httpResponse.println("</TD></TR></TABLE>");
      httpResponse.println("</FORM>");

      // iframe for list of items to be deleted
      String popupUrl = "/syteto/webadmininterface/PopupDeleteUrlIframeWeblet";
      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=18><BR>");
      httpResponse.println("&nbsp;<B>Preview: list of items to delete</B><BR>");
      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
      // The iframe is loaded first without parameters. The delayed callListOfUrls below then
      // reloads it with the current form values.
      httpResponse.println("<IFRAME SRC=\"" + popupUrl +
              "\" WIDTH=\"778\" HEIGHT=\"220\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"PopupDeleteUrlIframe\"></IFRAME><BR>");

      httpResponse.println("&nbsp;<BR>");
      httpResponse.println("<I>&sup1; included Page Breaks will also be deleted</I>");

      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");
        // Fills the preview with the default selection 500 ms after the page is written, without
        // waiting for user input.
        httpResponse.println("window.setTimeout(\"callListOfUrls()\", 500);");
      httpResponse.println("// -->");
      httpResponse.println("</script>");
    }

    htmlFooter(httpResponse);
  }

  /**
   * Writes the document head, the body tag and all script functions the form relies on. execute
   * calls it before anything else, so these functions exist for every page this weblet produces.
   */
  private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    httpResponse.println("<TITLE>PRX: Delete URLs</TITLE>");
    httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");

    httpResponse.println("</HEAD>");
    // The body tag comes from SssiGetHtmlBody with the given link colours, and this request is
    // passed along to it.
    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

    httpResponse.println("<script type=\"text/javascript\">");
    httpResponse.println("<!--");
    httpResponse.println("window.focus();");
    httpResponse.println("function PopupWindowAboutProxySniffer() {");
    httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    httpResponse.println("function PopupHelp() {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpDeleteUrl.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    httpResponse.println("}");
    // not implemented !!!
    httpResponse.println("function PopupNotImplemented() {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    httpResponse.println("}");

    httpResponse.println("");
    // Returns focus to the opener if it is still open before closing. Both the result page timer
    // and the Close icon use this.
    httpResponse.println("function PopupWindowClose() {");
    httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    httpResponse.println("window.close();");
    httpResponse.println("return false;");
    httpResponse.println("}");


    // updates List of Urls
    httpResponse.println("function callListOfUrls() {");
    httpResponse.println("var jetzt = new Date();");
    // The millisecond timestamp makes every preview URL different, so the browser cannot answer
    // from its cache.
    httpResponse.print("PopupDeleteUrlIframe.location.href = '/syteto/webadmininterface/PopupDeleteUrlIframeWeblet?time=' + jetzt.getTime() + ");
    // The mode is sent as the checked state of the second radio, true or false, rather than the 0
    // or 1 that the form posts.
    httpResponse.print("'&deleteUrlWith=' + document.deleteUrlForm.deleteUrlWith[1].checked + ");
    httpResponse.print("'&startDeleteUrl=' + document.deleteUrlForm.startDeleteUrl.options[document.deleteUrlForm.startDeleteUrl.selectedIndex].value + ");
    httpResponse.print("'&endDeleteUrl=' + document.deleteUrlForm.endDeleteUrl.options[document.deleteUrlForm.endDeleteUrl.selectedIndex].value + ");
    // All three filter radios are sent as one comma-separated list of booleans, for example
    // "false,true,false" for host and port.
    httpResponse.print("'&deleteAllUrlOption=' + document.deleteUrlForm.deleteAllUrlOption[0].checked + ',' + document.deleteUrlForm.deleteAllUrlOption[1].checked + ',' + document.deleteUrlForm.deleteAllUrlOption[2].checked + ");
    // 2) values
    httpResponse.print("'&contentTypeText=' + escape(document.deleteUrlForm.contentTypeText.options[document.deleteUrlForm.contentTypeText.selectedIndex].value) + ");
    httpResponse.print("'&httpStatusText=' + escape(document.deleteUrlForm.httpStatusText.options[document.deleteUrlForm.httpStatusText.selectedIndex].value) + ");
    httpResponse.print("'&hostText=' + escape(document.deleteUrlForm.hostText.options[document.deleteUrlForm.hostText.selectedIndex].value) + ");
    httpResponse.print("'&portText=' + escape(document.deleteUrlForm.portText.options[document.deleteUrlForm.portText.selectedIndex].value) + ");
    httpResponse.print("'&urlPathPattern=' + escape(document.deleteUrlForm.urlPathPattern.value)");
    httpResponse.print(";");

    httpResponse.println("}");
    httpResponse.println("// -->");
    httpResponse.println("</script>");

    //
    // 1. Zeile: Logo, Reiter
    //
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Delete URLs</SPAN></TD>");

    httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    httpResponse.println("<TR>");

    // help
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    // close
    httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    // 2nd row
    httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    httpResponse.println("<TR>");
        // help
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        // close
    httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    httpResponse.println("</TR>");
    httpResponse.println("</TABLE>");

    httpResponse.println("</TD>");
    httpResponse.println("</TR></TABLE>");
    httpResponse.println("<HR SIZE=1>");
  }

  /**
   * Closes the body and html elements that htmlHeader opened.
   */
  private void htmlFooter(HttpResponse httpResponse) {
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");
  }

  /**
   * Returns an attribute fragment with a leading space so it can be appended straight after a
   * quoted VALUE.
   */
  private String checked(boolean truefalse) {
    if (truefalse == false) return "";
    else return " CHECKED";
  }

  /**
   * Same pattern as checked, for OPTION elements. It adds " SELECTED" only when the condition
   * holds.
   */
  private String selected(boolean truefalse) {
    if (truefalse == false) return "";
    else return " SELECTED";
  }

  /**
   * Turns null into an empty string so Lib.toHtmlText and string concatenation never receive null.
   */
  private static String nullToString(String str) {
    if (str == null) return "";
    else return str;
  }

  /**
   * Builds the content-type OPTION list from distinct lowercased types of HTTP data records that
   * have a response. The HashMap keys serve as a set. Example: types "text/HTML", "image/gif" and
   * a missing one give the options any, none, image/gif, text/html, because '[' sorts before
   * lowercase letters.
   */
  private String displayContentTypeOptionList(HttpResponse httpResponse, DisplayListCacheItem[] itemList, String currentMimeType) {
    StringBuffer sb = new StringBuffer(2048);

    HashMap distinctValues = new HashMap();
    for (int i = 0; i < itemList.length; ++i) {
      // only HTTP data records (data type 10)
      if (itemList[i].getProxyDataRecord().getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA) continue;
      if (itemList[i].getProxyDataRecord().getHttpResponse() == null) continue;
      if (itemList[i].getProxyDataRecord().getHttpResponse().getContentType() != null) {
        distinctValues.put(itemList[i].getProxyDataRecord().getHttpResponse().getContentType().toLowerCase(), null);
      }
      else {
        // A response without a content type is listed under one shared placeholder. That
        // placeholder is also the option preselected when the opened record has no type.
        distinctValues.put("[ --- none --- ]", null);
      }
    }

    Object[] keys = distinctValues.keySet().toArray();
    String[] sortedValues = new String[keys.length];
    for (int i = 0; i < keys.length; ++i) {
      sortedValues[i] = (String)keys[i];
    }
    // sort elements
    Arrays.sort(sortedValues);

    // 'any' = default
    String[] options = new String[sortedValues.length + 1];
    System.arraycopy(sortedValues, 0, options, 1, sortedValues.length);
    options[0] = "[ --- any --- ]";

    // display elements
    for (int i = 0; i < options.length; ++i) {
      // Matching ignores case, so a mixed-case current type still finds its lowercased entry. When
      // nothing matches, no option is marked.
      if (currentMimeType != null) {
        sb.append("<OPTION VALUE=\"" + Lib.toHtmlText(options[i]) + "\"" + selected(options[i].equalsIgnoreCase(currentMimeType)) + ">" + Lib.toHtmlText(options[i]) + "</OPTION>\r\n");
      }
      else {
        sb.append("<OPTION VALUE=\"" + Lib.toHtmlText(options[i]) + "\"" + selected(options[i].equalsIgnoreCase("[ --- none --- ]")) + ">" + Lib.toHtmlText(options[i]) + "</OPTION>\r\n");
      }
    }

    return sb.toString();
  }

  /**
   * Same scheme as the content-type list, with distinct status codes as the values. Each code is
   * turned into text, with the lowercased result of HttpTestURL.httpStatusToString appended unless
   * that result starts with "***".
   */
  private String displayHttpStatusCodeOptionList(HttpResponse httpResponse, DisplayListCacheItem[] itemList, int currentHttpStatusCode) {
    StringBuffer sb = new StringBuffer(2048);

    HashMap distinctValues = new HashMap();
    for (int i = 0; i < itemList.length; ++i) {
      // only HTTP data records (data type 10)
      if (itemList[i].getProxyDataRecord().getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA) continue;
      if (itemList[i].getProxyDataRecord().getHttpResponse() == null) continue;
      distinctValues.put(new Integer(itemList[i].getProxyDataRecord().getHttpResponse().getStatus()), null);
    }

    Object[] keys = distinctValues.keySet().toArray();
    String[] sortedValues = new String[keys.length];
    for (int i = 0; i < keys.length; ++i) {
      // The entry always starts with the bare number. The preselection prefix match below relies
      // on this.
      sortedValues[i] = "" + (Integer)keys[i];
      String httpStatus = HttpTestURL.httpStatusToString((Integer)keys[i]).toLowerCase();
      if (httpStatus.startsWith("***") == false) sortedValues[i] += (" " + httpStatus);
    }
    // sort elements
    Arrays.sort(sortedValues);

    // 'any' = default
    String[] options = new String[sortedValues.length + 1];
    System.arraycopy(sortedValues, 0, options, 1, sortedValues.length);
    options[0] = "[ --- any --- ]";

    // display elements
    for (int i = 0; i < options.length; ++i) {
      // Preselects by prefix. A current status of 404 marks the entry that begins with "404", and
      // "any" is never matched by a number.
      sb.append("<OPTION VALUE=\"" + Lib.toHtmlText(options[i]) + "\"" + selected(options[i].startsWith("" + currentHttpStatusCode)) + ">" + Lib.toHtmlText(options[i]) + "</OPTION>\r\n");
    }

    return sb.toString();
  }

  /**
   * Lists distinct lowercased host names of HTTP records that have a request. Null and empty names
   * are left out, so they never form an option.
   */
  private String displayHostNameOptionList(HttpResponse httpResponse, DisplayListCacheItem[] itemList, String currentHostName) {
    StringBuffer sb = new StringBuffer(2048);

    HashMap distinctValues = new HashMap();
    for (int i = 0; i < itemList.length; ++i) {
      // only HTTP data records (data type 10)
      if (itemList[i].getProxyDataRecord().getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA) continue;
      if (itemList[i].getProxyDataRecord().getHttpRequest() == null) continue;
      String hostname = itemList[i].getProxyDataRecord().getHttpRequest().getHost();
      if (hostname == null) continue;
      if (hostname.length() <= 0) continue;
      distinctValues.put(hostname.toLowerCase(), null);
    }

    Object[] keys = distinctValues.keySet().toArray();
    String[] sortedValues = new String[keys.length];
    for (int i = 0; i < keys.length; ++i) {
      sortedValues[i] = (String)keys[i];
    }
    // sort elements
    Arrays.sort(sortedValues);

    // 'any' = default
    String[] options = new String[sortedValues.length + 1];
    System.arraycopy(sortedValues, 0, options, 1, sortedValues.length);
    options[0] = "[ --- any --- ]";

    // display elements
    for (int i = 0; i < options.length; ++i) {
        // Compared ignoring case, so a current host given in upper case still selects its
        // lowercased entry.
        sb.append("<OPTION VALUE=\"" + Lib.toHtmlText(options[i]) + "\"" + selected(options[i].equalsIgnoreCase(currentHostName)) + ">" + Lib.toHtmlText(options[i]) + "</OPTION>\r\n");
    }

    return sb.toString();
  }

  /**
   * Lists distinct non-negative ports of HTTP records that have a request. A negative port is
   * skipped and never offered.
   */
  private String displayIpPortOptionList(HttpResponse httpResponse, DisplayListCacheItem[] itemList, int currentIpPort) {
    StringBuffer sb = new StringBuffer(2048);

    HashMap distinctValues = new HashMap();
    for (int i = 0; i < itemList.length; ++i) {
      // only HTTP data records (data type 10)
      if (itemList[i].getProxyDataRecord().getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA) continue;
      if (itemList[i].getProxyDataRecord().getHttpRequest() == null) continue;
      int ipport = itemList[i].getProxyDataRecord().getHttpRequest().getPort();
      if (ipport < 0) continue;
      distinctValues.put(new Integer(ipport), null);
    }

    Object[] keys = distinctValues.keySet().toArray();
    // Ports are sorted as int before being turned into text. Example: 8080, 80 and 443 come out as
    // 80, 443, 8080, whereas a text sort would give 443, 80, 8080.
    int[] sortedPorts = new int[keys.length];
    for (int i = 0; i < keys.length; ++i) {
      sortedPorts[i] = (Integer)keys[i];
    }
    // sort elements
    Arrays.sort(sortedPorts);

    String[] sortedValues = new String[sortedPorts.length];
    for (int i = 0; i < sortedPorts.length; ++i) {
      sortedValues[i] = "" + sortedPorts[i];
    }

    // 'any' = default
    String[] options = new String[sortedValues.length + 1];
    System.arraycopy(sortedValues, 0, options, 1, sortedValues.length);
    options[0] = "[ --- any --- ]";

    // display elements
    for (int i = 0; i < options.length; ++i) {
        // Selection needs an exact text match with the current port. "any" never equals a number's
        // text, so it is marked only when no port matches.
        sb.append("<OPTION VALUE=\"" + options[i] + "\"" + selected(options[i].compareTo("" + currentIpPort) == 0) + ">" + Lib.toHtmlText(options[i]) + "</OPTION>\r\n");
    }

    return sb.toString();
  }

}
