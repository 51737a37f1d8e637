/*
 * Renders the popup page that shows the result of a finished page scan, which is held in the
 * shared static field WebAdmin.pageScannerThread. Each request reads its parameters and writes the
 * page header. It stops with a notice if no scan exists or the scan is still running, and a
 * loadScanFile request first replaces the shared scan with one built from a file path. It may then
 * delete entries from the scan's processed map as the remove form asks, before writing the scan
 * summary, a grid of view links, a search form, the remove form and an IFRAME that loads the
 * chosen view. Every exit path writes the header before any body markup and the footer last.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerProcessedMap;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.PageScannerThread;
import syteto.utils.HttpTestURL;

import java.util.Vector;

//#########################################################
//#########################################################
// Popup: Webtools: Page Scanner Result
//#########################################################
//#########################################################



public class PopupPageScannerResultWeblet implements HttpdWebletInterface
   {
    /**
     * Holds no state, so each request is handled entirely inside execute and one instance can
     * serve any number of requests.
     */
    public PopupPageScannerResultWeblet()
       {
       }



    /**
     * Builds the whole response in one pass: parameters first, then the header, then the guard
     * checks, then an optional removal, then the visible sections in page order, and the footer
     * last. The order matters because any removal must touch the shared map before its entries are
     * listed.
     */
    public void execute(syteto.femtowebserver.httpd.HttpRequest request,
                        syteto.femtowebserver.httpd.HttpResponse response,
                        syteto.femtowebserver.httpd.HttpdProperties httpdProps) throws Exception
       {
        //
        // Get input parameter
        //
        String action = request.getParameterString("action");
        // An empty action selects the per-page result view, which is also the view shown after a
        // scan file has been loaded.
        if (action.length() == 0)
           {
            action = "showScanDetails";
           }


        String removeAction = request.getParameterString("removeAction");

        // A value of -1 is taken as "not supplied". The default kind 1 means "match the typed MIME
        // value", so that radio button starts checked on a first visit.
        int removeMimeTypeKind = request.getParameterAsInt("removeMimeTypeKind");
        if (removeMimeTypeKind == -1) removeMimeTypeKind = 1;

        // Default text for the MIME type field, used only while the request carries no
        // removeMimeTypeValue parameter at all.
        String removeMimeTypeValue = "application/pdf";

        // The default is replaced only when the parameter is present, so a submitted but empty
        // field stays empty instead of reverting to the default MIME type.
        if (request.getParameter("removeMimeTypeValue") != null)
           {
            removeMimeTypeValue = request.getParameterString("removeMimeTypeValue");
           }

        // As with the kind above, -1 means "not supplied". The default of 200 preselects that
        // entry in the status code list further down.
        int removeHttpStatus = request.getParameterAsInt("removeHttpStatus");
        if (removeHttpStatus == -1) removeHttpStatus = 200;

        //
        // Write Html header.
        //
        htmlHeader(request, response);

        //
        // Check the scan jobs.
        //
        if ((WebAdmin.pageScannerThread == null) && (! action.equalsIgnoreCase("loadScanFile")))
           {
            // Reached only when no scan is in memory and the request is not loading one. With no
            // scan object there is nothing to render, so the page ends here with a header, a
            // notice and a footer.
            response.println("<B><FONT COLOR=\"RED\">[no scan result data]</FONT></B>");
            htmlFooter(response);
            return;
           }
        else if ((WebAdmin.pageScannerThread != null) && (! WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().scanTerminated()))
           {
            // A scan object exists but its processor has not terminated yet. Its data would still
            // be changing, so this branch only shows a notice and closes the page.
            response.println("<B><FONT COLOR=\"RED\">[page scan still running]</FONT></B>");
            response.println("<BR>&nbsp;<BR>");
            response.println("<B>Please wait until end of scan - or abort scan manually.</B>");
            htmlFooter(response);
            return;
           }
        else if (action.equalsIgnoreCase("loadScanFile"))
           {
            syteto.utils.Base64Decoder.decodeForCGI(request.getParameterString("selectDir"));
            // The path arrives encoded for CGI transport and is decoded before use. A new scan
            // thread is built from it and replaces the shared scan object, even when a finished
            // scan was already loaded.
            String filePath  = syteto.utils.Base64Decoder.decodeForCGI(request.getParameterString("filePath"));
            WebAdmin.pageScannerThread = new PageScannerThread(filePath);
            // After loading, the page continues with the per-page result view, whatever action was
            // sent.
            action = "showScanDetails";
           }

        //
        // Remove a part of the HTML page scanner result.
        //
        PageScannerThread scannerThread = WebAdmin.pageScannerThread;
        scannerThread.getHtmlPageScannerResources();
        // The processor supplies the counters and times for the summary block. Its processed map
        // is the structure that the remove form edits.
        HtmlPageScannerProcessor scannerProcessor = scannerThread.getHtmlPageScannerProcessor();
        HtmlPageScannerProcessedMap processedMap = scannerProcessor.getHtmlPageScannerProcessedMap();

        // Runs only when the remove form's hidden field sends removeMimeStatus. The map belongs to
        // the shared scan object, so entries removed here stay removed for every later request
        // that uses the same scan.
        if (removeAction.equalsIgnoreCase("removeMimeStatus"))
           {
            // Kind 1 matches the typed MIME value, kind 2 passes the marker "[any]" and kind 3
            // passes "[none]". For example, kind 2 with status 404 calls
            // removeMimeTypeWithStatusCode("[any]", 404). The status value is passed on unchanged,
            // including -9999 from the "[any]" status option.
            switch (removeMimeTypeKind)
               {
                case 1: // with specific MIME type value
                        processedMap.removeMimeTypeWithStatusCode(removeMimeTypeValue, removeHttpStatus);
                        break;
                case 2: // any MIME type
                        processedMap.removeMimeTypeWithStatusCode("[any]",  removeHttpStatus);
                        break;
                case 3: // no MIME type
                        processedMap.removeMimeTypeWithStatusCode("[none]", removeHttpStatus);
                        break;
                // Any other kind value removes nothing, and the page renders as usual.
                default:
                        break;
               }
           }

        //
        // Inner table.
        //
        response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0 WIDTH=\"99%\" HEIGHT=\"88%\">");
        response.println("<TR><TD>");

        //
        // Scan statistic.
        //
        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100%>");
        // Summary block: starting page, start time, duration, annotation, status and the
        // processor's counters.
        response.println("<TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD NOWRAP>");
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0 WIDTH=100%>");
        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;<B>Starting Web Page:</B>&nbsp;</TD>");
        // The starting page is cut to 80 characters, ending in "..", and then escaped for HTML, so
        // a long URL cannot widen the popup.
        response.println("<TD NOWRAP COLSPAN=4><B>" + syteto.utils.Lib.toHtmlText(syteto.utils.Lib.truncateString(scannerThread.getStartingWebPage(), 80, "..")) + "</B>&nbsp;</TD>");
        response.println("<TD NOWRAP COLSPAN=2 ALIGN=RIGHT><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD><A HREF=\"javascript:PopupWindowConvertPageScannerResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBconverttosession.gif\" WIDTH=122 HEIGHT=17 BORDER=0></A></TD>");
        response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;</TD>");
        response.println("<TD><A HREF=\"javascript:PopupWindowSavePageScannerResult()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/RBsave.gif\" WIDTH=46 HEIGHT=17 BORDER=0></A></TD>");
        response.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
        response.println("</TR></TABLE></TD>");
        response.println("</TR>");
        response.println("<TR>");
        response.println("<TD NOWRAP COLSPAN=7><IMG SRC=\"/syteto/webadmininterface/htdocs/8C7837.gif\" WIDTH=100% HEIGHT=1></TD>");
        response.println("</TR>");

        String comment = scannerThread.getComment();
        // A blank or whitespace-only annotation is shown as "---" so the cell never looks empty.
        if (comment.trim().length() == 0) comment = "---";

        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;<B>Scan Started at:</B>&nbsp;</TD>");
        // The start time is wrapped in java.util.Date, so it is read as milliseconds since the
        // epoch.
        response.println("<TD NOWRAP>" + syteto.utils.ZoneTime.dateToShortString(new java.util.Date(scannerProcessor.getScanStartTime()), false) + "&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;<B>Scan Duration:</B>&nbsp;" + syteto.utils.Lib.formatElapsedSeconds(scannerProcessor.getElapsedScanTime()) + "&nbsp;</TD>");
        // This spacer spans both summary rows and separates the left-hand time and status cells
        // from the right-hand annotation and counter cells.
        response.println("<TD NOWRAP ROWSPAN=2 WIDTH=\"10%\">&nbsp;</TD>");

        response.println("<TD NOWRAP COLSPAN=3>&nbsp;<B>Annotation:</B>&nbsp;" + syteto.utils.Lib.toHtmlText(comment) + "&nbsp;</TD>");
        response.println("</TR>");
        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;<B>Scan Status:</B>&nbsp;</TD>");
        // The numeric status comes from the scan thread and is turned into text by the processor's
        // static helper before escaping.
        response.println("<TD NOWRAP COLSPAN=2>" + syteto.utils.Lib.toHtmlText(HtmlPageScannerProcessor.processorStatusToString(scannerThread.getStatus())) + "&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Scanned Web Pages:</B>&nbsp;" + syteto.utils.Lib.formatInt(scannerProcessor.getScannedWebPagesCounter()) + "&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;<B>Processed URL Calls:</B>&nbsp;" + syteto.utils.Lib.formatInt(scannerProcessor.getExecutedUrlCounter()) + "&nbsp;</TD>");
        response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;<B>Received Bytes:</B>&nbsp;" + syteto.utils.Lib.formatLong(scannerProcessor.getTotalScannedBytes()) + "&nbsp;&nbsp;</TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD></TR>");
        response.println("</TABLE>");

        //
        // Select and search button.
        //
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=13><BR>");

        // Three parallel vectors describe the views: element n of each holds the action key, the
        // label and the enabled flag of one view. All three must stay the same length and order,
        // so a new view needs one entry added to each.
        Vector action_Vector     = new Vector();
        Vector actionName_Vector = new Vector();
        Vector enabled_Vector    = new Vector();

        action_Vector.addElement("showInputParameter");
        actionName_Vector.addElement("Scan Input Parameter");
        // Every view is currently enabled. The greyed-out branch in the loop below applies only
        // when a flag is set to false.
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showScanStatistic");
        actionName_Vector.addElement("Scan Statistic");
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showNonProcessedServers");
        actionName_Vector.addElement("Non-Processed Web Servers");
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showScanDetails");
        actionName_Vector.addElement("Scan Result per Web Page");
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showBrokenLinks");
        actionName_Vector.addElement("Broken Links");
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showDuplicatedContent");
        actionName_Vector.addElement("Duplicated Content");
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showLargeWebPages");
        actionName_Vector.addElement("Largest Web Pages");
        enabled_Vector.addElement(new Boolean(true));

        action_Vector.addElement("showSlowWebPages");
        actionName_Vector.addElement("Slowest Web Pages");
        enabled_Vector.addElement(new Boolean(true));

        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD NOWRAP>");
        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 BORDERCOLOR=\"#444444\"><TR><TD>");
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2 BGCOLOR=\"#FFFFFF\">");

        // Each view link points back to this same weblet and differs only in its action parameter.
        String request_Url = request.getRequest();

        boolean newLine = false;

        for (int n = 0; n < action_Vector.size(); n++)
            {
             String linkText = request_Url + "?action=" + (String) action_Vector.elementAt(n);
             // The action key is compared without regard to case to mark the currently shown view.
             String sqlKey   = (String) action_Vector.elementAt(n);
             Boolean enabled = (Boolean) enabled_Vector.elementAt(n);
             boolean selected = (action.equalsIgnoreCase(sqlKey));

             String cellBgColorInfo = " BGCOLOR=\"#D0D0D0\"";

             if (selected)
                {
                 cellBgColorInfo = " BGCOLOR=\"#78B2E8\"";
                }

             // Opens a new table row every four cells and closes the previous row first. With
             // eight views, row one is opened at n=0, closed and reopened at n=4, and the last row
             // is closed after the loop.
             if (n % 4 == 0)
                {
                 if (newLine)
                    {
                     response.println("</TR>");
                    }
                 response.println("<TR>");
                 newLine = true;
                }

             response.println("<TD NOWRAP" + cellBgColorInfo + "><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

             // Enabled views get a clickable icon and label. Disabled ones get a grey icon and
             // grey text without a link.
             if (enabled.booleanValue())
                {
                 response.println("<TD>&nbsp;</TD>");
                 response.println("<TD><A HREF=\"" + linkText + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallSelectModern.gif\" BORDER=0 WIDTH=11 HEIGHT=15 TITLE=\"Select\"></A></TD>");
                 response.println("<TD NOWRAP>&nbsp;<A HREF=\"" + linkText + "\" style=\"text-decoration: none; color: #000000\">" + (String) actionName_Vector.elementAt(n) + "</A>&nbsp;&nbsp;</TD>");
                }
             else
                {
                 response.println("<TD>&nbsp;</TD>");
                 response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/smallSelectModernDisabled.gif\" BORDER=0 WIDTH=11 HEIGHT=15 TITLE=\"Select\"></TD>");
                 response.println("<TD NOWRAP>&nbsp;<FONT COLOR=\"#808080\">" + (String) actionName_Vector.elementAt(n) + "</FONT>&nbsp;&nbsp;</TD>");
                }

             response.println("</TR></TABLE></TD>");
            }

        // Closes the last row of the grid. It exists because the vector always has entries, so the
        // row opened at n=0 was always written.
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD></TR></TABLE>");
        response.println("</TD><TD NOWRAP WIDTH=100% ALIGN=RIGHT>");

        //
        // Search text button.
        //
        response.println("<FORM style=\"display: inline\" class=\"smallFormText\" NAME=\"SearchTextForm\" ACTION=\"\" METHOD=\"GET\" onsubmit=\"return PopupWindowSearchPageScannerResult();\">");
        // The search form's onsubmit handler opens a separate search popup and returns false, so
        // the form itself is never sent to its empty ACTION.
        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 BORDERCOLOR=\"#444444\"><TR><TD NOWRAP class=\"smallFormText\">");
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
        response.println("<TR class=\"smallFormText\">");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
        response.println("<TD NOWRAP COLSPAN=4 class=\"smallFormText\">Search ASCII Text:&nbsp;</TD>");
        response.println("</TR>");
        response.println("<TR class=\"smallFormText\">");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"TEXT\" NAME=\"searchText\" VALUE=\"\" SIZE=20 MAXLENGTH=1024 class=\"smallFormText\"></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"SUBMIT\" VALUE=\"Search\" class=\"smallFormText\"></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD></TR></TABLE>");
        response.println("</FORM>");
        response.println("</TD></TR></TABLE>");

        //
        // Options to remove entries from the result.
        //
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
        // The remove form posts back to this weblet, so the removal block near the top runs on the
        // next request.
        response.println("<FORM style=\"display: inline\" NAME=\"RemoveMimeForm\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        // This fixed hidden value is the only way removeAction reaches the removal block.
        response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"removeAction\" VALUE=\"removeMimeStatus\">");

        for (int n = 0; n < action_Vector.size(); n++)
            {
             // The current action is echoed as a hidden field only if it is one of the listed
             // views. For an unlisted action such as "foo", the next post carries no action and
             // falls back to the per-page view.
             if (action.equalsIgnoreCase((String) action_Vector.elementAt(n)))
                {
                 response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"action\" VALUE=\"" + action + "\">");
                 break;
                }
            }

        response.println("<TR>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;<B>Remove URLs:</B>&nbsp;&nbsp;with content MIME type&nbsp;</TD>");
        // Each radio button is checked when the current kind matches, so the choice survives the
        // round trip.
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"RADIO\" NAME=\"removeMimeTypeKind\" VALUE=\"1\"" + checked(removeMimeTypeKind == 1) + "></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
        // The typed MIME value is escaped before it is written back into the attribute.
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"TEXT\" NAME=\"removeMimeTypeValue\" VALUE=\"" + syteto.utils.Lib.toHtmlText(removeMimeTypeValue) + "\" SIZE=20 MAXLENGTH=1024 class=\"smallFormText\"></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"RADIO\" NAME=\"removeMimeTypeKind\" VALUE=\"2\"" + checked(removeMimeTypeKind == 2) + "></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;any&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"RADIO\" NAME=\"removeMimeTypeKind\" VALUE=\"3\"" + checked(removeMimeTypeKind == 3) + "></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;none&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;&nbsp;<B>AND</B>&nbsp;&nbsp;&nbsp;HTTP status code&nbsp;&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\"><SELECT NAME=\"removeHttpStatus\" class=\"smallFormText\">");

        // -9999 is the status value for "[any]" and is passed unchanged to the map's removal
        // method.
        response.println("<OPTION VALUE=\"-9999\" class=\"smallFormText\"" + selected(removeHttpStatus == -9999) + ">[any]</OPTION>");

        // Offers every code from -100 to 599 that has readable text, including negative codes,
        // which are shown by their text alone.
        for (int n = -100; n < 600; n++)
           {
            // -1 is skipped because the parameter reader treats -1 as "not supplied", so choosing
            // it would come back as 200.
            if (n == -1) continue;

            String statusStr = HttpTestURL.httpStatusToString(n).toLowerCase();
            // Codes whose text starts with "***" are left out of the list.
            if (statusStr.startsWith("***")) continue;

            String response_Str = statusStr;
            // Codes of 100 and above show their number before the text, so 404 appears as "404 "
            // followed by its lowercase text.
            if (n >= 100) response_Str = "" + n + " " + statusStr;

            // The option matching the current status is preselected. The label is escaped because
            // it comes from a lookup table rather than a literal.
            response.println("<OPTION VALUE=\"" + n + "\" class=\"smallFormText\"" + selected(n == removeHttpStatus) + ">" + syteto.utils.Lib.toHtmlText(response_Str) + "</OPTION>");
           }

        response.println("</SELECT></TD>");
        response.println("<TD NOWRAP class=\"smallFormText\">&nbsp;&nbsp;</TD>");
        response.println("<TD NOWRAP class=\"smallFormText\"><INPUT TYPE=\"SUBMIT\" VALUE=\"Remove\" class=\"smallFormText\"></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</FORM>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");
        response.println("</TD></TR>");

        //
        // Web scan result is shown in an IFRAME; some views get a frame
        // border and scrolling.
        //
        response.println("<TR><TD HEIGHT=100%>");

        // By default the IFRAME has no border box and no scrolling.
        boolean useFrameRect  = false;
        String  scrollingInfo = "no";

        // These four views are the ones that get a framed box and scrolling.
        if (action.equalsIgnoreCase("showScanDetails")          ||
            action.equalsIgnoreCase("showNonProcessedServers")  ||
            action.equalsIgnoreCase("showBrokenLinks")          ||
            action.equalsIgnoreCase("showDuplicatedContent"))
           {
            useFrameRect  = true;
            scrollingInfo = "yes";
           }

        if (useFrameRect)
           {
            response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 BORDERCOLOR=\"#444444\" HEIGHT=100% WIDTH=100%><TR><TD>");
            response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2 BGCOLOR=\"#FFFFFF\" HEIGHT=100% WIDTH=100%><TR><TD>");
           }

        //
        // Show result details in IFRAME.
        //
        // We may call this weblet with an anchor name as input parameter: "anchor={name of anchor}".
        //
        String anchorInfo = "";
        // An optional anchor parameter is forwarded to the IFRAME URL so its view can jump to a
        // named position.
        if (request.getParameter("anchor") != null)
           {
            // The anchor is escaped because it is written inside the SRC attribute.
            anchorInfo = "&anchor=" + syteto.utils.Lib.toHtmlText(request.getParameterString("anchor"));
           }

        // The chosen view itself is rendered by a separate weblet that receives the escaped action
        // and the optional anchor.
        response.println("<IFRAME SRC=\"/syteto/webadmininterface/PopupPageScannerResultIframeWeblet?action=" + syteto.utils.Lib.toHtmlText(action) + anchorInfo + "\" WIDTH=\"100%\" HEIGHT=\"100%\" SCROLLING=\"" + scrollingInfo + "\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PageScannerResultIframe\">");

        //
        // End of IFRAME
        //
        if (useFrameRect)
           {
            // Closes the two border tables only when they were opened above, keeping the markup
            // balanced.
            response.println("</TD></TR></TABLE>");
            response.println("</TD></TR></TABLE>");
           }
        // Closes the second row and the outer table opened before the summary block.
        response.println("</TD></TR>");
        response.println("</TABLE>");

        //
        // Write Html footer.
        //
        htmlFooter(response);
       }


