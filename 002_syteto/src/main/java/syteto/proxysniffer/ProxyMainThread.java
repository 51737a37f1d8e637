/*
 * Accepts browser connections on the HTTP proxy port and starts one daemon ProxyClientThread for
 * each, named P0, P1 and so on. run binds the listening socket first and returns after logging if
 * that fails; interrupt closes the socket so that a blocked accept ends and the loop stops.
 */
package syteto.proxysniffer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The HTTP proxy on port 7999: each accepted browser connection is handed to a ProxyClientThread,
 * which forwards and records one request.
 */
class ProxyMainThread extends Thread
{
    private ProxySnifferListenerHandler listenerHandler = null;
    private boolean enableHttp11 = false;
    private ServerSocket proxySocket = null;

    ProxyMainThread(ProxySnifferListenerHandler listenerHandler, boolean enableHttp11)
    {
	this.listenerHandler = listenerHandler;
	this.enableHttp11 = enableHttp11;
    }

    public void interrupt()
    {
	// The flag is set before the socket is closed, so the exception from the blocked accept is
	// taken as shutdown and not logged.
	super.interrupt();
	try
	{
	    if (proxySocket != null) proxySocket.close();
	}
	catch (IOException ignore) {}
    }

    public void run()
    {
	Thread.currentThread().setName("proxy main");
	try
	{
	    proxySocket = new ServerSocket(ProxySnifferSettings.proxyServerPort, 50, ProxySnifferSettings.bindAddress);
	}
	catch (IOException ioe)
	{
	    Stdout.log("*** error: unable to create http proxy socket on port " + ProxySnifferSettings.proxyServerPort);
	    Stdout.log(ioe);
	    return;
	}
	Stdout.log("http proxy ready on port " + ProxySnifferSettings.proxyServerPort);

	long clientId = 0;
	while (!isInterrupted())
	{
	    try
	    {
		Socket clientSocket = proxySocket.accept();
		// The recorder settings are fetched at each accept, so a new connection gets the settings
		// current at that moment.
		ProxyClientThread clientThread = new ProxyClientThread(listenerHandler, clientSocket,
			enableHttp11, ProxySniffer.getProxyRecoderSettings());
		clientThread.setName("P" + (clientId++));
		clientThread.setDaemon(true);
		clientThread.start();
	    }
	    catch (IOException ioe)
	    {
		if (!isInterrupted())
		{
		    Stdout.log("*** error: unable to accept http proxy client");
		    Stdout.log(ioe);
		}
	    }
	}
    }
}
