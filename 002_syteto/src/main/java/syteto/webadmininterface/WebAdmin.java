package syteto.webadmininterface;

import syteto.collector.CollectorConnectDataList;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentPerformanceSetTable;
import syteto.femtowebserver.httpd.Httpd;
import syteto.femtowebserver.lib.ZoneTime;
import syteto.jobcontroller.JobPerformanceSetTable;
import syteto.keymanager.common.TestKey;
import syteto.pagescanner.PageScannerThread;
import syteto.proxysniffer.ProxyDataDumpInfo;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.prxutils.GenericPluginClassLoader;
import syteto.utils.Lib;
import syteto.utils.ParseArgs;
import syteto.utils.SSLInit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Diese Klasse implementiert einen Web-Zugriff auf das Proxy-Sniffer-Programm.
 */
public class WebAdmin
{
	
	/**
	 * Flag gibt an, ob der erste Durchlauf stattfindet.
	 */
	public static boolean firstRun = true;


	/**
	 * Das Trennzeichen fuer die Directory (abhaengig vom Betriebssystem)
	 */
	public static final String fileSeparator = "" + File.separatorChar;
	
	
	/**
	 * Dateiname fuer die Angabe des Installationspfades.
	 */
	public static final String INSTALLDIR_FILE = "installdir.dat";
	
	
	/**
	 * Der Installationspfad.
	 */
	private static String installDirPath = null;
	
	
	/**
	 * Dateiname fuer die Angabe des Test-Directories.
	 */
	public static final String MYTESTSDIR_FILE = "mytests.dat";
	
	
	/**
	 * Der Ordner mit den eigenen Tests.
	 */
	private static String myTestsPath = null;
	
	
	/**
	 * Der Name des Papierkorb-Ordners.
	 */
	public static final String TRASHNAME = "Trash";


	/**
	 * Der Name des Plug-In-Ordners.
	 */
	public static final String PLUGINDIR = "Plugins";


	/**
	 * Repraesentiert das Prxsniff-Java-Archiv.
	 */
	public static final File prxsniffProductJar = findPrxsniffProductJar();


	/**
	 * Die Java-Installations-Daten.
	 */
	private static WebAdminJavaSetup webAdminJavaSetup = new WebAdminJavaSetup();
	
	
	/**
	 * Der Verbindungsmanager zu den Job Controllern.
	 */
	private static ExecAgentConnectDataList execAgentConnectDataList = new ExecAgentConnectDataList();


	/**
	 * Aktuelle Daten der Exec Agenten.
	 */
	public static ExecAgentPerformanceSetTable jobPerformanceTable = new ExecAgentPerformanceSetTable();


	/**
	 * Aktuelle Daten der Job Controller.
	 */
	public static JobPerformanceSetTable clusterJobPerformanceTable = new JobPerformanceSetTable();


	/**
	 * Der Verbindungsmanager zu den remote uebertragenen Proxy-Sessions.
	 */
	public static CollectorConnectDataList collectorConnectDataList = new CollectorConnectDataList();


	/**
	 * Der aktuelle Page Scanner Thread.
	 */
	public static PageScannerThread pageScannerThread = null;


	/**
	 * Port for web server, default is 7990.
	 */
	public static int httpdPort = 7990;

	
	/**
	 * Remote host address for Web GUI.
	 */
	public static String adminHost = "127.0.0.1";
	
	
	/**
	 * Remote port for Web GUI.
	 */
	public static int adminPort = 7998;
	

	/**
	 * Die letzten abgespeicherten Proxy-Daten.
	 */
	private static ProxyDataDumpInfo proxyDataDumpInfo = new ProxyDataDumpInfo();



