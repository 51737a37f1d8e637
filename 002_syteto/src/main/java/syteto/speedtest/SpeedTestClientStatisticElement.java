package syteto.speedtest;

/**
 * The timings (milliseconds) and sizes (bytes) of one finished speed test call, taken from its
 * SpeedTestClientThread.
 */
public class SpeedTestClientStatisticElement {

	private long socketOpenTime;
	private long requestTransmitTime;
	private long responseHeaderWaitTime;
	private long responseReceiveTime;
	private long responseReceiveSize;
	private long responseContentReceiveSize;


	public SpeedTestClientStatisticElement(SpeedTestClientThread thread) {
		// These three timings are taken as they are, negative values included.
		socketOpenTime = thread.getSocketOpenTime();
		requestTransmitTime = thread.getRequestTransmitTime();
		responseHeaderWaitTime = thread.getResponseHeaderWaitTime();
		// the response is received from its first byte on: header and content
		responseReceiveTime = Math.max(0, thread.getResponseHeaderReceiveTime()) + Math.max(0, thread.getResponseContentReceiveTime());
		// A size part below zero counts as 0, here and in the receive time. A header of 300 bytes
		// with content at -1 gives 300 bytes.
		responseReceiveSize = Math.max(0, thread.getResponseHeaderSize()) + Math.max(0, thread.getResponseContentReceiveSize());
		responseContentReceiveSize = Math.max(0, thread.getResponseContentReceiveSize());
	}

	public long getSocketOpenTime() {return(socketOpenTime);}
	public long getRequestTransmitTime() {return(requestTransmitTime);}
	public long getResponseHeaderWaitTime() {return(responseHeaderWaitTime);}
	public long getResponseReceiveTime() {return(responseReceiveTime);}
	public long getResponseReceiveSize() {return(responseReceiveSize);}
	public long getResponseContentReceiveSize() {return(responseContentReceiveSize);}

}
