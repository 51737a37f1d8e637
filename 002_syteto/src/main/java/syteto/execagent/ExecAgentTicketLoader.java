/*
 * Finds a license ticket file by trying the user home directory, the working directory, the parent
 * of java.home and then the system class loader's resources. It decodes the file and runs a chain
 * of checks: signature, ticket type, product version, start and end date in the default time zone,
 * and an optional host and port binding. Each failed check logs an error, clears the ticket and
 * returns false, so getLoadedTicket hands out a ticket only after a load that passed every check.
 * The static version and date checks are public and are reused by ExecAgentTicketManager to
 * re-test a ticket it holds. readFile repeats the same search order for other assets such as the
 * service provider logo.
 */
package syteto.execagent;

import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.LogVector;
import syteto.utils.ParseArgs;
import syteto.utils.ZoneTime;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *  Loads an exec agent license ticket from the file "ExecAgentTicket.dat"
 *  and checks its signature, type, product version, validity dates and
 *  the exec agent host and port it is bound to.
 */

public class ExecAgentTicketLoader
 extends LogVector
{

 /**
  * Package-visible asset name, read through readFile by readServiceProviderLogo.
  */
 static final String SERVICE_PROVIDER_LOGO_FILE                    = "ServiceProviderLogo.gif";
 private static final String FILE_SEP = System.getProperty("file.separator");
 private static final String EXEC_AGENT_TICKET_FILE                = "ExecAgentTicket.dat";

 /**
  * Set to true only as the last step of a fully successful loadFromFile; no failure path resets
  * it.
  */
 private boolean ticketLoaded = false;
 private ExecAgentTicket ticket = null;

 /**
  * The flag guards the field, because loadFromFile assigns ticket before any check has passed.
  */
 public ExecAgentTicket getLoadedTicket() {
   if (ticketLoaded) {
     return ticket;
    }
     else {
     return null;
    }
  }

 /**
  * tcp_server_port only matters when the ticket is bound to a port. Every message goes to the
  * inherited log, so callers read the reason for a false result through dumpLog.
  */
 public boolean loadFromFile(int tcp_server_port)  {

   /* read ticket file. search order is
    * 1. dir user.home of VM
    * 2. working directory (user.dir) of VM
    * 3. parent dir of the java.home directory
    * 4. file \"ExecAgentTicket.dat\" in top classpath directory
    */
   log("search exec agent license ticket file \"ExecAgentTicket.dat\" ...");

   //
   // user home directory
   //
   String ticketFileName = System.getProperty("user.home") + FILE_SEP + EXEC_AGENT_TICKET_FILE;
   log("try " + ticketFileName + " ...");

   File ticketFile = new File(ticketFileName);

   // A file found in the home directory skips every later location, even if another copy exists
   // elsewhere.
   if (!ticketFile.exists()) {

     // working directory
     //
    ticketFileName = System.getProperty("user.dir") + FILE_SEP + EXEC_AGENT_TICKET_FILE;
    log("try " + ticketFileName + " ...");

    ticketFile = new File(ticketFileName);

     if (!ticketFile.exists())
     { ticketFile = null;

       // try parent dir of java.home
       //
       // under certain conditions this /could/ be different compared to the
       // session directory
       //
      ticketFileName = System.getProperty("java.home");

       // With java.home unset, ticketFile stays null and the search goes straight to the
       // classpath.
       if (ticketFileName != null)
       {
        File javaHome = new File(ticketFileName);
        File parent = javaHome.getParentFile();
         if (parent != null)
         {
          ticketFileName = parent.getPath() + FILE_SEP + EXEC_AGENT_TICKET_FILE;
          log("try " + ticketFileName + " ...");

          ticketFile = new File(ticketFileName);
           if (!ticketFile.exists()) {
            ticketFile = null;
          }
        }
       }

       if (ticketFile == null)
       {
      log("try top directories of CLASSPATH --> ExecAgentTicket.dat ...");

     // Only plain directories on the classpath can supply the ticket. For a resource inside a jar,
     // getFile returns a path that File.exists rejects, so the load fails below.
     URL achpath = ClassLoader.getSystemClassLoader().getResource(EXEC_AGENT_TICKET_FILE);

          if (achpath == null)
          {
            log("... file \"ExecAgentTicket.dat\" not found");

            return(false);
          }

        // Decoding turns URL escapes such as %20 back into characters, so the path matches the
        // real file name.
        ticketFileName = URLDecoder.decode(achpath.getFile());

        log("try CLASSPATH file " + ticketFileName + " ...");

        ticketFile = new File(ticketFileName);

        if (!ticketFile.exists()) {
         log("... file \"ExecAgentTicket.dat\" not found");
           return(false);
          }
       }
     }
    }

   if (ticketFile == null)
   { log("... file \"ExecAgentTicket.dat\" not found");

      return(false);
   }

   log("file ExecAgentTicket.dat found. read ticket data ...");

     try
     {
    // The field is assigned before reading so that every later check works on it. Each failure
    // path sets it back to null.
    ticket = new ExecAgentTicket();
      ticket.readFromB64File(ticketFile);
     }
      catch (IOException e)
      { log("*** error: unable to read data from " + EXEC_AGENT_TICKET_FILE);
        log("" + e);
        ticket = null;
        return(false);
     }

   log("verify ticket signature ...");

     try {
       // Any exception during verification counts as an invalid signature.
       if (ticket.signatureValid("rO0ABXNyACxjcnlwdGl4LmpjZS5wcm92aWRlci5yc2EuUlNBUHVibGljS2V5Q3J5cHRpeDwc8p6PLRwaAgACTAABZXQAFkxqYXZhL21hdGgvQmlnSW50ZWdlcjtMAAFucQB$AAF4cHNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx$pO.sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD...............7....$AAAAAXVyAAJbQqzzF.gGCFTgAgAAeHAAAAADAQABeHNxAH4AA................v....4AAAABdXEAfgAHAAAAgJmPKZWT$METesK7tuCghTiJIu2FQoaTpWdJHKZjp1FjKmA6pkRzJSGfXCjHM.Y7I$5QSPn1GmTJTMw$on59xZbS.pmhQwl.Adk1IDrcnJQpGYMt7gJk8NPmbRb0f7keXgEH7j$0nRIusuTcLwO6$8giS2nSvsKRMmtbyoalvDZNeA@@") == false)
       { log("*** error: ticket signature not valid");
          ticket = null;
          return(false);
       }
     }
      catch (Exception e)
      { log("*** error: verify ticket signature failed");
        log("" + e);
        ticket = null;
        return(false);
     }

   log("ticket signature valid");
   log("ticket id = " + ticket.getTicketNumber());

     // Only types 1 and 4 may come from a file. Type 4 also makes the watchdog's debug loop print
     // running users per ticket id.
     if (ticket.getTicketType() != 1 &&
         ticket.getTicketType() != 4)
     { log("*** error: ticket type = '" + ExecAgentTicket.ticketTypeToShortString(ticket.getTicketType()) + "' (not allowed to load from file)");
        ticket = null;
        return(false);
     }

    if (ticketProductVersionValid(ticket) == false)
    { log("*** error: ticket not valid for this product version V4.1-C");
       ticket = null;
       return(false);
    }

    // The ticket month indexes MONTH_SHORT_STRING and is compared directly with Calendar.MONTH,
    // which counts January as 0.
    if (ticketStartDateValid(ticket) == false)
    { log("*** error: ticket not valid before " + ticket.getTicketStartDay() + " " +
                                                  ZoneTime.MONTH_SHORT_STRING[ticket.getTicketStartMonth()] + " " +
                                                  ticket.getTicketStartYear() +
            " (current time zone = " + ZoneTime.getDefaultTimeZone() + ")");
       ticket = null;
       return(false);
    }

   if (ticketEndDateValid(ticket) == false)
   { log("*** error: ticket expired after " + ticket.getTicketEndDay() + " " +
                                               ZoneTime.MONTH_SHORT_STRING[ticket.getTicketEndMonth()] + " " +
                                               ticket.getTicketEndYear() +
                   " (current time zone = " + ZoneTime.getDefaultTimeZone() + ")");
      ticket = null;
      return(false);
   }

   // An empty string means the ticket is not bound to any host.
   if (ticket.getExecAgentIpOrHost().length() > 0)
   {
     log("ticket bound to exec agent ip-address or host name. check now ...");

       try {
         // If the local host cannot be resolved, the load fails as well.
         InetAddress local = InetAddress.getLocalHost();

         String ipAddress = local.getHostAddress();
         String hostName  = local.getHostName();

           // The IP address is compared ignoring case, while the host name must match exactly. A
           // match on either one is enough.
           if (ticket.getExecAgentIpOrHost().equalsIgnoreCase(ipAddress) == false &&
               ticket.getExecAgentIpOrHost().compareTo(hostName) != 0) {
            log("*** error: ticket not valid for host name '" + hostName + "'" + " or ip address " + ipAddress);
               ticket = null;
               return(false);
            }
       }
         catch (Exception e)
         { log("Error: check failed - " + e);
            ticket = null;
            return(false);
         }
   }

   log("... ok");

   // A port of -1 means the ticket is not bound to a port.
   if (ticket.getExecAgentPort() != -1)
   {
     log("ticket bound to exec agent tcp/ip server port number. check now ...");

     if (ticket.getExecAgentPort() != tcp_server_port)
     { log("*** error: ticket not valid for exec agent tcp/ip server port number " + tcp_server_port);
         ticket = null;
         return(false);
     }
   }

   log("... ok");

   log("[ticket valid]");
   ticketLoaded = true;

   return(true);
 }

 /**
  * ticketProductVersionValid
  *
  * @param ticket          ExecAgentTicket
  * @return boolean
  */
 public static boolean ticketProductVersionValid(ExecAgentTicket ticket) {

   // get V*.*-X specifier
   //
 String prodVersion = "V4.1-C";
   // Takes the single characters on each side of the first dot, so "V4.1-C" gives major 4 and
   // minor 1. Multi-digit parts would be cut to one digit.
   int idx = prodVersion.indexOf(".");
 String major_s = "" + prodVersion.charAt(idx-1);
 String minor_s = "" + prodVersion.charAt(idx+1);

 int major = Integer.valueOf(major_s).intValue();
 int minor = Integer.valueOf(minor_s).intValue();

   // Checks the major version first and looks at the minor only on a tie. Ticket maximum 5.0
   // passes, 3.9 fails, 4.3 passes and 4.0 fails. An exact 4.1 passes.
   if (ticket.getMaxMajorPrxVersion() > major) return(true);

   if (ticket.getMaxMajorPrxVersion() < major) return(false);

   if (ticket.getMaxMinorPrxVersion() > minor) return(true);

   if (ticket.getMaxMinorPrxVersion() < minor) return(false);

   return(true);
  }

 /**
  * Compares year, then month, then day. The first part that differs decides, and a start date
  * equal to today counts as valid. Example: same year and month with a start day of 12 against
  * today's 10 gives false. Tickets without a start restriction always pass.
  */
 public static boolean ticketStartDateValid(ExecAgentTicket ticket)
 { int day, month, year;

   if (ticket.hasRestrictTicketStartDate() == false) return(true);

 // The current date is taken in ZoneTime's default time zone, so the day a ticket becomes valid
 // depends on that setting.
 GregorianCalendar currentDate = ZoneTime.getGregorianCalendar(ZoneTime.currentDate(),
                                                                                                                         ZoneTime.getDefaultTimeZone());

   day   = currentDate.get(Calendar.DATE);
   month = currentDate.get(Calendar.MONTH);
   year  = currentDate.get(Calendar.YEAR);

   if (ticket.getTicketStartYear() > year) return(false);

   if (ticket.getTicketStartYear() < year) return(true);

   if (ticket.getTicketStartMonth() > month) return(false);

   if (ticket.getTicketStartMonth() < month) return(true);

   if (ticket.getTicketStartDay() > day) return(false);

   if (ticket.getTicketStartDay() < day) return(true);

   return(true);
  }

 /**
  * Mirror of the start check: the end day itself is still valid, and the ticket fails from the
  * next day on. Same year and month with an end day of 9 against today's 10 gives false.
  */
 public static boolean ticketEndDateValid(ExecAgentTicket ticket)
 { int day, month, year;

   if (ticket.hasRestrictTicketEndDate() == false) return(true);

 GregorianCalendar currentDate = ZoneTime.getGregorianCalendar(ZoneTime.currentDate(),
                                                                                                                         ZoneTime.getDefaultTimeZone());

   day   = currentDate.get(Calendar.DATE);
   month = currentDate.get(Calendar.MONTH);
   year  = currentDate.get(Calendar.YEAR);

   if (ticket.getTicketEndYear() < year) return(false);

   if (ticket.getTicketEndYear() > year) return(true);

   if (ticket.getTicketEndMonth() < month) return(false);

   if (ticket.getTicketEndMonth() > month) return(true);

   if (ticket.getTicketEndDay() < day) return(false);

   if (ticket.getTicketEndDay() > day) return(true);

   return(true);
  }

	// reads a file searched in user.home, user.dir, the parent dir of java.home and the classpath
	private static byte[] readFile(String assetName) {
		// Unlike loadFromFile, this search logs nothing and returns null when no location has the
		// file.
		String ticketFileName = System.getProperty("user.home") + FILE_SEP + assetName;

		java.io.File assetFile = new File(ticketFileName);

		if (!assetFile.exists()) {

			// working directory
			//
			ticketFileName = System.getProperty("user.dir") + FILE_SEP + assetName;

			assetFile = new File(ticketFileName);

			if (!assetFile.exists()) {
				assetFile = null;

				// try parent dir of java.home
				//
				// under certain conditions this /could/ be different compared to the
				// session directory
				//
				ticketFileName = System.getProperty("java.home");

				if (ticketFileName != null) {
					java.io.File javaHome = new File(ticketFileName);
					java.io.File parent = javaHome.getParentFile();
					if (parent != null) {
						ticketFileName = parent.getPath() + FILE_SEP + assetName;

						assetFile = new File(ticketFileName);
						if (!assetFile.exists()) {
							assetFile = null;
						}
					}
				}

				if (assetFile == null) {
					java.net.URL achpath = ClassLoader.getSystemClassLoader().getResource(assetName);

					if (achpath == null) {
						return (null);
					}

					ticketFileName = java.net.URLDecoder.decode(achpath.getFile());

					assetFile = new File(ticketFileName);

					if (!assetFile.exists()) {
						return (null);
					}
				}
			}
		}

		if (assetFile == null) {
			return (null);
		}

		// The buffer is sized from the file length cast to int. If read returns fewer bytes than
		// that, the result is null instead of a partly filled array.
		byte[] byteBuff = new byte[(int) assetFile.length()];

		try {
			{
				java.io.BufferedInputStream inputStream = new java.io.BufferedInputStream(new java.io.FileInputStream(assetFile));

				if (inputStream.read(byteBuff, 0, (int) assetFile.length()) != assetFile.length()) {
					inputStream.close();
					return (null);
				}

				inputStream.close();
				return (byteBuff);
			}
		} catch (java.io.IOException e) {
			// Read errors are printed to standard error and reported to the caller only as null.
			e.printStackTrace();
			return (null);
		}
	}

	/**
	 * Any exception also becomes null, so callers cannot tell a missing logo from an unreadable
	 * one.
	 */
	public byte[] readServiceProviderLogo()
	{ try
	  {
		return (ExecAgentTicketLoader.readFile(ExecAgentTicketLoader.SERVICE_PROVIDER_LOGO_FILE));
	  }
	  catch (Exception e)
	  { return(null);
	  }
	}

	/**
	 * Standalone check: runs one load and prints the collected log, whether the load passed or
	 * failed.
	 */
	public static void main(String[] argv) {
		String timeZone = ParseArgs.getString(argv, "-tz");

		if (timeZone != null) {
			// -tz sets the time zone on femtowebserver's ZoneTime and on ProxySnifferSettings.
			syteto.femtowebserver.lib.ZoneTime.setDefaultTimeZone(timeZone);
			ProxySnifferSettings.setTimeZone(timeZone);
		}

		// Port 7993 is used when no -port argument is given.
		int port = 7993;

		String portArg = ParseArgs.getString(argv, "-port");
		if (portArg != null) port = Integer.valueOf(portArg);

		try {
			ExecAgentTicketLoader execTicketLoader = new ExecAgentTicketLoader();

			// The boolean result is ignored. The dumped log shows whether the ticket passed.
			execTicketLoader.loadFromFile(port);

			execTicketLoader.dumpLog(System.out);
		} catch (Exception e) {
			e.printStackTrace();

			System.out.println("");
			System.out.println("Usage: java -Xbootclasspath/p:prxsniff.jar syteto.execagent.ExecAgentTicketLoader [-tz <time zone>] [-port <exec agent port number>]");
		}
	}
}
