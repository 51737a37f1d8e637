/*
 * Serves a popup page for inserting a page break into the proxy's recorded data. execute first
 * writes the page head and header bar through htmlHeader. When the request carries
 * action=insertPageBreak, it sends the comment, delay and randomization to the admin endpoint
 * through ProxyAdminNetCmd and saves delay and randomization in WebAdminHashtable. It then makes
 * the opener window reload. It always renders the input form with the saved values preselected,
 * adds a confirmation row after an insert using the same ProxyAdminNetCmd, and ends with
 * htmlFooter.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxySnifferSettings;

import java.io.IOException;

/**
 * Has no fields, so each request rebuilds its state from ProxySnifferSettings, WebAdmin and
 * WebAdminHashtable.
 */
public class PopupPageBreakWeblet implements HttpdWebletInterface
{
  //-------------------------------------------------------------------------------
  public PopupPageBreakWeblet ()
  {
  }

  //--- HttpdWebletInterface ----------------------------------------------------------------
  @Override
  public void execute (HttpRequest server_request, HttpResponse server_response, HttpdProperties server_properties)
                  throws Exception
  {
    // The key's SSL flag decides below which delay choices the form offers.
    Key key = ProxySnifferSettings.key;
    // On the first display of the popup the form has not been submitted yet, so only a submitted
    // form carries the hidden action value that triggers an insert.
    String action = server_request.getParameterString("action");

    // The same command object serves the insert and the page number and item index shown in the
    // confirmation row, which are read after the insert.
    ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);

    //### output HTML header
    htmlHeader(server_request, server_response);

    // The comparison ignores case, so any casing of insertPageBreak performs the insert.
    if (action.equalsIgnoreCase("insertPageBreak"))
    {
      String comment = server_request.getParameterString("comment").trim();
      // The select submits whole seconds, converted here to milliseconds: a choice of 5 sends
      // 5000.
      long delayMillis = 1000*server_request.getParameterAsInt("delay");
      int randomizationPercent = server_request.getParameterAsInt("randomization");

      proxyAdminNetCmd.insertPageBreak(comment, delayMillis, null, randomizationPercent);

      // Saving these lets the form rendered below, and later popups, preselect the values just
      // used; the keys must match the reads further down.
      WebAdminHashtable.putLong("PageBreakDelayMillis", delayMillis);
      WebAdminHashtable.putInt("PageBreakRandomisation", randomizationPercent);

      //### reload the opener window
      server_response.println("<script type=\"text/javascript\">");
      server_response.println("<!--");
      // Reloads the window that opened the popup so that it picks up the newly inserted item.
      server_response.println("opener.location.reload();");
      server_response.println("// -->");
      server_response.println("</script>");
    }

    //### output HTML Body
    server_response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");
    server_response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
      // The form submits back to this same weblet with GET, and the hidden action field marks the
      // request as an insert.
      server_response.println("<FORM NAME=\"PageBreakInput\" ACTION=\"" +server_request.getRequestFile()+"\" METHOD=\"GET\">");
      server_response.println("<INPUT TYPE=HIDDEN NAME=\"action\" value=\"insertPageBreak\">");
      server_response.println("<TR>");
        server_response.println("<TD NOWRAP><B>Page Break:</B></TD>");
        server_response.println("<TD>&nbsp;&nbsp;</TD>");
        server_response.println("<TD>");
          server_response.println("<INPUT TYPE=TEXT NAME=\"comment\" SIZE=30 MAXLENGTH=80>");
        server_response.println("</TD>");

        server_response.println("<TD>&nbsp;</TD>");

        /* Client-Delay */
        //### display 'Delay' pull down menu ###
        long delayMillis = WebAdminHashtable.getLong("PageBreakDelayMillis", 0);

        // With nothing saved the delay is 0; an option is marked SELECTED when its seconds equal
        // delayMillis/1000, so a saved 7000 selects 7.
        server_response.print("<TD NOWRAP>");
        server_response.print("<SELECT NAME=\"delay\" SIZE=\"1\">");
        // Without SSL only 3 to 30 seconds in one-second steps are offered; a saved 0 matches none
        // of them, so the browser shows the first option, 3.
        if (key.isSslEnabled() == false)
        {
          for (int time2=3; time2<=30; time2++)   // 1st: each sec. 3-30 sec.
          {
            server_response.print("<OPTION ");
              if (time2 == delayMillis/1000L)
                server_response.print("SELECTED ");
            server_response.print("VALUE=\"" + time2 + "\">"+time2+"</OPTION>");
          }
        }
        else
        {
          // With SSL four loops build one list; each upper bound is exclusive except the last, so
          // no value appears twice. This first loop gives 0 to 19.
          for (int time2=0; time2<20; time2++)  // 1st: each sec. 0-20 sec.
          {
            server_response.print("<OPTION ");
              if (time2 == delayMillis/1000L)
                server_response.print("SELECTED ");
            server_response.print("VALUE=\"" + time2 + "\">"+time2+"</OPTION>");
          }
          // Adds 20, 25 and so on up to 55.
          for (int time2=20; time2<60; time2+=5) // 2nd: each 5 sec. 20 - 60 sec.
          {
            server_response.print("<OPTION ");
              if (time2 == delayMillis/1000L)
                server_response.print("SELECTED ");
            server_response.print("VALUE=\"" + time2 + "\">"+time2+"</OPTION>");
          }
          // Adds 60, 90 and so on up to 270.
          for (int time2=60; time2<300; time2+=30) // 3rd: each 30 sec. 1 - 5 min.
          {
            server_response.print("<OPTION ");
              if (time2 == delayMillis/1000L)
                server_response.print("SELECTED ");
            server_response.print("VALUE=\"" + time2 + "\">"+time2+"</OPTION>");
          }
          // Adds 300, 360 and so on up to 900, inclusive.
          for (int time2=300; time2<=900; time2+=60) // 4th: each 60 sec. 5 - 15 min.
          {
            server_response.print("<OPTION ");
              if (time2 == delayMillis/1000L)
                server_response.print("SELECTED ");
            server_response.print("VALUE=\"" + time2 + "\">"+time2+"</OPTION>");
          }
        }
        server_response.print("</SELECT>");
        server_response.println("</TD>");
        server_response.println("<TD>&nbsp;sec.&nbsp;</TD>");


