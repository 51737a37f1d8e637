/*
 * Builds the HTML fragment for the detail view of one recorded proxy data record, picked by
 * displayIndex from a DisplayListCache loaded from the session. execute first resolves the cache
 * item, falling back to a neighbour lookup driven by navAction. It then writes a head with item
 * and page selectors, navigation arrows and a request/response summary. Next comes a grid of
 * panels for the request header and content, response header, forms, content, hyperlinks and
 * content test, with a var handler iframe on the right. Most panels are iframes whose URLs carry
 * displayIndex, so separate weblets render their contents. When a panel's data is absent, a spacer
 * image of the panel's size keeps the grid aligned.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.HtmlContentParser;
import syteto.utils.HtmlParserFormTable;
import syteto.utils.Lib;

import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Server Side Include WEBLET: "dataRecordDetails.html"
 */
public class SssiGetDataRecordDetails implements HttpdSssiInterface
{
    /**
     * Pixel sizes of the layout. Each header or forms panel is an IFRAME_SINGLE_WIDTH by
     * IFRAME_SINGLE_HEIGHT iframe, and two of them share a row separated by H_SPACER. The response
     * content and hyperlink panels span three columns at IFRAME_DOUBLE_WIDTH, each with its own
     * height.
     */
    private final static int IFRAME_SINGLE_WIDTH          = 340;
    private final static int IFRAME_SINGLE_HEIGHT         = 122;
    private final static int H_SPACER                     = 12;
    private final static int V_SPACER                     = 14;
    private final static int IFRAME_DOUBLE_WIDTH          = 702;
    private final static int IFRAME_CONTENT_HEIGHT        = 120;
    private final static int IFRAME_HYPERLINK_HEIGHT      = 84;
    /**
     * Width of the gap column placed before the red assign and blue extract label columns at the
     * right edge of the left half.
     */
    private final static int H_EXTRACT_ASSIGN_SPACER      = 2;
    private final static int IFRAME_VARHANDLER_H_SPACER   = 20; // horizontale Abstand Variablen Handler von linke Datentabellen
    /**
     * Size of the var handler iframe that fills the right half of the page; the menu links
     * throughout execute load into it by its frame name.
     */
    private final static int IFRAME_VARHANDLER_WIDTH      = 310;
    private final static int IFRAME_VARHANDLER_HEIGHT     = 626;

    
    /**
     * Arrow images that mark direction. The right-pointing ones head the request row and the
     * request panels, and the left-pointing ones head the response row and every response panel.
     * The BIG variants are drawn 16x15 in the head table, the small ones 11x10 in panel titles.
     */
    private static String ARROW_BLACK_RIGHT_BIG = "/syteto/webadmininterface/htdocs/arrowBlackRightBig.gif";
    private static String ARROW_BLACK_LEFT_BIG  = "/syteto/webadmininterface/htdocs/arrowBlackLeftBig.gif";
    private static String ARROW_BLACK_RIGHT     = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
    private static String ARROW_BLACK_LEFT      = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";
    
    public SssiGetDataRecordDetails(){super();}
    
