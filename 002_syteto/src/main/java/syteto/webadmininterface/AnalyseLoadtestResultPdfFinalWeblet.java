/*
 * Builds a landscape PDF load-test report in memory and returns it as the response of this weblet.
 * The request's key_ parameters select cached performance data sets. The same parameters are
 * forwarded as a query string to sibling chart weblets, which are fetched over the local HTTP
 * port, so every chart covers the same data. execute writes the sections in a fixed order: a cover
 * page with aggregated figures, a chart overview, response times per page and per URL, errors,
 * throughput, loops and the test scenario tables. The cache lookup helper runs first because every
 * section reads the array it returns.
 */
package syteto.webadmininterface;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.utils.ZoneTime;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * Has no instance fields; each call of execute keeps its whole report state in locals, apart from
 * the two values it writes to WebAdminHashtable.
 */
public class AnalyseLoadtestResultPdfFinalWeblet implements HttpdWebletInterface {

	private static void setBoldChunkFont(Chunk chunk) {
		Font f;
		f = chunk.getFont();
		f.setStyle("bold");
		chunk.setFont(f);
	}	

	/**
	 * PdfWriter fills a ByteArrayOutputStream as elements are added, and the bytes go to the
	 * response only after the document is closed. A failure to fetch the logo or any chart image
	 * propagates as an exception, so no content is set.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception {
		String imageLinkQueryData;
		imageLinkQueryData = "";
		String[] keys;
		keys = request.getParameterNames();
		// Rebuilds the key_ parameters as a query string: the first gets '?' and later ones '&',
		// so key_a=1 and key_b=2 give ?key_a=1&key_b=2.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].startsWith("key_")) {
				if (imageLinkQueryData.length() == 0) {
					imageLinkQueryData = imageLinkQueryData + "?";
				} else {
					imageLinkQueryData = imageLinkQueryData + "&";
				}
				imageLinkQueryData = imageLinkQueryData + keys[i] + "=" + request.getParameter(keys[i]);
			}
		}
		PerformanceData[] performanceDataArray;
		// The order follows the key_ parameters; keys whose value is not in the cache are dropped
		// here but still appear in the chart query string built above.
		performanceDataArray = getPerformanceDataFromCache(request);
		WebAdminJavaSetup webAdminSetup;
		webAdminSetup = WebAdmin.getWebAdminJavaSetup();
		String testersName;
		testersName = request.getParameterString("testersName");
		// Both inputs are stored before the abstract receives its prefix, so the raw text is what
		// gets kept.
		WebAdminHashtable.putString("pdfReportTestersName", testersName);
		String abstractComment;
		abstractComment = request.getParameterString("abstractComment");
		WebAdminHashtable.putString("pdfReportSummaryAbstractComment", abstractComment);
		// An empty abstract stays empty, which leaves the second-row cell of the cover table
		// blank.
		if (abstractComment.length() > 0) {
			abstractComment = "Abstract : " + abstractComment;
		}
		Document document;
		HeaderFooter footer;
		document = new Document();
		ByteArrayOutputStream byteArrayOutputStream;
		// This is only the initial capacity; the stream grows as PdfWriter writes.
		byteArrayOutputStream = new ByteArrayOutputStream(10000);
		PdfWriter pdfWriter;
		// The writer is attached before document.open, so it receives every page.
		pdfWriter = PdfWriter.getInstance(document, byteArrayOutputStream);
		document.addTitle(webAdminSetup.reportSummaryTitle);
		document.addCreator("Proxy Sniffer V4.1-C");
		document.addAuthor(testersName);
		// Rotated A4 gives landscape pages for all sections.
		document.setPageSize(PageSize.A4.rotate());
		String footerText;
		// This footer serves the cover page only; it is replaced by a numbered footer before the
		// second page starts.
		footerText = Lib.replaceTextPattern(webAdminSetup.reportFirstPageFooter, "{$prxVersion}", "V4.1-C", 0);
		footer = new HeaderFooter(new Phrase(footerText, getFooterFont()), false);
		footer.setBorder(0);
		document.setFooter(footer);
		document.open();
		StringBuffer stringBuffer;
		stringBuffer = new StringBuffer();
		stringBuffer.append(webAdminSetup.reportSummaryTitle);
		document.add(new Paragraph(stringBuffer.toString(), getTitleFont()));	
		document.add(new Paragraph(" ", getTitle2Font()));
		stringBuffer = new StringBuffer();
		String infoText;
		String mixedTestsText;
		mixedTestsText = null;
		// Element 0 is the reference, so the array must hold at least one entry here. Its info
		// text heads the report, and any data set whose text differs adds the mixed-tests note
		// once.
		infoText = performanceDataArray[0].getInfoText();
		for (int i = 1; i < performanceDataArray.length; i++) {
			if (performanceDataArray[i].getInfoText().compareTo(infoText) != 0) {
				mixedTestsText = " (mixed tests!)";
			}
		}
		stringBuffer = new StringBuffer();
		stringBuffer.append("Load Test: " + infoText);
		if (mixedTestsText != null) {
			stringBuffer.append(mixedTestsText);
		}
		document.add(new Paragraph(stringBuffer.toString(), getTitleFontRed()));	
		// Without a tester name, a blank paragraph keeps the vertical spacing.
		if (testersName.length() > 0) {
			document.add(new Paragraph("Conducted By: " + testersName, getTitle1FontRed()));
		} else {
			document.add(new Paragraph(" ", getTitle1Font()));
		}	
		stringBuffer = new StringBuffer();
		String userCount;
		userCount = "";
		// Joins the user counts in array order, so 10, 50 and 100 give '10 - 50 - 100'.
		for (int i = 0; i < performanceDataArray.length; i++) {
			if (userCount.length() != 0) {
				userCount = userCount + " - ";
			}
			userCount = userCount + performanceDataArray[i].getParallelUsers();
		}
		stringBuffer.append(" \n"); // empty line
		stringBuffer.append("Concurrent Users: " + userCount + "\n");
		long timeStampStart;
		long timeStampEnd;
		// Start begins at the current time and end at -1. The loop therefore keeps the earliest
		// start and the latest end over all data sets.
		timeStampStart = System.currentTimeMillis();
		timeStampEnd = -1;
		for (int i = 0; i < performanceDataArray.length; i++) {
			if (performanceDataArray[i].getStartDate() < timeStampStart) {
				timeStampStart = performanceDataArray[i].getStartDate();
			}
			if (performanceDataArray[i].getEndDate() > timeStampEnd) {
				timeStampEnd = performanceDataArray[i].getEndDate();
			}
		}
		stringBuffer.append("Test Sequence Start: " + ZoneTime.dateToShortString(new Date(timeStampStart), false) + " (" + ZoneTime.getDefaultTimeZone() + ")\n");
		stringBuffer.append("Test Sequence End:  " + ZoneTime.dateToShortString(new Date(timeStampEnd), false) + " (" + ZoneTime.getDefaultTimeZone() + ")\n");
		stringBuffer.append("\n"); // empty line
		float maxRate;
		// Starting at -1 lets the first data set's rate replace it; the report shows the highest
		// rate of any data set.
		maxRate = -1;
		for (int i = 0; i < performanceDataArray.length; i++) {
			if (performanceDataArray[i].getWebTransactionRate() > maxRate) {
				maxRate = performanceDataArray[i].getWebTransactionRate();
			}
		}
		stringBuffer.append("Max. Web Transaction Rate: " + Lib.formatFloat(maxRate, 2) + " URL calls per second\n");
		float maxErrorRate;
		// Starting at 0 means only positive failure rates can raise the printed maximum.
		maxErrorRate = 0;
		for (int i = 0; i < performanceDataArray.length; i++) {
			if (performanceDataArray[i].getSessionErrorRate() > maxErrorRate) {
				maxErrorRate = performanceDataArray[i].getSessionErrorRate();
			}
		}
		stringBuffer.append("Max. Session Failure Rate: " + Lib.formatFloat(maxErrorRate, 2) + "%\n");
		float max;
		float min;
		float rate;
		// min starts at 100 and max at 0, the bounds of a percentage. Equal extremes print one
		// value; otherwise a range is printed, so rates 95.5 and 98.25 give '95.50 - 98.25%'.
		max = 0;
		min = 100;
		for (int i = 0; i < performanceDataArray.length; i++) {
			rate = performanceDataArray[i].getRecycledNetworkConnectionRate();
			if (rate > max) {
				max = rate;
			}
			if (rate < min) {
				min = rate;
			}
		}
		if (min == max) {
			stringBuffer.append("HTTP Keep-Alive Efficiency: " + Lib.formatFloat(max, 2) + "%\n");
		} else {
			stringBuffer.append("HTTP Keep-Alive Efficiency: " + Lib.formatFloat(min, 2) + " - " + Lib.formatFloat(max, 2) + "%\n");
		}
		java.net.URL imageURL;
		Image image;
		// The logo is read from the configured URL; a fetch failure aborts the whole report.
		imageURL = new URL(webAdminSetup.reportLogo);
		image = Image.getInstance(imageURL);
		image.scalePercent(50f);
		image.setAlignment(5);
		Table table1;
		Cell cell;
		// Three columns by two rows. The summary text takes row 1 of column 1, and the spacer and
		// logo cells span both rows in columns 2 and 3, so the fourth cell, the abstract, lands in
		// row 2 of column 1. The widths 1.4:0.25:1.0 share 94 percent of the page width.
		table1 = new Table(3, 2);
		table1.setAlignment(Table.ALIGN_LEFT);
		float[] wids = {1.4f, 0.25f, 1.0f};
		table1.setWidths(wids);
		table1.setWidth(94);
		table1.setBorderWidth(2);
		// The border color is set on the table and repeated on every cell below.
		table1.setBorderColor(new Color(255, 255, 255));
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph(stringBuffer.toString(), getTitle2Font()));
		table1.addCell(cell);
		cell = new Cell();
		cell.setRowspan(2);
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph(" ", getTitle2Font()));
		table1.addCell(cell);
		cell = new Cell();
		cell.setRowspan(2);
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(image);
		table1.addCell(cell);
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph(abstractComment, getTitle2FontRed()));
		table1.addCell(cell);
		document.add(table1);
		// Passing true numbers the pages, so this footer prints the title, 'Page ' and the page
		// number, with the run of spaces pushing the number to the right. Setting it before
		// newPage makes it apply from the second page on.
		footer = new HeaderFooter(new Phrase(webAdminSetup.reportSummaryTitle + "                                                                                                                                                Page ", getFooterFont()), true);
		footer.setBorder(0);
		footer.setAlignment(Element.ALIGN_RIGHT);
		document.setFooter(footer);		
		document.newPage();		
		Table table0;
		Table table2;
		// Same 3x2 layout as the cover table. Charts 1 and 2 fill row 1 around the spacer that
		// spans both rows, and charts 3 and 4 fill row 2 in columns 1 and 3.
		table0 = new Table(3, 2);
		table0.setAlignment(Table.ALIGN_LEFT);
		float [] widths = {1.0f, 0.08f, 1.0f};
		table0.setWidths(widths);
		table0.setWidth(90);
		table0.setBorderWidth(2);
		table0.setBorderColor(new Color(255, 255, 255));
		// Charts come from sibling weblets on this server, reached through the loopback address
		// and WebAdmin.httpdPort. Each is fetched with the same key_ query, so it shows the
		// selected data sets.
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultSessionImageWeblet" + imageLinkQueryData);
		image = Image.getInstance(imageURL);
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph("1. Response Time Behaviour", getFont3Bold()));
		cell.add(image);
		table0.addCell(cell);
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.setRowspan(2);
		cell.add(new Paragraph(" ", getFont3Bold()));
		table0.addCell(cell);
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultWebtransImageWeblet" + imageLinkQueryData);
		image = Image.getInstance(imageURL);
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph("2. Server Throughput", getFont3Bold()));
		cell.add(image);
		table0.addCell(cell);
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultErrorImageWeblet" + imageLinkQueryData);
		image = Image.getInstance(imageURL);
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph("3. Stability - Session Failure Rate", getFont3Bold()));
		cell.add(image);
		table0.addCell(cell);
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultNetworkConnectImageWeblet" + imageLinkQueryData);
		image = Image.getInstance(imageURL);
		cell = new Cell();
		cell.setBorderColor(new Color(255, 255, 255));
		cell.add(new Paragraph("4. Network Connection Establishment Time", getFont3Bold()));
		cell.add(image);
		table0.addCell(cell);
		document.add(table0);	
		document.newPage();
		document.add(new Paragraph("5. Response Time per Page", getFont3Bold()));
		int PagesPerTable;
		int[] pageBreakIndexArray;
		int numOfTableRows;
		// Up to eight page charts go in one table row. The row count is the ceiling of the break
		// count over eight: 19 page breaks give 2 full rows plus one row of 3, so 3 rows.
		PagesPerTable = 8;
		// Page structure and page labels are taken from the first data set; only the maximum below
		// scans every set.
		pageBreakIndexArray = performanceDataArray[0].getPageBreakIndexes();
		long maxP;
		long time;
		int[] pageBreakIndexes;
		maxP = 0;
		// Takes the highest page time over every page break of every data set. It is passed
		// unchanged to each page chart as predefinedMaxPageTime, so all charts in this section
		// receive the same maximum.
		for (int i = 0; i < performanceDataArray.length; i++) {
			pageBreakIndexes = performanceDataArray[i].getPageBreakIndexes();
			for (int j = 0; j < pageBreakIndexes.length; j++) {
				time = performanceDataArray[i].getPageTime(pageBreakIndexes[j]);
				if (time > maxP) {
					maxP = time;
				}
			}
		}		
		numOfTableRows = pageBreakIndexArray.length / PagesPerTable;
		if (pageBreakIndexArray.length % PagesPerTable > 0) {
			numOfTableRows++;
		}		
		// setCellsFitPage keeps each chart and label cell on one page.
		table2 = new Table(2, numOfTableRows);
		table2.setAlignment(Table.ALIGN_LEFT);
		table2.setWidth(87);
		table2.setCellsFitPage(true);
		table2.setBorderWidth(2);
		table2.setBorderColor(new Color(255, 255, 255));
		String query;
		String labels;
		query = "";
		labels = "   ";
		// i counts page breaks from 1: paIndex carries that position and perfIndex the record
		// index. A group closes at each multiple of eight and at the last break, so 19 breaks
		// close groups after 8, 16 and 19. Labels start with three spaces as an indent, and the
		// trim test adds a newline only before the second and later entries of a group.
		for (int i = 1; i <= pageBreakIndexArray.length; i++) {
			query = query + "&paIndex=" + i + "&perfIndex=" + pageBreakIndexArray[i - 1];
			if (labels.trim().length() > 0) {
				labels = labels + "\n   ";
			}
			labels = labels + performanceDataArray[0].getPageInfoTextOfUrl(pageBreakIndexArray[i - 1]);
			if ((i % PagesPerTable == 0) || i == pageBreakIndexArray.length) {
				imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultPageImageWeblet" + imageLinkQueryData + query + "&predefinedMaxPageTime=" + maxP);
				image = Image.getInstance(imageURL);
				cell = new Cell();
				cell.setBorderColor(new Color(255, 255, 255));
				cell.add(image);
				table2.addCell(cell);
				cell = new Cell();
				cell.setBorderColor(new Color(255, 255, 255));
				cell.add(new Paragraph(labels, getFont4()));
				table2.addCell(cell);
				query = "";
				labels = "   ";
			}
		}
		document.add(table2);
		document.newPage();
		document.add(new Paragraph("6. Response Time per URL", getFont3Bold()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		long maxUrlTime;
		maxUrlTime = 0;
		PerformanceDataRecord[] performanceDataRecordArray;
		// Takes the largest average URL time across every record of every data set and sends it to
		// each URL chart as predefinedMaxUrlTime.
		for (int i = 0; i < performanceDataArray.length; i++) {
			performanceDataRecordArray = performanceDataArray[i].getPerformanceDataRecord();
			for (int j = 0; j < performanceDataRecordArray.length; j++) {
				if (performanceDataRecordArray[j].getAverageTime() > maxUrlTime) {
					maxUrlTime = performanceDataRecordArray[j].getAverageTime();
				}
			}
		}
		// titleCount counts URL charts over the whole section and decides placement. Odd charts
		// open a page; even ones get a blank line before their heading and a page break after,
		// giving two charts per page. lastAction records whether the latest chart ended with that
		// break.
		int titleCount;
		titleCount = 0;
		int UrlsPerChart;
		int urlCountPerPage;
		boolean lastAction;
		lastAction = false;
		for (int i = 1; i <= pageBreakIndexArray.length; i++) {
			urlCountPerPage = 0;
			// A page's URLs are the records between its break and the next break: breaks 0, 5 and
			// 12 give 4 URLs (1 to 4) for page 1 and 6 URLs (6 to 11) for page 2. For the last
			// page, records after the break are counted while they are performance data, stopping
			// at the array end or at the first other record type.
			if (i < pageBreakIndexArray.length) {
				urlCountPerPage = pageBreakIndexArray[i] - pageBreakIndexArray[i - 1] - 1;
			} else {
				performanceDataRecordArray = performanceDataArray[0].getPerformanceDataRecord();
				for (int j = pageBreakIndexArray[i - 1] + 1; j < performanceDataRecordArray.length && performanceDataRecordArray[j].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA; j++) {
					urlCountPerPage++;
				}
			}
			// Eight URLs go in one chart, so 19 URLs on a page give charts of 8, 8 and 3.
			UrlsPerChart = 8;
			numOfTableRows = urlCountPerPage / UrlsPerChart;
			if (urlCountPerPage % UrlsPerChart > 0) {
				numOfTableRows++;
			}
			int titlePart;
			int totalUrlCount;
			titlePart = 0;
			totalUrlCount = 0;
			query = "";
			labels = "";
			// j runs over the record indexes of this page. A chart is emitted after every eighth
			// URL or at the page's last URL, and its heading repeats the page label, adding '
			// (continued)' from the second chart of the same page. A page with zero URLs emits no
			// chart.
			for (int j = pageBreakIndexArray[i - 1] + 1; j <= pageBreakIndexArray[i - 1] + urlCountPerPage; j++) {
				totalUrlCount++;
				query = query + "&perfIndex=" + j;
				if (labels.length() > 0) {
					labels = labels + "\n";
				}
				// Each label line goes through Lib.truncateString with a limit of 190 and ' ...'
				// as the suffix.
				labels = labels + Lib.truncateString("Url " + j + ": " + performanceDataArray[0].getPerformanceDataRecord(j).getInfoText(), 190, " ...");
				if ((totalUrlCount == UrlsPerChart) || (j == (pageBreakIndexArray[i - 1] + urlCountPerPage))) {
					titleCount++;
					String shortTitle;
					shortTitle = performanceDataArray[0].getPageInfoTextOfUrl(pageBreakIndexArray[i - 1]);
					titlePart++;
					String s;
					s = "6." + i + "  " + shortTitle;
					if (titlePart > 1) {
						s = s + " (continued)";
					}
					if (titleCount % 2 == 0) {
						s = " \n" + s; // empty line for the second chart image on a page
					}
					document.add(new Paragraph(s, getFont4Bold()));
					imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultUrlImageWeblet" + imageLinkQueryData + query + "&predefinedMaxUrlTime=" + maxUrlTime);
					image = Image.getInstance(imageURL);
					image.scalePercent(48f);
					document.add(image);			
					document.add(new Paragraph(labels, getSmallUrlFont()));
					if (titleCount % 2 == 0) {
						document.newPage(); // 2 charts per page
						lastAction = true;
					} else {
						lastAction = false;
					}
					totalUrlCount = 0;
					query = "";
					labels = "";
				}
			}
		}
		// After an odd-numbered chart its page is still open, so a break is added here; after an
		// even one the page already ended, and a second break is skipped. With no URL charts at
		// all, lastAction stays false and a break is added.
		if (lastAction == false) {
			document.newPage();
		}
		document.add(new Paragraph("7. Error Statistic", getFont3Bold()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph("7.1  Error Type Summary", getFont4Bold()));
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultSummaryErrorTypesImageWeblet" + imageLinkQueryData + "&RB=380&BB=20");
		image = Image.getInstance(imageURL);
		image.scalePercent(60f);
		document.add(image);			
		document.add(new Paragraph(" ", getFont4Bold()));
		document.add(new Paragraph(" ", getFont4Bold()));
		document.add(new Paragraph("7.2  Error Snapshot Summary", getFont4Bold()));
		PerformanceDataRecordFailureInfo[] pdrfi;
		Paragraph paragraph;
		HttpTestURL httpTestURL;
		int errCount;
		String errText;
		// Writes one block per data set, in array order: a spacer, a user-count heading, then one
		// line per failure of each performance record, or '[no errors]' when none could be listed.
		for (int i = 0; i < performanceDataArray.length; i++) {
			if (i > 0) {
				document.add(new Paragraph(" \n", getFont4()));
			} else {
				document.add(new Paragraph(" \n", getSmallUrlFont()));
			}
			document.add(new Paragraph("--- " + performanceDataArray[i].getParallelUsers() + " concurrent user ---",  getFont4()));
			performanceDataRecordArray = performanceDataArray[i].getPerformanceDataRecord();
			errCount = 0;
			for (int j = 0; j < performanceDataRecordArray.length; j++) {
				if (performanceDataRecordArray[j].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA) {
					pdrfi = performanceDataRecordArray[j].getFailureInfo();
					for (int k = 0; k < pdrfi.length; k++) {
						// A failed lookup becomes its own paragraph holding the exception text and
						// is not counted. A data set whose lookups all fail therefore still ends
						// with '[no errors]'.
						try {
							httpTestURL = performanceDataRecordArray[j].getFailedUrl(pdrfi[k]);
							// The page label comes from the current data set i, while j is the
							// record index within it.
							errText = "URL [" + j + "], " + performanceDataArray[i].getPageInfoTextOfUrl(j) + " - ";	
							paragraph = new Paragraph(errText, getFont4());
							paragraph.add(new Chunk(httpTestURL.getErrorTypeString(), getFont4Red()));
							document.add(paragraph);
							errCount++;
						} catch (IOException e) {
							document.add(new Paragraph("" + e, getFont4()));
						}
					}
				}
			}
			if (errCount == 0) {
				document.add(new Paragraph("[no errors]", getFont4()));			
			}
		}
		document.newPage();
		document.add(new Paragraph("8. Total Network Throughput", getFont3Bold()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultNetworkImageWeblet" + imageLinkQueryData);
		image = Image.getInstance(imageURL);
		image.scalePercent(70f);
		document.add(image);
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph("9. Completed Loops", getFont3Bold()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		imageURL = new URL("http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/AnalyseLoadtestResultNumberOfLoopsCurveWeblet" + imageLinkQueryData);
		image = Image.getInstance(imageURL);
		image.scalePercent(70f);
		document.add(image);
		document.newPage();
		document.add(new Paragraph("10. Test Scenario", getFont3Bold()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph("10.1  Executed Tests", getFont4Bold()));
		Table table;
		// One header row plus one row per data set. The six column widths are relative weights
		// summing to 5.8, spread over the full width.
		table = new Table(6, performanceDataArray.length + 1);
		table.setAlignment(Table.ALIGN_LEFT);
		float[] w = {2.0f, 0.4f, 1.0f, 0.7f, 1.0f, 0.7f};
		table.setWidths(w);
		table.setWidth(100);
		table.setSpacing(4);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Load Test Program", getFont4Bold()));
		table.addCell(cell);		
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Users", getFont4Bold()));
		table.addCell(cell);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Start Date", getFont4Bold()));
		table.addCell(cell);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Test Duration", getFont4Bold()));
		table.addCell(cell);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Startup Delay per User", getFont4Bold()));
		table.addCell(cell);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Loops per User", getFont4Bold()));
		table.addCell(cell);
		for (int i = 0; i < performanceDataArray.length; i++) {
			cell = new Cell();
			cell.setBackgroundColor(new Color(240, 192, 94));
			cell.add(new Paragraph(performanceDataArray[i].getInfoText(), getFont4()));
			table.addCell(cell);		
			cell = new Cell();
			cell.add(new Paragraph("" + performanceDataArray[i].getParallelUsers(), getFont4()));
			table.addCell(cell);
			cell = new Cell();
			cell.add(new Paragraph(ZoneTime.dateToShortString(new Date(performanceDataArray[i].getStartDate()), false), getFont4()));
			table.addCell(cell);
			int testDurationSeconds;
			cell = new Cell();
			// Milliseconds are rounded to whole seconds, so 61499 ms gives 61 and 61500 gives 62;
			// a negative duration is shown as 0.
			testDurationSeconds = Math.round(performanceDataArray[i].getTestDurationMillis() / 1000.0f);
			if (testDurationSeconds < 0) {
				testDurationSeconds = 0;
			}
			cell.add(new Paragraph(Lib.formatElapsedSeconds(testDurationSeconds), getFont4()));
			table.addCell(cell);
			cell = new Cell();
			cell.add(new Paragraph(Lib.formatLong(performanceDataArray[i].getStartupDelay()) + " ms", getFont4()));
			table.addCell(cell);
			cell = new Cell();
			int loops;
			// A count of zero or less is shown as 'unlimited'.
			loops = performanceDataArray[i].getLoopsPerUser();
			String loop;
			loop = "unlimited";
			if (loops > 0) {
				loop = Lib.formatInt(loops);
			}
			cell.add(new Paragraph(loop, getFont4()));
			table.addCell(cell);
		}
		document.add(table);
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph("10.2  Load Releasing Systems", getFont4Bold()));
		// Two columns, with a header row plus one row per data set.
		table = new Table(2, performanceDataArray.length + 1);
		table.setAlignment(Table.ALIGN_LEFT);
		table.setWidth(50);
		float w2[] = {0.12f, 0.9f};
		table.setWidths(w2);
		table.setSpacing(4);
		table.setCellsFitPage(true);
		table.setBorderWidth(0);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Users", getFont4Bold()));
		table.addCell(cell);		
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Load Releasing Systems (Load Injectors)", getFont4Bold()));
		table.addCell(cell);
		PerformanceData[] cpda;
		for (int i = 0; i < performanceDataArray.length; i++) {
			cell = new Cell();
			cell.add(new Paragraph("" + performanceDataArray[i].getParallelUsers(), getFont4()));
			table.addCell(cell);
			String temp;
			temp = "";
			// A single source shows its hostname and IP address. A cluster shows its hostname,
			// then one ' - host (ip)' line per member, with newlines only between members.
			if (!performanceDataArray[i].isClusterDataCollection()) {
				temp = performanceDataArray[i].getLoadSourceHostname() + " (" + performanceDataArray[i].getLoadSourceIpAddress() + ")";
			} else {
				temp = performanceDataArray[i].getLoadSourceHostname() + " (Cluster):\n";
				cpda = performanceDataArray[i].getClusterMemberPerformanceData();
				for (int j = 0; j < cpda.length; j++) {
					temp = temp + " - " + cpda[j].getLoadSourceHostname() + " (" + cpda[j].getLoadSourceIpAddress() + ")";
					if (j < cpda.length - 1) {
						temp = temp + "\n";
					}
				}					
			}
			cell = new Cell();
			cell.add(new Paragraph(temp, getFont4()));
			table.addCell(cell);
		}	
		document.add(table);
		document.newPage();
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph(" ", getSmallUrlFont()));
		document.add(new Paragraph("10.3  Stressed Target Systems", getFont4Bold()));
		table = new Table(2, performanceDataArray.length + 1);
		table.setAlignment(Table.ALIGN_LEFT);
		table.setWidth(50);
		float w3[] = {0.12f, 0.9f};
		table.setWidths(w3);
		table.setSpacing(4);
		table.setCellsFitPage(true);
		table.setBorderWidth(0);
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Users", getFont4Bold()));
		table.addCell(cell);		
		cell = new Cell();
		cell.setBackgroundColor(new Color(129, 181, 229));
		cell.add(new Paragraph("Target Hosts", getFont4Bold()));
		table.addCell(cell);
		String[] hosts;
		for (int i = 0; i < performanceDataArray.length; i++) {
			cell = new Cell();
			cell.add(new Paragraph("" + performanceDataArray[i].getParallelUsers(), getFont4()));
			table.addCell(cell);
			hosts = performanceDataArray[i].getTargetHosts();
			String temp;
			temp = "";
			// Target hosts are joined one per line with no trailing newline; an empty list leaves
			// the cell empty.
			for (int j = 0; j < hosts.length; j++) {
				temp = temp + hosts[j];
				if (j < hosts.length - 1) {
					temp = temp + "\n";
				}
			}
			cell = new Cell();
			cell.add(new Paragraph("" + temp, getFont4()));
			table.addCell(cell);
		}	
		document.add(table);
		// Closing the document finishes the PDF into the byte stream. The bytes are read only
		// after that, so content is set only for a completed document.
		document.close();
		pdfWriter.close();
		byteArrayOutputStream.close();
		response.setContent(byteArrayOutputStream.toByteArray());
		response.setContentType("application/pdf");
        response.setAdditionalHeaderField("Pragma", "no-cache");
	}		
	
	/**
	 * Each font helper builds a fresh Helvetica font per call. Title sizes step down through 32,
	 * 18 and 12 points, with red variants for highlighted text.
	 */
	private Font getTitleFont() {
		return FontFactory.getFont(FontFactory.HELVETICA, 32, Font.BOLD);
	}		