        /* Randomization Percent */
        //### display 'Randomization' pull down menu ###
        int randomizationPercent = WebAdminHashtable.getInt("PageBreakRandomisation", 35);
        // With no saved value the default is 35, which lies on the 5-percent grid, so it is
        // preselected. The grid runs from 0 to 100 inclusive, 21 options, each shown as plus or
        // minus that percent.
        server_response.print("<TD>");
        server_response.print("<SELECT NAME=\"randomization\" SIZE=\"1\">");
          for (int percent=0; percent<=100; percent+=5)  // 1st: each 5 percent 0-100 percent
          {
            server_response.print("<OPTION ");
            if (percent == randomizationPercent) server_response.print("SELECTED ");
            server_response.print("VALUE=\"" +percent+ "\">&plusmn;" +percent+ "%</OPTION>");
          }
        server_response.print("</SELECT>");
        server_response.println("</TD>");

        server_response.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");

        server_response.println("<TD><INPUT TYPE=SUBMIT VALUE=\"Insert\"></TD>");
      server_response.println("</TR>");
      // The confirmation row only appears right after an insert, on the same response.
      if (action.equalsIgnoreCase("insertPageBreak"))
      {
        server_response.println("<TR><TD COLSPAN=5><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6></TD></TR>");
        // The item index is the record vector size minus one, the last entry; the comment is
        // passed through SssiGetDataRecordDetails.htmlToHtml before it is embedded in the page.
        server_response.println("<TR><TD COLSPAN=2>&nbsp;</TD><TD COLSPAN=3><I>Page #"+proxyAdminNetCmd.getRecordPageBreakNumber()+": \"" +SssiGetDataRecordDetails.htmlToHtml(server_request.getParameterString("comment").trim(), false)+ "\" as Item "+ (proxyAdminNetCmd.getRecordVectorSize()-1) +" inserted.</I></TD></TR>");
      }
    server_response.println("</FORM>");
    server_response.println("</TABLE>");
    server_response.println("</TD></TR></TABLE>");

    //### output HTML footer
    server_response.println("<P>&nbsp;");
    // Closes the BODY and HTML elements opened in htmlHeader.
    htmlFooter(server_response);
  }

  //-------------------------------------------------------------------------------
  private void htmlHeader (HttpRequest server_request, HttpResponse server_response) throws IOException
  {
    // Must run before any body output: it opens HTML, writes the HEAD and emits the BODY tag built
    // by SssiGetHtmlBody.
    server_response.println("<HTML>");
    server_response.println("<HEAD>");
    server_response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    // An expiry of 0 asks the browser not to reuse a cached copy, so the page is fetched fresh
    // each time it opens.
    server_response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    server_response.println("<TITLE>PRX: Insert Page Break</TITLE>");
    server_response.println("<STYLE TYPE=\"text/css\">");
    server_response.println("<!--");
    server_response.println("body,p,a,ul,li,table,tr,td,form,input,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    server_response.println("//-->");
    server_response.println("</STYLE>");
    server_response.println("</HEAD>");
    server_response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", server_request));
    server_response.println("<script type=\"text/javascript\">");
    server_response.println("<!--");

    // --- [START] js functions ---
    server_response.println("window.focus();");
    // These script functions back the logo, help and close links in the header bar below.
    server_response.println("function PopupWindowAboutProxySniffer() {");
    server_response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    server_response.println("}");

    server_response.println("function PopupHelp() {");
    server_response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpInsertPageBreak.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    server_response.println("}");

    server_response.println("function PopupNotImplemented() {");
    server_response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    server_response.println("}");

    // Returns focus to the opener before closing; returning false keeps the link from navigating.
    server_response.println("function PopupWindowClose() {");
    server_response.println("opener.focus();");
    server_response.println("window.close();");
    server_response.println("return false;");
    server_response.println("}");
    // --- [STOP] js functions ---

    server_response.println("// -->");
    server_response.println("</script>");

      // --- [START] header ---
      server_response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        // Clicking the logo opens the about popup defined in the script above.
        server_response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
        server_response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
        server_response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Insert Page Break</B></FONT></TD>");
        // distance to right border:
        server_response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        // button bar:
        server_response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
          server_response.println("<TR>");
            server_response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
            server_response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            server_response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
            server_response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          server_response.println("</TR>");
          server_response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
          server_response.println("<TR>");
            server_response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Help</FONT></TD>");
            server_response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            server_response.println("<TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Close</FONT></TD>");
            server_response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          server_response.println("</TR>");
        server_response.println("</TABLE>");
        server_response.println("</TD>");
      server_response.println("</TR></TABLE>");
      server_response.println("<HR SIZE=1>");
      server_response.println("<P>");
      // --- [END] header ---
  }

  //-------------------------------------------------------------------------------
  private void htmlFooter (HttpResponse server_response)
  {
    // Pairs with htmlHeader, which opened these elements.
    server_response.println("</BODY>");
    server_response.println("</HTML>");
  }
}
