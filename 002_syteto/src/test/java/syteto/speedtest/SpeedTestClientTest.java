/*
 * Runs the client's main against a server started through SpeedTestServerTest.startServer,
 * capturing stdout, and checks the printed call count, content size and received byte total. It
 * also checks the rule for the port in the Host header of the client's request header builder.
 */
package syteto.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SpeedTestClientTest
{

  @Test
  public void clientMeasuresAllCallsAgainstServer() throws Exception
  {
    int port = SpeedTestServerTest.startServer("-size", "100000");

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // stdout is swapped for a buffer and restored in finally, so a failing client doesn't leave
    // System.out redirected.
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(output, true));
    try
    {
      // 2 threads times 5 iterations gives the 10 calls checked below.
      SpeedTestClient.main(new String[] {"http://127.0.0.1:" + port + "/", "-threads", "2", "-iterations", "5", "-nowelcome"});
    }
    finally
    {
      System.setOut(stdout);
    }
    String text = output.toString();
    assertTrue(text, text.contains("speed test done"));
    assertTrue(text, text.contains("nr of executed calls = 10\n") || text.contains("nr of executed calls = 10\r\n"));
    assertTrue(text, text.contains("av response content size = 100"));

    // total received bytes: 10 contents of 100000 bytes plus 10 short response headers
    String line = text.substring(text.indexOf("total received bytes"));
    // Takes the number between '(' and " bytes)" and strips everything but digits, such as
    // grouping separators. For example "1,001,230" becomes 1001230. 1000000 bytes of content plus
    // under 2000 bytes of headers fits the range.
    line = line.substring(line.indexOf('(') + 1, line.indexOf(" bytes)"));
    long received = Long.parseLong(line.replaceAll("[^0-9]", ""));
    assertTrue(text, received > 1000000 && received < 1002000);
  }

  @Test
  public void hostHeaderCarriesOnlyNonDefaultPort() throws Exception
  {
    // The port is left out only when it is the scheme's default: 80 for http and 443 for https.
    // https on port 80 keeps ":80".
    assertEquals("GET /a HTTP/1.0\r\nAccept: */*\r\nHost: h\r\n\r\n",
        new String(SpeedTestClient.getHttpRequestHeader("http", "h", 80, "/a"), "ISO-8859-1"));
    assertTrue(new String(SpeedTestClient.getHttpRequestHeader("http", "h", 8080, "/"), "ISO-8859-1").contains("Host: h:8080\r\n"));
    assertTrue(new String(SpeedTestClient.getHttpRequestHeader("https", "h", 443, "/"), "ISO-8859-1").contains("Host: h\r\n"));
    assertTrue(new String(SpeedTestClient.getHttpRequestHeader("https", "h", 80, "/"), "ISO-8859-1").contains("Host: h:80\r\n"));
  }
}
