package syteto.generator;

import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarExtractorLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.proxysniffer.ProxySnifferVarSourceUserInputField;
import syteto.utils.ExternalParamFile;
import syteto.utils.NextProxyConfig;
import java.io.PrintWriter;

/**
 * Writes the Java source of a load test program. The statements emitted by writeMain run in the
 * generated main in the same order they are printed here.
 */
public class CreateLoadtestProgram
    {
    /**
     * Only its param count is used here; a count above 0 makes main read EXTERNAL_PARAM_FILE.
     */
    private ExternalParamFile externalParamFile = new ExternalParamFile();
    /**
     * Used as the generated class name, the info text and the base of the proposed file name.
     */
    private String strippedFileName = null;
    /**
     * Non-null adds proxy warnings and passes the proxy hosts and ports to performanceData.
     */
    private NextProxyConfig nextProxyConfig = null;
    /**
     * Value 2 adds a content test warning to the console and the test description; other values
     * add nothing here.
     */
    private int contentTestAlgorithm = 0;
    /**
     * Non-null makes main load an embedded PKCS#12 certificate.
     */
    private String pkcs12String = null;
    /**
     * True makes main open the PKCS#12 certificate zip file.
     */
    private boolean pkcs12Option = false;


    /**
     * Emits main(String[]): help text, argument parsing, input files, plug-ins, thread ramp-up,
     * then the wait loop with periodic, abort and final dumps. RequestSteps and maxThreadSteps
     * become PAGE_BREAKS and MAX_THREAD_STEPS. innerLoopStackStatistic supplies test description
     * lines.
     */
    private void writeMain(ProxySnifferVarSourceHandler varSourceHandler, ProxySnifferVarHandler varHandler,
                           PrintWriter TestWriter, int RequestSteps, int maxThreadSteps,
                           InnerLoopStackStatistic innerLoopStackStatistic)
        {
        // user input fields
        ProxySnifferVarSourceDataInstance [] userInputFields = varSourceHandler.getVarSources(3);


        TestWriter.println("");
        TestWriter.println("");
        TestWriter.println("");
        TestWriter.println("	/**");
        TestWriter.println("	 * Main program. Starts the test and waits until all have been done.");
        TestWriter.println("	 */");
        TestWriter.println("	public static void main(String[] args)");
        TestWriter.println("	{");
        TestWriter.println("		// check command line argument -h or -help");
        TestWriter.println("		if ((ParseArgs.hasOption(args, \"-h\")) || (ParseArgs.hasOption(args, \"-help\")))");
        TestWriter.println("		{");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"Help - Proxy Sniffer Load Test Program:\");");
        TestWriter.println("			System.out.println();");
        if (userInputFields.length > 0)
            {
            for (int i=0; i < userInputFields.length; i++)
                {
                // Every source returned for 3 is cast to a user input field, and the same cast is
                // repeated in each loop over userInputFields below. Any other source type would
                // throw ClassCastException during generation.
                ProxySnifferVarSourceUserInputField varSource = (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                String varLabelText = varSource.getVarLabelText();
                varSource.getDefaultValue();

                // varName is written unescaped into the emitted string literal; only the label
                // text passes through StringToJava.convert.
                TestWriter.print("			System.out.println(\"-" + varName + " <user-input-field>");
                // Pads so the " ->>" column lines up across user input field lines. 20 minus the
                // name length spaces are printed, e.g. 16 for a 4-character name; names of 20 or
                // more characters get none.
                int k = 20;
                while (k-- > varName.length())
                    TestWriter.print(" ");
                TestWriter.println(" ->> required argument: " + StringToJava.convert(varLabelText) + "\");");
                }

            TestWriter.println("			System.out.println();");
            }
        TestWriter.println("			System.out.println(\"-u <number>              ->> required argument: number of concurrent users\");");
        TestWriter.println("			System.out.println(\"-d <seconds>             ->> required argument: planned test duration in seconds (default: 30, 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-t <seconds>             ->> required argument: request timeout per url in seconds\");");
        TestWriter.println("			System.out.println(\"-log | -nolog            ->> required argument: enable/disable log output to additional log file\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-sdelay <milliseconds>   ->> startup delay time between concurrent users in milliseconds (default: 200)\");");
        TestWriter.println("			System.out.println(\"-maxloops <number>       ->> maximum number of loops per user (default: 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-downlink <kbps>         ->> maximum downlink network bandwidth per user in kilobits per second (default: 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-uplink <kbps>           ->> maximum uplink network bandwidth per user in kilobits per second (default: 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-multihomed <filename>   ->> use serveral client ip addresses - file format: <addr1>, <addr2>, ... (all on the same line)\");");
        TestWriter.println("			System.out.println(\"-sampling <seconds>      ->> statistic sampling interval in seconds (default: 15)\");");
        TestWriter.println("			System.out.println(\"-percpage <percent>      ->> additional sampling rate per web page call in percent (default: 100)\");");
        TestWriter.println("			System.out.println(\"-percurl <percent>       ->> additional sampling rate per url call in percent (default: 0)\");");
        TestWriter.println("			System.out.println(\"-percurlopt <level>      ->> extended sampling level per url call, see application reference manual (default: 0 = disabled)\");");
        TestWriter.println("			System.out.println(\"-maxerrsnap <number>     ->> maximum number of error snapshots per url (default: 30, 0 = unlimited)\");");
        TestWriter.println("			System.out.println(\"-collect <host>[:<port>] ->> collect additional data from external measuring agents (data collectors)\");");
        TestWriter.println("			System.out.println(\"-res <filename>          ->> overrides the default name of the binary output file\");");
        TestWriter.println("			System.out.println(\"-nores                   ->> disables to create the binary output file\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-ssl <version>           ->> set SSL version: possible options are \\\"all\\\" (default), \\\"v2\\\", \\\"v3\\\" or \\\"tls\\\"\");");
        TestWriter.println("			System.out.println(\"-sslcache <seconds>      ->> timeout of user-related SSL session cache (default: 300, 0 = cache disabled)\");");
        TestWriter.println("			System.out.println(\"-sslcreset               ->> reset user-related SSL session cache per loop\");");
        TestWriter.println("			System.out.println(\"-sslcmode                ->> apply SSL/HTTPS compatibility workarounds for deficient SSL servers\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-dl                      ->> debug common data of all loops (web surfing sessions) to standard output\");");
        TestWriter.println("			System.out.println(\"-dh                      ->> debug HTTP protocol headers to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dc                      ->> debug HTML and javascript content to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dC                      ->> debug cookies to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dK                      ->> debug keep-alive (socket pool) to standard output, includes the -dl option\");");
        TestWriter.println("			System.out.println(\"-dssl                    ->> debug SSL handshake (https) to standard output, includes the -dl and the -dK option\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-tz <timezone>           ->> set time zone (see Application Reference Manual: supported time zones)\");");
        TestWriter.println("			System.out.println(\"-dgs a|c                 ->> set number format (decimal group separator) a = '  c = ,\");");
        TestWriter.println("			System.out.println(\"-annotation <text>       ->> adds an annotation for this test run\");");
        TestWriter.println("			System.out.println();");
        TestWriter.println("			System.out.println(\"-h                       ->> display this help text\");");
        TestWriter.println("			System.out.println(\"-help                    ->> display this help text\");");
        TestWriter.println("			System.out.println();");
        // Help output exits with -1 before anything else is initialized.
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		System.out.println(\"+----------------------------------------------------------------+\");");
        TestWriter.println("		System.out.println(\"| Welcome to the Proxy Sniffer Load Test Program.                |\");");
        TestWriter.println("		System.out.println(\"| Additional help available with program argument \\\"-help\\\"        |\");");
        TestWriter.println("		System.out.println(\"| Procedure Copyright by Example Software Vendor                 |\");");
        TestWriter.println("		System.out.println(\"| All rights reserved                                            |\");");
        TestWriter.println("		System.out.println(\"+----------------------------------------------------------------+\");");
        TestWriter.println("		");
        if (nextProxyConfig != null)
            {
            TestWriter.println("		");
            TestWriter.println("		System.out.println();");
            TestWriter.println("		System.out.println(\"*** warning: loadtest over http(s) proxy ***\");");
            TestWriter.println("		");
            }
        if (contentTestAlgorithm == 2)
            {
            TestWriter.println("		");
            TestWriter.println("		System.out.println();");
            TestWriter.println("		System.out.println(\"*** warning: url content test disabled ***\");");
            TestWriter.println("		");
            }
        // Decided at generation time: the SSL init call is emitted only if
        // ProxySnifferSettings.key has SSL enabled while generating.
        if (ProxySnifferSettings.key.isSslEnabled())
            {
            TestWriter.println("		// initialize ssl/https support");
            TestWriter.println("		SSLInit.execute();");
            TestWriter.println("		");
            }
        TestWriter.println("		// set default character set for response content tests");
        // Set before the input file readers are created, which are also given prxCharEncoding.
        TestWriter.println("		setCharEncoding(prxCharEncoding);");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -tz <timezone>");
        TestWriter.println("		String timeZoneString = ParseArgs.getString(args, \"-tz\");");
        TestWriter.println("		if (timeZoneString != null)");
        // Upper-cased before use. ZoneTime is set here, before any thread start message prints a
        // date.
        TestWriter.println("			defaultTimeZone = timeZoneString.toUpperCase(); // set time zone?");
        TestWriter.println("		ZoneTime.setDefaultTimeZone(defaultTimeZone);");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dgs a|c");
        TestWriter.println("		String dgs = ParseArgs.getString(args, \"-dgs\");");
        TestWriter.println("		if (dgs != null)");
        TestWriter.println("		{");
        // Any -dgs value other than a or c keeps the current separator.
        TestWriter.println("			if (dgs.equalsIgnoreCase(\"a\"))");
        TestWriter.println("				defaultNumberGroupingSeparator = '\\'';");
        TestWriter.println("			if (dgs.equalsIgnoreCase(\"c\"))");
        TestWriter.println("				defaultNumberGroupingSeparator = ',';");
        TestWriter.println("		}");
        TestWriter.println("		Lib.setDefaultNumberGroupingSeparator(defaultNumberGroupingSeparator);");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -annotation <text>");
        TestWriter.println("		String testRunAnnotation = ParseArgs.getString(args, \"-annotation\");");
        TestWriter.println("		if (testRunAnnotation != null)");
        TestWriter.println("		{");
        // Strips one pair of enclosing double quotes. For example, "Run 1" given with its quotes
        // becomes Run 1.
        TestWriter.println("			if (testRunAnnotation.startsWith(\"\\\"\") && testRunAnnotation.endsWith(\"\\\"\"))");
        TestWriter.println("				testRunAnnotation = testRunAnnotation.substring(1, testRunAnnotation.length() - 1);");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -ssl");
        TestWriter.println("		String newSslProtocolVersion = ParseArgs.getString(args, \"-ssl\");");
        TestWriter.println("		if (newSslProtocolVersion != null)");
        TestWriter.println("		{");
        // Any value other than v2, v3 or tls, including all, leaves sslProtocolVersion unchanged.
        TestWriter.println("			if (newSslProtocolVersion.equalsIgnoreCase(\"v2\"))");
        TestWriter.println("				sslProtocolVersion = \"v2\";");
        TestWriter.println("			if (newSslProtocolVersion.equalsIgnoreCase(\"v3\"))");
        TestWriter.println("				sslProtocolVersion = \"v3\";");
        TestWriter.println("			if (newSslProtocolVersion.equalsIgnoreCase(\"tls\"))");
        TestWriter.println("				sslProtocolVersion = \"tls\";");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -sslcache <seconds>");
        TestWriter.println("		Integer newSslSessionCacheTimeout = ParseArgs.getInteger(args, \"-sslcache\");");
        TestWriter.println("		if (newSslSessionCacheTimeout != null)");
        TestWriter.println("			sslSessionCacheTimeout = newSslSessionCacheTimeout.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -sslcreset");
        TestWriter.println("		sslcreset = ParseArgs.hasOption(args, \"-sslcreset\");// reset ssl session cache at start of each loop?");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -sslcmode");
        TestWriter.println("		sslcmode = ParseArgs.hasOption(args, \"-sslcmode\");  // enable ssl/https compatibility workarounds?");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dl");
        TestWriter.println("		debugLoops = ParseArgs.hasOption(args, \"-dl\");      // debug loops?");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dh");
        TestWriter.println("		debugHttp = ParseArgs.hasOption(args, \"-dh\");       // debug http?");
        // -dh, -dc, -dC and -dK each force -dl on.
        TestWriter.println("		if (debugHttp)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dc");
        TestWriter.println("		debugContent = ParseArgs.hasOption(args, \"-dc\");    // debug content?");
        TestWriter.println("		if (debugContent)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dC");
        TestWriter.println("		debugCookies = ParseArgs.hasOption(args, \"-dC\");    // debug cookies?");
        TestWriter.println("		if (debugCookies)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        TestWriter.println("		// check command line argument -dK");
        TestWriter.println("		debugKeepAlive = ParseArgs.hasOption(args, \"-dK\");  // debug keep.alive (socket pool)?");
        TestWriter.println("		if (debugKeepAlive)");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("		");
        // -dssl is handled after -dK on purpose. If this block ran before the -dK assignment, a
        // missing -dK would reset debugKeepAlive to false.
        TestWriter.println("		// check command line argument -dssl");
        TestWriter.println("		debugSsl = ParseArgs.hasOption(args, \"-dssl\");      // debug keep.alive (socket pool)?");
        TestWriter.println("		if (debugSsl)");
        TestWriter.println("		{");
        TestWriter.println("			debugLoops = true;");
        TestWriter.println("			debugKeepAlive = true;");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// get startup delay");
        // long, while the parsed value is an Integer converted with intValue().
        TestWriter.println("		long startupDelay = 200;    // startup delay time between concurrent users in milliseconds");
        TestWriter.println("		Integer newStartupDelay = ParseArgs.getInteger(args, \"-sdelay\");");
        TestWriter.println("		if (newStartupDelay != null)");
        TestWriter.println("			startupDelay = newStartupDelay.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum loops per user");
        TestWriter.println("		int maxLoops = 0;  // maximum loops per user, 0 = unlimited");
        TestWriter.println("		Integer newLoops = ParseArgs.getInteger(args, \"-maxloops\");");
        TestWriter.println("		if (newLoops != null)");
        TestWriter.println("			maxLoops = newLoops.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum downlink network bandwidth per user (default = unlimited)");
        TestWriter.println("		Integer newDownlinkBandwidth = ParseArgs.getInteger(args, \"-downlink\");");
        TestWriter.println("		if (newDownlinkBandwidth != null)");
        TestWriter.println("			downlinkBandwidth = newDownlinkBandwidth.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum uplink network bandwidth per user (default = unlimited)");
        TestWriter.println("		Integer newUplinkBandwidth = ParseArgs.getInteger(args, \"-uplink\");");
        TestWriter.println("		if (newUplinkBandwidth != null)");
        TestWriter.println("			uplinkBandwidth = newUplinkBandwidth.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get statistic sampling interval");
        TestWriter.println("		int samplingInterval = 15;  // statistic sampling interval in seconds");
        TestWriter.println("		Integer newSamplingInterval = ParseArgs.getInteger(args, \"-sampling\");");
        TestWriter.println("		if (newSamplingInterval != null)");
        TestWriter.println("			samplingInterval = newSamplingInterval.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get additional sampling rate per web page call");
        TestWriter.println("		int percentilePageSampling = 100;  // additional sampling rate per web page call in percent");
        TestWriter.println("		Integer newPercentilePageSampling = ParseArgs.getInteger(args, \"-percpage\");");
        TestWriter.println("		if (newPercentilePageSampling != null)");
        TestWriter.println("			percentilePageSampling = newPercentilePageSampling.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get additional sampling rate per url call");
        TestWriter.println("		int percentileUrlSampling = 0;  // additional sampling rate per url call in percent");
        TestWriter.println("		Integer newPercentileUrlSampling = ParseArgs.getInteger(args, \"-percurl\");");
        TestWriter.println("		if (newPercentileUrlSampling != null)");
        TestWriter.println("			percentileUrlSampling = newPercentileUrlSampling.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get extended sampling level per url call");
        TestWriter.println("		int percentileUrlSamplingAddOption = 0;  // extended sampling level per url call, 0 = disabled");
        TestWriter.println("		Integer newPercentileUrlSamplingAddOption = ParseArgs.getInteger(args, \"-percurlopt\");");
        TestWriter.println("		if (newPercentileUrlSamplingAddOption != null)");
        TestWriter.println("			percentileUrlSamplingAddOption = newPercentileUrlSamplingAddOption.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// get maximum number of error snapshots");
        TestWriter.println("		int maxErrorSnapshots = 30;");
        TestWriter.println("		Integer newMaxErrorSnapshots = ParseArgs.getInteger(args, \"-maxerrsnap\");");
        TestWriter.println("		if (newMaxErrorSnapshots != null)");
        TestWriter.println("			maxErrorSnapshots = newMaxErrorSnapshots.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// single user mode ?");
        // -singleuser is parsed here but is not listed in the help text.
        TestWriter.println("		boolean singleUserMode = ParseArgs.hasOption(args, \"-singleuser\");");
        TestWriter.println("		");
        TestWriter.println("		// get required input arguments");
        TestWriter.println("		int parallelThreads = 0;     // number of concurrent users");
        TestWriter.println("		int requestTimeout = 0;      // request timeout in seconds");
        TestWriter.println("		");
        TestWriter.println("		System.out.println();");
        TestWriter.println("		");
        // User input fields are read or asked for first, in array order, before -u, -d and -t.
        if (userInputFields.length > 0)
            {
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                varSource.getVarLabelText();
                String defaultValue = varSource.getDefaultValue();


                TestWriter.println("		// parse -" + varName + " argument or ask --> <user-input-field>: proposed value = \"" + StringToJava.convert(defaultValue) + "\"");

                TestWriter.println("		try");
                TestWriter.println("		{");
                // The emitted code assigns to a field named exactly varName and reads a constant
                // USER_INPUT_FIELD_ followed by varName. The generated class must declare both, or
                // it will not compile. varName is inserted without escaping, so it must be a plain
                // Java identifier.
                TestWriter.println("			" + varName + " = UserInputField.readFromObjectString(" + "USER_INPUT_FIELD_" + varName + ").readUserInputValue(args);");

                // Strips one pair of enclosing double quotes from the value read, as done for
                // -annotation.
                TestWriter.println("			if (" + varName + ".startsWith(\"\\\"\") && " + varName + ".endsWith(\"\\\"\"))");
                TestWriter.println("				" + varName + " = " + varName + ".substring(1, " + varName + ".length() - 1);");

                TestWriter.println("		}");
                TestWriter.println("		catch (IOException ie)");
                TestWriter.println("		{");
                TestWriter.println("			System.out.println(\"*** INTERNAL ERROR: invalid user input field object-string declaration for '" + varName + "' ***\");");
                TestWriter.println("			ie.printStackTrace();");
                TestWriter.println("			System.exit(-2);");
                TestWriter.println("		}");
                TestWriter.println("		");
                }
            }
        TestWriter.println("		// parse -u argument or ask --> <number of concurrent users>");
        // A null result exits with -1. The same rule applies to -d and -t; the prompt defaults are
        // 1 user, 30 seconds and 60 seconds.
        TestWriter.println("		Integer i = ParseArgs.getIntegerOrAsk(args, \"-u\", \"Concurrent Users, <RETURN>=1 : \", new Integer(1));");
        TestWriter.println("		if (i == null)");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		else");
        TestWriter.println("			parallelThreads = i.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// parse -d argument or ask --> <test duration in seconds>");
        TestWriter.println("		i = ParseArgs.getIntegerOrAsk(args, \"-d\", \"Test Duration in Seconds, <RETURN>=30 : \", new Integer(30));");
        TestWriter.println("		if (i == null)");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		else");
        TestWriter.println("			maxTestDuration = i.intValue();");
        TestWriter.println("		");
        TestWriter.println("		// parse -t argument or ask --> <request timeout in seconds>");
        TestWriter.println("		i = ParseArgs.getIntegerOrAsk(args, \"-t\", \"HTTP Request Timeout per URL in Seconds, <RETURN>=60 : \", new Integer(60));");
        TestWriter.println("		if (i == null)");
        TestWriter.println("			System.exit(-1);");
        TestWriter.println("		else");
        TestWriter.println("			requestTimeout = i.intValue();");
        TestWriter.println("		");
        // Must come after the -u value is known, because the proposed name depends on
        // parallelThreads. The result and log file names below are built from genericFileName.
        // strippedFileName is inserted without escaping here and is also used as the generated
        // class name, so it must be a valid Java class name.
        TestWriter.println("		String genericFileName = PerformanceData.proposeFileName(\"" + strippedFileName + "\", parallelThreads);");
        TestWriter.println("		");
        TestWriter.println("		// auto-configure binary result file");
        // -nores takes precedence: -res is then ignored and resultFile is not assigned here.
        TestWriter.println("		if (!ParseArgs.hasOption(args, \"-nores\"))");
        TestWriter.println("		{");
        TestWriter.println("			String newResultFile = ParseArgs.getString(args, \"-res\");");
        TestWriter.println("			if (newResultFile == null)");
        TestWriter.println("				resultFile = genericFileName + \".prxres\";");
        TestWriter.println("			else");
        TestWriter.println("				resultFile = newResultFile;");
        TestWriter.println("			System.out.println(\"Result File : \" + resultFile);");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		// check if log file desired");
        TestWriter.println("		String logFileName = null;");
        // -nolog takes precedence over -log. With neither option the user is asked, and <RETURN>
        // means no log file.
        TestWriter.println("		if (!ParseArgs.hasOption(args, \"-nolog\"))");
        TestWriter.println("		{");
        TestWriter.println("			if (ParseArgs.hasOption(args, \"-log\"))");
        TestWriter.println("				logFileName = genericFileName + \".log\";");
        TestWriter.println("			else");
        TestWriter.println("			{");
        TestWriter.println("				String[] yes = { \"yes\", \"y\", \"1\", \"+\" };");
        TestWriter.println("				String[] no = { \"no\", \"n\", \"0\", \"-\" };");
        TestWriter.println("				if (ParseArgs.askBoolean(\"Create Log File [y/n], <RETURN>=no : \", yes, no, false))");
        TestWriter.println("					logFileName = genericFileName + \".log\";");
        TestWriter.println("			}");
        TestWriter.println("		}");
        TestWriter.println("		if (logFileName != null)");
        TestWriter.println("		{");
        TestWriter.println("			System.out.println(\"Log File Name  : \" + logFileName);");
        TestWriter.println("			logFile = openLogFile(logFileName);");
        TestWriter.println("		}");
        TestWriter.println("		");
        // Emitted only when the generator holds a certificate string. In the emitted code,
        // pkcs12String is a name in the generated class. If loading fails, main returns instead of
        // exiting, so no user thread is started.
        if (pkcs12String != null)
            {
            TestWriter.println("		// load embedded PKCS#12 client certificate");
            TestWriter.println("		try");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println();");
            TestWriter.println("			System.out.println(\"-- embedded PKCS#12 client certificate --\");");
            TestWriter.println("			pkcs12Container = new PKCS12Container(pkcs12String);");
            TestWriter.println("			System.out.println(pkcs12Container.getActiveItem().dump());");
            TestWriter.println("		}");
            TestWriter.println("		catch (Exception e)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println();");
            TestWriter.println("			System.out.println(\"*** error: unable to load embedded PKCS#12 client certificate ***\");");
            TestWriter.println("			e.printStackTrace();");
            TestWriter.println("			return;");
            TestWriter.println("		}");
            TestWriter.println("		");
            }

        // read input files
        ProxySnifferVarSourceDataInstance [] varSources = varSourceHandler.getVarSources(2);

        // One try wraps both opening every input file and reading the first line of the global
        // ones. Any IOException in either part exits with -2. With no input files nothing is
        // emitted, and the global section is skipped too.
        if (varSources.length > 0)
            {
            TestWriter.println("		// initialize input files");
            TestWriter.println("		try");
            TestWriter.println("		{");
            for (int i=0; i < varSources.length; i++)
                {
                ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile)varSources[i];

                // Only eofAction 1 reopens the file at EOF; every other value stops reading.
                String eofAction = "AbstractInputFileReader.EOF_STOP_READ";
                if (varSource.getEofAction() == 1)
                    eofAction = "AbstractInputFileReader.EOF_REOPEN_FILE";

                // Line order 1 emits a sequential reader and 2 a random one; any other value emits
                // no reader for this file.
                if (varSource.getLineOrder() == 1)
                    {
                    // line order sequential

                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + " = new VarInputFileReader(\"" + varSource.getFilename() + "\", \"" + StringToJava.convert(varSource.getCommentTag()) + "\", \"" + StringToJava.convert(varSource.getVarDelimiter()) + "\", " + eofAction + ", prxCharEncoding);");
                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + ".setTrimValues(" + varSource.trimExtractedVars() + ");");
                    }

                if (varSource.getLineOrder() == 2)
                    {
                    // line order random

                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + " = new VarRandomInputFileReader(\"" + varSource.getFilename() + "\", \"" + StringToJava.convert(varSource.getCommentTag()) + "\", \"" + StringToJava.convert(varSource.getVarDelimiter()) + "\", " + eofAction + ", prxCharEncoding);");
                    TestWriter.println("			" + varSource.getFilenameAsJavaVar() + ".setTrimValues(" + varSource.trimExtractedVars() + ");");
                    }
                }


            // read first line from global input files
            ProxySnifferVarSourceTextfile [] globalVarSources = varSourceHandler.getVarSourceTextfiles(3);
            // Global files get exactly one line read here, before any user thread exists. EOF on
            // that read exits with -2.
            if (globalVarSources.length > 0)
                {
                TestWriter.println("			");
                TestWriter.println("			// read next line from input file: scope = global");
                for (int i=0; i < globalVarSources.length; i++)
                    {
                    TestWriter.println("			if (!" + globalVarSources[i].getFilenameAsJavaVar() + ".getNextLine())");
                    TestWriter.println("			{");
                    TestWriter.println("				System.out.println(\"*** ERROR: EOF OF GLOBAL INPUT FILE ***\");");
                    TestWriter.println("				System.exit(-2);");
                    TestWriter.println("			}");
                    }

                // create var extractor code for global input file vars
                ProxySnifferVar [] vars = varHandler.getVars(3);
                // Sorted so the emitted assignments follow variable name order.
                ProxySnifferVarHandler.sortByName(vars);

                for (int i = 0; i < vars.length; i++)
                    {
                    // Every extractor returned for 30 is cast to an input file extractor, and its
                    // source to a text file. A different type throws ClassCastException during
                    // generation.
                    ProxySnifferVarExtractorDataInstance [] varExtractors = vars[i].getVarExtractors(30);

                    for (int j = 0; j < varExtractors.length; j++)
                        {
                        ProxySnifferVarExtractorInputFile varExtractor = (ProxySnifferVarExtractorInputFile)varExtractors[j];
                        ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile)varSourceHandler.getVarSource(varExtractor.getVarSourceKey());

                        // The column comes from the extractor; the reader must be assigned above,
                        // or this line fails at run time.
                        TestWriter.println("			" + vars[i].getName() + " = " + varSource.getFilenameAsJavaVar() + ".getLineVar(" + varExtractor.getLineColumn() + ");");
                        }
                    }
                }

            TestWriter.println("		}");
            TestWriter.println("		catch (IOException ie)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** ERROR: UNABLE TO OPEN INPUT FILE ***\");");
            TestWriter.println("			ie.printStackTrace();");
            TestWriter.println("			System.exit(-2);");
            TestWriter.println("		}");
            TestWriter.println("		");
            }

        // The zip file name is fixed and is also repeated in the error hint. A failure to open it
        // exits with -2.
        if (pkcs12Option)
            {
            String pkcs12CertsFile = "pkcs12certs.zip";

            TestWriter.println("		// pkcs#12 certificate input zip-file");
            TestWriter.println("		try");
            TestWriter.println("		{");
            TestWriter.println("			pkcs12auth_certs = new VarInputFileZipTable(\"" + pkcs12CertsFile  + "\");");
            TestWriter.println("		}");
            TestWriter.println("		");
            TestWriter.println("		catch (IOException ie)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** ERROR: UNABLE TO OPEN INPUT FILE \" + \"" + pkcs12CertsFile + "\" + \" ***\");");
            TestWriter.println("			System.out.println(\"Hint: please zip pkcs12certs.zip, pkcs12auth.txt and the class file to one zip.\");");
            TestWriter.println("			ie.printStackTrace();");
            TestWriter.println("			System.exit(-2);");
            TestWriter.println("		}");
            TestWriter.println("		");
            }


        TestWriter.println("		// display common arguments at console output");
        TestWriter.println("		System.out.println();");
        if (userInputFields.length > 0)
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                String varLabelText = varSource.getVarLabelText();
                varSource.getDefaultValue();
                TestWriter.println("		System.out.println(\"# " + StringToJava.convert(varLabelText) + " = \" + " + varName + ");");
                }
        TestWriter.println("		System.out.println(\"# concurrent users = \" + parallelThreads);");
        TestWriter.println("		System.out.print(\"# planned test duration = \");");
        TestWriter.println("		if (maxTestDuration == 0)");
        TestWriter.println("			System.out.println(\"unlimited\");");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"\" + maxTestDuration + \" seconds\");");
        TestWriter.println("		System.out.println(\"# http request timeout = \" + requestTimeout + \" seconds\");");
        TestWriter.println("		System.out.println(\"# startup delay = \" + startupDelay + \" milliseconds\");");
        TestWriter.println("		System.out.println(\"# statistic sampling interval = \" + samplingInterval + \" seconds\");");
        TestWriter.println("		System.out.println(\"# additional sampling rate per web page call = \" + percentilePageSampling + \" %\");");
        TestWriter.println("		System.out.println(\"# additional sampling rate per url call = \" + percentileUrlSampling + \" %\");");
        TestWriter.println("		System.out.println(\"# extended sampling level per url call = \" + PerformanceDataTickExtension.extTypeToString(percentileUrlSamplingAddOption).toLowerCase());");
        TestWriter.println("		System.out.print(\"# max loops per user = \");");
        TestWriter.println("		if (maxLoops == 0)");
        TestWriter.println("			System.out.println(\"unlimited\");");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"\" + maxLoops + \" loops\");");
        TestWriter.println("		if (downlinkBandwidth > 0)");
        TestWriter.println("			System.out.println(\"# max downlink bandwidth per user = \" + downlinkBandwidth + \" kbps\");");
        TestWriter.println("		if (uplinkBandwidth > 0)");
        TestWriter.println("			System.out.println(\"# max uplink bandwidth per user = \" + uplinkBandwidth + \" kbps\");");
        TestWriter.println("		System.out.println(\"# http protocol version = v\" + httpProtocolVersion);");
        TestWriter.println("		System.out.println(\"# ssl protocol version = \" + sslProtocolVersion);");
        TestWriter.println("		if (sslSessionCacheTimeout != 0)");
        TestWriter.println("			System.out.println(\"# ssl session cache timeout = \" + sslSessionCacheTimeout + \" seconds\");");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"# ssl session cache disabled\");");
        TestWriter.println("		if (resultFile != null)");
        TestWriter.println("			System.out.println(\"# result file = \" + resultFile);");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"# no result file\");");
        TestWriter.println("		if (logFile != null)");
        TestWriter.println("			System.out.println(\"# log file = \" + getLogFileName());");
        TestWriter.println("		else");
        TestWriter.println("			System.out.println(\"# no log file\");");
        TestWriter.println("		if (debugLoops)");
        TestWriter.println("			System.out.println(\"# debug loops\");");
        TestWriter.println("		if (debugHttp)");
        TestWriter.println("			System.out.println(\"# debug http protocol headers\");");
        TestWriter.println("		if (debugContent)");
        TestWriter.println("			System.out.println(\"# debug http content data\");");
        TestWriter.println("		if (debugCookies)");
        TestWriter.println("			System.out.println(\"# debug cookies\");");
        TestWriter.println("		if (debugKeepAlive)");
        TestWriter.println("			System.out.println(\"# debug keep-alive (socket pool)\");");
        TestWriter.println("		if (debugSsl)");
        TestWriter.println("			System.out.println(\"# debug ssl (https)\");");
        for (int i=0; i < varSources.length; i++)
            {
            ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile)varSources[i];

            TestWriter.println("		System.out.println(\"# input file = " + varSource.getFilename() + ", file scope = " + varSource.getFileScopeText() + "\");");
            }

        // Fetched and sorted again because the earlier array exists only inside the input file
        // block. Printed here after the first global line has been read, so the values of global
        // vars are shown.
        ProxySnifferVar [] vars = varHandler.getVars(3);
        ProxySnifferVarHandler.sortByName(vars);

        for (int i=0; i < vars.length; i++)
            TestWriter.println("		System.out.println(\"# global var " + vars[i].getName() + " = \" + " + vars[i].getName() + ");");

        TestWriter.println("		System.out.println();");


        // Emitted only when the generator's param file holds at least one param. At run time the
        // file named by EXTERNAL_PARAM_FILE is read, and any exception exits with -1.
        if (externalParamFile.getParamCount() > 0)
            {
            TestWriter.println("");
            TestWriter.println("");
            TestWriter.println("		// read external param file");
            TestWriter.println("		try");
            TestWriter.println("		{");
            TestWriter.println("			externalParamFile = new ExternalParamFile(EXTERNAL_PARAM_FILE);");
            TestWriter.println("			externalParamFile.read();");
            TestWriter.println("		}");
            TestWriter.println("		catch (Exception e)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** error - unable to read external param file '\" + EXTERNAL_PARAM_FILE + \"'\");");
            TestWriter.println("			System.out.println(\"make sure that this file is zipped together with the compiled class\");");
            TestWriter.println("			e.printStackTrace();");
            TestWriter.println("			System.exit(-1);");
            TestWriter.println("		}");

            }
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// --------------------------");
        TestWriter.println("		// *** start of load test ***");
        TestWriter.println("		// --------------------------");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// initialize performance data");
        TestWriter.println("		// ---------------------------");
        // These two constants are fixed at generation time from RequestSteps and maxThreadSteps.
        // They must match the page breaks and URL requests actually written into execute().
        TestWriter.println("		final int PAGE_BREAKS = " + RequestSteps + ";  // number of page breaks in execute()  - modify this value if you add or delete some page breaks");
        TestWriter.println("		final int MAX_THREAD_STEPS = " + maxThreadSteps + ";  // number of URL requests in execute() - modify this value if you add or delete some requests");
        TestWriter.println("		performanceData = new PerformanceData(PAGE_BREAKS, MAX_THREAD_STEPS, parallelThreads, maxTestDuration, maxLoops, httpProtocolVersion, startupDelay, requestTimeout, samplingInterval, percentilePageSampling, percentileUrlSampling, percentileUrlSamplingAddOption);");
        TestWriter.println("		performanceData.setInfoText(\"" + strippedFileName + "\");");
        TestWriter.println("		performanceData.setExecutorsAnnotation(testRunAnnotation);");
        // The emitted call reads proxy host and port fields of the generated class.
        if (nextProxyConfig != null)
            {
            TestWriter.println("		performanceData.setProxyInfo(proxyHttpHost, proxyHttpPort, proxyHttpsHost, proxyHttpsPort);");
            TestWriter.println("		performanceData.addTestDescription(\"*** warning: loadtest over https(s) proxy ***\");");
            }
        if (contentTestAlgorithm == 2)
            TestWriter.println("		performanceData.addTestDescription(\"*** warning: url content test disabled ***\");");

        // Each inner loop adds one test description line. Example: pages 3 to 5, description
        // "login", fixed pacing of 10 gives "*** 10 sec. pacing in inner loop - page #3 to page #5
        // (login) ***". Without pacing it gives "*** inner loop - page #3 to page #5 (login) ***".
        InnerLoopStackStatisticItem [] items = innerLoopStackStatistic.getStatistic();
        
        for (int i=0; i < items.length; i++)
            {
            if (items[i].getInnerLoop().isEnablePacing() == true)
                {
                String inninnerLoop = "in inner loop - page #" + items[i].getStartPageNumber() + " to page #" + items[i].getEndPageNumber();
                // The description is escaped because it ends up inside a string literal. An empty
                // description adds no parentheses.
                if (items[i].getInnerLoop().getLoopDescription().length() > 0)
                    inninnerLoop = inninnerLoop + " (" + StringToJava.convert(items[i].getInnerLoop().getLoopDescription()) + ")";

                inninnerLoop = inninnerLoop + " ***";

                // Pacing type 1 writes the number of seconds into the string at generation time.
                // Type 2 concatenates the named variable, so its value is taken when the generated
                // program runs. With pacing enabled and any other type, no line is emitted.
                if (items[i].getInnerLoop().getPacingType() == 1)
                    {
                    int fixedPacingTime = items[i].getInnerLoop().getFixedPacingTime();
                    TestWriter.println("		performanceData.addTestDescription(\"*** " + fixedPacingTime + " sec. pacing " + inninnerLoop + "\");");
                    }
                if (items[i].getInnerLoop().getPacingType() == 2)
                    {
                    String varSourceVarName = items[i].getInnerLoop().getVarPacingTimeVarName();
                    // The variable name is placed outside the string literal and must name a
                    // variable visible in main.
                    TestWriter.println("		performanceData.addTestDescription(\"*** \" + " + varSourceVarName + " + \" sec. pacing " + inninnerLoop + "\");");
                    }
                }
            else
                {
                String inninnerLoop = "*** inner loop - page #" + items[i].getStartPageNumber() + " to page #" + items[i].getEndPageNumber();
                if (items[i].getInnerLoop().getLoopDescription().length() > 0)
                    inninnerLoop = inninnerLoop + " (" + StringToJava.convert(items[i].getInnerLoop().getLoopDescription()) + ")";
                inninnerLoop = inninnerLoop + " ***";
                TestWriter.println("		performanceData.addTestDescription(\"" + inninnerLoop + "\");");
                }
            }

        TestWriter.println("		performanceData.setResultFileName(resultFile);");
        TestWriter.println("		performanceData.setDumpStream(System.out, \"# \");");
        TestWriter.println("		performanceData.setMaxErrorSnapshots(maxErrorSnapshots);		// 0 = unlimited");
        TestWriter.println("		");
        // Example: downlink 512 and uplink 0 give "downlink = 512 kbps, uplink = unlimited".
        TestWriter.println("		if ((downlinkBandwidth != 0) || (uplinkBandwidth != 0))");
        TestWriter.println("		{");
        TestWriter.println("			String downlinkBandwidthStr = \"unlimited\";");
        TestWriter.println("			String uplinkBandwidthStr = \"unlimited\";");
        TestWriter.println("			");
        TestWriter.println("			if (downlinkBandwidth != 0)");
        TestWriter.println("				downlinkBandwidthStr = \"\" + downlinkBandwidth + \" kbps\";");
        TestWriter.println("			if (uplinkBandwidth != 0)");
        TestWriter.println("				uplinkBandwidthStr = \"\" + uplinkBandwidth + \" kbps\";");
        TestWriter.println("			");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: max. network bandwidth per user limited. downlink = \" + downlinkBandwidthStr + \", uplink = \" + uplinkBandwidthStr + \" ***\");");
        TestWriter.println("		}");
        TestWriter.println("		");
        // Warns only when an extended option is set and -percurl is above 0.
        TestWriter.println("		if ((percentileUrlSamplingAddOption != PerformanceDataTickExtension.EXT_TYPE_NOTYPE) && (percentileUrlSampling > 0))");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: option \\\"\" + PerformanceDataTickExtension.extTypeToString(percentileUrlSamplingAddOption).toLowerCase() + \"\\\" enabled for additional sampling rate per URL call ***\");");
        TestWriter.println("		if (debugLoops)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug loops enabled ***\");");
        TestWriter.println("		if (debugHttp)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug http protocol headers enabled ***\");");
        TestWriter.println("		if (debugContent)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug http content data enabled ***\");");
        TestWriter.println("		if (debugCookies)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug cookies enabled ***\");");
        TestWriter.println("		if (debugKeepAlive)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug keep-alive enabled ***\");");
        TestWriter.println("		if (debugSsl)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: debug ssl (https) enabled ***\");");
        TestWriter.println("		if (!sslProtocolVersion.equalsIgnoreCase(\"all\"))");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: ssl protocol version fixed to \" + sslProtocolVersion + \" ***\");");
        TestWriter.println("		if (sslSessionCacheTimeout == 0)");
        TestWriter.println("			performanceData.addTestDescription(\"*** warning: ssl session cache disabled ***\");");
        TestWriter.println("		if (singleUserMode)");
        TestWriter.println("		{");
        TestWriter.println("			String singleUserModeWarning = \"*** warning: single user mode enabled ***\";");
        TestWriter.println("			System.out.println(singleUserModeWarning);");
        TestWriter.println("			performanceData.addTestDescription(singleUserModeWarning);");
        TestWriter.println("		}");
        

        if (userInputFields.length > 0)
            for (int i=0; i < userInputFields.length; i++)
                {
                ProxySnifferVarSourceUserInputField varSource = 
                    (ProxySnifferVarSourceUserInputField)userInputFields[i];

                String varName = varSource.getVarName();
                String varLabelText = varSource.getVarLabelText();
                varSource.getDefaultValue();
                // The trailing comment is appended to the same emitted line as the statement.
                TestWriter.println("		performanceData.addUserInputField(\"" + StringToJava.convert(varLabelText) + "\", " + varName + ");" +
                              "		" + "// add user input field name and value to performance data");
                }

        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// ready to start load test...");
        // fLoadTest is sized here and passed to performanceData and initRemote while all entries
        // are still null. Entries are filled one per created thread, which is why the abort path
        // checks each entry for null.
        TestWriter.println("		fLoadTest = new " + strippedFileName + "[parallelThreads];");
        TestWriter.println("		performanceData.setThreadStepObjects(fLoadTest);");
        TestWriter.println("		threadDone = new boolean[parallelThreads];");
        TestWriter.println("		");
        TestWriter.println("		// ... but init first remote interface ...");
        TestWriter.println("		initRemote(args, fLoadTest, performanceData);");
        TestWriter.println("		");
        TestWriter.println("		// ... and check multihomed option ...");
        TestWriter.println("		initMultihomed(args);");
        TestWriter.println("		");
        TestWriter.println("		// ... and start collecting external data from measuring agents  ...");
        TestWriter.println("		startCollectExternalMeasuringAgents(args, samplingInterval, debugLoops);");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// start load test threads now");
        TestWriter.println("		// ----------------------------");
        // The start time, start date and first snapshot are all set before global plug-ins are
        // constructed and before the first thread starts.
        TestWriter.println("		testDurationStart = System.currentTimeMillis();");
        TestWriter.println("		performanceData.setStartDate();");
        TestWriter.println("		performanceData.addSnapshot();");
        TestWriter.println("		performanceData.setEndDate();");
        // The first periodic dump comes samplingInterval seconds after this point.
        TestWriter.println("		long lastDump = System.currentTimeMillis();");
        
        // plug-ins constructed with global scope
        ProxySnifferVarSourceLoadtestPlugin [] constructGlobal = varSourceHandler.getPluginsByConstructScope(1);
        // Global plug-ins are constructed after the first snapshot and before any user thread
        // starts.
        if (constructGlobal.length > 0)
            {
            TestWriter.println("		");
            TestWriter.println("		// initialize all global constructed plug-ins");
            // Declared outside the try so that the end-of-test execute and deconstruct calls
            // emitted further down can still see it. Those calls are emitted under the same
            // constructGlobal.length > 0 condition, so the name always exists when they use it.
            TestWriter.println("		LoadtestPluginContext globalPluginContext = new LoadtestPluginContext(prxVersion, prxCharEncoding, performanceData);");
            TestWriter.println("		try");
            TestWriter.println("		{");
            
            for (int i=0; i < constructGlobal.length; i++)
                {
                if (i > 0)
                    TestWriter.println("			");
                
                TestWriter.println("			// define object for plug-in #" + constructGlobal[i].getPluginNr() + " and call plug-in constructor");
                // Local names carry the index i so several plug-ins do not clash in one block.
                // newInstance requires an accessible no-argument constructor.
                TestWriter.println("			Class pluginClass" + i + " = Class.forName(\"" + constructGlobal[i].getPluginClassName() + "\");");
                TestWriter.println("			" + getLoadTestPluginObjectName(constructGlobal[i]) + " = pluginClass" + i + ".newInstance();");
                TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").construct(globalPluginContext);");
                
                // Only exec scope 1 plug-ins are executed by main. They run here at start when
                // isExecutedBefore() is true. Otherwise they run at end of test, emitted once in
                // the abort path and once after the normal end. Plug-ins with any other exec scope
                // are only constructed here and deconstructed at the end.
                if ((constructGlobal[i].getExecScope() == 1) && 
                    (constructGlobal[i].isExecutedBefore()))
                    {
                    TestWriter.println("			");
                    TestWriter.println("			// execute plug-in #" + constructGlobal[i].getPluginNr() + " at start of load test");
                    
                    ProxySnifferVarAssignerLoadtestPlugin [] loadtestPluginAssigners = varHandler.getLoadtestPluginVarAssigners(
                            constructGlobal[i].getUniqueKey());
                    
                    // Input parameters are set from the current var values right before execute.
                    // Output parameters are read afterwards and cast to String.
                    for (int j=0; j < loadtestPluginAssigners.length; j++)
                        TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").setInputParameter(" + 
                                           loadtestPluginAssigners[j].getInputParamNr() + ", " + loadtestPluginAssigners[j].getVarName() + ");" + 
                                           "		// set plug-in input parameter");
                    
                    TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").execute(globalPluginContext);" + 
                                       "			// execute plug-in");
                    
                    // The emitted if has its trailing comment on the same line, so the next
                    // emitted line is its body. Any statement emitted between these two lines
                    // would become the body instead, and the dump would run unconditionally.
                    TestWriter.println("			if (((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector() != null)" + 
                                       "			// dump plug-in log");
                    TestWriter.println("				((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector().dumpLog(System.out);");
                    
                    ProxySnifferVarExtractorLoadtestPlugin [] loadtestPluginExtractors = varHandler.getLoadtestPluginVarExtractors(
                            constructGlobal[i].getUniqueKey()); 
                    
                    for (int j=0; j < loadtestPluginExtractors.length; j++)
                        TestWriter.println("			" + loadtestPluginExtractors[j].getVarName() + " = (String) ((GenericPluginInterface) " + 
                                           getLoadTestPluginObjectName(constructGlobal[i]) + ").getOutputParameter(" + 
                                           loadtestPluginExtractors[j].getOutputParameterNr() + ");" + 
                                           "		// get plug-in output parameter");
                    }
                }
            
            TestWriter.println("		}");
            // Any exception while loading, constructing or running a start plug-in exits with -2.
            TestWriter.println("		catch (Exception classException)");
            TestWriter.println("		{");
            TestWriter.println("			System.out.println(\"*** ERROR: UNABLE TO LOAD CLASS FOR PLUG-IN ***\");");
            TestWriter.println("			classException.printStackTrace();");
            TestWriter.println("			System.exit(-2);");
            TestWriter.println("		}");
            TestWriter.println("		");
            }
        
        TestWriter.println("		for (int x = 0; x < parallelThreads; x++)");
        TestWriter.println("		{");
        TestWriter.println("			");
        TestWriter.println("			// set thread name");
        TestWriter.println("			String threadName = \"\" + x;");
        // Left-pads the thread index to 7 characters with the leading characters of THREAD_NAME.
        // For example, x = 42 gives the first 5 characters of THREAD_NAME followed by "42". The
        // generated program therefore needs THREAD_NAME to have at least 6 characters. From x =
        // 10,000,000 on, 7 - length is negative and substring throws.
        TestWriter.println("			threadName = THREAD_NAME.substring(0, 7 - threadName.length()) + threadName;");
        TestWriter.println("			");
        TestWriter.println("			");
        TestWriter.println("			// start load test thread");
        TestWriter.println("			// ----------------------");
        TestWriter.println("			fLoadTest[x] = new " + strippedFileName + "(maxLoops, requestTimeout, x);");
        TestWriter.println("			Thread t = new Thread(fLoadTest[x]);");
        TestWriter.println("			threadDone[x] = false;");
        TestWriter.println("			t.setName(threadName);");
        TestWriter.println("			t.start();");
        TestWriter.println("			System.out.println(\"# --- thread \" + x + \" created --- \" + ZoneTime.dateToShortString() + \" ---\");");
        TestWriter.println("			");
        // Checked after every thread start, so a remote abort or input file EOF stops the ramp-up
        // early. The wait loop below then runs the abort path.
        TestWriter.println("			if (abortedByRemote() || abortedByEofInputFile())");
        TestWriter.println("				break;");
        TestWriter.println("			");
        TestWriter.println("			");
        TestWriter.println("			// startup delay for next thread");
        TestWriter.println("			try");
        TestWriter.println("			{");
        TestWriter.println("				if (!singleUserMode)");
        TestWriter.println("					Thread.currentThread().sleep(startupDelay);   // create concurrent users");
        TestWriter.println("				else");
        // In single user mode each thread is joined before the next one is created. Users then run
        // one after another and startupDelay is not applied.
        TestWriter.println("					t.join();                                     // single user mode");
        TestWriter.println("			}");
        // An interrupt during the delay or join ends the ramp-up; no further threads are created.
        TestWriter.println("			catch (InterruptedException ie) { break; }");
        TestWriter.println("			");
        TestWriter.println("			");
        TestWriter.println("			// display and sample temporary performance data all \"sampling interval\" seconds");
        // Uses integer division of elapsed milliseconds. For example, 14,999 ms counts as 14
        // seconds, so with the default of 15 a dump happens only once 15,000 ms have passed.
        TestWriter.println("			if (((System.currentTimeMillis() - lastDump) / 1000) >= samplingInterval)");
        TestWriter.println("			{");
        TestWriter.println("				performanceData.addSnapshot();");
        TestWriter.println("				performanceData.setEndDate();");
        TestWriter.println("				if (!isRemote())");
        TestWriter.println("				{");
        // dumpLock keeps periodic dumps apart from the abort path, which holds the same lock while
        // writing final results. Remote runs still take snapshots but print nothing here.
        TestWriter.println("					synchronized (dumpLock)");
        TestWriter.println("					{");
        TestWriter.println("						performanceData.dump(false);");
        TestWriter.println("						if (logFile != null)");
        TestWriter.println("							performanceData.dumpTo(logFile, false);");
        TestWriter.println("					}");
        TestWriter.println("				}");
        TestWriter.println("				lastDump = System.currentTimeMillis();");
        TestWriter.println("			}");
        TestWriter.println("		}");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// wait for test-end in a loop");
        TestWriter.println("		// ---------------------------");
        TestWriter.println("		boolean allDone = false;");
        TestWriter.println("		while (!allDone)");
        TestWriter.println("		{");
        TestWriter.println("			// test aborted ?");
        // Polled once per loop pass, roughly every second.
        TestWriter.println("			if (abortedByRemote() || abortedByEofInputFile())");
        TestWriter.println("			{");
        TestWriter.println("				nearRemoteEnd();");
        TestWriter.println("				String abort = \"\";");
        TestWriter.println("				if (abortedByRemote())");
        TestWriter.println("					abort = \"*** test aborted by remote command ***\";");
        // If both conditions hold, the EOF message wins because it is assigned last.
        TestWriter.println("				if (abortedByEofInputFile())");
        TestWriter.println("					abort = \"*** test aborted at eof of input file ***\";");
        TestWriter.println("				performanceData.addTestDescription(abort);");
        TestWriter.println("				synchronized (dumpLock)");
        TestWriter.println("				{");
        TestWriter.println("					for (int x = 0; x < parallelThreads; x++)");
        TestWriter.println("					{");
        TestWriter.println("						if (fLoadTest[x] != null)");
        TestWriter.println("						{");
        // Each thread's sslStatistic is locked on its own object while being added.
        TestWriter.println("							if (fLoadTest[x].sslStatistic != null)");
        TestWriter.println("							{");
        TestWriter.println("								synchronized (fLoadTest[x].sslStatistic)");
        TestWriter.println("								{");
        TestWriter.println("									performanceData.addSSLCacheStatistic(fLoadTest[x].sslStatistic);");
        TestWriter.println("								}");
        TestWriter.println("							}");
        TestWriter.println("						}");
        TestWriter.println("					}");
        // Agents are stopped before the last snapshot so their data is included in it. The flag is
        // true here and false on the normal path.
        TestWriter.println("					stopCollectExternalMeasuringAgents(samplingInterval, performanceData, true, debugLoops);");
        TestWriter.println("					performanceData.addSnapshot();");
        TestWriter.println("					performanceData.setEndDate();");
        TestWriter.println("					performanceData.dump(false);");
        TestWriter.println("					if (resultFile != null)");
        TestWriter.println("						try { performanceData.writeObjectToFile(resultFile); } catch (IOException ie) { ie.printStackTrace(); }");
        TestWriter.println("					if (logFile != null)");
        TestWriter.println("					{");
        TestWriter.println("						performanceData.dumpTo(logFile, false);");
        TestWriter.println("						addLogFile(\"\");");
        TestWriter.println("						addLogFile(abort);");
        TestWriter.println("						addLogFile(\"\");");
        TestWriter.println("						closeLogFile();");
        TestWriter.println("					}");
        
        // In the abort path, end-of-test plug-ins run after the result file is written and the log
        // file is closed. Nothing they change reaches either file. They run while dumpLock is
        // held.
        if (constructGlobal.length > 0)
            {
            for (int i=0; i < constructGlobal.length; i++)
                {
                if ((constructGlobal[i].getExecScope() == 1) && 
                    (!constructGlobal[i].isExecutedBefore()))
                    {
                    TestWriter.println("					");
                    TestWriter.println("					// execute plug-in #" + constructGlobal[i].getPluginNr() + " at end of load test");
                    
                    ProxySnifferVarAssignerLoadtestPlugin [] loadtestPluginAssigners = varHandler.getLoadtestPluginVarAssigners(
                            constructGlobal[i].getUniqueKey());
                    
                    for (int j=0; j < loadtestPluginAssigners.length; j++)
                        TestWriter.println("					((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").setInputParameter(" + 
                                           loadtestPluginAssigners[j].getInputParamNr() + ", " + loadtestPluginAssigners[j].getVarName() + ");" + 
                                           "		// set plug-in input parameter");
                    
                    TestWriter.println("					((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").execute(globalPluginContext);" + 
                                       "			// execute plug-in");
                    
                    // Same single-line if as at the start of the test: the dumpLog call must stay
                    // the very next emitted line.
                    TestWriter.println("					if (((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector() != null)" + 
                                       "			// dump plug-in log");
                    TestWriter.println("						((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector().dumpLog(System.out);");
                    
                    ProxySnifferVarExtractorLoadtestPlugin [] loadtestPluginExtractors = varHandler.getLoadtestPluginVarExtractors(
                            constructGlobal[i].getUniqueKey()); 
                    
                    for (int j=0; j < loadtestPluginExtractors.length; j++)
                        TestWriter.println("					" + loadtestPluginExtractors[j].getVarName() + " = (String) ((GenericPluginInterface) " + 
                                           getLoadTestPluginObjectName(constructGlobal[i]) + ").getOutputParameter(" + 
                                           loadtestPluginExtractors[j].getOutputParameterNr() + ");" + 
                                           "		// get plug-in output parameter");
                    }
                }
            
            TestWriter.println("					");
            TestWriter.println("					// deconstruct all global constructed plug-ins");
            
            // Every global constructed plug-in is deconstructed, whatever its exec scope.
            for (int i=0; i < constructGlobal.length; i++)
                TestWriter.println("					((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").deconstruct(globalPluginContext);");
            }
        
        TestWriter.println("					");
        TestWriter.println("					System.out.println();");
        TestWriter.println("					System.out.println(abort);");
        TestWriter.println("					System.out.println();");
        TestWriter.println("					System.out.flush();");
        // The process exits with 0 even after an abort. The 10 second sleep comes after the flush
        // and before System.exit.
        TestWriter.println("					try { Thread.currentThread().sleep(10000); } catch (InterruptedException ie) {}");
        TestWriter.println("					System.exit(0);");
        TestWriter.println("				}");
        TestWriter.println("			}");
        TestWriter.println("			");
        TestWriter.println("			// display and sample temporary performance data all \"sampling interval\" seconds");
        TestWriter.println("			if (((System.currentTimeMillis() - lastDump) / 1000) >= samplingInterval)");
        TestWriter.println("			{");
        TestWriter.println("				performanceData.addSnapshot();");
        TestWriter.println("				performanceData.setEndDate();");
        TestWriter.println("				if (!isRemote())");
        TestWriter.println("				{");
        TestWriter.println("					synchronized (dumpLock)");
        TestWriter.println("					{");
        TestWriter.println("						performanceData.dump(false);");
        TestWriter.println("						if (logFile != null)");
        TestWriter.println("							performanceData.dumpTo(logFile, false);");
        TestWriter.println("					}");
        TestWriter.println("				}");
        TestWriter.println("				lastDump = System.currentTimeMillis();");
        TestWriter.println("			}");
        TestWriter.println("			");
        TestWriter.println("			// check if test has been done");
        // threadDone entries are set to false when each thread is created. The loop ends only once
        // every entry is true.
        TestWriter.println("			allDone = true;");
        TestWriter.println("			for (int x = 0; x < parallelThreads; x++)");
        TestWriter.println("				if (!threadDone[x])");
        TestWriter.println("				{");
        TestWriter.println("					allDone = false;   // still running threads");
        TestWriter.println("					break;");
        TestWriter.println("				}");
        TestWriter.println("			");
        TestWriter.println("			// if not all is done: sleep one second");
        TestWriter.println("			if (!allDone)");
        // An interrupt leaves the wait loop at once and moves on to the final result.
        TestWriter.println("				try { Thread.currentThread().sleep(1000); } catch (InterruptedException ie) { break; }");
        TestWriter.println("		} // end of wait loop");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// mark near end of test - only if a remote interface has been used");
        // Called before external agents stop and before the final dump.
        TestWriter.println("		nearRemoteEnd();");
        TestWriter.println("		");
        TestWriter.println("		// stop collecting external data from measuring agents");
        TestWriter.println("		stopCollectExternalMeasuringAgents(samplingInterval, performanceData, false, debugLoops);");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		");
        TestWriter.println("		// display final test result - test completed");
        TestWriter.println("		// ------------------------------------------");
        TestWriter.println("		performanceData.addSnapshot();");
        TestWriter.println("		performanceData.setEndDate();");
        // true only for this final dump; all periodic and abort dumps pass false.
        TestWriter.println("		performanceData.dump(true);");
        TestWriter.println("		if (resultFile != null)");
        TestWriter.println("			try { performanceData.writeObjectToFile(resultFile); } catch (IOException ie) { ie.printStackTrace(); }");
        TestWriter.println("		if (logFile != null)");
        TestWriter.println("		{");
        TestWriter.println("			performanceData.dumpTo(logFile, true);");
        TestWriter.println("			closeLogFile();");
        TestWriter.println("		}");
        
        // In the normal path, end-of-test plug-ins also run after the result file is written and
        // the log file is closed.
        if (constructGlobal.length > 0)
            {
            for (int i=0; i < constructGlobal.length; i++)
                {
                if ((constructGlobal[i].getExecScope() == 1) && 
                        (!constructGlobal[i].isExecutedBefore()))
                    {
                    TestWriter.println("		");
                    TestWriter.println("		// execute plug-in #" + constructGlobal[i].getPluginNr() + " at end of load test");

                    ProxySnifferVarAssignerLoadtestPlugin [] loadtestPluginAssigners = varHandler.getLoadtestPluginVarAssigners(
                            constructGlobal[i].getUniqueKey());

                    for (int j=0; j < loadtestPluginAssigners.length; j++)
                        TestWriter.println("		((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").setInputParameter(" + 
                                           loadtestPluginAssigners[j].getInputParamNr() + ", " + loadtestPluginAssigners[j].getVarName() + ");" + 
                                           "		// set plug-in input parameter");

                    TestWriter.println("		((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").execute(globalPluginContext);" + 
                                       "			// execute plug-in");

                    // Same single-line if: the dumpLog call must stay the very next emitted line.
                    TestWriter.println("		if (((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector() != null)" + 
                                       "			// dump plug-in log");
                    TestWriter.println("			((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").getLogVector().dumpLog(System.out);");

                    ProxySnifferVarExtractorLoadtestPlugin [] loadtestPluginExtractors = varHandler.getLoadtestPluginVarExtractors(
                            constructGlobal[i].getUniqueKey()); 

                    for (int j=0; j < loadtestPluginExtractors.length; j++)
                        TestWriter.println("		" + loadtestPluginExtractors[j].getVarName() + " = (String) ((GenericPluginInterface) " + 
                                           getLoadTestPluginObjectName(constructGlobal[i]) + ").getOutputParameter(" + 
                                           loadtestPluginExtractors[j].getOutputParameterNr() + ");" + 
                                           "		// get plug-in output parameter");
                    }
                }
            
            TestWriter.println("		");
            TestWriter.println("		// deconstruct all global constructed plug-ins");
            
            for (int i=0; i < constructGlobal.length; i++)
                TestWriter.println("		((GenericPluginInterface) " + getLoadTestPluginObjectName(constructGlobal[i]) + ").deconstruct(globalPluginContext);");
            }
        
        TestWriter.println("		");
        TestWriter.println("		// all done");
        TestWriter.println("		System.out.flush();");
        TestWriter.println("		");
        TestWriter.println("		// wait for official end of test - only if a remote interface has been used");
        // Returns before the final message and exit(0).
        TestWriter.println("		waitRemoteEnd();");
        TestWriter.println("		");
        TestWriter.println("		System.out.println();");
        TestWriter.println("		System.out.println(\"Result File: \" + resultFile);");
        TestWriter.println("		");
        TestWriter.println("		// now dead");
        TestWriter.println("		System.exit(0);");
        TestWriter.println("	}");
        TestWriter.println("");
        TestWriter.println("");
        }
    }
