package syteto.proxysniffer;

/**
 * Told of every request the proxy receives, before it is sent on to the server.
 */
public interface ProxySnifferRequestListener
{
  /**
   * Called before the Connection and Host fields are rewritten.
   */
  public void requestStarted(HttpRequestInterface request, int requestId);
}
