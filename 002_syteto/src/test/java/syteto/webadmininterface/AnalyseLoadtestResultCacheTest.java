package syteto.webadmininterface;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import syteto.utils.PerformanceData;

public class AnalyseLoadtestResultCacheTest
{
	@After
	public void clearCache()
	{
		AnalyseLoadtestResultCache.clear();
	}

	@Test
	public void addGetRemoveClear()
	{
		PerformanceData pd1 = new PerformanceData();
		PerformanceData pd2 = new PerformanceData();
		AnalyseLoadtestResultCache.add("C:\\results\\run1.prxres", pd1, "k1");
		AnalyseLoadtestResultCache.add("run2.prxres", pd2, "k2");

		AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem("k1");
		assertSame(pd1, item.getPerformanceData());
		assertEquals("k1", item.getKey());
		assertEquals("run1.prxres", item.getShortUploadFilename());
		assertNull(AnalyseLoadtestResultCache.getItem("unknown"));

		// the same result loaded again replaces the first in its place
		PerformanceData pd1b = new PerformanceData();
		AnalyseLoadtestResultCache.add("run1.prxres", pd1b, "k1");
		AnalyseLoadtestResultCacheItem[] items = AnalyseLoadtestResultCache.getCache();
		assertEquals(2, items.length);
		assertSame(pd1b, items[0].getPerformanceData());
		assertEquals("k2", items[1].getKey());

		AnalyseLoadtestResultCache.remove("k1");
		assertNull(AnalyseLoadtestResultCache.getItem("k1"));
		assertEquals(1, AnalyseLoadtestResultCache.getCache().length);

		AnalyseLoadtestResultCache.clear();
		assertEquals(0, AnalyseLoadtestResultCache.getCache().length);
		assertNull(AnalyseLoadtestResultCache.getItem("k2"));
	}
}
