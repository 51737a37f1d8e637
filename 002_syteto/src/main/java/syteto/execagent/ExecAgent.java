/*
 * Starts the exec agent from command-line options and serves it until its server thread dies. main
 * reads time zone, number format, port, protocol, bind, auth and restrict options into static
 * state. It then creates the ticket manager, prepares the job working directory and job counter
 * file, and starts the ticket watchdog. Next it prints the startup settings and runs either the
 * plain dispatcher thread or an embedded Httpd with filters. getDispatcherPort,
 * getWorkingDirectory and getNextJobId expose this static state to the rest of the agent, so they
 * are only meaningful after main has set it.
 */
package syteto.execagent;

import syteto.femtowebserver.httpd.Httpd;
import syteto.femtowebserver.lib.ZoneTime;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.proxysniffer.Stdout;
import syteto.utils.Base64Decoder;
import syteto.utils.ParseArgs;
import syteto.webadmininterface.WebAdminJavaSetup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExecAgent {

  /**
   * The system temp dir may or may not end with a separator; main adds one only when it is
   * missing.
   */
  public static final String SYSTEM_TMPDIR                 = System.getProperty( "java.io.tmpdir" );
  public static final String FILE_SEPARATOR                = System.getProperty( "file.separator" );

  public static final String DEFAULT_WORKDIR               = "PrxExecAgentJobs";
  public static final String JOB_ID_CONTER_FILE            = "jobIdCounter.dat";

  /**
   * Default plain-protocol port. -plain, -http or -https replace it, and the ticket manager and
   * startup display read the final value.
   */
  private static int dispatcherPort = 7993;

  /**
   * Null until main resolves it. getWorkingDirectory and getNextJobId build their paths from it.
   */
  private static String workingDir = null;
  
  static ExecAgentTicketManager ticketManager = null;
  static ExecAgentTicketWatchdog ticketWatchdog = null;
  
  /**
   * Loaded only for ticket type 4; startup aborts if it cannot be read.
   */
  static byte[] serviceProviderLogo = null;
  
  public static void main( String[] args_p ) {
    String headerLine     = "Proxy Sniffer V4.1-C";

    if( !ParseArgs.hasIgnoreCaseOption( args_p, "-nowelcome" ) ) {
      System.out.println( "" );
      System.out.println( "+----------------------------------------------------------------+" );
      System.out.print(   "| " + headerLine );
      // Pads the header so the closing bar lines up with the 66-character frame. For a header of
      // 20 characters, 43 spaces are printed. A header of 63 or more characters gets no padding.
      for( int i = 0; i < 63-headerLine.length(); i++ ) System.out.print( " " );
      System.out.println( "|" );
      System.out.println(         "| Welcome to the Proxy Sniffer Exec Agent                        |" );
      System.out.println(         "| Copyright by Example Vendor                                    |" );
      System.out.println(         "| http://www.vendor.example                                      |" );
      System.out.println(         "| All Rights Reserved                                            |" );
      System.out.println(         "+----------------------------------------------------------------+" );
      System.out.println( "" );
    }

    // Help only prints usage and returns; no key pair, ticket or server is set up.
    if( ParseArgs.hasOption( args_p, "-h" ) || ParseArgs.hasOption( args_p, "-help" ) ) {
      System.out.println( "Help:" );
      System.out.println( "" );
      System.out.println( "-jobdir                           ->> set the jobs working directory path (default = " + SYSTEM_TMPDIR + DEFAULT_WORKDIR + ")" );
      System.out.println( "-tz <timezone>                    ->> set time zone (default = ECT)" );
      System.out.println( "-dgs a|c                          ->> set number format (decimal group separator) a = '  c = ," );
      System.out.println( "" );
      System.out.println( "-plain <port>                     ->> use plain/raw protocol for web admin communication (default, port 7993)" ); // exec agent
      System.out.println( "-http <port>                      ->> use http protocol for web admin communication" ); // web server
      System.out.println( "-https <port>                     ->> use https protocol for web admin communication" ); // web server
      System.out.println( "-bind <ip-address>                ->> binds the server port to a particular ip-address" );
      System.out.println( "-restrict \"<ip-address [, ...]>\"  ->> restrict access to a list of remote ip addresses" );
      System.out.println( "" );
      System.out.println( "-debugTicket                      ->> debug internal license check for max allowed virtual users" );
      System.out.println( "-debug                            ->> debug integrated femto web server (supported for http or https)" );
      System.out.println( "-webserver                        ->> enable serving of local web pages (supported for http or https)" );
      System.out.println( "-auth <base64autorisation>        ->> protect access with username/password (supported for http or https)" );
      System.out.println( "" );
      System.out.println( "-h                                ->> display this help text" );
      System.out.println( "-help                             ->> display this help text" );
      System.out.println( "" );
    } else {

      // Runs before any option that starts a server, so key material exists before connections can
      // arrive.
      ExecAgentKeyPair.init();

      String timeZoneString = ParseArgs.getString( args_p, "-tz" );
      if( timeZoneString != null ) {
        // The same zone is given to both the web server time helper and the shared settings, so
        // log times and report times agree.
        ZoneTime.setDefaultTimeZone( timeZoneString );
        ProxySnifferSettings.setTimeZone( timeZoneString );
      }

      String dgsCharString = ParseArgs.getString( args_p, "-dgs" );

      // Only "a" (apostrophe) and "c" (comma) are recognised; any other value leaves the default
      // separator unchanged.
      if( dgsCharString != null ) {
        if( dgsCharString.equalsIgnoreCase( "a" ) ) ProxySnifferSettings.defaultNumberGroupingSeparator = '\'';
        if( dgsCharString.equalsIgnoreCase( "c" ) ) ProxySnifferSettings.defaultNumberGroupingSeparator = ',';
      }

      // After parsing, this holds a value only if -http or -https was given. Null selects the
      // plain dispatcher and the "plain" protocol in the startup display.
      Integer serverPort;

      // With "-plain 8000" and no -http/-https, the port becomes 8000 and serverPort is reset to
      // null by the -http lookup below, so the plain dispatcher is used.
      serverPort = ParseArgs.getInteger( args_p, "-plain" );
      if( serverPort != null ) dispatcherPort = serverPort.intValue();

      String bindAddress = ParseArgs.getString( args_p, "-bind" );

      boolean useHttpsProtocol = false;

      // -http takes precedence over -https
      serverPort = ParseArgs.getInteger( args_p, "-http" );
      if( serverPort != null ) {
        dispatcherPort = serverPort.intValue();
      } else {
        serverPort = ParseArgs.getInteger( args_p, "-https" );
        if( serverPort != null ) {
          dispatcherPort = serverPort.intValue();
          useHttpsProtocol = true;
        }
      }
  
      // Created only after all port options are parsed, because it receives the final dispatcher
      // port.
      ticketManager = new ExecAgentTicketManager( dispatcherPort );
 
      // This check runs outside the try block, so a missing logo ends startup with an uncaught
      // RuntimeException before any server starts.
      if( ticketManager.getLocalTicketType() == 4 ) {
        serviceProviderLogo = ticketManager.getLocalTicketLoader().readServiceProviderLogo();
        if( serviceProviderLogo == null ) {
          throw new RuntimeException( "*** exec agent not started - file ServiceProviderLogo.gif not found (270 x 80 pixels) ***" );      
        }
      }
      
      String authInfo = ParseArgs.getString( args_p, "-auth" );
      String user = "";
      String password = "";

      if( authInfo != null ) {
        Base64Decoder base64Decoder = new Base64Decoder( authInfo );
        // The decoded text is split at its first ':' as user:password; the password may hold
        // further colons. Input with no colon gives a user and an empty password.
        String userAndPassword = base64Decoder.processString();
        StringTokenizer stok = new StringTokenizer( userAndPassword, ":" );

        if( stok.hasMoreTokens() ) user = stok.nextToken();
        // Takes everything after the first colon instead of the next token. For example,
        // "admin:pa:ss" gives user "admin" and password "pa:ss".
        if( stok.hasMoreTokens() ) password = userAndPassword.substring( userAndPassword.indexOf(':') + 1 );
      }

      String allowedList = ParseArgs.getString( args_p, "-restrict" );

      StringTokenizer stok;

      Vector allowedHosts = new Vector();

      // Entries are trimmed and blanks are dropped. For example, "hostA, ,hostB" yields two
      // allowed hosts.
      if( allowedList != null ) {
        stok = new StringTokenizer( allowedList, "," );

        while( stok.hasMoreTokens() ) {
          String host = stok.nextToken().trim();
          if( host.length() > 0 ) allowedHosts.addElement( host );
        }
      }

      boolean enableDebug = ParseArgs.hasIgnoreCaseOption( args_p, "-debug" );
      boolean enableWebServer = ParseArgs.hasIgnoreCaseOption( args_p, "-webserver" );
      
      String workingDirParam = ParseArgs.getString( args_p, "-jobdir" );

      if( workingDirParam != null ) {
        // The -jobdir value is used as given after trimming, without adding a subdirectory.
        workingDir = new String( workingDirParam.trim() );
      } else {
        workingDir = SYSTEM_TMPDIR;
        // With tmpdir "/tmp" or "/tmp/", both become "/tmp/PrxExecAgentJobs".
        if( workingDir.endsWith( FILE_SEPARATOR ) == false ) workingDir += FILE_SEPARATOR;
        workingDir += DEFAULT_WORKDIR;
      }

      // init working dir

      File workingDirFile = new File( workingDir );

      // Exits with -2 if the directory cannot be created; an existing directory is used as is.
      if( workingDirFile.exists() == false ) {
        if( workingDirFile.mkdirs() == false ) {
          Stdout.log( "*** error: unable to create working directory: '" + workingDir + "'" );
          System.exit(-2);
        }
      }

      // if jobIdCounter.dat does not exist, create and initialize the file.

      File jobIdCounterFile = new File( workingDir + FILE_SEPARATOR + JOB_ID_CONTER_FILE );

      // A new counter starts at 0, so the first id from getNextJobId is 1. An existing file keeps
      // its count across restarts.
      if( jobIdCounterFile.exists() == false ) {
        try {
          BufferedWriter in = new BufferedWriter( new FileWriter( jobIdCounterFile ) );
          in.write( "0" + "\r\n" );
          in.close();
        } catch( Exception e ) {
          Stdout.log( "*** error: unable to create file '" + jobIdCounterFile.getPath() + "'" );
          Stdout.log( e );
          System.exit(-2);
        }
      }
      
      boolean enableDebugTicket = ParseArgs.hasIgnoreCaseOption( args_p, "-debugTicket" );
      
      // Started before either server, so running-user data exists when the startup display and job
      // handling query it.
      ticketWatchdog = new ExecAgentTicketWatchdog( enableDebugTicket );
      ticketWatchdog.start();
      
      // Any exception from the display or server setup is logged and ends the process with status
      // 1.
      try {
        displayStartupSettings( serverPort, bindAddress, useHttpsProtocol );

        if( serverPort == null ) {
          ExecAgentDispatcherThread execAgent = new ExecAgentDispatcherThread( dispatcherPort, bindAddress, allowedHosts );

          // Daemon threads do not keep the JVM alive, so the main thread polls isAlive each
          // second. The process ends once the dispatcher thread ends.
          execAgent.setDaemon( true );
          execAgent.start();

          while( execAgent.isAlive() ) {
            try {
              Thread.currentThread();
              Thread.sleep( 1000L );
            } catch( InterruptedException ie ) {
              Stdout.log( "exec agent stopped" );
              System.exit( 1 );
            }
          }
        } else {
          Httpd httpd = new Httpd();
          Httpd.setTimeZone( ProxySnifferSettings.getTimeZone() );

          String serverName = "127.0.0.1";
          try { serverName = InetAddress.getLocalHost().getHostName(); } catch( Exception nx ) {}

          httpd.setWelcomePage( "/index.html" );
          httpd.setRestrictedMimeMapping();
          httpd.setServerName( serverName );
          httpd.setServerPort( dispatcherPort );
          httpd.setRequestTimeout( 300 );

          if( bindAddress != null ) httpd.setBindAddress( bindAddress );

          // Without -debug, web server logging is turned off by setting a null log stream.
          if( enableDebug == false ) Httpd.setLogStream( null );

          // Unless -webserver is given, the call filter is installed on the web server.
          if( enableWebServer == false ) {
            httpd.addFilter( "syteto.execagent.ExecAgentHttpCallFilter" );
          }

          // HTTPS is selected by naming a connection adapter class, not by a separate server type.
          if( useHttpsProtocol == true ) httpd.setConnectionAdapterClass( "syteto.execagent.ExecAgentSslSocketConnectionAdapter" );

          // The access filter is added only when both user and password are non-empty, or when at
          // least one host is restricted. Auth alone with an empty password does not add it.
          if( ( user.length() > 0 && password.length() > 0 ) ||
              ( allowedHosts.size() > 0 ) ) {
            // Filter arguments are laid out as user, password, then each host. Two hosts and no
            // auth give {"", "", hostA, hostB}.
            String[] filterArgs = new String[ 2+allowedHosts.size() ];
            filterArgs[0] = user;
            filterArgs[1] = password;
            for( int i = 0; i < allowedHosts.size(); i++ ) filterArgs[2+i] = (String)allowedHosts.elementAt( i );
            httpd.addFilter( "syteto.execagent.ExecAgentHttpAccessFilter", filterArgs );
          }

          httpd.setDaemon( true );
          httpd.start();

          // Same polling as the plain branch: the daemon Httpd thread needs the main thread alive
          // to keep serving.
          while( httpd.isAlive() ) {
            try {
              Thread.currentThread();
              Thread.sleep( 1000L );
            } catch( InterruptedException ie ) {
              Stdout.log( "exec agent stopped" );
              System.exit( 1 );
            }
          }
        }
      } catch( Exception e ) {
        Stdout.log( e );
        System.exit(1);
      }
    }
  }

  public static int getDispatcherPort() {
    return dispatcherPort;
  }

  public static String getWorkingDirectory() {
    return workingDir;
  }

  /**
   * Reads the single line of the counter file, adds one, writes it back and returns the new value.
   * For example, a file holding 41 becomes 42 and 42 is returned. If the read fails with an
   * IOException, -1 is returned; if only the write fails, the incremented value is still returned.
   */
  public static int getNextJobId() {
    int jobId = -1;

    // Locks on the shared constant string, so callers in this JVM take turns reading and rewriting
    // the counter.
    synchronized( JOB_ID_CONTER_FILE ) {
      try {
        File jobIdCounterFile = new File( workingDir + FILE_SEPARATOR + JOB_ID_CONTER_FILE );
        BufferedReader in = new BufferedReader( new FileReader( jobIdCounterFile ) );
        String str = in.readLine().trim();
        in.close();
        jobId = Integer.valueOf( str );
        jobId++;
        jobIdCounterFile = new File( workingDir + FILE_SEPARATOR + JOB_ID_CONTER_FILE );
        BufferedWriter out = new BufferedWriter( new FileWriter( jobIdCounterFile ) );
        out.write( "" + jobId + "\r\n" );
        out.close();
      } catch( IOException ex ) {
        Stdout.log( "*** error: unable to update file " + workingDir + FILE_SEPARATOR + JOB_ID_CONTER_FILE );
        Stdout.log( ex );
      }
    }

    return jobId;
  }
  
  /**
   * Returns the setup loaded by WebAdminJavaSetup.readFromDisk.
   */
  public static WebAdminJavaSetup getWebAdminJavaSetup() throws IOException {
    WebAdminJavaSetup whp = new WebAdminJavaSetup();
    whp.applyDefaults();
    return WebAdminJavaSetup.readFromDisk();
  }
  
  /**
   * Prints the resolved network, directory and Java launch settings, then the ticket data. Its
   * IOException, including from the local host lookup, is caught by main's try and ends startup.
   */
  private static void displayStartupSettings( Integer serverPort, String bindAddress, boolean useHttpsProtocol ) throws IOException {
    WebAdminJavaSetup webAdminJavaSetup = getWebAdminJavaSetup();
    
    System.out.println();
    System.out.println( "### [startup settings]" );
    System.out.println( "###" );
    System.out.println( "### exec agent port = " + ExecAgent.getDispatcherPort() );
    System.out.print(   "### exec agent bind address = " );
    if( bindAddress == null ) {
      System.out.println( "[all local tcp/ip addresses]" );
    } else {
      System.out.println( bindAddress );
    }
    System.out.print(   "### exec agent protocol = " );
    if( serverPort == null ) {
      System.out.println( "plain" );
    } else {
      if( useHttpsProtocol == false ) {
        System.out.println( "http" );
      } else {
        System.out.println( "https" );
      }
    }
    System.out.println( "### working directory = " + getWorkingDirectory() );
    System.out.println( "### time zone = " + ProxySnifferSettings.getTimeZone() );
    System.out.println( "###" );
    System.out.println( "### java interpreter = " + webAdminJavaSetup.javaPath );
    System.out.println( "### CLASSPATH = " + webAdminJavaSetup.javaClasspath );
    System.out.println( "### -Xbootclasspath/p: = " + webAdminJavaSetup.javaBootclasspath );
    int memoryMb = webAdminJavaSetup.javaXmx;
    // A value of zero or below is shown as "default", meaning no -Xmx value is given.
    if( memoryMb <= 0 ) {
      System.out.println( "### -Xmx (Megabytes) = default" );
    } else {
      System.out.println( "### -Xmx (Megabytes) = " + memoryMb );
    }
    System.out.println( "### java interpreter options = " + webAdminJavaSetup.javaOptions );
    // The local ip address line is printed only when virtual addresses are configured.
    if( webAdminJavaSetup.javaVirtualIpAddresses.length() > 0 ) {
      System.out.println( "### local ip addresses = " + webAdminJavaSetup.javaVirtualIpAddresses );
    }
    System.out.println( "###" );
    System.out.println( "### [end of startup settings]" );
    System.out.println();
    
    InetAddress localAddr = InetAddress.getLocalHost();
    
    String localIpAddress = localAddr.getHostAddress();
    String localHostName  = localAddr.getHostName();
    
    int maxConcurrentVirtualExecAgentUsers = ticketManager.getMaxConcurrentVirtualExecAgentUsers();
    int localTicketType = ExecAgent.ticketManager.getLocalTicketType();
    
    System.out.println( "### [exec agent ticket data]" );
    
    System.out.print(   "### ticket type = " );
    // -1 means no ticket; any other type is printed through ExecAgentTicket's short-name mapping.
    if( localTicketType == -1 ) {
      System.out.println( "[no ticket]" );
    } else {
      System.out.println( ExecAgentTicket.ticketTypeToShortString( localTicketType ) );
    }
    
    String ticketJobsString = "no";
    
    // Remote jobs are reported as allowed only when a local ticket exists and it lacks flag 1.
    if( ExecAgent.ticketManager.getLocalTicket() != null ) {
      ticketJobsString = "yes";
      if( ExecAgent.ticketManager.getLocalTicket().hasTicketFlag( 1 ) ) ticketJobsString = "no";
    }
    
    System.out.println( "### ticket allows remote jobs = " + ticketJobsString );
    
    // For type 4, an empty host means any host and port -1 means any port. Otherwise the bound
    // values are shown next to the agent's real host and port.
    if( localTicketType == 4 ) {
      String ip_or_host = "[meta ticket supports any to host]";
      String ip_port = "[meta ticket supports any to port]";
      
      if( ExecAgent.ticketManager.getLocalTicket().getExecAgentIpOrHost().length() > 0 ) {
        ip_or_host = "[meta ticket bound to host or ip address '" + ExecAgent.ticketManager.getLocalTicket().getExecAgentIpOrHost() + "']";
      }
      if( ExecAgent.ticketManager.getLocalTicket().getExecAgentPort() != -1 ) {
        ip_port = "[meta ticket bound to server port " + ExecAgent.ticketManager.getLocalTicket().getExecAgentPort() + "]";
      }
      
      System.out.println( "### ticket service provider = " + ExecAgent.ticketManager.getLocalTicket().getTicketServiceProvider() );
      System.out.println( "### exec agent host name / ip address = '" + localHostName + "' / " + localIpAddress + " " + ip_or_host );
      System.out.println( "### exec agent server port = " + ExecAgent.getDispatcherPort() + " " + ip_port );
      System.out.println( "### exec agent cluster name = '" + ExecAgent.ticketManager.getLocalTicket().getExecAgentClusterName() + "'" );
    }
    
    System.out.print(   "### max local virtual users for this exec agent = " );
    
    // -1 from the ticket manager is shown as unlimited.
    if( maxConcurrentVirtualExecAgentUsers == -1 ) {
      System.out.println( "unlimited" );
    } else {
      System.out.println( "" + maxConcurrentVirtualExecAgentUsers );
    }
    
    System.out.println( "### currently running virtual users on this exec agent = " + ExecAgentTicketWatchdog.getTotalRunningUsers() );
    System.out.println( "### [end of exec agent ticket data]" );
    
    System.out.println();
  }
    
}
