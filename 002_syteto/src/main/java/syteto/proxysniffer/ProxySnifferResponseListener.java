package syteto.proxysniffer;

/**
 * Told of every response the proxy receives, under the id of its request.
 */
public interface ProxySnifferResponseListener
{
  /**
   * Called before the response is sent on to the browser.
   */
  public void responseCompleted(HttpResponseInterface response, int requestId);
}