	private Font getTitleFontRed() {
		return FontFactory.getFont(FontFactory.HELVETICA, 32, Font.BOLD, Color.red);
	}

	private Font getTitle1Font() {
		return FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD);
	}		

	private Font getTitle1FontRed() {
		return FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD, Color.red);
	}
	
	private Font getTitle2Font() {
		return FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
	}

	private Font getTitle2FontRed() {
		return FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD, Color.red);
	}
	
	private Font getFont3Bold() {
		return FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
	}		

	/**
	 * Ten-point regular text, used for labels, table cells and error lines.
	 */
	private Font getFont4() {
		return FontFactory.getFont(FontFactory.HELVETICA, 10);
	}		
	
	private Font getFont4Red() {
		return FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, Color.red);
	}	
	
	private Font getFont4Bold() {
		return FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
	}
	
	private Font getFooterFont() {
		return FontFactory.getFont(FontFactory.HELVETICA, 8);
	}
	
	/**
	 * Six-point Courier, used for URL label lists and as a small spacer paragraph.
	 */
	private Font getSmallUrlFont() {
		return FontFactory.getFont(FontFactory.COURIER, 6);
	}

	private Font getSmallUrlFontBold() {
		return FontFactory.getFont(FontFactory.COURIER, 6, Font.BOLD);
	}
	
	/**
	 * Looks up each key_ parameter value in AnalyseLoadtestResultCache. Values with no cached item
	 * are skipped, so the array can be shorter than the key count or empty. The Vector is copied
	 * into an array in the same order.
	 */
	private PerformanceData[] getPerformanceDataFromCache(HttpRequest request) {
		Vector<PerformanceData> vector;
		String[] keys;
		AnalyseLoadtestResultCacheItem item;
		vector = new Vector<PerformanceData>();
		keys = request.getParameterNames();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].startsWith("key_")) {
				item = AnalyseLoadtestResultCache.getItem(request.getParameter(keys[i]));
				if (item != null) {
					vector.addElement(item.getPerformanceData());				
				}
			}
		}
		PerformanceData[] performanceDataArray;
		performanceDataArray = new PerformanceData[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			performanceDataArray[i] = vector.elementAt(i);
		}		
		return performanceDataArray;
	}	
	
}
