/*
 * Renders and processes a popup page that configures the content test of one recorded HTTP call,
 * addressed by the record id and its position in the display list. execute fetches the record over
 * a ProxyAdminNetCmd and reads page details from the session's DisplayListCache, then writes the
 * HTML header. It then applies posted data: the status code and content type checks when update is
 * 1, and a new test method or a reset when testMethod is present. After any change it reloads the
 * cache and may make the opener window reload, then prints a summary, a main form that posts back
 * to this same weblet, a separate reset form and the footer. The private helpers only build HTML
 * fragments: attributes, the deviation options, the status code list and the opener reload
 * scripts.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Decoder;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * WEBLET: Popup Test Configuration (Modify)
 *
 * Params zum Referenzieren auf das aktuelle DataRecord:
 *        id
 *        displayIndex
 * kommen auch zurück bei <FORM>
 */
public class PopupModifyContentTestWeblet
       implements HttpdWebletInterface {

   private static String TITLE_FONT = "<FONT SIZE=+1 style=\"font-size: 12pt; font-family: Arial, Helvetica\">";

   /**
    * Image paths for the arrows in the summary table at the top of the body, one on the request
    * row and one on the response row.
    */
   private static String ARROW_BLACK_RIGHT_BIG = "/syteto/webadmininterface/htdocs/arrowBlackRightBig.gif";
   private static String ARROW_BLACK_LEFT_BIG  = "/syteto/webadmininterface/htdocs/arrowBlackLeftBig.gif" ;

   /**
    * Serves both the first display and every post back, because both forms post to the same path
    * with hidden id and displayIndex fields. Exceptions from the admin connection or the parameter
    * reads propagate to the caller, and the page is then left without its footer.
    */
   public void execute(HttpRequest           httpRequest,
                       HttpResponse          httpResponse,
                       HttpdProperties properties)
   throws Exception {

      // recordIndex selects the record on the proxy side and displayIndex selects the entry in the
      // session display list; both are looked up separately and both are echoed back in every
      // form.
      long    recordIndex        = httpRequest.getParameterAsLong("id");
      int     displayIndex       = httpRequest.getParameterAsInt ("displayIndex");
      // The two called-from flags are true only when the caller passed 1. They are copied into
      // both forms and into the iframe URL, so that on each later post the opener still gets
      // reloaded.
      boolean calledFromMainRecorderIframe       = httpRequest.getParameterAsInt("calledFromMainRecorderIframe")
                                                     == 1 ? true : false;
      boolean calledFromReviewContentTestIframe  = httpRequest.getParameterAsInt("calledFromReviewContentTestIframe")
                                                     == 1 ? true : false;

      //----------------------------------
      // hole komplettes ProxyDataRecord:
      //----------------------------------
      ProxyAdminNetCmd       netCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
      // request and httpContentTest are taken from this record. They are replaced only after a
      // reset, when the record is fetched again.
      ProxyDataRecord        pdr    = netCmd.getRecordVectorElementById(recordIndex);
      syteto.proxysniffer.HttpRequest       request    = pdr.getHttpRequest();
      HttpContentTest  httpContentTest  = pdr.getHttpContentTest();

      // The cache is restored from the session before use. get(displayIndex) must return an entry,
      // because its load test index is read at once for the page title.
      DisplayListCache       tCache           = new DisplayListCache();
      tCache.getFromSession(httpRequest);
      DisplayListCacheItem   tItem            = tCache.get(displayIndex);
      int                    loadTestIndex    = tItem.getLoadTestIndex();
      int                    testPageIndex    = tCache.getItemPageNumber(displayIndex);   // (can be called without any page selected) -> returns -1 then
      // With no page selected, the summary shows page #0 and the text [no page]. Otherwise the
      // text is the comment of the page break record that owns this item.
      if (testPageIndex == -1) testPageIndex = 0;
      String                 testPageText     = "[no page]";
      DisplayListCacheItem   tItemPage        = tCache.getItemPage(displayIndex);
      if (tItemPage != null) {
         testPageText = tItemPage.getProxyDataRecord().getHttpPageBreak().getComment();
      }


      //----------------------------
      // html-Header ausgeben
      //----------------------------
      htmlHeader(httpRequest, httpResponse, recordIndex, displayIndex, loadTestIndex);


      //--------------------------
      // Configuration anwenden:
      //--------------------------
      String action   = httpRequest.getParameterAsInt("update") == 1 ? "apply" : "";
      // update is 1 only on posts from the main form, which carries it as a hidden field. The
      // reset form leaves it out, so a reset never changes the status code or content type checks.
      if (action.equalsIgnoreCase("apply")) {

         // An unchecked checkbox sends nothing, so each verify flag is true only when its box was
         // checked. The status code and MIME type fields are read either way.
         boolean testHttpStatus      = httpRequest.getParameterAsInt("verifyHttpStatusCode") == 1
                                          ? true : false;
         int    testHttpStatusCode   = httpRequest.getParameterAsInt("testHttpStatusCode");
         boolean testMimeType        = httpRequest.getParameterAsInt("verifyMimeType") == 1
                                          ? true : false;
         // The MIME type is trimmed and upper-cased before it is stored, so " text/html " is saved
         // as TEXT/HTML. The form below also shows it upper-cased.
         String  testMimeTypeStr     = httpRequest.getParameterString("testMimeType").trim().toUpperCase();


         // A null value switches the matching check off. An empty MIME type field also switches it
         // off, even when its box is checked.
         if (testHttpStatus==false) {
            httpContentTest.setTestHttpStatusCode(null);
         }
         else {
            httpContentTest.setTestHttpStatusCode(new Integer(testHttpStatusCode));
         }
         if (testMimeType==false || testMimeTypeStr.length()==0) {
            httpContentTest.setTestMimeType(null);
         }
         else {
            httpContentTest.setTestMimeType(testMimeTypeStr);
         }

         // without a checked radio button the block below is skipped, so save these settings here
         if (httpRequest.getParameterAsInt("testMethod") == -1) {
            netCmd.setHttpContentTest(recordIndex, httpContentTest);
         }

      }



      // When testMethod is present, the status and MIME settings made above exist only on the
      // local httpContentTest object. They reach the proxy through the setHttpContentTest call at
      // the end of the modify branch, together with the new test method.
      int testMethod  = httpRequest.getParameterAsInt("testMethod");

      // The value -1 is read as "no testMethod parameter sent": the main form only posts one when
      // a radio button is checked, the reset form always posts 0, so every reset and every edit
      // with a checked radio button passes through this block.
      if (testMethod != -1) {

         // resetAll comes only from the reset form's select: 0 for this call, 1 for all calls, 2
         // for all calls with this content type. The main form has no resetAll field, so its posts
         // set none of the three flags and take the modify branch.
         boolean resetAllTests      = httpRequest.getParameterAsInt("resetAll")==1 ? true : false;
         boolean resetAllMimeTypes  = httpRequest.getParameterAsInt("resetAll")==2 ? true : false;
         boolean resetThisTest      = httpRequest.getParameterAsInt("resetAll")==0 ? true : false;
         if (resetAllTests==false && resetAllMimeTypes==false && resetThisTest==false) {
            //
            // modify test-settings:
            //
            switch(testMethod) {
               // Neither form on this page posts testMethod 0 without resetAll, so this branch
               // runs only for requests built elsewhere. It hands the recorded response to
               // applyHeuristicTest.
               case 0 :
                  // heuristic test method
                  httpContentTest.applyHeuristicTest(pdr.getHttpResponse());
                  break;
               // Value 1 comes from the string radio. Each of the two search strings can arrive in
               // plain or in Base64 form.
               case 1 :
                  // string test method
                  String testString  = httpRequest.getParameterString("testString");
                  // leer: Base64-kodierte Variante verwenden
                  if (testString.length()==0) {
                     String  testStringB64 = httpRequest.getParameterString("testStringB64");
                     // The Base64 field is decoded only when the plain field is empty, so a
                     // non-empty plain value always takes precedence.
                     testString = new Base64Decoder(testStringB64, true).processString();
                  }

                  int    testStringOp1     = httpRequest.getParameterAsInt("testStringOp1");
                  // A missing operator defaults to 1, which is the value of the OR option in the
                  // form's select.
                  if (testStringOp1 == -1) testStringOp1 = 1;
                  String testString2       = httpRequest.getParameterString("testString2");
                  // leer: Base64-kodierte Variante verwenden
                  if (testString2.length()==0) {
                     String  testString2B64 = httpRequest.getParameterString("testString2B64");
                     testString2 = new Base64Decoder(testString2B64, true).processString();
                  }

                  // The current strings are copied before applyStringTest overwrites them, because
                  // the replace-all command needs the old pair to find the other tests that used
                  // it.
                  String oldTestString  = new String(httpContentTest.getTestString()  );
                  String oldTestString2 = new String(httpContentTest.getTestString2() );

                  httpContentTest.applyStringTest(testString, testStringOp1, testString2);
                  boolean applyAllReplaceString =   httpRequest.getParameterAsInt("applyAllReplaceString") == 1
                                                      ? true : false;
                  if (applyAllReplaceString==true) {
                     // Sends the old and new values of both strings to the proxy. Which tests
                     // match is decided there, not in this weblet.
                     netCmd.replaceStringAllHttpContentTests(oldTestString, testString, oldTestString2, testString2);
                  }
                  break;
               case 2 :
                  // size test method
                  int testSizeDeviation = httpRequest.getParameterAsInt("testSizeDeviation");
                  // sizeOrVar is passed as raw text. The form fills it either with a byte count or
                  // with a variable written as {$name}, and applySizeTest receives it together
                  // with the deviation percentage.
                  httpContentTest.applySizeTest(testSizeDeviation, httpRequest.getParameter("sizeOrVar"));
                  boolean applyAllTestSize =   httpRequest.getParameterAsInt("applyAllTestSize") == 1
                                                 ? true : false;
                  if (applyAllTestSize == true) {
                     // Only the deviation is sent to the other tests, which are matched by this
                     // test's original MIME type. The size value itself is not sent.
                     netCmd.setSizeAllHttpContentTestsMimeType(testSizeDeviation, httpContentTest.getOriginalMimeType());
                  }
                  break;
               case 3 :
                  // no test method
                  // (no parameters to set)
                  httpContentTest.applyNoTest();
                  boolean applyAllNoTest = httpRequest.getParameterAsInt("applyAllNoTest") == 1
                                              ? true : false;
                  if (applyAllNoTest == true) {
                     // Other tests are matched by this test's original MIME type, the same key
                     // that the size replace-all above uses.
                     netCmd.disableAllHttpContentTestsMimeType(httpContentTest.getOriginalMimeType());
                  }
                  break;
            }

            // save test settings:
            netCmd.setHttpContentTest(recordIndex, httpContentTest);
         }

         // The resets run only through the admin connection. The local httpContentTest does not
         // see them, which is why the record is fetched again further down.
         if (resetAllTests == true) {
            // reset alle Tests
            netCmd.resetAllHttpContentTests();
         }
         if (resetAllMimeTypes == true) {
            // reset alle Tests, die zu MimeType gehören, der von diesem Element benutzt wird
            netCmd.resetAllHttpContentTestsMimeType(pdr.getHttpResponse().getContentType());
         }
         if (resetThisTest == true) {
            // reset this test:
            netCmd.resetSingleHttpContentTest(recordIndex);
         }

         //----------
         // reload:
         //----------
         tCache.reloadCacheFromProxySniffer();

         // Both reload helpers write a call to RefreshOpenerLater2, which the header defined
         // earlier, so the header must already be written at this point. With both flags set, the
         // script is written twice.
         if (calledFromMainRecorderIframe == true) {
            htmlReloadMainWindow(httpResponse);
         }
         if (calledFromReviewContentTestIframe == true) {
            htmlReloadReviewContentTestIframe(httpResponse);
         }
         // After a reset, the refetched record drives the summary and the form below. After an
         // edit there is no wait, and the page shows the local httpContentTest as changed.
         if (resetAllTests == true || resetAllMimeTypes == true || resetThisTest == true) {
            // 5 sec warten, dann pdr aktualisieren:
            Thread.currentThread().sleep(5000);
            pdr = netCmd.getRecordVectorElementById(recordIndex);
            request = pdr.getHttpRequest();
            httpContentTest = pdr.getHttpContentTest();
         }
      }



      //----------------------------
      // html-Body ausgeben
      //----------------------------
      if (request != null) {
         // Printed only when the record holds a request. The first row shows the item number,
         // linked to its details popup, with the page number and page comment, then the request
         // method and URL. The second row shows the short response text.
         httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100%><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
         httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP>&nbsp;<B>Item <A HREF=\"javascript:PopupWindowItemDetails('?displayIndex="+displayIndex+"')\">"+displayIndex+"</A> on Page #"+testPageIndex+": "+Lib.toHtmlText(testPageText)+"</B></TD>");
         httpResponse.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         // The spacer images only set widths and heights in the table layout.
         httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
         httpResponse.println("<TD NOWRAP><IMG SRC=\""+ARROW_BLACK_RIGHT_BIG+"\" WIDTH=16 HEIGHT=15 ALT=\"HTTP Request\"></TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;<B>"+request.getHttpMethod()+" "+Lib.toHtmlText(request.getUrl())+"</B></TD>");
         httpResponse.println("</TR></TABLE></TD>");
         httpResponse.println("</TR>");
         httpResponse.println("<TR>");
         httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
         httpResponse.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
         httpResponse.println("<TD NOWRAP><IMG SRC=\""+ARROW_BLACK_LEFT_BIG+"\" WIDTH=16 HEIGHT=15 ALT=\"HTTP Response\"></TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;<B>"+SssiGetDataRecordDetails.getShortResponse(pdr)+"</B></TD>");
         httpResponse.println("</TR></TABLE></TD>");
         httpResponse.println("</TR>");
         httpResponse.println("</TABLE>");
         httpResponse.println("</TD></TR></TABLE>");

      }

      httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>");

      // The main form posts back to the same path. The hidden update=1 marks the post as an apply,
      // and the radio buttons supply testMethod only when one of them is checked.
      httpResponse.println("<FORM NAME=\"mainForm\" style=\"display: inline\" ACTION=\""+httpRequest.getRequest()+"\" METHOD=\"POST\">");
      httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"update\" VALUE=\"1\">");
      httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"id\" VALUE=\""+recordIndex+"\">");
      httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"displayIndex\" VALUE=\""+displayIndex+"\">");
      if (calledFromMainRecorderIframe == true) {
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"calledFromMainRecorderIframe\" VALUE=\"1\">");
      }
      if (calledFromReviewContentTestIframe == true) {
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"calledFromReviewContentTestIframe\" VALUE=\"1\">");
      } 
      
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2 WIDTH=100%>");

      // The preselected code is the test code if one is set, otherwise the recorded original,
      // otherwise 200. For example, a record with no test code and an original 404 preselects 404
      // with the box unchecked.
      int httpStatusCode = 200;
      if (httpContentTest.getTestHttpStatusCode() != null) {
          httpStatusCode = httpContentTest.getTestHttpStatusCode().intValue();
      }
      else {
          if (httpContentTest.getOriginalHttpStatusCode() != null) {
              httpStatusCode = httpContentTest.getOriginalHttpStatusCode().intValue();
          }
      }
      httpResponse.println("<TR>");
      // The box is checked exactly when a test status code is stored, matching the null-means-off
      // rule of the apply block.
      httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"verifyHttpStatusCode\" VALUE=\"1\""+checked(httpContentTest.getTestHttpStatusCode() != null)+"></TD>");
      httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP>Verify HTTP Status Code</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP>"+selectHttpStatusCode(httpStatusCode)+"</TD>");
      httpResponse.println("</TR></TABLE></TD>");
      httpResponse.println("</TR>");

      // The field shows the test MIME type if one is set, otherwise the original type, otherwise
      // an empty string. The value is upper-cased in every case.
      String mimeType = "";
      if (httpContentTest.getTestMimeType() != null) {
          mimeType = httpContentTest.getTestMimeType().toUpperCase();
      }
      else {
          if (httpContentTest.getOriginalMimeType() != null) {
              mimeType = httpContentTest.getOriginalMimeType().toUpperCase();
          }
      }
      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"verifyMimeType\" VALUE=\"1\""+checked(httpContentTest.getTestMimeType() != null)+"></TD>");
      httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP>Verify Content Type</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=46 MAXLENGTH=1024 NAME=\"testMimeType\" VALUE=\""+Lib.toHtmlText(mimeType)+"\"></TD>");
      httpResponse.println("</TR></TABLE></TD>");
      httpResponse.println("</TR>");
      httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12></TD></TR>");

      // Do not apply test
      httpResponse.println("<TR>");
      // The three radios are written in the order 3, 2, 1. In the script, testMethod[0] is
      // therefore "none", testMethod[1] is size and testMethod[2] is string, and the onFocus
      // handlers below depend on this order.
      httpResponse.println("<TD NOWRAP ROWSPAN=1 VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"testMethod\" VALUE=\"3\""+checked(httpContentTest.getTestMethod()==HttpContentTest.CONTENT_TEST_NONE)+" ></TD>");
      httpResponse.println("<TD NOWRAP HEIGHT=22 BGCOLOR=\"#AAAAAA\">");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP WIDTH=150>&nbsp;"+selectedMarker(httpContentTest.getTestMethod()==HttpContentTest.CONTENT_TEST_NONE)+"<B>Content Test Disabled</B></TD>");
      httpResponse.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"applyAllNoTest\" VALUE=\"1\"></TD>");
      // The content type shown in the label comes from SssiGetDataRecordDetails for this record,
      // while the apply-all command matches on the test's original MIME type.
      httpResponse.println("<TD>&nbsp;Disable content test for <B>all</B> URL calls with content type <B>"+Lib.toHtmlText(SssiGetDataRecordDetails.getResponseContentType(pdr))+"</B></TD>");
      httpResponse.println("</TR></TABLE>");
      httpResponse.println("</TD>");
      httpResponse.println("</TR>");
      httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12></TD></TR>");

      // Apply Size Test
      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"testMethod\" VALUE=\"2\""+checked(httpContentTest.getTestMethod()==HttpContentTest.CONTENT_TEST_SIZE)+" ></TD>");
      httpResponse.println("<TD NOWRAP HEIGHT=22 BGCOLOR=\"#AAAAAA\">");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP WIDTH=150>&nbsp;"+selectedMarker(httpContentTest.getTestMethod()==HttpContentTest.CONTENT_TEST_SIZE)+"<B>Test Content Size</B></TD>");
      httpResponse.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"applyAllTestSize\" VALUE=\"1\"></TD>");
      httpResponse.println("<TD>&nbsp;Apply &plusmn; size deviation for <B>all</B> URL calls with content type <B>"+Lib.toHtmlText(SssiGetDataRecordDetails.getResponseContentType(pdr))+"</B></TD>");
      httpResponse.println("</TR></TABLE>");
      httpResponse.println("</TD>");
      httpResponse.println("</TR>");

      httpResponse.println("<TR><TD NOWRAP BGCOLOR=\"#DDDDDD\">");
      // A size variable name takes precedence over the fixed size. A name such as len is shown as
      // {$len}; without a name, the stored byte count is shown as text.
      String sizeText = httpContentTest.getTestSizeVarName();
      if (sizeText != null) {
         // the variable name, as {$name}
         sizeText = "{$" +  sizeText + "}";
      }
      else {
         sizeText = "" + httpContentTest.getTestSizeSize();
      }

      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR>");

      httpResponse.println("<TD NOWRAP>Size:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
      // Focusing this field checks testMethod[1], the size radio, so editing a size also selects
      // the size test.
      httpResponse.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"sizeOrVar\" VALUE=\""+Lib.toHtmlText(sizeText)+"\" SIZE=12 MAXLENGTH=64 onFocus=\"document.mainForm.testMethod[1].checked=true;\"></TD>");

      httpResponse.println("<TD NOWRAP>&nbsp;Bytes&nbsp;&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP><SELECT NAME=\"testSizeDeviation\" SIZE=\"1\" onFocus=\"document.mainForm.testMethod[1].checked=true;\">");
      // The stored deviation is preselected when it is one of the listed values.
      displayContentTestSizeOptions(httpResponse, httpContentTest.getTestSizeDeviation());
      httpResponse.println("</SELECT></TD>");

      httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupDisplayVars('?displayIndex="+displayIndex+"')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Display Vars\"></A></TD>");

      httpResponse.println("</TR></TABLE>");
      httpResponse.println("</TD></TR>");

      httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12></TD></TR>");

      // Apply String Replacement
      httpResponse.println("<TR>");
      // String test radio; the fields below check it through testMethod[2] whenever one of them
      // gets focus.
      httpResponse.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP><INPUT TYPE=\"RADIO\" NAME=\"testMethod\" VALUE=\"1\""+checked(httpContentTest.getTestMethod()==HttpContentTest.CONTENT_TEST_STRING)+" ></TD>");
      httpResponse.println("<TD NOWRAP HEIGHT=22 BGCOLOR=\"#AAAAAA\">");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP WIDTH=150>&nbsp;"+selectedMarker(httpContentTest.getTestMethod()==HttpContentTest.CONTENT_TEST_STRING)+"<B>Test Content String</B></TD>");
      httpResponse.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"applyAllReplaceString\" VALUE=\"1\"></TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;Apply new test-string for <B>all</B> URL calls with same (old) test-string</TD>");
      // The Display Page link is added only when the response's content type, lower-cased, starts
      // with text/html and its content length is above zero. It opens in a window whose name
      // includes the record id.
      if (pdr.hasHttpResponse()) {
          String contentType = pdr.getHttpResponse().getContentType();
          if (contentType != null) {
              contentType = contentType.toLowerCase();
              if (contentType.startsWith("text/html") && pdr.getHttpResponse().getContentLength() > 0) {
                  String url =  "/syteto/webadmininterface/DataRecordResponseContentDisplayBrowserWeblet"
                               +"?id="+recordIndex;
                  httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=1><A HREF=\""+url+"\" TARGET=\"displayContent"+recordIndex+"\"><B>Display Page</B></A></TD>");
              }
          }
      }
      httpResponse.println("</TR></TABLE>");
      httpResponse.println("</TD>");
      httpResponse.println("</TR>");

      httpResponse.println("<TR><TD NOWRAP BGCOLOR=\"#DDDDDD\">");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>");
      httpResponse.println("<TR><TD NOWRAP>String:&nbsp;&nbsp;</TD>");
         httpResponse.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
         // Focus on either string field or on the operator select checks testMethod[2], the string
         // radio.
         httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=52 MAXLENGTH=1024 NAME=\"testString\" VALUE=\""+Lib.toHtmlText(httpContentTest.getTestString())+"\" onFocus=\"document.mainForm.testMethod[2].checked=true;\"></TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
         httpResponse.println("<TD NOWRAP><SELECT NAME=\"testStringOp1\" SIZE=1 onFocus=\"document.mainForm.testMethod[2].checked=true;\">");
            // Values 1 and 2 are what testStringOp1 posts back. The stored operator is compared
            // with the HttpContentTest constants to preselect one of them.
            httpResponse.println("<OPTION VALUE=\"1\""+selected(httpContentTest.getTestStringOp1()==HttpContentTest.TEST_STRING_OP_OR)+">OR</OPTION>");
            httpResponse.println("<OPTION VALUE=\"2\""+selected(httpContentTest.getTestStringOp1()==HttpContentTest.TEST_STRING_OP_AND)+">AND</OPTION>");
         httpResponse.println("</SELECT></TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;</TD>");
         httpResponse.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=52 MAXLENGTH=1024 NAME=\"testString2\" VALUE=\""+Lib.toHtmlText(httpContentTest.getTestString2())+"\" onFocus=\"document.mainForm.testMethod[2].checked=true;\"></TD>");
         httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
         httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupDisplayVars('?displayIndex="+displayIndex+"')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Display Vars\"></A></TD>");
         httpResponse.println("</TR></TABLE></TD></TR>");
      httpResponse.println("<TR><TD NOWRAP COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD></TR>");
      httpResponse.println("<TR><TD NOWRAP>&nbsp;</TD><TD NOWRAP>List of proposed test-strings:</TD></TR>");
      httpResponse.println("<TR><TD>&nbsp;</TD><TD NOWRAP WIDTH=\"100%\">");
      // The iframe carries the same id, displayIndex and called-from flags as this page.
      String url =  "PopupModifyContentTestStringIframeWeblet"
            +"?id="+recordIndex
            +"&displayIndex="+displayIndex;
      if (calledFromMainRecorderIframe == true) {
          url += "&calledFromMainRecorderIframe=1";
      }
      if (calledFromReviewContentTestIframe == true) {
          url += "&calledFromReviewContentTestIframe=1";
      }
      httpResponse.println("<IFRAME SRC=\""+url+"\" WIDTH=\"100%\" HEIGHT=\"220\" SCROLLING=\"yes\"  NAME=\"ModifyContentTestStringIframe\"></IFRAME>");
      httpResponse.println("</TD></TR>");
      httpResponse.println("</TABLE>");
      httpResponse.println("</TD></TR>");

      // Start (apply)
      httpResponse.println("<TR><TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14></TD></TR>");
      httpResponse.println("<TR><TD COLSPAN=2>");
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      // The only submit button of the main form. It posts the update, verify, radio and field
      // values handled at the top of execute.
      httpResponse.println("<TD NOWRAP><INPUT TYPE=\"SUBMIT\" VALUE=\"Apply\"></TD>");
      httpResponse.println("</TR></TABLE>");
      httpResponse.println("</TD></TR>");

      httpResponse.println("</TABLE>");
      httpResponse.println("</FORM>");
      httpResponse.println("<HR SIZE=1>");

      // Reset-Button:
      httpResponse.println("<FORM style=\"display: inline\" ACTION=\""+httpRequest.getRequest()+"\" METHOD=\"POST\">");
      // The reset form always posts testMethod 0 and the chosen resetAll, so it passes the
      // testMethod check and runs exactly one of the three resets. It carries no update field, so
      // the status and MIME block is skipped.
      httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"id\" VALUE=\""+recordIndex+"\">");
      httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"displayIndex\" VALUE=\""+displayIndex+"\">");
      httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"testMethod\" VALUE=\""+0+"\">");
      if (calledFromMainRecorderIframe == true) {
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"calledFromMainRecorderIframe\" VALUE=\"1\">");
      }
      if (calledFromReviewContentTestIframe == true) {
          httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"calledFromReviewContentTestIframe\" VALUE=\"1\">");
      }
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2>");
      httpResponse.println("<TR>");
      httpResponse.println("<TD NOWRAP>Reset Test Configuration:&nbsp;&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP><SELECT NAME=\"resetAll\" SIZE=\"1\">");
      httpResponse.println("<OPTION VALUE=\"0\">for this URL call</OPTION>");
      httpResponse.println("<OPTION VALUE=\"1\">for all URL calls</OPTION>");
      // The third option's label uses the same content type text as the apply-all labels in the
      // main form.
      httpResponse.println("<OPTION VALUE=\"2\">for all URL calls with content type "+Lib.toHtmlText(SssiGetDataRecordDetails.getResponseContentType(pdr))+"</OPTION>");
      httpResponse.println("</SELECT></TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<INPUT TYPE=\"SUBMIT\" VALUE=\"Reset\"></TD>");
      httpResponse.println("</TR>");
      httpResponse.println("</TABLE>");
      httpResponse.println("</FORM>");


      //----------------------------
      // html-Footer ausgeben
      //----------------------------
      htmlFooter(httpResponse);
   }


   /**
    * Writes the document head, the popup JavaScript helpers and the title bar with Help, Refresh
    * and Close. It must run before any reload script, because those scripts call
    * RefreshOpenerLater2, which is defined here. The Refresh link carries only id and
    * displayIndex, so a refreshed page has lost its called-from flags.
    */
   private void htmlHeader(HttpRequest         httpRequest,
                           HttpResponse        httpResponse,
                           long                recordIndex,
                           int                 displayIndex,
                           int                 loadTestIndex)
   throws IOException {

      httpResponse.println("<HTML>");
      httpResponse.println("<HEAD>");
      httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
      // An EXPIRES value of 0 asks the browser not to reuse a cached copy, so every visit shows
      // the current test settings.
      httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\""+"0"+"\">");
      httpResponse.println("<TITLE>PRX: Response Test Configuration - Test ["+loadTestIndex+"]</TITLE>");
      httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
      httpResponse.println("</HEAD>");
      // The BODY tag comes from SssiGetHtmlBody with blue link colours. It is closed by
      // htmlFooter.
      httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));

      // --- Javascript: ---
      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");

      // Brings the popup to the front every time the page loads, including after each post.
      httpResponse.println("window.focus();");

      httpResponse.println("function PopupWindowAboutProxySniffer() {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
      httpResponse.println("}");

      httpResponse.println("function PopupHelp() {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpContentTestConfiguration.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
      httpResponse.println("}");

      httpResponse.println("function PopupNotImplemented() {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
      httpResponse.println("}");

      httpResponse.println("");
      httpResponse.println("function PopupWindowItemDetails(params) {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params, \"ItemDetails\", \"width=1100,height=830,resizable=yes,scrollbars=yes\");");
      httpResponse.println("}");
      httpResponse.println("function PopupDisplayVars(params) {");
      httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupModifyContentTestDisplayVarWeblet\" + params, \"ContentTestDisplayVarList\", \"width=400,height=460,resizable=yes,scrollbars=yes,status=no\");");
      httpResponse.println("}");

      // Reloads the opener one second after it is called. Both reload helpers in this class write
      // a call to it.
      httpResponse.println("function RefreshOpenerLater2() {");
      httpResponse.println("window.setTimeout(\"window.opener.location.reload();\", 1000);");
      httpResponse.println("}");

      // Focuses the opener if it is still open, closes the popup and returns false so that the
      // link is not followed.
      httpResponse.println("function PopupWindowClose() {");
      httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
      httpResponse.println("window.close();");
      httpResponse.println("return false;");
      httpResponse.println("}");

      httpResponse.println("// -->");
      httpResponse.println("</script>");


      // --- Kopfzeile: ---
      httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
      httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
      httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Response Test Configuration - Test ["+loadTestIndex+"]</SPAN></TD>");
      httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
          httpResponse.println("<TR>");
            httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><A HREF=\""+httpRequest.getRequest()+"?id="+recordIndex+"&displayIndex="+displayIndex+"\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");

            httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          httpResponse.println("</TR>");
          httpResponse.println("<TR><TD COLSPAN=6><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
          httpResponse.println("<TR>");
            httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
            httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
            httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
          httpResponse.println("</TR>");
        httpResponse.println("</TABLE>");
      httpResponse.println("</TD>");
      httpResponse.println("</TR></TABLE>");

      httpResponse.println("<HR SIZE=1>");

   }

   /**
    * Writes the deviation options in rising order: 0, 2, 5, 10, 15, 20, then 30 up to 90 in steps
    * of 10, thirteen in all. The 2 is inserted right after 0 inside the first loop. A stored value
    * outside this list leaves no option marked, and the browser then shows the first one, 0.
    */
   private void displayContentTestSizeOptions ( HttpResponse httpResponse,
                                                int           selectedVal) {

      for (int i=0; i<=20; i+=5) {
         httpResponse.println("<OPTION VALUE=\""+i+"\""+selected(selectedVal==i)+">&plusmn; "+i+" %</OPTION>");
         if (i==0) {
            // additional option for 2 %
            httpResponse.println("<OPTION VALUE=\""+2+"\""+selected(selectedVal==2)+">&plusmn; "+2+" %</OPTION>");
         }
      }
      for (int i=30; i<=90; i+=10) {
         httpResponse.println("<OPTION VALUE=\""+i+"\""+selected(selectedVal==i)+">&plusmn; "+i+" %</OPTION>");
      }
   }


   /**
    * Closes the BODY and HTML elements opened by htmlHeader. It must be the last output of
    * execute.
    */
   private void htmlFooter(HttpResponse httpResponse) {

      httpResponse.println("</BODY>");
      httpResponse.println("</HTML>");
   }


   /**
    * Returns the attribute with a leading space so that it can be appended straight after a VALUE
    * attribute, or an empty string when false.
    */
   private static String checked(boolean checked) {
      if (checked == false) return "";
      else                  return " CHECKED";
   }

   /**
    * Same pattern as checked, for OPTION elements.
    */
   private static String selected(boolean value) {
      if (value == false) return "";
      else                return " SELECTED";
   }

   /**
    * Both branches return an image of the same 7 by 10 size, so the section titles stay aligned
    * whether or not the marker is shown.
    */
   private String selectedMarker(boolean value) {
      if (value == true) {
         return "<IMG SRC=\"/syteto/webadmininterface/htdocs/smallSelect.gif\" WIDTH=7 HEIGHT=10>";
      }
      return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=7 HEIGHT=10>";
   }

   /**
    * Writes a call to RefreshOpenerLater2, so the opener reloads one second after this page loads.
    */
   private void htmlReloadMainWindow(HttpResponse httpResponse) {

      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");
      httpResponse.println("RefreshOpenerLater2();");
      httpResponse.println("// -->");
      httpResponse.println("</script>");
   }

   /**
    * Writes the same script as htmlReloadMainWindow, so in both cases it is the opener that gets
    * reloaded.
    */
   private void htmlReloadReviewContentTestIframe(HttpResponse httpResponse) {

      httpResponse.println("<script type=\"text/javascript\">");
      httpResponse.println("<!--");
      httpResponse.println("RefreshOpenerLater2();");
      httpResponse.println("// -->");
      httpResponse.println("</script>");
   }

   /**
    * Builds one SELECT with an option for every code from 100 to 599 whose HttpTestURL text does
    * not start with ***. The option equal to the given code is marked selected, and if that code
    * is not listed, no option is marked. Each option shows the code followed by its text.
    */
   private String selectHttpStatusCode(int selectedHttpStatusCode) {

      StringBuffer buffer = new StringBuffer(1024);
      buffer.append("<SELECT NAME=\"testHttpStatusCode\">\r\n");
      for (int code=100; code<=599; code++) {
         String codeText = HttpTestURL.httpStatusToString(code);
         if (codeText.startsWith("***") == false) {
            String selFlag = selected(code==selectedHttpStatusCode);
            buffer.append("<OPTION VALUE=\""+code+"\""+selFlag+">"+code+"&nbsp;"+codeText+"</OPTION>\r\n");
         }
      }
      buffer.append("</SELECT>\r\n");
      return buffer.toString();
   }

}
