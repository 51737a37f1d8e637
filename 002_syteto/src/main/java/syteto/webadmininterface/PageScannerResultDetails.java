/*
 * Renders the results of a page scan as HTML tables, removes scanned pages and their links from
 * the processed map, and computes per-page time and size totals. Each public method starts the
 * same way: it merges the map's elements from getPageScannerElements(1, true) with the
 * non-referenced redirections and sorts them by element id, so page number N means the same
 * element in every method. Each then walks the considered hyperlinks of each page and looks each
 * one up in the shared processedMap. A fresh shownMap decides whether a link is listed or only
 * counted as a repeat. display and displayBrokenLinks print to the HttpResponse given at
 * construction, while deletePages and getWebPageStatistic print nothing.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpResponse;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.pagescanner.HtmlPageScannerHyperlinkElement;
import syteto.pagescanner.HtmlPageScannerProcessedMap;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.HtmlPageScannerResources;
import syteto.pagescanner.PageScannerThread;
import syteto.utils.Base64Encoder;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

/**
 * Holds only the references set by a constructor; each call rebuilds its page list, so every
 * result follows the current content of processedMap.
 */
public class PageScannerResultDetails {


	HtmlPageScannerResources pageScannerResources = null;
	HtmlPageScannerProcessor pageScannerProcessor = null;
	/**
	 * Shared map of scanned elements. The display methods only read it, but deletePages removes
	 * entries, so page numbers shift after a deletion.
	 */
	HtmlPageScannerProcessedMap processedMap = null;
	/**
	 * Target of all HTML output; only the first constructor sets it.
	 */
	HttpResponse res = null;
	
	
	/**
	 * Takes the resources, processor and processed map from the scanner thread, so the view shows
	 * that thread's current map; use this form before display or displayBrokenLinks, which print
	 * to res.
	 */
	public PageScannerResultDetails( PageScannerThread thread, HttpResponse res ) {
		this.res = res;
		this.pageScannerResources = thread.getHtmlPageScannerResources();
		this.pageScannerProcessor = thread.getHtmlPageScannerProcessor();
		this.processedMap = pageScannerProcessor.getHtmlPageScannerProcessedMap();
	}


