/*
 * Writes an HTML popup page showing the manufacturer, version, JVM memory figures, the GUI license
 * key data and the local Exec Agent ticket, followed by a disclaimer and a list of included
 * libraries. execute optionally requests a garbage collection, then calls htmlHeader to emit the
 * head, the popup helper scripts and the title bar. It then prints the body rows straight to the
 * response. License data is read from static state in ProxySnifferLicense and
 * ProxySnifferSettings.key, and ticket data comes from an ExecAgentTicketLoader created fresh for
 * each request. Because everything is streamed in order to resp, htmlHeader must run first and
 * htmlFooter last, and together they open and close the page's HTML and BODY.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentTicket;
import syteto.execagent.ExecAgentTicketLoader;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxySnifferLicense;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.io.IOException;

/**
 * Stateless apart from its static constants, so one instance can serve any number of requests;
 * each call to execute builds the whole page again from current runtime and license state.
 */
public class PopupAboutProxySniffer implements HttpdWebletInterface {
  /**
   * Spacer image path; the page repeatedly inserts it with explicit WIDTH and HEIGHT attributes to
   * create fixed horizontal or vertical gaps inside tables.
   */
  private static String IMG_TRANSP = "/syteto/webadmininterface/htdocs/XXXXXX.gif";
  private static String IMG_GERMAN = "/syteto/webadmininterface/htdocs/HomepageGerman.gif";
  private static String IMG_ENGLISH = "/syteto/webadmininterface/htdocs/HomepageEnglish.gif";
  private static String HOME_ENGLISH = "http://www.vendor.example/index_en.html";
  private static String PRODUCT_ENGLISH = "http://www.product.example";
  /**
   * Used twice in the Contact row, once as the mailto target and once as the visible link text.
   */
  private static String MAILTO = "support@vendor.example";

