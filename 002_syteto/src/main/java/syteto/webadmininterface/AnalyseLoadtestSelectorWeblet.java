/*
 * Writes one HTML page, the selector frame of the load test result analyser, straight to the
 * response as a sequence of println calls. execute first calls htmlHeader, which writes the head,
 * the body start from SssiGetHtmlBody, the page's JavaScript helpers and a title bar. execute then
 * writes a layout table holding a navigator link and a file upload form, and ends with htmlFooter.
 * No state is kept between requests, so the order of the calls is the order of the markup. The
 * upload form and the Clear and Refresh scripts all aim at a frame named
 * AnalyseLoadtestResultWeblet that the parent window must provide.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

/**
 * Generates the contents of the Load Test Result Analyser Selector Frame;
 * an upload box and a link to the directory navigator
 */
public class AnalyseLoadtestSelectorWeblet implements HttpdWebletInterface {
    /**
     * Builds the whole page per request without reading the request itself; the closing tags at
     * the end must match, one for one, the tables opened here and in htmlHeader.
     */
    public void execute (HttpRequest request, HttpResponse response, HttpdProperties prop)
            throws Exception {
        // Must run before any body markup, because it writes the head, opens the body and defines
        // the JavaScript functions that the links below call.
        htmlHeader(request, response);
        // write HTML-Document
        response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0 WIDTH=100%"+"><TR>");
        // The outer table has four columns in its second row: left padding, navigator box, gap and
        // upload form. That is why this spacer row spans four; adding a column there means raising
        // COLSPAN too.
        response.println("<TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\""+" WIDTH=1 HEIGHT=5></TD></TR><TR>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\""+" WIDTH=13 HEIGHT=1></TD>");
        response.println("<TD NOWRAP>");
        response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");
        response.println("<TR BGCOLOR=\"#CCCCCC\">");
        response.println("<TD NOWRAP ALIGN=CENTER>");
        // Calls PopupWindowDirectoryNavigator with an empty string, so the popup opens the bare
        // navigator URL with no query appended.
        response.println("<A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Navigate.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Project Navigator\"></A>");
        response.println("<SPAN CLASS=\"icontext\"><BR>Project<BR>Navigator</SPAN>");
        response.println("</TD>");
        response.println("<TD NOWRAP>");
        response.println("&nbsp;<BR>&nbsp;<BR>");
        // A second entry point to the same navigator popup. Because window.open reuses a window of
        // the same name, both links show one "DirectoryNavigator" window rather than stacking new
        // ones.
        response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD NOWRAP>&nbsp;&nbsp;Use Project Navigator to load result files:</TD><TD><A HREF=\"javascript:PopupWindowDirectoryNavigator('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/filePrxPerfDataTop.gif\" WIDTH=20 HEIGT=20 BORDER=0 TITLE=\"Result Icon\"></A></TD></TR></TABLE>");
        response.println("</TD>");
        response.println("</TR>");
        response.println("</TABLE>");                              
        response.println("</TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");