//-------------------------------------------------------------------------------------------------------------
//
// HTML header and footer.
//
//-------------------------------------------------------------------------------------------------------------

    private void htmlHeader(syteto.femtowebserver.httpd.HttpRequest request,
                            syteto.femtowebserver.httpd.HttpResponse response) throws java.io.IOException
       {
        // Writes the document head, the script functions used by links on this page and the
        // toolbar. It must run before any body markup, and the request is needed for the body tag
        // and the refresh link.
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Page Scanner</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        // The body tag comes from a shared helper with the link colours given here.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        // Each function opens a separate popup window. The convert and save popups reuse one
        // window name with the directory navigator, so opening one replaces whatever that window
        // shows.
        response.println("<script type=\"text/javascript\">");

        response.println("<!--");
        // Brings this popup to the front when it is opened again while already existing.
        response.println("window.focus();");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPageScannerResult.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");

        response.println("function PopupWindowPersonalSettings() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=1130,height=675,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupWindowClose() {");
        // Before closing, focus goes back to the window that opened this popup, if it is still
        // open.
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;");
        response.println("}");

        response.println("function PopupWindowWebTools() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerWeblet\", \"WebTools\", \"width=790,height=790,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupWindowDirectoryNavigator() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupWindowConvertPageScannerResult() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultConvertSessionWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupWindowSavePageScannerResult() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerSaveResultWeblet\", \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");

        // Reads the typed text, escapes it for the query string and opens the search popup.
        // Returning false cancels the normal form submission.
        response.println("function PopupWindowSearchPageScannerResult() {");
        response.println("var searchText = document.SearchTextForm.searchText.value;");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultSearchWeblet?execSearch=1&searchText=\" + escape(searchText), \"SearchPageScannerResult\", \"width=800,height=620,resizable=yes,scrollbars=yes\");");
        response.println("return false;");
        response.println("}");

        response.println("");
        response.println("// -->");
        response.println("</script>");

        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Web Tools - Page Scanner Result</B></FONT></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowWebTools()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ToolIcon.gif\" TITLE=\"Web Tools\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowDirectoryNavigator()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" TITLE=\"Project Navigator\" WIDTH=20 HEIGHT=20 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
        // Refresh reloads the request URL of this weblet, so the current parameters decide what is
        // shown again.
        response.println("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest() + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("<TR><TD COLSPAN=10><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Web<BR>Tools</SPAN><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Project<BR>Navigator</SPAN><BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");
        response.println("</TR></TABLE>");
        // A rule and a spacer separate the toolbar from the content that execute writes next.
        response.println("<HR SIZE=1>");
        response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
       }


    /**
     * Closes the body and document. Each return path in execute calls it after the header, so the
     * page is always complete.
     */
    private void htmlFooter(syteto.femtowebserver.httpd.HttpResponse response)
       {
        response.println("</BODY>");
        response.println("</HTML>");
       }


//-------------------------------------------------------------------------------------------------------------
//
// HTML attribute helpers.
//
//-------------------------------------------------------------------------------------------------------------
    public static String checked(boolean value)
       {
        // Returns the attribute with a leading space so it can be appended directly after the
        // previous attribute, or an empty string when false.
        if (value == false) return("");
        return(" CHECKED");
       }

    public static String selected(boolean value)
       {
        // Works like checked but yields SELECTED, for OPTION elements.
        if (value == false) return("");
        return(" SELECTED");
       }
   }
