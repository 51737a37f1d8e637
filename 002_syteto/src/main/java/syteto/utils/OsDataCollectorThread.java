package syteto.utils;

import buhl.mtools.client.VMSTATClient;

/**
 * Polls a vmstat HTTP service on the target host every samplingInterval seconds, feeding each
 * result into osDataCollection. Any error ends the thread.
 */
public class OsDataCollectorThread extends Thread {

  /**
   * Timeout for HTTP requests (in seconds).
   */
  private static final int REQUEST_TIMEOUT = 20;

  /**
   * Host we are connected with.
   */
  private String targetHost = null;

  /**
   * Port we are connected with.
   */
  private int targetPort = -1;

  /**
   * Sampling interval time.
   */
  private int samplingInterval = -1;

  /**
   * Count of samples we are taking.
   */
  private long samplingCount = 0;

  /**
   * Collection which is surrounded by this thread.
   */
  private OsDataCollection osDataCollection = null;

  /**
   * Ist Thread unterbrochen?
   */
  private boolean isInterrupted = false;

  /**
   * Unsere Logmessages. Ersetzt System.out;
   */
  private LogVector out = new LogVector();

  /**
   * url header for data collection request.
   */
  private static final String COLLECT_URL_HEADER = "GET /buhl/mtools/vmstat HTTP/1.0\r\n" + "\r\n";
  
  /**
   * url to activate the monitor.
   */
  private static final String ACTIVATE_URL = "GET /buhl/mtools/vmstat?start=";

  /**
   * For Debugging purpose.
   */
  private boolean debug = false;

  /**
   * Simple default constructor.
   */
  protected OsDataCollectorThread() {
    super();
  }

  /**
   * Constructor.
   */
  protected OsDataCollectorThread(final String tmpTargetHost, final int tmpTargetPort, final int tmpSamplingInterval) {
    super();
    int tmpInterval = tmpSamplingInterval;
    // The interval is clamped to at least 3 seconds, because the activation request below asks for
    // samplingInterval - 2, which keeps the remote start value at least 1.
    if (tmpInterval < 3) {
      tmpInterval = 3;
    }
    targetHost = new String(tmpTargetHost);
    targetPort = tmpTargetPort;
    samplingInterval = tmpInterval;
    osDataCollection = new OsDataCollection(targetHost, this);
    out.log(">>> OsDataCollectorThread initialized:" + " targetHost=" + targetHost + ", samplingInterval=" + tmpInterval);
  }

  /**
   * Setzt debug aus true.
   */
  protected void setDebug() {
    debug = true;
  }

  /**
   * Liefert wie viele snapshot gesammelt wurden.
   * 
   * @return wie viele snapshot gesammelt wurden.
   */
  protected int getSnapshotCount() {
    return (osDataCollection.getSnapshotCount());
  }

  /**
   * Liefert OsDataCollection Daten die gesammelt wurden.
   * 
   * @return OsDataCollection Daten die gesammelt wurden.
   */
  protected OsDataCollection getOsDataCollection() {
    return (osDataCollection);
  }

  /**
   * Liefert das Log.
   * 
   * @return Log.
   */
  protected LogVector getLog() {
    return (out);
  }

  /**
   * Das Sammeln der Daten wird beendet.
   */
  protected void shutdown() {
    out.log(">>> graceful shutdown initiated");
    isInterrupted = true;
  }

