/*
 * Offers one string to drag and drop or the clipboard under the two entries of flavors.
 * getTransferData hands back the string itself or a fresh StringReader over it, and any other
 * flavor raises UnsupportedFlavorException.
 */
package ice.pilots.html4.swing.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;

/**
 * Carries a dragged string, as a String (stringFlavor) and as plain text (plainTextFlavor, read
 * through a Reader).
 */
public class StringTransferable implements Transferable {

    public static final DataFlavor[] flavors = {
        DataFlavor.stringFlavor, DataFlavor.plainTextFlavor
    };

    private final String data;

    public StringTransferable(String data) {
        this.data = data;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy is returned, so a caller that edits the returned array leaves flavors, which
        // isDataFlavorSupported checks, unchanged.
        return flavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(DataFlavor.stringFlavor)) {
            return data;
        }
        if (flavor.equals(DataFlavor.plainTextFlavor)) {
            // A null string gives an empty reader here, while stringFlavor returns the null as it
            // is.
            return new StringReader(data == null ? "" : data);
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
