/*
 * Running sums and a count of finished calls, fed by add() from the worker threads and read by
 * dump(), which prints averages and throughputs computed from them. Every method locks on this
 * instance, so dump() sees a consistent set of sums. setStartDate() and setEndDate() bracket the
 * whole run for the total throughput; while either is unset it stays at -1, so the duration is
 * zero or negative and the total is shown as not measurable.
 */
package syteto.speedtest;

import syteto.utils.Lib;

/**
 * The totals of all calls of all workers of one speed test run. Workers add their calls
 * concurrently, so every access is synchronized.
 */
public class SpeedTestWorkerStatistic {

	private String url = null;
	private int threads = 0;
	private int iterations = 0;
	private int receiveBufferSize = 0;

	private long startDate = -1;
	private long endDate = -1;

	private int addCount = 0;
	private long socketOpenTimeSum = 0;
	private long requestTransmitTimeSum = 0;
	private long responseHeaderWaitTimeSum = 0;
	private long receivedBytesSum = 0;
	private long responseContentSizeSum = 0;
	/**
	 * The per-call average divides by callThroughputCount, not addCount, so calls that are skipped
	 * here do not pull it down.
	 */
	private double callThroughputSum = 0;     // Mbit/s, of the calls with a measurable receive time
	private int callThroughputCount = 0;


	public SpeedTestWorkerStatistic(String url, int threads, int iterations, int receiveBufferSize) {
		this.url = url;
		this.threads = threads;
		this.iterations = iterations;
		this.receiveBufferSize = receiveBufferSize;
	}

	public synchronized void setStartDate() {
		startDate = System.currentTimeMillis();
	}

	public synchronized void setEndDate() {
		endDate = System.currentTimeMillis();
	}

	public synchronized void add(SpeedTestClientStatisticElement element) {
		addCount++;
		socketOpenTimeSum += element.getSocketOpenTime();
		requestTransmitTimeSum += element.getRequestTransmitTime();
		responseHeaderWaitTimeSum += element.getResponseHeaderWaitTime();
		receivedBytesSum += element.getResponseReceiveSize();
		responseContentSizeSum += element.getResponseContentReceiveSize();
		// A call with zero receive time is left out of the per-call throughput so toMbitPerSecond
		// never divides by zero.
		if (element.getResponseReceiveTime() > 0) {
			callThroughputSum += toMbitPerSecond(element.getResponseReceiveSize(), element.getResponseReceiveTime());
			callThroughputCount++;
		}
	}

	/**
	 * True once at least one call has been added.
	 */
	public synchronized boolean isValid() {
		return(addCount > 0);
	}

	public synchronized int getAddCount() {
		return(addCount);
	}

	/**
	 * Megabits per second (1 Mbit = 1,000,000 bits) for bytes received in the given milliseconds.
	 */
	private static double toMbitPerSecond(long bytes, long millis) {
		// Bytes times 8 gives bits and milliseconds times 1000 gives microseconds, so the quotient
		// is bits per microsecond, which equals Mbit/s; for example, 1,250,000 bytes in 1000 ms
		// gives 10,000,000 / 1,000,000 = 10.
		return((bytes * 8.0) / (millis * 1000.0));
	}

	public synchronized void dump() {
		System.out.println("url = " + url);
		System.out.println("threads = " + threads + ", iterations per thread = " + iterations + ", receive buffer = " + Lib.formatInt(receiveBufferSize) + " bytes");
		// This return keeps the averages below from dividing by a zero addCount.
		if (!isValid()) {
			System.out.println("no successful calls");
			return;
		}
		long duration = endDate - startDate;
		System.out.println("av socket open time = " + Lib.formatFloat((float)socketOpenTimeSum / addCount, 1) + " ms");
		System.out.println("av request delay = " + Lib.formatFloat((float)requestTransmitTimeSum / addCount, 1) + " ms");
		System.out.println("av response delay = " + Lib.formatFloat((float)responseHeaderWaitTimeSum / addCount, 1) + " ms");
		if (duration > 0)
			System.out.println("total throughput = " + Lib.formatFloat((float)toMbitPerSecond(receivedBytesSum, duration), 3) + " Mbit/s");
		else
			System.out.println("total throughput = [not measurable]");
		// MB here is decimal: 1,000,000 bytes.
		System.out.println("total received bytes = " + Lib.formatFloat(receivedBytesSum / 1000000f, 3) + " MB (" + Lib.formatLong(receivedBytesSum) + " bytes)");
		System.out.println("nr of executed calls = " + addCount);
		if (callThroughputCount > 0)
			System.out.println("av response throughput per call = " + Lib.formatFloat((float)(callThroughputSum / callThroughputCount), 3) + " Mbit/s");
		else
			System.out.println("av response throughput per call = [not measurable]");
		// Long division truncates, so 1500 bytes over 2 calls shows 750 but 1501 bytes also shows
		// 750.
		System.out.println("av response content size = " + Lib.formatLong(responseContentSizeSum / addCount) + " bytes");
	}

}
