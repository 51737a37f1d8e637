/*
 * Starts SpeedTestServer.main in a daemon thread on a free loopback port and exchanges raw HTTP
 * with it over sockets. startServer returns the port once a probe connection succeeds, and
 * exchange writes one request and reads until the server closes. The tests check the response
 * headers for an empty body, and that an unfinished request gets no answer.
 */
package syteto.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SpeedTestServerTest
{

  /**
   * Starts SpeedTestServer.main on a free local port in a daemon thread and waits until it accepts
   * connections. The server keeps its response in static fields, so each test starts its own
   * server before it sends requests.
   */
  static int startServer(String... options) throws Exception
  {
    int port;
    // Binding port 0 yields a free port, which is then closed so the server can take it.
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();

    // Five fixed arguments, then the options: ("-size", "0") gives an array of 7.
    final String[] args = new String[options.length + 5];
    args[0] = "-port"; args[1] = "" + port; args[2] = "-bind"; args[3] = "127.0.0.1"; args[4] = "-nowelcome";
    System.arraycopy(options, 0, args, 5, options.length);
    Thread server = new Thread() {
      public void run() { SpeedTestServer.main(args); }
    };
    server.setDaemon(true);
    server.start();

    // Tries to connect up to 100 times at 50 ms, about 5 seconds, then gives up with an
    // IOException.
    for (int i = 0; i < 100; i++)
    {
      try
      {
        new Socket("127.0.0.1", port).close();
        return port;
      }
      catch (IOException e)
      {
        Thread.sleep(50);
      }
    }
    throw new IOException("speed test server did not start");
  }

  static byte[] exchange(int port, String request, boolean closeOutput) throws IOException
  {
    Socket socket = new Socket("127.0.0.1", port);
    try
    {
      // A 5 second read timeout makes a server that never closes fail the test instead of blocking
      // it.
      socket.setSoTimeout(5000);
      OutputStream out = socket.getOutputStream();
      out.write(request.getBytes("ISO-8859-1"));
      out.flush();
      // Half-closing sends end-of-stream to the server, so a request without its blank line is
      // seen as finished.
      if (closeOutput) socket.shutdownOutput();
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) received.write(buffer, 0, n);
      return received.toByteArray();
    }
    finally
    {
      socket.close();
    }
  }

  @Test
  public void sizeZeroGivesEmptyBody() throws Exception
  {
    int port = startServer("-size", "0");
    String response = new String(exchange(port, "GET / HTTP/1.0\r\nHost: x\r\n\r\n", false), "ISO-8859-1");
    assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
    assertTrue(response, response.contains("Content-Type: application/octet-stream\r\n"));
    assertTrue(response, response.contains("Content-Length: 0\r\n"));
    // With size 0 the response is headers only, ending at the blank line.
    assertTrue(response, response.endsWith("\r\n\r\n"));
  }

  @Test
  public void requestEndingBeforeBlankLineGetsNoResponse() throws Exception
  {
    int port = startServer("-size", "10");
    // A request that ends before the blank line gets no bytes back.
    assertEquals(0, exchange(port, "GET / HTTP/1.0\r\nHost: x\r\n", true).length);
  }
}
