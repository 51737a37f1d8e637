package syteto.proxysniffer;

import java.io.PrintStream;

/**
 * What a recorder window (-window) may do with the running proxy: take over its output and
 * register itself for the requests and responses that pass through it.
 */
public interface ProxySnifferProcessInterface
{
  public void setPrintStream(PrintStream ps);

  /**
   * Each request gets an id, and its response is reported under that same id. The id is what pairs
   * the two.
   */
  public void addRequestListener(ProxySnifferRequestListener proxySniffer);

  public void removeRequestListener(ProxySnifferRequestListener proxySniffer);

  public void addResponseListener(ProxySnifferResponseListener proxySniffer);

  public void removeResponseListener(ProxySnifferResponseListener proxySniffer);
}
