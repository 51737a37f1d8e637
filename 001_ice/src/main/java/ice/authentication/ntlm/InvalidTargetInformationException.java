/*
 * Subclass of InvalidNtlmMessageException, so handlers for that exception also catch this one; it
 * adds no state.
 */
package ice.authentication.ntlm;

public class InvalidTargetInformationException extends InvalidNtlmMessageException {

	public InvalidTargetInformationException() {
		super();
	}

	/**
	 * @param message
	 */
	public InvalidTargetInformationException(String message) {
		super(message);
	}
}
