package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.PerformanceDataRecord;

import java.util.StringTokenizer;

/**
 * Returns the response content of an error snapshot of an analysed load test result, as a file
 * download or, with direct=1, with its own content type. Takes the parameters of
 * AnalyseLoadtestDisplayErrorWeblet: key, dataRecordIndex and failureInfoIndex.
 */
public class AnalyseLoadtestDownloadContentWeblet implements HttpdWebletInterface
{
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties)
		throws Exception
	{
		String key = request.getParameter("key");
		int dataRecordIndex = request.getParameterAsInt("dataRecordIndex");
		int failureInfoIndex = request.getParameterAsInt("failureInfoIndex");
		boolean direct = request.getParameterAsInt("direct") == 1;

		// A missing or unknown key gives a plain text message instead of an exception.
		AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);
		if (item == null)
		{
			response.setContentType("text/plain");
			response.println("[no error detail available]");
			return;
		}

		// dataRecordIndex and failureInfoIndex must be valid indices into the record and failure
		// arrays of this result.
		PerformanceDataRecord pdr = item.getPerformanceData().getPerformanceDataRecord()[dataRecordIndex];
		HttpTestURL httpTestURL = pdr.getFailedUrl(pdr.getFailureInfo()[failureInfoIndex]);
		String contentType = httpTestURL.getContentType();

		if (direct == false)
		{
			String filename = httpTestURL.getRequestFile();

			// a request path ending in '/' has no file part
			if (filename == null || filename.endsWith("/"))
			{
				filename = "UnknowFileName";
			}

			// Only the last path segment is kept, e.g. "/img/logo.gif" becomes "logo.gif".
			StringTokenizer st = new StringTokenizer(filename, "/");
			while (st.hasMoreTokens())
			{
				filename = st.nextToken();
			}

			// a name without an extension gets one from the content type
			if (filename.indexOf(".") == -1 && contentType != null)
			{
				// Row 0 of the table is skipped; each row holds an extension at [0] and a content
				// type at [1], and the first row matching case-insensitively wins.
				for (int i=1; i<HttpdProperties.EXTENDED_MIME_MAPPING.length; i++)
				{
					if (contentType.equalsIgnoreCase(HttpdProperties.EXTENDED_MIME_MAPPING[i][1]))
					{
						filename += "." + HttpdProperties.EXTENDED_MIME_MAPPING[i][0];
						break;
					}
				}
			}

			// The file name goes into both the content type and Content-Disposition, so the
			// browser saves the content rather than showing it.
			response.setContentType("application/force-download; name=\"" + filename + "\"");
			response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		}
		else if (contentType != null)
		{
			// With direct=1 and no stored content type, the response keeps its default content
			// type.
			response.setContentType(contentType);
		}

		response.setAdditionalHeaderField("Expires", "0");
		response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
		response.setAdditionalHeaderField("Pragma", "no-cache");

		// The stored response content is sent decompressed.
		response.setContent(httpTestURL.getDecompressedContent());
	}
}
