/*
 * Abstract base for HTTP load-test scripts: it checks the responses held in HttpTestURL objects
 * and records their outcome and timing in PerformanceData. Static setup methods read command-line
 * options to configure several things: cycling through multihomed source addresses,
 * remote-controlled or ticket-limited local runs, and background threads that collect OS and
 * external data. The start methods have matching stop methods that gather the collected data into
 * PerformanceData at the end of a test. Per-instance page-break state adds up the HTTP object
 * times reported through setPassed between setPageBreak and markEndOfPage calls. The
 * httpResponseOk overloads run the private checks in a fixed order; each failing check logs a
 * message and reports it through setFailed on the static performanceData. Log output goes either
 * to the inherited LogVector, prefixed with the thread name, or to one static text file.
 */
package syteto.utils;

import syteto.execagent.ExecAgentTicketLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

//############################################################################
/*
  generic class with Http evaluation for non-JUnit testing
*/
//############################################################################
//############################################################################

public abstract class HttpLoadTest extends LogVector {

    /**
     * Numeric IDs accepted by setCharEncoding(int); any other value falls into that method's
     * default branch and behaves like CHAR_ENCODING_OS_DEFAULT.
     */
    public static final int CHAR_ENCODING_OS_DEFAULT = 1;
    public static final int CHAR_ENCODING_ISO_8859_1 = 2;
    public static final int CHAR_ENCODING_UTF_8 = 3;

    /**
     * Charset name passed to HttpTestURL.getContentString by every content search below; for the
     * OS default ID, null is stored and passed on unchanged.
     */
    private static String charEncoding = null;

    // -------------------------------------------------------
    // performance data, to be used by derived classes
    // -------------------------------------------------------
    public static PerformanceData performanceData = null;

    // -------
    // logging
    // -------
    private static String logFileName = null;
    /**
     * Shared text log opened by openLogFile; addLogFile and LogVectorToLogFile lock on this stream
     * object, so it must be open (non-null) before either is called, and closeLogFile sets it back
     * to null.
     */
    private static PrintStream logFile = null;

    // ----------------
    // remote operation
    // ----------------
    private static boolean isRemote = false;
    /**
     * One-element array rather than a plain flag, so the same array can be handed to the remote
     * agent, which can then change the abort state that abortedByRemote() reads; it stays null
     * outside remote mode.
     */
    protected static Boolean [] abortedByRemote = null;
    /**
     * Created and started by initRemote only when remote mode is on; nearRemoteEnd and
     * waitRemoteEnd check it for null before using it.
     */
    private static HttpLoadTestRemoteAgent remoteAgent = null;

    /**
     * Used only as a monitor in contentToDiskFile, so that threads writing response content to
     * disk do so one at a time.
     */
    private static Integer diskLock = new Integer(1);

    /**
     * Set by abortByEofInputFile and read by abortedByEofInputFile; nothing in this class clears
     * it once it is set.
     */
    private static boolean abortedByEofInputFile = false;

    // ---------------------
    // data collection agent
    // ---------------------
    private static Vector dataCollectorThreadVector = new Vector();

    // -------------------------------------------------------
    // limits non-remote test
    // -------------------------------------------------------
    private static int maxNonRemoteVirtualUsers = 0;

    // --------------------------
    // multihomed IP address list
    // --------------------------
    private static boolean isMultihomed = false;
    /**
     * Round-robin list filled by initMultihomed from the first usable line of the -multihomed
     * file; multihomedCount is the index of the next entry to hand out.
     */
    private static String [] multihomedIpAddresses = null;
    private static int multihomedCount = 0;

    // page break variables
    private int lastPageBreakThreadStep = -1;
    /**
     * Page-break state, kept per instance: lastPageBreakThreadStep is -1 while no page is open,
     * the start time is taken when a page is opened, and the total time sums the HTTP object times
     * that setPassed adds until the page is closed.
     */
    private long lastPageBreakStartTime = -1;
    /**
     * Declared volatile so that a value written by one thread through setPassed is visible to
     * another thread that reads it when closing the page.
     */
    private volatile long lastPageBreakTotalTime = -1;


    // --------------------------------------------------------------------------
    public HttpLoadTest() {
        // SSLInit.execute() runs on every construction of a test object; the static initRemote
        // calls it as well.
        SSLInit.execute();
    }
    // --------------------------------------------------------------------------




