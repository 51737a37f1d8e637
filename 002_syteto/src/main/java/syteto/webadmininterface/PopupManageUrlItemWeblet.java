/*
 * Builds a popup HTML page for one captured request item and lets the user insert a page break
 * before or after an item. The item is looked up in the display list that is kept in the session.
 * When the "action" parameter is empty, execute renders a GET form that submits back to this same
 * page. That form posts "insertPageBreak", which sends the break to the proxy admin connection and
 * prints a script that reloads the opener and closes the popup. htmlHeader and htmlFooter wrap
 * every response; the header also defines the PopupWindowClose script that the Close icon and the
 * timer rely on.
 */
package syteto.webadmininterface;

import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

/**
 * This weblet displays various menu items that can be
 * executed on the selected URL item.
 */
public class PopupManageUrlItemWeblet implements syteto.femtowebserver.httpd.HttpdWebletInterface {
   /**
    * Required webadmininterface weblet entry point method.
    */
   public void execute(syteto.femtowebserver.httpd.HttpRequest request, syteto.femtowebserver.httpd.HttpResponse response, syteto.femtowebserver.httpd.HttpdProperties httpProps) throws Exception {
      // "action" chooses the branch below, and "dataRecordId" keys the cache lookup. The item must
      // be found before anything is printed, because its display index appears in the page title.
      String      strAction       = request.getParameterString("action");
      long        dataRecordId    = request.getParameterAsLong("dataRecordId");
      DisplayListCache cache = new DisplayListCache();
      cache.getFromSession(request); // load the display list from the session
      DisplayListCacheItem item = cache.getItem(dataRecordId);

      // Any action other than "insertPageBreak" or the empty string gets only this header and the
      // footer at the end, with no body content.
      htmlHeader(request, response, item.getDisplayIndex());

      if (strAction.equalsIgnoreCase("insertPageBreak")) {
         // create a new page-break
         String pageBreakPos          = request.getParameterString("addPageBreakAction");
             String pageDescr             = request.getParameterString("pageDescription").trim();         // optional page description string
             int    delaySeconds          = request.getParameterAsInt("delay");                           // user's think time in seconds
             int    randomnessPercent     = request.getParameterAsInt("randomnessPercent");               // randomness in percent: default = 35
             ProxyAdminNetCmd net = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
             // The page break goes before the item only when the submitted position equals
             // "before" ignoring case; any other value means after. The think time is sent in
             // milliseconds, so a "delay" of 5 becomes 5000.
             net.addPageBreakById(dataRecordId, pageBreakPos.equalsIgnoreCase("before"), pageDescr, (delaySeconds * 1000), null, randomnessPercent);
             // The position comes straight from the request, so it is HTML-escaped before being
             // echoed back.
             response.println("<B>Page Break inserted " + Lib.toHtmlText(pageBreakPos) + " item " + item.getDisplayIndex() + "</B><BR>");
         response.println("&nbsp;<BR>");
         response.println("[Window closes automatically]");
         response.println("<script type=\"text/javascript\">");
         response.println("<!--");
         // Reloading the opener lets its item list show the new break. PopupWindowClose, defined
         // in the header, then closes this popup 3000 ms later.
         response.println("opener.location.reload();");
         response.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
         response.println("// -->");
         response.println("</script>");
         // Returning here keeps the footer at the end of execute from being printed a second time.
         htmlFooter(response);
         return;
      }
      else if (strAction.length() == 0) {
         // display all possible actions
         ProxyDataRecord dataRecord = item.getProxyDataRecord();

         response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0 WIDTH=100%>");
         boolean isHttp200 = false;
         // The row is orange only when a response exists and its status is exactly 200. A missing
         // response or any other status, such as 302 or 404, gives red.
         if (dataRecord.hasHttpResponse() == true) isHttp200 = dataRecord.getHttpResponse().getStatus() == 200;
         if (isHttp200)
                response.println("<TR BGCOLOR=\"#F0C05E\">");
             else
                response.println("<TR BGCOLOR=\"#EEA9A9\">");
         syteto.proxysniffer.HttpRequest httpReq = item.getProxyDataRecord().getHttpRequest();
         response.println("<TD NOWRAP>&nbsp;<B>Item " + item.getDisplayIndex() + ":&nbsp;&nbsp;" + httpReq.getHttpMethod() + " " + Lib.toHtmlText(httpReq.getUrl()) + "</B>&nbsp;</TD>");
         response.println("</TR></TABLE>");
         response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
         DisplayListCacheItem cacheItems[] = cache.getItemList();

         // The form target is the current request path, so the submit comes back to this weblet
         // with action=insertPageBreak plus the chosen fields.
         response.println("<FORM NAME=\"pageBreakForm\" style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"GET\">");
         response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"insertPageBreak\">");
         response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");
         response.println("<TR BGCOLOR=\"#AAAAAA\"><TD NOWRAP HEIGHT=20>&nbsp;<B>Insert Page Break</B></TD></TR>");
         response.println("<TR><TD><TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
         response.println("<TR BGCOLOR=\"#DDDDDD\"><TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         response.println("<TD NOWRAP><SELECT NAME=\"addPageBreakAction\" SIZE=\"1\">");
         response.println("<OPTION VALUE=\"before\" SELECTED>before");
         response.println("<OPTION VALUE=\"after\">after");
         response.println("</SELECT></TD>");
         response.println("<TD NOWRAP>&nbsp;&nbsp;Item&nbsp;&nbsp;</TD>");
         // This select is also named dataRecordId, so the user can move the break to another item.
         // Option values are record ids and labels are display indexes. The current item is
         // preselected by matching display index.
         response.println("<TD NOWRAP><SELECT NAME=\"dataRecordId\" SIZE=\"1\">");
         for (int x = 0; x < cacheItems.length; x++)
            response.println("<OPTION VALUE=\"" + cacheItems[x].getProxyDataRecord().getId() + "\"" + selected(cacheItems[x].getDisplayIndex() == item.getDisplayIndex()) + ">" + cacheItems[x].getDisplayIndex() + "</OPTION>");
         response.println("</SELECT></TD>");
         response.println("</TR></TABLE></TD></TR>");
         response.println("<TR BGCOLOR=\"#DDDDDD\"><TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
             response.println("<TD NOWRAP>&nbsp;Page Description:&nbsp;&nbsp;</TD>");
             response.println("<TD NOWRAP><INPUT TYPE=TEXT NAME=\"pageDescription\" SIZE=60 MAXLENGTH=80></TD>");
             response.println("<TD NOWRAP>&nbsp;</TD>");
         response.println("</TR></TABLE></TD></TR>");
         response.println("<TR BGCOLOR=\"#DDDDDD\"><TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
             response.println("<TD NOWRAP>&nbsp;User's Think Time:&nbsp;&nbsp;</TD>");
             response.println("<TD NOWRAP>" + selectUsersThinkTime() + "</TD>");
             response.println("<TD NOWRAP>&nbsp;seconds&nbsp;</TD>");
         response.println("</TR></TABLE></TD></TR>");
         response.println("<TR BGCOLOR=\"#DDDDDD\"><TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
             // The default randomness is read under "PageBreakRandomisation" and falls back to 35
             // when no value is stored.
             int defaultRandomness = WebAdminHashtable.getInt("PageBreakRandomisation", 35);
                     response.print("<TD NOWRAP>&nbsp;User's Think Time Randomness:&nbsp;&nbsp;</TD>");
                     response.print("<TD NOWRAP><SELECT NAME=\"randomnessPercent\" SIZE=\"1\">"); // <-- important!
                     // Writes 21 options, from 0 to 100 in steps of 5. A default is preselected
                     // only if it is a multiple of 5; with 35, the "±35%" option is SELECTED,
                     // while with 37 none is and the browser shows the first option.
                     int percentVal = 0;
                     while (percentVal <= 100) {
                        response.print("<OPTION "); // <-- important! (no new line)
                        if (percentVal == defaultRandomness) response.print("SELECTED "); // <-- important! (no new line)
                        response.print("VALUE=\"" + percentVal + "\">");
                        response.print("&plusmn;");
                        response.print(percentVal + "%</OPTION>"); // <-- important! (no new line)
                        percentVal += 5;
                     }
                     response.print("</SELECT></TD>"); // <-- important! (no new line)
         response.println("</TR></TABLE></TD></TR>");
         response.println("</TABLE></TD></TR>");
         response.println("</TABLE>");
         response.println("&nbsp;<BR>");
         response.println("<INPUT TYPE=\"SUBMIT\" class=\"smallFormText\" VALUE=\"Insert\">");
         response.println("</FORM>");
      }

      // This footer is reached by the form branch and by unrecognised actions.
      htmlFooter(response);
   }

            /** Prints the HTML page header. */
   private void htmlHeader(syteto.femtowebserver.httpd.HttpRequest request, syteto.femtowebserver.httpd.HttpResponse response, int displayIndex) throws java.io.IOException {
      response.println("<HTML>");
      response.println("<HEAD>");
      // A zero EXPIRES header stops the browser from reusing a cached copy of the popup, so the
      // displayed item list stays current.
      response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      response.println("<TITLE>PRX: Item " + displayIndex + " / Insert Page Break</TITLE>");
      response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      response.println("</HEAD>");
      // The BODY tag is produced by SssiGetHtmlBody from these link colours and the request; the
      // footer closes it.
      response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
      response.println("<script type=\"text/javascript\">");
      response.println("<!--");
      response.println("window.focus();");
      response.println("function PopupWindowAboutProxySniffer() {");
      response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("function PopupHelp() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpInsertPageBreak_2.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      response.println("}");
      response.println("function PopupNotImplemented() {");
      response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
      response.println("}");
      response.println("");
      // PopupWindowClose gives focus back to the opener only if it still exists and is open, then
      // closes the popup. The Close icon and the confirmation timer both call it.
      response.println("function PopupWindowClose() {");
      response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
      response.println("window.close();");
      response.println("return false;");
      response.println("}");
      response.println("// -->");
      response.println("</script>");
      // quick-menu: goes into main window area
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
      response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
      response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Item " + displayIndex + " / Insert Page Break</SPAN></TD>");
      response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR>");
      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      response.println("</TR>");
      response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
      response.println("<TR>");
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
      response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
      response.println("</TR>");
      response.println("</TABLE>");
      response.println("</TD>");
      response.println("</TR></TABLE>");
      response.println("<HR SIZE=1>");
   }


            /** Prints the HTML page footer. */
   private void htmlFooter(syteto.femtowebserver.httpd.HttpResponse response) {
      // This closes the BODY and HTML elements opened in htmlHeader, so it must follow a header on
      // every path.
      response.println("</BODY>");
      response.println("</HTML>");
   }


       /** Returns the HTML "SELECTED" string if selection value is set to 'true'. */
       private static String selected(boolean selectValue) {
              // The leading space lets the result be appended directly after an attribute's
              // closing quote. False yields an empty string, leaving the OPTION unselected.
              if (selectValue == false ) return "";
              else return " SELECTED";
       }


               /** Returns a dynamically generated <SELECT> element, properly set to the loaded session value. */
       private String selectUsersThinkTime () {
          // The select is assembled in a buffer and returned as text, because the caller embeds it
          // inside a table cell.
          StringBuffer sb = new StringBuffer(1024);
          Key key = ProxySnifferSettings.key;
          // The stored default is in milliseconds (3000 when unset). It is compared to the options
          // in whole seconds using integer division, so 3500 ms selects the 3-second option.
          long delayMillis = WebAdminHashtable.getLong("PageBreakDelayMillis", 3000);
          sb.append("<SELECT NAME=\"delay\" SIZE=\"1\">\r\n");
          // The key's SSL flag decides the offered range. Without it, only 3 to 30 seconds in
          // steps of 1 are listed, which is 28 options.
          if (key.isSslEnabled() == false) {
             // key without SSL: 3 to 30 seconds only
             for (int j = 3; j <= 30; j++) {
                sb.append("<OPTION ");
                if (j == (delayMillis / 1000))
                   sb.append("SELECTED ");
                sb.append("VALUE=\"" + j + "\">"
                          + j + "</OPTION>\r\n");
             }
          }
          else {
             // key with SSL: 0 to 900 seconds
              for (int j = 0; j < 20; j++) {
               // With SSL, the range is built in four bands with coarser steps: 0–19 by 1, 20–55
               // by 5, 60–270 by 30, and 300–900 by 60. A stored delay such as 100 seconds matches
               // no option, and nothing is preselected.
               sb.append("<OPTION ");
                      if (j == (delayMillis / 1000))
                         sb.append("SELECTED ");
               sb.append("VALUE=\"" + j + "\">"
                              + j + "</OPTION>\r\n");
            }
              for (int j = 20; j < 60; j += 5) {
               sb.append("<OPTION ");
                      if (j == (delayMillis / 1000))
                         sb.append("SELECTED ");
               sb.append("VALUE=\"" + j + "\">"
                              + j + "</OPTION>\r\n");
            }
              for (int j = 60; j < 300; j += 30) {
               sb.append("<OPTION ");
                      if (j == (delayMillis / 1000))
                         sb.append("SELECTED ");
               sb.append("VALUE=\"" + j + "\">"
                              + j + "</OPTION>\r\n");
            }
              // This last band includes 900 itself: 300, 360, … up to 900, which is 11 options.
              for (int j = 300; j <= 900; j += 60) {
               sb.append("<OPTION ");
                      if (j == (delayMillis / 1000))
                         sb.append("SELECTED ");
               sb.append("VALUE=\"" + j + "\">"
                              + j + "</OPTION>\r\n");
            }
           }
          // The select is closed after whichever branch ran, and the options use CRLF line ends.
          sb.append("</SELECT>\r\n");
          return sb.toString();
       }
}
