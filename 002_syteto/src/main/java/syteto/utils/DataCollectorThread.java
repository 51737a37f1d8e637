/*
 * Polls a measuring agent over HTTP and records its active measurement values into a
 * DataCollectionSet. The constructor runs three setup requests in a fixed order: agent info, agent
 * state, then catalog. The catalog step labels every new sequence with the agent info, and the
 * state step fixes the clock offset that polling later applies. run then repeatedly requests
 * active values and maps each reported catalog item id to its sequence through a map filled during
 * setup. It shifts time stamps into local time and sleeps the local interval between polls until
 * shutdown or an interrupt ends the loop. Callers read the collected data, the sample count and
 * the log through protected getters.
 */
package syteto.utils;

import syteto.measuringagent.AgentClient;
import syteto.measuringagent.AgentClientCatalogResponse;
import syteto.measuringagent.AgentClientStateResponse;
import syteto.measuringagent.CatalogItem;

import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;

/**
 * request measuring data from measuring agent and create data collection object
 * 
 */
public class DataCollectorThread extends Thread {
	
	/**
	 * Passed as the timeout argument of every HttpTestURL request this class makes.
	 */
	final static private int REQUEST_TIMEOUT = 20;
	
	private String targetHost = null;
	private int targetPort = -1;
	/**
	 * Never below 3 once the constructor has run, since smaller values are raised.
	 */
	private int samplingInterval = -1; // seconds
	private String agentInfo = "";
	/**
	 * Stays -1 until the first poll and is used only to print relative seconds in log lines.
	 */
	private long samplingStartTime = -1;
	/**
	 * Read from the agent state during setup and only ever logged, in run.
	 */
	private int remoteSamplingInterval = 0; // seconds
	/**
	 * Local clock minus agent clock, measured once during setup and added to every value time
	 * stamp. Example: local time 1,000,500 and agent time 1,000,000 give 500, so an agent stamp of
	 * 999,000 is stored as 999,500.
	 */
	private long systemDeltaTime = 0; // milliseconds
	private DataCollectionSet dataCollectionSet = new DataCollectionSet();
	/**
	 * Maps Integer catalog item id to Integer sequence number. It is filled only by
	 * getAgentCatalog, so ids that were not active at setup are later rejected.
	 */
	private HashMap catalogItemDataCollectionSequenceHashMap = new HashMap();
	/**
	 * Counts polls that added at least one new value, not individual values.
	 */
	private int measuredSampleCount = 0;
	
	/**
	 * Loop condition of run, set by shutdown or by any interrupt-related exception.
	 */
	private boolean isInterrupted = false;
	private boolean debug = false;
	/**
	 * Returned by getLog; most lines are written only in debug mode, but same-time-stamp notices
	 * are always written.
	 */
	private LogVector out = new LogVector();

