/*
 * Script view of one plugin: named slots read from its PilotInfo, and list items that are the
 * plugin's MimeTypeObj entries. The constructor builds those entries once, drops wildcard types,
 * and gives each entry a reference back to this plugin. NavigatorObj collects the same entries
 * into its global MIME list.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.PilotInfo;
import ice.util.Defs;

final class PluginObj extends DynamicList {

    PluginObj(PilotInfo pi) {
        pilotInfo = pi;
        String[] rawTypes = pi.getSupportedContentTypes();
        int length = rawTypes.length;
        MimeTypeObj[] types = new MimeTypeObj[length];
        int actual = 0;
        for (int i = 0; i != length; i++) {
            String type = rawTypes[i];
            if (type.indexOf('*') < 0) {
                types[actual++] = new MimeTypeObj(type, this);
            }
        }
        // No copy is made when nothing was dropped.
        if (actual != length) {
            MimeTypeObj[] actualTypes = new MimeTypeObj[actual];
            System.arraycopy(types, 0, actualTypes, 0, actual);
            types = actualTypes;
        }
        this.types = types;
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
            // Writes to the known slots are refused with SETD_OK.
            result = SETD_OK;
        } else if (slotIndex > 0) {
            result = SETD_OK;
        } else {
            result = super.setDynamicValue(slotName, value, dynEnv);
        }
        return result;
    }


    /**
     * filename reads the PilotInfo class name; an unmatched index returns null.
     */
    private Object getSlotValue(int slotIndex, DynEnv dynEnv) {
        Object value = null;
        switch (slotIndex) {
            case 3:
                value = pilotInfo.getName();
                break;
            case 2:
                value = pilotInfo.getClassName();
                break;
            case 1:
                value = pilotInfo.getDescription();
                break;
        }
        return value;
    }


    public String script_toString(DynEnv dynEnv) {
        return "[Object Plugin]";
    }


    protected int getLength() {
        return types.length;
    }


    protected Object script_item(int i, DynEnv dynEnv) {
        return 0 <= i && i < types.length ? types[i] : Defs.NOT_FOUND;
    }


    protected Object script_namedItem(String name, DynEnv dynEnv) {
        return Defs.NOT_FOUND;
    }


    /**
     * One candidate per length, confirmed by identity or equals: "name" gives 3, "filename" gives
     * 2, "description" gives 1, and any other name gives 0.
     */
    private static int slotIndex(String slotName) {
        int result = 0;
        int length = slotName.length();
        String slot = null;
        if (length == 4) {
            slot = "name";
            result = 3;
        } else if (length == 8) {
            slot = "filename";
            result = 2;
        } else if (length == 11) {
            slot = "description";
            result = 1;
        }
        if (slot == null || (slot != slotName && !slot.equals(slotName))) {
            result = 0;
        }
        return result;
    }


    PilotInfo pilotInfo;
    MimeTypeObj[] types;

}
