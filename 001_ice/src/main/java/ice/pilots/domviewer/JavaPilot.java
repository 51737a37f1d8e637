/*
 * Shows a DOMWindow that builds its nodes from the HTML document of another viewport. parse
 * records the URL before building the nodes, because the viewport lookup reads that URL. The name
 * of the other viewport comes from the text after the URL's scheme prefix.
 */
package ice.pilots.domviewer;

import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Element;

public class JavaPilot extends Pilot {

  DOMWindow the_window = null;
  URL loc = null;

  public Component createComponent() {
    the_window = new DOMWindow(this);
    return the_window;
  }

  public void parse(ContentLoader cl) throws IOException {
    loc = cl.getURL();
    the_window.createNodes();
    firePropertyChange("location", null, cl.getLocation());
  }

  Viewport get_other_view() {
    String s = loc.toString();
    // If the fourth character is ':', the first four characters are dropped, so "abc:main" gives
    // "main"; otherwise six are dropped, so "abcde:main" gives "main".
    if(s.charAt(3) == ':') s = s.substring(4);
    else s = s.substring(6);
    return getStorm().findViewportByName(s);
  }

  Element getRootNode() {
    Pilot other_pilot = get_other_view().getPilot();
    // Yields null when the other viewport's pilot is not the html4 pilot.
    if(other_pilot instanceof ThePilot)
      return ((ThePilot)other_pilot).getDocument().getDocumentElement();
    else return null;
  }
}
