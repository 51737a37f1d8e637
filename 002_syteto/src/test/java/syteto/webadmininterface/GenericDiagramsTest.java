/*
 * Loads the shared test result into the cache under "K" once, then builds each diagram type from a
 * request that names "K" and an unknown key. Each test draws scales, curves or charts into a
 * ServerImage and checks that the image encodes as a GIF. The cache is cleared after the class.
 */
package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageBarChart;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.WebAdminTestExchange;
import syteto.utils.Percentile;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataSnapshot;

/**
 * The scale and curve methods of the diagram bases draw a cached result into a ServerImage that
 * encodes as a GIF. drawTitle is left out: it reads the licence key.
 */
public class GenericDiagramsTest
{
	/**
	 * A single request shared by every test; its key_1 names no cached result.
	 */
	private static HttpRequest request;

	@BeforeClass
	public static void cacheResult() throws Exception
	{
		AnalyseLoadtestResultCache.add("analyse.prxres", AnalyseLoadtestTestResult.writeAndRead(AnalyseLoadtestTestResult.create()), "K");
		request = WebAdminTestExchange.request("GET /syteto/webadmininterface/X?key_0=K&key_1=unknown HTTP/1.1\r\n\r\n");
	}

	@AfterClass
	public static void clearCache()
	{
		AnalyseLoadtestResultCache.clear();
	}

