/*
 * Produces an HTML table of every status code that HttpTestURL.httpStatusToString names, scanning
 * from -100 to 699 and skipping texts that start with "***". Negative codes come first under an
 * internal-codes header, and a second header is inserted before the first non-negative code. The
 * row matching the statusCode parameter is shown in bold red.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;

public class SssiHelpErrorHttpStatusCodes implements HttpdSssiInterface {

	public String execute(String msg[],HttpRequest request,HttpdProperties properties) throws Exception
	{
		String selectedStatusCode=request.getParameterString("statusCode");
		
		StringBuffer content=new StringBuffer();
		content.append("<TABLE BORDER=1 CELLPADDING=2 CELLSPACING=0>");
		content.append("<TR BGCOLOR=\"#CCCCCC\"><TD NOWRAP><B>Internal Status Codes</B></TD><TD NOWRAP><B>Status Text</B></TD></TR>");

		// Starting below zero makes the HTTP header appear even when no negative code is named at
		// all.
		int oldHttpCode=-100;
		for(int i=-100;i<700;i++)
		{
			String statusText=HttpTestURL.httpStatusToString(i);
			if(!statusText.startsWith("***"))
			{
				String styleStart="";
				String styleEnd="";
				// Compares the code and the parameter as strings, so "404" matches but "0404" does
				// not, and a null parameter matches no row.
				if((""+i).equalsIgnoreCase(selectedStatusCode))
				{
					styleStart="<B><FONT COLOR=\"RED\">";
					styleEnd="</FONT></B>";
				}

				
				// True only at the first listed code of 0 or above, because oldHttpCode afterwards
				// stays non-negative.
				if(oldHttpCode<0 && i>=0)
				{
					content.append("<TR BGCOLOR=\"#CCCCCC\"><TD NOWRAP><B>HTTP Status Codes</B></TD><TD NOWRAP><B>Status Text</B></TD></TR>");
				}
				content.append("<TR>");
				content.append("<TD NOWRAP VALIGN=TOP ALIGN=RIGHT>"+styleStart+i+styleEnd+"</TD>");
				content.append("<TD NOWRAP VALIGN=TOP>"+styleStart+Lib.toHtmlText(statusText)+styleEnd+"</TD>");
				content.append("</TR>");
				
				oldHttpCode=i;
			}
		}
		
		content.append("</TABLE>");
		return content.toString();
	}
}
