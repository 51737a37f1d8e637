/*
 * Serves a popup page for attaching, re-commenting, replacing or deleting the screenshot of one
 * recorded page break. Each request loads the record by pageId over a ProxyAdminNetCmd to
 * WebAdmin's admin host and port. It then starts a capture thread, waits up to ten seconds, and
 * stores or clears the result in WebAdminHashtable. Next it applies the posted action to the
 * manager, the local record and the session's display cache, in that order. Finally it writes the
 * page through htmlHeader, a body that depends on whether a screenshot is stored and whether the
 * capture succeeded, and htmlFooter; every form posts back to this same request URL with pageId
 * and pageNr.
 */
package syteto.webadmininterface;

import syteto.appserver.ScreenshotImageCaptureThread;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;
import syteto.utils.ScreenshotImage;

import java.io.IOException;

//#######################################################################################
//#
//#       P o p u p P a g e B r e a k S c r e e n s h o t W e b l e t . j a v a
//#

public
class PopupPageBreakScreenshotWeblet implements HttpdWebletInterface {


    /**
     * Display width in pixels for every thumbnail on the page; each height is scaled from it to
     * keep the aspect ratio, e.g. a 1024x768 capture is shown 180 wide and 180*768/1024 = 135
     * high.
     */
    private static int DISP_SCREENSHOT_WIDTH = 180;


