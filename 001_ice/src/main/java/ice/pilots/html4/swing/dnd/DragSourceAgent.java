/*
 * Lets a component start a copy drag of text supplied by an ICEDragClient. The constructor
 * registers a gesture recognizer on the component. When a gesture arrives and the client allows
 * it, a non-null payload is wrapped in a StringTransferable and the drag starts with the source
 * listener. That listener changes the cursor once per drag-over episode and keeps the previous
 * cursor, so dragExit or dragDropEnd can restore it.
 */
package ice.pilots.html4.swing.dnd;

import ice.debug.Debug;
import ice.pilots.html4.ICEDragClient;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

public class DragSourceAgent
{

    private DragSource dragSource;
    private DragGestureListener dragGestureListener;
    private DragSourceListener dragSourceListener;
    private final ICEDragClient client;


    /**
     * Both arguments are checked before any setup, so a null throws IllegalArgumentException and
     * registers nothing.
     */
    public DragSourceAgent(ICEDragClient dragClient, Component dragDeviceComponent)
    {
        if(dragClient == null)
            throw new IllegalArgumentException("ICEDragClient cannot be null");
        if(dragDeviceComponent == null)
            throw new IllegalArgumentException("Drag and Drop visual component cannot be null");
        this.client = dragClient;
        dragSource = DragSource.getDefaultDragSource();
        dragGestureListener = new DragGestureListener()
        {
            public void dragGestureRecognized(DragGestureEvent event)
            {
                if(DragSourceAgent.this.client.isGestureListeningEnabled())
                {
                    try
                    {
                        String payload = DragSourceAgent.this.client.getDragPayload();
                        // A null payload means no drag is started for this gesture.
                        if(payload != null)
                        {
                            // dragSourceListener is assigned later in the constructor, but this
                            // line runs only when a gesture arrives after construction, so the
                            // field is set by then.
                            event.startDrag(DragSource.DefaultCopyDrop, new StringTransferable(payload), dragSourceListener);
                        }
                    }
                    catch (InvalidDnDOperationException e)
                    {
                        // If the drag cannot start, the failure is only traced and the gesture is
                        // dropped.
                        Debug.trace("Invalid DND operation exception: " + e);
                    }
                }
            }
        };
        dragSourceListener = new DragSourceListener()
        {

            // The cursor in use before this listener first replaced it. Non-null while replaced.
            // Only the first of dragEnter or dragOver after a reset changes the cursor. dragExit
            // and dragDropEnd restore it and clear this field.
            private Cursor savedCursor;

            // Changes the cursor only when nothing is saved yet. After dragEnter has already
            // changed it, dragOver leaves the cursor alone.
            public void dragOver(DragSourceDragEvent event)
            {
                DragSourceContext dragContext = event.getDragSourceContext();
                if(savedCursor == null)
                {
                    savedCursor = dragContext.getCursor();
                    dragContext.setCursor(DragSource.DefaultCopyNoDrop);
                }
            }

            // The first of dragEnter or dragOver saves the current cursor and sets the copy-drop
            // cursor.
            public void dragEnter(DragSourceDragEvent event)
            {
                DragSourceContext dragContext = event.getDragSourceContext();
                if(savedCursor == null)
                {
                    savedCursor = dragContext.getCursor();
                    dragContext.setCursor(DragSource.DefaultCopyDrop);
                }
            }

            public void dropActionChanged(DragSourceDragEvent e)
            {
            }

            // Restores the saved cursor only if one was saved, then clears it for the next drag.
            public void dragDropEnd(DragSourceDropEvent event)
            {
                DragSourceContext dragContext = event.getDragSourceContext();
                if(savedCursor != null)
                {
                    dragContext.setCursor(savedCursor);
                    savedCursor = null;
                }
            }

            // Restores the saved cursor and clears it, so the next dragEnter or dragOver saves and
            // changes it again.
            public void dragExit(DragSourceEvent event)
            {
                DragSourceContext context = event.getDragSourceContext();
                context.setCursor(savedCursor);
                savedCursor = null;
            }
        };
        // The recognizer listens for copy or move gestures on the component. No reference to it is
        // kept here.
        dragSource.createDefaultDragGestureRecognizer(
                dragDeviceComponent,
                DnDConstants.ACTION_COPY_OR_MOVE,
                dragGestureListener);
    }

}
