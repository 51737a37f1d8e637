/*
 * Renders the HTML page for an iframe that shows the body of one recorded HTTP request. execute
 * first finds the record, either by asking the proxy admin service for the element at "index" or,
 * when only "displayIndex" is given, from the DisplayListCache held in the session. It then picks
 * a display by content type: decoded form parameters, multipart dispositions through
 * displayMultipartUpload, an AMF tree, or a numbered plain-text listing. Form and multipart rows
 * carry links that open the var handler weblet in the DataRecordVarHandlerIframe frame, each
 * passing the same index or displayIndex so that weblet reloads the same record. htmlToHtml and
 * toHtmlAttribute escape text for the page body and for quoted attributes.
 */
package syteto.webadmininterface;

import syteto.amf.AmfData;
import syteto.amf.AmfTree;
import syteto.femtowebserver.httpd.HttpDisposition;
import syteto.femtowebserver.httpd.HttpMultipartUpload;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.HttpCgiParamHandler;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferVarAssignerDataInstance;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Data Record Display Viewer requestContent iframe 
 */
public class DataRecordRequestContentIframeWeblet implements HttpdWebletInterface
{
	private static String ARROW_BLACK_RIGHT = "/syteto/webadmininterface/htdocs/arrowBlackRight.gif";
	private static String ARROW_BLACK_LEFT = "/syteto/webadmininterface/htdocs/arrowBlackLeft.gif";
	private static String VAR_HANDLER = "/syteto/webadmininterface/htdocs/varHandler12x12.gif";

