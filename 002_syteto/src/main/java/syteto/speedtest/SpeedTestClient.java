/*
 * Measures HTTP throughput against one URL by running several worker threads that each repeat the
 * same GET request, then prints aggregated statistics. main parses the URL and options, builds one
 * request header shared by every worker, and creates a single statistic object that all workers
 * report into. It starts the workers, polls until none is alive, and then dumps the statistics.
 * The static requestHeader and receiveBufferSize are set in main before any thread starts;
 * SpeedTestClientThread reads receiveBufferSize when it opens its input stream.
 */
package syteto.speedtest;

import syteto.utils.ParseArgs;
import syteto.utils.ParseUrl;

public class SpeedTestClient {

	private static final int DEFAULT_THREADS = 4;
	private static final int DEFAULT_ITERATIONS = 10;
	private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 65536;
	
	/**
	 * Set once in main before the workers are built; it stays null until then.
	 */
	static byte[] requestHeader = null;
	/**
	 * Static so that SpeedTestClientThread can read it without it being passed along; main resets
	 * it to the default before applying -buffer.
	 */
	static int receiveBufferSize = DEFAULT_RECEIVE_BUFFER_SIZE;
	
	
	/**
	 * Builds an HTTP/1.0 GET with no keep-alive header, so one response is expected per
	 * connection. Example: https, host h, port 8443, file /x gives "Host: h:8443", while port 443
	 * gives just "Host: h".
	 */
	static byte[] getHttpRequestHeader(String protocol, String host, int port, String file) {
		
		String requestHead = "GET " + file + " HTTP/1.0\r\n" + "Accept: */*\r\n" + "Host: " + host;
		
		// the port is only added to the Host header if it differs from the protocol's default port
		if (protocol.equalsIgnoreCase("http")==true && port!=80) requestHead += ":" + port;
		if (protocol.equalsIgnoreCase("https")==true && port!=443) requestHead += ":" + port;

		requestHead += "\r\n\r\n";
		
		// getBytes() encodes with the platform default charset.
		return requestHead.getBytes();
	}
	
	
	public static void main(String[] args) {
		
		String productName = "Proxy Sniffer V4.1-C";
		
		
		// --- user interface...
		if (ParseArgs.hasIgnoreCaseOption(args, "-nowelcome") == false) {
			System.out.println("");
			System.out.println("+----------------------------------------------------------------+");
			System.out.print("| " + productName);
			// Pads the name with spaces to 63 characters so the closing bar lines up with the
			// border; a name of 63 characters or more gets no padding.
			for (int n=0; n<63-productName.length(); n++) System.out.print(" "); System.out.println("|");
			System.out.println("| Welcome to the Speed Test Client                               |");
			System.out.println("| Copyright by Example Engineering GmbH, Switzerland             |");
			System.out.println("| http://www.vendor.example   E-Mail: info@vendor.example        |");
			System.out.println("| All Rights Reserved                                            |");
			System.out.println("+----------------------------------------------------------------+");
			System.out.println("");
		}
		// --- end of user interface
		
		
		if (ParseArgs.hasOption(args, "-h")==true || ParseArgs.hasOption(args, "-help")==true || args.length==0) {
			
			// Also shown when there are no arguments at all, since the URL is required as the
			// first argument.
			System.out.println("Usage: java SpeedTestClient <url> [options]");
			System.out.println("");
			System.out.println("");
			System.out.println("Options:");
			System.out.println("-threads              ->> number of concurrent threads (default = " + DEFAULT_THREADS + ")");
			System.out.println("-iterations           ->> number of request repetitions per thread (default = " + DEFAULT_ITERATIONS + ")");
			System.out.println("-buffer <bytes>       ->> set the size of the receive buffer (default = " + DEFAULT_RECEIVE_BUFFER_SIZE + ")");
			System.out.println("-h                    ->> display this help text");
			System.out.println("-help                 ->> display this help text");
			System.out.println("");
			System.out.println("Example: java SpeedTestClient http://203.0.113.55:2000 -threads 2");
			System.out.println("");
			System.out.println("Statistical output data:");
			System.out.println("- av socket open time: time to open a new network connection (average, milliseconds)");
			System.out.println("- av request delay: time to transmit the request (average, milliseconds)");
			System.out.println("- av response delay: time to receive the first byte of the response (average, milliseconds) - measured after transmitting the request");
			System.out.println("- total throughput: total network throughput (megabits per seconds)");
			System.out.println("- total received bytes: total number of received bytes (megabytes)");
			System.out.println("- nr of executed calls: total number of executed url calls");
			System.out.println("- av response throughput per call: network throughput during receiving the response (average, megabits per seconds) - measured per url call");
			System.out.println("- av response content size: size of the response content per url call (average, bytes)");
			System.out.println("");
		
		} else {

			try {
				
				// The URL must be the first argument; options may follow it in any order.
				ParseUrl surl = new ParseUrl(args[0]);
				
				String protocol = surl.getProtocol();
				String host = surl.getHost();
				int port = surl.getPort();
				String file = surl.getFile();
				
				// A missing or empty path becomes "/", so the request line always carries a path.
				if (file==null) file="";
				if (file.length()==0) file="/";
				
				
				// Each option falls back to its default when it is not given.
				int threads = DEFAULT_THREADS;
	
				Integer threadsI = ParseArgs.getInteger(args, "-threads");
				if (threadsI != null) threads = threadsI.intValue();
				
				int iterations = DEFAULT_ITERATIONS;
				
				Integer iterationsI = ParseArgs.getInteger(args, "-iterations");
				if (iterationsI != null) iterations = iterationsI.intValue();

				receiveBufferSize = DEFAULT_RECEIVE_BUFFER_SIZE;
				
				Integer receiveBufferSizeI = ParseArgs.getInteger(args, "-buffer");
				if (receiveBufferSizeI!=null) receiveBufferSize = receiveBufferSizeI.intValue();
				
				// Built once and handed to every worker, so all threads send identical bytes.
				requestHeader = getHttpRequestHeader(protocol, host, port, file);

				
				// One statistic object is shared by all workers, so every call is counted in the
				// same totals.
				SpeedTestWorkerStatistic globalStatistic = new SpeedTestWorkerStatistic(args[0], threads, iterations, receiveBufferSize);
				
				SpeedTestClientWorkerThread[] threadArray = new SpeedTestClientWorkerThread[threads];
				
				for (int c=0; c<threads; c++) threadArray[c] = new SpeedTestClientWorkerThread(protocol, host, port, requestHeader, globalStatistic, iterations);

				// The start mark is taken after the threads are constructed but before any is
				// started, so construction time is excluded while thread start-up is included.
				globalStatistic.setStartDate();
				
				for (int c=0; c<threads; c++) threadArray[c].start();

				// Counts 10 ms polling passes; every 100th pass prints a progress line, which is
				// roughly once per second.
				int counter = 0;
				
				while (true) {
					
					counter++;
					
					int finished = 0;
					
					// Liveness is checked on each pass instead of joining, so progress can still
					// be printed while threads run.
					for (int c=0; c<threads; c++) if (threadArray[c].isAlive()==false) finished++;
					
					// With zero threads, finished equals threads on the first pass and the loop
					// ends at once.
					if (finished==threads) break;
					
					Thread.currentThread().sleep(10);
					
					// progress output about once per second
					if (counter%100==0) {
						System.out.print("...running");
						// The call count is printed only once the statistic reports itself valid.
						if (globalStatistic.isValid()==true) System.out.print(" (" + globalStatistic.getAddCount() + " calls)");
						System.out.println();
					}
					
				}
				
				// Taken after the last poll, so the end mark can trail the real finish by up to
				// one 10 ms sleep.
				globalStatistic.setEndDate();
				
				System.out.println();
				System.out.println("======================== speed test done ========================");
				globalStatistic.dump();
				
			} catch (Exception e) {
				// Any exception from setup or the wait loop ends the run with only a stack trace,
				// and no statistics are printed.
				e.printStackTrace();
			}
			
		} // if

	}
	

}
