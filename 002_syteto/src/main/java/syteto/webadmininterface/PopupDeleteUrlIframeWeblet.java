/*
 * Builds an HTML page showing which display-list items a pending deletion would remove. It reads
 * the request parameters, loads a DisplayListCache from the session and passes it to a
 * PopupDeleteUrlSelectList. Depending on deleteUrlWith, it then calls either the display index
 * range selection or one of three filter selections. Each selected item is written as one coloured
 * table row. A time parameter of -1 ends the page with a placeholder instead.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

import java.util.StringTokenizer;

/**
 * Weblet which shows, inside an iframe, a table listing the
 * items which are selected for deletion.
 * 
 */
public class PopupDeleteUrlIframeWeblet implements HttpdWebletInterface
{

/**
 * Writes the complete HTML document to httpResponse. The select list is created fresh on each
 * call, so nothing selected here carries over to the next request.
 */
public void execute(
    HttpRequest            httpRequest,
    HttpResponse           httpResponse,
    HttpdProperties  httpdProperties
) throws Exception
{
    long   time;
    boolean   deleteUrlWith;
    int       startDeleteUrl;
    int       endDeleteUrl;
    int       deleteAllUrlOption;
    String    deleteAllUrlOptionText;
    String    contentTypeText;
    String    httpStatusText;
    String    hostText;
    String    portText;
    String    urlPathPattern;
    DisplayListCache         displayListCache;
    StringTokenizer          st;
    PopupDeleteUrlSelectList selectList;
    ProxyDataRecord          pdr;

    time                   = httpRequest.getParameterAsLong("time");
    // Only the text "true", in any case, takes the filter path below; any other value takes the
    // display index range path.
    deleteUrlWith          = httpRequest.getParameterString("deleteUrlWith"     ).equalsIgnoreCase("true");
    startDeleteUrl         = httpRequest.getParameterAsInt("startDeleteUrl"     );
    endDeleteUrl           = httpRequest.getParameterAsInt("endDeleteUrl"       );
    deleteAllUrlOptionText = httpRequest.getParameterString("deleteAllUrlOption" );
    // the index of the first of the three comma separated flags which is "true" selects the option
    deleteAllUrlOption = -1;
    // An empty option text leaves the option at -1, which reaches the switch's default case, so
    // nothing is selected and "[no items selected]" is shown.
    if ( deleteAllUrlOptionText.length() > 0 ) {
        st = new StringTokenizer(deleteAllUrlOptionText, ",");
        // Up to three tokens are read; if the text holds fewer tokens than needed before a "true"
        // is found, nextToken throws NoSuchElementException.
        for (int i=0; i<3; i++) {
            if ( st.nextToken().equalsIgnoreCase("true") ) {
                deleteAllUrlOption = i;
                break;
            }
        }
    }
    contentTypeText        = httpRequest.getParameterString("contentTypeText"   );
    httpStatusText         = httpRequest.getParameterString("httpStatusText"    );
    hostText               = httpRequest.getParameterString("hostText"          );
    portText               = httpRequest.getParameterString("portText"          );
    // Only the URL pattern is trimmed, so surrounding blanks cannot turn a blank pattern into a
    // substring match; the other texts are compared exactly as sent.
    urlPathPattern         = httpRequest.getParameterString("urlPathPattern").trim();

    displayListCache = new DisplayListCache();
    // The select list below reads its items from this cache, so it must be filled from the session
    // before the list is built.
    displayListCache.getFromSession( httpRequest );
    httpResponse.println( "<HTML>" );
    httpResponse.println( "<HEAD>" );
    httpResponse.println(    "<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">" );
    httpResponse.println(    "<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">" );
    httpResponse.println(    "<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">" );
    httpResponse.println( "</HEAD>" );
    httpResponse.println(    SssiGetHtmlBody.htmlBody( "LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ", httpRequest ) );
    // A time of -1 closes the body right away, and no selection is made.
    if ( time == -1 ) {
        httpResponse.println( "[no data available]" );
        httpResponse.println( "</BODY>" );
        httpResponse.println( "</HTML>" );
        return;
    }

    int  dmpInfo = 0;
    selectList = new PopupDeleteUrlSelectList( displayListCache );

    if ( dmpInfo != 0 ) {
        httpResponse.println( System.currentTimeMillis() + "<BR>" );
        httpResponse.println( "&nbsp;<BR>" );
        httpResponse.println( "deleteUrlWith = " + deleteUrlWith + "<BR>" );
    }

    if ( deleteUrlWith == false ) {
        if ( dmpInfo != 0 ) {
            httpResponse.println( "startDeleteUrl = " + startDeleteUrl + "<BR>" );
            httpResponse.println( "endDeleteUrl = " + endDeleteUrl + "<BR>" );
        }
        // Both bounds are inclusive: start 3 and end 5 select the items with display index 3, 4
        // and 5, while a start above the end selects nothing.
        selectList.selectDisplayIndexRange( startDeleteUrl, endDeleteUrl );
    } else {
        if ( dmpInfo != 0 ) {
            httpResponse.println( "deleteAllUrlOption = " + deleteAllUrlOption + "<BR>" );
        }
        switch ( deleteAllUrlOption ) {
        case 0: // Select by Content-Type and/or HTTP-Status
            if ( dmpInfo != 0 ) {
                httpResponse.println( "contentTypeText = " + contentTypeText + "<BR>" );
                httpResponse.println( "httpStatusText = " + httpStatusText + "<BR>" );
            }
            selectList.selectContentTypeAndStatusCode( contentTypeText, httpStatusText );
            break;
        case 1: // Select by Host and/or Port
            if ( dmpInfo != 0 ) {
                httpResponse.println( "hostText = " + hostText + "<BR>" );
                httpResponse.println( "portText = " + portText + "<BR>" );
            }
            selectList.selectHostAndPort( hostText, portText );
            break;
        case 2: // Select by URL Pattern
            if ( dmpInfo != 0 ) {
                httpResponse.println( "urlPathPattern = " + urlPathPattern + "<BR>" );
            }
            selectList.selectUrlPathPattern( urlPathPattern );
            break;
        default:
            if ( dmpInfo != 0 ) {
                httpResponse.println( "??? internal error ???<BR>" );
            }
            break;
        }
    }

    // The result keeps the order in which items were added, which is the order of the cached
    // display list.
    DisplayListCacheItem [] selectResult = selectList.getResult();
    if ( selectResult.length > 0 ) {
        httpResponse.println( "<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1 WIDTH=100%>" );
        for ( int i=0; i<selectResult.length; i++ ) {
            pdr = selectResult[i].getProxyDataRecord();
            // Page breaks get a grey row. HTTP records that have both a request and a response
            // with status 200 get an orange row, and every other record gets a red row.
            if ( pdr.getDataType() == ProxyDataRecord.DATA_TYPE_PAGE_BREAK ) {
                httpResponse.println( "<TR BGCOLOR=\"#CCCCCC\">" );
            } else {
                boolean responseCode200found = false;
                if ( pdr.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA ) {
                    if ( pdr.hasHttpRequest() && pdr.hasHttpResponse() ) {
                        responseCode200found  =  (pdr.getHttpResponse().getStatus() == 200);
                    }
                }
                if ( responseCode200found ) {
                    httpResponse.println( "<TR BGCOLOR=\"#F0C05E\">" );
                } else {
                    httpResponse.println( "<TR BGCOLOR=\"#EEA9A9\">" );
                }
            }
            // Every row starts with the item's display index, whatever its data type.
            httpResponse.println( "<TD NOWRAP>&nbsp;Item " + selectResult[i].getDisplayIndex() + "&nbsp;</TD>" );
            // Only page breaks and HTTP data add a second cell; a record of any other type shows
            // just its index cell.
            switch ( pdr.getDataType() ) {
            case ProxyDataRecord.DATA_TYPE_PAGE_BREAK:
                // The page number comes from the cache, looked up by the record id, not from the
                // record itself.
                int pageNr = displayListCache.getPageNrOfDataRecordId( pdr.getId() );
                String comment = pdr.getHttpPageBreak().getComment();
                httpResponse.println( "<TD NOWRAP WIDTH=100%>&nbsp;<B>Page&nbsp;#" + pageNr + ":&nbsp;" + Lib.toHtmlText(comment) + "</B>&nbsp;</TD>" );
                break;
            case ProxyDataRecord.DATA_TYPE_HTTP_DATA:
                // An HTTP record without a request, or with a null URL, gets no second cell at
                // all.
                if ( pdr.hasHttpRequest() ) {
                    String url = pdr.getHttpRequest().getUrl();
                    if ( url != null ) {
                        httpResponse.print( "<TD NOWRAP WIDTH=100%>&nbsp;" + pdr.getHttpRequest().getHttpMethod() + "&nbsp;" + Lib.toHtmlText(url) + "&nbsp;&nbsp;" );
                        httpResponse.print( "<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>&nbsp;&nbsp;" );
                        if ( pdr.hasHttpResponse() == false ) {
                            httpResponse.print( "[-- no http response data --]" );
                        } else {
                            // The cell reads like "GET url ← 200 (OK)  text/html"; the status text
                            // is left out when null, and a missing content type prints a
                            // placeholder.
                            httpResponse.print( pdr.getHttpResponse().getStatus() + "" );
                            String statusText = pdr.getHttpResponse().getStatusText();
                            if ( statusText != null ) {
                                httpResponse.print( "&nbsp;(" + Lib.toHtmlText(statusText) + ")" );
                            }
                            httpResponse.print( "&nbsp;&nbsp;" );
                            String contentType = pdr.getHttpResponse().getContentType();
                            if ( contentType != null ) {
                                httpResponse.print( Lib.toHtmlText(contentType) );
                            } else {
                                httpResponse.print( "-- no content type --" );
                            }
                        }
                        httpResponse.println( "</TD>" );
                    }
                }
                break;
            }
            httpResponse.println( "</TR>" );
        }
        httpResponse.println( "</TABLE>" );
    } else {
        // Reached when the selection matched nothing, including the unknown option case above.
        httpResponse.println( "[no items selected]" );
    }
    
    httpResponse.println( "</BODY>" );
    httpResponse.println( "</HTML>" );
    return;
}

} // End-of-Class