	/**
	 * constructor.
	 * 
	 * @param targetHost measuring agent:
	 *                   host name or ip address.
	 * @param targetPort measuring agent:
	 *                   port number.
	 * @param samplingInterval
	 *                   local sampling interval.
	 * @param debug
	 *                   create log vector.
	 */
	protected DataCollectorThread(String targetHost,
	                              int targetPort, int samplingInterval, boolean debug) throws Exception {
		this.debug = debug;
		// Clamps short intervals, so 1 or 2 becomes 3 before the field is stored.
		if (samplingInterval < 3) samplingInterval = 3;
		
		this.targetHost = new String(targetHost);
		this.targetPort = targetPort;
		this.samplingInterval = samplingInterval;
		
		if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + 
		                   " data collector initialization started - connecting to measuring agent on " + 
		                   targetHost + ":" + targetPort + " ...");
		// Order matters: agentInfo must be set before getAgentCatalog uses it as the sequence
		// title. Any failing request throws out of the constructor, so no collector object is
		// produced.
		getAgentInfo();
		getAgentState();
		getAgentCatalog();
		if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + 
		                   " data collector initialization done - ready to measure external data");
	}

	/**
	 * get target host.
	 * 
	 * @return
	 *                                         target host name or ip address.
	 */
	protected String getTargetHost() {
		return targetHost;
	}
	
	/**
	 * get target port.
	 * 
	 * @return
	 *                                         target port.
	 */
	protected int getTargetPort() {
		return targetPort;
	}
	
	/**
	 * get local sampling interval.
	 * 
	 * @return
	 *                                         local sampling interval.
	 */
	protected int getSamplingInterval() {
		return samplingInterval;
	}

	/**
	 * get and parse agent info.
	 * 
	 * @throws Exception
	 *                   any exception.
	 */
	private void getAgentInfo()
	        throws Exception {

		byte[] requestBytes = 
			AgentClient.getAgentInfoRequest().getBytes();

		String host = targetHost; 
		// The Host header carries the port except for 80 and 443, so port 39001 yields
		// "host:39001". The same rule repeats in each request method.
		if ((targetPort != 80) && (targetPort != 443)) host += ":" + targetPort;
		// HTTP/1.0 request with Connection: close; the body is requestBytes and Content-Length is
		// its byte count, not its character count.
		String reqHeader = 
			"POST /agent/command HTTP/1.0\r\n" +
			"Content-Length: " + requestBytes.length + "\r\n" +
			"Host: " + host + "\r\n" +
			"Connection: close\r\n" +
			"Cache-Control: no-cache\r\n" +
			"\r\n";

		HttpTestURL httpTestUrl = new HttpTestURL("http", targetHost, targetPort,
		                                          reqHeader, requestBytes, 
		                                          REQUEST_TIMEOUT, null, null, null);

		int httpStatusCode = httpTestUrl.execute();

		// Any status other than 200 aborts with an exception that includes the status text.
		if (httpStatusCode != 200) {
			throw new RuntimeException("invalid http response status code received from measuring agent: " + 
			                           httpStatusCode + " " + HttpTestURL.httpStatusToString(httpStatusCode));
		}

		// A length of zero or less also aborts, so the parser is only handed content.
		if (httpTestUrl.getContentLength() <= 0) {
			throw new RuntimeException("no http response content received from measuring agent");
		}
			
		// analyze http response

		agentInfo = AgentClient.readAgentInfoResponse(httpTestUrl.getContentString()).getAgentInfo();
	}
	
	/**
	 * get and parse agent state and set system delta time.
	 * 
	 * @throws Exception
	 *                   any exception.
	 */
	private void getAgentState()
	        throws Exception {

		byte[] requestBytes = 
			AgentClient.getAgentStateRequest().getBytes();

		String host = targetHost; 
		if ((targetPort != 80) && (targetPort != 443)) host += ":" + targetPort;
		String reqHeader = 
			"POST /agent/command HTTP/1.0\r\n" +
			"Content-Length: " + requestBytes.length + "\r\n" +
			"Host: " + host + "\r\n" +
			"Connection: close\r\n" +
			"Cache-Control: no-cache\r\n" +
			"\r\n";

		HttpTestURL httpTestUrl = new HttpTestURL("http", targetHost, targetPort,
		                                          reqHeader, requestBytes, 
		                                          REQUEST_TIMEOUT, null, null, null);

		int httpStatusCode = httpTestUrl.execute();

		if (httpStatusCode != 200) {
			throw new RuntimeException("invalid http response status code received from measuring agent: " + 
			                            httpStatusCode + " " + HttpTestURL.httpStatusToString(httpStatusCode));
		}

		if (httpTestUrl.getContentLength() <= 0) {
			throw new RuntimeException("no http response content received from measuring agent");
		}
			
		// analyze http response
		
		AgentClientStateResponse agentClientStateResponse = 
			AgentClient.readAgentStateResponse(httpTestUrl.getContentString());
			
		// The time is taken after the response has arrived and been parsed, so the offset also
		// absorbs the network and parsing delay.
		long systemTime = System.currentTimeMillis(); 
		systemDeltaTime = systemTime - agentClientStateResponse.getAgentSystime();

		// Kept only for the startup log line in run; polling uses the local interval.
		remoteSamplingInterval = agentClientStateResponse.getMeasurementInterval();
	}
	
	/**
	 * get and parse catalog and fill data collection set.
	 * 
	 * @throws Exception
	 *                   any exception.
	 */
	private void getAgentCatalog()
	        throws Exception {

		byte[] requestBytes = 
			AgentClient.getAgentCatalogRequest().getBytes();

		String host = targetHost; 
		if ((targetPort != 80) && (targetPort != 443)) host += ":" + targetPort;
		String reqHeader = 
			"POST /agent/command HTTP/1.0\r\n" +
			"Content-Length: " + requestBytes.length + "\r\n" +
			"Host: " + host + "\r\n" +
			"Connection: close\r\n" +
			"Cache-Control: no-cache\r\n" +
			"\r\n";

		HttpTestURL httpTestUrl = new HttpTestURL("http", targetHost, targetPort,
		                                          reqHeader, requestBytes, 
		                                          REQUEST_TIMEOUT, null, null, null);

		int httpStatusCode = httpTestUrl.execute();

		if (httpStatusCode != 200) {
			throw new RuntimeException("invalid http response status code received from measuring agent: " + 
			                            httpStatusCode + " " + HttpTestURL.httpStatusToString(httpStatusCode));
		}

		if (httpTestUrl.getContentLength() <= 0) {
			throw new RuntimeException("no http response content received from measuring agent");
		}
			
		// analyze http response
		
		AgentClientCatalogResponse agentClientCatalogResponse = 
			AgentClient.readAgentCatalogResponse(httpTestUrl.getContentString());

		// Namespaces are walked in sorted order, so sequence numbers are assigned by namespace and
		// then by item order within each one.
		String[] namespaces = 
			agentClientCatalogResponse.getSortedNamespaces();
		
		int activeItemCount = 0;
		
		for (int i=0; i<namespaces.length; i++) {
			
			// the active flag indicates if one ore more items of a catalog namespace
			// are enabled for measuring or not
			boolean hasActiveNamespaceItem = 
				agentClientCatalogResponse.hasActiveNamespaceItem(namespaces[i]);

			// A namespace with no active item is skipped without fetching its items.
			if (hasActiveNamespaceItem == false) continue;
			
			CatalogItem[] catalogItems = 
				agentClientCatalogResponse.getNamespaceItems(namespaces[i]);

			for (int j=0; j<catalogItems.length; j++) {

				// the active flag indicates if a catalog item is enabled for measuring or not
				if (catalogItems[j].isActive() == false) continue; // disabled item

				// catalog item is active and has to be added to the data collection set
				
				int dataCollectionSequence = 
					dataCollectionSet.addDataCollectionSequence(agentInfo, catalogItems[j].getName(), catalogItems[j].getUnit(), null);

				// Links the agent item id to the sequence number the set returned, so polled
				// values can be routed to the right sequence.
				catalogItemDataCollectionSequenceHashMap.put(new Integer(catalogItems[j].getId()),
				                                             new Integer(dataCollectionSequence));
				if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + 
				                   " external data collection [" + dataCollectionSequence + "] added." + 
				                   " title = '" + namespaces[i] + "', subtitle = '" + catalogItems[j].getName() + "'");
				activeItemCount++;
			}
		}
		
		// If nothing is active, construction fails, because there would be nothing to poll.
		if (activeItemCount == 0) {
			throw new RuntimeException("warning: no active measurement values available from measuring agent");
		}

	}

	/**
	 * get available active values (results) from agent.
	 * 
	 * @throws Exception
	 *                   any exception.
	 */
	private void getAgentActiveValues()
	        throws Exception {

		// Fixed at the first poll attempt, even if that request then fails.
		if (samplingStartTime == -1) samplingStartTime = System.currentTimeMillis();
		
		byte[] requestBytes = 
			AgentClient.getAgentActiveValuesRequest().getBytes();

		String host = targetHost; 
		if ((targetPort != 80) && (targetPort != 443)) host += ":" + targetPort;
		String reqHeader = 
			"POST /agent/command HTTP/1.0\r\n" +
			"Content-Length: " + requestBytes.length + "\r\n" +
			"Host: " + host + "\r\n" +
			"Connection: close\r\n" +
			"Cache-Control: no-cache\r\n" +
			"\r\n";

		HttpTestURL httpTestUrl = new HttpTestURL("http", targetHost, targetPort,
		                                          reqHeader, requestBytes, 
		                                          REQUEST_TIMEOUT, null, null, null);

		int httpStatusCode = httpTestUrl.execute();

		if (httpStatusCode != 200) {
			throw new RuntimeException("invalid http response status code received from measuring agent: " + 
			                           httpStatusCode + " " + HttpTestURL.httpStatusToString(httpStatusCode));
		}

		if (httpTestUrl.getContentLength() <= 0) {
			throw new RuntimeException("no http response content received from measuring agent");
		}
			
		// analyze http response
		
		boolean measuredValuesAdded = false;

		CatalogItem[] catalogItems = 
			AgentClient.readAgentValueResponse(httpTestUrl.getContentString());

		for (int i=0; i<catalogItems.length; i++) {
			
			Object dataCollectionSequenceObj = 
				catalogItemDataCollectionSequenceHashMap.get(new Integer(catalogItems[i].getId()));
			// Ids that were not mapped during setup are logged in debug mode and skipped, without
			// failing the whole poll.
			if (dataCollectionSequenceObj == null) {
				if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + 
				                   " error: invalid catalog item id " + catalogItems[i].getId() + 
				                   " received from from measuring agent " + targetHost + ":" + targetPort);
				continue;
			}
			int dataCollectionSequence = ((Integer) dataCollectionSequenceObj).intValue();
			
			float value = catalogItems[i].getValue();
			long timeStamp = catalogItems[i].getTimeStamp();
			
			// negative values are stored as zero
			if (value < 0) value = 0;

			// Values whose time stamp is -1 are dropped silently and do not count toward the
			// sample.
			if (timeStamp != -1) {
				// Converts the agent stamp to local time using the setup offset.
				timeStamp += systemDeltaTime;
				// A value is stored when its sequence has no value yet (-1) or when its stamp
				// differs from the last one stored. If two polls both return stamp 5000 for one
				// item, only the first is added.
				if ((dataCollectionSet.getLastTimeStamp(dataCollectionSequence) == -1) ||
				    (timeStamp != dataCollectionSet.getLastTimeStamp(dataCollectionSequence))) {
				    	
					// only add value if it is a NEW measured value - same time stamps are ignored
				    	
					dataCollectionSet.addFloatValue(dataCollectionSequence, timeStamp, value);
					if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + 
					                   " measuring agent " + targetHost + ":" + targetPort + 
					                   " : value added to data collection [" + dataCollectionSequence + "]," + 
					                   " delta time stamp = " + (timeStamp - samplingStartTime) / 1000f + " seconds," + 
					                   " value = " + value);
					// Marks this poll as a counted sample.
					measuredValuesAdded = true;
				} else {
					// Written even when debug is off, unlike the other log lines in this method.
					out.log(">>> " + ZoneTime.dateToShortString(false) + 
					        " measuring agent " + targetHost + ":" + targetPort + 
					        " : value NOT added to data collection [" + dataCollectionSequence + "] (same time stamp)," + 
					        " delta time stamp = " + (timeStamp - samplingStartTime) / 1000f + " seconds," + 
					        " value = " + value);
				}
			}
		}

		// a measured sample is complete if one or more values have been measured and added
		if (measuredValuesAdded) measuredSampleCount++;
	}
	
	/**
	 * get data collection set.
	 * 
	 * @return
	 *                                         data collection set.
	 */
	protected DataCollectionSet getDataCollectionSet() {
		return dataCollectionSet;
	}
	
	/**
	 * get measured sample count.
	 * 
	 * @return
	 *                                         measured sample count.
	 */
	protected int getMeasuredSampleCount() {
		return measuredSampleCount;
	}
	
	/**
	 * get log vector.
	 * 
	 * @return 
	 *                                         log vector.
	 */
	protected LogVector getLog() {
		return out;
	}
	
	/**
	 * shutdown data collector thread.
	 * 
	 * @param immediate
	 *                                         if true, no graceful shutdown message is logged.
	 */
	protected void shutdown(boolean immediate) {
		if (debug && !immediate) 
			out.log(">>> " + ZoneTime.dateToShortString(false) + " data collector: graceful shutdown initiated");
		
		// The flag is set before the interrupt, so the loop still stops at its next check even if
		// the interrupt only surfaces as a generic exception inside the HTTP call.
		isInterrupted = true;
		// Wakes the thread from sleep or from interruptible blocking I/O.
		interrupt();
	}
	
	/**
	 * do measuring.
	 */
	public void run() {
		if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + 
		                   " data collector: thread started" + 
		                   " - local sampling interval = " + samplingInterval + " seconds," + 
		                   " remote sampling interval = " + remoteSamplingInterval + " seconds," + 
		                   " system time delta = " + systemDeltaTime + " milliseconds");

		// Each pass makes one poll, then sleeps unless the flag has been set.
		while (isInterrupted == false) {
			
			try {

				getAgentActiveValues();
			}
			catch (InterruptedException interruptedException) {
				// An interrupt raised during the poll ends the loop.
				isInterrupted = true;
			}
			catch (ClosedByInterruptException closedByInterruptException) {
				// An interrupt that closed the channel during I/O also ends the loop.
				isInterrupted = true;
			} 
			catch (Exception error) {
				// Other failures, such as connection errors, are logged only in debug mode, and
				// polling continues after the usual sleep.
				if (debug) {
					out.log(">>> " + ZoneTime.dateToShortString(false) + 
					        " data collector: *** error connecting to measuring agent on " + targetHost + 
					        ":" + targetPort + " ***");
					out.log(error);
				}
			} finally {
				
				// wait for next measuring sample
				
				if (isInterrupted == false) {
					try {
						// Sleeps the interval in milliseconds, so 5 becomes 5000. The gap is
						// counted from the end of a poll, so the real period is the interval plus
						// the request time.
						Thread.currentThread().sleep(samplingInterval * 1000);
					}
					catch (InterruptedException interruptedException) {
						isInterrupted = true;
					} 
				}
			}
		}
			
		if (debug) out.log(">>> " + ZoneTime.dateToShortString(false) + " data collector: thread stopped");
	}
	
	/**
	 * main method.
	 * 
	 * @param args
	 *                   command line args:
	 *                   -host <host name or ip address>
	 *                   -port <port>
	 *                   -sampling <local sampling interval>
	 */
	static public void main(String[] args) {
		boolean printUsage = false;
		// Usage is printed when there are no arguments or when any argument is -h or -help.
		if (args.length != 0) {
			for (int i=0; i<args.length; i++) {
				if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help")) {
					printUsage = true;
					break;
				}
			}
		} else
			printUsage = true;
		
		if (printUsage) {
			System.out.println("");
			System.out.println("usage: java syteto.utils.DataCollectorThread" + 
			                   " -host <measuring agent host>" +
			                   " -port <measuring agent port>" +
			                   " -sampling <local sampling interval>");
			System.out.println("");
			System.exit(0);
		}

		try {
			String host = ParseArgs.getStringOrAsk(args, "-host", "Host: ", null);
			// A null host ends the program without collecting.
			if (host == null) System.exit(0);
			
			Integer port = ParseArgs.getIntegerOrAsk(args, "-port", "Port: (default = 39001) ", null);
			// An unanswered port falls back to 39001, and an unanswered interval falls back to 5.
			if (port == null) port = new Integer(39001);
			
			Integer samplingInterval = ParseArgs.getIntegerOrAsk(args, "-sampling", "Sampling Interval in Seconds (default = 5): ", null);
			if (samplingInterval == null) samplingInterval = new Integer(5);

			System.out.println("collecting data for 30 seconds ...");
			// Debug is on so the log has content to dump.
			DataCollectorThread dataCollectorThread = 
				new DataCollectorThread(host, port.intValue(), samplingInterval.intValue(), true);
			dataCollectorThread.start();
			
			try { 
				// Collects for 30 seconds; an interrupt of this sleep simply moves on to shutdown
				// early.
				Thread.currentThread().sleep(30000); 
			} catch (InterruptedException ex) { }
			
			dataCollectorThread.shutdown(false);
			
			try {
				// join waits for run to leave its loop, so the log is complete before it is
				// dumped.
				dataCollectorThread.join();
			} catch (InterruptedException ie) {}
			
			dataCollectorThread.getLog().dumpLog(System.out);
			
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
