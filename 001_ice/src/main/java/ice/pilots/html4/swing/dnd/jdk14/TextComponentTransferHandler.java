package ice.pilots.html4.swing.dnd.jdk14;

import ice.pilots.html4.swing.dnd.StringTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Transfer handler for dragging and dropping plain text in text components.
 */

public class TextComponentTransferHandler extends TransferHandler {

    //
    // Class data
    //

    // If there is a problem setting up the custom handler, permanently
    // disable the custom handler.

    private static boolean customHandlerEnabled = true;

    //
    // Private data
    //

    // The data flavors which this Transfer Handler accepts on Drop.
    private DataFlavor[] flavors = { DataFlavor.plainTextFlavor, DataFlavor.stringFlavor };

    //
    // Constructor
    //

    public TextComponentTransferHandler() {
        // The "text" property names what the base class transfers; the methods overridden below
        // replace its default behaviour for import, export and clipboard copy.
        super("text");
    }

    //
    // Class methods
    //

    /** Install a custom Transfer Handler for JTextComponents. */
    public static void installCustomHandler(JTextComponent jtext) {

        // The flag is static, so one failure turns the custom handler off for every text component
        // installed afterwards.
        if (customHandlerEnabled) {
            try {
                // Since the transfer handler becomes a DragGestureRecognizer in the drag
                // source, we have to enable dragging.
                jtext.setDragEnabled(true);
                jtext.setTransferHandler(new TextComponentTransferHandler());
            } catch (Exception ex) {
                // Nothing shown resets this, so later components keep whatever transfer handler
                // they already had.
                customHandlerEnabled = false;
            }
        }
    }

    //
    // Public methods - Used when the Transfer Handler is a drag source.
    //

    /**
     * Create a Transferable from the selected data within the Text Component.
     * Return null if there is no selected text.
     */
    public Transferable createTransferable(JComponent component) {

        // Get a string representation of the selected text or null.
        String text = null;
        if (component instanceof JTextComponent) {
            text = ((JTextComponent) component).getSelectedText();
        }

        // Make a transferable.
        Transferable transferable = null;
        // getSelectedText gives null when nothing is selected; a null transferable means there is
        // nothing to export.
        if (text != null) {
            transferable = new StringTransferable(text);
        }

        return transferable;
    }

    //
    // Public methods - Used when the Transfer Handler is a drop target
    //

    /** Accepts any data flavors. */
    public boolean canImport(JComponent component, DataFlavor[] flavor) {
        // Every drop is offered here; importData does the real flavor check and returns false when
        // none matches.
        return true;
    }

    /** Drop the transferable into the text component. */
    public boolean importData(JComponent component, Transferable transferable) {

        // Test for correct component type.
        if (!(component instanceof JTextComponent)) {
            return false;
        }

        JTextComponent jtext = (JTextComponent) component;

        // Determine which flavor is supported by the transferable.
        DataFlavor importFlavor = null;
        DataFlavor[] flavors = this.flavors;
        // The array order sets the preference: plainTextFlavor is tried before stringFlavor.
        for (int i = 0; i < flavors.length; i++) {
            if (transferable.isDataFlavorSupported(flavors[i])) {
                importFlavor = flavors[i];
                break;
            }
        }

        // Exit if the flavor is not recognized.
        if (importFlavor == null) {
            return false;
        }

        // Import the text.
        try {
            // The matched flavor only decides whether to import; the text itself is always
            // requested as stringFlavor.
            jtext.replaceSelection((String) transferable.getTransferData(DataFlavor.stringFlavor));
        } catch (UnsupportedFlavorException ufe) {
            UIManager.getLookAndFeel().provideErrorFeedback(jtext);
            return false;
        } catch (IOException ieo) {
            UIManager.getLookAndFeel().provideErrorFeedback(jtext);
            return false;
        }

        return true;
    }

    //
    // Public methods - Used when the Transfer Handler is a drag source
    //

    /**
     * Copy the selected text to the clipboard; on a move, also remove it
     * from the drag source.
     */
    public void exportToClipboard(JComponent component, Clipboard clipboard, int action) {

        if (component instanceof JTextComponent) {
            JTextComponent jtext = (JTextComponent) component;

            // Get a range for the selected region
            int start = jtext.getSelectionStart();
            int end = jtext.getSelectionEnd();

            // Only act if there is a selection.
            if (start != end) {
                // The text is read before the clipboard is set, so a bad range leaves both
                // clipboard and document unchanged.
                try {
                    Document doc = jtext.getDocument();

                    // Copy the text to the clipboard and remove the DnD selection

                    String text = doc.getText(start, end - start);
                    clipboard.setContents(new StringSelection(text), null);
                    // On a move, removal happens only after the clipboard holds the text.
                    if (action == TransferHandler.MOVE) {
                        doc.remove(start, end - start);
                    }
                } catch (BadLocationException e) {}
            }
        }
    }
} // class TextComponentTransferHandler