	/**
	 * Leaves res null, so objects built this way suit deletePages and getWebPageStatistic, which
	 * write no HTML.
	 */
	public PageScannerResultDetails( HtmlPageScannerResources pageScannerResources, HtmlPageScannerProcessor pageScannerProcessor ) {
		this.pageScannerResources = pageScannerResources;
		this.pageScannerProcessor = pageScannerProcessor;
		this.processedMap = pageScannerProcessor.getHtmlPageScannerProcessedMap();
	}

	
	/**
	 * Prints one section per page: a header row, the page's own row labelled N-0, one row per
	 * listed link labelled N-M, and a Total row. M is the link's 1-based index among the
	 * considered links, so skipped links leave gaps, e.g. 1-1 then 1-3. The N and M values go into
	 * the popup calls, so they must match the numbering that deletePages rebuilds.
	 */
	public void display() {
		// Same merge and sort as the other public methods; changing either here alone would make
		// page numbers disagree between display and deletePages.
		HtmlPageScannerElement[] pages = HtmlPageScannerProcessedMap.mergeElements(
				processedMap.getPageScannerElements( 1, true ),
				processedMap.getNonReferencedRedirections() );
		HtmlPageScannerProcessedMap.sortByElementId( pages );
		int i;
		int j;
		boolean isOk;
		boolean isHtml;
		boolean referenceCounting = true;
		int rel_link_count;
		long total_time;
		long total_size;
		String color;

		res.println( "<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>" );
		// Built fresh on each call, so repeat detection spans all pages of this rendering but
		// nothing from earlier calls.
		HtmlPageScannerProcessedMap shownMap = new HtmlPageScannerProcessedMap( false );  // reference counting with total usage count, including deep-level elements
		HtmlPageScannerHyperlinkElement[] links;

		for( i = 0; i < pages.length; i++ ) {
			// Every page after the first gets a spacer row whose anchor is named p plus its page
			// number.
			if( i > 0 )
				res.println( "<TR><TD COLSPAN=5><A NAME=\"p" + (i + 1) + "\">&nbsp;</A></TD></TR>" );
			total_time = 0;
			total_size = 0;
			// Starts at 1 so the page itself counts; each listed link not classed as HTML adds
			// one, e.g. two such links plus one HTML link end at 3.
			rel_link_count = 1;
			String extra = "";
			if( pages[i].getHtmlTitle() != null ) {
				String s = Lib.truncateString( pages[i].getHtmlTitle(), 45, " ..." );
				extra = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"" + Lib.toHtmlText( s ) + "\"";
			}
			res.println( "<TR BGCOLOR=\"#CCCCCC\">" );
			// Query string for the delete-page popup; url is reused below for each link's delete
			// call.
			String url = "?currentPageNr=" + (i + 1) + "&maxPageNr=" + pages.length;
			res.println( "<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>" );
		    res.println( "<TD NOWRAP><A HREF=\"javascript:PopupPageScannerResultDeletePage('" + url + "')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/vSmallDelete.gif\" WIDTH=13 HEIGHT=11 BORDER=0 TITLE=\"Delete Page\"></A></TD>" );			
			res.println( "<TD NOWRAP>&nbsp;&nbsp;<B>Page #"
					+ (i + 1) + "</B>&nbsp;</TD>" );
			res.println( "</TR></TABLE></TD>" );
			res.println( "<TD NOWRAP COLSPAN=4>&nbsp;<B>"
					+ Lib.toHtmlText( pages[i].getAbsoluteUrl() ) + "</B>"
					+ extra + "&nbsp;</TD>" );
			res.println( "</TR>" );
			res.println( "<TR BGCOLOR=\"#EEEEEE\">" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i + 1) + "-0&nbsp;</TD>" );
			extra = "";
			// Statuses below 100 show no number, only the text from httpStatusToString.
			if( pages[i].getHttpStatus() >= 100 ) {
				extra = "&nbsp;" + pages[i].getHttpStatus();
			}
			res.println( "<TD NOWRAP BGCOLOR=\""
					+ httpStatusToColor( pages[i].getHttpStatus() )
					+ "\">" + extra + "&nbsp;"
					+ Lib.toHtmlText( HttpTestURL.httpStatusToString( pages[i].getHttpStatus() ).toLowerCase() )
					+ "&nbsp;</TD>" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ Lib.formatLong( pages[i].getTotalTime() ) + "&nbsp;ms&nbsp;</TD>" );
			total_time += pages[i].getTotalTime();
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ Lib.formatInt( pages[i].getContentSize() ) + "&nbsp;bytes&nbsp;</TD>" );
			total_size += pages[i].getContentSize();
			res.println( "<TD NOWRAP BGCOLOR=\""
					+ elementTypeToColor( pages[i].getElementType() )
					+ "\">&nbsp;<A HREF=\"javascript:PopupPageScannerResultUrlDetail('?displayPageNr="
					+ (i + 1)
					+ "&displayUrlNr=0"
					+ "&absoluteUrlB64="
					+ Base64Encoder.encodeForCGI( pages[i].getAbsoluteUrl() )
					+ "')\">"
					+ Lib.toHtmlText( Lib.truncateString( pages[i].getAbsoluteUrl(), 92, " ..." ) )
					+ "</A>&nbsp;</TD>" );
			res.println( "</TR>" );

			// Element-type-2 pages that are not referenced in a web page show only their own row;
			// their links are neither listed nor added to the totals.
			if( !(pages[i].getElementType() == 2 && !pages[i].isReferencedInWebPage()) ) {
				links = pages[i].getConsideredHyperlinkElements();
				for( j = 0; j < links.length; j++ ) {
					// Links with no entry in processedMap are skipped without a row but still use
					// up their index j.
					HtmlPageScannerElement linkedElement = processedMap.getPageScannerElement( links[j].getAbsoluteUrl() );
					if( linkedElement != null ) {
						isOk = true;
						// A status below 100 or from 400 up counts as failed, and a failed link
						// always falls through to the listing branch.
						if( linkedElement.getHttpStatus() < 100 || linkedElement.getHttpStatus() >= 400 )
							isOk = false;
						// A link already in shownMap with a good status and element type -1 or 2
						// is only counted. A first sighting, a failed link, or a link of another
						// type goes on, so other types are listed again on every page that links
						// them.
						if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) && isOk && (linkedElement.getElementType() == -1 || linkedElement.getElementType() == 2) ) {
							// increment the reference count, but not for redirections and not for unplanned/non-HTML elements
							shownMap.incReferenceCount( linkedElement.getAbsoluteUrl() );
						} else if( linkedElement.getElementType() == 1 && isOk ) {
							// do not show successful redirects
						} else {
							// Record the first sighting so later pages only count it.
							if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) == false ) {
								shownMap.add( linkedElement );
							}

