/*
 * Starts an Httpd on a free loopback port and fetches a 100 by 20 progress image at 25 percent
 * with a raw HTTP/1.0 request. It then checks the status line, the GIF content type and chosen
 * pixels of the decoded image. The request loop retries until the server thread listens, and the
 * body offset found at the blank line feeds ImageIO.
 */
package syteto.execagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import syteto.femtowebserver.httpd.Httpd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The web admin's progress bar of an exec agent job, served by Httpd as
 * /syteto/execagent/ExecAgentJobProgressImageWeblet?width&height&progress.
 */
public class ExecAgentJobProgressImageWebletTest
{

  @Test
  public void barIsFilledUpToTheProgress() throws Exception
  {
    // Binding port 0 lets the system pick a free port; closing it at once leaves the number for
    // Httpd to bind.
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = s.getLocalPort();
    s.close();
    Httpd httpd = new Httpd();
    httpd.setServerPort(port);
    httpd.setBindAddress("127.0.0.1");
    Httpd.setLogStream(null);
    // As a daemon thread the server does not keep the test JVM running after the test ends.
    httpd.setDaemon(true);
    httpd.start();

    byte[] reply = null;
    // Up to 100 tries 50 ms apart (about 5 seconds): a refused connect throws IOException and
    // sleeps, and a completed read sets reply, which ends the loop.
    for (int i = 0; i < 100 && reply == null; i++)
    {
      try
      {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(("GET /syteto/execagent/ExecAgentJobProgressImageWeblet?width=100&height=20&progress=25 HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reading to end of stream relies on the server closing the connection after its HTTP/1.0
        // answer, so bout then holds the whole reply.
        while ((n = in.read(buffer)) != -1)
          bout.write(buffer, 0, n);
        socket.close();
        reply = bout.toByteArray();
      }
      catch (IOException e)
      {
        Thread.sleep(50);
      }
    }

    String text = new String(reply, StandardCharsets.ISO_8859_1);
    // Headers end at the first CRLFCRLF; adding 4 skips it, so body is the index of the first
    // image byte.
    int body = text.indexOf("\r\n\r\n") + 4;
    assertTrue(text, text.startsWith("HTTP/1.1 200"));
    // Uppercasing lets the header name and value match whatever case the server writes.
    assertTrue(text, text.substring(0, body).toUpperCase().contains("CONTENT-TYPE: IMAGE/GIF"));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(reply, body, reply.length - body));
    assertEquals(100, image.getWidth());
    assertEquals(20, image.getHeight());
    // 25% of the 98 inner pixels are red, the rest stays white
    assertEquals(0xff0000, image.getRGB(10, 16) & 0xffffff);
    // Of 98 inner pixels, 25 percent is 24.5, so column 24 must still be red and column 30 white,
    // leaving room for rounding; & 0xffffff drops the alpha byte getRGB puts in the top eight
    // bits.
    assertEquals(0xff0000, image.getRGB(24, 16) & 0xffffff);
    assertEquals(0xffffff, image.getRGB(30, 16) & 0xffffff);
    assertEquals(0xffffff, image.getRGB(90, 16) & 0xffffff);
  }
}
