/*
 * Holds, with getters only, one failure list entry: a performance data record, a failure info, the
 * index of each and whether the data comes from a cluster data collection. Callers can use it to
 * build a list row and still reach the record and failure info behind it.
 */
package syteto.webadmininterface;

import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

public class  FailureInfoListItem {

	/**
	 * The -1 and null initializers never show through the getters, because the only constructor
	 * overwrites every field.
	 */
	private int 									dataRecordIndex = -1;
	private int 									failureInfoIndex = -1;
	private PerformanceDataRecord			 		dataRecord = null;
	private PerformanceDataRecordFailureInfo		failureInfo = null;
	private boolean									isClusterDataCollection = false;
	
	public FailureInfoListItem(int dataRecordIndex, 
						int failureInfoIndex,
						PerformanceDataRecord dataRecord,
						PerformanceDataRecordFailureInfo failureInfo,
						boolean isClusterDataCollection) {

		this.dataRecordIndex = dataRecordIndex;
		this.failureInfoIndex = failureInfoIndex;
		
		this.dataRecord = dataRecord;
		this.failureInfo = failureInfo;	
		
		this.isClusterDataCollection = isClusterDataCollection;
	}
	
	public int getDataRecordIndex() { return this.dataRecordIndex; }
	public int getFailureInfoIndex() { return this.failureInfoIndex; }
	
	public PerformanceDataRecord		getDataRecord() { return this.dataRecord; }
	public PerformanceDataRecordFailureInfo	getFailureInfo() { return this.failureInfo; }
	
	public boolean isClusterDataCollection() { return this.isClusterDataCollection; }
}
