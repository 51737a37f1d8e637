/*
 * Renders a popup HTML page with a form for a summary report of a final load test result. The form
 * sends a tester name and abstract comment by GET to the AnalyseLoadtestResultPdfFinalWeblet path,
 * shown in a window named pdfFinalReport. execute calls htmlHeader, writes the form, then calls
 * htmlFooter; the header must come first since it opens the body and defines the script functions
 * the form page links to. Parameters named with the "key_" prefix are copied into hidden fields,
 * so the submitted request carries them with the two inputs.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.IOException;

public class GenerateReportFinalResultWeblet implements HttpdWebletInterface {
    /**
     * Produces the entire page as a side effect on response and returns nothing; any exception
     * from the request or the output calls passes to the caller.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties env) throws Exception {
        htmlHeader(request,response);
        
        // display a form
        response.println("<FORM ACTION=\"/syteto/webadmininterface/AnalyseLoadtestResultPdfFinalWeblet\" TARGET=\"pdfFinalReport\" METHOD=\"GET\">");
        // Only key_ names are forwarded; others are dropped. For example, parameters key_x=5 and
        // mode=y produce a single hidden field named key_x holding 5.
        String[] paramNames = request.getParameterNames();
        for (int i=0;i<paramNames.length;++i) {
            // HttpRequest adds http parameters not only with a http GET or POST but also with the PATH INFO (the part of the URL after "?")
            // therefore we pass here each parameter starting with "key_" which is the toggle key by hidden input fields
            // into the new <FORM>.
            if (paramNames[i].startsWith("key_")) response.println("<INPUT TYPE=\"HIDDEN\" NAME=\""+Lib.toHtmlText(paramNames[i])+"\" VALUE=\""+Lib.toHtmlText(request.getParameter(paramNames[i]))+"\">");
        }


        // Labels sit in the first column and inputs in the second; the COLSPAN=2 rows below cover
        // both.
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
        // testers name
        String testersName = WebAdminHashtable.getString("pdfReportTestersName","");
        // The text field starts with the value stored under pdfReportTestersName, or the
        // empty-string fallback given to getString. The NAME testersName is what the report weblet
        // receives.
        response.println("<TR>");
        response.println("<TD NOWRAP>&nbsp;<B>Your Name:</B>&nbsp;</TD>");
        response.println("<TD NOWRAP><INPUT style=\"font-size: 12px; line-height:12pt; font-family: Arial, Helvetica\" TYPE=\"TEXT\" NAME=\"testersName\" VALUE=\""+Lib.toHtmlText(testersName)+"\" SIZE=\"24\"></TD>");
        response.println("</TR>");
        // abstract comment
        String abstractComment = WebAdminHashtable.getString("pdfReportSummaryAbstractComment","");
        // Prefilled from pdfReportSummaryAbstractComment, which differs from the key the
        // comparison report page reads.
        response.println("<TR>");
        response.println("<TD NOWRAP VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>&nbsp;<B>Abstract/Comment:</B>&nbsp;</TD>");
        // Placing the converted text between the TEXTAREA tags makes it the initial content of the
        // box.
        response.println("<TD NOWRAP VALIGN=TOP><TEXTAREA name=\"abstractComment\" cols=\"58\" rows=\"4\">"+Lib.toHtmlText(abstractComment)+"</TEXTAREA></TD>");
        response.println("</TR>");
        // empty row
        response.println("<TR>");
        // A 20-pixel-high image spanning both columns sets the gap above the submit button.
        response.println("<TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20></TD>");
        response.println("</TR>");
        // submit button
        response.println("<TR>");
        // On submit, the browser sends all fields of this form, hidden key_ fields included, as a
        // GET query to the ACTION path.
        response.println("<TD COLSPAN=2><INPUT TYPE=SUBMIT VALUE=\"Generate Report\"></TD>");
        response.println("</TR>");
        response.println("</TABLE>");
        response.println("</FORM>");
        // PopupJavaSetup is defined in the script that htmlHeader wrote earlier; this link depends
        // on it.
        response.println("&nbsp;<SMALL>Note: the Project Navigator <A HREF=\"javascript:PopupJavaSetup()\"><SMALL>Setup Menu</SMALL></A> allows do configure the report presentation (branding)</SMALL>");

        // Without this call the page would lack the closing BODY and HTML tags.
        htmlFooter(response);
    }


    /**
     * Writes the head, the body opening returned by SssiGetHtmlBody.htmlBody, a script block, and
     * a title bar with Help and Close icons. The request is needed only for the htmlBody call.
     */
    private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {
        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">"); // always expired = do a new request
        response.println("<TITLE>PRX: Final Load Test Result - Summary Report</TITLE>");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        // Link colours and the request go to htmlBody, and its result is printed straight after
        // the closing HEAD tag.
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
        // JavaScript
        response.println("<script type=\"text/javascript\">");
        response.println("<!--");
        response.println("window.focus();"); // bring this popup to front
        // Called by the logo link in the title bar; the window name About makes window.open reuse
        // an existing window of that name.
        response.println("function PopupWindowAboutProxySniffer() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupHelp() {");
        // Help page specific to the summary report.
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpGenerateSummaryReport.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        response.println("}");

        response.println("function PopupNotImplemented() {");
        response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
        response.println("}");
        response.println("");

        response.println("function PopupJavaSetup() {");
        response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorJavaSetupWeblet\", \"DirNavSetup\", \"width=840,height=785,resizable=yes,scrollbars=yes\");");
        response.println("}");
        response.println("");

        response.println("function PopupWindowClose() {"); // javascript
        // Focuses the opener only when it is still present and open, returning the user to the
        // page that launched this popup.
        response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
        response.println("window.close();");
        response.println("return false;"); // link does not reload the page, returns false to avoid using the link
        response.println("}");

        response.println("// -->");
        response.println("</script>");

        // Title bar with logo, gap, title, and a right-aligned nested icon table.
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Final Load Test Result - Summary Report</SPAN></TD>");
        response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>"); // THIS is the right side menu on the top which is right aligned
            response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
            response.println("<TR>"); // first row with icon images
            // Both the icon row and the caption row have four cells, matching the COLSPAN=4 of the
            // 2-pixel row between them.
            response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
            response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
            response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
            response.println("</TR>");
            response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
            response.println("<TR>"); // second row with caption below icons
            response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
            response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
            response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
            response.println("</TR>");
            response.println("</TABLE>");
            response.println("</TD>");
        response.println("</TR></TABLE>");
        // Separates the title bar from the form that execute writes after this method returns.
        response.println("<HR SIZE=1>");
    }


    /**
     * Emits only the closing BODY and HTML tags, so it must be the last output of the page.
     */
    private void htmlFooter(HttpResponse response) {
        response.println("</BODY>");
        response.println("</HTML>");
    }
}
