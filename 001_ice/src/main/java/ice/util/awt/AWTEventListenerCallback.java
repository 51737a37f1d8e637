package ice.util.awt;

import java.awt.AWTEvent;

/** Receives the events caught by ice.util.awt.jdk12.AWTEventListener. */
public interface AWTEventListenerCallback
{
    /**
     * Called once for each event the listener catches.
     */
    void receiveEvent(AWTEvent event);
}
