package syteto.proxysniffer;

/**
 * Thrown by ProxySnifferVarHandler.addVar when a var name is rejected.
 */
public class ProxySnifferVarHandlerKeywordException extends Exception
{
	/**
	 * This is a checked exception, so addVar callers must handle a keyword name.
	 */
	public ProxySnifferVarHandlerKeywordException(String message) {
		super(message);
	}
}
