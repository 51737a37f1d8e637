package syteto.measuringagent;

import syteto.femtowebserver.httpd.Httpd;
import syteto.femtowebserver.lib.Stdout;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.ParseArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * The measuring agent: it measures values of its host on a timer (MeasurementThread) and answers
 * the XML commands that clients (AgentClient) post to /agent/command, served by
 * ExecAgentCommandWeblet on a femto web server.
 * <P>
 * Agent states: 0 stopped, 1 measuring, 2 collecting; the measurement thread runs unless the
 * agent is stopped. The interval is in seconds.
 * <P>
 * The catalog holds host values read from /proc: CPU busy (%), the load average over 1, 5 and 15
 * minutes, and the free memory (MB).
 **/
public class AgentServer {

    private final static int AGENT_STATE_STOPPED = 0;
    private final static int AGENT_STATE_MEASURING = 1;
    private final static int AGENT_STATE_COLLECTING = 2;

    private final static String[] AGENT_STATE_TEXT = { "stopped", "measuring", "collecting" };

    /**
     * 2 seconds between measurements until a client sets another interval.
     */
    private final static int DEFAULT_MEASUREMENT_INTERVAL = 2;
    private final static String COMMAND_URL = "/agent/command";
    private final static String COMMAND_WEBLET = "/syteto/measuringagent/ExecAgentCommandWeblet";

    // catalog item ids of the host values
    private final static int ID_CPU_BUSY = 1;
    private final static int ID_LOAD_AVERAGE_1 = 2;
    private final static int ID_LOAD_AVERAGE_5 = 3;
    private final static int ID_LOAD_AVERAGE_15 = 4;
    private final static int ID_FREE_MEMORY = 5;

    public static String agentInfoText = "Measuring Agent " + System.getProperty("os.name") + " V4.1-C";
    public static String agentDescription = "CPU, load average and memory of the host";

    /** held by the command weblet while it reports a command to clientCommandEvent */
    public final static Object clientEventLock = new Object();

    static AgentServer agentServerInstance = null;

    /** the directory of the configuration files */
    static String workingDir = System.getProperty("user.dir");

    private static int port = ProxySnifferSettings.dataCollectorDefaultPort;
    private static String agentIdText = null;
    /**
     * Kept in static fields, so there is one agent per JVM. startServer resets them.
     */
    private static int agentState = AGENT_STATE_MEASURING;
    private static int measurementInterval = DEFAULT_MEASUREMENT_INTERVAL;
    private static Catalog catalog = null;
    private static MeasurementThread measurementThread = null;

    // /proc/stat CPU counters of the previous measurement
    private long lastCpuTotal = 0;
    private long lastCpuIdle = 0;

