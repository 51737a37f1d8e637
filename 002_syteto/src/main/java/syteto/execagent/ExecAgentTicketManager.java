/*
 * Decides whether the exec agent may start more concurrent virtual users. It combines the local
 * ticket, an optional ticket for each job, and the running-user counts kept by
 * ExecAgentTicketWatchdog. The local ticket's limit applies only while its start and end dates are
 * valid; otherwise the limit falls back to MAX_VIRTUEL_USER_DEFAULT. A max-users value of -1 means
 * unlimited.
 */
package syteto.execagent;

/**
 * Exec Agent support class to attach additional ticket and license related
 * functionality to the exec agent.
 *
 */

public
class ExecAgentTicketManager
{

 // Default max. number of concurrent virtual users without a valid local ticket.

 public static final int MAX_VIRTUEL_USER_DEFAULT = 20;

 ExecAgentTicketLoader localTicketLoader = null;
 ExecAgentTicket localTicket  = null;
 /**
  * ExecAgentTicketManager
  *
  */
 ExecAgentTicketManager(int tcp_server_port)
 { localTicketLoader = new ExecAgentTicketLoader();
 }

	/**
	 * getLocalTicketLoader
	 *
	 * @return ExecAgentTicketLoader
	 */
	ExecAgentTicketLoader getLocalTicketLoader() { return localTicketLoader; }

 /**
  * getLocalTicketType
  *
  * @return int
  */
 int getLocalTicketType() {
   // -1 signals that there is no local ticket.
   if (localTicket == null) return(-1);
     else return(localTicket.getTicketType());
  }

	 /**
	  * getLocalTicket
	  *
	  * @return ExecAgentTicket
	  */
	 ExecAgentTicket  getLocalTicket()  { return localTicket; }

	/**
	 * getMaxConcurrentVirtualExecAgentUsers
	 *
	 * @return int
	 */
	int getMaxConcurrentVirtualExecAgentUsers() {
		// An expired or not-yet-valid local ticket falls back to the default limit rather than
		// zero.
		if (localTicket != null) {
			if (ExecAgentTicketLoader.ticketStartDateValid(localTicket) && ExecAgentTicketLoader.ticketEndDateValid(localTicket)) {
				return (localTicket.getMaxUsers());
			}
		}
		return (ExecAgentTicketManager.MAX_VIRTUEL_USER_DEFAULT);
	}

	/**
	 * hasFreeVirtualUsers
	 *
	 * @param concurrentUsers int
	 * @param ticket          ExecAgentTicket
	 */
	boolean hasFreeVirtualUsers(int concurrentUsers, ExecAgentTicket ticket) {

		// Shortcut: a date-valid unlimited local ticket, together with an absent or unlimited job
		// ticket, allows the start without asking the watchdog.
		if (localTicket != null) {
			if (ExecAgentTicketLoader.ticketStartDateValid(localTicket) && ExecAgentTicketLoader.ticketEndDateValid(localTicket)) {
				if (localTicket.getMaxUsers() == -1) {
					if (ticket == null) return (true);
					if (ticket.getMaxUsers() == -1) return (true);
				}
			}
		}
		// On every other path the watchdog thread must exist and be alive, since it holds the
		// running-user counts.
		if (ExecAgent.ticketWatchdog == null) {
			System.out.println("");
			System.out.println("*** internal error - ticket watchdog not started ***");
			System.out.println("");
			return (false);
		}

		if (ExecAgent.ticketWatchdog.isAlive() == false) {
			System.out.println("");
			System.out.println("*** internal error - ticket watchdog thread dead ***");
			System.out.println("");
			return (false);
		}

		boolean isOkLocal = false;

		// An unlimited local ticket passes the local limit here even when its dates are invalid.
		if (localTicket != null && localTicket.getMaxUsers() == -1) isOkLocal = true;

		if (isOkLocal == false) {
			// Example: 15 users running plus a request for 5 against a limit of 20 passes, because
			// 20 ≤ 20. A request for 6 fails.
			if (ExecAgentTicketWatchdog.getTotalRunningUsers() + concurrentUsers <= getMaxConcurrentVirtualExecAgentUsers()) isOkLocal = true;
		}

		if (isOkLocal == false) return (false);

		if (ticket == null) return (true);
		if (ticket.getMaxUsers() == -1) return (true);

		// A limited job ticket is also checked against the users already running under that ticket
		// id.
		if (ExecAgentTicketWatchdog.getTotalRunningUsers(ticket.getTicketNumber()) + concurrentUsers <= ticket.getMaxUsers()) return (true);

		return (false);
	}
}
