/*
 * Returns the recorded response body of one failed URL from a job's performance data on an exec
 * agent. execute reads the agent, job, data record and failure indexes from the request, fetches
 * that single record through ExecAgentNetCmd and selects the failure entry. If direct is not 1,
 * the content is sent as a download, with a file name taken from the request path and an extension
 * added from the content type when needed. Otherwise it is sent inline with its recorded content
 * type. Both modes add no-cache headers and send the decompressed body.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceDataRecord;

import java.util.StringTokenizer;

public class PopupDirectoryNavigatorDisplayLiveErrorDetDownloadWeblet implements HttpdWebletInterface
{
	public PopupDirectoryNavigatorDisplayLiveErrorDetDownloadWeblet()
	{
	}
	
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties)
		throws Exception
	{
		long execAgentId;
		int jobId;
		int dataRecordIndex;
		int failureInfoIndex;
		ExecAgentConnectDataItem execAgentConnectData;
		ExecAgentNetCmd eanc;
		PerformanceDataRecord pdr;
		HttpTestURL httpTestURL_ERROR;
		boolean direct;
		String contentType;
		
		execAgentId = request.getParameterAsLong("execAgentId");
		jobId = request.getParameterAsInt("jobId");
		dataRecordIndex = request.getParameterAsInt("dataRecordIndex");
		failureInfoIndex = request.getParameterAsInt("failureInfoIndex");
		// Only the value 1 selects inline display. Any other value gives a download.
		direct = ((request.getParameterAsInt("direct") == 1) ? true : false);
		
		execAgentConnectData = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
		eanc = new ExecAgentNetCmd(execAgentConnectData);
		// The range from dataRecordIndex to dataRecordIndex asks the agent for exactly one record,
		// and element 0 is that record.
		pdr = (eanc.getSelectedDataRecords(jobId, dataRecordIndex, dataRecordIndex))[0];
		
		// failureInfoIndex selects one failure entry of the record. The failed URL stored for that
		// entry supplies the content type and body.
		httpTestURL_ERROR = pdr.getFailedUrl(pdr.getFailureInfo()[failureInfoIndex]);
		contentType = httpTestURL_ERROR.getContentType();
		
		if (direct == false)
		{
			String filename = httpTestURL_ERROR.getRequestFile();
			String ext;
	
			if (filename == null)
			{
				filename = "UnknowFileName";
			}
			
			if (filename.endsWith("/"))
			{
				filename = "UnknowFileName";
			}
			
			// Only the last "/"-separated segment is kept as the file name, for example
			// "/img/a/logo.gif" becomes "logo.gif".
			StringTokenizer st = new StringTokenizer(new String(filename), "/");

			while (st.hasMoreTokens())
			{
				filename = st.nextToken();
			}
			
			if (filename.indexOf(".") == -1)
			{
				if (contentType != null)
				{
					//1.Eintrag wird nicht verwendet, daher kleiner Trick -> 1. statt 0. Eintrag
	
					for (int i=1; i<HttpdProperties.EXTENDED_MIME_MAPPING.length; i++)
					{
						// Column 1 of the mapping holds the content type and column 0 the
						// extension. The first match wins, so "logo" with a matching type becomes
						// "logo." plus that extension.
						if (contentType.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1]))
						{
							ext = HttpdProperties.EXTENDED_MIME_MAPPING[i][0];
							filename += "." + ext;
	
							break;
						}
					}
				}
			}
			
			// The forced-download type and the attachment disposition make the browser save the
			// body under the derived file name instead of showing it.
			response.setContentType("application/force-download; name=\"" + filename + "\"");
			response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		}
		else
		{
			if (contentType != null)
			{
				response.setContentType(contentType);
			}
		}
		
		//Caching verhindern
		
		response.setAdditionalHeaderField("Expires", "0");
		// These headers apply in both modes, so each request fetches the failure content again
		// instead of using a cached copy.
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField("Pragma", "no-cache");
		
		response.setContent(httpTestURL_ERROR.getDecompressedContent());
	}
}
