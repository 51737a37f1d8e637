package syteto.proxysniffer;

import syteto.webadmininterface.WebAdmin;

/**
 * Runs the web admin GUI (WebAdmin) inside the proxy process (-webadmin [-port p]).
 */
class ProxySnifferWebAdminThread extends Thread
{
    static final int DEFAULT_PORT = 7990;

    private String port = null;

    ProxySnifferWebAdminThread(String port)
    {
	// A blank or whitespace-only port counts as none, so the default is used.
	if (port != null && port.trim().length() > 0) this.port = port.trim();
    }

    int getPort()
    {
	if (port == null) return DEFAULT_PORT;
	// A non-numeric port throws NumberFormatException here.
	return Integer.parseInt(port);
    }

    public void run()
    {
	Thread.currentThread().setName("web admin ");
	WebAdmin.main(new String[] { "-nowelcome", "-port", "" + getPort() });
    }
}