	public static void main(String[] args)
	{
		// Name und Versionsnummer des Projekts
		String title = "Proxy Sniffer V4.1-C / Femto Web Server V1.4-F";

		// Willkommen-Text ausgeben
		if(ParseArgs.hasIgnoreCaseOption(args,"-nowelcome") == false) {
			System.out.println("");
			System.out.println("+----------------------------------------------------------------+");
			System.out.print  ("| "+title);
			// Pads the title line so the closing bar lines up with the 64-character box. A title
			// of 63 or more characters gets no padding.
			for(int i=0;i<63-title.length();i++) {
				System.out.print(" ");
			}
			System.out.println("|");
			System.out.println("| Welcome to the Proxy Sniffer Web GUI Interface                 |");
			System.out.println("| Copyright by Example Engineering Ltd                           |");
			System.out.println("| http://www.vendor.example                                      |");
			System.out.println("| All Rights Reserved                                            |");
			System.out.println("+----------------------------------------------------------------+");
			System.out.println("");
		}
		
		if(ParseArgs.hasOption(args,"-h") || ParseArgs.hasOption(args,"-help")) {
			System.out.println("Help:");
			System.out.println("");
			System.out.println("-port <port>                      ->> starts web admin server on port <port>");
			System.out.println("-bind <ip>                        ->> binds web admin server to one address of this host (default: all)");
			System.out.println("-remote <host>                    ->> connect to a proxy sniffer at a remote <host> on default port "+adminPort);
			System.out.println("-remote <host>:<port>             ->> connect to a proxy sniffer at a remote <host> on port <port>");
			System.out.println("-tz <timezone>                    ->> set time zone");
			System.out.println("-dgs a|c                          ->> set number format (decimal group separator) a = '  c = ,");
			System.out.println("-largeCodeUrlPerSubpage <number>  ->> set number of max URL calls per sub-page when generating code (large code model)");
			System.out.println("");
			System.out.println("-debug                            ->> debug integrated femto web server");
			System.out.println("");
			System.out.println("-h                                ->> display this help text");
			System.out.println("-help                             ->> display this help text");
			System.out.println("");
			return;
		}

		// Lizenz-Key pruefen
		TestKey key = new TestKey();
		// Only a key that validates is stored. SSL setup runs only for keys that enable it. With
		// an invalid key, ProxySnifferSettings.key keeps whatever value it had before.
		if(key.validate(false,true) == true) {
			ProxySnifferSettings.key = key.getKey();
			if(ProxySnifferSettings.key.isSslEnabled() == true) {
				// SSL Settings initieren
		        SSLInit.execute();
			}
		}

		// Finden des Test-Directories
		findMyTestsDirectory();

		// Installation Directory finden
		findInstallDirectory();

		// Port setzen
		Integer portArg = ParseArgs.getInteger(args,"-port");
		// Without -port the server keeps the default 7990.
		if(portArg != null) {
			httpdPort = portArg.intValue();
		}

		// Java-Setup von der Festplatte einlesen
		try {
			// Defaults erstellen
			webAdminJavaSetup.applyDefaults();
			// Datei von der Festplatte einlesen
			webAdminJavaSetup = WebAdminJavaSetup.readFromDisk();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Liste von Job Controllern von Festplatte laden
		try {
			// Fills the existing list in place, so a failed read leaves it partly or fully empty
			// and startup carries on.
			ExecAgentConnectDataList.readFromDisk(execAgentConnectDataList);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
			
		// Daten vom Sammlerdienst von Festplatte laden
		try {
			CollectorConnectDataList.readFromDisk(collectorConnectDataList);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
		try {
			// Web Admin Server starten
			Httpd httpd = new Httpd();
			

			// Consolen Logging
			if(ParseArgs.hasOption(args,"-nolog") == true) {
				Httpd.setLogStream(null);
			}
			
			
			// Time Zone pruefen
			String tz = ParseArgs.getString(args,"-tz");
			if(tz != null) {
				// Setze Time Zone fuer den Femto-Web-Server
				ZoneTime.setDefaultTimeZone(tz);
				// Setze Time Zone fuer Proxy Sniffer
				ProxySnifferSettings.setTimeZone(tz);
				// Setze Time Zone fuer Httpd
				Httpd.setTimeZone(ProxySnifferSettings.getTimeZone());
			}
			
			
			// DGS fuer Zahlen pruefen
			String dgs = ParseArgs.getString(args,"-dgs");
			if(dgs != null) {
				// Any value other than "a" or "c" is ignored, and the current separator stays in
				// force.
				if(dgs.equalsIgnoreCase("a")) {
					ProxySnifferSettings.defaultNumberGroupingSeparator = '\'';
				}
				if(dgs.equalsIgnoreCase("c")) {
					ProxySnifferSettings.defaultNumberGroupingSeparator = ',';
				}
			}
			

			// Remote host an String pruefen (host:port)
			// Setze Admin Name und Port
			String remoteHost = ParseArgs.getString(args,"-remote");
			if(remoteHost != null) {
				StringTokenizer st = new StringTokenizer(remoteHost,":");
				int tCount = st.countTokens();
				if(tCount > 0) {
					adminHost = st.nextToken();
				}
				if(tCount > 1) {
					adminPort = Lib.getInt(st.nextToken());
				}
			}


			// Pruefe die maximale Anzahl von URL Aufrufen pro Sub-Page fuer das Large Code Model
			String largeCodeUrlPerSubpage = ParseArgs.getString(args,"-largeCodeUrlPerSubpage");
			if(largeCodeUrlPerSubpage != null) {
				// A non-numeric value throws NumberFormatException here. The outer catch then
				// prints it and the server is never started.
				ProxySnifferSettings.MAX_URL_CALLS_PER_SUBPAGE = Integer.valueOf(largeCodeUrlPerSubpage);
			}


			String localhost = "127.0.0.1";
			// If the host name can't be resolved, the server name falls back to 127.0.0.1.
			try {
				localhost = InetAddress.getLocalHost().getHostName();
			}
			catch(Exception ex) { /*ignore*/ }

			// The key result decides the entry page: a valid key gets the normal GUI, an invalid
			// one gets the key-error weblet.
			if(key.isValid() == true) {
				httpd.setWelcomePage("/syteto/webadmininterface/htdocs/index.html");
			}
			else {
				httpd.setWelcomePage("/syteto/webadmininterface/KeyNotValidWeblet");
			}
			httpd.setServerName(localhost);
			httpd.setServerPort(httpdPort);
			// Bind-Adresse setzen (default: alle Adressen)
			String bindAddress = ParseArgs.getString(args,"-bind");
			if(bindAddress != null) {
				httpd.setBindAddress(bindAddress);
			}
			httpd.setRestrictedMimeMapping();
			httpd.addMimeMapping("ico","IMAGE/X-ICON");
			httpd.setRequestTimeout(300);
			// This filter is added before the optional debug filter.
			httpd.addFilter("syteto.webadmininterface.WebUserContextFilter");

			if(ParseArgs.hasOption(args,"-debug") == true) {
				httpd.addFilter("syteto.webadmininterface.HttpDebugFilter");
			}
			
			// join blocks the main thread until the server thread ends, so main returns only when
			// the server stops.
			httpd.start();

			// Main-Thread joinen
			httpd.join();

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}



	public static void setProxyDataDumpInfo(ProxyDataDumpInfo x) {
		// Stores a copy made with the copy constructor, not the caller's instance.
		proxyDataDumpInfo = new ProxyDataDumpInfo(x);
	}



	public static ProxyDataDumpInfo getProxyDataDumpInfo() {
		return proxyDataDumpInfo;
	}



	/**
	* @return		Gibt den Namen des Installationsverzeichnisses zurueck
	*/
	public static String getInstallDirPath() {
		return installDirPath;
	}

	
	
	/**
	* @return		Gibt den Namen des Test-Verzeichnisses zurueck
	*/
	public static String getMyTestsPath() {
		return myTestsPath;
	}


	
	/**
	* @return		Gibt den Namen des Papierkorb-Verzeichnisses zurueck
	*/
	public static String getMyTestsTrashPath() {
		// Built from myTestsPath, so it is only meaningful after findMyTestsDirectory has run.
		// Before that, the path begins with "null".
		return myTestsPath+fileSeparator+TRASHNAME;
	}

	
	
	/**
	* @return		Gibt den Namen des Papierkorb-Verzeichnisses zurueck
	*/
	public static String getTrashName() {
		return TRASHNAME;
	}


	
	/**
	 * Der reale Speicherort des Installations-Direktories wird ueber ein spezieller Klassen-Ressource ermittelt.
	 */
	@SuppressWarnings("deprecation")
	private static String findInstallDirectory() {
		// Only a non-blank first line of the resource sets installDirPath. Otherwise it stays
		// null. The return value is always null, and any failure is swallowed.
		try {
			// Installations-Verzeichnis ermitteln
			URL url = ClassLoader.getSystemClassLoader().getResource(INSTALLDIR_FILE);
			if(url != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
				String line = br.readLine();
				br.close();
				if(line != null)
				{
					line = line.trim();
					if(line.length() > 0) {
						installDirPath = line;
					}
				}
			}
			return null;
		}
		catch(Exception ex) {
			return null;
		}
	}




	/**
	 * Der reale Speicherort des My Tests-Direktories wird ueber ein spezieller Klassen-Ressource ermittelt.
	 */
	@SuppressWarnings("deprecation")
	private static void findMyTestsDirectory() {
		String fileSeparator = System.getProperty("file.separator");
		String fileSeparatorS = "" + fileSeparator;
		String userDir = System.getProperty("user.dir");
		
		try
		{
			// MyTests-Verzeichnis ermitteln
			URL url = ClassLoader.getSystemClassLoader().getResource(MYTESTSDIR_FILE);
			if(url != null)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
				String line = br.readLine();
				br.close();
				if(line != null)
				{
					line = line.trim();
					if(line.length() > 0) {
						myTestsPath = line;
					}
				}
			}
		}
		catch(Exception ex) { /*ignore*/ }

		
		// If there is no usable resource line, the path falls back to "MyTests" under the working
		// directory.
		if(myTestsPath == null)
		{
			// Test Ordner ergaenzen (relativ)
			myTestsPath = userDir+fileSeparator+"MyTests";
		}
		
		
		try
		{
  			{
  				File file = new File(myTestsPath);
  				// Only when the folder is first created does this write mytests.dat into its
  				// parent, naming that same folder. A failed write is ignored.
  				if(file.exists() == false)
  				{
  					file.mkdirs();
  					System.out.println();
  					System.out.println("*** directory '"+myTestsPath+"' created ***");
  					System.out.println();
  					
  					try
  					{
  	  					// Textdatei neu erstellen
  	  					File dir = file.getParentFile();
  	  					FileWriter fr = new FileWriter(dir.getPath()+fileSeparator+MYTESTSDIR_FILE);
  	  					fr.write(dir.getPath()+fileSeparator+"MyTests");
  	  					fr.close();
  					}
  					catch(Exception ex) { /*ignore*/ }
  				}
  			}

  			String trashPath = myTestsPath+fileSeparatorS+TRASHNAME;
  			{
  				File file = new File(trashPath);
  				if(file.exists() == false)
  				{
  					file.mkdir();
  				}
  			}

  			// Demo keys get no Plugins folder. This dereferences ProxySnifferSettings.key, which
  			// throws if no key was set. The catch around it swallows that.
  			if(ProxySnifferSettings.key.isOnlyDemo() == false)
  			{
  				// Plug-Ins aktivieren
  				String pluginPath = myTestsPath + fileSeparatorS + PLUGINDIR;
  				{
  					File file = new File(pluginPath);
  					if(file.exists() == false)
  					{
  						file.mkdir();
  					}
  				}
  			}
		}
		catch(Exception ex) { /*ignore*/ }
	}
	
	
	
	/**
	 * Gibt das prxsniff produkt jar zurueck.
	 */
	public static File getPrxsniffProductJar() {
		return prxsniffProductJar;
	}
	
	
	
	/**
	 * Sucht mittels des Classloaders nach dem Produkt-jar-File.
	 * @return the Produkt-jar-file
	 */
	private static File findPrxsniffProductJar(){
		String n = "prxsniff.jar";
		URL url = ClassLoader.getSystemClassLoader().getResource(n);
		// When the jar is found as a resource, the URL path is decoded only if it contains '+' or
		// '%'. Decoding also turns a literal '+' into a space.
		if(url != null) {
			String path = url.getFile();
	        if(path.indexOf("+") >= 0 || path.indexOf("%") >= 0) {
	        	path = URLDecoder.decode(path);
			}
	        return new File(path);
		}
		else {
			// The fallback looks only in the working directory. It returns null when the file is
			// absent or canonicalization fails.
			try {
				File file = new File("."+fileSeparator+n);
				if(file.exists() == false) {
					return null;
				}
				return file.getCanonicalFile();
			}
			catch(IOException ex) {
				// ignore
			}
		}
		return null;
	}
	
	
	
	public static WebAdminJavaSetup getWebAdminJavaSetup() {
		return webAdminJavaSetup;
	}



	public static void setWebAdminJavaSetup(WebAdminJavaSetup x) throws IOException {
		// Stores a copy and then writes it to disk. An IOException reaches the caller only after
		// the in-memory value has already been replaced.
		webAdminJavaSetup = new WebAdminJavaSetup(x);
		// Daten auf die Festplatte schreiben
		webAdminJavaSetup.writeToDisk();
	}



	public static GenericPluginClassLoader[] loadPluginList(){
		// Die normalen Plugins in eine Liste abfuellen
		Vector v = new Vector();
		// For demo keys the result is always an empty array.
		if(ProxySnifferSettings.key.isOnlyDemo() == false)
		{
			File f = new File(myTestsPath+fileSeparator+PLUGINDIR);
			// listFiles returns null if the Plugins folder is missing or unreadable, and the loop
			// below would then throw NullPointerException.
			File[] files = f.listFiles();
			for(int i=0;i<files.length;i++) {
				// Pruefe, ob es sich um ein Plugin-Classfile handelt
				GenericPluginClassLoader classloader = new GenericPluginClassLoader();
				// A file is listed only if it ends in ".class", defines a class, and the loader
				// reports itself valid. Each file gets its own loader.
				if(files[i].getName().endsWith(".class") == true && classloader.defineClass(files[i]) != null && classloader.isValid()) {
					// Plugin in die Liste aufnehmen
					v.addElement(classloader);
				}
			}
		}
		GenericPluginClassLoader[] result = new GenericPluginClassLoader[v.size()];
		for(int i=0;i<v.size();i++) {
			result[i] = (GenericPluginClassLoader)v.elementAt(i);
		}
		return result;
	}
	
	
	
	/**
	 * Liefert eine Liste von GenericPluginClassLoader-Instanzen fuer ein Plugin zurueck.
	 */
	public static GenericPluginClassLoader[] loadPluginList(int pluginType){
		// Die normalen Plugins in eine Liste abfuellen
		Vector matchingPlugins = new Vector();
		// Rescans the plug-in folder on every call, so nothing is cached between calls.
		GenericPluginClassLoader[] allPlugins = loadPluginList();
		for(int i=0;i<allPlugins.length;i++) {
			if(allPlugins[i].getPluginType() == pluginType) {
				matchingPlugins.addElement(allPlugins[i]);
			}
		}
		GenericPluginClassLoader[] result = new GenericPluginClassLoader[matchingPlugins.size()];
		for(int i=0;i<matchingPlugins.size();i++) {
			result[i] = (GenericPluginClassLoader)matchingPlugins.elementAt(i);
		}
		return result;
	}



	/**
	 * Liefert ein GenericPluginClassLoader-Objekt ans der Liste der Plugins anhand des Classnamens zurueck.
	 */
	public static GenericPluginClassLoader loadPlugin(String classname){
		GenericPluginClassLoader[] allPlugins = loadPluginList();
		for(int i=0;i<allPlugins.length;i++) {
			// Class names are matched case-insensitively, and the first match in directory-listing
			// order wins. Returns null when nothing matches.
			if(allPlugins[i].getClassName().equalsIgnoreCase(classname)) {
				return allPlugins[i];
			}
		}
		return null;
	}



	/**
	 * Das Invisible-Gif im Byte Format.
	 */
	public static byte[] getXXXXXX() {
		final int[] org = {0x47,0x49,0x46,0x38,0x39,0x61,0x01,0x00,0x01,0x00,0x80,0xFF,0x00,0xC0,0xC0,0xC0,0x00,0x00,0x00,0x21,0xF9,0x04,
                           0x01,0x00,0x00,0x00,0x00,0x2C,0x00,0x00,0x00,0x00,0x01,0x00,0x01,0x00,0x00,0x02,0x02,0x44,0x01,0x00,0x3B};
		byte[] gif = new byte[org.length];
		for(int i=0;i<org.length;i++) {
			// The table is kept as ints because values such as 0xFF don't fit a Java byte literal.
			// The cast keeps the low 8 bits.
			gif[i] = (byte)org[i];
		}
		return gif;
	}
	
	
	
	
	/** --------------------------------------------------------
	 * 
	 * Job Controller Operations
	 * 
	 * --------------------------------------------------------  */
	

	public static ExecAgentConnectDataList getExecAgentConnectDataList() {
		// Returns a copy, so changes by the caller don't reach the shared list until they are
		// passed back through setExecAgentConnectDataList.
		return new ExecAgentConnectDataList(execAgentConnectDataList);
	}




	public static void setExecAgentConnectDataList(ExecAgentConnectDataList x) {
		execAgentConnectDataList = new ExecAgentConnectDataList(x);
	}

}
