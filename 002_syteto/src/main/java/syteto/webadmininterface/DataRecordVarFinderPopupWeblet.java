/*
 * Renders the Var Finder popup page, which scans the recorded HTTP requests held in the session's
 * display list cache for parameter values that may be dynamic session values. A value qualifies
 * when it is long enough and has a large enough share of hex-digit characters. Each match is shown
 * with any variable that already extracts or assigns it. A second table pairs AMF request values
 * with an earlier AMF response that carried the same value. Two optional actions run before the
 * listing and change configuration: automated handling of one parameter name, and AMF
 * autoconfiguration of the checked AMF rows. Edited variable and source handlers are sent back to
 * the proxy through ProxyAdminNetCmd only when an action succeeds.
 */
package syteto.webadmininterface;

import syteto.amf.AmfBodies;
import syteto.amf.AmfData;
import syteto.amf.AmfDataInstance;
import syteto.amf.AmfTreeFindIdByValue;
import syteto.amf.AmfVarFinderMap;
import syteto.amf.AmfVarFinderMapElement;
import syteto.femtowebserver.httpd.HttpDisposition;
import syteto.femtowebserver.httpd.HttpMultipartUpload;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.HttpCgiParamHandler;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestAmfDataById;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentItemEncDec;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestContentTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestFileTextPattern;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestMultipartItem;
import syteto.proxysniffer.ProxySnifferVarAssignerRequestUriEncDec;
import syteto.proxysniffer.ProxySnifferVarExtractorAmfDataByTreeKey;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorHandler;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceRecordedUrl;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.ParseUrlCgi;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Popup that lists recorded request parameter values which are potentially dynamic session values,
 * including AMF / Flash variables, and offers automated configuration of their dynamic handling.
 */
public class DataRecordVarFinderPopupWeblet implements HttpdWebletInterface {


