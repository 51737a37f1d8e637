/*
 * Renders an HTML page, meant for an iframe, that lists the response tests of the recorded
 * requests held in the session's display list. A request parameter picks one of three modes. Two
 * of them print only a fixed notice about reduced checking and stop. The third walks every list
 * item in order: page-break records emit a highlighted header row with their page number and
 * comment, and records with a content test are filtered so that only tests worth reviewing become
 * rows. Each row links to a popup editor through a small script defined in the page head, passing
 * the record id and display index.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

/**
 * Weblet to display the content tests of the recorded data, as an iframe.
 *
 */
public class CreateLoadtestReviewContentTestIframeWeblet implements HttpdWebletInterface
{

  /**
   * Main weblet handler method called by the web server.
   *
   * @param req the request sent by the client
   * @param res the HttpResponse object for sending the response back to the client
   * @param props properties of the running web server
   * @exception Exception any uncatched exception
   */
  public void execute( HttpRequest req, HttpResponse res, HttpdProperties props ) throws Exception
  {
    // The cache is loaded from the request before the item array is taken, and the array's order
    // is the order of rows on the page.
    DisplayListCache displayListCache = new DisplayListCache();
    displayListCache.getFromSession(req);
    final DisplayListCacheItem listItems[] = displayListCache.getItemList();

    res.println("<HTML>");
    res.println("<HEAD>");
    res.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    res.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    res.println("<script type=\"text/javascript\">");
    res.println("<!--");
    // Opens the test editor in a window named ModifyContentTest, so repeated clicks reuse one
    // popup window. params is the query string built for each row below.
    res.println("function PopupModifyContentTest(params) {");
    res.println("  F = window.open(\"/syteto/webadmininterface/PopupModifyContentTestWeblet\" + params, \"ModifyContentTest\", \"width=800,height=750,resizable=yes,scrollbars=yes\");");
    res.println("}");
    res.println("// -->");
    res.println("</script>");
    res.println("</HEAD>");
    res.println( SssiGetHtmlBody.htmlBody( "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", req ) );

    // Value 2 shows the disabled notice and 1 shows the size-only notice. Any other value falls
    // through to the full list of per-request tests.
    final int selectContentTest = req.getParameterAsInt("selectContentTest");

    if (selectContentTest == 2) {
      // no content test at all will be executed:
      res.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD>");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
      res.println("<FONT COLOR=\"RED\">&nbsp;[response content test disabled]</FONT> &sup1;<BR>");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
      res.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
      res.println("<TR><TD VALIGN=TOP NOWRAP>&nbsp;&sup1;&nbsp;</TD><TD VALIGN=TOP><SMALL>not recommended:<BR>Only the received status code and the content type will be compared against the recorded data.<BR>Automatic protection against \"false positive\" measurements is disabled.</SMALL></TD></TR>");
      res.println("</TABLE>");
      res.println("</TD></TR></TABLE>");
      res.println("</BODY>");
      res.println("</HTML>");
      // Returning here skips the list, so no record is read in this mode.
      return;
    } else if (selectContentTest == 1) {
      // received content is only compared by size:
      res.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD>");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
      res.println("<FONT COLOR=\"RED\">&nbsp;[compare received content by size: &plusmn;5%]</FONT> &sup1;<BR>");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=20><BR>");
      res.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>");
      res.println("<TR><TD VALIGN=TOP NOWRAP>&nbsp;&sup1;&nbsp;</TD><TD VALIGN=TOP><SMALL>not recommended:<BR>Some malformed web pages may not be detected during the load test. Automatic protection against \"false positive\" measurements is partially disabled.</SMALL></TD></TR>");
      res.println("</TABLE>");
      res.println("</TD></TR></TABLE>");
      res.println("</BODY>");
      res.println("</HTML>");
      return;
    }

    // These two tables stay open across the loop and are closed after it.
    res.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 WIDTH=100%><TR><TD BGCOLOR=\"#EEEEEE\">");
    res.println("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 WIDTH=100%>");

    // True only until the first page break is drawn. The first page header gets a 4-pixel spacer
    // above it, and every later one gets an 8-pixel gap that separates it from the previous page's
    // rows.
    boolean hasNewPage = true;

