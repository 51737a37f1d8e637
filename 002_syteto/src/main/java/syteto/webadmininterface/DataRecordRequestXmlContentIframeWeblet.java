/*
 * Shows the request body of one captured record as an iframe page, with the XML and a column of
 * line numbers side by side in a table. When "index" is not -1, the record comes from the admin
 * proxy through ProxyAdminNetCmd. Otherwise it is the session DisplayListCache entry at
 * "displayIndex". SmallXMLParserHTML turns the XML into HTML text. Its links call
 * callXmlVarAssigner in the parent window, and DataRecordRequestXmlContentPopupWeblet defines that
 * function.
 */
package syteto.webadmininterface;

import com.velvino.xml.SmallXMLParserHTML;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.proxysniffer.ProxyAdminNetCmd;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.utils.Lib;

/**
 * Display the XML request content of a data record.
 * The record is selected by "index" in the record vector; if "index" is -1,
 * "displayIndex" selects it from the display list of the session.
 */

public class DataRecordRequestXmlContentIframeWeblet implements HttpdWebletInterface
{
	public void execute(HttpRequest req, HttpResponse res, HttpdProperties properties) throws Exception
	{
		ProxyDataRecord item = null;
		
		int index = req.getParameterAsInt("index");
		if (index != -1) {
			ProxyAdminNetCmd cmd = new ProxyAdminNetCmd(WebAdmin.adminHost, WebAdmin.adminPort);
			item = cmd.getRecordVectorElement(index);
		}
		
		int displayIndex = req.getParameterAsInt("displayIndex");
		// A request that carries both parameters uses "index", because the display list is read
		// only when index is -1.
		if (index == -1 && displayIndex != -1) {
			DisplayListCache displayList = new DisplayListCache();
			displayList.getFromSession(req);
			item = displayList.get(displayIndex).getProxyDataRecord();
		}
		
		syteto.proxysniffer.HttpRequest httpReq = item.getHttpRequest();

		res.println("<HTML>");

		// header
		res.println("<HEAD>");
		res.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		res.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		res.println("</HEAD>");

		res.println(SssiGetHtmlBody.htmlBody
			("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\" LEFTMARGIN=\"0\" ", req)
		);

		// The second argument is the link template for the parser. It targets the parent window,
		// because this page runs inside the popup's iframe.
		SmallXMLParserHTML xmlParser = new SmallXMLParserHTML(
			httpReq.getContentString(),
			"javascript:parent.callXmlVarAssigner('{$params}')"
		);
		String content = xmlParser.getXMLAsText();
		
		res.print("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0><TR BGCOLOR=\"#EEEEEE\">");
		
		// line numbers, right-aligned to the width of the largest number
		int lineCount = xmlParser.getNewLineCount() + 1;
		// The pad width is the digit count of lineCount. For example, 9 newlines give lineCount 10
		// and width 2, so the numbers print as " 1" through " 9" and line up in the monospace
		// cell.
		int lineCountLength = (""+lineCount).length();
		res.print("<TD NOWRAP VALIGN=TOP><SPAN STYLE=\"font-family:monospace\">");
		String output;
		// The loop stops before lineCount, so it prints getNewLineCount() numbers, each followed
		// by a BR.
		for (int lineNum = 1; lineNum < lineCount; lineNum ++) {
			output = ""+lineNum;
			while (output.length() < lineCountLength)
				output = " "+output;
			res.print(Lib.toHtmlText(output, true));
			if(lineNum < lineCount) {
				res.print("<BR>");
			}
		}
		res.print("</SPAN></TD>");
		
		res.print("<TD NOWRAP VALIGN=TOP><SPAN STYLE=\"font-family:monospace\">");
		res.print(content);
		res.print("</SPAN></TD>");
		
		res.print("</TR></TABLE>");


		// end of html-body
		res.println("</BODY>");

		// end of html
		res.println("</HTML>");
	}
}
