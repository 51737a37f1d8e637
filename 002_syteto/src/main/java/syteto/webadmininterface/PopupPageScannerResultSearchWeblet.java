/*
 * Serves the page scanner's text search popup. Each request redraws a search form filled with the
 * submitted text and options. When a search was asked for, it lists every match in the scanned
 * pages and in the hyperlinked URLs they point to. execute takes the processed map from
 * WebAdmin.pageScannerThread once, then writes the header, form, result rows and footer to the
 * response in that order. Each result row links through detailUrl to a JavaScript function that
 * htmlHeader defines on the same page. A local map built per search stops type -1 hyperlinked URLs
 * from being listed twice, and output ends after MAX_MATCH rows.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerElement;
import syteto.pagescanner.HtmlPageScannerHyperlinkElement;
import syteto.pagescanner.HtmlPageScannerProcessedMap;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.IOException;

/**
 * Holds no per-request fields; all search state lives in local variables of execute.
 */
public class PopupPageScannerResultSearchWeblet implements HttpdWebletInterface {
	/**
	 * Counts printed match rows across the page elements and their hyperlinks together; the match
	 * that would be row 2001 is not printed and ends the search.
	 */
	private static final int MAX_MATCH = 2000; // maximum of found text-matches

	// Public instance methods:

	public void execute(HttpRequest httpRequest,
			HttpResponse httpResponse,
			HttpdProperties httpdProperties) throws Exception {
		// URL-Encoded parameter:
		String searchText = httpRequest.getParameterString("searchText").trim();
		// A search runs only when the hidden execSearch field came back as 1 and the trimmed text
		// is not empty; a blank or all-space entry just redraws the form.
		boolean execSearch = (httpRequest.getParameterAsInt("execSearch") == 1);
		if (searchText.length() == 0) {
			execSearch = false;
		}

		// Defaults for the first display, before any form post: case-insensitive, URL-encoded
		// values included, request header and both response parts searched, request content
		// skipped, referer and cookie excluded.
		boolean matchCase = false;
		boolean includeUrlEncoded = true;
		boolean searchRequestHeader = true;
		boolean searchRequestContent = false;
		boolean searchResponseHeader = true;
		boolean searchResponseContent = true;
		boolean searchNotInReferer = true;
		boolean searchNotInCookie = true;
		boolean setSearchOptions = (httpRequest.getParameterAsInt("setSearchOptions") == 1);
		// The form always posts setSearchOptions=1, and browsers do not send an unchecked checkbox
		// at all, so after a post each option is true only if its box sent 1; the defaults above
		// apply only when the flag is not 1.
		if (setSearchOptions) {
			matchCase = (httpRequest.getParameterAsInt("matchCase") == 1);
			includeUrlEncoded = (httpRequest.getParameterAsInt("includeUrlEncoded") == 1);
			searchRequestHeader = (httpRequest.getParameterAsInt("searchRequestHeader") == 1);
			searchRequestContent = (httpRequest.getParameterAsInt("searchRequestContent") == 1);
			searchResponseHeader = (httpRequest.getParameterAsInt("searchResponseHeader") == 1);
			searchResponseContent = (httpRequest.getParameterAsInt("searchResponseContent") == 1);
			searchNotInReferer = (httpRequest.getParameterAsInt("searchNotInReferer") == 1);
			searchNotInCookie = (httpRequest.getParameterAsInt("searchNotInCookie") == 1);
		}

		// local handle of the processed map, used for the whole request
		HtmlPageScannerProcessedMap htmlPageScannerProcessedMap = WebAdmin.pageScannerThread.getHtmlPageScannerProcessor().getHtmlPageScannerProcessedMap();

		// ... ouputs ...
		htmlHeader(httpRequest, httpResponse);

		// The form posts back to the same request path, passed through Lib.toHtmlText, so results
		// appear in this popup with the fields refilled.
		httpResponse.println("<FORM name=\"searchForm\" style=\"display: inline\" ACTION=\"" + Lib.toHtmlText(httpRequest.getRequest(), false) + "\" METHOD=POST>");
		httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"execSearch\" VALUE=\"1\">");
		httpResponse.println("<INPUT TYPE=HIDDEN NAME=\"setSearchOptions\" VALUE=\"1\">");
		// The outer table holds the option panel in its first cell and, after a 16-pixel gap cell,
		// the Search button aligned to the bottom.
		httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>"); // ND outer table + content

