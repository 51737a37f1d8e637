package syteto.utils;

/**
 * Shuts the remote agent of a load test down in a thread of its own, so that the test can give
 * up waiting for it after a time (join with timeout).
 */
public class HttpLoadTestRemoteAgentShutdownThread extends Thread
{
 private HttpLoadTestRemoteAgent remoteAgent;

 public HttpLoadTestRemoteAgentShutdownThread(HttpLoadTestRemoteAgent remoteAgent)
 {
  this.remoteAgent = remoteAgent;
  setDaemon(true);
 }

 public void run()
 {
  // Closing the server socket makes the agent leave its loop.
  remoteAgent.shutdown();
  try
  {
   // This waits for the agent thread to end. The caller can join this thread with a timeout
   // instead of waiting without limit.
   remoteAgent.join();
  }
  catch (InterruptedException e) { }
 }
}