    //=========================================================================
    public static void main(String[] args) {
        if (ParseArgs.hasOption(args, "-h") || ParseArgs.hasOption(args, "-help")) {
            System.out.println("usage: java syteto.measuringagent.AgentServer [-port <port>] [-bind <ip-address>]");
            System.out.println("");
            System.out.println("-port <port>        ->> the port of the agent (default = " + ProxySnifferSettings.dataCollectorDefaultPort + ")");
            System.out.println("-bind <ip-address>  ->> binds the server port to a particular ip-address");
            return;
        }

        Integer portParam = ParseArgs.getInteger(args, "-port");
        int serverPort = ProxySnifferSettings.dataCollectorDefaultPort;
        if (portParam != null) {
            serverPort = portParam.intValue();
        }
        String bindAddress = ParseArgs.getString(args, "-bind");

        try {
            Httpd httpd = startServer(serverPort, bindAddress);
            // the web server runs as a daemon thread: main stays alive while it runs
            while (httpd.isAlive()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        } catch (Exception e) {
            Stdout.log(e);
            System.exit(1);
        }
        Stdout.log("measuring agent stopped");
        // Exits with 1 whenever the server stops, as well as on a start error.
        System.exit(1);
    }

    //=========================================================================
    /**
     * Sets up the agent (state measuring, the default catalog) and starts its web server and
     * measurement thread.
     * @param bindAddress null for all addresses of the host
     **/
    static Httpd startServer(int serverPort, String bindAddress) throws Exception {
        // State and catalog are set before the web server starts, so the first command already
        // finds a catalog.
        port = serverPort;
        agentServerInstance = new AgentServer();
        catalog = createDefaultCatalog();
        agentState = AGENT_STATE_MEASURING;
        measurementInterval = DEFAULT_MEASUREMENT_INTERVAL;

        Httpd httpd = new Httpd();
        Httpd.setTimeZone(ProxySnifferSettings.getTimeZone());
        // Used if the host name can't be looked up.
        String serverName = "127.0.0.1";
        try {
            serverName = InetAddress.getLocalHost().getHostName();
        } catch (Exception nx) {
        }
        httpd.setServerName(serverName);
        httpd.setServerPort(serverPort);
        if (bindAddress != null) {
            httpd.setBindAddress(bindAddress);
        }
        httpd.addUrlFileMapping(COMMAND_URL, COMMAND_WEBLET);
        httpd.setDaemon(true);
        httpd.start();

        Stdout.log(agentInfoText + " (" + getAgentIdText() + ") on port " + serverPort);
        // Started after the web server, with the state just set to measuring.
        applyAgentState();
        return httpd;
    }

    //=========================================================================
    private static Catalog createDefaultCatalog() {
        Catalog c = new Catalog(null);
        c.addItem(new CatalogItem(ID_CPU_BUSY, "CPU Busy", "%", true));
        c.addItem(new CatalogItem(ID_LOAD_AVERAGE_1, "Load Average 1 Minute", "processes", true));
        c.addItem(new CatalogItem(ID_LOAD_AVERAGE_5, "Load Average 5 Minutes", "processes", true));
        c.addItem(new CatalogItem(ID_LOAD_AVERAGE_15, "Load Average 15 Minutes", "processes", true));
        c.addItem(new CatalogItem(ID_FREE_MEMORY, "Free Memory", "MB", true));
        return c;
    }

    //=========================================================================
    /**
     * Called by the command weblet after each command it has executed (holding clientEventLock).
     * A new state, interval or configuration takes effect at once.
     * @param commandType the command (ExecAgentCommandWeblet.getCommandTypeValue)
     **/
    public static void clientCommandEvent(int commandType, String receivedXml) {
        // 3 setagentstate, 4 setinterval, 10 loadconfiguration
        if ((commandType == 3) || (commandType == 4) || (commandType == 10)) {
            applyAgentState();
        }
    }

    //=========================================================================
    /** stops the measurement thread and, unless the agent is stopped, starts a new one */
    private static synchronized void applyAgentState() {
        if (measurementThread != null) {
            measurementThread.shutdown();
            measurementThread.interrupt();
            measurementThread = null;
        }
        // In the stopped state no thread runs. Setting measuring or collecting again starts a new
        // one.
        if (agentState != AGENT_STATE_STOPPED) {
            measurementThread = new MeasurementThread();
            measurementThread.setDaemon(true);
            measurementThread.start();
        }
    }

    //=========================================================================
    /** the id of the agent: the name of its host */
    public static String getAgentIdText() {
        if (agentIdText == null) {
            String host = "localhost";
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
            }
            agentIdText = host.replaceAll("[^A-Za-z0-9.-]", "_");
        }
        return agentIdText;
    }

    public static int getPort() {
        return port;
    }

    public static int getAgentState() {
        return agentState;
    }

    /** 0 stopped, 1 measuring, 2 collecting; other values are ignored */
    public static void setAgentState(int state) {
        if ((state >= 0) && (state < AGENT_STATE_TEXT.length)) {
            agentState = state;
        }
    }

    public static String agentStateToString(int state) {
        if ((state >= 0) && (state < AGENT_STATE_TEXT.length)) {
            return AGENT_STATE_TEXT[state];
        }
        return "unknown";
    }

    /** @return the state of the text, -1 if unknown */
    public static int stringToAgentState(String stateText) {
        for (int i = 0; i < AGENT_STATE_TEXT.length; i++) {
            if (AGENT_STATE_TEXT[i].equalsIgnoreCase(stateText)) {
                return i;
            }
        }
        return -1;
    }

    /** seconds */
    public static int getMeasurementInterval() {
        return measurementInterval;
    }