							isHtml = false;
							// isHtml marks type-3 links whose content type is text/html in any
							// letter case, or whose status is 3xx. Those rows are shaded and left
							// out of the URL count and the totals.
							if( linkedElement.getContentType() != null && linkedElement.getElementType() == 3 && linkedElement.getContentType().equalsIgnoreCase( "TEXT/HTML" ) ) {
								isHtml = true;
							}
							if( linkedElement.getElementType() == 3
									&& linkedElement.getHttpStatus() >= 300
									&& linkedElement.getHttpStatus() < 400 ) {
									isHtml = true;
							}
							if( !isHtml )
								rel_link_count++;

							res.println( "<TR BGCOLOR=\"#EEEEEE\">" );
							res.println( "<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>" );
							// displayUrlNr is j+1, the link's index in the considered list,
							// matching the N-M label.
							url = "?displayPageNr=" + (i + 1) + "&displayUrlNr=" + (j + 1) + "&absoluteUrlB64=" + Base64Encoder.encodeForCGI( linkedElement.getAbsoluteUrl() );
							res.println( "<TD NOWRAP><A HREF=\"javascript:PopupPageScannerResultDeleteUrl('" + url + "')\"><IMG SRC=\"/syteto/webadmininterface/htdocs/vSmallDelete.gif\" WIDTH=13 HEIGHT=11 BORDER=0 TITLE=\"Delete URL\"></A></TD>" );
							res.println( "<TD NOWRAP WIDTH=100% ALIGN=RIGHT>&nbsp;&nbsp;"
									+ (i + 1) + "-"
									+ (j + 1) + "&nbsp;</TD>" );
							res.println( "</TR></TABLE></TD>" );
							extra = "";
							if( linkedElement.getHttpStatus() >= 100 ) {
								extra = "&nbsp;" + linkedElement.getHttpStatus();
							}

