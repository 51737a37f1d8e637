package syteto.generator;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.ProxySnifferVar;
import syteto.proxysniffer.ProxySnifferVarAssignerLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarExtractorDataInstance;
import syteto.proxysniffer.ProxySnifferVarExtractorInputFile;
import syteto.proxysniffer.ProxySnifferVarExtractorLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarHandler;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.proxysniffer.ProxySnifferVarSourceTextfile;
import syteto.utils.NtlmConfig;
import java.io.PrintWriter;

/**
 * class for creating the loadtest program after a recording process.<br>
 * create a java source file (loadtest program) which uses the java api classes.
 */
public class CreateLoadtestProgram
{
	private boolean useBasicAuthFile = false;
	private boolean addDigestSupport = false;
	private NtlmConfig ntlmConfig = null;
	/**
	 * Only value 2 makes NTLM credentials per user inside execute().
	 */
	private int ntlmOption = 1;
	private String pkcs12String = null;
	private boolean pkcs12Option = false;
	/**
	 * Selects whether per loop vars become locals (1) or assignments to fields (2).
	 */
	private int codeStructureModel = 1;
	

	/**
	 * write end of java source file<br>
	 * write footer: end of class
	 * 
	 * @param writer  PrintWriter writer
	 */
	private void writeClassEnd(PrintWriter writer) 
	{
		writer.println("");
		writer.println("}" + "\t\t// end of class");
		writer.println("");
	}
	
	
	/**
	 * write first part of the execute() method of the loadtest program
	 * 
	 * @param sourceHandler  loadtest generator source handler
	 * @param varHandler  loadtest generator variable handler
	 * @param writer  PrintWriter writer
	 */
	private void writeExecuteStart(ProxySnifferVarSourceHandler sourceHandler, ProxySnifferVarHandler varHandler, PrintWriter writer)
	{
		// This writer leaves execute() open. Its closing brace and return must be written by later
		// calls.
		writer.println("\t" + "/**");
		writer.println("\t" + " * internal method: called when a user starts a loop.");
		writer.println("\t" + " * contains the recorded web surf session which is called by threads x loops.");
		writer.println("\t" + " * ");
		writer.println("\t" + " * @return  " + "true:  " + "loop successful completed.");
		writer.println("\t" + " *          " + "false: " + "loop failed.");
		writer.println("\t" + " */");
		writer.println("\t" + "private boolean execute() throws Exception");
		writer.println("\t" + "{");
		writer.println("\t\t" + "markStartOfLoop();");
		// The step counter is reset so that every loop counts its steps from 0.
		writer.println("\t\t" + "threadStep = 0;" + "   " + "// internal - start loop at thread step 0");
		writer.println("\t\t" + "");
		
		// debug HTTP headers?
		writer.println("\t\t" + "// debug http headers?");
		writer.println("\t\t" + "Object httpLogVectorObject = null;");
		writer.println("\t\t" + "if (debugHttp)");
		writer.println("\t\t\t" + "httpLogVectorObject = this;");
		writer.println("\t\t" + "");
		
		// create socket pool per loop
		writer.println("\t\t" + "// create socket pool per loop");

		if (ProxySnifferSettings.key.isSslEnabled())
		{
			// reset SSL session cache? (reset = get new SSL session ID for loop)
			writer.println("\t\t" + "if (sslcreset)");
			// This line is emitted before the socket pool is created, so the new pool gets the
			// fresh SSL session cache. It is only emitted when SSL is enabled in the settings.
			writer.println("\t\t\t" + "sslSessionCache = SSLInit.getNewSslSessionCache(sslSessionCacheTimeout);" + "\t\t" + "// reset SSL session cache to get new SSL session ID for loop");
		}
		
		// A new pool is created on every loop. The bandwidth, multihomed, PKCS#12 and plug-in code
		// below all refer to it, so it must come first.
		writer.println("\t\t" + "socketPool = new HttpSocketPool(sslProtocolVersion, sslSessionCache, sslStatistic, sslcmode);");
		writer.println("\t\t" + "if (debugKeepAlive)");
		writer.println("\t\t" + "{");
		writer.println("\t" + "\t\t" + "socketPool.setlogVectorObject(this);");
		writer.println("\t" + "\t\t" + "if (debugSsl)");
		writer.println("\t" + "\t\t\t" + "socketPool.enableSslLog();");
		writer.println("\t\t" + "}");
		writer.println("\t\t" + "");
		
		writer.println("\t\t" + "if (downlinkBandwidth > 0)");
		writer.println("\t\t\t" + "socketPool.setDownlinkBandwidth(downlinkBandwidth);");
		writer.println("\t\t" + "if (uplinkBandwidth > 0)");
		writer.println("\t\t\t" + "socketPool.setUplinkBandwidth(uplinkBandwidth);");
		writer.println("\t\t" + "");
		
		// multihomed: set the client ip address of the socket pool per loop
		writer.println("\t\t" + "if (isMultihomed())");
		writer.println("\t\t" + "{");
		writer.println("\t" + "\t\t" + "socketPool.setClientIpAddress(localIpAddress);");
		writer.println("\t" + "\t\t" + "log();");
		writer.println("\t" + "\t\t" + "log(\"multihomed client ip address = \" + localIpAddress);");
		writer.println("\t\t" + "}");
		writer.println("\t\t" + "");
		
		// setup cookie handler per loop
		writer.println("\t\t" + "// setup cookie handler per loop");
		writer.println("\t\t" + "cookieHandler = new CookieHandler();");
		writer.println("\t\t" + "if (debugCookies)");
		writer.println("\t\t\t" + "cookieHandler.setLogVectorInterface(this);");
		
		// customised vars from var handler: user scope (2)
		ProxySnifferVar[] userVars = varHandler.getVars(2);

		// The header and blank log line are emitted only when at least one per user var exists.
		if (userVars.length > 0)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// customised vars from web admin var handler: scope = per user");
			writer.println("\t\t" + "log();");
		}
		
