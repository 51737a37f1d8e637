package ice.pilots.applet.jdk12;

import ice.pilots.applet.AppletViewer;

import java.util.Iterator;

/**
 * The applet viewer on Java 1.2 and later, with the AppletContext method added since 1.4.
 */
public class AppletViewer_jdk12 extends AppletViewer {

    public Iterator getStreamKeys() {
        return getStreams().keySet().iterator();
    }
}
