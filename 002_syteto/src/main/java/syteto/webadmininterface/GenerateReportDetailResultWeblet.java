/*
 * Renders an HTML form for the options of a PDF detail report on load test results and posts it to
 * AnalyseLoadtestResultPdfDetailsWeblet in the pdfDetailReport window. Results are located through
 * request parameters whose names start with "key_", each looked up in AnalyseLoadtestResultCache.
 * The same keys are echoed as hidden fields so the report weblet receives them too. The first data
 * set found supplies the default annotation and decides whether the per-page and per-URL options
 * are enabled. Saved values from WebAdminHashtable prefill the name and comment fields.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

import java.io.IOException;
import java.util.Vector;

public class GenerateReportDetailResultWeblet implements HttpdWebletInterface {
	
	/**
	 * The header is written first so that both the no-data message and the form appear inside the
	 * same page. Every exit path then calls htmlFooter.
	 */
	public void execute(HttpRequest  request, HttpResponse response, HttpdProperties  httpdProperties) throws Exception {

		htmlHeader(request, response);

		// Keys with no cache entry are skipped, so the array can be shorter than the number of
		// key_ parameters, or empty.
		PerformanceData[] 			aPerformanceData = this.getPerformanceDataFromCache(request);
		// Empty means no key_ parameter was sent or none of the keys was found in the cache. The
		// page then shows only a reload hint and the footer.
		if (aPerformanceData.length == 0) {
			response.println("&nbsp;<B>No load test result data available. Please reload the load test result and try again.</B><BR>");
			htmlFooter(response);
			return;
		}

		// The submit opens or reuses the window named pdfDetailReport instead of replacing this
		// page.
		response.println("<FORM ACTION=\"/syteto/webadmininterface/AnalyseLoadtestResultPdfDetailsWeblet\" TARGET=\"pdfDetailReport\" METHOD=\"POST\">");

		// pass the result cache keys on as hidden fields
		String[]			aParamNames = request.getParameterNames();
		// Every key_ parameter is forwarded, including keys whose cache lookup failed, because
		// this loop does not consult the cache. Name and value both pass through Lib.toHtmlText
		// before going into the attributes.
		for (int i=0; i < aParamNames.length; i++) {
		
			if (aParamNames[i].startsWith("key_")) {
				response.println("<INPUT TYPE=\"HIDDEN\" NAME=\"" + Lib.toHtmlText(aParamNames[i]) + "\" VALUE=\"" + Lib.toHtmlText(request.getParameter(aParamNames[i])) + "\">");
			}
		}
		
		response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0>");
		// test annotation	
		response.println("<TR>");
		response.println("<TD NOWRAP>&nbsp;<B>Override Test Annotation:&nbsp;</B><FONT COLOR=\"RED\"><B>&sup1;</B></FONT>&nbsp;</TD>");
		// Only the first data set's annotation is offered as the default, even when several keys
		// were supplied.
		response.println("<TD NOWRAP>&nbsp;<INPUT style=\"font-size: 12px; line-height:12pt; font-family: Arial, Helvetica\" TYPE=\"TEXT\" NAME=\"testAnnotation\" VALUE=\"" + Lib.toHtmlText(aPerformanceData[0].getExecutorsAnnotation()) + "\" SIZE=\"78\"></TD>");
		response.println("</TR>");
		
		// testers name
		String			testersName = WebAdminHashtable.getString("pdfReportTestersName", "");	
	
		response.println("<TR>");
		response.println("<TD NOWRAP>&nbsp;<B>Your Name:</B>&nbsp;</TD>");
		// Prefilled from the pdfReportTestersName entry of WebAdminHashtable, or empty when that
		// entry is absent. It is not taken from the performance data.
		response.println("<TD NOWRAP>&nbsp;<INPUT style=\"font-size: 12px; line-height:12pt; font-family: Arial, Helvetica\" TYPE=\"TEXT\" NAME=\"testersName\" VALUE=\"" + Lib.toHtmlText(testersName) + "\" SIZE=\"24\"></TD>");
		response.println("</TR>");
		
		// abstract comment
		String abstractComment = WebAdminHashtable.getString("pdfReportDetailAbstractComment", "");	
		
		response.println("<TR>");
		response.println("<TD NOWRAP VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2><BR>&nbsp;<B>Abstract/Comment:</B>&nbsp;</TD>");
		// Prefilled from pdfReportDetailAbstractComment, defaulting to empty, and passed through
		// Lib.toHtmlText before being placed inside the TEXTAREA.
		response.println("<TD NOWRAP VALIGN=TOP>&nbsp;<TEXTAREA name=\"abstractComment\" cols=\"58\" rows=\"4\">" + Lib.toHtmlText(abstractComment) + "</TEXTAREA></TD>");
		response.println("</TR>");


		// page data
		boolean hasPageDataTicks = this.hasPageDataTicks(aPerformanceData[0]);
		response.println("<TR>");
		
		response.println("<TD NOWRAP VALIGN=TOP>&nbsp;<B>Include Percentile</B>&nbsp;<BR>&nbsp;<B>Statistic per Page</B>&nbsp;</TD>");
		response.println("<TD NOWRAP VALIGN=TOP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		// Both page options are disabled unless some page record of the first data set passes the
		// tick check. The percentile box always starts unchecked.
		response.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"includePercentilePerPage\" VALUE=\"1\"" + this.disabled(!hasPageDataTicks) + "></TD>");
		response.println("<TD NOWRAP VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
		response.println("<TD NOWRAP VALIGN=TOP>&nbsp;<B>Include Response Time</B>&nbsp;<BR>&nbsp;<B>Diagram per Page</B>&nbsp;</TD>");
		// Example: when hasPageDataTicks is true, this appends "" and " CHECKED"; when false, it
		// appends " DISABLED" and "". A disabled box is therefore never pre-checked.
		response.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"includeDataTicksPerPage\" VALUE=\"1\"" + this.disabled(!hasPageDataTicks) + this.checked(hasPageDataTicks) + "></TD>");
		response.println("</TR></TABLE></TD>");
		response.println("</TR>");


		// url data
		boolean hasUrlDataTicks = this.hasUrlDataTicks(aPerformanceData[0]);
		response.println("<TR>");
		response.println("<TD NOWRAP VALIGN=TOP>&nbsp;<B>Include Percentile</B>&nbsp;<BR>&nbsp;<B>Statistic per URL</B>&nbsp;</TD>");
		response.println("<TD NOWRAP VALIGN=TOP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"includePercentilePerUrl\" VALUE=\"1\"" + this.disabled(!hasUrlDataTicks) + "></TD>");
		response.println("<TD NOWRAP VALIGN=TOP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
		response.println("<TD NOWRAP VALIGN=TOP>&nbsp;<B>Include Response Time</B>&nbsp;<BR>&nbsp;<B>Diagram per URL</B>&nbsp;</TD>");
		// Unlike the per-page diagram, the per-URL diagram is never pre-checked, even when URL
		// data is available.
		response.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"includeDataTicksPerUrl\" VALUE=\"1\"" + this.disabled(!hasUrlDataTicks) + "></TD>");
		response.println("</TR></TABLE></TD>");
		response.println("</TR>");
		
		// include error snapshots
		response.println("<TR>");
		response.println("<TD NOWRAP VALIGN=TOP>&nbsp;<B>Include</B>&nbsp;<BR>&nbsp;<B>Error Snapshots</B>&nbsp;</TD>");
		// Always enabled and unchecked; unlike the other options it does not depend on the data.
		response.println("<TD NOWRAP VALIGN=TOP><INPUT TYPE=CHECKBOX NAME=\"includeErrorSnapshots\" VALUE=\"1\"></TD>");
		response.println("</TR>");


		response.println("<TR>");
		response.println("<TD COLSPAN=2><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10></TD>");
		response.println("</TR>");
		response.println("<TR>");
		response.println("<TD COLSPAN=2><INPUT TYPE=SUBMIT VALUE=\"Generate Report\"></TD>");
		response.println("</TR>");
		response.println("</TABLE>");
		response.println("</FORM>");
		
		response.println("&nbsp;<SMALL>All input fields are optional</SMALL>&nbsp;&nbsp;&nbsp;");
		response.println("&nbsp;<FONT COLOR=RED>&sup1;<SMALL>&nbsp;Test annotations of included images can not be overridden</SMALL></FONT><BR>");
		// The link calls PopupJavaSetup, which is defined in the script that htmlHeader writes, so
		// it only works on a page that started with htmlHeader.
		response.println("&nbsp;<SMALL>Note: the Project Navigator <A HREF=\"javascript:PopupJavaSetup()\"><SMALL>Setup Menu</SMALL></A> allows do configure the report presentation (branding)</SMALL>");
		htmlFooter(response);
	}
	
	/**
	 * Writes the page head, the BODY tag and the script functions used by the title bar buttons
	 * and the setup link. It then writes the title table with Help and Close buttons and ends with
	 * a rule line.
	 */
	private void htmlHeader(HttpRequest request, HttpResponse response) throws IOException {
		
		response.println("<HTML>");
		response.println("<HEAD>");
		response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
		response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
		response.println("<TITLE>PRX: Load Test Result Detail - Generate Report</TITLE>");
		response.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
		response.println("</HEAD>");
		// SssiGetHtmlBody builds the BODY tag from the given link colour attributes and the
		// request.
		response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", request));
		
		response.println("<script type=\"text/javascript\">");
		response.println("<!--");
		// Brings this window to the front each time the page loads.
		response.println("window.focus();");
		
		response.println("function PopupWindowAboutProxySniffer() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
		response.println("}");
		
		response.println("function PopupHelp() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpGenerateDetailReport.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
		response.println("}");
		
		response.println("function PopupNotImplemented() {");
		response.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
		response.println("}");
    	
    	response.println("");
		response.println("function PopupJavaSetup() {");
		response.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorJavaSetupWeblet\", \"DirNavSetup\", \"width=840,height=785,resizable=yes,scrollbars=yes\");");
		response.println("}");
		response.println("");

		response.println("function PopupWindowClose() {");
		// Before closing, focus returns to the window that opened this one, if it still exists and
		// is open.
		response.println("if (window.opener && !window.opener.closed) window.opener.focus();");
		response.println("window.close();");
		response.println("return false;");
		response.println("}");
		response.println("// -->");
		response.println("</script>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
		response.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
		response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");
		response.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Load Test Result Detail - Generate Report</SPAN></TD>");
		response.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
		response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
		
		// buttons
		response.println("<TR>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=16 HEIGHT=1></TD>");
		response.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
		response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
		response.println("</TR>");
		response.println("<TR><TD COLSPAN=4><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
		
		// button texts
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
	 * Closes only BODY and HTML, so callers must close their own FORM and TABLE tags before
	 * calling it.
	 */
	private void htmlFooter(HttpResponse response) {
		
		response.println("</BODY>");
		response.println("</HTML>");
	}
	
	
	/**
	 * Collects the cached PerformanceData for each key_ parameter, in the order getParameterNames
	 * returns them. Missing cache entries are dropped rather than stored as null, so every element
	 * of the result is non-null.
	 */
	private PerformanceData[] getPerformanceDataFromCache(HttpRequest  request) {

		Vector			vPerformanceData = new Vector();
		
		String[]			aParamNames = request.getParameterNames();
		for (int i=0; i < aParamNames.length; i++) {
		
			if (aParamNames[i].startsWith("key_")) {
				AnalyseLoadtestResultCacheItem cacheItem = AnalyseLoadtestResultCache.getItem(request.getParameter(aParamNames[i]));
				if (cacheItem!=null) {
					vPerformanceData.addElement(cacheItem.getPerformanceData());
				}				
			}
		}
		
		// Copies the raw Vector into a typed array; an empty Vector gives a zero-length array,
		// which execute checks for.
		PerformanceData[]	performanceData = new PerformanceData[vPerformanceData.size()];
		for (int i=0; i < vPerformanceData.size(); i++) {
			performanceData[i] = (PerformanceData)vPerformanceData.elementAt(i);
		}
		
		return performanceData;
	}
	
	/**
	 * Looks only at the records at the page break indexes and stops at the first one that meets
	 * hasMinNumberOfPassedPerformanceDataTicks(5). With no page breaks it returns false, which
	 * disables both page options.
	 */
	private boolean hasPageDataTicks(PerformanceData performanceData) {
		
		int[]	aPageDataIndexes = performanceData.getPageBreakIndexes();
		for (int i=0; i < aPageDataIndexes.length; i++) {
			if (performanceData.getPerformanceDataRecord(aPageDataIndexes[i]).hasMinNumberOfPassedPerformanceDataTicks(5)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks at every record, but unlike the page check it also requires isValidPerformanceData.
	 * The first record passing both checks ends the loop.
	 */
	private boolean hasUrlDataTicks(PerformanceData performanceData) {
		
		PerformanceDataRecord[]	aRecords = performanceData.getPerformanceDataRecord();
		for (int i=0; i < aRecords.length; i++) {
			if (aRecords[i].isValidPerformanceData() && aRecords[i].hasMinNumberOfPassedPerformanceDataTicks(5)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * The leading space lets the result be appended straight after an attribute; an empty string
	 * leaves the tag unchanged.
	 */
	private String   disabled(boolean condition) {
		if (condition) return " DISABLED";
		return "";
	}
	
	/**
	 * Same pattern as disabled, adding the CHECKED attribute.
	 */
	private String   checked(boolean condition) {
		if (condition) return " CHECKED";
		return "";
	}

}