    /**
     * Renders the whole detail fragment for one record into a single buffer and returns it. The
     * only early return is the red error paragraph when no cache item can be resolved, and then
     * nothing else is written.
     */
    public String execute(String[] processingGroup,HttpRequest request,HttpdProperties props)
    throws Exception
    {
        StringBuffer                 html                  =   new StringBuffer(4096); 
        syteto.proxysniffer.HttpRequest   httpRequest           =   null;
        HttpResponse                 httpResponse          =   null;
        String                       url                   =   null;
        int                          displayIndex          =   request.getParameterAsInt("displayIndex");
        // The plain search text is trimmed, but a Base64 variant, when sent, replaces it without
        // trimming. The expand-content popup link further down sends the text back in that Base64
        // form.
        String                       searchText            =   request.getParameterString("searchText").trim();
        boolean                      searchActive          =   request.getParameterAsInt("searchActive")==1;
        
        if (request.getParameter("searchTextB64")!=null)
            searchText = Base64Decoder.decodeForCGI(request.getParameterString("searchTextB64"));
        
        // The cache is filled from the request's session, so display indexes only mean something
        // for the list that session currently holds; get yields null for an index it no longer
        // holds.
        DisplayListCache             cache                 =   new DisplayListCache();
        cache.getFromSession(request);
        DisplayListCacheItem         item                  =   cache.get(displayIndex);
        
        // Fallback for navigation links. The arrows built by displayItemNaviagtion carry a
        // neighbour's index plus a navAction. When that index is no longer in the cache, a
        // neighbour of the same kind is searched for relative to it.
        if (item==null)
        {
            // navigieren
            String navAction = request.getParameterString("navAction");
            if (navAction!=null)
            {
                // The four comparisons are separate ifs on distinct values, so at most one lookup
                // runs; an unknown navAction leaves item null and leads to the error text.
                if (navAction.equalsIgnoreCase("next"))
                    item = cache.getNextUrlCacheItem(displayIndex);
                if (navAction.equalsIgnoreCase("prev"))
                    item = cache.getPrevUrlCacheItem(displayIndex);
                if (navAction.equalsIgnoreCase("nextHtml"))
                    item = cache.getNextHtmlStatusCacheItem(displayIndex);
                if (navAction.equalsIgnoreCase("prevHtml"))
                    item = cache.getPrevHtmlStatusCacheItem(displayIndex);
                // The resolved item's own index replaces the requested one, so every iframe and
                // link URL below points at the record actually shown.
                if (item!=null)
                    displayIndex = item.getDisplayIndex();
            }
            if (item==null)
                return("<P><B><FONT COLOR=RED>Recorded item no longer valid !</FONT></B>");
        }
        
        /*
        <displayPage> <displayIndex> <requestUrl>:
        <displayPage> Seiten Nummer (geht bei jeder PageBreak Seite los)
        <displayIndex> display Index des Request URL Calls auf der Seite
        <requestUrl> Request URL
        */
        int                          itemPageNumber       =   cache.getItemPageNumber(displayIndex);
        // A page number of -1 means the item belongs to no page. It is shown as page 0 and passed
        // to pageNav as the selected page.
        if (itemPageNumber==-1)
            itemPageNumber = 0;
        String                       itemPageTitle        =   "[no page]";
        // The title is the comment of the page break record that starts the item's page; without
        // such an item the "[no page]" text stays.
        DisplayListCacheItem         itemPageCacheItem    =   cache.getItemPage(displayIndex);
        if (itemPageCacheItem!=null)
            itemPageTitle = itemPageCacheItem.getProxyDataRecord().getHttpPageBreak().getComment();
        
        // Request and response stay null when the record lacks them. Each panel below tests these
        // references, plus further properties, before drawing, and writes a spacer instead when
        // the test fails.
        ProxyDataRecord              dataRecord           =   item.getProxyDataRecord();
        if (dataRecord.hasHttpRequest())
            httpRequest = dataRecord.getHttpRequest();
        if (dataRecord.hasHttpResponse())
            httpResponse = dataRecord.getHttpResponse();

        /***************************************\ 
        * head table mit navigation             |
        \***************************************/
        if (httpRequest!=null)
        {
            // The head table is drawn only when a request exists. Its second row still works
            // without a response, because getShortResponse prints a placeholder text in that case.
            html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 WIDTH=100%><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
            html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");
            // Zeile 1 - Request
            html.append("<TR>");
            // First line of the head: the item selector, the page selector and the HTML-escaped
            // page title, followed in the next cell by the request method and escaped URL.
            html.append("<TD NOWRAP>&nbsp;<B>Item</B>&nbsp;"+itemNav(request,displayIndex,cache)+"&nbsp;<B>on Page</B>&nbsp;"+pageNav(request,itemPageNumber,cache)+"<B>: "+Lib.toHtmlText(itemPageTitle)+"</B></TD>");
            html.append("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            // A 20 pixel spacer that indents the request arrow; the response line repeats it so
            // both arrows line up.
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"" + ARROW_BLACK_RIGHT_BIG + "\" WIDTH=16 HEIGHT=15 ALT=\"HTTP Request\"></TD>");
            html.append("<TD NOWRAP>&nbsp;<B>"+httpRequest.getHttpMethod()+" "+Lib.toHtmlText(httpRequest.getUrl())+"</B></TD>");
            html.append("</TR></TABLE></TD>");
            html.append("</TR>");
            // Zeile 2 - Response
            html.append("<TR>");
            // Second line: the four neighbour arrows on the left and the one-line response summary
            // on the right, both built by the helper methods below.
            html.append("<TD NOWRAP>"+displayItemNaviagtion(cache,displayIndex)+"</TD>");
            html.append("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"" + ARROW_BLACK_LEFT_BIG + "\" WIDTH=16 HEIGHT=15 ALT=\"HTTP Response\"></TD>");
            html.append("<TD NOWRAP>&nbsp;<B>"+getShortResponse(dataRecord)+"</B></TD>");
            html.append("</TR></TABLE></TD>");
            html.append("</TR>");
            html.append("</TABLE>\r\n");
            html.append("</TD></TR></TABLE>\r\n");
        }
        // Fixed 16 pixel gap between the head and the panel grid, written even when the head is
        // skipped.
        html.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=16><BR>\r\n");

        /***************************************\ 
        * main table half 1 3/2/2 Spalten links |
        \***************************************/

        html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        
        /*************************************\
        * zeile 1 - 4                         |
        \*************************************/
        
        html.append("<TR><TD VALIGN=TOP>\r\n");
        // Left half: a nested table whose first row has five cells (request header, spacer,
        // request content, gap, red assign label). That is why the spacer row after it spans five
        // columns.
        html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>\r\n");
        
        // size1 cell
        html.append("<TR><TD>\r\n");
        /*************************************\
        * HTTP Request Header                 |
        \*************************************/
        boolean requestHeaderExists = false;
        // A request without a header object gets no panel; instead, a 1 pixel high spacer of panel
        // width keeps the column wide.
        if (httpRequest!=null)
            if (httpRequest.getHeader()!=null)
                requestHeaderExists = true;
        if (requestHeaderExists)
        {
            // NICHTS FUER NULL REQUEST HEADER !
            String assignHeaderVarsUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType=18&displayIndex=" + displayIndex;
            String assignHeaderTextVarsUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType=22&displayIndex=" + displayIndex;
            html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");
            html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2>&nbsp;");
            html.append("<B>HTTP Request Header</B>&nbsp;");
            html.append("<A HREF=\"" + assignHeaderVarsUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to HTTP Header Field\"></A>");
            html.append("&nbsp;");
            html.append("<A HREF=\"" + assignHeaderTextVarsUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to HTTP Header Field Text Pattern\"></A>");
            html.append("&nbsp;<IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10>");
            // Long host:port labels keep only their last 19 characters behind "...". For
            // "subdomain.internal.test:8443" (28 characters), substring(9) gives
            // ".internal.test:8443", shown as "....internal.test:8443". Labels of 21 characters or
            // fewer are shown whole.
            url = httpRequest.getHost()+":"+httpRequest.getPort();
            if (url.length()>21)
                url = "..." + url.substring(url.length()-18-1);
            html.append("&nbsp;&nbsp;&nbsp;<B>"+url+"</B>&nbsp;&nbsp;&nbsp;");
            // The url variable is reused for a third assignment link, type 17, which passes the
            // request's protocol, host and port as separate parameters.
            url = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType=17&protocol="+httpRequest.getProtocol()+"&host="+httpRequest.getHost()+"&port="+httpRequest.getPort();
            assignHeaderVarsUrl = url+"&displayIndex=" + displayIndex;
            html.append("<A HREF=\"" + assignHeaderVarsUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to Protocol / Host / Port\"></A>");
            
            html.append("&nbsp;</TD></TR>\r\n"); // cross reference Assign Link
            html.append("<TR><TD>\r\n"); // size1 / size2 cell
            // The header text itself is not written here; the iframe's weblet renders it from the
            // same displayIndex.
            url = "/syteto/webadmininterface/DataRecordRequestHeaderIframeWeblet?displayIndex=" + displayIndex;
            html.append("<IFRAME SRC=\"" + url + "\" WIDTH=\""+IFRAME_SINGLE_WIDTH+"\" HEIGHT=\""+IFRAME_SINGLE_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordRequestHeaderIframe\"></IFRAME>\r\n");
            html.append("</TD></TR>\r\n"); // close content cell
            html.append("</TABLE>\r\n"); 
        }
        if (!requestHeaderExists)
            html.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH="+IFRAME_SINGLE_WIDTH+" HEIGHT=1>");
        
        // Closes the request header cell, adds the H_SPACER column and opens the request content
        // cell.
        html.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + H_SPACER + " HEIGHT=1></TD><TD>\r\n"); // grey space btw size1 size1
        
