/*
 * Holds the settings used to compile and run Java programs (compiler and runtime paths,
 * classpaths, heap size, options, virtual IP addresses, editor) plus five report texts, and
 * persists them as a key=value text file named by JAVA_SETUP_FILE. Instances come from three
 * places: readFromDisk, which fills built-in defaults and then overlays the file; the HttpRequest
 * constructor, which takes form fields and substitutes defaults for blanks; and the copy
 * constructor. Both readFromDisk and writeToDisk put the file next to the jar returned by
 * WebAdmin.getPrxsniffProductJar, or in the working directory when that returns null. The private
 * default helpers are shared by the request constructor and applyDefaults, so both produce the
 * same fallback values.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ProxySnifferSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class WebAdminJavaSetup
{
	public final static String JAVA_SETUP_FILE = "javaSetup.dat";
	/**
	 * Static fields initialise in textual order when the class loads, so isWindows and
	 * classpathDelimiter are set before any default helper can run; both stay fixed for the life
	 * of the JVM.
	 */
	public final static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
	/**
	 * Class path of the running JVM, used as the fallback by both default classpath helpers when
	 * no product jar is found.
	 */
	public final static String currentClassPath = System.getProperty("java.class.path");
	public final static String classpathDelimiter = getClasspathDelimiter();

	public String javacPath = "";
	public String javacClasspath = "";
	public String javacOptions = "";
	
	public String javaPath = "";
	public String javaClasspath = "";
	public String javaBootclasspath = "";
	/**
	 * Stays -1 unless set: the request constructor copies the form value, applyDefaults sets 256,
	 * and a file entry that is empty or not an integer yields -1.
	 */
	public int javaXmx = -1;
	public String javaOptions = "";
	public String javaVirtualIpAddresses = "";
	public String javaEditor = "";
	
	public String reportLogo = "";
	public String reportFirstPageFooter = "";
	public String reportDetailTitle = "";
	public String reportSummaryTitle = "";
	public String reportComparisonTitle = "";

	/**
	 * Path of the setup file last written; set only by writeToDisk and by readFromDisk when it
	 * creates a missing file, and returned by getLastFilePath.
	 */
	private String lastFilePath = "";
	
	public WebAdminJavaSetup()
	{
	}

	
	/**
	 * Copy constructor.
	 * @param copyFrom the object from which to draw from.
	 */
	public WebAdminJavaSetup(WebAdminJavaSetup copyFrom)
	{
		// Each String field is copied only when the source value is non-null; a null source field
		// leaves this object's "" initial value, so the copy holds no null in these fields.
		if (copyFrom.javacPath != null) javacPath = new String(copyFrom.javacPath);
		if (copyFrom.javacClasspath != null) javacClasspath = new String(copyFrom.javacClasspath);
		if (copyFrom.javacOptions != null) javacOptions = new String(copyFrom.javacOptions);
		if (copyFrom.javaPath != null) javaPath = new String(copyFrom.javaPath);
		if (copyFrom.javaClasspath != null) javaClasspath = new String(copyFrom.javaClasspath);
		if (copyFrom.javaBootclasspath != null) javaBootclasspath = new String(copyFrom.javaBootclasspath);
		javaXmx = copyFrom.javaXmx;
		if (copyFrom.javaOptions != null) javaOptions = new String(copyFrom.javaOptions);
		if (copyFrom.javaVirtualIpAddresses != null) javaVirtualIpAddresses = new String(copyFrom.javaVirtualIpAddresses);
		if (copyFrom.javaEditor != null) javaEditor = new String(copyFrom.javaEditor);

		if (copyFrom.reportLogo != null) reportLogo = new String(copyFrom.reportLogo);
		if (copyFrom.reportFirstPageFooter != null) reportFirstPageFooter = new String(copyFrom.reportFirstPageFooter);
		if (copyFrom.reportDetailTitle != null) reportDetailTitle = new String(copyFrom.reportDetailTitle);
		if (copyFrom.reportSummaryTitle != null) reportSummaryTitle = new String(copyFrom.reportSummaryTitle);
		if (copyFrom.reportComparisonTitle != null) reportComparisonTitle = new String(copyFrom.reportComparisonTitle);
		if (copyFrom.lastFilePath != null) lastFilePath = new String(copyFrom.lastFilePath);
	}
		
	/**
	* Constructor for filling data from HTTP request.
	* @param request the HTTP request.
	*/
	public WebAdminJavaSetup(HttpRequest request)
	{
		// Blank or whitespace-only form values for the two executable paths and the three
		// classpath fields are replaced by computed defaults; the two option fields and the
		// virtual IP field are kept even when empty.
		javacPath = request.getParameterString("javacPath").trim();
		if (javacPath.length() == 0)
		{
			javacPath = getDefaultJavacPath();
		}
		javacClasspath = request.getParameterString("javacClasspath").trim();
		if (javacClasspath.length() == 0)
		{
			javacClasspath = getDefaultClasspath();
		}
		javacOptions = request.getParameterString("javacOptions").trim();

		javaPath = request.getParameterString("javaPath").trim();
		if (javaPath.length() == 0)
		{
			javaPath = getDefaultJavaPath();
		}
		javaClasspath = request.getParameterString("javaClasspath").trim();
		if (javaClasspath.length() == 0)
		{
			javaClasspath = getDefaultClasspath();
		}
		javaBootclasspath = request.getParameterString("javaBootclasspath").trim();
		if (javaBootclasspath.length() == 0)
		{
			javaBootclasspath = getDefaultBootclasspath();
		}
		// Taken as returned by getParameterAsInt, with no fallback, unlike the string fields
		// around it.
		javaXmx = request.getParameterAsInt("javaXmx");
		javaOptions = request.getParameterString("javaOptions").trim();
		javaVirtualIpAddresses = request.getParameterString("javaVirtualIpAddresses").trim();
		javaEditor = request.getParameterString("javaEditor").trim();
		// Falls back to notepad.exe only on Windows; elsewhere an empty editor value stays empty.
		if ((javaEditor.length() == 0) && (System.getProperty("os.name").toLowerCase().startsWith("windows")))
		{
			javaEditor = "notepad.exe";
		}

		reportLogo = request.getParameterString("reportLogo").trim();
		// Each of the five report texts reverts to its built-in default both when left blank and
		// whenever ProxySnifferSettings.key.isSslEnabled() returns false, so submitted report
		// texts are kept only when that call returns true.
		if ((reportLogo.length() == 0) || (ProxySnifferSettings.key.isSslEnabled() == false))
		{
			reportLogo = getDefaultReportLogo();
		}
		reportFirstPageFooter = request.getParameterString("reportFirstPageFooter").trim();
		if ((reportFirstPageFooter.length() == 0) || (ProxySnifferSettings.key.isSslEnabled() == false))
		{
			reportFirstPageFooter = getDefaultReportFirstPageFooter();
		}
		reportDetailTitle = request.getParameterString("reportDetailTitle").trim();
		if ((reportDetailTitle.length() == 0) || (ProxySnifferSettings.key.isSslEnabled() == false))
		{
			reportDetailTitle = getDefaultReportDetailTitle();
		}
		reportSummaryTitle = request.getParameterString("reportSummaryTitle").trim();
		if ((reportSummaryTitle.length() == 0) || (ProxySnifferSettings.key.isSslEnabled() == false))
		{
			reportSummaryTitle = getDefaultReportSummaryTitle();
		}
		reportComparisonTitle = request.getParameterString("reportComparisonTitle").trim();
		if ((reportComparisonTitle.length() == 0) || (ProxySnifferSettings.key.isSslEnabled() == false))
		{
			reportComparisonTitle = getDefaultReportComparisonTitle();
		}
	}

	/**
	* Applies the default settings.
	*/
	public void applyDefaults()
	{
		// Overwrites every setting except lastFilePath; readFromDisk calls this before reading the
		// file so that keys missing from the file keep these values.
		javacPath = getDefaultJavacPath();
		javacClasspath = getDefaultClasspath();
		javacOptions = "";

		javaPath = getDefaultJavaPath();
		javaClasspath = getDefaultClasspath();
		javaBootclasspath = getDefaultBootclasspath();
		javaXmx = 256;
		javaOptions = "";
		javaVirtualIpAddresses = "";
		javaEditor = "";
		if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
		{
			javaEditor = "notepad.exe";
		}

		reportLogo = getDefaultReportLogo();
		reportFirstPageFooter = getDefaultReportFirstPageFooter();
		reportDetailTitle = getDefaultReportDetailTitle();
		reportSummaryTitle = getDefaultReportSummaryTitle();
		reportComparisonTitle = getDefaultReportComparisonTitle();
	}

	/**
	 * Returns the default JDK installation directory path (javac-command).
	 * @return the default JDK installation directory path (or just the command)
	 */
	private static String getDefaultJavacPath()
	{
		// The bare command name is returned unless an executable exists at jre/bin/javac under the
		// install directory; for example, with install dir /opt/app on Unix it checks
		// /opt/app/jre/bin/javac. On Windows the check uses the name with ".exe", but the returned
		// path omits that suffix.
		String defaultJavacPath = "javac";

		String installDirPath =  WebAdmin.getInstallDirPath();
		if (installDirPath != null)
		{
			String possibleEntryPointPath = installDirPath + WebAdmin.fileSeparator + "jre" + WebAdmin.fileSeparator + "bin" + WebAdmin.fileSeparator + "javac";
			File possibleEntryPointFile = null;
			if (isWindows == true)
			{
				possibleEntryPointFile = new File(possibleEntryPointPath + ".exe");
			} else
			{
				possibleEntryPointFile = new File(possibleEntryPointPath);
			}
			if (possibleEntryPointFile.exists() == true)
			{
				defaultJavacPath = possibleEntryPointPath;
			}
		}

		return defaultJavacPath;
	}

	/**
	 * Returns the default JDK installation directory path (java-command).
	 * @return the default JDK installation directory path (or just the command)
	 */
	private static String getDefaultJavaPath()
	{
		// Same lookup as getDefaultJavacPath but for the java launcher: the bare "java" unless
		// jre/bin/java (with ".exe" on Windows) exists under the install directory.
		String defaultJavaPath = "java";

		String installDirPath = WebAdmin.getInstallDirPath();
		if (installDirPath != null)
		{
			String possibleEntryPointPath = installDirPath + WebAdmin.fileSeparator + "jre" + WebAdmin.fileSeparator + "bin" + WebAdmin.fileSeparator + "java";
			File possibleEntryPointFile = null;
			if (isWindows == true)
			{
				possibleEntryPointFile = new File(possibleEntryPointPath + ".exe");
			} else
			{
				possibleEntryPointFile = new File(possibleEntryPointPath);
			}
			if (possibleEntryPointFile.exists() == true)
			{
				defaultJavaPath = possibleEntryPointPath;
			}
		}

		return defaultJavaPath;
	}
	
	/**
	 * Returns the default Java Classpath.
	 * @return the default Java classpath
	 */
	private static String getDefaultClasspath()
	{
		File rootDir = null;
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		String defaultClasspath;
		if (prxsniffProductJarFile != null)
		{
			// With a product jar at /opt/app/prx.jar on Unix this yields
			// "/opt/app/prx.jar:/opt/app:/opt/app/jcifs.jar"; the jar's directory and the
			// jcifs.jar beside it are added whether or not they exist.
			defaultClasspath = prxsniffProductJarFile.getPath() + classpathDelimiter + prxsniffProductJarFile.getParentFile().getPath();
			defaultClasspath += classpathDelimiter + prxsniffProductJarFile.getParentFile().getPath() + WebAdmin.fileSeparator + "jcifs.jar";
		} else
		{
			defaultClasspath = currentClassPath;
		}

		//If "." wasn't included in the classpath, add it first:
		boolean isDotFound = false;
		StringTokenizer st = new StringTokenizer(defaultClasspath, classpathDelimiter);
		while (st.hasMoreTokens() == true)
		{
			// isDotFound is reassigned on every token, so it ends true only when the loop breaks
			// on a token exactly equal to "."; entries such as "./" do not count.
			isDotFound = (st.nextToken().compareTo(".") == 0);
			if (isDotFound == true)
			{
				break;
			}
		}
		if (isDotFound == false)
		{
			// Continuing the example, the result becomes
			// ".:/opt/app/prx.jar:/opt/app:/opt/app/jcifs.jar". An empty fallback class path
			// yields "." followed by a lone delimiter.
			defaultClasspath = "." + classpathDelimiter + defaultClasspath;
		}

		return defaultClasspath;
	}

	/**
	 * Returns the default Java Bootclasspath.
	 * @return the default Java bootclasspath
	 */
	private static String getDefaultBootclasspath()
	{
		File rootDir = null;
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		String defaultClasspath;
		if (prxsniffProductJarFile != null)
		{
			String prxsniffFilePath = prxsniffProductJarFile.getPath();
			// Unlike getDefaultClasspath, this holds only the jar and jcifs.jar, without the jar's
			// directory, and no "." entry is added.
			defaultClasspath = prxsniffFilePath + classpathDelimiter + prxsniffProductJarFile.getParentFile().getPath() + WebAdmin.fileSeparator + "jcifs.jar";
		} else
		{
			defaultClasspath = currentClassPath;
		}

		return defaultClasspath;
	}

	/**
	 * Returns the classpath delimiter (":" on unix, ";" on windows).
	 * @return the classpath delimiter.
	 */
	public static String getClasspathDelimiter()
	{
		// Uses the same test as isWindows but evaluates it on each call, so it also works during
		// static initialisation of classpathDelimiter.
		if (System.getProperty("os.name").toLowerCase().startsWith("windows") == true)
		{
			return ";";
		} else
		{
			return ":";
		}
	}
	
	/**
	* Returns the list of virtual IP addresses (on multi-homed systems).
	* @return a String array of virtual IP addresses.
	*/
	public String[] getVirualIpAddressList()
	{
		Vector v = new Vector();
		// Space, comma and semicolon all separate entries, and runs of them yield no empty
		// entries, so "a, b;;c" gives three elements and an empty setting gives a zero-length
		// array.
		StringTokenizer st = new StringTokenizer(javaVirtualIpAddresses, " ,;");
		String entry;
		while (st.hasMoreTokens() == true)
		{
			entry = st.nextToken();
			v.addElement(entry);
		}
		
		//Copy to array:
		String[] ipAddressList = new String[v.size()];
		for (int i=0; i<v.size(); i++)
		{
			ipAddressList[i] = (String)v.elementAt(i);
		}
		
		return ipAddressList;
	}

	/**
	 * Returns the default report logo.
	 * @return the default report logo.
	 */
	private static String getDefaultReportLogo()
	{
		// Built from WebAdmin.httpdPort at call time, so a value already saved to the file keeps
		// whatever port it was built with.
		return "http://127.0.0.1:" + WebAdmin.httpdPort + "/syteto/webadmininterface/htdocs/ZebraLogoPdf2.gif";
	}
	
	/**
	 * Returns the default report footer for the first page.
	 * @return the default report footer for the first page.
	 */
	private static String getDefaultReportFirstPageFooter()
	{
		// Returned unchanged, including the literal {$prxVersion} token.
		return "Proxy Sniffer [TM] Web Load and Stress Testing Tool {$prxVersion}  -  Example Engineering Ltd, Switzerland"; 
	}
	
	/**
	 * Returns the default detail report title.
	 * @return the default detail report title.
	 */
	private static String getDefaultReportDetailTitle()
	{
		return "Proxy Sniffer - Detail Report";
	}

	/**
	 * Returns the default summary report title.
	 * @return the default summary report title.
	 */
	private static String getDefaultReportSummaryTitle()
	{
		return "Proxy Sniffer - Summary Report";
	}

	/**
	 * Returns the default comparison report title.
	 * @return the default comparison report title.
	 */
	private static String getDefaultReportComparisonTitle()
	{
		return "Proxy Sniffer - Comparison Report";
	}

	/**
	 * Returns the Java setup from the current installation.
	 * @return the Java setup.
	 */
	public static WebAdminJavaSetup readFromDisk() throws IOException
	{
		//Create java setup data structure:
		File rootDir = null;
		// Same location rule as writeToDisk, so a saved file is read back from where it was
		// written.
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		File javaSetupFile;
		if (prxsniffProductJarFile != null)
		{
			rootDir = prxsniffProductJarFile.getParentFile();
			String rootDirPath = rootDir.getPath();
			javaSetupFile = new File(rootDirPath + WebAdmin.fileSeparator + JAVA_SETUP_FILE);
		} else
		{
			javaSetupFile = new File(JAVA_SETUP_FILE);
		}
		WebAdminJavaSetup jsd = new WebAdminJavaSetup();
		// Defaults are applied before reading, so a partial file still yields a complete setup and
		// missing keys keep their default values.
		jsd.applyDefaults();
		
		//If no java-path-dat file:
		if (javaSetupFile.exists() == false)
		{
			// A missing file is created at once with the defaults, so later calls read it instead
			// of recomputing them.
			jsd.writeToTextFile(javaSetupFile);
			jsd.lastFilePath = javaSetupFile.getPath();
			return jsd;
		}

		//Else read java path from file:
		jsd.readFromTextFile(javaSetupFile);
		return jsd;
	}

	/**
	 * Stores the current setup to disk.
	 */
	public void writeToDisk() throws IOException
	{
		File rootDir = null;
		File prxsniffProductJarFile = WebAdmin.getPrxsniffProductJar();
		File javaSetupFile;
		if (prxsniffProductJarFile != null)
		{
			rootDir = prxsniffProductJarFile.getParentFile();
			String rootDirPath = rootDir.getPath();
			javaSetupFile = new File(rootDirPath + WebAdmin.fileSeparator + JAVA_SETUP_FILE);
		} else
		{
			javaSetupFile = new File(JAVA_SETUP_FILE);
		}

		// An IOException from creating or writing the file propagates and leaves lastFilePath
		// unchanged, because the assignment comes after the write.
		writeToTextFile(javaSetupFile);

		this.lastFilePath = javaSetupFile.getPath();
	}

	/**
	 * Returns the lastFilePath.
	 * @return the lastFilePath.
	 */
	public String getLastFilePath()
	{
		return lastFilePath;
	}
	
	/**
	* Writes the current setup to disk in text file
	*/
	private void writeToTextFile(File javaSetupFile) throws IOException
	{
		//Store the file:
		BufferedWriter bw = new BufferedWriter(new FileWriter(javaSetupFile));
		// Writes one key=value line per field, each ending in CRLF, in FileWriter's platform
		// default encoding. readFromTextFile accepts the lines in any order and trims values, so
		// leading or trailing spaces in a value do not survive a round trip.
		bw.write("javacPath=" + javacPath + "\r\n");
		bw.write("javacClasspath=" + javacClasspath + "\r\n");
		bw.write("javacOptions=" + javacOptions + "\r\n");
		bw.write("javaPath=" + javaPath + "\r\n");
		bw.write("javaClasspath=" + javaClasspath + "\r\n");
		bw.write("javaBootclasspath=" + javaBootclasspath + "\r\n");
		// Written as a decimal number, so an unset -1 is read back as -1.
		bw.write("javaXmx=" + javaXmx + "\r\n");
		bw.write("javaOptions=" + javaOptions + "\r\n");
		bw.write("javaVirtualIpAddresses=" + javaVirtualIpAddresses + "\r\n");
		bw.write("javaEditor=" + javaEditor + "\r\n");
		bw.write("reportLogo=" + reportLogo + "\r\n");
		bw.write("reportFirstPageFooter=" + reportFirstPageFooter + "\r\n");
		bw.write("reportDetailTitle=" + reportDetailTitle + "\r\n");
		bw.write("reportSummaryTitle=" + reportSummaryTitle + "\r\n");
		bw.write("reportComparisonTitle=" + reportComparisonTitle + "\r\n");
		bw.close();
	}

	/**
	 * Reads the current setup from disk in text file
	 * @exception IOException if an I/O error occurs.
	 */
	private void readFromTextFile(File javaSetupFile) throws IOException
	{
		//Read file
		BufferedReader br = new BufferedReader(new FileReader(javaSetupFile));
		String line = br.readLine();
		while (line != null)
		{
			// Lines are trimmed and blank lines skipped; a key matching no field is ignored, and
			// when a key repeats, the last occurrence wins.
			line = line.trim();
			if (line.length() == 0)
			{
				line = br.readLine();
				continue;
			}
			
			// For "javaOptions=-Dx=1" the first token is "javaOptions"; nextToken("") then returns
			// "=-Dx=1" from the current position, and substring(1) drops the leading "=" to leave
			// "-Dx=1".
			StringTokenizer st = new StringTokenizer(line, "=");
			String key = "";
			String value = "";
			// Leading "=" characters are skipped by the tokenizer, so a line "=x" yields key "x"
			// and no value. A line "javaOptions=" has no token after the key and sets javaOptions
			// to "".
			if (st.hasMoreTokens() == true) key = st.nextToken().trim();
			//The value is the rest of the line after the first "=", so it may itself contain "=":
			if (st.hasMoreTokens() == true) value = st.nextToken("").substring(1).trim();
			if (key.compareTo("javacPath") == 0) javacPath = value;
			if (key.compareTo("javacClasspath") == 0) javacClasspath = value;
			if (key.compareTo("javacOptions") == 0) javacOptions = value;
			if (key.compareTo("javaPath") == 0) javaPath = value;
			if (key.compareTo("javaClasspath") == 0) javaClasspath = value;
			if (key.compareTo("javaBootclasspath") == 0) javaBootclasspath = value;
			if (key.compareTo("javaXmx") == 0)
			{
				// Reset to -1 first, so an empty or non-integer value replaces the default of 256
				// with -1 rather than keeping it; the parse exception is swallowed.
				javaXmx = -1;
				if (value.length() > 0)
				{
					try { javaXmx = Integer.valueOf(value).intValue(); } catch (Exception e) { };
				}
			}
			if (key.compareTo("javaOptions") == 0) javaOptions = value;
			if (key.compareTo("javaVirtualIpAddresses") == 0) javaVirtualIpAddresses = value;
			if (key.compareTo("javaEditor") == 0) javaEditor = value;
			if (key.compareTo("reportLogo") == 0) reportLogo = value;
			if (key.compareTo("reportFirstPageFooter") == 0) reportFirstPageFooter = value;
			if (key.compareTo("reportDetailTitle") == 0) reportDetailTitle = value;
			if (key.compareTo("reportSummaryTitle") == 0) reportSummaryTitle = value;
			if (key.compareTo("reportComparisonTitle") == 0) reportComparisonTitle = value;
			
			line = br.readLine();
		}
		br.close();
	}
}