	public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception
	{
		ProxyDataRecord proxyDataRecord = null;

		// A value of -1 is treated as not given; when index is present it wins and the record is
		// fetched over the admin connection, so displayIndex is then ignored.
		int index = httpRequest.getParameterAsInt("index");
		if (index != -1)
		{
			ProxyAdminNetCmd proxyAdminNetCmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
			proxyDataRecord = proxyAdminNetCmd.getRecordVectorElement(index);
		}
		int displayIndex = httpRequest.getParameterAsInt("displayIndex");
		{
			// Fallback lookup: the display list cache has to be loaded from the session before
			// get(displayIndex) can return an entry.
			if (index == -1 && displayIndex != -1)
			{
				DisplayListCache displayListCache = new DisplayListCache();
				displayListCache.getFromSession(httpRequest);
				proxyDataRecord = displayListCache.get(displayIndex).getProxyDataRecord();
			}
		}

		/*
		 * ok, we have a record; show the request content
		 */
		syteto.proxysniffer.HttpRequest request = proxyDataRecord.getHttpRequest();

		httpResponse.println("<HTML>");
		httpResponse.println("<HEAD>");
		httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");

		httpResponse.println("</HEAD>");
		httpResponse.println(SssiGetHtmlBody.htmlBody(
				"LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", httpRequest));

		// With no content the page is an empty body and no table is written.
		if (request.getContentLength() > 0)
		{
			httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1 WIDTH=100%>");

			// determine content type
			String gotContentType = request.getContentType();

			// With no Content-Type the outer table is opened and closed with no rows.
			if (gotContentType != null)
			{
				// tag with *CGI Parameters* display
				boolean displayedCgiParameters = false;

				// get the form parameters from the content string
				if (gotContentType.indexOf("x-www-form-urlencoded") >= 0)
				{
					String uriParamString = request.getContentString();

					HttpCgiParamHandler httpCgiParamHandler = new HttpCgiParamHandler(uriParamString);
					Vector requestCgiParamNameVector = httpCgiParamHandler.getParamNameVector();
					Vector requestCgiParamValueVector = httpCgiParamHandler.getParamValueVector();

					// create list of cgi parameters
					for (int cgiIndex = 0; cgiIndex < requestCgiParamNameVector.size(); cgiIndex++)
					{
						String paramName = (String) requestCgiParamNameVector.elementAt(cgiIndex);
						String paramValue = (String) requestCgiParamValueVector.elementAt(cgiIndex);

						// The parameter name goes into the link as recorded, while the value is
						// Base64-encoded for CGI use; the whole link is then passed through
						// toHtmlAttribute so its & separators survive inside the HREF.
						String anchor = "DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType="
								+ ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_CONTENT_ITEM_ENCDEC + "&assignParamName=" + paramName + "&recordedValueB64="
								+ Base64Encoder.encodeForCGI(paramValue);

						// Passing the same key this page was opened with lets the var handler
						// fetch the same record.
						if (index != -1)
							anchor += "&index=" + index;
						else
							anchor += "&displayIndex=" + displayIndex;

						httpResponse.print("<TR><TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;");

						httpResponse.print("<A HREF=\"" + toHtmlAttribute(anchor) + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"" + VAR_HANDLER + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Assign Var to Parameter\"></A>&nbsp;");

						// Name and value are URL-decoded for display and shown with debug
						// highlighting, so < > { } appear in blue bold.
						httpResponse.print(htmlToHtml(URLDecoder.decode(paramName), true));
						httpResponse.print("<FONT COLOR=BLUE><B>=</B></FONT>");
						httpResponse.print(htmlToHtml(URLDecoder.decode(paramValue), true));

						httpResponse.println("&nbsp;</TD></TR>");
					}

					displayedCgiParameters = true;
				}

				// get the multi-part upload form data
				if (gotContentType.equalsIgnoreCase("multipart/form-data"))
				{
					displayMultipartUpload(index, displayIndex, request, httpResponse);

					displayedCgiParameters = true;
				}

				// Amf content display
				if (gotContentType.equalsIgnoreCase("APPLICATION/X-AMF"))
				{
					// Holds the record key so links built by the AMF display point back to this
					// record.
					String anchorAdd = "";

					if (index != -1)
						anchorAdd += "&index=" + index;
					else
						anchorAdd += "&displayIndex=" + displayIndex;

					AmfData amfData = new AmfData(request.getContent());
					DataRecordRequestContentAmfDisplay dataRecordRequestContentAmfDisplay = 
						new DataRecordRequestContentAmfDisplay(httpRequest, httpResponse, true, anchorAdd);

					// The same display object is given for both constructor arguments; displayTree
					// writes its rows into a nested table inside the outer one.
					AmfTree amfTree = new AmfTree(dataRecordRequestContentAmfDisplay, dataRecordRequestContentAmfDisplay);

					httpResponse.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=1>");

					amfTree.displayTree(amfData.getBodies(), "");

					httpResponse.println("</TABLE>");

					displayedCgiParameters = true;
				}

				// in case it wasn't displayed already, just do ascii
				if (displayedCgiParameters == false && request.isAsciiContent())
				{
					/*
					 * read request content and display line by line
					 */
					BufferedReader bufferedReader = new BufferedReader(new StringReader(request.getContentString()));

					// read all lines from buffer reader
					String line = bufferedReader.readLine();
					// Lines are collected first because their count sizes the line-number column
					// before any row is written.
					Vector lineVector = new Vector();
					while (line != null)
					{
						lineVector.addElement(line);
						line = bufferedReader.readLine();
					}

					bufferedReader.close();

					// for alignment of line numbers
					int maxLineDigits = ("" + (lineVector.size() + 1)).length();

					/*
					 * display line numbers in separate table row
					 */
					httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

					// line numbers table data
					httpResponse.println("<TD NOWRAP ALIGN=RIGHT>");

					for (int lIndex = 0; lIndex < lineVector.size(); lIndex++)
					{
						String displayLineNumber = "" + (lIndex + 1);
						while (displayLineNumber.length() < maxLineDigits)
							displayLineNumber = "&nbsp;" + displayLineNumber;

						httpResponse.println("&nbsp;" + displayLineNumber + "&nbsp;<BR>");
					}
					httpResponse.println("</TD>");

					// content table data
					httpResponse.println("<TD NOWRAP>");
					for (int i = 0; i < lineVector.size(); i++)
					{
						String text = (String) lineVector.elementAt(i);

						// Blank or whitespace-only lines print just a non-breaking space so the
						// line still takes one row height and stays level with its number.
						if (text.trim().length() == 0)
						{
							// just display break
							httpResponse.println("&nbsp;<BR>");
						}
						else
						{
							// debug is false here, so characters are escaped without colour
							// highlights; spaces become &nbsp; so indentation is kept.
							httpResponse.println("&nbsp;" + htmlToHtml(text, false) + "&nbsp;<BR>");
						}
					}
					httpResponse.println("</TD>");

					httpResponse.println("</TR>");

					displayedCgiParameters = true;
				}
			}

			httpResponse.println("</TABLE>");
		}

		httpResponse.println("</BODY>");
		httpResponse.println("</HTML>");
	}

