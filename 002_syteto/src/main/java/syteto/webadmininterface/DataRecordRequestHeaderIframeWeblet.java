/*
 * Renders the HTML page for an iframe that shows the request line and headers of one recorded HTTP
 * request. The record is found by index from the proxy admin service, or else by displayIndex from
 * the display list cache in the session. The request line is row 1 and carries var handler links:
 * one for the URI's CGI parameters when it has any, and one for a request-file text pattern. Each
 * header line follows as its own numbered row. A small script copies text selected in this frame
 * into the var handler frame's replace field.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.ParseUrlCgi;

import java.util.Vector;

/**
 * Data Record Display Viewer requestHeader iframe 
 */
public class DataRecordRequestHeaderIframeWeblet implements HttpdWebletInterface
{
	private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
	private static String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";
	private static String VAR_HANDLER = "/syteto/webadmininterface/htdocs/varHandler12x12.gif";

	public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception
	{
		ProxyDataRecord proxyDataRecord = null;

		// -1 means not given; index takes precedence, and displayIndex is used only when index is
		// absent.
		int index = httpRequest.getParameterAsInt("index");
		if (index != -1)
		{
			ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
			proxyDataRecord = proxyAdminNetCmd.getRecordVectorElement(index);
		}
		// obtain data from the display list cache
		int displayIndex = httpRequest.getParameterAsInt("displayIndex");
		{
			if (index == -1 && displayIndex != -1)
			{
				DisplayListCache displayListCache = new DisplayListCache();
				displayListCache.getFromSession(httpRequest);
				proxyDataRecord = displayListCache.get(displayIndex).getProxyDataRecord();
			}
		}

		/*
		 * ok, we have a record; show the request header
		 */
		syteto.proxysniffer.HttpRequest request = proxyDataRecord.getHttpRequest();

		httpResponse.println("<HTML>");
		httpResponse.println("<HEAD>");
		httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");

		// transfer your selected text to replace field in var handler (to assign var to replace text in request header)
		httpResponse.println("<script type=\"text/javascript\">");
		httpResponse.println("<!--");
		// The script reads the selection with whichever API the browser offers and, 2000 ms later,
		// writes it into the replaceText field of selectContentForm in the parent's
		// DataRecordVarHandlerIframe frame. It runs from the onClick of the request-file pattern
		// link below, which loads that same frame.
		httpResponse.println("function getRequestContentIframeSelectedTextForReplace()\t\t// big hack: transfer selected text from this iframe to replace text input field in var handler");
		httpResponse.println("{");
		httpResponse.println("  dval = '';");
		httpResponse.println("  if (window.getSelection) dval =window.getSelection();");
		httpResponse.println("  else if (document.getSelection) dval = document.getSelection();");
		httpResponse.println("    else if (document.selection) dval =document.selection.createRange().text;");
		httpResponse.println("  if (dval)");
		httpResponse.println("  {");
		httpResponse.println("\t  if (dval != '')");
		httpResponse.println("\t  \twindow.setTimeout(\"parent.DataRecordVarHandlerIframe.document.selectContentForm.replaceText.value = dval\", 2000);");
		httpResponse.println("  }");
		httpResponse.println("}");
		httpResponse.println("// -->");
		httpResponse.println("</script>");

		httpResponse.println("</HEAD>");
		httpResponse.println(SssiGetHtmlBody.htmlBody(
				"LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", httpRequest));

		Vector headerVector = request.getHeader();

		// Parsed only to ask whether the URI carries CGI parameters, which decides whether the URI
		// link is shown.
		ParseUrlCgi parseUrlCgi = new ParseUrlCgi(request.getUri());

		// A null header vector leaves the page with an empty body.
		if (headerVector != null)
		{
			httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");

			httpResponse.println("<TR>");
			// The request line is numbered 1, so header rows below start at 2.
			httpResponse.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=#EEEEEE>&nbsp;1&nbsp;</TD>");
			httpResponse.print("<TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;<B>");
			httpResponse.print(toHtmlAttribute(String.valueOf(request.getHttpMethod())));
			httpResponse.print(" ");

			if (parseUrlCgi.hasCgiParameter())
			{
				// make encoded Base64 assignerUri
				String assignerUriB64 = Base64Encoder.encodeForCGI(request.getUri());

				// The full URI is Base64-encoded for CGI use so the var handler gets it as one
				// parameter value, together with the record key.
				String anchor = "DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType="
						+ ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_URI_ENCDEC + "&assignerUriB64=" + assignerUriB64;

				if (index != -1)
					anchor += "&index=" + index;
				else
					anchor += "&displayIndex=" + displayIndex;

				httpResponse.println("<A HREF=\"" + anchor + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"" + VAR_HANDLER
						+ "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to CGI Parameter\"></A>");
			}

			String anchor = "DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType="
					+ ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_FILE_TEXT_PATTERN;

			if (index != -1)
				anchor += "&index=" + index;
			else
				anchor += "&displayIndex=" + displayIndex;

			// Clicking this link first runs the selection script, then opens the var handler for a
			// request-file text pattern on the same record.
			httpResponse.println("<A HREF=\"" + anchor + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"" + VAR_HANDLER
					+ "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to Request-File Pattern\" onClick=\"getRequestContentIframeSelectedTextForReplace()\"></A>");

			// The URI is escaped with Lib.toHtmlText, while method and protocol version go through
			// toHtmlAttribute.
			httpResponse.print(Lib.toHtmlText(request.getUri()));

			httpResponse.print(" ");
			httpResponse.print(toHtmlAttribute(String.valueOf(request.getHttpProtocolVersion())));
			httpResponse.println("</B>&nbsp;</TD></TR>");

			for (int I = 0; I < headerVector.size(); I++)
			{
				httpResponse.println("<TR>");

				// I+2 because row 1 is the request line.
				httpResponse.println("<TD NOWRAP ALIGN=RIGHT BGCOLOR=#EEEEEE>&nbsp;" + (I + 2) + "&nbsp;</TD>");

				// Headers are shown with debug highlighting, so < > { } appear in blue bold.
				httpResponse.println("<TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;" + htmlToHtml((String) headerVector.elementAt(I), true) + "&nbsp;</TD>");
				httpResponse.println("</TR>");
			}

			httpResponse.println("</TABLE>");
		}

		httpResponse.println("</BODY>");
		httpResponse.println("</HTML>");
	}

