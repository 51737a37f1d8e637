package syteto.speedtest;

/**
 * The timings (milliseconds) and sizes (bytes) of one finished speed test call, taken from its
 * SpeedTestClientThread.
 */
public class SpeedTestClientStatisticElement {

	private long socketOpenTime;
	private long requestTransmitTime;
	private long requestTransmitSize;
	private long responseHeaderWaitTime;
	private long responseHeaderReceiveTime;
	private long responseHeaderSize;
	private long responseContentReceiveTime;
	private long responseContentReceiveSize;
	private int httpStatusCode;


	public SpeedTestClientStatisticElement(SpeedTestClientThread thread) {
		socketOpenTime = thread.getSocketOpenTime();
		requestTransmitTime = thread.getRequestTransmitTime();
		requestTransmitSize = thread.getRequestTransmitSize();
		responseHeaderWaitTime = thread.getResponseHeaderWaitTime();
		responseHeaderReceiveTime = thread.getResponseHeaderReceiveTime();
		responseHeaderSize = thread.getResponseHeaderSize();
		responseContentReceiveTime = thread.getResponseContentReceiveTime();
		responseContentReceiveSize = thread.getResponseContentReceiveSize();
		httpStatusCode = thread.getHttpStatusCode();
	}

	public long getSocketOpenTime() {return(socketOpenTime);}
	public long getRequestTransmitTime() {return(requestTransmitTime);}
	public long getRequestTransmitSize() {return(requestTransmitSize);}
	public long getResponseHeaderWaitTime() {return(responseHeaderWaitTime);}
	public long getResponseHeaderReceiveTime() {return(responseHeaderReceiveTime);}
	public long getResponseHeaderSize() {return(responseHeaderSize);}
	public long getResponseContentReceiveTime() {return(responseContentReceiveTime);}
	public long getResponseContentReceiveSize() {return(responseContentReceiveSize);}
	public int getHttpStatusCode() {return(httpStatusCode);}

	/**
	 * Time to receive the whole response after its first byte (header and content).
	 */
	public long getResponseReceiveTime() {
		return(Math.max(0, responseHeaderReceiveTime) + Math.max(0, responseContentReceiveTime));
	}

	/**
	 * Size of the whole response (header and content).
	 */
	public long getResponseReceiveSize() {
		return(Math.max(0, responseHeaderSize) + Math.max(0, responseContentReceiveSize));
	}

}
