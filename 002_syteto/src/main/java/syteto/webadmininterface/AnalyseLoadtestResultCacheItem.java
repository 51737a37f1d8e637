package syteto.webadmininterface;

import syteto.utils.PerformanceData;

import java.util.StringTokenizer;

/**
 * One load test result in the AnalyseLoadtestResultCache.
 */
public class AnalyseLoadtestResultCacheItem extends AnalyseLoadtestResultCache {

	private String uploadFilename = null;
	private PerformanceData performanceData = null;
	private String key = null;

	public AnalyseLoadtestResultCacheItem(String uploadFilename, PerformanceData performanceData, String key) {
		this.uploadFilename = uploadFilename;
		this.performanceData = performanceData;
		this.key = key;
	}

	public String getKey() { return key; }

	public PerformanceData getPerformanceData() { return performanceData; }

	/**
	 * @return the file name of the result without the path the browser may have sent with it
	 */
	public String getShortUploadFilename() {
		String shortFilename = "";
		// Everything up to the last ':', '\' or '/' is dropped, e.g. "C:\results\run1.prxres"
		// becomes "run1.prxres". A name made only of these characters gives "".
		StringTokenizer strTokenizer = new StringTokenizer(uploadFilename, ":\\/");
		while (strTokenizer.hasMoreTokens()) shortFilename = strTokenizer.nextToken();
		return shortFilename;
	}
}
