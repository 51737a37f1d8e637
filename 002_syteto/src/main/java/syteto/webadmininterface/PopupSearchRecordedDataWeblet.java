/*
 * Renders a popup HTML page that searches the recorded items held in the session's display list
 * cache. Two independent searches are driven by request parameters: a text search, triggered by
 * action=search, across each item's request and response headers and content, and an AMF element
 * search, triggered by amfAction=searchAmf, over application/x-amf bodies. execute writes the page
 * in a fixed order: head, text-search form, optional AMF form, text results, AMF results, then
 * footer. The private helpers build spacer images, checkbox attributes and javascript links that
 * open an item's detail popup. Text-search output is capped at MAX_MATCH match rows over all items
 * together.
 */
package syteto.webadmininterface;

import syteto.amf.AmfBodies;
import syteto.amf.AmfData;
import syteto.amf.AmfFlatMapElement;
import syteto.amf.AmfTreeFlatMap;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.IOException;

public class PopupSearchRecordedDataWeblet implements HttpdWebletInterface {

	/**
	 * Limit on individual match rows, counted across all items rather than per item. When count
	 * passes 2000, the inner and then the outer loop break. The summary then reports an abort, and
	 * the 2001st match is counted but never printed.
	 */
	private static final int MAX_MATCH = 2000;

