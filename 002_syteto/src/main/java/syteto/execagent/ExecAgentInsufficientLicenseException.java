package syteto.execagent;

/**
 * Raised when a job may not start on this exec agent: test duration or number of users out of
 * range, not enough licensed virtual users free, or remote jobs refused by the ticket.
 */
public class ExecAgentInsufficientLicenseException extends Exception {

	public ExecAgentInsufficientLicenseException(String message) {
		super(message);
	}
}