    // --------------------------------------------------------------------------
    protected static void initMultihomed(String [] args) {
        // ------------------------------------------------------
        // user may provide a list of IP addresses for cycling among
        // ------------------------------------------------------
        String multihomedFile = ParseArgs.getString(args, "-multihomed");
        // Without a -multihomed option, isMultihomed stays false and the address array stays null,
        // so getNextMultihomedIpAddress must not be called.
        if (multihomedFile == null) {
            return;
        }

        // Declared outside the try so that the catch block can still close the reader when reading
        // fails part way through.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(multihomedFile));
            // ---------------------
            // read IP address line
            //   skip lines starting with "#" and empty lines
            // ---------------------
            String buffer = in.readLine();
            // Only the first line that is neither blank nor a comment is used; the break at the
            // end of the loop body stops reading after that line.
            while (buffer != null) {
                buffer = buffer.trim();
                // Trimming first means a line of whitespace counts as empty, and an indented line
                // starting with "#" still counts as a comment.
                if ((buffer.length() == 0) || (buffer.startsWith("#") == true)) {
                    buffer = in.readLine();
                    continue;
                }
                // -----------------------------------------------
                // split the line into the several IP address part
                // and store them in a Vector
                // -----------------------------------------------
                Vector addList = new Vector();
                // Space, comma and semicolon all separate entries, and runs of them produce no
                // empty tokens; for example "a, b;c" gives the three entries a, b and c.
                StringTokenizer addressSplitter = new StringTokenizer(buffer, " ,;");
                while (addressSplitter.hasMoreTokens() == true) {
                    String next = addressSplitter.nextToken();
                    addList.addElement(next);
                }
                // ----------------------------------------------------------
                // copy the IP addresses from the Vector to a more useful Array
                // ----------------------------------------------------------
                multihomedIpAddresses = new String [addList.size()];
                for (int i = 0; i < addList.size(); i++) {
                    multihomedIpAddresses[i] = (String)addList.elementAt(i);
                }
                // A line made up only of delimiters, such as ",;", yields an empty array, which
                // leaves isMultihomed false.
                if (multihomedIpAddresses.length > 0) {
                    isMultihomed = true;
                }
                break;
            }
            in.close();
        }
        catch (Exception e) {
            // On any read error the reader is closed quietly and the error is printed; the test
            // keeps running with whatever multihomed state had been set before the failure.
            try { if (in != null) in.close(); } catch (Exception e2) { }
            System.out.println("*** error: unable to read multihomed input file: " + multihomedFile +" ***");
            e.printStackTrace();
        }
    }

    // --------------------------------------------------------------------------
    public boolean isMultihomed() {
        // True only after initMultihomed has found at least one address.
        return isMultihomed;
    }

    // --------------------------------------------------------------------------
    public String getNextMultihomedIpAddress() {
        String next = null;
        // Locking on the shared array makes reading the entry and advancing multihomedCount one
        // step, so concurrent callers each get a different slot of the cycle.
        synchronized(multihomedIpAddresses) {
            next = multihomedIpAddresses[multihomedCount];
            multihomedCount++;
            // Wrap-around: with three addresses, successive calls return entries 0, 1, 2, 0, 1 and
            // so on.
            if (multihomedCount == multihomedIpAddresses.length) {
                multihomedCount = 0;
            }
        }
        return next;
    }
    // --------------------------------------------------------------------------

    


    // --------------------------------------------------------------------------
    protected static void initRemote(String [] args, Object [] data, PerformanceData performanceData) {
        SSLInit.execute();
        isRemote = ParseArgs.hasOption(args, "-remote");
        // Giving only -remotePort also switches remote mode on.
        isRemote = isRemote || (ParseArgs.hasOption(args, "-remotePort"));
        if (isRemote == true) {
            // --------------------------
            // and launch remote agent...
            // --------------------------
            int remotePort = 7991;
            // A -remotePort value overrides the built-in default port; without the option the
            // default set above is used.
            Integer remotePortInteger = ParseArgs.getInteger(args, "-remotePort");
            if (remotePortInteger != null) {
                remotePort = remotePortInteger.intValue();
            }
            System.out.println(">>> ----- ------------------------------------------------------- ----- <<<");
            System.out.println(">>>       REMOTE CONTROLLED TEST - STARTED ON PORT " + 
                               remotePort + 
                               "                <<<");
            System.out.println(">>> ----- ------------------------------------------------------- ----- <<<");
            System.out.println("");
            // A fresh one-element flag array is created for this run and passed to the agent, so
            // the agent, abortedByRemote() and triggerAbort() all work on the same element.
            abortedByRemote = new Boolean [1];
            abortedByRemote[0] = new Boolean(false);
            remoteAgent = new HttpLoadTestRemoteAgent(remotePort, 
                                                      Thread.currentThread(), 
                                                      data, 
                                                      performanceData, 
                                                      abortedByRemote);
            // The agent runs in its own thread; it was given Thread.currentThread(), which is the
            // thread calling initRemote.
            remoteAgent.start();
        }
        else {
            // Non-remote runs require a ticket to load; if loading fails, the loader's log is
            // printed and the process exits with status 1 before any test starts.
            ExecAgentTicketLoader licenceCheckThread = new ExecAgentTicketLoader();
            boolean loadtest = licenceCheckThread.loadFromFile(7993);
            if (loadtest == false) {
                // -------------------------
                // *** LICENCE CHECK ERROR ***
                // -------------------------
                licenceCheckThread.dumpLog(System.out);
                System.exit(1);
            }
            else {
                // A maximum of -1 skips the user-count check here; otherwise a parallel user count
                // above the maximum ends the process with status 1. The check reads the static
                // performanceData field rather than the parameter, so that field must already be
                // set.
                maxNonRemoteVirtualUsers = licenceCheckThread.getLoadedTicket().getMaxUsers();
                if (maxNonRemoteVirtualUsers != -1) {
                    if (HttpLoadTest.performanceData.getParallelUsers() > maxNonRemoteVirtualUsers) {
                        System.out.println("");
                        System.out.println("max licended virtual users = " + maxNonRemoteVirtualUsers);
                        System.out.println("");
                        System.exit(1);
                    }
                }
            }
        }
    }
    // --------------------------------------------------------------------------
    protected static boolean isRemote() {
        return isRemote;
    }
    // --------------------------------------------------------------------------
    public static boolean abortedByRemote() {
        // Outside remote mode the array is never created, so the answer is simply false.
        if (abortedByRemote == null) {
            return false;
        }
        // Auto-unboxes the shared Boolean, which the remote agent or triggerAbort may have
        // replaced.
        return abortedByRemote[0];
    }
    // --------------------------------------------------------------------------
    public static void triggerAbort() {
        // Writes into the shared array rather than into a field, so the remote agent holding the
        // same array sees the abort too; the array must already exist, and only initRemote creates
        // it, in remote mode.
        abortedByRemote[0] = new Boolean(true);
    }
    // --------------------------------------------------------------------------
    protected static void nearRemoteEnd() {
        // ---------------------------------------------
        // remote controlled agent will shutdown itself soon
        // ---------------------------------------------
        if ((isRemote == true) && (remoteAgent != null)) {
            // Only the remote agent is told; local runs are not affected.
            remoteAgent.markNearShutdown();
        }
    }
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    protected static void waitRemoteEnd() {
        if ((isRemote == true) && (remoteAgent != null)) {
            try {
                // The 10 second sleep comes before shutdown starts, and the shutdown thread then
                // gets at most another 10 seconds, so in remote mode this call takes roughly 10 to
                // 20 seconds; otherwise it returns at once.
                Thread.currentThread().sleep(10000);
            }
            catch (InterruptedException e) { }
            HttpLoadTestRemoteAgentShutdownThread shutdownThread =
                new HttpLoadTestRemoteAgentShutdownThread(remoteAgent);
            // Shutdown runs in a separate thread, so an agent shutdown that hangs cannot block the
            // caller for longer than the join timeout.
            shutdownThread.start();
            try {
                shutdownThread.join(10000);
            }
            catch (InterruptedException e) { }

            System.out.println("");
            System.out.println(">>> ----- ------------------------------------------------------- ----- <<<");
            System.out.println(">>>       REMOTE CONTROLLED TEST DONE - GOODBYE AND GOOD LUCK!          <<<");
            System.out.println(">>> ----- ------------------------------------------------------- ----- <<<");
        }
    }
    // --------------------------------------------------------------------------
    protected static void abortByEofInputFile() {
        abortedByEofInputFile = true;
    }
    // --------------------------------------------------------------------------
    protected static boolean abortedByEofInputFile() {
        return abortedByEofInputFile;
    }
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    // OS data collection
    // --------------------------------------------------------------------------
    protected static void initOsDataCollector(String [] args, int samplingSecond, PerformanceData performanceData) {
        // The -osdata value is a comma-separated list of host or host:port entries; blank entries
        // are skipped.
        String hosts = ParseArgs.getString(args, "-osdata");
        if (hosts == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(hosts, ",");
        while (st.hasMoreTokens() == true) {
            String host = st.nextToken().trim();
            if (host.length() > 0) {
                int port = 7992;
                // indexOf greater than 0 requires a host name before the colon; an entry that
                // starts with ':' is used unchanged as the host text, with the default port.
                if (host.indexOf(":") > 0) {
                    StringTokenizer st2 = new StringTokenizer(host, ":");
                    host = st2.nextToken().trim();
                    try {
                       // A port that is missing or not a number is ignored and the default stays;
                       // for example "h:abc" connects to h on the default port.
                       port = (new Integer(st2.nextToken())).intValue();
                    }
                    catch (Exception e2a) { }
                }
                OsDataCollectorThread osDataCollectorThread =
                    new OsDataCollectorThread(host, port, samplingSecond);
                osDataCollectorThread.start();
                System.out.println("");
                System.out.println(">>> os data collection from host " + host + "[:" + port + "] starting <<<");
                try {
                    // The 5 second join works as a liveness test: the collector is expected to
                    // keep running, so a thread that is still alive afterwards counts as a
                    // success.
                    osDataCollectorThread.join(5000);
                }
                catch (InterruptedException e3) {
                }
                // A thread that has already ended within 5 seconds counts as failed; its log is
                // dumped and the whole process exits with -1, so later hosts in the list are never
                // started.
                if (osDataCollectorThread.isAlive() == false) {
                    // -----------------
                    // *** error exit ***
                    // -----------------
                    System.out.println(">>> os data collection from host " + host + "[:" + port + "] failed <<<");
                    osDataCollectorThread.getLog().dumpLog(System.out);
                    System.exit(-1);
                }
                // Registering the collection with PerformanceData is how stopOsDataCollector finds
                // each thread again later.
                performanceData.addOsDataCollection(osDataCollectorThread.getOsDataCollection());
            }
        }
        System.out.println("");
    }
    // --------------------------------------------------------------------------
    protected static void stopOsDataCollector(int cancelJoinSeconds, PerformanceData performanceData) {
        // ----------------------------
        // stop the collector threads...
        // ----------------------------
        OsDataCollection [] osDataCollectionArray = performanceData.getOsDataCollections();
        // All threads are told to shut down first and only then joined, so they wind down in
        // parallel; the worst-case wait is the number of hosts times cancelJoinSeconds.
        for (int i = 0; i < osDataCollectionArray.length; i++) {
            osDataCollectionArray[i].getOsDataCollectorThread().shutdown();
        }
        for (int i = 0; i < osDataCollectionArray.length; i++) {
            OsDataCollectorThread osDataCollectorThread = osDataCollectionArray[i].getOsDataCollectorThread();
            try {
                // Each join is bounded; a thread that does not stop in time is left running and no
                // error is reported.
                osDataCollectorThread.join(1000 * cancelJoinSeconds);
            }
            catch (InterruptedException e4) {
            }
        }
    }
    // --------------------------------------------------------------------------





    // --------------------------------------------------------------------------
    // data collection
    // --------------------------------------------------------------------------
    protected static void startCollectExternalMeasuringAgents(String [] args, 
                                                              int defaultSamplingIntervalSecond,
                                                              boolean isAnalysis) {
        // The -collect value is a comma-separated list of host[:port[:seconds]] entries; for
        // example "h1:39002:10,h2" gives h1 on port 39002 sampling every 10 seconds, and h2 on the
        // default port with defaultSamplingIntervalSecond.
        String collect = ParseArgs.getString(args, "-collect");
        if (collect == null) {
            return;
        }
        StringTokenizer dataCollectJobsTokenizer = new StringTokenizer(collect, ",");
        while (dataCollectJobsTokenizer.hasMoreTokens() == true) {
            String hostPort = dataCollectJobsTokenizer.nextToken().trim();
            if (hostPort.length() > 0) {
                String host = "";
                int port = 39001;
                int samplingIntervalSecond = defaultSamplingIntervalSecond;
                // Parsing and thread start share one try, so a bad number in one entry prints an
                // error and moves on to the next entry instead of stopping the test.
                try {
                    StringTokenizer hostPortTokenizer = new StringTokenizer(hostPort, ":");
                    host = hostPortTokenizer.nextToken().trim();
                    if (hostPortTokenizer.hasMoreTokens() == true) {
                        port = (new Integer(hostPortTokenizer.nextToken().trim())).intValue();
                        if (hostPortTokenizer.hasMoreTokens() == true) {
                            samplingIntervalSecond = (new Integer(hostPortTokenizer.nextToken().trim())).intValue();
                        }
                    }
                    // Only threads constructed and started without an exception are added to
                    // dataCollectorThreadVector, so stopCollectExternalMeasuringAgents handles
                    // only those.
                    DataCollectorThread dataCollectorThread = 
                        new DataCollectorThread(host, port, samplingIntervalSecond, isAnalysis);
                    dataCollectorThread.start();
                    // ------------------------------------------------
                    // save to Vector for a coordinated shutdown later
                    // ------------------------------------------------
                    dataCollectorThreadVector.addElement(dataCollectorThread); 
                    System.out.println(""); 
                    System.out.println(">>> collecting external data from measuring agent "+
                                       host + ":" + 
                                       port + 
                                       " started, sampling interval = " +
                                       dataCollectorThread.getSamplingInterval() + 
                                       " seconds");
                    System.out.println(""); 
                }
                catch (Exception e) {
                    System.out.println(""); 
                    System.out.println("*** ERROR : collecting external data from measuring agent "+
                                       host + ":" + port + " failed ***");
                    System.out.println(""+e); 
                    System.out.println(""); 
                    continue;
                }
            }
        }
    }
    // --------------------------------------------------------------------------
    protected static void stopCollectExternalMeasuringAgents(int samplingIntervalSecond, 
                                                             PerformanceData performanceData,
                                                             boolean isCanceled,
                                                             boolean dumpLogs) {
        // ----------------------------------------------------------------------------
        // ask the threads to shutdown
        // ----------------------------------------------------------------------------
        for (int i = 0; i < dataCollectorThreadVector.size(); i++) {
            ((DataCollectorThread)(dataCollectorThreadVector.elementAt(i))).shutdown(isCanceled);
        }
        // ----------------------------------------------------------------------------
        // let the threads shutdown if the test was not canceled
        // ----------------------------------------------------------------------------
        if (isCanceled == false) {
            // Each thread gets one sampling interval plus 3 seconds to finish; with an interval of
            // 5 that is (5 + 3) * 1000 = 8000 ms per thread, and the threads are waited for one
            // after another.
            for (int i = 0; i < dataCollectorThreadVector.size(); i++) {
                DataCollectorThread dataCollectorThread = 
                    (DataCollectorThread)(dataCollectorThreadVector.elementAt(i));
                try {
                    dataCollectorThread.join((samplingIntervalSecond + 3) * 1000);
                }
                catch (InterruptedException e5) {
                    // An interrupt ends the waiting for the remaining threads, but the data of
                    // every thread is still fetched below.
                    break;
                }
                // A thread still alive after its join timeout is reported as an error, yet its
                // data set is still read below.
                if (dataCollectorThread.isAlive() == true) {
                    
                    // -------------------------------------
                    // *** error when collecting remote data
                    // -------------------------------------
                    System.out.println("");
                    System.out.println(">>> *** ERROR: unable to stop collecting external data from measuring agent "+
                                       dataCollectorThread.getTargetHost() + ":" +
                                       dataCollectorThread.getTargetPort() + " ***");
                    System.out.println(""); 
                }
                else {
                    System.out.println("");
                    System.out.println(">>> collecting external data from measuring agent "+
                                       dataCollectorThread.getTargetHost() + ":" + 
                                       dataCollectorThread.getTargetPort() + " stopped - " +
                                       dataCollectorThread.getMeasuredSampleCount() + 
                                       " sample(s) per value collected");
                    System.out.println("");
                }
            }
        }
        else {
            // -------------------------------------------------------------------------
            // wait a while then collect the data from the threads
            // -------------------------------------------------------------------------
            try {
                // On cancel the threads are not joined; a fixed 3 second pause is the only wait
                // before their data sets are read.
                Thread.currentThread().sleep(3000);
            }
            catch (InterruptedException e6) { }
        }
        // ----------------------------------------------------------------------
        // fetch all external data collection sequences from threads
        // ----------------------------------------------------------------------
        for (int i = 0; i < dataCollectorThreadVector.size(); i++) {
            // Runs for every thread on both the normal and the canceled path, copying each of its
            // sequences into performanceData.
            DataCollectionSet dataCollectionSet = 
                ((DataCollectorThread)(dataCollectorThreadVector.elementAt(i))).getDataCollectionSet();
            DataCollectionSequence [] dataCollectionSequenceArray = 
                dataCollectionSet.getDataCollectionSequences();
            for (int k = 0; k < dataCollectionSequenceArray.length; k++) {    
                performanceData.addDataCollectionSequence(dataCollectionSequenceArray[k]);
            }
        }
        // --------------------------------
        // dump all threads to standard out
        // --------------------------------
        if (dumpLogs == true) {
            // Logs are dumped only on request, with a blank line after each thread's log.
            for (int i = 0; i < dataCollectorThreadVector.size(); i++) {
                ((DataCollectorThread)(dataCollectorThreadVector.elementAt(i))).getLog().dumpLog(System.out);
                System.out.println("");
            }
        }
    }
    // --------------------------------------------------------------------------





    // --------------------------------------------------------------------------
    // page break
    // --------------------------------------------------------------------------
    // marking the start of a loop
    // --------------------------------------------------------------------------
    public void markStartOfLoop() {
        // Forgets the open page without recording a tick for it, so a page still open at this
        // point is not counted.
        lastPageBreakThreadStep = -1;
    }
    // --------------------------------------------------------------------------
    // --------------------------------------------------------------------------
    public int setPageBreak(PerformanceData performanceData, 
                            int threadStep,
                            String pageID, 
                            long pageTimeout,
                            int pageExpectedStatus) {
        // In local mode the parallel user count is checked against the loaded maximum on every
        // call, and exceeding it ends the process with status 1; the six-argument overload then
        // runs the same check again.
        if (isRemote == false) {
            if (performanceData.getParallelUsers() > maxNonRemoteVirtualUsers) {
                System.out.println("");
                System.out.println("max licended virtual users = " + maxNonRemoteVirtualUsers);
                System.out.println("");
                System.exit(1);
            }
        }
        // Delegates with a null screenshot.
        return setPageBreak(performanceData, threadStep, pageID, pageTimeout, pageExpectedStatus, null);
    }
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    public int setPageBreak(PerformanceData performanceData, 
                            int threadStep,
                            String pageID, 
                            long pageTimeout,
                            int pageExpectedStatus,
                            ScreenshotImage screenshot) {
        // Same user-limit check as in the five-argument overload, so callers that use this
        // overload directly are covered too.
        if (isRemote == false) {
            if (performanceData.getParallelUsers() > maxNonRemoteVirtualUsers) {
                System.out.println("");
                System.out.println("max licended virtual users = " + maxNonRemoteVirtualUsers);
                System.out.println("");
                System.exit(1);
            }
        }
        // An open page is closed first, with a tick holding its step, its start time and the total
        // gathered since it opened; for example, a page whose objects took 120 ms and 80 ms
        // through setPassed gets a tick with a total of 200.
        if (lastPageBreakThreadStep != -1) {
            // --------------------------------------------
            // make an PerformanceData tick for the old page
            // --------------------------------------------
            performanceData.addPageBreakPerformanceDataTick(lastPageBreakThreadStep, 
                                                            lastPageBreakStartTime, 
                                                            (int)lastPageBreakTotalTime);
            lastPageBreakThreadStep = -1;
        }
        // ------------------
        // set the page break
        // ------------------
        lastPageBreakThreadStep = threadStep;
        // The page break is registered with PerformanceData, and the step it returns is what the
        // caller gets back; the step kept locally for the later tick is the caller's threadStep.
        int pageThreadStep = performanceData.setPageBreak(threadStep, 
                                                          pageID, 
                                                          pageTimeout, 
                                                          pageExpectedStatus,
                                                          screenshot);
        // Start time and total are reset after registration, so only objects passed after this
        // call count toward the new page.
        lastPageBreakStartTime = System.currentTimeMillis();
        lastPageBreakTotalTime = 0;
        return pageThreadStep;
    }
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    public void markEndOfPage(PerformanceData performanceData) {
        // Closes the page opened by setPageBreak; calling it a second time, or with no page open,
        // records nothing because the step was reset to -1.
        if (lastPageBreakThreadStep != -1) {
            // ----------------------------------------------------------------
            // add page time to PerformanceData step (set by setPageBreak())
            // ----------------------------------------------------------------
            performanceData.addPageBreakPerformanceDataTick(lastPageBreakThreadStep,
                                                            lastPageBreakStartTime, 
                                                            (int)lastPageBreakTotalTime);
            lastPageBreakThreadStep = -1;
        }
    }
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    public int setPassed(PerformanceData performanceData, 
                         int summaryThreadStep, 
                         HttpTestURL httpObj)
        throws IOException {
        // ----------------------------------------------------------------------
        // increase sliding page break total time by total time of the HTTP object
        // ----------------------------------------------------------------------
        long totalTime = httpObj.getTotalTime();
        // A total time of -1 is treated as 0, so it does not lower the page total.
        if (totalTime == -1) {
            totalTime = 0;
        }
        // This running total is what setPageBreak and markEndOfPage record when the page closes.
        lastPageBreakTotalTime += totalTime;
        return performanceData.setPassed(summaryThreadStep, httpObj);
    }
    // --------------------------------------------------------------------------
    public void modPassed(PerformanceData performanceData, 
                          int threadStep, 
                          int bytesTransferred) {
        // Plain pass-through; unlike setPassed, it adds nothing to the page total time.
        performanceData.modPassed(threadStep, bytesTransferred);
    }
    // --------------------------------------------------------------------------
    public void modFailed(PerformanceData performanceData, 
                          int threadStep, 
                          int bytesTransferred) {
        performanceData.modFailed(threadStep, bytesTransferred);
    }
    // --------------------------------------------------------------------------
    public void addTotalTimeAndSize(PerformanceData performanceData, 
                                    int summaryThreadStep, 
                                    long totalTime, 
                                    long size) {
        // Plain pass-through; the time given here is not added to the page total that setPassed
        // builds up.
        performanceData.addTotalTimeAndSize(summaryThreadStep, totalTime, size);
    }
    // --------------------------------------------------------------------------



      
      
    // --------------------------------------------------------------------------
    // logging (writing to internal memory vector of class LogVector)
    // --------------------------------------------------------------------------
    public void log() { super.log(Thread.currentThread().getName()); }
    /**
     * Every line logged through this instance gets the current thread name as a prefix, so lines
     * from different threads can be told apart in the LogVector output.
     */
    @Override
    public void log(String s) {
        super.log(Thread.currentThread().getName() + " " + s);
    }
    public void log(Vector v) { 
        if (v == null) {
            return; 
        }
        // Each element is cast to String and logged as its own entry with the thread-name prefix;
        // a null vector logs nothing.
        for (int i = 0; i < v.size(); i++) {
            super.log(Thread.currentThread().getName() + " " + (String)v.elementAt(i));
        }
    }
    public void log(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The stack trace is written into memory first so that it can be split into lines below.
        e.printStackTrace(printWriter);
        printWriter.flush();
        stringWriter.flush();
        // Splitting on CR and LF makes each trace line its own entry; StringTokenizer drops empty
        // tokens, so blank lines vanish and CRLF endings produce no empty entries.
        StringTokenizer st = new StringTokenizer(stringWriter.toString(), "\r\n");
        while (st.hasMoreTokens() == true) {
            // Goes through log(String), so every trace line gets the thread-name prefix.
            log(st.nextToken());
        }
    }
    // --------------------------------------------------------------------------
    public void log(HttpTestURL httpObj) {
        // Bodies that are not text are not logged at all.
        if (httpObj.isAsciiContent() == true) {
            // ----------------------
            // only content of a text
            //   body is logged
            // ----------------------
            log(httpObj.getTrimmedContentStringVector());
        }
    }
    // --------------------------------------------------------------------------




      
    // --------------------------------------------------------------------------
    // logging (writing to text file - static methods)
    // --------------------------------------------------------------------------
    public static PrintStream openLogFile(String name) {
        try {
            // The name is stored before the file is opened, so getLogFileName returns it even when
            // opening fails.
            logFileName = new String(name);
            // An existing file with this name is truncated; output is buffered, so lines reach the
            // disk only on a flush or on closeLogFile.
            logFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(name)));
        }
        catch (Exception e) {
            // Errors are printed, not thrown; the caller then gets whatever stream logFile held
            // before, which may be null.
            e.printStackTrace();
        }
        return logFile;
    }
    public static String getLogFileName() {
        return logFileName;
    }
    public static void closeLogFile() {
        // Requires an open log file; the flush writes out the buffered lines before the stream is
        // closed.
        logFile.flush();
        logFile.close();
        logFile = null;
    }
    public static void addLogFile(String s) {
        // Locking on the stream keeps each line whole when several threads log at the same time.
        synchronized(logFile) { logFile.println(s); }
    }
    public static void LogVectorToLogFile(Vector v) { 
        if (v == null) {
            return; 
        }
        // Holding the lock across the loop keeps the vector's lines together in the file;
        // addLogFile takes the same monitor again, which Java allows the owning thread to do.
        synchronized(logFile) {
            for (int i = 0; i < v.size(); i++) {
                addLogFile((String)v.elementAt(i));
            }
        }
    }
    // --------------------------------------------------------------------------
    

    // --------------------------------------------------------------------------
    public static void contentToDiskFile(HttpTestURL httpObj, String fileName) 
        throws IOException
    {
        // Only one write at a time across all threads, whatever the file name.
        synchronized(diskLock) {
            // The file is created or truncated before the content check, so a response without
            // content leaves an empty file.
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
            if (httpObj.hasContent() == false) {
                os.close();
                return;
            }
            if (httpObj.isCompressedContent() == true) {
                // Compressed bodies are written decompressed, so the file holds the plain body.
                os.write(httpObj.getDecompressedContent());
            }
            else {
                os.write(httpObj.getContent());
            }
            os.close();
        }
    }
    // --------------------------------------------------------------------------
    public static byte [] contentFromDiskFile(String fileName) 
        throws IOException
    {
        File file = new File(fileName);
        int transferred = 0;
        // The buffer size is fixed from the file length taken before reading starts.
        int size = (int)(file.length());
        byte [] newContent = new byte[size]; 
        BufferedInputStream serverIs = 
            new BufferedInputStream(new FileInputStream(file));
        // A single read may return fewer bytes than requested, so reading repeats until size bytes
        // have arrived or the stream ends; if the file shrank in the meantime, the tail of the
        // array stays zero.
        int len = serverIs.read(newContent, transferred, size - transferred);
        while (len != -1) {
            transferred += len;
            // This check is what ends the loop once the buffer is full; for an empty file the
            // first read asks for 0 bytes, returns 0, and the loop stops here.
            if (transferred == size) {
                break;
            }
            len = serverIs.read(newContent, transferred, size - transferred);
        }
        serverIs.close();
        return newContent;
    }
    // --------------------------------------------------------------------------




    // --------------------------------------------------------------------------
    // charset (e.g. for ISO-8859-1, UTF-8, etc.)
    // --------------------------------------------------------------------------
    public static void setCharEncoding(int charEncodingID) {
        switch(charEncodingID) {
            // default is placed just before CHAR_ENCODING_OS_DEFAULT and falls through to it, so
            // an unknown ID selects null.
            default:
            case CHAR_ENCODING_OS_DEFAULT:
                charEncoding = null;
                break;
            case CHAR_ENCODING_ISO_8859_1:
                charEncoding = "ISO-8859-1";
                break;
            case CHAR_ENCODING_UTF_8:
                charEncoding = "UTF-8";
                break;
        }
    }  
    // --------------------------------------------------------------------------
    public static void setCharEncoding(String charEncoding) {
        // null resets to the same state as the OS default ID; any other name is stored without
        // checking that such a charset exists.
        if (charEncoding == null) {
            HttpLoadTest.charEncoding = null;
        }
        else {
            // ----------------------------------------
            // make a copy for safety (immutable state)
            // ----------------------------------------
            HttpLoadTest.charEncoding = new String(charEncoding);
        }
    }      
    // --------------------------------------------------------------------------





    // --------------------------------------------------------------------------
    // private methods for HTTP result interpretation
    // --------------------------------------------------------------------------


    // --------------------------------------------------------------------------
    private boolean httpStatusOk(HttpTestURL httpObj, 
                                int pdIndex, 
                                int status) throws IOException {
        // -9999: any HTTP status is accepted
        if (status == HttpTestURL.STATUS_CODE_NOT_VERIFIED) {
            // With the not-verified code, any status of 100 or more passes and any lower value
            // fails.
            if (httpObj.getStatus() >= 100) {
                return true;
            }
            else {
                String msg = "*** error: " + httpObj.getShortResultText();
                httpObj.setStatusType(HttpTestURL.STATUS_TYPE_HTTP_STATUS);
                log(msg);
                // Failures are reported through the static performanceData field, not through a
                // parameter, so that field must be set before any check runs; the message is
                // logged first with the thread-name prefix.
                performanceData.setFailed(pdIndex, msg, httpObj, this);
                return false;
            }
        }
        else if (httpObj.getStatus() != status) {
            // Any other expected status needs an exact match; for example, expecting 200 and
            // receiving 302 fails.
            String msg = "*** error: expected HTTP status: " + status + 
                         " <> received: " + httpObj.getShortResultText();
            httpObj.setStatusType(HttpTestURL.STATUS_TYPE_HTTP_STATUS);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        return true;
    }
    // --------------------------------------------------------------------------
    private boolean httpContentTypeOk(HttpTestURL httpObj, 
                                      int pdIndex, 
                                      String contentType) throws IOException {
        // A null expected type disables the content-type check.
        if (contentType == null) {
            return true;
        }
        String httpObjContentType = httpObj.getContentType();
        if (httpObjContentType == null) {
            String msg = "*** error: expected content-type: " + contentType +
                         " <> received (null): " + httpObj.getShortResultText();
            httpObj.setStatusType(12);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        // The comparison ignores case but is otherwise exact, so an expected "text/html" does not
        // match a received "text/html; charset=UTF-8".
        if (httpObjContentType.compareToIgnoreCase(contentType) != 0) {
            String msg = "*** error: expected content-type: " + contentType +
                         " <> received: " + httpObj.getShortResultText();
            httpObj.setStatusType(12);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        return true;
    }
    // --------------------------------------------------------------------------
    private boolean httpContentLengthOk(HttpTestURL httpObj, 
                                        int pdIndex, 
                                        int contentLength, 
                                        int contentLengthTolerancePercent) throws IOException {
        // A non-positive expected length disables the check.
        if (contentLength <= 0) {
            return true;
        }
        // When a length is expected, a received length of zero or less always fails.
        if (httpObj.getContentLength() <= 0) {
            httpObj.setStatusType(14);
            String msg = "*** error: expected content-length: " + contentLength + 
                         " <> received (0): " + httpObj.getShortResultText();
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        else if (contentLength == httpObj.getContentLength()) {
            // -------------------
            // optimal hit - fast
            // -------------------
            return true;
        }
        else {
            // ---------------------------------------
            // slower check with tolerance limits test
            // ---------------------------------------
            boolean sizeOk = false;
            // Worked bounds: for an expected length of 200 and a tolerance of 50 percent, lowCheck
            // is 0.5 and highCheck is 1.5, so lengths from 100 - 10 = 90 through 300 + 10 = 310
            // pass; the extra 10 bytes widen the range on both sides.
            float lowCheck = 1.0f - (float)contentLengthTolerancePercent/100;
            float highCheck = 1.0f + (float)contentLengthTolerancePercent/100;
            // Expected lengths of 20 or less get no tolerance: sizeOk stays false and any mismatch
            // fails.
            if (contentLength > 20) {
                if ((httpObj.getContentLength() >= (int)(lowCheck * contentLength) - 10) && 
                    (httpObj.getContentLength() <= (int)(highCheck * contentLength) + 10)) {
                    sizeOk = true;
                }
            }
            if (sizeOk == true) {
                return true;
            }
            String msg = "*** error: expected content-length: " + contentLength + 
                         " <> received: " + httpObj.getShortResultText();
            httpObj.setStatusType(14);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
    }
    // --------------------------------------------------------------------------
    private boolean httpContentStringOk(HttpTestURL httpObj, 
                                        int pdIndex, 
                                        String contentString) throws IOException {
        // A null search string disables the check.
        if (contentString == null) {
            return true;
        }
        // Missing content fails before any decoding, so no search is tried on an empty body.
        if (httpObj.hasContent() == false) {
            String msg = "*** error: unable to search string - received content is empty: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(16);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        // The body is decoded with the charset chosen by setCharEncoding and then searched for the
        // plain substring.
        if (httpObj.getContentString(HttpLoadTest.charEncoding).indexOf(contentString) < 0) {
            String msg = "*** error: string \"" + contentString + "\" not found inside content: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(18);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        return true;
    }
    // --------------------------------------------------------------------------
    private boolean httpContentNegativeStringOk(HttpTestURL httpObj, 
                                                int pdIndex, 
                                                String contentString) throws IOException {
        if (contentString == null) {
            return true;
        }
        if (httpObj.hasContent() == false) {
            String msg = "*** error: unable to search (unexpected) string - received content is empty: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(16);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        // The reverse of the positive search: finding the string at any position fails the check.
        if (httpObj.getContentString(HttpLoadTest.charEncoding).indexOf(contentString) != -1) {
            String msg = "*** error: illegal string \"" + contentString + "\" found inside content: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(19);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        return true;
    }
    // --------------------------------------------------------------------------
    private boolean httpContentStringOk(HttpTestURL httpObj, 
                                        int pdIndex, 
                                        String contentString,
                                        int minOccurrence, 
                                        int maxOccurrence) throws IOException {
        if (contentString == null) {
            return true;
        }
        // An empty search string passes at once; the counting loop below advances by the string's
        // length and would never move past its index with a zero-length string.
        if (contentString.length() == 0) {
            return true;
        }
        if (httpObj.hasContent() == false) {
            String msg = "*** error: unable to search string - received content is empty: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(16);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        int occurrence = 0;
        int index = 0;

        String httpContentString = httpObj.getContentString(HttpLoadTest.charEncoding);
        // Counts non-overlapping matches by jumping past each hit; for content "aaaa" and search
        // "aa" the hits are at 0 and 2, giving 2, not 3.
        while (index < httpContentString.length()) {
            index = httpContentString.indexOf(contentString, index);
            if (index == -1) {
                break;
            }
            occurrence++;
            index = index + contentString.length();
        }
        // ---------------------------------------------------------------------

        if ((minOccurrence != -1) && (occurrence < minOccurrence)) {
            // A bound of -1 disables that side; the minimum is checked first, so with min 2 and
            // max 5, one hit fails as too few and six hits fail as too many.
            String msg = "*** error: string \"" + contentString + "\" found less than " + minOccurrence + 
                         " times (" + occurrence + "x) inside content: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(18);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        else if ((maxOccurrence != -1) && (occurrence > maxOccurrence)) {
            String msg = "*** error: string \"" + contentString + "\" found more than " + maxOccurrence + 
                         " times (" + occurrence + "x) inside content: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(18);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        return true;
    }
    // --------------------------------------------------------------------------
    public boolean httpResponseOk(HttpTestURL httpObj, 
                                  int pdIndex, 
                                  int status, 
                                  String contentType, 
                                  int contentLength, 
                                  int contentLengthTolerancePercent) throws IOException {
        // An expected status of 304 skips every check, whatever was received.
        if (status == 304) {
            // -----------------------
            // no content to evaluate
            // on client side cache hit...
            // -----------------------
            return true;
        }
        // A received 304 also passes without any checks, even when a different status was
        // expected.
        if (httpObj.getStatus() == 304) {
            // -----------------------
            // no content to evaluate
            // on client side cache hit...
            // -----------------------
            return true;
        }
        // ----------------------------
        // status, content type, length
        // ----------------------------
        if (httpStatusOk(httpObj, pdIndex, status) != true) {
            // The checks run in order and stop at the first failure, so at most one failure is
            // recorded per call.
            return false;
        }
        if (httpContentTypeOk(httpObj, pdIndex, contentType) != true) {
            return false;
        }
        if (httpContentLengthOk(httpObj, pdIndex, contentLength, contentLengthTolerancePercent) != true) {
            return false;
        }
        return true;
    }
    // --------------------------------------------------------------------------
    public boolean httpResponseOk(HttpTestURL httpObj, 
                                  int pdIndex, 
                                  int status, 
                                  String contentType, 
                                  int contentLength) throws IOException {
        // Uses a default tolerance of 5 percent.
        return httpResponseOk(httpObj, 
                              pdIndex, 
                              status, 
                              contentType, 
                              contentLength, 
                              5);
    }
    // --------------------------------------------------------------------------
    public boolean httpResponseOk(HttpTestURL httpObj, 
                                  int pdIndex, 
                                  int status, 
                                  String contentType, 
                                  String searchString) throws IOException {
        if (status == 304) {
            // -----------------------
            // no content to evaluate
            // on client side cache hit...
            // -----------------------
            return true;
        }
        if (httpObj.getStatus() == 304) {
            // -----------------------
            // no content to evaluate
            // on client side cache hit...
            // -----------------------
            return true;
        }
        // ----------------------------
        // status, content type, string
        // ----------------------------
        if (httpStatusOk(httpObj, pdIndex, status) != true) {
            return false;
        }
        if (httpContentTypeOk(httpObj, pdIndex, contentType) != true) {
            return false;
        }
        if (searchString != null) {
            boolean positiveTest = true;
            // The "![...]" form needs at least one character between the brackets; "![]" has
            // length 3 and is searched for literally as a positive string.
            if ((searchString.startsWith("![")) &&
                (searchString.length() >= 4)   &&
                (searchString.endsWith("]"))) {
                positiveTest = false;
            }
            if (positiveTest == true) {
                // -------------------------
                // positiv / normal test for
                //   existence of a string
                //   (not: !["xxx"] syntax)

                // --------------------------------------------
                if ((searchString.startsWith("#")) &&
                    (searchString.endsWith("]"))) {
                    // In the "#<min>-<max>[text]" form, "#2-5[abc]" requires abc to appear 2 to 5
                    // times; a valid form returns right after the counted check and skips the
                    // plain search.
                    MinMax minMax = new MinMax(searchString);
                    if (minMax.isValid() == true) {
                        if (httpContentStringOk(httpObj, 
                                                pdIndex, 
                                                minMax.getNewSearchString(),
                                                minMax.getMin(), 
                                                minMax.getMax()) != true) {
                            return false;
                        }
                        return true;
                    }
                }
                // ----------------------------------------------
                if (httpContentStringOk(httpObj, pdIndex, searchString) != true) {
                    return false;
                }
            }
            else {
                if (httpContentNegativeStringOk(httpObj, 
                                                pdIndex, 
                                                searchString.substring(2,searchString.length() - 1)) != true) {
                    return false;
                }
            }
        }
        return true;
    }  
    // --------------------------------------------------------------------------
    public boolean httpResponseOk(HttpTestURL httpObj, 
                                  int pdIndex, 
                                  int status, 
                                  String contentType, 
                                  String searchString1, 
                                  String operator, 
                                  String searchString2) throws IOException {
        if (status == 304) {
            // -----------------------
            // no content to evaluate
            // on client side cache hit...
            // -----------------------
            return true;
        }
        if (httpObj.getStatus() == 304) {
            // -----------------------
            // no content to evaluate
            // on client side cache hit...
            // -----------------------
            return true;
        }
        // --------------------
        // status, content type
        // --------------------
        if (httpStatusOk(httpObj, pdIndex, status) != true) {
            return false;
        }
        if (httpContentTypeOk(httpObj, pdIndex, contentType) != true) {
            return false;
        }
        // -----------------------------
        // special for two test strings:
        // check for valid operator (1 = or, 2 = and)
        // -----------------------------
        int intOperator = -1;
        // The operator is matched ignoring case; null or any word other than or/and leaves -1, and
        // the response then fails below with a logged message.
        if (operator != null) {
            if (operator.equalsIgnoreCase("or")) {
                intOperator = 1;
            }
            if (operator.equalsIgnoreCase("and")) {
                intOperator = 2;
            }
        }
        if (intOperator == -1) {
            String msg = "*** error: invalid logical operator \"" + 
                         operator + "\" of test strings";
            httpObj.setStatusType(18);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        // --------------------------------------------------------------
        // check for content and execute the two test strings and operator
        // --------------------------------------------------------------
        if (httpObj.hasContent() == false) {
            String msg = "*** error: unable to search strings - received content is empty: " + 
                         httpObj.getShortResultText();
            httpObj.setStatusType(16);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }

        // Both strings are evaluated against the same decoded body, and both are always evaluated,
        // even when the first result already decides the or/and outcome.
        String httpContentString = httpObj.getContentString(HttpLoadTest.charEncoding);

        HttpLoadTestSingleString s1 = 
            new HttpLoadTestSingleString(httpContentString, 
                                         searchString1);
        boolean passed1 = s1.isPassed();
        
        HttpLoadTestSingleString s2 = 
            new HttpLoadTestSingleString(httpContentString, 
                                         searchString2);
        boolean passed2 = s2.isPassed();

        boolean rc = false;
        switch(intOperator) {
            case 1:
                rc = passed1 || passed2;
                break;
            case 2:
                rc = passed1 && passed2;
                break;
            // intOperator can only be 1 or 2 here because of the check above, so this branch only
            // guards that rule.
            default:
                throw new RuntimeException("*** internal error in httpResponseOk() / invalid operator of two test strings ***");
        }
        if (rc == false) {
            String msg = "";
            // The failure message joins only the non-null error texts of the two strings, with
            // --OR-- or --AND-- between them when both exist, and then appends the short result
            // text.
            if (s1.getErrorMessage() != null) {
                msg = "*** error: " + s1.getErrorMessage();
            }
            if (s2.getErrorMessage() != null) {
                if (msg.length() > 0) {
                    if (intOperator == 1) {
                        msg += " --OR-- ";
                    }
                    if (intOperator == 2) {
                        msg += " --AND-- ";
                    }
                    msg += s2.getErrorMessage();
                }
                else {
                    msg = "*** error: " + s2.getErrorMessage();
                }
            }
            msg += ": " + httpObj.getShortResultText();
            httpObj.setStatusType(18);
            log(msg);
            performanceData.setFailed(pdIndex, msg, httpObj, this);
            return false;
        }
        // rc is true whenever this line is reached.
        return rc;
    }
    // --------------------------------------------------------------------------
    



    // --------------------------------------------------------------------------
    // helper methods
    // --------------------------------------------------------------------------
    static String maxTestDurationToString(int maxTestDurationSeconds) {
        // Zero or a negative value means no limit; 60 gives "60 Seconds".
        if (maxTestDurationSeconds <= 0) {
            return "No Limit";
        }
        return "" + maxTestDurationSeconds + " Seconds";
    }
    // --------------------------------------------------------------------------




    // --------------------------------------------------------------------------
    // Test String Format: #<min>-<max>[SOMESTRING]
    // --------------------------------------------------------------------------
    class MinMax {
        /**
         * The fields stay null and -1 unless parsing succeeds; min and newSearchString are always
         * set together, and max stays -1 in the open-ended form "#2-[text]", which disables the
         * upper bound.
         */
        String newSearchString = null;
        int min = -1;
        int max = -1;
        // ----------------------------------------------------------------------
        MinMax(String searchString) {
            // The first '[' must be at index 2 or later, leaving at least one character between
            // the first character and the bracket; the leading '#' itself is checked by the
            // caller, not here.
            int j = searchString.indexOf('[');
            if (j < 2) {
                return;
            }

            StringBuffer minBuffer = new StringBuffer(4);
            // Collects the digits that follow the first character; for "#12-30[x]" this yields
            // "12".
            for (int i = 1; i < searchString.length(); i++) {
                char c = searchString.charAt(i);
                if (c < '0') { 
                    break;
                }
                if (c > '9') { 
                    break;
                }
                minBuffer.append(c);
            }
            if (minBuffer.length() == 0) {
                return;
            }
            // At most 8 digits are accepted, so the value always fits in an int when parsed.
            if (minBuffer.length() > 8) {
                return;
            }


            // k is the index just after the lower bound's digits.
            int k = minBuffer.length() + 1;
            
            // Requires '[', at least one character and a final character after position k; "#3[]"
            // has length 4 and k = 2 > 1, so it is rejected.
            if (k > searchString.length() - 3) { // at least [x<something>]
                return;
            }

            // Exact form "#3[abc]": min and max are both 3, and the search text is taken between
            // '[' and the final character, giving "abc".
            if (searchString.charAt(k) == '[') {
                min = (new Integer(minBuffer.toString())).intValue();
                max = min;
                newSearchString = searchString.substring(k + 1, searchString.length() -1);
                return;
            }
            
            if (searchString.charAt(k) != '-') {
                return;
            }

            // Open-ended form "#2-[abc]": min is 2, max stays -1, and the search text starts at k
            // + 2, giving "abc".
            if (searchString.charAt(k + 1) == '[') {
                min = (new Integer(minBuffer.toString())).intValue();
                newSearchString = searchString.substring(k + 2, searchString.length() -1);
                return;
            }

            StringBuffer maxBuffer = new StringBuffer(4);
            // The upper bound's digits start right after the '-'.
            for (int i = k + 1; i < searchString.length(); i++) {
                char c = searchString.charAt(i);
                if (c < '0') { 
                    break;
                }
                if (c > '9') { 
                    break;
                }
                maxBuffer.append(c);
            }
            if (maxBuffer.length() == 0) {
                return;
            }
            if (maxBuffer.length() > 8) {
                return;
            }
            
            // k is now the index just after the upper bound's digits; for "#2-5[abc]", k = 1 + 1 +
            // 1 + 1 = 4 and the search text is substring(5, 8), which is "abc".
            k = minBuffer.length() + 1 + maxBuffer.length() + 1;
            if (k > searchString.length() - 3) { // at least [x<something>]
                return;
            }
            min = (new Integer(minBuffer.toString())).intValue();
            max = (new Integer(maxBuffer.toString())).intValue();
            newSearchString = searchString.substring(k + 1, searchString.length() -1);
            
        }
        // ----------------------------------------------------------------------
        boolean isValid() {
            // Valid only when parsing reached one of the three assignment points, which are the
            // only places that set min to a non-negative value together with the search text.
            if (min < 0)  { 
                return false;
            }
            if (newSearchString == null) {
                return false;
            }
            return true;
        }
        // ----------------------------------------------------------------------
        int getMin() { return min; }
        // ----------------------------------------------------------------------
        int getMax() { return max; }
        // ----------------------------------------------------------------------
        String getNewSearchString() { return newSearchString; }
        // ----------------------------------------------------------------------
    }
    // --------------------------------------------------------------------------

}
