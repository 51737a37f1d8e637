/*
 * Serves a pop-up page for one cached load test result: it looks the result up by the 'key'
 * parameter, applies at most one edit named by 'action' to its PerformanceData, then draws the
 * page from the updated state. The edit is a new annotation, or adding, deleting or changing
 * real-time comments. Each of the three forms on the page posts back to the same request path with
 * the hidden key and its own action. Every round trip therefore applies one edit and redraws. The
 * local array pdrtcs is re-read after each edit so the comment table shows the current list, and
 * htmlHeader and htmlFooter wrap the body.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRealTimeComment;
import syteto.utils.ZoneTime;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
* Pop-up weblet to show a load test result's real time comments.
* <P>
*/
public class PopupAnalyseLoadtestDetailsWebletRtComments implements HttpdWebletInterface {


  /**
* Pop-up weblet to modify a load test result's annotation and to add, modify or delete its real-time comments.<BR>
* <B>Parameters:</B><BR>
* <UL>
*  <LI>'key':
*   <UL>
*    <LI>Key of the load test result in the internal Load Test Result Cache.
*   </UL>
*  <LI>'action':
*   <CODE>"modifyAnnotation"</CODE> or <CODE>"add"</CODE> or <CODE>"delete"</CODE> or <CODE>"modify"</CODE> to modify the Load Test Result's Annotation, or to Add, Delete or Modify Real-Time Comments.
*  <LI>'annotation':
*   <UL>
*    <LI>New Annotation.
*   </UL>
*  <LI>'realTimeComment' and 'elapsedTimeSeconds':
*   <UL>
*    <LI>Add Real-Time Comment.
*    <LI>Negative times, times exceeding the test's duration and empty real-time comments are ignored.
*   </UL>
*  <LI>'oldElapsedTimeMillis_' and 'oldRealTimeCommentB64_' and 'newElapsedTimeSeconds_' and 'newRealTimeComment_':
*   <UL>
*    <LI>Old time value, old Real-Time Comment, modified elapsed time and the modified Real-Time Comment, suffixed by the index of the comment.
*    <LI>Negative times, times exceeding the test's duration and empty real-time comments are ignored.
*   </UL>
*  <LI>'elapsedTimeMillis' and 'realTimeCommentB64':
*   <UL>
*    <LI>Elapsed time and Real-Time Comment to delete; all comments matching both values are deleted.
*   </UL>
* </UL>
* <B>Notes:</B><BR>
* Modifications are only applied in memory.
*/
   public void execute (HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      String key;
      AnalyseLoadtestResultCacheItem alrci;
      PerformanceData pd;
      String annotation;
      PerformanceDataRealTimeComment pdrtcs[];
      // In the add and modify branches these hold whole seconds first and are multiplied to
      // milliseconds only after validation, despite their names.
      long newElapsedTimeSeconds, elapsedTimeMillis;
      String action, newRealTimeComment, realTimeComment;


      // *** Parameters ***
      key = httpRequest.getParameter("key");

      // With no cached item for the key, a short message and the closing tags are written and no
      // action is applied.
      alrci = AnalyseLoadtestResultCache.getItem(key);
      if (alrci == null) {
         httpResponse.println("[no load test result details]");
         htmlFooter(httpResponse);
         return;
      }
      pd = alrci.getPerformanceData();
      // Snapshot of the comments before any edit; delete and modify work from it, and the page is
      // drawn from it after it is refreshed.
      pdrtcs = pd.getRealTimeComments();


      // *** Parameter 'action' ***
      action = httpRequest.getParameterString("action");


      //****************
      //*** MODIFY ***
      //**************

      if (action.equalsIgnoreCase("modifyAnnotation")) {
         // The annotation is stored trimmed; the 78-character limit exists only in the browser
         // form, so longer posted text is kept as is.
         pd.setExecutorsAnnotation(httpRequest.getParameter("annotation").trim());
      }


      //*************
      //*** ADD ***
      //***********

      if (action.equalsIgnoreCase("add")) {
         elapsedTimeMillis = httpRequest.getParameterAsInt("elapsedTimeSeconds");
         realTimeComment = httpRequest.getParameterString("realTimeComment").trim();
         // Accepts 0 up to the test duration rounded to whole seconds, and needs non-blank text.
         // Example: a duration of 125400 ms gives a limit of 125, while 125600 ms rounds up to
         // 126.
         if (elapsedTimeMillis >= 0 && (elapsedTimeMillis <= Math.round(pd.getTestDurationMillis() / 1000.0f)) && realTimeComment.length() > 0) {
            elapsedTimeMillis *= 1000;  //  millis
            // Rounding the limit up can admit a second past the real end: 126 s becomes 126000 ms,
            // which exceeds 125600 ms and is clamped to 125600.
            if (elapsedTimeMillis > pd.getTestDurationMillis()) elapsedTimeMillis = pd.getTestDurationMillis();
            pd.addRealTimeComment(new PerformanceDataRealTimeComment(elapsedTimeMillis, realTimeComment));
            // Re-read so the table drawn below includes the comment just added.
            pdrtcs = pd.getRealTimeComments();
         }
      }


      //****************
      //*** DELETE ***
      //**************

      if (action.equalsIgnoreCase("delete")) {
         // A comment to delete is identified by its exact millisecond time and decoded text, not
         // by position, so the link matches by content even if the list changed since the page was
         // drawn.
         elapsedTimeMillis = httpRequest.getParameterAsLong("elapsedTimeMillis");
         realTimeComment = Base64Decoder.decodeForCGI(httpRequest.getParameterString("realTimeCommentB64"));
         // Collects the comments to keep; the stored list is then rebuilt from it in the original
         // order.
         Vector vector = new Vector();
         int i;
         for (i = 0; i < pdrtcs.length; i++) {
            // A comment survives if either its time or its text differs; every entry matching both
            // is dropped, duplicates included.
            if (pdrtcs[i].getElapsedTimeMillis() != elapsedTimeMillis || pdrtcs[i].getRealTimeComment().compareTo(realTimeComment) != 0) {
               vector.addElement(pdrtcs[i]);
            }
         }
         // Clearing and re-adding is how a removal reaches the stored list.
         pd.removeRealTimeComments();
         for (i = 0; i < vector.size(); i++) {
            pd.addRealTimeComment((PerformanceDataRealTimeComment)(vector.elementAt(i)));
         }
         // Refresh so the table no longer shows the deleted entries.
         pdrtcs = pd.getRealTimeComments();
      }


      //****************
      //*** MODIFY ***
      //**************

      if (action.equalsIgnoreCase("modify")) {
         String names[], strs;
         int p;

         // Each row drawn in the comment table carries a hidden 'oldElapsedTimeMillis_<i>' field.
         // Scanning for that prefix recovers the row indices that were posted.
         names = httpRequest.getParameterNames();
         for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("oldElapsedTimeMillis_")) {
               p = "oldElapsedTimeMillis_".length();
               // The suffix is the row index i written by the table loop below; it addresses
               // pdrtcs as currently read, so it must parse as an int and lie within the array.
               strs = names[i].substring(p);
               httpRequest.getParameterAsLong("oldElapsedTimeMillis_"+strs);
               Base64Decoder.decodeForCGI(httpRequest.getParameterString("oldRealTimeCommentB64_"+strs));
               newElapsedTimeSeconds = httpRequest.getParameterAsInt("newElapsedTimeSeconds_"+strs);
               newRealTimeComment = httpRequest.getParameterString("newRealTimeComment_"+strs).trim();
               // Same validation as for add; rows with an out-of-range time or blank text are left
               // unchanged, and the other rows are still applied.
               if (newElapsedTimeSeconds >= 0 && (newElapsedTimeSeconds <= Math.round(pd.getTestDurationMillis() / 1000.0f)) && newRealTimeComment.length() > 0) {
                  newElapsedTimeSeconds *= 1000;  //  millis
                  if (newElapsedTimeSeconds > pd.getTestDurationMillis()) newElapsedTimeSeconds = pd.getTestDurationMillis();
                  // The entries of pdrtcs are changed in place; the stored list is rebuilt from
                  // them below.
                  pdrtcs[Integer.valueOf(strs).intValue()].setElapsedTimeMillis(newElapsedTimeSeconds);
                  pdrtcs[Integer.valueOf(strs).intValue()].setRealTimeComment(newRealTimeComment);
               }
            }
         }
         // After the in-place edits, every entry is passed through addRealTimeComment again, valid
         // rows and untouched rows alike.
         pd.removeRealTimeComments();
         for (int i = 0; i < pdrtcs.length; i++) {
            pd.addRealTimeComment(pdrtcs[i]);
         }
         pdrtcs = pd.getRealTimeComments();
      }


      //
      // Header
      //
      htmlHeader(httpRequest, httpResponse);


      //*****************
      //*** Settings ***
      //***************

      annotation = pd.getExecutorsAnnotation();
      // The "---" placeholder is used only in the summary line; the annotation input below shows
      // the real, possibly empty, value.
      if (annotation.length() == 0) annotation = "---";

      httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");
         httpResponse.println("<TD NOWRAP>&nbsp;<B>Load Test:</B> "+Lib.toHtmlText(pd.getInfoText())+"</TD>");
         // getStartDate is a millisecond timestamp, wrapped in a Date for formatting.
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Start Date:</B> "+ZoneTime.dateToShortString(new Date(pd.getStartDate()), false)+"</TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>User:</B> "+pd.getParallelUsers()+"</TD>");
         // Shows the duration in whole seconds, rounded the same way as the bound used when
         // validating comment times.
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Test Duration:</B> "+Lib.formatElapsedSeconds(Math.round((float)pd.getTestDurationMillis()/1000.0f))+" </TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Annotation:</B> "+Lib.toHtmlText(annotation)+"&nbsp;</TD>");
         httpResponse.println("</TR></TABLE>");
      httpResponse.println("</TD></TR></TABLE>");
      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
      httpResponse.println("Note: modifications are only temporarily applied - the corresponding *.prxres file will not be updated.<BR>");
      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");

      //
      // Annotation
      //
      httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=\"POST\">");
         // Each form carries the key back so the posted action reaches the same cache item.
         httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"key\" VALUE=\""+Lib.toHtmlText(key)+"\">");
         httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"modifyAnnotation\">");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
            httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Annotation:</TD>");
            // Prefills the input with the current annotation, escaped so quotes and angle brackets
            // cannot end the attribute.
            httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"annotation\" VALUE=\""+Lib.toHtmlText(pd.getExecutorsAnnotation())+"\" SIZE=72 MAXLENGTH=78></TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Modify\"></TD>");
            httpResponse.println("</TR>");
         httpResponse.println("</TABLE>");
      httpResponse.println("</FORM>");

      //
      // Add Real-Time Comment
      //
      httpResponse.println("<HR SIZE=1>");
      httpResponse.println("<DIV class=\"smallFormText\"><B>Real-Time Comments:</B></DIV><BR>");

      // Posts to the same request path with action "add"; an empty comment or an out-of-range time
      // is ignored on the next request.
      httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=\"POST\">");
         httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"key\" VALUE=\""+Lib.toHtmlText(key)+"\">");
         httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"add\">");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
            httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
            // The label shows the same rounded upper bound that the add and modify checks enforce.
            httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Elapsed Time (0.."+Math.round((float)pd.getTestDurationMillis()/1000.0f)+" Seconds):</TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"elapsedTimeSeconds\" VALUE=\"0\" SIZE=6 MAXLENGTH=6></TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;&nbsp;New Real-Time Comment:</TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"realTimeComment\" SIZE=72 MAXLENGTH=80></TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
            httpResponse.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Add\"></TD>");
            httpResponse.println("</TR>");
         httpResponse.println("</TABLE>");
      httpResponse.println("</FORM>");
      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");


      //
      // Table with Real-Time Comments
      //
      if (pdrtcs.length > 0) {
         // Only drawn when comments exist; this one form covers every row, so one submit sends all
         // rows at once.
         httpResponse.println("<FORM style=\"display: inline\" ACTION=\"" + httpRequest.getRequest() + "\" METHOD=\"POST\">");
            httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"key\" VALUE=\""+Lib.toHtmlText(key)+"\">");
            httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"modify\">");
            // Old time and Base64-encoded old text per index; the modify branch finds row indices
            // through these field names.
            for (int i = 0; i < pdrtcs.length; i++) {
               httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"oldElapsedTimeMillis_"+i+"\" VALUE=\""+pdrtcs[i].getElapsedTimeMillis()+"\">");
               httpResponse.println("<INPUT TYPE=\"HIDDEN\" NAME=\"oldRealTimeCommentB64_"+i+"\" VALUE=\"" + Base64Encoder.encodeForCGI(pdrtcs[i].getRealTimeComment()) + "\">");
            }
            httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
               httpResponse.println("<TR>");
               httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\" class=\"smallFormText\" WIDTH=17>&nbsp;</TD>");
               httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\" class=\"smallFormText\">&nbsp;<B>Elapsed Time (Seconds)</B>&nbsp;</TD>");
               httpResponse.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\" class=\"smallFormText\">&nbsp;<B>Real-Time Comment</B>&nbsp;</TD>");
               httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
               httpResponse.println("</TR>");

               for (int i = 0; i < pdrtcs.length; i++) {
                  String url;
                  // The delete link is a GET request with the exact stored milliseconds and Base64
                  // text, so the delete branch can match the entry by value.
                  url = httpRequest.getRequest() + "?key=" + key + "&action=delete&elapsedTimeMillis=" + pdrtcs[i].getElapsedTimeMillis() + "&realTimeCommentB64=" + Base64Encoder.encodeForCGI(pdrtcs[i].getRealTimeComment());
                  httpResponse.println("<TR>");
                     // The whole URL is HTML-escaped because it contains '&' separators inside an
                     // attribute.
                     httpResponse.println("<TD NOWRAP BGCOLOR=\"#DDDDDD\" class=\"smallFormText\" ALIGN=CENTER><A HREF=\"" + Lib.toHtmlText(url) + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0></A></TD>");
                     // Times are shown rounded to seconds, so submitting a row unchanged stores
                     // the rounded value. Example: 12600 ms displays as 13 and is saved back as
                     // 13000 ms, or clamped to the test duration if that is shorter.
                     httpResponse.println("<TD NOWRAP BGCOLOR=\"#DDDDDD\" class=\"smallFormText\">&nbsp;<INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"newElapsedTimeSeconds_"+i+"\" VALUE=\""+Math.round(pdrtcs[i].getElapsedTimeMillis()/1000f)+"\" SIZE=6 MAXLENGTH=6></TD>");
                     httpResponse.println("<TD NOWRAP BGCOLOR=\"#DDDDDD\" class=\"smallFormText\">&nbsp;<INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"newRealTimeComment_"+i+"\" VALUE=\""+Lib.toHtmlText(pdrtcs[i].getRealTimeComment())+"\" SIZE=80 MAXLENGTH=80>&nbsp;</TD>");
                     // Every row but the last gets an empty cell; the last row holds the single
                     // Modify button for the form.
                     if (i < pdrtcs.length-1) {
                        httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
                     } else {
                        httpResponse.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Modify\"></TD>");
                     }
                  httpResponse.println("</TR>");
               }
            httpResponse.println("</TABLE>");
         httpResponse.println("</FORM>");
      }


      //
      // Footer
      //
      htmlFooter(httpResponse);

   }


   /**
    * Writes everything up to the page content: the HTML head with no-cache headers and the
    * stylesheet, the body tag, the script helpers and the title bar with its Help and Close icons.
    * It must run before any content; htmlFooter closes what it opens.
    */
   private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
      httpResponse.println("<HTML>");
      httpResponse.println("<HEAD>");
      httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      // An expiry of 0 tells the browser not to reuse a cached copy, so the page is rebuilt after
      // each edit.
      httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
      httpResponse.println("<TITLE>PRX: Real-Time Comments</TITLE>");
      httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      httpResponse.println("</HEAD>");

         // The opening BODY tag comes from SssiGetHtmlBody, given the link colours and the current
         // request.
         httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));
         httpResponse.println("<script type=\"text/javascript\">");
         httpResponse.println("<!--");
         // Brings the pop-up to the front each time it loads, including after each form post.
         httpResponse.println("window.focus();");
         httpResponse.println("function PopupWindowAboutProxySniffer() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
         httpResponse.println("}");
         httpResponse.println("function PopupHelp() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestDetailsModifyComments.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
         httpResponse.println("}");
         httpResponse.println("function PopupNotImplemented() {");
            httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
         httpResponse.println("}");
         // Returns focus to the window that opened the pop-up, if it is still open, before
         // closing; returning false stops the link's default navigation.
         httpResponse.println("function PopupWindowClose() {");
            httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
            httpResponse.println("window.close();");
            httpResponse.println("return false;");
         httpResponse.println("}");
         httpResponse.println("");
         httpResponse.println("// -->");
         httpResponse.println("</script>");

         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
            httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
            httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Load Test Result Detail - Modify Real-Time Comments</B></FONT></TD>");
            httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
               httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
               httpResponse.println("<TR>");
                  httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
                  httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
                  httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
                  httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
               httpResponse.println("</TR>");
               httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
               httpResponse.println("<TR>");
                  httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
                  httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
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
    * Closes BODY and HTML; it also runs on the early return for an unknown key, where no header
    * was written.
    */
   private void htmlFooter(HttpResponse httpResponse) {
         httpResponse.println("</BODY>");
      httpResponse.println("</HTML>");
   }

}
