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
import syteto.utils.Base64Encoder;
import syteto.utils.ExternalParamFile;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;
import syteto.utils.UserInputField;
import syteto.utils.ZoneTime;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generates the Java source of a load test program. The fields below hold the generation options,
 * and each write step reads them, so they must be set before writing starts.
 */
public class CreateLoadtestProgram
{
  private ExternalParamFile externalParamFile = new ExternalParamFile ();
  private String strippedFileName = null;
  private NextProxyConfig nextProxyConfig = null;
  private int charEncoding = 1;
  private int httpProtocolVersion = 0;
  private boolean useBasicAuthFile = false;
  private boolean addDigestSupport = false;
  private int digestSupportOption = 1;
  private String digestUsername = null;
  private String digestPassword = null;
  private NtlmConfig ntlmConfig = null;
  private int ntlmOption = 1;
  private String pkcs12String = null;
  private boolean pkcs12Option = false;
  private int codeStructureModel = 1;
  private String testDescription = "";
  private boolean containsAmfData = false;

  /**
   * Create head of declarations.
   */
  private void writeClassStart (ProxySnifferVarSourceHandler sourceHandler, ProxySnifferVarHandler varHandler, PrintWriter writer) throws IOException
  {
    // Emits the file header, the imports, the class declaration, all field declarations and the
    // constructor. Only the constructor's closing brace is written here, so the class body opened
    // below stays open for the members written after this.
    writer.println ();
    writer.println ("// *********************************************************************************************");
    writer.println ("//");
    writer.println ("// Automatically Generated Load Test Program");
    writer.println ("// -----------------------------------------");
    writer.println ("//");
    writer.println ("// Source: " + strippedFileName + ".java  (" + codeStructureModelToString (codeStructureModel) + " code model)");
    writer.println ("// Date  : " + ZoneTime.dateToShortString (false) + " " + ZoneTime.getDefaultTimeZone ());
    writer.println ("// Author: Proxy Sniffer V4.1-C / automatically generated");
    writer.println ("//");
    writer.println ("// Adapted by : ...add your name here!");
    writer.println ("// Applied for: ...add your application/target system!");
    writer.println ("// Revision   : ...add your own revision!");
    writer.println ("// Adjustment : Copyright by ... add your company!");
    writer.println ("//");
    writer.println ("// Procedure Copyright by Sample Engineering Corp. - All Rights Reserved");
    writer.println ("// http://www.vendor.example");
    writer.println ("// *********************************************************************************************");
    writer.println ("");
    writer.println ("");
    writer.println ("import java.io.*;");
    writer.println ("import java.util.*;");
    if (containsAmfData)
    {
      writer.println ("import syteto.utils.AmfRequestData;");
    }
    writer.println ("import syteto.utils.AmfResponseData;");
    writer.println ("import syteto.utils.Base64Encoder;");
    writer.println ("import syteto.utils.Lib;");
    writer.println ("import syteto.utils.Cookie;");
    writer.println ("import syteto.utils.CookieHandler;");
    writer.println ("import syteto.utils.DigestAuthContext;");
    writer.println ("import syteto.utils.HtmlHeaderCookieExtractor;");
    writer.println ("import syteto.utils.HttpLoadTest;");
    writer.println ("import syteto.utils.HttpTestURL;");
    writer.println ("import syteto.utils.NextProxyConfig;");
    writer.println ("import syteto.utils.HttpSocketPool;");
    writer.println ("import syteto.utils.HtmlContentParser;");
    writer.println ("import syteto.utils.AbstractInputFileReader;");
    writer.println ("import syteto.utils.VarInputFileReader;");
    writer.println ("import syteto.utils.VarRandomInputFileReader;");
    writer.println ("import syteto.utils.ExternalParamFile;");
    writer.println ("import syteto.utils.UserInputField;");
    writer.println ("import syteto.utils.ParseArgs;");
    writer.println ("import syteto.utils.ParseUrl;");
    writer.println ("import syteto.utils.ZoneTime;");
    writer.println ("import syteto.utils.PerformanceData;");
    writer.println ("import syteto.utils.PerformanceDataTickExtension;");
    writer.println ("import syteto.utils.ScreenshotImage;");
    writer.println ("import syteto.utils.TextLineTokenExtractor;");
    writer.println ("import syteto.utils.TextLineTokenExtractorItem;");
    writer.println ("import syteto.utils.ThreadStepInterface;");
    writer.println ("import syteto.utils.SSLInit;");
    writer.println ("import syteto.utils.SSLSessionCacheStatistic;");
    writer.println ("import syteto.utils.GenericPluginInterface;");
    writer.println ("import syteto.utils.LoadtestPluginContext;");
    writer.println ("import syteto.utils.XmlContentParser;");

    // These conditional imports must follow the same conditions as the field declarations that use
    // them. Otherwise the generated source will not compile.
    if (ntlmConfig != null)
    {
      writer.println ("import syteto.utils.NtlmConfig;");
    }
    if (pkcs12String != null)
    {
      writer.println ("import syteto.proxysniffer.PKCS12Container;");
    }
    if (pkcs12Option)
    {
      writer.println ("import syteto.utils.VarInputFileZipTable;");
      writer.println ("import syteto.proxysniffer.PKCS12Container;");
      writer.println ("import syteto.proxysniffer.PKCS12ContainerItem;");
    }

    writer.println ("");
    writer.println ("");
    writer.println ("/**");
    writer.println (" * Automatically generated load test program.");
    writer.println (" */");
    // strippedFileName becomes the public class name and the constructor name. It must be a valid
    // Java identifier and match the generated file's base name, as the header states.
    writer.println ("public class " + strippedFileName + " extends HttpLoadTest implements Runnable, ThreadStepInterface");
    writer.println ("{");
    writer.println ("\tpublic static final String prxVersion = \"V4.1-C\";");
    writer.println ("\tpublic static final String prxCodeModel = \"" + codeStructureModelToString (codeStructureModel) + "\";");
    // The numeric code is written out as is, and the emitted comment gives its meaning.
    writer.println ("\tpublic static final int    prxCharEncoding = " + charEncoding + ";                         // 1 = OS Default, 2 = ISO-8859-1, 3 = UTF-8");

    // An empty description becomes "". A single line becomes a plain literal. Several lines become
    // one concatenated literal in which every line but the last ends in \r\n. For example, three
    // lines emit two "...\r\n" + lines and a final "...";.
    String[] testDescriptionArray = getTestDescriptionArray (testDescription);
    writer.print ("\tpublic static final String testDescription = ");
    switch (testDescriptionArray.length)
    {
    case 0:
      writer.println ("\"\";");
      break;
    case 1:
      // Each line passes through StringToJava.convert so quotes and backslashes in it cannot break
      // the emitted literal.
      writer.println ("\"" + StringToJava.convert (testDescriptionArray[0]) + "\";");
      break;
    default:
      writer.println ("\"" + StringToJava.convert (testDescriptionArray[0]) + "\\r\\n\" +");
      for (int i = 1; i < testDescriptionArray.length - 1; i++)
      {
        writer.println ("\t                                             \"" + StringToJava.convert (testDescriptionArray[i]) + "\\r\\n\" +");
      }
      writer.println ("\t                                             \"" + StringToJava.convert (testDescriptionArray[testDescriptionArray.length - 1]) + "\";");
      break;
    }

    // user input fields
    ProxySnifferVarSourceDataInstance[] userInputSources = sourceHandler.getVarSources (3);
    // Sources of kind 3 are cast to user input fields. Each one is embedded as a static final
    // string holding the field's object-string form, under its marked var name.
    if (userInputSources.length > 0)
    {
      writer.println ("");
      for (int i = 0; i < userInputSources.length; i++)
      {
        ProxySnifferVarSourceUserInputField field = (ProxySnifferVarSourceUserInputField) userInputSources[i];
        UserInputField userInputField = new UserInputField (field.getVarName (), field.getVarLabelText (), field.getDefaultValue ());
        writer.println ("\tpublic static final String " + userInputField.getMarkedVarName () + " = \"" +
          userInputField.writeToObjectString () + "\";" + "\t\t// internal object-string representation of user input field '" + userInputField.getVarName () + "'");
      }
    }
    writer.println ("");

    if (nextProxyConfig != null)
    {
      writer.println ("\tprivate static boolean proxyEnabled = true;                             // if false: do no use a proxy server");
      writer.println ("\tprivate static boolean proxyCacheDisabled = " + nextProxyConfig.isDisabledHttpProxyCache () + ";");
      writer.println ("\tprivate static String  proxyHttpHost = \"" + nextProxyConfig.getHttpHost () + "\";");
      writer.println ("\tprivate static int     proxyHttpPort = " + nextProxyConfig.getHttpPort () + ";");
      writer.println ("\tprivate static String  proxyHttpsHost = \"" + nextProxyConfig.getHttpsHost () + "\";");
      writer.println ("\tprivate static int     proxyHttpsPort = " + nextProxyConfig.getHttpsPort () + ";");
      writer.println ("\tprivate static String  noProxyFor = \"" + nextProxyConfig.getNoNextProxy () + "\";");

      String proxyCredentials = "";
      // Credentials take the form "username:" with the password appended only when present. No
      // username leaves the string empty.
      if (nextProxyConfig.getAuthUsername () != null) {
        proxyCredentials = nextProxyConfig.getAuthUsername () + ":";
        if (nextProxyConfig.getAuthPassword () != null) {
          proxyCredentials = proxyCredentials + nextProxyConfig.getAuthPassword ();
        }
      }
      // A length above 1 excludes both the empty string and a lone ":" from an empty username. For
      // example, username "a" with no password gives "a:", which has length 2 and is encoded.
      if (proxyCredentials.length () > 1)
      {
        writer.println ("\tprivate static String  proxyAuthorization = \"" + Base64Encoder.encode (proxyCredentials) + "\";");
      }
      else
      {
        writer.println ("\tprivate static String  proxyAuthorization = null;");
      }
      writer.println ("\tprivate static NextProxyConfig nextProxyConfig = new NextProxyConfig(proxyEnabled, proxyCacheDisabled, proxyHttpHost, proxyHttpPort, proxyHttpsHost, proxyHttpsPort, proxyAuthorization, noProxyFor);");
      writer.println ("\t");
    }


    if (addDigestSupport)
    {
      // Only digest option 1 embeds the username and password as literals. The per-thread
      // digestAuthContext field is declared for every option.
      if (digestSupportOption == 1)
      {
        writer.println ("\t// --- embedded digest authentication ---");
        writer.println ("\tprivate static String digestAuthUsername = \"" + StringToJava.convertFull (digestUsername) + "\";");
        writer.println ("\tprivate static String digestAuthPassword = \"" + StringToJava.convertFull (digestPassword) + "\";");
        writer.println ("\t");
      }
    }

    if (ntlmConfig != null)
    {
      // Option 1 emits one static NtlmConfig shared by all threads. Option 2 instead declares a
      // per-thread field further down, and other values declare neither.
      if (ntlmOption == 1)
      {
        writer.println ("\t// --- embedded NTLM authentication ---");
        writer.println ("\tprivate static NtlmConfig ntlmConfig = new NtlmConfig(" +
          ntlmConfig.getProtocol () + ", \"" + ntlmConfig.getDomain () + "\", \"" +
          ntlmConfig.getUsername () + "\", \"" + StringToJava.convert (ntlmConfig.getPassword ()) + "\", true);");
        writer.println ("\t");
      }
    }

    if (pkcs12String != null)
    {
      writer.println ("\t// --- embedded PKCS#12 certificate ---");
      writer.println ("\tprivate static String pkcs12String = \"" + pkcs12String + "\";");
      writer.println ("\tprivate static PKCS12Container pkcs12Container = null;");
      writer.println ("\t");
    }

    writer.println ("\tprivate static int maxTestDuration = -1;                                // planned load test duration in seconds, see main argument \"-d\"");
    writer.println ("\tprivate static long testDurationStart = -1;                             // internal, real start time (milliseconds since January 1, 1970 UTC)");
    writer.println ("\t");
    writer.println ("\tprivate static String defaultTimeZone = \"" + ZoneTime.getDefaultTimeZone () + "\";                          // use main argument -tz <timezone> to alter");
    writer.println ("\tprivate static char defaultNumberGroupingSeparator = '" + CharToJava.convert (ProxySnifferSettings.defaultNumberGroupingSeparator) + "';             " +
      CharToJava.getFillingSpaces (ProxySnifferSettings.defaultNumberGroupingSeparator, 2) + " // use main argument -dgs a|c to alter");
    writer.println ("\tprivate static String sslProtocolVersion = \"all\";                       // applied ssl protocol version: \"all\" = v2/v3/tls,  use main argument -ssl to set a fixed protocol version");
    writer.println ("\tprivate static boolean sslcreset = false;                               // true = reset ssl cache per loop, see main argument \"-sslcreset\"");
    writer.println ("\tprivate static boolean sslcmode = false;                                // support of deficient ssl servers, use main argument -sslcmode for enabling");
    // Pads so the trailing comment lines up. The loop prints 36 minus the name length in spaces,
    // so a 10-character name gets 26 spaces and a name of 36 or more characters gets none.
    writer.print   ("\tprivate static " + strippedFileName + "[] fLoadTest = null;"); for (int i = 36; i > strippedFileName.length (); i--) { writer.print (" "); } writer.println (" // load test threads (concurrent users), see main argument \"-u\"");
    writer.println ("\tprivate static int loopErrorDelay = 1;                                  // error delay (in seconds) if a loop of a virtual user has failed");
    writer.println ("\tprivate static final String THREAD_NAME = \"T000000\";                    // internal");
    writer.println ("\tprivate static boolean[] threadDone = null;                             // internal");
    writer.println ("\tprivate static Integer dumpLock = new Integer(0);                       // internal");
    writer.println ("\tprivate static Integer inputFileLock = new Integer(0);                  // internal");
    writer.println ("\tprivate volatile int threadStep = ThreadStepInterface.THREAD_NO_STEP;   // internal");
    writer.println ("\tprivate String localIpAddress = null;                                   // internal");
    writer.println ("\tprivate static long downlinkBandwidth = 0;                              // max. downlink bandwidth per user. 0 = unlimited. use main argument -downlink <kbps> to alter");
    writer.println ("\tprivate static long uplinkBandwidth = 0;                                // max. uplink bandwidth per user. 0 = unlimited. use main argument -uplink <kbps> to alter");
    writer.println ("\t");
    writer.println ("\tprivate static boolean debugLoops = false;                    // true if main argument \"-dl\" is set");
    writer.println ("\tprivate static boolean debugHttp = false;                     // true if main argument \"-dh\" is set");
    writer.println ("\tprivate static boolean debugContent = false;                  // true if main argument \"-dc\" is set");
    writer.println ("\tprivate static boolean debugCookies = false;                  // true if main argument \"-dC\" is set");
    writer.println ("\tprivate static boolean debugKeepAlive = false;                // true if main argument \"-dK\" is set");
    writer.println ("\tprivate static boolean debugSsl = false;                      // true if main argument \"-dssl\" is set");
    writer.println ("\tprivate static String resultFile = null;                      // name of binary test result file or null");
    writer.println ("\tprivate static PrintStream logFile = null;                    // stream to log file or null, if no log file");
    writer.println ("\t");

    // Only value 1 selects HTTP 1.1. Every other value, including the default 0, yields 1.0.
    if (httpProtocolVersion == 1)
    {
      writer.println ("\tprivate final static String httpProtocolVersion = \"1.1\";      // applied HTTP protocol version V1.1");
    }
    else
    {
      writer.println ("\tprivate final static String httpProtocolVersion = \"1.0\";      // applied HTTP protocol version V1.0");
    }
    writer.println ("\t");

    // The same name is stored in externalParamFile and emitted as the EXTERNAL_PARAM_FILE
    // constant, so both stay in step. For example, class "MyTest" uses "MyTestExtParams.dat".
    String extParamFileName = strippedFileName + "ExtParams.dat";
    externalParamFile.setFilename (extParamFileName);
    writer.println ("\tprivate static ExternalParamFile externalParamFile = null;                              // used only for very large parameter values (commonly unused)");
    // Padding here is 22 minus the class name length.
    writer.print   ("\tprivate static final String EXTERNAL_PARAM_FILE = \"" + extParamFileName + "\";"); for (int i = 22; i > strippedFileName.length (); i--) { writer.print (" "); } writer.println ("// input file name for very large parameter values");
    writer.println ("\t");
    writer.println ("\tprivate int requestTimeout = -1;                              // thread input data from constructor, timeout per url request in seconds");
    writer.println ("\tprivate int remainingLoops = -1;                              // thread input data from constructor, number of loops per thread (optional)");
    writer.println ("\tprivate boolean checkLoopCount = false;                       // thread input data from constructor, number of loops per thread (optional)");
    writer.println ("\tprivate int threadNumber = -1;                                // thread input data from constructor, internal thread number");
    writer.println ("");
    writer.println ("\tprivate LoadtestPluginContext userPluginContext = null;       // plug-in context per user");
    writer.println ("");
    writer.println ("\tprivate Object sslSessionCache = null;                        // internal ssl session cache per thread");
    writer.println ("\tprivate SSLSessionCacheStatistic sslStatistic = null;         // internal ssl session cache statistic per thread");
    writer.println ("\tprivate static int sslSessionCacheTimeout = 300;              // timeout of ssl session cache in seconds, 0 = session cache disabled");
    writer.println ("\tprivate HttpSocketPool socketPool = null;                     // re-used, scratch, internal socket pool per thread and loop");
    writer.println ("\tprivate CookieHandler cookieHandler = null;                   // re-used, scratch, internal cookie handler per thread and loop");

    if (useBasicAuthFile)
    {
      writer.println ("\tprivate String basicUserAuthorization = null;                 // basic authentication per thread");
    }
    if (addDigestSupport)
    {
      writer.println ("\tprivate DigestAuthContext digestAuthContext = null;           // digest authentication per thread");
    }
    if (ntlmConfig != null)
    {
      if (ntlmOption == 2)
      {
        writer.println ("\tprivate NtlmConfig ntlmConfig = null;                         // NTLM authentication per thread");
      }
    }
    if (pkcs12Option)
    {
      writer.println ("\tprivate static VarInputFileZipTable pkcs12auth_certs = null;  // input file with zipped PKCS#12 client certificates");
      writer.println ("\tprivate PKCS12Container pkcs12Container = null;               // PKCS#12 client certificate per thread");
    }

    writer.println ("");
    writer.println ("\tprivate HttpTestURL testURL = null;                           // re-used, scratch, http request and response");
    writer.println ("\tprivate int httpStatus = -1;                                  // re-used, scratch, http response status code from webserver");
    writer.println ("\tprivate HtmlContentParser htmlContentParser = null;           // re-used, scratch, used to extract vars from http response");
    writer.println ("\tprivate XmlContentParser xmlContentParser = null;             // re-used, scratch, used to extract vars from http response");
    writer.println ("\tprivate TextLineTokenExtractor textLineTokenExtractor = null; // re-used, scratch, used to extract vars from http response");
    if (containsAmfData)
    {
      writer.println ("\tprivate AmfRequestData amfRequestData = null;                 // re-used, scratch, used to assign vars to AMF requests");
      writer.println ("\tprivate byte[] amfRequestContent = null;                      // re-used, scratch, used to assign vars to AMF requests");
      writer.println ("\tprivate AmfResponseData amfResponseData = null;               // re-used, scratch, used to extract vars from AMF responses");
    }
    writer.println ("\t");

    // input file readers
    ProxySnifferVarSourceDataInstance[] textfileSources = sourceHandler.getVarSources (2);
    if (textfileSources.length > 0)
    {
      for (int i = 0; i < textfileSources.length; i++)
      {
        ProxySnifferVarSourceTextfile textfile = (ProxySnifferVarSourceTextfile) textfileSources[i];
        // Line order 1 declares a sequential reader and line order 2 a random reader. The var name
        // comes from the file name.
        if (textfile.getLineOrder () == 1)
        {
          writer.print   ("\tprivate static VarInputFileReader " + textfile.getFilenameAsJavaVar () + " = null;");
        }
        if (textfile.getLineOrder () == 2)
        {
          writer.print   ("\tprivate static VarRandomInputFileReader " + textfile.getFilenameAsJavaVar () + " = null;");
        }
        for (int j = 22; j > textfile.getFilenameAsJavaVar ().length (); j--) { writer.print (" "); }
        writer.print (" // input file " + textfile.getFilename () + ", file scope: " + textfile.getFileScopeText ());
        writer.println ("");
      }
      writer.println ("");
    }

    // create global vars
    ProxySnifferVar[] globalVars = varHandler.getVars (3);
    if (globalVars.length > 0)
    {
      for (int i = 0; i < globalVars.length; i++)
      {
        // The padding below adds up the name and initial value lengths, so the comment starts near
        // column 50 of the declaration.
        writer.print ("\tprivate static String " + globalVars[i].getName () + " = " + getGlobalInitialValue (globalVars[i]) + "; ");
        for (int j = 50; j > globalVars[i].getName ().length () + getGlobalInitialValue (globalVars[i]).length (); j--) { writer.print (" "); }
        writer.println ("// var declaration from web admin var handler: scope = global");
      }
      writer.println ("");
    }

    // create global plug-in objects
    ProxySnifferVarSourceLoadtestPlugin[] globalPlugins = sourceHandler.getPluginsByConstructScope (1);
    if (globalPlugins.length > 0)
    {
      for (int i = 0; i < globalPlugins.length; i++)
      {
        // The 14 subtracted here and the 7 used for per-user and per-loop objects differ by the 7
        // characters of "static ", which only global declarations carry. This keeps the comment
        // columns aligned across the three plug-in scopes.
        writer.print   ("\tprivate static Object " + getLoadTestPluginObjectName (globalPlugins[i]) + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (globalPlugins[i]).length (); j--) { writer.print (" "); } writer.println ("// plug-in #" + globalPlugins[i].getPluginNr () + ": \"" + globalPlugins[i].getPluginClassName () + "\" - definition from web admin var handler: construction scope = global");
        // The extra static String field is named object name plus plug-in class name. It exists so
        // the class name can be recovered by reflection, and the generated program never assigns
        // it.
        writer.print   ("\tprivate static String " + getLoadTestPluginObjectName (globalPlugins[i]) + globalPlugins[i].getPluginClassName () + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (globalPlugins[i]).length () + globalPlugins[i].getPluginClassName ().length (); j--) { writer.print (" "); } writer.println ("// internal - not used in this load test program, but used by the GUI - reflective information");
      }
      writer.println ("");
    }

    // create per user vars (local vars)
    ProxySnifferVar[] userVars = varHandler.getVars (2);
    if (userVars.length > 0)
    {
      for (int i = 0; i < userVars.length; i++)
      {
        // Per-user vars are instance fields, so each user thread holds its own copy.
        writer.print ("\tprivate String " + userVars[i].getName () + " = " + getUserInitialValue (userVars[i]) + "; ");
        for (int j = 50; j > userVars[i].getName ().length () + getUserInitialValue (userVars[i]).length (); j--) { writer.print (" "); }
        writer.println ("// var declaration from web admin var handler: scope = per user");
      }
      writer.println ("");
    }

    // create per user plug-in objects and static string objects (for analysis by the GUI)
    ProxySnifferVarSourceLoadtestPlugin[] userPlugins = sourceHandler.getPluginsByConstructScope (2);
    if (userPlugins.length > 0)
    {
      for (int i = 0; i < userPlugins.length; i++)
      {
        writer.print   ("\tprivate Object " + getLoadTestPluginObjectName (userPlugins[i]) + " = null;"); for (int j = 46; j > 7 + getLoadTestPluginObjectName (userPlugins[i]).length (); j--) { writer.print (" "); } writer.println ("// plug-in #" + userPlugins[i].getPluginNr () + ": \"" + userPlugins[i].getPluginClassName () + "\" - definition from web admin var handler: construction scope = per user");
        writer.print   ("\tprivate static String " + getLoadTestPluginObjectName (userPlugins[i]) + userPlugins[i].getPluginClassName () + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (userPlugins[i]).length () + userPlugins[i].getPluginClassName ().length (); j--) { writer.print (" "); } writer.println ("// internal - not used in this load test program, but used by the GUI - reflective information");
      }
      writer.println ("");
    }

    // create per loop vars (local vars)
    if (codeStructureModel == 2)
    {
      ProxySnifferVar[] loopVars = varHandler.getVars (1);
      for (int i = 0; i < loopVars.length; i++)
      {
        // Per-loop vars start as null here. Only the padding width of 30 differs from the
        // inner-loop declarations.
        writer.print ("\tprivate String " + loopVars[i].getName () + " = null;"); for (int j = 30; j > loopVars[i].getName ().length (); j--) { writer.print (" "); } writer.println ("// var declaration from web admin var handler: scope = per loop");
      }
      if (loopVars.length > 0) { writer.println ("\t"); }
    }

    // create per inner loop vars (local vars)
    if (codeStructureModel == 2)
    {
      ProxySnifferVar[] innerLoopVars = varHandler.getVars (0);
      for (int i = 0; i < innerLoopVars.length; i++)
      {
        writer.print ("\tprivate String " + innerLoopVars[i].getName () + " = null;"); for (int j = 30; j > innerLoopVars[i].getName ().length (); j--) { writer.print (" "); } writer.println ("// var declaration from web admin var handler: scope = per inner loop");
      }
      if (innerLoopVars.length > 0) { writer.println ("\t"); }
    }

    // create per loop plug-in objects and static string objects (for analysis by the GUI)
    ProxySnifferVarSourceLoadtestPlugin[] loopPlugins = sourceHandler.getPluginsByConstructScope (3);
    if (loopPlugins.length > 0)
    {
      for (int i = 0; i < loopPlugins.length; i++)
      {
        writer.print   ("\tprivate Object " + getLoadTestPluginObjectName (loopPlugins[i]) + " = null;"); for (int j = 46; j > 7 + getLoadTestPluginObjectName (loopPlugins[i]).length (); j--) { writer.print (" "); } writer.println ("// plug-in #" + loopPlugins[i].getPluginNr () + ": \"" + loopPlugins[i].getPluginClassName () + "\" - definition from web admin var handler: construction scope = per loop");
        writer.print   ("\tprivate static String " + getLoadTestPluginObjectName (loopPlugins[i]) + loopPlugins[i].getPluginClassName () + " = null;"); for (int j = 46; j > 14 + getLoadTestPluginObjectName (loopPlugins[i]).length () + loopPlugins[i].getPluginClassName ().length (); j--) { writer.print (" "); } writer.println ("// internal - not used in this load test program, but used by the GUI - reflective information");
      }
      writer.println ("");
    }

    writer.println ("");

    // create constructor
    writer.println ("\t/**");
    writer.println ("\t * constructor: called when a user is created (per user).");
    writer.println ("\t */");
    writer.println ("\tpublic " + strippedFileName + "(int maxLoops, int requestTimeout, int threadNumber)");
    writer.println ("\t{");
    writer.println ("\t\tsuper();");
    writer.println ("\t\tthis.requestTimeout = requestTimeout;");
    writer.println ("\t\tthis.remainingLoops = maxLoops;");
    // A maxLoops of zero or less leaves checkLoopCount false.
    writer.println ("\t\tthis.checkLoopCount = (maxLoops > 0);");
    writer.println ("\t\tthis.threadNumber = threadNumber;");

    // The SSL session cache is created only when the settings key enables SSL, and otherwise stays
    // null. The SSL statistic is always created.
    if (ProxySnifferSettings.key.isSslEnabled ())
    {
      writer.println ("\t\tthis.sslSessionCache = SSLInit.getNewSslSessionCache(sslSessionCacheTimeout);");
    }
    writer.println ("\t\tthis.sslStatistic = new SSLSessionCacheStatistic();");

    // initialize user counters
    for (int i = 0; i < userVars.length; i++)
    {
      // Initial value type 2 makes the var a user counter, the thread number as a string. For
      // example, thread 5 gets "5".
      if (userVars[i].getInitialValueType () == 2)
      {
        writer.println ("\t\t" + userVars[i].getName () + " = \"\" + threadNumber;" + "\t\t" + "// initialize current user counter");
      }
    }
    // localIpAddress must be assigned before the hostname and IP vars below are emitted, because
    // those lines read it. Both kinds of var are set only on multihomed hosts and otherwise keep
    // their declared initial value.
    writer.println ("\t\tif (isMultihomed())");
    writer.println ("\t\t\tthis.localIpAddress = getNextMultihomedIpAddress();");

    // initialize load source hostname
    for (int i = 0; i < userVars.length; i++)
    {
      if (userVars[i].getInitialValueType () == 6)
      {
        writer.println ("\t\tif (isMultihomed())");
        writer.println ("\t\t\t" + userVars[i].getName () + " = Lib.getHostName(this.localIpAddress);" + "\t\t" + "// initialize load source hostname var");
      }
    }

    // initialize load source ip address
    for (int i = 0; i < userVars.length; i++)
    {
      if (userVars[i].getInitialValueType () == 7)
      {
        writer.println ("\t\tif (isMultihomed())");
        writer.println ("\t\t\t" + userVars[i].getName () + " = this.localIpAddress;" + "\t\t" + "// initialize load source ip address var");
      }
    }

    ProxySnifferVarSourceTextfile[] varSourceTextfiles = sourceHandler.getVarSourceTextfiles (2);
    if (varSourceTextfiles.length > 0)
    {
      // textfile: read on per user base
      writer.println ("\t\t");
      writer.println ("\t\t// read next line from input file: scope = per user");
      writer.println ("\t\ttry");
      writer.println ("\t\t{");
      // All per-user input files are advanced, and their columns copied, inside one lock on
      // inputFileLock. Concurrently created users therefore each take whole lines and never mix
      // columns from different lines.
      writer.println ("\t\t\tsynchronized (inputFileLock)");
      writer.println ("\t\t\t{");
      for (int i = 0; i < varSourceTextfiles.length; i++)
      {
        // A false result from getNextLine, or any exception in the block, ends in
        // abortByEofInputFile.
        writer.println ("\t\t\t\tif (!" + varSourceTextfiles[i].getFilenameAsJavaVar () + ".getNextLine())");
        writer.println ("\t\t\t\t\tabortByEofInputFile();");
      }

      writer.println ("\t\t\t\t// extract vars from input file: scope = per user");
      ProxySnifferVar[] inputFileVars = varHandler.getVars (2);
      // Sorting by name gives the extraction lines a stable order in the generated source.
      ProxySnifferVarHandler.sortByName (inputFileVars);
      for (int i = 0; i < inputFileVars.length; i++)
      {
        ProxySnifferVarExtractorDataInstance[] varExtractors = inputFileVars[i].getVarExtractors (30);
        for (int j = 0; j < varExtractors.length; j++)
        {
          // Assumes every extractor of kind 30 is an input file extractor whose source key
          // resolves to a text file source. Any other type throws ClassCastException during
          // generation.
          ProxySnifferVarExtractorInputFile file = (ProxySnifferVarExtractorInputFile) varExtractors[j];
          ProxySnifferVarSourceTextfile varSource = (ProxySnifferVarSourceTextfile) sourceHandler.getVarSource (file.getVarSourceKey ());
          writer.println ("\t\t\t\t" + inputFileVars[i].getName () + " = new String(" + varSource.getFilenameAsJavaVar () + ".getLineVar(" + file.getLineColumn () + "));");
        }
      }

      writer.println ("\t\t\t}");
      writer.println ("\t\t}");
      writer.println ("\t\tcatch (Exception ie)");
      writer.println ("\t\t{");
      writer.println ("\t\t\tabortByEofInputFile();");
      writer.println ("\t\t}");
    }

    // initialize plug-ins which are used for the k'th user
    writer.println ("\t\t");
    writer.println ("\t\t// initialize context for plug-ins which are executed per user");
    // The context is always created, even with no plug-ins, because every construct and execute
    // call below receives it.
    writer.println ("\t\tuserPluginContext = new LoadtestPluginContext(prxVersion, prxCharEncoding, this, threadNumber);");
    if (userPlugins.length > 0)
    {
      writer.println ("\t\t");
      writer.println ("\t\t// initialize all per user constructed plug-ins");
      writer.println ("\t\ttry");
      writer.println ("\t\t{");
      for (int i = 0; i < userPlugins.length; i++)
      {
        if (i > 0) { writer.println ("\t\t\t"); }
        writer.println ("\t\t\t// define object for plug-in #" + userPlugins[i].getPluginNr () + " and call plug-in constructor");
        // Each plug-in gets its own local Class variable, suffixed with its index, so that several
        // plug-ins in one try block do not declare the same name twice.
        writer.println ("\t\t\tClass pluginClass" + i + " = Class.forName(\"" + userPlugins[i].getPluginClassName () + "\");");
        writer.println ("\t\t\t" + getLoadTestPluginObjectName (userPlugins[i]) + " = " + "pluginClass" + i + ".newInstance();");
        writer.println ("\t\t\t((GenericPluginInterface) " + getLoadTestPluginObjectName (userPlugins[i]) + ").construct(userPluginContext);");
      }
      writer.println ("\t\t}");
      writer.println ("\t\tcatch (Exception classException)");
      writer.println ("\t\t{");
      writer.println ("\t\t\tSystem.out.println(\"*** ERROR: UNABLE TO LOAD CLASS FOR PLUG-IN ***\");");
      writer.println ("\t\t\tclassException.printStackTrace();");
      // Any failure to load, instantiate or construct a per-user plug-in terminates the whole load
      // test with exit code -2.
      writer.println ("\t\t\tSystem.exit(-2);");
      writer.println ("\t\t}");
    }

    // plug-in execution at start of user
    ProxySnifferVarSourceLoadtestPlugin[] pluginsByExecutionScope = sourceHandler.getPluginsByExecutionScope (2, true);
    for (int i = 0; i < pluginsByExecutionScope.length; i++)
    {
      writer.println ("\t\t");
      writer.println ("\t\t// execute plug-in #" + pluginsByExecutionScope[i].getPluginNr () + " at start of user");
      writer.println ("\t\tlog(\">>> execute plug-in #" + pluginsByExecutionScope[i].getPluginNr () + ": " + pluginsByExecutionScope[i].getPluginClassName () + "\");");
      String indent = "";
      // globally constructed plug-ins are shared between users
      if (pluginsByExecutionScope[i].getConstructScope () == 1)
      {
        writer.println ("\t\tsynchronized (" + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ")");
        writer.println ("\t\t{");
        indent = "\t";
      }
      ProxySnifferVarAssignerLoadtestPlugin[] loadtestPluginVarAssigners = varHandler.getLoadtestPluginVarAssigners (pluginsByExecutionScope[i].getUniqueKey ());
      // Input parameters are set before execute and output parameters are read after it.
      // Reordering these steps would pass stale values in or read results from the previous run.
      for (int j = 0; j < loadtestPluginVarAssigners.length; j++)
      {
        writer.println ("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").setInputParameter(" + loadtestPluginVarAssigners[j].getInputParamNr () + ", " + loadtestPluginVarAssigners[j].getVarName () + ");" + "\t\t" + "// set plug-in input parameter");
      }
      writer.println ("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").execute(userPluginContext);" + "\t\t\t" + "// execute plug-in");
      writer.println ("\t\t" + indent + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").getLogVector() != null)" + "\t\t\t" + "// dump plug-in log");
      // Gets one more tab than the line above because it is the body of the emitted if.
      writer.println ("\t\t\t" + indent + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").getLogVector().getLog());");
      ProxySnifferVarExtractorLoadtestPlugin[] loadtestPluginVarExtractors = varHandler.getLoadtestPluginVarExtractors (pluginsByExecutionScope[i].getUniqueKey ());
      for (int j = 0; j < loadtestPluginVarExtractors.length; j++)
      {
        writer.println ("\t\t" + indent + loadtestPluginVarExtractors[j].getVarName () + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName (pluginsByExecutionScope[i]) + ").getOutputParameter(" + loadtestPluginVarExtractors[j].getOutputParameterNr () + ");" + "\t\t" + "// get plug-in output parameter");
        writer.println ("\t\t" + indent + "log(\"<<< " + loadtestPluginVarExtractors[j].getVarName () + " = \" + " + loadtestPluginVarExtractors[j].getVarName () + ");");
      }
      // Closes the synchronized block opened above under exactly the same construct-scope
      // condition, so the braces in the generated code stay balanced.
      if (pluginsByExecutionScope[i].getConstructScope () == 1)
      {
        writer.println ("\t\t}");
      }
    }

    writer.println ("\t}");
    writer.println ("");
    writer.println ("");
  }

}
