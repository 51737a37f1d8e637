/*
 * Checked exception that the parse methods throw when input is not a valid NTLM message.
 */
package ice.authentication.ntlm;

public class InvalidNtlmMessageException extends Exception {

	public InvalidNtlmMessageException() {
		super();
	}

	/**
	 * @param message
	 */
	public InvalidNtlmMessageException(String message) {
		super(message);
	}
}
