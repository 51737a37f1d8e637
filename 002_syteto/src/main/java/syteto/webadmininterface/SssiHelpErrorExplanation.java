/*
 * Builds an HTML fragment that explains one recorded load-test failure, for a server-side include
 * page. It first finds a performance data record and one failure entry in it. When no key
 * parameter is given, it fetches them from a remote exec agent job. Otherwise it reads them from
 * the local analysis result cache under that key. The failed URL's status type picks the
 * explanation branch, and type 10 then switches again on the numeric status, splitting codes below
 * 100 from HTTP codes of 100 and up. Missing data yields a short bracketed notice instead of an
 * explanation.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdSssiInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

/**
 * Holds no fields, so every result comes only from the request parameters and the lookups made
 * inside execute.
 */
public class SssiHelpErrorExplanation implements HttpdSssiInterface {

	public SssiHelpErrorExplanation() {
	}

	/**
	 * Returns either an HTML explanation or a bracketed one-line notice, and any exception thrown
	 * by the lookups or the array indexing propagates to the caller.
	 */
	public String execute(String msg[],HttpRequest request,HttpdProperties properties) throws Exception
	{
		// The presence of key selects the data source: null means a running job on an exec agent,
		// and non-null means a locally analysed result in the cache.
		String key=request.getParameter("key");
		// Both indexes are used on both paths: the first picks the record within the result data,
		// the second picks the failure entry within that record.
		int dataRecordIndex=request.getParameterAsInt("dataRecordIndex");
		int failureInfoIndex=request.getParameterAsInt("failureInfoIndex");
		
		// Left null here so that the check after both branches can reject either path's result in
		// one place.
		PerformanceDataRecordFailureInfo failureInfo=null;
		PerformanceDataRecord dataRecord=null;
		HttpTestURL failedUrl=null;
		
		//Load test execution at Exec Agent?
		AnalyseLoadtestResultCacheItem cacheItem=null;
		if(key==null)
		{
			// The agent id and job id are read only on this path, because the cached path needs
			// neither.
			long execAgentId=request.getParameterAsLong("execAgentId");
			int jobId=request.getParameterAsInt("jobId");
			// Resolves the agent's connection data from the list held by WebAdmin, and the
			// ExecAgentNetCmd below uses it to talk to that agent.
			ExecAgentConnectDataItem connectData=WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
			// The same index is passed as both bounds, so the range covers a single record, which
			// is then read from element 0.
			PerformanceDataRecord dataRecordArray[]=new ExecAgentNetCmd(connectData).getSelectedDataRecords(jobId,dataRecordIndex,dataRecordIndex);
			// A null array is reported to the user as a completed job, pointing them to fetch the
			// result data and use the analysis menu instead.
			if(dataRecordArray==null)
			{
				return "[no error explanation available - job completed.<BR>Acquire the load test result data and use the Analyse Load Test menu]";
			}
			
			dataRecord=dataRecordArray[0];
			// An index outside the failure array throws ArrayIndexOutOfBoundsException, which
			// leaves execute as an exception rather than as one of the bracketed notices.
			failureInfo=dataRecord.getFailureInfo()[failureInfoIndex];
			// Maps the chosen failure entry to the URL call whose status fields drive the
			// explanation below.
			failedUrl=dataRecord.getFailedUrl(failureInfo);

		}
		else
		//Analysis of load test result is done locally
		{
			// A null item means the cache holds nothing under this key, and the page then shows
			// only the short notice.
			cacheItem=AnalyseLoadtestResultCache.getItem(key);
			if(cacheItem==null)
			{
				return "[no error detail available]";
			}
			// Same indexing as the agent path, but applied to the record array of the cached
			// performance data.
			dataRecord=cacheItem.getPerformanceData().getPerformanceDataRecord()[dataRecordIndex];
			failureInfo=dataRecord.getFailureInfo()[failureInfoIndex];
			failedUrl=dataRecord.getFailedUrl(failureInfo);
		}
		
		// Both paths meet here, and the status switch below needs both objects, so either one
		// missing ends the request with a notice.
		if(failureInfo==null || failedUrl==null)
		{
			return "[no error detail available]";
		}
		
		// Starts with room for 2048 characters, and the buffer grows on its own when the longer
		// explanations exceed it.
		StringBuffer buffer= new StringBuffer(2*1024);
		// The status type picks the explanation: types 10, 12, 14, 16, 18, 19 and 20 have their
		// own text, and every other value falls to the default branch.
		int statusType=failedUrl.getStatusType();
		switch(statusType)
		{
			case 10:
				// For type 10 the explanation depends on the numeric status rather than on the
				// type alone.
				int status=failedUrl.getStatus();
				// Codes below 100 get a heading with only the status text and no number, and
				// unlike the HTTP codes they get no hint and no error text appended.
				if(status<100)
				{
					buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.httpStatusToString(status)+"</B></FONT><P>\r\n");
					// Only -98, -11, -10, -9, -8, -7 and -2 have dedicated text, and any other
					// code below 100 gets the generic default message.
					switch(status)
					{
						// The longest case: the load source ran out of client sockets, so the page
						// marks the test invalid and appends registry and ulimit tuning tables for
						// several operating systems.
						case -98:
							buffer.append("The load test is not valid. The load initiating system (load source, your computer where Proxy Sniffer is running) has no more available client sockets (free network connections) and you <B>must</B> tune the TCP/IP configuration of your system to increase this resource.\r\n<P>");
							buffer.append("<B>Windows NT/2000</B><BR>Add the following new entries with <B>regedit</B> on \\HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters<BR>and <FONT COLOR=RED>reboot afterwards the system</FONT>:");
							buffer.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 BGCOLOR=\"#EEEEEE\"><TR><TD>MaxFreeTcbs</TD><TD>5000</TD><TD>(REG_DWORD, decimal)</TD></TR><TR><TD>MaxUserPorts</TD><TD>65534</TD><TD>(REG_DWORD, decimal)</TD></TR><TR><TD>TcpTimedWaitDelay</TD><TD>60</TD><TD>(REG_DWORD, decimal)</TD></TR></TABLE><P>");
							buffer.append("<B>Windows XP</B><BR>Add the following new entries with <B>regedit</B> on \\HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters<BR>and <FONT COLOR=RED>reboot afterwards the system</FONT>:");
							buffer.append("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0 BGCOLOR=\"#EEEEEE\"><TR><TD>MaxFreeTcbs</TD><TD>10000</TD><TD>(REG_DWORD, decimal)</TD></TR><TR><TD>TcpTimedWaitDelay</TD><TD>90</TD><TD>(REG_DWORD, decimal)</TD></TR></TABLE><P>");
							buffer.append("<B>Windows XP with Service Pack 2</B><BR>Additionally to the suggestions above you <B>must install the patch</B> from <A HREF=\"http://www.tools.example/?lang=en&url=tools\" TARGET=\"patchsite\">http://www.tools.example</A>. We recommend to increase the number of half-open concurrent network connections per host to a value of 500..5000.<P>");
							buffer.append("<B>Unix Systems</B><BR>Check with \"ulimit -n\" the number of maximal available file and network connections (TCP/IP sockets) per process. Increasing this value can be done with \"ulimit -n &#060;number&#062;\". Example: \"ulimit -n 2048\". This must be made before a Proxy Sniffer <A HREF=\"helpExecAgentConfig.html\">Exec Agent</A> process is started.");
						break;
						
						case -11:
							buffer.append("The load test is not valid. The network connection to the proxy server has failed. You have to tune the (network) configuration of the proxy server.");
						break;
						
						case -10:
							buffer.append("The TCP/IP hostname of the URL call is unknown. DNS problem or wrong hostname.");
						break;

						case -9:
							buffer.append("The test program was unable to open a new network connection to the web server. Connection refused by server or no route to host. This can happen if the web server is temporarily overloaded or if it died under heavy load.");
						break;

						case -8:
							buffer.append("The network connection was aborted by peer. The web server has first accepted the URL request, but later closed/aborted the network connection - before the requested response data have sent back. This can happen if the web server is temporarily overloaded.");
						break;

						case -7:
							buffer.append("Invalid HTTP protocol data have been received from the web server.");
						break;
						
						case -2:
							// The timeout explanation links to the help page where the per-URL
							// request timeout is set, as an alternative to accepting the error.
							buffer.append("No response from web server - the request has been sent to the server but there was no response received. The maximum response wait-time of the URL call was exceeded. This can happen if the web server is temporarily overloaded. You may accept this as an error or you may start the load test again by using a higher <A HREF=\"helpProjectNavigatorExecuteLoadTest.html\">Request Timeout per URL</A>.");
						break;

						default:
							buffer.append("No explanation available for this kind of error. <P>Please contact support@vendor.example");
					}
				}
				else
				{
					// For example, status 404 yields a red heading reading "HTTP Status Code 404:
					// " followed by the text that httpStatusToString returns for 404.
					buffer.append("<FONT COLOR=RED><B>HTTP Status Code "+status+": "+HttpTestURL.httpStatusToString(status)+"</B></FONT><P>\r\n");
					// Codes without a case, such as 306, 418 or 506, get the generic default
					// message, but the hint and error text after this switch are still appended.
					switch(status)
					{
						case 100:
							buffer.append("The client SHOULD continue with its request.");
						break;

						case 101:
							buffer.append("The web server understands and is willing to comply with the client's request, via the Upgrade message header field.");
						break;

						case 102:
							buffer.append("The web server sends interim response used to inform the client that the server has accepted the complete request, but has not yet completed it.");
						break;

						// Success codes such as 200 appear here too, because the failure comes
						// from a status that differs from the recorded one, not from the status
						// being an error.
						case 200:
							buffer.append("The request has succeeded.");
						break;

						case 201:
							buffer.append("The request has been fulfilled and resulted in a new resource being created.");
						break;

						case 202:
							buffer.append("The request has been accepted for processing, but the processing has not been completed.");
						break;

						case 203:
							buffer.append("The returned metainformation in the entity-header is not the definitive set as available from the origin server, but is gathered from a local or a third-party copy.");
						break;
						
						case 204:
							buffer.append("The web server has fulfilled the request but does not need to return an entity-body, and might want to return updated metainformation.");
						break;
						
						case 205:
							buffer.append("The web server has fulfilled the request and the user agent SHOULD reset the document view which caused the request to be sent.");
						break;
						
						case 206:
							buffer.append("The web server has fulfilled the partial GET request for the resource.");
						break;
						
						case 207:
							buffer.append("the web server returns multiple status codes for for multiple independent operations .");
						break;
						
						case 300:
							buffer.append("The requested resource corresponds to any one of a set of representations, each with its own specific location, and agent-driven negotiation information is being provided so that the user (or user agent) can select a preferred representation and redirect its request to that location.");
						break;
						
						case 301:
							buffer.append("Redirection by web server: the requested resource has been assigned a new permanent URL and any future references to this resource SHOULD use the returned URL (\"location\" response header field).");
						break;

						case 302:
							buffer.append("Redirection by web server: rhe requested resource resides temporarily under a different URL (\"location\" response header field).");
						break;
						
						case 303:
							buffer.append("Redirection by web server: the response to the request can be found under a different URL and SHOULD be retrieved using a GET method on that resource.");
						break;
						
						case 304:
							buffer.append("Already in client cache: if the client has performed a conditional GET request and access is allowed, but the document has not been modified, the server may respond with this status code.");
						break;
						
						case 305:
							buffer.append("The requested resource MUST be accessed through a proxy server given by the location field.");
						break;

						case 307:
							buffer.append("Redirection by web server: the requested resource resides temporarily under a different URL (\"location\" response header field).");
						break;
						
						case 400:
							buffer.append("The request could not be understood by the web server due to malformed syntax.");
						break;

						case 401:
							buffer.append("The request requires user authentication on the web server.");
						break;

						case 403:
							buffer.append("The web server understood the request, but is refusing to fulfill it. Authorization will not help.");
						break;

						case 404:
							buffer.append("The web server has not found anything matching the Request-URL.");
						break;

						case 405:
							buffer.append("The method specified in the URL is not allowed for the resource identified by the Request-URL.");
						break;

						case 406:
							buffer.append("The resource identified by the request URL is only capable of generating response entities which have content characteristics not acceptable according to the accept headers sent in the request.");
						break;
						
						case 407:
							buffer.append("This code is similar to 401 (unauthorized), but indicates that the client must first authenticate itself with the proxy server.");
						break;

						case 408:
							buffer.append("The client did not produce a request within the time that the server was prepared to wait.");
						break;

						case 409:
							buffer.append("The request could not be completed due to a conflict with the current state of the resource.");
						break;

						case 410:
							buffer.append("The requested resource is no longer available at the server and no forwarding address is known.");
						break;

						case 411:
							buffer.append("The web server refuses to accept the request without a defined Content- Length.");
						break;

						case 412:
							buffer.append("The precondition given in one or more of the request-header fields evaluated to false when it was tested on the web server.");
						break;
						
						case 413:
							buffer.append("The web server is refusing to process a request because the request entity is larger than the server is willing or able to process.");
						break;

						case 414:
							buffer.append("The web server is refusing to service the request because the Request-URL is longer than the server is willing to interpret.");
						break;

						case 415:
							buffer.append("The web server is refusing to service the request because the entity of the request is in a format not supported by the requested resource for the requested method.");
						break;

						case 416:
							buffer.append("The web server returns a response with this status code if a request included a range request-header field, and none of the range-specifier values in this field overlap the current extent of the selected resource, and the request did not include an If-Range request-header field.");
						break;

						case 417:
							buffer.append("The expectation given in an Expect request-header field could not be met by this web server.");
						break;
						
						case 422:
							buffer.append("The web server understands the content type of the request entity, and the syntax of the request entity is correct, but was unable to process the contained instructions");
						break;
						
						case 423:
							buffer.append("The source or destination resource of a method is locked.");
						break;
						
						case 424:
							buffer.append("The method could not be performed on the resource because the requested action depended on another action and that action failed.");
						break;
						
						case 500:
							buffer.append("The web server encountered an unexpected internal error which prevented it from fulfilling the request.");
						break;
						
						case 501:
							buffer.append("The web server does not support the functionality required to fulfill the request.");
						break;
						
						case 502:
							buffer.append("The reverse proxy server received an invalid response from the upstream server (web server unavailable).");
						break;
						
						case 503:
							buffer.append("The web server is currently unable to handle the request due to a temporary overloading or maintenance of the server.");
						break;
						
						case 504:
							buffer.append("The reverse proxy server did not receive a timely response from the upstream server (web server timeout).");
						break;
						
						case 505:
							buffer.append("The web server does not support, or refuses to support, the HTTP protocol version that was used in the request message.");
						break;
						
						case 507:
							buffer.append("The method could not be performed on the resource because the server is unable to store the representation needed to successfully complete the request.");
						break;

						default:
							buffer.append("No explanation available for this kind of error. <P>Please contact direct@vendor.example");
					}

					// Appended after every HTTP code explanation, including the default, together
					// with the failure's own error text passed through Lib.toHtmlText before it is
					// embedded.
					buffer.append("<P>Hint: This error has occurred because the actual received HTTP status code of the web server response is not the same as the originally recorded HTTP status code which is checked by the load test program.<P>"+Lib.toHtmlText(failureInfo.getErrorText()));
					
				}
			// Ends type 10 so that it does not fall through into the MIME type explanation.
			break;
			
