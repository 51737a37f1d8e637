package syteto.webadmininterface;

import syteto.utils.PerformanceData;

import java.util.Vector;

/**
 * Process-wide store of the load test results (.prxres) loaded into the web admin for analysis.
 * Every result is kept under its key (the MD5 of the result file, or a derived key for
 * cluster members) in the order it was added. An entry is an AnalyseLoadtestResultCacheItem,
 * and the diagrams may hold it under this type.
 */
public abstract class AnalyseLoadtestResultCache {

	/**
	 * Shared by all threads; every access below is synchronized on the class.
	 */
	private static Vector cache = new Vector();

	public abstract PerformanceData getPerformanceData();

	public abstract String getShortUploadFilename();

	/**
	 * Adds a result. A result already stored under the same key is replaced in its place.
	 */
	public static synchronized void add(String uploadFilename, PerformanceData performanceData, String key) {
		AnalyseLoadtestResultCacheItem item = new AnalyseLoadtestResultCacheItem(uploadFilename, performanceData, key);
		// A replaced entry keeps its position, so the order returned by getCache does not change.
		for (int i = 0; i < cache.size(); i++) {
			if (((AnalyseLoadtestResultCacheItem) cache.elementAt(i)).getKey().equals(key)) {
				cache.setElementAt(item, i);
				return;
			}
		}
		cache.addElement(item);
	}

	/**
	 * @return the result stored under key, or null
	 */
	public static synchronized AnalyseLoadtestResultCacheItem getItem(String key) {
		// A null key returns null without a search.
		if (key == null) return null;
		for (int i = 0; i < cache.size(); i++) {
			AnalyseLoadtestResultCacheItem item = (AnalyseLoadtestResultCacheItem) cache.elementAt(i);
			if (item.getKey().equals(key)) return item;
		}
		return null;
	}

	public static synchronized void remove(String key) {
		// getItem takes the same class lock again, which a synchronized method may do.
		AnalyseLoadtestResultCacheItem item = getItem(key);
		if (item != null) cache.removeElement(item);
	}

	public static synchronized void clear() {
		cache.removeAllElements();
	}

	/**
	 * @return all stored results in the order they were added
	 */
	public static synchronized AnalyseLoadtestResultCacheItem[] getCache() {
		// The caller gets a new array, so changing it leaves the cache unchanged; the items
		// themselves are shared.
		AnalyseLoadtestResultCacheItem[] items = new AnalyseLoadtestResultCacheItem[cache.size()];
		cache.copyInto(items);
		return items;
	}
}
