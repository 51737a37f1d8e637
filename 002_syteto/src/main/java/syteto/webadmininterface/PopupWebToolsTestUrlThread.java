package syteto.webadmininterface;

import syteto.utils.HttpTestURL;

/**
 * Executes the request of the web tool 'Test URL' in the background; the progress page polls
 * isAlive() and then shows getResult(). HttpTestURL.execute() records a failure instead of throwing.
 */
public class PopupWebToolsTestUrlThread extends Thread
{
  private HttpTestURL httpTestURL;

  public PopupWebToolsTestUrlThread (HttpTestURL httpTestURL)
  {
    this.httpTestURL = httpTestURL;
    setDaemon (true);
  }

  public void run ()
  {
    httpTestURL.execute ();
  }

  public HttpTestURL getResult ()
  {
    return httpTestURL;
  }
}
