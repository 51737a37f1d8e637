/*
 * Read-only script screen object whose six size and depth values are captured once from the
 * default AWT toolkit at construction. Reads go through slotIndex to getSlotValue, which wraps the
 * stored int. Writes to those slots are refused with SETD_IGNORE.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ColorModel;

final class ScreenObj extends DynamicObject {

    ScreenObj() {
        // In a headless environment Toolkit.getScreenSize throws HeadlessException, so
        // construction fails there. The values are never refreshed if the display changes later.
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension dim = tk.getScreenSize();
        height = dim.height;
        width = dim.width;
        // The available area is taken as the full screen, with no space reserved for taskbars or
        // panels.
        availHeight = height;
        availWidth = width;
        // Both depths come from the same ColorModel pixel size, so they always match.
        ColorModel cm = tk.getColorModel();
        pixelDepth = cm.getPixelSize();
        colorDepth = cm.getPixelSize();
    }


    public boolean readOnlySlots() {
        return true;
    }


    public Object getDynamicValue(String slotName, DynEnv dynEnv) {
        Object value;
        int slotIndex = slotIndex(slotName);
        if (slotIndex < 0) {
            return dynEnv.wrapMethod(this, slotName);
        } else if (slotIndex > 0) {
            value = getSlotValue(slotIndex, dynEnv);
        } else {
            value = super.getDynamicValue(slotName, dynEnv);
        }
        return value;
    }


    public int setDynamicValue(String slotName, Object value, DynEnv dynEnv) {
        int result;
        int slotIndex = slotIndex(slotName);
        if (slotIndex < 0) {
            // Sets on this object return SETD_IGNORE rather than the SETD_OK the other script
            // objects use; together with readOnlySlots this marks every slot read-only.
            result = SETD_IGNORE;
        } else if (slotIndex > 0) {
            result = setSlotValue(slotIndex, value, dynEnv);
        } else {
            result = super.setDynamicValue(slotName, value, dynEnv);
        }
        return result;
    }


    /**
     * Matched indexes return the stored int through wrapInt; an index with no case returns plain
     * null without wrapping.
     */
    private Object getSlotValue(int slotIndex, DynEnv dynEnv) {
        int value;
        switch (slotIndex) {
            case 3:
                value = colorDepth;
                break;
            case 5:
                value = pixelDepth;
                break;
            case 4:
                value = height;
                break;
            case 6:
                value = width;
                break;
            case 2:
                value = availWidth;
                break;
            case 1:
                value = availHeight;
                break;
            default:
                return null;
        }
        return dynEnv.wrapInt(value);
    }


    private int setSlotValue(int slotIndex, Object value, DynEnv dynEnv) {
        return SETD_IGNORE;
    }


    /**
     * Lengths 5, 6 and 11 each have one candidate, while length 10 picks among three by first
     * letter: "availWidth" gives 2, "colorDepth" gives 3 and "pixelDepth" gives 5. Any mismatch,
     * such as "availwidth", returns 0 and goes to the base class.
     */
    private static int slotIndex(String slotName) {
        int result = 0;
        int length = slotName.length();
        String slot = null;
        switch (length) {
            case 5:
                slot = "width";
                result = 6;
                break;
            case 6:
                slot = "height";
                result = 4;
                break;
            case 10:
                switch (slotName.charAt(0)) {
                    case 'a':
                        slot = "availWidth";
                        result = 2;
                        break;
                    case 'c':
                        slot = "colorDepth";
                        result = 3;
                        break;
                    case 'p':
                        slot = "pixelDepth";
                        result = 5;
                        break;
                }
                break;
            case 11:
                slot = "availHeight";
                result = 1;
                break;
        }
        if (slot == null || (slot != slotName && !slot.equals(slotName))) {
            result = 0;
        }
        return result;
    }


    private int height;
    private int width;
    private int availHeight;
    private int availWidth;
    private int pixelDepth;
    private int colorDepth;

}