			httpResponse.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0 BGCOLOR=\"#EEEEEE\">");
			httpResponse.println("<TR><TD BGCOLOR=\"#CCCCCC\">");
				// ND search ASCII text:
				httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
				httpResponse.println("<TD NOWRAP>&nbsp;<B>Search ASCII Text:</B>&nbsp;&nbsp;</TD>");
				// The search text is echoed into the field through Lib.toHtmlText, so the next
				// post sends the same text again.
				httpResponse.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"searchText\" VALUE=\"" + Lib.toHtmlText(searchText, false) + "\" SIZE=\"41\" MAXLENGTH=\"8192\"></TD>"); // txf search text
				httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
				httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"matchCase\" VALUE=\"1\"" + checked(matchCase) + "></TD>");
				httpResponse.println("<TD NOWRAP>&nbsp;Match Case&nbsp;&nbsp;</TD>");
				httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"includeUrlEncoded\" VALUE=\"1\"" + checked(includeUrlEncoded) + "></TD>");
				httpResponse.println("<TD NOWRAP>&nbsp;Include URL-Encoded Values&nbsp;</TD>");
				httpResponse.println("</TR></TABLE>");
			httpResponse.println("</TD></TR>");
			httpResponse.println("<TR><TD>"); // ND sub table (select)
				// ND selection:
				httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
				// The Inside and Not Inside labels each span both option rows (ROWSPAN=2), so the
				// second row has two fewer cells than the first.
				httpResponse.println("<TR><TD NOWRAP ROWSPAN=2 VALIGN=TOP>" + xxxImg(1, 3) + "<BR>&nbsp;Inside:&nbsp;&nbsp;</TD>");
					httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchRequestHeader\" VALUE=\"1\"" + checked(searchRequestHeader) + "></TD>");
					httpResponse.println("<TD NOWRAP>&nbsp;HTTP Request Header&nbsp;</TD>");
					httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
					httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchResponseHeader\" VALUE=\"1\"" + checked(searchResponseHeader) + "></TD>");
					httpResponse.println("<TD NOWRAP>&nbsp;HTTP Response Header&nbsp;</TD>");
					httpResponse.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP>" + xxxImg(1, 3) + "<BR>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Not Inside:&nbsp;&nbsp;</TD>");
					httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchNotInCookie\" VALUE=\"1\"" + checked(searchNotInCookie) + "></TD>");
					httpResponse.println("<TD NOWRAP>&nbsp;Cookies&nbsp;</TD>");
				httpResponse.println("</TR>");
				httpResponse.println("<TR>");
					httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchRequestContent\" VALUE=\"1\"" + checked(searchRequestContent) + "></TD>");
					httpResponse.println("<TD NOWRAP>&nbsp;HTTP Request Content&nbsp;</TD>");
					httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
					httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchResponseContent\" VALUE=\"1\"" + checked(searchResponseContent) + "></TD>");
					httpResponse.println("<TD NOWRAP>&nbsp;HTTP Response Content&nbsp;</TD>");
					httpResponse.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchNotInReferer\" VALUE=\"1\"" + checked(searchNotInReferer) + "></TD>");
					httpResponse.println("<TD NOWRAP>&nbsp;Referer&nbsp;</TD>");
				httpResponse.println("</TR>");
				httpResponse.println("</TABLE>");
			httpResponse.println("</TD></TR>");
			httpResponse.println("</TABLE>");

		httpResponse.println("</TD>"); // ND outer table (buttons)
		httpResponse.println("<TD>" + xxxImg(16, 1) + "</TD>");
		httpResponse.println("<TD VALIGN=BOTTOM>");
		httpResponse.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Search\">");
		httpResponse.println("</TD>");
		httpResponse.println("</TR></TABLE>"); // ND outer table

		httpResponse.println("</FORM>");
		httpResponse.println(xxxImg(1, 8) + "<BR>");

		// ... results ...
		if (execSearch) {
			httpResponse.println("<HR SIZE=1>");

			// An optional warning parameter is shown above the results, passed through
			// Lib.toHtmlText.
			if (httpRequest.getParameterString("warning").length() > 0) {
				httpResponse.println("&nbsp;" + "<B><FONT COLOR=\"RED\">Warning: " + Lib.toHtmlText(httpRequest.getParameterString("warning"), false) + "</FONT></B><BR>") ;
			}

			// Page numbers are positions in this sorted array plus one, so Page #n always names
			// the same element within one response.
			HtmlPageScannerElement[] pageScannerElements = htmlPageScannerProcessedMap.getPageScannerElements(1, true);
			HtmlPageScannerProcessedMap.sortByRequestStartTime(pageScannerElements);

			// The local map starts empty for each search and records hyperlinked elements already
			// searched in this request; useMap never changes, so its checks always take part.
			boolean useMap = true;
			HtmlPageScannerProcessedMap map = new HtmlPageScannerProcessedMap(false);
			int resultCount = 0;

			// For each page: search the element itself, print its matches, then walk its
			// considered hyperlinks; the limit check at the bottom runs only after both parts.
			for (int i = 0; i < pageScannerElements.length; i++) {
				// The second argument is the inverse of matchCase, so an unchecked Match Case box
				// passes true.
				DisplayListCacheSearchResultItem[] displayListCacheSearchResultItems = pageScannerElements[i].searchText(
								searchText,
								!matchCase,
								includeUrlEncoded,
								searchRequestHeader,
								searchRequestContent,
								searchResponseHeader,
								searchResponseContent,
								searchNotInReferer,
								searchNotInCookie);
				// A URL heading is printed only for an element with at least one match; the page
				// itself is labelled n-0, e.g. the third page shows "Page #3 URL3-0".
				if (displayListCacheSearchResultItems.length > 0) {
					String absoluteUrl = pageScannerElements[i].getAbsoluteUrl();

					httpResponse.println(xxxImg(1, 10) + "<BR>");
					httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
					httpResponse.println("<TR><TD NOWRAP>&nbsp;<B>Page&nbsp;#" + (i + 1) +
										"&nbsp;&nbsp;&nbsp;URL" +
										(i + 1) + "-0"+
										"&nbsp;&nbsp;&nbsp;" +
										Lib.toHtmlText(absoluteUrl, true) + "</B></TD></TR>");
					httpResponse.println("</TABLE>");
					httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>");

					for (int j = 0; j < displayListCacheSearchResultItems.length; j++) {
						// resultCount is raised before the test, so after the 2000th printed row
						// the next match makes it 2001, its row is skipped and this loop ends; the
						// check after the hyperlinks then ends the page loop.
						if (++resultCount <= PopupPageScannerResultSearchWeblet.MAX_MATCH) {
							httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
							httpResponse.println("<TR>");
								httpResponse.print("<TD NOWRAP WIDTH=180 BGCOLOR=\"#CCCCCC\">");
								// Found types 1 and 2 are request parts and get the red right
								// arrow; 3 and 4 are response parts and get the blue left arrow.
								switch (displayListCacheSearchResultItems[j].getFoundType()) {
									case 1: // request header
										httpResponse.print("&nbsp;" + arrowRedRightImg(
													detailUrl(i + 1, 0, pageScannerElements[i], displayListCacheSearchResultItems[j]),
													"HTTP Request Header"));
										httpResponse.print("&nbsp;Found in Request Header");
										break;
									case 2: // request content
										httpResponse.print("&nbsp;" + arrowRedRightImg(
													detailUrl(i + 1, 0, pageScannerElements[i], displayListCacheSearchResultItems[j]),
													"HTTP Request Content"));
										httpResponse.print("&nbsp;Found in Request Content");
										break;
									case 3: // response header
										httpResponse.print("&nbsp;" + arrowBlueLeftImg(
													detailUrl(i + 1, 0, pageScannerElements[i], displayListCacheSearchResultItems[j]),
													"HTTP Response Header"));
										httpResponse.print("&nbsp;Found in Response Header");
										break;
									case 4: // response content
										httpResponse.print("&nbsp;" + arrowBlueLeftImg(
													detailUrl(i + 1, 0, pageScannerElements[i], displayListCacheSearchResultItems[j]),
													"HTTP Response Content"));
										httpResponse.print("&nbsp;Found in Response Content");
										break;
									default:
										// An unknown found type still gets a full row with line,
										// position and fragment, just without an arrow link.
										httpResponse.print("&nbsp;??? (Type=" + displayListCacheSearchResultItems[j].getFoundType() + ")");
										// should never happen!
								}
								httpResponse.println("</TD>");
								httpResponse.print("<TD NOWRAP WIDTH=80 BGCOLOR=\"#CCCCCC\">");
								httpResponse.print("&nbsp;Line " + (displayListCacheSearchResultItems[j].getLineOffset() + 1));
								httpResponse.println("</TD>");
								httpResponse.print("<TD NOWRAP WIDTH=100  BGCOLOR=\"#CCCCCC\">");
								httpResponse.print("&nbsp;Position " + (displayListCacheSearchResultItems[j].getCharOffset() + 1));
								httpResponse.println("</TD>");
								httpResponse.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
								// Unlike the URL heading, the fragment is written without
								// Lib.toHtmlText, so getHtmlTextFragment must already return HTML;
								// the whole fragment links to the same detail popup as the arrow.
								httpResponse.print("&nbsp;" + "<A HREF=\"" + detailUrl(i + 1, 0, pageScannerElements[i], displayListCacheSearchResultItems[j]) + "\" " +
									"style=\"text-decoration:none; color:black\"" + 
									"><SPAN CLASS=\"smallMonospacedText\" style=\"text-decoration:none; color:black\">" +
									displayListCacheSearchResultItems[j].getHtmlTextFragment() + "</SPAN></A>" +
									"&nbsp;");
								httpResponse.println("</TD>");
							httpResponse.println("</TR>");
							httpResponse.println("</TABLE>");
						} else {
							break;
						}
					}
				}

				// handle hyperlinks:
				HtmlPageScannerHyperlinkElement[] htmlPageScannerHyperlinkElements = pageScannerElements[i].getConsideredHyperlinkElements();
				// Each considered hyperlink is looked up in the processed map by its absolute URL;
				// a URL not in the map gives null and is skipped with no output.
				for (int j = 0; j < htmlPageScannerHyperlinkElements.length; j++) {
					// Maybe there will be no result on the displayPageScannerElement because this can differ from consideredElement:
					HtmlPageScannerElement displayPageScannerElement = htmlPageScannerProcessedMap.getPageScannerElement(htmlPageScannerHyperlinkElements[j].getAbsoluteUrl());
					if (displayPageScannerElement != null) {
						// A status from 100 to 399 counts as usable: 200 or 302 qualify, 404 or 0
						// do not.
						boolean moreInfoAvailable = (displayPageScannerElement.getHttpStatus() >= 100 &&
													displayPageScannerElement.getHttpStatus() < 400);
						// A usable type -1 element already searched in this request only has its
						// reference count raised, so a URL linked from several pages lists its
						// matches once, under the first linking page.
						if (useMap &&
								map.exists(displayPageScannerElement.getAbsoluteUrl()) &&
								moreInfoAvailable &&
								displayPageScannerElement.getElementType() == -1) {
							map.incReferenceCount(displayPageScannerElement.getAbsoluteUrl());
						} else if (displayPageScannerElement.getElementType() == 1 &&
									moreInfoAvailable) {
							// element type 1 with a valid status is not searched again
						} else {
							// Reached for a type -1 URL on first sight, for any element without
							// usable status, and for types other than -1 and 1; only the first
							// case is kept from repeating, so the others are searched and printed
							// every time they are linked.
							if (useMap && !map.exists(displayPageScannerElement.getAbsoluteUrl())) {
								map.add(displayPageScannerElement);
							}
							displayListCacheSearchResultItems = displayPageScannerElement.searchText(
									searchText,
									!matchCase,
									includeUrlEncoded,
									searchRequestHeader,
									searchRequestContent,
									searchResponseHeader,
									searchResponseContent,
									searchNotInReferer,
									searchNotInCookie);

							if (displayListCacheSearchResultItems.length > 0) {
								String absoluteUrl = htmlPageScannerHyperlinkElements[j].getAbsoluteUrl();

								httpResponse.println(xxxImg(1, 10) + "<BR>");
								httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
								// A hyperlink heading keeps the linking page's number and adds the
								// link's one-based index: the second link of page 3 shows URL3-2,
								// matching displayUrlNr in detailUrl.
								httpResponse.println("<TR><TD NOWRAP>&nbsp;<B>Page&nbsp;#" + (i + 1) +
													"&nbsp;&nbsp;&nbsp;URL" +
													(i + 1) + "-" +
													(j + 1) +
													"&nbsp;&nbsp;&nbsp;" +
													Lib.toHtmlText(absoluteUrl, true) + "</B></TD></TR>");
								httpResponse.println("</TABLE>");
								httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>");

								for (int k = 0; k < displayListCacheSearchResultItems.length; k++) {
									// Same limit as for the page's own matches. The hyperlink loop
									// does not test resultCount itself, so later hyperlinks are
									// still searched, and one with matches prints its heading
									// before this loop breaks at once.
									if (++resultCount <= PopupPageScannerResultSearchWeblet.MAX_MATCH) {
										httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
										httpResponse.println("<TR>");
										httpResponse.print("<TD NOWRAP WIDTH=180 BGCOLOR=\"#CCCCCC\">");
										switch (displayListCacheSearchResultItems[k].getFoundType()) {
											case 1: // request header
												httpResponse.print("&nbsp;" + arrowRedRightImg(
													detailUrl(i + 1, j + 1, displayPageScannerElement, displayListCacheSearchResultItems[k]),
													"HTTP Request Header"));
												httpResponse.print("&nbsp;Found in Request Header");
												break;
											case 2: // request content
												httpResponse.print("&nbsp;" + arrowRedRightImg(
													detailUrl(i + 1, j + 1, displayPageScannerElement, displayListCacheSearchResultItems[k]),
													"HTTP Request Content"));
												httpResponse.print("&nbsp;Found in Request Content");
												break;
											case 3: // response header
												httpResponse.print("&nbsp;" + arrowBlueLeftImg(
													detailUrl(i + 1, j + 1, displayPageScannerElement, displayListCacheSearchResultItems[k]),
													"HTTP Response Header"));
												httpResponse.print("&nbsp;Found in Response Header");
												break;
											case 4: // response content
												httpResponse.print("&nbsp;" + arrowBlueLeftImg(
													detailUrl(i + 1, j + 1, displayPageScannerElement, displayListCacheSearchResultItems[k]),
													"HTTP Response Content"));
												httpResponse.print("&nbsp;Found in Response Content");
												break;
											default:
												httpResponse.print("&nbsp;??? (Type=" + displayListCacheSearchResultItems[k].getFoundType() + ")");
												// should never happen!
										}
									httpResponse.println("</TD>");
										httpResponse.print("<TD NOWRAP WIDTH=80 BGCOLOR=\"#CCCCCC\">");
										httpResponse.print("&nbsp;Line " + (displayListCacheSearchResultItems[k].getLineOffset() + 1));
										httpResponse.println("</TD>");
										httpResponse.print("<TD NOWRAP WIDTH=100  BGCOLOR=\"#CCCCCC\">");
										httpResponse.print("&nbsp;Position " + (displayListCacheSearchResultItems[k].getCharOffset() + 1));
										httpResponse.println("</TD>");
										httpResponse.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
										httpResponse.print("&nbsp;" + "<A HREF=\"" + detailUrl(i + 1, j + 1, displayPageScannerElement, displayListCacheSearchResultItems[k]) + "\" " +
											"style=\"text-decoration:none; color:black\"" + 
											"><SPAN CLASS=\"smallMonospacedText\" style=\"text-decoration:none; color:black\">" +
											displayListCacheSearchResultItems[k].getHtmlTextFragment() + "</SPAN></A>" +
											"&nbsp;");
										httpResponse.println("</TD>");
										httpResponse.println("</TR>");
										httpResponse.println("</TABLE>");
									} else {
										break;
									}
								}
							}
						}
					}
				}

				// Stops after the first page on which the limit was passed; reaching exactly
				// MAX_MATCH does not stop the loop.
				if (resultCount > PopupPageScannerResultSearchWeblet.MAX_MATCH) { break; }
			}

			// Zero gives "No Result Found" and more than MAX_MATCH gives the abort notice. Exactly
			// 2000 still reads "Total 2000 Results", since no row was dropped; 1 uses the
			// singular.
			if (resultCount == 0) {
				httpResponse.println("&nbsp;<B>No Result Found</B>");
			} else if (resultCount > PopupPageScannerResultSearchWeblet.MAX_MATCH) {
				httpResponse.println("<P>&nbsp;<B>Search aborted after " + Lib.formatInt(PopupPageScannerResultSearchWeblet.MAX_MATCH) + " results</B>");
			} else if (resultCount == 1) {
				httpResponse.println("<P>&nbsp;<B>Total " + resultCount + " Result</B>");
			} else {
				httpResponse.println("<P>&nbsp;<B>Total " + resultCount + " Results</B>");
			}

		}

		// Written on every request, with or without a search, to close what htmlHeader opened.
		htmlFooter(httpResponse);
	}

	// Private instance methods:

	private void htmlHeader(HttpRequest httpRequest, HttpResponse httpResponse) throws IOException {
		// Writes the document start and the popup's title bar. It must run before any form or
		// result output, because it opens HTML, HEAD and BODY and defines the JavaScript functions
		// the result links call.
		httpResponse.println("<HTML>");
		httpResponse.println("<HEAD>");
		// Declares ISO-8859-1, and an EXPIRES of 0 marks the page as already expired.
		httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		httpResponse.println("<TITLE>PRX: Page Scanner - Search ASCII Text</TITLE>");
		httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		httpResponse.println("</HEAD>");
		// The BODY tag comes from SssiGetHtmlBody, which is given the colours for unvisited and
		// visited links.
		httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", httpRequest));
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!--");
		// Brings the popup to the front each time it loads, including after the form is posted.
		httpResponse.println("window.focus();");
		httpResponse.println("function PopupWindowAboutProxySniffer() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");
		httpResponse.println("function PopupHelp() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpPageScannerSearchAscii.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");
		httpResponse.println("function PopupNotImplemented() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		httpResponse.println("}");
		httpResponse.println("function PopupWindowPersonalSettings() {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPersonalSettingsWeblet\", \"Settings\", \"width=1130,height=675,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");
		httpResponse.println("function PopupWindowClose() {");
		// Close gives focus back to the opening window if it is still open; returning false stops
		// the link's href from being followed.
		httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		httpResponse.println("window.close();");
		httpResponse.println("return false;"); // Prevents href			
		httpResponse.println("}");
		// detailUrl builds calls to this function, and the query string it passes is appended
		// straight to the detail weblet path; the fixed window name makes every detail open in the
		// same popup window.
		httpResponse.println("function PopupPageScannerResultUrlDetail(params) {");
		httpResponse.println("F = window.open(\"/syteto/webadmininterface/PopupPageScannerResultUrlDetailWeblet\" + params, \"PageScannerResultUrlDetail\", \"width=880,height=750,resizable=yes,scrollbars=yes\");");
		httpResponse.println("}");
		httpResponse.println("");
		httpResponse.println("// -->");
		httpResponse.println("</script>");
			httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			// Title bar: a logo linking to the About popup, the page title, and Help and Close
			// icons with their captions in a second row.
			httpResponse.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
			httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
			httpResponse.println("<TD NOWRAP VALIGN=BOTTOM><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>Page Scanner - Search ASCII Text</B></FONT></TD>");
			httpResponse.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
				httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");

				httpResponse.println("<TR>");
					httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
					httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
					httpResponse.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
					httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
				httpResponse.println("</TR>");
				// A two-pixel gap row spanning all four columns, between the icons and their
				// captions.
				httpResponse.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
				httpResponse.println("<TR>");
					// txt:
					httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
					httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=24 HEIGHT=1></TD>");
					httpResponse.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
					httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
				httpResponse.println("</TR>");
			httpResponse.println("</TABLE>");
			httpResponse.println("</TD>");
		httpResponse.println("</TR></TABLE>");

		httpResponse.println("<HR SIZE=1>");

		httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
	}

	/**
	 * Only closes BODY and HTML; nothing here depends on the search.
	 */
	private void htmlFooter(HttpResponse httpResponse) {
		httpResponse.println("</BODY>");
		httpResponse.println("</HTML>");
	}

	// Helpers:

	private static String xxxImg(int width, int height) {
		// A fixed-size gap made from the same image as the inline gap cells, e.g. xxxImg(16, 1)
		// gives the 16 by 1 pixel gap before the Search button.
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + width + " HEIGHT=" + height + " BORDER=0 ALT=\"\">";
	}

	/**
	 * The leading space lets the result be appended straight after VALUE="1"; false adds nothing,
	 * so the box shows unchecked.
	 */
	private static String checked(boolean checked) {
		if (!checked) {
			return "";
		}
		return " CHECKED";
	}

	/**
	 * Builds a javascript: link to PopupPageScannerResultUrlDetail from htmlHeader; e.g. page 3,
	 * URL 0 gives ?displayPageNr=3&displayUrlNr=0&absoluteUrlB64= followed by the encoded URL. The
	 * URL and found string pass through Base64Encoder.encodeForCGI rather than as raw text.
	 */
	private static String detailUrl(int pageNr, int urlNr, HtmlPageScannerElement pageScannerElement, DisplayListCacheSearchResultItem displayListCacheSearchResultItem) {
		String searchParams = "";
		// Search parameters are added only when the item has a found string, carrying its found
		// type as searchRegion and setting searchActive=1; a null item or found string gives a
		// plain detail link.
		if (displayListCacheSearchResultItem != null &&
			displayListCacheSearchResultItem.getFoundString() != null) {
			searchParams = "&searchRegion=" +
						displayListCacheSearchResultItem.getFoundType() +
						"&searchActive=1" +
						"&searchTextB64=" + Base64Encoder.encodeForCGI(displayListCacheSearchResultItem.getFoundString());
		}
		return "javascript:PopupPageScannerResultUrlDetail('"
				+ "?displayPageNr=" + pageNr
				+ "&displayUrlNr=" + urlNr
				+ "&absoluteUrlB64=" + Base64Encoder.encodeForCGI(pageScannerElement.getAbsoluteUrl())
				+ searchParams
				+ "')";
	}

	/**
	 * Wraps the image in a link to url with title as its tooltip. Both are inserted unescaped, so
	 * callers pass detailUrl output and fixed labels; used for found types 3 and 4.
	 */
	private static String arrowBlueLeftImg(String url, String title) {
		return "<A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" + title + "\"></A>";
	}

	/**
	 * Same link shape as arrowBlueLeftImg but with the red right arrow, used for found types 1 and
	 * 2.
	 */
	private static String arrowRedRightImg(String url, String title) {
		return "<A HREF=\"" + url + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" + title + "\"></A>";
	}

}
