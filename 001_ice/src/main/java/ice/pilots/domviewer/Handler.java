package ice.pilots.domviewer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The "dom:" protocol that ice.util.net.URLStreamHandlerFactory names: "dom:main" opens the DOM
 * viewer (JavaPilot) on the document of the viewport "main". The connection carries no data, only
 * the content type the viewer is registered under.
 */
public class Handler extends URLStreamHandler {

  /** The content type of the DOM viewer in the pilot registry. */
  public static final String CONTENT_TYPE = "application/x-ice-domviewer";

  protected URLConnection openConnection(URL u) {
    return new URLConnection(u) {
      public void connect() {
        connected = true;
      }

      public String getContentType() {
        return CONTENT_TYPE;
      }

      public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
      }
    };
  }
}
