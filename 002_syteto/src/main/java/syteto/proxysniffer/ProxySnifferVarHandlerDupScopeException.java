package syteto.proxysniffer;

/**
 * Thrown by ProxySnifferVarHandler.addVar when a var name is rejected.
 */
public class ProxySnifferVarHandlerDupScopeException extends Exception
{
	/**
	 * This is a checked exception, so every caller of addVar must handle this rejection.
	 */
	public ProxySnifferVarHandlerDupScopeException(String message) {
		super(message);
	}
}