	/**
	 * display multipart content
	 */
	private void displayMultipartUpload(int index, int displayIndex, syteto.proxysniffer.HttpRequest request, HttpResponse httpResponse) throws IOException
	{
		// The boundary comes from the content subtype, split on '=' and ';': for "boundary=xyz"
		// the tokens are "boundary" and "xyz". It is used only when the first token is boundary;
		// otherwise no rows are written.
		String boundary = null;
		String contentInfo = request.getContentSubtype();
		if (contentInfo != null)
		{
			StringTokenizer st = new StringTokenizer(contentInfo, "=;");

			if (st.nextToken().trim().equalsIgnoreCase("boundary"))
			{
				if (st.hasMoreTokens())
				{
					boundary = st.nextToken().trim();
				}
			}
			if (boundary != null)
			{
				HttpMultipartUpload httpMultipartUpload = new HttpMultipartUpload(request.getContent(), boundary);
				HttpDisposition[] disposition = httpMultipartUpload.getHttpDispositions();
				// Rows are numbered from 1 for display, while links pass the 0-based position i as
				// dispositionIndex.
				if (disposition != null)
				{
					for (int i = 0; i < disposition.length; i++)
					{
						// display disposition number
						httpResponse.println("<TR><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;<B>HTTP Disposition [" + (i + 1) + "] :</B>&nbsp;</TD></TR>");

						// The Content-Type row appears only when the disposition has one.
						String ctype = disposition[i].getContentType();
						if (ctype != null)
						{
							httpResponse.print("<TR><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;");
							httpResponse.print("Content-Type: " + toHtmlAttribute(ctype));

							// The match is case-sensitive on the upper-case prefix. The image link
							// selects the record as this page was opened, by index or displayIndex.
							if (ctype.startsWith("IMAGE"))
							{
								String imageSourceUri = "/syteto/webadmininterface/GetDataRecordBinaryDispositionContentWeblet?"
										+ (index != -1 ? "index=" + index : "displayIndex=" + displayIndex) + "&dispositionIndex=" + i;
								httpResponse.print("<BR>");
								httpResponse.print("<IMG SRC=\"" + imageSourceUri + "\" BORDER=0>");
							}

							httpResponse.println("&nbsp;</TD></TR>");
						}

						String disAttributes[] = disposition[i].getAttributeNames();
						for (int j = 0; j < disAttributes.length; j++)
						{
							String disValue = disposition[i].getAttributeValue(disAttributes[j]);
							// Attributes other than name get a link that assigns a var to that
							// attribute, addressed by dispositionIndex and attributeIndex.
							if (disAttributes[j].equalsIgnoreCase("name") == false)
							{
								String anchor = "DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType="
										+ ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM + "&dispositionIndex=" + i + "&attributeIndex=" + j + "&assignParamName="
										+ disAttributes[j];

								// The recorded value is put in the link only up to 1024
								// characters; longer or null values send no recordedValueB64.
								if (disValue != null && disValue.length() <= 1024)
								{
									anchor += "&recordedValueB64=" + Base64Encoder.encodeForCGI(disValue);
								}

								if (index != -1)
									anchor += "&index=" + index;
								else
									anchor += "&displayIndex=" + displayIndex;

								httpResponse.print("<TR><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;");
								httpResponse.print("<A HREF=\"" + toHtmlAttribute(anchor) + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"" + VAR_HANDLER + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Var Handler\"></A>&nbsp;");

								httpResponse.print(htmlToHtml(URLDecoder.decode(disAttributes[j]), true));
								httpResponse.print("<FONT COLOR=BLUE><B>=</B></FONT>");
								if (disValue != null)
									httpResponse.print(htmlToHtml(URLDecoder.decode(disValue), true));
								httpResponse.println("&nbsp;</TD></TR>");

							}
							else
							{

								// For the name attribute its value is used as the parameter name,
								// and the disposition's data, if at most 1024 bytes, is sent as
								// the recorded value.
								String anchor = "DataRecordVarHandlerIframeWeblet?action=assignVarMenu&varAssignerType="
										+ ProxySnifferVarAssignerDataInstance.VAR_ASSIGNER_TO_HTTP_REQUEST_MULTIPART_FORM + "&dispositionIndex=" + i + "&attributeIndex=" + j + "&assignParamName="
										+ disValue;

								byte dispositionContent[] = disposition[i].getData();
								if (dispositionContent != null && dispositionContent.length <= 1024)
									anchor += "&recordedValueB64=" + Base64Encoder.encodeForCGI(dispositionContent);

								if (index != -1)
									anchor += "&index=" + index;
								else
									anchor += "&displayIndex=" + displayIndex;

								httpResponse.print("<TR><TD NOWRAP BGCOLOR=#EEEEEE>&nbsp;");
								httpResponse.print("<A HREF=\"" + toHtmlAttribute(anchor) + "\" TARGET=\"DataRecordVarHandlerIframe\"><IMG SRC=\"" + VAR_HANDLER + "\" WIDTH=12 HEIGHT=12 BORDER=0 TITLE=\"Var Handler\"></A>&nbsp;");

								httpResponse.print(htmlToHtml(URLDecoder.decode(disValue), true));
								httpResponse.print("<FONT COLOR=BLUE><B>=</B></FONT>");
								if (dispositionContent != null)
								{
									// Data that passes Lib.isAsciiContent is shown as text,
									// anything else only as a placeholder; in both cases a
									// download link fetches the raw bytes with download=1.
									if (Lib.isAsciiContent(dispositionContent))
									{
										httpResponse.print(htmlToHtml(Lib.toAsciiString(new String(dispositionContent), true), false));
									}
									else
									{
										httpResponse.print("[binary content]");
									}

									String bcUri = "/syteto/webadmininterface/GetDataRecordBinaryDispositionContentWeblet?"
											+ (index != -1 ? "index=" + index : "displayIndex=" + displayIndex) + "&dispositionIndex="
											+ i + "&download=1";
									httpResponse.print("<BR>&nbsp;<A HREF=\"" + bcUri + "\">Download Content</A>");

								}
								httpResponse.println("&nbsp;</TD></TR>");

							}

						}
					}
				}
			}
		}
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

			// Each character maps to one replacement; with debug true, < > { } are also wrapped in
			// blue bold tags. Example: "a <b>" with debug false gives "a&nbsp;&#060;b&#062;", and
			// a tab becomes four &nbsp;.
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
		// Room for 16 extra characters covers a few escapes; the buffer grows if more are needed.
		StringBuffer stBuf = new StringBuffer(text.length() + 16);
		for (int I = 0; I < text.length(); I++)
		{
			char tChar = text.charAt(I);
			// Only the five characters that can close a quoted attribute or open markup are
			// replaced; spaces stay as they are. Example: a&b="x" becomes a&amp;b=&quot;x&quot;.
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
