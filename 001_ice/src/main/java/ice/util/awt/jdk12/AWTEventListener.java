/*
 * Forwards every key event dispatched through the AWT toolkit to a callback. The constructor
 * registers it and dispose removes it; a null callback makes events be ignored.
 */
package ice.util.awt.jdk12;

import ice.util.awt.AWTEventListenerCallback;

import java.awt.AWTEvent;
import java.awt.Toolkit;

public class AWTEventListener implements java.awt.event.AWTEventListener {
  private AWTEventListenerCallback callback;

  public AWTEventListener(AWTEventListenerCallback callback) {
    this.callback = callback;
    Toolkit.getDefaultToolkit().addAWTEventListener
      (this, AWTEvent.KEY_EVENT_MASK);
  }

  public void eventDispatched(AWTEvent e) {
    if (callback == null) {
      return;
    }
    callback.receiveEvent(e);
  }

  public void dispose() {
    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
  }
}