  /**
   * Builds the whole page in a fixed order: read the filter thresholds, fetch both handlers from
   * the proxy, write the header and filter form, run the autoVarHandler action and then the AMF
   * autoconfig action if requested, and finally list the matches. Because the listing runs last
   * and uses the same handler references, variables created by either action already appear in its
   * Var Name and arrow columns. Without this order the page would show the state from before the
   * change.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception {

    // Fixed to "find", so the listing section below is rendered on every call. The submitted
    // "action" parameter is read only to select the autoVarHandler branch.
    String action = "find";

    // A result of -1 is treated as "not submitted" and replaced by the stored setting, or by 4 if
    // nothing is stored yet. For example, a first call without parameters runs with minCharNumber
    // 4 and minHexPercent 0.
    int minCharNumber = request.getParameterAsInt("minCharNumber");
    if (minCharNumber == -1) minCharNumber = WebAdminHashtable.getInt("varFinder.minCharNumber", 4);
    int minHexPercent = request.getParameterAsInt("minHexPercent");
    if (minHexPercent == -1) minHexPercent = WebAdminHashtable.getInt("varFinder.minHexPercent", 0);
    // The checkbox sends 1 only when ticked, and this flag is not stored, so any call without the
    // parameter (such as the Refresh link) leaves file paths out.
    boolean includeFilePaths = (request.getParameterAsInt("includeFilePaths") == 1);
    // The thresholds are stored back so that later calls without form parameters, like the toolbar
    // Refresh or the auto-handling links, reuse the values last chosen.
    WebAdminHashtable.putInt("varFinder.minCharNumber", minCharNumber);
    WebAdminHashtable.putInt("varFinder.minHexPercent", minHexPercent);

    // The two handlers fetched here are edited in place by the actions below. Their changes reach
    // the proxy only through the matching setVarSourceHandler and setVarHandler calls.
    ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
    ProxySnifferVarSourceHandler varSourceHandler = proxyAdminNetCmd.getVarSourceHandler();
    ProxySnifferVarHandler varHandler = proxyAdminNetCmd.getVarHandler();

      // Must come first: it opens the HTML document and defines the script functions
      // (PopupWindowItemDetails, PopupWindowSearchInsideRecordedData, PopupHelpManualHandling)
      // that the links written below call by name.
      htmlHeader(request, response);

      response.println(xxxImg(1, 8) + "<BR>");
      // The filter form posts back to this same path with action=find, and the two selects are
      // prefilled with the thresholds in effect for this call.
      response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
      response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"find\">");

      response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
      response.println("<TR><TD NOWRAP COLSPAN=9>&nbsp;<B>Potentially dynamic exchanged Session Parameters - Extract of all HTTP Requests:</B></TD></TR>");
      response.println("<TR><TD NOWRAP COLSPAN=9>" + xxxImg(1, 1) + "</TD></TR>");
      response.println("<TR>");
      response.println("<TD NOWRAP BGCOLOR=\"#AAAAAA\">&nbsp;Find parameter values with min.&nbsp;</TD>");
      response.println("<TD NOWRAP BGCOLOR=\"#AAAAAA\"><SELECT NAME=\"minCharNumber\" SIZE=\"1\">");
      displayMinCharNumberOptions(response, minCharNumber);
      response.println("</SELECT></TD>");
      response.println("<TD NOWRAP BGCOLOR=\"#AAAAAA\">&nbsp;characters where min.&nbsp;</TD>");
      response.println("<TD NOWRAP BGCOLOR=\"#AAAAAA\"><SELECT NAME=\"minHexPercent\" SIZE=\"1\">");
      displayHexPercentOptions(response, minHexPercent);
      response.println("</SELECT></TD>");
      response.println("<TD NOWRAP BGCOLOR=\"#AAAAAA\">&nbsp;of all characters are in ASCII-HEX range '0'..'F'&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
      response.println("<TD BGCOLOR=\"#AAAAAA\"><INPUT TYPE=CHECKBOX NAME=\"includeFilePaths\" VALUE=\"1\"" + checked(includeFilePaths) + "></TD>");
      response.println("<TD NOWRAP BGCOLOR=\"#AAAAAA\">Include File Paths&nbsp;&nbsp;</TD>");
      response.println("<TD>" + xxxImg(8, 1) + "</TD>");
      response.println("<TD><INPUT TYPE=SUBMIT VALUE=\"Find\"></TD>");
      response.println("</TR>");
      response.println("</TABLE>");
      response.println("</FORM>");
      response.println(xxxImg(1, 4) + "<BR>");

      response.println("<HR SIZE=1>");

      // Stays empty unless the autoVarHandler action ran. A non-empty message also switches the
      // first result row to a red background.
      String autoVarMessage = "";

      // Reached through the per-row link built further down, which carries the parameter name
      // Base64-encoded so that any character survives the query string.
      if (request.getParameterString("action").equalsIgnoreCase("autoVarHandler")) {
        String autoVarParamName = Base64Decoder.decodeForCGI(request.getParameterString("autoVarParamNameB64"));
        DisplayListCache displayListCache = new DisplayListCache();
        displayListCache.getFromSession(request);
        // The handler works on the same cached records as the listing and edits varHandler and
        // varSourceHandler directly.
        AutoVarHandler autoVarHandler = new AutoVarHandler(displayListCache, autoVarParamName, varHandler, varSourceHandler);
        // The four steps run in this fixed order. The action counts as a success only when the
        // number returned by createVarsAndExtractorsAndAssigners equals getMaxAssigners().
        autoVarHandler.findAllExtractors();
        autoVarHandler.findAllAssigners();
        autoVarHandler.matchRequests();
        if (autoVarHandler.createVarsAndExtractorsAndAssigners() == autoVarHandler.getMaxAssigners()) {
          autoVarMessage = "<B>Dynamical handling of parameter '" + Lib.toHtmlText(autoVarParamName) + "' successfully accomplished";
          // On success both edited handlers are sent to the proxy; the source handler is sent
          // first, as in doAmfAutoconfig.
          proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);
          proxyAdminNetCmd.setVarHandler(varHandler);
        } else {
          autoVarMessage = "<B>*** Automated dynamical handling of parameter '" + Lib.toHtmlText(autoVarParamName) + "' not possible ***</B> - manual handling required: <A HREF=\"javascript:PopupHelpManualHandling()\">help</A>";
          // discard the partially modified handlers
          varSourceHandler = proxyAdminNetCmd.getVarSourceHandler();
          // Replacing the local references with fresh copies from the proxy means the listing
          // below shows the unchanged configuration rather than the half-applied edits.
          varHandler = proxyAdminNetCmd.getVarHandler();
        }
      }

      // Set by the hidden field of the AMF form. It runs after the autoVarHandler branch, so it
      // works on whichever handler references that branch left in place.
      if (request.getParameterString("amfAction").equalsIgnoreCase("doAmfAutoconfig")) {
        doAmfAutoconfig(request, response, proxyAdminNetCmd, varSourceHandler, varHandler);
      }

      if (action.equalsIgnoreCase("find")) {


        // Each section loads its own DisplayListCache from the request's session. The listing and
        // doAmfAutoconfig therefore both see the session's current record list.
        DisplayListCache displayListCache = new DisplayListCache();
        displayListCache.getFromSession(request);
        DisplayListCacheItem cacheItems[] = displayListCache.getItemList();
        DataRecordVarFinderRequestMatchTable matchTable = new DataRecordVarFinderRequestMatchTable();

        // Each recorded item is checked in up to four places: the URL file path, the URI query
        // parameters, a form-urlencoded body and a multipart body. Every hit becomes one match
        // item that records where it was found.
        for (int i = 0; i < cacheItems.length; i++) {
          ProxyDataRecord dataRecord = cacheItems[i].getProxyDataRecord();
          syteto.proxysniffer.HttpRequest httpRequest = null;
          syteto.proxysniffer.HttpResponse httpResponse = null;
          if (dataRecord.hasHttpRequest()) httpRequest = dataRecord.getHttpRequest();
          if (dataRecord.hasHttpResponse()) httpResponse = dataRecord.getHttpResponse();

          // check if URL name contains matching parameter values ...
          if (httpRequest != null) {


            // File paths are checked only when the checkbox is ticked and a response with a
            // content type exists. Images, stylesheets and scripts are skipped, detected by
            // content type text or by a .css/.js file extension.
            if (includeFilePaths && httpResponse != null) {
              String contentType = httpResponse.getContentType();
              if (contentType != null) {
                String plainFile = httpRequest.getPlainFile();
                if (
                        !contentType.startsWith("IMAGE") &&
                        !plainFile.toLowerCase().endsWith(".css") &&
                        !plainFile.toLowerCase().endsWith(".js") &&
                        contentType.indexOf("JAVASCRIPT") == -1 &&
                        contentType.indexOf("CSS") == -1 &&
                        valueMatch(plainFile, minCharNumber, minHexPercent)) {
                  // The parameter name "---" marks a file-path match. The listing checks for this
                  // name to suppress the auto-handling link, since a path has no parameter name to
                  // handle.
                  matchTable.addMatchItem(new DataRecordVarFinderRequestMatchItem(DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_FILE, cacheItems[i], "---", plainFile, 0));
                }
              }
            }


            // Query parameters are parsed from the URI. Their position j is stored with each
            // match, next to its name and value.
            if (httpRequest.getHeader() != null) {
              ParseUrlCgi parseUrlCgi = new ParseUrlCgi(httpRequest.getUri());
              if (parseUrlCgi.hasCgiParameter()) {
                String cgiParamNames[] = parseUrlCgi.getParameterNames();
                String cgiParamValues[] = parseUrlCgi.getParameterValues();
                for (int j = 0; j < cgiParamValues.length; j++) {
                  if (valueMatch(cgiParamValues[j], minCharNumber, minHexPercent)) {
                    matchTable.addMatchItem(new DataRecordVarFinderRequestMatchItem(DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_HEADER, cacheItems[i], cgiParamNames[j], cgiParamValues[j], j));
                  }
                }
              }
            }
          }
          // Body parameters are searched only when the request has content and a content type.
          if (httpRequest != null && httpRequest.getContentLength() > 0) {
            String contentType = httpRequest.getContentType();
            if (contentType != null) {

              // 1. search CGI request data
              if (contentType.indexOf("x-www-form-urlencoded") >= 0) {
                String contentString = httpRequest.getContentString();
                HttpCgiParamHandler cgiParameterHandler = new HttpCgiParamHandler(contentString);
                Vector paramNames = cgiParameterHandler.getParamNameVector();
                Vector paramValues = cgiParameterHandler.getParamValueVector();
                for (int j = 0; j < paramNames.size(); j++) {
                  String paramName = (String) paramNames.elementAt(j);
                  String value = (String) paramValues.elementAt(j);
                  if (valueMatch(value, minCharNumber, minHexPercent)) {
                    matchTable.addMatchItem(new DataRecordVarFinderRequestMatchItem(DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_CONTENT, cacheItems[i], paramName, value, j));
                  }
                }
              }

              // 2. search multipart request data
              if (contentType.startsWith("multipart/form-data")) {
                String contentSubtype = httpRequest.getContentSubtype();
                String boundary = null;
                if (contentSubtype != null) {
                  // Splits the content subtype on '=' and ';'. For "boundary=XYZ" the tokens are
                  // "boundary" and "XYZ", so boundary becomes "XYZ". When the first token is not
                  // "boundary", boundary stays null and the multipart body is skipped.
                  StringTokenizer stringTokenizer = new StringTokenizer(contentSubtype, "=;");
                  if (stringTokenizer.nextToken().trim().equalsIgnoreCase("boundary") && stringTokenizer.hasMoreTokens()) boundary = stringTokenizer.nextToken().trim();
                  if (boundary != null) {
                    HttpMultipartUpload httpMultipartUpload = new HttpMultipartUpload(httpRequest.getContent(), boundary);
                    HttpDisposition[] httpDispositions = httpMultipartUpload.getHttpDispositions();
                    if (httpDispositions != null) {
                      for (int fileIndex = 0; fileIndex < httpDispositions.length; fileIndex++) {
                        // Only the "name" attribute of each disposition triggers a check. Its
                        // value is the form field name stored with the match, and fileIndex gives
                        // the part's position.
                        String[] attributeNames = httpDispositions[fileIndex].getAttributeNames();
                        for (int componentIndex = 0; componentIndex < attributeNames.length; componentIndex++) {
                          String attributeValue = httpDispositions[fileIndex].getAttributeValue(attributeNames[componentIndex]);
                          if (attributeNames[componentIndex].equalsIgnoreCase("name")) {
                            byte data[] = httpDispositions[fileIndex].getData();
                            if (data != null) {
                              // Text parts go through the threshold filter. Non-ASCII parts are
                              // listed whatever their length or hex share, with "[binary data]" in
                              // place of the value.
                              if (Lib.isAsciiContent(data)) {
                                String textValue = new String(data);
                                if (valueMatch(textValue, minCharNumber, minHexPercent)) {
                                  matchTable.addMatchItem(new DataRecordVarFinderRequestMatchItem(DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_MULTIPART_CONTENT, cacheItems[i], attributeValue, textValue, fileIndex));
                                }
                              } else { // Binary File Data!
                                matchTable.addMatchItem(new DataRecordVarFinderRequestMatchItem(DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_MULTIPART_CONTENT, cacheItems[i], attributeValue, "[binary data]", fileIndex));
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }

          }
        }

        DataRecordVarFinderRequestMatchItem[] matchItems = matchTable.getMatchItems();
        // Sorting by display index puts the rows in recording order, whatever order the four
        // search passes added them in.
        DataRecordVarFinderRequestMatchTable.sortByDisplayIndex(matchItems);
        response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
        String COLOR = "";
        if (autoVarMessage.length() > 0) {
          COLOR = " BGCOLOR=\"#EEA9A9\"";
        }
        response.println("<TR" + COLOR + ">");
        response.println("<TD NOWRAP COLSPAN=9>&nbsp;" + autoVarMessage + "&nbsp;</TD>");
        response.println("</TR>");



        response.println("<TR BGCOLOR=\"#CCCCCC\">");
        response.println("<TD NOWRAP BGCOLOR=\"BLUE\"><FONT COLOR=\"WHITE\">&nbsp;<B>First Extract</B>&nbsp;</FONT></TD>");
        // This spacer cell spans the header row and every match row (matchItems.length + 1 rows),
        // so the rows below write no cell for that column. The same holds for the spacer two cells
        // further on.
        response.println("<TD BGCOLOR=\"#FFFFFF\" ROWSPAN=" + (matchItems.length + 1) + "><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD NOWRAP COLSPAN=3 BGCOLOR=\"RED\"><FONT COLOR=\"WHITE\">&nbsp;<B>First Assign</B>&nbsp;</FONT></TD>");
        response.println("<TD NOWRAP>Var Name</TD>");
        response.println("<TD NOWRAP><B>Parameter Name</B></TD>");
        response.println("<TD BGCOLOR=\"#FFFFFF\" ROWSPAN=" + (matchItems.length + 1) + "><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
        response.println("<TD NOWRAP><B>Recorded Value</B></TD>");
        response.println("</TR>");
        for (int i = 0; i < matchItems.length; i++) {
          DisplayListCacheItem cacheItem = matchItems[i].getDisplayListCacheItem();
          // Looks for an existing assigner on this record whose type and parameter fit the match.
          // When one is found, its variable's first extractor decides what the First Extract
          // column shows.
          ProxySnifferVarAssignerDataInstance varAssigner = getVarAssigner(varHandler, cacheItem.getProxyDataRecord().getId(),
                                                                           matchItems[i].getFoundLocation(), matchItems[i].getVarName(), matchItems[i].getVarValue());
          String name = null;
          String gotoString = "";
          if (varAssigner != null) {
            name = varAssigner.getVarName();
            ProxySnifferVar var = varHandler.getVar(name);
            // The extractors are sorted by source key so that the first one, whose source is
            // shown, is chosen by key rather than by insertion order.
            ProxySnifferVarExtractorDataInstance[] varExtractorDataInstances = var.getVarExtractors();
            ProxySnifferVarExtractorHandler.sortByVarSourceKey(varExtractorDataInstances);
            if (varExtractorDataInstances.length > 0) {
              String key = varExtractorDataInstances[0].getVarSourceKey();
              ProxySnifferVarSourceDataInstance varSourceDataInstance = varSourceHandler.getVarSource(key);
              if (varSourceDataInstance != null) {
                // A recorded-URL source becomes a link to the record it came from. Text file, user
                // input and plug-in sources get a fixed blue label. Any other source type leaves
                // gotoString empty, so the initial-value fallback below applies.
                switch (varSourceDataInstance.getSourceType()) {
                  case ProxySnifferVarSourceDataInstance.VAR_SOURCE_RECORDED_URL: // recorded URL
                    ProxySnifferVarSourceRecordedUrl varSourceRecordedUrl = (ProxySnifferVarSourceRecordedUrl) varSourceDataInstance;
                    DisplayListCacheItem displayListCacheItem = displayListCache.getItem(varSourceRecordedUrl.getDataRecordId());
                    String url = "javascript:PopupWindowItemDetails('?displayIndex=" + displayListCacheItem.getDisplayIndex() + "')";
                    gotoString = "<A HREF=\"" + url + "\">" + displayListCacheItem.getDisplayIndex() + "</A>";
                    break;
                  case ProxySnifferVarSourceDataInstance.VAR_SOURCE_TEXTFILE:
                    gotoString = "<FONT COLOR=\"BLUE\">[input file]</FONT>";
                    break;
                  case ProxySnifferVarSourceDataInstance.VAR_SOURCE_USER_INPUT_FIELD:
                    gotoString = "<FONT COLOR=\"BLUE\">[user input]</FONT>";
                    break;
                  case ProxySnifferVarSourceDataInstance.VAR_SOURCE_LOADTEST_PLUGIN:
                    gotoString = "<FONT COLOR=\"BLUE\">[plug-in]</FONT>";
                    break;
                }
              }
            }
            // When no extractor source gave a label, the variable's initial value type is shown
            // instead. NULL leaves the cell empty, TEXT shows the quoted text, and every other
            // type shows its name in brackets.
            if (gotoString.length() == 0) {
              int initialValueType = var.getInitialValueType();
              switch (initialValueType) {
                case ProxySnifferVar.INITIAL_VALUE_TYPE_NULL:
                  break;
                case ProxySnifferVar.INITIAL_VALUE_TYPE_TEXT: // user defined text
                  gotoString = "<FONT COLOR=\"BLUE\">'</FONT>" + Lib.toHtmlText(var.getInitialValueText()) + "<FONT COLOR=\"BLUE\">'</FONT>";
                  break;
                default:
                  gotoString = "<FONT COLOR=\"BLUE\">[" + ProxySnifferVar.initialValueTypeToString(initialValueType) + "]</FONT>";
              }
            }
          }

          response.println("<TR BGCOLOR=\"#EEEEEE\">");


          // The search popup gets the URL-decoded value. If the value has a malformed escape such
          // as "%G1", decoding throws, and the raw recorded value is searched instead. "a%2Fb"
          // would be searched as "a/b".
          String searchValue;
          String recordedValue = matchItems[i].getVarValue();
          try {
            searchValue = URLDecoder.decode(recordedValue);
          } catch (IllegalArgumentException e) {
            searchValue = matchItems[i].getVarValue();
          } catch (StringIndexOutOfBoundsException e) {
            searchValue = matchItems[i].getVarValue();
          }
          // The search runs case-sensitively across request and response headers and content,
          // including URL-encoded forms. Referer and cookie headers are excluded, and the value is
          // Base64-encoded for the query string.
          String url = "?action=search&searchTextB64=" + Base64Encoder.encodeForCGI(searchValue) + "&matchCase=1" +
                  "&includeUrlEncoded=1&searchRequestHeader=1&searchRequestContent=1&searchResponseHeader=1&searchResponseContent=1&searchNotInReferer=1&searchNotInCookie=1" + "";
          // A blue arrow plus the source label marks a value that already has a source. The
          // magnifier alone invites the user to search for where the value first appears.
          if (gotoString.length() > 0) {
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<A HREF=\"javascript:PopupWindowSearchInsideRecordedData('" + url + "')\">" +
                             "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0></A>" +
                             gotoString + "</TD>");
          } else {
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;<A HREF=\"javascript:PopupWindowSearchInsideRecordedData('" + url + "')\">" +
                             "<IMG SRC=\"/syteto/webadmininterface/htdocs/smallDetails.gif\" WIDTH=11 HEIGHT=11 BORDER=0>" + "</A></TD>");

          }
          // The red arrow shows that this parameter of this record is already assigned from a
          // variable.
          if (varAssigner != null) {
            response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0></TD>");
          } else {
            response.println("<TD NOWRAP>&nbsp;</TD>");
          }
          String itemUrl = "javascript:PopupWindowItemDetails('?displayIndex=" + cacheItem.getDisplayIndex() + "')";
          response.println("<TD NOWRAP ALIGN=RIGHT><A HREF=\"" + itemUrl + "\"><FONT COLOR=RED>" + cacheItem.getDisplayIndex() + "</FONT></A></TD>");
          response.println("<TD NOWRAP>" + matchItems[i].getFoundLocationString() + "</TD>");
          if (varAssigner != null) {
            response.println("<TD NOWRAP>" + Lib.toHtmlText(String.valueOf(name)) + "</TD>");
          } else {
            response.println("<TD NOWRAP>---</TD>");
          }
          // Returns to this page with action=autoVarHandler. The Base64-encoded name is decoded by
          // the branch near the top of execute on the next call.
          String autoVarUrl = request.getRequest() + "?action=autoVarHandler&autoVarParamNameB64=" + Base64Encoder.encodeForCGI(matchItems[i].getVarName());

          response.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
          // File-path matches carry the name "---" and so get no auto-handling link. A spacer of
          // the same width keeps the name column aligned.
          if (!matchItems[i].getVarName().equalsIgnoreCase("---")) {
            response.println("<TD NOWRAP><A HREF=\"" + autoVarUrl + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/addViewstate.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"apply automated dynamical handling\"></A></TD>");
          } else {
            response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=12 HEIGHT=1></TD>");
          }
          response.println("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(URLDecoder.decode(matchItems[i].getVarName())) + "</TD>");
          response.println("</TR></TABLE></TD>");
          // Same fallback as for the search value: a value that cannot be URL-decoded is shown as
          // recorded.
          try {
            String value = URLDecoder.decode(matchItems[i].getVarValue());
            response.println("<TD NOWRAP>" + Lib.toHtmlText(value) + "</TD>");
          } catch (IllegalArgumentException e) {
            response.println("<TD NOWRAP>" + Lib.toHtmlText(matchItems[i].getVarValue()) + "</TD>");
          } catch (StringIndexOutOfBoundsException e) {
            response.println("<TD NOWRAP>" + Lib.toHtmlText(matchItems[i].getVarValue()) + "</TD>");
          }
          response.println("</TR>");
        }

        response.println("<TR><TD NOWRAP COLSPAN=9>" + xxxImg(1, 1) + "</TD></TR>");
        // An empty match list still draws the table header, followed by a "No Result Found" row.
        if (matchItems.length == 0) {
          response.println("<TR><TD NOWRAP COLSPAN=9><B>No Result Found</B></TD></TR>");
        } else {
          response.println("<TR><TD NOWRAP COLSPAN=9>&nbsp;</TD></TR>");
        }
        response.println("</TABLE>");



        // detect AMF variables of all recorded AMF requests and responses
        AmfVarFinderMap map = new AmfVarFinderMap();
        // All AMF requests are added to the map first, then all AMF responses in a second pass.
        // The map uses both to pair each request value with its first request and first response
        // by display index.
        for (int i = 0; i < cacheItems.length; i++) {

          ProxyDataRecord dataRecord = cacheItems[i].getProxyDataRecord();
          syteto.proxysniffer.HttpRequest httpRequest = null;
          if (dataRecord.hasHttpRequest()) httpRequest = dataRecord.getHttpRequest();
          if (httpRequest != null) {
            String contentType = httpRequest.getContentType();
            byte[] content = httpRequest.getContent();
            if (contentType != null && content != null) {
              // Only an exact, case-insensitive "APPLICATION/X-AMF" content type counts. A type
              // with added parameters is not treated as AMF here.
              if (contentType.equalsIgnoreCase("APPLICATION/X-AMF")) {
                AmfData amfData = new AmfData(content);
                map.addAmfRequest(cacheItems[i].getDisplayIndex(), cacheItems[i].getProxyDataRecord().getId(), true, amfData.getBodies());
              }
            }
          }
        }
        for (int i = 0; i < cacheItems.length; i++) {

          ProxyDataRecord dataRecord = cacheItems[i].getProxyDataRecord();
          syteto.proxysniffer.HttpResponse httpResponse = null;
          if (dataRecord.hasHttpResponse()) httpResponse = dataRecord.getHttpResponse();
          if (httpResponse != null) {
            String contentType = httpResponse.getContentType();
            byte[] content = httpResponse.getContent();
            if (contentType != null && content != null) {
              if (contentType.equalsIgnoreCase("APPLICATION/X-AMF")) {
                AmfData amfData = new AmfData(content);
                map.addAmfResponse(cacheItems[i].getDisplayIndex(), cacheItems[i].getProxyDataRecord().getId(), true, amfData.getBodies());
              }
            }
          }
        }

        AmfVarFinderMapElement[] mapElements = map.getMapElements();
        // The AMF section and its form are written only when at least one AMF value was found.
        if (mapElements.length > 0) {
          response.println("<HR SIZE=1>");
          response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>");
          response.println("&nbsp;<B>AMF / Flash Variables</B><BR>");
          response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
          AmfVarFinderMap.sortMapElementsByFirstRequestDisplayIndex(mapElements);
          response.println("<FORM style=\"display: inline\" ACTION=\"" + request.getRequest() + "\" METHOD=\"POST\">");
          // Submitting this form sets amfAction, which makes the next call run doAmfAutoconfig on
          // the checked AMF_CONFIG_ELEMENT_ boxes.
          response.println("<INPUT TYPE=HIDDEN NAME=\"amfAction\" VALUE=\"doAmfAutoconfig\">");
          response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
          response.println("<TR BGCOLOR=\"#CCCCCC\">");

          response.println("<TD NOWRAP COLSPAN=3 BGCOLOR=\"BLUE\"><FONT COLOR=\"WHITE\">&nbsp;<B>First Extract</B>&nbsp;</FONT></TD>");
          response.println("<TD BGCOLOR=\"#FFFFFF\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");
          response.println("<TD NOWRAP COLSPAN=3 BGCOLOR=\"RED\"><FONT COLOR=\"WHITE\">&nbsp;<B>First Assign</B>&nbsp;</FONT></TD>");
          response.println("<TD NOWRAP>Var Name</TD>");
          // The image input in the header row is the form's submit button.
          response.println("<TD NOWRAP ALIGN=CENTER><INPUT TYPE=\"IMAGE\" SRC=\"/syteto/webadmininterface/htdocs/addViewstate.gif\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"apply automated dynamical handling\"></TD>");
          response.println("<TD NOWRAP><B>Parameter Name</B></TD>");
          response.println("<TD NOWRAP><B>Recorded Value</B></TD>");
          response.println("</TR>");
          // Only the length threshold filters AMF rows. A row is drawn when the request's simple
          // value, trimmed, has at least minCharNumber characters; the hex percentage is not
          // applied.
          for (int i = 0; i < mapElements.length; i++) {
            int found = 0;
            int responseDataType = -1;
            // Display index of the first response holding the value; the branches below treat -1
            // as "no response".
            int responseRequestId = mapElements[i].getFirstResponseDisplayIndex();
            AmfDataInstance responseAmfDataInstance = mapElements[i].getAmfResponseDataInstance();
            int firstRequestId = mapElements[i].getFirstRequestDisplayIndex();
            AmfDataInstance requestAmfDataInstance = mapElements[i].getAmfRequestDataInstance();
            mapElements[i].getAmfKey();
            String requestAmfValue = mapElements[i].getAmfRequestDataInstance().getSimpleValueAsString();
            if (requestAmfValue != null && requestAmfValue.trim().length() >= minCharNumber) {
              response.println("<TR BGCOLOR=\"#EEEEEE\">");

              ProxySnifferVar[] varsExtract = new ProxySnifferVar[0];
              String responseItemUrl = "javascript:PopupWindowItemDetails('?displayIndex=" + responseRequestId + "')";
              String infoString = "&nbsp;";
              if (responseAmfDataInstance != null) {
                // Selects the extractors already defined on this response's tree key.
                // getSelectedVars reads the result of the select call just made, so the two calls
                // must stay paired and in this order.
                varHandler.selectResponseAmfDataByTreeKeyExtractors(varSourceHandler,
                        mapElements[i].getFirstResponseDataRecordId(),
                        mapElements[i].isAmfResponseBodiesSection(),
                        mapElements[i].getAmfResponseTreeKey());
                varsExtract = varHandler.getSelectedVars();
                infoString = "[" + responseAmfDataInstance.getId() + "]";
              }

              if (varsExtract.length > 0) {
                response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0></TD>");
              } else {
                response.println("<TD NOWRAP>&nbsp;</TD>");
              }
              // A link appears only when the response precedes the request. Response 3 with
              // request 7 shows "3" and sets found. Response 7 with request 5, equal indices, or
              // no response (-1) show "!---" and leave found at 0, so no checkbox is offered.
              if (responseRequestId == -1) {
                response.println("<TD NOWRAP ALIGN=RIGHT><FONT COLOR=\"BLUE\"><B>!</B></FONT>&nbsp;&nbsp;---" + "</TD>");
              } else if (responseRequestId >= firstRequestId) {
                response.println("<TD NOWRAP ALIGN=RIGHT><FONT COLOR=\"BLUE\"><B>!</B></FONT>&nbsp;&nbsp;---" + "</TD>");
              } else {
                response.println("<TD NOWRAP ALIGN=RIGHT><A HREF=\"" + responseItemUrl + "\">" + responseRequestId + "</A></TD>");

                found = 1;
                responseDataType = requestAmfDataInstance.getDataType();
              }
              response.println("<TD NOWRAP ALIGN=RIGHT>" + infoString + "</TD>");

              response.println("<TD BGCOLOR=\"#FFFFFF\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></TD>");



              ProxySnifferVar[] vars = new ProxySnifferVar[0];
              String requestItemUrl = "javascript:PopupWindowItemDetails('?displayIndex=" + firstRequestId + "')";
              String requestIdText = "&nbsp;";
              if (requestAmfDataInstance != null) {
                // Same select-then-get pairing, here selecting assigners on the request's AMF data
                // id.
                varHandler.selectRequestAmfDataByIdAssigners(mapElements[i].getFirstRequestDataRecordId(),
                        mapElements[i].isAmfRequestBodiesSection(),
                        mapElements[i].getAmfRequestDataInstance().getId());

                vars = varHandler.getSelectedVars();
                requestIdText = "[" + requestAmfDataInstance.getId() + "]";
              }

              if (vars.length > 0) {
                response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0></TD>");
              } else {
                response.println("<TD NOWRAP>&nbsp;</TD>");
              }
              // The request's display index always links to its details, whether or not it is
              // already assigned.
              response.println("<TD NOWRAP ALIGN=RIGHT><A HREF=\"" + requestItemUrl + "\"><FONT COLOR=RED>" + mapElements[i].getFirstRequestDisplayIndex() + "</FONT></A></TD>");
              response.println("<TD NOWRAP ALIGN=RIGHT>" + requestIdText + "</TD>");


              // ***** column VAR NAME *****
              if (vars.length > 0) {
                response.println("<TD NOWRAP>" + Lib.toHtmlText(String.valueOf(vars[0].getName())) + "</TD>");
              } else {
                response.println("<TD NOWRAP>---</TD>");
              }
              // ***** column CHECKBOX *****
              if (found != 0 && responseDataType != 1 && vars.length == 0) {

                DataRecordVarFinderAutoAmfConfigElement element = new DataRecordVarFinderAutoAmfConfigElement(
                        mapElements[i].getFirstResponseDataRecordId(),
                        mapElements[i].isAmfResponseBodiesSection(),
                        mapElements[i].getAmfResponseTreeKey(),
                        mapElements[i].getAmfResponseDataInstance().getId(),
                        mapElements[i].getAmfKey(),
                        mapElements[i].getAmfResponseDataInstance().getSimpleValueAsString());
                // The element is serialized and Base64-encoded into the checkbox value. The index
                // suffix keeps the field names unique, and doAmfAutoconfig matches fields only by
                // the prefix.
                response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" CHECKED NAME=\"AMF_CONFIG_ELEMENT_" + i + "\" VALUE=\"" + Base64Encoder.encodeForCGI(element.toByteArray()) + "\"></TD>");
              } else {
                response.println("<TD NOWRAP>&nbsp;</TD>");
              }
              response.println("<TD NOWRAP>" + Lib.toHtmlText(String.valueOf(mapElements[i].getAmfKey())) + "</TD>");
              String dataTypeText = "";
              // The request value's AMF data type is shown in grey after the value.
              if (requestAmfDataInstance != null) dataTypeText = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<FONT COLOR=\"909090\">(" + AmfDataInstance.dataTypeToString(requestAmfDataInstance.getDataType()) + ")</FONT>";
              response.println("<TD NOWRAP>" + Lib.toHtmlText(String.valueOf(mapElements[i].getAmfRequestDataInstance().getSimpleValueAsString())) + dataTypeText + "</TD>");


              response.println("</TR>");
            }
          }

          response.println("</TABLE>");

          response.println("</FORM>");
        }
      }

      // Closes the document opened by htmlHeader; it runs even when no results were written.
      htmlFooter(response);

  }



  /**
   * Writes the document head, with an immediate EXPIRES so the browser does not reuse a stale
   * page. It then writes the body tag and the script functions called by links in execute,
   * followed by the toolbar (Help, Search, Refresh, Close). A renamed script function must also be
   * renamed in every link that calls it.
   */
  private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<TITLE>PRX: Var Finder</TITLE>");
    response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    response.println("</HEAD>");
    // The body tag comes from SssiGetHtmlBody, which is also given the request; link colours are
    // passed in.
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));

    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("window.focus();");
    response.println("function PopupWindowAboutProxySniffer() {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupHelp() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpVarFinder.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupHelpManualHandling() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpVarFinder.html#manualHandling\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupNotImplemented() {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    response.println("}");
    response.println("");
    response.println("function PopupWindowItemDetails(params) {");
    response.println("F = window.open(\"/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params, \"ItemDetails\", \"width=1100,height=830,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupWindowSearchInsideRecordedData(params) {");
    response.println("F = window.open(\"/syteto/webadmininterface/PopupSearchRecordedDataWeblet\" + params, \"SearchInsideRecordedData\", \"width=780,height=450,resizable=yes,scrollbars=yes\");");
    response.println("}");
    response.println("function PopupWindowClose() {");
    // Brings the opener window back to the front before closing. Returning false stops the browser
    // from following the link.
    response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    response.println("window.close();");
    response.println("return false;");
    response.println("}");
    response.println("// -->");
    response.println("</script>");

    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=14 HEIGHT=1 BORDER=0></TD>");
    response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Var Finder</SPAN></TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
    response.println("<TD WIDTH=100% VALIGN=BOTTOM><SMALL>Hint: try out at first to apply automated dynamical handling by clicking on the V-icon of a parameter." +
                     " If this is not possible, click on the magnifier icon, find out the first occurrence of the parameter value, extract it and" +
                     " then assign it to parameters of succeeding requests.<BR><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></SMALL></TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
    response.println("<TD NOWRAP ALIGN=RIGHT>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowSearchInsideRecordedData('')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/recordSearchLight.gif\" WIDTH=18 HEIGHT=18 BORDER=0 TITLE=\"Search\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    // Refresh reloads the bare path without parameters, so the thresholds come from the stored
    // WebAdminHashtable values and the file-path checkbox is cleared.
    response.println("<TD ALIGN=CENTER><A HREF=\"" + request.getRequest() + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" WIDTH=20 HEIGHT=15 BORDER=0 TITLE=\"Refresh\"></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    response.println("<TR>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help<BR>&nbsp;</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Search<BR>&nbsp;</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh<BR>&nbsp;</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=6 HEIGHT=1></TD>");
    response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close<BR>&nbsp;</SPAN></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("</TABLE>");
    response.println("</TD>");
    response.println("</TR></TABLE>");

    response.println("<HR SIZE=1>");

  }




  /**
   * Closes the body and html elements that htmlHeader opened.
   */
  private void htmlFooter(HttpResponse response) {

    response.println("</BODY>");
    response.println("</HTML>");

  }



  /**
   * Returns a borderless spacer image of the given size, used to add fixed gaps in the table
   * layout.
   */
  private static String xxxImg(int width, int height) {
    return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + width + " HEIGHT=" + height + " BORDER=0 ALT=\"\">";
  }



  /**
   * Returns the attribute with a leading space, or an empty string, so the result can be
   * concatenated straight into an OPTION tag.
   */
  private static String selected(boolean isSelected) {
    if (isSelected) return " SELECTED";
    return "";
  }



  /**
   * Returns the attribute with a leading space, or an empty string, ready to concatenate into an
   * INPUT tag.
   */
  private static String checked(boolean isChecked) {
    if (isChecked) return " CHECKED";
    return "";
  }



  /**
   * Offers 1 to 40 characters. A stored value outside this range marks no option as selected, so
   * the browser shows the first one.
   */
  private void displayMinCharNumberOptions(HttpResponse response, int selectedValue) {
    for (int i = 1; i <= 40; i++) {
      response.println("<OPTION VALUE=\"" + i + "\"" + selected(selectedValue == i) + ">" + i + "</OPTION>");
    }
  }



  /**
   * Offers 0% to 100% in steps of 10. A value such as 25 matches no option, so none is marked
   * selected.
   */
  private void displayHexPercentOptions(HttpResponse response, int selectedValue) {
    for (int i = 0; i <= 100; i += 10) {
      response.println("<OPTION VALUE=\"" + i + "\"" + selected(selectedValue == i) + ">" + i + "%</OPTION>");
    }
  }



  /**
   * Counts the characters 0-9, A-F and a-f and compares their share of the length with
   * minHexPercent. For example, "a1b2zz" has 4 hex characters out of 6, which is 66.7%; it matches
   * at 60 but not at 70. With minHexPercent 0, every value of sufficient length matches. An empty
   * value with minCharNumber 0 gives 0/0 = NaN, so the comparison is false and it never matches.
   */
  private static boolean valueMatch(String value, int minCharNumber, int minHexPercent) {

    if (value == null) return false;

    boolean match = false;

    if (value.length() >= minCharNumber) {
      int numberHit = 0;
      for (int i = 0; i < value.length(); i++) {
        char charValue = value.charAt(i);
        if (charValue >= '0' && charValue <= '9') numberHit++;
        else if (charValue >= 'A' && charValue <= 'F') numberHit++;
        else if (charValue >= 'a' && charValue <= 'f') numberHit++;
      }
      // Float arithmetic keeps fractional percentages. With integer division, 2 of 3 would give 66
      // instead of 66.67 and could change the result at the boundary.
      if (100.0F * numberHit / value.length() >= minHexPercent) {
        match = true;
      }
    }
    return match;
  }



  /**
   * Returns the first assigner on the record that fits the match location, or null. A file path
   * needs a file text-pattern assigner whose replace text is found in the value at its occurrence
   * position. A URI parameter needs a URI assigner with the exact name. Content needs an item
   * assigner with the URL-decoded name or a text-pattern hit. Multipart needs an item assigner
   * with the URL-decoded name.
   */
  private static ProxySnifferVarAssignerDataInstance getVarAssigner(ProxySnifferVarHandler proxySnifferVarHandler,
                                                                    long dataRecordId, int foundLocation, String varName, String varValue) {

    // Selecting by record id must come before getSelectedVarAssigners, which returns the assigners
    // of that selection.
    proxySnifferVarHandler.selectVarsAndAssigners(dataRecordId);
    proxySnifferVarHandler.getSelectedVars();
    ProxySnifferVarAssignerDataInstance[] proxySnifferVarAssignerDataInstances = proxySnifferVarHandler.getSelectedVarAssigners();

    for (int i = 0; i < proxySnifferVarAssignerDataInstances.length; i++) {
      switch (foundLocation) {
        case DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_FILE: // URL file path
          if (proxySnifferVarAssignerDataInstances[i].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN) {
            ProxySnifferVarAssignerRequestFileTextPattern proxySnifferVarAssignerRequestFileTextPattern = (ProxySnifferVarAssignerRequestFileTextPattern) proxySnifferVarAssignerDataInstances[i];
            if (ProxySnifferVarAssignerRequestFileTextPattern.findMatchTextIndex(varValue, proxySnifferVarAssignerRequestFileTextPattern.getReplaceText(), proxySnifferVarAssignerRequestFileTextPattern.getReplaceOccurrencePosition()) != -1) {
              return proxySnifferVarAssignerRequestFileTextPattern;
            }
          }
          break;
        case DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_HEADER: // URL CGI parameter
          if (proxySnifferVarAssignerDataInstances[i].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC) {
            ProxySnifferVarAssignerRequestUriEncDec proxySnifferVarAssignerRequestUriEncDec = (ProxySnifferVarAssignerRequestUriEncDec) proxySnifferVarAssignerDataInstances[i];
            // The URI parameter name is compared as recorded, without URL-decoding, unlike the
            // content and multipart cases below.
            if (proxySnifferVarAssignerRequestUriEncDec.getCgiParamName().compareTo(varName) == 0) {
              return proxySnifferVarAssignerRequestUriEncDec;
            }
          }
          break;
        case DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_CONTENT: // form-urlencoded content parameter
          if (proxySnifferVarAssignerDataInstances[i].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC) {
            ProxySnifferVarAssignerRequestContentItemEncDec proxySnifferVarAssignerRequestContentItemEncDec = (ProxySnifferVarAssignerRequestContentItemEncDec) proxySnifferVarAssignerDataInstances[i];
            // The recorded name is URL-decoded before the comparison, so "a%20b" matches an
            // assigner named "a b".
            if (proxySnifferVarAssignerRequestContentItemEncDec.getParamName().compareTo(URLDecoder.decode(varName)) == 0) {
              return proxySnifferVarAssignerRequestContentItemEncDec;
            }
          }
          if (proxySnifferVarAssignerDataInstances[i].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_PATTERN) {
            ProxySnifferVarAssignerRequestContentTextPattern proxySnifferVarAssignerRequestContentTextPattern = (ProxySnifferVarAssignerRequestContentTextPattern) proxySnifferVarAssignerDataInstances[i];
            if (ProxySnifferVarAssignerRequestContentTextPattern.findMatchTextIndex(varValue, proxySnifferVarAssignerRequestContentTextPattern.getReplaceText(), proxySnifferVarAssignerRequestContentTextPattern.getReplaceOccurrencePosition()) != -1) {
              return proxySnifferVarAssignerRequestContentTextPattern;
            }
          }
          if (proxySnifferVarAssignerDataInstances[i].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_TEXT_LINE_PATTERN) {
          }
          break;
        case DataRecordVarFinderRequestMatchItem.FOUND_IN_REQUEST_MULTIPART_CONTENT: // multipart content item
          if (proxySnifferVarAssignerDataInstances[i].getAssignerType() == ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM) {
            ProxySnifferVarAssignerRequestMultipartItem proxySnifferVarAssignerRequestMultipartItem = (ProxySnifferVarAssignerRequestMultipartItem) proxySnifferVarAssignerDataInstances[i];
            if (proxySnifferVarAssignerRequestMultipartItem.getParamName().compareTo(URLDecoder.decode(varName)) == 0) {
              return proxySnifferVarAssignerRequestMultipartItem;
            }
          }
          break;
        }
    }
    return null;
  }



  /**
   * Handles each submitted AMF_CONFIG_ELEMENT_ field; browsers send only checked boxes. It reuses
   * a variable that already extracts from the element's response tree key, or creates a loop-scope
   * variable with a recorded-URL source and a tree-key extractor. It then adds an AMF-id assigner
   * to every AMF request position holding the recorded value that has no assigner yet. Both
   * handlers are pushed to the proxy when at least one field was processed.
   */
  private void doAmfAutoconfig(HttpRequest request, HttpResponse response, ProxyAdminNetCmd proxyAdminNetCmd, ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler) throws Exception {

    int nConfig = 0;
    String[] parameterNames = request.getParameterNames();
    for (int i = 0; i < parameterNames.length; i++) {
      if (parameterNames[i].startsWith("AMF_CONFIG_ELEMENT_")) {
        nConfig++;
        Base64Decoder base64Decoder = new Base64Decoder(request.getParameter(parameterNames[i]), true);

        // Rebuilds the element that the listing serialized into the checkbox value. It supplies
        // the response record id, the bodies flag, the tree key, the AMF id and key, and the
        // recorded value.
        DataRecordVarFinderAutoAmfConfigElement autoAmfConfigElement = new DataRecordVarFinderAutoAmfConfigElement(base64Decoder.processBytes());

        ProxySnifferVar varExtract = null;

        // Same select-then-get pairing as in the listing. An existing variable on this tree key is
        // reused, so the same value is not extracted twice.
        varHandler.selectResponseAmfDataByTreeKeyExtractors(varSourceHandler, autoAmfConfigElement.getExtractDataRecordId(), autoAmfConfigElement.extractFromBodies(), autoAmfConfigElement.getExtractAmfTreeKey());
        ProxySnifferVar[] existingVars = varHandler.getSelectedVars();
        if (existingVars.length > 0) {
          varExtract = existingVars[0];
        } else {
          // The default variable name is derived from the element's AMF key, with the variable
          // handler also passed in.
          String varName = DataRecordVarHandlerIframeWeblet.getDefaultVarName(autoAmfConfigElement.getExtractAmfKey(), true, varHandler);

          varExtract = varHandler.addVar(new ProxySnifferVar(ProxySnifferVar.SCOPE_LOOP, varName));
          // The source must be added first, because the extractor stores the source's unique key
          // to link the two.
          ProxySnifferVarSourceRecordedUrl proxySnifferVarSourceRecordedUrl = (ProxySnifferVarSourceRecordedUrl) varSourceHandler.addVarSource(new ProxySnifferVarSourceRecordedUrl(autoAmfConfigElement.getExtractDataRecordId()));
          varExtract.addVarExtractor(new ProxySnifferVarExtractorAmfDataByTreeKey(varName, proxySnifferVarSourceRecordedUrl.getUniqueKey(), autoAmfConfigElement.getRecordedValue(), autoAmfConfigElement.extractFromBodies(), autoAmfConfigElement.getExtractAmfTreeKey(), autoAmfConfigElement.getExtractAmfId(), autoAmfConfigElement.getExtractAmfKey()));
        }

        // assign the variable to all AMF requests containing the recorded value
        DisplayListCache displayListCache = new DisplayListCache();
        // The record list is reloaded for every element. Its records are scanned in display-list
        // order.
        displayListCache.getFromSession(request);
        DisplayListCacheItem cacheItems[] = displayListCache.getItemList();
        for (int j = 0; j < cacheItems.length; j++) {

          ProxyDataRecord dataRecord = cacheItems[j].getProxyDataRecord();
          syteto.proxysniffer.HttpRequest httpRequest = null;
          // Only HTTP data records are scanned here; other record types are skipped.
          if (dataRecord.isDataTypeHttpData()) {
            if (dataRecord.hasHttpRequest()) httpRequest = dataRecord.getHttpRequest();
          }
          if (httpRequest != null) {
            String contentType = httpRequest.getContentType();
            byte[] content = httpRequest.getContent();
            if (contentType != null && content != null) {
              if (contentType.equalsIgnoreCase("APPLICATION/X-AMF")) {
                AmfData amfData = new AmfData(content);
                AmfBodies amfBodies = amfData.getBodies();

                // Finds every position in the request bodies whose value equals the recorded
                // value. ids and keys are parallel arrays, so keys[k] belongs to ids[k].
                AmfTreeFindIdByValue amfTreeFindIdByValue = new AmfTreeFindIdByValue(amfBodies, autoAmfConfigElement.getRecordedValue());
                int ids[] = amfTreeFindIdByValue.getResultIds();
                String keys[] = amfTreeFindIdByValue.getResultKeys();


                for (int k = 0; k < ids.length; k++) {

                  // Selects the assigners already on this record and AMF id. A count of zero means
                  // the position is still free, which prevents duplicate assigners across several
                  // elements or a resubmitted form.
                  varHandler.selectRequestAmfDataByIdAssigners(cacheItems[j].getProxyDataRecord().getId(), true, ids[k]);

                  int nSimilar = varHandler.getSelectedVarAssigners().length;

                  if (nSimilar == 0) {

                    ProxySnifferVarAssignerRequestAmfDataById proxySnifferVarAssignerRequestAmfDataById = (ProxySnifferVarAssignerRequestAmfDataById) varExtract.addVarAssigner(new ProxySnifferVarAssignerRequestAmfDataById(varExtract.getName(), cacheItems[j].getProxyDataRecord().getId(), autoAmfConfigElement.getRecordedValue(), true, ids[k], keys[k]));

                  }
                }
              }
            }
          }
        }
      }
    }
    // With no checked elements the handlers are left untouched on the proxy.
    if (nConfig > 0) {
      proxyAdminNetCmd.setVarSourceHandler(varSourceHandler);
      proxyAdminNetCmd.setVarHandler(varHandler);
    }
  }



}