	private static void assertGif(ServerImage image) throws Exception
	{
		byte[] gif = image.getImageBytes();
		// Only the "GIF8" signature is checked, not the drawn content.
		assertEquals("GIF8", new String(gif, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void userScaleDiagram() throws Exception
	{
		GenericDiagram diagram = new GenericDiagram();
		PerformanceData[] pda = diagram.getPerformanceDataFromCache(request);
		// The unknown key is skipped, so one result comes back.
		assertEquals(1, pda.length);
		assertArrayEquals(new String[] { "K" }, diagram.getPerformanceKeys());
		ServerImage image = new ServerImage("t", GenericDiagram.getWidth(), GenericDiagram.getHeight(), ServerImageColor.prxLightgrey());
		int scaleUsers = diagram.getScaleUsers(pda);
		// For this result the user axis is scaled to 10.
		assertEquals(10, scaleUsers);
		diagram.drawUserScaleX(image, scaleUsers);
		// The star's x is the result's parallel users, and its y is the session time converted
		// from milliseconds to seconds.
		diagram.drawStar(image, ServerImageColor.red(), diagram.transformX(pda[0].getParallelUsers(), scaleUsers), diagram.transformY(pda[0].getSessionTime() / 1000F, 10));
		assertGif(image);
	}

	@Test
	public void timeDiagram() throws Exception
	{
		GenericTimeDiagram diagram = new GenericTimeDiagram();
		diagram.resize(request);
		PerformanceData[] pda = diagram.getPerformanceDataFromCache(request);
		assertEquals(1, pda.length);
		assertArrayEquals(new String[] { "K" }, diagram.getPerformanceDataKeysFromCache(request));
		ServerImage image = new ServerImage("t", diagram.getWidth(), diagram.getHeight(), ServerImageColor.prxLightgrey());
		// The time axis spans the test duration in seconds, rounded, plus one.
		diagram.drawXTimeScale(image, Math.round(pda[0].getTestDurationMillis() / 1000F) + 1);
		PerformanceDataSnapshot[] snapshots = pda[0].getSnapshots();
		// create adds one snapshot after each of the two pages.
		assertEquals(2, snapshots.length);
		diagram.drawYValueScale(image, "number of concurrent users (threads)", 10);
		diagram.drawRealTimeComments(image, pda[0].getRealTimeComments());
		// Joins consecutive snapshots, with x as the seconds since the start date and y as the
		// active thread count.
		for (int i = 1; i < snapshots.length; i++)
			image.drawLine(diagram.transformX((snapshots[i - 1].getSnapshotDate().getTime() - pda[0].getStartDate()) / 1000F), diagram.transformY(snapshots[i - 1].getActiveThreadCount()),
					diagram.transformX((snapshots[i].getSnapshotDate().getTime() - pda[0].getStartDate()) / 1000F), diagram.transformY(snapshots[i].getActiveThreadCount()));
		diagram.drawYinfoValue(image, 1L, "max");
		assertGif(image);
	}

	@Test
	public void barChartDiagram() throws Exception
	{
		GenericBarChartDiagram diagram = new GenericBarChartDiagram();
		diagram.resize(request);
		PerformanceData[] pda = diagram.getPerformanceDataFromCache(request);
		assertEquals(1, pda.length);
		ServerImage image = new ServerImage("t", diagram.getWidth(), diagram.getHeight(), ServerImageColor.prxLightgrey());
		ServerImageBarChart chart = diagram.initBarChart(image);
		int series = chart.addSeries("K");
		PerformanceDataRecord[] records = pda[0].getPerformanceDataRecord();
		// Only records of type TYPE_PERFORMANCE_DATA become bars: the three URL calls, not the two
		// page breaks.
		for (int i = 0; i < records.length; i++)
			if (records[i].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA)
				chart.addSeriesValue(series, records[i].getAverageTime() / 1000F, null, null, "URL " + i);
		assertEquals(3, chart.getNumberOfValues());
		diagram.drawYValueScale(image, "seconds");
		diagram.drawBottomBorder(image, ServerImageColor.black());
		chart.drawBarChart();
		diagram.drawXValueScale(image, chart.getNumberOfValues(), -1, 1, "", "URL");
		assertGif(image);
	}

	@Test
	public void pieChartDiagram() throws Exception
	{
		GenericPieChartDiagram diagram = new GenericPieChartDiagram();
		diagram.resize(request);
		PerformanceData[] pda = diagram.getPerformanceDataFromCache(request);
		assertEquals(1, pda.length);
		ServerImage image = new ServerImage("t", diagram.getWidth(), diagram.getHeight(), ServerImageColor.prxLightgrey());
		diagram.initPieChart(image, ServerImageColor.black());
		int[] pageBreaks = pda[0].getPageBreakIndexes();
		// Records 0 and 2 are the page breaks.
		assertEquals(2, pageBreaks.length);
		// page 2 has a failed URL and no page time
		assertTrue(pda[0].getPageTime(pageBreaks[0]) >= 0);
		assertEquals(-1, pda[0].getPageTime(pageBreaks[1]));
		// The value is the page time plus 1, so it stays above zero even when the page time is 0.
		diagram.addPieChartValue(pda[0].getPageTime(pageBreaks[0]) + 1, "Page 1", new Integer(pageBreaks[0]));
		// The failed page becomes a separate piece with no page index.
		diagram.addPieChartValue(1, "[Unsuccessful Measured Pages]", null);
		diagram.recolorSortWithFixedList();
		diagram.stripPieChartDownToTop(10, ServerImageColor.prxDarkgrey(), "Other", null);
		diagram.drawPieChart();
		// Both pieces remain, since two is below the top-10 limit.
		assertEquals(2, diagram.getPieChartPieces().length);
		assertGif(image);
	}

	@Test
	public void percentileDiagram() throws Exception
	{
		GenericPercentileDiagram diagram = new GenericPercentileDiagram();
		diagram.resize(request);
		// Record 1 is the passed GET /a.
		PerformanceDataRecord record = AnalyseLoadtestResultCache.getItem("K").getPerformanceData().getPerformanceDataRecord()[1];
		Percentile percentile = record.getPercentile();
		ServerImage image = new ServerImage("t", diagram.getWidth(), diagram.getHeight(), ServerImageColor.prxLightgrey());
		diagram.drawXPercentScale(image);
		diagram.drawYValueScale(image, "milliseconds", percentile.getMaxValue());
		diagram.drawYinfoValue(image, percentile.getAverage(), "av");
		// Draws a line from the 1st to the 100th percentile across the full percent scale.
		image.drawLine(diagram.transformX(0), diagram.transformY(percentile.getPercent(1)), diagram.transformX(100), diagram.transformY(percentile.getPercent(100)));
		assertGif(image);
	}
}