  /**
   * run.
   */
  public void run() {
    out.log(">>> thread started");
    // isInterrupted is neither volatile nor synchronized, so how quickly shutdown() takes effect
    // depends on memory visibility. It is also separate from Thread.isInterrupted().
    while (!isInterrupted) { // Hauptschleife
      try {
        final HttpTestURL httpTestURL = new HttpTestURL("http", targetHost, targetPort, COLLECT_URL_HEADER, null, REQUEST_TIMEOUT, null, null, null);
        httpTestURL.execute();        
        if (httpTestURL.getStatus() == 200) {
          final String contentString = httpTestURL.getContentString();
          // Null content on a 200 response is treated as an inactive monitor. The monitor is
          // started with the interval minus 2, and the next pass polls again.
          if (contentString != null) {
            if (debug) {
              System.out.println(">>>" + contentString);
            }
            VMSTATClient vmstatClient = new VMSTATClient();
            vmstatClient.update(contentString);
            osDataCollection.addSnapshot(vmstatClient);
          } else {
            out.log(">>> inactive - switch now to active");
            // For example a 10 s interval sends "GET /buhl/mtools/vmstat?start=8 HTTP/1.0".
            final String activateUrlString = ACTIVATE_URL + (samplingInterval - 2) + " HTTP/1.0\r\n" + "\r\n";
            final HttpTestURL tmpHttpTestURL = new HttpTestURL("http", targetHost, targetPort, activateUrlString, null, REQUEST_TIMEOUT, null, null, null);
            tmpHttpTestURL.execute();
            try {
              Thread.currentThread().sleep(1 * 1000);
            } catch (final InterruptedException ie) {
              isInterrupted = true;
            }
          }
        } else {
          // Any status other than 200 stops the collector permanently. There is no retry.
          out.log(">>> *** error: " + HttpTestURL.httpStatusToString(httpTestURL.getStatus()));
          isInterrupted = true;
        }
      } catch (final Exception ex) {
        out.log(">>> *** internal error ***");
        out.log(ex.toString());
        isInterrupted = true;
      } finally {
        // The loop sleeps only while still running, so an error or shutdown exits without waiting
        // another interval.
        if (!isInterrupted) {
          try {
            Thread.currentThread().sleep(samplingInterval * 1000);
          } catch (final InterruptedException ie) {
            isInterrupted = true;
          }
        }
      }
    } // Hauptschleife
    out.log(">>> thread stopped");
  }

  /**
   * Provides some informatios if started separately.
   * 
   * @see #OsDataCollectorThread(String, int, int)
   * @see #setDebug()
   * @see #start()
   * @see #join(long)
   * @see #currentThread()
   * @see Thread#sleep(long)
   * @see #shutdown()
   * @see #getLog()
   * @see #getSnapshotCount()
   * @see #getOsDataCollection()
   * @see OsDataCollection#getAverageTotalCpuLoad()
   * @see LogVector#dumpLog(PrintStream)
   * @see Lib#formatFloat(float)
   */
  protected static void main(String[] args) {
    final String tmpTargetHost = ParseArgs.getStringOrAsk(args, "-host", "Target Host: ", null);
    if (tmpTargetHost == null) {
      System.exit(0);
    }
    final Integer tmpSamplingInterval = ParseArgs.getIntegerOrAsk(args, "-sampling", "Sampling Interval: ", null);
    if (tmpSamplingInterval == null) {
      System.exit(0);
    }
    final Integer tmpPortInteger = ParseArgs.getInteger(args, "-port");
    Integer tmpPort;
    if (tmpPortInteger == null) {
      // Port 7992 is used when -port is not given.
      tmpPort = new Integer(7992);
    } else {
      tmpPort = tmpPortInteger;
    }
    final OsDataCollectorThread tmpOsDataCollectionThread = new OsDataCollectorThread(tmpTargetHost, tmpPort.intValue(), tmpSamplingInterval.intValue());
    if (ParseArgs.hasOption(args, "-debug")) {
      tmpOsDataCollectionThread.setDebug();
    }
    tmpOsDataCollectionThread.start();
    try {
      // If the thread has already died within 5 s, the first request failed. The log is dumped and
      // the process exits with -1.
      tmpOsDataCollectionThread.join(5000);
    } catch (final InterruptedException ie) {
    }
    if (!tmpOsDataCollectionThread.isAlive()) {
      final LogVector out = tmpOsDataCollectionThread.getLog();
      out.log("*** unable to collect operating system data from host \"" + tmpTargetHost + "\" ***");
      out.dumpLog(System.out);
      System.exit(-1);
    }
    try {
      // 25 s of collection yields several snapshots at the minimum 3 s interval.
      Thread.currentThread().sleep(25 * 1000); // to collect some data......
    } catch (final InterruptedException ie) {
    }
    tmpOsDataCollectionThread.shutdown();
    try {
      tmpOsDataCollectionThread.join();
    } catch (final InterruptedException ie) {
    }
    final LogVector out = tmpOsDataCollectionThread.getLog();
    out.log("collected snapshots = " + tmpOsDataCollectionThread.getSnapshotCount());
    out.log("CPU load = " + Lib.formatFloat(tmpOsDataCollectionThread.getOsDataCollection().getAverageTotalCpuLoad()) + "%");
    out.dumpLog(System.out);
  }
}