        // size1 cell
        /*************************************\
        * HTTP Request Content                |
        \*************************************/
        boolean requestContentExists = false;
        // Request content counts as present only for a positive content length, so a request with
        // length zero gets the spacer.
        if (httpRequest!=null)
            if (httpRequest.getContentLength()>0)
                requestContentExists = true;
        if (requestContentExists)
        {
            html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");
            String requestContentRefreshUrl = "/syteto/webadmininterface/GetDataRecordRequestContentWeblet?displayIndex=" + displayIndex;
            html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP>&nbsp;<B>HTTP Request Content</B>&nbsp;");
            // A missing Content-Type still shows the assign link; only a type starting with
            // multipart/form-data, in any case, hides it.
            String tmpContentType = httpRequest.getHeaderField("Content-Type"); 
            if (tmpContentType==null || !tmpContentType.toLowerCase().startsWith("multipart/form-data")) // varHandler disabled when we have a upload 
            {
                String assignVarsUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType=13";
                assignVarsUrl += "&displayIndex=" + displayIndex;
                // The onClick runs getRequestContentIframeSelectedTextForReplace before the link
                // loads the type 13 menu into the var handler iframe.
                html.append("<A HREF=\"" + assignVarsUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandler12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to Request-Content Pattern\" onClick=\"getRequestContentIframeSelectedTextForReplace()\"></A>&nbsp;");
            }
            // mit XML varHandler ?
            if (httpRequest.isXmlRequest())
            {
                // The XML variant opens a popup through a script call instead of targeting the var
                // handler iframe.
                String assignVarsUrl = "javascript:PopupWindowXmlRequestContent('?displayIndex=" + displayIndex + "')";
                html.append("&nbsp;<A HREF=\"" + assignVarsUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerXML32x12.gif\" WIDTH=32 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to XML data\"></A>&nbsp;&nbsp;&nbsp;");
            }
            html.append("<IMG SRC=\"" + ARROW_BLACK_RIGHT + "\" WIDTH=11 HEIGHT=10>");
            // Download fetches the raw request body from its own weblet, while the iframe below
            // shows the body for reading.
            html.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<A HREF=\"" + requestContentRefreshUrl + "\"><B>Download</B></A>");
            html.append("&nbsp;</TD></TR>\r\n"); // cross reference Assign Link
            html.append("<TR><TD>\r\n"); // super cell
            url = "/syteto/webadmininterface/DataRecordRequestContentIframeWeblet?displayIndex=" + displayIndex;
            html.append("<IFRAME SRC=\"" + url + "\" WIDTH=\""+IFRAME_SINGLE_WIDTH+"\" HEIGHT=\""+IFRAME_SINGLE_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordRequestContentIframe\"></IFRAME>\r\n");
            html.append("</TD></TR>\r\n"); // close super cell           
            html.append("</TABLE>\r\n"); 
        }
        if (!requestContentExists)
            html.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH="+IFRAME_SINGLE_WIDTH+" HEIGHT=1>");
        // Ends the first row with the narrow gap and the red column holding the vertical assign
        // label image.
        html.append("</TD><TD>"+xxxImg(H_EXTRACT_ASSIGN_SPACER,1)+"</TD><TD BGCOLOR=\"RED\">"+assignVarImg()+"</TD>"); // Assign Vars
        
        html.append("</TR>\r\n");
        // A 28 pixel vertical gap across all five columns separates the request row from the
        // response rows.
        html.append("<TR><TD COLSPAN=5><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=28></TD></TR>\r\n");
        html.append("<TR><TD>\r\n");
        
        // size 1 cell
        /*************************************\
        * HTTP Response Header                |
        \*************************************/
        boolean responseHeaderExists = false;
        // Response panels mirror the request ones but offer extract menus, selected by
        // varExtractorType, instead of assign menus.
        if (httpResponse!=null)
            if (httpResponse.getHeader()!=null)
                responseHeaderExists = true;
        if (responseHeaderExists)
        {
            html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");
            String assignHeaderVarsUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=extractVarMenu&varExtractorType=25";
            assignHeaderVarsUrl += "&displayIndex=" + displayIndex;
            html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2>&nbsp;");
            html.append("<B>HTTP Response Header</B>&nbsp;");
            html.append("<A HREF=\"" + assignHeaderVarsUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Extract Var from HTTP Header Field\"></A>");
            html.append("&nbsp;");
            html.append("<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>");
            html.append("&nbsp;</TD></TR>\r\n"); // cross reference Assign Link
            html.append("<TR><TD>\r\n"); // size1 / size2 cell
            url = "/syteto/webadmininterface/DataRecordResponseHeaderIframeWeblet?displayIndex=" + displayIndex;
            html.append("<IFRAME SRC=\"" + url + "\" WIDTH=\""+IFRAME_SINGLE_WIDTH+"\" HEIGHT=\""+IFRAME_SINGLE_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordResponseHeaderIframe\"></IFRAME>\r\n");
            html.append("</TD></TR>\r\n"); // close size1 cell
            html.append("</TABLE>\r\n"); 
        }
        // Without a response header, the spacer reserves 150 pixels of height as well as the panel
        // width, so the forms panel beside it and the rows below keep their position.
        if (!responseHeaderExists)
            html.append(xxxImg(IFRAME_SINGLE_WIDTH,150));
        
        html.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + H_SPACER + " HEIGHT=1></TD><TD>\r\n"); // grey space btw size1 size1
        // size1 cell
        /*************************************\
        * HTTP Response forms                 |
        \*************************************/
        boolean responseFormsExists = false;
        // Forms panel: shown only for a response with HTML content whose decompressed body has at
        // least one form. The parser here only detects and counts the forms; the iframe's weblet
        // renders the list.
        if (httpResponse!=null)
        {
            if (httpResponse.containsHtmlContent())
            {
                HtmlContentParser htmlParser = new HtmlContentParser(httpResponse.getDecompressedContent(),null);
                if (htmlParser.hasForms())
                {
                    responseFormsExists = true; // next cells are depending
                    HtmlParserFormTable formTable = htmlParser.getFormTable();
                    html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");
                    html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2>&nbsp;");
                    html.append("<B>HTTP Response Content</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;&nbsp;<B>Forms Extract</B>&nbsp;&nbsp;");
                    // The count gets a plural "s" only above one, so 1 gives "(1 Form)" and 3
                    // gives "(3 Forms)".
                    html.append("(" + formTable.size() + " Form" + ((formTable.size()>1)?"s":"") + ")&nbsp;</TD></TR>\r\n");
                    html.append("<TR><TD>\r\n");
                    
                    url = "/syteto/webadmininterface/DataRecordResponseFormsIframeWeblet?displayIndex=" + displayIndex;
                    html.append("<IFRAME SRC=\"" + url + "\" WIDTH=\""+IFRAME_SINGLE_WIDTH+"\" HEIGHT=\""+IFRAME_SINGLE_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordResponseFormsIframe\"></IFRAME>\r\n");
                    html.append("</TD></TR>\r\n"); // close size1 cell                   
                    html.append("</TABLE>\r\n"); 
                }
            }
        }
        
        // Without forms, the cell gets a 1 pixel high spacer of panel width.
        if (!responseFormsExists)
            html.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH="+IFRAME_SINGLE_WIDTH+" HEIGHT=1>");       
        
        // The gap and the blue extract column span seven rows: this one, the three content rows
        // below and the three spacer rows between them. Because these two columns are taken, the
        // following rows use COLSPAN=3 for the remaining cells.
        html.append("</TD><TD ROWSPAN=7>"+xxxImg(H_EXTRACT_ASSIGN_SPACER,1)+"</TD><TD ROWSPAN=7 BGCOLOR=\"BLUE\">"+extractVarImg()+"</TD>"); // Response Content
        html.append("</TR>\r\n");
        /*************************************\
        * zeile 2                             |
        \*************************************/
        html.append("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14></TD></TR>\r\n");
        /*************************************\
        * zeile 3                             |
        \*************************************/
        html.append("<TR><TD COLSPAN=3>\r\n");
        boolean responseContentExists = false;
        // Response content panel: needs a response that reports content, and spans the three left
        // columns at double width.
        if (httpResponse!=null && httpResponse.hasContent())
        {
            responseContentExists = true;
            html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");           
            // Content type, length and the ASCII flag are read once and reused for XML detection,
            // the title, the links and the search form.
            String contentType = httpResponse.getContentType();
            int    contentLength = httpResponse.getContentLength();
            boolean isAscii = httpResponse.isAsciiContent();
            
            // xml Content ???
            boolean isXML = false;
            // XML detection runs only for non-empty ASCII content. A content type containing "xml"
            // but not "html" counts as XML, so "application/xml" does and "application/xhtml+xml"
            // does not. A type mentioning html is never XML. With no type or any other type, the
            // first trimmed content line must start with "<?xml" or "<?XML".
            if (contentLength>0)
            {
                if (isAscii)
                {
                    if (contentType!=null)
                        isXML = contentType.toLowerCase().indexOf("xml")>=0 && contentType.toLowerCase().indexOf("html")==-1;
                    if (!isXML)
                    {
                        if (contentType!=null && contentType.toLowerCase().indexOf("html")>=0) // HTML will be tested by HtmlParser and extractor will be set
                            isXML = false;
                        else
                        {
                            // simple string test vor <?xml im trimmed Content
                            Vector contentStringVector = httpResponse.getTrimmedContentStringVector(1,true);
                            // Only the first element of the returned vector is checked; an empty
                            // vector leaves isXML false.
                            if (contentStringVector.size()>0)
                            {
                                String firstLine = (String)contentStringVector.elementAt(0);
                                if (firstLine.startsWith("<?xml") || firstLine.startsWith("<?XML"))
                                    isXML = true;
                            }
                        }
                    }
                }
            }
            
            html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP COLSPAN=2>");
            html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>\r\n");
            html.append("<TR><TD NOWRAP>&nbsp;");
            html.append("<B>HTTP Response Content</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>");
            
            // The title shows the formatted byte count and, when a type is known, its subtype.
            html.append("&nbsp;&nbsp;&nbsp;<B>" + Lib.formatInt(contentLength) +" Bytes</B>");
            if (contentType!=null)
            {
                // Tokenizing on "/" shows the second token when there are at least two, so
                // "text/html; charset=UTF-8" yields "html; charset=UTF-8". A type without a slash
                // is shown whole.
                StringTokenizer tokenizer = new StringTokenizer(contentType,"/");
                if (tokenizer.countTokens()==1)
                    html.append("&nbsp;<B>"+Lib.toHtmlText(contentType)+"</B>");
                else
                {
                    tokenizer.nextToken();
                    html.append("&nbsp;<B>"+Lib.toHtmlText(tokenizer.nextToken())+"</B>");
                }
            }
            html.append("&nbsp;&nbsp;");
            // Line-pattern extraction needs text content, so binary responses get no extract link
            // here.
            if (isAscii)
            {
                url = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?action=extractVarMenu&varExtractorType=21";
                url += "&displayIndex=" + displayIndex;
                html.append("&nbsp;<A HREF=\"" + url + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtract12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Extract Var from Text Line Pattern\" onClick=\"getResponseContentIframeSelectedText()\"></A>&nbsp;");
            }
            // Exactly one popup link appears: the XML extractor for XML content, otherwise the
            // expand-content popup.
            if (isXML)
            {
                url = "javascript:PopupWindowXmlResponseContent('?displayIndex=" + displayIndex + "')";
                html.append("&nbsp;<A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varHandlerExtractXML32x12.gif\" WIDTH=32 HEIGHT=12 BORDER=0 TITLE=\"Extract Var from XML data\"></A>&nbsp;");
            }
            if (!isXML)
            {
                url = "javascript:PopupWindowResponseContent('?displayIndex=" + displayIndex;
                // The expand popup gets the search only when a search is active and non-empty. The
                // text is Base64-encoded for the quoted script argument, and execute decodes
                // searchTextB64 when it comes back.
                if (searchActive && searchText.length()>0)  
                    url += "&searchActive=1&searchTextB64="+Base64Encoder.encodeForCGI(searchText);
                url += "')";
                html.append("&nbsp;<A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Expand Content\"></A>&nbsp;");
            }
            
            // Download requests the binary content weblet with download=1; the Display link below
            // uses download=0.
            String binaryUrl = "/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?displayIndex=" + displayIndex;
            html.append("&nbsp;&nbsp;&nbsp;<A HREF=\"" + binaryUrl + "&download=1\"><B>Download</B></A>");
            // Display is offered only for content types starting with text/html, in any case. Its
            // target window name includes displayIndex, so each record opens in its own named
            // window.
            if (contentType!=null && contentType.toLowerCase().startsWith("text/html"))
            {
                html.append("&nbsp;&nbsp;&nbsp;<A HREF=\"" + binaryUrl + "&download=0\" TARGET=\"dispWebIndex"+displayIndex+"\"><B>Display</B></A>");
            }
            // 4 cells ends ganz rechts
            html.append("&nbsp;</TD><TD NOWRAP>");
            html.append("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=14 HEIGHT=1></TD><TD NOWRAP ALIGN=RIGHT HEIGHT=20>");
            // The search form submits by GET straight into the content iframe by its name. A
            // search therefore reloads only that iframe, with searchActive=1 and the typed text,
            // and not this page.
            if (isAscii)
            {
                url = "/syteto/webadmininterface/DataRecordResponseContentIframeWeblet";
                html.append("<FORM method=\"GET\" style=\"display: inline\" TARGET=\"DataRecordResponseContentIframe\" action=\""+url+"\">");
                html.append("<INPUT TYPE=HIDDEN NAME=\"displayIndex\" VALUE=\""+displayIndex+"\">");
                html.append("<INPUT TYPE=HIDDEN NAME=\"searchActive\" VALUE=\"1\">");
                
                html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
                // The current search text is escaped before it goes into the value attribute, so
                // the field shows the last search.
                html.append("<TD bgcolor=\"#BBBBBB\"><input type=\"text\" class=\"smallFormText\" size=\"20\" name=\"searchText\" maxlength=\"512\" value=\""+Lib.toHtmlText(searchText,false)+"\"</TD>");
                html.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
                html.append("<TD bgcolor=\"#BBBBBB\"><INPUT TYPE=\"SUBMIT\" VALUE=\"search\" class=\"smallFormText\" style=\"color:red; font-weight:bold\"></TD>");
                html.append("<TD>&nbsp;</TD>");
                html.append("</TR></TABLE>");
                
                html.append("</FORM>");
            }
            else
                html.append("&nbsp;");
            // End 4 cells close the other implicitly
            html.append("</TD></TR></TABLE>\r\n"); // close title table
            html.append("</TD></TR>\r\n"); // close title cell
            html.append("<TR><TD>\r\n"); // super cell
            // The initial iframe URL repeats an active search, so the content opens already
            // searched. The one-argument URLEncoder.encode uses the platform's default charset.
            url = "/syteto/webadmininterface/DataRecordResponseContentIframeWeblet?displayIndex=" + displayIndex;
            if (searchActive && searchText.length()>0)  
                url += "&searchActive=1&searchText="+URLEncoder.encode(searchText);
            // The frame name DataRecordResponseContentIframe is the target of the search form
            // above.
            html.append("<IFRAME SRC=\"" + url + "\" WIDTH=\""+IFRAME_DOUBLE_WIDTH+"\" HEIGHT=\""+IFRAME_CONTENT_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordResponseContentIframe\"></IFRAME>\r\n");
            html.append("</TD></TR>\r\n"); // close super cell
            html.append("</TABLE>\r\n"); 
        }
        // evtl leere Tabelle
        if (!responseContentExists)
            html.append(xxxImg(710,156));
        // Closes the content row whether it holds the panel or the 710 by 156 spacer.
        html.append("</TD></TR>\r\n");
        /*************************************\
        * zeile 4                             |
        \*************************************/
        html.append("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14></TD></TR>\r\n");
        html.append("<TR><TD COLSPAN=3>\r\n");
        // The hyperlink panel appears for any response with HTML content, even one without links;
        // the iframe's weblet does the extraction.
        boolean hyperlinksExist = false;
        if (httpResponse!=null)
        {
            if (httpResponse.containsHtmlContent())
            {
                hyperlinksExist = true;
                html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");
                html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\"><TD NOWRAP>&nbsp;<B>HTTP Response Content</B>&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>");
                html.append("&nbsp;&nbsp;&nbsp;<B>Unique Hyperlinks Extract</B>&nbsp;</TD></TR>\r\n");
                html.append("<TR><TD>\r\n"); // super cell
                url = "/syteto/webadmininterface/DataRecordResponseHyperlinkIframeWeblet?displayIndex=" + displayIndex;
                html.append("<IFRAME SRC=\"" + url + "\" WIDTH=\""+IFRAME_DOUBLE_WIDTH+"\" HEIGHT=\""+IFRAME_HYPERLINK_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordResponseHyperlinkIframe\"></IFRAME>\r\n");
                html.append("</TD></TR>\r\n"); // close super cell
                html.append("</TABLE>\r\n"); 
            }
        }
        // Without HTML content, a 710 by 113 spacer keeps the row height.
        if (!hyperlinksExist)
            html.append(xxxImg(710,113));
        html.append("</TD></TR>\r\n"); // main row      
        
        /*************************************\
        * zeile 5                             |
        \*************************************/
        html.append("<TR><TD COLSPAN=3><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14></TD></TR>\r\n");
        html.append("<TR><TD COLSPAN=3>\r\n");        
        // The last row of the left half is the content test title bar built by displayContentTest;
        // it is written for every record.
        html.append(displayContentTest(dataRecord,displayIndex));
        html.append("</TD></TR>\r\n"); // main row   
        
        
        // Closes the left half's nested table and its outer cell.
        html.append("</TABLE>\r\n"); // main table
        html.append("</TD>");
        
        /***************************************\ 
        * main table half 2 zeile1 2 spalten    |
        \***************************************/
        html.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + IFRAME_VARHANDLER_H_SPACER + " HEIGHT=1></TD>"); // grey space btw character pos
        // Right half: the var handler panel sits in the outer table's third cell, after a column
        // IFRAME_VARHANDLER_H_SPACER pixels wide.
        html.append("<TD VALIGN=TOP>"); // var handler
        
        // Base URL for the var handler. The three toolbar buttons below append their action
        // parameter to it, and the iframe uses it with an optional carried-over context.
        String dataRecordVarHandlerIframeUrl = "/syteto/webadmininterface/DataRecordVarHandlerIframeWeblet?displayIndex=" + displayIndex;
        
        html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>\r\n");
        html.append("<TR BGCOLOR=\"#999999\"><TD>");
        html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0></TR>");
        html.append("<TD NOWRAP HEIGHT=19>&nbsp;<B>Var Handler</B>&nbsp;</TD>");
        // var finder menu button
        html.append("<TD ALIGN=RIGHT NOWRAP WIDTH=100%><A HREF=\"" + "javascript:PopupWindowVarFinder()" + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varFinder12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Var Finder\"></A>&nbsp;</TD>");
        // url rewrite menu Button
        String urlRewriteMenuUrl = dataRecordVarHandlerIframeUrl+"&action=askUrlRewriting";
        // Each narrow spacer cell separates two toolbar buttons.
        html.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=3 HEIGHT=1></TD>");
        html.append("<TD ALIGN=RIGHT NOWRAP WIDTH=100%><A HREF=\"" + urlRewriteMenuUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/addUrlRewrite.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Enable dynamic URL rewriting\"></A>&nbsp;</TD>");
        // erzeuge neue stand alone Var Button
        String createVarMenuUrl = dataRecordVarHandlerIframeUrl+"&action=askCreateNewVar";
        html.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=3 HEIGHT=1></TD>");
        html.append("<TD ALIGN=RIGHT NOWRAP WIDTH=100%><A HREF=\"" + createVarMenuUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varNeu12x12.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Create New Stand-Alone Var\"></A>&nbsp;</TD>");
        // delete All Vars Button
        String deleteAllVarsMenuUrl = dataRecordVarHandlerIframeUrl+"&action=askDeleteAllVars";
        html.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
        html.append("<TD ALIGN=RIGHT NOWRAP>"+xxxImg(2,1)+"<A HREF=\"" + deleteAllVarsMenuUrl + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDelete.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Delete All Vars\"></A>&nbsp;</TD>");
        html.append("</TR></TABLE>");
        html.append("</TD></TR>");
        
        // uebernehme kompletten Variablen-Kontext einer vorherigen Iframe Url
        url = request.getParameter("varHandlerContextB64");
        // A previous var handler context is carried over by appending it to the iframe URL.
        // varHandlerContextB64 is decoded and wins when both parameters are sent; otherwise
        // varHandlerContextEncoded is appended unchanged. Since the base URL already holds
        // "?displayIndex=", the appended text must begin with "&" to add parameters.
        if (url != null)
        {
            Base64Decoder base64Decoder = new Base64Decoder(url,true);
            dataRecordVarHandlerIframeUrl += base64Decoder.processString();
        }
        else
        {
            url = request.getParameter("varHandlerContextEncoded");
            if (url != null)
            {
                dataRecordVarHandlerIframeUrl += url;
            }
        }
               
        html.append("<TR><TD>\r\n");
        // The full URL, including any appended context, goes through Lib.toHtmlText before it is
        // placed in the SRC attribute. The frame name set here is the target that every menu link
        // above relies on.
        html.append("<IFRAME SRC=\"" + Lib.toHtmlText(dataRecordVarHandlerIframeUrl,false) + "\" WIDTH=\""+IFRAME_VARHANDLER_WIDTH+"\" HEIGHT=\""+IFRAME_VARHANDLER_HEIGHT+"\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"DataRecordVarHandlerIframe\"></IFRAME>\r\n");
        html.append("</TD></TR>\r\n");
        html.append("</TABLE>\r\n");
        
        
        // Closes the var handler cell, its row and the outer table opened before the left half.
        html.append("</TD></TR></TABLE>"); // main table
                                
        return html.toString();
    }


    
    /**
     * Escapes text for HTML display. < and > become numeric entities, quote, ampersand and
     * apostrophe become entities, and each space becomes &nbsp; and each tab four of them. With
     * allowHtmlFontTags, angle brackets and curly braces are also wrapped in blue bold FONT tags.
     * With the flag false, "a <b>" becomes "a&nbsp;&#060;b&#062;". A null text throws at the
     * length call.
     */
    public static String htmlToHtml(String text,boolean allowHtmlFontTags)
    {
        StringBuffer htmlText = new StringBuffer(512);
        int len = text.length();
        char charAt;
        for(int ii=0;ii<len;ii++)
        {
            charAt = text.charAt(ii);
            switch(charAt)
            {
                case '<':  
                    if (allowHtmlFontTags) 
                        htmlText.append("<FONT COLOR=BLUE><B>"); // auffaelliger machen
                    htmlText.append("&#060;");
                    if (allowHtmlFontTags) 
                        htmlText.append("</B></FONT>");
                    break;
                case '>': 
                    if (allowHtmlFontTags) 
                        htmlText.append("<FONT COLOR=BLUE><B>"); // auffaelliger machen
                    htmlText.append("&#062;");
                    if (allowHtmlFontTags) 
                        htmlText.append("</B></FONT>");
                    break;
                // These three characters are escaped the same way whether or not highlighting is
                // on.
                case '"': htmlText.append("&quot;");break;
                case '&': htmlText.append("&amp;");break;
                case '\'':htmlText.append("&#039;");break;
                // zwei wichtige zeichen, falls diese innerhalb eines formulars als value gesetzt wird ...
                case '{':
                    if (allowHtmlFontTags) 
                        htmlText.append("<FONT COLOR=BLUE><B>"); // auffaelliger machen
                    // The brace itself is written unchanged; only the FONT wrapping around it
                    // depends on the flag.
                    htmlText.append('{');
                    if (allowHtmlFontTags) 
                        htmlText.append("</B></FONT>");
                    break;
                case '}':
                    if (allowHtmlFontTags) 
                        htmlText.append("<FONT COLOR=BLUE><B>"); // auffaelliger machen
                    htmlText.append('}');
                    if (allowHtmlFontTags) 
                        htmlText.append("</B></FONT>");
                    break;
                // Spaces and tabs become non-breaking spaces, so runs of whitespace keep their
                // width when rendered.
                case ' ':htmlText.append("&nbsp;");break;
                case '\t':htmlText.append("&nbsp;&nbsp;&nbsp;&nbsp;");break;
                default:htmlText.append(charAt);break;
            }
        }
        return htmlText.toString();
    }    
    
    /**
     * Builds the one-line response summary: the status, the escaped status text in parentheses
     * when present, and, for responses with content, the quoted content type (or a placeholder)
     * and the length formatted by Lib.formatInt. For status 404 with text "Not Found" and no
     * content, the result is "404 (Not Found)".
     */
    public static String getShortResponse(ProxyDataRecord dataRecord)
    {
        StringBuffer resultLine = new StringBuffer(128);
        if (dataRecord.hasHttpResponse())
        {
            HttpResponse httpResponse = dataRecord.getHttpResponse();
            resultLine.append(httpResponse.getStatus());
            String statusText = httpResponse.getStatusText();
            if (statusText!=null)
                resultLine.append(" ("+Lib.toHtmlText(statusText)+")");
            if (httpResponse.hasContent())
            {
                resultLine.append(" ");
                String contentType = httpResponse.getContentType();
                if (contentType!=null)
                    resultLine.append("\""+Lib.toHtmlText(contentType)+"\"");
                else
                    resultLine.append("\""+"--- no content type ---"+"\"");
                resultLine.append(" ("+Lib.formatInt(httpResponse.getContentLength())+" bytes)");
            }
        }
        else
            resultLine.append("[--- no http response data ---]");
        return resultLine.toString();
    }   
    
    /**
     * Returns the response content type unescaped. The placeholder text is returned both when
     * there is no response and when the response has no content type.
     */
    public static String getResponseContentType(ProxyDataRecord dataRecord)
    {
        String contentType = "--- no content type ---";
        if (dataRecord.hasHttpResponse())
        {
            HttpResponse httpResponse = dataRecord.getHttpResponse();
            contentType = httpResponse.getContentType();
            if (contentType==null)
                contentType = "--- no content type ---";
        }
        return contentType;
    }   
    
    /**
     * Builds an embedded preview for binary response content; the URL parameter here is named
     * index, unlike displayIndex elsewhere. Returns an empty string for ASCII content, missing
     * content or type, and types that match neither branch.
     */
    private static String getBinaryContentInfo(int index,ProxyDataRecord dataRecord)
    {
        StringBuffer html = new StringBuffer(256);
        if (dataRecord.hasHttpResponse())
        {
            syteto.proxysniffer.HttpRequest httpRequest = dataRecord.getHttpRequest();
            HttpResponse httpResponse = dataRecord.getHttpResponse();
            if (httpResponse.hasContent())
            {
                String contentType = httpResponse.getContentType();
                if (contentType!=null)
                {
                    // Only non-ASCII content is previewed; the image branch checks the content
                    // type's start against "IMAGE" exactly as written.
                    if (!httpResponse.isAsciiContent())
                    {
                        // IMG
                        if (contentType.startsWith("IMAGE"))
                        {
                            String imgSrc = "/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?index=" + index;
                            html.append("<IMG SRC=\"" + imgSrc + "\" TITLE=\"HTTP Response Data (Content)\">");
                        }
                        else if (contentType.indexOf("SHOCKWAVE")>=0 || httpRequest.getPlainFile().endsWith(".swf"))
                        {
                            // Shockwave content, recognised by "SHOCKWAVE" in the type or a
                            // requested file ending in .swf, gets an object element plus a script
                            // that can also write an embed element.
                            String imgSrc = "/syteto/webadmininterface/GetDataRecordBinaryContentWeblet?index=" + index;
                            html.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\">\r\n");
                            html.append("<param name=\"movie\" value=\"" + imgSrc + "\">\r\n");
                            html.append("<param name=\"quality\" value=\"high\">\r\n");
                            html.append("</object>\r\n");
                            
                            html.append("<script language=JavaScript>\r\n");
                            html.append("<!--\r\n");
                            html.append("var plugin = (navigator.mimeTypes && navigator.mimeTypes[\"application/x-shockwave-flash\"]) ? navigator.mimeTypes[\"application/x-shockwave-flash\"].enabledPlugin : 0;\r\n");
                            // The embed is written only when the browser lists a Flash plugin
                            // whose description, read from one character before its first ".",
                            // parses to 4 or more.
                            html.append("if (plugin && parseInt(plugin.description.substring(plugin.description.indexOf(\".\")-1)) >= 4 )\r\n");
                            html.append("{\r\n");
                            html.append("   document.write('<embed src=\"" + imgSrc + "\" quality=high');\r\n");
                            html.append("   document.write(' width=300 height=180');\r\n");
                            html.append("   document.write(' type=\"application/x-shockwave-flash\" >');\r\n");
                            html.append("}\r\n");
                            html.append("//-->\r\n");
                            html.append("</script>\r\n");
                        }
                    }
                }
            }
        }
        return html.toString();
    }   
        
    /**
     * Returns the XXXXXX.gif image at the given width and height, without border or alt text. The
     * methods of this class use it as a spacer that holds rows and columns at fixed sizes.
     */
    private static String xxxImg(int w,int h)
    {
        return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + w + " HEIGHT=" + h + " BORDER=0 ALT=\"\">";
    }
    
    /**
     * Fixed-size label images for the red assign column and the blue extract column of the left
     * half.
     */
    private static String assignVarImg()
    {
        return "<IMG SRC=\"/syteto/webadmininterface/htdocs/varAssignText.gif\" WIDTH=14 HEIGHT=74 BORDER=0 ALT=\"\">";
    }
    
    private static String extractVarImg()
    {
        return "<IMG SRC=\"/syteto/webadmininterface/htdocs/varExtractText.gif\" WIDTH=14 HEIGHT=77 BORDER=0 ALT=\"\">";
    }
        
    /**
     * Builds the item selector, preselecting selectedIndex. Changing the selection loads
     * dataRecordDetails.html with the chosen index through the onChange script, not by submitting
     * the form.
     */
    private String itemNav(HttpRequest request,int selectedIndex,DisplayListCache displayListCache)
    {
        StringBuffer html = new StringBuffer(1024);
        DisplayListCacheItem[] cache = displayListCache.getItemList();
        html.append("<FORM style=\"display: inline\" NAME=\"displayIndexForm\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">\r\n");
        html.append("<SELECT class=\"smallFormText\" NAME=\"displayIndex\" onChange=\"window.location.href = '/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=' + displayIndexForm.displayIndex.value\">\r\n");
        for(int ii=0;ii<cache.length;ii++)
        {
            ProxyDataRecord dataRecord = cache[ii].getProxyDataRecord();
            // Only HTTP data records with both request and response get an option, labelled and
            // valued by display index. Page breaks and incomplete records are left out, so the
            // numbers can have gaps.
            if (dataRecord!=null && dataRecord.isDataTypeHttpData() && dataRecord.hasHttpRequest() && dataRecord.hasHttpResponse())
            {
                html.append("<OPTION class=\"smallFormText\" VALUE=\""+cache[ii].getDisplayIndex()+"\""+selected(selectedIndex==cache[ii].getDisplayIndex())+">"+cache[ii].getDisplayIndex()+"</OPTION>\r\n");
            }
        }
        html.append("</SELECT>\r\n");
        html.append("</FORM>\r\n");
        
        return html.toString();
    }
    
    /**
     * Builds the page selector from page break items. Each break followed by a complete HTTP item
     * gives one option, valued by that item's display index and labelled with its page number, so
     * choosing a page jumps to its first item.
     */
    private String pageNav(HttpRequest request,int selectedPage,DisplayListCache displayListCache)
    {
        StringBuffer html = new StringBuffer(1024);
        DisplayListCacheItem[] cache = displayListCache.getItemList();
        html.append("<FORM style=\"display: inline\" NAME=\"displayPageForm\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">\r\n");
        html.append("<SELECT class=\"smallFormText\" NAME=\"displayIndex\" onChange=\"window.location.href = '/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=' + displayPageForm.displayIndex.value\">\r\n");
        for(int ii=0;ii<cache.length;ii++)
        {
            ProxyDataRecord dataRecord = cache[ii].getProxyDataRecord();
            // The ii<cache.length-1 check keeps cache[ii+1] inside the array, so a page break at
            // the end of the list gets no option.
            if (dataRecord!=null && dataRecord.isDataTypePageBreak() && ii<cache.length-1) // PageBreak Index, nicht HTTP Index
            {
                int pageNumber = displayListCache.getItemPageNumber(cache[ii+1].getDisplayIndex());
                ProxyDataRecord nextDataRecord = cache[ii+1].getProxyDataRecord();
                // A page whose break is followed by a non-HTTP item, or by one lacking request or
                // response, is left out. The option is preselected when its page number equals
                // selectedPage.
                if (nextDataRecord.isDataTypeHttpData() && nextDataRecord.hasHttpRequest() && nextDataRecord.hasHttpResponse()) // next must be HTTP 
                    html.append("<OPTION class=\"smallFormText\" VALUE=\""+cache[ii+1].getDisplayIndex()+"\""+selected(selectedPage==pageNumber)+">"+pageNumber+"</OPTION>\r\n");
            }
        }
        html.append("</SELECT>\r\n");
        html.append("</FORM>\r\n");
        
        return html.toString();
    }
    
    /**
     * Returns the SELECTED attribute text for the preselected option, or an empty string
     * otherwise.
     */
    private static String selected(boolean selected)
    {
        if (selected)
            return(" SELECTED");
        return("");
    }
    
    /**
    * zeigt den Content-Test Algorithmus des Records mit Link zum Aendern
    */
    private String displayContentTest(ProxyDataRecord currentRecord,int displayIndex)
    {
        // Builds the content test title bar. It starts from the "None" description, which stays
        // for any test method other than the two handled cases. Each description is a link that
        // opens the modify popup with the record id and displayIndex.
        StringBuffer html = new StringBuffer(1024);
        HttpContentTest httpContentTest = currentRecord.getHttpContentTest();
        
        // Each description ends with "</B>", which closes the bold opened in the title cell at the
        // end of this method.
        String contentTestDesc = "[<A HREF=\"javascript:PopupModifyContentTest('?id=" + currentRecord.getId() + "&displayIndex=" + displayIndex + "')\">None</A>]</B>";
        
        switch(httpContentTest.getTestMethod())
        {
            case HttpContentTest.CONTENT_TEST_STRING:
            {   
                String testString1Trunced = "\"" + httpContentTest.getTestString() + "\"";
                // A non-empty second test string is joined to the first by OR or AND, per the
                // first operator: "Welcome" and "Logout" with OR give "Welcome" OR "Logout",
                // quotes included.
                if (httpContentTest.getTestString2().length()>0)
                {
                    if (httpContentTest.getTestStringOp1()==HttpContentTest.TEST_STRING_OP_OR)
                        testString1Trunced+=" OR ";
                    if (httpContentTest.getTestStringOp1()==HttpContentTest.TEST_STRING_OP_AND)
                        testString1Trunced+=" AND ";
                    testString1Trunced+="\""+httpContentTest.getTestString2() + "\"";
                }
                // The joined text goes through Lib.truncateString with limit 50 and suffix " ..."
                // before it is escaped for display.
                contentTestDesc = "[<A HREF=\"javascript:PopupModifyContentTest('?id=" + currentRecord.getId() + "&displayIndex=" + displayIndex + "')\">Test String</A>]</B> = " + Lib.toHtmlText(Lib.truncateString(testString1Trunced,50," ..."));
                break;
            }
            case HttpContentTest.CONTENT_TEST_SIZE:
                // The size test shows its allowed deviation as a plus-minus percentage.
                contentTestDesc = "[<A HREF=\"javascript:PopupModifyContentTest('?id=" + currentRecord.getId() + "&displayIndex=" + displayIndex + "')\">Test Size</A> &plusmn;"+httpContentTest.getTestSizeDeviation()+"%]</B>";
                break;
        }
        
        // HTML 
        html.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>");
        html.append("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
        html.append("<TD NOWRAP>&nbsp;<B>HTTP Response Content&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;&nbsp;Test Algorithm: " + contentTestDesc + "</TD>");
        html.append("</TR>");
        html.append("</TABLE>");
        return(html.toString());
    }
    
    /**
    * previous und next URL Items mit Index holen 
    */
    private static String displayItemNaviagtion(DisplayListCache cache,int displayIndex)
    {
        // Builds the four navigation arrows of the head's second row: previous and next HTML page
        // or non-200 status on the outside, and previous and next URL call inside.
        StringBuffer html         =  new StringBuffer(1024);    
        String prevHtmlUrl        =  null;
        String prevUrl            =  null;
        String nextUrl            =  null;
        String nextHtmlUrl        =  null;
        int    nextUrlDisplayIndex=  -1;
        int    prevUrlDisplayIndex=  -1;
        // The HTML-status neighbours and the URL neighbours are fetched separately from the cache;
        // -1 means there is no such neighbour, and then no link is built.
        int    prevHtmlStatusDisplayIndex = cache.getPrevHtmlStatusDisplayIndex(displayIndex);
        int    nextHtmlStatusDisplayIndex = cache.getNextHtmlStatusDisplayIndex(displayIndex);
                

        prevUrlDisplayIndex = cache.getPrevUrlDisplayIndex(displayIndex);
        nextUrlDisplayIndex = cache.getNextUrlDisplayIndex(displayIndex);

        // wenn kein entsprechender eintrag geben dann keine Pfeil
        if (prevHtmlStatusDisplayIndex!=-1)
            prevHtmlUrl="/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=" + prevHtmlStatusDisplayIndex + "&navAction=prevHtml";
        // Each link carries the neighbour's own index plus a navAction, so execute can search for
        // a neighbour again if that index has dropped out of the cache.
        if (prevUrlDisplayIndex!=-1)
            prevUrl="/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=" + prevUrlDisplayIndex + "&navAction=prev";
        if (nextUrlDisplayIndex!=-1)
            nextUrl="/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=" + nextUrlDisplayIndex + "&navAction=next";
        if (nextHtmlStatusDisplayIndex!=-1)
            nextHtmlUrl="/syteto/webadmininterface/htdocs/dataRecordDetails.html?displayIndex=" + nextHtmlStatusDisplayIndex + "&navAction=nextHtml";

        html.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        html.append("<TR>");
        html.append("<TD>&nbsp;</TD>");
        // A missing link is replaced by spacer cells, so the arrows that remain keep fixed
        // positions in the row.
        if (prevHtmlUrl!=null)
        {
            html.append("<TD NOWRAP><A HREF=\"" + prevHtmlUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/prevHtml.gif\" WIDTH=12 HEIGHT=15 BORDER=0 TITLE=\"Previous HTML Page or Status != 200 ok\"></A></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");
        }
        else
        {
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=15></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");
        }
        if (prevUrl==null)
        {
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=13 HEIGHT=1></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
        }
        else
        {
            html.append("<TD NOWRAP><A HREF=\"" + prevUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Previous URL Call\"></A></TD>");
            html.append("<TD NOWRAP>&nbsp;<A HREF=\"" + prevUrl + "\">prev</A>&nbsp;</TD>");
        }
        // The next pair mirrors the previous one, with the text before the arrow so both arrows
        // sit on the outside.
        if (nextUrl==null)
        {
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=13 HEIGHT=1></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
        }
        else
        {
            html.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;<A HREF=\"" + nextUrl + "\">next</A>&nbsp;</TD>");
            html.append("<TD NOWRAP><A HREF=\"" + nextUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueRight13x15.gif\" WIDTH=13 HEIGHT=15 BORDER=0 TITLE=\"Next URL Call\"></A></TD>");
        }
        if (nextHtmlUrl!=null)
        {
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");
            html.append("<TD NOWRAP><A HREF=\"" + nextHtmlUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/nextHtml.gif\" WIDTH=12 HEIGHT=15 BORDER=0 TITLE=\"Next HTML Page or Status != 200 ok\"></A></TD>");
        }
        else
        {
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");
            html.append("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=15></TD>");
        }
        html.append("</TR>");
        html.append("</TABLE>");
        
        return(html.toString());       
    }     
}
