/*
 * Builds a complete HTML page reporting the progress and results of the page scan held in the
 * shared static WebAdmin.pageScannerThread. The execute method first reads the scanner status. It
 * then either shows a decoded message for the displayFormattedMessage action and returns, or
 * prints the scan header and a statistics bar. After those it shows either the latest title and
 * delta lines or the list of non-processed servers, depending on whether the scan has terminated.
 * While a scan runs and no action is given, the page reloads itself on a fixed interval, so each
 * reload calls execute again and reads fresh values from the shared scanner objects.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.utils.Base64Decoder;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.util.Date;

/**
 * Holds no state besides a constant, so every call takes its data from the request and from
 * WebAdmin.pageScannerThread.
 */
public class PopupPageScannerIframeWeblet implements HttpdWebletInterface
{
  /**
   * Delay written into the meta refresh tag; with 5 the tag reads content="5; URL=" followed by
   * the request, reloading the same request every five seconds.
   */
  public final static int REFRESH_SECONDS = 5;

  //-------------------------------------------------------------------------------
  public PopupPageScannerIframeWeblet ()
  {
  }

  //--- HttpdWebletInterface ----------------------------------------------------------------
  @Override
  public void execute (HttpRequest server_request, HttpResponse server_response, HttpdProperties server_properties)
                  throws Exception
  {
    // The action is trimmed, so a whitespace-only value counts as no action and still allows the
    // auto-refresh below.
    String action = server_request.getParameterString("action").trim();

    //### get status
    int status = -1; // see HtmlPageScannerProcessor.java
    // Without a scanner thread the status stays -1, which never equals 1, so no refresh tag is
    // written and the body later prints the no-data text.
    if (WebAdmin.pageScannerThread != null)
      status = WebAdmin.pageScannerThread.getStatus();

    server_response.println("<HTML>");
      server_response.println("<HEAD>");
        server_response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        server_response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        server_response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        if (action.length() == 0 && status == 1) // auto-refresh only without action and while the scan is running
          server_response.println("<meta http-equiv=\"refresh\" content=\"" +REFRESH_SECONDS+ "; URL="+server_request.getRequest()+"\">");
      server_response.println("</HEAD>");
      // The body tag is built by SssiGetHtmlBody from these attributes and the request; all later
      // output goes inside that body.
      server_response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", server_request));

    //### simple case
    if (action.equalsIgnoreCase("displayFormattedMessage"))
      {
        // The message arrives Base64 encoded for CGI use; it is decoded first and then
        // HTML-escaped, so any markup in it shows as plain text.
        server_response.println("<B><FONT COLOR=\"RED\">" + Lib.toHtmlText(Base64Decoder.decodeForCGI(server_request.getParameterString("message"))) + "</FONT></B>");
        // a message with a reason tells why the scan did not start, any other one is answered by Continue
        String reason = Base64Decoder.decodeForCGI(server_request.getParameterString("reason"));
        // An empty decoded reason selects the Continue form, whose GET target is the current
        // request URL.
        if (reason.length() > 0)
          server_response.println("<BR>&nbsp;<BR>" + Lib.toHtmlText(reason));
        else
          server_response.println("<BR>" + "<FORM ACTION=\"" + server_request.getRequest() + "\" METHOD=\"GET\"><INPUT TYPE=SUBMIT VALUE=\"Continue\"></FORM>");

        server_response.println("</BODY>");
        server_response.println("</HTML>");

        // Return early because this path has already closed its body and html tags, and the
        // scanner sections below must not be appended.
        return;
      }


    if (WebAdmin.pageScannerThread == null)
      {
        server_response.println("[no data]");
      }
    else
      {
        //### show script invocation
        server_response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");
          String commentHtml = "&nbsp;";
          // Only a non-null, non-empty comment is shown, indented and in quotes; otherwise the
          // cell holds a single non-breaking space.
          if (WebAdmin.pageScannerThread.getComment() != null && WebAdmin.pageScannerThread.getComment().length() > 0)
            commentHtml = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&quot;" + Lib.toHtmlText(WebAdmin.pageScannerThread.getComment()) + "&quot;";
          server_response.println("<TR>");
            server_response.println("<TD NOWRAP>&nbsp;<B>Starting Web Page:</B>&nbsp;&nbsp;</TD>");
            server_response.println("<TD NOWRAP><B>"+Lib.toHtmlText(WebAdmin.pageScannerThread.getStartingWebPage())+"</B></TD>");
            server_response.println("<TD NOWRAP>" + commentHtml + "</TD>");
          server_response.println("</TR>");
          String postScanText = "&nbsp;";
          // A start time of -1 marks a scan not yet started and leaves the text blank; any other
          // value is used as epoch milliseconds for the Date and formatted through ZoneTime.
          if (WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getScanStartTime() != -1) // scan has been started
            postScanText = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Scan started at:&nbsp;" + ZoneTime.dateToShortString(new Date(WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getScanStartTime()), false);
          server_response.println("<TR>");
            server_response.println("<TD NOWRAP>&nbsp;<B>Scan Status:</B>&nbsp;&nbsp;</TD>");
            // The status text uses the status read at the top, so it agrees with the refresh
            // decision already written into the head.
            server_response.println("<TD NOWRAP COLSPAN=2><B><FONT COLOR=\"RED\">"+HtmlPageScannerProcessor.processorStatusToString(status)+"</FONT></B> "+postScanText+"</TD>");
          server_response.println("</TR>");
        server_response.println("</TABLE>");
        server_response.println("<SPAN style=\"font-size:50%\"><BR></SPAN>");


        //### show some basic statistics
        HtmlPageScannerProcessor jobProcessor = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor();
        // A one-cell outer table draws the border around the inner statistics table and stretches
        // it to full page width.
        server_response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR><TD NOWRAP>"); // border
        server_response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0>");       // background shadow
          server_response.println("<TR BGCOLOR=\"#FFE080\">");
            // Each counter goes through applyRuntimeColor, so it is bold red while the scan has
            // not terminated and plain once it has.
            server_response.println("<TD NOWRAP HEIGHT=18>&nbsp;Scanned Web Pages:&nbsp;</TD><TD NOWRAP>"+applyRuntimeColor(!jobProcessor.scanTerminated(), Lib.formatInt(jobProcessor.getScannedWebPagesCounter()))+"</TD>");
            server_response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            server_response.println("<TD NOWRAP>Scanned URLs:&nbsp;</TD><TD NOWRAP>"+applyRuntimeColor(!jobProcessor.scanTerminated(), Lib.formatInt(jobProcessor.getExecutedUrlCounter()))+"</TD>");
            server_response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            server_response.println("<TD NOWRAP>Received Bytes:&nbsp;</TD><TD NOWRAP>"+applyRuntimeColor(!jobProcessor.scanTerminated(), Lib.formatLong(jobProcessor.getTotalScannedBytes()))+"</TD>");
            server_response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            server_response.println("<TD NOWRAP>Elapsed Time:&nbsp;</TD><TD NOWRAP>"+applyRuntimeColor(!jobProcessor.scanTerminated(), Lib.formatElapsedSeconds(jobProcessor.getElapsedScanTime()))+"</TD>");
            server_response.println("<TD NOWRAP WIDTH=100%>&nbsp;</TD>");   // to fill up to full page width
          server_response.println("</TR>");
        server_response.println("</TABLE>");
        server_response.println("</TD></TR></TABLE>");
        server_response.println("<HR SIZE=1>");

        //### during scan => show last processed Web Page Title and delta connects
        if (jobProcessor.scanTerminated() == false)
          {
            String lastTitle = jobProcessor.getLastScannedHtmlTitle();
            server_response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
              // If no title is known, the null reference is concatenated as is and the cell shows
              // the text null.
              server_response.println("<TR><TD NOWRAP><B><FONT COLOR=\"RED\">"+(lastTitle != null ? Lib.toHtmlText(lastTitle) : lastTitle)+"</FONT></B></TD></TR>");
            server_response.println("</TABLE>");
            server_response.println("<HR SIZE=1>");
            String[] deltaLog = WebAdmin.pageScannerThread.getDeltaLog(); // delta lines

            // The delta table is written only when there is at least one line, and each line is
            // HTML-escaped.
            if (deltaLog.length > 0)
            {
              server_response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
              //### print delta lines
              for (int zz=0; zz<deltaLog.length; zz++)
                server_response.println("<TR><TD NOWRAP>"+Lib.toHtmlText(deltaLog[zz])+"</TD></TR>");
              server_response.println("</TABLE>");
            }
          }

        //### after scan => show final results: e.g. filtered non-processed servers
        if (jobProcessor.scanTerminated())
          {
            String[] nonProcessedServers = WebAdmin.pageScannerThread.getHtmlPageScannerResources().getHtmlPageScannerWhitelist().getNonProcessedServers();

            // The array is handed to the whitelist's sort method and printed afterwards in
            // whatever order that call leaves it.
            WebAdmin.pageScannerThread.getHtmlPageScannerResources().getHtmlPageScannerWhitelist().sortNonProcessedServersByReferenceCountAndName(nonProcessedServers);

            // The heading shows the array length, so with no non-processed servers it reads 0 and
            // no entries follow.
            server_response.println("<B>"+nonProcessedServers.length+" Non-Processed Web Servers:</B><BR>");
            for (int zz=0; zz<nonProcessedServers.length; zz++)
              {
                server_response.print("- "+Lib.toHtmlText(nonProcessedServers[zz]));
                int count = WebAdmin.pageScannerThread.getHtmlPageScannerResources().getHtmlPageScannerWhitelist().getNonProcessedServerReferenceCount(nonProcessedServers[zz]);
                // Each entry ends with its reference count, so a server counted 3 times prints
                // (3x) after its name.
                server_response.print("&nbsp;&nbsp;&nbsp;&nbsp;(" + count +"x)");
                if (zz < nonProcessedServers.length-1)  // as long as not last element
                  server_response.println("<BR>");
              }
          }
      }

    // Closing tags for the normal path; the message path wrote its own before returning.
    server_response.println("</BODY>");
    server_response.println("</HTML>");
  }

  //-------------------------------------------------------------------------------
  /**
   * apply a runtime color if flag <code>TRUE</code>
   */
  private static String applyRuntimeColor (boolean flag, String text)
  {
    // With flag true and text 42 the result is 42 wrapped in bold red font tags; with flag false
    // 42 comes back unchanged.
    if (flag == false)
      return text;
    else
      return "<B><FONT COLOR=\"RED\">"+text+"</FONT></B>";
  }
}