			// Each remaining type builds its heading from statusTypeToString rather than
			// httpStatusToString, since the numeric HTTP status is not what failed.
			case 12:
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				// Like the HTTP code branch, this branch appends the failure's error text after
				// the explanation, which types 14 through 20 do not do.
				buffer.append("This error has occurred because the actual received MIME type of the web server response (in example TEXT/HTML or IMAGE/GIF) is not the same as the originally recorded MIME type which is checked by the load test program. Please check carefully the received content of the error snapshot.<P>"+Lib.toHtmlText(failureInfo.getErrorText()));
			break;
			
			
			case 14:
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				// Points to the content test configuration help and notes that the test program
				// must be regenerated and recompiled before the change takes effect.
				buffer.append("This error has occurred because the actual received size of the response-content is not equal to the content size expected by the load test program. If this error occurs because advertisement banners are included on the web page, which are changing their size on each new URL call, you should remove such URLs from your test. Or you may <A HREF=\"helpContentTestConfiguration.html\">change the content test algorithm</A> of this URL call. Thereafter you have to generate and compile the load test program again before you start a new test-run.");
			break;


			case 16:
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				buffer.append("This error has occurred because the load test program expects, based on the recorded web surfing session, to receive a response content from the web sever for this URL call. This error may happen if the web server is not stable under heavy load.");
			break;
			
			
			case 18:
				// Covers a required search text that was not found, while type 19 below covers the
				// opposite case, an error text that was found.
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				buffer.append("This error has occurred because the actual received response-content has been checked by the load test program by searching a text-string inside the received content which was not found. This may happen if the content of this page has changed or if the web server responses with a HTML formatted error message instead of delivering the real content. You may accept this as an error. Or you may record the web surfing session again, or you may <A HREF=\"helpContentTestConfiguration.html\">change the content test algorithm</A> of this URL call (thereafter you have to generate and compile the load test program again before you start a new test-run).");
			break;

			case 19:
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				buffer.append("This error has occurred because the actual received response-content has been checked by the load test program by searching an error text-string inside the received content which was unexpected found. This may happen if the web server responses with a HTML formatted error message instead of delivering the real expected content.");
			break;
			

			case 20:
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				// Covers a failure to extract session variables defined through the var handler
				// from the received content.
				buffer.append("This error has occurred because the load test program was unable to extract session variables (defined by using the var handler) from the received content of the URL call. Please check carefully the received content of the error snapshot. This may also happen if the web server responses with a HTML formatted error message instead of delivering the real content.");
			break;
			

			default:
				// Any unlisted type still gets a readable heading from statusTypeToString,
				// followed by the generic no-explanation text.
				buffer.append("<FONT COLOR=RED><B>"+HttpTestURL.statusTypeToString(statusType)+"</B></FONT><P>\r\n");
				buffer.append("No explanation available for this kind of error. <P>Please contact support@vendor.example");
		}
		
		
		// Every branch writes a heading line plus at least one explanation, so the returned
		// fragment is never empty.
		return buffer.toString();
	}
}
