package syteto.proxysniffer;

/**
 * Starts the recorder window named by -window: the class of that name is loaded and, as far as it
 * is a request or response listener, registered with the proxy's listener handler. The window
 * gets the handler (as ProxySnifferProcessInterface) and the command line when it has a
 * constructor taking them, else it is made with its default constructor. A window that cannot be
 * loaded or made is reported with its stack trace; the proxy runs on without it.
 */
class ProxySnifferWindowThread extends Thread
{
    private String windowName = null;
    private ProxySnifferListenerHandler listenerHandler = null;
    private String[] args = null;

    ProxySnifferWindowThread(String windowName, ProxySnifferListenerHandler listenerHandler, String[] args)
    {
	this.windowName = windowName;
	this.listenerHandler = listenerHandler;
	this.args = args;
    }

    public void run()
    {
	Thread.currentThread().setName("window    ");
	try
	{
	    Class clazz = Class.forName(windowName);
	    Object window = null;
	    try
	    {
		// getConstructor finds only public constructors, so a non-public one with these parameters
		// counts as missing.
		window = clazz.getConstructor(new Class[] { ProxySnifferProcessInterface.class, String[].class })
		              .newInstance(new Object[] { listenerHandler, args });
	    }
	    catch (NoSuchMethodException nsme)
	    {
		// This needs an accessible no-arg constructor. Otherwise the exception is caught below and
		// no window starts.
		window = clazz.newInstance();
	    }
	    // A window can be both kinds of listener; it is then registered for requests and
	    // responses.
	    if (window instanceof ProxySnifferRequestListener)
		listenerHandler.addRequestListener((ProxySnifferRequestListener) window);
	    if (window instanceof ProxySnifferResponseListener)
		listenerHandler.addResponseListener((ProxySnifferResponseListener) window);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	catch (Error error)
	{
	    // Errors such as NoClassDefFoundError for a missing window class are reported here too.
	    error.printStackTrace();
	}
    }
}
