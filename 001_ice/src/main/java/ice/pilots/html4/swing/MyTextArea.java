package ice.pilots.html4.swing;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DTextAreaElement;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * A text area that, when contained in the Document View,
 * calls back to the Document View to determine how its events are handled.
 */
class MyTextArea extends JTextArea implements EventListener
{

    /**
     * i'm inside this document view.
     */
    private DocView docView;
    private DTextAreaElement element;
    /**
     * Text recorded when editing began; null between edits. It is compared on permanent focus loss
     * to decide whether a change is dispatched.
     */
    private String originalText;


    /**
     * constructor creates the TextArea
     *
     * @param rows    height
     * @param columns width
     */
    MyTextArea(int rows, int columns, DocView docView, DTextAreaElement elem)
    {
        super(rows, columns);
        this.docView = docView;
        this.element = elem;
        setLineWrap(true);
        validateTree();
    }

    /**
     * this TextArea does it's own focus management.
     *
     * @return false
     */
    public boolean isFocusTraversable()
    {
        return false;
    }

    /**
     * this TextArea does it's own focus management.
     *
     * @return true
     */
    public boolean isManagingFocus()
    {
        return true;
    }

    /**
     * return false to prevent SwingJava from passing
     * Tab, ShiftTab, etc.. to the Traversal Manager.
     */
    public boolean getFocusTraversalKeysEnabled()
    {
        return false;
    }

    /**
     * return true always
     *
     * @return true
     */
    public boolean isFocusable()
    {
        return true;
    }

    /**
     * receives an AWT event.
     * checks if it's a kind of event that a TextArea wants to see up
     * front, then passes it along to SwingJava, and then into the Document View.
     *
     * @param event
     */
    protected void processEvent(final AWTEvent event)
    {
        // Stays null except for navigation keys, where this area is passed on so the Document View
        // knows these keys belong to it.
        MyTextArea redispatchTarget = null;

        int id = event.getID();
        // navigation keys are left to the Document View, Tab is swallowed
        if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED)
        {
            final KeyEvent keyEvent = (KeyEvent) event;
            int keyCode = keyEvent.getKeyCode();
            if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN ||
                    keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT ||
                    keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END ||
                    keyCode == KeyEvent.VK_PAGE_UP || keyCode == KeyEvent.VK_PAGE_DOWN)
                redispatchTarget = this;
            else if (keyCode == KeyEvent.VK_TAB)
            {
                // Tab is consumed so later handling sees it as already used.
                keyEvent.consume();
            }
            else
            {
                super.processEvent(event);
            }
        }
        if (docView.onComponentEvent(this, event, redispatchTarget))
        {
            super.processEvent(event);
            if (id == FocusEvent.FOCUS_GAINED)
            {
                // Only the first gain records the text, so a temporary loss and regain keeps the
                // text from before editing began.
                if(originalText == null)
                {
                    originalText = getText();
                }
            }
            else if (id == FocusEvent.FOCUS_LOST)
            {
				// Temporary losses, such as to a popup or another window, leave originalText set
				// so the same edit continues.
				if (!((FocusEvent) event).isTemporary())
	            {
					if(!getText().equals(originalText))
					{
						element.dispatchChange();
					}
					// Cleared so the next focus gain records a fresh baseline.
					originalText = null;
	            }
            }
        }
    }

    /**
     * passes the system event behind a DOM event to the text area
     * and marks the default action as done.
     *
     * @param event
     */
	public void handleEvent(Event event)
	{
        DOMEvent domEvent = (DOMEvent) event;
	    // Calling super skips this class's override, so the event is not routed back through the
	    // Document View.
	    super.processEvent((AWTEvent) domEvent.getSystemEvent());
        domEvent.setDefaultDone();
	}

    protected int getColumnWidth()
    {
        // JTextArea measures a column by the width of 'm'. Here the character comes from this
        // system property, "o" by default. A value not exactly one character long falls back to
        // the standard width.
        String s = Defs.sysProperty("ice.pilots.html4.colWidthChar", "o");
        if(s != null && s.length() == 1)
        {
            return getFontMetrics(getFont()).charWidth(s.charAt(0));
        }
        else
        {
            return super.getColumnWidth();
        }
    }

}