	@Override public void execute(HttpRequest request, HttpResponse response, HttpdProperties webAdminProperties) throws Exception {
		String action = request.getParameterString("action");
		String searchText = request.getParameterString("searchText").trim();
		// The Base64 form overrides the plain searchText field when present and is not trimmed.
		// The result links below pass the search text on in this encoded form.
		if (request.getParameter("searchTextB64") != null) {
			searchText = Base64Decoder.decodeForCGI(request.getParameterString("searchTextB64"));
		}
		// These defaults apply only when no action is posted, as on the first visit: all areas are
		// searched, URL-encoded values are included, and matching ignores case.
		boolean matchCase = false;
		boolean includeUrlEncoded = true;
		boolean searchRequestHeader = true;
		boolean searchRequestContent = true;
		boolean searchResponseHeader = true;
		boolean searchResponseContent = true;
		boolean searchNotInReferer = true;
		boolean searchNotInCookie = true;
		// Once the form is posted (its hidden field sets action=search), every flag is read from
		// its checkbox. Browsers do not send unchecked boxes, so any value other than 1 turns that
		// option off.
		if (action.length() != 0) {
			matchCase = (request.getParameterAsInt("matchCase") == 1);
			includeUrlEncoded = (request.getParameterAsInt("includeUrlEncoded") == 1);
			searchRequestHeader = (request.getParameterAsInt("searchRequestHeader") == 1);
			searchRequestContent = (request.getParameterAsInt("searchRequestContent") == 1);
			searchResponseHeader = (request.getParameterAsInt("searchResponseHeader") == 1);
			searchResponseContent = (request.getParameterAsInt("searchResponseContent") == 1);
			searchNotInReferer = (request.getParameterAsInt("searchNotInReferer") == 1);
			searchNotInCookie = (request.getParameterAsInt("searchNotInCookie") == 1);
		}
		// An empty search text cancels the search, so only the form is shown. This check comes
		// after the flags are read, so the checkboxes still echo what the user chose.
		if (searchText.length() == 0) action = "";
		// The item list that both searches walk comes from this cache, loaded from the request's
		// session.
		DisplayListCache displayListCache = new DisplayListCache();
		displayListCache.getFromSession(request);
		htmlHeader(request,response);
		response.println(xxxImg(1,10) + "<BR>");
		// The form posts back to the same request URL, HTML-escaped for the attribute value.
		response.println("<FORM name=\"searchForm\" style=\"display: inline\" ACTION=\"" + Lib.toHtmlText(request.getRequest()) + "\" METHOD=POST>");
		response.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"search\">");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
		response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0 BGCOLOR=\"#EEEEEE\">");
		response.println("<TR><TD BGCOLOR=\"#CCCCCC\">");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP>&nbsp;<B>Search ASCII Text:</B>&nbsp;&nbsp;</TD>");
		// The current search text is echoed back escaped, so the form keeps its value after a
		// search.
		response.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"searchText\" VALUE=\"" + Lib.toHtmlText(searchText,false) + "\" SIZE=\"41\" MAXLENGTH=\"8192\"></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"matchCase\" VALUE=\"1\"" + checked(matchCase) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;Match Case&nbsp;&nbsp;</TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"includeUrlEncoded\" VALUE=\"1\"" + checked(includeUrlEncoded) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;Include URL-Encoded Values&nbsp;</TD>");
		response.println("</TR></TABLE>");
		response.println("</TD></TR>");
		response.println("<TR><TD>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR><TD NOWRAP ROWSPAN=2 VALIGN=TOP>" + xxxImg(1,3) + "<BR>&nbsp;Inside:&nbsp;&nbsp;</TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchRequestHeader\" VALUE=\"1\"" + checked(searchRequestHeader) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;HTTP Request Header&nbsp;</TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchRequestContent\" VALUE=\"1\"" + checked(searchRequestContent) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;HTTP Request Content&nbsp;</TD>");
		response.println("<TD NOWRAP ROWSPAN=2 VALIGN=TOP>" + xxxImg(1,3) + "<BR>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Not Inside:&nbsp;&nbsp;</TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchNotInReferer\" VALUE=\"1\"" + checked(searchNotInReferer) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;Referer&nbsp;</TD>");
		response.println("</TR>");
		response.println("<TR>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchResponseHeader\" VALUE=\"1\"" + checked(searchResponseHeader) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;HTTP Response Header&nbsp;</TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchResponseContent\" VALUE=\"1\"" + checked(searchResponseContent) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;HTTP Response Content&nbsp;</TD>");
		response.println("<TD NOWRAP><INPUT TYPE=\"CHECKBOX\" NAME=\"searchNotInCookie\" VALUE=\"1\"" + checked(searchNotInCookie) + "></TD>");
		response.println("<TD NOWRAP>&nbsp;Cookies&nbsp;</TD>");
		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</TD></TR>");
		response.println("</TABLE>");
		response.println("</TD>");
		// gap
		response.println("<TD>" + xxxImg(16,1) + "</TD>");
		// search button
		response.println("<TD VALIGN=BOTTOM>");
		response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Search\">");
		response.println("</TD>");
		response.println("</TR></TABLE>");
		response.println("</FORM>");
		response.println(xxxImg(1,8) + "<BR>");
		// The AMF form is offered only when the cache holds AMF data. It is a separate form, so
		// submitting it does not send action or searchText, and the text search stays off for that
		// request.
		if (displayListCache.containsAmfData()) {
			response.println(xxxImg(1,4) + "<BR>");
			response.println("<FORM name=\"searchAmfForm\" style=\"display: inline\" ACTION=\"" + Lib.toHtmlText(request.getRequest()) + "\" METHOD=POST>");
			response.println("<INPUT TYPE=HIDDEN NAME=\"amfAction\" VALUE=\"searchAmf\">");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR><TD>");
			response.println("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0 BGCOLOR=\"#CCCCCC\">");
			response.println("<TR>");
			response.println("<TD NOWARP>");
			response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
			response.println("<TD NOWRAP>&nbsp;<B>Search FLASH/AMF Data</B></TD>");
			response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=22 HEIGHT=1></TD>");
			response.println("<TD NOWRAP>Element Name:&nbsp;&nbsp;</TD>");
			// Both AMF terms are echoed back trimmed and escaped from the posted parameters.
			response.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"searchAmfName\" VALUE=\"" + Lib.toHtmlText(request.getParameterString("searchAmfName").trim()) + "\" SIZE=\"21\" MAXLENGTH=\"8192\"></TD>");
			response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=22 HEIGHT=1></TD>");
			response.println("<TD NOWRAP>Element Value:&nbsp;&nbsp;</TD>");
			response.println("<TD NOWRAP><INPUT TYPE=\"TEXT\" NAME=\"searchAmfValue\" VALUE=\"" + Lib.toHtmlText(request.getParameterString("searchAmfValue").trim()) + "\" SIZE=\"21\" MAXLENGTH=\"8192\">&nbsp;</TD>");
			response.println("</TR></TABLE>");
			response.println("</TD>");
			response.println("</TR>");
			response.println("</TABLE>");
			response.println("</TD>");
			// gap
			response.println("<TD>" + xxxImg(16,1) + "</TD>");
			// search button
			response.println("<TD VALIGN=BOTTOM>");
			response.println("<INPUT TYPE=\"SUBMIT\" VALUE=\"Search\">");
			response.println("</TD>");
			response.println("</TR></TABLE>");
			response.println("</FORM>");
			response.println(xxxImg(1,8) + "<BR>");
		}
		if (action.equalsIgnoreCase("search")) {
			response.println("<HR SIZE=1>");
			// An optional warning parameter is shown escaped above the results.
			if (request.getParameterString("warning").length() > 0) response.println("&nbsp;<B><FONT COLOR=\"RED\">Warning: " + Lib.toHtmlText(request.getParameterString("warning")) + "</FONT></B><BR>");
			// count totals match rows over all items and drives both the MAX_MATCH cut-off and the
			// final summary.
			int count = 0;
			DisplayListCacheItem[] recordedDataList = displayListCache.getItemList();
			int resultCount = 0;
			for (int i = 0; i < recordedDataList.length; i++) {
				// matchCase is passed inverted. The eight flags select where the text is searched
				// and which parts are excluded.
				DisplayListCacheSearchResultItem[] list = recordedDataList[i].searchText(searchText, !matchCase, includeUrlEncoded, searchRequestHeader, searchRequestContent, searchResponseHeader, searchResponseContent, searchNotInReferer, searchNotInCookie);
				if (list.length > 0) {
					// resultCount counts items with at least one match and only controls spacing:
					// the first item gets a 6-pixel gap, later ones 16 pixels.
					resultCount++;
					int displayIndex = recordedDataList[i].getDisplayIndex();
					String description = recordedDataList[i].getProxyDataRecord().getHttpRequest().getHttpMethod()
							+ " " + recordedDataList[i].getProxyDataRecord().getHttpRequest().getUrl();
					if (resultCount == 1) {
						response.println(xxxImg(1,6) + "<BR>");
					} else {
						response.println(xxxImg(1,16) + "<BR>");
					}
					response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
					// The item number links to the detail popup and carries the search text
					// Base64-encoded. The description is escaped with the second argument true.
					response.println("<TR><TD NOWRAP>&nbsp;<B>Item&nbsp;<A HREF=\"" + detailUrl(displayIndex, "&searchActive=1&searchTextB64=" + Base64Encoder.encodeForCGI(searchText)) + "\" TITLE=\"Display URL Details\">" + displayIndex + "</A>&nbsp;&nbsp;&nbsp;" + Lib.toHtmlText(description,true) + "</B></TD></TR>");
					response.println("</TABLE>");
					response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>");
					for (int k = 0; k < list.length; k++) {
						count++;
						// This break leaves only the inner loop; the check after the loop stops
						// the outer one.
						if (count > MAX_MATCH) break;
						response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
						response.println("<TR>");
						response.print(  "<TD NOWRAP WIDTH=180 BGCOLOR=\"#CCCCCC\">");
						// Found-type codes 1 to 4 stand for request header, request content,
						// response header and response content. Request hits get a red right
						// arrow, response hits a blue left arrow. Only response-content links pass
						// the search text on. Any other code is printed with its raw number.
						switch (list[k].getFoundType()) {
							case 1:
								response.print("&nbsp;" + arrowRedRightImg(detailUrl(displayIndex, null), "HTTP Request Header / URL Details"));
								response.print("&nbsp;Found in Request Header");
								break;
							case 2:
								response.print("&nbsp;" + arrowRedRightImg(detailUrl(displayIndex, null), "HTTP Request Content / URL Details"));
								response.print("&nbsp;Found in Request Content");
								break;
							case 3:
								response.print("&nbsp;" + arrowBlueLeftImg(detailUrl(displayIndex, null), "HTTP Response Header / URL Details"));
								response.print("&nbsp;Found in Response Header");
								break;
							case 4:
								String b64Arg = "&searchActive=1&searchTextB64=" + Base64Encoder.encodeForCGI(searchText);
								response.print("&nbsp;" + arrowBlueLeftImg(detailUrl(displayIndex, b64Arg), "HTTP Response Content / URL Details"));
								response.print("&nbsp;Found in Response Content");
								break;
							default:
								response.print("&nbsp;??? (Type=" + list[k].getFoundType() + ")");
								break;
						}
						response.println(  "</TD>");
						response.print(    "<TD NOWRAP WIDTH=80 BGCOLOR=\"#CCCCCC\">");
						response.print(    "&nbsp;Line " + (list[k].getLineOffset() + 1));
						response.println(  "</TD>");
						response.print(    "<TD NOWRAP WIDTH=100  BGCOLOR=\"#CCCCCC\">");
						response.print(    "&nbsp;Position " + (list[k].getCharOffset() + 1));
						response.println(  "</TD>");
						response.print(    "<TD NOWRAP BGCOLOR=\"#CCCCCC\">");
						// The fragment is inserted without escaping here, so getHtmlTextFragment
						// must already return HTML-safe text.
						response.print(    "&nbsp;<SPAN CLASS=\"smallMonospacedText\">" + list[k].getHtmlTextFragment() + "</SPAN>&nbsp;");
						response.println(  "</TD>");
						response.println("</TR>");
						response.println("</TABLE>");
					}
				}
				if (count > MAX_MATCH) break;
			}
			// Worked cases: 0 prints No Result Found, 1 prints the singular Total 1 Result, 2001
			// prints the abort notice with MAX_MATCH, and for example 37 prints Total 37 Results.
			if (count == 0) {
				response.println("&nbsp;<B>No Result Found</B>");
			} else if (count > MAX_MATCH) {
				response.println("<P>&nbsp;<B>Search aborted after " + Lib.formatInt(MAX_MATCH) + " results</B>");
			} else if (count == 1) {
				response.println("<P>&nbsp;<B>Total " + count + " Result</B>");
			} else {
				response.println("<P>&nbsp;<B>Total " + count + " Results</B>");
			}
		}
		// The AMF search runs independently of the text search and only when at least one of the
		// name or value terms is non-empty after trimming.
		if (request.getParameterString("amfAction").equalsIgnoreCase("searchAmf")) {
			String searchAmfNameStr = request.getParameterString("searchAmfName").trim();
			String searchAmfValueStr = request.getParameterString("searchAmfValue").trim();
			if (searchAmfNameStr.length() > 0 || searchAmfValueStr.length() > 0) {
				DisplayListCacheItem[] recordedDataList = displayListCache.getItemList();
				// The header row is written before any result. Rows are appended by
				// displayAmfSearchResult for each matching body, and the table is closed even when
				// nothing matched.
				response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=2>");
				response.println("<TR>");
				response.println("<TD NOWRAP COLSPAN=2><B>Item</B></TD>");
				response.println("<TD NOWRAP><B>AMF ID</B></TD>");
				response.println("<TD NOWRAP><B>AMF Name</B></TD>");
				response.println("<TD NOWRAP><B>AMF Value</B></TD>");
				response.println("</TR>");
				int totalResultCount = 0;
				for (int i = 0; i < recordedDataList.length; i++) {
					ProxyDataRecord proxyDataRecord = recordedDataList[i].getProxyDataRecord();
					// Only HTTP data records are examined. Request and response bodies are checked
					// separately, so one item can add rows for both.
					if (proxyDataRecord.getDataType() == ProxyDataRecord.DATA_TYPE_HTTP_DATA) {
						syteto.proxysniffer.HttpRequest httpRequest = proxyDataRecord.getHttpRequest();
						if (httpRequest != null) {
							String contentType = httpRequest.getContentType();
							int contentLength = httpRequest.getContentLength();
							// The content type must equal application/x-amf exactly, ignoring
							// case, and the declared length must be positive. A type with extra
							// parameters appended does not match.
							if (contentType != null && contentLength > 0 && contentType.equalsIgnoreCase("APPLICATION/X-AMF")) {
								byte[] content = httpRequest.getContent();
								totalResultCount += displayAmfSearchResult(request, response, recordedDataList[i], true, content, searchAmfNameStr, searchAmfValueStr);
							}
						}
						syteto.proxysniffer.HttpResponse httpResponse = proxyDataRecord.getHttpResponse();
						if (httpResponse != null) {
							String contentType = httpResponse.getContentType();
							int contentLength = httpResponse.getContentLength();
							if (contentType != null && contentLength > 0 && contentType.equalsIgnoreCase("APPLICATION/X-AMF")) {
								byte[] content = httpResponse.getContent();
								totalResultCount += displayAmfSearchResult(request, response, recordedDataList[i], false, content, searchAmfNameStr, searchAmfValueStr);
							}
						}
					}
				}
				response.println("</TABLE>");
				// The no-result notice follows the closed table and depends on the summed counts
				// returned for every body searched.
				if (totalResultCount == 0) response.println("<B>[No Result Found]</B>");
			}
		}
		response.println("<P>");
		htmlFooter(response);
	}

	/**
	 * Writes the document head, the body tag from SssiGetHtmlBody, the javascript popup functions
	 * and the title bar with Help and Close icons. It must run first, because the result links
	 * call PopupWindowItemDetails, which is defined here.
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Search Overall Visible Items</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",request));
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		response.println("window.focus();");
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpSearchOverAllItems.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");
		response.println("");
		response.println("function PopupWindowClose() {");
		// Returns focus to the opener window, if it is still open, before closing the popup.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");
		response.println("");
		response.println("function PopupWindowItemDetails(params) {");
		// params is appended directly to the details page URL. detailUrl supplies it as a query
		// string starting with ?displayIndex=.
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params, \"ItemDetails\", \"width=1100,height=830,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("");
		response.println("// -->");
		response.println("</script>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Search Overall Visible Items</SPAN></TD>");
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</TD>");
		response.println("</TR></TABLE>");
		response.println("<HR SIZE=1>");
	}

	/**
	 * Closes the body and html elements. execute calls it last, after all results are written.
	 */
	private void htmlFooter(HttpResponse response) {
		response.println("</BODY>");
		response.println("</HTML>");
	}

	/**
	 * Builds an image tag with the given width and height that the page uses purely for spacing,
	 * for example xxxImg(16,1) for a 16-pixel horizontal gap.
	 */
	private static String xxxImg(int width, int height) {
		return "<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=" + width + " HEIGHT=" + height + " BORDER=0 ALT=\"\">";
	}

	/**
	 * Returns the CHECKED attribute with a leading space, or an empty string, so it can be
	 * appended directly inside an INPUT tag.
	 */
	private static String checked(boolean bool) {
		if (bool == false) return "";
		return " CHECKED";
	}

	/**
	 * Builds a javascript link to PopupWindowItemDetails. A null or empty b64Arg adds nothing. For
	 * example, index 7 with "&searchActive=1&searchTextB64=X" gives
	 * javascript:PopupWindowItemDetails('?displayIndex=7&searchActive=1&searchTextB64=X'). The
	 * argument ends up inside a single-quoted script string.
	 */
	private static String detailUrl(int index, String b64Arg) {
		String arg = "";
		if (b64Arg != null) arg = b64Arg;
		return "javascript:PopupWindowItemDetails('?displayIndex=" + index + arg + "')";
	}

	/**
	 * Wraps the response-side arrow icon in a link. The title is inserted unescaped, and the
	 * callers here pass fixed text.
	 */
	private static String arrowBlueLeftImg(String target, String title) {
		return "<A HREF=\"" + target + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" + title + "\"></A>";
	}

	/**
	 * Request-side counterpart of arrowBlueLeftImg, with the same unescaped title.
	 */
	private static String arrowRedRightImg(String target, String title) {
		return "<A HREF=\"" + target + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 TITLE=\"" + title + "\"></A>";
	}

	/**
	 * Parses one AMF body and flattens its bodies into elements sorted by id. It tests each
	 * simple-typed element with case-sensitive substring matching. Matching rows are buffered and
	 * written only if there is at least one, and the return value is the number of rows. Nothing
	 * here catches exceptions, so a parse failure ends execute.
	 */
	private int displayAmfSearchResult(HttpRequest request, HttpResponse response, DisplayListCacheItem recordedData, boolean isRequest, byte[] content, String searchAmfNameStr, String searchAmfValueStr) throws Exception {
		AmfData amfData = new AmfData(content);
		int resultCount = 0;
		StringBuffer sb = new StringBuffer();
		AmfBodies amfBodies = amfData.getBodies();
		AmfTreeFlatMap flatMap = new syteto.amf.AmfTreeFlatMap(amfBodies);
		AmfFlatMapElement[] elements = flatMap.getElements();
		AmfTreeFlatMap.sortById(elements);
		for (int i = 0; i < elements.length; i++) {
			// Only simple-typed elements have a value to compare; other elements are skipped.
			if (elements[i].getElement().isSimpleDataType()) {
				// -1 stands for either an empty term or no match, and the condition below tells
				// these apart by checking the term lengths.
				int name_i = -1;
				int value_i = -1;
				if (searchAmfNameStr.length() > 0) name_i = elements[i].getKey().indexOf(searchAmfNameStr);
				if (searchAmfValueStr.length() > 0) value_i = elements[i].getElement().getSimpleValueAsString().indexOf(searchAmfValueStr);
				// a single search term must match; if both are given, both must match
				if ((name_i != -1 || value_i != -1) && (searchAmfNameStr.length() == 0 || searchAmfValueStr.length() == 0) || name_i != -1 && value_i != -1 && searchAmfNameStr.length() > 0 && searchAmfValueStr.length() > 0) {
					resultCount++;
					sb.append("<TR BGCOLOR=\"#CCCCCC\">");
					if (isRequest) {
						// The arrow color marks whether the hit came from the request body or the
						// response body. All three links in the row open the same item's details.
						sb.append("<TD NOWRAP>&nbsp;<A HREF=\"" + detailUrl(recordedData.getDisplayIndex(), "") + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0></A>&nbsp;</TD>");
					} else {
						sb.append("<TD NOWRAP>&nbsp;<A HREF=\"" + detailUrl(recordedData.getDisplayIndex(), "") + "\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0></A>&nbsp;</TD>");
					}
					sb.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;<A HREF=\"" + detailUrl(recordedData.getDisplayIndex(), "") + "\">" + recordedData.getDisplayIndex() + "</A>&nbsp;</TD>");
					sb.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + elements[i].getElement().getId() + "&nbsp;</TD>");
					sb.append("<TD NOWRAP>&nbsp;" + Lib.toHtmlText(elements[i].getKey()) + "&nbsp;</TD>");
					sb.append("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + Lib.toHtmlText(elements[i].getElement().getSimpleValueAsString()) + "&nbsp;</TD>");
					sb.append("</TR>");
				}
			}
		}
		String s = sb.toString();
		// Nothing is printed for a body without matches, so the shared table gets rows only from
		// bodies that matched.
		if (sb.length() > 0) response.println(s);
		return resultCount;
	}


}
