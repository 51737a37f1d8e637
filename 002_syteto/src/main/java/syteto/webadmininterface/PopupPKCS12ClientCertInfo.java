/*
 * Serves a popup page that shows the dump of one entry of the PKCS#12 client certificate container
 * held by the proxy. execute fetches the whole container over the admin connection, then writes
 * the page in three steps: htmlHeader, the dump of the item chosen by the id parameter inside a
 * PRE block, and htmlFooter. The header opens the HTML and BODY tags and the footer closes them,
 * so they must wrap the dump in this order.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.PKCS12Container;
import syteto.proxysniffer.PKCS12ContainerItem;
import syteto.proxysniffer.ProxyAdminNetCmd;

import java.io.IOException;

/**
 * SSL client certificate information
 */
public class PopupPKCS12ClientCertInfo implements HttpdWebletInterface {

    /**
     * Expects an id parameter holding a number. Long.valueOf throws NumberFormatException for a
     * missing or non-numeric value, and by that point the header has already been written.
     */
    public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
        // The container is requested before any output, so a failing admin connection stops the
        // page before anything is written.
        PKCS12Container pkcs12Container = (new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort)).getPkcs12Container();

        {
            htmlHeader(httpRequest, httpResponse);

            // dump of the requested certificate item
            PKCS12ContainerItem item = pkcs12Container.getItem(Long.valueOf(httpRequest.getParameter("id")));
            // PRE keeps the line breaks and spacing of the dump text.
            httpResponse.print("<PRE>");
            httpResponse.print(item.dump());
            httpResponse.println("</PRE>");

            htmlFooter(httpResponse);
        }
    }

    /**
     * Writes everything up to the start of the content: the head with an EXPIRES header and inline
     * font rules, the body tag, the popup scripts, and a title bar with logo, heading, and Help
     * and Close buttons.
     */
    private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
        httpResponse.println("<HTML>");
        httpResponse.println("<HEAD>");
        httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        // EXPIRES 0 marks the page as already expired, so the browser fetches it fresh each time
        // it is opened.
        httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        httpResponse.println("<TITLE>PRX: PKCS#12 Certificate Key Bag</TITLE>");
        httpResponse.println("<STYLE TYPE=\"text/css\">");
        httpResponse.println("<!--");
        httpResponse.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
        httpResponse.println("//-->");
        httpResponse.println("</STYLE>");
        httpResponse.println("</HEAD>");
        // The BODY tag comes from SssiGetHtmlBody, which also receives the request; only the link
        // colours are set here.
        httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

        httpResponse.println("<script type=\"text/javascript\">");
        httpResponse.println("<!--");
        // Brings the popup to the front, also when it is loaded into a window that is already
        // open.
        httpResponse.println("window.focus();");
        // popup about window
        httpResponse.println("function PopupWindowAboutProxySniffer() {");
        // Each helper opens a named window (About, Help, NotImplemented), so repeated clicks load
        // into the same window instead of opening new ones.
        httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        httpResponse.println("}");
        // popup help
        httpResponse.println("function PopupHelp() {");
        httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPersonalSettings.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        httpResponse.println("}");
        // popup not implemented
        httpResponse.println("function PopupNotImplemented() {");
        httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        httpResponse.println("}");
        // popup close
        httpResponse.println("function PopupWindowClose() {");
        // Focus goes back to the window that opened the popup, and then the popup closes itself.
        httpResponse.println("opener.focus();");
        httpResponse.println("window.close();");
        httpResponse.println("return false;");
        httpResponse.println("}");
        httpResponse.println("// -->");
        httpResponse.println("</script>");

        // A single-row table lays out the title bar: the logo, a 40 px spacer image, the heading,
        // and a right-aligned cell that takes the remaining width.
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        // Logo
        httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        // spacer
        httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        // Heading
        httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>PKCS#12 Certificate Key Bag</B></FONT></TD>");
        // Help and Close buttons
        httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
            // Nested four-column table with icons in the first row, a 2 px spacer row, and
            // captions in the last row. The captions line up under their icons because both rows
            // use the same 16 px and 8 px spacer columns.
            httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
            httpResponse.println("<TR>");
                // Help
                httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
                // spacer
                httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
                // Close
                httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
                // spacer
                httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
            httpResponse.println("</TR>");
            // spacer
            httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
            // Help Close
            httpResponse.println("<TR>");
            httpResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
            httpResponse.println("</TR>");
            httpResponse.println("</TABLE>");
        httpResponse.println("</TD>");
        httpResponse.println("</TR></TABLE>");

        // A thin rule and an open paragraph separate the title bar from the dump that execute
        // prints next.
        httpResponse.println("<HR SIZE=1>");
        httpResponse.println("<P>");
    }

    /**
     * Closes the BODY and HTML tags opened by htmlHeader and writes nothing else.
     */
    private void htmlFooter(HttpResponse httpResponse) {
        httpResponse.println("</BODY>");
        httpResponse.println("</HTML>");
    }

}