    /**
     * Handles one request end to end: capture first, then the action, then rendering. The
     * rendering therefore always reflects the state after the action, and a fresh capture is
     * attempted on every hit, including plain Retry Capture posts.
     */
    public
    void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
        // pageId is the key the manager uses for the record; pageNr is only shown in titles and
        // button labels and carried round-trip in the hidden form fields.
        long    pageId   = request.getParameterAsLong("pageId");
        int     pageNr   = request.getParameterAsInt("pageNr");
        //
        //  get page break record
        //
        ProxyAdminNetCmd adminCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
        // The record is fetched fresh from the manager on each request, so conn is a local copy
        // whose screenshot must be updated separately from the manager's.
        ProxyDataRecord  pr       = adminCmd.getRecordVectorElementById(pageId);
        HttpPageBreak    conn     = pr.getHttpPageBreak();
        // hasScreenshot holds the stored state before any action and is then kept in step by the
        // add and remove branches, because the rendering below branches on it.
        boolean          hasScreenshot = (conn.getScreenshotImage() != null);
        // Retry Capture forms send no action field, so such a request matches none of the three
        // action branches and only recaptures and redraws.
        String           action   = request.getParameterString("action");
        String           msg      = "";
        boolean          doClose  = false;
        //
        //  retrieve (new) screenshot, waiting at most 10 seconds
        //
        ScreenshotImageCaptureThread getScreenshotThread = new ScreenshotImageCaptureThread();
        // join returns after at most 10000 ms without stopping the thread, so the image read next
        // is whatever the thread holds at that moment.
        getScreenshotThread.start();
        getScreenshotThread.join(10 * 1000);
        ScreenshotImage scrSht = getScreenshotThread.getScreenshotImage();
        //
        //  store screenshot in HashTable for later save
        //
        if (scrSht != null) {
            // Only done when the capture produced an image; the new-screenshot img tags below
            // request the image weblet without an imageIndex parameter.
            WebAdminHashtable.setAttribute("screenshotImage", scrSht);
        }
        else {
            // Clearing the key on a failed capture keeps an image from an earlier request from
            // staying under this key.
            WebAdminHashtable.removeAttribute("screenshotImage");
        }
        //
        //  add screenshot
        //
        if (   action.equalsIgnoreCase("addScreenshot")
            && (scrSht != null)
            ) {
            // Saved before hasScreenshot is forced to true, so the message can tell a replacement
            // from a first add.
            boolean screenshotWasAlreadyAdded = hasScreenshot;
            // The comment comes from the posted form and is trimmed of surrounding whitespace
            // before being attached to the new image.
            scrSht.setTextDescription(request.getParameterString("screenshotText").trim());
            //  add screenshot to manager
            adminCmd.setPageBreakScreenshot(pageId, scrSht);
            //  update local data
            conn.setScreenshotImage(scrSht);
            // Set to true so the body renders the stored-screenshot view with this image rather
            // than the capture/add view.
            hasScreenshot = true;
            //  update display cache
            DisplayListCache displayCache = new DisplayListCache();
            // The display cache is read from the session; it holds its own copy of the record,
            // which would otherwise keep showing the old screenshot.
            displayCache.getFromSession(request);
            // Looked up by the record's id; when the record is not cached the lookup gives null
            // and there is nothing to update.
            DisplayListCacheItem displayCacheItem = displayCache.getItem(pr.getId());
            if (displayCacheItem != null) {
                ProxyDataRecord cachedProxyRecord = displayCacheItem.getProxyDataRecord();
                HttpPageBreak   cachedConn        = cachedProxyRecord.getHttpPageBreak();
                cachedConn.setScreenshotImage(scrSht);
            }
            //  Screenshot added message
            if (screenshotWasAlreadyAdded) {
                msg = "Screenshot replaced";
            }
            else {
                msg = "Screenshot added";
            }
            // Makes the page emit a script that closes the popup three seconds after loading.
            doClose = true;
        }
        //
        //  set text description of current screenshot
        //
        if (action.equalsIgnoreCase("setScreenshotText")) {
            // Only the description text changes; the stored image itself is left as it is in the
            // manager, the local record and the cache.
            String newScreenshotText = request.getParameterString("screenshotText").trim();
            //  modify screenshot text in manager
            adminCmd.setPageBreakScreenshotText(pageId, newScreenshotText);
            //  modify local data
            conn.getScreenshotImage().setTextDescription(newScreenshotText);
            //  update display cache
            DisplayListCache displayCache = new DisplayListCache();
            displayCache.getFromSession(request);
            DisplayListCacheItem displayCacheItem = displayCache.getItem(pr.getId());
            if (displayCacheItem != null) {
                ProxyDataRecord cachedProxyRecord = displayCacheItem.getProxyDataRecord();
                HttpPageBreak   cachedConn        = cachedProxyRecord.getHttpPageBreak();
                // Same cache sync as in the add branch, but editing the cached image's text in
                // place instead of swapping the image.
                cachedConn.getScreenshotImage().setTextDescription(newScreenshotText);
            }
            //  Screenshot comment updated
            msg = "Screenshot comment updated";
            doClose = true;
        }
        //
        //  remove screenshot
        //
        if (action.equalsIgnoreCase("removeScreenshot")) {
            //  remove screenshot from manager
            adminCmd.removePageBreakScreenshot(pageId);
            //  remove locally from data
            conn.setScreenshotImage(null);
            // Cleared so the body falls back to the capture/add view in this same response.
            hasScreenshot = false;
            //  update display cache
            DisplayListCache displayCache = new DisplayListCache();
            displayCache.getFromSession(request);
            DisplayListCacheItem displayCacheItem = displayCache.getItem(pr.getId());
            if (displayCacheItem != null) {
                ProxyDataRecord cachedProxyRecord = displayCacheItem.getProxyDataRecord();
                HttpPageBreak   cachedConn        = cachedProxyRecord.getHttpPageBreak();
                // Nulls the cached copy too, keeping the list view consistent with the manager.
                cachedConn.setScreenshotImage(null);
            }
            //  Screenshot deleted message
            msg = "Screenshot deleted";
            doClose = true;
        }
        //
        //  generate html
        //
        htmlHeader(request, response, pageNr, hasScreenshot);
        //
        //  generate html page body
        //
        response.println("<I>Note: adding screenshots is optional and not required for test execution. The captured screenshots are displayed in the load test result detail report as additional mnemonic.</I><BR>&nbsp;<BR>");
        //
        //  Capture screenshot
        //
        if (!hasScreenshot) {
            // No stored screenshot: either offer the fresh capture for adding, or explain how to
            // capture one and offer a retry.
            if (scrSht != null) {
                //  Screenshot avail: show and capture instructions and Add Screenshot
                response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
                int width     = DISP_SCREENSHOT_WIDTH;
                // Integer arithmetic, so the scaled height is truncated, e.g. 800x600 gives
                // 180*600/800 = 135 exactly, 1280x1024 gives 184320/1280 = 144.
                int height    = (width * scrSht.getHeight()) / scrSht.getWidth();
                // The width parameter asks the image weblet for the same width that the IMG tag
                // declares.
                response.println("<TD NOWRAP VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/WebAdminHashtableTempScreenshotImageWeblet?width="+width+"\" WIDTH="+width+" HEIGHT="+height+"></TD>");
                response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=1></TD>");
                response.println("<TD NOWRAP VALIGN=TOP>");
                // This form carries no action field, so submitting it only triggers a new capture.
                response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD NOWRAP class=\"smallFormText\"><FORM style=\"display: inline\" ACTION=\""+request.getRequest()+"\" METHOD=POST>");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageId\" VALUE=\""+pageId+"\">");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageNr\" VALUE=\""+pageNr+"\">");
                response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Retry Capture\">");
                // The instructions tell the user to press Alt + Print Screen in another window,
                // which the capture thread then picks up on the retry.
                response.println("</FORM></TD><TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Select other window and press &lt;Alt&gt; &lt;Print Screen&gt;</TD></TR></TABLE>");
                response.println("<HR SIZE=1>");
                response.println("<B><DIV class=\"smallFormText\">&nbsp;Add Screenshot:</DIV></B><BR>");
                response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
                response.println("<FORM style=\"display: inline\" ACTION=\""+request.getRequest()+"\" METHOD=POST>");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageId\" VALUE=\""+pageId+"\">");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageNr\" VALUE=\""+pageNr+"\">");
                // Submitting this form runs the addScreenshot branch on the next request, which
                // stores whatever that request's fresh capture returns.
                response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"addScreenshot\">");
                response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
                response.println("<TR>");
                response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Screenshot Comment (optional):</TD>");
                response.println("</TR>");
                response.println("<TR>");
                // MAXLENGTH=80 only limits input in the browser; the server side just trims the
                // posted text.
                response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"screenshotText\" SIZE=60 MAXLENGTH=80></TD>");
                response.println("</TR>");
                response.println("</TABLE>");
                response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
                response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Add Screenshot to Page Break #"+pageNr+"\">");
                response.println("</FORM>");
                response.println("</TD>");
                response.println("</TR></TABLE>");
            }
            else {
                //  Screenshot unavail: show error and recapture
                response.println("<B><FONT COLOR=\"RED\">No Screenshot available:</FONT></B></BR>");
                // Capture failed and nothing is stored: show the steps to take and a retry button
                // instead of an add form.
                response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
                response.println("1. Select other window and press &lt;Alt&gt; &lt;Print Screen&gt; to capture the screenshot.<BR>");
                response.println("2. Click in this window to Retry Capture.<BR>");
                response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");
                // Retry form without an action field, as in the other branch.
                response.println("<FORM style=\"display: inline\" ACTION=\""+request.getRequest()+"\" METHOD=POST>");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageId\" VALUE=\""+pageId+"\">");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageNr\" VALUE=\""+pageNr+"\">");
                response.println("<INPUT TYPE=SUBMIT VALUE=\"Retry Capture\">");
                response.println("</FORM>");
                response.println("&nbsp;<BR>");
            }
        }
        //
        //  Screenshot Preview and Add/Replace
        //
        if (hasScreenshot) {
            //  save current screenshot in HashTable for display
            WebAdminHashtable.setAttribute("screenshotImage2", conn.getScreenshotImage());
            //  show screenshot of page break
            String deleteHref = request.getRequest() + "?pageId="+pageId+"&pageNr="+pageNr+"&action=removeScreenshot";
            // The stored image is placed under its own key, separate from the fresh capture, so
            // both can be shown side by side; its img URL carries imageIndex=2. The delete link is
            // a plain GET carrying action=removeScreenshot.
            response.println("<TABLE BORDER=0 CELLPADDING=4 CELLSPACING=1>");
            response.println("<TR>");
            // The delete icon sits in the header cell of the stored-screenshot column and links to
            // the removeScreenshot URL.
            response.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD NOWRAP><A HREF=\""+deleteHref+"\" TITLE=\"Delete Screenshot\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0></A></TD><TD NOWRAP>&nbsp;&nbsp;<B>Stored Screenshot</B></TD></TR></TABLE></TD>");
            // Spacer cell spanning all three rows, separating the stored column from the
            // new-capture column.
            response.println("<TD NOWRAP ROWSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=22 HEIGHT=1></TD>");
            response.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\"><B>New Screenshot</B></TD>");
            response.println("</TR>");
            response.println("<TR>");
            response.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\" VALIGN=TOP>");
            int width     = DISP_SCREENSHOT_WIDTH;
            // Same aspect-ratio scaling as above, applied to the stored image rather than the
            // fresh capture.
            int height    = (width * conn.getScreenshotImage().getHeight()) / conn.getScreenshotImage().getWidth();
            response.println("<IMG SRC=\"/syteto/webadmininterface/WebAdminHashtableTempScreenshotImageWeblet?imageIndex=2&width="+width+"\" WIDTH="+width+" HEIGHT="+height+">");
            response.println("</TD>");
            response.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\" VALIGN=TOP>");
            // Right column: the fresh capture if one was obtained, otherwise capture instructions;
            // either way a Retry Capture form follows.
            if (scrSht != null) {
                width     = DISP_SCREENSHOT_WIDTH;
                height    = (width * scrSht.getHeight()) / scrSht.getWidth();
                response.println("<IMG SRC=\"/syteto/webadmininterface/WebAdminHashtableTempScreenshotImageWeblet?width="+width+"\" WIDTH="+width+" HEIGHT="+height+"><BR>");
                response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
            }
            else {
                // print rather than println keeps the parts of this DIV on one output line; only
                // the closing tag ends the line.
                response.print("<DIV class=\"smallFormText\">");
                response.print("<FONT COLOR=\"RED\">[no screenshot available]</FONT><BR>");
                response.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
                response.print("1. Select other window and press &lt;Alt&gt; &lt;Print Screen&gt;<BR>");
                response.print("2. Click in this window to Retry Capture.<BR>");
                response.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
                response.println("</DIV>");
            }
            // Retry form again without an action field, shown under either variant of the
            // new-capture column.
            response.println("<FORM style=\"display: inline\" ACTION=\""+request.getRequest()+"\" METHOD=POST>");
            response.println("<INPUT TYPE=HIDDEN NAME=\"pageId\" VALUE=\""+pageId+"\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"pageNr\" VALUE=\""+pageNr+"\">");
            response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Retry Capture\">");
            response.println("</FORM>");
            response.println("</TD>");
            response.println("</TR>");
            response.println("<TR>");
            response.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\" VALIGN=TOP>");
            // Bottom-left cell: the comment form for the stored screenshot, posting action
            // setScreenshotText.
            response.println("<FORM style=\"display: inline\" ACTION=\""+request.getRequest()+"\" METHOD=POST>");
            response.println("<INPUT TYPE=HIDDEN NAME=\"pageId\" VALUE=\""+pageId+"\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"pageNr\" VALUE=\""+pageNr+"\">");
            response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"setScreenshotText\">");
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
            response.println("<TR>");
            response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Screenshot Comment (optional):</TD>");
            response.println("</TR>");
            response.println("<TR>");
            // Prefilled with the stored description, passed through Lib.toHtmlText before it is
            // placed inside the quoted VALUE attribute.
            response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"screenshotText\" VALUE=\""+Lib.toHtmlText(conn.getScreenshotImage().getTextDescription())+"\" SIZE=50 MAXLENGTH=80></TD>");
            response.println("</TR>");
            response.println("</TABLE>");
            response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
            response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Update Comment\">");
            response.println("</FORM>");
            response.println("</TD>");
            response.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\" VALIGN=TOP>");
            // The Replace form appears only when a fresh capture exists; otherwise the cell gets
            // just a non-breaking space.
            if (scrSht == null) {
                response.println("&nbsp;");
            }
            else {
                response.println("<FORM style=\"display: inline\" ACTION=\""+request.getRequest()+"\" METHOD=POST>");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageId\" VALUE=\""+pageId+"\">");
                response.println("<INPUT TYPE=HIDDEN NAME=\"pageNr\" VALUE=\""+pageNr+"\">");
                response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"addScreenshot\">");
                response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
                response.println("<TR>");
                response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;Screenshot Comment (optional):</TD>");
                response.println("</TR>");
                response.println("<TR>");
                // Prefilled with the stored screenshot's comment, so a replacement keeps that text
                // unless the user edits it.
                response.println("<TD NOWRAP>&nbsp;<INPUT TYPE=\"TEXT\" class=\"smallFormText\" NAME=\"screenshotText\" VALUE=\""+Lib.toHtmlText(conn.getScreenshotImage().getTextDescription())+"\" SIZE=50 MAXLENGTH=80></TD>");
                response.println("</TR>");
                response.println("</TABLE>");
                response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
                // Posting this uses the addScreenshot action; hasScreenshot is true then, so that
                // branch reports "Screenshot replaced".
                response.println("<INPUT TYPE=SUBMIT class=\"smallFormText\" VALUE=\"Replace Screenshot\">");
                response.println("</FORM>");
            }
            response.println("</TD>");
            response.println("</TR>");
            response.println("</TABLE>");
        }
        // msg stays empty unless an action branch ran.
        if (msg.length() > 0) {
            response.println("&nbsp;<BR>");
            // The message is passed through Lib.toHtmlText before output.
            response.println("<B><FONT COLOR=\"RED\">"+Lib.toHtmlText(msg)+"</FONT></B>");
        }
        if (doClose) {
            response.println("&nbsp;<BR>");
            response.println("<B><FONT COLOR=\"RED\">[Window closes automatically]</FONT></B>");
            response.println("<script type=\"text/javascript\">");
            response.println("<!--");
            // Calls PopupWindowClose, which htmlHeader defines, 3000 ms after this script runs.
            response.println("window.setTimeout(\"PopupWindowClose()\", 3000);");
            response.println("// -->");
            response.println("</script>");
        }
        //
        //  generate html
        //
        htmlFooter(response);
    }


    /**
     * Writes the document head, the popup's JavaScript helpers and the title bar; the title reads
     * "Modify" when a screenshot is stored after the action and "Add" otherwise.
     */
    private
    void htmlHeader(HttpRequest request, HttpResponse response, int pageNr, boolean hasScreenshot) throws IOException {
        response.println("<HTML>");
        response.println("<HEAD>");
        // Declares ISO-8859-1 output; the EXPIRES value of 0 asks the browser not to reuse a
        // cached copy of this page.
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Screenshot</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        // The BODY opening tag comes from SssiGetHtmlBody with the given link colours; htmlFooter
        // closes it.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        // Brings the popup to the front each time it is loaded or reloaded.
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPageBreakScreenshot.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        // Returns focus to the opening window if it is still open, then closes the popup; used by
        // the Close button and the auto-close timer.
        response.println("function PopupWindowClose() {");
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");
        response.println("");
        response.println("// -->");
        response.println("</script>");
        //
        //  main title
        //
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/"+"ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        //  - space
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        //  - main title
        String msg = "Add Screenshot to Page Break #" + pageNr;
        // Title switches on the state after the action, so a successful add already shows
        // "Modify".
        if (hasScreenshot) msg = "Modify Screenshot of Page Break #" + pageNr;
        response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>"+msg+"</B></FONT></TD>");
        //  - Help and Close image buttons
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        // Nested two-row table: icons in the first row, their labels in the third, with a thin
        // spacer row between them.
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        //  space
        response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
        //  - Help and Close text links
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");
        response.println("</TR></TABLE>");
        //
        //  separator
        //
        response.println("<HR SIZE=1>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
    }


    /**
     * Closes the BODY and HTML elements opened by htmlHeader; it must be the last output of
     * execute.
     */
    private
    void htmlFooter(HttpResponse response) {
        response.println("</BODY>");
        response.println("</HTML>");
    }


}  //  PopupPageBreakScreenshotWeblet
