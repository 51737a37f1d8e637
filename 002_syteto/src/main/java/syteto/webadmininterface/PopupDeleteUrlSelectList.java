/*
 * Collects the display-list items that match one selection rule. The constructor takes the item
 * array from a DisplayListCache. Each select method scans that array in order and appends matching
 * items to a shared vector, and getResult copies the vector into a new array. Matches from several
 * select calls accumulate, so calling two methods would return both sets, with any overlap
 * repeated.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ProxyDataRecord;

import java.util.StringTokenizer;
import java.util.Vector;

public class PopupDeleteUrlSelectList {

    /**
     * Taken from the cache once at construction; the select methods only read it.
     */
    private DisplayListCacheItem [] displayListCacheItem = null;
    /**
     * Never cleared, so each select call adds to whatever earlier calls found.
     */
    private Vector resultVector = new Vector();

    public PopupDeleteUrlSelectList( DisplayListCache displayListCache ) {
        displayListCacheItem = displayListCache.getItemList();
    }

    /**
     * Both bounds are inclusive and compare the item's display index, not its array position.
     */
    public void selectDisplayIndexRange( int displayIndexStart, int displayIndexEnd ) {
        for (int i=0; i<displayListCacheItem.length; i++) {
            if ( displayListCacheItem[i].getDisplayIndex() >= displayIndexStart &&
                 displayListCacheItem[i].getDisplayIndex() <= displayIndexEnd )
            {
                resultVector.addElement( displayListCacheItem[i] );
            }
        }
    }

    public void selectContentTypeAndStatusCode( String contentTypeText, String httpStatusText ) {
        // The literal marker texts "[ --- any --- ]" and "[ --- none --- ]", compared ignoring
        // case, act as wildcards instead of real values.
        boolean anyContentType = contentTypeText.equalsIgnoreCase("[ --- any --- ]");
        boolean noneContentType = contentTypeText.equalsIgnoreCase("[ --- none --- ]");
        boolean anyStatus = httpStatusText.equalsIgnoreCase("[ --- any --- ]");
        int statusCode = -10000;
        if ( anyStatus == false ) {
            // the status code is the first word of the status text
            StringTokenizer st = new StringTokenizer(httpStatusText, " ");
            // For "404 Not Found" this gives 404. A non-numeric first word throws
            // NumberFormatException, and an empty text throws NoSuchElementException.
            statusCode = Integer.valueOf( st.nextToken() );
        }
        for (int i=0; i<displayListCacheItem.length; i++) {
            ProxyDataRecord pdr = displayListCacheItem[i].getProxyDataRecord();
            // Only HTTP records with a response can match, so page breaks are never selected here.
            if ( pdr.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA ) {
                if ( pdr.hasHttpResponse() ) {
                    String contentType = pdr.getHttpResponse().getContentType();
                    boolean contentTypeSelected = false;
                    // "none" matches only a null content type, "any" matches only a non-null one,
                    // and any other text needs a case-insensitive exact match.
                    if ( contentType == null && noneContentType == true ) {
                        contentTypeSelected = true;
                    }
                    if ( contentTypeSelected == false ) {
                        if ( contentType != null && anyContentType == true ) {
                            contentTypeSelected = true;
                        }
                    }
                    if ( contentTypeSelected == false ) {
                        if ( contentType != null && noneContentType == false && anyContentType == false &&
                             contentType.equalsIgnoreCase(contentTypeText) ) 
                        {
                            contentTypeSelected = true;
                        }
                    }
                    // The status is checked only after the content type matched; with "any" status
                    // every such record is kept.
                    if ( contentTypeSelected ) {
                        int status = pdr.getHttpResponse().getStatus();
                        boolean statusTypeSelected = false;
                        if ( anyStatus ) {
                            statusTypeSelected = true;
                        } else {
                            if ( status == statusCode ) {
                                statusTypeSelected = true;
                            }
                        }
                        if ( statusTypeSelected == true ) {
                            resultVector.addElement( displayListCacheItem[i] );
                        }
                    }
                }
            }
        }
    }

    public void selectHostAndPort( String hostText, String portText ) {
        boolean anyHost = hostText.equalsIgnoreCase("[ --- any --- ]");
        boolean anyPort = portText.equalsIgnoreCase("[ --- any --- ]");
        int port = -1;
        if ( anyPort == false ) {
            // Any port text other than the "any" marker must be numeric, otherwise
            // NumberFormatException is thrown before any item is scanned.
            port = Integer.valueOf( portText ); 
        }
        for (int i=0; i<displayListCacheItem.length; i++) {
            ProxyDataRecord pdr = displayListCacheItem[i].getProxyDataRecord();
            if ( pdr.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA ) {
                if ( pdr.hasHttpRequest() ) {
                    String host = pdr.getHttpRequest().getHost();
                    boolean hostSelected = false;
                    // "any" host accepts a null host too; otherwise the match is case-insensitive
                    // equality, and a null host never matches.
                    if ( anyHost ) {
                        hostSelected = true;
                    } else {
                        if ( host != null ) {
                            if ( host.equalsIgnoreCase(hostText) ) {
                                hostSelected = true;
                            }
                        }
                    }
                    if ( hostSelected == true ) {
                        int currentPort = pdr.getHttpRequest().getPort();
                        boolean portSelected = false;
                        if ( anyPort ) {
                            portSelected = true;
                        } else {
                            if ( currentPort == port ) {
                                portSelected = true;
                            }
                        }
                        if ( portSelected == true ) {
                            resultVector.addElement( displayListCacheItem[i] );
                        }
                    }
                }
            }
        }
    }

    public void selectUrlPathPattern( String urlPathPattern ) {
        // An empty pattern selects nothing rather than everything.
        if ( urlPathPattern.length() == 0 ) {
            return;
        }
        for (int i=0; i<displayListCacheItem.length; i++) {
            ProxyDataRecord pdr = displayListCacheItem[i].getProxyDataRecord();
            if ( pdr.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA ) {
                if ( pdr.hasHttpRequest() ) {
                    String url = pdr.getHttpRequest().getUrl();
                    if ( url != null ) {
                        if ( url.indexOf(urlPathPattern) != -1 ) {
                            resultVector.addElement( displayListCacheItem[i] );
                        }
                    }
                }
            }
        }
    }

    public DisplayListCacheItem [] getResult() {
        // Each call builds a new array in the order the items were appended.
        DisplayListCacheItem [] resultArray = new DisplayListCacheItem[resultVector.size()];
        for (int i=0; i<resultVector.size(); i++) {
            resultArray[i] = (DisplayListCacheItem) resultVector.elementAt(i);
        }
        return resultArray;
    }

} // End-of-Class