    for (int ij=0; ij<listItems.length; ij++) { // foreach data object
      ProxyDataRecord r = listItems[ij].getProxyDataRecord();

      // A page-break record still falls through to the content-test check below, where it is
      // skipped unless it also carries a content test.
      if(r.isDataTypePageBreak()) {
        // insert a spacer row:
        if (hasNewPage == false) {
          res.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8></TD></TR>");
        } else {
          res.println("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD></TR>");
        }
        
        final HttpPageBreak pb = r.getHttpPageBreak();
        
        // add another table row with the page number and comment
        res.print("<TR BGCOLOR=\"#EDD072\"><TD NOWRAP COLSPAN=3 HEIGHT=16>&nbsp;<SMALL>");
        // The page number is looked up from the cache by display index, not counted in this loop.
        res.print("Page #" + displayListCache.getItemPageNumber(listItems[ij].getDisplayIndex()) + ":&nbsp;");
        res.print(Lib.toHtmlText( pb.getComment() ));
        res.println("</SMALL></TD></TR>");
        
        hasNewPage = false;
      }

      if( r.hasHttpContentTest() == false ) {
        // ignore all http data records without content test
        continue;
      }

      HttpContentTest contentTest = r.getHttpContentTest();
      syteto.proxysniffer.HttpResponse httpResponse = r.getHttpResponse();

      // decide whether the content test of this record is displayed:
      boolean displayRow = false;

      // String tests are always listed. For other methods a row appears only if a rule below flags
      // it. For example, recorded status 200 with a null test status is flagged as not verified,
      // and test status 302 against recorded 200 is flagged as changed; matching values leave the
      // flag as it is.
      if (contentTest.getTestMethod() == HttpContentTest.CONTENT_TEST_STRING) {
        displayRow = true;
      } else {
        if (contentTest.getOriginalHttpStatusCode() != null) {
          if (contentTest.getTestHttpStatusCode() == null) {
            // status code NOT verified
            displayRow = true;
          } else if( contentTest.getTestHttpStatusCode().intValue() != contentTest.getOriginalHttpStatusCode().intValue() ) {
            displayRow = true;
          }
        }
        if (contentTest.getOriginalMimeType() != null) {
          if (contentTest.getTestMimeType() == null) {
            // mime type NOT verified
            displayRow = true;
          } else if( contentTest.getTestMimeType().compareTo( contentTest.getOriginalMimeType() ) != 0 ) {
            displayRow = true;
          }
        } else {
          // no original MIME type recorded
          if (contentTest.getTestMimeType() != null) {
            // A test MIME type is also flagged when no MIME type was recorded.
            displayRow = true; // but we have a test MIME type:
          }
        }

        // The response-based rules need the recorded response; without it only the status and MIME
        // rules above apply.
        if (httpResponse != null) {
          // mark recorded text content (except css and javascript)
          // of at least 1000 bytes with status code 200
          final String contentType = httpResponse.getContentType();
          if (contentType != null) {
            // Example: text/html with status 200 and 1500 bytes is flagged even when every test
            // matches, while text/css or a 999-byte page is not. The type is lower-cased first, so
            // TEXT/HTML also counts.
            if (contentType.toLowerCase().indexOf("text") >= 0 &&
                httpResponse.getStatus() == 200 && contentType.toLowerCase().indexOf("css") == -1 && contentType.toLowerCase().indexOf("javascript") == -1 &&
                httpResponse.getContentLength() >= 1000
            )
            { displayRow = true; }
          }
          // A size test is flagged when its expected size differs from the recorded length, for
          // example 1480 expected against 1500 recorded, or when the size comes from a variable.
          if ( contentTest.getTestMethod() == HttpContentTest.CONTENT_TEST_SIZE &&
               (contentTest.getTestSizeSize() != httpResponse.getContentLength() || contentTest.getTestSizeVarName() != null) )
          { displayRow = true; }
        }
      }

      // The row cells are the display index, the popup link, and then labels showing where the
      // test departs from the recorded response.
      if (displayRow) {
        res.print("<TR>");
        res.print("<TD NOWRAP>&nbsp;<SMALL>[" + listItems[ij].getDisplayIndex() + "]</SMALL>&nbsp;&nbsp;</TD>");
        // The id selects the record in the popup, and calledFromReviewContentTestIframe=1 marks
        // the call as coming from this iframe.
        res.print("<TD><A HREF=\"javascript:PopupModifyContentTest('?id=" + r.getId() + "&displayIndex=" + listItems[ij].getDisplayIndex() + "&calledFromReviewContentTestIframe=1')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Response Test Configuration\"></A></TD>");
        res.print("<TD NOWRAP>&nbsp;&nbsp;<SMALL>");
        // These label checks mirror the status and MIME filter rules above, so each flagged
        // mismatch gets a matching label.
        if (contentTest.getOriginalHttpStatusCode() != null) {
          if (contentTest.getTestHttpStatusCode() == null) {
            res.print("[http status code not verified]&nbsp;&nbsp;");
          } else if( contentTest.getTestHttpStatusCode().intValue() != contentTest.getOriginalHttpStatusCode().intValue() ) {
            res.print("[http status code = " + contentTest.getTestHttpStatusCode().intValue() + "]&nbsp;&nbsp;");
          }
        }
        if (contentTest.getOriginalMimeType() != null) {
          if (contentTest.getTestMimeType() == null) {
            res.print("[mime type not verified]&nbsp;&nbsp;");
          } else if( contentTest.getTestMimeType().compareTo( contentTest.getOriginalMimeType() ) != 0 ) {
            res.print("[mime type = " + Lib.toHtmlText(contentTest.getTestMimeType()) + "]&nbsp;&nbsp;");
          }
        } else {
          // no original MIME type recorded
          if (contentTest.getTestMimeType() != null) {
            res.print("[mime type = " + Lib.toHtmlText(contentTest.getTestMimeType()) + "]&nbsp;&nbsp;");
          }
        }

        // Only the three listed methods print a label. Any other value leaves the last cell with
        // just the status and MIME labels.
        switch( contentTest.getTestMethod() ) {
          case HttpContentTest.CONTENT_TEST_STRING:
            res.print("&quot;" + Lib.toHtmlText(contentTest.getTestString()) + "&quot;");
            // The second string and its operator are shown only when the second string is
            // non-empty. An operator other than OR or AND prints no word between the two strings.
            if (contentTest.getTestString2().length() > 0) {
              res.print("&nbsp;&nbsp;");
              if (contentTest.getTestStringOp1() == HttpContentTest.TEST_STRING_OP_OR)
                res.print("OR");
              if (contentTest.getTestStringOp1() == HttpContentTest.TEST_STRING_OP_AND)
                res.print("AND");
              res.print("&nbsp;&nbsp;");
              res.print("&quot;" + Lib.toHtmlText(contentTest.getTestString2()) + "&quot;");
            }
            break;
          case HttpContentTest.CONTENT_TEST_SIZE:
            // A null variable name means a fixed expected size, shown for example as [size ± 5%]
            // 1500 bytes. Otherwise the size is shown as the placeholder {$name}.
            if (contentTest.getTestSizeVarName() == null) {
              res.print("[size &plusmn; " + contentTest.getTestSizeDeviation() + "%] " + contentTest.getTestSizeSize() + " bytes");
            } else {
              res.print("[size &plusmn; " + contentTest.getTestSizeDeviation() + "%] {$" + contentTest.getTestSizeVarName() + "} bytes");
            }
            break;
          case HttpContentTest.CONTENT_TEST_NONE:
            res.print("[content test disabled]");
            break;
        }
        res.print("</SMALL></TD>");
        res.println("</TR>");

      } // end of if rows will be displayed
    } // end of foreach data object

    // Closes the tables opened before the loop; the body and HTML tags end the page as in the
    // early-return modes.
    res.println("</TABLE>");
    res.println("</TD></TR></TABLE>");
    res.println("</BODY>");
    res.println("</HTML>");

  } // end of execute
} // end of CreateLoadtestReviewContentTestIframeWeblet