  // --- [begin] interface: HttpdWebletInterface ---
  //
  public void execute(HttpRequest req, HttpResponse resp, HttpdProperties prop) throws Exception {
    // Only the value "gc", compared case-insensitively, triggers a collection; any other value
    // just renders the page.
    String paramAction = req.getParameterString("action");
    // The collection is requested before the memory figures are read further down, so the page
    // reached through the Run GC link shows heap numbers taken after the request. Runtime.gc is
    // only a hint to the JVM.
    if (paramAction.equalsIgnoreCase("gc")) {
      Runtime.getRuntime().gc();
    }
    htmlHeader(req, resp);
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=4>");
    resp.println("<TR>");
    resp.println("<TD VALIGN=TOP NOWRAP><B>Manufacturer:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</B></TD>");
    resp.println("<TD VALIGN=TOP NOWRAP>");
    resp.println("<B>Example Vendor Ltd., Switzerland</B>.<BR>Copyright 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008 - All Rights Reserved.<BR>");
    resp.println("<A HREF=\"http://www.product.example\" TARGET=\"prxsniffHomepage\"><B>http://www.product.example</B></A><BR>");
    resp.println("</TD>");
    resp.println("</TR>");
    resp.println("<TR>");
    resp.println("<TD VALIGN=TOP NOWRAP><B>Contact:</B></TD>");
    resp.println("<TD VALIGN=TOP NOWRAP><A HREF=\"mailto:"+MAILTO+"\">"+MAILTO+"</A> (Support and Sales)</TD>");
    resp.println("</TR>");
    resp.println("<TR><TD COLSPAN=2><HR SIZE=1></TD></TR>");
    resp.println("<TR>");
    resp.println("<TD VALIGN=TOP NOWRAP><B>Version:</B></TD>");
    resp.println("<TD VALIGN=TOP NOWRAP>");
    resp.print("<B>V4.1-C</B>&nbsp;&nbsp;(March 5, 2008)");
    // Bytes are divided by 1,000,000 (decimal megabytes), not by 1,048,576. For example,
    // 52,428,800 free bytes give 52.4288, printed through Lib.formatFloat with 2 as its digit
    // argument. freeMemory and totalMemory describe the heap currently allocated, not the maximum
    // the JVM may grow to.
    float freeMemoryMb = (float) ((float)Runtime.getRuntime().freeMemory()/1000000F);
    float totalMemoryMb = (float) ((float)Runtime.getRuntime().totalMemory()/1000000F);
    // The link targets whatever req.getRequest() returns with "?action=gc" appended, so following
    // it re-enters this weblet with the gc action.
    String gcLink = "<A HREF=\""+req.getRequest()+"?action=gc\">Run GC</A>";
    resp.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    resp.print("Memory:&nbsp;&nbsp;Free="+Lib.formatFloat(freeMemoryMb, 2)+" MB");
    resp.print(",&nbsp;");
    resp.print("Total="+Lib.formatFloat(totalMemoryMb, 2)+" MB");
    resp.print("&nbsp;&nbsp;&nbsp;"+gcLink);
    resp.println("</TD>");
    resp.println("</TR>");
    resp.println("<TR><TD COLSPAN=2><HR SIZE=1></TD></TR>");
    // Called before any ProxySnifferLicense field is read below (boundToHost, licenseType,
    // restrictions, validUntil, maxProductVersion), so all those reads come after it in each
    // request.
    ProxySnifferLicense.setKeyInfo();
    String keyTextTop = "GUI License Key ";
    // Builds the heading as "GUI License Key (bound to host):" when the key is host-bound,
    // otherwise "GUI License Key :".
    if (ProxySnifferLicense.boundToHost) {
      keyTextTop += "(bound to host)";
    }
    keyTextTop += ":";
    String keyText = "";
    // Evaluation keys show "---" in place of the key text; every other key is printed through its
    // toString.
    if (!ProxySnifferSettings.key.isEvaluationVersion()) {
      keyText = keyTextTop+"&nbsp;&nbsp;&nbsp;"+ProxySnifferSettings.key.toString();
    } else {
      keyText = keyTextTop+"&nbsp;&nbsp;&nbsp;---";
    }
    resp.println("<TR>");
    resp.println("<TD VALIGN=TOP NOWRAP COLSPAN=2><B>"+keyText+"</B></TD>");
    resp.println("</TR><TR>");
    resp.println("<TD VALIGN=TOP COLSPAN=2>");
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    resp.println("<TR><TD VALIGN=TOP NOWRAP>GUI License Type:&nbsp;</TD><TD VALIGN=TOP NOWRAP>"+ProxySnifferLicense.licenseType+"</TD></TR>");
    resp.println("<TR><TD VALIGN=TOP NOWRAP>Restrictions:&nbsp;</TD><TD VALIGN=TOP NOWRAP>"+ProxySnifferLicense.restrictions+"</TD></TR>");
    resp.println("<TR><TD VALIGN=TOP NOWRAP>Valid Until:&nbsp;</TD><TD VALIGN=TOP NOWRAP><FONT COLOR=\"RED\">"+ProxySnifferLicense.validUntil+"</FONT></TD></TR>");
    resp.println("<TR><TD VALIGN=TOP NOWRAP>Valid up to:&nbsp;</TD><TD VALIGN=TOP NOWRAP>"+ProxySnifferLicense.maxProductVersion+"</TD></TR>");
    resp.println("</TABLE>");
    resp.println("</TD>");
    resp.println("</TR>");
    // Checked separately from isEvaluationVersion; the free-edition note appears only for keys
    // that report isOnlyDemo.
    if (ProxySnifferSettings.key.isOnlyDemo()) {
      resp.println("<TR><TD COLSPAN=2><IMG SRC=\""+IMG_TRANSP+"\" WIDTH=1 HEIGHT=4></TD></TR>");
      resp.println("<TR>");
      resp.println("<TD COLSPAN=2>Note: The free edition cannot be combined with Exec Agents or Exec Agent clusters of the fully licensed version.</TD>");
      resp.println("</TR>");
    }
    resp.println("<TR><TD COLSPAN=2><HR SIZE=1></TD></TR>");
    String execAgentHeaderText = "Local Exec Agent License Ticket";
    // A new loader is created on every request, so the ticket is re-read from file each time the
    // page is shown rather than cached.
    ExecAgentTicketLoader ticketLoader = new ExecAgentTicketLoader();
    // ticket of the local Exec Agent (port 7993)
    boolean ticketFound = ticketLoader.loadFromFile(7993);
    resp.println("<TR>");
    resp.println("<TD VALIGN=TOP NOWRAP COLSPAN=2><B>"+execAgentHeaderText+"</B></TD>");
    resp.println("</TR>");
    // The ticket table is shown only when loadFromFile reports success and the loader also holds a
    // non-null ticket. Either failure leads to the fallback row stating the 20-user limit.
    if (ticketFound && ticketLoader.getLoadedTicket()!=null) {
      ExecAgentTicket ticket = ticketLoader.getLoadedTicket();
      resp.println("<TR><TD COLSPAN=2>");
      resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      resp.println("<TR><TD NOWRAP>Ticket ID:&nbsp;</TD><TD NOWRAP>"+ticket.getTicketNumber()+"</TD></TR>");
      // A maximum of -1 is shown as "unlimited"; any other value is printed as the number it is.
      if (ticket.getMaxUsers()==-1) {
        resp.println("<TR><TD NOWRAP>Max. Virtual Users:&nbsp;</TD><TD NOWRAP>unlimited</TD></TR>");
      } else {
        resp.println("<TR><TD NOWRAP>Max. Virtual Users:&nbsp;</TD><TD NOWRAP>"+ticket.getMaxUsers()+"</TD></TR>");
      }
      // Tickets without a restricted end date are shown as never expiring; otherwise the month,
      // day and year getters supply the date.
      if (!ticket.hasRestrictTicketEndDate()) {
        resp.println("<TR><TD NOWRAP>Valid Until:&nbsp;</TD><TD NOWRAP><FONT COLOR=\"RED\">Infinite: No Expiration Date</FONT></TD></TR>");
      } else {
        // The month value is used directly as an index into ZoneTime.MONTH_STRING, so it must lie
        // inside that array's bounds.
        resp.println("<TR><TD NOWRAP>Valid Until:&nbsp;</TD><TD NOWRAP><FONT COLOR=\"RED\">"+
          "Expires "+ZoneTime.MONTH_STRING[ticket.getTicketEndMonth()]+" "+ticket.getTicketEndDay()+", "+ticket.getTicketEndYear()+"</FONT></TD></TR>");
      }
      // Major and minor are joined with a dot after a "V", e.g. 4 and 1 give "V4.1".
      resp.println("<TR><TD VALIGN=TOP NOWRAP>Valid up to:&nbsp;</TD><TD VALIGN=TOP NOWRAP>V"+ticket.getMaxMajorPrxVersion()+"."+ticket.getMaxMinorPrxVersion()+"</TD></TR>");
      resp.println("</TABLE>");
      resp.println("</TD></TR>");
    } else {
      resp.println("<TR>");
      resp.println("<TD VALIGN=TOP NOWRAP COLSPAN=2>[no local valid ticket found]<BR>Local Exec Agent restricted to 20 concurrent users</TD>");
      resp.println("</TR>");
    }
    // Closes the outer table opened at the start of execute; every row above belongs to it.
    resp.println("</TABLE>");
    resp.println("<P>");
    // The purchase box appears only for evaluation keys, the same test that replaced the key text
    // with "---" earlier.
    if (ProxySnifferSettings.key.isEvaluationVersion()) {
      resp.println("<TABLE BORDER=1 CELLPADDING=10 CELLSPACING=0 BGCOLOR=\"#D3DDF1\"><TR><TD>");
      resp.println("<FONT COLOR=\"RED\"><B>Purchase Professional Edition of Proxy Sniffer.</B></FONT><BR>");
      resp.println("<IMG SRC=\""+IMG_TRANSP+"\" WIDTH=1 HEIGHT=6><BR>");
      resp.println("<B>Visit our online shop to purchase single Professional Edition licenses or ");
      resp.println("mail to<BR>support@vendor.example to get an offer.</B><BR>");
      resp.println("We are sure to give you one of the best price/performance ratio ever seen for a professional web load and stress testing tool.");
      resp.println("Visit our website <A HREF=\"http://www.product.example\" TARGET=\"prxWebsite\">www.product.example</A> and ");
      resp.println("take a look at <A HREF=\"http://www.product.example/buy.html\" TARGET=\"prxBuy\">How to Buy</A>");
      resp.println("</TD></TR></TABLE>");
      resp.println("<P>");
    }
    resp.println("BY USING THIS PRODUCT YOU AGREE IMPLICIT, THAT THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.");
    // Inserts a 24-pixel vertical gap between the disclaimer and the acknowledgements table.
    resp.println("<BR><IMG SRC=\""+IMG_TRANSP+"\" WIDTH=1 HEIGHT=24><BR>");
    // Acknowledgements / Included Products
    resp.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
    resp.println("<TR><TD NOWRAP BGCOLOR=\"#DDDDDD\">&nbsp;<B>Acknowledgements / Included Products&nbsp;</B></TD></TR>");
    resp.println("<TR><TD NOWRAP BGCOLOR=\"#DDDDDD\">");
    // Each entry links either to an external site in a new window or to PopupExternalLicense, a
    // script function emitted by htmlHeader. That function passes its name argument as the license
    // parameter of the license weblet, so these names must match what that weblet accepts.
    resp.println(
        "&nbsp;- All PDF reports are generated by using the free iText PDF library: <A HREF=\"http://www.lowagie.com/iText\" TARGET=\"_BLANK\">http://www.lowagie.com/iText</A>&nbsp;<BR>");
    resp.println(
        "&nbsp;- This product includes the <A HREF=\"http://www.jcraft.com/jzlib/index.html\" TARGET=\"JZlib\">JZlib</A> library from JCraft: <A HREF=\"javascript:PopupExternalLicense('JZlib')\">JZlib License</A><BR>");
    resp.println(
        "&nbsp;- This product uses the SmallXMLParser by Frank Font: <A HREF=\"http://www.velvino.com\" TARGET=\"_BLANK\">http://www.velvino.com</A>&nbsp;<BR>");
    resp.println(
        "&nbsp;- This product includes software developed by Andy Clark: <A HREF=\"http://www.apache.org/~andyc/neko/doc/html/index.html\" TARGET=\"_BLANK\">CyberNeko HTML Parser</A>&nbsp;<BR>");
    resp.println("&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupExternalLicense('NekoHTML')\">NekoHTML License</A><BR>");
    resp.println(
        "&nbsp;- This product uses <A HREF=\"http://xstream.codehaus.org\" TARGET=\"_BLANK\">XStream</A> to serialize objects to XML and back again: <A HREF=\"javascript:PopupExternalLicense('XStream')\">XStream License</A><BR>");
    resp.println(
        "&nbsp;- This product includes software developed by the Apache Software Foundation: <A HREF=\"http://www.apache.org\" TARGET=\"_BLANK\">http://www.apache.org</A>&nbsp;<BR>");
    resp.println("&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupExternalLicense('Apache/Xerces')\">Apache/Xerces License</A><BR>");
    resp.println(
        "&nbsp;- This product includes software developed by the Community Grid Labs. For further information&nbsp;<BR>&nbsp;&nbsp;&nbsp;&nbsp;contact the Community Grid Labs at <A HREF=\"http://communitygrids.iu.edu\" TARGET=\"_BLANK\">http://communitygrids.iu.edu</A>.&nbsp;<BR>&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupExternalLicense('NaradaBrokering')\">NaradaBrokering License</A>&nbsp;<BR>");
    resp.println(
        "&nbsp;- This product includes software developed by the Cryptix project: <A HREF=\"http://www.cryptix.org\" TARGET=\"_BLANK\">http://www.cryptix.org</A>&nbsp;<BR>&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupExternalLicense('Cryptix')\">Cryptix General License</A>&nbsp;<BR>");
    resp.println(
        "&nbsp;- This product includes software developed by Eric Glass: <A HREF=\"http://davenport.sourceforge.net/ntlm.html\" TARGET=\"_BLANK\">http://davenport.sourceforge.net/ntlm.html</A>&nbsp;<BR>&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupExternalLicense('NTLMv2')\">License</A>&nbsp;<BR>");
    resp.println(
        "&nbsp;- This product accesses at runtime a separate and unmodified version of the <A HREF=\"http://jcifs.samba.org/\" TARGET=\"_BLANK\">Java CIFS Client Library</A><BR>&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"javascript:PopupExternalLicense('LGPL')\">JCIFS LGPL License</A>&nbsp;<BR>");
    // Links to a test page served from the same server, opened in a new window.
    resp.println("&nbsp;- This product uses a <A HREF=\"/syteto/femtowebserver/test/Welcome.html\" TARGET=\"_BLANK\">Femto Web Server</A>&nbsp;");
    resp.println("</TD></TR>");
    resp.println("</TABLE>");
    // Must be the last output, because it closes the BODY and HTML elements opened in htmlHeader.
    htmlFooter(resp);
  }
  //
  // --- [end] interface: HttpdWebletInterface ---

