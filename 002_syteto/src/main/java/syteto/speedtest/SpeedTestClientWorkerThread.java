package syteto.speedtest;

/**
 * One of the concurrent workers of the speed test client: performs the request iterations times,
 * each time on a new connection with a SpeedTestClientThread, one after the other, and adds every
 * finished call to the shared statistic.
 */
public class SpeedTestClientWorkerThread extends Thread {

	private String protocol = null;
	private String host = null;
	private int port = -1;
	private byte[] requestHeader = null;
	private SpeedTestWorkerStatistic statistic = null;
	private int iterations = 0;


	public SpeedTestClientWorkerThread(String protocol, String host, int port, byte[] requestHeader, SpeedTestWorkerStatistic statistic, int iterations) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.requestHeader = requestHeader;
		this.statistic = statistic;
		this.iterations = iterations;
	}


	public void run() {
		// A value of zero or less runs no calls.
		for (int i=0; i<iterations; i++) {
			// Each iteration uses a new call object, and each call opens its own connection.
			SpeedTestClientThread call = new SpeedTestClientThread(protocol, host, port, requestHeader);
			// run in this thread: the calls of one worker follow each other
			call.run();

			// a failed call has no statistic element and is not counted
			SpeedTestClientStatisticElement element = call.getStatisticElement();
			// The shared statistic synchronizes add(), so workers can add concurrently.
			if (element != null) statistic.add(element);
		}
	}

}
