/*
 * Renders an iframe page that lists candidate test strings taken from one recorded HTTP response,
 * so that one can be picked as the content test of that record. execute fetches the record by id
 * through ProxyAdminNetCmd, splits the ASCII response body into tokens with ContentStringMap, runs
 * ContentStringSelector on them and writes one table row per token. selectedTestString builds the
 * marker cell of each row from the record's current content test. Both methods read id,
 * displayIndex and the two caller flags from the same request.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.ContentStringMap;
import syteto.generator.ContentStringResult;
import syteto.generator.ContentStringSelector;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

public class PopupModifyContentTestStringIframeWeblet implements HttpdWebletInterface {
    /**
     * The page skeleton (HTML head and body) is always written. The table appears only when the
     * fetched record carries a request, a response and a content test; otherwise an empty body is
     * returned.
     */
    public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {

        long id = httpRequest.getParameterAsLong("id");
        int displayIndex = httpRequest.getParameterAsInt("displayIndex");
        // A flag counts as set only when the parameter equals 1; any other number reads as false.
        boolean calledFromMainRecorderIframe = (httpRequest.getParameterAsInt("calledFromMainRecorderIframe") ==1);
        boolean calledFromReviewContentTestIframe = (httpRequest.getParameterAsInt("calledFromReviewContentTestIframe") == 1);

        httpResponse.println("<HTML>");
        httpResponse.println("<HEAD>");
        httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        httpResponse.println("</HEAD>");
        String bodyAttribute = "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"6\" MARGINHEIGHT=\"6\" TOPMARGIN=\"6\" LEFTMARGIN=\"6\" ";
        httpResponse.println(SssiGetHtmlBody.htmlBody(bodyAttribute, httpRequest));

        // The record is loaded over the admin connection at WebAdmin.adminHost and adminPort on
        // each call and is not kept between requests.
        ProxyDataRecord proxyDataRecord = (new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort)).getRecordVectorElementById(id);
        if (proxyDataRecord.hasHttpRequest() && proxyDataRecord.hasHttpResponse() && proxyDataRecord.hasHttpContentTest()) {
            // load HTTP Response from Proxy
            syteto.proxysniffer.HttpResponse response = proxyDataRecord.getHttpResponse();

            // table header
            httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
            httpResponse.println("<TR BGCOLOR=\"DDDDDD\">");
            httpResponse.println("<TD NOWRAP>&nbsp;<B>Quality</B>&nbsp;</TD>");
            httpResponse.println("<TD NOWRAP COLSPAN=2>&nbsp;<B>String</B>&nbsp;</TD>");
            httpResponse.println("</TR>");

            // Non-ASCII responses still get the header row, but no token rows.
            if (response.isAsciiContent()) {
                // build ContentStringMap
                ContentStringMap contentStringMap = new ContentStringMap();
                contentStringMap.add(response.getContentString());
                contentStringMap.removeDuplicated();

                // ... TokenString array
                ContentStringResult[] contentStringResult = contentStringMap.getTokenStrings();
                // A null token array leaves the table with only its header row.
                if (contentStringResult != null) {
                    // Decision
                    ContentStringSelector contentStringSelector = new ContentStringSelector(contentStringResult);
                    // The selector is built on the same array that the rows below read, and
                    // quality and token are read only after getDecision has run.
                    contentStringSelector.getDecision();

                    // output
                    for (int i=contentStringResult.length-1; i >= 0; i--) {
                        // Rows are written from the last array element down to index 0, so the
                        // table shows the tokens in reverse array order. Quality is printed with
                        // two decimals via Lib.formatFloat.
                        httpResponse.println("<TR>");
                        // quality value
                        httpResponse.println("<TD NOWRAP ALIGN=CENTER>" + Lib.formatFloat(contentStringResult[i].getQuality(), 2) +"</TD>");
                        // selection marker
                        httpResponse.println("<TD NOWRAP>&nbsp;" + selectedTestString(contentStringResult[i].getToken(), proxyDataRecord.getHttpContentTest(), httpRequest) + "</TD>");
                        // Token string
                        httpResponse.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(contentStringResult[i].getToken()) + "</TD>");
                        httpResponse.println("</TR>");
                    }
                }
            }

            // table trailer
            httpResponse.println("</TABLE>");
        }
        httpResponse.println("</BODY>");
        httpResponse.println("</HTML>");
    }

    /**
     * Returns the HTML for the marker cell. It is a green icon when tokenString is already the
     * active test string, otherwise a red icon linking to PopupModifyContentTestWeblet, which
     * applies the token. The request parameters are re-read here so the link carries the same id,
     * displayIndex and caller flags as the current page.
     */
    private static String selectedTestString(String tokenString, HttpContentTest httpContentTest, HttpRequest httpRequest) {
        long id = httpRequest.getParameterAsLong("id");
        int displayIndex = httpRequest.getParameterAsInt("displayIndex");
        boolean calledFromMainRecorderIframe = (httpRequest.getParameterAsInt("calledFromMainRecorderIframe") == 1);
        boolean calledFromReviewContentTestIframe = (httpRequest.getParameterAsInt("calledFromReviewContentTestIframe") == 1);

        StringBuffer sb = new StringBuffer(256);

        // selected if the token is the current test string of test method 1
        boolean checked = (httpContentTest.getTestString().compareTo(tokenString) == 0);
        // Equality alone is not enough. With test string "Welcome" and token "Welcome", the row is
        // marked only if the test method is CONTENT_TEST_STRING; under any other method the same
        // row gets the apply link.
        if (httpContentTest.getTestMethod() != HttpContentTest.CONTENT_TEST_STRING)
            checked = false;

        if (!checked) {
            // NOT selected: link to apply this token as test string
            String actionUrl = "PopupModifyContentTestWeblet?id="+id+"&displayIndex="+displayIndex;
            {
                    actionUrl += "&testMethod=" + 1;
                    // Strings are Base64-encoded for CGI so any token text fits in the query
                    // string. testStringOp1 and the second test string are copied unchanged from
                    // the current test, so only the method and the first test string are replaced.
                    actionUrl += "&testStringB64=" + Base64Encoder.encodeForCGI(tokenString);
                    actionUrl += "&testStringOp1=" + httpContentTest.getTestStringOp1();
                    actionUrl += "&testString2B64=" + Base64Encoder.encodeForCGI(httpContentTest.getTestString2());
            }

            // Caller flags are forwarded only when set, so the target page sees which iframe
            // opened it.
            if (calledFromMainRecorderIframe) {
                actionUrl += "&calledFromMainRecorderIframe=1";
            }
            if (calledFromReviewContentTestIframe) {
                actionUrl += "&calledFromReviewContentTestIframe=1";
            }
            // TARGET names the ModifyContentTest window or frame, so the apply request opens there
            // instead of replacing this iframe.
            sb.append("<A HREF=\"" + actionUrl + "\" TARGET=\"ModifyContentTest\"><IMG SRC=\"/syteto/webadmininterface/htdocs/notOkRed.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"Select & Apply\"></A>");
        } else {
            // is selected
            sb.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/okGreen.gif\" WIDTH=11 HEIGHT=10 BORDER=0>");
        }

        return sb.toString();
    }

}
