/*
 * Keeps lists of request and response listeners and passes each request start and response
 * completion to them in the order they were added. Both dispatch loops hold one static lock shared
 * by all handler instances, so no request callback runs at the same time as a response callback.
 * Removing a listener that leaves both lists empty ends the JVM with exit code 0. getNextRequestId
 * hands out ids counting up from 0.
 */
package syteto.proxysniffer;

import java.io.PrintStream;
import java.util.Vector;

/**
 *  Provides handling of listeners, that are used to call requestListeners and responseListeners.
 */
public class ProxySnifferListenerHandler implements ProxySnifferProcessInterface
{
  /**
   * Starts at -1 so the first id returned is 0; static, so the counter is shared by every
   * instance.
   */
  private static int requestId= -1;

  private static Integer listenerSyncLock = new Integer(1);

  private Vector  requestListenerVector = new Vector();
  private Vector  responseListenerVector = new Vector();

  /**
   * Redirects both System.out and System.err for the whole JVM, not just for this handler.
   */
  public  void setPrintStream(PrintStream ps)
  {
    System.setOut(ps);
    System.setErr(ps);
  }


  public int getNextRequestId()
  {
    synchronized(this)
    {
      requestId++;
      return requestId;
    }
  }


  public  void addRequestListener(ProxySnifferRequestListener proxySniffer)
  {
    requestListenerVector.addElement(proxySniffer);

  }

  public  void removeRequestListener(ProxySnifferRequestListener proxySniffer)
  {
    requestListenerVector.removeElement(proxySniffer);

    // Checked after each removal, so an add must come before the last remove or the process exits.
    if ((requestListenerVector.size() ==0) && (responseListenerVector.size() ==0))
      System.exit(0);
  }


  public  void callRequestListeners(HttpRequestInterface requestInterface, int intRequestId)
  {
    String strHost = requestInterface.getHost();

    // Requests whose host, lowercased and trimmed, starts with one fixed prefix reach no listener;
    // a null host is still dispatched.
    if ((strHost != null) && (strHost.toLowerCase().trim().startsWith("www.toolmaker.example")))
      return;

    synchronized(listenerSyncLock)
    {
      for (int i=0; i < requestListenerVector.size(); i++)
        ((ProxySnifferRequestListener)requestListenerVector.elementAt(i)).requestStarted(requestInterface, intRequestId);
    }
  }

  public  void addResponseListener(ProxySnifferResponseListener proxySniffer)
  {
    responseListenerVector.addElement(proxySniffer);
  }

  public  void removeResponseListener(ProxySnifferResponseListener proxySniffer)
  {
    responseListenerVector.removeElement(proxySniffer);

    if ((requestListenerVector.size() ==0) && (responseListenerVector.size() ==0))
      System.exit(0);
  }

  public  void callResponseListeners(HttpResponseInterface responseInterface, int intRequestId)
  {
    synchronized(listenerSyncLock)
    {
      for (int i=0; i < responseListenerVector.size(); i++)
        ((ProxySnifferResponseListener)responseListenerVector.elementAt(i)).responseCompleted(responseInterface, intRequestId);
    }
  }

}
