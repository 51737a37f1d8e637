/*
 * Accepts admin client connections on the configured admin port and hands each one to its own
 * ProxyAdminClientThread, named from a running client number. run() retries binding the server
 * socket every 20 seconds until it succeeds or is interrupted, then loops on accept until
 * interrupted. interrupt() closes the server socket so that a blocked accept returns and the loop
 * can end.
 */
package syteto.proxysniffer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class ProxyAdminThread extends Thread
{
    private ServerSocket adminSocket = null;
    private static final String tXzero = "A000000000";

    ProxyAdminThread()
        throws IOException
    {

    }

    public void interrupt()
    {
        // Set the interrupt flag before closing the socket, so the failing accept in run is
        // treated as shutdown and not logged as an error.
        super.interrupt();

        Stdout.log("proxy admin shutdown started ...");
        try {
            if (adminSocket != null) {
                adminSocket.close();
            }
        }
        catch (IOException ie) {}
        Stdout.log("... proxy admin shutdown done");
    }

    public void run()
    {
        Thread.currentThread().setName("proxy adm ");

        boolean adminSocketOk = false;
        while(adminSocketOk == false) {
            try {
                // Queues at most 20 pending connections and listens only on the configured bind
                // address.
                adminSocket = new ServerSocket(ProxySnifferSettings.adminServerPort, 20, ProxySnifferSettings.bindAddress);
                Stdout.log("proxy admin socket successful created on port " + ProxySnifferSettings.adminServerPort);
                adminSocketOk = true;
            }
            catch (Exception e) {
                Stdout.log("unable to create proxy admin socket on port " + ProxySnifferSettings.adminServerPort + ". Sleeping for 20 seconds ...");
                try {
                    sleep(20000);
                }
                catch(InterruptedException ie) {
                    return;
                }
            }
            // An interrupt that arrives outside the sleep is caught here.
            if (isInterrupted() == true) {
                return;
            }
        }

        Stdout.log("proxy admin ready");

        int clientId = 0;
        do {
            try {
                Socket clientSocket = adminSocket.accept();
                ProxyAdminClientThread adminClientThread = new ProxyAdminClientThread(this, clientSocket);
                // thread name: client number left-padded with the zero template
                String threadNo = "" + clientId;
                final String clientZero = tXzero;
                // For clientId 42 the first 8 template characters, "A0000000", are prefixed,
                // giving "A000000042".
                threadNo = clientZero.substring(0, clientZero.length() - threadNo.length()) + threadNo;
                adminClientThread.setName(threadNo);
                adminClientThread.start();
                // Counts only accepted connections, so a failed accept uses no number.
                clientId++;
            }
            catch(IOException ie) {
                if (isInterrupted() == false) {
                    Stdout.log("*** error: unable to accept admin client");
                    Stdout.log(ie);
                }
            }
        } while (isInterrupted() == false);

    }
}