    /** seconds; values below 1 are ignored */
    public static void setMeasurementInterval(int interval) {
        if (interval >= 1) {
            measurementInterval = interval;
        }
    }

    public static Catalog getCatalog() {
        return catalog;
    }

    /** the absolute path of a file in the agent's working directory */
    public static String getAbsolutePath(String fileName) {
        return new File(workingDir, fileName).getAbsolutePath();
    }

    //=========================================================================
    /**
     * Measures the values of the items and stores them with the time of the measurement. A value
     * that can't be read keeps its last measurement.
     **/
    void setMeasuredValues(CatalogItem[] items) {
        // One time stamp for the whole pass, so all items of a measurement share the same time.
        long timeStamp = System.currentTimeMillis();
        for (int i = 0; i < items.length; i++) {
            // One failing item is logged and skipped; the others are still measured.
            try {
                float value = measure(items[i].getId());
                // A negative value (unknown id) leaves the item with its last value and time.
                if (value >= 0) {
                    items[i].setValue(value, timeStamp);
                }
            } catch (IOException e) {
                Stdout.log("unable to measure '" + items[i].getName() + "': " + e);
            }
        }
    }

    //=========================================================================
    /** @return the value, -1 for an unknown id */
    private float measure(int id) throws IOException {
        switch (id) {
            case ID_CPU_BUSY:
                return measureCpuBusy();
            case ID_LOAD_AVERAGE_1:
                return readLoadAverage(0);
            case ID_LOAD_AVERAGE_5:
                return readLoadAverage(1);
            case ID_LOAD_AVERAGE_15:
                return readLoadAverage(2);
            case ID_FREE_MEMORY:
                // /proc/meminfo gives kB. For example, 2048000 kB becomes 2000 MB.
                return readMemInfo("MemFree:") / 1024f;
        }
        return -1;
    }

    //=========================================================================
    /**
     * The CPU busy percentage since the previous measurement (since boot the first time), from
     * the first line of /proc/stat: user nice system idle iowait irq softirq steal.
     **/
    private synchronized float measureCpuBusy() throws IOException {
        StringTokenizer tok = new StringTokenizer(readFirstLine("/proc/stat"));
        tok.nextToken(); // "cpu"
        long total = 0;
        long idle = 0;
        // At most the first eight counters are summed. Fields 3 and 4 (idle and iowait) count as
        // idle.
        for (int i = 0; tok.hasMoreTokens() && i < 8; i++) {
            long ticks = Long.parseLong(tok.nextToken());
            total += ticks;
            if ((i == 3) || (i == 4)) {
                idle += ticks;
            }
        }
        long deltaTotal = total - lastCpuTotal;
        long deltaIdle = idle - lastCpuIdle;
        lastCpuTotal = total;
        lastCpuIdle = idle;
        // With no ticks since the last call, the result is 0, which avoids dividing by zero.
        if (deltaTotal <= 0) {
            return 0;
        }
        // For example, totals 1000 to 1200 and idle 800 to 950 give 100 * (200 - 150) / 200 = 25%.
        return 100f * (deltaTotal - deltaIdle) / deltaTotal;
    }

    //=========================================================================
    /** field 0, 1 or 2 of /proc/loadavg */
    private static float readLoadAverage(int field) throws IOException {
        StringTokenizer tok = new StringTokenizer(readFirstLine("/proc/loadavg"));
        for (int i = 0; i < field; i++) {
            tok.nextToken();
        }
        return Float.parseFloat(tok.nextToken());
    }

    //=========================================================================
    /** the kB value of a line of /proc/meminfo */
    private static float readMemInfo(String key) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith(key)) {
                    StringTokenizer tok = new StringTokenizer(line.substring(key.length()));
                    return Float.parseFloat(tok.nextToken());
                }
            }
        } finally {
            // The reader is closed on every path, including the return from inside the loop.
            r.close();
        }
        throw new IOException(key + " not found in /proc/meminfo");
    }

    //=========================================================================
    private static String readFirstLine(String fileName) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(fileName));
        try {
            String line = r.readLine();
            // An empty file becomes an IOException, which setMeasuredValues logs per item.
            if (line == null) {
                throw new IOException(fileName + " is empty");
            }
            return line;
        } finally {
            r.close();
        }
    }
}
