/*
 * Renders the recorder page of the web admin interface: the HTML fragment that replaces a
 * server-side macro, and the row listings its inner frame shows. execute reads or updates the
 * session-cutter switch and the filter flags kept in WebAdminHashtable. On a form submit it also
 * hands the new filter to the proxy through ProxyAdminNetCmd. It then emits a header with the
 * filter form from filterInputForm and an IFRAME whose URL repeats the same flags as 0/1 values.
 * doRecorderOutput and doCompilerOutput walk a Vector of ProxyDataRecord in order, skip filtered
 * HTTP items, open a new page block at each page-break record and hide item rows of pages the
 * proxy reports as collapsed. Both register a DisplayListCache in the session, and the recorder
 * view also tracks per-page timing, totals, inner loops and throughput.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.HttpContentTest;
import syteto.proxysniffer.HttpPageBreak;
import syteto.proxysniffer.HttpResponse;
import syteto.proxysniffer.PageBreakActionHandler;
import syteto.proxysniffer.PageBreakActionInnerLoop;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataDumpSessionFilter;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Vector;

/**
 * Implements HttpdSssiInterface so the embedded HTTP server can call execute to replace a macro
 * with generated HTML. The class never assigns its own fields; per-user settings come from
 * WebAdminHashtable, ServerCookie and the session.
 */
public class SssiGetRecordVector implements HttpdSssiInterface {

    /**
     * View mode names kept under "viewMode" in WebAdminHashtable. execute falls back to the
     * recorder value when none is stored. filterInputForm compares against both, ignoring case, to
     * pick the toggle icon and the mode its link switches to.
     */
    public static final String VIEW_MODE_RECORDER = "recorder";
    public static final String VIEW_MODE_COMPILER = "compiler";

    /**
     * Spacer image; the code sizes it with WIDTH and HEIGHT to pad cells and rows by a given
     * number of pixels.
     */
    private static String IMG_TRANSP
                = "/syteto/webadmininterface/htdocs/XXXXXX.gif";

    /**
     * Icons for the per-page toggle link. The minus icon appears on an expanded page and requests
     * collapse=1; the plus icon appears on a collapsed page and requests collapse=0.
     */
    private static String IMG_COLLAPSE_PLUS
                = "/syteto/webadmininterface/htdocs/collapsePlus.gif";
    private static String IMG_COLLAPSE_MINUS
                = "/syteto/webadmininterface/htdocs/collapseMinus.gif";

    private static String ARROW_BLACK_RIGHT
                = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
    /**
     * Arrow placed between the HTTP request text and the HTTP response text, in heading rows and
     * in item rows.
     */
    private static String ARROW_BLACK_LEFT
                = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";

    /**
     * Status icons chosen by getResponseImage. The error icon is for a missing response or a
     * status below 100 or from 400 up, the redirect icon is for 300–399, and otherwise one of the
     * content icons is picked by content type.
     */
    private static String RESPONSE_ERROR
                = "/syteto/webadmininterface/htdocs/responseError.gif";
    private static String RESPONSE_REDIRECT
                = "/syteto/webadmininterface/htdocs/responseRedirect.gif";
    private static String RESPONSE_IMAGE
                = "/syteto/webadmininterface/htdocs/responseContentImage.gif";
    private static String RESPONSE_HTML
                = "/syteto/webadmininterface/htdocs/responseContentHtml.gif";
    private static String RESPONSE_TEXT
                = "/syteto/webadmininterface/htdocs/responseContentText.gif";
    private static String RESPONSE_ANY
                = "/syteto/webadmininterface/htdocs/responseContentAny.gif";

    /**
     * Weblet that draws a page's throughput diagram. The recorder view appends ?data= with the key
     * returned by ThroughputVector.putToCache, and also uses that key for the map link.
     */
    private static String THROUGHPUT_IMAGE
                = "/syteto/webadmininterface/ThroughputImageWeblet";

    /**
     * @param names The names of the variables passed to this SSSI.
     * @param httpRequest An interface to access the valuable information
     *   in the HTTP request, like for example CGI parameters.
     * @param httpdProperties The HTTP server's properties.
     * @return The HTML output. (The code which replaces a macro).
     */
    public String execute(String[] names, HttpRequest httpRequest, HttpdProperties httpdProperties) throws Exception {

        // Collects the whole fragment; both the early session-cutter return and the normal path
        // return its contents.
        StringBuffer buf = new StringBuffer(4096);

        // "/?sessionCutter=true|false" switches the session cutter on and off
        String sessionCutter = httpRequest.getParameterString("sessionCutter");
        // An empty parameter leaves the stored switch unchanged. Any non-empty value other than
        // "true" (in any case) stores false, so "?sessionCutter=yes" also turns the cutter off.
        if (sessionCutter.length() > 0)
            WebAdminHashtable.putBoolean("sessionCutter", sessionCutter.equalsIgnoreCase("true"));

        // While the switch is on, the page shows only the session cutter frame and skips the
        // filter header and the recorder frame. The leading </TD></TR> closes the cell and row
        // open around the macro so that a full-height row can hold the frame.
        boolean displaySessionCutter = WebAdminHashtable.getBoolean("sessionCutter", false);
        if (displaySessionCutter == true) {
            buf.append("</TD></TR>");
            buf.append("<TR><TD HEIGHT=100%>");
            String url = "/syteto/webadmininterface/SessionCutterIframeWeblet";
            buf.append("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100% HEIGHT=100% BGCOLOR=\"#999999\">\r\n");
            buf.append("<TR><TD HEIGHT=100%><IFRAME SRC=\"" + url + "\" WIDTH=\"100%\" HEIGHT=\"100%\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"SessionCutterIframe\" ID=\"SessionCutterIframe\"></IFRAME></TD></TR>\r\n");
            buf.append("</TABLE>\r\n");
            return buf.toString();
        }

        // Edition key; filterInputForm uses it to decide whether the Export button is offered.
        Key key = ProxySnifferSettings.key;

        // Falls back to the recorder view when no mode was ever stored in this session.
        String viewMode = VIEW_MODE_RECORDER;
        Object obj = WebAdminHashtable.getAttribute("viewMode");
        if (obj != null) { viewMode = (String) obj; }

        // Local copies of the filter flags start as false or empty. They are overwritten first
        // from the stored session values, then from the request if the filter form was submitted.
        boolean filterBinary = false;
        boolean filterCache = false;
        boolean filterError = false;
        boolean filterNoRedirections = false;
        boolean filterNoHtmlText = false;
        String filterHost = "";

        // Seeds the cache filter as on the first time through. A fresh session therefore hides
        // cached (304) responses until the user clears the box, while the other flags stay off
        // until their attributes are set by a form submit.
        if (WebAdminHashtable.getAttribute("filterCache") == null) {
            WebAdminHashtable.setAttribute("filterCache", new Boolean(true));
        }

        // Each attribute is read only when present, because calling booleanValue on a missing
        // attribute would throw a NullPointerException. filterCache is always present at this
        // point because of the seeding above.
        if (WebAdminHashtable.getAttribute("filterBinary") != null) {
            filterBinary = ((Boolean) WebAdminHashtable.getAttribute("filterBinary")).booleanValue();
        }
        if (WebAdminHashtable.getAttribute("filterCache") != null) {
            filterCache = ((Boolean) WebAdminHashtable.getAttribute("filterCache")).booleanValue();
        }
        if (WebAdminHashtable.getAttribute("filterError") != null) {
            filterError = ((Boolean) WebAdminHashtable.getAttribute("filterError")).booleanValue();
        }
        if (WebAdminHashtable.getAttribute("filterNoRedirections") != null) {
            filterNoRedirections = ((Boolean) WebAdminHashtable.getAttribute("filterNoRedirections")).booleanValue();
        }
        if (WebAdminHashtable.getAttribute("filterNoHtmlText") != null) {
            filterNoHtmlText = ((Boolean) WebAdminHashtable.getAttribute("filterNoHtmlText")).booleanValue();
        }
        if (WebAdminHashtable.getAttribute("filterHost") != null) {
            filterHost = (String) WebAdminHashtable.getAttribute("filterHost");
        }

        // The hidden applyFilter field marks a submitted filter form, and only then are the flags
        // replaced from the request. A checkbox counts as set when getParameterAsInt gives
        // anything but -1. Browsers omit unchecked boxes, which the code reads as -1 and therefore
        // false.
        if (httpRequest.getParameterAsInt("applyFilter") != -1) {
            filterBinary = (httpRequest.getParameterAsInt("filterBinary") != -1);
            filterCache = (httpRequest.getParameterAsInt("filterCache") != -1);
            filterError = (httpRequest.getParameterAsInt("filterError") != -1);
            filterNoRedirections = (httpRequest.getParameterAsInt("filterNoRedirections") != -1);
            filterNoHtmlText  = (httpRequest.getParameterAsInt("filterNoHtmlText") != -1);
            filterHost = httpRequest.getParameterString("filterHost");
            // Storing the new values lets later requests reuse them, including a plain reload
            // without parameters and the frame URL built below.
            WebAdminHashtable.setAttribute("filterBinary", new Boolean(filterBinary));
            WebAdminHashtable.setAttribute("filterCache", new Boolean(filterCache));
            WebAdminHashtable.setAttribute("filterError", new Boolean(filterError));
            WebAdminHashtable.setAttribute("filterNoRedirections", new Boolean(filterNoRedirections));
            WebAdminHashtable.setAttribute("filterNoHtmlText", new Boolean(filterNoHtmlText));
            WebAdminHashtable.setAttribute("filterHost", filterHost);

            // Builds the proxy-side dump filter from the new flags. It passes the filter through
            // setSessionFilter to a ProxyAdminNetCmd for WebAdmin.adminHost and adminPort.
            ProxyDataDumpSessionFilter filter = new ProxyDataDumpSessionFilter(filterBinary, filterCache, filterError, filterNoHtmlText, filterHost);
            ProxyAdminNetCmd net = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
            net.setSessionFilter(filter);
        }

        // Spacer above the header table.
        buf.append("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=14><BR>");
        // The frame URL repeats each flag as 0 or 1 plus the URL-encoded host, so the frame's
        // weblet renders the list with the same filter. For example, with only the cache filter on
        // and host "a b", the URL contains filterBinary=0&filterCache=1 and ends with
        // filterHost=a+b.
        String url = "/syteto/webadmininterface/MainRecorderIframeWeblet" + "?viewMode=" + viewMode
                    + "&filterBinary=" + booleanToInt(filterBinary)
                    + "&filterCache=" + booleanToInt(filterCache)
                    + "&filterError=" + booleanToInt(filterError)
                    + "&filterNoRedirections=" + booleanToInt(filterNoRedirections)
                    + "&filterNoHtmlText=" + booleanToInt(filterNoHtmlText)
                    + "&filterHost=" + encodeUrlParam(filterHost);

        // Closes the cell and row open around the macro and opens a full-height row, so the table
        // that follows (header plus frame) can stretch to the page height.
        buf.append("</TD></TR>");
        buf.append("<TR><TD HEIGHT=100%>");
        buf.append("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100% HEIGHT=100% BGCOLOR=\"#999999\">\r\n");

            // Header row on the red background image. It holds the session title line, then the
            // filter form and the tool buttons.
            buf.append("<TR BGCOLOR=\"#CD3836\" HEIGHT=20 style=\"background-image:url(/syteto/webadmininterface/htdocs/recordBackgroundRed.gif)\">");

            buf.append("<TD>");

            buf.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
            buf.append("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=4></TD></TR>");
            // Shows the recorded file name and the session comment; only the comment is passed
            // through Lib.toHtmlText before output.
            buf.append("<TR><TD NOWRAP COLSPAN=2>&nbsp;&nbsp;&nbsp;<B>Recorded Session</B>&nbsp;" + SssiShowProject.getRecordedFilename() + "&nbsp;&nbsp;&nbsp;" + Lib.toHtmlText(SssiShowProject.getComment()) + "</TD></TR>");
            buf.append("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=4></TD></TR>");

            // A 2-pixel spacer cell indents the filter form from the left edge of the header.
            buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=2 HEIGHT=1></TD><TD>");
            filterInputForm(httpRequest, buf, filterBinary, filterCache, filterError, filterNoRedirections, filterNoHtmlText,
                        filterHost, viewMode, key);

            buf.append("</TD></TR>");
            buf.append("<TR><TD COLSPAN=2><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=2></TD></TR>");
            buf.append("</TABLE>");

            buf.append("</TD></TR>\r\n");

        // Second row of the outer table: the full-height frame that loads the list for the current
        // filter. Its NAME, MainRecorderIframe, is the TARGET of the collapse links written by
        // doRecorderOutput and doCompilerOutput, so renaming it breaks those links.
        buf.append("<TR><TD HEIGHT=100%><IFRAME SRC=\"" + url + "\" WIDTH=\"100%\" HEIGHT=\"100%\" SCROLLING=\"yes\" marginheight=\"0\" marginwidth=\"0\" frameborder=\"0\" NAME=\"MainRecorderIframe\" ID=\"MainRecorderIframe\"></IFRAME></TD></TR>\r\n");
        buf.append("</TABLE>\r\n");

        return buf.toString();
    }