	/**
	 * do some basic transformation from ascii to html 
	 * @param text text to transform into html
	 * @param debug add highlight colours
	 * @return html text
	 */
	private static String htmlToHtml(String text, boolean debug)
	{
		StringBuffer stBuf = new StringBuffer(512);

		int len = text.length();

		for (int I = 0; I < len; I++)
		{
			char tChar = text.charAt(I);

			// With debug true, < > { } are wrapped in blue bold tags; spaces and tabs become one
			// and four &nbsp; so spacing is kept. Example: "X: {a}" with debug false gives
			// "X:&nbsp;{a}".
			switch (tChar)
			{
			case '<':
				if (debug == true)
					stBuf.append("<FONT COLOR=BLUE><B>");
				stBuf.append("&#060;");
				if (debug == true)
					stBuf.append("</B></FONT>");
				break;

			case '>':
				if (debug == true)
					stBuf.append("<FONT COLOR=BLUE><B>");
				stBuf.append("&#062;");
				if (debug == true)
					stBuf.append("</B></FONT>");
				break;

			case '&':
				stBuf.append("&amp;");
				break;

			case '"':
				stBuf.append("&quot;");
				break;

			case '\'':
				stBuf.append("&#039;");
				break;

			case '{':
				if (debug == true)
					stBuf.append("<FONT COLOR=BLUE><B>");
				stBuf.append('{');
				if (debug == true)
					stBuf.append("</B></FONT>");
				break;

			case '}':
				if (debug == true)
					stBuf.append("<FONT COLOR=BLUE><B>");
				stBuf.append('}');
				if (debug == true)
					stBuf.append("</B></FONT>");
				break;

			case ' ':
				stBuf.append("&nbsp;");
				break;

			case '\t':
				stBuf.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				break;

			default:
				stBuf.append(tChar);
				break;
			}
		}

		return (stBuf.toString());
	}

	/**
	 * encode text for use inside a quoted html attribute or as html text
	 * @param text text to encode
	 * @return encoded text
	 */
	private static String toHtmlAttribute(String text)
	{
		StringBuffer stBuf = new StringBuffer(text.length() + 16);
		for (int I = 0; I < text.length(); I++)
		{
			char tChar = text.charAt(I);
			// Only the five markup-significant characters are replaced; for example <"a"> becomes
			// &#060;&quot;a&quot;&#062;.
			switch (tChar)
			{
			case '&': stBuf.append("&amp;"); break;
			case '<': stBuf.append("&#060;"); break;
			case '>': stBuf.append("&#062;"); break;
			case '"': stBuf.append("&quot;"); break;
			case '\'': stBuf.append("&#039;"); break;
			default: stBuf.append(tChar); break;
			}
		}
		return (stBuf.toString());
	}
}
