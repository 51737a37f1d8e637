package ice.pilots.applet;

import java.net.URL;

/**
 * An entry of AppletViewer's event queue: the event id, the URL and target frame of a document to
 * show, and the next entry.
 */
class AppletEvent {

    int id;
    URL url;
    String targetFrame;
    /**
     * Links the entries into a singly linked queue, where null ends it.
     */
    AppletEvent next;

    /**
     * For events that carry no document to show.
     */
    AppletEvent(int id) {
        this.id = id;
    }

    AppletEvent(int id, URL url, String targetFrame) {
        this.id = id;
        this.url = url;
        this.targetFrame = targetFrame;
    }
}
