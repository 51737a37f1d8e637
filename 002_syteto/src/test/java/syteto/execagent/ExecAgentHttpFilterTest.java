/*
 * Starts an Httpd on a free loopback port with the exec agent call filter and the access filter.
 * It then sends requests both as raw HTTP and through ExecAgentHttpCall and checks the status
 * codes. The access filter gets a user and a password, and optionally a list of allowed client
 * addresses. Each test starts its own daemon server.
 */
package syteto.execagent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import syteto.femtowebserver.httpd.Httpd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The access rules of the exec agent over http, as ExecAgent.main sets up its Httpd: without
 * -webserver only the agent weblet is served, -auth asks for basic authorization and -restrict
 * refuses other client addresses.
 */
public class ExecAgentHttpFilterTest
{

  private static int startHttpd(String[] accessFilterArgs) throws Exception
  {
    // A free port is found by binding port 0 and closing the socket again.
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = s.getLocalPort();
    s.close();
    Httpd httpd = new Httpd();
    httpd.setServerName("127.0.0.1");
    httpd.setServerPort(port);
    httpd.setBindAddress("127.0.0.1");
    httpd.setRequestTimeout(30);
    // A static call, so it applies to Httpd as a class, not to this server alone.
    Httpd.setLogStream(null);
    httpd.addFilter("syteto.execagent.ExecAgentHttpCallFilter");
    httpd.addFilter("syteto.execagent.ExecAgentHttpAccessFilter", accessFilterArgs);
    httpd.setDaemon(true);
    httpd.start();
    // Polls up to 100 times, 50 ms apart, until the port accepts connections.
    for (int i = 0; i < 100; i++)
    {
      try
      {
        new Socket("127.0.0.1", port).close();
        break;
      }
      catch (IOException e)
      {
        Thread.sleep(50);
      }
    }
    return port;
  }

  /**
   * Sends an HTTP/1.0 GET and reads until the server closes the connection. The Authorization
   * value is passed in already Base64-encoded.
   */
  private static String get(int port, String path, String authorization) throws IOException
  {
    Socket socket = new Socket("127.0.0.1", port);
    OutputStream out = socket.getOutputStream();
    out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
        + (authorization == null ? "" : "Authorization: Basic " + authorization + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
    out.flush();
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1)
      reply.write(buffer, 0, n);
    socket.close();
    return reply.toString("ISO-8859-1");
  }

  /**
   * The call carries a boolean and an int, so there is a body to send. execute must fail with an
   * IOException whose message holds the given status code. cleanup runs either way.
   */
  private static void assertCallRefused(ExecAgentConnectDataItem item, String status) throws Exception
  {
    ExecAgentHttpCall call = new ExecAgentHttpCall(item);
    call.setRequestTimeout(10);
    call.getDout().writeBoolean(false);
    call.getDout().writeInt(-5);
    try
    {
      call.execute();
      fail("request passed the filter");
    }
    catch (IOException e)
    {
      assertTrue(e.toString(), e.getMessage().contains(status));
    }
    finally
    {
      call.cleanup();
    }
  }

  @Test
  public void wrongPasswordAndOtherPagesAreRefused() throws Exception
  {
    int port = startHttpd(new String[] {"agent", "secret"});

    // A wrong password and missing credentials both get 401.
    assertCallRefused(new ExecAgentConnectDataItem("agent", "127.0.0.1", port, ExecAgentConnectDataItem.PROTOCOL_HTTP, "agent", "wrong"), "401");
    assertCallRefused(new ExecAgentConnectDataItem("agent", "127.0.0.1", port, ExecAgentConnectDataItem.PROTOCOL_HTTP, null, null), "401");

    String authorization = syteto.utils.Base64Encoder.encode("agent:secret");
    // Correct credentials on any path other than the agent weblet get 403.
    String reply = get(port, "/index.html", authorization);
    assertTrue(reply, reply.startsWith("HTTP/1.1 403"));
    // The weblet path without credentials gets 401 with a Basic challenge.
    reply = get(port, ExecAgentHttpCall.EXEC_AGENT_WEBLET_PATH, null);
    assertTrue(reply, reply.startsWith("HTTP/1.1 401"));
    assertTrue(reply, reply.contains("WWW-Authenticate: Basic"));
  }

  @Test
  public void passwordWithAColonIsAccepted() throws Exception
  {
    int port = startHttpd(new String[] {"agent", "se:cret"});

    // The reply is only accepted if the credentials are split at the first colon, so the password
    // keeps its own colon.
    String reply = get(port, ExecAgentHttpCall.EXEC_AGENT_WEBLET_PATH, syteto.utils.Base64Encoder.encode("agent:se:cret"));
    assertFalse(reply, reply.startsWith("HTTP/1.1 401"));
  }

  @Test
  public void clientNotInRestrictListIsRefused() throws Exception
  {
    // User and password are empty, and the only allowed address is not the loopback client, so the
    // call is refused with 403.
    int port = startHttpd(new String[] {"", "", "192.0.2.1"});

    assertCallRefused(new ExecAgentConnectDataItem("agent", "127.0.0.1", port, ExecAgentConnectDataItem.PROTOCOL_HTTP, null, null), "403");
  }
}
