/*
 * Renders the recorded session list shown in the main page's iframe. It reads the view mode and
 * filter flags from the request and may first tell the proxy admin connection to collapse or
 * expand one page break. It then fetches the record vector and hands it to SssiGetRecordVector for
 * compiler or recorder output. The page head carries the JavaScript popup openers that the
 * rendered rows call, each written by popupFunction. After a collapse request, a trailing script
 * jumps to the anchor "#index" plus cIndex, so the view returns to the page break just changed.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;

import java.util.Vector;

/**
 * The recorded session list in the iframe "MainRecorderIframe" of the main page, in the recorder
 * or the compiler view, and the JavaScript functions its rows call to open the popup windows.
 * CGI parameters: viewMode, filterBinary, filterCache, filterError, filterNoRedirections,
 * filterNoHtmlText (each 1 or 0), filterHost, and collapse (1 or 0) with cIndex to collapse or
 * expand the page of the page break at record index cIndex.
 */
public class MainRecorderIframeWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		String viewMode = request.getParameterString("viewMode");
		// An empty viewMode falls back to the recorder view. Any value other than the compiler
		// mode, compared ignoring case, also gets recorder output below.
		if (viewMode.length() == 0) viewMode = SssiGetRecordVector.VIEW_MODE_RECORDER;
		// Each filter is on only when its parameter is exactly 1; any other value, including a
		// missing one, leaves it off.
		boolean filterBinary = (request.getParameterAsInt("filterBinary") == 1);
		boolean filterCache = (request.getParameterAsInt("filterCache") == 1);
		boolean filterError = (request.getParameterAsInt("filterError") == 1);
		boolean filterNoRedirections = (request.getParameterAsInt("filterNoRedirections") == 1);
		boolean filterNoHtmlText = (request.getParameterAsInt("filterNoHtmlText") == 1);
		String filterHost = request.getParameterString("filterHost");

		ProxyAdminNetCmd net = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
		// The collapse state is changed only when neither collapse nor cIndex is -1. It is changed
		// before getRecordVector, so the list fetched next already reflects it. A collapse of 1
		// collapses the page; any other value, such as 0, expands it.
		int collapse = request.getParameterAsInt("collapse");
		int cIndex = request.getParameterAsInt("cIndex");
		if (collapse != -1 && cIndex != -1) {
			net.setCollapsedPageBreak(cIndex, collapse == 1);
		}
		Vector recordVector = net.getRecordVector();

		// These headers stop browsers and proxies from serving a cached copy, so each reload of
		// the iframe shows the current record list.
		response.setAdditionalHeaderField("Expires", "0");
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField("Pragma", "no-cache");
		response.setContentType("TEXT/HTML");
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		// Each URL argument ends inside a JavaScript string. This call writes
		// window.open("/syteto/webadmininterface/PopupManageItemWeblet?index=" + index,
		// "ManageItem", "width=700,height=600,resizable=yes,scrollbars=yes"), so the browser
		// appends index at run time.
		popupFunction(response, "PopupWindowManageItem(index)", "/syteto/webadmininterface/PopupManageItemWeblet?index=\" + index", "ManageItem", 700, 600);
		// A params argument is appended directly after the path, so the caller's string has to
		// bring its own leading question mark and query.
		popupFunction(response, "PopupWindowManageItemDetail(params)", "/syteto/webadmininterface/PopupManageItemWeblet\" + params", "ManageItem", 700, 600);
		popupFunction(response, "PopupWindowManageUrlItem(id)", "/syteto/webadmininterface/PopupManageUrlItemWeblet?dataRecordId=\" + id", "ManageUrlItem", 700, 500);
		popupFunction(response, "PopupWindowDeletePage(id)", "/syteto/webadmininterface/PopupDeletePageWeblet?startDataRecordId=\" + id", "DeletePage", 640, 400);
		popupFunction(response, "PopupWindowDeleteUrl(id)", "/syteto/webadmininterface/PopupDeleteUrlWeblet?startDataRecordId=\" + id", "DeleteUrl", 760, 560);
		popupFunction(response, "PopupWindowItemDetails(params)", "/syteto/webadmininterface/htdocs/dataRecordDetails.html\" + params", "ItemDetails", 1010, 700);
		popupFunction(response, "PopupWindowPageBreakScreenshot(params)", "/syteto/webadmininterface/PopupPageBreakScreenshotWeblet\" + params", "PageBreakScreenshot", 800, 640);
		popupFunction(response, "PopupDataRecordTimes(params)", "/syteto/webadmininterface/PopupDataRecordTimesWeblet\" + params", "DataRecordTimes", 640, 400);
		popupFunction(response, "PopupModifyContentTest(params)", "/syteto/webadmininterface/PopupModifyContentTestWeblet\" + params", "ModifyContentTest", 800, 600);
		response.println("// -->");
		response.println("</script>");
		response.println("</HEAD>");
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\"", request));

		if (viewMode.equalsIgnoreCase(SssiGetRecordVector.VIEW_MODE_COMPILER)) {
			response.println(SssiGetRecordVector.doCompilerOutput(request, viewMode, recordVector, filterBinary, filterCache, filterError, filterNoRedirections, filterNoHtmlText, filterHost));
		} else {
			response.println(SssiGetRecordVector.doRecorderOutput(request, viewMode, recordVector, filterBinary, filterCache, filterError, filterNoRedirections, filterNoHtmlText, filterHost));
		}

		// after collapsing or expanding a page, show the page break again
		if (collapse != -1 && cIndex != -1) {
			response.println("<script type=\"text/javascript\">");
			response.println("<!--");
			response.println("window.location.href = \"#index" + cIndex + "\";");
			response.println("// -->");
			response.println("</script>");
		}
		response.println("</BODY>");
		response.println("</HTML>");
	}

	/**
	 * Writes a JavaScript function that opens a popup window.
	 * @param signature name and parameters of the function
	 * @param urlExpression the URL as JavaScript expression, without its opening quote
	 */
	private static void popupFunction(HttpResponse response, String signature, String urlExpression, String windowName, int width, int height) {
		// urlExpression is placed right after an opening double quote and must close that quote
		// itself, as the calls in execute do with \" before the + operator.
		response.println("function " + signature + " {");
		response.println("  F = window.open(\"" + urlExpression + ", \"" + windowName + "\", \"width=" + width + ",height=" + height + ",resizable=yes,scrollbars=yes\");");
		// window.open reuses an existing window with the same name, so focusing it brings an
		// already open popup to the front.
		response.println("  F.focus();");
		response.println("}");
	}
}