        // filechooser for upload from client
        response.println("<TD NOWRAP ALIGN=RIGHT VALIGN=TOP>");
        response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
        // Posts to the result weblet and loads the answer into the frame named by TARGET, so this
        // frame stays as it is. multipart/form-data is needed for the browser to send the chosen
        // file's content rather than just its name. display: inline keeps the form from adding the
        // block margin a form would otherwise place around the table.
        response.println("<FORM style=\"display: inline\" ACTION=\"/syteto/webadmininterface/AnalyseLoadtestResultWeblet\" TARGET=\"AnalyseLoadtestResultWeblet\" METHOD=\"POST\" ENCTYPE=\"multipart/form-data\">");
        // Sent with every upload, so the receiving weblet gets action=load together with the
        // uploadFile field.
        response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"load\">");
        // uploadFile form elements
        response.println("<TABLE CELLSPACING=0 CELLPADDING=1 BORDER=0>");
        response.println("<TR>");
        // An image input works as the submit button: clicking the icon submits the form, so no
        // separate submit button is written.
        response.println("<TD NOWRAP><INPUT TYPE=\"IMAGE\" TITLE=\"Upload\" SRC=\"/syteto/webadmininterface/htdocs/fileUpload.gif\"></TD>");
        response.println("<TD NOWRAP>&nbsp;<B>Upload&nbsp;File:</B>&nbsp;&nbsp;&nbsp;</TD>");
        response.println("<TD NOWRAP><INPUT TYPE=FILE SIZE=30 MAXLENGTH=20000000 NAME=\"uploadFile\" VALUE=\"*.prxres\" ACCEPT=\"*/*\"></TD>");
        response.println("<TD NOWRAP>&nbsp;<I>File Extension: <B>*.prxres</B></I>&nbsp;&nbsp;</TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</FORM>");
        // Closes the cell, row and table opened just before the form, from the inside out.
        response.println("</TD></TR></TABLE>");
        // Closes the upload cell and the outer layout table's last row and table. Removing or
        // reordering either closing line leaves the footer inside an open table.
        response.println("</TD></TR></TABLE>");
        
        // Must come last, because it closes the body and HTML elements that htmlHeader opened.
        htmlFooter(response);
    }
    
    // write HTML-Header, body start, scripts and title bar
    private void htmlHeader(HttpRequest request, HttpResponse response)
    throws java.io.IOException {
        response.println("<HTML>");
        response.println("<HEAD>");
        // Declares ISO-8859-1, so the static text written below should keep to that character set.
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        // An EXPIRES value of 0 marks the page as already expired, so the browser fetches it again
        // instead of showing a cached copy.
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<TITLE>PRX: Analyse Load Test Results (Selector Frame)</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        // Both LINK and VLINK are set to the same blue, so visited and unvisited links look alike.
        // The request is handed on so the body markup can be built for it.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("function PopupHelp() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");
        // Refresh: reload Frame2, i.e. AnalyseLoadtestResultWeblet
        response.println("function RefreshDisplay() {");
        // Looks up the result frame by name on the parent window. If the parent has no frame of
        // that name, Frame2 is undefined and the next line fails in the browser.
        response.println("Frame2=eval('parent.AnalyseLoadtestResultWeblet');");
        response.println("Frame2.location.href = '/syteto/webadmininterface/AnalyseLoadtestResultWeblet';");
        response.println("}");
        // Clear: load Frame2, i.e. AnalyseLoadtestResultWeblet, with action=clear
        response.println("function ClearDisplay() {");
        response.println("Frame2=eval('parent.AnalyseLoadtestResultWeblet');");
        // Same navigation as RefreshDisplay, except that the query action=clear is added, so the
        // result weblet receives a clear request instead of a plain reload.
        response.println("Frame2.location.href = '/syteto/webadmininterface/AnalyseLoadtestResultWeblet?action=clear';");
        response.println("}");
        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        response.println("function PopupWindowClose() {");
        // Gives focus back to the window that opened the analyser, when one exists and is still
        // open, before closing.
        response.println("if (parent.opener && !parent.opener.closed) parent.opener.focus();");
        // Closes the parent window, that is the whole frameset containing this frame, not just
        // this frame.
        response.println("parent.window.close();");
        response.println("return false;");
        response.println("}");
        response.println("function PopupWindowDirectoryNavigator(params) {");
        // params is appended to the URL as is, so a caller passing a query must include its
        // leading "?".
        response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorWeblet\" + params, \"DirectoryNavigator\", \"width=1010,height=620,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("// -->");
        response.println("</script>");

        // Title bar: logo, heading and, on the right, a nested table of action icons with their
        // labels.
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Analyse Load Tests - Select and Compare Results</B></FONT></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        // This table has eight columns per row: four icons, each followed by a spacer. The label
        // row below mirrors it cell by cell, so adding an icon needs a new label cell, a new
        // spacer and a higher COLSPAN on the separator row.
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
        // Calls ClearDisplay; the icons here only call the JavaScript functions defined above, so
        // they all depend on the script block being written first.
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:ClearDisplay()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/analyseLoadtestResultClear.gif\" TITLE=\"Clear\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:RefreshDisplay()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        // A thin spacer row between the icons and their labels; COLSPAN=8 matches the column count
        // of the rows around it.
        response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
        response.println("<TR>");
        response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Clear</FONT></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Refresh</FONT></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
        response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</TD>");
        response.println("</TR></TABLE>");
        response.println("<HR SIZE=1>");
    }
    
    // write HTML-Footer
    private void htmlFooter(HttpResponse response) {
        // Expects htmlHeader to have opened the body already; these two tags end the document that
        // execute began.
        response.println("</BODY>");
        response.println("</HTML>");
    }
}
