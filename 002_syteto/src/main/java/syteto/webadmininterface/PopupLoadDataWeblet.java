/*
 * Serves a popup that loads a saved recorded session file into the proxy. With no action it
 * renders a directory tree iframe and a file list iframe limited to ".prxdat" files. Picking a
 * file replaces the popup with a request carrying action=loadFile, the same sessionIndex and the
 * Base64-encoded file name. That request reads the file into a ProxyDataDump and sends its records
 * over the proxy admin connection, either as the main record or as one of two alternate record
 * vectors chosen by sessionIndex. The page then runs a script that sends the opener's parent to
 * "/" and closes the popup, and htmlHeader and htmlFooter wrap both pages in that order.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDump;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds no fields, so every value it uses comes from the request parameters or from the static
 * admin host and port in WebAdmin.
 */
public class PopupLoadDataWeblet implements HttpdWebletInterface
{
public PopupLoadDataWeblet()
    {

    }

/**
 * Branches on the "action" parameter: "loadFile" in any letter case loads a file, an empty value
 * renders the file picker, and any other value falls through both branches and writes nothing.
 */
public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception
    {
    int sessionIndex = request.getParameterAsInt("sessionIndex");
    // Negative values fall back to 0, the main session. Values above 2 pass through unchanged and
    // then match no switch case, so the file is read but its records are sent nowhere.
    if (sessionIndex < 0) sessionIndex = 0;

    String action = request.getParameterString("action");
    if (action.equalsIgnoreCase("loadFile") == true)
        {
        // The name arrives Base64 encoded for CGI because the file list fills it into the
        // %FileNameB64% placeholder of the select URL built in the picker branch.
        String inputFile = Base64Decoder.decodeForCGI(request.getParameterString("inputFileB64"));

        // The header has to go out first because it defines refreshMainMenuAndClose, which the
        // script at the end of this branch calls.
        htmlHeader(request, response, sessionIndex);

        response.println("inputFile = " + inputFile);

        ProxyDataDump proxyDataDump = new ProxyDataDump();
        // The whole dump is read before any call to the proxy, so a read failure leaves every
        // record slot unchanged. The exception then leaves execute after the header and file name
        // have already been written.
        DataInputStream dis = new DataInputStream(new FileInputStream(inputFile));
        proxyDataDump.readObject(dis);
        dis.close();

        Vector proxyDataVector = proxyDataDump.getProxyData();
        // Each load opens a fresh admin command object against the host and port stored statically
        // in WebAdmin.
        ProxyAdminNetCmd pnc = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
        switch (sessionIndex)
            {
            // Index 0 replaces the main record. It clears the record before setting the new
            // vector, then removes and cleans up all page break actions and resets the content
            // tests, so none from the previous recording stay attached. The dump's session filter
            // is copied both to the proxy and into the web admin's hashtable.
            case 0:
                {
                pnc.clearRecord();
                pnc.setRecordVector(proxyDataVector);
                pnc.deleteAllPageBreakActions();
                pnc.cleanupPageBreakActions();
                pnc.resetAllHttpContentTests();
                pnc.setSessionFilter(proxyDataDump.getSessionFilter());
                proxyDataDump.getSessionFilter().writeToWebAdminHashtable();
                break;
                }
            // Indices 1 and 2 map to alternate slots 0 and 1, leaving the main record, its page
            // break actions and the session filter untouched.
            case 1: pnc.setAlternateRecordVector(0, proxyDataVector);
                    break;
            case 2: pnc.setAlternateRecordVector(1, proxyDataVector);
                    break;
            }

        // Hands control back to the main window, which is reloaded at "/" so it shows the newly
        // loaded data.
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("refreshMainMenuAndClose();");
        response.println("// -->");
        response.println("</script>");

        htmlFooter(response);
        return;
        }

    // Picker page: a warning box, then the directory tree on the left and the file list for the
    // chosen directory on the right.
    if (action.length() == 0)
        {
        htmlHeader(request, response, sessionIndex);

        response.println("<TABLE BORDER=1 CELLPADDING=10 CELLSPACING=0><TR><TD>");
        response.println("<B><FONT COLOR=\"RED\">Warning: the Session Cutter will not load any enhancements which have been made on the recorded session</FONT></B><BR>");
        response.println("Variable Handler definitions, Inner Loop definitions and special Response Content Test definitions will <B>not be loaded</B>.<BR>");
        response.println("Please use the <B>Project Navigator</B> to load all session data.");
        response.println("</TD></TR></TABLE>");

        response.println("<BR>&nbsp;<BR>");
        response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");
        response.println("<TR>");

        // Given to the tree iframe as its select action; it reloads the sibling iframe named
        // PopupLoadDataSmallFilesIframe, so that NAME on the second IFRAME must stay as it is.
        String javascriptSelectActionB64 = Base64Encoder.encodeForCGI("parent.PopupLoadDataSmallFilesIframe.location.reload();");
        response.println("<TD VALIGN=TOP>");

        String iframeUrl = "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet?javascriptSelectActionB64=" + javascriptSelectActionB64;
        response.println("<IFRAME SRC=\"" +
                             iframeUrl +
                             "\" WIDTH=\"" + 290 +
                             "\" HEIGHT=\"" + 370 +
                             "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupStoreDataIframe\"></IFRAME>");

        response.println("</TD>");
        response.println("<TD>");
        response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");

        String loadFileB64Template = request.getRequest() + "?loadFileB64=%FileNameB64%";

        response.println("<TR BGCOLOR=\"#CCCCCC\"><TD VALIGN=TOP>&nbsp;&nbsp;Saved&nbsp;<BR>&nbsp;&nbsp;Sessions:&nbsp;</TD><TD NOWRAP>");

        // Only files ending in ".prxdat" are offered in the list.
        String fileExtensionFilterB64 = Base64Encoder.encodeForCGI(".prxdat");
        // The href keeps the current sessionIndex so the loadFile request fills the same slot the
        // picker was opened for. location.replace swaps the popup page without adding a history
        // entry.
        String selectUrlHrefActionB64 = Base64Encoder.encodeForCGI("javascript:parent.location.replace('" +
                        request.getRequest() + "?action=loadFile&sessionIndex=" + sessionIndex + "&inputFileB64=%FileNameB64%')");

        iframeUrl = "/syteto/webadmininterface/DirectoryNavigatorSmallFilesIframeWeblet?" +
                "fileExtensionFilterB64=" + fileExtensionFilterB64 + "&" +
                "selectUrlHrefActionB64=" + selectUrlHrefActionB64;

        response.println("<IFRAME SRC=\"" +
           iframeUrl +
           "\" WIDTH=\"" + 290 +
           "\" HEIGHT=\"" + 360 +
           "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"PopupLoadDataSmallFilesIframe\"></IFRAME>");


        response.println("</TD></TR>");

        response.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");

        response.println("</TABLE>");
        response.println("</TD>");
        response.println("</TR>");
        response.println("</TABLE>");


        htmlFooter(response);
        return;
        }
    }

/**
 * Writes the document head, the body tag, the JavaScript helpers used by both pages and a title
 * bar with Help, Refresh and Close buttons. The body and html elements stay open until htmlFooter
 * closes them.
 */
private void htmlHeader(HttpRequest httpRequest, HttpResponse response, int sessionIndex) throws IOException
    {
    // The Refresh link repeats only sessionIndex and no action, so it always reopens the picker
    // for the same slot.
    String requestRefreshUrl = httpRequest.getRequest() + "?sessionIndex=" + sessionIndex;

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<TITLE>PRX: Load Recorded Session</TITLE>");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");

    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");

    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");

    response.println("function PopupHelp() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpSessionCutter.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");

    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");

    response.println("function PopupWindowClose() {");
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");

    // Called after a load: it focuses the opener's parent, navigates it to "/" and closes this
    // popup after 2000 ms, two seconds.
    response.println("function refreshMainMenuAndClose() {");
    response.println("if (window.opener.parent && !window.opener.parent.closed)");
    response.println("{");
    response.println("   window.opener.parent.focus();");
    response.println("   window.opener.parent.location.href = \"/\";");
    response.println("}");
    response.println("window.setTimeout(\"window.close()\", 2000);");
    response.println("}");

    response.println("// -->");
    response.println("</script>");

    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Session Cutter - Load Recorded Session</B></FONT></TD>");

    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"" + requestRefreshUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Refresh</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("</TABLE>");

    response.println("</TD>");
    response.println("</TR></TABLE>");

    response.println("<HR SIZE=1>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0><BR>");

    }

/**
 * Closes the body and html elements left open by htmlHeader, so it must come after the page
 * content.
 */
private void htmlFooter(HttpResponse response)
    {
    response.println("</BODY>");
    response.println("</HTML>");
    }

}
