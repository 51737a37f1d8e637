/*
 * Renders an HTML table of status types from -1 to 99, with each type's number and the text
 * returned by HttpTestURL.statusTypeToString. Types whose text starts with "***" produce no row.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

public class SssiHelpStatusTypes implements HttpdSssiInterface {

	public SssiHelpStatusTypes() {
	}

	public String execute(String msg[],HttpRequest request,HttpdProperties properties) throws Exception
	{
		StringBuffer content=new StringBuffer();

		content.append("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");
		content.append("<TR BGCOLOR=\"#CCCCCC\"><TD NOWRAP><B>Status Type</B></TD><TD NOWRAP><B>Status Type Text</B></TD></TR>");

		// Only values from -1 through 99 are probed, so a type outside that range never appears
		// even if it has a text.
		for(int statusType=-1;statusType<100;statusType++)
		{
			String statusTypeText=HttpTestURL.statusTypeToString(statusType);
			if(!statusTypeText.startsWith("***")) //skip unsupported status types
			{
				content.append("<TR>");
				content.append("<TD NOWRAP VALIGN=TOP ALIGN=RIGHT>"+statusType+"</TD>");
				// The type text passes through Lib.toHtmlText before it is placed in the cell.
				content.append("<TD NOWRAP VALIGN=TOP>"+Lib.toHtmlText(statusTypeText)+"</TD>");
				content.append("</TR>");
			}
		}

		content.append("</TABLE>");

		return content.toString();
	}
}
