/*
 * A JList that routes its AWT events through the document view and lets a typed character jump to
 * an option. processEvent hands every event to the document view, which decides whether normal
 * Swing handling goes on. handleEvent later replays the system event carried by a DOM event into
 * Swing and marks its default action done.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class MyList extends JList implements EventListener {

    private DocView docView;
 
    MyList(DocView docView) {
        this.docView = docView;
    }

    //Component
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }

    //Component
    public boolean isFocusable() {
        return true;
    }

    //Component
    public boolean isFocusTraversable() {
        return false;
    }

    //Component
    public boolean isManagingFocus() {
        return true;
    }

    //override
    protected void processEvent(AWTEvent ev) {
        MyList redispatchTarget = null;
        if (ev instanceof KeyEvent) {
            KeyEvent kev = (KeyEvent)ev;
            int code = kev.getKeyCode();
            // Up and down arrow keys name this list as the redispatch target; all other events
            // pass null.
            if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
                redispatchTarget = this;
            }
        }
        // Swing handling runs only if the document view returns true.
        if (docView.onComponentEvent(this, ev, redispatchTarget)) {
            super.processEvent(ev);
        }
    }

    //EventListener
    public void handleEvent(Event ev) {
        int domId = ((DOMEvent)ev).getTypeId();
        // Blur events are ignored and not replayed.
        if (domId == DOMEvent.BLUR) {
            return;
        }
        DOMUIEvent domEvent = (DOMUIEvent)ev;
        AWTEvent awtEvent = (AWTEvent)domEvent.getSystemEvent();
        // Calls the superclass processEvent directly, bypassing this class's override so the event
        // is not sent to the document view again.
        super.processEvent(awtEvent);
        domEvent.setDefaultDone();
    }

    //override
    protected void processKeyEvent(KeyEvent ev) {
        int id = ev.getID();
        // Only key presses try selection by character, and the key still goes through normal list
        // handling afterwards.
        if (id == KeyEvent.KEY_PRESSED) {
            selectByKey(ev);
        }
        super.processKeyEvent(ev);
    }

    private void selectByKey(KeyEvent ev) {
        char c = ev.getKeyChar();
        ListModel model = getModel();
        // A zero char or a model other than OptionListModel skips the lookup; a negative index
        // from getIndexForChar leaves the selection unchanged.
        if (c != '\0' && model instanceof OptionListModel) {
            int ix = ((OptionListModel)model).getIndexForChar(c);
            if (ix >= 0) {
                setSelectedIndex(ix);
                ensureIndexIsVisible(ix);
            }
        }
    }

}