  // --- [begin] internal functions
  private void htmlHeader(HttpRequest req, HttpResponse resp) throws IOException {
    // Header
    resp.println("<HTML>");
    // Writes the document head, the body tag, the popup script functions and the title bar with
    // its close button, in that order, before any content rows.
    resp.println("<HEAD>");
    // Declares ISO-8859-1 as the page charset, and an EXPIRES value of 0 asks the browser not to
    // reuse a cached copy, so memory and license figures are fetched fresh on each visit.
    resp.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    resp.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    resp.println("<TITLE>PRX: Manufacturer, Version and License</TITLE>");
    resp.println("<STYLE TYPE=\"text/css\">");
    resp.println("<!--");
    resp.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    resp.println("//-->");
    resp.println("</STYLE>");
    resp.println("</HEAD>");
    // The opening BODY tag comes from SssiGetHtmlBody.htmlBody, given the link-colour attributes
    // and the request. Its output is where htmlFooter's closing tag matches up.
    resp.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req));
    resp.println("<script type=\"text/javascript\">");
    resp.println("<!--");
    // Brings the popup to the front when it is opened or reloaded while already existing behind
    // other windows.
    resp.println("window.focus();");
    resp.println("function PopupNotImplemented() {");
    resp.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    resp.println("}");
    // Returns focus to the opener before closing the window. It relies on the page having been
    // opened as a popup, so that opener refers to the parent window.
    resp.println("function PopupWindowClose() {");
    resp.println("opener.focus();");
    resp.println("window.close();");
    resp.println("return false;");
    resp.println("}");
    // Expects both title and file arguments already Base64-encoded by the caller; they are
    // concatenated into the query string unchanged.
    resp.println("function PopupExternalHtml(windowName, windowTitleB64, htmlFileB64) {");
    resp.println("F = window.open(\"/syteto/webadmininterface/PopupExternalHtml?windowTitleB64=\" + windowTitleB64 + \"&htmlFileB64=\" + htmlFileB64, windowName, \"width=900,height=620,resizable=yes,scrollbars=yes\");");
    resp.println("}");
    // Every license link reuses the single window named "ExternalLicense", so opening a second
    // license replaces the first instead of creating a new window.
    resp.println("function PopupExternalLicense(license) {");
    resp.println("F = window.open(\"/syteto/webadmininterface/PopupExternalLicenseWeblet?license=\" + license, \"ExternalLicense\", \"width=600,height=400,resizable=yes,scrollbars=yes\");");
    resp.println("}");
    resp.println("// -->");
    resp.println("</script>");
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    resp.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0></TD>");
    resp.println("<TD NOWRAP><IMG SRC=\""+IMG_TRANSP+"\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    resp.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Manufacturer, Version and License</B></FONT></TD>");
    // The 100% width pushes the close-button cell to the right edge of the title bar.
    resp.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    resp.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    resp.println("<TR>");
    resp.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    resp.println("<TD><IMG SRC=\""+IMG_TRANSP+"\" WIDTH=8 HEIGHT=1></TD>");
    resp.println("</TR>");
    resp.println("<TR><TD COLSPAN=2><IMG SRC=\""+IMG_TRANSP+"\" WIDTH=1 HEIGHT=2></TD></TR>");
    resp.println("<TR>");
    resp.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
    resp.println("<TD><IMG SRC=\""+IMG_TRANSP+"\" WIDTH=8 HEIGHT=1></TD>");
    resp.println("</TR>");
    resp.println("</TABLE>");
    resp.println("</TD>");
    resp.println("</TR></TABLE>");
    resp.println("<HR SIZE=1>");
  }


  /**
   * Closes the BODY and HTML elements opened by htmlHeader; it is called only at the end of
   * execute.
   */
  private void htmlFooter(HttpResponse resp) {
    resp.println("</BODY>");
    resp.println("</HTML>");
  }
}
