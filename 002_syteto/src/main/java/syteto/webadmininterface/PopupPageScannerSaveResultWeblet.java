/*
 * Shows a popup page for saving the result of the most recent page scan, which is held in
 * WebAdmin.pageScannerThread. A request with an empty action renders a form with a proposed
 * filename and annotation, plus two directory iframes for picking a target folder or an existing
 * result file. Submitting the form comes back with action=store. The name is then cut at its first
 * dot, checked and given the .prxscn extension, and the browser is redirected to the directory
 * navigator with a download URL packed into a store context. An invalid name produces an error
 * form that returns to the first step and keeps the typed annotation.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScanner;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/**
 * Holds no fields; each call is driven by request parameters and the shared
 * WebAdmin.pageScannerThread alone.
 */
public class PopupPageScannerSaveResultWeblet implements HttpdWebletInterface
{
  public PopupPageScannerSaveResultWeblet()
  {
  }

  /**
   * Writes the header before any branch, so every path (error message, form, error page or
   * redirect) carries the same HTML head and title bar. Only the empty and "store" actions produce
   * further output.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception
  {
    String action = request.getParameterString("action");

    htmlHeader(request,response);


    // Without a scanner thread there is nothing to save, so the page ends after the message.
    if (WebAdmin.pageScannerThread == null)
    {
      response.println("<B><FONT COLOR=\"RED\">[no scan result data]</FONT></B>");
      htmlFooter(response);
      return;
    }

    // Saving is refused while the processor still reports the scan as running, so that only a
    // finished result reaches the form.
    if (WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().scanTerminated() == false)
    {
      response.println("<B><FONT COLOR=\"RED\">[page scan still running]</FONT></B>");
      response.println("<BR>&nbsp;<BR>");
      response.println("<B>Please wait until end of scan - or abort scan manually.</B>");
      htmlFooter(response);
      return;
    }

    // An empty action means the first visit, a return from the error form or a file picked in the
    // files iframe; all of them redisplay the form.
    if (action.length() == 0)
    {
      // The name is derived from the first whitelist URL and the scan start time; indexing [0]
      // needs a whitelist with at least one entry.
      String proposedScanFileName = HtmlPageScanner.proposeScanFileName(
                                       WebAdmin.pageScannerThread.getHtmlPageScannerResources().getHtmlPageScannerWhitelist().getList()[0].toURL(),
                                       WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getScanStartTime()
                                       );

      if (proposedScanFileName.endsWith(".prxscn"))
      {
        // The form asks for a name without extension, so a trailing ".prxscn" (7 chars) is cut
        // off: "abc.prxscn" has length 10, substring(0,3) gives "abc".
        proposedScanFileName = proposedScanFileName.substring(0,proposedScanFileName.length() - ".prxscn".length());
      }

      // Defaults to the comment stored with the scanner thread; the two checks below can replace
      // either value.
      String annotation = WebAdmin.pageScannerThread.getComment();

      // overwrite the proposed name if an existing file has been selected

      if (request.getParameter("selectDefaultInputFileB64") != null)
      {
        // The parameter holds a Base64-encoded path. Only the file name part is used, and of that
        // only the text before the first dot: ".../Scan_01.prxscn" becomes "Scan_01".
        File f = new File(Base64Decoder.decodeForCGI(request.getParameter("selectDefaultInputFileB64")));

        StringTokenizer stOnlyFileName = new StringTokenizer(f.getName(),".");
        if (stOnlyFileName.hasMoreTokens())
        {
          proposedScanFileName = stOnlyFileName.nextToken();
        }
      }

      // restore the annotation that was typed in before an invalid filename was rejected

      if (request.getParameterAsInt("reapplyInput") == 1)
      {
        // Set by the hidden field of the error form, so the annotation typed before a rejected
        // filename is not lost; the filename itself is proposed afresh.
        annotation = request.getParameterString("comment");
      }

      response.println("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=3>");
      response.println("<TR>");

      // Clicking a folder in the tree iframe reloads the files iframe through its frame name,
      // which must match the NAME given to the second iframe below.
      String urlSelectB64 = Base64Encoder.encodeForCGI("parent.PopupStoreDataSmallFilesIframe.location.reload();");

      int width = 290;
      int height = 450;
      String smallTreeIframeWeblet = "/syteto/webadmininterface/DirectoryNavigatorSmallTreeIframeWeblet?javascriptSelectActionB64="+urlSelectB64;

      response.println("<TD VALIGN=TOP>");
      response.println("<IFRAME SRC=\"" + smallTreeIframeWeblet + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"PopupStoreDataIframe\"></IFRAME>");
      response.println("</TD>");

      response.println("<TD VALIGN=TOP>");

      response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
      response.println("<TR><TD COLSPAN=2 HEIGHT=20 BGCOLOR=\"#CCCCCC\">");
      response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>&nbsp;<B>Save Page Scanner Result</B></TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=22 BORDER=0></TD></TR></TABLE>");
      response.println("</TD></TR>");

      response.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8 BORDER=0></TD></TR>");

      // Submits back to this same weblet by GET, and the hidden action field selects the store
      // branch.
      response.println("<FORM style=\"display: inline\" NAME=\"saveScanForm\" ACTION=\"" + request.getRequestFile() + "\" METHOD=\"GET\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"store\">");
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;<B>Filename:</B>&nbsp;<FONT COLOR=RED>*</FONT>&nbsp;&nbsp;</TD>");
      // The proposed name is HTML-escaped because it can come from a request parameter.
      response.println("<TD><INPUT TYPE=TEXT NAME=\"filename\" VALUE=\"" + Lib.toHtmlText(proposedScanFileName,false) + "\" SIZE=60 MAXLENGTH=" + (89) + "></TD>");
      response.println("</TR>");
      response.println("<TR>");
      response.println("<TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD>");
      response.println("</TR>");
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;<B>Annotation:</B>&nbsp;<FONT COLOR=RED>&sup1;</FONT>&nbsp;&nbsp;</TD>");
      response.println("<TD><INPUT TYPE=TEXT NAME=\"comment\" VALUE=\"" + Lib.toHtmlText(annotation,false) + "\" SIZE=60 MAXLENGTH=" + (78) + "></TD>");
      response.println("</TR>");
      response.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2 BORDER=0></TD></TR>");
      response.println("<TR><TD COLSPAN=2>&nbsp;</TD></TR>");
      response.println("<TR><TD COLSPAN=2>&nbsp;<INPUT TYPE=SUBMIT NAME=\"saveScanFormSubmit\" VALUE=\"Save\"></TD></TR>");
      response.println("</FORM>");
      response.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");

      // With a proposed name present, focus goes to the Save button so Enter saves at once; with
      // an empty name, focus goes to the filename field.
      if (proposedScanFileName.length() > 0)
      {
        response.println("<script type=\"text/javascript\">document.saveScanForm.saveScanFormSubmit.focus();</script>");
      }
      else
      {
        response.println("<script type=\"text/javascript\">document.saveScanForm.filename.focus();</script>");
      }

      response.println("<TR><TD NOWRAP COLSPAN=2><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
      response.println("<TR>");
      response.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;* " + "required" + ":&nbsp;&nbsp;</SMALL></FONT></TD>");
      response.println("<TD NOWRAP><SMALL>" + "Enter a \"simple\" filename, with no path and no file extension." + "</SMALL></TD>");
      response.println("</TR>");
      response.println("<TR>");
      response.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;</SMALL></FONT></TD>");
      response.println("<TD NOWRAP><SMALL>" + "The file extension is always " + ".prxscn" + " . Example: \"PageScan_01\"" + "</SMALL></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD>");
      response.println("</TR>");

      response.println("<TR>");
      response.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&nbsp;&sup1; " + "recommended" + ":&nbsp;&nbsp;</SMALL></FONT></TD>");
      response.println("<TD NOWRAP><SMALL>" + "will be displayed as hint in Project Navigator " + "</SMALL></TD>");
      response.println("</TR>");
      response.println("</TABLE></TD></TR>");

      response.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");

      response.println("<TR><TD NOWRAP COLSPAN=2><HR SIZE=1></TD></TR>");

      response.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");

      response.println("<TR BGCOLOR=\"#CCCCCC\"><TD VALIGN=TOP>&nbsp;&nbsp;Saved&nbsp;<BR>&nbsp;&nbsp;Page&nbsp;<BR>&nbsp;&nbsp;Scanner&nbsp;<BR>&nbsp;&nbsp;" + "Results" + ":&nbsp;</TD><TD NOWRAP>");



      // A click on a file in the files iframe replaces the whole popup's location with this
      // weblet's request plus selectDefaultInputFileB64. The %FileNameB64% token is left as is
      // here and reaches this weblet as that parameter, where it overrides the proposed name.
      urlSelectB64 = Base64Encoder.encodeForCGI("javascript:parent.location.replace('" + request.getRequest() + "?selectDefaultInputFileB64=%FileNameB64%')");
      // Restricts the files iframe to saved scan results, matching the extension appended on
      // store.
      String fileFilterB64 = Base64Encoder.encodeForCGI(".prxscn");

      smallTreeIframeWeblet = "/syteto/webadmininterface/DirectoryNavigatorSmallFilesIframeWeblet?fileExtensionFilterB64=" + fileFilterB64 + "&selectUrlHrefActionB64=" + urlSelectB64;

      width = 330;
      height = 237;
      response.println("<IFRAME SRC=\"" + smallTreeIframeWeblet + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"1\" NAME=\"PopupStoreDataSmallFilesIframe\"></IFRAME>");
      response.println("</TD></TR>");

      response.println("<TR  BGCOLOR=\"#CCCCCC\"><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></TD></TR>");

      response.println("</TABLE>");

      response.println("</TD>");
      response.println("</TR>");
      response.println("</TABLE>");

      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=15><BR>");

      response.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR>");

      String chosenIcon = "/syteto/webadmininterface/htdocs/pageScannerIcon.gif";

      response.println("<TD HEIGHT=22 NOWRAP VALIGN=BOTTOM>" + "Hint: saved page scanner results can be restored by clicking on the \"Load Page Scan\" icons" + "&nbsp;</TD>");
      response.println("<TD HEIGHT=22><IMG SRC=\"" + chosenIcon + "\" WIDTH=20 HEIGHT=20></TD>");
      response.println("<TD HEIGHT=22 NOWRAP VALIGN=BOTTOM>" + "&nbsp;inside Project Navigator." + "</TD>");

      response.println("</TR></TABLE>");

      htmlFooter(response);
      return;
    }

    // Only a case-insensitive "store" is handled here; any other non-empty action adds nothing
    // after the header.
    if (action.equalsIgnoreCase("store"))
    {
      String filename = request.getParameterString("filename").trim();
      String comment = request.getParameterString("comment").trim();

      String filenameFull = null;

      {
        if (filename.trim().length() == 0)
        {
          filenameFull = null;
        }
        else
        {
          // StringTokenizer skips empty tokens, so a leading dot is ignored: "Scan_01.prxscn"
          // gives "Scan_01", ".abc" gives "abc", and "..." has no token and ends as null.
          StringTokenizer st = new StringTokenizer(filename,".");
          filenameFull = st.hasMoreTokens() ? st.nextToken().trim() : "";
          if (filenameFull.length() == 0)
          {
            filenameFull = null;
          }
        }
      }

      // Reuses the load-test weblet's class-name check, so a saved name must pass the same rule as
      // a generated class name.
      if ((filenameFull != null) && !PopupCreateLoadtestWeblet.classnameValid(filenameFull))
      {
        filenameFull = null;
      }

      // A null name covers blank input, input made only of dots and names rejected by the check.
      if (filenameFull == null)
      {
        {
          response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD>");

          response.println("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");

          response.println("<FORM ACTION=\"" + request.getRequestFile() + "\" METHOD=\"GET\">");
          // The hidden fields make Continue return with no action, so the form is shown again with
          // this annotation restored.
          response.println("<INPUT TYPE=HIDDEN NAME=\"reapplyInput\" VALUE=\"1\">");
          response.println("<INPUT TYPE=HIDDEN NAME=\"comment\" VALUE=\"" + Lib.toHtmlText(comment,false) + "\">");

          response.println("<TR><TD NOWRAP><B><FONT COLOR=RED>" + "Error:" + "&nbsp;&nbsp;</FONT>invalid filename</B></TD></TR>");
          response.println("<TR><TD NOWRAP>" + "Valid characters for a filename are only '0'..'9', 'A'..'Z', 'a'..'z' and '_'. The first character must be a letter." + "</TD></TR>");
          response.println("<TR><TD>&nbsp;</TD></TR>");
          response.println("<TR><TD><INPUT TYPE=SUBMIT VALUE=\"Continue\"></TD></TR>");
          response.println("</FORM>");
          response.println("</TABLE>");

          response.println("</TD></TR></TABLE>");
        }
        htmlFooter(response);
        return;
      }

      {
        // The extension is always appended here, whatever the user typed after the first dot.
        filename = filenameFull + ".prxscn";
      }

      // The download weblet is addressed relative to the current request path and takes the final
      // filename and the comment as URL-encoded query parameters.
      String filedownloadWebletUrl = request.getRequestPath() + "/DownloadPageScannerResultWeblet";
      filedownloadWebletUrl = filedownloadWebletUrl + "?filename=" + URLEncoder.encode(filename);

      {
        // The comment is appended even when empty, so the download URL always has both parameters.
        filedownloadWebletUrl += "&comment=" + URLEncoder.encode(comment);
      }

      // The store context carries the target filename and the URL that supplies the file content
      // to the directory navigator, which receives it as action=storeNewFile.
      DirectoryNavigatorStoreContext context = new DirectoryNavigatorStoreContext(filename,filedownloadWebletUrl);
      String webletQueryString = "?action=" + "storeNewFile" + "&context=" + context.getObjectString();

      String urlName = "/syteto/webadmininterface/PopupDirectoryNavigatorWeblet";

      String fullUrl = urlName + webletQueryString;

      // The 302 with a Location header makes the browser go on to the directory navigator; the
      // header HTML already written, and the footer after it, form the response body.
      response.setAdditionalHeaderField("Location",fullUrl);
      response.setStatus(302,"Found");

      htmlFooter(response);
      return;
    }
  }

  /**
   * Writes the HTML head, opens the body and adds the popup helper scripts and the logo and button
   * bar used by every page of this weblet.
   */
  private void htmlHeader(HttpRequest request,HttpResponse response) throws IOException
  {
    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");

    response.println("<TITLE>PRX: Save Page Scanner Result</TITLE>");

    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");

    // The body tag comes from SssiGetHtmlBody with the link colours passed in, so the close tag in
    // htmlFooter must match it.
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",request));

    String helpPageUrl;

    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");
    // The help popup points to this page's own help file under htdocs.
    helpPageUrl = "/syteto/webadmininterface/htdocs/" + "helpPageScannerSaveSession" + ".html";
    response.println("function PopupHelp() {");
    response.println("F = window.open(\"" + helpPageUrl + "\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/" + "PopupNotImplemented.html" + "\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");
    // Returns focus to the opening window when it is still open, then closes the popup; returning
    // false stops the link's default action.
    response.println("function PopupWindowClose() {");
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");
    response.println("// -->");
    response.println("</script>");

    int logoSizeX = 135;
    int logoSizeY = 35;
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=" + logoSizeX + " HEIGHT=" + logoSizeY + " BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
    response.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>" + "Project Navigator / " + "Save Page Scanner Result" + "</B></FONT></TD>");
    response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

    response.println("<TR>");
    int buttonSizeX;
    int buttonSizeY;
    // The button sizes are assigned inside the string expressions and serve only as image
    // dimensions in the markup.
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=" + (buttonSizeX=31) + " HEIGHT=" + (buttonSizeY=19) + " BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:location.reload()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=" + (buttonSizeX=20) + " HEIGHT=" + (buttonSizeY=15) + " BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + 8 + " HEIGHT=" + 1 + "></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=" + (buttonSizeX=18) + " HEIGHT=" + (buttonSizeY=18) + " BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + 8 + " HEIGHT=" + 1 + "></TD>");
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + 1 + " HEIGHT=" + 2 + "></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + 8 + " HEIGHT=" + 1 + "></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + 8 + " HEIGHT=" + 1 + "></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR></TABLE>"); // logo / help

    response.println("<HR SIZE=1>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=3 BORDER=0><BR>");
  }

  /**
   * Closes the body and document opened by htmlHeader; every branch that ends with a return calls
   * it first.
   */
  private void htmlFooter(HttpResponse response)
  {
    response.println("</BODY>");
    response.println("</HTML>");
  }
}