		for (int j = 0; j < userVars.length; j++)
		{
			// For a var named sid this emits log("<<< sid = " + sid); so the name must be a valid
			// Java identifier.
			writer.println("\t\t" + "log(\"<<< " + userVars[j].getName() + " = \" + " + userVars[j].getName() + ");");
		}

		// customised vars from var handler: loop scope (1)
		ProxySnifferVar[] loopVars = varHandler.getVars(1);

		writer.println("\t\t" + "");
		writer.println("\t\t" + "// customised vars from web admin var handler: scope = per loop");
		
		if (codeStructureModel == 1)
		{
			writer.println("\t\t" + "HtmlContentParser htmlContentParser = null;");
			writer.println("\t\t" + "XmlContentParser xmlContentParser = null;");
			
			for (int j = 0; j < loopVars.length; j++)
			{
				writer.println("\t\t" + "String " + loopVars[j].getName() + " = " + getLoopInitialValue(loopVars[j]) + ";");
			}
		}
		
		// Model 1 declares the parsers and loop vars as locals of execute(), while model 2 only
		// assigns them, so the generated class must declare them as fields. Any other value emits
		// neither.
		if (codeStructureModel == 2)
		{
			writer.println("\t\t" + "htmlContentParser = null;");
			writer.println("\t\t" + "xmlContentParser = null;");
			
			for (int j = 0; j < loopVars.length; j++)
			{
				writer.println("\t\t" + loopVars[j].getName() + " = " + getLoopInitialValue(loopVars[j]) + ";");
			}
		}
		
		// initial value type 6: load source host name
		for (int j = 0; j < loopVars.length; j++)
		{
			// These assignments come after the initial values above, so in a multihomed run they
			// overwrite them. In model 1 they must follow the declarations.
			if (loopVars[j].getInitialValueType() == 6)
			{
				writer.println("\t\t" + "if (isMultihomed())");
				writer.println("\t\t\t" + loopVars[j].getName() + " = " + "Lib.getHostName(localIpAddress);" + "\t\t" + "// initialize load source host name var");
			}
		}
		
