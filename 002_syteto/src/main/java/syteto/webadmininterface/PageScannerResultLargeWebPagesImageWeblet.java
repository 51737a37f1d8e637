/*
 * Renders a GIF bar chart of the scanned web pages with the most content, for the web admin pages.
 * It takes the per-page statistics from the shared page scanner, sorts them largest first and
 * charts at most MAX_PAGES_PER_IMAGE of them in kilobytes. Each bar links to the page's scan
 * details, and each page number is drawn with its URL. The response either shows the image inline
 * or sends it as a file download, and an image map can be stored for the calling page.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageBarChart;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.pagescanner.HtmlPageScannerProcessor;
import syteto.pagescanner.PageScannerThread;
import syteto.utils.Lib;
import syteto.utils.ZoneTime;

import java.util.Date;

public class PageScannerResultLargeWebPagesImageWeblet extends GenericBarChartDiagram implements HttpdWebletInterface
{/* ----------------------------------------------------------------------- */
	// constants
	public static final int MAX_PAGES_PER_IMAGE=15;


	/* ----------------------------------------------------------------------- */
	public PageScannerResultLargeWebPagesImageWeblet()
	{
	}


	/* ----------------------------------------------------------------------- */
	public void execute(HttpRequest httpRequest, HttpResponse httpResponse,
		HttpdProperties httpdProperties) throws Exception
	{
		// get request parameters
		String iniImageMapName = httpRequest.getParameter("imageMapName");

		// The scanner thread is read from the static field on WebAdmin; its processor only
		// supplies the scan start time for the info line.
		PageScannerThread pageScannerThread = WebAdmin.pageScannerThread;
		HtmlPageScannerProcessor htmlPageScannerProcessor = pageScannerThread.getHtmlPageScannerProcessor();

		// create detail object for page scan results
		PageScannerResultDetails pageScannerResultDetails = new PageScannerResultDetails(pageScannerThread, null);
		// The next call sorts this array in place, so afterwards index 0 is the largest page and
		// the first nCount entries are the ones charted.
		PageScannerWebPageStatisticResult[] webPageStatistic = pageScannerResultDetails.getWebPageStatistic();

		// sort array by page content size
		PageScannerWebPageStatisticResult.sortByPageContentSize(webPageStatistic);

		// Called before getWidth() and getHeight() are read to create the image below.
		resize(httpRequest);

		// create image
		String imageTitle = "LargestWebPages";
		ServerImage scaledImage = new ServerImage(imageTitle, getWidth(), getHeight(), ServerImageColor.prxLightgrey());
		scaledImage.drawImageBorder(ServerImageColor.black());

		drawTitle(scaledImage, "Largest Web Pages");

		// info line: starting page, scan start time and optional comment
		String strInfo = Lib.truncateString(pageScannerThread.getStartingWebPage(), 64, "..") +
			"    " + ZoneTime.dateToShortString(new Date(htmlPageScannerProcessor.getScanStartTime()), false);
		
		// The comment is added only when it is non-empty, in quotes and passed to
		// Lib.truncateString with a limit of 54.
		String strComment = pageScannerThread.getComment();
		if (strComment.length()>0)
		{	
			strInfo+= "    " + "\"" + Lib.truncateString(strComment, 54, "..") + "\"";
		}
		drawInfo(scaledImage, strInfo);

		// init bar chart
		ServerImageBarChart barChart = initBarChart(scaledImage);

		// maximum width in x units to display by default
		int xMaxUnits = 20;
		barChart.setMaxXunit(xMaxUnits);
		int series = barChart.addSeries(null);

		int nCount = webPageStatistic.length;
		// Caps the bars: 40 scanned pages give 15 bars, while 3 pages give 3.
		if (nCount>MAX_PAGES_PER_IMAGE)
		{
			nCount = MAX_PAGES_PER_IMAGE;
		}
		
		// add bar chart
		for (int pos=0; pos<nCount; pos++)
		{
			float pageContentSize = webPageStatistic[pos].getPageContentSize();
			// A page of 25000 bytes becomes 25.0 on the KBytes axis.
			pageContentSize /= 1000.0f;		// get kbytes

			// Each bar gets a link to the scan details popup with anchor "p" plus the page number,
			// along with the name "PageScannerResult" and a "display page #n details" label.
			barChart.addSeriesValue(series, pageContentSize,
				"/syteto/webadmininterface/PopupPageScannerResultWeblet"+
				"?action=showScanDetails"+
				"&anchor=p" + webPageStatistic[pos].getPageNr(),
				"PageScannerResult", "display page #" + webPageStatistic[pos].getPageNr() +" details");

			// paint each page number with its page url
			int xpos = getLB() + getBW() + 22;
			// Text rows are 10 pixels apart: pos 0 lands at getTB()-2 and pos 1 at getTB()+8.
			int ypos = getTB() + 8 + (pos-1)*10;
			String pageNrStr = "#" + webPageStatistic[pos].getPageNr();
			// Left-pads to five characters, so "#7" becomes "   #7"; "#12345" is already longer
			// and stays unchanged.
			while (pageNrStr.length() < 5)
			{
				pageNrStr = " " + pageNrStr;
			}
			scaledImage.draw6x8Text(Lib.truncateString(pageNrStr + ": " + webPageStatistic[pos].getWebPage().getAbsoluteUrl(), 71, ".."), xpos, ypos);
		}

		// draw scale values
		drawYValueScale(scaledImage, "KBytes");
		drawBottomBorder(scaledImage, ServerImageColor.black());

		barChart.drawBarChart();

		// Page numbers are copied in bar order so that drawXValueScale labels each bar with its
		// own page.
		int aPageNr[] = new int[nCount];
		
		for (int pos=0; pos<nCount; pos++)
		{
			aPageNr[pos] = webPageStatistic[pos].getPageNr();
		}
		drawXValueScale(scaledImage, aPageNr, 1, "#", "Page Nr.");

		// save imagemap
		if (iniImageMapName!=null)
		{
			// Only runs when the request names an image map, which is stored under that name in
			// WebAdminHashtable.
			WebAdminHashtable.putString(iniImageMapName, scaledImage.getMap(iniImageMapName));
		}

		httpResponse.setContent(scaledImage.getImageBytes());
		httpResponse.setAdditionalHeaderField("Expires","0");
		// These no-cache headers are set for both the inline and the download response.
		httpResponse.setAdditionalHeaderField("Cache-Control","no-cache, must-revalidate");
		httpResponse.setAdditionalHeaderField("Pragma","no-cache");

		// set imagecontent for browser
		boolean isDownload = (httpRequest.getParameterAsInt("download")==1);
		// Only download=1 turns the response into an attachment named LargestWebPages.gif; any
		// other value is served inline as a GIF.
		if (!isDownload)
		{
			httpResponse.setContentType("IMAGE/GIF");
		}
		else
		{
			/* --- (+) set response header and image content for file download --- */
			httpResponse.setContent(scaledImage.getImageBytes());
			String fname = imageTitle + ".gif";
			httpResponse.setContentType("application/force-download; name=\"" + fname + "\"");
			httpResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			httpResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fname + "\"");
		}	
	}
}