    /**
     * Appends the filter form and a toolbar of Save, optional Export, Var and View buttons, laid
     * out as one borderless table row. The form submits by GET to the current request path, with a
     * hidden applyFilter=1 so execute replaces the stored flags. Checkboxes and the host field are
     * pre-filled from the arguments. httpRequest, buf, key and viewMode must be non-null. A
     * viewMode matching neither constant leaves the View cell without an icon.
     */
    public static void filterInputForm(HttpRequest httpRequest, StringBuffer buf, boolean filterBinary, boolean filterCache,
                boolean filterError, boolean filterNoRedirections, boolean filterNoHtmlText, String filterHost, String viewMode, Key key) {

            buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0><TR><TD WIDTH=100%>");

            buf.append("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=1><TR BGCOLOR=\"#F0C05E\"><TD>");

            // Escaping the request path keeps a quote or angle bracket in it from ending the
            // ACTION attribute early.
            buf.append("<FORM style=\"display: inline\" ACTION=\"" + encodeHtmlAttribute(httpRequest.getRequest()) + "\" METHOD=\"GET\">");
            buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
            // Sent on every submit, so execute recognises an Apply Filter click even when every
            // box is unchecked.
            buf.append("<INPUT TYPE=\"HIDDEN\" NAME=\"applyFilter\" VALUE=\"1\">");

            buf.append("<TR>");

            buf.append("<TD NOWRAP>&nbsp;<B>Filter: </B></TD>");

            buf.append("<TD NOWRAP>&nbsp;&nbsp;</TD>");
            // checked inserts CHECKED only for true flags, so each box shows the value execute
            // resolved for this request.
            buf.append("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"filterBinary\" VALUE=\"1\"" + checked(filterBinary) + "></TD><TD NOWRAP> No Binary Data (Images ...)&nbsp;&nbsp;&nbsp;</TD>");
            buf.append("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"filterNoHtmlText\" VALUE=\"1\"" + checked(filterNoHtmlText) + "></TD><TD NOWRAP>No CSS, JS (Only HTML)&nbsp;&nbsp;&nbsp;</TD>");
            buf.append("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"filterCache\" VALUE=\"1\"" + checked(filterCache) + "></TD><TD NOWRAP> No Cached Data (304)&nbsp;&nbsp;&nbsp;</TD>");
            buf.append("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"filterError\" VALUE=\"1\"" + checked(filterError) + "></TD><TD NOWRAP> No Errors&nbsp;&nbsp;&nbsp;</TD>");
            buf.append("<TD NOWRAP>&nbsp;Host:&nbsp;</TD>");
            // The host is attribute-escaped so a stored value containing a quote cannot break out
            // of VALUE. MAXLENGTH limits what the browser lets the user type to 256 characters.
            buf.append("<TD NOWRAP><INPUT TYPE=TEXT NAME=\"filterHost\" VALUE=\"" + encodeHtmlAttribute(filterHost) + "\" class=\"smallFormText\" SIZE=18 MAXLENGTH=256>&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
            buf.append("<TD NOWRAP>&nbsp;&nbsp;</TD>");

            buf.append("<TD NOWRAP><INPUT TYPE=SUBMIT VALUE=\"Apply Filter\" class=\"smallFormText\"></TD>");

            buf.append("<TD NOWRAP>&nbsp;&nbsp;</TD>");

            buf.append("</TR>");

            buf.append("</TABLE>");
            buf.append("</FORM>");

            buf.append("</TD></TR></TABLE>");

            // The toolbar cells follow. Each is a small table of spacer, icon with a javascript:
            // link, spacer and caption, separated by fixed-width spacer cells.
            buf.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1 BORDER=0></TD><TD>");

                buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                // The Save button calls PopupWindowStoreData; the icon and its caption share a
                // 30-pixel-wide column set by the spacers.
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><A HREF=\"javascript:PopupWindowStoreData()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/saveSession.gif\" WIDTH=20 HEIGHT=18 BORDER=0 TITLE=\"Save Session\"></A></TD></TR>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Save</FONT></TD></TR>");
                buf.append("</TABLE>");

            buf.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=5 HEIGHT=1 BORDER=0></TD><TD>");

            // The Export button and the spacer after it appear only when the key is not an
            // enhanced edition; otherwise the Var button follows Save directly.
            if (!key.isEnhancedEdition()) {
                buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><A HREF=\"javascript:PopupExportRecordData()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/exportExcel.gif\" WIDTH=20 HEIGHT=18 BORDER=0 TITLE=\"Export Session Data\"></A></TD></TR>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Export</FONT></TD></TR>");
                buf.append("</TABLE>");

                buf.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=5 HEIGHT=1 BORDER=0></TD><TD>");
            }

                buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                // The Var button calls PopupWindowVarFinder and is shown for every edition.
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><A HREF=\"javascript:PopupWindowVarFinder()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/varFinderBig.gif\" WIDTH=20 HEIGHT=18 BORDER=0 TITLE=\"Var Finder\"></A></TD></TR>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Var</FONT></TD></TR>");
                buf.append("</TABLE>");

            buf.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=2 HEIGHT=1 BORDER=0></TD><TD>");

                buf.append("<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0>");
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                // The icon shows the current mode and links to SetViewModeWeblet with the other
                // mode, so one click switches between the recorder and compiler views.
                if (viewMode.equalsIgnoreCase(VIEW_MODE_RECORDER)) {
                    buf.append("<TR><TD NOWRAP ALIGN=CENTER><A HREF=\"" + "/syteto/webadmininterface/SetViewModeWeblet?viewMode=" + VIEW_MODE_COMPILER + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/viewModeRecorder.gif\" WIDTH=20 HEIGHT=18 BORDER=0 TITLE=\"Alter View\"></A></TD></TR>");
                }
                if (viewMode.equalsIgnoreCase(VIEW_MODE_COMPILER)) {
                    buf.append("<TR><TD NOWRAP ALIGN=CENTER><A HREF=\"" + "/syteto/webadmininterface/SetViewModeWeblet?viewMode=" + VIEW_MODE_RECORDER + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/viewModeCompiler.gif\" WIDTH=20 HEIGHT=18 BORDER=0 TITLE=\"Alter View\"></A></TD></TR>");
                }
                buf.append("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=30 HEIGHT=2 BORDER=0></TD></TR>");
                buf.append("<TR><TD NOWRAP ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.5pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">View</FONT></TD></TR>");
                buf.append("</TABLE>");

            // Closes the toolbar row and the outer table opened at the top of this method.
            buf.append("</TD><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=15 HEIGHT=1 BORDER=0></TD></TR></TABLE>");
    }

    /**
     * Builds the compiler view. Each page gets a header with a collapse link, page number, comment
     * and think time. Each shown HTTP item gets a row with status icon, method, shortened URL,
     * response status, content type and its response test settings. A ProxyAdminNetCmd is asked at
     * each page break whether that page is collapsed; while it is, item rows produce no output.
     * Filtered HTTP items are skipped but still write the separator row when a page break follows.
     * HTTP items without a response take a display index yet produce no output.
     */
    public static String doCompilerOutput(HttpRequest httpRequest, String viewMode, Vector vec,
            boolean filterBinary, boolean filterCache, boolean filterError,
            boolean filterNoRedirections, boolean filterNoHtmlText, String filterHost)
            throws IOException {

        ProxyAdminNetCmd net = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);

        StringBuffer buf = new StringBuffer(4096);

        boolean collapsed = false;

        // Cell spacing is 1 when the user's background colour is FFFFFF (compared ignoring case)
        // and 2 otherwise.
        int tableColor = 2;
        if (ServerCookie.getBgColor(httpRequest).equalsIgnoreCase("FFFFFF")) {
            tableColor = 1;
        }

        // The cache is put into the session before the loop fills it. Each counted record is added
        // with both its vector position i and its running display index.
        DisplayListCache displayListCache = new DisplayListCache();
        displayListCache.putToSession(httpRequest);

        buf.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2><TR><TD>");

        buf.append("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=" + tableColor + ">\r\n");

        // Incremented at each page break before it is shown, so the first page reads Page #1.
        int htmlPageNo = 0; // page number shown in the page break headings
        // Starts at -1 and is incremented before use, so the first counted record gets 0. Filtered
        // records do not advance it.
        int displayIndex = -1;

        // HttpFilter receives all six settings and decides per record whether an HTTP item is
        // hidden.
        HttpFilter filter = new HttpFilter(filterBinary, filterCache, filterError, filterNoRedirections, filterNoHtmlText, filterHost);

        // data types: 2 = page break, 10 = compiler item (URL)
        for (int i = 0; i < vec.size(); i++) {
            ProxyDataRecord dataRecord = (ProxyDataRecord) vec.elementAt(i);

            // Only HTTP data records are tested against the filter; page breaks always pass
            // through.
            if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
                if (filter.isFiltered(dataRecord)) {
                    // A hidden item just before a page break still emits the blank separator row.
                    // Hiding the last item of a page therefore does not pull the next page header
                    // against it.
                    if (i < vec.size() - 1 && ((ProxyDataRecord) vec.elementAt(i + 1)).getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                        buf.append("<TR><TD COLSPAN=6>&nbsp;</TD></TR>\r\n");
                    }
                    continue;
                }
            }

            // The record is counted and cached even if it produces no row below, as happens for an
            // HTTP item without a response.
            displayIndex++;
            displayListCache.add(dataRecord, i, displayIndex);

            // compiler items without http response are not displayed
            if (dataRecord.getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA || dataRecord.hasHttpResponse()) {

                // Row colour is grey for page breaks and for HTTP items whose response status is
                // exactly 200, and pink otherwise. For example, a 304 or 302 response gets a pink
                // row.
                boolean success = true;
                if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
                    success = false;
                    if (dataRecord.hasHttpRequest() && dataRecord.hasHttpResponse()) {
                        success = (dataRecord.getHttpResponse().getStatus() == 200);
                    }
                }

                // While the current page is collapsed, only page-break rows are written. Here
                // collapsed still holds the previous page's state, which is why page breaks are
                // let through explicitly; the switch below then updates it.
                if (!collapsed || dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                    if (success) {
                        buf.append("<TR BGCOLOR=#CCCCCC>\r\n");
                    } else {
                        buf.append("<TR BGCOLOR=#EEA9A9>\r\n");
                    }
                }

                if (!collapsed || dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                    buf.append("<TD ALIGN=RIGHT NOWRAP HEIGHT=20 WIDTH=100%>");

                    buf.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");

                    // Page breaks link to page deletion by record id and to page management by
                    // vector position. HTTP items link to URL deletion and URL management by
                    // record id.
                    String delLink = null;
                    String modLink = null;
                    String modTitle = "";

                    if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                        delLink = "javascript:PopupWindowDeletePage(" + dataRecord.getId() + ")";
                        modLink = "javascript:PopupWindowManageItem(" + i + ")";
                        modTitle = "Manage Page";
                    }

                    if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
                        delLink = "javascript:PopupWindowDeleteUrl(" + dataRecord.getId() + ")";
                        modLink = "javascript:PopupWindowManageUrlItem(" + dataRecord.getId() + ")";
                        modTitle = "Insert Page Break";
                    }

                    buf.append("<TD ALIGN=LEFT NOWRAP><A HREF=\"" + delLink + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/vSmallDelete.gif\" WIDTH=13 HEIGHT=11 BORDER=0 TITLE=\"Delete\"></A></TD>");
                    // The anchor index<i> lets the page jump to a record by vector position. The
                    // visible number is that position as well, not the display index.
                    buf.append("<TD ALIGN=RIGHT NOWRAP WIDTH=100%>&nbsp;<A NAME=\"index" + i + "\"></A><A HREF=\"" + modLink + "\" TITLE=\"" + modTitle + "\">" + i + "</A></TD>");

                    buf.append("</TR></TABLE>");

                    buf.append("</TD>\r\n");
                }

                if (!collapsed || dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                    // The bracketed number is the display index, which counts only unfiltered
                    // records. It differs from the vector position once something is filtered:
                    // with vector record 1 hidden, vector record 2 shows [1].
                    buf.append("<TD ALIGN=RIGHT NOWRAP WIDTH=25><A NAME=\"test" + displayIndex + "\">[" + displayIndex + "]</A></TD>");
                }

                switch (dataRecord.getDataType()) {
                    case ProxyDataRecord.DATA_TYPE_PAGE_BREAK:
                        HttpPageBreak pageBreak = dataRecord.getHttpPageBreak();
                        // Asks the proxy, by vector position, whether this page is collapsed. The
                        // answer governs every following item until the next page break.
                        collapsed = net.isCollapsedPageBreak(i);

                        // The toggle link reloads the recorder frame with the current view mode
                        // and filter flags, plus collapse=1 or 0 and cIndex set to this page's
                        // vector position.
                        String collapseHref = "/syteto/webadmininterface/MainRecorderIframeWeblet"
                                + "?viewMode=" + viewMode
                                + "&filterBinary=" + booleanToInt(filterBinary)
                                + "&filterCache=" + booleanToInt(filterCache)
                                + "&filterError=" + booleanToInt(filterError)
                                + "&filterNoRedirections=" + booleanToInt(filterNoRedirections)
                                + "&filterNoHtmlText=" + booleanToInt(filterNoHtmlText)
                                + "&filterHost=" + encodeUrlParam(filterHost);
                        String collapseLink = "";
                        if (!collapsed) {
                            collapseLink = "<A HREF=\"" + collapseHref + "&collapse=1&cIndex=" + i + "\" TARGET=\"MainRecorderIframe\"><IMG SRC=\"" + IMG_COLLAPSE_MINUS + "\" WIDTH=13 HEIGHT=14 BORDER=0 TITLE=\"Collapse Page\"></A>";
                        } else {
                            collapseLink = "<A HREF=\"" + collapseHref + "&collapse=0&cIndex=" + i + "\" TARGET=\"MainRecorderIframe\"><IMG SRC=\"" + IMG_COLLAPSE_PLUS + "\" WIDTH=13 HEIGHT=14 BORDER=0 TITLE=\"Expand Page\"></A>";
                        }

                        htmlPageNo++;
                        String commentTD = "";
                        String thinkTime;
                        // Think time is shown in whole seconds by integer division, so 2500 ms
                        // shows 2. A delay taken from a variable is shown as {$name} instead.
                        if (pageBreak.getDelaySecondsVarName() == null) {
                            thinkTime = "" + pageBreak.getDelayMillis()/1000;
                        } else {
                            thinkTime = "{$" + pageBreak.getDelaySecondsVarName() + "}";
                        }

                        // The page header spans two columns. Its comment goes through
                        // SssiGetDataRecordDetails.htmlToHtml, and the randomization is shown as ±
                        // percent.
                        buf.append("<TD COLSPAN=2 NOWRAP BGCOLOR=#999999><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD VALIGN=BOTTOM>" + collapseLink + "</TD><TD NOWRAP VALIGN=BOTTOM>&nbsp;<B>Page #" + htmlPageNo + ": " + SssiGetDataRecordDetails.htmlToHtml(pageBreak.getComment(), false) + "</B>&nbsp;&nbsp;&nbsp;&nbsp;user's think time:&nbsp;" + thinkTime + " seconds&nbsp;&nbsp;&plusmn;" + pageBreak.getRandomization() + "%</TD></TR></TABLE></TD>\r\n");

                        buf.append("</TR>\r\n");

                        // Column headings repeat under every expanded page; a collapsed page shows
                        // only its header line.
                        if (!collapsed) {
                            buf.append("<TR BGCOLOR=#CCCCCC>\r\n");
                            buf.append("<TD NOWRAP>&nbsp;<B>Item</B></TD>");
                            buf.append("<TD NOWRAP><B>Test</B></TD>");
                            buf.append("<TD NOWRAP><B>HTTP Request</B>&nbsp;&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;<B>HTTP Response</B></TD>");
                            buf.append("<TD NOWRAP><B>Response Test Configuration</B></TD>");
                        }
                        break;
                    case ProxyDataRecord.DATA_TYPE_HTTP_DATA:
                        if (!collapsed) buf.append("<TD NOWRAP>");
                        if (dataRecord.hasHttpRequest()) {
                            syteto.proxysniffer.HttpRequest httpReq = dataRecord.getHttpRequest();
                            httpReq.getRequestStartDate();
                            // The details link passes the vector position i under the parameter
                            // name displayIndex.
                            String href = "javascript:PopupWindowItemDetails('?displayIndex=" + i + "')";

                            if (!collapsed) buf.append(getResponseImage(dataRecord, href));
                            if (!collapsed) {
                                String httpMethod = httpReq.getHttpMethod();
                                // Pads methods shorter than four characters with spaces, e.g. GET
                                // becomes "GET ", while POST is left as is.
                                while (httpMethod.length() < 4) { httpMethod += " "; }
                                buf.append(httpMethod);
                            }

                            if (!collapsed) {
                                String url = httpReq.getUrl();
                                // URLs longer than 80 characters are cut to their first 76 and end
                                // with " ...", so the shown text is exactly 80 characters. A
                                // 100-character URL keeps characters 0–75. HTML escaping is
                                // applied after the cut.
                                final int maxLen = 80;
                                if (url.length() > maxLen) url = url.substring(0, maxLen - 4) + " ...";
                                buf.append(" ");

                                buf.append("<A HREF=\"" + href + "\" TITLE=\"Request & Response Details ...\">");
                                buf.append(Lib.toHtmlText(url));
                                buf.append("</A>");
                            }
                        } else {
                            if (!collapsed) buf.append("[--- no http request data ---]");
                        }

                        if (!collapsed) buf.append("&nbsp;&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;");
                        if (dataRecord.hasHttpResponse()) {
                            HttpResponse resp = dataRecord.getHttpResponse();

                            if (!collapsed) buf.append(resp.getStatus());
                            if (!collapsed) {
                                buf.append("&nbsp;&nbsp;");

                                String contentType = resp.getContentType();
                                // A response without a content type shows a placeholder text
                                // instead.
                                if (contentType != null) {
                                    buf.append(contentType);
                                } else {
                                    buf.append("-- no content type --");
                                }
                            }
                        } else {
                            if (!collapsed) buf.append("[-- no http response data --]");
                        }

                        if (!collapsed) buf.append("</TD>\r\n");

                        // Response test settings for this item. They are used without a null
                        // check, so each HTTP record reaching this point must carry them.
                        HttpContentTest test = dataRecord.getHttpContentTest();
                        if (!collapsed) {
                            buf.append("<TD NOWRAP>&nbsp;");
                            buf.append("<A HREF=\"javascript:PopupModifyContentTest('?id=" + dataRecord.getId() + "&displayIndex=" + i + "&calledFromMainRecorderIframe=1')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0 TITLE=\"Response Test Configuration\"></A>");
                            buf.append("&nbsp;");
                            // With no expected status code the cell reads "not verified".
                            // Otherwise the expected code is printed only when a recorded code
                            // exists and the two differ. For example, expected 302 against
                            // recorded 200 shows [http status code = 302].
                            if (test.getTestHttpStatusCode() == null) {
                                buf.append("[http status code not verified]&nbsp;");
                            } else {
                                if (test.getOriginalHttpStatusCode() != null) {
                                    if (test.getTestHttpStatusCode().intValue() != test.getOriginalHttpStatusCode().intValue()) {
                                        buf.append("[http status code = " + test.getTestHttpStatusCode().intValue() + "]&nbsp;");
                                    }
                                }
                            }
                            // With a recorded MIME type, a missing expected type reads "not
                            // verified" and a different one is printed. Without a recorded type,
                            // any expected type is printed. compareTo makes the comparison exact
                            // and case-sensitive.
                            if (test.getOriginalMimeType() != null) {
                                if (test.getTestMimeType() == null) {
                                    buf.append("[mime type not verified]&nbsp;");
                                } else {
                                    if (test.getTestMimeType().compareTo(test.getOriginalMimeType()) != 0) {
                                        buf.append("[mime type = " + Lib.toHtmlText(test.getTestMimeType()) + "]&nbsp;");
                                    }
                                }
                            } else {
                                if (test.getTestMimeType() != null) {
                                    buf.append("[mime type = " + Lib.toHtmlText(test.getTestMimeType()) + "]&nbsp;");
                                }
                            }
                            // test methods: 1 = string matching, 2 = size, 3 = disabled
                            switch (test.getTestMethod()) {
                                // A string test shows the first string in quotes. When a second
                                // string is set, the operator and the second string follow; an
                                // operator that is neither OR nor AND leaves just the spacing
                                // between them.
                                case HttpContentTest.CONTENT_TEST_STRING:
                                    buf.append("&quot;" + Lib.toHtmlText(test.getTestString()) + "&quot;");
                                    if (test.getTestString2().length() > 0) {
                                        buf.append("&nbsp;&nbsp;");
                                        if (test.getTestStringOp1() == HttpContentTest.TEST_STRING_OP_OR) buf.append("OR");
                                        if (test.getTestStringOp1() == HttpContentTest.TEST_STRING_OP_AND) buf.append("AND");
                                        buf.append("&nbsp;&nbsp;");
                                        buf.append("&quot;" + Lib.toHtmlText(test.getTestString2()) + "&quot;");
                                    }
                                    break;
                                case HttpContentTest.CONTENT_TEST_SIZE:
                                    String size;
                                    // The expected size comes from a variable, shown as {$name},
                                    // when one is named; otherwise it is the formatted byte count.
                                    // It is preceded by the allowed deviation in percent.
                                    if (test.getTestSizeVarName() != null) {
                                        size = "{$" + test.getTestSizeVarName() + "}";
                                    } else {
                                        size = "" + Lib.formatLong(test.getTestSizeSize());
                                    }
                                    buf.append("[size &plusmn; " + test.getTestSizeDeviation() + "%] " + size + " bytes");
                                    break;
                                case HttpContentTest.CONTENT_TEST_NONE:
                                    buf.append("[content test disabled]");
                                    break;
                            }
                            buf.append("&nbsp;</TD>");
                        }

                        break;
                } // switch (dataRecord.getDataType())

                if (!collapsed) {
                    buf.append("</TR>\r\n");
                }

                // Blank separator row whenever the next vector entry is a page break. It is
                // written even after the header of a collapsed page.
                if (i < vec.size() - 1 && ((ProxyDataRecord) vec.elementAt(i + 1)).getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                    buf.append("<TR><TD COLSPAN=4>&nbsp;</TD></TR>\r\n");
                }

            } // if (dataRecord.getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA || dataRecord.hasHttpResponse())

        } // for (int i = 0; i < vec.size(); i++)


        // Closes the inner listing table and the outer padding table opened before the loop.
        buf.append("</TABLE>\r\n");

        buf.append("</TD></TR></TABLE>\r\n");


        return buf.toString();
    } // public static String doCompilerOutput(HttpRequest httpRequest, String viewMode, Vector vec,


    /**
     * Builds the recorder view. Besides the compiler layout it shows per-item timing: offset from
     * the page's first request, a position graphic, content size and request-to-response time.
     * After each page it adds a totals row and, when the cookie enables it, a throughput diagram.
     * Dates, totals, the throughput vector and the collapsed flag restart at each page break, and
     * each row is prefixed with one bar per active inner loop. The vector must be in recorded
     * order, because page endings are detected by looking one entry ahead for a page break.
     */
    public static String doRecorderOutput(
            HttpRequest httpRequest, String viewMode, Vector vec,
            boolean filterBinary, boolean filterCache, boolean filterError,
            boolean filterNoRedirections, boolean filterNoHtmlText, String filterHost)
            throws IOException {

        ProxyDataRecord dataRecord;
        StringBuffer buf = new StringBuffer(4096);
        ProxyAdminNetCmd net = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
        ThroughputVector throughputVector = null;

        StringBuffer throughputRow;

        boolean localHost = true;
        if (!httpRequest.getVirtualHost().equalsIgnoreCase("127.0.0.1")
                && !httpRequest.getVirtualHost().equalsIgnoreCase("localhost")
                && !httpRequest.getVirtualHost().equalsIgnoreCase(Lib.getLocalHostName())
                && !httpRequest.getVirtualHost().equalsIgnoreCase(Lib.getLocalHostIpAddress())) {
            localHost = false;
        }

        // The throughput diagram rows are written only when the cookie enables them; the totals
        // rows do not depend on it.
        boolean throughputDiagramEnabled = ServerCookie.throughputDiagramEnabled(httpRequest);

        String httpMethod;
        String contentType;
        String statusText;

        String bgColor = ServerCookie.getBgColor(httpRequest);

        // Tracks the inner loops opened by page breaks so that each row can be prefixed with one
        // bar per active loop. It is given the user's background colour for the empty leading
        // cell.
        InnerLoopStack innerLoops = new InnerLoopStack(bgColor);
        int i;

        buf.append("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=4><BR>");

        // Per-page accumulators. startDate stays null until the page's first request, which is how
        // the loop knows to compute the page's time window. All four are reset at each page break.
        Date startDate = null;
        Date endDate = null;
        long totalBytes = 0;
        long totalRequests = 0;
        // Id of the most recent page-break record. insertPageSummary passes it to the inner-loop
        // stack to mark where that page ends.
        long lastPageBreakDataRecordId = -1;

        long delta, contentLength;

        int htmlPageNo = 0; // just for display purposes of the summary line ...

        boolean collapsed = false;

        int tableColor = 2;
        if (ServerCookie.getBgColor(httpRequest).equalsIgnoreCase("FFFFFF")) {
            tableColor = 1;
        }

        buf.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=2><TR><TD>");

        buf.append("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=" + tableColor + ">\r\n");

        DisplayListCache displayListCache = new DisplayListCache();
        displayListCache.putToSession(httpRequest);

        int displayIndex = -1;

        HttpFilter filter = new HttpFilter(filterBinary, filterCache, filterError, filterNoRedirections, filterNoHtmlText, filterHost);

        // data types: 2 = page break, 10 = compiler item (URL)
        for (i = 0; i < vec.size(); i++) {

            dataRecord = (ProxyDataRecord) vec.elementAt(i);
            if (dataRecord.isDataTypePageBreak()) {
                // A page break's loops are pushed before its row is drawn, so the page header and
                // its item rows already show the new bars.
                PageBreakActionInnerLoop[] actions = dataRecord.getHttpPageBreak().getPageBreakActionHandler().getPageBreakActionsInnerLoops();
                for (int n = 0; n < actions.length; n++) {
                    innerLoops.pushInnerLoopAction(actions[n]);
                }
                lastPageBreakDataRecordId = dataRecord.getId();
            }

            if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
                // A hidden item still performs the page-closing work. If a page break follows or
                // this is the last record, the totals row is written from what has been
                // accumulated so far.
                if (filter.isFiltered(dataRecord)) {
                    if (i < vec.size() - 1 && ((ProxyDataRecord) vec.elementAt(i + 1)).getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                        buf.append(insertPageSummary(startDate, endDate, totalBytes, totalRequests, innerLoops, lastPageBreakDataRecordId));
                        buf.append("<TR>" + displayInnerLoops(innerLoops) + "<TD COLSPAN=6>&nbsp;</TD></TR>\r\n");
                    }
                    if (i == vec.size() - 1 && dataRecord.getDataType() != ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                        buf.append(insertPageSummary(startDate, endDate, totalBytes, totalRequests, innerLoops, lastPageBreakDataRecordId));
                    }
                    if (dataRecord.isDataTypePageBreak()) {
                        innerLoops.markPosition(dataRecord.getId());
                    }
                    continue;
                }
            }

            boolean success = true;
            String href;

            if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
                success = false;
                if (dataRecord.hasHttpRequest() && dataRecord.hasHttpResponse()) {
                    success = (dataRecord.getHttpResponse().getStatus() == 200);
                }
            }

            // Every written row begins with the inner-loop bars, so all rows of a page keep the
            // same number of leading cells.
            if (!collapsed || dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                if (success) {
                    buf.append("<TR BGCOLOR=#CCCCCC>\r\n");
                } else {
                    buf.append("<TR BGCOLOR=#EEA9A9>\r\n");
                }
                buf.append(displayInnerLoops(innerLoops));
            }

            if (!collapsed || dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {

                buf.append("<TD ALIGN=RIGHT NOWRAP HEIGHT=20 WIDTH=100%>");

                buf.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");

                String delLink = null;
                String modLink = null;
                String modTitle = "";

                if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                    delLink = "javascript:PopupWindowDeletePage(" + dataRecord.getId() + ")";
                    modLink = "javascript:PopupWindowManageItem(" + i + ")";
                    modTitle = "Manage Page";
                }

                if (dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
                    delLink = "javascript:PopupWindowDeleteUrl(" + dataRecord.getId() + ")";
                    modLink = "javascript:PopupWindowManageUrlItem(" + dataRecord.getId() + ")";
                    modTitle = "Insert Page Break";
                }

                buf.append("<TD ALIGN=LEFT NOWRAP><A HREF=\"" + delLink + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/vSmallDelete.gif\" WIDTH=13 HEIGHT=11 BORDER=0 TITLE=\"Delete\"></A></TD>");
                buf.append("<TD ALIGN=RIGHT NOWRAP WIDTH=100%>&nbsp;<A NAME=\"index" + i + "\"></A><A HREF=\"" + modLink + "\" TITLE=\"" + modTitle + "\">" + i + "</A></TD>");

                buf.append("</TR></TABLE>");

                buf.append("</TD>\r\n");
            }

            // Unlike the compiler view, every unfiltered record is counted and cached here, with
            // or without a response.
            displayIndex++;
            displayListCache.add(dataRecord, i, displayIndex);

            // Offset column: a blank spacer for records without a request (page breaks included),
            // 0.00 for the first request of a page, and otherwise the seconds since that first
            // request.
            if (!dataRecord.hasHttpRequest()) {
                // item without http request ...
                if (!collapsed || dataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                    buf.append("<TD><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=50 HEIGHT=1></TD>\r\n");
                }
            } else {
                // item with http request ...

                if (startDate == null) {

                    // First item with a request after a page break.

                    startDate = dataRecord.getHttpRequest().getRequestStartDate();

                    if (!collapsed) {
                        buf.append("<TD ALIGN=RIGHT NOWRAP>&nbsp;" + formatDeltaTime(0) + " sec&nbsp;</TD>\r\n");
                    }

                    // Finds the latest response end date up to the next page break.
                    ProxyDataRecord r;
                    // The scan starts at the current record and stops after the next page break.
                    // Records without a response end date are skipped, and if none has one,
                    // endDate stays null and the page gets no totals row.
                    for (int n = i; n < vec.size(); n++) {
                        r = ((ProxyDataRecord) vec.elementAt(n));
                        if (r.hasHttpResponse()) {
                            if (r.getHttpResponse().getResponseEndDate() != null) {
                                if (endDate == null) {
                                    endDate = r.getHttpResponse().getResponseEndDate();
                                } else {
                                    if (r.getHttpResponse().getResponseEndDate().getTime() > endDate.getTime()) {
                                        endDate = r.getHttpResponse().getResponseEndDate();
                                    }
                                }
                            }
                        }
                        if (r.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) break;
                    }

                    // The throughput window runs from the first request's start to that latest
                    // end. The page name and number are attached only when this request directly
                    // follows its page break, so a page whose first entry lacks a request gets
                    // neither.
                    throughputVector = new ThroughputVector(startDate, endDate);
                    if (i > 0 && ((ProxyDataRecord) vec.elementAt(i - 1)).getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                        throughputVector.setPageBreakName(((ProxyDataRecord) vec.elementAt(i - 1)).getHttpPageBreak().getComment());
                        throughputVector.setPageBreakNumber(htmlPageNo);
                    }

                } else {
                    // Not the first data record of a recorded page. So display a
                    // relative delta time (compared to the first test of the page) here.
                    delta = dataRecord.getHttpRequest().getRequestStartDate().getTime() - startDate.getTime();
                    if (!collapsed) {
                        // Offset in seconds with two decimals; a request starting 1500 ms after
                        // the page's first one shows 1.50 sec.
                        buf.append("<TD ALIGN=RIGHT NOWRAP>&nbsp;" + formatDeltaTime(delta / 1000f) + " sec&nbsp;</TD>\r\n");
                    }
                }
            }

            switch (dataRecord.getDataType()) {
                case ProxyDataRecord.DATA_TYPE_PAGE_BREAK:

                    HttpPageBreak pageBreak = dataRecord.getHttpPageBreak();
                    PageBreakActionInnerLoop[] actions = pageBreak.getPageBreakActionHandler().getPageBreakActionsInnerLoops();
                    // The page header lists its inner loops in reverse order of their unique key.
                    PageBreakActionHandler.sortByUniqueKeyReverse(actions);

                    // Asks the proxy, by vector position, whether this page is collapsed; item
                    // rows until the next page break follow this answer.
                    collapsed = net.isCollapsedPageBreak(i);

                    String collapseHref = "/syteto/webadmininterface/MainRecorderIframeWeblet"
                            + "?viewMode=" + viewMode
                            + "&filterBinary=" + booleanToInt(filterBinary)
                            + "&filterCache=" + booleanToInt(filterCache)
                            + "&filterError=" + booleanToInt(filterError)
                            + "&filterNoRedirections=" + booleanToInt(filterNoRedirections)
                            + "&filterNoHtmlText=" + booleanToInt(filterNoHtmlText)
                            + "&filterHost=" + encodeUrlParam(filterHost);
                    String collapseLink = "";
                    if (!collapsed) {
                        collapseLink = "<A HREF=\"" + collapseHref + "&collapse=1&cIndex=" + i + "\" TARGET=\"MainRecorderIframe\"><IMG SRC=\"" + IMG_COLLAPSE_MINUS + "\" WIDTH=13 HEIGHT=14 BORDER=0 TITLE=\"Collapse Page\"></A>";
                    } else {
                        collapseLink = "<A HREF=\"" + collapseHref + "&collapse=0&cIndex=" + i + "\" TARGET=\"MainRecorderIframe\"><IMG SRC=\"" + IMG_COLLAPSE_PLUS + "\" WIDTH=13 HEIGHT=14 BORDER=0 TITLE=\"Expand Page\"></A>";
                    }

                    // Resets the per-page accumulators so the next request restarts the page
                    // timing. The page number is incremented before it is printed, so the first
                    // page is #1.
                    startDate = null;
                    endDate = null;
                    totalBytes = 0;
                    totalRequests = 0;
                    htmlPageNo++;
                    buf.append("<TD COLSPAN=4 NOWRAP BGCOLOR=#999999>");
                    buf.append("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
                    buf.append("<TD>&nbsp;</TD>");
                    buf.append("<TD VALIGN=CENTER>" + collapseLink + "</TD>");
                    buf.append("<TD>&nbsp;</TD>");

                    // A screenshot link opens the screenshot popup for this page id and number.
                    // Its icon and title show whether a screenshot is already attached.
                    if (localHost) {
                        if (pageBreak.getScreenshotImage() == null) {
                            buf.append("<TD><A HREF=\"javascript:PopupWindowPageBreakScreenshot('?pageId=" + dataRecord.getId() + "&pageNr=" + htmlPageNo + "')\" TITLE=\"Add Screenshot\"><IMG SRC=\"/syteto/webadmininterface/htdocs/screenshotEmpty11x11.gif\" WIDTH=11 HEIGHT=11 BORDER=0></A></TD>");
                        } else {
                            buf.append("<TD><A HREF=\"javascript:PopupWindowPageBreakScreenshot('?pageId=" + dataRecord.getId() + "&pageNr=" + htmlPageNo + "')\" TITLE=\"Modify Screenshot\"><IMG SRC=\"/syteto/webadmininterface/htdocs/screenshotFull11x11.gif\" WIDTH=11 HEIGHT=11 BORDER=0></A></TD>");
                        }
                    } else {
                        // if server runs remote, don't allow for screenshots ...
                        buf.append("<TD>&nbsp;</TD>");
                    }

                    String commentTD = "";
                    String thinkTime;
                    String seconds;
                    // Whole seconds by integer division. The unit is singular only when that
                    // result is exactly 1, i.e. for a delay of 1000–1999 ms.
                    if (pageBreak.getDelaySecondsVarName() == null) {
                        thinkTime = "" + pageBreak.getDelayMillis()/1000;
                        seconds = "second";
                        if (pageBreak.getDelayMillis()/1000 != 1) seconds = "seconds";
                    } else {
                        thinkTime = "{$" + pageBreak.getDelaySecondsVarName() + "}";
                        seconds = "seconds";
                    }
                    buf.append("<TD NOWRAP VALIGN=CENTER HEIGHT=18>&nbsp;&nbsp;<B>Page #" + htmlPageNo + ": " + SssiGetDataRecordDetails.htmlToHtml(pageBreak.getComment(), false) + "</B>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;user's think time:&nbsp;<A HREF=\"javascript:PopupWindowManageItem(" + i + ")\" TITLE=\"Modify Page Break\">" + thinkTime + "</A> " + seconds + "&nbsp;&nbsp;&plusmn;" + pageBreak.getRandomization() + "%&nbsp;&nbsp;&nbsp;</TD>");

                    // Each inner loop gets an edit link keyed by page position and unique key, its
                    // description, and its iteration count. A fixed count takes a plural "s"
                    // unless it is 1; a variable count is shown as {$var}. Loops with pacing
                    // enabled get a [pacing] marker.
                    for (int n = 0; n < actions.length; n++) {
                        String params = "?index=" + i + "&action=modifyInnerLoop&uniqueKey=" + actions[n].getUniqueKey();

                        buf.append("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=10></TD>");

                        buf.append("<TD NOWRAP><A HREF=\"javascript:PopupWindowManageItemDetail('" + params + "')\" TITLE=\"Modify or Delete Inner Loop\"><IMG SRC=\"/syteto/webadmininterface/htdocs/loopBlue.gif\" BORDER=0></A></TD>");
                        buf.append("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(actions[n].getLoopDescription()) + "</TD>");
                        // loop types: 1 = fixed iterations, 2 = iterations from variable
                        if (actions[n].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_FIXED) {
                            buf.append("<TD NOWRAP>&nbsp;-&nbsp;<A HREF=\"javascript:PopupWindowManageItemDetail('" + params + "')\" TITLE=\"Modify or Delete Inner Loop\">" + actions[n].getFixedIterationsCount() + "</A>&nbsp;iteration");
                            if (actions[n].getFixedIterationsCount() != 1) buf.append("s");
                            buf.append("</TD>");
                        }
                        if (actions[n].getLoopType() == PageBreakActionInnerLoop.LOOP_TYPE_USE_VAR) {
                            buf.append("<TD NOWRAP>&nbsp;-&nbsp;<A HREF=\"javascript:PopupWindowManageItemDetail('" + params + "')\" TITLE=\"Modify or Delete Inner Loop\">{$" + actions[n].getVarIterationsVarName() + "}</A>&nbsp;iterations</TD>");
                        }
                        if (actions[n].isEnablePacing()) {
                            buf.append("<TD NOWRAP>&nbsp;[pacing]</TD>");
                        }
                    }

                    buf.append("</TR>");
                    buf.append("</TABLE>");
                    buf.append("</TD>\r\n");

                    buf.append("</TR>\r\n");

                    // Column headings repeat under each expanded page, after the same inner-loop
                    // bars as the item rows.
                    if (!collapsed) {
                        buf.append("<TR BGCOLOR=#CCCCCC>\r\n");
                        buf.append(displayInnerLoops(innerLoops));
                        buf.append("<TD NOWRAP>&nbsp;<B>Item</B></TD>");
                        buf.append("<TD NOWRAP>&nbsp;<B>Offset</B>&nbsp;</TD>");
                        buf.append("<TD NOWRAP>&nbsp;<B>Position</B>&nbsp;</TD>");
                        buf.append("<TD NOWRAP>&nbsp;<B>Content Size</B>&nbsp;</TD>");
                        buf.append("<TD NOWRAP>&nbsp;<B>Time</B>&nbsp;</TD>");
                        buf.append("<TD NOWRAP>&nbsp;<B>HTTP Request</B>&nbsp;&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;<B>HTTP Response</B></TD>");
                    }
                    break;

                case ProxyDataRecord.DATA_TYPE_HTTP_DATA:

                    Date requestStartDate = null;
                    Date responseEndDate = null;
                    // Only items after the page's first request have a throughput vector to join.
                    // Items seen after the diagram has been written are not added.
                    if (throughputVector != null) {
                        throughputVector.add(dataRecord, i);
                    }

                    if (dataRecord.hasHttpRequest()) {
                        requestStartDate = dataRecord.getHttpRequest().getRequestStartDate();
                    }
                    if (dataRecord.hasHttpResponse()) {
                        responseEndDate = dataRecord.getHttpResponse().getResponseEndDate();
                    }

                    // The position graphic needs the page window and both of this item's dates; if
                    // any is missing, the cell stays blank.
                    if (startDate != null && endDate != null && requestStartDate != null && responseEndDate != null) {
                        DataRecordOverviewGraphic overviewGraphic = new DataRecordOverviewGraphic(startDate, endDate, requestStartDate, responseEndDate);

                        // Delta time. How long after the start date of the current page did this request start ?
                        delta = requestStartDate.getTime() - startDate.getTime();
                        // The times popup receives the vector position and the offset in
                        // milliseconds.
                        href = "javascript:PopupDataRecordTimes('?displayIndex=" + i + "&timeOffset=" + delta + "')";

                        if (!collapsed) {
                            buf.append("<TD NOWRAP><TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD>&nbsp;</TD><TD>" + overviewGraphic.getGraphic(href) + "</TD><TD>&nbsp;</TD></TR></TABLE></TD>\r\n");
                        }
                    } else {
                        if (!collapsed) {
                            buf.append("<TD>&nbsp;</TD>\r\n");
                        }
                    }

                    if (dataRecord.hasHttpResponse()) {
                        contentLength = dataRecord.getHttpResponse().getContentLength();
                        if (!collapsed) {
                            buf.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(contentLength) + " bytes&nbsp;</TD>\r\n");
                        }
                        // Bytes are summed even on collapsed pages, so the totals row stays
                        // correct when item rows are hidden.
                        totalBytes += contentLength;
                    } else {
                        if (!collapsed) {
                            buf.append("<TD>&nbsp;</TD>\r\n");
                        }
                    }

                    // Duration in milliseconds from request start to response end.
                    if (requestStartDate != null && responseEndDate != null) {
                        if (!collapsed) {
                            buf.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.formatLong(responseEndDate.getTime() - requestStartDate.getTime()) + " ms&nbsp;</TD>\r\n");
                        }
                    } else {
                        if (!collapsed) {
                            buf.append("<TD>&nbsp;</TD>\r\n");
                        }
                    }

                    if (!collapsed) {
                        buf.append("<TD NOWRAP>");
                    }
                    if (dataRecord.hasHttpRequest()) {
                        // Requests are counted for any HTTP item that has a request, whether or
                        // not it has a response.
                        totalRequests++;

                        syteto.proxysniffer.HttpRequest httpReq = dataRecord.getHttpRequest();
                        httpReq.getRequestStartDate();
                        href = "javascript:PopupWindowItemDetails('?displayIndex=" + i + "')";

                        if (!collapsed) buf.append(getResponseImage(dataRecord, href));
                        if (!collapsed) {
                            httpMethod = httpReq.getHttpMethod();
                            while (httpMethod.length() < 4) { httpMethod += " "; }
                            buf.append("<SPAN style=\"vertical-align:text-top;\">" + httpMethod + "</SPAN>");
                        }

                        if (!collapsed) {
                            buf.append(" ");
                            buf.append("<A HREF=\"" + href + "\" style=\"vertical-align:text-top;\" TITLE=\"Request & Response Details ...\">");
                            buf.append(Lib.toHtmlText(httpReq.getUrl()));
                            buf.append("</A>");
                        }
                    } else {
                        if (!collapsed) {
                            buf.append("[--- no http request data ---]");
                        }
                    }

                    if (!collapsed) {
                        buf.append("&nbsp;&nbsp;<IMG SRC=\"" + ARROW_BLACK_LEFT + "\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;");
                    }
                    if (dataRecord.hasHttpResponse()) {
                        HttpResponse resp = dataRecord.getHttpResponse();
                        resp.getResponseEndDate();
                        if (!collapsed) {
                            buf.append(resp.getStatus());
                            statusText = resp.getStatusText();
                            // The status text is shown in parentheses after the code only when the
                            // response carries one.
                            if (statusText != null) {
                                buf.append(" (" + statusText + ")");
                            }
                            buf.append("&nbsp;&nbsp;");

                            contentType = resp.getContentType();
                            if (contentType != null) {
                                buf.append(contentType);
                            } else {
                                buf.append("-- no content type --");
                            }
                        }
                    } else {
                        if (!collapsed) {
                            buf.append("[-- no http response data --]");
                        }
                    }
                    if (!collapsed) {
                        buf.append("</TD>\r\n");
                    }
                    break;

                default:
                    if (!collapsed) {
                        // A record that is neither a page break nor HTTP data is shown as invalid
                        // instead of being skipped.
                        buf.append("<TD COLSPAN=4 NOWRAP>[-- invalid data --]</TD>\r\n");
                    }
                    break;
            } // switch (dataRecord.getDataType())

            if (!collapsed) {
                buf.append("</TR>\r\n");
            }

            // When the next entry is a page break, this page ends with its totals row. Then comes
            // either the throughput diagram followed by a horizontal rule, or just a blank spacer
            // row when there is no throughput data or the diagram is disabled.
            if (i < vec.size() - 1 && ((ProxyDataRecord) vec.elementAt(i + 1)).getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                buf.append(insertPageSummary(startDate, endDate, totalBytes, totalRequests, innerLoops, lastPageBreakDataRecordId));
                if (throughputVector != null && throughputDiagramEnabled) {
                    // The vector is sorted and put into a cache, and the returned key is used in
                    // both the map link and the image URL. The vector is then dropped, so no later
                    // item of this page can add to it.
                    throughputVector.sort();
                    String data = throughputVector.putToCache();
                    href = "/syteto/webadmininterface/PopupThroughputMapWeblet?data=" + data;
                    throughputRow = new StringBuffer();
                    throughputRow.append("<TR>");
                    throughputRow.append(displayInnerLoops(innerLoops));
                    throughputRow.append("<TD COLSPAN=6>");
                    throughputRow.append("<A HREF=\"" + href + "\" TARGET=\"ThroughputDetails\">");
                    throughputRow.append("<IMG SRC=\"" + THROUGHPUT_IMAGE + "?data=" + data + "\" ISMAP WIDTH=" + ThroughputImageWeblet.IMAGE_WIDTH + " HEIGHT=" + ThroughputImageWeblet.IMAGE_HEIGHT + " BORDER=0 TITLE=\"Page #" + htmlPageNo + ": Throughput Details\">");
                    throughputRow.append("</A>");
                    throughputRow.append("</TD></TR>\r\n");
                    buf.append(throughputRow);
                    throughputVector = null;

                    buf.append("<TR>" + displayInnerLoops(innerLoops) + "<TD COLSPAN=6>");
                    buf.append("<IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=10><BR><HR SIZE=1>");
                    buf.append("</TD></TR>\r\n");
                } else {
                    buf.append("<TR>" + displayInnerLoops(innerLoops) + "<TD COLSPAN=6>&nbsp;</TD></TR>\r\n");
                }
            }
            // The last record also closes its page unless it is itself a page break. A trailing
            // page break therefore gets no totals row.
            if (i == vec.size() - 1 && dataRecord.getDataType() != ProxyDataRecord.DATA_TYPE_PAGE_BREAK) {
                buf.append(insertPageSummary(startDate, endDate, totalBytes, totalRequests, innerLoops, lastPageBreakDataRecordId));
                if (throughputVector != null && throughputDiagramEnabled) {
                    throughputVector.sort();
                    String data = throughputVector.putToCache();
                    href = "/syteto/webadmininterface/PopupThroughputMapWeblet?data=" + data;
                    throughputRow = new StringBuffer();
                    throughputRow.append("<TR>");
                    throughputRow.append(displayInnerLoops(innerLoops));
                    throughputRow.append("<TD COLSPAN=6>");
                    throughputRow.append("<A HREF=\"" + href + "\" TARGET=\"ThroughputDetails\">");
                    throughputRow.append("<IMG SRC=\"" + THROUGHPUT_IMAGE + "?data=" + data + "\" ISMAP WIDTH=" + ThroughputImageWeblet.IMAGE_WIDTH + " HEIGHT=" + ThroughputImageWeblet.IMAGE_HEIGHT + " BORDER=0 TITLE=\"Page #" + htmlPageNo + ": Throughput Details\">");
                    throughputRow.append("</A>");
                    throughputRow.append("</TD></TR>\r\n");
                    buf.append(throughputRow);
                    throughputVector = null;
                }
            }

        } // for (i = 0; i < vec.size(); i++)

        // Closes the listing table and the outer padding table opened before the loop.
        buf.append("</TABLE>\r\n");

        buf.append("</TD></TR></TABLE>\r\n");

        return buf.toString();
    }

    /**
     * Produces the leading cell of a row. With no active loops it is a 1-pixel spacer on the
     * user's background colour. Otherwise it shows one 2-pixel dark bar per entry of getColorList,
     * each followed by a 2-pixel gap, so two nested loops give two bars.
     */
    private static String displayInnerLoops(InnerLoopStack innerLoops) {
        ServerImageColor[] colors = innerLoops.getColorList();
        if (colors.length == 0) {
            return "<TD BGCOLOR=\"#" + innerLoops.getUserBgColor() + "\"><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=1 HEIGHT=1></TD>";
        }
        StringBuffer buf = new StringBuffer();
        buf.append("<TD NOWRAP BGCOLOR=\"#" + innerLoops.getUserBgColor() + "\" VALIGN=CENTER><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 HEIGHT=\"100%\"><TR>");
        for (int i = 0; i < colors.length; i++) {
            buf.append("<TD NOWRAP VALIGN=CENTER ALIGN=CENTER><IMG SRC=\"/syteto/webadmininterface/htdocs/000000.gif\" WIDTH=2 HEIGHT=17></TD><TD><IMG SRC=\"" + IMG_TRANSP + "\" WIDTH=2 HEIGHT=1></TD>");
        }
        buf.append("</TR></TABLE></TD>");
        return buf.toString();
    }

    /**
     * Writes a page's totals row and then marks the page end in the inner-loop stack; the mark is
     * made even when no row is written. The row needs both dates, i.e. at least one request and
     * one response end date on the page. It shows the time from first request to latest response,
     * the byte total, the request count (singular "Request" for exactly 1), and throughput when
     * bytes were received.
     */
    private static String insertPageSummary(Date startDate, Date endDate, long totalBytes, long totalRequests, InnerLoopStack innerLoops, long dataRecordId) {
        StringBuffer buf = new StringBuffer(256);
        if (startDate != null && endDate != null) {
            float throughputKbytesPerSecond = -1;
            if (totalBytes > 0) {
                // Bytes per millisecond, which equals thousands of bytes per second; 50000 bytes
                // over 2000 ms gives 25.00 kbytes/sec. The value stays -1 when no bytes were
                // counted and is then not printed.
                throughputKbytesPerSecond = (float) totalBytes / (endDate.getTime() - startDate.getTime());
            }
            buf.append("<TR>");
            buf.append(displayInnerLoops(innerLoops));
            buf.append("<TD COLSPAN=2 NOWRAP>&nbsp;<B>Total:</B>&nbsp;</TD>");
            long deltaTime = endDate.getTime() - startDate.getTime();
            buf.append("<TD NOWRAP>&nbsp;<B>" + formatDeltaTime(deltaTime / 1000f) + " sec</B>&nbsp;</TD>");
            buf.append("<TD NOWRAP>&nbsp;<B>" + Lib.formatLong(totalBytes) + " bytes</B>&nbsp;</TD>");
            buf.append("<TD>&nbsp;</TD>");
            String reqText = "Requests";
            if (totalRequests == 1) reqText = "Request";
            buf.append("<TD NOWRAP>&nbsp;<B>" + Lib.formatLong(totalRequests) + " " + reqText);
            if (throughputKbytesPerSecond > 0) {
                buf.append("  , " + formatDeltaTime(throughputKbytesPerSecond) + " kbytes/sec");
            }
            buf.append("</B>&nbsp;</TD>");
            buf.append("</TR>\r\n");
        }
        // Marks the end of the current page for the inner loop display.
        innerLoops.markPosition(dataRecordId);

        return buf.toString();
    }

    /**
     * Formats with exactly two decimals using the default locale's decimal separator, so 0 gives
     * 0.00 and 1.5 gives 1.50.
     */
    private static String formatDeltaTime(float d) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(ProxySnifferSettings.defaultNumberGroupingSeparator);
        return new DecimalFormat("###0.00", dfs).format(d);
    }

    /**
     * Returns the CHECKED attribute with surrounding spaces for true, and an empty string for
     * false.
     */
    private static String checked(boolean b) {
        if (!b) {
            return "";
        } else {
            return " CHECKED ";
        }
    }

    /**
     * Returns a status icon linked to href for HTTP items, and an empty string for anything else.
     * Content types are matched on uppercase text, so the checks are case-sensitive. TEXT/HTML
     * gives the HTML icon and other TEXT types the text icon. IMAGE types, a type containing
     * SHOCKWAVE, or a request file ending in .swf give the image icon. A type containing
     * JAVASCRIPT gives the text icon, and anything else the generic icon.
     */
    private static String getResponseImage(ProxyDataRecord dataRecord, String href) {
        if (dataRecord.getDataType() != ProxyDataRecord.DATA_TYPE_HTTP_DATA) return "";
        StringBuffer buf = new StringBuffer(128);
        buf.append("&nbsp;<A HREF=\"" + href + "\">");
        buf.append("<IMG SRC=\"");
        if (!dataRecord.hasHttpResponse()) {
            buf.append(RESPONSE_ERROR);
        } else {
            int status = dataRecord.getHttpResponse().getStatus();
            // A 304 falls in the 300–399 range and gets the redirect icon, while 404 or 500 get
            // the error icon.
            if (status < 100 || status >= 400) {
                buf.append(RESPONSE_ERROR);
            } else {
                if (status >= 300 && status < 400) {
                    buf.append(RESPONSE_REDIRECT);
                } else {
                    String contentType = dataRecord.getHttpResponse().getContentType();
                    if (contentType == null) {
                        buf.append(RESPONSE_ANY);
                    } else {
                        if (contentType.startsWith("TEXT")) {
                            if (contentType.startsWith("TEXT/HTML")) {
                                buf.append(RESPONSE_HTML);
                            } else {
                                buf.append(RESPONSE_TEXT);
                            }
                        } else if (contentType.startsWith("IMAGE") || contentType.indexOf("SHOCKWAVE") >= 0 || dataRecord.getHttpRequest().getPlainFile().endsWith(".swf")) {
                            buf.append(RESPONSE_IMAGE);
                        } else if (contentType.indexOf("JAVASCRIPT") >= 0) {
                            buf.append(RESPONSE_TEXT);
                        } else {
                            buf.append(RESPONSE_ANY);
                        }
                    }
                }
            }
        }
        buf.append("\" WIDTH=19 HEIGHT=14 BORDER=0 TITLE=\"Request & Response Details ...\">");
        buf.append("</A>");
        return buf.toString();
    }

    /**
     * Gives 1 or 0 for the flags that the recorder frame URL carries back.
     */
    private static int booleanToInt(boolean b) {
        if (b) return 1;
        else   return 0;
    }

    /**
     * UTF-8 URL encoding: a null argument becomes the text "null" through String.valueOf, and a
     * space becomes "+".
     */
    private static String encodeUrlParam(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(s), "UTF-8");
    }

    /**
     * Escapes &, <, >, double quote and single quote so the value fits inside a quoted attribute,
     * e.g. a"b becomes a&quot;b. A null argument gives an empty string.
     */
    private static String encodeHtmlAttribute(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer(s.length() + 16);
        for (int n = 0; n < s.length(); n++) {
            char c = s.charAt(n);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

}
