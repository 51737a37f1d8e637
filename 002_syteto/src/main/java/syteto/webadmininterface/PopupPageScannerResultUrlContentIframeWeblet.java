/*
 * Renders the stored response body of one scanned URL as a small HTML page, meant to be shown
 * inside an iframe. It looks up the scan element by the Base64-decoded absoluteUrl parameter. It
 * then decides whether the bytes are shown as numbered text lines, as an image, or as a binary
 * placeholder. For text content it can also run a search over the collected lines. When that
 * search reports success, a short script moves the frame to the #searchMark anchor one second
 * after loading. The detail popup builds this frame's URL, including the optional search
 * parameters.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.util.StringTokenizer;

public class PopupPageScannerResultUrlContentIframeWeblet implements HttpdWebletInterface
{
    /**
     * HTTP servers threads call this method for every request to this URL
     *
     * @param request the http request instance of the caller thread
     * @param response the http response
     * @exception Exception may always occur ->> disconnection of the http client
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception
    {
        String  absoluteUrl   = Base64Decoder.decodeForCGI(request.getParameterString("absoluteUrlB64"));
        String  searchText    = request.getParameterString("searchText").trim();
        boolean searchActive  = (request.getParameterAsInt("searchActive") == 1);
        boolean searchSuccess = false;

        HtmlPageScannerElement pageScannerElement = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap().getPageScannerElement(absoluteUrl);

        String contentType                  = pageScannerElement.getContentType();
        byte[] responseContent              = pageScannerElement.getResponseContent();

        boolean contentIsAscii              = Lib.isAsciiContent(responseContent, 2048);
        // startsWith is case-sensitive, so only a type stored as uppercase "IMAGE..." forces the
        // non-text branch even when the ASCII check passed. A lowercase "image/gif" matches
        // neither here nor in the IMG branch below.
        if (contentType != null && contentType.startsWith("IMAGE")) contentIsAscii = false;

        response.println("<HTML>");
        response.println("<HEAD>");
        response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        response.println("</HEAD>");
        response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ",request));

        response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");

        //
        // Content direct ASCII
        //
        String contentString = null;

        if (contentIsAscii)
        {
            // new String(byte[]) decodes with the platform default charset, while the page itself
            // declares iso-8859-1.
            contentString = new String(responseContent);

            // Convert text into list of Strings

            StringTokenizer st = new StringTokenizer(contentString, "\r\n");

            int lineNum = 0;
            syteto.webadmininterface.HtmlTextSearchObject htmlTextSearchObject = new syteto.webadmininterface.HtmlTextSearchObject();

            while(st.hasMoreTokens())
            {
                String lineStr = st.nextToken();
                lineNum++;
                if (lineStr.trim().length() > 0)
                {
                    htmlTextSearchObject.add(lineNum, lineStr);
                }
            }

            // search text ...

            if (searchText.length() > 0) searchSuccess = htmlTextSearchObject.search(searchText);

            // put it out to the response

            response.println("<TR>");
            // Numbers and texts go into two side-by-side cells of one table row. Each cell is
            // produced in one piece by the search object, which by now holds the lines and any
            // search result.
            response.println("<TD NOWRAP BGCOLOR=#EEEEEE ALIGN=RIGHT>");
            response.println(htmlTextSearchObject.getHtmlLineNumbers("&nbsp;","&nbsp;<BR>"));
            response.println("</TD>");
            response.println("<TD NOWRAP BGCOLOR=#EEEEEE WIDTH=100%>");
            response.println(htmlTextSearchObject.getHtmlLineText("&nbsp;","&nbsp;<BR>"));
            response.println("</TD>");
            response.println("</TR>");
        }
        else
        {
            response.println("<TR><TD NOWRAP BGCOLOR=#EEEEEE COLSPAN=2>");
            if (contentType != null)
            {
                // Images are not inlined here. The IMG points back at the download weblet with
                // direct=1 and the URL encoded again, so the browser fetches the bytes in a second
                // request.
                if (contentType.startsWith("IMAGE"))
                    response.println("<IMG SRC=\"/syteto/webadmininterface/PopupPageScannerResultDownloadUrlWeblet?direct=1&absoluteUrlB64=" + Base64Encoder.encodeForCGI(absoluteUrl) + "\">");
                else
                    response.println("&nbsp;[binary content]&nbsp;");
            }
            else
            {
                // Without any content type, non-text bytes always get the placeholder, never an
                // image.
                response.println("&nbsp;[binary content]&nbsp;");
            }
            response.println("</TD></TR>");
        }

        response.println("</TABLE>");
        // searchSuccess stays false unless the content was treated as text, searchText was
        // non-blank after trimming, and search returned true. Only then is the script emitted, and
        // after 1000 ms it navigates to #searchMark.
        if (searchSuccess)
        {
            // jump some time later to your selected search marker

            response.println("<script type=\"text/javascript\">");
            response.println("<!--");
            response.println("function jumpLater() { ");
            response.println("window.location.href = \"#searchMark\";");
            response.println("}");
            response.println("window.setTimeout(\"jumpLater()\", 1000);");
            response.println("// -->");
            response.println("</script>");
        }
        response.println("</BODY>");
        response.println("</HTML>");

    }
}
