/*
 * Makes a component accept dropped text and pass it to ICEDropClient.packageDropped. The
 * constructor installs an active DropTarget that allows only copy. dragOver accepts a copy when a
 * flavor from StringTransferable.flavors is supported and the source allows copying. drop picks
 * the first supported flavor from its own list, accepts the copy and reads the text one character
 * at a time. It passes non-empty text to the client and then reports completion.
 */
package ice.pilots.html4.swing.dnd;

import ice.debug.Debug;
import ice.pilots.html4.ICEDropClient;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.Reader;

public class DropTargetAgent
{

    private DropTargetListener dropTargetListener;
    private final int copyAction = DnDConstants.ACTION_COPY;
    /**
     * The order sets the preference: drop uses the first flavor in this array that the event
     * supports.
     */
    private DataFlavor[] dataFlavors = new DataFlavor[]
            {
                DataFlavor.plainTextFlavor,
                DataFlavor.stringFlavor
            };
    private ICEDropClient dropClient;


    /**
     * A null client or component throws IllegalArgumentException before the DropTarget is created.
     */
    public DropTargetAgent(ICEDropClient dropClient, Component dropComponent)
    {
        if(dropClient == null)
            throw new IllegalArgumentException("DropListener cannot be null");
        if(dropComponent == null)
            throw new IllegalArgumentException("Drop Component cannot be null");
        this.dropClient = dropClient;
        dropTargetListener = new DropTargetListener()
        {

            public void dragOver(DropTargetDragEvent event)
            {
                // An unacceptable drag is neither accepted nor rejected here.
                if(isAcceptable(event))
                    event.acceptDrag(DnDConstants.ACTION_COPY);
            }

            public void dropActionChanged(DropTargetDragEvent event)
            {
            }

            public void dragEnter(DropTargetDragEvent event)
            {
            }

            public void dragExit(DropTargetEvent event)
            {
            }

            // A drop is rejected when no flavor matches or the source does not allow copying.
            public void drop(DropTargetDropEvent event)
            {
                DataFlavor chosen = null;
                for(int i = 0; i < dataFlavors.length; i++)
                {
                    DataFlavor flavor = dataFlavors[i];
                    if(event.isDataFlavorSupported(flavor))
                    {
                        chosen = flavor;
                        break;
                    }
                }
                if(chosen == null)
                {
                    event.rejectDrop();
                    return;
                }
                // the source has to allow copying.
                if((event.getSourceActions() & DnDConstants.ACTION_COPY) == 0)
                {
                    event.rejectDrop();
                    return;
                }

                Transferable transferable = null;
                try
                {
                    // The drop must be accepted before the transferable is fetched. Any failure in
                    // these steps ends the drop as unsuccessful.
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    transferable = event.getTransferable();
                    if(transferable == null)
                        throw new NullPointerException();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    event.dropComplete(false);
                    return;
                }
                Reader reader = null;
                StringBuffer content = null;
                if(transferable != null)
                {
                    try
                    {
                        // The reader is obtained for the chosen text flavor. Any exception ends
                        // the drop as unsuccessful without calling the client.
                        reader = chosen.getReaderForText(transferable);
                    }
                    catch (Exception e)
                    {
                        event.dropComplete(false);
                        return;
                    }
                    if(reader != null)
                    {
                        content = new StringBuffer();
                        int ch = -1;
                        try
                        {
                            // NUL characters are skipped, so "a\0b" is delivered as "ab".
                            while ((ch = reader.read()) >= 0)
                            {
                                if(ch != 0)
                                    content.append((char) ch);
                            }
                        }
                        catch (IOException e)
                        {
                            // A read error partway through discards the text read so far, and the
                            // client is not called.
                            event.dropComplete(false);
                            Debug.trace("Exception reading drop payload: " + e);
                            return;
                        }
                    }
                }
                // Empty text, such as a payload made only of NULs, is not passed to the client,
                // but the drop is still reported as successful.
                if(content != null && content.length() != 0)
                	dropPayload(content.toString());
                event.dropComplete(true);
            }
        };
        // The DropTarget is active immediately and allows only the copy action.
        new DropTarget(dropComponent, DnDConstants.ACTION_COPY,
                       dropTargetListener,
                       true);
    }

    private void dropPayload(String payload)
    {
        dropClient.packageDropped(payload);
    }

    /**
     * Runs the same two checks as drop, the flavor first and then the copy action, but matches
     * against StringTransferable.flavors.
     */
    private boolean isAcceptable(DropTargetDragEvent event)
    {
        DataFlavor chosen = null;
        DataFlavor[] array = StringTransferable.flavors;
        for(int i = 0; i < array.length; i++)
        {
            DataFlavor flavor = array[i];
            if(event.isDataFlavorSupported(flavor))
            {
                chosen = flavor;
                break;
            }
        }
        if(chosen == null)
        {
            return false;
        }
        if((event.getSourceActions() & DnDConstants.ACTION_COPY) == 0)
        {
            return false;
        }
        return true;
    }

}