		// initial value type 7: load source ip address
		for (int j = 0; j < loopVars.length; j++)
		{
			if (loopVars[j].getInitialValueType() == 7)
			{
				writer.println("\t\t" + "if (isMultihomed())");
				writer.println("\t\t\t" + loopVars[j].getName() + " = " + "localIpAddress;" + "\t\t" + "// initialize load source ip address var");
			}
		}
	
		if (loopVars.length > 0)
		{
			writer.println("\t\t" + "log();");
		}
		
		for (int j = 0; j < loopVars.length; j++)
		{
			writer.println("\t\t" + "log(\"<<< " + loopVars[j].getName() + " = \" + " + loopVars[j].getName() + ");");
		}

		// read next line from input file: per loop scope
		ProxySnifferVarSourceTextfile[] varSources = sourceHandler.getVarSourceTextfiles(1);

		if (varSources.length > 0)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// read next line from input file: scope = loop");
			writer.println("\t\t" + "try");
			writer.println("\t\t" + "{");
			// All files advance and all columns are copied under one lock, so the values of one
			// loop come from the same line number of each file even when many threads read them.
			writer.println("\t\t\t" + "synchronized (inputFileLock)");
			writer.println("\t\t\t" + "{");
			
			for (int j = 0; j < varSources.length; j++)
			{
				writer.println("\t" + "\t\t\t" + "if (!" + varSources[j].getFilenameAsJavaVar() + ".getNextLine())");
				writer.println("\t" + "\t\t\t" + "{");
				writer.println("\t" + "\t\t\t\t" + "abortByEofInputFile();");
				// End of an input file ends the loop with true, so it counts as completed rather
				// than as a web server error.
				writer.println("\t" + "\t\t\t\t" + "return true;" + "\t\t" + "// eof of input file - no error from web server");
				writer.println("\t" + "\t\t\t" + "}");
			}			

			ProxySnifferVar vars[];
			ProxySnifferVarExtractorDataInstance[] varExtractors;
			ProxySnifferVarExtractorInputFile inputfileVarExtractor;
			ProxySnifferVarSourceTextfile varSource;
			
			vars = varHandler.getVars(1);
			// The sort gives the emitted assignments a fixed order by variable name, independent
			// of the handler's order.
			ProxySnifferVarHandler.sortByName(vars);
			
			// extractor type 30: input file
			for (int j = 0; j < vars.length; j++)
			{
				varExtractors = vars[j].getVarExtractors(30);

				for (int k = 0; k < varExtractors.length; k++)
				{
					inputfileVarExtractor = (ProxySnifferVarExtractorInputFile) varExtractors[k];
					// The cast expects every input file extractor key to name a text file source.
					varSource = (ProxySnifferVarSourceTextfile) sourceHandler.getVarSource(inputfileVarExtractor.getVarSourceKey());
					writer.println("\t\t\t" + "\t" + vars[j].getName() + " = new String(" + varSource.getFilenameAsJavaVar() + ".getLineVar(" + inputfileVarExtractor.getLineColumn() + "));");
				}
			}
			
			// This closes only the synchronized block. The logging below runs outside the lock but
			// still inside the try.
			writer.println("\t" + "\t\t" + "}");
			writer.println("\t\t\t" + "log();");			
			
			for (int j = 0; j < vars.length; j++)
			{
				varExtractors = vars[j].getVarExtractors(30);

				for (int k = 0; k < varExtractors.length; k++)
				{
					// One log line is emitted per extractor, so a variable with two input file
					// extractors is logged twice.
					writer.println("\t\t\t" + "log(\"<<< " + vars[j].getName() + " = \" + " + vars[j].getName() + ");");
				}
			}
			