							res.println( "<TD NOWRAP BGCOLOR=\""
									+ httpStatusToColor( linkedElement.getHttpStatus() )
									+ "\">" + extra + "&nbsp;"
									+ Lib.toHtmlText( HttpTestURL.httpStatusToString( linkedElement.getHttpStatus() ).toLowerCase() )
									+ "&nbsp;</TD>" );
							color = "";
							if( isHtml )
								color = " BGCOLOR=\"#B8D9F9\"";
							else {
								// Non-HTML redirects get the same shading as HTML rows.
								if( isRedirection( linkedElement.getHttpStatus() ) ) {
									// NOTE: color for redirections!
									color = " BGCOLOR=\"#B8D9F9\"";
								}
							}
							res.println( "<TD NOWRAP ALIGN=RIGHT" + color + ">&nbsp;"
									+ Lib.formatLong( linkedElement.getTotalTime() ) + "&nbsp;ms&nbsp;</TD>" );
							// Time and size totals only take links that are neither isHtml nor
							// 3xx. E.g. a 120 ms page plus a 30 ms listed link, a 50 ms HTML link
							// and a 10 ms 301 link gives 150 ms.
							if( isHtml == false && isRedirection( linkedElement.getHttpStatus() ) == false )
								total_time += linkedElement.getTotalTime();
							res.println( "<TD NOWRAP ALIGN=RIGHT" + color + ">&nbsp;"
									+ Lib.formatInt( linkedElement.getContentSize() )
									+ "&nbsp;bytes&nbsp;</TD>" );
							if( isHtml == false && isRedirection( linkedElement.getHttpStatus() ) == false )
								total_size += linkedElement.getContentSize();
							res.println( "<TD NOWRAP BGCOLOR=\""
									+ elementTypeToColor( linkedElement.getElementType() )
									+ "\">&nbsp;<A HREF=\"javascript:PopupPageScannerResultUrlDetail('?displayPageNr="
									+ (i + 1)
									+ "&displayUrlNr="
									+ (j + 1)
									+ "&absoluteUrlB64="
									+ Base64Encoder.encodeForCGI( linkedElement.getAbsoluteUrl() )
									+ "')\">"
									+ Lib.toHtmlText( Lib.truncateString( links[j].getOriginalUrl(), 92, " ..." ) )
									+ "</A>&nbsp;</TD>" );
							res.println( "</TR>" );
						}
					}
				}
			}
			res.println( "<TR BGCOLOR=\"#CCCCCC\">" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;<B>Total</B>&nbsp;</TD>" );
			res
					.println( "<TD NOWRAP>&nbsp;without external links&nbsp;</TD>" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ Lib.formatLong( total_time ) + "&nbsp;ms&nbsp;</TD>" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ Lib.formatLong( total_size ) + "&nbsp;bytes&nbsp;</TD>" );
			extra = "URL";
			// Singular only when no link was counted beside the page itself.
			if( rel_link_count != 1 )
				extra = "URLs";
			res.println( "<TD NOWRAP>&nbsp;" + rel_link_count + "&nbsp;"
					+ extra + "&nbsp;</TD>" );
			res.println( "</TR>" );
		}
		res.println( "</TABLE>" );
	}

	
	/**
	 * Removes pages firstPage..lastPage inclusive, numbered as in display. If firstPage > lastPage,
	 * nothing is removed. With deleteInvolvedLinks, links that display would list under those pages
	 * are removed too. A resource already listed under an earlier page is kept.
	 */
	public void deletePages( int firstPage, int lastPage, boolean deleteInvolvedLinks ) {
		// Must build the page list exactly as display does, or firstPage and lastPage would point
		// at different pages than the user saw.
		HtmlPageScannerElement[] pages = HtmlPageScannerProcessedMap.mergeElements(
				processedMap.getPageScannerElements( 1, true ),
				processedMap.getNonReferencedRedirections() );
		HtmlPageScannerProcessedMap.sortByElementId( pages );
		boolean isOK;
		boolean referenceCounting = true;
		boolean deleteList = deleteInvolvedLinks;
		boolean pageInRange;
		// shownMap must change exactly as in display, including for pages outside the range, so
		// the same links count as repeats and the deletion matches what was listed.
		HtmlPageScannerProcessedMap shownMap = new HtmlPageScannerProcessedMap( false );  // reference counting with total usage count, including deep-level elements
		HtmlPageScannerProcessedMap delMap = new HtmlPageScannerProcessedMap( false );
		HtmlPageScannerHyperlinkElement[] links;

		for( int i = 0; i < pages.length; i++ ) {
			// Page numbers are 1-based positions in the sorted list; e.g. firstPage 2 and lastPage
			// 3 with five pages marks positions 2 and 3.
			if( i + 1 < firstPage || i + 1 > lastPage ) {
				pageInRange = false;
			} else {
				// delMap is checked first so one URL is never added twice.
				if( delMap.exists( pages[i].getAbsoluteUrl() ) == false ) {
					delMap.add( pages[i] );
				}
				pageInRange = true;
			}
			
			// Same skip as in display, so links of such pages are never marked for deletion.
			if( pages[i].getElementType() == 2 && !pages[i].isReferencedInWebPage() ) {
				// links of non-referenced pages are not considered
			} else {
				links = pages[i].getConsideredHyperlinkElements();
				for( int j = 0; j < links.length; j++ ) {
					HtmlPageScannerElement linkedElement = processedMap.getPageScannerElement( links[j].getAbsoluteUrl() );
					if( linkedElement != null ) {
						isOK = true;
						if( linkedElement.getHttpStatus() < 100 || linkedElement.getHttpStatus() >= 400 )
							isOK = false;
						if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) && isOK && (linkedElement.getElementType() == -1 || linkedElement.getElementType() == 2) ) {
							// increment the reference count, but not for redirections and not for unplanned/non-HTML elements
							shownMap.incReferenceCount( linkedElement.getAbsoluteUrl() );
						} else if( linkedElement.getElementType() == 1 && isOK ) {
							// do not show successful redirects
						} else {
							if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) == false ) {
								shownMap.add( linkedElement );
							}
							// Only links that reach the listing branch under an in-range page are
							// marked. A good-status link of type -1 or 2 first listed under an
							// earlier page is only a repeat here and stays.
							if( deleteList && pageInRange && delMap.exists( linkedElement.getAbsoluteUrl() ) == false )
								delMap.add( linkedElement );
						}
					}
				}
			}
		}
		// Removal happens once after the loop, so every lookup inside the loop sees the map in the
		// state display saw.
		processedMap.removeElements( delMap );
	}
	

	/**
	 * Same layout as display, but only for pages with at least one failed considered link, and
	 * within them only the failed links. Pages keep their full-list number, so Page #4 here is
	 * Page #4 in display; rows carry no popups or delete buttons.
	 */
	public void displayBrokenLinks() {
		HtmlPageScannerElement[] pages = HtmlPageScannerProcessedMap.mergeElements(
				processedMap.getPageScannerElements( 1, true ),
				processedMap.getNonReferencedRedirections() );
		HtmlPageScannerProcessedMap.sortByElementId( pages );
		int i;
		int j;
		boolean isOk;
		boolean isHtml;
		boolean referenceCounting = true;
		int broken_count = 0;
		String color;

		res.println( "<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>" );
		HtmlPageScannerProcessedMap shownMap = new HtmlPageScannerProcessedMap( false );  // reference counting with total usage count, including deep-level elements
		HtmlPageScannerHyperlinkElement[] links;

		for( i = 0; i < pages.length; i++ ) {
			// Pre-check over the considered links: the first one found in processedMap with status
			// below 100 or from 400 up marks the page, and break stops the scan.
			links = pages[i].getConsideredHyperlinkElements();
			isOk = true;
			for( j = 0; j < links.length; j++ ) {
				HtmlPageScannerElement linkedElement = processedMap.getPageScannerElement( links[j].getAbsoluteUrl() );
				if( linkedElement != null ) {
					if( linkedElement.getHttpStatus() < 100 || linkedElement.getHttpStatus() >= 400 )  {
						isOk = false;
						break;
					}
				}
			}
			// Clean pages are skipped here, before the listing loop, so shownMap only sees links
			// of pages with a broken link.
			if( isOk == true )
				continue;
			broken_count++;
			// Spacer rows only go between printed sections and carry no anchors.
			if( broken_count > 1 )
				res.println( "<TR><TD COLSPAN=5>&nbsp;</TD></TR>" );
			String extra = "";
			if( pages[i].getHtmlTitle() != null ) {
				String s = Lib.truncateString( pages[i].getHtmlTitle(), 45, " ..." );
				extra = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\"" + Lib.toHtmlText( s ) + "\"";
			}
			res.println( "<TR BGCOLOR=\"#CCCCCC\">" );
			res.println( "<TD NOWRAP>&nbsp;<B>Page #" + (i + 1) + "</B>&nbsp;</TD>" );
			res.println( "<TD NOWRAP COLSPAN=4>&nbsp;<B>" + Lib.toHtmlText( pages[i].getAbsoluteUrl() ) + "</B>" + extra + "&nbsp;</TD>" );
			res.println( "</TR>" );
			res.println( "<TR BGCOLOR=\"#EEEEEE\">" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i + 1) + "-0&nbsp;</TD>" );
			extra = "";
			if( pages[i].getHttpStatus() >= 100 ) {
				extra = "&nbsp;" + pages[i].getHttpStatus();
			}
			res.println( "<TD NOWRAP BGCOLOR=\""
					+ httpStatusToColor( pages[i].getHttpStatus() ) + "\">" + extra + "&nbsp;"
					+ Lib.toHtmlText( HttpTestURL.httpStatusToString( pages[i].getHttpStatus() ).toLowerCase() )
					+ "&nbsp;</TD>" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ Lib.formatLong( pages[i].getTotalTime() ) + "&nbsp;ms&nbsp;</TD>" );
			res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;"
					+ Lib.formatInt( pages[i].getContentSize() ) + "&nbsp;bytes&nbsp;</TD>" );
			res.println( "<TD NOWRAP BGCOLOR=\""
					+ elementTypeToColor( pages[i].getElementType() ) + "\">&nbsp;"
					+ Lib.toHtmlText( Lib.truncateString( pages[i].getAbsoluteUrl(), 92, " ..." ) )
					+ "&nbsp;</TD>" );
			res.println( "</TR>" );

			if( !(pages[i].getElementType() == 2 && !pages[i].isReferencedInWebPage()) ) {
				for( j = 0; j < links.length; j++ ) {
					HtmlPageScannerElement linkedElement = processedMap.getPageScannerElement( links[j].getAbsoluteUrl() );
					if( linkedElement != null ) {
						isOk = true;
						if( linkedElement.getHttpStatus() < 100 || linkedElement.getHttpStatus() >= 400 )
							isOk = false;
						// Failed links never match the first two branches, so every failed link is
						// printed even if seen before; working links pass through only to update
						// shownMap.
						if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) && isOk && (linkedElement.getElementType() == -1 || linkedElement.getElementType() == 2) ) {
							// increment the reference count, but not for redirections and not for unplanned/non-HTML elements
							shownMap.incReferenceCount( linkedElement.getAbsoluteUrl() );
						} else if( linkedElement.getElementType() == 1 && isOk ) {
							// do not show successful redirects
						} else {
							if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) == false ) {
								shownMap.add( linkedElement );
							}
							isHtml = false;
							if( linkedElement.getContentType() != null && linkedElement.getElementType() == 3 && linkedElement.getContentType().equalsIgnoreCase( "TEXT/HTML" ) ) {
								isHtml = true;
							}
							if( linkedElement.getElementType() == 3 && linkedElement.getHttpStatus() >= 300 && linkedElement.getHttpStatus() < 400 ) {
									isHtml = true;
							}

							// Only failed links print a row.
							if( !isOk ) {
								res.println( "<TR BGCOLOR=\"#EEEEEE\">" );
								res.println( "<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i + 1) + "-" + (j + 1) + "&nbsp;</TD>" );
								extra = "";
								if( linkedElement.getHttpStatus() >= 100 ) {
									extra = "&nbsp;" + linkedElement.getHttpStatus();
								}
								res.println( "<TD NOWRAP BGCOLOR=\"" + httpStatusToColor( linkedElement.getHttpStatus() )
										+ "\">" + extra + "&nbsp;" + Lib.toHtmlText( HttpTestURL.httpStatusToString( linkedElement.getHttpStatus() ).toLowerCase() )
										+ "&nbsp;</TD>" );
								color = "";
								if( isHtml )
									color = " BGCOLOR=\"#B8D9F9\"";
								res.println( "<TD NOWRAP ALIGN=RIGHT" + color + ">&nbsp;" + Lib.formatLong( linkedElement.getTotalTime() )
										+ "&nbsp;ms&nbsp;</TD>" );
								res.println( "<TD NOWRAP ALIGN=RIGHT" + color + ">&nbsp;" + Lib.formatInt( linkedElement.getContentSize() )
										+ "&nbsp;bytes&nbsp;</TD>" );
								res.println( "<TD NOWRAP BGCOLOR=\"" + elementTypeToColor( linkedElement.getElementType() ) + "\">&nbsp;"
										+ Lib.toHtmlText( Lib.truncateString( links[j].getOriginalUrl(), 92, " ..." ) ) + "&nbsp;</TD>" );
								res.println( "</TR>" );
							}
						}
					}
				}
			}
		}
		// When no page had a broken link, the table holds just this placeholder row.
		if( broken_count == 0 ) {
			res.println( "<TR><TD NOWRAP>&nbsp;[no broken links]&nbsp;</TD></TR>" );
		}
		res.println( "</TABLE>" );
	}


	/**
	 * Statuses 100-299 get one color, 300-399 the redirection color, and anything else, including
	 * 0 and negatives, the error color; e.g. 301 gives #FFFF40 and 404 gives #FF4040.
	 */
	private static String httpStatusToColor( int code ) {
		if( code >= 100 && code < 400 ) {
			if( code >= 300 && code < 400 )  // redirection --> yellow
				return "#FFFF40";
			return "#40FF40";
		}
		return "#FF4040";
	}
	

	/**
	 * Element type 3 gets the shade used for HTML and redirect cells; every other type, including
	 * -1, gets the row background.
	 */
	private static String elementTypeToColor( int code ) {
		switch( code ) {
			case 3:
				return "#B8D9F9";
			default:
				break;
		}
		return "#EEEEEE";
	}
	
	
	/**
	 * Computes, without output, the same per-page time and size totals that display prints in its
	 * Total row, one result per page in sorted order, numbered from 1.
	 */
	public PageScannerWebPageStatisticResult[] getWebPageStatistic() {
		HtmlPageScannerElement[] pages = HtmlPageScannerProcessedMap.mergeElements(
				processedMap.getPageScannerElements( 1, true ),
				processedMap.getNonReferencedRedirections() );
		// Sized before the sort, which reorders in place and keeps the length, so result[i] lines
		// up with pages[i].
		PageScannerWebPageStatisticResult[] result = new PageScannerWebPageStatisticResult[pages.length];
		HtmlPageScannerProcessedMap.sortByElementId( pages );
		int i;
		int j;
		boolean isOk;
		boolean isHtml;
		boolean referenceCounting = true;
		long total_time;
		long total_size;

		HtmlPageScannerProcessedMap shownMap = new HtmlPageScannerProcessedMap( false );  // reference counting with total usage count, including deep-level elements
		HtmlPageScannerHyperlinkElement[] links;

		for( i = 0; i < pages.length; i++ ) {
			// Totals restart for each page and begin with the page's own time and size.
			total_time = 0;
			total_size = 0;
			total_time += pages[i].getTotalTime();
			total_size += pages[i].getContentSize();

			// Same skip, branch order and shownMap rules as display, so each total equals the one
			// display shows for that page.
			if( !(pages[i].getElementType() == 2 && !pages[i].isReferencedInWebPage()) ) {
				links = pages[i].getConsideredHyperlinkElements();
				for( j = 0; j < links.length; j++ ) {
					HtmlPageScannerElement linkedElement = processedMap.getPageScannerElement( links[j].getAbsoluteUrl() );
					if( linkedElement != null ) {
						isOk = true;
						if( linkedElement.getHttpStatus() < 100 || linkedElement.getHttpStatus() >= 400 )
							isOk = false;
						if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) && isOk && (linkedElement.getElementType() == -1 || linkedElement.getElementType() == 2) ) {
							// increment the reference count, but not for redirections and not for unplanned/non-HTML elements
							shownMap.incReferenceCount( linkedElement.getAbsoluteUrl() );
						} else if( linkedElement.getElementType() == 1 && isOk ) {
							// do not show successful redirects
						} else {
							if( referenceCounting && shownMap.exists( linkedElement.getAbsoluteUrl() ) == false ) {
								shownMap.add( linkedElement );
							}

							isHtml = false;
							if( linkedElement.getContentType() != null && linkedElement.getElementType() == 3 && linkedElement.getContentType().equalsIgnoreCase( "TEXT/HTML" ) ) {
								isHtml = true;
							}
							if( linkedElement.getElementType() == 3
									&& linkedElement.getHttpStatus() >= 300
									&& linkedElement.getHttpStatus() < 400 ) {
									isHtml = true;
							}

							// Same filter as display: HTML and 3xx links add neither time nor
							// size.
							if( isHtml == false && isRedirection( linkedElement.getHttpStatus() ) == false )
								total_time += linkedElement.getTotalTime();
							if( isHtml == false && isRedirection( linkedElement.getHttpStatus() ) == false )
								total_size += linkedElement.getContentSize();
						}
					}
				}
			}
			// The first argument is the 1-based page number used in display.
			result[i] = new PageScannerWebPageStatisticResult( i + 1, pages[i], total_time, total_size );
		}
		return result;
	}


	/**
	 * True for 300 through 399 inclusive, the same range httpStatusToColor shades as a
	 * redirection.
	 */
	private static boolean isRedirection( int statusCode ) {
		return statusCode >= 300 && statusCode <= 399;
	}
	
	

}
