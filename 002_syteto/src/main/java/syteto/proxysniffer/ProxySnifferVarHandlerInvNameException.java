package syteto.proxysniffer;

/**
 * Thrown by ProxySnifferVarHandler.addVar when a var name is rejected.
 */
public class ProxySnifferVarHandlerInvNameException extends Exception
{
	/**
	 * This is a checked exception, so addVar callers must handle an invalid name.
	 */
	public ProxySnifferVarHandlerInvNameException(String message) {
		super(message);
	}
}