			writer.println("\t\t" + "}");
			writer.println("\t\t" + "catch (IOException ie)");
			writer.println("\t\t" + "{");
			writer.println("\t\t\t" + "abortByEofInputFile();");
			writer.println("\t\t\t" + "return true;" + "\t\t\t\t" + "// eof of input file - no error from web server");
			writer.println("\t\t" + "}");
		}

		// basic authentication per user
		if (useBasicAuthFile)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// basic authentication per user");
			// Basic authentication sends username and password joined by a colon, so user "a" with
			// password "b" encodes "a:b".
			writer.println("\t\t" + "basicUserAuthorization = Base64Encoder.encode(basicAuthUsername + \":\" + basicAuthPassword);");
		}
		
		// add digest authentication - digest authentication per user option
		if (addDigestSupport)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// digest authentication per user");
			writer.println("\t\t" + "digestAuthContext = new DigestAuthContext(digestAuthUsername, digestAuthPassword);");
		}

		// add ntlm authentication per user (option 2)
		if ((ntlmConfig != null) && (ntlmOption == 2))
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// NTLM authentication per user");
			// The protocol is written in as a literal taken from the generator's config, while
			// domain, user and password remain per user variables of the generated program.
			writer.println("\t\t" + "ntlmConfig = new NtlmConfig(" + ntlmConfig.getProtocol() + ", ntlmDomain, ntlmUsername, ntlmPassword, true);");
		}
		
		// add PKCS#12 authentication
		if ((pkcs12String != null) || (pkcs12Option == true))
		{
			writer.println("\t\t" + "");

			// PKCS#12 container shared or defined per user?
			if (pkcs12String != null)
			{
				// PKCS#12 container shared
				writer.println("\t\t" + "// PKCS#12 authentication");
				writer.println("\t\t" + "socketPool.setPKCS12Container(pkcs12Container);");
			}
			else if (pkcs12Option == true)
			{
				// PKCS#12 authentication per user
				writer.println("\t\t" + "// PKCS#12 authentication per user");
				writer.println("\t\t" + "byte[] pkcs12data = pkcs12auth_certs.getFileEntryData(pkcs12Filename);");
				writer.println("\t\t" + "if (pkcs12data == null)");
				writer.println("\t\t" + "{");
				// A missing zip entry aborts the loop with an IOException instead of continuing
				// without a client certificate.
				writer.println("\t\t\t" + "throw new IOException(\"no entry for \" + pkcs12Filename + \" in \" + pkcs12auth_certs.getZipFileName());");
				writer.println("\t\t" + "}");
				writer.println("\t\t" + "PKCS12ContainerItem pkcs12ContainerItem = new PKCS12ContainerItem(pkcs12data, pkcs12Filename, pkcs12Password, null);");
				writer.println("\t\t" + "pkcs12Container = new PKCS12Container(pkcs12ContainerItem);");
				writer.println("\t\t" + "socketPool.setPKCS12Container(pkcs12Container);");
			}
		}

		// initialize context for plug-ins which are executed per loop
		writer.println("\t\t" + "");
		writer.println("\t\t" + "// initialize context for plug-ins which are executed per loop");
		// The context is built after this loop's socket pool and cookie handler exist, and before
		// the plug-ins below are constructed and executed with it.
		writer.println("\t\t" + "LoadtestPluginContext loopPluginContext = new LoadtestPluginContext(prxVersion, prxCharEncoding, this, threadNumber, socketPool, cookieHandler);");
		
		// initialize all per loop constructed plug-ins (construct scope 3)
		// define plug-in object and call plug-in constructor
		ProxySnifferVarSourceLoadtestPlugin[] varLoadtestPlugins;

		varLoadtestPlugins = sourceHandler.getPluginsByConstructScope(3);

		if (varLoadtestPlugins.length > 0)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// initialize all per loop constructed plug-ins");
			writer.println("\t\t" + "try");
			writer.println("\t\t" + "{");
		}
		
		for (int j = 0; j < varLoadtestPlugins.length; j++)
		{
			// A blank line separates plug-ins, but none is put before the first.
			if (j > 0)
			{
				writer.println("\t\t\t" + "");
			}
			
			writer.println("\t" + "\t\t" + "// define object for plug-in #" + varLoadtestPlugins[j].getPluginNr() + " and call plug-in constructor");
			// The index suffix keeps each local class variable unique inside the shared try block.
			writer.println("\t" + "\t\t" + "Class pluginClass" + j + " = Class.forName(\"" + varLoadtestPlugins[j].getPluginClassName() + "\");");
			writer.println("\t" + "\t\t" + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + " = pluginClass" + j + ".newInstance();");
			writer.println("\t" + "\t\t" + "((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").construct(loopPluginContext);");
		}

		if (varLoadtestPlugins.length > 0)
		{
			writer.println("\t\t" + "}");
			writer.println("\t\t" + "catch (Exception classException)");
			writer.println("\t\t" + "{");
			writer.println("\t\t\t" + "System.out.println(\"*** ERROR: UNABLE TO LOAD CLASS FOR PLUG-IN ***\");");
			writer.println("\t\t\t" + "classException.printStackTrace();");
			// If any per loop plug-in class fails to load or construct, the whole generated
			// program exits with -2.
			writer.println("\t\t\t" + "System.exit(-2);");			
			writer.println("\t\t" + "}");
		}
		
		// execute plug-in at start of loop
		// define and init local input parameter var => call setInputParameter() method
		// call execute() method 
		// log plug-in action - debug log vector of plug-in is displayed
		// get output parameter var from plug-in => call getOutputParameter() method
		varLoadtestPlugins = sourceHandler.getPluginsByExecutionScope(3, true); 
		
		// The execute call, log dump and output reads are emitted in this order for each plug-in
		// run at the start of the loop.
		for (int j = 0; j < varLoadtestPlugins.length; j++)
		{
			writer.println("\t\t" + "");
			writer.println("\t\t" + "// execute plug-in #" + varLoadtestPlugins[j].getPluginNr() + " at start of loop");
			writer.println("\t\t" + "log(\">>> execute plug-in #" + varLoadtestPlugins[j].getPluginNr() + ": " + varLoadtestPlugins[j].getPluginClassName() + "\");");

			// define and init local input parameter var 
			ProxySnifferVarAssignerLoadtestPlugin[] varInputParameters;
			ProxySnifferVarExtractorLoadtestPlugin[] varOutputParameters;
			String indent = "";
			
			// plug-in objects of construct scope 1 or 2 are shared and must be synchronized
			if ((varLoadtestPlugins[j].getConstructScope() == 1) || 
				(varLoadtestPlugins[j].getConstructScope() == 2))
			{
				// Plug-ins of construct scope 1 or 2 are one object shared between loops, so the
				// parameter setting, execute and output reading of one loop run in a single
				// synchronized block. The extra tab indents that block.
				writer.println("\t\t" + "synchronized (" + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ")");
				writer.println("\t\t" + "{");
				
				indent = "\t";
			}
			
			varInputParameters = varHandler.getLoadtestPluginVarAssigners(varLoadtestPlugins[j].getUniqueKey());
			
			for (int k = 0; k < varInputParameters.length; k++)
			{
				writer.println("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").setInputParameter(" + varInputParameters[k].getInputParamNr() + ", " + varInputParameters[k].getVarName() + ");" + "\t\t" + "// set plug-in input parameter");
			}

			// call execute() method 			
			writer.println("\t\t" + indent + "((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").execute(loopPluginContext);" + "\t\t\t" + "// execute plug-in");
			writer.println("\t\t" + indent + "if (((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").getLogVector() != null)" + "\t\t\t" + "// dump plug-in log");			
			// The extra tab makes this line the body of the if emitted above it.
			writer.println("\t\t\t" + indent + "log(((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").getLogVector().getLog());");

			// get output parameter var from plug-in 
			varOutputParameters = varHandler.getLoadtestPluginVarExtractors(varLoadtestPlugins[j].getUniqueKey());
			
			for (int k = 0; k < varOutputParameters.length; k++)
			{
				writer.println("\t\t" + indent + varOutputParameters[k].getVarName() + " = (String) ((GenericPluginInterface) " + getLoadTestPluginObjectName(varLoadtestPlugins[j]) + ").getOutputParameter(" + varOutputParameters[k].getOutputParameterNr() + ");" + "\t\t" + "// get plug-in output parameter");
				writer.println("\t\t" + indent + "log(\"<<< " + varOutputParameters[k].getVarName() + " = \" + " + varOutputParameters[k].getVarName() + ");");
			}

			if ((varLoadtestPlugins[j].getConstructScope() == 1) ||
				(varLoadtestPlugins[j].getConstructScope() == 2))
			{
				writer.println("\t\t" + "}");
			}
		}
		
		writer.println("\t\t" + "");
	}
}
